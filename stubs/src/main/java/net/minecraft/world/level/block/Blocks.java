// Stand-in for Minecraft's Blocks: the blocks of the stand-in's flat world and the others the mod names.
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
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
	public static final Block LAVA = new Block(0xFF0000);
	public static final Block FIRE = new Block(0xFF0000);
	public static final Block SOUL_FIRE = new Block(0x66CCCC);
	public static final Block PODZOL = new Block(0x815631);
	public static final Block FARMLAND = new Block(0x976D4D);
	public static final Block DIRT_PATH = new Block(0x976D4D);
	public static final Block MUD = new Block(0x575C5C);
	public static final Block CLAY = new Block(0xA4A8B8);
	public static final Block GRAVEL = new Block(0x707070);
	public static final Block SNOW = new Block(0xFFFFFF);
	public static final Block MOSS_BLOCK = new Block(0x667F33);
	public static final Block DEEPSLATE = new Block(0x646464);
	public static final Block OBSIDIAN = new Block(0x191919);
	public static final Block MAGMA_BLOCK = new Block(0x701C1C);
	public static final Block AMETHYST_BLOCK = new Block(0x7F3FB2);
	/**
	 * This block and CAMPFIRE stay full, occluding cubes in this stub, but in the game neither
	 * fills its block or occludes.
	 */
	public static final Block AMETHYST_CLUSTER = new Block(0x7F3FB2);
	public static final Block CAMPFIRE = new Block(0x815631);
	public static final Block SHORT_GRASS = new Block(0x7FB238);
	public static final Block TALL_GRASS = new Block(0x7FB238);
	public static final Block FERN = new Block(0x7FB238);
	public static final Block LARGE_FERN = new Block(0x7FB238);
	public static final Block DEAD_BUSH = new Block(0x8F7748);
	public static final Block SPRUCE_LOG = new Block(0x815631);
	public static final Block BIRCH_LOG = new Block(0xF7E9A3);
	public static final Block JUNGLE_LOG = new Block(0x976D4D);
	public static final Block ACACIA_LOG = new Block(0xD87F33);
	public static final Block DARK_OAK_LOG = new Block(0x664C33);
	public static final Block CHERRY_LOG = new Block(0xD1B1A1);
	public static final Block OAK_SAPLING = new Block(0x007C00);
	public static final Block SPRUCE_SAPLING = new Block(0x007C00);
	public static final Block BIRCH_SAPLING = new Block(0x007C00);
	public static final Block JUNGLE_SAPLING = new Block(0x007C00);
	public static final Block ACACIA_SAPLING = new Block(0x007C00);
	public static final Block DARK_OAK_SAPLING = new Block(0x007C00);
	public static final Block CHERRY_SAPLING = new Block(0x007C00);

	private Blocks() {}

	/**
	 * Their names in the block registry (each field's, in lower case), properties and tags, as the game's registration
	 * and tag data give them.
	 */
	static {
		for (Field field : Blocks.class.getFields()) {
			try {
				register(field.getName().toLowerCase(Locale.ROOT), (Block) field.get(null));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		for (Block block : List.of(AIR, WATER, LAVA, FIRE, SOUL_FIRE, SNOW, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN,
				DEAD_BUSH, OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING,
				CHERRY_SAPLING)) {
			block.hasCollision = false;
			block.canOcclude = false;
		}
		// Only water gets a fluid here: lava keeps FluidState.EMPTY, though the game's lava block
		// holds lava.
		WATER.fluidState = new FluidState(Fluids.WATER, 8);
		BARRIER.canOcclude = false;
		// Only the tags set here exist in this stub. The game's tag data puts these blocks in
		// more, so stone is in BlockTags.MINEABLE_WITH_PICKAXE in the game but not here.
		DIAMOND_ORE.tags.addAll(List.of(BlockTags.DIAMOND_ORES, Tags.Blocks.ORES));
		tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE);
		tag(BlockTags.MINEABLE_WITH_SHOVEL, GRASS_BLOCK, DIRT, PODZOL, FARMLAND, DIRT_PATH, MUD, CLAY, GRAVEL, SNOW,
				SNOW_BLOCK);
		tag(BlockTags.LOGS, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, CHERRY_LOG);
	}

	private static void tag(TagKey<Block> tag, Block... blocks) {
		for (Block block : blocks) {
			block.tags.add(tag);
		}
	}

	private static void register(String name, Block block) {
		BuiltInRegistries.BLOCK.register(
				ResourceKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name)), block);
	}
}
