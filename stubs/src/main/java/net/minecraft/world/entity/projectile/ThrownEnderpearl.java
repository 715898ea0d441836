// Stand-in for Minecraft's ThrownEnderpearl: an ender pearl thrown by its owner, from the owner's eyes.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends Projectile {
	public ThrownEnderpearl(Level level, LivingEntity owner) {
		super(EntityType.ENDER_PEARL, level);
		setOwner(owner);
		setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
	}
}
