/*
 * Tests eleven elemental arrow enchantments, each put at level 2 on a bow held by the player.
 * shoot builds one row 10 blocks along z: a burning target 2 blocks east, a second zombie beside
 * it, and a slow arrow. It ticks until the arrow is gone and returns the pixel puffs sent
 * meanwhile; any puff marks a proc. The parameterized test checks each enchantment's effect and
 * puff colour at the first proc, and that shots without a proc cost only the arrow's 1. The last
 * test checks that creative and spectator shooters trigger nothing and that the voltaic chain
 * leaves such players unhurt.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.PixelPuffMessage;
import dalleto.util.DeepEnchant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.Host;

class ElementalEnchantEffectsTest {
	private Host host;
	private ServerLevel level;
	private ServerPlayer player;
	/** The zombie beside the target in the last row shot at. */
	private Zombie beside;

	/** Boots with the player holding a bow that carries each enchantment at level 2. */
	private void boot(String... enchantments) {
		// Each call replaces host, level and player, and seed 1 makes the proc rolls repeat from
		// run to run.
		host = Host.boot();
		level = host.server.overworld();
		level.random.setSeed(1);
		player = host.player;
		ItemStack bow = new ItemStack(Items.BOW);
		for (String path : enchantments) {
			// boot(ElementalEnchantments.ALL) passes the whole array as varargs, which puts every
			// enchantment on one bow.
			DeepEnchant.setLevel(bow, DeepEnchant.byId("deep_lucky_block:" + path), 2);
		}
		player.setItemSlot(EquipmentSlot.MAINHAND, bow);
	}

	private Zombie zombie(double x, double z) {
		Zombie zombie = new Zombie(level);
		zombie.setPos(x, 64, z);
		level.addFreshEntity(zombie);
		return zombie;
	}

	/**
	 * Row i (rows 10 blocks apart): a zombie beside a burning target 2 blocks east of the player, who shoots a slow
	 * arrow (1 damage) at it; returns the target once the arrow has hit, with the puffs sent meanwhile.
	 */
	private List<PixelPuffMessage> shoot(int i, Zombie[] target) {
		// Placing the player first puts each row 10 blocks from the last, so area effects of
		// earlier shots miss it.
		player.setPos(0, 64, 10 * i);
		// The target comes first in the voltaic chain's box, which chains past it to the zombie beside.
		target[0] = zombie(2, 10 * i);
		beside = zombie(2, 10 * i + 1.5);
		// Every target burns a little, so a quench shows.
		target[0].setRemainingFireTicks(10);
		int from = player.received.size();
		// The arrow is owned by the player and fired from the held bow, which carries the
		// enchantments.
		Arrow arrow = new Arrow(level, player, ItemStack.EMPTY, player.getMainHandItem());
		// At 0.45 blocks a tick the arrow covers the 2 blocks to the target well within the
		// 10-tick budget.
		arrow.setDeltaMovement(0.45, 0, 0);
		level.addFreshEntity(arrow);
		// Ticking stops once the arrow is removed; if it never hits, the assertion after the loop
		// fails.
		for (int t = 0; t < 10 && !arrow.isRemoved(); t++) {
			host.tick(1);
		}
		assertTrue(arrow.isRemoved());
		return player.received.subList(from, player.received.size()).stream()
				.filter(m -> m instanceof PixelPuffMessage).map(m -> (PixelPuffMessage) m).toList();
	}

	/**
	 * Matches duration and amplifier exactly, and is false when the zombie lacks the effect.
	 */
	private static boolean effect(Zombie zombie, Holder<MobEffect> effect, int duration, int amplifier) {
		MobEffectInstance instance = zombie.getEffect(effect);
		return instance != null && instance.getDuration() == duration && instance.getAmplifier() == amplifier;
	}

	/**
	 * Judges one enchantment's outcome from the target, the zombie beside it and the shooter.
	 */
	interface Effect {
		boolean seen(Zombie target, Zombie beside, ServerPlayer shooter);
	}

	static Stream<Arguments> projectiles() {
		return Stream.of(
				Arguments.of("timber_arrow", (Effect) (z, b, p) -> effect(z, MobEffects.MOVEMENT_SLOWDOWN, 50, 2)),
				Arguments.of("miasma_arrow", (Effect) (z, b, p) -> effect(z, MobEffects.POISON, 80, 0)),
				Arguments.of("cinder_volley", (Effect) (z, b, p) -> z.getRemainingFireTicks() == 60),
				Arguments.of("sandburst_shot", (Effect) (z, b, p) -> effect(z, MobEffects.MOVEMENT_SLOWDOWN, 60, 0)
						&& effect(z, MobEffects.DIG_SLOWDOWN, 40, 0)),
				// The magic hit lands first; the arrow's 1 then falls within its invulnerability.
				Arguments.of("piercing_barb", (Effect) (z, b, p) -> z.getHealth() == 20 - 1.6f),
				Arguments.of("riptide_barb", (Effect) (z, b, p) -> z.getRemainingFireTicks() == 0
						&& effect(z, MobEffects.MOVEMENT_SLOWDOWN, 55, 1)),
				Arguments.of("voltaic_shot", (Effect) (z, b, p) -> b.getHealth() == 18),
				Arguments.of("radiant_bolt", (Effect) (z, b, p) -> p.getHealth() == 11),
				Arguments.of("bloodletting_bolt", (Effect) (z, b, p) -> effect(z, MobEffects.WITHER, 40, 0)
						&& p.getHealth() == 10.6f),
				// Pulled toward the shooter against the arrow's knockback (0.4 away from it).
				Arguments.of("null_shot", (Effect) (z, b, p) -> z.getDeltaMovement().x < 0.3),
				Arguments.of("entropy_bolt", (Effect) (z, b, p) -> Stream.of(MobEffects.POISON, MobEffects.WEAKNESS,
						MobEffects.MOVEMENT_SLOWDOWN, MobEffects.CONFUSION, MobEffects.BLINDNESS, MobEffects.WITHER)
						.filter(e -> effect(z, e, 60, 0)).count() == 1));
	}

	@ParameterizedTest
	@MethodSource("projectiles")
	void eachElementalArrowAppliesItsEffectWhenItsRollPasses(String path, Effect effect) {
		boot(path);
		// Health starts at 10 so that the radiant and bloodletting heals can show.
		player.setHealth(10);
		// The element is found by the path's index in ALL, which lines up with ALL_ELEMENTS.
		DeepElement element = ElementalEnchantEffects.ALL_ELEMENTS[Arrays.asList(ElementalEnchantEffects.ALL).indexOf(path)];
		Zombie[] target = new Zombie[1];
		for (int i = 0; i < 40; i++) {
			List<PixelPuffMessage> puffs = shoot(i, target);
			if (!puffs.isEmpty()) {
				// Chaos puffs are not checked for colour; any other element must send at least one
				// puff in its primary colour.
				assertTrue(element == DeepElement.CHAOS || puffs.stream().anyMatch(p -> p.rgb() == element.primary));
				assertTrue(effect.seen(target[0], beside, player), path);
				return;
			}
			// A shot without a proc must cost the target only the arrow's 1.
			assertEquals(19, target[0].getHealth());
		}
		throw new AssertionError("no proc in 40 shots");
	}

	@Test
	void creativeOrSpectatorShootersGetNoneAndTheChainSparesPlayersItMayNotHurt() {
		boot(ElementalEnchantEffects.ALL);
		Zombie[] target = new Zombie[1];
		// For each mode, ten shots with every enchantment send no puff and leave target 19 and
		// beside 20.
		for (GameType mode : List.of(GameType.CREATIVE, GameType.SPECTATOR)) {
			player.setGameMode(mode);
			for (int i = 0; i < 10; i++) {
				assertEquals(List.of(), shoot(i, target));
				assertEquals(List.of(19f, 20f), List.of(target[0].getHealth(), beside.getHealth()));
			}
		}

		boot("voltaic_shot");
		// Both extra players stand 1.5 blocks on the other side of the target from the zombie
		// beside, so the chain box around the target holds them too.
		ServerPlayer builder = host.server.addPlayer(0);
		builder.setGameMode(GameType.CREATIVE);
		ServerPlayer watcher = host.server.addPlayer(0);
		watcher.setGameMode(GameType.SPECTATOR);
		for (int i = 0; i < 40; i++) {
			builder.setPos(2, 64, 10 * i - 1.5);
			watcher.setPos(2, 64, 10 * i - 1.5);
			if (!shoot(i, target).isEmpty()) {
				break;
			}
		}
		// The zombie beside takes the chain's 2 while both players keep their full health.
		assertEquals(List.of(18f, 20f, 20f), List.of(beside.getHealth(), builder.getHealth(), watcher.getHealth()));
	}
}
