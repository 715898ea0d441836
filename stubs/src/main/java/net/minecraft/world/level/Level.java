// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The world is flat: grass at y 63, stone below, air above, apart from the blocks set since. */
public abstract class Level implements LevelAccessor {
	public static final int GROUND_Y = 63;

	protected long gameTime;
	private final Map<BlockPos, BlockState> placed = new HashMap<>();

	public boolean isClientSide() {
		return false;
	}

	public BlockState getBlockState(BlockPos pos) {
		BlockState state = placed.get(pos);
		if (state != null) {
			return state;
		}
		return (pos.getY() > GROUND_Y ? Blocks.AIR : pos.getY() == GROUND_Y ? Blocks.GRASS_BLOCK : Blocks.STONE)
				.defaultBlockState();
	}

	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		placed.put(pos, state);
		return true;
	}

	public long getGameTime() {
		return gameTime;
	}

	public abstract RegistryAccess registryAccess();
}
