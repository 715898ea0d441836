// Stand-in for Minecraft's KeyboardHandler: receives the window's key events; a key pressed is held down on the window
// until it is released.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
	private final Minecraft minecraft;

	public KeyboardHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** A key event of the window: action PRESS (or repeat) holds the key down, RELEASE lets it go. */
	public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
		if (window == minecraft.getWindow().getWindow()) {
			minecraft.getWindow().setKeyDown(key, action != InputConstants.RELEASE);
		}
	}
}
