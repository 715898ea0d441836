// Stand-in for NeoForge's ScreenEvent: the events of an open screen. MouseScrolled.Pre is fired when the wheel
// turns over the screen; cancelling it keeps the screen from scrolling.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
	protected final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public abstract static class MouseScrolled extends ScreenEvent {
		private final double scrollDeltaY;

		protected MouseScrolled(Screen screen, double scrollDeltaY) {
			super(screen);
			this.scrollDeltaY = scrollDeltaY;
		}

		/** Positive when the wheel turns up (away from the user). */
		public double getScrollDeltaY() {
			return scrollDeltaY;
		}

		public static class Pre extends MouseScrolled implements ICancellableEvent {
			public Pre(Screen screen, double scrollDeltaY) {
				super(screen, scrollDeltaY);
			}
		}
	}
}
