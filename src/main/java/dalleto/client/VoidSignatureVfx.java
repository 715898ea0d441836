/*
 * Draws five timed Void spell signatures as streams of voxel cubes, each driven by a life fraction
 * t between 0 and 1. render normalises the look direction and stores the clamped ground height in
 * the shared static GROUND_Y. It then dispatches on variant to one of five renderers; these
 * renderers and some helpers read GROUND_Y afterwards, so it must be set before they run. Public
 * envelope functions such as warpHorizon, riftJawAngle and chainFire turn t into sizes, angles and
 * event times for the renderers and for outside callers. Geometry is built in a local frame of
 * forward f, lateral l and height y around (cx, cy, cz). box maps that frame to world x/z and
 * passes each cube to WeaponWorldVfxManager; some dark cubes are also queued with VoidPortalFx at
 * camera-offset positions.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only: the private constructor blocks instances, and the only mutable state is GROUND_Y.
 */
public final class VoidSignatureVfx {
    /**
     * Codes for render's switch; WARP and any value not listed both reach renderWarp through the
     * default branch.
     */
    public static final int WARP = 0, PRISM = 1, RIFT = 2, GATE = 3, CHAIN = 4;

    // Palette (RGB).
    private static final int NOTHING     = 0x0E0216, ABYSS     = 0x050D25,
                             BASALT       = 0x2D0043, SLATE     = 0x282077,
                             HALO         = 0x6C13A4, HORIZON   = 0x9518E2,
                             GLACIER      = 0xD7B4F7, SINGULAR  = 0xFFFFFF,
                             ENDSTONE     = 0xD8D2A4, ENDSTONE_DK = 0x8A855F,
                             CHORUS       = 0x4B5295,
                             INVERT       = 0xB18E8C;

    /**
     * Lowest alpha that opaque() returns for a visible cube: any rounded alpha from 11 to 207 is
     * raised to this value.
     */
    private static final int SOLID_FLOOR = 208;
    private VoidSignatureVfx() {}

    /**
     * Ground height relative to cy. Every render call overwrites it with groundClamp(groundOffset)
     * before dispatching, and floors, ground rings and spearCube's cull read it; -0.9 only holds
     * before the first render.
     */
    private static float GROUND_Y = -0.9F;
    private static final float SLAB_H = 0.030F;
    /**
     * Keeps the ground between 4 below and 0.1 above the effect centre; for example -6 becomes -4
     * and 0.5 becomes 0.1.
     */
    public static float groundClamp(float groundOffset) { return Mth.clamp(groundOffset, -4.0F, 0.1F); }
    /**
     * The same -0.9 that GROUND_Y starts with.
     */
    public static float groundFallback() { return -0.9F; }

    private static final float GRAVITY = 9.0F;
    /**
     * One full turn in radians, used for every ring, orbit and sphere angle below.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    // ------------------------------------------------------------------
    // Main visible envelopes.
    // ------------------------------------------------------------------

    // == Warp — event horizon ==============================================
    /** Centre height of the horizon. */
    public static final float WARP_YC = 0.46F;

    /**
     * Horizon radius starts at 0.05 and opens by up to 1.10 between t=0.10 and t=0.34. It then
     * holds and collapses to zero between 0.70 and 0.80. Example: at t=0.22, open=smooth(0.5)=0.5,
     * so the radius is 0.05+0.55=0.60; at t=0.75, fall=0.5 halves the full 1.15 to 0.575.
     */
    public static float warpHorizon(float t) {
        // Open, hold, then collapse.
        float open = smooth(clamp((t - 0.10F) / 0.24F));
        float fall = smooth(clamp((t - 0.70F) / 0.10F));
        return (0.05F + 1.10F * open) * (1.0F - fall);
    }

    // == Rift ==============================================================
    public static final float RIFT_HEIGHT = 3.05F;
    public static final float RIFT_LIP = 0.82F;

    /**
     * Zero until t=0.06, fully open at 0.23, closing between 0.64 and 0.82. Example: t=0.145 gives
     * opening=smooth(0.5)=0.5. renderRift multiplies RIFT_LIP by this to bound the mote spread and
     * to clear debris near the lips.
     */
    public static float riftGape(float t) {
        // The jaws part, then close again.
        float opening = smooth(clamp((t - 0.06F) / 0.17F));
        float closing = smooth(clamp((t - 0.64F) / 0.18F));
        return opening * (1.0F - closing);
    }

    // == Gate ==============================================================
    public static float gateRing(float t) {
        // Ring radius over the effect's life.
        float grow = smooth(clamp((t - 0.04F) / 0.26F));
        // Growth between t=0.04 and t=0.30 takes the radius from 0.34 to 2.12. shut then scales it
        // to zero between 0.86 and 1.0, so the ring has nearly vanished by the end of life.
        // Example: at t=0.93, shut=smooth(0.5)=0.5 and the radius is 1.06.
        float shut = smooth(clamp((t - 0.86F) / 0.14F));
        return (0.34F + 1.78F * grow) * (1.0F - shut);
    }

    // ------------------------------------------------------------------
    // Prism — spinning crystal pierced by seven spears
    // ------------------------------------------------------------------
    public static final float PRISM_YC = 1.12F;
    /**
     * Half-size of the octahedron, from its centre to each vertex, before prismBody scales it.
     */
    public static final float PRISM_W = 1.15F;
    /** Tilt of the crystal's spin axis (rad). */
    public static final float PRISM_TILT = 0.34F;
    public static final float PRISM_FIRE0 = 0.3263158F;   // first spear fire (fraction of life)
    /**
     * Spear k fires at PRISM_FIRE0 + k*PRISM_FIRE_STEP. With seven spears, the last fires at about
     * 0.61, well before PRISM_BREAK.
     */
    public static final float PRISM_FIRE_STEP = 0.047368422F;
    public static final float PRISM_BREAK = 0.7894737F;    // moment the crystal gives way
    /**
     * After this moment the dragon leaves, the spears pull out, and the ground shock ring and
     * sparks start.
     */
    public static final float PRISM_BURST = 0.8947368F;

    /**
     * Returns an angle, not a rate: t times a rate that rises from 2 to 6.2 between t=0.07 and
     * t=0.21. The rate then drops to 15% over the 0.08 after PRISM_BREAK. Example: at t=0.5,
     * spinUp=1 and broken=0, so the angle is 0.5*6.2=3.1 rad.
     */
    public static float prismSpin(float t) {
        // The crystal spins up, then slows once it breaks.
        float spinUp = smooth(clamp((t - 0.07F) / 0.14F));
        float broken = clamp((t - PRISM_BREAK) / 0.08F);
        return t * (2.0f + 4.2f * spinUp) * (1.0f - broken * 0.85f);
    }

    /**
     * Crystal scale: a smooth fade-in over the first 0.085 of life and a fade-out over 0.045 after
     * PRISM_BREAK, with a 5.5% shimmer from sin(21t). renderPrism multiplies PRISM_W by it and
     * skips the core and rays while it is small.
     */
    public static float prismBody(float t) {    // body fades as the crystal breaks
        float in = smooth(clamp(t / 0.085F));
        float out = smooth(clamp((t - PRISM_BREAK) / 0.045F));
        return in * (1.0f - out) * (1.0f + 0.055f * Mth.sin(t * 21.0F));
    }

    /** Equatorial slice of the crystal: out = {u (0..2), v (3..5), apothem (6)}. */
    public static void prismSlice(float t, float[] out) {
        // u is the spin direction in the f/l plane; v is the l axis tilted by PRISM_TILT and then
        // spun, the same transform spinPoint applies to (0,1,0). The caller must pass at least
        // seven floats. Example: with spin 0, u=(1,0,0) and v=(0, cos 0.34, sin 0.34).
        float spin = prismSpin(t);
        float ct = Mth.cos(PRISM_TILT), st = Mth.sin(PRISM_TILT);
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        out[0] = cs; out[1] = sn; out[2] = 0.0f;
        out[3] = (-sn) * ct; out[4] = cs * ct; out[5] = st;
        // The apothem is taken as 0.84 of the scaled vertex distance.
        out[6] = PRISM_W * prismBody(t) * 0.84f;  // octahedron apothem
    }

    // == Rift — the crack and its jaws =====================================
    public static final float RIFT_REACH = 4.3F;

    /**
     * Zero until t=0.012, reaching 1 at about 0.097; the crack length and jaw height both grow
     * with it.
     */
    public static float riftRun(float t) { return smooth(clamp((t - 0.012F) / 0.085F)); }

    /**
     * Stays 1 until RIFT_CLOSE and falls to 0 by RIFT_CLOSE+0.11. The constant is declared further
     * down, but the reference is inside a method body, so it is allowed.
     */
    public static float riftZip(float t) { return 1.0F - smooth(clamp((t - RIFT_CLOSE) / 0.11F)); }

    /**
     * Up to RIFT_REACH (4.3) while the rift is open, for example 4.3 at t=0.5; it shrinks as
     * riftZip closes. renderRift skips the jaws once this is 0.05 or less.
     */
    public static float riftHalfLength(float t) {
        return RIFT_REACH * riftRun(t) * riftZip(t);
    }

    /**
     * Jaw height scale. Unlike the half length, it does not shrink when the rift closes.
     */
    public static float riftCrown(float t) {
        return RIFT_HEIGHT * riftRun(t);
    }

    /** Open-gape cross-section fraction at lip parameter u in [-1,1]. */
    public static float riftProfile(float u) {
        // Half-ellipse sqrt(1-u²): 1 at the middle and 0 at and beyond the ends; for example u=0.6
        // gives 0.8. Callers use it to shorten teeth and weaken effects toward the crack ends, and
        // they skip points below a threshold.
        float v = 1.0f - u * u;
        return v <= 0f ? 0f : Mth.sqrt(v);
    }

    /**
     * Start of the snap shut. riftZip, the snap branch of riftJawAngle and several renderRift
     * effects are timed from it.
     */
    public static final float RIFT_CLOSE = 0.8235294F;
    /** Jaw hinge offset and jaw reach. */
    public static final float RIFT_HINGE = 0.52f, RIFT_JAW = 2.05f;
    public static final int RIFT_TEETH = 9;
    /**
     * Jaw angle while open, in radians as riftJawPoint reads them: 0 points straight up and
     * positive leans outward.
     */
    public static final float RIFT_OPEN = 1.08F;
    /**
     * RIFT_CURVE is the extra bend added toward the jaw tip; RIFT_SNAP is how long the snap takes,
     * as a fraction of life.
     */
    public static final float RIFT_CURVE = 0.52F, RIFT_SNAP = 0.042F;
    public static final int RIFT_GHOSTS = 9;
    /**
     * End of the opening phase of riftJawAngle.
     */
    public static final float RIFT_ARMED = 0.30F;
    /**
     * Computed once at class initialisation. RIFT_CURVE, which riftReachOf reads, is declared
     * above, so it is already set.
     */
    public static final float RIFT_SHUT = riftSolveShut();

    /**
     * Bisects [-1.4, 0] for the jaw angle whose mean sine along the curved jaw equals the target.
     * It treats riftReachOf as rising with the angle: a midpoint with too much reach lowers hi,
     * otherwise it raises lo. After 24 halvings the bracket is 1.4/2^24 wide, below 1e-7, and its
     * midpoint is returned.
     */
    private static float riftSolveShut() {
        float target = -0.25365853F;
        float lo = -1.4f, hi = 0.0f;
        for (int it = 0; it < 24; it++) {
            float mid = (lo + hi) * 0.5f;
            if (riftReachOf(mid) > target) hi = mid; else lo = mid;
        }
        return (lo + hi) * 0.5f;
    }

    /** Mean sine of the curved jaw along its length at angle {@code a}. */
    private static float riftReachOf(float a) {
        // Midpoint rule with 16 samples at h=(i+0.5)/16 along the jaw. Each sample is bent by
        // RIFT_CURVE*h², and the sum divided by 16 is the average.
        float acc = 0.0f;
        final int n = 16;
        for (int i = 0; i < n; i++) {
            float h = (i + 0.5f) / n;
            acc += Mth.sin(a - RIFT_CURVE * h * h);
        }
        return acc / n;
    }

    /**
     * Four phases by t. The jaw is shut up to t=0.012. An ease-out cubic opens it to RIFT_OPEN by
     * RIFT_ARMED. It is held open, with tightening, tremor and bites, until RIFT_CLOSE. Then it
     * snaps shut with a ringing overshoot. Example: at t=0.156, u=0.5 and ease=1-0.125=0.875, so
     * the angle is 87.5% of the way from RIFT_SHUT to RIFT_OPEN.
     */
    public static float riftJawAngle(float t) {
        if (t <= 0.012F) return RIFT_SHUT;
        if (t < RIFT_ARMED) {
            float u = clamp((t - 0.012F) / 0.28800002F);
            float ease = 1.0F - (1.0F - u) * (1.0F - u) * (1.0F - u);
            return RIFT_SHUT + (RIFT_OPEN - RIFT_SHUT) * ease;
        }
        if (t < RIFT_CLOSE) {
            // dread ramps from 0 to 1 across the held phase. Tremor amplitude grows with it from
            // 0.008 to 0.028 rad, and its frequency from 31 to 75.
            float dread = clamp((t - RIFT_ARMED) / 0.5235294F);
            float tremor = (0.008F + 0.020F * dread * dread)
                    * Mth.sin(t * (31.0F + 44.0F * dread));
            // Bites happen for k = 1, 4 and 7 at (20+10k)/170, the same formula renderRift uses
            // for its tooth beats. Each bite lasts 0.072, rising quadratically over its first 28%
            // and easing back over the rest. The times increase with k, so the first one still in
            // the future ends the loop. The k=1 bite, at about 0.176, falls before RIFT_ARMED, so
            // in this branch only k=4 and k=7 can dip the jaw.
            float miss = 0.0f;
            for (int k = 1; k < RIFT_TEETH; k += 3) {
                float age = t - (20.0f + k * 10.0f) / 170.0f;
                if (age < 0.0f) break;
                if (age > 0.072f) continue;
                float u = age / 0.072f;
                float bite = u < 0.28f ? (u / 0.28f) * (u / 0.28f)
                                       : 1.0f - smooth((u - 0.28f) / 0.72f);
                miss = Math.max(miss, bite);
            }
            // The jaws close in by up to 16% of the full range as dread grows. Tremor is added,
            // and a bite at its peak (u=0.28, bite=1) pulls them in by a further 62% of the range.
            float tighten = (RIFT_OPEN - RIFT_SHUT) * 0.16f * smooth(dread);
            return RIFT_OPEN - tighten + tremor - (RIFT_OPEN - RIFT_SHUT) * 0.62f * miss;
        }
        // u runs from 0 to 1 over RIFT_SNAP, and snap=u^2.2 swings the jaw from RIFT_OPEN to
        // RIFT_SHUT while accelerating; u=0.5 gives snap≈0.22. Once shut, a sine of three full
        // cycles over 0.075, amplitude 0.26 rad, is damped by (1-post)² and settles the jaw.
        float u = clamp((t - RIFT_CLOSE) / RIFT_SNAP);
        float snap = u * u * (float) Math.pow(u, 0.20);
        float post = clamp((t - RIFT_CLOSE - RIFT_SNAP) / 0.075F);
        float ring = Mth.sin(post * (float) Math.PI * 6.0F) * 0.26F * (1.0F - post) * (1.0F - post);
        return RIFT_OPEN + (RIFT_SHUT - RIFT_OPEN) * snap + ring;
    }

    /** Jaw angular speed, taken from the same curve by central difference. */
    public static float riftJawSpeed(float t) {
        // Absolute slope over ±0.004 of t, in radians per unit of life; renderRift draws motion
        // ghosts above 2.5. Near t=0 the lower sample falls into the shut branch, which still
        // returns a finite angle.
        return Math.abs(riftJawAngle(t + 0.004F) - riftJawAngle(t - 0.004F)) / 0.008F;
    }

    /** Jaw-local point from the root (h=0) to the tip (h=1). */
    public static void riftJawPoint(float h, float a, float reach, float[] out) {
        // Integrates the jaw's direction from the hinge outward. Sample angles a - RIFT_CURVE*hh²
        // are averaged with the midpoint rule, and the mean sine and cosine times h*reach give the
        // outward offset out[0] and the upward offset out[1]. Callers multiply out[0] by the side.
        // There are max(2, ceil(14h)) samples, so 14 at the tip.
        int n = Math.max(2, Mth.ceil(h * 14.0f));
        float f = 0f, y = 0f;
        for (int i = 0; i < n; i++) {
            float hh = h * (i + 0.5f) / n;
            float local = a - RIFT_CURVE * hh * hh;
            f += Mth.sin(local); y += Mth.cos(local);
        }
        out[0] = f / n * h * reach; out[1] = y / n * h * reach;
    }

