/*
 * Turns free-text animation names, given as French or English synonyms, into one of thirteen
 * lowercase English keys, then derives a glint RGB colour, a chat colour code and a display label
 * from that key. Callers run raw input through canonical first and pass its result to the other
 * three methods. An unrecognised name comes back as null, and each derived method maps null and
 * any other unknown string to its default. Matching is exact on whole words after trimming and
 * lower-casing, with no fuzzy or prefix handling.
 */
package dalleto.util;

import java.util.Locale;

/**
 * Normalisation centralisée des noms d'« animations » d'orbe.
 *
 * Canonique = le nom ANGLAIS. La couleur du glint, le code de chat et
 * l'affichage se dérivent d'ici.
 *
 * Aucun raccourci : FEUU, FEUUU, EEEEEAUUUU, etc. sont refusés.
 */
public final class AnimFamily {
    public static final String FIRE = "fire";
    public static final String WIND = "wind";
    public static final String EARTH = "earth";
    public static final String METAL = "metal";
    public static final String LIGHT = "light";
    public static final String POISON = "poison";
    public static final String WOOD = "wood";
    public static final String WATER = "water";
    public static final String THUNDER = "thunder";
    public static final String SHADOW = "shadow";
    public static final String BLOOD = "blood";
    public static final String VOID = "void";
    public static final String CHAOS = "chaos";

    /**
     * Lists every canonical key once, in the same order the colour and name switches below use.
     */
    public static final String[] ALL = new String[]{FIRE, WATER, THUNDER, SHADOW, BLOOD, VOID, CHAOS, WIND, EARTH, METAL, LIGHT, POISON, WOOD};

    private AnimFamily() {
    }

    /** @return le nom canonique (anglais, minuscules) ou {@code null} si non reconnu. */
    public static String canonical(String raw) {
        if (raw == null) {
            return null;
        }
        // Lower-casing with Locale.ROOT keeps the mapping independent of the JVM's default locale,
        // so "FIRE" still becomes "fire" under a Turkish locale; e.g. "  Feu " becomes "feu" and
        // maps to FIRE.
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // Whitespace-only input trims to empty and is rejected here rather than falling through to
        // the switch default.
        if (v.isEmpty()) {
            return null;
        }
        // Strict : correspondance EXACTE sur synonymes propres.
        // FEUU / FEUUU / EEEEEAUUUU (étirements, raccourcis, bruits d'impact) sont refusés.
        return switch (v) {
            case "feu", "fire", "flamme", "flame" -> FIRE;
            // There is no accent stripping, so accented and unaccented spellings must each be
            // listed, as with "tempête" and "tempete".
            case "vent", "wind", "air", "tempete", "tempête" -> WIND;
            case "terre", "earth", "ground", "seisme", "séisme" -> EARTH;
            case "metal", "métal", "acier", "steel" -> METAL;
            case "light", "lumiere", "lumière", "sacre", "sacré", "holy" -> LIGHT;
            case "poison", "venin", "venom", "toxic" -> POISON;
            case "gaia", "nature", "bois", "wood", "foret", "forêt", "tree" -> WOOD;
            case "eau", "water", "aqua", "glace", "ice", "givre", "frost" -> WATER;
            case "foudre", "thunder", "lightning", "eclair", "éclair", "volt", "electric", "electrique", "électrique", "orage", "storm", "bolt" -> THUNDER;
            // Matching is on the whole string, so "void_shade" lands in SHADOW even though it
            // contains "void".
            case "ombre", "shadow", "tenebre", "tenebres", "ténèbre", "ténèbres", "dark", "darkness", "noir", "nuit", "night",
                 "spectre", "spectral", "eclipse", "éclipse", "malediction", "malédiction", "curse",
                 "wither", "fletrissure", "flétrissure", "void_shade" -> SHADOW;
            case "sang", "blood", "sanguine", "crimson", "carmin", "gore", "carnage", "hemorragie", "hémorragie",
                 "saignee", "saignée", "bleed", "bleeding", "vampire", "vampirique",
                 "siphon", "guillotine", "couperet" -> BLOOD;
            // The word "null" is a VOID synonym, distinct from a Java null argument, which returns
            // null before the switch.
            case "vide", "void", "neant", "néant", "nothing", "null", "nul",
                 "abysse", "abyss", "abyssal",
                 "singularite", "singularité", "singularity",
                 "trou", "trounoir", "blackhole", "black_hole", "horizon",
                 "end", "ender", "dragon", "prisme", "prism",
                 "faille", "fissure", "rift", "warp", "distorsion", "distortion" -> VOID;
            // Trim only removes outer whitespace, so "big bang" matches only with exactly one
            // inner space; "big  bang" returns null.
            case "chaos", "kaleidoscope", "kaleido", "kaleidoscopique", "caleidoscope",
                 "entropie", "entropy", "desordre", "désordre", "disorder",
                 "discord", "discorde", "bigbang", "big_bang", "big bang",
                 "cataclysme", "cataclysm", "rupture", "nexus" -> CHAOS;
            // Stretched or unlisted spellings such as "feuu" end up here as null.
            default -> null;
        };
    }

