/*
 * Draws three voxel-based ground effects, a rock hand that rises and sinks, a sandstorm and a
 * rally standard, each as many small boxes handed to WeaponWorldVfxManager. render normalises the
 * facing, builds a TerrainView that maps local effect offsets to world blocks, and dispatches on
 * the variant; each renderer then shapes its parts from smoothstep ramps of the progress value t
 * and from repeatable noise drawn by hash(seed, n). Ground heights and block solidity are read
 * from the client level's collision shapes and kept in two static caches that belong to the level
 * stored in terrainLevel. beginTerrainTick empties both caches, and prepareTerrain optionally
 * fills the ground cache ahead of rendering. Without those calls, samples stay cached until the
 * level changes or a cache reaches CACHE_LIMIT.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared visual language for Earth's heavy external signatures.
 *
 * <p>All effects are local cuboids emitted through the weapon VFX manager. Terrain height is read
 * from the collision shapes of the client level, so the effects follow the ground.</p>
 */
public final class EarthSignatureVfx {
    /**
     * render's switch matches SEISMIC, TITAN and SANDSTORM explicitly and sends every other value,
     * RALLY included, to the default branch, so an unknown variant draws the rally effect.
     */
    public static final int SEISMIC = 0;
    public static final int TITAN = 1;
    public static final int RALLY = 2;
    public static final int SANDSTORM = 3;

    /**
     * Colour values are passed as base and tip to color(), which blends them through
     * WeaponWorldVfxManager.mixRgb, or are passed directly as a box colour.
     */
    private static final int FAULT = 1445643;
    private static final int SOIL_DARK = 3876374;
    private static final int SOIL = 6044442;
    private static final int CLAY = 8541483;
    private static final int STONE_DARK = 2697765;
    private static final int STONE = 4934976;
    private static final int STONE_LIGHT = 7830369;
    private static final int SAND_DARK = 7622695;
    private static final int SAND = 12028229;
    private static final int SAND_LIGHT = 14532216;
    private static final int DUST = 15390628;
    private static final int EARTH = 10469982;
    private static final int EARTH_LIGHT = 14082971;
    private static final int GOLD = 14264382;
    private static final int BANNER = 4411434;
    /**
     * Each cache is emptied all at once when it holds this many entries before an insert, which
     * bounds its size; the same value sets each map's initial capacity.
     */
    private static final int CACHE_LIMIT = 1536;

    /**
     * Maps a packed key of block x, block z and the eye's block y to the top of the ground found
     * below that eye height. The eye row is part of the key because the scan window depends on it.
     */
    private static final Map<Long, Float> GROUND_CACHE = new HashMap<>(CACHE_LIMIT);
    /**
     * Maps a packed block x, y, z key to whether that block has a non-empty collision shape, for
     * TerrainView.blocked.
     */
    private static final Map<Long, Boolean> SOLID_CACHE = new HashMap<>(CACHE_LIMIT);
    /**
     * Level the two caches were filled from; ensureLevel compares it by identity and flushes both
     * caches when a different level arrives.
     */
    private static ClientLevel terrainLevel;

    private EarthSignatureVfx() {
    }

    /** Clears cached terrain samples so effects never keep stale terrain. */
    public static void beginTerrainTick(ClientLevel level) {
        // A null level returns before anything else, so the caches are left as they were.
        if (level == null) return;
        ensureLevel(level);
        GROUND_CACHE.clear();
        SOLID_CACHE.clear();
    }

    /** Warms the ground cache on a half-block grid around the given point. */
    public static void prepareTerrain(ClientLevel level, double centerX, double centerY,
                                      double centerZ, float scale) {
        if (level == null) return;
        ensureLevel(level);
        // Uses the same 0.05 lower bound as render's TerrainView. The 17 by 17 grid gives 289
        // samples spaced 0.5 * scale blocks apart, reaching 4 * scale blocks from the centre on
        // each axis. Samples are keyed per block, so at scale 1 each block column is hit about
        // twice per axis and the repeats are cache hits.
        float worldScale = Math.max(0.05F, scale);
        for (int ix = -8; ix <= 8; ix++) {
            for (int iz = -8; iz <= 8; iz++) {
                // The grid is aligned to world axes rather than to the facing, and centerY only
                // decides the eye row used in the cache key.
                sampleGround(level,
                        centerX + ix * 0.5 * worldScale,
                        centerY,
                        centerZ + iz * 0.5 * worldScale);
            }
        }
    }

    /**
     * t is the effect's progress and draws only strictly between 0 and 1. renderX, eyeY and
     * renderZ are the world point that corresponds to the local origin, and originX/Y/Z place the
     * effect in render space. The seed fixes the noise layout, so the same seed repeats the same
     * shapes every frame.
     */
    public static void render(ClientLevel level, double renderX, double eyeY, double renderZ,
                              VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                              float originX, float originY, float originZ,
                              float t, float facingX, float facingZ, int variant,
                              float scale, int alpha, int seed) {
        // Alpha values of 4 or less are treated as invisible and return before any terrain work.
        if (t <= 0.0F || t >= 1.0F || alpha <= 4) return;
        // Reduces the facing to a unit vector in the horizontal plane; for example (3, 4) becomes
        // (0.6, 0.8). A facing shorter than 0.001 falls back to +Z so later rotations never divide
        // by zero.
        float flatLen = Mth.sqrt(facingX * facingX + facingZ * facingZ);
        if (flatLen < 1.0e-3F) {
            facingX = 0.0F;
            facingZ = 1.0F;
        } else {
            facingX /= flatLen;
            facingZ /= flatLen;
        }
        // The scale is bounded below by 0.05 here, so the division in TerrainView.at cannot hit
        // zero.
        TerrainView terrain = new TerrainView(level, renderX, eyeY, renderZ,
                originY, facingX, facingZ, Math.max(0.05F, scale));

        switch (variant) {
            case TITAN -> renderTitanGrasp(buffer, matrix, scratch,
                    originX, originY, originZ, t, facingX, facingZ, alpha, seed, terrain);
            case SANDSTORM -> renderSandstorm(buffer, matrix, scratch,
                    originX, originY, originZ, t, facingX, facingZ, alpha, seed, terrain);
            case SEISMIC -> {
                // The seismic variant draws nothing here.
            }
            default -> renderRally(buffer, matrix, scratch,
                    originX, originY, originZ, t, facingX, facingZ, alpha, seed, terrain);
        }
    }

