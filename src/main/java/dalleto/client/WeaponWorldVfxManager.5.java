package dalleto.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;
import dalleto.util.AnimFamily;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Zero means no render error has been logged yet.
     */
    private static long lastRenderErrorLogNanos;

    /**
     * Initial capacities only; the lists can grow past them.
     */
    private static final List<VfxInstance> ACTIVE = new ArrayList<>(144);
    private static final List<FloatingPixel> PIXEL_PARTICLES = new ArrayList<>(1400);
    /**
     * A soft limit; see the check inside the render loops.
     */
    private static final int MAX_CUBES_PER_BATCH = 900;

    private static float cubeVeil = 1f;
    private static float cubeGloss;
    private static float cubeTex = 0.1f;
    private static DeepElement voxelElement = DeepElement.EARTH;
    private static float pixelDensity = 1f;
    private static float variantScale = 1f;
    // True while the world render pass draws.
    private static boolean voxelFrozenDetail;

    /** Per-mob proportional scale. */
    private static float mobScale = 1f;
    private static float mobPivotX, mobPivotY, mobPivotZ;
    /** {@code false} when mob scale is within 0.02 of 1. */
    private static boolean mobScaleActive;

    // Cubes emitted since the last batch flush.
    private static int cubesSinceFlush;

    private static double camPosX, camPosY, camPosZ;

    /**
     * Maps an animation family and tier index to its slash effect. Indices past the
     * family's last slot use the family's final effect.
     */
    private static WeaponVisualEffectId animationSlashEffect(String family, int index) {
        // Negative indices reach the default branch in named families. For other families Java's %
        // keeps the sign, so -1 gives WILDWOOD_AWAKENING but -3 gives THORN_MAW_ROOT.
        String f = AnimFamily.canonical(family);
        if ("chaos".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.CHAOS_KALEIDO_LOOP;
                case 1 -> WeaponVisualEffectId.ENTROPY_SPHERE;
                case 2 -> WeaponVisualEffectId.BIG_BANG_SCAR;
                case 3 -> WeaponVisualEffectId.FEIGENBAUM_CASCADE;
                default -> WeaponVisualEffectId.SANDPILE_CRITICAL;
            };
        }
        if ("fire".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.MOLTEN_FIRE_WAVE;
                case 1 -> WeaponVisualEffectId.SOUL_FIRE_CRESCENT;
                default -> WeaponVisualEffectId.BRIMSTONE_METEOR;
            };
        }
        if ("poison".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.VENOM_BRIAR_FANG;
                case 1 -> WeaponVisualEffectId.MIASMA_SHROUD;
                default -> WeaponVisualEffectId.PLAGUE_NOVA;
            };
        }
        if ("earth".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.SEISMIC_TECTONIC;
                case 1 -> WeaponVisualEffectId.TITAN_GRASP;
                default -> WeaponVisualEffectId.WARLORD_RALLY_SIGIL;
            };
        }
        if ("light".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.SERAPH_SKY_PILLAR;
                case 1 -> WeaponVisualEffectId.ASTRAL_STAR_LANCE;
                default -> WeaponVisualEffectId.CHRONO_ETERNAL_HALO;
            };
        }
        if ("metal".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.RAZOR_GLEAM;
                case 1 -> WeaponVisualEffectId.SUPREME_PRISM_EDGE;
                default -> WeaponVisualEffectId.ANNIHILATING_ARC;
            };
        }
        if ("water".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.HYDRO_TIDAL_SURGE;
                case 1 -> WeaponVisualEffectId.ABYSSAL_MAELSTROM;
                default -> WeaponVisualEffectId.PERMAFROST_RIME;
            };
        }
        if ("thunder".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.CHAIN_VOLT_ARC;
                case 1 -> WeaponVisualEffectId.MJOLNIR_HAMMERFALL;
                default -> WeaponVisualEffectId.STORMCALL_JUDGMENT;
            };
        }
        if ("shadow".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.SPECTRAL_REACH;
                case 1 -> WeaponVisualEffectId.WITHER_SHADOW_RIFT;
                default -> WeaponVisualEffectId.ECLIPSE_VEIL;
            };
        }
        if ("blood".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.GUILLOTINE_CLEAVE;
                case 1 -> WeaponVisualEffectId.DRIPPING_BLOOD_EDGE;
                case 2 -> WeaponVisualEffectId.CRIMSON_SIPHON;
                case 3 -> WeaponVisualEffectId.VITAL_TRANSFUSION;
                default -> WeaponVisualEffectId.CARNAGE_BERSERK;
            };
        }
        if ("void".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.VOID_WARP_SPHERE;
                case 1 -> WeaponVisualEffectId.DRAGON_CHAOS_PRISM;
                case 2 -> WeaponVisualEffectId.NULL_RIFT_FISSURE;
                case 3 -> WeaponVisualEffectId.HORIZON_GATE;
                default -> WeaponVisualEffectId.CHAIN_COLLAPSE;
            };
        }
        if ("wind".equals(f)) {
            return switch (index) {
                case 0 -> WeaponVisualEffectId.ZEPHYR_WIND_LANCE;
                case 1 -> WeaponVisualEffectId.SANDSTORM_DUNE;
                default -> WeaponVisualEffectId.TEMPEST_EYE;
            };
        }
        // Any other family cycles through the wild effects.
        return switch (index % 3) {
            case 0 -> WeaponVisualEffectId.THORN_MAW_ROOT;
            case 1 -> WeaponVisualEffectId.VERDANT_SAP_BLOOM;
            default -> WeaponVisualEffectId.WILDWOOD_AWAKENING;
        };
    }

    /** Swords, axes, tridents, maces, or tiered items recognized as weapons. */
    private static boolean isMeleeSlashWeapon(ItemStack stack) {
        // Null and empty stacks are never weapons.
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem || item instanceof MaceItem) {
            return true;
        }
        // Tiered items also need the weapon check, so plain tiered tools are excluded.
        return item instanceof TieredItem && WeaponVisualEffectId.isWeaponItem(stack);
    }

    public static double camX() { return camPosX; }
    public static double camY() { return camPosY; }
    public static double camZ() { return camPosZ; }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so this runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing to draw, so the camera position is left from the last frame that drew.
        // camX()/camY()/camZ() can be stale.
        if (ACTIVE.isEmpty() && PIXEL_PARTICLES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        camPosX = camPos.x;
        camPosY = camPos.y;
        camPosZ = camPos.z;

        PoseStack poseStack = event.getPoseStack();
        Matrix4f mat = poseStack.last().pose();
        MultiBufferSource.BufferSource terrainBuffers = mc.renderBuffers().bufferSource();
        MultiBufferSource.BufferSource voxelBuffers = getVoxelBufferSource();
        // One scratch vector is reused for every cube this frame.
        Vector3f tmp = new Vector3f();
        // The frame time below masks game time to 20 bits. It wraps every 1,048,576 ticks
        // (52,428.8 s), which keeps the float argument bounded.
        cubesSinceFlush = 0;

        // gameTime advances at 20 Hz; partialTick keeps the frame time smooth between ticks.
        beginFrame((mc.level.getGameTime() & 0xFFFFF) * 0.05f + partialTick() * 0.05f);
        voxelFrozenDetail = true;
        try {
            renderVfxFrame(mc, terrainBuffers, voxelBuffers, poseStack, mat, tmp, camPos);
        } catch (RuntimeException ex) {
            long errorNow = System.nanoTime();
            // Logs at most once per 5 s. A zero timestamp means nothing has been logged yet, so
            // the first error always logs.
            if (lastRenderErrorLogNanos == 0L || errorNow - lastRenderErrorLogNanos >= 5_000_000_000L) {
                lastRenderErrorLogNanos = errorNow;
                LOGGER.warn("[DLB-VFX] World render batch aborted", ex);
            }
            releaseBatches(voxelBuffers);
            PIXEL_PARTICLES.clear();
            // On a failed frame, drop all pixels and keep only the last eight entries of ACTIVE.
            // subList(...).clear() removes from the front, so the newest-added instances survive
            // and the next frame has less to draw.
            if (ACTIVE.size() > 8) {
                ACTIVE.subList(0, ACTIVE.size() - 8).clear();
            }
        } finally {
            voxelFrozenDetail = false;
        }
    }

    private static void renderVfxFrame(Minecraft mc, MultiBufferSource.BufferSource terrainBuffers,
                                       MultiBufferSource.BufferSource voxelBuffers, PoseStack poseStack,
                                       Matrix4f mat, Vector3f tmp, Vec3 camPos) {
        // Sampled once, so every phase of this frame uses the same sub-tick.
        float subTick = partialTick();

        // ── Phase 1: Opaque terrain (seismic, rally, wind, water) ───────────
        // Rendered and flushed before the translucent passes.
        boolean opaqueTerrainRendered = false;
        for (VfxInstance inst : ACTIVE) {
            boolean windTerrain = inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
                    || inst.effect == WeaponVisualEffectId.TEMPEST_EYE;
            boolean waterTerrain = inst.effect == WeaponVisualEffectId.HYDRO_TIDAL_SURGE
                    || inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
            if (inst.kind != 1 || (inst.effect != WeaponVisualEffectId.SEISMIC_TECTONIC
                    && inst.effect != WeaponVisualEffectId.WARLORD_RALLY_SIGIL
                    && !windTerrain && !waterTerrain)) continue;
            float t = Mth.clamp((inst.age + subTick) / inst.maxAge, 0f, 1f);
            double dx = inst.x - camPos.x;
            double dy = inst.y - camPos.y;
            double dz = inst.z - camPos.z;
            // Squared distance against 96² culls anything beyond 96 blocks without a square root.
            if (dx * dx + dy * dy + dz * dz > 96.0 * 96.0) continue;
            if (waterTerrain) {
                // Masking keeps the seed's low 31 bits, so the int passed on is never negative.
                opaqueTerrainRendered |= WaterTerrainVfx.render(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, (int) (inst.seed & 0x7FFFFFFF), t);
            } else if (windTerrain) {
                opaqueTerrainRendered |= WindTerrainVfx.render(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, (int) (inst.seed & 0x7FFFFFFF), t);
            } else if (inst.effect == WeaponVisualEffectId.SEISMIC_TECTONIC) {
                // Yaw in degrees becomes a horizontal unit vector. Yaw 0 gives (0, 1) along +z,
                // and yaw 90 gives (-1, 0).
                float dirX = Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD);
                float dirZ = Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD);
                opaqueTerrainRendered |= SeismicTerrainVfx.render(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, dirX, dirZ, inst.sizeScale, (int) (inst.seed & 0x7FFFFFFF), t);
            } else {
                // Warlord Rally Sigil: terrain mountain
                opaqueTerrainRendered |= SeismicTerrainVfx.renderRallyMountain(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, (int) (inst.seed & 0x7FFFFFFF), t);
            }
        }
        // Terrain is only flushed if a renderer reported drawing. The opaque work is submitted
        // before the translucent passes start.
        if (opaqueTerrainRendered) {
            terrainBuffers.endBatch();
        }

        // ── Phase 2: Translucent pixel and voxel VFX ────────────────────────
        VertexConsumer addVc = null;
        VertexConsumer alphaVc = null;
        // Phase 2 counts cubes from zero, apart from anything the terrain phase did.
        cubesSinceFlush = 0;

        // ── Floating pixels

        for (int i = 0, n = PIXEL_PARTICLES.size(); i < n; i++) {
            FloatingPixel fp = PIXEL_PARTICLES.get(i);
            float t = Mth.clamp((fp.age + subTick) / fp.maxAge, 0f, 1f);
            if (t >= 1f) continue;
            // Camera-relative position including sub-tick drift.
            double dx = (fp.x + fp.vx * subTick) - camPos.x;
            double dy = (fp.y + fp.vy * subTick) - camPos.y;
            double dz = (fp.z + fp.vz * subTick) - camPos.z;
            if (dx*dx + dy*dy + dz*dz > (96.0 * 96.0)) continue;
            // The cap is checked only before each particle or instance, so one instance's renderer
            // can push a batch past 900 cubes. After a flush the old consumers are stale, so they
            // are nulled and fetched again on demand.
            if (cubesSinceFlush >= MAX_CUBES_PER_BATCH) {
                flushBatches(voxelBuffers, alphaVc != null, addVc != null);
                addVc = null; alphaVc = null;
            }
            float x = (float) dx, y = (float) dy, z = (float) dz;
            // Shrinks to 55% of halfSize at t = 1. At t = 0.5 it is 77.5%.
            float sz = fp.halfSize * (1f - t * 0.45f);
            // Fades from 235 to 0 over the lifetime. At t = 0.5 with alphaScale 1 this is
            // round(117.5) = 118.
            int alpha = Math.round(235f * (1f - t) * fp.alphaScale);
            VertexConsumer pvc;
            if (fp.additive) {
                if (addVc == null) addVc = voxelBuffers.getBuffer(getAdditiveRenderType());
                pvc = addVc;
            } else {
                if (alphaVc == null) alphaVc = voxelBuffers.getBuffer(getTranslucentRenderType());
                pvc = alphaVc;
            }
            // Main cube plus up to two detail cubes chosen by the particle's salt.
            float hy = sz * (0.72f + 0.40f * pixelHash(fp.detailSalt, 3));
            emitVoxelCube(pvc, mat, tmp, x, y, z, sz, hy, sz, fp.rgb, alpha);
            // The low two bits pick the extras. 0 adds nothing, 1 adds a cube on +x, 2 adds a
            // brighter cube on -x, and 3 adds a cube on -x plus a smaller lower one.
            int detailMode = fp.detailSalt & 3;
            if (detailMode != 0) {
                float m = sz * 0.42f;
                float ax = (detailMode == 1 ? m * 1.1f : -m * 1.1f);
                emitVoxelCube(pvc, mat, tmp, x + ax, y + m * 0.5f, z + m * 0.70f,
                        m * 0.62f, m * 0.52f, m * 0.62f,
                        detailMode == 2 ? shadeRgb(fp.rgb, 1.08f) : fp.rgb,
                        Math.round(alpha * 0.72f));
            }
            // Mode 3 adds a third, smaller cube below at 60% of the main alpha.
            if (detailMode == 3) {
                float m = sz * 0.30f;
                emitVoxelCube(pvc, mat, tmp, x - m, y - m * 1.2f, z - m,
                        m * 0.55f, m * 0.45f, m * 0.55f, fp.rgb, Math.round(alpha * 0.60f));
            }
        }

        // ── Voxel shape slots ──────────────────────────────────────────────────────────────

        for (int i = 0, n = ACTIVE.size(); i < n; i++) {
            VfxInstance inst = ACTIVE.get(i);
            float t = Mth.clamp((inst.age + subTick) / inst.maxAge, 0f, 1f);
            if (t >= 1f) continue;
            double ddx = inst.x - camPos.x, ddy = inst.y - camPos.y, ddz = inst.z - camPos.z;
            if (ddx*ddx + ddy*ddy + ddz*ddz > (96.0 * 96.0)) continue;
            if (cubesSinceFlush >= MAX_CUBES_PER_BATCH) {
                flushBatches(voxelBuffers, alphaVc != null, addVc != null);
                addVc = null; alphaVc = null;
            }
            // Material fields are set per instance and reset in the finally below.
            applyVoxelMaterial(inst.effect);
            VertexConsumer vc;
            if (useAdditivePass(inst.effect)) {
                if (addVc == null) addVc = voxelBuffers.getBuffer(getAdditiveRenderType());
                vc = addVc;
            } else {
                if (alphaVc == null) alphaVc = voxelBuffers.getBuffer(getTranslucentRenderType());
                vc = alphaVc;
            }
            VertexConsumer lightBody = null;
            if (inst.effect == WeaponVisualEffectId.SERAPH_SKY_PILLAR
                    || inst.effect == WeaponVisualEffectId.ASTRAL_STAR_LANCE
                    || inst.effect == WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
                // Light effects also draw a body through the translucent batch. Fetching alphaVc
                // here makes the flush end that batch too.
                if (alphaVc == null) alphaVc = voxelBuffers.getBuffer(getTranslucentRenderType());
                lightBody = alphaVc;
            }
            // Non-swing poison effects keep the default pixel density and variant scale.
            boolean detailedPoison = inst.effect.element() == DeepElement.POISON && inst.kind != 0;
            pixelDensity = detailedPoison ? 1.0f : inst.variantEntry.density();
            variantScale = detailedPoison ? 1.0f : inst.variantEntry.scale();
            // Per-mob scale and pivot for the renderers; Molten Fire always uses scale 1.
            mobScale = inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE
                    ? 1.0f
                    : inst.sizeScale;
            // Void signatures reuse the blood signature scaling.
            if (isBloodSignature(inst.effect)) mobScale = bloodSignatureScale(mobScale);
            if (isVoidSignature(inst.effect)) mobScale = bloodSignatureScale(mobScale);
            mobScaleActive = Math.abs(mobScale - 1.0f) > 0.02f;
            // The pivot is camera-relative, like every vertex emitted this frame.
            mobPivotX = (float) (inst.x - camPos.x);
            mobPivotY = (float) (inst.y - camPos.y);
            mobPivotZ = (float) (inst.z - camPos.z);
            try {
                // Kind 0 is a swing and 2 is a beam or siphon. Every other kind, including the
                // kind 1 terrain effects already drawn in phase 1, is drawn here as an impact.
                if (inst.kind == 0) renderVoxelSwingSlash(vc, mat, tmp, camPos, inst, t);
                else if (inst.kind == 2) renderVoxelBeamOrSiphon(vc, mat, tmp, camPos, inst, t);
                else renderVoxelImpact(vc, mat, tmp, camPos, inst, t, lightBody);
            } finally {
                // These restore the same defaults the fields start with, even if a renderer
                // throws. The next instance, and any catch path, never sees another instance's
                // scale, density or material.
                pixelDensity = 1f;
                variantScale = 1f;
                mobScale = 1f;
                mobScaleActive = false;
                cubeVeil = 1f;
                cubeGloss = 0f;
                cubeTex = 0.10f;
                voxelElement = DeepElement.EARTH;
            }
        }

        // The flags cover only consumers fetched since the last mid-loop flush.
        flushBatches(voxelBuffers, alphaVc != null, addVc != null);
    }

    /**
     * Translucent is ended before additive.
     */
    private static void flushBatches(MultiBufferSource.BufferSource buffers, boolean hasAlpha, boolean hasAdditive) {
        if (hasAlpha) buffers.endBatch(getTranslucentRenderType());
        if (hasAdditive) buffers.endBatch(getAdditiveRenderType());
        cubesSinceFlush = 0;
    }

    private static void releaseBatches(MultiBufferSource.BufferSource buffers) {
        // Each endBatch is tried on its own and its failure is swallowed. The second batch still
        // ends, and the cleanup never replaces the exception already being handled.
        try { buffers.endBatch(getTranslucentRenderType()); } catch (RuntimeException ignored) {}
        try { buffers.endBatch(getAdditiveRenderType()); } catch (RuntimeException ignored) {}
        cubesSinceFlush = 0;
    }
}
