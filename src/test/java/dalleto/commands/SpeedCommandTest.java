/*
 * Exercises the /speed command on a booted host: an accepted level sets the player's flying speed
 * and answers in chat, while a refused argument returns the parser's message and keeps the earlier
 * speed.
 */
package dalleto.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class SpeedCommandTest {

	@Test
	void speedSetsFlyingSpeedAndTellsThePlayer() {
		Host host = Host.boot();
		// Both speeds asserted here, 0.2 at level 4 and 0.5 at level 10, equal the level times
		// 0.05.
		assertEquals(List.of("Vitesse de vol réglée sur 4/10"), host.run("/speed 4"));
		assertEquals(0.2f, host.player.getAbilities().getFlyingSpeed(), 1e-6);
		host.run("/speed 10");
		assertEquals(0.5f, host.player.getAbilities().getFlyingSpeed(), 1e-6);
	}

	@Test
	void refusedArgumentChangesNothing() {
		Host host = Host.boot();
		host.run("/speed 4");
		assertEquals(List.of("Integer must not be more than 10, found 11"), host.run("/speed 11"));
		assertEquals(List.of("Expected integer"), host.run("/speed abc"));
		// Still the 0.2 set by /speed 4, so neither the too-large value nor the non-integer
		// reached the player's abilities.
		assertEquals(0.2f, host.player.getAbilities().getFlyingSpeed(), 1e-6);
	}
}
