// Stand-in for Blaze3D's InputConstants: key codes (GLFW's), key actions, and whether a key is held down on a window.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public final class InputConstants {
	public static final int KEY_LSHIFT = 340;
	public static final int KEY_RSHIFT = 344;
	public static final int RELEASE = 0;
	public static final int PRESS = 1;

	private InputConstants() {}

	public static boolean isKeyDown(long window, int key) {
		Window w = Minecraft.getInstance().getWindow();
		return w.getWindow() == window && w.isKeyDown(key);
	}
}
