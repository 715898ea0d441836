/*
 * Draws short blood-themed effects as clusters of small coloured voxel boxes, driven by a
 * normalised time t between 0 and 1. render clamps the caller's ground offset into the shared
 * static GROUND_Y, normalises the facing direction, and dispatches on variant to one of five scene
 * builders. Each builder turns t into staged progress curves with clamp and smooth, then emits
 * geometry through box and beam, which map facing-relative (forward, lateral, height) coordinates
 * to world positions and hand them to WeaponWorldVfxManager. The helpers drop, splash and pool
 * build reusable shapes from box, and hash supplies per-salt pseudo-random values that repeat
 * identically every frame. Every builder and helper reads GROUND_Y, so they depend on render
 * having set it earlier in the same call.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BloodSignatureVfx {
    /**
     * Variant ids checked by render's switch; any value other than 1 to 4, including 0, falls
     * through to the guillotine branch.
     */
    public static final int GUILLOTINE = 0;
    public static final int EDGE = 1;
    public static final int SIPHON = 2;
    public static final int TRANSFUSION = 3;
    public static final int CARNAGE = 4;

    /**
     * Palette of 24-bit RGB values passed as the rgb argument to box and beam; alpha is supplied
     * separately through opaque.
     */
    private static final int CLOT = 0x2B0507;
    private static final int VENOUS = 0x5E0A10;
    private static final int GORE = 0x8E0F16;
    private static final int ARTERY = 0xC2121B;
    private static final int FRESH = 0xE8252C;
    private static final int SPRAY = 0xFF5A52;
    private static final int PLASMA = 0xFFB9A8;
    private static final int IRON = 0x6E7279;
    private static final int IRON_DK = 0x3A3E44;
    private static final int EDGE_LT = 0xD9DEE6;
    private static final int TIMBER = 0x4A3426;
    private static final int TIMBER_LIT = 0x8A6A4C;
    private static final int BONE = 0xE8E0CC;

    /**
     * Lowest alpha that opaque returns for any value it does not drop, so visible boxes are drawn
     * nearly solid.
     */
    private static final int SOLID_FLOOR = 208;

    private BloodSignatureVfx() {}

    // Overwritten on every render call from the caller's ground offset.
    private static float GROUND_Y = -0.86F;
    private static final float SLAB_H = 0.03F;
    private static final float REACH = 7.0F;
    /**
     * Scaled by a per-effect factor in falling parabolas of the form y0 - GRAVITY * k * age * age;
     * for example 11 * 0.085 gives 0.935 units of drop per squared unit of age.
     */
    private static final float GRAVITY = 11.0F;

    /**
     * Quarter-turn step used to place the four fang boxes 90 degrees apart.
     */
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Per-frame entry point; t is the effect's progress, (dx, dz) its horizontal facing, salt
     * seeds hash, and the link arguments are read only by the siphon and transfusion variants.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dx, float dz, int variant, int alpha, int salt,
                              float groundOffset, float linkLen, float linkEndY, boolean linkBroken) {
        // The open interval means t of exactly 0 or 1 draws nothing, and an alpha of 4 or less is
        // skipped before any work.
        if (t <= 0.0F || t >= 1.0F || alpha <= 4) {
            return;
        }
        // Written before dispatch because every builder and helper reads GROUND_Y; an offset of -6
        // is stored as -4, and 0.5 as 0.1.
        GROUND_Y = Mth.clamp(groundOffset, -4.0F, 0.1F);
        // A zero-length facing falls back to (0, 1), so the f and lateral axes in box and beam are
        // always unit length and perpendicular.
        float length = Mth.sqrt(dx * dx + dz * dz);
        if (length < 0.001F) {
            dx = 0.0F;
            dz = 1.0F;
        } else {
            dx /= length;
            dz /= length;
        }
        // Arrow-form switch with no fall-through; only one builder runs per call.
        switch (variant) {
            case EDGE -> renderEdge(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            case SIPHON -> renderSiphon(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt,
                    linkLen, linkEndY, linkBroken);
            case TRANSFUSION -> renderTransfusion(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt,
                    linkLen, linkEndY, linkBroken);
            case CARNAGE -> renderCarnage(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            default -> renderGuillotine(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        }
    }

    /**
     * Guillotine timeline by t: frame rises 0 to 0.10, crossbeam 0.10 to 0.16, blade hoisted 0.16
     * to 0.38, held until 0.50, drops 0.50 to 0.555, blood bursts 0.555 to 0.62, a sheet of blood
     * rises 0.62 to 0.82, and the whole frame sinks from 0.82 to 1.
     */
    private static void renderGuillotine(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                         float cx, float cy, float cz, float t,
                                         float dx, float dz, int alpha, int salt) {
        // Fades in over the first 3% of t; at t = 0.015, smooth(0.5) = 0.5 gives half of alpha.
        // The same ramp opens every variant.
        int a = Math.round(alpha * smooth(t / 0.03F));
        if (a <= 4) {
            return;
        }
        float plant = smooth(t / 0.10F);
        float lintel = smooth((t - 0.10F) / 0.06F);
        float hoist = clamp((t - 0.16F) / 0.22F);
        float fall = smooth((t - 0.50F) / 0.055F);
        float bite = smooth((t - 0.555F) / 0.065F);
        float sheet = clamp((t - 0.62F) / 0.20F);
        float sink = smooth((t - 0.82F) / 0.18F);
        // Quantises t into 30 steps so the held blade's jitter changes only 30 times over the
        // effect instead of every frame.
        int strobe = (int) (t * 30.0F);

        float topY = 3.05F;
        float neckY = 1.35F;
        float bladeY;
        // bladeY is a height above ground; it becomes world height only when added to GROUND_Y
        // below.
        if (t < 0.16F) {
            bladeY = neckY;
        } else if (hoist < 1.0F) {
            // Blade is hoisted in five ratchet steps.
            float steps = hoist * 5.0F;
            // done counts finished ratchet steps, and inner eases within the current step over its
            // first 62% and then holds. For hoist = 0.5: steps = 2.5, done = 2, inner =
            // smooth(0.806) ≈ 0.90, so bladeY ≈ 1.35 + 1.7 * 2.90 / 5 ≈ 2.34.
            int done = (int) steps;
            float inner = smooth((steps - done) / 0.62F);
            bladeY = neckY + (topY - neckY) * ((done + inner) / 5.0F);
        } else if (t < 0.50F) {
            // Hash-driven jitter of up to ±0.008 while the blade is held at the top.
            bladeY = topY + (hash(salt + 3, strobe) - 0.5F) * 0.016F;
        } else {
            // Eases from the top down to 0.22 above ground; fall reaches 1 at t = 0.555, when the
            // bite stage begins.
            bladeY = topY - (topY - 0.22F) * fall;
        }
        // Sinks the frame up to 5.4 units in the last 18% of t; the post and band loops skip any
        // piece that has dropped more than 0.30 below ground.
        float structureDrop = sink * 5.4F;

        // Overshoot that adds up to 8% height at t = 0.05 and returns to exactly 1 at t = 0.10, so
        // the posts spring slightly past their final 4.6 height.
        float over = 1.0F + 0.08F * Mth.sin(clamp(t / 0.10F) * (float) Math.PI);
        float h = 4.6F * plant * over;
        if (h > 0.02F) {
            // Two uprights at lateral ±0.98; side flips the inner iron strip toward the centre,
            // since lat - side * 0.108 moves inward for both signs.
            for (int side = -1; side <= 1; side += 2) {
                float lat = side * 0.98F;
                int segs = 13;
                for (int i = 0; i < segs; i++) {
                    float u = (i + 0.5F) / segs;
                    float yy = GROUND_Y + u * h - structureDrop;
                    if (yy < GROUND_Y - 0.30F) {
                        continue;
                    }
                    // Three layers per segment: timber body, a lighter face pushed 0.112 toward
                    // -f, and a dark iron strip on the inner side.
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, yy, 0.115F, h / segs * 0.52F, 0.115F, TIMBER, opaque(a * 0.95F));
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, -0.112F, lat, yy, 0.020F, h / segs * 0.50F, 0.118F, TIMBER_LIT, opaque(a * 0.85F));
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat - side * 0.108F, yy, 0.030F, h / segs * 0.50F, 0.022F, IRON_DK, opaque(a * 0.80F));
                }
                // Iron bands at 22%, 52% and 82% of the current post height.
                for (int k = 0; k < 3; k++) {
                    float yy = GROUND_Y + h * (0.22F + 0.30F * k) - structureDrop;
                    if (yy < GROUND_Y - 0.30F) {
                        continue;
                    }
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, yy, 0.132F, 0.042F, 0.132F, IRON, opaque(a * 0.90F));
                }
            }
            // Splinters thrown outward while the frame plants; burst peaks at t = 0.07 and is near
            // zero past t = 0.14, where opaque turns the tiny alpha into 0 and box skips the
            // piece.
            if (t < 0.22F) {
                float burst = Mth.sin(clamp(t / 0.14F) * (float) Math.PI);
                for (int i = 0; i < 14; i++) {
                    float h1 = hash(salt + 11, i * 29);
                    float h2 = hash(salt + 12, i * 31);
                    float ang = h1 * (float) (Math.PI * 2.0);
                    float rr = (0.85F + 0.9F * h2) * burst;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr,
                            GROUND_Y + 0.04F + burst * 0.3F * h2, 0.04F, 0.04F, 0.04F, TIMBER,
                            opaque(a * 0.55F * burst));
                }
            }
        }
        // Crossbeam at 4.6 above ground; w feeds the third half-extent, so the beam widens as
        // lintel grows from 0 to 1.18.
        if (lintel > 0.001F) {
            float yy = GROUND_Y + 4.6F - structureDrop;
            float w = 1.18F * lintel;
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, yy, 0.135F, 0.115F, w, TIMBER, opaque(a));
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, yy + 0.108F, 0.14F, 0.026F, w * 0.96F, IRON, opaque(a * 0.85F));
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, -0.132F, 0.0F, yy, 0.020F, 0.112F, w * 0.98F, TIMBER_LIT, opaque(a * 0.85F));
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, yy - 0.16F, 0.055F, 0.09F, 0.09F, IRON_DK, opaque(a * 0.90F));
        }

        // Chain from under the crossbeam down to the blade's crown, hidden after t = 0.52 once the
        // blade has dropped. With the blade at neck height 1.35, the span is 4.42 - 2.77 = 1.65,
        // giving 9 links.
        if (lintel > 0.40F && t < 0.52F) {
            float top = GROUND_Y + 4.42F - structureDrop;
            float bottom = GROUND_Y + bladeY + 1.42F;
            // Math.max keeps at least one link when the blade top is at or above the chain's
            // anchor and the span is zero or negative.
            int links = Math.max(1, (int) ((top - bottom) / 0.17F));
            for (int i = 0; i < links; i++) {
                float u = (i + 0.5F) / links;
                float yy = bottom + (top - bottom) * u;
                // Alternate links swap their two horizontal half-extents, so adjacent links sit at
                // right angles.
                boolean flat = (i & 1) == 0;
                beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, yy,
                        flat ? 0.052F : 0.022F, 0.062F, flat ? 0.022F : 0.052F, IRON, opaque(a * 0.88F));
            }
        }

        // The plant test lets the blade appear slightly before t reaches 0.14, once the frame is
        // nearly planted.
        if (t > 0.14F || plant > 0.9F) {
            float by = GROUND_Y + bladeY;
            int cols = 24;
            float halfW = 0.86F;
            float bevel = 0.62F;
            float bodyH = 0.46F;
            // The blade is 24 beam columns across lateral ±0.86; low rises linearly with u to make
            // the slanted cutting edge while high stays fixed. At u = 0.5: low = by + 0.31, high =
            // by + 1.08, so the column is centred at by + 0.695 with half-height 0.385.
            for (int i = 0; i < cols; i++) {
                float u = (i + 0.5F) / cols;
                float lat = -halfW + 2.0F * halfW * u;
                // The lower edge carries a bright strip at low + 0.018, which follows the slant
                // across the blade.
                float low = by + bevel * u;
                float high = by + bevel + bodyH;
                float mid = (low + high) * 0.5F;
                float hh = (high - low) * 0.5F;
                if (hh <= 0.004F) {
                    continue;
                }
                beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, mid, 0.058F, hh, halfW / cols, IRON, opaque(a));
                beam(vc, mat, tmp, cx, cy, cz, dx, dz, -0.05F, lat, mid, 0.016F, hh * 0.92F, halfW / cols * 0.90F, IRON_DK, opaque(a * 0.85F));
                beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, low + 0.018F, 0.062F, 0.018F, halfW / cols, EDGE_LT, opaque(a));
                // After the bite starts, about 45% of columns, chosen by hash, get a blood streak
                // of random length on the blade face.
                if (bite > 0.02F && hash(salt + 21, i * 17) < 0.45F) {
                    float sm = 0.10F + 0.30F * hash(salt + 22, i * 19);
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.058F, lat, low + 0.10F + sm * 0.5F, 0.012F, sm * 0.5F, halfW / cols * 0.7F, VENOUS, opaque(a * 0.90F));
                }
            }
            // Weight block and cap above the blade's top edge, both narrower than the blade.
            float crown = by + bevel + bodyH;
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, crown + 0.15F, 0.082F, 0.15F, halfW * 0.72F, IRON_DK, opaque(a));
            beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, crown + 0.31F, 0.088F, 0.022F, halfW * 0.70F, IRON, opaque(a * 0.9F));

            // Motion-blur ghosts above the falling blade, spaced 0.52 apart and closing in as fall
            // nears 1; ghosts above the hoist height are skipped.
            if (t >= 0.50F && fall < 1.0F) {
                for (int k = 1; k <= 3; k++) {
                    float lag = by + k * 0.52F * (1.0F - fall);
                    if (lag > GROUND_Y + 3.05F) {
                        continue;
                    }
                    beam(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, lag, 0.040F, 0.030F, halfW * (1.0F - k * 0.18F), EDGE_LT, opaque(a * (0.42F - k * 0.10F)));
                }
            }
        }

        // A single drip from the hoisted blade between t = 0.40 and 0.52; it falls 0.935 * age²
        // from 3.05 above ground, so at age 1 it is still about 2.1 above ground.
        if (t > 0.40F && t < 0.52F) {
            float age = (t - 0.40F) / 0.12F;
            float y0 = GROUND_Y + 3.05F;
            float yy = y0 - GRAVITY * 0.085F * age * age;
            if (yy > GROUND_Y + 0.02F) {
                drop(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, -0.52F, yy, 0.044F, a);
            } else {
                splash(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, -0.52F,
                        clamp((age - 0.55F) / 0.45F), 0.55F, a, salt + 31);
            }
        }

        // Bite stage: a thinning ground ring expanding from 0.30 to 2.65, then 22 jets thrown from
        // neck height.
        if (bite > 0.001F) {
            float rr = 0.30F + 2.35F * smooth(bite);
            int pts = 30;
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * (float) (Math.PI * 2.0);
                float wob = 1.0F + 0.14F * Mth.sin(ang * 3.0F + salt * 0.01F);
                float thin = 1.0F - bite * 0.55F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * wob, Mth.sin(ang) * rr * wob,
                        GROUND_Y + 0.012F, 0.075F * thin, 0.030F, 0.075F * thin, ARTERY, opaque(a * 0.88F));
            }
            int jets = 22;
            for (int i = 0; i < jets; i++) {
                float h1 = hash(salt + 41, i * 23);
                float h2 = hash(salt + 42, i * 29);
                // Even jets aim within ±1.3 rad of the facing and odd jets within ±1.3 rad of the
                // opposite direction, because ang feeds cos for f and sin for lateral.
                float ang = (h1 - 0.5F) * 2.6F + (i % 2 == 0 ? 0.0F : (float) Math.PI);
                float speed = 1.6F + 2.6F * h2;
                float age = bite;
                float d = speed * age;
                // Arc from height 1.35 with a 0.25 upward push and 0.605 * age² fall; at age 1 the
                // jet is about 1.0 above ground.
                float yy = GROUND_Y + 1.35F - GRAVITY * 0.055F * age * age + 0.25F * age;
                if (yy < GROUND_Y + 0.03F) {
                    continue;
                }
                float sz = 0.052F * (1.0F - 0.45F * age);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * d, Mth.sin(ang) * d, yy,
                        sz, sz, sz, i % 3 == 0 ? FRESH : ARTERY, opaque(a));
            }
        }

        // Sheet stage: 19 columns across lateral ±0.99 rise and fall as a sine of phase, coloured
        // from GORE at the base to SPRAY at the tip.
        if (sheet > 0.001F) {
            int cols = 19;
            for (int i = 0; i < cols; i++) {
                float u = (i + 0.5F) / cols;
                float lat = (u - 0.5F) * 2.1F;
                // Edge columns lag behind the centre by up to 0.275 of phase, so the sheet rises
                // from the middle outward.
                float phase = clamp(sheet * 1.35F - Math.abs(u - 0.5F) * 0.55F);
                if (phase <= 0.0F) {
                    continue;
                }
                // Peak height is 1.45 at the centre and about 0.64 at the outermost columns.
                float rise = Mth.sin(phase * (float) Math.PI) * (1.45F - 0.85F * Math.abs(u - 0.5F) * 2.0F);
                if (rise <= 0.02F) {
                    continue;
                }
                int segs = 7;
                for (int k = 0; k < segs; k++) {
                    float v = (k + 0.5F) / segs;
                    float yy = GROUND_Y + 0.06F + rise * v;
                    // Upper segments lean toward +f quadratically, up to 0.42 * rise at the top.
                    float lean = 0.42F * rise * v * v;
                    int rgb = v > 0.80F ? SPRAY : (v > 0.45F ? ARTERY : GORE);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, lean, lat, yy, 0.038F, rise / segs * 0.56F, 0.062F, rgb, opaque(a * 0.95F));
                }
                // In the second half of each column's rise a drop falls from its tip, drifting
                // further forward as it ages.
                if (phase > 0.55F) {
                    float age = (phase - 0.55F) / 0.45F;
                    float yy = GROUND_Y + 0.06F + rise - 0.55F * age * age;
                    if (yy > GROUND_Y + 0.04F) {
                        drop(vc, mat, tmp, cx, cy, cz, dx, dz, 0.42F * rise + 0.50F * age, lat, yy, 0.034F, a);
                    }
                }
            }
        }

        // Pool under the frame grows to radius 1.65 between t = 0.56 and 0.82, then shrinks to 25%
        // as the frame sinks.
        if (bite > 0.10F) {
            pool(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F,
                    1.65F * smooth(clamp((t - 0.56F) / 0.26F)) * (1.0F - sink * 0.75F), a, salt + 51);
        }
    }

    /**
     * Edge timeline: the cut is traced 0 to 0.08, gapes open 0.08 to 0.22, closes from 0.85 to 1;
     * runnels, falling drops and a pool fill the middle.
     */
    private static void renderEdge(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t,
                                   float dx, float dz, int alpha, int salt) {
        int a = Math.round(alpha * smooth(t / 0.03F));
        if (a <= 4) {
            return;
        }
        // gape is open scaled down by shut, so the wound narrows back to its 0.012 base width by
        // the end.
        float trace = smooth(t / 0.08F);
        float open = smooth((t - 0.08F) / 0.14F);
        float shut = smooth((t - 0.85F) / 0.15F);
        float gape = open * (1.0F - shut);
        float woundY = 0.95F;
        float tilt = 0.52F;
        float span = 1.25F;

        int segs = 21;
        for (int i = 0; i < segs; i++) {
            float u = (i + 0.5F) / segs;
            // along runs -1 to 1 over the cut; the wound spans lateral ±1.25 and tilts from 0.69
            // to 1.21 in height.
            float along = (u - 0.5F) * 2.0F;
            float lat = along * span;
            float yy = woundY + along * tilt * 0.5F;
            // The cut is revealed from the centre outward; with trace = 1 even the end segment at
            // |along| ≈ 0.95 reaches reveal 1.
            float reveal = clamp((trace - Math.abs(along) * 0.35F) * 1.6F);
            if (reveal <= 0.0F) {
                continue;
            }
            // lens makes the gap widest at the middle: fully open, the centre half-gap is 0.157
            // while the end segments reach about 0.056.
            float lens = Mth.sqrt(Math.max(0.0F, 1.0F - along * along));
            float w = 0.012F + 0.145F * lens * gape;
            // The dark inner fill is drawn only where the gap is wider than 0.035.
            if (w > 0.035F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.055F, lat, yy, 0.030F, w, 0.064F, CLOT, opaque(a));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.070F, lat, yy, 0.016F, w * 0.62F, 0.052F, VENOUS, opaque(a * 0.95F));
            }
            // Upper lip FRESH and lower lip ARTERY, placed at ±w around the cut line; reveal
            // scales their alpha, so opaque hides a lip until reveal * a exceeds 10.
            for (int s = -1; s <= 1; s += 2) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.082F, lat, yy + s * w, 0.022F, 0.020F, 0.062F,
                        s > 0 ? FRESH : ARTERY, opaque(a * reveal));
            }
            // Once the wound is over 30% open, about 55% of segments carry a bead just below the
            // lower lip.
            if (gape > 0.30F && hash(salt + 61, i * 13) < 0.55F) {
                float bead = 0.016F + 0.018F * hash(salt + 62, i * 17);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.092F, lat, yy - w - 0.014F, bead, bead, bead, ARTERY, opaque(a));
            }
        }

        // Seven runnels spaced along the cut, each starting at t between 0.22 and 0.36 and growing
        // at a hash-chosen rate toward the ground.
        int runnels = 7;
        for (int i = 0; i < runnels; i++) {
            float h1 = hash(salt + 71, i * 23);
            float h2 = hash(salt + 72, i * 29);
            float h3 = hash(salt + 73, i * 31);
            float along = (i + 0.5F) / runnels * 2.0F - 1.0F;
            float lat = along * span * 0.88F + (h1 - 0.5F) * 0.10F;
            float top = woundY + along * tilt * 0.5F - 0.04F;
            float start = 0.22F + h1 * 0.14F;
            float speed = 0.55F + 0.75F * h2;
            // Growth rate is speed * 2.2 per unit of t, so runnels take roughly 0.35 to 0.83 of t
            // to reach full length.
            float grow = clamp((t - start) * speed * 2.2F);
            if (grow <= 0.0F) {
                continue;
            }
            // Full length reaches from the wound down to the ground and retracts to 10% as the
            // wound closes.
            float len = (top - GROUND_Y) * grow * (1.0F - shut * 0.9F);
            if (len <= 0.02F) {
                continue;
            }
            // One segment per 0.085 of length, at least two.
            int segs1 = Math.max(2, (int) (len / 0.085F));
            for (int k = 0; k < segs1; k++) {
                float v = (k + 0.5F) / segs1;
                float yy = top - len * v;
                // Sideways wiggle of up to 0.028 that shrinks toward the lower end.
                float wig = Mth.sin(v * 7.0F + h3 * 6.28F) * 0.028F * (1.0F - v * 0.4F);
                float w = (0.026F - 0.011F * v) * (0.8F + 0.4F * h2);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.086F, lat + wig, yy, 0.016F, len / segs1 * 0.56F, w,
                        v < 0.25F ? ARTERY : (v < 0.7F ? GORE : VENOUS), opaque(a * 0.95F));
            }
            // Bead size cycles 2.6 times as grow goes from 0 to 1; with grow 0.5 and h3 0.2, swell
            // = fract(1.5) = 0.5, giving bead ≈ 0.031.
            float swell = fract(grow * 2.6F + h3);
            float bead = 0.018F + 0.026F * swell;
            float by = top - len;
            // The bead and its highlight are drawn only while the runnel's tip is above ground.
            if (by > GROUND_Y + 0.03F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.088F, lat, by, bead * 0.8F, bead, bead, ARTERY, opaque(a));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.096F, lat, by + bead * 0.5F, bead * 0.34F, bead * 0.30F, bead * 0.34F, PLASMA, opaque(a * 0.9F));
            }
        }

        // Sixteen drops, born between t = 0.30 and 0.82, each living 1.6 units of age, each unit
        // 0.26 of t.
        int drops = 16;
        for (int i = 0; i < drops; i++) {
            float h1 = hash(salt + 81, i * 19);
            float h2 = hash(salt + 82, i * 23);
            // A larger h1 means a later birth and a lower start, since y0 runs from 0.70 down to
            // 0.20.
            float born = 0.30F + h1 * 0.52F;
            float age = (t - born) / 0.26F;
            if (age <= 0.0F || age >= 1.6F) {
                continue;
            }
            float lat = (h2 - 0.5F) * span * 1.7F;
            float y0 = 0.70F - h1 * 0.5F;
            float yy = y0 - GRAVITY * 0.085F * age * age;
            if (yy > GROUND_Y + 0.03F) {
                drop(vc, mat, tmp, cx, cy, cz, dx, dz, 0.088F, lat, yy, 0.026F + 0.012F * h2, a);
            } else {
                // hit is the age since landing, normalised over 0.35. With y0 = 0.70 and GROUND_Y
                // = -0.86, landing comes at age √(1.56 / 0.935) ≈ 1.29, and the age limit of 1.6
                // cuts the splash off near hit 0.88.
                float hit = clamp((age - Mth.sqrt((y0 - GROUND_Y) / (GRAVITY * 0.085F))) / 0.35F);
                if (hit > 0.0F && hit < 1.0F) {
                    splash(vc, mat, tmp, cx, cy, cz, dx, dz, 0.088F, lat, hit, 0.42F, a, salt + 91 + i);
                }
            }
        }

        // Pool just ahead of the wound growing to radius 1.15 between t = 0.25 and 0.70, then
        // shrinking by up to 70% as the wound closes.
        float grow = smooth(clamp((t - 0.25F) / 0.45F));
        float r = 1.15F * grow * (1.0F - shut * 0.7F);
        if (r > 0.04F) {
            pool(vc, mat, tmp, cx, cy, cz, dx, dz, 0.16F, 0.0F, r, a, salt + 101);
        }
    }

    /**
     * Siphon timeline: fangs bite 0 to 0.08, the tube grows from the mouth 0.08 to 0.20, six
     * pulses run toward the cup from 0.20, the tube thins 0.80 to 0.90, and it snaps from 0.90 on,
     * or at once if linkBroken.
     */
    private static void renderSiphon(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float cx, float cy, float cz, float t,
                                     float dx, float dz, int alpha, int salt,
                                     float linkLen, float linkEndY, boolean linkBroken) {
        int a = Math.round(alpha * smooth(t / 0.03F));
        if (a <= 4) {
            return;
        }
        float bite = smooth(t / 0.08F);
        float build = smooth((t - 0.08F) / 0.12F);
        float drain = clamp((t - 0.20F) / 0.60F);
        float slack = clamp((t - 0.80F) / 0.10F);
        // With linkBroken, snap is 1 at every t, so every tube segment fails the u < snap test and
        // the fang ring is skipped; only the cup, drips and snap debris remain.
        float snap = Math.max(clamp((t - 0.90F) / 0.10F), linkBroken ? 1.0F : 0.0F);

        float reach = linkLen;
        float mouthY = 0.12F;
        float handY = linkEndY;
        // Arch height grows with link length, e.g. reach 4 gives 0.64, and flattens by 30% as
        // draining completes.
        float arch = (0.30F + 0.085F * reach) * (1.0F - 0.30F * drain);

        // Each of the six pulses adds to the cup once it has landed.
        float poured = 0.0F;
        // Pulse b launches at 0.20 + 0.098b and lands 0.30 later; its landing is counted in over
        // 0.05. At t = 0.95 five pulses have landed and fill = 5/6.
        for (int b = 0; b < 6; b++) {
            float launch = 0.20F + b * 0.098F;
            poured += smooth((t - launch - 0.30F) / 0.050F);
        }
        // Math.min caps fill at 1 even if rounding in smooth pushes the sum above 6.
        float fill = Math.min(1.0F, poured / 6.0F);

        // Two rings of ten boxes around the mouth, radius 0.26 and 0.19 when fully set, shrinking
        // away as snap grows.
        if (bite > 0.001F && snap < 0.85F) {
            float set = smooth(bite) * (1.0F - snap);
            for (int ring = 0; ring < 2; ring++) {
                float rr = (0.26F - ring * 0.070F) * set;
                float ff = 0.020F - ring * 0.10F;
                int pts = 10;
                for (int k = 0; k < pts; k++) {
                    float ang = (k + 0.5F) / pts * (float) (Math.PI * 2.0);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            ff, Mth.cos(ang) * rr, mouthY + Mth.sin(ang) * rr, 0.042F, 0.048F, 0.048F,
                            ring == 0 ? IRON_DK : IRON, opaque(a * 0.95F));
                }
            }
            // Four bone fangs 90 degrees apart, offset by 0.42 rad, plunge from f = 0.16 to 0.03
            // as set rises; each gains a red tip once set passes 0.60.
            for (int i = 0; i < 4; i++) {
                float ang = i * HALF_PI + 0.42F;
                float lat = Mth.cos(ang) * 0.30F * set;
                float yy = mouthY + Mth.sin(ang) * 0.30F * set;
                float plunge = 0.16F - 0.13F * set;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        plunge + 0.110F, lat * 1.3F, yy + Mth.sin(ang) * 0.09F, 0.11F, 0.040F, 0.040F, BONE, opaque(a * 0.95F));
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        plunge, lat * 1.05F, yy, 0.048F, 0.046F, 0.046F, BONE, opaque(a));
                if (set > 0.60F) {
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            plunge - 0.020F, lat * 1.1F, yy - 0.060F, 0.018F, 0.034F, 0.018F, ARTERY, opaque(a));
                }
            }
        }

        // At least 30 segments, or about 9 per unit of length; reach 5 gives 45 segments of length
        // 0.111.
        int segs = Math.max(30, Math.round(9.0F * reach));
        float segLen = reach / segs;
        for (int i = 0; i < segs; i++) {
            float u = (i + 0.5F) / segs;
            // u > build hides the part not yet grown from the mouth, and u < snap eats the tube
            // from the mouth end as it snaps.
            if (u > build || u < snap) {
                continue;
            }
            // f runs from 0 at the mouth to -reach + 0.22 at the cup, so the tube extends opposite
            // the facing direction.
            float f = u * (-reach + 0.22F);
            // Height is a straight line from mouth to handY plus a sine arch that peaks at
            // mid-length.
            float yy = mouthY + (handY - mouthY) * u + Mth.sin(u * (float) Math.PI) * arch;
            // The last 10% blends toward handY + 0.22, so the tube ends at u = 1 just under the
            // cup's lip at handY + 0.26.
            if (u > 0.90F) {
                float k = smooth((u - 0.90F) / 0.10F);
                yy += (handY + 0.22F - yy) * k;
            }
            // Lateral whip near the torn end during the snap, shrinking to nothing as snap reaches
            // 1.
            float whip = snap > 0.001F && u < snap + 0.16F
                    ? Mth.sin((t - 0.90F) * 34.0F) * 0.30F * (1.0F - snap) : 0.0F;
            float bulge = 0.0F;
            // Each travelling pulse adds a triangular bump 0.075 wide at its eased position. A
            // pulse at 0.50 and a segment at 0.53 give bulge 0.6, radius (0.085 + 0.045) * thin,
            // FRESH body and a SPRAY highlight.
            for (int b = 0; b < 6; b++) {
                float launch = 0.20F + b * 0.098F;
                float travel = (t - launch) / 0.30F;
                if (travel <= 0.0F || travel >= 1.0F) {
                    continue;
                }
                float pos = smooth(travel);
                float d = Math.abs(u - pos);
                if (d < 0.075F) {
                    bulge += (1.0F - d / 0.075F);
                }
            }
            bulge = Math.min(1.0F, bulge);
            // Three stacked boxes per segment: body, a thinner ARTERY band above and a CLOT band
            // below, all thinned by up to 30% during slack.
            float thin = 1.0F - 0.30F * slack;
            float r = (0.085F + 0.075F * bulge) * thin;
            int body = bulge > 0.30F ? FRESH : GORE;
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f, whip, yy + whip * 0.4F, segLen * 0.62F, r, r, body, opaque(a * 0.96F));
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f, whip, yy + whip * 0.4F + r * 0.8F, segLen * 0.58F, r * 0.30F, r * 0.52F, ARTERY, opaque(a * 0.85F));
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f, whip, yy + whip * 0.4F - r * 0.82F, segLen * 0.58F, r * 0.26F, r * 0.50F, CLOT, opaque(a * 0.80F));

            // Dark bands cover 14% of each cycle and drift from the mouth toward the cup, because
            // holding band fixed makes u grow with t at 3.1 / (2.35 * reach) per unit of t.
            float band = u * reach * 2.35F - t * 3.1F;
            float frac = band - Mth.floor(band);
            if (frac < 0.14F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f, whip, yy + whip * 0.4F,
                        segLen * 0.80F, r * 1.30F, r * 1.30F, CLOT, opaque(a * 0.95F));
            }

            if (bulge > 0.55F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f, whip, yy + whip * 0.4F + r * 1.05F,
                        segLen * 0.46F, 0.014F, r * 1.30F, SPRAY, opaque(a));
            }
        }

        // The cup scales in between t = 0.16 and 0.22 at the far end, built from a ring of feet, a
        // stem, six flaring wall rings and a floor disc.
        float born = smooth((t - 0.16F) / 0.06F);
        if (born > 0.01F) {
            float cf = -reach + 0.22F;
            float base = handY - 0.20F;
            float lip = handY + 0.26F;
            float sc = born;
            for (int k = 0; k < 8; k++) {
                float ang = (k + 0.5F) / 8.0F * (float) (Math.PI * 2.0);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        cf + Mth.cos(ang) * 0.18F * sc, Mth.sin(ang) * 0.18F * sc, base - 0.32F,
                        0.050F, 0.032F, 0.050F, IRON_DK, opaque(a * 0.90F));
            }
            box(vc, mat, tmp, cx, cy, cz, dx, dz, cf, 0.0F, base - 0.16F, 0.040F, 0.090F, 0.040F, IRON, opaque(a * 0.92F));
            // Wall rings widen from radius 0.19 to 0.35, each with one more box than the ring
            // below and rotated by 0.21 rad, with a light rim and a dark bottom ring.
            int walls = 6;
            for (int ring = 0; ring < walls; ring++) {
                float v = ring / (walls - 1.0F);
                float rr = (0.19F + 0.16F * v) * sc;
                float yy = base + (lip - base) * v;
                int pts = 12 + ring;
                for (int k = 0; k < pts; k++) {
                    float ang = (k + 0.5F) / pts * (float) (Math.PI * 2.0) + ring * 0.21F;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            cf + Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy, 0.046F, 0.042F, 0.046F,
                            ring == walls - 1 ? EDGE_LT : (ring == 0 ? IRON_DK : IRON), opaque(a * 0.95F));
                }
            }
            for (int k = 0; k < 7; k++) {
                float ang = (k + 0.5F) / 7.0F * (float) (Math.PI * 2.0);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        cf + Mth.cos(ang) * 0.09F * sc, Mth.sin(ang) * 0.09F * sc, base - 0.02F, 0.055F, 0.030F, 0.055F, IRON_DK, opaque(a * 0.95F));
            }
            // Liquid level runs from 14% to 92% of the wall height; fill 0.5 gives lv 0.53, a
            // depth of about 0.244 and five layers.
            if (fill > 0.01F) {
                float lv = 0.14F + 0.78F * fill;
                float top = base + (lip - base) * lv;
                // Layers are about 0.045 apart, at least three; each layer's radius follows the
                // wall's flare at 84% of the wall radius.
                int layers = Math.max(3, Math.round((top - base) / 0.045F));
                for (int ly = 0; ly < layers; ly++) {
                    float v = (ly + 0.5F) / layers;
                    float yy = base + (top - base) * v + 0.02F;
                    float prof = (yy - base) / Math.max(0.05F, lip - base);
                    float rr = (0.17F + 0.14F * prof) * sc;
                    boolean surface = ly == layers - 1;
                    int pts = surface ? 12 : 9;
                    for (int k = 0; k < pts; k++) {
                        float ang = (k + 0.5F) / pts * (float) (Math.PI * 2.0) + ly * 0.7F;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz,
                                cf + Mth.cos(ang) * rr * 0.84F, Mth.sin(ang) * rr * 0.84F, yy,
                                0.066F, 0.034F, 0.066F, surface ? SPRAY : (v > 0.5F ? FRESH : GORE), opaque(a * 0.95F));
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, cf, 0.0F, yy, 0.075F, 0.034F, 0.075F,
                            surface ? ARTERY : VENOUS, opaque(a * 0.95F));
                }
            }
            // Each landing throws four drops from the lip over the next 0.05 of t, flying outward
            // from 0.10 to 0.32 on a short arc and fading as they go.
            for (int b = 0; b < 6; b++) {
                float land = 0.20F + b * 0.098F + 0.30F;
                float age = (t - land) / 0.050F;
                if (age <= 0.0F || age >= 1.0F) {
                    continue;
                }
                for (int k = 0; k < 4; k++) {
                    float h1 = hash(salt + 211 + b, k * 13);
                    float ang = h1 * (float) (Math.PI * 2.0);
                    float d = 0.10F + 0.22F * age;
                    drop(vc, mat, tmp, cx, cy, cz, dx, dz,
                            cf + Mth.cos(ang) * d, Mth.sin(ang) * d,
                            lip + 0.30F * age - 0.65999997F * age * age, 0.026F,
                            Math.round(a * (1.0F - age)));
                }
            }
        }

        // Four drops loop below the mouth 3.1 times per unit of t, each offset by a hash phase,
        // above a pool that grows from radius 0.22 to 0.68.
        if (drain > 0.02F) {
            for (int k = 0; k < 4; k++) {
                float h1 = hash(salt + 331, k * 17);
                // cycle is never negative while t and h1 are positive, so each drop restarts at
                // mouth height every 1/3.1 of t.
                float cycle = (t * 3.1F + h1) % 1.0F;
                float fall = cycle;
                float yy = mouthY - 0.10F - GRAVITY * 0.055F * fall * fall;
                if (yy < GROUND_Y + 0.05F) {
                    continue;
                }
                drop(vc, mat, tmp, cx, cy, cz, dx, dz, 0.06F + (h1 - 0.5F) * 0.12F,
                        (hash(salt + 332, k) - 0.5F) * 0.26F, yy, 0.026F, Math.round(a * 0.85F));
            }
            // The pool is drawn at 80% of the alpha.
            float r = 0.22F + 0.46F * smooth(drain);
            pool(vc, mat, tmp, cx, cy, cz, dx, dz, 0.05F, 0.0F, r, Math.round(a * 0.80F), salt + 341);
        }

        // Snap debris: the four fangs fly outward and fall as they fade, and nine drops spray
        // backward and sideways.
        if (snap > 0.001F) {
            for (int i = 0; i < 4; i++) {
                float ang = i * HALF_PI + 0.42F;
                float d = 0.30F + 1.1F * snap;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.10F + 0.50F * snap,
                        Mth.cos(ang) * d, mouthY + Mth.sin(ang) * d * 0.6F - GRAVITY * 0.040F * snap * snap,
                        0.080F, 0.038F, 0.038F, BONE, opaque(a * (1.0F - snap)));
            }
            for (int k = 0; k < 9; k++) {
                float h1 = hash(salt + 351, k * 23);
                float h2 = hash(salt + 352, k * 29);
                float d = (0.30F + 1.5F * h1) * snap;
                drop(vc, mat, tmp, cx, cy, cz, dx, dz, 0.05F - d * 0.5F, (h2 - 0.5F) * 1.8F * snap,
                        mouthY + 0.40F * snap - GRAVITY * 0.070F * snap * snap, 0.028F,
                        Math.round(a * (1.0F - snap * 0.8F)));
            }
        }
    }

    /**
     * Transfusion timeline: particles gather into a heart between 0 and 0.12, seven beats run from
     * 0.16 to about 0.85, and the heart fades from 0.80 to 0.92, or at once if linkBroken.
     */
    private static void renderTransfusion(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                          float cx, float cy, float cz, float t,
                                          float dx, float dz, int alpha, int salt,
                                          float linkLen, float linkEndY, boolean linkBroken) {
        int a = Math.round(alpha * smooth(t / 0.03F));
        if (a <= 4) {
            return;
        }
        // gather ramps the heart in over the first 12% of t.
        float gather = smooth(t / 0.12F);
        // fade is forced to 1 when the link is broken, which drops the heart to 45% size and
        // starts the falling drops and pool.
        float fade = Math.max(smooth((t - 0.80F) / 0.12F), linkBroken ? 1.0F : 0.0F);

        // The heart floats halfway along the link, opposite the facing, at height 1.60.
        float heartF = -linkLen * 0.5F;
        float heartY = 1.60F;
        float scale = 1.45F * gather * (1.0F - fade * 0.55F);

        // Seven beats, each a "lub" followed by a weaker "dub".
        float contract = 0.0F;
        int beatIndex = -1;
        float beatAge = 0.0F;
        // Only the beat whose window contains t sets contract; at a shared boundary the later beat
        // wins, since the loop runs in order.
        for (int b = 0; b < 7; b++) {
            float at = 0.16F + b * 0.098F;
            float age = (t - at) / 0.098F;
            if (age < 0.0F || age > 1.0F) {
                continue;
            }
            beatIndex = b;
            beatAge = age;

            // Beats strengthen from amplitude 0.100 to 0.185. For beat 0 at age 0.11, lub = 1 and
            // contract = 0.10, so the heart is drawn at 90% scale.
            float amp = 0.100F + 0.085F * (b / 6.0F);
            float lub = Mth.sin(clamp(age / 0.22F) * (float) Math.PI);
            // The weaker second pulse starts at age 0.30 and peaks at 62% strength near age 0.42.
            float dub = age > 0.30F ? Mth.sin(clamp((age - 0.30F) / 0.24F) * (float) Math.PI) * 0.62F : 0.0F;
            contract = amp * Math.max(lub, dub);
        }
        float beat = 1.0F - contract;

        // During gathering, 20 particles spiral in and rise from 0.4 above ground to heart height,
        // each delayed by its hash; they vanish once gather reaches 1.
        if (gather < 1.0F) {
            for (int i = 0; i < 20; i++) {
                float h1 = hash(salt + 121, i * 17);
                float h2 = hash(salt + 122, i * 19);
                float u = clamp(gather * 1.4F - h1 * 0.4F);
                if (u <= 0.0F) {
                    continue;
                }
                float ang = h2 * (float) (Math.PI * 2.0);
                float rr = (1.5F - 1.4F * u) * (0.5F + h1);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        heartF * u + Mth.cos(ang) * rr, Mth.sin(ang) * rr,
                        GROUND_Y + 0.4F + (heartY - GROUND_Y - 0.4F) * u, 0.030F, 0.030F, 0.030F,
                        ARTERY, opaque(a * (1.0F - u * 0.3F)));
            }
        }

        if (scale > 0.03F) {
            drawHeart(vc, mat, tmp, cx, cy, cz, dx, dz, heartF, 0.0F, heartY,
                    scale * beat, contract, t, a, salt);
        }

        // A flat shock ring at heart height expands from radius 0.45 to 2.65 over the first 55% of
        // each beat, thinning to nothing.
        if (beatIndex >= 0 && beatAge < 0.55F) {
            float rr = 0.45F + 2.2F * smooth(beatAge / 0.55F);
            float thin = 1.0F - (beatAge / 0.55F);
            int pts = 22;
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * (float) (Math.PI * 2.0);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        heartF + Mth.cos(ang) * rr, Mth.sin(ang) * rr, heartY,
                        0.044F * thin, 0.030F * thin, 0.044F * thin, SPRAY, opaque(a * 0.75F * thin));
            }
        }

        // Four vessels: two intake vessels from the heart to the origin end at height 1.05, two
        // outflow vessels to the far end at linkEndY, on alternating lateral sides, each bowing
        // outward and sagging.
        for (int v = 0; v < 4; v++) {
            boolean intake = v < 2;
            float side = (v % 2 == 0) ? 1.0F : -1.0F;
            float endF = intake ? 0.0F : -linkLen;
            float endY = intake ? 1.05F : linkEndY;
            float sagMax = intake ? 0.45F : 0.62F;
            // Segment count comes from the straight distance plus twice the sag; with linkLen 4 an
            // intake vessel measures about 2.97 and gets 54 segments.
            float run = Mth.sqrt((endF - heartF) * (endF - heartF) + (endY - heartY) * (endY - heartY)) + sagMax * 2.0F;
            int segs = Math.max(18, Math.round(run / 0.055F));
            for (int i = 0; i < segs; i++) {
                float u = (i + 0.5F) / segs;
                float f = heartF + (endF - heartF) * u;
                float sag = Mth.sin(u * (float) Math.PI) * (intake ? 0.45F : 0.62F);
                float yy = heartY + (endY - heartY) * u - sag;
                float lat = side * (0.22F + 0.42F * Mth.sin(u * (float) Math.PI));
                float swell = 0.0F;
                // The swell moves along each vessel over the first two thirds of a beat: intake
                // from the origin end toward the heart, outflow from the heart toward the far end.
                if (beatIndex >= 0) {
                    float pos = intake ? (1.0F - beatAge * 1.5F) : (beatAge * 1.5F);
                    float d = Math.abs(u - pos);
                    if (d < 0.14F) {
                        swell = 1.0F - d / 0.14F;
                    }
                }
                float r = (0.040F + 0.052F * swell) * (1.0F - fade * 0.8F);
                if (r <= 0.006F) {
                    continue;
                }
                // Segments turn FRESH inside the swell; otherwise intake vessels are VENOUS and
                // outflow vessels ARTERY.
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f, lat, yy, Math.abs(endF - heartF) / segs * 0.58F, r, r,
                        swell > 0.40F ? FRESH : (intake ? VENOUS : ARTERY), opaque(a * 0.92F));
            }
        }

        // On fading, 24 drops fall from a ring around the heart, drifting toward the far end,
        // above a pool that shrinks to nothing over the last 6% of t.
        if (fade > 0.001F) {
            for (int i = 0; i < 24; i++) {
                float h1 = hash(salt + 131, i * 23);
                float h2 = hash(salt + 132, i * 29);
                // Each drop starts when fade passes h1 * 0.35 and then ages 1.5 times faster than
                // fade.
                float age = clamp((fade - h1 * 0.35F) * 1.5F);
                if (age <= 0.0F) {
                    continue;
                }
                float ang = h2 * (float) (Math.PI * 2.0);
                float rr = 0.5F + 0.7F * h1;
                float y0 = heartY;
                float yy = y0 - GRAVITY * 0.10F * age * age;
                if (yy < GROUND_Y + 0.05F) {
                    continue;
                }
                drop(vc, mat, tmp, cx, cy, cz, dx, dz, heartF + Mth.cos(ang) * rr - linkLen * 0.28F * age,
                        Mth.sin(ang) * rr, yy, 0.028F, a);
            }
            // Pool radius reaches 0.85 at full fade and is scaled to zero between t = 0.94 and 1.
            pool(vc, mat, tmp, cx, cy, cz, dx, dz, heartF, 0.0F, 0.85F * fade * (1.0F - clamp((t - 0.94F) / 0.06F)), a, salt + 141);
        }
    }

    /**
     * Builds the heart from 20 horizontal slices whose outline is the union of two offset circles,
     * with a lower chamber below AV and upper chambers above, then adds a tip, a ring, side arcs,
     * vessel pieces and a highlight streak. s scales every dimension, and contract narrows the
     * lower chamber while slightly widening the upper one. The body leans, so slice centres shift
     * forward and sideways with height.
     */
    private static void drawHeart(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float hf, float hl, float hy, float s,
                                  float contract, float t, int alpha, int salt) {
        final int slices = 20;
        final float H = 1.22F * s;
        // Height fraction where the ventricles end and the atria begin.
        final float AV = 0.74F;

        final float lean = 0.20F;
        final float leanL = 0.26F;
        float step = H / slices;

        for (int i = 0; i < slices; i++) {
            float v = (i + 0.5F) / slices;
            // v = 0.46 sits at (hf, hl, hy); slices above and below shift by lean and leanL per
            // unit of height.
            float yy = hy + (v - 0.46F) * H;
            float fOff = hf + lean * (v - 0.46F) * H;
            float lOff = hl + leanL * (v - 0.46F) * H;
            boolean atrium = v > AV;
            float w;
            if (!atrium) {
                // Lower-chamber width profile: the sine term widens fast from the tip, the
                // square-root term adds fullness, and the u⁴ term eases it near AV. At u = 0.5
                // this gives 0.60 * 0.853 * 0.889 * 0.994 ≈ 0.452.
                float u = v / AV;
                w = 0.60F * Mth.sin(HALF_PI * (float) Math.pow(u, 0.62)) * (0.62F + 0.38F * (float) Math.sqrt(u))
                        * (1.0F - 0.09F * u * u * u * u);
                // Rounds the tip: widths are scaled down for u below 0.07.
                w *= Math.min(1.0F, (float) Math.sqrt(u / 0.07F));
                // Contraction squeezes the middle most; at u = 0.5 the width is scaled by 1 - 0.36
                // * contract.
                w *= 1.0F - contract * (0.26F * Mth.sin(u * (float) Math.PI) + 0.10F);
            } else {
                // Upper width tapers from 0.546 at AV to about 0.303 at the top.
                float u = (v - AV) / (1.0F - AV);
                w = 0.546F * (1.0F - 0.34F * u * u) * (1.0F - 0.16F * u);
                w *= 1.0F + contract * 0.10F;
            }
            if (w <= 0.012F) {
                continue;
            }
            w *= s;
            // Cross-section is the union of two offset circles.
            float c1 = -0.14F * w;
            // Each circle's radius scales with the slice width; the upper chambers use slightly
            // smaller circles.
            float r1 = atrium ? 0.74F * w : 0.80F * w;
            float c2 = 0.30F * w;
            float r2 = atrium ? 0.60F * w : 0.64F * w;

            int pts = 28;
            for (int k = 0; k < pts; k++) {
                float ang = (k + 0.5F) / pts * (float) (Math.PI * 2.0);
                float ux = Mth.cos(ang);
                // z is compressed to 86%, which makes each slice elliptical.
                float uz = Mth.sin(ang) * 0.86F;
                float d1 = rayToCircle(c1, 0.0F, r1, ux, uz);
                float d2 = rayToCircle(c2, 0.0F, r2, ux, uz);
                // The larger of the two far crossings traces the outer edge of the union of the
                // two circles.
                float rr = Math.max(d1, d2);
                if (rr <= 0.004F) {
                    continue;
                }
                // Where the two circles' edges meet within 6% of the width, the lower chamber is
                // pulled in 7% and coloured dark, forming a groove.
                boolean groove = !atrium && Math.abs(d1 - d2) < 0.060F * w && d1 > 0.0F && d2 > 0.0F;
                if (groove) {
                    rr *= 0.93F;
                }
                // The upper chambers are pinched along the same meeting line, more strongly toward
                // the top, by up to 62%.
                if (atrium) {
                    float ua = (v - AV) / (1.0F - AV);
                    float notch = Math.max(0.0F, 1.0F - Math.abs(d1 - d2) / (0.42F * w));
                    rr *= 1.0F - 0.62F * ua * ua * notch;
                }
                // Shading brightens the side facing an angle of 0.90 rad, mixes 30% height into
                // it, darkens the upper chambers and adds ±7% hash grain before thresholding into
                // the palette.
                float lit = 0.70F + 0.30F * Mth.cos(ang - 0.90F);
                lit = lit * 0.70F + 0.30F * v;
                if (atrium) {
                    lit *= 0.84F;
                }
                float grain = hash(salt + 141, k * 31 + i * 7);
                lit *= 0.93F + 0.14F * grain;
                int rgb = groove ? VENOUS
                        : (lit > 0.84F ? SPRAY : (lit > 0.66F ? FRESH
                        : (lit > 0.48F ? ARTERY : (lit > 0.32F ? GORE : VENOUS))));
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        fOff + ux * rr, lOff + uz * rr, yy,
                        0.050F * s, step * 0.66F, 0.050F * s, rgb, opaque(alpha * 0.95F));
            }
        }

        // Tip: three shrinking boxes continuing the lean below the lowest slice at v = 0.025.
        float v0 = 0.025F;
        float yy = hy + (v0 - 0.46F) * H;
        float fOff = hf + lean * (v0 - 0.46F) * H;
        float lOff = hl + leanL * (v0 - 0.46F) * H;
        for (int k = 0; k < 3; k++) {
            float d = (k + 1) / 3.0F;
            box(vc, mat, tmp, cx, cy, cz, dx, dz, fOff - lean * d * 0.10F * H, lOff - leanL * d * 0.10F * H,
                    yy - d * 0.085F * H, (0.085F - 0.024F * k) * s, step * 0.55F, (0.085F - 0.024F * k) * s,
                    k == 2 ? VENOUS : GORE, opaque(alpha * 0.95F));
        }

        // Ring at the chamber boundary, using the two-circle outline at width 0.546 * s pulled in
        // by contraction; boxes with cos(ang) < -0.10 get a highlight that turns SPRAY while
        // contracting.
        float v = AV;
        yy = hy + (v - 0.46F) * H;
        fOff = hf + lean * (v - 0.46F) * H;
        lOff = hl + leanL * (v - 0.46F) * H;
        // 0.60 * 0.91 matches the upper-chamber width at AV, so the ring sits on the body's
        // surface there.
        float w = 0.60F * s * 0.91F * (1.0F - contract * 0.12F);
        float c1 = -0.14F * w;
        float r1 = 0.80F * w;
        float c2 = 0.30F * w;
        float r2 = 0.64F * w;
        for (int k = 0; k < 30; k++) {
            float ang = (k + 0.5F) / 30.0F * (float) (Math.PI * 2.0);
            float ux = Mth.cos(ang);
            float uz = Mth.sin(ang) * 0.86F;
            float rr = Math.max(rayToCircle(c1, 0, r1, ux, uz), rayToCircle(c2, 0, r2, ux, uz));
            if (rr <= 0.004F) {
                continue;
            }
            box(vc, mat, tmp, cx, cy, cz, dx, dz, fOff + ux * rr * 0.99F, lOff + uz * rr * 0.99F, yy,
                    0.080F * s, 0.036F * s, 0.080F * s, VENOUS, opaque(alpha * 0.94F));
            // Highlights go only on the rear side of the ring.
            if (Mth.cos(ang) < -0.10F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, fOff + ux * rr * 1.00F, lOff + uz * rr * 1.00F, yy + 0.012F * s,
                        0.046F * s, 0.024F * s, 0.046F * s, contract > 0.05F ? SPRAY : ARTERY, opaque(alpha * 0.90F));
            }
        }

        // Two arcs at v = AV + 0.10 on opposite sides, each eight boxes sweeping from 0.42 to 1.72
        // rad and drooping with u².
        for (int side = 0; side < 2; side++) {
            float sg = side == 0 ? 1.0F : -1.0F;
            float v1 = AV + 0.10F;
            float yy2 = hy + (v1 - 0.46F) * H;
            float fOff2 = hf + lean * (v1 - 0.46F) * H;
            float lOff2 = hl + leanL * (v1 - 0.46F) * H;
            for (int k = 0; k < 8; k++) {
                float u = (k + 0.5F) / 8.0F;
                float ang = sg * (0.42F + 1.30F * u);
                float rad = (0.50F + 0.14F * Mth.sin(u * (float) Math.PI)) * s;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, fOff2 + Mth.cos(ang) * rad * 0.92F, lOff2 + Mth.sin(ang) * rad * 0.80F,
                        yy2 + 0.070F * s - u * u * 0.160F * s, 0.058F * s, 0.052F * s, 0.058F * s,
                        k % 2 == 0 ? GORE : ARTERY, opaque(alpha * 0.92F));
            }
        }

        // These offsets are the slice-centre formulas at v = 1: 1 - 0.46 = 0.54, 0.20 * 0.54 =
        // 0.108 and 0.26 * 0.54 = 0.1404, so the vessel pieces start at the top centre of the
        // heart.
        float baseY = hy + 0.53999996F * H;
        float baseF = hf + 0.107999995F * H;
        float baseL = hl + 0.14039998F * H;
        int aortaSegs = 20;
        // Main vessel in three parts: a short rise to 0.26, a half-circle arch that carries it
        // back to f = -0.56, then a descent; it thins from 0.086 to 0.056 and is FRESH for its
        // first 45%.
        for (int i = 0; i < aortaSegs; i++) {
            float u = (i + 0.5F) / aortaSegs;
            float pf;
            float py;
            if (u < 0.30F) {
                float k = u / 0.30F;
                pf = 0.12F - 0.020F * k;
                py = -0.08F + k * 0.34F;
            } else if (u < 0.76F) {
                float k = (u - 0.30F) / 0.46F;
                float ang = k * (float) Math.PI;
                pf = 0.10F - (1.0F - Mth.cos(ang)) * 0.33F;
                py = 0.26F + Mth.sin(ang) * 0.24F;
            } else {
                float k = (u - 0.76F) / 0.24F;
                pf = -0.56F;
                py = 0.26F - k * 0.16F;
            }
            box(vc, mat, tmp, cx, cy, cz, dx, dz, baseF + pf * s, baseL - 0.060F * s, baseY + py * s,
                    (0.086F - 0.030F * u) * s, (0.086F - 0.030F * u) * s, (0.086F - 0.030F * u) * s,
                    u < 0.45F ? FRESH : ARTERY, opaque(alpha * 0.96F));
        }
        // Two pairs of short stubs on top of the arch, at f offsets -0.11 and -0.28.
        for (int b = 0; b < 2; b++) {
            float ff = -0.11F - b * 0.17F;
            for (int k = 0; k < 2; k++) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        baseF + (ff - (b == 0 ? 0.060F : -0.020F) * k) * s, baseL - 0.060F * s,
                        baseY + (0.50F + k * 0.075F) * s, 0.044F * s, 0.048F * s, 0.044F * s, FRESH, opaque(alpha * 0.92F));
            }
        }

        // Further vessel pieces: an 11-box column rising on the +lateral side with three-box
        // branches to each side, an 8-box column and a 5-box descending column on the -lateral
        // side, and two pairs of dark stubs.
        for (int i = 0; i < 11; i++) {
            float u = (i + 0.5F) / 11.0F;
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    baseF + (0.02F + 0.06F * u) * s, baseL + (0.20F - 0.03F * u) * s,
                    baseY + (-0.10F + u * 0.42F) * s,
                    0.078F * s, 0.078F * s, 0.078F * s, GORE, opaque(alpha * 0.95F));
        }
        for (int side = 0; side < 2; side++) {
            float sg = side == 0 ? 1.0F : -1.0F;
            for (int k = 0; k < 3; k++) {
                float u = (k + 0.5F) / 3.0F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        baseF + (0.08F + sg * u * 0.30F) * s, baseL + (0.17F - 0.02F * u) * s,
                        baseY + (0.30F + 0.05F * u - u * u * 0.07F) * s, 0.060F * s, 0.060F * s, 0.060F * s,
                        VENOUS, opaque(alpha * 0.92F));
            }
        }
        for (int i = 0; i < 8; i++) {
            float u = (i + 0.5F) / 8.0F;
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    baseF + (0.32F + 0.03F * u) * s, baseL - 0.20F * s, baseY + (-0.10F + u * 0.34F) * s,
                    0.068F * s, 0.068F * s, 0.068F * s, GORE, opaque(alpha * 0.92F));
        }
        for (int i = 0; i < 5; i++) {
            float u = (i + 0.5F) / 5.0F;
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    baseF + 0.34F * s, baseL - 0.17F * s, baseY - (0.10F + u * 0.24F) * s,
                    0.064F * s, 0.064F * s, 0.064F * s, VENOUS, opaque(alpha * 0.90F));
        }
        for (int side = 0; side < 2; side++) {
            float sg = side == 0 ? 1.0F : -1.0F;
            for (int k = 0; k < 2; k++) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        baseF + sg * 0.19F * s, baseL - (0.26F + k * 0.09F) * s,
                        baseY - 0.11F * s, 0.054F * s, 0.054F * s, 0.054F * s, CLOT, opaque(alpha * 0.88F));
            }
        }

        // Highlight streak down the lower chamber from v = AV to about 0.06, placed at 96% of a
        // width recomputed from the lower-chamber profile, with a tip rounding of 0.10 in place of
        // 0.07.
        int segs = 16;
        for (int i = 0; i < segs; i++) {
            float v1 = AV - (i + 0.5F) / segs * 0.68F;
            float u = v1 / AV;
            float w1 = 0.60F * s * Mth.sin(HALF_PI * (float) Math.pow(u, 0.62)) * (0.62F + 0.38F * (float) Math.sqrt(u))
                    * (1.0F - 0.09F * u * u * u * u) * Math.min(1.0F, (float) Math.sqrt(u / 0.10F))
                    * (1.0F - contract * (0.26F * Mth.sin(u * (float) Math.PI) + 0.10F));
            float yy2 = hy + (v1 - 0.46F) * H;
            float fOff2 = hf + lean * (v1 - 0.46F) * H;
            float lOff2 = hl + leanL * (v1 - 0.46F) * H;
            // The streak's angle drifts from 0.85 to 0.55 rad toward the top, with a small sine
            // wobble.
            float ang = 0.55F + 0.30F * (1.0F - u) + Mth.sin(u * 4.0F) * 0.10F;
            float rr = w1 * 0.96F;
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    fOff2 + Mth.cos(ang) * rr, lOff2 + Mth.sin(ang) * rr * 0.86F, yy2,
                    0.038F * s, step * 0.58F, 0.038F * s, contract > 0.05F ? PLASMA : SPRAY, opaque(alpha));
            // Segments 2, 7 and 12 get an extra box hanging half a slice below, on a path 0.55 rad
            // over.
            if (i % 5 == 2) {
                float ang2 = ang - 0.55F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        fOff2 + Mth.cos(ang2) * rr, lOff2 + Mth.sin(ang2) * rr * 0.86F, yy2 - step * 0.50F,
                        0.032F * s, step * 0.50F, 0.032F * s, SPRAY, opaque(alpha * 0.85F));
            }
        }
    }

    /**
     * Distance along the ray (ux, uz) from the slice centre to where it leaves the circle at (ccx,
     * ccz) with radius r, taken as the larger root d = b + √(b² - c) of the ray-circle equation
     * for a unit direction.
     */
    private static float rayToCircle(float ccx, float ccz, float r, float ux, float uz) {
        // For centre (-0.14, 0), r = 0.8 and direction (1, 0): b = -0.14, c = -0.6204, disc =
        // 0.64, so d = 0.66.
        float b = ccx * ux + ccz * uz;
        float c = ccx * ccx + ccz * ccz - r * r;
        float disc = b * b - c;
        if (disc < 0.0F) {
            return 0.0F;
        }
        // A miss, or a crossing behind the centre, returns 0, which the callers treat as no
        // contribution.
        float d = b + Mth.sqrt(disc);
        return d > 0.0F ? d : 0.0F;
    }

    /**
     * Carnage timeline: ground shockwaves and streaks before t = 0.20, eleven blades striking
     * between 0.14 and 0.62, a large ring 0.62 to 0.72, rising mist from 0.30, and pools from
     * 0.18, all easing off from 0.90.
     */
    private static void renderCarnage(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                      float cx, float cy, float cz, float t,
                                      float dx, float dz, int alpha, int salt) {
        int a = Math.round(alpha * smooth(t / 0.03F));
        if (a <= 4) {
            return;
        }
        float wind = clamp(t / 0.14F);
        float apex = clamp((t - 0.62F) / 0.10F);
        float settle = smooth((t - 0.90F) / 0.10F);

        // Three expanding ground rings start at t = 0.015, 0.065 and 0.105, each lasting 0.055,
        // growing to radius 1.5, 2.0 and 2.5.
        if (t < 0.20F) {
            float[] when = {0.015F, 0.065F, 0.105F};
            for (int k = 0; k < 3; k++) {
                float age = (t - when[k]) / 0.055F;
                if (age <= 0.0F || age >= 1.0F) {
                    continue;
                }
                float rr = 0.4F + (1.1F + 0.5F * k) * smooth(age);
                float thin = 1.0F - age;
                int pts = 20 + k * 4;
                for (int i = 0; i < pts; i++) {
                    float ang = (i + 0.5F) / pts * (float) (Math.PI * 2.0);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr, GROUND_Y + 0.014F,
                            0.062F * thin, 0.030F, 0.062F * thin, k == 2 ? FRESH : ARTERY, opaque(a * 0.85F * thin));
                }
            }
            // Nine radial streaks grow to their full length as wind reaches 1 at t = 0.14.
            for (int i = 0; i < 9; i++) {
                float h1 = hash(salt + 151, i * 23);
                float ang = h1 * (float) (Math.PI * 2.0);
                float len = 1.5F * wind * (0.5F + h1);
                int segs = 6;
                for (int k = 0; k < segs; k++) {
                    float u = (k + 0.5F) / segs;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * len * u, Mth.sin(ang) * len * u, GROUND_Y + 0.010F,
                            0.034F * (1.0F - u * 0.6F), 0.030F, 0.034F * (1.0F - u * 0.6F), VENOUS, opaque(a * 0.75F));
                }
            }
        }

        // Blades fall from a ring overhead toward the torso, then burst on impact.
        int strikes = 11;
        float flight = 0.14F;
        float burst = 0.075F;
        float torsoY = GROUND_Y + 0.99F;
        for (int s = 0; s < strikes; s++) {
            // Impact times follow at = 0.14 + 0.48 * (u - 0.44u(1 - u)), which runs from 0.14 to
            // 0.62 with gaps widening later; the middle strike lands at about 0.327. Each blade
            // appears 0.14 before its impact, so the first appears at t = 0.
            float u = s / (strikes - 1.0F);
            float at = 0.14F + 0.48F * (u - 0.22F * u * (1.0F - u) * 2.0F);
            float age = (t - (at - flight)) / flight;
            if (age <= 0.0F) {
                continue;
            }
            float h1 = hash(salt + 161, s * 29);
            float h2 = hash(salt + 162, s * 31);
            float h3 = hash(salt + 163, s * 37);
            float h4 = hash(salt + 164, s * 41);
            // Each strike advances 0.3819 of a turn plus its hash, spreading successive birth
            // points around the ring.
            float ang = (h1 + s * 0.3819F) * (float) (Math.PI * 2.0);
            float birthR = 1.7F + 1.6F * h2;
            float birthF = Mth.cos(ang) * birthR;
            float birthL = Mth.sin(ang) * birthR;
            // Birth radius ranges from 1.7 to 3.3 and height from 3.5 to 5.2 above ground.
            float birthY = GROUND_Y + 3.5F + 1.7F * h3;

            // Aim points cluster within ±0.13 of the torso centre, 0.99 above ground.
            float aimF = (h3 - 0.5F) * 0.26F;
            float aimL = (h4 - 0.5F) * 0.26F;
            float aimY = torsoY + (h2 - 0.5F) * 0.22F;
            float axF = aimF - birthF;
            float axL = aimL - birthL;
            float axY = aimY - birthY;
            float axLen = Mth.sqrt(axF * axF + axL * axL + axY * axY);
            if (axLen < 0.001F) {
                continue;
            }
            // (uF, uL, uY) is the unit flight axis from birth to aim.
            float uF = axF / axLen;
            float uL = axL / axLen;
            float uY = axY / axLen;
            // n is the axis rotated 90 degrees in the forward-height plane; it sets the blade's
            // width direction and the gash direction, with (1, 0) as the fallback when the axis
            // has no forward or height part.
            float nLen = Mth.sqrt(uF * uF + uY * uY);
            float nF = nLen > 0.001F ? -uY / nLen : 1.0F;
            float nY = nLen > 0.001F ? uF / nLen : 0.0F;
            if (age < 1.0F) {
                // Flight easing mixes 65% quadratic acceleration with 35% smoothstep and reaches 1
                // at age 1; at age 0.5, p = 0.1625 + 0.175 = 0.3375.
                float p = age * age * 0.65F + smooth(age) * 0.35F;
                float tipF = birthF + axF * p;
                float tipL = birthL + axL * p;
                float tipY = birthY + axY * p;
                // The blade grows over the first 20% of its flight and shrinks toward 48% of its
                // size as it arrives.
                float grow = smooth(clamp(age / 0.20F));
                float shrink = 1.0F - 0.52F * p;
                float bladeLen = (2.4F + 1.1F * h4) * grow * shrink;
                float wMax = (0.085F + 0.032F * h1) * grow * shrink;
                int segs = Mth.clamp(Math.round(bladeLen * 11.0F), 14, 30);
                for (int i = 0; i < segs; i++) {
                    float v = (i + 0.5F) / segs;
                    float back = v * bladeLen;
                    float pf = tipF - uF * back;
                    float pl = tipL - uL * back;
                    float py = tipY - uY * back;
                    if (py < GROUND_Y + 0.02F) {
                        continue;
                    }
                    // Width ramps up over the first 18% back from the tip, and the heel narrows
                    // the last 48% down to 28%; at v = 0.9, heel ≈ 0.49.
                    float tipF2 = (float) Math.pow(clamp(v / 0.18F), 0.70F);
                    float heel = 1.0F - 0.72F * (float) Math.pow(clamp((v - 0.52F) / 0.48F), 1.5F);
                    float w = wMax * tipF2 * heel;
                    if (w <= 0.006F) {
                        continue;
                    }
                    // Half-extents project the width onto the f and y axes along n, plus a fixed
                    // 0.024 thickness.
                    float hf = w * Math.abs(nF) + 0.024F;
                    float hy = w * Math.abs(nY) + 0.024F;
                    int rgb = v < 0.12F ? SPRAY : (v < 0.45F ? FRESH : (v < 0.78F ? ARTERY : GORE));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, hf, hy, 0.020F + w * 0.35F, rgb, opaque(a * 0.95F));
                    // A bright edge box sits just beyond the width along n, skipped at the very
                    // tip and the heel.
                    if (v > 0.08F && v < 0.90F) {
                        float edge = w + 0.030F;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, pf + nF * edge, pl, py + nY * edge, 0.020F, 0.020F, 0.013F, PLASMA, opaque(a));
                    }
                    // Every fifth segment sheds a drop after a quarter of the flight, falling from
                    // that segment's current height.
                    if (i % 5 == 0 && age > 0.25F) {
                        float dAge = (age - 0.25F) / 0.75F;
                        float dyy = py - GRAVITY * 0.10F * dAge * dAge;
                        if (dyy > GROUND_Y + 0.04F) {
                            drop(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, dyy, 0.022F, a);
                        }
                    }
                }

                // While the blade is still growing, seven sparks at its birth point spread out and
                // shrink as (1 - grow)².
                if (grow < 1.0F) {
                    float spark = (1.0F - grow) * (1.0F - grow);
                    for (int i = 0; i < 7; i++) {
                        float g1 = hash(salt + 221, s * 23 + i * 7);
                        float g2 = hash(salt + 222, s * 29 + i * 11);
                        float rr = 0.10F + 0.42F * g1 * (1.0F - spark);
                        float sa = g2 * (float) (Math.PI * 2.0);
                        float sz = (0.030F + 0.030F * g2) * spark;
                        if (sz <= 0.006F) {
                            continue;
                        }
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, birthF + Mth.cos(sa) * rr, birthL + Mth.sin(sa) * rr, birthY + (g1 - 0.5F) * 0.40F,
                                sz, sz, sz, (i % 3 == 0) ? PLASMA : SPRAY, opaque(a * 0.90F));
                    }
                }

                // Nine trail boxes sit at evenly spaced fractions of the distance already flown,
                // smaller toward the birth point.
                int trail = 9;
                for (int i = 1; i <= trail; i++) {
                    float v = (float) i / (trail + 1);
                    float q = p * (1.0F - v);
                    float sz = 0.040F * (1.0F - v) * (1.0F - v) * grow;
                    if (sz <= 0.006F) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, birthF + axF * q, birthL + axL * q, birthY + axY * q, sz, sz, sz * 0.5F,
                            i < 4 ? ARTERY : GORE, opaque(a * 0.55F));
                }
            } else {
                // After impact, the gash and spray play out over 0.075 of t; strikes past that
                // point draw nothing.
                float imp = (t - at) / burst;
                if (imp >= 1.0F) {
                    continue;
                }
                // The gash opens along n to 0.92 within the first 22% and shrinks linearly, with
                // its centre box in SPRAY.
                float open = smooth(clamp(imp / 0.22F));
                float close = 1.0F - imp;
                int gash = 9;
                for (int i = 0; i < gash; i++) {
                    float v = (i + 0.5F) / gash - 0.5F;
                    float ext = 0.92F * open * (1.0F - Math.abs(v) * 0.7F);
                    float gw = (0.052F + 0.030F * Mth.cos(v * (float) Math.PI)) * close;
                    if (gw <= 0.006F) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, aimF + nF * v * ext, aimL, aimY + nY * v * ext,
                            gw, gw, gw * 0.8F, i == gash / 2 ? SPRAY : ARTERY, opaque(a));
                }
                // Twelve spray particles are thrown back against the flight axis, spread sideways
                // and pulled down by GRAVITY * 0.22 * imp².
                for (int i = 0; i < 12; i++) {
                    float g1 = hash(salt + 211, s * 17 + i * 13);
                    float g2 = hash(salt + 212, s * 19 + i * 11);
                    float sp = (0.9F + 1.5F * g1) * imp;
                    float sa = g2 * (float) (Math.PI * 2.0);
                    float ef = aimF - uF * sp * 0.55F + Mth.cos(sa) * sp * 0.42F;
                    float el = aimL - uL * sp * 0.55F + Mth.sin(sa) * sp * 0.42F;
                    float ey = aimY - uY * sp * 0.55F + sp * 0.25F - GRAVITY * 0.22F * imp * imp;
                    if (ey < GROUND_Y + 0.03F) {
                        continue;
                    }
                    float sz = (0.040F + 0.022F * g1) * close;
                    if (sz <= 0.006F) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, ef, el, ey, sz, sz, sz, g1 > 0.6F ? PLASMA : FRESH, opaque(a * 0.90F));
                }
            }
        }

        // A large ground ring with a five-lobed wobble expands from radius 0.5 to 4.9 between t =
        // 0.62 and 0.72, with a thinner inner ring 0.22 inside it.
        if (apex > 0.001F && apex < 1.0F) {
            float rr = 0.5F + 4.4F * smooth(apex);
            float thin = 1.0F - apex * 0.8F;
            int pts = 46;
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * (float) (Math.PI * 2.0);
                float wob = 1.0F + 0.11F * Mth.sin(ang * 5.0F + salt * 0.013F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * wob, Mth.sin(ang) * rr * wob, GROUND_Y + 0.016F,
                        0.090F * thin, 0.030F, 0.090F * thin, FRESH, opaque(a));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * (rr - 0.22F) * wob, Mth.sin(ang) * (rr - 0.22F) * wob,
                        GROUND_Y + 0.050F * thin, 0.055F * thin, 0.038F * thin, 0.055F * thin, ARTERY, opaque(a * 0.90F));
            }
        }

        // Mist fades in between t = 0.30 and 0.60 and fades out with settle; sizes scale with
        // mist, so particles at 0.006 or below are skipped.
        float mist = clamp((t - 0.30F) / 0.30F) * (1.0F - settle);
        if (mist > 0.01F) {
            for (int i = 0; i < 34; i++) {
                float h1 = hash(salt + 171, i * 19);
                float h2 = hash(salt + 172, i * 23);
                float h3 = hash(salt + 173, i * 29);
                float ang = h1 * (float) (Math.PI * 2.0);
                float rr = (0.5F + 3.6F * h2) * Math.min(1.0F, mist * 1.4F);
                // Each of the 34 particles rises at its own rate of 0.35 to 0.80 per unit of t.
                float rise = (t - 0.30F) * (0.35F + 0.45F * h3);
                float yy = GROUND_Y + 0.10F + rise;
                float sz = (0.055F + 0.055F * h3) * mist;
                if (sz <= 0.006F) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy, sz, sz * 0.62F, sz,
                        (i % 4 == 0) ? GORE : VENOUS, opaque(a * 0.70F));
            }
        }

        // The central pool grows to radius 2.35 between t = 0.18 and 0.68 and shrinks by up to 80%
        // as the effect settles.
        float soak = smooth(clamp((t - 0.18F) / 0.50F)) * (1.0F - settle * 0.8F);
        if (soak > 0.02F) {
            pool(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, 2.35F * soak, a, salt + 181);
            // Thirteen satellite pools lie 2.4 to 4.4 from the centre, with radii up to 0.38
            // scaled by soak.
            for (int i = 0; i < 13; i++) {
                float h1 = hash(salt + 191, i * 23);
                float h2 = hash(salt + 192, i * 29);
                float ang = h1 * (float) (Math.PI * 2.0);
                float rr = 2.4F + 2.0F * h2;
                float r2 = (0.16F + 0.22F * h1) * soak;
                if (r2 <= 0.020F) {
                    continue;
                }
                pool(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr, r2, a, salt + 201 + i);
            }
        }
    }

    /**
     * A drop is three stacked boxes: a GORE body, a small PLASMA highlight above it, and a thin
     * ARTERY tail higher still; radii of 0.004 or less draw nothing.
     */
    private static void drop(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                             float dx, float dz, float f, float lateral, float y, float r, int alpha) {
        if (r <= 0.004F) {
            return;
        }
        box(vc, mat, tmp, cx, cy, cz, dx, dz, f, lateral, y, r * 0.86F, r, r * 0.86F, GORE, opaque(alpha));
        box(vc, mat, tmp, cx, cy, cz, dx, dz, f, lateral, y + r * 0.72F, r * 0.44F, r * 0.34F, r * 0.44F,
                PLASMA, opaque(alpha * 0.95F));
        box(vc, mat, tmp, cx, cy, cz, dx, dz, f, lateral, y + r * 1.55F, r * 0.26F, r * 0.62F, r * 0.26F,
                ARTERY, opaque(alpha * 0.70F));
    }

    /**
     * u is splash progress, and values outside (0, 1) draw nothing; nine petals spread up to power
     * * 0.95 on a sine arc that lands back at ground level.
     */
    private static void splash(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                               float dx, float dz, float f, float lateral, float u, float power, int alpha, int seed) {
        if (u <= 0.0F || u >= 1.0F) {
            return;
        }
        int petals = 9;
        for (int i = 0; i < petals; i++) {
            float h1 = hash(seed, i * 17);
            float h2 = hash(seed + 1, i * 19);
            // Petal angles are evenly spaced with up to 0.6 of a step of hash jitter.
            float ang = (i + h1 * 0.6F) / petals * (float) (Math.PI * 2.0);
            float d = power * (0.25F + 0.70F * h2) * smooth(u);
            float yy = GROUND_Y + 0.02F + power * (0.42F * Mth.sin(u * (float) Math.PI)) * (0.5F + h1);
            float sz = 0.022F * (1.0F - u * 0.55F) * (0.7F + 0.6F * h2);
            if (sz <= 0.004F) {
                continue;
            }
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f + Mth.cos(ang) * d, lateral + Mth.sin(ang) * d, yy,
                    sz, sz, sz, i % 3 == 0 ? FRESH : ARTERY, opaque(alpha * 0.90F));
        }
        // The small central pool reaches power * 0.30, so with power 0.42 its radius tops out near
        // 0.126.
        pool(vc, mat, tmp, cx, cy, cz, dx, dz, f, lateral, power * 0.30F * smooth(u), alpha, seed + 7);
    }

    /**
     * A pool is concentric rings of flat boxes just above ground, with a wobbly outline fixed by
     * the seed; radii of 0.03 or less draw nothing.
     */
    private static void pool(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                             float dx, float dz, float f, float lateral, float radius, int alpha, int seed) {
        if (radius <= 0.03F) {
            return;
        }
        // Two seed-derived phases shape a wobble of up to ±29% of the radius, so the same seed
        // gives the same outline every frame.
        float n1 = hash(seed, 3) * (float) (Math.PI * 2.0);
        float n2 = hash(seed + 1, 5) * (float) (Math.PI * 2.0);
        // About one ring per 0.16 of radius, at least two; radius 1.65 gives ten rings, the
        // outermost with 34 boxes.
        int rings = Math.max(2, (int) (radius / 0.16F));
        for (int r = 0; r < rings; r++) {
            float rv = (r + 0.5F) / rings;
            int pts = Math.max(8, (int) (10 + 26 * rv));
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * (float) (Math.PI * 2.0);
                float wob = 1.0F + 0.18F * Mth.sin(ang * 3.0F + n1) + 0.11F * Mth.sin(ang * 5.0F + n2);
                float rr = radius * rv * wob;
                boolean rim = r == rings - 1;
                // Box size of 0.62 of the ring spacing makes neighbouring rings overlap; the rim
                // ring sits higher and is brighter than the VENOUS middle and CLOT centre.
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f + Mth.cos(ang) * rr, lateral + Mth.sin(ang) * rr,
                        GROUND_Y + (rim ? 0.016F : 0.008F), radius / rings * 0.62F, 0.030F, radius / rings * 0.62F,
                        rim ? ARTERY : (rv > 0.55F ? VENOUS : CLOT), opaque(alpha * 0.92F));
            }
        }
    }

    // f is along the facing direction (dx, dz), lateral is perpendicular to it.
    private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y,
                            float hf, float hy, float hl,
                            int rgb, int alpha) {
        // Skipping zero alpha is how faint parts are dropped, since opaque returns 0 for anything
        // at or below 10.
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) {
            return;
        }
        // Lateral runs along (-dz, dx), the facing turned 90 degrees; with facing (0, 1), f = 1
        // and lateral = 1 give x = cx - 1, z = cz + 1.
        float x = cx + dx * f - dz * lateral;
        float z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z, hf, hy, hl, rgb, alpha);
    }

    /**
     * Same placement as box, but the box is turned to follow the facing, so long parts such as
     * posts and the blade stay aligned with the effect's direction.
     */
    private static void beam(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                             float cx, float cy, float cz, float dx, float dz,
                             float f, float lateral, float y,
                             float hf, float hy, float hl,
                             int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) {
            return;
        }
        float x = cx + dx * f - dz * lateral;
        float z = cz + dz * f + dx * lateral;
        // Yaw is 0 for facing (1, 0) and -π/2 for facing (0, 1).
        float yaw = (float) Math.atan2(-dz, dx);
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp, x, cy + y, z, hf, hy, hl, yaw, 0.0F, 0.0F, rgb, alpha);
    }

    // Near-transparent values are dropped; everything else is pushed up to a solid floor.
    private static int opaque(float v) {
        // 10.4 returns 0, 50 returns 208, 230 stays 230 and 300 is capped at 255; alpha
        // multipliers mostly act as cut-offs, because any visible result is at least 208.
        int i = Math.round(v);
        if (i <= 10) {
            return 0;
        }
        return i < SOLID_FLOOR ? SOLID_FLOOR : Math.min(255, i);
    }

    private static float clamp(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Fractional part toward negative infinity; -0.25 gives 0.75.
     */
    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Smoothstep 3x² - 2x³ after clamping to [0, 1]; 0.25 gives 0.15625, and anything below 0
     * gives 0.
     */
    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Mixes seed and n with multiply and shift steps under Java's wrapping int arithmetic, so the
     * same pair returns the same value every frame.
     */
    private static float hash(int seed, int n) {
        int h = seed ^ (n * 73244475);
        h ^= h >>> 16;
        h *= 73244475;
        h ^= h >>> 16;
        // The low 16 bits are scaled into [0, 1], both ends included.
        return (h & 0xFFFF) / 65535.0F;
    }
}
