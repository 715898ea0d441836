package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import dalleto.util.AnimFamily;
import dalleto.util.DeepNbt;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

// Server-authoritative gameplay layer for special weapon effects.
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();
private static final Map<Integer, SoulHold> SOUL_HOLDS = new ConcurrentHashMap<>();
private static final Map<Integer, Boolean> SIGNATURE_BASELINE_NO_AI = new ConcurrentHashMap<>();
private static final Map<Integer, SoulBurn> SOUL_BURNS = new ConcurrentHashMap<>();
private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();
private static final Map<Integer, SurgeRide> SURGE_RIDES = new ConcurrentHashMap<>();
private record MovementHold(long expires, double x, double y, double z,
		boolean previousNoAi, boolean fullStun, double releaseY, long started, double burialDepth) {}
private record SoulHold(long expires, long riseStart, long riseEnd, long descendStart,
		double x, double baseY, double targetY, double z,
		boolean previousNoAi, int attackerId, float weaponDamage) {}
private record SoulBurn(long expires, long nextDamage, int attackerId, float weaponDamage, int period) {}
private static void applyWoodGameplay(LivingEntity attacker, LivingEntity target,
		WeaponVisualEffectId fx, float visualScale, float weaponDamage) {
	if (!(target.level() instanceof ServerLevel sl))
		return;
	// Two clocks are kept apart: scheduled callbacks use the scheduler tick, while hold expiry is
	// compared against level game time.
	int scheduleNow = TestProcedure.currentTick(sl);
	long gameNow = sl.getGameTime();
	// -1 stands for no attacker and is captured so delayed hits do not keep the attacker entity.
	int attackerId = attacker == null ? -1 : attacker.getId();
	// Positions are captured once, so every delayed sound plays where the hit landed even after
	// the target moves.
	double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.5F, z = target.getZ();
	if (fx == WeaponVisualEffectId.THORN_MAW_ROOT) {
		// Lift the target slightly and hold it fully stunned for 60 ticks.
		double liftedY = target.getY() + 0.48 * Mth.clamp(visualScale, 0.30F, 4.0F);
		applyMovementHold(target, gameNow + 60L, true, liftedY);
		// Small recurring hits while the root still holds the target.
		for (int delay = 7; delay <= 56; delay += 7)
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				// Skips the hit if the target died, changed level, or its hold was released or
				// replaced by a non-stunning one.
				if (!target.isAlive() || target.level() != sl || hold == null || !hold.fullStun())
					return;
				// The fraction is between 0.001 and 0.0015, so a weapon damage of 10 deals 0.010
				// to 0.015 per tick.
				float randomPart = 0.001F + sl.random.nextFloat() * 0.0005F;
				hurtWithCapturedWeapon(sl, attackerId, target, weaponDamage * randomPart);
			});
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.55F, 0.58F,
			SoundEvents.BAMBOO_BREAK, 1.30F, 0.76F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.MANGROVE_ROOTS_BREAK, 1, 9,
			2.7F, 0.86F, 0.85F, 1.45F, 0.70F, 1.18F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.WEEPING_VINES_PLACE, 4, 5, 3,
			1.25F, 0.82F, 1.26F);
		for (int k = 0; k < 4; k++) {
			// Four rising pitches, 1.30 to 1.66, play at ticks 14, 25, 36 and 47.
			final float pit = 1.30F + k * 0.12F;
			TestProcedure.schedule(sl, scheduleNow + 14 + k * 11,
				() -> chaosSfx(sl, x, y, z, SoundEvents.CAVE_VINES_BREAK, 1.05F, pit));
		}
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.VINE_BREAK, 45, 7, 3,
			1.30F, 1.05F, 0.62F);
	} else if (fx == WeaponVisualEffectId.ZEPHYR_WIND_LANCE
			|| fx == WeaponVisualEffectId.TEMPEST_EYE)
		applyWindGameplay(attacker, target, fx, weaponDamage);
	else if (fx == WeaponVisualEffectId.WILDWOOD_AWAKENING) {
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.55F, 0.52F,
			SoundEvents.ROOTED_DIRT_BREAK, 1.30F, 0.84F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.MANGROVE_ROOTS_PLACE, 4, 8,
			2.8F, 0.88F, 0.90F, 1.45F, 0.64F, 1.02F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.WOOD_PLACE, 3, 7, 4,
			1.45F, 0.62F, 1.16F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.SPORE_BLOSSOM_PLACE, 9, 10,
			3.0F, 1.06F, 1.15F, 0.70F, 1.26F, 1.74F);
		TestProcedure.schedule(sl, scheduleNow + 20,
			() -> chaosSfx(sl, x, y, z, SoundEvents.AZALEA_LEAVES_PLACE, 1.35F, 0.88F));
		TestProcedure.schedule(sl, scheduleNow + 44,
			() -> chaosSfx(sl, x, y, z, SoundEvents.MOSS_PLACE, 1.15F, 1.05F));
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.ROOTED_DIRT_PLACE, 59, 7, 2,
			1.40F, 0.92F, 0.56F);
	} else if (fx == WeaponVisualEffectId.VERDANT_SAP_BLOOM) {
		// Both ends are offset by 96 ticks, but the release matches the hold by its game-time
		// expiry.
		long holdEndGame = gameNow + 96L;
		int holdEndSchedule = scheduleNow + 96;
		applyMovementHold(target, holdEndGame, false);
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.5F, 0.56F,
			SoundEvents.BONE_MEAL_USE, 1.3F, 1.05F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.CHERRY_WOOD_PLACE, 2, 8, 4,
			1.5F, 0.66F, 1.34F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.WOOD_PLACE, 5, 7,
			2.4F, 1.14F, 1.20F, 0.80F, 0.86F, 1.22F);
		TestProcedure.schedule(sl, scheduleNow + 25,
			() -> chaosHit(sl, x, y, z, SoundEvents.AZALEA_LEAVES_PLACE, 1.40F, 0.92F,
				SoundEvents.CHERRY_LEAVES_PLACE, 1.10F, 1.18F));
		TestProcedure.schedule(sl, scheduleNow + 34,
			() -> chaosHit(sl, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, 1.35F, 1.42F,
				SoundEvents.CAVE_VINES_PICK_BERRIES, 1.05F, 1.10F));
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.BIG_DRIPLEAF_TILT_UP, 40, 4,
			5.0F, 1.08F, 0.95F, 1.25F, 1.30F, 0.88F);
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.ROOTED_DIRT_PLACE, 63, 6, 2,
			1.35F, 0.96F, 0.58F);
		TestProcedure.schedule(sl, scheduleNow + 74, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			hurtWithCapturedWeapon(sl, attackerId, target, weaponDamage * 2.0F);
			chaosHit(sl, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), 1.45F, 1.30F,
				SoundEvents.AZALEA_LEAVES_BREAK, 1.20F, 0.78F);
		});
		// If the hold was refreshed with a different expiry, this release finds no match and does
		// nothing.
		TestProcedure.schedule(sl, holdEndSchedule, () -> releaseMovementHold(target, holdEndGame));
	}
}
private static void dragMovementHold(LivingEntity target, double x, double z) {
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null)
		return;
	// Only x and z change; expiry, stun and burial settings carry over.
	MOVEMENT_HOLDS.put(target.getId(), new MovementHold(hold.expires(), x, hold.y(), z,
		hold.previousNoAi(), hold.fullStun(), hold.releaseY(), hold.started(), hold.burialDepth()));
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun) {
	applyMovementHold(target, expires, fullStun, Double.NaN);
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY) {
	applyMovementHold(target, expires, fullStun, requestedY, Double.NaN);
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY,
		double releaseY) {
	applyMovementHold(target, expires, fullStun, requestedY, releaseY, 0L, 0.0D);
}
/**
 * NaN in requestedY or releaseY means "not given": keep the held Y, or skip the release teleport.
 */
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY,
		double releaseY, long started, double burialDepth) {
	// The baseline must be recorded before NoAI is forced below, or the forced value would become
	// the baseline.
	rememberSignatureAi(target);
	MovementHold previous = MOVEMENT_HOLDS.get(target.getId());
	// A stacked hold keeps the first hold's NoAI and x/z, so repeated hits do not drift the
	// anchor.
	boolean previousNoAi = previous != null ? previous.previousNoAi()
		: target instanceof Mob mob && mob.isNoAi();
	double x = previous != null ? previous.x() : target.getX();
	double y = Double.isNaN(requestedY) ? previous != null ? previous.y() : target.getY() : requestedY;
	double z = previous != null ? previous.z() : target.getZ();
	MOVEMENT_HOLDS.put(target.getId(), new MovementHold(
		expires, x, y, z, previousNoAi, fullStun, releaseY, started, burialDepth));
	if (fullStun) {
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
	} else
		refreshSignatureAi(target);
	target.setDeltaMovement(Vec3.ZERO);
	target.teleportTo(x, y, z);
	// Clearing fall distance stops teleports during the hold from building up fall damage.
	target.fallDistance = 0.0F;
}
private static void rememberSignatureAi(LivingEntity target) {
	if (target instanceof Mob mob)
		SIGNATURE_BASELINE_NO_AI.computeIfAbsent(target.getId(), unused -> mob.isNoAi());
}
private static void refreshSignatureAi(LivingEntity target) {
	if (!(target instanceof Mob mob))
		return;
	int id = target.getId();
	MovementHold wood = MOVEMENT_HOLDS.get(id);
	boolean soul = SOUL_HOLDS.containsKey(id);
	boolean wind = WIND_HOLDS.containsKey(id);
	boolean surf = SURGE_RIDES.containsKey(id);
	boolean voidHold = isVoidStunned(mob);
	// The baseline is restored and forgotten only when no signature effect still holds the mob.
	if (wood == null && !soul && !wind && !surf && !voidHold) {
		Boolean baseline = SIGNATURE_BASELINE_NO_AI.remove(id);
		if (baseline != null)
			mob.setNoAi(baseline);
	} else {
		boolean baseline = SIGNATURE_BASELINE_NO_AI.getOrDefault(id, mob.isNoAi());
		// Full-stun signatures temporarily force NoAI while they are active.
		boolean fullyDisabled = soul || wind || surf || voidHold
			|| wood != null && wood.fullStun();
		mob.setNoAi(baseline || fullyDisabled);
	}
}
private static void releaseMovementHold(LivingEntity target, long expectedExpiry) {
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null || hold.expires() != expectedExpiry)
		return;
	// The entry is removed before refreshing, so the refresh no longer counts this hold.
	MOVEMENT_HOLDS.remove(target.getId());
	refreshSignatureAi(target);
	if (!Double.isNaN(hold.releaseY()))
		target.teleportTo(hold.x(), hold.releaseY(), hold.z());
	target.setDeltaMovement(Vec3.ZERO);
	target.fallDistance = 0.0F;
	target.hurtMarked = true;
}
private static boolean isSignatureFullyStunned(Entity entity) {
	if (!(entity instanceof LivingEntity living))
		return false;
	long now = living.level().getGameTime();
	MovementHold wood = MOVEMENT_HOLDS.get(living.getId());
	SoulHold soul = SOUL_HOLDS.get(living.getId());
	// A wood hold counts only while it is full-stun and unexpired; any live soul hold counts.
	return wood != null && wood.fullStun() && now < wood.expires()
		|| soul != null && now < soul.expires()
		|| isVoidStunned(living);
}
@SubscribeEvent
public static void onSignatureHoldTick(EntityTickEvent.Post event) {
	if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide())
		return;
	tickSignaturePoison(target);
	tickSoulBurn(target);
	tickSoulHold(target);
	tickWindZones(target.level()); tickShockZones(target.level());
	tickThunderHits(target.level()); tickWindHold(target); tickSurgeRide(target);
	tickEclipseCage(target); tickBleed(target); tickBloodPools(target.level());
	tickVoidMark(target); tickVoidGrip(target); tickChaosDiscord(target);
	sweepVoidTables(target.level()); sweepChaosTables(target.level());
	// A surge ride controls position itself, so the movement hold is not applied this tick.
	if (SURGE_RIDES.containsKey(target.getId()))
		return;
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null)
		return;
	// A wind hold takes precedence and drops any movement hold on the same entity.
	if (WIND_HOLDS.containsKey(target.getId())) {
		MOVEMENT_HOLDS.remove(target.getId());
		refreshSignatureAi(target); return;
	}
	long now = target.level().getGameTime();
	if (!target.isAlive() || now >= hold.expires()) {
		releaseMovementHold(target, hold.expires());
		return;
	}
	// NoAI and the cleared target are reasserted every tick while a full stun lasts.
	if (hold.fullStun()) {
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
	}
	target.setDeltaMovement(Vec3.ZERO);
	// A positive burial depth sinks the target below releaseY over ticks 60-112 of the hold;
	// a negative one raises it above the held Y over the first 20 ticks.
	double heldY = hold.y();
	// With depth 1.0, at started+86 the smoothed factor is 0.5, so the target sits 0.5 below
	// releaseY.
	if (hold.burialDepth() > 0.0D)
		heldY = hold.releaseY() - hold.burialDepth()
			* smoothTick(now, hold.started() + 60L, hold.started() + 112L);
	else if (hold.burialDepth() < 0.0D)
		heldY = hold.y() - hold.burialDepth() * smoothTick(now, hold.started(), hold.started() + 20L);
	target.teleportTo(hold.x(), heldY, hold.z());
	target.fallDistance = 0.0F;
}
private static void tickSoulHold(LivingEntity target) {
	SoulHold hold = SOUL_HOLDS.get(target.getId());
	if (hold == null)
		return;
	long now = target.level().getGameTime();
	if (!target.isAlive() || now >= hold.expires()) {
		releaseSoulHold(target, hold.expires());
		return;
	}
	if (target instanceof Mob mob) {
		mob.setNoAi(true);
		mob.setTarget(null);
	}
	target.stopUsingItem();
	if (now >= hold.riseEnd() && target.level() instanceof ServerLevel sl) {
		SoulBurn current = SOUL_BURNS.get(target.getId());
		// The burn is replaced when missing, ending sooner than the hold, or on another period,
		// keeping a 6-tick burn until the hold ends.
		if (current == null || current.expires() < hold.expires() || current.period() != 6)
			SOUL_BURNS.put(target.getId(), new SoulBurn(
				hold.expires(), now, hold.attackerId(), hold.weaponDamage(), 6));
	}
	// Phases: rest at baseY, eased rise, hover at targetY, then an eased descent that lands at
	// expiry.
	double y;
	if (now < hold.riseStart())
		y = hold.baseY();
	else if (now < hold.riseEnd())
		y = Mth.lerp(smoothTick(now, hold.riseStart(), hold.riseEnd()), hold.baseY(), hold.targetY());
	else if (now < hold.descendStart())
		y = hold.targetY();
	else
		y = Mth.lerp(smoothTick(now, hold.descendStart(), hold.expires()), hold.targetY(), hold.baseY());
	target.setDeltaMovement(Vec3.ZERO);
	target.teleportTo(hold.x(), y, hold.z());
	target.fallDistance = 0.0F;
}
private static float smoothTick(long now, long start, long end) {
	// Smoothstep over [start, end]; max(1) avoids dividing by zero when they are equal. A quarter
	// of the way gives 0.15625, halfway gives 0.5.
	float x = Mth.clamp((now - start) / (float) Math.max(1L, end - start), 0.0F, 1.0F);
	return x * x * (3.0F - 2.0F * x);
}
// A fully stunned entity cannot perform an ordinary attack.
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onWoodHeldAttack(AttackEntityEvent event) {
	if (isSignatureFullyStunned(event.getEntity()))
		event.setCanceled(true);
}
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onWoodHeldDamage(LivingIncomingDamageEvent event) {
	// Cancels any incoming damage credited to a stunned entity, whatever the weapon.
	if (event.getSource().getEntity() instanceof LivingEntity attacker
			&& isSignatureFullyStunned(attacker))
		event.setCanceled(true);
}
private static String animationFamily(ItemStack weapon) {
	CompoundTag tag = DeepNbt.tag(weapon);
	// Returns null when the stack has no tag.
	if (tag == null)
		return null;
	return AnimFamily.canonical(tag.getString("DlbAnimFamily"));
}
}
