/*
 * Draws three timed voxel spell effects, chosen by variant, from a progress value t that the
 * caller moves from 0 to 1 over the effect's life. render clamps the ground offset into the shared
 * static GROUND_Y, normalizes the facing direction and dispatches to the Grasp, Rift or Eclipse
 * renderer. Each renderer derives overlapping phase ramps from t with clamp and smooth, and
 * switches whole sections on or off with them. All geometry passes through box, rot or sky, which
 * turn facing-relative or sky-frame offsets into world positions and hand the cubes to
 * WeaponWorldVfxManager's emit helpers, with alpha first passed through opaque. Per-cast variation
 * comes only from hash over the caller's salt, so the same salt, t and other inputs always draw
 * the same picture, and integer strobe steps taken from t make the flicker change in discrete
 * jumps.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Voxel signature effects for the shadow skills: Grasp, Rift and Eclipse.
 * Everything is drawn through the WeaponWorldVfxManager voxel helpers.
 */
public final class ShadowSignatureVfx {

    /**
     * Values for render's variant argument. Any value other than RIFT or ECLIPSE, including values
     * outside this range, falls through to the Grasp effect.
     */
    public static final int GRASP = 0;
    public static final int RIFT = 1;
    public static final int ECLIPSE = 2;

    /**
     * Lowest non-zero alpha that opaque returns. A computed alpha from 11 to 207 is raised to this
     * value, so a fading piece stays nearly solid until it cuts out.
     */
    private static final int SOLID_FLOOR = 208;
    /**
     * Packed 0xRRGGBB colours passed unchanged as the rgb of each voxel. The ramp runs from the
     * near-black VOID_INK up to the near-white SPARK, and brightness tiers inside the effects pick
     * from it by hash thresholds.
     */
    private static final int VOID_INK = 0x0B0814;
    private static final int UMBRA = 0x18102C;
    private static final int PENUMBRA = 0x2C1C50;
    private static final int PURPLE = 0x4D318E;
    private static final int VIOLET = 0x7100A7;
    private static final int ORCHID = 0xA85FE0;
    private static final int PALE = 0xD9BFFF;
    private static final int SPARK = 0xF3E9FF;

    /**
     * Second palette, used by the demon skulls (the bone ramp), the rift breath (ROT, ROT_DARK),
     * the motes and flakes (ASH) and the spent rift scar (SCAR).
     */
    private static final int BONE_HI = 0xE9E3D2;
    private static final int BONE = 0xC2BAA6;
    private static final int BONE_MID = 0x8F8877;
    private static final int BONE_DARK = 0x5C5749;
    private static final int BONE_DEEP = 0x332F27;
    private static final int ROT = 0x6C7A58;
    private static final int ROT_DARK = 0x3A412F;
    private static final int ASH = 0x4A4455;
    private static final int SCAR = 0x241B33;

    /**
     * Full and quarter turns in radians, used for ring placement and the sky and hand tilts.
     */
    private static final float TAU = (float) (Math.PI * 2.0D);
    private static final float HALF_PI = (float) (Math.PI * 0.5D);
    /**
     * Height of the ground plane relative to cy, shared by all three renderers. It is not final:
     * render overwrites it on every call before dispatching, so each renderer reads the clamped
     * offset of the current call.
     */
    private static float GROUND_Y = -0.86F;

    /**
     * Grasp moves its anchor GRASP_LEAD ahead along the facing, then lays slab ribs up to
     * REACH_SPAN behind that anchor. SLAB_H is the vertical size of each slab layer.
     */
    private static final float GRASP_LEAD = 1.45F;
    private static final float SLAB_H = 0.03F;
    private static final float REACH_SPAN = 9.0F;
    /**
     * Rift puts its seal RIFT_BACK ahead of the anchor. RIFT_H sets the slit height and the seal's
     * centre height, and RIFT_W is the largest lateral half-width of the opened lens.
     */
    private static final float RIFT_BACK = 2.0F;
    private static final float RIFT_H = 2.7F;
    private static final float RIFT_W = 1.15F;
    /**
     * Eclipse dimensions: DOME_R is the radius of the wire dome and its rings, SUN_Y the height
     * the black sun rises to, and SUN_R its full disc radius.
     */
    private static final float DOME_R = 7.0F;
    private static final float SUN_Y = 22.0F;
    private static final float SUN_R = 4.6F;

    /**
     * Static-only helper; there are no instances.
     */
    private ShadowSignatureVfx() {
    }

