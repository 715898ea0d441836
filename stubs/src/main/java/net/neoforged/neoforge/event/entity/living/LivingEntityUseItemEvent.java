// Stand-in for NeoForge's LivingEntityUseItemEvent: an entity using an item (eating, drawing a bow...).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class LivingEntityUseItemEvent extends Event {
	private final LivingEntity entity;
	private final ItemStack item;

	protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
		this.entity = entity;
		this.item = item;
	}

	public LivingEntity getEntity() {
		return entity;
	}

	/** The stack as it was when the use began. */
	public ItemStack getItem() {
		return item;
	}

	/** Fired when a use runs its full time (food eaten, potion drunk). */
	public static class Finish extends LivingEntityUseItemEvent {
		public Finish(LivingEntity entity, ItemStack item) {
			super(entity, item);
		}
	}
}
