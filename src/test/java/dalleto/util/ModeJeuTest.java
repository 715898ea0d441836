/*
 * Checks ModeJeu's split between a solo world (the booted host) and a dedicated server, and the
 * clock each one uses. In solo, maintenantMs is the world's game time times 50 ms per tick; on a
 * dedicated server it is the system clock. A null level counts as neither mode.
 */
package dalleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import standin.Host;

class ModeJeuTest {

	@Test
	void soloUsesTheWorldClockAndDedicatedTheSystemClock() {
		Host host = Host.boot();
		ServerLevel solo = host.server.overworld();
		long t0 = solo.getGameTime();
		host.tick(3);
		assertTrue(ModeJeu.estSolo(solo));
		assertFalse(ModeJeu.estServeurDedie(solo));
		// For example, a game time of 100 before three ticks gives (100 + 3) * 50 = 5150 ms.
		assertEquals((t0 + 3) * 50, ModeJeu.maintenantMs(solo));

		ServerLevel dedie = new DedicatedServer().overworld();
		assertTrue(ModeJeu.estServeurDedie(dedie));
		assertFalse(ModeJeu.estSolo(dedie));
		long before = System.currentTimeMillis();
		long now = ModeJeu.maintenantMs(dedie);
		assertTrue(now >= before && now <= System.currentTimeMillis());
		assertFalse(ModeJeu.estSolo(null) || ModeJeu.estServeurDedie(null));
	}
}
