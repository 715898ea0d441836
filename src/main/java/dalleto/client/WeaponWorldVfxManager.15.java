package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dalleto.enchantments.WeaponVisualEffectId;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-only world VFX. */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    private static float frameTimeSeconds;
    /** When set, every pulse uses the same fixed seed instead of a per-position one. */
    private static boolean voxelFrozenDetail = false;
    private static int frameIndex;

    /** Per-key smoothed RGB channels plus the frame index of the last update. */
    private static final Map<Integer, float[]> SMOOTH_COLORS =
            new HashMap<>(40);

    private static float pulseFactor(float seed0, float seed1, float seed2) {
        // Frozen mode feeds zero seeds, so every caller gets the same pulse at a given time.
        if (voxelFrozenDetail) {
            return smoothPulse(0F, 0F, 0F);
        }
        return smoothPulse(seed0, seed1, seed2);
    }

    private static float smoothPulse(float a, float b, float c) {
        float h = a * 12.9898F + b * 78.233F + c * 37.719F;
        // Wrap the seed into [0, 2*PI).
        float n = h - (float) Math.floor(h * 0.15915494F) * 6.2831855F;
        float w1 = 1.15F;
        float w2 = 0.41F;
        float t = frameTimeSeconds;
        // The result stays within 0.92 +/- 0.20, that is [0.72, 1.12].
        return 0.92F
                + 0.11F * Mth.sin(t * w1 + n)
                + 0.09F * Mth.sin(t * w2 + n * 2.3F);
    }

    public static int[] palette(WeaponVisualEffectId fx, int variant) {
        return palette(fx, variant, 0);
    }

    public static int[] palette(WeaponVisualEffectId fx, int variant, int paletteMask) {
        // A nonzero mask takes colors from paletteColor and skips smoothing. Only mask 0 fades the
        // fx colors through smoothColor.
        int primaryTarget = paletteMask == 0
                ? fx.primaryRgb
                : paletteColor(paletteMask, fx.primaryRgb, palettePhase(frameTimeSeconds), 0);
        int secondaryTarget = paletteMask == 0
                ? fx.secondaryRgb
                : paletteColor(paletteMask, fx.secondaryRgb, palettePhase(frameTimeSeconds), 1);
        int highlightTarget = paletteMask == 0
                ? fx.highlightRgb
                : paletteColor(paletteMask, fx.highlightRgb, palettePhase(frameTimeSeconds), 2);
        int core = paletteMask == 0 ? smoothColor(fx.id, primaryTarget) : primaryTarget;
        int glow = paletteMask == 0 ? smoothColor(1000 + fx.id, secondaryTarget) : secondaryTarget;
        int highlight = paletteMask == 0 ? smoothColor(2000 + fx.id, highlightTarget) : highlightTarget;
        // Only the low three bits count, giving 0.94 to 1.045. For example, variant 5 gives 1.015.
        float accentBrightness = 0.94F + (variant & 7) * 0.015F;
        int accent = shadeRgb(highlight, accentBrightness);
        return new int[] {core, glow, accent};
    }

    /** Mix from a stored color toward the target by a small fixed amount each frame. */
    public static int smoothColor(int key, int target) {
        // The target is read as 0xRRGGBB, and any bits above 23 are ignored.
        int tr = (target >> 16) & 0xFF;
        int tg = (target >> 8) & 0xFF;
        int tb = target & 0xFF;
        float[] cur = SMOOTH_COLORS.get(key);
        if (cur == null) {
            // The -1 frame marker means the next read always advances, even if it comes in the
            // same frame as this first read.
            cur = new float[] { tr, tg, tb, -1F };
            SMOOTH_COLORS.put(key, cur);
            // Past 256 keys the whole map is dropped, including the entry just added. Every key
            // then snaps straight to its target on its next read instead of fading.
            if (SMOOTH_COLORS.size() > 256) {
                SMOOTH_COLORS.clear();
            }
            return target;
        }
        // Smoothing advances at most once per frameIndex value, however many callers read the same
        // key in that frame. palette and smoothBladeColor use the same keys (fx.id and 1000 +
        // fx.id), so they share one smoothed state.
        if ((int) cur[3] != frameIndex) {
            // Each frame closes 5.5% of the remaining gap. For example, a gap of 200 becomes 189
            // after one frame, and about 12 frames halve any gap.
            float k = 0.055F;
            cur[0] += (tr - cur[0]) * k;
            cur[1] += (tg - cur[1]) * k;
            cur[2] += (tb - cur[2]) * k;
            cur[3] = frameIndex;
        }
        // Each channel lies between two values in 0..255, so the rounded channels cannot spill
        // into a neighbor.
        return (Math.round(cur[0]) << 16) | (Math.round(cur[1]) << 8) | Math.round(cur[2]);
    }

    public static int smoothBladeColor(WeaponVisualEffectId fx) {
        return smoothColor(fx.id, fx.primaryRgb);
    }

    public static int smoothBladeColor2(WeaponVisualEffectId fx) {
        return smoothColor(1000 + fx.id, fx.secondaryRgb);
    }

    private static float pixelHash(int seed, int idx) {
        int h = seed * 0x9E3779B1 ^ idx * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2545F491;
        h ^= h >>> 13;
        // Yields [0, 1] inclusive and depends only on seed and idx, so the same inputs give the
        // same jitter every frame.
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
        // The salt depends only on position, so a cube at the same spot keeps the same jitter from
        // frame to frame.
        int salt = Math.round(cx * 811F + cy * 457F + cz * 293F);
        // Stepped core: one large center pixel, a lower slab and four diagonal corner pixels.
        emitVoxelCube(vc, mat, tmp, cx, cy, cz, hs * 1.24F, hs * 1.30F, hs * 1.24F, coreRgb, alpha);
        emitVoxelCube(vc, mat, tmp, cx, cy - hs * 0.9F, cz, hs * 0.72F, hs * 0.42F, hs * 0.72F, coreRgb, Math.round(alpha * 0.85F));
        for (int d = 0; d < 4; d++) {
            float sx = (d & 1) == 0 ? 1F : -1F;
            float sy = (d & 2) == 0 ? 1F : -1F;
            emitVoxelCube(vc, mat, tmp, cx + sx * stepSize * 0.92F, cy + sy * stepSize * 0.92F, cz, hs * 0.38F, hs * 0.38F, hs * 0.38F, coreRgb, Math.round(alpha * 0.80F));
        }
        for (int i = 1; i <= armPixels; i++) {
            float off = i * stepSize;
            // Stepped arm: first pixel in core color, the rest in tip color, shrinking and fading outward.
            float t = armPixels > 1 ? (float) (i - 1) / (armPixels - 1) : 0F;
            float s = hs * (1.02F - 0.40F * t) * (0.86F + 0.28F * pixelHash(salt + i * 17, i));
            int rgb = i == 1 ? coreRgb : tipRgb;
            // Alpha drops 13% of the base per step outward. For example, alpha 200 at i = 3 gives
            // 148.
            int a = Math.round(alpha * (1F - 0.13F * (i - 1)));
            crossArmPixel(vc, mat, tmp, cx + off, cy, cz, s, rgb, a, salt + i, 0);
            crossArmPixel(vc, mat, tmp, cx - off, cy, cz, s, rgb, a, salt + i, 1);
            crossArmPixel(vc, mat, tmp, cx, cy + off, cz, s, rgb, a, salt + i, 2);
            crossArmPixel(vc, mat, tmp, cx, cy - off, cz, s, rgb, a, salt + i, 3);
            // The Z arms are drawn slightly smaller and dimmer than the X and Y arms.
            crossArmPixel(vc, mat, tmp, cx, cy, cz + off, s * 0.92F, rgb, Math.round(a * 0.88F), salt + i, 4);
            crossArmPixel(vc, mat, tmp, cx, cy, cz - off, s * 0.92F, rgb, Math.round(a * 0.80F), salt + i, 5);
        }
    }

    /** One arm pixel with hashed Y/Z extents; even faces get a small brighter cap on top. */
    private static void crossArmPixel(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float px, float py, float pz, float s, int rgb, int alpha, int salt, int face) {
        float jy = s * (0.76F + 0.44F * pixelHash(salt, face * 29 + 7));
        float jz = s * (0.84F + 0.28F * pixelHash(salt + 3, face * 13 + 1));
        emitVoxelCube(vc, mat, tmp, px, py, pz, s, jy, jz, rgb, alpha);
        // Even faces are the +X, +Y and +Z arms.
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
        // The grid never drops below 1/32. For example, dist 1 with halfSize 0.05 gives grid
        // 0.0975 and count 10, so 11 boxes. Long lines are capped at 64 segments, so their boxes
        // spread wider than one grid.
        float grid = Math.max(0.03125F, halfSize * 1.95F);
        int count = Math.min(64, Math.max(2, Math.round(dist / grid)));
        int salt = Math.round(x0 * 911F + z0 * 647F + y0 * 383F + dist * 97F);
        float prevX = 0F;
        float prevY = 0F;
        float prevZ = 0F;
        boolean hasPrev = false;
        // The bound is inclusive, so both endpoints get a box.
        for (int i = 0; i <= count; i++) {
            float u = (float) i / count;
            float px = quantize(Mth.lerp(u, x0, x1), grid);
            float py = quantize(Mth.lerp(u, y0, y1), grid);
            float pz = quantize(Mth.lerp(u, z0, z1), grid);
            int rgb = (i & 1) == 0 ? coreRgb : outerRgb;
            if (hasPrev) {
                int changed = 0;
                // After snapping, a move of more than 0.45 grid on an axis counts as one grid
                // step. Two or more changed axes form a diagonal step, which gets a smaller filler
                // box in the opposite color at the midpoint.
                if (Math.abs(px - prevX) > grid * 0.45F) {
                    changed++;
                }
                if (Math.abs(py - prevY) > grid * 0.45F) {
                    changed++;
                }
                if (Math.abs(pz - prevZ) > grid * 0.45F) {
                    changed++;
                }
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
            // Every fourth box, starting at index 1, gets a small brighter cap.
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
        // Row 0, column 0 maps to bit 24 and row 4, column 4 to bit 0; for example, row 1, column
        // 2 is bit 17. Row and column must stay within 0..4.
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
        // Style 0 is the solid, gap-filled ring.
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
        // The pixel size steps up with the radius. For example, radius 1.0 uses grid 0.078125,
        // which gives rPix 13, so the ring is fine.
        float grid = radius <= 0.70F ? 0.0625F : (radius <= 1.55F ? 0.078125F : 0.109375F);
        int rPix = Math.min(30, Math.max(2, Math.round(radius / grid)));
        boolean fine = rPix <= 16;
        float hs = grid * 0.47F;
        // Only X and Z are snapped; the ring keeps the exact cy.
        float gx = quantize(cx, grid);
        float gz = quantize(cz, grid);
        int salt = Math.round(cx * 977F + cz * 613F + cy * 331F) ^ (rPix * 31);
        if (style == 2) {
            // Sparse dotted ring: every third column, without edge accents.
            for (int u = -rPix; u <= rPix; u += 3) {
                // v is the rounded quarter-circle height at column u. Where v is 0, the mirrored
                // pixel is skipped so it is not drawn twice. The mirrored half swaps the two
                // colors.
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
        // u runs along X and v along Z, so the ring lies flat at height gy.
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
        // The right axis is the horizontal perpendicular to (cx, cz). Within 0.01 of the origin it
        // falls back to +X.
        float rx = horizDist > 0.01F ? -cz / horizDist : 1F;
        float rz = horizDist > 0.01F ? cx / horizDist : 0F;
        float grid = radius <= 1.20F ? 0.0625F : 0.09375F;
        // rPix is kept within 3..24; at 14 or fewer pixels across the radius, the ring gets detail
        // accents.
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
                    // The color alternates in blocks of two pixels along u + k.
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
            // Ticks sit 1 to 3 pixels inside the ring and stop once they would come within 1 pixel
            // of the center.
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
        // u steps along the horizontal right axis and v along world Y.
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

}
