/*
 * Collects per-chunk terrain measurements for one pass over a rectangular chunk grid, plus snow
 * and land-weight inputs for a halo ring around it, and condenses them into a MotherVerdict. begin
 * builds an instance and publishes it through current(); callers then fill Child records obtained
 * from child(), set structure bounds and halo values, and may start an asynchronous snow
 * consultation. compileVerdict waits for that consultation once, then aggregates the measured
 * children. end cancels any unfinished consultation and clears the current instance.
 * snowInputRevision is bumped whenever snow-source inputs change, so readers can tell when data
 * they derived from it is stale.
 */
package dalleto.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TerrainMother {

    public static final int MAX_STRUCTURE_CHUNK_STEP_Y = 2;

    // Safety halo outside the scanned/generated grid, in chunks. It supplies snow and
    // land-weight source information for chunks just outside the grid.
    public static final int HALO_CHUNKS = 3;

    /**
     * Volatile so an instance published by begin on one thread is seen by readers on another;
     * begin replaces it without cancelling the previous instance's consultation, which only end
     * does.
     */
    private static volatile TerrainMother CURRENT;

    public static TerrainMother current() {
        return CURRENT;
    }

    /**
     * Bounds are inclusive chunk coordinates: begin(10, 20, 12, 20) gives a 3x1 grid and a 9x7
     * halo whose corner is chunk (7, 17).
     */
    public static TerrainMother begin(int gx0, int gz0, int gx1, int gz1) {
        TerrainMother m = new TerrainMother(gx0, gz0, gx1, gz1);
        CURRENT = m;
        return m;
    }

    /**
     * After this, current() returns null until the next begin.
     */
    public static void end() {
        TerrainMother m = CURRENT;
        if (m != null) {
            CompletableFuture<MotherAISnowDirector.SnowPlan> f = m.aiFuture;
            if (f != null && !f.isDone()) f.cancel(true);
            m.aiPlan = null;
        }
        CURRENT = null;
    }

    /**
     * Surface heights start at Integer.MIN_VALUE, meaning not yet measured; most queries in the
     * enclosing class skip children still at that value.
     */
    public static final class Child {
        public final int cx, cz;

        public int surfaceYMedian = Integer.MIN_VALUE;
        public int surfaceYMin    = Integer.MIN_VALUE;
        public int surfaceYMax    = Integer.MIN_VALUE;

        public int maxStepJump     = 0;
        public int crevasseColumns = 0;

        public int savedTrees = 0;

        public float snowyRatio;
        /**
         * Null means the snowyRatio threshold decides; a value set through setSnowy wins over the
         * ratio but not over ice or water dominance.
         */
        private Boolean snowyOverride = null;
        public float waterRatio;
        public float iceRatio;

        public boolean steep;
        public boolean structureCore = false;
        public boolean present = true;

        Child(int cx, int cz) { this.cx = cx; this.cz = cz; }

        public void setSnowy(boolean s) { this.snowyOverride = s; }

        /**
         * Example: water 0.4 and ice 0.2 give 0.4; water 0.7 plus ice 0.5 would go negative and is
         * clamped to 0.
         */
        public float landWeight() {
            float lw = 1.0f - waterRatio - iceRatio;
            return lw < 0.0f ? 0.0f : (lw > 1.0f ? 1.0f : lw);
        }

        /**
         * Example: ice 0.1 with water 0.5 sums to 0.6, so the chunk counts as dominated even
         * though ice alone is under 0.30.
         */
        public boolean isIceOrWaterDominated() {
            return iceRatio >= 0.30f || (waterRatio + iceRatio) >= 0.55f;
        }

        public boolean isSnowy() {
            if (isIceOrWaterDominated()) return false;
            if (snowyOverride != null) return snowyOverride;
            return snowyRatio >= 0.45f;
        }

        public int highestGroundY() { return surfaceYMax; }

        /**
         * Example: min 62 and max 78 give 16, which is above 14 and so also makes hasVerticalWall
         * true.
         */
        public int span() {
            return surfaceYMin == Integer.MIN_VALUE ? 0 : (surfaceYMax - surfaceYMin);
        }

        public boolean hasVerticalWall() {
            return steep || maxStepJump >= 4 || span() > 14;
        }

        public boolean hasCrevasse() { return crevasseColumns > 0; }

        public boolean needsRefill() {
            return present && surfaceYMedian != Integer.MIN_VALUE && hasCrevasse();
        }

        /**
         * A span of just 4 is enough to request smoothing even with no wall.
         */
        public boolean needsSmooth() {
            return present && surfaceYMedian != Integer.MIN_VALUE && (hasVerticalWall() || span() > 3);
        }
    }

    /**
     * Row-major: the cell for chunk (cx, cz) is at (cz - gz0) * gw + (cx - gx0); cells stay null
     * until child() creates them.
     */
    private final int gx0, gz0, gw, gh;
    private final Child[] grid;

    /**
     * The halo rectangle reaches HALO_CHUNKS beyond the grid on every side; NaN in the halo arrays
     * means never set, and the lookups read it as a default.
     */
    private final int hx0, hz0, hw, hh;
    private final float[] haloSnowPotential;
    private final float[] haloLandWeight;

    private TerrainMother(int gx0, int gz0, int gx1, int gz1) {
        this.gx0 = gx0; this.gz0 = gz0;
        // Math.max(1, ...) keeps inverted bounds from producing an empty grid; they give 1 in that
        // direction.
        this.gw = Math.max(1, gx1 - gx0 + 1);
        this.gh = Math.max(1, gz1 - gz0 + 1);
        this.grid = new Child[gw * gh];

        this.hx0 = gx0 - HALO_CHUNKS;
        this.hz0 = gz0 - HALO_CHUNKS;
        this.hw = gw + HALO_CHUNKS * 2;
        this.hh = gh + HALO_CHUNKS * 2;
        this.haloSnowPotential = new float[hw * hh];
        this.haloLandWeight = new float[hw * hh];
        Arrays.fill(haloSnowPotential, Float.NaN);
        Arrays.fill(haloLandWeight, Float.NaN);
    }

    /**
     * Children inside the bounds are created through child() if absent, and the stored bounds let
     * child() flag ones created later; coordinates outside the grid are skipped because child()
     * returns null. Flags from an earlier call are not cleared.
     */
    public void setStructureBounds(int scx0, int scz0, int scx1, int scz1) {
        this.scx0 = scx0; this.scz0 = scz0; this.scx1 = scx1; this.scz1 = scz1;
        for (int cx = scx0; cx <= scx1; cx++)
            for (int cz = scz0; cz <= scz1; cz++) {
                Child c = child(cx, cz);
                if (c != null) c.structureCore = true;
            }
    }

    /**
     * Clamped to [0, 1]; out-of-halo coordinates are ignored, and the revision only grows when the
     * slot was unset or the value differs, so setting 1.7 then 1.0 bumps it once.
     */
    public void setHaloSnowPotential(int cx, int cz, float potential) {
        int i = cx - hx0, j = cz - hz0;
        if (i < 0 || j < 0 || i >= hw || j >= hh) return;
        float v = Math.max(0.0f, Math.min(1.0f, potential));
        int idx = j * hw + i;
        if (Float.isNaN(haloSnowPotential[idx]) || haloSnowPotential[idx] != v) {
            haloSnowPotential[idx] = v;
            snowInputRevision++;
        }
    }

    public void setHaloLandWeight(int cx, int cz, float weight) {
        int i = cx - hx0, j = cz - hz0;
        if (i < 0 || j < 0 || i >= hw || j >= hh) return;
        float v = Math.max(0.0f, Math.min(1.0f, weight));
        int idx = j * hw + i;
        if (Float.isNaN(haloLandWeight[idx]) || haloLandWeight[idx] != v) {
            haloLandWeight[idx] = v;
            snowInputRevision++;
        }
    }

    /**
     * Needed when callers change Child fields directly, because those writes do not touch the
     * revision.
     */
    public void markSnowSourceDataChanged() { snowInputRevision++; }
    public long snowInputRevision() { return snowInputRevision; }

    public int snowGridMinChunkX() { return hx0; }
    public int snowGridMinChunkZ() { return hz0; }
    public int snowGridWidth() { return hw; }
    public int snowGridHeight() { return hh; }

    /**
     * A measured, present grid child wins with its clamped snowyRatio; an unmeasured grid chunk
     * falls through to the halo, where an unset slot reads 0, and anything beyond the halo is 0.
     */
    public float snowSourceAtChunk(int cx, int cz) {
        int i = cx - gx0, j = cz - gz0;
        if (i >= 0 && j >= 0 && i < gw && j < gh) {
            Child c = grid[j * gw + i];
            if (c != null && c.present && c.surfaceYMedian != Integer.MIN_VALUE)
                return Math.max(0.0f, Math.min(1.0f, c.snowyRatio));
        }
        i = cx - hx0; j = cz - hz0;
        if (i >= 0 && j >= 0 && i < hw && j < hh) {
            float v = haloSnowPotential[j * hw + i];
            return Float.isNaN(v) ? 0.0f : Math.max(0.0f, Math.min(1.0f, v));
        }
        return 0.0f;
    }

    /**
     * Same lookup order as snowSourceAtChunk, but unknown chunks default to 1.0, i.e. treated as
     * full land.
     */
    public float snowLandWeightAtChunk(int cx, int cz) {
        int i = cx - gx0, j = cz - gz0;
        if (i >= 0 && j >= 0 && i < gw && j < gh) {
            Child c = grid[j * gw + i];
            if (c != null && c.present && c.surfaceYMedian != Integer.MIN_VALUE)
                return c.landWeight();
        }
        i = cx - hx0; j = cz - hz0;
        if (i >= 0 && j >= 0 && i < hw && j < hh) {
            float v = haloLandWeight[j * hw + i];
            return Float.isNaN(v) ? 1.0f : Math.max(0.0f, Math.min(1.0f, v));
        }
        return 1.0f;
    }

    public int knownSnowSourceChunks() {
        int known = 0;
        for (Child c : grid) if (c != null && c.present && c.surfaceYMedian != Integer.MIN_VALUE) known++;
        return known;
    }

    /**
     * The halo rectangle covers the grid too, so this visits every chunk either lookup can answer
     * for and stops at the first with both positive land weight and positive snow.
     */
    public boolean hasSnowSources() {
        for (int z = hz0; z < hz0 + hh; z++)
            for (int x = hx0; x < hx0 + hw; x++)
                if (snowLandWeightAtChunk(x, z) > 0.0f && snowSourceAtChunk(x, z) > 0.0f)
                    return true;
        return false;
    }

    /**
     * Any in-bounds lookup creates a present but unmeasured Child and bumps the revision, so
     * queries such as worstAdjacentGap create children as a side effect.
     */
    public Child child(int cx, int cz) {
        int i = cx - gx0, j = cz - gz0;
        if (i < 0 || j < 0 || i >= gw || j >= gh) return null;
        int k = j * gw + i;
        Child c = grid[k];
        if (c == null) {
            c = new Child(cx, cz);
            if (scx0 != Integer.MIN_VALUE && cx >= scx0 && cx <= scx1 && cz >= scz0 && cz <= scz1)
                c.structureCore = true;
            grid[k] = c;
            snowInputRevision++;
        }
        return c;
    }

    /**
     * Unlike compileVerdict, this includes present children that have not been measured yet.
     */
    public List<Child> allChildren() {
        List<Child> out = new ArrayList<>();
        for (Child c : grid) if (c != null && c.present) out.add(c);
        return out;
    }

    /**
     * Each measured child is compared only with its east and south neighbours inside the query
     * rectangle, so each adjacent pair counts once; medians 64 and 70 side by side give 6. Returns
     * Integer.MIN_VALUE when no measured pair exists.
     */
    public int worstAdjacentGap(int qcx0, int qcz0, int qcx1, int qcz1) {
        int worst = Integer.MIN_VALUE;
        boolean any = false;
        for (int cx = qcx0; cx <= qcx1; cx++)
            for (int cz = qcz0; cz <= qcz1; cz++) {
                Child c = child(cx, cz);
                if (c == null || c.surfaceYMedian == Integer.MIN_VALUE) continue;
                Child e = (cx + 1 <= qcx1) ? child(cx + 1, cz) : null;
                Child s = (cz + 1 <= qcz1) ? child(cx, cz + 1) : null;
                if (e != null && e.surfaceYMedian != Integer.MIN_VALUE) {
                    worst = Math.max(worst, Math.abs(c.surfaceYMedian - e.surfaceYMedian));
                    any = true;
                }
                if (s != null && s.surfaceYMedian != Integer.MIN_VALUE) {
                    worst = Math.max(worst, Math.abs(c.surfaceYMedian - s.surfaceYMedian));
                    any = true;
                }
            }
        return any ? worst : Integer.MIN_VALUE;
    }

    public record MotherVerdict(
            int totalChildren,
            int coreChildren,
            int contourChildren,
            int highestGroundY,
            int worstStructureChunkGap,
            int maxStepJump,
            int wallChildren,
            int crevasseChildren,
            int snowyChildren,
            boolean requestRefill,
            boolean requestSmooth,
            int snowAuraRadiusChunks
    ) {}

    /**
     * Only present, measured children are counted; with none, highestGroundY stays
     * Integer.MIN_VALUE, and worstStructureChunkGap is Integer.MIN_VALUE whenever no structure
     * bounds were set.
     */
    public MotherVerdict compileVerdict() {
        awaitAiPlanOnce();
        evaluateSnowRadius();
        int total = 0, core = 0, contour = 0, highestY = Integer.MIN_VALUE, maxJump = 0;
        int walls = 0, crevasses = 0, snowy = 0;
        boolean refill = false, smooth = false;

        for (Child c : grid) {
            if (c == null || !c.present || c.surfaceYMedian == Integer.MIN_VALUE) continue;
            total++;
            if (c.structureCore) core++; else contour++;
            if (c.highestGroundY() > highestY) highestY = c.highestGroundY();
            if (c.maxStepJump > maxJump) maxJump = c.maxStepJump;
            if (c.hasVerticalWall()) walls++;
            if (c.hasCrevasse()) crevasses++;
            if (c.isSnowy()) snowy++;
            if (c.needsRefill()) refill = true;
            if (c.needsSmooth()) smooth = true;
        }
        int structGap = (scx0 != Integer.MIN_VALUE)
                ? worstAdjacentGap(scx0, scz0, scx1, scz1) : Integer.MIN_VALUE;

        return new MotherVerdict(total, core, contour, highestY, structGap,
                maxJump, walls, crevasses, snowy, refill, smooth, snowRadiusChunks);
    }

    /**
     * Reset to HALO_CHUNKS by evaluateSnowRadius each time a verdict is compiled.
     */
    private int snowRadiusChunks = HALO_CHUNKS;

    /**
     * Integer.MIN_VALUE in scx0 means no structure bounds have been set.
     */
    private int scx0 = Integer.MIN_VALUE, scz0 = Integer.MIN_VALUE, scx1 = Integer.MIN_VALUE, scz1 = Integer.MIN_VALUE;
    private volatile long snowInputRevision = 1L;

    private volatile CompletableFuture<MotherAISnowDirector.SnowPlan> aiFuture = null;
    private volatile MotherAISnowDirector.SnowPlan aiPlan = null;
    /**
     * Set before the wait so a timeout or failure is not retried; refreshAiConsultation clears it
     * for the new future.
     */
    private volatile boolean aiAwaited = false;

    /**
     * Does nothing once any future exists, even a finished one; refreshAiConsultation is the way
     * to consult again.
     */
    public void startAiConsultation() {
        if (aiFuture != null) return;
        aiFuture = MotherAISnowDirector.consultAsync(this);
    }

    /**
     * Replaces the future without cancelling the old one, then blocks for up to 1.5 seconds on the
     * new one.
     */
    public void refreshAiConsultation() {
        aiFuture = MotherAISnowDirector.consultAsync(this);
        aiAwaited = false;
        awaitAiPlanOnce();
    }

    public MotherAISnowDirector.SnowPlan activeAiPlan() {
        awaitAiPlanOnce();
        return aiPlan;
    }

    /**
     * A null result or a failure keeps the previous plan; a timeout or interrupt cancels the
     * future, and an interrupt also restores the thread's interrupt flag.
     */
    private void awaitAiPlanOnce() {
        if (aiAwaited) return;
        aiAwaited = true;
        if (aiFuture == null) return;
        try {
            MotherAISnowDirector.SnowPlan p = aiFuture.get(1500, TimeUnit.MILLISECONDS);
            if (p != null) aiPlan = p;
        } catch (TimeoutException te) {
            aiFuture.cancel(true);
        } catch (InterruptedException ie) {
            aiFuture.cancel(true);
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
            // The plan is optional; keep the current one on failure.
        }
    }

    private void evaluateSnowRadius() {
        this.snowRadiusChunks = HALO_CHUNKS;
    }

    /**
     * Contour means outside the structure core; only those children with a crevasse to refill are
     * returned.
     */
    public List<Child> contourRefillTargets() {
        List<Child> out = new ArrayList<>();
        for (Child c : grid) {
            if (c != null && c.present && !c.structureCore && c.needsRefill()) out.add(c);
        }
        return out;
    }

    /**
     * Children here belong to no TerrainMother grid and are shared by chunk coordinate across
     * calls.
     */
    private static final Map<Long, Child> STANDALONE = new HashMap<>();

    public static Child standaloneChild(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32; the mask stops a negative cz from
        // sign-extending over cx, e.g. cz = -1 would otherwise set every bit.
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        return STANDALONE.computeIfAbsent(key, ignored -> new Child(cx, cz));
    }

    /**
     * Everything is dropped at once above 20000 entries, so Child objects handed out earlier are
     * no longer the ones later calls return.
     */
    public static void pruneStandalone() {
        if (STANDALONE.size() > 20000) STANDALONE.clear();
    }
}
