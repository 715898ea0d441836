// Stand-in for NeoForge's Tags: the common (c:) block tags the mod checks (their blocks are bound in Blocks).
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
	private Tags() {}

	public static final class Blocks {
		public static final TagKey<net.minecraft.world.level.block.Block> ORES = create("ores");

		private Blocks() {}

		private static TagKey<net.minecraft.world.level.block.Block> create(String name) {
			return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name));
		}
	}
}
