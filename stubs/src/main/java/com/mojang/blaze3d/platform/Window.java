// Stand-in for Blaze3D's Window: the game's window, 854 x 480 pixels, with no real window behind it. Its GUI scale
// is the largest that leaves at least 320 x 240 GUI pixels; it also holds the keys held down on it (GLFW's key state).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
	private final long handle = 1L;
	private final int width = 854;
	private final int height = 480;
	private final Set<Integer> keysDown = new HashSet<>();

	public long getWindow() {
		return handle;
	}

	public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	public int getGuiScale() {
		int scale = 1;
		while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
			scale++;
		}
		return scale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / (double) getGuiScale());
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / (double) getGuiScale());
	}

	boolean isKeyDown(int key) {
		return keysDown.contains(key);
	}

	/** The system tells the window a key went down or up (see KeyboardHandler). */
	public void setKeyDown(int key, boolean down) {
		if (down) {
			keysDown.add(key);
		} else {
			keysDown.remove(key);
		}
	}
}
