// Stand-in for Minecraft's KeyMapping: a key the player binds to an action. The stand-in has no keyboard: a test
// presses the key with click(), as the keyboard handler does when the bound key goes down; the client's next tick
// handles the clicks.
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private int clickCount;

	public KeyMapping(String name) {
		this.name = name;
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

	@Override
	public String toString() {
		return name;
	}
}
