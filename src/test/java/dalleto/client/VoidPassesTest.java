/*
 * Tests how void pixels and structure boxes are drawn. boot() places the player, keeps the frame's
 * buffer source and eye height, and empties VoidPixelManager. Pixels spawned with a lifetime and
 * boxes queued by emitStructureCube are drawn together in a single dlb_void_pixel pass after
 * weather. A box lasts for one frame, while a pixel is drawn until its lifetime runs out. With the
 * shader field cleared, nothing is drawn.
 */
package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import org.junit.jupiter.api.Test;
import standin.Host;

class VoidPassesTest {
	private Host host;
	/**
	 * Read again after each tick to see what that frame drew.
	 */
	private BufferSource frame;
	private double eyeY;

	/** The player stands at the origin looking along +z (yaw 0, level); no void pixel is left from another test. */
	private void boot() {
		host = Host.boot();
		host.player.setPos(0, 64, 0);
		host.tick(1);
		frame = host.client.renderBuffers().bufferSource();
		eyeY = host.client.player.getEyeY();
		// Cleared after the first tick, so the counts start from an empty manager.
		VoidPixelManager.clear();
	}

	/** The mean of the vertices, in the camera's view space (forward is -z). */
	private static float[] centre(List<Vertex> vertices) {
		float[] c = new float[3];
		for (Vertex v : vertices) {
			// Each term is divided by the count, so the sums end as means; an empty list never
			// enters the loop and gives zeros.
			c[0] += v.x / vertices.size();
			c[1] += v.y / vertices.size();
			c[2] += v.z / vertices.size();
		}
		return c;
	}

	@Test
	void bothShadersRegisterWhenTheClientStarts() {
		ShaderInstance before = ModShaders.voidPixel();
		Host.boot();
		assertNotNull(ModShaders.voidPortal());
		// Booting again loads a new voidPixel shader instance.
		assertNotSame(before, ModShaders.voidPixel());
	}

	@Test
	void pixelsAndStructureBoxesDrawAfterWeatherInTheVoidPixelPass() {
		boot();
		// Three blocks along +z, straight ahead, which is -3 in view space.
		VoidPixelManager.spawnPixel(0, eyeY, 3, 0, 0, 0, 0.5f, 40);
		// Three blocks along -z, behind the camera, which is +3 in view space.
		VoidPixelManager.emitStructureCube(0, eyeY, -3, 0.5f, VoidPixelManager.MODE_MONO, 7, 0.5f, 1f);
		host.tick(1);
		assertEquals(1, frame.drawn.size());
		assertEquals("dlb_void_pixel", frame.drawn.get(0).renderType());
		assertEquals(Stage.AFTER_WEATHER, frame.drawn.get(0).stage());
		List<Vertex> drawn = frame.vertices("dlb_void_pixel");
		assertEquals(48, drawn.size(), "two cubes of six quads");
		// The first 24 vertices are the pixel's cube, and the next 24 are the box's.
		float[] pixel = centre(drawn.subList(0, 24));
		assertEquals(-3f, pixel[2], 1e-4f, "three blocks ahead of the camera");
		assertEquals(0f, pixel[0], 1e-4f);
		float[] box = centre(drawn.subList(24, 48));
		assertEquals(3f, box[2], 1e-4f, "the box behind the camera is near enough to draw");
		Vertex corner = drawn.get(24);
		// With mode MODE_MONO and gray 7, green holds mode·32 + gray, which is 71.
		assertEquals(2 * 32 + 7, corner.green, "mode and gray packed");
		assertEquals(128, corner.blue);
		assertEquals(255, corner.alpha);
		assertTrue(Math.abs(corner.x) == 0.5f && Math.abs(corner.y) == 0.5f, "half-size 0.5: " + corner);

		host.tick(1);
		// On the second frame only the pixel's 24 vertices are left.
		assertEquals(24, frame.vertices("dlb_void_pixel").size(), "the box was queued for one frame only");
		// This brings the total to 40 ticks, the pixel's lifetime.
		host.tick(38);
		assertEquals(0, VoidPixelManager.alive());
		assertTrue(frame.drawn.isEmpty(), "the pixel aged out");
	}

	@Test
	void nothingDrawsWhileTheVoidPixelShaderIsMissing() throws ReflectiveOperationException {
		boot();
		var field = ModShaders.class.getDeclaredField("voidPixel");
		field.setAccessible(true);
		// Clearing the static field leaves the pass with no voidPixel shader.
		field.set(null, null);
		VoidPixelManager.spawnPixel(0, eyeY, 3, 0, 0, 0, 0.5f, 40);
		VoidPixelManager.emitStructureCube(0, eyeY, 3, 0.5f, 0, 5, 0f, 1f);
		host.tick(1);
		assertTrue(frame.drawn.isEmpty());
		// The boxes queued for that frame are dropped and not kept for later, while the pixel
		// stays alive.
		assertEquals(0, VoidPixelManager.structureQueued(), "the frame's boxes are dropped");
		assertEquals(1, VoidPixelManager.alive(), "the pixels keep living");
	}
}
