// Stand-in for Minecraft's BuiltInRegistries: the registries the game fills in code (Blocks registers its blocks).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);

	private BuiltInRegistries() {}
}
