// Stand-in for Minecraft's FlowerBlock: a flower, which grows on the ground and has no collision.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
	public FlowerBlock(int mapColor) {
		super(mapColor);
		hasCollision = false;
		canOcclude = false;
	}
}
