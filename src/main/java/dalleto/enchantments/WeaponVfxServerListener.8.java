package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    // Immobilisations actives, par identifiant d'entité.
    private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();

    // Créature tenue en orbite par une zone de vent.
    private record WindHold(long expires, long started, double cx, double cz, double baseY,
                            double r0, double r1, double rise, double phase, double spin,
                            float pulse, int period, int attackerId, double wobble, int release) {}
    private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();

    // Zone de vent persistante jusqu'à son expiration.
    private record WindZone(ServerLevel level, long started, long expires, double cx, double cz,
            double baseY, double radius, double rise, double spin, float pulse, int period,
            int attackerId, int flightMin, int flightMax, boolean blind, boolean converge, int release) {}

    /**
     * Copy-on-write lets the list be iterated safely while zones are added.
     */
    private static final List<WindZone> WIND_ZONES = new CopyOnWriteArrayList<>();

    private static final Map<Integer, SurgeRide> SURGE_RIDES = new ConcurrentHashMap<>();
    // Nombre de passages de froid subis, par identifiant d'entité.
    private static final Map<Integer, Integer> FROST_EXPOSURE = new ConcurrentHashMap<>();

    private record MovementHold(long expires, double x, double y, double z, boolean previousNoAi, boolean fullStun,
            double releaseY, long started, double burialDepth) {}

    private static void applyMaelstromGameplay(LivingEntity attacker, LivingEntity target,
                                               ServerLevel sl, float weaponDamage) {
        // gt is the scheduler's tick and is used only with TestProcedure.schedule. wt is game time
        // and is used only for the expiry fields. Keep the two clocks apart.
        final int gt = TestProcedure.currentTick(sl);
        final long wt = sl.getGameTime();
        final int attackerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double baseY = target.getY();
        // Scales with weapon damage, clamped to 0.05–0.5. For example, damage 4 gives 0.3, damage
        // 10 gives 0.5, and damage 0 gives 0.05.
        final float pulse = Mth.clamp(weaponDamage * 0.075F, 0.05F, 0.5F);

        // Creuse un entonnoir temporaire sous la cible.
        final int carved = GhostBlockMask.digFunnel(sl, BlockPos.containing(cx, baseY, cz),
                4.35,
                3.3,
                3,
                wt + 14L,
                wt + 118L,
                3.4,
                2.6);

        // The zone expires at wt + 118, the same tick passed to digFunnel as its end. The suction,
        // drowning, geyser and spiral timers all fall within about that window.
        final WindZone maelstromZone = new WindZone(sl, wt,
                wt + 118L,
                cx, cz, baseY, 4.35,
                2.3, 0.42, pulse,
                11, attackerId,
                55, 100,
                false, true, 1);
        // The zone is registered before the capture call, so it is already listed while
        // captureWindZone runs.
        WIND_ZONES.add(maelstromZone);
        int grabbed = captureWindZone(maelstromZone, sl);
        if (attacker instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component
                    .literal("§3[Maelström abyssal] §f" + grabbed + " créature(s) avalée(s) §7— succion 7,2 → capture 4,35 · "
                            + carved + " blocs de sol effacés · geyser au tick 114"), true);
        }

        final double R = 4.35;
        // Spirale d'eau à 3 bras, des bords vers le vortex
        for (int st = 6; st < 124; st += 2) {
            // The loop variable is copied into a final local so the lambda captures this step's
            // value.
            final int s = st;
            TestProcedure.schedule(sl, gt + st, () -> {
                double t = s * 0.42;
                // The vortex opens over 24 ticks. The first step, st = 6, draws at 0.25 size.
                double open = Math.min(1.0, s / 24.0); // le vortex s'ouvre
                for (int arm = 0; arm < 3; arm++) {
                    for (int k = 0; k < 6; k++) {
                        double f = k / 5.0;
                        // The outer particle (f = 0) sits at R * open, which is 4.35 when fully
                        // open. The inner one (f = 1) sits at 0.783.
                        double r = R * (1.0 - f * 0.82) * open;
                        // The three arms are offset by 2π/3 radians.
                        double ang = t * (1.0 + f * 2.4) + arm * 2.0944 + f * 10.05;
                        double x = cx + Math.cos(ang) * r;
                        double z = cz + Math.sin(ang) * r;
                        // Depth grows with f², down to 3.3 below the surface. That is the same
                        // depth passed to digFunnel.
                        double y = baseY - 0.1 - 3.3 * f * f * open; // vide progressif
                        PixelFx.send(sl, ParticleTypes.SPLASH, x, y, z,
                                2, 0.1, 0.06, 0.1, 0.02);
                        if (k >= 3) PixelFx.send(sl, ParticleTypes.BUBBLE, x, y, z,
                                2, 0.12, 0.14, 0.12, 0.03);
                    }
                }
                double wellY = baseY - 0.1 - 3.3 * open;
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, wellY, cz,
                        6, 0.42, 0.2, 0.42, 0.06);
                PixelFx.send(sl, ParticleTypes.UNDERWATER, cx, wellY + 0.6, cz,
                        8, 0.7, 0.5, 0.7, 0.02);
                // anneaux de bulles qui remontent le puits
                double ring = (s % 20) / 20.0;
                PixelFx.send(sl, ParticleTypes.BUBBLE, cx, wellY + ring * 3.4, cz,
                        5, 0.55 * (1.0 - ring) + 0.1, 0.25, 0.55 * (1.0 - ring) + 0.1, 0.04);
                PixelFx.send(sl, ParticleTypes.SPLASH, cx, baseY + 0.25, cz,
                        4, 4.1 * open, 0.18, 4.1 * open, 0.03);
            });
        }
        sl.playSound(null, cx, cy, cz, SoundEvents.AMBIENT_UNDERWATER_LOOP,
                SoundSource.PLAYERS, 0.85F, 0.55F);
        // The whirlpool sound plays at ticks 14, 30, 46, 62, 78, 94 and 110.
        for (int ws = 14; ws < 118; ws += 16) {
            TestProcedure.schedule(sl, gt + ws, () -> sl.playSound(null, cx, cy, cz,
                    SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 0.5F, 0.62F));
        }

        // Succion en spirale de l'anneau extérieur vers le rayon de capture.
        final double OUTER_RADIUS = 7.2;
        for (int ts = 8; ts < 112; ts += 3) {
            final int tcap = ts;
            // Suction ramps up over the first 40 ticks. At ts = 8 the ramp is 0.2. From ts = 40
            // onward it is 1.0.
            final float ramp = Math.min(1.0F, tcap / 40.0F);
            TestProcedure.schedule(sl, gt + ts, () -> {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - OUTER_RADIUS, baseY - 3.0, cz - OUTER_RADIUS,
                             cx + OUTER_RADIUS, baseY + 4.0, cz + OUTER_RADIUS))) {
                if (!e.isAlive()) continue;
                if (e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                // les créatures déjà tenues par le vent sont laissées à leur zone
                if (WIND_HOLDS.containsKey(e.getId())) continue;
                double dx = e.getX() - cx, dz = e.getZ() - cz;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Skipping d < R keeps d well above zero, so the division below cannot divide by
                // zero. Entities inside the capture radius are left to the wind zone.
                if (d < R || d > OUTER_RADIUS) continue;
                double ux = dx / d, uz = dz / d;
                // Grip is strongest at the capture edge and weakest at the outer ring. At d = 4.35
                // it is 0.29 * ramp. At d = 7.2 it is 0.16 * ramp. At d = 5.775 it is 0.225 *
                // ramp.
                double grip = (0.16 + 0.13 * (1.0 - (d - R) / (OUTER_RADIUS - R))) * ramp;
                Vec3 v = e.getDeltaMovement();
                // This combines an inward pull with a tangential push at 0.55 of its strength,
                // which makes the path spiral. Vertical speed is capped at 0.12 downward and is
                // never raised.
                e.setDeltaMovement(
                        v.x - ux * grip - uz * grip * 0.55,
                        Math.max(v.y, -0.12),
                        v.z - uz * grip + ux * grip * 0.55);
                // Forces the new velocity to be sent to clients.
                e.hurtMarked = true;
                e.clearFire();
            }
        });
        }

        // Noyade progressive des créatures prises dans le rayon de capture.
        for (int gst = 20; gst < 112; gst += 22) {
            TestProcedure.schedule(sl, gt + gst, () -> {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(cx - 4.35, baseY - 2.0, cz - 4.35,
                                 cx + 4.35, baseY + 3.0, cz + 4.35))) {
                    if (!e.isAlive() || e instanceof Player) continue;
                    if (attackerId >= 0 && e.getId() == attackerId) continue;
                    e.clearFire();
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            50, 1, false, true, true));
                    // Each pass removes 55 air, floored at -18. The passes run at ticks 20, 42,
                    // 64, 86 and 108. For example, 300 air drops to 245, then 190, 135, 80 and 25.
                    e.setAirSupply(Math.max(-18, e.getAirSupply() - 55));
                    PixelFx.send(sl, ParticleTypes.BUBBLE, e.getX(),
                            e.getY() + e.getBbHeight() * 0.7, e.getZ(), 5, 0.22, 0.26, 0.22, 0.04);
                }
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, baseY + 0.2, cz,
                        14, 1.9, 0.4, 1.9, 0.08);
                PixelFx.send(sl, ParticleTypes.CURRENT_DOWN, cx, baseY + 0.6, cz,
                        18, 2.4, 0.8, 2.4, 0.04);
            });
        }

        // Le geyser : colonne d'eau, libération des créatures tenues et projection des autres
        TestProcedure.schedule(sl, gt + 114, () -> {
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.55F, 1.45F);
            sl.playSound(null, cx, cy, cz, SoundEvents.GENERIC_SPLASH,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
            for (int h = 0; h < 10; h++) {
                double y = baseY + h * 0.95;
                PixelFx.send(sl, ParticleTypes.SPLASH, cx, y, cz,
                        9, 0.45 - h * 0.025, 0.45, 0.45 - h * 0.025, 0.22);
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, y, cz,
                        5, 0.34, 0.3, 0.34, 0.16);
            }
            broadcastNear(sl, (float) cx, (float) cy, (float) cz,
                    WeaponVisualEffectId.ABYSSAL_MAELSTROM.id, 1, 5, (float) cx, (float) baseY, (float) cz,
                    (float) cx, (float) (baseY + 6.0), (float) cz, 0, 0.55F);
            // The geyser only reaches 2.6 blocks from the centre, well inside the 4.35 capture
            // radius.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 2.6, baseY - 2.0, cz - 2.6,
                             cx + 2.6, baseY + 4.0, cz + 2.6))) {
                if (!e.isAlive() || e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                WindHold held = WIND_HOLDS.get(e.getId());
                // Entities held by the wind are released through their hold. Everyone else is
                // launched with 0.22–0.60 horizontal speed in a random direction and 1.55–2.10
                // vertical speed.
                if (held != null) releaseWindHold(e, held);
                else {
                    RandomSource er = e.getRandom();
                    double dir = er.nextDouble() * Math.PI * 2.0;
                    double s = 0.22 + er.nextDouble() * 0.38;
                    e.setDeltaMovement(Math.cos(dir) * s,
                            1.55 + er.nextDouble() * 0.55, Math.sin(dir) * s);
                    // Clears fall distance so the launch does not add to a fall already in
                    // progress.
                    e.fallDistance = 0.0F;
                    e.hurtMarked = true;
                    e.addEffect(new MobEffectInstance(MobEffects.CONFUSION,
                            100, 0, false, true, true));
                }
                PixelFx.send(sl, ParticleTypes.SPLASH, e.getX(),
                        e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                        16, 0.3, 0.36, 0.3, 0.24);
                hurtWithCapturedWeapon(sl, attackerId, e, Math.min(4.5F, pulse * 2.6F));
            }
        });

        TestProcedure.schedule(sl, gt + 150, () -> sl.playSound(null, cx, cy, cz,
                SoundEvents.AMBIENT_UNDERWATER_EXIT, SoundSource.PLAYERS, 0.6F, 0.8F));
    }

    // Givre du permafrost : cible figée dans la glace, passages de froid, puis onde de choc
    private static void applyRimeGameplay(LivingEntity attacker, LivingEntity target,
                                          ServerLevel sl, float weaponDamage) {
        final int gt = TestProcedure.currentTick(sl);
        final long wt = sl.getGameTime();
        final int attackerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        // For example, damage 5 gives 0.225 per pass. The value is clamped to 0.04–0.32.
        final float pulse = Mth.clamp(weaponDamage * 0.045F, 0.04F, 0.32F);

        // This shared expiry tags every hold made by this cast. The release at 94 frees only holds
        // whose expiry matches it.
        final long holdUntil = wt + 94L;
        applyMovementHold(target, holdUntil, true);
        target.clearFire();
        // Math.max keeps a longer freeze that is already running.
        target.setTicksFrozen(Math.max(target.getTicksFrozen(), 260));
        final int frozenBlocks = GhostBlockMask.freezeSurface(sl, BlockPos.containing(cx, target.getY(), cz),
                4.2, 3,
                wt + 2L,
                wt + 100L,
                4.6,
                3.2);

        sl.playSound(null, cx, cy, cz, SoundEvents.POWDER_SNOW_PLACE,
                SoundSource.PLAYERS, 0.85F, 0.55F);
        sl.playSound(null, cx, cy, cz, SoundEvents.GLASS_PLACE,
                SoundSource.PLAYERS, 0.55F, 0.65F);
        if (attacker instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component
                    .literal("§b[Givre du permafrost] §fcible prise dans la glace §7— verrou jusqu'au tick 94 · "
                            + frozenBlocks + " blocs de sol gelés · 3 passages de froid = gel"), true);
        }

        // Passages de froid ; au troisième, une créature proche est gelée à son tour.
        for (int st = 10; st <= 90;
                st += 10) {
            TestProcedure.schedule(sl, gt + st, () -> {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(cx - 3.6, cy - 2.4, cz - 3.6,
                                 cx + 3.6, cy + 2.8, cz + 3.6))) {
                    if (!e.isAlive() || e instanceof Player) continue;
                    if (attackerId >= 0 && e.getId() == attackerId) continue;
                    e.clearFire();
                    e.setTicksFrozen(Math.max(e.getTicksFrozen(), 200));
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            60, 2, false, true, true));
                    e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,
                            60, 1, false, true, true));
                    hurtWithCapturedWeapon(sl, attackerId, e, pulse);
                    PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                            e.getY() + e.getBbHeight() * 0.6, e.getZ(), 6, 0.28, 0.32, 0.28, 0.01);
                    int ei = e.getId();
                    // Exposure counts are keyed only by entity id. They carry across overlapping
                    // casts until the wave or the sweep at tick 120 removes them.
                    int ex = FROST_EXPOSURE.merge(ei, 1, Integer::sum);
                    // The target already holds the lock. Entities under another hold, wind orbit
                    // or surge are skipped so their state is not overwritten.
                    if (ex == 3 && e != target
                            && !MOVEMENT_HOLDS.containsKey(ei) && !WIND_HOLDS.containsKey(ei)
                            && !SURGE_RIDES.containsKey(ei)) {
                        // Uses the same holdUntil so the wave at tick 94 frees this entity too.
                        applyMovementHold(e, holdUntil, true);
                        e.setTicksFrozen(Math.max(e.getTicksFrozen(), 400));
                        sl.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GLASS_PLACE,
                                SoundSource.PLAYERS, 0.5F, 0.8F);
                        PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                                e.getY() + e.getBbHeight() * 0.5, e.getZ(), 22, 0.34, 0.45, 0.34, 0.03);
                    }
                }
                PixelFx.send(sl, ParticleTypes.SNOWFLAKE, cx, cy - 0.8, cz,
                        12, 2.4, 0.3, 2.4, 0.01);
            });
        }
        TestProcedure.schedule(sl, gt + 78,
                () -> sl.playSound(null, cx, cy, cz,
                        SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.35F, 0.75F));
        TestProcedure.schedule(sl, gt + 86,
                () -> sl.playSound(null, cx, cy, cz,
                        SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.45F, 0.62F));

        // Libération à 94 ticks : éclatement + onde de givre balayant l'emprise
        TestProcedure.schedule(sl, gt + 94, () -> {
            releaseMovementHold(target, holdUntil);
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.52F);
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.7F, 0.8F);
            PixelFx.send(sl, ParticleTypes.SNOWFLAKE, cx, cy, cz,
                    60, 1.3, 1.0, 1.3, 0.45);
            PixelFx.send(sl, ParticleTypes.WHITE_ASH, cx, cy, cz,
                    36, 1.6, 0.8, 1.6, 0.3);
            broadcastNear(sl, (float) cx, (float) cy, (float) cz,
                    WeaponVisualEffectId.PERMAFROST_RIME.id, 1, 4,
                    (float) cx, (float) cy, (float) cz, (float) cx, (float) cy, (float) cz, 0, 0.5F);
            // onde radiale : poussée forte au centre, faible en bordure
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 3.6, cy - 2.4, cz - 3.6,
                             cx + 3.6, cy + 2.8, cz + 3.6))) {
                if (!e.isAlive() || e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                int ei = e.getId();
                FROST_EXPOSURE.remove(ei);
                MovementHold activeHold = MOVEMENT_HOLDS.get(ei);
                // Only holds from this cast are released. A hold with a different expiry belongs
                // to another effect.
                if (activeHold != null && activeHold.expires() == holdUntil) {
                    releaseMovementHold(e, holdUntil);
                }
                double dx = e.getX() - cx, dz = e.getZ() - cz;
                double hd = Math.sqrt(dx * dx + dz * dz);
                // Under 0.05 blocks from the centre there is no stable direction, so the push goes
                // toward +Z.
                double ux = hd < 0.05 ? 0.0 : dx / hd, uz = hd < 0.05 ? 1.0 : dz / hd;
                // frac is 1 at the centre, 0.5 at 1.8 blocks and 0 from 3.6 blocks out. Box
                // corners reach about 5.1 blocks, hence the clamp.
                double frac = 1.0 - Math.min(1.0, hd / 3.6);
                RandomSource rr = e.getRandom();
                // Base push runs from 1.35 at the centre to 0.55 at the edge. Each entity then
                // gets a random factor of 0.85–1.3.
                double power = (0.55 + 0.8 * frac) * (0.85 + rr.nextDouble() * 0.45);
                double lift = (0.42 + 0.38 * frac) * (0.85 + rr.nextDouble() * 0.45);
                e.setDeltaMovement(ux * power, lift, uz * power);
                e.fallDistance = 0.0F;
                e.hurtMarked = true;
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        70, 1, false, true, true));
                hurtWithCapturedWeapon(sl, attackerId, e,
                        Math.min(5.0F, pulse * (3.0F + 3.6F * (float) frac)));
                PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                        e.getY() + e.getBbHeight() * 0.55, e.getZ(), 14, 0.3, 0.34, 0.3, 0.12);
            }
        });
        // A wider box clears exposure counts for entities the wave threw out of range.
        TestProcedure.schedule(sl, gt + 120, () -> {
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 0.5F, 0.85F);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 6.0, cy - 4.0, cz - 6.0,
                             cx + 6.0, cy + 4.0, cz + 6.0))) {
                FROST_EXPOSURE.remove(e.getId());
            }
        });
    }

    private record UmbralMark(int stacks, long expires) {}

    private static final Map<Integer, UmbralMark> UMBRAL_MARKS = new ConcurrentHashMap<>();
    private static final int MARK_MAX = 4;
    private static final float MARK_PER_STACK = 0.35F;
    private static final int MARK_DECAY = 160;
    private static final double RIFT_PULL_RADIUS = 8.0;
    private static final double RIFT_BREATH_RANGE = 6.5;
    private static final double RIFT_BACK = 2.0;
    private static final double DOME_RADIUS = 7.0;

    // Recule l'ancre de la faille à l'opposé du porteur pour que les victimes proches restent
    // devant sa bouche, sans que l'écart entre la plus proche et la bouche dépasse 5,98.
    private static double[] riftAnchor(ServerLevel sl, double tX, double tY, double tZ, double dirX, double dirZ,
            int attackerId) {
        double awayX = -dirX;
        double awayZ = -dirZ;
        // Both bounds start at 0, so the target point always counts as one end of the span.
        double maxS = 0.0;
        double minS = 0.0;
        for (LivingEntity e : shadowVictims(sl, tX, tY, tZ, 4.55, 4.0, attackerId)) {
            // s is the victim's distance along the away-from-wielder axis. Positive values lie
            // behind the target.
            double s = (e.getX() - tX) * awayX + (e.getZ() - tZ) * awayZ;
            if (s > maxS) {
                maxS = s;
            }
            if (s < minS) {
                minS = s;
            }
        }
        // The mouth sits 2 past the farthest victim, limited to 5.98 beyond the nearest. For
        // example, maxS 3 and minS -1 give mouth 5. The span of 6 exceeds 5.98, so mouth becomes
        // 4.98 and the anchor 2.98. With no victims, the anchor stays on the target.
        double mouth = maxS + 2.0;
        double usable = 5.98;
        if (mouth - minS > usable) {
            mouth = minS + usable;
        }
        // Never moves the anchor toward the wielder.
        double anchor = Math.max(0.0, mouth - 2.0);
        return new double[]{tX + awayX * anchor, tZ + awayZ * anchor};
    }

    // Direction horizontale unitaire vers le porteur ; +Z par défaut s'il manque ou se confond avec le point.
    private static double[] towardWielder(LivingEntity attacker, double fromX, double fromZ) {
        double ax = attacker != null ? attacker.getX() - fromX : 0.0;
        // With no attacker this yields (0, 1), which already has unit length.
        double az = attacker != null ? attacker.getZ() - fromZ : 1.0;
        double len = Math.sqrt(ax * ax + az * az);
        // Guards the division when the wielder stands on the point.
        if (len < 0.01) {
            return new double[]{0.0, 1.0};
        }
        return new double[]{ax / len, az / len};
    }

    private record SkyTheft(long originalDayTime, long startedAt, long endsAt) {}

    private static final Map<String, SkyTheft> ECLIPSE_SKY = new ConcurrentHashMap<>();

    private record EclipseDome(double x, double y, double z, double radius, long burnFrom,
            long expires, int attackerId, float burn, Set<Integer> captives) {}
    private static final Map<String, EclipseDome> ECLIPSE_DOMES = new ConcurrentHashMap<>();

    private static final int ECLIPSE_BURN_PERIOD = 10;

    private static final double REACH_LENGTH = 9.0;
    private static final double REACH_HALF_WIDTH = 1.35;
    private static final double BLOOD_RADIUS = 6.0;
    private static final double BLOOD_LINK_BREAK = 9.0;
    /**
     * These are link states, compared as plain ints.
     */
    private static final int LINK_HOLDS = 0, LINK_TORN = 1, LINK_GONE = 2;

    private static final int BLEED_MAX = 5;
    private static final int BLEED_GRACE = 20;

}
