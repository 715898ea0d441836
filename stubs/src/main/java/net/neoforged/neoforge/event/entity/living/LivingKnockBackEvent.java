// Stand-in for NeoForge's LivingKnockBackEvent, fired when an entity is knocked back; cancelling it keeps the
// entity's motion.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends Event implements ICancellableEvent {
	private final LivingEntity entity;

	public LivingKnockBackEvent(LivingEntity entity) {
		this.entity = entity;
	}

	public LivingEntity getEntity() {
		return entity;
	}
}
