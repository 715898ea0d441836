package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

	private static void applySpectralReachGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float amount) {
		// When there is no attacker, aid is -1. It is passed on to every victim search and damage
		// call.
		int aid = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * .55;
		double oz = target.getZ();
		// Damage scales from this floor. An amount of 1 gives 1.4 and an amount of 4 gives 3.4.
		float base = Math.max(1.4F, amount * .85F);
		double axisX;
		double axisZ;
		// The axis runs from the target toward the attacker. Without an attacker it follows the
		// target's facing yaw instead.
		if (attacker != null) {
			axisX = attacker.getX() - ox;
			axisZ = attacker.getZ() - oz;
		} else {
			double radian = Math.toRadians(target.getYRot());
			axisX = -Math.sin(radian);
			axisZ = Math.cos(radian);
		}
		double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
		// An attacker standing in the target's column gives a near-zero length, and dividing by it
		// would give NaN or huge values. In that case the axis falls back to +Z.
		if (axisLength < .01) {
			axisX = 0;
			axisZ = 1;
			axisLength = 1;
		}
		double dx = axisX / axisLength;
		double dz = axisZ / axisLength;
		// This is game time, not the scheduler tick. The same value is handed to every hold and
		// release below so that they pair up.
		long graspHoldEnd = sl.getGameTime() + 100L;
		applyMovementHold(target, graspHoldEnd, false);
		sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_STARE, SoundSource.PLAYERS, .55F, .72F);
		sl.playSound(null, ox, oy - .8, oz, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .6F, .52F);
		shadowSwell(sl, now, ox + dx * 4.05, oy - .7, oz + dz * 4.05, 5, .72F);
		for (int i = 0; i < 5; i++) {
			int step = i;
			// Trail steps land at ticks 3, 6, 9, 12 and 15, at distances 0.9, 2.6, 4.3, 6.0 and
			// 7.7 along the axis.
			TestProcedure.schedule(sl, now + 3 + step * 3, () -> {
				double d = .9 + step * 1.7;
				PixelFx.send(sl, ParticleTypes.SQUID_INK, ox + dx * d, oy - 1.05, oz + dz * d, 12, .45, .06,
						.45, .004);
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, ox + dx * d, oy - .95, oz + dz * d, 4, .3, .1,
						.3, .006);
				sl.playSound(null, ox + dx * d, oy - .95, oz + dz * d, SoundEvents.SOUL_SAND_STEP,
						SoundSource.PLAYERS, .62F, .78F - step * .055F);
			});
		}
		for (int i = 0; i < 4; i++) {
			int step = i;
			double d = 1.4 + step * 1.9;
			TestProcedure.schedule(sl, now + 15 + step * 5, () -> {
				sl.playSound(null, ox + dx * d, oy - .5, oz + dz * d, SoundEvents.DEEPSLATE_PLACE,
						SoundSource.PLAYERS, .55F, .52F + step * .07F);
				sl.playSound(null, ox + dx * d, oy - .3, oz + dz * d, SoundEvents.BONE_BLOCK_PLACE,
						SoundSource.PLAYERS, .4F, .62F + step * .06F);
			});
		}
		TestProcedure.schedule(sl, now + 32, () -> {
			double hx = ox + dx * .54;
			double hz = oz + dz * .54;
			sl.playSound(null, hx, oy - .6, hz, SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, .85F, .62F);
			sl.playSound(null, hx, oy - .4, hz, SoundEvents.SOUL_SOIL_BREAK, SoundSource.PLAYERS, .7F, .55F);
			shadowWhispers(sl, hx, oy - .2, hz, 1.6, 3, .45F);
		});
		TestProcedure.schedule(sl, now + 42, () -> sl.playSound(null, ox + dx * .54, oy, oz + dz * .54,
				SoundEvents.SOUL_SAND_BREAK, SoundSource.PLAYERS, .58F, .48F));
		for (int i = 0; i < 3; i++) {
			int step = i;
			// This works out to now + 53 + step * 4, so the clicks land at ticks 53, 57 and 61.
			TestProcedure.schedule(sl, now + 53 + step * 5 - step,
					() -> sl.playSound(null, ox + dx * .54, oy + .2, oz + dz * .54, SoundEvents.SCULK_CLICKING,
							SoundSource.PLAYERS, .52F + step * .08F, .86F + step * .16F));
		}
		// The search spheres of neighbouring waves overlap, so this shared set makes sure each
		// victim is raked at most once.
		Set<Integer> raked = ConcurrentHashMap.newKeySet();
		AtomicInteger drained = new AtomicInteger();
		for (int i = 0; i < 4; i++) {
			int wave = i;
			TestProcedure.schedule(sl, now + 70 + wave * 9, () -> {
				// The waves cover 0 to 2.25, 2.25 to 4.5, 4.5 to 6.75 and 6.75 to 9 blocks along
				// the axis, at ticks 70, 79, 88 and 97.
				double from = wave * 2.25;
				double to = (wave + 1) * 2.25;
				double midD = (from + to) * .5;
				double mx = ox + dx * midD;
				double mz = oz + dz * midD;
				// The sphere radius is 1.125 + 1.35 = 2.475. It is only a coarse filter; the band
				// test below trims the result.
				double seg = (to - from) * .5 + 1.35;
				for (LivingEntity victim : shadowVictims(sl, mx, oy, mz, seg, 3, aid)) {
					if (raked.contains(victim.getId())) {
						continue;
					}
					double rx = victim.getX() - ox;
					double rz = victim.getZ() - oz;
					// along is the projection onto the axis. across is the perpendicular distance,
					// taken from the 2D cross product.
					double along = rx * dx + rz * dz;
					double across = Math.abs(rx * dz - rz * dx);
					// A victim is kept only if it lies within 0.6 beyond either end of the segment
					// and within 1.35 to the side.
					if (along < from - .6 || along > to + .6 || across > 1.35) {
						continue;
					}
					raked.add(victim.getId());
					hurtWithCapturedWeapon(sl, aid, victim, base * .62F);
					shadowAfflict(sl, victim, 70, 0, 90);
					addUmbralMark(sl, victim, 1, aid);
					// drained counts unique raked victims. Both the squeeze and the absorption
					// amplifier read it.
					drained.incrementAndGet();
					PixelFx.send(sl, ParticleTypes.SQUID_INK, victim.getX(),
							victim.getY() + victim.getBbHeight() * .55, victim.getZ(), 16, .32, .42,
							.32, .05);
					sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
							SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, .45F, .62F);
				}
			});
		}
		// Start positions are recorded at tick 66. Each drag tick moves a victim to its start plus
		// the current travel, so offsets never accumulate.
		Map<Integer, double[]> hauled = new ConcurrentHashMap<>();
		TestProcedure.schedule(sl, now + 66, () -> {
			double hx = ox + dx * graspHandDistance(0);
			double hz = oz + dz * graspHandDistance(0);
			sl.playSound(null, hx, oy, hz, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, .78F, .56F);
			sl.playSound(null, hx, oy, hz, SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, .8F, .58F);
			PixelFx.send(sl, ParticleTypes.SQUID_INK, hx, oy, hz, 45, .85, .7, .85, .05);
			List<LivingEntity> caught = shadowVictims(sl, hx, oy, hz, 2.6, 3, aid);
			// The struck target is always hauled if it is still alive, even when it is outside the
			// grasp radius.
			if (!caught.contains(target) && target.isAlive()) {
				caught.add(target);
			}
			for (LivingEntity victim : caught) {
				if (victim == null || !victim.isAlive()) {
					continue;
				}
				applyMovementHold(victim, graspHoldEnd, false);
				hauled.put(victim.getId(), new double[] { victim.getX(), victim.getZ() });
				shadowAfflict(sl, victim, 90, 45, 120);
				addUmbralMark(sl, victim, 1, aid);
				sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.ENDERMAN_TELEPORT,
						SoundSource.PLAYERS, .7F, .58F);
			}
		});
		// This covers ticks 68 to 97 inclusive, 30 ticks in total.
		for (int i = 0; i <= 29; i++) {
			int tick = 68 + i;
			TestProcedure.schedule(sl, now + tick, () -> {
				float pull = smoothTick(tick, 68L, 97L);
				double travel = graspHandDistance(pull) - graspHandDistance(0);
				if (attacker != null && attacker.isAlive()) {
					double bx = attacker.getX() - ox;
					double bz = attacker.getZ() - oz;
					double bl = Math.sqrt(bx * bx + bz * bz);
					// Travel is capped so it never exceeds the attacker's current distance minus 2
					// minus the hand's start distance, and never goes negative. For example, with
					// the attacker 9 away and a hand start of 1.5, the cap is 5.5.
					travel = Math.min(travel, Math.max(0, bl - 2 - graspHandDistance(0)));
				}
				for (var entry : hauled.entrySet()) {
					Entity found = sl.getEntity(entry.getKey());
					if (!(found instanceof LivingEntity victim) || !victim.isAlive()) {
						// Removing while iterating is allowed on a ConcurrentHashMap, because its
						// iterators never throw ConcurrentModificationException.
						hauled.remove(entry.getKey());
						continue;
					}
					double[] from = entry.getValue();
					dragMovementHold(victim, from[0] + dx * travel, from[1] + dz * travel);
					if ((tick & 1) == 0) {
						PixelFx.send(sl, ParticleTypes.SQUID_INK, victim.getX(), victim.getY() + .25,
								victim.getZ(), 6, .22, .14, .22, .012);
					}
					// Ticks 72, 78, 84, 90 and 96 each deal base * 0.17, giving five hits.
					if (tick % 6 == 0) {
						hurtWithCapturedWeapon(sl, aid, victim, base * .17F);
						PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, victim.getX(),
								victim.getY() + victim.getBbHeight() * .55, victim.getZ(), 7, .24, .3,
								.24, .02);
						sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
								SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, .35F, .48F);
					}
				}
			});
		}
		TestProcedure.schedule(sl, now + 100, () -> {
			for (Integer id : hauled.keySet()) {
				Entity found = sl.getEntity(id);
				if (!(found instanceof LivingEntity victim)) {
					continue;
				}
				// Release comes before the alive check so that dead victims still have their hold
				// lifted.
				releaseMovementHold(victim, graspHoldEnd);
				if (!victim.isAlive()) {
					continue;
				}
				shadowYank(sl, victim, victim.getX() + dx * 1.6, victim.getY() + .35,
						victim.getZ() + dz * 1.6, .55);
				PixelFx.send(sl, ParticleTypes.PORTAL, victim.getX(), victim.getY() + victim.getBbHeight() * .5,
						victim.getZ(), 30, .4, .55, .4, .3);
			}
			// The target is released separately because it is absent from hauled if it was dead at
			// tick 66.
			releaseMovementHold(target, graspHoldEnd);
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENDERMAN_STARE,
					SoundSource.PLAYERS, .55F, .46F);
		});
		for (int i = 0; i < 3; i++) {
			int squeeze = i;
			// Squeezes run at ticks 76, 88 and 100. Each is skipped once more than one victim has
			// been raked by that time.
			TestProcedure.schedule(sl, now + 76 + squeeze * 12, () -> {
				if (!target.isAlive()) {
					return;
				}
				int others = drained.get();
				if (others > 1) {
					return;
				}
				hurtWithCapturedWeapon(sl, aid, target, base * .34F);
				PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, target.getX(),
						target.getY() + target.getBbHeight() * .6, target.getZ(), 10, .26, .32, .26, .02);
				sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CHEST_LOCKED,
						SoundSource.PLAYERS, .55F, .72F);
			});
		}
		TestProcedure.schedule(sl, now + 104, () -> {
			if (attacker == null || !attacker.isAlive()) {
				return;
			}
			int taken = Math.max(1, drained.get());
			// One or two drained gives amplifier 0, three or four gives 1, and five or more gives
			// 2.
			int amplifier = Math.min(2, (taken - 1) / 2);
			attacker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 220, amplifier, true, true));
			sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
					SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .5F, 1.45F);
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, attacker.getX(),
					attacker.getY() + attacker.getBbHeight() * .6, attacker.getZ(), 18, .35, .5, .35, .02);
		});
	}

	private static void applyWitherRiftGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float amount) {
		int aid = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ty = target.getY() + target.getBbHeight() * .55;
		float base = Math.max(1.6F, amount * .9F);
		// dir is used below both as a unit offset and in cosine tests.
		double[] dir = towardWielder(attacker, target.getX(), target.getZ());
		double dx = dir[0];
		double dz = dir[1];
		double[] anchor = riftAnchor(sl, target.getX(), ty, target.getZ(), dx, dz, aid);
		// The rift centre sits 2 blocks against dir from the anchor.
		double ox = anchor[0] - dx * 2.0;
		double oy = ty;
		double oz = anchor[1] - dz * 2.0;
		long riftHoldEnd = sl.getGameTime() + 70L;
		List<LivingEntity> pinned = new ArrayList<>();
		pinned.add(target);
		for (LivingEntity victim : shadowVictims(sl, ox, oy, oz, 6.5, 4, aid)) {
			double rx = victim.getX() - ox;
			double rz = victim.getZ() - oz;
			double d = Math.sqrt(rx * rx + rz * rz);
			// Victims beyond 0.6 are kept only if the cosine between their offset and dir is at
			// least 0.37, which is roughly within 68 degrees.
			if (d > .6 && (rx * dx + rz * dz) / d < .37) {
				continue;
			}
			if (!pinned.contains(victim)) {
				pinned.add(victim);
			}
		}
		for (LivingEntity victim : pinned) {
			applyMovementHold(victim, riftHoldEnd, false);
			LivingEntity held = victim;
			// The release delay of 70 matches the 70 ticks added to riftHoldEnd.
			TestProcedure.schedule(sl, now + 70, () -> releaseMovementHold(held, riftHoldEnd));
		}
		sl.playSound(null, ox, oy, oz, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, .75F, .42F);
		shadowSwell(sl, now, ox, oy + .6, oz, 4, .68F);
		TestProcedure.schedule(sl, now + 11, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.PLAYERS, .9F, .48F);
			shadowWhispers(sl, ox, oy + .4, oz, 1.4, 4, .5F);
		});
		TestProcedure.schedule(sl, now + 22, () -> sl.playSound(null, ox, oy + .8, oz,
				SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, .68F, .52F));
		sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, .6F, 1.3F);
		TestProcedure.schedule(sl, now + 12,
				() -> sl.playSound(null, ox, oy, oz, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, .5F, .55F));
		for (int i = 0; i < 3; i++) {
			int step = i;
			TestProcedure.schedule(sl, now + 40 + step * 8, () -> {
				sl.playSound(null, ox, oy + .9 + step * .25, oz, SoundEvents.BONE_BLOCK_PLACE,
						SoundSource.PLAYERS, .62F, .74F - step * .11F);
				sl.playSound(null, ox, oy + .7, oz, SoundEvents.WITHER_SKELETON_STEP, SoundSource.PLAYERS,
						.42F, .55F - step * .06F);
			});
		}
		TestProcedure.schedule(sl, now + 32, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, .42F, 1.55F);
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, ox, oy + .4, oz, 26, .22, .95, .22, .02);
		});
		AtomicInteger swallowed = new AtomicInteger();
		TestProcedure.schedule(sl, now + 62, () -> {
			TestProcedure.schedule(sl, now + 61, () -> {
				sl.playSound(null, ox, oy + .9, oz, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, .85F, .52F);
				sl.playSound(null, ox, oy + .9, oz, SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, .55F, .46F);
			});
			for (int i = 0; i < 3; i++) {
				int step = i;
				TestProcedure.schedule(sl, now + 70 + step * 5, () -> sl.playSound(null, ox, oy + .8, oz,
						SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, .38F, 1.18F + step * .1F));
			}
			TestProcedure.schedule(sl, now + 88, () -> {
				sl.playSound(null, ox, oy + .6, oz, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS,
						.78F, .62F);
				shadowWhispers(sl, ox, oy + .5, oz, 4.5, 5, .42F);
			});
			sl.playSound(null, ox, oy, oz, SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, .7F, .75F);
			for (LivingEntity victim : shadowVictims(sl, ox, oy, oz, 6.5, 4, aid)) {
				double rx = victim.getX() - ox;
				double rz = victim.getZ() - oz;
				double d = Math.sqrt(rx * rx + rz * rz);
				// This is the same cone as the pinning test, so the burst hits the region that was
				// pinned.
				if (d > .6 && (rx * dx + rz * dz) / d < .37) {
					continue;
				}
				hurtWithCapturedWeapon(sl, aid, victim, base * .55F);
				victim.addEffect(new MobEffectInstance(MobEffects.WITHER, markedDuration(sl, victim, 100), 0,
						true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.HUNGER, markedDuration(sl, victim, 140), 0,
						true, false));
				addUmbralMark(sl, victim, 1, aid);
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, victim.getX(), victim.getY() + victim.getBbHeight() * .6,
						victim.getZ(), 14, .3, .38, .3, .02);
			}
		});
		for (int i = 0; i < 4; i++) {
			int pulse = i;
			TestProcedure.schedule(sl, now + 90 + pulse * 8, () -> {
				List<LivingEntity> caught = shadowVictims(sl, ox, oy, oz, 8.0, 5, aid);
				// Only the first pulse, at tick 90, records the count used for the final heal.
				if (pulse == 0) {
					swallowed.set(caught.size());
				}
				sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .42F,
						.48F + pulse * .06F);
				for (LivingEntity victim : caught) {
					double rx = victim.getX() - ox;
					double rz = victim.getZ() - oz;
					double d = Math.sqrt(rx * rx + rz * rz);
					// Victims within 1.1 of the centre are already inside and are not pulled.
					if (d < 1.1) {
						continue;
					}
					shadowYank(sl, victim, ox, oy, oz, .7);
					// Damage is dealt only on pulses 0 and 2, at ticks 90 and 106.
					if (pulse % 2 == 0) {
						hurtWithCapturedWeapon(sl, aid, victim, base * .22F);
						shadowAfflict(sl, victim, 60, 0, 0);
					}
					PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, victim.getX(),
							victim.getY() + victim.getBbHeight() * .5, victim.getZ(), 8, .24, .3, .24, .12);
				}
			});
		}
		TestProcedure.schedule(sl, now + 118, () -> sl.playSound(null, ox, oy, oz, SoundEvents.VAULT_CLOSE_SHUTTER,
				SoundSource.PLAYERS, .88F, .44F));
		TestProcedure.schedule(sl, now + 136, () -> {
			sl.playSound(null, ox, oy - .4, oz, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, .6F, .48F);
			shadowWhispers(sl, ox, oy, oz, 2.2, 3, .34F);
		});
		fadingUmbra(sl, now + 140, ox, oy, oz, .8F);
		// The collapse fires at tick 122, after the last pulse at 114.
		TestProcedure.schedule(sl, now + 122, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, .75F, 1.4F);
			PixelFx.send(sl, ParticleTypes.SQUID_INK, ox, oy, oz, 60, 1.4, .7, 1.4, .1);
			List<LivingEntity> inside = shadowVictims(sl, ox, oy, oz, 6.4, 4, aid);
			boolean solo = inside.size() <= 1;
			for (LivingEntity victim : inside) {
				hurtWithCapturedWeapon(sl, aid, victim, base * (solo ? 1.05F : .68F));
				victim.addEffect(new MobEffectInstance(MobEffects.WITHER, markedDuration(sl, victim, solo ? 200 : 100),
						solo ? 1 : 0, true, false));
				shadowAfflict(sl, victim, 80, 60, 100);
				addUmbralMark(sl, victim, 1, aid);
			}
			if (attacker == null || !attacker.isAlive()) {
				return;
			}
			// This takes the larger of the two counts, capped at 4. A value of 4 heals 4 health
			// and gives 180 ticks of regeneration.
			int fed = Math.min(4, Math.max(swallowed.get(), inside.size()));
			if (fed <= 0) {
				return;
			}
			attacker.heal(fed);
			attacker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60 + fed * 30, 0, true, true));
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, attacker.getX(),
					attacker.getY() + attacker.getBbHeight() * .6, attacker.getZ(), 6 + fed * 4,
					.32, .45, .32, .02);
		});
	}
}
