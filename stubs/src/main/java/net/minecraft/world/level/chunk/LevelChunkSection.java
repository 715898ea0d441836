// Stand-in for Minecraft's LevelChunkSection: the 16 x 16 x 16 block states of one section of a chunk, with the
// palette of the states it has held (which may still list a state no block has any more, as the game's may).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final BlockState fill;
	/** Null while every block is the fill state. */
	private BlockState[] states;
	private final Set<BlockState> palette = new LinkedHashSet<>();
	private int nonAir;

	/** A section whose every block is the state. */
	public LevelChunkSection(BlockState fill) {
		this.fill = fill;
		palette.add(fill);
		nonAir = fill.isAir() ? 0 : 4096;
	}

	private static int index(int x, int y, int z) {
		return y << 8 | z << 4 | x;
	}

	/** The state at coordinates within the section (0 to 15). */
	public BlockState getBlockState(int x, int y, int z) {
		return states == null ? fill : states[index(x, y, z)];
	}

	/** Sets the state at coordinates within the section; returns the state it replaced. */
	public BlockState setBlockState(int x, int y, int z, BlockState state) {
		BlockState old = getBlockState(x, y, z);
		if (old == state) {
			return old;
		}
		if (states == null) {
			states = new BlockState[4096];
			Arrays.fill(states, fill);
		}
		states[index(x, y, z)] = state;
		palette.add(state);
		nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
		return old;
	}

	public boolean hasOnlyAir() {
		return nonAir == 0;
	}

	/** Some state of the palette passes the test (false means no block of the section does). */
	public boolean maybeHas(Predicate<BlockState> test) {
		return palette.stream().anyMatch(test);
	}
}
