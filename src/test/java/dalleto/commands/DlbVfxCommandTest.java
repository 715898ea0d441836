/*
 * Tests the /dlbvfx command family, along with /anim and /dummytest, on a booted Host, checking
 * both chat replies and the WeaponVfxMessage payloads sent to the player. boot seeds the overworld
 * random with 1 so that demos and rolls repeat. vfx and since slice player.received from a mark
 * taken before the command and keep only effect messages; kinds turns those into id:kind strings,
 * and dummy finds the training dummy near the player. The tests cover playback and demos, the
 * training dummy and its DPS name, given and animation items, and the cosmetics report.
 */
package dalleto.commands;

import static dalleto.enchantments.WeaponVisualEffectId.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.enchantments.WeaponVfxServerListener;
import dalleto.network.DeepPayloads.WeaponVfxMessage;
import dalleto.util.TrainingDummyTracker;
import dalleto.enchantments.WeaponSkill;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class DlbVfxCommandTest {
	private Host host;
	private ServerLevel level;
	private ServerPlayer player;

	private void boot() {
		host = Host.boot();
		level = host.server.overworld();
		// The seed is reset right after boot, before any command, so every random roll in a test
		// repeats from run to run.
		level.random.setSeed(1);
		player = host.player;
	}

	/** The effects the player's client got while the command ran (and the second after it). */
	private List<WeaponVfxMessage> vfx(String command) {
		int from = player.received.size();
		host.run(command);
		return since(from);
	}

	private List<WeaponVfxMessage> since(int from) {
		// Takes everything received from the mark on and drops other payload types; a command that
		// sent one effect and one other payload yields a one-item list.
		return player.received.subList(from, player.received.size()).stream()
				.filter(m -> m instanceof WeaponVfxMessage).map(m -> (WeaponVfxMessage) m).toList();
	}

	/** The training dummy near the player. */
	private LivingEntity dummy() {
		// Only entities carrying the tracker's dummy tag count, searched within 8 blocks of the
		// player's box; get(0) means any test calling this needs a dummy to exist.
		return level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(8),
				e -> e.getPersistentData().getBoolean(TrainingDummyTracker.DUMMY_TAG)).get(0);
	}

	private List<String> kinds(List<WeaponVfxMessage> seen) {
		return seen.stream().map(m -> m.vfxId() + ":" + m.kind()).toList();
	}

	@Test
	void playbackAndDemosSendTheirEffectsAndPrintTheirLines() {
		boot();
		List<String> help = host.run("/dlbvfx");
		assertEquals("§b§l/dlbvfx §7— test des 47 effets visuels d'armes", help.get(0));
		assertEquals(help, host.run("/dlbvfx help"));
		List<String> list = host.run("/dlbvfx list");
		assertEquals(49, list.size());
		assertEquals("  §f#29 §eWarlord Rally Sigil      §bWARLORD_RALLY_SIGIL  §7special    §dTerre    §8cercle runique"
				+ "           §8deep_lucky_block:army_summon", list.get(29));
		assertTrue(host.run("/dlbvfx motions").getLast().startsWith("§a✔ §7aucune signature partagée"));

		// Looking 45° down from eyes 1.53 up, the impact lands where the look meets the ground.
		player.setXRot(45);
		List<WeaponVfxMessage> seen = vfx("/dlbvfx play 29");
		// The message's target fields hold the eye point 0, 65.53, 0.
		assertEquals(List.of(new WeaponVfxMessage(WARLORD_RALLY_SIGIL.id, 1, 4, 0, 64, 1.53f, 0, 65.53f, 0, 0, 1)),
				seen);
		player.setXRot(0);
		// "all" plays impact, swing, beam and projectile 6 ticks apart; the projectile is a real arrow.
		seen = vfx("/dlbvfx play razor_gleam all 5");
		// razor_gleam is id 1. The projectile message's tx carries the spawned arrow's entity id,
		// which is why it is cast to int and looked up.
		assertEquals(List.of("1:1", "1:0", "1:2", "1:3"), kinds(seen));
		assertTrue(level.getEntity((int) seen.get(3).tx()) instanceof Arrow);
		assertEquals(List.of("§cEffet inconnu. Utilise /dlbvfx list ou un id 1..47."), host.run("/dlbvfx play nope"));

		// Subtle accents: the chosen one now, then its neighbours 6 ticks apart.
		int from = player.received.size();
		assertEquals(List.of("§bEau bulle III §7— accent §f#28 §7(Eau, forme bulle, 7 pixels)"),
				host.run("/dlbvfx subtle water 3"));
		// The run spans sends at ticks 0, 6, 12 and 18, for the chosen accent and three
		// neighbours, which makes four payloads.
		assertEquals(4, player.received.size() - from);
		assertTrue(host.run("/dlbvfx elements").get(1).startsWith("§7Recomptage : §f13 familles"));
		from = player.received.size();
		List<String> variants = host.run("/dlbvfx variants");
		assertEquals("§b§l67 déclinaisons §7(une pleine par effet + 20 allégées, densité décroissante)", variants.get(0));
		assertEquals("§b[Variantes] §fdéfilement des 67 déclinaisons §7— §f/dlbvfx stop §7pour arrêter.",
				variants.get(variants.size() - 2));
		// Only the first variant, an impact of effect 1, went out during the command's own run.
		assertEquals(List.of("1:1"), kinds(since(from)));
		// A running demo (here the variants') is stopped by /dlbvfx demo.
		assertEquals(List.of("§7[Démo VFX] arrêtée."), host.run("/dlbvfx demo"));

		// A demo plays one effect after another (26 ticks apart) at a fixed point until stopped; isolated, one effect
		// over and over.
		from = player.received.size();
		host.run("/dlbvfx all");
		host.tick(20);
		// The run's ticks plus 20 more yield two effects, 26 ticks apart; with seed 1 the order
		// starts with 43, then 38.
		assertEquals(List.of("43:1", "38:1"), kinds(since(from)));
		from = player.received.size();
		host.run("/dlbvfx demo astral slash");
		host.tick(20);
		// Isolated on astral's slash, both sends are effect 25, kind 0.
		assertEquals(List.of("25:0", "25:0"), kinds(since(from)));
		// beam is not an accepted demo type. The demo is stopped once, and a second stop finds
		// none running.
		assertEquals("§cType inconnu. Utilise §fimpact §cou §fslash§c.", host.run("/dlbvfx demo 3 beam").get(0));
		assertEquals(List.of("§7[Démo VFX] arrêtée."), host.run("/dlbvfx stop"));
		assertEquals(List.of("§7[Démo VFX] aucune démo en cours."), host.run("/dlbvfx stop"));

		// The dummy test slashes, then 30 ticks on hits the dummy with the same effect, scaled to the dummy.
		from = player.received.size();
		assertEquals("§b[DummyTest] §f47 IDs §7— slash puis impact, un seul à la fois. Échelle d'impact §f×1.80§7. "
				+ "§e/dlbvfx stop §7pour arrêter.", host.run("/dummytest").get(0));
		host.tick(20);
		float scale = WeaponVfxServerListener.debugBigMeleeScale(dummy());
		// The slash goes from eye height 65.116 at the player to the dummy at 0, 64.975, 2.5 with
		// scale 1; the impact swaps origin and target and carries the dummy's scale.
		assertEquals(List.of(new WeaponVfxMessage(WILDWOOD_AWAKENING.id, 0, 6, 0, 65.116f, 0, 0, 64.975f, 2.5f, 0, 1),
				new WeaponVfxMessage(WILDWOOD_AWAKENING.id, 1, 6, 0, 64.975f, 2.5f, 0, 65.116f, 0, 0, scale)), since(from));
	}

	@Test
	void trainingDummyTakesRealHitsAndShowsItsDpsUntilIdle() {
		boot();
		host.server.setDifficulty(Difficulty.PEACEFUL, false);
		assertEquals(List.of("§b[Cible] §finvoquée devant toi — §f/dlbvfx hit §7pour frapper."), host.run("/dlbvfx dummy"));
		// In peaceful, the dummy is a villager with no AI, kept from despawning and tracked,
		// standing 2.5 blocks ahead of the player.
		Villager villager = (Villager) dummy();
		assertTrue(villager.isNoAi() && villager.persistenceRequired && TrainingDummyTracker.tracked().contains(villager));
		assertEquals("(0.0, 64.0, 2.5)", villager.position().toString());
		assertEquals(List.of("§7Main vide : les gantelets de plastron (mains nues) sont testés. §f/dlbvfx give <id> §7pour une arme.",
				"§b[Hit] §f3 frappe(s) §7avec §fitem.minecraft.air §7sur la cible d'entraînement."), host.run("/dlbvfx hit 3"));
		// Three hits of 6, 3 ticks apart: a second later the first has left the one-second window.
		assertEquals(100000 - 18, villager.getHealth());
		// The two hits left in the window total 12, shown as 12.0 DPS, while the total stays 18;
		// six ticks later, the idle name is back.
		assertEquals("§bDLB §7· §eDPS §f12.0 §8| §7coups §f2 §8| §7total §f18", villager.getCustomName().getString());
		host.tick(6);
		assertEquals("§bDLB §7· §fCible VFX", villager.getCustomName().getString());
		assertTrue(villager.isCustomNameVisible());

		// glow sets glowing; hit takes a count of at most 20, and crit needs an id from 1 to 47
		// and echoes its number, enum name and level. Running dummy again removes the dummy.
		host.run("/dlbvfx glow 2");
		assertTrue(villager.hasEffect(MobEffects.GLOWING));
		assertEquals(List.of("Integer must not be more than 20, found 21"), host.run("/dlbvfx hit 21"));
		assertEquals(List.of("§cEffet inconnu (1..47)."), host.run("/dlbvfx crit nope"));
		assertEquals(List.of("§b[Crit] §f#08 MJOLNIR_HAMMERFALL §7(niv.5) sur la cible d'entraînement."),
				host.run("/dlbvfx crit 8 5"));
		assertEquals(List.of("§7[Cible] supprimée."), host.run("/dlbvfx dummy"));
		assertTrue(villager.isRemoved());

		// Out of peaceful the dummy is a husk; clear removes every dummy around.
		host.server.setDifficulty(Difficulty.NORMAL, false);
		// Outside peaceful, the dummy spawns as a husk, and clear reports how many it removed.
		host.run("/dlbvfx dummy");
		assertTrue(dummy() instanceof Husk);
		assertEquals(List.of("§7[Cible] 1 cible(s) supprimée(s)."), host.run("/dlbvfx clear"));
	}

	@Test
	void giveAndAnimHandOutItemsWhoseUseShowsTheirEffects() {
		boot();
		// By default only operators may run them.
		ServerPlayer guest = host.server.addPlayer(0);
		// Each operator command gives a level 0 guest the unknown-command reply and puts nothing
		// in its inventory.
		for (String command : List.of("/dlbvfx give 9 20", "/dlbvfx clear", "/anim fire", "/dummytest")) {
			assertEquals(List.of("Unknown or incomplete command, see below for error"), host.run(guest, command));
		}
		assertTrue(guest.getInventory().items.stream().allMatch(ItemStack::isEmpty));
		assertEquals(List.of("§cEffet inconnu (1..47)."), host.run("/dlbvfx give 999"));
		assertEquals(List.of("§aDonné §f2 objet(s) §7avec §fblood edge 3 §8(deep_lucky_block:blood_edge)",
				"§7Déclenchement : §ffrapper une cible, ou /dlbvfx play 9"), host.run("/dlbvfx give 9"));
		// give 9 put a netherite sword and a trident with blood_edge at level 3 in slots 0 and 1;
		// give 25 2 adds a bow and a crossbow with astral_pierce at level 2.
		host.run("/dlbvfx give 25 2");
		List<ItemStack> items = player.getInventory().items;
		List<Item> given = List.of(Items.NETHERITE_SWORD, Items.TRIDENT, Items.BOW, Items.CROSSBOW);
		for (int i = 0; i < 4; i++) {
			assertTrue(items.get(i).is(given.get(i)) && DeepNbt.isModLoot(items.get(i)));
			assertEquals(Map.of(DeepEnchant.byId(i < 2 ? "deep_lucky_block:blood_edge" : "deep_lucky_block:astral_pierce"),
					i < 2 ? 3 : 2), DeepEnchant.map(items.get(i)));
		}
		// Only a melee weapon is granted the signature skill of its enchantment.
		assertEquals(Arrays.asList("blood_edge", null, null, null),
				items.subList(0, 4).stream().map(WeaponSkill::grantedPath).toList());

		List<String> anim = host.run("/anim");
		// The second line of the /anim reply lists 13 families, separated by grey commas; an
		// unknown family fails parsing.
		assertEquals(13, anim.get(1).split("§7, ").length);
		assertEquals(List.of("Incorrect argument for command"), host.run("/anim nope"));
		host.run("/anim fire");
		// /anim fire puts a glinting wooden sword in slot 4, the first free slot.
		ItemStack sword = items.get(4);
		assertTrue(sword.is(Items.WOODEN_SWORD) && sword.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
		assertEquals("§cAnimation Fire §8· §760 / 40", sword.getHoverName().getString());
		// Its hits play the fire pool from the start: the first big one is the molten fire wave.
		player.getInventory().selected = 4;
		List<WeaponVfxMessage> seen = List.of();
		// Each attempt moves the player 10 blocks further along z, beside a fresh zombie, with two
		// ticks between attacks; the loop stops at the first attack that sent an effect.
		for (int i = 0; seen.isEmpty(); i++) {
			player.setPos(0, 64, 10 * i);
			Zombie zombie = new Zombie(level);
			zombie.setPos(1.5, 64, 10 * i);
			level.addFreshEntity(zombie);
			int from = player.received.size();
			player.attack(zombie);
			seen = since(from);
			host.tick(2);
		}
		assertEquals(MOLTEN_FIRE_WAVE.id, seen.get(0).vfxId());
	}

	@Test
	void cosmeticsTellsEachArmourPiecesProvenanceAndEnchantmentsAndTheActiveOrnamentCombos() {
		boot();
		// The chestplate is marked as lucky origin and has dread_aura 2, so it reads provenance
		// OUI. The boots are unmarked and read NON, and their enchantment is not listed as
		// cosmetic. The empty head and legs print as vide, and the report closes with one active
		// ornament combo and a hint line.
		ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
		DeepEnchant.setLevel(chest, DeepEnchant.byId("deep_lucky_block:dread_aura"), 2);
		DeepNbt.markLuckyBlockOrigin(chest);
		ItemStack boots = new ItemStack(Items.DIAMOND_BOOTS);
		DeepEnchant.setLevel(boots, DeepEnchant.byId("deep_lucky_block:super_stinky_feet"), 1);
		player.setItemSlot(EquipmentSlot.CHEST, chest);
		player.setItemSlot(EquipmentSlot.FEET, boots);
		assertEquals(List.of("§6§l[Cosmetiques] etat cote SERVEUR", "  §8head : vide",
				"  §fchest §7" + chest.getHoverName().getString() + " §8| provenance §aOUI §8| §bdread_aura 2",
				"  §8legs : vide",
				"  §ffeet §7" + boots.getHoverName().getString() + " §8| provenance §cNON §8| §8aucun ench. cosmetique",
				"  §fcombos a ornement : §a062 Peste",
				"§7Si « provenance NON » sur une piece lootee, la marque a ete perdue."), host.run("/dlbvfx cosmetics"));
	}
}