    /** @return la couleur (RGB 0xRRGGBB) du glint pour ce canonique. */
    public static int glintColor(String canonical) {
        // A null key and any unknown key share the same fallback value 0xFFF3B0.
        if (canonical == null) {
            return 0xFFF3B0;
        }
        // Cases compare against the exact lowercase constants, so "Fire" or a synonym like "feu"
        // hits the default; pass canonical(raw), not raw.
        return switch (canonical) {
            case FIRE -> 0xFF8210;
            case WATER -> 0x62C7E8;
            case THUNDER -> 0x5E3AFF;
            case SHADOW -> 0x7100A7;
            case BLOOD -> 0xCD082A;
            case VOID -> 0xFF3FD8;
            case CHAOS -> 0xF2F2FF;
            case WIND -> 0x9FF2DC;
            case EARTH -> 0x9FC25E;
            case METAL -> 0xC4C8CD;
            case LIGHT -> 0xFFD75E;
            case POISON -> 0x46C24C;
            case WOOD -> 0xA9743C;
            default -> 0xFFF3B0;
        };
    }

    /** @return le code couleur chat (§x) pour ce canonique. */
    public static String colorCode(String canonical) {
        if (canonical == null) {
            return "§f";
        }
        // Each of the thirteen keys gets its own code.
        return switch (canonical) {
            case FIRE -> "§c";
            case WATER -> "§3";
            case THUNDER -> "§d";
            case SHADOW -> "§5";
            case BLOOD -> "§4";
            case VOID -> "§9";
            // CHAOS uses the same code as the fallback, so a chaos name and an unknown one look
            // the same in chat.
            case CHAOS -> "§f"; // blanc
            case WIND -> "§b";
            case EARTH -> "§a";
            case METAL -> "§7";
            case LIGHT -> "§e";
            case POISON -> "§2";
            case WOOD -> "§6";
            default -> "§f";
        };
    }

    /** @return le nom d'affichage capitalisé ("Fire"). */
    public static String displayName(String canonical) {
        // Null, or any string that is not a canonical key (for example "feu"), yields the generic
        // label "Animation".
        if (canonical == null) {
            return "Animation";
        }
        return switch (canonical) {
            case FIRE -> "Fire";
            case WATER -> "Water";
            case THUNDER -> "Thunder";
            case SHADOW -> "Shadow";
            case BLOOD -> "Blood";
            case VOID -> "Void";
            case CHAOS -> "Chaos";
            case WIND -> "Wind";
            case EARTH -> "Earth";
            case METAL -> "Metal";
            case LIGHT -> "Light";
            case POISON -> "Poison";
            case WOOD -> "Wood";
            default -> "Animation";
        };
    }
}
