/*
 * Checks that StructureFireworksProcedure.launch fires a theme's rockets in turn over one block,
 * using a seeded random so the rolls repeat. For theme 2 the test expects one rocket in flight
 * after the first tick and none a hundred ticks later. It also expects three entity events
 * numbered 17, taken as the bursts, but a single launch sound for the show. Each rocket must fly
 * for 1 or 2, carry two or three explosions, use only the theme's colours and burst or large-ball
 * shapes, and have both trail and twinkle.
 */
package dalleto.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class StructureFireworksProcedureTest {

	@Test
	void launchFiresTheThemesRocketsOneAfterAnotherInItsColoursAndShapes() {
		Host host = Host.boot();
		ServerLevel level = host.server.overworld();
		level.random.setSeed(1);
		// The arguments are the centre block 0, 64, 0 and theme 2.
		StructureFireworksProcedure.launch(level, 0, 64, 0, 2);
		host.tick(1);
		// The box spans three blocks each side of the origin and reaches from Y 60 to 200,
		// covering a rocket's whole rise.
		AABB sky = new AABB(-3, 60, -3, 3, 200, 3);
		// Only the first rocket is up after one tick; the rest follow later.
		assertEquals(1, level.getEntitiesOfClass(FireworkRocketEntity.class, sky).size());
		host.tick(100);
		assertTrue(level.getEntitiesOfClass(FireworkRocketEntity.class, sky).isEmpty());
		List<FireworkRocketEntity> burst = level.entityEvents.stream().filter(e -> e.event() == 17)
				.map(e -> (FireworkRocketEntity) e.entity()).toList();
		assertEquals(3, burst.size());
		// Three rockets burst, yet only one launch sound plays.
		assertEquals(1, level.sounds.stream().filter(s -> s.sound() == SoundEvents.FIREWORK_ROCKET_LAUNCH).count());
		// thème 2, « Guilde du Dragon »
		Set<Integer> primary = Set.of(0xB02020, 0xFF6A00, 0xFFC400, 0x7A0A0A);
		Set<Integer> fade = Set.of(0x3A0000, 0xFF2D00, 0xFFE08A);
		for (FireworkRocketEntity rocket : burst) {
			// Each rocket starts within 0.9 of the block's centre at 0.5.
			assertTrue(Math.abs(rocket.getX() - 0.5) <= 0.9 && Math.abs(rocket.getZ() - 0.5) <= 0.9);
			Fireworks fireworks = rocket.getItem().get(DataComponents.FIREWORKS);
			assertTrue(fireworks.flightDuration() == 1 || fireworks.flightDuration() == 2);
			assertTrue(fireworks.explosions().size() == 2 || fireworks.explosions().size() == 3);
			for (FireworkExplosion explosion : fireworks.explosions()) {
				assertTrue(Set.of(FireworkExplosion.Shape.BURST, FireworkExplosion.Shape.LARGE_BALL).contains(explosion.shape()));
				// Each explosion uses only the theme's primary colours, at least two distinct
				// ones.
				assertTrue(primary.containsAll(explosion.colors()) && Set.copyOf(explosion.colors()).size() >= 2);
				// Fade colours come from the theme's fade set and are never empty.
				assertTrue(fade.containsAll(explosion.fadeColors()) && !explosion.fadeColors().isEmpty());
				assertTrue(explosion.hasTrail() && explosion.hasTwinkle());
			}
		}
	}
}
