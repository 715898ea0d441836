// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	private final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public boolean blocksMotion() {
		return block != Blocks.AIR;
	}

	/** Air and flowers have no collision; the other blocks of the stand-in are whole cubes. */
	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return isAir() || block instanceof FlowerBlock ? VoxelShape.EMPTY : VoxelShape.BLOCK;
	}
}
