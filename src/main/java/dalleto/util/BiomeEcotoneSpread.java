/*
 * Produces deterministic, seed-driven 2D noise and uses it to blend per-block terrain materials
 * and snow potential across region boundaries. simplex2 is the base gradient-noise primitive.
 * warpedPatchSigned, vegetationClumpFactor and flowerColonySelector stack several simplex2 calls,
 * each on the seed XORed with its own constant, into domain-warped fields. blendChunkSurface and
 * buildScatteredSnowField each place one jittered point per cell of a skewed triangular lattice,
 * query caller-supplied samplers there, and average the samples per block or per 4-block cell with
 * a (r²−d²)² falloff. JITTER_SINCOS and GRAD2 are written only in the static initializer and only
 * read afterwards.
 */
package dalleto.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BiomeEcotoneSpread {

    private BiomeEcotoneSpread() {}

    /**
     * Skew and unskew factors of 2D simplex noise, (√3−1)/2 and (3−√3)/6. Adding (x+z)·F2 maps the
     * plane onto a square grid whose cells split into two triangles, and subtracting (i+j)·G2 maps
     * a grid vertex back.
     */
    private static final double F2 = 0.366025403784438646;
    private static final double G2 = 0.211324865405187118;

    private static final double SQRT_HALF = Math.sqrt(0.5);
    /**
     * Height of one lattice triangle in unskewed units. Any position lies within two thirds of it
     * (the circumradius) of its nearest vertex, so MAX_GRID_DIST bounds the distance from any
     * position to that vertex's jittered point.
     */
    private static final double TRIANGLE_HEIGHT = SQRT_HALF;
    /**
     * Equals √2 ≈ 1.414, the reciprocal of the triangle height, so multiplying a distance by it
     * gives a count of triangle rows.
     */
    private static final double INVERSE_TRIANGLE_HEIGHT = (SQRT_HALF * 2.0);
    private static final double TRIANGLE_CIRCUMRADIUS = (TRIANGLE_HEIGHT * (2.0 / 3.0)); // ~0.4714
    private static final double JITTER_AMOUNT = (TRIANGLE_HEIGHT * 0.88); // ~0.6223
    private static final double MAX_GRID_DIST = (JITTER_AMOUNT + TRIANGLE_CIRCUMRADIUS); // ~1.0937

    /**
     * Lattice coordinates are multiplied by these before hashing. Because int multiplication
     * wraps, (a+b)·P equals a·P + b·P, which lets blendChunkSurface add premultiplied offsets to a
     * premultiplied base.
     */
    private static final int PRIME_X = 7691;
    private static final int PRIME_Z = 30869;

    /**
     * The 24 jitter directions occupy 32 slots, and 8 wrap slots follow them, so any 5-bit index
     * idx can read both idx and idx+8 without bounds checks.
     */
    private static final int N_VECTORS = 24;
    private static final int N_VEC_REP = 32;
    private static final int VEC_MASK = 31;
    private static final int SINCOS_OFFSET = 8;
    private static final double[] JITTER_SINCOS = new double[N_VEC_REP + SINCOS_OFFSET];
    private static final double[] GRAD2 = new double[12 * 2];

    static {
        // The first value of each group of four slots is written twice, so three directions fill
        // four slots. For example, direction 0 fills slots 0 and 1, and directions 1 and 2 fill
        // slots 2 and 3. Eight groups hold all 24 directions, and slot idx+8 always lies six
        // directions (a quarter turn) later, so it holds the cosine matching the sine at idx.
        int j = 0;
        for (int i = 0; i < N_VECTORS; i++) {
            JITTER_SINCOS[j] = Math.sin((i + 0.5) * (Math.PI * 2.0 / N_VECTORS)) * JITTER_AMOUNT;
            j++;
            if ((j & 3) == 1) {
                JITTER_SINCOS[j] = JITTER_SINCOS[j - 1];
                j++;
            }
        }

        // Slots 32 to 39 repeat slots 0 to 7, so idx+8 stays valid for idx up to 31.
        for (int i = N_VEC_REP; i < JITTER_SINCOS.length; i++) {
            JITTER_SINCOS[i] = JITTER_SINCOS[i - N_VEC_REP];
        }

        // Fills twelve unit gradients spaced 30° apart, stored as interleaved (cos, sin) pairs.
        for (int i = 0; i < 12; i++) {
            double ang = i * 2.0 * Math.PI / 12;
            GRAD2[i * 2    ] = Math.cos(ang);
            GRAD2[i * 2 + 1] = Math.sin(ang);
        }
    }

    /**
     * Truncation rounds toward zero, so negative non-integers are stepped down one. For example,
     * −1.5 truncates to −1, and since −1.5 < −1 the result is −2.
     */
    private static int fastFloor(double x) {
        int xi = (int) x;
        return x < xi ? xi - 1 : xi;
    }

    /**
     * Mixes the seed with the vertex coordinates through two 64-bit multipliers and a
     * shift-multiply-shift finalizer. The unsigned remainder then picks a gradient index in 0 to
     * 11.
     */
    private static int gradIndex12(long seed, int i, int j) {
        long h = seed
                ^ (i * 0x9E3779B97F4A7C15L)
                ^ (j * 0xC2B2AE3D27D4EB4FL);
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        return (int) Long.remainderUnsigned(h, 12L);
    }

    /**
     * Skews (x, z) to find the grid cell, picks the triangle containing the point, and sums a
     * radial falloff times a gradient dot product from each of its three vertices.
     */
    public static double simplex2(long seed, double x, double z) {
        double s  = (x + z) * F2;
        int    i  = fastFloor(x + s);
        int    j  = fastFloor(z + s);
        double t  = (i + j) * G2;
        double x0 =  x - (i - t);
        double z0 =  z - (j - t);

        int i1, j1;
        // Picks the lower triangle through (1,0) when x0 > z0, and otherwise the upper one through
        // (0,1).
        if (x0 > z0) { i1 = 1; j1 = 0; }
        else         { i1 = 0; j1 = 1; }

        double x1 =  x0 - i1 + G2;
        double z1 =  z0 - j1 + G2;
        double x2 =  x0 - 1.0 + 2.0 * G2;
        double z2 =  z0 - 1.0 + 2.0 * G2;

        double n0 = 0, n1 = 0, n2 = 0;

        // A vertex contributes only within squared distance 0.5. Its falloff is (0.5 − d²)⁴.
        double t0 = 0.5 - x0 * x0 - z0 * z0;
        if (t0 > 0) {
            t0 *= t0;
            int gi0 = gradIndex12(seed, i,      j     ) * 2;
            n0 = t0 * t0 * (GRAD2[gi0] * x0 + GRAD2[gi0 + 1] * z0);
        }
        double t1 = 0.5 - x1 * x1 - z1 * z1;
        if (t1 > 0) {
            t1 *= t1;
            int gi1 = gradIndex12(seed, i + i1, j + j1) * 2;
            n1 = t1 * t1 * (GRAD2[gi1] * x1 + GRAD2[gi1 + 1] * z1);
        }
        double t2 = 0.5 - x2 * x2 - z2 * z2;
        if (t2 > 0) {
            t2 *= t2;
            int gi2 = gradIndex12(seed, i + 1, j + 1) * 2;
            n2 = t2 * t2 * (GRAD2[gi2] * x2 + GRAD2[gi2 + 1] * z2);
        }
        // Scales the sum roughly into [−1, 1] and clamps it. At (0, 0) the first term's dot
        // product is zero and the other two falloffs are negative, so the result is 0.
        double val = 70.0 * (n0 + n1 + n2);
        return val < -1 ? -1 : (val > 1 ? 1 : val);
    }

    /**
     * Warps the input by two noise fields at frequency 0.044, each shifting by up to 7.5 blocks.
     * It then samples three octaves at scales of 19, 7.5 and 3.2 blocks on the warped coordinates.
     */
    public static float warpedPatchSigned(long seed, int x, int z) {
        double sx = x * 0.044, sz = z * 0.044;
        double wx = x + simplex2(seed ^ 0x6A09E667F3BCC909L, sx,        sz)        * 7.5;
        double wz = z + simplex2(seed ^ 0xBB67AE8584CAA73BL, sx + 17.3, sz - 11.9) * 7.5;

        double o1 = simplex2(seed ^ 0x3C6EF372FE94F82BL, wx / 19.0, wz / 19.0) * 0.55;
        double o2 = simplex2(seed ^ 0xA54FF53A5F1D36F1L, wx / 7.5,  wz / 7.5 ) * 0.33;
        double o3 = simplex2(seed ^ 0x510E527FADE682D1L, wx / 3.2,  wz / 3.2 ) * 0.12;

        // The octave weights sum to 1, so the magnitude can reach 0.72 and is clamped to ±0.5.
        double v = (o1 + o2 + o3) * 0.72;
        return v < -0.5 ? -0.5f : (v > 0.5 ? 0.5f : (float) v);
    }

    /**
     * Shifts the signed patch value into [0, 1].
     */
    public static float warpedPatch01(long seed, int x, int z) {
        return warpedPatchSigned(seed, x, z) + 0.5f;
    }

    /**
     * Blends two octaves into n in [−1, 1] and maps n to v in [0, 1], then applies 0.30 + 1.35v².
     * The result lies in [0.30, 1.35] after clamping. For example, n = 0 gives v = 0.5 and a
     * result of 0.6375.
     */
    public static float vegetationClumpFactor(long seed, int x, int z) {
        double n = 0.62 * simplex2(seed ^ 0x7F4A7C159E3779B9L, x / 14.0, z / 14.0)
                + 0.38 * simplex2(seed ^ 0x27D4EB2F165667B1L, x / 5.5,  z / 5.5);
        float v = (float) (0.5 + 0.5 * n);
        return Math.max(0.15f, Math.min(1.35f, 0.30f + 1.35f * v * v));
    }

    /**
     * Returns a domain-warped two-octave field in [0, 0.9999]. Both warp fields are sampled at the
     * same coordinates but with different seeds.
     */
    public static float flowerColonySelector(long seed, int x, int z) {
        final double colonyFreq  = 1.0 / 16.0;
        final double warpStrength = 4.5;
        double sx = x * colonyFreq, sz = z * colonyFreq;
        double wx = x + simplex2(seed ^ 0x1F83D9ABFB41BD6BL, sx, sz) * warpStrength;
        double wz = z + simplex2(seed ^ 0x5BE0CD19137E2179L, sx, sz) * warpStrength;

        double n = 0.75 * simplex2(seed ^ 0x9B05688C2B3E6C1FL, wx / 12.0, wz / 12.0)
                + 0.25 * simplex2(seed ^ 0xCBBB9D5DC1059ED8L, wx / 4.5,  wz / 4.5);
        double v = 0.5 + 0.5 * n;
        // Stretches contrast by 1.45 around 0.5, widening [0, 1] to [−0.225, 1.225] before
        // clamping.
        v = 0.5 + (v - 0.5) * 1.45;
        // The upper clamp keeps the value below 1, so floor(v·n) is at most n−1 for any positive
        // n.
        return v < 0.0 ? 0.0f : (v >= 0.9999 ? 0.9999f : (float) v);
    }

    /**
     * Returns a material id for a block column. blendChunkSurface drops any point whose id is
     * negative.
     */
    @FunctionalInterface
    public interface TerrestrialMaterialSampler {
        int sampleMaterialAt(int x, int z);
    }

    /**
     * Receives the dominant id, the runner-up id and a noise value in [−1, 1]. A negative return
     * keeps the dominant id.
     */
    @FunctionalInterface
    public interface EcotoneResolver {
        int resolveEcotone(int primaryMatId, int secondaryMatId, double mesoVal);
    }

    /**
     * One lattice offset relative to a base vertex. It stores the offset premultiplied by the hash
     * primes and its unskewed position.
     */
    private static final class LatticeOffset {
        final int xsvp, zsvp;
        final double xv, zv;
        LatticeOffset(int xsv, int zsv) {
            this.xsvp = xsv * PRIME_X;
            this.zsvp = zsv * PRIME_Z;
            // Unskews the offset by subtracting (q+r)·G2 from both axes.
            double t  = (xsv + zsv) * -0.211324865405187118;
            this.xv   = xsv + t;
            this.zv   = zsv + t;
        }
    }

    /**
     * Per-frequency settings for blendChunkSurface: the lattice frequency, the blend radius in
     * blocks, and the offsets to scan around a chunk's nearest vertex.
     */
    public static final class ScatteredConfig {
        final double frequency;
        final double invFrequency;
        final double blendRadius;
        final double blendRadiusSq;
        final LatticeOffset[] offsets;

        public ScatteredConfig(double frequency, double blendRadiusPadding, int regionHalfDiag) {
            this.frequency   = frequency;
            this.invFrequency = 1.0 / frequency;

            // Every block lies within MAX_GRID_DIST/frequency blocks of some jittered point, so
            // the padding is reach beyond that minimum.
            this.blendRadius = blendRadiusPadding + MAX_GRID_DIST / frequency;
            this.blendRadiusSq = this.blendRadius * this.blendRadius;

            // Precompute every lattice offset whose jittered point can reach a chunk within the blend radius
            double searchWorldRadius = this.blendRadius + regionHalfDiag;
            // A point is scanned if it lies within the search radius of the chunk centre. The
            // centre is within the circumradius of the base vertex, and the point lies within the
            // jitter distance of its own vertex, so MAX_GRID_DIST is added once more.
            double maxGridDist = searchWorldRadius * frequency + MAX_GRID_DIST;
            double maxGridDistSq = maxGridDist * maxGridDist;
            // Counts triangle rows out to maxGridDist, plus one row of margin, and the square of
            // that many rows is then filtered by true distance.
            int rings = (int) Math.ceil(maxGridDist * INVERSE_TRIANGLE_HEIGHT) + 1;

            List<LatticeOffset> list = new ArrayList<LatticeOffset>();
            for (int r = -rings; r <= rings; r++) {
                for (int q = -rings; q <= rings; q++) {
                    LatticeOffset lo = new LatticeOffset(q, r);
                    if (lo.xv * lo.xv + lo.zv * lo.zv <= maxGridDistSq) {
                        list.add(lo);
                    }
                }
            }
            this.offsets = list.toArray(new LatticeOffset[0]);
        }
    }

    /**
     * Produces a blend radius of 9.5 + 1.0937/0.088 ≈ 21.93 blocks, a maxGridDist of about 4.08
     * and 7 rings. The half-diagonal of 12 exceeds 8√2 ≈ 11.3, the half-diagonal of a chunk.
     */
    public static final ScatteredConfig DEFAULT_SURFACE_CONFIG =
            new ScatteredConfig(0.088, 9.5, 12);

    /**
     * Computes one material id per column of a 16x16 chunk by weighting jittered lattice points
     * around the chunk and picking the dominant material, optionally resolving close contests
     * to an ecotone material.
     */
    public static int[] blendChunkSurface(long seed,
                                           int chunkX, int chunkZ,
                                           int fallbackMaterialId,
                                           ScatteredConfig cfg,
                                           TerrestrialMaterialSampler sampler,
                                           EcotoneResolver ecotoneResolver) {

        // Converts chunk coordinates to the block coordinates of the chunk's minimum corner.
        final int baseX = chunkX << 4;
        final int baseZ = chunkZ << 4;

        final double centerX = baseX + 7.5;
        final double centerZ = baseZ + 7.5;

        final double sx = centerX * cfg.frequency;
        final double sz = centerZ * cfg.frequency;
        final double skew = (sx + sz) * F2;
        final double xs = sx + skew;
        final double zs = sz + skew;

        int xsb = fastFloor(xs);
        int zsb = fastFloor(zs);
        double xsi = xs - xsb;
        double zsi = zs - zsb;

        // Moves the base to the vertex of the containing triangle nearest the centre, so the
        // precomputed offsets are centred on it.
        double p = 2.0 * xsi - zsi;
        double q = 2.0 * zsi - xsi;
        double r = xsi + zsi;
        if (r > 1.0) {
            if      (p < 0.0) { zsb++; }
            else if (q < 0.0) { xsb++; }
            else              { xsb++; zsb++; }
        } else {
            if      (p > 1.0) { xsb++; }
            else if (q > 1.0) { zsb++; }
        }

        final int xsbp = xsb * PRIME_X;
        final int zsbp = zsb * PRIME_Z;
        // Unskews the base vertex into lattice-space coordinates.
        final double bt = (xsb + zsb) * -0.211324865405187118;
        final double xb = xsb + bt, zb = zsb + bt;

        final int seedLo = (int) (seed & 0xFFFFFFFFL);
        final int seedHi = (int) (seed >>> 32);

        // Every offset contributes at most one point, so arrays of the offset count never
        // overflow.
        final int cap = cfg.offsets.length;
        double[] ptX   = new double[cap];
        double[] ptZ   = new double[cap];
        int[]    ptMat = new int[cap];
        int ptCount    = 0;

        int[] uniqueMats   = new int[12];
        int   uniqueCount  = 0;

        for (int i = 0; i < cap; i++) {
            LatticeOffset lo = cfg.offsets[i];
            // Adding premultiplied values matches hashing the summed vertex coordinates.
            int  xsvp = xsbp + lo.xsvp;
            int  zsvp = zsbp + lo.zsvp;
            int  hash = (int) (xsvp ^ zsvp);
            hash = (seedLo ^ hash) * 668908897 ^ (seedHi ^ hash) * 35311;
            // Reduces the hash to a jitter slot in 0 to 31.
            int  idx  = (int) ((((hash & 0x03FFFFFF) * 89478485) >>> 26) & VEC_MASK);

            // Jittered lattice position, divided by frequency to give world blocks.
            double wx = (xb + lo.xv + JITTER_SINCOS[idx + 0]) * cfg.invFrequency;
            double wz = (zb + lo.zv + JITTER_SINCOS[idx + 8]) * cfg.invFrequency;

            // Skip points whose blend radius cannot reach the chunk's box
            double dxBox = Math.abs(wx - centerX) - 8.0;
            double dzBox = Math.abs(wz - centerZ) - 8.0;
            if (dxBox >= cfg.blendRadius || dzBox >= cfg.blendRadius) continue;
            // The corner test is needed only when the point lies diagonally outside the box.
            if (dxBox > 0 && dzBox > 0 && (dxBox * dxBox + dzBox * dzBox) >= cfg.blendRadiusSq) continue;

            // Samples at the block nearest the point.
            int mat = sampler.sampleMaterialAt(fastFloor(wx + 0.5), fastFloor(wz + 0.5));
            if (mat < 0) continue;

            // Linear search keeps a slot per distinct material. ptMat stores the slot rather than
            // the id, so weights can be indexed directly.
            int slot = -1;
            for (int u = 0; u < uniqueCount; u++) {
                if (uniqueMats[u] == mat) { slot = u; break; }
            }
            if (slot < 0) {
                if (uniqueCount >= uniqueMats.length)
                    uniqueMats = Arrays.copyOf(uniqueMats, uniqueMats.length * 2);
                slot = uniqueCount++;
                uniqueMats[slot] = mat;
            }

            ptX[ptCount]   = wx;
            ptZ[ptCount]   = wz;
            ptMat[ptCount] = slot;
            ptCount++;
        }

        // Column (lx, lz) is stored at lz·16 + lx.
        int[] outputArray = new int[256];

        if (uniqueCount == 0) {
            Arrays.fill(outputArray, fallbackMaterialId);
            return outputArray;
        }

        // With a single material no weighting can change the outcome, so the per-column loop is
        // skipped.
        if (uniqueCount == 1) {
            Arrays.fill(outputArray, uniqueMats[0]);
            return outputArray;
        }

        final double rSq = cfg.blendRadiusSq;

        double[] weights = new double[uniqueCount];

        for (int lz = 0; lz < 16; lz++) {
            final int  wz      = baseZ + lz;
            final double cz    = wz + 0.5;
            final int  row     = lz << 4;

            for (int lx = 0; lx < 16; lx++) {
                final int  wx  = baseX + lx;
                final double cx = wx + 0.5;

                Arrays.fill(weights, 0.0);
                double totalW = 0.0;

                for (int pIdx = 0; pIdx < ptCount; pIdx++) {
                    final double dx = cx - ptX[pIdx];
                    final double dz = cz - ptZ[pIdx];
                    final double dSq = dx * dx + dz * dz;
                    if (!(dSq < rSq)) continue;
                    // Applies the falloff (r² − d²)², which is zero at the radius. At half the
                    // radius the weight is 0.5625·r⁴.
                    double w = rSq - dSq;
                    w = w * w;
                    weights[ptMat[pIdx]] += w;
                    totalW += w;
                }

                // If no point reaches the column, the first material found is used.
                if (totalW <= 1.0e-9) {
                    outputArray[row + lx] = uniqueMats[0];
                    continue;
                }

                final double invTotal = 1.0 / totalW;
                int bestSlot = 0, secondSlot = -1;
                double bestScore = -1.0e9, secondScore = -1.0e9;

                // Scores each material's normalized share and keeps the best and runner-up.
                for (int u = 0; u < uniqueCount; u++) {
                    double wu = weights[u] * invTotal;
                    if (wu <= 0.015) continue;
                    // A share of at least 0.985 leaves at most 0.015 for all others, and each of
                    // those is already skipped, so breaking early discards no competitor.
                    if (wu >= 0.985) {
                        bestSlot   = u;
                        bestScore  = 2.0;
                        secondSlot = -1;
                        break;
                    }
                    // Perturb the weight near boundaries so borders form irregular patches
                    int    matId       = uniqueMats[u];
                    // Gives each material its own patch field, so neighbouring materials do not
                    // perturb in step.
                    long   matSeed     = seed ^ ((matId + 1L) * 0x9E3779B97F4A7C15L);
                    // Equals 1 at a share of 0.5 and 0 at 0 or 1, so the perturbation acts only
                    // near borders. At a share of 0.5 and a patch of 0.5, the score becomes 0.78.
                    double boundaryEnv = 4.0 * wu * (1.0 - wu);
                    double patch       = warpedPatchSigned(matSeed, wx, wz);
                    double score       = wu + 0.56 * boundaryEnv * patch;
                    // A new best pushes the old best down to second place.
                    if (score > bestScore) {
                        secondScore = bestScore; secondSlot = bestSlot;
                        bestScore   = score;     bestSlot   = u;
                    } else if (score > secondScore) {
                        secondScore = score;     secondSlot = u;
                    }
                }

                int chosenMat = uniqueMats[bestSlot];
                // Used only for close contests where the resolver exists and a runner-up was
                // scored.
                if (ecotoneResolver != null && secondSlot >= 0 && (bestScore - secondScore) < 0.075) {
                    // The cushion noise gates which close-contest columns try an ecotone, and the
                    // meso noise passed to the resolver varies on a 14-block scale.
                    double cushion = simplex2(seed ^ 0xEC0709E1AB35C1D3L, wx / 6.2, wz / 6.2);
                    if (cushion > 0.12) {
                        double meso = simplex2(seed ^ 0x4F2B7A1983D5E16BL, wx / 14.0, wz / 14.0);
                        int eco = ecotoneResolver.resolveEcotone(chosenMat, uniqueMats[secondSlot], meso);
                        if (eco >= 0) chosenMat = eco;
                    }
                }
                outputArray[row + lx] = chosenMat;
            }
        }

        return outputArray;
    }

    @FunctionalInterface
    public interface TerrestrialSnowSampler {
        float sampleSnowPotential(int x, int z);
    }

    @FunctionalInterface
    public interface TerrestrialLandWeightSampler {
        float sampleLandWeight(int x, int z);
    }

    /**
     * Builds a smoothed snow potential field over a grid of 4-block quarter cells, weighting
     * scattered sample points by distance and land weight.
     */
    public static float[] buildScatteredSnowField(long seed, int qx0, int qz0, int qW, int qH, double radiusBlocks,
                                                   TerrestrialSnowSampler sampler,
                                                   TerrestrialLandWeightSampler landSampler) {
        // Lattice spacing is about 10.5 blocks, and jitter moves a point up to about 6.55 blocks.
        final double freq = 0.095;
        final double invFreq = 1.0 / freq;
        // A radius below 18 blocks is raised to 18.
        final double r = Math.max(18.0, radiusBlocks);
        final double rSq = r * r;
        // World bounds of the quarter-cell grid widened by the radius and a 12-block margin, so
        // every point that can reach a cell centre is collected.
        double minWx =  (qx0    ) * 4.0 - r - 12.0;
        double maxWx =  (qx0 + qW) * 4.0 + r + 12.0;
        double minWz =  (qz0    ) * 4.0 - r - 12.0;
        double maxWz =  (qz0 + qH) * 4.0 + r + 12.0;

        double[] cornersX = { minWx * freq, maxWx * freq, minWx * freq, maxWx * freq };
        double[] cornersZ = { minWz * freq, minWz * freq, maxWz * freq, maxWz * freq };

        int minI = Integer.MAX_VALUE, maxI = Integer.MIN_VALUE;
        int minJ = Integer.MAX_VALUE, maxJ = Integer.MIN_VALUE;

        // Skewing increases with both x and z, so the corners give the full lattice index range.
        // The margin of 2 covers jitter.
        for (int c = 0; c < 4; c++) {
            double sk = (cornersX[c] + cornersZ[c]) * F2;
            int si = fastFloor(cornersX[c] + sk);
            int sj = fastFloor(cornersZ[c] + sk);
            if (si < minI) minI = si; if (si > maxI) maxI = si;
            if (sj < minJ) minJ = sj; if (sj > maxJ) maxJ = sj;
        }
        minI -= 2; maxI += 2; minJ -= 2; maxJ += 2;

        // Each lattice vertex yields at most one point.
        int maxPts = Math.max(64, (maxI - minI + 1) * (maxJ - minJ + 1));
        float[] px = new float[maxPts];
        float[] pz = new float[maxPts];
        float[] pv = new float[maxPts];
        float[] pw = new float[maxPts];
        int nPts = 0;

        final int seedLo = (int) (seed & 0xFFFFFFFFL);
        final int seedHi = (int) (seed >>> 32);

        // Spatial hash of points into 32-block cells, linked through head/next
        final int cellShift = 5;
        // Buckets points into 32-block cells (cellShift 5) over the widened bounds.
        final int cellX0 = fastFloor(minWx) >> cellShift;
        final int cellZ0 = fastFloor(minWz) >> cellShift;
        final int cellW = Math.max(1, (fastFloor(maxWx) >> cellShift) - cellX0 + 1);
        final int cellH = Math.max(1, (fastFloor(maxWz) >> cellShift) - cellZ0 + 1);
        int[] head = new int[cellW * cellH];
        Arrays.fill(head, -1);
        int[] next = new int[maxPts];

        for (int i = minI; i <= maxI; i++) {
            // The long product cast to int wraps the same way as int multiplication, matching the
            // hash in blendChunkSurface.
            final int ip = (int) ((long) i * PRIME_X);
            for (int j = minJ; j <= maxJ; j++) {
                final int jp = (int) ((long) j * PRIME_Z);
                int hash = (int) (ip ^ jp);
                hash = (seedLo ^ hash) * 668908897 ^ (seedHi ^ hash) * 35311;
                int idx = (int) ((((hash & 0x03FFFFFF) * 89478485) >>> 26) & VEC_MASK);

                double t = (i + j) * -0.211324865405187118;
                double wx = (i + t + JITTER_SINCOS[idx + 0]) * invFreq;
                double wz = (j + t + JITTER_SINCOS[idx + 8]) * invFreq;

                if (wx < minWx || wx > maxWx || wz < minWz || wz > maxWz) continue;
                final int sampleX = fastFloor(wx + 0.5);
                final int sampleZ = fastFloor(wz + 0.5);
                float pot = sampler.sampleSnowPotential(sampleX, sampleZ);
                if (pot < 0f) continue;
                float land = landSampler.sampleLandWeight(sampleX, sampleZ);
                // The negated comparison also rejects NaN.
                if (!(land > 0f)) continue;
                land = land < 0f ? 0f : (land > 1f ? 1f : land);

                if (nPts >= px.length) {
                    int nCap = px.length * 2;
                    px = Arrays.copyOf(px, nCap); pz = Arrays.copyOf(pz, nCap);
                    pv = Arrays.copyOf(pv, nCap); pw = Arrays.copyOf(pw, nCap);
                    next = Arrays.copyOf(next, nCap);
                }
                int cxCell = (fastFloor(wx) >> cellShift) - cellX0;
                int czCell = (fastFloor(wz) >> cellShift) - cellZ0;
                if (cxCell < 0 || cxCell >= cellW || czCell < 0 || czCell >= cellH) continue;

                px[nPts] = (float) wx; pz[nPts] = (float) wz; pv[nPts] = pot; pw[nPts] = land;
                int cIdx = czCell * cellW + cxCell;
                // Pushes the point onto its cell's list, so each list runs in reverse insertion
                // order and ends at −1.
                next[nPts] = head[cIdx];
                head[cIdx] = nPts;
                nPts++;
            }
        }

        float[] out = new float[qW * qH];
        if (nPts == 0) return out;

        // Cells within r are scanned. For r = 18, cellRad is 1, which gives a 3×3 block of
        // 32-block cells.
        final int cellRad = (((int) Math.ceil(r)) >> cellShift) + 1;
        final float rSqF = (float) rSq;
        for (int qz = 0; qz < qH; qz++) {
            // Centre of quarter cell qz, two blocks into the four-block span.
            final float wz = (qz0 + qz) * 4.0f + 2.0f;
            final int czCenter = (((int) Math.floor(wz)) >> cellShift) - cellZ0;
            final int czMin = Math.max(0, czCenter - cellRad);
            final int czMax = Math.min(cellH - 1, czCenter + cellRad);
            final int row = qz * qW;

            for (int qx = 0; qx < qW; qx++) {
                final float wx = (qx0 + qx) * 4.0f + 2.0f;
                final int cxCenter = (((int) Math.floor(wx)) >> cellShift) - cellX0;
                final int cxMin = Math.max(0, cxCenter - cellRad);
                final int cxMax = Math.min(cellW - 1, cxCenter + cellRad);
                double accV = 0.0, accW = 0.0;
                for (int cz = czMin; cz <= czMax; cz++) {
                    final int baseCell = cz * cellW;
                    for (int cx = cxMin; cx <= cxMax; cx++) {
                        for (int p = head[baseCell + cx]; p != -1; p = next[p]) {
                            float dx = wx - px[p], dz = wz - pz[p];
                            float dSq = dx * dx + dz * dz;
                            if (!(dSq < rSqF)) continue;
                            // Applies the same (r² − d²)² falloff, scaled by the point's land
                            // weight.
                            double w = rSqF - dSq;
                            w = w * w * pw[p];
                            accV += pv[p] * w;
                            accW += w;
                        }
                    }
                }
                // Gives the weighted mean potential clamped to [0, 1], or 0 where no point reaches
                // the cell.
                out[row + qx] = (float) (accW > 1e-6 ? Math.max(0.0, Math.min(1.0, accV / accW)) : 0.0);
            }
        }
        return out;
    }
}
