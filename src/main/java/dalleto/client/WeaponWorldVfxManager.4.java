package dalleto.client;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;
import dalleto.util.AnimFamily;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Client-side world effects for elemental weapons.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "deep_lucky_block")
public final class WeaponWorldVfxManager {

	private static final List<VfxInstance>                ACTIVE             = new ArrayList<>(144);
	private static final List<FloatingPixel>    PIXEL_PARTICLES = new ArrayList<>(1400);
	private static final Map<Integer, TrackedProjectile> TRACKED_PROJECTILES = new HashMap<>(32);
	private static final List<PendingEcho>     PENDING_ECHOES  = new ArrayList<>(16);

	/** Last-tick swing state per player id, used to detect the start of a swing. */
	private static final Map<Integer, Boolean> PLAYER_WAS_SWINGING = new HashMap<>(16);
	/** Per-player arc parity to flip successive slashes. */
	private static final Map<Integer, Integer>              PLAYER_SWING_PARITY = new HashMap<>(16);
	/**
	 * Last-tick draw state per player id; a fall from true to false marks a release.
	 */
	private static final Map<Integer, Boolean> PLAYER_WAS_DRAWING = new HashMap<>(16);
	/**
	 * Last-tick crossbow charged state per player id, for detecting a fired crossbow.
	 */
	private static final Map<Integer, Boolean> PLAYER_WAS_CB_CHARGED = new HashMap<>(16);

	private static ClientLevel trackedLevel;
	private static float       frameTimeSeconds;

	/** Projectile trailed with pixel particles until it lands, disappears or expires. */
	private record TrackedProjectile(WeaponVisualEffectId effect, int intensity, int paletteMask,
									 long startTick, long expiresTick) {
	}

	/** A delayed slash, spawned with mirrored tilt once its tick countdown runs out. */
	private static final class PendingEcho {
		int ticksLeft;
		WeaponVisualEffectId effect;
		int intensity;
		double x, y, z;
		float yaw, pitch, tiltRad;
		int paletteMask;
	}

