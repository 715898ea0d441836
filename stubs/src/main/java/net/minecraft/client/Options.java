// Stand-in for Minecraft's Options: the client's settings; here, the controls (GLFW key codes, mouse button 0).
package net.minecraft.client;

public class Options {
	public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
	public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
	public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
	public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
	public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
	public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
	public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
	/**
	 * The stub's binding has no input type, so this is a bare 0; Minecraft's marks it a mouse
	 * button.
	 */
	public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, "key.categories.gameplay");
}
