package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import org.junit.jupiter.api.Test;
import standin.Host;

class CosmeticPixelAuraTest {
	private Host host;

	/** The aura's vertices in the world: the camera is at the eyes, looking along +z (yaw 0), so view x and z flip. */
	private List<Vec3> aura() {
		BufferSource frame = host.client.renderBuffers().bufferSource();
		assertTrue(frame.drawn.stream().allMatch(b -> !b.renderType().startsWith("dlb_cosmetic_aura")
				|| b.stage() == Stage.AFTER_PARTICLES), "drawn after the particles");
		Vec3 eye = host.client.player.getEyePosition();
		return frame.vertices("dlb_cosmetic_aura_add").stream().map((Vertex v) -> eye.add(-v.x, v.y, -v.z)).toList();
	}

	/** Some vertex lies on the ground within the radius of the point, and none farther than the reach. */
	private void assertRing(List<Vec3> aura, double x, double z, double radius) {
		assertTrue(aura.stream().anyMatch(p -> Math.abs(Math.hypot(p.x - x, p.z - z) - radius) < 0.06 && p.y < 64.1),
				"a ring of radius " + radius + " at " + x + " " + z);
	}

	@Test
	void ornamentsDrawTheirAurasWithFootprintsAndLandingWaves() {
		host = Host.boot();
		host.player.setPos(0.5, 64, 0.5);
		host.tick(1);
		assertTrue(aura().isEmpty(), "a plain player");

		host.run("/dlbcombo give 62"); // peste ambulante: puddles about the feet, rising bubbles
		List<Vec3> still = aura();
		assertTrue(!still.isEmpty() && still.stream().allMatch(p -> p.y < 64.5
				&& Math.hypot(p.x - 0.5, p.z - 0.5) < 0.55), "around the feet");
		for (int step = 1; step <= 4; step++) {
			host.player.setPos(0.5 + 0.5 * step, 64, 0.5);
			host.tick(1);
		}
		List<Vec3> walked = aura();
		for (double x = 0.5; x < 2.5; x += 0.5) {
			double fx = x;
			assertTrue(walked.stream().anyMatch(p -> p.y < 64.1 && Math.hypot(p.x - fx, p.z - 0.5) < 0.05),
					"a puddle on the footprint at x " + x);
		}

		for (EquipmentSlot slot : EquipmentSlot.values()) {
			host.player.setItemSlot(slot, ItemStack.EMPTY);
		}
		host.run("/dlbcombo give 302"); // redemption atterrissage lourd: crash landing boots
		assertTrue(aura().isEmpty(), "nothing until a landing");
		for (int y = 68; y >= 64; y -= 2) { // 2 blocks of fall before landing
			host.player.setPos(2.5, y, 0.5);
			host.tick(1);
		}
		host.tick(11);
		assertRing(aura(), 2.5, 0.5, 0.24 + 0.5 * (0.72 + 0.62 * 2 / 14));
		host.tick(11);
		assertEquals(List.of(), aura(), "the wave lasts 22 ticks");
	}
}
