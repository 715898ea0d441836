// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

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

	/** The stand-in's world has no fluids: every block holds none. */
	public FluidState getFluidState() {
		return FluidState.EMPTY;
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public boolean blocksMotion() {
		return block != Blocks.AIR;
	}
}
