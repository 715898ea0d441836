/*
 * Draws timed lightning effects out of many small coloured voxel boxes, in one of three variants
 * chosen by render: a bolt strike with a relay chain, a falling hammer that lands with a ground
 * shock zone, and a storm cloud that fires strikes and then a final blast. Every position is given
 * as forward, lateral and height offsets in a frame centred on (cx, cy, cz) and turned to face the
 * unit direction (dx, dz); box, rot and seg map those offsets to world coordinates and pass the
 * boxes to WeaponWorldVfxManager. Each variant depends only on the progress t in (0, 1), alpha and
 * salt. Phases are smoothstep windows over t, and every random choice comes from hash seeded by
 * salt, sometimes mixed with a time step so that shapes reshuffle a fixed number of times per
 * effect. The class keeps no state between calls, so the same arguments give the same sequence of
 * emit calls.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All members are static and the constructor is private, so the class is used only through the two
 * render methods.
 */
public final class ThunderSignatureVfx {
    /**
     * Values for the variant argument of render. Any value other than HAMMER or ECHO, including
     * values outside these three, draws the bolt.
     */
    public static final int BOLT = 0;
    public static final int HAMMER = 1;
    public static final int ECHO = 2;

    /**
     * Lowest alpha that opaque lets through. Any rounded alpha from 11 up to 207 is raised to this
     * value, so fading parts keep a fixed alpha until they drop out.
     */
    private static final int SOLID_FLOOR = 208;
    private static final int DEEP = 0x1E26FF;
    private static final int VIOLET = 0x5E3AFF;
    private static final int ARC = 0x8E6BFF;
    private static final int NEON = 0xC9B6FF;
    private static final int HOT = 0xFCFFBA;
    private static final int CORE = 0xFFFFFF;
    private static final int CYAN = 0x2BE8FF;
    private static final int MAGENTA = 0xFF3BD4;
    private static final int GLASS = 0x7C68A0;
    private static final int MOLTEN = 0xFFB347;
    private static final int SCORCH = 0x2A2036;

    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * Height above cy of the sky end of the main bolt, and the base for the sky-charge bolt
     * heights. The hammer starts 7.58 above it.
     */
    private static final float SKY_HEIGHT = 22f;
    /**
     * Has two uses: the half-thickness of a bolt's core segment, and the fade-in span of the bolt
     * variant's overall alpha, which reaches full strength at t = 0.04.
     */
    private static final float BOLT_CORE = 0.04f;
    /**
     * Ground height relative to cy. drawBolt clamps every node to it, and most ground marks sit
     * just above it.
     */
    private static final float GROUND_Y = -0.42f;

    private static final int GOLD_HI = 0xFFF4CB;
    private static final int GOLD = 0xF3C63E;
    private static final int GOLD_MID = 0xC68B1C;
    private static final int GOLD_DARK = 0x87560F;
    private static final int GOLD_DEEP = 0x4A2F07;
    private static final int RUNE = 0x9BF2FF;
    private static final int GRIP = 0x47301C;

    /**
     * Radius of the hammer's shock zone. Sites are scattered inside it and grow dimmer toward its
     * rim.
     */
    private static final float ZONE_RADIUS = 6.0f;

    private static final int CLOUD_DARK = 0x3B3457;
    private static final int CLOUD_LIT = 0x6A5CA8;
    /**
     * Cloud height and radius for the storm variant. Blobs are placed from these values, and the
     * blast bolts start 0.30 below CLOUD_Y.
     */
    private static final float CLOUD_Y = 8f;
    private static final float CLOUD_R = 3.4f;
    /**
     * Number of timed strikes in the storm variant. They start 0.086 apart from t = 0.20, so the
     * last one ends at 0.544 + 0.078 = 0.622, just as the charge phase begins.
     */
    private static final int STRIKES = 5;
    /**
     * Radius the bolt variant's ground crown reaches when crown = 1.
     */
    private static final float CROWN_RADIUS = 5.1f;
    /**
     * Number of relays chainRelays generates from salt when no link data is supplied.
     */
    private static final int CHAIN_LINKS = 6;

    private ThunderSignatureVfx() {
    }

    /**
     * Overload without relay data. Passing null and 0 makes the bolt variant fall back to
     * CHAIN_LINKS generated relays.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dx, float dz, int variant, int alpha, int salt) {
        render(vc, mat, tmp, cx, cy, cz, t, dx, dz, variant, alpha, salt, null, 0);
    }

    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dx, float dz, int variant, int alpha, int salt,
                              float[] links, int linkCount) {
        // t is the effect's progress and must lie strictly inside (0, 1); an alpha of 4 or less
        // draws nothing. Every later timing window assumes this range.
        if (t <= 0 || t >= 1 || alpha <= 4) {
            return;
        }
        // Normalising the facing direction means box and seg apply a pure rotation; for example
        // (3, 4) has length 5 and becomes (0.6, 0.8). A near-zero vector falls back to (0, 1).
        float length = Mth.sqrt(dx * dx + dz * dz);
        if (length < 0.001f) {
            dx = 0;
            dz = 1;
        } else {
            dx /= length;
            dz /= length;
        }

        if (variant == HAMMER) {
            renderHammer(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        } else if (variant == ECHO) {
            renderStormcall(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        } else {
            renderBolt(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt, links, linkCount);
        }
    }

    /**
     * Bolt variant: a ground ionisation phase, then a main bolt falling from SKY_HEIGHT to the
     * centre, a white flash, a spreading crown ring, glassy growths and scorch marks, the relay
     * chain and late sparks. Each phase is gated by an envelope computed at the top, and each
     * block skips its work while that envelope is near zero.
     */
    private static void renderBolt(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t,
                                   float dx, float dz, int alpha, int salt,
                                   float[] links, int linkCount) {
        // Overall alpha fades in over the first 0.04 of t and out over the last 0.06. For example,
        // alpha 200 at t = 0.02 gives smooth(0.5) = 0.5, so a = 100.
        int a = Math.round(alpha * smooth(t / BOLT_CORE) * (1.0f - smooth((t - 0.94f) / 0.06f)));
        if (a <= 4) {
            return;
        }

        // Phase envelopes, each a smoothstep over its own window of t: ionise 0–0.10, fall (the
        // main bolt's reveal) 0.10–0.155, flash rising over 0.15–0.17 and falling over 0.21–0.31,
        // crown 0.155–0.325, and vitrify 0.17–0.39. dusk runs from 1 down to 0 over 0.80–1.0.
        float ionise = smooth(t / 0.10f);
        float fall = smooth((t - 0.10f) / 0.055f);
        float flash = smooth((t - 0.15f) / 0.020f) * (1.0f - smooth((t - 0.210f) / 0.10f));
        float crown = smooth((t - 0.155f) / 0.17f);
        float vitrify = smooth((t - 0.17f) / 0.22f);
        float dusk = 1.0f - smooth((t - 0.80f) / 0.20f);

        // Background sky lightning fades in by t = 0.085 and fades out between 0.58 and 0.92.
        float skyCharge = smooth(t / 0.085f) * (1.0f - smooth((t - 0.58f) / 0.34f));
        if (skyCharge > 0.02f) {
            // step takes 30 values over the effect and is mixed into each seed, so the 13 short
            // sky bolts reshuffle at every step. Roughly 56% of them pass the hash test each time.
            int step = (int) (t * 30f);
            for (int k = 0; k < 13; k++) {
                int sd = salt * 83 + k * 1619 + step * 149;
                if (hash(sd, 3) < 0.44f) {
                    continue;
                }
                float ang = hash(sd, 5) * TAU;
                float rr = 1.0f + 6.8f * hash(sd, 7);
                float yTop = SKY_HEIGHT * (0.66f + 0.74f * hash(sd, 11));
                float len = 1.5f + 4.4f * hash(sd, 13);
                // Each sky bolt runs from radius rr at height yTop down by len toward 0.84 × rr,
                // so it leans slightly inward.
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, yTop,
                        (float) Math.cos(ang) * rr * 0.84f, (float) Math.sin(ang) * rr * 0.84f,
                        yTop - len, sd, 0.4f, 1.0f, 0.44f, a * skyCharge * 0.6f, 9, false);
            }
            // Four taller bolts fire in turn, starting at t0 = 0.03, 0.082, 0.134 and 0.186. Each
            // rises over 0.024 and fades from t0 + 0.04 over 0.05, so the first is visible from
            // about 0.03 to 0.12.
            for (int k = 0; k < 4; k++) {
                float t0 = 0.03f + 0.052f * k;
                float lifeK = smooth((t - t0) / 0.024f) * (1.0f - smooth((t - t0 - 0.04f) / 0.050f));
                if (lifeK < 0.03f) {
                    continue;
                }
                int sd = salt * 59 + k * 977;
                float ang = hash(sd, 3) * TAU;
                float rr = 3.6f + 5.4f * hash(sd, 5);
                // About 42% of these bolts reach GROUND_Y; the rest end in mid air at a height
                // between 2.78 and 8.38.
                float yEnd = hash(sd, 7) < 0.42f ? GROUND_Y : 2.78f + 5.6f * hash(sd, 11);
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        (float) Math.cos(ang) * rr * 1.16f, (float) Math.sin(ang) * rr * 1.16f,
                        31.24f,
                        (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, yEnd,
                        sd, 1.0f, 1.0f, 0.58f, a * lifeK * 0.82f, 26, false);
            }
        }

