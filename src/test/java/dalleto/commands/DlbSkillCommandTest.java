/*
 * Tests /dlbskill on a fresh Host for each test. Each plain run gives a diamond sword of the next
 * element in a 13-step cycle, with one signature skill granted, and replies with one chat message.
 * check reports the held sword's skills and cooldown, next and reset move the element cursor, and
 * a level 0 player is refused. The first run after boot gives BLOOD and the second gives CHAOS.
 */
package dalleto.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.SkillNames;
import dalleto.enchantments.WeaponSkill;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class DlbSkillCommandTest {

	@Test
	void givesSwordsOfSuccessiveElementsEachWithOneGrantedSkill() {
		Host host = Host.boot();
		List<List<String>> chat = List.of(host.run("/dlbskill"), host.run("/dlbskill"));
		DeepElement[] expected = {DeepElement.BLOOD, DeepElement.CHAOS};
		for (int i = 0; i < 2; i++) {
			// The two swords land in the first two slots in the order they were given.
			ItemStack sword = host.player.getInventory().items.get(i);
			String path = WeaponSkill.grantedPath(sword);
			assertTrue(sword.is(Items.DIAMOND_SWORD));
			assertTrue(WeaponSkill.signaturePathsOf(expected[i]).contains(path), path);
			// The granted path is the sword's only enchantment, at level 3, and the skill name is
			// built from the sword's first skill entry.
			assertEquals(Map.of(DeepEnchant.byId("deep_lucky_block:" + path), 3), DeepEnchant.map(sword));
			assertTrue(DeepNbt.isLuckyBlockOrigin(sword));
			WeaponSkill.Entry entry = WeaponSkill.firstOn(sword);
			String skill = SkillNames.ofSkill(entry.effect(), path, true);
			assertEquals("§b" + expected[i].displayName + " §8· §f" + skill, sword.getHoverName().getString());
			assertEquals(1, chat.get(i).size());
			// The message opens with the run's place in the cycle and ends its first line with the
			// cooldown in seconds; more lines follow after the newline.
			assertTrue(chat.get(i).get(0).startsWith("§b[/dlbskill " + (i + 1) + "/13] §fÉlément §e"
					+ expected[i].displayName + "§f · compétence §e" + skill + "§f · enchantement §7" + path
					+ "§f · recharge §e" + entry.cooldownSeconds() + " s\n"), chat.get(i).get(0));
		}
	}

	@Test
	void checkReadsTheHeldSwordOrTellsTheHandIsEmpty() {
		Host host = Host.boot();
		host.run("/dlbskill");
		ItemStack sword = host.player.getMainHandItem();
		String path = WeaponSkill.grantedPath(sword);
		String check = host.run("/dlbskill check").get(0);
		assertTrue(check.contains("compétences portées : §f1\n"), check);
		assertTrue(check.contains("(" + path + ", niveau 3, ON_MOB) §2retenue"), check);
		assertTrue(check.contains("signature lançable au clic droit sur un mob : §aoui\n§7prête : §aoui"), check);

		long now = host.server.overworld().getGameTime();
		// The cooldown starts at the current game time with no tick in between, so check reports
		// the full cooldown still to wait.
		WeaponSkill.startCooldown(sword, now, WeaponSkill.retainedOn(sword));
		int seconds = WeaponSkill.retainedOn(sword).cooldownSeconds();
		assertTrue(host.run("/dlbskill check").get(0).contains("prête : §cnon §7(encore " + seconds + " s)"));

		// Slot 1 is empty because only a single sword was given.
		host.player.getInventory().selected = 1;
		assertEquals(List.of("§cRien dans la main principale."), host.run("/dlbskill check"));
	}

	@Test
	void resetSendsTheCursorBackToTheFirstElement() {
		Host host = Host.boot();
		host.run("/dlbskill");
		host.run("/dlbskill next");
		// Calling reset after next rewinds the cursor, so the following run is 1/13 again, Sang.
		assertEquals(List.of("§b[/dlbskill] §fCurseur remis au premier élément."), host.run("/dlbskill reset"));
		assertTrue(host.run("/dlbskill").get(0).startsWith("§b[/dlbskill 1/13] §fÉlément §eSang"));
	}

	@Test
	void playerWithoutPermissionLevelTwoCannotRunIt() {
		Host host = Host.boot();
		ServerPlayer guest = host.server.addPlayer(0);
		assertEquals(List.of("Unknown or incomplete command, see below for error"), host.run(guest, "/dlbskill"));
		assertTrue(guest.getInventory().items.stream().allMatch(ItemStack::isEmpty));
	}
}
