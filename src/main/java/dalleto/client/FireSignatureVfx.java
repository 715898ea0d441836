/*
 * Draws a short-lived voxel fire effect in one of three looks (a rolling molten wave, a spiralling
 * soul crescent, or a falling meteor with a scorched impact) as many small colored boxes written
 * into a caller-supplied VertexConsumer. A caller may warm a static per-level ground-height cache
 * with beginTerrainTick and the prepare methods. render then builds a TerrainView so every shape
 * can sit on the real ground. All animation is a pure function of the progress value t and an
 * integer seed hashed into repeatable noise, so the same inputs redraw identical frames. Every
 * shape goes through localBox or localRotBox, which turn forward/lateral offsets along a facing
 * direction into world coordinates.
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
 * Holds only static members; the private constructor blocks instances, and the terrain cache with
 * its level is shared by every render call.
 */
public final class FireSignatureVfx {
    /**
     * Variant codes for render; any value other than MOLTEN or SOUL, not only METEOR, takes the
     * meteor branch.
     */
    public static final int MOLTEN = 0;
    public static final int SOUL = 1;
    public static final int METEOR = 2;

    /**
     * Indexed directly, without clamping, by lavaRgb, fireRamp, lavaDropletRgb and literal
     * indices; the indices computed in this file stay within 0 to 14, which must hold if the
     * table's length changes.
     */
    private static final int[] LAVA = {
            0xa92f10,
            0xbc3913,
            0xc03b16,
            0xc14316,
            0xc7481a,
            0xc74d19,
            0xcb511c,
            0xcd591e,
            0xd16221,
            0xd26f24,
            0xd97529,
            0xd8852d,
            0xe08d34,
            0xe4a53f,
            0xedcd59
    };
    /**
     * Read only through soulColor, which clamps the index to 0..10, so an out-of-range index picks
     * an end entry instead of throwing.
     */
    private static final int[] SOUL_COLORS = {
            0x061d33, 0x07334a, 0x07506a, 0x08758b,
            0x079ba8, 0x12bcc2, 0x2adbd4, 0x62eddf,
            0x9bfae9, 0xd7fff5, 0xf1ffff
    };
    /**
     * Fixed colors for meteor rock, scorched ground and smoke, used outside the two ramp tables.
     */
    private static final int ROCK = 0x211c20;
    private static final int ROCK_RED = 0x4a2522;
    private static final int ROCK_HOT = 0x843622;
    private static final int SMOKE = 0x342d31;
    private static final int SMOKE_LIGHT = 0x554449;
    /**
     * Size at which sampleGround wipes the whole cache before inserting, bounding memory without
     * per-entry eviction.
     */
    private static final int TERRAIN_CACHE_LIMIT = 768;
    /**
     * Maps a packed (block x, block z, source block y) key to a resolved ground height; valid only
     * for terrainLevel and cleared when that level changes or a tick begins.
     */
    private static final Map<Long, Float> TERRAIN_CACHE = new HashMap<>(TERRAIN_CACHE_LIMIT);
    /**
     * Compared by reference in ensureTerrainLevel; any different ClientLevel instance clears the
     * cache.
     */
    private static ClientLevel terrainLevel;

    /**
     * Converts flyT into the trail's time scale in renderMeteor: trail samples are 0.041 of these
     * units apart, so 20 samples span 0.82 of the 1.408 total.
     */
    private static final float METEOR_FLIGHT_SECONDS = 1.408F;
    /**
     * Progress t at which flyT reaches 1 (0.015 + 0.219375 = 0.234375), so the meteor lands
     * exactly when meteorGroundFire starts and the flight cubes fade over the next 0.025.
     */
    private static final float METEOR_IMPACT_PHASE = 0.234375F;

    private FireSignatureVfx() {}

    /**
     * Starts a fresh cache for the tick, so heights read in earlier ticks are sampled again; a
     * null level leaves the cache untouched.
     */
    public static void beginTerrainTick(ClientLevel level) {
        if (level == null) {
            return;
        }
        ensureTerrainLevel(level);
        TERRAIN_CACHE.clear();
    }

    /**
     * Pre-samples ground under a grid of 13 forward by 7 lateral points (forward -2..4, lateral
     * -1.5..1.5, in half steps), each scaled by voxel and rotated by the facing exactly as
     * TerrainView.at does, so later lookups in that area can be answered from the cache. Example:
     * udx 1, udz 0 and voxel 0.5 give x from sx-1 to sx+2 and z from sz-0.75 to sz+0.75.
     */
    public static void prepareTerrain(ClientLevel level, double sx, double sy, double sz,
                                      float udx, float udz, float voxel) {
        if (level == null) {
            return;
        }
        ensureTerrainLevel(level);
        // The lower bound keeps the grid from collapsing to one point when voxel is zero or
        // negative; render applies the same floor for TerrainView.
        voxel = Math.max(0.05F, voxel);
        for (int r = -4; r <= 8; r++) {
            float f = r * 0.5F;
            for (int s = -3; s <= 3; s++) {
                float l = s * 0.5F;
                // Forward is (udx, udz) and lateral is (-udz, udx), the same rotation localBox
                // uses, so both map an (f, l) pair to the same world column.
                double x = sx + (udx * f - udz * l) * voxel;
                double z = sz + (udz * f + udx * l) * voxel;
                sampleGround(level, x, sy, z);
            }
        }
    }

    /**
     * Pre-samples a 17 by 17 axis-aligned grid spanning ±4 voxel around the source, 289 calls,
     * with no facing because the meteor crater is round.
     */
    public static void prepareMeteorTerrain(ClientLevel level, double sx, double sy, double sz,
                                            float voxel) {
        if (level == null) {
            return;
        }
        ensureTerrainLevel(level);
        voxel = Math.max(0.05F, voxel);
        for (int r = -8; r <= 8; r++) {
            for (int s = -8; s <= 8; s++) {
                double x = sx + r * 0.5 * voxel;
                double z = sz + s * 0.5 * voxel;
                sampleGround(level, x, sy, z);
            }
        }
    }

    /**
     * Drops every cached height when the level instance changes, so heights from one world are
     * never returned for another.
     */
    private static void ensureTerrainLevel(ClientLevel level) {
        if (terrainLevel == level) {
            return;
        }
        terrainLevel = level;
        TERRAIN_CACHE.clear();
    }

