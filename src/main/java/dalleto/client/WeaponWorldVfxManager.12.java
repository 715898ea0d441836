package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The manager is registered for the client only.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {

    // quality levers for voxel cubes: framePixelScale multiplies every cube's
    // size, voxelPulseEnabled toggles the position-based pulse scaling, cubeVeil
    // fades the alpha of every cube, and cubeGloss brightens the top face
    private static float framePixelScale = 1f;
    private static boolean voxelPulseEnabled = true;
    private static float cubeVeil = 1f;
    private static float cubeGloss = 0f;

    // per-corner shade multipliers of a voxel, indexed 4*x + 2*y + z with
    // bit set = +half side
    private static final float[] CORNER_SHADE = new float[8];
    /**
     * This is the fraction of translucent cubes kept by the position hash.
     */
    private static float pixelDensity = 1f;
    private static float variantScale = 1f;
    private static boolean voxelSizeLocked = false;
    private static boolean voxelFrozenDetail = false;
    private static int alphaFloor = 0;
    /**
     * Both emitters stop drawing once this count reaches 7000.
     */
    private static int cubesSinceFlush;

    // null/void impacts: a rift fissure, or a closing vortex of rotated cubes
    private static void impactVoidLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        if (fx == WeaponVisualEffectId.NULL_RIFT_FISSURE) {
            // null-rift fissure: two wobbling columns of cubes open apart, with
            // sparks on every other row between them
            float open = (0.25f + 0.85f * v.easeOut()) * S;
            // u stops at 0.9, so the rows span cy - 1.1S to about cy + 0.97S.
            for (int k = 0; k < 10; k++) {
                float u = k / 10f;
                float y = v.cy() - 1.1f * S + u * 2.3f * S;
                float wob = Mth.sin(u * 6f + v.age() * 0.2f) * 0.1f * S;
                v.rot(v.cx() - open + wob, y, v.cz(), 0.032f * S, 0.03f * S, 0.02f * S, 0f, 0.2f, 0.35f, v.pRgb(),
                        v.fadeA());
                v.rot(v.cx() + open + wob, y, v.cz(), 0.032f * S, 0.03f * S, 0.02f * S, 0f, -0.2f, -0.35f, v.aRgb(),
                        v.fadeA());
                // Even rows give five sparks, placed with separate hashes for x and z.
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
        v.sculpt(1, 0.55f + 0.95f * close, 0.92f);
        // The radius shrinks from 1.88S to 0.08S and never reaches zero.
        float radius = (1.8f * close + 0.08f) * S;
        // helical band of rotated cubes with a gradient colour per cube
        int pts = 26;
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
        float pulse = 0.75f + 0.25f * Mth.sin(v.age() * 0.35f);
        v.ring(0.02f, (0.95f + 0.25f * pulse) * S, v.aRgb(), v.pRgb(),
                Math.round(v.fadeA() * 0.65f), 1);
        if (fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM) {
            // dragon prism: four rising arcs of cubes alternating aura and
            // primary colours
            for (int a = 0; a < 4; a++) {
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
        if (t > 0.82f) {
            // In the last 18% of t, b ramps from 0 to 1; t = 0.91 gives 0.5.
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
        float ground = probeGroundOffset(v.inst().x, v.inst().y, v.inst().z);
        // voxel pulse is switched off while the signature renders, then restored
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        // The finally block restores the saved flag even if render throws, so a failed signature
        // never leaves pulse scaling off for later cubes.
        try {
        // The seed is masked to its low 31 bits, so the int passed on is never negative.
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
        // The five ids here must match isChaosSignature; an id missing from the switch gets -1 and
        // falls through to the legacy renderer.
        if (signature >= 0) impactChaosSignature(v, signature);
        else impactChaosLegacy(v);
    }

    private static void impactChaosLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        float time = v.age() * 0.05f;
        WeaponVisualEffectId fx = v.inst().effect;
        // Shape 5 is SCULPT_BURST and shape 1 is SCULPT_ORB.
        int shape = fx == WeaponVisualEffectId.BIG_BANG_SCAR ? 5 : 1;
        // The last argument is the remaining cube budget clamped to 280..1600: 0 used gives 1600,
        // 6500 used gives 500, and 6900 used still gives 280, though emitVoxelCube drops anything
        // past 7000.
        emitVoxelSculpt(v.vc(), v.mat(), v.tmp(), shape, v.cx(), v.cy(), v.cz(),
                (0.92f + 0.32f * t) * S, v.yawRad() + v.age() * 0.045f, t,
                shadeRgb(DeepElement.CHAOS.secondary, 0.52f),
                DeepElement.CHAOS.primary,
                shadeRgb(DeepElement.CHAOS.highlight, 0.82f),
                DeepElement.CHAOS.highlight, v.salt(),
                Math.round(v.fadeA() * 0.88f),
                Math.min(1600, Math.max(280, 7000 - cubesSinceFlush)));
        if (fx == WeaponVisualEffectId.BIG_BANG_SCAR) {
            for (int i = 0; i < 14; i++) {
                // Fourteen steps of 0.449 rad make about one full turn.
                float ang = i * 0.449f + t * 0.6f;
                // Odd shards are 70% the length of even ones.
                float len = (0.55f + 3.0f * t) * S * ((i & 1) == 0 ? 1f : 0.7f);
                // Elevation cycles up, down and level by i % 3.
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
            // sin(t * PI) peaks at t = 0.5, giving a radius of 1.57S against 1.02S at the start
            // and end.
            float rad = (1.02f + 0.55f * Mth.sin(t * Mth.PI)) * S;
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    time * 0.42f, 0f, time * 0.22f, time,
                    Math.round(v.fadeA() * 0.90f));
            // Offsets of 1.5708 rad are quarter turns, so the three frames sit crosswise.
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    time * 0.42f + 1.5708f, 1.5708f, -time * 0.18f, time,
                    Math.round(v.fadeA() * 0.82f));
            emitChaosVoxelFrame(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), rad,
                    -time * 0.36f, 1.5708f, 1.5708f + time * 0.20f, time,
                    Math.round(v.fadeA() * 0.82f));
            return;
        }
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
        // Frames that are too faint or too small are skipped entirely.
        if (alpha <= 6 || half <= 0.08f) return;
        float cr = Mth.cos(roll); float sr = Mth.sin(roll);
        float cp = Mth.cos(pitch); float sp = Mth.sin(pitch);
        float cyw = Mth.cos(yaw); float syw = Mth.sin(yaw);
        // emitVoxelCube leaves ROT_CORNERS alone, so the corners stay valid through both loops
        // below.
        float[] p = ROT_CORNERS;
        for (int i = 0; i < 8; i++) {
            float ox = (i & 4) == 0 ? -half : half;
            float oy = (i & 2) == 0 ? -half : half;
            float oz = (i & 1) == 0 ? -half : half;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx; p[i * 3 + 1] += cy; p[i * 3 + 2] += cz;
        }
        // For example, half = 1.5 gives 9 steps, which is 8 cubes per edge and 96 over the 12
        // edges.
        int steps = Mth.clamp(Math.round(half * 6f), 6, 12);
        // For example, half = 1 gives a blockHalf of 0.044, within the 0.026..0.070 range.
        float blockHalf = Mth.clamp(half * 0.044f, 0.026f, 0.070f);
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
                int i0, i1;
                // Each edge joins two corners that differ in one bit: bit 4 (x) for axis 0, bit 2
                // (y) for axis 1 and bit 1 (z) for axis 2, while a and b fix the other two bits.
                if (axis == 0) { i0 = (a << 1) | b; i1 = 4 | (a << 1) | b; }
                else if (axis == 1) { i0 = (a << 2) | b; i1 = (a << 2) | 2 | b; }
                else { i0 = (a << 2) | (b << 1); i1 = (a << 2) | (b << 1) | 1; }
                int edge = axis * 4 + a * 2 + b;
                // s runs from 1 to steps - 1, leaving the endpoints to the larger corner cubes
                // drawn below.
                for (int s = 1; s < steps; s++) {
                    float u = (float) s / steps;
                    float px = Mth.lerp(u, p[i0 * 3], p[i1 * 3]);
                    float py = Mth.lerp(u, p[i0 * 3 + 1], p[i1 * 3 + 1]);
                    float pz = Mth.lerp(u, p[i0 * 3 + 2], p[i1 * 3 + 2]);
                    // Dividing by 12 spreads the twelve edges evenly along the chaos gradient.
                    float phase = edge / 12f + u * 0.28f;
                    // The wave keeps alpha between 0.8 and 1.0 of the input.
                    float wave = 0.90f + 0.10f * Mth.sin(time * 2.4f + phase * Mth.TWO_PI);
                    int rgb = DeepElement.chaosEdge(time, phase);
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
        // Invisible or degenerate cubes are rejected before the budget counter moves.
        if (alpha <= 5 || hx <= 0.0005f || hy <= 0.0005f || hz <= 0.0005f) return;
        // An alphaFloor of zero disables this cut.
        if (alphaFloor > 0 && alpha < alphaFloor) return;
        // stop once the per-flush cube budget is spent
        if (cubesSinceFlush >= 7000) return;
        // The cube is counted before the thinning and veil checks, so cubes dropped by those
        // checks still use up the budget.
        cubesSinceFlush++;
        // A locked size ignores pulse, framePixelScale and variantScale together.
        float scale = voxelSizeLocked ? 1f
                : (voxelPulseEnabled ? framePixelScale * pulseFactor(cx, cy, cz) : 1f) * variantScale;
        // per-cube size jitter from a world-position hash; locked and
        // frozen-detail cubes keep an exact size
        int sizeSeed = (int) (cx * 911f + cy * 577f + cz * 331f);
        if (!voxelSizeLocked && !voxelFrozenDetail) {
            // For a hash in 0..1 the jitter spans 0.82 to 1.16 of the size.
            scale *= 0.82f + 0.34f * pixelHash(20931, sizeSeed);
        }
        hx *= scale; hy *= scale; hz *= scale;
        // deterministic hash thinning of translucent cubes when pixelDensity is
        // below one; mostly-opaque cubes are always kept
        if (pixelDensity < 0.999f && alpha < 200) {
            // This uses a different salt and different multipliers from the size seed, so whether
            // a cube is kept does not follow its size jitter.
            float keep = pixelHash(24301, (int) (cx * 977f + cy * 613f + cz * 389f));
            if (keep > pixelDensity) return;
        }
        // cube-only veil: dims the alpha of every cube
        if (cubeVeil < 0.999f) {
            // With alpha 40 and a veil of 0.1 this gives 4, and the cube is dropped.
            alpha = Math.round(alpha * cubeVeil);
            if (alpha <= 5) return;
        }
        // frozen-detail callers use a fixed texture seed
        int texSeed = voxelFrozenDetail ? 12051 : sizeSeed ^ (alpha * 31);
        // This runs before any face is emitted, because every face takes its corner shades from
        // CORNER_SHADE.
        prepareCorners(texSeed);
        float x0 = cx - hx; float x1 = cx + hx;
        float y0 = cy - hy; float y1 = cy + hy;
        float z0 = cz - hz; float z1 = cz + hz;
        // The top face is at full shade, the z faces at 0.85, the x faces at 0.73 and the bottom
        // face at 0.62.
        int c0 = rgb, cE = shadeRgb(rgb, 0.85f), cW = shadeRgb(rgb, 0.73f), c3 = shadeRgb(rgb, 0.62f);
        // gloss draws the top face brighter (only when gloss > 0.02)
        if (cubeGloss > 0.02f) c0 = shadeRgb(c0, 1.0f + 0.30f * cubeGloss);
        // Corner ids follow 4*x + 2*y + z, so (x0, y1, z0) is 2 and (x1, y1, z1) is 7.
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
        // The texture seed is the same one emitVoxelCube uses, so a rotated box and an
        // axis-aligned cube at one spot shade alike.
        prepareCorners(voxelFrozenDetail ? 12051 : sizeSeed ^ (alpha * 31));

        float cr = Mth.cos(rollRad); float sr = Mth.sin(rollRad);
        float cp = Mth.cos(pitchRad); float sp = Mth.sin(pitchRad);
        float cyw = Mth.cos(yawRad); float syw = Mth.sin(yawRad);
        float[] p = ROT_CORNERS;
        for (int i = 0; i < 8; i++) {
            float ox = (i & 4) == 0 ? -hx : hx;
            float oy = (i & 2) == 0 ? -hy : hy;
            float oz = (i & 1) == 0 ? -hz : hz;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx; p[i * 3 + 1] += cy; p[i * 3 + 2] += cz;
        }
        // Each face gets its unrotated normal; emitRotatedFace receives the rotation terms as
        // well.
        emitRotatedFace(vc, mat, tmp, p, 2, 3, 7, 6, rgb, alpha, 0f, 1f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 1, 0, 4, 5, rgb, alpha, 0f, -1f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 6, 4, 0, 2, rgb, alpha, 0f, 0f, -1f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 3, 1, 5, 7, rgb, alpha, 0f, 0f, 1f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 2, 0, 1, 3, rgb, alpha, -1f, 0f, 0f, cr, sr, cp, sp, cyw, syw);
        emitRotatedFace(vc, mat, tmp, p, 7, 5, 4, 6, rgb, alpha, 1f, 0f, 0f, cr, sr, cp, sp, cyw, syw);
    }


    /**
     * This is shared static scratch space; anything that writes it between filling the corners and
     * reading them back overwrites them.
     */
    private static final float[] ROT_CORNERS = new float[24];
    private static final float[] ROT_NORMAL = new float[3];


    private static final int SCULPT_WAVE = 0;
    private static final int SCULPT_ORB = 1;
    private static final int SCULPT_SHARD = 2;
    private static final int SCULPT_DUNE = 3;
    private static final int SCULPT_COLUMN = 4;
    private static final int SCULPT_BURST = 5;
    private static final int SCULPT_TWISTER = 6;
    private static final int SCULPT_MOLTEN_WAVE = 7;
    private static final int SCULPT_MAX_RES = 24;

}
