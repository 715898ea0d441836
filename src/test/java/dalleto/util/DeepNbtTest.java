/*
 * Checks how DeepNbt marks item stacks through their CUSTOM_DATA tag. markLuckyBlockOrigin makes a
 * stack mod loot at once and, for the sword here, stores an aura roll as a byte. The sword counts
 * as lucky-block origin, and its aura reads as that roll, not before it gets a custom name but
 * after it. Marking twice, a trident, a named enchanted book and the empty stack show what gets
 * left out.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class DeepNbtTest {

	@Test
	void luckyMarkRollsTheAuraOnceAndOriginNeedsANameOrGlint() {
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		DeepNbt.markLuckyBlockOrigin(sword);
		assertTrue(DeepNbt.isModLoot(sword));
		assertFalse(DeepNbt.isLuckyBlockOrigin(sword));
		// While the stack is not origin, hasLuckyWeaponAura reads false even though a roll is
		// already stored.
		assertFalse(DeepNbt.hasLuckyWeaponAura(sword));
		assertTrue(DeepNbt.tag(sword).contains(DeepNbt.WEAPON_AURA_NBT_KEY, Tag.TAG_BYTE));
		boolean aura = DeepNbt.tag(sword).getBoolean(DeepNbt.WEAPON_AURA_NBT_KEY);
		CustomData marked = sword.get(DataComponents.CUSTOM_DATA);
		DeepNbt.markLuckyBlockOrigin(sword);
		// Marking again leaves the same CUSTOM_DATA instance in place, so the aura is not rolled a
		// second time.
		assertSame(marked, sword.get(DataComponents.CUSTOM_DATA));
		sword.set(DataComponents.CUSTOM_NAME, Component.literal("Lame"));
		assertTrue(DeepNbt.isLuckyBlockOrigin(sword));
		// With the name set, the aura reads as the value rolled at the first mark.
		assertEquals(aura, DeepNbt.hasLuckyWeaponAura(sword));

		ItemStack trident = new ItemStack(Items.TRIDENT);
		DeepNbt.markLuckyBlockOrigin(trident);
		// No aura key is written for a trident.
		assertFalse(DeepNbt.tag(trident).contains(DeepNbt.WEAPON_AURA_NBT_KEY));

		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		DeepNbt.markLuckyBlockOrigin(book);
		book.set(DataComponents.CUSTOM_NAME, Component.literal("Livre"));
		assertTrue(DeepNbt.isModLoot(book));
		// A named enchanted book is mod loot but still not lucky-block origin.
		assertFalse(DeepNbt.isLuckyBlockOrigin(book));

		DeepNbt.markLuckyBlockOrigin(ItemStack.EMPTY);
		// Marking the empty stack writes nothing, so tag gives null for it.
		assertNull(DeepNbt.tag(ItemStack.EMPTY));
	}
}
