/*
 * Draws three short weapon effects out of small coloured boxes: a katana drawn from its scabbard
 * with a slash, a rotating prism cage that throws spectral rays, and a charged arc that collapses
 * into expanding rings. render takes a progress value t between 0 and 1, a direction on the XZ
 * plane, a base alpha and a salt. It normalises the direction, picks a variant and wraps the
 * position and direction in a Voxels frame. Each variant turns t into phase values by passing time
 * windows through the easing helpers, and scales alpha by a fade-in/fade-out envelope. Every shape
 * is placed in local forward/up/side coordinates that Voxels maps to world space before passing it
 * to WeaponWorldVfxManager; salt seeds hash so the scattered shards keep the same layout on every
 * frame.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MetalSignatureVfx {
    /**
     * Variant codes for render; any value other than RAZOR or PRISM draws the annihilating arc.
     */
    public static final int RAZOR = 0;
    public static final int PRISM = 1;
    public static final int ANNIHILATE = 2;

    /**
     * Palette as packed RGB ints with no alpha channel; alpha is always passed as a separate
     * argument.
     */
    private static final int BLACK_STEEL = 0x252B31;
    private static final int STEEL_DARK = 0x424B54;
    private static final int STEEL = 0x6F7C87;
    private static final int SILVER = 0xA7B2BC;
    private static final int EDGE = 0xD4DDE4;
    private static final int GLINT = 0xF2F7FA;
    private static final int GRIP = 0x25272D;
    private static final int LACQUER = 0x171D24;
    private static final int BRONZE = 0x9A8060;

    private static final int PRISM_CYAN = 0x9DD8E2;
    private static final int PRISM_ROSE = 0xD8B4D2;
    private static final int PRISM_GOLD = 0xE0D3A6;
    private static final int PRISM_BLUE = 0x849EBD;

    private static final float TAU = (float) (Math.PI * 2.0);

    private MetalSignatureVfx() {
    }

    /**
     * t is normalised progress and dx/dz need not be unit length; vc, mat and tmp are handed
     * unchanged to every emitted box through the Voxels frame.
     */
    public static void render(
            VertexConsumer vc,
            Matrix4f mat,
            Vector3f tmp,
            float cx,
            float cy,
            float cz,
            float t,
            float dx,
            float dz,
            int variant,
            int alpha,
            int salt
    ) {
        // Both ends of the timeline are excluded, so nothing is drawn at exactly 0 or 1, nor when
        // alpha is zero or negative.
        if (t <= 0f || t >= 1f || alpha <= 0) return;

        float len = Mth.sqrt(dx * dx + dz * dz);
        // A near-zero direction falls back to +Z; otherwise it is scaled to unit length, e.g. (3,
        // 4) becomes (0.6, 0.8).
        if (len < 0.001f) {
            dx = 0f;
            dz = 1f;
        } else {
            dx /= len;
            dz /= len;
        }

        // The razor variant is built facing the opposite direction.
        if (variant == RAZOR) {
            dx = -dx;
            dz = -dz;
        }

        // One frame is built per call and shared by every shape of the chosen variant.
        Voxels v = new Voxels(vc, mat, tmp, cx, cy, cz, dx, dz);
        if (variant == RAZOR) {
            renderRazor(v, t, alpha, salt);
        } else if (variant == PRISM) {
            renderPrism(v, t, alpha, salt);
        } else {
            renderAnnihilatingArc(v, t, alpha, salt);
        }
    }

    private static void renderRazor(Voxels v, float t, int alpha, int salt) {
        // The envelope ramps in over the first 0.065 and out between 0.62 and 0.88; e.g. at t =
        // 0.75 the second factor is 1 - smooth(0.5) = 0.5.
        float life = smooth(t / 0.065f) * (1f - smooth((t - 0.62f) / 0.26f));
        int a = Math.round(alpha * life);
        float anticipation = smooth(t / 0.12f);
        float draw = easeIn((t - 0.12f) / 0.13f);
        float recoil = easeOut((t - 0.25f) / 0.20f);
        // Traced: forward is -2.15 at t = 0, reaches -2.15 - 0.28 + 3.95 = 1.52 at t = 0.25 when
        // anticipation and draw are both 1, and settles at 1.07 once recoil finishes at t = 0.45.
        float forward = -2.15f - anticipation * 0.28f + draw * 3.95f - recoil * 0.45f;
        // The sine term lifts the blade in a bump that peaks halfway through the draw and returns
        // to zero; at t = 0.25 lift is 0.22 - 0.12 + 0.14 = 0.24.
        float lift = 0.22f - anticipation * 0.12f + Mth.sin(draw * (float) Math.PI) * 0.28f + draw * 0.14f;

        // The scabbard slides back and fades while the blade is drawn.
        float scabbard = easeOut((t - 0.08f) / 0.18f);
        float shift = scabbard * 0.70f;
        // The scabbard is fully transparent from t = 0.27 on, before the slash turns the blade at
        // 0.25 + 0.13.
        float faded = 1f - smooth((t - 0.10f) / 0.17f);
        // Thirty scabbard slices span 3.25 units forward and rise quadratically by 0.22; every
        // sixth slice is darker and a thin top strip runs along each one.
        for (int i = 0; i < 30; i++) {
            float u = i / 29f;
            float x = -2.55f + u * 3.25f - shift;
            float y = 0.05f + u * u * 0.22f;
            v.rot(x, y, 0f, 0.070f, 0.095f, 0.115f, 0f, 0f, -0.06f * u,
                    i % 6 == 0 ? STEEL_DARK : LACQUER, Math.round(a * faded));
            v.box(x, y + 0.080f, -0.012f, 0.064f, 0.012f, 0.025f,
                    i % 5 == 0 ? EDGE : STEEL, Math.round(a * faded * 0.72f));
        }
        // Three collars 1.22 apart, each a ring of 12 cubes of radius 0.14 in the up/side plane;
        // the third collar is lighter.
        for (int i = 0; i < 3; i++) {
            float x = -2.38f + i * 1.22f - shift;
            for (int j = 0; j < 12; j++) {
                float angle = j * TAU / 12f;
                v.box(x, 0.10f + Mth.sin(angle) * 0.14f, Mth.cos(angle) * 0.14f,
                        0.025f, 0.030f, 0.030f, i == 2 ? EDGE : BRONZE, Math.round(a * faded));
            }
        }
        // Two loops of 24 cubes in the forward/up plane below the scabbard; the second sits 0.55
        // further forward with radii 0.08 larger.
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < 24; i++) {
                float u = i / 23f;
                float angle = u * TAU;
                float x = -1.65f + c * 0.55f + Mth.cos(angle) * (0.28f + c * 0.08f) - shift;
                float y = -0.18f - Mth.sin(angle) * (0.30f + c * 0.08f);
                v.box(x, y, 0.03f + c * 0.04f, 0.022f, 0.022f, 0.022f,
                        c == 0 ? STEEL_DARK : BRONZE, Math.round(a * faded * 0.85f));
            }
        }

        float slash = easeInOut((t - 0.25f) / 0.13f);
        // slash turns the blade about the vertical axis by up to 1.65 rad between t = 0.25 and
        // 0.38; before that the unturned frame is used.
        Voxels blade = slash > 0f ? v.turned(slash * 1.65f) : v;
        razorKatana(blade, forward, lift, a);

        // The glint runs along the blade from t = 0.16 to 0.34 and is drawn only while strictly
        // inside that window, following katanaCurve so it stays just below the edge row.
        float glint = clamp((t - 0.16f) / 0.18f);
        if (glint > 0f && glint < 1f) {
            float x = forward + 0.20f + glint * 3.05f;
            float y = lift + katanaCurve(glint) - 0.11f;
            blade.rot(x, y, 0f, 0.15f, 0.035f, 0.045f, 0f, 0f, 0.70f,
                    GLINT, a);
            for (int i = 0; i < 4; i++) {
                // Four spokes offset by a quarter of pi form an X-shaped star 0.40 across centred
                // on the glint.
                float angle = i * TAU / 4f + 0.78539816f;
                blade.link(x - Mth.cos(angle) * 0.20f, y - Mth.sin(angle) * 0.20f, 0f,
                        x + Mth.cos(angle) * 0.20f, y + Mth.sin(angle) * 0.20f, 0f, 0.018f, GLINT, EDGE, a);
            }
        }

        // Slash trail: head and tail sweep along an arc of fixed radius.
        float aStrike = easeOut((t - 0.238f) / 0.055f);
        // aPrime is the trailing end of the visible arc; for example at t = 0.30 the head is
        // already 1 and the tail is 0.025 / 0.055 ≈ 0.45, so only the outer half of the arc shows.
        float aPrime = clamp((t - 0.275f) / 0.055f);
        float slashLife = 1f - smooth((t - 0.285f) / 0.065f);
        if (aStrike > 0f && slashLife > 0f) {
            for (int i = 0; i < 48; i++) {
                float u = i / 47f;
                if (u > aStrike || u < aPrime) continue;
                float angle = u * 1.65f;
                float radius = 2.65f;
                // Segments brighten from 20% at the tail to full strength 0.22 of the arc ahead of
                // it.
                float localA = clamp((u - aPrime) / 0.22f);
                int slashAlpha = Math.round(a * slashLife * (0.20f + localA * 0.80f));
                // The trail uses the unturned frame, so it stays fixed while it sweeps 1.65 rad at
                // radius 2.65 in the forward/side plane, the same angle the blade turns.
                v.rot(Mth.cos(angle) * radius, 0.38f, Mth.sin(angle) * radius,
                        0.025f, 0.012f, 0.075f, angle, 0f, 0f,
                        i % 8 == 0 ? GLINT : EDGE, slashAlpha);
            }
        }

        // A tent around t = 0.25 that is zero outside 0.19 to 0.31; at t = 0.22 it is 1 -
        // smooth(0.5) = 0.5.
        float burst = 1f - smooth(Math.abs(t - 0.25f) / 0.060f);
        if (burst > 0f) {
            // Eight rays in the forward/up plane, alternating long and thick with short and thin,
            // start 0.10 behind the centre and grow with burst.
            for (int i = 0; i < 8; i++) {
                float angle = i * TAU / 8f;
                float length = (i % 2 == 0 ? 0.95f : 0.55f) * burst;
                float startRadius = 0.10f;
                v.link(-Mth.cos(angle) * startRadius, 0.18f - Mth.sin(angle) * startRadius, 0f,
                        Mth.cos(angle) * length, 0.18f + Mth.sin(angle) * length, 0f,
                        i % 2 == 0 ? 0.022f : 0.014f, GLINT, EDGE, Math.round(a * burst));
            }
            for (int i = 0; i < 4; i++) {
                float angle = i * TAU / 4f + 0.78539816f;
                v.rot(Mth.cos(angle) * 0.55f, 0.18f + Mth.sin(angle) * 0.55f, 0f,
                        0.12f, 0.025f, 0.025f, 0f, 0f, angle, GLINT, Math.round(a * burst * 0.8f));
            }
        }

        // Forty shards spread out from t = 0.25 to 0.57 and fade as spawn reaches 1; each shard's
        // hash value sets its final radius (0.45 to 2.20) and vertical travel.
        for (int i = 0; i < 40; i++) {
            float h = hash(salt, 100 + i * 37);
            float spawn = clamp((t - 0.25f) / 0.32f);
            if (spawn <= 0f) continue;
            float angle = i * 2.3999631f;
            float radius = spawn * (0.45f + h * 1.75f);
            // Shards with h below 0.32 move downward and the rest rise, so the spray spreads both
            // ways.
            float y = 0.18f + spawn * (h - 0.32f) * 1.75f;
            v.rot(Mth.cos(angle) * radius, y, Mth.sin(angle) * radius,
                    0.025f, 0.014f, 0.055f, angle, spawn * 3.0f, h * 2.0f,
                    i % 5 == 0 ? GLINT : STEEL, Math.round(a * (1f - spawn) * 0.80f));
        }
    }

    /**
     * A horizontal katana: curved blade with spine, edge and hamon line, guard,
     * wrapped grip and pommel.
     */
    private static void razorKatana(Voxels v, float forward, float lift, int alpha) {
        // Thirty-six slices along 3.30 units, each stacking a dark spine, the main body, a bright
        // edge row and a wavy hamon strip on one side face.
        for (int i = 0; i < 36; i++) {
            float u = i / 35f;
            float x = forward + 0.12f + u * 3.30f;
            float sori = katanaCurve(u);
            // Over the last 12% the width narrows linearly toward the tip with a floor of 0.018;
            // e.g. at u = 0.94 it is 0.115 × 0.5 = 0.0575.
            float width = u > 0.88f
                    ? Math.max(0.018f, 0.115f * (1f - (u - 0.88f) / 0.12f))
                    : 0.115f;
            v.box(x, lift + sori + 0.080f, 0f, 0.058f, 0.040f, width * 0.55f,
                    STEEL_DARK, alpha);
            v.box(x, lift + sori, 0f, 0.060f, 0.048f, width,
                    i % 7 == 0 ? EDGE : SILVER, alpha);
            v.box(x, lift + sori - 0.073f, 0f, 0.061f, 0.018f, width * 0.78f,
                    EDGE, alpha);
            // sin(u × 34) gives about five and a half waves of the hamon line along the blade.
            float hamon = -0.025f + Mth.sin(u * 34f) * 0.018f;
            v.box(x, lift + sori + hamon, -width * 0.76f, 0.048f, 0.012f, 0.012f,
                    i % 3 == 0 ? GLINT : STEEL, Math.round(alpha * 0.86f));
        }

        // Four guard plates step back 0.055 each from just behind the blade start; only the first
        // is bronze.
        for (int i = 0; i < 4; i++) {
            v.box(forward + 0.05f - i * 0.055f, lift, 0f, 0.035f, 0.125f, 0.135f,
                    i == 0 ? BRONZE : STEEL_DARK, alpha);
        }
        // Twenty boxes ring the guard at alternating radii 0.31 and 0.28, giving a notched rim in
        // the up/side plane.
        for (int i = 0; i < 20; i++) {
            float angle = i * TAU / 20f;
            float radius = i % 2 == 0 ? 0.31f : 0.28f;
            v.rot(forward - 0.18f, lift + Mth.sin(angle) * radius, Mth.cos(angle) * radius,
                    0.038f, 0.047f, 0.047f, 0f, angle, 0f,
                    i % 5 == 0 ? BRONZE : STEEL_DARK, alpha);
        }
        for (int i = 0; i < 4; i++) {
            float angle = i * TAU / 4f;
            v.link(forward - 0.18f, lift, 0f, forward - 0.18f,
                    lift + Mth.sin(angle) * 0.26f, Mth.cos(angle) * 0.26f,
                    0.025f, BRONZE, STEEL, alpha);
        }

        // Thirteen grip wraps step back 0.095 each, with roll alternating ±0.62 so the top bands
        // criss-cross; every other wrap gets a 45-degree diamond underneath.
        for (int i = 0; i < 13; i++) {
            float x = forward - 0.32f - i * 0.095f;
            v.box(x, lift, 0f, 0.055f, 0.075f, 0.085f, GRIP, alpha);
            v.rot(x, lift + 0.075f, 0f, 0.035f, 0.018f, 0.105f, 0f, 0f,
                    i % 2 == 0 ? 0.62f : -0.62f, i % 3 == 0 ? SILVER : STEEL_DARK, alpha);
            if (i % 2 == 0) {
                v.rot(x, lift - 0.076f, 0f, 0.040f, 0.018f, 0.040f, 0f, 0f,
                        0.78539816f, EDGE, Math.round(alpha * 0.78f));
            }
        }

        // The pommel sits past the last wrap at forward - 1.46, followed by a small end cap.
        v.box(forward - 1.58f, lift, 0f, 0.095f, 0.090f, 0.105f, BRONZE, alpha);
        v.box(forward - 1.70f, lift, 0f, 0.035f, 0.075f, 0.080f, EDGE, alpha);
    }

    /**
     * Blade curvature: 0 at u = 0, about 0.10 at u = 0.5 and 0.19 at the tip; shared by the blade
     * slices and the glint so they stay aligned.
     */
    private static float katanaCurve(float u) {
        return u * u * 0.19f + Mth.sin(u * (float) Math.PI) * 0.055f;
    }

    /**
     * A rotating triangular crystal cage with an inner core and three converging
     * blades. An incident beam runs in, then spectral rays leave the prism and end
     * in crystal bursts.
     */
    private static void renderPrism(Voxels v, float t, int alpha, int salt) {
        // The envelope ramps in over the first 0.085 and out between 0.68 and 0.90.
        float life = smooth(t / 0.085f) * (1f - smooth((t - 0.68f) / 0.22f));
        int a = Math.round(alpha * life);
        float emerge = easeOut((t - 0.020f) / 0.16f);
        float dispersion = easeOut((t - 0.335f) / 0.065f);
        // Rotation reaches 0.85 rad by t = 0.24, then gains 0.35 more between t = 0.22 and 0.32,
        // ending at 1.20 rad.
        float rotation = 0.85f * easeOut(t / 0.24f) + 0.35f * smooth((t - 0.22f) / 0.10f);
        float y = 0.48f + emerge * 0.28f;
        // During emergence the cage grows from radius 0.30 to 1.16 and from half height 0.45 to
        // 1.31.
        float radius = 0.30f + emerge * 0.86f;
        float halfHeight = 0.45f + emerge * 0.86f;

        prismCage(v, y, radius, halfHeight, rotation, a, false);
        // The inner cage is 62% as wide and 70% as tall, and it spins the opposite way 1.45 times
        // as fast, offset by 0.52 rad.
        prismCage(v, y, radius * 0.62f, halfHeight * 0.70f, -rotation * 1.45f + 0.52f,
                Math.round(a * 0.74f), true);

        int[] spectrum = {PRISM_CYAN, SILVER, PRISM_ROSE, PRISM_GOLD, PRISM_BLUE};
        // Face panels: 3 sides × 7 rows × 5 columns; each panel blends 46% toward a spectrum
        // colour indexed by (side + row + column) mod 5, so neighbouring panels differ.
        for (int side = 0; side < 3; side++) {
            float a0 = rotation + side * TAU / 3f;
            float a1 = rotation + (side + 1) * TAU / 3f;
            for (int row = 0; row < 7; row++) {
                float sy = y - halfHeight + (row + 0.5f) * halfHeight * 2f / 7f;
                for (int column = 0; column < 5; column++) {
                    float u = (column + 0.5f) / 5f;
                    float x = Mth.lerp(u, Mth.cos(a0) * radius, Mth.cos(a1) * radius);
                    float z = Mth.lerp(u, Mth.sin(a0) * radius, Mth.sin(a1) * radius);
                    int facet = color(STEEL, spectrum[(side + row + column) % spectrum.length],
                            0.46f);
                    v.rot(x, sy, z, 0.075f, halfHeight / 8.5f, 0.025f,
                            -a0, 0f, 0f, facet, Math.round(a * 0.52f));
                }
            }
        }

        // The core is nine stacked triangles whose size peaks at the middle row (0.475 × radius)
        // and shrinks to 0.095 × radius at rows ±4; it turns 1.8 times faster than the cage, the
        // opposite way.
        for (int row = -4; row <= 4; row++) {
            float rr = radius * (5 - Math.abs(row)) * 0.095f;
            for (int side = 0; side < 3; side++) {
                float a0 = -rotation * 1.80f + side * TAU / 3f;
                float a1 = -rotation * 1.80f + (side + 1) * TAU / 3f;
                v.link(Mth.cos(a0) * rr, y + row * 0.19f, Mth.sin(a0) * rr,
                        Mth.cos(a1) * rr, y + row * 0.19f, Mth.sin(a1) * rr,
                        0.045f, row == 0 ? GLINT : SILVER,
                        spectrum[(row + 5) % spectrum.length], Math.round(a * 0.82f));
            }
        }

        // Entry pulls the blade start radius from 3.05 in to 1.65 between t = 0.08 and 0.30;
        // dispersion then pushes it back out by 0.72.
        float entry = easeIn((t - 0.080f) / 0.22f);
        for (int i = 0; i < 3; i++) {
            float angle = i * TAU / 3f + rotation * 0.34f;
            float blade = Mth.lerp(entry, 3.05f, 1.65f) + dispersion * 0.72f;
            // The blades sit at heights 0.10, 0.46 and 0.82, and their alpha drops to 45% between
            // t = 0.34 and 0.42.
            prismBlade(v, angle, blade, 0.10f + i * 0.36f,
                    Math.round(a * (1f - smooth((t - 0.340f) / 0.080f) * 0.55f)), i);
        }

        // Incident beam running in toward the prism.
        float incident = easeOut((t - 0.190f) / 0.080f);
        // Same head/tail window as the slash trail; the beam runs along the frame's forward axis
        // from -4.50 to -0.40, stopping short of the cage.
        float incidentTail = clamp((t - 0.235f) / 0.080f);
        float incidentFade = 1f - smooth((t - 0.290f) / 0.050f);
        if (incident > 0f && incidentFade > 0f) {
            for (int i = 0; i < 38; i++) {
                float u = i / 37f;
                if (u > incident || u < incidentTail) continue;
                float localA = clamp((u - incidentTail) / 0.25f);
                v.box(-4.50f + u * 4.10f, y, 0f, 0.065f, 0.035f, 0.035f,
                        i % 6 == 0 ? GLINT : EDGE,
                        Math.round(a * incidentFade * (0.25f + localA * 0.75f)));
            }
        }

        // Emergence: two rays, each made of three colored strands.
        float rayHead = easeOut((t - 0.335f) / 0.065f);
        float rayTail = clamp((t - 0.365f) / 0.065f);
        float rayLife = 1f - smooth((t - 0.405f) / 0.065f);
        if (rayHead > 0f && rayLife > 0f) {
            for (int beam = 0; beam < 2; beam++) {
                // Only two of the three side directions get a ray: angles 0 and a third of a turn,
                // both offset by rotation.
                float angle = beam * TAU / 3f + rotation * 0.20f;
                for (int strand = 0; strand < 3; strand++) {
                    int rgb = strand == 0 ? PRISM_CYAN : strand == 1 ? EDGE : PRISM_ROSE;
                    for (int i = 0; i < 32; i++) {
                        float u = i / 31f;
                        if (u > rayHead || u < rayTail) continue;
                        float localA = clamp((u - rayTail) / 0.24f);
                        float distance = 0.72f + u * 3.85f;
                        // drift bends each strand sideways through one full sine wave along the
                        // ray, a little more for each later strand.
                        float drift = Mth.sin(u * (float) Math.PI * 2f) * (0.12f + strand * 0.035f);
                        float heightOffset = y + (beam - 0.5f) * 0.30f + (strand - 1) * 0.065f
                                + Mth.sin(u * 5f + beam) * 0.10f;
                        // Rotates (distance, drift) by angle into the forward/side plane.
                        float x = Mth.cos(angle) * distance - Mth.sin(angle) * drift;
                        float z = Mth.sin(angle) * distance + Mth.cos(angle) * drift;
                        int rayAlpha = Math.round(a * rayLife * (0.20f + localA * 0.80f));
                        v.rot(x, heightOffset, z, 0.045f, 0.018f, 0.026f, angle, 0f, 0f,
                                i % 8 == 0 ? GLINT : rgb, rayAlpha);
                    }
                }
            }
        }
        // Peaks at t = 0.365 and is zero beyond ±0.065; the bursts sit at distance 4.55, next to
        // the ray ends at 0.72 + 3.85.
        float endlight = 1f - smooth(Math.abs(t - 0.365f) / 0.065f);
        if (endlight > 0f) {
            for (int i = 0; i < 2; i++) {
                float angle = i * TAU / 3f + rotation * 0.20f;
                float distance = 4.55f;
                float endX = Mth.cos(angle) * distance;
                float endZ = Mth.sin(angle) * distance;
                crystalBurst(v, endX, y + (i - 0.5f) * 0.50f, endZ, 0.34f + endlight * 0.18f,
                        rotation + i, Math.round(a * endlight), spectrum[i * 2]);
            }
        }

        // Thirty-two floating shards orbit at radius 1.45 to 3.00; their hash value sets their
        // speed, height swing, size and alpha.
        for (int i = 0; i < 32; i++) {
            float h = hash(salt, 500 + i * 41);
            float angle = i * 2.3999631f + rotation * (0.25f + h * 0.35f);
            float r = 1.45f + h * 1.55f + dispersion * 0.25f;
            float ty = y + Mth.sin(angle * 1.7f) * (0.55f + h * 0.65f);
            v.rot(Mth.cos(angle) * r, ty, Mth.sin(angle) * r,
                    0.025f + h * 0.035f, 0.055f, 0.018f, angle, rotation + h * 3f, h * 2f,
                    spectrum[i % spectrum.length], Math.round(a * (0.40f + h * 0.42f)));
        }
    }

    /**
     * For each of the three corners: a vertical edge, then top and bottom edges to the next
     * corner; the inner cage uses thinner blue links.
     */
    private static void prismCage(Voxels v, float y, float radius, float halfHeight, float rotation,
                                  int alpha, boolean inner) {
        for (int side = 0; side < 3; side++) {
            float a0 = rotation + side * TAU / 3f;
            float a1 = rotation + (side + 1) * TAU / 3f;
            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;
            int color = inner ? PRISM_BLUE : EDGE;
            v.link(x0, y - halfHeight, z0, x0, y + halfHeight, z0, inner ? 0.018f : 0.030f,
                    color, SILVER, alpha);
            v.link(x0, y + halfHeight, z0, x1, y + halfHeight, z1, inner ? 0.018f : 0.032f,
                    color, GLINT, alpha);
            v.link(x0, y - halfHeight, z0, x1, y - halfHeight, z1, inner ? 0.018f : 0.027f,
                    STEEL, color, alpha);
            // Rivets along the vertical edges of the outer cage.
            if (!inner) {
                for (int i = 0; i < 5; i++) {
                    // Five rivets at steps of halfHeight × 0.5 cover the whole edge, from y -
                    // halfHeight up to y + halfHeight.
                    float ty = y - halfHeight + i * halfHeight * 0.5f;
                    v.box(x0, ty, z0, 0.050f, 0.035f, 0.050f,
                            i % 2 == 0 ? GLINT : SILVER, Math.round(alpha * 0.88f));
                }
            }
        }
    }

    /**
     * The blade points inward: slices start at startRadius and move 1.62 toward the centre, while
     * the guard and grip lie outward; (sx, sz) is the sideways direction in the frame.
     */
    private static void prismBlade(Voxels v, float angle, float startRadius, float y, int alpha, int index) {
        float dx = Mth.cos(angle);
        float dz = Mth.sin(angle);
        float sx = -dz;
        float sz = dx;
        for (int i = 0; i < 24; i++) {
            float u = i / 23f;
            float distance = startRadius - u * 1.62f;
            float rise = u * u * 0.24f;
            // The last 18% tapers linearly to a 0.016 floor.
            float thickness = u > 0.82f ? Math.max(0.016f, 0.10f * (1f - (u - 0.82f) / 0.18f)) : 0.10f;
            int spectral = index == 0 ? PRISM_CYAN : index == 1 ? PRISM_ROSE : PRISM_GOLD;
            v.box(dx * distance, y + rise + 0.065f, dz * distance,
                    0.048f, 0.032f, thickness * 0.65f, STEEL_DARK, alpha);
            v.box(dx * distance, y + rise, dz * distance, 0.050f, 0.038f, thickness,
                    i % 6 == index * 2 ? spectral : SILVER, alpha);
            v.box(dx * distance + sx * thickness * 0.72f, y + rise - 0.055f, dz * distance + sz * thickness * 0.72f,
                    0.042f, 0.016f, 0.025f, EDGE, alpha);
            // The inner accent stops at slice 17 (u ≈ 0.78), before the taper starts at 0.82.
            if (i < 18) {
                v.box(dx * distance - sx * thickness * 0.72f, y + rise + 0.010f,
                        dz * distance - sz * thickness * 0.72f,
                        0.035f, 0.020f, 0.018f, spectral, Math.round(alpha * 0.80f));
            }
        }
        // Three links between points 120 degrees apart around the blade root, 0.30 from it, form
        // the guard.
        for (int i = 0; i < 3; i++) {
            float ga = i * TAU / 3f + angle;
            float gb = (i + 1) * TAU / 3f + angle;
            float gripX = dx * (startRadius + 0.10f);
            float gripZ = dz * (startRadius + 0.10f);
            v.link(gripX + Mth.cos(ga) * 0.30f, y + Mth.sin(ga) * 0.30f,
                    gripZ + Mth.sin(ga) * 0.30f, gripX + Mth.cos(gb) * 0.30f,
                    y + Mth.sin(gb) * 0.30f, gripZ + Mth.sin(gb) * 0.30f,
                    0.028f, EDGE, STEEL, alpha);
        }
        // Seven grip boxes step outward 0.09 apart, starting 0.23 beyond the blade start.
        for (int i = 0; i < 7; i++) {
            v.box(dx * (startRadius + 0.23f + i * 0.09f), y, dz * (startRadius + 0.23f + i * 0.09f),
                    0.055f, 0.050f, 0.050f, i % 2 == 0 ? GRIP : STEEL_DARK, alpha);
        }
        crystalBurst(v, dx * (startRadius + 0.10f), y, dz * (startRadius + 0.10f), 0.16f, angle, alpha,
                index == 0 ? PRISM_CYAN : index == 1 ? PRISM_ROSE : PRISM_GOLD);
    }

    private static void crystalBurst(Voxels v, float x, float y, float z, float radius, float rotation,
                                     int alpha, int rgb) {
        // Six spokes alternate up and down by 0.45 × radius, around a central box tilted on its
        // roll axis.
        for (int i = 0; i < 6; i++) {
            float a = i * TAU / 6f + rotation;
            v.link(x, y, z, x + Mth.cos(a) * radius, y + (i % 2 == 0 ? radius : -radius) * 0.45f,
                    z + Mth.sin(a) * radius, 0.022f, rgb, GLINT, alpha);
        }
        v.rot(x, y, z, radius * 0.28f, radius * 0.55f, radius * 0.28f,
                rotation, 0f, 0.78539816f, GLINT, alpha);
    }

    private static void renderAnnihilatingArc(Voxels v, float t, int alpha, int salt) {
        // Timeline: charge runs from 0.02 to 0.28 and collapse starts at 0.3125; the muzzle ring
        // runs 0.43 to 0.53, the mechanism fades over 0.31 to 0.41 and the jaws over 0.35 to 0.46.
        float life = smooth(t / 0.055f) * (1f - smooth((t - 0.70f) / 0.20f));
        int a = Math.round(alpha * life);
        float charge = easeInOut((t - 0.020f) / 0.260f);
        float collapse = easeOut((t - 0.3125f) / 0.110f);
        float muzzle = easeOut((t - 0.430f) / 0.100f);
        float mechanismFade = 1f - smooth((t - 0.310f) / 0.100f);
        float jawFade = 1f - smooth((t - 0.350f) / 0.110f);

        // After t = 0.41 this alpha is 0 and arcMechanism returns immediately.
        arcMechanism(v, charge, collapse, Math.round(a * mechanismFade));

        for (int jaw = 0; jaw < 2; jaw++) {
            // The two jaws face half a turn apart; the sine sway is zero at both ends of the
            // charge and peaks at 0.25 rad halfway.
            float yaw = jaw * (float) Math.PI + Mth.sin(charge * (float) Math.PI) * 0.25f;
            for (int i = 0; i < 58; i++) {
                float u = i / 57f;
                float angle = yaw - 1.18f + u * 2.36f;
                float gap = 2.45f + Mth.sin(charge * (float) Math.PI) * 0.35f + collapse * 0.55f;
                float compression = (1f - collapse) * 0.88f;
                float x = Mth.cos(angle) * gap;
                // With collapse at 0 each jaw stands upright at z = ±0.45 and curves up through
                // compression; at collapse 1 it lies flat in the XZ plane at radius gap.
                float z = Mth.sin(angle) * gap * collapse + (jaw == 0 ? -0.45f : 0.45f) * (1f - collapse);
                float y = 0.40f + jaw * 0.32f + Mth.sin(angle) * gap * compression;
                float localFade = jawFade;

                // Dark backing, steel body and bright inner edge of each jaw segment.
                v.rot(x * 1.035f, y + 0.045f, z * 1.035f, 0.065f, 0.075f, 0.145f, angle, 0f, 0f,
                        BLACK_STEEL, Math.round(a * localFade));
                v.rot(x, y, z, 0.055f, 0.050f, 0.125f, angle, 0f, 0f,
                        i % 7 == 0 ? SILVER : STEEL, Math.round(a * localFade));
                v.rot(x * 0.955f, y - 0.035f, z * 0.955f, 0.040f, 0.022f, 0.105f,
                        angle, 0f, 0f, EDGE, Math.round(a * localFade));

                // Teeth on every third segment are pushed outward in three shrinking steps; studs
                // sit on top of every sixth segment.
                if (i % 3 == 0) {
                    for (int tooth = 0; tooth < 3; tooth++) {
                        float backSet = 1.07f + tooth * 0.035f;
                        v.rot(x * backSet, y - tooth * 0.025f, z * backSet,
                                0.035f, 0.025f, 0.080f - tooth * 0.018f,
                                angle, 0f, 0f, tooth == 2 ? GLINT : EDGE, Math.round(a * localFade));
                    }
                }
                if (i % 6 == 0) {
                    v.box(x, y + 0.105f, z, 0.045f, 0.025f, 0.045f,
                            i % 12 == 0 ? BRONZE : SILVER, Math.round(a * localFade));
                }
            }
        }

        // An expanding ring after the release, then a counter-rotating ring.
        if (collapse > 0f && t < 0.470f) {
            float radius = 0.72f + collapse * 4.85f;
            int ringAlpha = Math.round(a * (1f - smooth((t - 0.390f) / 0.080f)));
            for (int i = 0; i < 96; i++) {
                float angle = i * TAU / 96f + collapse * 0.65f;
                float x = Mth.cos(angle) * radius;
                float z = Mth.sin(angle) * radius;
                // The side half-size is half of one segment's share of the circumference plus 10%,
                // so segments keep touching as the ring grows; at radius 2 it is about 0.072.
                v.rot(x, 0.20f, z, 0.055f, 0.048f, radius * TAU / 192f * 1.10f,
                        angle, 0f, 0f, i % 8 == 0 ? SILVER : STEEL, ringAlpha);
                v.rot(x * 1.025f, 0.16f, z * 1.025f, 0.035f, 0.020f, radius * TAU / 192f,
                        angle, 0f, 0f, EDGE, ringAlpha);
                v.rot(x * 0.965f, 0.24f, z * 0.965f, 0.026f, 0.028f, radius * TAU / 220f,
                        angle, 0f, 0f, STEEL_DARK, ringAlpha);
                if (i % 3 == 0) {
                    v.link(x * 1.020f, 0.18f, z * 1.020f, x * 1.110f, 0.10f, z * 1.110f,
                            0.030f, EDGE, GLINT, ringAlpha);
                    v.box(x, 0.29f, z, 0.040f, 0.022f, 0.040f,
                            i % 6 == 0 ? BRONZE : SILVER, ringAlpha);
                }
            }
        }

        // The muzzle ring turns the opposite way via the negative angle, grows from 0.95 to 5.25,
        // and ripples vertically twice per turn.
        if (muzzle > 0f && t < 0.590f) {
            float radius = 0.95f + muzzle * 4.30f;
            int ringAlpha = Math.round(a * (1f - smooth((t - 0.510f) / 0.080f)));
            for (int i = 0; i < 80; i++) {
                float angle = -i * TAU / 80f - muzzle * 0.90f;
                float x = Mth.cos(angle) * radius;
                float z = Mth.sin(angle) * radius;
                float y = 0.72f + Mth.sin(angle * 2f) * 0.10f;
                v.rot(x, y, z, 0.040f, 0.032f, 0.115f, angle + 0.42f, 0f, 0.4f,
                        i % 5 == 0 ? GLINT : SILVER, ringAlpha);
                v.rot(x * 0.975f, y + 0.07f, z * 0.975f, 0.026f, 0.022f, 0.095f,
                        angle - 0.42f, 0f, -0.4f, EDGE, ringAlpha);
            }
        }

        // Fifty-six shards fly out from the centre between t = 0.31 and 0.66; start, 2.00 to 5.65
        // from the hash, is the radius each shard reaches at the end.
        for (int i = 0; i < 56; i++) {
            float h = hash(salt, 900 + i * 43);
            float flight = clamp((t - 0.310f) / 0.350f);
            if (flight <= 0f) continue;
            float angle = i * 2.3999631f + flight * 0.55f;
            float start = 2.00f + h * 3.65f;
            float r = flight * start;
            float lift = 0.20f + flight * (0.25f + h * 1.55f);
            v.rot(Mth.cos(angle) * r, lift, Mth.sin(angle) * r,
                    0.030f + h * 0.025f, 0.020f, 0.075f + h * 0.060f,
                    angle + flight * 4f, flight * 5f, h * 3f,
                    i % 6 == 0 ? GLINT : STEEL, Math.round(a * (1f - flight) * 0.76f));
        }
    }

    private static void arcMechanism(Voxels v, float charge, float collapse, int alpha) {
        if (alpha <= 0) return;
        // Rings 0 and 2 turn with spin and ring 1 turns against it; every sixth segment also gets
        // a spoke to a hub at height 0.56.
        float spin = charge * 2.4f + collapse * 1.8f;
        for (int ring = 0; ring < 3; ring++) {
            float ringRadius = 0.48f + ring * 0.23f;
            float y = 0.42f + ring * 0.20f;
            for (int seg = 0; seg < 24; seg++) {
                float a0 = seg * TAU / 24f + spin * (ring % 2 == 0 ? 1f : -1f);
                float a1 = (seg + 1) * TAU / 24f + spin * (ring % 2 == 0 ? 1f : -1f);
                v.link(Mth.cos(a0) * ringRadius, y, Mth.sin(a0) * ringRadius,
                        Mth.cos(a1) * ringRadius, y, Mth.sin(a1) * ringRadius,
                        0.026f, ring == 1 ? BRONZE : STEEL, EDGE, alpha);
                if (seg % 6 == 0) {
                    v.link(0f, 0.56f, 0f, Mth.cos(a0) * ringRadius, y, Mth.sin(a0) * ringRadius,
                            0.022f, STEEL_DARK, SILVER, Math.round(alpha * 0.82f));
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            // Seven stacked plates, widest at the middle (0.18) and 0.126 at the ends, each
            // twisted 0.22 rad more than the one below; the middle plate is bright.
            v.rot(0f, 0.12f + i * 0.15f, 0f, 0.18f - Math.abs(i - 3) * 0.018f, 0.065f,
                    0.18f - Math.abs(i - 3) * 0.018f, spin + i * 0.22f, 0f, 0f,
                    i == 3 ? GLINT : BLACK_STEEL, alpha);
        }
        // Twelve fins at radius 1.12 counter-rotate at 0.55 × spin, with tilt alternating ±0.55.
        for (int i = 0; i < 12; i++) {
            float a = i * TAU / 12f - spin * 0.55f;
            v.rot(Mth.cos(a) * 1.12f, 0.34f, Mth.sin(a) * 1.12f,
                    0.035f, 0.020f, 0.095f, a, 0f, i % 2 == 0 ? 0.55f : -0.55f,
                    i % 3 == 0 ? BRONZE : EDGE, Math.round(alpha * 0.85f));
        }
    }

    /**
     * The local frame: forward is along (dx, dz), side is along (-dz, dx), and y is added to cy.
     * For example, with direction (0, 1), forward maps to +Z and side maps to -X.
     */
    private record Voxels(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                          float cx, float cy, float cz, float dx, float dz) {
        Voxels turned(float yaw) {
            float cos = Mth.cos(yaw);
            float sin = Mth.sin(yaw);
            // Rotating a unit direction keeps it unit length; position, matrix and scratch vector
            // are shared with the original frame.
            return new Voxels(vc, mat, tmp, cx, cy, cz, dx * cos - dz * sin, dz * cos + dx * sin);
        }

        void cube(float forward, float y, float side, float radius, int rgb, int alpha) {
            box(forward, y, side, radius, radius, radius, rgb, alpha);
        }

        void box(float forward, float y, float side, float hf, float hy, float hs,
                 int rgb, int alpha) {
            // Shapes with zero or negative alpha or any non-positive size are skipped, which is
            // how faded-out parts drop out.
            if (alpha <= 0 || hf <= 0f || hy <= 0f || hs <= 0f) return;
            float x = cx + dx * forward - dz * side;
            float z = cz + dz * forward + dx * side;
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z, hf, hy, hs, rgb, alpha);
        }

        void rot(float forward, float y, float side, float hf, float hy, float hs,
                 float yaw, float pitch, float roll, int rgb, int alpha) {
            if (alpha <= 0 || hf <= 0f || hy <= 0f || hs <= 0f) return;
            float x = cx + dx * forward - dz * side;
            float z = cz + dz * forward + dx * side;
            // Only the position is mapped into the frame; yaw, pitch and roll are passed through
            // as given.
            WeaponWorldVfxManager.emitVoxelBoxRotated(
                    vc, mat, tmp, x, cy + y, z, hf, hy, hs, yaw, pitch, roll, rgb, alpha);
        }

        /**
         * A rod drawn as one rotated box centred on the midpoint of the two points, with its long
         * half-size slightly over half the length; its colour is blended 32% toward tip.
         */
        void link(float f0, float y0, float s0, float f1, float y1, float s1,
                  float radius, int rgb, int tip, int alpha) {
            float df = f1 - f0;
            float dy = y1 - y0;
            float ds = s1 - s0;
            float len = Mth.sqrt(df * df + dy * dy + ds * ds);
            if (len < 0.001f || alpha <= 0) return;
            // The segment direction is turned into world axes, so the yaw is a world angle that
            // rot passes through unchanged.
            float wx = dx * df - dz * ds;
            float wz = dz * df + dx * ds;
            float yaw = (float) Math.atan2(wx, wz);
            // Pitch is the angle from vertical; the clamp keeps rounding from pushing acos outside
            // [-1, 1].
            float pitch = (float) Math.acos(Mth.clamp(dy / len, -1f, 1f));
            rot((f0 + f1) * 0.5f, (y0 + y1) * 0.5f, (s0 + s1) * 0.5f,
                    radius, len * 0.56f, radius, yaw, pitch, 0f, color(rgb, tip, 0.32f), alpha);
        }
    }

    private static int color(int dark, int light, float mix) {
        // mix is clamped to [0, 1]; 0 gives dark and 1 gives light.
        return WeaponWorldVfxManager.mixRgb(dark, light, Mth.clamp(mix, 0f, 1f));
    }

    /**
     * Every easing helper clamps its input, so the (t - start) / duration windows give 0 before
     * the start and 1 after the end; cubic ease-out gives 0.875 at 0.5.
     */
    private static float easeOut(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    private static float easeIn(float x) {
        // Cubic ease-in: 0.5 gives 0.125.
        x = Mth.clamp(x, 0f, 1f);
        return x * x * x;
    }

    private static float easeInOut(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Symmetric cubic: 0.25 gives 0.0625 and 0.75 gives 0.9375.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3f) * 0.5f;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }

    private static float clamp(float x) {
        return Mth.clamp(x, 0f, 1f);
    }

    private static float hash(int seed, int n) {
        // Multiplication binds before XOR, so n is scaled before mixing with seed; int overflow
        // wraps, and the same seed and n always give the same value.
        int h = seed ^ n * 0x45D9F3B;
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        // The low 16 bits are scaled to [0, 1] inclusive.
        return (h & 0xFFFF) / 65535f;
    }
}
