// Stand-in for Minecraft's FluidState: the fluid a block holds and its amount (8 for a source, out of 9 heights).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0);

	private final Fluid type;
	private final int amount;

	public FluidState(Fluid type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public boolean isEmpty() {
		return type == Fluids.EMPTY;
	}

	public Fluid getType() {
		return type;
	}

	/** The surface's height in the block: full under the same fluid, else its amount in ninths. */
	public float getHeight(BlockGetter level, BlockPos pos) {
		return type.isSame(level.getBlockState(pos.above()).getFluidState().getType()) ? 1.0f : amount / 9.0f;
	}
}
