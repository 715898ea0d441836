package dalleto.enchantments;

import static dalleto.enchantments.WeaponVisualEffectId.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.WeaponVfxMessage;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

class WeaponVfxServerListenerTest {
	private Host host;
	private ServerLevel level;
	private ServerPlayer player;

	/** Boots with a seeded level random, the player standing on the ground. */
	private void boot() {
		host = Host.boot();
		level = host.server.overworld();
		level.random.setSeed(1);
		player = host.player;
		player.setPos(0, 64, 0);
	}

	/** A sword as /anim makes it, its pool cursor at next. */
	private static ItemStack animSword(String family, int next) {
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		CompoundTag tag = DeepNbt.getOrCreateTag(sword);
		tag.putString("DlbAnimFamily", family);
		tag.putInt("DlbAnimNext", next);
		DeepNbt.commit(sword, tag);
		return sword;
	}

	private static ItemStack luckyWeapon(Item item, String enchantment) {
		ItemStack stack = new ItemStack(item);
		DeepNbt.markLuckyBlockOrigin(stack);
		DeepEnchant.setLevel(stack, DeepEnchant.byId(enchantment), 1);
		return stack;
	}

	/** A fresh zombie 1.5 blocks east of the player, who first steps to row i (rows 10 blocks apart). */
	private Zombie zombieInRow(int i) {
		player.setPos(0, 64, 10 * i);
		Zombie zombie = new Zombie(level);
		zombie.setPos(1.5, 64, 10 * i);
		level.addFreshEntity(zombie);
		return zombie;
	}

	private List<WeaponVfxMessage> vfxSince(ServerPlayer who, int from) {
		return who.received.subList(from, who.received.size()).stream()
				.filter(m -> m instanceof WeaponVfxMessage).map(m -> (WeaponVfxMessage) m).toList();
	}

	/** The player hits the zombie; the effects its client got for it. */
	private List<WeaponVfxMessage> hit(Zombie zombie) {
		int from = player.received.size();
		player.attack(zombie);
		return vfxSince(player, from);
	}

	private Zombie hitUntilBig(int firstRow) {
		for (int i = firstRow; i < firstRow + 30; i++) {
			Zombie zombie = zombieInRow(i);
			if (!hit(zombie).isEmpty()) {
				return zombie;
			}
			host.tick(2);
		}
		throw new AssertionError("no big hit");
	}

	@Test
	void meleeHitsPlayTheFamilyPoolInOrderOrTheSlashRoll() {
		boot();
		player.setItemSlot(EquipmentSlot.MAINHAND, animSword("fire", 0));
		List<Integer> big = new ArrayList<>();
		Zombie firstBig = null;
		for (int i = 0; big.size() < 4; i++) {
			Zombie zombie = zombieInRow(i);
			List<WeaponVfxMessage> seen = hit(zombie);
			// 60% of hits add 5%; a big hit adds 7% on a zombie and plays the pool's next effect.
			assertEquals(20 - (seen.isEmpty() ? 1.05f : 1.07f), zombie.getHealth(), 1e-4f);
			if (!seen.isEmpty()) {
				assertEquals(WeaponVfxServerListener.KIND_IMPACT, seen.get(0).kind());
				big.add(seen.get(0).vfxId());
				firstBig = firstBig == null ? zombie : firstBig;
			}
			host.tick(2);
		}
		assertEquals(List.of(MOLTEN_FIRE_WAVE.id, SOUL_FIRE_CRESCENT.id, BRIMSTONE_METEOR.id, MOLTEN_FIRE_WAVE.id), big);
		assertTrue(firstBig.getRemainingFireTicks() > 0 && firstBig.getHealth() < 20 - 1.07f);

		// A plain sword with a granted skill and the slash visual: 6% of hits slash toward the target for +10%.
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		DeepEnchant.setLevel(sword, DeepEnchant.byId("deep_lucky_block:guillotine"), 1);
		WeaponSkill.markGranted(sword, "guillotine");
		CompoundTag tag = DeepNbt.getOrCreateTag(sword);
		tag.putBoolean(DeepNbt.SLASH_VISUAL_NBT_KEY, true);
		DeepNbt.commit(sword, tag);
		player.setItemSlot(EquipmentSlot.MAINHAND, sword);
		int slashes = 0;
		for (int i = 10; i < 110; i++) {
			Zombie zombie = zombieInRow(i);
			List<WeaponVfxMessage> seen = hit(zombie);
			if (!seen.isEmpty()) {
				slashes++;
				assertEquals(List.of(GUILLOTINE_CLEAVE.id, WeaponVfxServerListener.KIND_SWING_SLASH),
						List.of(seen.get(0).vfxId(), seen.get(0).kind()));
			}
			assertEquals(20 - (seen.isEmpty() ? 1f : 1.1f), zombie.getHealth(), 1e-4f);
			host.tick(2);
		}
		assertTrue(slashes > 0 && slashes < 20, "slashes " + slashes);
	}

