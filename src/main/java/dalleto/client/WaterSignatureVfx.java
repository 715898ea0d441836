/*
 * Draws a water effect as voxel boxes sent to WeaponWorldVfxManager, with render as the only
 * public entry point. render drops calls whose life is outside (0,1) or whose amount255 is too
 * faint, normalizes the horizontal axis, and picks one of three private renderers by variant. Each
 * renderer scales an overall alpha by life, derives eased phase weights with smooth, and draws
 * several groups of boxes from those weights. Every box is placed through box or rot, which turn
 * an along-axis offset f and a sideways offset s into world x/z around the centre. All random
 * variation comes from hash(seed, n), so the same seed, life and arguments give the same frame.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Signature visuelle de l'eau, rendue uniquement en boîtes voxel via {@link WeaponWorldVfxManager}.
 * Un axe horizontal (normalisé) et un centre (cx/cy/cz) orientent trois variantes :
 * - SURGE = mur d'eau qui avance dans l'axe, rouleau en crête, embruns, ondes de retrait.
 * - MAELSTROM = cuvette en vortex, gorge, geyser final, puis refermeture de la surface.
 * - RIME = étoile de givre au sol, épines, cage, éclatement en fragments, brume.
 */
public final class WaterSignatureVfx {
    /**
     * Variant ids read by render; any value other than RIME or MAELSTROM falls through to SURGE.
     */
    public static final int SURGE = 0;
    public static final int MAELSTROM = 1;
    public static final int RIME = 2;

    /**
     * Packed RGB colours, used only through mix or as the rgb argument of box/rot; alpha is passed
     * separately and comes from opaque.
     */
    private static final int ABYSS = 0x0B3550;
    private static final int DEEP = 0x14557F;
    private static final int OCEAN = 0x1E7BA8;
    private static final int AZURE = 0x37A6D6;
    private static final int SHALLOW = 0x62C7E8;
    private static final int SPRAY = 0xA9E6F7;
    private static final int FOAM = 0xE8FBFF;
    private static final int WHITE = 0xF6FEFF;
    private static final int ICE_DEEP = 0x2E6F93;
    private static final int ICE = 0x7FC9E8;
    private static final int ICE_PALE = 0xBFEBFA;
    private static final int FROST = 0xE4F7FF;

    /**
     * One full turn in radians, divided by a segment count to space boxes evenly around a ring.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * SURGE wall size in the same units as the offsets added to cx/cy/cz: peak height, half of the
     * sideways span, and the column count (19 columns put across at -1, -8/9, …, 0, …, 1).
     */
    private static final float SURGE_HEIGHT = 4.6f;
    private static final float SURGE_HALF_WIDTH = 3.4f;
    private static final int SURGE_COLUMNS = 19;

    /**
     * MAELSTROM basin radius and depth at full opening, geyser column height, and the number of
     * basin rings (5 rings give depthT 0, 0.25, 0.5, 0.75, 1).
     */
    private static final float BASIN_RADIUS = 4.35f;
    private static final float BASIN_DEPTH = 3.3f;
    private static final float GEYSER_HEIGHT = 9.0f;
    private static final int BASIN_RINGS = 5;

    /**
     * Lowest alpha a visible box can get: opaque lifts every value from 11 to 207 up to 208.
     */
    private static final int SOLID_FLOOR = 208;

    /**
     * RIME outer spike height scale and count; 9 spikes put one every 40 degrees before jitter.
     */
    private static final float SPIKE_HEIGHT = 3.2f;
    private static final int SPIKE_COUNT = 9;

    /**
     * Private and empty, so the class is used only through its static render.
     */
    private WaterSignatureVfx() {
    }

