// Stand-in for Minecraft's KeyMapping: a control bound to a key (or mouse button), held down or not. With no window
// behind the stand-in, a test (or the host) presses and releases it with setDown.
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private final int keyCode;
	private final String category;
	private boolean down;

	public KeyMapping(String name, int keyCode, String category) {
		this.name = name;
		this.keyCode = keyCode;
		this.category = category;
	}

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "KeyMapping[" + name + " " + keyCode + " " + category + (down ? " down]" : "]");
	}
}
