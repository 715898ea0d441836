package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();

	private record MovementHold(long expires, double x, double y, double z, boolean previousNoAi,
			boolean fullStun, double releaseY, long started, double burialDepth) {}

	private static final Set<Integer> INTERNAL_SIGNATURE_DAMAGE = new HashSet<>();

	private record ArcBladeHit(int entityId, int bladeId) {}

	private record ArcBladePose(double x, double y, double z) {}


	private static void tickArcBlades(ServerLevel level, int attackerId, double x, double y, double z, double dirX, double dirZ, int age, float amount, float scale, Set<ArcBladeHit> hitIds, long holdExpiry, Set<Integer> metalHeld) {
		// The effect runs on a 96-tick timeline. Charge eases over t 0.02–0.28, release over
		// 0.3125–0.4225 (from age 30), and counter over 0.43–0.53.
		double t = age / 96.0;
		double previousT = Math.max(0.0, (age - 1) / 96.0);
		double charge = contactEaseInOut((t - 0.02) / 0.26);
		double release = contactEaseOut((t - 0.3125) / 0.11);
		double counter = contactEaseOut((t - 0.43) / 0.10);
		List<LivingEntity> targets = metalContactTargets(level, attackerId, x, y, z, 6.0 * scale);
		Set<Integer> hitTargets = new HashSet<>();

		// Two stacked core spheres that grow with the charge.
		if (t >= 0.04 && t <= 0.47) {
			double coreRadius = 0.95 + charge * 0.45;
			for (int core = 0; core < 2; core++) {
				double coreY = y + (0.35 + core * 0.32) * scale;
				for (LivingEntity target : targets) {
					if (bladePointHit(target, x, coreY, z, coreRadius, 0.72, scale)
							&& hurtArcBladeContact(level, attackerId, target, amount, 3000 + core, hitIds))
						hitTargets.add(target.getId());
				}
			}
		}

		// First sweep: every blade is tested along its path since the previous tick.
		if (t >= 0.02 && t <= 0.46) {
			// The blade id ranges stay disjoint (0–115, 1000–1095, 2000–2079, cores 3000–3001)
			// because hits are tracked per entity and blade id in hitIds.
			for (int bladeId = 0; bladeId < 116; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				// Before the phase is active on the previous tick, the sweep uses the current pose
				// for both ends. This way a blade is never swept in from a pose it did not have.
				ArcBladePose previous = previousT >= 0.02
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Released blades.
		if (release > 0.0 && t < 0.47) {
			for (int bladeId = 1000; bladeId < 1096; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				ArcBladePose previous = previousT > 0.3125
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Counter pass.
		if (counter > 0.0 && t < 0.59) {
			for (int bladeId = 2000; bladeId < 2080; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				ArcBladePose previous = previousT > 0.43
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Each target hit this tick is pushed once, no matter how many blades or cores touched it.
		for (LivingEntity target : targets) {
			if (hitTargets.contains(target.getId()))
				pushArcContact(target, x, z, dirX, dirZ, scale, holdExpiry, metalHeld);
		}
	}


	private static boolean tryMetalHold(LivingEntity target, long expiry, boolean fullStun) {
		// Bosses are never held, and a target already holding returns false instead of being held
		// again.
		if (!(target instanceof Enemy) || target.getType() == EntityType.ENDER_DRAGON
				|| target.getType() == EntityType.WITHER || target.getType() == EntityType.WARDEN
				|| MOVEMENT_HOLDS.containsKey(target.getId()))
			return false;
		applyMovementHold(target, expiry, fullStun);
		return true;
	}

	private static boolean hurtMetalEntity(ServerLevel sl, LivingEntity attacker, LivingEntity target, float amount,
			boolean sharp) {
		// The negated comparison also rejects a NaN amount.
		if (!target.isAlive() || target.level() != sl || !(amount > 0.0F))
			return false;
		if (!sharp)
			return hurtWithCapturedWeapon(sl, attacker == null ? -1 : attacker.getId(), target, amount);
		// Sharp hits use magic damage, with the attacker as both the direct and the indirect
		// source when one is known.
		DamageSource source = attacker != null ? sl.damageSources().indirectMagic(attacker, attacker)
				: sl.damageSources().magic();
		// The id is in the set only while this hurt call runs. The finally block removes it even
		// if hurt throws.
		INTERNAL_SIGNATURE_DAMAGE.add(target.getId());
		try {
			// Clearing invulnerableTime lets this hit land even if the target was hit moments ago.
			target.invulnerableTime = 0;
			return target.hurt(source, amount);
		} finally {
			INTERNAL_SIGNATURE_DAMAGE.remove(target.getId());
		}
	}

	private static void metalSound(ServerLevel sl, double x, double y, double z, int now, int delay,
			SoundEvent sound, float volume, float pitch) {
		TestProcedure.schedule(sl, now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}

	private static void scheduleEarthSoundtrack(ServerLevel sl, LivingEntity target, WeaponVisualEffectId fx) {
		int now = TestProcedure.currentTick(sl);
		double x = target.getX(), y = target.getY(), z = target.getZ();
		if (fx == WeaponVisualEffectId.TITAN_GRASP) {
			earthSound(sl, x, y, z, now, 0, SoundEvents.WARDEN_EMERGE, .72f, .4583333f);
			earthSound(sl, x, y, z, now, 8, SoundEvents.WARDEN_EMERGE, .88f, .82f);
			earthSound(sl, x, y, z, now, 10, SoundEvents.GRASS_BREAK, .62f, .58f);
			// The rooted dirt cues play at 120, 160, 200, 240 and 280. The last cue at 312 matches
			// the Titan hold release.
			for (int delay = 120; delay < 312; delay += 40)
				earthSound(sl, x, y, z, now, delay, SoundEvents.ROOTED_DIRT_BREAK, .2f, .5f);
			earthSound(sl, x, y, z, now, 312, SoundEvents.GRASS_BREAK, .44f, .82f);
		} else if (fx == WeaponVisualEffectId.SEISMIC_TECTONIC) {
			earthSound(sl, x, y, z, now, 0, SoundEvents.WARDEN_EMERGE, .64f, .4583333f);
			earthSound(sl, x, y, z, now, 4, SoundEvents.GRASS_BREAK, .68f, .54f);
			earthSound(sl, x, y, z, now, 12, SoundEvents.GENERIC_EXPLODE.value(), .4f, .7f);
			earthSound(sl, x, y, z, now, 30, SoundEvents.ROOTED_DIRT_BREAK, .34f, .62f);
		} else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
			// Sounds start when the rally freeze ends and the entities are launched.
			earthSound(sl, x, y, z, now, 80, SoundEvents.GENERIC_EXPLODE.value(), .56f, .58f);
			earthSound(sl, x, y, z, now, 80, SoundEvents.GRASS_BREAK, .72f, .52f);
			earthSound(sl, x, y, z, now, 80, SoundEvents.WARDEN_STEP, .52f, .64f);
			earthSound(sl, x, y, z, now, 90, SoundEvents.WARDEN_STEP, .34f, .72f);
			earthSound(sl, x, y, z, now, 100, SoundEvents.ROOTED_DIRT_BREAK, .4f, .76f);
			earthSound(sl, x, y, z, now, 110, SoundEvents.GRASS_BREAK, .26f, .5f);
		}
	}

	private static void earthSound(ServerLevel sl, double x, double y, double z, int now, int delay,
			SoundEvent sound, float volume, float pitch) {
		TestProcedure.schedule(sl, now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}

	private static void applyTitanGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		long gameNow = sl.getGameTime();
		long holdEndGame = gameNow + 312L;
		int scheduleNow = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		double originalY = target.getY();
		applyMovementHold(target, holdEndGame, true, originalY, originalY, gameNow, 3.0);

		// Small damage pulses while this hold is still the active one.
		float pulseDamage = Mth.clamp(Math.max(0.0F, weaponDamage) * 0.02F, 0.04F, 0.2F);
		for (int delay = 112; delay < 312; delay += 10) {
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				// A pulse only hurts while the hold carries this call's expiry. After a release,
				// or once another hold replaces it, the remaining pulses do nothing.
				if (hold == null || hold.expires() != holdEndGame)
					return;
				hurtWithCapturedWeapon(sl, attackerId, target, pulseDamage);
			});
		}

		TestProcedure.schedule(sl, scheduleNow + 312, () -> releaseMovementHold(target, holdEndGame));
	}

	private static void applyRallyGameplay(LivingEntity target, ServerLevel sl) {
		double x = target.getX(), y = target.getY(), z = target.getZ();
		double radius = 1.8;
		int scheduleNow = TestProcedure.currentTick(sl);
		long gameNow = sl.getGameTime();
		// The freeze expiry is one tick past the release task at +80. The rally sounds also start
		// at +80.
		long freezeExpiry = gameNow + 81L;
		List<LivingEntity> rallied = new ArrayList<>();
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
			// Any live Mob inside the sphere is frozen and launched, hostile or not. Only Enemy
			// mobs get 600 ticks of Weakness.
			if (!candidate.isAlive() || candidate.distanceToSqr(x, y, z) > radius * radius || !(candidate instanceof Mob))
				continue;
			if (candidate instanceof Enemy)
				candidate.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0, false, true, true));
			rallied.add(candidate);
			applyMovementHold(candidate, freezeExpiry, true);
		}
		TestProcedure.schedule(sl, scheduleNow + 80, () -> {
			for (LivingEntity entity : rallied) {
				if (!entity.isAlive() || entity.level() != sl)
					continue;
				MovementHold hold = MOVEMENT_HOLDS.get(entity.getId());
				// Only entities still under this rally's own freeze are released and launched. An
				// entity re-held by something else stays put.
				if (hold != null && hold.expires() == freezeExpiry) {
					releaseMovementHold(entity, freezeExpiry);
					launchRallyEntity(entity);
				}
			}
		});
	}

	/**
	 * Computed once when the class loads. It uses no other static field, so the declaration order
	 * does not matter.
	 */
	private static final double RALLY_LAUNCH_VELOCITY = upwardVelocityForHeight(30.0);

	private static void launchRallyEntity(LivingEntity entity) {
		entity.setDeltaMovement(0.0, RALLY_LAUNCH_VELOCITY, 0.0);
		// Clearing fall distance at launch drops any fall built up before it. hurtMarked makes the
		// new velocity reach the client.
		entity.fallDistance = 0.0F;
		entity.hurtMarked = true;
	}

	// Binary search for the upward velocity whose simulated apex (gravity 0.08, drag 0.98 per tick)
	// reaches the wanted height.
	private static double upwardVelocityForHeight(double wantedHeight) {
		double low = 0.0;
		double high = 5.0;
		for (int iteration = 0; iteration < 32; iteration++) {
			double middle = (low + high) * 0.5;
			double velocity = middle;
			double height = 0.0;
			double apex = 0.0;
			// The tick cap bounds the simulation even for a start speed that never turns downward
			// in time.
			for (int tick = 0; tick < 200 && velocity > 0.0; tick++) {
				height += velocity;
				apex = Math.max(apex, height);
				velocity = (velocity - 0.08) * 0.98;
			}
			if (apex < wantedHeight)
				low = middle;
			else
				high = middle;
		}
		// Returning the upper bound means the simulated apex is never below the wanted height.
		// Targets above what a start speed of 5.0 reaches get 5.0.
		return high;
	}

	private static void applySeismicToNearbyEnemies(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		double x = target.getX(), y = target.getY(), z = target.getZ();
		double radius = 2.0;
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
			if (!(candidate instanceof Enemy) || !candidate.isAlive()
					|| candidate.distanceToSqr(x, y, z) > radius * radius)
				continue;
			applySeismicGameplay(attacker, candidate, sl, weaponDamage);
		}
	}

	private static void applySeismicGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		long gameNow = sl.getGameTime();
		long holdEndGame = gameNow + 112L;
		int scheduleNow = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		double originalY = target.getY();
		applyMovementHold(target, holdEndGame, true, originalY - 1.0, originalY);

		// For example, weapon damage 5 gives 0.15 per pulse, and 10 or more hits the 0.3 cap.
		// Pulses run at 6, 12 … 108, which is 18 pulses.
		float pulseDamage = Mth.clamp(Math.max(0.0F, weaponDamage) * 0.03F, 0.06F, 0.3F);
		for (int delay = 6; delay < 112; delay += 6) {
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				if (hold == null || hold.expires() != holdEndGame)
					return;
				hurtWithCapturedWeapon(sl, attackerId, target, pulseDamage);
			});
		}

		TestProcedure.schedule(sl, scheduleNow + 112, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
			// Another hold now owns the target, so skip the release and the slowness. If no hold
			// is left at all, slowness is still applied.
			if (hold != null && hold.expires() != holdEndGame)
				return;
			if (hold != null)
				releaseMovementHold(target, holdEndGame);
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 2, false, true, true));
		});
	}

	private static void applyWaterGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
			float weaponDamage) {
		// This returns without effect for a null effect or target, or when the target is not on a
		// server level. Negative weapon damage counts as 0.
		if (fx == null || target == null || !(target.level() instanceof ServerLevel sl))
			return;
		float damage = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.HYDRO_TIDAL_SURGE)
			applySurgeGameplay(attacker, target, sl, damage);
		else if (fx == WeaponVisualEffectId.ABYSSAL_MAELSTROM)
			applyMaelstromGameplay(attacker, target, sl, damage);
		else if (fx == WeaponVisualEffectId.PERMAFROST_RIME)
			applyRimeGameplay(attacker, target, sl, damage);
	}
}
