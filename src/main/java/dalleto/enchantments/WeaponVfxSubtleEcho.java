/*
 * Builds 50 short particle bursts tied to WeaponVisualEffectId ids when the class loads. Entries
 * 0..29 replay effects 1..30 using a signature motion and a per-effect pixel count. Entries 30..49
 * replay twenty chosen effects using the neighbouring motion from neighbourMotion, with fewer
 * pixels and lower speeds. Gravity and spread come from the motion, while size, speed and life
 * come from the entry's position in its loop. WeaponVfxSubtle addresses these entries as 60 + n
 * and uses label and motionName to build its descriptions.
 */
package dalleto.enchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Échos d'effets existants : petites salves reprenant un effet de
 * WeaponVisualEffectId avec un mouvement propre.
 *
 * - 30 échos I (effets 1..30) : mouvement signature de l'effet,
 *   3-5 pixels.
 * - 20 échos II : mouvement voisin de la signature, 2-3 pixels,
 *   plus lents.
 *
 * Numérotés à partir de 60 (après les 60 subtiles) dans
 * WeaponVfxSubtle.
 */
public final class WeaponVfxSubtleEcho {

    /**
     * 30 first-rank echoes plus 20 second-rank echoes; the static block writes exactly these
     * slots.
     */
    public static final int COUNT = 50;
    /** index subtile = INDEX_BASE + n (n = index dans cette classe) */
    public static final int INDEX_BASE = WeaponVfxSubtle.COUNT;

    /**
     * Motion ids 0..13. A new id needs a case in each switch below; otherwise motionName calls it
     * "éclosion" and neighbourMotion maps it to MOTION_BLOOM.
     */
    public static final int MOTION_TRAIL = 0;
    public static final int MOTION_ARC = 1;
    public static final int MOTION_SPIRE = 2;
    public static final int MOTION_ORBIT = 3;
    public static final int MOTION_RING = 4;
    public static final int MOTION_FALL = 5;
    public static final int MOTION_SIPHON = 6;
    public static final int MOTION_BOLT = 7;
    public static final int MOTION_HALO = 8;
    public static final int MOTION_PRISM = 9;
    public static final int MOTION_WAVE = 10;
    public static final int MOTION_CROSS = 11;
    public static final int MOTION_STAR = 12;
    public static final int MOTION_BLOOM = 13;

    public record Echo(
            int index,             // index dans cette famille (0..49)
            DeepElement element,
            int effectId,          // id 1..30 de WeaponVisualEffectId
            int motion,            // MOTION_*
            int count,             // pixels par tick
            float size,
            float speed,
            int life,              // 7..13 ticks
            float gravity,
            float spread,
            int tier,              // 0 = échos I, 1 = II
            String name
    ) {
        public String motionName() {
            return WeaponVfxSubtleEcho.motionName(motion);
        }

        public WeaponVisualEffectId source() {
            return WeaponVisualEffectId.byId(effectId);
        }
    }

    private static final Echo[] ENTRIES = new Echo[COUNT];

    static {
        // mouvement signature par id (1..30)
        int[] motions = {
                MOTION_ARC, MOTION_PRISM, MOTION_TRAIL, MOTION_ARC,
                MOTION_ARC, MOTION_STAR, MOTION_CROSS, MOTION_CROSS,
                MOTION_FALL, MOTION_SIPHON, MOTION_SIPHON, MOTION_ARC,
                MOTION_WAVE, MOTION_WAVE, MOTION_FALL,
                MOTION_BOLT, MOTION_WAVE, MOTION_ORBIT,
                MOTION_BLOOM, MOTION_BLOOM, MOTION_BLOOM,
                MOTION_TRAIL, MOTION_SPIRE, MOTION_ORBIT,
                MOTION_TRAIL, MOTION_ORBIT, MOTION_PRISM,
                MOTION_HALO, MOTION_RING, MOTION_ARC};
        // These values are clamped to 2..6 below; every value listed here already lies in 3..5.
        int[] counts = {
                4, 3, 3, 4, 4, 5, 4, 4,
                3, 4, 3, 5, 5, 4, 3,
                4, 5, 4, 4, 3, 4, 3,
                3, 3, 3, 4, 3, 4, 4, 5};
        for (int i = 0; i < 30; i++) {
            int effectId = i + 1;
            WeaponVisualEffectId src = WeaponVisualEffectId.byId(effectId);
            // If byId yields null for an id, that slot is skipped and stays unset.
            if (src == null) continue;
            int motion = motions[i];
            // Worked i = 6 (id 7): cross motion, count 4, size 0.036 - 2×0.002 = 0.032, speed
            // 0.085 + 0.012 = 0.097, life 10, gravity 0.004 and spread 0.09.
            float size = 0.036F - (i % 4) * 0.002F;
            float speed = 0.085F + (i % 5) * 0.012F;
            // 9..13 ticks
            int life = 9 + (i % 5);
            ENTRIES[i] = new Echo(i, src.element, effectId, motion,
                    Math.max(2, Math.min(6, counts[i])), size, speed, life,
                    gravityFor(motion), spreadFor(motion), 0,
                    label(src) + " · écho");
        }
        // échos II : pour 20 familles, le voisin harmonique de la signature
        int[] ids = {1, 2, 4, 5, 6, 8, 9, 10, 13, 14, 15, 16, 17, 18, 19, 20, 21, 24, 26, 27};
        for (int i = 0; i < ids.length; i++) {
            WeaponVisualEffectId src = WeaponVisualEffectId.byId(ids[i]);
            if (src == null) continue;
            // Second-rank echo i is stored at 30 + i. For example, i = 6 (id 9) turns its
            // signature fall into bloom and gets size 0.030, speed 0.09, life 9, count 2, gravity
            // 0.006 and spread 0.12, stored at index 36.
            int near = neighbourMotion(motions[ids[i] - 1]);
            float size = 0.030F - (i % 3) * 0.002F;
            float speed = 0.07F + (i % 4) * 0.01F;
            // Ranges across this loop: size 0.026..0.030, speed 0.07..0.10, life 7..10, and count
            // alternating 2 and 3.
            int life = 7 + (i % 4);
            ENTRIES[30 + i] = new Echo(30 + i, src.element, ids[i], near,
                    2 + (i % 2), size, speed, life,
                    gravityFor(near), spreadFor(near), 1,
                    label(src) + " · écho II");
        }
    }

