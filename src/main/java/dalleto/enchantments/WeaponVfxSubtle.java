/*
 * Builds a fixed table of 60 small particle presets when the class loads. For each DeepElement in
 * values() order it creates up to five tiers: the shape comes from a per-element switch, count,
 * size, speed and life come from the tier, and gravity comes from the shape. get, forElement and
 * pick read that table. elementOf, nameOf and detailOf extend the index range past 60 into
 * WeaponVfxSubtleEcho, so one number can address either family.
 */
package dalleto.enchantments;

import java.util.ArrayList;
import java.util.List;

/**
 * Grande famille d'effets "cosmétiques fins" : formes élémentaires
 * minuscules et lentes, dérivées de façon déterministe de l'élément
 * et du palier.
 *
 * 60 entrées : chaque élément reçoit jusqu'à 5 paliers, dans l'ordre
 * de DeepElement.values(), jusqu'à remplir le tableau. Les échos
 * (WeaponVfxSubtleEcho) prolongent la numérotation de 60 à 109.
 */
public final class WeaponVfxSubtle {

    /**
     * Length of ENTRIES, and also the offset where echo numbering starts, so shared index 65 is
     * echo 5.
     */
    public static final int COUNT = 60;
    public static final int NET_KIND_BASE = 100;

    /**
     * Shape ids 0..14 are switched on by gravityFor and nameFor; a new id with no case there gets
     * gravity 0.01 and the name "traînée".
     */
    public static final int SHAPE_SPARK = 0;
    public static final int SHAPE_EMBER = 1;
    public static final int SHAPE_DROPLET = 2;
    public static final int SHAPE_MIST = 3;
    public static final int SHAPE_LEAF = 4;
    public static final int SHAPE_SHARD = 5;
    public static final int SHAPE_DUST = 6;
    public static final int SHAPE_WISP = 7;
    public static final int SHAPE_GLINT = 8;
    public static final int SHAPE_BOLT = 9;
    public static final int SHAPE_BUBBLE = 10;
    public static final int SHAPE_ASH = 11;
    public static final int SHAPE_MOTES = 12;
    public static final int SHAPE_CRUMBLE = 13;
    public static final int SHAPE_DRIFT = 14;

    /** 0..59 = subtiles, 60..109 = échos */
    public static final int TOTAL = COUNT + WeaponVfxSubtleEcho.COUNT;

    /** Élément de l'entrée (0..59 subtiles, 60..109 échos). */
    public static DeepElement elementOf(int index) {
        // Indices below 60 read this table, and negative ones get wrapped by get(). Indices of 60
        // and up are shifted down by 60 and wrapped modulo the echo count, so 110 reads echo 0.
        return index < COUNT
                ? get(index).element()
                : WeaponVfxSubtleEcho.get(index - COUNT).element();
    }

    /** Nom affichable couvrant les deux familles. */
    public static String nameOf(int index) {
        return index < COUNT
                ? get(index).name()
                : WeaponVfxSubtleEcho.get(index - COUNT).name();
    }

    /**
     * Description courte : forme (ou source et mouvement pour un écho)
     * et nombre de pixels.
     */
    public static String detailOf(int index) {
        // For a FIRE tier-0 entry this gives "forme braise, 9 pixels"; echoes describe their
        // source label and motion instead of a shape.
        if (index < COUNT) {
            Subtle s = get(index);
            return "forme " + s.shapeName() + ", " + s.count() + " pixels";
        }
        WeaponVfxSubtleEcho.Echo e = WeaponVfxSubtleEcho.get(index - COUNT);
        return "écho de " + WeaponVfxSubtleEcho.label(e.source())
                + ", mouvement " + e.motionName() + ", " + e.count() + " pixels";
    }

    public record Subtle(
            int index,
            DeepElement element,
            int shape,
            int tier,             // 0..4 (du plus léger au plus net)
            int count,            // nombre de particules au tick
            float size,           // taille de particule
            float speed,          // vitesse max
            int life,             // ticks de lifetime
            float gravity,        // + chute / - remontée
            String name           // nom affichable (FR)
    ) {
        public String shapeName() {
            return WeaponVfxSubtle.nameFor(shape);
        }
    }

    /**
     * Filled once by the static block below and never reassigned.
     */
    private static final Subtle[] ENTRIES = new Subtle[COUNT];

    static {
        int i = 0;
        // The loop stops once 60 entries exist, so elements late in values() order can get fewer
        // than five tiers or none; pick then falls back to entry 0 for them.
        for (DeepElement el : DeepElement.values()) {
            for (int tier = 0; tier < 5 && i < COUNT; tier++, i++) {
                int shape = shapeFor(el, tier);
                // 5..9 pixels, petits et lents, 8 a 16 ticks de vie ;
                // chaque palier en emet moins mais plus vite
                int count = Math.max(2, 9 - tier);
                float size = 0.04F - tier * 0.005F;
                float speed = 0.10F + tier * 0.015F;
                int life = Math.max(5, 16 - tier * 2);
                float gravity = gravityFor(shape);
                // The name joins the element's displayName, the shape name and the roman tier
                // number, so FIRE tier 0 ends in "braise I".
                ENTRIES[i] = new Subtle(i, el, shape, tier, count, size, speed, life, gravity,
                        el.displayName + " " + nameFor(shape) + " " + roman(tier + 1));
            }
        }
    }

