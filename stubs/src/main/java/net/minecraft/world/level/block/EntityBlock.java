// Stand-in for Minecraft's EntityBlock: a block whose placing creates a block entity.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
	@Nullable
	BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
