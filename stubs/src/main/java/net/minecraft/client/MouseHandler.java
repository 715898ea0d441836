// Stand-in for Minecraft's MouseHandler: receives the window's mouse events. It keeps the cursor's position (window
// pixels); a wheel turn over an open screen fires ScreenEvent.MouseScrolled.Pre and, unless that is cancelled,
// scrolls the screen at the cursor (in GUI pixels).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
	private final Minecraft minecraft;
	private double xpos;
	private double ypos;

	public MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public double xpos() {
		return xpos;
	}

	public double ypos() {
		return ypos;
	}

	/** The cursor moved to (x, y) in the window. */
	public void onMove(long window, double x, double y) {
		if (window == minecraft.getWindow().getWindow()) {
			xpos = x;
			ypos = y;
		}
	}

	/** The wheel turned: a positive y offset is a turn up (away from the user). */
	public void onScroll(long window, double xOffset, double yOffset) {
		if (window != minecraft.getWindow().getWindow() || minecraft.screen == null) {
			return;
		}
		Window w = minecraft.getWindow();
		double mouseX = xpos * w.getGuiScaledWidth() / w.getScreenWidth();
		double mouseY = ypos * w.getGuiScaledHeight() / w.getScreenHeight();
		if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(minecraft.screen, yOffset)).isCanceled()) {
			minecraft.screen.mouseScrolled(mouseX, mouseY, xOffset, yOffset);
		}
	}
}