    /**
     * life is the effect's progress and must lie strictly between 0 and 1; amount255 is an alpha
     * scale that the renderers multiply by their fade envelopes; seed feeds every hash call.
     * axisX/axisZ give the forward direction for SURGE and the reference frame for the ring-based
     * variants.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float life,
                              float axisX, float axisZ,
                              int variant, int amount255, int seed) {
        // Nothing is drawn at life 0 or 1, or when amount255 is 4 or less; each renderer repeats
        // the same ≤4 check after applying its own fade.
        if (life <= 0.0f || life >= 1.0f || amount255 <= 4) {
            return;
        }

        // The axis is scaled to unit length so f and s are true distances in box/rot. For example,
        // (3, 4) has length 5 and becomes (0.6, 0.8). A near-zero axis cannot be normalized and is
        // replaced by +Z, which makes f map straight onto z.
        float len = Mth.sqrt(axisX * axisX + axisZ * axisZ);
        if (len < 0.001f) {
            axisX = 0.0f;
            axisZ = 1.0f;
        } else {
            axisX /= len;
            axisZ /= len;
        }

        // RIME and MAELSTROM are matched explicitly, and every other variant value, including
        // SURGE, goes to renderSurge.
        if (variant == RIME) {
            renderRime(vc, mat, tmp, cx, cy, cz, life, axisX, axisZ, amount255, seed);
        } else if (variant == MAELSTROM) {
            renderMaelstrom(vc, mat, tmp, cx, cy, cz, life, axisX, axisZ, amount255, seed);
        } else {
            renderSurge(vc, mat, tmp, cx, cy, cz, life, axisX, axisZ, amount255, seed);
        }
    }

    // ------------------------------------------------------------------
    // SURGE — mur d'eau qui avance : corps, crête, embruns, retrait.
    // ------------------------------------------------------------------

    private static void renderSurge(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float cx, float cy, float cz,
                                    float life, float ax, float az,
                                    int amount255, int seed) {
        // The fade envelope ramps in over the first 5% of life and out over the last 10%. At life
        // 0.025, smooth(0.5) = 0.5 halves amount255, and at life 0.95 the fade-out factor is 1 -
        // smooth(0.5) = 0.5.
        int amount = Math.round(amount255 * smooth(life / 0.05f) * (1.0f - smooth((life - 0.9f) / 0.1f)));
        if (amount <= 4) {
            return;
        }

        // Each phase weight is a 0→1 ease over its own window of life: surge over 0–0.18, rise
        // over 0.08–0.42, crest over 0.12–0.58, curl over 0.34–0.60, and spill over 0.66–0.96.
        // foam rises over 0.50–0.66 and falls over 0.82–1.0.
        float surge = smooth(life / 0.18f);
        float rise = smooth((life - 0.08f) / 0.34f);
        float crest = smooth((life - 0.12f) / 0.46f);
        float curl = smooth((life - 0.34f) / 0.26f);
        float foam = smooth((life - 0.5f) / 0.16f) * (1.0f - smooth((life - 0.82f) / 0.18f));
        float spill = smooth((life - 0.66f) / 0.3f);
        // wallMul shrinks the wall as it spills, down to 14% when spill reaches 1; at spill 0.5 it
        // is 0.57. Heights and alphas of the wall, crest and drips all use it.
        float wallMul = 1.0f - spill * 0.86f;

        // 0) Reflux à l'arrière : arcs d'eau aspirés au début, puis de nouveau
        // pendant le retrait.
        if (surge < 1.0f || spill > 0.0f) {
            // intake is strong at the start while surge is still below 1, weakens to 0 once surge
            // completes, and returns during spill up to 0.85. The block is skipped entirely
            // between those phases.
            float intake = Math.max(1.0f - surge, spill * 0.85f);
            for (int w = 0; w < 3; w++) {
                // Three back arcs of growing size; for w=0 with intake 1 the radius is 1.1 × 1.2 =
                // 1.32.
                float ringR = (1.1f + w * 0.78f) * (0.65f + 0.55f * intake);
                for (int i = 0; i < 24; i++) {
                    float across = i / 23.0f * 2.0f - 1.0f;
                    float h = hash(seed, 7100 + w * 61 + i * 7);
                    float side = across * ringR * 1.35f;
                    // Negative f puts the arcs behind the centre. The cos term pulls the arc ends
                    // forward: at across 0 the factor is 1.0, while at across ±1 cos(1.4) ≈ 0.17
                    // gives 0.63 × ringR.
                    float f = -ringR * (0.55f + 0.45f * Mth.cos(across * 1.4f)) - intake * 0.7f;
                    // -1.12 is the baseline below cy that the SURGE wall, spray and drips start
                    // from; the small sine adds a ripple that moves with life.
                    float y = -1.12f + 0.05f * h + 0.08f * Mth.sin(life * 7.0f + i * 0.9f);
                    float s = (0.07f + 0.045f * h) * (0.55f + 0.45f * intake);
                    box(vc, mat, tmp, cx, cy, cz, ax, az, f, side, y,
                            s * 1.5f, s * 0.42f, s * 1.5f,
                            mix(DEEP, OCEAN, h), opaque(amount * intake * 0.62f));
                }
            }
        }

        // 1) Ligne de front : part de l'arrière et avance le long de l'axe.
        float front = Mth.lerp(crest, -SURGE_HALF_WIDTH, 2.8f);

        // 2) Corps du mur : colonnes réparties le long du front, empilées en couches
        // qui s'inclinent vers l'avant à mesure que la crête s'enroule.
        if (wallMul > 0.02f) {
            // One column per lateral slot; each column draws a stack of layers and, once curl
            // grows, a rolling lip on top.
            for (int c = 0; c < SURGE_COLUMNS; c++) {
                // Maps column index to [-1, 1], so c = 9 of 19 is the middle column (across 0).
                float across = c / (float) (SURGE_COLUMNS - 1) * 2.0f - 1.0f;
                float wave = hash(seed, 7300 + c * 29);
                float tear = hash(seed, 7400 + c * 53);
                // Columns are tallest in the middle and drop to 26% at the edges, with ±13% hash
                // variation around 0.99; at across 0.5 the base factor is 0.815.
                float stature = (1.0f - across * across * 0.74f) * (0.86f + 0.26f * wave);
                float h = SURGE_HEIGHT * rise * stature * wallMul;
                // Columns shorter than 0.12 are skipped, which hides the whole wall early while
                // rise is still near 0.
                if (h < 0.12f) {
                    continue;
                }
                float side = across * SURGE_HALF_WIDTH;
                // The edges trail the front by up to 1.15, so the wall bows forward in the middle;
                // tear adds up to ±0.11 of jitter per column.
                float f = front - across * across * 1.15f + (tear - 0.5f) * 0.22f;
                // About one layer per 0.36 of height, with at least 3; a full-height column of 4.6
                // gets floor(12.78) = 12 layers.
                int layers = Math.max(3, Mth.floor(h / 0.36f));
                for (int l = 0; l < layers; l++) {
                    // t is the layer's mid-height fraction, so with 12 layers it runs from 0.042
                    // to 0.958 and never reaches the base or the top exactly.
                    float t = (l + 0.5f) / layers;
                    // Lean grows with the square of height so the upper layers overhang. With curl
                    // and crest both at 1, the top layer (t ≈ 0.96) shifts forward by about 1.34 +
                    // 0.36 = 1.70.
                    float lean = curl * t * t * 1.45f + crest * t * 0.38f;
                    float y = -1.12f + h * t;
                    float halfH = (0.235f - 0.085f * t) * (0.9f + 0.22f * wave);
                    float halfAlong = 0.3f + 0.26f * (1.0f - t);
                    // Colour moves from the darkest shade at the base toward AZURE near the top,
                    // and alpha rises with t from 0.62 to 0.96 of amount × wallMul.
                    int dark = mix(mix(ABYSS, OCEAN, t * 0.85f), AZURE, t * t);
                    int c_ = opaque(amount * wallMul * (0.62f + 0.34f * t));
                    // The pitch of -curl × t × 0.85 tips the upper layers forward with the lean;
                    // the sine adds a small sideways wobble that differs per column through wave.
                    rot(vc, mat, tmp, cx, cy, cz, ax, az, f + lean, side + Mth.sin(t * 3.1f + wave * 6.0f) * 0.1f, y,
                            halfAlong, 0.21f + 0.06f * (1.0f - t), halfH,
                            0.0f, -curl * t * 0.85f, (tear - 0.5f) * 0.3f, dark, c_);
                }

                // 3) Rouleau en tête : arc de lèvre qui s'enroule au sommet de la colonne.
                if (curl > 0.03f) {
                    // Five lip boxes with t = 0, 0.25, 0.5, 0.75, 1 trace an arc whose sweep angle
                    // grows with curl.
                    int roll = 5;
                    for (int k = 0; k < roll; k++) {
                        float t = k / (float) (roll - 1);
                        // At curl 1 the angle runs from 0.35 to 2.3 rad. Since sin peaks near
                        // 1.57, the last boxes come back down below the highest one, and (1 - cos)
                        // keeps pushing them forward, which forms the roll.
                        float ang = curl * (0.35f + t * 1.95f);
                        float rad = 0.52f + 0.2f * wave;
                        float ry = -1.12f + h + Mth.sin(ang) * rad * 0.7f - t * 0.1f;
                        float rf = f + curl * 1.45f + (1.0f - Mth.cos(ang)) * rad * 1.35f;
                        int rgb = mix(AZURE, FOAM, 0.3f + 0.6f * t);
                        rot(vc, mat, tmp, cx, cy, cz, ax, az,
                                rf, side, ry,
                                0.30f, 0.17f, 0.215f + 0.03f * wave,
                                0.0f, -ang, 0.0f, rgb, opaque(amount * wallMul * curl * (0.8f - 0.25f * t)));
                    }
                }
            }
        }

        // 4) Éclaboussures abrégées : quelques fragments épars, pas toute la crête.
        if (curl > 0.05f && spill < 0.85f) {
            // Of 58 candidate fragments, only those whose selector hash is at most 0.62 are drawn;
            // selector also varies their height.
            for (int i = 0; i < 58; i++) {
                float selector = hash(seed, 7600 + i * 17);
                if (selector > 0.62f) {
                    continue;
                }
                float rank = hash(seed, 7700 + i * 31);
                float flare = hash(seed, 7800 + i * 11);
                // a reuses the column formulas for stature and front bowing, so each fragment sits
                // at the crest height of the wall at its lateral position, pushed ahead by curl.
                float a = rank * 2.0f - 1.0f;
                float stature = 1.0f - a * a * 0.74f;
                float a_h = SURGE_HEIGHT * rise * stature * wallMul;
                float bf = front - a * a * 1.15f + curl * (1.1f + 0.9f * flare);
                float y = -1.12f + a_h * (0.86f + 0.22f * flare) + curl * 0.22f;
                float s = 0.055f + 0.055f * flare;
                box(vc, mat, tmp, cx, cy, cz, ax, az, bf, a * SURGE_HALF_WIDTH, y, s, s * (0.7f + 0.4f * selector), s,
                        mix(FOAM, WHITE, flare), opaque(amount * (1.0f - spill) * 0.92f));
            }
        }

        // 5) Embruns : gouttes projetées en avant depuis le front, en arc balistique.
        if (foam > 0.01f) {
            for (int i = 0; i < 46; i++) {
                float rank = hash(seed, 7900 + i * 13);
                float flare = hash(seed, 8000 + i * 23);
                float flight = hash(seed, 8100 + i * 37);
                // Each droplet lives for 0.30 of life, starting somewhere between 0.50 and 0.68,
                // and p is its own progress. With rank 0.5 it is born at 0.59, so at life 0.74 p =
                // 0.5.
                float bornAt = 0.5f + rank * 0.18f;
                float p = (life - bornAt) / 0.30f;
                if (p <= 0.0f || p >= 1.0f) {
                    continue;
                }
                float vAlong = 2.1f + 2.6f * flare;
                // Sideways speed spans -2.6 to 2.6 and is scaled by 0.55 + 0.45p, so droplets fan
                // out as they fly.
                float vSide = (flight * 2.0f - 1.0f) * 2.6f;
                float df = front + p * vAlong * (0.45f + 0.55f * flare);
                // Height is a launch term minus a gravity term. With rank 0 and flare 0 at p = 1
                // it gives -1.12 + 3.6 - 4.3 = -1.82, so the droplet has already been culled by
                // the -1.16 floor check.
                float dy = -1.12f + p * (3.6f + 1.7f * rank) - p * p * (4.3f + 1.6f * flare);
                if (dy < -1.16f) {
                    continue;
                }
                float s = (0.055f + 0.05f * flight) * (1.0f - p * 0.45f);
                int rgb = mix(SPRAY, WHITE, flare * 0.75f);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, df,
                        vSide * (0.55f + 0.45f * p), dy,
                        s, s * 1.3f, s,
                        p * 7.0f * (rank - 0.5f), p * 5.0f, p * 4.0f, rgb, opaque(amount * foam * (1.0f - p * 0.8f)));
            }
        }

        // 6) Ondes de retrait : anneaux concentriques qui s'étalent autour du centre
        // pendant que le mur retombe.
        if (spill > 0.02f) {
            for (int w = 0; w < 3; w++) {
                // The three rings start 0.14 of spill apart, so ring 2 appears only once spill
                // passes 0.28.
                float ringT = spill - w * 0.14f;
                if (ringT <= 0.0f) {
                    continue;
                }
                // Each ring expands from 0.9; at ringT 1, ring 0 reaches 0.9 + 4.6 = 5.5 and ring
                // 2 reaches 7.2.
                float ringR = 0.9f + ringT * (4.6f + w * 0.85f);
                int segments = 30 + w * 6;
                // smooth(ringT × 1.12) reaches 1 at ringT ≈ 0.893, so each ring fades out before
                // its full expansion. Once the alpha product rounds to 10 or less, opaque returns
                // 0 and box draws nothing.
                float ringWane = (1.0f - smooth(ringT * 1.12f)) * (1.0f - spill * 0.25f);
                for (int i = 0; i < segments; i++) {
                    float ang = i * TAU / segments + w * 0.22f;
                    float split = hash(seed, 8200 + w * 97 + i * 5);
                    // Segments whose hash exceeds 0.86 are left out, which breaks the ring into
                    // pieces.
                    if (split > 0.86f) {
                        continue;
                    }
                    float r = ringR * (0.95f + 0.1f * Mth.sin(ang * 3.0f + spill * 5.0f));
                    float ry = -1.14f + 0.045f * Mth.sin(ang * 5.0f + life * 12.0f);
                    float s = 0.085f + 0.055f * split;
                    // Ring points are passed as f = cos·r, s = sin·r, so the circle sits in the
                    // axis frame; because it is a full circle, the axis only rotates where the
                    // segments start.
                    box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, ry,
                            s * 1.45f, 0.03f + 0.02f * split, s * 1.45f,
                            mix(SHALLOW, FOAM, split), opaque(amount * ringWane * 0.7f));
                }
            }
        }

        // 7) Ruissellement : gouttes qui glissent le long de la face du mur.
        if (rise > 0.12f && wallMul > 0.05f) {
            // Drips slide down the wall face; the h < 0.35 check hides drips on columns that are
            // still too low.
            for (int i = 0; i < 34; i++) {
                float rank = hash(seed, 8400 + i * 23);
                float across = hash(seed, 8500 + i * 41);
                float drip = hash(seed, 8600 + i * 13);
                float a = across * 2.0f - 1.0f;
                float h = SURGE_HEIGHT * rise * (1.0f - a * a * 0.74f) * wallMul;
                if (h < 0.35f) {
                    continue;
                }
                // pLife loops from 0 to 1 at 0.7–1.25 cycles per unit of life, and the rank offset
                // keeps drips out of step with each other.
                float pLife = fract(life * (0.7f + 0.55f * drip) + rank);
                // Each drip slides from the top of the local wall down to 8% of its height; at
                // pLife 0.5 it sits at 0.54 h above the baseline.
                float dy = -1.12f + h * (1.0f - pLife * 0.92f);
                float df = front - a * a * 1.15f + curl * 0.55f + (drip - 0.5f) * 0.2f;
                float s = 0.1f + 0.16f * (1.0f - pLife);
                box(vc, mat, tmp, cx, cy, cz, ax, az, df, a * SURGE_HALF_WIDTH, dy,
                        0.055f, s, 0.045f + 0.025f * drip,
                        mix(SHALLOW, FOAM, 0.35f + 0.55f * (1.0f - pLife)), opaque(amount * wallMul * (0.55f - 0.3f * pLife)));
            }
        }

        // 8) Sol mouillé : nappe plate laissée derrière le front.
        if (crest > 0.02f) {
            // The wet patch covers f from -3.6 up to 1.1 past the front, so it stretches forward
            // as the front advances. rank 0 gives -3.6 and rank 1 gives the trail end.
            float trail = front + 1.1f;
            for (int i = 0; i < 40; i++) {
                float rank = hash(seed, 8700 + i * 19);
                float spray = hash(seed, 8800 + i * 7);
                float f = -3.6f + (trail + 3.6f) * rank;
                float side = (spray * 2.0f - 1.0f) * SURGE_HALF_WIDTH * (1.05f - 0.25f * rank);
                // The patch fades with spill to 20% at full spill; its low 0.34 alpha factor is
                // still raised to SOLID_FLOOR by opaque once it passes 10.
                float gone = 1.0f - spill * 0.8f;
                if (gone <= 0.04f) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, ax, az, f, side, -1.16f + 0.015f * rank,
                        0.3f + 0.18f * rank, 0.022f, 0.3f + 0.18f * spray,
                        mix(DEEP, OCEAN, rank * 0.6f), opaque(amount * gone * 0.34f));
            }
        }
    }

    // ------------------------------------------------------------------
    // MAELSTROM — cuvette en vortex, gorge, geyser, seiche, refermeture.
    // ------------------------------------------------------------------

    private static void renderMaelstrom(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                        float cx, float cy, float cz,
                                        float life, float ax, float az,
                                        int amount255, int seed) {
        // Same envelope shape as SURGE: fade in over the first 5% of life, fade out over the last
        // 7%.
        int amount = Math.round(amount255 * smooth(life / 0.05f) * (1.0f - smooth((life - 0.93f) / 0.07f)));
        if (amount <= 4) {
            return;
        }

        // open widens the basin over 0–0.20. spin is a steady angle of 10 rad per unit of life
        // that drives every rotation. collapse closes the vortex over 0.60–0.80, and jet rises
        // over 0.76–0.90 and falls over 0.94–1.0. vortex fades every basin layer as collapse
        // completes.
        float open = smooth(life / 0.20f);
        float spin = life * 10.0f;
        float collapse = smooth((life - 0.60f) / 0.20f);
        float jet = smooth((life - 0.76f) / 0.14f) * (1.0f - smooth((life - 0.94f) / 0.06f));
        float vortex = 1.0f - collapse;

        // 1) Anneaux de la cuvette, de plus en plus profonds et rapides vers le centre.
        if (vortex > 0.02f) {
            for (int w = 0; w < BASIN_RINGS; w++) {
                // depthT goes 0, 0.25, 0.5, 0.75, 1 from the rim inward.
                float depthT = w / (float) (BASIN_RINGS - 1);
                // Inner rings shrink to 20% of the basin radius, and collapse pulls them in
                // harder. At collapse 1, the outer ring keeps 75% of its size while the inner one
                // keeps 0.2 × 0.05 = 1%, which the 0.1 check then skips.
                float ringR = BASIN_RADIUS * (1.0f - depthT * 0.80f) * open
                        * (1.0f - collapse * (0.25f + 0.7f * depthT));
                if (ringR < 0.1f) {
                    continue;
                }
                // Depth grows with the square of depthT, so the middle ring (0.5) sits at -0.95 -
                // 3.3 × 0.25 = -1.775 at full opening.
                float y = -0.95f - BASIN_DEPTH * depthT * depthT * open;
                // Inner rings turn faster, up to 3.4 times the outer speed at depthT 1.
                float omega = 1.0f + depthT * 2.4f;
                // Segment count drops by 4 per ring, 44 down to 28.
                int segments = Math.max(18, Math.round(44 - w * 4));
                for (int i = 0; i < segments; i++) {
                    float split = hash(seed, 9100 + w * 211 + i * 7);
                    float ang = i * TAU / segments + spin * omega + w * 0.47f;
                    float r = ringR * (0.9f + 0.16f * Mth.sin(ang * 3.0f + life * 9.0f + w));
                    float ry = y + 0.1f * Mth.sin(ang * 4.0f + life * 11.0f) - 0.05f * split;
                    // Pente descendante vers l'intérieur de la cuvette.
                    float pitch = -(0.42f + 0.95f * depthT);
                    float s = (0.185f - 0.055f * depthT) * (0.85f + 0.3f * split);
                    int rgb = mix(mix(SHALLOW, OCEAN, depthT), ABYSS, depthT * depthT * 0.85f);
                    int c_ = opaque(amount * vortex * (0.52f + 0.4f * (1.0f - depthT)));
                    // Yaw is set to each segment's own angle and the pitch tilts it down toward
                    // the centre, steeper for deeper rings.
                    rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, ry,
                            s * 1.55f, s * 0.52f, s * 1.05f, ang, pitch, 0.0f, rgb, c_);
                }
            }
        }

        // 2) Quatre bras spiraux d'écume qui descendent et tournent plus vite vers le fond.
        if (vortex > 0.02f) {
            for (int arm = 0; arm < 4; arm++) {
                // Four arms spaced a quarter turn apart.
                float armOffset = arm * (float) (Math.PI / 2.0);
                for (int step = 0; step < 30; step++) {
                    float t = step / 29.0f;
                    float split = hash(seed, 9400 + arm * 131 + step * 17);
                    if (split > 0.9f) {
                        continue;
                    }
                    float ringR = BASIN_RADIUS * (1.0f - t * 0.88f) * open
                            * (1.0f - collapse * (0.2f + 0.75f * t));
                    // Each arm winds 1.6 turns from rim to bottom, and deeper steps spin faster,
                    // so the spiral tightens as it rotates.
                    float ang = armOffset + t * TAU * 1.6f + spin * (1.0f + t * 2.4f);
                    float ry = -0.95f - BASIN_DEPTH * t * t * open + 0.06f * Mth.sin(t * 20.0f + life * 14.0f);
                    float s = (0.085f - 0.03f * t) * (0.8f + 0.45f * split);
                    int rgb = mix(FOAM, SPRAY, t * 0.8f);
                    box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * ringR, Mth.sin(ang) * ringR, ry,
                            s * 1.35f, s * 0.55f, s * 1.35f, rgb, opaque(amount * vortex * (0.9f - 0.35f * t)));
                }
            }
        }

        // 3) Gorge : petits anneaux sombres qui tournent vite au fond du puits.
        if (vortex > 0.02f) {
            // The throat radius follows open and shrinks with vortex; rings closer to ring 3 are
            // smaller (55% less) and sit deeper.
            float eye = 0.62f * open * vortex;
            for (int ring = 0; ring < 4; ring++) {
                float ringT = ring / 3.0f;
                float ringR = eye * (1.0f - ringT * 0.55f);
                if (ringR < 0.05f) {
                    continue;
                }
                float y = -0.95f - BASIN_DEPTH * open * (0.72f + 0.26f * ringT);
                // Spoke counts are 14, 12, 10 and 8 from the outer throat ring inward.
                int spokes = 14 - ring * 2;
                for (int spoke = 0; spoke < spokes; spoke++) {
                    float ang = spoke * TAU / spokes + spin * (3.4f + ringT * 1.6f);
                    float pulse = 0.88f + 0.18f * Mth.sin(life * 24.0f + ringT * 2.4f);
                    box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * ringR * pulse, Mth.sin(ang) * ringR * pulse,
                            y, 0.115f, 0.085f, 0.115f, mix(ABYSS, DEEP, ringT * 0.45f),
                            opaque(amount * vortex * (0.95f - 0.2f * ringT)));
                }
            }
        }

        // 4) Lèvre de la cuvette : anneau ondulé et incliné qui tourne au bord.
        if (open > 0.05f && vortex > 0.02f) {
            // 44 boxes around the rim, slightly outside the basin radius, bobbing with a
            // three-lobed sine.
            int wallX = 44;
            for (int i = 0; i < wallX; i++) {
                float split = hash(seed, 9700 + i * 19);
                float ang = i * TAU / wallX + spin * 0.85f;
                float r = BASIN_RADIUS * open * (1.02f + 0.08f * Mth.sin(ang * 5.0f + life * 8.0f))
                        * (1.0f - collapse * 0.3f);
                float y = -1.02f + 0.30f * open * (0.55f + 0.45f * Mth.sin(ang * 3.0f - life * 10.0f))
                        + 0.06f * split;
                float s = 0.095f + 0.055f * split;
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        s * 1.4f, s * 0.7f, s * 0.95f, ang, -0.35f, 0.0f,
                        mix(AZURE, FOAM, split * 0.65f), opaque(amount * vortex * 0.78f));
            }
        }

        // 5) Geyser : colonne torsadée qui jaillit du centre, puis couronne de gerbe.
        if (jet > 0.01f) {
            // jetReach grows over 0.76–0.86, faster than jet, and drives how tall the column has
            // grown.
            float jetReach = smooth((life - 0.76f) / 0.10f);
            int pillarSteps = 26;
            for (int step = 0; step < pillarSteps; step++) {
                float u = (step + 0.5f) / pillarSteps;
                float rank = hash(seed, 9900 + step * 23);
                // held is how far step u has risen: a step starts once jetReach passes 0.55u and
                // is fully raised 0.45 later. The top step (u ≈ 0.98) only begins at jetReach ≈
                // 0.54.
                float held = Mth.clamp((jetReach - u * 0.55f) / 0.45f, 0.0f, 1.0f);
                if (held <= 0.0f) {
                    continue;
                }
                // Steps rise with held, so the column grows upward from the centre and narrows
                // toward the top through coneR.
                float y = -1.10f + GEYSER_HEIGHT * u * held;
                float coneR = (0.78f - 0.46f * u) * (0.85f + 0.3f * rank) * held;
                // Strands per step go from 11 at the base to round(6.1) = 6 at the top step (u ≈
                // 0.98).
                int strands = Math.max(5, Math.round(11 - u * 5));
                for (int s = 0; s < strands; s++) {
                    float ang = s * TAU / strands + spin * (1.6f + u * 1.2f);
                    float fs = (0.145f - 0.07f * u) * (0.85f + 0.28f * rank);
                    int rgb = mix(mix(OCEAN, SHALLOW, u), WHITE, u * u * 0.8f);
                    box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * coneR, Mth.sin(ang) * coneR, y,
                            fs, fs * 1.55f, fs, rgb,
                            opaque(amount * jet * (0.92f - 0.3f * u)));
                }
            }
            // Gerbe qui retombe en couronne depuis le sommet.
            float veil = smooth((life - 0.84f) / 0.12f);
            if (veil > 0.02f) {
                for (int i = 0; i < 40; i++) {
                    float rank = hash(seed, 10100 + i * 29);
                    float spark = hash(seed, 10200 + i * 13);
                    float ang = i * TAU / 40.0f + rank * 0.5f;
                    float fling = veil * (1.5f + 2.4f * spark);
                    // Drops start near the geyser top and fall with veil². For example, rank 0 and
                    // spark 1 at veil 1 give -1.1 + 8.28 - 7.3 = -0.12.
                    float dy = -1.10f + GEYSER_HEIGHT * (0.92f + 0.08f * rank) - veil * veil * (4.2f + 3.1f * spark);
                    if (dy < -1.14f) {
                        continue;
                    }
                    float s = 0.065f + 0.05f * spark;
                    rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * fling, Mth.sin(ang) * fling, dy,
                            s, s * 1.25f, s, ang, veil * 3.0f, veil * 2.0f,
                            mix(SPRAY, WHITE, rank), opaque(amount * jet * (1.0f - veil * 0.55f)));
                }
            }
        }

        // 6) Seiche : pellicule ondulante autour de la cuvette.
        if (open > 0.04f) {
            // The sloshing ring is drawn while the basin is open; its alpha fades with vortex but
            // keeps at least 0.55 of it.
            float lapActive = vortex * (0.55f + 0.45f * open);
            for (int ring = 0; ring < 3; ring++) {
                float ringT = ring / 2.0f;
                float ringR = BASIN_RADIUS * (1.02f + 0.16f * ringT) * open;
                int segments = 38 + ring * 8;
                for (int i = 0; i < segments; i++) {
                    float split = hash(seed, 10400 + ring * 137 + i * 11);
                    if (split > 0.88f) {
                        continue;
                    }
                    float ang = i * TAU / segments + spin * (0.55f - 0.12f * ringT) + ring * 0.31f;
                    float r = ringR * (0.97f + 0.07f * Mth.sin(ang * 4.0f + life * 7.0f));
                    float ry = -1.15f + 0.055f * Mth.sin(ang * 6.0f + life * 9.0f) + 0.02f * split;
                    float s = 0.115f + 0.07f * split;
                    rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, ry,
                            s * 1.5f, 0.028f + 0.018f * split, s * 1.1f, -ang, 0.0f, 0.0f,
                            mix(mix(OCEAN, SHALLOW, ringT), FOAM, split * 0.45f),
                            opaque(amount * lapActive * (0.62f - 0.14f * ringT)));
                }
            }
        }

        // 7) Bulles : tracers blancs qui remontent du fond en spirale,
        // déphasés par rank pour éviter une montée synchronisée.
        if (open > 0.08f) {
            for (int i = 0; i < 30; i++) {
                float rank = hash(seed, 10600 + i * 29);
                float slot = hash(seed, 10700 + i * 17);
                float thrift = hash(seed, 10800 + i * 43);
                // p loops 0→1 per bubble at 0.42–0.80 cycles per unit of life, and the rank offset
                // desynchronizes the bubbles.
                float p = fract(life * (0.42f + 0.38f * thrift) + rank);
                float ang = slot * TAU + spin * 1.2f * p;
                float r = (0.22f + 0.95f * slot) * open * (1.0f - p * 0.55f);
                // A bubble rises from the basin floor (-0.95 - 3.3 at full opening) at p = 0 to
                // -0.6 at p = 1, moving inward as it rises.
                float y = -0.95f - BASIN_DEPTH * open * (1.0f - p) + 0.35f * p;
                float s = (0.045f + 0.04f * thrift) * (0.6f + 0.55f * p);
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        s, s, s, mix(SPRAY, WHITE, p * 0.7f), opaque(amount * vortex * (0.3f + 0.55f * p)));
            }
        }

        // 8) Paroi de l'entonnoir : anneaux serrés qui descendent du bord vers le fond
        // en tournant de plus en plus vite.
        if (vortex > 0.02f) {
            // Thirty stacked rings form the funnel wall from rim (t = 0) to bottom (t = 1).
            int stairs = 30;
            for (int i = 0; i < stairs; i++) {
                float t = i / (float) (stairs - 1);
                float edge = 1.0f - t * 0.86f;
                float radial = BASIN_RADIUS * edge * (1.0f - collapse * (0.22f + 0.74f * t))
                        * (0.96f + 0.07f * Mth.sin(t * 9.0f + life * 12.0f));
                if (radial < 0.05f) {
                    continue;
                }
                // Depth from edge: edge 1 gives 0, and at t = 1 edge is 0.14, giving 3.3 × 0.98 +
                // 0.7 × 0.86 ≈ 3.84.
                float depth = BASIN_DEPTH * (1.0f - edge * edge) + 0.7f * (1.0f - edge);
                // Wall rings start from -0.18, higher than the -0.95 used by the other basin
                // layers.
                float baseY = -0.18f - depth * open;
                float hy = 0.28f - 0.14f * t;
                float hl = hy * 1.35f;
                // The count is chosen so boxes roughly tile the circumference. At t = 0 and radial
                // 4.35, hl is 0.378, so 27.33 / (2 × 0.378 × 0.72) ≈ 50.2 gives 50 segments; small
                // rings keep at least 9.
                int segments = Math.max(9, Math.round(TAU * radial / (hl * 2.0f * 0.72f)));
                float rotation = spin * (1.0f + t * 2.4f) + t * TAU * 1.6f;
                float slope = -(0.18f + 0.82f * edge * open);
                for (int n = 0; n < segments; n++) {
                    float split = hash(seed, 11100 + i * 173 + n * 29);
                    float ang = n * TAU / segments + rotation;
                    float ringR = radial * (0.985f + 0.03f * split);
                    float y = baseY + 0.06f * Mth.sin(t * 16.0f + life * 13.0f + n * 0.7f) + 0.03f * split;
                    rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * ringR, Mth.sin(ang) * ringR, y,
                            hy * 0.95f, hy * 0.44f, hl, ang, slope, 0.0f,
                            mix(mix(AZURE, OCEAN, t * 0.85f), ABYSS, t * t * 0.8f), opaque(amount * vortex * (0.74f + 0.24f * (1.0f - t))));
                }
            }
        }

        // 9) Remplissage de l'entonnoir : éclats d'eau répartis dans le volume,
        // entraînés par la rotation.
        if (vortex > 0.02f && open > 0.05f) {
            // 120 shards; rank doubles as the depth fraction t, so each shard sits at a hashed
            // level of the funnel.
            for (int i = 0; i < 120; i++) {
                float rank = hash(seed, 12000 + i * 37);
                float slot = hash(seed, 12200 + i * 53);
                float wisp = hash(seed, 12400 + i * 19);
                float t = rank;
                float radial = BASIN_RADIUS * (1.0f - t * 0.86f) * open * (1.0f - collapse * (0.22f + 0.74f * t));
                if (radial < 0.08f) {
                    continue;
                }
                // The square root spreads shards evenly over the disc's area rather than
                // clustering them at the centre.
                float distance = radial * (float) Math.sqrt(slot) * 0.92f;
                float ang = wisp * TAU + spin * (1.0f + t * 2.4f) * (0.8f + 0.4f * slot);
                float y = -0.95f - BASIN_DEPTH * t * t * open + 0.2f * Mth.sin(life * 15.0f + wisp * 9.0f);
                float size = (0.15f + 0.11f * slot) * (1.0f - 0.3f * t);
                int rgb = mix(mix(SHALLOW, OCEAN, t * 0.7f), AZURE, wisp * 0.55f);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * distance, Mth.sin(ang) * distance, y,
                        size * 0.8f, size * 0.52f, size * 1.45f, ang, -(0.3f + 0.7f * t), 0.0f, rgb,
                        opaque(amount * vortex * (0.62f + 0.30f * (1.0f - t))));
            }
        }

        // 10) Cœur du fond : couronne sombre, double hélice, bulles rapides et œil
        // central pour rendre la profondeur lisible.
        if (vortex > 0.02f && open > 0.06f) {
            // core sets the size of the bottom features and keeps 45% of open at full collapse;
            // floor is the basin bottom at the current opening.
            float core = open * (1.0f - collapse * 0.55f);
            float floor = -0.95f - BASIN_DEPTH * open;
            // Twelve dark wedges ring the bottom, tilted at -0.85.
            for (int arm = 0; arm < 12; arm++) {
                float wisp = hash(seed, 13000 + arm * 101);
                float ang = arm * TAU / 12.0f + spin * 1.7f;
                float r = (0.52f + 0.30f * wisp) * core;
                float y = floor + 0.28f + 0.16f * Mth.sin(life * 9.0f + arm * 1.7f);
                float size = 0.44f * (0.85f + 0.3f * wisp);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        size * 1.45f, size * 0.5f, size * 1.05f, ang, -0.85f, 0.0f,
                        mix(DEEP, OCEAN, wisp * 0.55f), opaque(amount * vortex * 0.9f));
            }
            for (int step = 0; step < 40; step++) {
                float wisp = hash(seed, 13200 + step * 59);
                float t = step / 39.0f;
                // Odd steps are offset by about π, so the 40 steps form two intertwined helices
                // that climb 1.45 × core.
                float ang = t * TAU * 2.4f + spin * 3.1f + (step % 2) * 3.1416f;
                float r = (0.20f + 0.46f * (1.0f - t)) * core;
                float y = floor + 0.10f + t * (1.45f * core) + 0.07f * Mth.sin(life * 17.0f + step);
                float size = 0.23f * (0.8f + 0.45f * wisp);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        size * 1.3f, size * 0.85f, size * 1.3f, ang, -0.55f, 0.0f,
                        mix(OCEAN, SHALLOW, t * 0.7f), opaque(amount * vortex * (0.88f - 0.2f * t)));
            }
            // Fast bubbles at hashed radius and height above the floor, spinning 4.2–6.8 times the
            // base speed.
            for (int pulse = 0; pulse < 54; pulse++) {
                float wisp = hash(seed, 13500 + pulse * 23);
                float radialRoll = hash(seed, 13700 + pulse * 41);
                float vertical = hash(seed, 13900 + pulse * 13);
                float phase = spin * (4.2f + 2.6f * radialRoll);
                float ang = wisp * TAU + phase;
                float r = (0.10f + 0.72f * radialRoll) * core;
                float y = floor + 0.05f + vertical * (1.9f * core) + 0.10f * Mth.sin(life * 26.0f + wisp * 11.0f);
                float size = 0.115f * (0.7f + 0.6f * vertical);
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        size, size * 1.45f, size, mix(SPRAY, WHITE, vertical * 0.75f),
                        opaque(amount * vortex * (0.6f + 0.35f * radialRoll)));
            }
            // The central eye pulses about ±7% around 0.3 × core radius.
            float eyeRadius = 0.3f * core * (0.9f + 0.14f * Mth.sin(life * 20.0f));
            for (int eye = 0; eye < 16; eye++) {
                float wisp = hash(seed, 14100 + eye * 71);
                float ang = eye * TAU / 16.0f + spin * 0.9f;
                // Alternate eye boxes sit 0.14 higher, giving a stepped rim.
                float step = (eye % 2) * 0.14f;
                float size = 0.15f * (0.85f + 0.3f * wisp);
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * eyeRadius, Mth.sin(ang) * eyeRadius,
                        floor + 0.08f + step, size, size * 1.2f, size,
                        mix(ABYSS, DEEP, wisp * 0.3f), opaque(amount * vortex * 0.96f));
            }
        }

        // 11) Refermeture : une surface d'eau opaque s'étend du bord vers le centre
        // et recouvre le trou, puis se rétracte en fin d'effet.
        float sealGrow = smooth((life - 0.5f) / 0.22f);
        float sealBack = smooth((life - 0.9f) / 0.07f);
        // The hole radius is capped by open, shrinks as sealGrow rises and grows back with
        // sealBack. At life 0.61, sealGrow = 0.5 and open = 1, so innerR = 4.35 × 0.5 = 2.175.
        float innerR = BASIN_RADIUS * Math.min(open, Math.max(1.0f - sealGrow, sealBack));
        // The outer edge stays at least 0.92 of the basin radius and shrinks to 18% of that as
        // sealBack completes.
        float outerR = BASIN_RADIUS * Math.max(open, 0.92f) * (1.0f - 0.82f * sealBack);
        int sealRings = 11;
        // The loop stops as soon as innerR reaches outerR, since there is then no surface between
        // the hole and the edge.
        for (int ring = 0; ring < sealRings && innerR < outerR; ring++) {
            // 11 rings at the midpoints rk = 0.045 … 0.955 of outerR.
            float rk = (ring + 0.5f) / sealRings;
            float radial = outerR * rk;
            // Rings inside the hole are skipped, with 0.22 of overlap so the surface edge reaches
            // just inside the hole.
            if (radial < innerR - 0.22f) {
                continue;
            }
            // lip grows with distance past the hole edge (full 0.55 beyond it) or with sealGrow²,
            // and adds a little foam tint.
            float lip = Math.max(sealGrow * sealGrow, Mth.clamp((radial - innerR) / 0.55f, 0.0f, 1.0f));
            // About 13 segments per unit of radius, at least 7.
            int segments = Math.max(7, Math.round(radial * 13.0f));
            for (int i = 0; i < segments; i++) {
                float wisp = hash(seed, 14500 + ring * 149 + i * 31);
                float ang = i * TAU / segments + ring * 0.31f + spin * 0.22f;
                float y = -0.98f + 0.085f * Mth.sin(ang * 3.0f + life * 7.0f + rk * 5.0f)
                        + 0.045f * Mth.sin(rk * 11.0f - life * 9.0f) + 0.03f * wisp;
                float size = 0.225f * (0.86f + 0.26f * wisp);
                int rgb = mix(mix(SHALLOW, AZURE, 1.0f - rk), FOAM, lip * 0.18f + wisp * 0.12f);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * radial, Mth.sin(ang) * radial, y,
                        size * 1.95f, size * 0.46f, size * 1.6f, ang, 0.0f, 0.0f, rgb, opaque(amount));
            }
        }
        // Bourrelet d'écume sur le bord intérieur de la surface qui se referme.
        if (innerR > 0.25f && innerR < outerR) {
            int segments = Math.max(10, Math.round(innerR * 15.0f));
            for (int i = 0; i < segments; i++) {
                float wisp = hash(seed, 14900 + i * 53);
                float ang = i * TAU / segments + spin * 1.25f;
                float r = innerR * (0.98f + 0.07f * Mth.sin(ang * 4.0f + life * 12.0f));
                float y = -0.93f + 0.1f * Mth.sin(ang * 5.0f - life * 13.0f) + 0.04f * wisp;
                float size = 0.105f * (0.8f + 0.5f * wisp);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        size * 1.5f, size * 0.8f, size * 1.1f, ang, -0.3f, 0.0f,
                        mix(FOAM, WHITE, wisp * 0.6f), opaque(amount));
            }
        }
    }

    // ------------------------------------------------------------------
    // RIME — givre : étoile au sol, épines, cage, éclatement, brume.
    // ------------------------------------------------------------------

    private static void renderRime(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz,
                                   float life, float ax, float az,
                                   int amount255, int seed) {
        // Fade in over the first 4% of life, fade out over the last 8%.
        int amount = Math.round(amount255 * smooth(life / 0.04f) * (1.0f - smooth((life - 0.92f) / 0.08f)));
        if (amount <= 4) {
            return;
        }

        // Phase windows: creep 0–0.22, bloom 0.10–0.46, pinch 0.30–0.66, ready 0.60–0.80, shatter
        // 0.78–0.92; intact fades every piece tied to the cage and the star.
        float creep = smooth(life / 0.22f);
        float bloom = smooth((life - 0.10f) / 0.36f);
        float pinch = smooth((life - 0.30f) / 0.36f);
        float ready = smooth((life - 0.60f) / 0.20f);
        float shatter = smooth((life - 0.78f) / 0.14f);
        float intact = 1.0f - shatter;

        // 1) Étoile de givre au sol : huit branches qui rampent vers l'extérieur,
        // avec quelques barbes latérales.
        for (int branch = 0; branch < 8; branch++) {
            // Eight branches 45° apart, each turned by up to 0.35 rad of hash jitter.
            float base = branch * TAU / 8.0f + hash(seed, 11000 + branch) * 0.35f;
            int segs = 16;
            for (int s = 0; s < segs; s++) {
                // t runs from 1/16 to 1 so the first segment is already off the centre.
                float t = (s + 1) / (float) segs;
                // Outer segments start later: segment t appears once creep exceeds 0.55t and is
                // fully grown 0.45 later. The tip (t = 1) begins at creep 0.55 and finishes at
                // 1.0.
                float growth = Mth.clamp((creep - t * 0.55f) / 0.45f, 0.0f, 1.0f);
                if (growth <= 0.0f) {
                    continue;
                }
                float h_s = hash(seed, 11100 + branch * 97 + s * 11);
                float ang = base + (h_s - 0.5f) * 0.3f * t;
                // r scales with growth, so each segment slides outward to its final spot at t ×
                // 4.6.
                float r = t * 4.6f * growth;
                float y = -1.15f + 0.02f * h_s;
                float taper = (0.115f - 0.055f * t) * (0.8f + 0.4f * h_s);
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        taper * 1.3f, 0.032f + 0.022f * h_s, taper * 1.3f,
                        mix(ICE_PALE, FROST, h_s), opaque(amount * growth * (0.92f - 0.3f * t) * intact));

                // Barbes : un segment sur trois, d'un côté ou de l'autre de la branche.
                if (s % 3 == 2 && h_s > 0.35f) {
                    float barbSide = (hash(seed, 11200 + branch * 31 + s) - 0.5f) > 0.0f ? 1.0f : -1.0f;
                    float barbAng = ang + barbSide * 0.62f;
                    float barbR = r * 0.82f;
                    float barbLen = 0.42f * (1.0f - t) * growth;
                    // The barb sits 0.62 rad off the branch, at 0.82 r plus a length that is
                    // longer for inner segments.
                    box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(barbAng) * (barbR + barbLen),
                            Mth.sin(barbAng) * (barbR + barbLen), y,
                            0.07f, 0.028f, 0.07f,
                            mix(ICE, ICE_PALE, h_s),
                            opaque(amount * growth * 0.7f * intact));
                }
            }
        }

        // 2) Couronne d'épines : hautes pointes inclinées vers l'extérieur.
        for (int p = 0; p < SPIKE_COUNT; p++) {
            float h_b = hash(seed, 11400 + p * 53);
            float h_c = hash(seed, 11500 + p * 29);
            // Spikes are evenly spaced with ±0.125 rad of jitter, and each starts at a radius
            // between 1.7 and 2.75.
            float ang = p * TAU / SPIKE_COUNT + (h_b - 0.5f) * 0.25f;
            float base = 1.7f + 1.05f * h_c;
            // Height grows with bloom and drops to 15% as shatter completes; spikes under 0.1 are
            // skipped.
            float spikeH = SPIKE_HEIGHT * (0.52f + 0.48f * h_b) * bloom * (1.0f - shatter * 0.85f);
            if (spikeH < 0.1f) {
                continue;
            }
            // About one facet per 0.26 of height, with at least 4.
            int steps = Math.max(4, Mth.floor(spikeH / 0.26f));
            float spur = 0.16f + 0.22f * h_c;
            for (int s = 0; s < steps; s++) {
                float t = (s + 0.5f) / steps;
                float y = -1.15f + spikeH * t;
                // The outward offset grows with t², so spikes curve away from the centre near
                // their tips.
                float tilt = spur * t * t * 1.3f;
                float r = base + tilt;
                // Facets taper from about 0.20 at the base to 0.04 at the tip before hash scaling.
                float facet = (0.205f - 0.165f * t) * (0.85f + 0.3f * h_b);
                int rgb = mix(mix(ICE_DEEP, ICE, t), FROST, t * t * 0.7f);
                rot(vc, mat, tmp, cx, cy, cz, ax, az,
                        Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        facet * 1.2f, spikeH / steps * 0.62f, facet * 1.2f,
                        ang, spur * t, (h_c - 0.5f) * 0.4f, rgb,
                        opaque(amount * (0.7f + 0.28f * t) * (1.0f - shatter * 0.7f)));
            }
        }

        // 3) Pointes centrales : trois épines plus courtes, ancre de la cage.
        for (int b = 0; b < 3; b++) {
            float h_b = hash(seed, 11700 + b * 71);
            // Three inner spikes 120° apart, turned 0.4 rad, at radius 0.86 leaning out to 1.16.
            float ang = b * TAU / 3.0f + 0.4f;
            float riseM = (2.05f + 0.75f * h_b) * bloom * (1.0f - shatter * 0.8f);
            int steps = Math.max(5, Mth.floor(riseM / 0.24f));
            for (int s = 0; s < steps; s++) {
                float t = (s + 0.5f) / steps;
                float y = -1.15f + riseM * t;
                float r = 0.86f + t * 0.3f;
                float facet = (0.235f - 0.185f * t) * (0.9f + 0.2f * h_b);
                rot(vc, mat, tmp, cx, cy, cz, ax, az,
                        Mth.cos(ang) * r, Mth.sin(ang) * r, y,
                        facet * 1.25f, riseM / steps * 0.6f, facet * 1.25f,
                        ang, 0.24f * t, 0.0f, mix(ICE, FROST, t * 0.8f),
                        opaque(amount * (0.72f + 0.26f * t) * (1.0f - shatter * 0.7f)));
            }
        }

        // 4) Cage : anneaux de givre autour du centre, qui tremblent avant de céder.
        if (pinch > 0.02f && intact > 0.02f) {
            // The cage radius grows with pinch up to 0.92.
            float r = 0.92f * pinch;
            // crack is a fast shake (52 rad per unit of life) whose amplitude grows with ready up
            // to 0.045; it offsets both angle and height.
            float crack = ready * 0.045f * Mth.sin(life * 52.0f);
            for (int ring = 0; ring < 3; ring++) {
                float ringT = ring / 2.0f;
                float ringR = r * (0.62f + 0.38f * ringT);
                // Ring segment counts are 18, 15 and 12.
                int segs = 18 - ring * 3;
                for (int s = 0; s < segs; s++) {
                    float h_s = hash(seed, 11900 + ring * 101 + s * 13);
                    float ang = s * TAU / segs + ringT * 0.4f + crack;
                    // Four tiers at y -0.95, -0.43, 0.09 and 0.61.
                    for (int rise = 0; rise < 4; rise++) {
                        float y = -0.95f + rise * 0.52f;
                        // Middle tiers keep 0.91 of the radius and size while the outer tiers keep
                        // 0.73, which bulges the cage at mid-height.
                        float squeeze = 1.0f - Math.abs(rise - 1.5f) * 0.18f;
                        float facet = (0.165f + 0.055f * h_s) * squeeze;
                        box(vc, mat, tmp, cx, cy, cz, ax, az,
                                Mth.cos(ang) * ringR * squeeze, Mth.sin(ang) * ringR * squeeze, y + crack * 0.5f,
                                facet, facet * 1.05f, facet,
                                mix(ICE, ICE_PALE, h_s * 0.7f),
                                opaque(amount * pinch * intact * (0.38f + 0.22f * ringT)));
                    }
                }
            }
            // Fissures avant l'éclatement : traits sombres enchâssés dans la cage.
            if (ready > 0.03f) {
                int cracks = 22;
                for (int i = 0; i < cracks; i++) {
                    float h_i = hash(seed, 12100 + i * 37);
                    float h_j = hash(seed, 12200 + i * 17);
                    // A crack shows only once ready exceeds its h_i, so their number grows with
                    // ready; h_i also sets the crack's height.
                    if (h_i > ready) {
                        continue;
                    }
                    float ang = h_j * TAU;
                    float riseY = -0.9f + h_i * 2.05f;
                    float rE_i = r * (0.58f + 0.4f * h_j);
                    float len = 0.165f + 0.12f * h_j;
                    rot(vc, mat, tmp, cx, cy, cz, ax, az,
                            Mth.cos(ang) * rE_i, Mth.sin(ang) * rE_i, riseY,
                            0.028f, len, 0.028f,
                            ang, (h_j - 0.5f) * 1.6f, (h_i - 0.5f) * 1.2f,
                            mix(ICE_DEEP, ABYSS, 0.45f), opaque(amount * ready * intact * 0.85f));
                }
            }
        }

        // 5) Éclatement : éclats projetés en arc qui tournent sur eux-mêmes,
        // puis un anneau de givre qui s'étale au sol.
        if (shatter > 0.01f) {
            int shards = 60;
            for (int i = 0; i < shards; i++) {
                float h_i = hash(seed, 12400 + i * 19);
                float h_j = hash(seed, 12500 + i * 29);
                float h_k = hash(seed, 12600 + i * 7);
                float ang = h_j * TAU;
                float speed = 1.4f + 3.2f * h_i;
                // Shards fly outward by shatter × speed, from 1.4 to 4.6 at shatter 1.
                float along = shatter * speed;
                // Each shard rises with shatter and falls with shatter²; the worst case (h_k 0,
                // h_j 0, h_i 1) at shatter 1 gives -0.7 + 1.7 - 5.5 = -4.5, below the -1.16 floor,
                // so it is culled.
                float y = -0.7f + h_k * 1.7f + shatter * (1.7f + 1.1f * h_j) - shatter * shatter * (3.4f + 2.1f * h_i);
                if (y < -1.16f) {
                    continue;
                }
                float size = (0.085f + 0.075f * h_k) * (1.0f - shatter * 0.42f);
                float spin = shatter * (7.0f + 9.0f * h_j);
                int rgb = mix(mix(ICE, ICE_PALE, h_k), FROST, h_j * 0.55f);
                rot(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * along, Mth.sin(ang) * along, y,
                        size * 1.3f, size * 0.7f, size,
                        ang + spin, spin * 0.75f, spin * 0.55f,
                        rgb, opaque(amount * (1.0f - shatter * 0.72f)));
            }
            int flecks = 34;
            for (int i = 0; i < flecks; i++) {
                float h_i = hash(seed, 12800 + i * 11);
                float ang = i * TAU / flecks;
                // Ground flecks spread from radius 0.8 to as far as 6.3 while fading with shatter.
                float along = 0.8f + shatter * (4.4f + 1.1f * h_i);
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * along, Mth.sin(ang) * along, -1.14f + 0.03f * h_i,
                        0.115f, 0.03f, 0.115f,
                        mix(FROST, WHITE, h_i), opaque(amount * (1.0f - shatter) * 0.8f));
            }
        }

        // 6) Brume de givre : voiles plats qui dérivent lentement au ras du sol.
        if (creep > 0.03f) {
            float mistLive = creep * (1.0f - shatter * 0.55f);
            for (int i = 0; i < 46; i++) {
                float rank = hash(seed, 13000 + i * 31);
                float slot = hash(seed, 13100 + i * 17);
                float flight = hash(seed, 13200 + i * 53);
                // drift loops slowly at 0.10–0.19 cycles per unit of life and turns each veil by
                // up to 0.85 rad.
                float drift = fract(life * (0.10f + 0.09f * flight) + rank);
                float ang = slot * TAU + drift * 0.85f;
                float along = (0.7f + 3.8f * rank) * creep;
                float y = -1.14f + 0.10f * flight + 0.05f * Mth.sin(life * 4.0f + rank * 9.0f);
                float size = 0.16f + 0.14f * flight;
                box(vc, mat, tmp, cx, cy, cz, ax, az, Mth.cos(ang) * along, Mth.sin(ang) * along, y,
                        size * 1.45f, 0.03f + 0.022f * slot, size * 1.45f,
                        mix(ICE_PALE, FROST, slot), opaque(amount * mistLive * (0.26f - 0.10f * (along / 4.5f))));
            }
        }

        // 7) Éclats flottants : petits cristaux qui orbitent autour de la cage.
        if (pinch > 0.04f && intact > 0.04f) {
            int motes = 26;
            for (int i = 0; i < motes; i++) {
                float h_i = hash(seed, 13400 + i * 37);
                float h_j = hash(seed, 13500 + i * 23);
                float h_k = hash(seed, 13600 + i * 11);
                // The orbit angle grows linearly with life at a hashed rate, starting from a
                // hashed phase.
                float orbit = life * (0.55f + 0.7f * h_k) + h_j * TAU;
                float r = 1.05f + 1.45f * h_i;
                float riseY = -0.85f + 1.9f * h_j + 0.14f * Mth.sin(life * 3.4f + h_i * 7.0f);
                float facet = 0.045f + 0.055f * h_k;
                rot(vc, mat, tmp, cx, cy, cz, ax, az,
                        Mth.cos(orbit) * r, Mth.sin(orbit) * r, riseY,
                        facet, facet * 1.7f, facet,
                        orbit, life * 1.8f + h_i * 6.0f, h_j * 3.0f,
                        mix(ICE, FROST, h_k), opaque(amount * pinch * intact * (0.45f + 0.35f * h_i)));
            }
        }
    }

    // Alpha nul en dessous de 11, sinon relevé au moins à SOLID_FLOOR.
    private static int opaque(float c) {
        // Values of 10 or less give 0, which box and rot skip; 11–207 are raised to SOLID_FLOOR
        // and larger values are capped at 255. For example, 100 becomes 208 and 300 becomes 255.
        int v = Math.round(c);
        if (v <= 10) {
            return 0;
        }
        return v < SOLID_FLOOR ? SOLID_FLOOR : Math.min(255, v);
    }

    // f = avancée le long de l'axe, s = décalage latéral.
    private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float ax, float az, float f, float s, float y,
                            float hf, float hy, float hs, int rgb, int color) {
        if (color <= 0 || hf <= 0.0f || hy <= 0.0f || hs <= 0.0f) {
            return;
        }
        // The forward vector is (ax, az) and the side vector is (-az, ax). With axis (0, 1) this
        // gives x = cx - s and z = cz + f, and y is added to cy unchanged.
        float x = cx + ax * f - az * s;
        float z = cz + az * f + ax * s;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z, hf, hy, hs, rgb, color);
    }

    /**
     * Places the box the same way as box, then passes the three angles through to the rotated
     * emitter; zero alpha or any non-positive half-size skips the box.
     */
    private static void rot(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float ax, float az, float f, float s, float y,
                            float hf, float hy, float hs, float rotY, float pitch, float rotZ, int rgb, int color) {
        if (color <= 0 || hf <= 0.0f || hy <= 0.0f || hs <= 0.0f) {
            return;
        }
        float x = cx + ax * f - az * s;
        float z = cz + az * f + ax * s;
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp, x, cy + y, z,
                hf, hy, hs, rotY, pitch, rotZ, rgb, color);
    }

    /**
     * Clamps t to [0, 1] before blending, so callers may pass out-of-range weights such as 0.3 +
     * 0.6t.
     */
    private static int mix(int a, int b, float t) {
        return WeaponWorldVfxManager.mixRgb(a, b, clamp(t));
    }

    private static float clamp(float value) {
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    /**
     * Fractional part that stays in [0, 1) for negative values too, e.g. -0.25 gives 0.75.
     */
    private static float fract(float v) {
        return v - (float) Math.floor(v);
    }

    /**
     * Clamped smoothstep: inputs at or below 0 give 0, at or above 1 give 1, 0.5 gives 0.5, and
     * 0.25 gives 0.15625. Every phase window above is smooth((life - start) / span).
     */
    private static float smooth(float v) {
        v = clamp(v);
        return v * v * (3.0f - 2.0f * v);
    }

    /**
     * Integer mixing of seed and n; the low 16 bits are scaled into [0, 1] with both ends
     * reachable. Each drawing group uses its own offset range of n (7100, 7300, …), so groups draw
     * independent values from one seed.
     */
    private static float hash(int seed, int n) {
        int x = seed ^ (n * 0x45D9F3B);
        x ^= x >>> 16;
        x *= 0x45D9F3B;
        x ^= x >>> 16;
        return (x & 0xFFFF) / 65535.0f;
    }
}
