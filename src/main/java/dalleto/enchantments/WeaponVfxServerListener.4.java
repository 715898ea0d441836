package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

	private static void applyLightGameplay(
			LivingEntity attacker,
			LivingEntity target,
			WeaponVisualEffectId fx,
			float weaponDamage,
			float visualScale) {
		if (target == null || !(target.level() instanceof ServerLevel sl)) {
			return;
		}
		if (fx != WeaponVisualEffectId.SERAPH_SKY_PILLAR
				&& fx != WeaponVisualEffectId.ASTRAL_STAR_LANCE
				&& fx != WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
			return;
		}

		int now = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		// Negative damage counts as zero. Later clamps still apply their minimum damage.
		float captured = Math.max(0.0F, weaponDamage);
		float lightScale = Mth.clamp(visualScale, 0.2F, 6.0F);
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.5D;
		double z = target.getZ();

		if (fx == WeaponVisualEffectId.SERAPH_SKY_PILLAR) {
			List<LivingEntity> beamTargets = new ArrayList<>();
			beamTargets.add(target);
			List<LivingEntity> nearbyEnemies = sl.getEntitiesOfClass(LivingEntity.class, new AABB(
					x - 10.0D, y - 10.0D, z - 10.0D,
					x + 10.0D, y + 10.0D, z + 10.0D));
			for (LivingEntity nearby : nearbyEnemies) {
				// The squared-distance test trims the 20-block cube to a 10-block sphere. Only
				// living non-player enemies other than the target and attacker join.
				if (nearby.getId() == target.getId()
						|| nearby.getId() == attackerId
						|| !(nearby instanceof Enemy)
						|| nearby instanceof Player
						|| !nearby.isAlive()
						|| !(nearby.distanceToSqr(x, y, z) <= 100.0D)) {
					continue;
				}
				beamTargets.add(nearby);
			}
			// Sorting by id gives a fixed processing order regardless of query order.
			beamTargets.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
			for (LivingEntity beamTarget : beamTargets) {
				boolean primary = beamTarget.getId() == target.getId();
				float bx = (float) beamTarget.getX();
				float by = (float) (beamTarget.getY() + beamTarget.getBbHeight() * 0.5D);
				float bz = (float) beamTarget.getZ();
				float beamWidth = seraphBeamWidthOf(beamTarget);
				applyMovementHold(beamTarget, sl.getGameTime() + 15L, false);
				if (!primary) {
					float ax = (float) (attacker == null ? bx : attacker.getX());
					float ay = (float) (attacker == null ? by + 1.0D : attacker.getEyeY());
					float az = (float) (attacker == null ? bz + 1.0D : attacker.getZ());
					broadcastNear(
							sl,
							bx,
							by,
							bz,
							fx.id,
							1,
							6,
							bx,
							by,
							bz,
							ax,
							ay,
							az,
							attacker == null ? (1 << fx.element.ordinal()) : paletteOf(attacker.getMainHandItem(), fx),
							beamWidth);
				}
				lightSound(sl, bx, by, bz, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME,
						primary ? 0.34F : 0.16F, primary ? 1.30F : 1.65F);
				lightSound(sl, bx, by, bz, now, 9, SoundEvents.BEACON_ACTIVATE,
						primary ? 0.52F : 0.22F, primary ? 1.55F : 1.85F);
				lightSound(sl, bx, by, bz, now, 10, SoundEvents.TOTEM_USE,
						primary ? 0.38F : 0.16F, 1.80F);
				lightSound(sl, bx, by, bz, now, 12, SoundEvents.NOTE_BLOCK_BELL.value(),
						primary ? 0.30F : 0.12F, 2.00F);
				lightSound(sl, bx, by, bz, now, 24, SoundEvents.BEACON_DEACTIVATE,
						primary ? 0.30F : 0.12F, 1.55F);
				lightSound(sl, bx, by, bz, now, 0, SoundEvents.BEACON_AMBIENT,
						primary ? 0.24F : 0.10F, 2.00F);
				lightSound(sl, bx, by, bz, now, 10, SoundEvents.BEACON_AMBIENT,
						primary ? 0.28F : 0.12F, 2.00F);
				lightSound(sl, bx, by, bz, now, 14, SoundEvents.BEACON_POWER_SELECT,
						primary ? 0.24F : 0.10F, 1.90F);
				// Three damage pulses are scheduled at ticks 10, 12 and 14. Each one re-checks
				// that the target is alive and in this level, and that it still touches the beam.
				for (int delay = 10; delay <= 14; delay += 2) {
					TestProcedure.schedule(sl, now + delay, () -> {
						if (!beamTarget.isAlive() || beamTarget.level() != sl) {
							return;
						}
						// Passing 1.0 fixes the vertical band at 0.9 below to 79.1 above the beam
						// centre, whatever the visual scale. The radius is 11/24 of the beam
						// width.
						if (!seraphRayContact(beamTarget, bx, by, bz, beamWidth * 11.0F / 24.0F, 1.0F)) {
							return;
						}
						boolean undead = beamTarget.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE);
						// For example, with captured 10 an undead primary gets 2.5, capped to
						// 1.75, while a non-undead secondary gets 1.26, capped to 0.875. With
						// captured 0 the floor still deals 0.10 or 0.07.
						float factor = (undead ? 0.25F : 0.18F) * (primary ? 1.0F : 0.70F);
						float cap = (undead ? 1.75F : 1.25F) * (primary ? 1.0F : 0.70F);
						float amount = Mth.clamp(captured * factor, primary ? 0.10F : 0.07F, cap);
						if (!hurtWithCapturedWeapon(sl, attackerId, beamTarget, amount)) {
							return;
						}
						beamTarget.addEffect(new MobEffectInstance(
								MobEffects.GLOWING, 10, 0, false, true, true));
					});
				}
			}
			return;
		}

		if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE) {
			applyMovementHold(target, sl.getGameTime() + 40L, false);
			double rawX = attacker == null ? 0.0D : target.getX() - attacker.getX();
			double rawZ = attacker == null ? 1.0D : target.getZ() - attacker.getZ();
			// The 0.001 floor avoids dividing by zero when attacker and target share x and z. With
			// no attacker the forward direction is +Z.
			double len = Math.max(0.001D, Math.sqrt(rawX * rawX + rawZ * rawZ));
			double forwardX = rawX / len;
			double forwardZ = rawZ / len;
			// The lance runs perpendicular to the attacker-to-target line, rotated 90 degrees in
			// the horizontal plane.
			double dirX = -forwardZ;
			double dirZ = forwardX;
			for (int chime = 0; chime <= 12; chime += 4) {
				lightSound(sl, x, y, z, now, chime, SoundEvents.AMETHYST_BLOCK_CHIME,
						0.18F, 1.35F + chime * 0.035F);
			}
			lightSound(sl, x, y, z, now, 4, SoundEvents.TRIDENT_THROW.value(), 0.30F, 1.20F);
			lightSound(sl, x, y, z, now, 14, SoundEvents.PLAYER_ATTACK_SWEEP,
					0.25F, 1.50F);
			lightSound(sl, x, y, z, now, 15, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.30F, 1.70F);
			lightSound(sl, x, y, z, now, 20, SoundEvents.TRIDENT_THROW.value(),
					0.42F, 1.45F);
			lightSound(sl, x, y, z, now, 24, SoundEvents.PLAYER_ATTACK_CRIT,
					0.52F, 1.80F);
			lightSound(sl, x, y, z, now, 30, SoundEvents.ANVIL_PLACE,
					0.20F, 1.75F);
			lightSound(sl, x, y, z, now, 36, SoundEvents.PLAYER_ATTACK_SWEEP,
					0.20F, 1.90F);
			lightSound(sl, x, y, z, now, 40, SoundEvents.TRIDENT_THROW.value(),
					0.25F, 1.80F);
			lightSound(sl, x, y, z, now, 48, SoundEvents.AMETHYST_BLOCK_CHIME,
					0.28F, 1.85F);
			lightSound(sl, x, y, z, now, 64, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.18F, 1.25F);

			// Shared by all 49 scheduled spear ticks, so each entity takes spear damage at most
			// once. An id is added only after damage lands, so a failed hit can be retried on a
			// later tick.
			java.util.Set<Integer> spearHits = new java.util.HashSet<>();
			for (int delay = 4; delay <= 52; delay++) {
				int age = delay;
				TestProcedure.schedule(sl, now + delay, () -> tickAstralSpear(sl, attacker, attackerId, target,
						x, y, z, dirX, dirZ, captured, lightScale, age, spearHits));
			}
			return;
		}

		List<LivingEntity> chronoTargets = new ArrayList<>();
		chronoTargets.add(target);
		List<LivingEntity> nearbyMobs = sl.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(
						x - 10.0D, y - 10.0D, z - 10.0D,
						x + 10.0D, y + 10.0D, z + 10.0D
						)
				);
		// Unlike the seraph beam, any non-player living mob in range joins, not only enemies.
		for (LivingEntity nearby : nearbyMobs) {
			if (nearby.getId() == target.getId()
					|| nearby.getId() == attackerId
					|| nearby instanceof Player
					|| !nearby.isAlive()
					|| !(nearby.distanceToSqr(x, y, z) <= 100.0D)) {
				continue;
			}
			chronoTargets.add(nearby);
		}
		// Sorting by id gives a fixed processing order regardless of query order.
		chronoTargets.sort((a, b) -> Integer.compare(a.getId(), b.getId()));

		for (LivingEntity chronoTarget : chronoTargets) {
			boolean primary = chronoTarget.getId() == target.getId();
			float cx = (float) chronoTarget.getX();
			float cy = (float) (chronoTarget.getY() + chronoTarget.getBbHeight() * 0.5D);
			float cz = (float) chronoTarget.getZ();
			applyMovementHold(chronoTarget, sl.getGameTime() + 200L, false);

			if (!primary) {
				float ax = (float) (attacker == null ? cx : attacker.getX());
				float ay = (float) (attacker == null ? cy + 1.0D : attacker.getEyeY());
				float az = (float) (attacker == null ? cz + 1.0D : attacker.getZ());
				broadcastNear(
						sl,
						cx,
						cy,
						cz,
						fx.id,
						1,
						6,
						cx,
						cy,
						cz,
						ax,
						ay,
						az,
						attacker == null ? (1 << fx.element.ordinal()) : paletteOf(attacker.getMainHandItem(), fx),
						sizeScaleOf(chronoTarget));
			}
			// Slowness at amplifier 1 is applied to enemies except the dragon, wither and warden.
			// Those three still get the movement hold.
			if (chronoTarget instanceof Enemy
					&& chronoTarget.getType() != EntityType.ENDER_DRAGON
					&& chronoTarget.getType() != EntityType.WITHER
					&& chronoTarget.getType() != EntityType.WARDEN) {
				chronoTarget.addEffect(new MobEffectInstance(
						MobEffects.MOVEMENT_SLOWDOWN, 105,
						1, false, true, true));
			}
			float soundScale = primary ? 1.0F : 0.45F;

			// A hat sound plays on each tick where the step rises, and a snare plays where it
			// falls.
			for (int tick = 1; tick < 100; tick++) {
				int step = chronoVisualStep(tick);
				int previous = chronoVisualStep(tick - 1);
				if (step > previous) {
					lightSound(sl, cx, cy, cz, now, tick, SoundEvents.NOTE_BLOCK_HAT.value(),
							0.055F * soundScale, 1.90F);
				} else if (step < previous) {
					lightSound(sl, cx, cy, cz, now, tick, SoundEvents.NOTE_BLOCK_SNARE.value(),
							0.045F * soundScale, 1.55F);
				}
			}
			lightSound(sl, cx, cy, cz, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME,
					0.30F * soundScale, 0.75F);
			lightSound(sl, cx, cy, cz, now, 0, SoundEvents.ENDERMAN_TELEPORT,
					0.20F * soundScale, 1.35F);
			for (int bell = 15; bell <= 45; bell += 15) {
				lightSound(sl, cx, cy, cz, now, bell, SoundEvents.NOTE_BLOCK_BELL.value(),
						0.16F * soundScale, 0.85F + bell * 0.012F);
			}
			lightSound(sl, cx, cy, cz, now, 55, SoundEvents.NOTE_BLOCK_BELL.value(),
					0.55F * soundScale, 1.55F);
			lightSound(sl, cx, cy, cz, now, 55, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.24F * soundScale, 1.45F);
			lightSound(sl, cx, cy, cz, now, 58, SoundEvents.BONE_MEAL_USE,
					0.26F * soundScale, 1.60F);
			lightSound(sl, cx, cy, cz, now, 86, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.25F * soundScale, 0.90F);
			lightSound(sl, cx, cy, cz, now, 100, SoundEvents.BEACON_DEACTIVATE,
					0.22F * soundScale, 1.25F);
			lightSound(sl, cx, cy, cz, now, 200, SoundEvents.BEACON_DEACTIVATE,
					0.30F * soundScale, 0.85F);

			TestProcedure.schedule(sl, now + 55, () -> {
				if (!chronoTarget.isAlive() || chronoTarget.level() != sl) {
					return;
				}
				// With captured 10 the primary takes 2.0, capped from 2.4, and others take 1.0.
				float amount = primary ? Mth.clamp(captured * 0.24F, 0.12F, 2.0F) : Mth.clamp(captured * 0.10F, 0.06F, 1.1F);
				if (!hurtWithCapturedWeapon(sl, attackerId, chronoTarget, amount)) {
					return;
				}
				// Damage first, then rejuvenate only mobs that have a vanilla baby form.
				if (chronoTarget.isAlive()) {
					rejuvenateIfVanillaBabyExists(chronoTarget);
				}
				chronoTarget.hurtMarked = true;
			});
		}
	}

	/**
	 * Offset of the astral spear's head along the lance direction at the given tick,
	 * before scaling.
	 */
	private static float astralHeadAtTick(int delay) {
		float t = delay / 80.0F;
		float travel = easeInOutUnit((t - 0.04F) / 0.26F);
		float after = easeOutUnit((t - 0.30F) / 0.30F);
		return -18.0F
				+ travel * 18.0F
				+ after * 18.0F;
	}

	private static float smoothUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	private static float easeOutUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x);
	}

	private static float easeInOutUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return x < 0.5F
				? 4.0F * x * x * x
				: 1.0F - (float) Math.pow(-2.0F * x + 2.0F, 3.0D) * 0.5F;
	}

	private static void tickAstralSpear(
			ServerLevel sl,
			LivingEntity attacker,
			int attackerId,
			LivingEntity primary,
			double x,
			double y,
			double z,
			double dirX,
			double dirZ,
			float captured,
			float scale,
			int delay,
			java.util.Set<Integer> spearHits) {
		float head = astralHeadAtTick(delay) * scale;
		// The spear spans from 9 blocks behind the head to 1.2 ahead, times scale, at a fixed
		// height y.
		double tail = head - 9.0D * scale;
		double tip = head + 1.2D * scale;
		double startX = x + dirX * tail;
		double startZ = z + dirZ * tail;
		double endX = x + dirX * tip;
		double endZ = z + dirZ * tip;
		List<LivingEntity> candidates = new ArrayList<>(sl.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(
						Math.min(startX, endX) - 1.0D, y - 2.5D * scale, Math.min(startZ, endZ) - 1.0D,
						Math.max(startX, endX) + 1.0D, y + 2.5D * scale, Math.max(startZ, endZ) + 1.0D
						)
				));
		candidates.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
		// For example, captured 5 gives 1.5 to the primary and 0.75 to others, while captured 20
		// hits the 2.75 cap.
		float primaryDamage = Mth.clamp(captured * 0.30F, 0.15F, 2.75F);
		for (LivingEntity entity : candidates) {
			if (spearHits.contains(entity.getId()) || !lightTarget(entity, primary, attackerId)) {
				continue;
			}
			boolean isPrimary = entity.getId() == primary.getId();
			// The primary target can be struck only on tick 24, when the head is on it, and that
			// hit skips the segment and line-of-sight tests.
			if (isPrimary && delay != 24) {
				continue;
			}
			boolean guaranteedPrimary = isPrimary && delay == 24;
			if (!guaranteedPrimary
					&& !segmentHitsEntity(startX, y, startZ, endX, y, endZ, entity, 0.22D * scale)) {
				continue;
			}
			// Secondary targets need line of sight from the attacker when one exists.
			if (!isPrimary && attacker != null && !attacker.hasLineOfSight(entity)) {
				continue;
			}
			float amount = isPrimary ? primaryDamage : primaryDamage * 0.50F;
			if (!hurtWithCapturedWeapon(sl, attackerId, entity, amount)) {
				continue;
			}
			spearHits.add(entity.getId());
			entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, true, true));
			float push = isPrimary ? 0.30F : 0.45F;
			// The push is sideways along the lance. Secondary targets are pushed harder than the
			// primary.
			entity.push(dirX * push, 0.10D, dirZ * push);
			entity.hurtMarked = true;
		}
	}

	/**
	 * Quantized halo step at the given tick of the chrono effect; a rise or fall between
	 * consecutive ticks triggers a tick sound.
	 */
	private static int chronoVisualStep(int tick) {
		tick = Mth.clamp(tick, 0, 99);
		if (tick < 20) {
			return (int) Math.floor(smoothUnit(tick / 20.0F) * 16.0F);
		}
		if (tick < 55) {
			float u = (tick - 20) / 35.0F;
			float continuous = 2.0F + u * 8.0F + u * u * 4.0F;
			return (int) Math.floor(continuous * 8.0F);
		}
		float continuous = 14.0F
				- smoothUnit((tick - 55) / 38.0F) * 10.0F;
		// Subtracting 1e-6 before ceil keeps a value that is float-exact, such as 112.0, from
		// rounding up to the next step.
		return (int) Math.ceil(continuous * 8.0F - 1.0E-6D);
	}

	/**
	 * The primary target qualifies even if it is not an enemy. The attacker never qualifies.
	 */
	private static boolean lightTarget(LivingEntity entity, LivingEntity primary, int attackerId) {
		return entity.isAlive()
				&& entity.getId() != attackerId
				&& (entity.getId() == primary.getId() || entity instanceof Enemy && !(entity instanceof Player));
	}

	/**
	 * Turns a zombie, piglin or ageable mob into a baby while keeping its current health.
	 * Returns false for any other entity.
	 */
	private static boolean rejuvenateIfVanillaBabyExists(LivingEntity entity) {
		// Health is read before becoming a baby and restored afterwards, capped at the resulting
		// max health, so the change never heals.
		float healthAfterDebt = entity.getHealth();
		if (entity instanceof Zombie zombie) {
			zombie.setBaby(true);
		} else if (entity instanceof Piglin piglin) {
			piglin.setBaby(true);
		} else if (entity instanceof AgeableMob ageable) {
			ageable.setBaby(true);
		} else {
			return false;
		}
		entity.setHealth(Math.min(healthAfterDebt, entity.getMaxHealth()));
		entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 105,
				0, false, true, true));
		return true;
	}

	private static boolean seraphRayContact(
			LivingEntity entity,
			double x,
			double y,
			double z,
			double radius,
			float lightScale) {
		AABB box = entity.getBoundingBox();
		// The box must overlap the vertical band, and then the horizontal disc test makes the
		// contact region a vertical cylinder.
		if (box.maxY < y - 0.9D * lightScale || box.minY > y + 79.1D * lightScale) {
			return false;
		}
		return discContact(box, x, z, radius);
	}

	/**
	 * Uses the nearest point of the box in XZ, so a centre inside the box gives distance 0 and
	 * counts as contact.
	 */
	private static boolean discContact(AABB box, double x, double z, double radius) {
		double nearestX = Mth.clamp(x, box.minX, box.maxX);
		double nearestZ = Mth.clamp(z, box.minZ, box.maxZ);
		double dx = x - nearestX;
		double dz = z - nearestZ;
		return dx * dx + dz * dz <= radius * radius;
	}

	private static boolean segmentHitsEntity(
			double x0,
			double y0,
			double z0,
			double x1,
			double y1,
			double z1,
			LivingEntity entity,
			double padding) {
		AABB box = entity.getBoundingBox().inflate(padding);
		double dx = x1 - x0;
		double dy = y1 - y0;
		double dz = z1 - z0;
		double min = 0.0D;
		double max = 1.0D;
		double[] origin = { x0, y0, z0 };
		double[] delta = { dx, dy, dz };
		double[] lower = { box.minX, box.minY, box.minZ };
		double[] upper = { box.maxX, box.maxY, box.maxZ };
		// Slab test: an axis the segment does not move along must already lie inside the box,
		// otherwise the entry and exit fractions are narrowed within 0 to 1.
		for (int axis = 0; axis < 3; axis++) {
			if (Math.abs(delta[axis]) < 1.0E-8D) {
				if (origin[axis] < lower[axis] || origin[axis] > upper[axis]) {
					return false;
				}
				continue;
			}
			double a = (lower[axis] - origin[axis]) / delta[axis];
			double b = (upper[axis] - origin[axis]) / delta[axis];
			if (a > b) {
				double swap = a;
				a = b;
				b = swap;
			}
			min = Math.max(min, a);
			max = Math.min(max, b);
			if (min > max) {
				return false;
			}
		}
		return max >= 0.0D && min <= 1.0D;
	}

	private static void lightSound(
			ServerLevel sl,
			double x,
			double y,
			double z,
			int now,
			int delay,
			SoundEvent sound,
			float volume,
			float pitch) {
		// The sound is deferred to now plus delay and played with no source player, in the PLAYERS
		// category.
		TestProcedure.schedule(
				sl,
				now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}
}
