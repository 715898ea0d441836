package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import dalleto.enchantments.WeaponSkill;
import dalleto.enchantments.WeaponVisualEffectId;
import dalleto.network.DeepPayloads.PixelPuffMessage;
import dalleto.network.DeepPayloads.WeaponVfxMessage;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.Host;

class WeaponWorldVfxTest {
	private Host host;
	private BufferSource frame;

	/** The player stands at the origin looking along +z; no pixel is left from another test. */
	private void boot() {
		host = Host.boot();
		host.player.setPos(0, 64, 0);
		host.tick(1);
		frame = host.client.renderBuffers().bufferSource();
		VoidPixelManager.clear();
	}

	private void send(CustomPacketPayload message) {
		PacketDistributor.sendToPlayer(host.player, message);
	}

	private void sendVfx(WeaponVisualEffectId fx, int kind, double x, double y, double z, double tx, double ty,
			double tz) {
		send(WeaponVfxMessage.create(fx == null ? 0 : fx.id, kind, 6, (float) x, (float) y, (float) z, (float) tx,
				(float) ty, (float) tz, 0, 1f));
	}

	/** The last frame's vertices within r of a world point (the camera, at the player's eyes, looks along +z). */
	private long near(double x, double y, double z, double r) {
		return vertices().filter(v -> sq(world(v)[0] - x) + sq(world(v)[1] - y) + sq(world(v)[2] - z) < r * r).count();
	}

	private Stream<Vertex> vertices() {
		return frame.drawn.stream().flatMap(b -> b.vertices().stream());
	}

	/** Where a vertex of the frame is in the world. */
	private double[] world(Vertex v) {
		LocalPlayer eye = host.client.player;
		return new double[] {eye.getX() - v.x, eye.getEyeY() + v.y, eye.getZ() - v.z};
	}

	/** The mean world position along an axis (0 x, 2 z) of what the frame drew. */
	private double mean(int axis) {
		return vertices().mapToDouble(v -> world(v)[axis]).average().orElse(Double.NaN);
	}

	private static double sq(double d) {
		return d * d;
	}

	@ParameterizedTest
	@CsvSource({
		"HYDRO_TIDAL_SURGE, 104, true", "TEMPEST_EYE, 170, true", "SOUL_FIRE_CRESCENT, 112, false",
		"CHAIN_VOLT_ARC, 130, false", "CHRONO_ETERNAL_HALO, 100, false", "WILDWOOD_AWAKENING, 104, false",
		"SEISMIC_TECTONIC, 112, true", "SUPREME_PRISM_EDGE, 84, false", "VENOM_BRIAR_FANG, 112, false",
		"WITHER_SHADOW_RIFT, 160, false", "DRAGON_CHAOS_PRISM, 190, false", "GUILLOTINE_CLEAVE, 150, false",
		"CHAOS_KALEIDO_LOOP, 150, false"})
	void anImpactOfEachElementDrawsItsSignatureThroughItsLife(WeaponVisualEffectId fx, int life, boolean terrain) {
		boot();
		sendVfx(fx, 1, 0, 64.9, 5, 0, 65.5, 0);
		boolean blocks = false;
		for (int age = 1; age <= life + 20; age++) {
			host.tick(1);
			blocks |= !frame.vertices("solid").isEmpty();
			assertTrue(vertices().noneMatch(v -> Float.isNaN(v.x + v.y + v.z)), fx + " drew a NaN vertex at tick " + age);
			if (age == life / 4 || age == life / 2 || age == life * 3 / 4) {
				assertTrue(near(0, 64.9, 5, 6) > 24 * 40, fx + " at tick " + age);
				// All of it at the impact (thunder falls from 30 blocks up).
				assertEquals(vertices().count(), near(0, 64.9, 5, 40), fx + " at tick " + age);
			}
		}
		assertEquals(terrain, blocks, "the captured ground blocks drawn");
		assertTrue(frame.drawn.isEmpty(), "the effect and its pixels are over");
	}

	@ParameterizedTest
	@CsvSource({"0, RAZOR_GLEAM", "2, CRIMSON_SIPHON", "5, MIASMA_SHROUD", "6, PLAGUE_NOVA", "100,", "160,"})
	void slashesBeamsPulsesContagionsAndAccentsDraw(int kind, WeaponVisualEffectId fx) {
		boot();
		sendVfx(fx, kind, 0, 64.9, 5, -1, 64.9, 8);
		host.tick(2);
		assertTrue(near(0, 64.9, 5, 3) > 0, "kind " + kind);
	}

