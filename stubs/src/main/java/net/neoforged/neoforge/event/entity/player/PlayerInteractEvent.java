// Stand-in for NeoForge's PlayerInteractEvent: a player's right click.
package net.neoforged.neoforge.event.entity.player;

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

	/** Right-clicking with a held item (the main hand's, else the off hand's); cancelling it stops the item's use. */
	public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
		private final ItemStack stack;

		public RightClickItem(Player player, ItemStack stack) {
			super(player);
			this.stack = stack;
		}

		/** The stack right-clicked with. */
		public ItemStack getItemStack() {
			return stack;
		}
	}
}
