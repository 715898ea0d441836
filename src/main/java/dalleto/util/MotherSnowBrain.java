/*
 * Decides a snow plan from terrain tile statistics using two small fixed tanh networks whose
 * weights are held in static arrays, so there is no state between calls. decide first scans every
 * child of the TerrainMother and skips those whose surfaceYMedian is Integer.MIN_VALUE. From the
 * rest it builds world-wide aggregates and runs an 8-input, 24-hidden, 3-output network whose
 * winning class becomes a radius of 1 to 3. It then makes a second pass over the same children and
 * feeds six per-tile features, including the neighbour average from neighborSnow, through a 6-24-1
 * network to get one contrast boost per tile.
 */
package dalleto.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ANALYSE DU MONDE PAR FONCTION NEURONALE PURE (sans NN externe)
 * ==============================================================
 * Un réseau global déduit le radius à partir des agrégats du monde, puis un
 * sous-réseau évalue chaque tile INDIVIDUELLEMENT (neige, eau, glace, pente,
 * voisinage, altitude) pour produire des boosts de contraste local par tile.
 */
public final class MotherSnowBrain {

    private MotherSnowBrain() {
    }

    // ── Réseau régresseur global : stats du monde -> radius (classe) ──
    private static final int RH = 24;
    /**
     * First-layer weights are read at i*RH+j: one row of RH hidden weights per input, for each of
     * the 8 inputs in array f, in that order.
     */
    private static final float[] R_W1 = {0.005614F, 0.192252F, 0.050896F, 0.130368F, 0.215821F, -0.110712F, 0.062111F, 0.058547F, -0.208721F, 0.324545F, 0.075713F, -0.332005F, -0.038074F, 0.384839F, 0.038334F, 0.194712F, -0.334152F, -0.019394F, 0.227571F, 0.392110F, 0.260975F, 0.169655F, -0.440095F, 0.144275F, -0.066099F, -0.063129F, -0.365760F, 0.460724F, -0.215975F, 0.456182F, -0.420277F, 0.031391F, 0.730945F, 0.255683F, 0.046313F, -0.070826F, -0.248966F, -0.088481F, 0.266050F, 0.130097F, -0.446899F, -0.673201F, -0.278302F, 0.452838F, -0.658603F, 1.020478F, -0.219379F, -0.419214F, -0.091597F, -0.549609F, 0.262115F, -0.474892F, -0.196110F, 0.732518F, 0.155207F, -0.110733F, -0.122680F, -0.256450F, -0.438597F, -0.276823F, 0.340396F, -0.614244F, -0.191170F, -0.101149F, 0.369928F, -0.393336F, -0.114338F, -0.035278F, 0.059888F, 0.066047F, 0.132188F, 0.085868F, -0.348888F, -0.038901F, -0.188017F, 0.814040F, -0.430438F, -0.060179F, -0.008835F, -0.123371F, 0.327963F, 0.542811F, -0.695469F, 0.184825F, -0.347073F, 0.061979F, 0.354026F, 0.444807F, -0.251860F, -0.174532F, 0.168286F, -0.065755F, -0.089894F, 0.581239F, -0.308562F, -0.023540F, -0.086396F, -0.440995F, 0.457634F, 0.695162F, -0.130521F, 0.353654F, -0.069334F, 0.375714F, 0.558386F, -0.453795F, 0.107169F, -0.180708F, -0.321318F, 0.239673F, 0.010243F, -0.237126F, -0.204792F, 0.011088F, -0.012574F, -0.231590F, -0.407600F, 0.453333F, 0.110751F, 0.044136F, -0.422785F, -0.294319F, -0.049164F, -0.107687F, -0.019184F, 0.337371F, 0.095791F, -0.194664F, -0.029045F, 0.350445F, -0.010721F, 0.240373F, 0.071810F, 0.049249F, 0.321438F, -0.273086F, -0.401315F, -0.527746F, -0.198808F, -0.467037F, 0.146796F, 0.065164F, -0.101827F, -0.254248F, 0.014156F, -0.720937F, -0.212598F, -0.100661F, -0.296154F, 0.162038F, -0.274667F, 0.088278F, 0.414248F, -0.067448F, -0.541009F, 0.246291F, 0.190928F, -0.134706F, -0.555982F, 0.913115F, -0.513678F, -0.221447F, -0.256089F, -0.125409F, 0.152079F, 0.094699F, 0.212541F, 0.396881F, -0.502907F, -0.309132F, -0.563594F, -1.482198F, 1.157338F, -1.224267F, 0.030894F, 0.734827F, -1.924705F, -0.878401F, 0.255826F, -0.457393F, 0.725714F, -0.672333F, -0.619549F, 0.292590F, 0.043362F, 1.607265F, 0.629825F, 0.967354F, 0.660644F, -1.907345F, -0.218912F, 0.219962F};
    private static final float[] R_B1 = {0.155096F, -0.083904F, 0.252931F, 0.650013F, -0.575589F, 0.624546F, -0.093108F, -0.220891F, 0.834319F, 0.337949F, -0.412479F, 0.094384F, -0.039933F, 0.136507F, 0.413995F, 0.164809F, -0.335884F, -0.351713F, -0.179378F, -0.283980F, -0.258435F, 0.914767F, 0.041611F, -0.164494F};
    /**
     * Read at j*3+c, so each hidden unit holds three consecutive weights, one per radius class.
     */
    private static final float[] R_W2 = {0.250327F, 0.095047F, -0.332072F, 0.185335F, -0.185272F, 0.054772F, 0.278625F, -0.035520F, -0.472905F, 1.081710F, 0.264220F, -1.668981F, -0.502999F, -0.298374F, 1.275861F, 0.925861F, 0.539486F, -1.048543F, -0.085714F, -0.254468F, 0.067330F, -0.497069F, 0.132973F, 0.455875F, 1.757230F, 0.171782F, -1.958164F, 0.367896F, 0.001875F, -0.940519F, -0.061165F, -0.461631F, 0.417863F, 0.327866F, -0.057094F, -0.337577F, -0.829708F, 0.273217F, 0.279360F, 0.493833F, -0.094831F, -0.575868F, 0.447469F, -0.169348F, -0.651587F, -0.199992F, 0.435797F, -0.184856F, 0.142960F, -0.355097F, 0.575246F, -1.483438F, 0.242608F, 1.331104F, -0.727640F, -0.256726F, 0.317374F, -0.816605F, 0.047581F, 0.527324F, -0.650948F, 0.325865F, 0.669048F, 1.834539F, 0.728208F, -1.851709F, 0.081184F, 0.039567F, -0.077406F, -0.373036F, -0.142677F, 0.155750F};
    private static final float[] R_B2 = {-0.048124F, 0.678475F, -0.630351F};

