// Stand-in for Minecraft's KeyboardInput: the local player's input, read from the key mappings each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
	private final Options options;

	public KeyboardInput(Options options) {
		this.options = options;
	}

	/** Reads the keys; while the player moves slowly (sneaking) the impulses are scaled by the multiplier. */
	public void tick(boolean movingSlowly, float slowMultiplier) {
		up = options.keyUp.isDown();
		down = options.keyDown.isDown();
		left = options.keyLeft.isDown();
		right = options.keyRight.isDown();
		forwardImpulse = up == down ? 0 : up ? 1 : -1;
		leftImpulse = left == right ? 0 : left ? 1 : -1;
		jumping = options.keyJump.isDown();
		shiftKeyDown = options.keyShift.isDown();
		if (movingSlowly) {
			forwardImpulse *= slowMultiplier;
			leftImpulse *= slowMultiplier;
		}
	}
}
