/*
 * Gives blocks that are ores or hold fluid an x-ray view within a sphere around the player, sized
 * by the Miner's Eye level on the worn helmet. Each client tick, onClientTickPost reads that
 * level, sets the shared volatile anchor, radius and level fields, and takes one or both of two
 * paths. It marks chunk sections dirty so the vanilla section rebuild can use isPosInSphere and
 * isPreservedBlock. It also rescans nearby blocks into an immutable list of cubes that are ores or
 * fluids. onRenderLevelStage reads that list on each frame and draws the cubes with depth testing
 * off. disableXray resets all this state when the helmet, player or level goes away.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dalleto.util.DeepEnchant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side capability core for Miner's Eye.
 *
 * This class exposes two modes:
 *
 * 1) Vanilla mesh path: used only if no Sodium-like renderer is loaded and the vanilla section compiler was observed.
 * 2) Fallback overlay path: builds a small list of visible/sphere-limited cubes and renders them
 *    on AFTER_PARTICLES. The list is bounded and face-culled.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class MinersEyeClientXray {
    /**
     * Cap on the sphere radius; computeRadiusForLevel grows the radius by 6 blocks per level until
     * it reaches this value.
     */
    public static final int MAX_RADIUS_BLOCKS = 30;
    public static final int FADED_SHELL_ALPHA = 62;

    /**
     * Cached once because Direction.values() builds a new array on every call, and the face loops
     * run for every scanned block.
     */
    private static final Direction[] DIRS = Direction.values();
    /**
     * Ore test result per Block, filled lazily by isOreBlock; onTagsUpdated clears it because tag
     * membership decides most answers.
     */
    private static final Map<Block, Boolean> ORE_BLOCK_CACHE = new ConcurrentHashMap<>(512);

    /**
     * Mod-detection result; it only becomes final once modCheckDone is true, so a failed early
     * check is retried on the next call.
     */
    private static volatile boolean sodiumLikeDetected = false;
    private static volatile boolean modCheckDone = false;
    /**
     * Set from outside through markVanillaSectionCompilerSeen; while it is false,
     * shouldUseOverlayFallback treats the vanilla mesh path as unavailable.
     */
    private static volatile boolean vanillaCompilerSeen = false;

    /**
     * Volatile because the tick handler writes these and they are read from other threads, such as
     * the section rebuild calling isPosInSphere; activeRadiusSq of zero means no sphere.
     */
    private static volatile int activeLevel = 0;
    private static volatile int activeRadius = 0;
    private static volatile int activeRadiusSq = 0;
    private static volatile int anchorX = 0;
    private static volatile int anchorY = 0;
    private static volatile int anchorZ = 0;
    private static volatile String activeDimension = "";

    /**
     * Eye position and radius from the last time sections were marked dirty. NaN means nothing has
     * been marked yet, which forces a full-sphere mark on the next tick.
     */
    private static double lastBakedX = Double.NaN;
    private static double lastBakedY = Double.NaN;
    private static double lastBakedZ = Double.NaN;
    private static int lastBakedRadius = 0;

    /**
     * One cube to draw: its block position, the state captured at scan time, a six-bit mask of
     * exposed faces indexed by Direction ordinal, whether it draws as fluid, and its squared
     * distance from the anchor, used to trim the list.
     */
    private record FallbackEntry(int x, int y, int z, BlockState state, byte faceMask, boolean fluid, int distSq) {}

    /**
     * Replaced as a whole and never changed in place, so the render thread can read one consistent
     * list while the tick thread builds the next one.
     */
    private static volatile List<FallbackEntry> fallbackEntries = List.of();
    /**
     * Ticks left before a forced rescan, so the list also picks up block changes while the player
     * stands still.
     */
    private static int fallbackScanCooldown = 0;
    private static double lastScanX = Double.NaN;
    private static double lastScanY = Double.NaN;
    private static double lastScanZ = Double.NaN;
    private static int lastScanRadius = 0;

    private static RenderType xraySeeThroughType;

    private MinersEyeClientXray() {}

    public static void markVanillaSectionCompilerSeen() {
        vanillaCompilerSeen = true;
    }

    /**
     * Asks ModList once and caches the answer. If ModList is not ready yet (null) or throws, the
     * answer stays false and modCheckDone stays unset, so the check runs again later.
     */
    public static boolean isSodiumLikeLoaded() {
        if (!modCheckDone) {
            try {
                ModList ml = ModList.get();
                if (ml != null) {
                    sodiumLikeDetected = ml.isLoaded("sodium") || ml.isLoaded("embeddium") || ml.isLoaded("rubidium");
                    modCheckDone = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return sodiumLikeDetected;
    }

    /**
     * True whenever x-ray is on and no Sodium-like renderer is loaded. When the vanilla compiler
     * has not been seen, this and shouldUseOverlayFallback can both be true.
     */
    public static boolean isVanillaMeshXrayActive() {
        return activeLevel > 0 && activeRadius > 0 && !isSodiumLikeLoaded();
    }

    public static boolean shouldUseOverlayFallback() {
        return activeLevel > 0 && activeRadius > 0 && (isSodiumLikeLoaded() || !vanillaCompilerSeen);
    }

    /**
     * Example: level 1 gives 6, level 4 gives 24, level 5 and above give the 30 cap, and zero or
     * negative gives 0, which disables x-ray.
     */
    public static int computeRadiusForLevel(int level) {
        if (level <= 0) return 0;
        return Math.min(MAX_RADIUS_BLOCKS, 6 * level);
    }

    public static boolean isPosInSphere(BlockPos pos) {
        return isPosInSphere(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Reads activeRadiusSq once, so one call sees a single radius even if a tick updates it at the
     * same time. Example: anchor (0,64,0), radius 6, rSq 36; position (3,68,2) gives 9+16+4=29,
     * which is inside.
     */
    public static boolean isPosInSphere(int x, int y, int z) {
        int rSq = activeRadiusSq;
        if (rSq <= 0) return false;
        int dx = x - anchorX;
        int dy = y - anchorY;
        int dz = z - anchorZ;
        return dx * dx + dy * dy + dz * dz <= rSq;
    }

    /**
     * A state counts as kept if it holds any fluid, including a waterlogged block, or if it passes
     * the ore test; air never counts.
     */
    public static boolean isPreservedBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return true;
        return isOreBlock(state);
    }

    public static boolean isOreBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        Block block = state.getBlock();
        Boolean cached = ORE_BLOCK_CACHE.get(block);
        if (cached != null) return cached;
        boolean result = computeIsOreBlock(state, block);
        ORE_BLOCK_CACHE.put(block, result);
        return result;
    }

    /**
     * Checks ancient debris first, then ore and raw-storage tags, then a name test on the registry
     * path for blocks that lack those tags. For example, "deepslate_iron_ore" matches by suffix
     * and "raw_iron_block" matches by its raw_ prefix and _block suffix.
     */
    private static boolean computeIsOreBlock(BlockState state, Block block) {
        if (block == Blocks.ANCIENT_DEBRIS) return true;
        if (state.is(Tags.Blocks.ORES)
                || state.is(BlockTags.COAL_ORES)
                || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.COPPER_ORES)
                || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.REDSTONE_ORES)
                || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.EMERALD_ORES)
                || state.is(Tags.Blocks.STORAGE_BLOCKS_RAW_COPPER)
                || state.is(Tags.Blocks.STORAGE_BLOCKS_RAW_IRON)
                || state.is(Tags.Blocks.STORAGE_BLOCKS_RAW_GOLD)) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        if (key == null) return false;
        String path = key.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("_ore")
                || path.startsWith("ore_")
                || path.contains("_ore_")
                || path.endsWith("_ores")
                || path.contains("ancient_debris")
                || (path.startsWith("raw_") && path.endsWith("_block"));
    }

    /**
     * A face counts as exposed when the neighbour is air, or when it does not occlude and holds no
     * fluid; a neighbour that is only fluid does not expose the block.
     */
    public static boolean hasExposedCaveSurface(BlockAndTintGetter region, BlockPos pos) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (Direction d : DIRS) {
            mpos.setWithOffset(pos, d);
            BlockState nb = region.getBlockState(mpos);
            if (nb.isAir() || !nb.canOcclude() && nb.getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        ORE_BLOCK_CACHE.clear();
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // A dead, absent or spectating player turns x-ray off, but only when it was on, so the
        // dirty-marking in disableXray runs once and not on every tick.
        if (player == null || level == null || !player.isAlive() || player.isSpectator()) {
            if (activeLevel != 0) disableXray(mc);
            return;
        }

        int lvl = readHelmetMinersEyeLevel(player);
        if (lvl <= 0) {
            if (activeLevel != 0) {
                disableXray(mc);
            }
            return;
        }

        int radius = computeRadiusForLevel(lvl);
        String dim = level.dimension().location().toString();
        double eyeX = player.getX();
        double eyeY = player.getEyeY();
        double eyeZ = player.getZ();
        // Both flags are computed before activeLevel is overwritten below. A transition from off
        // to on shows up as radiusChanged because activeLevel is still 0 at this point.
        boolean dimChanged = !dim.equals(activeDimension);
        boolean radiusChanged = radius != activeRadius || activeLevel == 0;

        activeDimension = dim;
        activeLevel = lvl;

        if (!isSodiumLikeLoaded()) {
            // A NaN baked position turns into the largest distance, so the first tick after
            // enabling always passes the 9.0 test (3 blocks of movement).
            double movedSq = Double.isNaN(lastBakedX) ? Double.MAX_VALUE
                    : sq(eyeX - lastBakedX) + sq(eyeY - lastBakedY) + sq(eyeZ - lastBakedZ);
            // Only dirty sections when the dimension, radius or position changed enough.
            if (dimChanged || radiusChanged || movedSq >= 9.0D) {
                // Saves the previous bake so the right region can be marked dirty after the anchor
                // moves.
                double oldX = lastBakedX;
                double oldY = lastBakedY;
                double oldZ = lastBakedZ;
                int oldR = lastBakedRadius;
                anchorX = (int) Math.floor(eyeX);
                anchorY = (int) Math.floor(eyeY);
                anchorZ = (int) Math.floor(eyeZ);
                activeRadius = radius;
                activeRadiusSq = radius * radius;
                lastBakedX = eyeX;
                lastBakedY = eyeY;
                lastBakedZ = eyeZ;
                lastBakedRadius = radius;
                // On the first bake or a dimension change, the whole new sphere plus 2 blocks of
                // margin is rebuilt. A radius change rebuilds the larger of the two radii around
                // the old centre. Plain movement only rebuilds sections near either sphere's
                // surface.
                if (dimChanged || Double.isNaN(oldX) || oldR <= 0) {
                    markSphereSectionsDirty(mc, anchorX, anchorY, anchorZ, radius + 2);
                } else if (oldR != radius) {
                    markSphereSectionsDirty(mc, (int) Math.floor(oldX), (int) Math.floor(oldY), (int) Math.floor(oldZ), Math.max(oldR, radius) + 2);
                } else {
                    markShellTransitionDirty(mc, oldX, oldY, oldZ, eyeX, eyeY, eyeZ, radius);
                }
            }
        }

        if (shouldUseOverlayFallback()) {
            // The anchor follows the player on every tick here, without the 3-block threshold of
            // the mesh path, because the overlay is rebuilt from the list and not from compiled
            // sections.
            anchorX = (int) Math.floor(eyeX);
            anchorY = (int) Math.floor(eyeY);
            anchorZ = (int) Math.floor(eyeZ);
            activeRadius = radius;
            activeRadiusSq = radius * radius;
            if (fallbackScanCooldown > 0) fallbackScanCooldown--;
            double scanMovedSq = Double.isNaN(lastScanX) ? Double.MAX_VALUE
                    : sq(eyeX - lastScanX) + sq(eyeY - lastScanY) + sq(eyeZ - lastScanZ);
            // Rescans on a dimension or radius change, on movement of 2.5 blocks or more (6.25
            // squared), or every 8 ticks when no other trigger fires.
            if (dimChanged || radius != lastScanRadius || scanMovedSq >= 6.25D || fallbackScanCooldown <= 0) {
                fallbackScanCooldown = 8;
                lastScanX = eyeX;
                lastScanY = eyeY;
                lastScanZ = eyeZ;
                lastScanRadius = radius;
                rebuildFallbackEntries(level, anchorX, anchorY, anchorZ, radius);
            }
        } else if (!fallbackEntries.isEmpty()) {
            fallbackEntries = List.of();
        }
    }

    /**
     * Copies the old anchor and radius before zeroing them, because the old sphere's sections must
     * be rebuilt without x-ray. Setting lastScanX to NaN alone is enough to force a rescan, since
     * only X is checked for NaN.
     */
    private static void disableXray(Minecraft mc) {
        int prevX = anchorX;
        int prevY = anchorY;
        int prevZ = anchorZ;
        int prevR = activeRadius;
        activeLevel = 0;
        activeRadius = 0;
        activeRadiusSq = 0;
        lastBakedX = Double.NaN;
        lastBakedY = Double.NaN;
        lastBakedZ = Double.NaN;
        lastBakedRadius = 0;
        lastScanX = Double.NaN;
        lastScanRadius = 0;
        fallbackEntries = List.of();
        if (prevR > 0 && mc != null && mc.level != null && !isSodiumLikeLoaded()) {
            markSphereSectionsDirty(mc, prevX, prevY, prevZ, prevR + 2);
        }
    }

    /**
     * Looks up the enchantment by id on each call and returns 0 when the helmet slot is empty or
     * the id does not resolve.
     */
    private static int readHelmetMinersEyeLevel(LocalPlayer player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (helmet == null || helmet.isEmpty()) return 0;
        Enchantment ench = DeepEnchant.byId("deep_lucky_block:miners_eye");
        if (ench == null) return 0;
        return DeepEnchant.getLevel(helmet, ench);
    }

    /**
     * Turns the block-space cube around (cx,cy,cz) into section coordinates with >>4, which rounds
     * down for negative values too. The section Y range is clamped to the level, and its max
     * section is exclusive. A section is marked when its centre lies within rad+14 of the centre;
     * 14 covers the half-diagonal of a 16-block section (about 13.9). Example: cx=100, rad=8 gives
     * section X from 92>>4=5 to 108>>4=6.
     */
    private static void markSphereSectionsDirty(Minecraft mc, int cx, int cy, int cz, int rad) {
        if (mc.levelRenderer == null || mc.level == null) return;
        int minSx = (cx - rad) >> 4;
        int maxSx = (cx + rad) >> 4;
        int minSy = Math.max(mc.level.getMinSection(), (cy - rad) >> 4);
        int maxSy = Math.min(mc.level.getMaxSection() - 1, (cy + rad) >> 4);
        int minSz = (cz - rad) >> 4;
        int maxSz = (cz + rad) >> 4;
        double maxDistSq = sq(rad + 14.0D);
        for (int sx = minSx; sx <= maxSx; sx++) {
            double scx = (sx << 4) + 8.0D;
            for (int sy = minSy; sy <= maxSy; sy++) {
                double scy = (sy << 4) + 8.0D;
                for (int sz = minSz; sz <= maxSz; sz++) {
                    double scz = (sz << 4) + 8.0D;
                    if (sq(scx - cx) + sq(scy - cy) + sq(scz - cz) <= maxDistSq) {
                        mc.levelRenderer.setSectionDirty(sx, sy, sz);
                    }
                }
            }
        }
    }

    /**
     * Covers the bounding box of both spheres. It only marks sections whose centres lie within 15
     * blocks of either sphere's surface, because sections deep inside both spheres, or outside
     * both, look the same before and after the move. Example: rad 30 gives a band from 15 to 45
     * blocks; rad 6 clamps the inner edge to 0, so every section within 21 blocks is marked.
     */
    private static void markShellTransitionDirty(Minecraft mc, double oldX, double oldY, double oldZ,
                                                 double newX, double newY, double newZ, int rad) {
        if (mc.levelRenderer == null || mc.level == null) return;
        int minX = (int) Math.floor(Math.min(oldX, newX)) - rad - 2;
        int maxX = (int) Math.floor(Math.max(oldX, newX)) + rad + 2;
        int minY = (int) Math.floor(Math.min(oldY, newY)) - rad - 2;
        int maxY = (int) Math.floor(Math.max(oldY, newY)) + rad + 2;
        int minZ = (int) Math.floor(Math.min(oldZ, newZ)) - rad - 2;
        int maxZ = (int) Math.floor(Math.max(oldZ, newZ)) + rad + 2;
        int minSx = minX >> 4;
        int maxSx = maxX >> 4;
        int minSy = Math.max(mc.level.getMinSection(), minY >> 4);
        int maxSy = Math.min(mc.level.getMaxSection() - 1, maxY >> 4);
        int minSz = minZ >> 4;
        int maxSz = maxZ >> 4;
        double innerBand = Math.max(0.0D, rad - 15.0D);
        double outerBand = rad + 15.0D;
        double innerSq = innerBand * innerBand;
        double outerSq = outerBand * outerBand;
        for (int sx = minSx; sx <= maxSx; sx++) {
            double scx = (sx << 4) + 8.0D;
            for (int sy = minSy; sy <= maxSy; sy++) {
                double scy = (sy << 4) + 8.0D;
                for (int sz = minSz; sz <= maxSz; sz++) {
                    double scz = (sz << 4) + 8.0D;
                    double dOld = sq(scx - oldX) + sq(scy - oldY) + sq(scz - oldZ);
                    double dNew = sq(scx - newX) + sq(scy - newY) + sq(scz - newZ);
                    boolean onOldShell = dOld >= innerSq && dOld <= outerSq;
                    boolean onNewShell = dNew >= innerSq && dNew <= outerSq;
                    if (onOldShell || onNewShell) {
                        mc.levelRenderer.setSectionDirty(sx, sy, sz);
                    }
                }
            }
        }
    }

    /**
     * Walks only loaded chunks and sections that intersect the sphere, with Y clamped to build
     * height. Sections with only air, or whose palette has no kept state, are skipped. Distances
     * are pruned in steps (dy², then dy²+dz²) so whole rows are skipped early.
     */
    private static void rebuildFallbackEntries(ClientLevel level, int cx, int cy, int cz, int rad) {
        int rSq = rad * rad;
        int minX = cx - rad;
        int maxX = cx + rad;
        int minY = Math.max(level.getMinBuildHeight(), cy - rad);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, cy + rad);
        int minZ = cz - rad;
        int maxZ = cz + rad;
        int minCx = minX >> 4;
        int maxCx = maxX >> 4;
        int minCz = minZ >> 4;
        int maxCz = maxZ >> 4;
        int minSecY = minY >> 4;
        int maxSecY = maxY >> 4;

        List<FallbackEntry> found = new ArrayList<>(512);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int chunkX = minCx; chunkX <= maxCx; chunkX++) {
            for (int chunkZ = minCz; chunkZ <= maxCz; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                ChunkAccess chunk = level.getChunk(chunkX, chunkZ);
                LevelChunkSection[] sections = chunk.getSections();
                int xStart = Math.max(minX, chunkX << 4);
                int xEnd = Math.min(maxX, (chunkX << 4) + 15);
                int zStart = Math.max(minZ, chunkZ << 4);
                int zEnd = Math.min(maxZ, (chunkZ << 4) + 15);

                for (int secY = minSecY; secY <= maxSecY; secY++) {
                    int secIdx = level.getSectionIndexFromSectionY(secY);
                    // Guards against section Y values that fall outside this chunk's section
                    // array.
                    if (secIdx < 0 || secIdx >= sections.length) continue;
                    LevelChunkSection sec = sections[secIdx];
                    if (sec == null || sec.hasOnlyAir() || !sec.maybeHas(MinersEyeClientXray::isPreservedBlock)) continue;

                    int yStart = Math.max(minY, secY << 4);
                    int yEnd = Math.min(maxY, (secY << 4) + 15);

                    for (int y = yStart; y <= yEnd; y++) {
                        int dy = y - cy;
                        int dy2 = dy * dy;
                        if (dy2 > rSq) continue;
                        for (int z = zStart; z <= zEnd; z++) {
                            int dz = z - cz;
                            int dyz2 = dy2 + dz * dz;
                            if (dyz2 > rSq) continue;
                            for (int x = xStart; x <= xEnd; x++) {
                                int dx = x - cx;
                                int distSq = dyz2 + dx * dx;
                                if (distSq > rSq) continue;
                                BlockState st = sec.getBlockState(x & 15, y & 15, z & 15);
                                if (!isPreservedBlock(st)) continue;
                                // A waterlogged ore is drawn as its block, not as fluid, because
                                // the ore test takes priority here.
                                boolean isFluid = !st.getFluidState().isEmpty() && !isOreBlock(st);
                                byte mask = computeVisibleFaces(level, mpos, x, y, z, st, isFluid);
                                // A mask of zero means the block is fully enclosed by matching
                                // neighbours, so it would draw nothing and is not added.
                                if (mask == 0) continue;
                                found.add(new FallbackEntry(x, y, z, st, mask, isFluid, distSq));
                            }
                        }
                    }
                }
            }
        }
        // Sorting happens only when the list exceeds 5000 entries; the kept copy is detached from
        // subList so the sorted full list can be freed.
        if (found.size() > 5000) {
            // Keep the list bounded to the nearest entries.
            found.sort(Comparator.comparingInt(FallbackEntry::distSq));
            found = new ArrayList<>(found.subList(0, 5000));
        }
        // A single volatile write publishes the finished list to the render thread.
        fallbackEntries = found;
    }

    /**
     * Sets bit (1 << ordinal) for each face whose neighbour differs: by fluid type for fluids, or
     * by block for everything else. Touching ores of the same block therefore draw as one hull
     * without inner faces. Six directions fit in the byte.
     */
    private static byte computeVisibleFaces(ClientLevel level, BlockPos.MutableBlockPos mpos, int x, int y, int z, BlockState self, boolean isFluid) {
        byte mask = 0;
        FluidState selfFluid = self.getFluidState();
        for (Direction d : DIRS) {
            mpos.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            BlockState nb = level.getBlockState(mpos);
            if (isFluid) {
                if (!nb.getFluidState().getType().isSame(selfFluid.getType())) {
                    mask |= (byte) (1 << d.ordinal());
                }
            } else if (nb.getBlock() != self.getBlock()) {
                mask |= (byte) (1 << d.ordinal());
            }
        }
        return mask;
    }

    /**
     * Built once, on first use. With depth testing off and only colour written, cubes show through
     * terrain and do not hide each other or later geometry by depth. The shader and vertex format
     * are the entity translucent ones, sampling the block atlas with mipmaps.
     */
    private static RenderType getOrCreateXrayRenderType() {
        if (xraySeeThroughType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.CULL)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.PARTICLES_TARGET)
                    .createCompositeState(false);
            xraySeeThroughType = RenderType.create(
                    "dlb_miners_eye_xray",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    false,
                    state
            );
        }
        return xraySeeThroughType;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws only at AFTER_PARTICLES, so the overlay is composited after the level's particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!shouldUseOverlayFallback()) return;
        // Reads the volatile field once, so a rescan that finishes during this frame cannot change
        // the list while it is being drawn.
        List<FallbackEntry> entries = fallbackEntries;
        if (entries.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        double camX = camPos.x;
        double camY = camPos.y;
        double camZ = camPos.z;
        // At least 1 block, which avoids dividing by zero in the fade. This radius is measured
        // from the camera, not from the scan anchor.
        float maxR = Math.max(1.0F, (float) activeRadius);
        float maxRSq = maxR * maxR;

        PoseStack poseStack = event.getPoseStack();
        Matrix4f mat = poseStack.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType rt = getOrCreateXrayRenderType();
        VertexConsumer vc = buffers.getBuffer(rt);
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        RandomSource rand = RandomSource.create(42L);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        Vector3f tmp = new Vector3f();

        for (FallbackEntry e : entries) {
            double dx = (e.x + 0.5D) - camX;
            double dy = (e.y + 0.5D) - camY;
            double dz = (e.z + 0.5D) - camZ;
            float dSq = (float) (dx * dx + dy * dy + dz * dz);
            if (dSq > maxRSq) continue;
            float dist = (float) Math.sqrt(dSq);
            // Full opacity up to 78% of the radius, then a linear fade to 0 at the edge. Example:
            // maxR 30 and distance 27 give fade (30-27)/6.6≈0.455, so alpha is 105 for a block or
            // 84 for a fluid. The result is always clamped to 20..235.
            float edgeFade = dist <= maxR * 0.78F ? 1.0F : Math.max(0.0F, (maxR - dist) / (maxR * 0.22F));
            int alpha = Math.max(20, Math.min(235, Math.round((e.fluid ? 185.0F : 232.0F) * edgeFade)));

            // Vertices are placed relative to the camera, because the pose matrix from this event
            // has no camera translation.
            float x0 = (float) (e.x - camX);
            float y0 = (float) (e.y - camY);
            float z0 = (float) (e.z - camZ);
            mpos.set(e.x, e.y, e.z);

            if (e.fluid) {
                FluidState fs = e.state.getFluidState();
                if (fs.isEmpty()) continue;
                TextureAtlasSprite[] sprites = FluidSpriteCache.getFluidSprites(level, mpos, fs);
                // Uses the water particle icon when the fluid reports no usable sprite.
                TextureAtlasSprite sprite = sprites != null && sprites.length > 0 && sprites[0] != null
                        ? sprites[0] : dispatcher.getBlockModel(Blocks.WATER.defaultBlockState()).getParticleIcon();
                int tint = IClientFluidTypeExtensions.of(fs).getTintColor(fs, level, mpos);
                int tr = (tint >>> 16) & 0xFF;
                int tg = (tint >>> 8) & 0xFF;
                int tb = tint & 0xFF;
                // A tint of pure black is replaced with white so an untinted fluid stays visible.
                if (tr == 0 && tg == 0 && tb == 0) {
                    tr = tg = tb = 255;
                }
                // The top height is clamped so shallow flowing fluid still shows at least a
                // 0.12-block slab.
                float topH = Math.max(0.12F, Math.min(1.0F, fs.getHeight(level, mpos)));
                emitBoxFaces(vc, mat, tmp, x0, y0, z0, topH, e.faceMask, sprite, null, e.state, rand, tr, tg, tb, alpha);
            } else {
                BakedModel model = dispatcher.getBlockModel(e.state);
                TextureAtlasSprite fallbackSprite = model.getParticleIcon();
                emitBoxFaces(vc, mat, tmp, x0, y0, z0, 1.0F, e.faceMask, fallbackSprite, model, e.state, rand, 255, 255, 255, alpha);
            }
        }
        // Flushes only this render type, so the quads reach the screen in this stage and not in a
        // later batch.
        buffers.endBatch(rt);
    }

    /**
     * Draws one quad per face bit, using the sprite of the first baked quad the model gives for
     * that face, or defaultSprite if none. Faces are shaded by direction, like vanilla block
     * shading. fullLight packs the maximum block and sky light, so cubes look bright even in dark
     * caves.
     */
    private static void emitBoxFaces(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float x0, float y0, float z0, float topH, byte faceMask,
                                     TextureAtlasSprite defaultSprite, BakedModel model, BlockState state,
                                     RandomSource rand, int baseR, int baseG, int baseB, int alpha) {
        float x1 = x0 + 1.0F;
        float y1 = y0 + topH;
        float z1 = z0 + 1.0F;
        int fullLight = 0x00F000F0;
        for (Direction d : DIRS) {
            if ((faceMask & (1 << d.ordinal())) == 0) continue;
            TextureAtlasSprite sp = defaultSprite;
            if (model != null) {
                // Reseeded before each getQuads call so random model variants pick the same quads
                // on every frame and do not flicker.
                rand.setSeed(42L);
                List<BakedQuad> quads = model.getQuads(state, d, rand, ModelData.EMPTY, null);
                if (!quads.isEmpty() && quads.get(0).getSprite() != null) {
                    sp = quads.get(0).getSprite();
                }
            }
            if (sp == null) continue;
            float shade = switch (d) {
                case UP -> 1.0F;
                case DOWN -> 0.62F;
                case NORTH, SOUTH -> 0.84F;
                case WEST, EAST -> 0.72F;
            };
            int r = Math.min(255, Math.round(baseR * shade));
            int g = Math.min(255, Math.round(baseG * shade));
            int b = Math.min(255, Math.round(baseB * shade));
            float u0 = sp.getU0();
            float u1 = sp.getU1();
            float v0 = sp.getV0();
            float v1 = sp.getV1();
            // Side faces map V from v0 to vTop instead of v1, so a partial-height fluid crops its
            // texture instead of squashing it. Example: topH 0.5 samples the top half of the
            // sprite.
            float vTop = sp.getV0() + (sp.getV1() - sp.getV0()) * topH;
            // The corner order of each face decides its winding, and with back-face culling on a
            // wrongly ordered face is dropped.
            switch (d) {
                case UP -> {
                    putVert(vc, mat, tmp, x0, y1, z0, r, g, b, alpha, u0, v0, fullLight, 0, 1, 0);
                    putVert(vc, mat, tmp, x0, y1, z1, r, g, b, alpha, u0, v1, fullLight, 0, 1, 0);
                    putVert(vc, mat, tmp, x1, y1, z1, r, g, b, alpha, u1, v1, fullLight, 0, 1, 0);
                    putVert(vc, mat, tmp, x1, y1, z0, r, g, b, alpha, u1, v0, fullLight, 0, 1, 0);
                }
                case DOWN -> {
                    putVert(vc, mat, tmp, x0, y0, z1, r, g, b, alpha, u0, v1, fullLight, 0, -1, 0);
                    putVert(vc, mat, tmp, x0, y0, z0, r, g, b, alpha, u0, v0, fullLight, 0, -1, 0);
                    putVert(vc, mat, tmp, x1, y0, z0, r, g, b, alpha, u1, v0, fullLight, 0, -1, 0);
                    putVert(vc, mat, tmp, x1, y0, z1, r, g, b, alpha, u1, v1, fullLight, 0, -1, 0);
                }
                case NORTH -> {
                    putVert(vc, mat, tmp, x1, y1, z0, r, g, b, alpha, u0, v0, fullLight, 0, 0, -1);
                    putVert(vc, mat, tmp, x1, y0, z0, r, g, b, alpha, u0, vTop, fullLight, 0, 0, -1);
                    putVert(vc, mat, tmp, x0, y0, z0, r, g, b, alpha, u1, vTop, fullLight, 0, 0, -1);
                    putVert(vc, mat, tmp, x0, y1, z0, r, g, b, alpha, u1, v0, fullLight, 0, 0, -1);
                }
                case SOUTH -> {
                    putVert(vc, mat, tmp, x0, y1, z1, r, g, b, alpha, u0, v0, fullLight, 0, 0, 1);
                    putVert(vc, mat, tmp, x0, y0, z1, r, g, b, alpha, u0, vTop, fullLight, 0, 0, 1);
                    putVert(vc, mat, tmp, x1, y0, z1, r, g, b, alpha, u1, vTop, fullLight, 0, 0, 1);
                    putVert(vc, mat, tmp, x1, y1, z1, r, g, b, alpha, u1, v0, fullLight, 0, 0, 1);
                }
                case WEST -> {
                    putVert(vc, mat, tmp, x0, y1, z0, r, g, b, alpha, u0, v0, fullLight, -1, 0, 0);
                    putVert(vc, mat, tmp, x0, y0, z0, r, g, b, alpha, u0, vTop, fullLight, -1, 0, 0);
                    putVert(vc, mat, tmp, x0, y0, z1, r, g, b, alpha, u1, vTop, fullLight, -1, 0, 0);
                    putVert(vc, mat, tmp, x0, y1, z1, r, g, b, alpha, u1, v0, fullLight, -1, 0, 0);
                }
                case EAST -> {
                    putVert(vc, mat, tmp, x1, y1, z1, r, g, b, alpha, u0, v0, fullLight, 1, 0, 0);
                    putVert(vc, mat, tmp, x1, y0, z1, r, g, b, alpha, u0, vTop, fullLight, 1, 0, 0);
                    putVert(vc, mat, tmp, x1, y0, z0, r, g, b, alpha, u1, vTop, fullLight, 1, 0, 0);
                    putVert(vc, mat, tmp, x1, y1, z0, r, g, b, alpha, u1, v0, fullLight, 1, 0, 0);
                }
            }
        }
    }

    /**
     * Transforms the camera-relative corner by the pose matrix into the reused vector, packs the
     * colour as ARGB, and writes the vertex with no overlay, the given light and an untransformed
     * normal.
     */
    private static void putVert(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                float x, float y, float z, int r, int g, int b, int a,
                                float u, float v, int light, float nx, float ny, float nz) {
        mat.transformPosition(x, y, z, tmp);
        int argb = ((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
        vc.addVertex(tmp.x(), tmp.y(), tmp.z(), argb, u, v, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
    }

    private static double sq(double v) {
        return v * v;
    }
}
