/*
 * Draws five timed signature effects out of many small boxes sent to
 * VoidPixelManager.emitStructureBox, plus a few free particles sent to spawnPixel. For each frame,
 * render turns the heading into a unit vector and stores a fade envelope and a remaining-tick
 * count in the static envAlpha and envRemain. It then calls one body renderer and one strike
 * renderer for the chosen variant. Every box goes through put and every particle through pixel,
 * and both read that static state, so render has to run first in each frame. Shapes are built in a
 * local frame, with f along the heading, up, and lat sideways, around cx, cy, cz. Per-cast variety
 * comes from salt fed into hash.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Chaos 签名特效的客户端渲染：万花筒、熵、大爆炸、费根鲍姆、沙堆五种变体及其节拍打击。 */
public final class ChaosSignatureVfx {
    /**
     * No instances; everything is static.
     */
    private ChaosSignatureVfx() {
    }

    /**
     * Variant ids accepted by render. A value outside 0..4 falls to the default branches and to
     * DURATION[KALEIDO], so it plays as the kaleidoscope.
     */
    public static final int KALEIDO = 0;

    public static final int ENTROPY = 1;

    public static final int BIGBANG = 2;
    public static final int FEIGEN = 3;
    public static final int SANDPILE = 4;
    /**
     * Gray levels passed with each box or particle. The named ones run from 2 to 31, and some
     * renderers compute levels between them with lerp or hash.
     */
    private static final int G_MASK = 2;
    private static final int G_DEEP = 6;
    private static final int G_BODY = 11;
    private static final int G_MID = 16;
    private static final int G_FRAME = 21;
    private static final int G_GLASS = 25;
    private static final int G_FLASH = 29;
    private static final int G_CORE = 31;
    /**
     * Hue fractions in 0..1, passed unchanged to VoidPixelManager with each box or particle.
     */
    private static final float H_CYAN = 0.52F;
    private static final float H_BLUE = 0.62F;
    private static final float H_VIOLET = 0.74F;
    private static final float H_MAGENTA = 0.86F;
    private static final float H_ROSE = 0.93F;
    private static final float H_EMBER = 0.07F;
    /**
     * Mode ids passed as plain ints to VoidPixelManager. This class only picks among them.
     */
    private static final int M_RAINBOW = 0;
    private static final int M_TINTED = 1;
    private static final int M_MONO = 2;
    private static final int M_SPECTRUM = 3;
    private static final int M_PULSE = 4;
    private static final int M_DUAL = 5;
    private static final int M_STROBE = 6;
    private static final int M_EMBER = 7;
    private static final float FADE_IN = 0.06F;
    private static final float FADE_OUT = 0.16F;
    /**
     * Length in ticks of each variant, indexed by variant id. render multiplies (1 - t) by it to
     * get envRemain, and each strike renderer multiplies t by it to place beats. The entries match
     * the tick scales 150, 170, 200, 170 and 200 that the body renderers hard-code.
     */
    private static final int[] DURATION = {150, 170, 200, 170, 200};
    /**
     * Per-frame state written by render before any drawing. envRemain is the number of ticks left
     * and caps particle lifetimes in pixel. envAlpha is the fade envelope that put multiplies into
     * every box alpha. The initial values matter only if put or pixel run before the first render.
     */
    private static int envRemain = 9999;
    private static float envAlpha = 1.0F;

    /**
     * Entry point for one frame. t times DURATION gives the tick position. alpha is 0..255 and is
     * clamped to 0..1 after dividing. salt seeds every hash. ground is a floor height in the same
     * vertical frame as the up offsets, and -9 or below means there is no floor.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dirX, float dirZ, int variant, int alpha, int salt, float ground) {
        float dx = dirX;
        float dz = dirZ;
        // A heading with almost no length falls back to (0, 1), so the local frame still has a
        // forward axis. Otherwise dividing by length makes (dx, dz) a unit vector, which put needs
        // so it can rotate offsets without scaling them.
        float length = Mth.sqrt(dx * dx + dz * dz);
        if (length < 0.001F) {
            dx = 0;
            dz = 1;
        } else {
            dx /= length;
            dz /= length;
        }
        float a = Mth.clamp(alpha / 255.0F, 0.0F, 1.0F);
        // The envelope is a smoothstep up over t 0..0.06 and down over 0.84..1; for example t =
        // 0.03 or t = 0.92 gives 0.5. It is zero at t = 0 and t = 1, where the method returns
        // before envRemain is updated and nothing is drawn.
        envAlpha = smooth(t, 0.0F, 0.06F) * (1.0F - smooth(t, 0.84000003F, 1.0F));
        if (envAlpha <= 0) {
            return;
        }
        // The bounds check stops an unknown variant from indexing past DURATION. envRemain is the
        // number of ticks still to play; for example BIGBANG at t = 0.9 gives round(0.1 * 200) =
        // 20, so pixel caps particles at 20 ticks.
        int duration = DURATION[variant >= 0 && variant < DURATION.length ? variant : KALEIDO];
        envRemain = Math.max(0, Math.round((1.0F - t) * duration));
        // Body and strikes are drawn in that order for the same variant. Both switches send
        // unknown ids to the kaleidoscope.
        switch (variant) {
            case ENTROPY -> renderEntropy(cx, cy, cz, t, dx, dz, a, salt, ground);
            case BIGBANG -> renderBigBang(cx, cy, cz, t, dx, dz, a, salt, ground);
            case FEIGEN -> renderFeigenbaum(cx, cy, cz, t, dx, dz, a, salt, ground);
            case SANDPILE -> renderSandpile(cx, cy, cz, t, dx, dz, a, salt, ground);
            default -> renderKaleido(cx, cy, cz, t, dx, dz, a, salt, ground);
        }
        renderStrikes(cx, cy, cz, t, dx, dz, a, salt, variant, duration);
    }

    /**
     * Beat ticks for the kaleidoscope and entropy strikes. The kaleidoscope beats equal the 30 +
     * 18 * d times that renderKaleido computes for its own drops, so the dome's drop and burst
     * line up with each strike.
     */
    private static final int[] BEATS_KALEIDO = {30, 48, 66, 84, 102, 120};
    private static final int[] BEATS_ENTROPY = {22, 38, 54, 70, 86, 102, 118, 134};
    /**
     * Tick of the single big-bang detonation. bigBangStrikes places its last small pulse at 6 + 13
     * * 6 = 84, so the run of pulses ends on it.
     */
    private static final int BEAT_BIGBANG = 84;
    /**
     * A strike shows from STRIKE_WIND ticks before its beat to STRIKE_BURST ticks after. The
     * wind-up maps to w going 0 to 1 and the burst to r going 0 to 1.
     */
    private static final int STRIKE_WIND = 9;
    private static final int STRIKE_BURST = 8;
    private static final float TAU = (float) (Math.PI * 2.0);
    private static final float FEIGEN_R0 = 2.7F;
    private static final float FEIGEN_R1 = 3.99F;

    /**
     * Uses the same variant-to-renderer mapping as the body switch in render, so unknown variants
     * also get kaleidoscope strikes.
     */
    private static void renderStrikes(float cx, float cy, float cz,
                                      float t, float dx, float dz, float a,
                                      int salt, int variant, int duration) {
        switch (variant) {
            case ENTROPY -> entropyStrikes(cx, cy, cz, t, dx, dz, a, salt, duration);
            case BIGBANG -> bigBangStrikes(cx, cy, cz, t, dx, dz, a, salt, duration);
            case FEIGEN -> feigenStrikes(cx, cy, cz, t, dx, dz, a, salt, duration);
            case SANDPILE -> sandpileStrikes(cx, cy, cz, t, dx, dz, a, salt, duration);
            default -> kaleidoStrikes(cx, cy, cz, t, dx, dz, a, salt, duration);
        }
    }

