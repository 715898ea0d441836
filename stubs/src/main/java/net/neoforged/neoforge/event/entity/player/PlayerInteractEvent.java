// Stand-in for NeoForge's PlayerInteractEvent: a player's right click.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends Event {
	private final Player player;

	protected PlayerInteractEvent(Player player) {
		this.player = player;
	}

	public Player getEntity() {
		return player;
	}

	/** Right-clicking an entity with one hand; cancelling it stops the entity's own interaction. */
	public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
		private final InteractionHand hand;
		private final Entity target;

		public EntityInteract(Player player, InteractionHand hand, Entity target) {
			super(player);
			this.hand = hand;
			this.target = target;
		}

		public InteractionHand getHand() {
			return hand;
		}

		public Entity getTarget() {
			return target;
		}
	}

	/** Right-clicking with a held item (the main hand's, else the off hand's); cancelling it stops the item's use. */
	public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
		private final InteractionHand hand;

		public RightClickItem(Player player, InteractionHand hand) {
			super(player);
			this.hand = hand;
		}

		public InteractionHand getHand() {
			return hand;
		}

		/** The stack right-clicked with. */
		public ItemStack getItemStack() {
			return getEntity().getItemInHand(hand);
		}
	}
}
