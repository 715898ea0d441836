package dalleto.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVfxVariant;
import dalleto.enchantments.WeaponVisualEffectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import org.slf4j.Logger;

/**
 * 武器特效的客户端世界体素表现：按 {@link WeaponVisualEffectId} 生成、更新并渲染体素特效实例。
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static long lastRenderErrorLogNanos;
    /** 同时存活的特效实例上限。 */
    private static final int MAX_ACTIVE_INSTANCES = 140;
    private static final int MAX_VOXEL_TRAIL_PIXELS = 1400;
    public static final float BLOOD_LINK_MAX = 12.0F;
    public static final float BLOOD_LINK_BREAK = 9.0F;
    public static final int KIND_SWING_SLASH = 0;
    public static final int KIND_IMPACT = 1;
    public static final int KIND_BEAM_SIPHON = 2;
    public static final int KIND_PROJECTILE_ATTACH = 3;
    public static final int KIND_METEOR_TRACK = 4;
    public static final int KIND_MIASMA_DEFENSE = 5;
    public static final int KIND_PLAGUE_CONTAGION = 6;
    public static final int KIND_MIASMA_CHAIN = 7;
    public static final int KIND_THUNDER_LINK = 8;
    private static final int THUNDER_LINK_MAX = 6;

    private static final List<VfxInstance> ACTIVE = new ArrayList<>(MAX_ACTIVE_INSTANCES + 4);
    /** 独立运动的像素颗粒。 */
    private static final List<FloatingPixel> PIXEL_PARTICLES = new ArrayList<>(MAX_VOXEL_TRAIL_PIXELS);
    private static final Map<Integer, TrackedProjectile> TRACKED_PROJECTILES = new HashMap<>(32);
    /** 延迟回响队列。 */
    private static final List<PendingEcho> PENDING_ECHOES = new ArrayList<>(16);

    private static final Map<Integer, Boolean> PLAYER_WAS_SWINGING = new HashMap<>(16);
    private static final Map<Integer, Integer> PLAYER_SWING_PARITY = new HashMap<>(16);
    private static final Map<Integer, Boolean> PLAYER_WAS_DRAWING = new HashMap<>(16);
    private static final Map<Integer, Boolean> PLAYER_WAS_CB_CHARGED = new HashMap<>(16);
    private static ClientLevel trackedLevel;

    private static RenderType additiveType;
    private static RenderType translucentType;

    /** 体素专用缓冲区的大小（4 MiB）。 */
    private static final int VOXEL_LAYER_BYTES = 1 << 22;
    private static MultiBufferSource.BufferSource voxelBuffers;
    private static RenderType voxelBuffersAddType;
    private static RenderType voxelBuffersAlphaType;
    private static ByteBufferBuilder voxelAddAllocator;
    private static ByteBufferBuilder voxelAlphaAllocator;
    private static ByteBufferBuilder voxelSharedAllocator;
    /** 专用缓冲区创建失败后置位，之后直接使用共享缓冲区。 */
    private static boolean voxelBuffersUnavailable;

    /** 当前帧时间（秒），由 {@link #beginFrame} 设置。 */
    private static float frameTimeSeconds;

    public static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return 0.0F;
        }
        DeltaTracker timer = mc.getTimer();
        if (timer == null) {
            return 0.0F;
        }
        // True is passed as the runs-normally flag of DeltaTracker.
        return timer.getGameTimeDeltaPartialTick(true);
    }

    /** 每帧的像素闪烁倍率，在 {@link #beginFrame} 中计算。 */
    private static float framePixelScale = 1.0F;
    private static boolean voxelPulseEnabled = true;

    /** 本片体素的透明度系数，由 {@link #applyVoxelMaterial} 设定。 */
    private static float cubeVeil = 1.0F;
    /** 本片体素的光泽系数，由 {@link #applyVoxelMaterial} 设定。 */
    private static float cubeGloss = 0.0F;
    /** 本片体素的网纹强度，由 {@link #applyVoxelMaterial} 设定。 */
    private static float cubeTex = 0.1F;
    /** 本片体素的元素（默认大地），由 {@link #applyVoxelMaterial} 设定。 */
    private static DeepElement voxelElement = DeepElement.EARTH;
    /** 每个角点的明暗比例，由 {@link #prepareCorners} 计算。 */
    private static final float[] CORNER_SHADE = new float[8];
    private static float pixelDensity = 1.0F;
    private static float variantScale = 1.0F;
    private static boolean voxelSizeLocked = false;
    private static boolean voxelFrozenDetail = false;
    private static final int FROZEN_TEX_SEED = 12051;

    /** 开启冻结细节模式，返回之前的状态供 {@link #endFrozenDetail} 恢复。 */
    public static boolean beginFrozenDetail() {
        // Callers must pass the returned value to endFrozenDetail so nested uses restore the outer
        // state rather than always clearing it.
        boolean previous = voxelFrozenDetail;
        voxelFrozenDetail = true;
        return previous;
    }

    public static void endFrozenDetail(boolean previous) {
        voxelFrozenDetail = previous;
    }

    private static float mobScale = 1.0F, mobPivotX, mobPivotY, mobPivotZ;
    private static boolean mobScaleActive = false;
    /** 每次 {@link #beginFrame} 自增的帧计数。 */
    private static int frameIndex;

    /** 把一个世界距离还原到未缩放坐标（{@code mobScaleActive} 时除以 mobScale）。 */
    static float unscaleWorld(float worldDistance) {
        // The 0.05 lower bound keeps a near-zero mob scale from blowing up the division; below it
        // the distance is returned unchanged.
        return mobScaleActive && mobScale > 0.05F ? worldDistance / mobScale : worldDistance;
    }

    /** 将一个坐标轴相对 pivot 按 mobScale 缩放。 */
    private static float scaleAxis(float v, float pivot) {
        // When no mob scale is active this is the identity.
        return mobScaleActive ? pivot + (v - pivot) * mobScale : v;
    }

    private static boolean isVoidSignature(WeaponVisualEffectId fx) {
        return fx == WeaponVisualEffectId.VOID_WARP_SPHERE
                || fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM
                || fx == WeaponVisualEffectId.NULL_RIFT_FISSURE
                || fx == WeaponVisualEffectId.HORIZON_GATE
                || fx == WeaponVisualEffectId.CHAIN_COLLAPSE;
    }

    private static boolean isBloodSignature(WeaponVisualEffectId fx) {
        return fx == WeaponVisualEffectId.GUILLOTINE_CLEAVE || fx == WeaponVisualEffectId.DRIPPING_BLOOD_EDGE
                || fx == WeaponVisualEffectId.CRIMSON_SIPHON || fx == WeaponVisualEffectId.VITAL_TRANSFUSION
                || fx == WeaponVisualEffectId.CARNAGE_BERSERK;
    }

    /** 血系特效的缩放：取测量值的 0.55 次幂并限制在 0.78~1.75；非正值返回 1。 */
    private static float bloodSignatureScale(float measured) {
        // For example, measured 2 gives 2^0.55 ≈ 1.46; measured 4 gives ≈ 2.14, clamped to 1.75;
        // measured 0.5 gives ≈ 0.68, raised to 0.78.
        if (measured <= 0.0F) return 1.0F;
        return Mth.clamp((float) Math.pow(measured, 0.55), 0.78F, 1.75F);
    }

    private static final Map<Integer, float[]> SMOOTH_COLORS = new HashMap<>(40);
    private static int alphaFloor = 0;
    private static final int MAX_PUFF_CUBES_PER_PACKET = 12;
    private static final int MAX_CUBES_PER_BATCH = 900;
    private static final int HARD_CUBE_CAP_PER_FRAME = 7000;
    /**
     * This is 0xF4FDFF as packed RGB.
     */
    private static final int WATER_FOAM_RGB = 16055807;
    /**
     * 9216 is 96 squared, so this is a 96-block distance compared against squared distances.
     */
    private static final double MAX_VFX_RENDER_DISTANCE_SQR = 9216.0;
    private static int cubesSinceFlush;
    private static double camPosX, camPosY, camPosZ;

    private static final int TEX_NONE = 0, TEX_GRASS = 1, TEX_VOID = 2;

    private static final float SHADOW_GROUND_FALLBACK = -0.86F;

    // ================== 公共 API ==================

    public static void setAlphaFloor(int floor) {
        // Clamped to the 0..255 range of an 8-bit alpha channel.
        alphaFloor = Math.max(0, Math.min(255, floor));
    }

    public static int getAlphaFloor() {
        return alphaFloor;
    }

    public static void resetCubeBudget() {
        cubesSinceFlush = 0;
    }

    /** 重置像素密度、尺寸比例、alpha 下限与体素计数。 */
    public static void beginCosmeticPass() {
        pixelDensity = 1.0F;
        variantScale = 1.0F;
        alphaFloor = 0;
        cubesSinceFlush = 0;
    }

    /** 记录帧时间、自增帧计数并计算本帧的闪烁倍率。 */
    public static void beginFrame(float timeSeconds) {
        frameTimeSeconds = timeSeconds;
        frameIndex++;
        // 两个不可公约频率叠加，倍率在 0.6~1.0 之间变化
        framePixelScale = 0.8F + 0.1F * Mth.sin(timeSeconds * 0.53F) + 0.1F * Mth.sin(timeSeconds * 1.27F + 1.7F);
    }

    private record TrackedProjectile(WeaponVisualEffectId effect, int intensity, int paletteMask,
            long startTick, long expiresTick) {}

    /**
     * 独立运动的像素颗粒：每颗自带速度、重力与寿命。
     */
    private static final class FloatingPixel {
        final boolean additive;
        double x, y, z, vx, vy, vz;
        float gravity, halfSize;
        int rgb;
        int age, maxAge;
        int detailSalt;
        /** 单个像素的 alpha 倍率；小于 1 时不走加法混合。 */
        final float alphaScale;
        FloatingPixel(boolean additive, double x, double y, double z, double vx, double vy, double vz,
                      float gravity, float halfSize, int rgb, int maxAge, int detailSalt) {
            this(additive, x, y, z, vx, vy, vz, gravity, halfSize, rgb, maxAge, detailSalt, 1.0F);
        }

        FloatingPixel(boolean additive, double x, double y, double z, double vx, double vy, double vz,
                      float gravity, float halfSize, int rgb, int maxAge, int detailSalt, float alphaScale) {
            // Alpha is clamped to 0.05..1, so a pixel is never fully invisible through this
            // factor.
            this.alphaScale = Mth.clamp(alphaScale, 0.05F, 1.0F);
            // Additive blending is kept only at full alpha. For example, alphaScale 0.5 forces the
            // pixel into the translucent pass even if additive was requested.
            this.additive = additive && this.alphaScale >= 0.999F;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.gravity = gravity;
            this.halfSize = halfSize;
            this.rgb = rgb;
            // Lifetimes shorter than 4 ticks are raised to 4.
            this.maxAge = Math.max(4, maxAge);
            this.detailSalt = detailSalt;
        }
    }

    /** 延迟回响项：倒计时到期后在 (x,y,z) 用记录的朝向复刻一次 effect。 */
    private static final class PendingEcho {
        int ticksLeft;
        WeaponVisualEffectId effect;
        int intensity;
        double x, y, z;
        float yaw, pitch, tiltRad;
        int paletteMask;
    }

    private static final class VfxInstance {
        final WeaponVisualEffectId effect;
        final int kind;
        final int intensity;
        double x, y, z;
        final double tx, ty, tz;
        final float yawDeg, pitchDeg, tiltRad;
        int maxAge;
        final long seed;

        final WeaponVfxVariant.Entry variantEntry;
        final int paletteMask;
        final float sizeScale;
        int age;
        int homingTargetId = -1;
        int followEntityId = 0;
        boolean followInitialized;
        int bloodVictimId = 0;
        int bloodWielderId = 0;
        boolean bloodLinkResolved;
        float linkDirX = 0.0F;
        float linkDirZ = 1.0F;
        float linkLen = 7.0F;
        float linkEndY = 0.65F;
        boolean linkBroken;
        int miasmaChainId = -1;
        int miasmaHostAge;
        int miasmaEndAge = -1;
        int miasmaTravelAge = -1;
        double miasmaTravelX, miasmaTravelY, miasmaTravelZ;
        float[] thunderLinks;
        int thunderLinkCount;
        double dragX, dragZ;

        /**
         * With a palette mask, the colour is recomputed from the frame time on every call.
         * Channels 0, 1 and 2 select primary, secondary and highlight.
         */
        int primary() {
            return paletteMask == 0 ? effect.primaryRgb
                    : paletteColor(paletteMask, effect.primaryRgb,
                            palettePhase(frameTimeSeconds), 0);
        }

        int secondary() {
            return paletteMask == 0 ? effect.secondaryRgb
                    : paletteColor(paletteMask, effect.secondaryRgb,
                            palettePhase(frameTimeSeconds), 1);
        }

        int highlight() {
            return paletteMask == 0 ? effect.highlightRgb
                    : paletteColor(paletteMask, effect.highlightRgb,
                            palettePhase(frameTimeSeconds), 2);
        }

        /** 由 seed 派生的变体号（0~7）。 */
        int variant() { return (int) ((seed >>> 17) & 7L); }

        VfxInstance(WeaponVisualEffectId effect, int kind, int intensity,
                    double x, double y, double z, double tx, double ty, double tz,
                    float yawDeg, float pitchDeg, float tiltRad, int maxAge, long seed) {
            this(effect, kind, intensity, x, y, z, tx, ty, tz, yawDeg, pitchDeg, tiltRad, maxAge, seed, 0);
        }

        VfxInstance(WeaponVisualEffectId effect, int kind, int intensity,
                    double x, double y, double z, double tx, double ty, double tz,
                    float yawDeg, float pitchDeg, float tiltRad, int maxAge, long seed,
                    int paletteMask) {
            this(effect, kind, intensity, x, y, z, tx, ty, tz, yawDeg, pitchDeg, tiltRad, maxAge, seed,
                    paletteMask, 1.0F);
        }

        VfxInstance(WeaponVisualEffectId effect, int kind, int intensity,
                    double x, double y, double z, double tx, double ty, double tz,
                    float yawDeg, float pitchDeg, float tiltRad, int maxAge, long seed,
                    int paletteMask, float sizeScale) {
            // A non-positive or NaN scale becomes 1. Other values are clamped to 0.2..6, so for
            // example 10 becomes 6.
            this.sizeScale = sizeScale > 0.0F ? Math.min(6.0F, Math.max(0.2F, sizeScale)) : 1.0F;
            // Only bits inside DeepElement.MASK_ALL are kept. A mask of 0 means the effect's fixed
            // colours are used.
            this.paletteMask = paletteMask & DeepElement.MASK_ALL;
            this.effect = effect;
            this.kind = kind;
            // Intensity is clamped to 1..12.
            this.intensity = Math.max(1, Math.min(12, intensity));
            this.x = x;
            this.y = y;
            this.z = z;
            this.tx = tx;
            this.ty = ty;
            this.tz = tz;
            this.yawDeg = yawDeg;
            this.pitchDeg = pitchDeg;
            this.tiltRad = tiltRad;
            // The minimum lifetime is 4 ticks, as for FloatingPixel.
            this.maxAge = Math.max(4, maxAge);
            this.seed = seed;
            // The variant entry comes from the same seed, so equal seeds give the same look.
            this.variantEntry = WeaponVfxVariant.pick(effect, seed);
        }
    }

    private WeaponWorldVfxManager() {
    }

    // ==================== 插值/动画工具 ====================

    /**
     * 体素动画的统一时间轴（秒）：有世界时按游戏刻加部分刻计算，否则退回系统纳秒时间。
     */
    public static float smoothTimeSeconds() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null) {
            // Fallback clock when no level is loaded: only the low 30 bits of nanoTime are kept,
            // so the value stays in 0 to about 1.07 s and wraps back to 0 after that.
            return (float) ((System.nanoTime() & 0x3FFF_FFFFL) * 1.0e-9);
        }
        // Game time is masked to 20 bits (1,048,576 ticks) before the float conversion and wraps
        // to 0 after that. For example, tick 40 with partial tick 0.5 gives (40 + 0.5) * 0.05 =
        // 2.025 s.
        return ((lvl.getGameTime() & 0xFFFFFL) + partialTick()) * 0.05F;
    }

    /** 按特效的元素设定本片体素的透明度、光泽与网纹强度。 */
    private static void applyVoxelMaterial(WeaponVisualEffectId fx) {
        DeepElement el = fx != null ? fx.element() : null;
        // A null effect or an effect with no element falls back to EARTH.
        voxelElement = el == null ? DeepElement.EARTH : el;
        // Only veil and gloss are reset here. cubeTex is assigned by each listed element case, and
        // the default branch leaves it unchanged.
        cubeVeil = 1.0F;
        cubeGloss = 0.0F;
        switch (voxelElement) {
            case WATER:
                cubeVeil = fx == WeaponVisualEffectId.PERMAFROST_RIME ? 0.78F : 0.62F;
                cubeTex = fx == WeaponVisualEffectId.PERMAFROST_RIME ? 0.075F : 0.035F;
                break;
            case WIND:
                cubeVeil = 0.94F;
                cubeTex = 0.05F;
                break;
            case FIRE:
                cubeTex = 0.075F;
                break;
            case THUNDER:
                cubeTex = 0.025F;
                break;
            case LIGHT:
                cubeTex = 0.045F;
                break;
            case WOOD:
                cubeTex = 0.19F;
                break;
            case EARTH:
                cubeTex = 0.22F;
                break;
            case METAL:
                cubeTex = 0.08F;
                cubeGloss = 0.18F;
                break;
            case POISON:
                cubeVeil = fx == WeaponVisualEffectId.MIASMA_SHROUD ? 0.68F
                        : fx == WeaponVisualEffectId.PLAGUE_NOVA ? 0.88F : 1.0F;
                cubeTex = 0.12F;
                break;
            case SHADOW:
                cubeVeil = 0.76F;
                cubeTex = 0.08F;
                break;
            case VOID:
                cubeVeil = 0.82F;
                cubeTex = 0.1F;
                break;
            case BLOOD:
                cubeVeil = 0.94F;
                cubeTex = 0.1F;
                break;
            case CHAOS:
                cubeTex = 0.16F;
                break;
            default:
                break;
        }
    }

    /** 火、雷、光、混沌元素的特效走加法混合。 */
    private static boolean useAdditivePass(WeaponVisualEffectId fx) {
        if (fx == null) {
            return false;
        }
        return switch (fx.element()) {
            case FIRE, THUNDER, LIGHT, CHAOS -> true;
            default -> false;
        };
    }

    /** 按当前元素与网纹强度计算 8 个角点的明暗比例。 */
    private static void prepareCorners(int seed) {
        // Centered hash noise, shared by all 8 corners of one voxel.
        float noise = pixelHash(seed, 991) - 0.5F;
        for (int i = 0; i < 8; i++) {
            // Corner index bits map to axes: bit 2 is x, bit 1 is y, bit 0 is z, each as -1 or +1.
            float x = (i & 4) != 0 ? 1.0F : -1.0F;
            float y = (i & 2) != 0 ? 1.0F : -1.0F;
            float z = (i & 1) != 0 ? 1.0F : -1.0F;
            // This switch expression has no default, so every DeepElement constant must have a
            // case here.
            float pattern = switch (voxelElement) {
                case WATER -> y * 0.08F + noise * 0.1F;
                case WIND -> noise * 0.14F;
                case FIRE, THUNDER, LIGHT -> noise * 0.22F;
                case WOOD -> x * 0.36F + z * 0.14F + noise * 0.22F;
                case EARTH -> x * y * z * 0.26F + noise * 0.4F;
                case METAL -> y * 0.12F + noise * 0.12F;
                case POISON, SHADOW, VOID -> noise * 0.34F;
                case BLOOD -> x * z * 0.12F + noise * 0.26F;
                case CHAOS -> ((i & 1) == 0 ? 0.22F : -0.22F) + noise * 0.3F;
            };
            // For example, EARTH corner 7 with zero noise has pattern 0.26 * 1 * 1 * 1 = 0.26.
            // With cubeTex 0.22 that gives 1 + 0.26 * 0.22 * 2 ≈ 1.114.
            CORNER_SHADE[i] = 1.0F + pattern * cubeTex * 2.0F;
        }
    }

    public static RenderType getAdditiveRenderType() {
        // Built lazily on first use and cached afterwards. Only colour is written, with no depth
        // writes, and faces are not culled, so both sides of a quad show.
        if (additiveType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false);
            // The two false flags are affectsCrumbling and sortOnUpload, so additive quads are not
            // depth-sorted.
            additiveType = RenderType.create("dlb_voxel_vfx_add", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 32768, false, false, state);
        }
        return additiveType;
    }

    public static RenderType getTranslucentRenderType() {
        if (translucentType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false);
            // The final true flag turns on sortOnUpload, so translucent quads are sorted before
            // drawing.
            translucentType = RenderType.create("dlb_voxel_vfx_alpha", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 32768, false, true, state);
        }
        return translucentType;
    }

    /**
     * 体素专用的 bufferSource；创建失败时记下并改用共享的 bufferSource。
     */
    public static MultiBufferSource.BufferSource getVoxelBufferSource() {
        RenderType add = getAdditiveRenderType();
        RenderType alpha = getTranslucentRenderType();
        // The cached source is only reused while both render types are the same objects it was
        // built for; a changed type forces a rebuild.
        boolean sameTypes = voxelBuffersAddType == add && voxelBuffersAlphaType == alpha;
        if (voxelBuffers != null && sameTypes) {
            return voxelBuffers;
        }
        // A failed build is only remembered for the same type pair, so a type change retries the
        // dedicated buffers.
        if (voxelBuffersUnavailable && sameTypes) {
            return fallbackBufferSource();
        }
        try {
            // Insertion order matters: alpha is put before add, so when the whole batch is ended
            // the translucent layer is drawn before the additive one.
            SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>(4);
            voxelAlphaAllocator = new ByteBufferBuilder(VOXEL_LAYER_BYTES);
            fixed.put(alpha, voxelAlphaAllocator);
            voxelAddAllocator = new ByteBufferBuilder(VOXEL_LAYER_BYTES);
            fixed.put(add, voxelAddAllocator);
            voxelSharedAllocator = new ByteBufferBuilder(VOXEL_LAYER_BYTES);
            MultiBufferSource.BufferSource owned = MultiBufferSource.immediateWithBuffers(fixed, voxelSharedAllocator);
            voxelBuffers = owned;
            voxelBuffersAddType = add;
            voxelBuffersAlphaType = alpha;
            voxelBuffersUnavailable = false;
            return owned;
        } catch (Throwable t) {
            voxelBuffers = null;
            // The types are still recorded so the next call with the same pair goes straight to
            // the shared source instead of retrying every frame.
            voxelBuffersAddType = add;
            voxelBuffersAlphaType = alpha;
            voxelBuffersUnavailable = true;
            voxelAddAllocator = null;
            voxelAlphaAllocator = null;
            voxelSharedAllocator = null;
            LOGGER.warn("[DLB-VFX] Dedicated voxel buffer source unavailable, using the shared one", t);
            return fallbackBufferSource();
        }
    }

    private static MultiBufferSource.BufferSource fallbackBufferSource() {
        Minecraft mc = Minecraft.getInstance();
        // The shared source is the game's main buffer source, so voxel quads are batched with
        // other world rendering there.
        return mc.renderBuffers().bufferSource();
    }

    public static void enqueueNetworkVfx(int vfxId, int kind, int intensity, float x, float y, float z, float tx,
            float ty, float tz) {
        // A palette mask of 0 keeps the effect's own fixed colours.
        enqueueNetworkVfx(vfxId, kind, intensity, x, y, z, tx, ty, tz, 0);
    }

    public static void enqueueNetworkVfx(int vfxId, int kind, int intensity, float x, float y, float z, float tx,
            float ty, float tz, int paletteMask) {
        // A size scale of 1 keeps the default size.
        enqueueNetworkVfx(vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, 1.0F);
    }
}
