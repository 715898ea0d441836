// Stand-in for Minecraft's Options: the client's settings, here only the key bindings the mod's client reacts to.
package net.minecraft.client;

public class Options {
	public final KeyMapping keyAttack = new KeyMapping("key.attack");
}
