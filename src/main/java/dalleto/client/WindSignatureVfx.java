/*
 * Draws three client-side wind skill effects as many small voxel boxes written into one
 * VertexConsumer. render rejects out-of-range progress or low alpha, normalises the horizontal
 * facing, and dispatches on variant to one renderer. Each renderer derives time envelopes from
 * progress with smooth or easeIn, places particles in a local frame (forward, lateral, up), and
 * calls blob, rot or link. Those helpers map the frame to world coordinates around (cx, cy, cz)
 * and hand each box to WeaponWorldVfxManager. Per-particle jitter comes from hash(seed, n), so a
 * given seed yields the same layout on every frame; no state is kept between calls, and mat and
 * tmp are only passed through.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 三风神签名技 VFX（client-only）。
 *
 * <h3>坐标系</h3>
 * <ul>
 *   <li>前轴 = (dx, dz)（归一化后的水平方向）</li>
 *   <li>侧轴 = 前轴水平转 90°</li>
 *   <li>上轴 = 世界 +Y</li>
 * </ul>
 * 所有局部坐标 (f, l, y) 映射为世界坐标：
 * <pre>
 *   wx = cx + dx*f - dz*l
 *   wy = cy + y
 *   wz = cz + dz*f + dx*l
 * </pre>
 *
 * <h3>通用约定</h3>
 * <ul>
 *   <li>{@code progress}：0 = 起手，1 = 结束；区间外不绘制。</li>
 *   <li>{@code baseAlpha}：0~255。</li>
 *   <li>{@code seed}：稳定种子，用于派生逐粒子的抖动。</li>
 * </ul>
 */
public final class WindSignatureVfx {

    /**
     * Values for render's variant argument; any other value draws the ZEPHYR effect.
     */
    public static final int ZEPHYR = 0;
    public static final int SANDSTORM = 1;
    public static final int TEMPEST = 2;

    // ===== 风系调色板 =====
    private static final int AIR_DEEP = 2901592;
    /**
     * Colour ints used directly as rgb arguments or as endpoints for rgb(from, to, t).
     */
    private static final int AIR = 5144473;
    private static final int AZURE = 7323356;
    private static final int MINT = 10283218;
    private static final int PALE = 11133682;
    private static final int GLASS = 14284287;
    private static final int WHITE = 16055807;

    // ===== 沙尘调色板 =====
    private static final int SAND_DEEP = 4864550;
    private static final int SAND_DARK = 7232321;
    private static final int SAND = 11045726;
    private static final int SAND_LIGHT = 14469019;
    private static final int DUST = 15786687;

    // ===== 石板灰 =====
    private static final int SLATE_DARK = 5858155;
    private static final int SLATE = 9214628;

    /**
     * Float value of 2π; angles below are in radians, and ring positions use i * TAU / count.
     */
    private static final float TAU = 6.2831855f;

    /**
     * Only static helpers; the class is not instantiable.
     */
    private WindSignatureVfx() {}

