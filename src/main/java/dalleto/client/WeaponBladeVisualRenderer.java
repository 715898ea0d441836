/*
 * Draws animated pixel-cube overlays on weapon item models rendered in the world, skipping GUI
 * rendering. renderWeaponOverlays resolves effect layers from the stack, or an animation-family
 * aura as a fallback. It then takes a node path: a fixed 3D layout for held tridents, otherwise
 * nodes extracted from the baked model's side faces and cached per model. For each layer it emits
 * scattered micro pixels, then an effect-specific pattern along that path. When charged VOID or
 * CHAOS skills are present it also adds portal cubes or orbiting pixels. Render types, the model
 * cache, the trident nodes and a re-entry flag are shared static state.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponSkill;
import dalleto.enchantments.WeaponVisualEffectId;
import dalleto.util.AnimFamily;
import dalleto.util.DeepNbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WeaponBladeVisualRenderer {
    /**
     * One sample point on the weapon outline: a model-space position, a 2D outward normal in the
     * item's XY plane, and a progress value in 0..1 running from the handle end toward the tip.
     * Every list built here is in ascending progress order, so effects treat the last element as
     * the tip.
     */
    private record VoxelNode(float x, float y, float z, float nx, float ny, float progress) {}

    /**
     * Keyed weakly by the baked model, so an entry goes away once its model is no longer
     * referenced elsewhere. The get and put are separate calls, so two threads can both build a
     * list for the same model; the later put wins.
     */
    private static final Map<BakedModel, List<VoxelNode>> MODEL_VOXEL_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Built once on first use by getTrident3dVoxelNodes and then reused for every held trident.
     */
    private static List<VoxelNode> trident3dNodes;
    /**
     * Created lazily by the getter below and then reused.
     */
    private static RenderType bladeAdditiveType;
    private static RenderType bladeTranslucentType;
    /**
     * Set while overlays are being emitted; renderWeaponOverlays returns at once while it is true,
     * so a nested call from inside the emit path draws nothing.
     */
    private static boolean renderingOverlay;
    private static final float CHAOS_ORBIT_SECONDS = 8.0F;

    private WeaponBladeVisualRenderer() {}

    /**
     * Lightning shader with lightning transparency blends the cubes additively. Culling is off so
     * both faces show. The depth test is kept, but only colour is written, so the overlay cubes
     * never hide each other or the weapon behind them.
     */
    public static RenderType getBladeAdditiveRenderType() {
        if (bladeAdditiveType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false);
            // Quads of position plus colour with a 4096-byte buffer; the two false flags mean no
            // crumbling overlay and no sorting on upload, since additive blending does not depend
            // on draw order.
            bladeAdditiveType = RenderType.create(
                    "dlb_blade_voxel_add",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    false,
                    state);
        }
        return bladeAdditiveType;
    }

    /**
     * Same shader and state as the additive type except for ordinary translucent blending. Its
     * sort-on-upload flag is true, because alpha-blended quads depend on back-to-front order.
     */
    public static RenderType getBladeTranslucentRenderType() {
        if (bladeTranslucentType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false);
            bladeTranslucentType = RenderType.create(
                    "dlb_blade_voxel_alpha",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    true,
                    state);
        }
        return bladeTranslucentType;
    }

    /**
     * Entry point per rendered item. It exits early for a re-entrant call, an empty stack or GUI
     * rendering. It resolves layers and picks the node path, then decides whether blade pixels,
     * void cubes or chaos orbiters apply. The frozen-detail flag, alpha floor and re-entry flag
     * are set up around the emits and restored in finally blocks.
     */
    public static void renderWeaponOverlays(ItemStack stack, ItemDisplayContext displayContext,
                                            boolean leftHand, PoseStack poseStack,
                                            MultiBufferSource bufferSource, int packedLight,
                                            BakedModel model) {
        if (renderingOverlay || stack == null || stack.isEmpty()) {
            return;
        }
        if (displayContext == ItemDisplayContext.GUI) {
            return;
        }
        // Layer 0 draws at full alpha and every later layer at 0.78, see the loop below.
        List<WeaponVisualEffectId.ResolvedLayer> layers = WeaponVisualEffectId.resolveLayers(stack, 2);
        boolean animSword = false;
        // No enchantment layers: fall back to the animation-family aura at a fixed level of 6, and
        // mark it so blade pixels are drawn even without a lucky aura or skill path.
        if (layers.isEmpty()) {
            WeaponVisualEffectId animFx = animationAuraEffect(stack);
            if (animFx == null) {
                return;
            }
            layers = List.of(new WeaponVisualEffectId.ResolvedLayer(animFx, 6));
            animSword = true;
        }
        // The previous frozen-detail state is handed back in the outer finally, so it is restored
        // on the early returns below as well.
        boolean previousFrozen = WeaponWorldVfxManager.beginFrozenDetail();
        try {
            // A trident held or worn uses the hand-built 3D layout; on the ground or in a FIXED
            // display it uses the flat path from its baked model like any other item.
            boolean custom3dTrident = stack.is(Items.TRIDENT)
                    && displayContext != ItemDisplayContext.GROUND
                    && displayContext != ItemDisplayContext.FIXED;
            List<VoxelNode> nodes = custom3dTrident ? getTrident3dVoxelNodes() : getOrBuildModelVoxelNodes(stack, model);
            // An empty path means there is no tip to anchor to; later code calls nodes.get(count -
            // 1) and relies on this check.
            if (nodes.isEmpty()) {
                return;
            }
            // Measured now, before any emit, and used to choose the alpha floor further down.
            boolean armActive = isHeldWeaponActive();
            // Stays 0 when there is no client level; the charged-skill checks then run against
            // game time 0.
            long skillNow = 0L;
            ClientLevel mcLevel = Minecraft.getInstance().level;
            if (mcLevel != null) {
                skillNow = mcLevel.getGameTime();
            }
            boolean voidReady = WeaponSkill.hasChargedSkillOfElement(stack, DeepElement.VOID, skillNow);
            boolean chaosReady = WeaponSkill.hasChargedSkillOfElement(stack, DeepElement.CHAOS, skillNow);
            // Blade pixels show for animation weapons, lucky auras and weapons
            // holding a granted skill path.
            boolean skillPixels =
                       WeaponSkill.grantedPath(stack) != null && WeaponSkill.retainedOn(stack) != null;
            boolean bladePixels = animSword || DeepNbt.hasLuckyWeaponAura(stack) || skillPixels;
            // Nothing applies: return before the alpha floor or frame state is touched.
            if (!bladePixels && !voidReady && !chaosReady) {
                return;
            }
            // Idle gear keeps an alpha floor of 172; an actively used weapon has none.
            WeaponWorldVfxManager.setAlphaFloor(armActive ? 0 : 172);
            // Starts the manager's frame with the smoothed clock before any cube is emitted for
            // this item.
            WeaponWorldVfxManager.beginFrame(WeaponWorldVfxManager.smoothTimeSeconds());
            // Set inside the try so that the finally block clears it even if an emit throws.
            renderingOverlay = true;
            try {
                float time = WeaponWorldVfxManager.smoothTimeSeconds();
                Matrix4f mat = poseStack.last().pose();
                // One scratch vector is passed to every emit call in this item, so the cubes do
                // not allocate a vector each.
                Vector3f tmp = new Vector3f();
                // bladePixels is part of the loop condition. With only a charged VOID or CHAOS
                // skill, the layers are skipped but the portal cubes and orbiters below still
                // draw.
                for (int i = 0; bladePixels && i < layers.size(); i++) {
                    WeaponVisualEffectId.ResolvedLayer layer = layers.get(i);
                    WeaponVisualEffectId fx = layer.effect();
                    // WATER effects always use the translucent type, even when flagged additive.
                    VertexConsumer vc = bufferSource.getBuffer(fx.additive && fx.element() != DeepElement.WATER ? getBladeAdditiveRenderType() : getBladeTranslucentRenderType());
                    // Worked example: a second layer of a WATER effect gets 0.78 × 0.68 ≈ 0.53 of
                    // its normal alpha.
                    float alphaMul = i == 0 ? 1.0F : 0.78F;
                    if (fx.element() == DeepElement.WATER) {
                        alphaMul *= 0.68F;
                    }
                    // Each layer's clock is shifted by 1.35 s, so two stacked layers do not pulse
                    // in step.
                    renderBladeVoxelEffect(vc, mat, tmp, stack, nodes, custom3dTrident, fx, layer.level(), time + i * 1.35F, alphaMul);
                }
                if (voidReady) {
                    renderVoidPortalCubes(bufferSource, mat, tmp, nodes, time);
                }
                if (chaosReady) {
                    // Chaos element: void pixel cubes orbiting the weapon.
                    renderChaosPixelOrbit(bufferSource, mat, nodes, time);
                }
            } catch (Throwable ignored) {
            } finally {
                // Runs on success or failure, so the idle alpha floor never leaks into other
                // rendering.
                WeaponWorldVfxManager.setAlphaFloor(0);
                renderingOverlay = false;
            }
        } finally {
            WeaponWorldVfxManager.endFrozenDetail(previousFrozen);
        }
    }

    /**
     * Reads the stack's DlbAnimFamily tag and canonicalises it. A null tag or a null or empty
     * family gives null, as does any exception, and null makes renderWeaponOverlays draw nothing
     * for a stack without layers.
     */
    private static WeaponVisualEffectId animationAuraEffect(ItemStack stack) {
        try {
            CompoundTag tag = DeepNbt.tag(stack);
            if (tag == null) {
                return null;
            }
            String family = AnimFamily.canonical(tag.getString("DlbAnimFamily"));
            if (family == null || family.isEmpty()) {
                return null;
            }
            return WeaponWorldVfxManager.animationAuraEffect(family);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Draws 14 small void-portal cubes that drift around anchor nodes along the blade. Each cube's
     * offset, size and spin come from the shared time plus a per-cube phase, so the set moves
     * continuously without stored state.
     */
    private static void renderVoidPortalCubes(MultiBufferSource bufferSource, Matrix4f mat,
                                              Vector3f tmp, List<VoxelNode> nodes, float time) {
        int count = nodes.size();
        if (count <= 0) {
            return;
        }
        VertexConsumer vc;
        try {
            // Obtaining the portal buffer can fail; any failure just skips these cubes.
            vc = bufferSource.getBuffer(ModRenderTypes.voidPortal());
        } catch (Throwable ignored) {
            return;
        }
        if (vc == null) {
            return;
        }
        int cubes = 14;
        for (int i = 0; i < cubes; i++) {
            // Anchors are spread by stepping a fixed fraction of the list per cube and wrapping.
            // For example, with 20 nodes, cube 1 lands on 12.36 → node 12, and cube 2 lands on
            // 24.72 → 24 % 20 = node 4.
            VoxelNode anchor = nodes.get((int) ((long) i * 0.61803399D * count) % count);
            float phase = i * 2.39996F;
            float swim = time * 0.55F + phase;
            // Drift radius breathes between 0.055 and 0.107 model units.
            float spread = 0.055F + 0.052F * (0.5F + 0.5F * Mth.sin(time * 0.37F + phase));
            float ox = Mth.cos(swim * 0.61F) * spread;
            // Vertical drift is squashed to 72% of the horizontal spread.
            float oy = Mth.sin(swim * 0.83F) * spread * 0.72F;
            float oz = Mth.sin(swim * 0.61F + 1.1F) * spread;
            // Half-size oscillates between 0.0165 and 0.024.
            float half = 0.0165F + 0.0075F * (0.5F + 0.5F * Mth.sin(time * 1.9F + phase * 1.7F));
            VoidPortalFx.cube(vc, mat, tmp, anchor.x + ox, anchor.y + oy, anchor.z + oz, half, swim * 0.9F);
        }
    }

    /** Chaos element's aura: void pixel cubes on differently shaped 3D orbit
     *  paths around the weapon. */
    private static void renderChaosPixelOrbit(MultiBufferSource bufferSource, Matrix4f mat,
            List<VoxelNode> nodes, float time) {
        // The centroid and the largest XY distance from it set the orbit size. Seven orbiters each
        // follow their own parametric 3D curve around that centroid.
        int count = nodes.size();
        if (count <= 0) {
            return;
        }
        VertexConsumer vc;
        try {
            // Any failure obtaining the void-pixel buffer skips the orbit instead of failing the
            // whole overlay.
            vc = bufferSource.getBuffer(ModRenderTypes.voidPixel());
        } catch (Throwable ignored) {
            return;
        }
        if (vc == null) {
            return;
        }
        // weapon bounds -> orbit radius (a touch bigger than the blade so the
        // ring of pixels reads as surrounding, not hugging)
        float sx = 0;
        float sy = 0;
        float sz = 0;
        for (VoxelNode n : nodes) {
            sx += n.x();
            sy += n.y();
            sz += n.z();
        }
        float cx = sx / count;
        float cy = sy / count;
        float cz = sz / count;
        // Only X and Y count toward the spread, so model depth does not widen the orbit.
        float spread = 0;
        for (VoxelNode n : nodes) {
            float dx = n.x() - cx;
            float dy = n.y() - cy;
            spread = Math.max(spread, dx * dx + dy * dy);
        }
        // Worked example: a farthest node 0.4 from the centroid gives reach 0.4 × 1.18 = 0.472,
        // while one at 0.15 gives 0.177, which is raised to the 0.24 minimum.
        float reach = Math.max(0.24F, (float) Math.sqrt(spread) * 1.18F);
        float tau = 6.2831855F;
        // Each orbiter follows its own 3D path shape, evenly spaced in angle.
        float turn = time * 0.78539816F; // ~8s per loop
        // Orbiters start tau/7 apart. Index 6 takes the default branch, so each of the seven
        // indices has its own curve.
        int orbiters = 7;
        for (int i = 0; i < orbiters; i++) {
            // The angle grows by 0.785 rad per second, so each orbiter completes a full tau turn
            // in 8 s.
            float a = turn + i * (tau / orbiters);
            float ca = Mth.cos(a);
            float sa = Mth.sin(a);
            float c2 = Mth.cos(a * 2.0F);
            float s2 = Mth.sin(a * 2.0F);
            float ox;
            float oy;
            float oz;
            switch (i) {
                case 0 -> { ox = ca * reach;        oy = s2 * reach * 0.06F; oz = sa * reach * 0.55F; }
                case 1 -> { ox = ca * reach * 0.72F; oy = sa * reach;        oz = 0; }
                case 2 -> { ox = ca * reach;        oy = s2 * reach * 0.42F; oz = sa * reach * 0.30F; }
                case 3 -> { float r = reach * (0.76F + 0.28F * Mth.cos(a * 3.0F)); ox = ca * r; oy = sa * r * 0.78F; oz = c2 * reach * 0.22F; }
                case 4 -> { ox = ca * reach * 0.90F; oy = -sa * reach * 0.34F - ca * reach * 0.26F; oz = -sa * reach * 0.46F; }
                case 5 -> { ox = ca * reach * 0.28F; oy = sa * reach * 1.06F; oz = c2 * reach * 0.26F; }
                default -> { ox = sa * reach * 1.12F; oy = c2 * reach * 0.19F; oz = ca * reach * 0.70F; }
            }
            // Half-size wobbles between roughly 0.0163 and 0.0287.
            float half = 0.0225F + 0.0062F * Mth.sin(a * 2.0F + i * 1.7F);
            // alternate gray level and mode per orbiter; each phase offset so
            // they never sync
            int gray = (i % 3 == 0) ? 11 : 6;
            // Even orbiters use mode 0 and odd ones mode 3; gray is 11 for orbiters 0, 3 and 6 and
            // 6 for the rest.
            int mode = (i % 2 == 0) ? 0 : 3;
            // Worked example: orbiter 2 at time 10 s gets 2/7 + 0.55 ≈ 0.836.
            float phase = (i / (float) orbiters + time * 0.055F) % 1.0F;
            VoidPixelManager.emitCubeInto(vc, mat,
                    cx + ox, cy + oy, cz + oz,
                    half, a * 0.5F,
                    mode, gray, 0.0F, phase, 0.88F);
        }
    }

    /**
     * Reads only the local player, whichever entity holds the stack being drawn. True while that
     * player swings or its attack animation exceeds 0.02, while it uses an item, or when its
     * use-tick count is above zero.
     */
    private static boolean isHeldWeaponActive() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return false;
        }
        if (player.swinging || player.attackAnim > 0.02F) {
            return true;
        }
        if (player.isUsingItem()) {
            return true;
        }
        return player.getTicksUsingItem() > 0;
    }

    /**
     * Draws one effect layer. It first picks the primary, secondary and highlight colours, then
     * scatters micro pixels, then runs the effect-specific pattern from the switch. A charge cross
     * is added for drawn ranged weapons. Cube half-extents are smaller for the trident layout
     * because its nodes sit in a centred, unscaled space.
     */
    private static void renderBladeVoxelEffect(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                               ItemStack stack,
                                               List<VoxelNode> nodes, boolean is3dTrident,
                                               WeaponVisualEffectId fx, int level,
                                               float time, float layerMul) {
        int count = nodes.size();
        int pRgb = WeaponWorldVfxManager.smoothBladeColor(fx);
        int sRgb = WeaponWorldVfxManager.smoothBladeColor2(fx);
        int highlightRgb = WeaponWorldVfxManager.smoothColor(2000 + fx.id, fx.highlightRgb);
        // Chaos element recolours the generic pixel-wave builders with its
        // edge colour instead of the effect's highlight.
        DeepElement activeElement = fx.element();
        boolean chaosContour = activeElement == DeepElement.CHAOS;
        // When the element is CHAOS, every use of the highlight colour in this method becomes the
        // chaos edge colour.
        int white = chaosContour ? DeepElement.chaosEdge(time, 0.67F) : highlightRgb;
        // Only the fire-family embers use this. Level 1 or below gives 1.0, level 3 gives 1.16,
        // and level 5 and above is capped at 1.32.
        float lvlBoost = 1.0F + Math.min(4, Math.max(0, level - 1)) * 0.08F;
        float hz = is3dTrident ? 0.024F : 0.039F;
        float hxy = is3dTrident ? 0.011F : 0.015625F;
        float rangedCharge = computeRangedCharge(stack);
        emitBladeMicroPixels(vc, mat, tmp, nodes, hxy, hz, pRgb, sRgb, white, time, layerMul, chaosContour);

        switch (fx) {
            case RAZOR_GLEAM -> {
                // The head sweeps 0 to 1.35, about every 0.93 s, overshooting the tip at progress
                // 1, so the tip dims briefly before the next sweep. Nodes within about 0.19 of the
                // head shine; full shine gives alpha 250 and none gives 75, before layerMul.
                float head = (time * 1.45F) % 1.35F;
                for (int i = 0; i < count; i++) {
                    VoxelNode n = nodes.get(i);
                    float d = Math.abs(n.progress - head);
                    float shine = Math.max(0.0F, 1.0F - d * 5.2F);
                    int a = Math.round((75.0F + 175.0F * shine * shine) * layerMul);
                    int rgb = shine > 0.45F ? white : sRgb;
                    float s = hxy * (0.82F + 0.35F * shine) * pixelVariance(i, time);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, n.x + n.nx * 0.014F, n.y + n.ny * 0.014F, n.z,
                            s, s, hz, rgb, a);
                }
                // The path's last node is the tip, since every list is in ascending progress
                // order.
                VoxelNode tip = nodes.get(count - 1);
                float pulse = 0.55F + 0.45F * Mth.sin(time * 6.5F);
                WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp,
                        tip.x + tip.nx * 0.03F, tip.y + tip.ny * 0.03F, tip.z,
                        0.035F, 2, white, sRgb, Math.round(220.0F * pulse * layerMul));
            }
            case SUPREME_PRISM_EDGE -> {
                // Two wavefronts half a cycle apart; distances wrap around 1.0, so a front leaving
                // the tip reappears at the handle. Nodes with glow above 0.65 take the highlight
                // colour, others take the colour of the nearer front.
                float w1 = (time * 1.75F) % 1.0F;
                float w2 = (w1 + 0.5F) % 1.0F;
                for (int i = 0; i < count; i++) {
                    VoxelNode n = nodes.get(i);
                    float d1 = Math.min(Math.abs(n.progress - w1), 1.0F - Math.abs(n.progress - w1));
                    float d2 = Math.min(Math.abs(n.progress - w2), 1.0F - Math.abs(n.progress - w2));
                    boolean first = d1 <= d2;
                    float glow = Math.max(0.0F, 1.0F - Math.min(d1, d2) * 5.0F);
                    int rgb = glow > 0.65F ? white : (first ? pRgb : sRgb);
                    int a = Math.round((115.0F + 135.0F * glow) * layerMul);
                    float s = hxy * (0.9F + 0.32F * glow) * pixelVariance(i, time);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, n.x + n.nx * 0.018F, n.y + n.ny * 0.018F, n.z,
                            s, s, hz, rgb, a);
                }
                VoxelNode tip = nodes.get(count - 1);
                // The cross is offset by a fixed +0.03 in X and Y rather than along the tip
                // normal.
                WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp,
                        tip.x + 0.03F, tip.y + 0.03F, tip.z,
                        0.038F, 2, white, sRgb, Math.round(235.0F * layerMul));
            }
            case SPECTRAL_REACH -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.88F, hz, pRgb, sRgb, time * 2.8F, time, 145, layerMul, chaosContour);
                VoxelNode tip = nodes.get(count - 1);
                // Four cubes step diagonally up and right from the tip by a pulsing 0.05–0.09. At
                // layerMul 1 their alphas are 178, 136, 94 and 52, and their sizes shrink from
                // 0.91 to 0.49 × hxy; the first cube uses the highlight colour.
                float ext = 0.05F + 0.04F * (0.5F + 0.5F * Mth.sin(time * 4.5F));
                for (int k = 1; k <= 4; k++) {
                    float f = k * ext * 0.65F;
                    int a = Math.round((220 - k * 42) * layerMul);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                            tip.x + f, tip.y + f, tip.z,
                            hxy * (1.05F - k * 0.14F), hxy * (1.05F - k * 0.14F), hz * 0.85F,
                            k == 1 ? white : pRgb, a);
                }
            }
            case STORMCALL_JUDGMENT -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.85F, hz, pRgb, sRgb, time * 4.0F, time, 155, layerMul, chaosContour);
                for (int i = 0; i < count; i++) {
                    // Position is taken from the list index, not the stored progress, and a
                    // single-node list maps to 0.
                    float u = count <= 1 ? 0 : i / (float) (count - 1);
                    float lit = 0.0F;
                    for (int c = 0; c < 3; c++) {
                        // Three heads a third of a cycle apart. A node is lit linearly within 0.12
                        // of the nearest head, and nodes lit 0.02 or less are skipped.
                        float head = (time * 0.85F + c / 3.0F) % 1.0F;
                        float d = Math.abs(u - head);
                        if (d < 0.12F) {
                            lit = Math.max(lit, 1.0F - d / 0.12F);
                        }
                    }
                    if (lit <= 0.02F) {
                        continue;
                    }
                    VoxelNode n = nodes.get(i);
                    float s = hxy * (0.6F + 0.55F * lit);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, n.x, n.y, n.z, s, s, hz * 0.8F,
                            lit > 0.65F ? pRgb : sRgb, Math.round((110.0F + 115.0F * lit) * layerMul));
                }
            }
            case DRIPPING_BLOOD_EDGE, CARNAGE_BERSERK -> {
                boolean berserk = fx == WeaponVisualEffectId.CARNAGE_BERSERK;
                // Berserk uses larger rim cubes, a higher base alpha, six drops instead of four
                // and a faster cycle.
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * (berserk ? 1.08F : 0.92F), hz, pRgb, sRgb, time * 2.4F, time, berserk ? 205 : 175, layerMul, chaosContour);
                int drops = berserk ? 6 : 4;
                for (int d = 0; d < drops; d++) {
                    // Drops are anchored at clamped indices. With 20 nodes they land on 2, 7, 12
                    // and 17; with one node both clamps resolve to index 0.
                    int idx = Math.min(count - 1, Math.max(1, (d * 5 + 2) % count));
                    VoxelNode anchor = nodes.get(idx);
                    float cycle = (time * (berserk ? 1.55F : 1.05F) + d * 0.27F) % 1.0F;
                    // For the first 35% of a cycle the drop swells in place from 0.55 to 1.04 ×
                    // hxy. It then falls on a quadratic curve up to 0.32, snapped to 1/32 steps,
                    // and shrinks from that same 1.04 so the size does not jump.
                    float fall = cycle < 0.35F ? 0.0F : (cycle - 0.35F) / 0.65F;
                    float dy = -WeaponWorldVfxManager.quantize(fall * fall * 0.32F, 1 / 32F);
                    float sz = hxy * (cycle < 0.35F ? 0.55F + cycle * 1.4F : 1.04F - fall * 0.45F) * pixelVariance(idx, time);
                    // Alpha fades to a quarter of 235 by the end of the fall.
                    int alpha = Math.round(235.0F * (1.0F - fall * 0.75F) * layerMul);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                            anchor.x + anchor.nx * 0.025F, anchor.y + dy, anchor.z,
                            sz, sz, sz, (d & 1) == 0 ? sRgb : pRgb, alpha);
                }
            }
            case CRIMSON_SIPHON -> {
                // flow decreases, so the pulse travels from tip toward handle, with wraparound
                // distance like the prism case. It affects nodes within about 0.22.
                float flow = 1.0F - ((time * 1.6F) % 1.0F);
                for (int i = 0; i < count; i++) {
                    VoxelNode n = nodes.get(i);
                    float d = Math.min(Math.abs(n.progress - flow), 1.0F - Math.abs(n.progress - flow));
                    float pulse = Math.max(0.0F, 1.0F - d * 4.5F);
                    float s = hxy * (0.78F + 0.45F * pulse) * pixelVariance(i, time);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, n.x + n.nx * 0.018F, n.y + n.ny * 0.018F, n.z,
                            s, s, hz, pulse > 0.4F ? sRgb : pRgb, Math.round((130.0F + 115.0F * pulse) * layerMul));
                }
            }
            case VITAL_TRANSFUSION -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.85F, hz, pRgb, sRgb, time * 2.2F, time, 155, layerMul, chaosContour);
                for (int c = 0; c < 3; c++) {
                    // Three crosses, a third of a cycle apart, ride from the first node to the
                    // last by index and fade to half alpha by the end.
                    float cyc = (time * 0.95F + c * 0.33F) % 1.0F;
                    VoxelNode n = nodes.get(Math.min(count - 1, Math.round(cyc * (count - 1))));
                    WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp,
                            n.x + n.nx * 0.045F, n.y + 0.04F, n.z,
                            0.028F, 1, sRgb, pRgb, Math.round(220.0F * (1.0F - cyc * 0.5F) * layerMul));
                }
            }
            case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT, BRIMSTONE_METEOR -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.98F, hz, pRgb, sRgb, time * 4.2F, time, 195, layerMul, chaosContour);
                for (int e = 0; e < 6; e++) {
                    // Six embers from nodes (3e + 1) mod count; with 20 nodes these are 1, 4, 7,
                    // 10, 13 and 16.
                    VoxelNode base = nodes.get((e * 3 + 1) % count);
                    float cyc = (time * 1.65F + e * 0.17F) % 1.0F;
                    // Rise is snapped to 1/32 steps, up to 0.22. In the second half of a cycle
                    // embers shift sideways by 1/32, alternating direction.
                    float rise = WeaponWorldVfxManager.quantize(cyc * 0.22F, 1 / 32F);
                    float sway = ((e & 1) == 0 ? 1 : -1) * 0.03125F * (cyc > 0.5F ? 1 : 0);
                    float sz = hxy * (1.05F - cyc * 0.55F) * lvlBoost * pixelVariance(e, time);
                    // Embers use the highlight colour for the first 30% of a cycle, the secondary
                    // until 65%, then the primary, while alpha fades to zero.
                    int rgb = cyc < 0.30F ? white : (cyc < 0.65F ? sRgb : pRgb);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                            base.x + sway, base.y + rise, base.z,
                            sz, sz, sz, rgb, Math.round(235.0F * (1.0F - cyc) * layerMul));
                }
            }
            case CHAIN_VOLT_ARC, MJOLNIR_HAMMERFALL -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.85F, hz, pRgb, sRgb, time * 6.5F, time, 165, layerMul, chaosContour);
                VoxelNode start = nodes.get(0);
                VoxelNode end = nodes.get(count - 1);
                // The bolt seed advances 14 times per second, so the bolt between the first and
                // last node changes at that rate.
                long boltSeed = (long) (time * 14.0F);
                WeaponWorldVfxManager.emitVoxelLightning(vc, mat, tmp,
                        start.x, start.y, start.z, end.x, end.y, end.z,
                        5, 0.065F, boltSeed, white, pRgb, Math.round(235.0F * layerMul), 0.022F);
            }
            case PERMAFROST_RIME -> {
                for (int i = 0; i < count; i++) {
                    VoxelNode n = nodes.get(i);
                    // Even-indexed nodes push further out and larger (×1.28) in the secondary
                    // colour; odd ones sit closer and smaller (×0.82) in the primary.
                    float tooth = (i & 1) == 0 ? 1.28F : 0.82F;
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                            n.x + n.nx * 0.024F * tooth, n.y + n.ny * 0.024F * tooth, n.z,
                            hxy * tooth, hxy * tooth, hz, (i & 1) == 0 ? sRgb : pRgb,
                            Math.round(205.0F * layerMul));
                }
            }
            case VENOM_BRIAR_FANG -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.9F, hz, pRgb, sRgb, time * 2.6F, time, 175, layerMul, chaosContour);
                for (int v = 0; v < 4; v++) {
                    // Four drips from nodes (4v + 2) mod count, for example 2, 6, 10 and 14 with
                    // 20 nodes, each falling on a quadratic curve up to 0.26 while fading.
                    VoxelNode anchor = nodes.get((v * 4 + 2) % count);
                    float cyc = (time * 1.15F + v * 0.25F) % 1.0F;
                    float dy = -WeaponWorldVfxManager.quantize(cyc * cyc * 0.26F, 1 / 32F);
                    float sz = hxy * (0.95F - cyc * 0.4F) * pixelVariance(v, time);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                            anchor.x + anchor.nx * 0.02F, anchor.y + dy, anchor.z,
                            sz, sz, sz, (v & 1) == 0 ? pRgb : sRgb,
                            Math.round(225.0F * (1.0F - cyc * 0.7F) * layerMul));
                }
            }
            case GOLDEN_CRIT_STAR, FOCUSED_BULLSEYE, SERAPH_SKY_PILLAR, ASTRAL_STAR_LANCE -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.9F, hz, pRgb, sRgb, time * 3.2F, time, 175, layerMul, chaosContour);
                for (int s = 0; s < 3; s++) {
                    // Three sparkles at the ends of the thirds of the list. With 20 nodes that
                    // gives 5, 12 and 19. With 2 nodes the index for the first star goes to -1 and
                    // is raised to 0, so the first two stars share node 0.
                    int idx = Math.min(count - 1, ((s + 1) * count / 3) - 1);
                    VoxelNode n = nodes.get(Math.max(0, idx));
                    float tw = 0.5F + 0.5F * Mth.sin(time * 5.5F + s * 2.1F);
                    // A sparkle is hidden while its twinkle is 0.25 or below.
                    if (tw > 0.25F) {
                        WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp,
                                n.x + n.nx * 0.035F, n.y + n.ny * 0.035F, n.z,
                                0.028F * tw, 2, white, pRgb, Math.round(235.0F * tw * layerMul));
                    }
                }
            }
            case DRAGON_CHAOS_PRISM -> {
                for (int i = 0; i < count; i++) {
                    VoxelNode n = nodes.get(i);
                    // Colour cycles along the blade and over time through a four-stop ramp of the
                    // secondary, primary, highlight and primary colours.
                    float phase = (n.progress * 0.7F + time * 0.12F) % 1.0F;
                    int rgb = WeaponWorldVfxManager.rampRgb(phase, sRgb, pRgb, white, pRgb);
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, n.x + n.nx * 0.02F, n.y + n.ny * 0.02F, n.z,
                            hxy * 1.02F, hxy * 1.02F, hz, rgb, Math.round(210.0F * layerMul));
                }
            }
            case ANNIHILATING_ARC -> {
                // The rim here uses the highlight colour as its primary band and the effect's
                // primary as its secondary, with larger cubes and the highest base alpha.
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 1.15F, hz * 1.12F, white, pRgb, time * 5.2F, time, 225, layerMul, chaosContour);
                VoxelNode tip = nodes.get(count - 1);
                WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp,
                        tip.x + 0.03F, tip.y + 0.03F, tip.z,
                        0.042F, 3, white, pRgb, Math.round(245.0F * layerMul));
            }
            default -> {
                renderSteppedRimCubes(vc, mat, tmp, nodes, hxy * 0.95F, hz, pRgb, sRgb, time * 3.4F, time, 185, layerMul, chaosContour);
                // Fallback pattern: three cubes circle the middle node about 120° apart, with X
                // and Y snapped to 1/32. The first cube uses the highlight colour.
                VoxelNode mid = nodes.get(count / 2);
                for (int o = 0; o < 3; o++) {
                    float a = time * 3.8F + o * 2.094F;
                    float ox = WeaponWorldVfxManager.quantize(Mth.cos(a) * 0.08F, 1 / 32F);
                    float oy = WeaponWorldVfxManager.quantize(Mth.sin(a) * 0.08F, 1 / 32F);
                    float oz = Mth.sin(a * 1.3F) * 0.07F;
                    WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, mid.x + ox, mid.y + oy, mid.z + oz,
                            0.026F, 0.026F, 0.026F, o == 0 ? white : sRgb, Math.round(220.0F * layerMul));
                }
            }
        }

        // The charge cross sits at a fixed model point, not at a node. Its size grows from about
        // 0.02 to 0.041 with charge.
        if (rangedCharge > 0.05F) {
            float cx = 0.68F;
            float cy = 0.68F;
            float cz = 0.5F;
            WeaponWorldVfxManager.emitPixelCross3D(vc, mat, tmp, cx, cy, cz,
                    0.034F * (0.6F + 0.6F * rangedCharge), 2, white, pRgb, Math.round(240.0F * rangedCharge * layerMul));
        }
    }

    /**
     * Non-projectile weapons return 0 and a charged crossbow returns 1. Otherwise, while the local
     * player is drawing, it returns ticks/20 clamped to 0.15..1, for example 10 ticks → 0.5 and 2
     * ticks → 0.15.
     */
    private static float computeRangedCharge(ItemStack stack) {
        if (!(stack.getItem() instanceof ProjectileWeaponItem)) {
            return 0.0F;
        }
        if (stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)) {
            return 1.0F;
        }
        Minecraft mc = Minecraft.getInstance();
        // Identity comparison: it matches only when the stack being drawn is the same object as
        // the player's use item.
        if (mc.player != null && mc.player.isUsingItem() && mc.player.getUseItem() == stack) {
            return Mth.clamp(mc.player.getTicksUsingItem() / 20.0F, 0.15F, 1.0F);
        }
        return 0.0F;
    }

    /**
     * Lines the path with one cube per node, pushed 0.016 outward along the node normal. A sine
     * wave over progress (9 rad per unit, shifted by wavePhase) drives each cube's colour band,
     * alpha and size, so callers pass different phase speeds to make the bands move at different
     * rates.
     */
    private static void renderSteppedRimCubes(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                              List<VoxelNode> nodes, float hxy, float hz,
                                              int pRgb, int sRgb, float wavePhase,
                                              float time, int baseAlpha, float layerMul,
                                              boolean chaosContour) {
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            VoxelNode n = nodes.get(i);
            // Without chaos, w above 0.72 gives a 35% mix of primary toward secondary, w from 0.35
            // to 0.72 gives primary, and lower w gives secondary. For example w = 0.8 gives the
            // mix and w = 0.2 gives secondary.
            float w = 0.5F + 0.5F * Mth.sin(n.progress * 9.0F - wavePhase);
            // Chaos: the wave colour follows the chaos edge colour sampled per
            // pixel, and the alpha is scaled down with the wave.
            int rgb = chaosContour
                    ? DeepElement.chaosEdge(time, n.progress * 0.7F + (w > 0.5F ? 0.33F : 0.0F))
                    : (w > 0.72F ? WeaponWorldVfxManager.mixRgb(pRgb, sRgb, 0.35F) : (w > 0.35F ? pRgb : sRgb));
            // The chaos alpha scale runs from 0.58 to 0.82 with the wave.
            float alphaScale = chaosContour ? 0.58F + 0.24F * w : 1.0F;
            // Worked example: base 185 with w = 1 and layerMul 1 gives alpha 240.
            int a = Math.round((baseAlpha + 55.0F * w) * layerMul * alphaScale);
            float s = hxy * (0.82F + 0.30F * w) * pixelVariance(i, time);
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                    n.x + n.nx * 0.016F, n.y + n.ny * 0.016F, n.z, s, s, hz, rgb, a);
        }
    }

    /**
     * A null model returns the fallback diagonal without caching it. An extraction that finds too
     * few texels caches the fallback under that model, so extraction is not repeated on every
     * frame.
     */
    private static List<VoxelNode> getOrBuildModelVoxelNodes(ItemStack stack, BakedModel model) {
        if (model == null) {
            return getFallbackBladeVoxels(stack);
        }
        List<VoxelNode> cached = MODEL_VOXEL_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        List<VoxelNode> built = extractModelBoundaryTexels(stack, model);
        if (built.isEmpty()) {
            built = getFallbackBladeVoxels(stack);
        }
        MODEL_VOXEL_CACHE.put(model, built);
        return built;
    }

    /**
     * Rebuilds the sprite outline from the model's side faces. Each side quad's centre is mapped
     * to a 16×16 texel grid, handle-region texels are dropped, and normals are summed per texel.
     * The texels are then ordered along a diagonal key and thinned to about 44 nodes whose
     * progress runs from 0 to 1.
     */
    private static List<VoxelNode> extractModelBoundaryTexels(ItemStack stack, BakedModel model) {
        RandomSource rand = RandomSource.create(42L);
        List<BakedQuad> allQuads = new ArrayList<>();

        try {
            allQuads.addAll(model.getQuads(null, null, rand, ModelData.EMPTY, null));
            for (Direction d : Direction.values()) {
                // The random source is reseeded before each call, so every direction is queried
                // with the same seed and the quads come out the same on every rebuild.
                rand.setSeed(42L);
                allQuads.addAll(model.getQuads(null, d, rand, ModelData.EMPTY, null));
            }
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }

        if (allQuads.isEmpty()) {
            return Collections.emptyList();
        }

        boolean isHeadWeapon = stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof MaceItem
                || stack.getItem() instanceof HoeItem;
        boolean isRanged = stack.getItem() instanceof ProjectileWeaponItem;

        boolean[][] seenTexel = new boolean[16][16];
        float[][] normX = new float[16][16];
        float[][] normY = new float[16][16];

        for (BakedQuad q : allQuads) {
            Direction dir = q.getDirection();
            // Front and back faces and unculled quads are skipped, leaving the side faces that
            // outline the sprite.
            if (dir == Direction.NORTH || dir == Direction.SOUTH || dir == null) {
                continue;
            }

            int[] v = q.getVertices();
            // Each vertex is read as 8 ints with position in the first three, so a quad needs at
            // least 32 ints for four vertices.
            if (v.length < 32) {
                continue;
            }

            float sx = 0;
            float sy = 0;
            float sz = 0;
            for (int k = 0; k < 4; k++) {
                int base = k * 8;
                sx += Float.intBitsToFloat(v[base]);
                sy += Float.intBitsToFloat(v[base + 1]);
                sz += Float.intBitsToFloat(v[base + 2]);
            }
            float cx = sx * 0.25F;
            float cy = sy * 0.25F;
            float cz = sz * 0.25F;
            // Only faces whose centre depth lies in the middle slab (0.35–0.65) are kept.
            if (cz < 0.35F || cz > 0.65F) {
                continue;
            }

            // The centre is pulled 0.015 against the face direction so it lands inside the texel
            // the face bounds. For example, an EAST face at x = 0.5 maps to 0.485 → texel 7,
            // instead of texel 8 on the other side.
            float tx = cx - dir.getStepX() * 0.015F;
            float ty = cy - dir.getStepY() * 0.015F;
            int px = Mth.clamp((int) Math.floor(tx * 16.0F), 0, 15);
            int py = Mth.clamp((int) Math.floor(ty * 16.0F), 0, 15);

            // skip texels of the handle region, shaped per weapon kind
            if (isHeadWeapon ? (py < 7 && px < 8) :
                    (isRanged ? (px + py < 5) :
                    (px + py < 8 || (px < 4 && py < 6)))) {
                // Example: for a sword, texel (3, 4) has a sum of 7, below 8, so it counts as
                // handle and is dropped.
                continue;
            }

            seenTexel[px][py] = true;
            // Normals from every face touching a texel are summed. Opposite faces can cancel to
            // zero, and then the normal is left as zero instead of normalised.
            normX[px][py] += dir.getStepX();
            normY[px][py] += dir.getStepY();
        }

        record RawTexel(int px, int py, float nx, float ny, float sortKey) {}
        List<RawTexel> raw = new ArrayList<>(32);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                if (!seenTexel[x][y]) {
                    continue;
                }
                float nx = normX[x][y];
                float ny = normY[x][y];
                float len = Mth.sqrt(nx * nx + ny * ny);
                if (len > 0.001F) {
                    nx /= len;
                    ny /= len;
                }
                // Head weapons weight Y more than X so the head end sorts last; other weapons
                // order along the x + y diagonal.
                float key = isHeadWeapon ? (y * 1.2F + x * 0.8F) : (x + y);
                raw.add(new RawTexel(x, y, nx, ny, key));
            }
        }

        // Fewer than three texels returns an empty list, which makes the caller use the fallback
        // path.
        if (raw.size() < 3) {
            return Collections.emptyList();
        }
        raw.sort(Comparator.comparingDouble(RawTexel::sortKey));
        // Worked example: 100 texels gives stride 2 and about 50 nodes; 44 or fewer texels keeps
        // every one.
        int stride = Math.max(1, raw.size() / 44);
        List<VoxelNode> result = new ArrayList<>(48);
        for (int i = 0; i < raw.size(); i += stride) {
            RawTexel rt = raw.get(i);
            float cx = (rt.px + 0.5F) / 16.0F;
            float cy = (rt.py + 0.5F) / 16.0F;
            // Progress comes from the index in the full sorted texel list, so thinning does not
            // change where a node sits along 0..1.
            float prog = raw.size() <= 1 ? 1.0F : i / (float) (raw.size() - 1);
            result.add(new VoxelNode(cx, cy, 0.5F, rt.nx, rt.ny, prog));
        }

        RawTexel last = raw.get(raw.size() - 1);
        float lx = (last.px + 0.5F) / 16.0F;
        float ly = (last.py + 0.5F) / 16.0F;
        VoxelNode tail = result.get(result.size() - 1);
        // When the stride skipped the final texel, for example index 99 of 100, it is appended
        // with progress 1 so the tip is always the outermost texel.
        if (Math.abs(tail.x - lx) > 0.01F || Math.abs(tail.y - ly) > 0.01F) {
            result.add(new VoxelNode(lx, ly, 0.5F, last.nx, last.ny, 1.0F));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Two prong lines of 12 nodes at x = ±0.125 take progress 0.30–0.88; their normals point
     * sideways and slightly up and are not normalised. A 20-node shaft from y = -0.3 to 0.25 takes
     * progress 0–1. After sorting, the 44 nodes end at the top of the shaft, which effects treat
     * as the tip.
     */
    private static List<VoxelNode> getTrident3dVoxelNodes() {
        if (trident3dNodes != null) {
            return trident3dNodes;
        }
        List<VoxelNode> list = new ArrayList<>(48);
        for (int i = 0; i <= 11; i++) {
            float u = i / 11.0F;
            float y = Mth.lerp(u, -0.0625F, 0.1875F);
            list.add(new VoxelNode(-0.125F, y, 0, -1, 0.30F, 0.30F + 0.58F * u));
            list.add(new VoxelNode(0.125F, y, 0, 1, 0.30F, 0.30F + 0.58F * u));
        }
        for (int i = 0; i <= 19; i++) {
            float u = i / 19.0F;
            float y = Mth.lerp(u, -0.3F, 0.25F);
            list.add(new VoxelNode(0, y, 0, 0, 1, u));
        }
        list.sort(Comparator.comparingDouble(n -> n.progress));
        trident3dNodes = Collections.unmodifiableList(list);
        return trident3dNodes;
    }

    /**
     * Diagonal line of 21 nodes, from p = 5 to 15 in steps of 0.5 (exact in float), spanning about
     * 0.328–0.953 in both X and Y at mid-depth. Their normals point perpendicular to the diagonal
     * toward -X, +Y, and progress runs 0 to 1.
     */
    private static List<VoxelNode> getFallbackBladeVoxels(ItemStack stack) {
        List<VoxelNode> list = new ArrayList<>(24);
        for (float p = 5.0F; p <= 15.0F; p += 0.5F) {
            float c = (p + 0.25F) / 16.0F;
            float u = (p - 5.0F) / 10.0F;
            list.add(new VoxelNode(c, c, 0.5F, -0.707F, 0.707F, u));
        }
        return Collections.unmodifiableList(list);
    }

    private static float pixelVariance(int index, float time) {
        // Integer multiplications wrap in 32-bit arithmetic, and the shifts and xors mix the index
        // bits. The result depends only on the index, so each node keeps the same base size every
        // frame.
        int h = index * -1640531535;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        float r = (h & 0xFFFF) / 65535.0F;
        float size;
        // About 30% of indices get small cubes (0.42–0.69), 50% mid cubes (0.80–1.15) and 20%
        // large cubes (1.10–1.42).
        if (r < 0.30F) {
            size = 0.42F + r * 0.90F;
        } else if (r < 0.80F) {
            size = 0.80F + (r - 0.30F) * 0.70F;
        } else {
            size = 1.10F + (r - 0.80F) * 1.60F;
        }
        // A slow ±6% shimmer, phase-shifted per index, is applied on top of the fixed size.
        return size * (0.94F + 0.06F * Mth.sin(time * 1.5F + index * 0.9F));
    }

    /**
     * Adds tiny cubes scattered near nodes. Positions, sizes and alphas are hashed from the pass
     * number alone and do not depend on time, so they stay fixed from frame to frame; only chaos
     * colours change over time.
     */
    private static void emitBladeMicroPixels(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                             List<VoxelNode> nodes, float hxy, float hz,
                                             int pRgb, int sRgb, int white,
                                             float time, float layerMul, boolean chaosContour) {
        int count = nodes.size();
        if (count < 3) {
            return;
        }
        // Worked example: 20 nodes gives 12 passes, and 50 or more nodes reach the cap of 18.
        int passes = Math.min(18, 8 + count / 5);
        for (int k = 0; k < passes; k++) {
            int h = (k + 1) * 668265263;
            // floorMod keeps the index in range even when the xor result is negative.
            int idx = Math.floorMod((h >>> 9) ^ (k * 31), count);
            VoxelNode n = nodes.get(idx);
            float r1 = ((h >>> 3) & 0xFF) / 255.0F;
            float r2 = ((h >>> 11) & 0xFF) / 255.0F;
            float r3 = ((h >>> 19) & 0xFF) / 255.0F;
            float sizeFactor;
            // Size factor is 0.16–0.39 for r1 below 0.55, 0.40–0.60 up to 0.85, and 0.60–0.90
            // above that.
            if (r1 < 0.55F) {
                sizeFactor = 0.16F + r1 * 0.42F;
            } else if (r1 < 0.85F) {
                sizeFactor = 0.40F + (r1 - 0.55F) * 0.67F;
            } else {
                sizeFactor = 0.60F + (r1 - 0.85F) * 2.0F;
            }
            float s = hxy * sizeFactor;
            float ox = (r2 - 0.5F) * 0.045F;
            float oy = (r3 - 0.5F) * 0.045F;
            // Every fourth pass uses the highlight colour, other even passes the primary and odd
            // passes the secondary. Under chaos, all even passes take the chaos edge colour
            // instead.
            int rgb = chaosContour && (k & 1) == 0
                    ? DeepElement.chaosEdge(time, n.progress + k * 0.17F)
                    : ((k & 3) == 0 ? white : ((k & 1) == 0 ? pRgb : sRgb));
            // Alpha runs from 55 to 175 with r1, cut to 72% under chaos.
            int a = Math.round((55.0F + 120.0F * r1) * layerMul * (chaosContour ? 0.72F : 1.0F));
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                    n.x + ox, n.y + oy, n.z,
                    s, s, hz * 0.80F, rgb, a);
        }
    }
}
