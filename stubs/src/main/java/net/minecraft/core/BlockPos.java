// Stand-in for Minecraft's BlockPos: integer block coordinates.
package net.minecraft.core;

import net.minecraft.util.Mth;

public record BlockPos(int x, int y, int z) {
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

	public BlockPos below(int n) {
		return offset(0, -n, 0);
	}

	/** Already immutable: the stand-in has no mutable positions. */
	public BlockPos immutable() {
		return this;
	}

	/** Packed in one long: 26 bits of x, 26 of z, 12 of y. */
	public long asLong() {
		return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
	}

	public static BlockPos of(long packed) {
		return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}
}
