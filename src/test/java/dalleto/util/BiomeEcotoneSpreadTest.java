/*
 * Checks BiomeEcotoneSpread's chunk surface blend and its snow and noise helpers.
 * blendChunkSurface returns one id for each column of a 16 by 16 chunk: it takes the id from the
 * sampler lambda or, where that answers -1, from the fourth argument, and the last lambda is asked
 * to settle two contesting ids. buildScatteredSnowField returns width times height values in [0,
 * 1], and simplex2 is seeded noise in [-1, 1].
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class BiomeEcotoneSpreadTest {
	private static final BiomeEcotoneSpread.ScatteredConfig CFG = BiomeEcotoneSpread.DEFAULT_SURFACE_CONFIG;

	@Test
	void chunkSurfaceTakesTheSampledMaterialsAndEcotonesWhereContestsAreClose() {
		// With one id everywhere, all 256 columns keep that id, and the null ecotone callback goes
		// unused.
		int[] same = BiomeEcotoneSpread.blendChunkSurface(7L, 3, -2, 0, CFG, (x, z) -> 5, null);
		assertEquals(256, same.length);
		assertTrue(Arrays.stream(same).allMatch(id -> id == 5));
		// A sampler that answers -1 gives every column the fourth argument, 4, instead.
		assertTrue(Arrays.stream(BiomeEcotoneSpread.blendChunkSurface(7L, 3, -2, 4, CFG, (x, z) -> -1, null))
				.allMatch(id -> id == 4));

		Set<String> contests = new HashSet<>();
		// Columns with x below 8 sample 1 and the rest sample 2. The callback records each pair it
		// is asked about and answers 9.
		int[] split = BiomeEcotoneSpread.blendChunkSurface(5L, 0, 0, 0, CFG, (x, z) -> x < 8 ? 1 : 2, (a, b, meso) -> {
			contests.add(a + "/" + b);
			return 9;
		});
		// All three ids appear, so the blend both kept the sampled ids and used the ecotone. It
		// only ever contested 1 against 2, in either order.
		assertEquals(Set.of(1, 2, 9), Arrays.stream(split).boxed().collect(Collectors.toSet()));
		assertTrue(Set.of("1/2", "2/1").containsAll(contests));
	}

	@Test
	void snowFieldStaysInUnitRangeAndNoiseIsSeeded() {
		float[] field = BiomeEcotoneSpread.buildScatteredSnowField(3L, -4, -4, 8, 8, 20.0, (x, z) -> x / 10f, (x, z) -> 1f);
		assertEquals(64, field.length);
		for (float v : field) {
			assertTrue(v >= 0f && v <= 1f, "snow " + v);
		}
		// With the first lambda rising by 0.1 per block in x, the value at index 7 is greater than
		// the one at index 0.
		assertTrue(field[7] > field[0]);
		// With the second lambda at 0 everywhere, the whole field is 0, whatever the first lambda
		// gives.
		assertArrayEquals(new float[64],
				BiomeEcotoneSpread.buildScatteredSnowField(3L, -4, -4, 8, 8, 20.0, (x, z) -> 1f, (x, z) -> 0f));

		for (int i = 0; i < 200; i++) {
			double v = BiomeEcotoneSpread.simplex2(11L, i * 0.37, -i * 0.21);
			assertTrue(v >= -1 && v <= 1);
			// The same seed and coordinates give the same value, and all 200 sample points stay
			// within [-1, 1].
			assertEquals(v, BiomeEcotoneSpread.simplex2(11L, i * 0.37, -i * 0.21));
		}
		// Changing only the seed, from 11 to 12, changes the value at the same point.
		assertNotEquals(BiomeEcotoneSpread.simplex2(11L, 0.3, 0.7), BiomeEcotoneSpread.simplex2(12L, 0.3, 0.7));
	}
}
