/*
 * Draws one of three timed light-element effects out of many small oriented voxel boxes, chosen by
 * variant and driven by a progress value t between 0 and 1. render normalises the horizontal
 * facing, builds a Voxels helper that maps local coordinates around the centre onto world space,
 * and hands off to the seraph, astral or chrono routine. Each routine derives fade and phase
 * curves from t with the clamped easing helpers and draws segments and boxes through Voxels, which
 * splits output between a glow consumer and a body consumer and passes every box to
 * WeaponWorldVfxManager. All randomness comes from hash(salt, n), so the same salt and t rebuild
 * the same frame. The astral constellation tables are built once at class load from equatorial
 * star positions.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Light-element signature animations: seraph pillar, astral star field and chrono clock.
 */
public final class LightSignatureVfx {
    /**
     * Variant codes accepted by render; any value other than SERAPH or ASTRAL falls through to the
     * chrono animation, and only ASTRAL switches Voxels to its non-face-plane mapping.
     */
    public static final int SERAPH = 0;
    public static final int ASTRAL = 1;
    public static final int CHRONO = 2;

    private static final int GOLD_DEEP = 0x70511D;
    private static final int GOLD = 0xD7A83E;
    private static final int HONEY = 0xF5D77B;
    private static final int IVORY = 0xFFF0B5;
    private static final int WHITE = 0xFFFDF1;
    private static final int CYAN = 0x83E6F2;
    private static final int ICE = 0xC6F7FF;
    private static final int BLUE = 0x568CCB;
    private static final int VIOLET = 0x9D83D5;
    private static final int LILAC = 0xD9C7FF;
    private static final int TIME_DARK = 0x344465;
    /**
     * Full turn in radians, used to divide circles into equal segments.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private LightSignatureVfx() {
    }

    /**
     * dx and dz give the horizontal facing and need not be unit length, salt seeds every random
     * choice, and bodyWidth only scales the seraph column and seal. glow and body receive the two
     * kinds of boxes; mat and tmp are handed unchanged to the box emitter.
     */
    public static void render(
            VertexConsumer glow,
            VertexConsumer body,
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
            int salt,
            float bodyWidth
    ) {
        // Nothing is drawn at the ends of the timeline or when fully transparent, so the
        // per-variant code can assume 0 < t < 1 and a positive alpha.
        if (t <= 0.0F || t >= 1.0F || alpha <= 0) {
            return;
        }
        // Normalise the facing; a near-zero vector falls back to (0, 1) so Voxels does not
        // collapse every local offset onto the centre. Example: (3, 4) has length 5 and becomes
        // (0.6, 0.8).
        float len = Mth.sqrt(dx * dx + dz * dz);
        if (len < 0.001F) {
            dx = 0.0F;
            dz = 1.0F;
        } else {
            dx /= len;
            dz /= len;
        }
        // Seraph and chrono use the face-plane mapping, where local l runs along the facing;
        // astral uses the other mapping, where local f runs along the facing, so its lance travels
        // forward.
        Voxels v = new Voxels(glow, body, mat, tmp, cx, cy, cz, dx, dz, t, variant != ASTRAL);
        if (variant == SERAPH) {
            renderSeraph(v, t, alpha, salt, bodyWidth);
        } else if (variant == ASTRAL) {
            renderAstral(v, t, alpha, salt);
        } else {
            renderChrono(v, t, alpha, salt);
        }
    }

    // ------------------------------------------------------------------
    // Seraph variant
    // ------------------------------------------------------------------