	@Test
	void shotsCarryTheirWeaponVisualAndAccentTheirImpacts() {
		boot();
		ItemStack bow = luckyWeapon(Items.BOW, "minecraft:flame");
		Zombie zombie = new Zombie(level);
		zombie.setPos(6, 64, 0);
		level.addFreshEntity(zombie);
		int from = player.received.size();
		Arrow arrow = new Arrow(level, player, ItemStack.EMPTY, bow);
		arrow.setCritArrow(true);
		arrow.setDeltaMovement(2, 0.1, 0);
		level.addFreshEntity(arrow);
		host.tick(6);
		List<WeaponVfxMessage> seen = vfxSince(player, from);
		// The visual is attached one tick after the spawn (the projectile id rides in tx); the crit hit shows accents.
		assertEquals(List.of(MOLTEN_FIRE_WAVE.id, WeaponVfxServerListener.KIND_PROJECTILE_ATTACH, arrow.getId()),
				List.of(seen.get(0).vfxId(), seen.get(0).kind(), (int) seen.get(0).tx()));
		assertEquals(16, zombie.getHealth());
		assertTrue(seen.size() > 1 && seen.stream().skip(1).allMatch(m -> m.kind() >= 100 && m.vfxId() == 0));

		from = player.received.size();
		ThrownTrident trident = new ThrownTrident(level, player, luckyWeapon(Items.TRIDENT, "minecraft:channeling"));
		level.addFreshEntity(trident);
		host.tick(1);
		assertEquals(List.of(CHAIN_VOLT_ARC.id, trident.getId()),
				List.of(vfxSince(player, from).get(0).vfxId(), (int) vfxSince(player, from).get(0).tx()));

		// On a block only the accent plays, when its 5% roll passes, where the arrow landed.
		WeaponVfxMessage accent = null;
		for (int i = 0; i < 200 && accent == null; i++) {
			from = player.received.size();
			AbstractArrow down = new Arrow(level, player, ItemStack.EMPTY, bow);
			down.setDeltaMovement(0, -1, 1);
			level.addFreshEntity(down);
			host.tick(5);
			accent = vfxSince(player, from).stream().filter(m -> m.kind() >= 100).findFirst().orElse(null);
		}
		assertNotNull(accent);
		assertTrue(accent.y() > 63 && accent.y() < 64.3 && accent.z() > 1, accent.toString());
	}

