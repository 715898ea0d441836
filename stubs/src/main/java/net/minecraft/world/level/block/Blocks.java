// Stand-in for Minecraft's Blocks: the blocks of the stand-in's flat world.
package net.minecraft.world.level.block;

public final class Blocks {
	public static final Block AIR = new Block(0x000000);
	public static final Block STONE = new Block(0x707070);
	public static final Block GRASS_BLOCK = new Block(0x7FB238);
	public static final Block PACKED_ICE = new Block(0xA0A0FF);
	public static final Block SNOW_BLOCK = new Block(0xFFFFFF);
	public static final Block DIRT = new Block(0x976D4D);
	public static final Block POPPY = new FlowerBlock(0x007C00);
	public static final Block DANDELION = new FlowerBlock(0x007C00);
	public static final Block CORNFLOWER = new FlowerBlock(0x007C00);
	public static final Block OXEYE_DAISY = new FlowerBlock(0x007C00);

	private Blocks() {}
}
