// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen, kept in step with the client.
package net.minecraft.world.inventory;

public class InventoryMenu {
	/** The game sends the changed slots to the client here; the stand-in's client reads the server's stacks. */
	public void broadcastChanges() {}
}
