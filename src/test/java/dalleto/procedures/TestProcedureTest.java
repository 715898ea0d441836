/*
 * Checks TestProcedure's tick scheduler on a booted host's overworld. Tasks are queued for ticks
 * relative to TestProcedure.currentTick, host.tick advances the world, and the list ran records
 * which task ran on which tick. A task that throws, a task that reschedules itself from inside
 * run, and a later task all share the queue.
 */
package dalleto.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import standin.Host;

class TestProcedureTest {

	@Test
	void tasksRunOnTheirTickInOrderAndRescheduleOnALaterPass() {
		Host host = Host.boot();
		ServerLevel level = host.server.overworld();
		int start = TestProcedure.currentTick(level);
		List<String> ran = new ArrayList<>();
		TestProcedure.schedule(level, start + 5, () -> ran.add("b@" + TestProcedure.currentTick(level)));
		// This task throws on the same tick as the next one, yet the first assertion shows that
		// the other task still ran at start + 2.
		TestProcedure.schedule(level, start + 2, () -> {
			throw new IllegalStateException("boom");
		});
		// Runs three times. Each run reschedules this same object one tick after the current one
		// until left reaches 0, which gives a@start+2, a@start+3 and a@start+4.
		TestProcedure.schedule(level, start + 2, new Runnable() {
			int left = 3;

			@Override
			public void run() {
				int now = TestProcedure.currentTick(level);
				ran.add("a@" + now);
				if (--left > 0) {
					TestProcedure.schedule(level, now + 1, this);
				}
			}
		});
		// Four ticks reach start + 4, so b, due at start + 5, has not run yet.
		host.tick(4);
		assertEquals(List.of("a@" + (start + 2), "a@" + (start + 3), "a@" + (start + 4)), ran);
		host.tick(1);
		assertEquals("b@" + (start + 5), ran.get(3));
	}
}
