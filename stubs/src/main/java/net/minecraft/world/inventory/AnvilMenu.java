// Stand-in for Minecraft's AnvilMenu: an anvil's two input slots and the result it offers.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

public class AnvilMenu {
	private final ItemStack[] inputs = {ItemStack.EMPTY, ItemStack.EMPTY};
	private ItemStack result = ItemStack.EMPTY;

	/** Puts a stack in input slot 0 (left) or 1 (right), then works out the result again. */
	public void setItem(int slot, ItemStack stack) {
		inputs[slot] = stack;
		createResult();
	}

	public ItemStack getResult() {
		return result;
	}

	/**
	 * Fires AnvilUpdateEvent; cancelled, it leaves no result. Otherwise the result is the left item with the right
	 * one's enchantments (stored ones for a book) added: the same level on both goes one up, to the enchantment's
	 * maximum; otherwise the higher level stays.
	 */
	public void createResult() {
		ItemStack left = inputs[0];
		ItemStack right = inputs[1];
		result = ItemStack.EMPTY;
		if (left.isEmpty() || right.isEmpty()
				|| NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right)).isCanceled()) {
			return;
		}
		ItemStack out = left.copy();
		DataComponentType<ItemEnchantments> type = enchantmentsOf(out);
		ItemEnchantments had = enchantments(out);
		ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(had);
		ItemEnchantments added = enchantments(right);
		for (Holder<Enchantment> enchantment : added.keySet()) {
			int mine = had.getLevel(enchantment);
			int theirs = added.getLevel(enchantment);
			levels.set(enchantment, mine == theirs ? Math.min(mine + 1, enchantment.value().getMaxLevel())
					: Math.max(mine, theirs));
		}
		out.set(type, levels.toImmutable());
		result = out;
	}

	private static DataComponentType<ItemEnchantments> enchantmentsOf(ItemStack stack) {
		return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
	}

	private static ItemEnchantments enchantments(ItemStack stack) {
		ItemEnchantments enchantments = stack.get(enchantmentsOf(stack));
		return enchantments == null ? ItemEnchantments.EMPTY : enchantments;
	}
}