    // ── Sous-réseau par tile : features de la tile -> boost de contraste ──
    private static final int BH = 24;
    /**
     * Read at i*BH+j for each of the 6 tile features in array t; reordering t without reordering
     * these weights would silently change every boost.
     */
    private static final float[] B_W1 = {-0.553300F, -0.578313F, 0.263920F, -0.174983F, 0.837646F, 0.369980F, 0.121921F, -0.220208F, 0.049045F, 0.144916F, -0.616453F, 0.498866F, 0.253342F, 0.791820F, 0.264380F, 0.191319F, 0.717418F, -0.610986F, -0.303859F, 0.186205F, -0.278462F, -0.532617F, -0.206541F, -0.460665F, 0.027071F, -0.743788F, 0.350877F, 0.195021F, 0.858141F, -0.057641F, 0.537646F, -0.290774F, 0.441818F, -0.469384F, 0.645545F, -0.107956F, -0.444027F, -0.075330F, -0.367489F, -0.054826F, -0.104587F, 0.148523F, -0.110212F, 0.199108F, 0.275818F, -0.561600F, 0.202313F, 0.387583F, -0.007924F, 0.141830F, -0.003447F, 0.374358F, -0.105465F, -0.033725F, 0.240662F, -0.321449F, -0.273949F, 0.093632F, 0.652048F, 0.342513F, 0.172302F, 0.129075F, 0.221239F, -0.096393F, -0.149539F, -0.092759F, 0.169624F, -0.361590F, 0.410217F, 0.641211F, -0.075256F, -0.090971F, 0.409093F, -0.704904F, 0.338099F, 0.086223F, -0.252541F, 0.478090F, -0.071072F, 0.229070F, 0.073295F, 0.421699F, -0.173135F, 0.052470F, -0.749984F, 0.138484F, -0.117053F, -0.229581F, 0.194523F, 0.474573F, 0.378192F, 0.108722F, -0.007881F, 0.142606F, 0.071083F, 0.727833F, -0.090793F, 0.617718F, 0.177311F, -0.227336F, 0.212451F, -0.319517F, -0.856348F, -0.727610F, 0.743348F, 0.510234F, 0.024888F, 0.087133F, 0.420835F, -0.264046F, 0.364855F, -0.548469F, -0.317540F, 0.117431F, 0.092742F, -0.354018F, 0.027828F, 0.560208F, 0.393858F, -0.212445F, 0.552704F, -0.420434F, 0.189252F, -0.154049F, 0.419311F, -0.191988F, -0.162432F, -0.012256F, 0.042904F, 0.235936F, 0.502829F, 0.181900F, 0.161572F, 0.409673F, -0.248863F, 0.357607F, -0.668435F, 0.088828F, -0.084849F, -0.022724F, 0.227998F, -0.103930F, -0.434420F, -0.265305F};
    private static final float[] B_B1 = {0.019360F, -0.003435F, -0.000595F, -0.033200F, -0.004486F, -0.017392F, -0.007453F, -0.018568F, -0.017970F, 0.018320F, -0.033164F, -0.048896F, -0.016381F, -0.072712F, -0.003655F, -0.013236F, 0.003255F, 0.017719F, -0.005710F, 0.048552F, -0.017574F, 0.025727F, 0.008682F, -0.005508F};
    /**
     * One output weight per hidden unit, feeding a single scalar that is later squashed into a
     * boost.
     */
    private static final float[] B_W2 = {-0.329504F, 0.214933F, -0.234173F, 0.103838F, -0.224370F, 0.289057F, 0.136722F, 0.296104F, -0.603666F, -0.058855F, -0.224697F, 0.276386F, 0.233394F, 0.388680F, 0.163112F, 0.259133F, 0.418309F, -0.393915F, -0.077335F, -0.242850F, -0.086478F, -0.140002F, -0.244983F, -0.218282F};
    private static final float[] B_B2 = {-0.153970F};

