// Stand-in for Minecraft's Projectile: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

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
}
