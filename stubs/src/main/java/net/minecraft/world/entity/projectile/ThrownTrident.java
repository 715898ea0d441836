// Stand-in for Minecraft's ThrownTrident: a thrown trident, which keeps the stack it was thrown as and hurts for 8.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
	public ThrownTrident(Level level, LivingEntity owner, ItemStack pickup) {
		super(EntityType.TRIDENT, level, owner, pickup);
	}

	public ItemStack getPickupItemStackOrigin() {
		return getWeaponItem();
	}

	@Override
	protected DamageSource hitSource() {
		return damageSources().trident(this, getOwner());
	}

	@Override
	protected float hitDamage() {
		return 8;
	}
}
