// Stand-in for Minecraft's Projectile: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
	protected Projectile(Level level) {
		super(level);
	}
}
