package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Voxel particle simulation for the void-pixel shader pipeline.
 *
 * <p>Two populations are managed:</p>
 *
 * <ul>
 *   <li><b>Transient particles</b> ({@link #spawnPixel}) &mdash; simulated at the client
 *       tick and drawn every frame after weather as spinning cubes through
 *       {@link ModRenderTypes#voidPixel()}. Each vertex colour carries a phase byte,
 *       the packed mode/grayscale byte, the hue and the alpha.</li>
 *   <li><b>Structure boxes</b> ({@link #emitStructureBox emitStructureBox} /
 *       {@link #emitStructureCube emitStructureCube}) &mdash; a one-frame queue drawn in
 *       the same pass with the same oriented-box emitter, then cleared.</li>
 * </ul>
 *
 * <h3>Mode + grayscale byte</h3>
 * <p>{@code packed = mode * 32 + gray}, with {@code gray ∈ [0, GRAY_STEPS)} and
 * {@code mode ∈ [0, 8)}; both are clamped by {@link #packModeGray}.</p>
 *
 * <h3>Instance layout</h3>
 * <p>Stored as parallel primitive arrays (zero allocation per particle after warm-up).
 * Dead particles are removed by swapping in the last live one.</p>
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class VoidPixelManager {
    private VoidPixelManager() {
    }

    /* ------------------------------------------------------------------
     *  Tunables
     * ------------------------------------------------------------------ */
    private static final int MAX = 12000;
    /**
     * Compared against squared distances so culling needs no square root. 48 blocks out, a
     * particle is skipped for drawing but still simulated.
     */
    private static final double MAX_DIST_SQR = 48D * 48D;

    /* ------------------------------------------------------------------
     *  Mode + grayscale byte
     * ------------------------------------------------------------------ */
    /** Default render mode for untagged sources. */
    public static final int MODE_RAINBOW = 0;
    public static final int MODE_TINTED = 1;
    public static final int MODE_MONO = 2;
    public static final int MODE_SPECTRUM = 3;
    public static final int MODE_PULSE = 4;
    public static final int MODE_DUAL = 5;
    public static final int MODE_STROBE = 6;
    public static final int MODE_EMBER = 7;

    /** Default grayscale step for untagged sources. */
    public static final int GRAY_DEFAULT = 5;
    /** Grayscale resolution per mode. */
    public static final int GRAY_STEPS = 32;

    /** Pack {@code (mode, gray)} into the single uint8 byte the shader decodes. */
    private static int packModeGray(int mode, int gray) {
        // Clamping keeps the result inside one unsigned byte. For example mode 3, gray 5 packs to
        // 101, and the largest value, mode 7 with gray 31, packs to 255.
        int m = mode < 0 ? 0 : (mode > 7 ? 7 : mode);
        int g = gray < 0 ? 0 : (gray > GRAY_STEPS - 1 ? GRAY_STEPS - 1 : gray);
        return m * GRAY_STEPS + g;
    }

    /* ------------------------------------------------------------------
     *  Instance storage (SoA, primitives)
     * ------------------------------------------------------------------ */
    private static final double[] PX = new double[MAX];
    private static final double[] PY = new double[MAX];
    private static final double[] PZ = new double[MAX];
    private static final float[] VX = new float[MAX];
    private static final float[] VY = new float[MAX];
    private static final float[] VZ = new float[MAX];
    /** Edge length of the voxel cube in world blocks. */
    private static final float[] SIZE = new float[MAX];
    /** Yaw spin angle (radians), seeded at spawn and advanced each tick. */
    private static final float[] SPIN = new float[MAX];
    private static final short[] AGE = new short[MAX];
    private static final short[] MAX_AGE = new short[MAX];
    private static final byte[] MODE = new byte[MAX];
    /** Hue 0..255 (0..1 normalized). */
    private static final byte[] HUE = new byte[MAX];
    /** Per-particle gravity scale. 1 = normal, 0 = floats. */
    private static final float[] GRAV = new float[MAX];
    /** Packed {@code (mode, gray)} byte = {@code mode * GRAY_STEPS + gray}. */
    private static final byte[] PACK = new byte[MAX];
    /**
     * Live particles always occupy indices [0, count). Slots at or above count hold stale data
     * that is never read.
     */
    private static int count = 0;

    /* ------------------------------------------------------------------
     *  Structure-box queue (cleared after every flush)
     * ------------------------------------------------------------------ */
    /** One-frame cap for queued structure boxes. */
    private static final int SMAX = 7000;
    /** Box centre in world coordinates. */
    private static final double[] SX = new double[SMAX];
    private static final double[] SY = new double[SMAX];
    private static final double[] SZ = new double[SMAX];
    private static final float[] SHX = new float[SMAX];
    private static final float[] SHY = new float[SMAX];
    private static final float[] SHZ = new float[SMAX];
    /** Yaw spin (radians) about the up axis. */
    private static final float[] SSPIN = new float[SMAX];
    /** Packed {@code (mode, gray)} byte, same encoding as {@link #PACK}. */
    private static final byte[] SPACK = new byte[SMAX];
    /** Hue 0..255 (0..1 normalized), same encoding as {@link #HUE}. */
    private static final byte[] SHUE = new byte[SMAX];
    /** Overall alpha 0..255. */
    private static final byte[] SALPHA = new byte[SMAX];
    private static int scount = 0;
    /**
     * Null while no level is loaded, so the first level seen never counts as a dimension change.
     */
    private static ResourceLocation lastDimension = null;

    /* ------------------------------------------------------------------
     *  Public API
     * ------------------------------------------------------------------ */

    public static void emitStructureBox(double x, double y, double z,
                                        float hx, float hy, float hz, float spin,
                                        int mode, int gray, float hue, float alpha) {
        // A full queue or a near-zero alpha drops the box silently. The alpha cutoff sits at about
        // one byte step (1/255).
        if (scount >= SMAX || alpha <= 0.004f) return;
        int i = scount++;
        SX[i] = x;
        SY[i] = y;
        SZ[i] = z;
        SHX[i] = hx;
        SHY[i] = hy;
        SHZ[i] = hz;
        SSPIN[i] = spin;
        SPACK[i] = (byte) packModeGray(mode, gray);
        // The byte is signed once it passes 127, so readers mask it with 0xFF. For example, hue
        // 0.5 rounds to 128 and is stored as -128.
        SHUE[i] = (byte) Math.round(Math.max(0f, Math.min(1f, hue)) * 255f);
        SALPHA[i] = (byte) Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
    }

    /**
     * Queue an unspun cube. Rides the structure queue/emitter with equal half-extents,
     * so it draws inside the same fill pass as boxes.
     */
    public static void emitStructureCube(double x, double y, double z, float half,
                                         int mode, int gray, float hue, float alpha) {
        emitStructureBox(x, y, z, half, half, half, 0f, mode, gray, hue, alpha);
    }

    /** Pending structure boxes this frame. */
    public static int structureQueued() {
        return scount;
    }

    /** Short-form spawn: default mode, no hue, no gravity. */
    public static void spawnPixel(double x, double y, double z,
                                  double vx, double vy, double vz,
                                  float size, int lifetimeTicks) {
        spawnPixel(x, y, z, vx, vy, vz, size, lifetimeTicks,
                MODE_RAINBOW, 0f, 0f, GRAY_DEFAULT);
    }

    /**
     * Spawn with mode, hue and gravity; uses the default grayscale step.
     */
    public static void spawnPixel(double x, double y, double z,
                                  double vx, double vy, double vz,
                                  float size, int lifetimeTicks,
                                  int mode, float hue, float gravity) {
        spawnPixel(x, y, z, vx, vy, vz, size, lifetimeTicks, mode, hue, gravity, GRAY_DEFAULT);
    }

    /** Full-argument spawn signature. */
    public static void spawnPixel(double x, double y, double z,
                                  double vx, double vy, double vz,
                                  float size, int lifetimeTicks,
                                  int mode, float hue, float gravity, int gray) {
        // A full pool drops the spawn silently. A non-positive lifetime would die on its first
        // tick, so it is rejected up front.
        if (count >= MAX || lifetimeTicks <= 0 || size <= 0.001f) return;
        int i = count++;
        PX[i] = x;
        PY[i] = y;
        PZ[i] = z;
        VX[i] = (float) vx;
        VY[i] = (float) vy;
        VZ[i] = (float) vz;
        SIZE[i] = size;
        // Stable spin seeded from position so different pixels spin differently and the
        // same pixel always spins the same way (no per-frame jitter).
        SPIN[i] = (float) (((x * 12.9898) + (y * 78.233) + (z * 37.719)) % 6.2831853);
        AGE[i] = 0;
        // The cap at 32000 keeps the value below Short.MAX_VALUE. Because AGE never exceeds
        // MAX_AGE, the short age counter cannot overflow.
        MAX_AGE[i] = (short) Math.min(32000, lifetimeTicks);
        // Stored raw, without clamping. The clamped form lives only in PACK.
        MODE[i] = (byte) mode;
        PACK[i] = (byte) packModeGray(mode, gray);
        HUE[i] = (byte) Math.round(Math.max(0f, Math.min(1f, hue)) * 255f);
        GRAV[i] = gravity;
    }

    public static int alive() {
        return count;
    }

    /**
     * Resets both the particle pool and the structure queue. The array contents are left in place
     * and are ignored beyond the counts.
     */
    public static void clear() {
        count = 0;
        scount = 0;
    }

    /**
     * Emit one oriented cube straight into a caller's {@code voidPixel} vertex consumer,
     * with the same face math and packing as the manager's own flush. {@code phase01},
     * {@code hue} and {@code alpha} are 0..1 values, clamped and scaled to bytes.
     */
    public static void emitCubeInto(VertexConsumer vc,
                                    org.joml.Matrix4f mat,
                                    float cx, float cy, float cz, float half, float spin,
                                    int mode, int gray, float hue, float phase01, float alpha) {
        if (vc == null || mat == null || half <= 0f || alpha <= 0.004f) return;
        emitCube(vc, mat, cx, cy, cz, half, half, half, spin,
                Math.round(clamp01(phase01) * 255f),
                packModeGray(mode, gray),
                Math.round(clamp01(hue) * 255f),
                Math.round(clamp01(alpha) * 255f));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Per-tick simulation advance. Clears everything on a dimension change and
     * does not advance while the game is paused.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level only the particles are dropped here. The structure queue is emptied by
        // the render handler.
        if (mc.level == null) {
            count = 0;
            lastDimension = null;
            return;
        }
        ResourceLocation dim = mc.level.dimension().location();
        // Leaving a dimension discards both particles and queued boxes, so nothing from the old
        // world is drawn in the new one.
        if (lastDimension != null && !lastDimension.equals(dim)) {
            clear();
        }
        lastDimension = dim;
        // Dimension tracking above still runs while paused. Only the simulation step is skipped.
        if (mc.isPaused()) {
            return;
        }
        if (count == 0) {
            return;
        }
        int i = 0;
        while (i < count) {
            // A particle dies on the tick its age reaches MAX_AGE. With lifetime 1 it is removed
            // on its first tick and never moves.
            short age = (short) (AGE[i] + 1);
            if (age >= MAX_AGE[i]) {
                // Swap-remove: the last live particle fills slot i, so storage order is not
                // preserved. Every array must be copied, or fields would mix between particles.
                int last = --count;
                if (i != last) {
                    PX[i] = PX[last];
                    PY[i] = PY[last];
                    PZ[i] = PZ[last];
                    VX[i] = VX[last];
                    VY[i] = VY[last];
                    VZ[i] = VZ[last];
                    SIZE[i] = SIZE[last];
                    SPIN[i] = SPIN[last];
                    AGE[i] = AGE[last];
                    MAX_AGE[i] = MAX_AGE[last];
                    MODE[i] = MODE[last];
                    HUE[i] = HUE[last];
                    GRAV[i] = GRAV[last];
                    PACK[i] = PACK[last];
                }
                // i is not advanced, so the particle just moved into slot i is aged this same
                // tick.
                continue;
            }
            AGE[i] = age;
            // Position moves by the velocity from before this tick's drag and gravity.
            PX[i] += VX[i];
            PY[i] += VY[i];
            PZ[i] += VZ[i];
            // air drag, then a gentle gravity pull scaled per particle (GRAV 0 hangs still)
            VX[i] *= 0.94f;
            VY[i] *= 0.94f;
            VZ[i] *= 0.94f;
            VY[i] -= 0.0135f * GRAV[i];
            // At 0.07 rad per tick a full turn takes about 90 ticks.
            SPIN[i] += 0.07f;
            i++;
        }
    }

    /**
     * Per-frame flush. Walks every live particle and queued structure box and emits
     * an oriented cube into {@link ModRenderTypes#voidPixel()} with the phase, mode/gray,
     * hue and alpha bytes packed into vertex colour.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Particles and boxes draw only in this stage. Every other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // pending structure boxes drain here too, in the same voidPixel pass
        if (count == 0 && scount == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // The queue is one frame only, so it is emptied on every early exit to keep boxes from
            // piling up across frames.
            scount = 0;
            return;
        }
        // skip when the pipeline shader didn't load; particles stay queued and keep simulating
        if (ModShaders.voidPixel() == null) {
            scount = 0;
            return;
        }

        com.mojang.blaze3d.vertex.PoseStack stack = event.getPoseStack();
        net.minecraft.client.Camera cam = event.getCamera();
        Vec3 cameraPos = cam.getPosition();

        // geometry is emitted relative to the camera position
        Matrix4f mat = stack.last().pose();

        var buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc;
        try {
            // A failing buffer lookup skips the frame instead of propagating out of the render
            // event.
            vc = buffers.getBuffer(ModRenderTypes.voidPixel());
        } catch (Throwable t) {
            // no usable buffer: drop this frame's structure queue and skip drawing
            scount = 0;
            return;
        }
        if (vc == null) {
            scount = 0;
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        double maxD2 = MAX_DIST_SQR;
        for (int i = 0; i < count; i++) {
            // Extrapolates from the last tick position by the stored velocity times the partial
            // tick, so motion looks smooth between ticks.
            double wx = PX[i] + VX[i] * partial;
            double wy = PY[i] + VY[i] * partial;
            double wz = PZ[i] + VZ[i] * partial;

            double dx = wx - cameraPos.x;
            double dy = wy - cameraPos.y;
            double dz = wz - cameraPos.z;
            // Distance is measured from the interpolated position, the same one that is drawn.
            if (dx * dx + dy * dy + dz * dz > maxD2) {
                continue;
            }

            // Fraction of life used. For example age 9, partial 0.5 and max 20 give 0.475.
            float life = (AGE[i] + partial) / (float) MAX_AGE[i];
            if (life >= 1f) {
                continue;
            }
            // fast smoothstep envelope + quick grow: a voxel pops in and fades out
            float fadeIn = smoothstep(life, 0f, 0.08f);
            // The fade starts at 70% of life. At life 0.85 the smoothstep input is 0.5, so fadeOut
            // is 0.5.
            float fadeOut = 1f - smoothstep(life, 0.70f, 1f);
            float fade = fadeIn * fadeOut;
            // voxels grow in over the first tenth of their life
            float half = SIZE[i] * 0.5f * (life < 0.10f ? life / 0.10f : 1f);

            // phase byte from the interpolated world position, wrapped into [0, 1)
            double hash = (wx * 0.17 + wy * 0.23 + wz * 0.13) % 1.0;
            // Java's % keeps the sign, so a negative remainder is shifted up. For example -0.3
            // becomes 0.7. The phase byte therefore stays in 0..254.
            if (hash < 0.0) hash += 1.0;
            int pixelPhaseByte = (int) (hash * 255.0);

            emitCube(vc, mat,
                    (float) dx, (float) dy, (float) dz,
                    half, half, half,
                    SPIN[i],
                    pixelPhaseByte,
                    PACK[i] & 0xFF,
                    HUE[i] & 0xFF,
                    Math.round(fade * 255f));
        }

        // structure boxes: same RenderType and oriented-box emitter, phase from the box centre
        for (int i = 0; i < scount; i++) {
            // Boxes are not interpolated. They are drawn exactly where they were queued this
            // frame.
            double dx = SX[i] - cameraPos.x;
            double dy = SY[i] - cameraPos.y;
            double dz = SZ[i] - cameraPos.z;
            if (dx * dx + dy * dy + dz * dz > maxD2) {
                continue;
            }
            double hash = (SX[i] * 0.17 + SY[i] * 0.23 + SZ[i] * 0.13) % 1.0;
            if (hash < 0.0) hash += 1.0;
            emitCube(vc, mat,
                    (float) dx, (float) dy, (float) dz,
                    SHX[i], SHY[i], SHZ[i], SSPIN[i],
                    (int) (hash * 255.0),
                    SPACK[i] & 0xFF,
                    SHUE[i] & 0xFF,
                    SALPHA[i] & 0xFF);
        }
        // Cleared even for boxes culled by distance, so callers must re-emit their boxes every
        // frame.
        scount = 0;

        // flush exactly the voidPixel pass
        buffers.endBatch(ModRenderTypes.voidPixel());
    }

    /**
     * The argument order is (value, lo, hi). The result is always in [0, 1].
     */
    private static float smoothstep(float v, float lo, float hi) {
        // hi <= lo would divide by zero; collapse to a plain threshold instead
        if (hi <= lo) return v >= hi ? 1f : 0f;
        float t;
        if (v <= lo) t = 0f;
        else if (v >= hi) t = 1f;
        else t = (v - lo) / (hi - lo);
        // Hermite curve 3t² - 2t³. For example t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    /**
     * Emit one box (half-extents {@code hx,hy,hz}, spun about the up axis) as six quads,
     * every vertex carrying the same colour payload.
     */
    private static void emitCube(VertexConsumer vc, Matrix4f mat,
                                 float cx, float cy, float cz, float hx, float hy, float hz,
                                 float spin, int phaseByte, int packedModeGray, int hue, int alphaByte) {
        // The four base corners a, b, d, e run around the square in order, each rotated about the
        // centre in the xz plane only.
        float cos = (float) Math.cos(spin);
        float sin = (float) Math.sin(spin);
        float x0 = -hx, x1 = hx, z0 = -hz, z1 = hz, h = hy;
        float ax = cx + x0 * cos - z0 * sin, az = cz + x0 * sin + z0 * cos;
        float bx = cx + x1 * cos - z0 * sin, bz = cz + x1 * sin + z0 * cos;
        float dx = cx + x1 * cos - z1 * sin, dz = cz + x1 * sin + z1 * cos;
        float ex = cx + x0 * cos - z1 * sin, ez = cz + x0 * sin + z1 * cos;
        float yb = cy - h, yt = cy + h;
        // The bottom runs a→b→d→e and the top runs the reverse, so the two caps wind in opposite
        // directions. The four sides follow.
        face(vc, mat, ax, yb, az, bx, yb, bz, dx, yb, dz, ex, yb, ez, phaseByte, packedModeGray, hue, alphaByte);
        face(vc, mat, ex, yt, ez, dx, yt, dz, bx, yt, bz, ax, yt, az, phaseByte, packedModeGray, hue, alphaByte);
        face(vc, mat, ax, yb, az, ex, yb, ez, ex, yt, ez, ax, yt, az, phaseByte, packedModeGray, hue, alphaByte);
        face(vc, mat, bx, yb, bz, ax, yb, az, ax, yt, az, bx, yt, bz, phaseByte, packedModeGray, hue, alphaByte);
        face(vc, mat, dx, yb, dz, bx, yb, bz, bx, yt, bz, dx, yt, dz, phaseByte, packedModeGray, hue, alphaByte);
        face(vc, mat, ex, yb, ez, dx, yb, dz, dx, yt, dz, ex, yt, ez, phaseByte, packedModeGray, hue, alphaByte);
    }

    private static void face(VertexConsumer vc, Matrix4f mat,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             int phaseByte, int packedModeGray, int hue, int alphaByte) {
        // The colour channels carry the packed payload rather than a visible colour: red is phase,
        // green is mode/gray, blue is hue and alpha is alpha.
        vc.addVertex(mat, x1, y1, z1).setUv(0f, 0f).setColor(phaseByte, packedModeGray, hue, alphaByte);
        vc.addVertex(mat, x2, y2, z2).setUv(1f, 0f).setColor(phaseByte, packedModeGray, hue, alphaByte);
        vc.addVertex(mat, x3, y3, z3).setUv(1f, 1f).setColor(phaseByte, packedModeGray, hue, alphaByte);
        vc.addVertex(mat, x4, y4, z4).setUv(0f, 1f).setColor(phaseByte, packedModeGray, hue, alphaByte);
    }
}
