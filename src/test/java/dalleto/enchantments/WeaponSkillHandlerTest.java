/*
 * Runs weapon skills end to end on a booted Host with a seeded level random. The tests cover
 * right-click casting and its cooldown, which mobs can be targets, what each element's signature
 * cast does to a zombie, the player tick that strips extra skills and switches the glint NBT,
 * anvil merging, and the ghost blocks water skills show nearby players. Every test first calls
 * boot, which replaces the shared host, level and player fields. skillWeapon builds the weapon,
 * spawn places mobs at height 64, and vfx and blockUpdates pick out what a player's client got.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.WeaponVfxMessage;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.Test;
import standin.Host;

class WeaponSkillHandlerTest {
	private Host host;
	private ServerLevel level;
	private ServerPlayer player;

	private void boot() {
		host = Host.boot();
		level = host.server.overworld();
		// Seeding the level random makes each run's rolls (damage spreads, effect chances) repeat,
		// so the exact values asserted below stay stable.
		level.random.setSeed(1);
		player = host.player;
	}

	/** A weapon as /dlbskill makes it: the skill enchantment at level 3, granted. */
	private static ItemStack skillWeapon(Item item, String path) {
		ItemStack stack = new ItemStack(item);
		enchant(stack, path, 3);
		// Without the grant a signature skill is not counted on the item (see WeaponSkillTest),
		// and right-click would not cast.
		WeaponSkill.markGranted(stack, path);
		return stack;
	}

	private static void enchant(ItemStack stack, String path, int lvl) {
		// Paths are prefixed with the deep_lucky_block namespace before the lookup.
		DeepEnchant.setLevel(stack, DeepEnchant.byId("deep_lucky_block:" + path), lvl);
	}

	private <T extends LivingEntity> T spawn(T mob, double x, double z) {
		// Every mob stands at height 64, the level the family predicates measure Y against.
		mob.setPos(x, 64, z);
		level.addFreshEntity(mob);
		return mob;
	}

	private List<WeaponVfxMessage> vfx(ServerPlayer who) {
		// Keeps only weapon-effect messages, in the order the client got them, so index 0 is the
		// first cast.
		return who.received.stream().filter(m -> m instanceof WeaponVfxMessage).map(m -> (WeaponVfxMessage) m).toList();
	}

	@Test
	void rightClickOnAMobCastsTheSignatureThenWaitsForTheCooldown() {
		boot();
		// The command leaves the skill weapon in the main hand, which the test then reads as
		// sword.
		host.run("/dlbskill");
		ItemStack sword = player.getMainHandItem();
		WeaponSkill.Entry entry = WeaponSkill.firstOn(sword);
		Zombie zombie = spawn(new Zombie(level), 0, 2);
		// The event fires once per hand; only the main hand's casts.
		assertFalse(player.interactOn(zombie, InteractionHand.OFF_HAND));
		// Game time is read before the cast, so the expected ready time is this tick plus the
		// entry's cooldown.
		long now = level.getGameTime();
		assertTrue(player.interactOn(zombie, InteractionHand.MAIN_HAND));
		WeaponVfxMessage cast = vfx(player).get(0);
		// The cast sends the entry's effect id as an impact at intensity 6.
		assertEquals(List.of(entry.effect().id, WeaponVfxServerListener.KIND_IMPACT, 6),
				List.of(cast.vfxId(), cast.kind(), cast.intensity()));
		// The most recently played sound in the level is the beacon-activate sound.
		assertEquals(SoundEvents.BEACON_ACTIVATE, level.sounds.get(level.sounds.size() - 1).sound());
		assertEquals(now + entry.cooldownTicks(), WeaponSkill.readyAt(sword));
		// The blow lands some ticks after the cast, so the test waits 10 ticks before checking the
		// zombie is below its full 20 health.
		host.tick(10);
		assertTrue(zombie.getHealth() < 20, "entry blow " + zombie.getHealth());

		int seen = vfx(player).size();
		// A second click inside the cooldown is refused; the ready time does not move and no new
		// effect is sent.
		assertFalse(player.interactOn(zombie, InteractionHand.MAIN_HAND));
		assertEquals(now + entry.cooldownTicks(), WeaponSkill.readyAt(sword));
		assertEquals(seen, vfx(player).size());
	}

	@Test
	void villagersAndOnesOwnTamedAnimalsAreNotTargets() {
		boot();
		player.setItemSlot(EquipmentSlot.MAINHAND, skillWeapon(Items.DIAMOND_SWORD, "fiery_sweep"));
		Wolf own = spawn(new Wolf(level), 2, 0);
		own.tame(player);
		Wolf others = spawn(new Wolf(level), -2, 0);
		// This wolf belongs to another player, so unlike the first wolf it stays a valid target.
		others.tame(host.server.addPlayer(0));
		assertFalse(player.interactOn(spawn(new Villager(EntityType.VILLAGER, level), 0, 2), InteractionHand.MAIN_HAND));
		assertFalse(player.interactOn(own, InteractionHand.MAIN_HAND));
		assertEquals(List.of(), vfx(player));
		// A ready time of 0 shows the refused clicks started no cooldown.
		assertEquals(0, WeaponSkill.readyAt(player.getMainHandItem()));
		assertTrue(player.interactOn(others, InteractionHand.MAIN_HAND));
	}

	/**
	 * Each row gives an element, one of its signature paths, the ticks to wait after the cast, and
	 * what the zombie must then show. For example titan_grasp leaves it at Y 61, three blocks
	 * under its spawn height of 64. thundercall_pact must take it below 20 - 1.07 - 1.6 = 17.33.
	 * wind_lance holds it 0.55 up at 64.55, and thorn_maw raises it by 0.48 times its big-melee
	 * scale.
	 */
	static Stream<Arguments> families() {
		return Stream.of(
				family(DeepElement.BLOOD, "blood_edge", 80, z -> z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && z.getHealth() < 16),
				family(DeepElement.CHAOS, "chaos_entropy", 40, z -> z.hasEffect(MobEffects.CONFUSION) && z.hasEffect(MobEffects.GLOWING)),
				family(DeepElement.EARTH, "titan_grasp", 160, z -> z.getY() == 61 && z.isNoAi()),
				family(DeepElement.FIRE, "fiery_sweep", 10, z -> z.getRemainingFireTicks() > 0),
				family(DeepElement.LIGHT, "seraphs_judgment", 10, z -> z.hasEffect(MobEffects.GLOWING)),
				family(DeepElement.METAL, "sharp_edge", 5, z -> z.getHealth() == 20 - 0.35f && z.isNoAi()),
				family(DeepElement.POISON, "poison_fang", 40, z -> z.hasEffect(MobEffects.POISON)),
				family(DeepElement.SHADOW, "wither_blade", 80, z -> z.hasEffect(MobEffects.WITHER)),
				family(DeepElement.THUNDER, "thundercall_pact", 20, z -> z.getHealth() < 20 - 1.07f - 1.6f),
				family(DeepElement.VOID, "null_rift", 40, z -> z.isNoAi() && z.getHealth() < 18.5f),
				family(DeepElement.WATER, "heavy_slow_hit", 10, z -> z.getTicksFrozen() == 260 && z.isNoAi()),
				family(DeepElement.WIND, "wind_lance", 40, z -> Math.abs(z.getY() - 64.55) < 1e-9),
				family(DeepElement.WOOD, "thorn_maw", 20, z -> Math.abs(z.getY() - 64
						- 0.48 * WeaponVfxServerListener.debugBigMeleeScale(z)) < 1e-9 && z.isNoAi()));
	}

	/**
	 * The argument order must match the parameter order of the parameterized test.
	 */
	private static Arguments family(DeepElement element, String path, int ticks, Predicate<Zombie> effect) {
		return Arguments.of(element, path, ticks, effect);
	}

	@ParameterizedTest
	@MethodSource("families")
	void eachFamilysCastDoesItsOwnThingToTheMob(DeepElement element, String path, int ticks, Predicate<Zombie> effect) {
		boot();
		// Guards the table: the path must really be one of the element's signature skills.
		assertTrue(WeaponSkill.signaturePathsOf(element).contains(path));
		player.setItemSlot(EquipmentSlot.MAINHAND, skillWeapon(Items.DIAMOND_SWORD, path));
		Zombie zombie = spawn(new Zombie(level), 0, 2);
		assertTrue(player.interactOn(zombie, InteractionHand.MAIN_HAND));
		assertEquals(WeaponSkill.firstOn(player.getMainHandItem()).effect().id, vfx(player).get(0).vfxId());
		// The family's wait lets delayed hits and effects land before the predicate runs.
		host.tick(ticks);
		assertTrue(effect.test(zombie), path + ": health " + zombie.getHealth() + " y " + zombie.getY());
	}

	@Test
	void playerTickKeepsOneSkillPerItemAndSwitchesTheGlint() {
		boot();
		ItemStack sword = skillWeapon(Items.DIAMOND_SWORD, "guillotine");
		// Slide gives the sword a second skill, which the player tick must remove.
		enchant(sword, "slide", 1);
		CompoundTag tag = DeepNbt.getOrCreateTag(sword);
		tag.putInt("dlbGlintForce", 0xFFC00000);
		DeepNbt.commit(sword, tag);
		// On the pickaxe, ore_detector at level 2 outranks slide at level 1, so it is the one
		// kept.
		ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
		enchant(pickaxe, "ore_detector", 2);
		enchant(pickaxe, "slide", 1);
		player.setItemSlot(EquipmentSlot.MAINHAND, sword);
		player.setItemSlot(EquipmentSlot.OFFHAND, pickaxe);
		// Five ticks let the player tick run. The charged glint comes from brightening each
		// channel 55% toward white and truncating: red 221 + 0.55 × 34 = 239.7 gives EF, and 0.55
		// × 255 = 140.25 gives 8C.
		host.tick(5);
		assertEquals(List.of("guillotine"), WeaponSkill.scan(sword).stream().map(f -> f.entry().enchantPath()).toList());
		assertEquals(List.of("ore_detector"), WeaponSkill.scan(pickaxe).stream().map(f -> f.entry().enchantPath()).toList());
		// Charged: the blood colour DD0000, too close to the C00000 glint, brightened 55% toward white.
		assertEquals(List.of(0xFFEF8C8C, 13, true), glint(sword));

		// Casting starts the cooldown, which puts back the item's own C00000 glint, removes the
		// tier (read as -1) and turns the skill glint off.
		player.interactOn(spawn(new Zombie(level), 0, 2), InteractionHand.MAIN_HAND);
		assertEquals(List.of(0xFFC00000, -1, false), glint(sword));
		// Five ticks past the cooldown, the refresh has switched the charged glint back on.
		host.tick(WeaponSkill.firstOn(sword).cooldownTicks() + 5);
		assertEquals(List.of(0xFFEF8C8C, 13, true), glint(sword));

		// A cast before the refresh has switched the glint on keeps the item's own glint.
		ItemStack fresh = skillWeapon(Items.DIAMOND_SWORD, "guillotine");
		tag = DeepNbt.getOrCreateTag(fresh);
		tag.putInt("dlbGlintForce", 0xFFC00000);
		DeepNbt.commit(fresh, tag);
		player.setItemSlot(EquipmentSlot.MAINHAND, fresh);
		// The fresh sword gets no tick before the cast, so its skill glint was never switched on.
		assertTrue(player.interactOn(spawn(new Zombie(level), 0, 2), InteractionHand.MAIN_HAND));
		assertEquals(List.of(0xFFC00000, -1, false), glint(fresh));
	}

	/**
	 * The tier reads as -1 when the key is absent, so a removed tier can be told apart from tier
	 * 0.
	 */
	private static List<Object> glint(ItemStack stack) {
		CompoundTag tag = DeepNbt.tag(stack);
		return List.of(tag.getInt("dlbGlintForce"), tag.contains("dlbGlintTier") ? tag.getInt("dlbGlintTier") : -1,
				tag.getBoolean("dlbSkillGlintOn"));
	}

	@Test
	void anvilGivesNothingForAnItemThatWouldHoldTwoSkills() {
		boot();
		AnvilMenu anvil = new AnvilMenu();
		ItemStack sword = skillWeapon(Items.DIAMOND_SWORD, "fiery_sweep");
		// This lowers the granted sword's fiery_sweep to level 2, so the later merge with a level
		// 2 book can be checked.
		enchant(sword, "fiery_sweep", 2);
		anvil.setItem(0, sword);
		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		enchant(book, "brimstone", 1);
		anvil.setItem(1, book);
		// A brimstone book would leave a second skill on the sword, so the anvil shows no result
		// at all.
		assertTrue(anvil.getResult().isEmpty());

		// The same skill levels up.
		ItemStack same = new ItemStack(Items.ENCHANTED_BOOK);
		enchant(same, "fiery_sweep", 2);
		anvil.setItem(1, same);
		// Two level 2 copies of the same skill give level 3.
		assertEquals(3, DeepEnchant.getLevel(anvil.getResult(), DeepEnchant.byId("deep_lucky_block:fiery_sweep")));
	}

	@Test
	void waterSkillsShowGhostBlocksToNearbyPlayersAndPutTheRealOnesBack() {
		boot();
		// Placed 200 blocks away, this player must get no packets from either cast.
		ServerPlayer far = host.server.addPlayer(0);
		far.setPos(200, 64, 0);
		// A player who saw the ghost blocks and walked away still gets the real ones back.
		ServerPlayer walker = host.server.addPlayer(0);
		for (String path : List.of("abyssal_undertow", "heavy_slow_hit")) {
			player.connection.sent.clear();
			walker.connection.sent.clear();
			// The walker stands 4 blocks from the caster when the ghosts appear and is moved 150
			// away afterwards.
			walker.setPos(0, 64, -4);
			player.setItemSlot(EquipmentSlot.MAINHAND, skillWeapon(Items.DIAMOND_SWORD, path));
			assertTrue(player.interactOn(spawn(new Zombie(level), 0, 3), InteractionHand.MAIN_HAND));
			host.tick(60);
			walker.setPos(150, 64, 0);
			List<ClientboundBlockUpdatePacket> shown = blockUpdates(player);
			Set<Object> fakes = shown.stream().map(p -> p.state().getBlock()).collect(Collectors.toSet());
			// heavy_slow_hit shows packed ice and snow blocks, while abyssal_undertow shows air.
			assertEquals(path.equals("heavy_slow_hit") ? Set.of(Blocks.PACKED_ICE, Blocks.SNOW_BLOCK) : Set.of(Blocks.AIR),
					fakes, path);
			// Every state shown differs from the real block at that position, so each update is a
			// ghost.
			assertTrue(shown.stream().allMatch(p -> p.state() != level.getBlockState(p.pos())));
			host.tick(240);
			// After 300 ticks in total no mask is still active.
			assertEquals(0, GhostBlockMask.activeCount());
			Set<BlockPos> masked = shown.stream().map(ClientboundBlockUpdatePacket::pos).collect(Collectors.toSet());
			// The restoring updates come after the ghost updates in the same list, so slicing from
			// shown.size() isolates them.
			List<ClientboundBlockUpdatePacket> restored = blockUpdates(player).subList(shown.size(), blockUpdates(player).size());
			assertEquals(masked, restored.stream().map(ClientboundBlockUpdatePacket::pos).collect(Collectors.toSet()));
			assertTrue(restored.stream().allMatch(p -> p.state() == level.getBlockState(p.pos())));
			assertNotEquals(0, masked.size());
			// The walker got exactly the same updates, including the restores sent after walking
			// out of range.
			assertEquals(blockUpdates(player), blockUpdates(walker));
		}
		assertEquals(List.of(), far.connection.sent);
	}

	/**
	 * Filters a viewer's sent packets down to block updates, keeping their order.
	 */
	private static List<ClientboundBlockUpdatePacket> blockUpdates(ServerPlayer viewer) {
		return viewer.connection.sent.stream().filter(p -> p instanceof ClientboundBlockUpdatePacket)
				.map(p -> (ClientboundBlockUpdatePacket) p).toList();
	}
}
