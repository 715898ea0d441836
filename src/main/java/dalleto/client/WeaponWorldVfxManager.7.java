package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import dalleto.enchantments.WeaponVfxMotion;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws weapon world effects as pixel-style voxels.
 * The motion slash emitter picks a shape profile and places voxel cubes and lines along a swept arc.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    /**
     * Draws one frame of a slash effect centred on (cx, cy, cz). Shapes 3, 5 and 14 to 19 each
     * draw a complete effect and return early. Every other shape falls through to the arc sweep at
     * the bottom, where a second switch picks how each arc segment is drawn.
     */
    private static void emitMotionSlash(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                        float cx, float cy, float cz,
                                        float yawDeg, float pitchDeg, float tiltRad,
                                        float radius, float squareSize, float arcDeg,
                                        float headT, int coreRgb, int trailRgb,
                                        int accentRgb, int lifeAlpha,
                                        WeaponVfxMotion.Profile prof, int muzzleSalt, int effectIdx) {
        // Frames this faint are skipped before any geometry is built.
        if (lifeAlpha <= 6) return;
        // Converts degrees to radians (0.017453292 is pi/180). Yaw is negated, and fy is the
        // negative sine of pitch, so a positive pitch points the forward vector downward.
        float yaw = -yawDeg * 0.017453292f;
        float pit = pitchDeg * 0.017453292f;
        float fx = Mth.sin(yaw) * Mth.cos(pit);
        float fy = -Mth.sin(pit);
        float fz = Mth.cos(yaw) * Mth.cos(pit);
        // The right vector has no y component, so with zero tilt the arc lies flat and stays level
        // whatever the pitch.
        float rx0 = Mth.cos(yaw), rz0 = -Mth.sin(yaw);
        float ux0 = -Mth.sin(yaw) * Mth.sin(pit), uy0 = Mth.cos(pit), uz0 = -Mth.cos(yaw) * Mth.sin(pit);
        // Rotates the sweep axis s from the right vector toward the up vector by tiltRad. At zero
        // tilt, s equals the right vector.
        float cosT = Mth.cos(tiltRad), sinT = Mth.sin(tiltRad);
        float sx = rx0 * cosT + ux0 * sinT;
        float sy = uy0 * sinT;
        float sz = rz0 * cosT + uz0 * sinT;
        float arcHalf = arcDeg * 0.5f * 0.017453292f;
        // Derives the segment count from the arc width, clamped to 10..42. For example, 180
        // degrees gives round(22.5) = 23, and any arc under 76 degrees still gets 10.
        int segments = Mth.clamp(Math.round(arcDeg / 8.0f), 10, 42);
        // The head reaches the end of the arc at headT of about 0.714, which leaves the rest of
        // the life for the trail to fade.
        float head = Mth.clamp(headT * 1.4f, 0.0f, 1.0f);
        float dr = prof.rise();
        float jg = prof.wobble();

        // Only the shapes listed here draw their own geometry and return.
        switch (prof.shape()) {
            case 3: { // 창끝으로 뻗는 라인 + 끝 십자
                // The length grows from 0.85 to 1.75 times radius and is full at headT = 2/3.
                float len = radius * (0.85f + 0.9f * Mth.clamp(headT * 1.5f, 0.0f, 1.0f));
                float tipX = cx + fx * len, tipY = cy + fy * len + dr * headT, tipZ = cz + fz * len;
                emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, tipX, tipY, tipZ, squareSize * (1.0f - 0.35f * headT), accentRgb, coreRgb, lifeAlpha);
                emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, tipX * 0.94f, tipY * 0.94f, tipZ * 0.94f, squareSize * 0.5f, trailRgb, accentRgb, Math.round(lifeAlpha * 0.55f));
                if (prof.arms() >= 2) emitPixelCross3D(vc, mat, tmp, tipX, tipY, tipZ, 0.0625f, 4, accentRgb, trailRgb, lifeAlpha);
                // Five cubes sit at 1/6 through 5/6 of the spear length. Their jitter is keyed by
                // muzzleSalt and k, not by time.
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
                // The ring count is clamped to 1..3. Each ring index picks a different pairing of
                // the three colours.
                int rings = Math.max(1, Math.min(3, prof.arms()));
                for (int r = 0; r < rings; r++) {
                    float axisTilt = (r - (rings - 1) * 0.5f) * 0.6f + prof.spin() * headT * 0.9f;
                    float rr = radius * (0.85f + 0.16f * r) * (0.55f + 0.55f * headT);
                    float ry = cy + dr * headT + (r - (rings - 1) * 0.5f) * 0.22f;
                    int c1 = r == 0 ? coreRgb : (r == 1 ? trailRgb : accentRgb);
                    int c2 = r == 0 ? trailRgb : (r == 1 ? accentRgb : coreRgb);
                    emitPixelRunicCircle3D(vc, mat, tmp, cx, ry, cz, rr, prof.spin() * headT * 2.2f + r * 1.1f, c1, c2, accentRgb, Math.round(lifeAlpha * (1.0f - 0.18f * r)), r == 0);
                    // The inner cube ring is skipped when |cos(axisTilt)| is 0.35 or less. There
                    // the z extent would be under 0.35 of the inner radius.
                    if (Math.abs(Mth.cos(axisTilt)) > 0.35f) {
                        float ir = rr * 0.62f;
                        for (int i = 0; i < 14; i++) {
                            float th = (float)(Math.PI * 2.0 * i / 14.0) + prof.spin() * headT * 3.0f;
                            emitVoxelCube(vc, mat, tmp,
                                    quantize(cx + Mth.cos(th) * ir, 0.0625f), quantize(ry + Mth.sin(th) * ir * axisTilt, 0.0625f), quantize(cz + Mth.sin(th) * ir * Mth.cos(axisTilt), 0.0625f),
                                    squareSize * 0.72f, squareSize * 0.72f, squareSize * 0.72f, (i & 1) == 0 ? c2 : accentRgb, Math.round(lifeAlpha * 0.8f));
                        }
                    }
                }
                if (prof.arms() >= 2) emitPixelCross3D(vc, mat, tmp, cx, cy + dr * headT, cz, 0.0625f, Math.min(4, prof.arms()), accentRgb, coreRgb, lifeAlpha);
                return;
            }
            case 14: { // 전개되는 양쪽 픽셀 날개 + 회전 오브
                // Spread is 0 at the start, peaks at 1 at headT of about 0.417, and is back to 0
                // once headT reaches 0.833, so the wings open and then fold.
                float spread = Mth.sin(Math.min(1.0f, headT * 1.2f) * (float)Math.PI);
                // The 0.04 term keeps a thin wing when spread is zero.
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
                // Six orbs sit about pi/3 apart. Their orbit radius shrinks to zero as headT
                // reaches 1.
                for (int i = 0; i < 6; i++) {
                    float ang = i * 1.047f + headT * 3.0f;
                    float rr = radius * 1.2f * (1.0f - headT);
                    emitVoxelCube(vc, mat, tmp, quantize(cx + Mth.cos(ang) * rr, 0.0625f), quantize(cy + 0.25f + Mth.sin(ang * 2.0f) * 0.45f, 0.0625f), quantize(cz + Mth.sin(ang) * rr, 0.0625f), squareSize * 0.55f, squareSize * 0.55f, squareSize * 0.55f, accentRgb, Math.round(lifeAlpha * 0.9f));
                }
                emitPixelRing3D(vc, mat, tmp, cx, cy - 0.45f, cz, 0.35f + radius * headT, accentRgb, coreRgb, Math.round(lifeAlpha * 0.6f), 1);
                return;
            }
            case 15: { // 이빨 라인이 닫히며 그어짐
                // The tooth count is arms + 2, clamped to 3..5. For five teeth the offsets run
                // from -0.56 to 0.56.
                int teeth = Math.max(3, Math.min(5, prof.arms() + 2));
                for (int t = 0; t < teeth; t++) {
                    float span = (t - (teeth - 1) * 0.5f) * 0.28f;
                    // Each tooth line grows from its upper start toward its lower end and is fully
                    // drawn at headT = 0.625.
                    float bite = Mth.clamp(headT * 1.6f, 0.0f, 1.0f);
                    float lx0 = cx - 0.65f + span, ly0 = cy + 0.75f + dr * headT, lz0 = cz - 0.3f;
                    float lx1 = Mth.lerp(bite, lx0, cx + 0.65f + span), ly1 = Mth.lerp(bite, cy + 0.75f, cy - 0.65f + dr * headT), lz1 = Mth.lerp(bite, lz0, cz + 0.3f);
                    emitSteppedVoxelLine(vc, mat, tmp, lx0, ly0, lz0, lx1, ly1, lz1, squareSize * 1.1f, accentRgb, coreRgb, lifeAlpha);
                }
                emitPixelCross3D(vc, mat, tmp, cx, cy, cz, 0.0625f, 2, accentRgb, accentRgb, Math.round(lifeAlpha * 0.7f));
                return;
            }
            case 16: { // 홀로 디스크 + 링 + 사선 라인
                // The disc and ring radius grow from 0.55 to 1.4 times radius.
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
                // The column has 26 layers. Its height reaches 7.5 * scale once headT is about
                // 0.77. Width narrows from 2.6 to 1.1 squareSize going up, with a 0.8..1.2 wobble.
                // Alpha falls to half at the top.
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
                // The ring radius is full at headT of about 0.455.
                float openR = radius * Math.min(1.0f, headT * 2.2f);
                emitPixelRunicCircle3D(vc, mat, tmp, cx, cy - 0.42f + dr * headT, cz, openR, prof.spin() * headT * 3.0f, coreRgb, trailRgb, accentRgb, lifeAlpha, true);
                // The rune count is twice arms, clamped to 4..8.
                int runes = Math.max(4, Math.min(8, prof.arms() * 2));
                for (int i = 0; i < runes; i++) {
                    float th = (float)(Math.PI * 2.0 * i / runes) - prof.spin() * headT * 2.0f;
                    float px = cx + Mth.cos(th) * openR * 0.74f, pz = cz + Mth.sin(th) * openR * 0.74f, py = cy - 0.42f + dr * headT;
                    emitVoxelCube(vc, mat, tmp, quantize(px, 0.0625f), quantize(py + 0.05f, 0.0625f), quantize(pz, 0.0625f), squareSize * 0.9f, squareSize * 1.5f, squareSize * 0.9f, accentRgb, Math.round(lifeAlpha * 0.85f));
                    emitVoxelCube(vc, mat, tmp, quantize(px, 0.0625f), quantize(py + 0.22f, 0.0625f), quantize(pz, 0.0625f), squareSize * 0.5f, squareSize * 0.9f, squareSize * 0.5f, accentRgb, Math.round(lifeAlpha * 0.6f));
                }
                // The spokes use a fixed cy - 0.4 and do not follow the rise term dr.
                for (int s = 0; s < 6; s++) {
                    float sth = (float)(Math.PI * 2.0 * s / 6.0) + prof.spin() * headT;
                    emitSteppedVoxelLine(vc, mat, tmp, cx + Mth.cos(sth) * openR * 0.2f, cy - 0.4f, cz + Mth.sin(sth) * openR * 0.2f, cx + Mth.cos(sth) * openR * 0.62f, cy - 0.4f, cz + Mth.sin(sth) * openR * 0.62f, squareSize * 0.7f, trailRgb, coreRgb, Math.round(lifeAlpha * 0.7f));
                }
                return;
            }
            case 19: { // 방사형 레이저 라인 + 흩어지는 큐브
                // There are at least 8 beams. Odd beams reach only 0.66 as far, and elevation
                // cycles with i % 3.
                int beams = Math.max(8, prof.arms() * 3);
                for (int i = 0; i < beams; i++) {
                    float ang = (float)(Math.PI * 2.0 * i / beams) + prof.spin() * headT * 0.8f;
                    float reach = radius * (0.6f + 1.7f * headT) * ((i & 1) == 0 ? 1.0f : 0.66f);
                    float elev = ((i % 3) == 0 ? 0.55f : ((i % 3) == 1 ? -0.35f : 0.05f)) + dr * 0.4f;
                    int cOut = (i % 3) == 0 ? coreRgb : ((i % 3) == 1 ? trailRgb : accentRgb);
                    emitSteppedVoxelLine(vc, mat, tmp, cx, cy, cz, cx + Mth.cos(ang) * reach, cy + elev * reach * 0.55f, cz + Mth.sin(ang) * reach, squareSize * (1.0f - 0.45f * headT), accentRgb, cOut, lifeAlpha);
                }
                emitPixelCross3D(vc, mat, tmp, cx, cy + dr * headT, cz, 0.0625f, Math.min(5, prof.arms()), accentRgb, accentRgb, lifeAlpha);
                // Eight debris cubes sit about pi/4 apart and fly outward to 2.2 * radius as headT
                // reaches 1.
                for (int d = 0; d < 8; d++) {
                    float dang = d * 0.785f - headT * 2.5f;
                    float dr2 = radius * 2.2f * headT;
                    emitVoxelCube(vc, mat, tmp, quantize(cx + Mth.cos(dang) * dr2, 0.0625f), quantize(cy + (pixelHash(d, d * 7) - 0.5f) * 1.4f + dr * headT, 0.0625f), quantize(cz + Mth.sin(dang) * dr2, 0.0625f), squareSize * 0.7f, squareSize * 0.7f, squareSize * 0.7f, accentRgb, Math.round(lifeAlpha * 0.8f));
                }
                return;
            }
        }

        // This is the arc sweep. t runs 0..1 along the arc, and only segments from 0.7 behind the
        // head to 0.15 ahead of it are drawn. With head = 0.5 that is t <= 0.65; with head = 1 it
        // is t from 0.3 to 1.
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            // Because t only increases, every later segment is also past the head, so break is
            // used rather than continue.
            if (t > head + 0.15f) break;
            float beh = head - t;
            if (beh > 0.7f) continue;
            // Maps t = 0..1 onto -arcHalf..+arcHalf, which centres the arc on the forward
            // direction.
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
            // Each point lies in the plane spanned by forward and the tilted sweep axis s.
            float ex = fx * ca + sx * sa, ey = fy * ca + sy * sa, ez = fz * ca + sz * sa;
            float r2 = radius;
            // For shape 8 the radius narrows from 1.15 to 0.6 times radius along the arc, and by
            // up to a further 25% as headT reaches 1.
            if (prof.shape() == 8) r2 = radius * (1.15f - 0.55f * t) * (1.0f - 0.25f * headT); // 그리는 동안 수렴
            else if (prof.shape() == 7) r2 = radius * (1.0f + 0.12f * Mth.sin(t * 6.0f + headT * 5.0f)); // 파동 진폭
            // Taper is 0 at both ends and 1 mid-arc, so segment size ranges from 0.55 to 1.3
            // squareSize before the head boost and hash factor.
            float taper = Mth.sin(t * (float) Math.PI);
            // The hash jitter is not computed when the wobble is zero or less. The z offset reuses
            // the x jitter at 0.6 scale.
            float px = jg > 0.0f ? (pixelHash(muzzleSalt + i, i * 13) - 0.5f) * jg * 2.0f : 0.0f;
            float py = jg > 0.0f ? (pixelHash(muzzleSalt + i * 3, i * 7) - 0.5f) * jg * 2.0f : 0.0f;
            // Each position is passed to quantize with a 0.0625 step, one sixteenth of a block.
            float bx = quantize(cx + ex * r2 + px, 0.0625f);
            // The rise is scaled by t, so segments further along the arc lift more.
            float byBase = quantize(cy + ey * r2 + py + dr * headT * t, 0.0625f);
            float bz = quantize(cz + ez * r2 + px * 0.6f, 0.0625f);
            // beh is negative for segments ahead of the head, hence the absolute value.
            boolean isHead = Math.abs(beh) < 0.12f;
            float size = squareSize * (0.55f + 0.75f * taper) * (isHead ? 1.25f : 1.0f)
                    * (0.82f + 0.34f * pixelHash(muzzleSalt, i * 13));
            int rgb = isHead ? accentRgb : jitterRgb(rampRgb(Mth.clamp(1.0f - Math.max(0.0f, beh), 0.0f, 1.0f), accentRgb, trailRgb, coreRgb, accentRgb), muzzleSalt + i * 41, 0.045f);
            // Alpha fades by 1.35 per unit behind the head, with a floor of 0.18. At beh = 0.7 the
            // raw factor is 0.055, so the floor applies.
            int a3 = Math.round(lifeAlpha * Math.max(0.18f, 1.0f - Math.max(0.0f, beh) * 1.35f));

            // Arrow cases do not fall through. Shapes not listed use the default arc with helper
            // cubes.
            switch (prof.shape()) {
                case 4 -> { // 기둥
                    float h = 1.1f + 1.5f * prof.scale() * (isHead ? 1.0f : 0.55f);
                    // With scale 1, a head segment gives h = 2.6 and 16 cubes. Other segments give
                    // h of about 1.93 and 12 cubes.
                    int colCount = Math.max(3, Math.round(h / 0.16f));
                    for (int k = 0; k < colCount; k++) {
                        // The column stacks upward when dr >= 0 and downward otherwise.
                        float dy = byBase + (dr >= 0 ? 1.0f : -1.0f) * (k * 0.16f);
                        emitVoxelCube(vc, mat, tmp, bx, quantize(dy, 0.0625f), bz, size * (1.0f - 0.1f * k), size * 0.85f, size * (1.0f - 0.1f * k),
                                k == 0 ? accentRgb : ((k & 1) == 0 ? coreRgb : accentRgb), Math.round(a3 * (1.0f - 0.1f * k)));
                    }
                }
                case 6 -> { // 여러 겹 달무리
                    for (int halo = 0; halo < 3; halo++) {
                        // The three halos sit at 0.35, 0.9 and 1.45 of the arc radius, plus 0.35 *
                        // headT.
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
                    // There are 1 to 3 strands, about 120 degrees apart in phase.
                    int strands = Math.max(1, Math.min(3, prof.arms()));
                    for (int s = 0; s < strands; s++) {
                        float phase = t * 9.0f + headT * 6.0f + s * 2.094f;
                        float off = 0.10f + 0.05f * prof.scale();
                        float sx2 = bx + Mth.cos(phase) * off, sz2 = bz + Mth.sin(phase * 1.3f) * off, sy2 = byBase + Mth.sin(phase) * off;
                        emitVoxelCube(vc, mat, tmp, quantize(sx2, 0.0625f), quantize(sy2, 0.0625f), quantize(sz2, 0.0625f), size * 0.7f, size * 0.7f, size * 0.7f, s == 0 ? rgb : accentRgb, Math.round(a3 * 0.85f));
                    }
                }
                case 11 -> { // 지그재그
                    // The zigzag offset flips sign on each segment along the sweep axis. Every
                    // fourth segment adds a spark 1.8 times further out.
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
                    // Helper cubes appear only where taper exceeds 0.45, which is t from about
                    // 0.15 to 0.85. The inner cube sits 2.2 squareSize inside the arc. The outer
                    // cube, on even segments only, sits 1.4 squareSize outside on a finer 0.03125
                    // grid.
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

}