    /**
     * Returns the world Y of the highest collision top in the column under (x, z) lying at most
     * 0.751 above and 24 below sourceY, memoized per column and source block. Example: sourceY
     * 64.2 scans y 64 down to 40; a full block at 64 has its top at 65, above 64.951, so it is
     * passed over, and a full block at 63 gives 64.0. If the band holds no collision shape, the
     * result is sourceY itself, and that fallback is cached too.
     */
    private static float sampleGround(ClientLevel level, double x, double sourceY, double z) {
        // Needed here because TerrainView.at reaches this method straight from render, which never
        // calls ensureTerrainLevel itself.
        ensureTerrainLevel(level);
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Source block y is part of the key because the scan band depends on it; the +2048 offset
        // and 12-bit mask keep y values from -2048 to 2047 distinct, and x and z keep their low 26
        // bits each.
        int nearby = Mth.floor(sourceY);
        // Pack block x, block z and the source block y into one cache key.
        long key = ((long) (bx & 0x3ffffff)) << 38
                | ((long) (bz & 0x3ffffff)) << 12
                | (long) ((nearby + 2048) & 0xfff);
        // A null here means a miss, since cached values are never null.
        Float cached = TERRAIN_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Reused for every row of the scan instead of allocating a BlockPos per step.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Both band ends are clipped to the build limits, so getBlockState is never asked about
        // rows outside them; if the whole band lies outside, the loop runs zero times.
        int top = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(sourceY + 0.75));
        int bottom = Math.max(level.getMinBuildHeight(), Mth.floor(sourceY - 24));
        float resolved = (float) sourceY;
        // Scan downwards for the first collision top within the allowed band.
        for (int y = top; y >= bottom; y--) {
            cursor.set(bx, y, bz);
            VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
            if (shape.isEmpty()) {
                continue;
            }
            // The shape's top relative to its block, so y + top01 gives slabs and partial shapes
            // their real surface height.
            double top01 = shape.max(Direction.Axis.Y);
            // Rows whose shape has no finite top are treated like air.
            if (!Double.isFinite(top01)) {
                continue;
            }
            double surface = y + top01;
            // The scan starts a row above sourceY, so a block whose top rises over the band is
            // rejected here and the scan moves down to the next solid top in range.
            if (surface <= sourceY + 0.751 && surface >= sourceY - 24.0) {
                resolved = (float) surface;
                break;
            }
        }
        // Clearing everything when full keeps results correct; the next lookups only refill it.
        if (TERRAIN_CACHE.size() >= TERRAIN_CACHE_LIMIT) {
            TERRAIN_CACHE.clear();
        }
        TERRAIN_CACHE.put(key, resolved);
        return resolved;
    }

    /**
     * Carries the source position, facing, scale and voxel size needed to translate world ground
     * heights into the effect's local Y, so the render helpers can ask for ground with only local
     * forward/lateral offsets. baseGround is the local Y of flat ground at the anchor, set by
     * render to oy - 0.48 * scale.
     */
    private record TerrainView(ClientLevel level,
                               double sx,
                               double sy,
                               double sz,
                               float udx,
                               float udz,
                               float baseGround,
                               float scale,
                               float voxel) {
        // Local ground height at a forward/lateral offset, shifted by the world terrain difference.
        float at(float f, float l) {
            // Without a level, the ground is flat at baseGround everywhere.
            if (level == null) {
                return baseGround;
            }
            double x = sx + (udx * f - udz * l) * voxel;
            double z = sz + (udz * f + udx * l) * voxel;
            float worldGround = sampleGround(level, x, sy, z);
            // World ground expected under the source if it stood on flat ground: sy minus the same
            // 0.48 * scale offset, converted to world units by voxel.
            float worldNormal = (float) (sy - 0.48 * scale * voxel);
            // One world block equals 1/voxel local units. Example: sy 64.5, scale 1 and voxel 0.5
            // give worldNormal 64.26; a column whose ground is at 65.26 is one block higher, so
            // at() returns baseGround + 2.
            return baseGround + (worldGround - worldNormal) / voxel;
        }
    }

    /**
     * Draws one frame at progress t for the chosen variant. (ox, oy, oz) is the local anchor
     * passed on to localBox, (udx, udz) the facing, scale the shape size S and voxel the world
     * size of one local unit for TerrainView. alpha scales every box, and seed fixes all noise, so
     * a given seed draws the same shapes at the same t.
     */
    public static void render(ClientLevel level, double sx, double sy, double sz,
                              VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float ox, float oy, float oz, float t,
                              float udx, float udz, int variant, float scale, float voxel,
                              int alpha, int seed) {
        // Both endpoints are excluded, so t of 0 or 1 draws nothing and the smooth01 ramps below
        // only see interior progress.
        if (t <= 0.0F || t >= 1.0F) return;
        TerrainView terrain = new TerrainView(level, sx, sy, sz, udx, udz,
                oy - 0.48F * scale, scale, Math.max(0.05F, voxel));
        if (variant == MOLTEN) {
            renderMolten(vc, mat, tmp, ox, oy, oz, t, udx, udz, scale, alpha, seed, terrain);
        } else if (variant == SOUL) {
            renderSoul(vc, mat, tmp, ox, oy, oz, t, udx, udz, scale, alpha, seed, terrain);
        } else {
            renderMeteor(vc, mat, tmp, ox, oy, oz, t, udx, udz, scale, alpha, seed, terrain);
        }
    }

    /**
     * Builds a wave that travels forward along the facing. It has 13 lanes across, each a column
     * of 15 layers from foot (u 0) to crest (u 1), and each layer is a short chain of cubes
     * trailing backwards. Flames on crests and mouths, droplets, low rollers, two ballistic spray
     * groups and smoke follow in that order. All of them use waveFrontAt, waveLateral and
     * waveHeightLocal, so they ride the same surface.
     */
    private static void renderMolten(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float ox, float oy, float oz, float t, float dx, float dz,
                                     float S, int alpha, int seed, TerrainView terrain) {
        // Fades the whole wave over the last 6% of t. Example: t 0.97 gives 0.03/0.06 = 0.5,
        // smooth01 gives 0.5, so opacity is 0.5.
        float closing = smooth01((t - 0.94F) / 0.06F);
        float opacity = 1.0F - closing;
        // Ground height at the anchor, used only as the base for the smoke.
        float origin = terrain.at(0.0F, 0.0F);
        float breakup = waveBreakup(t);
        for (int lane = -6; lane <= 6; lane++) {
            float l = waveLateral(t, lane) * S;
            float laneNoise = waveLaneNoise(t, lane, seed);
            for (int layer = 0; layer < 15; layer++) {
                float u = layer / 14.0F;
                float localF = waveFrontAt(t, u, lane) * S;
                // How far back a layer's cube chain reaches: largest mid-wave where sin(u*PI)
                // peaks, a little extra at the foot, and up to 35% longer as the wave breaks.
                float depth = (0.24F + 0.5F * Mth.sin(u * (float) Math.PI)
                        + 0.18F * (1.0F - u)) * (1.0F + 0.35F * breakup) * S;
                float column = terrain.at(localF, l);
                // Crest Y for this layer is the ground under its front plus the lane's wave
                // height; column is kept separately so each trailing cube can re-base onto its own
                // ground.
                float local = column + waveHeightLocal(t, u, laneNoise) * S;
                // Near the crest only 3 smaller trailing cubes are drawn, so the lip thins.
                int steps = u > 0.82F ? 3 : 5;
                float previousF = 0.0F;
                float previousY = 0.0F;
                float previousSize = 0.0F;
                for (int step = 0; step < steps; step++) {
                    // back runs from 0 to 1 along the chain; steps is always 3 or 5, so the
                    // divisor is never zero.
                    float back = step / (float) (steps - 1);
                    float bend = 0.3F * Mth.sin(back * (float) Math.PI)
                            * (1.0F - u * 0.35F) * S;
                    float sway = 0.06F * Mth.sin(t * 7.0F - back * 3.0F + lane * 0.4F)
                            * Mth.sin(back * (float) Math.PI) * S;
                    float cubeF = localF - depth * back - bend + sway;
                    // ridge falls from 1 at the front cube to 0.18 at the rearmost, so crownLoss
                    // removes 82% of the crest's height above ground by the back of the chain,
                    // sloping the wave's tail down.
                    float ridge = 0.18F + 0.82F * Mth.cos(back * (float) Math.PI * 0.5F);
                    float crestAboveGround = Math.max(0.0F, local - column - 0.1F * S);
                    float crownLoss = crestAboveGround * (1.0F - ridge);
                    float rollingHeight = 0.045F * Mth.sin(t * 6.0F - back * 2.0F + lane * 0.3F)
                            * Mth.sin(back * (float) Math.PI) * S;
                    // Carries the crest height onto the ground under this cube: local - column is
                    // the height above the front's ground, and terrain.at(cubeF, l) adds the
                    // ground here, so slopes between front and back are followed.
                    float cubeLocalY = local + terrain.at(cubeF, l) - column - crownLoss + rollingHeight;
                    float noise = hash01(seed, lane * 91 + layer * 17 + step * 41 + 40);
                    float size = (u > 0.82F ? 0.18F + 0.03F * noise : 0.24F + 0.04F * noise) * S;
                    int rgb = lavaRgb(cubeF / S, l / S, u, t, seed + lane * 29 + layer * 7 + step * 13);
                    // previousY starts at 0 but is only compared once step > 0, after the first
                    // cube has set it.
                    float localGap = Math.abs(cubeLocalY - previousY);
                    // When neighboring cubes are further apart vertically than 0.9 of their summed
                    // sizes, for example across a terrain step, a bridge box is drawn at their
                    // midpoint. Example: sizes 0.24 and 0.24 give a threshold of 0.432; a gap of
                    // 0.6 yields a bridge height of 0.3 + 0.132 = 0.432, more than half the gap,
                    // so the box reaches both cubes.
                    if (step > 0 && localGap > (size + previousSize) * 0.9F) {
                        float bridgeSize = Math.max(size, previousSize) * 0.82F;
                        float bridgeHeight = localGap * 0.5F + Math.min(size, previousSize) * 0.55F;
                        localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                                (cubeF + previousF) * 0.5F,
                                (cubeLocalY + previousY) * 0.5F,
                                l,
                                bridgeSize, bridgeHeight, bridgeSize, rgb,
                                Math.round(alpha * opacity));
                    }
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz, cubeF, cubeLocalY, l,
                            size, rgb, Math.round(alpha * opacity));
                    // Extra spark cubes mark one lane-layer pair in three; Java's remainder is
                    // also zero for negative multiples of 3, so the pattern continues across the
                    // negative lanes.
                    if (step == 0 && (layer + lane) % 3 == 0) {
                        float outer = (0.045F + 0.03F * noise) * S;
                        localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                                localF + size * 0.82F,
                                local + (hash01(seed, layer * 41 + lane) - 0.5F) * size,
                                l + (hash01(seed, layer + lane * 33) - 0.5F) * size,
                                outer,
                                lavaRgb(localF / S + 0.4F, l / S, u + 0.2F, t + 0.17F, seed + layer),
                                Math.round(alpha * opacity * 0.96F));
                    }
                    previousF = cubeF;
                    previousY = cubeLocalY;
                    previousSize = size;
                }
            }

            // Even lanes, 7 of the 13, get a crest flame at u 0.67 that shrinks as the wave
            // breaks.
            if ((lane & 1) == 0) {
                float crest = waveFrontAt(t, 0.67F, lane) * S;
                float crestY = terrain.at(crest, l) + waveHeightLocal(
                        t, 0.67F, laneNoise) * S;
                flame(vc, mat, tmp, ox, oy, oz, dx, dz, crest, crestY, l,
                        (0.48F + 0.3F * hash01(seed, lane + 100))
                                * (1.0F - breakup * 0.65F),
                        0.08F + 0.022F * hash01(seed, lane + 120),
                        0.52F,
                        0.1F * Mth.sin(lane),
                        t * 9.0F + lane,
                        false, S, Math.round(alpha * opacity), seed + lane * 43);
            }
            // Lanes -6, -2, 2 and 6 get a second flame at the wave mouth (u 1), whose windF of
            // -0.2 leans it backwards.
            if ((lane + 6) % 4 == 0) {
                float mouthF = waveFrontAt(t, 1.0F, lane) * S;
                float mouthY = terrain.at(mouthF, l) + waveHeightLocal(
                        t, 1.0F, laneNoise) * S;
                flame(vc, mat, tmp, ox, oy, oz, dx, dz, mouthF, mouthY, l,
                        0.34F * (1.0F - breakup * 0.75F), 0.065F, -0.2F, 0.0F,
                        t * 10.0F + lane * 2.0F, false, S, Math.round(alpha * opacity * 0.90F),
                        seed + lane * 67 + 900);
            }
        }
        // 24 droplets ride just above the crest. Each appears from about t 0.16, offset by (i % 6)
        // * 0.015, and fades out between t 0.76 and 0.92; lane = i % 13 - 6 spreads them over all
        // 13 lanes.
        for (int i = 0; i < 24; i++) {
            float noise = hash01(seed, i * 47 + 1080);
            float birth = smooth01((t - 0.16F - (i % 6) * 0.015F) / 0.08F);
            float fade = 1.0F - smooth01((t - 0.76F) / 0.16F);
            float visible = birth * fade;
            if (visible <= 0.0F) continue;
            int lane = i % 13 - 6;
            float u = 0.55F + 0.38F * noise;
            float laneNoise = waveLaneNoise(t, lane, seed);
            float localF = (waveFrontAt(t, u, lane) + 0.1F * Mth.sin(t * 12.0F + i)) * S;
            float localL = (waveLateral(t, lane) + 0.07F * Mth.cos(t * 9.0F + i)) * S;
            float localY = terrain.at(localF, localL)
                    + (waveHeightLocal(t, u, laneNoise) + 0.12F + 0.08F * Mth.sin(t * 11.0F + i)) * S;
            float droplet = (0.025F + 0.025F * noise) * S;
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz, localF, localY, localL,
                    droplet, lavaDropletRgb(noise), Math.round(alpha * opacity * visible));
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                    localF - droplet * 1.35F, localY - droplet * 0.35F, localL,
                    droplet * 0.52F, noise > 0.55F ? LAVA[12] : LAVA[8],
                    Math.round(alpha * opacity * visible * 0.75F));
        }

        // Five rows of low rolling lumps behind the front, each row set further back by row *
        // 0.13; lumps whose hash is below 0.20 are skipped to thin the rows.
        for (int row = 0; row < 5; row++) {
            // Each row's clock lags t by 0.055 plus 0.042 per row, so rear rows trace where the
            // front was earlier; clamped at 0 so waveTravel never sees negative time.
            float rowT = Math.max(0.0F, t - 0.055F - row * 0.042F);
            for (int lane = -5; lane <= 5; lane++) {
                int n = row * 31 + lane + 150;
                float noise = hash01(seed, n);
                float rowBirth = smooth01((t - 0.10F - row * 0.025F - noise * 0.02F) / 0.12F);
                if (rowBirth <= 0.0F || noise < 0.20F) continue;
                float travel = waveTravel(rowT) - 0.7F - row * 0.13F
                        + 0.1F * Mth.sin(lane * 0.65F + t * 5.0F - row);
                float localF = (travel + (noise - 0.5F) * 0.18F) * S;
                float localL = (lane * 0.225F + 0.06F * Mth.sin(t * 4.0F + row + lane * 0.4F)
                        + (hash01(seed, n + 700) - 0.5F) * 0.12F) * S;
                float roller = terrain.at(localF, localL)
                        + (0.075F + 0.05F * noise + 0.035F * Mth.sin(t * 6.0F - row * 0.7F + lane * 0.3F)) * S;
                float size = (0.08F + 0.055F * noise) * S * rowBirth;
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, localF, roller, localL,
                        size, lavaRgb(localF / S, localL / S, 0.25F, t, seed + n),
                        Math.round(alpha * rowBirth * opacity * 0.94F));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, localF - size * 0.9F, roller - size * 0.22F,
                        localL + size * 0.38F, size * 0.72F, LAVA[4 + (n & 3)],
                        Math.round(alpha * rowBirth * opacity * 0.84F));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, localF + size * 0.65F, roller + size * 0.38F,
                        localL - size * 0.30F, size * 0.48F, LAVA[9 + (n & 3)],
                        Math.round(alpha * rowBirth * opacity * 0.82F));
                // Binary + binds tighter than &, so this tests (lane + row) & 3, which in two's
                // complement is lane + row modulo 4 even when negative; one roller in four with
                // noise above 0.58 gets a flame.
                if (noise > 0.58F && (lane + row & 3) == 0) {
                    flame(vc, mat, tmp, ox, oy, oz, dx, dz,
                            localF + 0.05F * S, roller + size * 0.65F, localL,
                            (0.20F + 0.24F * noise) * rowBirth * (1.0F - breakup * 0.4F),
                            0.045F + 0.025F * noise, 0.55F + 0.25F * noise,
                            (noise - 0.5F) * 0.6F, t * 12.0F + row + lane,
                            false, S, Math.round(alpha * rowBirth * opacity), seed + n * 23);
                }
            }
        }

        // 36 blobs are launched from the wave at their birth time and follow a parabola in local
        // space: f and l grow linearly with s, and y rises with vy and falls by fall*s*s/2. Each
        // is drawn while airborne and becomes a short splash once s passes its landing time hit.
        for (int i = 0; i < 36; i++) {
            float noise = hash01(seed, i * 47 + 1200);
            float birth = 0.23F + (i % 8) * 0.042F + noise * 0.018F;
            float age = t - birth;
            if (age <= 0.0F) continue;
            int lane = i % 13 - 6;
            float side = (waveLateral(birth, lane) + (hash01(seed, i * 13) - 0.5F) * 0.04F) * S;
            float originF = waveFrontAt(birth, 0.72F, lane) * S;
            float birthNoise = waveLaneNoise(birth, lane, seed);
            float originY = terrain.at(originF, side) + waveHeightLocal(birth, 0.72F, birthNoise) * S;
            // s advances 5.6 units per unit of t, so the parabola plays out quickly relative to
            // the wave.
            float s = age * 5.6F;
            float vf = (0.85F + 1.25F * noise) * S;
            float vl = (lane * 0.035F + (hash01(seed, i * 59) - 0.5F) * 0.65F) * S;
            float vy = (1.45F + 1.85F * hash01(seed, i * 61)) * S;
            float fall = 6.8F * S;
            float f = originF + vf * s;
            float l = side + vl * s;
            float up = originY + vy * s;
            // A rough landing estimate: (vy + sqrt(vy*vy))/fall equals 2*vy/fall for positive vy,
            // the time to fall back to launch height, and the ground there is used as the landing
            // ground instead of searching for it.
            float yInterceptGuess = originY - terrain.at(originF + vf * ((vy + Mth.sqrt(vy * vy)) / fall),
                    side + vl * ((vy + Mth.sqrt(vy * vy)) / fall));
            // Solves originY + vy*s - fall*s*s/2 = ground for s. Example with S 1: vy 1.45, fall
            // 6.8 and ground 0.5 below the origin give sqrt(2.1025 + 6.8) = 2.984, so hit = (1.45
            // + 2.984) / 6.8, about 0.652. The max with 0 guards the root when the estimated
            // ground is above the parabola's peak.
            float hit = (vy + Mth.sqrt(Math.max(0.0F, vy * vy + 2.0F * fall * yInterceptGuess))) / fall;
            float y = up - 0.5F * fall * s * s;
            float hitF = originF + vf * hit;
            float hitL = side + vl * hit;
            float hitY = terrain.at(hitF, hitL);
            float size = (0.035F + 0.055F * noise) * S;
            if (s < hit) {
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, f, y, l,
                        size, lavaDropletRgb(noise), Math.round(alpha * opacity));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, f - vf * 0.022F, y + size * 0.65F,
                        l - vl * 0.022F, size * 0.52F, noise > 0.55F ? LAVA[12] : LAVA[8],
                        Math.round(alpha * opacity * 0.85F));
            } else if (s < hit + 0.28F) {
                float splash = (s - hit) * 1.8F;
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz, hitF, hitY + 0.035F * S, hitL,
                        size * (1.4F + splash), 0.025F * S, size * (1.2F + splash),
                        LAVA[7 + (i & 3)], Math.round(alpha * opacity * (1.0F - splash)));
                // Two cubes mirrored left and right of the hit point drift apart as splash grows.
                for (int side2 = -1; side2 <= 1; side2 += 2) {
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                            hitF + side2 * splash * size * 2.0F, hitY + (0.06F + splash * 0.12F) * S, hitL + side2 * splash * size,
                            size * 0.38F, LAVA[10], Math.round(alpha * opacity * (1.0F - splash)));
                }
            }
        }

        // A second, later spray of 28 from near the crest (u 0.82 to 0.98). It is flatter, with
        // lower vy and stronger fall, and has a shorter 0.22 splash; hit is solved the same way,
        // with roughHit as the estimate.
        for (int i = 0; i < 28; i++) {
            float noise = hash01(seed, i * 47 + 1450);
            float birth = 0.57F + (i % 8) * 0.028F + noise * 0.018F;
            float age = t - birth;
            if (age <= 0.0F) continue;
            int lane = i % 13 - 6;
            float side = waveLateral(birth, lane) * S;
            float u = 0.82F + 0.16F * hash01(seed, i * 43 + 1451);
            float originF = waveFrontAt(birth, u, lane) * S;
            float originY = terrain.at(originF, side)
                    + waveHeightLocal(birth, u, waveLaneNoise(birth, lane, seed)) * S;
            float s = age * 5.6F;
            float vf = (1.15F + 1.35F * noise) * S;
            float vl = (lane * 0.02F + (hash01(seed, i * 59 + 1452) - 0.5F) * 0.85F) * S;
            float vy = (0.65F + 1.25F * hash01(seed, i * 61 + 1453)) * S;
            float fall = 7.4F * S;
            float f = originF + vf * s;
            float l = side + vl * s;
            float y = originY + vy * s - 0.5F * fall * s * s;
            float roughHit = (vy + Mth.sqrt(vy * vy)) / fall;
            float hit = (vy + Mth.sqrt(Math.max(0.0F,
                    vy * vy + 2.0F * fall * (originY - terrain.at(originF + vf * roughHit, side + vl * roughHit)))))
                    / fall;
            float hitF = originF + vf * hit;
            float hitL = side + vl * hit;
            float hitY = terrain.at(hitF, hitL);
            float size = (0.03F + 0.045F * noise) * S;
            if (s < hit) {
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, f, y, l,
                        size, lavaDropletRgb(noise), Math.round(alpha * opacity));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, f - vf * 0.025F, y + size * 0.3F,
                        l - vl * 0.025F, size * 0.48F, LAVA[9 + (i & 3)],
                        Math.round(alpha * opacity * 0.78F));
            } else if (s < hit + 0.22F) {
                float spread = (s - hit) * 2.2F;
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz, hitF, hitY + 0.032F * S, hitL,
                        size * (1.5F + spread), 0.024F * S, size * (1.3F + spread),
                        LAVA[7 + (i & 3)], Math.round(alpha * opacity * (1.0F - spread)));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz, hitF + spread * size * 2.0F,
                        hitY + (0.05F + spread * 0.1F) * S, hitL, size * 0.42F, LAVA[11],
                        Math.round(alpha * opacity * (1.0F - spread)));
            }
        }
        // Smoke starts at t 0.69 with 18 puffs based at the anchor's ground.
        smoke(vc, mat, tmp, ox, oy, oz, dx, dz, 0, origin, 0, t, 0.69F, 18, S, alpha,
                seed, 0.75F);
    }

    /**
     * Draws two braided ribbons that start as a helix rising around the anchor and, as blend
     * grows, morph into an arc around moonY to form the crescent. A ring of 16 flat ground tiles,
     * 40 drifting motes shed from the ribbons, and light smoke complete the effect. born fades it
     * in over the first 9% of t, and dissolve fades it out over the last 20%.
     */
    private static void renderSoul(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float ox, float oy, float oz, float t, float dx, float dz,
                                   float S, int alpha, int seed, TerrainView terrain) {
        float born = smooth01(t / 0.09F);
        float dissolve = smooth01((t - 0.8F) / 0.2F);
        float opacity = born * (1.0F - dissolve);
        float origin = terrain.at(0, 0);
        // curtain widens the crescent's radius and shifts it forward between t 0.30 and 0.68.
        float curtain = smooth01((t - 0.3F) / 0.38F);
        float moonRadius = (0.82F + 0.12F * curtain) * S;
        float moonF = (-0.16F + 0.24F * curtain) * S;
        float moonY = origin + 1.32F * S;

        for (int ribbon = 0; ribbon < 2; ribbon++) {
            for (int i = 0; i < 64; i++) {
                float u = i / 63.0F;
                // Each sample arrives after a delay of u*0.12, so the ribbon grows upward from its
                // base.
                float arrive = smooth01((t - u * 0.12F) / 0.1F);
                if (arrive <= 0.0F) continue;
                // Later samples start blending later (u*0.075), so the helix peels into the
                // crescent from bottom to top.
                float blend = smooth01((t - 0.17F - u * 0.075F) / 0.32F);
                // Ribbon 1 is offset by PI, putting the two strands on opposite sides; u*10.4
                // gives about 1.66 turns from bottom to top, and t*7 spins them.
                float a = ribbon * (float) Math.PI + u * 10.4F + t * 7.0F;
                float helixRadius = (0.49F - 0.12F * u) * S;
                float hf = Mth.cos(a) * helixRadius;
                float hl = Mth.sin(a) * helixRadius;
                float hy = terrain.at(hf, hl) + (0.1F + u * 1.72F) * S;
                // The arc angle spans -2.34 to 2.34 rad. With my = moonY + sin(angle)*r and z =
                // cos(angle)*r, u 0.5 sits at moonY at lateral r, while both ends sit below moonY
                // on the opposite lateral side (cos 2.34 is about -0.70).
                float moonAngle = -2.34F + u * 4.68F;
                float braid = Mth.sin(u * 24.0F + ribbon * (float) Math.PI + t * 7.0F);
                // taper is 0.25 at both ends and 1 at u 0.5, fattening the middle of each ribbon.
                float taper = 0.25F + 0.75F * (float) Math.pow(Mth.sin(u * (float) Math.PI), 0.65F);
                float crescentRadius = moonRadius + (ribbon == 0 ? -0.045F : 0.045F) * S
                        + braid * 0.05F * S;
                float crescentF = moonF + braid * 0.065F * S;
                float my = moonY + Mth.sin(moonAngle) * crescentRadius;
                // Each axis is lerped from helix to crescent; blend 0 is pure helix and 1 pure
                // crescent.
                float x = Mth.lerp(blend, hf, crescentF);
                float y = Mth.lerp(blend, hy, my);
                float z = Mth.lerp(blend, hl, Mth.cos(moonAngle) * crescentRadius);
                float core = (0.058F + 0.066F * taper * (0.35F + 0.65F * blend))
                        * S * arrive * (1.0F - dissolve * 0.5F);
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        x, y, z, core, core * 1.18F, core,
                        soulColor(ribbon == 0 ? 6 : 4), Math.round(alpha * opacity * arrive));
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        x + core * 0.45F, y - core * 0.30F, z - core * 0.40F,
                        core * 0.72F, core * 0.82F, core * 0.72F,
                        soulColor(ribbon == 0 ? 3 : 2), Math.round(alpha * opacity * 0.84F));
                if ((i & 1) == 0) {
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz, x - core * 0.52F, y + core * 0.30F,
                            z + core * 0.42F, core * 0.40F,
                            soulColor(i % 9 == 0 ? 9 : 7), Math.round(alpha * opacity * 0.90F));
                }
                // Every eighth sample, 8 per ribbon, gets a soul flame; its wind vector also lerps
                // from the helix angle to the crescent's lateral direction.
                if (i % 8 == 0) {
                    float boltDx = Mth.lerp(blend, Mth.cos(a) * 0.25F, 0.30F);
                    float boltDz = Mth.lerp(blend, Mth.sin(a) * 0.25F, Mth.cos(moonAngle) * 0.48F);
                    flame(vc, mat, tmp, ox, oy, oz, dx, dz, x, y, z,
                            (0.24F + 0.25F * taper) * (1.0F - dissolve * 0.65F),
                            (0.055F + 0.025F * taper) * (0.65F + 0.35F * blend),
                            boltDx,
                            boltDz,
                            t * 10.0F + i * 0.7F + ribbon,
                            true, S, Math.round(alpha * opacity * arrive),
                            seed + i * 37 + ribbon * 401);
                }
            }
        }

        for (int i = 0; i < 16; i++) {
            // 0.3926991 is 2*PI/16, so the 16 tiles close a full circle that turns slowly with t.
            float a = i * 0.3926991F + t * 0.35F;
            float radius = (0.52F + 0.06F * Mth.sin(t * 6.0F + i)) * S;
            float height = (0.065F + 0.025F * (i & 1)) * S * born * (1.0F - dissolve);
            localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                    Mth.cos(a) * radius, terrain.at(Mth.cos(a) * radius, Mth.sin(a) * radius) + 0.035F * S, Mth.sin(a) * radius,
                    height * 1.35F, 0.022F * S, height,
                    soulColor(i % 7 == 0 ? 7 : 2), Math.round(alpha * opacity * 0.60F));
        }
        // Each mote recomputes where its ribbon sample stood at its birth time, using the ribbon
        // loop's formulas with t replaced by birth, and drifts up and out from there.
        for (int i = 0; i < 40; i++) {
            float birth = 0.28F + (i % 10) * 0.037F;
            float age = t - birth;
            if (age <= 0.0F) continue;
            float noise = hash01(seed, i * 53 + 1700);
            float u = (i % 31) / 30.0F;
            float moonAngle = -2.34F + u * 4.68F;
            int ribbon = i & 1;
            float blend = smooth01((birth - 0.17F - u * 0.075F) / 0.32F);
            float spread = smooth01((birth - 0.3F) / 0.38F);
            float radius0 = (0.82F + 0.12F * spread) * S;
            float crescentF0 = (-0.16F + 0.24F * spread) * S;
            float yaw0 = ribbon * (float) Math.PI + u * 10.4F + birth * 7.0F;
            float helix0 = (0.49F - 0.12F * u) * S;
            float braid0 = Mth.sin(u * 24.0F + ribbon * (float) Math.PI + birth * 7.0F);
            float crescentRadius = radius0 + (ribbon == 0 ? -0.045F : 0.045F) * S
                    + braid0 * 0.05F * S;
            float mx0 = Mth.lerp(blend, Mth.cos(yaw0) * helix0,
                    crescentF0 + braid0 * 0.065F * S);
            float mz0 = Mth.lerp(blend, Mth.sin(yaw0) * helix0, Mth.cos(moonAngle) * crescentRadius);
            float my0 = Mth.lerp(blend, terrain.at(mx0, mz0) + (0.1F + u * 1.72F) * S,
                    moonY + Mth.sin(moonAngle) * crescentRadius);
            float s = age * 2.8F;
            float x = mx0 + (noise - 0.5F) * s * 0.35F * S;
            float z = mz0 + Mth.cos(moonAngle) * s * (0.12F + noise * 0.25F) * S;
            float y = my0 + s * 0.32F * S;
            float size = (0.014F + 0.026F * noise) * S * (1.0F - dissolve);
            // age is at most 1 - 0.28 = 0.72 because t < 1, so 1 - age*0.55 stays above 0.6 and
            // the alpha never goes negative.
            localBox(vc, mat, tmp, ox, oy, oz, dx, dz, x, y, z,
                    size, size * 1.55F, size,
                    soulColor(i % 11 == 0 ? 10 : (i % 3 == 0 ? 8 : 6)),
                    Math.round(alpha * opacity * (1.0F - age * 0.55F)));
        }
        smoke(vc, mat, tmp, ox, oy, oz, dx, dz, 0, origin, 0, t, 0.76F, 14, S, alpha,
                seed, 0.45F);
    }

    /**
     * Flies a rock cluster from a seed-chosen point 3.2 to 4.6 units out and 13.62 units above the
     * ground down to the anchor, drawing its trail, flame tongues and spark stream while in
     * flight. It then hands off to meteorGroundFire, ejecta and smoke. The flight pieces scale by
     * flightFade, which reaches 0 by t 0.259375, so after impact only the ground effects remain.
     */
    private static void renderMeteor(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float ox, float oy, float oz, float t, float dx, float dz,
                                     float S, int alpha, int seed, TerrainView terrain) {
        float origin = terrain.at(0, 0);
        float dissolve = smooth01((t - 0.82F) / 0.18F);
        // Maps t 0.015..0.234375 onto flyT 0..1, clamped outside that window.
        float flyT = Mth.clamp((t - 0.015F) / 0.219375F, 0.0F, 1.0F);
        // spawn grows the rock from nothing over the first 0.025 of t.
        float spawn = smooth01(t / 0.025F);
        float flightFade = 1.0F - smooth01((t - METEOR_IMPACT_PHASE) / 0.025F);
        float localF = meteorF(flyT, seed) * S;
        float localL = meteorL(flyT, seed) * S;
        // Impact height above the local ground, in units of the effect scale.
        float anchorRelationY = (oy - origin) / Math.max(0.05F, S);
        // meteorY returns anchorRelationY at flyT 1, so for S of at least 0.05 localY ends at
        // origin + (oy - origin) = oy, landing on the anchor height whatever the ground.
        float localY = origin + meteorY(flyT, anchorRelationY) * S;

        // Skipped before launch and once flightFade has reached 0.
        if (flightFade > 0.0F && flyT > 0.0F) {
            float core = 0.68F * S * spawn;
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz, localF, localY, localL,
                    core, ROCK, Math.round(alpha * spawn * flightFade));
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                    localF + core * 0.35F, localY + core * 0.25F, localL + core * 0.18F,
                    core * 0.78F, ROCK_RED, Math.round(alpha * spawn * flightFade));
            for (int i = 0; i < 14; i++) {
                float n = hash01(seed, i * 43 + 2000);
                // Odd shell cubes orbit with t while even ones hold their angle; i*2.3999631
                // scatters the 14 starting angles.
                float a = i * 2.3999631F + t * (i & 1) * 2.0F;
                float ring = (0.56F + 0.13F * n) * S * spawn;
                float shell = (0.205F + 0.115F * n) * S * spawn;
                // Five vertical tiers from -0.47 to 0.47 times S, chosen by i % 5.
                float py = (i % 5 - 2) * 0.235F * S;
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                        localF + Mth.cos(a) * ring, localY + py, localL + Mth.sin(a) * ring,
                        shell, n > 0.78F ? ROCK_HOT : (n > 0.52F ? ROCK_RED : ROCK),
                        Math.round(alpha * spawn * flightFade));
                if ((i & 3) == 0) {
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                            localF + Mth.cos(a) * ring + shell * 0.62F, localY + py + shell * 0.22F,
                            localL + Mth.sin(a) * ring,
                            shell * 0.24F, n > 0.5F ? LAVA[12] : LAVA[8],
                            Math.round(alpha * spawn * flightFade));
                }
            }

            // Current position along the path in trail time; each trail sample steps back 0.041
            // from it.
            float sampleNow = flyT * METEOR_FLIGHT_SECONDS;
            float opener = smooth01(flyT / 0.16F);
            float centerDistance = meteorDistance(seed);
            float startF = meteorF(0, seed);
            float startL = meteorL(0, seed);
            // (backX, backZ) is the unit direction from the impact point towards the start,
            // because startF and startL are the cosine and sine of the path angle times
            // centerDistance; the trail is pushed along it and billows sideways along (-backZ,
            // backX).
            float backX = startF / centerDistance;
            float backZ = startL / centerDistance;
            for (int i = 0; i < 20; i++) {
                float age = i * 0.041F;
                float sample = sampleNow - age;
                // Samples older than launch are skipped, so the trail grows from nothing during
                // the first 0.82 of trail time.
                if (sample <= 0.0F) continue;
                float sampleT = sample / METEOR_FLIGHT_SECONDS;
                // life falls linearly from 1 at the head to 0 at age 0.82.
                float life = Mth.clamp(1.0F - age / 0.82F, 0.0F, 1.0F);
                float billowA = valueNoise(i * 0.37F, t * 4.6F, 1.7F, seed + 5100);
                float billowB = valueNoise(i * 0.61F, 8.3F, t * 5.4F, seed + 5200);
                // pulse is floored at 0.45, so the trail never shrinks below about half size.
                float pulse = Math.max(0.45F, 0.68F + 0.38F * Mth.sin(t * 27.0F - i * 0.73F)
                        + 0.45F * (billowA - 0.5F));
                float scale = (0.085F + 0.165F * life) * S * spawn * opener * pulse;
                float spread = (0.06F + age * 0.38F) * S;
                float billow = (Mth.sin(t * 17.0F - age * 11.0F + i * 0.41F) * age * 0.65F
                        + (billowB - 0.5F) * age * 0.35F) * S;
                float x = meteorF(sampleT, seed) * S + (billowA - 0.5F) * spread * 2.4F - backZ * billow;
                float z = meteorL(sampleT, seed) * S + (billowB - 0.5F) * spread * 2.4F + backX * billow;
                float y = origin + meteorY(sampleT, anchorRelationY) * S
                        + Mth.sin(t * 19.0F + i * 1.17F) * spread * 0.65F
                        + Mth.cos(t * 14.0F - age * 9.0F) * age * 0.32F * S;
                int rgb = age < 0.10F ? LAVA[14]
                        : (age < 0.28F ? LAVA[12] : (age < 0.52F ? LAVA[9] : (age < 0.70F ? LAVA[6] : LAVA[3])));
                // The first eight samples are always drawn; among the rest, the sample whose (i +
                // floor(t*30)) is a multiple of 5 is dropped, and that choice shifts 30 times per
                // unit of t so the tail flickers.
                if (i < 8 || (i + Mth.floor(t * 30.0F)) % 5 != 0) {
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz, x, y, z, scale, rgb,
                            Math.round(alpha * spawn * flightFade * opener * (0.42F + 0.58F * life)
                                    * (0.78F + 0.22F * pulse)));
                }
                if ((i & 1) == 0) {
                    float asym = scale * (0.38F + 0.16F * billowB);
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                            x + (billowB - 0.5F) * scale * 2.2F, y + scale * (0.35F + 0.45F * billowA),
                            z + (billowA - 0.5F) * scale * 2.0F,
                            asym, age < 0.35F ? LAVA[13] : LAVA[7],
                            Math.round(alpha * spawn * flightFade * opener * life * 0.88F));
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                            x - backX * scale * 1.25F, y - scale * 0.30F, z - backZ * scale * 1.25F,
                            asym * 0.72F, LAVA[5 + (i & 3)],
                            Math.round(alpha * spawn * flightFade * opener * life * 0.7F));
                }
                if (i % 4 == 0) {
                    // Clamped at 1 so the lookahead never passes impact; at sampleT 1 both points
                    // coincide and atan2(0, 0) yields 0.
                    float aheadSample = Math.min(1.0F, sampleT + 0.01F);
                    // Pitch of the path in the forward/vertical plane, used as the streak box's
                    // roll; the lateral component is left out of this angle.
                    float dirY = (float) Mth.atan2(meteorY(aheadSample, anchorRelationY) - meteorY(sampleT, anchorRelationY),
                            meteorF(aheadSample, seed) - meteorF(sampleT, seed));
                    float length = (0.18F + 0.25F * life) * S * opener * (0.82F + 0.30F * billowB);
                    localRotBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                            x, y, z,
                            length, scale * 0.30F, scale * 0.42F, dirY,
                            age < 0.30F ? LAVA[12] : LAVA[6],
                            Math.round(alpha * spawn * flightFade * opener * life * 0.58F));
                }
                if (i % 6 == 0) {
                    flame(vc, mat, tmp, ox, oy, oz, dx, dz, x, y, z,
                            (0.34F + 0.26F * life) * opener,
                            0.095F + 0.04F * life, backX * 1.45F,
                            backZ * 1.45F,
                            t * 17.0F + i * 0.9F,
                            false, S, Math.round(alpha * spawn * flightFade * opener * life),
                            seed + i * 31);
                }
            }

            // 56 sparks run on a repeating cycle: particle = fract(...) restarts every 1/5.5 of t,
            // and i*0.381966 + n gives each spark its own phase. The birth envelope rises over the
            // first 7% of the cycle and falls from 52% to 100%.
            for (int i = 0; i < 56; i++) {
                float n = hash01(seed, i * 47 + 2180);
                float particle = fract(t * 5.5F + i * 0.381966F + n);
                float birth = smooth01(particle / 0.07F)
                        * (1.0F - smooth01((particle - 0.52F) / 0.48F));
                if (birth <= 0.0F) continue;
                float age = particle * 0.68F;
                float sample = sampleNow - age;
                if (sample <= 0.0F) continue;
                float sampleT = sample / METEOR_FLIGHT_SECONDS;
                // drag grows linearly and quadratically with age, sweeping older sparks further
                // back along (backX, backZ), while bend wiggles them sideways.
                float drag = (age * (0.9F + 1.1F * n) + age * age * 3.5F) * S;
                float bend = Mth.sin(t * 15.0F + i * 2.17F) * age * (0.5F + 0.8F * n) * S;
                float x = meteorF(sampleT, seed) * S + backX * drag - backZ * bend;
                float y = origin + meteorY(sampleT, anchorRelationY) * S
                        + age * (0.35F + 0.65F * n) * S
                        + Mth.cos(t * 13.0F + i) * age * 0.22F * S;
                float z = meteorL(sampleT, seed) * S + backZ * drag + backX * bend;
                float size = (0.025F + 0.05F * n) * (1.0F - particle * 0.72F) * S;
                int rgb = particle < 0.24F ? LAVA[14]
                        : (particle < 0.52F ? LAVA[11]
                        : (particle < 0.78F ? LAVA[7] : LAVA[3]));
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                        x, y, z,
                        size, rgb, Math.round(alpha * spawn * flightFade * opener * birth * 0.96F));
                if (i % 5 == 0) {
                    localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                            x + backX * size * 1.8F, y + size * 0.35F, z + backZ * size * 1.8F,
                            size * 0.48F, LAVA[6],
                            Math.round(alpha * spawn * flightFade * opener * birth * 0.66F));
                }
            }
        }

        // Called every frame; it returns early until t passes METEOR_IMPACT_PHASE.
        meteorGroundFire(vc, mat, tmp, ox, oy, oz, dx, dz, t, S, alpha, seed, terrain);

        // 44 ejecta fly out radially after t 0.24 with a small per-index stagger. x and z move at
        // speed*time in direction a, and y starts 0.28 above the anchor's ground and follows
        // vy*time - 3.65*S*time*time.
        for (int i = 0; i < 44; i++) {
            float age = t - 0.24F - (i % 7) * 0.010F;
            if (age <= 0.0F) continue;
            float n = hash01(seed, i * 59 + 2900);
            float a = i * 2.3999631F;
            float time = age * 6.4F;
            float speed = (1.4F + 3.0F * n) * S;
            float x = Mth.cos(a) * speed * time;
            float z = Mth.sin(a) * speed * time;
            float vy = (1.65F + 2.75F * hash01(seed, i * 61)) * S;
            float y = origin + 0.28F * S + vy * time - 3.65F * S * time * time;
            // A piece that has dropped below the ground under it is no longer drawn; there is no
            // landing splash here.
            if (y < terrain.at(x, z)) continue;
            float size = (0.025F + 0.075F * n) * S * (1.0F - dissolve);
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz, x, y, z, size,
                    i % 5 == 0 ? ROCK_RED : lavaDropletRgb(n),
                    Math.round(alpha * (1.0F - dissolve)));
            if ((i & 3) == 0) {
                localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                        x - Mth.cos(a) * size, y + size * 0.7F, z - Mth.sin(a) * size,
                        size * 0.42F, LAVA[12], Math.round(alpha * (1.0F - dissolve) * 0.8F));
            }
        }
        // Smoke starts at t 0.238, just after impact, with 28 puffs and the widest spread weight
        // of 1.0.
        smoke(vc, mat, tmp, ox, oy, oz, dx, dz, 0, origin, 0, t, 0.238F,
                28, S, alpha, seed, 1.0F);
    }

    /**
     * Draws the crater: a 25 by 25 grid of scorched tiles that grows outward, with glowing
     * overlays and rare flames on some cells, then nine branching cracks and rising embers. impact
     * ramps from 0 to 1 over 0.16 of t after landing. burning fades between t 0.64 and 0.82, and
     * blackened lasts until the final dissolve.
     */
    private static void meteorGroundFire(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                         float ox, float oy, float oz, float dx, float dz,
                                         float t, float S, int alpha, int seed, TerrainView terrain) {
        float impact = smooth01((t - METEOR_IMPACT_PHASE) / 0.16F);
        if (impact <= 0.0F) return;
        float dissolve = smooth01((t - 0.82F) / 0.18F);
        float burning = impact * (1.0F - smooth01((t - 0.64F) / 0.18F));
        float blackened = impact * (1.0F - dissolve);
        float voxel = 0.32F * S;

        // Grid offsets run from -3.84 to 3.84 in steps of 0.32; f and side are unscaled here,
        // while cellF and cellL apply S through voxel.
        for (int row = -12; row <= 12; row++) {
            for (int col = -12; col <= 12; col++) {
                float f = row * 0.32F;
                float side = col * 0.32F;
                float radius = (float) Math.sqrt(f * f + side * side);
                float island = fbm(f * 0.65F, 1.7F, side * 0.65F, seed + 6200);
                // A cell appears once its distance, nudged by up to ±0.275 of low-frequency noise,
                // is inside 4*impact, so the scorched edge grows outward unevenly and reaches a
                // radius of about 4 at full impact.
                if (radius + (island - 0.5F) * 0.55F > 4.0F * impact) continue;
                // row + 16 and col + 16 stay within 4..28, below 64, so each cell gets a distinct
                // id for its hash and flame seed.
                int id = (row + 16) * 64 + col + 16;
                float n = hash01(seed, id + 6300);
                float pattern = smooth01((fbm(f * 1.9F, 3.1F, side * 1.9F, seed + 6400) - 0.46F) / 0.28F);
                float cellF = row * voxel;
                float cellL = col * voxel;
                float local = terrain.at(cellF, cellL);
                // 1 inside radius 2.8 and 0 beyond 4.0, easing between, so the hot overlay cools
                // towards the rim.
                float cooledByRadius = 1.0F - smooth01((radius - 2.8F) / 1.2F);
                float hot = burning * pattern * cooledByRadius;
                int color = hot > 0.55F ? ROCK_HOT : (pattern > 0.4F ? ROCK_RED : ROCK);
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        cellF, local + 0.026F * S, cellL, 0.166F * S, 0.025F * S * blackened,
                        0.166F * S, color,
                        Math.round(alpha * blackened * (0.62F + 0.20F * island)));
                if (hot > 0.035F) {
                    localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                            cellF, local + 0.055F * S, cellL, 0.105F * S, 0.012F * S, 0.105F * S,
                            hot > 0.62F ? LAVA[8] : (hot > 0.28F ? LAVA[5] : LAVA[2]),
                            Math.round(alpha * hot * 0.72F));
                }
                // Only cells whose hash exceeds 0.94 carry a flame, and only inside radius 3.85
                // while burning.
                if (burning > 0.015F && radius < 3.85F && n > 0.94F) {
                    float height = (0.32F + 0.98F * n) * (0.72F + 0.28F * cooledByRadius) * burning;
                    flame(vc, mat, tmp, ox, oy, oz, dx, dz, cellF, local + 0.075F * S, cellL,
                            height, 0.055F + 0.050F * n, 0.18F + 0.18F * n, (n - 0.5F) * 0.35F,
                            t * 12.0F + n * 6.28F, false, S, Math.round(alpha * burning * 0.88F),
                            seed + id * 37);
                }
            }
        }

        // Each crack is a random walk of 12 steps of 0.31*S from the center, heading along a plus
        // a per-step wander of up to ±0.36 rad, so cracks stay fairly straight.
        for (int crack = 0; crack < 9; crack++) {
            float n = hash01(seed, crack * 83 + 6500);
            float a = crack * 2.3999631F + (n - 0.5F) * 0.55F;
            float f = 0.0F;
            float l = 0.0F;
            for (int step = 0; step < 12; step++) {
                float wander = (hash01(seed, crack * 191 + step * 17 + 6510) - 0.5F) * 0.72F;
                float angle = a + wander;
                f += Mth.cos(angle) * 0.31F * S;
                l += Mth.sin(angle) * 0.31F * S;
                // Steps beyond radius 4*S are not drawn, but the walk still advances because f and
                // l are updated before this check.
                if (f * f + l * l > 16.0F * S * S) continue;
                // Each step is revealed 0.006 later than the last and each crack 0.009 after the
                // previous one, so the cracks spread out from the center from t 0.58.
                float reveal = smooth01((t - 0.58F - crack * 0.009F - step * 0.006F) / 0.10F)
                        * (1.0F - dissolve);
                if (reveal <= 0.0F) continue;
                float local = terrain.at(f, l);
                float half = (0.09F + 0.035F * n) * S;
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        f, local + 0.077F * S, l, half, 0.018F * S, half,
                        ROCK, Math.round(alpha * reveal * 0.92F));
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        f, local + 0.091F * S, l, half * 0.42F, 0.020F * S, half * 0.42F,
                        t < 0.78F ? LAVA[11] : LAVA[6],
                        Math.round(alpha * reveal * 0.95F));
                // Steps 4 and 8 get a short side stub a quarter turn (1.5708 rad) off the crack's
                // heading.
                if (step > 3 && (step & 3) == 0) {
                    float bf = f + Mth.cos(angle + 1.5708F) * 0.17F * S;
                    float bl = l + Mth.sin(angle + 1.5708F) * 0.17F * S;
                    localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                            bf, terrain.at(bf, bl) + 0.086F * S, bl, half * 0.56F, 0.019F * S, half * 0.56F,
                            LAVA[4], Math.round(alpha * reveal * 0.78F));
                }
            }
        }

        // 28 embers loop on life = fract(t*3.1 + ...), rising during each cycle. Taking the square
        // root of the hash spreads their radii evenly over the disc of radius 3.75*S instead of
        // bunching them at the center. They show only while burning.
        for (int i = 0; i < 28; i++) {
            float n = hash01(seed, i * 47 + 6700);
            float life = fract(t * 3.1F + i * 0.381966F + n);
            float birth = smooth01(life / 0.08F)
                    * (1.0F - smooth01((life - 0.62F) / 0.38F));
            if (burning * birth <= 0.0F) continue;
            float a = i * 2.3999631F + n;
            float radius = (float) Math.sqrt(hash01(seed, i * 59 + 6710)) * 3.75F * S;
            float f = Mth.cos(a) * radius;
            float l = Mth.sin(a) * radius;
            float y = terrain.at(f, l) + (0.16F + life * (0.75F + n)) * S;
            float size = (0.018F + 0.022F * n) * S;
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz,
                    f + life * 0.18F * S, y, l,
                    size, life < 0.35F ? LAVA[12] : LAVA[7],
                    Math.round(alpha * burning * birth * 0.90F));
        }
    }

    /**
     * Fractional part towards negative infinity, so fract(-0.25) is 0.75 because Mth.floor rounds
     * down.
     */
    private static float fract(float value) {
        return value - Mth.floor(value);
    }
    /**
     * The front moves linearly from -2 at t 0 to 7 at t 1.
     */
    private static float waveTravel(float t) {
        return -2.0F + 9.0F * t;
    }

    /**
     * 0 before t 0.57 and 1 after 0.93; drives the wave's collapse.
     */
    private static float waveBreakup(float t) {
        return smooth01((t - 0.57F) / 0.36F);
    }

    /**
     * Lane spacing of 0.215 puts lanes -6..6 at -1.29..1.29; t is accepted but has no effect.
     */
    private static float waveLateral(float t, int lane) {
        return lane * 0.215F;
    }

    /**
     * Forward offset of layer u relative to the travel point. The foot (u 0) sits at -0.58, and
     * the crest leans forward as curl rises between t 0.13 and 0.45, by up to 1.05 at u 1 before
     * breakup removes up to 45% of it. centerCurve holds back the outer lanes; at lane 6 and u 1
     * it is -0.26.
     */
    private static float waveFrontLocal(float t, float u, int lane) {
        float breakup = waveBreakup(t);
        float curl = smooth01((t - 0.13F) / 0.32F) * (1.0F - 0.45F * breakup);
        float verticalTear = 0.12F * Mth.sin(lane * 1.37F + t * 3.0F) * u * u;
        float centerCurve = -0.26F * (float) Math.pow(Math.abs(lane) / 6.0F, 2.0F) * u * u;
        return -0.58F + 0.58F * u + 1.05F * curl * (float) Math.pow(u, 3.2F)
                + verticalTear + centerCurve;
    }

    /**
     * Adds a late push that grows with breakup squared, up to 0.93 at u 1, so the crest runs ahead
     * as the wave breaks.
     */
    private static float waveFrontAt(float t, float u, int lane) {
        float breakup = waveBreakup(t);
        return waveTravel(t) + waveFrontLocal(t, u, lane) + breakup * breakup * (0.18F + 0.75F * u * u * u);
    }

    /**
     * Per-lane height multiplier near 0.96 with small seed and time ripples; edgeFalloff lowers
     * the outer lanes, down to 0.76 at |lane| 6.
     */
    private static float waveLaneNoise(float t, int lane, int seed) {
        float side = Math.abs(lane) / 6.0F;
        float edgeFalloff = 1.0F - 0.24F * (float) Math.pow(side, 1.5F);
        float id = Mth.sin(lane * 1.37F + (seed & 31));
        float slowPulse = Mth.sin(t * 4.0F + lane * 0.7F);
        float fastPulse = Mth.sin(t * 7.0F - lane * 0.5F);
        return (0.96F + 0.05F * id + 0.075F * slowPulse + 0.040F * fastPulse) * edgeFalloff;
    }

    /**
     * Height of layer u above ground. sin(u*2.55) peaks near u 0.616. Example: t 0.3, u 0.616 and
     * noise 1 make rise clamp to 1 with breakup 0, so crest is 1.72 and the result is 1.82. fade
     * subtracts up to 2.40 over the last 18% of t, sinking the wave into the ground.
     */
    private static float waveHeightLocal(float t, float u, float noise) {
        float rise = smooth01((t - 0.015F - u * 0.055F) / 0.13F);
        float fade = smooth01((t - 0.82F) / 0.18F);
        float breakup = waveBreakup(t);
        float closeness = 1.0F - 0.72F * breakup * (0.25F + 0.75F * u);
        float topCollapse = 0.85F * breakup * breakup * u * u * u;
        float crest = Mth.sin(u * 2.55F) * 1.72F * noise * rise * closeness;
        return 0.10F + Math.max(0.0F, crest - topCollapse) - 2.40F * fade;
    }

    private static void groundPatch(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float ox, float oy, float oz, float dx, float dz,
                                    float f, float origin, float l,
                                    float reveal, float topHeight, boolean flame,
                                    boolean soul, float S, int alpha, int seed, float t) {
        float n = hash01(seed, 17);
        float disc = (0.135F + 0.050F * n) * S * reveal;
        int op = Math.round(alpha * reveal);
        localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                f, origin + 0.025F * S, l,
                disc * 1.22F, 0.026F * S * reveal, disc,
                soul ? soulColor(1) : LAVA[(seed & 3) + 1],
                Math.round(op * 0.88F));
        localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                f + disc * 0.15F, origin + 0.051F * S, l - disc * 0.12F,
                disc * 0.76F, 0.018F * S * reveal, disc * 0.68F,
                soul ? soulColor(5) : LAVA[6 + (seed & 3)],
                Math.round(op * 0.86F));
        localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                f - disc * 0.30F, origin + 0.070F * S, l + disc * 0.16F,
                disc * 0.16F, 0.012F * S * reveal, disc * 0.58F,
                soul ? soulColor(8) : LAVA[12],
                Math.round(op * 0.90F));
        localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                f + disc * 0.35F, origin + 0.071F * S, l - disc * 0.22F,
                disc * 0.34F, 0.013F * S * reveal, disc * 0.14F,
                soul ? soulColor(3) : LAVA[2],
                Math.round(op * 0.84F));

        if (flame) {
            flame(vc, mat, tmp, ox, oy, oz, dx, dz, f, origin + 0.070F * S, l,
                    topHeight * reveal, 0.060F + 0.025F * n, 0.20F, (n - 0.5F) * 0.35F,
                    t * 8.0F + n * 6.28F, soul, S, op, seed);
        }
    }

    /**
     * Builds one flame from 8 stacked boxes rising from y over height, each shifted into tongues
     * by two fbm noises and bent by the wind vector, plus side walls, branches and a faint aura,
     * then 3 rising strands and 2 cinders on looping lifetimes. phase serves as the flame's time,
     * so callers advance it with t to animate it, while seed fixes its shape. It returns at once
     * for negligible height or non-positive alpha.
     */
    private static void flame(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float ox, float oy, float oz, float dx, float dz,
                              float f, float y, float l, float rawHeight, float rawWidth,
                              float windF, float windL, float phase, boolean soulFlame,
                              float S, int alpha, int seed) {
        if (rawHeight <= 0.003F || alpha <= 0) return;
        float n0 = hash01(seed, 33);
        float t = phase;
        // Whole-flame base drift, slow in phase, of up to ±0.17 of the width.
        float baseJitterF = (valueNoise(t * 0.07F, n0 * 9.0F, 1.7F, seed) - 0.5F)
                * rawWidth * 0.34F * S;
        float baseJitterL = (valueNoise(t * 0.06F, n0 * 7.0F, 8.3F, seed ^ 0x3df) - 0.5F)
                * rawWidth * 0.34F * S;
        // Height breathes around 0.82 of rawHeight with a sine term and a noise term.
        float height = rawHeight * (0.82F + 0.20F * Mth.sin(t * 1.7F + n0 * 20.0F)
                + 0.22F * (valueNoise(t * 0.42F, n0 * 10.0F, 0.0F, seed) - 0.5F));
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            float u = i / (float) (segments - 1);
            float nA = fbm(n0 * 3.1F + u * 0.55F, u * 1.5F - t * 0.42F, n0 * 7.0F + t * 0.03F, seed);
            float nB = fbm(n0 * 5.7F + u * 1.40F, u * 3.2F - t * 0.68F, 2.7F + t * 0.06F, seed ^ 0x51f2);
            float tongueF = (nA - 0.5F) * 2.15F * u + (nB - 0.5F) * 0.55F * u;
            float tongueL = (nB - 0.5F) * 1.75F * u + (nA - 0.5F) * 0.50F * u;
            // Wind scales with u*u, so the base stays put and the tip leans most.
            float pf = f + baseJitterF + (windF * u * u * height + tongueF * rawWidth) * S;
            float pl = l + baseJitterL + (windL * u * u * height + tongueL * rawWidth) * S;
            float py = y + u * height * S;
            // taper goes from 0.7 at the base, ramping up by u 0.25, down towards 0 at the tip,
            // floored at 0.055 so the top box keeps some width.
            float taper = Math.max(0.055F, (float) Math.pow(1.0F - u, 0.80F)
                    * (0.7F + 0.3F * smooth01(u / 0.25F)));
            float width = rawWidth * taper * S * (0.78F + 0.38F * nA);
            // thick is at least 0.7 of height*S/segments, so segments spaced 1/7 of the height
            // apart keep overlapping when the flame is narrow.
            float thick = Math.max(height * S / segments * 0.7F, width * 0.58F);
            int fill = soulFlame ? soulRamp(u, true) : fireRamp(u, true);
            int wall = soulFlame ? soulRamp(u, false) : fireRamp(u, false);
            // The top two segments (u 0.857 and 1) are kept only when the noise sum is high,
            // making the tip ragged.
            if (u < 0.84F || nA + nB > 0.62F) {
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        pf, py, pl, width * 0.78F, thick, width * 0.82F, fill,
                        Math.round(alpha * (1.0F - u * 0.25F)));
            }
            // Walls appear on segments 0, 2 and 4, the even ones below u 0.80.
            if (u < 0.80F && (i & 1) == 0) {
                float flicker = 0.72F + 0.28F * Mth.sin(t * 1.9F + i * 0.8F + n0 * 6.0F);
                float offset = width * (0.48F + 0.20F * nB);
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        pf + offset, py - thick * 0.18F, pl + width * (nA - 0.5F) * 0.35F,
                        width * 0.82F * flicker, thick * 0.88F, width * 0.84F,
                        wall, Math.round(alpha * 0.84F));
                if (i < 6) {
                    localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                            pf + width * (nB - 0.5F) * 0.4F, py - thick * 0.24F, pl - width * 0.54F,
                            width * 0.48F, thick * 0.72F, width * 0.48F,
                            soulFlame ? soulColor(2) : LAVA[5 + (i & 1)],
                            Math.round(alpha * 0.70F));
                }
            }
            if (u > 0.36F && nA + nB > 0.86F) {
                float branch = smooth01((u - 0.36F) / 0.64F);
                float branchX = rawWidth * S * branch * (0.28F + 0.60F * nB);
                float branchZ = width * (0.36F + 0.18F * nA);
                for (int side = -1; side <= 1; side += 2) {
                    // Java's remainder is zero for multiples of 3, including -0 at i 1 with side
                    // -1, so some sides are skipped and branches alternate.
                    if ((i + side) % 3 == 0) continue;
                    localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                            pf + branchX * side, py + thick * (0.10F + 0.18F * nB),
                            pl - branchX * side * 0.42F,
                            branchZ, thick * 0.64F, branchZ,
                            soulFlame ? soulColor(4 + (i & 1)) : LAVA[6 + (i & 3)],
                            Math.round(alpha * (0.45F + 0.35F * nB) * (1.0F - u * 0.35F)));
                }
            }
            // Segments 0 and 4 get a wide, nearly transparent aura box at 9% alpha.
            if (i % 4 == 0) {
                float aura = width * 1.46F;
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        pf, py, pl, aura, thick * 1.32F, aura, fill,
                        Math.round(alpha * 0.09F * (1.0F - u * 0.45F)));
            }
        }
        // Three strands rise off the flame on their own cycles; fade rises over the first 12% of
        // life and falls from 52%, and heat moves them along the color ramp as they age.
        for (int i = 0; i < 3; i++) {
            float life = fract(t * (0.34F + 0.08F * n0) + i * 0.217F + n0);
            float fade = smooth01(life / 0.12F) * (1.0F - smooth01((life - 0.52F) / 0.48F));
            if (fade <= 0.0F) continue;
            float n = hash01(seed, i * 47 + 400);
            float wiggleF = (valueNoise(n * 9.0F, life * 2.1F - t * 0.16F, 1.3F, seed + i) - 0.5F)
                    * rawWidth * 2.8F * life;
            float wiggleL = (valueNoise(n * 7.0F, life * 1.8F - t * 0.13F, 8.1F, seed ^ i * 997) - 0.5F)
                    * rawWidth * 2.3F * life;
            float pf = f + baseJitterF + (windF * height * life * 0.55F + wiggleF) * S;
            float pl = l + baseJitterL + (windL * height * life * 0.55F + wiggleL) * S;
            float py = y + height * S * (0.12F + life * 1.42F);
            float strand = rawWidth * S * (0.62F - 0.46F * life) * (0.82F + 0.36F * n);
            float heat = 0.18F + 0.78F * life;
            int core = soulFlame ? soulRamp(heat, false) : fireRamp(heat, false);
            localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                    pf, py, pl, strand, strand * (1.10F + 0.35F * (1.0F - life)), strand,
                    core, Math.round(alpha * fade * 0.88F));
            localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                    pf - strand * 0.20F, py + strand * 0.25F,
                    pl + strand * 0.16F, strand * 0.46F, strand * 0.62F, strand * 0.46F,
                    soulFlame ? soulRamp(heat, true) : fireRamp(heat, true),
                    Math.round(alpha * fade * 0.78F));
        }
        // Two cinders start partway up (0.38 to 0.80 of the height) and rise a further 1.25
        // heights over their life while shrinking.
        for (int i = 0; i < 2; i++) {
            float life = fract(t * (0.39F + 0.035F * i) + i * 0.319F + n0 * 1.7F);
            float fade = smooth01(life / 0.06F) * (1.0F - smooth01((life - 0.48F) / 0.52F));
            if (fade <= 0.0F) continue;
            float n = hash01(seed, i * 71 + 620);
            float start = 0.38F + 0.42F * n;
            float pf = f + baseJitterF + (windF * height * start + (n - 0.5F) * rawWidth * 2.2F * life
                    + Mth.sin(t + life * 5.0F + i) * rawWidth * 0.4F) * S;
            float pl = l + baseJitterL + (windL * height * start + (hash01(seed, i * 73 + 621) - 0.5F)
                    * rawWidth * 2.0F * life) * S;
            float py = y + height * S * (start + life * 1.25F);
            float cinder = rawWidth * S * (0.12F - 0.075F * life) * (0.65F + 0.5F * n);
            float heat = 0.35F + 0.62F * life;
            localCube(vc, mat, tmp, ox, oy, oz, dx, dz, pf, py, pl, cinder,
                    soulFlame ? soulRamp(heat, i == 0) : fireRamp(heat, i == 0), Math.round(alpha * fade * 0.92F));
        }
    }

    /**
     * Two octaves weighted 2/3 and 1/3; because valueNoise lies in [0, 1], the weighted sum stays
     * in that range.
     */
    private static float fbm(float x, float y, float z, int seed) {
        return valueNoise(x, y, z, seed) * 0.6667F
                + valueNoise(x * 2.07F + 17.1F, y * 2.07F + 5.3F, z * 2.07F + 11.7F, seed ^ 0x2f6b) * 0.3333F;
    }

    /**
     * Trilinear interpolation of lattice values at the 8 corners of the unit cell containing (x,
     * y, z), with smooth01 applied to each fraction so the slope flattens at cell borders; the
     * result lies in [0, 1] like hash01.
     */
    private static float valueNoise(float x, float y, float z, int seed) {
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        int z0 = Mth.floor(z);
        float tx = smooth01(x - x0);
        float ty = smooth01(y - y0);
        float tz = smooth01(z - z0);
        float c000 = lattice(seed, x0, y0, z0);
        float c100 = lattice(seed, x0 + 1, y0, z0);
        float c010 = lattice(seed, x0, y0 + 1, z0);
        float c110 = lattice(seed, x0 + 1, y0 + 1, z0);
        float c001 = lattice(seed, x0, y0, z0 + 1);
        float c101 = lattice(seed, x0 + 1, y0, z0 + 1);
        float c011 = lattice(seed, x0, y0 + 1, z0 + 1);
        float c111 = lattice(seed, x0 + 1, y0 + 1, z0 + 1);
        float x00 = Mth.lerp(tx, c000, c100);
        float x10 = Mth.lerp(tx, c010, c110);
        float x01 = Mth.lerp(tx, c001, c101);
        float x11 = Mth.lerp(tx, c011, c111);
        return Mth.lerp(tz, Mth.lerp(ty, x00, x10), Mth.lerp(ty, x01, x11));
    }

    /**
     * Mixes each integer coordinate into the seed with its own multiplier; int products wrap on
     * overflow and still feed the hash.
     */
    private static float lattice(int seed, int x, int y, int z) {
        return hash01(seed ^ (x * 73856093) ^ (y * 19349663) ^ (z * 83492791), 0);
    }

    /**
     * Chooses a LAVA entry from layered sines of position, u and time, so neighboring cubes form
     * bands. Crust wins first when u is below 0.88; otherwise crackle, which ranges up to 2.0,
     * picks a band and seed bits pick within it. floorMod keeps the index at 7..9 for negative
     * seeds, where % would go negative.
     */
    private static int lavaRgb(float lx, float lz, float u, float time, int seed) {
        float crackle = Mth.sin(lx * 3.7F + lz * 4.3F + time * 0.7F)
                + 0.65F * Mth.sin(lx * 8.1F - lz * 2.8F - u * 5.0F + time * 1.4F)
                + 0.35F * Mth.sin(lz * 13.7F + u * 9.0F + (seed & 15));
        float crust = Mth.sin(lx * 2.1F - lz * 3.4F + (seed & 31) * 0.17F)
                + Mth.sin(lz * 5.2F + u * 4.3F);
        if (crust > 1.05F && u < 0.88F) return LAVA[1 + (seed & 2)];
        if (crackle > 1.45F) return LAVA[12 + (seed & 1)];
        if (crackle > 0.85F) return LAVA[10 + (seed & 1)];
        if (crackle > -0.10F) return LAVA[7 + Math.floorMod(seed, 3)];
        if (crackle > -0.90F) return LAVA[4 + (seed & 2)];
        return LAVA[2 + (seed & 1)];
    }

    /**
     * Four bands by n: above 0.80, above 0.52, above 0.20, and the rest.
     */
    private static int lavaDropletRgb(float n) {
        return n > 0.80F ? LAVA[13] : n > 0.52F ? LAVA[11] : n > 0.20F ? LAVA[8] : LAVA[5];
    }

    /**
     * u is the position up the flame, 0 at the base; core selects the higher-index entry of each
     * band.
     */
    private static int fireRamp(float u, boolean core) {
        if (u < 0.14F) return core ? LAVA[13] : LAVA[10];
        if (u < 0.38F) return core ? LAVA[11] : LAVA[8];
        if (u < 0.70F) return core ? LAVA[9] : LAVA[7];
        if (u < 0.90F) return core ? LAVA[7] : LAVA[5];
        return core ? LAVA[6] : LAVA[3];
    }

    /**
     * The same banding for soul flames, with slightly different cut points.
     */
    private static int soulRamp(float u, boolean core) {
        if (u < 0.14F) return core ? soulColor(10) : soulColor(8);
        if (u < 0.40F) return core ? soulColor(8) : soulColor(6);
        if (u < 0.72F) return core ? soulColor(6) : soulColor(4);
        return core ? soulColor(4) : soulColor(1);
    }

    private static int soulColor(int index) {
        return SOUL_COLORS[Mth.clamp(index, 0, SOUL_COLORS.length - 1)];
    }

    /**
     * Between 3.20 and 4.60 from the hash; renderMeteor also divides by it to normalize the back
     * vector.
     */
    private static float meteorDistance(int seed) {
        return 3.20F + 1.40F * hash01(seed, 9101);
    }

    /**
     * meteorF and meteorL share the angle from hash 9100 and the same distance, so together they
     * trace a straight line from the start point to (0, 0) as flyT goes from 0 to 1.
     */
    private static float meteorF(float flyT, int seed) {
        float a = hash01(seed, 9100) * (float) Math.PI * 2.0F;
        float distance = meteorDistance(seed);
        return Mth.cos(a) * distance * (1.0F - flyT);
    }

    private static float meteorL(float flyT, int seed) {
        float a = hash01(seed, 9100) * (float) Math.PI * 2.0F;
        float distance = meteorDistance(seed);
        return Mth.sin(a) * distance * (1.0F - flyT);
    }

    /**
     * Linear from 13.62 at flyT 0 to impactRelativeY at flyT 1, so the whole flight path is a
     * straight line.
     */
    private static float meteorY(float flyT, float impactRelativeY) {
        float fireballY = 13.62F;
        return impactRelativeY + (fireballY - impactRelativeY) * (1.0F - flyT);
    }

    /**
     * Spawns count puffs from startT, staggered in 8 groups of 0.017. Every fourth puff is an
     * ember: a short-lived ROCK_HOT box whose SMOKE trail runs on a longer lifetime. Puffs spiral
     * outward and upward as life goes from 0 to 1, and weight widens the starting radius according
     * to each puff's hash.
     */
    private static void smoke(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float ox, float oy, float oz, float dx, float dz,
                              float f, float origin, float l, float t, float startT, int count,
                              float S, int alpha, int seed, float weight) {
        for (int i = 0; i < count; i++) {
            float age = t - startT - (i % 8) * 0.017F;
            if (age <= 0.0F) continue;
            float n = hash01(seed, i * 67 + 3200);
            boolean ember = (i & 3) == 0;
            float life = Mth.clamp(age / (ember ? 0.12F + 0.16F * n : 0.24F + 0.16F * n), 0.0F, 1.0F);
            // Plain puffs vanish once life reaches 1; embers continue so that their trail can
            // finish.
            if (!ember && life >= 1.0F) continue;
            float fade = (1.0F - smooth01((life - 0.45F) / 0.55F)) * smooth01(age / 0.04F);
            float a = i * 2.3999631F + life * 1.8F;
            float radius = (0.16F + n * weight + life * 0.38F) * S;
            float x = f + Mth.cos(a) * radius + life * 0.25F * S;
            float z = l + Mth.sin(a) * radius;
            float y = origin + (0.28F + n * 0.48F + life * 1.65F) * S;
            float size = (0.095F + n * 0.115F + life * 0.075F) * S;
            int op = Math.round(alpha * fade * 0.32F);
            if (!ember || life < 1.0F) {
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        x, y, z,
                        size * 1.15F,
                        size * 0.82F,
                        size, ember ? ROCK_HOT : SMOKE, op);
            }
            if (ember) {
                // The trail follows the puff's path formulas on a longer duration (0.30 + 0.16n
                // against 0.12 + 0.16n), so it lingers along the ember's route after the ember box
                // is gone.
                float trailLife = Mth.clamp(age / (0.30F + 0.16F * n), 0.0F, 1.0F);
                if (trailLife >= 1.0F) continue;
                float trailFade = (1.0F - smooth01((trailLife - 0.45F) / 0.55F)) * smooth01(age / 0.04F);
                float trailA = i * 2.3999631F + trailLife * 1.8F;
                float trailRadius = (0.16F + n * weight + trailLife * 0.38F) * S;
                float trailX = f + Mth.cos(trailA) * trailRadius + trailLife * 0.25F * S;
                float trailZ = l + Mth.sin(trailA) * trailRadius;
                float trailY = origin + (0.28F + n * 0.48F + trailLife * 1.65F) * S;
                float trailSize = (0.095F + n * 0.115F + trailLife * 0.075F) * S;
                localBox(vc, mat, tmp, ox, oy, oz, dx, dz,
                        trailX + trailSize * 0.55F, trailY - trailSize * 0.30F, trailZ,
                        trailSize * 0.62F,
                        trailSize * 0.55F,
                        trailSize * 0.65F, SMOKE, Math.round(alpha * trailFade * 0.24F));
            }
        }
    }

    /**
     * Smoothstep after clamping: 0 for inputs of 0 or less, 1 for 1 or more, and 0.25 maps to
     * 0.15625. Callers pass (t - start) / length to turn a time window into an eased 0..1 ramp.
     */
    private static float smooth01(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Mixes seed and n with xor-shift and multiply rounds; the low 16 bits divided by 65535 give a
     * value in [0, 1] inclusive. The same (seed, n) always returns the same value, which keeps
     * every effect repeatable.
     */
    private static float hash01(int seed, int n) {
        int h = seed ^ (n * 73244475);
        h = (h ^ (h >>> 16)) * 73244475;
        h = (h ^ (h >>> 16)) * 73244475;
        h = h ^ (h >>> 16);
        return (h & 0xffff) / 65535.0F;
    }

    /**
     * A box with the same extent on all three axes.
     */
    private static void localCube(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float ox, float oy, float oz, float dx, float dz,
                                  float f, float y, float l, float radius, int rgb, int alpha) {
        localBox(vc, mat, tmp, ox, oy, oz, dx, dz, f, y, l, radius, radius, radius, rgb, alpha);
    }

    /**
     * Uses the same local-to-world mapping as localBox but passes rollRadians as the third
     * rotation; it is skipped for non-positive alpha or extents.
     */
    private static void localRotBox(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float ox, float oy, float oz, float dx, float dz,
                                    float f, float y, float l, float hf, float hy, float hl,
                                    float rollRadians, int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) return;
        float sideX = -dz;
        float sideZ = dx;
        float wx = ox + dx * f + sideX * l;
        float wz = oz + dz * f + sideZ * l;
        float yaw = (float) Mth.atan2(-dz, dx);
        WeaponWorldVfxManager.emitVoxelBoxRotated(
                vc, mat, tmp,
                wx, y, wz,
                hf, hy, hl,
                yaw, 0.0F, rollRadians,
                rgb, alpha);
    }

    /**
     * Converts a local point (f ahead along (dx, dz), l to the side along (-dz, dx), y unchanged)
     * into world x and z around (ox, oz), and emits a box yawed to face the same way. Example: dx
     * 1, dz 0 gives yaw 0, f along +x and l along +z; dx 0, dz 1 puts f on +z and l on -x, with
     * yaw -PI/2. f and l are scaled by the length of (dx, dz). Invisible or empty boxes are
     * dropped before emitting.
     */
    private static void localBox(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float ox, float oy, float oz, float dx, float dz,
                                 float f, float y, float l,
                                 float hf, float hy, float hl, int rgb, int alpha) {
        if (alpha <= 0) return;
        if (hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) return;
        float sideX = -dz;
        float sideZ = dx;
        float wx = ox + dx * f + sideX * l;
        float wz = oz + dz * f + sideZ * l;
        float yaw = (float) Mth.atan2(-dz, dx);
        WeaponWorldVfxManager.emitVoxelBoxRotated(
                vc, mat, tmp,
                wx, y, wz,
                hf, hy, hl,
                yaw, 0.0F, 0.0F,
                rgb, alpha);
    }
}
