// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final Abilities abilities = new Abilities();

	protected Player(Level level) {
		super(level);
	}

	public Abilities getAbilities() {
		return abilities;
	}

	/** The game sends the abilities to the client here; the stand-in has nothing more to do. */
	public void onUpdateAbilities() {}
}