	@Test
	void signatureHoldsMoveAndStunUntilReleased() {
		boot();
		player.setItemSlot(EquipmentSlot.MAINHAND, animSword("fire", 1));
		Zombie held = hitUntilBig(0);
		// Soul fire crescent: the zombie, its AI off, rises 1.32 times its big-hit scale less half its height.
		host.tick(40);
		assertEquals(64 + 1.32 * WeaponVfxServerListener.debugBigMeleeScale(held) - 0.975, held.getY(), 1e-4);
		assertTrue(held.isNoAi());
		assertFalse(player.hurt(player.damageSources().mobAttack(held), 3));
		assertEquals(20, player.getHealth());
		host.tick(70);
		assertEquals(64, held.getY(), 1e-9);
		assertFalse(held.isNoAi());
		assertTrue(player.hurt(player.damageSources().mobAttack(held), 3));

		// The null rift grips a lone zombie: knockback is cancelled.
		player.setItemSlot(EquipmentSlot.MAINHAND, animSword("void", 2));
		Zombie gripped = hitUntilBig(10);
		host.tick(20);
		player.attack(gripped);
		assertEquals(Vec3.ZERO.toString(), gripped.getDeltaMovement().toString());

		// A player held by another player's soul fire crescent cannot use items until the hold ends.
		ServerPlayer other = host.server.addPlayer(0);
		other.setPos(player.getX() + 1.5, 64, player.getZ());
		other.setItemSlot(EquipmentSlot.MAINHAND, animSword("fire", 1));
		for (int i = 0; vfxSince(other, 0).isEmpty(); i++) {
			assertTrue(i < 30);
			other.attack(player);
			host.tick(20);
		}
		assertFalse(player.useItem());
		assertFalse(player.isUsingItem());
		host.tick(110);
		assertTrue(player.useItem());
	}

	@Test
	void debugEntryPointsSendTheRequestedEffect() {
		boot();
		ServerPlayer far = host.server.addPlayer(0);
		far.setPos(60, 64, 0);
		Vec3 from = new Vec3(1, 65, 2);
		Vec3 to = new Vec3(4, 66, 8);
		// Intensity is held to 1..12 and size to 0.45..2.6; an impact runs from the target back to the origin.
		WeaponVfxServerListener.playDebug(player, RAZOR_GLEAM, 1, 20, from, to, 3f);
		WeaponVfxServerListener.playDebug(player, RAZOR_GLEAM, 3, 0, from, to);
		WeaponVfxServerListener.playSubtleDebug(player, 7, from, to);
		assertEquals(List.of(
				new WeaponVfxMessage(RAZOR_GLEAM.id, 1, 12, 4, 66, 8, 1, 65, 2, 0, 2.6f),
				new WeaponVfxMessage(RAZOR_GLEAM.id, 3, 1, 1, 65, 2, 4, 0, 0, 0, 1f),
				new WeaponVfxMessage(0, 107, 1, 1, 65, 2, 4, 66, 8, 0, 1f)), vfxSince(player, 0));
		assertEquals(List.of(), vfxSince(far, 0));

		Zombie zombie = new Zombie(level);
		zombie.setPos(3, 64, 0);
		level.addFreshEntity(zombie);
		// A zombie is 1.04 times a player's size: its big visual is 1.75 times that to the power 0.7.
		assertEquals(1.75 * Math.pow(Math.sqrt(1.95 / 1.8), 0.7), WeaponVfxServerListener.debugBigMeleeScale(zombie), 1e-5);

		assertFalse(WeaponVfxServerListener.debugWindGameplay(player, RAZOR_GLEAM, zombie.position()));
		assertFalse(WeaponVfxServerListener.debugWindGameplay(player, ZEPHYR_WIND_LANCE, new Vec3(20, 64, 0)));
		assertTrue(WeaponVfxServerListener.debugWindGameplay(player, ZEPHYR_WIND_LANCE, zombie.position()));
		// The zephyr lance holds its target 0.55 up for 80 ticks while its spears hit from tick 33.
		host.tick(45);
		assertEquals(64.55, zombie.getY(), 1e-9);
		assertTrue(zombie.getHealth() < 20);

		// A crit shows an accent, or now and then the big effect with its family's gameplay: chaos included.
		Zombie target = new Zombie(level);
		target.setPos(-20, 64, 0);
		level.addFreshEntity(target);
		int from0 = player.received.size();
		for (int i = 0; vfxSince(player, from0).stream().noneMatch(m -> m.kind() == 1); i++) {
			assertTrue(i < 100);
			WeaponVfxServerListener.notifyMeleeCrit(player, target, CHAOS_KALEIDO_LOOP, 3);
			host.tick(40);
		}
		assertTrue(vfxSince(player, from0).stream().anyMatch(m -> m.kind() >= 100));
		float before = target.getHealth();
		host.tick(150);
		assertTrue(target.getHealth() < before, "chaos gameplay hurt the target: " + target.getHealth());
	}
}
