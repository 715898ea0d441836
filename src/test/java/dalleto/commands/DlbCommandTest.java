/*
 * Tests the /dlb operator command on a booted Host standin server, with a fresh Host for each
 * test. The tests cover launching lucky blocks for a good or bad outcome, refusing bad arguments,
 * printing rank probabilities, tallying a seeded wheel, giving items of a rank, and gating by
 * permission. Each test runs the command, then reads back chat lines, block states, the level's
 * recorded events, dropped item entities and the inventory. broken builds the event a deep lucky
 * block's break is expected to log, and shares parses the seven per-rank percentage lines of a
 * probability table.
 */
package dalleto.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.Rarity;
import dalleto.enchantments.ElementalCatalog;
import dalleto.init.DalleToModBlocks;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class DlbCommandTest {
	/**
	 * The box spans x and z from -8 to 8 and y from 60 to 70, wide enough to hold the launch spots
	 * (x -2 to 2, z 2 to 3, y 64) and the items they drop.
	 */
	private static final AABB AROUND = new AABB(-8, 60, -8, 8, 70, 8);

	/**
	 * This is the event expected in level.levelEvents when a deep lucky block breaks at pos. Its
	 * data is the block's default state id, so comparing lists checks both where and what broke.
	 */
	private static Level.LevelEvent broken(BlockPos pos) {
		return new Level.LevelEvent(2001, pos, Block.getId(DalleToModBlocks.DEEP_LUCKY_BLOCK.get().defaultBlockState()));
	}

	@Test
	void goodLaunchPlacesBlocksFiveTicksApartAndBreaksEachSixTicksLaterIntoALuckyItem() {
		Host host = Host.boot();
		ServerLevel level = host.server.overworld();
		// Luck 25 falls on the GOOD side and 3 asks for three blocks; the spots below are a row
		// two blocks apart, three blocks ahead of the player.
		host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(), "/dlb g 25 3");
		assertEquals(List.of("§a[DLB] Lancement de §f3§a Lucky Block(s) infusés à luck +25 -> §a§lGOOD§r§a (positifs) !"),
				host.player.chat);
		List<BlockPos> spots = List.of(new BlockPos(-2, 64, 3), new BlockPos(0, 64, 3), new BlockPos(2, 64, 3));
		StringBuilder placed = new StringBuilder();
		CompoundTag saved = null;
		// Each tick appends how many spots hold the block, one digit per tick. The block at -2
		// stands ticks 1 to 5, the one at 0 ticks 5 to 10 and the one at 2 ticks 10 to 15, so
		// ticks 5 and 10 read 2 and ticks 16 and 17 read 0.
		for (int t = 1; t <= 17; t++) {
			host.tick(1);
			placed.append(spots.stream().filter(p -> level.getBlockState(p).is(DalleToModBlocks.DEEP_LUCKY_BLOCK.get())).count());
			// The first block is read at tick 1, while it surely stands, to check the luck and the
			// auto-break flag its block entity carries.
			if (t == 1) {
				saved = level.getBlockEntity(spots.get(0)).saveWithoutMetadata(level.registryAccess());
			}
		}
		assertEquals("11112111121111100", placed.toString());
		assertEquals(25, saved.getInt("luck"));
		assertTrue(saved.getCompound("NeoForgeData").getBoolean("dlbAutoBreak"));
		// There is one break per spot, in placing order from x -2 to 2.
		assertEquals(spots.stream().map(DlbCommandTest::broken).toList(), level.levelEvents);
		List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, AROUND);
		assertEquals(3, items.size());
		// The test expects the drops in spot order, each at the centre of its block column, for
		// example x -1.5 and z 3.5 for the spot at -2, 64, 3.
		for (int i = 0; i < 3; i++) {
			assertEquals(spots.get(i).getX() + 0.5, items.get(i).getX());
			assertEquals(spots.get(i).getZ() + 0.5, items.get(i).getZ());
			assertTrue(DeepNbt.isLuckyBlockOrigin(items.get(i).getItem()));
		}
	}

	@Test
	void badLaunchPoisonsWhatStandsNearTheBlockFiveSecondsPerRank() {
		// A negative luck gives BAD with one block when no count is given; by the time run
		// returns, the block at 0, 64, 2 is already gone.
		Host host = Host.boot();
		assertEquals(List.of("§c[DLB] Lancement de §f1§c Lucky Block(s) infusés à luck -50 -> §c§lBAD§r§c (négatifs) !"),
				host.run("/dlb b -50"));
		ServerLevel level = host.server.overworld();
		BlockPos spot = new BlockPos(0, 64, 2);
		assertTrue(level.getBlockState(spot).isAir());
		assertEquals(List.of(broken(spot)), level.levelEvents);
		// cassé au 6e des 20 ticks : l'effet a déjà décompté 14 ticks
		assertEquals(0, (host.player.getEffect(MobEffects.POISON).getDuration() + 14) % 100);
		// A BAD outcome leaves no dropped item around the spot.
		assertTrue(level.getEntitiesOfClass(ItemEntity.class, AROUND).isEmpty());
	}

	@Test
	void anOccupiedSpotKeepsItsBlockButStillGetsTheOutcome() {
		Host host = Host.boot();
		ServerLevel level = host.server.overworld();
		for (int y = 64; y <= 66; y++) {
			level.setBlock(new BlockPos(0, y, 2), Blocks.STONE.defaultBlockState(), 3);
		}
		host.run("/dlb g 0");
		BlockPos spot = new BlockPos(0, 64, 2);
		assertTrue(level.getBlockState(spot).is(Blocks.STONE));
		assertEquals(List.of(broken(spot)), level.levelEvents);
		assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 64, 2, 1, 65, 3)).size());
	}

	@Test
	void refusedArgumentsLaunchAndGiveNothing() {
		Host host = Host.boot();
		// 101 is above the argument's upper bound of 100, so the parser rejects it before the
		// command runs. The unknown-rank reply lists all seven ranks, and neither call logs a
		// break or fills the inventory.
		assertEquals(List.of("Integer must not be more than 100, found 101"), host.run("/dlb g 101"));
		assertEquals(List.of("§c[DLB] Rang inconnu : nothing. Rangs : COMMON, UNCOMMON, RARE, VERY_RARE, EPIC, MYTHIC,"
				+ " LEGENDARY"), host.run("/dlb rank nothing"));
		assertTrue(host.server.overworld().levelEvents.isEmpty());
		assertTrue(host.player.getInventory().items.stream().allMatch(ItemStack::isEmpty));
	}

	private static double[] shares(List<String> lines) {
		double[] shares = new double[7];
		for (int i = 0; i < 7; i++) {
			Rarity rank = Rarity.values()[i];
			Matcher m = Pattern.compile(Pattern.quote(rank.color + rank.nameFr + " §7: §f") + "(\\d+\\.\\d\\d) %")
					.matcher(lines.get(i + 1));
			assertTrue(m.matches(), lines.get(i + 1));
			shares[i] = Double.parseDouble(m.group(1));
		}
		return shares;
	}

	@Test
	void probsGivesEachRankItsShareFallingWithRankAndShiftedByLuck() {
		Host host = Host.boot();
		List<String> lines = host.run("/dlb probs 50");
		assertEquals("§e[DLB] Probabilités par rang à luck 50 :", lines.get(0));
		double[] at50 = shares(lines);
		// Seven values rounded to two decimals can miss 100 by a few hundredths, hence the 0.05
		// tolerance. At luck 50, each rank's share is strictly above the next one's.
		assertEquals(100, Arrays.stream(at50).sum(), 0.05);
		for (int i = 0; i < 6; i++) {
			assertTrue(at50[i] > at50[i + 1]);
		}
		double[] at0 = shares(host.run("/dlb probs 0"));
		double[] atMinus50 = shares(host.run("/dlb probs -50"));
		// Index 6 is the top rank and 0 the bottom: more luck raises the first and lowers the
		// second.
		assertTrue(at50[6] > at0[6] && at0[6] > atMinus50[6]);
		assertTrue(at50[0] < at0[0] && at0[0] < atMinus50[0]);
	}

	@Test
	void wheelTalliesEachRankOverTheDraws() {
		Host host = Host.boot();
		// Seed 7 makes the 1000 draws repeatable; the reply is a header plus one line per rank.
		host.server.overworld().random.setSeed(7);
		List<String> lines = host.run("/dlb w 0 1000");
		assertEquals(8, lines.size());
		assertEquals("§e[DLB] Roue : 1000 tirage(s) à luck 0 :", lines.get(0));
		int total = 0;
		int[] n = new int[7];
		for (int i = 0; i < 7; i++) {
			Rarity rank = Rarity.values()[i];
			Matcher m = Pattern.compile(Pattern.quote(rank.color + rank.nameFr + " §7: §f") + "(\\d+) §7\\((.+) %\\)")
					.matcher(lines.get(i + 1));
			assertTrue(m.matches(), lines.get(i + 1));
			n[i] = Integer.parseInt(m.group(1));
			// Each line's percentage is its count out of 1000, so 504 draws read back as 50.4.
			assertEquals(n[i] / 10.0, Double.parseDouble(m.group(2)), 1e-9);
			total += n[i];
		}
		assertEquals(1000, total);
		// à luck 0, COMMON a la moitié du poids
		assertEquals(504, n[0], 50);
	}

	@Test
	void rankGivesThePlayerLuckyItemsOfThatRankWithEnchantmentsOfTheirKind() {
		Host host = Host.boot();
		// RARE with count 5 fills five slots; each item's name is the rank prefix plus one
		// enchantment kind's label.
		assertEquals(List.of("§a[DLB] 5 objet(s) lucky de rang §bRare§a donné(s)."), host.run("/dlb rank RARE 5"));
		List<ItemStack> given = host.player.getInventory().items.stream().filter(s -> !s.isEmpty()).toList();
		assertEquals(5, given.size());
		for (ItemStack stack : given) {
			assertTrue(DeepNbt.isLuckyBlockOrigin(stack));
			String name = stack.getHoverName().getString();
			ElementalCatalog.Kind kind = Arrays.stream(ElementalCatalog.Kind.values())
					.filter(k -> name.equals("§bRare · " + k.label)).findFirst().orElseThrow();
			// This collects every enchantment id of the item's kind across all elements. Each of
			// the item's two enchantments must be among them, at level 2 or at its maximum when
			// that is lower, such as 1 for a one-level enchantment.
			List<String> ofKind = ElementalCatalog.elements().stream().map(ElementalCatalog::entriesOf)
					.flatMap(List::stream).filter(e -> e.kind() == kind).map(e -> "deep_lucky_block:" + e.path()).toList();
			assertEquals(2, DeepEnchant.map(stack).size(), name);
			DeepEnchant.map(stack).forEach((ench, lvl) -> {
				assertTrue(ofKind.contains(DeepEnchant.getKeySafe(ench).toString()));
				assertEquals(Math.min(2, ench.getMaxLevel()), lvl);
			});
		}
	}

	@Test
	void byDefaultOnlyOperatorsCanRunIt() {
		Host host = Host.boot();
		// A player added at permission level 0 gets the parser's unknown-command reply, as if the
		// command did not exist, and receives nothing, while the booted player runs the same
		// command.
		ServerPlayer guest = host.server.addPlayer(0);
		assertEquals(List.of("Unknown or incomplete command, see below for error"), host.run(guest, "/dlb rank RARE"));
		assertTrue(guest.getInventory().items.stream().allMatch(ItemStack::isEmpty));
		assertEquals(List.of("§a[DLB] 1 objet(s) lucky de rang §bRare§a donné(s)."), host.run("/dlb rank RARE"));
	}
}