    private WeaponVfxSubtle() {
    }

    public static Subtle get(int index) {
        // floorMod maps any int into 0..59, so -1 reads entry 59 and 60 reads entry 0 instead of
        // throwing.
        return ENTRIES[Math.floorMod(index, COUNT)];
    }

    public static List<Subtle> all() {
        return List.of(ENTRIES);
    }

    public static List<Subtle> forElement(DeepElement el) {
        // Results keep table order, so tier 0 comes first; the capacity of 5 matches the most
        // tiers one element can have.
        List<Subtle> out = new ArrayList<>(5);
        for (Subtle s : ENTRIES) {
            if (s.element() == el) out.add(s);
        }
        return out;
    }

    public static Subtle pick(DeepElement el, long seed) {
        List<Subtle> pool = forElement(el);
        if (pool.isEmpty()) return ENTRIES[0];
        // The unsigned shift drops the low 11 bits and keeps the value non-negative. With seed
        // 14336 and a pool of 5, 14336 >>> 11 is 7, and 7 mod 5 picks the third entry.
        return pool.get((int) Math.floorMod(seed >>> 11, pool.size()));
    }

    private static int shapeFor(DeepElement el, int tier) {
        // Having no default, this switch must name every DeepElement constant to compile. FIRE
        // maps tiers 0, 2 and 4 to ember, tier 3 to mist and tier 1 to spark.
        return switch (el) {
            case FIRE -> tier % 2 == 0 ? SHAPE_EMBER : (tier == 3 ? SHAPE_MIST : SHAPE_SPARK);
            case WATER -> switch (tier) {
                case 0 -> SHAPE_DROPLET;
                case 1 -> SHAPE_MIST;
                case 2 -> SHAPE_BUBBLE;
                case 3 -> SHAPE_SHARD;
                default -> SHAPE_DRIFT;
            };
            case WOOD -> tier % 2 == 0 ? SHAPE_LEAF : SHAPE_CRUMBLE;
            case POISON -> switch (tier) {
                case 0 -> SHAPE_DROPLET;
                case 1 -> SHAPE_MIST;
                case 2 -> SHAPE_BUBBLE;
                default -> SHAPE_ASH;
            };
            case EARTH -> tier % 2 == 0 ? SHAPE_DUST : SHAPE_CRUMBLE;
            case METAL -> tier % 2 == 0 ? SHAPE_GLINT : SHAPE_SPARK;
            case THUNDER -> tier % 2 == 0 ? SHAPE_BOLT : SHAPE_SPARK;
            case LIGHT -> tier % 2 == 0 ? SHAPE_MOTES : SHAPE_GLINT;
            case SHADOW -> tier % 2 == 0 ? SHAPE_WISP : SHAPE_ASH;
            case BLOOD -> tier % 2 == 0 ? SHAPE_DROPLET : SHAPE_ASH;
            case VOID -> tier % 2 == 0 ? SHAPE_MOTES : SHAPE_WISP;
            case CHAOS -> tier % 2 == 0 ? SHAPE_DRIFT : SHAPE_GLINT;
            case WIND -> switch (tier) {
                case 0 -> SHAPE_DRIFT;
                case 1 -> SHAPE_MIST;
                case 2 -> SHAPE_DUST;
                case 3 -> SHAPE_LEAF;
                default -> SHAPE_WISP;
            };
        };
    }

    private static float gravityFor(int shape) {
        return switch (shape) {
            // Negative values make particles rise, so bubbles, embers, motes and mist drift up
            // while droplets fall fastest.
            case SHAPE_BUBBLE, SHAPE_EMBER, SHAPE_MOTES, SHAPE_MIST -> -0.012F;
            case SHAPE_DROPLET -> 0.032F;
            case SHAPE_LEAF, SHAPE_ASH, SHAPE_CRUMBLE -> 0.020F;
            case SHAPE_WISP, SHAPE_DUST -> 0.004F;
            default -> 0.01F;
        };
    }

    private static String nameFor(int shape) {
        return switch (shape) {
            case SHAPE_SPARK -> "étincelle";
            case SHAPE_EMBER -> "braise";
            case SHAPE_DROPLET -> "goutte";
            case SHAPE_MIST -> "brume";
            case SHAPE_LEAF -> "fragment";
            case SHAPE_SHARD -> "éclat";
            case SHAPE_DUST -> "poussière";
            case SHAPE_WISP -> "volute";
            case SHAPE_GLINT -> "reflet";
            case SHAPE_BOLT -> "arc";
            case SHAPE_BUBBLE -> "bulle";
            case SHAPE_ASH -> "cendre";
            case SHAPE_MOTES -> "motes";
            case SHAPE_CRUMBLE -> "gravats";
            default -> "traînée";
        };
    }

    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            // The loop only passes 1..5, so the default serves tier 5.
            default -> "V";
        };
    }
}