	/** Advances all effect instances, echoes, pixels and projectile trails, and watches player weapon use. */
	@SubscribeEvent
	public static void onClientTickPost(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer viewer = mc.player;
		if (level == null || viewer == null) {
			ACTIVE.clear();
			PIXEL_PARTICLES.clear();
			TRACKED_PROJECTILES.clear();
			PENDING_ECHOES.clear();
			PLAYER_WAS_SWINGING.clear();
			trackedLevel = null;
			return;
		}
		// Returning after the clear-on-exit but before aging freezes all effects while paused.
		if (mc.isPaused()) return;
		// Identity check: a new level object drops every effect from the previous one.
		if (trackedLevel != level) {
			trackedLevel = level;
			ACTIVE.clear();
			PIXEL_PARTICLES.clear();
			TRACKED_PROJECTILES.clear();
			PENDING_ECHOES.clear();
			PLAYER_WAS_SWINGING.clear();
		}
		// Terrain ticks begin before the loop below, because prepare calls within a tick depend on
		// this.
		DeepEnchant.rememberClientAccess(level.registryAccess());
		FireSignatureVfx.beginTerrainTick(level);
		PoisonSignatureVfx.beginTerrainTick(level);
		EarthSignatureVfx.beginTerrainTick(level);
		SeismicTerrainVfx.beginTerrainTick(level);
		WindTerrainVfx.beginTerrainTick(level);
		WaterTerrainVfx.beginTerrainTick(level);

		// Age instances and prepare the terrain each live effect draws on.
		Iterator<VfxInstance> it = ACTIVE.iterator();
		while (it.hasNext()) {
			VfxInstance inst = it.next();
			// Age and follow/link updates run before the expiry check, so an instance's final tick
			// still updates its host links.
			inst.age++;
			if (inst.miasmaChainId >= 0) {
				inst.miasmaHostAge++;
			}
			updatePoisonFollow(level, inst);
			updateBloodLink(level, inst);
			if (inst.age >= inst.maxAge) {
				it.remove();
				continue;
			}
			if (inst.kind == 1 && inst.effect.element() == DeepElement.POISON) {
				PoisonSignatureVfx.prepareTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
			}
			if (inst.kind == 1 && inst.effect == WeaponVisualEffectId.SEISMIC_TECTONIC) {
				// 0.017453292 is pi/180, turning yaw degrees into radians. Yaw 0 gives (dx, dz) =
				// (0, 1), the +Z facing.
				float seismicDx = Mth.sin(-inst.yawDeg * 0.017453292F);
				float seismicDz = Mth.cos(-inst.yawDeg * 0.017453292F);
				// Masking keeps the low 31 bits, so the seed passed on is never negative.
				SeismicTerrainVfx.prepare(level, inst.x, inst.y, inst.z, seismicDx, seismicDz, inst.sizeScale,
						(int) (inst.seed & 0x7fffffffL));
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.TITAN_GRASP
					|| inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
					|| inst.effect == WeaponVisualEffectId.WARLORD_RALLY_SIGIL)) {
				EarthSignatureVfx.prepareTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
					|| inst.effect == WeaponVisualEffectId.TEMPEST_EYE)) {
				float windHeight = inst.effect == WeaponVisualEffectId.TEMPEST_EYE ? 8.9F : 7.9F;
				WindTerrainVfx.prepare(level, inst.x, inst.y, inst.z, (int) (inst.seed & 0x7fffffffL), windHeight,
						1.0F);
			}
			if (inst.kind == 1 && inst.effect == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
				SeismicTerrainVfx.prepareRallyMountain(level, inst.x, inst.y, inst.z,
						(int) (inst.seed & 0x7fffffffL));
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.HYDRO_TIDAL_SURGE
					|| inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM)) {
				boolean maelstrom = inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
				// Water waves travel opposite to the facing vector.
				float waterDx = -Mth.sin(-inst.yawDeg * 0.017453292F);
				float waterDz = -Mth.cos(-inst.yawDeg * 0.017453292F);
				WaterTerrainVfx.prepare(level, inst.x, inst.y, inst.z, (int) (inst.seed & 0x7fffffffL),
						maelstrom ? 1 : 0, waterDx, waterDz, maelstrom ? 3.3F : 4.6F);
			}
			// Only the three fire effects go further; every other effect is done for this tick.
			if (inst.effect != WeaponVisualEffectId.MOLTEN_FIRE_WAVE
					&& inst.effect != WeaponVisualEffectId.SOUL_FIRE_CRESCENT
					&& inst.effect != WeaponVisualEffectId.BRIMSTONE_METEOR) {
				continue;
			}
			float fireDx = Mth.sin(-inst.yawDeg * 0.017453292F);
			float fireDz = Mth.cos(-inst.yawDeg * 0.017453292F);
			if (inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE
					|| inst.effect == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
				// The wave and crescent run against the facing vector. The meteor keeps it,
				// although it returns before using it.
				fireDx = -fireDx;
				fireDz = -fireDz;
			}
			float waveShift = inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE ? fireWaveOriginShift(inst)
					: 0.0F;
			if (inst.effect == WeaponVisualEffectId.BRIMSTONE_METEOR) {
				FireSignatureVfx.prepareMeteorTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
				continue;
			}
			// The molten wave always uses scale 1.0, and its origin is moved along the wave
			// direction by fireWaveOriginShift.
			FireSignatureVfx.prepareTerrain(level, inst.x + fireDx * waveShift, inst.y, inst.z + fireDz * waveShift,
					fireDx, fireDz, inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE ? 1.0F : inst.sizeScale);
		}

		Iterator<PendingEcho> echoIt = PENDING_ECHOES.iterator();
		while (echoIt.hasNext()) {
			PendingEcho pe = echoIt.next();
			pe.ticksLeft--;
			// A countdown of 1 spawns on the next tick. The echo copies the slash with its tilt
			// negated and lives 8 ticks.
			if (pe.ticksLeft <= 0) {
				pushInstance(new VfxInstance(pe.effect, 0, pe.intensity, pe.x, pe.y, pe.z, pe.x, pe.y, pe.z,
						pe.yaw, pe.pitch, -pe.tiltRad, 8, System.nanoTime(), pe.paletteMask));
				echoIt.remove();
			}
		}

		Iterator<FloatingPixel> pixelIt = PIXEL_PARTICLES.iterator();
		while (pixelIt.hasNext()) {
			FloatingPixel fp = pixelIt.next();
			fp.age++;
			if (fp.age >= fp.maxAge) {
				pixelIt.remove();
				continue;
			}
			fp.x += fp.vx;
			fp.y += fp.vy;
			fp.z += fp.vz;
			// Gravity applies after the move. Only horizontal speed is damped, by 10% per tick: vx
			// 0.02 becomes 0.018.
			fp.vy -= fp.gravity;
			fp.vx *= 0.9;
			fp.vz *= 0.9;
		}

		// Trail pixels behind tracked projectiles while they are in flight.
		long now = level.getGameTime();
		Iterator<Map.Entry<Integer, TrackedProjectile>> projectileIt = TRACKED_PROJECTILES.entrySet().iterator();
		while (projectileIt.hasNext()) {
			Map.Entry<Integer, TrackedProjectile> e = projectileIt.next();
			TrackedProjectile tp = e.getValue();
			if (now > tp.expiresTick()) {
				projectileIt.remove();
				continue;
			}
			Entity ent = level.getEntity(e.getKey());
			if (ent == null) {
				// Give the entity a few ticks to appear on the client.
				if (now - tp.startTick() > 8L) {
					projectileIt.remove();
				}
				continue;
			}
			if (!ent.isAlive() || ent.onGround()) {
				projectileIt.remove();
				continue;
			}
			Vec3 vel = ent.getDeltaMovement();
			// Below 0.008 squared (about 0.089 blocks per tick) no trail is drawn this tick, but
			// the projectile stays tracked.
			if (vel.lengthSqr() < 0.008) {
				continue;
			}
			// Two pixels per tick: one at the projectile in primary colour, one half a tick's
			// travel behind in highlight colour.
			for (int step = 0; step < 2; step++) {
				// The oldest pixel is evicted so the list never grows past 1400.
				if (PIXEL_PARTICLES.size() >= 1400) {
					PIXEL_PARTICLES.remove(0);
				}
				double f = step * 0.5;
				double px = ent.getX() - vel.x * f + (level.random.nextDouble() - 0.5) * 0.08;
				double py = ent.getY() + 0.1 - vel.y * f + (level.random.nextDouble() - 0.5) * 0.08;
				double pz = ent.getZ() - vel.z * f + (level.random.nextDouble() - 0.5) * 0.08;
				int role = step == 0 ? 0 : 2;
				int rgb = step == 0 ? tp.effect().primaryRgb : tp.effect().highlightRgb;
				// The blended palette is used only when more than one element bit is set. The
				// phase runs from 0 to 1: game time mod 16 = 15 on step 1 gives 0.5 + 0.5 = 1.0.
				if (tp.paletteMask() != 0 && Integer.bitCount(tp.paletteMask() & DeepElement.MASK_ALL) > 1) {
					float phase = (now & 0xfL) / 15.0F * 0.5F + step * 0.5F;
					rgb = paletteColor(tp.paletteMask(), rgb, phase, role);
				} else if (tp.effect().element() == DeepElement.CHAOS && role == 2) {
					rgb = DeepElement.chaosEdge(frameTimeSeconds, (now & 0xfL) / 15.0F);
				}
				PIXEL_PARTICLES.add(new FloatingPixel(tp.effect().additive, px, py, pz,
						(level.random.nextDouble() - 0.5) * 0.02, (level.random.nextDouble() - 0.5) * 0.02,
						(level.random.nextDouble() - 0.5) * 0.02, 0.0F,
						0.032F * (0.55F + level.random.nextFloat() * 0.9F), rgb, 9,
						level.random.nextInt(Integer.MAX_VALUE),
						tp.effect().element() == DeepElement.WATER ? 0.68F : 1.0F));
			}
		}

		// Detect swing starts, bow releases and crossbow shots of players within 32 blocks.
		for (Player p : level.players()) {
			if (!p.isAlive() || p.isSpectator()) continue;
			// 1024 is 32 squared. The viewer is always checked, whatever the distance.
			if (p != viewer && p.distanceToSqr(viewer) > 1024.0) continue;
			// Only the first three swing ticks (swingTime 0 to 2) count as a swing start.
			boolean swinging = p.swinging && p.swingTime <= 2;
			boolean previousSwing = PLAYER_WAS_SWINGING.getOrDefault(p.getId(), false);
			// The raw swing flag is stored rather than the early-swing test, so a swing first seen
			// after tick 2 never triggers, and one swing triggers only once.
			PLAYER_WAS_SWINGING.put(p.getId(), p.swinging);
			if (swinging && !previousSwing) {
				onPlayerWeaponSwing(p);
			}
			ItemStack main = p.getMainHandItem();
			ItemStack off = p.getOffhandItem();
			// A draw must last at least 4 ticks; releasing earlier is not treated as a shot.
			boolean drawingNow = p.isUsingItem()
					&& p.getUseItem().getItem() instanceof ProjectileWeaponItem
					&& p.getTicksUsingItem() >= 4;
			boolean wasDrawing = PLAYER_WAS_DRAWING.getOrDefault(p.getId(), false);
			PLAYER_WAS_DRAWING.put(p.getId(), drawingNow);
			if (wasDrawing && !drawingNow) {
				// The main hand is used if it holds a projectile weapon; otherwise the off hand.
				ItemStack ranged = main.getItem() instanceof ProjectileWeaponItem ? main : off;
				onPlayerRangedShot(p, ranged);
			}
			// && binds tighter than ||, so each hand is tested as its own crossbow-and-charged
			// pair.
			boolean cbCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main)
					|| off.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(off);
			boolean wasCbCharged = PLAYER_WAS_CB_CHARGED.getOrDefault(p.getId(), false);
			PLAYER_WAS_CB_CHARGED.put(p.getId(), cbCharged);
			// A crossbow going from charged to uncharged counts as a fired shot.
			if (wasCbCharged && !cbCharged) {
				ItemStack cb = main.getItem() instanceof CrossbowItem ? main : off;
				onPlayerRangedShot(p, cb);
			}
		}
	}

	/** Spawns a small pixel burst at the muzzle of a fired ranged weapon. */
	private static void onPlayerRangedShot(Player p, ItemStack ranged) {
		List<WeaponVisualEffectId.ResolvedLayer> layers
				= WeaponVisualEffectId.resolveLayers(ranged, 2);
		if (layers.isEmpty()) return;
		net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
		net.minecraft.world.phys.Vec3 look = p.getLookAngle();
		// Muzzle point is 0.85 blocks along the look vector from the eye, lowered by 0.12.
		double mx = eye.x + look.x * 0.85, mz = eye.z + look.z * 0.85;
		double my = eye.y - 0.12 + look.y * 0.85;
		WeaponVisualEffectId fx = layers.get(0).effect();
		// The burst is tinted by the first layer's element alone, as a single mask bit.
		spawnMiniPixelBurst(fx, mx, my, mz, 10, 0.03F, 0.12, 1 << fx.element().ordinal());
	}

	/** Listens for melee attack input (attack key press triggers swing). */
	@SubscribeEvent
	public static void onAttackInput(
			InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isAttack()) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) return;
		if (!player.isAlive() || player.isSpectator()) return;
		onPlayerWeaponSwing(player);
		// Marking the player as already swinging stops the next client tick from seeing a new
		// swing start and spawning a second slash for the same attack.
		PLAYER_WAS_SWINGING.put(player.getId(), true);
	}

	/** Spawns the slash effect and voice for the animation family of the swinging player's weapon. */
	private static void onPlayerWeaponSwing(Player p) {
		// swingingArm can be null; the main hand is the fallback.
		InteractionHand hand = p.swingingArm != null ? p.swingingArm : InteractionHand.MAIN_HAND;
		ItemStack stack = p.getItemInHand(hand);
		if (!isMeleeSlashWeapon(stack)) return;

		String aurum = null;
		CompoundTag normal = DeepNbt.tag(stack);
		if (normal != null) {
			aurum = AnimFamily.canonical(normal.getString("DlbAnimFamily"));
		}
		// Without a recognised animation family the swing makes no slash and no sound.
		if (aurum == null) {
			return;
		}

		// Per-player counter starting at 1. Odd values tilt the slash -0.34 and even values 0.36,
		// so successive slashes alternate sides.
		int sequence = PLAYER_SWING_PARITY.merge(p.getId(), 1, Integer::sum);
		net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
		net.minecraft.world.phys.Vec3 look = p.getLookAngle();
		// The slash starts 0.55 blocks ahead of the eye and ends 3.2 blocks further along the look
		// vector.
		double x = eye.x + look.x * 0.55;
		double y = eye.y - 0.16 + look.y * 0.35;
		double z = eye.z + look.z * 0.55;

		WeaponVisualEffectId effect = animationSlashEffect(aurum,
				p.level().getRandom().nextInt(animationSlashCount(aurum)));
		int intensity = 6;
		int mask = 1 << effect.element().ordinal();
		// ANNIHILATING_ARC and CARNAGE_BERSERK live 11 ticks; every other slash lives 8.
		int life = (effect == WeaponVisualEffectId.ANNIHILATING_ARC
				|| effect == WeaponVisualEffectId.CARNAGE_BERSERK) ? 11 : 8;
		// About 85 degrees: the guillotine slash stands nearly upright.
		float guillotineTilt = 1.48F;
		playSlashVoice(p, effect);
		pushInstance(new VfxInstance(effect, 0, intensity, x, y, z,
				x + look.x * 3.2, y + look.y * 3.2, z + look.z * 3.2,
				p.getYRot(), p.getXRot(),
				effect == WeaponVisualEffectId.GUILLOTINE_CLEAVE
						? guillotineTilt : (((sequence & 1) == 0) ? 0.36F : -0.34F),
				life, System.nanoTime(), mask));
	}

	/**
	 * Plays the attack sweep sound plus an element-specific layer, both with the same small per-swing pitch jitter.
	 */
	private static void playSlashVoice(Player p, WeaponVisualEffectId effect) {
		if (p == null || effect == null) return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		DeepElement element = effect.element();

		float volume = 0.34F;
		float pitch = 1.0F;
		SoundEvent layer = null;
		float layerVolume = 0.0F;
		float layerPitch = 1.0F;
		switch (element) {
			case FIRE -> { pitch = 1.08F; layer = SoundEvents.FIRE_EXTINGUISH; layerVolume = 0.22F; layerPitch = 1.45F; }
			case CHAOS -> { volume = 0.32F; pitch = 0.66F; layer = SoundEvents.AMETHYST_BLOCK_RESONATE; layerVolume = 0.26F; layerPitch = 1.62F; }
			case POISON -> { volume = 0.30F; pitch = 0.88F; layer = SoundEvents.SLIME_BLOCK_BREAK; layerVolume = 0.24F; layerPitch = 1.15F; }
			case LIGHT -> { pitch = 1.18F; layer = SoundEvents.AMETHYST_BLOCK_CHIME; layerVolume = 0.22F; layerPitch = 1.40F; }
			case THUNDER -> { volume = 0.34F; pitch = 1.22F; layer = SoundEvents.AMETHYST_BLOCK_CHIME; layerVolume = 0.26F; layerPitch = 1.75F; }
			case WIND -> { volume = 0.38F; pitch = 1.30F; layer = SoundEvents.WOOL_BREAK; layerVolume = 0.18F; layerPitch = 1.60F; }
			case METAL -> { volume = 0.34F; pitch = 1.12F; layer = SoundEvents.ANVIL_LAND; layerVolume = 0.16F; layerPitch = 1.85F; }
			case BLOOD -> { volume = 0.36F; pitch = 0.82F; layer = SoundEvents.HONEY_BLOCK_BREAK; layerVolume = 0.24F; layerPitch = 0.70F; }
			case EARTH -> { volume = 0.34F; pitch = 0.74F; layer = SoundEvents.ROOTED_DIRT_BREAK; layerVolume = 0.30F; layerPitch = 0.85F; }
			case SHADOW -> { volume = 0.28F; pitch = 0.70F; layer = SoundEvents.SOUL_SAND_BREAK; layerVolume = 0.30F; layerPitch = 0.80F; }
			case VOID -> { volume = 0.30F; pitch = 0.62F; layer = SoundEvents.AMETHYST_BLOCK_BREAK; layerVolume = 0.26F; layerPitch = 0.58F; }
			case WATER -> { volume = 0.30F; pitch = 0.95F; layer = SoundEvents.BUCKET_EMPTY; layerVolume = 0.20F; layerPitch = 1.35F; }
			default -> { layer = SoundEvents.GRASS_BREAK; layerVolume = 0.16F; layerPitch = 1.05F; }
		}
		// A single wobble in [0.96, 1.04) scales both sounds, so they stay in tune. A fire sweep
		// plays between about 1.04 and 1.12.
		float wobble = 0.96F + level.getRandom().nextFloat() * 0.08F;
		try {
			level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(),
					SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, volume, pitch * wobble, false);
			if (layer != null && layerVolume > 0.0F) {
				level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(),
						layer, SoundSource.PLAYERS, layerVolume, layerPitch * wobble, false);
			}
		} catch (Throwable ignored) {
			// Sound playback failures are ignored.
		}
	}

	/**
	 * Aura effect of an animation family: its first slash variant, or null without a family.
	 */
	public static WeaponVisualEffectId animationAuraEffect(String aurum) {
		// An empty family name counts as no family.
		if (aurum == null || aurum.isEmpty()) return null;
		return animationSlashEffect(aurum, 0);
	}

	private static int animationSlashCount(String aurum) {
		// The name is canonicalised first, so aliases of blood, void and chaos also get 5
		// variants; every other family gets 3.
		return "blood".equals(AnimFamily.canonical(aurum))
				|| "void".equals(AnimFamily.canonical(aurum))
				|| "chaos".equals(AnimFamily.canonical(aurum)) ? 5 : 3;
	}

}
