package dalleto.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Void-portal VFX queue, drawn in one {@code voidPortal} pass after particles.
 * Two families share that pass:
 * <ul>
 *   <li><b>Ellipse windows</b> ({@link #queue}, {@link #queueFree}): a triangle fan of
 *       {@code SECTORS} sectors spanned by two axes and half-extents. The axes are a
 *       camera billboard, a flat ground disc, an upright fissure along a horizontal
 *       direction, or two caller-supplied axes.</li>
 *   <li><b>Solid cubes</b> ({@link #queueCube}) spun about the up axis.</li>
 * </ul>
 *
 * <p>Every slot is queued per render frame; the flush clears the queue, so callers
 * must re-queue their effect every frame they want it visible.</p>
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class VoidPortalFx {
    private VoidPortalFx() {
    }

    /**
     * Windows beyond this cap are dropped silently for that frame.
     */
    private static final int MAX_WINDOWS = 8;
    /**
     * Each window costs SECTORS quads, so 22 sectors emit 88 vertices.
     */
    private static final int SECTORS = 22;
    private static final int MODE_BILLBOARD = 0;
    private static final int MODE_GROUND = 1;
    private static final int MODE_FISSURE = 2;
    private static final int MODE_FREE = 3;

    private static final double[] WX = new double[MAX_WINDOWS];
    private static final double[] WY = new double[MAX_WINDOWS];
    private static final double[] WZ = new double[MAX_WINDOWS];
    private static final float[] WA = new float[MAX_WINDOWS];
    private static final float[] WB = new float[MAX_WINDOWS];
    private static final int[] WMODE = new int[MAX_WINDOWS];
    private static final float[] WDX = new float[MAX_WINDOWS];
    private static final float[] WDZ = new float[MAX_WINDOWS];
    private static final float[] WAX = new float[MAX_WINDOWS];
    private static final float[] WAY = new float[MAX_WINDOWS];
    private static final float[] WAZ = new float[MAX_WINDOWS];
    private static final float[] WBX = new float[MAX_WINDOWS];
    private static final float[] WBY = new float[MAX_WINDOWS];
    private static final float[] WBZ = new float[MAX_WINDOWS];
    private static int pending;

    private static final int MAX_CUBES = 320;

    private static final double[] CX = new double[MAX_CUBES];
    private static final double[] CY = new double[MAX_CUBES];
    private static final double[] CZ = new double[MAX_CUBES];
    private static final float[] CH = new float[MAX_CUBES];
    private static final float[] CSPIN = new float[MAX_CUBES];
    private static int cubes;

    /**
     * Queue one signature window at phase {@code t} (exclusive 0..1). Variant 0 is a
     * billboard disc, variant 2 an upright fissure, variant 3 a ground ring; other
     * variants queue nothing.
     *
     * @param dx           fissure long-axis x (ignored by the flat modes)
     * @param dz           fissure long-axis z (ignored by the flat modes)
     * @param groundOffset ground height relative to the source, clamped by
     *                     {@code VoidSignatureVfx.groundClamp}
     */
    public static void queueSignature(int variant, double x, double y, double z, float t,
                                      float dx, float dz, float groundOffset) {
        // Phase must be strictly inside (0, 1). The endpoints queue nothing.
        if (t <= 0f || t >= 1f) {
            return;
        }
        float ground = VoidSignatureVfx.groundClamp(groundOffset);
        if (variant == 0) {
            float horizon = VoidSignatureVfx.warpHorizon(t) * 0.94f;
            if (horizon < 0.10f) {
                return;
            }
            // The 0.10 floor above sits above queue's own 0.02 rejection, so tiny horizons stop
            // here first.
            queue(MODE_BILLBOARD, x, y + 0.46f, z, horizon, horizon, 1f, 0f);
        } else if (variant == 2) {
            float gape = VoidSignatureVfx.riftGape(t);
            // The scale factor of 2.2 makes the fissure fully visible once gape reaches about
            // 0.455. For example gape 0.25 gives vis 0.55.
            float vis = Mth.clamp(gape * 2.2f, 0f, 1f);
            float halfLong = VoidSignatureVfx.riftHalfLength(t) * 0.80f * vis;
            float crown = VoidSignatureVfx.riftCrown(t);
            if (halfLong < 0.06f || crown < 0.10f) {
                return;
            }
            // a fissure canopy standing on the ground, rising with its crown
            queue(MODE_FISSURE, x, y + ground + 0.03 + crown * 0.5, z,
                    halfLong, crown * 0.5f * vis, dx, dz);
        } else if (variant == 3) {
            float ring = VoidSignatureVfx.gateRing(t) * 0.88f;
            if (ring < 0.12f) {
                return;
            }
            // a flat ring just above the ground
            queue(MODE_GROUND, x, y + ground + 0.06, z, ring, ring, 1f, 0f);
        }
    }

    /** Queue an ellipse window spanned by two caller-supplied axes. */
    public static void queueFree(double x, double y, double z, float hx, float hy,
                                 float rx, float ry, float rz, float ux, float uy, float uz) {
        // Axes are not checked here. A zero-length axis still takes a slot and is only skipped at
        // draw time.
        if (hx <= 0.02f || hy <= 0.02f || pending >= MAX_WINDOWS) {
            return;
        }
        int i = pending++;
        WMODE[i] = MODE_FREE;
        WX[i] = x;
        WY[i] = y;
        WZ[i] = z;
        WA[i] = hx;
        WB[i] = hy;
        WAX[i] = rx;
        WAY[i] = ry;
        WAZ[i] = rz;
        WBX[i] = ux;
        WBY[i] = uy;
        WBZ[i] = uz;
    }

    /** Queue one solid cube at a world position with a yaw {@code spin}. */
    public static void queueCube(double x, double y, double z, float half, float spin) {
        // Cubes past the cap of 320 per frame are dropped silently.
        if (half <= 0.004f || cubes >= MAX_CUBES) {
            return;
        }
        CX[cubes] = x;
        CY[cubes] = y;
        CZ[cubes] = z;
        CH[cubes] = half;
        CSPIN[cubes] = spin;
        cubes++;
    }

    /**
     * @param mode     {@link #MODE_GROUND} flat disc, {@link #MODE_BILLBOARD}
     *                 camera-facing disc, {@link #MODE_FISSURE} upright canopy
     * @param halfA    half-extent along the first axis
     * @param halfB    half-extent along the second axis
     * @param dx       fissure long-axis x, in the horizontal plane
     * @param dz       fissure long-axis z
     */
    public static void queue(int mode, double x, double y, double z,
                             float halfA, float halfB, float dx, float dz) {
        if (halfA <= 0.02f || halfB <= 0.02f || pending >= MAX_WINDOWS) {
            return;
        }
        int i = pending++;
        // The mode is stored unchecked. A value other than ground, fissure or free is drawn as a
        // camera billboard.
        WMODE[i] = mode;
        WX[i] = x;
        WY[i] = y;
        WZ[i] = z;
        WA[i] = halfA;
        WB[i] = halfB;
        WDX[i] = dx;
        WDZ[i] = dz;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // drain before the null-level bail so a world unload cannot strand the queue
        int count = pending;
        int cubeCount = cubes;
        pending = 0;
        cubes = 0;
        if (count <= 0 && cubeCount <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // shader not loaded: skip drawing; the queue is already cleared above
        if (ModShaders.voidPortal() == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f mat = event.getPoseStack().last().pose();
        // The camera exposes only a left vector, so it is negated to give the billboard's right
        // axis.
        Vector3f camRight = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f camUp = new Vector3f(camera.getUpVector());
        var buffers = mc.renderBuffers().bufferSource();
        var vc = buffers.getBuffer(ModRenderTypes.voidPortal());
        // Scratch vectors are allocated once per frame and reused for every vertex.
        Vector3f tmp = new Vector3f();
        Vector3f axisA = new Vector3f();
        Vector3f axisB = new Vector3f();
        for (int i = 0; i < count; i++) {
            // fissures stand on their long horizontal axis, ground discs lie flat,
            // free windows use their own axes, anything else faces the camera
            switch (WMODE[i]) {
                case MODE_GROUND -> {
                    axisA.set(1f, 0f, 0f);
                    axisB.set(0f, 0f, 1f);
                }
                case MODE_FISSURE -> {
                    // Turns (dx, dz) a quarter turn in the horizontal plane. For example (1, 0)
                    // gives the axis (0, 0, 1).
                    axisA.set(-WDZ[i], 0f, WDX[i]);
                    // A zero direction falls back to the world x axis so that normalize never
                    // divides by zero.
                    if (axisA.lengthSquared() < 1.0E-6f) {
                        axisA.set(1f, 0f, 0f);
                    }
                    axisA.normalize();
                    axisB.set(0f, 1f, 0f);
                }
                case MODE_FREE -> {
                    axisA.set(WAX[i], WAY[i], WAZ[i]);
                    axisB.set(WBX[i], WBY[i], WBZ[i]);
                    if (axisA.lengthSquared() < 1.0E-6f || axisB.lengthSquared() < 1.0E-6f) {
                        // Skips only this window; its slot has already been consumed.
                        continue;
                    }
                    axisA.normalize();
                    axisB.normalize();
                }
                default -> {
                    axisA.set(camRight);
                    axisB.set(camUp);
                }
            }
            // Subtracting in double before narrowing to float keeps precision when far from the
            // world origin.
            float cx = (float) (WX[i] - cam.x);
            float cy = (float) (WY[i] - cam.y);
            float cz = (float) (WZ[i] - cam.z);
            ellipse(vc, mat, tmp, cx, cy, cz, WA[i], WB[i], axisA, axisB);
        }
        // cubes ride the same voidPortal RenderType
        for (int i = 0; i < cubeCount; i++) {
            cube(vc, mat, tmp, (float) (CX[i] - cam.x), (float) (CY[i] - cam.y),
                    (float) (CZ[i] - cam.z), CH[i], CSPIN[i]);
        }
        buffers.endBatch(ModRenderTypes.voidPortal());
    }

    /**
     * Emit one ellipse as {@code SECTORS} quads, each made of the centre, the previous
     * rim point and the current rim point twice.
     */
    private static void ellipse(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f mat,
                                Vector3f tmp, float cx, float cy, float cz,
                                float halfA, float halfB, Vector3f axisA, Vector3f axisB) {
        float px = 0f;
        float py = 0f;
        float pz = 0f;
        // The loop runs to SECTORS inclusive, so the last rim point returns to angle 2π and closes
        // the ring. That makes SECTORS + 1 rim points and SECTORS quads.
        for (int s = 0; s <= SECTORS; s++) {
            double theta = 2.0 * Math.PI * s / SECTORS;
            float c = Mth.cos((float) theta) * halfA;
            float r = Mth.sin((float) theta) * halfB;
            float ax = cx + axisA.x() * c + axisB.x() * r;
            float ay = cy + axisA.y() * c + axisB.y() * r;
            float az = cz + axisA.z() * c + axisB.z() * r;
            if (s > 0) {
                // Four vertices per sector keep the quad stream aligned. Repeating the current rim
                // point collapses each quad into a triangle of the fan.
                put(vc, mat, tmp, cx, cy, cz);
                put(vc, mat, tmp, px, py, pz);
                put(vc, mat, tmp, ax, ay, az);
                put(vc, mat, tmp, ax, ay, az);
            }
            px = ax;
            py = ay;
            pz = az;
        }
    }

    /**
     * Emit a cube spun about the up axis as six quads. Each face row holds the face
     * normal followed by its two in-plane axes, in (A, up, B) local coordinates.
     */
    static void cube(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f mat,
                     Vector3f tmp, float cx, float cy, float cz, float half, float spin) {
        // A is the spun x axis scaled by half. B is A turned a quarter turn, (-sin, cos) times
        // half.
        float ax = Mth.cos(spin) * half;
        float az = Mth.sin(spin) * half;
        float bx = -az;
        float bz = ax;
        int[][] faces = {
                {1, 0, 0, 0, 1, 0, 0, 0, 1}, // +A
                {-1, 0, 0, 0, 1, 0, 0, 0, 1}, // -A
                {0, 1, 0, 1, 0, 0, 0, 0, 1}, // top
                {0, -1, 0, 1, 0, 0, 0, 0, 1}, // bottom
                {0, 0, 1, 1, 0, 0, 0, 1, 0}, // +B
                {0, 0, -1, 1, 0, 0, 0, 1, 0} // -B
        };
        for (int[] f : faces) {
            for (int corner = 0; corner < 4; corner++) {
                // Corners run (-1,-1), (1,-1), (1,1), (-1,1) in (u, v). For example corner 2 of
                // the top row gives r = 1, u = 1 and fwd = 1, which is the corner at A + B on top.
                int su = corner == 0 || corner == 3 ? -1 : 1;
                int sv = corner < 2 ? -1 : 1;
                float r = f[0] + f[3] * su + f[6] * sv;
                float u = f[1] + f[4] * su + f[7] * sv;
                float fwd = f[2] + f[5] * su + f[8] * sv;
                // Height uses half directly because the spin is a yaw about the up axis only.
                put(vc, mat, tmp, cx + ax * r + bx * fwd, cy + half * u, cz + az * r + bz * fwd);
            }
        }
    }

    static void put(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f mat,
                    Vector3f tmp, float x, float y, float z) {
        // The pose is applied on the CPU, so addVertex receives final coordinates and only a
        // position is written.
        mat.transformPosition(x, y, z, tmp);
        vc.addVertex(tmp.x, tmp.y, tmp.z);
    }
}