    private static void renderTitanGrasp(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                         float ox, float oy, float oz, float t,
                                         float fx, float fz, int alpha, int seed,
                                         TerrainView terrain) {
        // Timeline: the hand rises over t 0 to 0.22, the grip closes over 0.25 to 0.43, the hand
        // is pulled down over 0.43 to 0.80, and it crumbles over 0.86 to 1.0. At t = 0.5, rise and
        // grip are 1 and pull = smooth(0.189), which is about 0.094.
        float rise = smooth(t / 0.22F);
        float grip = smooth((t - 0.25F) / 0.18F);
        float pull = smooth((t - 0.43F) / 0.37F);
        float crumble = smooth((t - 0.86F) / 0.14F);
        float envelope = rise * (1.0F - crumble);
        // envelope is zero only when rise is zero or crumble is complete, so the whole figure
        // fades in with the rise and out with the crumble.
        if (envelope <= 0.0F) return;
        int a = Math.round(alpha * envelope);
        float ground = terrain.at(0.0F, 0.0F);
        // hand is the base height of the figure. It starts 2.4 below the sampled ground, reaches
        // ground level at t = 0.22, and then sinks up to 3 more as pull grows; at t = 0.5 it sits
        // about 0.28 below ground.
        float hand = ground - 2.4F + rise * 2.4F - pull * 3.0F;
        float shrink = 1.0F - crumble * 0.3F;
        float forward = 0.85F;

        // Torso: a layered rock column that scatters as it crumbles.
        for (int layer = 0; layer < 8; layer++) {
            // Squaring crumble keeps the scatter small early in the crumble and makes it grow
            // quickly near the end; every layer uses the same value.
            float layerDecay = crumble * crumble;
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    // Keeps the 37 of 49 cells inside a circle of radius sqrt(10), so each of the
                    // 8 layers emits 37 boxes and the column looks round.
                    if (x * x + z * z > 10) continue;
                    float noise = hash(seed, 4100 + layer * 97 + x * 31 + z * 17);
                    float sx = forward + x * 0.22F
                            + (noise - 0.5F) * layerDecay * 0.55F;
                    float sy = hand - 1.5F + layer * 0.20F
                            - layerDecay * (0.25F + noise * 0.45F);
                    float sz = z * 0.22F
                            + (0.5F - noise) * layerDecay * 0.45F;
                    int rgb = color(STONE_DARK, STONE_LIGHT, 0.42F + layer * 0.035F + noise * 0.24F);
                    // The height sy is passed as the world-space y and used unchanged by box,
                    // while sx and sz are local offsets that box rotates by the facing.
                    box(buffer, matrix, scratch, ox, sy, oz, fx, fz,
                            sx, sz, 0.135F * shrink, 0.125F * shrink, 0.135F * shrink, rgb, a);
                }
            }
        }

        // Forearm: a three-wide stone slab stacked above the torso.
        for (int arm = 0; arm < 7; arm++) {
            for (int side = -1; side <= 1; side++) {
                for (int x = -4; x <= 4; x++) {
                    // Removes the two outer cells of the first and last arm rows to round off the
                    // slab's ends.
                    if (Math.abs(x) == 4 && (arm == 0 || arm == 6)) continue;
                    float noise = hash(seed, 4400 + arm * 101 + side * 37 + x * 19);
                    float depth = crumble * crumble;
                    float sx = forward + side * 0.20F + (noise - 0.5F) * depth * 0.6F;
                    float sy = hand + arm * 0.21F - depth * noise * 0.4F;
                    float sz = x * 0.22F + (0.5F - noise) * depth * 0.5F;
                    int color = color(STONE_DARK, STONE_LIGHT, 0.52F + arm * 0.035F + noise * 0.20F);
                    box(buffer, matrix, scratch, ox, sy, oz, fx, fz,
                            sx, sz, 0.13F * shrink, 0.125F * shrink, 0.13F * shrink, color, a);
                }
            }
        }

        // Four articulated fingers that curl as the grip closes.
        float[] lengths = {0.50F, 0.55F, 0.52F, 0.44F};
        for (int finger = 0; finger < 4; finger++) {
            // Spreads the four fingers at lateral offsets -0.75, -0.25, 0.25 and 0.75.
            float lat = (finger - 1.5F) * 0.5F;
            float px = 0.94F;
            float py = hand + 1.38F;
            float pl = lat;
            float fingerScale = lengths[finger] / 0.50F;
            int seg = color(STONE_DARK, STONE_LIGHT, 0.68F + finger * 0.045F);
            for (int s = 0; s < 3; s++) {
                // bend is each segment's angle from vertical, and grip adds more bend to the outer
                // segments. At grip = 1, the segments bend by 0.93, 1.78 and 2.68 radians, so
                // later segments point down and the finger curls back over.
                float bend = 0.08F + s * 0.10F + grip * (0.85F + s * 0.75F);
                float len = (0.50F - s * 0.06F) * fingerScale;
                // Each segment starts where the previous one ended, so the bends add up along the
                // finger.
                float ex = px - Mth.sin(bend) * len;
                float ey = py + Mth.cos(bend) * len;
                float radius = 0.17F - finger * 0.007F - s * 0.015F;
                golemSegment(buffer, matrix, scratch, ox, oz, fx, fz,
                        px, py, pl, ex, ey, pl, radius * shrink, seg, a);
                px = ex;
                py = ey;
            }
            // Three small light boxes sit side by side across the final fingertip position reached
            // by the loop above.
            for (int side = -1; side <= 1; side++) {
                box(buffer, matrix, scratch, ox, py + 0.015F, oz, fx, fz,
                        px - 0.035F, pl + side * 0.085F, 0.065F * shrink, 0.045F * shrink,
                        0.070F * shrink, STONE_LIGHT, a);
            }
        }

        // Opposable thumb and wrist complete the grabbing silhouette.
        float thumbBaseX = 0.82F, thumbBaseY = hand + 0.52F, thumbBaseZ = -0.94F;
        float thumbMidX = 0.50F - grip * 0.05F, thumbMidY = hand + 0.82F;
        float thumbMidZ = -0.78F + grip * 0.04F;
        float thumbTipX = 0.12F - grip * 0.04F, thumbTipY = hand + 1.00F - grip * 0.08F;
        float thumbTipZ = -0.55F + grip * 0.16F;
        float wristX = -0.12F, wristY = hand + 0.88F - grip * 0.14F, wristZ = -0.25F + grip * 0.10F;
        golemSegment(buffer, matrix, scratch, ox, oz, fx, fz,
                thumbBaseX, thumbBaseY, thumbBaseZ, thumbMidX, thumbMidY, thumbMidZ,
                0.18F * shrink, STONE, a);
        golemSegment(buffer, matrix, scratch, ox, oz, fx, fz,
                thumbMidX, thumbMidY, thumbMidZ, thumbTipX, thumbTipY, thumbTipZ,
                0.165F * shrink, STONE, a);
        golemSegment(buffer, matrix, scratch, ox, oz, fx, fz,
                thumbTipX, thumbTipY, thumbTipZ, wristX, wristY, wristZ,
                0.145F * shrink, STONE_LIGHT, a);

        // Rock detail on the front face of the forearm.
        for (int i = 0; i < 24; i++) {
            // Lays the 24 details out as 4 rows of 6 columns, 0.27 apart vertically and 0.22 apart
            // sideways.
            int row = i / 6;
            int col = i % 6;
            float h = hash(seed, 4650 + i * 41);
            float ex = 1.185F;
            float ey = hand + 0.18F + row * 0.27F;
            float ez = -0.55F + col * 0.22F;
            float s = 0.025F + h * 0.035F;
            // Index tests pick the colour: multiples of 5 are EARTH, other multiples of 3 are
            // SOIL_DARK, and the rest are STONE_LIGHT. Multiples of 3 are also stretched 1.8 times
            // in height.
            int color = i % 5 == 0 ? EARTH : i % 3 == 0 ? SOIL_DARK : STONE_LIGHT;
            box(buffer, matrix, scratch, ox, ey, oz, fx, fz,
                    ex, ez, 0.018F, s * (i % 3 == 0 ? 1.8F : 0.8F), s, color, Math.round(a * 0.88F));
        }

        // Stone plates on the front of the torso.
        for (int i = 0; i < 24; i++) {
            float h = hash(seed, 4720 + i * 43);
            // Integer division runs before the float conversion, so ring takes the values 0 to 5
            // and the plates form 6 rows of 4.
            float ring = i / 4;
            float station = i % 4;
            float px = 1.64F;
            float py = hand - 1.38F + ring * 0.22F;
            float pz = -0.33F + station * 0.22F;
            float plateWidth = 0.075F + h * 0.035F;
            int color = i % 6 == 0 ? EARTH : color(STONE, STONE_LIGHT, h);
            box(buffer, matrix, scratch, ox, py, oz, fx, fz,
                    px, pz, 0.035F, plateWidth, 0.085F, color, Math.round(a * 0.9F));
        }

        for (int i = 0; i < 96; i++) {
            float h = hash(seed, 4800 + i * 43);
            // The golden angle in radians, about 137.5 degrees, spreads the 96 fragments evenly
            // around the hand without lining them up into spokes.
            float angle = i * 2.3999631F;
            // The debris radius grows by up to 0.35 as the pull progresses, so fragments spread
            // outward while the hand sinks.
            float radius = 0.75F + h * 1.45F + pull * 0.35F;
            float px = Mth.cos(angle) * radius;
            float pz = Mth.sin(angle) * radius;
            // Gives each fragment a single hop: the clamped argument reaches 1 at t = (1 - 0.35h)
            // / 2.2, after which the sine is zero and the fragment rests on the ground.
            float arc = Mth.sin(clamp(t * 2.2F + h * 0.35F) * Mth.PI);
            float py = terrain.at(px, pz) + 0.05F + arc * (0.25F + h * 0.8F) - pull * 0.35F;
            float size = (0.030F + h * 0.055F) * (1.0F - crumble * 0.45F);
            rot(buffer, matrix, scratch, ox, py, oz, fx, fz,
                    px, pz, size, size * 0.75F, size * 1.15F,
                    angle + t * 2.0F, h * 1.2F, t * 1.4F,
                    i % 7 == 0 ? EARTH : STONE, Math.round(a * (0.35F + h * 0.45F)));
        }
    }

    /**
     * Builds a thick limb segment from a to b out of three parallel links, offset sideways in z by
     * 0.62 * radius, with the two side links thinner. A joint cube and two side knobs sit at end
     * b. The final int is the alpha that is passed on.
     */
    private static void golemSegment(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                     float ox, float oz, float fx, float fz,
                                     float ax, float ay, float az,
                                     float bx, float by, float bz,
                                     float radius, int base, int edge) {
        for (int side = -1; side <= 1; side++) {
            float offset = side * radius * 0.62F;
            float rr = radius * (side == 0 ? 1.0F : 0.64F);
            link(buffer, matrix, scratch, ox, (ay + by) * 0.5F, oz, fx, fz,
                    ax, ay, az + offset, bx, by, bz + offset, rr, base, STONE_LIGHT, edge);
        }
        // The joint cube is 8% wider than the segment, which hides the seams where consecutive
        // segments meet.
        cube(buffer, matrix, scratch, ox, by, oz, fx, fz, bx, bz, radius * 1.08F, base, edge);
        // Side knobs at the joint.
        for (int side = -1; side <= 1; side += 2) {
            cube(buffer, matrix, scratch, ox, by, oz, fx, fz,
                    bx, bz + side * radius * 0.62F,
                    radius * 0.58F, color(STONE, STONE_LIGHT, 0.35F), edge);
        }
    }

    private static void renderSandstorm(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                        float ox, float oy, float oz, float t,
                                        float fx, float fz, int alpha, int seed,
                                        TerrainView terrain) {
        // Timeline: the body fades in by t = 0.075 and out over 0.80 to 1.0. The dunes gather over
        // 0.035 to 0.305 and disperse over 0.70 to 0.94. drift moves the centre from -0.35 to 0.60
        // along the facing between t = 0.08 and 0.68.
        float in = smooth(t / 0.075F);
        float out = smooth((t - 0.80F) / 0.20F);
        float body = in * (1.0F - out);
        int a = Math.round(alpha * body);
        float appear = smooth((t - 0.035F) / 0.27F);
        float disperse = smooth((t - 0.70F) / 0.24F);
        float aggregate = appear * (1.0F - disperse);
        float drift = -0.35F + smooth((t - 0.08F) / 0.60F) * 0.95F;

        // Dunes gather around the drifting centre; every voxel samples the ground beneath it.
        for (int ring = 0; ring < 6; ring++) {
            float u = ring / 5.0F;
            float radius = (1.30F - u * 0.90F) * aggregate;
            // Skips rings whose radius has shrunk to almost nothing, as at the start and end when
            // aggregate is near zero. The innermost ring, at u = 1, reaches only 0.40 * aggregate.
            if (radius <= 0.010F) continue;
            float squash = 0.68F;
            for (int i = 0; i < 30; i++) {
                // 0.20943952 is 2π/30, so the 30 voxels close each ring; the per-ring offset
                // staggers the rings so voxels do not stack in columns.
                float angle = i * 0.20943952F + ring * 0.19F;
                float h = hash(seed, 1000 + ring * 67 + i * 17);
                float lx = drift + Mth.cos(angle) * radius * (1.0F + u * 0.22F);
                float lz = Mth.sin(angle) * radius * squash;
                // crest lifts the side of each ring facing about 0.55 radians by up to 0.18,
                // giving the dunes a windward peak.
                float crest = Math.max(0.0F, Mth.cos(angle - 0.55F)) * 0.18F * aggregate;
                float ly = terrain.at(lx, lz) + 0.10F + u * 0.23F * aggregate + crest;
                float size = (0.150F - u * 0.045F) * (0.88F + h * 0.24F);
                rot(buffer, matrix, scratch, ox, ly, oz, fx, fz,
                        lx, lz, size * 1.18F, size * 0.64F, size,
                        angle + t * 0.35F, h * 0.25F, 0.0F,
                        color(SAND_DARK, SAND_LIGHT, 0.22F + u * 0.55F + h * 0.15F),
                        Math.round(a * aggregate * (0.52F + h * 0.30F)));
            }
        }

        // Flat sand streaks drift outward along the ground.
        for (int i = 0; i < 72; i++) {
            float h = hash(seed, 1300 + i * 31);
            // Each streak loops its own path from 0 to 1, at a speed set by its noise and with a
            // per-index phase offset. It moves outward from radius 0.45 to 2.60 and fades linearly
            // with path.
            float path = fract(t * (0.75F + h * 0.55F) + i * 0.381966F);
            float angle = i * 2.3999631F;
            float radius = 0.45F + path * 2.15F;
            float lx = Mth.cos(angle) * radius + path * 0.65F;
            float lz = Mth.sin(angle) * radius * 0.74F;
            float ly = terrain.at(lx, lz) + 0.035F + Mth.sin(path * Mth.PI) * 0.05F;
            float size = 0.035F + h * 0.035F;
            rot(buffer, matrix, scratch, ox, ly, oz, fx, fz, lx, lz,
                    size * 1.9F, 0.012F, size * 0.65F, angle, 0.0F, 0.0F,
                    i % 6 == 0 ? DUST : SAND, Math.round(a * (1.0F - path) * 0.54F));
        }

        // Three spiral arms of billowing sand rise from the ground.
        for (int arm = 0; arm < 3; arm++) {
            for (int level = 0; level < 14; level++) {
                float u = level / 13.0F;
                // Higher levels start later: level u begins rising at t = 0.07 + 0.14u and takes
                // 0.18 to appear, so each arm grows upward from the ground.
                float sourceRise = smooth((t - 0.07F - u * 0.14F) / 0.18F);
                if (sourceRise <= 0.0F) continue;
                // 2.0943952 is 2π/3, which spaces the three arms evenly. The angle grows with
                // height and with time, so each arm twists into a rotating spiral that narrows
                // from radius 0.92 toward 0.40 near the top.
                float angle = arm * 2.0943952F + u * 7.4F + t * 15.0F;
                float radius = 0.92F - u * 0.52F + 0.10F * Mth.sin(t * 9.0F + u * 11.0F);
                float lx = drift * 0.35F + Mth.cos(angle) * radius;
                float lz = Mth.sin(angle) * radius;
                float ly = terrain.at(lx, lz) + 0.22F + u * 2.05F;
                float size = 0.230F - u * 0.075F;
                // A range of 1 makes each billow a 3-by-3-by-3 candidate cluster.
                billow(buffer, matrix, scratch, ox, oz, fx, fz, lx, ly, lz,
                        size, 1.10F, t * 9.0F + arm + u * 3.0F, seed + 1700 + arm * 211 + level * 37,
                        SAND_DARK, level % 4 == 0 ? DUST : SAND_LIGHT,
                        Math.round(a * sourceRise * (0.38F + 0.28F * (1.0F - u))), 1, terrain);
            }
        }

        // Four shear bands circle the storm at rising heights.
        for (int band = 0; band < 4; band++) {
            for (int i = 0; i < 34; i++) {
                float u = i / 33.0F;
                // Each band is an open arc of 4.8 radians rather than a full circle. Bands are
                // offset by a quarter turn, and higher bands spin faster at 10 + band radians per
                // unit of t.
                float a0 = u * 4.8F + band * 1.57F + t * (10.0F + band);
                float radius = 1.05F + band * 0.17F + 0.12F * Mth.sin(u * 9.0F + t * 7.0F);
                float lx = Mth.cos(a0) * radius + drift * 0.20F;
                float lz = Mth.sin(a0) * radius;
                float ly = terrain.at(lx, lz) + 0.32F + band * 0.36F + u * 0.32F;
                float size = 0.022F + 0.012F * hash(seed, 2100 + band * 83 + i);
                rot(buffer, matrix, scratch, ox, ly, oz, fx, fz, lx, lz,
                        size * 2.4F, size * 0.45F, size * 0.65F,
                        a0, 0.18F, 0.0F, band % 2 == 0 ? DUST : SAND_LIGHT,
                        Math.round(a * 0.46F));
            }
        }

        // Fine grains spiral upward through the storm.
        for (int i = 0; i < 180; i++) {
            float h = hash(seed, 2500 + i * 43);
            // The grains loop like the streaks. fade ramps in over the first 8% of the path and
            // out after 72%; for example, path 0.04 gives smooth(0.5) = 0.5.
            float path = fract(t * (1.45F + h * 1.25F) + i * 0.381966F + h * 3.0F);
            float angle = i * 2.3999631F + path * 8.5F + t * 9.0F;
            float radius = 0.30F + path * (0.75F + h * 0.75F);
            float lx = Mth.cos(angle) * radius + path * path * 0.55F;
            float lz = Mth.sin(angle) * radius;
            float ly = terrain.at(lx, lz) + 0.12F + path * (1.35F + h * 1.10F);
            float fade = smooth(path / 0.08F) * (1.0F - smooth((path - 0.72F) / 0.28F));
            float size = 0.010F + 0.018F * h;
            cube(buffer, matrix, scratch, ox, ly, oz, fx, fz, lx, lz, size,
                    i % 9 == 0 ? DUST : SAND_LIGHT, Math.round(a * fade * 0.76F));
        }

        // A few heavier grains are thrown out and fall back to the ground.
        for (int i = 0; i < 12; i++) {
            // Grains are released in four staggered groups from t = 0.20, each 0.035 later than
            // the last.
            float age = t - 0.20F - (i % 4) * 0.035F;
            if (age <= 0.0F) continue;
            float h = hash(seed, 3000 + i * 47);
            float travel = age * 4.80F;
            float angle = i * 2.3999631F;
            float lx = Mth.cos(angle) * travel * (0.25F + h * 0.45F);
            float lz = Mth.sin(angle) * travel * (0.25F + h * 0.45F);
            // The height follows a parabola: it rises with travel * (0.65 + h) and falls with 2.8
            // * travel squared. For h = 0 it drops below the ground at travel of about 0.34, which
            // is an age of about 0.071.
            float ly = terrain.at(lx, lz) + 0.10F + travel * (0.65F + h) - 2.80F * travel * travel;
            // A grain is dropped once its arc takes it below the ground under its current
            // position.
            if (ly < terrain.at(lx, lz)) continue;
            cube(buffer, matrix, scratch, ox, ly, oz, fx, fz, lx, lz,
                    0.026F + h * 0.022F, SAND_DARK, Math.round(a * 0.72F));
        }
    }

    /**
     * Draws a small voxel puff: a cube of candidate cells, 27 for range 1 or 125 for range 2 and
     * above, trimmed to a vertically flattened ellipsoid. Cells that land inside solid blocks are
     * removed.
     */
    private static void billow(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                               float ox, float oz, float fx, float fz, float lx, float ly, float lz,
                               float radius, float squash, float phase, int seed,
                               int shadow, int light, int alpha, int range,
                               TerrainView terrain) {
        if (alpha <= 5 || radius <= 0.015F) return;
        int reach = range >= 2 ? 2 : 1;
        float influence = reach == 2 ? 2.15F : 1.18F;
        // Cell spacing is radius / (reach + 0.35), so the outermost cells sit just inside radius.
        float voxel = radius / (reach + 0.35F);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    float ax = x / influence;
                    float ay = y / (influence * 0.82F);
                    float az = z / influence;
                    float distance = ax * ax + ay * ay + az * az;
                    // With reach 1, influence is 1.18. The centre and the six face cells pass this
                    // test: (1,0,0) gives 0.72 and (0,1,0) gives 1.07. Edge and corner cells give
                    // 1.44 or more and are skipped, so a range 1 billow has at most 7 voxels.
                    if (distance > 1.10F) continue;
                    float h = hash(seed, x * 733 + y * 379 + z * 191);
                    // Skip about a third of the innermost voxels.
                    if (distance < 0.18F && h < 0.34F) continue;
                    float sway = Mth.sin(phase + x * 0.70F + z * 0.90F) * voxel * 0.14F;
                    float px = x * voxel + sway;
                    float py = y * voxel * squash + sway * 0.30F;
                    float pz = z * voxel - sway * 0.55F;
                    // Cells whose world block has a collision shape are skipped, so puffs do not
                    // show through terrain.
                    if (terrain.blocked(lx + px, ly + py, lz + pz)) continue;
                    float half = voxel * (0.52F + h * 0.15F);
                    // The colour shifts from shadow toward light as y goes from -reach up to
                    // reach, shading each puff darker underneath.
                    int color = color(shadow, light, 0.16F + 0.14F * (y + reach) + h * 0.36F);
                    rot(buffer, matrix, scratch, ox, ly + py, oz, fx, fz,
                            lx + px, lz + pz, half, half * (0.80F + h * 0.14F), half,
                            phase * 0.16F + h, h * 0.4F, phase * 0.10F, color,
                            Math.round(alpha * (0.52F + h * 0.42F) * (1.0F - distance * 0.18F)));
                }
            }
        }
    }

    private static void renderRally(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                    float ox, float oy, float oz, float t,
                                    float fx, float fz, int alpha, int seed,
                                    TerrainView terrain) {
        // Timeline: the body fades in by t = 0.065 and out over 0.83 to 1.0. emergence, over 0.025
        // to 0.265, widens the ring from radius 0.35 to 1.80.
        float in = smooth(t / 0.065F);
        float out = smooth((t - 0.83F) / 0.17F);
        float body = in * (1.0F - out);
        int a = Math.round(alpha * body);
        float emergence = smooth((t - 0.025F) / 0.24F);
        float radius = 0.35F + 1.45F * emergence;

        for (int ring = 0; ring < 2; ring++) {
            for (int i = 0; i < 96; i++) {
                // 0.06544985 is 2π/96, so the 96 dashes close each ring; the second ring lies 0.17
                // further in and is slightly rotated.
                float angle = i * 0.06544985F + ring * 0.025F;
                float ringRadius = radius - ring * 0.17F;
                float lx = Mth.cos(angle) * ringRadius;
                float lz = Mth.sin(angle) * ringRadius;
                float ly = terrain.at(lx, lz) + 0.030F;
                rot(buffer, matrix, scratch, ox, ly, oz, fx, fz, lx, lz,
                        0.040F, 0.018F, 0.070F, angle, 0.0F, 0.0F,
                        ring == 0 ? GOLD : EARTH, Math.round(a * emergence * 0.84F));
            }
        }

        for (int i = 0; i < 8; i++) {
            // Eight runes at radius 1.25, a quarter turn of π/4 apart, appear one after another,
            // each 0.014 later than the previous one.
            float reveal = smooth((t - 0.10F - i * 0.014F) / 0.16F);
            if (reveal <= 0.0F) continue;
            float angle = i * 0.7853982F;
            float rx = Mth.cos(angle) * 1.25F;
            float rz = Mth.sin(angle) * 1.25F;
            groundRune(buffer, matrix, scratch, ox, oz, fx, fz, rx, rz, angle + t * 0.20F,
                    0.160F * reveal, i % 2 == 0 ? EARTH_LIGHT : GOLD, Math.round(a * reveal),
                    terrain);
            // A short spoke runs from radius 0.88 to 1.08 toward each rune.
            groundLink(buffer, matrix, scratch, ox, oz, fx, fz,
                    Mth.cos(angle) * 0.88F, Mth.sin(angle) * 0.88F,
                    Mth.cos(angle) * 1.08F, Mth.sin(angle) * 1.08F,
                    0.018F, EARTH, Math.round(a * reveal * 0.72F), terrain);
        }

        float sigil = smooth((t - 0.13F) / 0.20F);
        // For side = 1 and side = -1, the first link draws the two diagonals of an X through the
        // centre. The second link draws a thicker stub from radius about 1.02 to 0.64 on each
        // diagonal, both on the negative local x side.
        for (int side = -1; side <= 1; side += 2) {
            groundLink(buffer, matrix, scratch, ox, oz, fx, fz,
                    -0.55F, side * -0.55F, 0.55F, side * 0.55F, 0.025F, GOLD,
                    Math.round(a * sigil), terrain);
            groundLink(buffer, matrix, scratch, ox, oz, fx, fz,
                    -0.72F, side * -0.72F, -0.45F, side * -0.45F, 0.045F, EARTH_LIGHT,
                    Math.round(a * sigil), terrain);
        }

        // Connects points at radius 0.83 placed at 45, 135, 225 and 315 degrees, which makes a
        // square with corners at about (±0.59, ±0.59) around the X.
        for (int i = 0; i < 4; i++) {
            float angle = i * 1.5707963F + 0.7853982F;
            float x0 = Mth.cos(angle) * 0.83F, z0 = Mth.sin(angle) * 0.83F;
            float x1 = Mth.cos(angle + 1.5707963F) * 0.83F;
            float z1 = Mth.sin(angle + 1.5707963F) * 0.83F;
            groundLink(buffer, matrix, scratch, ox, oz, fx, fz,
                    x0, z0, x1, z1, 0.018F, EARTH, Math.round(a * sigil * 0.72F), terrain);
        }

        for (int bannerIndex = 0; bannerIndex < 4; bannerIndex++) {
            float reveal = smooth((t - 0.17F - bannerIndex * 0.035F) / 0.22F);
            if (reveal <= 0.0F) continue;
            float angle = bannerIndex * 1.5707963F;
            // The tangent (tx, tz) is the direction the cloth extends from the pole. nx and nz are
            // the absolute radial components and are used to swap box half-extents, so the thin
            // side follows the banner's orientation.
            float tx = Mth.cos(angle + 1.5707963F), tz = Mth.sin(angle + 1.5707963F);
            float nx = Math.abs(Mth.cos(angle)), nz = Math.abs(Mth.sin(angle));
            // Four banners stand at radius 1.45 on the local axes, each revealed 0.035 after the
            // previous one.
            float bx = Mth.cos(angle) * 1.45F, bz = Mth.sin(angle) * 1.45F;
            float baseY = terrain.at(bx, bz);
            float height = 1.65F * reveal;

            // A two-layer stone base at the foot of the pole, with a gold cross on top.
            for (int layer = 0; layer < 2; layer++) {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        float y = baseY + 0.055F + layer * 0.105F;
                        // The top layer's middle row and column, five cells in a plus shape, are
                        // gold; all other cells are stone.
                        int stone = layer == 1 && (x == 0 || z == 0) ? GOLD : STONE;
                        box(buffer, matrix, scratch, ox, y, oz, fx, fz,
                                bx + x * 0.17F, bz + z * 0.17F, 0.105F, 0.065F, 0.105F,
                                stone, Math.round(a * reveal));
                    }
                }
            }

            // The pole is 14 stacked boxes whose half-height is 0.62 of their spacing, with a
            // minimum of 0.025. At full reveal the height is 1.65, the spacing about 0.127 and the
            // half-height about 0.079. The top box is gold.
            for (int y = 0; y < 14; y++) {
                float u = y / 13.0F;
                float py = baseY + 0.18F + u * height;
                float s = 0.032F;
                int shade = y == 13 ? GOLD : STONE_LIGHT;
                box(buffer, matrix, scratch, ox, py, oz, fx, fz, bx, bz,
                        s, Math.max(0.025F, height / 13.0F * 0.62F), s,
                        shade, Math.round(a * reveal));
            }

            float capY = baseY + 0.18F + height;
            cube(buffer, matrix, scratch, ox, capY + 0.095F, oz, fx, fz, bx, bz,
                    0.085F, GOLD, Math.round(a * reveal));
            box(buffer, matrix, scratch, ox, capY + 0.190F, oz, fx, fz,
                    bx, bz, 0.028F, 0.065F, 0.028F, EARTH_LIGHT, Math.round(a * reveal));

            // Cloth grows in after the pole, hanging from a gold bar and rippling along its width.
            float cloth = smooth((reveal - 0.32F) / 0.68F);
            // cloth stays at zero until reveal passes 0.32. The bar boxes then have zero alpha,
            // and the grid and fringe boxes have zero size, so box returns early for all of them.
            for (int x = 0; x < 9; x++) {
                float local = x * 0.10F;
                float rx = bx + tx * local;
                float rz = bz + tz * local;
                box(buffer, matrix, scratch, ox, capY - 0.025F, oz, fx, fz, rx, rz,
                        0.045F * nx + 0.068F * nz, 0.045F, 0.045F * nz + 0.068F * nx,
                        GOLD, Math.round(a * cloth));
            }

            // A seven-by-seven cloth grid with a gold border and a cross-and-diamond emblem.
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    float local = 0.045F + col * 0.10F;
                    float wave = Mth.sin(t * 9.0F + col * 0.62F + bannerIndex) * 0.022F * cloth;
                    float rx = bx + tx * local + Mth.cos(angle) * wave;
                    float rz = bz + tz * local + Mth.sin(angle) * wave;
                    float ry = capY - 0.130F - row * 0.100F;
                    // The border covers the top row and both side columns but not the bottom row,
                    // where the fringe below finishes the edge.
                    boolean border = row == 0 || col == 0 || col == 6;
                    // The emblem is the centre column, the centre row and the ring of cells at
                    // grid distance 2 from the centre (3,3), which form the diamond.
                    boolean emblem = col == 3 || row == 3
                            || Math.abs(col - 3) + Math.abs(row - 3) == 2;
                    int rgb = border ? GOLD : emblem ? EARTH_LIGHT : BANNER;
                    box(buffer, matrix, scratch, ox, ry, oz, fx, fz,
                            rx, rz, (0.022F * nx + 0.066F * nz) * cloth, 0.072F * cloth,
                            (0.022F * nz + 0.066F * nx) * cloth,
                            rgb, Math.round(a * cloth * 0.94F));
                }
            }

            // A fringe of alternating colours along the lower edge.
            for (int x = 0; x < 7; x++) {
                float local = 0.045F + x * 0.10F;
                // The fringe sits one 0.100 step below the grid's last row, which is at 0.130 +
                // 0.600.
                float bottom = capY - 0.130F - 0.700F;
                box(buffer, matrix, scratch, ox, bottom, oz, fx, fz,
                        bx + tx * local, bz + tz * local,
                        (0.024F * nx + 0.058F * nz) * cloth, 0.075F * cloth,
                        (0.024F * nz + 0.058F * nx) * cloth,
                        x % 2 == 0 ? GOLD : EARTH, Math.round(a * cloth));
            }
        }

        // The sword rises over t 0.25 to 0.49, lifting its base from 0.65 to 1.10 above the ground
        // at the centre.
        float raise = smooth((t - 0.25F) / 0.24F);
        float baseX = 0.0F, baseZ = 0.0F;
        float ground = terrain.at(baseX, baseZ);
        float blade = ground + 0.65F + raise * 0.45F;
        for (int y = 0; y < 14; y++) {
            float u = y / 13.0F;
            // The last three blade boxes taper: y = 11 gives 0.051, y = 12 gives 0.035, and y = 13
            // gives 0.019, just above the 0.018 minimum.
            float half = y < 11 ? 0.067F : Math.max(0.018F, 0.067F - (y - 10) * 0.016F);
            int color = y % 4 == 0 ? EARTH_LIGHT : STONE_LIGHT;
            float py = blade + 0.43F + u * 1.16F;
            box(buffer, matrix, scratch, ox, py, oz, fx, fz, baseX, baseZ,
                    half, 0.065F, 0.038F, color, Math.round(a * raise * 0.96F));
            // A thin inlay runs along one face of the blade below the tip.
            if (y < 11) {
                box(buffer, matrix, scratch, ox, py, oz, fx, fz,
                        baseX, baseZ - 0.041F, 0.018F, 0.060F, 0.010F, EARTH,
                        Math.round(a * raise * 0.84F));
            }
        }
        box(buffer, matrix, scratch, ox, blade + 1.67F, oz, fx, fz, baseX, baseZ,
                0.028F, 0.050F, 0.028F, EARTH_LIGHT, Math.round(a * raise * 0.96F));
        // Nine crossguard boxes sit along the local z axis, drooping 0.012 per step from the
        // centre; the two ends are EARTH_LIGHT.
        for (int i = -4; i <= 4; i++) {
            float w = i * 0.075F;
            float guardY = blade + 0.37F - Math.abs(i) * 0.012F;
            box(buffer, matrix, scratch, ox, guardY, oz, fx, fz, baseX, baseZ + w,
                    0.048F, 0.042F, 0.048F, Math.abs(i) == 4 ? EARTH_LIGHT : GOLD,
                    Math.round(a * raise));
        }
        // Five handle boxes alternate colours going down from just below the guard.
        for (int i = 0; i < 5; i++) {
            float gy = blade + 0.27F - i * 0.085F;
            box(buffer, matrix, scratch, ox, gy, oz, fx, fz, baseX, baseZ,
                    0.044F, 0.052F, 0.044F, i % 2 == 0 ? SOIL_DARK : GOLD,
                    Math.round(a * raise));
        }
        cube(buffer, matrix, scratch, ox, blade - 0.18F, oz, fx, fz, baseX, baseZ,
                0.075F, EARTH, Math.round(a * raise));
        cube(buffer, matrix, scratch, ox, blade - 0.25F, oz, fx, fz, baseX, baseZ,
                0.045F, GOLD, Math.round(a * raise));

        // Linear rather than smoothed progress over t 0.44 to 0.78. The waves are drawn only
        // strictly inside that window, so they vanish at both ends.
        float decree = clamp((t - 0.44F) / 0.34F);
        if (decree > 0.0F && decree < 1.0F) {
            for (int i = 0; i < 4; i++) {
                float angle = i * 1.5707963F;
                for (int row = 0; row < 3; row++) {
                    // Each wave has three rows, 0.22 apart, that travel out from radius 0.65 to
                    // 2.90 along the four local axes. Rows further back sit a little higher and
                    // are fainter.
                    float rr = 0.65F + decree * 2.25F - row * 0.22F;
                    float x = Mth.cos(angle) * rr;
                    float z = Mth.sin(angle) * rr;
                    float tX = Mth.cos(angle + 1.5707963F) * 0.22F;
                    float tZ = Mth.sin(angle + 1.5707963F) * 0.22F;
                    float y = terrain.at(x, z) + 0.07F + row * 0.055F;
                    // Two links converge from points 0.22 to either side of the axis onto a point
                    // 0.18 further out, forming an outward-pointing chevron.
                    link(buffer, matrix, scratch, ox, y, oz, fx, fz,
                            x - tX, y, z - tZ, x + Mth.cos(angle) * 0.18F, y,
                            z + Mth.sin(angle) * 0.18F, 0.025F, GOLD, EARTH_LIGHT,
                            Math.round(a * (1.0F - decree) * (1.0F - row * 0.18F)));
                    link(buffer, matrix, scratch, ox, y, oz, fx, fz,
                            x + tX, y, z + tZ, x + Mth.cos(angle) * 0.18F, y,
                            z + Mth.sin(angle) * 0.18F, 0.025F, GOLD, EARTH_LIGHT,
                            Math.round(a * (1.0F - decree) * (1.0F - row * 0.18F)));
                }
            }
        }

        // Rising motes loop like the sandstorm grains: they fade in over the first 10% of their
        // path and out after 70%, climbing up to 2.0 above the ground.
        for (int i = 0; i < 64; i++) {
            float h = hash(seed, 3600 + i * 43);
            float path = fract(t * (0.65F + h * 0.45F) + i * 0.381966F);
            float angle = i * 2.3999631F + path * 2.40F;
            float r = 0.45F + h * 1.10F;
            float x = Mth.cos(angle) * r;
            float z = Mth.sin(angle) * r;
            float y = terrain.at(x, z) + 0.10F + path * (1.25F + h * 0.75F);
            float fade = smooth(path / 0.10F) * (1.0F - smooth((path - 0.70F) / 0.30F));
            float size = 0.014F + h * 0.020F;
            cube(buffer, matrix, scratch, ox, y, oz, fx, fz, x, z, size,
                    i % 4 == 0 ? GOLD : EARTH_LIGHT, Math.round(a * fade * 0.68F));
        }
    }

    /**
     * Outlines a four-point rune shape: a square's corners (-r,-r), (r,-r) and (r,r), followed by
     * a point at (0, 1.5r). The shape is rotated by rot around (cx, cz), and its edges are drawn
     * on the ground.
     */
    private static void groundRune(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                   float ox, float oz, float fx, float fz,
                                   float cx, float cz, float rot, float radius,
                                   int color, int alpha, TerrainView terrain) {
        float cs = Mth.cos(rot), sn = Mth.sin(rot);
        float[] lx = {-radius, radius, radius, 0.0F};
        float[] lz = {-radius, -radius, radius, radius * 1.5F};
        for (int point = 0; point < 4; point++) {
            float x = cx + (lx[point] * cs - lz[point] * sn);
            float z = cz + (lx[point] * sn + lz[point] * cs);
            lx[point] = x;
            lz[point] = z;
        }
        for (int edge = 0; edge < 4; edge++) {
            // The & 3 wraps the last edge from point 3 back to point 0, closing the outline.
            int next = (edge + 1) & 3;
            groundLink(buffer, matrix, scratch, ox, oz, fx, fz,
                    lx[edge], lz[edge], lx[next], lz[next], 0.022F, color, alpha, terrain);
        }
    }

    /**
     * Each endpoint is lifted 0.032 above its own ground sample, so a link follows a slope instead
     * of cutting into it.
     */
    private static void groundLink(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                                   float ox, float oz, float fx, float fz,
                                   float ax, float az, float bx, float bz,
                                   float radius, int color, int edge, TerrainView terrain) {
        float ay = terrain.at(ax, az) + 0.032F;
        float by = terrain.at(bx, bz) + 0.032F;
        link(buffer, matrix, scratch, ox, (ay + by) * 0.5F, oz, fx, fz,
                ax, ay, az, bx, by, bz, radius, color, EARTH_LIGHT, edge);
    }

    private static void cube(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                             float ox, float oy, float oz, float fx, float fz,
                             float lx, float lz, float radius, int color, int alpha) {
        box(buffer, matrix, scratch, ox, oy, oz, fx, fz, lx, lz,
                radius, radius, radius, color, alpha);
    }

    /**
     * The local offset (lx, lz) is rotated so local x runs along the facing and local z runs along
     * (-fz, fx). For facing (0, 1), lx = 1 moves to world offset (0, 1) and lz = 1 moves to (-1,
     * 0). The height oy is used as is, and the extents are not rotated.
     */
    private static void box(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                            float ox, float oy, float oz, float fx, float fz,
                            float lx, float lz, float sx, float sy, float sz,
                            int color, int alpha) {
        // Zero alpha or any non-positive extent returns early, which lets callers scale sizes or
        // alpha to zero to hide a part.
        if (alpha <= 0 || sx <= 0.0F || sy <= 0.0F || sz <= 0.0F) return;
        float x = ox + fx * lx - fz * lz;
        float y = oy;
        float z = oz + fz * lx + fx * lz;
        WeaponWorldVfxManager.emitVoxelCube(buffer, matrix, scratch,
                x, y, z, sx, sy, sz, color, alpha);
    }

    private static void rot(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                            float ox, float oy, float oz, float fx, float fz,
                            float lx, float lz, float sx, float sy, float sz,
                            float yaw, float pitch, float roll, int color, int alpha) {
        if (alpha <= 0 || sx <= 0.0F || sy <= 0.0F || sz <= 0.0F) return;
        float x = ox + fx * lx - fz * lz;
        float y = oy;
        float z = oz + fz * lx + fx * lz;
        WeaponWorldVfxManager.emitVoxelBoxRotated(buffer, matrix, scratch,
                x, y, z, sx, sy, sz, yaw, pitch, roll, color, alpha);
    }

    /**
     * Draws a rotated box along the segment from a to b. The half-length is 0.56 of the segment
     * length, a little over half, so chained links overlap at their joints.
     */
    private static void link(VertexConsumer buffer, Matrix4f matrix, Vector3f scratch,
                             float ox, float oy, float oz, float fx, float fz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float radius, int base, int tip, int alpha) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.001 return early, since no direction can be derived from them.
        if (length < 1.0e-3F || alpha <= 0) return;
        // Rotates the direction into the world frame, as box does with positions, before taking
        // the yaw from it.
        float wx = fx * dx - fz * dz;
        float wz = fz * dx + fx * dz;
        float azimuth = (float) Math.atan2(wx, wz);
        // The pitch is the angle from vertical. Clamping the cosine keeps rounding just past ±1
        // from making acos return NaN.
        float profile = (float) Math.acos(Mth.clamp(dy / length, -1.0F, 1.0F));
        rot(buffer, matrix, scratch, ox, (ay + by) * 0.5F, oz, fx, fz,
                (ax + bx) * 0.5F, (az + bz) * 0.5F, radius, length * 0.56F, radius,
                azimuth, profile, 0.0F, color(base, tip, 0.32F), alpha);
    }

    /**
     * Holds the frame that maps local effect coordinates to world space: offsets are rotated by
     * the facing, multiplied by scale and added to renderX/renderZ. World heights are converted
     * back relative to eyeY and originY.
     */
    private record TerrainView(ClientLevel level, double renderX, double eyeY, double renderZ,
                               float originY, float fx, float fz, float scale) {
        float at(float lx, float lz) {
            // Without a level, the ground is taken as flat, 0.56 below originY.
            if (level == null) return originY - 0.56F;
            double wx = renderX + (fx * lx - fz * lz) * scale;
            double wz = renderZ + (fz * lx + fx * lz) * scale;
            float ground = sampleGround(level, wx, eyeY, wz);
            // Converts the world ground height back to a height in the effect's frame. For
            // example, eye 65.6, ground 65.0 and scale 2 give originY - 0.3.
            return originY + (ground - (float) eyeY) / scale;
        }

        boolean blocked(float lx, float ly, float lz) {
            if (level == null) return false;
            double wx = renderX + (fx * lx - fz * lz) * scale;
            // Converts the local height into a world height, the reverse of the conversion in at.
            double wy = eyeY + (ly - originY) * scale;
            double wz = renderZ + (fz * lx + fx * lz) * scale;
            int x = Mth.floor(wx);
            int y = Mth.floor(wy);
            int z = Mth.floor(wz);
            // Uses the same bit layout as the ground key, but with the sample's own block y. x
            // takes bits 38 to 63, z bits 12 to 37, and y + 2048 bits 0 to 11, so the fields do
            // not overlap for y from -2048 to 2047.
            long key = (((long) x & 0x3FFFFFF) << 38)
                    ^ (((long) z & 0x3FFFFFF) << 12)
                    ^ ((long) (y + 2048) & 0xFFF);
            Boolean cached = SOLID_CACHE.get(key);
            if (cached != null) return cached;
            BlockPos pos = new BlockPos(x, y, z);
            // A block counts as solid when its collision shape is non-empty, whatever its visible
            // model.
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            // When full, the cache is emptied entirely rather than evicting single entries.
            if (SOLID_CACHE.size() >= CACHE_LIMIT) SOLID_CACHE.clear();
            SOLID_CACHE.put(key, solid);
            return solid;
        }
    }

    /**
     * Scans the column downward from 0.75 above the eye to 24 below it, clamped to the build
     * limits. It returns the top of the first collision shape whose height lies inside that
     * window, or eyeY when none is found. For an eye at 65.62 above a full block at y = 64, it
     * checks 66 and 65 and returns 65.0.
     */
    private static float sampleGround(ClientLevel level, double wx, double eyeY, double wz) {
        ensureLevel(level);
        int x = Mth.floor(wx);
        int z = Mth.floor(wz);
        int eyeBlockY = Mth.floor(eyeY);
        // x takes bits 38 to 63, z bits 12 to 37, and the eye row + 2048 bits 0 to 11. The fields
        // do not overlap, so XOR acts as OR here.
        long key = (((long) x & 0x3FFFFFF) << 38)
                ^ (((long) z & 0x3FFFFFF) << 12)
                ^ ((long) (eyeBlockY + 2048) & 0xFFF);
        Float cached = GROUND_CACHE.get(key);
        if (cached != null) return cached;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(eyeY + 0.75));
        int bottom = Math.max(level.getMinBuildHeight(), Mth.floor(eyeY - 24.0));
        float result = (float) eyeY;
        for (int y = top; y >= bottom; y--) {
            pos.set(x, y, z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double highest = shape.max(Direction.Axis.Y);
            // A non-finite top coordinate is skipped and the scan continues downward.
            if (!Double.isFinite(highest)) continue;
            double candidate = y + highest;
            // Rejects tops outside the window, such as a shape in the top block that reaches above
            // eye + 0.751. The scan then continues to lower blocks.
            if (!(candidate > eyeY + 0.751) && !(candidate < eyeY - 24.0)) {
                result = (float) candidate;
                break;
            }
        }
        // When full, the cache is emptied entirely before the new entry is added.
        if (GROUND_CACHE.size() >= CACHE_LIMIT) GROUND_CACHE.clear();
        GROUND_CACHE.put(key, result);
        return result;
    }

    /**
     * Compares by identity, so only a different level object flushes both caches.
     */
    private static void ensureLevel(ClientLevel level) {
        if (terrainLevel == level) return;
        terrainLevel = level;
        GROUND_CACHE.clear();
        SOLID_CACHE.clear();
    }

    private static int color(int base, int tip, float level) {
        return WeaponWorldVfxManager.mixRgb(base, tip, clamp(level));
    }

    private static float clamp(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }

    /**
     * Smoothstep: the input is clamped to 0..1, then mapped to 3v² - 2v³. For example, 0.25 gives
     * 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float v) {
        v = clamp(v);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Uses floor, so negative inputs also land in [0, 1); -0.25 gives 0.75.
     */
    private static float fract(float v) {
        return v - Mth.floor(v);
    }

    /**
     * Mixes seed and n with xor-shifts and 32-bit wrapping multiplication, then maps the low 16
     * bits to 0..1 in steps of 1/65535. The result is fixed for each (seed, n) pair, so shapes do
     * not flicker between frames.
     */
    private static float hash(int seed, int n) {
        int h = seed ^ (n * 0x45d9f3b);
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535.0F;
    }
}