    /**
     * Analyse chaque tile via les neurones uniques et produit un
     * {@link MotherAISnowDirector.SnowPlan} (réseau embarqué).
     */
    public static MotherAISnowDirector.SnowPlan decide(TerrainMother mother, long latencyMs) {
        List<TerrainMother.Child> kids = mother.allChildren();
        // agrégats du monde
        int count = 0, snowy = 0, steep = 0;
        float wSum = 0, iSum = 0;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (TerrainMother.Child c : kids) {
            // Integer.MIN_VALUE marks a tile with no surface sample; such tiles count toward no
            // aggregate, and the second pass skips them too.
            if (c.surfaceYMedian == Integer.MIN_VALUE) continue;
            count++;
            wSum += c.waterRatio;
            iSum += c.iceRatio;
            if (c.isSnowy()) snowy++;
            if (c.steep) steep++;
            if (c.surfaceYMedian < minY) minY = c.surfaceYMedian;
            if (c.surfaceYMedian > maxY) maxY = c.surfaceYMedian;
        }
        // With no measured tile, the plan has radius 0 and no boosts; on every other path the
        // radius is 1 to 3.
        if (count == 0) {
            return new MotherAISnowDirector.SnowPlan(0, Map.of(), latencyMs, "embedded");
        }
        float snowFrac = (float) snowy / count;
        float meanW = wSum / count;
        float meanI = iSum / count;
        // Height span scaled so that 64 blocks reach 1.0, e.g. minY 60 and maxY 92 give 32/64 =
        // 0.5; a flat world gives 0.
        float relief = maxY > minY ? Math.min(1.0F, (maxY - minY) / 64.0F) : 0.0F;
        // Blends relief with the steep-tile fraction and caps the sum at 1, e.g. relief 0.5 and
        // 25% steep give 0.7 + 0.15 = 0.85.
        float gap = Math.min(1.0F, relief * 1.4F + ((float) steep / count) * 0.6F);

        // ── Réseau régresseur global -> radius ──
        float[] f = {snowFrac, meanW, meanI, gap, (float) steep / count, relief, Math.min(1.0F, count / 576.0F), 4.0F * snowFrac * (1.0F - snowFrac)};
        float[] h = new float[RH];
        for (int j = 0; j < RH; j++) {
            float acc = R_B1[j];
            for (int i = 0; i < 8; i++) acc += f[i] * R_W1[i * RH + j];
            // Each hidden unit is the tanh of its bias plus the weighted inputs, so every value
            // lies in [-1, 1].
            h[j] = (float) Math.tanh(acc);
        }
        float best = Float.NEGATIVE_INFINITY;
        int cls = 0;
        // Picks the class with the highest score; because the test is strict, a tie keeps the
        // lower class and therefore the smaller radius.
        for (int c = 0; c < 3; c++) {
            float s = R_B2[c];
            for (int j = 0; j < RH; j++) s += h[j] * R_W2[j * 3 + c];
            if (s > best) {
                best = s;
                cls = c;
            }
        }
        int radius = cls + 1; // 1 / 2 / 3

        // ── Sous-réseau par tile -> boosts fins (contraste local) ──
        Map<Long, Float> boosts = new HashMap<>();
        float accBoost = 0;
        for (TerrainMother.Child c : kids) {
            if (c.surfaceYMedian == Integer.MIN_VALUE) continue;
            // features tile : neige, eau, glace, pente, voisinage, altitude rel.
            float[] t = {c.snowyRatio, c.waterRatio, c.iceRatio, c.steep ? 1.0F : 0.0F, neighborSnow(mother, c), Math.min(1.0F, Math.abs(c.surfaceYMedian - 64.0F) / 32.0F)};
            float[] th = new float[BH];
            for (int j = 0; j < BH; j++) {
                float acc = B_B1[j];
                for (int i = 0; i < 6; i++) acc += t[i] * B_W1[i * BH + j];
                th[j] = (float) Math.tanh(acc);
            }
            float s = B_B2[0];
            for (int j = 0; j < BH; j++) s += th[j] * B_W2[j];
            // mapping propre : tanh dans [-1,1] -> boost dans [0.75, 1.25]
            float boost = 0.75F + 0.5F * (((float) Math.tanh(s) + 1.0F) * 0.5F);
            // Clamp keeps float rounding from pushing the result past the documented range.
            boost = Math.max(0.75F, Math.min(1.25F, boost));
            accBoost += boost;
            // Only near-neutral boosts within 0.02 of 1.0 are dropped, and once 48 entries exist,
            // later tiles in iteration order are not recorded.
            if (boosts.size() < 48 && Math.abs(boost - 1.0F) > 0.02F) {
                // Packs cx into the high 32 bits and cz into the low 32 bits; masking cz stops a
                // negative cz from sign-extending over cx, e.g. cx 1 and cz -1 give
                // 0x00000001FFFFFFFF.
                boosts.put(((long) c.cx << 32) | (c.cz & 0xffffffffL), boost);
            }
        }
        // Map.copyOf returns an unmodifiable snapshot, so later changes to the working map do not
        // reach the plan.
        return new MotherAISnowDirector.SnowPlan(radius, Map.copyOf(boosts), latencyMs, "embedded");
    }

    /** Neige des 4 voisines de la tile (contexte du monde autour du nœud). */
    private static float neighborSnow(TerrainMother m, TerrainMother.Child c) {
        // Averages snowyRatio over the four orthogonal neighbours that exist, are present and have
        // a surface sample; if none qualifies, the tile's own ratio is used, so an isolated tile
        // sees itself as its context.
        double sum = 0;
        int cnt = 0;
        int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] dir : d) {
            TerrainMother.Child n = m.child(c.cx + dir[0], c.cz + dir[1]);
            if (n != null && n.present && n.surfaceYMedian != Integer.MIN_VALUE) {
                sum += n.snowyRatio;
                cnt++;
            }
        }
        return cnt == 0 ? c.snowyRatio : (float) (sum / cnt);
    }
}
