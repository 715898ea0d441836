// Stand-in for Minecraft's BlockEntityType: a kind of block entity, the blocks it goes with and how to make one.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
	private final BlockEntitySupplier<? extends T> factory;
	private final Set<Block> validBlocks;

	/**
	 * Ignores the data type, which the game's type stores.
	 */
	public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
		this.factory = factory;
		this.validBlocks = validBlocks;
	}

	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}

	public static final class Builder<T extends BlockEntity> {
		private final BlockEntitySupplier<? extends T> factory;
		private final Set<Block> validBlocks;

		private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
			this.factory = factory;
			this.validBlocks = validBlocks;
		}

		public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
			// Set.of throws on a repeated block, while the game's builder accepts repeats.
			return new Builder<>(factory, Set.of(blocks));
		}

		public BlockEntityType<T> build(@Nullable Type<?> dataType) {
			return new BlockEntityType<>(factory, validBlocks, dataType);
		}
	}
}
