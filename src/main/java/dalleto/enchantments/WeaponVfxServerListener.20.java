package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	private record ShockZone(ServerLevel level, long expires, double cx, double cy, double cz, int attackerId, float tickDamage,
							 double radius) {
	}

	private static final List<ShockZone> SHOCK_ZONES = new CopyOnWriteArrayList<>();
	private static long LAST_SHOCK_ZONE_TICK = Long.MIN_VALUE;
	private static final Map<Integer, Long> SHOCK_COOLDOWN = new ConcurrentHashMap<>();

	private static void tickShockZones(Level level) {
		if (!(level instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		// The game-time check makes a repeat call within the same tick do nothing. The stamp is
		// one static shared by every level, so only the first level ticked at a given game time
		// gets past here.
		if (now == LAST_SHOCK_ZONE_TICK)
			return;
		LAST_SHOCK_ZONE_TICK = now;
		if (SHOCK_ZONES.isEmpty()) {
			// With no zones left, no cooldown can matter, so the map is emptied outright.
			if (!SHOCK_COOLDOWN.isEmpty())
				SHOCK_COOLDOWN.clear();
			return;
		}
		for (ShockZone z : SHOCK_ZONES) {
			if (now >= z.expires() && z.level() == sl) {
				sl.playSound(null, z.cx(), z.cy() + 0.3, z.cz(), SoundEvents.COPPER_BULB_TURN_OFF, SoundSource.PLAYERS, 0.5F,
						0.7F);
				sl.playSound(null, z.cx(), z.cy() + 0.3, z.cz(), SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 0.42F,
						1.3F);
			}
		}
		// Expired zones and zones of any other level are dropped in one pass, after the shutdown
		// sounds above have played for the expired zones of this level.
		SHOCK_ZONES.removeIf(z -> now >= z.expires() || z.level() != sl);
		if (!SHOCK_COOLDOWN.isEmpty())
			SHOCK_COOLDOWN.values().removeIf(until -> now >= until + 80L);
		for (ShockZone z : SHOCK_ZONES) {
			double rr = z.radius();
			if ((now & 3L) == 0L) {
				for (int k = 0; k < 3; k++) {
					// An exponent below 1 pushes sparks away from the centre. A roll of 0.25 lands
					// at about 0.37 of the radius, which is between linear (0.25) and area-uniform
					// (0.5).
					double r2 = rr * Math.pow(sl.random.nextDouble(), 0.72);
					double a2 = sl.random.nextDouble() * Math.PI * 2.0;
					PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, z.cx() + Math.cos(a2) * r2, z.cy() + 0.12, z.cz() + Math.sin(a2) * r2, 2, 0.06, 0.03, 0.06, 0.02);
				}
			}
			if (now % 15L == 0L) {
				double r2 = rr * Math.pow(sl.random.nextDouble(), 0.55);
				double a2 = sl.random.nextDouble() * Math.PI * 2.0;
				sl.playSound(null, z.cx() + Math.cos(a2) * r2, z.cy() + 0.25, z.cz() + Math.sin(a2) * r2, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.42F, 1.25F + sl.random.nextFloat() * 0.6F);
			}
			if (now % 47L == 0L) {
				sl.playSound(null, z.cx(), z.cy() + 0.4, z.cz(), SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.38F, 0.82F);
			}
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(z.cx() - rr, z.cy() - 1.0, z.cz() - rr, z.cx() + rr, z.cy() + 2.5, z.cz() + rr))) {
				if (!nt.isAlive())
					continue;
				// A negative attacker id means no entity is exempt.
				if (z.attackerId() >= 0 && nt.getId() == z.attackerId())
					continue;
				double ddx = nt.getX() - z.cx();
				double ddz = nt.getZ() - z.cz();
				double dist = Math.sqrt(ddx * ddx + ddz * ddz);
				if (dist > rr)
					continue;
				// The cooldown is keyed by entity id and shared by all zones, so an entity inside
				// overlapping zones still takes at most one hit every 20 ticks.
				Long until = SHOCK_COOLDOWN.get(nt.getId());
				if (until != null && now < until)
					continue;
				SHOCK_COOLDOWN.put(nt.getId(), now + 20L);
				// Damage falls from full at the centre to 15% at the edge. With tickDamage 4 at
				// half the radius, fall is 0.5 and the damage is 4 × 0.575 = 2.3.
				float fall = (float) (1.0 - dist / rr);
				float dmg = z.tickDamage() * (0.15F + 0.85F * fall);
				hurtWithCapturedWeapon(sl, z.attackerId(), nt, dmg);
				// The stronger slowness only applies when fall is above 0.55, that is, closer than
				// 0.45 of the radius.
				nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, fall > 0.55F ? 1 : 0, true, false));
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.4, nt.getZ(), SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.34F + 0.26F * fall, 1.55F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.35, nt.getZ(), 10, 0.26, 0.3, 0.26, 0.1);
			}
		}
	}

	/**
	 * One pass of a horizontal damage band moving from y0 to y1 over ticks t0..t1. The hit set
	 * keeps each entity to at most one hit per pass.
	 */
	private record ThunderHit(ServerLevel level, int attackerId, long t0, long t1, double cx, double cz, double y0,
							  double y1, double radius, double halfHeight, float damage, boolean ease, int slowTicks,
							  Set<Integer> hit) {
	}

	private static final List<ThunderHit> THUNDER_HITS = new CopyOnWriteArrayList<>();
	private static long LAST_THUNDER_HIT_TICK = Long.MIN_VALUE;

	private static final int ENTRY_BLOW_DELAY_TICKS = 10;

	private static void addThunderHit(ServerLevel sl, int attackerId, long t0, long t1, double cx, double cz, double y0,
									  double y1, double radius, double halfHeight, float damage, boolean ease, int slowTicks) {
		// This rejects zero, negative or NaN damage and any pass whose duration is not positive.
		if (!(damage > 0.0F && t1 > t0))
			return;
		THUNDER_HITS.add(new ThunderHit(sl, attackerId, t0, t1, cx, cz, y0, y1, radius, halfHeight, damage, ease, slowTicks,
				ConcurrentHashMap.newKeySet()));
	}

	private static void tickThunderHits(Level level) {
		if (!(level instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		if (now == LAST_THUNDER_HIT_TICK)
			return;
		LAST_THUNDER_HIT_TICK = now;
		if (THUNDER_HITS.isEmpty())
			return;
		// A pass stays live through t1 itself, because it is only removed once now exceeds t1.
		THUNDER_HITS.removeIf(h -> now > h.t1() || h.level() != sl);
		for (ThunderHit h : THUNDER_HITS) {
			if (now < h.t0())
				continue;
			// Progress runs from 0 to 1. With t0 100, t1 104 and now 102, p is 0.5, and with ease
			// k is 0.25.
			double p = (now - h.t0()) / (double) Math.max(1L, h.t1() - h.t0());
			if (p > 1.0)
				p = 1.0;
			double k = h.ease() ? p * p : p;
			double cy = h.y0() + (h.y1() - h.y0()) * k;
			double r = h.radius();
			double hh = h.halfHeight();
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(h.cx() - r, cy - hh, h.cz() - r, h.cx() + r, cy + hh + 1.2, h.cz() + r))) {
				if (!nt.isAlive())
					continue;
				if (h.attackerId() >= 0 && nt.getId() == h.attackerId())
					continue;
				if (h.hit().contains(nt.getId()))
					continue;
				double ddx = nt.getX() - h.cx();
				double ddz = nt.getZ() - h.cz();
				if (ddx * ddx + ddz * ddz > r * r)
					continue;
				double nTop = nt.getY() + nt.getBbHeight();
				if (nTop < cy - hh || nt.getY() > cy + hh)
					continue;
				h.hit().add(nt.getId());
				float dm = h.damage() * staticMultiplier(sl, nt);
				hurtWithCapturedWeapon(sl, h.attackerId(), nt, dm);
				addStaticCharge(sl, nt, 1, h.attackerId());
				if (h.slowTicks() > 0) {
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, h.slowTicks(), 1, true, false));
				}
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.5, nt.getZ(), SoundEvents.MACE_SMASH_AIR,
						SoundSource.PLAYERS, 0.7F, 1.15F + sl.random.nextFloat() * 0.25F);
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.5, nt.getZ(), SoundEvents.CONDUIT_ATTACK_TARGET,
						SoundSource.PLAYERS, 0.42F, 1.5F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.55, nt.getZ(),
						26, 0.34, 0.44, 0.34, 0.26);
				PixelFx.send(sl, ParticleTypes.FLASH, nt.getX(), nt.getY() + nt.getBbHeight() * 0.6, nt.getZ(), 1, 0.0, 0.0, 0.0,
						0.0);
			}
		}
	}

	private static void thunderBoom(ServerLevel sl, double x, double y, double z, float s) {
		// The strength is clamped to 0..1. Higher values make every layer louder and lower in
		// pitch.
		float p = Math.max(0.0F, Math.min(1.0F, s));
		sl.playSound(null, x, y, z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 0.95F + 0.45F * p, 0.9F - 0.18F * p);
		sl.playSound(null, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.15F + 0.55F * p, 0.72F - 0.14F * p);
		sl.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F + 0.35F * p, 0.62F - 0.1F * p);
		sl.playSound(null, x, y, z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.45F + 0.4F * p, 0.58F - 0.12F * p);
	}

	private static void rollingThunder(ServerLevel sl, int nowTick, double cx, double cy, double cz, float p) {
		final int[] WHEN = {14, 31, 53, 82};
		final float[] GAIN = {0.70F, 0.46F, 0.28F, 0.15F};
		for (int i = 0; i < WHEN.length; i++) {
			final float gain = p * GAIN[i];
			final float pitch = 0.78F - 0.07F * i;
			// The echoes alternate sides and move further out. The first is at +3.5/−2.5 from the
			// centre and the second at −6/+8.
			final double ox = cx + ((i % 2 == 0) ? 7.0 : -6.0) * (i + 1) * 0.5;
			final double oz = cz + ((i % 2 == 0) ? -5.0 : 8.0) * (i + 1) * 0.5;
			TestProcedure.schedule(sl, nowTick + WHEN[i], () -> sl.playSound(null, ox, cy + 6.0, oz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, gain, pitch));
		}
	}

	private static void chargeSwell(ServerLevel sl, int nowTick, double x, double y, double z, int fastTicks, float volScale) {
		for (int i = 0; i < fastTicks; i++) {
			// Gain ramps from 0.28 to 1.0 of volScale. The max guard keeps fastTicks of 1 from
			// dividing by zero, and a value of 0 or less schedules nothing.
			float gain = volScale * (0.28F + 0.72F * i / Math.max(1, fastTicks - 1));
			float pitch = 0.62F + 0.11F * i;
			// The delays grow quadratically: 0, 3, 9, 17 ticks for the first four steps.
			int when = nowTick + (int) Math.round(i * i * 1.15 + i * 2.2);
			TestProcedure.schedule(sl, when, () -> {
				sl.playSound(null, x, y, z, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, gain * 0.85F, pitch + 0.55F);
				sl.playSound(null, x, y, z, SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, gain * 0.60F, pitch);
			});
		}
	}

	private static void staticCrackle(ServerLevel sl, double cx, double cy, double cz, double spread, int pops, float vol) {
		for (int i = 0; i < pops; i++) {
			double ox = cx + (sl.random.nextDouble() - 0.5) * spread * 2.0;
			double oz = cz + (sl.random.nextDouble() - 0.5) * spread * 2.0;
			sl.playSound(null, ox, cy, oz, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, vol, 1.35F + sl.random.nextFloat() * 0.55F);
		}
	}

	private static void applyStormcallGameplay(LivingEntity player, LivingEntity target, ServerLevel sl, float weaponDamage) {
		// -1 stands for no shooter, and every exclusion check below skips it.
		int shooterId = player == null ? -1 : player.getId();
		int now = TestProcedure.currentTick(sl);
		float strike = Math.max(1.2F, weaponDamage * 0.55F);
		// The target position is captured once, so every scheduled stage fires where the target
		// stood at the hit.
		double ax = target.getX(), ay = target.getY(), az = target.getZ();
		clearTheBlastZone(sl, player, ax, az, 10.0);

		TestProcedure.schedule(sl, now + 6, () -> {
			sl.playSound(null, ax, ay + 8, az, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.85F, 0.6F);
			sl.playSound(null, ax, ay + 8, az, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.66F);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 8, az, 40, 2.4, 0.55, 2.4, 0.02);
		});

		// The gaps between heartbeats shrink (8, 7, 5, 4, 3 ticks) to build toward the strikes.
		final int[] BEAT = {10, 18, 25, 30, 34, 37};
		for (int b = 0; b < BEAT.length; b++) {
			final int beat = b;
			float bv = 0.34F + 0.09F * beat;
			float bp = 0.52F + 0.06F * beat;
			TestProcedure.schedule(sl, now + BEAT[b], () -> {
				sl.playSound(null, ax, ay + 7, az, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, bv, bp);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 7.4, az, 10, 2.1, 0.4, 2.1, 0.02);
			});
		}

		for (int s = 0; s < 5; s++) {
			final int k = s;
			TestProcedure.schedule(sl, now + 34 + k * 18, () -> {

				// This gives five distinct radii, 2.09, 0.55, 1.58, 2.6 and 1.06, all within the
				// 2.6 strike radius. The angle step is the golden angle, so the strikes spread
				// around the target.
				double rr = 0.55 + 2.05 * (((k * 7 + 3) % 5) / 4.0);
				double aa = k * 2.3998277;
				double rx = ax + Math.cos(aa) * rr;
				double rz = az + Math.sin(aa) * rr;

				sl.playSound(null, rx, ay + 8, rz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.55F, 1.35F + 0.05F * k);
				sl.playSound(null, rx, ay, rz, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.58F, 1.18F + 0.06F * k);
				staticCrackle(sl, rx, ay + 0.2, rz, 1.6, 2, 0.34F);

				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, rx, ay + 0.2, rz, 22, 0.35, 0.45, 0.35, 0.16);
				PixelFx.send(sl, ParticleTypes.FLASH, rx, ay + 0.6, rz, 1, 0.0, 0.0, 0.0, 0.0);

				for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class, new AABB(rx - 2.6, ay - 2.2, rz - 2.6, rx + 2.6, ay + 3.0, rz + 2.6))) {
					// Players are never hurt by the strikes or the final blast.
					if (!nt.isAlive() || nt instanceof Player)
						continue;
					if (shooterId >= 0 && nt.getId() == shooterId)
						continue;
					double dx = nt.getX() - rx, dz = nt.getZ() - rz;
					if (dx * dx + dz * dz > 2.6 * 2.6)
						continue;
					float dm = strike * 0.30F * staticMultiplier(sl, nt);
					hurtWithCapturedWeapon(sl, shooterId, nt, dm);
					addStaticCharge(sl, nt, 1, shooterId);
					nt.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 0, true, false));
				}
			});
		}

		TestProcedure.schedule(sl, now + 112, () -> {
			sl.playSound(null, ax, ay + 6, az, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.70F);
			sl.playSound(null, ax, ay + 6, az, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.1F, 0.74F);
			sl.playSound(null, ax, ay + 5, az, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.7F, 0.62F);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 4, az, 60, 0.9, 2.2, 0.9, 0.28);
		});
		for (int c = 0; c < 7; c++) {
			final int cc = c;
			TestProcedure.schedule(sl, now + 116 + cc * 3, () -> staticCrackle(sl, ax, ay + 3.5, az, 2.4, 2, 0.46F));
		}

		TestProcedure.schedule(sl, now + 140, () -> {
			thunderBoom(sl, ax, ay, az, 0.72F);
			sl.playSound(null, ax, ay, az, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.9F,
					0.62F);
			sl.playSound(null, ax, ay + 4, az, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.55F, 1.25F);
			// Scheduling uses TestProcedure's tick counter, while the thunder pass below is timed
			// in level game time.
			rollingThunder(sl, TestProcedure.currentTick(sl), ax, ay, az, 0.9F);
			long strikeNow = sl.getGameTime();
			// y0 equals y1, so this band does not move and the ease flag has no effect. It covers
			// ay+3 ± 4 for five ticks.
			addThunderHit(sl, shooterId, strikeNow, strikeNow + 4L, ax, az, ay + 3.0, ay + 3.0, 2.6, 4.0, strike * 0.55F,
					false, 40);

			PixelFx.send(sl, ParticleTypes.FLASH, ax, ay + 1, az, 1, 0.0, 0.0, 0.0, 0.0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 0.4, az, 90, 1.2, 0.9, 1.2, 0.42);
			final double CORE_R2 = 2.6 * 2.6;
			final double SHOCK_R2 = 10.0 * 10.0;
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class, new AABB(ax - 10, ay - 4, az - 10, ax + 10, ay + 5, az + 10))) {
				if (!nt.isAlive() || nt instanceof Player)
					continue;
				if (shooterId >= 0 && nt.getId() == shooterId)
					continue;
				double dx = nt.getX() - ax, dz = nt.getZ() - az;
				double d2 = dx * dx + dz * dz;
				if (d2 > SHOCK_R2)
					continue;
				boolean core = d2 <= CORE_R2;
				// With strike 5.5 (weapon 10), the core takes 14.3 and the ring takes 1.21, each
				// before staticMultiplier is applied.
				float dm = strike * (core ? 2.60F : 0.22F) * staticMultiplier(sl, nt);
				hurtWithCapturedWeapon(sl, shooterId, nt, dm);
				addStaticCharge(sl, nt, core ? 2 : 1, shooterId);
				if (core) {
					nt.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, true, false));
					sl.playSound(null, nt.getX(), nt.getY(), nt.getZ(), SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS,
							0.8F, 0.95F);
				} else {
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false));
				}
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.55, nt.getZ(),
						core ? 30 : 10, 0.35, 0.45, 0.35, core ? 0.26 : 0.12);
			}
		});
	}

	private static void applyWindGameplay(LivingEntity player, LivingEntity target, WeaponVisualEffectId fx, float weaponDamage) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		// Negative weapon damage is treated as 0. Effect ids other than these three do nothing.
		float impact = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
			applySandstormGameplay(player, target, sl, impact);
		} else if (fx == WeaponVisualEffectId.TEMPEST_EYE) {
			applyTempestGameplay(player, target, sl, impact);
		} else if (fx == WeaponVisualEffectId.ZEPHYR_WIND_LANCE) {
			applyZephyrGameplay(player, target, sl, impact);
		}
	}
}