    private WeaponVfxSubtleEcho() {
    }

    /** {@code index} relatif à cette classe (0..49), ramené modulo COUNT. */
    public static Echo get(int index) {
        // floorMod wraps any int, so -1 reads entry 49.
        return ENTRIES[Math.floorMod(index, COUNT)];
    }

    public static List<Echo> all() {
        return List.of(ENTRIES);
    }

    public static List<Echo> forElement(DeepElement el) {
        List<Echo> out = new ArrayList<>(5);
        // Table order puts an element's first-rank echoes before its second-rank ones.
        for (Echo e : ENTRIES) {
            if (e.element() == el) out.add(e);
        }
        return out;
    }

    /**
     * Because the ids list has no repeats, an id in 1..30 matches one first-rank echo plus at most
     * one second-rank echo; any other id gives an empty list.
     */
    public static List<Echo> forEffect(int effectId) {
        List<Echo> out = new ArrayList<>(2);
        for (Echo e : ENTRIES) {
            if (e.effectId() == effectId) out.add(e);
        }
        return out;
    }

    public static Echo pick(DeepElement el, long seed) {
        List<Echo> pool = forElement(el);
        if (pool.isEmpty()) return ENTRIES[0];
        // This takes bits from 13 upward. With seed 32768 and a pool of 3, 32768 >>> 13 is 4, and
        // 4 mod 3 picks the second entry.
        return pool.get((int) Math.floorMod(seed >>> 13, pool.size()));
    }

    /* mouvement voisin harmonique -> échos II */
    private static int neighbourMotion(int motion) {
        // The mapping is not symmetric: ORBIT goes to RING, RING to HALO and HALO back to RING,
        // while BLOOM maps to itself through the default.
        return switch (motion) {
            case MOTION_TRAIL -> MOTION_ARC;
            case MOTION_ARC -> MOTION_TRAIL;
            case MOTION_SPIRE -> MOTION_HALO;
            case MOTION_ORBIT -> MOTION_RING;
            case MOTION_RING -> MOTION_HALO;
            case MOTION_FALL -> MOTION_BLOOM;
            case MOTION_SIPHON -> MOTION_ORBIT;
            case MOTION_BOLT -> MOTION_TRAIL;
            case MOTION_HALO -> MOTION_RING;
            case MOTION_PRISM -> MOTION_CROSS;
            case MOTION_WAVE -> MOTION_TRAIL;
            case MOTION_CROSS -> MOTION_STAR;
            case MOTION_STAR -> MOTION_PRISM;
            default -> MOTION_BLOOM;
        };
    }

    private static float gravityFor(int motion) {
        return switch (motion) {
            // Negative gravity lifts the spire, orbit and halo motions; ARC, PRISM, CROSS and STAR
            // share the default of 0.004.
            case MOTION_SPIRE, MOTION_ORBIT, MOTION_HALO -> -0.008F;
            case MOTION_RING -> 0.002F;
            case MOTION_FALL -> 0.03F;
            case MOTION_SIPHON -> -0.004F;
            case MOTION_BLOOM -> 0.006F;
            case MOTION_TRAIL, MOTION_BOLT, MOTION_WAVE -> 0.01F;
            default -> 0.004F;
        };
    }

    private static float spreadFor(int motion) {
        return switch (motion) {
            // Ring-like motions spread widest; motions not listed here share 0.09.
            case MOTION_RING, MOTION_HALO -> 0.16F;
            case MOTION_ORBIT, MOTION_SIPHON -> 0.11F;
            case MOTION_SPIRE -> 0.05F;
            case MOTION_BOLT -> 0.04F;
            case MOTION_BLOOM -> 0.12F;
            default -> 0.09F;
        };
    }

    static String motionName(int motion) {
        return switch (motion) {
            case MOTION_TRAIL -> "traînée";
            case MOTION_ARC -> "arc";
            case MOTION_SPIRE -> "colonne";
            case MOTION_ORBIT -> "orbite";
            case MOTION_RING -> "anneau";
            case MOTION_FALL -> "chute";
            case MOTION_SIPHON -> "tourbillon";
            case MOTION_BOLT -> "éclair";
            case MOTION_HALO -> "couronne";
            case MOTION_PRISM -> "prisme";
            case MOTION_WAVE -> "vague";
            case MOTION_CROSS -> "croix";
            case MOTION_STAR -> "étoile";
            default -> "éclosion";
        };
    }

    static String label(WeaponVisualEffectId fx) {
        // The constant name is lowercased with underscores turned into spaces, then the first
        // letter of each word is raised, so FOO_BAR becomes "Foo Bar".
        String raw = fx.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder sb = new StringBuilder(raw.length());
        boolean upper = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The capital flag survives non-letters, so in "x 2nd" the digit is copied and the
            // following n is raised, giving "X 2Nd".
            if (upper && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                upper = false;
            } else {
                sb.append(c);
            }
            // The space itself was already copied unchanged above; only the flag resets here.
            if (c == ' ') upper = true;
        }
        return sb.toString();
    }
}
