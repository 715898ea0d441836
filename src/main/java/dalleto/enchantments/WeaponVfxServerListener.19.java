package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

	private static void applyChainVoltGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
		// -1 marks no attacker. Every attacker exclusion below checks attackerId >= 0 first.
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55D;
		double oz = target.getZ();
		// For example, weapon damage 10 gives base 9.2, and anything below about 1.74 is raised to
		// 1.6.
		float base = Math.max(1.6F, weaponDamage * 0.92F);

		// Hold the primary in place for the first two seconds of the sequence.
		long chainHoldEnd = sl.getGameTime() + 40L;
		applyMovementHold(target, chainHoldEnd, false);
		// The release gets the same end time the hold was given.
		TestProcedure.schedule(sl, now + 40, () -> releaseMovementHold(target, chainHoldEnd));

		// Ominous build over the primary before the arcs leap out.
		sl.playSound(null, ox, oy + 22.0D, oz, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 0.70F,
				0.88F);
		chargeSwell(sl, now, ox, oy + 16.0D, oz, 6, 0.80F);
		sl.playSound(null, ox, oy, oz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.55F, 1.35F);
		TestProcedure.schedule(sl, now + 6, () -> {
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ox, oy - 0.9D, oz, 26, 1.8D, 0.25D, 1.8D, 0.05D);
			staticCrackle(sl, ox, oy - 0.7D, oz, 2.2D, 4, 0.55F);
		});

		// Four arcs strike in turn, each at a nearby enemy when one is in range,
		// otherwise at a spread point around the primary.
		Set<Integer> aimed = ConcurrentHashMap.newKeySet();
		for (int k = 0; k < 4; k++) {
			final int index = k;
			// Arcs land at ticks 5, 12, 19 and 26, interleaved with the crown bolt at 20 and the
			// chain decision at 24.
			int when = 5 + index * 7;
			TestProcedure.schedule(sl, now + when, () -> {
				LivingEntity mark = nearestChainTarget(sl, ox, oy, oz, 10.0D, aimed, attackerId);
				// Once every enemy in range has been aimed at, the set is emptied so later arcs
				// cycle back onto them. Only with no enemy at all do they fall back to spread
				// points.
				if (mark == null && !aimed.isEmpty()) {
					aimed.clear();
					mark = nearestChainTarget(sl, ox, oy, oz, 10.0D, aimed, attackerId);
				}
				double hx;
				double hz;
				double hy;
				if (mark != null) {
					aimed.add(mark.getId());
					hx = mark.getX();
					hz = mark.getZ();
					hy = mark.getY() + mark.getBbHeight() * 0.55D;
				} else {
					// The angle steps by about 137.5 degrees per arc, so the four fallback points
					// never line up.
					double aa = index * 2.3998277D + 0.7D;
					// The radius cycles as 5.4, 3.6, 9.0 and 7.2 for arcs 0 to 3.
					double rr = 3.6D + 5.4D * ((index * 3 + 1) % 4) / 3.0D;
					hx = ox + Math.cos(aa) * rr;
					hz = oz + Math.sin(aa) * rr;
					hy = oy;
				}
				sl.playSound(null, hx, hy + 14.0D, hz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.52F,
						1.42F + 0.07F * index);
				sl.playSound(null, hx, hy, hz, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.5F, 1.25F);
				PixelFx.send(sl, ParticleTypes.FLASH, hx, hy + 0.5D, hz, 1, 0, 0, 0, 0);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, hx, hy + 0.3D, hz, 24, 0.3D, 0.7D, 0.3D, 0.22D);
				broadcastNear(sl, (float) hx, (float) hy, (float) hz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 1, 2,
						(float) hx, (float) hy, (float) hz, (float) hx, (float) hy, (float) hz, 0, 0.34F);
				addThunderHit(sl, attackerId, sl.getGameTime(), sl.getGameTime() + 3L, hx, hz, hy + 3.0D, hy + 3.0D,
						1.30D, 4.2D, base * 0.42F, false, 30);
			});
		}

		// The crown bolt hits the primary one second in.
		TestProcedure.schedule(sl, now + 20, () -> {
			// Only the crown bolt stops if the primary has died. The arcs still fire.
			if (!target.isAlive()) {
				return;
			}
			thunderBoom(sl, ox, oy, oz, 0.30F);
			PixelFx.send(sl, ParticleTypes.FLASH, ox, oy, oz, 2, 0.1D, 0.1D, 0.1D, 0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ox, oy, oz, 48, 0.7D, 0.9D, 0.7D, 0.30D);
			hurtWithCapturedWeapon(sl, attackerId, target, base * staticMultiplier(sl, target));
			addStaticCharge(sl, target, 1, attackerId);
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, true, false));
		});

		// Hop between nearby enemies when any is in range; otherwise strike the
		// primary three more times in place.
		TestProcedure.schedule(sl, now + 24, () -> {
			// The primary and the attacker are pre-seeded. The set is shared by every hop, so no
			// entity is hit twice by the chain.
			Set<Integer> seen = ConcurrentHashMap.newKeySet();
			seen.add(target.getId());
			if (attackerId >= 0) {
				seen.add(attackerId);
			}
			// Only the origin is checked here. Later hops search around the previous victim, so
			// the chain can stop early.
			boolean anyLink = nearestChainTarget(sl, ox, oy, oz, 8.0D, seen, attackerId) != null;
			// A fading crackle at the origin well after the chain.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 75, () -> {
				sl.playSound(null, ox, oy - 0.8D, oz, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.PLAYERS, 0.55F,
						0.72F);
				staticCrackle(sl, ox, oy - 0.8D, oz, 3.0D, 5, 0.40F);
			});
			rollingThunder(sl, TestProcedure.currentTick(sl) + 20, ox, oy, oz, 0.62F);
			if (!anyLink) {
				// The three solo shots each deal 0.52 of base, 1.56 of base in total. With base
				// 9.2, each shot deals about 4.78.
				float solo = (base * 0.26F) * 6.0F / 3.0F;
				for (int shot = 0; shot < 3; shot++) {
					final int rank = shot;
					// Solo shots land 2, 14 and 26 ticks after the decision.
					int delay = 2 + shot * 12;
					TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + delay, () -> {
						if (!target.isAlive()) {
							return;
						}
						hurtWithCapturedWeapon(sl, attackerId, target, solo * staticMultiplier(sl, target));
						addStaticCharge(sl, target, 1, attackerId);
						sl.playSound(null, target.getX(), target.getY(), target.getZ(),
								SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.8F, 1.05F + 0.12F * rank);
						sl.playSound(null, target.getX(), target.getY(), target.getZ(),
								SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.5F, 1.72F);
						target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 26, 1, true, false));
						PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, target.getX(),
								target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 22, 0.4D, 0.55D, 0.4D,
								0.18D);
						broadcastNear(sl, (float) target.getX(), (float) target.getY(), (float) target.getZ(),
								WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 1, 2, (float) target.getX(),
								(float) target.getY(), (float) target.getZ(), (float) target.getX(),
								(float) target.getY(), (float) target.getZ(), 0, 0.38F);
					});
				}
				return;
			}
			// First hop four ticks later.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 4,
					() -> chainVoltHop(sl, attackerId, ox, oy, oz, ox, oy, oz, seen, 0, base));
		});
	}

	/**
	 * Finds the nearest living non-player within a horizontal circle of radius and a vertical band
	 * of ±6, excluding the attacker and skipped ids. It returns null when none qualifies.
	 */
	private static LivingEntity nearestChainTarget(ServerLevel sl, double cx, double cy, double cz, double radius,
			Set<Integer> skip, int attackerId) {
		LivingEntity best = null;
		double bestDist = Double.MAX_VALUE;
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(cx - radius, cy - 6.0D, cz - radius, cx + radius, cy + 6.0D, cz + radius))) {
			if (!candidate.isAlive() || candidate instanceof Player
					|| (attackerId >= 0 && candidate.getId() == attackerId) || skip.contains(candidate.getId())) {
				continue;
			}
			double ddx = candidate.getX() - cx;
			double ddz = candidate.getZ() - cz;
			double d = ddx * ddx + ddz * ddz;
			// The box corners reach past radius, so this trims the match to a circle. On equal
			// distance the first entity found wins.
			if (d <= radius * radius && d < bestDist) {
				bestDist = d;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Each hop is scheduled 7 ticks after the last, with rank 0 to 5. The chain ends on the sixth
	 * hop or when nothing new is within 8 blocks.
	 */
	private static void chainVoltHop(ServerLevel sl, int attackerId, double origX, double origY, double origZ,
			double fx, double fy, double fz, Set<Integer> seen, int rank, float base) {
		LivingEntity victim = nearestChainTarget(sl, fx, fy, fz, 8.0D, seen, attackerId);
		if (victim == null) {
			return;
		}
		seen.add(victim.getId());
		double jx = victim.getX();
		double jy = victim.getY() + victim.getBbHeight() * 0.55D;
		double jz = victim.getZ();
		// Damage decays per hop; the sixth hop deals about a third of base.
		float share = base * (float) Math.pow(0.82D, rank + 1);
		hurtWithCapturedWeapon(sl, attackerId, victim, share * staticMultiplier(sl, victim));
		addStaticCharge(sl, victim, 1, attackerId);
		sl.playSound(null, jx, jy, jz, SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.85F,
				1.10F + 0.09F * rank);
		sl.playSound(null, jx, jy, jz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.36F, 1.60F);
		victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 24, 1, true, false));
		victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70, 0, true, false));
		PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, jx, jy, jz, 26, 0.42D, 0.52D, 0.42D, 0.20D);
		broadcastNear(sl, (float) jx, (float) jy, (float) jz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 8, rank,
				(float) origX, (float) origY, (float) origZ, (float) jx, (float) jy, (float) jz, 0, 1.0F);
		if (rank + 1 >= 6) {
			return;
		}
		TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 7,
				() -> chainVoltHop(sl, attackerId, origX, origY, origZ, jx, jy, jz, seen, rank + 1, base));
	}

	// ================= Hammer =================
	// Charge from the sky -> fall -> crash -> shock field.

	private static void applyHammerGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		// For example, weapon damage 6 gives a strike of 12. The minimum is 2.
		float strike = Math.max(2.0F, weaponDamage * 2.00F);
		double zx = target.getX();
		double zy = target.getY();
		double zz = target.getZ();
		// Throw the attacker clear of the landing zone first.
		clearTheBlastZone(sl, attacker, zx, zz, 11.0D);

		// Heavy drop thump + eerie crescendo while the hammer hangs above.
		sl.playSound(null, zx, zy + 1.0D, zz, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.55F, 0.70F);
		sl.playSound(null, zx, zy + 26.0D, zz, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 1.0F,
				0.72F);
		TestProcedure.schedule(sl, now + 4, () -> sl.playSound(null, zx, zy + 22.0D, zz,
				SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.80F, 0.55F));

		// Fall: notes speed up and climb in pitch as the hammer descends.
		final int[] FALL_CUE = { 10, 22, 32, 40, 46 };
		for (int step = 0; step < FALL_CUE.length; step++) {
			final int when = FALL_CUE[step];
			// The 8 and 42 tie each cue's height to the strike window below (t=8 to t=50). Cues
			// 10, 22, 32, 40 and 46 give prog 0.05, 0.33, 0.57, 0.76 and 0.90, so the sound sits
			// about 29.9, 26.7, 20.2, 12.6 and 5.4 blocks above the target. Keep these in step
			// with addThunderHit and the landing at 50.
			double prog = Math.min(1.0D, Math.max(0.0D, (when - 8.0D) / 42.0D));
			double hy = zy + 30.0D * (1.0D - prog * prog);
			float gain = 0.30F + 0.62F * (float) (prog * prog);
			float pitch = 0.58F + 0.52F * (float) prog;
			TestProcedure.schedule(sl, now + when, () -> {
				sl.playSound(null, zx, hy, zz, SoundEvents.ANVIL_FALL, SoundSource.PLAYERS, gain, pitch);
				sl.playSound(null, zx, hy, zz, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, gain * 0.85F,
						pitch * 0.80F);
				sl.playSound(null, zx, hy, zz, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.26F,
						pitch + 0.30F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, hy, zz, 18, 1.0D, 1.4D, 1.0D, 0.06D);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, zy + 14.0D, zz, 22, 2.6D, 7.0D, 2.6D, 0.04D);
			});
		}
		// The falling strike is registered up front, running from t=8 to impact.
		long gameNow = sl.getGameTime();
		// The window is in level game time while the cues are scheduled in TestProcedure ticks.
		// Both are offset from this same moment, so moving one offset without the other
		// desynchronises the sound from the damage.
		addThunderHit(sl, attackerId, gameNow + 8L, gameNow + 50L, zx, zz, zy + 30.0D, zy + 0.3D, 1.45D, 1.0D,
				strike * 0.5F, true, 40);

		// Landing at t=50: earth-shaking crash, heavy shock, and area shockwave.
		TestProcedure.schedule(sl, now + 50, () -> {
			thunderBoom(sl, zx, zy, zz, 1.00F);
			sl.playSound(null, zx, zy, zz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.1F, 0.48F);
			sl.playSound(null, zx, zy, zz, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.80F, 0.55F);
			rollingThunder(sl, TestProcedure.currentTick(sl), zx, zy, zz, 1.00F);
			PixelFx.send(sl, ParticleTypes.FLASH, zx, zy + 0.4D, zz, 2, 0.1D, 0.1D, 0.1D, 0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, zy + 0.3D, zz, 80, 1.5D, 0.5D, 1.5D, 0.42D);
			// Main hit + heavy electrocution on the struck target and everyone around.
			for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(zx - 1.5D, zy - 1.5D, zz - 1.5D, zx + 1.5D, zy + 2.5D, zz + 1.5D))) {
				if (!victim.isAlive() || (attackerId >= 0 && victim.getId() == attackerId)) {
					continue;
				}
				hurtWithCapturedWeapon(sl, attackerId, victim, strike);
				addStaticCharge(sl, victim, 2, attackerId);
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 1, true, false));
				// Shockwave shove outward from the crater.
				double px = victim.getX() - zx;
				double pz = victim.getZ() - zz;
				double pl = Math.sqrt(px * px + pz * pz);
				// A victim exactly on the centre gets only the upward push.
				if (pl < 0.001D) {
					px = 0.0D;
					pz = 0.0D;
				} else {
					px /= pl;
					pz /= pl;
				}
				victim.push(px * 0.52D, 0.46D, pz * 0.52D);
				// This flags the new velocity to be sent to clients.
				victim.hurtMarked = true;
				sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.MACE_SMASH_GROUND,
						SoundSource.PLAYERS, 0.90F, 0.80F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, victim.getX(),
						victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 22, 0.34D, 0.44D, 0.34D, 0.20D);
			}
			// Shock field lingers at the crater for 10s.
			SHOCK_ZONES.add(new ShockZone(sl, sl.getGameTime() + 200L, zx, zy, zz, attackerId,
					Math.max(0.5F, weaponDamage * 0.22F), 6.0D));
		});
	}

	/** Throws a player rider away from the blast center so they cannot linger in the crater. */
	private static void clearTheBlastZone(ServerLevel sl, LivingEntity rider, double fromX, double fromZ,
			double distance) {
		if (rider == null || !rider.isAlive()) {
			return;
		}
		// Only players are thrown. A null, dead or non-player attacker is left where it is.
		if (!(rider instanceof Player)) {
			return;
		}
		double dx = rider.getX() - fromX;
		double dz = rider.getZ() - fromZ;
		double len = Math.sqrt(dx * dx + dz * dz);
		// A rider almost on the centre has no usable direction, so it is pushed opposite to where
		// it looks. When looking straight up or down, it falls back to -Z.
		if (len < 0.35D) {
			var look = rider.getLookAngle();
			dx = -look.x;
			dz = -look.z;
			len = Math.sqrt(dx * dx + dz * dz);
			if (len < 1.0E-4D) {
				dx = 0.0D;
				dz = -1.0D;
				len = 1.0D;
			}
		}
		dx /= len;
		dz /= len;
		// Probe along the push path for the highest obstacle (up to 5 blocks) so the
		// launch can clear it.
		net.minecraft.world.phys.AABB box = rider.getBoundingBox();
		double halfW = box.getXsize() * 0.5D;
		double height = box.getYsize();
		double footY = rider.getY();
		double rise = 0.0D;
		int probes = 12;
		for (int s = 1; s <= probes; s++) {
			double t = distance * s / probes;
			double px = rider.getX() + dx * t;
			double pz = rider.getZ() + dz * t;
			double clear = -1.0D;
			// At each of 12 points along the path, find the lowest lift (0 to 5 in half steps) at
			// which the rider's box fits. If none fits, count it as 5. rise keeps the worst of
			// these.
			for (double h = 0.0D; h <= 5.0D; h += 0.5D) {
				net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(px - halfW, footY + h, pz - halfW,
						px + halfW, footY + h + height, pz + halfW);
				if (sl.noCollision(rider, probe)) {
					clear = h;
					break;
				}
			}
			if (clear < 0.0D) {
					clear = 5.0D;
			}
			if (clear > rise) {
				rise = clear;
			}
		}
		double climb = Math.min(rise, 4.5D);
		// Vertical speed for an apex above the obstacle, clamped.
		double vy = Math.sqrt(0.16D * (climb + 1.15D)) * 2.0D;
		vy = Math.max(0.84D, Math.min(1.50D, vy));
		// Ticks to rise and fall back at 0.08 gravity per tick, at least 10. Speeds 0.86 and 1.5
		// give 21 and 37 ticks.
		int flight = (int) Math.max(10.0D, (2.0D * vy) / 0.08D);
		// Horizontal speed keeps 0.91 of itself each tick, so n ticks cover vh * (1 - 0.91^n) /
		// 0.09 blocks. Solving for vh gives the line below. For example, flight 21 gives reach
		// 0.86 and, at distance 11, vh is about 1.15.
		double reach = Math.max(0.25D, 1.0D - Math.pow(0.91D, flight));
		// Horizontal speed chosen so the spent run lands around `distance`, not farther.
		double vh = (distance * 0.09D) / reach;
		vh = Math.max(0.18D, Math.min(1.35D, vh));
		Vec3 launch = new Vec3(dx * vh, vy, dz * vh);
		rider.setDeltaMovement(launch);
		rider.hasImpulse = true;
		rider.fallDistance = 0.0F;
		if (rider instanceof ServerPlayer pushed) {
			// A player's motion is driven by its client, so the new velocity has to be sent to it
			// explicitly or it would not move.
			pushed.connection.send(new ClientboundSetEntityMotionPacket(pushed));
		}
		sl.playSound(null, rider.getX(), rider.getY() + 0.5D, rider.getZ(), SoundEvents.WIND_CHARGE_THROW,
				SoundSource.PLAYERS, 0.70F, 1.25F);
		PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, rider.getX(), rider.getY() + 0.4D, rider.getZ(), 14, 0.30D,
				0.20D, 0.30D, 0.08D);
		// Keep the whole flight fall-safe regardless of its duration.
		int start = TestProcedure.currentTick(sl);
		// Fall distance is reset every 4 ticks until well past landing. Flight 21 gives resets up
		// to tick 72.
		for (int t = 4; t <= 2 * flight + 30; t += 4) {
			TestProcedure.schedule(sl, start + t, () -> {
				if (rider.isAlive()) {
					rider.fallDistance = 0.0F;
				}
			});
		}
		// Re-launch once if the player has barely moved after eight ticks.
		double homeX = rider.getX();
		double homeZ = rider.getZ();
		TestProcedure.schedule(sl, start + 8, () -> {
			if (!(rider instanceof ServerPlayer again) || !again.isAlive()) {
				return;
			}
			double movedX = again.getX() - homeX;
			double movedZ = again.getZ() - homeZ;
			// 4.0 is two blocks squared. The re-launch reuses the original vector rather than
			// recomputing it from the new position.
			if (movedX * movedX + movedZ * movedZ >= 4.0D) {
				return;
			}
			again.setDeltaMovement(launch);
			again.hasImpulse = true;
			again.fallDistance = 0.0F;
			again.connection.send(new ClientboundSetEntityMotionPacket(again));
		});
	}

	// ================= persistent effects =================

	/** A live shock zone left by the hammer landing. */
	private record ShockZone(ServerLevel level, long expires, double cx, double cy, double cz, int attackerId,
			float tickDamage, double radius) {}

	/**
	 * Entries are added from scheduled tasks. The copy-on-write list lets it be read while that
	 * happens.
	 */
	private static final List<ShockZone> SHOCK_ZONES = new CopyOnWriteArrayList<>();
	private static long LAST_SHOCK_ZONE_TICK = Long.MIN_VALUE;
	private static final Map<Integer, Long> SHOCK_COOLDOWN = new ConcurrentHashMap<>();

}