    private static void renderSeraph(Voxels v, float t, int alpha, int salt, float bodyWidth) {
        // Phase boundaries as fractions of t: the column widens until cast, holds through
        // channelEnd, narrows until recoveryStart, and the remaining time fades it out.
        float cast = 0.33333334F;
        float channelEnd = 0.46666667F;
        float recoveryStart = 0.73333335F;
        // Growth is the product of an opening and a closing ease. Example at t = 0.6: the opening
        // term is clamped to 1 and the closing term is easeInOut((0.6 - 0.4667) / 0.2667) =
        // easeInOut(0.5) = 0.5, so growth is 0.5.
        float growth = easeInOut(t / cast) * (1.0F - easeInOut((t - channelEnd) / (recoveryStart - channelEnd)));
        // The veil uses half the body width, never below 0.025; the inner core runs from a twelfth
        // to eleven twelfths of it. With bodyWidth 2 and growth 0.5, outerRadius is 1 and r is
        // lerp(0.5, 0.083, 0.917) = 0.5.
        float outerRadius = Math.max(0.05F, bodyWidth) * 0.5F;
        float r = Mth.lerp(growth, outerRadius / 12.0F, outerRadius * 11.0F / 12.0F);
        float forge = smooth(t / 0.08F);
        // Alpha rises over the first 0.025 of t and falls over 0.2667 starting at recoveryStart,
        // reaching zero at t of about 1.0; forge separately fades the seal in over the first 0.08.
        int localAlpha = Math.round(alpha * smooth(t / 0.025F) * (1.0F - smooth((t - recoveryStart) / 0.26666668F)));
        // Centre and half-height place the column between lowY and topY: 39.10 minus 40 is -0.9
        // and 39.10 plus 40 is 79.1, so the links below line up with the boxes.
        float midY = 39.10F;
        float halfH = 40.0F;
        float topY = 79.1F;
        float lowY = -0.9F;
        float radialRadius = outerRadius;

        // Main veil of light and column.
        v.bodyBox(0, midY, 0, outerRadius, halfH, outerRadius, IVORY, Math.round(localAlpha * 0.20F));
        v.bodyBox(0, midY, 0, r, halfH, r, WHITE, Math.round(localAlpha * 0.55F));
        v.glowLink(0, topY, 0, 0, lowY, 0, r, WHITE, IVORY, localAlpha);

        // Pale gold support ribs, kept symmetric around the lance.
        for (int i = 0; i < 4; i++) {
            // The two low bits of i pick the signs, giving the four corners (-,-), (+,-), (-,+),
            // (+,+) at distance radialRadius on each axis.
            float sx = (i & 1) == 0 ? -radialRadius : radialRadius;
            float sz = (i & 2) == 0 ? -radialRadius : radialRadius;
            v.glowLink(sx, topY, sz, sx, lowY, sz, 0.025F, HONEY, IVORY, Math.round(localAlpha * 0.45F));
        }
        for (int ring = 0; ring < 2; ring++) {
            float y = ring == 0 ? lowY : topY;
            for (int i = 0; i < 4; i++) {
                // Starting at 45 degrees on a circle of radius radialRadius times the square root
                // of two puts each vertex exactly on a rib corner, because cos 45 degrees times
                // that radius is radialRadius.
                float a = i * TAU / 4.0F + 0.7853982F;
                float b = (i + 1) * TAU / 4.0F + 0.7853982F;
                float tr = radialRadius * Mth.sqrt(2.0F);
                v.glowLink(Mth.cos(a) * tr, y, Mth.sin(a) * tr, Mth.cos(b) * tr, y, Mth.sin(b) * tr, 0.020F, HONEY, IVORY, Math.round(localAlpha * 0.38F));
            }
        }

        // Falling divine motes.
        for (int i = 0; i < 24; i++) {
            float hs = hash(salt, 2100 + i * 43);
            float hb = hash(salt, 2300 + i * 29);
            // Each mote loops from topY down to lowY; the modulo wraps the fall fraction, the
            // hs-dependent speed of 1.35 to 2.10 and the hb phase keep motes out of step, and
            // alpha drops from 0.82 to 0.44 of localAlpha as it falls.
            float fall = (t * (1.35F + hs * 0.75F) + hb) % 1.0F;
            // A fixed step of about 137.5 degrees per index scatters motes around the column, and
            // the whole set turns slowly with t.
            float ang = i * 2.3999631F + t * 0.18F;
            float rad = radialRadius * (1.15F + hs * 0.5F);
            float y = topY - fall * (halfH * 2.0F);
            v.rot(
                    Mth.cos(ang) * rad,
                    y,
                    Mth.sin(ang) * rad,
                    0.024F + hs * 0.015F,
                    0.35F + hb * 0.45F,
                    0.024F,
                    ang,
                    0.0F,
                    (hs - 0.5F) * 0.35F,
                    i % 3 == 0 ? WHITE : (i % 2 == 0 ? IVORY : HONEY),
                    Math.round(localAlpha * (0.82F - fall * 0.38F))
            );
        }

        // Rotating seal above the column.
        float cy = 79.35F;
        // groundScale makes the seal's outermost ring radius, 4.20 * groundScale, equal to 1.25
        // times the body width; with bodyWidth 2 that ring has radius 2.5.
        float groundScale = Math.max(0.05F, bodyWidth) * 1.25F / 4.2F;
        for (int ring = 0; ring < 3; ring++) {
            float radius = (ring == 0 ? 4.20F : ring == 1 ? 3.85F : 2.65F) * groundScale;
            // Rings alternate direction by parity and each turns faster than the one before (0.32,
            // 0.43, 0.54 radians per unit of t); each also sits 0.025 higher.
            float speed = (ring % 2 == 0 ? 1.0F : -1.0F) * t * (0.32F + ring * 0.11F);
            float y = cy + ring * 0.025F;
            for (int i = 0; i < 48; i++) {
                float a = i * TAU / 48.0F + speed;
                float b = (i + 1) * TAU / 48.0F + speed;
                v.glowLink(Mth.cos(a) * radius, y, Mth.sin(a) * radius, Mth.cos(b) * radius, y, Mth.sin(b) * radius, ring == 0 ? 0.024F : 0.016F, ring == 1 ? IVORY : GOLD, WHITE, Math.round(localAlpha * forge * (0.88F - ring * 0.1F)));
            }
        }

        // Two counter-rotating squares on the inner ring, 45 degrees apart at t = 0, together
        // outline an eight-pointed shape.
        for (int i = 0; i < 2; i++) {
            float angle = i * TAU / 8.0F + (i == 0 ? t * 0.24F : -t * 0.20F);
            for (int seg = 0; seg < 4; seg++) {
                float a = seg * TAU / 4.0F + angle;
                float b = (seg + 1) * TAU / 4.0F + angle;
                v.glowLink(Mth.cos(a) * 2.65F * groundScale, cy + 0.10F, Mth.sin(a) * 2.65F * groundScale, Mth.cos(b) * 2.65F * groundScale, cy + 0.10F, Mth.sin(b) * 2.65F * groundScale, 0.022F, i == 0 ? HONEY : IVORY, WHITE, Math.round(localAlpha * forge * 0.90F));
            }
        }

        // Sixteen links alternate between radius 2.45 and 1.05, so consecutive endpoints zigzag
        // into an eight-pointed star that turns backwards with t.
        for (int i = 0; i < 16; i++) {
            float a = i * TAU / 16.0F - t * 0.18F;
            float b = (i + 1) * TAU / 16.0F - t * 0.18F;
            float r1 = (i % 2 == 0 ? 2.45F : 1.05F) * groundScale;
            float r2 = ((i + 1) % 2 == 0 ? 2.45F : 1.05F) * groundScale;
            v.glowLink(Mth.cos(a) * r1, cy + 0.14F, Mth.sin(a) * r1, Mth.cos(b) * r2, cy + 0.14F, Mth.sin(b) * r2, 0.018F, IVORY, WHITE, Math.round(localAlpha * forge * 0.88F));
        }

        // Spokes bridge the inner ring at 2.65 to the middle ring at 3.85, alternating thick and
        // thin.
        for (int i = 0; i < 16; i++) {
            float angle = i * TAU / 16.0F + t * 0.12F;
            v.glowLink(Mth.cos(angle) * 2.65F * groundScale, cy + 0.17F, Mth.sin(angle) * 2.65F * groundScale, Mth.cos(angle) * 3.85F * groundScale, cy + 0.17F, Mth.sin(angle) * 3.85F * groundScale, i % 2 == 0 ? 0.018F : 0.011F, GOLD, WHITE, Math.round(localAlpha * forge * 0.80F));
        }

        // Eight small diamonds ride the middle ring, each drawn as four links through points
        // offset by size along local f and l.
        for (int i = 0; i < 8; i++) {
            float angle = i * TAU / 8.0F + t * 0.32F;
            float px = Mth.cos(angle) * 3.85F * groundScale;
            float pz = Mth.sin(angle) * 3.85F * groundScale;
            float y = cy + 0.20F;
            float size = 0.16F * groundScale;
            v.glowLink(px - size, y, pz, px, y, pz + size, 0.014F, GOLD, WHITE, Math.round(localAlpha * forge));
            v.glowLink(px, y, pz + size, px + size, y, pz, 0.014F, GOLD, WHITE, Math.round(localAlpha * forge));
            v.glowLink(px + size, y, pz, px, y, pz - size, 0.014F, GOLD, WHITE, Math.round(localAlpha * forge));
            v.glowLink(px, y, pz - size, px - size, y, pz, 0.014F, GOLD, WHITE, Math.round(localAlpha * forge));
        }

        // Four stations sit on the outer ring at 45-degree offsets; each gets a connector from the
        // middle ring and a twelve-segment circle that spins one radian per unit of t in the
        // opposite sense.
        for (int q = 0; q < 4; q++) {
            float angle = q * TAU / 4.0F + 0.7853982F - t * 0.16F;
            float x = Mth.cos(angle) * 4.20F * groundScale;
            float z = Mth.sin(angle) * 4.20F * groundScale;
            float y = cy + 0.23F;
            v.glowLink(Mth.cos(angle) * 3.85F * groundScale, y, Mth.sin(angle) * 3.85F * groundScale, x, y, z, 0.016F, IVORY, WHITE, Math.round(localAlpha * forge * 0.82F));
            for (int i = 0; i < 12; i++) {
                float a = i * TAU / 12.0F - t;
                float b = (i + 1) * TAU / 12.0F - t;
                float sr = 0.30F * groundScale;
                v.glowLink(x + Mth.cos(a) * sr, y, z + Mth.sin(a) * sr, x + Mth.cos(b) * sr, y, z + Mth.sin(b) * sr, 0.014F, IVORY, WHITE, Math.round(localAlpha * forge * 0.84F));
            }
        }

        // Eight hub spokes and a flat disc, scaled by forge, which reaches full strength at t =
        // 0.08, well before the column reaches full width at t = 1/3.
        for (int i = 0; i < 8; i++) {
            float ang = i * TAU / 8.0F + t * 0.20F;
            v.glowLink(0, cy + 0.25F, 0, Mth.cos(ang) * 1.05F * groundScale, cy + 0.25F, Mth.sin(ang) * 1.05F * groundScale, 0.018F, WHITE, IVORY, Math.round(localAlpha * forge));
        }
        v.bodyBox(0, cy, 0, 0.28F * groundScale, 0.03F, 0.28F * groundScale, WHITE, Math.round(localAlpha * forge * 0.28F));
    }

    /**
     * Right ascension in hours and declination in degrees, converted by sky().
     */
    private record SkyStar(String name, double raHours, double decDegrees) {
    }

    /**
     * Converts to a unit vector with y toward the celestial pole; hours times pi over 12 gives
     * radians, so 24 hours is a full turn. Example: declination 90 gives (0, 1, 0) whatever the
     * right ascension.
     */
    private static float[] sky(SkyStar star) {
        double ra = star.raHours * Math.PI / 12.0;
        double dec = Math.toRadians(star.decDegrees);
        return new float[]{(float) (Math.cos(dec) * Math.cos(ra)), (float) Math.sin(dec), (float) (Math.cos(dec) * Math.sin(ra))};
    }

    /**
     * Subtracts the mean position from every star in place and returns the same array, so each
     * constellation is drawn around its own centroid rather than the sphere's centre. An empty
     * array comes back unchanged because the subtraction loop never runs.
     */
    private static float[][] centered(float[][] stars) {
        float mx = 0.0F;
        float my = 0.0F;
        float mz = 0.0F;
        for (float[] s : stars) {
            mx += s[0];
            my += s[1];
            mz += s[2];
        }
        mx /= stars.length;
        my /= stars.length;
        mz /= stars.length;
        for (float[] s : stars) {
            s[0] -= mx;
            s[1] -= my;
            s[2] -= mz;
        }
        return stars;
    }

