package dalleto.client;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/** Processes network VFX payloads. */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
	private static final List<VfxInstance> ACTIVE = new ArrayList<>(144);
	private static final List<FloatingPixel> PIXEL_PARTICLES = new ArrayList<>(1400);
	private static final Map<Integer, TrackedProjectile> TRACKED_PROJECTILES = new HashMap<>(32);

	/** Frame time in seconds; drives the chaos edge color of mini bursts. */
	private static float frameTimeSeconds;

	/** Entry point for a network VFX packet. */
	public static void enqueueNetworkVfx(final int vfxId, int kind, final int intensity,
										 float x, float y, float z,
										 final float tx, final float ty, final float tz,
										 final int paletteMask, float sizeScale) {
		final Minecraft mc = Minecraft.getInstance();
		final ClientLevel level = mc.level;
		if (level == null) {
			return;
		}

		// kind >= 100 is a subtle effect (index = kind - 100).
		if (kind >= 100) {
			// Subtle kinds are dispatched before the vfxId lookup, so they still spawn when the id
			// is unknown.
			spawnSubtle(kind - 100, x, y, z, tx, ty, tz, paletteMask);
			return;
		}

		final WeaponVisualEffectId fx = WeaponVisualEffectId.byId(vfxId);
		if (fx == null) {
			return;
		}

		// kind 7: miasma-shroud chain node refresh. Consumed here -- no instance is spawned.
		if (kind == 7) {
			// tx carries the chain id, ty the host entity id; tz >= 0.5 flags the chain end.
			updateMiasmaChain(x, y, z, Math.round(tx), Math.round(ty), tz >= 0.5F);
			return;
		}
		// kind 8: chain-volt "thunder link" -- tx/ty/tz is the relay point, stored into the nearby live arc.
		// Consumed here -- no instance is spawned.
		if (kind == 8) {
			registerThunderLink(x, y, z, tx, ty, tz);
			return;
		}
		// kind 4: meteor tracking update -- reuse the one meteor instance (homingTargetId stores the tracked
		// entity). Consumed here -- no instance is spawned.
		if (kind == 4) {
			updateMeteorTracking(Math.round(tx), x, y, z);
			return;
		}
		// kind 3: projectile visual sync -- register the in-flight projectile for 140 ticks. Spawn point in
		// (x,y,z); entity id in tx. Consumed here -- no instance is spawned.
		if (kind == 3) {
			final int projEntityId = Math.round(tx);
			if (projEntityId > 0) {
				final long gt = level.getGameTime();
				// A repeated packet for the same entity replaces its entry and restarts the
				// 140-tick window.
				TRACKED_PROJECTILES.put(projEntityId, new TrackedProjectile(fx, intensity, paletteMask, gt, gt + 140L));
			}
			// a small launch crackle
			spawnMiniPixelBurst(fx, x, y, z, 7, 0.032F, 0.14D, paletteMask);
			return;
		}

		final int duration;
		// Only the prism edge gets a special kind-2 duration. Other kind-2 packets fall through to
		// the per-effect table.
		if (kind == 2 && fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
			duration = 18;
		} else if (kind == 5) {
			duration = 20;
		} else if (kind == 6) {
			duration = 48;
		} else {
			duration = switch (fx) {
				case ZEPHYR_WIND_LANCE -> 80;     // ~4s
				case TEMPEST_EYE -> 170;          // ~8.5s
				case THORN_MAW_ROOT -> 96;        // ~4.8s
				case VERDANT_SAP_BLOOM -> 96;    // ~4.8s
				case WILDWOOD_AWAKENING -> 104;   // ~5.2s
				case MOLTEN_FIRE_WAVE -> 92;      // ~4.6s
				case SOUL_FIRE_CRESCENT -> 112;   // ~5.6s
				case BRIMSTONE_METEOR -> 128;     // ~6.4s
				case SEISMIC_TECTONIC -> 112;    // ~5.6s
				case TITAN_GRASP, SANDSTORM_DUNE -> 140; // ~7s
				case WARLORD_RALLY_SIGIL -> 120; // ~6s
				case RAZOR_GLEAM -> 48;          // ~2.4s
				case SERAPH_SKY_PILLAR -> 30;    // ~1.5s
				case CHRONO_ETERNAL_HALO -> 100; // ~5s
				case ASTRAL_STAR_LANCE -> 80;    // ~4s
				case SUPREME_PRISM_EDGE -> 84;
				case ANNIHILATING_ARC -> 96;
				case HYDRO_TIDAL_SURGE -> 104;
				case ABYSSAL_MAELSTROM -> 150;
				case PERMAFROST_RIME -> 120;
				case CHAIN_VOLT_ARC -> 130;
				case MJOLNIR_HAMMERFALL -> 250;
				case STORMCALL_JUDGMENT -> 170;
				case SPECTRAL_REACH -> 118;
				case WITHER_SHADOW_RIFT -> 160;
				case ECLIPSE_VEIL -> 200;
				case CHAOS_KALEIDO_LOOP -> 150;
				case ENTROPY_SPHERE -> 170;
				case BIG_BANG_SCAR -> 200;
				case FEIGENBAUM_CASCADE -> 170;
				case SANDPILE_CRITICAL -> 200;
				case VENOM_BRIAR_FANG -> 112;
				case MIASMA_SHROUD -> 600;       // ~30s; chain refreshes keep it alive
				case PLAGUE_NOVA -> 128;
				case VOID_WARP_SPHERE -> 160;
				case DRAGON_CHAOS_PRISM -> 190;
				case NULL_RIFT_FISSURE -> 170;
				case HORIZON_GATE -> 180;
				case CHAIN_COLLAPSE -> 200;
				case GUILLOTINE_CLEAVE -> 150;
				case DRIPPING_BLOOD_EDGE -> 120;
				case CRIMSON_SIPHON -> 170;
				case VITAL_TRANSFUSION -> 140;
				case CARNAGE_BERSERK -> 180;
				default -> 14;
			};
		}

		// Yaw toward the target point.
		final float dx = tx - x;
		final float dz = tz - z;
		// The minus 90 puts yaw 0 toward +z. Example: target due +z (dx 0, dz 1) gives atan2 90
		// and yaw 0. Target due +x gives yaw -90, as does a target at the origin itself.
		final float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		// Per-instance seed from the position mixed with the current time.
		final long seed = Double.doubleToLongBits(x * 31.0D + y * 17.0D + z * 13.0D) ^ System.nanoTime();

		// clamp the size of poison bursts
		if (kind == 1 && fx.element() == DeepElement.POISON) {
			// This only affects kind-1 poison bursts. Example: 2.0 -> 1.15 (1.0 for the plague
			// nova), and 0.3 -> 0.6.
			final float maximum = (fx == WeaponVisualEffectId.PLAGUE_NOVA) ? 1.0F : 1.15F;
			sizeScale = Mth.clamp(sizeScale, 0.6F, maximum);
		}
		// The astral lance's kind 2 packet becomes a burst at the target point.
		if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE && kind == 2) {
			// The rewrite happens after duration and yaw are taken from the original packet, so
			// the burst keeps the lance's 80-tick lifetime and its facing from the launch point.
			// The impact spark below also lands at the target point.
			kind = 1;
			x = tx; y = ty; z = tz;
		}

		final VfxInstance instance = new VfxInstance(fx, kind, intensity, x, y, z, tx, ty, tz, yaw, 0.0F, 0.25F,
				duration, seed, paletteMask, sizeScale);
		if (kind == 6) {
			// homing entity id travels in tx
			instance.homingTargetId = Math.round(tx);
		}
		pushInstance(instance);

		// Impact spark, skipped for chaos, fire and poison effects.
		final int burstCount = fx.category == WeaponVisualEffectId.Category.BLOOD ? 14 : 10;
		final float cubeHalf = fx.category == WeaponVisualEffectId.Category.BLOOD ? 0.042F : 0.036F;
		if (fx.element() != DeepElement.CHAOS && fx.element() != DeepElement.FIRE && fx.element() != DeepElement.POISON) {
			spawnMiniPixelBurst(fx, x, y, z, burstCount, cubeHalf, 0.18D, paletteMask);
		}
	}

	/** kind 8: record a chain-volt "thunder link" -- the relay point relative to the arc's origin -- into
	 * the oldest live CHAIN_VOLT_ARC burst within 8 blocks. Only arcs with sizeScale >= 0.55 carry links.
	 * Up to six links per arc; extras are dropped. */
	private static void registerThunderLink(final float origX, final float origY, final float origZ,
											 final float relayX, final float relayY, final float relayZ) {
		VfxInstance chain = null;
		int oldest = -1;
		for (final VfxInstance candidate : ACTIVE) {
			if (candidate.kind != 1 || candidate.effect != WeaponVisualEffectId.CHAIN_VOLT_ARC
					|| candidate.sizeScale < 0.55F || candidate.thunderLinkCount >= 6) {
				continue;
			}
			final double ddx = candidate.x - origX;
			final double ddz = candidate.z - origZ;
			// "Oldest" means highest age. Starting at -1 lets an arc of age 0 qualify. The 64 is 8
			// blocks squared and measured on x/z only, so height is ignored.
			if (ddx * ddx + ddz * ddz <= 64.0 && candidate.age > oldest) {
				oldest = candidate.age;
				chain = candidate;
			}
		}
		if (chain == null) {
			return;
		}
		if (chain.thunderLinks == null) {
			chain.thunderLinks = new float[24];
		}
		// Each link takes four floats: the relay offset from the arc's current position, then its
		// progress. Example: a link arriving at age 65 of 130 stores 0.5. Math.max guards a zero
		// maxAge.
		final int slot = chain.thunderLinkCount * 4;
		chain.thunderLinks[slot] = relayX - (float) chain.x;
		chain.thunderLinks[slot + 1] = relayY - (float) chain.y;
		chain.thunderLinks[slot + 2] = relayZ - (float) chain.z;
		// Store the arc's progress at the moment the link arrived.
		chain.thunderLinks[slot + 3] = Mth.clamp((float) chain.age / Math.max(1, chain.maxAge), 0.0F, 1.0F);
		chain.thunderLinkCount++;
	}

	/** Register a miasma-shroud chain node. {@code ending} marks the final node and starts the shroud's
	 * dissolve; other nodes move the shroud to the new host. */
	private static void updateMiasmaChain(final float x, final float y, final float z, final int chainId,
										   final int hostEntityId, final boolean ending) {
		// Find the shroud instance carrying this chain id, else the nearest shroud instance without an id.
		VfxInstance chain = null;
		double best = 16.0; // ignore shrouds >4 blocks away for the unassigned fallback
		for (final VfxInstance candidate : ACTIVE) {
			if (candidate.kind != 1 || candidate.effect != WeaponVisualEffectId.MIASMA_SHROUD) {
				continue;
			}
			// An exact chain-id match wins even over a nearer unassigned shroud found earlier in
			// the scan. The fallback only adopts shrouds whose id is negative.
			if (candidate.miasmaChainId == chainId) {
				chain = candidate;
				break;
			}
			if (candidate.miasmaChainId < 0) {
				final double distance = (candidate.x - x) * (candidate.x - x)
						+ (candidate.y - y) * (candidate.y - y) + (candidate.z - z) * (candidate.z - z);
				if (distance < best) {
					best = distance;
					chain = candidate;
				}
			}
		}
		if (chain == null) {
			return; // no shroud to drive
		}
		if (ending) { // chain-ending node: live briefly, then fade
			// An ending node only acts on the shroud already bound to this chain, never on the
			// unassigned fallback. The miasmaEndAge check makes repeated end nodes keep the first
			// dissolve deadline.
			if (chain.miasmaChainId == chainId && chain.miasmaEndAge < 0) {
				chain.miasmaEndAge = chain.age;
				chain.maxAge = chain.age + 20; // one-second dissolve
			}
			return;
		}
		final boolean firstAssignment = chain.miasmaChainId != chainId;
		chain.miasmaChainId = chainId;
		chain.followEntityId = hostEntityId; // re-anchor to the new host
		if (firstAssignment) {
			// First node: snap onto the host on the next follow update.
			chain.followInitialized = false;
			chain.miasmaHostAge = 0;
			chain.miasmaTravelAge = -1;
		} else {
			// Later node: glide from the current position to the new host.
			chain.miasmaTravelX = chain.x;
			chain.miasmaTravelY = chain.y;
			chain.miasmaTravelZ = chain.z;
			chain.miasmaTravelAge = 0;
			chain.miasmaHostAge = Math.max(20, chain.miasmaHostAge);
		}
		// Any later node cancels a pending dissolve. It restores the 600-tick lifetime, counted
		// from spawn since age keeps running.
		chain.miasmaEndAge = -1;
		chain.maxAge = 600;
	}

	/** Per-frame refresh of a blood-link effect's geometry: follow the victim and the wielder, and keep the
	 * link's direction, length and end height current. The link breaks if either end dies or they drift
	 * too far apart. */
	private static void updateBloodLink(final ClientLevel level, final VfxInstance inst) {
		if (inst.kind != 1) {
			return;
		}
		if (inst.effect != WeaponVisualEffectId.CRIMSON_SIPHON
				&& inst.effect != WeaponVisualEffectId.VITAL_TRANSFUSION) {
			return;
		}
		if (!inst.bloodLinkResolved) {
			inst.bloodLinkResolved = true;
			// Prime the direction/length from the spawn points until the live entities take over below.
			final double seedX = inst.tx - inst.x;
			final double seedZ = inst.tz - inst.z;
			final double seedFlat = Math.sqrt(seedX * seedX + seedZ * seedZ);
			if (seedFlat > 0.12D) {
				inst.linkDirX = (float) (seedX / seedFlat);
				inst.linkDirZ = (float) (seedZ / seedFlat);
				inst.linkLen = Mth.clamp((float) seedFlat, 1.2F, 12.0F);
			}
			inst.bloodVictimId = nearestLivingId(level, inst.x, inst.y, inst.z, 3.0D);
			inst.bloodWielderId = nearestLivingId(level, inst.tx, inst.ty, inst.tz, 3.0D);
			// nearestLivingId returns 0 when nothing is found. Clearing a wielder that resolved to
			// the victim keeps one entity from serving as both ends.
			if (inst.bloodWielderId == inst.bloodVictimId) {
				inst.bloodWielderId = 0;
			}
		}
		if (level.getEntity(inst.bloodVictimId) instanceof LivingEntity victim && victim.isAlive()) {
			inst.x = victim.getX();
			inst.y = victim.getY() + victim.getBbHeight() * 0.5D;
			inst.z = victim.getZ();
		} else if (inst.bloodVictimId > 0) {
			inst.linkBroken = true;
		}
		// Link endpoint: the wielder while it lives, else the spawn target point.
		double ex = inst.tx;
		double ey = inst.ty;
		double ez = inst.tz;
		if (level.getEntity(inst.bloodWielderId) instanceof LivingEntity wielder && wielder.isAlive()) {
			ex = wielder.getX();
			ey = wielder.getY() + wielder.getBbHeight() * 0.62D;
			ez = wielder.getZ();
		} else if (inst.bloodWielderId > 0) {
			inst.linkBroken = true;
		}
		// Keep the link's horizontal direction + length current.
		final double ddx = ex - inst.x;
		final double ddz = ez - inst.z;
		final double flat = Math.sqrt(ddx * ddx + ddz * ddz);
		// Below 0.12 blocks the direction is left as before, instead of normalizing a near-zero
		// vector. Length is still clamped to 1.2..12.
		if (flat > 0.12D) {
			inst.linkDirX = (float) (ddx / flat);
			inst.linkDirZ = (float) (ddz / flat);
		}
		inst.linkLen = Mth.clamp((float) flat, 1.2F, 12.0F);
		// Height of the endpoint above the victim, clamped.
		inst.linkEndY = Mth.clamp((float) (ey - inst.y), -2.5F, 4.0F);
		// The link breaks past 9 blocks even though linkLen is allowed up to 12.
		if (flat > 9.0D) {
			inst.linkBroken = true; // ends more than 9 blocks apart
		}
	}

	private static int nearestLivingId(final ClientLevel level, final double x, final double y, final double z,
										final double radius) {
		final AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
		// Starting best at radius squared rejects entities that sit in the box corners but lie
		// outside the sphere. Ties keep the first entity found.
		double best = radius * radius;
		int found = 0;
		for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box)) {
			final double d = living.distanceToSqr(x, y, z);
			if (d < best) {
				best = d;
				found = living.getId();
			}
		}
		return found;
	}

	/** Per-frame tracking updates for the chase effects:
	 * <ul>
	 *   <li>kind 6: the instance follows the homing target's body center.</li>
	 *   <li>miasma shroud and plague nova: the cloud follows a {@code followEntityId} host; the plague
	 *       nova stops following after 30 ticks.</li>
	 * </ul> */
	private static void updatePoisonFollow(final ClientLevel level, final VfxInstance inst) {
		// Kind 6 returns here whatever its effect. If the target is missing, the instance holds
		// its last position.
		if (inst.kind == 6) {
			if (level.getEntity(inst.homingTargetId) instanceof LivingEntity target) {
				inst.x = target.getX();
				inst.y = target.getY() + target.getBbHeight() * 0.5D;
				inst.z = target.getZ();
			}
			return;
		}
		if (inst.kind != 1 || (inst.effect != WeaponVisualEffectId.MIASMA_SHROUD
				&& inst.effect != WeaponVisualEffectId.PLAGUE_NOVA)) {
			return;
		}
		// Plague nova: stationary after 30 ticks.
		if (inst.effect == WeaponVisualEffectId.PLAGUE_NOVA && inst.age >= 30) {
			inst.dragX = 0.0D;
			inst.dragZ = 0.0D;
			return;
		}
		// Acquire the nearest living entity near the cloud as follow target.
		if (inst.followEntityId <= 0) {
			final AABB search = new AABB(inst.x - 2.5D, inst.y - 2.0D, inst.z - 2.5D,
					inst.x + 2.5D, inst.y + 2.0D, inst.z + 2.5D);
			// 12 is a squared distance, about 3.46 blocks, inside the 2.5 x 2.0 x 2.5 half-extent
			// box.
			double best = 12.0D;
			LivingEntity found = null;
			for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, search)) {
				final double d = living.distanceToSqr(inst.x, inst.y, inst.z);
				if (d < best) {
					best = d;
					found = living;
				}
			}
			if (found != null) {
				inst.followEntityId = found.getId();
			}
		}
		// Once a host id is set it is never reacquired. If that entity is gone, the cloud simply
		// stays where it last was.
		if (inst.followEntityId > 0
				&& level.getEntity(inst.followEntityId) instanceof LivingEntity living) {
			final double targetX = living.getX();
			final double targetY = living.getY() + living.getBbHeight() * 0.5D;
			final double targetZ = living.getZ();
			if (inst.effect == WeaponVisualEffectId.MIASMA_SHROUD && inst.miasmaTravelAge >= 0) {
				// Smoothstep glide over 20 ticks with a small arc upward.
				inst.miasmaTravelAge++;
				final float u = Mth.clamp(inst.miasmaTravelAge / 20.0F, 0.0F, 1.0F);
				final float glide = u * u * (3.0F - 2.0F * u);
				inst.x = Mth.lerp(glide, inst.miasmaTravelX, targetX);
				inst.y = Mth.lerp(glide, inst.miasmaTravelY, targetY) + Mth.sin(u * Mth.PI) * 0.65F;
				inst.z = Mth.lerp(glide, inst.miasmaTravelZ, targetZ);
				inst.dragX = inst.x - targetX;
				inst.dragZ = inst.z - targetZ;
				if (u >= 1.0F) {
					inst.miasmaTravelAge = -1;
				}
				return;
			}
			if (!inst.followInitialized) {
				// Snap onto a freshly acquired host.
				inst.x = targetX;
				inst.y = targetY;
				inst.z = targetZ;
				inst.followInitialized = true;
			} else {
				// The shroud stays locked on its host; the plague nova chases smoothly.
				final float catchup = inst.effect == WeaponVisualEffectId.MIASMA_SHROUD ? 1.0F : 0.48F;
				inst.x = Mth.lerp(catchup, inst.x, targetX);
				inst.y = Mth.lerp(catchup, inst.y, targetY);
				inst.z = Mth.lerp(catchup, inst.z, targetZ);
			}
			// Record the offset from the host.
			inst.dragX = inst.x - targetX;
			inst.dragZ = inst.z - targetZ;
		}
	}

	/** kind 4: move the BRIMSTONE_METEOR instance bound to {@code targetId} to the given position. If none
	 * is bound yet, the nearest unbound meteor within 8 blocks is bound to it. */
	private static void updateMeteorTracking(final int targetId, final float x, final float y, final float z) {
		VfxInstance tracked = null;
		double bestDistance = 64.0;
		// The scan runs from the newest instance backward, so the newest unbound meteor wins ties.
		// Distance here is full 3D, with 64 being 8 blocks squared. A negative homingTargetId
		// counts as unbound.
		for (int i = ACTIVE.size() - 1; i >= 0; i--) {
			final VfxInstance candidate = ACTIVE.get(i);
			if (candidate.effect != WeaponVisualEffectId.BRIMSTONE_METEOR) {
				continue;
			}
			if (candidate.homingTargetId == targetId) {
				tracked = candidate;
				break;
			}
			if (candidate.homingTargetId < 0) {
				final double dx = candidate.x - x;
				final double dy = candidate.y - y;
				final double dz = candidate.z - z;
				final double distance = dx * dx + dy * dy + dz * dz;
				if (distance < bestDistance) {
					bestDistance = distance;
					tracked = candidate;
				}
			}
		}
		if (tracked == null) {
			return;
		}
		tracked.homingTargetId = targetId;
		tracked.x = x;
		tracked.y = y;
		tracked.z = z;
	}

	/** Small pixel burst using the effect's primary, secondary and highlight colors in turn. */
	public static void spawnMiniPixelBurst(final WeaponVisualEffectId fx, final double x, final double y,
										   final double z, final int count, final float halfSize,
										   final double speed) {
		spawnMiniPixelBurst(fx, x, y, z, count, halfSize, speed, 0);
	}

	/** Palette-aware mini burst: with two or more element bits in {@code paletteMask} the colors come from
	 * the palette (0 = the effect's own three colors). */
	public static void spawnMiniPixelBurst(final WeaponVisualEffectId fx, final double x, final double y,
										   final double z, final int count, final float halfSize,
										   final double speed, final int paletteMask) {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		final RandomSource rand = mc.level.random;
		// Blood, venom and earth bursts fall, fire bursts rise, the rest sink gently.
		final float grav = fx.category == WeaponVisualEffectId.Category.BLOOD
				|| fx == WeaponVisualEffectId.VENOM_BRIAR_FANG
				|| fx == WeaponVisualEffectId.SEISMIC_TECTONIC
				? 0.016F
				: (fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE || fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT
				? -0.005F
				: 0.004F);
		for (int i = 0; i < count; i++) {
			// Dropping the oldest particle keeps the pool at 1400 at most. The same cap is applied
			// in spawnPixelPuff.
			if (PIXEL_PARTICLES.size() >= 1400) {
				PIXEL_PARTICLES.remove(0);
			}
			final double vx = (rand.nextDouble() - 0.5D) * speed;
			// The vertical spread runs from -0.2 to 0.8 times speed, so bursts lean upward.
			final double vy = (rand.nextDouble() - 0.2D) * speed;
			final double vz = (rand.nextDouble() - 0.5D) * speed;
			final int role = i % 3;
			final int primaryRgb;
			switch (role) {
				case 0:
					primaryRgb = fx.primaryRgb;
					break;
				case 1:
					primaryRgb = fx.secondaryRgb;
					break;
				default:
					primaryRgb = fx.highlightRgb;
					break;
			}
			// Zero or one element bit keeps the effect's own colors. In that case a chaos effect's
			// highlight role is animated from frame time and the particle's fraction i/count.
			final int rgb = (paletteMask == 0 || Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1)
					? (fx.element() == DeepElement.CHAOS && role == 2
					? DeepElement.chaosEdge(frameTimeSeconds, (float) i / Math.max(1, count))
					: primaryRgb)
					: paletteColor(paletteMask, primaryRgb,
					count <= 1 ? 0.5F : (float) i / (count - 1), role);
			// Sizes range from 0.42 to 1.47 times halfSize. Lifetime is 10 to 19 ticks.
			final float sz = halfSize * (0.42F + rand.nextFloat() * 1.05F);
			PIXEL_PARTICLES.add(new FloatingPixel(fx.additive, x, y, z, vx, vy, vz,
					grav, sz, rgb, 10 + rand.nextInt(10), rand.nextInt(Integer.MAX_VALUE),
					fx.element() == DeepElement.WATER ? 0.68F : 1.0F));
		}
	}

	/** Soft burst of additive pixel cubes around a point in shades of {@code rgb}, with light gravity. */
	public static void spawnPixelPuff(final int rgb, final double x, final double y, final double z,
									  final int count, final float spread, final double speed, final int maxAge) {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		final RandomSource rand = mc.level.random;
		// Inputs are clamped: count 1..12, spread 0..4, speed 0..2, maxAge 6..60.
		final int n = Mth.clamp(count, 1, 12);
		final float sp = (float) Mth.clamp(spread, 0.0D, 4.0D);
		final double vel = Mth.clamp(speed, 0.0D, 2.0D);
		final int life = Mth.clamp(maxAge, 6, 60);
		for (int i = 0; i < n; i++) {
			if (PIXEL_PARTICLES.size() >= 1400) {
				PIXEL_PARTICLES.remove(0);
			}
			final double ox = (rand.nextDouble() - 0.5D) * 2.0D * sp;
			final double oy = (rand.nextDouble() - 0.5D) * 2.0D * sp * 0.8D;
			final double oz = (rand.nextDouble() - 0.5D) * 2.0D * sp;
			// gentle upward bias
			final double vx = (rand.nextDouble() - 0.5D) * 2.0D * vel;
			final double vy = (rand.nextDouble() - 0.25D) * 1.6D * vel;
			final double vz = (rand.nextDouble() - 0.5D) * 2.0D * vel;
			// size weighting: mostly tiny motes with a few larger puffs
			final float roll = rand.nextFloat();
			// Roughly 62% of particles are motes, 30% mid puffs and 8% large puffs.
			final float halfSize = roll < 0.62F
					? 0.022F + rand.nextFloat() * 0.016F      // motes
					: (roll < 0.92F
					? 0.040F + rand.nextFloat() * 0.020F      // mid puffs
					: 0.062F + rand.nextFloat() * 0.024F);    // occasional larger puff
			// base, lighter and darker shade in turn
			final int shade = switch (i % 3) {
				case 0 -> rgb;
				case 1 -> shadeRgb(rgb, 1.18F);
				default -> shadeRgb(rgb, 0.82F);
			};
			// Lifetime is half of life plus a random part. Example: life 60 gives 30..59 ticks,
			// and life 6 gives 3..5.
			PIXEL_PARTICLES.add(new FloatingPixel(true, x + ox, y + oy, z + oz, vx, vy, vz,
					0.006F, halfSize, shade,
					life / 2 + rand.nextInt(Math.max(3, life / 2)), rand.nextInt(Integer.MAX_VALUE)));
		}
	}

	private record TrackedProjectile(WeaponVisualEffectId effect, int intensity, int paletteMask,
									 long startTick, long expiresTick) {
	}
}
