/*
 * Checks DeepEnchant's lookup and editing of enchantments on item stacks after Host.boot. byId
 * turns a namespace:path id into an Enchantment, or null for an unknown or malformed id, and
 * getKeySafe gives the key back. On a sword, setLevel adds or overwrites, remove drops, and map
 * lists what is set. On an enchanted book, the level goes to stored enchantments, which getLevel
 * and mapWithStored read.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;
import standin.Host;

class DeepEnchantTest {

	@Test
	void setGetRemoveRoundTripOnAWeaponAndAStoredBook() {
		Host.boot();
		Enchantment warp = DeepEnchant.byId("deep_lucky_block:warp");
		Enchantment sharpness = DeepEnchant.byId("minecraft:sharpness");
		assertEquals(ResourceLocation.fromNamespaceAndPath("deep_lucky_block", "warp"), DeepEnchant.getKeySafe(warp));
		assertNull(DeepEnchant.byId("deep_lucky_block:no_such_enchant"));
		assertNull(DeepEnchant.byId("Not An Id"));

		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		DeepEnchant.setLevel(sword, warp, 2);
		DeepEnchant.setLevel(sword, sharpness, 5);
		DeepEnchant.setLevel(sword, warp, 3);
		assertEquals(3, DeepEnchant.getLevel(sword, warp));
		// Setting warp again, to 3, kept its place ahead of sharpness, so an overwrite does not
		// reorder the map.
		assertEquals(List.of(warp, sharpness), List.copyOf(DeepEnchant.map(sword).keySet()));
		DeepEnchant.remove(sword, warp);
		// A removed enchantment reads as level 0.
		assertEquals(0, DeepEnchant.getLevel(sword, warp));
		assertEquals(Map.of(sharpness, 5), DeepEnchant.map(sword));

		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		DeepEnchant.setLevel(book, warp, 1);
		// On an enchanted book the level is not in getEnchantments, yet getLevel still finds it.
		assertTrue(book.getEnchantments().isEmpty());
		assertEquals(1, DeepEnchant.getLevel(book, warp));
		assertEquals(Map.of(warp, 1), DeepEnchant.mapWithStored(book));
	}
}
