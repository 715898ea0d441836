// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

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

	/** The fluid the block holds (none for most blocks). */
	public FluidState getFluidState() {
		return block.fluidState;
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public boolean blocksMotion() {
		return block.hasCollision;
	}

	/** Hides the faces of its neighbours (a full opaque block). */
	public boolean canOcclude() {
		return block.canOcclude;
	}

	/** The stand-in's blocks are whole cubes, or have no collision at all (air, liquids, fire, plants). */
	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return block.hasCollision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
	}
}