        // Ionisation runs until the main bolt is 92% revealed. live shrinks as fall grows and is
        // already 0 once fall reaches 1/1.4 ≈ 0.71, after which every box here gets zero size or
        // zero alpha.
        if (ionise > 0.01f && fall < 0.92f) {
            float live = ionise * (1.0f - smooth(fall * 1.4f));
            // Fourteen filaments rise from the ground, spread evenly around the centre with a
            // hashed nudge to each angle. A filament's joints stop once u passes live × 1.15, so
            // filaments grow upward with live; for example, live = 0.5 allows u up to 0.575, which
            // is the first four of seven joints.
            for (int fil = 0; fil < 14; fil++) {
                float h0 = hash(salt, 100 + fil * 37);
                float ang = fil * TAU / 14f + h0 * 0.38f;
                float rad = 0.7f + 2.4f * hash(salt, 160 + fil * 11);
                float top = (1.1f + 2.3f * h0) * live;
                int steps = 7;
                for (int s = 0; s < steps; s++) {
                    float u = s / (float) (steps - 1);
                    if (u > live * 1.15f) {
                        break;
                    }
                    // Each joint sways with a sine of its height, the filament's hash and time, so
                    // the filaments writhe as t advances.
                    float wob = 0.26f * Mth.sin(u * 7f + h0 * 9f + t * 34f);
                    float r = rad * (1f - 0.22f * u);
                    float y = GROUND_Y + top * u;
                    float sz = (0.07f - 0.034f * u) * live;
                    if (sz <= 0.004f) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang + wob) * r, Mth.sin(ang + wob) * r, y, sz, sz * 1.45f, sz,
                            mix(DEEP, ARC, u), opaque(a * live * (0.55f + 0.45f * u)));
                }
            }
            // A rotating ring of 46 ground specks at a radius of about 3.25. A speck shows only
            // while its hash is at or below 0.30 + 0.62 × live, so roughly 30% show at live 0 and
            // 92% at live 1.
            int ringCount = 46;
            for (int i = 0; i < ringCount; i++) {
                float ang = i * TAU / ringCount + t * 2.4f;
                float h0 = hash(salt, 400 + i * 13);
                if (h0 > 0.30f + 0.62f * live) {
                    continue;
                }
                float r = 3.25f * (0.90f + 0.12f * Mth.sin(ang * 5f + t * 20f));
                float sz = 0.062f + 0.04f * h0;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * r, Mth.sin(ang) * r, -0.4f + 0.05f * h0,
                        sz, sz * 0.55f, sz, mix(DEEP, VIOLET, h0), opaque(a * live * 0.85f));
            }
        }

        // Main bolt: drawn from SKY_HEIGHT straight down to the centre and revealed from top to
        // bottom by fall. After t = 0.17, persist fades it out by 0.32 and thick narrows from 1 to
        // 0.45.
        if (fall > 0 && t < 0.34f) {
            float persist = 1.0f - smooth((t - 0.170f) / 0.150f);
            float reveal = fall;
            float thick = 1.0f - 0.55f * (1.0f - persist);
            if (persist > 0.02f) {
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        0, 0, SKY_HEIGHT, 0, 0, 0,
                        salt * 31 + 7, 1.55f, reveal, thick, a * persist, 44, true);
                // Five branches. A branch starts at fraction u0, between 0.18 and 0.80, of the
                // main bolt and appears once the reveal is 0.05 past u0. It then grows at 3.4
                // times the reveal rate; for example, u0 = 0.5 and reveal = 0.7 give a branch
                // reveal of 0.68.
                for (int br = 0; br < 5; br++) {
                    float hb = hash(salt, 900 + br * 59);
                    float u0 = 0.18f + 0.62f * hb;
                    if (reveal < u0 + 0.05f) {
                        continue;
                    }
                    float bang = hash(salt, 940 + br * 23) * TAU;
                    float blen = 2.1f + 2.9f * hash(salt, 980 + br * 17);
                    float taper = Mth.sin(u0 * 3.14159f);
                    // The start point repeats drawBolt's own displacement for the main bolt at u0.
                    // That bolt has no horizontal extent, so drawBolt uses the forward normal (1,
                    // 0), the full vertical offset and the same two seeds, which puts the branch
                    // root on the main bolt's curve with a lateral offset of 0.
                    float sy = SKY_HEIGHT * (1f - u0) + boltOffset(salt * 31 + 7 + 5000, u0, 1.55f) * taper;
                    float sxF = boltOffset(salt * 31 + 7, u0, 1.55f) * taper;
                    float sxL = 0f;
                    // A branch end drops by 0.45–0.85 of the branch length and never goes below
                    // height 0.1.
                    float ey = Math.max(0.1f, sy - blen * (0.45f + 0.40f * hb));
                    drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                            sxF, sxL, sy,
                            sxF + Mth.cos(bang) * blen, sxL + Mth.sin(bang) * blen, ey,
                            salt * 17 + br * 211, 0.72f,
                            Mth.clamp((reveal - u0) * 3.4f, 0, 1), thick * 0.62f,
                            a * persist * 0.92f, 16, false);
                }
            }
        }

        // Flash: three shells of white-hot cubes whose radius grows from 0.55 to 1.9 with flash.
        // At flash 1 the outer shell has rr = 1.9 and max(10, round(24.7)) = 25 cubes.
        if (flash > 0.02f) {
            float r = 0.55f + 1.35f * flash;
            int shells = 3;
            for (int sh = 0; sh < shells; sh++) {
                float sv = sh / (float) (shells - 1);
                float rr = r * (0.42f + 0.58f * sv);
                int count = Math.max(10, Math.round(rr * 13f));
                for (int i = 0; i < count; i++) {
                    float h0 = hash(salt, 1500 + sh * 97 + i * 29);
                    float ang = i * TAU / count + sh * 0.5f;
                    // Each cube sits on an ellipsoid centred at height 0.3, with horizontal radius
                    // rr and vertical half-height 0.75 × rr. yy is spread over that height, and pr
                    // is the matching horizontal radius, which reaches 0 at the poles. Cubes that
                    // would lie below GROUND_Y are skipped.
                    float yy = (h0 - 0.5f) * rr * 1.5f;
                    float pr = rr * Mth.sqrt(Math.max(0, 1f - (yy / Math.max(0.01f, rr * 0.75f)) * (yy / Math.max(0.01f, rr * 0.75f))));
                    float sz = (0.17f - 0.07f * sv) * flash;
                    if (sz <= 0.004f || 0.3f + yy < GROUND_Y) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * pr, Mth.sin(ang) * pr, 0.3f + yy, sz, sz, sz,
                            mix(CORE, HOT, sv * 0.8f), opaque(a * flash));
                }
            }
        }

        // Crown: a ground ring expanding to CROWN_RADIUS that gains cubes as it widens (at crown
        // 1, r = 5.1 gives round(76.5) = 77 cubes), while its cubes thin and fade. Eight hashed
        // spokes grow along the ground from the centre to 55–100% of the ring radius.
        if (crown > 0.01f) {
            float r = CROWN_RADIUS * crown;
            float thin = 1.0f - crown * 0.55f;
            int count = Math.max(16, Math.round(r * 15f));
            for (int i = 0; i < count; i++) {
                float h0 = hash(salt, 2100 + i * 31);
                float ang = i * TAU / count;
                float rr = r * (0.94f + 0.09f * Mth.sin(ang * 7f + t * 9f) + 0.04f * h0);
                float sz = (0.115f + 0.06f * h0) * thin;
                if (sz <= 0.004f) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, -0.4f + 0.09f * h0,
                        sz * 1.5f, sz * 0.6f, sz * 1.5f, mix(VIOLET, NEON, h0 * 0.7f),
                        opaque(a * (1.0f - 0.35f * crown)));
            }
            for (int sp = 0; sp < 8; sp++) {
                float hs = hash(salt, 2400 + sp * 67);
                float ang = sp * TAU / 8f + hs * 0.5f;
                float reach = r * (0.55f + 0.45f * hs);
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        0, 0, -0.36f,
                        Mth.cos(ang) * reach, Mth.sin(ang) * reach, -0.36f,
                        salt * 13 + sp * 331, 0.58f, crown, 0.52f,
                        a * (1.0f - 0.45f * crown), 12, false);
            }
        }

        // Vitrify: seven glassy growths around the centre. Their colour runs from MOLTEN to GLASS
        // as heat falls over t = 0.30–0.64, and upper joints are cooler.
        if (vitrify > 0.01f) {
            float heat = 1.0f - smooth((t - 0.30f) / 0.34f);
            for (int fg = 0; fg < 7; fg++) {
                float h0 = hash(salt, 3000 + fg * 53);
                float ang = fg * TAU / 7f + h0 * 0.7f;
                float rad = 0.65f + 1.55f * h0;
                int joints = 5;
                // grow multiplies vitrify by dusk, so the growths shrink back down at the end. A
                // joint shows only while u ≤ grow × 1.2.
                float grow = vitrify * dusk;
                for (int s = 0; s < joints; s++) {
                    float u = s / (float) (joints - 1);
                    if (u > grow * 1.2f) {
                        break;
                    }
                    float lean = 0.22f * u * u;
                    float y = -0.44f + (0.52f + 0.70f * h0) * u * grow;
                    float sz = (0.115f - 0.062f * u) * grow;
                    if (sz <= 0.004f) {
                        continue;
                    }
                    int rgb = mix(GLASS, MOLTEN, heat * (1.0f - u * 0.55f));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * (rad + lean), Mth.sin(ang) * (rad + lean), y,
                            sz, sz * 1.3f, sz, rgb, opaque(a * dusk));
                }
            }
            // 38 flat scorch marks at radii from 0.45 to 2.80. Marks whose hash is above 0.72 are
            // skipped, which is about 28% of them.
            int marks = 38;
            for (int i = 0; i < marks; i++) {
                float h0 = hash(salt, 3400 + i * 41);
                if (h0 > 0.72f) {
                    continue;
                }
                float ang = i * TAU / marks + h0;
                float rr = 0.45f + 2.35f * hash(salt, 3500 + i * 19);
                float sz = 0.085f + 0.075f * h0;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, -0.455f,
                        sz * 1.7f, sz * 0.3f, sz * 1.7f, mix(SCORCH, GLASS, h0 * 0.55f),
                        opaque(a * vitrify * dusk * 0.95f));
            }
        }

        // Called at every t, after the ground phases and before the late sparks. chainRelays
        // decides for itself which relays are active.
        chainRelays(vc, mat, tmp, cx, cy, cz, dx, dz, t, a, salt, links, linkCount);

        // Late sparks: each of the 40 sparks repeats at its own rate of 1.3–3.0 cycles per unit of
        // t, shows for the first 34% of each cycle and shrinks to nothing across it. For example,
        // h0 = 0.5 gives 2.15 cycles and cyc = fract(2.15t + 0.5).
        if (t > 0.22f) {
            float fizz = dusk;
            for (int i = 0; i < 40; i++) {
                float h0 = hash(salt, 6000 + i * 83);
                float cyc = fract(t * (1.3f + 1.7f * h0) + h0);
                if (cyc > 0.34f) {
                    continue;
                }
                float a2 = hash(salt, 6100 + i * 31) * TAU;
                float rr = 0.5f + 4.3f * hash(salt, 6200 + i * 23);
                float yy = -0.30f + 2.2f * hash(salt, 6300 + i * 13);
                float sz = 0.055f * (1.0f - cyc / 0.34f) * fizz;
                if (sz <= 0.004f) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(a2) * rr, Mth.sin(a2) * rr, yy, sz, sz * 1.8f, sz,
                        mix(ARC, HOT, h0), opaque(a * fizz));
            }
        }
    }

    /**
     * Hammer variant: a model drops from above the sky to rest height REST by IMPACT = 0.2,
     * trailing lightning, then rises away and fades while a ground ring, sparks and the shock zone
     * play out. fall is linear over 0.03–0.20 and is eased as fall², hit and live switch on at
     * IMPACT, gone fades the model over 0.22–0.285, and live fades the zone over 0.93–0.98.
     */
    private static void renderHammer(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float cx, float cy, float cz, float t,
                                     float dx, float dz, int alpha, int salt) {
        int a = Math.round(alpha * (1.0f - smooth((t - 0.96f) / 0.04f)));
        if (a <= 4) {
            return;
        }
        final float IMPACT = 0.200f;
        final float SCALE = 1.3f;
        // Height of the model's base at the moment of impact.
        final float REST = 0.41199997f;
        float appear = smooth(t / 0.02f);
        float fall = clamp((t - 0.03f) / 0.17f);
        float hit = smooth((t - IMPACT) / 0.012f);
        float gone = smooth((t - IMPACT - 0.02f) / 0.065f);
        float live = smooth((t - IMPACT) / 0.015f) * (1.0f - smooth((t - 0.93f) / 0.05f));

        if (gone < 0.999f) {
            // baseY moves from sky = 29.58 down to REST along fall²; for example, fall 0.5 gives
            // 29.58 − 29.168 × 0.25 ≈ 22.29. The hover term is 0 when appear is 0 or 1, so it only
            // wobbles during the 0.02 fade-in, and gone lifts the model by up to 2.4 as it fades.
            float ease = fall * fall;
            float sky = SKY_HEIGHT + 7.58f;
            float hover = (float) Math.sin(t * 22.0) * 0.10f * (1.0f - appear) * appear;
            float baseY = sky + hover - (sky - REST) * ease;
            baseY += gone * 2.4f;
            // yaw spins the model over time and faster during the fall. charge drives the arcs
            // that drawHammer adds: it rises with the fall, jumps by 0.8 at impact and is capped
            // at 1.
            float yaw = 0.9f + t * 1.25f + fall * 2.6f;
            float charge = Math.min(1.0f, appear * (0.25f + 0.75f * fall) + hit * 0.8f);

            drawHammer(vc, mat, tmp, cx, cy, cz, dx, dz, baseY, yaw, 1.3f,
                    a * appear * (1.0f - gone), charge, salt, t);

            float air = appear * (1.0f - gone);
            if (air > 0.02f) {
                // Two bolts run from height 30.58 to just above the model. Their seed changes
                // every second step, giving 23 values over the effect, and the first bolt is the
                // thicker, sheathed one.
                int step = (int) (t * 46f);
                for (int k = 0; k < 2; k++) {
                    int sd = salt * 97 + k * 3301 + (step / 2) * 457;
                    float off = (k == 0 ? -1 : 1) * (0.55f + 0.50f * hash(sd, 3));
                    drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                            off, off * 0.6f, 30.58f,
                            0, 0, baseY + 0.9f, sd, 1.35f, 1f, k == 0 ? 0.74f : 0.56f,
                            a * air * (k == 0 ? 0.8f : 0.6f), 30, k == 0);
                }
                // Upward crackles above the model while it falls. Each step reseeds them, roughly
                // 70% pass the hash test, and their height grows with fall.
                if (fall > 0.02f && fall < 0.995f) {
                    for (int k = 0; k < 5; k++) {
                        int sd = salt * 53 + k * 877 + step * 211;
                        if (hash(sd, 3) < 0.30f) {
                            continue;
                        }
                        float up = 1.4f + 5.2f * hash(sd, 5) * fall;
                        float ang = hash(sd, 7) * TAU;
                        float rr = 0.4f + 1.5f * hash(sd, 11);
                        drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                                0, 0, baseY + 0.70f,
                                (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr,
                                baseY + up, sd, 0.5f, 1f, 0.46f, a * air * 0.72f, 9, false);
                    }
                }
            }
            // Up to three arcs start 1.4–2.9 out from the model and above it, and end at its base.
            // They are reseeded across 70 values of t and drawn until the fall is 98% done.
            if (fall < 0.98f) {
                int arcs = 3;
                for (int k = 0; k < arcs; k++) {
                    int sd = salt * 13 + k * 409 + (int) (t * 70f);
                    if (hash(sd, 3) < 0.35f) {
                        continue;
                    }
                    float ang = hash(sd, 5) * TAU;
                    float rr = 1.4f + 1.5f * hash(sd, 7);
                    drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                            (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr,
                            baseY + 1.6f + hash(sd, 11) * 1.4f,
                            0, 0, baseY + 0.30f, sd, 0.42f, 1f, 0.70f,
                            a * appear * 0.85f, 7, false);
                }
            }
        }

        // Impact ring: age runs from 0 to 1 over t = 0.20–0.29. The ring grows from radius 0.8 to
        // 6.0 and rises slightly while its alpha, (1 − age) × a, fades; it stays white until age
        // 0.4. The spark count falls with age, so age 0.5 gives (int) 7 sparks.
        if (hit > 0.01f && live > 0) {
            float age = clamp((t - IMPACT) / 0.09f);
            float ring = 0.8f + age * 5.2f;
            float ra = (1.0f - age) * a;
            if (ra > 2f) {
                int n = 40;
                for (int i = 0; i < n; i++) {
                    float ang = i * TAU / n;
                    float wob = 1f + 0.10f * hash(salt + 3, i * 17);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            (float) Math.cos(ang) * ring * wob, (float) Math.sin(ang) * ring * wob,
                            GROUND_Y + 0.05f + age * 0.30f,
                            0.085f, 0.055f + 0.10f * (1f - age), 0.085f,
                            age < 0.4f ? CORE : 0xFFE89A, opaque(ra * 0.9f));
                }
                int sparks = (int) (14f * (1f - age));
                for (int i = 0; i < sparks; i++) {
                    int sd = salt * 7 + i * 131;
                    float ang = hash(sd, 3) * TAU;
                    float rr = hash(sd, 5) * 1.3f;
                    float sy = GROUND_Y + age * (1.4f + 2.2f * hash(sd, 7));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, sy,
                            0.055f, 0.075f, 0.055f, GOLD_HI, opaque(ra));
                }
            }
        }

        // The shock zone follows live, so it runs from impact until about t = 0.98.
        if (live > 0.01f) {
            shockZone(vc, mat, tmp, cx, cy, cz, dx, dz, t, live, a, salt);
        }
    }

    /**
     * Storm variant: a cloud of 112 blobs forms by t = 0.16, five strikes hit the ground between
     * 0.20 and 0.62, rings gather at the centre during charge (0.62–0.76), a blast of seven bolts
     * lands from 0.78, and a ground shock ring spreads from 0.84. strobe takes 30 values over the
     * effect and is mixed into colours and bolt seeds so they flicker.
     */
    private static void renderStormcall(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                        float cx, float cy, float cz, float t,
                                        float dx, float dz, int alpha, int salt) {
        int a = Math.round(alpha * smooth(t / 0.05f) * (1.0f - smooth((t - 0.93f) / 0.07f)));
        if (a <= 4) {
            return;
        }
        int strobe = (int) (t * 30f);
        float form = smooth(t / 0.16f);
        float charge = smooth((t - 0.62f) / 0.14f);
        float blast = smooth((t - 0.78f) / 0.045f);
        float after = smooth((t - 0.84f) / 0.16f);

        int blobs = 112;
        float spin = t * 0.42f;
        // belly lights the cloud's underside around each strike. It peaks at 1 at each strike's
        // start time and falls off linearly inside the window −0.45 < ag < 0.55; during charge it
        // stays at least 0.85 × charge.
        float belly = 0f;
        for (int k = 0; k < 5; k++) {
            float ag = (t - (0.20f + k * 0.086f)) / 0.078f;
            if (ag > -0.45f && ag < 0.55f) {
                belly = Math.max(belly, 1f - Math.abs(ag) / 0.55f);
            }
        }
        belly = Math.max(belly, charge * 0.85f);
        // squeeze shrinks the cloud by up to 30% while it charges.
        float squeeze = 1f - 0.30f * charge;
        for (int i = 0; i < blobs; i++) {
            float h1 = hash(salt + 90, i * 37);
            float h2 = hash(salt + 91, i * 53);
            float h3 = hash(salt + 92, i * 71);
            // Taking sqrt(h1) spreads blobs evenly over the disc's area instead of piling them at
            // the centre. Each blob also turns with spin at its own rate.
            float rr = CLOUD_R * squeeze * (0.16f + 0.84f * Mth.sqrt(h1));
            float ang = h2 * TAU + spin * (0.55f + 0.85f * h1);
            // born brings blobs in at staggered times: a blob with h3 = 1 starts at form 0.55 and
            // is full at form 1. Until then it is drawn farther out, up to 3.4 × rr, and smaller,
            // so the cloud gathers inward.
            float born = clamp((form - h3 * 0.55f) / 0.45f);
            if (born <= 0.01f) {
                continue;
            }
            float rIn = rr * (1f + 2.4f * (1f - born));
            float yy = CLOUD_Y + (h3 - 0.5f) * 0.95f * squeeze;
            float s = (0.25f + 0.30f * h1) * born;
            // Per-strobe flicker: at each step about 10% of blobs are NEON, 28% are CLOUD_LIT and
            // the rest are CLOUD_DARK.
            float glow = hash(salt + strobe * 17, i * 29);
            int rgb = glow > 0.90f ? NEON : (glow > 0.62f ? CLOUD_LIT : CLOUD_DARK);
            // Only blobs below CLOUD_Y take the belly glow, scaled by how far below it they sit;
            // the scale would reach 1 at 0.7 below.
            float low = clamp((CLOUD_Y - yy) / 0.7f);
            if (belly > 0.02f) {
                rgb = mix(rgb, NEON, belly * low * 0.8f);
            }
            if (blast > 0.05f) {
                rgb = mix(rgb, CORE, blast * 0.65f);
            }
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(ang) * rIn, Mth.sin(ang) * rIn, yy, s, s * 0.6f, s, rgb,
                    opaque(a * born * (0.85f + 0.15f * glow)));
        }

        // 3 arcs at charge 0, rising to 7 at charge 1. Each arc is redrawn or hidden at every
        // strobe step, with about 55% shown, and joins two points on a circle at 80% of the cloud
        // radius.
        int arcs = 3 + (int) (charge * 4f);
        for (int k = 0; k < arcs; k++) {
            if (hash(salt + strobe * 23, k * 41) < 0.45f) {
                continue;
            }
            float a0 = hash(salt + 93, k * 59) * TAU;
            float a1 = a0 + 1.4f + hash(salt + 94, k * 61) * 2.0f;
            float r0 = CLOUD_R * 0.80f * squeeze;
            drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                    Mth.cos(a0) * r0, Mth.sin(a0) * r0, 8.1f,
                    Mth.cos(a1) * r0, Mth.sin(a1) * r0, 7.8f,
                    salt * 73 + k * 509 + strobe * 11, 0.4f, 1f, 0.5f,
                    a * form * (0.55f + 0.45f * charge), 10, true);
        }

        // Strike k lives for 0.078 of t starting at 0.20 + 0.086 × k, and age is its own 0–1
        // progress. The bolt runs from 30% of the target radius at height 7.4 down to the hashed
        // ground target (tf, tl); it is revealed over the first 30% of age and fades after age
        // 0.42.
        for (int k = 0; k < STRIKES; k++) {
            float t0 = 0.20f + k * 0.086f;
            float age = (t - t0) / 0.078f;
            if (age <= 0 || age >= 1) {
                continue;
            }
            float hx = hash(salt + 200, k * 61);
            float hz = hash(salt + 201, k * 67);
            float ang = hx * TAU;
            float rad = 0.55f + 2.35f * hz;
            float tf = Mth.cos(ang) * rad;
            float tl = Mth.sin(ang) * rad;
            float reveal = clamp(age / 0.30f);
            float keep = 1f - smooth((age - 0.42f) / 0.58f);
            drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                    tf * 0.30f, tl * 0.30f, 7.4f, tf, tl, GROUND_Y,
                    salt * 97 + k * 811 + strobe * 5, 0.62f, reveal, 1.10f,
                    a * keep, 16, true);

            for (int b = 0; b < 2; b++) {
                float bu = 0.30f + 0.38f * hash(salt + 205, k * 23 + b * 29);
                // 7.82 equals 7.4 − GROUND_Y, so by is the height at fraction bu along the bolt's
                // straight line, matching fx0 and fl0. Branches start revealing once the bolt's
                // reveal passes 0.45.
                float by = 7.4f - 7.82f * bu;
                float ba = hash(salt + 206, k * 31 + b * 37) * TAU;
                float bl = 0.95f + 1.05f * hash(salt + 207, k * 41 + b * 43);
                // branch start point on the straight line from the bolt's top to its ground point
                float fx0 = tf * 0.30f * (1f - bu) + tf * bu;
                float fl0 = tl * 0.30f * (1f - bu) + tl * bu;
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        fx0, fl0, by,
                        fx0 + Mth.cos(ba) * bl, fl0 + Mth.sin(ba) * bl,
                        Math.max(GROUND_Y, by - bl * 0.85f),
                        salt * 101 + k * 211 + b * 307 + strobe * 3, 0.42f,
                        clamp((reveal - 0.45f) / 0.55f), 0.60f,
                        a * keep * 0.80f, 5, true);
            }

            // Ground effects start only once the bolt has fully arrived, that is, with reveal at
            // least 0.98 (from about age 0.294).
            if (reveal < 0.98f) {
                continue;
            }
            // A ring of ten hot cubes pops out from the target and shrinks, ending at age 0.70.
            // Five scorch marks stay for the rest of the strike's life.
            float pop = 1f - smooth((age - 0.30f) / 0.40f);
            if (pop > 0.02f) {
                for (int s = 0; s < 10; s++) {
                    float sa = s * TAU / 10f;
                    float sr = (0.18f + 0.80f * (1f - pop)) * (0.7f + 0.6f * hash(salt + 202, s * 17));
                    float sz = 0.085f * pop;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            tf + Mth.cos(sa) * sr, tl + Mth.sin(sa) * sr, GROUND_Y + 0.06f,
                            sz, sz, sz, mix(HOT, CORE, pop), opaque(a * pop));
                }
            }
            for (int s = 0; s < 5; s++) {
                float sa = hash(salt + 203, k * 31 + s * 13) * TAU;
                float sr = 0.22f + 0.45f * hash(salt + 204, k * 37 + s * 19);
                float sz = 0.070f;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        tf + Mth.cos(sa) * sr, tl + Mth.sin(sa) * sr, GROUND_Y + 0.02f,
                        sz, sz * 0.45f, sz, SCORCH, opaque(a * 0.85f));
            }
        }

        // Charge rings: five stacked rings rise up to 2.6 above the ground and narrow upward, with
        // 8, 10, 12, 14 and 16 cubes, and alternate rings turn the opposite way. They stop once
        // blast reaches 0.8.
        if (charge > 0.02f && blast < 0.8f) {
            int rings = 5;
            for (int r = 0; r < rings; r++) {
                float u = (r + 1) / (float) rings;
                float lift = charge * 2.6f * u;
                if (lift < 0.05f) {
                    continue;
                }
                int n = 8 + r * 2;
                float rad = 0.85f * (1f - 0.55f * u) * (1f + 0.35f * charge);
                for (int i = 0; i < n; i++) {
                    float ang = i * TAU / n + t * 2.1f * (r % 2 == 0 ? 1f : -1f);
                    float sz = 0.075f * (1f - 0.45f * u);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * rad, Mth.sin(ang) * rad, GROUND_Y + lift,
                            sz, sz, sz, mix(VIOLET, NEON, u), opaque(a * charge * (1f - 0.35f * u)));
                }
            }
        }

        // Blast: seven bolts run from just under the cloud to the ground around the centre, the
        // first straight down the middle and thicker. They are revealed by blast and faded over t
        // = 0.90–1.0, along with 26 debris cubes scaled by pop, which fades over t = 0.86–0.98.
        if (blast > 0.01f) {
            float keep = 1f - smooth((t - 0.90f) / 0.10f);
            for (int s = 0; s < 7; s++) {
                float ha = hash(salt + 300, s * 83);
                float ang = s * TAU / 7f + ha * 0.55f;
                float off = s == 0 ? 0f : 0.17f + 0.15f * ha;
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * off * 0.55f, Mth.sin(ang) * off * 0.55f, CLOUD_Y - 0.30f,
                        Mth.cos(ang) * off, Mth.sin(ang) * off, GROUND_Y,
                        salt * 131 + s * 907 + strobe * 7, 0.32f, blast,
                        s == 0 ? 1.7f : 1.3f, a * keep, 11, true);
            }
            float pop = blast * (1f - smooth((t - 0.86f) / 0.12f));
            for (int s = 0; s < 26; s++) {
                float h1 = hash(salt + 301, s * 29);
                float h2 = hash(salt + 302, s * 31);
                float ang = h1 * TAU;
                float rr = (0.2f + 1.3f * h2) * pop;
                float yy = GROUND_Y + 0.05f + h2 * 1.15f * pop;
                float sz = (0.13f - 0.06f * h2) * pop;
                if (sz <= 0.005f) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy, sz, sz, sz,
                        mix(CORE, HOT, h1), opaque(a * pop));
            }
        }

        // Shock ring: the radius grows from 1.1 to 10 with after. thin stays 1 until after = 0.5
        // and then drops to 0, shrinking and fading the ring. Every third point gets a vertical
        // spike while thin is above 0.25.
        if (after > 0.01f) {
            float rw = 1.1f + after * 8.9f;
            float thin = 1f - smooth((after - 0.50f) / 0.50f);
            int n = 76;
            for (int i = 0; i < n; i++) {
                float ang = i * TAU / n;
                float jit = (hash(salt + 400, i * 13) - 0.5f) * 0.6f;
                float r = rw + jit;
                float sz = (0.15f + 0.11f * hash(salt + 401, i * 19)) * thin;
                if (sz <= 0.006f) {
                    continue;
                }
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * r, Mth.sin(ang) * r, GROUND_Y + 0.05f,
                        sz, sz * 0.6f, sz, mix(VIOLET, NEON, thin),
                        opaque(a * thin));
                if (i % 3 == 0 && thin > 0.25f) {
                    float hgt = 0.22f + 0.40f * hash(salt + 402, i * 23);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * (r - 0.12f), Mth.sin(ang) * (r - 0.12f),
                            GROUND_Y + 0.05f + hgt * thin,
                            sz * 0.75f, hgt * thin, sz * 0.75f, NEON,
                            opaque(a * thin * 0.9f));
                }
            }
        }
    }

    /**
     * Places one box of a model given in its own frame. (lf, ll) is turned by the model's yaw,
     * scaled about the model origin and offset by baseY, then rot maps it into the effect frame.
     * boxYaw combines the model yaw with the facing angle atan2(dz, dx), so the box turns with
     * both.
     */
    private static void piece(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float dx, float dz,
                              float lf, float ll, float ly,
                              float hf, float hy, float hl,
                              float yaw, float roll,
                              float baseY, float scale, int rgb, float alpha) {
        if (alpha <= 1f) {
            return;
        }
        float c = (float) Math.cos(yaw);
        float s = (float) Math.sin(yaw);
        float boxYaw = -(yaw + (float) Math.atan2(dz, dx));
        rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                (lf * c - ll * s) * scale,
                (lf * s + ll * c) * scale,
                baseY + ly * scale,
                hf * scale, hy * scale, hl * scale,
                boxYaw, 0f, roll, rgb, opaque(alpha));
    }

    /**
     * Builds the model from fixed boxes in model space, then adds crackling arcs while charge
     * exceeds 0.05. All pieces share yaw, scale and baseY, so the model moves and spins as one;
     * local height ly is measured up from baseY in model units before scaling.
     */
    private static void drawHammer(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float dx, float dz,
                                   float baseY, float yaw, float scale, float alpha,
                                   float charge, int salt, float t) {
        if (alpha <= 1f) {
            return;
        }
        // Central block: slabs stacked from ly −0.57 to 0.65, widest in the middle, with two small
        // studs on top and two dark bands underneath.
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f,-0.570f, 0.790f,0.075f,0.410f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f,-0.455f, 0.890f,0.065f,0.495f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.000f, 0.960f,0.395f,0.560f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.455f, 0.890f,0.065f,0.495f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.570f, 0.790f,0.075f,0.410f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.650f, 0.560f,0.045f,0.100f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.340f,0f,0.690f, 0.060f,0.055f,0.060f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.340f,0f,0.690f, 0.060f,0.055f,0.060f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.230f,-0.635f, 0.700f,0.040f,0.070f, yaw,0f, baseY,scale, GOLD_DEEP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.230f,-0.635f, 0.700f,0.040f,0.070f, yaw,0f, baseY,scale, GOLD_DEEP, alpha);
        // End faces at local forward ±0.94 to ±1.04: a plate, a frame of four bars, four corner
        // studs, a boss with a smaller cap, and two side bars. Each side mirrors the other.
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9408f,0f,0f, 0.035f,0.265f,0.385f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9792f,0f, 0.355f, 0.050f,0.050f,0.470f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9792f,0f,-0.355f, 0.050f,0.050f,0.470f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9792f,-0.470f,0f, 0.050f,0.355f,0.050f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9792f, 0.470f,0f, 0.050f,0.355f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9936f,-0.375f,-0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9936f,-0.375f, 0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9936f, 0.375f,-0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9936f, 0.375f, 0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-1.0080f,0f,0f, 0.060f,0.135f,0.135f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-1.0416f,0f,0f, 0.030f,0.070f,0.070f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9696f,-0.250f,0f, 0.045f,0.165f,0.035f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.9696f, 0.250f,0f, 0.045f,0.165f,0.035f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9408f,0f,0f, 0.035f,0.265f,0.385f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9792f,0f, 0.355f, 0.050f,0.050f,0.470f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9792f,0f,-0.355f, 0.050f,0.050f,0.470f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9792f,-0.470f,0f, 0.050f,0.355f,0.050f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9792f, 0.470f,0f, 0.050f,0.355f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9936f,-0.375f,-0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9936f,-0.375f, 0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9936f, 0.375f,-0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9936f, 0.375f, 0.255f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 1.0080f,0f,0f, 0.060f,0.135f,0.135f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 1.0416f,0f,0f, 0.030f,0.070f,0.070f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9696f,-0.250f,0f, 0.045f,0.165f,0.035f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.9696f, 0.250f,0f, 0.045f,0.165f,0.035f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        // Side panels at local lateral ±0.546, with frame bars, a cross of RUNE boxes and small
        // studs. The two sides mirror each other.
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.546f,0f, 0.670f,0.265f,0.035f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.5572f, 0.300f, 0.710f,0.035f,0.025f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.5572f,-0.300f, 0.710f,0.035f,0.025f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.710f,-0.5572f,0f, 0.035f,0.300f,0.025f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.710f,-0.5572f,0f, 0.035f,0.300f,0.025f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.5768f,0f, 0.055f,0.195f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.95f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.5768f, 0.035f, 0.195f,0.055f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.95f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.235f,-0.5768f, 0.035f, 0.050f,0.050f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.8f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.430f,-0.5684f,-0.145f, 0.045f,0.045f,0.022f, yaw,0f, baseY,scale, GOLD_HI, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.235f,-0.5768f, 0.035f, 0.050f,0.050f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.8f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.430f,-0.5684f,-0.145f, 0.045f,0.045f,0.022f, yaw,0f, baseY,scale, GOLD_HI, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.546f,0f, 0.670f,0.265f,0.035f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.5572f, 0.300f, 0.710f,0.035f,0.025f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.5572f,-0.300f, 0.710f,0.035f,0.025f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.710f, 0.5572f,0f, 0.035f,0.300f,0.025f, yaw,0f, baseY,scale, GOLD_DARK, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.710f, 0.5572f,0f, 0.035f,0.300f,0.025f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.5768f,0f, 0.055f,0.195f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.95f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.5768f, 0.035f, 0.195f,0.055f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.95f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.235f, 0.5768f, 0.035f, 0.050f,0.050f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.8f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.430f, 0.5684f,-0.145f, 0.045f,0.045f,0.022f, yaw,0f, baseY,scale, GOLD_HI, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.235f, 0.5768f, 0.035f, 0.050f,0.050f,0.025f, yaw,0f, baseY,scale, RUNE, alpha * 0.8f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.430f, 0.5684f,-0.145f, 0.045f,0.045f,0.022f, yaw,0f, baseY,scale, GOLD_HI, alpha * 0.9f);
        // Column above the block: a collar at 0.76–0.905 with four studs; sections at 1.175, 1.76
        // and 2.265, each paired with a copy turned 0.7854 rad (45°) so the section has eight
        // sides; bands every 0.165 from 1.43 to 2.09; a cap at 2.47–2.6 with four RUNE insets; and
        // eight knobs on a circle of radius 0.205 at 2.735, where 0.145 ≈ 0.205/√2 places the
        // diagonal knobs.
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.760f, 0.300f,0.130f,0.300f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 0.905f, 0.235f,0.055f,0.235f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.305f,0f, 0.760f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.305f, 0.760f, 0.050f,0.050f,0.045f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.305f,0f, 0.760f, 0.045f,0.050f,0.050f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.305f, 0.760f, 0.050f,0.050f,0.045f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.175f, 0.130f,0.235f,0.130f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.175f, 0.090f,0.2338f,0.090f, yaw + 0.7854f,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.760f, 0.138f,0.390f,0.138f, yaw,0f, baseY,scale, GRIP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.760f, 0.096f,0.3881f,0.096f, yaw + 0.7854f,0f, baseY,scale, GOLD_DEEP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 2.265f, 0.130f,0.145f,0.130f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 2.265f, 0.090f,0.1443f,0.090f, yaw + 0.7854f,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.430f, 0.150f,0.038f,0.150f, yaw,0f, baseY,scale, GRIP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.595f, 0.150f,0.038f,0.150f, yaw,0f, baseY,scale, GOLD_DEEP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.760f, 0.150f,0.038f,0.150f, yaw,0f, baseY,scale, GRIP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 1.925f, 0.150f,0.038f,0.150f, yaw,0f, baseY,scale, GOLD_DEEP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 2.090f, 0.150f,0.038f,0.150f, yaw,0f, baseY,scale, GRIP, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 2.470f, 0.230f,0.115f,0.230f, yaw,0f, baseY,scale, GOLD, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0f, 2.600f, 0.165f,0.055f,0.165f, yaw,0f, baseY,scale, GOLD_HI, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.235f,0f, 2.470f, 0.030f,0.070f,0.070f, yaw,0f, baseY,scale, RUNE, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.235f, 2.470f, 0.070f,0.070f,0.030f, yaw,0f, baseY,scale, RUNE, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.235f,0f, 2.470f, 0.030f,0.070f,0.070f, yaw,0f, baseY,scale, RUNE, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f, 0.235f, 2.470f, 0.070f,0.070f,0.030f, yaw,0f, baseY,scale, RUNE, alpha * 0.9f);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.205f,0f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.145f,0.145f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,0.205f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.145f,0.145f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.205f,0f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz,-0.145f,-0.145f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0f,-0.205f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);
        piece(vc,mat,tmp,cx,cy,cz,dx,dz, 0.145f,-0.145f, 2.735f, 0.052f,0.052f,0.052f, yaw,0f, baseY,scale, GOLD_MID, alpha);

        // Charge arcs: 2 at low charge, up to 6 at charge 1, reseeded across 90 values of t. Each
        // arc joins two hashed points on a circle of radius 0.70 × scale around the model axis,
        // within ±0.55 × scale of baseY.
        if (charge > 0.05f) {
            int arcs = 2 + (int) (charge * 4f);
            for (int k = 0; k < arcs; k++) {
                int sd = salt * 17 + k * 311 + (int) (t * 90f);
                float a0 = hash(sd, 7) * TAU;
                float a1 = hash(sd, 11) * TAU;
                float c0 = (float) Math.cos(yaw + a0);
                float s0 = (float) Math.sin(yaw + a0);
                float c1 = (float) Math.cos(yaw + a1);
                float s1 = (float) Math.sin(yaw + a1);
                float r0 = 0.70f * scale;
                float r1 = 0.70f * scale;
                drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                        c0 * r0, s0 * r0, baseY + (hash(sd, 13) - 0.5f) * 1.1f * scale,
                        c1 * r1, s1 * r1, baseY + (hash(sd, 17) - 0.5f) * 1.1f * scale,
                        sd, 0.28f * scale, 1f, 0.75f, alpha * charge, 6, false);
            }
        }
    }

    /**
     * Flickering ground discharge inside ZONE_RADIUS: 58 fixed sites each flash on their own cycle
     * with a tiny upward bolt and two glow pads, plus 22 sparkles reshuffled across 34 frames.
     * Brightness follows live and falls toward the rim.
     */
    private static void shockZone(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float t, float live, float alpha, int salt) {
        if (live <= 0.01f || alpha <= 1) {
            return;
        }
        final float R = ZONE_RADIUS;
        final float y = GROUND_Y + 0.02f;

        final int SITES = 58;
        for (int i = 0; i < SITES; i++) {
            int sd = salt * 131 + i * 7919;
            // Raising the hash to the power 0.72 pushes sites toward the rim compared with a plain
            // hash; for example, 0.25 becomes about 0.37.
            float rr = R * (float) Math.pow(hash(sd, 3), 0.72);
            float ang = hash(sd, 5) * TAU;
            float fx = (float) Math.cos(ang) * rr;
            float fl = (float) Math.sin(ang) * rr;

            // Each site repeats every 0.075–0.31 of t with its own phase and is lit for the first
            // 17–34% of each cycle. Its glow g drops quadratically over the lit part and is scaled
            // by edge, which is 1 at the centre and 0.45 at the rim.
            float period = 0.075f + 0.235f * hash(sd, 7);
            float cyc = fract(t / period + hash(sd, 11));
            float duty = 0.17f + 0.17f * hash(sd, 13);
            if (cyc > duty) {
                continue;
            }
            float life = cyc / duty;
            float edge = 1f - 0.55f * (rr / R);
            float g = (1f - life * life) * edge;
            if (g < 0.05f) {
                continue;
            }
            // bs adds the whole-cycle count, so each flash of a site gets a fresh height and tip.
            // For example, period 0.1, phase 0.3 and t = 0.27 give 3.0, so cyc = 0 and bs = sd + 3
            // × 7717.
            int bs = sd + (int) (t / period + hash(sd, 11)) * 7717;
            float hgt = 0.30f + 0.95f * hash(bs, 17) * (0.55f + 0.45f * edge);

            float tipF = fx + (hash(bs, 19) - 0.5f) * 0.55f;
            float tipL = fl + (hash(bs, 23) - 0.5f) * 0.55f;
            drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                    fx, fl, y, tipF, tipL, y + hgt, bs,
                    0.16f, 1f, 0.42f, alpha * live * g * 0.95f, 4, false);
            box(vc, mat, tmp, cx, cy, cz, dx, dz, fx, fl, y + 0.015f,
                    0.085f, 0.028f, 0.085f, CORE, opaque(alpha * live * g));
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    fx + (hash(bs, 29) - 0.5f) * 0.42f, fl + (hash(bs, 31) - 0.5f) * 0.42f,
                    y + 0.012f, 0.062f, 0.022f, 0.062f, 0x4FC8FF, opaque(alpha * live * g * 0.75f));
        }

        // Sparkles: 22 specks reseeded every frame, with about half white and half pale blue, and
        // brighter toward the centre.
        int frame = (int) (t * 34f);
        for (int i = 0; i < 22; i++) {
            int sd = salt * 31 + i * 193 + frame * 53;
            float rr = R * (float) Math.pow(hash(sd, 19), 0.65);
            float ang = hash(sd, 23) * TAU;
            float g = (0.45f + 0.55f * hash(sd, 37)) * (1f - 0.6f * (rr / R));
            box(vc, mat, tmp, cx, cy, cz, dx, dz,
                    (float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr,
                    y + hash(sd, 29) * 0.20f, 0.040f, 0.040f, 0.040f,
                    hash(sd, 31) > 0.5f ? 0xFFFFFF : 0x7FE0FF, opaque(alpha * live * g));
        }
    }

    // links holds four floats per relay: scaled world x, y, z offsets and the birth time
    private static void chainRelays(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float cx, float cy, float cz, float dx, float dz,
                                    float t, int a, int salt,
                                    float[] links, int linkCount) {
        // A negative linkCount turns the chain off. With link data, the count is limited to whole
        // four-float groups in links; for example, linkCount 5 with 12 floats gives 3 relays. With
        // linkCount 0 or null links, six relays are generated from salt, with birth times from
        // 0.30 to 0.66 spaced 0.072 apart.
        if (linkCount < 0) {
            return;
        }
        boolean real = linkCount > 0 && links != null;
        int chainCount = real ? Math.min(linkCount, links.length / 4) : CHAIN_LINKS;
        float prevF = 0f;
        float prevL = 0f;
        // The chain starts at the centre, 0.55 above cy. Each relay bolt leaves from the last
        // relay, in array order, whose birth time is already past.
        float prevY = 0.55f;
        for (int k = 0; k < chainCount; k++) {
            float born;
            float tf;
            float tl;
            float ty;
            if (real) {
                float wx = WeaponWorldVfxManager.unscaleWorld(links[k * 4]);
                float wy = WeaponWorldVfxManager.unscaleWorld(links[k * 4 + 1]);
                float wz = WeaponWorldVfxManager.unscaleWorld(links[k * 4 + 2]);
                born = links[k * 4 + 3];
                // Projects the relay's world offset onto the facing frame, which is the inverse of
                // the mapping in box and seg: forward is the dot product with (dx, dz) and lateral
                // is the dot product with (−dz, dx).
                tf = dx * wx + dz * wz;
                tl = -dz * wx + dx * wz;
                ty = wy;
            } else {
                born = 0.30f + k * 0.072f;
                float hk = hash(salt, 5000 + k * 149);
                float ang = hash(salt, 5100 + k * 73) * TAU;
                float rad = 2.45f + 3.55f * hk;
                tf = Mth.cos(ang) * rad;
                tl = Mth.sin(ang) * rad;
                ty = 0.35f + 0.85f * hash(salt, 5200 + k * 29);
            }
            // Each relay bolt lives for 0.115 of t from its birth. Relays outside that window draw
            // nothing, but once born they still become the start of the next bolt.
            float age = (t - born) / 0.115f;
            if (!(age > 0 && age < 1)) {
                if (t > born) {
                    prevF = tf;
                    prevL = tl;
                    prevY = ty;
                }
                continue;
            }
            // The bolt reaches its relay by age 1/2.2 ≈ 0.45, then thins and dims, but never below
            // 55%.
            float draw = smooth(age * 2.2f);
            float keep = 1f - smooth((age - 0.45f) / 0.55f);
            drawBolt(vc, mat, tmp, cx, cy, cz, dx, dz,
                    prevF, prevL, prevY, tf, tl, ty,
                    salt * 7 + k * 877, 0.8f, draw, 0.55f + 0.45f * keep,
                    a * (0.55f + 0.45f * keep), 12, true);
            // From age 0.40, a burst of 14 cubes and a ground ring of 18 spread from the relay.
            // They are full from about age 0.62 to 0.72 and gone at age 1.
            if (age > 0.40f) {
                float hit = smooth((age - 0.40f) / 0.22f) * (1f - smooth((age - 0.72f) / 0.28f));
                for (int i = 0; i < 14; i++) {
                    float h0 = hash(salt, 5400 + k * 61 + i * 17);
                    float a2 = i * TAU / 14f + k;
                    float rr = (0.30f + 0.42f * hit) * (0.7f + 0.5f * h0);
                    float sz = 0.090f * hit;
                    if (sz <= 0.004f) {
                        continue;
                    }
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            tf + Mth.cos(a2) * rr, tl + Mth.sin(a2) * rr, ty + (h0 - 0.5f) * 0.7f,
                            sz, sz, sz, mix(HOT, CORE, h0), opaque(a * hit));
                }
                int ring = 18;
                for (int i = 0; i < ring; i++) {
                    float a2 = i * TAU / ring;
                    float rr = 0.95f * hit;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            tf + Mth.cos(a2) * rr, tl + Mth.sin(a2) * rr, -0.4f,
                            0.075f, 0.030f, 0.075f, VIOLET, opaque(a * hit * 0.9f));
                }
            }
            // Updating after drawing keeps this bolt starting from the previous relay.
            if (t > born) {
                prevF = tf;
                prevL = tl;
                prevY = ty;
            }
        }
    }

    /**
     * Draws a jagged bolt from (f0, l0, y0) to (f1, l1, y1) as nodes straight segments. reveal
     * (0–1) cuts the bolt off part way so it can grow from its start; thick scales the width of
     * every layer; sheath adds two wider violet and neon layers under the core. Nothing is drawn
     * if reveal ≤ 0, thick ≤ 0.02 or alpha ≤ 1.
     */
    private static void drawBolt(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float cx, float cy, float cz, float dx, float dz,
                                 float f0, float l0, float y0,
                                 float f1, float l1, float y1,
                                 int seed, float amp, float reveal,
                                 float thick, float alpha, int nodes, boolean sheath) {
        if (reveal <= 0 || thick <= 0.02f || alpha <= 1) {
            return;
        }
        float pf = f0;
        float pl = l0;
        float py = y0;
        for (int n = 1; n <= nodes; n++) {
            float u = n / (float) nodes;
            // Clamping u to reveal makes the last drawn segment end exactly at the reveal point.
            // For example, nodes 44 and reveal 0.51 stop at node 23 with u = 0.51 instead of
            // 0.523.
            if (u > reveal) {
                u = reveal;
            }
            float base = u;
            float ef = f0 + (f1 - f0) * base;
            float el = l0 + (l1 - l0) * base;
            float ey = y0 + (y1 - y0) * base;
            // taper is 0 at both ends, so the jagged offsets leave the endpoints on the straight
            // line and are largest half way along.
            float taper = Mth.sin(base * 3.14159f);
            float off1 = boltOffset(seed, base, amp) * taper;
            float off2 = boltOffset(seed + 5000, base, amp) * taper;
            float sf = f1 - f0;
            float sl = l1 - l0;
            float sy = y1 - y0;
            float hlen = Mth.sqrt(sf * sf + sl * sl);
            // Sideways offsets follow the horizontal normal of the start-to-end line. A vertical
            // bolt has no such normal, so it uses the forward axis (1, 0).
            float nf;
            float nl;
            if (hlen < 0.001f) {
                nf = 1;
                nl = 0;
            } else {
                nf = -sl / hlen;
                nl = sf / hlen;
            }
            float cf = ef + nf * off1;
            float cl = el + nl * off1;
            // Vertical jitter is cut to 42% for bolts that are longer horizontally than
            // vertically, and no node may go below GROUND_Y.
            float cyy = ey + off2 * (hlen > Math.abs(sy) ? 0.42f : 1f);
            if (cyy < GROUND_Y) {
                cyy = GROUND_Y;
            }
            if (sheath) {
                seg(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, cf, cl, cyy,
                        0.081999995f * thick, mix(VIOLET, ARC, 0.5f), opaque(alpha * 0.8f));
                seg(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, cf, cl, cyy,
                        0.055999998f * thick, NEON, opaque(alpha * 0.92f));
            }
            // Core layer: white and full width for sheathed bolts; otherwise 80% width and a
            // neon-white blend.
            seg(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, cf, cl, cyy,
                    BOLT_CORE * (sheath ? 1f : 0.8f) * thick,
                    sheath ? CORE : mix(NEON, CORE, 0.55f), opaque(alpha));
            pf = cf;
            pl = cl;
            py = cyy;
            if (u >= reveal) {
                break;
            }
        }
    }

    /**
     * Five octaves of 1D value noise at 3, 6, 12, 24 and 48 cells over u, each at half the gain of
     * the one before, so the result lies within ±1.9375 × amp (±3.0 for amp 1.55). Each octave
     * linearly interpolates hashed lattice values mapped to [−1, 1], and the same seed and u
     * always give the same offset.
     */
    private static float boltOffset(int seed, float u, float amp) {
        float sum = 0f;
        float gain = amp;
        int cells = 3;
        for (int octave = 0; octave < 5; octave++) {
            float x = u * cells;
            int i = (int) Math.floor(x);
            float frac = x - i;
            float h0 = hash(seed + octave * 977, i) * 2f - 1f;
            float h1 = hash(seed + octave * 977, i + 1) * 2f - 1f;
            sum += (h0 + (h1 - h0) * frac) * gain;
            gain *= 0.5f;
            cells *= 2;
        }
        return sum;
    }

    /**
     * Draws a straight segment as one rotated box. The endpoints are mapped from the facing frame
     * to world x and z; the box is centred at the midpoint, with half-length len/2 along its long
     * axis and half-size thick across it; yaw and pitch come from the segment's direction.
     * Segments shorter than 0.0008 are skipped.
     */
    private static void seg(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f0, float l0, float y0,
                            float f1, float l1, float y1,
                            float thick, int rgb, int alpha) {
        if (alpha <= 0 || thick <= 0.0005f) {
            return;
        }
        float x0 = cx + dx * f0 - dz * l0;
        float z0 = cz + dz * f0 + dx * l0;
        float x1 = cx + dx * f1 - dz * l1;
        float z1 = cz + dz * f1 + dx * l1;
        float vx = x1 - x0;
        float vy = y1 - y0;
        float vz = z1 - z0;
        float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        if (len < 0.0008f) {
            return;
        }
        float hmag = Mth.sqrt(vx * vx + vz * vz);
        float yaw = (float) Math.atan2(-vz, vx);
        float pitch = (float) Math.atan2(vy, hmag);
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp,
                (x0 + x1) * 0.5f, cy + (y0 + y1) * 0.5f, (z0 + z1) * 0.5f,
                len * 0.5f, thick, thick, yaw, 0f, pitch, rgb, alpha);
    }

    private static void neonEdge(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float cx, float cy, float cz, float dx, float dz,
                                 float f0, float l0, float y0, float f1, float l1, float y1,
                                 float grow, float thick, int rgb, float alpha) {
        if (grow <= 0 || alpha <= 1) {
            return;
        }
        float ef = f0 + (f1 - f0) * grow;
        float el = l0 + (l1 - l0) * grow;
        float ey = y0 + (y1 - y0) * grow;
        seg(vc, mat, tmp, cx, cy, cz, dx, dz, f0, l0, y0, ef, el, ey,
                thick * 1.9f, mix(rgb, DEEP, 0.45f), opaque(alpha * 0.82f));
        seg(vc, mat, tmp, cx, cy, cz, dx, dz, f0, l0, y0, ef, el, ey,
                thick, rgb, opaque(alpha));
    }

    // Near-invisible alphas drop out; everything else is raised to at least SOLID_FLOOR.
    private static int opaque(float v) {
        // Examples: 10.4 rounds to 10 and returns 0; 50 returns 208; 230 stays 230; 300 is capped
        // at 255.
        int i = Math.round(v);
        if (i <= 10) {
            return 0;
        }
        return i < SOLID_FLOOR ? SOLID_FLOOR : Math.min(255, i);
    }

    /**
     * Places an unrotated cube at forward f, lateral and height y in the facing frame. Lateral
     * runs along (−dz, dx), so with facing (0, 1) forward is +z and lateral is −x. A zero alpha or
     * any non-positive half size draws nothing.
     */
    private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y,
                            float hf, float hy, float hl, int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0 || hy <= 0 || hl <= 0) {
            return;
        }
        float x = cx + dx * f - dz * lateral;
        float z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z,
                hf, hy, hl, rgb, alpha);
    }

    /**
     * Uses the same frame mapping as box, then passes the given yaw, pitch and roll to
     * emitVoxelBoxRotated.
     */
    private static void rot(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y,
                            float hf, float hy, float hl, float yaw, float pitch, float roll,
                            int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0 || hy <= 0 || hl <= 0) {
            return;
        }
        float x = cx + dx * f - dz * lateral;
        float z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp, x, cy + y, z,
                hf, hy, hl, yaw, pitch, roll, rgb, alpha);
    }

    /**
     * Clamps u to [0, 1] before mixing, so callers may pass blend factors outside that range.
     */
    private static int mix(int dark, int light, float u) {
        return WeaponWorldVfxManager.mixRgb(dark, light, clamp(u));
    }

    private static float clamp(float value) {
        return Mth.clamp(value, 0f, 1f);
    }

    /**
     * Fractional part that is never negative, e.g. −0.25 gives 0.75; the repeating cycles in this
     * class are built on it.
     */
    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.15625 for 0.25. Nearly every
     * phase envelope is built as smooth((t − start) / duration).
     */
    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3f - 2f * x);
    }

    // Integer mixing hash mapped to [0, 1].
    private static float hash(int seed, int n) {
        // Only the low 16 bits are used, so results are multiples of 1/65535 from 0 to 1
        // inclusive.
        int h = seed ^ (n * 73244475);
        h ^= h >>> 16;
        h *= 73244475;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535f;
    }
}