    // Equatorial coordinates as unit vectors, centred per constellation so each keeps its sky shape.
    private static final float[][] URSA_MAJOR = centered(new float[][]{
            sky(new SkyStar("Dubhe", 11.062, 61.751)),
            sky(new SkyStar("Merak", 11.031, 56.382)),
            sky(new SkyStar("Phecda", 11.897, 53.695)),
            sky(new SkyStar("Megrez", 12.257, 57.033)),
            sky(new SkyStar("Alioth", 12.900, 55.960)),
            sky(new SkyStar("Mizar", 13.399, 54.925)),
            sky(new SkyStar("Alkaid", 13.792, 49.313))
    });
    /**
     * Links are flat pairs of indices into URSA_MAJOR, so the length must stay even; here 3 back
     * to 0 closes the four-star bowl before the handle runs 3-4-5-6.
     */
    private static final int[] URSA_LINKS = {0, 1, 1, 2, 2, 3, 3, 0, 3, 4, 4, 5, 5, 6};
    private static final float[][] CASSIOPEIA = centered(new float[][]{
            sky(new SkyStar("Caph", 0.153, 59.150)),
            sky(new SkyStar("Schedar", 0.675, 56.537)),
            sky(new SkyStar("Gamma Cas", 0.945, 60.717)),
            sky(new SkyStar("Ruchbah", 1.430, 60.235)),
            sky(new SkyStar("Segin", 1.907, 63.670))
    });
    private static final int[] CASSIOPEIA_LINKS = {0, 1, 1, 2, 2, 3, 3, 4};
    private static final float[][] ORION = centered(new float[][]{
            sky(new SkyStar("Betelgeuse", 5.919, 7.407)),
            sky(new SkyStar("Bellatrix", 5.418, 6.350)),
            sky(new SkyStar("Alnitak", 5.679, -1.943)),
            sky(new SkyStar("Alnilam", 5.604, -1.202)),
            sky(new SkyStar("Mintaka", 5.533, -0.299)),
            sky(new SkyStar("Saiph", 5.796, -9.670)),
            sky(new SkyStar("Rigel", 5.242, -8.202))
    });
    private static final int[] ORION_LINKS = {0, 1, 0, 2, 1, 4, 2, 3, 3, 4, 2, 5, 4, 6, 5, 6};
    private static final float[][] CYGNUS = centered(new float[][]{
            sky(new SkyStar("Deneb", 20.690, 45.280)),
            sky(new SkyStar("Sadr", 20.370, 40.257)),
            sky(new SkyStar("Gienah", 20.770, 33.970)),
            sky(new SkyStar("Delta Cygni", 19.750, 45.131)),
            sky(new SkyStar("Albireo", 19.512, 27.960))
    });
    private static final int[] CYGNUS_LINKS = {0, 1, 1, 2, 1, 4, 3, 1};
    /**
     * The two tables are parallel: entry k of CONSTELLATIONS pairs with entry k of
     * CONSTELLATION_LINKS, and renderAstral shuffles only indices 0 to 3.
     */
    private static final float[][][] CONSTELLATIONS = {URSA_MAJOR, CASSIOPEIA, ORION, CYGNUS};
    private static final int[][] CONSTELLATION_LINKS = {URSA_LINKS, CASSIOPEIA_LINKS, ORION_LINKS, CYGNUS_LINKS};
    /**
     * These vectors are not centred and go straight onto the dome; renderAstral treats the last
     * entry as Polaris, so it must stay last.
     */
    private static final float[][] SKY_FIELD = {
            sky(new SkyStar("Sirius", 6.752, -16.716)),
            sky(new SkyStar("Canopus", 6.399, -52.696)),
            sky(new SkyStar("Vega", 18.615, 38.784)),
            sky(new SkyStar("Capella", 5.278, 45.998)),
            sky(new SkyStar("Arcturus", 14.261, 19.182)),
            sky(new SkyStar("Procyon", 7.655, 5.225)),
            sky(new SkyStar("Altair", 19.846, 8.868)),
            sky(new SkyStar("Aldebaran", 4.599, 16.509)),
            sky(new SkyStar("Regulus", 10.140, 11.967)),
            sky(new SkyStar("Antares", 16.490, -26.432)),
            sky(new SkyStar("Deneb", 20.690, 45.280)),
            sky(new SkyStar("Polaris", 2.530, 89.264))
    };

    // ------------------------------------------------------------------
    // Astral variant
    // ------------------------------------------------------------------

