/*
 * Draws three animated tree effects by sending pieces through the rot, blob and link helpers into
 * a VertexConsumer the caller supplies. render rejects progress or alpha out of range, normalizes
 * the direction and dispatches on variant to one private renderer. Each renderer first computes a
 * fade envelope from progress, then staged curves such as crack, grow or rise that gate and scale
 * each group of pieces. Per-piece jitter comes from hash(seed, key), with each group offsetting
 * its keys from its own base constant, so a given seed keeps the same layout every frame while
 * progress alone animates it. The class holds no mutable state between calls.
 */
package dalleto.client;

import static dalleto.client.WindSignatureVfx.blob;
import static dalleto.client.WindSignatureVfx.fract;
import static dalleto.client.WindSignatureVfx.hash;
import static dalleto.client.WindSignatureVfx.link;
import static dalleto.client.WindSignatureVfx.rgb;
import static dalleto.client.WindSignatureVfx.rot;
import static dalleto.client.WindSignatureVfx.smooth;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 三木系签名技 VFX（client-only）。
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
public final class GaiaWorldTreeVfx {

    /**
     * These are the variant ids for render. Any other value draws SAP_BLOOM.
     */
    public static final int THORN_MAW = 1;
    public static final int SAP_BLOOM = 2;
    public static final int WILDWOOD = 3;

    // ===== 树皮调色板 =====
    private static final int BARK_DEEP = 2759180;
    /**
     * Colours are plain ints, either passed to rgb(...) with a mix factor or handed straight to
     * the draw helpers.
     */
    private static final int BARK_DARK = 5912087;
    private static final int BARK = 11105340;
    private static final int HEARTWOOD = 14727294;
    private static final int THORN = 13615770;
    private static final int SOIL = 3877402;

    // ===== 叶与花调色板 =====
    private static final int MOSS = 5139242;
    private static final int LEAF_DEEP = 1985050;
    private static final int LEAF = 4164140;
    private static final int LEAF_LIGHT = 9227086;
    private static final int SAP = 15909198;
    private static final int BLOSSOM = 16033480;
    private static final int POLLEN = 16773552;

    /**
     * This is 2π as a float.
     */
    private static final float TAU = 6.2831855f;

    private GaiaWorldTreeVfx() {}

