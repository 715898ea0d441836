package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Server-side gameplay for weapon effects. Every timed step is scheduled against the tick read
 * once when the effect starts.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

	/**
	 * Timeline: tissue taps at ticks 3 to 12, slowness at 15, six boluses from tick 34 to 119,
	 * then the rupture at 153.
	 */
	private static void applyCrimsonSiphonGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55;
		double oz = target.getZ();
		// The floor keeps weak weapons useful: damage 10 gives base 8.6, and damage 1 gives 1.4.
		float base = Math.max(1.4f, weaponDamage * 0.86f);
		long bleedEnd = sl.getGameTime() + 170L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		sl.playSound(null, ox, oy, oz, SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.7f, 1.25f);
		bloodSwell(sl, now, ox, oy, oz, 4, 0.65f);
		applyMovementHold(target, sl.getGameTime() + 150L, false);
		for (int k = 0; k < 4; k++) { // connective tissue giving way
			final int step = k;
			TestProcedure.schedule(sl, now + 3 + step * 3, () -> {
				sl.playSound(null, ox, oy, oz, SoundEvents.BONE_BLOCK_PLACE, SoundSource.PLAYERS, 0.5f,
						1.05f + step * 0.08f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 5, 0.35, 0.25, 0.35, 0.03);
			});
		}
		TestProcedure.schedule(sl, now + 15, () -> { // arterial grip
			if (!target.isAlive())
				return;
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1, true, false));
		});
		AtomicBoolean snapped = new AtomicBoolean();
		for (int k = 0; k < 6; k++) { // blood coalesce, every 17 ticks
			final int bolus = k;
			TestProcedure.schedule(sl, now + 34 + bolus * 17, () -> {
				if (snapped.get())
					return;
				if (!target.isAlive() && bolus < 5)
					return; // a dead target only gets the final bolus
				// a broken blood link snaps the siphon: no further drain
				int link = bloodLinkState(attacker, target);
				// Any nonzero state stops the later boluses and the rupture; only state 1 plays
				// the snap.
				if (link != 0) {
					snapped.set(true);
					if (link == 1)
						bloodLinkSnap(sl, attacker, target, attackerId, base);
					return;
				}
				double vx = target.getX();
				double vy = target.getY() + target.getBbHeight() * 0.55;
				double vz = target.getZ();
				List<LivingEntity> grapple = bloodVictims(sl, vx, vy, vz, 5.5, 3.0, attackerId);
				// The live target always counts even when the search misses it, so bloodVictims
				// must return a mutable list.
				if (!grapple.contains(target) && target.isAlive())
					grapple.add(target);
				// Also true when the list is empty.
				boolean solo = grapple.size() <= 1;
				float drawn = 0.0f;
				int secondary = 0;
				for (LivingEntity victim : grapple) {
					boolean primary = victim == target;
					// With base 8.6: a lone target loses 2.58, a shared target 1.892 and each
					// bystander 1.118.
					float amount = base * (primary ? (solo ? 0.30f : 0.22f) : 0.13f);
					// Only hits that bloodHurt reports as landed add to drawn. Weakness is applied
					// either way.
					if (bloodHurt(sl, attackerId, victim, amount))
						drawn += amount;
					victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0, true, false));
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
							victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
							6, 0.28, 0.3, 0.28, 0.02);
					// At most three bystanders per bolus get a beam, and only with an attacker to
					// aim it at.
					if (!primary && secondary < 3 && attacker != null) {
						secondary++;
						broadcastNear(sl, (float) victim.getX(), (float) victim.getY(), (float) victim.getZ(),
								WeaponVisualEffectId.CRIMSON_SIPHON.id, 2, 3,
								(float) victim.getX(), (float) (victim.getY() + victim.getBbHeight() * 0.5f),
								(float) victim.getZ(),
								(float) attacker.getX(), (float) (attacker.getY() + attacker.getBbHeight() * 0.6f),
								(float) attacker.getZ(), 0, 0.55f);
					}
				}
				if (attacker != null && attacker.isAlive() && drawn > 0.0f) {
					// Example: 2.58 drawn heals 1.4964.
					float fed = drawn * 0.58f;
					if (attacker.getHealth() < attacker.getMaxHealth()) {
						attacker.heal(fed);
					} else {
						MobEffectInstance existing = attacker.getEffect(MobEffects.ABSORPTION);
						// At full health each bolus raises the absorption amplifier by one, up to
						// 3.
						int level = existing == null ? 0 : Math.min(3, existing.getAmplifier() + 1);
						attacker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, level, true, true));
					}
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, attacker.getX(),
							attacker.getY() + attacker.getBbHeight() * 0.75, attacker.getZ(),
							8, 0.26, 0.35, 0.26, 0.01);
				}
				sl.playSound(null, vx, vy, vz, SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.5f,
						0.62f + bolus * 0.055f);
				sl.playSound(null, vx, vy, vz, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 0.3f,
						0.7f + bolus * 0.05f);
			});
		}
		TestProcedure.schedule(sl, now + 153, () -> { // rupture + blood fervor
			if (snapped.get())
				return; // snapped link: no rupture, no fervor
			sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 0.8f);
			sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.45f, 0.7f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, oy, oz, 36, 0.8, 0.6, 0.8, 0.08);
			if (!target.isAlive())
				return; // a deceased victim rings but never hurts
			// The denominator has a floor of 1, so a max health below 1 cannot blow up the
			// fraction.
			float left = target.getHealth() / Math.max(1.0f, target.getMaxHealth());
			if (left < 0.34f) {
				// low-health target takes the rupture hit and three bleed stacks
				bloodHurt(sl, attackerId, target, base * 1.10f);
				addBleedUntil(sl, target, 3, attackerId, base * 0.16f, bleedEnd, 10);
				sl.playSound(null, ox, oy, oz, SoundEvents.ZOMBIE_INFECT, SoundSource.PLAYERS, 0.6f, 0.7f);
			} else {
				addBleedUntil(sl, target, 1, attackerId, base * 0.12f, bleedEnd, 10);
			}
			// Reached only while the target lives at tick 153, so a kill before then forgoes the
			// fervor.
			bloodFervor(sl, attacker, base * 1.40f, 160);
		});
	}

	/** The heart of the channel: above the midpoint of the live attacker/target
	 * pair, or the fallback point once the target is gone. */
	private static double[] transfusionHeart(LivingEntity attacker, LivingEntity target,
			double fallbackX, double fallbackY, double fallbackZ) {
		if (target != null && target.isAlive()) {
			double vx = target.getX();
			double vy = target.getY() + target.getBbHeight() * 0.55;
			double vz = target.getZ();
			// With a dead attacker the heart sits straight above the target.
			double ax = attacker != null && attacker.isAlive() ? attacker.getX() : vx;
			double az = attacker != null && attacker.isAlive() ? attacker.getZ() : vz;
			return new double[] { (vx + ax) * 0.5, vy + 1.6, (vz + az) * 0.5 };
		}
		return new double[] { fallbackX, fallbackY, fallbackZ };
	}

	private static void applyVitalTransfusionGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55;
		double oz = target.getZ();
		// Example: damage 10 gives base 6.2, so a lone donor loses 2.48 per beat.
		float base = Math.max(1.0f, weaponDamage * 0.62f);
		long bleedEnd = sl.getGameTime() + 140L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		applyMovementHold(target, sl.getGameTime() + 118L, false);
		// the heart starts midway between attacker and target
		double hx = attacker != null ? (ox + attacker.getX()) * 0.5 : ox;
		double hz = attacker != null ? (oz + attacker.getZ()) * 0.5 : oz;
		double hy = oy + 1.6;
		AtomicBoolean torn = new AtomicBoolean();
		bloodSwell(sl, now, hx, hy, hz, 3, 0.60f);
		TestProcedure.schedule(sl, now + 14, () -> // drawn vein opens
				sl.playSound(null, hx, hy, hz, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.55f, 0.85f));
		// Loud beats fall on ticks 22 to 106 and the last echo on 110, just before the finale at
		// 112.
		for (int k = 0; k < 7; k++) { // the two-tone heartbeat, every 14 ticks
			final int beat = k;
			int at = 22 + beat * 14;
			TestProcedure.schedule(sl, now + at, () -> { // loud beat, answered by a softer one 4 ticks later
				if (torn.get())
					return;
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				sl.playSound(null, h[0], h[1], h[2], SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55f + beat * 0.05f, 0.80f + beat * 0.035f);
			});
			TestProcedure.schedule(sl, now + at + 4, () -> {
				if (torn.get())
					return;
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				sl.playSound(null, h[0], h[1], h[2], SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.34f + beat * 0.03f, 0.62f + beat * 0.03f);
			});
			TestProcedure.schedule(sl, now + at, () -> {
				if (torn.get())
					return;
				int link = bloodLinkState(attacker, target);
				if (link != 0) {
					torn.set(true); // the channel tears
					if (link == 1)
						bloodLinkSnap(sl, attacker, target, attackerId, base * 0.5f);
					return;
				}
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, h[0], h[1], h[2], 10 + beat * 2, 0.45, 0.4, 0.45, 0.02);
				double vx = target.getX();
				double vy = target.getY() + target.getBbHeight() * 0.55;
				double vz = target.getZ();
				List<LivingEntity> donors = bloodVictims(sl, vx, vy, vz, 6.0, 3.2, attackerId);
				if (!donors.contains(target) && target.isAlive())
					donors.add(target);
				boolean solo = donors.size() <= 1;
				float drawn = 0.0f;
				for (LivingEntity donor : donors) {
					float amount = base * (solo ? 0.40f : 0.22f);
					if (bloodHurt(sl, attackerId, donor, amount))
						drawn += amount;
					donor.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false));
					if (beat % 2 == 1) // every other beat also slows them
						donor.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false));
					PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, donor.getX(),
							donor.getY() + donor.getBbHeight() * 0.5, donor.getZ(), 4, 0.3, 0.3, 0.3, 0.03);
				}
				// Nothing drawn means no healing, no regeneration and no resistance for this beat.
				if (drawn <= 0.0f)
					return;
				// allies within 4 blocks of the heart share 85% of the drawn
				// amount as healing (absorption once at full health).
				List<LivingEntity> allies = transfusionAllies(sl, attacker, h[0], h[1] - 1.0, h[2], 4.0);
				if (allies.isEmpty())
					return;
				float pot = drawn * 0.85f;
				float mine = attacker != null && attacker.isAlive() ? pot * 0.55f : 0.0f;
				float rest = allies.size() > 1 ? (pot - mine) / (allies.size() - 1) : 0.0f;
				for (LivingEntity ally : allies) {
					// Example: pot 1.7 with a live attacker among three allies gives the attacker
					// 0.935 and each other ally 0.3825. An attacker who is the only ally gets the
					// whole pot.
					float share = ally == attacker ? mine + (allies.size() == 1 ? pot - mine : 0.0f) : rest;
					// A zero share is skipped so that it grants no absorption.
					if (share <= 0.0f)
						continue;
					if (ally.getHealth() < ally.getMaxHealth()) {
						ally.heal(share);
					} else {
						MobEffectInstance existing = ally.getEffect(MobEffects.ABSORPTION);
						// Absorption here stops at amplifier 2, one below the siphon.
						int level = existing == null ? 0 : Math.min(2, existing.getAmplifier() + 1);
						ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 140, level, true, true));
					}
					PixelFx.send(sl, ParticleTypes.HEART, ally.getX(), ally.getY() + ally.getBbHeight() * 0.85,
							ally.getZ(), 2, 0.25, 0.2, 0.25, 0.01);
				}
				// every other beat also grants the allies regeneration
				if (beat % 2 == 0) {
					for (LivingEntity ally : allies)
						ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, true));
				}
				// Beat 6 is the last beat, and this is reached only when something was drawn and
				// at least one ally was found.
				if (solo && beat == 6 && attacker != null && attacker.isAlive()) {
					attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1, true, true));
					sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.3f, 0.8f);
				}
			});
		}
		TestProcedure.schedule(sl, now + 112, () -> {
			if (torn.get())
				return;
			double[] h = transfusionHeart(attacker, target, hx, hy, hz);
			sl.playSound(null, h[0], h[1], h[2], SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.35f, 1.3f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, h[0], h[1], h[2], 24, 0.55, 0.6, 0.55, 0.04);
			// the pool lands at the target's feet, or below the origin once it is gone
			double poolY = target.isAlive() ? target.getY() : oy - 1.0;
			// The pool lasts for whatever remains of the bleed window when it lands.
			addBloodPool(sl, h[0], poolY, h[2], 1.3, (int) (poolEnd - sl.getGameTime()), attackerId, base * 0.06f);
		});
	}

	private static void applyCarnageGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5;
		double oz = target.getZ();
		float base = Math.max(1.3f, weaponDamage * 0.8f);
		long bleedEnd = sl.getGameTime() + 180L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		// landed counts strikes that hit anyone; an empty sweep still plays but does not count.
		AtomicInteger landed = new AtomicInteger();
		AtomicInteger spilled = new AtomicInteger();
		applyMovementHold(target, sl.getGameTime() + 112L, false);
		int[] winds = { 3, 12, 19 }; // wind-up roars
		for (int k = 0; k < 3; k++) {
			final int step = k;
			TestProcedure.schedule(sl, now + winds[step], () -> {
				sl.playSound(null, ox, oy, oz, SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.30f + step * 0.14f, 0.55f + step * 0.09f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, target.getY() + 0.1, oz, 10 + step * 6, 1.0 + step * 0.5, 0.08, 1.0 + step * 0.5, 0.04);
			});
		}
		for (int k = 0; k < 11; k++) { // eleven sweeping strikes with a widening radius
			final int strike = k;
			float u = strike / 10f;
			// eased timing between tick 25 and tick 112
			int at = Math.round(25.0f + 87.0f * (u - 0.22f * u * (1 - u) * 2.0f));
			// The radius grows from 2.6 to 3.5 blocks.
			double radius = 2.6 + 0.9 * u;
			if (at >= 10) {
				TestProcedure.schedule(sl, now + at - 9, () -> // whistle 9 ticks before the strike
					sl.playSound(null, ox, oy + 2.6, oz, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.40f, 0.50f + strike * 0.022f));
			}
			TestProcedure.schedule(sl, now + at, () -> {
				List<LivingEntity> hit = bloodVictims(sl, ox, oy, oz, radius, 3.0, attackerId);
				// Unlike the siphon, the target joins only while inside this strike's radius
				// around the cast origin, since every strike is centred there.
				if (!hit.contains(target) && target.isAlive() && target.distanceToSqr(ox, oy, oz) <= radius * radius)
					hit.add(target);
				boolean solo = hit.size() <= 1;
				sl.playSound(null, ox, oy, oz, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.55f, 0.85f + strike * 0.035f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 8, radius * 0.4, 0.5, radius * 0.4, 0.08);
				if (hit.isEmpty())
					return;
				landed.incrementAndGet();
				for (LivingEntity victim : hit) {
					float amount = base * (solo ? 0.42f : 0.24f);
					if (bloodHurt(sl, attackerId, victim, amount))
						spilled.addAndGet(Math.round(amount * 100.0f));
					if ((strike & 1) == 0) // even strikes add a bleed stack
						addBleedUntil(sl, victim, 1, attackerId, base * 0.075f, bleedEnd, 8);
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55, victim.getZ(), 5, 0.3, 0.35, 0.3, 0.03);
				}
				sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.30f, 1.05f + strike * 0.03f);
				// the 4th, 7th and 10th landed strike grant rising war-cry buffs
				int count = landed.get();
				if ((count == 4 || count == 7 || count == 10) && attacker != null && attacker.isAlive()) {
					// The levels are 0, 1 and 2; speed rises to amplifier 1 only on the tenth
					// landed strike.
					int level = count == 4 ? 0 : count == 7 ? 1 : 2;
					attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, level, true, true));
					attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, level == 2 ? 1 : 0, true, true));
					attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 120, level, true, true));
					sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.HOGLIN_ANGRY, SoundSource.PLAYERS, 0.45f, 0.7f + level * 0.15f);
				}
			});
		}
		// ---- the rupture ----
		TestProcedure.schedule(sl, now + 115, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.GOAT_RAM_IMPACT, SoundSource.PLAYERS, 0.85f, 0.6f);
			sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.7f, 0.5f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, target.getY() + 0.15, oz, 60, 2.2, 0.1, 2.2, 0.06);
			List<LivingEntity> swept = bloodVictims(sl, ox, oy, oz, 5.0, 3.0, attackerId);
			// Also true when nobody is in range.
			boolean solo = swept.size() <= 1;
			for (LivingEntity victim : swept) {
				bloodHurt(sl, attackerId, victim, base * (solo ? 0.95f : 0.55f));
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1, true, false));
				addBleedUntil(sl, victim, solo ? 2 : 1, attackerId, base * 0.115f, bleedEnd, 8);
				// radial knockback away from the rupture centre
				double ddx = victim.getX() - ox;
				double ddz = victim.getZ() - oz;
				double flat = Math.sqrt(ddx * ddx + ddz * ddz);
				// Victims within 0.08 of the centre get no knockback, because their direction
				// would come from dividing by almost zero.
				if (flat > 0.08) {
					victim.setDeltaMovement(ddx / flat * 0.52, 0.34, ddz / flat * 0.52);
					victim.hasImpulse = true;
					victim.fallDistance = 0.0f;
					// A player's client moves itself, so the new velocity is sent to it directly.
					// The fall distance is cleared so the launch does not add to an earlier fall.
					if (victim instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
				}
			}
			addBloodPool(sl, ox, target.getY(), oz, 3.0, (int) (poolEnd - sl.getGameTime()), attackerId, base * 0.07f);
		});
		// lingering slowness around the rupture
		for (int k = 0; k < 3; k++) {
			// Slowness pulses at ticks 130, 150 and 170.
			TestProcedure.schedule(sl, now + 130 + k * 20, () -> {
				for (LivingEntity victim : bloodVictims(sl, ox, oy, oz, 4.2, 2.6, attackerId))
					victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false));
				PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, target.getY() + 0.5, oz, 18, 1.8, 0.35, 1.8, 0.01);
			});
		}
		// spilled damage feeds the fervor; a long flurry leaves the attacker fatigued
		TestProcedure.schedule(sl, now + 175, () -> {
			bloodFervor(sl, attacker, spilled.get() / 100.0f, 100);
			if (attacker == null || !attacker.isAlive())
				return;
			// Fatigue follows when at least 6 of the 11 strikes landed.
			if (landed.get() >= 6) {
				attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 0, true, true));
				sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 0.5f, 0.7f);
			}
		});
	}

	private record VoidMark(int stacks, int attackerId, long expires, float perStack) {
	}

	private static final Map<Integer, VoidMark> VOID_MARKS = new ConcurrentHashMap<>();
	private static final int VOID_MARK_MAX = 4;

	private record VoidEcho(int count, long expires) {
	}

	private static final Map<Integer, VoidEcho> VOID_ECHOES = new ConcurrentHashMap<>();
	private static final long VOID_ECHO_WINDOW = 200L;

	private record VoidGrip(long expires, double ax, double az, boolean fullStun) {
	}

	private static final Map<Integer, VoidGrip> VOID_GRIPS = new ConcurrentHashMap<>();
}
