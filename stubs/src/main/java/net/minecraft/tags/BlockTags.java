// Stand-in for Minecraft's BlockTags: the block tags the mod checks (their blocks are bound in Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
	public static final TagKey<Block> COPPER_ORES = create("copper_ores");
	public static final TagKey<Block> GOLD_ORES = create("gold_ores");
	public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
	public static final TagKey<Block> LOGS = create("logs");
	public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
	public static final TagKey<Block> SAND = create("sand");

	private BlockTags() {}

	private static TagKey<Block> create(String name) {
		return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name));
	}
}
