// Stand-in for Minecraft's Vec3: an immutable 3D vector.
package net.minecraft.world.phys;

public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0, 0, 0);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3 add(double dx, double dy, double dz) {
		return new Vec3(x + dx, y + dy, z + dz);
	}

	public Vec3 add(Vec3 v) {
		return add(v.x, v.y, v.z);
	}

	public Vec3 subtract(Vec3 v) {
		return add(-v.x, -v.y, -v.z);
	}

	public Vec3 subtract(double dx, double dy, double dz) {
		return add(-dx, -dy, -dz);
	}

	public double dot(Vec3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public double horizontalDistanceSqr() {
		return x * x + z * z;
	}

	public double horizontalDistance() {
		return Math.sqrt(horizontalDistanceSqr());
	}

	public Vec3 scale(double factor) {
		return new Vec3(x * factor, y * factor, z * factor);
	}

	public double lengthSqr() {
		return x * x + y * y + z * z;
	}

	public double length() {
		return Math.sqrt(lengthSqr());
	}

	public double distanceToSqr(Vec3 v) {
		return subtract(v).lengthSqr();
	}

	/** The unit vector, or zero for a vector too short to have a direction. */
	public Vec3 normalize() {
		double len = length();
		return len < 1.0E-4 ? ZERO : scale(1.0 / len);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
