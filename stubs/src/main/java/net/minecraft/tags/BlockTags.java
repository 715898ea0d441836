// Stand-in for Minecraft's BlockTags: the block tags the mod checks (their blocks are bound in Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only tag keys, all in the minecraft namespace; the game's class declares many more block tags
 * than these thirteen.
 */
public final class BlockTags {
	public static final TagKey<Block> COAL_ORES = create("coal_ores");
	public static final TagKey<Block> IRON_ORES = create("iron_ores");
	public static final TagKey<Block> COPPER_ORES = create("copper_ores");
	public static final TagKey<Block> GOLD_ORES = create("gold_ores");
	public static final TagKey<Block> REDSTONE_ORES = create("redstone_ores");
	public static final TagKey<Block> LAPIS_ORES = create("lapis_ores");
	public static final TagKey<Block> DIAMOND_ORES = create("diamond_ores");
	public static final TagKey<Block> EMERALD_ORES = create("emerald_ores");
	/** Ladders, vines and the like (none in the stand-in's world). */
	public static final TagKey<Block> CLIMBABLE = create("climbable");
	public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
	public static final TagKey<Block> LOGS = create("logs");
	public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
	public static final TagKey<Block> SAND = create("sand");

	private BlockTags() {}

	private static TagKey<Block> create(String name) {
		return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name));
	}
}
