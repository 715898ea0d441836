package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	private static final Map<String, Long> EFFECT_COOLDOWN = new ConcurrentHashMap<>();
	private static final Map<Integer, SoulHold> SOUL_HOLDS = new ConcurrentHashMap<>();
	private static final Map<Integer, SoulBurn> SOUL_BURNS = new ConcurrentHashMap<>();
	private static final int SOUL_IGNITION_DAMAGE_INTERVAL = 20;
	private static final long SUBTLE_ACCENT_PERCENT = 50L;

	private record SoulHold(long expires, long riseStart, long riseEnd, long descendStart, double x, double baseY, double targetY, double z, boolean previousNoAi, int attackerId, float weaponDamage) {}

	private record SoulBurn(long expires, long nextDamage, int attackerId, float weaponDamage, int period) {}

	private static int pickAccentIndex(ServerLevel sl, ItemStack weapon, WeaponVisualEffectId fx) {
		if (fx != null && sl.random.nextInt(100) < SUBTLE_ACCENT_PERCENT) // 有一半概率改用该效果的回声池
		{
			List<WeaponVfxSubtleEcho.Echo> pool = WeaponVfxSubtleEcho.forEffect(fx.id);
			if (!pool.isEmpty())
				return 60 + pool.get(sl.random.nextInt(pool.size())).index(); // 回声条目的索引从 60 起
		}
		DeepElement el = pickElement(sl, weapon, fx);
		return WeaponVfxSubtle.pick(el, sl.random.nextLong()).index();
	}

	private static int paletteOf(ItemStack weapon, WeaponVisualEffectId fx) {
		// One bit per element: ordinal 2 gives 4; no effect gives 0.
		return fx == null ? 0 : 1 << fx.element.ordinal();
	}

	private static DeepElement pickElement(ServerLevel sl, ItemStack weapon, WeaponVisualEffectId fx) {
		return fx == null ? DeepElement.METAL : fx.element;
	}

	private static boolean shouldPlay(int attackerId, WeaponVisualEffectId fx, ServerLevel sl, boolean crit) {
		long now = sl.getGameTime();
		String key = attackerId + ":" + fx.id;
		Long ready = EFFECT_COOLDOWN.get(key);
		if (ready != null && now < ready)
			return false;
		int chance = crit ? 76 : 5;
		if (sl.random.nextInt(100) >= chance) {
			// A failed roll still blocks this attacker and effect for 4 ticks, so rapid hits don't
			// each get a fresh roll.
			EFFECT_COOLDOWN.put(key, now + 4L);
			return false;
		}
		// Crit cooldown is 18 to 39 ticks and a normal one is 45 to 89 ticks.
		int cooldown = crit ? 18 + sl.random.nextInt(22) : 45 + sl.random.nextInt(45);
		EFFECT_COOLDOWN.put(key, now + cooldown);
		// Clearing drops every pending cooldown at once, so effects may replay early after the map
		// passes 2048 keys.
		if (EFFECT_COOLDOWN.size() > 2048)
			EFFECT_COOLDOWN.clear();
		return true;
	}

	private static void applyFireGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float visualScale) {
		applyFireGameplay(attacker, target, fx, visualScale, signatureBaseDamage(attacker, target));
	}

	private static void applyFireGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float visualScale, float weaponDamage) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		final int attackerId = attacker == null ? -1 : attacker.getId();
		// Negative damage is clamped to zero.
		weaponDamage = Math.max(0.0F, weaponDamage);
		boolean molten = fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE;
		boolean soul = fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT;
		boolean meteor = fx == WeaponVisualEffectId.BRIMSTONE_METEOR;
		if (!molten && !soul && !meteor)
			return;
		long now = sl.getGameTime();
		// Hold and burn timestamps use game time, while scheduled tasks use TestProcedure's tick;
		// keep each value in its own clock.
		int scheduleTick = TestProcedure.currentTick(sl);
		if (molten) {
			scheduleWaveIgnition(sl, attacker, target, scheduleTick, weaponDamage);
		}
		if (meteor) {
			scheduleMeteorTracking(sl, target, scheduleTick);
			scheduleMeteorExplosionZone(sl, attacker, target, scheduleTick, weaponDamage);
		}
		scheduleFireSoundtrack(sl, attacker, target, fx, scheduleTick);
		// Delay before the final ignition: 128 ticks for the meteor, 92 for the molten wave, 112
		// for soul fire.
		int duration = meteor ? 128 : molten ? 92 : 112;
		TestProcedure.schedule(sl, scheduleTick + duration, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			if (soul)
				igniteSoulForFourSeconds(target); // 魂火：进入 4 秒魂火灼烧状态，而非普通着火
			else
				igniteNormalForFourSeconds(target); // 普通着火 4 秒
		});
		if (!soul)
			return;
		SoulHold previous = SOUL_HOLDS.get(target.getId());
		if (previous != null && previous.expires() > now)
			return; // 同一目标已在托浮中，不重复挂起
		rememberSignatureAi(target);
		// Reuse the recorded flag from a lapsed hold still in the map, because the live flag may
		// be the true value that hold set; with no previous hold, read the mob's flag, and
		// non-mobs count as false.
		boolean previousNoAi = previous != null ? previous.previousNoAi() : target instanceof Mob mob && mob.isNoAi();
		double x = target.getX();
		double baseY = target.getY();
		double z = target.getZ();
		// Lift is clamped to 0.3 to 4.0 times 1.32, minus half the height: scale 1 and height 1.8
		// give baseY + 0.42.
		double targetY = baseY + 1.32 * Mth.clamp(visualScale, 0.3F, 4.0F) - target.getBbHeight() * 0.5;
		// Rise runs from 12 to 22 ticks, descent starts at 90 and the hold ends at 104, in step
		// with the teleport sound at 22 and the extinguish at 104.
		SOUL_HOLDS.put(target.getId(), new SoulHold(now + 104L, now + 12L, now + 22L, now + 90L, x, baseY, targetY, z, previousNoAi, attackerId, weaponDamage));
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0F;
	}

	private static void igniteNormalForFourSeconds(LivingEntity target) {
		igniteNormalForTicks(target, 80);
	}

	private static void igniteNormalForTicks(LivingEntity target, int ticks) {
		// Normal fire and soul burn are kept exclusive.
		SOUL_BURNS.remove(target.getId());
		// A longer existing fire is kept.
		target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
	}

	private static void igniteSoulForFourSeconds(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		SoulBurn previous = SOUL_BURNS.get(target.getId());
		// Refreshing a burn that is still active keeps its pending damage tick, so re-ignition
		// adds no extra hit; a fresh burn deals damage on its first tick.
		long nextDamage = previous != null && previous.expires() > now ? previous.nextDamage() : now;
		// Attacker -1 and a 20-tick period mean tickSoulBurn takes the plain 1-point fire-damage
		// branch every 20 ticks for 80 ticks.
		SOUL_BURNS.put(target.getId(), new SoulBurn(now + 80L, nextDamage, -1, 1.0F, SOUL_IGNITION_DAMAGE_INTERVAL));
		target.setRemainingFireTicks(0);
		emitSoulBurnParticles(target, 10);
	}

	private static void emitSoulBurnParticles(LivingEntity target, int count) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.48, target.getZ(), count, Math.max(0.08, target.getBbWidth() * 0.24), target.getBbHeight() * 0.30, Math.max(0.08, target.getBbWidth() * 0.24), 0.012);
	}

	private static void tickSoulBurn(LivingEntity target) {
		SoulBurn burn = SOUL_BURNS.get(target.getId());
		if (burn == null || !(target.level() instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		if (!target.isAlive() || now >= burn.expires()) {
			SOUL_BURNS.remove(target.getId());
			return;
		}
		target.setRemainingFireTicks(0); // 魂火压制普通火焰
		// Particles appear every third game tick.
		if (now % 3L == 0L)
			emitSoulBurnParticles(target, 4);
		if (now >= burn.nextDamage()) {
			// 有攻击者且周期为 6 时按捕获的武器造成伤害；否则按普通火焰造成 1 点伤害
			if (burn.attackerId() >= 0 && burn.period() == 6)
				hurtWithCapturedWeapon(sl, burn.attackerId(), target, burn.weaponDamage() * 0.001F);
			else
				target.hurt(target.damageSources().onFire(), 1F);
			// Expiry stays fixed; only the next damage tick advances.
			SOUL_BURNS.put(target.getId(), new SoulBurn(burn.expires(), now + burn.period(), burn.attackerId(), burn.weaponDamage(), burn.period()));
		}
	}

	private record WaveOrigin(double x, double y, double z, double dirX, double dirZ) {}

	private static WaveOrigin waveOrigin(LivingEntity attacker, LivingEntity primaryTarget) {
		double dx = attacker == null ? 1.0 : primaryTarget.getX() - attacker.getX();
		double dz = attacker == null ? 0.0 : primaryTarget.getZ() - attacker.getZ();
		double length = Math.sqrt(dx * dx + dz * dz);
		// Null attacker, or attacker and target at the same spot, falls back to the +X direction.
		if (length < 1.0E-3) {
			dx = 1.0;
			dz = 0.0;
			length = 1.0;
		}
		double dirX = dx / length;
		double dirZ = dz / length;
		// With the target 1 block away, the origin moves 2 blocks past it; at 3 blocks or more it
		// stays on the target.
		double shift = Math.max(0.0, 3.0 - length); // 目标距攻击者不足 3 格时，把起点沿方向向前推
		return new WaveOrigin(primaryTarget.getX() + dirX * shift, primaryTarget.getY(), primaryTarget.getZ() + dirZ * shift, dirX, dirZ);
	}

	private static void scheduleWaveIgnition(ServerLevel sl, LivingEntity attacker, LivingEntity primaryTarget, int now, float weaponDamage) {
		WaveOrigin o = waveOrigin(attacker, primaryTarget);
		final double originX = o.x(), originY = o.y(), originZ = o.z(), dirX = o.dirX(), dirZ = o.dirZ();
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final int primaryId = primaryTarget.getId();
		for (int delay = 7; delay <= 91; delay += 7) {
			// The front moves from about -1.32 at delay 7 to about 6.90 at delay 91, over 13
			// pulses.
			final double front = -2.0 + 9.0 * (delay / 92.0); // 波前随延迟推进
			TestProcedure.schedule(sl, now + delay, () -> {
				double centerX = originX + dirX * (front - 0.65), centerZ = originZ + dirZ * (front - 0.65);
				AABB query = new AABB(centerX - 3.6, originY - 8.0, centerZ - 3.6, centerX + 3.6, originY + 8.0, centerZ + 3.6);
				for (LivingEntity entity : sl.getEntitiesOfClass(LivingEntity.class, query)) {
					// 主目标总会受影响；其余只影响攻击者以外的敌对生物
					if (!entity.isAlive())
						continue;
					boolean primary = entity.getId() == primaryId;
					if (!primary && (entity.getId() == attackerId || !(entity instanceof Enemy)))
						continue;
					double rx = entity.getX() - originX, rz = entity.getZ() - originZ, along = rx * dirX + rz * dirZ, lateral = rx * (-dirZ) + rz * dirX;
					double radius = entity.getBbWidth() * 0.5;
					// The hit strip runs from 2.2 behind to 0.9 ahead of the front and 1.5 to
					// either side, widened by half the entity's width.
					if (along > front + 0.9 + radius || along < front - 2.2 - radius || Math.abs(lateral) > 1.5 + radius)
						continue;
					// There is no per-entity dedupe, so an entity that stays in the strip is hit
					// by each pulse.
					hurtWithCapturedWeapon(sl, attackerId, entity, weaponDamage * 0.001F);
					// Normal ignition also clears any soul burn.
					igniteNormalForTicks(entity, 200);
				}
			});
		}
	}

	private static void scheduleMeteorTracking(ServerLevel sl, LivingEntity target, int now) {
		final int targetId = target.getId();
		// There are 16 broadcasts, every 2 ticks, ending at the tick-30 explosion.
		for (int delay = 0; delay <= 30; delay += 2) {
			TestProcedure.schedule(sl, now + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				float x = (float) target.getX(), y = (float) (target.getY() + target.getBbHeight() * 0.5), z = (float) target.getZ();
				broadcastNear(sl, x, y, z, WeaponVisualEffectId.BRIMSTONE_METEOR.id, 4, 0, x, y, z, targetId, 0f, 0f);
			});
		}
	}

	private static void scheduleMeteorExplosionZone(ServerLevel sl, LivingEntity attacker, LivingEntity primaryTarget, int now, float weaponDamage) {
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final int primaryId = primaryTarget.getId();
		// 30 tick 后爆炸：主目标受两倍武器伤害，随后 60 tick 内逐次点燃 4 格内的敌对目标
		TestProcedure.schedule(sl, now + 30, () -> {
			// The explosion still runs if the target died, and then only the zone applies; it is
			// skipped if the target changed level.
			if (primaryTarget.level() != sl)
				return;
			double x = primaryTarget.getX(), y = primaryTarget.getY(), z = primaryTarget.getZ();
			if (primaryTarget.isAlive())
				hurtWithCapturedWeapon(sl, attackerId, primaryTarget, weaponDamage * 2.0F);
			// This set is shared by all seven pulses, from 0 to 60 ticks, so each entity is
			// ignited once per zone.
			Set<Integer> zoneIgnited = new HashSet<>();
			for (int delay = 0; delay <= 60; delay += 10) {
				TestProcedure.schedule(sl, now + 30 + delay, () -> {
					// The zone stays where the target was when the explosion fired.
					AABB area = new AABB(x - 4.0, y - 2.0, z - 4.0, x + 4.0, y + 3.0, z + 4.0);
					for (LivingEntity entity : sl.getEntitiesOfClass(LivingEntity.class, area)) {
						if (!entity.isAlive() || zoneIgnited.contains(entity.getId()))
							continue;
						boolean primary = entity.getId() == primaryId;
						if (!primary && (entity.getId() == attackerId || !(entity instanceof Enemy)))
							continue;
						double dx = entity.getX() - x, dz = entity.getZ() - z;
						// Trims the square box to a circle of radius 4.
						if (dx * dx + dz * dz > 16.0) // 水平 4 格以内
							continue;
						zoneIgnited.add(entity.getId());
						// 每个实体在整个区域持续期间只点燃一次
						igniteNormalForTicks(entity, 60);
					}
				});
			}
		});
	}

	private static void scheduleFireSoundtrack(ServerLevel sl, LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, int now) {
		if (fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE) {
			// 烈焰波：熔岩声沿波前推进
			WaveOrigin o = waveOrigin(attacker, target);
			int[] lavaTicks = {0, 16, 32, 48, 64, 80};
			for (int delay : lavaTicks) {
				double front = -2.0 + 9.0 * (delay / 92.0);
				double x = o.x() + o.dirX() * front, z = o.z() + o.dirZ() * front;
				// Pitch rises with delay, reaching 1.17 at tick 80.
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, x, o.y(), z, SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 0.72F, 1.05F + delay * .0015F));
			}
			TestProcedure.schedule(sl, now, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .58F, 1.25F));
			TestProcedure.schedule(sl, now + 86, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .72F, 1.10F));
			return;
		}
		if (fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
			// 魂火新月：点火 → 托浮时的传送声 → 两次火声 → 熄火
			TestProcedure.schedule(sl, now, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .48F, 1.75F));
			TestProcedure.schedule(sl, now + 22, () -> sl.playSound(null, target.getX(), target.getY() + .8, target.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .42F, 1.65F));
			for (int delay : new int[] {46, 74}) {
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .36F, 1.85F));
			}
			TestProcedure.schedule(sl, now + 104, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .50F, 1.70F));
			return;
		}
		if (fx != WeaponVisualEffectId.BRIMSTONE_METEOR)
			return;
		// 陨石：升空 → 下落 → 爆炸 → 余火渐收
		TestProcedure.schedule(sl, now, () -> {
			sl.playSound(null, target.getX(), target.getY() + 6.0, target.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, .90F, .65F);
			sl.playSound(null, target.getX(), target.getY() + 4.0, target.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, .40F, 1.65F);
		});
		TestProcedure.schedule(sl, now + 12, () -> sl.playSound(null, target.getX(), target.getY() + 2.0, target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .46F, .80F));
		TestProcedure.schedule(sl, now + 30, () -> {
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.10F, .82F);
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, .78F, .85F);
		});
		TestProcedure.schedule(sl, now + 50, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .48F, .95F));
		TestProcedure.schedule(sl, now + 70, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, .42F, 1.15F));
		TestProcedure.schedule(sl, now + 90, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .42F, .95F));
	}

	/**
	 * Releases only the hold whose expiry matches, then puts the target back at its recorded
	 * position with no velocity.
	 */
	private static void releaseSoulHold(LivingEntity target, long expectedExpiry) {
		SoulHold hold = SOUL_HOLDS.get(target.getId());
		if (hold == null || hold.expires() != expectedExpiry)
			return; // 同目标新托浮已覆盖：旧超时任务不能替新窗口落回地面并恢复 AI
		SOUL_HOLDS.remove(target.getId());
		refreshSignatureAi(target);
		target.teleportTo(hold.x(), hold.baseY(), hold.z());
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0F;
	}
}
