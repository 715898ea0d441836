// Stand-in for Minecraft's LightningBolt: strikes where it is put, burning and hurting the living things within 3
// blocks (unless it is only a visual), and is gone after its flash.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
	private boolean visualOnly;

	public LightningBolt(EntityType<LightningBolt> type, Level level) {
		super(type, level);
	}

	public void setVisualOnly(boolean visualOnly) {
		this.visualOnly = visualOnly;
	}

	@Override
	public void tick() {
		super.tick();
		if (tickCount == 1 && !visualOnly) {
			for (LivingEntity struck : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3))) {
				struck.setRemainingFireTicks(Math.max(struck.getRemainingFireTicks(), 160));
				struck.hurt(damageSources().lightningBolt(), 5);
			}
		}
		if (tickCount >= 3) {
			discard();
		}
	}
}
