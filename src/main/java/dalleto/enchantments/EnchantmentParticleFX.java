/*
 * Builds server-side particle shapes such as arcs, helices, rings, beams, trails and bursts. Each
 * helper computes positions around an entity or a point and sends every particle through
 * PixelFx.send, or through PixelFx.ring for the halo. Helpers that take an entity get the
 * ServerLevel from it and draw nothing on any other level, while helpers that take a point return
 * on a null level. Counts and radii are clamped to fixed ranges before use, and each body catches
 * Throwable so a failure drops the visual instead of propagating. The dust constants are built
 * once at class load from DeepElement colours; blockDebrisRing delegates to shockwaveRing, and
 * cloudCushion draws with CLOUD_WHITE.
 */
package dalleto.enchantments;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Enchantment/sword flourish particle helpers on top of {@link PixelFx}.
 */
public final class EnchantmentParticleFX {
    private EnchantmentParticleFX() {
    }

    /**
     * Uses the same 0xRRGGBB unpacking as the elemental dust helper, but with a particle scale
     * chosen by the caller.
     */
    private static DustParticleOptions dustFromRgb(int rgb, float scale) {
        return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), scale);
    }

    /**
     * Element palette aliases, sourced from {@link DeepElement} colours.
     */
    public static final net.minecraft.core.particles.DustParticleOptions CRIMSON_BLOOD = dustFromRgb(DeepElement.BLOOD.primary, 1.15f);
    public static final net.minecraft.core.particles.DustParticleOptions SCARLET_MIST = dustFromRgb(DeepElement.BLOOD.secondary, 0.90f);
    public static final net.minecraft.core.particles.DustParticleOptions GOLD_DIVINE = dustFromRgb(DeepElement.LIGHT.primary, 1.05f);
    public static final net.minecraft.core.particles.DustParticleOptions SHADOW_VIOLET = dustFromRgb(DeepElement.SHADOW.primary, 1.1f);
    public static final net.minecraft.core.particles.DustParticleOptions TOXIC_GREEN = dustFromRgb(DeepElement.POISON.primary, 1.0f);
    /**
     * TEMPORAL_AMBER and HONEY_AMBER share LIGHT.secondary and differ only in scale, 0.85 versus
     * 1.05.
     */
    public static final net.minecraft.core.particles.DustParticleOptions TEMPORAL_AMBER = dustFromRgb(DeepElement.LIGHT.secondary, 0.85f);
    public static final net.minecraft.core.particles.DustParticleOptions FROST_CYAN = dustFromRgb(DeepElement.WATER.highlight, 0.95f);
    public static final net.minecraft.core.particles.DustParticleOptions OVERCLOCK_CYAN = dustFromRgb(DeepElement.THUNDER.primary, 1.05f);
    public static final net.minecraft.core.particles.DustParticleOptions STEEL_SILVER = dustFromRgb(DeepElement.METAL.primary, 0.95f);
    public static final net.minecraft.core.particles.DustParticleOptions EARTH_OCHRE = dustFromRgb(DeepElement.EARTH.primary, 1.1f);
    /** Radiant white — the LIGHT family's highlight. */
    public static final net.minecraft.core.particles.DustParticleOptions CLOUD_WHITE = dustFromRgb(DeepElement.LIGHT.highlight, 1.05f);
    public static final net.minecraft.core.particles.DustParticleOptions HONEY_AMBER = dustFromRgb(DeepElement.LIGHT.secondary, 1.05f);

    /**
     * Horizontal crescent of particles in front of the attacker, with accent particles on every
     * other point.
     */
    public static void slashArc(LivingEntity attacker, net.minecraft.core.particles.ParticleOptions main,
                                net.minecraft.core.particles.ParticleOptions accent,
                                double radius, int points) {
        // Needs a non-null attacker on a server level; otherwise nothing is drawn.
        if (attacker == null || !(attacker.level() instanceof ServerLevel level)) return;
        try {
            Vec3 look = attacker.getLookAngle();
            Vec3 flatFwd = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal heading, so the arc falls back to
            // facing +Z.
            if (flatFwd.lengthSqr() < 0.0001) {
                flatFwd = new Vec3(0, 0, 1);
            }
            flatFwd = flatFwd.normalize();
            // A horizontal perpendicular to the forward vector, used to sweep the arc from side to
            // side.
            Vec3 right = new Vec3(-flatFwd.z, 0, flatFwd.x);
            double baseY = attacker.getY() + attacker.getBbHeight() * 0.62;
            // Clamps to 5..20 points and a radius of 1.2..5.0; the lower bound of 5 also keeps n -
            // 1 from being zero in the division below.
            int n = Math.max(5, Math.min(20, points));
            double r = Math.min(5.0, Math.max(1.2, radius));
            for (int i = 0; i < n; i++) {
                // t runs from -0.5 to 0.5, so ang spans ±1.075 radians, an arc of about 123
                // degrees centred on forward. With 5 points the angles are -1.075, -0.5375, 0,
                // 0.5375 and 1.075.
                double t = ((double) i / (double) (n - 1)) - 0.5;
                double ang = t * 2.15;
                double cos = Math.cos(ang);
                double sin = Math.sin(ang);
                double px = attacker.getX() + (flatFwd.x * cos + right.x * sin) * r;
                double pz = attacker.getZ() + (flatFwd.z * cos + right.z * sin) * r;
                // Height follows sin, tilting the crescent by up to 0.18 blocks so one end sits
                // higher than the other.
                double py = baseY + sin * 0.18;
                PixelFx.send(level, main, px, py, pz, 1, 0.03, 0.03, 0.03, 0.005);
                // Accent on every other point of the arc.
                if (accent != null && (i & 1) == 0) {
                    // With 5 points, accents land on indices 0, 2 and 4.
                    PixelFx.send(level, accent, px, py, pz, 1, 0.02, 0.02, 0.02, 0.01);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws two strands winding up from just above the entity's feet; strand B mirrors A through
     * the vertical axis, half a turn out of phase. Height is the entity's height plus 0.3, clamped
     * to 1.0..3.2; radius is clamped to 0.35..2.2 and steps to 6..18.
     */
    public static void doubleHelix(Entity center, net.minecraft.core.particles.ParticleOptions strandA,
                                   net.minecraft.core.particles.ParticleOptions strandB,
                                   double radius, int steps) {
        if (center == null || !(center.level() instanceof ServerLevel level)) return;
        try {
            double cx = center.getX();
            double cy = center.getY() + 0.15;
            double cz = center.getZ();
            double h = Math.max(1.0, Math.min(3.2, center.getBbHeight() + 0.30));
            double r = Math.max(0.35, Math.min(2.2, radius));
            int n = Math.max(6, Math.min(18, steps));
            // The phase advances 0.18 radians per entity tick, so calls on successive ticks make
            // the helix spin.
            double phase = center.tickCount * 0.18;
            for (int i = 0; i < n; i++) {
                // frac stops at (n - 1) / n, so the top point sits just below cy + h, while the
                // angle sweeps 2.2π, a little over one full turn.
                double frac = (double) i / (double) n;
                double ang = phase + frac * Math.PI * 2.2;
                double y = cy + frac * h;
                PixelFx.send(level, strandA, cx + Math.cos(ang) * r, y, cz + Math.sin(ang) * r,
                        1, 0.01, 0.01, 0.01, 0.0);
                if (strandB != null) {
                    PixelFx.send(level, strandB, cx - Math.cos(ang) * r, y, cz - Math.sin(ang) * r,
                            1, 0.01, 0.01, 0.01, 0.0);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Places points evenly on a horizontal circle, with n clamped to 8..28 and radius to 0.4..6.0.
     * Each point's offset values follow its outward direction, so the point at angle 0 gets (0.04,
     * 0.02, 0), and outwardSpeed goes in as the speed argument.
     */
    public static void shockwaveRing(ServerLevel level, double x, double y, double z,
                                     net.minecraft.core.particles.ParticleOptions particle,
                                     double radius, int points, double outwardSpeed) {
        if (level == null) return;
        try {
            int n = Math.max(8, Math.min(28, points));
            double r = Math.max(0.4, Math.min(6.0, radius));
            for (int i = 0; i < n; i++) {
                double ang = (Math.PI * 2.0 * (double) i) / (double) n;
                double dx = Math.cos(ang);
                double dz = Math.sin(ang);
                PixelFx.send(level, particle, x + dx * r, y, z + dz * r,
                        1, dx * 0.04, 0.02, dz * 0.04, outwardSpeed);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lifts the ring 0.08 blocks and uses the block's particles with speed 0.08. The null checks
     * come first because the particle option is built here, outside shockwaveRing's try block.
     */
    public static void blockDebrisRing(ServerLevel level, double x, double y, double z,
                                       net.minecraft.world.level.block.state.BlockState state,
                                       double radius, int points) {
        if (level == null || state == null) return;
        shockwaveRing(level, x, y + 0.08, z,
                new BlockParticleOption(ParticleTypes.BLOCK, state),
                radius, points, 0.08);
    }

    /**
     * Sends particles along the line from from toward to, starting 0.4 blocks out and stepping at
     * least 0.45 blocks. Lines longer than 32 blocks are cut at 32, and those shorter than 0.15
     * are skipped.
     */
    public static void tetherBeam(ServerLevel level, Vec3 from, Vec3 to,
                                  net.minecraft.core.particles.ParticleOptions main,
                                  net.minecraft.core.particles.ParticleOptions spark,
                                  double stepLen) {
        if (level == null || from == null || to == null) return;
        try {
            Vec3 delta = to.subtract(from);
            double dist = Math.min(32.0, delta.length());
            if (dist < 0.15) return;
            Vec3 dir = delta.normalize();
            double step = Math.max(0.45, stepLen);
            int idx = 0;
            // For example, a distance of 2.0 with a step of 0.5 places points at 0.4, 0.9, 1.4 and
            // 1.9, with sparks on the first and fourth because idx advances once per point.
            for (double d = 0.4; d <= dist; d += step) {
                Vec3 p = from.add(dir.scale(d));
                PixelFx.send(level, main, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
                if (spark != null && (idx++ % 3) == 0) {
                    PixelFx.send(level, spark, p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0.01);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Traces a falling streak through 17 positions, i from 0 to 16 inclusive, from a sky point
     * offset by (2.8, 11, -2.2) down to impact. Each position gets flame and smoke, and lava
     * appears on the 9 even steps.
     */
    public static void meteorSkyfall(ServerLevel level, Vec3 impact) {
        if (level == null || impact == null) return;
        try {
            Vec3 skyStart = impact.add(2.8, 11.0, -2.2);
            Vec3 delta = impact.subtract(skyStart);
            int steps = 16;
            for (int i = 0; i <= steps; i++) {
                double frac = (double) i / (double) steps;
                Vec3 p = skyStart.add(delta.scale(frac));
                PixelFx.send(level, ParticleTypes.FLAME, p.x, p.y, p.z, 3, 0.18, 0.18, 0.18, 0.02);
                PixelFx.send(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, p.x, p.y, p.z, 1, 0.12, 0.12, 0.12, 0.005);
                if ((i & 1) == 0) {
                    PixelFx.send(level, ParticleTypes.LAVA, p.x, p.y, p.z, 1, 0.10, 0.10, 0.10, 0.0);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Spawns 1..8 particles near the feet, shifted 0.28 blocks against the horizontal parts of the
     * look vector; since look is not flattened, looking steeply up or down shrinks that shift.
     */
    public static void ankleTrail(LivingEntity entity, net.minecraft.core.particles.ParticleOptions particle,
                                  int count, double speed) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        try {
            Vec3 look = entity.getLookAngle();
            double bx = entity.getX() - look.x * 0.28;
            double by = entity.getY() + 0.12;
            double bz = entity.getZ() - look.z * 0.28;
            PixelFx.send(level, particle, bx, by, bz, Math.max(1, Math.min(8, count)),
                    0.18, 0.06, 0.18, speed);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws a ring 0.28 blocks above the head with 6..16 points and a radius of 0.44, in the
     * colour PixelFx.colorOf reads from the particle.
     */
    public static void crownHalo(LivingEntity entity, net.minecraft.core.particles.ParticleOptions particle,
                                 int points) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        try {
            double y = entity.getY() + entity.getBbHeight() + 0.28;
            int n = Math.max(6, Math.min(16, points));
            PixelFx.ring(level, entity.getX(), y, entity.getZ(), 0.44, n, PixelFx.colorOf(particle), 22);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Places one particle at each wing tip: 0.45 blocks back along the look direction, at 65% of
     * the entity's height, and 0.65 blocks to either side.
     */
    public static void wingRibbons(LivingEntity entity, net.minecraft.core.particles.ParticleOptions particle) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        try {
            Vec3 look = entity.getLookAngle();
            Vec3 right = new Vec3(-look.z, 0, look.x);
            // Looking straight up or down collapses the perpendicular, so the tips fall back to
            // the X axis.
            if (right.lengthSqr() < 0.0001) {
                right = new Vec3(1, 0, 0);
            }
            right = right.normalize();
            Vec3 back = entity.position().add(-look.x * 0.45, entity.getBbHeight() * 0.65, -look.z * 0.45);
            Vec3 leftTip = back.add(right.scale(-0.65));
            Vec3 rightTip = back.add(right.scale(0.65));
            PixelFx.send(level, particle, leftTip.x, leftTip.y, leftTip.z, 1, 0.04, 0.04, 0.04, 0.01);
            PixelFx.send(level, particle, rightTip.x, rightTip.y, rightTip.z, 1, 0.04, 0.04, 0.04, 0.01);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends a single burst at 52% of the target's height, with count clamped to 1..36 and the same
     * spread on all three axes.
     */
    public static void burstOnEntity(Entity target, net.minecraft.core.particles.ParticleOptions particle,
                                     int count, double spread, double speed) {
        if (target == null || !(target.level() instanceof ServerLevel level)) return;
        try {
            PixelFx.send(level, particle, target.getX(), target.getY() + target.getBbHeight() * 0.52, target.getZ(),
                    Math.max(1, Math.min(36, count)), spread, spread, spread, speed);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws a cloud patch made of a central burst (12 particles when radiant, 7 otherwise) and a
     * ring of 14 or 9 points at a radius clamped to 0.35..2.2. Radiant mode also adds white
     * accents and ash.
     */
    public static void cloudCushion(ServerLevel level, double x, double y, double z,
                                    double radius, boolean radiant) {
        if (level == null) return;
        try {
            double r = Math.max(0.35, Math.min(2.2, radius));
            PixelFx.send(level, ParticleTypes.CLOUD, x, y, z, radiant ? 12 : 7, r * 0.36, 0.04, r * 0.36, 0.012);
            int pts = radiant ? 14 : 9;
            for (int i = 0; i < pts; i++) {
                double ang = (Math.PI * 2.0 * (double) i) / (double) pts;
                double px = x + Math.cos(ang) * r;
                double pz = z + Math.sin(ang) * r;
                PixelFx.send(level, ParticleTypes.CLOUD, px, y + 0.02, pz, 1, 0.05, 0.02, 0.05, 0.008);
                // Radiant accents sit halfway between the centre and each even ring point, so 14
                // points give 7 accents.
                if (radiant && (i & 1) == 0) {
                    PixelFx.send(level, CLOUD_WHITE, px * 0.5 + x * 0.5, y + 0.03, pz * 0.5 + z * 0.5,
                            1, 0.03, 0.02, 0.03, 0.0);
                }
            }
            if (radiant) {
                PixelFx.send(level, ParticleTypes.WHITE_ASH, x, y + 0.05, z, 6, r * 0.45, 0.05, r * 0.45, 0.01);
            }
        } catch (Throwable ignored) {
        }
    }
}
