// Stand-in for NeoForge's ArrowLooseEvent, fired when a player lets go of a drawn bow; cancelling it stops the shot.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ArrowLooseEvent extends Event implements ICancellableEvent {
	private final Player player;
	private final int charge;

	public ArrowLooseEvent(Player player, int charge) {
		this.player = player;
		this.charge = charge;
	}

	public Player getEntity() {
		return player;
	}

	/** The ticks the bow was drawn. */
	public int getCharge() {
		return charge;
	}
}
