// Stand-in for Minecraft's player Inventory: 36 slots, the selected one held in the main hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
	public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
	public int selected;

	public ItemStack getSelected() {
		return items.get(selected);
	}

	/** Puts the stack in the first empty slot; false when there is none. */
	public boolean add(ItemStack stack) {
		for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
			if (items.get(slot).isEmpty()) {
				items.set(slot, stack);
				return true;
			}
		}
		return false;
	}
}
