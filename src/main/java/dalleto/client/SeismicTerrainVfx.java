/*
 * Captures real terrain near a point into cached snapshots and redraws them as animated copies
 * driven by a progress value between 0 and 1. One effect draws ground cracks that open, shake and
 * close again. The other draws a stepped dome of half-size blocks that rises and then sinks late
 * in the animation. The prepare methods must run first with the same center and salt that the
 * render methods later receive, because both sides look snapshots up by the floored center plus
 * salt. The two bounded caches are shared static state and are cleared when the client level
 * instance changes. Every random choice comes from hash(salt, ...), so equal inputs give the same
 * result.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SeismicTerrainVfx {
    /**
     * Cache limit for crack snapshots. Once it is exceeded, the entry inserted first is evicted.
     */
    private static final int MAX_SNAPSHOTS = 8;
    private static final int MAX_MOUNTAIN_SNAPSHOTS = 4;
    /**
     * Soft cap of 576 captured blocks. It is checked only after a whole column is added, so a
     * snapshot can end up to COLUMN_DEPTH - 1 blocks over it.
     */
    private static final int MAX_BLOCKS_PER_SNAPSHOT = 24 * 24;
    /**
     * Rows taken per column, counted down from the surface as 0 to 3. Row 3 is the hinge of the
     * column: it never tilts and is never pushed during collision resolution.
     */
    private static final int COLUMN_DEPTH = 4;
    /**
     * Size of each mountain block and also the vertical spacing between layers, so 16 layers stand
     * 8 blocks tall.
     */
    private static final float MOUNTAIN_SCALE = 0.5F;
    private static final int MOUNTAIN_LAYERS = 16;
    /**
     * A mountain block is kept when it lies within this many layers of its column top, or when an
     * axis neighbour up to this many columns away is no taller than it. The hidden interior is
     * skipped.
     */
    private static final int MOUNTAIN_SHELL = 3;
    /** Small upward offset applied to displaced blocks, scaled by their deformation weight. */
    private static final float REPRINT_EPSILON = 0.012F;
    /**
     * LinkedHashMap keeps insertion order, and get/containsKey do not reorder it. The eviction
     * loops therefore always drop the oldest prepared snapshot.
     */
    private static final Map<SnapshotKey, TerrainSnapshot> SNAPSHOTS = new LinkedHashMap<>();
    private static final Map<SnapshotKey, MountainSnapshot> MOUNTAIN_SNAPSHOTS = new LinkedHashMap<>();
    /**
     * Level that the caches belong to. It is compared by identity, not by equality.
     */
    private static ClientLevel trackedLevel;

    private SeismicTerrainVfx() {}

    /**
     * Called by both prepare methods, so switching to another level instance drops every cached
     * snapshot before new ones are made.
     */
    public static void beginTerrainTick(ClientLevel level) {
        if (trackedLevel == level) return;
        trackedLevel = level;
        SNAPSHOTS.clear();
        MOUNTAIN_SNAPSHOTS.clear();
    }

    /**
     * Captures the terrain columns around the given center once per key, together with the
     * fracture layout and precomputed collision corrections.
     */
    public static void prepare(
        ClientLevel level,
        double centerX,
        double centerY,
        double centerZ,
        float surveyDirX,
        float surveyDirZ,
        float worldScale,
        int salt
    ) {
        if (level == null) return;
        beginTerrainTick(level);
        // Centers are floored, so two calls in the same block with the same salt share one
        // snapshot. Direction and scale from the later call are ignored.
        SnapshotKey key = key(centerX, centerY, centerZ, salt);
        if (SNAPSHOTS.containsKey(key)) return;

        // The survey direction is normalised. A near-zero vector falls back to (0, 1), which is
        // world +Z.
        float dirLength = Mth.sqrt(surveyDirX * surveyDirX + surveyDirZ * surveyDirZ);
        float dirX = dirLength < 1.0E-3F ? 0.0F : surveyDirX / dirLength;
        float dirZ = dirLength < 1.0E-3F ? 1.0F : surveyDirZ / dirLength;
        // The lower bound keeps the divisions by scale below finite.
        float scale = Math.max(0.05F, worldScale);
        // The result is always 6 or 7: scale 1 gives ceil(5.5) = 6, scale 1.2 gives ceil(6.6) = 7,
        // and scale 2 gives 11, which clamps to 7.
        int radius = Mth.clamp(Mth.ceil(5.5F * scale), 6, 7);
        int footY = Mth.floor(centerY);
        List<CapturedBlock> captured = new ArrayList<>(484);
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();

        for (int ox = -radius; ox <= radius; ox++) {
            for (int oz = -radius; oz <= radius; oz++) {
                int x = Mth.floor(centerX) + ox;
                int z = Mth.floor(centerZ) + oz;
                // Columns with no usable surface within 24 blocks are skipped entirely.
                BlockPos top = findSurface(level, x, footY, z, centerY);
                if (top == null) continue;

                // Offsets are divided by scale, so the local frame and all fracture distances are
                // in scaled units.
                double rel = (top.getX() + 0.5D - centerX) / scale;
                double rrel = (top.getZ() + 0.5D - centerZ) / scale;
                // Projects onto the survey frame: f runs along the direction and len runs across
                // it. With direction (0, 1), f equals the Z offset and len equals the negated X
                // offset.
                float f = (float) (dirX * rel + dirZ * rrel);
                float len = (float) (-dirZ * rel + dirX * rrel);
                // A square cut at 5.2 comes first, then edgeFactor trims the area to a noisy
                // ellipse. Columns that get a factor of zero are dropped, so every stored
                // edgeFactor is positive.
                if (Math.abs(f) > 5.2F || Math.abs(len) > 5.2F) continue;
                float edge = edgeFactor(f, len, salt);
                if (edge <= 0.0F) continue;
                // Light is sampled once above the surface and reused for every row, so buried
                // blocks are drawn as brightly as the top one.
                int light = LevelRenderer.getLightColor(level, top.above());
                // Every row of a column shares this hash, so the whole column picks the same
                // timing jitter and crack side.
                float hash = hash(salt, top.getX() * 73856093 ^ top.getY() * 19349663 ^ top.getZ() * 83492791);
                for (int row = 0; row < COLUMN_DEPTH; row++) {
                    BlockPos pos = top.below(row);
                    BlockState state = level.getBlockState(pos);
                    // The column ends at the first air block, so shallow columns have fewer than
                    // four rows.
                    if (state.isAir()) break;
                    BakedModel model = dispatcher.getBlockModel(state);
                    // Model data is read from the level now, so rendering later does not query the
                    // world.
                    ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
                    // The collision offsets start at zero and are replaced by
                    // withCollisionCorrections.
                    captured.add(new CapturedBlock(pos.immutable(), state, data, light, f, len, hash, row, edge,
                        0.0F, 0.0F, 0.0F));
                }
                if (captured.size() >= MAX_BLOCKS_PER_SNAPSHOT) break;
            }
            if (captured.size() >= MAX_BLOCKS_PER_SNAPSHOT) break;
        }

        TerrainSnapshot snapshot =
            new TerrainSnapshot(
                level, centerX, centerY, centerZ, dirX, dirZ, scale, salt, List.copyOf(captured), buildFractures(salt));
        // Corrections need the finished block list and fractures, because they sample transformAt
        // on the assembled snapshot.
        snapshot = withCollisionCorrections(snapshot);
        SNAPSHOTS.put(key, snapshot);
        while (SNAPSHOTS.size() > MAX_SNAPSHOTS) {
            Iterator<SnapshotKey> iterator = SNAPSHOTS.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    public static boolean render(
        Minecraft minecraft,
        MultiBufferSource.BufferSource buffers,
        PoseStack poseStack,
        Vec3 camera,
        double centerX,
        double centerY,
        double centerZ,
        float surveyDirX,
        float surveyDirZ,
        float worldScale,
        int salt,
        float progress
    ) {
        ClientLevel level = minecraft.level;
        // Nothing is drawn at the exact ends of the animation. A false return tells the caller
        // that no geometry was emitted.
        if (level == null || progress <= 0.0F || progress >= 1.0F) return false;
        TerrainSnapshot snapshot = SNAPSHOTS.get(key(centerX, centerY, centerZ, salt));
        // The level check rejects a snapshot left over from another level when beginTerrainTick
        // has not yet run for the new one.
        if (snapshot == null || snapshot.level != level || snapshot.blocks.isEmpty()) return false;

        BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        boolean emitted = false;
        for (CapturedBlock block : snapshot.blocks) {
            BlockTransform transform = transformAt(snapshot, block, progress);
            float shown = transform.weight;
            // Blocks with negligible deformation are skipped rather than drawn over the resting
            // terrain.
            if (shown <= 0.0001F) continue;
            poseStack.pushPose();
            // The pose moves to the block center relative to the camera and rotates about that
            // center. It then shifts by half a block, because renderSingleBlock draws a unit cube
            // starting at the pose origin.
            poseStack.translate(
                transform.x - camera.x,
                transform.y - camera.y,
                transform.z - camera.z);
            poseStack.mulPose(transform.rotation);
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            dispatcher.renderSingleBlock(
                block.state,
                poseStack,
                buffers,
                block.light,
                OverlayTexture.NO_OVERLAY,
                block.modelData,
                null);
            poseStack.popPose();
            emitted = true;
        }
        // True when at least one displaced block was submitted.
        return emitted;
    }

    public static void prepareRallyMountain(
        ClientLevel level,
        double centerX,
        double centerY,
        double centerZ,
        int salt
    ) {
        if (level == null) return;
        beginTerrainTick(level);
        SnapshotKey key = key(centerX, centerY, centerZ, salt);
        if (MOUNTAIN_SNAPSHOTS.containsKey(key)) return;

        int footY = Mth.floor(centerY);
        // Without a surface under the exact center, no mountain is prepared.
        BlockPos top = findSurface(level, Mth.floor(centerX), footY, Mth.floor(centerZ), centerY);
        if (top == null) return;
        VoxelShape baseShape = level.getBlockState(top).getCollisionShape(level, top);
        // The mountain base is the top of the center block's collision shape. For example, a
        // bottom slab at y 64 gives a base of 64.5.
        double baseY = top.getY() + baseShape.max(Direction.Axis.Y);
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();

        // Templates are sampled from a 13 by 13 area and sorted by row: row 0 supplies the summit
        // and terrace material, row 1 the body, and rows 2 to 3 the exposed stone.
        List<BlockTemplate> surfaceTemplates = new ArrayList<>();
        List<BlockTemplate> dirtTemplates = new ArrayList<>();
        List<BlockTemplate> stoneTemplates = new ArrayList<>();
        List<BlockTemplate> flowerTemplates = new ArrayList<>();
        for (int ox = -6; ox <= 6; ox++) {
            for (int oz = -6; oz <= 6; oz++) {
                int x = Mth.floor(centerX) + ox;
                int z = Mth.floor(centerZ) + oz;
                BlockPos surface = findSurface(level, x, footY, z, centerY);
                if (surface == null) continue;
                int light = LevelRenderer.getLightColor(level, surface.above());
                for (int row = 0; row < COLUMN_DEPTH; row++) {
                    BlockPos pos = surface.below(row);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) break;
                    BlockTemplate template = captureTemplate(dispatcher, level, pos, state, light);
                    if (row == 0) surfaceTemplates.add(template);
                    else if (row == 1) dirtTemplates.add(template);
                    else stoneTemplates.add(template);
                }
                BlockPos flower = surface.above();
                BlockState state = level.getBlockState(flower);
                // Only FlowerBlock states directly above a surface are collected for the summit
                // plants.
                if (state.getBlock() instanceof FlowerBlock) {
                    flowerTemplates.add(captureTemplate(dispatcher, level, flower, state, light));
                }
            }
        }

        int centerLight = LevelRenderer.getLightColor(level, top.above());
        // Fallback templates are used when a bucket stays empty. They take their model data at the
        // center position even though their states differ from the block there.
        BlockTemplate fallbackSurface =
            captureTemplate(dispatcher, level, top, Blocks.GRASS_BLOCK.defaultBlockState(), centerLight);
        BlockTemplate fallbackDirt =
            captureTemplate(dispatcher, level, top, Blocks.DIRT.defaultBlockState(), centerLight);
        BlockTemplate fallbackStone =
            captureTemplate(dispatcher, level, top, Blocks.STONE.defaultBlockState(), centerLight);
        List<MountainBlock> mountain = new ArrayList<>(1024);
        // The grid reaches ±5 because mountainHeight returns 0 beyond a radius of 5.2.
        for (int ix = -5; ix <= 5; ix++) {
            for (int iz = -5; iz <= 5; iz++) {
                int columnHeight = mountainHeight(ix, iz, salt);
                if (columnHeight <= 0) continue;
                for (int h = 0; h < columnHeight; h++) {
                    if (!isMountainShell(ix, iz, h, columnHeight, salt)) continue;
                    // Separate deterministic hash stream from the terrain-capture hashes.
                    float hash =
                        hash(salt, 7000 + ix * 73856093 ^ iz * 19349663 ^ h * 83492791);
                    boolean summit = h == columnHeight - 1;
                    // The top layer always uses surface material. Terraces are layers within the
                    // top six that are multiples of 5 and whose hash is above 0.80. Stone patches
                    // need a hash below 0.16 and must lie below the top three layers, so the
                    // summit cap stays earth.
                    boolean exposedTerrace =
                        !summit && h >= columnHeight - 6 && h % 5 == 0 && hash > 0.80F;
                    boolean exposedStone =
                        !summit && !exposedTerrace && h < columnHeight - 3 && hash < 0.16F;
                    BlockTemplate template;
                    if (summit || exposedTerrace) {
                        template = chooseTemplate(surfaceTemplates, fallbackSurface, hash);
                    } else if (exposedStone) {
                        template = chooseTemplate(stoneTemplates, fallbackStone, hash);
                    } else {
                        template = chooseTemplate(dirtTemplates, fallbackDirt, hash);
                    }
                    mountain.add(new MountainBlock(ix, iz, h, template));
                }
            }
        }

        BlockTemplate[] fallbackFlowers = {
            captureTemplate(dispatcher, level, top.above(), Blocks.POPPY.defaultBlockState(), centerLight),
            captureTemplate(dispatcher, level, top.above(), Blocks.DANDELION.defaultBlockState(), centerLight),
            captureTemplate(dispatcher, level, top.above(), Blocks.CORNFLOWER.defaultBlockState(), centerLight),
            captureTemplate(dispatcher, level, top.above(), Blocks.OXEYE_DAISY.defaultBlockState(), centerLight)
        };
        // The eight columns around the center. mountainHeight forces them to 15 or 16 layers, so
        // the plants ring the summit.
        int[][] plantColumns = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}
        };
        List<MountainPlant> plants = new ArrayList<>(plantColumns.length);
        for (int i = 0; i < plantColumns.length; i++) {
            int ix = plantColumns[i][0], iz = plantColumns[i][1];
            // When flowers were captured, they are cycled by index. Otherwise the four default
            // flowers repeat twice.
            BlockTemplate fallback = fallbackFlowers[i % fallbackFlowers.length];
            BlockTemplate template = flowerTemplates.isEmpty()
                ? fallback
                : flowerTemplates.get(i % flowerTemplates.size());
            // The plant sits at layer index columnHeight, which is one layer above that column's
            // highest block.
            plants.add(new MountainPlant(ix, iz, mountainHeight(ix, iz, salt), template));
        }
        // The center X and Z are stored raw, but Y is replaced by the surface-derived base height.
        MOUNTAIN_SNAPSHOTS.put(key, new MountainSnapshot(level, centerX, baseY, centerZ, List.copyOf(mountain), List.copyOf(plants)));
        while (MOUNTAIN_SNAPSHOTS.size() > MAX_MOUNTAIN_SNAPSHOTS) {
            Iterator<SnapshotKey> iterator = MOUNTAIN_SNAPSHOTS.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    public static boolean renderRallyMountain(
        Minecraft minecraft,
        MultiBufferSource.BufferSource buffers,
        PoseStack poseStack,
        Vec3 camera,
        double centerX,
        double centerY,
        double centerZ,
        int salt,
        float progress
    ) {
        ClientLevel level = minecraft.level;
        // The mountain is shown only during the final third of the progress range.
        if (level == null || progress <= 2.0F / 3.0F || progress >= 1.0F) return false;
        MountainSnapshot snapshot = MOUNTAIN_SNAPSHOTS.get(key(centerX, centerY, centerZ, salt));
        if (snapshot == null || snapshot.level != level) return false;

        // The rise takes 1/30 of progress: at 2/3 it is 0, and by 0.7 it is fully raised, eased by
        // smoothstep.
        float riseProgress = smooth((progress - 2.0F / 3.0F) / (1.0F / 30.0F));
        // Layers appear from the bottom up as visibleLayer climbs from 0 to 16.
        float visibleLayer = riseProgress * MOUNTAIN_LAYERS;
        // The sink runs from progress 0.90 to 1.0. It lowers everything by up to 8.25 blocks,
        // which is the full 8-block height plus a small margin.
        float sinkProgress = smooth((progress - 0.90F) / 0.10F) * (MOUNTAIN_LAYERS / 2.0F + 0.25F);
        BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        boolean emitted = false;

        for (MountainBlock block : snapshot.blocks) {
            if (block.layer > visibleLayer) continue;
            // A block is culled once its top falls below the base. Layer 0 has its top at 0.5, so
            // it vanishes once the sink reaches 0.5.
            if ((block.layer + 1.0F) * MOUNTAIN_SCALE - sinkProgress <= 0.0F) continue;
            emitted |= renderMountainTemplate(
                dispatcher,
                buffers,
                poseStack,
                camera,
                snapshot.x + block.ix * MOUNTAIN_SCALE,
                snapshot.baseY + (block.layer + 0.5D) * MOUNTAIN_SCALE - sinkProgress,
                snapshot.z + block.iz * MOUNTAIN_SCALE,
                block.template);
        }

        // Plants wait until the rise is 92 percent done, so they do not float above unbuilt
        // layers.
        if (riseProgress > 0.92F) {
            for (MountainPlant plant : snapshot.plants) {
                if (plant.height > visibleLayer) continue;
                if ((plant.height + 1.0F) * MOUNTAIN_SCALE - sinkProgress <= 0.0F) continue;
                emitted |= renderMountainTemplate(
                    dispatcher,
                    buffers,
                    poseStack,
                    camera,
                    snapshot.x + plant.ix * MOUNTAIN_SCALE,
                    snapshot.baseY + (plant.height + 0.5D) * MOUNTAIN_SCALE - sinkProgress,
                    snapshot.z + plant.iz * MOUNTAIN_SCALE,
                    plant.template);
            }
        }

        return emitted;
    }

    /**
     * Draws one half-size block centered on the given world point. Scaling before the -0.5 shift
     * keeps the shrunken cube centered, and the method returns true for every call.
     */
    private static boolean renderMountainTemplate(
        BlockRenderDispatcher dispatcher,
        MultiBufferSource.BufferSource buffers,
        PoseStack poseStack,
        Vec3 camera,
        double x,
        double y,
        double z,
        BlockTemplate template
    ) {
        poseStack.pushPose();
        poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
        poseStack.scale(MOUNTAIN_SCALE, MOUNTAIN_SCALE, MOUNTAIN_SCALE);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        dispatcher.renderSingleBlock(
            template.state,
            poseStack,
            buffers,
            template.light,
            OverlayTexture.NO_OVERLAY,
            template.modelData,
            null);
        poseStack.popPose();
        return true;
    }

    /**
     * Pairs a state with its model data read at pos and the given packed light, so it can be drawn
     * later without touching the level.
     */
    private static BlockTemplate captureTemplate(
        BlockRenderDispatcher dispatcher,
        ClientLevel level,
        BlockPos pos,
        BlockState state,
        int light
    ) {
        BakedModel model = dispatcher.getBlockModel(state);
        ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
        return new BlockTemplate(state, data, light);
    }

    /**
     * Picks an index with floor(hash * size). The clamp handles hash = 1.0, which hash() can
     * return. With hash 0.5 and three templates, index 1 is chosen.
     */
    private static BlockTemplate chooseTemplate(
        List<BlockTemplate> captured,
        BlockTemplate fallback,
        float hash
    ) {
        if (captured.isEmpty()) return fallback;
        return captured.get(Math.min(captured.size() - 1, Mth.floor(hash * captured.size())));
    }

    /**
     * Height in layers: a paraboloid dome of 16 times (1 - n²) plus sinusoidal noise that is
     * scaled by 1 - n, so the noise vanishes at the rim. For (5, 0), the dome is about 1.2 and the
     * noise at most ±0.08, giving 1 layer. For (5, 1), the dome is about 0.61, giving 0, so that
     * column is empty.
     */
    private static int mountainHeight(int ix, int iz, int salt) {
        double radial = Math.sqrt(ix * ix + iz * iz);
        if (radial > 5.20D) return 0;
        double normalized = radial / 5.20D;
        double edge = 1.0D - normalized;
        double dome = MOUNTAIN_LAYERS * (1.0D - normalized * normalized);
        double chiseledNoise =
            (Math.sin(ix * 1.73D + iz * 0.81D + salt * 0.013D) * 1.25D
                + Math.cos(ix * 0.67D - iz * 1.41D + salt * 0.007D) * 0.75D)
                * edge;
        int height = Mth.floor(dome + chiseledNoise);
        // The center is pinned to the full height, and its eight neighbours are kept at 15 or
        // more.
        if (ix == 0 && iz == 0) {
            height = MOUNTAIN_LAYERS;
        } else if (Math.abs(ix) <= 1 && Math.abs(iz) <= 1) {
            // A broad 3x3 summit.
            height = Math.max(height, MOUNTAIN_LAYERS - 1);
        }
        return Mth.clamp(height, 0, MOUNTAIN_LAYERS);
    }

    /**
     * Columns outside the radius have height 0, so blocks at the mountain's edge always count as
     * shell. Each non-top layer may call mountainHeight up to twelve times.
     */
    private static boolean isMountainShell(int ix, int iz, int height, int columnHeight, int salt) {
        if (height >= columnHeight - MOUNTAIN_SHELL) return true;
        for (int distance = 1; distance <= MOUNTAIN_SHELL; distance++) {
            if (mountainHeight(ix - distance, iz, salt) <= height
                || mountainHeight(ix + distance, iz, salt) <= height
                || mountainHeight(ix, iz - distance, salt) <= height
                || mountainHeight(ix, iz + distance, salt) <= height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans down from one block above the foot to 24 below, clipped to the build limits. It
     * returns the first block with collision whose top lies between centerY - 24 and centerY +
     * 0.751. With centerY = 64.0, full blocks at 65 and 64 are rejected, a full block at 63 (top
     * 64) is accepted, and so is a bottom slab at 64 (top 64.5). Blocks with no collision, such as
     * flowers, are passed over.
     */
    private static BlockPos findSurface(ClientLevel level, int x, int footY, int z, double centerY) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int high = Math.min(level.getMaxBuildHeight() - 1, footY + 1);
        int low = Math.max(level.getMinBuildHeight(), footY - 24);
        for (int y = high; y >= low; y--) {
            mutable.set(x, y, z);
            VoxelShape shape = level.getBlockState(mutable).getCollisionShape(level, mutable);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(Direction.Axis.Y);
            if (!Double.isFinite(top) || top > centerY + 0.751D || top < centerY - 24.0D) continue;
            // The mutable position is reused on each step, so an immutable copy is returned.
            return mutable.immutable();
        }
        return null;
    }

    /**
     * Computes the displaced position and tilt of a captured block: the column is tilted
     * progressively towards its top and the stored collision offsets are applied.
     */
    private static BlockTransform transformAt(TerrainSnapshot snapshot, CapturedBlock block, float progress) {
        Deformation deformation = deformationAt(snapshot, block, progress);
        float vectorF = deformation.dirF;
        float vectorL = deformation.dirL;
        // Inverse of the projection done in prepare: it rotates the local opening direction (f, l)
        // back into world X and Z.
        float dx = snapshot.dirX * vectorF - snapshot.dirZ * vectorL;
        float dz = snapshot.dirZ * vectorF + snapshot.dirX * vectorL;
        float topAngle = deformation.angle;
        float lift = deformation.rise;
        float x = block.pos.getX() + 0.5F;
        // block.pos is the top minus columnDepth, so this always starts at the center of the row-3
        // block, plus the gap lift. The loop then stacks one segment per row above it.
        float y = block.pos.getY() + block.columnDepth - (COLUMN_DEPTH - 1) + 0.5F + lift;
        float z = block.pos.getZ() + 0.5F;

        float effectiveAngle = topAngle * tiltFactor(block.columnDepth);
        // Each segment climbs one block, using the average of the tilts at its two ends, so the
        // column bends like a hinged chain. For the top block, three segments are added. For row
        // 3, none are added.
        for (int layer = COLUMN_DEPTH - 2; layer >= block.columnDepth; layer--) {
            float lowerAngle = topAngle * tiltFactor(layer + 1);
            float upperAngle = topAngle * tiltFactor(layer);
            x += 0.5F * (Mth.sin(lowerAngle) + Mth.sin(upperAngle)) * dx;
            y += 0.5F * (Mth.cos(lowerAngle) + Mth.cos(upperAngle));
            z += 0.5F * (Mth.sin(lowerAngle) + Mth.sin(upperAngle)) * dz;
        }
        Quaternionf rotation =
            effectiveAngle <= 1.0E-4F
                ? new Quaternionf()
                : new Quaternionf().setAngleAxis(effectiveAngle, dz, 0.0F, -dx);
        // Scaling by the envelope fades the stored offsets in and out with the crack. At progress
        // 0.45 the envelope equals edgeFactor, which cancels the division in
        // withCollisionCorrections.
        x += block.collisionX * deformation.envelope;
        y += block.collisionY * deformation.envelope;
        z += block.collisionZ * deformation.envelope;
        return new BlockTransform(
            x, y + REPRINT_EPSILON * deformation.weight, z, rotation, deformation.weight);
    }

    /**
     * Tilt share per row: the top row takes the full angle, and row 3 never rotates.
     */
    private static float tiltFactor(int column) {
        return switch (column) {
            case 0 -> 1.0F;
            case 1 -> 0.58F;
            case 2 -> 0.24F;
            default -> 0.0F;
        };
    }

    /**
     * Combines three parts: a time envelope from the nearest fracture, an opening direction and
     * gap summed over all fractures, and damped shaking waves.
     */
    private static Deformation deformationAt(TerrainSnapshot snapshot, CapturedBlock block, float progress) {
        float f = block.f;
        float l = block.l;
        float hash = block.hash;
        FractureInfluence nearest = nearestFracture(snapshot.fractures, f, l);
        // The crack spreads along its length. A trunk block halfway along opens at 0.055 + 0.0225
        // + hash × 0.014 and is fully open 0.135 later.
        float openAt = nearest.fracture.delay + clamp(nearest.u / nearest.fracture.length) * 0.045F
            + hash * 0.014F;
        // The crack closes from about 0.825 to 0.843 plus 0.145, so every block is shut by about
        // 0.99.
        float closeAt = 0.825F + hash * 0.018F;
        float open = 1.0F - smooth((progress - closeAt) / 0.145F);
        float openWeight = smooth((progress - openAt) / 0.135F);
        float envelope = openWeight * open;

        float dirF = 0.0F;
        float dirL = 0.0F;
        float gap = 0.0F;
        float straightGap = 0.0F;
        float activity = 0.0F;
        for (Fracture fracture : snapshot.fractures) {
            FractureInfluence influence = influenceOn(fracture, f, l);
            // Trunk influence fades out at 2.8 units, and branch influence at 1.55.
            float band = fracture.generation == 0 ? 2.8F : 1.55F;
            float influence01 = 1.0F - smooth(influence.distance / band);
            if (influence01 <= 0.0F) continue;
            float side;
            if (Math.abs(influence.signedDistance) < 1.0E-4F) {
                // A block exactly on the crack line picks its side from its hash, so it still
                // moves to one side.
                side = hash < 0.5F ? -1.0F : 1.0F;
            } else {
                side = influence.signedDistance < 0.0F ? -1.0F : 1.0F;
            }
            float amount = influence01 * fracture.depth * (fracture.generation == 0 ? 1.0F : 0.62F);
            // The opening direction is the crack's normal, signed toward the block's side, so the
            // two sides push apart.
            float openingDirF = -Mth.sin(fracture.angle) * side;
            float openingDirL = Mth.cos(fracture.angle) * side;
            dirF += openingDirF * amount;
            dirL += openingDirL * amount;
            straightGap += influence01 * influence01 * fracture.depth
                * (fracture.generation == 0 ? 0.38F : 0.16F);
            activity = Math.max(activity, influence01);
        }

        float dirLength = Mth.sqrt(dirF * dirF + dirL * dirL);
        float unitDirF = dirLength > 1.0E-4F ? dirF / dirLength : 0.0F;
        float unitDirL = dirLength > 1.0E-4F ? dirL / dirLength : 0.0F;
        // Tilt comes from the summed vector, so opposing fractures cancel. It is capped at 0.38
        // radians.
        float tilt = Math.min(0.38F, dirLength * 0.34F) * envelope;
        gap += Math.min(0.72F, straightGap) * envelope;

        float radial = Mth.sqrt(f * f + l * l);
        // Wave arrival is delayed by radial distance. Primary waves start near 0.018, secondary
        // near 0.145, and the three surface waves near 0.285, 0.44 and 0.595, with amplitude
        // reduced by 1 / (1 + 0.18r).
        float primary = damped(progress - 0.018F - radial * 0.0045F, 96.0F, 49.0F) * 0.024F;
        float secondary = damped(progress - 0.145F - radial * 0.008F, 47.0F, 15.0F) * 0.018F;
        float surface = 0.0F;
        float attenuation = 1.0F / (1.0F + radial * 0.18F);
        for (int wave = 0; wave < 3; wave++) {
            float arrival = 0.285F + wave * 0.155F + radial * (0.021F - wave * 0.002F);
            surface += damped(progress - arrival, 27.0F - wave * 3.0F, 10.5F + wave * 2.0F)
                * (0.075F - wave * 0.012F) * attenuation;
        }
        // Aftershocks near 0.515 and 0.69 only move blocks that a fracture influences.
        float aftershocks =
            damped(progress - 0.515F - hash * 0.025F, 39.0F, 17.0F) * 0.040F * activity
                + damped(progress - 0.690F - hash * 0.018F, 44.0F, 20.0F) * 0.028F * activity;
        // Multiplying by open stops the shaking once the crack closes. The sine terms can be
        // negative, which is why the gap is later clamped at zero.
        float chaos = open * ((primary + secondary + surface) * activity + aftershocks);

        float edgeFactor = block.edgeFactor;
        gap = (gap + chaos) * edgeFactor;
        tilt *= edgeFactor;
        envelope *= edgeFactor;

        // The re-print offset is added after this scale.
        gap = Math.max(0.0F, gap * snapshot.worldScale);
        // Weight drives culling and the small lift. It can exceed 1: a gap of 0.01 alone gives a
        // weight of 0.2.
        float weight = Math.max(activity * envelope, Math.max(tilt * 4.0F, gap * 20.0F));
        return new Deformation(unitDirF, unitDirL, tilt, gap, envelope, weight);
    }

    /**
     * Builds one straight trunk, centered on the snapshot center, with a length from 6.2 to 7.6
     * and a random heading. It then adds 2 or 3 shorter, curved branches that start on the trunk
     * and open later.
     */
    private static List<Fracture> buildFractures(int salt) {
        float mainAngle = hash(salt, 2000) * (float) Math.PI * 2.0F;
        float mainLength = 6.2F + hash(salt, 2001) * 1.4F;
        float mainDx = Mth.cos(mainAngle);
        float mainDl = Mth.sin(mainAngle);
        List<Fracture> fractures = new ArrayList<>(4);
        Fracture trunk = new Fracture(
            0,
            -mainDx * mainLength * 0.5F,
            -mainDl * mainLength * 0.5F,
            mainAngle,
            mainLength,
            0.32F,
            1.0F,
            0.055F,
            0.0F,
            salt + 2100,
            0);
        fractures.add(trunk);

        int branchCount = 2 + (hash(salt, 2002) >= 0.5F ? 1 : 0);
        for (int i = 0; i < branchCount; i++) {
            // The branches are spread from 0.30 to 0.70 along the trunk. Two branches sit at 0.30
            // and 0.70, and three at 0.30, 0.50 and 0.70, each jittered by ±0.04. branchCount is
            // at least 2, so the divisor is never zero.
            float along =
                0.30F
                    + i * (0.40F / (branchCount - 1))
                    + (hash(salt, 2010 + i * 41) - 0.5F) * 0.08F;
            float[] origin = pointOn(trunk, along);
            float side = hash(salt, 2011 + i * 43) < 0.5F ? -1.0F : 1.0F;
            // Each branch leaves the trunk on a random side, at 0.70 to 1.80 radians from the
            // trunk heading, plus ±0.15 radians of jitter.
            float angle =
                mainAngle
                    + side * (0.70F + hash(salt, 2012 + i * 47) * 1.10F)
                    + (hash(salt, 2013 + i * 53) - 0.5F) * 0.30F;
            fractures.add(
                new Fracture(
                    fractures.size(),
                    origin[0],
                    origin[1],
                    angle,
                    1.35F + hash(salt, 2014 + i * 59) * 1.60F,
                    0.16F + hash(salt, 2015 + i * 61) * 0.09F,
                    0.38F + hash(salt, 2016 + i * 67) * 0.34F,
                    0.100F + i * 0.035F + hash(salt, 2017 + i * 71) * 0.025F,
                    (hash(salt, 2018 + i * 73) - 0.5F) * 0.38F,
                    salt + 2200 + i * 101,
                    1));
        }
        return List.copyOf(fractures);
    }

    /**
     * Samples every block at a fixed point of the animation, pushes overlapping oriented boxes
     * apart over twelve passes and stores the resulting offsets per block.
     */
    private static TerrainSnapshot withCollisionCorrections(TerrainSnapshot source) {
        int count = source.blocks.size();
        BlockTransform[] idealTransforms = new BlockTransform[count];
        CollisionBox[] colliders = new CollisionBox[count];
        for (int i = 0; i < count; i++) {
            // Progress 0.45 falls after the latest possible full opening (about 0.254 + 0.135) and
            // before closing begins (0.825). Every envelope there therefore equals the block's
            // edgeFactor.
            idealTransforms[i] = transformAt(source, source.blocks.get(i), 0.45F);
            colliders[i] = new CollisionBox(idealTransforms[i]);
        }

        for (int pass = 0; pass < 12; pass++) {
            for (int i = 0; i < count; i++) {
                CapturedBlock first = source.blocks.get(i);
                // Blocks that do not move at the sample point take no part in the collision
                // passes.
                if (idealTransforms[i].weight <= 1.0E-4F) continue;
                for (int j = i + 1; j < count; j++) {
                    if (idealTransforms[j].weight <= 1.0E-4F) continue;
                    CapturedBlock second = source.blocks.get(j);
                    // A cheap check in local units skips pairs that are too far apart to overlap
                    // before running the full box test.
                    if (Math.abs(first.f - second.f) > 1.60F
                        || Math.abs(first.l - second.l) > 1.60F) {
                        continue;
                    }
                    Overlap overlap = collisionOverlap(colliders[i], colliders[j]);
                    // Overlaps shallower than 0.08 are tolerated.
                    if (overlap == null || overlap.depth < 0.080F) continue;

                    // Row-3 blocks are fixed, and other blocks move in proportion to their
                    // edgeFactor. A pair where both blocks are fixed is left overlapping.
                    float firstMobility = first.columnDepth == 3 ? 0.0F : first.edgeFactor;
                    float secondMobility = second.columnDepth == 3 ? 0.0F : second.edgeFactor;
                    float totalMobility = firstMobility + secondMobility;
                    if (totalMobility <= 0.0F) continue;
                    // Each pair moves at most 0.1 per pass, split by mobility. For example,
                    // mobilities of 1 and 0 send the whole push to the first block.
                    float push = Math.min(0.100F, overlap.depth + 0.0001F);
                    colliders[i].move(
                        -overlap.axis.x * push * firstMobility / totalMobility,
                        -overlap.axis.y * push * firstMobility / totalMobility,
                        -overlap.axis.z * push * firstMobility / totalMobility);
                    colliders[j].move(
                        overlap.axis.x * push * secondMobility / totalMobility,
                        overlap.axis.y * push * secondMobility / totalMobility,
                        overlap.axis.z * push * secondMobility / totalMobility);
                }
            }
        }

        List<CapturedBlock> corrected = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            CapturedBlock block = source.blocks.get(i);
            corrected.add(
                new CapturedBlock(
                    block.pos,
                    block.state,
                    block.modelData,
                    block.light,
                    block.f,
                    block.l,
                    block.hash,
                    block.columnDepth,
                    block.edgeFactor,
                    (colliders[i].x - idealTransforms[i].x) / block.edgeFactor,
                    (colliders[i].y - idealTransforms[i].y) / block.edgeFactor,
                    (colliders[i].z - idealTransforms[i].z) / block.edgeFactor));
        }
        return new TerrainSnapshot(
            source.level,
            source.x,
            source.y,
            source.z,
            source.dirX,
            source.dirZ,
            source.worldScale,
            source.salt,
            List.copyOf(corrected),
            source.fractures);
    }

    /**
     * Separating-axis test for two unit cubes. It checks 3 + 3 face normals and up to 9 edge cross
     * products, and returns null as soon as any axis separates them. Otherwise it returns the axis
     * with the smallest penetration.
     */
    private static Overlap collisionOverlap(CollisionBox first, CollisionBox second) {
        Vector3f between = new Vector3f(second.x - first.x, second.y - first.y, second.z - first.z);
        float minimum = Float.MAX_VALUE;
        Vector3f bestAxis = null;

        for (int i = 0; i < 3; i++) {
            Overlap overlap = penetrationAxis(first, second, between, first.axes[i], minimum, bestAxis);
            if (overlap == null) return null;
            minimum = overlap.depth;
            bestAxis = overlap.axis;
            overlap = penetrationAxis(first, second, between, second.axes[i], minimum, bestAxis);
            if (overlap == null) return null;
            minimum = overlap.depth;
            bestAxis = overlap.axis;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                Vector3f edgeAxis = new Vector3f(first.axes[i]).cross(second.axes[j]);
                // Parallel edges give a zero cross product, which carries no information and is
                // skipped.
                if (edgeAxis.lengthSquared() < 1.0E-8F) continue;
                edgeAxis.normalize();
                Overlap overlap = penetrationAxis(first, second, between, edgeAxis, minimum, bestAxis);
                if (overlap == null) return null;
                minimum = overlap.depth;
                bestAxis = overlap.axis;
            }
        }
        return bestAxis == null ? null : new Overlap(minimum, bestAxis);
    }

    /**
     * Each cube's half-extent along an axis is 0.5 times the sum of the absolute dot products with
     * its own unit axes. Depth is the two radii minus the projected center distance. A depth that
     * is not smaller than the current minimum keeps the earlier axis.
     */
    private static Overlap penetrationAxis(
        CollisionBox first,
        CollisionBox second,
        Vector3f between,
        Vector3f axis,
        float currentMinimum,
        Vector3f currentAxis
    ) {
        float firstProjection =
            0.5F * (Math.abs(first.axes[0].dot(axis))
                + Math.abs(first.axes[1].dot(axis))
                + Math.abs(first.axes[2].dot(axis)));
        float secondProjection =
            0.5F * (Math.abs(second.axes[0].dot(axis))
                + Math.abs(second.axes[1].dot(axis))
                + Math.abs(second.axes[2].dot(axis)));
        float centerDistance = between.dot(axis);
        float depth = firstProjection + secondProjection - Math.abs(centerDistance);
        if (depth <= 1.0E-5F) return null;
        if (depth >= currentMinimum) return new Overlap(currentMinimum, currentAxis);

        // The axis is flipped when needed so it points from the first box toward the second, which
        // the caller depends on when it pushes them in opposite directions.
        Vector3f pushAxis =
            centerDistance < 0.0F ? new Vector3f(axis).negate() : new Vector3f(axis);
        return new Overlap(depth, pushAxis);
    }

    /**
     * Returns the local point at a fraction along a fracture. The sideways arch follows sin(π ×
     * along), so it is zero at both ends. With along 0.5 and curvature 0.19, the point sits 0.19
     * to the side.
     */
    private static float[] pointOn(Fracture fracture, float along) {
        float distance = fracture.length * along;
        float arch = Mth.sin(along * (float) Math.PI) * fracture.curvature;
        float dx = Mth.cos(fracture.angle);
        float dl = Mth.sin(fracture.angle);
        return new float[] {
            fracture.startF + dx * distance - dl * arch,
            fracture.startL + dl * distance + dx * arch
        };
    }

    /**
     * Subtracting the width favours wider cracks at equal distance. buildFractures always adds the
     * trunk, so for snapshots here the result is not null.
     */
    private static FractureInfluence nearestFracture(
        List<Fracture> fractures,
        float f,
        float l
    ) {
        FractureInfluence best = null;
        float bestScore = Float.MAX_VALUE;
        for (Fracture fracture : fractures) {
            FractureInfluence influence = influenceOn(fracture, f, l);
            float score = influence.distance - influence.width;
            if (score < bestScore) {
                best = influence;
                bestScore = score;
            }
        }
        return best;
    }

    private static FractureInfluence influenceOn(Fracture fracture, float f, float l) {
        float dx = Mth.cos(fracture.angle);
        float dl = Mth.sin(fracture.angle);
        float relativeF = f - fracture.startF;
        float relativeL = l - fracture.startL;
        // Projects the point onto the fracture and clamps it to the segment. Past either end, the
        // overshoot is added into the distance, so the falloff is rounded at the tips.
        float alongRaw = relativeF * dx + relativeL * dl;
        float along = Mth.clamp(alongRaw, 0.0F, fracture.length);
        float arch = Mth.sin(along / fracture.length * (float) Math.PI) * fracture.curvature;
        float signed = -relativeF * dl + relativeL * dx - arch;
        float endDistance = Math.abs(alongRaw - along);
        float distance = Mth.sqrt(signed * signed + endDistance * endDistance);
        // Width tapers from 0.64 at the ends to 1.0 in the middle, then varies by a noise factor
        // from 0.80 to 1.16, with a floor of 0.055.
        float width =
            fracture.width * (0.64F + 0.36F * Mth.sin(along / fracture.length * (float) Math.PI))
                * (0.80F + 0.36F * noise1(along * 2.15F, fracture.seed));
        width = Math.max(0.055F, width);
        boolean inside = alongRaw >= 0.0F && alongRaw <= fracture.length && Math.abs(signed) < width;
        return new FractureInfluence(fracture, along, signed, distance, width, inside);
    }

    /** Elliptical falloff with a skewed, noisy border. */
    private static float edgeFactor(float f, float l, int salt) {
        float rotatedF = f + 0.26F * l;
        float rotatedL = l - 0.19F * f;
        float ellipse = Mth.sqrt(
            (rotatedF / 5.25F) * (rotatedF / 5.25F) + (rotatedL / 4.75F) * (rotatedL / 4.75F));
        float irregular = 1.0F
            + 0.16F * (noise1(f * 0.57F + l * 0.31F, salt + 3100) - 0.5F)
            + 0.06F * Mth.sin(f * 0.83F - l * 0.47F);
        float ratio = ellipse / irregular;
        return 1.0F - smooth((ratio - 0.52F) / 0.30F);
    }

    /**
     * One-dimensional value noise: hashes at whole-number cells are blended with smoothstep, so
     * the output stays between 0 and 1.
     */
    private static float noise1(float value, int seed) {
        int cell = Mth.floor(value);
        float t = smooth(value - cell);
        float a = hash(seed, cell * 73856093);
        float b = hash(seed, (cell + 1) * 73856093);
        return a + (b - a) * t;
    }

    /**
     * Integer mixing whose low 16 bits are mapped to 0 to 1 inclusive, so 1.0 is a possible
     * result.
     */
    private static float hash(int salt, int value) {
        int state = salt ^ value * 73244475;
        state ^= state >>> 16;
        state *= 73244475;
        state ^= state >>> 16;
        return (state & 0xFFFF) / 65535.0F;
    }

    /**
     * Zero before the arrival time, then a sine decaying exponentially. At time 0.1 with frequency
     * 27 and decay 10.5, sin(2.7) × e^-1.05 gives about 0.15.
     */
    private static float damped(float time, float frequency, float decay) {
        return time <= 0.0F ? 0.0F : Mth.sin(time * frequency) * (float) Math.exp(-time * decay);
    }

    /**
     * Smoothstep on the clamped input. For example, 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        value = clamp(value);
        return value * value * (3.0F - 2.0F * value);
    }

    private static float clamp(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Flooring sends -0.5 to -1, so keys do not merge across zero.
     */
    private static SnapshotKey key(double x, double y, double z, int salt) {
        return new SnapshotKey(Mth.floor(x), Mth.floor(y), Mth.floor(z), salt);
    }

    /**
     * An oriented unit cube whose center is moved during the passes. The axes keep the rotation
     * from the sampled transform, and the half-extent of 0.5 is assumed in penetrationAxis.
     */
    private static final class CollisionBox {
        float x;
        float y;
        float z;
        final Vector3f[] axes;

        CollisionBox(BlockTransform transform) {
            this.x = transform.x;
            this.y = transform.y;
            this.z = transform.z;
            this.axes = new Vector3f[] {
                new Vector3f(1.0F, 0.0F, 0.0F).rotate(transform.rotation),
                new Vector3f(0.0F, 1.0F, 0.0F).rotate(transform.rotation),
                new Vector3f(0.0F, 0.0F, 1.0F).rotate(transform.rotation)
            };
        }

        void move(float dx, float dy, float dz) {
            this.x += dx;
            this.y += dy;
            this.z += dz;
        }
    }

    private record SnapshotKey(int x, int y, int z, int salt) {}

    /**
     * f and l are local survey-frame coordinates in scaled units, and columnDepth is the row
     * counted from the top. The collision fields hold offsets already divided by edgeFactor.
     */
    private record CapturedBlock(
        BlockPos pos,
        BlockState state,
        ModelData modelData,
        int light,
        float f,
        float l,
        float hash,
        int columnDepth,
        float edgeFactor,
        float collisionX,
        float collisionY,
        float collisionZ
    ) {}

    private record TerrainSnapshot(
        ClientLevel level,
        double x,
        double y,
        double z,
        float dirX,
        float dirZ,
        float worldScale,
        int salt,
        List<CapturedBlock> blocks,
        List<Fracture> fractures
    ) {}

    private record BlockTemplate(BlockState state, ModelData modelData, int light) {}

    /**
     * The layer counts up from the mountain base. ix and iz are grid steps of MOUNTAIN_SCALE from
     * the center.
     */
    private record MountainBlock(int ix, int iz, int layer, BlockTemplate template) {}

    private record MountainPlant(int ix, int iz, int height, BlockTemplate template) {}

    private record MountainSnapshot(
        ClientLevel level,
        double x,
        double baseY,
        double z,
        List<MountainBlock> blocks,
        List<MountainPlant> plants
    ) {}

    private record Fracture(
        int id,
        float startF,
        float startL,
        float angle,
        float length,
        float width,
        float depth,
        float delay,
        float curvature,
        int seed,
        int generation
    ) {}

    /**
     * u is the clamped position along the fracture. signedDistance is measured from the arched
     * centre line, and its sign decides the side.
     */
    private record FractureInfluence(
        Fracture fracture,
        float u,
        float signedDistance,
        float distance,
        float width,
        boolean inside
    ) {}

    /**
     * axis points from the first box toward the second.
     */
    private record Overlap(float depth, Vector3f axis) {}

    /**
     * angle is the top-row tilt in radians, and rise is the vertical gap lift. envelope is the
     * crack opening, with edge fade, that scales the collision offsets.
     */
    private record Deformation(
        float dirF,
        float dirL,
        float angle,
        float rise,
        float envelope,
        float weight
    ) {}

    private record BlockTransform(
        float x,
        float y,
        float z,
        Quaternionf rotation,
        float weight
    ) {}
}
