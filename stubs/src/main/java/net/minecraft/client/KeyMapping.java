// Stand-in for Minecraft's KeyMapping: a control bound to a key (or mouse button), held down or not, and the presses
// the client has not handled yet. With no window behind the stand-in, a test (or the host) presses and releases it
// with setDown (a press, as the keyboard handler makes it, also counts a click), or clicks it once with click(); the
// client's next tick handles the clicks.
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private final int keyCode;
	private final String category;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, int keyCode, String category) {
		this.name = name;
		this.keyCode = keyCode;
		this.category = category;
	}

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		if (down && !this.down) {
			clickCount++;
		}
		this.down = down;
	}

	/** The bound key is pressed once. */
	public void click() {
		clickCount++;
	}

	/** Takes one press not handled yet. */
	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "KeyMapping[" + name + " " + keyCode + " " + category + (down ? " down]" : "]");
	}
}
