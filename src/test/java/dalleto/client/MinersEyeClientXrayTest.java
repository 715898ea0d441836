/*
 * Tests the miner's eye helmet x-ray on the client. boot() places the player and buries a diamond
 * ore below the eyes in the client level. wearHelmet() equips an iron helmet enchanted at a given
 * level and ticks once, and xray() reads the vertices drawn with the dlb_miners_eye_xray render
 * type. The first test counts those vertices as the reach grows; the second queries
 * MinersEyeClientXray's static checks and the sections the level renderer rebuilt.
 */
package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import dalleto.util.DeepEnchant;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer.Section;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import org.junit.jupiter.api.Test;
import standin.Host;

class MinersEyeClientXrayTest {
	/**
	 * At y 60 the ore is 5 blocks below eye block 65, inside level 1's reach of 6.
	 */
	private static final BlockPos ORE = new BlockPos(0, 60, 0);
	private Host host;
	private ClientLevel level;

	/** The player stands at (0.5, 64, 0.5), eyes in block (0, 65, 0); a diamond ore is buried 5 blocks below them. */
	private void boot() {
		host = Host.boot();
		host.player.setPos(0.5, 64, 0.5);
		host.tick(1);
		level = host.client.level;
		// With flag 2 and the client level, the ore is only in the client's world.
		level.setBlock(ORE, Blocks.DIAMOND_ORE.defaultBlockState(), 2);
	}

	private void wearHelmet(int minersEye) {
		ItemStack helmet = new ItemStack(Items.IRON_HELMET);
		DeepEnchant.setLevel(helmet, DeepEnchant.byId("deep_lucky_block:miners_eye"), minersEye);
		host.player.setItemSlot(EquipmentSlot.HEAD, helmet);
		host.tick(1);
	}

	private List<Vertex> xray() {
		return host.client.renderBuffers().bufferSource().vertices("dlb_miners_eye_xray");
	}

	@Test
	void oresAndFluidsWithinTheHelmetsRangeDrawInTheXrayPass() {
		boot();
		// This ore is 7 below the eyes, beyond level 1's reach but within level 2's.
		level.setBlock(new BlockPos(0, 58, 0), Blocks.DIAMOND_ORE.defaultBlockState(), 2);
		level.setBlock(new BlockPos(3, 62, 0), Blocks.WATER.defaultBlockState(), 2);
		host.tick(1);
		assertTrue(xray().isEmpty(), "no helmet, no x-ray");

		wearHelmet(1);
		BufferSource frame = host.client.renderBuffers().bufferSource();
		assertEquals(Stage.AFTER_PARTICLES, frame.drawn.get(0).stage());
		// Two blocks times six faces times four vertices gives 48.
		assertEquals(48, xray().size(), "level 1 reaches 6 blocks: the near ore and the water, six faces each");
		// Water vertices are the bluer ones, which separates them from the ore's.
		List<Vertex> water = xray().stream().filter(v -> v.blue > v.red).toList();
		assertEquals(24, water.size());
		assertTrue(water.stream().allMatch(v -> v.alpha == 185));
		float top = (float) water.stream().mapToDouble(v -> v.y).max().orElseThrow();
		// Vertices are relative to the eyes, so the top face sits at 62 + 8/9 minus eye height.
		assertEquals(62 + 8 / 9f - host.client.player.getEyeY(), top, 1e-4, "a source's surface is 8/9 high");

		wearHelmet(2);
		// The extra ore adds a third block: 3 × 24 = 72.
		assertEquals(72, xray().size(), "level 2 reaches 12 blocks: the ore 7 below the eyes too");

		host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
		host.tick(1);
		// With the helmet off the pass draws nothing.
		assertTrue(xray().isEmpty());
	}

	@Test
	void sectionCallsAnswerForTheSectionsTheXrayRebuilds() {
		boot();
		// With no helmet, even the near ore is outside the sphere.
		assertFalse(MinersEyeClientXray.isPosInSphere(ORE));
		wearHelmet(1);
		// Section coordinates are block coordinates shifted right by 4, so y 60 falls in section
		// 3.
		Section oreSection = new Section(0, 60 >> 4, 0);
		assertTrue(host.client.levelRenderer.rebuilt.contains(oreSection), "the frame rebuilt the sections in range");
		assertTrue(MinersEyeClientXray.isVanillaMeshXrayActive(), "no Sodium-like renderer is loaded");
		assertTrue(MinersEyeClientXray.isPosInSphere(ORE));
		// y 58 is 7 below the eyes, outside level 1's sphere.
		assertFalse(MinersEyeClientXray.isPosInSphere(0, 58, 0));
		assertTrue(MinersEyeClientXray.isPreservedBlock(level.getBlockState(ORE)));
		assertTrue(MinersEyeClientXray.isPreservedBlock(Blocks.WATER.defaultBlockState()));
		assertFalse(MinersEyeClientXray.isOreBlock(Blocks.WATER.defaultBlockState()));
		// The block above the ore is plain terrain and isn't kept.
		assertFalse(MinersEyeClientXray.isPreservedBlock(level.getBlockState(ORE.above())), "stone");
		assertFalse(MinersEyeClientXray.hasExposedCaveSurface(level, ORE), "buried in stone");
		level.setBlock(ORE.offset(1, 0, 0), Blocks.AIR.defaultBlockState(), 2);
		// Opening one neighbour to air gives the ore an exposed surface.
		assertTrue(MinersEyeClientXray.hasExposedCaveSurface(level, ORE));

		host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
		host.tick(1);
		// Taking the helmet off rebuilds the section again, so its vanilla mesh returns.
		assertTrue(host.client.levelRenderer.rebuilt.contains(oreSection), "rebuilt again without the x-ray");
		assertFalse(MinersEyeClientXray.isPosInSphere(ORE));
		assertFalse(MinersEyeClientXray.isVanillaMeshXrayActive());
	}
}
