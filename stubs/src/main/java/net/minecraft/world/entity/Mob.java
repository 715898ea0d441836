// Stand-in for Minecraft's Mob: a living entity with AI, a target, and the NoAI flag that freezes it.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
	private boolean noAi;
	private boolean baby;
	/** A mob that must stay is never despawned. */
	public boolean persistenceRequired;
	@Nullable
	private LivingEntity target;

	protected Mob(EntityType<?> type, Level level) {
		super(type, level);
	}

	public boolean isNoAi() {
		return noAi;
	}

	public void setNoAi(boolean noAi) {
		this.noAi = noAi;
	}

	@Nullable
	public LivingEntity getTarget() {
		return target;
	}

	public void setTarget(@Nullable LivingEntity target) {
		this.target = target;
	}

	public void setPersistenceRequired() {
		persistenceRequired = true;
	}

	/** A baby is half the size. */
	public void setBaby(boolean baby) {
		if (baby != this.baby) {
			float factor = baby ? 0.5f : 2f;
			width *= factor;
			height *= factor;
		}
		this.baby = baby;
	}

	/** Unless its AI is off, the mob moves by its motion, lands on solid blocks, falls and slows down. */
	@Override
	public void tick() {
		super.tick();
		if (noAi) {
			return;
		}
		Vec3 v = getDeltaMovement();
		double x = getX() + v.x;
		double y = getY() + v.y;
		double z = getZ() + v.z;
		boolean landed = level().getBlockState(BlockPos.containing(x, y, z)).blocksMotion();
		setPos(x, landed ? Math.floor(y) + 1 : y, z);
		setDeltaMovement(v.x * 0.6, landed ? 0 : (v.y - 0.08) * 0.98, v.z * 0.6);
	}
}
