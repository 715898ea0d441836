// Stand-in for NeoForge's LivingShieldBlockEvent, fired when a raised shield stops a hit: the blocked damage is taken
// off the hit; cancelling the event lets the whole hit through.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingShieldBlockEvent extends Event implements ICancellableEvent {
	private final LivingEntity entity;
	private final DamageSource source;
	private final float blocked;

	public LivingShieldBlockEvent(LivingEntity entity, DamageSource source, float blocked) {
		this.entity = entity;
		this.source = source;
		this.blocked = blocked;
	}

	public LivingEntity getEntity() {
		return entity;
	}

	public DamageSource getDamageSource() {
		return source;
	}

	public float getBlockedDamage() {
		return blocked;
	}
}
