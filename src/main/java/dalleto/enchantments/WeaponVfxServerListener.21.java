package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
    /** Held or stunned targets by entity id. */
    private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();

    /** Spiral lift of one captured entity: radius goes from r0 to r1 while it climbs by rise. */
    private record WindHold(long expires, long started, double cx, double cz, double baseY, double r0, double r1,
            double rise, double phase, double spin, float pulse, int period, int attackerId, double wobble, int release) {}

    /** Server-driven wind lift state by entity id. */
    private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();

    /** Game time until which a released entity cannot be captured again by a wind zone. */
    private static final Map<Integer, Long> WIND_RECAPTURE = new ConcurrentHashMap<>();

    /** Cylindrical zone that keeps capturing creatures until it expires. */
    private record WindZone(ServerLevel level, long started, long expires, double cx, double cz, double baseY,
            double radius, double rise, double spin, float pulse, int period, int attackerId, int flightMin,
            int flightMax, boolean blind, boolean converge, int release) {}

    /** Continuous regional storm zones. */
    private static final java.util.List<WindZone> WIND_ZONES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Game time of the last zone update, so zones are processed once per game tick. */
    private static long LAST_WIND_ZONE_TICK = Long.MIN_VALUE;

    /**
     * Game-time deadlines by entity id, purged once reached.
     */
    private static final Map<Integer, Long> SURGE_RECAPTURE = new ConcurrentHashMap<>();

    private static void applyZephyrGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int base = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        // -1 means no attacker; captureWindZone only skips the attacker when the id is
        // non-negative.
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double x = target.getX();
        final double y = target.getY() + target.getBbHeight() * 0.5;
        final double z = target.getZ();
        applyMovementHold(target, now + 80L, false, target.getY() + 0.55);
        sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.40F, 0.75F);
        sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.35F);
        // Example with weapon damage 10: each spear deals 3.8, while puncture is 0.9 clamped to
        // 0.60.
        final float hardHit = weaponDamage * 0.38F;
        final float puncture = Mth.clamp(weaponDamage * 0.09F, 0.05F, 0.60F);

        // Three spears: a throw sound, then a hit a few ticks later if the target is still in place.
        final int[] throwTicks = {24, 28, 33};
        // Each hit follows its throw by 9 ticks. The loop is sized by throwTicks, so both arrays
        // must stay the same length.
        final int[] hitTicks = {33, 37, 42};
        for (int spear = 0; spear < throwTicks.length; spear++) {
            final int throwAt = throwTicks[spear];
            final int hitAt = hitTicks[spear];
            final float throwPitch = 1.22F + spear * 0.08F;
            final float hitPitch = 1.55F + spear * 0.10F;
            TestProcedure.schedule(sl, base + throwAt, () ->
                    sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.TRIDENT_THROW,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.46F, throwPitch));
            TestProcedure.schedule(sl, base + hitAt, () -> {
                // The captured target may have died or changed level before the scheduled tick.
                if (!target.isAlive() || target.level() != sl) {
                    return;
                }
                if (signatureContact(target, x, y, z, 0.75)) {
                    hurtWithCapturedWeapon(sl, ownerId, target, hardHit);
                }
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.52F, throwPitch + 0.08F);
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.30F, hitPitch);
            });
        }

        // Periodic pulse damage while the target is held.
        for (int pressure = 12; pressure <= 60; pressure += 16) {
            // Pulses run at base + 12, 28, 44 and 60, all before the 80-tick follow-up.
            TestProcedure.schedule(sl, base + pressure, () -> {
                if (!target.isAlive() || target.level() != sl) {
                    return;
                }
                hurtWithCapturedWeapon(sl, ownerId, target, puncture);
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.28F, 1.30F);
            });
        }
        // Runs 80 ticks after the cast, the same length as the movement hold above.
        TestProcedure.schedule(sl, base + 80, () -> {
            if (!target.isAlive() || target.level() != sl) {
                return;
            }
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, true, true));
            sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.60F, 0.95F);
            sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.34F, 1.20F);
        });
    }

    /** Sand column zone around the target that blinds, lifts and ejects creatures at the top. */
    private static void applySandstormGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int t0 = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double eye = target.getY();
        // Example: weapon damage 10 gives 0.7, clamped to 0.45 per pulse.
        final float mark = Mth.clamp(weaponDamage * 0.07F, 0.04F, 0.45F);
        // Arguments after baseY are radius, rise, spin, pulse, period, attacker, flight min/max,
        // blind, converge and release. Release 0 gives the sideways fling.
        final WindZone zone = new WindZone(sl, now, now + 140L, cx, cz, eye,
                4.2, 7.6, 0.30, mark, 12, ownerId, 55, 105, true, false, 0);
        WIND_ZONES.add(zone);
        final int caught = captureWindZone(zone, sl);
        if (attacker instanceof ServerPlayer p) {
            // The radius and rise in this text are literal and must match the zone arguments
            // above.
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a76[Temp\u00eate de sable] \u00a7f" + caught
                            + " cr\u00e9ature(s) happ\u00e9e(s) \u00a77\u2014 rayon 4,2 \u00b7 mont\u00e9e 7,6 \u00b7 c\u00e9cit\u00e9 \u00b7 \u00e9jection au sommet"), true);
        }
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_SLIDE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.70F, 0.62F);
        // Ten rustles at k = 12, 26, …, 138, all inside the 140-tick zone.
        for (int k = 12; k < 140; k += 14) {
            TestProcedure.schedule(sl, t0 + k, () -> sl.playSound(null, cx, cy, cz,
                    net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.22F, 0.55F));
        }
        TestProcedure.schedule(sl, t0 + 40, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT, net.minecraft.sounds.SoundSource.PLAYERS,
                0.30F, 0.80F));
        TestProcedure.schedule(sl, t0 + 96, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, net.minecraft.sounds.SoundSource.PLAYERS,
                0.55F, 0.70F));
        TestProcedure.schedule(sl, t0 + 140, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS,
                0.60F, 0.55F));
    }

    /** Wind eye zone around the target that lifts creatures and ejects them randomly at the top. */
    private static void applyTempestGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int t0 = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double eye = target.getY();
        final float mark = Mth.clamp(weaponDamage * 0.08F, 0.05F, 0.60F);
        final WindZone zone = new WindZone(sl, now, now + 170L, cx, cz, eye,
                4.6, 10.5, 0.34, mark, 10, ownerId, 70, 130, false, false, 0);
        WIND_ZONES.add(zone);
        final int caught = captureWindZone(zone, sl);
        if (attacker instanceof ServerPlayer p) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a7b[\u0152il du cyclone] \u00a7f" + caught
                            + " cr\u00e9ature(s) happ\u00e9e(s) \u00a77\u2014 rayon 4,6 \u00b7 mont\u00e9e 10,5 \u00b7 \u00e9jection al\u00e9atoire au sommet"), true);
        }
        // With no catch the zone stays registered and may still capture later; only the full
        // soundtrack is skipped.
        if (caught <= 0) {
            sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.55F, 0.60F);
            return;
        }
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.90F, 0.55F);
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 0.60F);
        for (int k = 20; k <= 160; k += 20) {
            // Integer division steps pitch by 0.05 per flap, from 0.83 at k=20 to 1.18 at k=160.
            final float pitch = 0.78F + (k / 20) * 0.05F;
            TestProcedure.schedule(sl, t0 + k, () -> sl.playSound(null, cx, cy, cz,
                    net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.50F, pitch));
        }
        TestProcedure.schedule(sl, t0 + 90, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS,
                0.22F, 1.45F));
        TestProcedure.schedule(sl, t0 + 170, () -> {
            // Both sounds sit 10.5 above mid-height, matching the zone's rise.
            sl.playSound(null, cx, cy + 10.5, cz,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.PLAYERS,
                    0.65F, 0.85F);
            sl.playSound(null, cx, cy + 10.5, cz,
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.45F, 1.35F);
        });
    }

    /**
     * Captures non-player creatures inside the zone that are not already held or on recapture cooldown.
     * Returns how many were captured.
     */
    private static int captureWindZone(WindZone zone, ServerLevel sl) {
        final long now = sl.getGameTime();
        if (now >= zone.expires()) {
            return 0;
        }
        final double r = zone.radius();
        final double top = zone.baseY() + zone.rise();
        final net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(zone.cx() - r,
                zone.baseY() - 2.0, zone.cz() - r, zone.cx() + r, top + 2.5, zone.cz() + r);
        int caught = 0;
        for (final LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box)) {
            if (!e.isAlive() || e instanceof Player) {
                continue;
            }
            if (zone.attackerId() >= 0 && e.getId() == zone.attackerId()) {
                continue;
            }
            final double dx = e.getX() - zone.cx();
            final double dz = e.getZ() - zone.cz();
            final double d2 = dx * dx + dz * dz;
            // The search box is a square with vertical margins; this narrows it to a cylinder.
            // Entities more than 1.5 above the top are also ignored.
            if (d2 > r * r || e.getY() > top + 1.5) {
                continue;
            }
            // An entity already lifting keeps its first hold; overlapping zones never restart it.
            if (WIND_HOLDS.containsKey(e.getId())) {
                continue;
            }
            final Long pause = WIND_RECAPTURE.get(e.getId());
            if (pause != null && now < pause) {
                continue;
            }
            rememberSignatureAi(e);
            // The wind hold replaces any movement hold on the same entity.
            MOVEMENT_HOLDS.remove(e.getId());
            final RandomSource rnd = e.getRandom();
            // Start radius is the current horizontal distance, raised to at least 0.6 so the
            // spiral never starts on the axis.
            final double r0 = Math.max(0.6, Math.min(r, Math.sqrt(d2)));
            // Unless the zone converges, about a third of the creatures end near the eye and the rest on a wider ring.
            final boolean hitsEye = zone.converge() || rnd.nextFloat() < 0.32F;
            // Example for radius 4.2: eye endings fall in 0.25–0.80 and ring endings in 1.3–3.61.
            // Converging zones end in 0.18–1.13.
            final double r1 = zone.converge() ? 0.18 + rnd.nextDouble() * 0.95
                    : (hitsEye ? 0.25 + rnd.nextDouble() * 0.55 : 1.3 + rnd.nextDouble() * Math.max(0.6, r * 0.55));
            final double spin = zone.spin() * (0.70 + rnd.nextDouble() * 0.85);
            final double rise = zone.rise() * (0.80 + rnd.nextDouble() * 0.28);
            // Climb is relative to the entity's own Y and is at least 1.2. Example: baseY 64,
            // scaled rise 7.6, entity at 64 gives 7.6. An entity already above the top still rises
            // by 1.2.
            final double targetY = Math.max(1.2, zone.baseY() + rise - e.getY());
            // Flight length is uniform over flightMin..flightMax inclusive. Example: 55..105 gives
            // span 51. The floor of 1 keeps nextInt's bound positive if flightMax is below
            // flightMin.
            final int span = Math.max(1, zone.flightMax() - zone.flightMin() + 1);
            final long duration = zone.flightMin() + rnd.nextInt(span);
            // The phase is the entity's current bearing, so the spiral starts on its side of the
            // centre instead of jumping across.
            WIND_HOLDS.put(e.getId(), new WindHold(now + duration, now, zone.cx(), zone.cz(),
                    e.getY(), r0, r1, targetY, Math.atan2(dz, dx), spin, zone.pulse(),
                    zone.period(), zone.attackerId(), rnd.nextDouble() * Math.PI * 2.0, zone.release()));
            if (zone.blind()) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 90, 1, false, true, true));
            }
            caught++;
        }
        return caught;
    }

    /** Runs once per game tick: expires recapture cooldowns, ticks the ghost-block mask and updates the zones. */
    private static void tickWindZones(Level level) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        final long now = sl.getGameTime();
        // This may be reached several times per game tick; the guard makes cooldown purges and
        // zone captures run once per tick.
        if (now == LAST_WIND_ZONE_TICK) {
            return;
        }
        LAST_WIND_ZONE_TICK = now;
        if (!WIND_RECAPTURE.isEmpty()) {
            // Purging only bounds map size; captureWindZone compares against the deadline itself.
            WIND_RECAPTURE.values().removeIf(until -> now >= until);
        }
        if (!SURGE_RECAPTURE.isEmpty()) {
            SURGE_RECAPTURE.values().removeIf(until -> now >= until);
        }
        // The ghost-block mask is ticked even when no wind zone is active.
        GhostBlockMask.tick(sl);
        if (WIND_ZONES.isEmpty()) {
            return;
        }
        // Expired zones and zones from another level are dropped before capturing. The list
        // iterates over a snapshot, so additions during capture do not disturb the loop.
        WIND_ZONES.removeIf(z -> now >= z.expires() || z.level() != sl);
        for (final WindZone z : WIND_ZONES) {
            captureWindZone(z, sl);
        }
    }

    /** Debug entry: applies a wind effect to the living entity nearest to the given point. */
    public static boolean debugWindGameplay(ServerPlayer player, WeaponVisualEffectId fx, net.minecraft.world.phys.Vec3 at) {
        if (player == null || fx == null || at == null || !(player.level() instanceof ServerLevel sl)) {
            return false;
        }
        if (fx != WeaponVisualEffectId.ZEPHYR_WIND_LANCE
                && fx != WeaponVisualEffectId.SANDSTORM_DUNE
                && fx != WeaponVisualEffectId.TEMPEST_EYE) {
            return false;
        }
        // Picks the nearest living entity in a 7×7×7 box, excluding the caller; ties keep the
        // first found.
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : sl.getEntitiesOfClass(
                LivingEntity.class, new net.minecraft.world.phys.AABB(at.x - 3.5, at.y - 3.5, at.z - 3.5,
                        at.x + 3.5, at.y + 3.5, at.z + 3.5))) {
            if (entity == player || !entity.isAlive()) {
                continue;
            }
            final double distance = entity.distanceToSqr(at);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        if (best == null) {
            return false;
        }
        applyWindGameplay(player, best, fx, signatureBaseDamage(player, best));
        return true;
    }

    // ── Server-side wind lift physics ─────────────────────────────────────────────

    private static void tickWindHold(LivingEntity entity) {
        final WindHold h = WIND_HOLDS.get(entity.getId());
        if (h == null) {
            return;
        }
        final Level level = entity.level();
        final long now = level.getGameTime();
        if (!entity.isAlive() || now >= h.expires()) {
            releaseWindHold(entity, h);
            return;
        }
        // AI and target are cleared every tick, so nothing the mob does between ticks fights the
        // lift.
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setTarget(null);
        }
        entity.stopUsingItem();
        final double age = now - h.started();
        // Duration is floored at 1 so the progress division can never divide by zero.
        final double duration = Math.max(1.0, h.expires() - h.started());
        double progress = Math.max(0.0, Math.min(1.0, age / duration));
        double nextProgress = Math.max(0.0, Math.min(1.0, (age + 1.0) / duration));
        // Radius moves linearly from r0 to r1 with a ±0.34 sine wobble on top. The floor of 0.12
        // keeps the entity off the exact axis even when r1 plus a negative wobble would cross
        // zero.
        final double radius = Math.max(0.12, h.r0() + (h.r1() - h.r0()) * progress
                + 0.34 * Math.sin(age * 0.17 + h.wobble()));
        final double nextRadius = Math.max(0.12, h.r0() + (h.r1() - h.r0()) * nextProgress
                + 0.34 * Math.sin((age + 1.0) * 0.17 + h.wobble()));
        final double angle = h.phase() + age * h.spin();
        final double nextAngle = h.phase() + (age + 1.0) * h.spin();
        // Height follows sin(progress·π/2), so the climb is fast at first and flattens out at
        // baseY + rise when progress reaches 1. A ±0.20 bob is added on top, so the entity ends
        // within 0.20 of the full height.
        double currentY = h.baseY() + h.rise() * Math.sin(progress * Math.PI * 0.5)
                + 0.20 * Math.sin(age * 0.23 + h.wobble() * 1.7);
        double nextY = h.baseY() + h.rise() * Math.sin(nextProgress * Math.PI * 0.5)
                + 0.20 * Math.sin((age + 1.0) * 0.23 + h.wobble() * 1.7);
        final double x = h.cx() + Math.cos(angle) * radius;
        final double z = h.cz() + Math.sin(angle) * radius;
        final double nextX = h.cx() + Math.cos(nextAngle) * nextRadius;
        final double nextZ = h.cz() + Math.sin(nextAngle) * nextRadius;
        // The entity is placed on this tick's spiral point, and its velocity points at next tick's
        // point. Vertical velocity is floored at 0.08, so the reported motion is always upward
        // even when the bob descends.
        entity.teleportTo(x, currentY, z);
        entity.setDeltaMovement(nextX - x, Math.max(0.08, nextY - currentY), nextZ - z);
        entity.fallDistance = 0.0F;
        entity.hurtMarked = true;
        // Pulse damage lands every period ticks but never on the capture tick. Example: period 12
        // and a 55-tick flight hit at ages 12, 24, 36 and 48. Age comes from whole tick counts, so
        // the modulo is exact.
        if (h.period() > 0 && age > 0.0 && age % h.period() == 0.0 && h.pulse() > 0.0F
                && entity.level() instanceof ServerLevel sl) {
            hurtWithCapturedWeapon(sl, h.attackerId(), entity, h.pulse());
        }
    }

    private static void releaseWindHold(LivingEntity entity, WindHold h) {
        // The hold is removed first, so a dead entity is also cleared and the next tick does not
        // act on it again.
        WIND_HOLDS.remove(entity.getId());
        refreshSignatureAi(entity);
        if (!entity.isAlive()) {
            return;
        }
        final RandomSource rnd = entity.getRandom();
        final float angle = rnd.nextFloat() * 6.2831855F;
        final boolean tempestGeyser = h.release() == 1;
        // Release mode 1 is a mostly vertical geyser; any other mode is a strong sideways fling.
        final float horizontal = tempestGeyser ? 0.30F + rnd.nextFloat() * 0.55F : 2.05F + rnd.nextFloat() * 1.35F;
        // Geyser: horizontal 0.30–0.85, vertical 1.85–2.40. Fling: horizontal 2.05–3.40, vertical
        // 1.12–1.60.
        final double vertical = tempestGeyser ? 1.85 + rnd.nextFloat() * 0.55 : 1.12 + rnd.nextFloat() * 0.48;
        entity.setDeltaMovement(Math.cos(angle) * horizontal, vertical, Math.sin(angle) * horizontal);
        // The 70-tick cooldown stops a still-active zone from recapturing the entity on the next
        // tick.
        WIND_RECAPTURE.put(entity.getId(), entity.level().getGameTime() + 70L);
        entity.fallDistance = 0.0F;
        entity.hurtMarked = true;
        entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0, false, true, true));
        if (h.pulse() > 0.0F && entity.level() instanceof ServerLevel sl) {
            // Final hit is three pulses capped at 4. Example: pulse 0.45 gives 1.35; the cap
            // applies only above 1.33.
            hurtWithCapturedWeapon(sl, h.attackerId(), entity, Math.min(4.0F, h.pulse() * 3.0F));
        }
    }

    private static void applyEarthGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
            float weaponDamage) {
        if (!(target.level() instanceof ServerLevel sl)) {
            return;
        }
        // The soundtrack is scheduled for every earth effect before the per-effect gameplay.
        scheduleEarthSoundtrack(sl, target, fx);
        if (fx == WeaponVisualEffectId.TITAN_GRASP) {
            applyTitanGameplay(attacker, target, sl, weaponDamage);
        } else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
            applyRallyGameplay(target, sl);
        } else if (fx == WeaponVisualEffectId.SEISMIC_TECTONIC) {
            applySeismicToNearbyEnemies(attacker, target, sl, weaponDamage);
        } else if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
            applyWindGameplay(attacker, target, fx, weaponDamage);
        }
    }

    private static void applyWoodGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx) {
        applyWoodGameplay(attacker, target, fx, sizeScaleOf(target), signatureBaseDamage(attacker, target));
    }

}