    // ------------------------------------------------------------------
    // Chain — seven sigils charge and detonate in turn
    // ------------------------------------------------------------------
    public static final int CHAIN_LINKS = 7;
    /**
     * How long an arc takes to cross from one sigil to the next; chainArrive adds it, so an arc
     * lands exactly when the next sigil starts charging.
     */
    public static final float CHAIN_TRAVEL = 0.040f;
    public static final float CHAIN_YC = 0.28f;
    /**
     * First thrown stone of the gate and the spacing between stones; GATE_SHUT starts the closing
     * ring.
     */
    public static final float GATE_PASS0 = 0.18888889F;
    public static final float GATE_PASS_STEP = 0.1F;
    public static final float GATE_SHUT = 0.8333333F;
    /**
     * Fire time of sigil i, in ticks over 200. It starts at 30 ticks and adds max(14, 40-5k) for
     * each earlier sigil. That gives 30, 70, 105, 135, 160, 180 and 195 ticks, which is 0.15,
     * 0.35, 0.525, 0.675, 0.80, 0.90 and 0.975 of life.
     */
    public static float chainFire(int i) {
        int tick = 30;
        for (int k = 0; k < i; k++) tick += Math.max(14, 40 - k * 5);
        return tick / 200.0f;
    }
    /**
     * Sigil 0 is armed from t=0. Each later sigil starts charging when the arc from the one before
     * lands; for example chainArrive(1)=0.15+0.04=0.19.
     */
    public static float chainArrive(int i) { return i <= 0 ? 0f : chainFire(i - 1) + CHAIN_TRAVEL; }

    /** Horizontal sigil positions. */
    public static void chainStation(int i, int salt, float[] out) {
        // Stations spiral outward. The angle is i*2.39996 plus up to ±0.4 rad of jitter, the
        // radius is 1.55·√i scaled by 0.85..1.15, and the height is CHAIN_YC ±0.15. All jitter
        // comes from hash(salt, …), so one salt always gives the same layout. Sigil 0 has radius 0
        // and sits at the centre; out holds forward, lateral and height.
        float ang = i * 2.39996f + (hash(salt, i * 17 + 3) - 0.5f) * 0.8f;
        float rad = 1.55f * Mth.sqrt(i) * (0.85f + 0.30f * hash(salt, i * 29 + 7));
        out[0] = Mth.cos(ang) * rad;
        out[1] = Mth.sin(ang) * rad;
        out[2] = CHAIN_YC + (hash(salt, i * 41 + 11) - 0.5f) * 0.30f;
    }

    /**
     * Blast radius grows by 0.25 per link: 1.40 for the first sigil and 2.90 for the seventh.
     */
    public static float chainBlast(int i) { return 1.40f + i * 0.25f; }

    /** Scale of the latest sigil still charging at progress t, or 0 when none is. */
    public static float chainCell(float t) {
        // Each window runs from chainArrive(i) to just before chainFire(i). The scan goes from the
        // last link down, so the highest-index sigil that is charging wins. The radius matches
        // renderChain's charging ring. Example: i=1 at t=0.27 gives w=(0.27-0.19)/0.16=0.5 and
        // 1.35*0.5+0.12=0.795.
        for (int i = CHAIN_LINKS - 1; i >= 0; i--) {
            float a = chainArrive(i), f = chainFire(i);
            if (t < a || t >= f) continue;
            float w = clamp((t - a) / Math.max(0.0001f, f - a));
            return (1.25f + i * 0.10f) * (1.0f - smooth(w)) + 0.12f;
        }
        return 0f;
    }

    // ==================================================================
    // Render
    // ==================================================================

