/*
 * Checks how WeaponSkill settles the single skill an item keeps. scan lists the skills that count,
 * and retainedOn, firstOn and enforceSingleSkill pick the winner: a granted signature first, then
 * the higher level, then the earlier registered. Enchantments scan never lists, such as warp,
 * survive the strip, and a trident counts no skill even when granted.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.util.DeepEnchant;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class WeaponSkillTest {

	private static void enchant(ItemStack stack, String path, int level) {
		DeepEnchant.setLevel(stack, DeepEnchant.byId("deep_lucky_block:" + path), level);
	}

	/**
	 * Gives the enchantment paths scan counts, in its order, so the whole result can be compared
	 * at once.
	 */
	private static List<String> paths(ItemStack stack) {
		return WeaponSkill.scan(stack).stream().map(f -> f.entry().enchantPath()).toList();
	}

	@Test
	void oneSkillPerItemGrantedFirstThenLevelThenRegistryRank() {
		Host.boot();
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		enchant(sword, "guillotine", 1);
		enchant(sword, "warp", 5);
		enchant(sword, "slide", 2);
		enchant(sword, "ore_detector", 2);
		// Without a grant no signature counts; equal levels go to the earlier registered active.
		assertEquals(List.of("slide", "ore_detector"), paths(sword));
		assertEquals("ore_detector", WeaponSkill.retainedOn(sword).enchantPath());
		// At level 3 slide now outranks ore_detector at level 2 by level alone.
		enchant(sword, "slide", 3);
		assertEquals("slide", WeaponSkill.retainedOn(sword).enchantPath());

		WeaponSkill.markGranted(sword, "guillotine");
		assertEquals(List.of("guillotine", "slide", "ore_detector"), paths(sword));
		assertEquals("guillotine", WeaponSkill.firstOn(sword).enchantPath());
		// Returns true because skills were stripped; the repeat at the end returns false since
		// only one is left.
		assertTrue(WeaponSkill.enforceSingleSkill(sword));
		assertEquals(List.of("guillotine"), paths(sword));
		// Warp keeps its level 5, since it is never listed as a skill.
		assertEquals(5, DeepEnchant.getLevel(sword, DeepEnchant.byId("deep_lucky_block:warp")));
		assertFalse(WeaponSkill.enforceSingleSkill(sword));

		ItemStack trident = new ItemStack(Items.TRIDENT);
		enchant(trident, "guillotine", 3);
		WeaponSkill.markGranted(trident, "guillotine");
		// On a trident the granted guillotine does not count, so scan is empty and firstOn gives
		// null.
		assertEquals(List.of(), paths(trident));
		assertNull(WeaponSkill.firstOn(trident));
	}
}
