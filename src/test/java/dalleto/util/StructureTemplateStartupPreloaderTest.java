/*
 * Checks that booting a server queues each structure template not yet in StructureTemplateCache
 * for preloading, logs how many it queued, and that the cache then loads them in the background.
 * bootLog runs Host.boot with standard error captured into a string and always restores
 * System.err.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class StructureTemplateStartupPreloaderTest {

	private static String bootLog() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			Host.boot();
		} finally {
			System.setErr(err);
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	@Test
	void serverStartQueuesTheTemplatesNotYetCachedAndTheCacheReadsThem() throws InterruptedException {
		// essai.nbt : le seul template sur le class path (ressource de test)
		assertEquals(List.of("essai"), StructureTemplateCache.ALL_STRUCTURE_NAMES);
		// d'autres tests ont pu démarrer un serveur avant : le cache dure toute la session
		int queued = StructureTemplateCache.isCached("essai") || StructureTemplateCache.isPending("essai") ? 0 : 1;
		String log = bootLog();
		assertTrue(log.contains("[DLB-T148] préchargement de démarrage : " + queued + "/1 template(s) mis en file"), log);
		// Waits for at most 100 rounds of 20 ms, about 2 seconds, for the background load to put
		// essai in the cache.
		for (int i = 0; i < 100 && !StructureTemplateCache.isCached("essai"); i++) {
			Thread.sleep(20);
		}
		assertTrue(StructureTemplateCache.isCached("essai"));
		// A second boot finds essai cached and queues none.
		assertTrue(bootLog().contains("préchargement de démarrage : 0/1 template(s)"));
	}
}
