// Stand-in for Minecraft's Input: the movement a player's controls ask for this tick.
package net.minecraft.client.player;

public class Input {
	/** Towards the left, and forwards: 1, 0 or -1 (scaled down while sneaking). */
	public float leftImpulse;
	public float forwardImpulse;
	public boolean up;
	public boolean down;
	public boolean left;
	public boolean right;
	public boolean jumping;
	public boolean shiftKeyDown;
}
