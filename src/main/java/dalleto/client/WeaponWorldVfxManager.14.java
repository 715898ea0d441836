package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    // 动画时间（秒）
    private static float frameTimeSeconds;
    // 像素化密度：低于 1 时按确定性哈希剔除部分体素
    private static float pixelDensity = 1.0F;
    // 本批已提交的方块数，用于顶点预算
    private static int cubesSinceFlush;

    // 旋转后立方体 8 个角点坐标（每点 xyz）的复用缓冲
    private static final float[] ROT_CORNERS = new float[24];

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
        // Faint or tiny sculpts emit nothing and leave the batch budget untouched.
        if (alpha <= 6 || radius <= 0.05F) return 0;
        // The batch holds at most 7000 cubes since the last flush. With fewer than 48 left, a
        // sculpt would be too coarse to be worth drawing.
        int room = 7000 - cubesSinceFlush;
        if (room < 48) return 0; // 剩余预算不足，跳过造型
        int maxCubes = Math.min(budget, room);
        float cyaw = Mth.cos(yawRad);
        float syaw = Mth.sin(yawRad);
        // 先以 16 的分辨率试算，再按预算缩放分辨率（8–24）
        int res = 16;
        fillSculpt(shape, res, t, salt, cyaw, syaw);
        int skin = countSculptSkin(res);
        if (skin > maxCubes) {
            // 超出预算时按面积比例降分辨率，再逐级下调
            res = Mth.clamp((int) (res * Mth.sqrt((float) maxCubes / skin)), 8, 24);
            fillSculpt(shape, res, t, salt, cyaw, syaw);
            skin = countSculptSkin(res);
            while (skin > maxCubes && res > 8) {
                res--;
                fillSculpt(shape, res, t, salt, cyaw, syaw);
                skin = countSculptSkin(res);
            }
        } else if (res < 24) {
            // The lower clamp bound is res, so this branch only ever raises resolution.
            // Math.max(1, skin) avoids dividing by zero on an empty shape. Example: maxCubes 2000
            // and skin 500 give 16·2 = 32, clamped to 24.
            res = Mth.clamp((int) (res * Mth.sqrt((float) maxCubes / Math.max(1, skin))), res, 24);
            fillSculpt(shape, res, t, salt, cyaw, syaw);
            skin = countSculptSkin(res);
        }
        // 熔岩造型再次逐级下调，确保不超预算
        if (shape == 7) {
            // The upscale branch can overshoot maxCubes. For shape 7 this loop steps res back down
            // until it fits or reaches 8.
            while (skin > maxCubes && res > 8) {
                res--;
                fillSculpt(shape, res, t, salt, cyaw, syaw);
                skin = countSculptSkin(res);
            }
        }
        // An empty sculpt returns 0 before any vertices are written.
        if (skin <= 0) return 0;
        // The grid spans -1..1 in each axis. At res 16, step is 0.125 and voxel centres run from
        // -0.9375 to 0.9375.
        float step = 2.0F / res;
        // Each cube's half-size is 0.54 of a cell rather than 0.5, so neighbours overlap by 8% and
        // leave no visible seams.
        float hsz = radius * step * 0.54F;
        int emitted = 0;

        for (int i = 0; i < res; i++) {
            float nx = -1.0F + (i + 0.5F) * step;
            for (int k = 0; k < res; k++) {
                float nz = -1.0F + (k + 0.5F) * step;
                // The yaw rotation touches only x and z, so it is computed once per column,
                // outside the j loop.
                float sx = nx * cyaw - nz * syaw; // 按 yaw 水平旋转
                float sz = nx * syaw + nz * cyaw;
                for (int j = 0; j < res; j++) {
                    // Every change to res above is followed by fillSculpt with that res, so this
                    // query matches the grid being walked.
                    if (!sculptSkin(res, i, j, k)) continue;
                    float ny = -1.0F + (j + 0.5F) * step;
                    int voxSalt = salt + i * 73 + j * 131 + k * 17;

                    // Colour runs from 0.42 at the bottom to 1.04 at the top (clamped to 1), plus
                    // up to ±0.2 from the rotated z. Example: ny = 0, sz = 0 gives 0.73.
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
                        float keep = pixelHash(0x5EED ^ shape, i * 977 + j * 613 + k * 389);
                        if (keep > pixelDensity) continue;
                    }

                    // 每个体素的尺寸抖动，少数特别大或特别小
                    float grain = pixelHash(voxSalt, 13);
                    // For grain in 0..1 the base multiplier is 0.82–1.12. The rare extremes
                    // stretch this to about 1.25 or shrink it to about 0.72.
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
        // Positions are taken relative to the origin, which is treated as the camera. The result
        // is the cosine between the point's offset and the direction from the centre toward the
        // origin.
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
        // A point at the centre has no direction and counts as side-on.
        if (dl < 0.001F) {
            return 0.0F;
        }
        return (dx * vx + dy * vy + dz * vz) / dl;
    }

    // 按 nearness 将 alpha 缩放到 34%–100%，背面更淡
    private static int depthAlpha(int alpha, float nearness) {
        // Example: nearness -1 gives 34%, 0 gives 67% and 1 gives 100%. So alpha 200 facing away
        // becomes 68.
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
        if (alpha <= 8 || half <= 0.02F) return;
        float cr = Mth.cos(roll);
        float sr = Mth.sin(roll);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        float cyw = Mth.cos(yaw);
        float syw = Mth.sin(yaw);
        // p aliases the static ROT_CORNERS buffer, so this method is not re-entrant.
        float[] p = ROT_CORNERS;
        for (int i = 0; i < 8; i++) {
            // Corner index bits are 4 for x, 2 for y and 1 for z. The edge pairing below relies on
            // this layout.
            float ox = (i & 4) == 0 ? -half : half;
            float oy = (i & 2) == 0 ? -half : half;
            float oz = (i & 1) == 0 ? -half : half;
            rotWrite(ox, oy, oz, cr, sr, cp, sp, cyw, syw, p, i * 3);
            p[i * 3] += cx;
            p[i * 3 + 1] += cy;
            p[i * 3 + 2] += cz;
        }
        int steps = 5;
        float nodeHalf = half * 0.085F;
        // Each axis pairs the four corner pairs that differ only in that axis's bit, giving the
        // cube's 12 edges.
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
                    // Only the 4 interior points of each edge are drawn. The corners get larger
                    // node cubes in the loop below.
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
            // Rings are centred in 6 equal bands and avoid the exact poles: -75°, -45°, -15°, 15°,
            // 45° and 75°.
            float theta = -Mth.HALF_PI + (i + 0.5F) * (Mth.PI / lat);
            float yy = radius * Mth.sin(theta);
            float rr = radius * Mth.cos(theta);
            // Example: a ring radius of 0.72 gives 10 points. Small rings near the poles still get
            // 6.
            int n = Math.max(6, Math.round(rr / 0.072F)); // 点数随环半径增加，至少 6
            for (int k = 0; k < n; k++) {
                float ang = (float) k * (float) (6.283185307179586 / n) + yaw;
                float lx = Mth.cos(ang) * rr;
                float lz = Mth.sin(ang) * rr;
                float px = cx + lx * cyw + lz * syw;
                float pz = cz - lx * syw + lz * cyw;
                float py = cy + yy;
                float nr = nearness(cx, cy, cz, px, py, pz);
                // The two outermost rings use smaller cubes.
                boolean pole = i == 0 || i == lat - 1;
                float hsz = radius * (pole ? 0.040F : 0.052F) * (0.8F + 0.4F * pixelHash(salt, i * 37 + k));
                emitVoxelCube(vc, mat, tmp, px, py, pz, hsz, hsz, hsz,
                        (k % 4 == 0) ? accentRgb : ringRgb, depthAlpha(alpha, nr));
            }
        }
        for (int m = 0; m < 2; m++) { // 两条经线，每 15° 一点
            float phi = m * Mth.PI;
            // Points run at k = 1..11, so th goes from -75° to 75° and skips the poles, which
            // would coincide.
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
        // Forward (sin, cos) and side (cos, -sin) are perpendicular in the horizontal plane. With
        // tilt 0 the ring stands upright in the side/up plane.
        float dx = Mth.sin(yawRad);
        float dz = Mth.cos(yawRad);
        float sx = Mth.cos(yawRad);
        float sz = -Mth.sin(yawRad); // 侧向基 = (cyaw, -syaw)
        float hsz = radius * 0.038F;
        for (int ringI = 0; ringI < 3; ringI++) {
            // The three rings have radii 1, 0.87 and 0.74 times the radius, with tilts of pitch −
            // 0.1, pitch and pitch + 0.1.
            float rr = radius * (1.0F - 0.13F * ringI);
            float tilt = pitchRad + (ringI - 1) * 0.10F; // 各环倾角略有不同
            float ct = Mth.cos(tilt);
            float st = Mth.sin(tilt);
            int n = Math.max(10, Math.round(rr / 0.068F));
            for (int k = 0; k < n; k++) {
                // Each ring's start angle is offset by 0.22 rad so its points do not line up with
                // the other rings.
                float ang = (float) k * (float) (6.283185307179586 / n) + ringI * 0.22F;
                float ox = Mth.cos(ang) * rr;
                float oz = Mth.sin(ang) * rr;
                float px = cx + sx * ox + dx * (oz * st);
                float py = cy + (oz * ct);
                float pz = cz + sz * ox + dz * (oz * st);
                float nr = nearness(cx, cy, cz, px, py, pz);
                float s = hsz * (0.78F + 0.42F * pixelHash(salt, ringI * 53 + k));
                // Every 5th point uses the accent colour, shifted by ring index so accents stagger
                // between rings.
                emitVoxelCube(vc, mat, tmp, px, py, pz, s, s, s, ((k + ringI) % 5 == 0) ? rgbB : rgbA, depthAlpha(alpha, nr));
            }
        }
        for (int k = 0; k < 7; k++) { // 内部星点
            // Seven steps of 0.897 rad come to about 6.28, one full turn. The salt rotates the
            // whole set.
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

        // The darker of the two inputs is used, so the base stays darkest even if the caller swaps
        // deep and body.
        int darkerTone = luminanceRgb(deepRgb) <= luminanceRgb(bodyRgb) ? deepRgb : bodyRgb;
        int deepTone = shadeRgb(mixRgb(darkerTone, bodyRgb, 0.25F), 0.55F);

        int midTone = mixRgb(bodyRgb, foamRgb, 0.12F);
        int crestTone = mixRgb(bodyRgb, foamRgb, 0.28F);

        int steps = 15; // 横向列数
        int levels = 4; // 纵向层数
        for (int i = 0; i < steps; i++) {
            float u = i / (float) (steps - 1);
            // The clamp stops sqrt of a slightly negative sin near u = 1 from producing NaN. sqrt
            // widens the middle. Example: u = 0.25 gives 0.707, then 0.84.
            float env = Mth.sin(u * Mth.PI); // 两端收窄的包络
            env = Mth.sqrt(Mth.clamp(env, 0.0F, 1.0F));
            float lateral = (u - 0.5F) * 2.0F * radius;
            // At progress 0 the wave is 55% of height; at progress 1 it reaches full height.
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
                // Alpha is 40% at the ends and 100% in the middle. It rises from 72% at the bottom
                // layer to 100% at the top.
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
            // Height peaks at progress ≈ 0.21 (+0.058) and reaches -0.75 at progress 1.
            float up = 0.55F * tt - 1.3F * tt * tt; // 先升后落
            float px = cx + sideX * lateral + dirX * (curl * 0.75F * radius);
            float pz = cz + sideZ * lateral + dirZ * (curl * 0.75F * radius);
            // Snapping to 1/16 block keeps the spray on the block-pixel grid.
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
            // Multiplying by u keeps the base segment anchored; sway grows toward the tip.
            float bend = Mth.sin(phase + u * 3.1F) * sway * u;
            float bendZ = Mth.cos(phase * 0.7F + u * 2.3F) * sway * 0.55F * u;
            // The top segment is 32% of the base width, and alpha falls to 70%.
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
        // A zero direction gives no orientation, so nothing is drawn.
        if (len < 1.0E-3F) return;
        float nx = dirX / len;
        float ny = dirY / len;
        float nz = dirZ / len;
        float yaw = (float) Math.atan2(nx, nz);
        // Pitch is measured from +Y. The clamp keeps acos out of NaN when rounding pushes ny just
        // past ±1.
        float pitch = (float) Math.acos(Mth.clamp(ny, -1.0F, 1.0F));
        for (int k = 0; k < 3; k++) { // 逐段收窄
            float u = (k + 0.5F) / 3.0F;
            float h = half * (1.0F - 0.64F * u);
            // Segment centres sit at 1/6, 1/2 and 5/6 of the length. A half-height of 0.2·length
            // spans 0.4, more than the 1/3 spacing, so segments overlap.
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
        if (alpha <= 6 || segments < 2) return;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-2F) return;
        // This vector's length is the horizontal share of dist. A near-vertical tendril makes it
        // vanish, so the x axis is used instead.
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
            // Bend is zero at both ends and peaks at u = 0.5. It also lifts the middle by 35% of
            // the bend.
            float bend = Mth.sin(u * Mth.PI) * bow;
            float cxx = Mth.lerp(u, x0, x1) + px * bend;
            float cyy = Mth.lerp(u, y0, y1) + bend * 0.35F;
            float czz = Mth.lerp(u, z0, z1) + pz * bend;
            // 本段方向
            float sx = cxx - prevX;
            float sy = cyy - prevY;
            float sz = czz - prevZ;
            float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            // Near-zero segments are skipped, but prev still advances below so the next segment
            // starts at the right point.
            if (sl > 5.0E-4F) {
                float yaw = (float) Math.atan2(sx / sl, sz / sl);
                float pitch = (float) Math.acos(Mth.clamp(sy / sl, -1.0F, 1.0F));
                float h = half * (1.0F - 0.58F * u);
                // Each box is centred on its segment with a half-length of 0.62·sl, so it spans
                // 1.24 segments and hides the joints.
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
}