    private static void renderAstral(Voxels v, float t, int alpha, int salt) {
        // Overall alpha fades in over the first 0.045 of t and out over the final 0.14 starting at
        // 0.86.
        float fadeIn = smooth(t / 0.045F);
        float fadeOut = 1.0F - smooth((t - 0.860F) / 0.140F);
        int a = Math.round(alpha * fadeIn * fadeOut);

        // Lance position along local f is tip = -18 + 18 * launch + 26 * coast. At t = 0.04 it is
        // -18; at t = 0.17 launch is easeInOut(0.5) = 0.5, so tip is -9; at t = 0.30 it is 0, when
        // impact peaks; from t = 0.72 it rests at 26.
        float launch = easeInOut((t - 0.040F) / 0.260F);
        float coast = easeOut((t - 0.300F) / 0.420F);
        float tip = -18.0F + launch * 18.0F + coast * 26.0F;
        // impact is 1 at t = 0.30 and falls to 0 once t is 0.095 away; conduction, which drives
        // the threads, rises from 0.04 to 0.17 and falls away from 0.27 to 0.42.
        float impact = 1.0F - smooth(Math.abs(t - 0.300F) / 0.095F);
        float conduction = smooth((t - 0.040F) / 0.130F) * (1.0F - smooth((t - 0.270F) / 0.150F));

        // Distant sky dome around the release origin.
        float dome = 18.0F;
        // Ninety-six segments outline a horizontal circle of radius 18 just below the origin,
        // every fourth one thicker.
        for (int i = 0; i < 96; i++) {
            float a0 = i * TAU / 96.0F;
            float a1 = (i + 1) * TAU / 96.0F;
            v.glowLink(Mth.cos(a0) * dome, -0.88F, Mth.sin(a0) * dome, Mth.cos(a1) * dome, -0.88F, Mth.sin(a1) * dome, i % 4 == 0 ? 0.018F : 0.009F, BLUE, CYAN, Math.round(a * 0.42F));
        }

        // Named bright stars first (Polaris fixed overhead), then random filler stars.
        for (int i = 0; i < 72; i++) {
            // Indices below SKY_FIELD.length use the named stars; index 11, the last named entry,
            // is pinned overhead at height 17.
            boolean polaris = i == SKY_FIELD.length - 1;
            float x;
            float y;
            float z;
            if (i < SKY_FIELD.length) {
                float[] star = SKY_FIELD[i];
                if (polaris) {
                    x = 0.0F;
                    y = 17.0F;
                    z = 0.0F;
                } else {
                    // Named stars keep their sky direction on a radius-16 ring; height maps the
                    // declination's sine from -1..1 onto 4..13, so a star on the equator sits at
                    // 8.5.
                    x = star[0] * 16.0F;
                    z = star[2] * 16.0F;
                    y = 4.0F + (star[1] + 1.0F) * 4.5F;
                }
            } else {
                float ang = hash(salt, 8200 + i * 31) * TAU;
                // The square root of a uniform value spreads filler stars evenly over the area of
                // a radius-17.6 disc instead of bunching them at the centre; heights span 2 to 14.
                float rad = Mth.sqrt(hash(salt, 8300 + i * 37)) * 17.6F;
                x = Mth.cos(ang) * rad;
                z = Mth.sin(ang) * rad;
                y = 2.0F + hash(salt, 8400 + i * 41) * 12.0F;
            }
            // Twinkle varies between 0.6 and 1.0 of the alpha, phase-shifted per index.
            float twinkle = 0.8F + 0.2F * Mth.sin(t * 15.0F + i * 1.7F);
            v.glow(x, y, z, polaris ? 0.12F : 0.032F + (i % 4) * 0.007F, polaris ? WHITE : (i % 2 == 0 ? ICE : LILAC), Math.round(a * twinkle));
            // Polaris and every ninth star get a small cross, longer for Polaris.
            if (polaris || i % 9 == 0) {
                float reach = polaris ? 0.48F : 0.18F;
                v.glowLink(x - reach, y, z, x + reach, y, z, 0.012F, CYAN, WHITE, a);
                v.glowLink(x, y - reach, z, x, y + reach, z, 0.012F, CYAN, WHITE, a);
            }
        }

        // Occasional shooting stars.
        for (int i = 0; i < 6; i++) {
            // Six candidates, each kept only when its hash is at least 0.42; a kept one starts
            // between t 0.08 and 0.66 and lasts 0.10 to 0.18.
            if (hash(salt, 8500 + i * 43) < 0.42F) {
                continue;
            }
            float start = 0.08F + hash(salt, 8600 + i * 47) * 0.58F;
            float duration = 0.1F + hash(salt, 8700 + i * 53) * 0.08F;
            // age runs 0..1 over the flight, and outside that range the star is skipped. Example:
            // start 0.2, duration 0.15 and t 0.275 give age 0.5, where the sine fade peaks at 1.
            float age = (t - start) / duration;
            if (age <= 0.0F || age >= 1.0F) {
                continue;
            }
            float ang = hash(salt, 8800 + i * 59) * TAU;
            float rad = Mth.sqrt(hash(salt, 8900 + i * 61)) * 10.0F;
            float sx = Mth.cos(ang) * rad;
            float sz = Mth.sin(ang) * rad;
            float dir = hash(salt, 9000 + i * 67) * TAU;
            float dirX = Mth.cos(dir);
            float dirZ = Mth.sin(dir);
            // The head moves 5 units across and drops 2 over its flight; the trail starts 2.4
            // behind it and 0.6 above.
            float x = sx + dirX * age * 5.0F;
            float z = sz + dirZ * age * 5.0F;
            float y = 9.0F + hash(salt, 9100 + i * 71) * 5.0F - age * 2.0F;
            float fade = Mth.sin(age * (float) Math.PI);
            v.glowLink(x - dirX * 2.4F, y + 0.6F, z - dirZ * 2.4F, x, y, z, 0.018F, CYAN, WHITE, Math.round(a * fade * 0.88F));
            v.glow(x, y, z, 0.045F, WHITE, Math.round(a * fade));
        }

        // Two to four randomly chosen constellations placed in the sky.
        int[] constellationOrder = {0, 1, 2, 3};
        // Fisher-Yates shuffle driven by hash; Math.min keeps the index in range because hash can
        // return exactly 1.0, which would otherwise give i + 1.
        for (int i = 3; i > 0; i--) {
            int swap = Math.min(i, (int) (hash(salt, 9200 + i * 73) * (i + 1)));
            int tmp = constellationOrder[i];
            constellationOrder[i] = constellationOrder[swap];
            constellationOrder[swap] = tmp;
        }
        // Between two and four constellations: hash 0.5 gives 2 + floor(1.5) = 3, and hash 1.0
        // gives floor(3) capped to 2, so four.
        int activeConstellations = 2 + Math.min(2, (int) (hash(salt, 9300) * 3.0F));
        float[][] sources = new float[activeConstellations][3];
        for (int cluster = 0; cluster < activeConstellations; cluster++) {
            int selected = constellationOrder[cluster];
            // Each cluster's radius is 3.2 to 4.0 and its centre lies within dome - radius of the
            // axis, with the square root again spreading centres by area; sources keeps the
            // centres for the threads below.
            float radius = 3.2F + hash(salt, 9400 + cluster * 79) * 0.8F;
            float ang = hash(salt, 9500 + cluster * 83) * TAU;
            float rad = (dome - radius) * Mth.sqrt(hash(salt, 9600 + cluster * 89));
            float cx = Mth.cos(ang) * rad;
            float cz = Mth.sin(ang) * rad;
            float cy = 4.0F + hash(salt, 9700 + cluster * 97) * 7.0F;
            sources[cluster] = new float[]{cx, cy, cz};
            // Each cluster spins at its own rate from its own start angle, with a fixed tilt from
            // -0.39 to 0.39 radians; passing t + cluster puts their twinkles out of phase.
            float spin = t * (0.16F + cluster * 0.025F) + cluster * 1.2F;
            float tilt = (cluster - 1.5F) * 0.26F;
            drawConstellation(v, CONSTELLATIONS[selected], CONSTELLATION_LINKS[selected], cx, cy, cz, radius, spin, tilt, 1.0F, a, t + cluster);
        }

        // Light threads from constellations flow into the moving lance.
        for (int i = 0; i < activeConstellations; i++) {
            float[] source = sources[i];
            // Thread targets spread evenly from tip - 7 to tip + 7 along the lance; with three
            // clusters the step is 7, giving tip - 7, tip and tip + 7. activeConstellations is at
            // least 2, so Math.max only guards the divisor.
            float targetX = tip - 7.0F + i * (14.0F / Math.max(1, activeConstellations - 1));
            float targetY = 0.0F;
            float targetZ = 0.0F;
            v.glowLink(source[0], source[1], source[2], targetX, targetY, targetZ, 0.012F, i % 2 == 1 ? LILAC : CYAN, WHITE, Math.round(a * conduction * 0.68F));
            for (int b = 0; b < 2; b++) {
                // Two beads per thread travel from the cluster to the lance five times per unit of
                // t, half a cycle apart.
                float u = (t * 5.0F + i * 0.23F + b * 0.5F) % 1.0F;
                float px = Mth.lerp(u, source[0], targetX);
                float py = Mth.lerp(u, source[1], targetY);
                float pz = Mth.lerp(u, source[2], targetZ);
                v.glow(px, py, pz, 0.03F, i % 2 == 1 ? LILAC : ICE, Math.round(a * conduction * 0.86F));
            }
        }

        // Rail between the tail and the hilt.
        float spineVis = smooth(t / 0.100F) * (1.0F - smooth((t - 0.460F) / 0.260F));
        // The rail shows from t 0 until about 0.72 through spineVis, and heartWidth swells every
        // rail and blade width by up to 18 percent over the first 0.3 of t.
        float heartWidth = 1.0F + 0.18F * smooth(t / 0.300F);
        // The whole weapon is laid out relative to tip: the tail sits 9 behind, the hilt front 1.1
        // behind, and the blade's 2.30 length ends exactly at tip + 1.20, where the edge
        // highlights below converge.
        float tailX = tip - 9.0F;
        float handFront = tip - 1.10F;
        v.bodyLink(tailX, 0.0F, 0.0F, handFront, 0.0F, 0.0F, 0.16F * heartWidth, CYAN, Math.round(a * spineVis * 0.65F));
        // Eight thin strands at radius 0.17 around the core, each drawn as a body tube plus a glow
        // line, alternating colour.
        for (int i = 0; i < 8; i++) {
            float th = i * TAU / 8.0F;
            float y = Mth.cos(th) * 0.17F;
            float z = Mth.sin(th) * 0.17F;
            v.bodyLink(tailX, y, z, handFront, y, z, 0.028F * heartWidth, i % 2 == 0 ? CYAN : VIOLET, Math.round(a * spineVis * 0.58F));
            v.glowLink(tailX, y, z, handFront, y, z, 0.010F * heartWidth, i % 2 == 0 ? ICE : LILAC, WHITE, Math.round(a * spineVis * 0.82F));
        }
        for (int i = 0; i < 9; i++) {
            // Four rings 0.36 apart near the tail, then five wider rings 0.15 apart ending 0.10
            // before the hilt front.
            float x = i < 4 ? tailX + 0.35F + i * 0.36F : handFront - 0.70F + (i - 4) * 0.15F;
            float r = i < 4 ? 0.21F : 0.28F;
            for (int j = 0; j < 8; j++) {
                float a0 = j * TAU / 8.0F;
                float a1 = (j + 1) * TAU / 8.0F;
                v.glowLink(x, Mth.cos(a0) * r, Mth.sin(a0) * r, x, Mth.cos(a1) * r, Mth.sin(a1) * r, 0.016F * heartWidth, i < 4 ? CYAN : GOLD, WHITE, Math.round(a * spineVis * 0.90F));
            }
        }
        // Two strands, half a turn apart, wind twice around the middle stretch of the rail and
        // scroll with t.
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 24; i++) {
                float u0 = i / 24.0F;
                float u1 = (i + 1) / 24.0F;
                float ang0 = u0 * TAU * 2.0F + n * (float) Math.PI - t * 4.0F;
                float ang1 = u1 * TAU * 2.0F + n * (float) Math.PI - t * 4.0F;
                float x0 = Mth.lerp(u0, tailX + 0.90F, handFront - 0.80F);
                float x1 = Mth.lerp(u1, tailX + 0.90F, handFront - 0.80F);
                v.glowLink(x0, Mth.cos(ang0) * 0.19F, Mth.sin(ang0) * 0.19F, x1, Mth.cos(ang1) * 0.19F, Mth.sin(ang1) * 0.19F, 0.010F * heartWidth, n == 0 ? GOLD : CYAN, WHITE, Math.round(a * spineVis * 0.74F));
            }
        }
        // Pommel shell behind the tail, with four gold prongs flaring back to radius 0.34.
        drawAstralShell(v, tailX - 0.20F, 0.0F, 0.0F, 0.28F, Math.round(a * spineVis), t * 20.0F, heartWidth);
        for (int i = 0; i < 4; i++) {
            float ang = i * TAU / 4.0F;
            v.glowLink(tailX - 0.20F, 0.0F, 0.0F, tailX - 0.55F, Mth.cos(ang) * 0.34F, Mth.sin(ang) * 0.34F, 0.022F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
        }

        // Firm, straight ice blade body and crystalline edge lines.
        for (int i = 0; i < 12; i++) {
            // Twelve segments across the 2.30-long blade; bladeWidth sets the half-width at each
            // end, and corner angles start at 45 degrees, so the cross-section is a square
            // standing on a corner.
            float u0 = i / 12.0F;
            float u1 = (i + 1) / 12.0F;
            float x0 = handFront + u0 * 2.30F;
            float x1 = handFront + u1 * 2.30F;
            float w0 = bladeWidth(u0);
            float w1 = bladeWidth(u1);
            v.bodyLink(x0, 0.0F, 0.0F, x1, 0.0F, 0.0F, Math.min(w0, w1) * 0.65F * heartWidth, ICE, Math.round(a * spineVis * 0.32F));
            for (int edge = 0; edge < 4; edge++) {
                float a0 = edge * TAU / 4.0F + 0.7853982F;
                float a1 = (edge + 1) * TAU / 4.0F + 0.7853982F;
                float y0 = Mth.cos(a0) * w0;
                float z0 = Mth.sin(a0) * w0;
                float y1 = Mth.cos(a1) * w0;
                float z1 = Mth.sin(a1) * w0;
                // At the start of each segment a cross-rib joins adjacent corners; the lengthwise
                // edges then run from width w0 to w1, and the last segment also closes its far
                // end.
                v.bodyLink(x0, y0, z0, x0, y1, z1, 0.050F * heartWidth, edge % 2 == 0 ? ICE : VIOLET, Math.round(a * spineVis * 0.72F));
                v.bodyLink(x0, y0, z0, x1, Mth.cos(a0) * w1, Mth.sin(a0) * w1, 0.040F * heartWidth, edge % 2 == 0 ? ICE : VIOLET, Math.round(a * spineVis * 0.62F));
                v.glowLink(x0, y0, z0, x1, Mth.cos(a0) * w1, Mth.sin(a0) * w1, 0.016F * heartWidth, edge % 2 == 0 ? WHITE : CYAN, WHITE, Math.round(a * spineVis));
                if (i == 11) {
                    v.glowLink(x1, Mth.cos(a0) * w1, Mth.sin(a0) * w1, x1, Mth.cos(a1) * w1, Mth.sin(a1) * w1, 0.012F * heartWidth, WHITE, ICE, Math.round(a * spineVis));
                }
            }
        }
        // Two edge highlights converge from above and below the hilt onto the point, plus one
        // offset blue line along the side.
        v.glowLink(handFront, 0.18F, 0.0F, tip + 1.20F, 0.0F, 0.0F, 0.024F * heartWidth, WHITE, IVORY, Math.round(a * spineVis));
        v.glowLink(handFront, -0.18F, 0.0F, tip + 1.20F, 0.0F, 0.0F, 0.024F * heartWidth, WHITE, IVORY, Math.round(a * spineVis));
        v.glowLink(handFront + 0.20F, 0.0F, 0.40F, tip + 0.85F, 0.0F, 0.035F, 0.022F * heartWidth, BLUE, CYAN, Math.round(a * spineVis * 0.84F));

        // Small crossguard and charged core at the hilt.
        for (int i = 0; i < 4; i++) {
            // Crossguard: four three-link hooks reaching out to radius 0.58 and back in toward the
            // hilt shell.
            float th = i * TAU / 4.0F;
            float by = Mth.cos(th) * 0.16F;
            float bz = Mth.sin(th) * 0.16F;
            float gy = Mth.cos(th) * 0.58F;
            float gz = Mth.sin(th) * 0.58F;
            v.glowLink(handFront - 0.10F, by, bz, handFront - 0.30F, gy, gz, 0.030F * heartWidth, GOLD, IVORY, Math.round(a * spineVis));
            v.glowLink(handFront - 0.30F, gy, gz, handFront + 0.18F, gy * 0.72F, gz * 0.72F, 0.026F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
            v.glowLink(handFront + 0.18F, gy * 0.72F, gz * 0.72F, handFront + 0.28F, by, bz, 0.022F * heartWidth, HONEY, WHITE, Math.round(a * spineVis));
        }
        drawAstralShell(v, handFront, 0.0F, 0.0F, 0.30F, Math.round(a * spineVis), t * 24.0F, heartWidth);
        // Seven small diamonds alternate above and below the blade, from 0.42 to 1.80 past the
        // hilt front.
        for (int i = 0; i < 7; i++) {
            float x = handFront + 0.42F + i * 0.23F;
            float y = i % 2 == 0 ? 0.32F : -0.32F;
            float s = 0.070F;
            v.glowLink(x - s, y, 0, x, y + s, 0, 0.012F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
            v.glowLink(x, y + s, 0, x + s, y, 0, 0.012F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
            v.glowLink(x + s, y, 0, x, y - s, 0, 0.012F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
            v.glowLink(x, y - s, 0, x - s, y, 0, 0.012F * heartWidth, GOLD, WHITE, Math.round(a * spineVis));
        }

        // Short wake of spiralling particles behind the hilt.
        float clingVis = smooth((t - 0.100F) / 0.170F) * (1.0F - smooth((t - 0.460F) / 0.260F));
        // Wake particles trail up to 7.8 behind the hilt, widening and fading as u goes from 0 at
        // the hilt to 1 at the far end; dividing by clingCount - 1 lands the last one exactly at u
        // = 1.
        int clingCount = 20;
        for (int i = 0; i < clingCount; i++) {
            float u = i / (float) (clingCount - 1);
            float seed = hash(salt, 540 + i * 29);
            float ang = i * 2.3999631F - t * 3.0F;
            float rad = (0.16F + u * 0.35F) * (0.65F + seed * 0.35F);
            float x = handFront - u * 7.80F;
            float y = Mth.cos(ang) * rad;
            float z = Mth.sin(ang) * rad;
            float s = 0.025F + seed * 0.012F;
            v.rot(x, y, z, s, 0.012F, 0.050F, ang, t * 2.0F, seed, i % 4 == 0 ? WHITE : (i % 2 == 0 ? CYAN : LILAC), Math.round(a * clingVis * (1.0F - u * 0.60F)));
        }

        // Landing burst: a line of nodes, a small star of rays, one ground ring and a shell.
        if (impact > 0.0F) {
            // Seventy-three nodes every 0.5 from -18 to 18 mark the whole flight path, a brighter
            // one every 3 units; rays and the ground ring grow with impact, the ring from radius
            // 0.35 to 1.60.
            for (int i = 0; i <= 72; i++) {
                float x = -18.0F + i * 36.0F / 72.0F;
                v.glow(x, 0.0F, 0.0F, i % 6 == 0 ? 0.030F : 0.012F, i % 6 == 0 ? WHITE : CYAN, Math.round(a * impact * 0.62F));
            }
            for (int i = 0; i < 8; i++) {
                float ang = i * TAU / 8.0F;
                float length = (i % 2 == 0 ? 1.80F : 1.05F) * impact;
                v.glowLink(0.12F, 0.0F, 0.0F, 0.12F, Mth.cos(ang) * length, Mth.sin(ang) * length, i % 2 == 0 ? 0.022F : 0.013F, i % 3 == 0 ? LILAC : ICE, WHITE, Math.round(a * impact));
            }
            for (int i = 0; i < 40; i++) {
                float a0 = i * TAU / 40.0F;
                float a1 = (i + 1) * TAU / 40.0F;
                float rr = 0.35F + impact * 1.25F;
                v.glowLink(Mth.cos(a0) * rr, -0.86F, Mth.sin(a0) * rr, Mth.cos(a1) * rr, -0.86F, Mth.sin(a1) * rr, 0.012F, LILAC, ICE, Math.round(a * impact * 0.52F));
            }
            drawAstralShell(v, 0.12F, 0.0F, 0.0F, 0.25F + impact * 0.10F, Math.round(a * impact), t * 30.0F);
        }
        for (int i = 0; i < 12; i++) {
            // Twelve sparks burst after impact in three groups staggered by 0.006, each living
            // 0.37 of t; life is clamped, so sparks outside that window are skipped.
            float local = t - 0.300F - (i % 3) * 0.006F;
            float life = clamp(local / 0.370F);
            if (life <= 0.0F || life >= 1.0F) {
                continue;
            }
            float seed = hash(salt, 700 + i * 43);
            float ang = i * 2.3999631F;
            // Sparks move forward 2.1 and outward by up to 1.75 as life runs, fading linearly.
            float radius = life * (0.30F + seed * 1.45F);
            float x = life * 2.10F;
            v.rot(x, Mth.cos(ang) * radius, Mth.sin(ang) * radius, 0.045F, 0.018F + seed * 0.015F, 0.014F, ang, life * 4.0F, seed * 3.0F, i % 3 == 0 ? LILAC : ICE, Math.round(a * (1.0F - life) * 0.86F));
        }
    }

    /**
     * Half-width along the blade for u in 0..1: it widens from 0.09 at the hilt to 0.42 at u =
     * 0.35, then tapers linearly to 0.006 at the point.
     */
    private static float bladeWidth(float u) {
        return u < 0.35F ? 0.090F + u / 0.35F * 0.330F : 0.420F * (1.0F - (u - 0.35F) / 0.65F) + 0.006F;
    }

    /**
     * Rotates each centred star vector, scaled by radius, first about the local f axis by tilt and
     * then about the vertical axis by spin, and offsets it to the cluster centre; every third star
     * is larger and gets a cross. Link pairs are drawn by skyLink with the same rotation.
     */
    private static void drawConstellation(Voxels v, float[][] stars, int[] links, float cx, float cy, float cz, float radius, float spin, float tilt, float vis, int alpha, float tick) {
        float saved = spin;
        float cosTwist = Mth.cos(saved);
        float sinTwist = Mth.sin(saved);
        float cosTilt = Mth.cos(tilt);
        float sinTilt = Mth.sin(tilt);
        for (int i = 0; i < stars.length; i++) {
            float[] p = stars[i];
            float px = p[0] * radius;
            float py = p[1] * radius;
            float pz = p[2] * radius;
            float yTilt = py * cosTilt - pz * sinTilt;
            float zTilt = py * sinTilt + pz * cosTilt;
            float x = px * cosTwist + zTilt * sinTwist;
            float z = -px * sinTwist + zTilt * cosTwist;
            // tick sets the twinkle phase; the factor ranges from 0.44 to 1.0.
            float twinkle = 0.72F + 0.28F * Mth.sin(tick * 12.0F + i * 1.7F);
            v.glow(cx + x, cy + yTilt, cz + z, i % 3 == 0 ? 0.050F : 0.034F, i % 2 == 0 ? WHITE : ICE, Math.round(alpha * vis * twinkle));
            if (i % 3 == 0) {
                v.glowLink(cx + x - 0.10F, cy + yTilt, cz + z, cx + x + 0.10F, cy + yTilt, cz + z, 0.010F, CYAN, WHITE, Math.round(alpha * vis * 0.74F));
                v.glowLink(cx + x, cy + yTilt - 0.10F, cz + z, cx + x, cy + yTilt + 0.10F, cz + z, 0.010F, CYAN, WHITE, Math.round(alpha * vis * 0.74F));
            }
        }
        for (int i = 0; i < links.length; i += 2) {
            skyLink(v, stars[links[i]], stars[links[i + 1]], cx, cy, cz, radius, cosTwist, sinTwist, cosTilt, sinTilt, Math.round(alpha * vis * 0.64F));
        }
    }

    /**
     * Repeats drawConstellation's tilt-then-spin transform on both endpoints using the precomputed
     * sines and cosines, so a link meets its stars exactly; a change to one transform must be
     * mirrored in the other.
     */
    private static void skyLink(Voxels v, float[] a, float[] b, float cx, float cy, float cz, float radius, float cosTwist, float sinTwist, float cosTilt, float sinTilt, int alpha) {
        float ax = a[0] * radius;
        float ay = a[1] * radius;
        float az = a[2] * radius;
        float bx = b[0] * radius;
        float by = b[1] * radius;
        float bz = b[2] * radius;
        float ayT = ay * cosTilt - az * sinTilt;
        float azT = ay * sinTilt + az * cosTilt;
        float byT = by * cosTilt - bz * sinTilt;
        float bzT = by * sinTilt + bz * cosTilt;
        v.glowLink(cx + ax * cosTwist + azT * sinTwist, cy + ayT, cz - ax * sinTwist + azT * cosTwist, cx + bx * cosTwist + bzT * sinTwist, cy + byT, cz - bx * sinTwist + bzT * cosTwist, 0.010F, BLUE, ICE, alpha);
    }

    /**
     * Shell with line widths at scale 1.
     */
    private static void drawAstralShell(Voxels v, float cx, float cy, float cz, float half, int alpha, float tick) {
        drawAstralShell(v, cx, cy, cz, half, alpha, tick, 1.0F);
    }

    /**
     * Draws a faint filled cube of half size 0.88 * half plus its twelve edges: three axes times
     * two signs on each of the other two axes. scale multiplies only the line widths.
     */
    private static void drawAstralShell(Voxels v, float cx, float cy, float cz, float half, int alpha, float tick, float scale) {
        v.bodyBox(cx, cy, cz, half * 0.88F, half * 0.88F, half * 0.88F, ICE, Math.round(alpha * 0.13F));
        int edge = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sa = -1; sa <= 1; sa += 2) {
                for (int sb = -1; sb <= 1; sb += 2) {
                    float[] p0 = new float[3];
                    float[] p1 = new float[3];
                    int a0 = (axis + 1) % 3;
                    int a1 = (axis + 2) % 3;
                    p0[a0] = sa * half;
                    p1[a0] = sa * half;
                    p0[a1] = sb * half;
                    p1[a1] = sb * half;
                    p0[axis] = -half;
                    p1[axis] = half;
                    // Each cube edge is split at a moving point; the two halves swap thickness as it scans.
                    float plane = 0.5F + 0.5F * Mth.sin(tick * 0.55F + edge * 1.71F);
                    // plane oscillates in 0..1 and puts the cut between -half and half. The half
                    // from p0 gets width 0.012 + 0.008 * plane and alpha 0.5 + 0.5 * plane, the
                    // other half the complement: at plane 0.75 they are 0.018 wide at 87.5 percent
                    // and 0.014 wide at 62.5 percent.
                    float cut = -half + plane * half * 2.0F;
                    float[] pc = p0.clone();
                    pc[axis] = cut;
                    // Which edges are white shifts as the rounded tick advances; the rest
                    // alternate honey and cyan by edge index.
                    int color = ((edge + Math.round(tick)) % 4 == 0) ? WHITE : (edge % 3 == 0 ? HONEY : CYAN);
                    v.glowLink(cx + p0[0], cy + p0[1], cz + p0[2], cx + pc[0], cy + pc[1], cz + pc[2], (0.012F + plane * 0.008F) * scale, color, WHITE, Math.round(alpha * (0.50F + plane * 0.50F)));
                    v.glowLink(cx + pc[0], cy + pc[1], cz + pc[2], cx + p1[0], cy + p1[1], cz + p1[2], (0.012F + (1.0F - plane) * 0.008F) * scale, color, WHITE, Math.round(alpha * (0.50F + (1.0F - plane) * 0.50F)));
                    edge++;
                }
            }
        }
    }


    // ------------------------------------------------------------------
    // Chrono variant
    // ------------------------------------------------------------------

    private static void renderChrono(Voxels v, float t, int alpha, int salt) {
        // Alpha fades in over the first 0.055 of t and out between 0.82 and 0.98.
        float summon = smooth(t / 0.055F);
        float recall = 1.0F - smooth((t - 0.820F) / 0.160F);
        int a = Math.round(alpha * summon * recall);

        float formation = easeOut(t / 0.160F);
        float close = easeInOut((t - 0.340F) / 0.210F);
        float reverse = smooth((t - 0.550F) / 0.250F);
        // chime peaks at the strike, t = 0.55, and is zero once t is 0.07 away; it drives the ray
        // flash and the size of the centre shell.
        float chime = 1.0F - smooth(Math.abs(t - 0.550F) / 0.070F);
        // dialAngle is stepped rather than continuous, so hands, gears, pendulum and shards all
        // move in discrete ticks.
        float dialAngle = chronometerAngle(t);
        float clockY = 4.05F;
        // The face forms over the first 0.16, shrinks by 0.28 while close runs from 0.34 to 0.55,
        // then regrows by 0.18 during the rewind. At t = 0.6, close is 1 and reverse is
        // smooth(0.2) = 0.104, so face is 2.10 - 0.28 + 0.019 = 1.839.
        float face = (2.10F - close * 0.28F + reverse * 0.18F) * formation;

        // Four small gears unfold at the corners of the face.
        for (int i = 0; i < 4; i++) {
            // Low bits of i pick the corner, placing gears at (±1.82, clockY ± 1.48); even indices
            // are larger with 16 teeth and turn backwards at half the dial rate, odd ones smaller
            // with 12 teeth at three quarters.
            float gsx = (i & 1) == 0 ? -1.0F : 1.0F;
            float gsy = (i & 2) == 0 ? -1.0F : 1.0F;
            float gx = gsx * 1.82F;
            float gy = clockY + gsy * 1.48F;
            float gearRadius = i % 2 == 0 ? 0.52F : 0.40F;
            int teeth = i % 2 == 0 ? 16 : 12;
            float turn = dialAngle * (i % 2 == 0 ? -0.50F : 0.75F) + i;
            drawClockGear(v, gx, gy, 0.28F, gearRadius * formation, teeth, turn, i % 2 == 0 ? GOLD : CYAN, Math.round(a * 0.78F));
        }

        // Main clock face and crystalline concentric rings.
        for (int ring = 0; ring < 2; ring++) {
            // Angles are measured clockwise from straight up, sine for f and cosine for height, so
            // index 0 sits at twelve o'clock on a face standing in the f-y plane; the outer ring
            // uses lightLink, the inner one sits at 0.88 of the face.
            float rr = face * (ring == 0 ? 1.0F : 0.88F);
            for (int i = 0; i < 72; i++) {
                float a0 = i * TAU / 72.0F;
                float a1 = (i + 1) * TAU / 72.0F;
                float x0 = Mth.sin(a0) * rr;
                float y0 = clockY + Mth.cos(a0) * rr;
                float x1 = Mth.sin(a1) * rr;
                float y1 = clockY + Mth.cos(a1) * rr;
                int color = ring == 0 ? HONEY : TIME_DARK;
                v.lightLink(x0, y0, 0, x1, y1, 0, ring == 0 ? 0.028F : 0.018F, color, ring == 0 ? IVORY : CYAN, Math.round(a * (ring == 0 ? 0.82F : 0.52F)));
            }
        }
        // Sixty tick marks end at the inner ring; every fifth is major, starting further in at
        // 0.79 instead of 0.83 and drawn thicker and brighter.
        for (int i = 0; i < 60; i++) {
            float ang = i * TAU / 60.0F;
            boolean major = i % 5 == 0;
            float r0 = face * (major ? 0.79F : 0.83F);
            float r1 = face * 0.88F;
            v.glowLink(Mth.sin(ang) * r0, clockY + Mth.cos(ang) * r0, -0.035F, Mth.sin(ang) * r1, clockY + Mth.cos(ang) * r1, -0.035F, major ? 0.025F : 0.010F, major ? WHITE : GOLD, IVORY, Math.round(a * (major ? 0.95F : 0.58F)));
        }
        for (int i = 1; i <= 12; i++) {
            // i % 12 puts 12 at angle 0, the top, and 3 a quarter turn clockwise; numerals sit at
            // 0.68 of the face and shrink with formation.
            float ang = (i % 12) * TAU / 12.0F;
            float rr = face * 0.68F;
            float size = 0.044F * formation;
            drawClockNumber(v, i, Mth.sin(ang) * rr, clockY + Mth.cos(ang) * rr, -0.070F, size, i % 3 == 0 ? WHITE : IVORY, Math.round(a * 0.94F));
        }

        // Hour, minute, and second hands move according to the sequence stage.
        drawClockHand(v, dialAngle / 60.0F + 0.70F, clockY, face * 0.40F, 0.060F, GOLD, IVORY, a);
        drawClockHand(v, dialAngle / 12.0F - 0.45F, clockY, face * 0.63F, 0.042F, WHITE, CYAN, a);
        drawClockHand(v, dialAngle, clockY, face * 0.80F, 0.025F, CYAN, WHITE, a);
        // The centre cap grows from half size 0.16 to 0.26 at the strike.
        drawAstralShell(v, 0, clockY, -0.10F, 0.16F + chime * 0.10F, a, t * 24.0F);

        // Compact pendulum below the face.
        float swing = Mth.sin(dialAngle * 1.5F) * 0.48F;
        // The pendulum hangs 0.18 below the face rim and swings up to 0.48 radians, following the
        // stepped dial angle rather than time.
        float pivotY = clockY - face - 0.18F;
        float rodLength = 1.10F * formation;
        float bobX = Mth.sin(swing) * rodLength;
        float bobY = pivotY - Mth.cos(swing) * rodLength;
        v.lightLink(0, pivotY, 0.05F, bobX, bobY, 0.05F, 0.028F, GOLD, IVORY, Math.round(a * 0.85F));
        drawAstralShell(v, bobX, bobY, 0.05F, 0.22F * formation, Math.round(a * 0.88F), dialAngle * 2.0F);
        v.glowLink(-0.16F, pivotY, 0.05F, 0.16F, pivotY, 0.05F, 0.026F, HONEY, WHITE, a);

        // One short flash of rays around the strike moment.
        if (chime > 0.0F) {
            // Twelve rays from 0.24 of the face out to 0.50, 0.63 or 0.76 of it by index, scaled
            // by chime.
            for (int i = 0; i < 12; i++) {
                float ang = i * TAU / 12.0F;
                float r0 = face * 0.24F;
                float r1 = face * (0.50F + (i % 3) * 0.13F) * chime;
                v.glowLink(Mth.sin(ang) * r0, clockY + Mth.cos(ang) * r0, -0.12F, Mth.sin(ang) * r1, clockY + Mth.cos(ang) * r1, -0.12F, 0.018F, i % 3 == 0 ? CYAN : WHITE, IVORY, Math.round(a * chime * 0.82F));
            }
        }

        // Floating shards drift outward until the strike, then are drawn back in.
        for (int i = 0; i < 42; i++) {
            float h = hash(salt, 1600 + i * 43);
            // local rises linearly from 0 to 1 up to the strike at t = 0.55, then falls back to 0
            // at t = 1; it scales the orbit from 0.65 to 1.0 of a base radius of 1.85 to 2.60 and
            // raises alpha from 0.26 to 0.76.
            float local = t < 0.550F ? t / 0.550F : 1.0F - (t - 0.550F) / 0.450F;
            local = clamp(local);
            float ang = i * 2.3999631F + dialAngle * 0.12F;
            float radius = (1.85F + h * 0.75F) * (0.65F + local * 0.35F);
            float x = Mth.cos(ang) * radius;
            // The orbit is squashed to 0.35 depth so shards stay near the face plane, and heights
            // spread 1.8 above and below the centre.
            float z = Mth.sin(ang) * radius * 0.35F;
            float y = clockY + (h - 0.5F) * 3.60F;
            float s = 0.025F + h * 0.016F;
            v.rot(x, y, z, s, 0.018F, 0.050F, ang, local * 3.0F, h * 2.0F, i % 4 == 0 ? CYAN : (i % 3 == 0 ? LILAC : HONEY), Math.round(a * (0.26F + 0.50F * local)));
        }
    }

    /**
     * Draws the shaft from a 0.24 tail behind the centre to the tip, then two arrowhead lines from
     * points 0.18 radians either side at length - 0.15 back to the tip.
     */
    private static void drawClockHand(Voxels v, float angle, float clockY, float length, float width, int color, int edge, int alpha) {
        // angle is measured clockwise from the upward vertical.
        float tipX = Mth.sin(angle) * length;
        float tipY = clockY + Mth.cos(angle) * length;
        float tailX = -Mth.sin(angle) * 0.24F;
        float tailY = clockY - Mth.cos(angle) * 0.24F;
        v.glowLink(tailX, tailY, -0.13F, tipX, tipY, -0.13F, width, color, edge, alpha);
        float headLength = 0.15F;
        for (int side = -1; side <= 1; side += 2) {
            float sideAngle = angle + side * 0.18F;
            float sideX = Mth.sin(sideAngle) * (length - headLength);
            float sideY = clockY + Mth.cos(sideAngle) * (length - headLength);
            v.glowLink(sideX, sideY, -0.13F, tipX, tipY, -0.13F, width * 0.75F, color, edge, alpha);
        }
    }

    private static void drawClockGear(Voxels v, float cx, float cy, float l, float radius, int teeth, float turn, int color, int alpha) {
        // A gear with no radius, as when formation is still 0 at the start, draws nothing.
        if (radius <= 0.001F) {
            return;
        }
        // Each tooth is a rim segment plus a 0.11 outward spike at its start; a spoke on every
        // fourth tooth gives 4 spokes on a 16-tooth gear and 3 on a 12-tooth one.
        for (int i = 0; i < teeth; i++) {
            float a0 = i * TAU / teeth + turn;
            float a1 = (i + 1) * TAU / teeth + turn;
            float x0 = cx + Mth.cos(a0) * radius;
            float y0 = cy + Mth.sin(a0) * radius;
            float x1 = cx + Mth.cos(a1) * radius;
            float y1 = cy + Mth.sin(a1) * radius;
            v.lightLink(x0, y0, l, x1, y1, l, 0.022F, color, IVORY, alpha);
            float outerX = cx + Mth.cos(a0) * (radius + 0.11F);
            float outerY = cy + Mth.sin(a0) * (radius + 0.11F);
            v.glowLink(x0, y0, l, outerX, outerY, l, 0.027F, color, WHITE, alpha);
            if (i % 4 == 0) {
                v.glowLink(cx, cy, l, x0, y0, l, 0.020F, TIME_DARK, color, Math.round(alpha * 0.78F));
            }
        }
        v.glow(cx, cy, l, radius * 0.22F, color, Math.round(alpha * 0.82F));
    }

    /**
     * Each lit font cell becomes a small glow cube. Characters are 3 cells wide with a one-cell
     * gap, so the width is (digits * 4 - 1) pixels, centred on cx. Each character is used as a
     * digit index, so the number must be non-negative.
     */
    private static void drawClockNumber(Voxels v, int number, float cx, float cy, float l, float pixel, int color, int alpha) {
        String text = Integer.toString(number);
        float glyphWidth = (text.length() * 4 - 1) * pixel;
        float left = cx - glyphWidth * 0.5F;
        for (int ci = 0; ci < text.length(); ci++) {
            int glyph = text.charAt(ci) - '0';
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    // Bit (2 - col) of a row mask is column col, so the value-4 bit is the
                    // leftmost; row 0 is drawn highest, two pixels above cy.
                    if ((FONT_3X5[glyph][row] & (1 << (2 - col))) != 0) {
                        float x = left + (ci * 4 + col + 0.5F) * pixel;
                        float y = cy + (2 - row) * pixel;
                        v.glow(x, y, l, pixel * 0.42F, color, alpha);
                    }
                }
            }
        }
    }

    /**
     * One entry per digit 0..9, each five three-bit row masks read by drawClockNumber.
     */
    private static final int[][] FONT_3X5 = {
            {7, 5, 5, 5, 7},
            {2, 6, 2, 2, 7},
            {7, 1, 7, 4, 7},
            {7, 1, 7, 1, 7},
            {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7},
            {7, 4, 7, 5, 7},
            {7, 1, 2, 2, 2},
            {7, 5, 7, 5, 7},
            {7, 5, 7, 1, 7}
    };

    /**
     * Maps t onto 100 discrete ticks and returns a stepped hand angle:
     * a wind-up, an accelerating forward run, then an eased rewind.
     */
    private static float chronometerAngle(float t) {
        // Example: t = 0.555 gives tick 55 and step 112, an angle of 14 radians.
        int serverTick = Mth.clamp((int) Math.floor(t * 100.0F), 0, 99);
        return chronoVisualStep(serverTick) / 8.0F;
    }

    /**
     * Three stages over 100 ticks, in eighths of a radian. Ticks 0-19 ease from 0 to 15; ticks
     * 20-54 accelerate from 16 at u = 0 to 108 at tick 54, where u = 34/35; from tick 55 the value
     * rewinds from 112 to 32, reached at tick 93 and held to 99.
     */
    private static int chronoVisualStep(int serverTick) {
        serverTick = Mth.clamp(serverTick, 0, 99);
        if (serverTick < 20) {
            return (int) Math.floor(smooth(serverTick / 20.0F) * 16.0F);
        }
        if (serverTick < 55) {
            float u = (serverTick - 20) / 35.0F;
            return (int) Math.floor((2.0F + u * 8.0F + u * u * 4.0F) * 8.0F);
        }
        float continuous = 14.0F - smooth((serverTick - 55) / 38.0F) * 10.0F;
        return (int) Math.ceil(continuous * 8.0F - 1.0e-6);
    }

    private static void star(Voxels v, float cx, float cy, float cz, float size, int color, int alpha, int phase) {
        for (int i = 0; i < 8; i++) {
            float ang = i * TAU / 8.0F;
            float len = size * (i % 2 == 0 ? 1.0F : 0.48F);
            v.glowLink(cx, cy, cz, cx + Mth.cos(ang) * len, cy + Mth.sin(ang) * len, cz, i % 2 == 0 ? 0.018F : 0.011F, color, WHITE, alpha);
        }
        drawAstralShell(v, cx, cy, cz, size * 0.36F, Math.round(alpha * 0.7F), phase);
    }

    /**
     * Holds the render context and turns local effect coordinates into world boxes. y is added
     * straight to the centre height, while f and l are rotated onto world x and z by the facing as
     * facePlane selects. Every drawing helper ends in emit.
     */
    private static final class Voxels {
        final VertexConsumer glow;
        final VertexConsumer body;
        final Matrix4f mat;
        final Vector3f tmp;
        final float cx;
        final float cy;
        final float cz;
        /**
         * Unit facing from render.
         */
        final float dx;
        final float dz;
        final float time;
        /**
         * True for seraph and chrono; selects which local axis follows the facing.
         */
        final boolean facePlane;

        Voxels(VertexConsumer glow, VertexConsumer body, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float dx, float dz, float time, boolean facePlane) {
            this.glow = glow;
            this.body = body;
            this.mat = mat;
            this.tmp = tmp;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.dx = dx;
            this.dz = dz;
            this.time = time;
            this.facePlane = facePlane;
        }

        /**
         * Unrotated glow cube with equal half extents.
         */
        void glow(float f, float y, float l, float size, int color, int alpha) {
            emit(this.glow, f, y, l, size, size, size, 0.0F, 0.0F, 0.0F, color, alpha);
        }

        /**
         * Unrotated box on the body consumer with separate half extents.
         */
        void bodyBox(float f, float y, float l, float hf, float hy, float hl, int color, int alpha) {
            emit(this.body, f, y, l, hf, hy, hl, 0.0F, 0.0F, 0.0F, color, alpha);
        }

        /**
         * Glow box with explicit yaw, pitch and roll, which the external box emitter applies.
         */
        void rot(float f, float y, float l, float hf, float hy, float hl, float yaw, float pitch, float roll, int color, int alpha) {
            emit(this.glow, f, y, l, hf, hy, hl, yaw, pitch, roll, color, alpha);
        }

        /**
         * Body segment using one colour at both ends.
         */
        void bodyLink(float f0, float y0, float l0, float f1, float y1, float l1, float width, int color, int alpha) {
            link(this.body, f0, y0, l0, f1, y1, l1, width, color, color, alpha);
        }

        void glowLink(float f0, float y0, float l0, float f1, float y1, float l1, float width, int color, int tip, int alpha) {
            link(this.glow, f0, y0, l0, f1, y1, l1, width, color, tip, alpha);
        }

        /**
         * Two passes: a body halo 1.75 times wider at 24 percent alpha, then the glow line. With
         * alpha 200 the halo gets 48; at alpha 22 the halo rounds to 5 and emit drops it.
         */
        void lightLink(float f0, float y0, float l0, float f1, float y1, float l1, float width, int color, int tip, int alpha) {
            link(this.body, f0, y0, l0, f1, y1, l1, width * 1.75F, color, color, Math.round(alpha * 0.24F));
            link(this.glow, f0, y0, l0, f1, y1, l1, width, color, tip, alpha);
        }

        void outlineSquare(float f, float y, float l, float radius, float aroundL, int color, int alpha) {
            float cos = Mth.cos(aroundL);
            float sin = Mth.sin(aroundL);
            for (int i = 0; i < 4; i++) {
                float a0 = i * TAU / 4.0F + 0.7853982F;
                float a1 = (i + 1) * TAU / 4.0F + 0.7853982F;
                float lf0 = Mth.cos(a0) * radius;
                float ll0 = Mth.sin(a0) * radius;
                float lf1 = Mth.cos(a1) * radius;
                float ll1 = Mth.sin(a1) * radius;
                float x0 = f + lf0 * cos - ll0 * sin;
                float z0 = l + lf0 * sin + ll0 * cos;
                float x1 = f + lf1 * cos - ll1 * sin;
                float z1 = l + lf1 * sin + ll1 * cos;
                glowLink(x0, y, z0, x1, y, z1, 0.013F, color, WHITE, alpha);
            }
        }

        /**
         * Draws a segment as one box centred at its midpoint, half its length along the box's
         * vertical axis and width on the other two. The segment's world direction uses the same
         * facing rotation as emit, then yaw = atan2(x, z) and pitch = acos(dy / length) lay that
         * axis along it: a vertical segment has pitch 0, a horizontal one pi/2.
         */
        void link(VertexConsumer vc, float f0, float y0, float l0, float f1, float y1, float l1, float width, int color, int tip, int alpha) {
            float df = f1 - f0;
            float dy = y1 - y0;
            float dl = l1 - l0;
            float length = Mth.sqrt(df * df + dy * dy + dl * dl);
            // Degenerate and nearly transparent segments are skipped before any trigonometry.
            if (length < 0.001F || alpha <= 5) {
                return;
            }
            // Orient a box stretched along the segment, using the same projection as emit().
            float sx = this.facePlane ? dz * df + this.dx * dl : this.dx * df - this.dz * dl;
            float sz = this.facePlane ? -this.dx * df + this.dz * dl : this.dz * df + this.dx * dl;
            float yaw = (float) Math.atan2(sx, sz);
            // The clamp keeps rounding error from pushing the cosine past ±1, where acos returns
            // NaN.
            float pitch = (float) Math.acos(Mth.clamp(dy / length, -1.0F, 1.0F));
            emit(vc, (f0 + f1) * 0.5F, (y0 + y1) * 0.5F, (l0 + l1) * 0.5F, width, length * 0.5F, width, yaw, pitch, 0.0F, WeaponWorldVfxManager.mixRgb(color, tip, 0.30F), alpha);
        }

        /**
         * Final gate for every box: alpha of 5 or less, or any half extent of 0.0005 or less,
         * draws nothing.
         */
        void emit(VertexConsumer vc, float f, float y, float l, float hf, float hy, float hl, float yaw, float pitch, float roll, int color, int alpha) {
            if (alpha <= 5 || hf <= 0.0005F || hy <= 0.0005F || hl <= 0.0005F) {
                return;
            }
            // Map local (f, l) onto world x/z along the facing direction (dx, dz).
            float x = this.facePlane ? this.cx + this.dz * f + this.dx * l : this.cx + this.dx * f - this.dz * l;
            float z = this.facePlane ? this.cz - this.dx * f + this.dz * l : this.cz + this.dz * f + this.dx * l;
            WeaponWorldVfxManager.emitVoxelBoxRotated(vc, this.mat, this.tmp, x, this.cy + y, z, hf, hy, hl, yaw, pitch, roll, color, alpha);
        }
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, 0.5 at 0.5; most fades pass (t - start) / duration
     * through it.
     */
    private static float smooth(float v) {
        v = clamp(v);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Clamped cubic ease-out, rising fast at first: easeOut(0.5) = 0.875.
     */
    private static float easeOut(float v) {
        v = clamp(v);
        return 1.0F - (1.0F - v) * (1.0F - v) * (1.0F - v);
    }

    private static float easeIn(float v) {
        v = clamp(v);
        return v * v * v;
    }

    /**
     * Clamped cubic ease-in-out, symmetric about 0.5: easeInOut(0.25) = 0.0625 and easeInOut(0.5)
     * = 0.5.
     */
    private static float easeInOut(float v) {
        v = clamp(v);
        return v < 0.5F ? 4.0F * v * v * v : 1.0F - (float) Math.pow(-2.0F * v + 2.0F, 3.0) * 0.5F;
    }

    /**
     * Clamping here lets every easing helper take raw phase ratios that fall outside 0..1.
     */
    private static float clamp(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }

    /**
     * Repeatable value in 0..1 inclusive from a seed and an index: the index is multiplied by the
     * constant before the xor with seed, since multiplication binds tighter, then mixed by
     * xor-shifts and another multiply; the low 16 bits over 65535 can give exactly 1.0. Each
     * feature uses its own index base, such as 2100 for mote speeds and 8500 for shooting-star
     * selection.
     */
    private static float hash(int seed, int n) {
        int v = seed ^ n * 73244475;
        v ^= v >>> 16;
        v *= 73244475;
        v ^= v >>> 16;
        return (v & 65535) / 65535.0F;
    }
}
