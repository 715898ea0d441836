// Stand-in for Minecraft's Entity: a thing in a level with a position.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public abstract class Entity {
	private static int nextId = 1;

	private final int id = nextId++;
	private final UUID uuid = UUID.randomUUID();
	protected final RandomSource random = RandomSource.create();
	private Level level;
	private double x;
	private double y;
	private double z;

	protected Entity(Level level) {
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public RandomSource getRandom() {
		return random;
	}

	public Level level() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
