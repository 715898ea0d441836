/*
 * Drives the /dlbcombo command, also run here as /dlbcombos, and checks its chat output. The root
 * reports how many of the 310 combos are active and names them. list pages the codex seven entries
 * at a time with a navigation line, and tier filters it by tier. give hands out a combo's kit,
 * filling empty equipment slots, then the inventory, then dropping. Number bounds on give and the
 * operator-only subcommands are checked last.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.util.DeepEnchant;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class ComboCommandTest {
	/**
	 * Formatting code followed by 36 bar characters; every list page starts with this separator.
	 */
	private static final String RULE = "§8" + "▬".repeat(36);

	@Test
	void theRootListsTheActiveCombosOrSaysNoneIs() {
		Host host = Host.boot();
		// Right after boot the player wears nothing, so no combo counts as active.
		assertEquals(List.of("Active combos: 0 / 310",
				"No combo is active. Wear or hold all the pieces of a combo to turn it on."), host.run("/dlbcombos"));
		host.run("/dlbcombo give 2");
		// The kit of #2 turns that combo on, so the root now lists it as the single active combo.
		assertEquals(List.of("Active combos: 1 / 310", "§6✦ #2 garde fantassin [Normal] §7— "), host.run("/dlbcombo"));
	}

	@Test
	void listShowsSevenCombosAPageWithTheActiveMarkedAndANavigationLine() {
		Host host = Host.boot();
		host.run("/dlbcombo give 2");
		List<String> page = host.run("/dlbcombo list");
		// Ten lines: separator, header, seven entries and the navigation line.
		assertEquals(10, page.size());
		assertEquals(List.of(RULE, "Combo codex (310 combos) §7(1–7 / 310)"), page.subList(0, 2));
		assertEquals("§8✧ §e#1 [Normal] eclaireur agile §8[Weapon/Tool: sharp edge + Boots: basic swiftness§8]",
				page.get(2));
		// The active #2 gets a different marker and colour than the inactive #1 above it.
		assertTrue(page.get(3).startsWith("§a✦ §e#2 [Normal] garde fantassin"), page.get(3));
		// 310 combos at seven a page round up to 45 pages.
		assertEquals("§8─── [«] [◀]  Page 1/45  [▶] [»] §8───", page.get(9));
		// A page past the end shows the last one.
		List<String> last = host.run("/dlbcombos list 999");
		// Page 45 holds only #309 and #310, so with separator, header and navigation line it has 5
		// lines.
		assertEquals(List.of("Combo codex (310 combos) §7(309–310 / 310)", "§8─── [«] [◀]  Page 45/45  [▶] [»] §8───"),
				List.of(last.get(1), last.get(last.size() - 1)));
		assertEquals(5, last.size());
	}

	@Test
	void tierFiltersTheCodexAndAnUnknownTierIsRefused() {
		Host host = Host.boot();
		// The header total is counted from the registry rather than fixed in the test.
		long mythic = EnchantmentComboRegistry.COMBOS.stream()
				.filter(c -> c.tier() == EnchantmentComboRegistry.ComboTier.MYTHIC).count();
		List<String> page = host.run("/dlbcombo tier MYTHIC 2");
		// Page 2 of the filtered list starts at the eighth mythic combo, hence 8–14.
		assertEquals("Combos of tier [Mythic] §7(8–14 / " + mythic + ")", page.get(1));
		assertTrue(page.subList(2, 9).stream().allMatch(line -> line.contains("[Mythic]")), page.toString());
		assertEquals(List.of("Unknown tier. Tiers: normal, uncommon, rare, epic, mythic, ultra_rare."),
				host.run("/dlbcombo tier legendary"));
	}

	@Test
	void giveEquipsTheKitInEmptySlotsElseTheInventoryElseDropsIt() {
		Host host = Host.boot();
		ServerPlayer player = host.player;
		// The empty offhand and legs slots receive the shield and leggings.
		assertEquals(List.of("Kit of combo #2 given: garde fantassin [Normal]"), host.run("/dlbcombo give 2"));
		ItemStack shield = player.getItemBySlot(EquipmentSlot.OFFHAND);
		assertTrue(shield.is(Items.SHIELD) && player.getItemBySlot(EquipmentSlot.LEGS).is(Items.IRON_LEGGINGS));
		assertTrue(DeepEnchant.getLevel(shield, DeepEnchant.byId("deep_lucky_block:shield_efficiency")) >= 1);
		// Combo #2 shows as bit 1 of the raw mask, so mask bits count from 0 while command numbers
		// start at 1.
		assertTrue(EnchantmentComboRegistry.computeRawMask(player).has(1));

		// Those slots are now full, so the second kit goes into the first two inventory slots.
		host.run("/dlbcombo give 2");
		assertEquals(List.of(Items.SHIELD, Items.IRON_LEGGINGS),
				player.getInventory().items.subList(0, 2).stream().map(ItemStack::getItem).toList());
		// Filling every inventory slot with flint leaves nowhere to put the third kit, so it is
		// dropped.
		Collections.fill(player.getInventory().items, new ItemStack(Items.FLINT));
		host.run("/dlbcombo give 2");
		assertEquals(List.of(Items.SHIELD, Items.IRON_LEGGINGS), player.dropped.stream().map(ItemStack::getItem).toList());
	}

	@Test
	void giveTakesOnlyTheNumberOfACombo() {
		Host host = Host.boot();
		// Both refusals come from the integer argument's bounds of 1 and 310, and neither gives
		// any item.
		assertEquals(List.of("Integer must not be less than 1, found 0"), host.run("/dlbcombo give 0"));
		assertEquals(List.of("Integer must not be more than 310, found 311"), host.run("/dlbcombo give 311"));
		assertTrue(host.player.getInventory().items.stream().allMatch(ItemStack::isEmpty)
				&& host.player.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty());
	}

	@Test
	void onlyOperatorsBrowseOrTakeKits() {
		Host host = Host.boot();
		// A level-0 player can see the root summary but not the subcommands.
		ServerPlayer guest = host.server.addPlayer(0);
		assertEquals("Active combos: 0 / 310", host.run(guest, "/dlbcombo").get(0));
		for (String command : List.of("/dlbcombo list", "/dlbcombo tier rare", "/dlbcombo give 2")) {
			// For this guest every subcommand fails with the parser's generic argument error.
			assertEquals(List.of("Incorrect argument for command"), host.run(guest, command));
		}
		assertTrue(guest.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty());
	}
}