    // ===== 主入口 =====

    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz,
                              float progress, float dx, float dz,
                              int variant, int baseAlpha, int seed) {
        // Nothing is drawn at or outside the open interval (0, 1), or when baseAlpha is 4 or less;
        // each variant also stops once its own enveloped alpha drops to 4 or less.
        if (progress <= 0f || progress >= 1f || baseAlpha <= 4) return;
        // 归一化水平方向；方向近似为零时退回 +Z。
        float len = Mth.sqrt(dx * dx + dz * dz);
        // Afterwards (dx, dz) has unit length, so the local-to-world mapping in blob, rot and link
        // is a pure rotation; for example (3, 4) becomes (0.6, 0.8). Directions shorter than 1e-3
        // fall back to facing +Z instead of dividing by a near-zero length.
        if (len < 1.0e-3f) { dx = 0f; dz = 1f; } else { dx /= len; dz /= len; }
        // Unknown variant values fall through to the ZEPHYR renderer.
        switch (variant) {
            case SANDSTORM -> renderSandstorm(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            case TEMPEST -> renderTempest(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            case ZEPHYR -> renderZephyr(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            default -> renderZephyr(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
        }
    }

    // ===== 和风：吸入气环 + 上升气旋 + 三支风矛坠落 + 冲击环与碎片 =====

    private static void renderZephyr(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float cx, float cy, float cz,
                                     float progress, float dx, float dz, int baseAlpha, int seed) {
        // Alpha envelope that fades in over the first 5% of progress and out over the last 12%. At
        // progress 0.025, smooth(0.5) = 0.5 halves baseAlpha; at 0.94, (0.94 - 0.88) / 0.12 = 0.5
        // also halves it.
        int a = Math.round(baseAlpha * smooth(progress / 0.05f) * (1f - smooth((progress - 0.88f) / 0.12f)));
        if (a <= 4) return;

        // suck reaches 1 at progress 0.22. It scales the intake rings from 34% to full radius and
        // also scales their alpha.
        float suck = smooth(progress / 0.22f);
        float fade = 1f - smooth((progress - 0.86f) / 0.14f);
        // impact is 1 at progress 0.52, just after the main spear head reaches its lowest point at
        // 0.50, and is 0 at 0.42 and beyond 0.62. At 0.57, |0.05| / 0.1 = 0.5 gives impact 0.5.
        float impact = 1f - smooth(Math.abs(progress - 0.52f) / 0.1f);
        // shards fades in between 0.54 and 0.76 and fades out between 0.9 and 1.
        float shards = smooth((progress - 0.54f) / 0.22f) * (1f - smooth((progress - 0.9f) / 0.1f));

        // 地面吸入气环：两圈反向旋转，随 suck 向外扩
        for (int ring = 0; ring < 2; ring++) {
            // The inner ring has base radius 1.05 and the outer 1.9. They spin in opposite
            // directions at different rates and are offset by 0.31 rad.
            float baseRadius = 1.05f + ring * 0.85f;
            float spinDir = ring == 0 ? 1f : -1f;
            for (int i = 0; i < 48; i++) {
                float h = hash(seed, 2100 + ring * 137 + i * 13);
                float ang = i * TAU / 48f + progress * (5.5f + ring * 1.4f) * spinDir + ring * 0.31f;
                // Radius breathes by about ±9% around its base and is multiplied by 0.34 +
                // 0.66·suck, so the rings start at 34% size and widen as suck grows.
                float radius = baseRadius * (0.9f + 0.18f * Mth.sin(progress * 9f + i * 0.7f)) * (0.34f + 0.66f * suck);
                float y = -1.15f + h * 0.06f + 0.1f * suck * Mth.sin(ang * 2f + progress * 6f);
                float size = (0.048f + 0.03f * h) * (1f + ring * 0.18f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius * 0.95f, y,
                        size * 1.75f, size * 0.45f, size * 1.2f, ang, 0f, 0f,
                        rgb(AIR_DEEP, MINT, 0.3f + h * 0.4f + ring * 0.06f),
                        Math.round(a * fade * suck * (0.34f + 0.28f * h)));
            }
        }

        // 上升气旋：五股交替方向的螺旋丝
        for (int strand = 0; strand < 5; strand++) {
            // Even strands spin one way and odd strands the other.
            float spinDir = strand % 2 == 0 ? 1f : -1f;
            for (int level = 0; level < 26; level++) {
                float u = level / 25f;
                // Levels appear in a stagger: level u starts at progress 0.1 + 0.06u and is fully
                // shown 0.22 later, and all levels fade over 0.76–0.96. Levels whose rise is 0.01
                // or less are skipped.
                float rise = smooth((progress - 0.1f - u * 0.06f) / 0.22f) * (1f - smooth((progress - 0.76f) / 0.2f));
                if (rise <= 0.01f) continue;
                float h = hash(seed, 2400 + strand * 173 + level * 29);
                // Radius narrows from 1.55 at the bottom to 0.5 at the top, forming a funnel that
                // runs from y −1.1 to 4.5.
                float radius = (1.55f - u * 1.05f) * (1f + 0.1f * Mth.sin(progress * 8f + strand + u * 7f));
                float ang = strand * TAU / 5f + u * 9.5f * spinDir + progress * 15f * spinDir;
                float y = -1.1f + u * 5.6f;
                float size = (0.085f - u * 0.045f) * (0.84f + h * 0.3f);
                blob(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                        size * 1.15f, size, size * 1.15f,
                        rgb(AIR_DEEP, MINT, 0.34f + u * 0.46f + h * 0.18f),
                        Math.round(a * rise * (0.2f + 0.2f * h)));
            }
        }

        // 主矛 + 两支副矛，错开起落时间
        float mainP = easeIn((progress - 0.06f) / 0.44f);
        // Spear heads drop from their start height to just below the centre along t², so they
        // accelerate. The main spear falls over progress 0.06–0.50. At 0.28, t = 0.5 and easeIn
        // gives 0.25, so headY = 8.6 + 0.25 × (−0.55 − 8.6) ≈ 6.31.
        float mainY = Mth.lerp(mainP, 8.6f, -0.55f);
        spear(vc, mat, tmp, cx, cy, cz, dx, dz, 0f, 0f, mainY, 1f, progress, a, seed, 3);
        // The side spears land later, at progress 0.60 and 0.68, and are smaller (scale 0.8 and
        // 0.74) and offset from the axis. Their progress is scaled by 0.94 and 1.06, so their tail
        // rings and helices turn out of step with the main spear.
        float sat1P = easeIn((progress - 0.16f) / 0.44f);
        spear(vc, mat, tmp, cx, cy, cz, dx, dz, 0.95f, -1.05f, Mth.lerp(sat1P, 8.2f, -0.75f), 0.8f,
                progress * 0.94f, a, seed, 6);
        float sat2P = easeIn((progress - 0.24f) / 0.44f);
        spear(vc, mat, tmp, cx, cy, cz, dx, dz, -1.1f, 0.95f, Mth.lerp(sat2P, 7.9f, -0.7f), 0.74f,
                progress * 1.06f, a, seed, 9);

        // 命中冲击环
        if (impact > 0.02f) {
            // reach is smallest (0.34) when impact is 1 and about 2.19 at the edges of the window.
            // The ring therefore closes in before progress 0.52 and spreads out after it.
            float reach = 0.34f + (1f - impact) * 1.85f;
            for (int i = 0; i < 48; i++) {
                float ang = i * TAU / 48f;
                // Every fourth box of the upper ring is larger and white.
                float size = i % 4 == 0 ? 0.052f : 0.026f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * reach, Mth.sin(ang) * reach, -0.55f,
                        size, size, size, ang, 0f, 0f,
                        i % 4 == 0 ? WHITE : MINT, Math.round(a * impact * 0.94f));
            }
            // A second, lower ring sits at 72% of the reach, at y −1.1, with lower alpha.
            float reach2 = reach * 0.72f;
            for (int i = 0; i < 36; i++) {
                float ang = i * TAU / 36f;
                float size = i % 3 == 0 ? 0.032f : 0.02f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * reach2, Mth.sin(ang) * reach2, -1.1f,
                        size, size, size, ang, 0f, 0f,
                        i % 3 == 0 ? PALE : GLASS, Math.round(a * impact * 0.62f));
            }
        }

        // 命中后飞散的碎片
        for (int shard = 0; shard < 36; shard++) {
            float h = hash(seed, 5600 + shard * 67);
            float h2 = hash(seed, 5700 + shard * 41);
            // Each shard's base angle steps by 2.3999631 rad, so consecutive shards land far apart
            // around the circle. The per-shard spin rate comes from h.
            float pa = shard * 2.3999631f + progress * (1.6f + h * 2.2f);
            // Shards start 0.42 from the centre and move outward and upward over progress
            // 0.54–0.94, each by its own hashed distance.
            float pr = 0.42f + smooth((progress - 0.54f) / 0.4f) * (1.15f + h * 1.85f);
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(pa) * pr, Mth.sin(pa) * pr,
                    -0.55f + (h2 - 0.3f) * 1.4f + smooth((progress - 0.54f) / 0.4f) * (0.45f + h * 1.1f),
                    0.028f + 0.012f * h2, 0.11f + 0.065f * h, 0.024f, pa, 0f, 0f,
                    shard % 4 == 0 ? WHITE : shard % 3 == 0 ? GLASS : MINT,
                    Math.round(a * shards * (0.46f + 0.3f * h)));
        }

        // 外圈薄雾
        for (int mist = 0; mist < 12; mist++) {
            float h = hash(seed, 6100 + mist * 43);
            // Twelve faint puffs drift 2.05–2.95 from the centre at heights −0.85 to 3.35 and are
            // dimmed by fade.
            float pa = mist * TAU / 12f + progress * 3.2f + h;
            float pr = 2.05f + h * 0.9f;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(pa) * pr, Mth.sin(pa) * pr, -0.85f + h * 4.2f,
                    0.13f, 0.13f, 0.13f, pa, 0f, 0f,
                    AIR, Math.round(a * fade * (0.07f + 0.07f * h)));
        }
    }

    /** 一支风矛：尖头朝下，headY 为矛尖高度，s 为整体缩放。 */
    private static void spear(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float dx, float dz,
                              float offF, float offL, float headY, float s,
                              float progress, int a, int seed, int seedOffset) {
        // Heads above 12 are not drawn.
        if (headY > 12f) return;

        // 矛头：由尖到宽的六棱层
        for (int bl = 0; bl < 14; bl++) {
            float u = bl / 13f;
            // The head is 14 layers stacked upward from headY, 0.112·s apart, with half widths
            // growing from 0.026·s to 0.276·s. The tip is therefore at headY and the spear body
            // extends upward, ending near headY + 1.456·s.
            float half = (0.026f + u * 0.25f) * s;
            float y0 = headY + bl * 0.112f * s;
            for (int q = 0; q < 6; q++) {
                // Each layer is twisted by 0.16 rad relative to the layer below it.
                float qa = q * TAU / 6f + bl * 0.16f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + Mth.cos(qa) * half * 0.62f, offL + Mth.sin(qa) * half * 0.62f, y0,
                        half * 0.52f, half * 0.34f, half * 0.52f, qa, 0f, 0f,
                        q % 2 == 0 ? WHITE : GLASS, Math.round(a * (0.96f - 0.16f * u)));
            }
            rot(vc, mat, tmp, cx, cy, cz, dx, dz, offF, offL, y0,
                    half * 0.52f, half * 0.6f, half * 0.52f, 0f, 0f, 0f,
                    MINT, Math.round(a * (0.98f - 0.2f * u)));
        }

        // 矛头与矛杆之间的护环
        for (int ring = 0; ring < 2; ring++) {
            // Two guard rings sit just above the top head layer, at 1.56·s and 1.66·s above the
            // tip.
            float y0 = headY + (1.56f + ring * 0.1f) * s;
            float rr = (0.285f - ring * 0.022f) * s;
            for (int q = 0; q < 8; q++) {
                float qa = q * TAU / 8f + ring * 0.4f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + Mth.cos(qa) * rr, offL + Mth.sin(qa) * rr, y0,
                        0.052f * s, 0.024f * s, 0.052f * s, qa, 0f, 0f,
                        ring == 0 ? GLASS : PALE, Math.round(a * 0.95f));
            }
        }

        // 矛杆
        for (int seg = 0; seg < 16; seg++) {
            float u0 = seg / 15f;
            // The shaft runs from 1.78·s to 4.08·s above the tip and tapers from 0.118·s to
            // 0.084·s half width.
            float y0 = headY + (1.78f + u0 * 2.3f) * s;
            float half = (0.118f - u0 * 0.034f) * s;
            for (int q = 0; q < 6; q++) {
                float qa = q * TAU / 6f + u0 * 1.1f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + Mth.cos(qa) * half * 0.9f, offL + Mth.sin(qa) * half * 0.9f, y0,
                        half * 0.58f, half * 0.62f, half * 0.58f, qa, 0f, 0f,
                        rgb(MINT, WHITE, 0.3f + u0 * 0.56f), Math.round(a * 0.97f));
            }
            rot(vc, mat, tmp, cx, cy, cz, dx, dz, offF, offL, y0,
                    half * 0.52f, half * 0.6f, half * 0.52f, 0f, 0f, 0f,
                    rgb(GLASS, WHITE, 0.52f + u0 * 0.42f), Math.round(a * 0.9f));
        }

        // 矛杆上的装饰环
        for (int ring = 0; ring < 4; ring++) {
            // Each ring sits at the middle of one quarter of the shaft (u0 = 0.125, 0.375, 0.625,
            // 0.875) and uses the shaft's height formula so it lines up with it.
            float u0 = (ring + 0.5f) / 4f;
            float y0 = headY + (1.78f + u0 * 2.3f) * s;
            float rr = (0.134f - u0 * 0.022f) * s;
            for (int q = 0; q < 8; q++) {
                float qa = q * TAU / 8f + ring * 0.31f;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + Mth.cos(qa) * rr, offL + Mth.sin(qa) * rr, y0,
                        0.04f * s, 0.02f * s, 0.04f * s, qa, 0f, 0f,
                        ring % 2 == 0 ? WHITE : GLASS, Math.round(a * 0.94f));
            }
        }

        // 两侧翼片
        for (int fin = 0; fin < 2; fin++) {
            // Fins are mirrored on both sides. Each of the four boxes lies further out and lower,
            // from 1.52·s down to 1.10·s above the tip.
            float side = fin == 0 ? 1f : -1f;
            for (int k = 0; k < 4; k++) {
                float u = k / 3f;
                float reach = (0.2f + u * 0.34f) * s;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + side * reach, offL + side * reach * 0.3f, headY + (1.52f - u * 0.42f) * s,
                        (0.07f - u * 0.022f) * s, (0.06f - u * 0.02f) * s, 0.04f * s,
                        side * (0.3f + u * 0.4f), side * 0.22f, 0f,
                        k % 2 == 0 ? MINT : AZURE, Math.round(a * (0.92f - 0.22f * u)));
            }
        }

        // 矛尾旋转的小环与尾珠
        for (int q = 0; q < 6; q++) {
            // The tail ring at 4.16·s rotates with the progress value passed in, which differs for
            // each spear.
            float qa = q * TAU / 6f + progress * 1.4f;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    offF + Mth.cos(qa) * 0.125f * s, offL + Mth.sin(qa) * 0.125f * s, headY + 4.16f * s,
                    0.05f * s, 0.05f * s, 0.05f * s, qa, 0f, 0f,
                    q % 2 == 0 ? WHITE : PALE, Math.round(a * 0.92f));
        }
        rot(vc, mat, tmp, cx, cy, cz, dx, dz, offF, offL, headY + 4.26f * s,
                0.075f * s, 0.075f * s, 0.075f * s, 0f, 0f, 0f,
                GLASS, Math.round(a * 0.95f));

        // 绕矛的双螺旋气流
        for (int helix = 0; helix < 2; helix++) {
            float spinDir = helix == 0 ? 1f : -1f;
            for (int step = 0; step < 18; step++) {
                float u0 = step / 17f;
                // The two helices wind twice around the spear in opposite directions and turn at
                // 26 rad per unit of progress.
                float ra = u0 * TAU * 2f * spinDir + progress * 26f * spinDir + helix * 1.7f;
                float y0 = headY + (0.3f + u0 * 3.9f) * s;
                float r0 = (0.24f + u0 * 0.06f) * s;
                // seedOffset varies the jitter between the three spears that share one seed.
                float size = (0.024f + 0.007f * hash(seed, 4100 + step * 17 + helix * 7 + seedOffset)) * s;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        offF + Mth.cos(ra) * r0, offL + Mth.sin(ra) * r0, y0,
                        size, size, size * 2.6f, ra, 0f, 0f,
                        helix == 0 ? AZURE : MINT, Math.round(a * (0.52f - u0 * 0.2f)));
            }
        }
    }

    // ===== 砂尘暴：地面沙浪 + 旋涡沙柱 + 扬尘 + 最终沉降 =====

    private static void renderSandstorm(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                        float cx, float cy, float cz,
                                        float progress, float dx, float dz, int baseAlpha, int seed) {
        // Fades in over 7% of progress and out from 0.74 to 1. settle uses the same window, so the
        // fade-out coincides with the sand settling.
        int a = Math.round(baseAlpha * smooth(progress / 0.07f)
                * (1f - smooth((progress - 0.74f) / 0.26f)));
        if (a <= 4) return;

        float height = 7.9f;
        // grow rises to 1 by progress 0.3 and falls back over 0.7–1.0.
        float grow = smooth(progress / 0.3f) * (1f - smooth((progress - 0.7f) / 0.3f));
        float settle = smooth((progress - 0.74f) / 0.26f);
        float spin = progress * 11f;

        // 分层地面沙浪
        for (int layer = 0; layer < 4; layer++) {
            float u = layer / 3f;
            // The max keeps a small radius while grow is near 0; the outermost layer is still 1.55
            // × 0.06 ≈ 0.09 wide.
            float radius = (1.55f - u * 0.82f) * Math.max(0.06f, grow);
            if (radius <= 0.02f) continue;
            for (int i = 0; i < 32; i++) {
                float h = hash(seed, 6100 + layer * 71 + i * 19);
                float ang = i * TAU / 32f + layer * 0.22f + spin * (0.22f + layer * 0.03f);
                // crest raises only the half of each ring whose angle lies within 90° of 0.55 rad,
                // so the wave leans to one side. Higher layers get lower crests.
                float crest = Math.max(0f, Mth.cos(ang - 0.55f)) * (0.24f - u * 0.1f) * grow;
                // settle sinks each grain by 0.24–0.46 as the effect ends.
                float y = -1.14f + u * 0.4f * grow + crest + 0.045f * Mth.sin(ang * 6f + progress * 9f + layer) * grow
                        - settle * (0.24f + h * 0.22f);
                float size = (0.15f - u * 0.04f) * (0.84f + h * 0.3f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius * (1f + 0.2f * u), Mth.sin(ang) * radius * 0.74f, y,
                        size * 1.24f, size * 0.58f, size, ang + progress * 0.3f, h * 0.26f, 0f,
                        rgb(SAND_DARK, SAND_LIGHT, 0.24f + u * 0.44f + h * 0.18f),
                        Math.round(a * grow * (0.5f + 0.26f * h)));
            }
        }

        // 外层旋涡沙柱
        for (int arm = 0; arm < 6; arm++) {
            for (int level = 0; level < 30; level++) {
                float u = level / 29f;
                // Higher levels appear later: level u starts at 0.05 + 0.1u and is fully shown
                // 0.22 later. All levels vanish as settle reaches 1.
                float reveal = smooth((progress - 0.05f - u * 0.1f) / 0.22f) * (1f - settle);
                if (reveal <= 0.01f) continue;
                float h = hash(seed, 6500 + arm * 149 + level * 23);
                float ang = arm * TAU / 6f + u * 8.2f + spin;
                // The outer arms widen with height from 0.45 to 2.55, forming an inverted cone
                // that reaches about y 6.8.
                float radius = (0.45f + u * 2.1f) * (0.92f + 0.12f * Mth.sin(progress * 9f + u * 12f));
                float y = -1.1f + u * 7.9f + settle * 0.4f * h;
                float size = (0.19f - u * 0.055f) * (0.84f + h * 0.32f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                        size * 1.28f, size, size * 1.12f, ang, u * 0.75f, 0f,
                        level % 5 == 0 ? DUST : SAND_LIGHT,
                        Math.round(a * reveal * (0.34f + 0.3f * (1f - u))));
            }
        }

        // 内层深色沙柱
        for (int arm = 0; arm < 4; arm++) {
            for (int level = 0; level < 22; level++) {
                float u = level / 21f;
                // The inner dark arms follow the same stagger but are narrower, more opaque, and
                // spin 6% faster.
                float reveal = smooth((progress - 0.08f - u * 0.08f) / 0.2f) * (1f - settle);
                if (reveal <= 0.01f) continue;
                float h = hash(seed, 9100 + arm * 131 + level * 19);
                float ang = arm * TAU / 4f + u * 7.4f + spin * 1.06f;
                float radius = (0.22f + u * 1.05f) * (0.94f + 0.1f * Mth.sin(progress * 10f + u * 9f));
                float y = -1.06f + u * 6.794f;
                float size = (0.205f - u * 0.07f) * (0.9f + h * 0.2f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                        size * 1.2f, size, size * 1.1f, ang, u * 0.6f, 0f,
                        rgb(SAND_DEEP, SAND_DARK, 0.3f + u * 0.4f + h * 0.2f),
                        Math.round(a * reveal * (0.86f + 0.14f * h)));
            }
        }

        // 两侧的小旋风
        for (int cell = 0; cell < 2; cell++) {
            // The two cells sit opposite each other, 1.85 from the centre, at angles 1.3 and 1.3 +
            // π. The second cell starts 0.05 later.
            float ca = cell * 3.1415927f + 1.3f;
            float cf = Mth.cos(ca) * 1.85f;
            float cl = Mth.sin(ca) * 1.85f;
            float born = smooth((progress - 0.16f - cell * 0.05f) / 0.24f) * (1f - settle);
            if (born <= 0.01f) continue;
            for (int i = 0; i < 26; i++) {
                float u = i / 25f;
                float h = hash(seed, 7300 + cell * 101 + i * 17);
                float ang = u * 8f + progress * 20f + cell * 0.4f;
                float rr = (0.2f + u * 0.62f) * (0.85f + 0.25f * h);
                float size = 0.028f + 0.016f * h;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        cf + Mth.cos(ang) * rr, cl + Mth.sin(ang) * rr,
                        -0.98f + u * 2.4f + 0.05f * Mth.sin(progress * 8f + i),
                        size, size, size, ang, 0f, 0f,
                        i % 6 == 0 ? DUST : SAND_LIGHT,
                        Math.round(a * born * (0.3f + 0.26f * h)));
            }
        }

        // 循环上升的沙粒
        for (int grain = 0; grain < 130; grain++) {
            float h = hash(seed, 7500 + grain * 47);
            float h2 = hash(seed, 7700 + grain * 61);
            // cycle loops each grain from bottom to top at its own rate of 1.05–1.9 per unit of
            // progress. The grain * 0.6180339 term offsets the phases so the grains do not move in
            // step. For example, at progress 0.5 with h = 0, grain 1 gives 0.525 + 0.618 = 1.143,
            // so cycle is 0.143 and radius is 0.3 + 0.143 × 2.35 ≈ 0.64.
            float cycle = fract(progress * (1.05f + h * 0.85f) + grain * 0.6180339f);
            float ang = grain * 2.3999631f + spin * (0.8f + h2 * 0.7f);
            float radius = 0.3f + cycle * 2.35f;
            // Height follows cycle and alpha uses 1 − cycle, so each grain fades as it nears the
            // top and reappears at the bottom.
            float y = Mth.lerp(cycle, -1.08f, 7.426f) + h2 * 0.3f;
            float size = 0.024f + 0.024f * h;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                    size, size, size, ang, cycle * 3f, 0f,
                    grain % 5 == 0 ? DUST : grain % 3 == 0 ? SAND_LIGHT : SAND,
                    Math.round(a * (1f - cycle) * (0.42f + 0.28f * h)));
        }

        // 外围沙幕
        for (int veil = 0; veil < 30; veil++) {
            // Thirty faint dark pieces are scattered 1.45–2.55 from the centre and up to 7.27
            // high; they lift by 0.4 during settle.
            float h = hash(seed, 8000 + veil * 37);
            float ang = veil * TAU / 30f + progress * 4f + h;
            float radius = 1.45f + h * 1.1f;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, -0.8f + h * 7.268f + settle * 0.4f,
                    0.15f + 0.06f * h, 0.12f, 0.15f + 0.06f * h,
                    ang, h * TAU, 0f, SAND_DARK,
                    Math.round(a * (0.08f + 0.08f * h)));
        }

        // 向外甩出的沙片
        float fling = smooth((progress - 0.34f) / 0.26f) * (1f - settle);
        // fling grows over progress 0.34–0.60 and is cut by settle. It pushes each shard outward
        // and upward by its own hashed amount.
        for (int shard = 0; shard < 40; shard++) {
            float h = hash(seed, 8400 + shard * 59);
            float h2 = hash(seed, 8500 + shard * 43);
            float ang = shard * 2.3999631f + progress * (2f + h * 2.4f);
            float radius = 0.55f + fling * (0.9f + h * 1.5f);
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius,
                    -0.75f + h2 * 7.9f * 0.8f + fling * (0.35f + h * 0.95f),
                    0.03f + 0.014f * h2, 0.105f + 0.06f * h, 0.026f,
                    ang, h2 * 2.2f, ang * 0.6f,
                    shard % 4 == 0 ? DUST : SAND_LIGHT,
                    Math.round(a * fling * (0.34f + 0.26f * h)));
        }
    }

    // ===== 暴风：螺旋风柱 + 风眼 + 地面环 + 顶部爆散与回落 =====

    private static void renderTempest(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                      float cx, float cy, float cz,
                                      float progress, float dx, float dz, int baseAlpha, int seed) {
        // Fades in over the first 6% of progress and out over the last 20%.
        int a = Math.round(baseAlpha * smooth(progress / 0.06f) * (1f - smooth((progress - 0.80f) / 0.20f)));
        if (a <= 4) return;

        float height = 8.9f;
        // open reaches 1 at progress 0.26 and multiplies most radii, so the column unfolds from
        // the axis. collapse (0.78–1.0) dims and lowers parts of the effect. eye opens over
        // 0.18–0.40 and closes with collapse, and burst grows over 0.62–1.0.
        float open = smooth(progress / 0.26f);
        float collapse = smooth((progress - 0.78f) / 0.22f);
        float eye = smooth((progress - 0.18f) / 0.22f) * (1f - collapse);
        float spin = progress * 12f;
        float burst = smooth((progress - 0.62f) / 0.38f);

        // 外层螺旋风柱
        for (int strand = 0; strand < 8; strand++) {
            float phase = strand * TAU / 8f;
            for (int level = 0; level < 26; level++) {
                float u = level / 25f;
                float h = hash(seed, 8100 + strand * 97 + level * 13);
                // Upper levels turn more slowly (spin × (1 − 0.35u)), so the strands twist further
                // as progress rises.
                float ang = phase + u * 8.6f + spin * (1f - u * 0.35f);
                float radius = (0.55f + u * 2.4f) * (0.92f + 0.12f * h) * open;
                float y = -1.15f + u * 8.9f;
                float size = (0.11f + u * 0.03f) * (0.84f + h * 0.3f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                        size, size, size, ang, u * 0.5f, ang * 0.3f,
                        rgb(AIR, WHITE, 0.4f + u * 0.46f + h * 0.18f),
                        Math.round(a * open * (1f - collapse * 0.35f) * (0.3f + 0.22f * (1f - u * 0.5f))));
            }
        }

        // 内层螺旋风柱
        for (int strand = 0; strand < 6; strand++) {
            float phase = strand * TAU / 6f + 0.35f;
            for (int level = 0; level < 20; level++) {
                float u = level / 19f;
                float h = hash(seed, 8300 + strand * 89 + level * 17);
                float ang = phase + u * 7.2f + spin * 1.08f;
                float radius = (0.24f + u * 1.1f) * (0.94f + 0.1f * h) * open;
                // The inner strands sit closer to the axis (0.24 to 1.34) and spin 8% faster than
                // the base rate.
                float y = -1.08f + u * 8.188f;
                float size = (0.118f + u * 0.02f) * (0.86f + h * 0.24f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, y,
                        size, size, size, ang, u * 0.4f, 0f,
                        rgb(AIR_DEEP, MINT, 0.3f + u * 0.4f + h * 0.16f),
                        Math.round(a * open * (0.7f + 0.2f * h)));
            }
        }

        // 中心轴
        for (int step = 0; step < 28; step++) {
            float u = step / 27f;
            float h = hash(seed, 8600 + step * 29);
            // This thin wobbling core has radius 0.06–0.18 and runs from y −1.05 to about 7.49.
            float ang = progress * 9f + u * 5f;
            float radius = 0.12f + 0.06f * Mth.sin(progress * 12f + u * 6f);
            float size = (0.082f - u * 0.028f) * (0.84f + 0.24f * Mth.sin(progress * 16f + step));
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, -1.05f + u * 8.544f,
                    size, size * 1.5f, size, ang, u * 1.1f, 0f,
                    rgb(GLASS, WHITE, 0.35f + h * 0.5f),
                    Math.round(a * open * (1f - collapse * 0.6f) * (0.4f + 0.32f * h)));
        }

        // 顶部风眼：外圈 + 辐条
        if (eye > 0.02f) {
            float eyeY = 8.009999f;
            // The eye ring is made of 44 link segments joining neighbouring points on a circle of
            // radius 2.45 × open. Every fourth segment is thicker and white.
            float eyeR = 2.45f * open;
            for (int i = 0; i < 44; i++) {
                float a0 = i * TAU / 44f;
                float a1 = (i + 1) * TAU / 44f;
                link(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(a0) * eyeR, Mth.sin(a0) * eyeR, eyeY,
                        Mth.cos(a1) * eyeR, Mth.sin(a1) * eyeR, eyeY,
                        i % 4 == 0 ? 0.034f : 0.016f, i % 4 == 0 ? WHITE : GLASS,
                        WHITE, Math.round(a * eye * (i % 4 == 0 ? 0.94f : 0.6f)));
            }
            for (int spoke = 0; spoke < 10; spoke++) {
                float sa = spoke * TAU / 10f + spin * 0.35f;
                for (int step = 1; step <= 9; step++) {
                    // Spoke beads run from 23% to 95% of eyeR, and the inner beads are brighter.
                    float r0 = eyeR * (0.14f + step * 0.09f);
                    rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(sa) * r0, Mth.sin(sa) * r0, eyeY,
                            0.028f, 0.028f, 0.028f, sa, 0f, 0f,
                            step % 3 == 0 ? WHITE : MINT,
                            Math.round(a * eye * (0.24f + 0.3f * (1f - step / 9f))));
                }
            }
        }

        // 地面环
        float groundR = 2.65f * open;
        for (int i = 0; i < 56; i++) {
            float a0 = i * TAU / 56f;
            float a1 = (i + 1) * TAU / 56f;
            float r0 = groundR * (0.96f + 0.06f * Mth.sin(i * 1.7f + progress * 7f));
            // Each segment's end uses the same wobble formula as the next segment's start, so the
            // wobbling ring stays joined. a1 for i = 55 equals TAU, which closes the loop.
            float r1 = groundR * (0.96f + 0.06f * Mth.sin((i + 1) * 1.7f + progress * 7f));
            link(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(a0) * r0, Mth.sin(a0) * r0, -1.16f,
                    Mth.cos(a1) * r1, Mth.sin(a1) * r1, -1.16f,
                    i % 5 == 0 ? 0.028f : 0.013f, i % 5 == 0 ? MINT : AIR, GLASS,
                    Math.round(a * open * 0.6f * (1f - collapse * 0.3f)));
        }

        // 两圈外围气柱
        for (int band = 0; band < 2; band++) {
            for (int column = 0; column < 6; column++) {
                float colAng = column * TAU / 6f + band * 0.52f + spin * 0.22f;
                // The inner band of columns sits at radius 2.55 and the outer at 3.35, with the
                // outer band rotated by 0.52 rad.
                float colRadius = band == 0 ? 2.55f : 3.35f;
                for (int step = 0; step < 18; step++) {
                    float u = step / 17f;
                    float h = hash(seed, 9200 + band * 311 + column * 53 + step * 11);
                    float wobble = 0.16f * Mth.sin(progress * 7f + column + u * 5f);
                    float radius = (colRadius + wobble) * open;
                    float y = -0.55f + u * 8.188f + 0.1f * Mth.sin(progress * 5f + step);
                    float size = (0.15f - u * 0.04f) * (0.8f + h * 0.34f);
                    rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(colAng) * radius, Mth.sin(colAng) * radius, y,
                            size, size * 1.1f, size, colAng, u * 0.4f, colAng * 0.3f,
                            rgb(AIR_DEEP, PALE, 0.24f + u * 0.42f + h * 0.18f),
                            Math.round(a * open * (0.14f + 0.14f * h)));
                }
            }
        }

        // 循环上升的风粒
        for (int grain = 0; grain < 90; grain++) {
            float h = hash(seed, 9600 + grain * 41);
            float h2 = hash(seed, 9700 + grain * 53);
            // Uses the same looping scheme as the sand grains, with rates of 0.85–1.9 and radii
            // scaled by open.
            float cycle = fract(progress * (0.85f + h * 1.05f) + grain * 0.6180339f);
            float ang = grain * 2.3999631f + progress * (2.4f + h2 * 2.6f);
            float radius = (0.45f + cycle * 2.55f) * open;
            float size = 0.02f + 0.018f * h;
            // Colour by index: multiples of 8 are SLATE, other multiples of 4 are WHITE, other
            // even indices are PALE, and odd indices are AIR.
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius,
                    -1.05f + cycle * 8.9f + h2 * 0.25f,
                    size, size, size, ang, cycle * 2.4f, 0f,
                    grain % 4 == 0 ? grain % 8 == 0 ? SLATE : WHITE : grain % 2 == 0 ? PALE : AIR,
                    Math.round(a * (1f - cycle) * (0.26f + 0.2f * h)));
        }

        // 顶部爆散
        if (burst > 0.02f) {
            // Burst pieces start at y 8.544 and rise and spread outward as burst grows. collapse
            // halves their alpha at most.
            float topY = 8.544f;
            for (int i = 0; i < 40; i++) {
                float h = hash(seed, 9900 + i * 43);
                float ang = i * TAU / 40f + spin;
                float radius = (0.45f + burst * (1.25f + h * 1.15f)) * open;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius,
                        topY + burst * (0.45f + h * 0.95f),
                        0.046f + h * 0.038f, 0.042f + h * 0.034f, 0.046f + h * 0.038f,
                        ang, h * 1.6f, 0f,
                        i % 4 == 0 ? WHITE : i % 2 == 0 ? GLASS : MINT,
                        Math.round(a * burst * (0.42f + 0.26f * h) * (1f - collapse * 0.5f)));
            }
        }

        // 收尾回落
        if (collapse > 0.2f) {
            // Once collapse passes 0.2, 40 white pieces fall and converge. Height 5.518 −
            // 4.895·collapse goes from about 4.54 at 0.2 to 0.62 at 1, and radius shrinks to 0.
            for (int i = 0; i < 40; i++) {
                float h = hash(seed, 10200 + i * 37);
                float ang = i * TAU / 40f + spin * 2f;
                float radius = (1f - collapse) * 2.1f * (0.55f + h * 0.7f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius,
                        5.5179996f + (h - 0.5f) * 0.6f - collapse * 4.895f,
                        0.048f, 0.048f, 0.048f,
                        ang, collapse * 2f, 0f, WHITE, Math.round(a * collapse * 0.58f));
            }
        }
    }

    // ===== voxel 工具 =====

    static void blob(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                             float cx, float cy, float cz, float dx, float dz,
                             float f, float l, float y,
                             float hf, float hl, float hy,
                             int rgb, int alpha) {
        // Boxes with non-positive alpha or any non-positive extent are skipped.
        if (alpha <= 0 || hf <= 0f || hl <= 0f || hy <= 0f) return;
        // Maps local (f, l, y) to world: forward along (dx, dz), lateral along (−dz, dx), and y
        // added to cy. With (dx, dz) = (0, 1), f = 2 and l = 1 give wx = cx − 1 and wz = cz + 2.
        float wx = cx + dx * f - dz * l;
        float wy = cy + y;
        float wz = cz + dz * f + dx * l;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp,
                wx, wy, wz, hf, hl, hy, rgb, alpha);
    }

    /**
     * Uses the same mapping as blob and passes the three angles yA, pA and rA unchanged to
     * emitVoxelBoxRotated. The facing (dx, dz) is not added to them.
     */
    static void rot(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float l, float y,
                            float hf, float hl, float py,
                            float yA, float pA, float rA,
                            int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0f || hl <= 0f || py <= 0f) return;
        float wx = cx + dx * f - dz * l;
        float wy = cy + y;
        float wz = cz + dz * f + dx * l;
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp,
                wx, wy, wz, hf, hl, py, yA, pA, rA, rgb, alpha);
    }

    /** 双端点块链接：从 (f0, l0, y0) 到 (f1, l1, y1)。 */
    static void link(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                             float cx, float cy, float cz, float dx, float dz,
                             float f0, float l0, float y0,
                             float f1, float l1, float y1,
                             float hl, int rgb, int shine, int alpha) {
        // Draws one rotated box at the segment midpoint. Its second extent is 0.56 of the segment
        // length, and its colour is mixed 32% toward shine.
        float df = f1 - f0;
        float dl = l1 - l0;
        float dy = y1 - y0;
        float segmentLen = Mth.sqrt(df * df + dl * dl + dy * dy);
        // Segments shorter than 1e-3 are skipped, which also avoids dividing by a zero length
        // below.
        if (segmentLen < 1.0e-3f || alpha <= 0) return;
        // 局部水平方向 (df, dl) → 世界 (wdx, wdz) = dx*df − dz*dl, dz*df + dx*dl
        float wdx = dx * df - dz * dl;
        float wdz = dz * df + dx * dl;
        // rotY is the world heading of the segment's horizontal part. rotX is its angle from +Y: 0
        // for straight up and π/2 for horizontal, as in the eye and ground rings. The clamp keeps
        // acos defined when rounding pushes the ratio past ±1.
        float rotY = (float) Math.atan2(wdx, wdz);
        float rotX = (float) Math.acos(Mth.clamp(dy / segmentLen, -1f, 1f));
        rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                (f0 + f1) * 0.5f, (l0 + l1) * 0.5f, (y0 + y1) * 0.5f,
                hl, segmentLen * 0.56f, hl, rotY, rotX, 0f,
                rgb(rgb, shine, 0.32f), alpha);
    }

    // ===== 工具 =====

    static int rgb(int from, int to, float t) {
        // t is clamped to [0, 1], so a sum such as 0.4 + 0.46 + 0.18 = 1.04 simply gives the to
        // colour.
        return WeaponWorldVfxManager.mixRgb(from, to, clamp(t));
    }

    private static float clamp(float v) { return Mth.clamp(v, 0f, 1f); }

    /**
     * Smoothstep on clamped input: 0 → 0, 0.25 → 0.156, 0.5 → 0.5, 1 → 1. Inputs outside [0, 1]
     * saturate, which the envelopes rely on to hold 0 before their window and 1 after it.
     */
    static float smooth(float v) {
        v = clamp(v);
        return v * v * (3f - 2f * v);
    }

    /**
     * Quadratic ease-in on clamped t, so the value starts slowly and speeds up toward 1.
     */
    private static float easeIn(float t) {
        t = clamp(t);
        return t * t;
    }

    /**
     * Fractional part in [0, 1), including for negative input: −0.25 gives 0.75.
     */
    static float fract(float v) { return v - Mth.floor(v); }

    /** 整数混合哈希，返回 [0, 1]。 */
    static float hash(int seed, int n) {
        // Multiplication binds before ^, so n is scaled before it is mixed with seed, and overflow
        // wraps as Java ints do. The low 16 bits divided by 65535 give a value from 0 to 1
        // inclusive, and the same (seed, n) pair always gives the same value.
        int h = seed ^ n * 73244475;
        h ^= h >>> 16;
        h *= 73244475;
        h ^= h >>> 16;
        return (h & 0xffff) / 65535f;
    }
}