    /**
     * Entry point called once per frame for one cast. cx, cy and cz anchor the effect, dx and dz
     * give its facing on the ground plane, alpha is the base alpha before the phase envelopes, and
     * salt seeds every hash so one cast keeps a stable layout across frames. tmp is scratch that
     * is passed through to the emit helpers.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dx, float dz, int variant, int alpha,
                              int salt, float groundOffset) {
        // Nothing is drawn outside the open interval 0 < t < 1, or when the base alpha is 4 or
        // less, which every renderer would also reject after its own envelope.
        if (t <= 0.0F || t >= 1.0F || alpha <= 4) return;
        // Clamps the caller's ground offset to the range -4 to 0.10 before any renderer reads it.
        // For example, -10 becomes -4 and 0.5 becomes 0.10.
        GROUND_Y = Mth.clamp(groundOffset, -4.0F, 0.10F);
        // Normalizes the facing to unit length so forward and lateral offsets in box and rot are
        // in world units. For example, (3, 4) becomes (0.6, 0.8). A near-zero vector falls back to
        // facing +z instead of dividing by zero.
        float len = Mth.sqrt(dx * dx + dz * dz);
        if (len < 0.001F) {
            dx = 0.0F;
            dz = 1.0F;
        } else {
            dx /= len;
            dz /= len;
        }
        // Dispatch by variant. The final else catches GRASP and any unknown value.
        if (variant == RIFT) {
            renderRift(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        } else if (variant == ECLIPSE) {
            renderEclipse(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        } else {
            renderGrasp(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        }
    }

    // ===== Shadow Grasp: advancing dark floor slab + spectral hand =====

    private static void renderGrasp(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float cx, float cy, float cz, float t, float dx, float dz,
                                    int alpha, int salt) {
        // Grasp timeline. The alpha envelope fades in over the first 0.035 of t and out over the
        // last 0.07; at t = 0.0175 smooth(0.5) = 0.5 gives half alpha, and t = 0.965 gives half
        // again. A result of 4 or less skips the whole frame.
        int a = Math.round(alpha * smooth(t / 0.035F) * (1.0F - smooth((t - 0.93F) / 0.07F)));
        if (a <= 4) return;
        // Moves the anchor ahead along the facing. All slab, spine, blade and hand offsets below
        // are negative forward distances, so they are laid out behind this lead point.
        cx += dx * GRASP_LEAD;
        cz += dz * GRASP_LEAD;

        // Back-to-back phases over t: cast 0–0.13 spreads the slab, spine 0.13–0.27 (linear),
        // reveal 0.27–0.45, grip 0.45–0.58, pull 0.58–0.82 and dismiss 0.82–0.94. Each ramp is 0
        // before its window and 1 after it.
        float cast = smooth(t / 0.13F);
        float spine = clamp((t - 0.13F) / 0.14F);
        float reveal = smooth((t - 0.27F) / 0.18F);
        float grip = smooth((t - 0.45F) / 0.13F);
        float pull = smooth((t - 0.58F) / 0.24F);
        float dismiss = smooth((t - 0.82F) / 0.12F);
        // Integer flicker step that changes 24 times over the effect; it is fed to hash so the
        // jitter jumps rather than drifting smoothly.
        int strobe = (int) (t * 24.0F);

        // Forward offset of the hand's wrist. It starts at -0.54 behind the lead point and moves
        // to -6.30 when pull reaches 1, dragging the hand back along the slab.
        float handF = -0.53999996F - 5.7599998F * pull;
        // The slab is cut into 34 ribs spaced evenly across REACH_SPAN, each about 0.265 apart.
        // Only ribs between the retreating back edge and the growing front edge are drawn.
        int ribs = 34;
        float front = cast * REACH_SPAN;
        float back = pull * REACH_SPAN * 0.58F;
        for (int i = 0; i < ribs; i++) {
            // The rib centre sits at u * 9. At cast = 0.5, front = 4.5, so ribs 0 to 16 (17 ribs)
            // pass the test below and rib 17 at about 4.63 is skipped.
            float u = (i + 0.5F) / ribs;
            float dist = u * REACH_SPAN;
            // back grows with pull up to 0.58 of the span (5.22 units), eating the slab from the
            // near end while the hand is dragged back over it.
            if (dist > front || dist < back) continue;
            float h1 = hash(salt + 11, i * 37);
            float h2 = hash(salt + 12, i * 53);
            // Ribs widen with distance and get a hashed jitter. For example, u = 0.5 with h1 = 0.5
            // gives 0.22 + 0.37 + 0.08 = 0.67 before the edge taper.
            float w = 0.22F + 0.74F * u + 0.16F * h1;
            // Tapers ribs within 0.9 of the leading edge: a rib right at the front keeps 30% of
            // its width, and one 0.45 behind it keeps 65%.
            float edge = clamp((front - dist) / 0.9F);
            w *= 0.3F + 0.7F * edge;
            // Fades ribs over 1.1 units past the back edge. Ribs whose faded alpha is 6 or less
            // are skipped before any box is built.
            float fade = clamp((dist - back) / 1.1F);
            float av = a * (0.8F + 0.2F * h2) * fade;
            if (av <= 6.0F) continue;

            // Three stacked layers per rib, each slightly higher, narrower and darker: a wide
            // PURPLE base, a UMBRA middle at 76% width and a VOID_INK top at 46%.
            box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, GROUND_Y,
                    0.145F, SLAB_H, w, PURPLE, opaque(av * 0.55F));
            box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, GROUND_Y + 0.012F,
                    0.140F, SLAB_H, w * 0.76F, UMBRA, opaque(av * 0.85F));
            box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, GROUND_Y + 0.022F,
                    0.135F, SLAB_H, w * 0.46F, VOID_INK, opaque(av));

            // Every third rib gets a PENUMBRA side shard just outside the rib. Ribs 0, 6, 12 and
            // so on put it on the positive lateral side and ribs 3, 9, 15 on the negative side.
            if (i % 3 == 0) {
                float sp = (0.14F + 0.4F * hash(salt + 13, i * 71)) * (0.4F + 0.6F * u);
                int side = (i % 6 == 0) ? 1 : -1;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist,
                        side * (w + sp * 0.5F), GROUND_Y + 0.006F,
                        0.075F, SLAB_H, sp * 0.5F, PENUMBRA, opaque(av * 0.7F));
            }
        }

        // Bright lip on the slab's leading edge while it is still spreading.
        if (cast > 0.02F && cast < 0.999F) {
            // Seven ORCHID bars form a chevron at the leading edge. The centre bar (k = 3) sits at
            // the tip with size 0.26, and the outer bars (k = 0 or 6) sit 0.39 to the side, 0.351
            // nearer the anchor, with size 0.10.
            float tipF = -front;
            for (int k = 0; k < 7; k++) {
                float off = (k - 3) * 0.13F;
                float hh = 0.10F + 0.16F * (1.0F - Math.abs(k - 3) / 3.0F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, tipF + Math.abs(off) * 0.9F, off,
                        GROUND_Y + 0.034F, 0.090F, SLAB_H, hh, ORCHID, opaque(a * 0.9F));
            }
        }

        // Spectral spine: a curved ridge of darkness grows out of the ground.
        if (spine > 0.01F) {
            // The spine is transient. Each of 11 vertices rises and sinks on a sine of its own
            // local ramp, and once spine reaches 1 every local is 1, so sin(pi) gives a rise near
            // zero that the skip below removes. The ridge is therefore only seen while t is
            // between 0.13 and 0.27.
            int verts = 11;
            for (int i = 0; i < verts; i++) {
                float u = (i + 0.5F) / verts;
                float dist = u * REACH_SPAN * 0.92F;
                if (dist < pull * REACH_SPAN * 0.58F) continue;
                // Near vertices start first, because local subtracts u * 0.55. At spine = 0.5 a
                // vertex with u = 0.5 has local = 0.5, so it is at full rise: 0.30 + 0.34 * 0.5 =
                // 0.47.
                float local = clamp((spine - u * 0.55F) / 0.45F);
                float rise = Mth.sin(local * Mth.PI) * (0.30F + 0.34F * (1.0F - u));
                if (rise < 0.01F) continue;
                float av = a * (0.55F + 0.45F * local);
                float yy = GROUND_Y + rise;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, yy,
                        0.085F, rise * 0.52F, 0.115F, UMBRA, opaque(av));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, yy + rise * 0.50F,
                        0.055F, 0.070F, 0.075F, PURPLE, opaque(av));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, 0.0F, yy + rise * 0.72F,
                        0.030F, 0.055F, 0.030F, ORCHID, opaque(av * 0.95F));
                for (int s = -1; s <= 1; s += 2) {
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist,
                            s * 0.145F, yy + rise * 0.18F, 0.040F, 0.038F, 0.085F,
                            PENUMBRA, opaque(av * 0.8F));
                }
            }
        }

        // Dark blades rise behind the hand while it is pulled back.
        if (pull > 0.01F) {
            // Nine blades trail the hand at 0.55 to 3.75 units behind the wrist. Any blade that
            // would sit in front of -0.2 or beyond the slab span is dropped.
            int blades = 9;
            for (int i = 0; i < blades; i++) {
                float u = (i + 0.5F) / blades;
                // For example, at pull = 0.3 the wrist is at -2.268, so the middle blade (u = 0.5)
                // sits at -2.268 - 0.55 - 1.6 = -4.418.
                float dist = handF - 0.55F - u * 3.2F;
                if (dist > -0.2F || dist < -REACH_SPAN) continue;
                // Each blade rises and falls with sin(local * pi), with near blades first. At pull
                // = 0.3 the middle blade has local 0.3 and life about 0.81, and by pull = 1 every
                // blade's local is 1, so its life returns to zero.
                float local = clamp((pull - u * 0.42F) / 0.30F);
                if (local <= 0.01F) continue;
                float life = Mth.sin(local * Mth.PI);
                float hgt = (0.55F + 0.85F * hash(salt + 21, i * 29)) * life;
                if (hgt < 0.04F) continue;
                int side = i % 2 == 0 ? 1 : -1;
                // Even blades go to the positive side and odd blades to the negative, with a
                // hashed spread and an outward lean that follows their life.
                float lat = side * (0.30F + 0.55F * hash(salt + 22, i * 31));
                float lean = side * (0.42F * life);
                float av = a * (0.6F + 0.4F * life);
                // Each blade has three rotated layers: a VOID_INK core, a PURPLE inner blade and a
                // small ORCHID tip near the top. All are yawed to line up with the facing.
                rot(vc, mat, tmp, cx, cy, cz, dx, dz, dist, lat, GROUND_Y + hgt * 0.5F,
                        0.055F, hgt * 0.5F, 0.165F, -(float) Math.atan2(dz, dx), 0.0F, lean,
                        VOID_INK, opaque(av));
                rot(vc, mat, tmp, cx, cy, cz, dx, dz, dist, lat, GROUND_Y + hgt * 0.62F,
                        0.038F, hgt * 0.4F, 0.105F, -(float) Math.atan2(dz, dx), 0.0F, lean,
                        PURPLE, opaque(av * 0.9F));
                rot(vc, mat, tmp, cx, cy, cz, dx, dz, dist, lat, GROUND_Y + hgt * 0.92F,
                        0.026F, hgt * 0.16F, 0.055F, -(float) Math.atan2(dz, dx), 0.0F, lean,
                        ORCHID, opaque(av));
            }
        }

        // The spectral hand: `reveal` raises it from the ground, `grip` closes
        // the fingers around a violet core, `pull` drags it back along the slab
        // and `dismiss` lays it down again.
        if (reveal > 0.001F) {
            // up is 1 while the hand stands and falls back to 0 during dismiss. lie then tips it
            // from 0 (upright) to a quarter turn (flat on the ground).
            float up = reveal * (1.0F - dismiss);
            float lie = (1.0F - up) * HALF_PI;
            // The grip loosens by at most 55% while the hand is dismissed, so a fully gripped hand
            // keeps 45% of its curl when it lies down.
            float grip2 = grip * (1.0F - dismiss * 0.55F);
            // The hand's alpha can exceed the envelope alpha: with a = 200, up = 1 and grip = 1 it
            // reaches 270, so it is capped at 255 before being passed on.
            float handA = a * (0.35F + 0.65F * up + 0.35F * grip);
            drawSpectralHand(vc, mat, tmp, cx, cy, cz, dx, dz, handF, 0.0F, GROUND_Y,
                    lie, grip2, reveal, 2.45F, Math.min(255.0F, handA), salt, strobe);
        }

        // Motes rising off the slab.
        int motes = 26;
        // 26 motes, each with its own birth time between t = 0 and 0.55 and a lifetime of 0.45 in
        // t. For example, h1 = 0.5 is born at 0.275 and is visible until 0.725.
        for (int i = 0; i < motes; i++) {
            float h1 = hash(salt + 31, i * 41);
            float h2 = hash(salt + 32, i * 43);
            float h3 = hash(salt + 33, i * 47);
            float born = h1 * 0.55F;
            float age = (t - born) / 0.45F;
            if (age <= 0.0F || age >= 1.0F) continue;
            float dist = 0.3F + h2 * (REACH_SPAN - 0.8F);
            // A mote only appears over slab that the cast has already reached. Its lateral spread
            // and rise speed grow with its distance and its h1.
            if (dist > cast * REACH_SPAN) continue;
            float lat = (h3 - 0.5F) * (0.5F + dist / REACH_SPAN * 1.3F);
            float yy = GROUND_Y + 0.06F + age * (0.8F + 1.5F * h1);
            float s = 0.03F * (1.0F - age * 0.55F);
            // The colour tier comes from h3: above 0.72 ORCHID, above 0.38 PURPLE, otherwise ASH.
            int rgb = h3 > 0.72F ? ORCHID : (h3 > 0.38F ? PURPLE : ASH);
            box(vc, mat, tmp, cx, cy, cz, dx, dz, -dist, lat, yy, s, s, s,
                    rgb, opaque(a * (1.0F - age) * 0.85F));
        }
    }

    /**
     * Builds the hand from about 60 rotated voxels in a local frame anchored at the wrist
     * (handPiece maps it to the world). lie tips the whole hand toward the ground, grip curls the
     * fingers and thumb shut, flex drives a one-off claw flex while the hand emerges, and scale
     * sizes every offset and extent.
     */
    private static void drawSpectralHand(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                         float cx, float cy, float cz, float dx, float dz,
                                         float wristF, float wristL, float wristY,
                                         float lie, float grip, float flex,
                                         float scale, float alpha, int salt, int strobe) {
        // Skips the whole hand when it is nearly invisible; handPiece repeats the same check per
        // piece.
        if (alpha <= 1.0F) return;
        // The base yaw and the cosine and sine of lie are computed once and shared by every
        // handPiece call below, so all pieces tip together.
        float base = -(float) Math.atan2(dz, dx);
        float cl = Mth.cos(lie);
        float sl = Mth.sin(lie);

        // Wrist: five tapered voxels.
        for (int i = 0; i < 5; i++) {
            // The wrist tapers downward from h = -0.30 at width 0.17 to h = -0.92 at width 0.145.
            // Its colour runs UMBRA, then PENUMBRA, then VOID_INK, and alpha drops by up to 10%.
            float u = i / 4.0F;
            float hgt = -0.30F - u * 0.62F;
            float w = 0.17F - u * 0.025F;
            handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                    lie, cl, sl, scale, 0.0F, 0.0F, hgt, 0.105F, 0.110F, w,
                    0.0F, i == 0 ? UMBRA : (i < 3 ? PENUMBRA : VOID_INK),
                    alpha * (1.0F - u * 0.10F));
        }
        // Two thin PURPLE strips run down the front of the wrist at lateral ±0.11.
        for (int s = -1; s <= 1; s += 2) {
            handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                    lie, cl, sl, scale, 0.055F, s * 0.11F, -0.56F, 0.022F, 0.30F, 0.022F,
                    0.0F, PURPLE, alpha * 0.85F);
        }

        // Palm and compact knuckles.
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, 0.0F, -0.10F + 0.0F, 0.115F, 0.100F, 0.185F,
                0.0F, UMBRA, alpha);
        // The palm is a stack of boxes centred near h = 0.13, with PURPLE side plates at lateral
        // ±0.275. The VIOLET bar at h = 0.375 marks the knuckle line that the finger chains start
        // from.
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, 0.0F, -0.10F, 0.125F, 0.035F, 0.200F,
                0.0F, PURPLE, alpha * 0.8F);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, 0.0F, 0.13F, 0.115F, 0.235F, 0.265F,
                0.0F, VOID_INK, alpha);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, -0.085F, 0.0F, 0.13F, 0.040F, 0.225F, 0.255F,
                0.0F, UMBRA, alpha);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.098F, 0.0F, 0.13F, 0.035F, 0.215F, 0.245F,
                0.0F, PENUMBRA, alpha);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, 0.275F, 0.13F, 0.120F, 0.230F, 0.028F,
                0.0F, PURPLE, alpha * 0.90F);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, -0.275F, 0.13F, 0.120F, 0.230F, 0.028F,
                0.0F, PURPLE, alpha * 0.90F);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.0F, 0.0F, 0.375F, 0.118F, 0.028F, 0.268F,
                0.0F, VIOLET, alpha * 0.90F);

        // A pulsing violet core in the palm that grows as the grip closes.
        float pulse = 0.85F + 0.3F * hash(salt + strobe * 7, 3);
        // The palm core brightens and grows with grip. Its size goes from 0.055 to 0.14, times a
        // pulse between 0.85 and 1.15 that is re-rolled each strobe step; a PALE inner cube at 55%
        // size sits slightly further forward in depth.
        float emberA = alpha * (0.25F + 0.75F * grip);
        float es = (0.055F + 0.085F * grip) * pulse;
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.075F, 0.0F, 0.15F, es, es, es,
                0.0F, VIOLET, emberA);
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, 0.090F, 0.0F, 0.15F, es * 0.55F, es * 0.55F, es * 0.55F,
                0.0F, PALE, emberA);

        // Per-finger tables indexed 0 to 3: lateral position from +0.195 to -0.195, relative
        // length (the second finger is longest), and a splay angle that fans the outer fingers
        // out.
        float[] fingerLat = {0.195F, 0.065F, -0.065F, -0.195F};
        float[] fingerLen = {0.90F, 1.0F, 0.94F, 0.74F};
        float[] fingerSpread = {0.22F, 0.07F, -0.07F, -0.20F};
        for (int fdx = 0; fdx < 4; fdx++) {
            float L = fingerLen[fdx];
            // Each finger has three segments at 42%, 33% and 25% of its length. The longest finger
            // (L = 1) gets 0.42, 0.33 and 0.25, and radii shrink toward the tip.
            float[] seg = {L * 0.42F, L * 0.33F, L * 0.25F};
            float[] rad = {0.072F, 0.062F, 0.050F};
            // Fingers close one after another, each 0.07 of grip behind the last. At grip = 0.5
            // finger 0 has curled 0.625 and finger 3 only 0.3625.
            float seq = clamp((grip - fdx * 0.07F) / 0.80F);
            // Rest curl plus a claw flex staggered per finger as the hand
            // emerges, and a small tremor that fades as the grip closes.
            float[] restCurl = {0.19F, 0.13F, 0.21F, 0.33F};
            // The claw flex is staggered by 0.13 of flex per finger and follows a sine, so it
            // peaks mid-ramp and returns to zero. At flex = 0.5 finger 0 has already finished
            // (emerge 1, claw 0) while finger 3 is at emerge 0.25, near 71% of its peak.
            float emerge = clamp((flex - fdx * 0.13F) / 0.44F);
            float claw = Mth.sin(emerge * Mth.PI) * (0.30F + 0.52F * hash(salt + 90, fdx * 31));
            // A per-strobe tremor of up to ±0.055 radians that shrinks to 20% as the finger
            // closes, so a gripped hand stays mostly still.
            float tremor = (hash(salt + 91 + fdx * 7, strobe) - 0.5F) * 0.11F * (1.0F - seq * 0.8F);
            float idle = restCurl[fdx] + claw + tremor;
            // Joint bends grow toward the tip; a fully gripped finger with no idle curl adds 1.05,
            // then 1.30, then 1.45 radians at its three joints. The idle term is weighted 0.55, 1
            // and 1.30 in the same way.
            float[] bend = {seq * 1.05F + idle * 0.55F,
                    seq * 1.30F + idle,
                    seq * 1.45F + idle * 1.30F};
            // The finger chain starts at the knuckle line (h = 0.375) with zero depth, and ang is
            // measured from +h toward +u.
            float fx = 0.0F;
            float fy = 0.375F;
            // Starting angle: a slight backward tilt of -0.16 plus the finger's splay, which
            // widens while the claw flex is active.
            float ang = -0.16F + fingerSpread[fdx] * (0.30F + 0.55F * claw);
            for (int p = 0; p < 3; p++) {
                // Angles add up along the chain, so each segment's direction includes all earlier
                // bends. A segment's centre sits half its length past the current joint; with ang
                // = 0 it is straight up at fy + half.
                ang += bend[p];
                float half = seg[p] * 0.5F;
                float sf = Mth.sin(ang) * half;
                float sy = Mth.cos(ang) * half;
                float pf = fx + sf;
                float pyy = fy + sy;
                // Segment colours darken toward the tip: UMBRA, then PENUMBRA, then VOID_INK.
                int body = p == 0 ? UMBRA : (p == 1 ? PENUMBRA : VOID_INK);
                handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                        lie, cl, sl, scale, pf, fingerLat[fdx], pyy,
                        rad[p], half, rad[p], ang, body, alpha);
                // A thin violet keel along the outer side of each segment.
                handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                        lie, cl, sl, scale, pf, fingerLat[fdx] + (fdx < 2 ? 1 : -1) * (rad[p] + 0.014F), pyy,
                        rad[p] * 0.55F, half * 0.92F, 0.013F, ang, PURPLE, alpha * 0.85F);
                // Moves the joint a full segment length along ang, so the next segment starts
                // where this one ends.
                fx += Mth.sin(ang) * seg[p];
                fy += Mth.cos(ang) * seg[p];
                // Joint knobs go only between segments, after the first and second; the tip gets
                // the claw pieces below instead.
                if (p < 2) {
                    handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                            lie, cl, sl, scale, fx, fingerLat[fdx], fy,
                            rad[p] * 0.95F, rad[p] * 0.8F, rad[p] * 0.95F, ang, PENUMBRA, alpha * 0.95F);
                }
            }
            // Claw tip: an ORCHID spike 0.055 past the end of the last segment and a smaller PALE
            // point at 0.105, both aimed along the final angle.
            handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                    lie, cl, sl, scale, fx + Mth.sin(ang) * 0.055F, fingerLat[fdx], fy + Mth.cos(ang) * 0.055F,
                    0.028F, 0.065F, 0.028F, ang, ORCHID, alpha);
            handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                    lie, cl, sl, scale, fx + Mth.sin(ang) * 0.105F, fingerLat[fdx], fy + Mth.cos(ang) * 0.105F,
                    0.016F, 0.040F, 0.016F, ang, PALE, alpha);
        }

        // The thumb closes faster than the fingers, reaching full curl at grip 0.85.
        float thumbSeq = clamp(grip / 0.85F);
        float[] seg = {0.30F, 0.24F};
        float[] rad = {0.082F, 0.068F};
        // A sideways pry that rises and falls once during the first 55% of flex, peaking at 0.40
        // radians.
        float pry = Mth.sin(clamp(flex / 0.55F) * Mth.PI) * 0.40F;
        float thumbShake = (hash(salt + 97, strobe + 5) - 0.5F) * 0.09F * (1.0F - thumbSeq * 0.8F);
        float fx = 0.055F;
        float fy = 0.020F;
        // The thumb angle opens to 0.95 radians with no grip and closes to 0.25 at full grip, plus
        // the pry and up to ±0.045 of shake.
        float ang = 0.95F - thumbSeq * 0.70F + pry + thumbShake;
        float lat = 0.255F;
        // The thumb chain advances in height and lateral position (lateral at 78% of the segment);
        // its depth keeps the starting fx, with only a small per-segment offset.
        for (int p = 0; p < 2; p++) {
            float half = seg[p] * 0.5F;
            float pf = fx + Mth.sin(ang) * half * 0.35F;
            float pyy = fy + Mth.cos(ang) * half;
            float plat = lat + Mth.sin(ang) * half * 0.78F;
            handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                    lie, cl, sl, scale, pf, plat, pyy, rad[p], half, rad[p],
                    ang * 0.35F, p == 0 ? UMBRA : VOID_INK, alpha);
            fy += Mth.cos(ang) * seg[p];
            lat += Mth.sin(ang) * seg[p] * 0.78F;
            // Each thumb joint turns by 0.55 radians when open and 1.10 when fully gripped.
            ang += 0.55F + thumbSeq * 0.55F;
        }
        // The ORCHID thumbnail sits at the end of the chain.
        handPiece(vc, mat, tmp, cx, cy, cz, dx, dz, base, wristF, wristL, wristY,
                lie, cl, sl, scale, fx, lat, fy, 0.026F, 0.058F, 0.026F, 0.0F, ORCHID, alpha);
    }

    /**
     * Maps one voxel from hand space to the facing-relative frame. The local point (u, h) is
     * rotated by lie in the vertical plane that contains the facing, scaled by scale and offset
     * from the wrist, and the voxel is rolled by lie plus the piece's own localRoll.
     */
    private static void handPiece(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float base, float wristF, float wristL, float wristY,
                                  float lie, float cl, float sl, float scale,
                                  float u, float v, float h, float hu, float hh, float hv,
                                  float localRoll, int rgb, float alpha) {
        // Pieces whose alpha is 1 or less are skipped, for example finger glows while their scaled
        // alpha is tiny.
        if (alpha <= 1.0F) return;
        // Local hand space: +h runs from the wrist toward the fingertips, u is
        // depth and v lateral.  `lie` tips the hand from upright toward the
        // ground.
        float f = wristF - (u * cl + h * sl) * scale;
        // With lie = 0, f = wristF - u*scale and y = wristY + h*scale, so the hand stands with the
        // fingers up. With lie = pi/2, f = wristF - h*scale and y = wristY - u*scale, so the
        // fingers point backward along the ground. Example: scale 2.45 puts the knuckle line (h =
        // 0.375) 0.919 above the wrist when upright.
        float y = wristY + (h * cl - u * sl) * scale;
        // The lateral offset is mirrored (wristL - v), and the yaw is turned by half a turn from
        // the facing so the local axes of the boxes match the mirrored layout.
        rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                f, wristL - v * scale, y, hu * scale, hh * scale, hv * scale,
                base + (float) Math.PI, 0.0F, -(lie + localRoll), rgb, opaque(alpha));
    }

    // ===== Void Rift: seal snaps open, exhales a skull salvo, then closes =====

    private static void renderRift(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t, float dx, float dz,
                                   int alpha, int salt) {
        // Rift timeline. The envelope fades in over the first 0.03 of t and out over the last
        // 0.06, and a frame whose faded alpha is 4 or less draws nothing.
        int a = Math.round(alpha * smooth(t / 0.030F) * (1.0F - smooth((t - 0.94F) / 0.06F)));
        if (a <= 4) return;
        // The seal is placed 2 units ahead and the facing is then reversed, so from here on
        // positive forward offsets point from the seal back toward the original anchor. The skull
        // and breath come out in that direction.
        cx += dx * RIFT_BACK;
        cz += dz * RIFT_BACK;
        dx = -dx;
        dz = -dz;

        // Phases over t: crack 0–0.07, open 0.07–0.20, skull 0.20–0.38, breath 0.38–0.55 (linear),
        // inhale 0.55–0.74 (linear), shut 0.74–0.85 and scarT 0.85–1 (linear).
        float crack = smooth(t / 0.070F);
        float open = smooth((t - 0.070F) / 0.130F);
        float skull = smooth((t - 0.200F) / 0.180F);
        float breath = clamp((t - 0.380F) / 0.170F);
        float inhale = clamp((t - 0.550F) / 0.190F);
        float shut = smooth((t - 0.740F) / 0.110F);
        float scarT = clamp((t - 0.850F) / 0.150F);
        // Flicker step that changes 28 times over the effect.
        int strobe = (int) (t * 28.0F);

        // The slit: a dark lens filled in column by column.
        float lensH = RIFT_H * (0.35F + 0.65F * crack) * (1.0F - 0.25F * shut);
        // Lens half-height grows from 0.945 to 2.7 as the seal cracks and shrinks to 2.025 once
        // shut. The half-width opens to 1.15 and closes back to zero as shut reaches 1.
        float lensW = RIFT_W * open * (1.0F - shut);
        // The slit's centre height is 2.484 above the ground plane, so the full-height lens just
        // clears it.
        float midY = RIFT_H * 0.92F + GROUND_Y;
        if (lensH > 0.05F) {
            // The lens is filled with 26 vertical columns. Columns are only drawn once the lens is
            // wider than 0.02; before that only the rim and studs show.
            int steps = 26;
            if (lensW > 0.02F) {
                for (int i = 0; i < steps; i++) {
                    float u = (i + 0.5F) / steps;
                    // s spans -0.96 to 0.96 and prof = sqrt(1 - s²) gives an elliptical outline.
                    // The outer column (s = -0.9615) gets prof 0.275, so at lensH 2.7 its
                    // half-height is 0.741.
                    float s = (u - 0.5F) * 2.0F;
                    float prof = Mth.sqrt(Math.max(0.0F, 1.0F - s * s));
                    float lat = s * lensW;
                    float hgt = lensH * prof;
                    // Columns shorter than 0.04 are skipped. The column width is 1.25 times the
                    // spacing, so neighbours overlap and leave no gaps.
                    if (hgt < 0.040F) continue;
                    // Each column jitters vertically by up to ±0.0225, re-rolled every strobe
                    // step.
                    float jig = (hash(salt + strobe * 13, i * 37) - 0.5F) * 0.045F;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, midY + jig,
                            0.055F, hgt, lensW / steps * 1.25F, VOID_INK, opaque(a));
                    // Every other column gets a PENUMBRA vein of hashed length and hashed height
                    // inside the column, placed slightly toward the skull side.
                    if (i % 2 == 0) {
                        float vh = hgt * (0.25F + 0.45F * hash(salt + 41, i * 53));
                        float vy = midY + (hash(salt + 42, i * 59) - 0.5F) * hgt;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.012F, lat, vy,
                                0.040F, vh, lensW / steps * 0.80F, PENUMBRA, opaque(a * 0.75F));
                    }
                }
            }
            // Glowing rim.
            for (int i = 0; i <= steps; i++) {
                // 27 rim points include both ends (s = -1 and 1), where prof is 0, so the upper
                // and lower rims meet at the slit's centre height.
                float u = i / (float) steps;
                float s = (u - 0.5F) * 2.0F;
                float prof = Mth.sqrt(Math.max(0.0F, 1.0F - s * s));
                // Before the lens opens, the rim uses a 0.02 minimum width, so it shows as a thin
                // glowing vertical line.
                float lat = s * Math.max(lensW, 0.02F);
                float hgt = lensH * prof;
                float flick = 0.72F + 0.28F * hash(salt + strobe * 17, i * 29);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    float yy = midY + sgn * hgt;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, lat, yy,
                            0.062F, 0.040F, 0.052F, VIOLET, opaque(a * flick));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.030F, lat, yy,
                            0.026F, 0.024F, 0.030F, ORCHID, opaque(a * flick));
                }
            }
            // PALE studs mark the lens's left and right corners, just outside its width.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, sgn * (lensW + 0.03F),
                        midY, 0.055F, 0.075F, 0.055F, PALE, opaque(a));
            }
            // A bright SPARK seam runs down the slit centre while the lens opens; it fades with (1
            // - open) and stops at open 0.85.
            if (open < 0.85F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.035F, 0.0F, midY,
                        0.030F, lensH * 1.02F, 0.022F, SPARK, opaque(a * (1.0F - open)));
            }
        }

        // The main skull with crown, temples, eye sockets, snout, teeth and a
        // hinged jaw.  `vigor` scales it up as it emerges from the seal.
        if (skull > 0.01F && shut < 0.92F) {
            // The skull grows as skull ramps up and shrinks back into the seal during inhale, to
            // 8% of its emergence at inhale 1. It is hidden once shut passes 0.92.
            float emerge = skull * (1.0F - inhale * 0.92F);
            // At full emergence the skull scale is 1.47 and it has moved 1.55 out of the seal; at
            // zero emergence it is 0.42 in scale at 0.10 out.
            float vigor = 0.42F + 1.05F * emerge;
            float adv = 0.10F + 1.45F * emerge;
            // The skull sways by ±0.30 radians, with the sway phase offset by salt, and starts
            // turned 0.90 radians aside before it has fully emerged.
            float yaw = Mth.sin(t * 3.4F + salt * 0.37F) * 0.30F + (1.0F - emerge) * 0.90F;
            float bob = Mth.sin(t * 7.1F) * 0.065F * emerge;
            // The jaw opens with breath, up to 0.55 at full breath, and closes again as inhale
            // rises.
            float jaw = breath * (1.0F - inhale) * 0.55F;
            drawDemonSkull(vc, mat, tmp, cx, cy, cz, dx, dz, adv, 0.0F, midY + bob,
                    yaw, vigor, jaw, a * (0.35F + 0.65F * emerge), salt, strobe, true);
        }

        // Breath: a cloud of voxel puffs pushed out in front of the skull, then
        // three smaller skulls fly out along it.
        if (breath > 0.01F && inhale < 0.85F) {
            // 54 breath puffs born across the first 0.72 of breath, each living 0.42 of it. For
            // example, h1 = 0.5 is born at breath 0.36 and expires at 0.78.
            int puffs = 54;
            for (int i = 0; i < puffs; i++) {
                float h1 = hash(salt + 51, i * 37);
                float h2 = hash(salt + 52, i * 41);
                float h3 = hash(salt + 53, i * 43);
                float born = h1 * 0.72F;
                float age = (breath - born) / 0.42F;
                if (age <= 0.0F || age >= 1.0F) continue;
                // An aging puff moves from 0.9 to 5.5 ahead of the 1.1 base offset, widens into a
                // ring up to 1.05 across and sinks by 0.5.
                float reach = 0.9F + age * 4.6F;
                float spread = 0.10F + age * 0.95F;
                float ang = h2 * TAU;
                float rr = spread * (0.25F + 0.75F * h3);
                float s = (0.075F + 0.075F * h2) * (1.0F - age * 0.40F);
                // Colour comes from h3: above 0.78 ROT, above 0.44 ROT_DARK, otherwise UMBRA.
                // Alpha also falls with inhale, which fades out any puffs still in flight when
                // breath ends.
                int rgb = h3 > 0.78F ? ROT : (h3 > 0.44F ? ROT_DARK : UMBRA);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 1.1F + reach,
                        Mth.cos(ang) * rr, midY - 0.35F + Mth.sin(ang) * rr - age * 0.50F,
                        s, s, s, rgb, opaque(a * (1.0F - age) * (1.0F - inhale)));
            }
            // Three small skulls launch at breath 0.12, 0.29 and 0.46 and live 0.70 of breath.
            // Each gets its own salt offset, so its eyes and cracks flicker out of step with the
            // others.
            for (int k = 0; k < 3; k++) {
                float born = 0.12F + k * 0.17F;
                float age = (breath - born) / 0.70F;
                if (age <= 0.0F || age >= 1.0F) continue;
                // The skulls fan out at -0.42, 0 and +0.42 radians, drifting sideways as they move
                // forward. They spin by up to 2.6 radians, bob on a sine, sink as they age, and
                // their scale drops from 0.30 to 0.195.
                float ang = (k - 1) * 0.42F;
                float adv = 1.30F + age * 5.4F;
                drawDemonSkull(vc, mat, tmp, cx, cy, cz, dx, dz, adv,
                        Mth.sin(ang) * adv * 0.35F,
                        midY - 0.25F - age * 0.90F + Mth.sin(age * 9.0F + k) * 0.18F,
                        ang + age * 2.6F, 0.30F * (1.0F - age * 0.35F), 0.42F,
                        a * (1.0F - age) * 0.85F, salt + k * 701, strobe, false);
            }
        }

        // Suction: streaks are drawn back toward the seal.
        if (inhale > 0.01F && shut < 0.95F) {
            // 22 streaks born across the first 0.45 of inhale, each living 0.55 of it, drawn only
            // until shut passes 0.95.
            int streaks = 22;
            for (int i = 0; i < streaks; i++) {
                float h1 = hash(salt + 61, i * 37);
                float h2 = hash(salt + 62, i * 41);
                float h3 = hash(salt + 63, i * 43);
                float born = h1 * 0.45F;
                float age = (inhale - born) / 0.55F;
                if (age <= 0.0F || age >= 1.0F) continue;
                float ang = h2 * TAU;
                // The streak's far end moves in from 7.8 toward the seal as it ages; the near end
                // trails 1.4 to 3.6 behind and never comes closer than 0.25.
                float far = 7.8F * (1.0F - age);
                float near = Math.max(0.25F, far - (1.4F + 2.2F * h3));
                // Streak height starts up to ±1.7 around the slit's centre height and closes to
                // 40% of that by the end.
                float yy = midY + (h3 - 0.5F) * 3.4F * (1.0F - age * 0.6F);
                int segs = 7;
                for (int s = 0; s < segs; s++) {
                    float u = (s + 0.5F) / segs;
                    // Each of seven segments is placed radially along ang in the ground plane;
                    // ORCHID at the near end, PURPLE in the middle, UMBRA at the far end.
                    float d = near + (far - near) * u;
                    float ss = 0.055F * (1.0F - u * 0.55F);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * d, Mth.sin(ang) * d,
                            yy + (yy - midY) * u * 0.25F, ss * 1.8F, ss, ss * 1.8F,
                            u < 0.3F ? ORCHID : (u < 0.7F ? PURPLE : UMBRA),
                            opaque(a * (1.0F - age) * 0.90F));
                }
            }
        }

        // Closing seal: a ground ring that spreads outward and flattens.
        if (shut > 0.02F) {
            // The closing ring grows to a 6.4 radius. Its 40 posts shrink from 0.60 to 0.14 tall
            // and fade as shut reaches 1.
            float r = shut * 6.4F;
            int n = 40;
            float thin = 1.0F - shut;
            for (int i = 0; i < n; i++) {
                float ang = i * TAU / n + salt * 0.013F;
                // A five-lobed wobble of ±10% that moves with t makes the ring ripple. It starts
                // at a salt-dependent angle.
                float wob = 1.0F + 0.10F * Mth.sin(ang * 5.0F + t * 9.0F);
                float rr = r * wob;
                float hgt = 0.14F + 0.46F * thin;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, GROUND_Y + hgt * 0.5F,
                        0.085F, hgt * 0.5F, 0.085F, i % 3 == 0 ? ORCHID : PURPLE,
                        opaque(a * thin));
                if (i % 2 == 0) {
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * rr * 0.86F, Mth.sin(ang) * rr * 0.86F, GROUND_Y + 0.020F,
                            0.10F, 0.030F, 0.10F, UMBRA, opaque(a * thin * 0.85F));
                }
            }
        }

        // Spent scar: the slit crumbles into falling ash.
        if (scarT > 0.01F) {
            // 24 ash flakes start spread 1.7 times the rift height around the slit's centre height
            // and fall with scarT squared, accelerating by 1.6 to 3.8 units, while they shrink and
            // fade.
            int flakes = 24;
            for (int i = 0; i < flakes; i++) {
                float h1 = hash(salt + 71, i * 37);
                float h2 = hash(salt + 72, i * 41);
                float yy = midY + (h1 - 0.5F) * RIFT_H * 1.7F;
                float drop = scarT * scarT * (1.6F + 2.2F * h2);
                float s = 0.045F * (1.0F - scarT * 0.60F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        (h2 - 0.5F) * 0.22F, (h1 - 0.5F) * 0.30F, yy - drop,
                        s, s * 1.6F, s, h2 > 0.6F ? SCAR : ASH, opaque(a * (1.0F - scarT)));
            }
            // The remaining scar line shrinks from the full rift height to 0.405 at scarT 1, so it
            // stays above the 0.08 cutoff until the effect ends.
            float sh = RIFT_H * (1.0F - scarT * 0.85F);
            if (sh > 0.08F) {
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 0.0F, 0.0F, midY,
                        0.035F, sh, 0.030F, SCAR, opaque(a * (1.0F - scarT * 0.5F)));
            }
        }
    }

    /**
     * Builds a horned skull in its own frame: lf is forward, ll lateral and ly up, all multiplied
     * by scale, with the origin at (atF, atL, atY) in the facing frame and the whole head turned
     * by yaw. full adds the extra detail (eye drips, nostril glow, tooth rows, horn bands, lower
     * horns and cracks) that the small breath skulls leave out.
     */
    private static void drawDemonSkull(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float cx, float cy, float cz, float dx, float dz,
                                       float atF, float atL, float atY, float yaw, float scale,
                                       float jaw, float alpha, int salt, int strobe, boolean full) {
        // Nothing is drawn when the skull is nearly invisible or too small.
        if (alpha <= 1.0F || scale <= 0.01F) return;
        // Eye and crack glow between 0.68 and 1, re-rolled each strobe step and tied to salt, so
        // each skull flickers on its own.
        float glow = 0.68F + 0.32F * hash(salt + strobe * 13, 5);

        // Stacked crown plates, back of the head and a ridge along the top.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.080F, 0.000F, 0.615F, 0.300F, 0.050F, 0.255F, BONE_HI, alpha);
        // The crown plates narrow upward, from about 0.40 wide near ly 0.14 to 0.30 at ly 0.615,
        // and shift slightly back. They use lighter bone higher up and darker bone below.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.070F, 0.000F, 0.500F, 0.350F, 0.075F, 0.320F, BONE_HI, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.060F, 0.000F, 0.335F, 0.390F, 0.100F, 0.375F, BONE, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.050F, 0.000F, 0.140F, 0.400F, 0.105F, 0.395F, BONE, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.070F, 0.000F, -0.040F, 0.370F, 0.090F, 0.355F, BONE_MID, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.120F, 0.000F, -0.185F, 0.300F, 0.075F, 0.290F, BONE_MID, alpha);
        // Two dark plates close the back of the head at lf about -0.45.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.440F, 0.000F, 0.200F, 0.070F, 0.280F, 0.300F, BONE_DARK, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                -0.460F, 0.000F, -0.030F, 0.055F, 0.090F, 0.150F, BONE_DEEP, alpha);
        // Five rolled spikes form a ridge running from lf 0.10 back to -0.36. They grow taller
        // (0.045 to 0.13) and lean further back (roll -0.25 to -0.45) toward the rear.
        for (int i = 0; i < 5; i++) {
            float u = i / 4.0F;
            float lf = 0.100F - u * 0.460F;
            float hgt = 0.045F + u * 0.085F;
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    lf, 0.000F, 0.650F + u * 0.030F + hgt, 0.040F, hgt, 0.038F,
                    -0.25F - u * 0.20F, i % 2 == 0 ? BONE_HI : BONE, alpha);
        }

        // Temple plates on both sides, with a deeper and thinner layer just outside each one.
        for (int s = -1; s <= 1; s += 2) {
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    -0.160F, s * 0.355F, 0.250F, 0.150F, 0.130F, 0.055F, BONE_DARK, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    -0.160F, s * 0.390F, 0.250F, 0.120F, 0.100F, 0.030F, BONE_DEEP, alpha * 0.90F);
        }

        // Rolled plates around the front of the face.
        for (int s = -1; s <= 1; s += 2) {
            // Three rolled plates per side frame the upper face: cheek, outer brow and a thin brow
            // shelf.
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.215F, s * 0.215F, 0.300F, 0.075F, 0.150F, 0.115F, 0.62F, BONE_HI, alpha);
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.195F, s * 0.335F, 0.345F, 0.065F, 0.130F, 0.070F, 0.48F, BONE, alpha);
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.230F, s * 0.255F, 0.395F, 0.055F, 0.028F, 0.135F, 0.58F, BONE_HI, alpha);
        }

        // Bridge between the eyes, then the glowing eye sockets.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.225F, 0.000F, 0.330F, 0.080F, 0.090F, 0.085F, BONE_HI, alpha);
        // Each eye socket is layered from the back forward: a VOID_INK pit, then VIOLET, ORCHID,
        // PALE and SPARK. Each glow layer is thinner and sits further forward (lf 0.215 to 0.320),
        // so the brightest point is in front.
        for (int s = -1; s <= 1; s += 2) {
            float ol = s * 0.235F;
            float oy = 0.200F;
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.215F, ol, oy, 0.075F, 0.105F, 0.098F, VOID_INK, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.272F, ol, oy, 0.030F, 0.082F, 0.076F, VIOLET, alpha * glow);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.294F, ol, oy, 0.022F, 0.058F, 0.052F, ORCHID, alpha * glow);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.310F, ol, oy, 0.018F, 0.054F, 0.013F, PALE, alpha * glow);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.320F, ol, oy, 0.012F, 0.030F, 0.008F, SPARK, alpha * glow);

            // Brow, lower rim and the two side walls of the socket.
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.296F, ol, 0.328F, 0.050F, 0.032F, 0.132F, BONE_MID, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.296F, ol, 0.078F, 0.050F, 0.030F, 0.132F, BONE_HI, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.296F, ol + s * 0.112F, oy, 0.050F, 0.112F, 0.030F, BONE_MID, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.296F, ol - s * 0.108F, oy, 0.050F, 0.112F, 0.028F, BONE, alpha);

            // Three drips per eye, stepping 0.055 lower and slightly outward, with dimming alpha
            // (85%, 63%, 41% of the glow).
            if (full) {
                // Glowing drips below the eye, only on the full skull.
                for (int k = 0; k < 3; k++) {
                    skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                            0.300F, s * (0.225F + k * 0.010F), 0.060F - k * 0.055F,
                            0.016F, 0.030F, 0.016F, k == 0 ? ORCHID : PURPLE,
                            alpha * glow * (0.85F - k * 0.22F));
                }
            }
        }

        // Stepped snout.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.330F, 0.000F, 0.085F, 0.095F, 0.090F, 0.165F, BONE, alpha);
        // The snout steps forward from lf 0.33 to 0.61, getting smaller and darker toward the tip.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.440F, 0.000F, 0.075F, 0.090F, 0.088F, 0.155F, BONE, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.540F, 0.000F, 0.065F, 0.075F, 0.085F, 0.145F, BONE_MID, alpha);
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.610F, 0.000F, 0.020F, 0.055F, 0.070F, 0.115F, BONE_MID, alpha);

        // Ridge along the snout, then the nostrils.
        for (int i = 0; i < 4; i++) {
            // Four rolled ridge pieces run down the snout from ly 0.255 to 0.10, getting slightly
            // narrower.
            float u = i / 3.0F;
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.330F + u * 0.280F, 0.000F, 0.255F - u * 0.155F,
                    0.055F, 0.026F, 0.050F - u * 0.016F,
                    0.42F, BONE_HI, alpha);
        }
        // Each nostril is a dark recess with a deeper ink core; the full skull adds a dim PURPLE
        // glow inside.
        for (int s = -1; s <= 1; s += 2) {
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.600F, s * 0.062F, 0.095F, 0.045F, 0.050F, 0.042F, BONE_DEEP, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.625F, s * 0.062F, 0.095F, 0.030F, 0.036F, 0.028F, VOID_INK, alpha);
            if (full) {
                skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        0.632F, s * 0.062F, 0.095F, 0.020F, 0.022F, 0.018F, PURPLE,
                        alpha * glow * 0.75F);
            }
        }

        // Zygomatic arches and a compact mandible base.
        for (int s = -1; s <= 1; s += 2) {
            // Cheek arches roll slightly downward toward the front, with a mandible-base block
            // behind each one.
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.270F, s * 0.325F, 0.015F, 0.145F, 0.055F, 0.075F,
                    -0.22F, BONE_HI, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.120F, s * 0.350F, -0.020F, 0.110F, 0.065F, 0.060F, BONE_MID, alpha);
        }
        // Upper palate.
        skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                0.400F, 0.000F, -0.075F, 0.195F, 0.055F, 0.185F, BONE, alpha);

        // Upper fangs and, on the full skull, the upper tooth row.
        for (int s = -1; s <= 1; s += 2) {
            // Upper fangs at lateral ±0.145 are stacked from three pieces that hang down from ly
            // -0.125. Each piece is centred half its length below the last edge, so the centres
            // land at -0.1625, -0.23 and -0.2825.
            float[] tl = {0.075F, 0.060F, 0.045F};
            float[] tr = {0.040F, 0.030F, 0.018F};
            float hh = -0.125F;
            for (int p = 0; p < 3; p++) {
                hh -= tl[p] * 0.5F;
                skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        0.470F + p * 0.012F, s * 0.145F, hh,
                        tr[p], tl[p] * 0.5F, tr[p], -0.10F,
                        p == 1 ? BONE : BONE_HI, alpha);
                hh -= tl[p] * 0.5F;
            }
        }
        if (full) {
            // Nine upper teeth are spaced 0.072 apart. Teeth at ±0.144 fall within 0.02 of the
            // fangs and are skipped, and the rest shorten outward from 0.068 at the centre to
            // about 0.051 at the outer edge.
            for (int i = 0; i < 9; i++) {
                float lat = (i - 4) * 0.072F;
                if (Math.abs(Math.abs(lat) - 0.145F) < 0.02F) continue;
                float len = 0.048F + 0.020F * (1.0F - Math.abs(lat) * 3.0F);
                if (len < 0.022F) {
                    len = 0.022F;
                }
                skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        0.430F, lat, -0.135F - len * 0.5F,
                        0.042F, len * 0.5F, 0.030F, i % 2 == 0 ? BONE_HI : BONE, alpha);
            }
        }

        // Lower jaw: every piece rotates about the same hinge point by `j`.
        float j = jaw * 0.78F;
        // Hinge for the lower jaw. Every jawPiece below uses the same pivot and angle j (78% of
        // the jaw opening), so the jaw moves as one rigid part.
        float pivF = -0.140F;
        float pivH = -0.175F;
        // The jaw floor, its underside, the chin and a dark chin notch; the sides and teeth follow
        // per side.
        jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                pivF, pivH, j, 0.280F, 0.000F, -0.115F, 0.30F, 0.055F, 0.270F, BONE, alpha);
        jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                pivF, pivH, j, 0.280F, 0.000F, -0.185F, 0.28F, 0.030F, 0.245F, BONE_MID, alpha);
        jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                pivF, pivH, j, 0.520F, 0.000F, -0.150F, 0.060F, 0.080F, 0.195F, BONE_HI, alpha);
        jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                pivF, pivH, j, 0.545F, 0.000F, -0.150F, 0.040F, 0.060F, 0.022F, BONE_DARK, alpha);
        for (int s = -1; s <= 1; s += 2) {
            jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    pivF, pivH, j, 0.250F, s * 0.255F, -0.125F, 0.27F, 0.050F, 0.040F,
                    BONE_MID, alpha);

            // Ramus and hinge knob, then three stacked lower fangs.
            jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    pivF, pivH, j, -0.060F, s * 0.240F, -0.030F, 0.050F, 0.110F, 0.045F,
                    BONE_DARK, alpha);
            jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    pivF, pivH, j, -0.130F, s * 0.235F, 0.075F, 0.045F, 0.045F, 0.050F,
                    BONE_HI, alpha);
            // Lower fangs mirror the upper ones but stack upward from ly -0.060, with centres at
            // -0.025, 0.0375 and 0.085 before the jaw rotation.
            float[] tl = {0.070F, 0.055F, 0.040F};
            float[] tr = {0.038F, 0.028F, 0.017F};
            float hh = -0.060F;
            for (int p = 0; p < 3; p++) {
                hh += tl[p] * 0.5F;
                jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        pivF, pivH, j, 0.455F + p * 0.010F, s * 0.150F, hh,
                        tr[p], tl[p] * 0.5F, tr[p],
                        p == 1 ? BONE : BONE_HI, alpha);
                hh += tl[p] * 0.5F;
            }
        }
        if (full) {
            // Eight lower teeth spaced 0.074 apart on the jaw, at a fixed length of 0.044. Any
            // tooth whose lateral position falls within 0.025 of 0.148 from the centre is skipped.
            for (int i = 0; i < 8; i++) {
                float lat = (i - 3.5F) * 0.074F;
                if (Math.abs(Math.abs(lat) - 0.148F) < 0.025F) continue;
                float len = 0.044F;
                jawPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        pivF, pivH, j, 0.420F, lat, -0.065F + len * 0.5F,
                        0.040F, len * 0.5F, 0.028F, i % 2 == 0 ? BONE_HI : BONE, alpha);
            }
        }
        // Once the jaw is open past 0.04, layered mouth glows fill the gap. Each grows lower and
        // taller with jaw, and the inner PURPLE, VIOLET and ORCHID layers brighten as it opens.
        if (jaw > 0.04F) {
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.270F, 0.000F, -0.185F - jaw * 0.165F, 0.175F, 0.075F + jaw * 0.155F,
                    0.195F, VOID_INK, alpha);
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.140F, 0.000F, -0.185F - jaw * 0.150F, 0.090F, 0.055F + jaw * 0.120F,
                    0.125F, PURPLE, alpha * (0.3F + 0.7F * jaw));
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.085F, 0.000F, -0.185F - jaw * 0.140F, 0.055F, 0.038F + jaw * 0.085F,
                    0.080F, VIOLET, alpha * (0.25F + 0.75F * jaw));
            skullPiece(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    0.040F, 0.000F, -0.185F - jaw * 0.130F, 0.035F, 0.026F + jaw * 0.055F,
                    0.050F, ORCHID, alpha * jaw);
        }

        // Paired demon horns built from short segments that turn further at
        // each joint, so each side curls back.
        for (int s = -1; s <= 1; s += 2) {
            // Each horn is a chain of six segments rooted at lf -0.05, ly 0.52 and lateral ±0.30.
            // It starts leaning forward at -0.62 radians and turns by the values in turn at each
            // joint.
            float f0 = -0.050F;
            float h0 = 0.520F;
            float lat = s * 0.300F;
            float ang = -0.62F;
            // The segments thin from 0.26 to 0.15 long and from 0.098 to 0.028 in radius. The
            // turns add up to 2.76 radians, so the final direction is about 2.14 radians: past
            // vertical, curling back and down.
            float[] seg = {0.260F, 0.250F, 0.240F, 0.220F, 0.190F, 0.150F};
            float[] rad = {0.098F, 0.088F, 0.076F, 0.062F, 0.046F, 0.028F};
            float[] turn = {0.46F, 0.52F, 0.56F, 0.60F, 0.62F, 0.0F};
            for (int p = 0; p < 6; p++) {
                float half = seg[p] * 0.5F;
                // The segment centre is half a segment along the current direction. Forward uses
                // -sin, so a negative ang leans the horn toward the face.
                float pf = f0 - Mth.sin(ang) * half;
                float ph = h0 + Mth.cos(ang) * half;
                // Each later segment moves a further 0.022 outward, so the horns splay away from
                // the head as they curl.
                float plat = lat + s * p * 0.022F;
                int rgb = p == 0 ? UMBRA : (p == 1 ? PENUMBRA : (p < 4 ? PURPLE : VIOLET));
                skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        pf, plat, ph, rad[p], half, rad[p], ang, rgb, alpha);
                if (full && p < 5) {
                    // A thin band rings the base of each horn segment.
                    skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                            f0 - Mth.sin(ang) * 0.020F, plat, h0 + Mth.cos(ang) * 0.020F,
                            rad[p] * 1.22F, 0.018F, rad[p] * 1.22F,
                            ang, p < 2 ? PENUMBRA : ORCHID, alpha * 0.92F);
                }
                // Moves the joint to the end of the segment, then turns for the next one; the last
                // turn is zero.
                f0 -= Mth.sin(ang) * seg[p];
                h0 += Mth.cos(ang) * seg[p];
                ang += turn[p];
            }
            // Pale needle tip.
            skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                    f0 - Mth.sin(ang) * 0.045F, lat + s * 0.132F, h0 + Mth.cos(ang) * 0.045F,
                    0.020F, 0.048F, 0.020F, ang, PALE, alpha);
            // The small lower horns start near the cheek at lf 0.08, ly 0.095, with three segments
            // starting at 1.15 radians and turning 0.30 at each joint.
            if (full) {
                // Smaller lower horn on each side.
                float gf = 0.080F;
                float gh = 0.095F;
                float ga = 1.15F;
                for (int p = 0; p < 3; p++) {
                    float hl = 0.085F - p * 0.018F;
                    float rr = 0.040F - p * 0.010F;
                    float pf = gf - Mth.sin(ga) * hl * 0.5F;
                    float ph = gh + Mth.cos(ga) * hl * 0.5F;
                    skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                            pf, s * 0.355F, ph, rr, hl * 0.5F, rr, ga,
                            p == 2 ? ORCHID : PURPLE, alpha);
                    gf -= Mth.sin(ga) * hl;
                    gh += Mth.cos(ga) * hl;
                    ga += 0.30F;
                }
            }
        }

        // Glowing cracks, only on the full skull.
        if (full) {
            // Crack table: each row is {lf, ll, ly, size along the crack} in skull space. Even
            // rows roll one way (0.60) and odd rows the other (-0.50).
            float[][] cracks = {
                    {-0.100F, 0.290F, 0.520F, 0.085F},
                    {-0.230F, -0.330F, 0.400F, 0.070F},
                    {0.060F, 0.370F, 0.230F, 0.060F},
                    {-0.300F, 0.180F, 0.090F, 0.055F},
                    {0.180F, -0.390F, 0.130F, 0.050F},
                    {-0.180F, -0.250F, 0.560F, 0.065F}
            };
            for (int i = 0; i < cracks.length; i++) {
                float[] c = cracks[i];
                // Each crack pulses independently between 55% and 100% alpha per strobe step. A
                // PALE core at 62% length sits inside its VIOLET outline.
                float puls = 0.55F + 0.45F * hash(salt + i * 17, strobe + i);
                skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        c[0], c[1], c[2], 0.020F, c[3], 0.020F,
                        i % 2 == 0 ? 0.60F : -0.50F, VIOLET, alpha * puls);
                skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                        c[0], c[1], c[2], 0.012F, c[3] * 0.62F, 0.012F,
                        i % 2 == 0 ? 0.60F : -0.50F, PALE, alpha * puls * 0.9F);
            }
        }
    }

    /**
     * Shorthand for skullPieceRoll with no roll.
     */
    private static void skullPiece(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float dx, float dz,
                                   float atF, float atL, float atY, float yaw, float scale,
                                   float lf, float ll, float ly,
                                   float hf, float hy, float hl, int rgb, float alpha) {
        skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                lf, ll, ly, hf, hy, hl, 0.0F, rgb, alpha);
    }

    /**
     * Rotates the local offset (lf, ll) by the skull yaw in the ground plane, scales it and adds
     * it to the skull origin; the height is only scaled. The box yaw combines the skull yaw with
     * the facing angle so each piece turns with the head.
     */
    private static void skullPieceRoll(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                       float cx, float cy, float cz, float dx, float dz,
                                       float atF, float atL, float atY, float yaw, float scale,
                                       float lf, float ll, float ly,
                                       float hf, float hy, float hl, float roll, int rgb, float alpha) {
        if (alpha <= 1.0F) return;
        float c = Mth.cos(yaw);
        float s = Mth.sin(yaw);
        float boxYaw = -(yaw + (float) Math.atan2(dz, dx));
        rot(vc, mat, tmp, cx, cy, cz, dx, dz,
                atF + (lf * c - ll * s) * scale,
                atL + (lf * s + ll * c) * scale,
                atY + ly * scale,
                hf * scale, hy * scale, hl * scale,
                boxYaw, 0.0F, roll, rgb, opaque(alpha));
    }

    /**
     * Rotates a jaw point about the hinge (pivF, pivH) by j in the forward/up plane, then draws it
     * rolled by the same j. Example with j = 0.3: a point at (0.52, -0.15) has offsets (0.66,
     * 0.025) from the hinge and moves to about (0.483, 0.044). With j = 0 every piece stays where
     * it was defined.
     */
    private static void jawPiece(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float cx, float cy, float cz, float dx, float dz,
                                 float atF, float atL, float atY, float yaw, float scale,
                                 float pivF, float pivH, float j,
                                 float lf, float ll, float ly,
                                 float hf, float hy, float hl, int rgb, float alpha) {
        float rf = lf - pivF;
        float rh = ly - pivH;
        float c = Mth.cos(j);
        float s = Mth.sin(j);
        float nf = pivF + rf * c - rh * s;
        float nh = pivH + rf * s + rh * c;
        skullPieceRoll(vc, mat, tmp, cx, cy, cz, dx, dz, atF, atL, atY, yaw, scale,
                nf, ll, nh, hf, hy, hl, j, rgb, alpha);
    }

    // ===== Eclipse: a black sun rises under a closing dome =====

    private static void renderEclipse(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                      float cx, float cy, float cz, float t, float dx, float dz,
                                      int alpha, int salt) {
        // Eclipse timeline. The envelope fades in over the first 0.04 of t and out over the last
        // 0.05.
        int a = Math.round(alpha * smooth(t / 0.040F) * (1.0F - smooth((t - 0.95F) / 0.05F)));
        if (a <= 4) return;

        // Phases over t: rise 0–0.11, corona 0.11–0.24, veil 0.24–0.42, night 0.42–0.62 (linear),
        // diamond 0.62–0.74 (linear), claw 0.74–0.88 (linear) and lift 0.88–1.
        float rise = smooth(t / 0.11F);
        float corona = smooth((t - 0.11F) / 0.13F);
        float veil = smooth((t - 0.24F) / 0.18F);
        float night = clamp((t - 0.42F) / 0.20F);
        float diamond = clamp((t - 0.62F) / 0.12F);
        float claw = clamp((t - 0.74F) / 0.14F);
        float lift = smooth((t - 0.88F) / 0.12F);
        // Flicker step that changes 22 times over the effect.
        int strobe = (int) (t * 22.0F);

        // The sun climbs from the ground plane to SUN_Y as it rises, then sinks 3 units during
        // lift. With rise 1, it is at 22 until lift starts and at 19 when lift reaches 1.
        float sunY = GROUND_Y + (SUN_Y - GROUND_Y) * rise - lift * 3.0F;
        // The disc radius grows from 1.38 to 4.6 as it rises and shrinks to 2.07 by the end of
        // lift.
        float sunR = SUN_R * (0.30F + 0.70F * rise) * (1.0F - lift * 0.55F);

        // Sky basis from the sun toward the origin: the horizontal direction,
        // the elevation as sine/cosine, and the box yaw/pitch that face it.
        float sunWy = cy + sunY;
        // Vector from the sun's position (cx, cy + sunY, cz) to the coordinate origin. The disc
        // and everything drawn with sky faces along it.
        float vcx = -cx;
        float vcy = -sunWy;
        float vcz = -cz;
        float horiz = Mth.sqrt(vcx * vcx + vcz * vcz);
        float hx;
        float hz;
        // When the sun is almost straight above or below the origin, the horizontal direction is
        // undefined, so the facing is used instead.
        if (horiz < 0.05F) {
            hx = dx;
            hz = dz;
        } else {
            hx = vcx / horiz;
            hz = vcz / horiz;
        }
        float vlen = Mth.sqrt(vcx * vcx + vcy * vcy + vcz * vcz);
        // Sine of the elevation, clamped to ±0.985 so the cosine (uh) never reaches zero; a
        // near-zero vector gives a flat elevation.
        float uy = vlen < 0.05F ? 0.0F : Mth.clamp(vcy / vlen, -0.985F, 0.985F);
        float uh = Mth.sqrt(Math.max(0.02F, 1.0F - uy * uy));
        // Shared basis read by sky: the horizontal unit direction (0–1), the elevation sine and
        // cosine (2–3), and the box yaw and pitch (4–5) that turn every sky voxel toward the
        // origin.
        float[] skyFrame = {
                hx,                                      // 0-1: horizontal direction toward the origin
                hz,
                uy,                                      // 2-3: sine/cosine of the elevation
                uh,
                (float) Math.atan2(hz, -hx),             // 4: box yaw
                (float) Math.atan2(uy, -uh)              // 5: box pitch
        };

        // Sparse, deterministic night stars.
        if (rise > 0.02F) {
            // 54 stars at fixed hashed positions, between 17 and 28 units out and at least 6 above
            // the ground plane. They fade in with rise and out with lift.
            int stars = 54;
            for (int i = 0; i < stars; i++) {
                float h1 = hash(salt + 301, i * 29);
                float h2 = hash(salt + 302, i * 31);
                float h3 = hash(salt + 303, i * 37);
                float ang = h1 * TAU;
                float phi = 0.18F + h2 * 1.05F;
                float dist = 17.0F + 11.0F * h3;
                float yy = GROUND_Y + 6.0F + Mth.cos(phi) * dist * 0.95F;
                if (yy < GROUND_Y + 4.0F) continue;
                // Each star twinkles between 45% and 100% of its size and alpha, re-rolled per
                // strobe step.
                float twinkle = 0.45F + 0.55F * hash(salt + i, strobe + i * 3);
                float s = (0.040F + 0.055F * h3) * twinkle;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * Mth.sin(phi) * dist,
                        Mth.sin(ang) * Mth.sin(phi) * dist,
                        yy, s, s, s,
                        h3 > 0.78F ? SPARK : (h3 > 0.45F ? PALE : ORCHID),
                        opaque(a * rise * (1.0F - lift) * twinkle * 0.9F));
            }
        }

        // Ink sun and its flickering violet limb.
        if (sunR > 0.05F) {
            // The disc is filled with 25 rows across its height. Each row is a box whose length is
            // the chord at that height, so the stack forms a filled circle.
            int rows = 25;
            for (int r = 0; r < rows; r++) {
                float v = (r + 0.5F) / rows;
                float sy = (v - 0.5F) * 2.0F;
                // The middle row (sy = 0) spans the full radius, and the outer row (sy = -0.96)
                // spans 0.28 of it. Rows shorter than 0.03 are skipped.
                float halfChord = Mth.sqrt(Math.max(0.0F, 1.0F - sy * sy)) * sunR;
                if (halfChord < 0.030F) continue;
                float uu = sy * sunR;
                sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, 0.0F, uu, 0.0F, 0.075F,
                        sunR / rows * 1.15F, halfChord, VOID_INK, opaque(a));
                // A VIOLET and a thinner ORCHID limb voxel sit at both ends of every row, so the
                // rim follows the disc outline. The ORCHID one sits slightly nearer the viewer,
                // and each flickers per row, side and strobe step.
                for (int sg = -1; sg <= 1; sg += 2) {
                    float flick = 0.74F + 0.26F * hash(salt + strobe * 9, r * 31 + sg);
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, sg * halfChord,
                            uu, 0.010F, 0.070F, sunR / rows * 1.05F, 0.075F,
                            VIOLET, opaque(a * flick));
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, sg * halfChord,
                            uu, 0.055F, 0.030F, sunR / rows * 0.80F, 0.040F,
                            ORCHID, opaque(a * flick));
                }
            }

            // Top and bottom caps of the limb.
            for (int sg = -1; sg <= 1; sg += 2) {
                // The row loop leaves small gaps at the very top and bottom of the circle, so
                // single VIOLET caps fill those two points.
                sky(vc, mat, tmp, cx, sunWy, cz, skyFrame,
                        0.0F, sg * sunR, 0.010F, 0.070F, 0.075F, 0.19F, VIOLET, opaque(a));
            }
            // Four shells of flickering motes inside the disc, each turning at
            // its own rate.
            int shells = 4;
            // Four rings of motes inside the disc, at 0.22, 0.43, 0.65 and 0.87 of the radius,
            // holding 11, 16, 21 and 26 motes. Outer rings turn faster, and each is pushed toward
            // the viewer by 62% of the sphere depth at that radius.
            for (int sh = 1; sh <= shells; sh++) {
                float rr = sunR * (sh / 4.6F);
                float depth = Mth.sqrt(Math.max(0.0F, sunR * sunR - rr * rr)) * 0.62F;
                int n = 6 + sh * 5;
                for (int i = 0; i < n; i++) {
                    float aa = i * TAU / n + t * (0.50F + 0.22F * sh) + sh * 1.1F;
                    float gl = hash(salt + 330 + sh, i * 17 + strobe);
                    // About a third of the motes drop out each strobe step, depending on the hash
                    // value, which gives the disc a crawling sparkle.
                    if (gl < 0.30F) continue;
                    float ss = 0.045F + 0.045F * gl;
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, Mth.cos(aa) * rr,
                            Mth.sin(aa) * rr, depth, ss, ss, ss,
                            gl > 0.78F ? ORCHID : (gl > 0.52F ? VIOLET : PURPLE),
                            opaque(a * (0.45F + 0.55F * gl)));
                }
            }

            // A tilted violet ring around the sun; the part behind the disc is hidden.
            float ringTilt = 0.95F + 0.22F * Mth.sin(t * 1.7F);
            // The ring rocks its tilt between about 0.73 and 1.17 radians and breathes its radius
            // between 1.3 and 1.4 times the disc radius.
            float ct = Mth.cos(ringTilt);
            float st = Mth.sin(ringTilt);
            int ringN = 54;
            float ringR = sunR * (1.30F + 0.10F * Mth.sin(t * 2.3F));
            for (int i = 0; i < ringN; i++) {
                float aa = i * TAU / ringN + t * 1.15F;
                float rr = Mth.cos(aa) * ringR;
                float uu = Mth.sin(aa) * ringR * ct;
                float dd = Mth.sin(aa) * ringR * st;
                // Ring points behind the disc (negative depth) that fall inside the disc outline
                // are not drawn, so the disc hides them. The back half that shows is smaller,
                // PURPLE and at 70% alpha.
                if (dd < 0.0F && rr * rr + uu * uu < sunR * sunR) continue;
                float ss = 0.055F + 0.030F * (dd > 0.0F ? 1.0F : 0.0F);
                int rgb = dd > 0.0F ? ((i % 4 == 0) ? PALE : ORCHID) : PURPLE;
                sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, rr, uu, dd, ss, ss, ss,
                        rgb, opaque(a * corona * (dd > 0.0F ? 1.0F : 0.7F)));
            }
        }

        // Corona: flickering filaments around the limb and three looping
        // prominences.
        if (corona > 0.01F) {
            // 48 filaments, one per 7.5 degrees around the limb. Each has hashed length (0.70 to
            // 3.3 units at full corona), breathing speed and phase, and shrinks during lift.
            int fil = 48;
            for (int i = 0; i < fil; i++) {
                float ang = i * TAU / fil;
                float h1 = hash(salt + 81, i * 37);
                float h2 = hash(salt + 82, i * 41);
                // breathe swings between 0.10 and 1.0 at 5 to 11 radians per unit of t, so the
                // filaments pulse out of step with each other.
                float breathe = 0.55F + 0.45F * Mth.sin(t * (5.0F + 6.0F * h1) + h2 * TAU);
                float len = (0.70F + 2.6F * h1) * corona * breathe * (1.0F - lift * 0.8F);
                if (len < 0.06F) continue;
                int segs = 6;
                float h3 = hash(salt + 83, i * 43);
                // A hashed depth tilt bends each filament toward or away from the viewer, growing
                // toward its tip.
                float tilt = (h3 - 0.5F) * 1.9F;
                for (int sg = 0; sg < segs; sg++) {
                    float u = (sg + 0.5F) / segs;
                    float d = sunR + len * u;
                    // The sideways shear grows with u squared, so filaments curl more toward their
                    // tips. Segment colours cool from PALE at the base to PURPLE at the tip.
                    float shear = u * u * 0.30F * (h2 - 0.5F) * 2.0F;
                    float aa = ang + shear;
                    float ss = (0.095F - 0.060F * u) * (0.80F + 0.40F * h2);
                    int rgb = u < 0.25F ? PALE : (u < 0.55F ? ORCHID : (u < 0.80F ? VIOLET : PURPLE));
                    // Curving filaments: push the tips along the local observer axis.
                    float dep = tilt * len * u;
                    // Segments bent behind the disc and still within 2% of its radius would be
                    // covered by the disc, so they are skipped.
                    if (dep < 0.0F && d < sunR * 1.02F) continue;
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, Mth.cos(aa) * d,
                            Mth.sin(aa) * d, dep, ss * 0.9F, ss, ss,
                            rgb, opaque(a * corona * (1.0F - u * 0.35F)));
                }
            }
            // Three looping prominences spaced a third of a turn apart, drifting slowly around the
            // disc. Each appears 0.12 of corona after the one before and fades during lift.
            for (int k = 0; k < 3; k++) {
                float base = k * 2.0943952F + salt * 0.0013F + t * 0.25F;
                // life reaches 1 at corona 0.714 for the first loop and 0.954 for the third.
                float life = clamp((corona - k * 0.12F) * 1.4F) * (1.0F - lift);
                if (life < 0.02F) continue;
                int n = 14;
                float lean = (hash(salt + 86, k * 97) - 0.35F) * 2.4F;
                for (int i = 0; i < n; i++) {
                    float u = (i + 0.5F) / n;
                    float arc = Mth.sin(u * Mth.PI);
                    // Each loop arches from the limb out to 1.95 times the radius and back over
                    // 1.25 radians, and is thickest and brightest at its peak. Its hashed lean
                    // pushes the peak toward or away from the viewer.
                    float d = sunR * (1.0F + 0.95F * arc);
                    float aa = base + (u - 0.5F) * 1.25F;
                    float ss = (0.140F - 0.085F * u) * arc + 0.030F;
                    float dep = lean * sunR * 0.60F * arc;
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, Mth.cos(aa) * d,
                            Mth.sin(aa) * d, dep, ss * 0.8F, ss, ss,
                            u < 0.3F ? PALE : (u < 0.7F ? ORCHID : VIOLET),
                            opaque(a * life * (0.55F + 0.45F * arc)));
                }
            }
        }

        // Descending shafts from the sun and a spiral down to the ground.
        if (veil > 0.01F) {
            // Nine spokes of voxels run from the sun down to just above the ground, fanning out
            // from 0.8 times the disc radius to 6.44. They turn slowly with t.
            int shafts = 9;
            float reach = veil * (1.0F - lift * 0.85F);
            for (int k = 0; k < shafts; k++) {
                float ang = k * TAU / shafts + t * 0.18F;
                float h1 = hash(salt + 211, k * 53);
                int n = 16;
                for (int i = 0; i < n; i++) {
                    float u = (i + 0.5F) / n;
                    // reach grows with veil, so the spokes extend downward from the sun, and it
                    // shrinks during lift so they pull back up.
                    if (u > reach) break;
                    // About a fifth of the voxels drop out at a time; the pattern changes every
                    // three strobe steps because of the integer division.
                    if (hash(salt + k * 7, i * 3 + strobe / 3) < 0.22F) continue;
                    float yy = sunY - (sunY - (GROUND_Y + 0.25F)) * u;
                    float spread = sunR * 0.8F + (6.44F - sunR * 0.8F) * u;
                    float ss = (0.075F + 0.055F * h1) * (1.0F - u * 0.45F);
                    int rgb = u < 0.30F ? ORCHID : (u < 0.65F ? VIOLET : PURPLE);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * spread, Mth.sin(ang) * spread,
                            yy, ss, ss * 1.9F, ss, rgb, opaque(a * veil * (0.75F - u * 0.35F)));
                }
            }
            // A 26-voxel spiral descends on the axis, widening from 0.35 to 1.5 at mid-height and
            // narrowing again. It turns 9 radians over its height and rotates with t.
            int turns = 26;
            for (int i = 0; i < turns; i++) {
                float u = (i + 0.5F) / turns;
                if (u > reach) break;
                float yy = sunY - (sunY - (GROUND_Y + 0.15F)) * u;
                float rr = 0.35F + 1.15F * Mth.sin(u * Mth.PI);
                float ang = u * 9.0F + t * 2.2F;
                float ss = 0.070F * (1.0F - u * 0.30F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy,
                        ss, ss, ss, (i % 3 == 0) ? PALE : VIOLET,
                        opaque(a * veil * 0.85F));
            }
        }

        // Diamond ring: a bright spark flares on the limb with four rays, then
        // a shock ring spreads over the ground.
        if (diamond > 0.01F && diamond < 0.999F) {
            // pop rises and falls once as diamond runs from 0 to 1. The whole flare is skipped at
            // the ends, where pop would be zero.
            float pop = Mth.sin(diamond * Mth.PI);
            // The flare sits on the limb at about -0.75 radians in the disc plane, shifted
            // slightly by salt.
            float ang = -0.75F + salt * 0.0007F;
            float px = Mth.cos(ang) * sunR;
            float py = Mth.sin(ang) * sunR;
            float s0 = 0.130F + 0.300F * pop;
            sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, px, py, 0.075F, 0.055F,
                    s0, s0, SPARK, opaque(a));
            sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, px, py, 0.095F, 0.040F,
                    s0 * 0.52F, s0 * 0.52F, 0xFFFFFF, opaque(a));
            for (int k = 0; k < 4; k++) {
                float ba = k * HALF_PI + 0.35F;
                // Four rays start 0.35 radians off the axes. Even rays reach 2.75 units at full
                // pop and odd rays 62% of that, and they taper and fade along their length.
                float bl = (0.55F + 2.2F * pop) * (k % 2 == 0 ? 1.0F : 0.62F);
                int segs = 7;
                for (int sg = 0; sg < segs; sg++) {
                    float u = (sg + 0.5F) / segs;
                    float ss = 0.070F * (1.0F - u * 0.75F);
                    sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, px + Mth.cos(ba) * bl * u,
                            py + Mth.sin(ba) * bl * u, 0.070F, 0.045F, ss, ss,
                            u < 0.40F ? PALE : ORCHID, opaque(a * (1.0F - u * 0.50F)));
                }
            }
            // Six beads step out toward the viewer from the flare, up to 2.52 units at full pop,
            // while drifting slightly toward the disc centre.
            for (int k = 0; k < 6; k++) {
                float u = (k + 1) / 6.0F;
                float ss = 0.085F * (1.0F - u * 0.70F) * (0.40F + pop);
                sky(vc, mat, tmp, cx, sunWy, cz, skyFrame, px * (1.0F - u * 0.25F),
                        py * (1.0F - u * 0.25F), 0.120F + u * 2.4F * pop,
                        ss, ss, ss, u < 0.5F ? 0xFFFFFF : PALE,
                        opaque(a * (1.0F - u * 0.55F)));
            }

            // The ground shock ring starts at diamond 0.30 and grows to a 7.35 radius by the end
            // of the diamond phase.
            float wave = clamp((diamond - 0.30F) / 0.70F);
            if (wave > 0.001F) {
                int n = 64;
                float rr = 7.3499994F * wave;
                // The ring fades to 25% alpha while its height shrinks from 0.105 to about 0.049.
                float fade = 1.0F - wave * 0.75F;
                for (int i = 0; i < n; i++) {
                    float aa = i * TAU / n;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(aa) * rr, Mth.sin(aa) * rr, GROUND_Y + 0.030F,
                            0.115F, 0.030F * (1.0F + 2.5F * fade), 0.115F,
                            i % 3 == 0 ? SPARK : PALE, opaque(a * fade));
                }
            }
        }

        // Totality dome: a sparse wire frame of meridians and parallels.
        if (veil > 0.01F) {
            // The dome closes with veil and opens again during lift. maxPhi limits how far down
            // from the top the meridians reach, so at close 1 they reach the horizon and at 0.5
            // they stop at 45 degrees.
            float close = veil * (1.0F - lift);
            float maxPhi = HALF_PI * close;
            int meridians = 11;
            int parallels = 6;
            for (int m = 0; m < meridians; m++) {
                // 11 meridians over half a turn, each drawn at both signs, give 22 half-arcs
                // around the dome.
                float th = m * Mth.PI / meridians;
                float ct = Mth.cos(th);
                float st = Mth.sin(th);
                int steps = 13;
                for (int i = 0; i <= steps; i++) {
                    float phi = maxPhi * i / steps;
                    float rr = DOME_R * Mth.sin(phi);
                    // The dome is flattened while it closes: the top sits 7 × (0.55 + 0.45 ×
                    // close) above the ground, so 3.85 at the start and 7 at close 1. A small
                    // moving wobble breaks up the wire lines.
                    float yy = GROUND_Y + DOME_R * Mth.cos(phi) * (0.55F + 0.45F * close);
                    float wob = 1.0F + 0.045F * Mth.sin(phi * 7.0F + t * 5.0F + m);
                    for (int sgn = -1; sgn <= 1; sgn += 2) {
                        box(vc, mat, tmp, cx, cy, cz, dx, dz,
                                ct * rr * wob * sgn, st * rr * wob * sgn, yy,
                                0.055F, 0.055F, 0.055F, i % 3 == 0 ? ORCHID : PURPLE,
                                opaque(a * close * 0.95F));
                    }
                }
            }
            // Six parallels placed evenly down to maxPhi; a ring with radius under 0.10 is
            // skipped.
            for (int p = 1; p <= parallels; p++) {
                float phi = maxPhi * p / parallels;
                float rr = DOME_R * Mth.sin(phi);
                float yy = GROUND_Y + DOME_R * Mth.cos(phi) * (0.55F + 0.45F * close);
                if (rr < 0.10F) continue;
                // Lower rings hold more voxels (19 at the top parallel, 44 at the bottom), and
                // alternate rings turn in opposite directions.
                int n = 14 + p * 5;
                for (int i = 0; i < n; i++) {
                    float ang = i * TAU / n + t * (p % 2 == 0 ? 0.35F : -0.35F);
                    float flick = 0.70F + 0.30F * hash(salt + strobe * 5, p * 97 + i * 13);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                            Mth.sin(ang) * rr, yy, 0.048F, 0.048F, 0.048F,
                            p == parallels ? ORCHID : VIOLET, opaque(a * close * flick));
                }
            }
            // Closing horizon halo and flickering lightning on the dome.
            if (close > 0.55F) {
                // The horizon halo fades in as close goes from 0.55 to 1 and sits just inside the
                // dome radius with a six-lobed ripple.
                float hem = (close - 0.55F) / 0.45F;
                int n = 52;
                for (int i = 0; i < n; i++) {
                    float ang = i * TAU / n;
                    float rr = DOME_R * (0.96F + 0.05F * Mth.sin(ang * 6.0F + t * 4.0F));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * rr, Mth.sin(ang) * rr, GROUND_Y + 0.020F,
                            0.105F, 0.030F, 0.105F, i % 4 == 0 ? ORCHID : PURPLE,
                            opaque(a * hem));
                }
            }
            if (close > 0.45F) {
                // Up to five lightning bolts, re-rolled every two strobe steps. A bolt is drawn
                // only when its seed is at least 0.45, and the seed also sets its angle around the
                // dome.
                for (int k = 0; k < 5; k++) {
                    float seed = hash(salt + 401 + k * 13, strobe / 2);
                    if (seed < 0.45F) continue;
                    float th = seed * TAU;
                    float ct = Mth.cos(th);
                    float st = Mth.sin(th);
                    float p0 = hash(salt + 402 + k, strobe / 2) * 0.55F;
                    int n = 7;
                    for (int i = 0; i < n; i++) {
                        // A bolt runs down seven points from a hashed starting elevation in steps
                        // of 0.075 of the closed arc. It follows the dome surface with a per-point
                        // sideways jig of up to ±0.11 of the radius.
                        float phi = (p0 + i * 0.075F) * HALF_PI * close;
                        float rr = DOME_R * Mth.sin(phi) * (1.0F + 0.03F * Mth.sin(i * 2.1F));
                        float yy = GROUND_Y + DOME_R * Mth.cos(phi) * (0.55F + 0.45F * close);
                        float jig = (hash(salt + k * 31, i * 7 + strobe) - 0.5F) * 0.22F;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz,
                                (ct + jig) * rr, (st - jig) * rr, yy,
                                0.065F, 0.065F, 0.065F,
                                i % 2 == 0 ? SPARK : PALE, opaque(a * close * 0.95F));
                    }
                }
            }
        }

        // Night phase: rising motes and embers, ground arcs and rings, and
        // eight rune marks circling on the ground.
        if (night > 0.01F) {
            // 62 motes cycle endlessly: cycle = fract(rate × t + offset) repeats at a hashed rate.
            // Their height falls from 5.4 above the floor to 0.10 as cycle goes from 0 to 1, then
            // wraps back to the top.
            int motes = 62;
            for (int i = 0; i < motes; i++) {
                float h1 = hash(salt + 91, i * 37);
                float h2 = hash(salt + 92, i * 41);
                float h3 = hash(salt + 93, i * 43);
                float cycle = fract(t * (0.55F + 0.50F * h1) + h2);
                float ang = h2 * TAU;
                // The square root of the hash spreads the motes evenly over the disc area instead
                // of bunching them at the centre, out to 92% of the dome radius.
                float rr = DOME_R * 0.92F * Mth.sqrt(h3);
                float yy = GROUND_Y + 0.10F + (1.0F - cycle) * 5.4F;
                float s = 0.030F + 0.022F * h1;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy,
                        s, s, s, h3 > 0.80F ? ORCHID : (h3 > 0.45F ? ASH : UMBRA),
                        opaque(a * night * (0.45F + 0.55F * cycle)));
            }
            // 30 embers climb from just above the ground toward 92% of the sun's height as cycle
            // advances. They spiral inward to 28% of their start radius, shrink, and shift from
            // ORCHID through PALE to SPARK.
            int embers = 30;
            for (int i = 0; i < embers; i++) {
                float h1 = hash(salt + 95, i * 47);
                float h2 = hash(salt + 96, i * 53);
                float cycle = fract(t * (0.42F + 0.34F * h1) + h2);
                float ang = h2 * TAU + cycle * 2.1F;
                float rr = (0.6F + 3.4F * h1) * (1.0F - cycle * 0.72F);
                float yy = GROUND_Y + 0.2F + cycle * (sunY - GROUND_Y) * 0.92F;
                float s = (0.055F + 0.030F * h1) * (1.0F - cycle * 0.55F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, yy,
                        s, s, s, cycle > 0.62F ? SPARK : (cycle > 0.30F ? PALE : ORCHID),
                        opaque(a * night * (1.0F - cycle * 0.45F)));
            }

            // Three curved arcs turning slowly on the ground.
            float spin = t * 1.15F;
            // Three ground arcs, a third of a turn apart, each spanning 1.45 radians. They bulge
            // from radius 2.35 to 2.9 at their middle and turn with spin.
            for (int k = 0; k < 3; k++) {
                float base = spin + k * 2.0943952F;
                int n = 16;
                for (int i = 0; i < n; i++) {
                    float u = i / (float) (n - 1);
                    float ang = base + (u - 0.5F) * 1.45F;
                    float rr = 2.35F + 0.55F * Mth.sin(u * Mth.PI);
                    float s = 0.085F * Mth.sin(u * Mth.PI) + 0.030F;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            Mth.cos(ang) * rr, Mth.sin(ang) * rr, GROUND_Y + 0.025F,
                            s, 0.030F, s, i % 4 == 0 ? ORCHID : VIOLET, opaque(a * night));
                }
            }
            // A 46-voxel ring at radius 3.65 that turns against the arcs at 40% of their rate,
            // with every fifth voxel PALE.
            int n = 46;
            for (int i = 0; i < n; i++) {
                float ang = i * TAU / n - spin * 0.4F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz,
                        Mth.cos(ang) * 3.65F, Mth.sin(ang) * 3.65F, GROUND_Y + 0.018F,
                        0.070F, 0.030F, 0.070F, (i % 5 == 0) ? PALE : PURPLE,
                        opaque(a * night * 0.90F));
            }

            // Eight pulsing rune marks made of short bars.
            for (int k = 0; k < 8; k++) {
                // Eight rune marks at radius 5.15, turning at 55% of spin. Each pulses per strobe
                // step between 55% and 100% alpha.
                float ang = k * TAU / 8.0F + spin * 0.55F;
                float rr = 5.15F;
                float bx = Mth.cos(ang) * rr;
                float bz = Mth.sin(ang) * rr;
                float puls = 0.55F + 0.45F * hash(salt + k * 19, strobe + k);
                // Runes use 3, 4 or 5 bars in a repeating pattern by index. The bars sit side by
                // side across the radius, 0.16 apart and centred on the mark, with hashed lengths.
                int bars = 3 + (k % 3);
                for (int i = 0; i < bars; i++) {
                    float off = (i - (bars - 1) * 0.5F) * 0.16F;
                    float len = 0.140F + 0.100F * hash(salt + k * 23, i * 11);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz,
                            bx + Mth.cos(ang + HALF_PI) * off,
                            bz + Mth.sin(ang + HALF_PI) * off,
                            GROUND_Y + 0.030F, len, 0.030F, 0.045F,
                            i == 0 ? PALE : ORCHID, opaque(a * night * puls));
                }
            }
        }

        if (claw > 0.01F) {
            // Three claw strokes launch at claw 0, 0.13 and 0.26 and live 0.62 of claw, so each
            // one finishes before claw reaches 1.
            for (int k = 0; k < 3; k++) {
                float born = k * 0.13F;
                float age = (claw - born) / 0.62F;
                if (age <= 0.0F || age >= 1.0F) continue;
                // A stroke draws itself over the first 42% of its life and fades out from 45% to
                // the end of its life.
                float reveal = clamp(age / 0.42F);
                float keep = 1.0F - smooth((age - 0.45F) / 0.55F);
                float tilt = -0.55F + k * 0.55F;
                float phase = -1.15F + k * 0.22F;
                int n = 18;
                // The stroke is revealed voxel by voxel, with at least two shown; at reveal 0.5,
                // round(18 × 0.5) = 9 of its 18 points appear.
                int shown = Math.max(2, Math.round(n * reveal));
                for (int i = 0; i < shown; i++) {
                    float u = i / (float) (n - 1);
                    float ang = phase + u * 2.50F;
                    // The stroke sweeps 2.5 radians while its radius goes from about 2.5 out to
                    // 6.1 and back to about 3.8. It arcs 3 units high at mid-stroke, and its tilt
                    // raises one end and lowers the other.
                    float rr = 1.5F + 4.6F * Mth.sin(0.22F + u * 2.4F);
                    float yy = GROUND_Y + 1.1F + Mth.sin(u * Mth.PI) * 3.0F
                            + tilt * (u - 0.5F) * 4.0F;
                    float w = (0.055F + 0.145F * Mth.sin(u * Mth.PI)) * keep;
                    if (w < 0.012F) continue;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                            Mth.sin(ang) * rr, yy, w, w * 1.7F, w, VOID_INK, opaque(a * keep));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                            Mth.sin(ang) * rr, yy + w * 1.4F, w * 0.55F, w * 0.5F,
                            w * 0.55F, ORCHID, opaque(a * keep));
                }
                // While the stroke is still drawing, a PALE head marks the current end of the
                // path.
                if (reveal > 0.05F && reveal < 1.0F) {
                    float u = reveal;
                    float ang = phase + u * 2.50F;
                    float rr = 1.5F + 4.6F * Mth.sin(0.22F + u * 2.4F);
                    float yy = GROUND_Y + 1.1F + Mth.sin(u * Mth.PI) * 3.0F
                            + tilt * (u - 0.5F) * 4.0F;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                            Mth.sin(ang) * rr, yy, 0.110F, 0.150F, 0.110F,
                            PALE, opaque(a));
                }
            }
        }

        // Closing phase: dark tatters drift upward and shrink away.
        if (lift > 0.01F) {
            // 30 dark tatters lift 3 to 8.5 units while moving inward by up to 35%. They shrink to
            // nothing as lift reaches 1 and are skipped once under 0.015.
            int rags = 30;
            for (int i = 0; i < rags; i++) {
                float h1 = hash(salt + 101, i * 37);
                float h2 = hash(salt + 102, i * 41);
                float ang = h1 * TAU;
                float rr = DOME_R * (0.45F + 0.55F * h2) * (1.0F - lift * 0.35F);
                float up = lift * (3.0F + 5.5F * h1);
                float s = (0.140F + 0.100F * h2) * (1.0F - lift);
                if (s < 0.015F) continue;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr,
                        Mth.sin(ang) * rr, GROUND_Y + 0.60F + up,
                        s * 0.5F, s * 1.5F, s * 0.5F, h2 > 0.65F ? PURPLE : UMBRA,
                        opaque(a));
            }
        }
    }

    /**
     * Turns a float alpha into an int for the emit helpers. It rounds, returns 0 for 10 or less
     * (the helpers then skip the piece), raises 11 to 207 up to SOLID_FLOOR and caps at 255. For
     * example, 10.4 gives 0, 100 gives 208, 230.4 gives 230 and 400 gives 255.
     */
    private static int opaque(float v) {
        int i = Math.round(v);
        if (i <= 10) return 0;
        return i < SOLID_FLOOR ? SOLID_FLOOR : Math.min(255, i);
    }

    // Places an axis-aligned cube at forward offset f along dx/dz and at a
    // lateral offset perpendicular to it.
    private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y,
                            float hf, float hy, float hl, int rgb, int alpha) {
        // Zero alpha or any non-positive size skips the cube, which also culls pieces that opaque
        // rounded to 0.
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) return;
        // The offset is applied in the facing frame: forward along (dx, dz) and lateral along
        // (-dz, dx). With facing (1, 0), f = 2 and lateral = 1, the cube lands at (cx + 2, cz +
        // 1); with facing (0, 1) the same offsets give (cx - 1, cz + 2).
        float x = cx + dx * f - dz * lateral;
        float z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z,
                hf, hy, hl, rgb, alpha);
    }

    /**
     * Places a rotated voxel in the sky frame built by renderEclipse, relative to the point (ox,
     * oy, oz). Every call shares the frame's yaw and pitch, so all sky pieces face the same way.
     */
    private static void sky(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float ox, float oy, float oz, float[] fr,
                            float r, float u, float d, float hf, float hy, float hl,
                            int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) return;
        // r is lateral, u is up and d is depth toward the origin in the sky frame.
        float fwd = d - fr[2] * u;
        // Up in the disc plane tilts with the elevation: its horizontal part is -sine × u and its
        // vertical part cosine × u, which keeps it perpendicular to the vector toward the origin.
        // Depth d moves only along the horizontal direction, and r moves along the horizontal
        // perpendicular.
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp,
                ox + fr[0] * fwd + fr[1] * r,
                oy + fr[3] * u,
                oz + fr[1] * fwd - fr[0] * r,
                hf, hy, hl, fr[4], 0.0F, fr[5], rgb, alpha);
    }

    /**
     * Like box, but forwards an explicit yaw, pitch and roll, which the callers use to line parts
     * up with the facing or a skull's yaw.
     */
    private static void rot(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y,
                            float hf, float hy, float hl,
                            float yaw, float pitch, float roll,
                            int rgb, int alpha) {
        if (alpha <= 0 || hf <= 0.0F || hy <= 0.0F || hl <= 0.0F) return;
        // Placed like box, but the cube is rotated by yaw/pitch/roll.
        float x = cx + dx * f - dz * lateral;
        // Same facing-frame placement as box: forward along (dx, dz), lateral along (-dz, dx).
        float z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp, x, cy + y, z,
                hf, hy, hl, yaw, pitch, roll, rgb, alpha);
    }

    /**
     * Clamps a phase ramp to 0–1, so values before a window start read 0 and values after it ends
     * read 1.
     */
    private static float clamp(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Fractional part in [0, 1), also for negative input: fract(-0.25) is 0.75.
     */
    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Smoothstep of the clamped input, with zero slope at both ends. For example, 0.25 gives
     * 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Stateless integer hash of a seed and an index, returning the same value for the same pair
     * every frame. Int multiplication wraps on overflow.
     */
    private static float hash(int seed, int n) {
        int h = seed ^ (n * 0x45D9F3B);
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        // Keeps the low 16 bits and divides by 65535, giving a value from 0 to 1 inclusive.
        return (h & 0xFFFF) / 65535.0F;
    }
}