    /**
     * Draws a different gesture for each beat index k, each made of a wind-up driven by w followed
     * by a burst driven by r. The window is 17 ticks and beats are 18 apart, so two kaleidoscope
     * gestures never draw together.
     */
    private static void kaleidoStrikes(float cx, float cy, float cz,
                                       float t, float dx, float dz, float a,
                                       int salt, int duration) {
        // now is the tick position on the variant's scale, and spin adds one full turn of rotation
        // over the effect.
        float now = t * duration;
        float aim = 1.05F;
        float spin = t * TAU;
        for (int k = 0; k < BEATS_KALEIDO.length; k++) {
            // Beats whose window does not contain now are skipped; for example beat 30 is live for
            // now in 21..38.
            float since = now - BEATS_KALEIDO[k];
            if (since < -STRIKE_WIND || since > STRIKE_BURST) {
                continue;
            }
            boolean pre = since < 0.0F;
            // w climbs linearly from 0 nine ticks before the beat to 1 at the beat (since = -4.5
            // gives 0.5) and stays 1 during the burst. r stays 0 until the beat and reaches 1
            // eight ticks after.
            float w = pre ? 1.0F + since / STRIKE_WIND : 1.0F;
            float r = pre ? 0.0F : since / STRIKE_BURST;
            // base turns each beat's pattern by salt and beat index, so casts and beats do not
            // repeat the same orientation.
            float base = salt * 0.11F + k;
            switch (k) {
                // First beat. Twelve five-box spokes slide inward as head falls from 3.9 to 0.2
                // with e = w squared. Then a fifteen-box column climbs from the centre; its
                // spacing stretches from 0.054 to 0.36 per box as r goes 0 to 1, while f shrinks
                // its size to zero.
                case 0 -> {
                    if (pre) {
                        float e = w * w;
                        for (int i = 0; i < 12; i++) {
                            float ang = i / 12.0F * TAU + base;
                            float head = 3.9F - 3.7F * e;
                            for (int j = 0; j < 5; j++) {
                                float rr = head + j * 0.21F;
                                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 1.05F + 0.07F * j,
                                        Mth.sin(ang) * rr, 0.112F - j * 0.014F, ang + spin,
                                        (i & 1) == 0 ? M_RAINBOW : M_SPECTRUM,
                                        j == 0 ? G_FLASH : G_BODY, 0.0F, a * (0.98F - j * 0.13F) * w);
                            }
                        }
                    } else {
                        float f = 1.0F - r;
                        for (int j = 0; j < 15; j++) {
                            float up = 1.05F + j * 0.18F * (0.3F + r * 1.7F);
                            float rr = 0.11F + j * 0.034F;
                            float ca = j * 1.1F + spin * 2.0F;
                            put(cx, cy, cz, dx, dz, Mth.cos(ca) * rr, up, Mth.sin(ca) * rr,
                                    0.135F * f, ca, M_STROBE,
                                    j < 3 ? G_CORE : G_GLASS, 0.0F, a * f * (1.0F - j * 0.042F));
                        }
                    }
                }
                // Second beat: two 23-box bars, one along each horizontal axis of the local frame,
                // sweep across each other. s runs -1 to 0 in the wind-up and 0 to 1 after, so
                // cross = s * 2.7 puts both bars through the centre at the beat and out the other
                // side. fade dims them to 0.58 at either end.
                case 1 -> {
                    float s = pre ? w - 1.0F : r;
                    float fade = 1.0F - Math.abs(s) * 0.42F;
                    for (int m = 0; m < 2; m++) {
                        float dir = m == 0 ? 1.0F : -1.0F;
                        float cross = s * dir * 2.7F;
                        float tilt = m == 0 ? 0.3F : -0.3F;
                        for (int i = -11; i <= 11; i++) {
                            float along = i * 0.175F;
                            float wx = m == 0 ? cross : along;
                            float wz = m == 0 ? along : cross;
                            put(cx, cy, cz, dx, dz, wx, 1.05F + tilt * along, wz,
                                    0.155F - Math.abs(i) * 0.0068F, 0.055F, 0.155F - Math.abs(i) * 0.0068F,
                                    tilt * 3.0F + spin, m == 0 ? M_RAINBOW : M_SPECTRUM,
                                    i == 0 ? G_FLASH : G_BODY, 0.0F, a * fade);
                        }
                    }
                    // A central flash shows only for the first 55% of the burst, its half-size
                    // shrinking with f from 0.43 to 0.07.
                    if (!pre && r < 0.55F) {
                        float f = 1.0F - r / 0.55F;
                        put(cx, cy, cz, dx, dz, 0.0F, 1.05F, 0.0F, 0.36F * f + 0.07F,
                                spin * 3.0F, M_STROBE, G_CORE, 0.0F, a * f);
                    }
                }
                // Third beat: six vertical walls of eleven boxes close in and reopen. rad = 2.6 -
                // 2.28 * close^2 + 2.45 * back^2 gives 2.6 at the start of the wind-up, 0.32 at
                // the beat and 2.77 at the end of the burst.
                case 2 -> {
                    float close = pre ? w : 1.0F;
                    float back = pre ? 0.0F : r;
                    float rad = 2.6F - 2.28F * (close * close) + 2.45F * back * back;
                    float fade = pre ? w : 1.0F - back;
                    for (int wall = 0; wall < 6; wall++) {
                        float ang = wall / 6.0F * TAU + spin * 0.35F;
                        for (int j = 0; j < 11; j++) {
                            put(cx, cy, cz, dx, dz, Mth.cos(ang) * rad, 0.1F + j * 0.225F,
                                    Mth.sin(ang) * rad, 0.07F, 0.07F, 0.118F, ang,
                                    j % 3 == 0 ? M_DUAL : M_RAINBOW,
                                    j % 3 == 0 ? G_FRAME : G_BODY,
                                    j % 3 == 0 ? H_CYAN : 0.0F, a * fade * 0.94F);
                        }
                    }
                    // An inner ring of twelve core boxes shows during the first 70% of the burst,
                    // fading linearly.
                    if (!pre && back < 0.7F) {
                        float f = 1.0F - back / 0.7F;
                        for (int i = 0; i < 12; i++) {
                            float ca = i / 12.0F * TAU + spin;
                            put(cx, cy, cz, dx, dz, Mth.cos(ca) * 0.24F,
                                    1.05F + 0.2F * Mth.sin(i * 2.1F), Mth.sin(ca) * 0.24F,
                                    0.165F * f, ca, M_SPECTRUM, G_CORE, 0.0F, a * f * 0.92F);
                        }
                    }
                }
                // Fourth beat: a short streak drops diagonally toward the centre, with equal
                // forward and negative sideways offsets, eased by e = w cubed. Then twelve rays of
                // four boxes fly out. out = 0.55 r^2 + 0.45 r runs 0 to 1, and i % 3 gives three
                // tilts of -0.6, 0 and 0.6.
                case 3 -> {
                    if (pre) {
                        float e = w * w * w;
                        float hh = 4.3F - 4.12F * e;
                        for (int j = 0; j < 8; j++) {
                            float rr = hh + j * 0.15F;
                            put(cx, cy, cz, dx, dz, rr * 0.7F, 1.05F + 1.75F * (1.0F - e) + j * 0.05F,
                                    rr * -0.7F, 0.185F - j * 0.016F, spin * 4.0F, M_SPECTRUM,
                                    j == 0 ? G_CORE : G_FLASH, 0.0F, a * (1.0F - j * 0.1F) * Mth.clamp(w * 1.8F, 0.0F, 1.0F));
                        }
                    } else {
                        float out = r * r * 0.55F + r * 0.45F;
                        float f = 1.0F - r * 0.8F;
                        for (int i = 0; i < 12; i++) {
                            float ang = i / 12.0F * TAU + base;
                            float pitch = (i % 3 - 1) * 0.6F;
                            for (int j = 0; j < 4; j++) {
                                float rr = (0.22F + j * 0.32F) * (0.35F + out * 3.7F);
                                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 1.05F + pitch * rr * 0.48F,
                                        Mth.sin(ang) * rr, 0.105F - j * 0.013F, ang + spin,
                                        i % 3 == 0 ? M_STROBE : M_RAINBOW,
                                        i % 3 == 0 ? G_GLASS : G_BODY, 0.0F, a * f * (0.95F - j * 0.14F));
                            }
                        }
                    }
                }
                // Fifth beat: a 34-box spiral unrolls downward from height 2.45. p goes 0 to 0.58
                // in the wind-up and on to 1 in the burst. lead shows box u only once 1.3 p
                // exceeds 0.3 u, and the radius factor narrows from 1.7 to 0.44 as p reaches 1.
                case 4 -> {
                    float p = pre ? w * 0.58F : 0.58F + r * 0.42F;
                    float f = pre ? Mth.clamp(w * 2.2F, 0.0F, 1.0F) : 1.0F - r * 0.72F;
                    for (int i = 0; i < 34; i++) {
                        float u = i / 33.0F;
                        float lead = Mth.clamp(p * 1.3F - u * 0.3F, 0.0F, 1.0F);
                        // At p = 0 every lead is at most 0, so none of the spiral shows at the
                        // very start of the wind-up.
                        if (lead <= 0.01F) {
                            continue;
                        }
                        float ang = u * TAU * 2.6F + spin * 1.5F + base;
                        float rr = (1.7F - 1.26F * p) * (0.4F + 0.6F * (1.0F - u * 0.5F));
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 2.45F - u * 2.3F,
                                Mth.sin(ang) * rr, 0.086F + 0.032F * Mth.sin(u * 9.0F), ang,
                                i % 4 == 0 ? M_SPECTRUM : M_RAINBOW,
                                i % 4 == 0 ? G_FRAME : G_BODY, 0.0F, a * f * lead);
                    }
                }
                // Sixth beat (k = 5). Eighteen spokes of six boxes close from radius factor 4.4 to
                // 0.35, with a swaying height that flattens as e nears 1. Then a 24-box fountain
                // rises and spreads, its gray stepping from core to flash to glass with height.
                default -> {
                    if (pre) {
                        float e = w * w;
                        for (int i = 0; i < 18; i++) {
                            float ang = i / 18.0F * TAU + base;
                            for (int j = 0; j < 6; j++) {
                                float rr = (4.4F - 4.05F * e) * (0.55F + j * 0.11F);
                                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                                        1.05F + (1.0F - e) * 0.95F * Mth.sin(i * 0.9F),
                                        Mth.sin(ang) * rr, 0.092F, ang + spin,
                                        M_RAINBOW, j == 0 ? G_FLASH : G_BODY, 0.0F, a * w * 0.9F);
                            }
                        }
                    } else {
                        float f = 1.0F - r * 0.84F;
                        for (int j = 0; j < 24; j++) {
                            float up = 1.05F + j * 0.27F * (0.22F + r * 2.1F);
                            float sway = 0.32F * Mth.sin(j * 0.8F + spin * 2.0F) * (0.3F + r);
                            float ca = j * 0.7F + spin * 3.0F;
                            put(cx, cy, cz, dx, dz, Mth.cos(ca) * sway, up, Mth.sin(ca) * sway,
                                    0.175F - j * 0.0046F, ca, j % 2 == 0 ? M_SPECTRUM : M_STROBE,
                                    j < 4 ? G_CORE : (j < 12 ? G_FLASH : G_GLASS), 0.0F,
                                    a * f * (1.0F - j * 0.026F));
                        }
                    }
                }
            }
        }
    }

    /**
     * Eight beats 16 ticks apart with the same 17-tick window, so consecutive gestures overlap for
     * about a tick and can draw together. grit rises from 0.1 to 1.01 with the beat index and
     * scales wobble and jitter in the ring gestures.
     */
    private static void entropyStrikes(float cx, float cy, float cz,
                                       float t, float dx, float dz, float a,
                                       int salt, int duration) {
        float now = t * duration;
        float aim = 1.15F;
        float spin = t * TAU;
        for (int k = 0; k < BEATS_ENTROPY.length; k++) {
            float since = now - BEATS_ENTROPY[k];
            if (since < -STRIKE_WIND || since > STRIKE_BURST) {
                continue;
            }
            boolean pre = since < 0.0F;
            float w = pre ? 1.0F + since / STRIKE_WIND : 1.0F;
            float r = pre ? 0.0F : since / STRIKE_BURST;
            float grit = 0.1F + k * 0.13F;
            float base = salt * 0.09F + k * 1.7F;
            switch (k) {
                // Beat 0: twelve pairs of boxes pull in from radius 2.45 to 0.4 (eased by w
                // squared), then spring back out to 2.48 as 0.38 + 2.1 r^2. The second box of each
                // pair sits at 86% of the radius and spins the other way.
                case 0 -> {
                    for (int i = 0; i < 12; i++) {
                        float ang = i * 2.39996F + base;
                        float rr = pre ? 2.45F - 2.05F * w * w : 0.38F + 2.1F * r * r;
                        float f = pre ? w : 1.0F - r;
                        float hh = 0.15F * (pre ? 1.0F : 1.0F - 0.42F * r);
                        float up = 1.15F + Mth.sin(i * 1.7F) * 0.5F * rr * 0.42F;
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, up,
                                Mth.sin(ang) * rr, hh, ang + spin, M_TINTED,
                                G_MID, H_VIOLET, a * f * 0.95F);
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr * 0.86F, up * 0.97F,
                                Mth.sin(ang) * rr * 0.86F, hh * 0.6F, -ang, M_RAINBOW,
                                G_BODY, 0.0F, a * f * 0.78F);
                    }
                }
                // Beat 1: a 36-box ring contracts linearly from 2.95 to 0.43, then expands as 0.42
                // + 3 r^2. Every fifth box uses the dual mode and glass gray.
                case 1 -> {
                    float rad = pre ? 2.95F - 2.52F * w : 0.42F + 3.0F * r * r;
                    float f = pre ? w : 1.0F - r * 0.88F;
                    for (int i = 0; i < 36; i++) {
                        float ang = i / 36.0F * TAU + spin * 0.8F;
                        float wob = grit * 0.22F * Mth.sin(i * 3.1F + spin * 4.0F);
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * (rad + wob), 1.15F + wob,
                                Mth.sin(ang) * (rad + wob), 0.145F, 0.038F, 0.145F, ang,
                                i % 5 == 0 ? M_DUAL : M_MONO,
                                i % 5 == 0 ? G_GLASS : G_MID, H_CYAN, a * f * 0.92F);
                    }
                }
                // Beat 2: a 9-by-7 fan aimed at angle base drops in from above, with drop largest
                // at the start of the wind-up and 0 at the beat. It then slides outward and upward
                // by slip = 1.3 r^2.
                case 2 -> {
                    float fall = pre ? 1.0F - w : 0.0F;
                    float f = pre ? Mth.clamp(w * 1.7F, 0.0F, 1.0F) : 1.0F - r;
                    float side = base;
                    for (int i = 0; i < 9; i++) {
                        float ang = side + (i - 4) * 0.165F;
                        for (int j = 0; j < 7; j++) {
                            float rr = 0.6F + j * 0.32F;
                            float drop = fall * (2.6F + j * 0.3F);
                            float slip = pre ? 0.0F : r * r * 1.3F;
                            put(cx, cy, cz, dx, dz, Mth.cos(ang) * (rr + slip),
                                    1.15F + drop - j * 0.06F + slip * 0.4F,
                                    Mth.sin(ang) * (rr + slip), 0.125F - j * 0.008F,
                                    ang + j * 0.4F, M_PULSE,
                                    j < 2 ? G_FLASH : G_MID, H_MAGENTA, a * f * (0.95F - j * 0.08F));
                        }
                    }
                }
                // Beat 3: two opposite-handed helices of 24 boxes each. The radius factor 2.7 -
                // 2.15 * tight narrows to 0.55 as tight reaches 1 at the beat, then widens again
                // as tight falls to 0.45. The sin term swells each helix at mid-height.
                case 3 -> {
                    float tight = pre ? w : 1.0F - r * 0.55F;
                    float f = pre ? w : 1.0F - r * 0.9F;
                    for (int helix = 0; helix < 2; helix++) {
                        float sense = helix == 0 ? 1.0F : -1.0F;
                        for (int i = 0; i < 24; i++) {
                            float u = i / 23.0F;
                            float ang = sense * (u * TAU * 2.2F + spin * 2.4F) + helix * 3.14159F;
                            float rr = (2.7F - 2.15F * tight) * (0.45F + 0.55F * Mth.sin(u * 3.14159F));
                            put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 0.2F + u * 2.15F,
                                    Mth.sin(ang) * rr, 0.098F - 0.02F * Math.abs(u - 0.5F) * 2.0F,
                                    ang, M_SPECTRUM, i % 5 == 0 ? G_FLASH : G_BODY,
                                    0.0F, a * f * 0.93F);
                        }
                    }
                }
                // Beat 4: 28 boxes fall from between 5.6 and about 7.3 down to the base height
                // 2.2, then sink a further 1.25 during the burst. stagger is a fixed per-index
                // fraction from 0 to 12/13 that spreads their start heights. A ground splash ring
                // spreads during the first half of the burst.
                case 4 -> {
                    float f = pre ? Mth.clamp(w * 1.6F, 0.0F, 1.0F) : 1.0F - r * 0.95F;
                    float drop = pre ? 1.0F - w : 0.0F;
                    for (int i = 0; i < 28; i++) {
                        float ang = i * 2.39996F + base;
                        float rr = 0.3F + (i % 7) * 0.305F;
                        float stagger = ((i * 37) % 13) / 13.0F;
                        float up = 2.1999998F + drop * (3.4F + stagger * 1.8F) - (pre ? 0.0F : r * 1.25F);
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, up, Mth.sin(ang) * rr,
                                0.108F + 0.03F * stagger, ang * 2.0F + spin,
                                i % 6 == 0 ? M_STROBE : M_MONO,
                                i % 6 == 0 ? G_GLASS : G_MID, 0.0F, a * f * 0.9F);
                    }
                    if (!pre && r < 0.5F) {
                        float g = 1.0F - r / 0.5F;
                        for (int i = 0; i < 14; i++) {
                            float ca = i / 14.0F * TAU;
                            float sp = 0.3F + r * 1.9F;
                            put(cx, cy, cz, dx, dz, Mth.cos(ca) * sp, 0.1F, Mth.sin(ca) * sp, 0.088F * g,
                                    ca, M_MONO, G_DEEP, 0.0F, a * g * 0.75F);
                        }
                    }
                }
                // Beat 5: forty embers collapse inward with e = w cubed while their height spread
                // flattens. A core appears in the last fifth of the wind-up, with g = (w - 0.8) /
                // 0.2. After the beat the core shrinks as g squared beside a larger, dimmer halo
                // that shrinks as g cubed.
                case 5 -> {
                    if (pre) {
                        float e = w * w * w;
                        for (int i = 0; i < 40; i++) {
                            float ang = i * 2.39996F + base;
                            float pitchU = ((i * 11) % 17) / 17.0F;
                            float rr = (3.2F - 3.05F * e) * (0.5F + 0.5F * pitchU);
                            put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                                    1.15F + (pitchU - 0.5F) * 2.4F * (1.0F - e),
                                    Mth.sin(ang) * rr, 0.07F + 0.055F * e, ang + spin * 2.0F,
                                    M_EMBER, G_FRAME, H_EMBER, a * (0.45F + 0.55F * e));
                        }
                        if (w > 0.8F) {
                            float g = (w - 0.8F) / 0.2F;
                            put(cx, cy, cz, dx, dz, 0.0F, 1.15F, 0.0F, 0.1F + 0.45F * g,
                                    spin * 6.0F, M_SPECTRUM, G_CORE, 0.0F, a * g);
                        }
                    } else {
                        float g = 1.0F - r;
                        put(cx, cy, cz, dx, dz, 0.0F, 1.15F, 0.0F, 0.62F * g * g,
                                spin * 6.0F, M_SPECTRUM, G_CORE, 0.0F, a * g);
                        put(cx, cy, cz, dx, dz, 0.0F, 1.15F, 0.0F, 0.95F * g * g * g,
                                -spin * 2.0F, M_DUAL, G_DEEP, H_VIOLET, a * g * 0.45F);
                    }
                }
                // Beat 6: five stacked rings form a sphere. lat runs -0.76 to 0.76 and ringR
                // scales the radius by sqrt(1 - 0.62 lat^2), floored at sqrt(0.05); ring i carries
                // 8 + 2i boxes. grow goes 0 to 0.25 in the wind-up and on to 1 after, widening rr
                // from 0.25 to 3.35.
                case 6 -> {
                    float grow = pre ? w * 0.25F : 0.25F + r * 0.75F;
                    float f = pre ? w * 0.8F : 1.0F - r * 0.92F;
                    float rr = 0.25F + grow * 3.1F;
                    for (int ringIdx = 0; ringIdx < 5; ringIdx++) {
                        float lat = (ringIdx - 2) * 0.38F;
                        float ringR = rr * Mth.sqrt(Math.max(0.05F, 1.0F - lat * lat * 0.62F));
                        int n = 8 + ringIdx * 2;
                        for (int i = 0; i < n; i++) {
                            float ang = i / (float) n * TAU + ringIdx * 0.6F + spin;
                            float jitter = grit * 0.3F * Mth.sin(i * 5.3F + ringIdx);
                            put(cx, cy, cz, dx, dz, Mth.cos(ang) * (ringR + jitter),
                                    1.15F + lat * rr * 0.85F, Mth.sin(ang) * (ringR + jitter),
                                    0.1F * (1.0F - grow * 0.35F), ang, M_RAINBOW,
                                    ringIdx == 2 ? G_FLASH : G_BODY, 0.0F, a * f * 0.94F);
                        }
                    }
                }
                // Last beat (k = 7): a 46-box cloud. seedU is a fixed per-index fraction, (i * 29
                // mod 23) / 23, that sets each box's share of the radius, its height and its size.
                // The cloud contracts from 2.6 to 0.5 across the wind-up, then expands to 3.2 and
                // rises by 1.7 r^2.
                default -> {
                    float f = pre ? w : 1.0F - r;
                    for (int i = 0; i < 46; i++) {
                        float ang = i * 2.39996F + base;
                        float seedU = ((i * 29) % 23) / 23.0F;
                        float cloud = pre ? (1.0F - w) * 2.1F + 0.5F : 0.5F + r * 2.7F;
                        float rr = cloud * (0.35F + 0.65F * seedU);
                        float up = 1.15F + (seedU - 0.42F) * 1.5F * cloud
                                + (pre ? 0.0F : r * r * 1.7F);
                        put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, up, Mth.sin(ang) * rr,
                                (0.055F + 0.075F * seedU) * (pre ? 1.0F : 1.0F - 0.4F * r),
                                ang * 3.0F + spin, i % 4 == 0 ? M_DUAL : M_TINTED,
                                i % 4 == 0 ? G_FRAME : G_DEEP, H_ROSE, a * f * 0.88F);
                    }
                }
            }
        }
    }

    /**
     * Has two parts. First come fourteen short grip pulses every six ticks from tick 6 to 84. Then
     * comes the detonation around BEAT_BIGBANG, with its own wind-up, flash, shockwave and cap
     * rings.
     */
    private static void bigBangStrikes(float cx, float cy, float cz,
                                       float t, float dx, float dz, float a,
                                       int salt, int duration) {
        float now = t * duration;
        float aim = 1.2F;
        float spin = t * TAU;
        for (int k = 0; k < 14; k++) {
            // Each pulse lives from 3 ticks before to 5 ticks after its time. u maps that span to
            // 0..1, and f = sin(u * pi) rises and falls; since = 1 gives u = 0.5 and full
            // strength. grip shrinks from 3.4 at k = 0 to about 1.26 at k = 13, and the arms
            // contract to 18% of it as u reaches 1.
            float since = now - (6 + k * 6);
            if (since < -3.0F || since > 5.0F) {
                continue;
            }
            float u = Mth.clamp((since + 3.0F) / 8.0F, 0.0F, 1.0F);
            float f = Mth.sin(u * 3.14159F);
            float grip = 3.4F - k * 0.165F;
            for (int i = 0; i < 5; i++) {
                float ang = k * 2.39996F + i * 1.2566F + salt * 0.07F;
                for (int j = 0; j < 10; j++) {
                    float rr = grip * (1.0F - u * 0.82F) * (0.26F + j * 0.09F);
                    put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                            1.2F + 0.6F * (1.0F - u) * Mth.sin(i * 1.9F + k) + j * 0.028F,
                            Mth.sin(ang) * rr, 0.09F - j * 0.0052F, ang, M_TINTED,
                            j < 2 ? G_FRAME : G_DEEP, H_BLUE,
                            a * f * (0.92F - j * 0.062F));
                }
            }
        }
        // The detonation window runs from 16 ticks before the beat to 26 after. Outside it nothing
        // more is drawn.
        float bang = now - BEAT_BIGBANG;
        if (!(bang >= -16.0F && bang <= 26.0F)) {
            return;
        }
        // Wind-up: c goes 0 to 1 over the 16 ticks, and e = c cubed pulls sixty boxes from radius
        // 5.4 to 0.3 times a latitude factor while their height spread shrinks by 70%. A core
        // grows in the last 28%. The early return keeps the flash and shockwave out of this phase.
        if (bang < 0.0F) {
            float c = 1.0F + bang / 16.0F;
            float e = c * c * c;
            for (int i = 0; i < 60; i++) {
                float ang = i * 2.39996F + salt * 0.05F;
                float lat = ((i * 13) % 19) / 19.0F - 0.5F;
                float rr = (5.4F - 5.1F * e) * (0.55F + 0.45F * Mth.cos(lat * 3.0F));
                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 1.2F + lat * 3.4F * (1.0F - e * 0.7F),
                        Mth.sin(ang) * rr, 0.085F + 0.075F * e, ang + spin * 2.0F,
                        i % 5 == 0 ? M_DUAL : M_TINTED,
                        i % 5 == 0 ? G_GLASS : G_MID, H_BLUE, a * (0.4F + 0.6F * e));
            }
            if (c > 0.72F) {
                float g = (c - 0.72F) / 0.28F;
                put(cx, cy, cz, dx, dz, 0.0F, 1.2F, 0.0F, 0.12F + 0.7F * g * g,
                        spin * 8.0F, M_SPECTRUM, G_CORE, 0.0F, a * g);
            }
            return;
        }
        // First four ticks after the beat: a core plus sixteen rays of eight boxes, with ray
        // spacing growing from 0.55 to 1.45 as g falls. This block does not return, so the
        // shockwave below draws in the same frames.
        if (bang < 4.0F) {
            float g = 1.0F - bang / 4.0F;
            put(cx, cy, cz, dx, dz, 0.0F, 1.2F, 0.0F, 1.35F * g + 0.25F,
                    spin * 9.0F, M_SPECTRUM, G_CORE, 0.0F, a * g);
            for (int i = 0; i < 16; i++) {
                float ang = i / 16.0F * TAU;
                float lat = (i % 4 - 1.5F) * 0.55F;
                for (int j = 1; j < 9; j++) {
                    float rr = j * (0.55F + (1.0F - g) * 0.9F);
                    put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 1.2F + lat * j * 0.22F,
                            Mth.sin(ang) * rr, 0.26F - j * 0.022F, ang, M_STROBE,
                            j < 3 ? G_FLASH : G_GLASS, 0.0F, a * g * (1.0F - j * 0.09F));
                }
            }
        }
        // Shockwave over the 26 ticks after the beat. With s = bang / 26, the ground ring radius
        // wave goes 0.6 to 8.0, and f = (1 - s)(1 - 0.35 s) falls to 0; for example s = 0.5 gives
        // wave 4.3 and f 0.41.
        float s = bang / 26.0F;
        float wave = 0.6F + s * 7.4F;
        float f = (1.0F - s) * (1.0F - s * 0.35F);
        int n = 44;
        for (int i = 0; i < n; i++) {
            float ang = i / (float) n * TAU + spin * 0.25F;
            put(cx, cy, cz, dx, dz, Mth.cos(ang) * wave, 0.12F + 0.3F * s,
                    Mth.sin(ang) * wave, 0.195F * f + 0.035F, 0.07F,
                    0.195F * f + 0.035F, ang, i % 4 == 0 ? M_EMBER : M_RAINBOW,
                    i % 4 == 0 ? G_FLASH : G_BODY, 0.07F, a * f * 0.95F);
        }
        // Four cap rings sit above the ground ring at lat 0.25 to 0.91. capR shrinks as sqrt(1 -
        // lat^2), floored at 0.2, and height grows with lat, so the rings trace a dome whose size
        // follows wave.
        for (int ringIdx = 0; ringIdx < 4; ringIdx++) {
            float lat = 0.25F + ringIdx * 0.22F;
            float capR = wave * 0.62F * Mth.sqrt(Math.max(0.04F, 1.0F - lat * lat));
            int m = 10 + ringIdx * 3;
            for (int i = 0; i < m; i++) {
                float ang = i / (float) m * TAU + ringIdx * 0.5F - spin * 0.4F;
                put(cx, cy, cz, dx, dz, Mth.cos(ang) * capR, 1.2F + lat * wave * 0.72F,
                        Mth.sin(ang) * capR, 0.115F * f + 0.02F, ang, M_RAINBOW,
                        G_MID, 0.0F, a * f * 0.8F);
            }
        }
    }

    /**
     * Six beats whose windows shrink with k: windK goes from 8 to 3.5 ticks and burstK from 7 to
     * 3.5. A three-pulse finale follows at ticks 132, 140 and 148.
     */
    private static void feigenStrikes(float cx, float cy, float cz,
                                      float t, float dx, float dz, float a,
                                      int salt, int duration) {
        float now = t * duration;
        float spin = t * TAU;
        float aim = 1.1F;
        for (int k = 0; k < BEATS_FEIGEN.length; k++) {
            float since = now - BEATS_FEIGEN[k];
            float windK = 8.0F - k * 0.9F;
            float burstK = 7.0F - k * 0.7F;
            if (since < -windK || since > burstK) {
                continue;
            }
            boolean pre = since < 0.0F;
            // As in the other strike renderers, w ramps 0 to 1 before the beat and r01 ramps 0 to
            // 1 after, but over the per-beat windows. e = w squared eases the wind-up, and fade
            // falls only during the burst, from 1 to 0.12.
            float w = pre ? 1.0F + since / windK : 1.0F;
            float r01 = pre ? 0.0F : since / burstK;
            float e = w * w;
            float fade = 1.0F - r01 * 0.88F;
            switch (k) {
                // Beat 0: a 20-box comet on the forward axis moves its tip from 7 units behind the
                // centre to the centre. Then a 24-box comet runs from -1.2 to 4.6 ahead, while a
                // ring of sixteen boxes in the upright plane across the heading widens as 0.2 +
                // 1.45 sqrt(r01).
                case 0 -> {
                    if (pre) {
                        float tip = -7.0F + 7.0F * e;
                        for (int j = 0; j < 20; j++) {
                            float back = tip - j * 0.33F;
                            float hh = 0.17F - j * 0.0065F;
                            put(cx, cy, cz, dx, dz, back, 1.1F, 0.0F, hh * 1.9F, hh, hh,
                                    spin * 0.5F, j == 0 ? M_STROBE : M_DUAL,
                                    j == 0 ? G_CORE : G_FRAME, H_CYAN,
                                    a * w * (1.0F - j * 0.042F));
                        }
                    } else {
                        float head = -1.2F + 5.8F * r01;
                        for (int j = 0; j < 24; j++) {
                            float back = head - j * 0.3F;
                            float hh = 0.155F - j * 0.005F;
                            put(cx, cy, cz, dx, dz, back, 1.1F, 0.0F, hh * 2.1F, hh, hh, spin,
                                    j < 2 ? M_STROBE : M_SPECTRUM,
                                    j < 2 ? G_CORE : G_GLASS, H_CYAN, a * fade * (1.0F - j * 0.035F));
                        }
                        int n = 16;
                        for (int j = 0; j < n; j++) {
                            float ca = j / (float) n * TAU;
                            float rr = 0.2F + 1.45F * Mth.sqrt(r01);
                            put(cx, cy, cz, dx, dz, -0.1F, 1.1F + sin(ca) * rr, cos(ca) * rr,
                                    0.085F, 0.085F, 0.085F, ca, M_DUAL, G_FRAME, H_CYAN, a * fade * 0.85F);
                        }
                    }
                }
                // Beat 1: two 30-box jaws above and below the centre close from a gap of 3.4 to 0
                // by the beat. In the burst they shorten by up to 55% and move in toward the
                // centre line, while a flat ring of 34 boxes expands to 2.8.
                case 1 -> {
                    for (int jaw = 0; jaw < 2; jaw++) {
                        float dir = jaw == 0 ? 1.0F : -1.0F;
                        float gap = pre ? 3.4F * (1.0F - e) : 0.0F;
                        float yy = 1.1F + dir * gap;
                        int n = 30;
                        for (int j = 0; j < n; j++) {
                            float u = j / (float) (n - 1) - 0.5F;
                            float bite = pre ? 1.0F : 1.0F - 0.55F * r01;
                            put(cx, cy, cz, dx, dz, u * 2.9F * bite, yy, dir * 0.18F * (pre ? 1.0F : 1.0F - r01),
                                    0.075F, 0.05F, 0.165F, 0.0F, j % 6 == 0 ? M_STROBE : M_SPECTRUM,
                                    j % 6 == 0 ? G_CORE : G_FRAME, H_MAGENTA, a * (pre ? w : fade) * 0.95F);
                        }
                    }
                    if (!pre) {
                        int n = 34;
                        for (int j = 0; j < n; j++) {
                            float ca = j / (float) n * TAU + spin;
                            float rr = 0.25F + 2.55F * Mth.sqrt(r01);
                            put(cx, cy, cz, dx, dz, cos(ca) * rr, 1.1F, sin(ca) * rr,
                                    0.115F * fade + 0.02F, 0.045F, 0.115F * fade + 0.02F,
                                    ca, M_STROBE, G_GLASS, H_MAGENTA, a * fade * 0.9F);
                        }
                    }
                }
                // Beat 2: four upright rings of 18 boxes, each turned 45 degrees about the up axis
                // from the last, shrink from radius 3.3 to 0.35 and then regrow to 2.45. A core
                // flashes during the first half of the burst.
                case 2 -> {
                    float rad = pre ? 3.3F - 2.95F * e : 0.35F + 2.1F * r01;
                    for (int ring = 0; ring < 4; ring++) {
                        float az = ring * (float) (Math.PI / 4.0) + salt * 0.03F;
                        float ca0 = cos(az);
                        float sa0 = sin(az);
                        int n = 18;
                        for (int j = 0; j < n; j++) {
                            float p = j / (float) n * TAU;
                            float ox = cos(p) * rad;
                            float oy = sin(p) * rad;
                            put(cx, cy, cz, dx, dz, ox * ca0, 1.1F + oy, ox * sa0, 0.095F, 0.095F, 0.095F,
                                    p + spin, ring % 2 == 0 ? M_DUAL : M_PULSE,
                                    j % 5 == 0 ? G_GLASS : G_FRAME,
                                    ring % 2 == 0 ? H_BLUE : H_VIOLET,
                                    a * (pre ? w : fade) * 0.92F);
                        }
                    }
                    if (!pre) {
                        float cf = 1.0F - Mth.clamp(r01 / 0.5F, 0.0F, 1.0F);
                        if (cf > 0.0F) {
                            put(cx, cy, cz, dx, dz, 0.0F, 1.1F, 0.0F, 0.14F + 0.46F * cf,
                                    spin * 6.0F, M_STROBE, G_CORE, 0.0F, a * cf);
                        }
                    }
                }
                // Beat 3: eight darts of seven boxes fly along the forward axis, with travel going
                // from -4.3 to -0.2 and then to 3.8. Each box's spread sp is 0.42 times how far it
                // is short of 0.3, clamped to 0.06..1 and scaled by 1.15. So the darts converge as
                // they move forward; back = -1.7 gives 0.84 * 1.15.
                case 3 -> {
                    for (int i = 0; i < 8; i++) {
                        float ca = i / 8.0F * TAU + 0.21F;
                        float open = 1.15F;
                        float travel = pre ? -4.3F + 4.1F * e : -0.2F + 4.0F * r01;
                        int n = 7;
                        for (int j = 0; j < n; j++) {
                            float back = travel - j * 0.27F;
                            float sp = open * Mth.clamp((0.3F - back) * 0.42F, 0.06F, 1.0F);
                            float hh = 0.125F - j * 0.011F;
                            put(cx, cy, cz, dx, dz, back, 1.1F + sin(ca) * sp, cos(ca) * sp,
                                    hh * 1.7F, hh, hh, ca, j == 0 ? M_STROBE : M_SPECTRUM,
                                    j == 0 ? G_CORE : G_MID, H_ROSE,
                                    a * (pre ? w : fade) * (1.0F - j * 0.09F));
                        }
                    }
                }
                // Beat 4: sixteen spiral arms of nine boxes. wind = 1 - e unwinds two extra turns
                // and a 2.6 radius offset during the wind-up. After the beat the arms spread from
                // radius 0.4 to 3.6, plus their own length.
                case 4 -> {
                    float wind = pre ? 1.0F - e : 0.0F;
                    for (int i = 0; i < 16; i++) {
                        float base = i / 16.0F * TAU;
                        int n = 9;
                        for (int j = 0; j < n; j++) {
                            float u = j / (float) (n - 1);
                            float ang = base + u * 2.6F + wind * TAU * 2.0F + spin * 2.2F;
                            float rr = pre ? 2.6F * wind + 0.45F + u * 0.5F : 0.4F + 3.2F * r01 + u * 0.35F;
                            float yy = 1.1F + (u - 0.5F) * (pre ? 1.3F : 0.55F);
                            put(cx, cy, cz, dx, dz, cos(ang) * rr, yy, sin(ang) * rr,
                                    0.105F - j * 0.006F, 0.062F, 0.105F - j * 0.006F, ang,
                                    j == 0 ? M_STROBE : M_EMBER, j == 0 ? G_FLASH : G_MID, 0.07F,
                                    a * (pre ? w : fade) * (0.95F - j * 0.055F));
                        }
                    }
                }
                // Beat 5: 32 columns of four boxes drop from 3.6 above their rest height. lag is
                // up to 0.55 and fixed per index by hash, so it staggers when each column starts.
                // fall = (e - lag) / 0.45 still reaches 1 by the beat for the latest column.
                // During the burst the columns sink 1.5 and a ground ring spreads to 4.0.
                default -> {
                    for (int i = 0; i < 32; i++) {
                        float ang = i * 2.39996F + salt * 0.05F;
                        float rr = 0.18F + 1.3F * hash(i, salt + 17);
                        float lag = hash(i * 7, salt + 23) * 0.55F;
                        float fall = pre ? Mth.clamp((e - lag) / 0.45F, 0.0F, 1.0F) : 1.0F;
                        float yy = 1.1F + 3.6F * (1.0F - fall) + 0.55F - r01 * 1.5F;
                        int n = 4;
                        for (int j = 0; j < n; j++) {
                            float hh = 0.105F - j * 0.016F;
                            put(cx, cy, cz, dx, dz, cos(ang) * rr, yy + j * 0.3F, sin(ang) * rr,
                                    hh, hh * 1.6F, hh, ang, j == 0 ? M_STROBE : M_SPECTRUM,
                                    j == 0 ? G_CORE : G_GLASS, 0.0F,
                                    a * (pre ? w : fade) * (0.95F - j * 0.14F));
                        }
                    }
                    if (!pre) {
                        float wv = 0.4F + 3.6F * Mth.sqrt(r01);
                        int n = 30;
                        for (int j = 0; j < n; j++) {
                            float ca = j / (float) n * TAU;
                            put(cx, cy, cz, dx, dz, cos(ca) * wv, 0.1F, sin(ca) * wv,
                                    0.12F * fade + 0.02F, 0.05F, 0.12F * fade + 0.02F,
                                    ca, M_SPECTRUM, G_FLASH, 0.0F, a * fade * 0.85F);
                        }
                    }
                }
            }
        }
        // Finale: three pulses at ticks 132, 140 and 148, each shown from 5 ticks before to 6
        // after. Three rings of 22 boxes at radii 0.75, 1.70 and 2.65 hold their size in the
        // wind-up and shrink to 8% in the burst. Their hues are 0.46, 0.67 and 0.88.
        for (int s = 0; s < 3; s++) {
            float since = now - (132 + s * 8);
            if (since < -5.0F || since > 6.0F) {
                continue;
            }
            boolean pre = since < 0.0F;
            float w = pre ? 1.0F + since / 5.0F : 1.0F;
            float r01 = pre ? 0.0F : since / 6.0F;
            float fade = pre ? w : 1.0F - r01 * 0.88F;
            for (int ring = 0; ring < 3; ring++) {
                float base = 0.75F + ring * 0.95F;
                float rad = pre ? base : base * (1.0F - r01 * 0.92F);
                int n = 22;
                for (int j = 0; j < n; j++) {
                    float th = j / (float) n * TAU + ring * 0.42F + spin * 0.8F;
                    put(cx, cy, cz, dx, dz, cos(th) * rad, 1.1F + sin(th * 2.0F + ring) * 0.11F,
                            sin(th) * rad, 0.105F, 0.14F, 0.105F, th,
                            j % 7 == 0 ? M_STROBE : M_DUAL,
                            j % 7 == 0 ? G_CORE : G_FRAME, 0.46F + ring * 0.21F,
                            a * fade * 0.95F);
                }
            }
            // In the last 45% of each finale burst, a core shrinks from half-size 0.58 toward
            // 0.16.
            if (!pre && r01 > 0.55F) {
                float cf = (r01 - 0.55F) / 0.45F;
                float g = 1.0F - cf;
                put(cx, cy, cz, dx, dz, 0.0F, 1.1F, 0.0F, 0.16F + 0.42F * g,
                        spin * 7.0F, M_STROBE, G_CORE, 0.0F, a * g * 0.95F);
            }
        }
    }

    /**
     * The first three sandpile beats each send a fan of fourteen boxes sliding out for six ticks
     * after the beat, with no wind-up. The last beat, at tick 150, gets its own 6-tick charge and
     * 25-tick collapse.
     */
    private static void sandpileStrikes(float cx, float cy, float cz,
                                        float t, float dx, float dz, float a,
                                        int salt, int duration) {
        float now = t * duration;
        float spin = t * TAU;
        for (int k = 0; k < BEATS_SANDPILE.length - 1; k++) {
            float since = now - BEATS_SANDPILE[k];
            if (since < 0.0F || since > 6.0F) {
                continue;
            }
            // u covers the six ticks after the beat, and f = (1 - u)^2 fades fast; three ticks in
            // gives u = 0.5 and f = 0.25. side aims each fan in a different direction by beat and
            // salt.
            float u = since / 6.0F;
            float f = (1.0F - u) * (1.0F - u);
            float side = k * 2.39996F + salt * 0.11F;
            for (int i = 0; i < 14; i++) {
                float along = i / 13.0F;
                float ang = side + (along - 0.5F) * 0.55F;
                float rr = 0.45F + along * (1.3F + u * 2.4F);
                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 0.55F - along * 0.42F + 0.18F * (1.0F - u),
                        Mth.sin(ang) * rr, 0.105F - along * 0.03F, 0.07F, 0.105F - along * 0.03F,
                        ang, M_MONO, i < 3 ? G_MID : G_DEEP, 0.0F, a * f * 0.85F);
            }
        }
        float since = now - BEATS_SANDPILE[BEATS_SANDPILE.length - 1];
        if (since < -6.0F || since > 25.0F) {
            return;
        }
        // Charge before the last beat: a single core that grows with w cubed. The early return
        // means the collapse effects below start only at the beat.
        if (since < 0.0F) {
            float w = 1.0F + since / 6.0F;
            float g = w * w * w;
            put(cx, cy, cz, dx, dz, 0.0F, 1.25F, 0.0F, 0.1F + 0.55F * g,
                    spin * 10.0F, M_STROBE, G_CORE, 0.0F, a * g);
            return;
        }
        // Collapse over 25 ticks with f = (1 - u)(1 - 0.45 u). It draws a 28-box ember ring
        // widening to 1.4, eight lanes of sixteen boxes racing outward, and 34 rising debris
        // boxes.
        float u = since / 25.0F;
        float f = (1.0F - u) * (1.0F - u * 0.45F);
        for (int i = 0; i < 28; i++) {
            float ang = i / 28.0F * TAU + spin * 0.3F;
            float rr = 0.35F + 1.05F * Mth.sqrt(u);
            put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 0.12F + 0.55F * (1.0F - u),
                    Mth.sin(ang) * rr, 0.175F * f + 0.03F, 0.09F, 0.175F * f + 0.03F,
                    ang, M_EMBER, i % 3 == 0 ? G_FLASH : G_MID, 0.07F, a * f * 0.95F);
        }
        for (int lane = 0; lane < 8; lane++) {
            float ang = lane / 8.0F * TAU + salt * 0.05F;
            int n = 16;
            for (int i = 0; i < n; i++) {
                float along = i / (float) (n - 1);
                // lead reveals each lane from the inside out. Box along is drawn once 2.2 u
                // exceeds 0.9 along plus 0.02, so the tip of a lane appears at about u = 0.42.
                float lead = Mth.clamp(u * 2.2F - along * 0.9F, 0.0F, 1.0F);
                if (lead <= 0.02F) {
                    continue;
                }
                float rr = 0.5F + along * (1.6F + u * 6.2F);
                float wob = 0.22F * Mth.sin(along * 7.0F + lane);
                put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr - Mth.sin(ang) * wob,
                        0.14F + 0.55F * (1.0F - along) * (1.0F - u * 0.6F),
                        Mth.sin(ang) * rr + Mth.cos(ang) * wob,
                        0.15F - along * 0.055F, 0.085F, 0.15F - along * 0.055F, ang,
                        i % 5 == 0 ? M_EMBER : M_MONO,
                        i % 5 == 0 ? G_FLASH : (along < 0.4F ? G_MID : G_DEEP),
                        0.07F, a * f * lead * 0.95F);
            }
        }
        for (int i = 0; i < 34; i++) {
            float ang = i * 2.39996F + salt * 0.09F;
            // seedU is a fixed fraction per index that sets each debris box's spread, rise and
            // size.
            float seedU = ((i * 17) % 23) / 23.0F;
            float rr = (0.4F + seedU * 2.6F) * (0.4F + u * 1.9F);
            put(cx, cy, cz, dx, dz, Mth.cos(ang) * rr, 0.2F + u * (1.4F + seedU * 2.6F),
                    Mth.sin(ang) * rr, 0.06F + 0.055F * seedU, ang * 3.0F + spin,
                    M_TINTED, G_DEEP, 0.07F, a * f * (0.4F + 0.45F * seedU));
        }
    }

    /**
     * Builds a spinning dome that opens over t 0.01..0.2 and shrinks in the last tenth, with
     * mirrored shards, ribs, latitude rings, a rim and a keystone. A bright drop falls from the
     * top onto each of six beats and bursts there. Beat timing uses the 150-tick scale, matching
     * BEATS_KALEIDO.
     */
    private static void renderKaleido(float cx, float cy, float cz, float t, float dx, float dz,
            float a, int salt, float ground) {
        // SECTORS cells of CELL radians each, with every cell mirrored about its middle, give
        // twelve copies of each shard. WEDGE spaces the twelve ribs half a cell apart.
        final float HALF_PI = (float) (Math.PI * 0.5);
        final int SECTORS = 6;
        final float WEDGE = (float) (Math.PI / 6.0);
        final float CELL = (float) (Math.PI * 2.0 / SECTORS);
        final float DOME_R = 8.0F;
        final float DOME_H = 6.7F;
        final int SHARDS = 9;
        final int PER = 5;
        // A ground value of -9 or less means there is no floor, and the dome base falls back to
        // 0.6 below the centre height.
        final float floorY = ground > -9.0F ? ground + 0.04F : -0.6F;
        final float HIT_Y = 0.35F;
        final float open = smooth(t, 0.01F, 0.2F);
        final float close = smooth(t, 0.9F, 1.0F);
        // live shrinks sizes and alpha to 18% as close rises over the last tenth. rad and hgt
        // scale the dome by open.
        final float live = 1.0F - 0.82F * close;
        final float rad = DOME_R * open;
        final float hgt = DOME_H * open;
        final float spin = t * 1.35F;
        float baseYaw = (float) Mth.atan2(dz, dx);
        // chaos rises over t 0.46..0.62 and falls over 0.7..0.8; it scatters shards and drops ribs
        // and ring marks. relock is a later pulse over 0.78..0.93 that switches the shards to
        // flash gray once it passes 0.35.
        float chaos = smooth(t, 0.46F, 0.62F) * (1.0F - smooth(t, 0.7F, 0.8F));
        float relock = smooth(t, 0.78F, 0.83F) * (1.0F - smooth(t, 0.86F, 0.93F));
        float domeDim = 1.0F;
        float gather = 0.0F;
        float dropY = -1.0F;
        float dropGrow = 0.0F;
        float burst = 0.0F;
        float burstU = 1.0F;
        int dropId = 0;
        // nowT is ticks on the 150-tick scale. The loop scans all six beats each frame and keeps
        // the strongest gather and burst, so no per-beat state survives between frames.
        float nowT = t * 150.0F;
        for (int d = 0; d < 6; d++) {
            float since = nowT - (30 + d * 18);
            // gather is full in the four ticks before a beat: it rises over -9..-4 and falls over
            // 0..4. It lifts the lifting shards toward the top.
            float g = smooth(since, -9.0F, -4.0F) * (1.0F - smooth(since, 0.0F, 4.0F));
            if (g > gather) {
                gather = g;
            }
            // While a drop is pending, from 9 ticks before the beat to half a tick after, dropY
            // stays 1 at the top until 5 ticks before and then falls as 1 - fall^2. At since =
            // -2.5, fall is 0.5 and dropY is 0.75. Just past the beat dropY turns negative and the
            // drop stops drawing.
            if (since >= -9.0F && since < 0.5F) {
                dropId = d;
                dropGrow = smooth(since, -9.0F, -5.0F);
                float fall = clamp((since + 5.0F) / 5.0F);
                dropY = 1.0F - fall * fall;
            }
            // Burst strength for the 14 ticks after a beat is (1 - u)(1 - 0.35 u); 7 ticks in
            // gives 0.5 * 0.825, about 0.41. The largest value wins and also picks which beat's
            // burst pattern is used.
            if (since >= 0.0F && since < 14.0F) {
                float u = since / 14.0F;
                float inten = (1.0F - u) * (1.0F - 0.35F * u);
                if (inten > burst) {
                    burst = inten;
                    burstU = u;
                    dropId = d;
                }
            }
        }
        // The burst dims the rest of the dome by up to 52%.
        domeDim = 1.0F - 0.52F * burst;
        // Nine shards, each a short stroke of PER cells. Latitude, angle, direction, size and
        // wobble phase come from hash of salt + shard, so the pattern depends only on salt and t.
        for (int sh = 0; sh < SHARDS; sh++) {
            float lat0 = 0.08F + 0.78F * hash(salt + sh, 1);
            float aC = 0.055F + 0.41359878F * hash(salt + sh, 2);
            float dirL = (hash(salt + sh, 3) - 0.5F) * 0.34F;
            float dirA = (hash(salt + sh, 4) - 0.5F) * 0.17F;
            float size = 0.086F + 0.062F * hash(salt + sh, 5);
            int k1 = 1 + sh % 3;
            int k2 = 1 + sh * 7 % 4;
            float wobL = 0.055F * sin(TAU * (k1 * t + hash(salt + sh, 6)));
            float wobA = 0.08F * sin(TAU * (k2 * t + hash(salt + sh, 7)));
            int mode;
            float hue;
            int gray;
            // kind cycles four looks across the shards and shifts with salt. Under heavy chaos,
            // the shards picked by (5 sh + salt) % 3 switch to strobing glass.
            int kind = (sh + salt) % 4;
            if (kind == 0) {
                mode = M_DUAL;
                hue = H_CYAN;
                gray = G_FRAME;
            } else if (kind == 1) {
                mode = M_RAINBOW;
                hue = 0.0F;
                gray = G_BODY;
            } else if (kind == 2) {
                mode = M_PULSE;
                hue = H_VIOLET;
                gray = G_MID;
            } else {
                mode = M_TINTED;
                hue = H_MAGENTA;
                gray = G_DEEP;
            }
            if (chaos > 0.45F && (sh * 5 + salt) % 3 == 0) {
                mode = M_STROBE;
                gray = G_GLASS;
            }
            // Every third shard (0, 3, 6) lifts toward the dome top while gather is high, and
            // grows by up to 85% instead of 16%.
            boolean lifts = sh % 3 == 0;
            for (int c = 0; c < PER; c++) {
                // u runs -0.5..0.5 along the stroke. The clamps keep latitude inside the dome and
                // keep a0 between 0.012 and just under CELL/2, so the mirrored copy at CELL - a0
                // stays on the other side of the cell's midline.
                float u = c / 4.0F - 0.5F;
                float l0 = Mth.clamp(lat0 + dirL * u + wobL, 0.03F, 0.97F);
                float a0 = Mth.clamp(aC + dirA * u + wobA, 0.012F, 0.51159877F);
                float lg = lifts ? l0 + (1.0F - l0) * gather * 0.88F : l0;
                // phi maps latitude 0..1 to 0..pi/2, placing the point on a quarter-ellipse of
                // radius rad and height hgt above floorY.
                float phi = lg * HALF_PI;
                float ring = cos(phi);
                float up = floorY + sin(phi) * hgt;
                for (int sct = 0; sct < SECTORS; sct++)
                    for (int m = 0; m < 2; m++) {
                        float local = m == 0 ? a0 : CELL - a0;
                        float rr = ring;
                        // During chaos each of the twelve copies gets its own fixed angle and
                        // radius nudge from hash. This breaks the mirror symmetry in proportion to
                        // chaos.
                        if (chaos > 0.001F) {
                            int cid = sh * 97 + sct * 13 + m * 7;
                            local += chaos * 0.26F * (hash(salt + cid, 11) - 0.5F);
                            rr += chaos * 0.16F * (hash(salt + cid, 12) - 0.5F);
                        }
                        float ang = spin + sct * CELL + local;
                        float dist = Mth.clamp(rr, 0.0F, 1.08F) * rad;
                        // grow lets high shards appear first while the dome opens. A shard at lg
                        // reaches full size once open is at least (1 + 0.25 (1 - lg)) / 1.5; for
                        // example lg = 0 needs open 0.83.
                        float grow = Mth.clamp(open * 1.5F - (1.0F - lg) * 0.25F, 0.0F, 1.0F);
                        float sz = size * grow * (1.0F + (lifts ? 0.85F : 0.16F) * gather) * live;
                        put(cx, cy, cz, dx, dz, cos(ang) * dist, up, sin(ang) * dist,
                                sz, baseYaw + ang, mode,
                                relock > 0.35F ? G_FLASH : gray, hue,
                                a * (0.82F + 0.18F * relock) * grow * live * domeDim);
                    }
            }
        }
        // Twelve meridian ribs of 33 points each run from the rim to the top, alternating brighter
        // folds with thinner frames. While chaos is above 0.25, a hash-picked share of points, up
        // to 0.55 * chaos, is skipped.
        for (int w = 0; w < 12; w++) {
            boolean fold = (w % 2 == 0);
            float ang = spin + w * WEDGE;
            int steps = 32;
            for (int k = 0; k <= steps; k++) {
                if (chaos > 0.25F && hash(salt + w * 31, k * 17) < chaos * 0.55F) {
                    continue;
                }
                float u = k / (float) steps;
                float phi = u * HALF_PI;
                float dist = cos(phi) * rad * 1.01F;
                float up = floorY + sin(phi) * hgt;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, up, sin(ang) * dist,
                        fold ? 0.112F * live : 0.074F * live, baseYaw + ang,
                        fold ? M_DUAL : M_MONO, fold ? G_GLASS : G_FRAME,
                        fold ? H_BLUE : 0.0F,
                        a * (fold ? 0.98F : 0.78F) * open * live * domeDim);
            }
        }
        // Seven latitude rings sit at the middle of equal bands. marks scales with ring length:
        // the lowest ring at full size sits at about 7.95 and gets 56 marks, and 9 is the minimum.
        // Even rings spin one way, odd rings the other way at 65% speed.
        for (int ring = 0; ring < 7; ring++) {
            float u = (ring + 0.5F) / 7.0F;
            float phi = u * HALF_PI;
            float dist = cos(phi) * rad;
            float up = floorY + sin(phi) * hgt;
            int marks = Math.max(9, Math.round(dist * 7.0F));
            for (int k = 0; k < marks; k++) {
                if (chaos > 0.3F && hash(salt + 400 + ring, k) < chaos * 0.6F) {
                    continue;
                }
                float ang = spin * (ring % 2 == 0 ? 1.0F : -0.65F)
                        + k / (float) marks * TAU;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, up, sin(ang) * dist,
                        0.052F * live, baseYaw + ang, M_MONO, G_MID, 0.0F,
                        a * 0.62F * open * live * domeDim);
            }
        }
        // A rim of 96 boxes sits just outside the dome radius. rim also sets the index range for
        // the chaos sparks below.
        int rim = 96;
        for (int k = 0; k < rim; k++) {
            float ang = spin * 0.8F + k / (float) rim * TAU;
            float dist = rad * 1.02F;
            put(cx, cy, cz, dx, dz, cos(ang) * dist, floorY + 0.06F, sin(ang) * dist,
                    0.098F * live, baseYaw + ang, M_DUAL, G_GLASS, H_ROSE, a * 0.95F * open * live);
        }
        // Keystone ring at the top. It pulls inward and grows as gather rises, and switches to
        // strobe once gather passes 0.4.
        float keyS = (0.13F + 0.4F * gather) * live;
        float keyY = floorY + hgt;
        for (int k = 0; k < 7; k++) {
            float ang = spin * 2.1F + k / 7.0F * TAU;
            float dist = (0.16F + 0.42F * (1.0F - gather)) * open;
            put(cx, cy, cz, dx, dz, cos(ang) * dist, keyY, sin(ang) * dist, keyS, baseYaw + ang,
                    gather > 0.4F ? M_STROBE : M_DUAL, G_FLASH, H_CYAN, a * (0.7F + 0.3F * gather) * open * live);
        }
        // The drop. dY interpolates from height 0.35 at dropY = 0 to the top at dropY = 1. speed
        // grows as it falls and enlarges the core. Ten trail boxes sit above it and are skipped
        // once they would rise past the top.
        if (dropGrow > 0.01F && dropY >= 0.0F) {
            float zen = floorY + hgt;
            float dY = 0.35F + dropY * (zen - 0.35F);
            float speed = 1.0F - dropY;
            float core = (0.26F + 0.34F * dropGrow) * (1.0F + 0.6F * speed);
            for (int k = 0; k < 8; k++) {
                float ang = k / 8.0F * TAU + nowT * 0.55F;
                float dist = core * 0.85F;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, dY, sin(ang) * dist,
                        core * 0.62F, baseYaw + ang, M_PULSE, G_FLASH, H_CYAN, a * 0.98F);
            }
            put(cx, cy, cz, dx, dz, 0.0F, dY, 0.0F, core,
                    core * 1.45F, core, baseYaw, M_DUAL, G_CORE, H_BLUE, a * 1.0F);
            for (int k = 1; k <= 10; k++) {
                float back = k / 10.0F;
                float ty = dY + back * speed * (zen - 0.35F) * 0.52F;
                if (ty > zen) {
                    continue;
                }
                put(cx, cy, cz, dx, dz, 0.0F, ty, 0.0F,
                        core * (1.0F - 0.8F * back) * 0.7F, baseYaw, M_TINTED,
                        G_GLASS, H_CYAN, a * (1.0F - back) * 0.72F);
            }
        }
        // Burst: grow = sqrt(burstU) expands the spray radius er from 0.55 to 3.5 and its height
        // eh from 0.8 to 2.6. It draws a core ring sized 0.8 burst^2, sixty hash-placed spray
        // boxes, a 44-box ground ring at 1.18 er, and a nine-box column.
        if (burst > 0.01F) {
            float grow = (float) Math.sqrt(burstU);
            float er = 0.55F + 2.95F * grow;
            float eh = 0.8F + 1.8F * grow;
            float fade = burst;
            float nuke = 0.8F * burst * burst;
            for (int k = 0; k < 8; k++) {
                float ang = k / 8.0F * TAU + nowT * 0.9F;
                float dist = nuke * 0.7F;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, 0.35F + 0.12F * sin(ang * 2.0F),
                        sin(ang) * dist, nuke, baseYaw + ang, M_STROBE, G_CORE, H_CYAN,
                        a * (0.55F + 0.45F * fade));
            }
            for (int k = 0; k < 60; k++) {
                float ang = k / 60.0F * TAU + dropId * 0.41F;
                float pu = hash(salt + 900 + dropId, k);
                // phi spans -0.176 to 0.704 of a right angle, so most of the spray rises while
                // some boxes dip a little below the hit height.
                float phi = (pu * 1.1F - 0.22F) * HALF_PI * 0.8F;
                float dist = er * cos(phi) * (0.8F + 0.4F * hash(salt + 930, k));
                float up = 0.35F + sin(phi) * eh;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, up, sin(ang) * dist,
                        0.14F + 0.2F * burst, baseYaw + ang, k % 3 == 0 ? M_STROBE : M_PULSE,
                        k % 3 == 0 ? G_FLASH : G_FRAME, H_CYAN, a * (0.12F + 0.88F * fade));
            }
            for (int k = 0; k < 44; k++) {
                float ang = k / 44.0F * TAU - dropId * 0.29F;
                float dist = er * 1.18F;
                put(cx, cy, cz, dx, dz, cos(ang) * dist, floorY + 0.07F, sin(ang) * dist,
                        0.1F + 0.12F * burst, 0.055F, 0.1F + 0.12F * burst, baseYaw + ang,
                        M_STROBE, G_FLASH, H_CYAN, a * (0.1F + 0.9F * fade));
            }
            for (int k = 0; k < 9; k++) {
                float up = -0.27F + k / 9.0F * eh * 1.3F;
                float wob = 0.14F * sin(nowT * 0.8F + k);
                put(cx, cy, cz, dx, dz, wob, up, -wob, 0.27F * (1.0F - k / 11.0F) * (0.4F + 0.6F * burst),
                        baseYaw, M_DUAL, G_CORE, H_BLUE, a * (0.95F - 0.6F * (k / 9.0F)));
            }
        }
        // Occasional spark particles during chaos, on ticks picked by salt modulo 3. k picks a rim
        // position from the tick, and the position is rotated into world terms the same way put
        // does it.
        if (chaos > 0.3F && (salt + (int) (t * 150.0F)) % 3 == 0) {
            int k = (salt + (int) (t * 150.0F) * 7) % rim;
            float ang = spin * 0.8F + k / (float) rim * TAU;
            float phi = hash(salt + 55, k) * HALF_PI * 0.75F;
            float dist = rad * 1.02F * cos(phi);
            float f = cos(ang) * dist;
            float lat = sin(ang) * dist;
            pixel(WeaponWorldVfxManager.camX() + cx + f * dx - lat * dz,
                    WeaponWorldVfxManager.camY() + cy + floorY + sin(phi) * hgt,
                    WeaponWorldVfxManager.camZ() + cz + f * dz + lat * dx,
                    cos(ang) * 0.075F, 0.04F, sin(ang) * 0.075F, 0.105F, 26, M_STROBE,
                    0.0F, 0.22F, G_GLASS);
        }
        // During a strong burst, a rising particle leaves the hit point on every other tick,
        // depending on salt.
        if (burst > 0.5F && (salt + (int) (t * 150.0F)) % 2 == 0) {
            float ang = hash(salt, (int) (t * 150.0F)) * TAU;
            pixel(WeaponWorldVfxManager.camX() + cx,
                    WeaponWorldVfxManager.camY() + cy + HIT_Y,
                    WeaponWorldVfxManager.camZ() + cz,
                    cos(ang) * 0.11F, 0.22F, sin(ang) * 0.11F, 0.085F, 22, M_PULSE,
                    H_CYAN, 0.16F, G_FLASH);
        }
        // Ground marks are drawn only when a floor height is given. They switch to pulse mode and
        // frame gray while the burst exceeds 0.3.
        if (ground > -9.0F) {
            for (int k = 0; k < 52; k++) {
                float ang = -spin * 0.5F + k / 52.0F * TAU;
                float dist = rad * (0.3F + 0.7F * hash(salt + 77, k));
                put(cx, cy, cz, dx, dz, cos(ang) * dist, ground + 0.03F, sin(ang) * dist,
                        0.09F, 0.016F, 0.09F, baseYaw, burst > 0.3F ? M_PULSE : M_MONO,
                        burst > 0.3F ? G_FRAME : G_MASK, H_CYAN,
                        a * (0.55F + 0.4F * burst) * open * live);
            }
        }
    }

    /**
     * A sphere of small boxes that disperses over time. S runs 0 to 1 over t 0.05..0.71, and each
     * cell leaves its place once S passes its own threshold, the forward side first. Three
     * great-circle rings, a core cross, a late ghost of the sphere and ground marks follow the
     * same S.
     */
    private static void renderEntropy(float cx, float cy, float cz, float t, float dx, float dz,
            float a, int salt, float ground) {
        final float YC = 1.15F;
        final int LAT = 16;
        // radius grows from 0.38 to 1.56 over t 0.01..0.24.
        float radius = 0.38F + 1.18F * smooth(t, 0.01F, 0.24F);
        float S = clamp((t - 0.05F) / 0.66F);
        float spin = t * 1.15F;
        float baseYaw = (float) Mth.atan2(dz, dx);
        for (int i = 0; i < LAT; i++) {
            float th = (i + 0.5F) / LAT * (float) Math.PI;
            float sinTh = sin(th);
            float cosTh = cos(th);
            // Cells per latitude band follow sin(th) so the spacing stays even. Band 7, at th of
            // about 1.47, gets round(34.4 * 0.995) = 34, and the polar bands get the minimum of 4.
            int ring = Math.max(4, Math.round(34.4F * sinTh));
            for (int k = 0; k < ring; k++) {
                float ph = k / (float) ring * TAU + spin + i * 0.21F;
                float ux = sinTh * cos(ph);
                float uy = cosTh;
                float uz = sinTh * sin(ph);
                int cid = i * 131 + k * 7;
                // thr is 0.62 on the side facing backward (ux = -1) and 0 facing forward, plus up
                // to 0.38 of per-cell noise, so dispersal sweeps from front to back. d ramps over
                // 0.3 of S past thr; thr 0.4 with S 0.55 gives d = 0.5 and an offset scale of
                // 0.155.
                float thr = 0.62F * (1.0F - (ux + 1.0F) * 0.5F)
                        + 0.38F * hash(salt + cid, 3);
                float d = clamp((S - thr) / 0.3F);
                float off = 0.62F * d * d;
                float jx = (hash(salt + cid, 4) - 0.5F) * off;
                float jy = (hash(salt + cid, 5) - 0.5F) * off;
                float jz = (hash(salt + cid, 6) - 0.5F) * off;
                // A cell with d at 0.995 or more is no longer drawn as a box. On ticks where its
                // id plus the 170-scale tick is a multiple of 23, it emits a drifting particle
                // from its scattered position instead.
                if (d >= 0.995F) {
                    if ((cid + (int) (t * 170.0F)) % 23 == 0) {
                        float f = ux * radius + jx;
                        float la = uz * radius + jz;
                        pixel(WeaponWorldVfxManager.camX() + cx + f * dx - la * dz,
                                WeaponWorldVfxManager.camY() + cy + 1.15F + uy * radius + jy,
                                WeaponWorldVfxManager.camZ() + cz + f * dz + la * dx,
                                ux * 0.022F, 0.012F, uz * 0.022F, 0.075F, 30,
                                M_SPECTRUM, 0.0F, 0.34F,
                                (int) (hash(salt + cid, 7) * 31.0F));
                    }
                    continue;
                }
                // Size spreads out as cells loosen, and gray moves from 6 toward a per-cell level
                // between 15 and 31. The mode steps through mono, rainbow, spectrum and strobe at
                // d = 0.02, 0.3 and 0.62.
                float size = 0.085F * (1.0F + 1.05F * d * (hash(salt + cid, 8) - 0.45F));
                int gray = Math.round(Mth.lerp(d, 6.0F, 15.0F + hash(salt + cid, 9) * 16.0F));
                int mode;
                if (d < 0.02F) {
                    mode = M_MONO;
                } else if (d < 0.3F) {
                    mode = M_RAINBOW;
                } else if (d < 0.62F) {
                    mode = M_SPECTRUM;
                } else {
                    mode = M_STROBE;
                }
                float f = ux * radius + jx;
                float up = 1.15F + uy * radius + jy;
                float la = uz * radius + jz;
                put(cx, cy, cz, dx, dz, f, up, la, size, baseYaw + ph + d * 2.4F,
                        mode, gray, H_CYAN,
                        a * (1.0F - 0.25F * d));
            }
        }
        // Three perpendicular great circles of 44 segments sit just outside the sphere. A segment
        // vanishes once S exceeds its own threshold in 0.55..0.97.
        for (int c = 0; c < 3; c++) {
            int seg = 44;
            for (int k = 0; k < seg; k++) {
                float ang = k / (float) seg * TAU + spin * (1.0F + c * 0.3F);
                float ux;
                float uy;
                float uz;
                if (c == 0) {
                    ux = cos(ang);
                    uy = sin(ang);
                    uz = 0.0F;
                } else if (c == 1) {
                    ux = cos(ang);
                    uy = 0.0F;
                    uz = sin(ang);
                } else {
                    ux = 0.0F;
                    uy = cos(ang);
                    uz = sin(ang);
                }
                float thr = 0.55F + 0.42F * hash(salt + 600 + c * 29, k);
                if (S > thr) {
                    continue;
                }
                float rr = radius * 1.015F;
                put(cx, cy, cz, dx, dz, ux * rr, 1.15F + uy * rr, uz * rr,
                        0.034F, baseYaw + ang, M_DUAL, G_GLASS, H_BLUE, a * 0.95F);
            }
        }
        // Six spokes run along the local axes out to coreR, which grows from 0.1 to 0.5 with S.
        // Gray goes from 31 at the centre to 12 at the tip.
        float coreR = 0.1F + 0.4F * S;
        for (int v = 0; v < 6; v++) {
            float ux = v == 0 ? 1 : (v == 1 ? -1 : 0);
            float uy = v == 2 ? 1 : (v == 3 ? -1 : 0);
            float uz = v == 4 ? 1 : (v == 5 ? -1 : 0);
            for (int k = 0; k <= 6; k++) {
                float u = k / 6.0F;
                float rr = coreR * u;
                put(cx, cy, cz, dx, dz, ux * rr, 1.15F + uy * rr, uz * rr,
                        0.03F + 0.03F * (1.0F - u), baseYaw + t * 6.0F, M_SPECTRUM,
                        Math.round(Mth.lerp(u, 31.0F, 12.0F)), 0.0F, a);
            }
        }
        // A brief ghost over t 0.88..0.97 redraws every other band and cell at the sphere's
        // unscattered positions in dim mono.
        float ghost = smooth(t, 0.88F, 0.91F) * (1.0F - smooth(t, 0.93F, 0.97F));
        if (ghost > 0.01F) {
            for (int i = 0; i < LAT; i += 2) {
                float th = (i + 0.5F) / LAT * (float) Math.PI;
                int ring = Math.max(4, Math.round(34.4F * sin(th)));
                for (int k = 0; k < ring; k += 2) {
                    float ph = k / (float) ring * TAU + spin + i * 0.21F;
                    float ux = sin(th) * cos(ph);
                    float uy = cos(th);
                    float uz = sin(th) * sin(ph);
                    put(cx, cy, cz, dx, dz, ux * radius, 1.15F + uy * radius, uz * radius,
                            0.06F, baseYaw, M_MONO, G_MID, 0.0F, a * ghost * 0.55F);
                }
            }
        }
        // Ground marks in two bands of 30 and 20. Each mark disappears once S exceeds its hash
        // value, so the floor thins as the sphere disperses.
        if (ground > -9.0F) {
            for (int band = 0; band < 2; band++) {
                int marks = band == 0 ? 30 : 20;
                float rr = radius * (band == 0 ? 1.1F : 0.62F);
                for (int m = 0; m < marks; m++) {
                    if (hash(salt + 907 + band * 211, m * 29) < S) {
                        continue;
                    }
                    float ang = m / (float) marks * TAU - spin * (band == 0 ? 0.5F : -0.8F);
                    put(cx, cy, cz, dx, dz, cos(ang) * rr, ground + 0.03F, sin(ang) * rr,
                            0.06F, 0.018F, 0.06F, baseYaw, M_MONO,
                            band == 0 ? G_FRAME : G_BODY, 0.0F, a * 0.62F);
                }
            }
        }
    }

    /**
     * Three phases on the 200-tick scale. Up to t = 0.2, a shell of 46 points collapses into a
     * brightening core. A flash sphere shows around t 0.16..0.24. After BANG, a debris shell
     * expands to 4.8 while the late web term pulls the debris into fourteen clumps. Ground scorch
     * marks follow from t 0.78.
     */
    private static void renderBigBang(float cx, float cy, float cz, float t, float dx, float dz,
            float a, int salt, float ground) {
        final float YC = 1.2F;
        final float BANG = 0.16F;
        final int DEBRIS = 170;
        final int TRAIL = 5;
        final int NODES = 14;
        final float GOLD = 2.3999631F;
        float baseYaw = (float) Mth.atan2(dz, dx);
        if (t < 0.19999999F) {
            // pull reaches 1 at BANG. u = 1 - pull^2 * (0.55..1), so each point ends between
            // radius 0.5 and 1.67, set by its hash. fade removes the shell between BANG and 0.2.
            float pull = clamp(t / BANG);
            float fade = 1.0F - smooth(t, BANG, 0.19999999F);
            for (int j = 0; j < 46; j++) {
                float u = 1.0F - pull * pull * (0.55F + 0.45F * hash(salt + j, 1));
                // y0 spaces points evenly in height from near 1 to near -1, and rr is the matching
                // horizontal radius, so (rr cos phi, y0, rr sin phi) lies on a unit sphere.
                float y0 = 1.0F - 2.0F * (j + 0.5F) / 46.0F;
                float rr = Mth.sqrt(Math.max(0.0F, 1.0F - y0 * y0));
                float phi = j * GOLD + pull * 5.0F;
                float rad = 0.5F + 2.6F * u;
                float f = cos(phi) * rr * rad;
                float la = sin(phi) * rr * rad;
                float up = 1.2F + y0 * rad;
                put(cx, cy, cz, dx, dz, f, up, la, 0.04F + 0.03F * (1.0F - u), baseYaw + phi,
                        M_PULSE, G_MID, H_BLUE, a * fade);
                for (int k = 1; k <= 2; k++) {
                    float rk = rad + k * 0.16F;
                    put(cx, cy, cz, dx, dz, cos(phi) * rr * rk, 1.2F + y0 * rk,
                            sin(phi) * rr * rk, 0.026F - k * 0.006F, baseYaw + phi, M_TINTED, G_DEEP,
                            H_BLUE, a * fade * (0.55F - k * 0.16F));
                }
            }
            float cs = 0.05F + 0.1F * pull;
            put(cx, cy, cz, dx, dz, 0.0F, 1.2F, 0.0F, cs, baseYaw, M_MONO,
                    Math.round(Mth.lerp(pull, 14.0F, 31.0F)), 0.0F, a);
            // Once pull passes 0.55, twelve boxes circle the centre on a saddle-shaped path,
            // closing from radius 0.41 to 0.08.
            if (pull > 0.55F) {
                float cr = 0.72F * (1.0F - pull) + 0.08F;
                for (int e = 0; e < 12; e++) {
                    float ang = e / 12.0F * TAU + t * 9.0F;
                    put(cx, cy, cz, dx, dz, cos(ang) * cr, 1.2F + sin(ang * 2.0F) * cr * 0.5F,
                            sin(ang) * cr, 0.03F, baseYaw + ang, M_DUAL, G_FRAME,
                            H_ROSE, a * fade);
                }
            }
        }
        // The flash rises over t 0.16..0.195 and fades over 0.21..0.24. Its 90 sphere points sit
        // at radius fr, which goes from 0.18 to 1.68.
        float flash = smooth(t, BANG, 0.195F) * (1.0F - smooth(t, 0.21F, 0.24F));
        if (flash > 0.01F) {
            float fr = 0.18F + 1.5F * smooth(t, BANG, 0.24F);
            for (int j = 0; j < 90; j++) {
                float y0 = 1.0F - 2.0F * (j + 0.5F) / 90.0F;
                float rr = Mth.sqrt(Math.max(0.0F, 1.0F - y0 * y0));
                float phi = j * GOLD;
                put(cx, cy, cz, dx, dz, cos(phi) * rr * fr, 1.2F + y0 * fr,
                        sin(phi) * rr * fr, 0.075F * flash + 0.02F, baseYaw + phi,
                        M_MONO, G_CORE, 0.0F, a * flash);
            }
        }
        if (t > BANG) {
            // wave is the square root of the time since BANG over 0.84, so the shell expands fast
            // and then slows, reaching R = 4.8 at t = 1. For example t = 0.37 gives wave 0.5 and R
            // 2.4.
            float wave = Mth.sqrt(clamp((t - BANG) / 0.84000003F));
            float R = 4.8F * wave;
            float web = smooth(t, 0.58F, 0.86F);
            float dim = 1.0F - smooth(t, 0.8F, 1.0F) * 0.75F;
            for (int j = 0; j < DEBRIS; j++) {
                float y0 = 1.0F - 2.0F * (j + 0.5F) / DEBRIS;
                float rr = Mth.sqrt(Math.max(0.0F, 1.0F - y0 * y0));
                float phi = j * GOLD;
                float ux = cos(phi) * rr;
                float uy = y0;
                float uz = sin(phi) * rr;
                // As web rises over t 0.58..0.86, each debris direction moves up to 72% of the way
                // toward one of fourteen node directions chosen by j mod 14, clumping the shell.
                if (web > 0.001F) {
                    int n = j % NODES;
                    float ny0 = 1.0F - 2.0F * (n + 0.5F) / NODES;
                    float nrr = Mth.sqrt(Math.max(0.0F, 1.0F - ny0 * ny0));
                    float nphi = n * GOLD * 3.0F + 0.7F;
                    ux = Mth.lerp(web * 0.72F, ux, cos(nphi) * nrr);
                    uy = Mth.lerp(web * 0.72F, uy, ny0);
                    uz = Mth.lerp(web * 0.72F, uz, sin(nphi) * nrr);
                }
                float thick = 1.0F - 0.22F * hash(salt + j, 2);
                // heat falls as the wave grows, with per-piece noise: at wave 0.5 it is 0.65 -
                // 0.3h, giving mono for small h and rainbow near h = 1. gray slides from a
                // per-piece level toward 31 as heat rises.
                float heat = clamp(1.6F - wave * 1.9F - 0.3F * hash(salt + j, 3));
                int mode = heat > 0.55F ? M_MONO : (heat > 0.38F ? M_SPECTRUM : M_RAINBOW);
                int gray = Math.round(Mth.lerp(heat, 9.0F + hash(salt + j, 4) * 13.0F, 31.0F));
                // Six boxes per piece form a trail back toward the centre, each 8.5% closer and
                // smaller. The break ends a trail once its radius drops under 0.05, which can only
                // happen while R is still small.
                for (int k = 0; k <= TRAIL; k++) {
                    float rk = R * thick * (1.0F - k * 0.085F);
                    if (rk < 0.05F) {
                        break;
                    }
                    float sz = (0.052F + 0.03F * hash(salt + j, 5)) * (1.0F - k * 0.13F);
                    float alp = a * dim * (k == 0 ? 1.0F : 0.84F - k * 0.11F);
                    put(cx, cy, cz, dx, dz, ux * rk, 1.2F + uy * rk, uz * rk, sz,
                            baseYaw + phi + k * 0.3F, k == 0 ? mode : M_TINTED,
                            k == 0 ? gray : Math.max(4, gray - k * 3), H_VIOLET, alp);
                }
                // Once web passes 0.25, every other piece adds two faint boxes at one third and
                // two thirds of the way toward its node.
                if (web > 0.25F && j % 2 == 0) {
                    int n = j % NODES;
                    float ny0 = 1.0F - 2.0F * (n + 0.5F) / NODES;
                    float nrr = Mth.sqrt(Math.max(0.0F, 1.0F - ny0 * ny0));
                    float nphi = n * GOLD * 3.0F + 0.7F;
                    for (int b = 1; b <= 2; b++) {
                        float u = b / 3.0F;
                        float bx = Mth.lerp(u, ux, cos(nphi) * nrr);
                        float by = Mth.lerp(u, uy, ny0);
                        float bz = Mth.lerp(u, uz, sin(nphi) * nrr);
                        float rk = R * thick * 0.97F;
                        put(cx, cy, cz, dx, dz, bx * rk, 1.2F + by * rk, bz * rk, 0.026F, baseYaw,
                                M_TINTED, G_MASK, H_MAGENTA, a * dim * web * 0.75F);
                    }
                }
            }
            // Ground-level ring at 1.16 R. Its boxes flatten as the wave grows.
            int ringN = 76;
            float ringR = R * 1.16F;
            for (int k = 0; k < ringN; k++) {
                float ang = k / (float) ringN * TAU;
                float h = 0.3F * (1.0F - wave);
                put(cx, cy, cz, dx, dz, cos(ang) * ringR, 0.90000004F, sin(ang) * ringR,
                        0.11F, 0.04F + h, 0.11F, baseYaw + ang, M_DUAL, G_MASK,
                        H_ROSE, a * dim * (1.0F - wave * 0.45F));
            }
            // On ticks of the 200 scale where salt plus the tick is even, one debris direction
            // picked from the tick sheds a particle at the shell radius.
            if ((salt + (int) (t * 200.0F)) % 2 == 0) {
                int j = (salt * 7 + (int) (t * 200.0F) * 13) % DEBRIS;
                float y0 = 1.0F - 2.0F * (j + 0.5F) / DEBRIS;
                float rr = Mth.sqrt(Math.max(0.0F, 1.0F - y0 * y0));
                float phi = j * GOLD;
                float ux = cos(phi) * rr;
                float uz = sin(phi) * rr;
                pixel(WeaponWorldVfxManager.camX() + cx + ux * R * dx - uz * R * dz,
                        WeaponWorldVfxManager.camY() + cy + 1.2F + y0 * R,
                        WeaponWorldVfxManager.camZ() + cz + ux * R * dz + uz * R * dx,
                        ux * 0.075F, y0 * 0.075F, uz * 0.075F,
                        0.09F, 34, M_SPECTRUM, 0.0F, 0.18F,
                        (int) (hash(salt + j, 9) * 31.0F));
            }
        }
        // Scorch marks appear over t 0.78..0.88 when a floor exists. flick changes every 10 ticks
        // of the 200 scale because t * 20 enters the hash, and it varies both brightness and gray.
        float scar = smooth(t, 0.78F, 0.88F);
        if (scar > 0.01F && ground > -9.0F) {
            for (int m = 0; m < 42; m++) {
                float ang = hash(salt + 331, m) * TAU;
                float rad = 0.5F + 4.3F * hash(salt + 332, m);
                float flick = 0.45F + 0.55F * hash(salt + 333, m + (int) (t * 20.0F));
                put(cx, cy, cz, dx, dz, cos(ang) * rad, ground + 0.04F, sin(ang) * rad,
                        0.075F, 0.024F, 0.075F, baseYaw + ang, M_EMBER,
                        Math.round(Mth.lerp(flick, 4.0F, 18.0F)), H_EMBER, a * scar * flick);
            }
            // On one tick in five, the scorch mark picked by the tick modulo 42 emits a slow
            // rising particle.
            if ((salt + (int) (t * 200.0F)) % 5 == 0) {
                int m = (int) (t * 200.0F) % 42;
                float ang = hash(salt + 331, m) * TAU;
                float rad = 0.5F + 4.3F * hash(salt + 332, m);
                pixel(WeaponWorldVfxManager.camX() + cx + cos(ang) * rad * dx - sin(ang) * rad * dz,
                        WeaponWorldVfxManager.camY() + cy + ground + 0.1F,
                        WeaponWorldVfxManager.camZ() + cz + cos(ang) * rad * dz + sin(ang) * rad * dx,
                        0.0, 0.026, 0.0, 0.065F, 30, M_EMBER, H_EMBER, -0.1F, 6);
            }
        }
    }

    /**
     * Every box ends here. The envelope is applied and boxes at 0.004 or below are dropped. The
     * local offset is then rotated by the unit heading, with f along (dx, dz) and lat along (-dz,
     * dx), and added to the camX, camY and camZ values and the centre.
     */
    private static void put(float cx, float cy, float cz, float dx, float dz, float f, float up,
            float lat, float hx, float hy, float hz, float spin, int mode, int gray, float hue,
            float alpha) {
        float av = alpha * envAlpha;
        if (av <= 0.004F) {
            return;
        }
        VoidPixelManager.emitStructureBox(
                WeaponWorldVfxManager.camX() + cx + f * dx - lat * dz,
                WeaponWorldVfxManager.camY() + cy + up,
                WeaponWorldVfxManager.camZ() + cz + f * dz + lat * dx, hx, hy, hz, spin, mode, gray, hue,
                av);
    }

    /**
     * Cube form of put, with one half-size on all three axes.
     */
    private static void put(float cx, float cy, float cz, float dx, float dz, float f, float up,
                            float lat, float half, float spin, int mode, int gray, float hue, float alpha) {
        put(cx, cy, cz, dx, dz, f, up, lat, half, half, half, spin, mode, gray, hue, alpha);
    }

    /**
     * Particles obey the envelope state: none spawn once envAlpha is 0.02 or less or fewer than 12
     * ticks remain. life is cut to envRemain, so life 30 with 20 ticks left spawns with 20.
     */
    private static void pixel(double x, double y, double z, double vx, double vy, double vz,
                              float size, int life, int mode, float hue, float gravity, int gray) {
        if (envAlpha <= 0.02F) {
            return;
        }
        if (envRemain < 12) {
            return;
        }
        int trimmed = Math.min(life, envRemain);
        VoidPixelManager.spawnPixel(x, y, z, vx, vy, vz, size, trimmed, mode, hue, gravity, gray);
    }

    /**
     * Control points for the logistic parameter r against ticks on the 170-tick scale, used by
     * feigenR. Their times include every BEATS_FEIGEN tick and the finale pulses at 132 and 148.
     */
    private static final float[] FEIGEN_T = {0.0F, 24.0F, 48.0F, 70.0F, 88.0F, 102.0F, 112.0F, 132.0F, 148.0F, 170.0F};
    private static final float[] FEIGEN_RV = {2.7F, 2.92F, 3.2F, 3.49F, 3.555F, 3.566F, 3.6F, 3.835F, 3.842F, 3.99F};

    /**
     * Piecewise-linear lookup: before the first point r is 2.7, after the last it is 3.99, and in
     * between it interpolates the bracketing pair. Tick 36 lies halfway between 24 and 48 and
     * gives 2.92 + 0.28 * 0.5 = 3.06.
     */
    private static float feigenR(float tick) {
        if (tick <= FEIGEN_T[0]) {
            return FEIGEN_RV[0];
        }
        for (int i = 1; i < FEIGEN_T.length; i++) {
            if (tick <= FEIGEN_T[i]) {
                float u = (tick - FEIGEN_T[i - 1]) / (FEIGEN_T[i] - FEIGEN_T[i - 1]);
                return FEIGEN_RV[i - 1] + (FEIGEN_RV[i] - FEIGEN_RV[i - 1]) * u;
            }
        }
        return FEIGEN_RV[FEIGEN_RV.length - 1];
    }

    /**
     * Beat ticks for feigenStrikes on the 170-tick scale.
     */
    private static final int[] BEATS_FEIGEN = {24, 48, 70, 88, 102, 112};
    private static final int FEIGEN_SAMPLES = 96;
    /**
     * Scratch arrays overwritten by every renderFeigenbaum call. FEIGEN_CLUSTER holds meaningful
     * entries only below the branch count of the latest call.
     */
    private static final float[] FEIGEN_ORBIT = new float[FEIGEN_SAMPLES];
    private static final float[] FEIGEN_SORT = new float[FEIGEN_SAMPLES];
    private static final float[] FEIGEN_CLUSTER = new float[FEIGEN_SAMPLES];
    private static final int[] FEIGEN_BRANCH = new int[FEIGEN_SAMPLES];

    /**
     * Iterates the logistic map x = r x (1 - x) at the current r and draws the settled orbit. At
     * most 20 distinct values are drawn as concentric rings; more than that, every sample is
     * plotted on a three-turn spiral. Posts and a beating core complete the figure.
     */
    private static void renderFeigenbaum(float cx, float cy, float cz, float t, float dx, float dz,
                                         float a, int salt, float ground) {
        float aim = 1.1F;
        float r = feigenR(t * 170.0F);
        // The start value varies by salt within 0.42..0.53. The first 220 steps are discarded so
        // only the settled orbit is sampled, and samples are clamped to 0.015..0.985.
        float x = 0.42F + 0.11F * hash(salt, 7);
        for (int i = 0; i < 220; i++) {
            x = r * x * (1.0F - x);
        }
        for (int i = 0; i < FEIGEN_SAMPLES; i++) {
            x = r * x * (1.0F - x);
            FEIGEN_ORBIT[i] = Mth.clamp(x, 0.015F, 0.985F);
        }
        // lo, hi, mid and span describe the sampled range. span is 0 when every sample is the same
        // value, which the metric code guards against.
        float lo = 1.0F;
        float hi = 0.0F;
        for (int i = 0; i < FEIGEN_SAMPLES; i++) {
            float v = FEIGEN_ORBIT[i];
            if (v < lo) {
                lo = v;
            }
            if (v > hi) {
                hi = v;
            }
        }
        float mid = (lo + hi) * 0.5F;
        float span = hi - lo;
        // The insertion sort runs on a copy, so FEIGEN_ORBIT stays in time order for the spiral
        // while FEIGEN_SORT becomes ascending.
        System.arraycopy(FEIGEN_ORBIT, 0, FEIGEN_SORT, 0, FEIGEN_SAMPLES);
        for (int i = 1; i < FEIGEN_SAMPLES; i++) {
            float v = FEIGEN_SORT[i];
            int j = i - 1;
            while (j >= 0 && FEIGEN_SORT[j] > v) {
                FEIGEN_SORT[j + 1] = FEIGEN_SORT[j];
                j--;
            }
            FEIGEN_SORT[j + 1] = v;
        }
        // An ascending value within MERGE of the last kept cluster joins it, so branches counts
        // the distinct levels; the period-two orbit at r = 3.2 gives 2. The first sample always
        // opens a cluster, so there is at least one.
        final float MERGE = 2.0E-5F;
        int branches = 0;
        for (int i = 0; i < FEIGEN_SAMPLES; i++) {
            if (branches == 0 || FEIGEN_SORT[i] - FEIGEN_CLUSTER[branches - 1] > MERGE) {
                FEIGEN_CLUSTER[branches++] = FEIGEN_SORT[i];
            }
        }
        // Each sample gets the index of the first cluster whose value plus MERGE reaches it.
        // Because clusters ascend, this is the cluster it was merged into; the last index is only
        // a fallback.
        for (int i = 0; i < FEIGEN_SAMPLES; i++) {
            int b = branches - 1;
            for (int c = 0; c < branches; c++) {
                if (FEIGEN_ORBIT[i] <= FEIGEN_CLUSTER[c] + MERGE) {
                    b = c;
                    break;
                }
            }
            FEIGEN_BRANCH[i] = b;
        }
        // regul blends from true spacing at r <= 3.4 to even rank spacing at r >= 3.56. metric is
        // the value's place in the range scaled to -1..1, so crowded branches still separate. open
        // widens the rings with span and is full at 0.28.
        float regul = Mth.clamp((r - 3.4F) / 0.16F, 0.0F, 1.0F);
        float open = Mth.clamp(span / 0.28F, 0.0F, 1.0F);
        final float R_MID = 1.55F;
        final float R_HALF = 1.05F;
        float close = smooth(t, 0.82F, 0.95F);
        float live = 1.0F - 0.8F * close;
        float spin = t * 1.15F;
        float tilt = 0.2F + 0.13F * Mth.sin(t * TAU * 0.5F);
        // Ring mode: n = round(min(rad * 23, 260 / branches)) clamped to 7..44; two branches at
        // rad 2.0 give min(46, 130) = 46, then 44. Every third point also casts a flat shadow box
        // at ground + 0.07.
        if (branches <= 20) {
            for (int b = 0; b < branches; b++) {
                float metric = span > 1.0E-5F ? (FEIGEN_CLUSTER[b] - mid) / span * 2.0F : 0.0F;
                // With a single branch rank is 0, so regul pulls it toward R_MID.
                float rank = branches > 1 ? (b / (float) (branches - 1)) * 2.0F - 1.0F : 0.0F;
                float norm = metric + (rank - metric) * regul;
                float rad = (R_MID + norm * R_HALF * open) * live;
                float hue = 0.46F + 0.23F * (norm + 1.0F);
                int n = Mth.clamp(Math.round(Math.min(rad * 23.0F, 260.0F / branches)), 7, 44);
                for (int j = 0; j < n; j++) {
                    float th = (j / (float) n) * TAU + spin + b * 0.37F;
                    float px = Mth.cos(th) * rad;
                    float pz = Mth.sin(th) * rad;
                    float py = 1.1F + pz * tilt + 0.055F * Mth.sin(th * 3.0F + b);
                    put(cx, cy, cz, dx, dz, px, py, pz, 0.098F, 0.132F, 0.098F, th,
                            j % 6 == 0 ? M_DUAL : M_TINTED,
                            j % 6 == 0 ? G_FRAME : G_BODY, hue, a * 0.92F);
                    if (j % 3 == 0) {
                        put(cx, cy, cz, dx, dz, px, ground + 0.07F, pz,
                                0.072F, 0.028F, 0.072F, th, M_MONO, G_MASK, 0.0F, a * 0.4F);
                    }
                }
            }
        } else {
            // More than 20 levels: each of the 96 samples is plotted in time order along three
            // turns, at the radius given by its own value and branch rank. branches - 1 is at
            // least 20 here, so the rank division is defined.
            for (int i = 0; i < FEIGEN_SAMPLES; i++) {
                float metric = span > 1.0E-5F ? (FEIGEN_ORBIT[i] - mid) / span * 2.0F : 0.0F;
                float rank = (FEIGEN_BRANCH[i] / (float) (branches - 1)) * 2.0F - 1.0F;
                float norm = metric + (rank - metric) * regul;
                float rad = (R_MID + norm * R_HALF * open) * live;
                float th = (i / (float) FEIGEN_SAMPLES) * TAU * 3.0F + spin;
                float px = Mth.cos(th) * rad;
                float pz = Mth.sin(th) * rad;
                float py = 1.1F + pz * tilt + 0.085F * Mth.sin(th * 3.0F + i * 0.7F);
                put(cx, cy, cz, dx, dz, px, py, pz, 0.098F, 0.132F, 0.098F, th,
                        i % 8 == 0 ? M_DUAL : M_TINTED,
                        i % 8 == 0 ? G_FRAME : G_BODY,
                        0.46F + 0.23F * (norm + 1.0F), a * 0.92F);
                if (i % 3 == 0) {
                    put(cx, cy, cz, dx, dz, px, ground + 0.07F, pz,
                            0.072F, 0.028F, 0.072F, th, M_MONO, G_MASK, 0.0F, a * 0.4F);
                }
            }
        }
        // Twelve posts of five boxes run from just above the ground up to the largest possible
        // ring radius, following the ring's tilt.
        float outer = (R_MID + R_HALF * open) * live;
        for (int p = 0; p < 12; p++) {
            float th = (p / 12.0F) * TAU + spin;
            float px = Mth.cos(th) * outer;
            float pz = Mth.sin(th) * outer;
            float top = 1.1F + pz * tilt;
            for (int j = 0; j < 5; j++) {
                float u = j / 4.0F;
                float py = ground + 0.1F + (top - ground - 0.1F) * u;
                put(cx, cy, cz, dx, dz, px, py, pz, 0.05F, 0.05F, 0.05F, th,
                        M_MONO, G_DEEP, 0.0F, a * 0.3F * (0.35F + 0.65F * u));
            }
        }
        // The core beats faster as r rises. heat goes from 0 at r = 3.4 to 1 at 3.99, raising the
        // beat from 3 to 17 cycles per unit of t, and the core strobes once heat passes 0.5.
        float heat = Mth.clamp((r - 3.4F) / 0.5899999F, 0.0F, 1.0F);
        float beat = 0.5F + 0.5F * Mth.sin(t * TAU * (3.0F + heat * 14.0F));
        put(cx, cy, cz, dx, dz, 0.0F, 1.1F, 0.0F, (0.13F + 0.07F * beat) * (1.0F - 0.5F * close),
                t * 6.0F, heat > 0.5F ? M_STROBE : M_PULSE, G_CORE, 0.0F,
                a * (0.55F + 0.35F * beat));
    }

    /**
     * Sandpile beat ticks on the 200-tick scale. The last one, 150, is where the pile collapses in
     * both renderSandpile and sandpileStrikes.
     */
    private static final int[] BEATS_SANDPILE = {52, 92, 126, 150};
    /**
     * Grid side (19, centre cell 9) and the grain count reached when the build completes.
     */
    private static final int PILE_N = 19;
    private static final int PILE_GRAINS = 900;
    /**
     * Cache of the most recent pile and its grain count. The returned array is the cached one
     * itself, and renderSandpile only reads it.
     */
    private static int[] pileCache = null;
    private static int pileCacheGrains = -1;

    /**
     * Builds the pile by dropping grains one at a time on the centre cell and toppling them. Any
     * cell holding 4 or more gives one grain to each neighbour, and grains pushed past the edge
     * are lost. Sweeps repeat until nothing moves or 4000 sweeps pass for that grain. The whole
     * pile is rebuilt from zero whenever the requested count differs from the cached one.
     */
    private static int[] sandpile(int grains) {
        if (pileCache != null && pileCacheGrains == grains) {
            return pileCache;
        }
        int[] g = new int[PILE_N * PILE_N];
        int mid = PILE_N / 2;
        for (int n = 0; n < grains; n++) {
            g[mid * PILE_N + mid]++;
            boolean moved = true;
            int guard = 0;
            while (moved && guard++ < 4000) {
                moved = false;
                for (int y = 0; y < PILE_N; y++) {
                    for (int x = 0; x < PILE_N; x++) {
                        int i = y * PILE_N + x;
                        if (g[i] >= 4) {
                            g[i] -= 4;
                            moved = true;
                            if (x > 0) g[i - 1]++;
                            if (x < PILE_N - 1) g[i + 1]++;
                            if (y > 0) g[i - PILE_N]++;
                            if (y < PILE_N - 1) g[i + PILE_N]++;
                        }
                    }
                }
            }
        }
        pileCache = g;
        pileCacheGrains = grains;
        return g;
    }

    private static void renderSandpile(float cx, float cy, float cz, float t, float dx, float dz,
                                       float a, int salt, float ground) {
        float tick = t * 200.0F;
        float build = Mth.clamp(tick / 150.0F, 0.0F, 1.0F);
        boolean fallen = tick >= 150.0F;
        float after = fallen ? Mth.clamp((tick - 150.0F) / 50.0F, 0.0F, 1.0F) : 0.0F;
        // grains grows with build squared; tick 75 gives build 0.5 and 225 grains. The minimum of
        // one keeps the pile non-empty from the first frame.
        int grains = Math.max(1, Math.round(PILE_GRAINS * build * build));
        int[] g = sandpile(grains);
        final float cell = 0.3F;
        final float mid = 9.0F;
        // Each cell draws one box per grain, stacked 0.19 apart. After the collapse each grain is
        // blown outward by an expanding front.
        for (int y = 0; y < PILE_N; y++) {
            for (int x = 0; x < PILE_N; x++) {
                int h = g[y * PILE_N + x];
                if (h <= 0) {
                    continue;
                }
                float fx = (x - mid) * cell;
                float lz = (y - mid) * cell;
                float dist = Mth.sqrt(fx * fx + lz * lz);
                for (int k = 0; k < h; k++) {
                    // front moves out 7.5 units over the 50 ticks after the fall. local rises from
                    // 0 to 1 over the 1.3 units behind the front, and blow and hop grow with it,
                    // more for higher grains.
                    float front = after * 7.5F;
                    float local = fallen ? Mth.clamp((front - dist) / 1.3F, 0.0F, 1.0F) : 0.0F;
                    float blow = fallen ? Mth.sqrt(local) * (0.6F + 0.4F * local)
                            * (1.0F + k * 0.22F) : 0.0F;
                    float hop = fallen ? sin(Math.min(1.0F, blow) * TAU * 0.5F) * (0.9F + k * 0.4F) : 0.0F;
                    // The centre cell has no outward direction, so it uses a fixed diagonal.
                    float dirx = dist > 0.001F ? fx / dist : 0.3F;
                    float dirz = dist > 0.001F ? lz / dist : 0.3F;
                    float px = fx + dirx * blow * 4.2F;
                    float pz = lz + dirz * blow * 4.2F;
                    float py = ground + 0.1F + k * 0.19F + hop;
                    if (py < ground + 0.08F) {
                        py = ground + 0.08F;
                    }
                    boolean gone = fallen && local > 0.02F;
                    // Before the fall, grains shake with a stress that grows as build squared,
                    // four times stronger from the third grain up.
                    float stress = build * build * (k >= 2 ? 1.0F : 0.25F);
                    float shake = gone ? 0.0F
                            : stress * 0.045F * sin(t * 62.0F + x * 2.3F + y * 1.7F + k);
                    float fade = gone ? (1.0F - local * 0.92F) : (0.55F + 0.45F * build);
                    // Gray, mode and hue follow the cell height of 1, 2 or 3. Blown grains switch
                    // to ember mode.
                    int gray = h == 3 ? G_MID : (h == 2 ? G_BODY : G_DEEP);
                    int mode = gone ? M_EMBER : (h == 3 ? M_PULSE : M_TINTED);
                    float hue = gone ? 0.07F : (h == 3 ? 0.93F : 0.74F);
                    put(cx, cy, cz, dx, dz, px + shake, py, pz + shake, 0.125F, 0.095F, 0.125F,
                            0.0F, mode, gray, hue, a * fade * 0.95F);
                }
            }
        }
        if (!fallen) {
            // Six topple flashes before the fall, at ticks 16 + 21 ev, each 13 ticks long with pop
            // = sin(u * pi). Their cell is picked by hash within 3..16 on each axis, away from the
            // edges.
            for (int ev = 0; ev < 6; ev++) {
                float begin = 16.0F + ev * 21.0F;
                float age = tick - begin;
                if (age < 0.0F || age > 13.0F) {
                    continue;
                }
                float u = age / 13.0F;
                float pop = sin(u * TAU * 0.5F);
                int sx = 3 + (int) (hash(ev * 13 + 1, salt) * (PILE_N - 6));
                int sy = 3 + (int) (hash(ev * 13 + 2, salt) * (PILE_N - 6));
                float bx = (sx - mid) * cell;
                float bz = (sy - mid) * cell;
                float by = ground + 0.1F + 0.38F;
                put(cx, cy, cz, dx, dz, bx, by, bz, 0.145F, 0.11F, 0.145F, 0.0F, M_STROBE, G_CORE, 0.0F, a * pop * 0.95F);
                for (int d = 0; d < 4; d++) {
                    float ox = d == 0 ? 1.0F : (d == 1 ? -1.0F : 0.0F);
                    float oz = d == 2 ? 1.0F : (d == 3 ? -1.0F : 0.0F);
                    float slide = u * 0.3F;
                    put(cx, cy, cz, dx, dz, bx + ox * slide, by + 0.16F * pop, bz + oz * slide,
                            0.062F, 0.062F, 0.062F, u * 6.0F, M_PULSE, G_FLASH, H_ROSE, a * pop * 0.9F);
                }
            }
        }
        if (!fallen) {
            // The falling grain descends from 5.6 to 1.5 above the ground as build goes 0 to 1. A
            // dotted guide line runs down to 0.7, and a ring at 0.78 tightens from radius 1.05 to
            // 0.43.
            float drop = 4.6F - 4.1F * build;
            float gy = ground + 1.0F + drop;
            float gh = 0.2F + 0.09F * build;
            put(cx, cy, cz, dx, dz, 0.0F, gy, 0.0F, gh, t * 14.0F, M_STROBE, G_CORE, 0.0F, a * (0.55F + 0.45F * build));
            put(cx, cy, cz, dx, dz, 0.0F, gy, 0.0F, gh * 1.95F, -t * 9.0F, M_PULSE,
                    G_MASK, H_ROSE, a * (0.2F + 0.26F * build));
            int marks = 10;
            float topY = ground + 0.7F;
            for (int i = 1; i < marks; i++) {
                float u = i / (float) marks;
                float yy = topY + (gy - topY) * u;
                put(cx, cy, cz, dx, dz, 0.0F, yy, 0.0F, 0.038F, 0.038F, 0.038F, 0.0F, M_MONO,
                        G_MASK, 0.0F, a * 0.34F * (1.0F - u * 0.55F));
            }
            float ring = 1.05F - 0.62F * build;
            int n = 14;
            for (int i = 0; i < n; i++) {
                float ang = i / (float) n * TAU + t * 1.4F;
                put(cx, cy, cz, dx, dz, cos(ang) * ring, ground + 0.78F, sin(ang) * ring,
                        0.052F, 0.052F, 0.052F, ang, M_PULSE, G_GLASS, H_ROSE, a * (0.3F + 0.45F * build));
            }
        }
        // After the collapse, a ground shock ring expands from 0.5 while after is below 0.85,
        // reaching about 6.45 as f reaches 0.
        if (fallen && after < 0.85F) {
            float wave = 0.5F + after * 7.0F;
            float f = 1.0F - after / 0.85F;
            for (int i = 0; i < 40; i++) {
                float ang = i / 40.0F * TAU;
                put(cx, cy, cz, dx, dz, cos(ang) * wave, ground + 0.1F, sin(ang) * wave,
                        0.155F * f + 0.03F, 0.055F, 0.155F * f + 0.03F, ang,
                        i % 4 == 0 ? M_EMBER : M_MONO, i % 4 == 0 ? G_FLASH : G_MID, 0.07F, a * f * 0.92F);
            }
        }
    }

    /**
     * Deterministic mix of two ints into a float from 0 to 1 inclusive, taken from the low 23 bits
     * of the mixed value. The multiplications wrap on int overflow, as Java defines.
     */
    private static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0x7fffff) / (float) 0x7fffff;
    }

    /**
     * Smoothstep of x between from and to: 3u^2 - 2u^3 of the clamped fraction, so a quarter of
     * the way gives 0.156. With to <= from it becomes a hard step at to.
     */
    private static float smooth(float x, float from, float to) {
        if (to <= from) {
            return x >= to ? 1.0F : 0.0F;
        }
        float u = Mth.clamp((x - from) / (to - from), 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    /**
     * Clamp to 0..1.
     */
    private static float clamp(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }

    private static float sin(float v) {
        return Mth.sin(v);
    }

    private static float cos(float v) {
        return Mth.cos(v);
    }
}
