/*
 * Turns nearby terrain into block debris that a water effect lifts and carries along a push
 * direction, then draws it each frame. prepare scans a 9 by 9 square of columns around the origin
 * and picks each column's top solid block. It precomputes motion parameters for each block from
 * seeded hashes and caches them as a Snapshot under a half-block key. render looks up the same key
 * with a progress t in (0, 1) and poses every block from that progress. The static cache is
 * cleared when the tracked level changes and is trimmed to the six newest entries, so prepare must
 * run before render for the same position and salt.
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

public final class WaterTerrainVfx {
    public static final int MODE_SURGE = 0;
    /** Deprecated: {@link #prepare} ignores this mode and builds no snapshot. */
    @Deprecated
    public static final int MODE_MAELSTROM = 1;

    /**
     * Cache cap; when a seventh snapshot is stored, the earliest inserted one is dropped.
     */
    private static final int MAX_SNAPSHOTS = 6;
    /**
     * Cap on debris blocks per snapshot; both scan loops stop once it is reached.
     */
    private static final int MAX_BLOCKS = 104;
    /**
     * Insertion order of the LinkedHashMap is what lets the trimming loop in prepare treat the
     * first key as the oldest.
     */
    private static final Map<SnapshotKey, Snapshot> SNAPSHOTS = new LinkedHashMap<>();
    /**
     * A single rotation is reused for every drawn block, and each use starts from identity() so no
     * earlier block's rotation carries over.
     */
    private static final Quaternionf ROTATION = new Quaternionf();
    /**
     * Compared by reference, so any new ClientLevel instance, such as after a world switch,
     * empties the cache.
     */
    private static ClientLevel trackedLevel;
    private static final float TAU = (float) (Math.PI * 2.0);

    private WaterTerrainVfx() {
    }

    /**
     * Called at the start of prepare, so a stale snapshot from another level is never reused under
     * a matching key.
     */
    public static void beginTerrainTick(ClientLevel level) {
        if (trackedLevel == level) {
            return;
        }
        trackedLevel = level;
        SNAPSHOTS.clear();
    }

    /**
     * Builds and caches one snapshot per key and does nothing if that key is already cached. dirX
     * and dirZ give the push direction, depth sets the wave height, and salt varies the hashes and
     * the key.
     */
    public static void prepare(ClientLevel level,
                               double x,
                               double y,
                               double z,
                               int salt,
                               int mode,
                               float dirX,
                               float dirZ,
                               float depth) {
        if (level == null) {
            return;
        }
        beginTerrainTick(level);
        if (mode == MODE_MAELSTROM) {
            return;
        }

        // A near-zero direction falls back to the unit vector (0, 1), meaning a push toward +Z,
        // which avoids dividing by zero.
        final float len = Mth.sqrt(dirX * dirX + dirZ * dirZ);
        final float ax = len < 0.001f ? 0.0f : dirX / len;
        final float az = len < 0.001f ? 1.0f : dirZ / len;
        // Depths below one block are replaced with 3, so a zero or negative depth still produces a
        // visible crest.
        if (depth < 1.0f) {
            depth = 3.0f;
        }

        SnapshotKey key = key(x, y, z, salt);
        // The first snapshot for a key wins; later calls with the same rounded position and salt
        // skip the rescan.
        if (SNAPSHOTS.containsKey(key)) {
            return;
        }

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        int originY = Mth.floor(y);
        int radius = mode == MODE_MAELSTROM ? 5 : 4;
        List<Debris> debris = new ArrayList<>(MAX_BLOCKS);
        for (int ix = -radius; ix <= radius; ix++) {
            for (int iz = -radius; iz <= radius; iz++) {
                int bx = Mth.floor(x) + ix;
                int bz = Mth.floor(z) + iz;
                // Columns with no solid block within the scanned height range contribute nothing.
                BlockPos surface = findSurface(level, bx, originY, bz);
                if (surface == null) {
                    continue;
                }

                double relX = surface.getX() + 0.5 - x;
                double relZ = surface.getZ() + 0.5 - z;
                float dist = (float) Math.sqrt(relX * relX + relZ * relZ);
                // Keeps a disc of columns; with radius 4, column centres more than 4.5 blocks away
                // are dropped.
                if (dist > radius + 0.5f) {
                    continue;
                }
                // Deterministic value between 0 and 1 that mixes the salt with the block's
                // coordinates, so the same terrain gives the same debris every time.
                float h = hash(salt, surface.getX() * 73856093 ^ surface.getY() * 19349663 ^ surface.getZ() * 83492791);
                // Thins the outer ring: beyond 2.2 blocks (0.55 times the radius of 4), only
                // columns whose hash is at most 0.5 are kept, which is roughly half.
                if (dist > radius * 0.55f && h > 0.50f) {
                    continue;
                }

                BlockState state = level.getBlockState(surface);
                if (state.isAir()) {
                    continue;
                }
                BakedModel model = dispatcher.getBlockModel(state);
                ModelData modelData;
                // If a model throws while its model data is gathered, the block is still drawn,
                // using empty model data.
                try {
                    modelData = model.getModelData(level, surface, state, ModelData.EMPTY);
                } catch (RuntimeException ignored) {
                    modelData = ModelData.EMPTY;
                }
                // Light is sampled from the cell above the block, because the block's own solid
                // cell would read as dark.
                int light = LevelRenderer.getLightColor(level, surface.above());
                VoxelShape shape = state.getCollisionShape(level, surface);
                // Top of the collision shape; for a bottom slab at y=64, the shape's max of 0.5
                // gives 64.5.
                float topY = shape.isEmpty() ? surface.getY() + 1.0f : (float) (surface.getY() + shape.max(Direction.Axis.Y));
                // Second and third hashes use different inputs, so size, timing and spread vary
                // independently of h.
                float h2 = hash(salt, ((long) surface.getX() * 2654435761L) ^ 0x4C21L);
                float h3 = hash(salt, surface.getZ() * 40503 + 27399);
                float bearing = (float) Math.atan2(relZ, relX);
                // Projects the offset onto the push direction and its perpendicular; with
                // direction (0, 1), along equals relZ and lateral equals -relX.
                float along = (float) (relX * ax + relZ * az);
                float lateral = (float) (-relX * az + relZ * ax);

                float pickup;
                float flight;
                if (mode == MODE_SURGE) {
                    // Pickup time grows with the distance along the push direction, so the wall sweeps forward.
                    float frontProgress = Mth.clamp((along + 3.4f) / 6.2f, 0.0f, 1.0f);
                    // Example: a block 3.4 blocks behind the origin gives pickup about 0.12, and
                    // one 2.8 blocks ahead gives about 0.58, give or take 0.025 of hash jitter.
                    pickup = Mth.clamp(0.12f + frontProgress * 0.46f + ((h2 - 0.5f) * 0.05f), 0.0f, 0.74f);
                    flight = 0.30f + h * 0.22f;
                } else {
                    // Any mode value other than 0 or 1 takes this path, where timing depends on
                    // the radial distance instead of the push direction.
                    pickup = Mth.clamp(0.05f + (dist / (radius + 0.5f)) * 0.52f + h2 * 0.10f, 0.0f, 0.70f);
                    flight = 0.34f + h * 0.26f;
                }
                float groundDist = dist;
                float radius1 = mode == MODE_MAELSTROM
                        ? 0.22f + h3 * 0.70f
                        : Mth.clamp(groundDist * 0.80f + h3 * 1.30f, 0.45f, 4.20f);
                float size = 0.28f + h2 * 0.22f;
                float turns = mode == MODE_MAELSTROM ? 1.30f + h3 * 1.10f : 0.35f + h3 * 0.55f;
                float tumbleRate = 1.30f + h3 * 2.70f;
                float lift = 0.70f + h * 0.60f;

                debris.add(new Debris(state, modelData, light, topY, bearing, groundDist, along, lateral, radius1, size, turns, flight, pickup, tumbleRate, lift));
                if (debris.size() >= MAX_BLOCKS) {
                    break;
                }
            }
            if (debris.size() >= MAX_BLOCKS) {
                break;
            }
        }
        // When nothing is found, nothing is cached, so render for this key returns false.
        if (debris.isEmpty()) {
            return;
        }

        SNAPSHOTS.put(key, new Snapshot(level, mode, ax, az, depth, List.copyOf(debris)));
        // Each pass drops the earliest-inserted key until at most six remain.
        while (SNAPSHOTS.size() > MAX_SNAPSHOTS) {
            Iterator<SnapshotKey> it = SNAPSHOTS.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * Draws a cached snapshot at progress t and returns whether any block was emitted. The
     * position and salt must match a prepare call to within the same half-block key.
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
        // Progress is exclusive at both ends: at exactly 0 or 1 nothing is drawn.
        if (level == null || t <= 0.0f || t >= 1.0f) {
            return false;
        }
        Snapshot snapshot = SNAPSHOTS.get(key(x, y, z, salt));
        // A snapshot recorded in another level instance is ignored, even when its key matches.
        if (snapshot == null || snapshot.level() != level || snapshot.debris().isEmpty()) {
            return false;
        }
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        boolean maelstrom = snapshot.mode() == MODE_MAELSTROM;
        float ax = snapshot.dirX();
        float az = snapshot.dirZ();
        float depth = snapshot.depth();
        boolean emitted = false;

        for (Debris d : snapshot.debris()) {
            // Local flight phase of this block. Example: t=0.9, pickup 0.2 and flight 0.4 give
            // u=1.75, which the surge wrap turns into 0.75.
            float u = (t - d.pickup()) / d.flight();
            if (u <= 0.0f) {
                continue;
            }
            if (maelstrom) {
                if (u >= 1.0f) {
                    continue;
                }
            } else {
                // Surge debris loops through its flight cycle.
                u -= Mth.floor(u);
            }
            // Three smoothstep envelopes over u: tear rises over [0, 0.18], ride over [0.12,
            // 0.70], and land over [0.84, 1].
            float tear = smooth(u / 0.18f);
            float ride = smooth((u - 0.12f) / 0.58f);
            float land = smooth((u - 0.84f) / 0.16f);

            float worldX;
            float worldZ;
            float dy;
            float tumble;
            if (maelstrom) {
                float pull = tear * (0.28f + 0.72f * ride);
                float angle = d.bearing() + pull * u * d.turns() * TAU;
                float target = d.radius1() * (0.85f + 0.26f * Mth.sin(u * 8.0f + d.bearing() * 5.0f));
                float radius = Mth.lerp(pull, d.groundDist(), target);
                worldX = (float) x + Mth.cos(angle) * radius;
                worldZ = (float) z + Mth.sin(angle) * radius;
                dy = tear * 0.10f - ride * depth * (0.55f + 0.45f * pull);
                tumble = tear * (u * 8.0f + d.bearing()) * d.tumbleSpeed();
            } else {
                // While push is 0, the inverse projection below rebuilds exactly the block's
                // original ground position.
                float push = tear * (0.35f + 0.65f * ride);
                float along = d.along() + push * (2.3f + 2.4f * d.turns());
                // Lateral drift keeps the block's side of the push axis and scales with the gap
                // between radius1 and its ground distance, so it can also pull inward.
                float lateral = d.lateral() + push * (d.radius1() - d.groundDist()) * 0.35f * (d.lateral() >= 0.0f ? 1.0f : -1.0f);
                worldX = (float) x + ax * along - az * lateral;
                worldZ = (float) z + az * along + ax * lateral;
                float crest = Mth.sin(Mth.clamp(ride, 0.0f, 1.0f) * (float) Math.PI);
                // crest peaks at ride 0.5; with depth 3 and lift 1, the peak rise is about 1.38
                // blocks before landing lowers it by 0.4.
                dy = tear * 0.12f + crest * depth * 0.46f * d.lift() - land * 0.40f;
                tumble = tear * (u * 5.0f + d.lateral()) * d.tumbleSpeed() * 0.75f;
            }

            // Blocks start at a quarter of their size, reach full size as tear completes, and
            // shrink to 70% on landing.
            float size = d.size() * (0.25f + 0.75f * tear) * (1.0f - land * 0.30f);
            if (maelstrom) {
                float sink = Mth.clamp(-dy / 0.80f, 0.0f, 1.0f);
                size *= 1.0f - sink;
            }
            if (size <= 0.05f) {
                continue;
            }

            pose.pushPose();
            // Positions are made camera-relative. The final translate by -0.5 centres the unit
            // block model on the pivot, so the rotation and scale act around its middle.
            pose.translate(worldX - camera.x, d.surfaceY() + dy - camera.y, worldZ - camera.z);
            ROTATION.identity().rotateY(tumble * 0.40f).rotateX(tumble * 0.80f).rotateZ(tumble * 0.52f);
            pose.mulPose(ROTATION);
            pose.scale(size, size, size);
            pose.translate(-0.5f, -0.5f, -0.5f);
            dispatcher.renderSingleBlock(d.state(), pose, buffers, d.light(), OverlayTexture.NO_OVERLAY, d.modelData(), null);
            pose.popPose();
            emitted = true;
        }

        // False when every block was still waiting for pickup or too small.
        return emitted;
    }

    /**
     * Scans nine cells, from two above originY down to six below, and returns the highest non-air
     * block with a non-empty collision shape, or null.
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
     * Rounds to a half-block grid: x of 10.3 and 10.4 both map to 20, while 10.6 maps to 21.
     */
    private static SnapshotKey key(double x, double y, double z, int salt) {
        return new SnapshotKey(Mth.floor(x * 2.0), Mth.floor(y * 2.0), Mth.floor(z * 2.0), salt);
    }

    /**
     * Smoothstep 3x² - 2x³ on the clamped input; 0 maps to 0, 0.5 to 0.5, and 1 to 1.
     */
    private static float smooth(float value) {
        float x = Mth.clamp(value, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Multiply-xorshift mix of seed and n. The top 53 bits are scaled by 2^-53 to give a float
     * between 0 and 1.
     */
    private static float hash(int seed, long n) {
        long h = seed * -7046029254386353131L ^ n * -4658895280553007687L;
        h ^= h >>> 29;
        h *= -7723592293110705685L;
        h ^= h >>> 32;
        return (h >>> 11) * (1.0f / 9007199254740992.0f);
    }

    /**
     * Half-block grid cell plus salt; a different salt at the same spot gets its own snapshot.
     */
    private record SnapshotKey(long x, long y, long z, int salt) {
    }

    /**
     * Per-block parameters fixed at prepare time, so render only evaluates curves and does no
     * world lookups.
     */
    private record Debris(BlockState state,
                          ModelData modelData,
                          int light,
                          float surfaceY,
                          float bearing,
                          float groundDist,
                          float along,
                          float lateral,
                          float radius1,
                          float size,
                          float turns,
                          float flight,
                          float pickup,
                          float tumbleSpeed,
                          float lift) {
    }

    /**
     * Holds the level for the identity check in render, the mode, the normalised push direction,
     * the depth and an immutable debris list.
     */
    private record Snapshot(ClientLevel level, int mode, float dirX, float dirZ, float depth, List<Debris> debris) {
    }
}
