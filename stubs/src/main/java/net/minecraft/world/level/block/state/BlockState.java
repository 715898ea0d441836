// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
	private final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block block) {
		return this.block == block;
	}

	public boolean is(TagKey<Block> tag) {
		return block.tags.contains(tag);
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public boolean blocksMotion() {
		return block.hasCollision;
	}
}
