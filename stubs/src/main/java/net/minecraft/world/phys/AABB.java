// Stand-in for Minecraft's AABB: an axis-aligned box.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
		maxZ = Math.max(z1, z2);
	}

	public AABB(Vec3 from, Vec3 to) {
		this(from.x, from.y, from.z, to.x, to.y, to.z);
	}

	/** The box of one block. */
	public AABB(BlockPos pos) {
		this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
	}

	public AABB move(Vec3 by) {
		return new AABB(minX + by.x, minY + by.y, minZ + by.z, maxX + by.x, maxY + by.y, maxZ + by.z);
	}

	public AABB inflate(double amount) {
		return inflate(amount, amount, amount);
	}

	public AABB inflate(double x, double y, double z) {
		return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
	}

	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
	}

	public boolean intersects(AABB other) {
		return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ
				&& maxZ > other.minZ;
	}

	public double getXsize() {
		return maxX - minX;
	}

	public double getYsize() {
		return maxY - minY;
	}
}
