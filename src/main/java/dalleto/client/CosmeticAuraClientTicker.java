/*
 * Turns each entity's active enchantment combos into a bitmask of cosmetic effects. Once per game
 * tick it uses that mask to drive step and fall tracking in CosmeticTrail, for the local player
 * and for living, non-spectator players within 40 blocks. Masks are cached by entity ID for 10
 * ticks in a map that the renderer also reads through getCosmeticFlags. A level change empties
 * both the cache and the trail registry. Expired entries are pruned every 128 ticks once the map
 * holds over 64, and the trail registry is swept every 64 ticks.
 */
package dalleto.client;

import dalleto.enchantments.EnchantmentComboRegistry;
import dalleto.util.DeepEnchant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class CosmeticAuraClientTicker {

	// --- Flags d'effets ---
	public static final int F_COMBO_110_AVATAR      = 1 << 0;
	/**
	 * Each flag is its own bit, so all cosmetics of one entity fit in one int and combine with OR;
	 * bits 0 to 15 are in use.
	 */
	public static final int F_COMBO_097_ETERNAL     = 1 << 1;
	public static final int F_COMBO_098_SWORD_GOD   = 1 << 2;
	public static final int F_COMBO_101_ARCHANGEL   = 1 << 3;
	public static final int F_COMBO_106_WARLORD     = 1 << 4;
	public static final int F_COMBO_062_PLAGUE      = 1 << 5;

	public static final int F_ENCH_KING             = 1 << 6;
	public static final int F_ENCH_MYSTIC_MIND      = 1 << 7;
	public static final int F_ENCH_RADIANT_AEGIS    = 1 << 8;
	public static final int F_ENCH_WINGED_ENDURANCE = 1 << 9;
	public static final int F_ENCH_DREAD_AURA       = 1 << 10;

	/**
	 * Set only as a fallback, when the combo mask is not empty but no other flag was derived.
	 */
	public static final int F_HALO_CONTINUOUS   = 1 << 11;
	public static final int F_ENCH_CLOUD_CUSHION  = 1 << 12;
	public static final int F_ENCH_LANDING_WAVE   = 1 << 13;
	public static final int F_ENCH_CROWN_HALO     = 1 << 14;
	public static final int F_ENCH_WING_RIBBONS   = 1 << 15;

	/** Effets au sol (traînée de pas aux pieds). */
	public static final int F_SOL =
		F_COMBO_106_WARLORD | F_COMBO_062_PLAGUE | F_ENCH_DREAD_AURA;

	/** Distance max (blocs²) pour émettre les auras. */
	private static final double CULL_DIST_SQR = 40.0 * 40.0;

	private CosmeticAuraClientTicker() {}

	// ─── Cache de profil ─────────────────────────────────────────────────────

	private static final class CachedProfile {
		/**
		 * Holds 0 for a new entry until a computation finishes.
		 */
		int  flags;
		long expiresAt;
	}

	/**
	 * Keyed by entity ID, which is only unique within one level, hence the reset when the level
	 * instance changes.
	 */
	private static final Map<Integer, CachedProfile> PROFILE_CACHE = new HashMap<>();
	private static ClientLevel cachedLevel = null;
	/**
	 * Game time of the last processed tick; a client tick that sees the same game time returns
	 * early, so the work runs at most once per game tick.
	 */
	private static long lastGameTime = -1L;
	@SubscribeEvent
	public static void onClientTickPost(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		try {
			Minecraft mc = Minecraft.getInstance();
			net.minecraft.client.player.LocalPlayer viewer = mc.player;
			ClientLevel level = mc.level;
			if (viewer == null || level == null) return;

			// Compared by identity: a new level reuses entity IDs, so old profiles and trails are
			// dropped, and lastGameTime is reset so the new level's first tick is not skipped when
			// its game time matches the old one.
			if (cachedLevel != level) {
				PROFILE_CACHE.clear();
				dalleto.client.CosmeticTrail.vide();
				cachedLevel    = level;
				lastGameTime   = -1L;
			}

			long now = level.getGameTime();
			if (now == lastGameTime) return;
			lastGameTime = now;
			// Toujours actif, même sans cosmétiques.
			dalleto.util.DeepEnchant.rememberClientAccess(level.registryAccess());

			// now & 0x7F is zero on multiples of 128; an entry with expiresAt 1000 is removed only
			// once now reaches 1101, so recently read entries survive.
			if ((now & 0x7F) == 0 && PROFILE_CACHE.size() > 64) {
				Iterator<Map.Entry<Integer, CachedProfile>> it = PROFILE_CACHE.entrySet().iterator();
				while (it.hasNext()) {
					if (now > it.next().getValue().expiresAt + 100) it.remove();
				}
			}

			// Suivre les pas et noter les chutes du joueur local, puis des autres
			// joueurs proches. Une entité peut porter plusieurs cosmétiques, donc
			// pas de else-if entre les deux.
			getCosmeticFlags(viewer, now);
			int fv = getCosmeticFlags(viewer, now);
			if ((fv & F_SOL) != 0) {
				dalleto.client.CosmeticTrail.suivre(viewer, now);
			}
			// For the local player, cloud cushion also records steps and either effect notes
			// falls; for other players below, only landing wave notes falls.
			if ((fv & (F_ENCH_CLOUD_CUSHION | F_ENCH_LANDING_WAVE)) != 0) {
				if ((fv & F_ENCH_CLOUD_CUSHION) != 0) {
					dalleto.client.CosmeticTrail.suivre(viewer, now);
				}
				dalleto.client.CosmeticTrail.noteChute(viewer, now);
			}
			List<? extends Player> nearbyPlayers = level.players();
			int n = nearbyPlayers.size();
			for (int i = 0; i < n; i++) {
				Player other = nearbyPlayers.get(i);
				// Same filter as the renderer's target list: skip self, dead and spectating
				// players, and anyone past 1600 in squared distance.
				if (other == viewer || !other.isAlive() || other.isSpectator()) continue;
				if (other.distanceToSqr(viewer) > CULL_DIST_SQR) continue;
				int fo = getCosmeticFlags(other, now);
				if ((fo & (F_SOL | F_ENCH_CLOUD_CUSHION)) != 0) {
					dalleto.client.CosmeticTrail.suivre(other, now);
				}
				if ((fo & F_ENCH_LANDING_WAVE) != 0) {
					dalleto.client.CosmeticTrail.noteChute(other, now);
				}
			}
			// Balayage périodique du registre des traînées.
			if ((now & 0x3F) == 0) {
				dalleto.client.CosmeticTrail.nettoie(now);
			}
		} catch (Throwable ignored) {
			// Ne jamais faire échouer le tick client depuis un ticker cosmétique
		}
	}

	/**
	 * On a cache hit returns the stored bits; otherwise the entry is set to expire 10 ticks ahead
	 * before computing, e.g. computed at tick 200 it is served through tick 209. If a registry
	 * lookup throws, the entry keeps its previous flags, 0 when new, until that expiry.
	 */
	public static int getCosmeticFlags(LivingEntity entity, long now) {
		CachedProfile cp = PROFILE_CACHE.get(entity.getId());
		if (cp != null && now < cp.expiresAt) return cp.flags;

		if (cp == null) {
			cp = new CachedProfile();
			PROFILE_CACHE.put(entity.getId(), cp);
		}
		cp.expiresAt = now + 10L;

		int f = 0;

		// Masque des combos actifs de l'entité
		EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(entity);
		if (!mask.isEmpty()) {
			if (mask.has(109)) f |= F_COMBO_110_AVATAR;
			if (mask.has(96))  f |= F_COMBO_097_ETERNAL;
			if (mask.has(97))  f |= F_COMBO_098_SWORD_GOD;
			if (mask.has(100)) f |= F_COMBO_101_ARCHANGEL;
			if (mask.has(105)) f |= F_COMBO_106_WARLORD;
			if (mask.has(61))  f |= F_COMBO_062_PLAGUE;
		}

		// Effets liés aux enchantements : vérifiés par chemin d'enchantement
		// parmi les combos actifs du masque.
		if (mask.isEmpty()) { cp.flags = 0; return 0; }

		// Enchantment flags test whether any combo tied to the named enchantment path is active;
		// winged endurance instead tests three combo indices directly.
		if (comboActif(mask, "king"))                         f |= F_ENCH_KING;
		if (comboActif(mask, "mystic_mind"))                  f |= F_ENCH_MYSTIC_MIND;
		if (comboActif(mask, "heart_resonance"))              f |= F_ENCH_RADIANT_AEGIS;
		if (mask.has(72) || mask.has(169) || mask.has(199))   f |= F_ENCH_WINGED_ENDURANCE;
		if (comboActif(mask, "dread_aura"))                   f |= F_ENCH_DREAD_AURA;
		if (comboActif(mask, "cloud_walker", "air_walk", "cloud_stride"))
			f |= F_ENCH_CLOUD_CUSHION;
		if (comboActif(mask, "crash_landing", "meteor_stomp"))
			f |= F_ENCH_LANDING_WAVE;
		if (comboActif(mask, "general"))                      f |= F_ENCH_CROWN_HALO;
		// Reads elytra flight at compute time, so the cached ribbon bit follows the player's state
		// only when the entry expires.
		if (entity.isFallFlying() && comboActif(mask, "aerodynamic", "wind_rider"))
			f |= F_ENCH_WING_RIBBONS;

		// Aucun effet détaillé : halo de base pour qu'un combo actif reste signalé.
		if (f == 0 && !mask.isEmpty()) f |= F_HALO_CONTINUOUS;

		cp.flags = f;
		return f;
	}

	/**
	 * Walks the paths in order and returns true at the first active combo linked to any of them;
	 * an empty mask or no paths gives false.
	 */
	private static boolean comboActif(EnchantmentComboRegistry.ComboMask mask, String... chemins) {
		if (mask.isEmpty()) return false;
		for (String chemin : chemins) {
			for (EnchantmentComboRegistry.ComboDef def : EnchantmentComboRegistry.combosForEnchantPath(chemin)) {
				if (mask.has(def.index())) return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private static int emitForEntity(ClientLevel level, LivingEntity entity, long now, int budget) {
		return budget;
	}
}
