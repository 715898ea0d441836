/*
 * Server-side tests of combo effects. Each case boots a seeded host, adds an operator player who
 * takes a combo kit with /dlbcombo give, sets the scene with mobs, blocks or items, and checks
 * health, effects, drops, sounds, chat, sent messages or persisted data. Players with different
 * combos stand 20 blocks apart along x so one combo's effects do not reach another. The numbers in
 * comments (#36, #2…) are the zero-based indices withCombo takes and turns into give numbers.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.PixelPuffMessage;
import dalleto.util.DeepEnchant;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class EnchantmentComboHandlerTest {
	private Host host;
	private ServerLevel level;

	private void boot() {
		host = Host.boot();
		level = host.server.overworld();
		// Seed 1 makes the loot, catch and other random rolls repeat from run to run.
		level.random.setSeed(1);
	}

	/** A new op player at x who took the kit of combo index i (/dlbcombo give takes i + 1). */
	private ServerPlayer withCombo(int index, double x) {
		// Level 4 is needed because give is refused to non-operators.
		ServerPlayer player = host.server.addPlayer(4);
		player.setPos(x, 64, 0);
		host.run(player, "/dlbcombo give " + (index + 1));
		return player;
	}

	/**
	 * Generic so each caller gets back the mob type it passed.
	 */
	private <T extends Mob> T spawn(T mob, double x, double z) {
		mob.setPos(x, 64, z);
		level.addFreshEntity(mob);
		return mob;
	}

	private List<ItemEntity> itemsAround(double x, double z) {
		// Items within 3 blocks of x and z, between heights 60 and 70.
		return level.getEntitiesOfClass(ItemEntity.class, new AABB(x - 3, 60, z - 3, x + 3, 70, z + 3));
	}

	@Test
	void aComboTurnsOnAfterTheFirstSecondWithABannerAndTheFirstTimeASoundAndARecord() {
		boot();
		ServerPlayer player = host.player;
		// Worn from the first tick, the combo turns on silently.
		assertEquals(List.of("Kit of combo #2 given: garde fantassin [Normal]"), host.run("/dlbcombo give 2"));
		ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS);
		// Each pass takes the leggings off for 10 ticks so the combo turns off, puts them back,
		// and expects the banner within the next 10 ticks.
		for (int time = 1; time <= 2; time++) {
			player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
			host.tick(10);
			player.setItemSlot(EquipmentSlot.LEGS, legs);
			int from = player.chat.size();
			host.tick(10);
			assertEquals(List.of("Combo activated: garde fantassin [Normal]"), player.chat.subList(from, player.chat.size()));
			// The chime plays the first time only; the combo is kept as seen in the player's persisted data.
			assertEquals(1, level.sounds.stream().filter(s -> s.sound() == SoundEvents.AMETHYST_BLOCK_CHIME).count());
			// Bit 1 of the first long marks combo index 1 (#2) as seen; on the second pass the
			// chime count is still 1.
			assertArrayEquals(new long[] {1L << 1},
					player.getPersistentData().getCompound("PlayerPersisted").getLongArray("DlbCombosVus"));
		}
	}

	@Test
	void tickPassivesKeepTheirEffectsUp() {
		boot();
		ServerPlayer god = withCombo(97, 0);
		// #97 grants Strength at amplifier 1 right after its kit is given.
		assertEquals(1, god.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());

		// #1: a raised shield gives Resistance.
		ServerPlayer guard = withCombo(1, 20);
		assertFalse(guard.hasEffect(MobEffects.DAMAGE_RESISTANCE));
		// Raising the shield for 20 ticks brings Resistance; 40 ticks after lowering it the effect
		// is gone, so it lasts only while blocking.
		guard.useItem();
		host.tick(20);
		assertTrue(guard.isBlocking() && guard.hasEffect(MobEffects.DAMAGE_RESISTANCE));
		guard.releaseUsingItem();
		host.tick(40);
		assertFalse(guard.hasEffect(MobEffects.DAMAGE_RESISTANCE));
	}

	@Test
	void damageTakenAndDealtGoThroughTheCombos() {
		boot();
		// #36: fire damage (the burn tick's too) is cancelled and puts the fire out; it heals 4, at most once in 30 ticks.
		ServerPlayer warden = withCombo(36, 0);
		warden.setHealth(10);
		warden.setRemainingFireTicks(100);
		// One tick of the combo puts out the 100 fire ticks.
		host.tick(1);
		assertFalse(warden.isOnFire());
		// The cancelled fire hit returns false; with both fire hits inside 30 ticks the health
		// rises by 4 only once, 10 to 14.
		assertFalse(warden.hurt(warden.damageSources().onFire(), 3));
		assertEquals(14, warden.getHealth());
		// Non-fire damage goes through untouched: 14 − 3 = 11.
		assertTrue(warden.hurt(warden.damageSources().generic(), 3));
		assertEquals(11, warden.getHealth());

		// #2: a bare-hand hit deals 3 more and throws the target back harder than a plain hit.
		ServerPlayer boxer = withCombo(2, 20);
		Zombie punched = spawn(new Zombie(level), 20, 1.5);
		boxer.attack(punched);
		boxer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
		Zombie cut = spawn(new Zombie(level), 20, 1.5);
		boxer.attack(cut);
		// The bare hand deals 1 + 3, 20 to 16, while the sword hit deals 1 here, 20 to 19.
		assertEquals(List.of(16f, 19f), List.of(punched.getHealth(), cut.getHealth()));
		assertTrue(punched.getDeltaMovement().z > cut.getDeltaMovement().z + 0.2);

		// #0: a melee hit gives Speed and a little saturation.
		ServerPlayer striker = withCombo(0, 40);
		float saturation = striker.getFoodData().getSaturationLevel();
		striker.attack(spawn(new Zombie(level), 40, 1.5));
		assertTrue(striker.hasEffect(MobEffects.MOVEMENT_SPEED));
		// The hit adds exactly 0.12 saturation.
		assertEquals(saturation + 0.12f, striker.getFoodData().getSaturationLevel(), 1e-5);
	}

	@Test
	void aShieldBlockFromTheFrontSlowsTheAttacker() {
		boot();
		ServerPlayer sentinel = withCombo(19, 0);
		// The sentinel raises the shield and keeps it up 5 ticks before the hits.
		sentinel.useItem();
		host.tick(5);
		// One zombie on each side along z; only the blocked attack from the front gets slowed.
		Zombie front = spawn(new Zombie(level), 0, 1.5);
		Zombie behind = spawn(new Zombie(level), 0, -1.5);
		assertFalse(sentinel.hurt(sentinel.damageSources().mobAttack(front), 4));
		// The blocked attacker gets Slowness at amplifier 3, and the attack from behind lands in
		// full: 20 − 4 = 16.
		assertEquals(3, front.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
		assertTrue(sentinel.hurt(sentinel.damageSources().mobAttack(behind), 4));
		assertEquals(16, sentinel.getHealth());
		assertFalse(behind.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
	}

	@Test
	void killsHealGiveExperienceAndDropLoot() {
		boot();
		ServerPlayer reaper = withCombo(73, 0);
		reaper.setHealth(10);
		Zombie first = spawn(new Zombie(level), 0, 1.5);
		first.setHealth(1);
		reaper.attack(first);
		assertFalse(first.isAlive());
		// The kill heals 4 (10 to 14) and gives 6 experience.
		assertEquals(14, reaper.getHealth());
		assertEquals(6, reaper.totalExperience);

		// #50: an emerald or 2 to 5 gold nuggets where the mob fell, Luck II for the killer.
		ServerPlayer pirate = withCombo(50, 20);
		Zombie second = spawn(new Zombie(level), 20, 1.5);
		second.setHealth(1);
		pirate.attack(second);
		ItemStack loot = itemsAround(20, 1.5).get(0).getItem();
		// Either an emerald or at least 2 gold nuggets must lie near where the zombie died.
		assertTrue(loot.is(Items.EMERALD) || loot.is(Items.GOLD_NUGGET) && loot.getCount() >= 2, loot + "");
		assertEquals(1, pirate.getEffect(MobEffects.LUCK).getAmplifier());
	}

	@Test
	void theCommanderBuffsIllagersSpawningNearHim() {
		boot();
		ServerPlayer emperor = withCombo(83, 20);
		// The near vindicator spawns 3 blocks from the player, the far one 10 blocks away, and the
		// zombie is not an illager.
		Mob near = spawn(EntityType.VINDICATOR.create(level), 23, 0);
		Mob far = spawn(EntityType.VINDICATOR.create(level), 30, 0);
		Zombie zombie = spawn(new Zombie(level), 20, 3);
		// The nearby illager is tagged with the player's UUID and gets Absorption at amplifier 1
		// for 1600 ticks.
		assertEquals(emperor.getUUID(), near.getPersistentData().getUUID("slb_summon_owner"));
		assertEquals(List.of(1, 1600), List.of(near.getEffect(MobEffects.ABSORPTION).getAmplifier(),
				near.getEffect(MobEffects.ABSORPTION).getDuration()));
		assertTrue(near.hasEffect(MobEffects.REGENERATION) && near.hasEffect(MobEffects.MOVEMENT_SPEED));
		assertFalse(far.hasEffect(MobEffects.ABSORPTION) || zombie.hasEffect(MobEffects.ABSORPTION));
	}
	@Test
	void arrowsCarryTheShootersTagsAndSpendThemOnImpact() {
		boot();
		// #67 (bow and helmet) and #8 (a poison_arrow bow and boots), with one bow for both.
		ServerPlayer archer = withCombo(67, 20);
		ItemStack bow = archer.getMainHandItem();
		DeepEnchant.setLevel(bow, DeepEnchant.byId("deep_lucky_block:poison_arrow"), 1);
		// give 9 hands out #8's pieces; its bow enchantment was already added to the held bow.
		host.run(archer, "/dlbcombo give 9");
		// Arrows to shoot, since the bow needs ammunition.
		archer.getInventory().add(new ItemStack(Items.ARROW, 2));
		Zombie target = spawn(new Zombie(level), 20, 12);
		Zombie beside = spawn(new Zombie(level), 22, 12);
		Zombie away = spawn(new Zombie(level), 26, 12);

		// Drawn a full second, the release bursts end rods around the archer.
		archer.useItem();
		host.tick(20);
		int from = archer.received.size();
		archer.releaseUsingItem();
		assertTrue(archer.received.subList(from, archer.received.size()).stream().anyMatch(
				m -> m instanceof PixelPuffMessage p && p.rgb() == DeepElement.LIGHT.highlight && p.count() == 6));
		AbstractArrow arrow = level.getEntitiesOfClass(AbstractArrow.class, archer.getBoundingBox().inflate(2)).get(0);
		// The tag is set on the arrow at release.
		assertTrue(arrow.getPersistentData().getBoolean("slb_c08_thorn"));
		// Ten ticks give the arrow time to cover the 12 blocks to the target.
		host.tick(10);
		// The thorn shot poisons and slows the mobs within 2.8 blocks of the hit, and is spent.
		assertFalse(arrow.getPersistentData().contains("slb_c08_thorn"));
		// Target and beside are 2 blocks apart, within 2.8 of the hit; away is 6 blocks out and
		// stays clean.
		for (Zombie z : List.of(target, beside)) {
			assertEquals(List.of(0, 1), List.of(z.getEffect(MobEffects.POISON).getAmplifier(),
					z.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier()));
		}
		assertFalse(away.hasEffect(MobEffects.POISON));
	}

	@Test
	void miningStoneInTheDarkGivesNightVision() {
		boot();
		ServerPlayer miner = withCombo(5, 0);
		level.setBlockAndUpdate(new BlockPos(0, 64, 3), Blocks.STONE.defaultBlockState());
		// Under the open sky the light is 15: nothing.
		assertTrue(miner.gameMode.destroyBlock(new BlockPos(0, 64, 3)));
		assertFalse(miner.hasEffect(MobEffects.NIGHT_VISION));
		// Under the grass, no light reaches the stone.
		assertTrue(miner.gameMode.destroyBlock(new BlockPos(0, 62, 3)));
		// Breaking the dark stone grants Night Vision for 240 ticks and the block is removed.
		assertEquals(240, miner.getEffect(MobEffects.NIGHT_VISION).getDuration());
		assertTrue(level.getBlockState(new BlockPos(0, 62, 3)).isAir());
	}

	@Test
	void aFishingCatchFeedsAndHealsTheFisher() {
		boot();
		ServerPlayer fisher = withCombo(7, 20);
		// A water pool at y 63 from z 1 to 8 around the fisher's x, so a cast lands in it.
		for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(17, 63, 1), new BlockPos(23, 63, 8))) {
			level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
		}
		// Health and food at 10 so that the +2 to each shows.
		fisher.setHealth(10);
		fisher.getFoodData().setFoodLevel(10);
		// A 30-degree pitch aims the cast down into the pool.
		fisher.setXRot(30);
		fisher.useItem();
		// Reeled in at the splash of a bite: a raw cod, and #7 gives 2 food and 2 health.
		int sounds = level.sounds.size();
		// Ticks until a bobber splash sound shows a bite, failing after 700 ticks.
		for (int i = 0; level.sounds.subList(sounds, level.sounds.size()).stream()
				.noneMatch(s -> s.sound() == SoundEvents.FISHING_BOBBER_SPLASH); i++) {
			assertTrue(i < 700);
			host.tick(1);
		}
		// Using the rod again reels in at the bite.
		fisher.useItem();
		assertTrue(fisher.fishing == null && itemsAround(20, 4).get(0).getItem().is(Items.COD));
		assertEquals(List.of(12f, 12), List.of(fisher.getHealth(), fisher.getFoodData().getFoodLevel()));
	}

	@Test
	void finishingFoodGivesTheFoodCombosBuffs() {
		boot();
		// #236: a hoe in hand and food in the other: eating it regenerates.
		ServerPlayer farmer = withCombo(236, 0);
		farmer.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.CARROT));
		// #265: Speed II and 2 absorption.
		ServerPlayer runner = withCombo(265, 20);
		runner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COOKED_COD));
		for (ServerPlayer eater : List.of(farmer, runner)) {
			// Both eaters start at food 10 so the food each item adds can be read off.
			eater.getFoodData().setFoodLevel(10);
			eater.useItem();
		}
		// After 31 ticks neither has finished eating, so neither buff is there yet.
		host.tick(31);
		assertFalse(farmer.hasEffect(MobEffects.REGENERATION) || runner.hasEffect(MobEffects.MOVEMENT_SPEED));
		host.tick(1);
		// The 32nd tick finishes both: the carrot adds 3 (10 to 13) and the cooked cod 5 (10 to
		// 15).
		assertEquals(List.of(13, 15), List.of(farmer.getFoodData().getFoodLevel(), runner.getFoodData().getFoodLevel()));
		assertTrue(farmer.hasEffect(MobEffects.REGENERATION));
		assertEquals(1, runner.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
		// The 2 absorption comes from #265 along with Speed at amplifier 1.
		assertEquals(2, runner.getAbsorptionAmount());
	}
}
