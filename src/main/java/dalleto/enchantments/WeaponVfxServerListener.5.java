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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
    private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();
    private record MovementHold(long expires, double x, double y, double z,
                                boolean previousNoAi, boolean fullStun,
                                double releaseY, long started, double burialDepth) {}
    private static void applyMetalGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
                                           float weaponDamage) {
        // Only these three effects have gameplay; every other id returns here.
        if (fx != WeaponVisualEffectId.RAZOR_GLEAM && fx != WeaponVisualEffectId.SUPREME_PRISM_EDGE
                && fx != WeaponVisualEffectId.ANNIHILATING_ARC) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        int now = TestProcedure.currentTick(sl);
        long gameNow = sl.getGameTime();
        // The attacker is kept as an id and resolved again at each delayed tick. -1 means no
        // attacker.
        int attackerId = attacker == null ? -1 : attacker.getId();
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        float bladeScale = sizeScaleOf(target);
        double rawAttackX = attacker == null ? 0.0 : target.getX() - attacker.getX();
        double rawAttackZ = attacker == null ? 1.0 : target.getZ() - attacker.getZ();
        // The floor of 0.001 avoids dividing by zero when attacker and target share x and z. With
        // no attacker the direction is +Z.
        double attackLength = Math.max(0.001, Math.sqrt(rawAttackX * rawAttackX + rawAttackZ * rawAttackZ));
        double attackX = rawAttackX / attackLength;
        double attackZ = rawAttackZ / attackLength;
        double prismX = -attackX;
        double prismZ = -attackZ;
        if (fx == WeaponVisualEffectId.RAZOR_GLEAM) {
            // For example, damage 4 gives 1.4 and damage 10 is capped at 3.0. Zero or negative
            // damage still deals 0.2.
            float piercing = Mth.clamp(Math.max(0, weaponDamage) * 0.35f, 0.2f, 3.0f);
            // Hold expiry uses game time while the scheduler uses TestProcedure ticks. The expiry
            // lands one tick after the release scheduled at now + 12.
            long holdExpiry = gameNow + 13;
            boolean heldByMetal = tryMetalHold(target, holdExpiry, true);
            // One hit set is shared by every blade tick and the direct contact at tick 12, so each
            // entity is hurt at most once per cast. If a blade already hit the target, the tick-12
            // hit and its push are skipped.
            Set<Integer> bladeHits = new HashSet<>();
            for (int delay = 4; delay <= 44; delay++) {
                int age = delay;
                TestProcedure.schedule(sl, now + delay, () -> tickRazorBlade(
                        sl, attackerId, x, y, z, attackX, attackZ, age, piercing, bladeScale, bladeHits));
            }
            metalSound(sl, x, y, z, now, 0, SoundEvents.ANVIL_PLACE, 0.10f, 0.95f);
            metalSound(sl, x, y, z, now, 8, SoundEvents.PLAYER_ATTACK_SWEEP, 0.46f, 1.9f);
            metalSound(sl, x, y, z, now, 12, SoundEvents.PLAYER_ATTACK_CRIT, 0.58f, 1.6f);
            metalSound(sl, x, y, z, now, 12, SoundEvents.ANVIL_PLACE, 0.14f, 2.0f);
            TestProcedure.schedule(sl, now + 12, () -> {
                // Re-checked because this runs 12 ticks later, when the target may be dead or in
                // another level.
                if (target.isAlive() && target.level() == sl && hurtMetalContact(
                        sl, attackerId, target, piercing, true, bladeHits)) {
                    target.push(attackX * 0.28, 0.12, attackZ * 0.28);
                    target.hurtMarked = true;
                }
                if (heldByMetal) releaseMovementHold(target, holdExpiry);
            });
            return;
        }
        if (fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
            float ricochetDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.30f, 0.15f, 2.5f);
            long holdExpiry = gameNow + 31;
            boolean heldByMetal = tryMetalHold(target, holdExpiry, false);
            float bladeDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.20f, 0.10f, 1.75f);
            Set<Integer> bladeHits = new HashSet<>();
            for (int delay = 4; delay <= 36; delay++) {
                int age = delay;
                TestProcedure.schedule(sl, now + delay, () -> tickPrismBlades(
                        sl, attackerId, x, y, z, prismX, prismZ, age, bladeDamage, bladeScale, bladeHits));
            }
            TestProcedure.schedule(sl, now + 20, () -> {
                if (target.isAlive() && target.level() == sl) {
                    hurtMetalContact(sl, attackerId, target, bladeDamage, false, bladeHits);
                }
            });
            metalSound(sl, x, y, z, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.1f);
            metalSound(sl, x, y, z, now, 18, SoundEvents.AMETHYST_BLOCK_CHIME, 0.24f, 1.55f);
            metalSound(sl, x, y, z, now, 30, (SoundEvent) SoundEvents.NOTE_BLOCK_BELL.value(),
                    0.38f, 1.35f);
            TestProcedure.schedule(sl, now + 30, () -> {
                List<LivingEntity> targets = new ArrayList<>(sl.getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(x - 4.5, y - 3.0, z - 4.5, x + 4.5, y + 3.0, z + 4.5)));
                // 20.25 is 4.5 squared, which trims the box to a sphere. The primary target and
                // attacker are excluded, and candidates need line of sight from the primary
                // target.
                targets.removeIf(candidate -> !(candidate instanceof Enemy) || !candidate.isAlive()
                        || candidate.getId() == target.getId() || candidate.getId() == attackerId
                        || candidate.distanceToSqr(x, y, z) > 20.25 || !target.hasLineOfSight(candidate));
                targets.sort((a, b) -> Double.compare(
                        a.distanceToSqr(x, y, z), b.distanceToSqr(x, y, z)));
                // At most the two nearest enemies are hit. Pitch rises by 0.35 per ricochet.
                int ricochets = Math.min(2, targets.size());
                for (int i = 0; i < ricochets; i++) {
                    LivingEntity secondary = targets.get(i);
                    if (hurtWithCapturedWeapon(sl, attackerId, secondary, ricochetDamage)) {
                        broadcastNear(sl, (float)x, (float)y, (float)z,
                                WeaponVisualEffectId.SUPREME_PRISM_EDGE.id, 2, 1,
                                (float)x, (float)y, (float)z,
                                (float)secondary.getX(),
                                (float)(secondary.getY() + secondary.getBbHeight() * 0.5),
                                (float)secondary.getZ(), 1 << DeepElement.METAL.ordinal());
                        sl.playSound(null, secondary.getX(), secondary.getY(), secondary.getZ(),
                                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                                0.30f, 1.5f + i * 0.35f);
                    }
                }
                if (heldByMetal) releaseMovementHold(target, holdExpiry);
            });
            return;
        }
        float bladeDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.18f, 0.10f, 2.0f);
        Set<ArcBladeHit> bladeHits = new HashSet<>();
        double radius = 4.0;
        List<LivingEntity> controlled = new ArrayList<>(sl.getEntitiesOfClass(
                LivingEntity.class, new AABB(x - radius, y - 3.0, z - radius, x + radius, y + 3.0, z + radius)));
        controlled.removeIf(candidate -> !(candidate instanceof Enemy) || !candidate.isAlive()
                || candidate.getId() == attackerId || candidate.distanceToSqr(x, y, z) > radius * radius);
        controlled.sort((a, b) -> Double.compare(a.distanceToSqr(x, y, z), b.distanceToSqr(x, y, z)));
        // Keeps only the six nearest enemies. The primary target counts if it is an Enemy.
        if (controlled.size() > 6) controlled = new ArrayList<>(controlled.subList(0, 6));
        // controlled is reassigned above, so lambdas can't capture it; this immutable copy is what
        // the delayed ticks and the tick-30 blast share.
        List<LivingEntity> controlledTargets = List.copyOf(controlled);
        long holdExpiry = gameNow + 31;
        Set<Integer> metalHeld = new HashSet<>();
        for (LivingEntity candidate : controlledTargets) {
            if (tryMetalHold(candidate, holdExpiry, false)) metalHeld.add(candidate.getId());
        }
        for (int delay = 2; delay <= 58; delay++) {
            int age = delay;
            TestProcedure.schedule(sl, now + delay, () -> tickArcBlades(sl, attackerId, x, y, z,
                    prismX, prismZ, age, bladeDamage, bladeScale, bladeHits, holdExpiry, metalHeld));
        }
        metalSound(sl, x, y, z, now, 0, SoundEvents.ANVIL_PLACE, 0.20f, 0.65f);
        metalSound(sl, x, y, z, now, 12, SoundEvents.ANVIL_PLACE, 0.16f, 0.82f);
        metalSound(sl, x, y, z, now, 24, SoundEvents.PLAYER_ATTACK_SWEEP, 0.28f, 0.62f);
        metalSound(sl, x, y, z, now, 30, SoundEvents.PLAYER_ATTACK_SWEEP, 0.82f, 0.65f);
        metalSound(sl, x, y, z, now, 30, SoundEvents.ANVIL_LAND, 0.42f, 0.78f);
        metalSound(sl, x, y, z, now, 46, SoundEvents.PLAYER_ATTACK_SWEEP, 0.40f, 0.95f);
        TestProcedure.schedule(sl, now + 30, () -> {
            for (LivingEntity candidate : controlledTargets) {
                if (!candidate.isAlive() || candidate.level() != sl
                        || candidate.distanceToSqr(x, y, z) > 20.25) continue;
                MovementHold active = MOVEMENT_HOLDS.get(candidate.getId());
                // Leave enemies alone that another effect is already holding.
                if (!metalHeld.contains(candidate.getId()) && active != null) continue;
                // Release only when the stored expiry equals this cast's expiry, so a hold
                // registered later by another cast is not cleared.
                if (metalHeld.contains(candidate.getId()) && active != null
                        && active.expires() == holdExpiry) {
                    releaseMovementHold(candidate, holdExpiry);
                }
                double dx = candidate.getX() - x;
                double dz = candidate.getZ() - z;
                double length = Math.sqrt(dx * dx + dz * dz);
                if (length < 0.05) {
                    // An entity at the centre gets an id-derived direction of length 0.05, so it
                    // has a push direction and length is never zero.
                    double angle = candidate.getId() * 2.3999632;
                    dx = Math.cos(angle) * 0.05;
                    dz = Math.sin(angle) * 0.05;
                    length = 0.05;
                }
                // Force goes from 1.15 at the centre to 0.70 at radius 4 and stays 0.70 out to
                // 4.5. For example, length 2 gives 0.70 + 0.45 * 0.5 = 0.925.
                double force = 0.70 + 0.45 * (1.0 - Math.min(radius, length) / radius);
                candidate.push(dx / length * force, 0.30, dz / length * force);
                // Resetting fall distance keeps height fallen before the launch from adding to
                // landing damage.
                candidate.fallDistance = 0.0f;
                // Flags the entity so the new velocity is sent to clients.
                candidate.hurtMarked = true;
            }
        });
    }
    /**
     * The vertical reach is at least 3 even for small radii. Players, armor stands, the attacker
     * and dead entities are never returned.
     */
    private static List<LivingEntity> metalContactTargets(ServerLevel level, int attackerId,
                                                          double x, double y, double z, double radius) {
        double verticalRadius = Math.max(3.0, radius);
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(
                        x - radius, y - verticalRadius, z - radius,
                        x + radius, y + verticalRadius, z + radius),
                entity -> entity.isAlive() && entity.getId() != attackerId
                        && !(entity instanceof Player)
                        && entity.getType() != EntityType.ARMOR_STAND);
    }
    /**
     * Returns null if the attacker is gone, dead or not living. Damage then goes through with no
     * attacker and no ally check.
     */
    private static LivingEntity metalAttacker(ServerLevel level, int attackerId) {
        Entity entity = level.getEntity(attackerId);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }
    /**
     * Hits are keyed by entity and blade, so each blade can hit an entity once but different
     * blades may each hit it.
     */
    private record ArcBladeHit(int entityId, int bladeId) {}
    private record ArcBladePose(double x, double y, double z) {}
    private static boolean hurtArcBladeContact(ServerLevel level, int attackerId, LivingEntity target, float amount,
                                               int bladeId, Set<ArcBladeHit> hitIds) {
        // The set is added to only after the other filters pass. Allies are still recorded, so
        // they are never retried for that blade.
        if (target == null || !target.isAlive() || target.level() != level
                || target.getId() == attackerId
                || target instanceof Player || target.getType() == EntityType.ARMOR_STAND
                || !hitIds.add(new ArcBladeHit(target.getId(), bladeId))) return false;
        LivingEntity attacker = metalAttacker(level, attackerId);
        if (attacker != null && target.isAlliedTo(attacker)) return false;
        return hurtMetalEntity(level, attacker, target, amount, false);
    }
    private static boolean hurtMetalContact(ServerLevel level, int attackerId, LivingEntity target, float amount,
                                            boolean sharp, Set<Integer> hitIds) {
        if (target == null || !target.isAlive() || target.level() != level
                || target.getId() == attackerId
                || target instanceof Player || target.getType() == EntityType.ARMOR_STAND
                || !hitIds.add(target.getId())) return false;
        LivingEntity attacker = metalAttacker(level, attackerId);
        if (attacker != null && target.isAlliedTo(attacker)) return false;
        return hurtMetalEntity(level, attacker, target, amount, sharp);
    }
    /**
     * Rotates the target offset into the blade's frame. The blade covers 0 to length * scale
     * forward and ±padding sideways. For example, halfWidth 0.34, scale 1 and bbWidth 0.6 give
     * padding 0.76.
     */
    private static boolean bladeSegmentHit(LivingEntity target, double centerX, double centerY,
                                           double centerZ, double angle, double length, double halfWidth, double scale) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dx = target.getX() - centerX, dz = target.getZ() - centerZ;
        double forward = dx * cos + dz * sin;
        double lateral = -dx * sin + dz * cos;
        double padding = halfWidth * scale + 0.12 + target.getBbWidth() * 0.5;
        double verticalPadding = 0.22 * scale;
        double targetBottom = target.getY(), targetTop = targetBottom + target.getBbHeight();
        return forward >= -padding && forward <= length * scale + padding
                && Math.abs(lateral) <= padding
                && targetTop >= centerY - 1.15 * scale - verticalPadding
                && targetBottom <= centerY + 1.15 * scale + verticalPadding;
    }
    /**
     * All easings clamp their input to 0..1, so a (t - start) / duration argument stays 0 before
     * its window and 1 after it. For example, contactEaseOut(0.5) = 0.875.
     */
    private static double contactEaseOut(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }
    private static double contactEaseInOut(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value < 0.5 ? 4.0 * value * value * value
                : 1.0 - Math.pow(-2.0 * value + 2.0, 3.0) * 0.5;
    }
    private static double contactEaseIn(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value * value * value;
    }
    private static double contactSmooth(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }
    private static boolean bladePointHit(LivingEntity target, double x, double y, double z,
                                         double horizontal, double vertical, double scale) {
        double dx = target.getX() - x, dz = target.getZ() - z;
        double radius = horizontal * scale + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= radius * radius
                && target.getY() + target.getBbHeight() >= y - vertical * scale
                && target.getY() <= y + vertical * scale;
    }
    /**
     * Tests the target against the path the blade travelled since the last pose, so fast blades
     * can't skip past it between ticks. The vertical band covers both poses.
     */
    private static boolean sweptBladeHit(LivingEntity target, ArcBladePose previous,
                                         ArcBladePose current, double horizontal, double vertical, double scale) {
        double segmentX = current.x() - previous.x();
        double segmentZ = current.z() - previous.z();
        double targetX = target.getX() - previous.x();
        double targetZ = target.getZ() - previous.z();
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // A near-zero segment is treated as a point at the previous pose.
        double u = lengthSquared < 1.0E-8 ? 0.0 : Mth.clamp(
                (targetX * segmentX + targetZ * segmentZ) / lengthSquared, 0.0, 1.0);
        double closestX = previous.x() + segmentX * u;
        double closestZ = previous.z() + segmentZ * u;
        double dx = target.getX() - closestX;
        double dz = target.getZ() - closestZ;
        double radius = horizontal * scale + target.getBbWidth() * 0.5;
        if (dx * dx + dz * dz > radius * radius) return false;
        double bladeBottom = Math.min(previous.y(), current.y()) - vertical * scale;
        double bladeTop = Math.max(previous.y(), current.y()) + vertical * scale;
        return target.getY() + target.getBbHeight() >= bladeBottom && target.getY() <= bladeTop;
    }
    /**
     * bladeId picks the shape. Below 1000 it is two jaws of 58 parts, with jaw = id / 58.
     * 1000–1999 is an outward ring of 96 parts, and 2000 and up is a counter-rotating ring of 80
     * parts.
     */
    private static ArcBladePose arcBladePose(double x, double y, double z, double dirX, double dirZ,
                                             double scale, double t, int bladeId) {
        if (bladeId < 1000) {
            int jaw = bladeId / 58, part = bladeId % 58;
            double charge = contactEaseInOut((t - 0.02) / 0.26);
            double release = contactEaseOut((t - 0.3125) / 0.11);
            double radius = 2.45 + Math.sin(charge * Math.PI) * 0.35 + release * 0.55;
            double yaw = jaw * Math.PI + Math.sin(charge * Math.PI) * 0.25;
            double angle = yaw - 1.18 + part / 57.0 * 2.36;
            double f = Math.cos(angle) * radius;
            // Before release the jaws sit 0.45 to either side; release spreads them along the arc.
            double l = Math.sin(angle) * radius * release + (jaw == 0 ? -0.45 : 0.45) * (1.0 - release);
            double localY = 0.40 + jaw * 0.32 + Math.sin(angle) * radius * (1.0 - release) * 0.88;
            return new ArcBladePose(
                    x + (dirX * f - dirZ * l) * scale,
                    y + localY * scale,
                    z + (dirZ * f + dirX * l) * scale);
        }
        if (bladeId < 2000) {
            int part = bladeId - 1000;
            double release = contactEaseOut((t - 0.3125) / 0.11);
            double radius = (0.72 + release * 4.85) * scale;
            double angle = part * Math.PI * 2.0 / 96.0 + release * 0.65;
            return new ArcBladePose(x + Math.cos(angle) * radius,
                    y + 0.20 * scale, z + Math.sin(angle) * radius);
        }
        int part = bladeId - 2000;
        double counter = contactEaseOut((t - 0.43) / 0.10);
        double radius = (0.95 + counter * 4.30) * scale;
        double angle = -part * Math.PI * 2.0 / 80.0 - counter * 0.9;
        double localY = 0.72 + Math.sin(angle * 2.0) * 0.10;
        return new ArcBladePose(x + Math.cos(angle) * radius, y + localY * scale, z + Math.sin(angle) * radius);
    }
    private static void hitArcSweep(ServerLevel level, int attackerId, List<LivingEntity> targets,
                                    ArcBladePose previous, ArcBladePose current, float amount, float scale,
                                    int bladeId, Set<ArcBladeHit> hitIds, Set<Integer> hitTargets) {
        for (LivingEntity target : targets) {
            if (!sweptBladeHit(target, previous, current, 0.36, 0.42, scale)) continue;
            if (!hurtArcBladeContact(level, attackerId, target, amount, bladeId, hitIds)) continue;
            hitTargets.add(target.getId());
        }
    }
    private static void pushArcContact(LivingEntity target, double x, double z, double dirX, double dirZ,
                                       double scale, long holdExpiry, Set<Integer> metalHeld) {
        if (!target.isAlive()) return;
        // This cast's hold is released once, on the first contact. Removing the id stops later
        // contacts from trying again.
        if (metalHeld.contains(target.getId())) {
            MovementHold active = MOVEMENT_HOLDS.get(target.getId());
            if (active != null && active.expires() == holdExpiry) releaseMovementHold(target, holdExpiry);
            metalHeld.remove(target.getId());
        }
        double dx = target.getX() - x, dz = target.getZ() - z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // centerForce is 1 at the centre and 0 at 5.5 * scale, with a floor of 1 block. For scale
        // 1 and distance 2.75, force is 0.33 and lift is 0.12.
        double centerForce = 1.0 - Math.min(1.0, distance / Math.max(1.0, 5.5 * scale));
        if (distance < 0.001) { dx = dirX; dz = dirZ; distance = 1.0; }
        double force = 0.16 + 0.34 * centerForce;
        target.push(dx / distance * force, 0.08 + 0.08 * centerForce, dz / distance * force);
        target.hurtMarked = true;
    }
    private static void tickRazorBlade(ServerLevel level, int attackerId, double x, double y,
                                       double z, double dirX, double dirZ, int age, float amount,
                                       float scale, Set<Integer> hitIds) {
        // t = age / 48. Nothing happens past 0.88, which is after age 42. The centre rushes in
        // from 4 * scale behind over t 0–0.14, and the blade sweeps 1.65 rad over t 0.25–0.38.
        double t = age / 48.0;
        if (t > 0.88) return;
        double rush = contactEaseOut(t / 0.14);
        double centerX = x - dirX * 4.0 * scale * (1.0 - rush);
        double centerZ = z - dirZ * 4.0 * scale * (1.0 - rush);
        double anticipation = contactSmooth(t / 0.12);
        double draw = contactEaseIn((t - 0.12) / 0.13);
        double recoil = contactEaseOut((t - 0.25) / 0.20);
        double bladeBase = -2.15 - anticipation * 0.28 + draw * 3.95 - recoil * 0.45;
        double angle = Math.atan2(dirZ, dirX);
        if (t > 0.25) angle += contactEaseInOut((t - 0.25) / 0.13) * 1.65;
        double root = bladeBase + 0.12;
        double rootX = centerX + Math.cos(angle) * root * scale;
        double rootZ = centerZ + Math.sin(angle) * root * scale;
        for (LivingEntity target : metalContactTargets(level, attackerId, centerX, y, centerZ, 6.0 * scale)) {
            // The segment centre is 1.15 * scale below y, so the vertical band reaches up to about
            // y.
            if (!bladeSegmentHit(target, rootX, y - 1.15 * scale, rootZ, angle, 3.30, 0.34, scale)) continue;
            if (!hurtMetalContact(level, attackerId, target, amount, true, hitIds)) continue;
            target.push(dirX * 0.28, 0.12, dirZ * 0.28);
            target.hurtMarked = true;
        }
    }
    private static void tickPrismBlades(ServerLevel level, int attackerId, double x, double y,
                                        double z, double dirX, double dirZ, int age, float amount,
                                        float scale, Set<Integer> hitIds) {
        // t = age / 84, so the last active tick is age 36. Radius shrinks from 3.05 to 1.65, then
        // strikes out to 2.37 at scale 1.
        double t = age / 84.0;
        if (t > 0.43) return;
        double converge = contactEaseIn((t - 0.08) / 0.22);
        double strike = contactEaseOut((t - 0.335) / 0.065);
        double radius = (3.05 + -1.40 * converge + strike * 0.72) * scale;
        double spin = 0.85 * contactEaseOut(t / 0.24) + 0.35 * contactSmooth((t - 0.22) / 0.10);
        for (LivingEntity target : metalContactTargets(level, attackerId, x, y, z, 5.0 * scale)) {
            for (int blade = 0; blade < 3; blade++) {
                double angle = blade * Math.PI * 2.0 / 3.0 + spin * 0.34;
                double bladeX = dirX * Math.cos(angle) - dirZ * Math.sin(angle);
                double bladeZ = dirZ * Math.cos(angle) + dirX * Math.sin(angle);
                double outerX = x + bladeX * radius, outerZ = z + bladeZ * radius;
                if (bladeSegmentHit(target, outerX, y - 1.05 * scale, outerZ,
                        Math.atan2(-bladeZ, -bladeX), 1.62, 0.42, scale)) {
                    hurtMetalContact(level, attackerId, target, amount, false, hitIds);
                    break;
                }
            }
        }
    }
}
