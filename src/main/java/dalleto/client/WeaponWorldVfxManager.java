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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import dalleto.enchantments.WeaponVfxSubtle;
import dalleto.enchantments.WeaponVfxSubtleEcho;
import net.minecraft.world.item.ItemStack;
import dalleto.util.AnimFamily;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.Iterator;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import dalleto.enchantments.WeaponVfxMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 武器特效的客户端世界体素表现：按 {@link WeaponVisualEffectId} 生成、更新并渲染体素特效实例。
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    /**
     * Logger used for the fallback warning when the dedicated voxel buffers cannot be built and
     * for aborted render batches.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * System.nanoTime of the last render-abort warning; 0 means none has been logged yet, and
     * onRenderLevelStage logs again only once five seconds have passed since this value.
     */
    private static long lastRenderErrorLogNanos;
    /** 同时存活的特效实例上限。 */
    private static final int MAX_ACTIVE_INSTANCES = 140;
    /**
     * Initial capacity of PIXEL_PARTICLES; every spawn path trims the list at the same count of
     * 1400 by dropping the oldest pixel before adding a new one.
     */
    private static final int MAX_VOXEL_TRAIL_PIXELS = 1400;
    /**
     * Public limits with the same values as the literals in updateBloodLink, where the link length
     * clamps to 12 blocks and a horizontal gap over 9 blocks marks the link broken.
     */
    public static final float BLOOD_LINK_MAX = 12.0F;
    public static final float BLOOD_LINK_BREAK = 9.0F;
    /**
     * Kind codes carried in effect packets. enqueueNetworkVfx consumes kinds 3, 4, 7 and 8 as
     * updates, so they never become instances; in rendering, kind 0 uses the swing slash renderer,
     * kind 2 the beam renderer, and every other kind the impact renderer, where the poison path
     * picks a separate drawing for kinds 5 and 6. Kinds of 100 and above are a separate range
     * routed to spawnSubtle.
     */
    public static final int KIND_SWING_SLASH = 0;
    public static final int KIND_IMPACT = 1;
    public static final int KIND_BEAM_SIPHON = 2;
    public static final int KIND_PROJECTILE_ATTACH = 3;
    public static final int KIND_METEOR_TRACK = 4;
    public static final int KIND_MIASMA_DEFENSE = 5;
    public static final int KIND_PLAGUE_CONTAGION = 6;
    public static final int KIND_MIASMA_CHAIN = 7;
    public static final int KIND_THUNDER_LINK = 8;
    /**
     * Same count as the six four-float slots that registerThunderLink allocates per arc (a
     * 24-float array) and the limit it checks before accepting another link.
     */
    private static final int THUNDER_LINK_MAX = 6;

    /**
     * Live effect instances in spawn order. pushInstance drops index 0 once 140 are held, so the
     * oldest effect disappears first; the tick handler ages and removes them and the render
     * handler draws them.
     */
    private static final List<VfxInstance> ACTIVE = new ArrayList<>(MAX_ACTIVE_INSTANCES + 4);
    /** 独立运动的像素颗粒。 */
    private static final List<FloatingPixel> PIXEL_PARTICLES = new ArrayList<>(MAX_VOXEL_TRAIL_PIXELS);
    /**
     * Projectile entity id mapped to its trail settings, filled by kind-3 packets. The tick loop
     * removes an entry after its expiry tick, when the entity is dead or on the ground, or when
     * the entity has not appeared 8 ticks after registration.
     */
    private static final Map<Integer, TrackedProjectile> TRACKED_PROJECTILES = new HashMap<>(32);
    /** 延迟回响队列。 */
    private static final List<PendingEcho> PENDING_ECHOES = new ArrayList<>(16);

    /**
     * Raw swinging flag of each player id as seen last tick; the tick loop fires a slash only on a
     * false-to-true change, and onAttackInput writes true so the tick does not fire a second slash
     * for the same swing.
     */
    private static final Map<Integer, Boolean> PLAYER_WAS_SWINGING = new HashMap<>(16);
    /**
     * Running swing count per player id, incremented through merge on every slash; its low bit
     * alternates the slash tilt between 0.36 and -0.34 radians so consecutive swings lean opposite
     * ways.
     */
    private static final Map<Integer, Integer> PLAYER_SWING_PARITY = new HashMap<>(16);
    /**
     * Whether each player was drawing a non-crossbow ranged weapon for at least 4 ticks on the
     * previous tick; a true-to-false change is treated as a release.
     */
    private static final Map<Integer, Boolean> PLAYER_WAS_DRAWING = new HashMap<>(16);
    /**
     * Whether either hand of each player held a charged crossbow on the previous tick; a
     * true-to-false change is treated as a shot.
     */
    private static final Map<Integer, Boolean> PLAYER_WAS_CB_CHARGED = new HashMap<>(16);
    /**
     * Level instance the effect lists belong to; when the tick sees a different level object it
     * clears every list so stale entity ids and positions are not reused.
     */
    private static ClientLevel trackedLevel;

    /**
     * Render types built lazily on first request and then reused; getVoxelBufferSource compares
     * them by identity to decide whether its cached buffers still match.
     */
    private static RenderType additiveType;
    private static RenderType translucentType;

    /** 体素专用缓冲区的大小（4 MiB）。 */
    private static final int VOXEL_LAYER_BYTES = 1 << 22;
    /**
     * Dedicated buffer source plus the two render types it was built for and its three byte
     * allocators. The type fields are recorded on failure as well, so a failed build is not
     * retried while the same types are in use.
     */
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

    /**
     * Fraction of the current tick that has elapsed, read from the game's delta tracker with the
     * flag true; returns 0 when the Minecraft instance or its timer is missing, so callers can use
     * it before the client is ready.
     */
    public static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return 0.0F;
        }
        DeltaTracker timer = mc.getTimer();
        if (timer == null) {
            return 0.0F;
        }
        return timer.getGameTimeDeltaPartialTick(true);
    }

    /** 每帧的像素闪烁倍率，在 {@link #beginFrame} 中计算。 */
    private static float framePixelScale = 1.0F;
    /**
     * When true, emitVoxelCube and emitVoxelBoxRotated multiply each cube's size by
     * framePixelScale times a per-position pulse. The signature renderers switch it off around
     * their call and restore the previous value in a finally block.
     */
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
    /**
     * Fraction of translucent cubes (alpha below 200) the emitters keep through hash thinning; 1
     * keeps every cube. renderVfxFrame sets it from each instance's variant entry and resets it to
     * 1 after the instance.
     */
    private static float pixelDensity = 1.0F;
    /**
     * Extra size multiplier from the variant entry, applied to every emitted cube unless
     * voxelSizeLocked is set.
     */
    private static float variantScale = 1.0F;
    /**
     * When true, emitted cubes keep their exact half-extents, skipping the pulse, variant scale
     * and hash jitter; in this file only the seraph light signature sets it.
     */
    private static boolean voxelSizeLocked = false;
    /**
     * When true, cubes skip their position-based size jitter, the pulse is evaluated at the origin
     * instead of at the cube, and corner shading uses a fixed seed, so shading does not shimmer as
     * cubes move. onRenderLevelStage sets it for the whole frame.
     */
    private static boolean voxelFrozenDetail = false;
    /**
     * Corner-shade seed for frozen-detail mode; both emitters use the literal 12051, which has the
     * same value.
     */
    private static final int FROZEN_TEX_SEED = 12051;

    /** 开启冻结细节模式，返回之前的状态供 {@link #endFrozenDetail} 恢复。 */
    public static boolean beginFrozenDetail() {
        // Returning the previous flag lets nested callers restore it correctly, so begin/end pairs
        // must be matched like a stack.
        boolean previous = voxelFrozenDetail;
        voxelFrozenDetail = true;
        return previous;
    }

    /**
     * Restores the flag saved by beginFrozenDetail; passing the wrong saved value would leave
     * frozen detail on or off for later cubes.
     */
    public static void endFrozenDetail(boolean previous) {
        voxelFrozenDetail = previous;
    }

    /**
     * Per-instance scale about a pivot; while mobScaleActive is set, putPosColor scales every
     * vertex toward or away from the pivot. renderVfxFrame sets the pivot to the camera-relative
     * instance centre and resets the scale in finally.
     */
    private static float mobScale = 1.0F, mobPivotX, mobPivotY, mobPivotZ;
    /**
     * Skips the per-vertex scaling when the scale is within 2% of 1, which renderVfxFrame decides
     * per instance.
     */
    private static boolean mobScaleActive = false;
    /** 每次 {@link #beginFrame} 自增的帧计数。 */
    private static int frameIndex;

    /** 把一个世界距离还原到未缩放坐标（{@code mobScaleActive} 时除以 mobScale）。 */
    static float unscaleWorld(float worldDistance) {
        // Scales below 0.05 pass the distance through unchanged to avoid dividing by a near-zero
        // scale. Example: with mobScale 1.5 active, an offset of 0.86 becomes about 0.573, which
        // putPosColor later scales back to 0.86 in the world.
        return mobScaleActive && mobScale > 0.05F ? worldDistance / mobScale : worldDistance;
    }

    /** 将一个坐标轴相对 pivot 按 mobScale 缩放。 */
    private static float scaleAxis(float v, float pivot) {
        // Example: pivot 2, coordinate 3 and mobScale 1.5 give 2 + (3 − 2) × 1.5 = 3.5; when
        // scaling is inactive the coordinate is returned as is.
        return mobScaleActive ? pivot + (v - pivot) * mobScale : v;
    }

    /**
     * The five void effects whose size renderVfxFrame remaps through bloodSignatureScale, the same
     * compression the blood effects get.
     */
    private static boolean isVoidSignature(WeaponVisualEffectId fx) {
        return fx == WeaponVisualEffectId.VOID_WARP_SPHERE
                || fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM
                || fx == WeaponVisualEffectId.NULL_RIFT_FISSURE
                || fx == WeaponVisualEffectId.HORIZON_GATE
                || fx == WeaponVisualEffectId.CHAIN_COLLAPSE;
    }

    /**
     * The five blood effects whose size renderVfxFrame compresses through bloodSignatureScale
     * before drawing.
     */
    private static boolean isBloodSignature(WeaponVisualEffectId fx) {
        return fx == WeaponVisualEffectId.GUILLOTINE_CLEAVE || fx == WeaponVisualEffectId.DRIPPING_BLOOD_EDGE
                || fx == WeaponVisualEffectId.CRIMSON_SIPHON || fx == WeaponVisualEffectId.VITAL_TRANSFUSION
                || fx == WeaponVisualEffectId.CARNAGE_BERSERK;
    }

    /** 血系特效的缩放：取测量值的 0.55 次幂并限制在 0.78~1.75；非正值返回 1。 */
    private static float bloodSignatureScale(float measured) {
        // Non-positive sizes return 1 so the power function never sees zero or a negative base.
        if (measured <= 0.0F) return 1.0F;
        // Example: measured 2 gives 2^0.55 ≈ 1.46; measured 4 gives ≈ 2.14, clamped down to 1.75;
        // measured 0.5 gives ≈ 0.68, raised to 0.78. Large sizes therefore grow much less than
        // linearly.
        return Mth.clamp((float) Math.pow(measured, 0.55), 0.78F, 1.75F);
    }

    /**
     * Per-key colour state for smoothColor: three float channels plus the frameIndex of the last
     * step in the fourth slot. The map is cleared whole once it holds more than 256 keys.
     */
    private static final Map<Integer, float[]> SMOOTH_COLORS = new HashMap<>(40);
    /**
     * When positive, the emitters drop any cube whose alpha is below this floor; 0 turns the check
     * off.
     */
    private static int alphaFloor = 0;
    /**
     * Same value as the clamp of 12 pixels per call that spawnPixelPuff applies.
     */
    private static final int MAX_PUFF_CUBES_PER_PACKET = 12;
    /**
     * renderVfxFrame flushes both voxel batches before the next pixel or instance once this many
     * cubes have been counted since the last flush.
     */
    private static final int MAX_CUBES_PER_BATCH = 900;
    /**
     * Same value as the literal 7000 the emitters check: once cubesSinceFlush reaches it, further
     * cubes are skipped until a flush or reset sets the counter back to 0.
     */
    private static final int HARD_CUBE_CAP_PER_FRAME = 7000;
    private static final int WATER_FOAM_RGB = 16055807;
    /**
     * 9216 is 96 squared, the same squared cull distance renderVfxFrame applies to terrain, pixels
     * and instances.
     */
    private static final double MAX_VFX_RENDER_DISTANCE_SQR = 9216.0;
    /**
     * Cubes emitted since the last flush or reset; every emitter increments it, and the sculpt
     * budget is computed from what remains of 7000.
     */
    private static int cubesSinceFlush;
    /**
     * Camera position captured at the start of each render that has effects to draw, exposed
     * through camX, camY and camZ; it keeps the last value while nothing is drawn.
     */
    private static double camPosX, camPosY, camPosZ;

    /**
     * Texture codes for emitVoxelSlashArc; renderVoxelSwingSlash passes the literal values, 1 for
     * earth slashes and 2 for void slashes, and 0 for plain colour.
     */
    private static final int TEX_NONE = 0, TEX_GRASS = 1, TEX_VOID = 2;

    /**
     * Same offset that probeGroundOffset returns, before unscaling, when no ground is found below
     * the impact.
     */
    private static final float SHADOW_GROUND_FALLBACK = -0.86F;

    // ================== 公共 API ==================

    public static void setAlphaFloor(int floor) {
        // Clamps into 0..255, so 300 becomes 255 and −5 becomes 0.
        alphaFloor = Math.max(0, Math.min(255, floor));
    }

    public static int getAlphaFloor() {
        return alphaFloor;
    }

    /**
     * Lets other renderers start a fresh budget of 7000 cubes before drawing through the shared
     * emitters.
     */
    public static void resetCubeBudget() {
        cubesSinceFlush = 0;
    }

    /** 重置像素密度、尺寸比例、alpha 下限与体素计数。 */
    public static void beginCosmeticPass() {
        // Used by cosmetic renderers outside this file's frame path so cubes draw at full density,
        // unscaled, with no alpha floor and a fresh cube budget.
        pixelDensity = 1.0F;
        variantScale = 1.0F;
        alphaFloor = 0;
        cubesSinceFlush = 0;
    }

    /** 记录帧时间、自增帧计数并计算本帧的闪烁倍率。 */
    public static void beginFrame(float timeSeconds) {
        // Called by onRenderLevelStage once per frame with the game time in seconds; the colour
        // cycles, pulses and lava shimmer all read frameTimeSeconds.
        frameTimeSeconds = timeSeconds;
        // smoothColor compares this counter so each smoothed colour steps at most once per frame.
        frameIndex++;
        // 两个不可公约频率叠加，倍率在 0.6~1.0 之间变化
        framePixelScale = 0.8F + 0.1F * Mth.sin(timeSeconds * 0.53F) + 0.1F * Mth.sin(timeSeconds * 1.27F + 1.7F);
    }

    /**
     * Trail settings for a projectile in flight: startTick gives the entity 8 ticks to appear on
     * the client, and expiresTick is 140 ticks after the registering packet.
     */
    private record TrackedProjectile(WeaponVisualEffectId effect, int intensity, int paletteMask,
            long startTick, long expiresTick) {}

    /**
     * 独立运动的像素颗粒：每颗自带速度、重力与寿命。
     */
    private static final class FloatingPixel {
        /**
         * Picks the render pass; the constructor forces it false whenever alphaScale is below
         * 0.999, so faded pixels are never added as light.
         */
        final boolean additive;
        /**
         * World position and per-tick velocity; each tick adds the velocity, then subtracts
         * gravity from vy and damps vx and vz by 0.9.
         */
        double x, y, z, vx, vy, vz;
        float gravity, halfSize;
        int rgb;
        /**
         * age counts ticks; the tick loop removes the pixel once age reaches maxAge, which the
         * constructor keeps at 4 or more.
         */
        int age, maxAge;
        /**
         * Random salt choosing the pixel's height jitter and, through its low two bits, which
         * detail cubes are drawn beside it.
         */
        int detailSalt;
        /** 单个像素的 alpha 倍率；小于 1 时不走加法混合。 */
        final float alphaScale;
        FloatingPixel(boolean additive, double x, double y, double z, double vx, double vy, double vz,
                      float gravity, float halfSize, int rgb, int maxAge, int detailSalt) {
            // Full-alpha pixel, additive as requested.
            this(additive, x, y, z, vx, vy, vz, gravity, halfSize, rgb, maxAge, detailSalt, 1.0F);
        }

        FloatingPixel(boolean additive, double x, double y, double z, double vx, double vy, double vz,
                      float gravity, float halfSize, int rgb, int maxAge, int detailSalt, float alphaScale) {
            // Example: water pixels pass 0.68, which stays 0.68 and turns additive off; 0 is
            // raised to 0.05 and values above 1 drop to 1.
            this.alphaScale = Mth.clamp(alphaScale, 0.05F, 1.0F);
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
            // At least 4 ticks of life so even a minimal pixel fades over several frames.
            this.maxAge = Math.max(4, maxAge);
            this.detailSalt = detailSalt;
        }
    }

    /** 延迟回响项：倒计时到期后在 (x,y,z) 用记录的朝向复刻一次 effect。 */
    private static final class PendingEcho {
        /**
         * Ticks until the echo fires; the tick loop decrements it and spawns the echo once it
         * reaches 0 or below.
         */
        int ticksLeft;
        WeaponVisualEffectId effect;
        int intensity;
        double x, y, z;
        /**
         * Orientation copied into the echo's slash; the tilt is negated when it fires, mirroring
         * the original.
         */
        float yaw, pitch, tiltRad;
        int paletteMask;
    }

    /**
     * One live effect. The position can change each tick through entity following, blood links,
     * miasma chains and meteor updates, while the target point, orientation and seed stay fixed;
     * kind decides which renderer draws it.
     */
    private static final class VfxInstance {
        final WeaponVisualEffectId effect;
        /**
         * 0 draws a swing slash, 2 a beam, and any other value an impact.
         */
        final int kind;
        /**
         * Clamped to 1..12 by the constructor.
         */
        final int intensity;
        double x, y, z;
        /**
         * Target or companion point. Kinds 3, 4 and 6 use tx to carry an entity id in the packet,
         * and blood links use this point to look up the wielder and as the fallback link end.
         */
        final double tx, ty, tz;
        final float yawDeg, pitchDeg, tiltRad;
        /**
         * Not final because miasma chain nodes extend it to 600 ticks or cut it to the current age
         * plus 20.
         */
        int maxAge;
        /**
         * Source for variant(), slash style, sculpt salts and every hash-based detail, so the same
         * seed reproduces the same look.
         */
        final long seed;

        /**
         * Chosen once from effect and seed; renderVfxFrame reads its density and scale for
         * non-poison and swing instances.
         */
        final WeaponVfxVariant.Entry variantEntry;
        /**
         * Element bitmask limited to MASK_ALL; 0 keeps the effect's own colours, otherwise colours
         * are picked from the listed elements over time.
         */
        final int paletteMask;
        /**
         * Clamped to 0.2..6 by the constructor, with non-positive input mapped to 1.
         */
        final float sizeScale;
        int age;
        /**
         * Entity id that a kind-6 instance follows, or the target a meteor is bound to; −1 means
         * unbound, which updateMeteorTracking relies on when it looks for a free meteor.
         */
        int homingTargetId = -1;
        /**
         * Host entity of a miasma or plague cloud; 0 or less means none acquired yet, which lets
         * updatePoisonFollow search for one.
         */
        int followEntityId = 0;
        /**
         * False until the cloud snaps onto its host; updateMiasmaChain resets it for a new chain
         * so the next follow update snaps instead of gliding.
         */
        boolean followInitialized;
        /**
         * Entity ids at the two ends of a blood link, looked up once within 3 blocks of the spawn
         * and target points; 0 when nothing was found.
         */
        int bloodVictimId = 0;
        int bloodWielderId = 0;
        /**
         * Marks that the one-time entity lookup for the blood link has run.
         */
        boolean bloodLinkResolved;
        /**
         * Horizontal unit direction of the blood link; it starts along +Z and is refreshed each
         * tick from the live ends.
         */
        float linkDirX = 0.0F;
        float linkDirZ = 1.0F;
        /**
         * Link length, clamped to 1.2..12 blocks, default 7 until the first update.
         */
        float linkLen = 7.0F;
        /**
         * Height of the link's far end above the victim, clamped to −2.5..4.
         */
        float linkEndY = 0.65F;
        /**
         * Set when either end dies or the ends drift more than 9 blocks apart; it stays set for
         * the rest of the effect.
         */
        boolean linkBroken;
        /**
         * −1 until a miasma chain node claims this shroud.
         */
        int miasmaChainId = -1;
        /**
         * Ticks spent chained, counted in the tick loop; renderVoxelImpact maps it to the drawn
         * progress instead of the real lifetime.
         */
        int miasmaHostAge;
        /**
         * Age at which the chain-ending node arrived, or −1; starts a 20-tick fade in
         * renderVoxelImpact.
         */
        int miasmaEndAge = -1;
        /**
         * Glide counter while the shroud moves from its old host to a new one; −1 when not
         * gliding.
         */
        int miasmaTravelAge = -1;
        /**
         * Start position of the current glide.
         */
        double miasmaTravelX, miasmaTravelY, miasmaTravelZ;
        /**
         * Up to six relay records of four floats: x, y and z offset from the arc centre, then arc
         * progress when the link arrived; allocated on the first link.
         */
        float[] thunderLinks;
        /**
         * Number of filled four-float records in thunderLinks.
         */
        int thunderLinkCount;
        /**
         * Horizontal offset of the cloud from its host, passed to the poison renderer; zeroed once
         * the plague nova stops following.
         */
        double dragX, dragZ;

        /**
         * With no palette mask this is the effect's own colour; otherwise it is the primary colour
         * of the element the palette phase currently selects.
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

        /**
         * Convenience constructor with no palette mask and size scale 1.
         */
        VfxInstance(WeaponVisualEffectId effect, int kind, int intensity,
                    double x, double y, double z, double tx, double ty, double tz,
                    float yawDeg, float pitchDeg, float tiltRad, int maxAge, long seed) {
            this(effect, kind, intensity, x, y, z, tx, ty, tz, yawDeg, pitchDeg, tiltRad, maxAge, seed, 0);
        }

        /**
         * Convenience constructor with size scale 1.
         */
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
            // Example: sizeScale 8 becomes 6, 0.1 becomes 0.2 and −1 becomes 1.
            this.sizeScale = sizeScale > 0.0F ? Math.min(6.0F, Math.max(0.2F, sizeScale)) : 1.0F;
            // Bits outside the element set are dropped, so paletteColor only ever counts real
            // elements.
            this.paletteMask = paletteMask & DeepElement.MASK_ALL;
            this.effect = effect;
            this.kind = kind;
            // Intensity is clamped to 1..12 so the beam end cross size stays in range.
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
            // At least 4 ticks of life, which keeps the fade curves well defined.
            this.maxAge = Math.max(4, maxAge);
            this.seed = seed;
            // Depends only on effect and seed, so echoes or repeats with the same seed pick the
            // same variant.
            this.variantEntry = WeaponVfxVariant.pick(effect, seed);
        }
    }

    /**
     * Static-only holder; every member is static.
     */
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
            // Without a world the time comes from system nanoseconds masked to 30 bits, so it
            // wraps about every 1.07 seconds.
            return (float) ((System.nanoTime() & 0x3FFF_FFFFL) * 1.0e-9);
        }
        // World time is masked to 20 bits before scaling by 0.05 seconds per tick, which keeps the
        // float precise; it wraps after 1048576 ticks, about 14.6 hours of game time.
        return ((lvl.getGameTime() & 0xFFFFFL) + partialTick()) * 0.05F;
    }

    /** 按特效的元素设定本片体素的透明度、光泽与网纹强度。 */
    private static void applyVoxelMaterial(WeaponVisualEffectId fx) {
        // A null effect or an effect without element falls back to EARTH; veil and gloss are reset
        // first on every call, and each listed element assigns cubeTex.
        DeepElement el = fx != null ? fx.element() : null;
        voxelElement = el == null ? DeepElement.EARTH : el;
        cubeVeil = 1.0F;
        cubeGloss = 0.0F;
        switch (voxelElement) {
            case WATER:
                // Permafrost rime is less see-through (0.78 alpha) and more textured (0.075) than
                // the other water effects (0.62 and 0.035).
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
                // Miasma shroud draws at 0.68 alpha, plague nova at 0.88, other poison effects
                // fully opaque.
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
        // A null effect draws translucent.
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
        // One noise value per seed, centred on zero, shifts all eight corners together; the
        // element pattern adds the part that varies between corners.
        float noise = pixelHash(seed, 991) - 0.5F;
        // Corner index bits: 4 means +x, 2 means +y and 1 means +z, matching the indices
        // putQuadCorners and emitRotatedFace pass for each face.
        for (int i = 0; i < 8; i++) {
            float x = (i & 4) != 0 ? 1.0F : -1.0F;
            float y = (i & 2) != 0 ? 1.0F : -1.0F;
            float z = (i & 1) != 0 ? 1.0F : -1.0F;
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
            // Example: EARTH with cubeTex 0.22, corner (1, 1, 1) and noise 0.1 gives pattern 0.26
            // + 0.04 = 0.30 and shade 1 + 0.30 × 0.22 × 2 ≈ 1.132.
            CORNER_SHADE[i] = 1.0F + pattern * cubeTex * 2.0F;
        }
    }

    /**
     * Position-colour quads with the lightning shader and lightning (additive) transparency, no
     * face culling, LEQUAL depth test and colour-only writes, so effect cubes are hidden by the
     * world but do not hide each other through depth. Built once and cached.
     */
    public static RenderType getAdditiveRenderType() {
        if (additiveType == null) {
            RenderType.CompositeState state = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false);
            // Buffer size 32768, no crumbling and no sorting on upload, since additive blending
            // does not depend on draw order.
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
            // Same state as the additive type but with translucent blending and sortOnUpload true,
            // so translucent quads are sorted when the batch ends.
            translucentType = RenderType.create("dlb_voxel_vfx_alpha", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 32768, false, true, state);
        }
        return translucentType;
    }

    /**
     * 体素专用的 bufferSource；创建失败时记下并改用共享的 bufferSource。
     */
    public static MultiBufferSource.BufferSource getVoxelBufferSource() {
        // Reuses the cached source while both render types are the same objects it was built for;
        // new type objects force a rebuild.
        RenderType add = getAdditiveRenderType();
        RenderType alpha = getTranslucentRenderType();
        boolean sameTypes = voxelBuffersAddType == add && voxelBuffersAlphaType == alpha;
        if (voxelBuffers != null && sameTypes) {
            return voxelBuffers;
        }
        // A failed build is not retried for the same types; the game's shared buffers are returned
        // instead.
        if (voxelBuffersUnavailable && sameTypes) {
            return fallbackBufferSource();
        }
        try {
            SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>(4);
            // Each of the two voxel render types gets its own 4 MiB builder, and any other render
            // type draws into the shared 4 MiB builder.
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

    /**
     * The game's main buffer source, which other renderers also draw into.
     */
    private static MultiBufferSource.BufferSource fallbackBufferSource() {
        Minecraft mc = Minecraft.getInstance();
        return mc.renderBuffers().bufferSource();
    }

    /**
     * Overload with no palette mask.
     */
    public static void enqueueNetworkVfx(int vfxId, int kind, int intensity, float x, float y, float z, float tx,
            float ty, float tz) {
        enqueueNetworkVfx(vfxId, kind, intensity, x, y, z, tx, ty, tz, 0);
    }

    /**
     * Overload with size scale 1.
     */
    public static void enqueueNetworkVfx(int vfxId, int kind, int intensity, float x, float y, float z, float tx,
            float ty, float tz, int paletteMask) {
        enqueueNetworkVfx(vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, 1.0F);
    }

	/** Entry point for a network VFX packet. */
	public static void enqueueNetworkVfx(final int vfxId, int kind, final int intensity,
										 float x, float y, float z,
										 final float tx, final float ty, final float tz,
										 final int paletteMask, float sizeScale) {
		final Minecraft mc = Minecraft.getInstance();
		final ClientLevel level = mc.level;
		// Packets that arrive while no level is loaded are dropped.
		if (level == null) {
			return;
		}

		// kind >= 100 is a subtle effect (index = kind - 100).
		if (kind >= 100) {
			// spawnSubtle sends indices 60 and above on to spawnEcho, so kinds from 160 reach the
			// echo table.
			spawnSubtle(kind - 100, x, y, z, tx, ty, tz, paletteMask);
			return;
		}

		final WeaponVisualEffectId fx = WeaponVisualEffectId.byId(vfxId);
		// Unknown effect ids are ignored.
		if (fx == null) {
			return;
		}

		// kind 7: miasma-shroud chain node refresh. Consumed here -- no instance is spawned.
		if (kind == 7) {
			// tx carries the chain id, ty the host entity id; tz >= 0.5 flags the chain end.
			updateMiasmaChain(x, y, z, Math.round(tx), Math.round(ty), tz >= 0.5F);
			return;
		}
		// kind 8: chain-volt "thunder link" -- tx/ty/tz is the relay point, stored into the nearby live arc.
		// Consumed here -- no instance is spawned.
		if (kind == 8) {
			// Link origin in (x, y, z); the relay point is stored relative to the arc that
			// registerThunderLink finds.
			registerThunderLink(x, y, z, tx, ty, tz);
			return;
		}
		// kind 4: meteor tracking update -- reuse the one meteor instance (homingTargetId stores the tracked
		// entity). Consumed here -- no instance is spawned.
		if (kind == 4) {
			// tx carries the entity id the meteor is bound to; (x, y, z) is its new position.
			updateMeteorTracking(Math.round(tx), x, y, z);
			return;
		}
		// kind 3: projectile visual sync -- register the in-flight projectile for 140 ticks. Spawn point in
		// (x,y,z); entity id in tx. Consumed here -- no instance is spawned.
		if (kind == 3) {
			final int projEntityId = Math.round(tx);
			// Non-positive ids are not tracked, but the launch burst below is still spawned.
			if (projEntityId > 0) {
				final long gt = level.getGameTime();
				// A repeat packet for the same id replaces the earlier entry and restarts its
				// 140-tick window.
				TRACKED_PROJECTILES.put(projEntityId, new TrackedProjectile(fx, intensity, paletteMask, gt, gt + 140L));
			}
			// a small launch crackle
			spawnMiniPixelBurst(fx, x, y, z, 7, 0.032F, 0.14D, paletteMask);
			return;
		}

		// Lifetimes in ticks at 20 per second: kind 2 prism beams 18, kind 5 20, kind 6 48,
		// otherwise per effect, and 14 for effects not listed.
		final int duration;
		if (kind == 2 && fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
			duration = 18;
		} else if (kind == 5) {
			duration = 20;
		} else if (kind == 6) {
			duration = 48;
		} else {
			duration = switch (fx) {
				case ZEPHYR_WIND_LANCE -> 80;     // ~4s
				case TEMPEST_EYE -> 170;          // ~8.5s
				case THORN_MAW_ROOT -> 96;        // ~4.8s
				case VERDANT_SAP_BLOOM -> 96;    // ~4.8s
				case WILDWOOD_AWAKENING -> 104;   // ~5.2s
				case MOLTEN_FIRE_WAVE -> 92;      // ~4.6s
				case SOUL_FIRE_CRESCENT -> 112;   // ~5.6s
				case BRIMSTONE_METEOR -> 128;     // ~6.4s
				case SEISMIC_TECTONIC -> 112;    // ~5.6s
				case TITAN_GRASP, SANDSTORM_DUNE -> 140; // ~7s
				case WARLORD_RALLY_SIGIL -> 120; // ~6s
				case RAZOR_GLEAM -> 48;          // ~2.4s
				case SERAPH_SKY_PILLAR -> 30;    // ~1.5s
				case CHRONO_ETERNAL_HALO -> 100; // ~5s
				case ASTRAL_STAR_LANCE -> 80;    // ~4s
				case SUPREME_PRISM_EDGE -> 84;
				case ANNIHILATING_ARC -> 96;
				case HYDRO_TIDAL_SURGE -> 104;
				case ABYSSAL_MAELSTROM -> 150;
				case PERMAFROST_RIME -> 120;
				case CHAIN_VOLT_ARC -> 130;
				case MJOLNIR_HAMMERFALL -> 250;
				case STORMCALL_JUDGMENT -> 170;
				case SPECTRAL_REACH -> 118;
				case WITHER_SHADOW_RIFT -> 160;
				case ECLIPSE_VEIL -> 200;
				case CHAOS_KALEIDO_LOOP -> 150;
				case ENTROPY_SPHERE -> 170;
				case BIG_BANG_SCAR -> 200;
				case FEIGENBAUM_CASCADE -> 170;
				case SANDPILE_CRITICAL -> 200;
				case VENOM_BRIAR_FANG -> 112;
				case MIASMA_SHROUD -> 600;       // ~30s; chain refreshes keep it alive
				case PLAGUE_NOVA -> 128;
				case VOID_WARP_SPHERE -> 160;
				case DRAGON_CHAOS_PRISM -> 190;
				case NULL_RIFT_FISSURE -> 170;
				case HORIZON_GATE -> 180;
				case CHAIN_COLLAPSE -> 200;
				case GUILLOTINE_CLEAVE -> 150;
				case DRIPPING_BLOOD_EDGE -> 120;
				case CRIMSON_SIPHON -> 170;
				case VITAL_TRANSFUSION -> 140;
				case CARNAGE_BERSERK -> 180;
				default -> 14;
			};
		}

		// Yaw toward the target point.
		final float dx = tx - x;
		final float dz = tz - z;
		// Yaw toward the target in Minecraft's convention, where 0 faces +Z. Example: a target
		// along +X (dx 1, dz 0) gives atan2 0 and yaw −90; a target along +Z gives 90 − 90 = 0.
		final float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		// Per-instance seed from the position mixed with the current time.
		final long seed = Double.doubleToLongBits(x * 31.0D + y * 17.0D + z * 13.0D) ^ System.nanoTime();

		// clamp the size of poison bursts
		if (kind == 1 && fx.element() == DeepElement.POISON) {
			// Plague nova bursts are capped at size 1.0 and other poison bursts at 1.15, with 0.6
			// as the minimum for both.
			final float maximum = (fx == WeaponVisualEffectId.PLAGUE_NOVA) ? 1.0F : 1.15F;
			sizeScale = Mth.clamp(sizeScale, 0.6F, maximum);
		}
		// The astral lance's kind 2 packet becomes a burst at the target point.
		if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE && kind == 2) {
			// The lance then draws through the impact renderer, centred on what was the target
			// point.
			kind = 1;
			x = tx; y = ty; z = tz;
		}

		// Target point stays the original tx/ty/tz; every packet-spawned instance gets pitch 0 and
		// tilt 0.25 radians.
		final VfxInstance instance = new VfxInstance(fx, kind, intensity, x, y, z, tx, ty, tz, yaw, 0.0F, 0.25F,
				duration, seed, paletteMask, sizeScale);
		// Kind 6 follows the entity whose id travels in tx; updatePoisonFollow moves it to that
		// entity's body centre each tick.
		if (kind == 6) {
			// homing entity id travels in tx
			instance.homingTargetId = Math.round(tx);
		}
		// May evict the oldest live instance when 140 are already held.
		pushInstance(instance);

		// Impact spark, skipped for chaos, fire and poison effects.
		final int burstCount = fx.category == WeaponVisualEffectId.Category.BLOOD ? 14 : 10;
		// Blood effects get 14 slightly larger spark pixels instead of 10.
		final float cubeHalf = fx.category == WeaponVisualEffectId.Category.BLOOD ? 0.042F : 0.036F;
		if (fx.element() != DeepElement.CHAOS && fx.element() != DeepElement.FIRE && fx.element() != DeepElement.POISON) {
			spawnMiniPixelBurst(fx, x, y, z, burstCount, cubeHalf, 0.18D, paletteMask);
		}
	}

	/** kind 8: record a chain-volt "thunder link" -- the relay point relative to the arc's origin -- into
	 * the oldest live CHAIN_VOLT_ARC burst within 8 blocks. Only arcs with sizeScale >= 0.55 carry links.
	 * Up to six links per arc; extras are dropped. */
	private static void registerThunderLink(final float origX, final float origY, final float origZ,
											 final float relayX, final float relayY, final float relayZ) {
		// Among qualifying arcs the one with the largest age wins, i.e. the one spawned earliest;
		// on a tie the first in list order is kept.
		VfxInstance chain = null;
		int oldest = -1;
		for (final VfxInstance candidate : ACTIVE) {
			// Only kind-1 chain volt arcs with size scale at least 0.55 and fewer than six links
			// qualify.
			if (candidate.kind != 1 || candidate.effect != WeaponVisualEffectId.CHAIN_VOLT_ARC
					|| candidate.sizeScale < 0.55F || candidate.thunderLinkCount >= 6) {
				continue;
			}
			final double ddx = candidate.x - origX;
			final double ddz = candidate.z - origZ;
			// 64 is 8 squared; only horizontal distance from the link origin is compared.
			if (ddx * ddx + ddz * ddz <= 64.0 && candidate.age > oldest) {
				oldest = candidate.age;
				chain = candidate;
			}
		}
		if (chain == null) {
			return;
		}
		if (chain.thunderLinks == null) {
			// 24 floats hold six links of four values each.
			chain.thunderLinks = new float[24];
		}
		// Example: the third link (count 2) writes slots 8 to 11.
		final int slot = chain.thunderLinkCount * 4;
		chain.thunderLinks[slot] = relayX - (float) chain.x;
		chain.thunderLinks[slot + 1] = relayY - (float) chain.y;
		chain.thunderLinks[slot + 2] = relayZ - (float) chain.z;
		// Store the arc's progress at the moment the link arrived.
		chain.thunderLinks[slot + 3] = Mth.clamp((float) chain.age / Math.max(1, chain.maxAge), 0.0F, 1.0F);
		// The fourth slot of each record stores arc progress; example: a link arriving at age 26
		// of 130 stores 0.2. Incrementing after the writes keeps the slot index for this record
		// correct.
		chain.thunderLinkCount++;
	}

	/** Register a miasma-shroud chain node. {@code ending} marks the final node and starts the shroud's
	 * dissolve; other nodes move the shroud to the new host. */
	private static void updateMiasmaChain(final float x, final float y, final float z, final int chainId,
										   final int hostEntityId, final boolean ending) {
		// Find the shroud instance carrying this chain id, else the nearest shroud instance without an id.
		VfxInstance chain = null;
		double best = 16.0; // ignore shrouds >4 blocks away for the unassigned fallback
		for (final VfxInstance candidate : ACTIVE) {
			if (candidate.kind != 1 || candidate.effect != WeaponVisualEffectId.MIASMA_SHROUD) {
				continue;
			}
			// An exact chain id match wins at once, even if an unassigned shroud nearer to the
			// node was seen earlier.
			if (candidate.miasmaChainId == chainId) {
				chain = candidate;
				break;
			}
			// Only shrouds without a chain id compete on distance, and only within 4 blocks (16
			// squared).
			if (candidate.miasmaChainId < 0) {
				final double distance = (candidate.x - x) * (candidate.x - x)
						+ (candidate.y - y) * (candidate.y - y) + (candidate.z - z) * (candidate.z - z);
				if (distance < best) {
					best = distance;
					chain = candidate;
				}
			}
		}
		if (chain == null) {
			return; // no shroud to drive
		}
		if (ending) { // chain-ending node: live briefly, then fade
			// An end node only acts on the shroud already carrying this chain id; an unassigned
			// fallback shroud is left alone, and a repeated end node does not restart the fade.
			if (chain.miasmaChainId == chainId && chain.miasmaEndAge < 0) {
				chain.miasmaEndAge = chain.age;
				// The shroud now expires 20 ticks after the end node, which matches the fade
				// length renderVoxelImpact uses.
				chain.maxAge = chain.age + 20; // one-second dissolve
			}
			return;
		}
		// Compared before overwriting, so a node from a different chain, or the first node for an
		// unassigned shroud, counts as a first assignment.
		final boolean firstAssignment = chain.miasmaChainId != chainId;
		chain.miasmaChainId = chainId;
		// Every non-end node moves the shroud to the host carried in the packet.
		chain.followEntityId = hostEntityId; // re-anchor to the new host
		if (firstAssignment) {
			// First node: snap onto the host on the next follow update.
			chain.followInitialized = false;
			chain.miasmaHostAge = 0;
			chain.miasmaTravelAge = -1;
		} else {
			// Later node: glide from the current position to the new host.
			chain.miasmaTravelX = chain.x;
			// A later node starts a glide from wherever the shroud is now; updatePoisonFollow runs
			// it over 20 ticks.
			chain.miasmaTravelY = chain.y;
			chain.miasmaTravelZ = chain.z;
			chain.miasmaTravelAge = 0;
			// Keeps the chained age at 20 or more, so after a hop the drawn progress does not fall
			// below 20/120.
			chain.miasmaHostAge = Math.max(20, chain.miasmaHostAge);
		}
		chain.miasmaEndAge = -1;
		// Any non-end node sets the lifetime back to 600 ticks, keeping the shroud alive while
		// nodes arrive; the line above cancels an earlier end fade.
		chain.maxAge = 600;
	}

	/** Per-frame refresh of a blood-link effect's geometry: follow the victim and the wielder, and keep the
	 * link's direction, length and end height current. The link breaks if either end dies or they drift
	 * too far apart. */
	private static void updateBloodLink(final ClientLevel level, final VfxInstance inst) {
		// Only kind-1 crimson siphon and vital transfusion instances carry a blood link.
		if (inst.kind != 1) {
			return;
		}
		if (inst.effect != WeaponVisualEffectId.CRIMSON_SIPHON
				&& inst.effect != WeaponVisualEffectId.VITAL_TRANSFUSION) {
			return;
		}
		if (!inst.bloodLinkResolved) {
			// The lookup runs once per instance; later ticks only follow the ids found here.
			inst.bloodLinkResolved = true;
			// Prime the direction/length from the spawn points until the live entities take over below.
			final double seedX = inst.tx - inst.x;
			final double seedZ = inst.tz - inst.z;
			final double seedFlat = Math.sqrt(seedX * seedX + seedZ * seedZ);
			// Spawn points closer than 0.12 blocks horizontally keep the default +Z direction and
			// length 7.
			if (seedFlat > 0.12D) {
				inst.linkDirX = (float) (seedX / seedFlat);
				inst.linkDirZ = (float) (seedZ / seedFlat);
				inst.linkLen = Mth.clamp((float) seedFlat, 1.2F, 12.0F);
			}
			// Victim near the spawn point, wielder near the target point, each the nearest living
			// entity within 3 blocks.
			inst.bloodVictimId = nearestLivingId(level, inst.x, inst.y, inst.z, 3.0D);
			inst.bloodWielderId = nearestLivingId(level, inst.tx, inst.ty, inst.tz, 3.0D);
			// If both lookups return the same id, the wielder is dropped so the link does not join
			// an entity to itself.
			if (inst.bloodWielderId == inst.bloodVictimId) {
				inst.bloodWielderId = 0;
			}
		}
		// The victim end follows the body centre while the entity lives; the link breaks only when
		// a positive id was resolved and that entity is gone or dead.
		if (level.getEntity(inst.bloodVictimId) instanceof LivingEntity victim && victim.isAlive()) {
			inst.x = victim.getX();
			inst.y = victim.getY() + victim.getBbHeight() * 0.5D;
			inst.z = victim.getZ();
		} else if (inst.bloodVictimId > 0) {
			inst.linkBroken = true;
		}
		// Link endpoint: the wielder while it lives, else the spawn target point.
		double ex = inst.tx;
		// Without a living wielder the far end stays at the spawn target point.
		double ey = inst.ty;
		double ez = inst.tz;
		// The wielder end is taken a little higher than the victim end, at 62% of the body height.
		if (level.getEntity(inst.bloodWielderId) instanceof LivingEntity wielder && wielder.isAlive()) {
			ex = wielder.getX();
			ey = wielder.getY() + wielder.getBbHeight() * 0.62D;
			ez = wielder.getZ();
		} else if (inst.bloodWielderId > 0) {
			inst.linkBroken = true;
		}
		// Keep the link's horizontal direction + length current.
		final double ddx = ex - inst.x;
		final double ddz = ez - inst.z;
		final double flat = Math.sqrt(ddx * ddx + ddz * ddz);
		// When the ends are almost vertically aligned the previous direction is kept instead of
		// normalising a tiny vector.
		if (flat > 0.12D) {
			inst.linkDirX = (float) (ddx / flat);
			inst.linkDirZ = (float) (ddz / flat);
		}
		// Example: a horizontal gap of 0.5 clamps to 1.2 and 15 clamps to 12; the far end's height
		// above the victim is clamped to −2.5..4 next.
		inst.linkLen = Mth.clamp((float) flat, 1.2F, 12.0F);
		// Height of the endpoint above the victim, clamped.
		inst.linkEndY = Mth.clamp((float) (ey - inst.y), -2.5F, 4.0F);
		// The break test uses the unclamped gap, so a link longer than 9 blocks breaks even though
		// its drawn length stops at 12.
		if (flat > 9.0D) {
			inst.linkBroken = true; // ends more than 9 blocks apart
		}
	}

	private static int nearestLivingId(final ClientLevel level, final double x, final double y, final double z,
										final double radius) {
		// Searches a cube of side 2 × radius but keeps only entities strictly inside the sphere,
		// compared by squared distance to the point.
		final AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
		double best = radius * radius;
		int found = 0;
		for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box)) {
			final double d = living.distanceToSqr(x, y, z);
			if (d < best) {
				best = d;
				found = living.getId();
			}
		}
		// Returns 0 when no living entity was inside the radius.
		return found;
	}

	/** Per-frame tracking updates for the chase effects:
	 * <ul>
	 *   <li>kind 6: the instance follows the homing target's body center.</li>
	 *   <li>miasma shroud and plague nova: the cloud follows a {@code followEntityId} host; the plague
	 *       nova stops following after 30 ticks.</li>
	 * </ul> */
	private static void updatePoisonFollow(final ClientLevel level, final VfxInstance inst) {
		// Kind 6 simply rides on its homing target's body centre; if the target is missing or not
		// living the instance stays where it was.
		if (inst.kind == 6) {
			if (level.getEntity(inst.homingTargetId) instanceof LivingEntity target) {
				inst.x = target.getX();
				inst.y = target.getY() + target.getBbHeight() * 0.5D;
				inst.z = target.getZ();
			}
			return;
		}
		// Only kind-1 miasma shroud and plague nova clouds follow hosts.
		if (inst.kind != 1 || (inst.effect != WeaponVisualEffectId.MIASMA_SHROUD
				&& inst.effect != WeaponVisualEffectId.PLAGUE_NOVA)) {
			return;
		}
		// Plague nova: stationary after 30 ticks.
		if (inst.effect == WeaponVisualEffectId.PLAGUE_NOVA && inst.age >= 30) {
			// From tick 30 the plague nova stops moving and reports no drag, even if it had a
			// host.
			inst.dragX = 0.0D;
			inst.dragZ = 0.0D;
			return;
		}
		// Acquire the nearest living entity near the cloud as follow target.
		if (inst.followEntityId <= 0) {
			// Search box of 5 × 4 × 5 blocks around the cloud; only entities within √12 ≈ 3.46
			// blocks count.
			final AABB search = new AABB(inst.x - 2.5D, inst.y - 2.0D, inst.z - 2.5D,
					inst.x + 2.5D, inst.y + 2.0D, inst.z + 2.5D);
			double best = 12.0D;
			LivingEntity found = null;
			for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, search)) {
				final double d = living.distanceToSqr(inst.x, inst.y, inst.z);
				if (d < best) {
					best = d;
					found = living;
				}
			}
			if (found != null) {
				inst.followEntityId = found.getId();
			}
		}
		// A host that is no longer loaded or living leaves the cloud in place; the id is kept, so
		// no new host is searched for.
		if (inst.followEntityId > 0
				&& level.getEntity(inst.followEntityId) instanceof LivingEntity living) {
			final double targetX = living.getX();
			final double targetY = living.getY() + living.getBbHeight() * 0.5D;
			final double targetZ = living.getZ();
			if (inst.effect == WeaponVisualEffectId.MIASMA_SHROUD && inst.miasmaTravelAge >= 0) {
				// Smoothstep glide over 20 ticks with a small arc upward.
				inst.miasmaTravelAge++;
				// The counter is incremented before this line, so the first glide tick uses u =
				// 1/20 and the glide completes on the twentieth.
				final float u = Mth.clamp(inst.miasmaTravelAge / 20.0F, 0.0F, 1.0F);
				// Smoothstep easing: u 0.5 gives 0.5 and u 0.25 gives about 0.156, so the glide
				// starts and ends slowly.
				final float glide = u * u * (3.0F - 2.0F * u);
				inst.x = Mth.lerp(glide, inst.miasmaTravelX, targetX);
				// The sine lift peaks at 0.65 blocks halfway and is zero at both ends of the
				// glide.
				inst.y = Mth.lerp(glide, inst.miasmaTravelY, targetY) + Mth.sin(u * Mth.PI) * 0.65F;
				inst.z = Mth.lerp(glide, inst.miasmaTravelZ, targetZ);
				inst.dragX = inst.x - targetX;
				inst.dragZ = inst.z - targetZ;
				// After 20 ticks the glide ends and the shroud goes back to plain following.
				if (u >= 1.0F) {
					inst.miasmaTravelAge = -1;
				}
				return;
			}
			// A freshly acquired or reassigned host gets an instant snap instead of a chase.
			if (!inst.followInitialized) {
				// Snap onto a freshly acquired host.
				inst.x = targetX;
				inst.y = targetY;
				inst.z = targetZ;
				inst.followInitialized = true;
			} else {
				// The shroud stays locked on its host; the plague nova chases smoothly.
				final float catchup = inst.effect == WeaponVisualEffectId.MIASMA_SHROUD ? 1.0F : 0.48F;
				// The shroud stays locked to its host, while the nova closes 48% of the remaining
				// gap per tick; example: 1 block behind becomes 0.52 then 0.27.
				inst.x = Mth.lerp(catchup, inst.x, targetX);
				inst.y = Mth.lerp(catchup, inst.y, targetY);
				inst.z = Mth.lerp(catchup, inst.z, targetZ);
			}
			// Record the offset from the host.
			inst.dragX = inst.x - targetX;
			// The horizontal offset from the host is passed to the poison renderer as drag.
			inst.dragZ = inst.z - targetZ;
		}
	}

	/** kind 4: move the BRIMSTONE_METEOR instance bound to {@code targetId} to the given position. If none
	 * is bound yet, the nearest unbound meteor within 8 blocks is bound to it. */
	private static void updateMeteorTracking(final int targetId, final float x, final float y, final float z) {
		VfxInstance tracked = null;
		double bestDistance = 64.0;
		// Walks newest first, so the most recent meteor already bound to this id wins.
		for (int i = ACTIVE.size() - 1; i >= 0; i--) {
			final VfxInstance candidate = ACTIVE.get(i);
			if (candidate.effect != WeaponVisualEffectId.BRIMSTONE_METEOR) {
				continue;
			}
			if (candidate.homingTargetId == targetId) {
				tracked = candidate;
				break;
			}
			// Only meteors never bound (id below 0) compete on distance, within 8 blocks (64
			// squared).
			if (candidate.homingTargetId < 0) {
				final double dx = candidate.x - x;
				final double dy = candidate.y - y;
				final double dz = candidate.z - z;
				final double distance = dx * dx + dy * dy + dz * dz;
				if (distance < bestDistance) {
					bestDistance = distance;
					tracked = candidate;
				}
			}
		}
		// Updates with no matching or nearby unbound meteor are dropped.
		if (tracked == null) {
			return;
		}
		// Binding is permanent, so later updates for this id find the meteor directly.
		tracked.homingTargetId = targetId;
		tracked.x = x;
		tracked.y = y;
		tracked.z = z;
	}

	/** Small pixel burst using the effect's primary, secondary and highlight colors in turn. */
	public static void spawnMiniPixelBurst(final WeaponVisualEffectId fx, final double x, final double y,
										   final double z, final int count, final float halfSize,
										   final double speed) {
		// Overload with no palette; colours come from the effect itself.
		spawnMiniPixelBurst(fx, x, y, z, count, halfSize, speed, 0);
	}

	/** Palette-aware mini burst: with two or more element bits in {@code paletteMask} the colors come from
	 * the palette (0 = the effect's own three colors). */
	public static void spawnMiniPixelBurst(final WeaponVisualEffectId fx, final double x, final double y,
										   final double z, final int count, final float halfSize,
										   final double speed, final int paletteMask) {
		final Minecraft mc = Minecraft.getInstance();
		// Bursts requested without a loaded level are dropped.
		if (mc.level == null) {
			return;
		}
		final RandomSource rand = mc.level.random;
		// Blood, venom and earth bursts fall, fire bursts rise, the rest sink gently.
		final float grav = fx.category == WeaponVisualEffectId.Category.BLOOD
				|| fx == WeaponVisualEffectId.VENOM_BRIAR_FANG
				|| fx == WeaponVisualEffectId.SEISMIC_TECTONIC
				? 0.016F
				: (fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE || fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT
				? -0.005F
				: 0.004F);
		for (int i = 0; i < count; i++) {
			// At the 1400-pixel cap the oldest pixel is dropped before each new one is added.
			if (PIXEL_PARTICLES.size() >= 1400) {
				PIXEL_PARTICLES.remove(0);
			}
			final double vx = (rand.nextDouble() - 0.5D) * speed;
			// The vertical range is shifted so most pixels start upward: vy spans −0.2 to 0.8
			// times speed.
			final double vy = (rand.nextDouble() - 0.2D) * speed;
			final double vz = (rand.nextDouble() - 0.5D) * speed;
			// role cycles 0, 1, 2 over the primary, secondary and highlight colours.
			final int role = i % 3;
			final int primaryRgb;
			switch (role) {
				case 0:
					primaryRgb = fx.primaryRgb;
					break;
				case 1:
					primaryRgb = fx.secondaryRgb;
					break;
				default:
					primaryRgb = fx.highlightRgb;
					break;
			}
			// With at most one element bit the effect's colour is kept, except that chaos
			// highlight pixels take the moving chaos edge colour; with two or more bits the colour
			// comes from the palette spread evenly over the burst. Example: count 10, pixel 9
			// gives phase 1.
			final int rgb = (paletteMask == 0 || Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1)
					? (fx.element() == DeepElement.CHAOS && role == 2
					? DeepElement.chaosEdge(frameTimeSeconds, (float) i / Math.max(1, count))
					: primaryRgb)
					: paletteColor(paletteMask, primaryRgb,
					count <= 1 ? 0.5F : (float) i / (count - 1), role);
			// Half size varies from 0.42 to 1.47 times halfSize.
			final float sz = halfSize * (0.42F + rand.nextFloat() * 1.05F);
			// Lifetime 10 to 19 ticks; water pixels are drawn at 0.68 alpha and therefore never
			// additive.
			PIXEL_PARTICLES.add(new FloatingPixel(fx.additive, x, y, z, vx, vy, vz,
					grav, sz, rgb, 10 + rand.nextInt(10), rand.nextInt(Integer.MAX_VALUE),
					fx.element() == DeepElement.WATER ? 0.68F : 1.0F));
		}
	}

	/** Soft burst of additive pixel cubes around a point in shades of {@code rgb}, with light gravity. */
	public static void spawnPixelPuff(final int rgb, final double x, final double y, final double z,
									  final int count, final float spread, final double speed, final int maxAge) {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		final RandomSource rand = mc.level.random;
		// Clamps: 1 to 12 pixels, spread 0 to 4, speed 0 to 2 and life 6 to 60 ticks.
		final int n = Mth.clamp(count, 1, 12);
		final float sp = (float) Mth.clamp(spread, 0.0D, 4.0D);
		final double vel = Mth.clamp(speed, 0.0D, 2.0D);
		final int life = Mth.clamp(maxAge, 6, 60);
		for (int i = 0; i < n; i++) {
			if (PIXEL_PARTICLES.size() >= 1400) {
				PIXEL_PARTICLES.remove(0);
			}
			// Offsets fill a box of ±spread horizontally and ±0.8 × spread vertically.
			final double ox = (rand.nextDouble() - 0.5D) * 2.0D * sp;
			final double oy = (rand.nextDouble() - 0.5D) * 2.0D * sp * 0.8D;
			final double oz = (rand.nextDouble() - 0.5D) * 2.0D * sp;
			// gentle upward bias
			final double vx = (rand.nextDouble() - 0.5D) * 2.0D * vel;
			// vy spans −0.4 to 1.2 times the speed, biased upward.
			final double vy = (rand.nextDouble() - 0.25D) * 1.6D * vel;
			final double vz = (rand.nextDouble() - 0.5D) * 2.0D * vel;
			// size weighting: mostly tiny motes with a few larger puffs
			final float roll = rand.nextFloat();
			// About 62% small motes, 30% mid puffs and 8% larger puffs.
			final float halfSize = roll < 0.62F
					? 0.022F + rand.nextFloat() * 0.016F      // motes
					: (roll < 0.92F
					? 0.040F + rand.nextFloat() * 0.020F      // mid puffs
					: 0.062F + rand.nextFloat() * 0.024F);    // occasional larger puff
			// base, lighter and darker shade in turn
			final int shade = switch (i % 3) {
				// Colours cycle base, 18% lighter and 18% darker.
				case 0 -> rgb;
				case 1 -> shadeRgb(rgb, 1.18F);
				default -> shadeRgb(rgb, 0.82F);
			};
			// Always additive at full alpha with gravity 0.006; lifetime is life/2 plus a random 0
			// to max(3, life/2) − 1 ticks, e.g. life 20 gives 10 to 19.
			PIXEL_PARTICLES.add(new FloatingPixel(true, x + ox, y + oy, z + oz, vx, vy, vz,
					0.006F, halfSize, shade,
					life / 2 + rand.nextInt(Math.max(3, life / 2)), rand.nextInt(Integer.MAX_VALUE)));
		}
	}

	/**
	 * Cap enforced by pushInstance.
	 */
	private static final int MAX_ACTIVE_VFX = 140;
	/**
	 * Pixel cap checked by spawnEcho and spawnSubtle.
	 */
	private static final int MAX_PIXELS = 1400;
	/** Float-coordinate overload of the pixel puff. */
	public static void spawnPixelPuff(int rgb, float x, float y, float z, int count, float spread,
			double speed, int maxAge) {
		spawnPixelPuff(rgb, (double) x, (double) y, (double) z, count, spread, speed, maxAge);
	}

	/** Echo burst — {@link WeaponVfxSubtleEcho} index → mixed pixel floaties. */

	public static void spawnEcho(int echoIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ, int paletteMask) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource rand = mc.level.random;
		// Echo preset by index, supplying spread, count, speed, motion code, size, gravity, life
		// and element.
		WeaponVfxSubtleEcho.Echo echo = WeaponVfxSubtleEcho.get(echoIndex);

		float dx = towardX - x;
		float dy = towardY - y;
		float dz = towardZ - z;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Coincident points fall back to facing +Z so the normalisation below never divides by
		// zero.
		if (len < 0.0001f) {
			dx = 0f;
			dy = 0f;
			dz = 1f;
			len = 1f;
		}
		dx /= len;
		dy /= len;
		dz /= len;
		// (px, pz) is the horizontal perpendicular of the facing; it is not renormalised, so it
		// shortens as the facing tilts toward vertical.
		float px = -dz;
		float pz = dx;
		float spread = echo.spread();
		// Echoes always spawn 2 to 6 pixels whatever the preset says.
		int count = Math.max(2, Math.min(6, echo.count()));
		// Motion 5 and unlisted motions set this false, making every pixel of the call
		// translucent.
		boolean additive = true;
		for (int i = 0; i < count; ++i) {
			if (PIXEL_PARTICLES.size() >= MAX_PIXELS) {
				PIXEL_PARTICLES.remove(0);
			}
			// t spreads pixels from 0 to 1 for line layouts and colour phases.
			float t = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
			// Evenly spaced angles around a circle with up to 0.4 radians of random jitter.
			float ang = (float) (Math.PI * 2.0 * (double) i / (double) count) + rand.nextFloat() * 0.4f;
			// Random radial distance of 0.35 to 1.15 times the spread.
			float radial = spread * (0.35f + rand.nextFloat() * 0.8f);
			double ox;
			double oy;
			double oz;
			double vx;
			double vy;
			double vz;
			float blockSize;
			float speed = echo.speed();
			switch (echo.motion()) {
				// Motion 0: a lateral line moving along the facing, later pixels faster, with a
				// small upward drift.
				case 0 -> {
					ox = px * (t - 0.5f) * spread;
					oy = (t - 0.5f) * spread * 0.5f;
					oz = pz * (t - 0.5f) * spread;
					vx = dx * speed * (0.6 + t);
					vy = dy * speed * (0.6 + t) + 0.01;
					vz = dz * speed * (0.6 + t);
				}
				// Motion 1: a wide lateral line drifting sideways and up.
				case 1 -> {
					ox = px * (t - 0.5f) * spread * 2.2f;
					oy = (t - 0.5f) * spread * 0.35f;
					oz = pz * (t - 0.5f) * spread * 2.2f;
					vx = px * speed * 1.3;
					vy = 0.016 + rand.nextDouble() * 0.012;
					vz = pz * speed * 1.3;
				}
				// Motion 2: a slow column rising just beside the point.
				case 2 -> {
					ox = px * radial * 0.35f;
					oy = t * 0.16f;
					oz = pz * radial * 0.35f;
					vx = px * 0.010;
					vy = 0.030 + t * 0.014;
					vz = pz * 0.010;
				}
				// Motion 3: a ring whose pixels move tangentially, so it swirls.
				case 3 -> {
					ox = Math.cos(ang) * radial;
					oy = 0.02 + (rand.nextFloat() - 0.5f) * 0.05f;
					oz = Math.sin(ang) * radial;
					vx = -Math.sin(ang) * speed * 0.9;
					vy = 0.009 + rand.nextDouble() * 0.008;
					vz = Math.cos(ang) * speed * 0.9;
				}
				// Motion 4: a full-spread ring drifting slowly tangentially.
				case 4 -> {
					ox = Math.cos(ang) * spread;
					oy = (rand.nextFloat() - 0.5f) * 0.02f;
					oz = Math.sin(ang) * spread;
					vx = -Math.sin(ang) * speed * 0.45;
					vy = 0.006;
					vz = Math.cos(ang) * speed * 0.45;
				}
				// Motion 5: translucent pixels dropping from above the point.
				case 5 -> {
					ox = (rand.nextFloat() - 0.5f) * spread * 1.4f;
					oy = 0.16f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * spread * 1.4f;
					vx = dx * 0.02;
					vy = -0.024 - rand.nextDouble() * 0.022;
					vz = dz * 0.02;
					additive = false;
				}
				// Motion 6: a wide ring whose pixels rush toward the centre.
				case 6 -> {
					ox = Math.cos(ang) * radial * 1.5;
					oy = 0.03 + Math.abs(Math.sin(ang)) * 0.06f;
					oz = Math.sin(ang) * radial * 1.5;
					vx = -Math.cos(ang) * speed * 1.4;
					vy = 0.014;
					vz = -Math.sin(ang) * speed * 1.4;
				}
				// Motion 7: an alternating zigzag that narrows toward its end and moves along the
				// facing.
				case 7 -> {
					float zig = (i & 1) == 0 ? 1f : -1f;
					ox = px * zig * spread * (1f - t);
					oy = dy * 0.04f + zig * 0.01f;
					oz = pz * zig * spread * (1f - t);
					vx = dx * speed * 0.9;
					vy = dy * speed * 0.9 + 0.008;
					vz = dz * speed * 0.9;
				}
				// Motion 8: a slow orbiting halo about 0.13 above the point.
				case 8 -> {
					ox = Math.cos(ang) * spread * 0.9f;
					oy = 0.13f + Math.sin(ang * 2f) * 0.012f;
					oz = Math.sin(ang) * spread * 0.9f;
					vx = -Math.sin(ang) * speed * 0.35;
					vy = 0.012;
					vz = Math.cos(ang) * speed * 0.35;
				}
				case 9 -> {
					// Sideways strip that spreads out along the lateral axis.
					ox = px * (t - 0.5f) * spread * 1.6f;
					oy = (rand.nextFloat() - 0.5f) * spread;
					oz = pz * (t - 0.5f) * spread * 1.6f;
					vx = px * speed * (0.5 + t * 0.8);
					vy = (rand.nextDouble() - 0.5) * speed * 0.5 + 0.008;
					vz = pz * speed * (0.5 + t * 0.8);
				}
				case 10 -> {
					// Lateral line arched upward in the middle, flying forward.
					ox = px * (t - 0.5f) * spread * 1.8f;
					oy = 0.02 + Math.sin(t * Math.PI) * 0.05f;
					oz = pz * (t - 0.5f) * spread * 1.8f;
					vx = dx * speed * (0.7 + t * 0.6);
					vy = 0.02 + Math.sin(t * Math.PI) * 0.012;
					vz = dz * speed * (0.7 + t * 0.6);
				}
				case 11 -> {
					// Pixels alternate left/right and up/down, moving apart.
					float sx = (i & 1) == 0 ? 1f : -1f;
					float sy = (i & 2) == 0 ? 1f : -1f;
					ox = px * sx * spread;
					oy = sy * spread * 0.55f;
					oz = pz * sx * spread;
					vx = px * sx * speed * 0.8;
					vy = sy * speed * 0.45 + 0.010;
					vz = pz * sx * speed * 0.8;
				}
				// Motion 12: pixels burst outward, even ones upward and odd ones slightly down.
				case 12 -> {
					float elev = (i % 2 == 0) ? 1f : -0.5f;
					ox = Math.cos(ang) * radial * 0.7f;
					oy = elev * 0.035f;
					oz = Math.sin(ang) * radial * 0.7f;
					vx = Math.cos(ang) * speed * 1.2;
					vy = elev * speed * 0.7 + 0.012;
					vz = Math.sin(ang) * speed * 1.2;
				}
				// Any other motion: translucent ring bursting outward from just below the point.
				default -> {
					ox = Math.cos(ang) * radial;
					oy = -0.02F - Math.abs(Math.sin(ang)) * 0.02F;
					oz = Math.sin(ang) * radial;
					vx = Math.cos(ang) * speed * 1.1;
					vy = 0.016 + Math.abs(Math.sin(ang)) * 0.010;
					vz = Math.sin(ang) * speed * 1.1;
					additive = false;
				}
			}

			int primary;
			// Pixel colours cycle primary, highlight, secondary; paletteRole below maps those to
			// roles 0, 2 and 1 for paletteColor.
			switch (i % 3) {
				case 0 -> primary = echo.element().primary;
				case 1 -> primary = echo.element().highlight;
				default -> primary = echo.element().secondary;
			}
			int rgb = primary;
			int paletteRole = (i % 3) == 1 ? 2 : (i % 3) == 2 ? 1 : 0;
			// A mixed palette of two or more elements replaces the colour at phase t.
			if (paletteMask != 0 && Integer.bitCount(paletteMask & DeepElement.MASK_ALL) > 1) {
				rgb = paletteColor(paletteMask, rgb, t, paletteRole);
			}
			// Motions 8, 9 and 12 force the highlight colour, overriding the palette step above.
			if (echo.motion() == 12
					|| echo.motion() == 9
					|| echo.motion() == 8) {
				rgb = paletteMask != 0
					? paletteColor(paletteMask, echo.element().highlight, t, 2)
					: echo.element().highlight;
			}
			// Chaos highlight pixels without a mixed palette take the moving chaos edge colour.
			if (echo.element() == DeepElement.CHAOS && paletteRole == 2
					&& Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1) {
				rgb = DeepElement.chaosEdge(frameTimeSeconds, t);
			}
			// Size 0.7 to 1.3 times the preset size.
			blockSize = echo.size() * (0.70f + rand.nextFloat() * 0.6f);

			PIXEL_PARTICLES.add(new FloatingPixel(
				additive,
				x + ox, y + oy, z + oz,
				vx, vy, vz,
				echo.gravity(),
				blockSize,
				rgb,
				echo.life() + rand.nextInt(3),
				rand.nextInt(Integer.MAX_VALUE),
				echo.element() == DeepElement.WATER ? 0.68f : 1f
			));
		}
	}

	/** Small pixel burst; indices from 60 on are handed to {@link #spawnEcho}. */

	public static void spawnSubtle(int subtleIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ) {
		// Overload with no palette.
		spawnSubtle(subtleIndex, x, y, z, towardX, towardY, towardZ, 0);
	}

	public static void spawnSubtle(int subtleIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ, int paletteMask) {
		int base = 60;
		// Indices 60 and up belong to the echo table: index 60 becomes echo 0.
		if (subtleIndex >= base) {
			spawnEcho(subtleIndex - base, x, y, z, towardX, towardY, towardZ, paletteMask);
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource rand = mc.level.random;
		WeaponVfxSubtle.Subtle sub = WeaponVfxSubtle.get(subtleIndex);

		float dx = towardX - x;
		float dy = towardY - y;
		float dz = towardZ - z;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 0.0001f) {
			dx = 0f;
			dy = 0f;
			dz = 1f;
			len = 1f;
		}
		dx /= len;
		dy /= len;
		dz /= len;
		float px = -dz;
		float pz = dx;
		boolean additive = true;
		// Subtle bursts use 2 to 9 pixels.
		int count = Math.min(9, Math.max(2, sub.count()));

		for (int i = 0; i < count; ++i) {
			if (PIXEL_PARTICLES.size() >= MAX_PIXELS) {
				PIXEL_PARTICLES.remove(0);
			}
			float ox = 0f;
			float oy = 0f;
			float oz = 0f;
			double vx;
			double vy;
			double vz;
			float speed = sub.speed();
			switch (sub.shape()) {
				// Shape 0: a forward spray along the facing with a slight upward kick.
				case 0 -> {
					vx = dx * speed * (1.2 + rand.nextDouble());
					vy = dy * speed * (0.6 + rand.nextDouble() * 0.8) + 0.02;
					vz = dz * speed * (1.2 + rand.nextDouble());
				}
				// Shape 1: motes rising from a small patch.
				case 1 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.20f;
					oz = (rand.nextFloat() - 0.5f) * 0.20f;
					vx = (rand.nextDouble() - 0.5) * 0.015;
					vy = 0.028 + rand.nextDouble() * 0.030;
					vz = (rand.nextDouble() - 0.5) * 0.015;
				}
				// Shape 2: drops falling from just above the point, drifting forward.
				case 2 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.16f;
					oy = 0.05f + rand.nextFloat() * 0.10f;
					vx = dx * 0.020 + (rand.nextDouble() - 0.5) * 0.020;
					vy = -0.020 - rand.nextDouble() * 0.030;
					vz = dz * 0.020 + (rand.nextDouble() - 0.5) * 0.020;
				}
				// Shape 3: a translucent puff drifting outward in proportion to each pixel's
				// offset.
				case 3 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.26f;
					oy = (rand.nextFloat() - 0.5f) * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.26f;
					vx = ox * 0.06;
					vy = 0.008 + rand.nextDouble() * 0.010;
					vz = oz * 0.06;
					additive = false;
				}
				// Shape 4: a sideways fan rising gently.
				case 4 -> {
					ox = px * (rand.nextFloat() - 0.5f) * 0.24f;
					oz = pz * (rand.nextFloat() - 0.5f) * 0.24f;
					vx = px * 0.030 + (rand.nextDouble() - 0.5) * 0.010;
					vy = 0.020 + rand.nextDouble() * 0.020;
					vz = pz * 0.030 + (rand.nextDouble() - 0.5) * 0.010;
				}
				// Shape 5: a small cloud expanding in all directions.
				case 5 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.18f;
					oy = (rand.nextFloat() - 0.5f) * 0.18f;
					oz = (rand.nextFloat() - 0.5f) * 0.18f;
					vx = (rand.nextDouble() - 0.5) * 0.050;
					vy = (rand.nextDouble() - 0.5) * 0.050;
					vz = (rand.nextDouble() - 0.5) * 0.050;
				}
				// Shape 6: translucent motes rising from just below the point.
				case 6 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.22f;
					oy = -0.10f + rand.nextFloat() * 0.06f;
					oz = (rand.nextFloat() - 0.5f) * 0.22f;
					vx = (rand.nextDouble() - 0.5) * 0.040;
					vy = 0.010 + rand.nextDouble() * 0.012;
					vz = (rand.nextDouble() - 0.5) * 0.040;
					additive = false;
				}
				// Shape 7: translucent motes rising while drifting sideways.
				case 7 -> {
					ox = px * (rand.nextFloat() - 0.5f) * 0.18f;
					oz = pz * (rand.nextFloat() - 0.5f) * 0.18f;
					vx = px * 0.018;
					vy = 0.026 + rand.nextDouble() * 0.018;
					vz = pz * 0.018;
					additive = false;
				}
				// Shape 8: a line of pixels 0.05 apart along the facing, all moving forward
				// together.
				case 8 -> {
					ox = dx * (0.02f + i * 0.05f);
					oy = dy * (0.02f + i * 0.05f);
					oz = dz * (0.02f + i * 0.05f);
					vx = dx * 0.060;
					vy = dy * 0.060;
					vz = dz * 0.060;
				}
				// Shape 9: pixels alternating sides of the facing line, converging toward it as i
				// grows.
				case 9 -> {
					float t = (float) (i + 1) / (float) (count + 1);
					ox = px * ((i & 1) == 0 ? 0.05f : -0.05f) * (1f - t);
					oz = pz * ((i & 1) == 0 ? 0.05f : -0.05f) * (1f - t);
					vx = dx * 0.05;
					vy = dy * 0.05 + 0.010;
					vz = dz * 0.05;
				}
				// Shape 10: motes rising from a patch, with little sideways drift.
				case 10 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.20f;
					oz = (rand.nextFloat() - 0.5f) * 0.20f;
					vx = (rand.nextDouble() - 0.5) * 0.012;
					vy = 0.030 + rand.nextDouble() * 0.020;
					vz = (rand.nextDouble() - 0.5) * 0.012;
				}
				// Shape 11: translucent pixels falling slowly from above.
				case 11 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.24f;
					oy = 0.04f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.24f;
					vx = (rand.nextDouble() - 0.5) * 0.020;
					vy = -0.010 - rand.nextDouble() * 0.012;
					vz = (rand.nextDouble() - 0.5) * 0.020;
					additive = false;
				}
				// Shape 12: an almost still cloud.
				case 12 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.30f;
					oy = (rand.nextFloat() - 0.5f) * 0.24f;
					oz = (rand.nextFloat() - 0.5f) * 0.30f;
					vx = (rand.nextDouble() - 0.5) * 0.006;
					vy = (rand.nextDouble() - 0.5) * 0.004;
					vz = (rand.nextDouble() - 0.5) * 0.006;
				}
				// Shape 13: translucent pixels sinking from around the point.
				case 13 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.18f;
					oy = -0.06f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.18f;
					vx = (rand.nextDouble() - 0.5) * 0.035;
					vy = -0.015 - rand.nextDouble() * 0.020;
					vz = (rand.nextDouble() - 0.5) * 0.035;
					additive = false;
				}
				// Any other shape: a small, slowly rising cloud.
				default -> {
					ox = (rand.nextFloat() - 0.5f) * 0.16f;
					oy = (rand.nextFloat() - 0.5f) * 0.16f;
					oz = (rand.nextFloat() - 0.5f) * 0.16f;
					vx = (rand.nextDouble() - 0.5) * 0.010;
					vy = 0.008 + rand.nextDouble() * 0.008;
					vz = (rand.nextDouble() - 0.5) * 0.010;
				}
			}
			int primary;
			switch (i % 3) {
				case 0 -> primary = sub.element().primary;
				case 1 -> primary = sub.element().highlight;
				default -> primary = sub.element().secondary;
			}
			int rgb = primary;
			// Same role mapping as in spawnEcho: primary 0, highlight 2, secondary 1.
			int paletteRole = (i % 3) == 1 ? 2 : (i % 3) == 2 ? 1 : 0;
			if (paletteMask != 0 && Integer.bitCount(paletteMask & DeepElement.MASK_ALL) > 1) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = paletteColor(paletteMask, rgb, phase, paletteRole);
			}
			// Shapes 5 and 8 force the highlight colour, overriding the palette step above.
			if (sub.shape() == 8
					|| sub.shape() == 5) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = paletteMask != 0
					? paletteColor(paletteMask, sub.element().highlight, phase, 2)
					: sub.element().highlight;
			}
			if (sub.element() == DeepElement.CHAOS && paletteRole == 2
					&& Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = DeepElement.chaosEdge(frameTimeSeconds, phase);
			}
			// Subtle pixels are 1.6 to 2.4 times the preset size, larger than echo pixels.
			float sz = sub.size() * (1.60f + rand.nextFloat() * 0.8f);
			PIXEL_PARTICLES.add(new FloatingPixel(
				additive, x + ox, y + oy, z + oz, vx, vy, vz,
				sub.gravity(), sz, rgb, sub.life() + rand.nextInt(4),
				rand.nextInt(Integer.MAX_VALUE),
				sub.element() == DeepElement.WATER ? 0.68f : 1f));
		}
	}

	/** Cross-element phase in [0, 1) — repeats every ~3s. */

	public static float palettePhase(float seconds) {
		// Example: 5 seconds gives 1.6, which wraps to 0.6; the cycle lasts 1 / 0.32 = 3.125
		// seconds.
		float p = seconds * 0.32f;
		p = p % 1f;
		// Negative times wrap back into [0, 1).
		return p < 0f ? p + 1f : p;
	}

	/**
	 * Picks an element color from the mask in element order — first → last → first as phase runs 0 → 1.
	 * Each element keeps its own RGB; no blending between elements.
	 */

	public static int paletteColor(int mask, int fallback, float phase) {
		return paletteColor(mask, fallback, phase, 0);
	}

	public static int paletteColor(int mask, int fallback, float phase, int role) {
		// Only bits within MASK_ALL count; an empty mask returns the fallback.
		int total = Integer.bitCount(mask & DeepElement.MASK_ALL);
		if (total == 0) return fallback;
		// Triangle wave up then down, smoothed, then rounded to an element index. Example: three
		// elements at phase 0.25 give tri 0.5, smoothstep 0.5 and index round(1.0) = 1, the middle
		// element; phase 0.5 gives the last.
		float tri = phase < 0.5f ? phase * 2f : 2f - phase * 2f;
		tri = Math.max(0f, Math.min(1f, tri));
		tri = tri * tri * (3f - 2f * tri);
		int index = Math.min(total - 1, Math.max(0, Math.round(tri * (total - 1))));
		return nthElementColor(mask, index, fallback, role);
	}

	/**
	 * Walks the elements in declaration order, pairing mask bit i with ordinal i; an index beyond
	 * the set bits returns the fallback.
	 */
	private static int nthElementColor(int mask, int index, int fallback, int role) {
		int seen = 0;
		for (DeepElement el : DeepElement.values()) {
			if ((mask & (1 << el.ordinal())) != 0) {
				if (seen == index) {
					return switch (role) {
						case 1 -> el.secondary;
						case 2 -> el.highlight;
						default -> el.primary;
					};
				}
				seen++;
			}
		}
		return fallback;
	}

	/**
	 * Channel-wise linear blend with t clamped to 0..1 and results truncated; example: red 200 and
	 * 100 at t 0.25 give 200 × 0.75 + 100 × 0.25 = 175.
	 */
	public static int mixRgb(int a, int b, float t) {
		float k = Math.max(0f, Math.min(1f, t));
		int r = (int) ((((a >> 16) & 0xFF) * (1f - k)) + (((b >> 16) & 0xFF) * k));
		int g = (int) ((((a >> 8) & 0xFF) * (1f - k)) + (((b >> 8) & 0xFF) * k));
		int bl = (int) (((a & 0xFF) * (1f - k)) + ((b & 0xFF) * k));
		return (r << 16) | (g << 8) | bl;
	}

	public static int gradientColorFor(ItemStack stack, float timeSeconds) {
		return gradientColorFor(stack, timeSeconds, 0);
	}

	public static int gradientColorFor(ItemStack stack, float timeSeconds, int role) {
		// 0 when the stack has no single element; the time argument does not affect the result.
		DeepElement el = WeaponVisualEffectId.singleElementOf(stack);
		return el == null ? 0 : elementRoleColor(el, role);
	}

	public static DeepElement gradientElementFor(ItemStack stack, float timeSeconds) {
		return WeaponVisualEffectId.singleElementOf(stack);
	}

	private static int elementRoleColor(DeepElement element, int role) {
		return switch (role) {
			case 1 -> element.secondary;
			case 2 -> element.highlight;
			default -> element.primary;
		};
	}

	private static void pushInstance(WeaponWorldVfxManager.VfxInstance inst) {
		// Oldest-first eviction keeps the list at 140 or fewer instances.
		if (ACTIVE.size() >= MAX_ACTIVE_VFX) ACTIVE.remove(0);
		ACTIVE.add(inst);
	}

	/** Advances all effect instances, echoes, pixels and projectile trails, and watches player weapon use. */
	@SubscribeEvent
	public static void onClientTickPost(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer viewer = mc.player;
		// With no level or player, all effect state is dropped so nothing survives into the next
		// world.
		if (level == null || viewer == null) {
			ACTIVE.clear();
			PIXEL_PARTICLES.clear();
			TRACKED_PROJECTILES.clear();
			PENDING_ECHOES.clear();
			PLAYER_WAS_SWINGING.clear();
			trackedLevel = null;
			return;
		}
		// While paused nothing ages or moves.
		if (mc.isPaused()) return;
		// Entity ids and positions belong to the old level, so every list is cleared on a level
		// switch.
		if (trackedLevel != level) {
			trackedLevel = level;
			ACTIVE.clear();
			PIXEL_PARTICLES.clear();
			TRACKED_PROJECTILES.clear();
			PENDING_ECHOES.clear();
			PLAYER_WAS_SWINGING.clear();
		}
		// Keeps DeepEnchant's client-side registry access current each tick.
		DeepEnchant.rememberClientAccess(level.registryAccess());
		// Each terrain helper starts a new tick before the instance loop below asks it to prepare
		// terrain.
		FireSignatureVfx.beginTerrainTick(level);
		PoisonSignatureVfx.beginTerrainTick(level);
		EarthSignatureVfx.beginTerrainTick(level);
		SeismicTerrainVfx.beginTerrainTick(level);
		WindTerrainVfx.beginTerrainTick(level);
		WaterTerrainVfx.beginTerrainTick(level);

		// Age instances and prepare the terrain each live effect draws on.
		Iterator<VfxInstance> it = ACTIVE.iterator();
		while (it.hasNext()) {
			VfxInstance inst = it.next();
			// Aging and entity following run before the expiry check, so an instance still moves
			// on its last tick.
			inst.age++;
			// Chained shrouds count their chained age separately for the drawn progress.
			if (inst.miasmaChainId >= 0) {
				inst.miasmaHostAge++;
			}
			updatePoisonFollow(level, inst);
			updateBloodLink(level, inst);
			// Expired instances are removed before any terrain preparation for them.
			if (inst.age >= inst.maxAge) {
				it.remove();
				continue;
			}
			// Live poison impacts ask for terrain around their current, possibly moving, position.
			if (inst.kind == 1 && inst.effect.element() == DeepElement.POISON) {
				PoisonSignatureVfx.prepareTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
			}
			if (inst.kind == 1 && inst.effect == WeaponVisualEffectId.SEISMIC_TECTONIC) {
				// DEG_TO_RAD turns yaw degrees into radians. Yaw 0 gives (dx, dz) =
				// (0, 1), the +Z facing.
				float seismicDx = Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD);
				// seismicDz pairs with the seismicDx line above to give the yaw facing.
				float seismicDz = Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD);
				SeismicTerrainVfx.prepare(level, inst.x, inst.y, inst.z, seismicDx, seismicDz, inst.sizeScale,
						(int) (inst.seed & 0x7fffffffL));
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.TITAN_GRASP
					|| inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
					|| inst.effect == WeaponVisualEffectId.WARLORD_RALLY_SIGIL)) {
				EarthSignatureVfx.prepareTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
					|| inst.effect == WeaponVisualEffectId.TEMPEST_EYE)) {
				// Tempest eye asks for taller wind terrain (8.9) than sandstorm dune (7.9).
				float windHeight = inst.effect == WeaponVisualEffectId.TEMPEST_EYE ? 8.9F : 7.9F;
				WindTerrainVfx.prepare(level, inst.x, inst.y, inst.z, (int) (inst.seed & 0x7fffffffL), windHeight,
						1.0F);
			}
			if (inst.kind == 1 && inst.effect == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
				SeismicTerrainVfx.prepareRallyMountain(level, inst.x, inst.y, inst.z,
						(int) (inst.seed & 0x7fffffffL));
			}
			if (inst.kind == 1 && (inst.effect == WeaponVisualEffectId.HYDRO_TIDAL_SURGE
					|| inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM)) {
				boolean maelstrom = inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
				// Water terrain faces opposite the yaw, the reverse of the seismic terrain.
				float waterDx = -Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD);
				float waterDz = -Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD);
				WaterTerrainVfx.prepare(level, inst.x, inst.y, inst.z, (int) (inst.seed & 0x7fffffffL),
						maelstrom ? 1 : 0, waterDx, waterDz, maelstrom ? 3.3F : 4.6F);
			}
			// Only the three fire signatures need fire terrain; every other instance moves on
			// here.
			if (inst.effect != WeaponVisualEffectId.MOLTEN_FIRE_WAVE
					&& inst.effect != WeaponVisualEffectId.SOUL_FIRE_CRESCENT
					&& inst.effect != WeaponVisualEffectId.BRIMSTONE_METEOR) {
				continue;
			}
			float fireDx = Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD);
			float fireDz = Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD);
			if (inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE
					|| inst.effect == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
				// Wave and crescent run against the yaw direction, as impactFire draws them.
				fireDx = -fireDx;
				fireDz = -fireDz;
			}
			// Only the molten wave shifts its origin, by 3 minus the attacker's horizontal
			// distance when that is positive.
			float waveShift = inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE ? fireWaveOriginShift(inst)
					: 0.0F;
			if (inst.effect == WeaponVisualEffectId.BRIMSTONE_METEOR) {
				FireSignatureVfx.prepareMeteorTerrain(level, inst.x, inst.y, inst.z, inst.sizeScale);
				continue;
			}
			// Molten wave terrain always uses scale 1; the crescent uses the instance size.
			FireSignatureVfx.prepareTerrain(level, inst.x + fireDx * waveShift, inst.y, inst.z + fireDz * waveShift,
					fireDx, fireDz, inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE ? 1.0F : inst.sizeScale);
		}

		Iterator<PendingEcho> echoIt = PENDING_ECHOES.iterator();
		while (echoIt.hasNext()) {
			PendingEcho pe = echoIt.next();
			pe.ticksLeft--;
			// A due echo becomes an 8-tick kind-0 slash at the recorded spot with mirrored tilt
			// and the recorded palette.
			if (pe.ticksLeft <= 0) {
				pushInstance(new VfxInstance(pe.effect, 0, pe.intensity, pe.x, pe.y, pe.z, pe.x, pe.y, pe.z,
						pe.yaw, pe.pitch, -pe.tiltRad, 8, System.nanoTime(), pe.paletteMask));
				echoIt.remove();
			}
		}

		Iterator<FloatingPixel> pixelIt = PIXEL_PARTICLES.iterator();
		while (pixelIt.hasNext()) {
			FloatingPixel fp = pixelIt.next();
			fp.age++;
			// Aging and removal happen before the move.
			if (fp.age >= fp.maxAge) {
				pixelIt.remove();
				continue;
			}
			fp.x += fp.vx;
			fp.y += fp.vy;
			fp.z += fp.vz;
			// Gravity changes vertical speed after the move; horizontal speed loses 10% per tick,
			// vertical speed is not damped.
			fp.vy -= fp.gravity;
			fp.vx *= 0.9;
			fp.vz *= 0.9;
		}

		// Trail pixels behind tracked projectiles while they are in flight.
		long now = level.getGameTime();
		Iterator<Map.Entry<Integer, TrackedProjectile>> projectileIt = TRACKED_PROJECTILES.entrySet().iterator();
		while (projectileIt.hasNext()) {
			Map.Entry<Integer, TrackedProjectile> e = projectileIt.next();
			TrackedProjectile tp = e.getValue();
			// Expired entries are removed before any entity lookup.
			if (now > tp.expiresTick()) {
				projectileIt.remove();
				continue;
			}
			Entity ent = level.getEntity(e.getKey());
			if (ent == null) {
				// Give the entity a few ticks to appear on the client.
				if (now - tp.startTick() > 8L) {
					// An entity still missing 8 ticks after registration is given up on.
					projectileIt.remove();
				}
				continue;
			}
			// The trail ends when the projectile dies or lands.
			if (!ent.isAlive() || ent.onGround()) {
				projectileIt.remove();
				continue;
			}
			Vec3 vel = ent.getDeltaMovement();
			// Projectiles slower than about 0.09 blocks per tick draw no trail but remain tracked.
			if (vel.lengthSqr() < 0.008) {
				continue;
			}
			// Two pixels per tick: one at the entity and one half a tick's motion behind it, both
			// slightly jittered.
			for (int step = 0; step < 2; step++) {
				if (PIXEL_PARTICLES.size() >= 1400) {
					PIXEL_PARTICLES.remove(0);
				}
				double f = step * 0.5;
				double px = ent.getX() - vel.x * f + (level.random.nextDouble() - 0.5) * 0.08;
				double py = ent.getY() + 0.1 - vel.y * f + (level.random.nextDouble() - 0.5) * 0.08;
				double pz = ent.getZ() - vel.z * f + (level.random.nextDouble() - 0.5) * 0.08;
				int role = step == 0 ? 0 : 2;
				int rgb = step == 0 ? tp.effect().primaryRgb : tp.effect().highlightRgb;
				if (tp.paletteMask() != 0 && Integer.bitCount(tp.paletteMask() & DeepElement.MASK_ALL) > 1) {
					// The phase cycles over 16 ticks, and the second pixel is offset by 0.5 so the
					// two show different elements.
					float phase = (now & 0xfL) / 15.0F * 0.5F + step * 0.5F;
					rgb = paletteColor(tp.paletteMask(), rgb, phase, role);
				} else if (tp.effect().element() == DeepElement.CHAOS && role == 2) {
					rgb = DeepElement.chaosEdge(frameTimeSeconds, (now & 0xfL) / 15.0F);
				}
				// Trail pixels last 9 ticks with no gravity and tiny random drift.
				PIXEL_PARTICLES.add(new FloatingPixel(tp.effect().additive, px, py, pz,
						(level.random.nextDouble() - 0.5) * 0.02, (level.random.nextDouble() - 0.5) * 0.02,
						(level.random.nextDouble() - 0.5) * 0.02, 0.0F,
						0.032F * (0.55F + level.random.nextFloat() * 0.9F), rgb, 9,
						level.random.nextInt(Integer.MAX_VALUE),
						tp.effect().element() == DeepElement.WATER ? 0.68F : 1.0F));
			}
		}

		// Detect swing starts, bow releases and crossbow shots of players within 32 blocks.
		for (Player p : level.players()) {
			if (!p.isAlive() || p.isSpectator()) continue;
			// Other players more than 32 blocks away (1024 squared) are ignored.
			if (p != viewer && p.distanceToSqr(viewer) > 1024.0) continue;
			// A swing counts only within its first three ticks (swingTime 0 to 2).
			boolean swinging = p.swinging && p.swingTime <= 2;
			boolean previousSwing = PLAYER_WAS_SWINGING.getOrDefault(p.getId(), false);
			// Stores the raw swinging flag, so one long swing fires once.
			PLAYER_WAS_SWINGING.put(p.getId(), p.swinging);
			if (swinging && !previousSwing) {
				onPlayerWeaponSwing(p);
			}
			ItemStack main = p.getMainHandItem();
			ItemStack off = p.getOffhandItem();
			// Drawing means using a non-crossbow ranged weapon for at least 4 ticks, so quick taps
			// are not shots.
			boolean drawingNow = p.isUsingItem()
					&& p.getUseItem().getItem() instanceof ProjectileWeaponItem
					&& !(p.getUseItem().getItem() instanceof CrossbowItem)
					&& p.getTicksUsingItem() >= 4;
			boolean wasDrawing = PLAYER_WAS_DRAWING.getOrDefault(p.getId(), false);
			PLAYER_WAS_DRAWING.put(p.getId(), drawingNow);
			if (wasDrawing && !drawingNow) {
				// The main hand is preferred when it holds a ranged weapon.
				ItemStack ranged = main.getItem() instanceof ProjectileWeaponItem ? main : off;
				onPlayerRangedShot(p, ranged);
			}
			// Charged in either hand counts.
			boolean cbCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main)
					|| off.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(off);
			boolean wasCbCharged = PLAYER_WAS_CB_CHARGED.getOrDefault(p.getId(), false);
			PLAYER_WAS_CB_CHARGED.put(p.getId(), cbCharged);
			if (wasCbCharged && !cbCharged) {
				ItemStack cb = main.getItem() instanceof CrossbowItem ? main : off;
				onPlayerRangedShot(p, cb);
			}
		}
	}

	/** Spawns a small pixel burst at the muzzle of a fired ranged weapon. */
	private static void onPlayerRangedShot(Player p, ItemStack ranged) {
		// Only the first resolved layer is used; no layers means no muzzle burst.
		List<WeaponVisualEffectId.ResolvedLayer> layers
				= WeaponVisualEffectId.resolveLayers(ranged, 2);
		if (layers.isEmpty()) return;
		net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
		net.minecraft.world.phys.Vec3 look = p.getLookAngle();
		// Muzzle point 0.85 blocks along the look direction and 0.12 below eye height.
		double mx = eye.x + look.x * 0.85, mz = eye.z + look.z * 0.85;
		double my = eye.y - 0.12 + look.y * 0.85;
		WeaponVisualEffectId fx = layers.get(0).effect();
		// A mask with only the effect's own element, which spawnMiniPixelBurst treats like no
		// palette.
		spawnMiniPixelBurst(fx, mx, my, mz, 10, 0.03F, 0.12, 1 << fx.element().ordinal());
	}

	/** Listens for melee attack input (attack key press triggers swing). */
	@SubscribeEvent
	public static void onAttackInput(
			InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isAttack()) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) return;
		if (!player.isAlive() || player.isSpectator()) return;
		// Fires on the key press and marks the player as swinging, so the tick loop does not fire
		// a second slash for the same swing.
		onPlayerWeaponSwing(player);
		PLAYER_WAS_SWINGING.put(player.getId(), true);
	}

	/** Spawns the slash effect and voice for the animation family of the swinging player's weapon. */
	private static void onPlayerWeaponSwing(Player p) {
		// Falls back to the main hand when no swinging arm is set.
		InteractionHand hand = p.swingingArm != null ? p.swingingArm : InteractionHand.MAIN_HAND;
		ItemStack stack = p.getItemInHand(hand);
		if (!isMeleeSlashWeapon(stack)) return;

		String aurum = null;
		CompoundTag normal = DeepNbt.tag(stack);
		if (normal != null) {
			// Animation family read from the stack's tag and normalised by AnimFamily.canonical; a
			// stack with no tag or no family spawns no slash.
			aurum = AnimFamily.canonical(normal.getString("DlbAnimFamily"));
		}
		if (aurum == null) {
			return;
		}

		// merge returns the incremented count, 1 on a player's first swing.
		int sequence = PLAYER_SWING_PARITY.merge(p.getId(), 1, Integer::sum);
		net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
		net.minecraft.world.phys.Vec3 look = p.getLookAngle();
		// Spawn point 0.55 blocks along the look, 0.16 below the eye plus a third of the vertical
		// look component.
		double x = eye.x + look.x * 0.55;
		double y = eye.y - 0.16 + look.y * 0.35;
		double z = eye.z + look.z * 0.55;

		// Random pick among the family's three or five slash effects.
		WeaponVisualEffectId effect = animationSlashEffect(aurum,
				p.level().getRandom().nextInt(animationSlashCount(aurum)));
		int intensity = 6;
		int mask = 1 << effect.element().ordinal();
		// Annihilating arc and carnage berserk slashes live 11 ticks, others 8.
		int life = (effect == WeaponVisualEffectId.ANNIHILATING_ARC
				|| effect == WeaponVisualEffectId.CARNAGE_BERSERK) ? 11 : 8;
		// About 85 degrees: the guillotine slash stands nearly upright.
		float guillotineTilt = 1.48F;
		playSlashVoice(p, effect);
		// Target point 3.2 blocks further along the look; the slash takes the player's yaw and
		// pitch, and the guillotine stands nearly upright while other effects alternate tilt by
		// swing parity.
		pushInstance(new VfxInstance(effect, 0, intensity, x, y, z,
				x + look.x * 3.2, y + look.y * 3.2, z + look.z * 3.2,
				p.getYRot(), p.getXRot(),
				effect == WeaponVisualEffectId.GUILLOTINE_CLEAVE
						? guillotineTilt : (((sequence & 1) == 0) ? 0.36F : -0.34F),
				life, System.nanoTime(), mask));
	}

	/**
	 * Plays the attack sweep sound plus an element-specific layer, both with the same small per-swing pitch jitter.
	 */
	private static void playSlashVoice(Player p, WeaponVisualEffectId effect) {
		if (p == null || effect == null) return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		DeepElement element = effect.element();

		float volume = 0.34F;
		float pitch = 1.0F;
		SoundEvent layer = null;
		float layerVolume = 0.0F;
		float layerPitch = 1.0F;
		switch (element) {
			case FIRE -> { pitch = 1.08F; layer = SoundEvents.FIRE_EXTINGUISH; layerVolume = 0.22F; layerPitch = 1.45F; }
			case CHAOS -> { volume = 0.32F; pitch = 0.66F; layer = SoundEvents.AMETHYST_BLOCK_RESONATE; layerVolume = 0.26F; layerPitch = 1.62F; }
			case POISON -> { volume = 0.30F; pitch = 0.88F; layer = SoundEvents.SLIME_BLOCK_BREAK; layerVolume = 0.24F; layerPitch = 1.15F; }
			case LIGHT -> { pitch = 1.18F; layer = SoundEvents.AMETHYST_BLOCK_CHIME; layerVolume = 0.22F; layerPitch = 1.40F; }
			case THUNDER -> { volume = 0.34F; pitch = 1.22F; layer = SoundEvents.AMETHYST_BLOCK_CHIME; layerVolume = 0.26F; layerPitch = 1.75F; }
			case WIND -> { volume = 0.38F; pitch = 1.30F; layer = SoundEvents.WOOL_BREAK; layerVolume = 0.18F; layerPitch = 1.60F; }
			case METAL -> { volume = 0.34F; pitch = 1.12F; layer = SoundEvents.ANVIL_LAND; layerVolume = 0.16F; layerPitch = 1.85F; }
			case BLOOD -> { volume = 0.36F; pitch = 0.82F; layer = SoundEvents.HONEY_BLOCK_BREAK; layerVolume = 0.24F; layerPitch = 0.70F; }
			case EARTH -> { volume = 0.34F; pitch = 0.74F; layer = SoundEvents.ROOTED_DIRT_BREAK; layerVolume = 0.30F; layerPitch = 0.85F; }
			case SHADOW -> { volume = 0.28F; pitch = 0.70F; layer = SoundEvents.SOUL_SAND_BREAK; layerVolume = 0.30F; layerPitch = 0.80F; }
			case VOID -> { volume = 0.30F; pitch = 0.62F; layer = SoundEvents.AMETHYST_BLOCK_BREAK; layerVolume = 0.26F; layerPitch = 0.58F; }
			case WATER -> { volume = 0.30F; pitch = 0.95F; layer = SoundEvents.BUCKET_EMPTY; layerVolume = 0.20F; layerPitch = 1.35F; }
			default -> { layer = SoundEvents.GRASS_BREAK; layerVolume = 0.16F; layerPitch = 1.05F; }
		}
		// One random factor in 0.96..1.04 scales both pitches, so the two sounds keep their
		// interval.
		float wobble = 0.96F + level.getRandom().nextFloat() * 0.08F;
		// Local sounds only; any failure is swallowed so a sound problem cannot break the swing
		// effect.
		try {
			level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(),
					SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, volume, pitch * wobble, false);
			if (layer != null && layerVolume > 0.0F) {
				level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(),
						layer, SoundSource.PLAYERS, layerVolume, layerPitch * wobble, false);
			}
		} catch (Throwable ignored) {
			// Sound playback failures are ignored.
		}
	}

	/**
	 * Aura effect of an animation family: its first slash variant, or null without a family.
	 */
	public static WeaponVisualEffectId animationAuraEffect(String aurum) {
		// Null or empty family names have no aura.
		if (aurum == null || aurum.isEmpty()) return null;
		return animationSlashEffect(aurum, 0);
	}

	private static int animationSlashCount(String aurum) {
		// Blood, void and chaos families have five slash effects, every other family three.
		return "blood".equals(AnimFamily.canonical(aurum))
				|| "void".equals(AnimFamily.canonical(aurum))
				|| "chaos".equals(AnimFamily.canonical(aurum)) ? 5 : 3;
	}

    /**
     * Maps an animation family and tier index to its slash effect. Indices past the
     * family's last slot use the family's final effect.
     */
    private static WeaponVisualEffectId animationSlashEffect(String family, int index) {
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
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem || item instanceof MaceItem) {
            return true;
        }
        // Other tiered items count only when WeaponVisualEffectId recognises the stack as a
        // weapon.
        return item instanceof TieredItem && WeaponVisualEffectId.isWeaponItem(stack);
    }

    /**
     * Valid after the first frame that had effects to draw.
     */
    public static double camX() { return camPosX; }
    public static double camY() { return camPosY; }
    public static double camZ() { return camPosZ; }

    /**
     * Per-frame entry: captures the camera, starts the frame clock and draws everything inside a
     * try that trims state if drawing throws.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing to draw means no buffers are touched this frame.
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
        // Voxel cubes use the dedicated source; opaque terrain uses the game's own buffers.
        MultiBufferSource.BufferSource voxelBuffers = getVoxelBufferSource();
        Vector3f tmp = new Vector3f();
        cubesSinceFlush = 0;

        // gameTime advances at 20 Hz; partialTick keeps the frame time smooth between ticks.
        beginFrame((mc.level.getGameTime() & 0xFFFFF) * 0.05f + partialTick() * 0.05f);
        // Frozen detail is on for the whole frame so cube jitter and corner shading do not flicker
        // as effects move; finally turns it off.
        voxelFrozenDetail = true;
        try {
            renderVfxFrame(mc, terrainBuffers, voxelBuffers, poseStack, mat, tmp, camPos);
        } catch (RuntimeException ex) {
            long errorNow = System.nanoTime();
            if (lastRenderErrorLogNanos == 0L || errorNow - lastRenderErrorLogNanos >= 5_000_000_000L) {
                lastRenderErrorLogNanos = errorNow;
                LOGGER.warn("[DLB-VFX] World render batch aborted", ex);
            }
            releaseBatches(voxelBuffers);
            PIXEL_PARTICLES.clear();
            if (ACTIVE.size() > 8) {
                ACTIVE.subList(0, ACTIVE.size() - 8).clear();
            }
        } finally {
            voxelFrozenDetail = false;
        }
    }

    /**
     * Two phases: opaque terrain through the game buffers, flushed first, then translucent pixels
     * and voxel instances through the voxel buffers.
     */
    private static void renderVfxFrame(Minecraft mc, MultiBufferSource.BufferSource terrainBuffers,
                                       MultiBufferSource.BufferSource voxelBuffers, PoseStack poseStack,
                                       Matrix4f mat, Vector3f tmp, Vec3 camPos) {
        // The partial tick is read once and used for all interpolation this frame.
        float subTick = partialTick();

        // ── Phase 1: Opaque terrain (seismic, rally, wind, water) ───────────
        // Rendered and flushed before the translucent passes.
        boolean opaqueTerrainRendered = false;
        // Phase 1 covers the seismic, rally, wind and water terrain of kind-1 instances within 96
        // blocks.
        for (VfxInstance inst : ACTIVE) {
            boolean windTerrain = inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE
                    || inst.effect == WeaponVisualEffectId.TEMPEST_EYE;
            boolean waterTerrain = inst.effect == WeaponVisualEffectId.HYDRO_TIDAL_SURGE
                    || inst.effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
            if (inst.kind != 1 || (inst.effect != WeaponVisualEffectId.SEISMIC_TECTONIC
                    && inst.effect != WeaponVisualEffectId.WARLORD_RALLY_SIGIL
                    && !windTerrain && !waterTerrain)) continue;
            // Example: age 10, subTick 0.5 and maxAge 21 give t = 0.5.
            float t = Mth.clamp((inst.age + subTick) / inst.maxAge, 0f, 1f);
            double dx = inst.x - camPos.x;
            double dy = inst.y - camPos.y;
            double dz = inst.z - camPos.z;
            if (dx * dx + dy * dy + dz * dz > 96.0 * 96.0) continue;
            if (waterTerrain) {
                opaqueTerrainRendered |= WaterTerrainVfx.render(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, (int) (inst.seed & 0x7FFFFFFF), t);
            } else if (windTerrain) {
                opaqueTerrainRendered |= WindTerrainVfx.render(mc, terrainBuffers, poseStack, camPos,
                        inst.x, inst.y, inst.z, (int) (inst.seed & 0x7FFFFFFF), t);
            } else if (inst.effect == WeaponVisualEffectId.SEISMIC_TECTONIC) {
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
        // The terrain batch is ended only when something was drawn, before translucent voxels
        // start.
        if (opaqueTerrainRendered) {
            terrainBuffers.endBatch();
        }

        // ── Phase 2: Translucent pixel and voxel VFX ────────────────────────
        VertexConsumer addVc = null;
        // Consumers are fetched lazily and set back to null after every flush, because ending a
        // batch finishes the builder they wrote into.
        VertexConsumer alphaVc = null;
        cubesSinceFlush = 0;

        // ── Floating pixels

        for (int i = 0, n = PIXEL_PARTICLES.size(); i < n; i++) {
            FloatingPixel fp = PIXEL_PARTICLES.get(i);
            // Pixel progress includes the partial tick; fully faded pixels are skipped.
            float t = Mth.clamp((fp.age + subTick) / fp.maxAge, 0f, 1f);
            if (t >= 1f) continue;
            // Camera-relative position including sub-tick drift.
            double dx = (fp.x + fp.vx * subTick) - camPos.x;
            // Positions are extrapolated by velocity × subTick, ahead of the next tick's move.
            double dy = (fp.y + fp.vy * subTick) - camPos.y;
            double dz = (fp.z + fp.vz * subTick) - camPos.z;
            if (dx*dx + dy*dy + dz*dz > (96.0 * 96.0)) continue;
            // Both batches are flushed once 900 cubes have been counted.
            if (cubesSinceFlush >= MAX_CUBES_PER_BATCH) {
                flushBatches(voxelBuffers, alphaVc != null, addVc != null);
                addVc = null; alphaVc = null;
            }
            float x = (float) dx, y = (float) dy, z = (float) dz;
            // Pixels shrink to 55% and fade to zero over their life; example t 0.5 gives size ×
            // 0.775 and alpha 118 at full alphaScale.
            float sz = fp.halfSize * (1f - t * 0.45f);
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
            // Low salt bits: 0 draws the main cube only, 1 adds a detail toward +x, 2 a lighter
            // detail toward −x, 3 a −x detail plus a third cube below.
            int detailMode = fp.detailSalt & 3;
            if (detailMode != 0) {
                float m = sz * 0.42f;
                float ax = (detailMode == 1 ? m * 1.1f : -m * 1.1f);
                emitVoxelCube(pvc, mat, tmp, x + ax, y + m * 0.5f, z + m * 0.70f,
                        m * 0.62f, m * 0.52f, m * 0.62f,
                        detailMode == 2 ? shadeRgb(fp.rgb, 1.08f) : fp.rgb,
                        Math.round(alpha * 0.72f));
            }
            if (detailMode == 3) {
                float m = sz * 0.30f;
                emitVoxelCube(pvc, mat, tmp, x - m, y - m * 1.2f, z - m,
                        m * 0.55f, m * 0.45f, m * 0.55f, fp.rgb, Math.round(alpha * 0.60f));
            }
        }

        // ── Voxel shape slots ──────────────────────────────────────────────────────────────

        for (int i = 0, n = ACTIVE.size(); i < n; i++) {
            VfxInstance inst = ACTIVE.get(i);
            // Instance progress, including the partial tick.
            float t = Mth.clamp((inst.age + subTick) / inst.maxAge, 0f, 1f);
            if (t >= 1f) continue;
            double ddx = inst.x - camPos.x, ddy = inst.y - camPos.y, ddz = inst.z - camPos.z;
            if (ddx*ddx + ddy*ddy + ddz*ddz > (96.0 * 96.0)) continue;
            if (cubesSinceFlush >= MAX_CUBES_PER_BATCH) {
                flushBatches(voxelBuffers, alphaVc != null, addVc != null);
                addVc = null; alphaVc = null;
            }
            // Material sets veil, gloss and texture for this instance's element before any of its
            // cubes.
            applyVoxelMaterial(inst.effect);
            VertexConsumer vc;
            // Fire, thunder, light and chaos draw additively; other elements translucently.
            if (useAdditivePass(inst.effect)) {
                if (addVc == null) addVc = voxelBuffers.getBuffer(getAdditiveRenderType());
                vc = addVc;
            } else {
                if (alphaVc == null) alphaVc = voxelBuffers.getBuffer(getTranslucentRenderType());
                vc = alphaVc;
            }
            VertexConsumer lightBody = null;
            // Light signatures also get a translucent consumer for their body, even when their
            // main pass is additive.
            if (inst.effect == WeaponVisualEffectId.SERAPH_SKY_PILLAR
                    || inst.effect == WeaponVisualEffectId.ASTRAL_STAR_LANCE
                    || inst.effect == WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
                if (alphaVc == null) alphaVc = voxelBuffers.getBuffer(getTranslucentRenderType());
                lightBody = alphaVc;
            }
            // Non-swing poison effects keep the default pixel density and variant scale.
            boolean detailedPoison = inst.effect.element() == DeepElement.POISON && inst.kind != 0;
            // Non-swing poison instances keep full density and unit variant scale.
            pixelDensity = detailedPoison ? 1.0f : inst.variantEntry.density();
            variantScale = detailedPoison ? 1.0f : inst.variantEntry.scale();
            // Per-mob scale and pivot for the renderers; Molten Fire always uses scale 1.
            mobScale = inst.effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE
                    ? 1.0f
                    : inst.sizeScale;
            // Blood and void signatures compress their size through bloodSignatureScale.
            if (isBloodSignature(inst.effect)) mobScale = bloodSignatureScale(mobScale);
            if (isVoidSignature(inst.effect)) mobScale = bloodSignatureScale(mobScale);
            // Sizes within 2% of 1 skip the per-vertex scaling.
            mobScaleActive = Math.abs(mobScale - 1.0f) > 0.02f;
            // The pivot is the instance centre relative to the camera, the same frame the vertices
            // are in.
            mobPivotX = (float) (inst.x - camPos.x);
            mobPivotY = (float) (inst.y - camPos.y);
            mobPivotZ = (float) (inst.z - camPos.z);
            try {
                if (inst.kind == 0) renderVoxelSwingSlash(vc, mat, tmp, camPos, inst, t);
                else if (inst.kind == 2) renderVoxelBeamOrSiphon(vc, mat, tmp, camPos, inst, t);
                else renderVoxelImpact(vc, mat, tmp, camPos, inst, t, lightBody);
            } finally {
                // Shared drawing state is reset even when a renderer throws, so the next instance
                // starts clean.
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

        // Final flush of whatever is still open.
        flushBatches(voxelBuffers, alphaVc != null, addVc != null);
    }

    /**
     * Ends the translucent batch, then the additive one, and resets the cube counter.
     */
    private static void flushBatches(MultiBufferSource.BufferSource buffers, boolean hasAlpha, boolean hasAdditive) {
        if (hasAlpha) buffers.endBatch(getTranslucentRenderType());
        if (hasAdditive) buffers.endBatch(getAdditiveRenderType());
        cubesSinceFlush = 0;
    }

    /**
     * Ends both batches even after a failure; each endBatch error is swallowed so the other still
     * runs.
     */
    private static void releaseBatches(MultiBufferSource.BufferSource buffers) {
        try { buffers.endBatch(getTranslucentRenderType()); } catch (RuntimeException ignored) {}
        try { buffers.endBatch(getAdditiveRenderType()); } catch (RuntimeException ignored) {}
        cubesSinceFlush = 0;
    }

	// Draws a voxel swing slash; the instance seed picks a style and jitters radius, thickness, sweep and tilt.
	private static void renderVoxelSwingSlash(final VertexConsumer vc, final Matrix4f mat, final Vector3f tmp, final Vec3 cam, final VfxInstance inst, final float age) {
		// Slash centre relative to the camera.
		final float ox = (float) (inst.x - cam.x);
		final float oy = (float) (inst.y - cam.y);
		final float oz = (float) (inst.z - cam.z);
		// Spectral reach draws a line from the spawn point that reaches the target at about 43% of
		// its life (age × 2.3 reaches 1).
		if (inst.effect == WeaponVisualEffectId.SPECTRAL_REACH) {
			final float tx = (float) (inst.tx - cam.x);
			final float ty = (float) (inst.ty - cam.y);
			final float tz = (float) (inst.tz - cam.z);
			final float t = Math.min(1.0F, age * 2.3F);
			emitSteppedVoxelLine(vc, mat, tmp, ox, oy, oz, Mth.lerp(t, ox, tx), Mth.lerp(t, oy, ty), Mth.lerp(t, oz, tz), 0.045F, 16777215, inst.effect.primaryRgb, Math.round(230.0F * (1.0F - age)));
			return;
		}
		// Sweep, radius and thickness per effect; radius grows with age.
		float sweepDeg = switch (inst.effect) {
			case ANNIHILATING_ARC -> 175.0F;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT -> 150.0F;
			case CARNAGE_BERSERK -> 320.0F;
			default -> 125.0F;
		};
		float radius = switch (inst.effect) {
			case ANNIHILATING_ARC -> 2.1F + 0.95F * age;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT, CARNAGE_BERSERK -> 1.6F + 0.45F * age;
			default -> 1.35F + 0.22F * age;
		};
		float finalHalf = switch (inst.effect) {
			case ANNIHILATING_ARC -> 0.058F;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT, CARNAGE_BERSERK, SEISMIC_TECTONIC -> 0.048F;
			case RAZOR_GLEAM -> 0.032F;
			default -> 0.038F;
		};
		// Folds the 64-bit seed into an int salt.
		final int randomSalt = (int) (inst.seed ^ inst.seed >>> 32 ^ inst.seed >>> 17);
		// Style 0 to 5 from the salt; floorMod keeps it non-negative.
		final int style = Math.floorMod(randomSalt, 6);
		// Radius scaled to 0.48..0.72 of its base; example: base 1.35 at age 0 becomes about 0.65
		// to 0.97.
		radius *= 0.4824F + 0.2353F * pixelHash(23063, randomSalt);
		finalHalf *= 0.78F + 0.55F * pixelHash(29123, randomSalt);
		sweepDeg *= 0.88F + 0.24F * pixelHash(14769, randomSalt);
		// Tilt jitter of up to ±0.35 radians around the instance tilt.
		final float randomTilt = inst.tiltRad + (pixelHash(4567, randomSalt) - 0.5F) * 0.7F;
		// Styles reshape the arc: 1 larger and thinner, 2 tighter and thicker, 3 and 4 slightly
		// larger and thinner, 5 larger, thicker and shorter.
		switch (style) {
			case 1 -> {
				radius *= 1.2F;
				finalHalf *= 0.6F;
				sweepDeg *= 1.1F;
			}
			case 2 -> {
				radius *= 0.88F;
				finalHalf *= 1.75F;
				sweepDeg *= 0.88F;
			}
			case 3 -> {
				radius *= 1.06F;
				finalHalf *= 0.82F;
			}
			case 4 -> {
				radius *= 1.08F;
				finalHalf *= 0.92F;
			}
			case 5 -> {
				radius *= 1.26F;
				finalHalf *= 1.2F;
				sweepDeg *= 0.72F;
			}
			default -> {
			}
		}
		final boolean windSlash = inst.effect == WeaponVisualEffectId.ZEPHYR_WIND_LANCE || inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE || inst.effect == WeaponVisualEffectId.TEMPEST_EYE;
		// Alpha fades quadratically; example age 0.5 gives 238 × 0.75 = 178.5, rounded to 179.
		int finalAlpha = Math.round(238.0F * (1.0F - age * age));
		// Earth slashes use dark tones and texture 1; void and chaos slashes use fixed colours and
		// are thinner and fainter; wind slashes are wider and lighter.
		final boolean heavy = !windSlash && inst.effect.element() == DeepElement.EARTH;
		final boolean voidSlash = !windSlash && inst.effect.element() == DeepElement.VOID;
		final boolean chaosSlash = !windSlash && inst.effect.element() == DeepElement.CHAOS;
		int slashCore = heavy ? 7030054 : inst.effect.primaryRgb;
		int slashTrail = heavy ? 3876374 : inst.effect.secondaryRgb;
		int slashTip = heavy ? 7972683 : 16777215;
		int texture = heavy ? 1 : 0;
		if (voidSlash) {
			texture = 2;
			slashCore = 2949187;
			slashTrail = 918038;
			slashTip = 14136567;
			finalHalf *= 0.58F;
			finalAlpha = Math.round(118.0F * (1.0F - age * age));
		}
		if (windSlash) {
			radius *= 1.24F;
			finalHalf *= 0.62F;
			sweepDeg = Math.min(172.0F, sweepDeg * 1.1F);
			finalAlpha = Math.round(152.0F * (1.0F - age * age));
			slashCore = 10482396;
			slashTrail = 6275244;
			slashTip = 15400952;
		}
		if (chaosSlash) {
			slashCore = 2366010;
			slashTrail = 920090;
			slashTip = 15260927;
			finalHalf *= 0.56F;
			finalAlpha = Math.round(96.0F * (1.0F - age * age));
		}
		// Main arc; style 4 adds a second, slightly tilted inner arc.
		emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf, sweepDeg, age, slashCore, slashTrail, finalAlpha, style, slashTip, texture);
		if (style == 4) {
			emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt + 0.08F, radius * 0.86F, finalHalf * 0.62F, sweepDeg * 0.96F, age, heavy ? 7753773 : voidSlash ? 2629751 : inst.effect.secondaryRgb, heavy ? 4203543 : voidSlash ? 331045 : inst.effect.primaryRgb, Math.round(finalAlpha * 0.82F), 0, slashTip, texture);
		}
		// Void and chaos slashes also queue cubes in their own renderers at absolute world
		// positions (camera plus relative).
		if (voidSlash)
			emitVoidPortalSlashArc(cam, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf, sweepDeg, age, style);
		if (chaosSlash)
			emitChaosPixelSlashArc(cam, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf * 1.7F, sweepDeg, age, style);
		// Prism edge adds a mirrored counter-arc.
		if (inst.effect == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
			emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, -randomTilt * 0.85F, radius * 0.92F, finalHalf * 0.85F, sweepDeg * 0.88F, age, inst.effect.secondaryRgb, 16777215, Math.round(finalAlpha * 0.85F), style, 16777215, 0);
		}
	}

	/**
	 * Draws an arc of cubes centred on (cx, cy, cz) in front of the facing; a head sweeps across
	 * with progress and a trail fades behind it.
	 */
	private static void emitVoxelSlashArc(final VertexConsumer vc, final Matrix4f mat, final Vector3f tmp, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int coreRgb, final int trailRgb, final int peakAlpha, final int connectionStyle, final int tipRgb, final int texture) {
		// Nearly transparent arcs are skipped.
		if (peakAlpha <= 6) {
			return;
		}
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		// Forward vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1).
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		// (rx0, 0, rz0) is the horizontal right vector and (ux0, uy0, uz0) the up vector of the
		// facing.
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		// Sweep axis: the right vector tilted toward up by tiltRad; the arc spans forward ± this
		// axis.
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		// Degrees between cubes per style; style 3 is sparse.
		final float degreesPerVoxel = switch (connectionStyle) {
			case 3 -> 8.0F;
			case 1 -> 3.0F;
			case 2 -> 4.2F;
			case 0, 4 -> 3.4F;
			default -> 4.8F;
		};
		// At least 14 steps; example: 125° at 3.4° per step gives 37.
		final int pixelSteps = Math.max(14, Math.round(sweepDeg / degreesPerVoxel));
		float prevX = 0.0F;
		float prevY = 0.0F;
		float prevZ = 0.0F;
		boolean hasPrev = false;
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		// The head crosses the whole span by about 74% of progress.
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			// Cubes more than 0.15 ahead of the head are not drawn yet.
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			// Cubes more than 0.68 behind the head have faded out; style 3 also drops every fourth
			// step away from the head.
			if (distBehind > 0.68F || connectionStyle == 3 && i % 4 == 1 && distBehind > 0.08F) {
				continue;
			}
			// u 0..1 maps to angles −halfArc..+halfArc around forward.
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			// Taper peaks mid-arc, so both ends are thinner.
			final float taper = Mth.sin(u * Mth.PI);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			// Positions snap to a 1/16 block grid.
			final float px = quantize(cx + dirX * shapedRadius, 0.0625F);
			final float py = quantize(cy + dirY * shapedRadius, 0.0625F);
			final float pz = quantize(cz + dirZ * shapedRadius, 0.0625F);
			// Within 0.12 of the head counts as the bright tip.
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			final float hs = baseHalfSize * (0.55F + 0.75F * taper) * (isHead ? 1.25F : 1.0F);
			// Colour bands: tip, then core up to 0.28 behind, then trail.
			int rgb = isHead ? tipRgb : distBehind < 0.28F ? coreRgb : trailRgb;
			// Textured slashes replace non-tip colours with one of five fixed tones picked by
			// hash.
			if (texture == 2 && !isHead) {
				final int tone = Math.min(4, (int) (pixelHash(49933, i * 29 + connectionStyle * 211) * 5.0F));
				rgb = switch (tone) {
					case 0 -> 918038;
					case 1 -> 331045;
					case 2 -> 2949187;
					case 3 -> 2629751;
					default -> 7082916;
				};
			} else if (texture == 1 && !isHead) {
				final int tone = Math.min(4, (int) (pixelHash(58481, i * 31 + connectionStyle * 137) * 5.0F));
				rgb = switch (tone) {
					case 0 -> 3481878;
					case 1 -> 4861210;
					case 2 -> 6044442;
					case 3 -> 7030054;
					default -> 8409902;
				};
			}
			// Alpha drops 1.35 per unit behind the head, floored at 20%.
			final int a = Math.round(peakAlpha * Math.max(0.2F, 1.0F - Math.max(0.0F, distBehind) * 1.35F));
			emitVoxelCube(vc, mat, tmp, px, py, pz, hs, hs, hs, rgb, a);
			// Styles 0 and 4 join consecutive cubes with stepped lines.
			if ((connectionStyle == 0 || connectionStyle == 4) && hasPrev) {
				emitSteppedVoxelLine(vc, mat, tmp, prevX, prevY, prevZ, px, py, pz, hs * 0.48F, coreRgb, trailRgb, Math.round(a * 0.72F));
			}
			// Extra inner rows: style 2 has two, style 1 none, others one.
			final int radialLayers = connectionStyle == 2 ? 3 : connectionStyle == 1 ? 1 : 2;
			for (int layer = 1; layer < radialLayers; ++layer) {
				// Inner rows skip the thin ends where taper is below 0.2.
				if (taper < 0.2F) {
					continue;
				}
				final float inset = baseHalfSize * (1.65F + 0.55F * (layer - 1));
				final float layerHalf = hs * (layer == 1 ? 0.78F : 0.64F);
				final float pxIn = quantize(cx + dirX * (shapedRadius - inset), 0.0625F);
				final float pyIn = quantize(cy + dirY * (shapedRadius - inset), 0.0625F);
				final float pzIn = quantize(cz + dirZ * (shapedRadius - inset), 0.0625F);
				emitVoxelCube(vc, mat, tmp, pxIn, pyIn, pzIn, layerHalf, layerHalf, layerHalf, trailRgb, Math.round(a * (0.8F - layer * 0.1F)));
			}
			prevX = px;
			prevY = py;
			prevZ = pz;
			hasPrev = true;
		}
	}

	/**
	 * Same arc frame as emitVoxelSlashArc, but cubes are queued in VoidPortalFx at world
	 * coordinates instead of emitted here.
	 */
	private static void emitVoidPortalSlashArc(final Vec3 cam, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int connectionStyle) {
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		// At least 12 steps at 4.2° each.
		final int pixelSteps = Math.max(12, Math.round(sweepDeg / 4.2F));
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			if (distBehind > 0.68F) {
				continue;
			}
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			final float taper = Mth.sin(u * Mth.PI);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			// Half size grows mid-arc and at the head, then shrinks behind it down to 22%.
			float half = baseHalfSize * (0.95F + 1.25F * taper) * (isHead ? 1.55F : 1.0F);
			half *= Math.max(0.22F, 1.0F - Math.max(0.0F, distBehind) * 1.15F);
			final float px = cx + dirX * shapedRadius;
			final float py = cy + dirY * shapedRadius;
			final float pz = cz + dirZ * shapedRadius;
			// The last argument is a phase driven by arc position and progress.
			VoidPortalFx.queueCube(cam.x + px, cam.y + py, cam.z + pz, half, u * 5.7F + progress * 2.2F);
			// Inner row only where taper exceeds 0.22.
			if (taper > 0.22F) {
				final float inset = baseHalfSize * 2.1F;
				VoidPortalFx.queueCube(cam.x + cx + dirX * (shapedRadius - inset), cam.y + cy + dirY * (shapedRadius - inset), cam.z + cz + dirZ * (shapedRadius - inset), half * 0.7F, u * 4.1F - progress * 1.7F);
			}
		}
	}

	/**
	 * Same arc frame, sent to VoidPixelManager.emitStructureCube with mode and gray levels instead
	 * of colours.
	 */
	private static void emitChaosPixelSlashArc(final Vec3 cam, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int connectionStyle) {
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		final int pixelSteps = Math.max(12, Math.round(sweepDeg / 4.0F));
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		// Overall fade by progress squared.
		final float dim = Math.max(0.0F, 1.0F - progress * progress);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			if (distBehind > 0.68F) {
				continue;
			}
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			final float taper = Mth.sin(u * Mth.PI);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			float half = baseHalfSize * (0.95F + 1.15F * taper) * (isHead ? 1.6F : 1.0F);
			half *= Math.max(0.24F, 1.0F - Math.max(0.0F, distBehind) * 1.15F);
			// The tip keeps the full faded alpha; others lose 0.55 per unit behind, and below 0.02
			// they are skipped.
			final float alpha = dim * (isHead ? 1.0F : 0.88F - Math.max(0.0F, distBehind) * 0.55F);
			if (alpha <= 0.02F) {
				continue;
			}
			// Tip and odd steps use mode 3, even steps mode 0.
			final int mode = isHead ? 3 : (i & 1) == 0 ? 0 : 3;
			final int gray = isHead ? 21 : distBehind > 0.34F ? 6 : 11;
			final float px = cx + dirX * shapedRadius;
			final float py = cy + dirY * shapedRadius;
			final float pz = cz + dirZ * shapedRadius;
			VoidPixelManager.emitStructureCube(cam.x + px, cam.y + py, cam.z + pz, half, mode, gray, 0.0F, alpha);
			if (taper > 0.22F) {
				final float inset = baseHalfSize * 2.2F;
				VoidPixelManager.emitStructureCube(cam.x + cx + dirX * (shapedRadius - inset), cam.y + cy + dirY * (shapedRadius - inset), cam.z + cz + dirZ * (shapedRadius - inset), half * 0.68F, 0, 6, 0.0F, alpha * 0.8F);
			}
		}
	}

    /**
     * Motion-profile slash: shapes 3, 5 and 14 to 19 draw standalone figures and return; other
     * shapes walk an arc and decorate each step by shape.
     */
    private static void emitMotionSlash(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                        float cx, float cy, float cz,
                                        float yawDeg, float pitchDeg, float tiltRad,
                                        float radius, float squareSize, float arcDeg,
                                        float headT, int coreRgb, int trailRgb,
                                        int accentRgb, int lifeAlpha,
                                        WeaponVfxMotion.Profile prof, int muzzleSalt, int effectIdx) {
        if (lifeAlpha <= 6) return;
        // Converts degrees to radians. Yaw is negated, and fy is the
        // negative sine of pitch, so a positive pitch points the forward vector downward.
        float yaw = -yawDeg * Mth.DEG_TO_RAD;
        float pit = pitchDeg * Mth.DEG_TO_RAD;
        float fx = Mth.sin(yaw) * Mth.cos(pit);
        float fy = -Mth.sin(pit);
        float fz = Mth.cos(yaw) * Mth.cos(pit);
        float rx0 = Mth.cos(yaw), rz0 = -Mth.sin(yaw);
        float ux0 = -Mth.sin(yaw) * Mth.sin(pit), uy0 = Mth.cos(pit), uz0 = -Mth.cos(yaw) * Mth.sin(pit);
        float cosT = Mth.cos(tiltRad), sinT = Mth.sin(tiltRad);
        float sx = rx0 * cosT + ux0 * sinT;
        float sy = uy0 * sinT;
        float sz = rz0 * cosT + uz0 * sinT;
        float arcHalf = arcDeg * 0.5f * Mth.DEG_TO_RAD;
        // 10 to 42 segments, about one per 8°.
        int segments = Mth.clamp(Math.round(arcDeg / 8.0f), 10, 42);
        // The head reaches the end when headT is about 0.71.
        float head = Mth.clamp(headT * 1.4f, 0.0f, 1.0f);
        // dr lifts figures over time and jg is the hashed jitter amplitude, both from the profile.
        float dr = prof.rise();
        float jg = prof.wobble();

        switch (prof.shape()) {
            case 3: { // 창끝으로 뻗는 라인 + 끝 십자
                // Lance length grows to 1.75 × radius by two thirds of headT.
                float len = radius * (0.85f + 0.9f * Mth.clamp(headT * 1.5f, 0.0f, 1.0f));
                float tipX = cx + fx * len, tipY = cy + fy * len + dr * headT, tipZ = cz + fz * len;
                emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, tipX, tipY, tipZ, squareSize * (1.0f - 0.35f * headT), accentRgb, coreRgb, lifeAlpha);
                emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, cx + (tipX - cx) * 0.94f, cy + (tipY - cy) * 0.94f, cz + (tipZ - cz) * 0.94f, squareSize * 0.5f, trailRgb, accentRgb, Math.round(lifeAlpha * 0.55f));
                if (prof.arms() >= 2) emitPixelCross3D(vc, mat, tmp, tipX, tipY, tipZ, 0.0625f, 4, accentRgb, trailRgb, lifeAlpha);
                // Five jittered cubes along the lance body.
                for (int k = 1; k <= 5; k++) {
                    float u = k / 6.0f;
                    emitVoxelCube(vc, mat, tmp,
                            quantize(cx + fx * len * u + (pixelHash(muzzleSalt, k) - 0.5f) * jg, 0.0625f),
                            quantize(cy + fy * len * u + (pixelHash(muzzleSalt + 3, k) - 0.5f) * 0.16f, 0.0625f),
                            quantize(cz + fz * len * u + (pixelHash(muzzleSalt + 7, k) - 0.5f) * jg, 0.0625f),
                            squareSize * 0.34f, squareSize * 0.34f, squareSize * 0.34f, trailRgb, Math.round(lifeAlpha * 0.6f));
                }
                return;
            }
            case 5: { // 진행도에 따라 팽창하는 룬 링
                // One to three rings stacked 0.22 apart, each tilted and spinning by profile.
                int rings = Math.max(1, Math.min(3, prof.arms()));
                for (int r = 0; r < rings; r++) {
                    float axisTilt = (r - (rings - 1) * 0.5f) * 0.6f + prof.spin() * headT * 0.9f;
                    float rr = radius * (0.85f + 0.16f * r) * (0.55f + 0.55f * headT);
                    float ry = cy + dr * headT + (r - (rings - 1) * 0.5f) * 0.22f;
                    int c1 = r == 0 ? coreRgb : (r == 1 ? trailRgb : accentRgb);
                    int c2 = r == 0 ? trailRgb : (r == 1 ? accentRgb : coreRgb);
                    emitPixelRunicCircle3D(vc, mat, tmp, cx, ry, cz, rr, prof.spin() * headT * 2.2f + r * 1.1f, c1, c2, accentRgb, Math.round(lifeAlpha * (1.0f - 0.18f * r)), r == 0);
                    // The inner ring of 14 cubes is skipped when the tilt is near edge-on.
                    if (Math.abs(Mth.cos(axisTilt)) > 0.35f) {
                        float ir = rr * 0.62f;
                        for (int i = 0; i < 14; i++) {
                            float th = (float)(Math.PI * 2.0 * i / 14.0) + prof.spin() * headT * 3.0f;
                            emitVoxelCube(vc, mat, tmp,
                                    quantize(cx + Mth.cos(th) * ir, 0.0625f), quantize(ry + Mth.sin(th) * ir * Mth.sin(axisTilt), 0.0625f), quantize(cz + Mth.sin(th) * ir * Mth.cos(axisTilt), 0.0625f),
                                    squareSize * 0.72f, squareSize * 0.72f, squareSize * 0.72f, (i & 1) == 0 ? c2 : accentRgb, Math.round(lifeAlpha * 0.8f));
                        }
                    }
                }
                if (prof.arms() >= 2) emitPixelCross3D(vc, mat, tmp, cx, cy + dr * headT, cz, 0.0625f, Math.min(4, prof.arms()), accentRgb, coreRgb, lifeAlpha);
                return;
            }
            case 14: { // 전개되는 양쪽 픽셀 날개 + 회전 오브
                // Wing spread rises and falls with a sine, peaking near headT 0.42 and closing at
                // 0.83.
                float spread = Mth.sin(Math.min(1.0f, headT * 1.2f) * (float)Math.PI);
                float wing = 0.04f + radius * 0.55f * spread;
                for (int side = -1; side <= 1; side += 2) {
                    for (int k = 0; k < 7; k++) {
                        float u = k / 6.0f;
                        float chord = wing * (0.35f + 0.65f * Mth.sin(u * (float)Math.PI));
                        float jitter = (pixelHash(effectIdx + k, side * 13) - 0.5f) * jg * 5.0f;
                        emitVoxelCube(vc, mat, tmp,
                                quantize(cx + side * chord + jitter, 0.0625f), quantize(cy - 1.1f + u * 2.35f + dr * headT, 0.0625f), quantize(cz + side * 0.05f, 0.0625f),
                                squareSize * 0.85f, squareSize * 1.2f, squareSize * 0.85f, (k & 1) == 0 ? coreRgb : accentRgb, lifeAlpha);
                    }
                }
                for (int i = 0; i < 6; i++) {
                    float ang = i * 1.047f + headT * 3.0f;
                    // Orbiting cubes spiral inward as headT grows.
                    float rr = radius * 1.2f * (1.0f - headT);
                    emitVoxelCube(vc, mat, tmp, quantize(cx + Mth.cos(ang) * rr, 0.0625f), quantize(cy + 0.25f + Mth.sin(ang * 2.0f) * 0.45f, 0.0625f), quantize(cz + Mth.sin(ang) * rr, 0.0625f), squareSize * 0.55f, squareSize * 0.55f, squareSize * 0.55f, accentRgb, Math.round(lifeAlpha * 0.9f));
                }
                emitPixelRing3D(vc, mat, tmp, cx, cy - 0.45f, cz, 0.35f + radius * headT, accentRgb, coreRgb, Math.round(lifeAlpha * 0.6f), 1);
                return;
            }
            case 15: { // 이빨 라인이 닫히며 그어짐
                // Three to five teeth.
                int teeth = Math.max(3, Math.min(5, prof.arms() + 2));
                for (int t = 0; t < teeth; t++) {
                    float span = (t - (teeth - 1) * 0.5f) * 0.28f;
                    // Each tooth draws from top toward bottom, complete at 62.5% of headT.
                    float bite = Mth.clamp(headT * 1.6f, 0.0f, 1.0f);
                    float lx0 = cx - 0.65f + span, ly0 = cy + 0.75f + dr * headT, lz0 = cz - 0.3f;
                    float lx1 = Mth.lerp(bite, lx0, cx + 0.65f + span), ly1 = Mth.lerp(bite, cy + 0.75f, cy - 0.65f + dr * headT), lz1 = Mth.lerp(bite, lz0, cz + 0.3f);
                    emitSteppedVoxelLine(vc, mat, tmp, lx0, ly0, lz0, lx1, ly1, lz1, squareSize * 1.1f, accentRgb, coreRgb, lifeAlpha);
                }
                emitPixelCross3D(vc, mat, tmp, cx, cy, cz, 0.0625f, 2, accentRgb, accentRgb, Math.round(lifeAlpha * 0.7f));
                return;
            }
            case 16: { // 홀로 디스크 + 링 + 사선 라인
                float ra = radius * (0.55f + 0.85f * headT);
                emitPixelHoloDisc3D(vc, mat, tmp, cx, cy + 0.32f + dr * headT, cz, ra, yaw, pit + 1.35f, trailRgb, trailRgb, lifeAlpha, muzzleSalt);
                emitPixelRing3D(vc, mat, tmp, cx, cy + 0.32f + dr * headT, cz, ra, coreRgb, accentRgb, lifeAlpha, 0);
                for (int l = -1; l <= 1; l++) {
                    float px = l * 0.26f + 0.1f * headT, py = cy + 0.8f;
                    emitSteppedVoxelLine(vc, mat, tmp, cx - 0.7f + px, py, cz - 0.35f, cx + 0.7f + px, cy - 0.55f, cz + 0.35f, squareSize * 1.05f, coreRgb, accentRgb, Math.round(lifeAlpha * 0.9f));
                }
                emitPixelRing3D(vc, mat, tmp, cx, cy - 0.5f, cz, 0.4f + radius * headT, accentRgb, trailRgb, Math.round(lifeAlpha * 0.7f), 1);
                return;
            }
            case 17: { // 위로 솟는 픽셀 기둥
                // 26 layers up to 7.5 × profile scale in height, fully risen at about 77% of
                // headT.
                int layers = 26;
                float colH = 7.5f * prof.scale();
                for (int k = 0; k < layers; k++) {
                    float u = (float)k / (layers - 1);
                    float y = cy - 0.4f + u * colH * Mth.clamp(headT * 1.3f, 0.0f, 1.0f);
                    float w = squareSize * (2.6f - 1.5f * u) * (0.8f + 0.4f * Mth.sin(u * 3.1f + headT * 4.0f));
                    float jx = (pixelHash(muzzleSalt + k, k * 7) - 0.5f) * w;
                    float jz = (pixelHash(muzzleSalt + k * 3, k * 11) - 0.5f) * w;
                    emitVoxelCube(vc, mat, tmp, quantize(cx + jx, 0.0625f), quantize(y, 0.0625f), quantize(cz + jz, 0.0625f), w * 0.55f, w * 0.42f, w * 0.55f, (k % 4) == 0 ? accentRgb : ((k & 1) == 0 ? coreRgb : trailRgb), Math.round(lifeAlpha * (1.0f - 0.5f * u)));
                }
                emitPixelRing3D(vc, mat, tmp, cx, cy - 0.42f, cz, 0.45f + 1.9f * headT, coreRgb, trailRgb, Math.round(lifeAlpha * 0.8f), 1);
                return;
            }
            case 18: { // 펼쳐지는 룬 링 + 방사 스포크
                // Ring opens to full radius by about 45% of headT.
                float openR = radius * Math.min(1.0f, headT * 2.2f);
                emitPixelRunicCircle3D(vc, mat, tmp, cx, cy - 0.42f + dr * headT, cz, openR, prof.spin() * headT * 3.0f, coreRgb, trailRgb, accentRgb, lifeAlpha, true);
                // Four to eight runes.
                int runes = Math.max(4, Math.min(8, prof.arms() * 2));
                for (int i = 0; i < runes; i++) {
                    float th = (float)(Math.PI * 2.0 * i / runes) - prof.spin() * headT * 2.0f;
                    float px = cx + Mth.cos(th) * openR * 0.74f, pz = cz + Mth.sin(th) * openR * 0.74f, py = cy - 0.42f + dr * headT;
                    emitVoxelCube(vc, mat, tmp, quantize(px, 0.0625f), quantize(py + 0.05f, 0.0625f), quantize(pz, 0.0625f), squareSize * 0.9f, squareSize * 1.5f, squareSize * 0.9f, accentRgb, Math.round(lifeAlpha * 0.85f));
                    emitVoxelCube(vc, mat, tmp, quantize(px, 0.0625f), quantize(py + 0.22f, 0.0625f), quantize(pz, 0.0625f), squareSize * 0.5f, squareSize * 0.9f, squareSize * 0.5f, accentRgb, Math.round(lifeAlpha * 0.6f));
                }
                for (int s = 0; s < 6; s++) {
                    float sth = (float)(Math.PI * 2.0 * s / 6.0) + prof.spin() * headT;
                    emitSteppedVoxelLine(vc, mat, tmp, cx + Mth.cos(sth) * openR * 0.2f, cy - 0.4f, cz + Mth.sin(sth) * openR * 0.2f, cx + Mth.cos(sth) * openR * 0.62f, cy - 0.4f, cz + Mth.sin(sth) * openR * 0.62f, squareSize * 0.7f, trailRgb, coreRgb, Math.round(lifeAlpha * 0.7f));
                }
                return;
            }
            case 19: { // 방사형 레이저 라인 + 흩어지는 큐브
                // At least eight beams.
                int beams = Math.max(8, prof.arms() * 3);
                for (int i = 0; i < beams; i++) {
                    float ang = (float)(Math.PI * 2.0 * i / beams) + prof.spin() * headT * 0.8f;
                    float reach = radius * (0.6f + 1.7f * headT) * ((i & 1) == 0 ? 1.0f : 0.66f);
                    float elev = ((i % 3) == 0 ? 0.55f : ((i % 3) == 1 ? -0.35f : 0.05f)) + dr * 0.4f;
                    int cOut = (i % 3) == 0 ? coreRgb : ((i % 3) == 1 ? trailRgb : accentRgb);
                    emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, cx + Mth.cos(ang) * reach, cy + elev * reach * 0.55f, cz + Mth.sin(ang) * reach, squareSize * (1.0f - 0.45f * headT), accentRgb, cOut, lifeAlpha);
                }
                emitPixelCross3D(vc, mat, tmp, cx, cy + dr * headT, cz, 0.0625f, Math.min(5, prof.arms()), accentRgb, accentRgb, lifeAlpha);
                for (int d = 0; d < 8; d++) {
                    float dang = d * 0.785f - headT * 2.5f;
                    float dr2 = radius * 2.2f * headT;
                    emitVoxelCube(vc, mat, tmp, quantize(cx + Mth.cos(dang) * dr2, 0.0625f), quantize(cy + (pixelHash(d, d * 7) - 0.5f) * 1.4f + dr * headT, 0.0625f), quantize(cz + Mth.sin(dang) * dr2, 0.0625f), squareSize * 0.7f, squareSize * 0.7f, squareSize * 0.7f, accentRgb, Math.round(lifeAlpha * 0.8f));
                }
                return;
            }
        }

        // Arc walk for the remaining shapes, with the same head rule as the voxel slash arc and a
        // 0.7 fade-out distance.
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            if (t > head + 0.15f) break;
            float beh = head - t;
            if (beh > 0.7f) continue;
            float a = (t - 0.5f) * 2.0f * arcHalf;

            // 모양별 호 곡률/비틀림
            float twist = 0.0f;
            switch (prof.shape()) {
                case 7 -> twist = Mth.sin(t * 8.0f + headT * 6.0f) * 0.16f;        // 파동
                case 8 -> twist = -t * prof.spin() * 2.6f;                          // 강한 비틀림
                case 10 -> twist = t * prof.spin() * 1.9f;                          // 비틀림
                case 21 -> twist = Mth.sin(t * 5.0f + headT * 9.0f) * 0.10f;        // 미세한 흔들림
                default -> {}
            }
            float a2 = a + twist;
            float ca = Mth.cos(a2), sa = Mth.sin(a2);
            float ex = fx * ca + sx * sa, ey = fy * ca + sy * sa, ez = fz * ca + sz * sa;
            float r2 = radius;
            if (prof.shape() == 8) r2 = radius * (1.15f - 0.55f * t) * (1.0f - 0.25f * headT); // 그리는 동안 수렴
            else if (prof.shape() == 7) r2 = radius * (1.0f + 0.12f * Mth.sin(t * 6.0f + headT * 5.0f)); // 파동 진폭
            float taper = Mth.sin(t * (float) Math.PI);
            // Per-step hashed jitter, zero when the profile has no wobble.
            float px = jg > 0.0f ? (pixelHash(muzzleSalt + i, i * 13) - 0.5f) * jg * 2.0f : 0.0f;
            float py = jg > 0.0f ? (pixelHash(muzzleSalt + i * 3, i * 7) - 0.5f) * jg * 2.0f : 0.0f;
            float bx = quantize(cx + ex * r2 + px, 0.0625f);
            float byBase = quantize(cy + ey * r2 + py + dr * headT * t, 0.0625f);
            float bz = quantize(cz + ez * r2 + px * 0.6f, 0.0625f);
            boolean isHead = Math.abs(beh) < 0.12f;
            float size = squareSize * (0.55f + 0.75f * taper) * (isHead ? 1.25f : 1.0f)
                    * (0.82f + 0.34f * pixelHash(muzzleSalt, i * 13));
            // Non-tip colours ramp by distance behind the head through the accent, trail and core
            // colours, with slight hashed jitter.
            int rgb = isHead ? accentRgb : jitterRgb(rampRgb(Mth.clamp(1.0f - Math.max(0.0f, beh), 0.0f, 1.0f), accentRgb, trailRgb, coreRgb, accentRgb), muzzleSalt + i * 41, 0.045f);
            // Alpha floor 18%.
            int a3 = Math.round(lifeAlpha * Math.max(0.18f, 1.0f - Math.max(0.0f, beh) * 1.35f));

            switch (prof.shape()) {
                case 4 -> { // 기둥
                    float h = 1.1f + 1.5f * prof.scale() * (isHead ? 1.0f : 0.55f);
                    // Column pixel count is about height / 0.16, at least 3; columns grow downward
                    // when rise is negative.
                    int colCount = Math.max(3, Math.round(h / 0.16f));
                    for (int k = 0; k < colCount; k++) {
                        float dy = byBase + (dr >= 0 ? 1.0f : -1.0f) * (k * 0.16f);
                        emitVoxelCube(vc, mat, tmp, bx, quantize(dy, 0.0625f), bz, size * (1.0f - 0.1f * k), size * 0.85f, size * (1.0f - 0.1f * k),
                                k == 0 ? accentRgb : ((k & 1) == 0 ? coreRgb : accentRgb), Math.round(a3 * (1.0f - 0.1f * k)));
                    }
                }
                case 6 -> { // 여러 겹 달무리
                    for (int halo = 0; halo < 3; halo++) {
                        float haloScale = 0.35f + halo * 0.55f + 0.35f * headT;
                        float hs = size * (1.0f - 0.24f * halo);
                        emitVoxelCube(vc, mat, tmp,
                                quantize(cx + ex * r2 * haloScale, 0.0625f),
                                quantize(cy + ey * r2 * haloScale + dr * headT * t + halo * 0.03f, 0.0625f),
                                quantize(cz + ez * r2 * haloScale, 0.0625f),
                                hs * 0.62f, hs * (1.5f - 0.25f * halo), hs * 0.62f,
                                jitterRgb(rampRgb(halo / 2.0f, accentRgb, coreRgb, trailRgb, accentRgb), muzzleSalt + halo * 13 + i, 0.04f),
                                Math.round(a3 * (1.0f - 0.22f * halo)));
                    }
                }
                case 7 -> { // 중심선 + 아래 파동
                    emitVoxelCube(vc, mat, tmp, bx, byBase, bz, size, size * 0.6f, size, rgb, a3);
                    float waveY = byBase + 0.1f * Mth.sin(t * 9.0f - headT * 7.0f);
                    emitVoxelCube(vc, mat, tmp, bx, quantize(waveY - 0.14f, 0.0625f), bz, size * 0.7f, size * 0.5f, size * 0.7f, accentRgb, Math.round(a3 * 0.75f));
                }
                case 8 -> { // 외곽 큐브 + 중심으로 수렴하는 입자
                    emitVoxelCube(vc, mat, tmp, bx, byBase, bz, size, size * 0.8f, size, rgb, a3);
                    float inward = 0.3f + 0.45f * headT;
                    emitVoxelCube(vc, mat, tmp, quantize(Mth.lerp(inward, bx, cx), 0.0625f), quantize(Mth.lerp(inward, byBase, cy), 0.0625f), quantize(Mth.lerp(inward, bz, cz), 0.0625f),
                            size * 0.45f, size * 0.45f, size * 0.45f, accentRgb, Math.round(a3 * 0.8f));
                }
                case 9 -> { // 물방울 + 아래로 떨어지는 방울
                    emitPixelDroplet3D(vc, mat, tmp, bx, byBase, bz, size, (i & 1) == 0 ? coreRgb : trailRgb, accentRgb, a3, muzzleSalt + i);
                    float fall = 0.35f + 0.55f * headT * (1.0f + taper);
                    emitVoxelCube(vc, mat, tmp, bx, quantize(byBase - fall, 0.0625f), bz, size * 0.42f, size * 0.3f, size * 0.42f, accentRgb, Math.round(a3 * 0.7f));
                }
                case 10 -> { // 위상차 나선 가닥
                    int strands = Math.max(1, Math.min(3, prof.arms()));
                    for (int s = 0; s < strands; s++) {
                        float phase = t * 9.0f + headT * 6.0f + s * 2.094f;
                        float off = 0.10f + 0.05f * prof.scale();
                        float sx2 = bx + Mth.cos(phase) * off, sz2 = bz + Mth.sin(phase * 1.3f) * off, sy2 = byBase + Mth.sin(phase) * off;
                        emitVoxelCube(vc, mat, tmp, quantize(sx2, 0.0625f), quantize(sy2, 0.0625f), quantize(sz2, 0.0625f), size * 0.7f, size * 0.7f, size * 0.7f, s == 0 ? rgb : accentRgb, Math.round(a3 * 0.85f));
                    }
                }
                case 11 -> { // 지그재그
                    float jag = jg * (((i & 1) == 0) ? 1.0f : -1.0f) * (0.6f + 0.6f * pixelHash(muzzleSalt, i));
                    float jx = bx + sx * jag, jy = byBase + sy * jag + uy0 * jag * 0.6f, jz = bz + sz * jag;
                    emitVoxelCube(vc, mat, tmp, quantize(jx, 0.0625f), quantize(jy, 0.0625f), quantize(jz, 0.0625f), size * (0.7f + 0.5f * pixelHash(i, muzzleSalt)), size * 0.75f, size * 0.85f,
                            Math.abs(beh) < 0.05f ? accentRgb : (((i & 1) == 0) ? coreRgb : trailRgb), a3);
                    if ((i & 3) == 0) emitVoxelCube(vc, mat, tmp, quantize(bx + sx * jag * 1.8f, 0.0625f), quantize(byBase + sy * jag * 1.8f, 0.0625f), quantize(bz + sz * jag * 1.8f, 0.0625f), size * 0.3f, size * 0.3f, size * 0.3f, accentRgb, Math.round(a3 * 0.6f));
                }
                case 12 -> { // 중심 코어 + 아래로 떨어지는 불티
                    float flameScale = prof.scale() * 1.15f;
                    emitVoxelCube(vc, mat, tmp, bx, quantize(byBase + 0.05f, 0.0625f), bz, size * flameScale, size * flameScale * 0.8f, size * flameScale, (i & 1) == 0 ? coreRgb : trailRgb, a3);
                    for (int em = 0; em < 2; em++) {
                        float fall = 0.3f + 0.55f * headT * (0.5f + pixelHash(i, em * 7));
                        emitVoxelCube(vc, mat, tmp, quantize(bx + (pixelHash(i + em, 3) - 0.5f) * 0.35f, 0.0625f), quantize(byBase - fall, 0.0625f), quantize(bz + (pixelHash(i + em, 9) - 0.5f) * 0.35f, 0.0625f),
                                size * 0.26f, size * 0.26f, size * 0.26f, accentRgb, Math.round(a3 * 0.65f));
                    }
                }
                case 13 -> { // 중심으로 모이는 픽셀 라인
                    float conv = 1.0f - 0.62f * headT;
                    float tx = cx + ex * r2 * conv, ytx = cy + ey * r2 * conv + dr * headT, tz = cz + ez * r2 * conv;
                    emitSteppedVoxelLine(vc, mat, tmp, bx, byBase, bz, tx, ytx, tz, squareSize * 0.6f, (i & 1) == 0 ? accentRgb : coreRgb, accentRgb, a3);
                }
                case 20 -> { // 돌아가는 픽셀 꽃잎
                    float bloom = 0.4f + 0.9f * headT;
                    for (int p2 = 0; p2 < Math.max(3, prof.arms()); p2++) {
                        float pa = p2 * 2.094f + t * 2.0f;
                        float pr = 0.10f + 0.16f * bloom;
                        float ppx = bx + Mth.cos(pa) * pr, ppz = bz + Mth.sin(pa) * pr, ppy = byBase + 0.10f * bloom;
                        emitVoxelCube(vc, mat, tmp, quantize(ppx, 0.0625f), quantize(ppy + dr * headT * t, 0.0625f), quantize(ppz, 0.0625f), size * 0.62f, size * 0.9f, size * 0.62f,
                                p2 == 0 ? accentRgb : ((p2 & 1) == 0 ? coreRgb : accentRgb), Math.round(a3 * 0.9f));
                    }
                }
                case 21 -> { // 흔들리며 떠오르는 잎
                    float lift = prof.rise() * headT * (0.6f + 0.8f * pixelHash(i, 5));
                    emitVoxelCube(vc, mat, tmp, quantize(bx + 0.12f * Mth.sin(headT * 5.0f + i), 0.0625f), quantize(byBase + lift, 0.0625f), quantize(bz + 0.12f * Mth.cos(headT * 4.0f + i), 0.0625f),
                            size * 0.55f, size * 0.55f, size * 0.55f, (i & 1) == 0 ? coreRgb : accentRgb, Math.round(a3 * (1.0f - 0.35f * headT)));
                }
                default -> { // 기본: 호 + 안쪽/바깥 보조 큐브
                    emitVoxelCube(vc, mat, tmp, bx, byBase, bz, size, size * (0.78f + 0.3f * pixelHash(muzzleSalt + 3, i)), size, rgb, a3);
                    if (taper > 0.45f) {
                        float sx2 = quantize(cx + ex * (r2 - squareSize * 2.2f), 0.0625f);
                        float sy2 = quantize(cy + ey * (r2 - squareSize * 2.2f) + dr * headT * t, 0.0625f);
                        float sz2 = quantize(cz + ez * (r2 - squareSize * 2.2f), 0.0625f);
                        emitVoxelCube(vc, mat, tmp, sx2, sy2, sz2, size * 0.72f, size * 0.72f, size * 0.72f, trailRgb, Math.round(a3 * 0.8f));
                        if ((i & 1) == 0) {
                            emitVoxelCube(vc, mat, tmp, quantize(cx + ex * (r2 + squareSize * 1.4f), 0.03125f), quantize(cy + ey * (r2 + squareSize * 1.4f) + dr * headT * t, 0.03125f), quantize(cz + ez * (r2 + squareSize * 1.4f), 0.03125f),
                                    size * 0.32f, size * 0.26f, size * 0.32f, accentRgb, Math.round(a3 * 0.55f));
                        }
                    }
                }
            }
        }
    }

    /**
     * 1/16 block grid for impact and beam positions.
     */
    private static final float VOXEL_SNAP = 1f / 16f;

    /**
     * Beam from the instance position to its target point, both relative to the camera.
     */
    private static void renderVoxelBeamOrSiphon(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
            Vec3 cam, VfxInstance inst, float t) {
        float x0 = (float) (inst.x - cam.x);
        float y0 = (float) (inst.y - cam.y);
        float z0 = (float) (inst.z - cam.z);
        float x1 = (float) (inst.tx - cam.x);
        float y1 = (float) (inst.ty - cam.y);
        float z1 = (float) (inst.tz - cam.z);
        // Alpha 240, fading linearly to 0 over life.
        int alpha = Math.round(240f * (1f - t));
        int pRgb = inst.primary();
        int sRgb = inst.secondary();
        int aRgb = inst.highlight();
        // The salt changes with age, so hashed details re-roll every tick.
        int salt = (int) (inst.seed & 0x7fffffffL) + inst.age * 17;

        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Degenerate beams draw nothing.
        if (len < 0.001f) {
            return;
        }
        float nx = dx / len;
        float ny = dy / len;
        float nz = dz / len;
        // Horizontal perpendicular; vertical beams fall back to +x.
        float px = -nz;
        float pz = nx;
        float pl = Mth.sqrt(px * px + pz * pz);
        if (pl < 0.001f) {
            px = 1f;
            pz = 0f;
            pl = 1f;
        }
        px /= pl;
        pz /= pl;
        // The effect's motion shape picks the beam style; shapes without a case use a tapering
        // line with a cross at the end.
        int shape = WeaponVfxMotion.of(inst.effect).shape();

        switch (shape) {
            // Shape 6: 17 nodes of alternating colour with a short spike up and sideways on every
            // other node.
            case 6 -> {
                int nodes = 16;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float bx = Mth.lerp(u, x0, x1);
                    float by = Mth.lerp(u, y0, y1);
                    float bz = Mth.lerp(u, z0, z1);
                    emitVoxelCube(vc, mat, tmp, quantize(bx, VOXEL_SNAP), quantize(by, VOXEL_SNAP), quantize(bz, VOXEL_SNAP),
                            0.036f, 0.036f, 0.036f, ((i & 1) == 0) ? pRgb : sRgb, Math.round(alpha * 0.9f));
                    if ((i & 1) == 0) {
                        float spike = 0.22f;
                        emitSteppedVoxelLine(vc, mat, tmp, bx, by, bz, bx + px * spike, by + 0.16f, bz + pz * spike,
                                0.024f, aRgb, sRgb, Math.round(alpha * 0.7f));
                    }
                }
            }
            // Shape 7: 31 nodes wobbling sideways with a travelling sine, plus a smaller mirrored
            // accent strand.
            case 7 -> {
                int nodes = 30;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float wob = Mth.sin(u * 9.0f - inst.age * 0.35f) * 0.16f;
                    emitVoxelCube(vc, mat, tmp, quantize(Mth.lerp(u, x0, x1) + px * wob, VOXEL_SNAP), quantize(Mth.lerp(u, y0, y1) + wob * 0.7f, VOXEL_SNAP),
                            quantize(Mth.lerp(u, z0, z1) + pz * wob, VOXEL_SNAP), 0.034f, 0.03f, 0.034f,
                            ((i & 1) == 0) ? pRgb : sRgb, Math.round(alpha * (0.95f - 0.4f * u)));
                    emitVoxelCube(vc, mat, tmp, quantize(Mth.lerp(u, x0, x1) - px * wob * 0.8f, VOXEL_SNAP), quantize(Mth.lerp(u, y0, y1) - wob * 0.5f + 0.05f, VOXEL_SNAP),
                            quantize(Mth.lerp(u, z0, z1) - pz * wob * 0.8f, VOXEL_SNAP), 0.024f, 0.024f, 0.024f,
                            aRgb, Math.round(alpha * 0.5f));
                }
            }
            // Shape 8: a spiral that narrows toward the target and as the beam ages.
            case 8 -> {
                int nodes = 26;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float ang = u * 10f + inst.age * 0.55f;
                    float rad = 0.55f * (1f - 0.65f * u) * (1f - 0.3f * t);
                    emitVoxelCube(vc, mat, tmp, quantize(Mth.lerp(u, x0, x1) + px * Mth.cos(ang) * rad, VOXEL_SNAP), quantize(Mth.lerp(u, y0, y1) + Mth.sin(ang) * rad, VOXEL_SNAP),
                            quantize(Mth.lerp(u, z0, z1) + pz * Mth.cos(ang) * rad, VOXEL_SNAP), 0.038f * (1.2f - 0.7f * u),
                            0.038f, 0.038f, ((i & 1) == 0) ? pRgb : sRgb, Math.round(alpha * (0.45f + 0.55f * u)));
                }
            }
            // Shape 9: a thin line with droplets hanging below every other node, lower further
            // along.
            case 9 -> {
                int nodes = 18;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float bx = Mth.lerp(u, x0, x1);
                    float by = Mth.lerp(u, y0, y1);
                    float bz = Mth.lerp(u, z0, z1);
                    emitVoxelCube(vc, mat, tmp, quantize(bx, VOXEL_SNAP), quantize(by, VOXEL_SNAP), quantize(bz, VOXEL_SNAP),
                            0.028f, 0.028f, 0.028f, pRgb, Math.round(alpha * 0.85f));
                    if ((i & 1) == 0) {
                        float fall = 0.18f + 0.5f * u * (0.6f + pixelHash(salt, i));
                        emitPixelDroplet3D(vc, mat, tmp, quantize(bx, VOXEL_SNAP), quantize(by - fall, VOXEL_SNAP),
                                quantize(bz, VOXEL_SNAP), 0.026f, sRgb, aRgb, Math.round(alpha * 0.7f), salt + i);
                    }
                }
            }
            // Shape 10: a double helix of 31 nodes per arm on a finer 1/32 grid.
            case 10 -> {
                int nodes = 30;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float ang = u * 14f + inst.age * 0.7f;
                    for (int arm = 0; arm < 2; arm++) {
                        float a2 = ang + arm * Mth.PI;
                        float rad = 0.30f + 0.12f * Mth.sin(u * 6f);
                        emitVoxelCube(vc, mat, tmp,
                                quantize(Mth.lerp(u, x0, x1) + px * Mth.cos(a2) * rad, VOXEL_SNAP / 2f),
                                quantize(Mth.lerp(u, y0, y1) + Mth.sin(a2) * rad, VOXEL_SNAP / 2f),
                                quantize(Mth.lerp(u, z0, z1) + pz * Mth.cos(a2) * rad, VOXEL_SNAP / 2f),
                                0.030f, 0.030f, 0.030f, (arm == 0) ? pRgb : sRgb, Math.round(alpha * (0.9f - 0.35f * u)));
                    }
                }
            }
            // Shape 11: a main bolt plus two side bolts offset 0.28 sideways; seeds change with
            // age so the bolts flicker.
            case 11 -> {
                emitVoxelLightning(vc, mat, tmp, x0, y0, z0, x1, y1, z1, 11, 0.30f, inst.seed + inst.age / 2, aRgb, pRgb, alpha, 0.036f);
                for (int b = 0; b < 2; b++) {
                    float off = (b == 0 ? 1f : -1f) * 0.28f;
                    emitVoxelLightning(vc, mat, tmp, x0 + px * off, y0, z0 + pz * off,
                            x1 + px * off, y1, z1 + pz * off, 7, 0.22f, inst.seed + b * 41L + inst.age, sRgb, pRgb,
                            Math.round(alpha * 0.7f), 0.026f);
                }
            }
            // Shape 13: three pairs of slanted lines at the quarter points.
            case 13 -> {
                for (int jaw = 0; jaw < 3; jaw++) {
                    float u = 0.25f + jaw * 0.25f;
                    float bx = Mth.lerp(u, x0, x1);
                    float by = Mth.lerp(u, y0, y1);
                    float bz = Mth.lerp(u, z0, z1);
                    for (int side = -1; side <= 1; side += 2) {
                        emitSteppedVoxelLine(vc, mat, tmp, bx + px * 0.22f * side, by + 0.20f, bz + pz * 0.22f * side,
                                bx + px * 0.05f * side, by - 0.10f, bz + pz * 0.05f * side, 0.030f,
                                ((jaw & 1) == 0) ? pRgb : sRgb, aRgb, alpha);
                    }
                }
            }
            case 17 -> {
                emitSteppedVoxelLine(vc, mat, tmp, x0, y0, z0, x1, y1, z1, 0.075f, aRgb, pRgb, alpha);
                emitSteppedVoxelLine(vc, mat, tmp, x0, y0 + 0.12f, z0, x1, y1 + 0.12f, z1, 0.040f, pRgb, sRgb,
                        Math.round(alpha * 0.6f));
            }
            default -> {
                emitSteppedVoxelLine(vc, mat, tmp, x0, y0, z0, x1, y1, z1, 0.036f * (1f - t * 0.45f), aRgb, pRgb, alpha);
                emitPixelCross3D(vc, mat, tmp, x1, y1, z1, VOXEL_SNAP, Math.min(4, 2 + inst.intensity / 4), aRgb, sRgb, alpha);
            }
        }
    }

    private static float fadeCurve(float x, float from, float to) {
        // A degenerate range acts as a step at the 'to' value.
        if (to <= from) {
            return x >= to ? 1.0f : 0.0f;
        }
        float u = Mth.clamp((x - from) / (to - from), 0.0f, 1.0f);
        // Smoothstep; example: 0.025 on the range 0..0.05 gives 0.5.
        return u * u * (3.0f - 2.0f * u);
    }

    private static void renderVoxelImpact(VertexConsumer vc, Matrix4f mat, Vector3f tmp, Vec3 cam,
            VfxInstance inst, float t, VertexConsumer lightBody) {
        // Centre snapped to the 1/16 grid.
        float cx = quantize((float) (inst.x - cam.x), VOXEL_SNAP);
        float cy = quantize((float) (inst.y - cam.y), VOXEL_SNAP);
        float cz = quantize((float) (inst.z - cam.z), VOXEL_SNAP);
        // Alpha fades with life, eases in over the first 5% and out over the last 10%; example t
        // 0.5 gives 240 × 0.5 = 120.
        int fadeA = Math.round(240f * (1f - t) * fadeCurve(t, 0f, 0.05f) * (1f - fadeCurve(t, 0.9f, 1f)));
        // A chained miasma follows its host's age instead of its own lifetime, then fades out once ended.
        if (inst.effect == WeaponVisualEffectId.MIASMA_SHROUD && inst.miasmaChainId >= 0) {
            if (inst.miasmaEndAge >= 0) {
                // An ended chain fades over 20 ticks while t moves from 0.86 to 1.
                float endT = Mth.clamp((inst.age - inst.miasmaEndAge) / 20f, 0f, 1f);
                t = 0.86f + 0.14f * endT;
                fadeA = Math.round(240f * (1f - endT));
            } else {
                // A live chain shows progress from its chained age, capped at 0.85, at full alpha.
                t = Math.min(0.85f, inst.miasmaHostAge / 120f);
                fadeA = 240;
            }
        }
        // palette returns core, glow and accent, eased over frames when there is no palette mask.
        int[] pal = palette(inst.effect, inst.variant(), inst.paletteMask);
        int pRgb = pal[0];
        int sRgb = pal[1];
        int aRgb = pal[2];
        WeaponVfxMotion.Profile motion = WeaponVfxMotion.of(inst.effect);
        // The salt varies with age and effect, so hash details re-roll each tick.
        int mSalt = (int) (inst.seed & 0x7fffffffL) + inst.age * 31 + inst.effect.ordinal() * 613;
        ImpactView iv = new ImpactView(vc, mat, tmp, cx, cy, cz, inst, t, pRgb, sRgb, aRgb, motion, mSalt, fadeA);
        // The element picks the renderer; most hand off to a signature renderer.
        switch (inst.effect.element()) {
            case WATER -> impactWater(iv);
            case WIND -> impactWindElement(iv);
            case FIRE -> impactFire(iv);
            case THUNDER -> impactThunder(iv);
            case LIGHT -> impactLight(iv, lightBody);
            case WOOD -> impactWood(iv);
            case EARTH -> impactEarth(iv);
            case METAL -> impactMetal(iv);
            case POISON -> impactPoison(iv);
            case SHADOW -> impactShadow(iv);
            case VOID -> impactVoid(iv);
            case BLOOD -> impactBlood(iv);
            case CHAOS -> impactChaos(iv);
            default -> {
            }
        }
    }

    /**
     * How far inward the molten wave's origin moves when the attacker stood within 3 blocks.
     */
    private static float fireWaveOriginShift(VfxInstance inst) {
        double dx = inst.tx - inst.x;
        double dz = inst.tz - inst.z;
        float attackerDistance = (float) Math.sqrt(dx * dx + dz * dz);
        // Example: attacker 1 block away gives a shift of 2; 3 or more blocks gives 0.
        return Math.max(0.0f, 3.0f - attackerDistance);
    }

    /** Everything a single impact effect needs, pre-bound for the element renderers. */
    private record ImpactView(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
            VfxInstance inst, float t, int pRgb, int sRgb, int aRgb,
            WeaponVfxMotion.Profile m, int salt, int fadeA) {
        /**
         * Base scale 1; instance scaling happens at vertex level through mobScale.
         */
        float S() { return 1.0f; }
        int age() { return inst.age; }
        /**
         * Example t 0.5: easeOut 0.75, easeIn 0.25.
         */
        float easeOut() { return 1f - (1f - t) * (1f - t); }
        float easeIn() { return t * t; }
        float hash(int a) { return pixelHash(salt, a); }
        /**
         * The darker of primary and secondary, mixed 30% toward primary and darkened to 52%.
         */
        int deep() {
            int darker = luminanceRgb(pRgb) <= luminanceRgb(sRgb) ? pRgb : sRgb;
            return shadeRgb(mixRgb(darker, pRgb, 0.30f), 0.52f);
        }
        /**
         * The brighter one, mixed 35% toward the accent and brightened 8%.
         */
        int high() {
            int brighter = luminanceRgb(pRgb) >= luminanceRgb(sRgb) ? pRgb : sRgb;
            return shadeRgb(mixRgb(brighter, aRgb, 0.35f), 1.08f);
        }
        int tip() { return aRgb; }
        /**
         * Four-stop ramp deep → primary → high → tip.
         */
        int grad(float u) { return rampRgb(u, deep(), pRgb, high(), tip()); }
        /**
         * Adds ±4.5% brightness jitter keyed by the salt offset.
         */
        int grad(float u, int saltOffset) { return jitterRgb(grad(u), salt + saltOffset, 0.045f); }
        /**
         * Facing from yaw; yaw 0 gives +Z.
         */
        float dirX() { return Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD); }
        float dirZ() { return Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD); }
        float yawRad() { return -inst.yawDeg * Mth.DEG_TO_RAD; }

        void cube(float x, float y, float z, float s, int rgb, int a) {
            box(x, y, z, s, s, s, rgb, a);
        }

        /**
         * Box snapped to the 1/16 grid.
         */
        void box(float x, float y, float z, float hx, float hy, float hz, int rgb, int a) {
            emitVoxelCube(vc, mat, tmp, quantize(x, VOXEL_SNAP), quantize(y, VOXEL_SNAP), quantize(z, VOXEL_SNAP),
                    hx, hy, hz, rgb, a);
        }

        void rot(float x, float y, float z, float hx, float hy, float hz, float yaw, float pitch, float roll,
                int rgb, int a) {
            emitVoxelBoxRotated(vc, mat, tmp, quantize(x, VOXEL_SNAP), quantize(y, VOXEL_SNAP), quantize(z, VOXEL_SNAP),
                    hx, hy, hz, yaw, pitch, roll, rgb, a);
        }

        void line(float x0, float y0, float z0, float x1, float y1, float z1, float hs, int core, int outer, int a) {
            emitSteppedVoxelLine(vc, mat, tmp, x0, y0, z0, x1, y1, z1, hs, core, outer, a);
        }

        /** y is the ring's height above the impact centre. */
        void ring(float y, float radius, int rgbA, int rgbB, int a, int style) {
            emitPixelRing3D(vc, mat, tmp, cx, cy + y, cz, radius, rgbA, rgbB, a, style);
        }

        void shard(float x, float y, float z, float length, float half, float dx, float dy, float dz, int rgb, int tip, int a, int s) {
            emitPixelShard3D(vc, mat, tmp, x, y, z, length, half, dx, dy, dz, rgb, tip, a, s);
        }

        void tendril(float x0, float y0, float z0, float x1, float y1, float z1, float bow, int segments, float half, int rgb, int tip, int a) {
            emitPixelTendril3D(vc, mat, tmp, x0, y0, z0, x1, y1, z1, bow, segments, half, rgb, tip, a, salt);
        }

        void wave(float x, float y, float z, float radius, float height, float curl, int deep, int foam, int a) {
            emitPixelWave3D(vc, mat, tmp, x, y, z, radius, height, yawRad(), curl, t, pRgb, deep, foam, a, salt);
        }

        void lick(float x, float y, float z, float height, float baseHalf, float sway, float phase, int tip, int a) {
            emitPixelFlameLick3D(vc, mat, tmp, x, y, z, height, baseHalf, sway, phase, pRgb, tip, a, salt);
        }

        void bolt(float x0, float y0, float z0, float x1, float y1, float z1, int nodes, float jitter, int core, int glow, int a, float hs) {
            // Seed from the salt and age, so the bolt shape changes each tick.
            long sd = salt * 2654435761L + inst.age * 7919L;
            emitVoxelLightning(vc, mat, tmp, x0, y0, z0, x1, y1, z1, nodes, jitter, sd, core, glow, a, hs);
        }

        void drop(float x, float y, float z, float step, int body, int light, int a, int idx) {
            emitPixelDroplet3D(vc, mat, tmp, quantize(x, VOXEL_SNAP), quantize(y, VOXEL_SNAP), quantize(z, VOXEL_SNAP),
                    step, body, light, a, salt + idx);
        }

        void rocks(float x, float y, float z, float step, int count, int crust, int glow, int hot, int a) {
            emitPixelRockCluster3D(vc, mat, tmp, x, y, z, step, count, crust, glow, hot, a, salt);
        }

        void cross(int arms, int core, int tip, int a) {
            emitPixelCross3D(vc, mat, tmp, cx, cy, cz, VOXEL_SNAP, arms, core, tip, a);
        }

        /** Emits a voxel sculpt, capped by the remaining cube budget. */
        int sculpt(int shape, float radius, float alphaMul) {
            // Orb, burst and twister sculpts spin with age.
            boolean spin = shape == 1 || shape == 6 || shape == 5;
            // Budget 280 to 1600 cubes, based on what is left of 7000 since the last flush.
            return emitVoxelSculpt(vc, mat, tmp, shape, cx, cy, cz, radius * S(),
                    yawRad() + (spin ? inst.age * 0.045f : 0f), t, deep(), pRgb, high(), tip(), salt,
                    Math.round(fadeA() * alphaMul), Math.min(1600, Math.max(280, 7000 - cubesSinceFlush)));
        }

        void cage(float half, float yaw, float pitch, float roll, int edge, int node, int a) {
            emitPixelHoloCage3D(vc, mat, tmp, cx, cy, cz, half, yaw, pitch, roll, edge, node, a, salt);
        }

        void holoSphere(float radius, float yaw, int ring, int accent, int a) {
            emitPixelHoloSphere3D(vc, mat, tmp, cx, cy, cz, radius, yaw, ring, accent, a, salt);
        }

        void holoDisc(float radius, int rgbA, int rgbB, int a) {
            emitPixelHoloDisc3D(vc, mat, tmp, cx, cy, cz, radius, yawRad(), 1.35f, rgbA, rgbB, a, salt);
        }

        void slash(float radius, float baseHalf, float sweepDeg, int core, int trail, int accent, int a) {
            emitMotionSlash(vc, mat, tmp, cx, cy, cz, inst.yawDeg, inst.pitchDeg, inst.tiltRad,
                    radius * S(), baseHalf, sweepDeg, t, core, trail, accent, a, m, salt, inst.effect.ordinal());
        }

        /** A single cube thrown from the impact centre along a gravity arc. */
        void lob(float vx, float vy, float vz, float s, int rgb, int a) {
            // Ballistic path; example: vy 1 at t 1 gives time 0.9 and height 0.9 − 0.5 × 4.6 ×
            // 0.81 ≈ −0.963.
            float time = t * 0.9f;
            float g = 4.6f;
            cube(cx + vx * time * S(), cy + (vy * time - 0.5f * g * time * time) * S(),
                    cz + vz * time * S(), s, rgb, a);
        }
    }

    private static void impactFire(ImpactView v) {
        // Fire effects with a signature are drawn by FireSignatureVfx.
        int signature = switch (v.inst().effect) {
            case MOLTEN_FIRE_WAVE -> 0;
            case SOUL_FIRE_CRESCENT -> 1;
            case BRIMSTONE_METEOR -> 2;
            default -> -1;
        };
        // Signature fire effects hand off to FireSignatureVfx with the voxel pulse off, restored
        // in finally.
        if (signature >= 0) {
            int fireSalt = (int)(v.inst().seed & 0x7fffffffL);
            // The wave and crescent signatures run against the impact direction.
            boolean forwardSignature = signature == 0 || signature == 1;
            // Wave and crescent run against the facing, the meteor along it.
            float fdx = forwardSignature ? -v.dirX() : v.dirX();
            float fdz = forwardSignature ? -v.dirZ() : v.dirZ();
            // Only the wave shifts its origin, both for world lookups and the drawn centre.
            float originShift = signature == 0
                    ? fireWaveOriginShift(v.inst()) : 0.0f;
            boolean pulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                FireSignatureVfx.render(Minecraft.getInstance().level, v.inst().x + fdx * originShift,
                        v.inst().y, v.inst().z + fdz * originShift, v.vc(), v.mat(),
                        v.tmp(), v.cx() + fdx * originShift, v.cy(), v.cz() + fdz * originShift,
                        v.t(), fdx, fdz,
                        signature,
                        v.S(), signature == 0 ? 1.0f : v.inst().sizeScale,
                        v.fadeA(), fireSalt);
            } finally {
                voxelPulseEnabled = pulse;
            }
            return;
        }
        if (v.inst().effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE) {
            impactMoltenFireWave(v);
            return;
        }
        float t = v.t(); float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // Flame licks rooted to the ground around the impact point.
        int licks = Mth.clamp(v.m().arms() + 2, 4, 8);
        // Flame licks rise over life.
        float rise = 0.45f + 1.7f * v.easeOut();
        // Column sculpt under the licks.
        v.sculpt(4, 0.80f + 0.55f * v.easeOut(), 0.94f);
        for (int i = 0; i < licks; i++) {
            // Evenly spaced licks with hashed angle jitter.
            float ang = (float)i * (float)(6.283185307179586 / licks) + v.hash(i * 13) * 0.55f;
            float rr = (0.16f + 0.52f * v.hash(i * 7)) * S;
            float h = (0.55f + 0.95f * v.hash(i * 29)) * rise * S;
            float lx = v.cx() + Mth.cos(ang) * rr;
            float lz = v.cz() + Mth.sin(ang) * rr;
            float w = (0.052f + 0.014f * v.hash(i * 5)) * S;
            float d = (0.10f + 0.09f * v.hash(i * 11)) * S;
            v.lick(lx, v.cy() - 0.42f, lz, h, w, d, v.age() * 0.5f + i * 1.7f,
                    v.aRgb(), Math.round(v.fadeA() * (0.9f - 0.2f * t)));
        }
        // Ground ring growing with easeOut.
        v.ring(-0.46f, (0.32f + 1.4f * v.easeOut()) * S, v.pRgb(), v.sRgb(),
                Math.round(v.fadeA() * 0.72f), 1);
        // Sparks lobbed outward from the impact.
        for (int s = 0; s < 10; s++) {
            // Ten sparks lobbed outward on hashed arcs.
            float ang = s * 0.628f + v.hash(s) * 0.6f;
            float rr = (0.55f + 1.05f * v.hash(s * 31)) * S;
            float hop = 1.3f + 0.9f * v.hash(s * 17);
            v.lob(Mth.cos(ang) * rr, hop, Mth.sin(ang) * rr,
                    0.022f + 0.016f * v.hash(s * 5),
                    (s & 1) == 0 ? v.aRgb() : (s % 3 == 0 ? v.pRgb() : v.sRgb()),
                    Math.round(v.fadeA() * (0.55f + 0.4f * v.hash(s * 3))));
        }
        // Element accents: Brimstone = falling rocks; Soul Fire = orbiting flames.
        if (fx == WeaponVisualEffectId.BRIMSTONE_METEOR) {
            for (int r = 0; r < 2; r++) {
                // Rocks fall 3.6 blocks over the first part of life, the second one later.
                float dropT = Mth.clamp(t * 1.45f - r * 0.2f, 0.0f, 1.0f);
                float hh = v.cy() + (1.0f - dropT) * 3.6f * S;
                v.rocks(v.cx() + (r - 0.5f) * 0.55f * S, hh,
                        v.cz() + (r * 0.35f - 0.17f) * S, 0.055f * S, 5, v.sRgb(), v.pRgb(), v.aRgb(), v.fadeA());
            }
        } else if (fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
            // Three small orbiting flames of three boxes each.
            for (int c = 0; c < 3; c++) {
                float ang = v.age() * 0.30f + c * 2.1f;
                float rr = (0.55f + 0.35f * c) * S * (0.6f + 0.5f * t);
                for (int q = 0; q < 3; q++) {
                    float u = q / 2.0f;
                    v.rot(v.cx() + Mth.cos(ang + u) * rr, v.cy() + 0.15f + u * 0.45f * S,
                            v.cz() + Mth.sin(ang + u) * rr,
                            0.04f * S * (1.0f - 0.3f * u), 0.055f * S, 0.03f * S,
                            ang, u * 0.8f, ang * 0.5f, (c == 0) ? v.aRgb() : v.aRgb(),
                            Math.round(v.fadeA() * (1.0f - 0.3f * u)));
                }
            }
        }
    }

    // Molten Fire Wave: a travelling sculpted wave over a crust of ground tiles, throwing
    // molten droplets that splat on the ground.
    private static void impactMoltenFireWave(ImpactView v) {
        // Molten wave: a sculpted travelling wave over ground tiles, throwing droplets that splat
        // on the ground.
        float t = v.t(), S = v.S();
        // Smoothstep phases of the wave.
        float rise = Mth.clamp(t / 0.48f, 0f, 1f); rise = rise * rise * (3f - 2f * rise);
        // Curl runs from t 0.24 to 0.68 and the crash from 0.68 to 1, each smoothstepped.
        float curl = Mth.clamp((t - 0.24f) / 0.44f, 0f, 1f); curl = curl * curl * (3f - 2f * curl);
        float crash = Mth.clamp((t - 0.68f) / 0.32f, 0f, 1f); crash = crash * crash * (3f - 2f * crash);
        // Envelope: the wave emerges from the ground and sinks back into it.
        float open = Mth.clamp(t / 0.18f, 0f, 1f); open = open * open * (3f - 2f * open);
        float sink = Mth.clamp((t - 0.76f) / 0.24f, 0f, 1f); sink = sink * sink * (3f - 2f * sink);
        // Example t 0.5: open 1, sink 0, present 1; t 0.88: sink 0.5, present 0.5.
        float present = open * (1f - sink);
        int a = Math.round(v.fadeA() * present);
        // The wave sits up to 1.9 blocks lower while opening and sinking.
        float descend = -(1f - open + sink) * 1.90f * S;
        // The wave centre travels from −0.30 to 1.15 along the facing.
        float progress = (-0.30f + 1.45f * v.easeOut()) * S;
        float centerX = v.cx() + v.dirX() * progress, centerZ = v.cz() + v.dirZ() * progress;
        float lateralX = v.dirZ(), lateralZ = -v.dirX();
        float hwIn = (1.12f + 0.18f * rise) * S;
        emitVoxelSculpt(v.vc(), v.mat(), v.tmp(), 7,
                centerX, v.cy() + 0.20f * S + descend, centerZ,
                hwIn, v.yawRad(), t, v.deep(), v.pRgb(), v.high(), v.tip(), v.salt(),
                Math.round(a * 0.98f), 1100);
        // Ground crust: rows of tiles revealed one after another along the travel direction.
        float groundY = v.cy() - 0.48f * S + descend;
        // Six rows of seven tiles, each row appearing 0.055 later.
        for (int row = 0; row < 6; row++) {
            float reveal = Mth.clamp((t - row * 0.055f) / 0.20f, 0f, 1f);
            if (reveal <= 0f) continue;
            float along = (-0.42f + row * 0.30f + 0.20f * v.easeOut()) * S;
            for (int col = -3; col <= 3; col++) {
                float n = v.hash(row * 41 + col * 17 + 100);
                // Rows after the first two lose about 16% of their tiles by hash.
                if (n < 0.16f && row > 1) continue;
                float lateral = col * 0.245f * S;
                float gx = v.cx() + v.dirX() * along + lateralX * lateral;
                float gz = v.cz() + v.dirZ() * along + lateralZ * lateral;
                float gs = (0.105f + 0.025f * n) * S * reveal;
                int rgb = shadeRgb(v.sRgb(), 0.62f + 0.16f * n);
                v.rot(gx, groundY, gz, gs, 0.030f * S, gs * 0.90f, v.yawRad(), 0.0f, 0.0f,
                        rgb, Math.round(a * (0.72f + 0.20f * reveal)));
                if (((row + col) & 1) == 0) {
                    v.box(gx, groundY + 0.04f * S, gz, gs * 0.48f, 0.018f * S, gs * 0.62f,
                            n > 0.72f ? v.aRgb() : v.pRgb(), Math.round(a * 0.88f * reveal));
                }
            }
        }
        // Molten droplets thrown off the wave crest: ballistic flight, then a brief splat.
        float contactGround = v.cy() - 0.48f * S;
        // 35 droplets in 7 lanes and 5 bursts, each burst ignites 0.045 later.
        for (int shard = 0; shard < 35; shard++) {
            int lane = shard % 7 - 3, burst = shard / 7;
            float n = v.hash(shard * 37 + 300);
            float ignite = 0.24f + burst * 0.045f + n * 0.025f;
            float life = t - ignite;
            if (life < 0f) continue;
            // Launch point follows the wave crest as it was at launch time.
            float frontRise = Mth.clamp(ignite / 0.48f, 0f, 1f);
            frontRise = frontRise * frontRise * (3f - 2f * frontRise);
            float frontCurl = Mth.clamp((ignite - 0.24f) / 0.44f, 0f, 1f);
            frontCurl = frontCurl * frontCurl * (3f - 2f * frontCurl);
            float frontDepth = -0.30f + 1.45f * (1f - (1f - ignite) * (1f - ignite));
            frontDepth = frontDepth + 0.52f + 0.54f * frontCurl;
            float side = (lane * 0.24f + (v.hash(shard * 17 + 8) - 0.5f) * 0.04f) * S;
            float sx = v.cx() + v.dirX() * frontDepth * S + lateralX * side;
            float sy = v.cy() + (0.48f + 0.72f * frontRise) * S;
            float sz = v.cz() + v.dirZ() * frontDepth * S + lateralZ * side;
            float force = 0.72f + 0.62f * n;
            float vf = (1.0f + 1.25f * v.hash(shard * 41 + 11)) * force * S;
            float vy = (1.75f + 0.85f * v.hash(shard * 43 + 19)) * force * S;
            float vs = (lane * 0.055f + (v.hash(shard * 47 + 23) - 0.5f) * 0.28f) * S;
            float vx = v.dirX() * vf + lateralX * vs;
            float vz = v.dirZ() * vf + lateralZ * vs;
            float gravity = 6.6f * S;
            float time = life * 1.9f;
            // Time at which the droplet reaches the ground level.
            float hitTime = (vy + Mth.sqrt(vy * vy + 2f * gravity * (sy - contactGround))) / gravity;
            // After landing: a flat splat that spreads and fades over 0.16 time units.
            if (time >= hitTime) {
                float since = time - hitTime;
                if (since > 0.16f) continue;
                float px = sx + vx * hitTime;
                float pz = sz + vz * hitTime;
                float spread = 1.0f + since * 10.0f;
                float hs = (0.055f + 0.025f * n) * S * spread;
                int rgb = mixRgb(v.sRgb(), v.pRgb(), 0.45f + 0.3f * n);
                v.box(px, contactGround + 0.018f * S, pz, hs, 0.015f * S, hs * 0.75f, rgb,
                        Math.round(a * 0.55f * (1.0f - since / 0.16f)));
            } else {
                float breakup = Mth.clamp(life / 0.2f, 0f, 1f);
                float px = sx + vx * time;
                float py = sy + vy * time - 0.5f * gravity * time * time;
                float pz = sz + vz * time;
                float vyNow = vy - gravity * time;
                float speed = Mth.sqrt(vx * vx + vyNow * vyNow + vz * vz);
                float size = (0.04f + 0.022f * n + 0.03f * (1.0f - breakup)) * S;
                float heat = (1.0f - breakup) * (0.55f + 0.35f * n);
                int rgb = mixRgb(v.pRgb(), v.aRgb(), 0.15f + 0.65f * heat);
                if (breakup > 0.65f) {
                    rgb = mixRgb(rgb, v.sRgb(), (breakup - 0.65f) * 0.8f);
                }
                float pulse = 0.94f + 0.06f * Mth.sin(frameTimeSeconds * 3.0f + px * 2.1f + py * 3.7f + pz * 2.9f);
                rgb = shadeRgb(rgb, pulse);
                int alpha = Math.round(a * (0.5f + 0.42f * n) * (1.0f - 0.25f * breakup));
                // Orient the droplet along its velocity.
                float yaw = (float)Math.atan2(vx, vz);
                // Pitch is measured from +Y, so a droplet rising straight up has pitch 0.
                float pitch = (float)Math.acos(Mth.clamp(vyNow / Math.max(0.001f, speed), -1.0f, 1.0f));
                v.rot(px, py, pz, size, size * (1.05f + 0.25f * Math.abs(vyNow) / Math.max(0.01f, vy)),
                        size * 0.95f, yaw, pitch, 0.0f, rgb, alpha);
                // Trailing satellite blob behind the droplet.
                float invSpeed = 1.0f / Math.max(0.001f, speed);
                float separation = size * (0.55f + 1.45f * breakup);
                float satSize = size * (0.52f + 0.18f * n);
                int satRgb = mixRgb(rgb, v.sRgb(), 0.2f + 0.25f * breakup);
                v.cube(px - vx * invSpeed * separation, py - vyNow * invSpeed * separation,
                        pz - vz * invSpeed * separation, satSize, satRgb,
                        Math.round(alpha * (0.42f + 0.25f * (1.0f - breakup))));
                if (n > 0.58f && breakup > 0.3f) {
                    v.cube(px + lateralX * size * breakup * 1.4f, py + size * 0.35f,
                            pz + lateralZ * size * breakup * 1.4f, size * 0.38f, mixRgb(v.pRgb(), v.aRgb(), 0.3f),
                            Math.round(alpha * 0.32f));
                }
            }
        }
    }

    private static void impactWaterSignature(ImpactView v, int signature) {
        boolean previous = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Water signatures get the reversed facing.
            WaterSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(),
                    v.t(), -v.dirX(), -v.dirZ(), signature, v.fadeA(),
                    (int)(v.inst().seed & 0x7fffffffL));
        } finally {
            voxelPulseEnabled = previous;
        }
    }

    private static void impactWater(ImpactView v) {
        WeaponVisualEffectId water = v.inst().effect;
        if (water == WeaponVisualEffectId.HYDRO_TIDAL_SURGE) { impactWaterSignature(v, 0); return; }
        if (water == WeaponVisualEffectId.ABYSSAL_MAELSTROM) { impactWaterSignature(v, 1); return; }
        if (water == WeaponVisualEffectId.PERMAFROST_RIME) { impactWaterSignature(v, 2); return; }
        // Ice-named effects routed through the water channel fall back to the ice impact.
        String waterName = water == null ? "" : water.name();
        // Other effects with RIME, FROST or ICE in their names use the ice impact.
        if (waterName.contains("RIME") || waterName.contains("FROST") || waterName.contains("ICE")) {
            impactIce(v);
            return;
        }
        float t = v.t(), S = v.S();
        float surge = v.easeOut();
        boolean maelstrom = v.inst().effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
        // A tide wall sweeping across the impact point.
        v.sculpt(maelstrom ? 6 : 0, (1.30f + 0.30f * surge) * (maelstrom ? 0.80f : 1.0f), 0.96f);
        // The wave starts 1.35 blocks behind the impact (opposite the facing) and ends 0.75 past
        // it.
        float advance = (1.35f - 2.10f * surge) * S;
        // The maelstrom wave is 55% as tall.
        float h = (0.85f + 0.95f * surge) * (maelstrom ? 0.55f : 1.0f) * S;
        v.wave(v.cx() - v.dirX() * advance, v.cy() - 0.44f, v.cz() - v.dirZ() * advance,
                (0.85f + 0.90f * surge) * S, h, 0.90f,
                v.sRgb(), 0xF4FDFF, v.fadeA());
        if (!maelstrom && t < 0.78f) {
            // Foam cubes on the crest, drawn with flatter cube shading.
            float oldVeil = cubeVeil;
            float oldTex = cubeTex;
            float oldGloss = cubeGloss;
            cubeVeil = 0.94f;
            cubeTex = 0.015f;
            cubeGloss = 0.0f;
            try {
            int foamCount = 9;
            float foamFade = Mth.clamp(1.0f - t * 1.2f, 0.0f, 1.0f);
            for (int i = 0; i < foamCount; i++) {
                float fu = (float)i / (foamCount - 1) * 2.0f - 1.0f;
                float break_ = v.hash(61514 + i);
                float jitter = break_ - 0.5f;
                // Only foam slots 0, 4 and 8 are drawn, and each can be skipped by hash.
                if ((i & 3) != 0 || v.hash(2577 + i) < 0.25f) continue;
                float wx = v.cx() + fu * 0.82f * S - v.dirX() * advance;
                float wz = v.cz() + fu * 0.82f * S - v.dirZ() * advance;
                float wy = v.cy() - 0.44f + h * (0.58f + 0.18f * (1.0f - Math.abs(fu))) + jitter * 0.10f * S;
                float s = (0.040f + 0.020f * v.hash(i * 19)) * S;
                emitVoxelCube(v.vc(), v.mat(), v.tmp(), wx, wy, wz, s, s * (0.72f + 0.28f * v.hash(i * 7)), s,
                        0xF4FDFF, Math.round(v.fadeA() * foamFade * 0.90f));
            }
            } finally {
                // Shading state restored even if drawing throws.
                cubeVeil = oldVeil;
                cubeTex = oldTex;
                cubeGloss = oldGloss;
            }
        }
        // A second, lower wave running out along the impact direction.
        if (t > 0.32f) {
            // A second, lower wave runs out along the facing from t 0.32.
            float u = (t - 0.32f) / 0.68f;
            v.wave(v.cx() + v.dirX() * u * 1.15f * S, v.cy() - 0.44f,
                    v.cz() + v.dirZ() * u * 1.15f * S,
                    1.15f * (1.0f - 0.35f * u) * S, 0.75f * (1.0f - 0.55f * u) * S, 0.55f,
                    v.sRgb(), 0xF4FDFF, Math.round(v.fadeA() * (1.0f - 0.75f * u)));
        }
        // Expanding ground rings.
        for (int w = 0; w < 2; w++) {
            // Two rings, the second 0.22 behind.
            float wu = Mth.clamp(t * 1.15f - w * 0.22f, 0.0f, 1.0f);
            v.ring(-0.44f, (0.30f + 1.85f * wu) * S, (w == 0) ? v.pRgb() : v.aRgb(),
                    v.sRgb(), Math.round(v.fadeA() * (0.85f - 0.35f * w)), 0);
        }
        // Water drops arc out; the maelstrom adds a spiral vortex.
        for (int d = 0; d < 10; d++) {
            // Ten drops arc outward.
            float ang = d * 0.628f + v.hash(d * 11) * 0.35f;
            float rr = (0.60f + 1.30f * v.hash(d * 23)) * S * (0.7f + 0.5f * surge);
            float hop = 0.95f + 1.10f * v.hash(d * 37);
            v.lob(Mth.cos(ang) * rr, hop, Mth.sin(ang) * rr,
                    0.020f + 0.016f * v.hash(d * 13),
                    (d & 1) == 0 ? v.pRgb() : v.aRgb(),
                    Math.round(v.fadeA() * (0.9f - 0.35f * t)));
        }
        if (maelstrom) {
            // Maelstrom spiral: 20 boxes narrowing downward, spinning with age.
            float spinU = 0.35f + 0.10f * v.m().spin();
            for (int p = 0; p < 20; p++) {
                float pu = p / 20.0f;
                float ang = pu * 9.0f + v.age() * spinU;
                float rr = (1.55f - 1.25f * pu) * S;
                v.rot(v.cx() + Mth.cos(ang) * rr, v.cy() + 0.85f - pu * 1.35f * S,
                        v.cz() + Mth.sin(ang) * rr,
                        0.042f * (1.0f - 0.4f * pu) * S, 0.030f * S, 0.042f * (1.0f - 0.4f * pu) * S,
                        ang, pu * 0.75f, pu * 0.55f, (p & 1) == 0 ? v.pRgb() : v.aRgb(),
                        Math.round(v.fadeA() * (0.45f + 0.55f * pu)));
            }
        }
    }

    private static void impactIce(ImpactView v) {
        float t = v.t(), S = v.S();
        float grow = v.easeOut();
        // Shard sculpt grows with easeOut.
        v.sculpt(2, 0.90f + 0.45f * grow, 0.94f);
        // Ice spikes bursting up from the ground in all directions, with a side branch on every other spike.
        for (int s = 0; s < 7; s++) {
            // Seven spikes around the centre; every other one gets a side branch.
            float ang = s * 0.897f + v.hash(s) * 0.20f;
            float len = (0.45f + 1.60f * grow) * S;
            float lean = 0.25f + 0.55f * v.hash(s * 17);
            v.shard(v.cx(), v.cy() - 0.34f, v.cz(), len, 0.042f * S,
                    Mth.cos(ang), lean, Mth.sin(ang), v.pRgb(), v.aRgb(), v.fadeA(), v.salt() + s);
            if ((s & 1) == 0) {
                float ang2 = ang + 1.05f;
                v.shard(v.cx() + Mth.cos(ang) * len * 0.55f, v.cy() - 0.20f,
                        v.cz() + Mth.sin(ang) * len * 0.55f, len * 0.45f, 0.028f * S,
                        Mth.cos(ang2), 0.55f, Mth.sin(ang2), v.aRgb(), v.aRgb(),
                        Math.round(v.fadeA() * 0.8f), v.salt() + s * 7);
            }
        }
        v.ring(-0.45f, (0.30f + 1.3f * grow) * S, v.pRgb(), v.aRgb(), Math.round(v.fadeA() * 0.8f), 0);
        // Frost shards burst outward and shatter.
        if (t > 0.55f) {
            // From t 0.55 frost bits fly outward and shrink.
            float b = (t - 0.55f) / 0.45f;
            for (int k = 0; k < 12; k++) {
                float ang = k * 0.524f + v.hash(k * 7) * 0.5f;
                float rr = (0.45f + 1.35f * b) * S;
                v.rot(v.cx() + Mth.cos(ang) * rr, v.cy() - 0.1f + (v.hash(k * 13) - 0.4f) * 1.2f * b,
                        v.cz() + Mth.sin(ang) * rr, (0.034f - 0.020f * b) * S,
                        (0.026f - 0.014f * b) * S, (0.030f - 0.016f * b) * S, ang,
                        b * 2.2f + k, b * 1.7f, (k & 1) == 0 ? v.aRgb() : v.aRgb(),
                        Math.round(v.fadeA() * (1.0f - b)));
            }
        }
    }

    private static void impactThunderSignature(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Link count: the stored count when any; otherwise −1 for small arcs (scale below
            // 0.55), which never receive links, else 0.
            int links = v.inst().thunderLinkCount > 0 ? v.inst().thunderLinkCount : v.inst().sizeScale < 0.55F ? -1 : 0;
            ThunderSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), -v.dirX(), -v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL),
                    v.inst().thunderLinks, links);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactThunder(ImpactView v) {
        int signature = switch (v.inst().effect) {
            case CHAIN_VOLT_ARC -> 0;
            case MJOLNIR_HAMMERFALL -> 1;
            case STORMCALL_JUDGMENT -> 2;
            default -> -1;
        };
        if (signature >= 0) {
            impactThunderSignature(v, signature);
            return;
        }
        // Thunder effects without a signature use the older drawing.
        impactThunderLegacy(v);
    }

    private static void impactThunderLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // 闪电：闪烁脉冲 + 闪电叉 + 冲击波环 + 电弧碎片；arms 越多叉越多
        int flick = Math.round(v.fadeA() * (0.42F + 0.58F * Math.abs(Mth.sin(v.age() * 1.85F))));
        // Three to five forks.
        int forks = Mth.clamp(2 + v.m().arms(), 3, 5);
        // Burst sculpt behind the bolts.
        v.sculpt(5, 0.92F + 0.10F * t, 0.86F);
        // 从天而降的闪电叉 —— 自上空折线劈向目标
        for (int f = 0; f < forks; f++) {
            // Forks fall from 3.4 blocks above onto the impact.
            float ang = (float) f * (float) (6.283185307179586 / forks) + v.hash(f * 3) * 0.7F;
            float spread = (0.35F + 0.75F * v.hash(f * 11)) * S;
            v.bolt(v.cx() + Mth.cos(ang) * spread, v.cy() + 3.4F * S, v.cz() + Mth.sin(ang) * spread,
                    v.cx(), v.cy(), v.cz(), 9, 0.28F, v.aRgb(), v.pRgb(), flick, 0.036F * S);
            // 落点辐射的短电弧
            float reach = (1.3F + 0.6F * v.hash(f * 5)) * S;
            // A short ground arc radiates from the impact for each fork.
            v.line(v.cx(), v.cy() - 0.42F, v.cz(), v.cx() + Mth.cos(ang) * reach, v.cy() - 0.42F,
                    v.cz() + Mth.sin(ang) * reach, 0.03F * S, v.sRgb(), v.pRgb(), Math.round(flick * 0.8F));
        }
        // 两道冲击波扩散环
        for (int w = 0; w < 2; w++) {
            // Two shockwave rings, the second 0.18 later.
            float u = Mth.clamp(t * 1.6F - w * 0.18F, 0.0F, 1.0F);
            v.ring(-0.42F, (0.35F + 2.1F * u) * S, v.aRgb(), v.pRgb(), Math.round(flick * (0.7F - 0.3F * w)), w == 0 ? 0 : 1);
        }
        // 电弧碎片 —— 从中心向多方向爆散
        for (int e = 0; e < 9; e++) {
            // Nine arc fragments burst outward.
            float ang = e * 0.698F + v.hash(e * 9) * 0.4F;
            float sp = (1.2F + 1.6F * v.hash(e * 15)) * S * v.easeOut();
            float yy = (v.hash(e * 21) - 0.5F) * 1.3F;
            v.shard(v.cx(), v.cy() + (v.hash(e * 21) - 0.5F) * 1.3F, v.cz(), 0.55F * S, 0.024F * S,
                    Mth.cos(ang) * (0.6F + sp * 0.4F), yy * 0.05F, Mth.sin(ang) * (0.6F + sp * 0.4F),
                    v.aRgb(), v.aRgb(), flick, v.salt() + e * 11);
        }
        if (fx == WeaponVisualEffectId.STORMCALL_JUDGMENT) {
            // Stormcall adds a slash and three rising rings.
            v.slash((0.95F + 0.25F * t) * v.m().scale(), 0.03F, 130.0F, v.pRgb(), v.sRgb(), v.aRgb(), Math.round(v.fadeA() * 0.7F));
            for (int r = 0; r < 3; r++) {
                float lift = 0.3F + r * 0.42F + t * 0.55F;
                v.ring(lift, (0.8F - 0.16F * r + 0.26F * t) * S, v.aRgb(), v.pRgb(),
                        Math.round(v.fadeA() * (0.52F - 0.12F * r)), 1);
            }
        } else if (fx == WeaponVisualEffectId.CHAIN_VOLT_ARC) {
            // 连锁电弧：从中心向外的三道旋转电弧
            for (int c = 0; c < 3; c++) {
                // Chain volt adds three rotating bolts from the centre.
                float ang = c * 2.094F + v.age() * 0.1F;
                float rad = (0.85F + 0.55F * v.hash(c * 23)) * S;
                v.bolt(v.cx(), v.cy() + 0.35F, v.cz(), v.cx() + Mth.cos(ang) * rad, v.cy() + 0.1F,
                        v.cz() + Mth.sin(ang) * rad, 6, 0.22F, v.aRgb(), v.aRgb(), Math.round(flick * 0.9F), 0.03F * S);
            }
        } else if (fx == WeaponVisualEffectId.MJOLNIR_HAMMERFALL) {
            // 雷神锤：两条交叉斜线 + 中心笼网
            float span = (0.75F + 0.55F * t) * S;
            // Mjolnir adds two crossing diagonal lines and a spinning cage.
            v.line(v.cx() - span, v.cy() - span, v.cz(), v.cx() + span, v.cy() + span, v.cz(), 0.042F * S, v.aRgb(), v.pRgb(), flick);
            v.line(v.cx() - span, v.cy() + span, v.cz(), v.cx() + span, v.cy() - span, v.cz(), 0.042F * S, v.aRgb(), v.sRgb(), flick);
            v.cage(span * 0.95F, v.age() * 0.07F, 0.5F, v.age() * 0.05F, v.pRgb(), v.aRgb(), Math.round(flick * 0.75F));
        }
    }

    // ============================== 土 ==============================

    private static void impactEarth(ImpactView v) {
        int signature = switch (v.inst().effect) {
            case SEISMIC_TECTONIC -> 0;
            case TITAN_GRASP -> 1;
            case WARLORD_RALLY_SIGIL -> 2;
            default -> -1;
        };
        // Earth signatures render through EarthSignatureVfx with the world position for terrain
        // lookups and the pulse off.
        if (signature >= 0) {
            boolean previousPulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                EarthSignatureVfx.render(Minecraft.getInstance().level, v.inst().x, v.inst().y, v.inst().z, v.vc(),
                        v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                        signature, v.inst().sizeScale, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
            } finally {
                voxelPulseEnabled = previousPulse;
            }
            return;
        }
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // 大地：升起的岩板 + 放射裂缝
        float lift = Mth.sin(Mth.clamp(t * 1.15F, 0.0F, 1.0F) * (float) Math.PI);
        // Five to nine plates.
        int plates = Mth.clamp(4 + v.m().arms(), 5, 9);
        // Dune sculpt grows and sinks with the lift.
        v.sculpt(3, 1.05F + 0.30F * lift, 0.94F);
        // 升起的岩板
        for (int p = 0; p < plates; p++) {
            // Plates rise on a sine over the first 87% of life and sink back.
            float ang = (float) p * (float) (6.283185307179586 / plates) + v.hash(p * 17) * 0.3F;
            float rad = (0.55F + 0.85F * v.hash(p * 23)) * S;
            float w = (0.11F + 0.08F * v.hash(p * 31)) * S;
            float h = (0.045F + 0.035F * v.hash(p * 37)) * S;
            float hy = (v.cy() - 0.4F) + lift * (0.55F + 0.8F * v.hash(p * 43)) * S;
            v.rot(v.cx() + Mth.cos(ang) * rad, hy, v.cz() + Mth.sin(ang) * rad, w, h, w * 0.8F,
                    ang, (v.hash(p * 53) - 0.5F) * 1.1F * lift - 0.35F * (1 - lift),
                    (v.hash(p * 61) - 0.5F) * 0.9F * lift,
                    v.grad(0.20F + 0.55F * lift, p * 11), v.fadeA());
            // 岩板旁的强调色小方块
            v.rot(v.cx() + Mth.cos(ang + 0.5F) * rad * 1.1F, hy + 0.10F, v.cz() + Mth.sin(ang + 0.5F) * rad * 1.1F,
                    0.030F * S, 0.024F * S, 0.034F * S, ang * 2F, ang, 0.6F, v.aRgb(), Math.round(v.fadeA() * 0.85F));
        }
        // 放射裂缝 —— 从中心向外 8 个方向的裂缝线
        for (int c = 0; c < 8; c++) {
            // Eight ground cracks growing with easeOut.
            float ang = c * 0.785F + v.hash(c * 11) * 0.35F;
            float len = (0.45F + 1.55F * v.easeOut()) * S;
            v.line(v.cx(), v.cy() - 0.46F, v.cz(), v.cx() + Mth.cos(ang) * len, v.cy() - 0.46F,
                    v.cz() + Mth.sin(ang) * len, 0.028F * S, v.sRgb(), v.pRgb(), Math.round(v.fadeA() * 0.85F));
        }
        if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
            // 沙尘：螺旋上升的颗粒
            for (int g = 0; g < 18; g++) {
                // Sandstorm adds 18 grains spiralling upward.
                float u = g / 18F;
                float ang = u * 7.5F + v.age() * 0.55F;
                float rad = (0.55F + 1.2F * u) * S;
                v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.4F + u * 1.55F * S, v.cz() + Mth.sin(ang) * rad,
                        0.026F * S + 0.014F * v.hash(g * 7), 0.014F * S, 0.026F * S + 0.010F * v.hash(g * 13),
                        ang, u * 1.6F, ang * 0.8F, (g & 1) == 0 ? v.pRgb() : v.aRgb(),
                        Math.round(v.fadeA() * (0.55F + 0.45F * v.hash(g * 3))));
            }
        } else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
            // 战旗符印 —— 立体符文圆阵 + 四根竖线
            emitPixelRunicCircle3D(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy() - 0.44F, v.cz(),
                    (0.60F + 1.15F * v.easeOut()) * S, t * 0.8F,
                    v.pRgb(), v.sRgb(), v.aRgb(), v.fadeA(), true);
            // Rally sigil adds four vertical lines around the circle.
            for (int b = 0; b < 4; b++) {
                float ang = b * 1.5708F;
                float rad = 1.05F * S;
                v.line(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.4F, v.cz() + Mth.sin(ang) * rad,
                        v.cx() + Mth.cos(ang) * rad, v.cy() + 1.05F * S, v.cz() + Mth.sin(ang) * rad,
                        0.034F * S, v.aRgb(), v.pRgb(), v.fadeA());
            }
        }
    }

    // ============================== 金 ==============================

    private static void impactMetal(ImpactView v) {
        int signature = switch (v.inst().effect) {
            case RAZOR_GLEAM -> 0;
            case SUPREME_PRISM_EDGE -> 1;
            case ANNIHILATING_ARC -> 2;
            default -> -1;
        };
        // Metal signatures render through MetalSignatureVfx with the pulse off.
        if (signature >= 0) {
            boolean previousPulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                MetalSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                        signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
            } finally {
                voxelPulseEnabled = previousPulse;
            }
            return;
        }
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        boolean prism = fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE;
        // Prism draws four broad blades, others seven thin ones.
        int blades = prism ? 4 : 7;
        // 金：先收后放的刀影 + 斩击弧 + 金属碎屑
        float snap = t < 0.55F ? 1.0F - v.easeIn() * 0.85F : 0.15F + (t - 0.55F) * 0.35F;
        // Snap falls from 1 to about 0.74 before t 0.55, then continues from 0.15 and grows
        // slowly.
        v.sculpt(prism ? 6 : 5, 0.88F + 0.28F * snap, 0.92F);
        // 刀影 —— 每片斜向旋转
        for (int b = 0; b < blades; b++) {
            // Blades evenly spaced and rotated by the profile spin.
            float ang = (float) b * (float) (6.283185307179586 / blades) + v.m().spin() * 0.25F;
            float rad = (0.55F + 0.80F * snap) * S;
            int col = v.grad(0.30F + 0.45F * v.hash(b * 13), b * 19);
            v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.05F, v.cz() + Mth.sin(ang) * rad,
                    (prism ? 0.050F : 0.022F) * S, (0.34F + 0.20F * v.hash(b * 13)) * S, 0.012F * S,
                    ang + 1.5708F, 0.85F, (v.hash(b * 7) - 0.5F) * 0.5F, col, v.fadeA());
            // 刀影内侧的高光小片
            v.rot(v.cx() + Mth.cos(ang) * rad * 0.8F, v.cy() + 0.12F, v.cz() + Mth.sin(ang) * rad * 0.8F,
                    0.012F * S, (0.16F + 0.10F * v.hash(b * 19)) * S, 0.010F * S, ang, -0.70F, 0.30F,
                    v.aRgb(), Math.round(v.fadeA() * 0.85F));
        }
        // 斩击弧
        v.slash((0.95F + 0.45F * t) * v.m().scale(), 0.030F, 150.0F, v.pRgb(), v.sRgb(), v.aRgb(), v.fadeA());
        // 金属碎屑
        for (int e = 0; e < 8; e++) {
            // Eight metal fragments flying outward.
            float ang = e * 0.785F + v.hash(e * 29) * 0.8F;
            float sp = (0.35F + 0.85F * v.hash(e * 7)) * S;
            v.shard(v.cx(), v.cy() + 0.05F, v.cz(), sp, 0.014F * S,
                    Mth.cos(ang), (v.hash(e * 3) - 0.5F) * 0.8F, Mth.sin(ang), v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.95F), v.salt() + e * 5);
        }
        // Prism adds a spinning cage and a cross.
        if (prism) {
            // 棱镜锋：旋转笼网 + 十字
            v.cage((0.95F + 0.35F * t) * S, v.age() * 0.055F, 0.62F + t * 0.4F, v.age() * 0.030F,
                    v.pRgb(), v.aRgb(), Math.round(v.fadeA() * 0.85F));
            v.cross(4, v.aRgb(), v.pRgb(), v.fadeA());
        } else if (fx == WeaponVisualEffectId.FOCUSED_BULLSEYE) {
            // 聚焦靶心：先收缩再扩张的光盘
            float rad = t < 0.5F ? 1.05F - 1.45F * t : 0.38F + (t - 0.5F) * 1.6F;
            // Bullseye disc shrinks until t 0.5, then expands.
            v.holoDisc(rad * S, v.sRgb(), v.pRgb(), v.fadeA());
        } else if (fx == WeaponVisualEffectId.ANNIHILATING_ARC) {
            // 湮灭之弧：更大更宽的斩击弧
            v.slash((1.35F + 0.70F * t) * v.m().scale(), 0.046F, 210.0F, v.aRgb(), v.aRgb(), v.pRgb(), v.fadeA());
        }
    }

    // ============================== 木 ==============================
    // impact 调用 GaiaWorldTreeVfx。
    // variant 映射：THORN_MAW_ROOT(荆棘之口) → 1；WILDWOOD_AWAKENING(万木复苏) → 3；其余 → 2
    private static void impactWood(ImpactView v) {
        WeaponVisualEffectId fx = v.inst().effect;
        // Thorn maw maps to variant 1, wildwood awakening to 3, everything else to 2.
        int variant = fx == WeaponVisualEffectId.THORN_MAW_ROOT ? 1
                : fx == WeaponVisualEffectId.WILDWOOD_AWAKENING ? 3 : 2;
        // Wood renders with the reversed facing.
        float dirX = -v.dirX();
        float dirZ = -v.dirZ();
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            GaiaWorldTreeVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                    dirX, dirZ, variant, v.fadeA(), v.salt());
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    // ============================== 風 ==============================
    private static void impactWindElement(ImpactView v) {
        // Any wind effect other than tempest eye and sandstorm dune uses signature 0.
        int signature = switch (v.inst().effect) {
            case TEMPEST_EYE -> 2;
            case SANDSTORM_DUNE -> 1;
            default -> 0;
        };
        impactWind(v, signature);
    }

    private static void impactWind(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Wind signatures get the reversed facing, with the pulse off.
            WindSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                    -v.dirX(), -v.dirZ(), signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactPoison(ImpactView v) {
        WeaponVisualEffectId fx = v.inst().effect;
        int stableSalt = (int) (v.inst().seed & 0x7FFFFFFFL);
        // Variant 0 for venom fang, 1 for miasma shroud, 2 for every other poison effect.
        int variant = fx == WeaponVisualEffectId.VENOM_BRIAR_FANG ? 0
                : fx == WeaponVisualEffectId.MIASMA_SHROUD ? 1 : 2;
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // kind 5：防御脉冲；kind 6：传染
            if (v.inst().kind == 5) {
                // All poison drawings pass a fixed alpha of 245 rather than fadeA.
                PoisonSignatureVfx.renderDefensePulse(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                        v.dirX(), v.dirZ(), 245, stableSalt);
            } else if (v.inst().kind == 6) {
                PoisonSignatureVfx.renderContagion(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), 245, stableSalt);
            } else {
                // Passes the world position for terrain plus the cloud's drag offset and
                // intensity.
                PoisonSignatureVfx.render(Minecraft.getInstance().level, v.inst().x, v.inst().y, v.inst().z, v.vc(), v.mat(), v.tmp(),
                        v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(), variant, v.inst().intensity,
                        (float) v.inst().dragX, (float) v.inst().dragZ, v.inst().sizeScale, 245, stableSalt);
            }
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactLight(ImpactView v, VertexConsumer lightBody) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        int mapped;
        switch (fx) {
            case SERAPH_SKY_PILLAR:
                mapped = 0;
                break;
            case CHRONO_ETERNAL_HALO:
                mapped = 2;
                break;
            case ASTRAL_STAR_LANCE:
                mapped = 1;
                break;
            default:
                mapped = -1;
                break;
        }
        int signature = mapped;
        if (signature >= 0) {
            // Signature weapons render through LightSignatureVfx with the voxel pulse off;
            // the shared voxel state is restored afterwards.
            boolean previousPulse = voxelPulseEnabled;
            boolean previousMobScaleActive = mobScaleActive;
            boolean previousSizeLocked = voxelSizeLocked;
            float previousVariantScale = variantScale;
            float previousPixelDensity = pixelDensity;
            voxelPulseEnabled = false;
            // The seraph pillar draws at exact cube sizes: no mob scale, variant scale or density
            // thinning.
            if (signature == 0) {
                mobScaleActive = false;
                variantScale = 1.0F;
                pixelDensity = 1.0F;
                voxelSizeLocked = true;
            }
            float lightDx = v.dirX();
            float lightDz = v.dirZ();
            // The lance runs at 90° to the facing.
            if (signature == 1) {
                // lance runs perpendicular to the impact direction
                float forwardX = lightDx;
                lightDx = -lightDz;
                lightDz = forwardX;
            }
            // The halo's direction points horizontally from the impact toward the camera.
            if (signature == 2) {
                lightDx = -v.cx();
                lightDz = -v.cz();
            }
            try {
                LightSignatureVfx.render(v.vc(), lightBody, v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), t, lightDx,
                        lightDz, signature, signature != 0 && signature != 1 ? v.fadeA() : 240,
                        (int) (v.inst().seed & 0x7fffffffL), v.inst().sizeScale);
            } finally {
                voxelPulseEnabled = previousPulse;
                mobScaleActive = previousMobScaleActive;
                voxelSizeLocked = previousSizeLocked;
                variantScale = previousVariantScale;
                pixelDensity = previousPixelDensity;
            }
            return;
        }
        // Column sculpt for light effects without a signature.
        v.sculpt(4, 0.78F + 0.42F * t, 0.88F);
        int rays = 9;
        // Nine rays descend from above toward the centre, appearing one after another.
        for (int r = 0; r < rays; r++) {
            float ang = r * 0.698F + v.age() * 0.04F;
            float rad = (1.35F + 0.55F * v.hash(r * 7)) * S;
            float up = (2.55F - 0.85F * t) * S;
            float appear = Mth.clamp(t * 1.6F - r * 0.04F, 0.0F, 1.0F);
            float x0 = v.cx() + Mth.cos(ang) * rad;
            float z0 = v.cz() + Mth.sin(ang) * rad;
            float x1 = v.cx() + Mth.cos(ang) * 0.22F * S;
            float z1 = v.cz() + Mth.sin(ang) * 0.22F * S;
            int segs = 4;
            for (int k = 0; k < segs; k++) {
                float u = (k + 0.5F) / segs;
                float px = Mth.lerp(u, x0, x1);
                float py = Mth.lerp(u, v.cy() + up, v.cy() + 0.1F);
                float pz = Mth.lerp(u, z0, z1);
                float half = (0.03F - 0.014F * u) * S;
                v.rot(px, py, pz, half * 2.2F, half * 0.3F, half, ang, 0.3F, 0.35F, v.grad(0.45F + 0.55F * u, k * 23),
                        Math.round(v.fadeA() * appear * (0.85F - 0.15F * u)));
            }
        }
        v.ring(0.3F, (0.3F + 1.55F * v.easeOut()) * S, v.aRgb(), v.pRgb(), Math.round(v.fadeA() * 0.85F), 0);
        // A beam of eight cubes falling from above.
        float beam = Mth.clamp(t * 1.6F, 0.0F, 1.0F);
        for (int k = 0; k < 8; k++) {
            float u = k / 8.0F;
            float y = v.cy() + 2.35F * S * (1.0F - u * beam);
            v.cube(v.cx() + (v.hash(k * 7) - 0.5F) * 0.1F * S, y, v.cz() + (v.hash(k * 11) - 0.5F) * 0.1F * S,
                    (0.04F - 0.012F * u) * S, u < 0.4F ? v.aRgb() : v.pRgb(), Math.round(v.fadeA() * (0.9F - 0.4F * u)));
        }
        // Seraph adds a spinning holo sphere and a rising column.
        if (fx == WeaponVisualEffectId.SERAPH_SKY_PILLAR) {
            v.holoSphere((0.8F + 0.45F * v.easeOut()) * S, v.age() * 0.06F, v.pRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.85F));
            for (int k = 0; k < 12; k++) {
                float u = k / 12.0F;
                v.cube(v.cx() + (v.hash(k * 13) - 0.5F) * 0.22F * S, v.cy() - 0.3F + u * 3.1F * S,
                        v.cz() + (v.hash(k * 29) - 0.5F) * 0.22F * S, (0.048F - 0.018F * u) * S,
                        u > 0.6F ? v.aRgb() : v.pRgb(), Math.round(v.fadeA() * (1.0F - 0.35F * u)));
            }
        } else if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE) {
            v.shard(v.cx() - 1.3F * S, v.cy() + 1.85F * S, v.cz() - 1.3F * S, 3.4F * S, 0.06F * S, 1.0F, -1.15F, 1.0F,
                    v.aRgb(), v.aRgb(), v.fadeA(), v.salt());
            v.cage((0.85F + 0.5F * v.easeOut()) * S, v.age() * 0.045F, 0.55F, v.age() * 0.02F, v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.75F));
        } else if (fx == WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
            // Chrono halo adds two counter-rotating rings of 12 boxes.
            for (int o = 0; o < 2; o++) {
                float rad = (0.55F + 0.25F * o) * S;
                float ang0 = v.age() * (0.05F + 0.04F * o);
                for (int k = 0; k < 12; k++) {
                    float ang = ang0 + k * 0.524F;
                    v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.2F + (o == 0 ? 0.18F : -0.16F),
                            v.cz() + Mth.sin(ang) * rad, (k % 3 == 0 ? 0.034F : 0.021F) * S, 0.014F * S,
                            (k % 3 == 0 ? 0.034F : 0.021F) * S, ang, 0.0F, o == 0 ? 0.35F : -0.35F,
                            k % 3 == 0 ? v.aRgb() : v.pRgb(), v.fadeA());
                }
            }
        } else if (fx == WeaponVisualEffectId.GOLDEN_CRIT_STAR) {
            for (int a = 0; a < 10; a++) {
                float ang = a * 0.628F + v.age() * 0.1F;
                float len = (0.4F + 1.3F * v.easeOut()) * S;
                v.shard(v.cx(), v.cy(), v.cz(), len, 0.026F * S, Mth.cos(ang), 0.16F, Mth.sin(ang), v.aRgb(), v.sRgb(),
                        v.fadeA(), v.salt() + a * 13);
            }
            v.ring(0.18F, (0.55F + 0.75F * t) * S, v.pRgb(), v.aRgb(), Math.round(v.fadeA() * 0.8F), 2);
        }
    }

    private static void impactShadowSignature(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Shadow signatures get the reversed facing and the probed ground offset.
            ShadowSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), -v.dirX(), -v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7fffffffL),
                    probeGroundOffset(v.inst().x, v.inst().y, v.inst().z));
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    /**
     * Scans down from just above the impact for the nearest collision top and returns its
     * offset in unscaled units; falls back to a fixed offset when nothing is found.
     */
    private static float probeGroundOffset(double worldX, double worldY, double worldZ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return unscaleWorld(-0.86F);
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(worldX);
        int bz = Mth.floor(worldZ);
        // Scans from 0.75 above the impact down to 24 below, within build height.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(worldY + 0.75));
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(worldY - 24.0));
        for (int y = maxY; y >= minY; y--) {
            probe.set(bx, y, bz);
            VoxelShape shape = level.getBlockState(probe).getCollisionShape(level, probe);
            if (!shape.isEmpty()) {
                // Top of the block's collision shape; the candidate is the absolute surface
                // height.
                double top = shape.max(Direction.Axis.Y);
                if (Double.isFinite(top)) {
                    double candidate = y + top;
                    // Accepts surfaces from 0.751 above to 24 below the impact.
                    if (!(candidate > worldY + 0.751) && !(candidate < worldY - 24.0)) {
                        // Example: impact y 65.3 over a full block at y 64 gives candidate 65 and
                        // offset −0.3, divided by mobScale when it is active.
                        return unscaleWorld((float) (candidate - worldY));
                    }
                }
            }
        }
        return unscaleWorld(-0.86F);
    }

    private static void impactShadow(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case SPECTRAL_REACH:
                mapped = 0;
                break;
            case WITHER_SHADOW_RIFT:
                mapped = 1;
                break;
            case ECLIPSE_VEIL:
                mapped = 2;
                break;
            default:
                mapped = -1;
                break;
        }
        int shadowSignature = mapped;
        if (shadowSignature >= 0) {
            impactShadowSignature(v, shadowSignature);
            return;
        }
        impactShadowLegacy(v);
    }

    private static void impactShadowLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        float crawl = v.easeOut();
        // Arms crawl out until t 0.45, then retract to 35%.
        float retract = t < 0.45F ? 1.0F : 1.0F - 0.65F * ((t - 0.45F) / 0.55F);
        // Five to nine arms.
        int arms = Mth.clamp(4 + v.m().arms(), 5, 9);
        v.sculpt(6, (0.9F + 0.3F * crawl) * retract, 0.82F);
        for (int i = 0; i < arms; i++) {
            float ang = (float) i * (float) (6.283185307179586 / arms) + v.hash(i * 23) * 0.45F;
            float len = (0.35F + 1.8F * crawl) * S * retract;
            float ex = v.cx() + Mth.cos(ang) * len;
            float ez = v.cz() + Mth.sin(ang) * len;
            v.tendril(v.cx(), v.cy() - 0.45F, v.cz(), ex, v.cy() - 0.45F + 0.22F * (1.0F - retract), ez, 0.28F * S, 6,
                    0.03F * S, v.pRgb(), v.aRgb(), Math.round(v.fadeA() * (0.55F + 0.45F * retract)));
            v.rot(ex, v.cy() - 0.32F + 0.18F * (1.0F - retract), ez, 0.024F * S, 0.06F * S, 0.024F * S, ang, 0.55F,
                    0.3F, v.grad(0.25F + 0.45F * retract, i * 31), v.fadeA());
        }
        if (fx == WeaponVisualEffectId.WITHER_SHADOW_RIFT) {
            // Wither rift adds three diagonal slashes from above.
            for (int c = 0; c < 3; c++) {
                float off = (c - 1) * 0.35F * S;
                v.shard(v.cx() - 0.85F * S + off, v.cy() + 0.95F * S, v.cz() - 0.55F * S, 1.85F * S, 0.026F * S, 0.72F,
                        -1.0F, 0.55F, v.aRgb(), v.aRgb(), Math.round(v.fadeA() * 0.9F), v.salt() + c * 17);
            }
        } else if (fx == WeaponVisualEffectId.ECLIPSE_VEIL) {
            // Eclipse veil adds a disc, cage and dotted ring.
            float rad = (0.25F + 1.15F * crawl) * S;
            v.holoDisc(rad, DeepElement.SHADOW.secondary, DeepElement.SHADOW.primary, Math.round(v.fadeA() * 0.85F));
            v.cage(rad * 1.15F, v.age() * 0.03F, 0.95F, v.age() * 0.02F, v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.7F));
            v.ring(0.05F, rad * 1.18F, v.aRgb(), v.aRgb(), Math.round(v.fadeA() * 0.9F), 2);
        } else if (fx == WeaponVisualEffectId.SPECTRAL_REACH) {
            // Spectral reach adds a tendril along the facing.
            float reach = (0.9F + 1.9F * v.easeOut()) * S;
            v.tendril(v.cx(), v.cy() + 0.05F, v.cz(), v.cx() + v.dirX() * reach, v.cy() + 0.05F,
                    v.cz() + v.dirZ() * reach, 0.1F * S, 7, 0.03F * S, v.aRgb(), v.pRgb(), v.fadeA());
        }
    }

    private static void impactBlood(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case GUILLOTINE_CLEAVE:
                mapped = 0;
                break;
            case DRIPPING_BLOOD_EDGE:
                mapped = 1;
                break;
            case CRIMSON_SIPHON:
                mapped = 2;
                break;
            case VITAL_TRANSFUSION:
                mapped = 3;
                break;
            case CARNAGE_BERSERK:
                mapped = 4;
                break;
            default:
                mapped = -1;
                break;
        }
        int bloodSignature = mapped;
        if (bloodSignature >= 0) {
            impactBloodSignature(v, bloodSignature);
            return;
        }
        impactBloodLegacy(v);
    }

    private static void impactBloodSignature(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // linked effects aim along the stored link instead of the impact direction
            boolean linked = v.inst().effect == WeaponVisualEffectId.CRIMSON_SIPHON
                    || v.inst().effect == WeaponVisualEffectId.VITAL_TRANSFUSION;
            // Siphon and transfusion aim along the blood link direction; the facing is negated as
            // for the other signature calls.
            float dirX = linked ? -v.inst().linkDirX : -v.dirX();
            float dirZ = linked ? -v.inst().linkDirZ : -v.dirZ();
            // Link length and end height are unscaled so the vertex scaling restores their world
            // size.
            BloodSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), dirX, dirZ, signature,
                    v.fadeA(), (int) (v.inst().seed & 0x7fffffffL),
                    probeGroundOffset(v.inst().x, v.inst().y, v.inst().z), unscaleWorld(v.inst().linkLen),
                    unscaleWorld(v.inst().linkEndY), v.inst().linkBroken);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactBloodLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // Four to seven veins, each with a branch.
        int veins = Mth.clamp(3 + v.m().arms(), 4, 7);
        v.sculpt(5, 0.8F + 0.3F * v.easeOut(), 0.9F);
        for (int i = 0; i < veins; i++) {
            float ang = (float) i * (float) (6.283185307179586 / veins) + v.hash(i * 29) * 0.5F;
            float len = (0.3F + 1.5F * v.easeOut()) * S;
            v.tendril(v.cx(), v.cy() - 0.44F, v.cz(), v.cx() + Mth.cos(ang) * len, v.cy() - 0.44F,
                    v.cz() + Mth.sin(ang) * len, 0.24F * S, 6, 0.024F * S, v.pRgb(), v.sRgb(),
                    Math.round(v.fadeA() * 0.9F));
            v.tendril(v.cx() + Mth.cos(ang) * len * 0.55F, v.cy() - 0.44F, v.cz() + Mth.sin(ang) * len * 0.55F,
                    v.cx() + Mth.cos(ang + 0.55F) * len, v.cy() - 0.44F, v.cz() + Mth.sin(ang + 0.55F) * len, 0.14F * S,
                    4, 0.016F * S, v.sRgb(), v.aRgb(), Math.round(v.fadeA() * 0.7F));
        }
        // Seven drops falling with t squared.
        for (int d = 0; d < 7; d++) {
            float ang = d * 0.897F + v.hash(d * 13) * 0.6F;
            float rad = (0.2F + 1.05F * v.easeOut()) * S * (0.6F + 0.5F * v.hash(d * 7));
            v.drop(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.45F - 1.55F * t * t, v.cz() + Mth.sin(ang) * rad,
                    (0.03F - 0.008F * t) * S, (d & 1) == 0 ? v.pRgb() : v.sRgb(), v.aRgb(),
                    Math.round(v.fadeA() * (0.85F - 0.25F * t)), d);
        }
        if (fx == WeaponVisualEffectId.GUILLOTINE_CLEAVE) {
            // Guillotine blade falls from 2.3 above to 0.6 below.
            float y = v.cy() + 2.3F * S - 2.9F * S * v.easeIn();
            v.rot(v.cx(), y, v.cz(), 0.44F * S, 0.032F * S, 0.03F * S, 0.0F, 0.1F, 0.05F, v.aRgb(), v.fadeA());
            v.line(v.cx() - 0.44F * S, y, v.cz(), v.cx() + 0.44F * S, y, v.cz(), 0.022F * S, v.sRgb(), v.pRgb(),
                    v.fadeA());
        } else if (fx == WeaponVisualEffectId.CRIMSON_SIPHON) {
            // Crimson siphon adds a spiral rising inward.
            for (int k = 0; k < 18; k++) {
                float u = k / 18.0F;
                float ang = u * 8.5F + v.age() * 0.3F;
                float rad = (1.25F - 1.05F * u) * S;
                v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.35F + u * 1.9F * S, v.cz() + Mth.sin(ang) * rad,
                        0.036F * S, 0.026F * S, 0.036F * S, ang, 0.7F, 0.4F, (k & 1) == 0 ? v.pRgb() : v.aRgb(),
                        v.fadeA());
            }
        } else if (fx == WeaponVisualEffectId.VITAL_TRANSFUSION) {
            // Vital transfusion adds a double helix.
            for (int h = 0; h < 2; h++) {
                for (int k = 0; k < 11; k++) {
                    float u = k / 11.0F;
                    float ang = u * 6.4F + v.age() * 0.22F + h * Mth.PI;
                    float rad = (0.55F - 0.3F * u) * S;
                    v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.3F + u * 1.9F * S, v.cz() + Mth.sin(ang) * rad,
                            0.032F * S, 0.026F * S, 0.032F * S, ang, 0.8F, 0.5F, h == 0 ? v.pRgb() : v.aRgb(),
                            v.fadeA());
                }
            }
        } else if (fx == WeaponVisualEffectId.CARNAGE_BERSERK) {
            v.slash((1.15F + 0.55F * t) * v.m().scale(), 0.042F, 220.0F, v.aRgb(), v.pRgb(), v.aRgb(), v.fadeA());
        }
    }

    private static void impactVoid(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case VOID_WARP_SPHERE:
                mapped = 0;
                break;
            case DRAGON_CHAOS_PRISM:
                mapped = 1;
                break;
            case NULL_RIFT_FISSURE:
                mapped = 2;
                break;
            case HORIZON_GATE:
                mapped = 3;
                break;
            case CHAIN_COLLAPSE:
                mapped = 4;
                break;
            default:
                mapped = -1;
                break;
        }
        int voidSignature = mapped;
        if (voidSignature >= 0) {
            impactVoidSignature(v, voidSignature);
            return;
        }
        impactVoidLegacy(v);
    }

    private static void impactVoidSignature(ImpactView v, int signature) {
        // Ground probed once and shared with VoidPortalFx.
        float ground = probeGroundOffset(v.inst().x, v.inst().y, v.inst().z);
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            VoidSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7fffffffL), ground);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
        // Queued after the voxel drawing, outside the pulse override.
        VoidPortalFx.queueSignature(signature, v.inst().x, v.inst().y, v.inst().z, v.t(), v.dirX(), v.dirZ(), ground);
    }

    // null/void impacts: a rift fissure, or a closing vortex of rotated cubes
    private static void impactVoidLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        if (fx == WeaponVisualEffectId.NULL_RIFT_FISSURE) {
            // null-rift fissure: two wobbling columns of cubes open apart, with
            // sparks on every other row between them
            float open = (0.25f + 0.85f * v.easeOut()) * S;
            // Ten rows, with sparks on even rows.
            for (int k = 0; k < 10; k++) {
                float u = k / 10f;
                float y = v.cy() - 1.1f * S + u * 2.3f * S;
                float wob = Mth.sin(u * 6f + v.age() * 0.2f) * 0.1f * S;
                v.rot(v.cx() - open + wob, y, v.cz(), 0.032f * S, 0.03f * S, 0.02f * S, 0f, 0.2f, 0.35f, v.pRgb(),
                        v.fadeA());
                v.rot(v.cx() + open + wob, y, v.cz(), 0.032f * S, 0.03f * S, 0.02f * S, 0f, -0.2f, -0.35f, v.aRgb(),
                        v.fadeA());
                if ((k & 1) == 0) {
                    v.rot(v.cx() + (v.hash(k * 13) - 0.5f) * 0.7f * S, y,
                            v.cz() + (v.hash(k * 7) - 0.5f) * 0.5f * S, 0.018f * S, 0.018f * S, 0.018f * S,
                            v.age() * 0.4f, 0.6f, 0.6f, v.aRgb(), Math.round(v.fadeA() * 0.8f));
                }
            }
            return;
        }
        // closing vortex: the sculpt and the helix shrink as easeIn rises
        float close = 1f - v.easeIn();
        // Orb sculpt shrinking as the vortex closes.
        v.sculpt(1, 0.55f + 0.95f * close, 0.92f);
        float radius = (1.8f * close + 0.08f) * S;
        // helical band of rotated cubes with a gradient colour per cube
        int pts = 26;
        // Helical band of 26 rotated boxes.
        for (int i = 0; i < pts; i++) {
            float u = (float) i / pts;
            float ang = u * 12.4f + v.age() * 0.16f;
            float y = v.cy() + Mth.sin(u * 9.3f + v.age() * 0.1f) * radius * 0.85f;
            float rad = radius * (0.55f + 0.45f * Math.abs(Mth.cos(u * 7.1f)));
            float half = (0.034f + 0.014f * v.hash(i * 11)) * S;
            v.rot(v.cx() + Mth.cos(ang) * rad, y, v.cz() + Mth.sin(ang) * rad,
                    half, half * 1.35f, half * 0.75f, ang, v.age() * 0.25f + u * 3f, u * 4f,
                    v.grad(0.15f + 0.65f * close + 0.2f * v.hash(i * 7), i * 29),
                    Math.round(v.fadeA() * (0.45f + 0.55f * close)));
        }
        // shrinking cage and a pulsing ring
        v.cage((1.55f * close + 0.1f) * S, v.age() * 0.12f, 0.75f, v.age() * 0.07f,
                v.aRgb(), v.aRgb(), Math.round(v.fadeA() * 0.8f));
        // Pulsing ring.
        float pulse = 0.75f + 0.25f * Mth.sin(v.age() * 0.35f);
        v.ring(0.02f, (0.95f + 0.25f * pulse) * S, v.aRgb(), v.pRgb(),
                Math.round(v.fadeA() * 0.65f), 1);
        if (fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM) {
            // dragon prism: four rising arcs of cubes alternating aura and
            // primary colours
            for (int a = 0; a < 4; a++) {
                // Dragon prism adds four arcs of nine boxes.
                float rad = (1.05f + 0.35f * a) * S * (0.55f + 0.45f * close);
                float ang0 = v.age() * (0.08f + 0.02f * a) + a * 0.8f;
                for (int k = 0; k < 9; k++) {
                    float u = k / 9f;
                    float ang = ang0 + u * 2.6f;
                    v.rot(v.cx() + Mth.cos(ang) * rad,
                            v.cy() + (-0.45f + 0.9f * u) * S,
                            v.cz() + Mth.sin(ang) * rad,
                            0.032f * S, 0.022f * S, 0.032f * S, ang, 0.9f, 0.6f,
                            ((a + k) & 1) == 0 ? v.aRgb() : v.pRgb(), v.fadeA());
                }
            }
        }
        // From t 0.82 a cross and expanding ring fade in.
        if (t > 0.82f) {
            float b = (t - 0.82f) / 0.18f;
            v.cross(4, v.aRgb(), v.aRgb(), Math.round(v.fadeA() * b));
            v.ring(0.02f, (1.05f + 0.85f * b) * S, v.aRgb(), v.pRgb(), Math.round(v.fadeA() * b), 0);
        }
    }

    // the five effect ids rendered by ChaosSignatureVfx instead of the legacy
    // chaos path
    private static boolean isChaosSignature(WeaponVisualEffectId fx) {
        return fx == WeaponVisualEffectId.CHAOS_KALEIDO_LOOP
                || fx == WeaponVisualEffectId.ENTROPY_SPHERE
                || fx == WeaponVisualEffectId.BIG_BANG_SCAR
                || fx == WeaponVisualEffectId.FEIGENBAUM_CASCADE
                || fx == WeaponVisualEffectId.SANDPILE_CRITICAL;
    }

    private static void impactChaosSignature(ImpactView v, int signature) {
        // Ground probed under the impact for the chaos signature.
        float ground = probeGroundOffset(v.inst().x, v.inst().y, v.inst().z);
        // voxel pulse is switched off while the signature renders, then restored
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
        // Chaos signatures draw at a fixed alpha of 240.
        ChaosSignatureVfx.render(v.vc(), v.mat(), v.tmp(),
                v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                signature, 240,
                (int) (v.inst().seed & 0x7fffffffL), ground);
        } finally {
        voxelPulseEnabled = previousPulse;
        }
    }

    // chaos impact dispatcher: effect ids that match a chaos signature go to the
    // signature renderer, everything else to the legacy chaos logic
    private static void impactChaos(ImpactView v) {
        int signature;
        signature = switch (v.inst().effect) {
            case CHAOS_KALEIDO_LOOP -> 0;
            case ENTROPY_SPHERE -> 1;
            case BIG_BANG_SCAR -> 2;
            case FEIGENBAUM_CASCADE -> 3;
            case SANDPILE_CRITICAL -> 4;
            default -> -1;
        };
        if (signature >= 0) impactChaosSignature(v, signature);
        else impactChaosLegacy(v);
    }

    private static void impactChaosLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        // Age in seconds at 20 ticks per second.
        float time = v.age() * 0.05f;
        WeaponVisualEffectId fx = v.inst().effect;
        // Big bang uses the burst sculpt, others the orb.
        int shape = fx == WeaponVisualEffectId.BIG_BANG_SCAR ? 5 : 1;
        // Sculpt coloured from the chaos element's own colours.
        emitVoxelSculpt(v.vc(), v.mat(), v.tmp(), shape, v.cx(), v.cy(), v.cz(),
                (0.92f + 0.32f * t) * S, v.yawRad() + v.age() * 0.045f, t,
                shadeRgb(DeepElement.CHAOS.secondary, 0.52f),
                DeepElement.CHAOS.primary,
                shadeRgb(DeepElement.CHAOS.highlight, 0.82f),
                DeepElement.CHAOS.highlight, v.salt(),
                Math.round(v.fadeA() * 0.88f),
                Math.min(1600, Math.max(280, 7000 - cubesSinceFlush)));
        if (fx == WeaponVisualEffectId.BIG_BANG_SCAR) {
            // Fourteen shards at three elevations.
            for (int i = 0; i < 14; i++) {
                float ang = i * 0.449f + t * 0.6f;
                float len = (0.55f + 3.0f * t) * S * ((i & 1) == 0 ? 1f : 0.7f);
                float elev = ((i % 3) == 0 ? 0.55f : (i % 3) == 1 ? -0.35f : 0.05f);
                v.shard(v.cx(), v.cy(), v.cz(), len, 0.03f * S, Mth.cos(ang), elev * 0.55f, Mth.sin(ang),
                        DeepElement.CHAOS.primary,
                        DeepElement.chaosEdge(time, i / 14f), Math.round(v.fadeA() * 0.82f),
                        v.salt() + i * 19);
            }
            v.cross(5, DeepElement.CHAOS.primary, DeepElement.CHAOS.secondary, v.fadeA());
            float half = (1.05f + 1.85f * t) * S;
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), half,
                    time * 0.32f, time * 0.18f, time * 0.24f, time,
                    Math.round(v.fadeA() * 0.92f));
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), half * 0.72f,
                    -time * 0.41f, 0.785f, -time * 0.28f, time,
                    Math.round(v.fadeA() * 0.82f));
            return;
        }
        if (fx == WeaponVisualEffectId.ENTROPY_SPHERE) {
            // Entropy sphere: three orthogonal frames that swell and shrink.
            float rad = (1.02f + 0.55f * Mth.sin(t * Mth.PI)) * S;
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    time * 0.42f, 0f, time * 0.22f, time,
                    Math.round(v.fadeA() * 0.90f));
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    time * 0.42f + 1.5708f, 1.5708f, -time * 0.18f, time,
                    Math.round(v.fadeA() * 0.82f));
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    -time * 0.36f, 1.5708f, 1.5708f + time * 0.20f, time,
                    Math.round(v.fadeA() * 0.82f));
            return;
        }
        // Other chaos effects: two counter-rotating frames.
        float half = (0.95f + 0.75f * v.easeOut()) * S;
        emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), half,
                time * 0.45f, 0.48f + time * 0.25f, time * 0.15f, time,
                Math.round(v.fadeA() * 0.94f));
        emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), half * 0.72f,
                -time * 0.38f, -0.62f, 0.785f + time * 0.32f, time,
                Math.round(v.fadeA() * 0.84f));
    }

    // rotated cube wireframe: voxel cubes along the twelve edges plus larger
    // cubes on the eight corners, coloured along the chaos edge gradient
    private static void emitChaosVoxelFrame(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                            float cx, float cy, float cz, float half,
                                            float yaw, float pitch, float roll,
                                            float time, int alpha) {
        // Skips faint or tiny frames.
        if (alpha <= 6 || half <= 0.08f) return;
        float cr = Mth.cos(roll); float sr = Mth.sin(roll);
        float cp = Mth.cos(pitch); float sp = Mth.sin(pitch);
        float cyw = Mth.cos(yaw); float syw = Mth.sin(yaw);
        // Shared scratch array; only emitVoxelCube runs while it is in use, and that does not
        // touch it.
        float[] p = ROT_CORNERS;
        for (int i = 0; i < 8; i++) {
            float ox = (i & 4) == 0 ? -half : half;
            float oy = (i & 2) == 0 ? -half : half;
            float oz = (i & 1) == 0 ? -half : half;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx; p[i * 3 + 1] += cy; p[i * 3 + 2] += cz;
        }
        // 6 to 12 steps per edge; example half 1.5 gives 9.
        int steps = Mth.clamp(Math.round(half * 6f), 6, 12);
        // Edge cube half size 0.026 to 0.07.
        float blockHalf = Mth.clamp(half * 0.044f, 0.026f, 0.070f);
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
                int i0, i1;
                // Edge pairs differ in one index bit: axis 0 pairs with bit 4 (x), axis 1 with bit
                // 2 (y), axis 2 with bit 1 (z).
                if (axis == 0) { i0 = (a << 1) | b; i1 = 4 | (a << 1) | b; }
                else if (axis == 1) { i0 = (a << 2) | b; i1 = (a << 2) | 2 | b; }
                else { i0 = (a << 2) | (b << 1); i1 = (a << 2) | (b << 1) | 1; }
                int edge = axis * 4 + a * 2 + b;
                // Interior points only; corners get larger cubes after.
                for (int s = 1; s < steps; s++) {
                    float u = (float) s / steps;
                    float px = Mth.lerp(u, p[i0 * 3], p[i1 * 3]);
                    float py = Mth.lerp(u, p[i0 * 3 + 1], p[i1 * 3 + 1]);
                    float pz = Mth.lerp(u, p[i0 * 3 + 2], p[i1 * 3 + 2]);
                    float phase = edge / 12f + u * 0.28f;
                    float wave = 0.90f + 0.10f * Mth.sin(time * 2.4f + phase * Mth.TWO_PI);
                    int rgb = DeepElement.chaosEdge(time, phase);
                    // Points on the camera-facing side of the frame are brighter.
                    int edgeAlpha = depthAlpha(Math.round(alpha * wave), nearness(cx, cy, cz, px, py, pz));
                    emitVoxelCube(vc, mat, tmp, px, py, pz, blockHalf, blockHalf, blockHalf, rgb, edgeAlpha);
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            float px = p[i * 3]; float py = p[i * 3 + 1]; float pz = p[i * 3 + 2];
            int rgb = DeepElement.chaosEdge(time, i / 8f + 0.08f);
            int cornerAlpha = depthAlpha(alpha, nearness(cx, cy, cz, px, py, pz));
            emitVoxelCube(vc, mat, tmp, px, py, pz,
                    blockHalf * 1.45f, blockHalf * 1.45f, blockHalf * 1.45f,
                    rgb, cornerAlpha);
        }
    }

    // axis-aligned voxel cube in one colour; each face gets its own shade and
    // each corner a per-corner multiplier for depth
    public static void emitVoxelCube(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float cx, float cy, float cz,
                                     float hx, float hy, float hz,
                                     int rgb, int alpha) {
        // Nearly invisible or degenerate cubes are skipped before counting.
        if (alpha <= 5 || hx <= 0.0005f || hy <= 0.0005f || hz <= 0.0005f) return;
        if (alphaFloor > 0 && alpha < alphaFloor) return;
        // stop once the per-flush cube budget is spent
        if (cubesSinceFlush >= 7000) return;
        // The counter rises before thinning and veil checks, so dropped cubes still use budget.
        cubesSinceFlush++;
        // 1 when locked; otherwise variantScale times the pulse when the pulse is enabled.
        float scale = voxelSizeLocked ? 1f
                : (voxelPulseEnabled ? framePixelScale * pulseFactor(cx, cy, cz) : 1f) * variantScale;
        // per-cube size jitter from a world-position hash; locked and
        // frozen-detail cubes keep an exact size
        int sizeSeed = (int) (cx * 911f + cy * 577f + cz * 331f);
        // Jitter 0.82 to 1.16 from the position hash; skipped when locked or in frozen detail.
        if (!voxelSizeLocked && !voxelFrozenDetail) {
            scale *= 0.82f + 0.34f * pixelHash(20931, sizeSeed);
        }
        hx *= scale; hy *= scale; hz *= scale;
        // deterministic hash thinning of translucent cubes when pixelDensity is
        // below one; mostly-opaque cubes are always kept
        if (pixelDensity < 0.999f && alpha < 200) {
            // Hash of the position, so a cube that stays put is consistently kept or dropped.
            float keep = pixelHash(24301, (int) (cx * 977f + cy * 613f + cz * 389f));
            if (keep > pixelDensity) return;
        }
        // cube-only veil: dims the alpha of every cube
        if (cubeVeil < 0.999f) {
            // Veil dims every cube; cubes falling to 5 or less are dropped.
            alpha = Math.round(alpha * cubeVeil);
            if (alpha <= 5) return;
        }
        // frozen-detail callers use a fixed texture seed
        int texSeed = voxelFrozenDetail ? 12051 : sizeSeed ^ (alpha * 31);
        // Corner shades for this cube; frozen detail uses the fixed seed.
        prepareCorners(texSeed);
        float x0 = cx - hx; float x1 = cx + hx;
        float y0 = cy - hy; float y1 = cy + hy;
        float z0 = cz - hz; float z1 = cz + hz;
        // Top full colour, z faces 85%, x faces 73%, bottom 62%.
        int c0 = rgb, cE = shadeRgb(rgb, 0.85f), cW = shadeRgb(rgb, 0.73f), c3 = shadeRgb(rgb, 0.62f);
        // gloss draws the top face brighter (only when gloss > 0.02)
        if (cubeGloss > 0.02f) c0 = shadeRgb(c0, 1.0f + 0.30f * cubeGloss);
        // Each quad passes its corners with their CORNER_SHADE index.
        putQuadCorners(vc, mat, tmp, x0, y1, z0, 2, x0, y1, z1, 3, x1, y1, z1, 7, x1, y1, z0, 6, c0, alpha);
        putQuadCorners(vc, mat, tmp, x0, y0, z1, 1, x0, y0, z0, 0, x1, y0, z0, 4, x1, y0, z1, 5, c3, alpha);
        putQuadCorners(vc, mat, tmp, x1, y1, z0, 6, x1, y0, z0, 4, x0, y0, z0, 0, x0, y1, z0, 2, cE, alpha);
        putQuadCorners(vc, mat, tmp, x0, y1, z1, 3, x0, y0, z1, 1, x1, y0, z1, 5, x1, y1, z1, 7, cE, alpha);
        putQuadCorners(vc, mat, tmp, x0, y1, z0, 2, x0, y0, z0, 0, x0, y0, z1, 1, x0, y1, z1, 3, cW, alpha);
        putQuadCorners(vc, mat, tmp, x1, y1, z1, 7, x1, y0, z1, 5, x1, y0, z0, 4, x1, y1, z0, 6, cW, alpha);
    }

    private static void putQuadCorners(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float x0, float y0, float z0, int c0,
                                       float x1, float y1, float z1, int c1,
                                       float x2, float y2, float z2, int c2,
                                       float x3, float y3, float z3, int c3,
                                       int rgb, int alpha) {
        // Face colour multiplied by each corner's shade.
        putQuad(vc, mat, tmp, x0, y0, z0, shadeRgb(rgb, CORNER_SHADE[c0]), alpha,
                x1, y1, z1, shadeRgb(rgb, CORNER_SHADE[c1]), alpha,
                x2, y2, z2, shadeRgb(rgb, CORNER_SHADE[c2]), alpha,
                x3, y3, z3, shadeRgb(rgb, CORNER_SHADE[c3]), alpha);
    }

    /**
     * Voxel box rotated by yaw, pitch and roll: the eight corners are rotated
     * through rotWrite and each face is emitted through emitRotatedFace with its
     * local normal.
     */
    public static void emitVoxelBoxRotated(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                           float cx, float cy, float cz,
                                           float hx, float hy, float hz,
                                           float yawRad, float pitchRad, float rollRad,
                                           int rgb, int alpha) {
        // Same filtering, budget and sizing rules as emitVoxelCube.
        if (alpha <= 5 || hx <= 0.0005f || hy <= 0.0005f || hz <= 0.0005f) return;
        if (alphaFloor > 0 && alpha < alphaFloor) return;
        if (cubesSinceFlush >= 7000) return;
        cubesSinceFlush++;
        float scale = voxelSizeLocked ? 1f
                : (voxelPulseEnabled ? framePixelScale * pulseFactor(cx, cy, cz) : 1f) * variantScale;
        int sizeSeed = (int) (cx * 911f + cy * 577f + cz * 331f);
        if (!voxelSizeLocked && !voxelFrozenDetail) {
            scale *= 0.82f + 0.34f * pixelHash(20931, sizeSeed);
        }
        hx *= scale; hy *= scale; hz *= scale;
        if (pixelDensity < 0.999f && alpha < 200) {
            float keep = pixelHash(24301, (int) (cx * 977f + cy * 613f + cz * 389f));
            if (keep > pixelDensity) return;
        }
        if (cubeVeil < 0.999f) {
            alpha = Math.round(alpha * cubeVeil);
            if (alpha <= 5) return;
        }
        prepareCorners(voxelFrozenDetail ? 12051 : sizeSeed ^ (alpha * 31));

        float cr = Mth.cos(rollRad); float sr = Mth.sin(rollRad);
        float cp = Mth.cos(pitchRad); float sp = Mth.sin(pitchRad);
        float cyw = Mth.cos(yawRad); float syw = Mth.sin(yawRad);
        float[] p = ROT_CORNERS;
        // Corners rotated about the box centre, then moved to it.
        for (int i = 0; i < 8; i++) {
            float ox = (i & 4) == 0 ? -hx : hx;
            float oy = (i & 2) == 0 ? -hy : hy;
            float oz = (i & 1) == 0 ? -hz : hz;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx; p[i * 3 + 1] += cy; p[i * 3 + 2] += cz;
        }
        // Six faces with their local normals; shading comes from the rotated normal.
        emitRotatedFace(vc, mat, tmp, p, 2, 3, 7, 6, rgb, alpha, 0f, 1f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 1, 0, 4, 5, rgb, alpha, 0f, -1f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 6, 4, 0, 2, rgb, alpha, 0f, 0f, -1f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 3, 1, 5, 7, rgb, alpha, 0f, 0f, 1f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 2, 0, 1, 3, rgb, alpha, -1f, 0f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 7, 5, 4, 6, rgb, alpha, 1f, 0f, 0f, cr, sr, cp, sp, cyw, syw);
    }


    /**
     * Shared scratch for eight corners × three floats, overwritten by every rotated emitter.
     */
    private static final float[] ROT_CORNERS = new float[24];
    /**
     * Rotated face normal scratch.
     */
    private static final float[] ROT_NORMAL = new float[3];


    /**
     * Sculpt shape codes; callers pass the literal numbers.
     */
    private static final int SCULPT_WAVE = 0;
    private static final int SCULPT_ORB = 1;
    private static final int SCULPT_SHARD = 2;
    private static final int SCULPT_DUNE = 3;
    private static final int SCULPT_COLUMN = 4;
    private static final int SCULPT_BURST = 5;
    private static final int SCULPT_TWISTER = 6;
    private static final int SCULPT_MOLTEN_WAVE = 7;
    /**
     * Largest grid resolution; SCULPT_OCC is sized 24³.
     */
    private static final int SCULPT_MAX_RES = 24;

    // Rotates the vector by roll (z), then pitch (x), then yaw (y) and writes it to out[off..off+2].
    private static void rotWrite(float vx, float vy, float vz, float cr, float sr, float cp, float sp, float cyw, float syw, float[] out, int off) {
        // Roll in the XY plane.
        float rx = vx * cr - vy * sr;
        float ry = vx * sr + vy * cr;
        // Pitch in the YZ plane.
        float ry2 = ry * cp - vz * sp;
        float rz = ry * sp + vz * cp;
        // Yaw in the XZ plane.
        out[off] = rx * cyw + rz * syw;
        out[off + 1] = ry2;
        out[off + 2] = -rx * syw + rz * cyw;
    }

    private static void emitRotatedFace(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float[] p, int i0, int i1, int i2, int i3, int rgb, int alpha, float nx, float ny, float nz, float cr, float sr, float cp, float sp, float cyw, float syw) {
        rotWrite(nx, ny, nz, cr, sr, cp, sp, cyw, syw, ROT_NORMAL, 0);
        // Simple directional lighting from the rotated face normal.
        float d = Mth.clamp(ROT_NORMAL[1] * 0.8F + ROT_NORMAL[0] * 0.3F + ROT_NORMAL[2] * 0.36F, 0.0F, 1.0F);
        // Example: an unrotated top face gives d 0.8 and shade 0.58 + 0.336 = 0.916.
        int base = shadeRgb(rgb, 0.58F + 0.42F * d);
        // Gloss brightens only upward-facing faces.
        if (cubeGloss > 0.02F && ROT_NORMAL[1] > 0.25F) {
            base = shadeRgb(base, 1.0F + 0.26F * cubeGloss * ROT_NORMAL[1]);
        }
        putQuad(vc, mat, tmp, p[i0 * 3], p[i0 * 3 + 1], p[i0 * 3 + 2], shadeRgb(base, CORNER_SHADE[i0]), alpha, p[i1 * 3], p[i1 * 3 + 1], p[i1 * 3 + 2], shadeRgb(base, CORNER_SHADE[i1]), alpha, p[i2 * 3], p[i2 * 3 + 1], p[i2 * 3 + 2], shadeRgb(base, CORNER_SHADE[i2]), alpha, p[i3 * 3], p[i3 * 3 + 1], p[i3 * 3 + 2], shadeRgb(base, CORNER_SHADE[i3]), alpha);
    }

    /**
     * Ring style codes for emitPixelRing3D: 0 solid, 1 dashed, 2 dotted; callers pass literals.
     */
    private static final int PIXEL_RING_SOLID = 0;
    private static final int PIXEL_RING_DASHED = 1;
    private static final int PIXEL_RING_BEADS = 2;

    // Smoothed trilinear value noise over a hashed integer lattice.
    private static float voxNoise(int seed, float x, float y, float z) {
        int xi = Mth.floor(x);
        int yi = Mth.floor(y);
        int zi = Mth.floor(z);
        float fx = x - (float)xi;
        float fy = y - (float)yi;
        float fz = z - (float)zi;
        // Smoothstep the fractions so values blend without seams.
        fx = fx * fx * (3.0F - 2.0F * fx);
        fy = fy * fy * (3.0F - 2.0F * fy);
        fz = fz * fz * (3.0F - 2.0F * fz);
        // Each lattice corner is hashed from its integer coordinates.
        float c000 = pixelHash(seed, xi * 73856093 ^ yi * 19349663 ^ zi * 83492791);
        float c100 = pixelHash(seed, (xi + 1) * 73856093 ^ yi * 19349663 ^ zi * 83492791);
        float c010 = pixelHash(seed, xi * 73856093 ^ (yi + 1) * 19349663 ^ zi * 83492791);
        float c110 = pixelHash(seed, (xi + 1) * 73856093 ^ (yi + 1) * 19349663 ^ zi * 83492791);
        float c001 = pixelHash(seed, xi * 73856093 ^ yi * 19349663 ^ (zi + 1) * 83492791);
        float c101 = pixelHash(seed, (xi + 1) * 73856093 ^ yi * 19349663 ^ (zi + 1) * 83492791);
        float c011 = pixelHash(seed, xi * 73856093 ^ (yi + 1) * 19349663 ^ (zi + 1) * 83492791);
        float c111 = pixelHash(seed, (xi + 1) * 73856093 ^ (yi + 1) * 19349663 ^ (zi + 1) * 83492791);
        // Blend along x, then y, then z.
        float x00 = c000 + (c100 - c000) * fx;
        float x10 = c010 + (c110 - c010) * fx;
        float x01 = c001 + (c101 - c001) * fx;
        float x11 = c011 + (c111 - c011) * fx;
        float y0 = x00 + (x10 - x00) * fy;
        float y1 = x01 + (x11 - x01) * fy;
        return y0 + (y1 - y0) * fz;
    }

    // Distance from point (px, py) to the 2D segment a-b.
    private static float segDist2(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax;
        float vy = by - ay;
        float wx = px - ax;
        float wy = py - ay;
        float len2 = vx * vx + vy * vy;
        // Projection clamped to the segment; a zero-length segment uses its start point.
        float t = len2 > 1.0E-9F ? Mth.clamp((wx * vx + wy * vy) / len2, 0.0F, 1.0F) : 0.0F;
        float cx = ax + vx * t;
        float cy = ay + vy * t;
        return Mth.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy));
    }

    // Signed distance of the sculpt shape at (x, y, z) in [-1, 1]^3; negative means inside.
    private static float sculptSdf(int shape, float x, float y, float z, float t, int salt) {
        switch (shape) {
            case 0: {

                // Shape 0: a curled blade in the z–y plane from five capsule segments, extruded in
                // x with a width narrowing upward.
                float a = segDist2(z, y, -0.34F, -1.05F, -0.3F, 0.2F) - 0.27F;
                a = Math.min(a, segDist2(z, y, -0.3F, 0.2F, 0.02F, 0.8F) - 0.25F);
                a = Math.min(a, segDist2(z, y, 0.02F, 0.8F, 0.5F, 0.86F) - 0.21F);
                a = Math.min(a, segDist2(z, y, 0.5F, 0.86F, 0.7F, 0.34F) - 0.17F);
                a = Math.min(a, segDist2(z, y, 0.7F, 0.34F, 0.6F, -0.34F) - 0.12F);
                float halfWidth = 0.56F - 0.2F * Mth.clamp((y + 1.05F) / 1.95F, 0.0F, 1.0F);
                float blade = Math.max(a, Math.abs(x) - halfWidth);
                blade = Math.max(blade, Math.max(y - 1.02F, -y - 1.06F));
                return blade + (voxNoise(salt, x * 3.6F, y * 3.6F, z * 3.6F) - 0.5F) * 0.15F;
            }
            case 1: {

                // Shape 1: a slightly squashed sphere shell that breathes with t, roughened by
                // noise; where a second noise exceeds 0.6 the surface is carved in.
                float r = Mth.sqrt(x * x * 0.97F + y * y + z * z * 0.97F);
                float shell = r - (0.86F + 0.1F * Mth.sin(t * 3.1F));
                shell += (voxNoise(salt, x * 2.5F, y * 2.5F, z * 2.5F) - 0.5F) * 0.36F;
                float n2 = voxNoise(salt + 91, x * 5.0F + 3.0F, y * 5.0F, z * 5.0F + 7.0F);
                shell += Math.max(0.0F, n2 - 0.6F) * 1.1F;
                return shell;
            }
            case 2: {

                // Shape 2: five square-section needles of different heights.
                float best = 1.0E9F;
                best = Math.min(best, shardNeedle(x, y, z, 0.0F, 0.0F, 1.0F, 0.17F));
                best = Math.min(best, shardNeedle(x, y, z, 0.36F, 0.22F, 0.78F, 0.14F));
                best = Math.min(best, shardNeedle(x, y, z, -0.32F, 0.26F, 0.68F, 0.13F));
                best = Math.min(best, shardNeedle(x, y, z, 0.18F, -0.36F, 0.58F, 0.12F));
                best = Math.min(best, shardNeedle(x, y, z, -0.24F, -0.3F, 0.48F, 0.11F));
                return best + (voxNoise(salt, x * 4.0F, y * 4.0F, z * 4.0F) - 0.5F) * 0.11F;
            }
            case 3: {

                // Shape 3: three tilted slabs rotated about Y.
                float best = 1.0E9F;
                for (int r = 0; r < 3; r++) {
                    float ang = r * 1.1F + 0.35F;
                    float ca = Mth.cos(ang);
                    float sa = Mth.sin(ang);
                    float ux = x * ca + z * sa;
                    float uz = -x * sa + z * ca;
                    float tilt = 0.34F + 0.16F * r;
                    float yy = y - (r - 1) * 0.46F - ux * tilt;
                    float d = Math.max(Math.abs(uz) - (0.46F + 0.1F * r), Math.abs(yy) - 0.17F);
                    d = Math.max(d, Math.abs(ux) - (0.66F + 0.16F * r));
                    best = Math.min(best, d);
                }
                return best + (voxNoise(salt, x * 4.2F, y * 4.2F, z * 4.2F) - 0.5F) * 0.16F;
            }
            case 4: {

                // Shape 4: a twisted tapering trunk plus four thin licks of hashed heights.
                float ty = Mth.clamp((y + 1.0F) * 0.5F, 0.0F, 1.0F);
                float twist = ty * 2.7F;
                float ca = Mth.cos(twist);
                float sa = Mth.sin(twist);
                float ux = x * ca + z * sa;
                float uz = -x * sa + z * ca;
                float rad = (0.6F - 0.5F * ty) * (1.0F + 0.14F * Mth.sin(ty * 8.5F));
                float trunk = Mth.sqrt(ux * ux + uz * uz * 1.15F) - rad;
                trunk = Math.max(trunk, Math.max(y - 0.98F, -y - 0.98F));
                float lick = 1.0E9F;
                for (int r = 0; r < 4; r++) {
                    float a = r * 1.5708F + 0.55F;
                    float px = Mth.cos(a) * 0.26F;
                    float pz = Mth.sin(a) * 0.26F;
                    float lx = x - px;
                    float lz = z - pz;
                    float high = 1.0F + 0.3F * pixelHash(salt, r * 31);
                    float w = 0.17F * (1.0F - Mth.clamp((y - 0.1F) / high, 0.0F, 1.0F)) + 0.01F;
                    float d = Mth.sqrt(lx * lx + lz * lz) - w;
                    d = Math.max(d, Math.max(y - high, -y - 0.98F));
                    lick = Math.min(lick, d);
                }
                return Math.min(trunk, lick) + (voxNoise(salt, x * 3.4F, y * 3.4F, z * 3.4F) - 0.5F) * 0.2F;
            }
            case 5: {

                // Shape 5: a core sphere plus 14 tapered spikes growing with t.
                float core = Mth.sqrt(x * x + y * y + z * z) - (0.46F + 0.1F * t);
                float spikes = 1.0E9F;

                float norm2 = x * x + y * y + z * z;
                for (int r = 0; r < 14; r++) {
                    // Spike directions spread over the sphere along a golden-angle spiral.
                    float a = r * 2.399F;
                    float by = 1.0F - 2.0F * ((r + 0.5F) / 14.0F);
                    float br = Mth.sqrt(Math.max(0.0F, 1.0F - by * by));
                    float dx = Mth.cos(a) * br;
                    float dz = Mth.sin(a) * br;

                    float proj = x * dx + y * by + z * dz;
                    float perp = Mth.sqrt(Math.max(0.0F, norm2 - proj * proj));
                    float len = (0.8F + 0.3F * pixelHash(salt, r * 17)) * (0.55F + 0.6F * t);
                    float w = 0.135F * (1.0F - 0.8F * Mth.clamp(proj / Math.max(0.2F, len), 0.0F, 1.0F)) + 0.008F;
                    float d = Math.max(perp - w, Math.max(-proj - 0.05F, proj - len));
                    spikes = Math.min(spikes, d);
                }
                return Math.min(core, spikes) + (voxNoise(salt, x * 4.4F, y * 4.4F, z * 4.4F) - 0.5F) * 0.1F;
            }
            case 6: {

                // Shape 6: a hollow flaring cone with three spiral ridges.
                float ty = Mth.clamp((y + 1.0F) * 0.5F, 0.0F, 1.0F);
                float cone = (0.30F + 0.52F * (float)Math.pow(ty, 0.85) ) * (1.0F + 0.05F * Mth.sin(ty * 9.0F));
                float r = Mth.sqrt(x * x + z * z);
                float d = r - cone;

                // Points within 45% of the cone radius count as outside.
                d = Math.max(d, -(r - cone * 0.45F));

                float ang = (float)Math.atan2(z, x);
                float ridge = 1.0E9F;
                for (int s = 0; s < 3; s++) {
                    float ph = ang + ty * 7.4F + s * 2.094F;
                    float rr = Mth.sqrt((r - cone - 0.02F) * (r - cone - 0.02F) + Mth.sin(ph) * 0.1F * (Mth.sin(ph) * 0.1F));
                    ridge = Math.min(ridge, rr - 0.13F);
                }
                d = Math.min(d, ridge);
                d = Math.max(d, Math.max(y - 1.0F, -y - 1.02F));
                return d + (voxNoise(salt, x * 3.4F, y * 3.4F, z * 3.4F) - 0.5F) * 0.14F;
            }
            case 7: {
                // Shape 7: the same smoothstep phases as the molten wave drive a rising, curling
                // and collapsing crest over a flat base slab.
                float riseU = Mth.clamp(t / 0.48F, 0.0F, 1.0F);
                float rise = riseU * riseU * (3.0F - 2.0F * riseU);
                float curlU = Mth.clamp((t - 0.24F) / 0.44F, 0.0F, 1.0F);
                float curl = curlU * curlU * (3.0F - 2.0F * curlU);
                float collapseU = Mth.clamp((t - 0.68F) / 0.32F, 0.0F, 1.0F);
                float collapse = collapseU * collapseU * (3.0F - 2.0F * collapseU);
                float height = 0.16F + 0.84F * rise * (1.0F - 0.58F * collapse);
                float crestY = -0.78F + 1.62F * height;
                float backZ = 0.46F - 0.18F * rise;
                float shoulderZ = 0.20F - 0.20F * curl;
                float crestZ = -0.12F - 0.42F * curl;
                float lipZ = crestZ - 0.32F - 0.28F * curl;
                float lipY = crestY - (0.22F + 0.60F * curl + 0.35F * collapse);

                float dmin = 1.0E9F;
                dmin = Math.min(dmin, segDist2(z, y, backZ, -0.98F, backZ, -0.28F + 0.20F * rise) - 0.29F);
                dmin = Math.min(dmin, segDist2(z, y, backZ, -0.28F + 0.20F * rise, shoulderZ, crestY - 0.36F) - 0.25F);
                dmin = Math.min(dmin, segDist2(z, y, shoulderZ, crestY - 0.36F, crestZ, crestY) - 0.22F);
                dmin = Math.min(dmin, segDist2(z, y, crestZ, crestY, lipZ, lipY) - 0.17F);
                dmin = Math.min(dmin, segDist2(z, y, lipZ, lipY, lipZ + 0.08F, Math.max(-0.92F, lipY - 0.28F)) - 0.11F);

                float base = Math.max(Math.abs(y + 0.88F) - 0.15F, Math.abs(z - 0.02F) - 0.64F);
                dmin = Math.min(dmin, base);
                float width = 0.84F - 0.16F * Mth.clamp((y + 1.0F) * 0.5F, 0.0F, 1.0F);
                float blade = Math.max(dmin, Math.abs(x) - width);
                blade = Math.max(blade, Math.max(y - 1.04F, -y - 1.06F));
                return blade + (voxNoise(salt, x * 4.4F, y * 4.4F, z * 4.4F) - 0.5F) * 0.12F;
            }
            default:
                // Unknown shapes: a sphere of radius 0.8.
                return Mth.sqrt(x * x + y * y + z * z + 0.0F) - 0.8F;
        }
    }

    private static float shardNeedle(float x, float y, float z, float ox, float oz, float hgt, float rad0) {
        // ty is 0 at y −0.55 and 1 at the tip; the radius tapers to 0.012.
        float ty = Mth.clamp((y + 0.55F) / (hgt + 0.55F), 0.0F, 1.0F);
        float rad = rad0 * (1.0F - (float)Math.pow(ty, 1.35) ) + 0.012F;
        // L1 distance gives a square section rotated 45°.
        float facet = (Math.abs(x - ox) + Math.abs(z - oz)) * 0.8F - rad;
        return Math.max(facet, Math.max(y - hgt, -y - 0.6F));
    }

    /**
     * Shared occupancy grid indexed (i·res + j)·res + k; only the first res³ entries are used.
     */
    private static final byte[] SCULPT_OCC = new byte[24 * 24 * 24];

    // Samples the shape on a res^3 grid (yawed around Y) into SCULPT_OCC, 1 = filled.
    private static void fillSculpt(int shape, int res, float t, int salt, float cyaw, float syaw) {
        // Cell centres at −1 + (i + 0.5) × 2/res.
        float step = 2.0F / res;
        for (int i = 0; i < res; i++) {
            float nx = -1.0F + (i + 0.5F) * step;
            for (int k = 0; k < res; k++) {
                float nz = -1.0F + (k + 0.5F) * step;

                // Sample point rotated by yaw about Y.
                float sx = nx * cyaw - nz * syaw;
                float sz = nx * syaw + nz * cyaw;
                for (int j = 0; j < res; j++) {
                    float ny = -1.0F + (j + 0.5F) * step;
                    byte in = (byte)(sculptSdf(shape, sx, ny, sz, t, salt) < 0.0F ? 1 : 0);
                    SCULPT_OCC[(i * res + j) * res + k] = in;
                }
            }
        }
    }

    // A filled voxel is skin when it lies on the grid border or touches an empty neighbour.
    private static boolean sculptSkin(int res, int i, int j, int k) {
        int idx = (i * res + j) * res + k;
        if (SCULPT_OCC[idx] == 0) return false;
        // Filled cells on the grid border are always skin.
        if (i == 0 || i == res - 1 || j == 0 || j == res - 1 || k == 0 || k == res - 1) return true;
        int di = res * res;
        int dj = res;
        // Otherwise skin means an empty face neighbour.
        return SCULPT_OCC[idx - di] == 0 || SCULPT_OCC[idx + di] == 0
                || SCULPT_OCC[idx - dj] == 0 || SCULPT_OCC[idx + dj] == 0
                || SCULPT_OCC[idx - 1] == 0 || SCULPT_OCC[idx + 1] == 0;
    }

    private static int countSculptSkin(int res) {
        int n = 0;
        for (int i = 0; i < res; i++) {
            for (int j = 0; j < res; j++) {
                for (int k = 0; k < res; k++) {
                    if (sculptSkin(res, i, j, k)) n++;
                }
            }
        }
        return n;
    }

    private static int moltenLavaRgb(float nx, float ny, float nz, float u, int salt, int deep, int body, int high, int tip) {
        // A low-frequency warp distorts the plate pattern.
        float warp = voxNoise(salt + 6778, nx * 2.3F, ny * 2.3F, nz * 2.3F) - 0.5F;

        float plates = voxNoise(salt + 6771, nx * 6.4F + warp * 1.8F, ny * 6.4F + nx * 0.6F, nz * 6.4F - warp * 1.8F);
        float grain = voxNoise(salt + 20905, nx * 15.0F, ny * 15.0F, nz * 15.0F);
        // Cracks glow where the plate noise is close to its midpoint.
        float crack = Math.abs(plates - 0.5F);
        int rgb;
        // Example crack 0.03: heat 0.6, mix 0.68 toward the tip colour.
        if (crack < 0.075F) {
            float heat = 1.0F - crack / 0.075F;
            rgb = mixRgb(body, tip, 0.35F + 0.55F * heat);
        } else if (plates > 0.61F) {
            rgb = mixRgb(deep, body, 0.25F + 0.20F * grain);
        } else if (plates < 0.39F) {
            rgb = mixRgb(body, high, 0.42F + 0.30F * grain);
        } else {
            rgb = mixRgb(body, high, 0.20F + 0.40F * grain);
        }

        float crustMask = voxNoise(salt + 49239, nx * 3.8F, ny * 3.8F, nz * 3.8F);
        // Dark crust patches where the mask exceeds 0.64, except near cracks.
        if (crustMask > 0.64F && crack > 0.08F) {
            rgb = mixRgb(rgb, mixRgb(deep, body, 0.18F), 0.55F);
        }

        // Slow shimmer by position and frame time.
        float pulse = 0.94F + 0.06F * Mth.sin(frameTimeSeconds * 3.0F + nx * 5.1F + ny * 3.7F + nz * 4.3F);
        return shadeRgb(rgb, pulse);
    }

    // === 3D 像素风：体素雕刻网格 ===
    /**
     * 在 res³ 网格中填充造型，只输出表层体素；颜色按高度与朝向在 deep→body→high→tip 间渐变。
     * 分辨率按预算自适应，返回实际输出的方块数。
     */
    public static int emitVoxelSculpt(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            int shape,
            float cx,
            float cy,
            float cz,
            float radius,
            float yawRad,
            float t,
            int deep,
            int body,
            int high,
            int tip,
            int salt,
            int alpha,
            int budget
    ) {
        if (alpha <= 6 || radius <= 0.05F) return 0;
        // Skipped when fewer than 48 cubes remain of the 7000 budget.
        int room = 7000 - cubesSinceFlush;
        if (room < 48) return 0; // 剩余预算不足，跳过造型
        int maxCubes = Math.min(budget, room);
        float cyaw = Mth.cos(yawRad);
        float syaw = Mth.sin(yawRad);
        // 先以 16 的分辨率试算，再按预算缩放分辨率（8–24）
        int res = 16;
        // Trial fill at resolution 16.
        fillSculpt(shape, res, t, salt, cyaw, syaw);
        int skin = countSculptSkin(res);
        if (skin > maxCubes) {
            // 超出预算时按面积比例降分辨率，再逐级下调
            res = Mth.clamp((int) (res * Mth.sqrt((float) maxCubes / skin)), 8, 24);
            // Example: 900 skin cells over a budget of 400 gives 16 × √0.444 ≈ 10.7, so resolution
            // 10.
            fillSculpt(shape, res, t, salt, cyaw, syaw);
            skin = countSculptSkin(res);
            // Step down until the skin fits or resolution 8.
            while (skin > maxCubes && res > 8) {
                res--;
                fillSculpt(shape, res, t, salt, cyaw, syaw);
                skin = countSculptSkin(res);
            }
        } else if (res < 24) {
            // Under budget: grow by the same ratio, capped at 24.
            res = Mth.clamp((int) (res * Mth.sqrt((float) maxCubes / Math.max(1, skin))), res, 24);
            fillSculpt(shape, res, t, salt, cyaw, syaw);
            skin = countSculptSkin(res);
        }
        // 熔岩造型再次逐级下调，确保不超预算
        if (shape == 7) {
            // Molten wave steps down again until it fits.
            while (skin > maxCubes && res > 8) {
                res--;
                fillSculpt(shape, res, t, salt, cyaw, syaw);
                skin = countSculptSkin(res);
            }
        }
        if (skin <= 0) return 0;
        float step = 2.0F / res;
        // Cube half size just over half a cell, so neighbours overlap slightly.
        float hsz = radius * step * 0.54F;
        int emitted = 0;

        for (int i = 0; i < res; i++) {
            float nx = -1.0F + (i + 0.5F) * step;
            for (int k = 0; k < res; k++) {
                float nz = -1.0F + (k + 0.5F) * step;
                float sx = nx * cyaw - nz * syaw; // 按 yaw 水平旋转
                float sz = nx * syaw + nz * cyaw;
                for (int j = 0; j < res; j++) {
                    if (!sculptSkin(res, i, j, k)) continue;
                    float ny = -1.0F + (j + 0.5F) * step;
                    int voxSalt = salt + i * 73 + j * 131 + k * 17;

                    // Colour position rises with height and rotated z; example ny 0, sz 0 gives
                    // 0.73.
                    float u = Mth.clamp(
                            0.42F + 0.62F * (ny * 0.5F + 0.5F) + 0.20F * sz,
                            0.0F,
                            1.0F
                    );
                    int rgb = rampRgb(u, deep, body, high, tip);
                    if (shape == 7) {
                        rgb = moltenLavaRgb(nx, ny, nz, u, salt, deep, body, high, tip);
                    } else {
                        rgb = jitterRgb(rgb, voxSalt, 0.05F);
                    }

                    // 确定性剔除：密度低于 1 且半透明时按哈希丢弃部分体素
                    if (pixelDensity < 0.999F && alpha < 200) {
                        // Thinning hash per cell, stable while the grid stays the same.
                        float keep = pixelHash(0x5EED ^ shape, i * 977 + j * 613 + k * 389);
                        if (keep > pixelDensity) continue;
                    }

                    // 每个体素的尺寸抖动，少数特别大或特别小
                    float grain = pixelHash(voxSalt, 13);
                    float sizeMul = 0.82F + 0.30F * grain;
                    if (grain > 0.97F) {
                        sizeMul *= 1.12F;
                    } else if (grain < 0.08F) {
                        sizeMul *= 0.88F;
                    }
                    int voxAlpha = alpha;

                    float px = cx + sx * radius;
                    float py = cy + ny * radius;
                    float pz = cz + sz * radius;
                    emitVoxelCube(vc, mat, tmp, px, py, pz,
                            hsz * sizeMul, hsz * sizeMul, hsz * sizeMul, rgb, voxAlpha);
                    // Counts attempted cubes, including any emitVoxelCube drops.
                    emitted++;
                }
            }
        }
        return emitted;
    }

    /**
     * 点相对中心朝向原点（相机）的程度：-1 背对，1 正对；中心或偏移过近时为 0。
     */
    private static float nearness(float cx, float cy, float cz, float px, float py, float pz) {
        // The centre is relative to the camera, so −c points at the camera.
        float l = Mth.sqrt(cx * cx + cy * cy + cz * cz);
        if (l < 0.01F) {
            return 0.0F;
        }
        float vx = -cx / l;
        float vy = -cy / l;
        float vz = -cz / l;
        float dx = px - cx;
        float dy = py - cy;
        float dz = pz - cz;
        float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 0.001F) {
            return 0.0F;
        }
        // Cosine between the offset and the direction to the camera.
        return (dx * vx + dy * vy + dz * vz) / dl;
    }

    // 按 nearness 将 alpha 缩放到 34%–100%，背面更淡
    private static int depthAlpha(int alpha, float nearness) {
        // Example: nearness −1 gives 34%, 0 gives 67%, 1 gives 100%.
        return Math.round(alpha * (0.34F + 0.66F * (0.5F + 0.5F * nearness)));
    }

    // === 3D 像素风：组合原语 ===
    // 全部复用 emitVoxelCube / emitVoxelBoxRotated，深度感由 nearness 折算到 alpha。

    public static void emitPixelHoloCage3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float half,
            float yaw,
            float pitch,
            float roll,
            int edgeRgb,
            int nodeRgb,
            int alpha,
            int salt
    ) {
        // Skips faint or tiny cages.
        if (alpha <= 8 || half <= 0.02F) return;
        float cr = Mth.cos(roll);
        float sr = Mth.sin(roll);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        float cyw = Mth.cos(yaw);
        float syw = Mth.sin(yaw);
        float[] p = ROT_CORNERS;
        for (int i = 0; i < 8; i++) {
            float ox = (i & 4) == 0 ? -half : half;
            float oy = (i & 2) == 0 ? -half : half;
            float oz = (i & 1) == 0 ? -half : half;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx;
            p[i * 3 + 1] += cy;
            p[i * 3 + 2] += cz;
        }
        // Four interior points per edge.
        int steps = 5;
        float nodeHalf = half * 0.085F;
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    int i0;
                    int i1;
                    if (axis == 0) {
                        i0 = (a << 1) | b;
                        i1 = 4 | (a << 1) | b;
                    } // += x
                    else if (axis == 1) {
                        i0 = (a << 2) | b;
                        i1 = (a << 2) | 2 | b;
                    } // += y
                    else {
                        i0 = (a << 2) | (b << 1);
                        i1 = (a << 2) | (b << 1) | 1;
                    } // += z
                    for (int s = 1; s < steps; s++) {
                        float u = s / (float) steps;
                        float px = Mth.lerp(u, p[i0 * 3], p[i1 * 3]);
                        float py = Mth.lerp(u, p[i0 * 3 + 1], p[i1 * 3 + 1]);
                        float pz = Mth.lerp(u, p[i0 * 3 + 2], p[i1 * 3 + 2]);
                        float nr = nearness(cx, cy, cz, px, py, pz);
                        float hsz = nodeHalf * (0.62F + 0.42F * pixelHash(salt, axis * 41 + s * 7 + a * 3 + b));
                        emitVoxelCube(vc, mat, tmp, px, py, pz, hsz, hsz, hsz, edgeRgb, depthAlpha(alpha, nr));
                    }
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            float px = p[i * 3];
            float py = p[i * 3 + 1];
            float pz = p[i * 3 + 2];
            float nr = nearness(cx, cy, cz, px, py, pz);
            // Corner nodes are 1.7 times the edge node size.
            emitVoxelCube(vc, mat, tmp, px, py, pz, nodeHalf * 1.7F, nodeHalf * 1.7F, nodeHalf * 1.7F, nodeRgb, depthAlpha(alpha, nr));
        }
    }

    // === 圆环发射 =================================================================

    /**
     * 由纬线环上的体素点和两条经线点组成的全息球；每第 4 个点用强调色。
     */
    public static void emitPixelHoloSphere3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            float yaw,
            int ringRgb,
            int accentRgb,
            int alpha,
            int salt
    ) {
        if (alpha <= 8 || radius <= 0.05F) return;
        int lat = 6; // 纬线环数
        float cyw = Mth.cos(yaw);
        float syw = Mth.sin(yaw);
        for (int i = 0; i < lat; i++) {
            // Latitudes avoid the poles by half a band.
            float theta = -Mth.HALF_PI + (i + 0.5F) * (Mth.PI / lat);
            float yy = radius * Mth.sin(theta);
            float rr = radius * Mth.cos(theta);
            int n = Math.max(6, Math.round(rr / 0.072F)); // 点数随环半径增加，至少 6
            for (int k = 0; k < n; k++) {
                float ang = (float) k * (float) (6.283185307179586 / n) + yaw;
                float lx = Mth.cos(ang) * rr;
                float lz = Mth.sin(ang) * rr;
                float px = cx + lx * cyw + lz * syw;
                float pz = cz - lx * syw + lz * cyw;
                float py = cy + yy;
                float nr = nearness(cx, cy, cz, px, py, pz);
                boolean pole = i == 0 || i == lat - 1;
                float hsz = radius * (pole ? 0.040F : 0.052F) * (0.8F + 0.4F * pixelHash(salt, i * 37 + k));
                emitVoxelCube(vc, mat, tmp, px, py, pz, hsz, hsz, hsz,
                        (k % 4 == 0) ? accentRgb : ringRgb, depthAlpha(alpha, nr));
            }
        }
        // Two meridians of 11 points.
        for (int m = 0; m < 2; m++) { // 两条经线，每 15° 一点
            float phi = m * Mth.PI;
            for (int k = 1; k < 12; k++) {
                float th = -Mth.HALF_PI + k * (Mth.PI / 12);
                float lx = Mth.cos(th) * Mth.cos(phi) * radius;
                float lz = Mth.cos(th) * Mth.sin(phi) * radius;
                float px = cx + lx * cyw + lz * syw;
                float pz = cz - lx * syw + lz * cyw;
                float py = cy + Mth.sin(th) * radius;
                float nr = nearness(cx, cy, cz, px, py, pz);
                emitVoxelCube(vc, mat, tmp, px, py, pz,
                        radius * 0.032F, radius * 0.032F, radius * 0.032F,
                        accentRgb, depthAlpha(alpha, nr));
            }
        }
    }

    /**
     * 三道略微错开倾角的体素圆环，加上内部 7 个强调色星点。
     */
    public static void emitPixelHoloDisc3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            float yawRad,
            float pitchRad,
            int rgbA,
            int rgbB,
            int alpha,
            int salt
    ) {
        if (alpha <= 8 || radius <= 0.04F) return;
        float dx = Mth.sin(yawRad);
        float dz = Mth.cos(yawRad);
        float sx = Mth.cos(yawRad);
        // Side axis is perpendicular to the facing.
        float sz = -Mth.sin(yawRad); // 侧向基 = (cyaw, -syaw)
        float hsz = radius * 0.038F;
        for (int ringI = 0; ringI < 3; ringI++) {
            float rr = radius * (1.0F - 0.13F * ringI);
            float tilt = pitchRad + (ringI - 1) * 0.10F; // 各环倾角略有不同
            float ct = Mth.cos(tilt);
            float st = Mth.sin(tilt);
            int n = Math.max(10, Math.round(rr / 0.068F));
            for (int k = 0; k < n; k++) {
                float ang = (float) k * (float) (6.283185307179586 / n) + ringI * 0.22F;
                float ox = Mth.cos(ang) * rr;
                float oz = Mth.sin(ang) * rr;
                // ox runs along the side axis; oz splits into height by cos(tilt) and depth along
                // the facing by sin(tilt).
                float px = cx + sx * ox + dx * (oz * st);
                float py = cy + (oz * ct);
                float pz = cz + sz * ox + dz * (oz * st);
                float nr = nearness(cx, cy, cz, px, py, pz);
                float s = hsz * (0.78F + 0.42F * pixelHash(salt, ringI * 53 + k));
                emitVoxelCube(vc, mat, tmp, px, py, pz, s, s, s, ((k + ringI) % 5 == 0) ? rgbB : rgbA, depthAlpha(alpha, nr));
            }
        }
        for (int k = 0; k < 7; k++) { // 内部星点
            // Star angles depend on the salt, fixed per instance.
            float ang = k * 0.897F + salt * 0.01F;
            float rr = radius * (0.18F + 0.22F * pixelHash(salt, k * 19));
            float px = cx + sx * Mth.cos(ang) * rr + dx * Mth.sin(ang) * rr * 0.35F;
            float py = cy + Mth.sin(ang) * rr * 0.55F;
            float pz = cz + sz * Mth.cos(ang) * rr + dz * Mth.sin(ang) * rr * 0.35F;
            float nr = nearness(cx, cy, cz, px, py, pz);
            emitVoxelCube(vc, mat, tmp, px, py, pz, hsz * 0.7F, hsz * 0.7F, hsz * 0.7F, rgbB, depthAlpha(Math.round(alpha * 0.85F), nr));
        }
    }

    // === 3D 像素风：浪、火舌 ========================================================

    /**
     * 由旋转箱体堆叠成的浪墙：横向 15 列、纵向 4 层，顶部向前卷，附带浪尖泡沫与飞沫。
     */
    public static void emitPixelWave3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            float height,
            float yawRad,
            float curl,
            float progress,
            int bodyRgb,
            int deepRgb,
            int foamRgb,
            int alpha,
            int salt
    ) {
        if (alpha <= 6 || radius <= 0.05F || height <= 0.01F) return;
        float dirX = Mth.sin(yawRad); // 前进方向
        float dirZ = Mth.cos(yawRad);
        float sideX = Mth.cos(yawRad); // 横向展开方向
        float sideZ = -Mth.sin(yawRad);

        // Deep tone from the darker of deep and body.
        int darkerTone = luminanceRgb(deepRgb) <= luminanceRgb(bodyRgb) ? deepRgb : bodyRgb;
        int deepTone = shadeRgb(mixRgb(darkerTone, bodyRgb, 0.25F), 0.55F);

        int midTone = mixRgb(bodyRgb, foamRgb, 0.12F);
        int crestTone = mixRgb(bodyRgb, foamRgb, 0.28F);

        int steps = 15; // 横向列数
        int levels = 4; // 纵向层数
        for (int i = 0; i < steps; i++) {
            float u = i / (float) (steps - 1);
            float env = Mth.sin(u * Mth.PI); // 两端收窄的包络
            // The square root widens the envelope toward the ends.
            env = Mth.sqrt(Mth.clamp(env, 0.0F, 1.0F));
            float lateral = (u - 0.5F) * 2.0F * radius;
            // Height grows from 55% to 100% with progress.
            float h = height * env * (0.55F + 0.45F * progress);
            float wob = Mth.sin(u * 7.0F + frameTimeSeconds * 2.2F) * 0.035F * env;
            for (int l = 0; l < levels; l++) {
                float v = l / (float) (levels - 1);
                // 越高越向前卷
                float lean = curl * v * v * 0.7F * radius;
                float px = cx + sideX * (lateral + wob) + dirX * lean;
                float pz = cz + sideZ * (lateral + wob) + dirZ * lean;
                float py = cy + v * h;
                // 上层更细
                float half = (0.055F - 0.018F * v) * (0.7F + 0.45F * env);
                int col = rampRgb(v, deepTone, bodyRgb, midTone, crestTone);
                float lit = 0.84F + 0.26F * (0.5F + 0.5F * Mth.cos(u * Mth.TWO_PI - 0.6F));
                col = shadeRgb(jitterRgb(col, salt + i * 31 + l, 0.055F), lit);
                int a = Math.round(alpha * (0.72F + 0.28F * v) * (0.4F + 0.6F * env));
                float pitch = curl * v * 1.15F;
                float roll = (u - 0.5F) * 0.55F;
                emitVoxelBoxRotated(vc, mat, tmp, px, py, pz, half, half * 0.85F, half * 0.55F, yawRad, pitch, roll, col, a);
            }
            // 浪尖泡沫
            if (env > 0.62F && ((i + salt) & 3) == 0) {
                float lean = curl * 0.7F * radius;
                float px = cx + sideX * lateral + dirX * lean;
                float pz = cz + sideZ * lateral + dirZ * lean;
                emitVoxelBoxRotated(vc, mat, tmp, px, cy + h + 0.035F, pz, 0.032F, 0.022F, 0.026F,
                        yawRad + 0.4F, curl * 1.35F, 0.3F, jitterRgb(foamRgb, salt + i * 7, 0.04F), Math.round(alpha * 0.95F * env));
            }
        }
        // 沿抛物线运动的飞沫，位置对齐到 1/16 格
        for (int s = 0; s < 6; s++) {
            float u = (s + 0.5F) / 6.0F;
            float lateral = (u - 0.5F) * 2.0F * radius;
            float tt = progress;
            // Spray rises until progress about 0.21, then falls.
            float up = 0.55F * tt - 1.3F * tt * tt; // 先升后落
            float px = cx + sideX * lateral + dirX * (curl * 0.75F * radius);
            float pz = cz + sideZ * lateral + dirZ * (curl * 0.75F * radius);
            emitVoxelBoxRotated(vc, mat, tmp, quantize(px, 1.0F / 16.0F), quantize(cy + height * 0.80F + up, 1.0F / 16.0F), quantize(pz, 1.0F / 16.0F), 0.024F, 0.034F, 0.024F,
                    yawRad, 0.6F * tt, 0.4F, s == 2 ? foamRgb : bodyRgb, Math.round(alpha * 0.85F));
        }
    }

    /**
     * 火舌 = 垂直堆叠的 3D 像素厚条（底部宽→顶端尖，alpha 逐段衰减）。
     */
    public static void emitPixelFlameLick3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float x,
            float y,
            float z,
            float height,
            float baseHalf,
            float sway,
            float phase,
            int coreRgb,
            int tipRgb,
            int alpha,
            int salt
    ) {
        if (alpha <= 6 || height <= 0.02F) return;
        int segs = 6;
        for (int k = 0; k < segs; k++) {
            float u = k / (float) (segs - 1);
            // Bend grows toward the tip.
            float bend = Mth.sin(phase + u * 3.1F) * sway * u;
            float bendZ = Mth.cos(phase * 0.7F + u * 2.3F) * sway * 0.55F * u;
            // Width tapers to 32% at the tip.
            float half = baseHalf * (1.0F - 0.68F * u);
            int col = rampRgb(u,
                    shadeRgb(coreRgb, 0.52F),
                    coreRgb,
                    mixRgb(coreRgb, tipRgb, 0.55F),
                    tipRgb);
            col = jitterRgb(col, salt + k * 17, 0.06F);
            int a = Math.round(alpha * (1.0F - 0.30F * u));
            emitVoxelBoxRotated(vc, mat, tmp, x + bend, y + u * height, z + bendZ, half, half * 1.3F, half * 0.85F,
                    Mth.sin(phase) * 0.25F, Mth.sin(phase + u * 3.1f + 1.57F) * sway * 2.4F, bendZ * 3.0f, col, a);
        }
    }

    // === 3D 像素风：碎片 =========================================================

    /**
     * 沿方向排列的 3 段逐渐收窄的箱体，外加一块侧向小碎片。
     */
    public static void emitPixelShard3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float x,
            float y,
            float z,
            float length,
            float half,
            float dirX,
            float dirY,
            float dirZ,
            int baseRgb,
            int tipRgb,
            int alpha,
            int salt
    ) {
        if (alpha <= 6 || length <= 0.01F) return;
        float len = Mth.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (len < 1.0E-3F) return;
        float nx = dirX / len;
        float ny = dirY / len;
        float nz = dirZ / len;
        // Yaw and pitch that turn the box's Y axis along the direction; pitch measured from +Y.
        float yaw = (float) Math.atan2(nx, nz);
        float pitch = (float) Math.acos(Mth.clamp(ny, -1.0F, 1.0F));
        // Three overlapping segments centred at 1/6, 1/2 and 5/6 of the length.
        for (int k = 0; k < 3; k++) { // 逐段收窄
            float u = (k + 0.5F) / 3.0F;
            float h = half * (1.0F - 0.64F * u);
            emitVoxelBoxRotated(vc, mat, tmp, x + nx * length * u, y + ny * length * u, z + nz * length * u,
                    h * 0.6F, length * 0.20F, h, yaw, pitch, 0.28F * ((salt & 1) == 0 ? 1.0F : -1.0F),
                    jitterRgb(rampRgb(u,
                            shadeRgb(baseRgb, 0.55F),
                            baseRgb,
                            mixRgb(baseRgb, tipRgb, 0.60F),
                            tipRgb), salt + k * 23, 0.05F), Math.round(alpha * (1.0F - 0.22F * u)));
        }
        // 侧向小碎片
        emitVoxelBoxRotated(vc, mat, tmp, x + nx * length * 0.42F + nz * half * 0.8F, y + ny * length * 0.42F,
                z + nz * length * 0.42F - nx * half * 0.8F, half * 0.34F, length * 0.10F, half * 0.34F, yaw, pitch + 0.6F, 0.5F,
                tipRgb, Math.round(alpha * 0.75F));
    }

    // === 3D 像素风：触须 =========================================================

    /**
     * 从起点到终点、向水平侧弯曲的分段触须，每段一个朝向该段的箱体，越往末端越细越淡。
     */
    public static void emitPixelTendril3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float bow,
            int segments,
            float half,
            int baseRgb,
            int tipRgb,
            int alpha,
            int salt
    ) {
        // Needs at least two segments.
        if (alpha <= 6 || segments < 2) return;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-2F) return;
        float px = -dz / dist; // horizontal perpendicular → bow
        float pz = dx / dist;
        float pl = Mth.sqrt(px * px + pz * pz);
        if (pl < 1.0E-3F) {
            px = 1.0F;
            pz = 0.0F;
            pl = 1.0F;
        }
        px /= pl;
        pz /= pl;
        float prevX = x0;
        float prevY = y0;
        float prevZ = z0;
        for (int k = 1; k <= segments; k++) {
            float u = k / (float) segments;
            // Bend peaks mid-tendril and lifts by 35% of the bow.
            float bend = Mth.sin(u * Mth.PI) * bow;
            float cxx = Mth.lerp(u, x0, x1) + px * bend;
            float cyy = Mth.lerp(u, y0, y1) + bend * 0.35F;
            float czz = Mth.lerp(u, z0, z1) + pz * bend;
            // 本段方向
            float sx = cxx - prevX;
            float sy = cyy - prevY;
            float sz = czz - prevZ;
            float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl > 5.0E-4F) {
                float yaw = (float) Math.atan2(sx / sl, sz / sl);
                float pitch = (float) Math.acos(Mth.clamp(sy / sl, -1.0F, 1.0F));
                float h = half * (1.0F - 0.58F * u);
                // Each box sits at the segment midpoint, stretched along it.
                emitVoxelBoxRotated(vc, mat, tmp, (prevX + cxx) * 0.5F, (prevY + cyy) * 0.5F, (prevZ + czz) * 0.5F,
                        h, sl * 0.62F, h * 0.85F, yaw, pitch, 0.0F,
                        jitterRgb(rampRgb(u,
                                shadeRgb(baseRgb, 0.50F),
                                baseRgb,
                                mixRgb(baseRgb, tipRgb, 0.55F),
                                tipRgb), salt + k * 29, 0.05F), Math.round(alpha * (1.0F - 0.28F * u)));
            }
            prevX = cxx;
            prevY = cyy;
            prevZ = czz;
        }
    }

    private static float pulseFactor(float seed0, float seed1, float seed2) {
        // Frozen detail gives every cube the pulse of the origin, so cubes pulse together.
        if (voxelFrozenDetail) {
            return smoothPulse(0F, 0F, 0F);
        }
        return smoothPulse(seed0, seed1, seed2);
    }

    private static float smoothPulse(float a, float b, float c) {
        float h = a * 12.9898F + b * 78.233F + c * 37.719F;
        // Wrap the seed into [0, 2*PI).
        float n = h - (float) Math.floor(h * 0.15915494F) * Mth.TWO_PI;
        float w1 = 1.15F;
        float w2 = 0.41F;
        float t = frameTimeSeconds;
        // Range about 0.72 to 1.12.
        return 0.92F
                + 0.11F * Mth.sin(t * w1 + n)
                + 0.09F * Mth.sin(t * w2 + n * 2.3F);
    }

    public static int[] palette(WeaponVisualEffectId fx, int variant) {
        return palette(fx, variant, 0);
    }

    public static int[] palette(WeaponVisualEffectId fx, int variant, int paletteMask) {
        int primaryTarget = paletteMask == 0
                ? fx.primaryRgb
                : paletteColor(paletteMask, fx.primaryRgb, palettePhase(frameTimeSeconds), 0);
        int secondaryTarget = paletteMask == 0
                ? fx.secondaryRgb
                : paletteColor(paletteMask, fx.secondaryRgb, palettePhase(frameTimeSeconds), 1);
        int highlightTarget = paletteMask == 0
                ? fx.highlightRgb
                : paletteColor(paletteMask, fx.highlightRgb, palettePhase(frameTimeSeconds), 2);
        // Without a palette mask colours ease toward the effect colours, with separate keys per
        // role (id, 1000 + id, 2000 + id).
        int core = paletteMask == 0 ? smoothColor(fx.id, primaryTarget) : primaryTarget;
        int glow = paletteMask == 0 ? smoothColor(1000 + fx.id, secondaryTarget) : secondaryTarget;
        int highlight = paletteMask == 0 ? smoothColor(2000 + fx.id, highlightTarget) : highlightTarget;
        // Accent brightness 0.94 to 1.045 by variant.
        float accentBrightness = 0.94F + (variant & 7) * 0.015F;
        int accent = shadeRgb(highlight, accentBrightness);
        return new int[] {core, glow, accent};
    }

    /** Mix from a stored color toward the target by a small fixed amount each frame. */
    public static int smoothColor(int key, int target) {
        int tr = (target >> 16) & 0xFF;
        int tg = (target >> 8) & 0xFF;
        int tb = target & 0xFF;
        float[] cur = SMOOTH_COLORS.get(key);
        if (cur == null) {
            // A new key stores the target and returns it exactly.
            cur = new float[] { tr, tg, tb, -1F };
            SMOOTH_COLORS.put(key, cur);
            // Past 256 keys the whole map is cleared, so colours snap to their targets again.
            if (SMOOTH_COLORS.size() > 256) {
                SMOOTH_COLORS.clear();
            }
            return target;
        }
        // Steps once per frame by 5.5% of the gap; example red 0 toward 200 becomes 11 after one
        // frame.
        if ((int) cur[3] != frameIndex) {
            float k = 0.055F;
            cur[0] += (tr - cur[0]) * k;
            cur[1] += (tg - cur[1]) * k;
            cur[2] += (tb - cur[2]) * k;
            cur[3] = frameIndex;
        }
        return (Math.round(cur[0]) << 16) | (Math.round(cur[1]) << 8) | Math.round(cur[2]);
    }

    public static int smoothBladeColor(WeaponVisualEffectId fx) {
        // Shares the key used for the effect's core colour.
        return smoothColor(fx.id, fx.primaryRgb);
    }

    public static int smoothBladeColor2(WeaponVisualEffectId fx) {
        return smoothColor(1000 + fx.id, fx.secondaryRgb);
    }

    private static float pixelHash(int seed, int idx) {
        // Integer mixing of seed and index; returns the low 16 bits scaled to 0..1.
        int h = seed * 0x9E3779B1 ^ idx * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2545F491;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535F;
    }

    /** Round "+" arms made of grouped pixels and a stepped core; stable per cube. */
    public static void emitPixelCross3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float stepSize,
            int armPixels,
            int coreRgb,
            int tipRgb,
            int alpha) {
        if (alpha <= 6 || stepSize <= 0.004F) {
            return;
        }
        float hs = stepSize * 0.46F;
        // Salt from the centre position, so a static cross keeps its look.
        int salt = Math.round(cx * 811F + cy * 457F + cz * 293F);
        // Stepped core: one large center pixel, a lower slab and four diagonal corner pixels.
        emitVoxelCube(vc, mat, tmp, cx, cy, cz, hs * 1.24F, hs * 1.30F, hs * 1.24F, coreRgb, alpha);
        emitVoxelCube(vc, mat, tmp, cx, cy - hs * 0.9F, cz, hs * 0.72F, hs * 0.42F, hs * 0.72F, coreRgb, Math.round(alpha * 0.85F));
        for (int d = 0; d < 4; d++) {
            float sx = (d & 1) == 0 ? 1F : -1F;
            float sy = (d & 2) == 0 ? 1F : -1F;
            emitVoxelCube(vc, mat, tmp, cx + sx * stepSize * 0.92F, cy + sy * stepSize * 0.92F, cz, hs * 0.38F, hs * 0.38F, hs * 0.38F, coreRgb, Math.round(alpha * 0.80F));
        }
        // armPixels pixels in each of six directions; z arms slightly smaller and fainter.
        for (int i = 1; i <= armPixels; i++) {
            float off = i * stepSize;
            // Stepped arm: first pixel in core color, the rest in tip color, shrinking and fading outward.
            float t = armPixels > 1 ? (float) (i - 1) / (armPixels - 1) : 0F;
            // Example four arm pixels: t 0, 1/3, 2/3, 1 shrink size from 1.02 to 0.62 of hs.
            float s = hs * (1.02F - 0.40F * t) * (0.86F + 0.28F * pixelHash(salt + i * 17, i));
            int rgb = i == 1 ? coreRgb : tipRgb;
            // Alpha drops 13% per step; step 4 is at 61%.
            int a = Math.round(alpha * (1F - 0.13F * (i - 1)));
            crossArmPixel(vc, mat, tmp, cx + off, cy, cz, s, rgb, a, salt + i, 0);
            crossArmPixel(vc, mat, tmp, cx - off, cy, cz, s, rgb, a, salt + i, 1);
            crossArmPixel(vc, mat, tmp, cx, cy + off, cz, s, rgb, a, salt + i, 2);
            crossArmPixel(vc, mat, tmp, cx, cy - off, cz, s, rgb, a, salt + i, 3);
            crossArmPixel(vc, mat, tmp, cx, cy, cz + off, s * 0.92F, rgb, Math.round(a * 0.88F), salt + i, 4);
            crossArmPixel(vc, mat, tmp, cx, cy, cz - off, s * 0.92F, rgb, Math.round(a * 0.80F), salt + i, 5);
        }
    }

    /** One arm pixel with hashed Y/Z extents; even faces get a small brighter cap on top. */
    private static void crossArmPixel(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float px, float py, float pz, float s, int rgb, int alpha, int salt, int face) {
        float jy = s * (0.76F + 0.44F * pixelHash(salt, face * 29 + 7));
        float jz = s * (0.84F + 0.28F * pixelHash(salt + 3, face * 13 + 1));
        emitVoxelCube(vc, mat, tmp, px, py, pz, s, jy, jz, rgb, alpha);
        if ((face & 1) == 0) {
            emitVoxelCube(vc, mat, tmp, px, py + jy * 0.94F, pz, s * 0.34F, s * 0.26F, s * 0.34F, shadeRgb(rgb, 1.10F), Math.round(alpha * 0.68F));
        }
    }

    /** Grid-snapped train of pixel boxes along a line, with filler boxes on diagonal steps. */
    public static void emitSteppedVoxelLine(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float halfSize,
            int coreRgb,
            int outerRgb,
            int alpha) {
        if (alpha <= 6 || halfSize <= 0.002F) {
            return;
        }
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist <= 0.0005F) {
            return;
        }
        // Grid about one cube width, at least 1/32 block.
        float grid = Math.max(0.03125F, halfSize * 1.95F);
        // 2 to 64 steps; example length 1 with half 0.036 gives grid 0.0702 and 14 steps.
        int count = Math.min(64, Math.max(2, Math.round(dist / grid)));
        int salt = Math.round(x0 * 911F + z0 * 647F + y0 * 383F + dist * 97F);
        float prevX = 0F;
        float prevY = 0F;
        float prevZ = 0F;
        boolean hasPrev = false;
        for (int i = 0; i <= count; i++) {
            float u = (float) i / count;
            float px = quantize(Mth.lerp(u, x0, x1), grid);
            float py = quantize(Mth.lerp(u, y0, y1), grid);
            float pz = quantize(Mth.lerp(u, z0, z1), grid);
            int rgb = (i & 1) == 0 ? coreRgb : outerRgb;
            if (hasPrev) {
                int changed = 0;
                if (Math.abs(px - prevX) > grid * 0.45F) {
                    changed++;
                }
                if (Math.abs(py - prevY) > grid * 0.45F) {
                    changed++;
                }
                if (Math.abs(pz - prevZ) > grid * 0.45F) {
                    changed++;
                }
                // Steps changing two or more axes get a filler cube so the line stays connected.
                if (changed >= 2) {
                    emitVoxelCube(
                            vc,
                            mat,
                            tmp,
                            (prevX + px) * 0.5F,
                            (prevY + py) * 0.5F,
                            (prevZ + pz) * 0.5F,
                            halfSize * 0.60F,
                            halfSize * 0.60F,
                            halfSize * 0.60F,
                            (i & 1) == 0 ? outerRgb : coreRgb,
                            Math.round(alpha * 0.92F));
                }
            }
            float jit = 0.84F + 0.30F * pixelHash(salt, i * 13);
            emitVoxelCube(vc, mat, tmp, px, py, pz, halfSize * jit, halfSize * (0.74F + 0.32F * pixelHash(salt + 5, i * 7)), halfSize * jit, rgb, alpha);
            // Every fourth step starting at 1 gets a small bright cap.
            if ((i & 3) == 1) {
                emitVoxelCube(vc, mat, tmp, px, py + halfSize * 1.12F, pz, halfSize * 0.33F, halfSize * 0.27F, halfSize * 0.33F, shadeRgb(coreRgb, 1.10F), Math.round(alpha * 0.70F));
            }
            prevX = px;
            prevY = py;
            prevZ = pz;
            hasPrev = true;
        }
    }

    /** 5x5 rune glyphs, one bit per cell, row-major starting at bit 24. */
    private static final int[] RUNE_BITMAPS_5X5 = {
        17792656, 18157700, 15254852, 14815364, 30358755,
        15478990, 4539716, 18157905, 4685252, 17717784,
        29979282, 13185288
    };

    private static boolean runeBit(int mask, int row, int col) {
        // Row 0 col 0 is bit 24; row 4 col 4 is bit 0.
        int bit = 24 - (row * 5 + col);
        return ((mask >>> bit) & 1) != 0;
    }

    /** Flat horizontal pixel ring in the default solid style. */
    public static void emitPixelCircle3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            int rgbA,
            int rgbB,
            int alpha) {
        emitPixelRing3D(vc, mat, tmp, cx, cy, cz, radius, rgbA, rgbB, alpha, 0);
    }

    private static void emitPixelRing3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            int rgbA,
            int rgbB,
            int alpha,
            int style) {
        if (alpha <= 6 || radius <= 0.06F) {
            return;
        }
        // Grid coarsens with radius: 1/16 up to 0.70, 5/64 up to 1.55, else 7/64.
        float grid = radius <= 0.70F ? 0.0625F : (radius <= 1.55F ? 0.078125F : 0.109375F);
        // 2 to 30 pixels of radius; example radius 1 gives 12.8, rounded to 13.
        int rPix = Math.min(30, Math.max(2, Math.round(radius / grid)));
        // Detail cubes only for small rings.
        boolean fine = rPix <= 16;
        float hs = grid * 0.47F;
        // Centre snapped to the ring grid so pixels align.
        float gx = quantize(cx, grid);
        float gz = quantize(cz, grid);
        int salt = Math.round(cx * 977F + cz * 613F + cy * 331F) ^ (rPix * 31);
        if (style == 2) {
            // Sparse dotted ring: every third column, without edge accents.
            for (int u = -rPix; u <= rPix; u += 3) {
                // Quarter-circle height for column u.
                int v = (int) Math.round(Math.sqrt(Math.max(0, rPix * rPix - u * u)));
                ringPixel(vc, mat, tmp, gx, cy, gz, u, v, grid, hs, alpha, rgbA, rgbB, false, fine, salt);
                if (v != 0) {
                    ringPixel(vc, mat, tmp, gx, cy, gz, u, -v, grid, hs, alpha, rgbB, rgbA, false, fine, salt + 1);
                }
            }
            return;
        }
        int lastV = -1;
        for (int u = -rPix; u <= rPix; u++) {
            int v = (int) Math.round(Math.sqrt(Math.max(0, rPix * rPix - u * u)));
            boolean edgeStep = u == -rPix || u == rPix || v == 0 || v == rPix;
            if (style == 1) {
                // Dashed ring: pairs of lit columns alternate with pairs of skipped ones.
                if ((u >> 1 & 1) != 0) {
                    lastV = v;
                } else {
                    ringPixel(vc, mat, tmp, gx, cy, gz, u, v, grid, hs, alpha, rgbA, rgbB, edgeStep, fine, salt);
                    if (v != 0) {
                        ringPixel(vc, mat, tmp, gx, cy, gz, u, -v, grid, hs, alpha, rgbB, rgbA, edgeStep, fine, salt + 1);
                    }
                    lastV = v;
                }
            } else {
                // Connect adjacent steps over horizontal spacing to avoid ring fragmentation.
                int from = lastV >= 0 ? Math.min(lastV, v) : v;
                int to = lastV >= 0 ? Math.max(lastV, v) : v;
                // Fills from the previous column's height to this one; coarse rings draw only the
                // ends of each run.
                for (int k = from; k <= to; k++) {
                    if (fine || k == from || k == to) {
                        boolean edge = edgeStep || k == from || k == to;
                        ringPixel(vc, mat, tmp, gx, cy, gz, u, k, grid, hs, alpha, rgbA, rgbB, edge, fine, salt);
                        if (k != 0) {
                            ringPixel(vc, mat, tmp, gx, cy, gz, u, -k, grid, hs, alpha, rgbB, rgbA, edge, fine, salt + 1);
                        }
                    }
                }
                lastV = v;
            }
        }
    }

    private static void ringPixel(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float gx,
            float gy,
            float gz,
            int u,
            int v,
            float grid,
            float hs,
            int alpha,
            int rgb,
            int rgbAlt,
            boolean edge,
            boolean detail,
            int salt) {
        float px = gx + u * grid;
        float pz = gz + v * grid;
        float jx = 0.80F + 0.30F * pixelHash(salt, u * 37 + v * 11);
        float hy = hs * (0.66F + 0.34F * pixelHash(salt ^ 0x5F, u * 13 + v * 41));
        emitVoxelCube(vc, mat, tmp, px, gy, pz, hs * jx, hy, hs * (0.82F + 0.26F * pixelHash(salt + 9, u * 7 + v * 29)), rgb, alpha);
        if (!detail) {
            return;
        }
        // Checkered inner notches above the pixel; edge pixels get an extra accent below.
        if ((((u * 3 + v * 5) & 1) == 0)) {
            float inX = px + (u >= 0 ? -grid * 0.29F : grid * 0.29F);
            float inZ = pz + (v >= 0 ? -grid * 0.29F : grid * 0.29F);
            emitVoxelCube(vc, mat, tmp, inX, gy + hy * 0.62F, inZ, grid * 0.20F, grid * 0.15F, grid * 0.20F, rgbAlt, Math.round(alpha * 0.88F));
        }
        if (edge) {
            emitVoxelCube(vc, mat, tmp, px + (u >= 0 ? -grid * 0.42F : grid * 0.42F), gy - hy * 0.52F, pz + (v >= 0 ? grid * 0.20F : -grid * 0.20F), grid * 0.16F, grid * 0.10F, grid * 0.16F, rgbAlt, Math.round(alpha * 0.78F));
        }
    }

    /** Vertical pixel ring whose plane faces the origin horizontally. */
    private static void emitPixelCircleBillboard3D(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float radius,
            int rgbA,
            int rgbB,
            int alpha) {
        if (alpha <= 6 || radius <= 0.06F) {
            return;
        }
        // Horizontal right axis perpendicular to the direction from the origin; up is world Y.
        float horizDist = Mth.sqrt(cx * cx + cz * cz);
        // Right axis perpendicular to the camera direction; directly above or below the camera it
        // falls back to +x.
        float rx = horizDist > 0.01F ? -cz / horizDist : 1F;
        float rz = horizDist > 0.01F ? cx / horizDist : 0F;
        float grid = radius <= 1.20F ? 0.0625F : 0.09375F;
        int rPix = Math.min(24, Math.max(3, Math.round(radius / grid)));
        boolean fine = rPix <= 14;
        float hs = grid * 0.47F;
        int salt = Math.round(cx * 733F + cy * 419F + cz * 617F + radius * 89F);
        // Outer ring: same adjacent-stepping fill as the ground ring (no gaps).
        int lastV = -1;
        for (int u = -rPix; u <= rPix; u++) {
            int v = (int) Math.round(Math.sqrt(Math.max(0, rPix * rPix - u * u)));
            int from = lastV >= 0 ? Math.min(lastV, v) : v;
            int to = lastV >= 0 ? Math.max(lastV, v) : v;
            for (int k = from; k <= to; k++) {
                if (fine || k == from || k == to) {
                    boolean edge = u == -rPix || u == rPix || k == 0 || k == rPix || k == from || k == to;
                    // Colour alternates every two pixels.
                    int rgb = ((u + k) >> 1 & 1) == 0 ? rgbA : rgbB;
                    billboardPixel(vc, mat, tmp, cx, cy, cz, rx, rz, u, k, grid, hs, rgb, rgbB, alpha, edge, fine, salt);
                    if (k != 0) {
                        billboardPixel(vc, mat, tmp, cx, cy, cz, rx, rz, u, -k, grid, hs, rgb, rgbB, alpha, edge, fine, salt + 1);
                    }
                }
            }
            lastV = v;
        }
        // Dotted inner contour at a little over half the radius.
        int innerPix = Math.max(2, Math.round(rPix * 0.56F));
        for (int u = -innerPix; u <= innerPix; u += 2) {
            int v = (int) Math.round(Math.sqrt(Math.max(0, innerPix * innerPix - u * u)));
            billboardPixel(vc, mat, tmp, cx, cy, cz, rx, rz, u, v, grid, hs * 0.80F, rgbB, rgbA, Math.round(alpha * 0.72F), false, fine, salt + 5);
            if (v != 0) {
                billboardPixel(vc, mat, tmp, cx, cy, cz, rx, rz, u, -v, grid, hs * 0.80F, rgbB, rgbA, Math.round(alpha * 0.72F), false, fine, salt + 6);
            }
        }
        // Tick marks on the four axes just inside the outer ring.
        for (int tk = 1; tk <= 3; tk++) {
            int p = rPix - tk;
            if (p <= 1) {
                break;
            }
            int a2 = Math.round(alpha * (tk == 1 ? 1F : 0.62F));
            float s = hs * (tk == 1 ? 1.05F : 0.56F);
            billboardRaw(vc, mat, tmp, cx, cy, cz, rx, rz, p, 0, grid, s, rgbA, a2);
            billboardRaw(vc, mat, tmp, cx, cy, cz, rx, rz, -p, 0, grid, s, rgbA, a2);
            billboardRaw(vc, mat, tmp, cx, cy, cz, rx, rz, 0, p, grid, s, rgbA, a2);
            billboardRaw(vc, mat, tmp, cx, cy, cz, rx, rz, 0, -p, grid, s, rgbA, a2);
        }
        // Four diagonal pixels.
        int diag = Math.max(2, Math.round(rPix * 0.70F));
        for (int d = 0; d < 4; d++) {
            int ux = (d & 1) == 0 ? diag : -diag;
            int uy = (d & 2) == 0 ? diag : -diag;
            billboardRaw(vc, mat, tmp, cx, cy, cz, rx, rz, ux, uy, grid, hs * 0.50F, rgbA, Math.round(alpha * 0.80F));
        }
    }

    private static void billboardPixel(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float rx,
            float rz,
            int uPix,
            int vPix,
            float grid,
            float hs,
            int rgb,
            int rgbAlt,
            int alpha,
            boolean edge,
            boolean detail,
            int salt) {
        float px = cx + rx * (uPix * grid);
        float py = cy + vPix * grid;
        float pz = cz + rz * (uPix * grid);
        float jx = 0.80F + 0.30F * pixelHash(salt, uPix * 31 + vPix * 17);
        float hy = hs * (0.68F + 0.32F * pixelHash(salt + 2, uPix * 11 + vPix * 43));
        emitVoxelCube(vc, mat, tmp, px, py, pz, hs * jx, hy, hs * jx, rgb, alpha);
        if (!detail) {
            return;
        }
        if (((uPix + vPix) & 1) == 0) {
            emitVoxelCube(vc, mat, tmp, px - rx * grid * 0.26F, py - grid * 0.22F, pz - rz * grid * 0.26F, grid * 0.19F, grid * 0.15F, grid * 0.19F, rgbAlt, Math.round(alpha * 0.85F));
        }
        if (edge) {
            emitVoxelCube(vc, mat, tmp, px + rx * grid * 0.30F, py + grid * 0.24F, pz + rz * grid * 0.30F, grid * 0.14F, grid * 0.11F, grid * 0.14F, rgbAlt, Math.round(alpha * 0.75F));
        }
    }

    private static void billboardRaw(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float rx,
            float rz,
            int uPix,
            int vPix,
            float grid,
            float hs,
            int rgb,
            int alpha) {
        emitVoxelCube(vc, mat, tmp, cx + rx * (uPix * grid), cy + vPix * grid, cz + rz * (uPix * grid), hs, hs * 0.90F, hs, rgb, alpha);
    }

   // Versión pixel‑art del círculo rúnico 3D: anillo doble, anillo de nodos, runas, estrella inscrita opcional y cristales.
   public static void emitPixelRunicCircle3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float outerRadius, float rotPhase, int outerRgb, int innerRgb, int runeRgb, int alpha, boolean withInscribedStar) {
      // Needs alpha above 6 and radius above 0.15.
      if (alpha > 6 && !(outerRadius <= 0.15F)) {
         emitPixelRing3D(vc, mat, tmp, cx, cy, cz, outerRadius, outerRgb, innerRgb, alpha, 0);
         float innerR = outerRadius * 0.6F;
         if (innerR >= 0.16F) {
            emitPixelRing3D(vc, mat, tmp, cx, cy, cz, innerR, innerRgb, runeRgb, Math.round((float)alpha * 0.94F), 0);
         }

         // Anillo de nodos entre el anillo interior y el exterior.
         float beadR = outerRadius * 0.78F;
         if (beadR >= 0.3F) {
            emitPixelRing3D(vc, mat, tmp, cx, cy, cz, beadR, runeRgb, outerRgb, Math.round((float)alpha * 0.72F), 2);
         }

         if (outerRadius >= 0.42F) {
            float step = Mth.clamp(outerRadius * 0.04F, 0.024F, 0.050F);
            // Runas girando con el patrón sobre el anillo de nodos.
            int runeCount = outerRadius >= 1.75F ? 12 : (outerRadius >= 0.95F ? 8 : 4);
            // Glyph offset steps with rotation.
            int phaseIdx = Math.round(rotPhase * 3.0F);
            for (int r = 0; r < runeCount; r++) {
               float ang = rotPhase + (float)r * (Mth.TWO_PI / (float)runeCount);
               float rx = WeaponWorldVfxManager.quantize(cx + Mth.cos(ang) * beadR, 0.03125F);
               float rz = WeaponWorldVfxManager.quantize(cz + Mth.sin(ang) * beadR, 0.03125F);
               emitPixelRune3D(vc, mat, tmp, rx, cy + 0.022F, rz, r + phaseIdx, step, -ang + 1.5707964F, runeRgb, (r & 1) == 0 ? runeRgb : innerRgb, alpha);
            }
         }

         if (withInscribedStar && innerR >= 0.22F) {
            float sr = innerR * 0.92F;
            float lineHalf = Mth.clamp(outerRadius * 0.024F, 0.014F, 0.032F);
            // Estrella inscrita rotando: 4 líneas por el centro separadas 45 grados.
            for (int k = 0; k < 4; ++k) {
               float a = rotPhase * 0.5F + (float)k * 0.7853982F;
               float dx = Mth.cos(a) * sr;
               float dz = Mth.sin(a) * sr;
               emitSteppedVoxelLine(vc, mat, tmp, cx - dx, cy, cz - dz, cx + dx, cy, cz + dz, lineHalf, (k & 1) == 0 ? runeRgb : innerRgb, outerRgb, Math.round((float)alpha * 0.86F));
            }
            emitVoxelCube(vc, mat, tmp, cx, cy + lineHalf * 0.4F, cz, lineHalf * 1.5F, lineHalf * 1.2F, lineHalf * 1.5F, runeRgb, Math.round((float)alpha * 0.9F));
         }

         // Cuatro cristales sobre el círculo exterior.
         if (outerRadius >= 0.6F) {
            for (int k = 0; k < 4; ++k) {
               float a = rotPhase * 0.35F + (float)k * 1.5707964F;
               float px = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * outerRadius, 0.03125F);
               float pz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * outerRadius, 0.03125F);
               float s = Mth.clamp(outerRadius * 0.028F, 0.010F, 0.030F);
               emitVoxelCube(vc, mat, tmp, px, cy + s * 1.1F, pz, s, s * 0.85F, s, runeRgb, Math.round((float)alpha * 0.85F));
            }
         }
      }
   }

   // Una runa 3D big-pixel a partir de su bitmap 5x5, girada en el plano horizontal por angleRad.
   private static void emitPixelRune3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float rx, float ry, float rz, int runeIdx, float pixel, float angleRad, int rgbStem, int rgbEdge, int alpha) {
      // floorMod keeps negative indices in range.
      int map = RUNE_BITMAPS_5X5[Math.floorMod(runeIdx, RUNE_BITMAPS_5X5.length)];
      float ca = Mth.cos(angleRad);
      float sa = Mth.sin(angleRad);
      for (int row = 0; row < 5; ++row) {
         for (int col = 0; col < 5; ++col) {
            if (runeBit(map, row, col)) {
               // Color por conectividad: trazos internos (≥2 vecinos) = stem, orilla = edge.
               int neighbours = 0;
               if (col > 0 && runeBit(map, row, col - 1)) neighbours += 1;
               if (col < 4 && runeBit(map, row, col + 1)) neighbours += 1;
               if (row > 0 && runeBit(map, row - 1, col)) neighbours += 1;
               if (row < 4 && runeBit(map, row + 1, col)) neighbours += 1;
               boolean stem = neighbours >= 2;
               float dx = (float)(col - 2) * pixel;
               float dz = (float)(row - 2) * pixel;
               float px = rx + dx * ca - dz * sa;
               float pz = rz + dx * sa + dz * ca;
               // Stem pixels larger and flush; edge pixels smaller and raised.
               float hx = pixel * (stem ? 0.47F : 0.34F);
               float hy = pixel * (stem ? 0.42F : 0.28F);
               emitVoxelCube(vc, mat, tmp, px, ry + (stem ? 0.0F : pixel * 0.07F), pz, hx, hy, hx, stem ? rgbStem : rgbEdge, alpha);
            }
         }
      }
   }

   // Gota pixel-art: columna de voxels con la punta clara, más tres pixeles satélite.
   public static void emitPixelDroplet3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float pixel, int bodyRgb, int lightRgb, int alpha, int salt) {
      if (alpha > 6 && !(pixel <= 0.004F)) {
         // Eleven fixed cells of x offset, y offset and size in pixel units; the first three are
         // the light tip.
         float[][] shape = new float[][]{{0.0F, 3.1F, 0.16F}, {0.0F, 2.25F, 0.28F}, {0.0F, 1.35F, 0.40F}, {-0.42F, 0.55F, 0.34F}, {0.42F, 0.55F, 0.34F}, {0.0F, 0.50F, 0.52F}, {-0.52F, -0.35F, 0.34F}, {0.52F, -0.35F, 0.34F}, {0.0F, -0.42F, 0.50F}, {0.0F, -1.20F, 0.34F}, {0.0F, -1.75F, 0.18F}};
         for (int i = 0; i < shape.length; ++i) {
            float jx = (pixelHash(salt, i * 11) - 0.5F) * pixel * 0.22F;
            float jz = (pixelHash(salt + 13, i * 7) - 0.5F) * pixel * 0.22F;
            float s = pixel * shape[i][2];
            emitVoxelCube(vc, mat, tmp, cx + pixel * shape[i][0] + jx, cy + pixel * shape[i][1], cz + jz, s, s * 0.86F, s, i <= 2 ? lightRgb : bodyRgb, Math.round((float)alpha * (i <= 2 ? 0.92F : 1.0F)));
         }
         // Satélites: tres pixeles en posiciones fijas alrededor de la gota.
         emitVoxelCube(vc, mat, tmp, cx - pixel * 0.55F, cy + pixel * 0.90F, cz - pixel * 0.1F, pixel * 0.13F, pixel * 0.13F, pixel * 0.13F, lightRgb, Math.round((float)alpha * 0.85F));
         emitVoxelCube(vc, mat, tmp, cx + pixel * 1.15F, cy + pixel * 2.0F, cz + pixel * 0.35F, pixel * 0.11F, pixel * 0.11F, pixel * 0.11F, bodyRgb, Math.round((float)alpha * 0.80F));
         emitVoxelCube(vc, mat, tmp, cx - pixel * 1.05F, cy - pixel * 0.9F, cz + pixel * 0.5F, pixel * 0.14F, pixel * 0.12F, pixel * 0.14F, lightRgb, Math.round((float)alpha * 0.70F));
      }
   }

   // Montón de rocas pixel-art: voxel núcleo caliente + satélites derivados del salt, bicolor.
   public static void emitPixelRockCluster3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float pixel, int count, int crustRgb, int glowRgb, int hotRgb, int alpha, int salt) {
      if (alpha > 6 && !(pixel <= 0.004F)) {
         emitVoxelCube(vc, mat, tmp, cx, cy, cz, pixel * 1.1F, pixel * 1.0F, pixel * 1.1F, hotRgb, alpha);
         // A 64-bit linear congruential sequence from the salt gives each rock its angle,
         // elevation and distance.
         long h = (long)salt * -7046029254386353131L;
         for (int i = 0; i < count; ++i) {
            h = h * 6364136223846793005L + 1442695040888963407L;
            float a = (float)(h >>> 11 & 1023L) / 1023.0F * Mth.TWO_PI;
            h = h * 6364136223846793005L + 1442695040888963407L;
            float elev = ((float)(h >>> 13 & 511L) / 511.0F - 0.5F) * 1.6F;
            h = h * 6364136223846793005L + 1442695040888963407L;
            float dist = 0.75F + (float)(h >>> 17 & 255L) / 255.0F * 1.35F;
            float px = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * pixel * dist, pixel * 0.5F);
            float py = WeaponWorldVfxManager.quantize(cy + elev * pixel * dist, pixel * 0.5F);
            float pz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * pixel * dist, pixel * 0.5F);
            // Even rocks 0.6 pixel, odd 0.45.
            float s = pixel * (0.30F + 0.30F * ((i & 1) == 0 ? 1.0F : 0.5F));
            // Every third rock glows; alpha drops 3% per rock down to 45%.
            emitVoxelCube(vc, mat, tmp, px, py, pz, s, s * 0.88F, s, i % 3 == 0 ? glowRgb : crustRgb, Math.round((float)alpha * Math.max(0.45F, 0.95F - 0.03F * (float)i)));
         }
      }
   }

   public static void emitVoxelLightning(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, float x1, float y1, float z1, int nodes, float jitterAmp, long seed, int coreRgb, int glowRgb, int alpha, float cubeHalf) {
      if (alpha <= 6) {
         return;
      }
      float px = x0;
      float py = y0;
      float pz = z0;
      long h = seed * -7046029254386353131L;
      // Interior nodes jitter under a sine envelope that is zero at both ends; the last node lands
      // on the end point.
      for (int i = 1; i <= nodes; ++i) {
         float f = (float)i / (float)nodes;
         float nx = Mth.lerp(f, x0, x1);
         float ny = Mth.lerp(f, y0, y1);
         float nz = Mth.lerp(f, z0, z1);
         if (i < nodes) {
            float env = Mth.sin(f * Mth.PI) * jitterAmp;
            h = h * 6364136223846793005L + 1442695040888963407L;
            nx += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env;
            h = h * 6364136223846793005L + 1442695040888963407L;
            // Vertical jitter is 60% of horizontal.
            ny += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env * 0.6F;
            h = h * 6364136223846793005L + 1442695040888963407L;
            nz += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env;
         }
         WeaponWorldVfxManager.emitSteppedVoxelLine(vc, mat, tmp, px, py, pz, nx, ny, nz, cubeHalf, coreRgb, glowRgb, alpha);
         px = nx;
         py = ny;
         pz = nz;
      }
   }

   // Curva bezier cuadrática escalonada en voxels, con un pulso que recorre la curva según progress.
   private static void emitVoxelCurvedSiphon(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, float x1, float y1, float z1, float phase, float progress, int darkRgb, int brightRgb, int alpha) {
      if (alpha <= 6) {
         return;
      }
      // Control point above the higher end, offset by phase.
      float mx = (x0 + x1) * 0.5F + Mth.cos(phase) * 0.75F;
      float my = Math.max(y0, y1) + 0.85F + Mth.sin(phase) * 0.35F;
      float mz = (z0 + z1) * 0.5F + Mth.sin(phase) * 0.75F;
      int cubes = 16;
      int salt = Math.round(phase * 137.0F + progress * 53.0F);
      float prevX = x0;
      float prevY = y0;
      float prevZ = z0;
      for (int i = 0; i <= cubes; ++i) {
         float u = (float)i / (float)cubes;
         float inv = 1.0F - u;
         float bx = WeaponWorldVfxManager.quantize(inv * inv * x0 + 2.0F * inv * u * mx + u * u * x1, 0.0625F);
         float by = WeaponWorldVfxManager.quantize(inv * inv * y0 + 2.0F * inv * u * my + u * u * y1, 0.0625F);
         float bz = WeaponWorldVfxManager.quantize(inv * inv * z0 + 2.0F * inv * u * mz + u * u * z1, 0.0625F);
         // Bright pulse within about 0.36 of progress.
         float pulse = 1.0F - Math.min(1.0F, Math.abs(u - progress) * 2.8F);
         float hs = (0.034F + 0.026F * pulse) * (0.82F + 0.36F * WeaponWorldVfxManager.pixelHash(salt, i * 13));
         if (i > 0 && Math.abs(bx - prevX) > 0.03F && Math.abs(by - prevY) > 0.03F) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, (bx + prevX) * 0.5F, (by + prevY) * 0.5F, (bz + prevZ) * 0.5F, hs * 0.58F, hs * 0.58F, hs * 0.58F, darkRgb, Math.round((float)alpha * 0.9F));
         }
         WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, bx, by, bz, hs, hs * (0.78F + 0.30F * WeaponWorldVfxManager.pixelHash(salt + 4, i)), hs, pulse > 0.35F ? brightRgb : darkRgb, alpha);
         if ((i & 2) == 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, bx + hs * 1.1F, by + hs * 0.35F, bz, hs * 0.32F, hs * 0.32F, hs * 0.32F, brightRgb, Math.round((float)alpha * 0.62F));
         }
         prevX = bx;
         prevY = by;
         prevZ = bz;
      }
   }

   // Hélice ascendente escalonada en voxels.
   private static void emitVoxelHelix(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float baseY, float cz, float radius, float height, float phase, int rgbA, int rgbB, int alpha) {
      if (alpha <= 6) {
         return;
      }
      int cubes = 18;
      int salt = Math.round(phase * 211.0F + radius * 379.0F);
      float pxP = cx;
      float pyP = baseY;
      float pzP = cz;
      for (int i = 0; i <= cubes; ++i) {
         float u = (float)i / (float)cubes;
         // 1.2 turns from base to top, radius shrinking to 80%.
         float a = phase + u * Mth.PI * 2.4F;
         float nx = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * radius * (1.0F - 0.2F * u), 0.0625F);
         float ny = WeaponWorldVfxManager.quantize(baseY + u * height, 0.0625F);
         float nz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * radius * (1.0F - 0.2F * u), 0.0625F);
         float hs = 0.04F * (1.0F - u * 0.32F) * (0.8F + 0.38F * WeaponWorldVfxManager.pixelHash(salt, i * 11));
         if (i > 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, (nx + pxP) * 0.5F, (ny + pyP) * 0.5F, (nz + pzP) * 0.5F, hs * 0.56F, hs * 0.56F, hs * 0.56F, rgbB, Math.round((float)alpha * 0.85F));
         }
         WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, nx, ny, nz, hs, hs * (0.8F + 0.26F * WeaponWorldVfxManager.pixelHash(salt + 3, i)), hs, (i & 1) == 0 ? rgbA : rgbB, alpha);
         if ((i & 1) == 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, WeaponWorldVfxManager.quantize(nx + hs * 1.25F, 0.03125F), ny, WeaponWorldVfxManager.quantize(nz - hs * 1.1F, 0.03125F), hs * 0.34F, hs * 0.3F, hs * 0.34F, rgbA, Math.round((float)alpha * 0.66F));
         }
         pxP = nx;
         pyP = ny;
         pzP = nz;
      }
   }

   public static float quantize(float v, float step) {
      // Rounds to the nearest multiple; example 0.1 with step 1/16 gives 0.125.
      return Math.round(v / step) * step;
   }


   private static int shadeRgb(int rgb, float mul) {
      // Scales each channel, capped at 255.
      int r = Math.min(255, Math.round((float)(rgb >>> 16 & 255) * mul));
      int g = Math.min(255, Math.round((float)(rgb >>> 8 & 255) * mul));
      int b = Math.min(255, Math.round((float)(rgb & 255) * mul));
      return r << 16 | g << 8 | b;
   }

   public static float luminanceRgb(int rgb) {
      // Weighted luma from 0 to 1.
      return (0.2126F * (float)(rgb >>> 16 & 255) + 0.7152F * (float)(rgb >>> 8 & 255) + 0.0722F * (float)(rgb & 255)) / 255.0F;
   }

   public static int rampRgb(float u, int deep, int body, int high, int tip) {
      float k = Mth.clamp(u, 0.0F, 1.0F);
      // Three bands: 0 to 0.34, 0.34 to 0.68, 0.68 to 1; example u 0.5 mixes body toward high by
      // 0.47.
      if (k < 0.34F) {
         return mixRgb(deep, body, k / 0.34F);
      } else {
         return k < 0.68F ? mixRgb(body, high, (k - 0.34F) / 0.34F) : mixRgb(high, tip, (k - 0.68F) / 0.32F);
      }
   }

   public static int jitterRgb(int rgb, int salt, float amount) {
      // Salt hash gives brightness 1 ± amount; example amount 0.05 gives 0.95 to 1.05.
      int hash = salt * -1640531535;
      float variation = (float)(hash >>> 3 & 65535) / 65535.0F;
      variation = (variation - 0.5F) * 2.0F * amount;
      return shadeRgb(rgb, 1.0F + variation);
   }

   public static void putQuad(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, int rgb0, int a0, float x1, float y1, float z1, int rgb1, int a1, float x2, float y2, float z2, int rgb2, int a2, float x3, float y3, float z3, int rgb3, int a3) {
      // Four vertices in order for QUADS mode.
      putPosColor(vc, mat, tmp, x0, y0, z0, rgb0, a0);
      putPosColor(vc, mat, tmp, x1, y1, z1, rgb1, a1);
      putPosColor(vc, mat, tmp, x2, y2, z2, rgb2, a2);
      putPosColor(vc, mat, tmp, x3, y3, z3, rgb3, a3);
   }

   public static void putPosColor(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x, float y, float z, int rgb, int a) {
      // Mob scaling acts on camera-relative positions before the pose matrix.
      if (WeaponWorldVfxManager.mobScaleActive) {
         x = WeaponWorldVfxManager.scaleAxis(x, WeaponWorldVfxManager.mobPivotX);
         y = WeaponWorldVfxManager.scaleAxis(y, WeaponWorldVfxManager.mobPivotY);
         z = WeaponWorldVfxManager.scaleAxis(z, WeaponWorldVfxManager.mobPivotZ);
      }

      mat.transformPosition(x, y, z, tmp);
      // Alpha clamped to 0..255.
      int ca = Mth.clamp(a, 0, 255);
      vc.addVertex(tmp.x(), tmp.y(), tmp.z()).setColor(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, ca);
   }
}
