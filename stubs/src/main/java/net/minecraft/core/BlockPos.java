// Stand-in for Minecraft's BlockPos: integer block coordinates.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
	// a class, not a record, so that MutableBlockPos can extend it
	protected int x;
	protected int y;
	protected int z;

	public BlockPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public int z() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(x + dx, y + dy, z + dz);
	}

	public BlockPos above() {
		return offset(0, 1, 0);
	}

	public static BlockPos containing(Vec3 pos) {
		return containing(pos.x, pos.y, pos.z);
	}

	/** Every position of the box between two corners, both included. */
	public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
		List<BlockPos> all = new ArrayList<>();
		for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++) {
			for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++) {
				for (int z = Math.min(a.z, b.z); z <= Math.max(a.z, b.z); z++) {
					all.add(new BlockPos(x, y, z));
				}
			}
		}
		return all;
	}

	public BlockPos below() {
		return below(1);
	}

	public BlockPos below(int n) {
		return offset(0, -n, 0);
	}

	/** Already immutable, unless a MutableBlockPos. */
	public BlockPos immutable() {
		return this;
	}

	/** A position moved in place, for scans; kept as a key it must be made immutable first. */
	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			super(0, 0, 0);
		}

		public MutableBlockPos set(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		/** The position next to another, one step towards the direction. */
		public MutableBlockPos setWithOffset(BlockPos pos, Direction direction) {
			return set(pos.x + direction.getStepX(), pos.y + direction.getStepY(), pos.z + direction.getStepZ());
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(x, y, z);
		}
	}

	/** Packed in one long: 26 bits of x, 26 of z, 12 of y. */
	public long asLong() {
		return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
	}

	public static BlockPos of(long packed) {
		return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}
}
