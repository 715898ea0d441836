/*
 * Checks that AnimFamily.canonical maps free text to a canonical family. Case, surrounding spaces
 * and synonyms resolve, while a misspelling, blank text or null gives null. Every name in ALL maps
 * to itself, has a glint colour different from the one given for null, and displays capitalised.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AnimFamilyTest {

	@Test
	void synonymsGiveTheCanonicalFamilyAndItsLooks() {
		assertEquals(AnimFamily.FIRE, AnimFamily.canonical("  Feu "));
		assertEquals(AnimFamily.WATER, AnimFamily.canonical("GLACE"));
		assertEquals(AnimFamily.VOID, AnimFamily.canonical("null"));
		assertEquals(AnimFamily.CHAOS, AnimFamily.canonical("big bang"));
		assertNull(AnimFamily.canonical("feuu"));
		assertNull(AnimFamily.canonical("   "));
		assertNull(AnimFamily.canonical(null));

		for (String f : AnimFamily.ALL) {
			assertEquals(f, AnimFamily.canonical(f));
			assertNotEquals(AnimFamily.glintColor(null), AnimFamily.glintColor(f), f);
			assertEquals(Character.toUpperCase(f.charAt(0)) + f.substring(1), AnimFamily.displayName(f));
		}
		assertEquals("§c", AnimFamily.colorCode(AnimFamily.FIRE));
		assertEquals(0x62C7E8, AnimFamily.glintColor(AnimFamily.WATER));
		// displayName does not resolve synonyms: "feu" is not a canonical name, so it gets the
		// fallback "Animation".
		assertEquals("Animation", AnimFamily.displayName("feu"));
	}
}
