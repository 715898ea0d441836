// Stand-in for Minecraft's Blocks: the blocks of the stand-in's flat world.
package net.minecraft.world.level.block;

public final class Blocks {
	public static final Block AIR = new Block(0x000000);
	public static final Block STONE = new Block(0x707070);
	public static final Block GRASS_BLOCK = new Block(0x7FB238);
	public static final Block PACKED_ICE = new Block(0xA0A0FF);
	public static final Block SNOW_BLOCK = new Block(0xFFFFFF);

	private Blocks() {}
}
