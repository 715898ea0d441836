// Stand-in for NeoForge's PlayerInteractEvent: a player's right click.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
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

	/** Right-clicking the held item; cancelling it stops the item's use. */
	public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
		public RightClickItem(Player player) {
			super(player);
		}
	}
}
