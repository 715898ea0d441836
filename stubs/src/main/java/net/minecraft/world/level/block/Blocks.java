// Stand-in for Minecraft's Blocks: the blocks of the stand-in's flat world.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.Tags;

public final class Blocks {
	public static final Block AIR = new Block(0x000000);
	public static final Block STONE = new Block(0x707070);
	public static final Block GRASS_BLOCK = new Block(0x7FB238);
	public static final Block PACKED_ICE = new Block(0xA0A0FF);
	public static final Block SNOW_BLOCK = new Block(0xFFFFFF);
	public static final Block WATER = new Block(0x4040FF);
	public static final Block DIAMOND_ORE = new Block(0x707070);
	public static final Block ANCIENT_DEBRIS = new Block(0x191919);
	public static final Block BARRIER = new Block(0x000000);
	public static final Block DIRT = new Block(0x976D4D);
	public static final Block POPPY = new FlowerBlock(0x007C00);
	public static final Block DANDELION = new FlowerBlock(0x007C00);
	public static final Block CORNFLOWER = new FlowerBlock(0x007C00);
	public static final Block OXEYE_DAISY = new FlowerBlock(0x007C00);

	private Blocks() {}

	/** Their names, properties and tags, as the game's registration and tag data give them. */
	static {
		AIR.hasCollision = false;
		AIR.canOcclude = false;
		WATER.hasCollision = false;
		WATER.canOcclude = false;
		WATER.fluidState = new FluidState(Fluids.WATER, 8);
		BARRIER.canOcclude = false;
		DIAMOND_ORE.tags.addAll(List.of(BlockTags.DIAMOND_ORES, Tags.Blocks.ORES));
		register("air", AIR);
		register("stone", STONE);
		register("grass_block", GRASS_BLOCK);
		register("packed_ice", PACKED_ICE);
		register("snow_block", SNOW_BLOCK);
		register("water", WATER);
		register("diamond_ore", DIAMOND_ORE);
		register("ancient_debris", ANCIENT_DEBRIS);
		register("barrier", BARRIER);
		register("dirt", DIRT);
		register("poppy", POPPY);
		register("dandelion", DANDELION);
		register("cornflower", CORNFLOWER);
		register("oxeye_daisy", OXEYE_DAISY);
	}

	private static void register(String name, Block block) {
		BuiltInRegistries.BLOCK.register(
				ResourceKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name)), block);
	}
}
