// Stand-in for Minecraft's BlockGetter: anything blocks can be read from (a level, a region of it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
	BlockState getBlockState(BlockPos pos);
}
