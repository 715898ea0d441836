// Stand-in for NeoForge's InputEvent: the client's input events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
	/**
	 * Fired when the attack, use or pick-block key is pressed, before the client acts on it; cancelling it stops the
	 * action, and the hand swings unless told not to.
	 */
	public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
		private final int button;
		private boolean swingHand = true;

		/** The button is 0 for attack, 1 for use, 2 for pick block. */
		public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
			this.button = button;
		}

		public boolean isAttack() {
			return button == 0;
		}

		public boolean shouldSwingHand() {
			return swingHand;
		}
	}
}
