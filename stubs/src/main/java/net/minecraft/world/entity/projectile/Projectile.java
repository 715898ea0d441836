// Stand-in for Minecraft's Projectile: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
	protected Projectile(Level level) {
		super(level);
	}

	@Nullable
	private Entity owner;

	protected Projectile(EntityType<?> type, Level level) {
		super(type, level);
	}

	@Nullable
	public Entity getOwner() {
		return owner;
	}

	public void setOwner(@Nullable Entity owner) {
		this.owner = owner;
	}

	/**
	 * Sends the projectile along (x, y, z) at the velocity; the inaccuracy spreads the aim by up to a hundredth of
	 * itself on each axis.
	 */
	public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
		Vec3 aim = new Vec3(x, y, z).normalize();
		Vec3 spread = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5)
				.scale(0.02 * inaccuracy);
		setDeltaMovement(aim.add(spread).scale(velocity));
	}
}
