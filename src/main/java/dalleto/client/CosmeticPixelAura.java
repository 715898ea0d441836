/*
 * Draws cosmetic auras as cube geometry after particles for the local player and nearby players.
 * The client post-tick rebuilds a target list, with the local player first. The AFTER_PARTICLES
 * stage then walks that list, reads each player's flags from CosmeticAuraClientTicker's cache, and
 * dispatches CosmeticShapes through one shared brush. The brush holds camera-relative positions
 * and a cube budget for the whole frame. Geometry goes to additive and sorted translucent render
 * types, backed by a dedicated buffer source that falls back to the game's shared one.
 * WeaponWorldVfxManager state is opened before drawing, and its frozen-detail state and alpha
 * floor are restored afterwards.
 */
package dalleto.client;

import static dalleto.client.CosmeticAuraClientTicker.*;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dalleto.DalleToMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Moteur unifié de rendu des auras cosmétiques.
 *
 * <p>Les formes de chaque joueur proche sont dessinées après les particules,
 * selon les flags calculés par {@link CosmeticAuraClientTicker}.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class CosmeticPixelAura {

	// ─── Budget & cull ────────────────────────────────────────────────────────

	/** Budget global de cubes par image. */
	private static final int MAX_CUBES_PER_FRAME = 4200;
	/** Distance max (mêmes 40 blocs que CosmeticAuraClientTicker). */
	private static final double MAX_DIST_SQR = 40.0 * 40.0;

	// ─── RenderType lazy ──────────────────────────────────────────────────────
	private static RenderType auraAdditiveType;
	/**
	 * Created once on first use and never reset, so after the first call the identity checks in
	 * getAuraBufferSource always match.
	 */
	private static RenderType auraTranslucentType;

	/** Budget de cubes restant pour l'image courante. */
	private static int budget;

	/** Taille de chaque tampon d'aura, en octets. */
	private static final int AURA_LAYER_BYTES = 2_097_152;

	/**
	 * Source de tampons dédiée : l'additif et l'alpha ont chacun leur tampon,
	 * vidés ensemble au rendu des particules.
	 */
	private static MultiBufferSource.BufferSource auraBuffers;
	/**
	 * Render types the dedicated source was built, or failed to build, for; a mismatch with the
	 * getters triggers a rebuild.
	 */
	private static RenderType auraBuffersAddType;
	private static RenderType auraBuffersAlphaType;
	/**
	 * Three allocators of 2 MiB (2,097,152 bytes) each: one per aura type, plus a shared one for
	 * any other type requested from the source.
	 */
	private static ByteBufferBuilder auraAddAllocator;
	private static ByteBufferBuilder auraAlphaAllocator;
	private static ByteBufferBuilder auraSharedAllocator;
	private static boolean auraBuffersUnavailable;

	private CosmeticPixelAura() {}

	/**
	 * Returns the cached source while the types match; since the types never change after
	 * creation, the build runs once, and after a failure every later call returns the game's main
	 * buffer source.
	 */
	private static MultiBufferSource.BufferSource getAuraBufferSource() {
		RenderType add = getAdditiveType();
		RenderType alpha = getTranslucentType();
		boolean sameTypes = auraBuffersAddType == add && auraBuffersAlphaType == alpha;
		if (auraBuffers != null && sameTypes) return auraBuffers;
		if (auraBuffersUnavailable && sameTypes) {
			return Minecraft.getInstance().renderBuffers().bufferSource();
		}
		try {
			SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>(4);
			auraAlphaAllocator = new ByteBufferBuilder(AURA_LAYER_BYTES);
			fixed.put(alpha, auraAlphaAllocator);
			auraAddAllocator = new ByteBufferBuilder(AURA_LAYER_BYTES);
			fixed.put(add, auraAddAllocator);
			auraSharedAllocator = new ByteBufferBuilder(AURA_LAYER_BYTES);
			MultiBufferSource.BufferSource owned = MultiBufferSource.immediateWithBuffers(
				fixed, auraSharedAllocator);
			auraBuffers = owned;
			auraBuffersAddType = add;
			auraBuffersAlphaType = alpha;
			auraBuffersUnavailable = false;
			return owned;
		} catch (Throwable error) {
			// Repli stable plutôt que de retenter la construction à chaque image.
			auraBuffers = null;
			auraBuffersAddType = add;
			auraBuffersAlphaType = alpha;
			auraBuffersUnavailable = true;
			auraAddAllocator = null;
			auraAlphaAllocator = null;
			auraSharedAllocator = null;
			DalleToMod.LOGGER.warn(
				"[DLB-VFX] Source de tampons cosmetique dediee indisponible, "
				+ "repli sur la source partagee", error);
			return Minecraft.getInstance().renderBuffers().bufferSource();
		}
	}

	/**
	 * Reused list, refilled every post-tick and read by the render stage; the local player comes
	 * first, then nearby players.
	 */
	private static final List<Player> TARGETS = new ArrayList<>(8);
	/** Rapport déjà émis ? (on ne spamme pas le log à chaque frame sur un bogue). */
	private static boolean RENDU_EN_ERREUR = false;

	/** Additif : transparence de type éclair. */
	public static RenderType getAdditiveType() {
		// Position and colour quads with the lightning shader, additive blend, no face culling and
		// a depth test with colour-only writes, drawn to the particles target; unsorted, since
		// additive blending does not depend on draw order.
		if (auraAdditiveType == null) {
			auraAdditiveType = RenderType.create("dlb_cosmetic_aura_add",
				DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
				RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
					.setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
					.setCullState(RenderStateShard.NO_CULL)
					.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setOutputState(RenderStateShard.PARTICLES_TARGET)
					.createCompositeState(false));
		}
		return auraAdditiveType;
	}

	/** Alpha : transparence translucide, sommets triés. */
	public static RenderType getTranslucentType() {
		// Same state with translucent blending and sortOnUpload true, so quads are ordered as
		// alpha blending needs.
		if (auraTranslucentType == null) {
			auraTranslucentType = RenderType.create("dlb_cosmetic_aura_alpha",
				DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 16384, false, true,
				RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setCullState(RenderStateShard.NO_CULL)
					.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setOutputState(RenderStateShard.PARTICLES_TARGET)
					.createCompositeState(false));
		}
		return auraTranslucentType;
	}

    /**
     * Liste des joueurs à rendre, recalculée au post-tick.
     */
@SubscribeEvent
	public static void onClientTickPost(ClientTickEvent.Post event) {
		// On failure the list is emptied, which makes the render stage rebuild it itself.
		try {
			Minecraft mc = Minecraft.getInstance();
			refillTargets(mc, mc.level);
		} catch (Throwable ignored) {
			TARGETS.clear();
		}
	}

	/**
	 * The local player is added unconditionally and checked for life and invisibility only when
	 * rendering; others get the same 40-block filter as the ticker, measured from the local
	 * player.
	 */
	private static void refillTargets(Minecraft mc, ClientLevel level) {
		final Player viewer = mc.player;
		TARGETS.clear();
		if (level == null || viewer == null) return;
		TARGETS.add(viewer);
		final List<? extends Player> others = level.players();
		for (int i = 0, n = others.size(); i < n; i++) {
			Player p = others.get(i);
			if (p == viewer || !p.isAlive() || p.isSpectator()) continue;
			if (p.distanceToSqr(viewer) > MAX_DIST_SQR) continue;
			TARGETS.add(p);
		}
	}

@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Drawing happens once per frame, at the AFTER_PARTICLES stage only.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;

		// Covers frames before the first post-tick or after a failed refill; still empty means
		// there is no local player.
		if (TARGETS.isEmpty()) {
			refillTargets(mc, level);
			if (TARGETS.isEmpty()) return;
		}

		// World positions minus the camera position give camera-space vertices for the pose
		// matrix; tmp is a scratch vector handed to every shape.
		Vec3    cam = event.getCamera().getPosition();
		Matrix4f mat = event.getPoseStack().last().pose();
		Vector3f tmp = new Vector3f();

		final MultiBufferSource.BufferSource buffers = getAuraBufferSource();
		final float time = WeaponWorldVfxManager.smoothTimeSeconds();
		WeaponWorldVfxManager.beginFrame(time);
		// Returns the previous frozen-detail state, which the outer finally restores even if
		// drawing throws.
		final boolean previousFrozen = WeaponWorldVfxManager.beginFrozenDetail();
		try {
			WeaponWorldVfxManager.resetCubeBudget();
			// 4200 cubes for the whole frame: the brush decrements it and the loop stops at 0, so
			// players later in the list lose their aura first when it runs out.
			budget = MAX_CUBES_PER_FRAME;
			VertexConsumer add = null, alpha = null;
			final int previousAlphaFloor = WeaponWorldVfxManager.getAlphaFloor();
			WeaponWorldVfxManager.beginCosmeticPass();
			try {
				for (int i = 0, n = TARGETS.size(); i < n && budget > 0; i++) {
					Player p = TARGETS.get(i);
					// Distance here is measured from the camera, not from the local player as in
					// refillTargets.
					if (!p.isAlive() || p.isInvisible()) continue;
					if (p.distanceToSqr(cam.x, cam.y, cam.z) > MAX_DIST_SQR) continue;

					// Served from the ticker's cache, so flags are recomputed at most once per 10
					// game ticks per entity.
					int flags = CosmeticAuraClientTicker.getCosmeticFlags(p, level.getGameTime());
					if (flags == 0) continue;

					if (add == null) {
						add = buffers.getBuffer(getAdditiveType());
					}
					if (alpha == null) {
						alpha = buffers.getBuffer(getTranslucentType());
					}
					// A failure skips only the rest of that player's shapes; the flag is never
					// reset, so the error is logged once for the life of the process.
					try {
					renderPlayerAura(p, flags, cam, mat, tmp, add, alpha, time);
					} catch (RuntimeException ex) {
						// Un effet raté ne doit PAS tuer l'aura des autres joueurs :
						// on saute juste celui-là. On le dit UNE fois pour ne pas inonder
						// le log si le bogue se répète chaque frame.
						if (!RENDU_EN_ERREUR) {
							RENDU_EN_ERREUR = true;
							DalleToMod.LOGGER.error("[DLB-DIAG] renderPlayerAura a leve une exception (flags=0x"
								+ Integer.toHexString(flags) + ") — l'aura de ce joueur sera incomplete. "
								+ "Message signale une seule fois.", ex);
						}
					}
				}

			} catch (RuntimeException ignored) {
				// Une erreur d'aura ne doit pas interrompre le rendu de l'image.
			} finally {
				// Restores the alpha floor changed by the cosmetic pass, then flushes translucent
				// before additive; each flush is guarded on its own so one failing does not skip
				// the other.
				WeaponWorldVfxManager.setAlphaFloor(previousAlphaFloor);
				try { buffers.endBatch(getTranslucentType()); } catch (RuntimeException ignored) {}
				try { buffers.endBatch(getAdditiveType()); } catch (RuntimeException ignored) {}
			}
		} finally {
			WeaponWorldVfxManager.endFrozenDetail(previousFrozen);
		}
	}

	// ─── Dispatch des formes selon les flags ─────────────────────────────────

	private static void renderPlayerAura(Player p, int flags, Vec3 c,
										 Matrix4f mat, Vector3f tmp,
										 VertexConsumer add, VertexConsumer alpha,
										 float time) {
		// sc scales the wings by height relative to 1.8 blocks, e.g. a 0.9-block-tall player gives
		// 0.5.
		final float b  = p.getBbHeight();
		final float sc = b / 1.8f;
		// Yaw in radians; yaw 0 gives forward (0, 1) along +Z and right (-1, 0), the horizontal
		// basis the shapes use for facing.
		final float yaw = p.getYRot() * ((float) Math.PI / 180f);
		// One shared brush is overwritten for each player, so a shape cannot rely on values from a
		// previous player.
		final CosmeticShapes.Brush br = BRUSH;
		br.add = add;          br.alpha = alpha; br.mat = mat; br.tmp = tmp;
		br.px = p.getX() - c.x;
		br.py = p.getY() - c.y;
		br.pz = p.getZ() - c.z;
		br.fwdX = -Mth.sin(yaw);  br.fwdZ = Mth.cos(yaw);
		br.rightX = -br.fwdZ;     br.rightZ = br.fwdX;
		br.time = time; // secondes
		// Copied in here and copied back at the end, so the cubes drawn by the shapes come out of
		// the frame budget.
		br.budget = budget;

		// ── Aura principale : une seule par joueur, par priorité ─────────────
		if ((flags & F_COMBO_110_AVATAR) != 0) {
			CosmeticShapes.soleilAvatar(br, b);
		} else if ((flags & F_COMBO_098_SWORD_GOD) != 0) {
			CosmeticShapes.epeesDieuLame(br, b);
		} else if ((flags & F_COMBO_097_ETERNAL) != 0) {
			CosmeticShapes.chaineEternelle(br, b);
		} else if ((flags & F_ENCH_KING) != 0) {
			CosmeticShapes.couronneRoi(br, b);
		} else if ((flags & F_ENCH_CROWN_HALO) != 0) {
			CosmeticShapes.couronneAurore(br, b);
		} else if ((flags & F_ENCH_RADIANT_AEGIS) != 0) {
			CosmeticShapes.egideRadieuse(br, b);
		} else if ((flags & F_ENCH_MYSTIC_MIND) != 0) {
			CosmeticShapes.espritMystique(br, b);
		} else if ((flags & F_HALO_CONTINUOUS) != 0) {
			CosmeticShapes.haloContinu(br, b);
		}

		// ── Au sol : traînée aux pieds (sceau de guerre, peste, terreur) ─────
		int solFlags = F_SOL | F_COMBO_062_PLAGUE | F_ENCH_DREAD_AURA;
		// The trail's steps are moved into camera space and one ground shape is picked in the
		// order warlord, plague, dread; solY is the player's feet height relative to the camera.
		if ((flags & solFlags) != 0) {
			long tick = p.level().getGameTime();
			CosmeticTrail.Pas[] pas = CosmeticTrail.collecte(p, tick, 0.0F);
			CosmeticTrail.Pas[] relatifs = relatifs(pas, c);
			double solY = p.getY() - c.y;
			if ((flags & F_COMBO_106_WARLORD) != 0) {
				CosmeticShapes.sceauGuerre(br, relatifs, solY);
			} else if ((flags & F_COMBO_062_PLAGUE) != 0) {
				CosmeticShapes.pesteAmbulante(br, relatifs, solY);
			} else if ((flags & F_ENCH_DREAD_AURA) != 0) {
				CosmeticShapes.auraTerreur(br, relatifs, solY);
			}
		}
		// ── En l'air : coussin de nuage sous les pieds ───────────────────────
		boolean piedsPris = (flags & solFlags) != 0;
		// piedsPris is set whenever a ground trail was drawn and suppresses both the cloud cushion
		// and the landing wave; the cushion also needs the player off the ground.
		if (!piedsPris && (flags & F_ENCH_CLOUD_CUSHION) != 0 && !p.onGround()) {
			long tick = p.level().getGameTime();
			CosmeticTrail.Pas[] pas = relatifs(CosmeticTrail.collecte(p, tick, 0.0F), c);
			CosmeticShapes.coussinNuage(br, pas, p.getY() - c.y);
		}

		// ── Onde de choc d'atterrissage ──────────────────────────────────────
		if (!piedsPris && (flags & F_ENCH_LANDING_WAVE) != 0) {
			// Wave progress is ticks since impact over 22, e.g. 11 ticks after landing gives 0.5
			// and 22 gives 1.0; with no impact recorded no wave is drawn.
			long tick = p.level().getGameTime();
			CosmeticTrail.Impact im = CosmeticTrail.impact(p, tick);
			if (im != null) {
				float avance = (tick - im.tick) / 22f;
				CosmeticShapes.ondeChoc(br, avance, im.chute,
					im.x - c.x, im.y - c.y, im.z - c.z);
			}
		}

		// ── Ailes ────────────────────────────────────────────────────────────
		final boolean archangel = (flags & F_COMBO_101_ARCHANGEL) != 0;
		// Archangel wings take priority over frost sails, which need winged endurance and the
		// player airborne or gliding; ribbons appear only when neither pair is drawn, and each
		// pair is drawn as left (-1) and right (1).
		final boolean winged = (flags & F_ENCH_WINGED_ENDURANCE) != 0
			&& (!p.onGround() || p.isFallFlying());
		if (archangel) {
			CosmeticShapes.aileSeraphin(br, -1, sc);
			CosmeticShapes.aileSeraphin(br, 1, sc);
		} else if (winged) {
			CosmeticShapes.voilureGivre(br, -1, sc);
			CosmeticShapes.voilureGivre(br, 1, sc);
		}
		// Rubans : seulement si aucune autre aile n'est déjà rendue.
		if (!archangel && !winged && (flags & F_ENCH_WING_RIBBONS) != 0) {
			CosmeticShapes.rubansAile(br, -1, sc);
			CosmeticShapes.rubansAile(br, 1, sc);
		}

		budget = br.budget;
	}

	private static final CosmeticShapes.Brush BRUSH = new CosmeticShapes.Brush();

	/** Pas re-projetés dans le repère de la caméra ; les objets Pas sont
	 *  réutilisés d'image en image. */
	private static CosmeticTrail.Pas[] RELATIFS = new CosmeticTrail.Pas[0];

	/**
	 * Copies the steps into pooled Pas objects shifted by the camera position, growing the pool
	 * with fresh objects when it is too short, e.g. a pool of 5 and 8 steps builds a pool of 8.
	 * The returned array is new but its elements are pooled, so each call overwrites the previous
	 * result.
	 */
	private static CosmeticTrail.Pas[] relatifs(CosmeticTrail.Pas[] pas, Vec3 c) {
		if (RELATIFS.length < pas.length) {
			RELATIFS = new CosmeticTrail.Pas[pas.length];
			for (int i = 0; i < pas.length; i++) RELATIFS[i] = new CosmeticTrail.Pas();
		}
		CosmeticTrail.Pas[] out = new CosmeticTrail.Pas[pas.length];
		for (int i = 0; i < pas.length; i++) {
			CosmeticTrail.Pas d = RELATIFS[i];
			if (d == null) { d = new CosmeticTrail.Pas(); RELATIFS[i] = d; }
			d.x = pas[i].x - c.x;
			d.y = pas[i].y - c.y;
			d.z = pas[i].z - c.z;
			d.age = pas[i].age;
			d.tick = pas[i].tick;
			out[i] = d;
		}
		return out;
	}

}
