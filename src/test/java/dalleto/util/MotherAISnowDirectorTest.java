/*
 * Checks how MotherAISnowDirector reads the dlb.motherAi system property to choose what plans the
 * snow for a TerrainMother pass. Unset gives the embedded planner, "off" gives no plan, and
 * "ollama:<model>@<url>" asks the model service at that URL. consult waits up to 20 seconds on
 * consultAsync's future. An absent model or a stopped service gives null. TerrainMother.begin and
 * end bracket each test, and the property is cleared after each one.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.OllamaStandIn;

class MotherAISnowDirectorTest {
	private static final String PROP = "dlb.motherAi";

	@AfterEach
	void unset() {
		System.clearProperty(PROP);
	}

	private static MotherAISnowDirector.SnowPlan consult(TerrainMother m) throws Exception {
		return MotherAISnowDirector.consultAsync(m).get(20, TimeUnit.SECONDS);
	}

	private static long key(int cx, int cz) {
		// Packs a chunk position as childAuraBoost keys it: cx in the high 32 bits and cz in the
		// low 32. The mask keeps a negative cz from filling the high bits, so key(0, -1) is
		// 0xFFFFFFFF, not -1.
		return ((long) cx << 32) | (cz & 0xffffffffL);
	}

	@Test
	void embeddedBrainPlansByDefaultAndOffGivesNone() throws Exception {
		TerrainMother m = TerrainMother.begin(0, 0, 9, 9);
		// Measures all 100 children of the 10 by 10 pass with varied heights, snow ratios and
		// water ratios, through the shared TerrainMotherTest.measure helper.
		for (int i = 0; i < 100; i++) {
			TerrainMotherTest.measure(m, i % 10, i / 10, 60 + i % 7 * 5, (i * 37 % 100) / 100f, i % 3 * 0.1f);
		}
		MotherAISnowDirector.SnowPlan plan = consult(m);
		assertEquals("embedded", plan.model());
		// The embedded plan keeps its radius within 1 to 3 chunks and gives between 1 and 48
		// boosts, each between 0.75 and 1.25.
		assertTrue(plan.radiusChunks() >= 1 && plan.radiusChunks() <= 3);
		assertTrue(!plan.childAuraBoost().isEmpty() && plan.childAuraBoost().size() <= 48);
		assertTrue(plan.childAuraBoost().values().stream().allMatch(f -> f >= 0.75f && f <= 1.25f));

		System.setProperty(PROP, "off");
		// With "off", consult yields null instead of a plan.
		assertNull(consult(m));
		TerrainMother.end();
	}

	@Test
	void ollamaServiceIsConsultedWhenNamed() throws Exception {
		// 2x2 très neigeux en (0,0), un neigeux isolé en (2,2), le reste sans neige.
		TerrainMother m = TerrainMother.begin(0, 0, 2, 2);
		for (int i = 0; i < 9; i++) {
			int cx = i % 3, cz = i / 3;
			// Snow is 0.9 for the four children with cx and cz below 2, 0.6 for the last one (i ==
			// 8, at (2, 2)) and 0 elsewhere; there is no water anywhere.
			TerrainMotherTest.measure(m, cx, cz, 64, cx < 2 && cz < 2 ? 0.9f : (i == 8 ? 0.6f : 0f), 0f);
		}
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		String url;
		try (OllamaStandIn service = new OllamaStandIn("neige:1b")) {
			url = service.url();
			System.setProperty(PROP, "ollama:neige:1b@" + url);
			MotherAISnowDirector.SnowPlan plan = consult(m);
			assertEquals("neige:1b", plan.model());
			// This service's answer sets radius 3, a boost of 1.2 on the four snowy children and
			// 0.8 on (2, 2), with no entry for the children without snow.
			assertEquals(3, plan.radiusChunks());
			assertEquals(Map.of(key(0, 0), 1.2f, key(1, 0), 1.2f, key(0, 1), 1.2f, key(1, 1), 1.2f, key(2, 2), 0.8f),
					plan.childAuraBoost());

			// Standard error is captured from here to read what the director logs for a model the
			// service lacks; the finally block puts it back.
			System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
			System.setProperty(PROP, "ollama:absent@" + url);
			assertNull(consult(m));
		} finally {
			System.setErr(err);
		}
		// The log says how to get the missing model: it contains "ollama pull absent".
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("ollama pull absent"), log.toString());

		// Service arrêté : plus personne n'écoute sur ce port.
		System.setProperty(PROP, "ollama:neige:1b@" + url);
		// With the service closed, the same property now gives null.
		assertNull(consult(m));
		TerrainMother.end();
	}
}
