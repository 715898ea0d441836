// Stand-in for NeoForge's ScreenEvent: the events of an open screen. MouseScrolled.Pre is fired when the wheel
// turns over the screen; cancelling it keeps the screen from scrolling.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	public abstract static class MouseScrolled extends ScreenEvent {
		private final double mouseX;
		private final double mouseY;
		private final double scrollDeltaX;
		private final double scrollDeltaY;

		protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
			super(screen);
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			this.scrollDeltaX = scrollDeltaX;
			this.scrollDeltaY = scrollDeltaY;
		}

		public double getMouseX() {
			return mouseX;
		}

		public double getMouseY() {
			return mouseY;
		}

		public double getScrollDeltaX() {
			return scrollDeltaX;
		}

		/** Positive when the wheel turns up (away from the user). */
		public double getScrollDeltaY() {
			return scrollDeltaY;
		}

		public static class Pre extends MouseScrolled implements ICancellableEvent {
			public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
				super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY);
			}
		}
	}
}
