package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {

    private static float frameTimeSeconds;

    private static float cubeGloss = 0.0F;
    private static final float[] CORNER_SHADE = new float[8];
    private static final float[] ROT_NORMAL = new float[3];

    // Rotates the vector by roll (z), then pitch (x), then yaw (y) and writes it to out[off..off+2].
    private static void rotWrite(float vx, float vy, float vz, float cr, float sr, float cp, float sp, float cyw, float syw, float[] out, int off) {
        float rx = vx * cr - vy * sr;
        float ry = vx * sr + vy * cr;
        float ry2 = ry * cp - vz * sp;
        float rz = ry * sp + vz * cp;
        out[off] = rx * cyw + rz * syw;
        out[off + 1] = ry2;
        out[off + 2] = -rx * syw + rz * cyw;
    }

    private static void emitRotatedFace(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float[] p, int i0, int i1, int i2, int i3, int rgb, int alpha, float nx, float ny, float nz, float cr, float sr, float cp, float sp, float cyw, float syw) {
        // ROT_NORMAL is a shared static scratch buffer, so calls to this method must not overlap.
        rotWrite(nx, ny, nz, cr, sr, cp, sp, cyw, syw, ROT_NORMAL, 0);
        // Simple directional lighting from the rotated face normal.
        float d = Mth.clamp(ROT_NORMAL[1] * 0.8F + ROT_NORMAL[0] * 0.3F + ROT_NORMAL[2] * 0.36F, 0.0F, 1.0F);
        // d is clamped to [0, 1], so the face brightness factor stays within 0.58 to 1.0.
        int base = shadeRgb(rgb, 0.58F + 0.42F * d);
        // Gloss only brightens faces that point clearly upward. For example, gloss 1 on a face
        // with normal y = 1 gives a factor of 1.26.
        if (cubeGloss > 0.02F && ROT_NORMAL[1] > 0.25F) {
            base = shadeRgb(base, 1.0F + 0.26F * cubeGloss * ROT_NORMAL[1]);
        }
        // p holds xyz triples per corner and CORNER_SHADE holds one entry per corner, so i0 to i3
        // must be corner indices from 0 to 7.
        putQuad(vc, mat, tmp, p[i0 * 3], p[i0 * 3 + 1], p[i0 * 3 + 2], shadeRgb(base, CORNER_SHADE[i0]), alpha, p[i1 * 3], p[i1 * 3 + 1], p[i1 * 3 + 2], shadeRgb(base, CORNER_SHADE[i1]), alpha, p[i2 * 3], p[i2 * 3 + 1], p[i2 * 3 + 2], shadeRgb(base, CORNER_SHADE[i2]), alpha, p[i3 * 3], p[i3 * 3 + 1], p[i3 * 3 + 2], shadeRgb(base, CORNER_SHADE[i3]), alpha);
    }

    private static final int PIXEL_RING_SOLID = 0;
    private static final int PIXEL_RING_DASHED = 1;
    private static final int PIXEL_RING_BEADS = 2;

    // Smoothed trilinear value noise over a hashed integer lattice.
    private static float voxNoise(int seed, float x, float y, float z) {
        // Mth.floor is used instead of an int cast so that negative coordinates fall into the
        // correct lattice cell. A cast truncates toward zero, so -0.5 would land in cell 0.
        int xi = Mth.floor(x);
        int yi = Mth.floor(y);
        int zi = Mth.floor(z);
        float fx = x - (float)xi;
        float fy = y - (float)yi;
        float fz = z - (float)zi;
        // Smoothstep fade 3f^2 - 2f^3 has zero slope at lattice points, which hides the grid seams
        // of plain linear blending.
        fx = fx * fx * (3.0F - 2.0F * fx);
        fy = fy * fy * (3.0F - 2.0F * fy);
        fz = fz * fz * (3.0F - 2.0F * fz);
        // Integer overflow in these products wraps in Java, which only scrambles the hash input.
        float c000 = pixelHash(seed, xi * 73856093 ^ yi * 19349663 ^ zi * 83492791);
        float c100 = pixelHash(seed, (xi + 1) * 73856093 ^ yi * 19349663 ^ zi * 83492791);
        float c010 = pixelHash(seed, xi * 73856093 ^ (yi + 1) * 19349663 ^ zi * 83492791);
        float c110 = pixelHash(seed, (xi + 1) * 73856093 ^ (yi + 1) * 19349663 ^ zi * 83492791);
        float c001 = pixelHash(seed, xi * 73856093 ^ yi * 19349663 ^ (zi + 1) * 83492791);
        float c101 = pixelHash(seed, (xi + 1) * 73856093 ^ yi * 19349663 ^ (zi + 1) * 83492791);
        float c011 = pixelHash(seed, xi * 73856093 ^ (yi + 1) * 19349663 ^ (zi + 1) * 83492791);
        float c111 = pixelHash(seed, (xi + 1) * 73856093 ^ (yi + 1) * 19349663 ^ (zi + 1) * 83492791);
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
        // A near-zero-length segment collapses to point a. Clamping t to [0, 1] keeps the closest
        // point on the segment instead of the infinite line.
        float t = len2 > 1.0E-9F ? Mth.clamp((wx * vx + wy * vy) / len2, 0.0F, 1.0F) : 0.0F;
        float cx = ax + vx * t;
        float cy = ay + vy * t;
        return Mth.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy));
    }

    // Signed distance of the sculpt shape at (x, y, z) in [-1, 1]^3; negative means inside.
    private static float sculptSdf(int shape, float x, float y, float z, float t, int salt) {
        switch (shape) {
            case 0: {

                // Each segment distance minus a radius is a rounded tube. min unions the tubes,
                // and max below intersects with the width and height slabs.
                float a = segDist2(z, y, -0.34F, -1.05F, -0.3F, 0.2F) - 0.27F;
                a = Math.min(a, segDist2(z, y, -0.3F, 0.2F, 0.02F, 0.8F) - 0.25F);
                a = Math.min(a, segDist2(z, y, 0.02F, 0.8F, 0.5F, 0.86F) - 0.21F);
                a = Math.min(a, segDist2(z, y, 0.5F, 0.86F, 0.7F, 0.34F) - 0.17F);
                a = Math.min(a, segDist2(z, y, 0.7F, 0.34F, 0.6F, -0.34F) - 0.12F);
                float halfWidth = 0.56F - 0.2F * Mth.clamp((y + 1.05F) / 1.95F, 0.0F, 1.0F);
                float blade = Math.max(a, Math.abs(x) - halfWidth);
                blade = Math.max(blade, Math.max(y - 1.02F, -y - 1.06F));
                // The noise term displaces the surface by at most plus or minus 0.075 here. The
                // other cases scale the same term differently.
                return blade + (voxNoise(salt, x * 3.6F, y * 3.6F, z * 3.6F) - 0.5F) * 0.15F;
            }
            case 1: {

                float r = Mth.sqrt(x * x * 0.97F + y * y + z * z * 0.97F);
                float shell = r - (0.86F + 0.1F * Mth.sin(t * 3.1F));
                shell += (voxNoise(salt, x * 2.5F, y * 2.5F, z * 2.5F) - 0.5F) * 0.36F;
                float n2 = voxNoise(salt + 91, x * 5.0F + 3.0F, y * 5.0F, z * 5.0F + 7.0F);
                shell += Math.max(0.0F, n2 - 0.6F) * 1.1F;
                return shell;
            }
            case 2: {

                float best = 1.0E9F;
                best = Math.min(best, shardNeedle(x, y, z, 0.0F, 0.0F, 1.0F, 0.17F));
                best = Math.min(best, shardNeedle(x, y, z, 0.36F, 0.22F, 0.78F, 0.14F));
                best = Math.min(best, shardNeedle(x, y, z, -0.32F, 0.26F, 0.68F, 0.13F));
                best = Math.min(best, shardNeedle(x, y, z, 0.18F, -0.36F, 0.58F, 0.12F));
                best = Math.min(best, shardNeedle(x, y, z, -0.24F, -0.3F, 0.48F, 0.11F));
                return best + (voxNoise(salt, x * 4.0F, y * 4.0F, z * 4.0F) - 0.5F) * 0.11F;
            }
            case 3: {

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
                    // Four licks are spaced a quarter turn apart, and each has a hashed height
                    // between 1.0 and 1.3.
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

                float core = Mth.sqrt(x * x + y * y + z * z) - (0.46F + 0.1F * t);
                float spikes = 1.0E9F;

                float norm2 = x * x + y * y + z * z;
                for (int r = 0; r < 14; r++) {
                    // Spike directions spread over the sphere along a golden-angle spiral.
                    float a = r * 2.399F;
                    // by runs from 1 - 1/14 down to -1 + 1/14, so no spike points exactly at a
                    // pole.
                    float by = 1.0F - 2.0F * ((r + 0.5F) / 14.0F);
                    float br = Mth.sqrt(Math.max(0.0F, 1.0F - by * by));
                    float dx = Mth.cos(a) * br;
                    float dz = Mth.sin(a) * br;

                    float proj = x * dx + y * by + z * dz;
                    float perp = Mth.sqrt(Math.max(0.0F, norm2 - proj * proj));
                    float len = (0.8F + 0.3F * pixelHash(salt, r * 17)) * (0.55F + 0.6F * t);
                    // The divisor is floored at 0.2 so that short spikes do not taper abruptly.
                    float w = 0.135F * (1.0F - 0.8F * Mth.clamp(proj / Math.max(0.2F, len), 0.0F, 1.0F)) + 0.008F;
                    float d = Math.max(perp - w, Math.max(-proj - 0.05F, proj - len));
                    spikes = Math.min(spikes, d);
                }
                return Math.min(core, spikes) + (voxNoise(salt, x * 4.4F, y * 4.4F, z * 4.4F) - 0.5F) * 0.1F;
            }
            case 6: {

                float ty = Mth.clamp((y + 1.0F) * 0.5F, 0.0F, 1.0F);
                float cone = (0.30F + 0.52F * (float)Math.pow(ty, 0.85) ) * (1.0F + 0.05F * Mth.sin(ty * 9.0F));
                float r = Mth.sqrt(x * x + z * z);
                float d = r - cone;

                // Subtracting an inner cylinder of 0.45 times the cone radius leaves the cone
                // hollow.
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
                // The wave animates in overlapping stages over t: rise covers 0 to 0.48, curl
                // covers 0.24 to 0.68, and collapse covers 0.68 to 1. All stages stay saturated
                // past t = 1.
                float riseU = Mth.clamp(t / 0.48F, 0.0F, 1.0F);
                float rise = riseU * riseU * (3.0F - 2.0F * riseU);
                float curlU = Mth.clamp((t - 0.24F) / 0.44F, 0.0F, 1.0F);
                float curl = curlU * curlU * (3.0F - 2.0F * curlU);
                float collapseU = Mth.clamp((t - 0.68F) / 0.32F, 0.0F, 1.0F);
                float collapse = collapseU * collapseU * (3.0F - 2.0F * collapseU);
                float height = 0.16F + 0.84F * rise * (1.0F - 0.58F * collapse);
                // At rise 1 with no collapse, height is 1 and crestY is 0.84. After a full
                // collapse, height is about 0.513 and crestY is about 0.05.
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
                // The lip tip's y is floored at -0.92 so the curl never dips below the base.
                dmin = Math.min(dmin, segDist2(z, y, lipZ, lipY, lipZ + 0.08F, Math.max(-0.92F, lipY - 0.28F)) - 0.11F);

                float base = Math.max(Math.abs(y + 0.88F) - 0.15F, Math.abs(z - 0.02F) - 0.64F);
                dmin = Math.min(dmin, base);
                float width = 0.84F - 0.16F * Mth.clamp((y + 1.0F) * 0.5F, 0.0F, 1.0F);
                float blade = Math.max(dmin, Math.abs(x) - width);
                blade = Math.max(blade, Math.max(y - 1.04F, -y - 1.06F));
                return blade + (voxNoise(salt, x * 4.4F, y * 4.4F, z * 4.4F) - 0.5F) * 0.12F;
            }
            default:
                return Mth.sqrt(x * x + y * y + z * z + 0.0F) - 0.8F;
        }
    }

    private static float shardNeedle(float x, float y, float z, float ox, float oz, float hgt, float rad0) {
        float ty = Mth.clamp((y + 0.55F) / (hgt + 0.55F), 0.0F, 1.0F);
        // The radius tapers toward the tip, and the 0.012 floor keeps the tip from vanishing. The
        // L1 distance on the next line gives a diamond-shaped cross-section.
        float rad = rad0 * (1.0F - (float)Math.pow(ty, 1.35) ) + 0.012F;
        float facet = (Math.abs(x - ox) + Math.abs(z - oz)) * 0.8F - rad;
        return Math.max(facet, Math.max(y - hgt, -y - 0.6F));
    }

    /**
     * Shared occupancy grid sized for at most 24 cells per axis, so any res passed to fillSculpt,
     * sculptSkin or countSculptSkin must be 24 or less. Cell (i, j, k) maps to x, y, z and is
     * stored at (i * res + j) * res + k.
     */
    private static final byte[] SCULPT_OCC = new byte[24 * 24 * 24];

    // Samples the shape on a res^3 grid (yawed around Y) into SCULPT_OCC, 1 = filled.
    private static void fillSculpt(int shape, int res, float t, int salt, float cyaw, float syaw) {
        // Samples sit at cell centres. For res = 24 the step is 1/12, so the first sample is at -1
        // + 0.5/12, about -0.958, and no sample lands exactly on the cube face.
        float step = 2.0F / res;
        for (int i = 0; i < res; i++) {
            float nx = -1.0F + (i + 0.5F) * step;
            for (int k = 0; k < res; k++) {
                float nz = -1.0F + (k + 0.5F) * step;

                // The yaw is applied to the sample point rather than the result, so the grid stays
                // axis-aligned while the shape turns. The y coordinate is unaffected, so it is
                // computed in the inner loop.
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
        // The border test must come before the neighbour reads. Without it, a border cell would
        // read outside the array or wrap into the neighbouring row of the flat index.
        if (i == 0 || i == res - 1 || j == 0 || j == res - 1 || k == 0 || k == res - 1) return true;
        int di = res * res;
        int dj = res;
        return SCULPT_OCC[idx - di] == 0 || SCULPT_OCC[idx + di] == 0
                || SCULPT_OCC[idx - dj] == 0 || SCULPT_OCC[idx + dj] == 0
                || SCULPT_OCC[idx - 1] == 0 || SCULPT_OCC[idx + 1] == 0;
    }

    /**
     * Reads whatever fillSculpt last wrote, so it must be called with the same res as that fill.
     */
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
        float warp = voxNoise(salt + 6778, nx * 2.3F, ny * 2.3F, nz * 2.3F) - 0.5F;

        float plates = voxNoise(salt + 6771, nx * 6.4F + warp * 1.8F, ny * 6.4F + nx * 0.6F, nz * 6.4F - warp * 1.8F);
        float grain = voxNoise(salt + 20905, nx * 15.0F, ny * 15.0F, nz * 15.0F);
        // Cracks glow where the plate noise is close to its midpoint.
        float crack = Math.abs(plates - 0.5F);
        int rgb;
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
        // The crack > 0.08 test is slightly wider than the 0.075 crack band, so crust never covers
        // the glowing cracks or a thin margin around them.
        if (crustMask > 0.64F && crack > 0.08F) {
            rgb = mixRgb(rgb, mixRgb(deep, body, 0.18F), 0.55F);
        }

        // The pulse scales brightness between 0.88 and 1.0. Its phase depends on position, so the
        // glow moves across the surface over time.
        float pulse = 0.94F + 0.06F * Mth.sin(frameTimeSeconds * 3.0F + nx * 5.1F + ny * 3.7F + nz * 4.3F);
        return shadeRgb(rgb, pulse);
    }

}
