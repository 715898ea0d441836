package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();
	private static final Map<Integer, SoulHold> SOUL_HOLDS = new ConcurrentHashMap<>();

	private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();

	private static final Map<Integer, SurgeRide> SURGE_RIDES = new ConcurrentHashMap<>();

	private record UmbralMark(int stacks, long expires) {
	}

	private static final Map<Integer, UmbralMark> UMBRAL_MARKS = new ConcurrentHashMap<>();

	private record SkyTheft(long originalDayTime, long startedAt, long endsAt) {
	}

	private static final Map<String, SkyTheft> ECLIPSE_SKY = new ConcurrentHashMap<>();

	private record EclipseDome(double x, double y, double z, double radius, long burnFrom, long expires, int attackerId,
			float burn, Set<Integer> captives) {
	}

	private static final Map<String, EclipseDome> ECLIPSE_DOMES = new ConcurrentHashMap<>();

	private static boolean eclipsePrey(LivingEntity e, int attackerId) {
		if (e == null || !e.isAlive())
			return false;
		// A negative attacker id means there is no attacker to exclude.
		if (attackerId >= 0 && e.getId() == attackerId)
			return false;
		if (e instanceof Player p)
			return !p.isCreative() && !p.isSpectator();
		if (e instanceof TamableAnimal tame && tame.isTame())
			return false;
		if (e instanceof Enemy)
			return true;
		// A non-hostile mob counts as prey only while it has a target.
		return e instanceof Mob mob && mob.getTarget() != null;
	}

	/**
	 * All prey inside the vertical cylinder around (cx,cz) within the given
	 * vertical reach.
	 */
	private static List<LivingEntity> eclipseVictims(ServerLevel sl, double cx, double cy, double cz, double radius,
			double halfHeight, int attackerId) {
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(cx - radius, cy - halfHeight, cz - radius, cx + radius, cy + halfHeight, cz + radius))) {
			if (!eclipsePrey(candidate, attackerId))
				continue;
			double ddx = candidate.getX() - cx;
			double ddz = candidate.getZ() - cz;
			// The box is only a prefilter; this keeps candidates inside the circle around the
			// centre.
			if (ddx * ddx + ddz * ddz > radius * radius)
				continue;
			out.add(candidate);
		}
		return out;
	}

	/**
	 * Per-target dome handling: captives burn every 10 ticks, and a captive that
	 * leaves the dome is put back onto its shell unless another hold controls it.
	 */
	private static void tickEclipseCage(LivingEntity target) {
		if (ECLIPSE_DOMES.isEmpty())
			return;
		if (!(target.level() instanceof ServerLevel sl))
			return;
		String dim = sl.dimension().location().toString();
		long now = sl.getGameTime();
		int id = target.getId();
		for (Map.Entry<String, EclipseDome> entry : ECLIPSE_DOMES.entrySet()) {
			EclipseDome dome = entry.getValue();
			// Expired domes are pruned by whichever target ticks first; removing entries while
			// iterating a ConcurrentHashMap is allowed.
			if (now >= dome.expires()) {
				ECLIPSE_DOMES.remove(entry.getKey());
				continue;
			}
			// Dome keys begin with the dimension name and a pipe, so domes in other dimensions are
			// skipped; before burnFrom a dome neither burns nor holds.
			if (!entry.getKey().startsWith(dim + "|") || now < dome.burnFrom())
				continue;
			if (!eclipsePrey(target, dome.attackerId()))
				continue;

			// Distance from the dome centre to the middle of the target's body.
			double dx = target.getX() - dome.x();
			// Distance is measured to the middle of the body, so tall and short mobs meet the
			// shell at the same point; the snap below subtracts the half height again to get a
			// feet position.
			double dy = target.getY() + target.getBbHeight() * 0.5 - dome.y();
			double dz = target.getZ() - dome.z();
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			boolean inside = dist <= dome.radius();
			// Once inside, a target stays a captive of this dome for its whole life.
			if (inside)
				dome.captives().add(id);
			else if (!dome.captives().contains(id))
				continue; // outside and not a captive
			// Burns are counted from burnFrom, so the first lands on that tick, then every 10
			// ticks: burnFrom 100 burns at 100, 110, 120.
			if ((now - dome.burnFrom()) % 10L == 0L) {
				hurtWithCapturedWeapon(sl, dome.attackerId(), target, dome.burn());
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.55,
						target.getZ(), 4, 0.22, 0.32, 0.22, 0.012);
			}
			// Other holds own the target's position outright.
			if (MOVEMENT_HOLDS.containsKey(id) || SOUL_HOLDS.containsKey(id) || WIND_HOLDS.containsKey(id)
					|| SURGE_RIDES.containsKey(id))
				return;
			// The snap lands 0.45 inside the shell so the target counts as inside next tick.
			// Example: radius 6 gives limit 5.55; a target at distance 7 is scaled by k = 5.55 / 7
			// ≈ 0.79.
			double limit = dome.radius() - 0.45;
			// The tiny-distance check keeps the division below from dividing by zero.
			if (dist <= limit || dist < 1.0E-3)
				return; // inside is free
			// Outside: brought back to the shell in a single move.
			double k = limit / dist;
			double nx = dome.x() + dx * k;
			double ny = dome.y() + dy * k - target.getBbHeight() * 0.5;
			double nz = dome.z() + dz * k;
			Vec3 v = target.getDeltaMovement();
			double ux = dx / dist, uy = dy / dist, uz = dz / dist;
			// Outward speed along the centre-to-target direction; removing 1.25 times it flips it
			// slightly inward, e.g. 0.4 outward becomes 0.1 inward.
			double out = v.x * ux + v.y * uy + v.z * uz;
			if (out > 0) {
				target.setDeltaMovement(v.x - ux * out * 1.25, v.y - uy * out * 1.25, v.z - uz * out * 1.25);
				target.hasImpulse = true;
			}
			// Clears fall distance gathered before the move so it does not carry past the
			// teleport.
			target.fallDistance = 0;
			if (target instanceof ServerPlayer sp) {
				// Players are moved through their connection and sent their new motion, so the
				// client sees both the position and the velocity change.
				sp.connection.teleport(nx, ny, nz, sp.getYRot(), sp.getXRot());
				sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
			} else {
				target.teleportTo(nx, ny, nz);
			}
			PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, nx, ny + target.getBbHeight() * 0.5, nz, 5, 0.14, 0.22,
					0.14, 0.02);
			PixelFx.send(sl, ParticleTypes.PORTAL, nx, ny + target.getBbHeight() * 0.5, nz, 7, 0.2, 0.3, 0.2, 0.06);
			// The sound plays only on every eighth game tick, whatever the pull rate.
			if (now % 8L == 0L)
				sl.playSound(null, nx, ny, nz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.35F, 1.45F);
			// Only the first dome that holds this target acts per call; later domes are not
			// checked this tick.
			return;
		}
	}

	/**
	 * Sets the sky to night for the given duration. Refreshing an existing theft
	 * keeps the original day-time baseline and only ever extends the end; a
	 * shorter theft never cuts the night short.
	 */
	private static void stealSky(ServerLevel sl, int durationTicks) {
		String key = sl.dimension().location().toString();
		long gameNow = sl.getGameTime();
		long ends = gameNow + durationTicks;
		// An atomic compute keeps the first baseline. Example: a theft ending at 500, refreshed at
		// 400 for 50 ticks (ends 450), is kept unchanged.
		ECLIPSE_SKY.compute(key, (k, cur) -> cur == null
				? new SkyTheft(sl.getDayTime(), gameNow, ends)
				: cur.endsAt() >= ends ? cur
						: new SkyTheft(cur.originalDayTime(), cur.startedAt(), ends));
		// Night is reapplied on every call, including refreshes that leave the theft unchanged.
		sl.setDayTime(18000L);
	}

	/** Gives the sky back only once its theft has ended. */
	private static void returnSky(ServerLevel sl) {
		String key = sl.dimension().location().toString();
		SkyTheft theft = ECLIPSE_SKY.get(key);
		if (theft == null)
			return;
		if (sl.getGameTime() < theft.endsAt())
			return; // a longer eclipse still owns the night
		ECLIPSE_SKY.remove(key);
		// The clock resumes as if it had kept running: original 6000, started at 1000, returned at
		// 1600 gives 6600.
		sl.setDayTime(theft.originalDayTime() + (sl.getGameTime() - theft.startedAt()));
	}

	/** Reach of the grasp hand for a given pull strength. */
	private static double graspHandDistance(double pull) {
		// Pull 0 reaches 0.54 blocks, pull 1 reaches 6.3.
		return 0.54 + 5.76 * pull;
	}

	/**
	 * Add marks to a victim; at 4 they collapse and the marks are cleared.
	 * Returns the stacks now held.
	 */
	private static int addUmbralMark(ServerLevel sl, LivingEntity victim, int stacks, int attackerId) {
		if (victim == null || !victim.isAlive() || stacks <= 0)
			return 0;
		int id = victim.getId();
		int now = TestProcedure.currentTick(sl);
		// Expired marks are pruned only once the map holds more than 256 entries.
		if (UMBRAL_MARKS.size() > 256)
			UMBRAL_MARKS.values().removeIf(m -> m.expires() <= now);
		UmbralMark prior = UMBRAL_MARKS.get(id);
		// An expired mark counts as zero stacks.
		int had = prior != null && prior.expires() > now ? prior.stacks() : 0;
		int total = had + stacks;
		// Example: 2 held plus 3 new collapses with all 5 stacks, for 6.5 damage.
		if (total >= 4) {
			UMBRAL_MARKS.remove(id);
			collapseMark(sl, victim, attackerId, total);
			return 0;
		}
		// Each new stack resets the 160-tick expiry for the whole mark.
		UMBRAL_MARKS.put(id, new UmbralMark(total, now + 160));
		PixelFx.send(sl, ParticleTypes.SCULK_SOUL, victim.getX(), victim.getY() + victim.getBbHeight() * 0.8,
				victim.getZ(), 3 + total * 2, 0.26, 0.34, 0.26, 0.012);
		return total;
	}

	/**
	 * Lengthens a control duration by 35% per active mark stack on the victim.
	 * Unmarked targets pass through untouched.
	 */
	private static int markedDuration(ServerLevel sl, LivingEntity victim, int baseTicks) {
		if (victim == null)
			return baseTicks;
		UmbralMark mark = UMBRAL_MARKS.get(victim.getId());
		if (mark == null || mark.expires() <= TestProcedure.currentTick(sl))
			return baseTicks;
		// Example: 2 stacks on a 40-tick base gives 40 × 1.7 = 68 ticks.
		return Math.round(baseTicks * (1f + 0.35f * mark.stacks()));
	}

	private static void collapseMark(ServerLevel sl, LivingEntity victim, int attackerId, int stacks) {
		double vx = victim.getX(), vy = victim.getY() + victim.getBbHeight() * 0.55, vz = victim.getZ();
		hurtWithCapturedWeapon(sl, attackerId, victim, 1.3f * stacks);
		victim.addEffect(new MobEffectInstance(
				MobEffects.BLINDNESS, 70, 0, true, false));
		victim.addEffect(new MobEffectInstance(
				MobEffects.WEAKNESS, 110, 0, true, false));
		sl.playSound(null, vx, vy, vz, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.5f, 1.45f);
		PixelFx.send(sl, ParticleTypes.SQUID_INK, vx, vy, vz, 40, 0.55, 0.6, 0.55, 0.06);
		PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, vx, vy, vz, 16, 0.42, 0.5, 0.42, 0.04);
		broadcastNear(sl, (float) vx, (float) vy, (float) vz, WeaponVisualEffectId.WITHER_SHADOW_RIFT.id, 1, 3,
				(float) vx, (float) vy, (float) vz, (float) vx, (float) vy, (float) vz, 0, 0.4f);
	}

	/**
	 * State of the blood link between attacker and target: 0 = within 9 blocks,
	 * 1 = stretched beyond that, 2 = broken (missing, dead or in another level).
	 */
	private static int bloodLinkState(LivingEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || !attacker.isAlive() || !target.isAlive())
			return 2;
		if (attacker.level() != target.level())
			return 2;
		// 81 is 9 squared; comparing squared distances avoids a square root.
		return attacker.distanceToSqr(target) <= 81.0 ? 0 : 1;
	}

	/**
	 * The link breaks: the target takes a burst of damage and starts bleeding.
	 */
	private static void bloodLinkSnap(ServerLevel sl, LivingEntity attacker, LivingEntity target, int attackerId,
			float base) {
		if (target == null || !target.isAlive())
			return;
		double vx = target.getX(), vy = target.getY() + target.getBbHeight() * 0.55, vz = target.getZ();
		sl.playSound(null, vx, vy, vz, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.85f, 0.7f);
		sl.playSound(null, vx, vy, vz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.7f, 0.95f);
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, vx, vy, vz, 30, 0.7, 0.55, 0.7, 0.09);
		PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, vx, vy, vz, 10, 0.4, 0.35, 0.4, 0.05);
		bloodHurt(sl, attackerId, target, base * 0.45f);
		// Two stacks at 11% of base each, every 10 ticks for up to 60 ticks, cut short by the
		// attacker's Blood Wall.
		addBleedUntil(sl, target, 2, attackerId, base * 0.11f, sl.getGameTime() + 60L, 10);
		if (attacker != null && attacker.isAlive())
			sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.CHAIN_BREAK,
					SoundSource.PLAYERS, 0.45f, 1.1f);
	}

	/** Blood-red dust particles used for wounds and bleeds. */
	private static final DustParticleOptions BLOOD_DUST =
			new DustParticleOptions(
					new Vector3f(0.64f, 0.02f, 0.05f), 1.35f);
	private static final DustParticleOptions BLOOD_DUST_DARK =
			new DustParticleOptions(
					new Vector3f(0.31f, 0.01f, 0.03f), 1.7f);

	/**
	 * Cosmetic blood: a ring of dust around the victim's body, spread by the seed,
	 * plus a dark splash at its feet.
	 */
	private static void bloodDrops(ServerLevel sl, LivingEntity victim, int intensity, long seed) {
		if (sl == null || victim == null)
			return;
		double vx = victim.getX();
		double vz = victim.getZ();
		double w = Math.max(0.35, victim.getBbWidth());
		double h = Math.max(0.6, victim.getBbHeight());
		// Ring size is kept between 4 and 18; intensity 7 or more gives 18.
		int ring = Math.max(4, Math.min(18, 4 + intensity * 2));
		for (int i = 0; i < ring; i++) {
			double ang = (i + (seed % 11L) * 0.09) / ring * Math.PI * 2.0;
			double rr = w * (0.42 + 0.34 * (((i * 37 + seed) % 11L) / 10.0));
			PixelFx.send(sl, BLOOD_DUST, vx + Math.cos(ang) * rr,
					victim.getY() + h * (0.18 + 0.58 * (((i * 53 + seed) % 13L) / 12.0)),
					vz + Math.sin(ang) * rr, 1, 0.015, 0.015, 0.015, 0.0);
		}
		PixelFx.send(sl, BLOOD_DUST_DARK, vx, victim.getY() + 0.07, vz, 2 + intensity,
				w * 0.55, 0.03, w * 0.55, 0.0);
	}

	private static boolean bloodHurt(ServerLevel sl, int attackerId, LivingEntity victim, float amount) {
		boolean hit = hurtWithCapturedWeapon(sl, attackerId, victim, amount);
		if (hit && sl != null && victim != null) {
			// Drop weight runs from 2 to 9; 4 damage gives 2 + 3 = 5.
			int weight = 2 + (int) Math.min(7.0f, Math.max(0.0f, amount) * 0.85f);
			bloodDrops(sl, victim, weight, sl.getGameTime() * 31L + victim.getId());
		}
		return hit;
	}

	/** A bleed that never outlasts the attacker's Blood Wall deadline. */
	private static void addBleedUntil(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, long deadline, int periodTicks) {
		if (sl == null)
			return;
		// Periods below 2 ticks are raised to 2.
		int period = Math.max(2, periodTicks);
		long limit = bloodDeadline(attackerId, deadline);
		long remaining = limit - sl.getGameTime();
		// A bleed that would end before its first wound is not added.
		if (remaining < period)
			return;
		addBleed(sl, victim, stacks, attackerId, perStack, (int) remaining, period);
	}

	private record Bleed(int stacks, int attackerId, long expires, long nextTick, float perStack, int period) {
	}

	private static final Map<Integer, Bleed> BLEEDS = new ConcurrentHashMap<>();

	// attackerId -> the game tick at which that caster's blood effects end.
	private static final Map<Integer, Long> BLOOD_END = new ConcurrentHashMap<>();

	private static void setBloodWall(int attackerId, long end) {
		if (attackerId < 0) return;
		// Keeps the later end, so a shorter wall never cuts an existing one short.
		BLOOD_END.merge(attackerId, end, Math::max);
	}

	private static long bloodDeadline(int attackerId, long wanted) {
		if (attackerId < 0) return wanted;
		Long wall = BLOOD_END.get(attackerId);
		return wall == null ? wanted : Math.min(wanted, wall);
	}

	/** True once the caster's Blood Wall has run its course; the entry is then removed. */
	private static boolean bloodExpired(ServerLevel sl, int attackerId) {
		if (attackerId < 0) return false;
		Long wall = BLOOD_END.get(attackerId);
		if (wall == null) return false;
		if (sl.getGameTime() < wall) return false;
		BLOOD_END.remove(attackerId);
		return true;
	}

	private record BloodPool(String dimension, double x, double y, double z, double radius, long expires,
			long nextBite, int attackerId, float perBite) {
	}

	private static final Map<Integer, BloodPool> BLOOD_POOLS = new ConcurrentHashMap<>();
	private static int bloodPoolSequence = 0;

	/** Bleed with the default 10-tick wound cadence. */
	private static void addBleed(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, int durationTicks) {
		addBleed(sl, victim, stacks, attackerId, perStack, durationTicks,
				BLEED_PERIOD);
	}

	private static final int BLEED_PERIOD = 10;
	private static final float BLEED_DRAIN_SHARE = 0.42f;

	private static void addBleed(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, int durationTicks, int periodTicks) {
		if (victim == null || !victim.isAlive() || stacks <= 0)
			return;
		long now = sl.getGameTime();
		Bleed previous = BLEEDS.get(victim.getId());
		int total = stacks;
		float unit = perStack;
		if (previous != null && previous.expires() > now) {
			// Stacks are capped at 5, and the stronger per-stack damage is kept.
			total = Math.min(5, previous.stacks() + stacks);
			unit = Math.max(previous.perStack(), perStack);
		} else {
			total = Math.min(5, stacks);
		}
		// An active bleed keeps the faster of the two periods and its pending tick.
		int period = Math.max(2, periodTicks);
		if (previous != null && previous.expires() > now)
			period = Math.min(period, previous.period());
		// Refreshing keeps the pending wound tick, so reapplying never delays the next hit.
		long next = previous != null && previous.expires() > now ? previous.nextTick() : now + period;
		long expiry = now + durationTicks;
		// Expiry is only ever extended, never shortened.
		if (previous != null && previous.expires() > expiry)
			expiry = previous.expires();
		BLEEDS.put(victim.getId(), new Bleed(total, attackerId, expiry, next, unit, period));
		PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
				victim.getZ(), 2 + total, victim.getBbWidth() * 0.35, victim.getBbHeight() * 0.3,
				victim.getBbWidth() * 0.35, 0.01);
		bloodDrops(sl, victim, 2 + total, now);
	}

	private static int bleedStacks(ServerLevel sl, LivingEntity victim) {
		if (victim == null)
			return 0;
		Bleed bleed = BLEEDS.get(victim.getId());
		return bleed != null && bleed.expires() > sl.getGameTime() ? bleed.stacks() : 0;
	}

	/** Applies a target's periodic bleed damage and heals the attacker with part of it. */
	private static void tickBleed(LivingEntity target) {
		if (target == null)
			return;
		Bleed bleed = BLEEDS.get(target.getId());
		if (bleed == null)
			return;
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		long now = sl.getGameTime();
		// The bleed ends with the target, its own expiry, or the attacker's Blood Wall.
		if (!target.isAlive() || now >= bleed.expires() || bloodExpired(sl, bleed.attackerId())) {
			BLEEDS.remove(target.getId());
			return;
		}
		if (now < bleed.nextTick())
			return;

		// Horizontal movement makes the wound bleed harder, up to 2.5x.
		Vec3 motion = target.getDeltaMovement();
		double speed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		// Full effort is reached at 0.22 blocks per tick; 0.11 gives 1.75.
		float effort = 1f + 1.5f * (float) Math.min(1.0, speed / 0.22);
		// Example: 1.0 per stack, 3 stacks, full effort deals 7.5.
		float amount = bleed.perStack() * bleed.stacks() * effort;
		double vx = target.getX(), vy = target.getY() + target.getBbHeight() * 0.45, vz = target.getZ();
		// Without a known attacker the bleed deals generic damage.
		boolean hurt = bleed.attackerId() >= 0
				? hurtWithCapturedWeapon(sl, bleed.attackerId(), target, amount)
				: target.hurt(target.damageSources().generic(), amount);
		if (hurt && bleed.attackerId() >= 0
				&& sl.getEntity(bleed.attackerId()) instanceof LivingEntity drinker
				&& drinker.isAlive()) {
			// 42% of the wound goes to the attacker: 7.5 heals 3.15.
			float fed = amount * BLEED_DRAIN_SHARE;
			if (drinker.getHealth() < drinker.getMaxHealth())
				drinker.heal(fed);
			else {
				var existing = drinker.getEffect(MobEffects.ABSORPTION);
				// At full health each wound raises Absorption by one level up to 3, and the
				// duration resets to 120 ticks.
				int level = existing == null ? 0 : Math.min(3, existing.getAmplifier() + 1);
				drinker.addEffect(new MobEffectInstance(
						MobEffects.ABSORPTION, 120, level, true, true));
			}
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
					drinker.getX(), drinker.getY() + drinker.getBbHeight() * 0.7,
					drinker.getZ(), 2, 0.22, 0.25, 0.22, 0);
		}
		int particles = 2 + bleed.stacks() + (effort > 2.0f ? 4 : 0);
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, vx, vy, vz, particles,
				target.getBbWidth() * 0.32, target.getBbHeight() * 0.28, target.getBbWidth() * 0.32, 0);
		bloodDrops(sl, target, bleed.stacks() + (effort > 2.0f ? 3 : 1), now);
		if (effort > 2.0f) {
			PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, vx, vy, vz, 3, 0.3, 0.22, 0.3, 0.02);
			sl.playSound(null, vx, vy, vz, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 0.22f, 0.7f);
		}
		// Only the next tick is moved forward; stacks, expiry and damage are unchanged.
		BLEEDS.put(target.getId(), new Bleed(bleed.stacks(), bleed.attackerId(), bleed.expires(),
				now + bleed.period(), bleed.perStack(), bleed.period()));
	}

	private static void addBloodPool(ServerLevel sl, double x, double y, double z, double radius,
			int durationTicks, int attackerId, float perBite) {
		long now = sl.getGameTime();
		// Each pool gets a new key, so pools never replace each other.
		int key = ++bloodPoolSequence;
		BLOOD_POOLS.put(key, new BloodPool(sl.dimension().location().toString(), x, y, z,
				radius, now + durationTicks, now + 20L, attackerId, perBite));
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, x, y + 0.1, z, 28,
				radius * 0.45, 0.06, radius * 0.45, 0);
		sl.playSound(null, x, y, z, SoundEvents.MUD_PLACE, SoundSource.PLAYERS, 0.55f, 0.6f);
	}

}