	@Test
	void anArrowFromALuckyFlameBowDrawsItsTrailInEachFrameOfItsFlight() {
		boot();
		// A seed whose rolls show no accent where the arrow lands.
		host.server.overworld().random.setSeed(1);
		ItemStack bow = new ItemStack(Items.BOW);
		DeepNbt.markLuckyBlockOrigin(bow);
		DeepEnchant.setLevel(bow, DeepEnchant.byId("minecraft:flame"), 1);
		host.player.setItemSlot(EquipmentSlot.MAINHAND, bow);
		host.player.getInventory().add(new ItemStack(Items.ARROW, 4));
		host.player.startUsingItem(InteractionHand.MAIN_HAND);
		host.tick(20);
		host.player.releaseUsingItem();
		Arrow arrow = host.server.overworld().getEntitiesOfClass(Arrow.class, new AABB(-4, 60, -4, 4, 70, 4)).get(0);
		host.tick(2);
		int frames = 0;
		for (; !arrow.onGround(); frames++) {
			assertTrue(near(arrow.getX(), arrow.getY(), arrow.getZ(), 1.5) > 0, "trail at " + arrow.getZ());
			host.tick(1);
		}
		assertTrue(frames >= 5, frames + " frames of flight");
		host.tick(10);
		assertEquals(0, near(arrow.getX(), arrow.getY(), arrow.getZ(), 30), "no trail once it landed");
	}

	@Test
	void meteorsMiasmaAndBloodLinksFollowTheEntitiesTheyAreBoundTo() {
		// The brimstone meteor tracks its target for 30 ticks.
		boot();
		Zombie target = bigHit(animSword("fire", 2));
		host.tick(15);
		double before = mean(0);
		target.setPos(target.getX() + 4, 64, target.getZ());
		host.tick(2);
		assertEquals(before + 4, mean(0), 0.8);

		// The miasma shroud stays on its host.
		boot();
		Zombie host1 = bigHit(animSword("poison", 1));
		host.tick(10);
		host1.setPos(host1.getX() + 4, 64, host1.getZ());
		host.tick(1);
		assertEquals(host1.getX(), mean(0), 0.1);

		// The crimson siphon binds its victim (held by the siphon) to its wielder: the link follows the player.
		boot();
		Zombie victim = bigHit(animSword("blood", 2));
		host.tick(10);
		assertEquals(victim.getX(), mean(0), 0.2);
		host.tick(14);
		host.player.setPos(0, 64, -3);
		host.tick(3);
		assertTrue(mean(0) > 0.4 && mean(2) < -1, "stretched from " + mean(0) + " to " + mean(2));

		// Kind 8: a relay of the chain volt arc is struck right away, long before the arc's own relays.
		boot();
		sendVfx(WeaponVisualEffectId.CHAIN_VOLT_ARC, 1, 0, 64.9, 6, 0, 65.5, 0);
		host.tick(2);
		sendVfx(WeaponVisualEffectId.CHAIN_VOLT_ARC, 8, 0, 64.9, 6, 6, 64.9, 6);
		long struck = 0;
		for (int i = 0; i < 14; i++) {
			host.tick(1);
			struck += near(6, 64.5, 6, 1.2);
		}
		assertTrue(struck > 0);
	}

	@Test
	void pixelPuffsDrawTheirCubesUntilTheyAgeOut() {
		boot();
		send(PixelPuffMessage.create(0x33CC66, 8, 0, 64.9, 5, 0.3f, 0.02f, 20));
		host.tick(1);
		assertTrue(frame.vertices("dlb_voxel_vfx_add").size() >= 8 * 24);
		assertEquals(frame.vertices("dlb_voxel_vfx_add").size(), near(0, 64.9, 5, 1.2));
		host.tick(19);
		assertTrue(frame.drawn.isEmpty());
	}

	/** A sword as /anim makes it, the next big hit playing its family's effect at the pool cursor. */
	private static ItemStack animSword(String family, int next) {
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		CompoundTag tag = DeepNbt.getOrCreateTag(sword);
		tag.putString("DlbAnimFamily", family);
		tag.putInt("DlbAnimNext", next);
		DeepNbt.commit(sword, tag);
		return sword;
	}

	/**
	 * The player, with the sword, hits fresh zombies (a row each) until a big hit plays the effect; the sword is put
	 * away then, and the zombie hit returned.
	 */
	private Zombie bigHit(ItemStack sword) {
		host.server.overworld().random.setSeed(1);
		host.player.setItemSlot(EquipmentSlot.MAINHAND, sword);
		for (int row = 0; row < 30; row++) {
			host.player.setPos(0, 64, 10 * row);
			Zombie zombie = new Zombie(host.server.overworld());
			zombie.setPos(1.5, 64, 10 * row);
			host.server.overworld().addFreshEntity(zombie);
			int before = host.player.received.size();
			host.player.attack(zombie);
			host.tick(1);
			if (host.player.received.size() > before) {
				host.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
				return zombie;
			}
			host.tick(1);
		}
		throw new AssertionError("no big hit");
	}