    // ===== 主入口 =====

    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz,
                              float progress, float dx, float dz,
                              int variant, int baseAlpha, int seed) {
        // Nothing is drawn at progress 0 or 1 exactly, or at baseAlpha 4 or less.
        if (progress <= 0f || progress >= 1f || baseAlpha <= 4) return;
        // 归一化水平方向；方向近似为零时退回 +Z。
        float len = Mth.sqrt(dx * dx + dz * dz);
        // This lets every renderer use dx, dz as a unit axis: for example (3, 4) has length 5 and
        // becomes (0.6, 0.8).
        if (len < 1.0e-3f) { dx = 0f; dz = 1f; } else { dx /= len; dz /= len; }
        switch (variant) {
            case THORN_MAW -> renderThornMaw(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            case WILDWOOD -> renderWildwood(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            case SAP_BLOOM -> renderSapBloom(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
            default -> renderSapBloom(vc, mat, tmp, cx, cy, cz, progress, dx, dz, baseAlpha, seed);
        }
    }

    // ===== 荆棘之口：地裂 + 五根荆根破土合拢成颚 + 咬合 + 枯萎下沉 =====

    private static void renderThornMaw(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float cx, float cy, float cz,
                                       float progress, float dx, float dz, int baseAlpha, int seed) {
        // The envelope fades in over the first 4% and out from 0.86 to 1, as the roots wither.
        int a = Math.round(baseAlpha * smooth(progress / 0.04f) * (1f - smooth((progress - 0.86f) / 0.14f)));
        // The alpha is checked again after the envelope is applied, so the opening and closing
        // tails draw nothing once the scaled alpha rounds down to 4 or less.
        if (a <= 4) return;

        // crack builds over the first 0.14 of progress and scales both the ring radius and the
        // clod opacity.
        float crack = smooth(progress / 0.14f);
        // The bite snaps shut between 0.3 and 0.38, then holds; wither runs with the fade-out.
        float bite = smooth((progress - 0.3f) / 0.08f);
        float wither = smooth((progress - 0.8f) / 0.2f);
        // Heights are measured from one block below cy, and every group in this renderer uses this
        // ground level.
        float ground = -1.0f;

        // 地裂：两圈翻起的土块
        for (int ring = 0; ring < 2; ring++) {
            // At crack 1, ring 0 reaches radius 0.7 and ring 1 reaches 1.65. At crack 0 they start
            // at 30% of that, 0.21 and 0.495.
            float radius = (0.7f + ring * 0.95f) * (0.3f + 0.7f * crack);
            for (int i = 0; i < 30; i++) {
                float h = hash(seed, 1100 + ring * 131 + i * 17);
                // There are 30 clods per ring, spaced TAU/30 apart. Ring 1 is turned 0.2 rad, and
                // each clod adds h*0.15 of jitter.
                float ang = i * TAU / 30f + ring * 0.2f + h * 0.15f;
                // The factor (1 - ring*0.2) makes ring 1 clods 20% smaller than ring 0 clods.
                float size = (0.07f + 0.05f * h) * (1f - ring * 0.2f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, ground + 0.04f + h * 0.08f * crack,
                        size * 1.4f, size * 0.6f, size, ang, h * 0.5f, 0f,
                        rgb(SOIL, MOSS, h * 0.45f), Math.round(a * crack * (0.55f + 0.3f * h)));
            }
        }

        // 五根荆根：从外圈破土，向上弯向中心，咬合时再收紧
        for (int root = 0; root < 5; root++) {
            float h0 = hash(seed, 1500 + root * 71);
            // The five roots sit TAU/5 apart, each shifted by h0*0.3. The same h0 also scales the
            // root's thickness.
            float baseAng = root * TAU / 5f + h0 * 0.3f;
            // These hold the previous segment's position so that link can join neighbours. They
            // are first read at seg 1, so their zero start is never drawn.
            float prevF = 0f, prevL = 0f, prevY = 0f;
            for (int seg = 0; seg < 18; seg++) {
                float u = seg / 17f;
                // Higher segments appear later, so each root climbs out of the ground.
                float grown = smooth((progress - 0.05f - u * 0.2f) / 0.1f);
                // Using break rather than continue relies on the smooth argument falling as u
                // rises: once one segment is hidden, the segments above it are hidden too. At
                // progress 0.1, u=0 gives 0.5 and u=0.5 gives -0.5.
                if (grown <= 0.01f) break;
                // close is 0.55 before the bite and 1 after it, and it tightens every root toward
                // the centre.
                float close = 0.55f + 0.45f * bite;
                // The radius is 1.75 at the base. At the tip (u=1) it is 1.75*0.45 = 0.7875 before
                // the bite and 0 after, plus a sine ripple of up to 0.1.
                float radius = 1.75f * (1f - u * close) + 0.1f * Mth.sin(u * 9f + root);
                float ang = baseAng + u * (0.9f + 0.5f * bite);
                // The tip height goes from ground+2.7 before the bite to ground+2.2 after. wither
                // then lowers it by up to 1.4, scaled by u, so the tip sinks most.
                float y = ground + u * (2.7f - 0.5f * bite) - wither * u * 1.4f;
                float f = Mth.cos(ang) * radius;
                float l = Mth.sin(ang) * radius;
                // The half-width tapers from 0.17 at the base to 0.05 at the tip, times
                // 0.9+0.2*h0.
                float half = (0.17f - u * 0.12f) * (0.9f + 0.2f * h0);
                int col = rgb(BARK_DARK, BARK, 0.2f + u * 0.6f - wither * 0.4f);
                // Segment 0 has no predecessor, so it gets only its blob and no link.
                if (seg > 0) {
                    link(vc, mat, tmp, cx, cy, cz, dx, dz, prevF, prevL, prevY, f, l, y,
                            half, col, HEARTWOOD, Math.round(a * grown));
                }
                blob(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, y, half, half, half,
                        col, Math.round(a * grown));
                // 每隔三节一根外翻的尖刺
                if (seg % 3 == 1) {
                    // seg is 1, 4, 7, 10, 13 or 16 here, so seg%2 alternates: seg 1 tilts -0.5
                    // rad, seg 4 tilts +0.5 rad, and so on.
                    float out = ang + (seg % 2 == 0 ? 0.5f : -0.5f);
                    rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                            f + Mth.cos(out) * half * 1.6f, l + Mth.sin(out) * half * 1.6f, y + half * 0.6f,
                            half * 0.28f, half * 1.3f, half * 0.28f, out, 0.9f, 0f,
                            THORN, Math.round(a * grown * 0.95f));
                }
                // These are saved after drawing so that the next segment links back to this one.
                prevF = f;
                prevL = l;
                prevY = y;
            }
        }

        // 咬合冲击：中心一圈碎木与叶片
        float snap = 1f - smooth(Math.abs(progress - 0.36f) / 0.08f);
        // |progress - 0.36| is 0 at the centre of the bite window, so snap is largest there and
        // shrinks within 0.08 either side. The burst is skipped below 0.02.
        if (snap > 0.02f) {
            for (int i = 0; i < 24; i++) {
                float h = hash(seed, 2100 + i * 37);
                float ang = i * TAU / 24f + h;
                // reach grows as snap fades, so the fragments fly outward from 0.3 while the burst
                // dies away.
                float reach = 0.3f + (1f - snap) * (0.9f + h * 0.8f);
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * reach, Mth.sin(ang) * reach, 0.2f + h * 0.9f,
                        0.05f, 0.02f, 0.04f, ang, h * TAU, 0f,
                        i % 3 == 0 ? LEAF_LIGHT : i % 3 == 1 ? HEARTWOOD : LEAF,
                        Math.round(a * snap * (0.6f + 0.3f * h)));
            }
        }

        // 荆笼上的嫩叶，咬合后冒出，枯萎时变黄
        float sprout = smooth((progress - 0.4f) / 0.2f);
        for (int leaf = 0; leaf < 20; leaf++) {
            // sprout does not change inside the loop, so this break skips all 20 leaves until
            // progress passes 0.4.
            if (sprout <= 0.01f) break;
            float h = hash(seed, 2600 + leaf * 53);
            float h2 = hash(seed, 2700 + leaf * 29);
            // A fixed angular step per leaf spreads the leaves around without lining them up.
            float ang = leaf * 2.3999631f;
            float u = 0.3f + h * 0.6f;
            // Radius 1.75*(1-u), height u*2.2 and the wither drop u*1.4 match a fully closed
            // root's profile, so the leaves sit on the shut cage.
            float radius = 1.75f * (1f - u);
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, ground + u * 2.2f - wither * u * 1.4f,
                    0.06f * sprout, 0.018f, 0.04f * sprout, ang, h2 * 1.2f, 0f,
                    rgb(LEAF, SAP, wither * 0.8f), Math.round(a * sprout * (0.5f + 0.4f * h2)));
        }
    }

    // ===== 活液绽放：树苗拔高 + 枝条展开 + 花冠绽放 + 树液螺旋 + 落瓣 =====

    private static void renderSapBloom(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float cx, float cy, float cz,
                                       float progress, float dx, float dz, int baseAlpha, int seed) {
        int a = Math.round(baseAlpha * smooth(progress / 0.05f) * (1f - smooth((progress - 0.84f) / 0.16f)));
        if (a <= 4) return;

        // grow starts at progress 0.02 and runs for 0.3. It drives the trunk height, the crown
        // size and the branch timing.
        float grow = smooth((progress - 0.02f) / 0.3f);
        float bloom = smooth((progress - 0.34f) / 0.24f);
        float ground = -1.0f;
        // The sapling stands a little behind the target so the bloom crowns it.
        float rootF = -0.55f;
        // height is the visible trunk length, at most 3.4.
        float height = 3.4f * grow;

        // 树干
        for (int seg = 0; seg < 16; seg++) {
            float u = seg / 15f;
            // u rises with seg, so break is enough. At grow 0.5 the height is 1.7: seg 7 (u*3.4 ≈
            // 1.59) draws and seg 8 (≈ 1.81) stops the loop.
            if (u * 3.4f > height) break;
            // Multiplying by u keeps the base still and moves the top the most.
            float sway = 0.08f * Mth.sin(progress * 6f + u * 2.5f) * u;
            float half = 0.13f - u * 0.06f;
            blob(vc, mat, tmp, cx, cy, cz, dx, dz, rootF + sway, 0f, ground + u * 3.4f,
                    half, half * 1.1f, half, rgb(BARK_DARK, BARK, u * 0.7f), a);
        }

        // 三根枝条，随生长伸出
        for (int branch = 0; branch < 3; branch++) {
            // The branches start when grow passes 0.45, 0.6 and 0.75.
            float start = 0.45f + branch * 0.15f;
            // This maps grow from start..1 onto 0..1. The 1e-3 keeps the divisor above zero. For
            // branch 0 at grow 0.725 the input is 0.275/0.551 ≈ 0.5.
            float reach = smooth((grow - start) / (1f - start + 1.0e-3f));
            if (reach <= 0.01f) continue;
            float ang = branch * TAU / 3f + hash(seed, 3100 + branch * 11) * 0.6f;
            // The branch base is the trunk height at the moment grow equals start, so each branch
            // leaves the trunk just as the trunk reaches it.
            float baseY = ground + start * 3.4f;
            float endF = rootF + Mth.cos(ang) * 1.1f * reach;
            float endL = Mth.sin(ang) * 1.1f * reach;
            link(vc, mat, tmp, cx, cy, cz, dx, dz, rootF, 0f, baseY, endF, endL, baseY + 0.8f * reach,
                    0.055f, BARK, HEARTWOOD, a);
        }

        // 叶冠：球形叶团，随 grow 展开
        float crownY = ground + 3.4f * grow;
        for (int i = 0; i < 70; i++) {
            float h = hash(seed, 3300 + i * 23);
            float h2 = hash(seed, 3400 + i * 41);
            float ang = i * 2.3999631f;
            // lat is a per-leaf elevation: cos(lat*0.5) narrows the radius and sin(lat*0.5) lifts
            // the leaf, giving a rough ball around crownY.
            float lat = (h2 - 0.5f) * 2.6f;
            float radius = (0.6f + 0.55f * h) * grow * Mth.cos(lat * 0.5f);
            float size = (0.09f + 0.06f * h) * grow;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    rootF + Mth.cos(ang) * radius, Mth.sin(ang) * radius, crownY + Mth.sin(lat * 0.5f) * 0.7f * grow,
                    size, size * 0.8f, size, ang, h * 0.7f, 0f,
                    rgb(LEAF_DEEP, LEAF_LIGHT, 0.25f + h * 0.6f), Math.round(a * grow * (0.7f + 0.3f * h2)));
        }

        // 花朵：五瓣小花在叶冠外侧绽开
        if (bloom > 0.02f) {
            for (int flower = 0; flower < 12; flower++) {
                float h = hash(seed, 3700 + flower * 59);
                float ang = flower * TAU / 12f + h * 0.4f;
                // Flowers use the full lat, not half of it, so they sit further up or down the
                // crown than the leaves.
                float lat = (h - 0.4f) * 1.4f;
                float radius = 1.15f * grow;
                float ff = rootF + Mth.cos(ang) * radius * Mth.cos(lat);
                float fl = Mth.sin(ang) * radius * Mth.cos(lat);
                float fy = crownY + Mth.sin(lat) * 0.8f;
                for (int petal = 0; petal < 5; petal++) {
                    // Adding the int flower turns each flower's five-petal star by a different
                    // amount.
                    float pa = petal * TAU / 5f + flower;
                    float open = 0.07f * bloom;
                    rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                            ff + Mth.cos(pa) * open, fl + Mth.sin(pa) * open, fy,
                            0.045f * bloom, 0.016f, 0.03f * bloom, pa, 0.4f, 0f,
                            BLOSSOM, Math.round(a * bloom * 0.92f));
                }
                // The pollen centre sits 0.01 above the petals.
                blob(vc, mat, tmp, cx, cy, cz, dx, dz, ff, fl, fy + 0.01f,
                        0.025f, 0.025f, 0.025f, POLLEN, Math.round(a * bloom));
            }
        }

        // 树液：两股金色螺旋绕着目标上升
        float sapFlow = smooth((progress - 0.2f) / 0.2f);
        for (int strand = 0; strand < 2; strand++) {
            for (int drop = 0; drop < 22; drop++) {
                float h = hash(seed, 4100 + strand * 97 + drop * 13);
                // cycle is each drop's phase. The drop offsets of 1/22 spread the drops evenly
                // along a strand, and progress*1.8 runs 1.8 phase turns over the effect.
                float cycle = fract(progress * 1.8f + drop / 22f);
                // strand*PI places the two strands opposite each other. Each drop makes 1.5 turns
                // as its cycle runs from 0 to 1.
                float ang = strand * Mth.PI + cycle * TAU * 1.5f;
                // The radius narrows from 0.7 to 0.4 as a drop rises 2.3.
                float radius = 0.7f - cycle * 0.3f;
                float size = 0.03f + 0.02f * h;
                // The (1 - cycle) alpha factor makes a drop faint near the top, just before its
                // phase wraps back to the bottom.
                blob(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * radius, Mth.sin(ang) * radius, ground + 0.1f + cycle * 2.3f,
                        size, size * 1.3f, size, drop % 4 == 0 ? POLLEN : SAP,
                        Math.round(a * sapFlow * (1f - cycle) * (0.6f + 0.3f * h)));
            }
        }

        // 落瓣：循环飘落
        for (int i = 0; i < 26; i++) {
            // bloom does not change inside the loop, so no petals fall before the flowers open.
            if (bloom <= 0.02f) break;
            float h = hash(seed, 4500 + i * 31);
            float h2 = hash(seed, 4600 + i * 47);
            // Each petal falls at its own rate, 0.9+0.6*h, so the petals do not fall in step.
            float cycle = fract(progress * (0.9f + h * 0.6f) + i * 0.6180339f);
            float ang = i * 2.3999631f + cycle * 2f;
            float radius = 0.4f + h2 * 1.3f;
            // As cycle runs from 0 to 1, the height falls from crownY to ground.
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    rootF + Mth.cos(ang) * radius, Mth.sin(ang) * radius, crownY - cycle * (crownY - ground),
                    0.035f, 0.012f, 0.025f, ang + cycle * 4f, cycle * 3f, 0f,
                    i % 3 == 0 ? POLLEN : BLOSSOM, Math.round(a * bloom * (1f - cycle) * 0.8f));
        }
    }

    // ===== 万木复苏：根网铺地 + 世界树拔地而起 + 层叠树冠 + 叶旋 + 环生树苗 =====

    private static void renderWildwood(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float cx, float cy, float cz,
                                       float progress, float dx, float dz, int baseAlpha, int seed) {
        int a = Math.round(baseAlpha * smooth(progress / 0.05f) * (1f - smooth((progress - 0.82f) / 0.18f)));
        if (a <= 4) return;

        float spread = smooth(progress / 0.22f);
        float rise = smooth((progress - 0.12f) / 0.3f);
        float canopy = smooth((progress - 0.32f) / 0.24f);
        // sink uses the same window as the fade-out, so the tree sinks 3 blocks while it fades.
        float sink = smooth((progress - 0.82f) / 0.18f);
        float ground = -1.0f;
        float height = 6.4f;

        // 根网：八条根沿地面向外爬
        for (int root = 0; root < 8; root++) {
            float h0 = hash(seed, 5100 + root * 61);
            float ang = root * TAU / 8f + h0 * 0.35f;
            float prevF = 0f, prevL = 0f;
            // Starting at seg 1 makes the first link run outward from the origin, where prevF and
            // prevL are 0.
            for (int seg = 1; seg <= 12; seg++) {
                float u = seg / 12f;
                // The root length follows spread. At spread 0.5 only segments 1 to 6 (u ≤ 0.5) are
                // drawn.
                if (u > spread) break;
                float bend = ang + Mth.sin(u * 5f + root) * 0.25f;
                // The radius runs from 0.3 at the centre to 3.4 at the root tips.
                float radius = 0.3f + u * 3.1f;
                float f = Mth.cos(bend) * radius;
                float l = Mth.sin(bend) * radius;
                link(vc, mat, tmp, cx, cy, cz, dx, dz, prevF, prevL, ground + 0.05f, f, l, ground + 0.05f,
                        0.11f - u * 0.07f, rgb(BARK_DARK, MOSS, u * 0.5f), BARK, a);
                prevF = f;
                prevL = l;
            }
        }

        // 主干：粗壮、略扭转，整体下沉时没入地面
        float top = height * rise;
        for (int seg = 0; seg < 24; seg++) {
            float u = seg / 23f;
            float y = u * height;
            // top is 6.4*rise. At rise 0.5 it is 3.2, so seg 11 (y ≈ 3.06) draws and seg 12 (≈
            // 3.34) stops the loop.
            if (y > top) break;
            float twist = u * 1.6f + progress * 0.6f;
            float half = 0.42f - u * 0.22f;
            // Four pieces a quarter turn apart form each trunk slice. Odd q adds 0.1 to the colour
            // mix to give banding.
            for (int q = 0; q < 4; q++) {
                float qa = q * TAU / 4f + twist;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(qa) * half * 0.7f, Mth.sin(qa) * half * 0.7f, ground + y - sink * 3f,
                        half * 0.6f, 0.14f, half * 0.6f, qa, 0f, 0f,
                        rgb(BARK_DEEP, BARK, 0.3f + u * 0.5f + (q % 2) * 0.1f), a);
            }
        }

        // 层叠树冠：三层叶盘
        float crownBase = ground + height * 0.72f * rise - sink * 3f;
        // The layers use lu 0, 0.5 and 1, giving radii 2.6, 2.05 and 1.5 at full canopy, stacked
        // 0.8 apart.
        for (int layer = 0; layer < 3; layer++) {
            float lu = layer / 2f;
            float radius = (2.6f - lu * 1.1f) * canopy;
            // A layer is skipped until canopy makes its radius larger than 0.05.
            if (radius <= 0.05f) continue;
            for (int i = 0; i < 40; i++) {
                float h = hash(seed, 5600 + layer * 173 + i * 19);
                // The progress*0.8 term slowly turns every layer.
                float ang = i * TAU / 40f + layer * 0.4f + progress * 0.8f;
                float r = radius * (0.35f + 0.65f * h);
                float size = (0.18f - lu * 0.04f) * (0.8f + 0.4f * h) * canopy;
                rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * r, Mth.sin(ang) * r, crownBase + layer * 0.8f + h * 0.35f,
                        size, size * 0.7f, size, ang, h * 0.5f, 0f,
                        rgb(LEAF_DEEP, LEAF_LIGHT, 0.2f + lu * 0.35f + h * 0.35f),
                        Math.round(a * canopy * (0.7f + 0.3f * h)));
            }
        }

        // 叶旋：绕主干上升的叶片
        for (int i = 0; i < 40; i++) {
            float h = hash(seed, 6100 + i * 43);
            float cycle = fract(progress * (1.1f + h * 0.5f) + i * 0.6180339f);
            float ang = i * 2.3999631f + cycle * TAU;
            // Leaves spiral outward from 0.8 to 2.4 while they rise to 0.8 of the trunk height.
            float radius = 0.8f + cycle * 1.6f;
            rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, ground + cycle * height * 0.8f,
                    0.05f, 0.015f, 0.035f, ang, cycle * 3f, 0f,
                    i % 4 == 0 ? LEAF_LIGHT : LEAF, Math.round(a * rise * (1f - cycle) * (0.5f + 0.3f * h)));
        }

        // 环生树苗：根梢处冒出的小树
        float sprout = smooth((progress - 0.4f) / 0.2f) * (1f - sink);
        // Multiplying by (1 - sink) shrinks the saplings back into the ground as the tree sinks.
        for (int s = 0; s < 6; s++) {
            // sprout does not change inside the loop, so the whole ring is skipped until it passes
            // 0.01.
            if (sprout <= 0.01f) break;
            float ang = s * TAU / 6f + hash(seed, 6600 + s * 7) * 0.5f;
            // The saplings sit at radius 2.9, inside the 3.4 reach of the full root net.
            float sf = Mth.cos(ang) * 2.9f;
            float sl = Mth.sin(ang) * 2.9f;
            float sh = 0.9f * sprout;
            link(vc, mat, tmp, cx, cy, cz, dx, dz, sf, sl, ground, sf, sl, ground + sh,
                    0.05f, BARK, HEARTWOOD, a);
            // Five leaf blobs ring the stem top at radius 0.16*sprout.
            for (int leaf = 0; leaf < 5; leaf++) {
                float la = leaf * TAU / 5f;
                blob(vc, mat, tmp, cx, cy, cz, dx, dz,
                        sf + Mth.cos(la) * 0.16f * sprout, sl + Mth.sin(la) * 0.16f * sprout, ground + sh + 0.05f,
                        0.07f * sprout, 0.05f * sprout, 0.07f * sprout, leaf % 2 == 0 ? LEAF : LEAF_LIGHT, a);
            }
        }

        // 孢子光点
        for (int i = 0; i < 30; i++) {
            float h = hash(seed, 7100 + i * 37);
            float cycle = fract(progress * (0.7f + h * 0.4f) + i * 0.381966f);
            float ang = i * 2.3999631f;
            float radius = 1.2f + h * 2.2f;
            // Spore alpha is scaled by canopy, so no spores show before the canopy stage.
            blob(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * radius, Mth.sin(ang) * radius, ground + 0.3f + cycle * 4f,
                    0.022f, 0.022f, 0.022f, i % 3 == 0 ? SAP : POLLEN,
                    Math.round(a * canopy * (1f - cycle) * 0.7f));
        }
    }
}
