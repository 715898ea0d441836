// Stand-in for NeoForge's AnvilUpdateEvent, fired when an anvil's inputs change; cancelling it leaves no output.
package net.neoforged.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AnvilUpdateEvent extends Event implements ICancellableEvent {
	private final ItemStack left;
	private final ItemStack right;

	public AnvilUpdateEvent(ItemStack left, ItemStack right) {
		this.left = left;
		this.right = right;
	}

	public ItemStack getLeft() {
		return left;
	}

	public ItemStack getRight() {
		return right;
	}
}
