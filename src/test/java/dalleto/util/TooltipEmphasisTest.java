/*
 * Checks that TooltipEmphasis.emphasize wraps hints such as Clic droit or Right-click, and
 * durations such as 5 secondes, in §l bold, followed by §r and the colour that was active. For
 * example, "§65 secondes" becomes "§6§l5 secondes§r§6". Text that is already bold, text with
 * nothing to stress, and null come back unchanged.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TooltipEmphasisTest {

	@Test
	void boldsHintsAndDurationsThenRestoresTheColour() {
		assertEquals("§7§lClic droit§r§7 pour lancer, recharge §l5 secondes§r§7.",
				TooltipEmphasis.emphasize("§7Clic droit pour lancer, recharge 5 secondes."));
		// With no colour code before it, only §r follows the bold text.
		assertEquals("§lRight-click§r to cast", TooltipEmphasis.emphasize("Right-click to cast"));
		assertEquals("§6§l5 secondes§r§6", TooltipEmphasis.emphasize("§65 secondes"));
		String done = "§lClic droit§r déjà mis en gras";
		assertEquals(done, TooltipEmphasis.emphasize(done));
		assertEquals("Rien ici", TooltipEmphasis.emphasize("Rien ici"));
		assertNull(TooltipEmphasis.emphasize(null));
	}
}
