// Stand-in for Minecraft's AbstractArrow: an arrow that remembers the weapon it was fired from. It flies by its
// motion under gravity; on reaching an entity or a solid block it fires ProjectileImpactEvent, then hurts the entity
// (and is gone) or sticks in the block.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
	private final ItemStack firedFromWeapon;

	protected AbstractArrow(Level level, ItemStack firedFromWeapon) {
		super(level);
		this.firedFromWeapon = firedFromWeapon;
	}

	public ItemStack getWeaponItem() {
		return firedFromWeapon;
	}

	private boolean inGround;
	private boolean critArrow;

	/** Made by its type, with no weapon. */
	protected AbstractArrow(EntityType<?> type, Level level) {
		super(type, level);
		this.firedFromWeapon = null;
	}

	/** Shot by the owner, from its eyes. */
	protected AbstractArrow(EntityType<?> type, Level level, LivingEntity owner, ItemStack firedFromWeapon) {
		super(type, level);
		this.firedFromWeapon = firedFromWeapon;
		setOwner(owner);
		setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
	}

	public boolean isCritArrow() {
		return critArrow;
	}

	public void setCritArrow(boolean critArrow) {
		this.critArrow = critArrow;
	}

	protected DamageSource hitSource() {
		return damageSources().arrow(this, getOwner());
	}

	/** An arrow hurts by its speed. */
	protected float hitDamage() {
		return (float) Math.ceil(getDeltaMovement().length() * 2.0);
	}

	@Override
	public void tick() {
		super.tick();
		if (inGround) {
			return;
		}
		Vec3 from = position();
		Vec3 move = getDeltaMovement();
		int steps = Math.max(1, (int) Math.ceil(move.length() / 0.25));
		for (int i = 1; i <= steps; i++) {
			Vec3 p = from.add(move.scale(i / (double) steps));
			HitResult hit = hitAt(p);
			if (hit != null && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
				setPos(p.x, p.y, p.z);
				if (hit instanceof EntityHitResult e) {
					((LivingEntity) e.getEntity()).hurt(hitSource(), hitDamage());
					discard();
				} else {
					inGround = true;
					setDeltaMovement(Vec3.ZERO);
				}
				return;
			}
		}
		setPos(from.x + move.x, from.y + move.y, from.z + move.z);
		setDeltaMovement(move.scale(0.99).add(0, isNoGravity() ? 0 : -0.05, 0));
	}

	private HitResult hitAt(Vec3 p) {
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(p.x - 2, p.y - 2, p.z - 2,
				p.x + 2, p.y + 2, p.z + 2))) {
			if (e != getOwner() && e.isAlive() && e.getBoundingBox().inflate(0.3).contains(p.x, p.y, p.z)) {
				return new EntityHitResult(e, p);
			}
		}
		BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
		return level().getBlockState(pos).blocksMotion() ? new BlockHitResult(p) : null;
	}
}
