/*
 * Turns nearby terrain into block debris that a wind effect spins upward in a helix and drops,
 * then draws it each frame. prepare picks the top solid block of each column within a radius that
 * grows with the funnel height. It precomputes orbit radii, timing and size from seeded hashes and
 * caches them under a half-block key. render looks up that key with a progress t and poses each
 * block along a looping rise-and-fall path. The static cache resets when the level instance
 * changes and keeps the six newest entries, so prepare must precede render for the same position
 * and salt.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

public final class WindTerrainVfx {
    private static final int MAX_SNAPSHOTS = 6;
    /**
     * Cap on debris per snapshot; a radius of 6 can scan 169 columns, so this limit can cut a scan
     * short.
     */
    private static final int MAX_BLOCKS = 110;
    /**
     * Insertion-ordered, so removing the first key in prepare evicts the oldest snapshot.
     */
    private static final Map<SnapshotKey, Snapshot> SNAPSHOTS = new LinkedHashMap<>();
    private static final Quaternionf ROTATION = new Quaternionf();
    private static ClientLevel trackedLevel;
    private static final float TAU = (float) (Math.PI * 2.0);

    private WindTerrainVfx() {
    }

    /**
     * A new ClientLevel instance, compared by reference, empties the cache.
     */
    public static void beginTerrainTick(ClientLevel level) {
        if (trackedLevel == level) {
            return;
        }
        trackedLevel = level;
        SNAPSHOTS.clear();
    }

    /**
     * Builds the snapshot for a key once and returns early if it exists. height sets the climb,
     * and only the sign of spinDir is kept.
     */
    public static void prepare(ClientLevel level, double x, double y, double z, int salt, float height, float spinDir) {
        if (level == null) {
            return;
        }
        beginTerrainTick(level);
        // Heights below 1 fall back to 4.
        if (height < 1.0f) {
            height = 4.0f;
        }
        // Negative spinDir becomes -1; zero and positive values become +1.
        final float dir = spinDir < 0.0f ? -1.0f : 1.0f;
        SnapshotKey key = key(x, y, z, salt);
        if (SNAPSHOTS.containsKey(key)) {
            return;
        }

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        int originY = Mth.floor(y);
        // Example: height 4 gives ceil(3.94) = 4; height 10 gives 5; height 20 gives 7, which is
        // clamped to 6.
        int radius = Mth.clamp(Mth.ceil(3.3f + height * 0.16f), 4, 6);
        List<Debris> debris = new ArrayList<>(MAX_BLOCKS);
        for (int ix = -radius; ix <= radius; ix++) {
            for (int iz = -radius; iz <= radius; iz++) {
                int bx = Mth.floor(x) + ix;
                int bz = Mth.floor(z) + iz;
                BlockPos surface = findSurface(level, bx, originY, bz);
                if (surface == null) {
                    continue;
                }

                double relX = surface.getX() + 0.5 - x;
                double relZ = surface.getZ() + 0.5 - z;
                float dist = (float) Math.sqrt(relX * relX + relZ * relZ);
                if (dist > radius + 0.5f) {
                    continue;
                }
                float h = hash(salt, surface.getX() * 73856093 ^ surface.getY() * 19349663 ^ surface.getZ() * 83492791);
                // Beyond 0.55 times the radius, only columns hashing at or below 0.52 are kept,
                // thinning the edge.
                if (dist > radius * 0.55f && h > 0.52f) {
                    continue;
                }

                BlockState state = level.getBlockState(surface);
                if (state.isAir()) {
                    continue;
                }
                BakedModel model = dispatcher.getBlockModel(state);
                ModelData modelData;
                // A model that throws while gathering its data still yields debris, drawn with
                // empty model data.
                try {
                    modelData = model.getModelData(level, surface, state, ModelData.EMPTY);
                } catch (RuntimeException ignored) {
                    modelData = ModelData.EMPTY;
                }
                // Light comes from the cell above, not from inside the solid block.
                int light = LevelRenderer.getLightColor(level, surface.above());
                VoxelShape shape = state.getCollisionShape(level, surface);
                float topY = shape.isEmpty() ? surface.getY() + 1.0f : (float) (surface.getY() + shape.max(Direction.Axis.Y));
                float h2 = hash(salt, ((long) surface.getX() * 2654435761L) ^ 0x51F3L);
                float h3 = hash(salt, surface.getZ() * 40503 + 31257);
                float bearing = (float) Math.atan2(relZ, relX);
                float groundDist = dist;
                // orbit is the helix radius at the start of the climb, between 0.35 and 3.1. top
                // is the radius at full rise and is at least 1.45 times orbit, so the funnel
                // widens as blocks climb.
                float orbit = Mth.clamp(groundDist * 0.55f + h2 * 1.10f, 0.35f, 3.10f);
                float top = Math.max(orbit * 1.45f, 1.55f + h3 * 1.35f);
                // Farther blocks are picked up later: pickup is about 0.03 plus up to 0.10 of
                // jitter at the centre, and about 0.61 to 0.71 at the edge.
                float pickup = Mth.clamp(0.03f + (dist / (radius + 0.5f)) * 0.58f + h2 * 0.10f, 0.0f, 0.72f);
                float size = 0.30f + h2 * 0.22f;
                float turns = 1.15f + h3 * 0.85f;
                float tumbleRate = 1.4f + h3 * 2.6f;
                float flight = 0.40f + h * 0.26f;

                debris.add(new Debris(state, modelData, light, topY, bearing, dist, orbit, top, size, turns, flight, pickup, tumbleRate, dir));
                if (debris.size() >= MAX_BLOCKS) {
                    break;
                }
            }
            if (debris.size() >= MAX_BLOCKS) {
                break;
            }
        }
        if (debris.isEmpty()) {
            return;
        }

        SNAPSHOTS.put(key, new Snapshot(level, height, dir, List.copyOf(debris)));
        while (SNAPSHOTS.size() > MAX_SNAPSHOTS) {
            Iterator<SnapshotKey> it = SNAPSHOTS.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * Draws the cached debris at progress t in (0, 1) and returns whether any block was emitted;
     * an unknown key, or a snapshot from another level, draws nothing.
     */
    public static boolean render(Minecraft mc,
                                 MultiBufferSource.BufferSource buffers,
                                 PoseStack pose,
                                 Vec3 camera,
                                 double x,
                                 double y,
                                 double z,
                                 int salt,
                                 float t) {
        ClientLevel level = mc.level;
        if (level == null || t <= 0.0f || t >= 1.0f) {
            return false;
        }
        Snapshot snapshot = SNAPSHOTS.get(key(x, y, z, salt));
        if (snapshot == null || snapshot.level() != level || snapshot.debris().isEmpty()) {
            return false;
        }

        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        float height = snapshot.height();
        float spin = snapshot.spinDir();
        boolean emitted = false;
        for (Debris d : snapshot.debris()) {
            float u = (t - d.pickup()) / d.flight();
            if (u <= 0.0f) {
                continue;
            }
            // The phase always wraps, so each block repeats its lift, spin and fall while t
            // advances.
            u -= Mth.floor(u);

            // Smoothstep envelopes over u: tear over [0, 0.16], rise over [0.10, 0.74], and fall
            // over [0.88, 1].
            float tear = smooth(u / 0.16f);
            float fall = smooth((u - 0.88f) / 0.12f);
            float rise = smooth((u - 0.10f) / 0.64f);
            float pull = tear * (0.30f + 0.70f * rise);
            // The orbit angle advances only once pull is non-zero, and spin sets the direction of
            // rotation.
            float angle = d.bearing() + pull * u * d.turns() * TAU * spin;
            // The radius widens from radius0 to radius1 with rise and wobbles about 20% either
            // way; during the fall it is pushed 1.15 blocks further out.
            float helix = Mth.lerp(rise, d.radius0(), d.radius1()) * (0.80f + 0.26f * Mth.sin(u * 9.0f + d.bearing() * 7.0f)) + fall * 1.15f;
            float radius = Mth.lerp(pull, d.groundDist(), helix);
            // Debris with more turns climbs closer to the full height.
            float peak = 0.70f + 0.30f * Mth.clamp((d.turns() - 1.15f) / 0.85f, 0.0f, 1.0f);
            // The middle term is a fast jitter that is zero when tear is 0 or 1. Example: height
            // 4, peak 1 and size 0.3 give a top rise of about 3.83 blocks, and the fall subtracts
            // 3.68.
            float dy = tear * (0.10f + 0.22f * d.size())
                    + tear * (1.0f - tear) * 0.12f * Mth.sin(u * 40.0f)
                    + rise * height * peak * (0.94f + 0.06f * d.size()) - fall * height * 0.92f;
            // Grows from a quarter of its size to full size during tear and shrinks to 75% in the
            // fall; blocks at or below 0.05 are skipped.
            float size = d.size() * (0.25f + 0.75f * tear) * (1.0f - fall * 0.25f);
            if (size <= 0.05f) {
                continue;
            }

            pose.pushPose();
            pose.translate(x + Math.cos(angle) * radius - camera.x, d.surfaceY() + dy - camera.y,
                    z + Math.sin(angle) * radius - camera.z);
            float tumble = tear * (u * 7.0f + d.bearing()) * d.tumbleSpeed();
            // The Y rotation follows the orbit angle, scaled by pull, so each block turns with its
            // path as well as tumbling.
            ROTATION.identity().rotateY(pull * angle).rotateX(tumble * 0.85f).rotateZ(tumble * 0.55f);
            pose.mulPose(ROTATION);
            pose.scale(size, size, size);
            // Centres the unit block model on the pivot before it is drawn.
            pose.translate(-0.5f, -0.5f, -0.5f);
            dispatcher.renderSingleBlock(d.state(), pose, buffers, d.light(), OverlayTexture.NO_OVERLAY, d.modelData(), null);
            pose.popPose();
            emitted = true;
        }
        return emitted;
    }

    /**
     * Returns the highest solid-collision block from two above originY to six below, or null.
     */
    private static BlockPos findSurface(ClientLevel level, int bx, int originY, int bz) {
        for (int dy = 2; dy >= -6; dy--) {
            BlockPos pos = new BlockPos(bx, originY + dy, bz);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
                return pos.immutable();
            }
        }
        return null;
    }

    /**
     * Half-block grid: positions in the same half-block cell with the same salt share one
     * snapshot.
     */
    private static SnapshotKey key(double x, double y, double z, int salt) {
        return new SnapshotKey(Mth.floor(x * 2.0), Mth.floor(y * 2.0), Mth.floor(z * 2.0), salt);
    }

    private static float smooth(float value) {
        float x = Mth.clamp(value, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Returns a deterministic float between 0 and 1 built from the top 53 bits of the mixed value.
     */
    private static float hash(int seed, long n) {
        long h = seed * -7046029254386353131L ^ n * -4658895280553007687L;
        h ^= h >>> 29;
        h *= -7723592293110705685L;
        h ^= h >>> 32;
        return (h >>> 11) * (1.0f / 9007199254740992.0f);
    }

    private record SnapshotKey(long x, long y, long z, int salt) {
    }

    private record Debris(BlockState state,
                          ModelData modelData,
                          int light,
                          float surfaceY,
                          float bearing,
                          float groundDist,
                          float radius0,
                          float radius1,
                          float size,
                          float turns,
                          float flight,
                          float pickup,
                          float tumbleSpeed,
                          float spinDir) {
    }

    /**
     * Per-snapshot height and spin sign, read by render for every block.
     */
    private record Snapshot(ClientLevel level, float height, float spinDir, List<Debris> debris) {
    }
}
