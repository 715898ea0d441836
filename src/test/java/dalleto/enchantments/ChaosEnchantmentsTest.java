/*
 * Tests four chaos sword enchantments by booting a host with a seeded level, putting a diamond
 * sword with the named enchantments in the player's main hand, and attacking zombies 1.5 blocks
 * away. Random procs are found by hitUntilProc, which moves the player and a fresh target 10
 * blocks further along z on each try. It stops at the first pixel-puff message, whose colour must
 * be the chaos edge for the current game time. The last test checks that a creative attacker
 * triggers nothing and that the nexus splash leaves players it may not hurt untouched.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.PixelPuffMessage;
import dalleto.util.DeepEnchant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import standin.Host;

class ChaosEnchantmentsTest {
	/**
	 * The eight harmful effects an entropy proc can apply; the assertions count how many of them a
	 * zombie carries.
	 */
	private static final List<Holder<MobEffect>> ENTROPY_POOL = List.of(MobEffects.WITHER,
			MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.CONFUSION, MobEffects.BLINDNESS,
			MobEffects.POISON, MobEffects.DIG_SLOWDOWN, MobEffects.HUNGER);

	private Host host;
	private ServerLevel level;
	private ServerPlayer player;

	/**
	 * Each call replaces host, level and player, so one test can boot several times. Each argument
	 * is "path level", so "prismatic_brand 7" sets deep_lucky_block:prismatic_brand to 7 on the
	 * sword. Seed 1 makes the rolls repeat from run to run.
	 */
	private void boot(String... enchantments) {
		host = Host.boot();
		level = host.server.overworld();
		level.random.setSeed(1);
		player = host.player;
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		for (String e : enchantments) {
			String[] pathAndLevel = e.split(" ");
			DeepEnchant.setLevel(sword, DeepEnchant.byId("deep_lucky_block:" + pathAndLevel[0]),
					Integer.parseInt(pathAndLevel[1]));
		}
		player.setItemSlot(EquipmentSlot.MAINHAND, sword);
	}

	private Zombie zombie(double x, double z) {
		Zombie zombie = new Zombie(level);
		zombie.setPos(x, 64, z);
		level.addFreshEntity(zombie);
		return zombie;
	}

	/**
	 * Taking only messages from index from onward keeps puffs from earlier hits out of the result.
	 */
	private List<PixelPuffMessage> puffsSince(int from) {
		return player.received.subList(from, player.received.size()).stream()
				.filter(m -> m instanceof PixelPuffMessage).map(m -> (PixelPuffMessage) m).toList();
	}

	/** The player hits the target of row i (rows 10 blocks apart) until a prismatic puff shows a proc. */
	private Zombie hitUntilProc(IntFunction<Zombie> row) {
		// Rows 10 blocks apart keep earlier rows' zombies out of later area effects; after 40
		// tries without a proc the helper fails.
		for (int i = 0; i < 40; i++) {
			player.setPos(0, 64, 10 * i);
			Zombie target = row.apply(i);
			int from = player.received.size();
			player.attack(target);
			List<PixelPuffMessage> puffs = puffsSince(from);
			if (!puffs.isEmpty()) {
				// The proc's first puff must carry the chaos edge colour for game time times 0.05.
				assertEquals(DeepElement.chaosEdge(level.getGameTime() * 0.05f, 0f), puffs.get(0).rgb());
				return target;
			}
		}
		throw new AssertionError("no proc in 40 hits");
	}

	@Test
	void prismaticBrandMakesTheNextHitWithin80TicksHitHarder() {
		boot("prismatic_brand 7");
		Zombie zombie = zombie(1.5, 0);
		// The first hit only brands the zombie, so it loses just the hit's 1 damage.
		player.attack(zombie);
		assertEquals(19, zombie.getHealth());
		// Twenty ticks keeps the second hit inside the 80-tick window.
		host.tick(20);
		player.attack(zombie);
		// The brand's level counts up to 5: 6% each.
		assertEquals(19 - 1.30f, zombie.getHealth(), 1e-5);
		// Eighty-one ticks is past the window, so this third hit deals a plain 1 (17.70 down to
		// 16.70).
		host.tick(81);
		player.attack(zombie);
		assertEquals(18 - 1.30f, zombie.getHealth(), 1e-5);
	}

	@Test
	void entropyNexusAndRuptureApplyTheirEffectWhenTheirRollPasses() {
		boot("chaos_entropy 3");
		Zombie cursed = hitUntilProc(i -> zombie(1.5, 10 * i));
		// Exactly one pool effect may be present, and its duration must be 70 ticks.
		assertEquals(List.of(70), ENTROPY_POOL.stream().filter(cursed::hasEffect)
				.map(e -> cursed.getEffect(e).getDuration()).toList());

		boot("chaos_nexus 2");
		List<Zombie> near = new ArrayList<>();
		hitUntilProc(i -> {
			// Clearing the list on every row leaves only the proc row's three zombies at x = 3 and
			// z offsets -1, 0 and 1, all within 3 blocks of the target.
			near.clear();
			Zombie target = zombie(1.5, 10 * i);
			for (int k = -1; k <= 1; k++) {
				near.add(zombie(3, 10 * i + k));
			}
			return target;
		});
		// A fifth of the hit reaches two of the three zombies within 3 blocks, never the target (first in the box).
		assertEquals(List.of(1980, 1980, 2000), near.stream().map(z -> Math.round(z.getHealth() * 100)).sorted().toList());

		boot("chaos_rupture 3");
		// A fall distance of 1 is set before the hits; the rupture check below expects 4.5 extra
		// on the proc hit.
		player.fallDistance = 1;
		Zombie ruptured = hitUntilProc(i -> zombie(1.5, 10 * i));
		// The hit's 1 plus 4.5 from the rupture, 20 to 14.5, together with Wither for 60 ticks.
		assertEquals(20 - 1 - 4.5f, ruptured.getHealth(), 1e-5);
		assertEquals(60, ruptured.getEffect(MobEffects.WITHER).getDuration());
	}

	@Test
	void aCreativeAttackerGetsNoneAndNexusSparesPlayersItMayNotHurt() {
		// With all four enchantments at level 3 and a creative attacker, each of 20 rounds of two
		// hits 20 ticks apart sends no puff, takes exactly 1 per hit with no brand bonus, and
		// applies no pool effect.
		boot("chaos_entropy 3", "chaos_nexus 3", "chaos_rupture 3", "prismatic_brand 3");
		player.setGameMode(GameType.CREATIVE);
		for (int i = 0; i < 20; i++) {
			Zombie zombie = zombie(1.5, 0);
			int from = player.received.size();
			player.attack(zombie);
			host.tick(20);
			player.attack(zombie);
			assertEquals(List.of(), puffsSince(from));
			assertEquals(18, zombie.getHealth());
			assertFalse(ENTROPY_POOL.stream().anyMatch(zombie::hasEffect));
		}

		boot("chaos_nexus 3");
		List<ServerPlayer> spared = new ArrayList<>();
		for (GameType mode : List.of(GameType.CREATIVE, GameType.SPECTATOR)) {
			// addPlayer(0) puts each extra player at level 0; one ends up in creative and one in
			// spectator.
			ServerPlayer other = host.server.addPlayer(0);
			other.setGameMode(mode);
			spared.add(other);
		}
		List<Zombie> near = new ArrayList<>();
		hitUntilProc(i -> {
			// Both spared players move next to each row's target, so the nexus box around every
			// target holds them as well as the zombie below.
			spared.forEach(p -> p.setPos(2.5, 64, 10 * i + 1));
			near.add(zombie(2.5, 10 * i - 1));
			return zombie(1.5, 10 * i);
		});
		// Only the last row, where the proc happened, needs to have hurt its nearby zombie.
		assertTrue(near.get(near.size() - 1).getHealth() < 20);
		// The attacker and both spared players keep their full 20 health.
		assertEquals(List.of(20f, 20f, 20f), List.of(player.getHealth(), spared.get(0).getHealth(),
				spared.get(1).getHealth()));
	}
}