    /**
     * Renders a Void signature:
     * cx,cy,cz position; t progress 0..1; dx,dz horizontal look direction.
     */
    public static void render(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float t,
                              float dx, float dz, int variant,
                              int alpha, int salt, float groundOffset) {
        // Nothing is drawn at or outside the ends of life, or when alpha is 4 or less.
        if (t <= 0F || t >= 1F || alpha <= 4)
            return;
        // Must run before dispatch, because the renderers read GROUND_Y for floors, culling and
        // ground rings.
        GROUND_Y = groundClamp(groundOffset);
        // Normalising keeps box's f/lateral mapping length-preserving. A vector shorter than 0.001
        // falls back to (0,1), facing +z.
        float len = Mth.sqrt(dx * dx + dz * dz);
        if (len < 0.001F) {
            dx = 0F;
            dz = 1F;
        } else {
            dx /= len;
            dz /= len;
        }
        // Unknown variant codes draw the warp through the default branch.
        switch (variant) {
            case PRISM -> renderPrism(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            case RIFT -> renderRift(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            case GATE -> renderGate(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            case CHAIN -> renderChain(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
            default -> renderWarp(vc, mat, tmp, cx, cy, cz, t, dx, dz, alpha, salt);
        }
    }

    // ------------------------------------------------------------------
    // Warp — bent grid, horizon, accretion, collapse
    // ------------------------------------------------------------------
    private static void renderWarp(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t,
                                   float dx, float dz, int alpha, int salt) {
        // Horizon radius rs drives everything here. tip turns the grid from an upright wall into a
        // flat disc between t=0.46 and t=0.70.
        float a = alpha;
        final float yc = WARP_YC;
        float rs = warpHorizon(t);
        float tip = smooth(clamp((t - 0.46F) / 0.24F));
        float snap = clamp((t - 0.70F) / 0.22F);
        // rebound scales the pull as (1+rebound). sin(1.6π·snap) is positive up to snap=0.625,
        // strengthening the pull, then negative, weakening it so the grid springs back. The
        // (1-snap) factor damps it to zero by t=0.92.
        float rebound = snap <= 0F ? 0F : Mth.sin(snap * (float) Math.PI * 1.6F) * (1F - snap) * 0.55F;

        // A 9x9 grid of lines pulled toward the horizon; parts that cross it are swallowed.
        float life = clamp(t / 0.07F) * (1F - clamp((t - 0.88F) / 0.12F));
        if (life > 0.01F) {
            // Nine lines each way, 0.78 apart, spanning ±3.12, with 25 samples along each line.
            final int n = 9;
            float step = 0.78F, half = (n - 1) * 0.5F * step;
            // Pass 0 draws lines running along f at each fixed lateral; pass 1 draws lines running
            // along lateral at each fixed f.
            for (int pass = 0; pass < 2; pass++) {
                for (int row = 0; row < n; row++) {
                    float fixed = -half + row * step;
                    int seg = 24;
                    float prevF = 0F, prevL = 0F, prevY = 0F; boolean prevIn = false;
                    for (int s = 0; s <= seg; s++) {
                        float u = -half + (float) s / seg * (half * 2F);
                        float f0 = pass == 0 ? u : fixed, l0 = pass == 0 ? fixed : u;
                        float r0 = Mth.sqrt(f0 * f0 + l0 * l0);
                        // The origin sample is skipped without updating prev, so the centre line
                        // bridges straight over it.
                        if (r0 < 1e-4F) continue;
                        // Pull falls off as 1/r, with r floored at 0.55, and scales with rs².
                        // Example: rs=1.15 at an edge midpoint (r0=3.12) gives
                        // pull≈0.82/3.12≈0.263, so r1≈2.86. A corner (r0≈4.41) gives ≈0.186.
                        float pull = rs * rs * 0.62F / Math.max(r0, 0.55F);
                        float r1 = r0 - pull * (1F + rebound);
                        // A sample pulled inside 98% of the horizon radius counts as swallowed.
                        boolean swallowed = r1 <= rs * 0.98F;
                        float k = r1 / r0; // radial pull keeps the direction
                        float f1 = f0 * k, l1 = l0 * k;
                        float flare = (0.035F + 0.085F * clamp(r1 / 3.2F))
                                * Mth.sin((float) Mth.atan2(l1, f1) * 2F + t * 5F);
                        // Upright grid: lateral offset is mapped to height by 0.72 and l1m is
                        // scaled to zero. Flat grid: height is only yc plus the flare ripple. tip
                        // blends the two.
                        float yFlat = yc + flare, yVert = yc + l1 * 0.72F;
                        float y1 = yVert + (yFlat - yVert) * tip, l1m = l1 * tip;
                        if (tip > 0.01F) { // swirl once the grid tips flat
                            // The swirl angle grows with time since t=0.46 and is larger near the
                            // centre through 2.6/max(0.45, r1). It rotates only in the f/l plane,
                            // so heights are kept.
                            float spin = tip * (0.90F + 2.6F / Math.max(0.45F, r1)) * (t - 0.46F) * 2.3F;
                            float cs = Mth.cos(spin), sn = Mth.sin(spin), ff = f1 * cs - l1m * sn;
                            l1m = f1 * sn + l1m * cs; f1 = ff;
                        }
                        // Draws only when this sample and the previous one are both outside the
                        // horizon. prev is updated on every sample, so a line resumes cleanly
                        // after a swallowed stretch.
                        if (s > 0 && prevIn && !swallowed) {
                            float bend = clamp(pull / 0.55F);
                            float w = (0.020F + 0.020F * bend) * life;
                            // Colour steps up with bend at 0.10, 0.28 and 0.62, and more strongly
                            // bent lines are also wider and brighter.
                            int rgb = bend > 0.62F ? GLACIER : bend > 0.28F ? HORIZON : bend > 0.10F ? HALO : SLATE;
                            // Strongly bent lines are drawn denser.
                            float pitch = 0.040F + 0.105F * (1F - bend);
                            segment(vc, mat, tmp, cx, cy, cz, dx, dz,
                                    prevF, prevL, prevY, f1, l1m, y1, w, pitch, rgb, opaque(a * (0.52F + 0.48F * bend) * life));
                        }
                        prevF = f1; prevL = l1m; prevY = y1; prevIn = !swallowed;
                    }
                }
            }
            // Grid nodes use the same pull, tip and swirl as the lines; nodes inside the horizon
            // are skipped.
            for (int ix = 0; ix < n; ix++) for (int iz = 0; iz < n; iz++) {
                float f0 = -half + ix * step, l0 = -half + iz * step;
                float r0 = Mth.sqrt(f0 * f0 + l0 * l0);
                if (r0 < 1e-4F) continue;
                float pull = rs * rs * 0.62F / Math.max(r0, 0.55F);
                float r1 = r0 - pull * (1F + rebound);
                if (r1 <= rs * 0.98F) continue;
                float k = r1 / r0; // grid node, pulled like the lines
                float f1 = f0 * k, l1 = l0 * k;
                float flare = (0.035F + 0.085F * clamp(r1 / 3.2F))
                        * Mth.sin((float) Mth.atan2(l1, f1) * 2F + t * 5F);
                float y1 = yc + l1 * 0.72F * (1F - tip) + flare * tip, l1m = l1 * tip;
                if (tip > 0.01F) {
                    float spin = tip * (0.90F + 2.6F / Math.max(0.45F, r1)) * (t - 0.46F) * 2.3F;
                    float cs = Mth.cos(spin), sn = Mth.sin(spin), ff = f1 * cs - l1m * sn;
                    l1m = f1 * sn + l1m * cs; f1 = ff;
                }
                // near is 1 on the horizon and 0 at 1.30 beyond it; for example r1-rs=0.65 gives
                // 0.5. It enlarges, brightens and recolours nodes close to the edge.
                float near = clamp((1.30F - (r1 - rs)) / 1.30F);
                float sz = (0.034F + 0.020F * near) * life;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f1, l1m, y1, sz, sz, sz,
                        near > 0.55F ? GLACIER : HORIZON, opaque(a * (0.60F + 0.40F * near) * life));
            }
        }

        // Three great circles outline the horizon.
        if (rs > 0.03F) {
            // Three orthogonal circles of max(18, round(42·rs)) points, which is 48 at rs=1.15.
            // Each plane's points are shifted a third of a step further, so the circles do not
            // line up where they cross.
            int pts = Math.max(18, Math.round(rs * 42F));
            for (int plane = 0; plane < 3; plane++) for (int j = 0; j < pts; j++) {
                float ang = (j + plane * 0.33F) / pts * TAU;
                float ca = Mth.cos(ang) * rs, sa = Mth.sin(ang) * rs;
                float pf, pl, py;
                if (plane == 0) { pf = ca; pl = sa; py = 0F; }       // face
                else if (plane == 1) { pf = ca; pl = 0F; py = sa; }  // tilted wall
                else { pf = 0F; pl = ca; py = sa; }                   // side wall
                // flick rises above 0.93 only briefly, so a few points at a time turn bright.
                float flick = 0.78F + 0.22F * Mth.sin(ang * 7F + t * 52F + plane * 2.1F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, yc + py,
                        0.028F, 0.028F, 0.028F, flick > 0.93F ? GLACIER : plane == 0 ? HALO : SLATE,
                        opaque(a * 0.92F));
            }
        }

        // Lives from 0.28 to 0.36 in and 0.70 to 0.78 out. It draws two rings, at 1.14·rs and 10%
        // beyond, that tip from upright to flat with the grid.
        float ringLife = clamp((t - 0.28F) / 0.08F) * (1F - clamp((t - 0.70F) / 0.08F));
        if (ringLife > 0.01F && rs > 0.08F) {
            int pts = 72; float rr = rs * 1.14F;
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * TAU, th = 0.016F + 0.010F * Mth.sin(ang * 3F + t * 9F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr * tip,
                        yc + Mth.sin(ang) * rr * 0.72F * (1F - tip), th, th, th,
                        SINGULAR, opaque(a * ringLife));
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * 1.10F,
                        Mth.sin(ang) * rr * 1.10F * tip,
                        yc + Mth.sin(ang) * rr * 1.10F * 0.72F * (1F - tip),
                        th * 0.62F, th * 0.62F, th * 0.62F, GLACIER, opaque(a * ringLife * 0.85F));
            }
        }

        // Thirty particles spiral in. Each one starts after h1·0.42 of acc and lasts 0.52..0.82 of
        // it. Its radius decays from r0 toward rs as exp(-3.1p), leaving about 4.5% of the gap at
        // p=1, while its angle winds 5.4..7.6 rad. spaghetti hides any that reach 0.98·rs.
        float acc = clamp((t - 0.26F) / 0.40F);
        if (acc > 0.001F && rs > 0.05F) {
            for (int i = 0; i < 30; i++) {
                float h1 = hash(salt + 31, i * 13), h2 = hash(salt + 32, i * 17), h3 = hash(salt + 33, i * 19);
                float start = h1 * 0.42F, p = clamp((acc - start) / (0.52F + 0.30F * h2));
                if (p <= 0F || p >= 1F) continue;
                float r0 = 1.9F + 1.5F * h2, r = rs + (r0 - rs) * (float) Math.exp(-3.1 * p);
                float ang = h3 * TAU + p * (5.4F + 2.2F * h1);
                float yy = yc + (h2 - 0.5F) * 1.5F * (1F - p) + (1F - tip) * 0F;
                spaghetti(vc, mat, tmp, cx, cy, cz, dx, dz, ang, r, yy,
                        rs, 0.070F + 0.032F * h1, a * (1F - 0.25F * p), i);
            }
        }

        // After the collapse, debris is hurled outward and a shock ring spreads on the ground.
        float give = clamp((t - 0.78F) / 0.22F);
        // Forty pieces fly forward. Their distance grows from 0.30 to 4.60, scaled by 0.45..1.20,
        // while they sink by 0.27·ease² and shrink to 28%. Any piece below GROUND_Y+0.02 is
        // skipped instead of being drawn under the floor.
        if (give > 0.001F) {
            float ease = smooth(give);
            for (int i = 0; i < 40; i++) {
                float h1 = hash(salt + 41, i * 11), h2 = hash(salt + 42, i * 13), h3 = hash(salt + 43, i * 17);
                float spread = 0.42F + 0.55F * h1, d = (0.30F + 4.30F * ease) * (0.45F + 0.75F * h2);
                float ang = h3 * TAU;
                float ff = d + Mth.cos(ang) * d * spread * 0.30F;
                float ll = Mth.sin(ang) * d * spread * 0.52F;
                float yy = yc + Mth.cos(ang * 1.7F + h1 * 4F) * d * spread * 0.46F - 0.26999998F * ease * ease;
                if (yy < GROUND_Y + 0.02F) continue;
                float sz = (0.052F + 0.030F * h2) * (1F - ease * 0.72F);
                if (sz <= 0.006F) continue;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, sz, sz, sz,
                        h1 > 0.72F ? ENDSTONE : INVERT, opaque(a * (1F - ease * 0.30F)));
            }
            // Ground ring grows from radius 0.40 to 5.20, with a 9% four-lobed wobble set by salt.
            // Its thickness shrinks to 20%, and segments are skipped once it drops to 0.006.
            float rr = 0.40F + 4.8F * ease; int pts = 52;
            for (int i = 0; i < pts; i++) {
                float ang = (i + 0.5F) / pts * TAU;
                float wob = 1F + 0.09F * Mth.sin(ang * 4F + salt * 0.011F), th = 0.072F * (1F - ease * 0.8F);
                if (th <= 0.006F) continue;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * wob,
                        Mth.sin(ang) * rr * wob, GROUND_Y + 0.016F,
                        th, 0.030F, th, i % 5 == 0 ? INVERT : HORIZON, opaque(a * 0.90F));
            }
        }
    }

    // Rotates a model offset by nose, then bank, then yaw.
    private static void dragonRot(float x, float y, float z,
                                  float nose, float bank, float yaw, float[] out) {
        // Rotates by nose in the x/y plane, then bank in y/z, then yaw in x/z. Callers read out[0]
        // as forward, out[1] as height and out[2] as lateral.
        float cr = Mth.cos(nose), sr = Mth.sin(nose);
        float cp = Mth.cos(bank), sp = Mth.sin(bank);
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw);
        float x1 = x * cr - y * sr, y1 = x * sr + y * cr, y2 = y1 * cp - z * sp, z2 = y1 * sp + z * cp;
        out[0] = x1 * cy + z2 * sy; out[1] = y2; out[2] = -x1 * sy + z2 * cy;
    }

    /** Emits one rotated box given in model units, offset from a pivot on the effect frame. */
    private static void dragonBox(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float bf, float bl, float by, float nose, float bank, float yaw,
                                  float mx, float my, float mz, float sx, float sy, float sz,
                                  int rgb, int alpha, float[] tmpOff) {
        // Model offsets are in units of DRAGON_U blocks and remapped as (-mz, -my, mx): model z
        // points back along f, model y points down, and model x becomes lateral. Example: mz=-16
        // puts a part 0.24 ahead of the pivot before rotation.
        dragonRot(-mz * DRAGON_U, -my * DRAGON_U, mx * DRAGON_U, nose, bank, yaw, tmpOff);
        // Sizes follow the same remap: sz runs along f, sy is vertical and sx is lateral. Each
        // half-extent is floored at 0.004.
        float hf = sz * 0.5F * DRAGON_U, hy = sy * 0.5F * DRAGON_U, hl = sx * 0.5F * DRAGON_U;
        hf = Math.max(hf, 0.004F);
        hy = Math.max(hy, 0.004F);
        hl = Math.max(hl, 0.004F);
        float f = bf + tmpOff[0], lateral = bl + tmpOff[2];
        // Same frame mapping as box. frameYaw = atan2(-dz, dx) aligns the part with the look
        // direction and is added to the part's own yaw.
        float worldX = cx + dx * f - dz * lateral, worldZ = cz + dz * f + dx * lateral;
        float frameYaw = (float) Math.atan2(-dz, dx);
        WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp,
                worldX, cy + by + tmpOff[1], worldZ, hf, hy, hl,
                frameYaw + yaw, bank, nose, rgb, alpha);
    }

    /** Spine coordinate along the orbit; s=0 is the head. */
    private static void dragonSpine(float s, float orbit, float radius, float yBase, float t,
                                    float[] out) {
        // The angle lags the orbit by s/radius, so s is arc length along the circle; radii below
        // 0.8 are treated as 0.8. out[3] is a yaw from the orbit angle, used as the part yaw. The
        // undulation amplitude grows with s up to 0.055 from s≈1.82 and travels as sin(1.55s −
        // 5.6t).
        float a = orbit - s / Math.max(0.8f, radius);
        float ca = Mth.cos(a), sa = Mth.sin(a);
        out[0] = ca * radius;
        out[1] = sa * radius;
        float amp = 0.055F * Mth.clamp(s * 0.55F, 0F, 1F);
        out[2] = yBase + Mth.sin(s * 1.55F - t * 5.6F) * amp;
        out[3] = (float) Math.atan2(-ca, -sa);
    }

    private static void dragonMuzzle(float orbit, float radius, float yBase, float t, float[] out) {
        // Head position plus an offset 0.36 ahead and 0.03 up, rotated by the head yaw. out is
        // forward, lateral, height, so the dragonRot indices 1 and 2 are swapped. Two arrays are
        // allocated on each call.
        float[] sp = new float[4];
        dragonSpine(0F, orbit, radius, yBase, t, sp);
        float[] off = new float[3];
        dragonRot(0.35999998F, 0.030F, 0F, 0F, 0F, sp[3], off);
        out[0] = sp[0] + off[0];
        out[1] = sp[1] + off[2];
        out[2] = sp[2] + off[1];
    }

    private static void dragonWing(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float dx, float dz,
                                   float pf, float pl, float py, float bank, float yaw,
                                   float side, float span, float taper0, int al, int alSoft,
                                   float[] off) {
        // Five spars run from the outer end (d=0 at mx≈−50.4) to the root (d=4 at −5.6), mirrored
        // by side. The chord fraction rises linearly from taper0+(1−taper0)·0.1 at the outer spar
        // to taper0+(1−taper0)·0.9 at the root. Each spar has a bone, a soft membrane at 0.88 of
        // the chord, and a bar at its trailing edge.
        float chord = 56F * span;
        for (int d = 0; d < 5; d++) {
            float mx = (-56F + (d + 0.5F) * 56F / 5F) * side;
            float ch = chord * (taper0 + (1F - taper0) * (d + 0.5F) / 5F);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, 0F, bank, yaw,
                    mx, 0F, 2F + ch * 0.5F, 1.6F, 1.6F, ch, d == 4 ? HORIZON : SLATE, al, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, 0F, bank, yaw,
                    mx, 0F, 2F + ch * 0.5F, 9.856F, 0.8F, ch * 0.88F, BASALT, alSoft, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, 0F, bank, yaw,
                    mx, 0F, 2F + ch, 11.2F, 2.2F, 2.2F, HALO, al, off);
        }
        // dragon passes taper0 0.55 for the inner segment and 0.08 for the outer, so only wing
        // tips get these three shrinking claw boxes past mx=−56; the last is GLACIER.
        if (taper0 < 0.2F) for (int k = 1; k <= 3; k++) {
            float h = k / 3F;
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, pf, pl, py, 0F, bank, yaw,
                    (-56F - h * 9F) * side, 0F, 2F + chord * 0.1F * (1F - h), 3.4F - h * 2F,
                    1.8F - h * 0.9F, 3.4F - h * 2F, k == 3 ? GLACIER : SLATE, al, off);
        }
    }

    private static final float DRAGON_U = 0.015F;
    private static final float DRAGON_SEG = 10.0F;

    /** Dragon built from model-unit boxes, flying along an orbit around the crystal. */
    private static void dragon(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                               float cx, float cy, float cz, float dx, float dz,
                               float orbit, float radius, float yBase, float t,
                               float gape, float glow, float a) {
        // Drawn in order: tail, body, wings, legs, neck, head and muzzle glow. Every part is
        // placed through dragonSpine, so all of them follow the same orbit. Returns early once the
        // fade rounds to zero.
        int al = opaque(a); if (al <= 0) return;
        int alSoft = opaque(a * 0.90F);
        float[] sp = new float[4]; float[] off = new float[3]; float[] piv = new float[3];

        // Spine length of one 10-unit segment: 0.15 blocks.
        float segStep = DRAGON_SEG * DRAGON_U;
        // The tail starts 1.47 behind the head. Each of the twelve segments advances
        // segStep·taper, with taper falling from 1 to 0.318, and carries a ridge plate on top
        // (my=−7 maps to 7 units up).
        float sTail = 1.4699999F;
        for (int i = 0; i < 12; i++) {
            float taper = 1F - 0.062F * i;
            sTail += segStep * taper;
            dragonSpine(sTail, orbit, radius, yBase, t, sp);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, sp[0], sp[1], sp[2],
                    0F, 0F, sp[3], 0F, 0F, 0F, 10F * taper, 10F * taper, 10F * taper,
                    i % 3 == 0 ? SLATE : BASALT, alSoft, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, sp[0], sp[1], sp[2],
                    0F, 0F, sp[3], 0F, -7F * taper, 0F, 2F * taper, 4F * taper, 6F * taper,
                    i % 2 == 0 ? HORIZON : HALO, al, off);
        }

        // Body centre sits 0.99 along the spine; its yaw and position anchor the wings and legs.
        float bodyS = 0.50F + 0.25F, bodyYaw, bodyF, bodyL, bodyY;
        dragonSpine(bodyS + 0.24F, orbit, radius, yBase, t, sp); bodyYaw = sp[3];
        bodyF = sp[0]; bodyL = sp[1]; bodyY = sp[2];
        dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, bodyF, bodyL, bodyY, 0F, 0F, bodyYaw,
                0F, 8.0F, 0F, 24F, 24F, 64F, BASALT, al, off);
        for (int k = 0; k < 3; k++) {
            float mz = -4.0F + k * 20.0F;
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, bodyF, bodyL, bodyY, 0F, 0F, bodyYaw,
                    0F, -7F, mz, 2.0F, 6.0F, 12.0F, HORIZON, al, off);
        }

        // Two wings, each an inner and an outer segment.
        float flap = Mth.sin(t * (4.6F + 3.2F * glow) - 0.6F);
        // flap speeds up with glow. Each wing banks by (0.10+0.95·flap)·side, so up to about ±1.05
        // rad.
        for (int wing = 0; wing < 2; wing++) {
            float side = wing == 0 ? 1F : -1F, bank = (0.10F + 0.95F * flap) * side;
            // Shoulder pivot 0.18 to each side, rotated by the body yaw.
            dragonRot(-0.03F, -0.014999997F, -0.17999999F * side, 0F, 0F, bodyYaw, piv);
            float wf = bodyF + piv[0], wl = bodyL + piv[2], wy = bodyY + piv[1];
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, wf, wl, wy, 0F, bank, bodyYaw,
                    -28F * side, 0F, 0F, 56F, 8F, 8F, SLATE, al, off);
            dragonWing(vc, mat, tmp, cx, cy, cz, dx, dz, wf, wl, wy,
                    bank, bodyYaw, side, 1.0F, 0.55F, al, alSoft, off);
            // The outer segment hinges 0.84 along the banked inner segment and banks a further
            // 0.70·side at full flap.
            float tipBank = bank + 0.70F * side * (0.5F + 0.5F * flap);
            dragonRot(0F, 0F, -0.84F * side, 0F, bank, bodyYaw, piv);
            float tf = wf + piv[0], tl = wl + piv[2], ty = wy + piv[1];
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, tf, tl, ty, 0F, tipBank, bodyYaw,
                    -28F * side, 0F, 0F, 56F, 4F, 4F, SLATE, al, off);
            dragonWing(vc, mat, tmp, cx, cy, cz, dx, dz, tf, tl, ty,
                    tipBank, bodyYaw, side, 0.95F, 0.08F, al, alSoft, off);
        }

        // Each leg is thigh, shin and foot. Every joint pivot comes from rotating the previous
        // bone's length by that bone's angle, so tuck folds the thigh, the shin bends back 1.5×
        // and the foot levels out.
        float tuck = 0.85F;
        for (int leg = 0; leg < 4; leg++) {
            boolean rear = leg >= 2; float side = leg % 2 == 0 ? 1F : -1F;
            float px = (rear ? -16F : -12F) * side, py = rear ? 16F : 20F, pz = rear ? 42F : 2F;
            dragonRot(-pz * 0.015F, (-py + 4F) * 0.015F, px * 0.015F, 0F, 0F, bodyYaw, piv);
            float lf = bodyF + piv[0], ll2 = bodyL + piv[2], ly = bodyY + piv[1];
            float thighW = rear ? 16F : 8F, thighH = rear ? 32F : 24F;
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, lf, ll2, ly, tuck, 0F, bodyYaw,
                    0F, thighH * 0.5F - 4F, 0F, thighW, thighH, thighW, BASALT, alSoft, off);
            dragonRot(0F, -thighH * 0.015F, 0F, tuck, 0F, bodyYaw, piv);
            float kf = lf + piv[0], kl = ll2 + piv[2], ky = ly + piv[1];
            float shinW = rear ? 12F : 6F, shinH = rear ? 32F : 24F;
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, kf, kl, ky, -tuck * 1.5F, 0F, bodyYaw,
                    0F, shinH * 0.5F, rear ? 6F : 0F, shinW, shinH, shinW, SLATE, alSoft, off);
            dragonRot(0F, -shinH * 0.015F, 0F, -tuck * 1.5F, 0F, bodyYaw, piv);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, kf + piv[0], kl + piv[2], ky + piv[1],
                    -tuck * 0.4F, 0F, bodyYaw, 0F, rear ? 2F : 1.4F, rear ? -5F : -3F,
                    rear ? 11F : 6F, rear ? 4F : 3F, rear ? 14F : 11F, HALO, al, off);
        }

        // Neck segments from s=0.75 down to 0.15, drawn back to front before the head at s=0.
        for (int i = 5; i >= 1; i--) {
            float s = i * segStep;
            dragonSpine(s, orbit, radius, yBase, t, sp);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, sp[0], sp[1], sp[2],
                    0F, 0F, sp[3], 0F, 0F, 0F, 10F, 10F, 10F, i % 2 == 0 ? SLATE : BASALT, alSoft, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, sp[0], sp[1], sp[2],
                    0F, 0F, sp[3], 0F, -7F, 0F, 2F, 4F, 6F, HORIZON, al, off);
        }

        dragonSpine(0F, orbit, radius, yBase, t, sp);
        // Nose dips by 0.18·glow. Eye and crest colours switch to SINGULAR above glow thresholds
        // of 0.5 and 0.35.
        float hYaw = sp[3], hNose = -0.18F * glow, hf2 = sp[0], hl2 = sp[1], hy2 = sp[2];
        dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2, hl2, hy2, hNose, 0F, hYaw, 0F, 0F, -2F, 16F, 16F, 16F, BASALT, al, off);
        dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2, hl2, hy2, hNose, 0F, hYaw, 0F, 1.5F, -16F, 12F, 5F, 16F, SLATE, al, off);
        for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
            float sgn = sideIdx == 0 ? -1F : 1F;
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2, hl2, hy2, hNose, 0F, hYaw, sgn * 4F, -10F, -1F, 2F, 4F, 6F, HORIZON, al, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2, hl2, hy2, hNose, 0F, hYaw, sgn * 4F, -2F, -20F, 2F, 2F, 4F, glow > 0.5F ? SINGULAR : GLACIER, al, off);
            dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2, hl2, hy2, hNose, 0F, hYaw, sgn * 8F, -4F, -6F, 1.5F, 3F, 4F, glow > 0.35F ? SINGULAR : HORIZON, al, off);
        }
        // Lower jaw opens from 0.12 to 0.67 rad with gape, around a hinge below and ahead of the
        // head centre.
        float jaw = 0.12F + 0.55F * gape;
        dragonRot(0.12F, -0.06F, 0F, hNose, 0F, hYaw, piv);
        dragonBox(vc, mat, tmp, cx, cy, cz, dx, dz, hf2 + piv[0], hl2 + piv[2], hy2 + piv[1], hNose - jaw, 0F, hYaw, 0F, 2F, -8F, 12F, 4F, 16F, BASALT, al, off);

        // Seven glow boxes circle the muzzle at radius 0.045+0.085·glow while glow exceeds 0.03.
        if (glow > 0.03F) {
            float[] mz = new float[3]; dragonMuzzle(orbit, radius, yBase, t, mz);
            float r = 0.045F + 0.085F * glow;
            for (int k = 0; k < 7; k++) {
                float ang = k * TAU / 7F + t * 9F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, mz[0] + Mth.cos(ang) * r,
                        mz[1] + Mth.sin(ang) * r, mz[2] - jaw * 0.10F + Mth.sin(ang * 2F) * r * 0.6F,
                        0.026F, 0.026F, 0.026F, glow > 0.7F ? SINGULAR : GLACIER, opaque(a * glow));
            }
        }
    }

    private static void renderPrism(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                     float cx, float cy, float cz, float t,
                                     float dx, float dz, int alpha, int salt) {
        // Draws in order: drop-in, recoil, beam, dragon, light rays, spears, core cubes, edges,
        // vertex gems, end stone fragments and the burst.
        float a = alpha;
        float body = prismBody(t);
        float spin = prismSpin(t);
        float w = PRISM_W * body;
        // Ramps over 0.10 after PRISM_BREAK; prismSpin uses a 0.08 ramp of its own.
        float broken = clamp((t - PRISM_BREAK) / 0.10F);
        // Floor that falling core cubes and edges stop at.
        float floorY = GROUND_Y + 0.05F;
        // The crystal drops in three steps to its hover height.
        float drop = clamp(t / 0.085F);
        // Three smooth steps over the first 0.085 of life. Example: drop=0.5 gives
        // (floor(1.5)+smooth(0.5))/3=0.5, so yc=1.12+2.3=3.42; at drop=1, yc reaches PRISM_YC.
        float stair = (Mth.floor(drop * 3.0F) + smooth(fract(drop * 3.0F))) / 3.0F;
        float yc = PRISM_YC + (1.0F - stair) * 4.6F;

        // Recoil of the crystal from each spear strike.
        float[] p = new float[3], re = new float[3], rp = new float[3];
        float[] ax = new float[9]; float recF = 0F, recL = 0F, recY = 0F;
        // Each spear fired before PRISM_BREAK kicks the crystal against its axis by 0.055, fading
        // over 0.085. Kicks from overlapping strikes add up.
        for (int k = 0; k < CHAIN_LINKS; k++) {
            float f = PRISM_FIRE0 + k * PRISM_FIRE_STEP;
            if (t < f || t > PRISM_BREAK) continue;
            prismSpearAxis(k, ax);
            float kick = (1F - smooth(clamp((t - f) / 0.085F))) * 0.055F; recF -= ax[0] * kick; recL -= ax[1] * kick; recY -= ax[2] * kick;
        }

        // The beam head advances from f=−3.4 between t=0.175 and 0.221 to w·0.6 short of the
        // centre. It fades between 0.62 and 0.72 and flickers with beat.
        float come = clamp((t - 0.175F) / 0.046F), live = 1F - smooth(clamp((t - 0.62F) / 0.10F));
        if (come > 0F && live > 0.01F) {
            float head = -3.4F + (3.4F - w * 0.60F) * smooth(come), beat = 0.74F + 0.26F * Mth.sin(t * 58F);
            float spread = 0.713F;
            for (float f = -3.4F; f <= head; f += 0.085F) {
                float grow = clamp((f + 3.4F) / 0.90F), th = (0.024F + 0.032F * grow) * live;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f, 0F, yc, th,
                        th, th, grow > 0.82F ? SINGULAR : GLACIER, opaque(a * (0.55F + 0.45F * grow) * beat * live));
            }
            // Seven strands on a 0.713 circle, at the same angles prismSpearAxis uses, cover only
            // the last 2 blocks behind the beam head.
            float tail = Math.max(-3.4F, head - 2.0F);
            for (int k = 0; k < 7; k++) {
                float off = k * 0.8975979F + 0.40F, ol = Mth.cos(off) * spread, oy = Mth.sin(off) * spread;
                for (float f = tail; f <= head; f += 0.038F) {
                    float grow = clamp((f + 3.4F) / 1.20F);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, f, ol, yc + oy, 0.020F, 0.020F, 0.020F,
                            k % 3 == 0 ? GLACIER : k % 3 == 1 ? HORIZON : HALO,
                            opaque(a * (0.30F + 0.45F * grow) * live));
                }
            }
        }

        // A dragon circles the crystal; its breath glows before each spear fires.
        float enter = smooth(clamp((t - 0.105F) / 0.075F)), leave = smooth(clamp((t - PRISM_BURST) / 0.090F));
        // The dragon descends between t=0.105 and 0.18 and leaves after PRISM_BURST.
        float present = enter * (1F - leave);
        if (present > 0.01F) {
            float gape = 0F, glow = 0F;
            // For each spear, glow and gape rise over the 0.055 before its fire time. Glow falls
            // over 0.045 after it and gape over 0.085; the maximum across spears is kept. Example:
            // 0.0275 before a fire, both are 0.5.
            for (int k = 0; k < CHAIN_LINKS; k++) {
                float f = PRISM_FIRE0 + k * PRISM_FIRE_STEP;
                float before = clamp((t - (f - 0.055F)) / 0.055F), after = 1F - clamp((t - f) / 0.045F);
                float g = before * after; if (g > glow) glow = g;
                float o = before * (1F - clamp((t - f) / 0.085F)); if (o > gape) gape = o;
            }
            // After the break, a roar opens the jaw over 0.045 and closes it between 0.06 and 0.13
            // later.
            float roar = clamp((t - PRISM_BREAK) / 0.045F) * (1F - clamp((t - PRISM_BREAK - 0.060F) / 0.070F));
            gape = Math.max(gape, roar); glow = Math.max(glow, roar * 0.65F);
            // The orbit angle advances 4.3 rad per life. Breathing lowers and tightens the orbit.
            // Entering starts 3.4 higher, and leaving widens the radius by 2.6 and lifts it 1.8.
            float orbit = t * 4.3F + 0.90F, dive = 0.42F * glow;
            float radius = (3.25F - 0.55F * smooth(clamp((t - PRISM_FIRE0) / 0.30F)))
                    * (1F - 0.10F * dive) + leave * 2.6F;
            float yBase = yc + 0.95F - dive * 0.55F + (1F - enter) * 3.4F + leave * 1.8F;
            dragon(vc, mat, tmp, cx, cy, cz, dx, dz,
                    orbit, radius, yBase, t, gape, glow, a * present);
            // The breath is 76 boxes on a straight line from the muzzle to the crystal centre,
            // lifted by up to 0.18 mid-way and thinning toward the crystal.
            if (glow > 0.12F) {
                float[] head = new float[3]; dragonMuzzle(orbit, radius, yBase, t, head);
                float bx = head[0], bl = head[1], by = head[2]; int steps = 76;
                for (int k = 1; k <= steps; k++) {
                    float u = (float) k / steps;
                    float swell = Mth.sin(u * (float) Math.PI) * 0.10F * glow;
                    float th = (0.021F + 0.008F * glow) * (1F - u * 0.45F) + swell * 0.10F;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, bx + (0F - bx) * u, bl + (0F - bl) * u,
                            by + (yc - by) * u + Mth.sin(u * (float) Math.PI) * 0.18F, th, th, th,
                            u > 0.78F ? SINGULAR : k % 3 == 0 ? GLACIER : HORIZON,
                            opaque(a * glow * (0.45F + 0.55F * u) * present));
                }
            }
        }

        // One refracted light ray through the crystal per spear.
        if (body > 0.05F && t > 0.19F) {
            // Each spear's ray brightens from t=0.19 until its fire time, then dims to 35% over
            // 0.22. Later spears therefore charge more slowly.
            for (int k = 0; k < CHAIN_LINKS; k++) {
                float f = PRISM_FIRE0 + k * PRISM_FIRE_STEP;
                float charge = clamp((t - 0.19F) / Math.max(0.02F, f - 0.19F));
                float after = 1F - smooth(clamp((t - f) / 0.22F));
                float glow = charge * (0.35F + 0.65F * after);
                // prismRay returns false while the crystal is too small or the ray misses it; re
                // and rp are only used when it returns true.
                if (glow < 0.04F || !prismRay(k, spin, w, re, rp)) continue;
                segment(vc, mat, tmp, cx, cy, cz, dx, dz, re[0], re[1], yc + re[2], rp[0], rp[1], yc + rp[2],
                        0.022F + 0.014F * glow, 0.055F, glow > 0.80F ? SINGULAR : k % 2 == 0 ? GLACIER : HORIZON,
                        opaque(a * (0.30F + 0.60F * glow)));
            }
        }
        for (int k = 0; k < CHAIN_LINKS; k++) prismSpear(vc, mat, tmp, cx, cy, cz, dx, dz, yc, k, t, a);

        // Nine core cubes, scattered and dropped once the crystal breaks.
        if (body > 0.05F) {
            // Nine cubes at polar angle acos(1−2u), so they are evenly spaced in height, turning
            // with t. After the break their radius grows up to 6.5× and they fall by
            // 40.5·(t−BREAK)², clamped at floorY.
            float scatter = clamp((t - PRISM_BREAK) / 0.14F);
            for (int k = 0; k < 9; k++) {
                float u = (k + 0.5F) / 9F, phi = (float) Math.acos(1F - 2F * u);
                float theta = k * 2.39996F + t * 1.9F;
                float rr = w * 0.46F * (0.45F + 0.55F * hash(salt, k * 71)) * (1F + scatter * 5.5F);
                float px = Mth.cos(theta) * Mth.sin(phi) * rr;
                float pl = Mth.sin(theta) * Mth.sin(phi) * rr;
                float py = Mth.cos(phi) * rr;
                float half = (0.052F + 0.022F * hash(salt, k * 73)) * (1F - scatter * 0.5F);
                if (half <= 0.006F) continue;
                float fy = yc + py + recY + (scatter > 0F ? (-4.5F) * (t - PRISM_BREAK) * (t - PRISM_BREAK) * 9F : 0F);
                if (fy < floorY) fy = floorY;
                // Each core cube is queued with VoidPortalFx at its frame position plus
                // camX/camY/camZ, and a NOTHING box 16% larger is drawn at the same spot.
                VoidPortalFx.queueCube(WeaponWorldVfxManager.camX() + cx + (px + recF) * dx - (pl + recL) * dz, WeaponWorldVfxManager.camY() + cy + fy,
                        WeaponWorldVfxManager.camZ() + cz + (px + recF) * dz + (pl + recL) * dx, half, theta);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, px + recF, pl + recL, fy, half * 1.16F, half * 1.16F, half * 1.16F,
                        NOTHING, opaque(a * (1F - scatter * 0.35F)));
            }
        }
        // octahedron vertices: ±X, ±Y, ±Z.
        float[] vert = new float[18];
        // Vertices 0/1 are ±f, 2/3 are ±l and 4/5 are ±y, tilted and spun by spinPoint, then
        // offset by the recoil and lifted to yc.
        for (int v = 0; v < 6; v++) {
            float vf = v == 0 ? w : v == 1 ? -w : 0F, vl = v == 2 ? w : v == 3 ? -w : 0F;
            float vy = v == 4 ? w : v == 5 ? -w : 0F;
            spinPoint(p, vf, vl, vy, PRISM_TILT, spin);
            vert[v * 3] = p[0] + recF; vert[v * 3 + 1] = p[1] + recL; vert[v * 3 + 2] = yc + p[2] + recY;
        }

        // Twelve edges, flung apart and rolling once the crystal breaks.
        int[] edges = {0,2, 2,1, 1,3, 3,0, 0,4, 2,4, 1,4, 3,4, 0,5, 2,5, 1,5, 3,5};
        // The first four edges form the equator loop 0‑2‑1‑3; the next four join it to vertex 4
        // and the last four to vertex 5. sec rescales life after the break into the time units
        // ballistic expects.
        float sec = (t - PRISM_BREAK) * 9.5F;
        for (int e = 0; e < 12; e++) {
            int i0 = edges[e * 2], i1 = edges[e * 2 + 1];
            float f0 = vert[i0 * 3], l0 = vert[i0 * 3 + 1], y0 = vert[i0 * 3 + 2];
            float f1 = vert[i1 * 3], l1 = vert[i1 * 3 + 1], y1 = vert[i1 * 3 + 2], fade = 1F;
            // A broken edge keeps its length. Its midpoint flies outward at 0.9..2.0 per unit of
            // sec, rises and falls with ballistic, and its half-vector rolls in the f/l plane
            // while its height difference stays fixed.
            if (broken > 0F) {
                float mf = (f0 + f1) * 0.5F, ml = (l0 + l1) * 0.5F, my = (y0 + y1) * 0.5F;
                float out = Mth.sqrt(mf * mf + ml * ml) + 0.001F, sp = 0.90F + 1.1F * hash(salt, e * 7);
                float ddf = mf / out * sp, ddl = ml / out * sp;
                float nf = mf + ddf * sec, nl = ml + ddl * sec;
                float ny = ballistic(my, 1.10F + 1.6F * hash(salt, e * 13), sec, floorY);
                float roll = sec * (1.8F + 3.4F * hash(salt, e * 19));
                float cr = Mth.cos(roll), sr = Mth.sin(roll);
                float hf = (f1 - f0) * 0.5F, hl = (l1 - l0) * 0.5F, hy = (y1 - y0) * 0.5F;
                float rf = hf * cr - hl * sr, rl = hf * sr + hl * cr;
                f0 = nf - rf; f1 = nf + rf; l0 = nl - rl; l1 = nl + rl; y0 = ny - hy; y1 = ny + hy;
                fade = 1F - smooth(clamp((t - PRISM_BREAK) / 0.20F)) * 0.75F;
            }
            boolean equator = e < 4; float th = (equator ? 0.032F : 0.024F) * (0.55F + 0.45F * body + 0.45F * broken);
            int tone = broken > 0F ? (e & 1) == 0 ? BASALT : SLATE : equator ? GLACIER : HORIZON;
            float ef = f1 - f0, el = l1 - l0, ey = y1 - y0, elen = Mth.sqrt(ef * ef + el * el + ey * ey);
            // Box count is clamped to 2..60. Example: a 1.0 edge with th=0.032 gives
            // round(1/0.0496)=20 steps, so 21 boxes.
            int en = Math.max(2, Math.min(60, Math.round(elen / Math.max(0.02F, th * 1.55F))));
            int ealpha = opaque(a * 0.95F * fade);
            for (int es = 0; es <= en; es++) {
                float eu = (float) es / en;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f0 + ef * eu, l0 + el * eu, y0 + ey * eu,
                        th, th, th, tone, ealpha);
            }
        }
        // Vertex gems are drawn only while the crystal is intact.
        if (broken <= 0F) for (int v = 0; v < 6; v++) {
            float pulse = 0.7F + 0.3F * Mth.sin(t * 19F + v * 1.7F);
            box(vc, mat, tmp, cx, cy, cz, dx, dz, vert[v * 3], vert[v * 3 + 1], vert[v * 3 + 2],
                    0.052F, 0.052F, 0.052F, pulse > 0.92F ? SINGULAR : GLACIER, opaque(a * pulse));
        }

        // Four end stone fragments rise and orbit the equator.
        float rise = smooth(clamp((t - 0.10F) / 0.14F));
        // Four stones on a 1.679 orbit rise from the ground between t=0.10 and 0.24. After the
        // break they fly outward at 1.25 per unit of sec and fall to floorY.
        for (int i = 0; i < 4; i++) {
            float ang = i * (float) (Math.PI * 0.5) + spin * 0.85F, orbit = 1.679F;
            float sf = Mth.cos(ang) * orbit, sl = Mth.sin(ang) * orbit;
            float home = yc + Mth.sin(spin * 0.7F + i) * 0.10F;
            float sy = GROUND_Y + (home - GROUND_Y) * rise;
            if (broken > 0F) {
                float fallSec = (t - PRISM_BREAK) * 9.5F;
                sf += Mth.cos(ang) * 1.25F * fallSec; sl += Mth.sin(ang) * 1.25F * fallSec;
                sy = ballistic(home, 0.70F, fallSec, floorY);
            }
            fragment(vc, mat, tmp, cx, cy, cz, dx, dz, sf, sl, sy, 0.072F, spin * 1.4F + i,
                    ENDSTONE, ENDSTONE_DK, opaque(a * (0.35F + 0.65F * rise)));
        }

        // Ground shock ring and rising sparks after the burst.
        float burst = clamp((t - PRISM_BURST) / 0.105F);
        // Ring radius grows from 0.30 to 2.60, with at least 22 boxes and about 20 per block of
        // radius. It fades out as the burst ends.
        if (burst > 0F) {
            float rr = 0.30F + 2.3F * smooth(burst); int ring = Math.max(22, Math.round(rr * 20F));
            for (int i = 0; i < ring; i++) {
                float ang = (float) i / ring * TAU, wob = 1F + 0.06F * Mth.sin(ang * 7F + t * 9F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * wob, Mth.sin(ang) * rr * wob,
                        GROUND_Y + 0.016F, 0.052F, 0.030F, 0.052F,
                        i % 5 == 0 ? INVERT : HORIZON,
                        opaque(a * (1F - burst) * 0.95F));
            }
            // Fourteen sparks rise 3.4 and wrap around; as burst goes from 0 to 1 each climbs
            // through 1.4 cycles.
            for (int i = 0; i < 14; i++) {
                float u = (i / 14F + burst * 1.4F) % 1F, ang = i * 2.39996F + t * 4F;
                float rr2 = 0.18F + 0.52F * u;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr2, Mth.sin(ang) * rr2,
                        GROUND_Y + 0.05F + u * 3.4F, 0.042F, 0.042F, 0.042F,
                        (i & 1) == 0 ? INVERT : GLACIER, opaque(a * (1F - u) * (1F - burst * 0.5F)));
            }
        }
    }

    // Spear geometry along its axis (tip at 0).
    private static final float SPEAR_LEN = 3.05F, SPEAR_THRU = 0.95F, SPEAR_FAR = 4.6F;
    private static final float SPEAR_BLADE = 0.7F, SPEAR_GRIP = 0.92F, SPEAR_HEEL = 2.68F;

    /**
     * Unit direction of spear k: angle az in the l/y plane plus a small forward tilt of
     * 0.30·sin(1.7k+0.9). Only out[0..2] are written; prismSpear fills the rest.
     */
    private static void prismSpearAxis(int k, float[] out) {
        float az = k * 0.8975979F + 0.40F, gf = 0.30F * Mth.sin(k * 1.7F + 0.9F), gl = Mth.cos(az), gy = Mth.sin(az);
        float n = Mth.sqrt(gf * gf + gl * gl + gy * gy); if (n < 1e-4F) { out[0] = 0; out[1] = 1; out[2] = 0; return; }
        out[0] = gf / n; out[1] = gl / n; out[2] = gy / n;
    }

    private static void spearCube(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float[] ax, float yc, float d, float op, float oq,
                                  float half, int rgb, int alpha) {
        if (alpha <= 0 || half <= 0.004F) return;
        // World offset is d along the axis plus op and oq along the two perpendiculars in ax[3..5]
        // and ax[6..8]. Cubes below the ground are skipped.
        float f = ax[0] * d + ax[3] * op + ax[6] * oq;
        float l = ax[1] * d + ax[4] * op + ax[7] * oq;
        float y = yc + ax[2] * d + ax[5] * op + ax[8] * oq;
        if (y < GROUND_Y + 0.02F) return;
        box(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, y, half, half, half, rgb, alpha);
    }
    private static void prismSpear(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float dx, float dz,
                                   float yc, int k, float t, float a) {
        // Hidden before its fire time. Appears over 0.016 and fades out as it is pulled after
        // PRISM_BURST.
        float fire = PRISM_FIRE0 + k * PRISM_FIRE_STEP;
        if (t < fire) return;
        float age = t - fire, born = clamp(age / 0.016F), pull = smooth(clamp((t - PRISM_BURST) / 0.085F));
        float fade = born * (1F - pull); if (fade <= 0.020F) return;
        float drive = smooth(clamp(age / 0.047F));
        float rest = Math.max(0F, age - 0.047F), quiver = (float) Math.exp(-rest * 26F) * Mth.sin(rest * 95F) * 0.055F;
        // The tip starts 4.6 out and is driven to −0.95, through the centre and out the far side,
        // over 0.047. It then quivers with a decaying sine and pulls back 5.4 after the burst.
        // Example: at age 0.0235, drive=0.5 and tip≈2.3−0.475=1.825.
        float tip = SPEAR_FAR * (1F - drive) - SPEAR_THRU * drive + quiver + pull * 5.4F;
        float[] ax = new float[9]; prismSpearAxis(k, ax);
        float px, pl, py;
        // The first perpendicular is horizontal, in the f/l plane, unless the axis is within about
        // 23° of vertical; the second is axis × first.
        if (Math.abs(ax[2]) < 0.92F) { px = -ax[1]; pl = ax[0]; py = 0F; } else { px = 1F; pl = 0F; py = 0F; }
        float pn = Mth.sqrt(px * px + pl * pl + py * py); if (pn < 1e-4F) { px = 1; pl = 0; py = 0; pn = 1; }
        ax[3] = px / pn; ax[4] = pl / pn; ax[5] = py / pn;
        ax[6] = ax[1] * ax[5] - ax[2] * ax[4]; ax[7] = ax[2] * ax[3] - ax[0] * ax[5]; ax[8] = ax[0] * ax[4] - ax[1] * ax[3];
        float al = a * fade;
        // Seventeen blade slices over 0.7. Width bw=0.022+0.138·sin(π·u^0.55) peaks near u≈0.28,
        // and the edges are mirrored at ±bw.
        int nb = 16;
        for (int i = 0; i <= nb; i++) {
            float u = (float) i / nb, s = SPEAR_BLADE * u;
            float bw = 0.022F + 0.138F * Mth.sin((float) Math.PI * (float) Math.pow(u, 0.55F));
            float rib = 0.040F - 0.012F * u;
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, 0F, 0F, rib,
                    i < 2 ? SINGULAR : u < 0.5F ? BASALT : ABYSS, opaque(al * (0.86F + 0.14F * (1F - u))));
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, bw, 0F, 0.026F, GLACIER, opaque(al * 0.95F));
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, -bw, 0F, 0.026F, GLACIER, opaque(al * 0.95F));
            if (i % 3 == 0) {
                spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, bw * 0.55F, 0F, 0.024F, HALO, opaque(al * 0.80F));
                spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, -bw * 0.55F, 0F, 0.024F, HALO, opaque(al * 0.80F));
            }
        }
        // Two collar rings of eight cubes at radius 0.082, just behind the blade.
        for (int r = 0; r < 2; r++) {
            float s = 0.735F + r * 0.110F;
            for (int i = 0; i < 8; i++) {
                float ang = i * 0.7853982F + r * 0.39F;
                spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, Mth.cos(ang) * 0.082F,
                        Mth.sin(ang) * 0.082F, 0.030F, r == 0 ? HORIZON : HALO, opaque(al * 0.90F));
            }
        }
        // Guard wings sweep out from 0.085 to 0.26 while stepping back from 0.80 to 0.98.
        for (int i = 0; i < 6; i++) {
            float e = i / 5F, out = 0.085F + 0.175F * e, back = 0.80F + 0.18F * e;
            int tone = e > 0.72F ? GLACIER : SLATE;
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + back, out, 0F, 0.028F, tone, opaque(al * 0.88F));
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + back, -out, 0F, 0.028F, tone, opaque(al * 0.88F));
        }
        // Shaft of 27 slices from SPEAR_GRIP to 0.92+1.76=2.68, the SPEAR_HEEL value, tapering
        // slightly.
        int ns = 26;
        for (int i = 0; i <= ns; i++) {
            float v = (float) i / ns, s = SPEAR_GRIP + 1.76F * v;
            float core = 0.058F - 0.012F * v;
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, 0F, 0F, core, BASALT, opaque(al * 0.92F));
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, core * 1.05F, 0F, 0.036F, HORIZON, opaque(al * 0.78F));
        }
        // Three rings of eight cubes wrap the grip, the middle one in GLACIER.
        for (int r = 0; r < 3; r++) {
            float s = 1.12F + r * 0.580F;
            for (int i = 0; i < 8; i++) {
                float ang = i * 0.7853982F + r * 0.33F;
                spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + s, Mth.cos(ang) * 0.078F,
                        Mth.sin(ang) * 0.078F, 0.030F, r == 1 ? GLACIER : HALO, opaque(al * 0.85F));
            }
        }
        // Four stacked pommel cubes just past the heel.
        for (int i = 0; i < 4; i++) spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc,
                tip + SPEAR_HEEL + 0.040F + i * 0.047F, 0F, 0F, 0.075F - i * 0.004F, i == 1 ? SLATE : BASALT, opaque(al * 0.90F));
        // Three fins 120° apart flare from radius 0.07 to 0.20 behind the pommel.
        for (int jf = 0; jf < 3; jf++) {
            float ang = jf * 2.0943952F + 0.5F;
            for (int i = 0; i < 7; i++) {
                float e = i / 6F, rr = 0.070F + 0.130F * e;
                spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, tip + SPEAR_HEEL + 0.120F + e * 0.24999988F,
                        Mth.cos(ang) * rr, Mth.sin(ang) * rr, 0.026F, e > 0.55F ? HORIZON : SLATE, opaque(al * 0.82F));
            }
        }
        // A flash ring at the fixed landing point d=−0.95 appears after age 0.03 and expands as it
        // fades between 0.04 and 0.11.
        float strike = 1F - clamp((age - 0.04F) / 0.07F);
        if (age > 0.03F && strike > 0.02F) for (int i = 0; i < 6; i++) {
            float ang = i * 1.0471976F + t * 3F, rr = 0.10F + 0.30F * (1F - strike);
            spearCube(vc, mat, tmp, cx, cy, cz, dx, dz, ax, yc, -0.95F, Mth.cos(ang) * rr, Mth.sin(ang) * rr, 0.034F, SINGULAR, opaque(al * strike));
        }
    }

    // Traces a ray into the spinning octahedron, refracting at entry and at up to three inner hits.
    private static boolean prismRay(int k, float spin, float w, float[] outE, float[] outP) {
        // Rays are skipped for a crystal of size 0.060 or less.
        if (w <= 0.060F) return false;
        float[] o = new float[3], d = new float[3], hit = new float[8], dir = new float[3];
        float off = k * 0.8975979F + 0.40F, spread = 0.62F * w;
        // Start point 3 blocks behind the centre on a ring of radius 0.62·w, at the same angles as
        // the beam strands. It and the +f direction are moved into the crystal's own frame, so
        // octaHit can test an axis-aligned octahedron.
        unspinPoint(o, -3.0F, Mth.cos(off) * spread, Mth.sin(off) * spread, PRISM_TILT, spin);
        unspinPoint(d, 1F, 0F, 0F, PRISM_TILT, spin);
        if (!octaHit(o[0], o[1], o[2], d[0], d[1], d[2], w, hit)) return false;
        // Refractive index 1.14+0.08k, so each spear's ray bends differently. px/pl/py is the
        // entry point.
        float n = 1.14F + k * 0.080F, px = o[0] + d[0] * hit[0], pl = o[1] + d[1] * hit[0], py = o[2] + d[2] * hit[0];
        spinPoint(outE, px, pl, py, PRISM_TILT, spin); refract(dir, d[0], d[1], d[2], hit[1], hit[2], hit[3], 1F / n);
        float ix = dir[0], il = dir[1], iy = dir[2]; boolean escaped = false;
        // Up to three inner hits. Each starts 0.002 past the last point so the face it sits on is
        // not found again. It travels to the exit face (hit[4]) and refracts out with eta=n. Total
        // internal reflection returns false with a reflected direction, and the loop continues.
        for (int bounce = 0; bounce < 3 && !escaped; bounce++) {
            if (!octaHit(px + ix * 0.002F, pl + il * 0.002F, py + iy * 0.002F, ix, il, iy, w, hit)) break;
            float travel = hit[4]; px += ix * travel; pl += il * travel; py += iy * travel;
            escaped = refract(dir, ix, il, iy, hit[5], hit[6], hit[7], n); ix = dir[0]; il = dir[1]; iy = dir[2];
            // If light is still trapped after the third hit, it leaves along that face's normal.
            if (!escaped && bounce == 2) { ix = hit[5]; il = hit[6]; iy = hit[7]; escaped = true; }
        }
        // Only the entry and final points are returned, so the drawn ray is one chord between
        // them.
        spinPoint(outP, px, pl, py, PRISM_TILT, spin); return true;
    }

    // ------------------------------------------------------------------
    // Rift — a crack opens, jaws rise from it, bite, and snap shut
    // ------------------------------------------------------------------

    // Both rows of jaw teeth at angle ang; ghosts draw only the tips.
    private static void riftJaws(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float cx, float cy, float cz, float dx, float dz,
                                 float half, float base, float ang, float a, float scale, boolean ghost) {
        // Skipped when faded out or when the crack is too short.
        if (a <= 1F || half <= 0.05F) return;
        float[] pt = new float[2], tip = new float[2], prevTip = new float[3];
        for (int side = -1; side <= 1; side += 2) {
            boolean haveTip = false;
            prevTip[0] = 0F; prevTip[1] = 0F;
            for (int i = 0; i < RIFT_TEETH; i++) {
                // The two sides are shifted by half a spacing, so teeth interleave: one side runs
                // u=−1..0.88, the other −0.88..1. Teeth with profile below 0.1, at the very ends,
                // are skipped.
                float shift = side > 0 ? 0F : 0.5F;
                float u = -1F + 2F * (i + shift) / 8.5F;
                float prof = riftProfile(u);
                if (prof < 0.1F) continue;
                float ll = u * half;
                // Tooth reach ranges from 42% of RIFT_JAW at the ends to the full jaw at the
                // middle.
                float reach = RIFT_JAW * (0.42F + 0.58F * prof);
                riftJawPoint(1F, ang, reach, tip);
                float tipF = side * (RIFT_HINGE + tip[0]);
                float tipY = base + tip[1];
                // Ghosts skip the curved jaw body and draw only tips and tip links, scaled down.
                if (!ghost) {
                    int steps = 7;
                    float pf = side * RIFT_HINGE, py = base;
                    for (int k = 1; k <= steps; k++) {
                        float h = (float) k / steps;
                        riftJawPoint(h, ang, reach, pt);
                        float ff = side * (RIFT_HINGE + pt[0]), yy = base + pt[1];
                        float th = (0.044F - 0.016F * h) * scale;
                        segment(vc, mat, tmp, cx, cy, cz, dx, dz, pf, ll, py, ff, ll, yy, th, 0.038F,
                                i % 2 == 0 ? SLATE : BASALT, opaque(a * (0.72F + 0.28F * prof)));
                        pf = ff; py = yy;
                    }
                }
                // Three cubes extend the tooth along the tip's direction, ang − RIFT_CURVE,
                // shrinking toward a SINGULAR point; odd teeth are 68% as long.
                float local = ang - RIFT_CURVE;
                float grow = i % 2 == 0 ? 1F : 0.68F;
                float tl = 0.40F * grow * (0.45F + 0.55F * prof);
                int tn = 3;
                for (int k = 1; k <= tn; k++) {
                    float h = (float) k / tn;
                    float sz = (0.062F - 0.014F * k) * scale;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, tipF + side * Mth.sin(local) * tl * h, ll,
                            tipY + Mth.cos(local) * tl * h, sz, sz, sz, k == tn ? SINGULAR : GLACIER,
                            opaque(a * (0.78F + 0.22F * prof)));
                }
                // Links consecutive tips on the same side; haveTip is reset for each side so the
                // two rows are not joined.
                if (haveTip) {
                    segment(vc, mat, tmp, cx, cy, cz, dx, dz, prevTip[0], prevTip[1], prevTip[2], tipF, ll,
                            tipY, 0.034F * scale, 0.042F, HORIZON, opaque(a * 0.8F));
                }
                prevTip[0] = tipF; prevTip[1] = ll; prevTip[2] = tipY;
                haveTip = true;
            }
        }
    }

    private static void renderRift(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t,
                                   float dx, float dz, int alpha, int salt) {
        // base is where the jaw hinges sit, just above GROUND_Y.
        float a = alpha;
        float run = riftRun(t), gape = riftGape(t), half = riftHalfLength(t), crown = riftCrown(t);
        float base = GROUND_Y + 0.03F;
        float lipMax = RIFT_LIP * gape;
        // scar reaches 0.5 at RIFT_CLOSE+0.09, after which the crack and branches switch to dark
        // colours.
        float scar = clamp((t - RIFT_CLOSE) / 0.18F);
        float reach = RIFT_REACH * run;

        // The crack on the ground and its side branches.
        int n = 38;
        // The crack is a jagged line of 38 segments along lateral from −reach to +reach, its jag
        // narrowing toward the ends. The first segment starts at (0, −reach).
        float prevF = 0F, prevL = -reach;
        for (int i = 0; i <= n; i++) {
            float u = -1F + 2F * i / n;
            float ll = u * reach;
            float jag = (hash(salt, i * 31) - 0.5F) * 0.18F * (1F - Math.abs(u) * 0.4F);
            if (i > 0) {
                segment(vc, mat, tmp, cx, cy, cz, dx, dz, prevF, prevL, GROUND_Y + 0.014F, jag, ll, GROUND_Y + 0.014F,
                        0.034F, 0.048F, scar > 0.5F ? BASALT : Math.abs(u) < 0.5F ? HORIZON : HALO,
                        opaque(a * (0.92F - 0.35F * scar)));
            }
            prevF = jag; prevL = ll;
        }
        // Seven side branches at hashed positions, alternating sides, shorter toward the ends.
        for (int b = 0; b < 7; b++) {
            float u = (hash(salt, b * 47) - 0.5F) * 1.7F;
            float side = (b & 1) == 0 ? 1F : -1F;
            float len = (0.35F + 0.85F * hash(salt, b * 59)) * (1F - Math.abs(u) * 0.6F);
            float ang = (0.5F + 0.7F * hash(salt, b * 71)) * side;
            float sl = u * reach;
            float ef = Mth.sin(ang) * len;
            float el = sl + Mth.cos(ang) * len * 0.5F;
            segment(vc, mat, tmp, cx, cy, cz, dx, dz, 0F, sl, GROUND_Y + 0.014F, ef, el, GROUND_Y + 0.014F, 0.026F,
                    0.055F, scar > 0.5F ? ABYSS : SLATE, opaque(a * 0.8F));
        }

        // Jaws, ghosts, springs, flash, bite sparks and motes need a crack and crown both above
        // 0.05.
        if (half > 0.05F && crown > 0.05F) {
            float ang = riftJawAngle(t);
            float speed = riftJawSpeed(t);
            riftJaws(vc, mat, tmp, cx, cy, cz, dx, dz, half, base, ang, a, 1F, false);
            // Motion ghosts while the jaws move fast.
            if (speed > 2.5F) {
                // Ghost strength rises from jaw speed 2.5 to 24.5. Up to nine past angles, 0.0042
                // apart, are redrawn, skipping any within 0.012 rad of the current angle and
                // fading with age.
                float ghost = clamp((speed - 2.5F) / 22F);
                for (int g = 1; g <= RIFT_GHOSTS; g++) {
                    float back = g * 0.0042F;
                    float pastAngle = riftJawAngle(Math.max(0F, t - back));
                    if (Math.abs(pastAngle - ang) < 0.012F) continue;
                    float fade = ghost * (1F - g / 10F);
                    riftJaws(vc, mat, tmp, cx, cy, cz, dx, dz, half, base, pastAngle, a * fade * 0.55F, 0.72F, true);
                }
            }
            // Spring coils at both ends, wound by the jaw opening.
            float load = clamp((ang - RIFT_SHUT) / Math.max(0.1F, RIFT_OPEN - RIFT_SHUT));
            // load is the jaw opening as a 0..1 fraction of the range. More load winds the coils
            // tighter (1.4 to 3.0 turns), narrows them and brightens them.
            for (int end = -1; end <= 1; end += 2) {
                float ll = end * half * 0.98F;
                int coils = 16;
                for (int i = 0; i < coils; i++) {
                    float v = (float) i / (coils - 1);
                    float turn = v * TAU * (1.4F + 1.6F * load);
                    float rr = 0.2F * (1F - 0.22F * load);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.sin(turn) * rr,
                            ll + end * v * 0.16F * (1F - 0.4F * load), base + 0.16F + Mth.cos(turn) * rr, 0.03F,
                            0.03F, 0.03F, load > 0.6F ? GLACIER : HALO, opaque(a * (0.55F + 0.45F * load)));
                }
            }
            // Flash running along the closed jaws after the snap.
            float shock = t - RIFT_CLOSE - 0.03444F;
            // Starts 0.034 after RIFT_CLOSE. A front moving at 42 per unit of life runs from the
            // middle to both ends along the closed tips; boxes within 0.3 of it light up.
            if (shock > 0F && shock < 0.1F) {
                float front = shock * 42F;
                float fade = 1F - clamp(shock / 0.1F);
                for (int i = 0; i < 26; i++) {
                    float lu = -1F + 2F * i / 25F;
                    float prof = riftProfile(lu);
                    if (prof < 0.08F) continue;
                    float near = 1F - clamp(Math.abs(Math.abs(lu) - front) / 0.3F);
                    if (near <= 0F) continue;
                    float[] jt = new float[2];
                    riftJawPoint(1F, ang, RIFT_JAW * (0.42F + 0.58F * prof), jt);
                    float sz = 0.03F + 0.075F * near;
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, 0F, lu * half, base + jt[1] * 0.96F, sz, sz, sz,
                            near > 0.55F ? SINGULAR : GLACIER, opaque(a * fade * (0.35F + 0.65F * near)));
                }
            }
            // Sparks thrown out by the bite, plus a ground ring.
            float bite = t - RIFT_CLOSE - 0.0315F;
            // Starts 0.0315 after RIFT_CLOSE and lasts 0.22. Thirty-four sparks leave the lips,
            // stronger near the middle, each drawn at four trailing times 0.055 apart, oldest
            // first.
            if (bite > 0F && bite < 0.22F) {
                float sec = bite * 9F;
                float fade = 1F - clamp(bite / 0.22F);
                for (int i = 0; i < 34; i++) {
                    int seed = i * 173;
                    float ll = (hash(salt, seed) - 0.5F) * 2F * half * 0.96F;
                    float prof = riftProfile(clamp(Math.abs(ll) / Math.max(0.2F, half)));
                    if (prof < 0.1F) continue;
                    float side = (i & 1) == 0 ? 1F : -1F;
                    float vf = side * (1.3F + 3.1F * hash(salt, seed + 1)) * (0.45F + 0.55F * prof);
                    float vy = (2.6F + 4.2F * hash(salt, seed + 2)) * prof;
                    float vl = (hash(salt, seed + 3) - 0.5F) * 1.8F;
                    float y0 = base + 0.86099994F * prof;
                    for (int q = 3; q >= 0; q--) {
                        float ss = sec - q * 0.055F;
                        if (ss <= 0F) continue;
                        float yy = ballistic(y0, vy, ss, GROUND_Y + 0.04F);
                        float sz = (0.055F - q * 0.009F) * (0.5F + 0.5F * prof);
                        int rgb = q == 0 ? hash(salt, seed + 5) > 0.72F ? SINGULAR : GLACIER
                                : q == 1 ? HORIZON : HALO;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, vf * ss, ll + vl * ss, yy, sz, sz, sz, rgb,
                                opaque(a * fade * (1F - q * 0.19F)));
                    }
                }
                // A flat ring on each side spreads 1.35 per unit of sec, narrower at the crack
                // ends, until it passes 3.4.
                float ring = sec * 1.35F;
                if (ring < 3.4F) {
                    for (int i = 0; i < 30; i++) {
                        float ll = (-1F + 2F * i / 29F) * half;
                        float prof = riftProfile(clamp(Math.abs(ll) / Math.max(0.2F, half)));
                        for (int side = -1; side <= 1; side += 2) {
                            box(vc, mat, tmp, cx, cy, cz, dx, dz, side * ring * (0.35F + 0.65F * prof), ll,
                                    GROUND_Y + 0.022F, 0.046F, 0.03F, 0.046F, i % 4 == 0 ? GLACIER : HORIZON,
                                    opaque(a * fade * 0.85F * prof));
                        }
                    }
                }
            }
            // Motes rising out of the gap before the snap.
            float other = clamp((t - 0.65882355F) / 0.1F) * (1F - clamp((t - RIFT_CLOSE) / 0.08F));
            // Motes rise between t≈0.659 and RIFT_CLOSE. Each loops upward with fract and is
            // spread across the open gap by lipMax.
            if (other > 0.01F) {
                for (int i = 0; i < 12; i++) {
                    float u = (hash(salt, i * 113) - 0.5F) * 1.5F;
                    float prof = riftProfile(u);
                    if (prof < 0.2F) continue;
                    float rise = fract(hash(salt, i * 127) + t * 0.9F);
                    float yy = base + crown * prof * rise;
                    float ll = u * half;
                    float ff = (hash(salt, i * 131) - 0.5F) * lipMax * prof * 1.2F;
                    float sz = 0.04F * (1F - rise * 0.5F);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, sz, sz, sz, CHORUS,
                            opaque(a * other * (1F - rise)));
                }
            }
        }

        // One beat per tooth: arcs across the gap, a sweep along the jaws, a tally mark and pulled-in debris.
        for (int k = 0; k < RIFT_TEETH; k++) {
            // Beat k starts at (20+10k)/170, the times riftJawAngle uses for bites, so beats run
            // from about 0.118 to 0.588. Each lasts 0.16; the first future beat ends the loop.
            float when = (20F + k * 10F) / 170F;
            if (t < when) break;
            float age = t - when;
            if (age > 0.16F) continue;
            float u01 = clamp(age / 0.16F);
            float flash = 1F - clamp(age / 0.024F);
            // For 0.024 after a beat, five jagged bolts cross the gap between the jaw tips at the
            // current angle.
            if (flash > 0F) {
                float[] jawTip = new float[2];
                int arcs = 5;
                for (int arc = 0; arc < arcs; arc++) {
                    float lu = (arc + 0.5F) / arcs * 1.8F - 0.9F;
                    float prof = riftProfile(lu);
                    if (prof < 0.12F) continue;
                    float ll = lu * half;
                    riftJawPoint(1F, riftJawAngle(t), RIFT_JAW * (0.42F + 0.58F * prof), jawTip);
                    float span = RIFT_HINGE + jawTip[0];
                    int bolt = 9;
                    float prevFa = -span;
                    float prevYa = base + crown * prof * (0.25F + 0.45F * hash(salt, k * 17 + arc));
                    for (int b = 1; b <= bolt; b++) {
                        float v = (float) b / bolt;
                        float jig = (hash(salt, k * 211 + arc * 13 + b) - 0.5F) * 0.3F * prof;
                        float ffa = -span + 2F * span * v;
                        float yya = prevYa + jig * 0.6F;
                        segment(vc, mat, tmp, cx, cy, cz, dx, dz, prevFa, ll, prevYa, ffa, ll + jig * 0.5F, yya,
                                0.026F + 0.02F * flash, 0.03F, flash > 0.55F ? SINGULAR : GLACIER,
                                opaque(a * flash));
                        prevFa = ffa; prevYa = yya;
                    }
                }
            }
            // A bright spot sweeps both jaw rows from end to end over 0.085.
            float crisp = 1F - clamp(age / 0.085F);
            if (crisp > 0.02F) {
                float sweep = -1F + 2F * clamp(age / 0.085F);
                for (int side = -1; side <= 1; side += 2) {
                    float[] jt = new float[2];
                    for (int i = 0; i < 13; i++) {
                        float lu = -1F + 2F * i / 12F;
                        float prof = riftProfile(lu);
                        if (prof < 0.1F) continue;
                        float near = 1F - clamp(Math.abs(lu - sweep) / 0.42F);
                        if (near <= 0F) continue;
                        riftJawPoint(1F, riftJawAngle(t), RIFT_JAW * (0.42F + 0.58F * prof), jt);
                        float sz = 0.034F + 0.03F * near;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, side * (RIFT_HINGE + jt[0]), lu * half,
                                base + jt[1], sz, sz, sz, near > 0.65F ? SINGULAR : GLACIER,
                                opaque(a * crisp * near));
                    }
                }
            }
            // Tally marks on the ground at f=1.558, one per beat so far, spaced 0.42 apart and
            // centred; the newest rises and glows for 0.1.
            for (int done = 0; done <= k; done++) {
                float ll = (done - 4F) * 0.42F;
                float fresh = done == k ? 1F - clamp(age / 0.1F) : 0F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, 1.558F, ll, GROUND_Y + 0.03F + fresh * 0.1F, 0.055F,
                        0.055F + fresh * 0.04F, 0.055F,
                        fresh > 0.3F ? SINGULAR : done % 2 == 0 ? GLACIER : HORIZON,
                        opaque(a * (0.55F + 0.45F * fresh)));
            }
            // Five stones slide in from the sides along a smoothstep, lifting as they go. Any that
            // would sit inside the open lips are skipped.
            for (int i = 0; i < 5; i++) {
                int seed = k * 311 + i * 29;
                float side = (i & 1) == 0 ? 1F : -1F;
                float f0 = side * (1.6F + 1.8F * hash(salt, seed));
                float ll = (hash(salt, seed + 7) - 0.5F) * 2F * RIFT_REACH * run;
                float prof = riftProfile(clamp(Math.abs(ll) / Math.max(0.2F, RIFT_REACH * run)));
                float pull = u01 * u01 * (3F - 2F * u01);
                float ff = f0 * (1F - pull);
                float yy = GROUND_Y + 0.06F + pull * (0.35F + 0.9F * prof) + 0.25F * Mth.sin(pull * 3.1F);
                if (Math.abs(ff) < lipMax * prof * 0.8F) continue;
                fragment(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, 0.052F * (1F - 0.4F * pull),
                        pull * 7F + i, i % 3 == 0 ? ENDSTONE : HALO, ENDSTONE_DK,
                        opaque(a * (0.45F + 0.55F * (1F - pull))));
            }
            // Seven ground grains slide linearly toward the crack and fade over the beat.
            for (int i = 0; i < 7; i++) {
                float side = (i & 1) == 0 ? 1F : -1F;
                float f0 = side * (0.9F + 2.4F * hash(salt, k * 53 + i));
                float ll = (hash(salt, k * 59 + i * 3) - 0.5F) * 2F * RIFT_REACH * run;
                float ff = f0 * (1F - u01);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, GROUND_Y + 0.02F, 0.034F, 0.03F, 0.034F,
                        i % 4 == 0 ? GLACIER : HALO, opaque(a * (1F - u01) * 0.85F));
            }
        }

        // Fragments flung out when the rift shuts.
        float shut = clamp((t - RIFT_CLOSE) / 0.17F);
        // After RIFT_CLOSE, fourteen fragments fly out sideways at 1.5..3.1 per unit of sec from
        // hashed heights and fall to the ground.
        if (shut > 0F) {
            float sec = (t - RIFT_CLOSE) * 8.5F;
            for (int i = 0; i < 14; i++) {
                float side = (i & 1) == 0 ? 1F : -1F;
                float ll = (hash(salt, i * 151) - 0.5F) * 2F * RIFT_REACH * 0.9F;
                float speed = 1.5F + 1.6F * hash(salt, i * 157);
                float ff = side * speed * sec;
                float y0 = base + 1.0675F * hash(salt, i * 163);
                float yy = ballistic(y0, 1.3F, sec, GROUND_Y + 0.05F);
                fragment(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, 0.054F, sec * 5F + i,
                        i % 3 == 0 ? INVERT : GLACIER, BASALT, opaque(a * (1F - shut * 0.8F)));
            }
        }
    }

    // ------------------------------------------------------------------
    // Gate — ring, swirling posts and thrown stones
    // ------------------------------------------------------------------
    private static void renderGate(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                   float cx, float cy, float cz, float t,
                                   float dx, float dz, int alpha, int salt) {
        float a = alpha;
        float ring = gateRing(t);
        float floorY = GROUND_Y + 0.04F;
        float open = smooth(clamp((t - 0.13333334F) / 0.12F));
        float shut = clamp((t - GATE_SHUT) / 0.12F);
        float seedAng = hash(salt, 3) * TAU;

        // Ground marker rings laid down step by step.
        for (int step = 0; step < 4; step++) {
            // Four marker rings are laid at t=0, 5/180, 10/180 and 15/180. Each ring's ten marks
            // are shifted 2.5 spacings, so odd rings fall between even ones. They shrink with age
            // and as the gate opens, and are skipped at 0.008.
            float when = step * 5F / 180F;
            if (t < when) continue;
            float age = clamp((t - when) / 0.22F);
            for (int i = 0; i < 10; i++) {
                float ang = (i + step * 2.5F) / 10F * TAU;
                float rr = 2.12F;
                float sz = (0.055F - 0.02F * age) * (1F - 0.5F * open);
                if (sz <= 0.008F) continue;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr, GROUND_Y + 0.016F,
                        sz, 0.03F, sz, step == 3 ? GLACIER : HORIZON,
                        opaque(a * (0.4F + 0.18F * step) * (1F - age * 0.4F)));
            }
        }

        // Torus radius follows gateRing but shrinks smoothly during shut. The tube throbs, is
        // thinner before opening, and swells up to 1.8× while shutting.
        float soul = ring * (1F - smooth(shut));
        float tube = (0.17F + 0.035F * Mth.sin(t * 13F)) * (0.35F + 0.65F * open) * (1F + shut * 0.8F);
        if (soul > 0.04F && tube > 0.01F) {
            torus(vc, mat, tmp, cx, cy, cz, dx, dz, 0F, 0F, floorY + tube * 0.9F, soul, tube, 0F, t * 3.4F,
                    a * (0.55F + 0.45F * open), salt, false);
        }

        // Swirling posts bent inward by the ring's pull.
        if (open > 0.02F && shut < 1F) {
            // Sixteen posts rise 2.45 above the floor around the ring, bent inward by a pull
            // proportional to ring² that fades with shut.
            float strength = ring * ring * 0.42F * open * (1F - shut);
            int posts = 16;
            for (int i = 0; i < posts; i++) {
                float phase = hash(salt, i * 19) * TAU;
                float wave = 0.72F + 0.55F * hash(salt, i * 23);
                float drift = (hash(salt, i * 31) - 0.5F) * 0.22F;
                float ang = (float) i / posts * TAU + t * (0.25F + drift);
                float r0 = ring * (1.04F + 0.26F * hash(salt, i * 17));
                float prevF = 0F, prevL = 0F, prevY = 0F;
                int seg = 22;
                for (int h = 0; h <= seg; h++) {
                    float u = (float) h / seg;
                    float yy = floorY + u * 2.45F;
                    // Bend divides by 1+0.55·y², so posts lean most at the bottom. rr never goes
                    // below 22% of the ring radius.
                    float bend = strength / Math.max(0.5F, r0) / (1F + yy * yy * 0.55F);
                    float rr = Math.max(ring * 0.22F, r0 - bend);
                    float env = (float) Math.pow(u, 1.35);
                    // A Gaussian bump travels up each post, looping with fract, and adds to the
                    // swirl and sideways wave.
                    float travel = fract(t * 0.31F + i * 0.0625F + hash(salt, i * 37));
                    float bump = (u - travel) * 3.6F;
                    bump = (float) Math.exp(-bump * bump) * (0.55F + 0.45F * wave);
                    float swirl = (Mth.sin(phase + u * 5.6F * wave - t * 3.1F) * 0.62F
                            + Mth.sin(phase * 1.7F + u * 2.21F * wave + t * 1.9F) * 0.31F) * env + bump * 0.46F;
                    float lateral = (Mth.cos(phase + u * 4.3F * wave - t * 2.6F) * 0.42F
                            + Mth.cos(phase * 0.6F + u * 1.63F * wave - t * 1.3F) * 0.25F) * env + bump * 0.22F;
                    float ff = Mth.cos(ang + lateral * 0.5F) * (rr + swirl);
                    float ll = Mth.sin(ang + lateral * 0.5F) * (rr + swirl);
                    if (h > 0) {
                        float pull = clamp(bend / 0.9F);
                        segment(vc, mat, tmp, cx, cy, cz, dx, dz, prevF, prevL, prevY, ff, ll, yy,
                                0.028F + 0.02F * pull, 0.026F,
                                pull > 0.55F ? HORIZON : pull > 0.25F ? HALO : SLATE,
                                opaque(a * (0.42F + 0.52F * pull) * open * (1F - shut)));
                    }
                    prevF = ff; prevL = ll; prevY = yy;
                }
                // One bright crest per post climbs with fract, placed with the same bend as the
                // post.
                float crest = fract(t * 0.42F + i * 0.0625F);
                float cy2 = floorY + crest * 2.45F;
                float cbend = strength / Math.max(0.5F, r0) / (1F + cy2 * cy2 * 0.55F);
                float crr = Math.max(ring * 0.22F, r0 - cbend)
                        + Mth.sin(phase + crest * 5.6F * wave - t * 3.1F) * 0.17F * crest;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * crr, Mth.sin(ang) * crr, cy2, 0.042F, 0.042F,
                        0.042F, GLACIER, opaque(a * open * (1F - shut) * (1F - crest * 0.55F)));
            }
        }

        // Each pass: a stone is drawn in, flashes, then is thrown out bouncing.
        for (int pass = 0; pass < 7; pass++) {
            // Seven stones, 0.1 apart from GATE_PASS0. The first not yet approaching ends the
            // loop, since the times increase.
            float when = GATE_PASS0 + pass * GATE_PASS_STEP;
            if (t < when - 0.035F) break;
            float ang = seedAng + pass * 0.8975979F;
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            float inAng = ang + 2.6F;
            float age = t - when;
            // In the 0.035 before its time, a stone is drawn in from 1.9× the ring radius to the
            // ring, sinking slightly.
            if (age < 0F) {
                float u = clamp((age + 0.035F) / 0.035F);
                float rr = ring * (1.9F - 0.9F * u);
                fragment(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(inAng) * rr, Mth.sin(inAng) * rr,
                        floorY + 0.22F - 0.18F * u, 0.085F, u * 5F, ENDSTONE, ENDSTONE_DK, opaque(a * 0.9F));
            } else if (age < 0.03F) {
                // For the next 0.03, nine SINGULAR cubes spiral outward from the centre and fade.
                float u = age / 0.03F;
                for (int i = 0; i < 9; i++) {
                    float aa = i / 9F * TAU + u * 5F;
                    float rr = ring * (0.25F + 0.7F * u);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(aa) * rr, Mth.sin(aa) * rr,
                            floorY + 0.06F + u * 0.25F, 0.045F, 0.045F, 0.045F, SINGULAR, opaque(a * (1F - u)));
                }
            } else {
                // Then the stone is thrown at 3.5 per unit of sec with upward speed 4.4, bouncing
                // on the floor. It fades between sec 1.9 and 2.7 with a nine-box trail sampled
                // 0.085 back along its path.
                float sec = (age - 0.03F) * 9F;
                float dist = 3.5F * sec;
                float yy = ballistic(floorY + 0.1F, 4.4F, sec, floorY + 0.05F);
                float ff = ca * dist, ll = sa * dist;
                float life = 1F - clamp((sec - 1.9F) / 0.8F);
                if (life > 0.01F) {
                    fragment(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, 0.082F, sec * 6.5F + pass, INVERT, BASALT,
                            opaque(a * life));
                    int trail = 9;
                    for (int i = 1; i <= trail; i++) {
                        float back = sec - i * 0.085F;
                        if (back <= 0F) break;
                        float by = ballistic(floorY + 0.1F, 4.4F, back, floorY + 0.05F);
                        float bd = 3.5F * back;
                        float fade = (1F - (float) i / (trail + 1)) * life;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, ca * bd, sa * bd, by, 0.03F, 0.03F, 0.03F,
                                (i & 1) == 0 ? INVERT : HALO, opaque(a * fade * 0.75F));
                    }
                }
            }
        }

        // Closing shock ring and a shrinking core.
        if (shut > 0F) {
            // Closing ring grows from 0.4 to 3.4 with at least 24 boxes, while a 16-cube core
            // shrinks from 0.42 to nothing.
            float rr = 0.4F + 3F * smooth(shut);
            int n = Math.max(24, Math.round(rr * 18F));
            for (int i = 0; i < n; i++) {
                float ang = (float) i / n * TAU;
                float wob = 1F + 0.05F * Mth.sin(ang * 6F + t * 11F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr * wob, Mth.sin(ang) * rr * wob,
                        GROUND_Y + 0.016F, 0.046F, 0.03F, 0.046F, i % 6 == 0 ? SINGULAR : HORIZON,
                        opaque(a * (1F - shut) * 0.9F));
            }
            float core = (1F - shut) * 0.42F;
            if (core > 0.03F) {
                for (int i = 0; i < 16; i++) {
                    float aa = i * 2.39996F + t * 7F;
                    float el = (hash(salt, i * 23) - 0.5F) * 2.4F;
                    float rr2 = core * Mth.cos(el);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(aa) * rr2, Mth.sin(aa) * rr2,
                            floorY + 0.2F + core * Mth.sin(el), 0.04F, 0.04F, 0.04F, (i & 1) == 0 ? GLACIER : HORIZON,
                            opaque(a * (1F - shut)));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Chain — arcs jump sigil to sigil, each charges and detonates
    // ------------------------------------------------------------------
    private static void renderChain(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                    float cx, float cy, float cz, float t,
                                    float dx, float dz, float alpha, int salt) {
        float a = alpha;
        float floorY = GROUND_Y;
        float[] st = new float[3], nx = new float[3];

        // Arc travelling from each sigil to the next.
        for (int i = 0; i + 1 < CHAIN_LINKS; i++) {
            // An arc leaves sigil i at its fire time. Because it crosses in CHAIN_TRAVEL, it
            // reaches station i+1 exactly at chainArrive(i+1). The first sigil not yet fired ends
            // the loop.
            float leave = chainFire(i);
            if (t < leave) break;
            chainStation(i, salt, st);
            chainStation(i + 1, salt, nx);
            float run = clamp((t - leave) / CHAIN_TRAVEL);
            float live = smooth(run);
            int steps = 22;
            for (int k = 1; k <= steps; k++) {
                float u = (float) k / steps;
                if (u > live) break;
                float ff = st[0] + (nx[0] - st[0]) * u;
                float ll = st[1] + (nx[1] - st[1]) * u;
                float sag = Mth.sin(u * TAU * 1.5F + i * 2.1F) * 0.22F * (1F - u * 0.4F);
                float yy = st[2] + (nx[2] - st[2]) * u + Mth.sin(u * (float) Math.PI) * 0.3F + sag * 0.5F;
                float side = Mth.cos(u * TAU * 1.5F + i * 2.1F) * 0.16F;
                // head is 1 at the arc's leading edge and fades 0.22 behind it. The arc thins with
                // age after 0.04.
                float head = 1F - clamp((live - u) / 0.22F);
                float age = clamp((t - leave - 0.04F) / 0.1F);
                float th = (0.02F + 0.055F * head) * (1F - 0.45F * age);
                float beat = 0.55F + 0.45F * Mth.sin(t * 26F - u * 7F + i);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, ff - (nx[1] - st[1]) * 0.0F + side * (nx[1] - st[1]) * 0.25F,
                        ll + side, yy, th, th, th, head > 0.6F ? SINGULAR : head > 0.22F ? GLACIER : HORIZON,
                        opaque(a * (0.3F + 0.7F * head) * (0.55F + 0.45F * beat)));
            }
        }

        // Each sigil is drawn from its arrival. Before its fire time it charges; from then on it
        // shows the detonation.
        for (int i = 0; i < CHAIN_LINKS; i++) {
            float arrive = chainArrive(i);
            if (t < arrive) break;
            float fire = chainFire(i);
            chainStation(i, salt, st);
            float sf = st[0], sl = st[1], sy = st[2];
            if (t < fire) {
                // Charging: a tightening ring of cubes, ground marks and pulses.
                float w = clamp((t - arrive) / Math.max(0.0001F, fire - arrive));
                // Same radius as chainCell: 1.25+0.1i at arrival, shrinking smoothly to 0.12. Each
                // ring cube is queued with VoidPortalFx and drawn as a slightly larger NOTHING
                // box.
                float r = (1.25F + i * 0.1F) * (1F - smooth(w)) + 0.12F;
                float spin = t * (6F + 16F * w) + i * 1.3F;
                int ring = 14;
                for (int k = 0; k < ring; k++) {
                    float ang = k * TAU / ring + spin;
                    float ca = Mth.cos(ang), sa = Mth.sin(ang);
                    float tilt = Mth.sin(ang * 2F + t * 3F) * 0.22F * (1F - w);
                    float half = 0.055F + 0.03F * w;
                    VoidPortalFx.queueCube(WeaponWorldVfxManager.camX() + cx + (sf + ca * r) * dx - (sl + sa * r) * dz, WeaponWorldVfxManager.camY() + cy + sy + tilt,
                            WeaponWorldVfxManager.camZ() + cz + (sf + ca * r) * dz + (sl + sa * r) * dx, half, ang * 0.7F + t);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + ca * r, sl + sa * r, sy + tilt, half * 1.18F,
                            half * 1.18F, half * 1.18F, NOTHING, opaque(a * 0.85F));
                }
                float groundR = r * 1.35F;
                int marks = 24;
                for (int k = 0; k < marks; k++) {
                    float ang = k * TAU / marks - spin * 0.4F;
                    float blink = 0.35F + 0.65F * (0.5F + 0.5F * Mth.sin(t * 22F + k * 0.9F));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + Mth.cos(ang) * groundR, sl + Mth.sin(ang) * groundR,
                            floorY + 0.012F, 0.04F, 0.03F, 0.04F, blink > 0.75F ? HORIZON : HALO,
                            opaque(a * blink * (0.35F + 0.65F * w)));
                }
                // Three pulse rings at the start, one third and two thirds of the charge window,
                // each expanding for 0.055.
                for (int beat = 0; beat < 3; beat++) {
                    float when = arrive + (fire - arrive) * beat / 3F;
                    float age = (t - when) / 0.055F;
                    if (age < 0F || age > 1F) continue;
                    float rr = 0.25F + age * 1.5F;
                    int n = 18;
                    for (int k = 0; k < n; k++) {
                        float ang = k * TAU / n;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + Mth.cos(ang) * rr, sl + Mth.sin(ang) * rr, sy,
                                0.03F, 0.03F, 0.03F, GLACIER, opaque(a * (1F - age) * 0.75F));
                    }
                }
            } else {
                // Detonated: imploding shell, flash rings, ground wave, scorch and debris.
                float age = (t - fire) * 200F / 26F;
                // Times here are in the same 200-per-life ticks as chainFire. The shell implodes
                // over 26 ticks as r=blast·(1−age)³; for example age 0.5 gives 12.5% of the blast
                // radius.
                float blast = chainBlast(i);
                if (age < 1F) {
                    float fall = 1F - age;
                    float r = blast * fall * fall * fall;
                    int shell = 26 + i * 3;
                    for (int k = 0; k < shell; k++) {
                        float u = (k + 0.5F) / shell;
                        float phi = (float) Math.acos(1F - 2F * u);
                        float theta = k * 2.39996F + t * 1.2F;
                        float sinp = Mth.sin(phi);
                        float px = Mth.cos(theta) * sinp * r;
                        float pz = Mth.sin(theta) * sinp * r;
                        float py = Mth.cos(phi) * r * 0.8F;
                        float half = 0.045F + 0.045F * age;
                        VoidPortalFx.queueCube(WeaponWorldVfxManager.camX() + cx + (sf + px) * dx - (sl + pz) * dz, WeaponWorldVfxManager.camY() + cy + sy + py,
                                WeaponWorldVfxManager.camZ() + cz + (sf + px) * dz + (sl + pz) * dx, half, theta);
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + px, sl + pz, sy + py, half * 1.15F, half * 1.15F,
                                half * 1.15F, NOTHING, opaque(a * (0.55F + 0.45F * age)));
                    }
                    // In the last 38% of the implosion, three orthogonal flash rings grow to 0.55
                    // of the blast and fade.
                    float flash = clamp((age - 0.62F) / 0.38F);
                    if (flash > 0F) {
                        float fr = blast * 0.55F * flash;
                        for (int ringIdx = 0; ringIdx < 3; ringIdx++) {
                            int n = 30;
                            for (int k = 0; k < n; k++) {
                                float ang = k * TAU / n;
                                float ca = Mth.cos(ang) * fr, sa = Mth.sin(ang) * fr;
                                float px = ringIdx == 0 ? ca : ringIdx == 1 ? ca : 0F;
                                float py = ringIdx == 0 ? sa : ringIdx == 1 ? 0F : ca;
                                float pz = ringIdx == 0 ? 0F : ringIdx == 1 ? sa : sa;
                                box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + px, sl + pz, sy + py, 0.03F, 0.03F, 0.03F,
                                        flash > 0.55F ? GLACIER : SINGULAR, opaque(a * (1F - flash) * 0.9F));
                            }
                        }
                    }
                }
                // A ground wave spreads to the blast radius over 34 ticks with hashed jitter.
                float wave = (t - fire) * 200F / 34F;
                if (wave < 1F) {
                    float rr = blast * smooth(wave);
                    int n = 44 + i * 4;
                    for (int k = 0; k < n; k++) {
                        float ang = k * TAU / n + hash(salt, i * 7 + k) * 0.12F;
                        float jag = 1F + (hash(salt, k * 13 + i) - 0.5F) * 0.1F;
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + Mth.cos(ang) * rr * jag,
                                sl + Mth.sin(ang) * rr * jag, floorY + 0.014F, 0.055F, 0.03F, 0.055F,
                                (k & 3) == 0 ? GLACIER : HORIZON, opaque(a * (1F - wave) * 0.95F));
                    }
                }
                // Scorch marks fade in over 12 ticks and then stay for the rest of the effect.
                float scar = clamp((t - fire) * 200F / 12F);
                int n = 20;
                for (int k = 0; k < n; k++) {
                    float ang = hash(salt, i * 101 + k) * TAU;
                    float rr = chainBlast(i) * (0.25F + 0.55F * hash(salt, i * 103 + k));
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, sf + Mth.cos(ang) * rr, sl + Mth.sin(ang) * rr,
                            floorY + 0.008F, 0.05F, 0.021F, 0.05F, (k & 1) == 0 ? BASALT : SLATE,
                            opaque(a * scar * 0.8F));
                }
                // Four end stone pieces are thrown out on ballistic arcs and lose up to 45% of
                // alpha over 0.3 of life.
                for (int k = 0; k < 4; k++) {
                    float sec = (t - fire) * 10F;
                    float ang = hash(salt, i * 57 + k * 11) * TAU;
                    float speed = 1.7F + 1.5F * hash(salt, i * 59 + k * 13);
                    float rr = speed * sec * 0.55F;
                    float yy = ballistic(sy, 3.4F + 2F * hash(salt, i * 61 + k), sec, floorY + 0.06F);
                    float sz = 0.055F + 0.03F * hash(salt, i * 67 + k);
                    fragment(vc, mat, tmp, cx, cy, cz, dx, dz, sf + Mth.cos(ang) * rr, sl + Mth.sin(ang) * rr, yy, sz,
                            sec * 2.4F + k, ENDSTONE, ENDSTONE_DK, opaque(a * (1F - clamp((t - fire) / 0.3F) * 0.45F)));
                }
            }
        }

        // After the last sigil, a spark runs back along the chain.
        float last = chainFire(6);
        // After the last fire, at 0.975, a spark runs back along the six links from the last sigil
        // toward the first over 10 ticks. Example: drain 0.25 gives u=0.75, which puts the spark
        // half way along link 4.
        float drain = (t - last) * 200F / 10F;
        if (drain > 0F && drain < 1F) {
            float u = 1F - drain;
            for (int i = 0; i + 1 < CHAIN_LINKS; i++) {
                chainStation(i, salt, st);
                chainStation(i + 1, salt, nx);
                float seg = i / 6F;
                float local = clamp((u - seg) * 6F);
                if (local <= 0F || local >= 1F) continue;
                float ff = st[0] + (nx[0] - st[0]) * local;
                float ll = st[1] + (nx[1] - st[1]) * local;
                float yy = st[2] + (nx[2] - st[2]) * local + Mth.sin(local * (float) Math.PI) * 0.3F;
                box(vc, mat, tmp, cx, cy, cz, dx, dz, ff, ll, yy, 0.075F, 0.075F, 0.075F, SINGULAR, opaque(a));
            }
        }
        // Final blast at the last sigil.
        float boom = (t - last - 0.05F) * 200F / 30F;
        if (boom > 0F) {
            chainStation(6, salt, st);
            float grow = smooth(clamp(boom));
            float fade = 1F - clamp((boom - 0.55F) / 0.45F);
            float r = 4.1000004F * grow;
            if (fade > 0.01F) {
                int n = 54;
                for (int k = 0; k < n; k++) {
                    float u = (k + 0.5F) / n;
                    float phi = (float) Math.acos(1F - 2F * u);
                    float theta = k * 2.39996F + t * 0.8F;
                    float sinp = Mth.sin(phi);
                    float px = Mth.cos(theta) * sinp * r;
                    float pz = Mth.sin(theta) * sinp * r;
                    float py = Mth.cos(phi) * r * 0.75F;
                    float half = 0.075F * (1F - grow * 0.4F);
                    VoidPortalFx.queueCube(WeaponWorldVfxManager.camX() + cx + (st[0] + px) * dx - (st[1] + pz) * dz, WeaponWorldVfxManager.camY() + cy + st[2] + py,
                            WeaponWorldVfxManager.camZ() + cz + (st[0] + px) * dz + (st[1] + pz) * dx, half, theta);
                    box(vc, mat, tmp, cx, cy, cz, dx, dz, st[0] + px, st[1] + pz, st[2] + py, half * 1.2F, half * 1.2F,
                            half * 1.2F, NOTHING, opaque(a * fade));
                }
                int cols = 16;
                for (int k = 0; k < cols; k++) {
                    float ang = k * TAU / cols + t * 0.6F;
                    float rr = r * (0.55F + 0.45F * hash(salt, k * 23));
                    for (float h = 0F; h < 1F; h += 0.14F) {
                        float yy = st[2] + h * (1.6F + 0.9F * grow);
                        box(vc, mat, tmp, cx, cy, cz, dx, dz, st[0] + Mth.cos(ang) * rr * (1F - h * 0.35F),
                                st[1] + Mth.sin(ang) * rr * (1F - h * 0.35F), yy, 0.04F, 0.04F, 0.04F, INVERT,
                                opaque(a * fade * (1F - h) * 0.85F));
                    }
                }
            }
        }
    }

    private static float catenary(float u, float slack) {
        if (slack <= 1e-4F) return 0F;
        float shape = 2.2F + 6.0F * clamp(slack);
        float g0 = (float) Math.cosh(shape * 0.5);
        return (g0 - (float) Math.cosh(shape * (u - 0.5F))) / shape * (0.9F + 2.4F * slack);
    }

    /** Height along a throw from y0 at speed vy; below the floor it settles with a damped bounce. */
    private static float ballistic(float y0, float vy, float sec, float floorY) {
        // Parabola with a fixed 4.5·sec² drop. While above the floor, this is the height.
        float y = y0 + vy * sec - 4.5F * sec * sec;
        if (y >= floorY) return y;
        // Below the floor, a bounce of up to 0.22 is damped by 1/(1+2.6·over), where over is how
        // far the parabola has sunk. Example: over=1 keeps about 28% of that bounce.
        float over = floorY - y, damp = 1F / (1F + over * 2.6F), wave = Math.abs(Mth.sin(over * 4.2F));
        return floorY + wave * 0.22F * damp;
    }

    private static float dist(float f0, float l0, float y0, float f1, float l1, float y1) {
        float df = f1 - f0, dl = l1 - l0, dy = y1 - y0;
        return Mth.sqrt(df * df + dl * dl + dy * dy);
    }

    /** Ray against the octahedron |f|+|l|+|y| <= w: entry/exit distances and face normals. */
    private static boolean octaHit(float ox, float ol, float oy, float dxr, float dlr, float dyr,
                                   float w, float[] out) {
        // Slab test against the eight half-spaces s·p ≤ w. A ray parallel to a face misses if it
        // starts outside it. Faces the ray enters raise near and faces it leaves lower far, and a
        // hit needs near < far.
        if (w <= 1e-3F) return false;
        float near = -1e9F, far = 1e9F; int nearPlane = -1, farPlane = -1;
        for (int plane = 0; plane < 8; plane++) {
            float sf = (plane & 1) == 0 ? 1F : -1F, sl = (plane & 2) == 0 ? 1F : -1F, sy = (plane & 4) == 0 ? 1F : -1F;
            float denom = sf * dxr + sl * dlr + sy * dyr, num = w - (sf * ox + sl * ol + sy * oy);
            if (Math.abs(denom) < 1e-6F) { if (num < 0F) return false; continue; }
            float hit = num / denom;
            if (denom > 0F) { if (hit < far) { far = hit; farPlane = plane; } }
            else if (hit > near) { near = hit; nearPlane = plane; }
        }
        if (far <= near || farPlane < 0 || nearPlane < 0) return false;
        float inv = 0.57735026F;
        // Hits store distance then unit face normal: indices 0..3 are for entry, 4..7 for exit.
        // From inside, near is negative and far is the next exit, which prismRay relies on.
        out[0] = near; out[1] = ((nearPlane & 1) == 0 ? 1 : -1) * inv; out[2] = ((nearPlane & 2) == 0 ? 1 : -1) * inv; out[3] = ((nearPlane & 4) == 0 ? 1 : -1) * inv;
        out[4] = far; out[5] = ((farPlane & 1) == 0 ? 1 : -1) * inv; out[6] = ((farPlane & 2) == 0 ? 1 : -1) * inv; out[7] = ((farPlane & 4) == 0 ? 1 : -1) * inv;
        return true;
    }

    private static boolean refract(float[] out, float ix, float il, float iy, float nx, float nl, float ny, float eta) {
        // The normal is flipped to face the incoming ray. If Snell's law has no solution, out
        // becomes the mirror reflection and false is returned. Otherwise out is the refracted
        // direction, normalised.
        float cosi = -(ix * nx + il * nl + iy * ny);
        if (cosi < 0F) { cosi = -cosi; nx = -nx; nl = -nl; ny = -ny; }
        float k = 1F - eta * eta * (1F - cosi * cosi);
        if (k < 0F) { out[0] = ix + 2F * cosi * nx; out[1] = il + 2F * cosi * nl; out[2] = iy + 2F * cosi * ny; return false; }
        float c = eta * cosi - Mth.sqrt(k);
        out[0] = eta * ix + c * nx; out[1] = eta * il + c * nl; out[2] = eta * iy + c * ny;
        float len = Mth.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        if (len > 1e-5F) { out[0] /= len; out[1] /= len; out[2] /= len; }
        return true;
    }

    // Tilts a point in the l/y plane, then spins it in the f/l plane; unspinPoint undoes it.
    private static void spinPoint(float[] out, float f, float l, float y, float tilt, float spin) {
        // Tilts by tilt in the l/y plane, then spins by spin in the f/l plane.
        float ct = Mth.cos(tilt), st = Mth.sin(tilt);
        float l1 = l * ct - y * st, y1 = l * st + y * ct;
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        out[0] = f * cs - l1 * sn; out[1] = f * sn + l1 * cs; out[2] = y1;
    }
    private static void unspinPoint(float[] out, float f, float l, float y, float tilt, float spin) {
        // Applies the inverse: spin back by −spin, then tilt back by −tilt, so
        // unspinPoint(spinPoint(p)) returns p.
        float cs = Mth.cos(spin), sn = Mth.sin(spin), f1 = f * cs + l * sn, l1 = -f * sn + l * cs;
        float ct = Mth.cos(tilt), st = Mth.sin(tilt); out[0] = f1; out[1] = l1 * ct + y * st; out[2] = -l1 * st + y * ct;
    }

    private static void segment(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                float cx, float cy, float cz, float dx, float dz,
                                float f0, float l0, float y0,
                                float f1, float l1, float y1, float w, int rgb, int alpha) {
        // Pitch defaults to 1.15·w, but never below 0.03.
        segment(vc, mat, tmp, cx, cy, cz, dx, dz, f0, l0, y0, f1, l1, y1, w, Math.max(0.03F, w * 1.15F), rgb, alpha);
    }

    private static void segment(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                float cx, float cy, float cz, float dx, float dz,
                                float f0, float l0, float y0,
                                float f1, float l1, float y1, float w, float pitch, int rgb, int alpha) {
        // Skipped for invisible, zero-width or near-zero-length segments.
        if (alpha <= 0 || w <= 0F) return;
        float df = f1 - f0, dl = l1 - l0, dy = y1 - y0;
        float len = Mth.sqrt(df * df + dl * dl + dy * dy);
        if (len < 0.0005F) return;
        // Steps are clamped to 1..26 and both ends are drawn. Example: length 1.0 with pitch 0.055
        // gives 18 steps, so 19 boxes.
        int n = Math.max(1, Math.min(26, Math.round(len / Math.max(0.03F, pitch))));
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n;
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f0 + df * u, l0 + dl * u, y0 + dy * u,
                    w, w, w, rgb, alpha);
        }
    }

    private static void spaghetti(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                  float cx, float cy, float cz, float dx, float dz,
                                  float ang, float r, float y, float rs, float size, float aFade,
                                  int idx) {
        // Nothing is drawn inside 98% of the horizon. over is 0 at the horizon and 1 at 1.9 beyond
        // it. Near the horizon the links spread up to 3.6× further apart, shrink by over^1.6, and
        // stretch along the forward half-extent.
        if (r <= rs * 0.98F) return;
        float over = clamp((r - rs) / 1.9F);
        float stretch = 1F + 2.6F * (1F - over) * (1F - over);
        float thin = (float) Math.pow(over, 1.6);
        // Five links, stretched and thinned as they near the horizon.
        for (int k = 0; k < 5; k++) {
            float back = k * 0.085F * stretch;
            float rr = r + back, sz = size * thin * (1F - k * 0.13F);
            if (sz <= 0.006F) continue;
            float along = sz * (0.6F + 1.9F * (1F - over));
            box(vc, mat, tmp, cx, cy, cz, dx, dz, Mth.cos(ang) * rr, Mth.sin(ang) * rr, y,
                    along, sz * 0.75F, sz * 0.75F,
                    k == 0 ? (over < 0.22F ? GLACIER : ENDSTONE) : ((idx + k) & 1) == 0 ? ENDSTONE : ENDSTONE_DK,
                    opaque(aFade * (1F - k * 0.10F)));
        }
    }

    private static void torus(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                              float cx, float cy, float cz, float dx, float dz,
                              float of, float ol, float oy,
                              float ring, float tube, float tilt, float phase, float a, int salt,
                              boolean dashed) {
        // Skipped for a tiny ring or tube. 24..64 steps around, about 26 per block of radius; each
        // section has 8 cubes, or 4 when dashed.
        if (ring <= 0.01F || tube <= 0.003F) return;
        int around = Math.max(24, Math.min(64, Math.round(ring * 26F)));
        int section = dashed ? 4 : 8;
        float ct = Mth.cos(tilt), st = Mth.sin(tilt);
        for (int i = 0; i < around; i++) {
            float ang = (float) i / around * TAU, ca = Mth.cos(ang), sa = Mth.sin(ang);
            float rf = ca * ring, rl = sa * ring * ct, ry = sa * ring * st;
            float nfx = ca, nlx = sa * ct, nyx = sa * st;
            float vfx = 0F, vlx = -st, vyx = ct;
            for (int s = 0; s < section; s++) {
                // Cross-section angle twists by half the ring angle, plus phase. The upper part
                // (ss > 0.35) is drawn bright and the rest dark.
                float sang = (float) s / section * TAU + phase + ang * 0.5F;
                float cs = Mth.cos(sang), ss = Mth.sin(sang);
                float f = of + rf + (nfx * cs + vfx * ss) * tube;
                float l = ol + rl + (nlx * cs + vlx * ss) * tube;
                float y = oy + ry + (nyx * cs + vyx * ss) * tube;
                boolean crest = ss > 0.35F;
                float flick = 0.74F + 0.26F * Mth.sin(ang * 5F + phase * 3F + s * 1.1F);
                box(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, y, 0.030F, 0.030F, 0.030F,
                        crest ? (flick > 0.93F ? GLACIER : HORIZON) : ((i + s) & 1) == 0 ? BASALT : ABYSS,
                        opaque(a * (crest ? flick : 0.85F)));
            }
        }
        // Bright inner lip of the ring.
        int lipN = Math.max(20, Math.round(ring * 22F));
        for (int i = 0; i < lipN; i++) {
            // Inner lip radius is ring − 0.92·tube. It is the same for every step, so if it is too
            // small the loop stops at once.
            float ang = (float) i / lipN * TAU, rr = ring - tube * 0.92F;
            if (rr <= 0.02F) break;
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            float pulse = 0.68F + 0.32F * Mth.sin(ang * 3F - phase * 4F);
            box(vc, mat, tmp, cx, cy, cz, dx, dz, of + ca * rr, ol + sa * rr * ct, oy + sa * rr * st,
                    0.024F, 0.024F, 0.024F, pulse > 0.90F ? SINGULAR : GLACIER, opaque(a * pulse));
        }
    }

    private static void fragment(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                 float cx, float cy, float cz, float dx, float dz,
                                 float f, float l, float y, float size, float roll,
                                 int bright, int dark, int alpha) {
        // Three cubes along the roll direction, the middle one bright and full size, the outer two
        // dark at 72%; tiny fragments are skipped.
        if (size <= 0.008F) return;
        float c = Mth.cos(roll), s = Mth.sin(roll);
        for (int k = 0; k < 3; k++) {
            float off = (k - 1) * size * 0.78F, ox = off * c, oy = off * s * 0.55F, oz = off * s;
            float sz = size * (k == 1 ? 1F : 0.72F);
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f + ox, l + oz, y + oy, sz, sz, sz, k == 1 ? bright : dark, alpha);
        }
    }

    private static void node(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                             float cx, float cy, float cz, float dx, float dz,
                             float f, float l, float y, float size, float roll, float collapse, float alpha) {
        if (size <= 0.004F) return;
        float fade = 1F - collapse * 0.75F;
        for (int k = 0; k < 4; k++) {
            float ang = k * (float)(Math.PI * 0.5) + roll;
            box(vc, mat, tmp, cx, cy, cz, dx, dz, f + Mth.cos(ang) * size * 0.46F,
                    l + Mth.sin(ang) * size * 0.46F, y,
                    size * 0.52F, size * 0.52F, size * 0.52F, NOTHING, opaque(alpha * fade));
        }
        box(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, y, size * 0.40F, size * 0.90F, size * 0.40F,
                ABYSS, opaque(alpha * fade));
        float spike = size * (1.55F + 0.45F * Mth.sin(roll * 1.7F)) * (1F - collapse);
        for (int s = 0; s < 6; s++) {
            float sx = (s == 0 ? 1F : s == 1 ? -1F : 0F) * spike;
            float sz = (s == 2 ? 1F : s == 3 ? -1F : 0F) * spike;
            float sy = (s == 4 ? 1F : s == 5 ? -1F : 0F) * spike;
            if (s < 4) {
                float c = Mth.cos(roll), sn = Mth.sin(roll); float rx = sx * c - sz * sn; sz = sx * sn + sz * c; sx = rx;
            }
            segment(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, y, f + sx, l + sz, y + sy,
                    size * 0.26F, 0.04F, s >= 4 ? GLACIER : HORIZON, opaque(alpha * 0.92F * fade));
        }
    }

    private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                            float cx, float cy, float cz, float dx, float dz,
                            float f, float lateral, float y, float hf, float hy, float hl,
                            int rgb, int alpha) {
        // Skipped for invisible cubes or any non-positive half-extent. f runs along (dx,dz) and
        // lateral along (−dz,dx); y is added to cy.
        if (alpha <= 0 || hf <= 0F || hy <= 0F || hl <= 0F) return;
        float x = cx + dx * f - dz * lateral, z = cz + dz * f + dx * lateral;
        WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, x, cy + y, z, hf, hy, hl, rgb, alpha);
    }

    /** Faint fades vanish; visible ones are raised to at least the solid floor. */
    private static int opaque(float v) {
        // Rounds, drops anything at 10 or below, raises the rest to SOLID_FLOOR and caps at 255.
        // Examples: 8→0, 100→208, 300→255.
        int i = Math.round(v);
        if (i <= 10) return 0;
        return i < SOLID_FLOOR ? SOLID_FLOOR : Math.min(255, i);
    }

    private static float clamp(float x) {
        return Mth.clamp(x, 0F, 1F);
    }

    private static float fract(float x) {
        // Fractional part that also works for negatives: fract(−0.25)=0.75.
        return x - (float) Math.floor(x);
    }

    private static float smooth(float x) {
        // Smoothstep on the clamped input: 0.5→0.5 and 0.25→0.15625.
        x = clamp(x); return x * x * (3F - 2F * x);
    }

    // Integer hash of (seed, n) mapped to [0, 1].
    private static float hash(int seed, int n) {
        // Multiply-xorshift mix of seed and n. The low 16 bits divided by 65535 give a value from
        // 0 to 1, and the same pair always gives the same value.
        int h = seed ^ (n * 0x45D9F3B);
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535F;
    }
}
