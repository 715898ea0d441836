package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dalleto.enchantments.WeaponVfxMotion;
import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    /**
     * Snapping to a 0.0625-block grid keeps every cube on the same pixel lattice.
     */
    private static final float VOXEL_SNAP = 1f / 16f;

    /**
     * sculpt reads this to size its remaining cube budget.
     */
    private static int cubesSinceFlush;

    private static void renderVoxelBeamOrSiphon(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
            Vec3 cam, VfxInstance inst, float t) {
        // Positions are made camera-relative in double before the cast, so floats stay precise
        // near the viewer.
        float x0 = (float) (inst.x - cam.x);
        float y0 = (float) (inst.y - cam.y);
        float z0 = (float) (inst.z - cam.z);
        float x1 = (float) (inst.tx - cam.x);
        float y1 = (float) (inst.ty - cam.y);
        float z1 = (float) (inst.tz - cam.z);
        // Alpha falls linearly from 240 at t = 0 to 0 at t = 1; t = 0.5 gives 120.
        int alpha = Math.round(240f * (1f - t));
        int pRgb = inst.primary();
        int sRgb = inst.secondary();
        int aRgb = inst.highlight();
        // Masking keeps the low 31 bits, so the cast starts non-negative. Adding age makes the
        // per-node hashes change every tick.
        int salt = (int) (inst.seed & 0x7fffffffL) + inst.age * 17;

        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length beam has no direction to normalise, so nothing is drawn.
        if (len < 0.001f) {
            return;
        }
        float nx = dx / len;
        float ny = dy / len;
        float nz = dz / len;
        // The perpendicular (-nz, 0, nx) lies in the horizontal plane, so offsets built from it
        // never tilt up or down.
        float px = -nz;
        float pz = nx;
        float pl = Mth.sqrt(px * px + pz * pz);
        // A vertical beam has nx = nz = 0, so the horizontal perpendicular has zero length. Fall
        // back to the x axis rather than divide by zero.
        if (pl < 0.001f) {
            px = 1f;
            pz = 0f;
            pl = 1f;
        }
        px /= pl;
        pz /= pl;
        int shape = WeaponVfxMotion.of(inst.effect).shape();

        switch (shape) {
            case 6 -> {
                int nodes = 16;
                // The loop uses <= nodes, so both endpoints get a cube: 16 nodes draw 17 cubes.
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float bx = Mth.lerp(u, x0, x1);
                    float by = Mth.lerp(u, y0, y1);
                    float bz = Mth.lerp(u, z0, z1);
                    emitVoxelCube(vc, mat, tmp, quantize(bx, VOXEL_SNAP), quantize(by, VOXEL_SNAP), quantize(bz, VOXEL_SNAP),
                            0.036f, 0.036f, 0.036f, ((i & 1) == 0) ? pRgb : sRgb, Math.round(alpha * 0.9f));
                    // Only even nodes get a spike, so 9 spikes for 16 nodes.
                    if ((i & 1) == 0) {
                        float spike = 0.22f;
                        emitSteppedVoxelLine(vc, mat, tmp, bx, by, bz, bx + px * spike, by + 0.16f, bz + pz * spike,
                                0.024f, aRgb, sRgb, Math.round(alpha * 0.7f));
                    }
                }
            }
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
            case 8 -> {
                int nodes = 26;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float ang = u * 10f + inst.age * 0.55f;
                    // The radius narrows from 0.55 at the source to about 0.19 at the target, and
                    // shrinks up to 30% more as t reaches 1.
                    float rad = 0.55f * (1f - 0.65f * u) * (1f - 0.3f * t);
                    emitVoxelCube(vc, mat, tmp, quantize(Mth.lerp(u, x0, x1) + px * Mth.cos(ang) * rad, VOXEL_SNAP), quantize(Mth.lerp(u, y0, y1) + Mth.sin(ang) * rad, VOXEL_SNAP),
                            quantize(Mth.lerp(u, z0, z1) + pz * Mth.cos(ang) * rad, VOXEL_SNAP), 0.038f * (1.2f - 0.7f * u),
                            0.038f, 0.038f, ((i & 1) == 0) ? pRgb : sRgb, Math.round(alpha * (0.45f + 0.55f * u)));
                }
            }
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
                        // At u = 0 the fall is 0.18 whatever the hash returns; only farther nodes
                        // vary.
                        float fall = 0.18f + 0.5f * u * (0.6f + pixelHash(salt, i));
                        emitPixelDroplet3D(vc, mat, tmp, quantize(bx, VOXEL_SNAP), quantize(by - fall, VOXEL_SNAP),
                                quantize(bz, VOXEL_SNAP), 0.026f, sRgb, aRgb, Math.round(alpha * 0.7f), salt + i);
                    }
                }
            }
            case 10 -> {
                int nodes = 30;
                for (int i = 0; i <= nodes; i++) {
                    float u = (float) i / nodes;
                    float ang = u * 14f + inst.age * 0.7f;
                    for (int arm = 0; arm < 2; arm++) {
                        // The second arm is offset by half a turn, so the two arms always sit
                        // opposite each other.
                        float a2 = ang + arm * Mth.PI;
                        float rad = 0.30f + 0.12f * Mth.sin(u * 6f);
                        // This uses half the usual snap (1/32) so the tighter spiral does not
                        // collapse onto the same cells.
                        emitVoxelCube(vc, mat, tmp,
                                quantize(Mth.lerp(u, x0, x1) + px * Mth.cos(a2) * rad, VOXEL_SNAP / 2f),
                                quantize(Mth.lerp(u, y0, y1) + Mth.sin(a2) * rad, VOXEL_SNAP / 2f),
                                quantize(Mth.lerp(u, z0, z1) + pz * Mth.cos(a2) * rad, VOXEL_SNAP / 2f),
                                0.030f, 0.030f, 0.030f, (arm == 0) ? pRgb : sRgb, Math.round(alpha * (0.9f - 0.35f * u)));
                    }
                }
            }
            case 11 -> {
                // age / 2 is integer division, so the main bolt reshapes every second tick while
                // the side bolts reshape every tick.
                emitVoxelLightning(vc, mat, tmp, x0, y0, z0, x1, y1, z1, 11, 0.30f, inst.seed + inst.age / 2, aRgb, pRgb, alpha, 0.036f);
                for (int b = 0; b < 2; b++) {
                    float off = (b == 0 ? 1f : -1f) * 0.28f;
                    emitVoxelLightning(vc, mat, tmp, x0 + px * off, y0, z0 + pz * off,
                            x1 + px * off, y1, z1 + pz * off, 7, 0.22f, inst.seed + b * 41L + inst.age, sRgb, pRgb,
                            Math.round(alpha * 0.7f), 0.026f);
                }
            }
            case 13 -> {
                for (int jaw = 0; jaw < 3; jaw++) {
                    // The three jaws sit at 25%, 50% and 75% along the beam.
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
                // The beam thins to 55% of its width by the end of its life.
                emitSteppedVoxelLine(vc, mat, tmp, x0, y0, z0, x1, y1, z1, 0.036f * (1f - t * 0.45f), aRgb, pRgb, alpha);
                // Integer division gives 2 arms at intensity 0 and reaches the cap of 4 at
                // intensity 8.
                emitPixelCross3D(vc, mat, tmp, x1, y1, z1, VOXEL_SNAP, Math.min(4, 2 + inst.intensity / 4), aRgb, sRgb, alpha);
            }
        }
    }

    private static float fadeCurve(float x, float from, float to) {
        // A zero or inverted range becomes a hard step at 'to', which avoids dividing by zero
        // below.
        if (to <= from) {
            return x >= to ? 1.0f : 0.0f;
        }
        float u = Mth.clamp((x - from) / (to - from), 0.0f, 1.0f);
        // Smoothstep: 0.25 of the way through maps to 0.15625, and halfway maps to 0.5.
        return u * u * (3.0f - 2.0f * u);
    }

    private static void renderVoxelImpact(VertexConsumer vc, Matrix4f mat, Vector3f tmp, Vec3 cam,
            VfxInstance inst, float t, VertexConsumer lightBody) {
        float cx = quantize((float) (inst.x - cam.x), VOXEL_SNAP);
        float cy = quantize((float) (inst.y - cam.y), VOXEL_SNAP);
        float cz = quantize((float) (inst.z - cam.z), VOXEL_SNAP);
        // Linear fade, times a smooth fade-in over the first 5% of life, times a fade-out over the
        // last 10%. At t = 0.5 this gives 120; at t = 0.025 it gives about 117.
        int fadeA = Math.round(240f * (1f - t) * fadeCurve(t, 0f, 0.05f) * (1f - fadeCurve(t, 0.9f, 1f)));
        // A chained miasma follows its host's age instead of its own lifetime, then fades out once ended.
        if (inst.effect == WeaponVisualEffectId.MIASMA_SHROUD && inst.miasmaChainId >= 0) {
            if (inst.miasmaEndAge >= 0) {
                // The end phase runs 20 ticks after miasmaEndAge. Over that span t climbs from
                // 0.86 to 1 and alpha falls from 240 to 0.
                float endT = Mth.clamp((inst.age - inst.miasmaEndAge) / 20f, 0f, 1f);
                t = 0.86f + 0.14f * endT;
                fadeA = Math.round(240f * (1f - endT));
            } else {
                // Before the host ends, t tracks the host's age and reaches its 0.85 cap at 120
                // ticks. That stays just under the 0.86 where the end phase starts, so the two
                // phases join without a jump.
                t = Math.min(0.85f, inst.miasmaHostAge / 120f);
                fadeA = 240;
            }
        }
        int[] pal = palette(inst.effect, inst.variant(), inst.paletteMask);
        int pRgb = pal[0];
        int sRgb = pal[1];
        int aRgb = pal[2];
        WeaponVfxMotion.Profile motion = WeaponVfxMotion.of(inst.effect);
        // The effect ordinal is part of the salt, so different effects with the same seed and age
        // do not share a pattern.
        int mSalt = (int) (inst.seed & 0x7fffffffL) + inst.age * 31 + inst.effect.ordinal() * 613;
        ImpactView iv = new ImpactView(vc, mat, tmp, cx, cy, cz, inst, t, pRgb, sRgb, aRgb, motion, mSalt, fadeA);
        switch (inst.effect.element()) {
            case WATER -> impactWater(iv);
            case WIND -> impactWindElement(iv);
            case FIRE -> impactFire(iv);
            case THUNDER -> impactThunder(iv);
            // Only the light element receives the extra lightBody consumer.
            case LIGHT -> impactLight(iv, lightBody);
            case WOOD -> impactWood(iv);
            case EARTH -> impactEarth(iv);
            case METAL -> impactMetal(iv);
            case POISON -> impactPoison(iv);
            case SHADOW -> impactShadow(iv);
            case VOID -> impactVoid(iv);
            case BLOOD -> impactBlood(iv);
            case CHAOS -> impactChaos(iv);
            // Elements without a renderer draw nothing.
            default -> {
            }
        }
    }

    private static float fireWaveOriginShift(VfxInstance inst) {
        double dx = inst.tx - inst.x;
        double dz = inst.tz - inst.z;
        float attackerDistance = (float) Math.sqrt(dx * dx + dz * dz);
        // This uses horizontal distance only. At distance 1.2 the shift is 1.8; at 3 or more it is
        // 0.
        return Math.max(0.0f, 3.0f - attackerDistance);
    }

    /** Everything a single impact effect needs, pre-bound for the element renderers. */
    private record ImpactView(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
            VfxInstance inst, float t, int pRgb, int sRgb, int aRgb,
            WeaponVfxMotion.Profile m, int salt, int fadeA) {
        float S() { return 1.0f; }
        int age() { return inst.age; }
        float easeOut() { return 1f - (1f - t) * (1f - t); }
        float easeIn() { return t * t; }
        float hash(int a) { return pixelHash(salt, a); }
        int deep() {
            // On equal luminance primary is picked. The result is 30% toward primary, then
            // darkened to 52%.
            int darker = luminanceRgb(pRgb) <= luminanceRgb(sRgb) ? pRgb : sRgb;
            return shadeRgb(mixRgb(darker, pRgb, 0.30f), 0.52f);
        }
        int high() {
            // On equal luminance primary is picked. The result is 35% toward the highlight, then
            // brightened by 8%.
            int brighter = luminanceRgb(pRgb) >= luminanceRgb(sRgb) ? pRgb : sRgb;
            return shadeRgb(mixRgb(brighter, aRgb, 0.35f), 1.08f);
        }
        int tip() { return aRgb; }
        int grad(float u) { return rampRgb(u, deep(), pRgb, high(), tip()); }
        int grad(float u, int saltOffset) { return jitterRgb(grad(u), salt + saltOffset, 0.045f); }
        /**
         * Yaw is negated, so yaw 0 faces +Z and yaw 90 faces -X.
         */
        float dirX() { return Mth.sin(-inst.yawDeg * Mth.DEG_TO_RAD); }
        float dirZ() { return Mth.cos(-inst.yawDeg * Mth.DEG_TO_RAD); }
        float yawRad() { return -inst.yawDeg * Mth.DEG_TO_RAD; }

        void cube(float x, float y, float z, float s, int rgb, int a) {
            box(x, y, z, s, s, s, rgb, a);
        }

        /**
         * Only the centre is snapped to the grid; the half sizes pass through unchanged.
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

        /**
         * Unlike cube and box, line endpoints are passed through unsnapped.
         */
        void line(float x0, float y0, float z0, float x1, float y1, float z1, float hs, int core, int outer, int a) {
            emitSteppedVoxelLine(vc, mat, tmp, x0, y0, z0, x1, y1, z1, hs, core, outer, a);
        }

        void ring(float y, float radius, int rgbA, int rgbB, int a, int style) {
            emitPixelRing3D(vc, mat, tmp, cx, y, cz, radius, rgbA, rgbB, a, style);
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
            // The multiply runs in long because of the L suffix, so salt cannot overflow int here.
            // The seed changes every tick.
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
            // Shapes 1, 5 and 6 turn by 0.045 radians per tick of age.
            boolean spin = shape == 1 || shape == 6 || shape == 5;
            // The cube budget is 7000 minus cubes already emitted, clamped to 280..1600. With 5000
            // used it is 1600; with 6900 used it is still 280, so the total can pass 7000.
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
            // Flight time is capped at 0.9 with gravity 4.6. At t = 1 the drop term is about 1.86,
            // and the cube peaks when vy equals g times time.
            float time = t * 0.9f;
            float g = 4.6f;
            cube(cx + vx * time * S(), cy + (vy * time - 0.5f * g * time * time) * S(),
                    cz + vz * time * S(), s, rgb, a);
        }
    }

}
