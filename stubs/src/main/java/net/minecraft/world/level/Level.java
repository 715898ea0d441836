// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public abstract class Level {
	protected long gameTime;

	public long getGameTime() {
		return gameTime;
	}

	public abstract RegistryAccess registryAccess();
}
