// Stand-in for Minecraft's BlockBehaviour: here only its Properties, the settings a block is made with.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
	private BlockBehaviour() {}

	public static class Properties {
		public MapColor mapColor = new MapColor(0);

		public static Properties of() {
			return new Properties();
		}
	}
}