	@Test
	void theClientDrawsTheEffectOfAPlayersHitOnAZombie() {
		boot();
		Zombie zombie = bigHit(animSword("fire", 0));
		host.tick(21);
		assertTrue(near(1.5, 65, zombie.getZ(), 5) > 24 * 40, "the molten wave");
	}

	@Test
	void theAttackKeySlashesWithAnAnimationSword() {
		boot();
		host.player.setItemSlot(EquipmentSlot.MAINHAND, animSword("fire", 0));
		host.tick(1);
		host.client.options.keyAttack.click();
		host.tick(1);
		// The slash's style comes from the clock (a few cubes on its first frame for some styles).
		long slash = near(0, host.client.player.getEyeY(), 1.5, 2.5);
		assertTrue(slash > 0 && slash == vertices().count(), "the slash ahead of the player");
		host.tick(10);
		assertEquals(1, host.client.level.sounds.stream().filter(s -> s.sound() == SoundEvents.PLAYER_ATTACK_SWEEP).count(),
				"one slash for the key and the swing it starts");
	}

	@Test
	void releasingADrawnLuckyBowBurstsAtTheMuzzle() {
		boot();
		ItemStack bow = new ItemStack(Items.BOW);
		DeepNbt.markLuckyBlockOrigin(bow);
		DeepEnchant.setLevel(bow, DeepEnchant.byId("minecraft:flame"), 1);
		host.player.setItemSlot(EquipmentSlot.MAINHAND, bow);
		host.tick(1);
		LocalPlayer player = host.client.player;
		player.startUsingItem(InteractionHand.MAIN_HAND);
		host.tick(2);
		player.stopUsingItem();
		host.tick(1);
		assertTrue(frame.drawn.isEmpty(), "too short a draw");
		player.startUsingItem(InteractionHand.MAIN_HAND);
		host.tick(5);
		player.stopUsingItem();
		host.tick(1);
		assertTrue(near(0, player.getEyeY() - 0.12, 0.85, 0.5) >= 10 * 24);
	}

	@Test
	void theAstralLanceDrawsForASaltThatShufflesToTheLastConstellation() {
		// Salt 54356 hashes the last constellation swap to exactly 1.0.
		BufferBuilder vc = new BufferBuilder(DefaultVertexFormat.POSITION_COLOR);
		LightSignatureVfx.render(vc, vc, new Matrix4f(), new Vector3f(), 0, 0, 5, 0.5f, 0, 1, LightSignatureVfx.ASTRAL,
				240, 54356, 1f);
		assertTrue(vc.build().size() > 0);
	}

	/** The mean x of the blade overlay's vertices in the last frame; NaN when it drew none. */
	private double bladeX() {
		return frame.drawn.stream().filter(b -> b.renderType().startsWith("dlb_blade_voxel_"))
				.flatMap(b -> b.vertices().stream()).mapToDouble(v -> v.x).average().orElse(Double.NaN);
	}

	@Test
	void heldLuckyWeaponsDrawTheirBladeOverlayInEachFrameInTheHandThatHoldsThem() {
		boot();
		host.run("/dlbvfx give 9");
		host.run("/dlbskill");
		host.run("/anim fire");
		List<ItemStack> items = host.player.getInventory().items;
		items.set(5, new ItemStack(Items.DIAMOND_SWORD));
		double right = Double.NaN;
		for (int slot : new int[] {0, 2, 3, 5}) {
			host.player.getInventory().selected = slot;
			for (int frames = 0; frames < 3; frames++) {
				host.tick(1);
				assertEquals(slot != 5, bladeX() > 0, items.get(slot) + " in the right hand");
			}
			right = slot == 0 ? bladeX() : right;
		}
		host.player.getInventory().selected = 6;
		host.player.setItemSlot(EquipmentSlot.OFFHAND, items.get(0));
		host.tick(1);
		assertTrue(bladeX() < right - 1, "in the left hand");
		// The same item drawn in a GUI slot has no overlay.
		frame.drawn.clear();
		ItemRenderer renderer = host.client.getItemRenderer();
		renderer.render(items.get(0), ItemDisplayContext.GUI, false, new PoseStack(), frame, 0xF00000,
				OverlayTexture.NO_OVERLAY, renderer.getModel(items.get(0), host.client.level, null, 0));
		frame.endBatch();
		assertTrue(frame.drawn.isEmpty());
	}
}
