/*
 * Checks TerrainMother's per-pass state and the verdict it compiles. begin opens a pass that
 * current returns until end is called, child gives the record for one chunk, and compileVerdict
 * sums up the children whose surface was measured.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TerrainMotherTest {

	static void measure(TerrainMother m, int cx, int cz, int medianY, float snow, float water) {
		// Fills one child as measured: median height, min and max 2 blocks either side of it, and
		// the snow and water ratios. MotherAISnowDirectorTest uses this helper too.
		TerrainMother.Child c = m.child(cx, cz);
		c.surfaceYMedian = medianY;
		c.surfaceYMin = medianY - 2;
		c.surfaceYMax = medianY + 2;
		c.snowyRatio = snow;
		c.waterRatio = water;
	}

	@Test
	void verdictCountsMeasuredChildrenOfThePass() {
		TerrainMother m = TerrainMother.begin(0, 0, 3, 3);
		// begin makes the new pass the current one; end, at the close, clears it, so later tests
		// start with no pass.
		assertSame(m, TerrainMother.current());
		measure(m, 1, 1, 70, 0f, 0f);
		measure(m, 2, 1, 66, 0f, 0f);
		measure(m, 0, 0, 80, 0.5f, 0.6f); // eau dominante : pas neigeux
		measure(m, 3, 3, 60, 0.5f, 0f);
		m.setStructureBounds(1, 1, 2, 2);
		measure(m, 1, 2, 64, 0.9f, 0f);

		// 5 mesurés (le 2,2 créé par les bornes ne l'est pas), 3 au cœur ; écart 70/64 = 6.
		assertEquals(new TerrainMother.MotherVerdict(5, 3, 2, 82, 6, 0, 0, 0, 2, false, true, 3), m.compileVerdict());
		TerrainMother.end();
		assertNull(TerrainMother.current());
	}
}
