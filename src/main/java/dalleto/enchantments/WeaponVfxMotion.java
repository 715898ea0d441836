/*
 * Describes the visual shape of each weapon signature as a Profile of six values: a shape code, an
 * arm count, and four floats for spin, rise, scale and wobble. The method of maps an effect id to
 * its Profile through one switch, and returns a plain one-arm crescent when the id is null.
 * labelOf turns a shape code into a short French label for display. signatureOf runs of and
 * flattens the resulting Profile into a slash-separated text key. Everything is static and keeps
 * no state, so the methods may be called in any order.
 */
package dalleto.enchantments;

/**
 * La FORME visuelle de chaque signature d'arme.
 */
public final class WeaponVfxMotion {

    // Codes de forme.
    public static final int SHAPE_CRESCENT = 0;          // arc de lame (défaut)
    /**
     * Codes run from 0 to 21 without gaps, each constant being one more than the one above it, and
     * labelOf gives each of them its own label.
     */
    public static final int SHAPE_DOUBLE_ARC = 1;        // deux arcs croisés
    public static final int SHAPE_PRISM = 2;             // arcs prismatiques
    public static final int SHAPE_LANCE = 3;             // ligne droite
    public static final int SHAPE_COLUMN = 4;            // colonne qui balaie
    public static final int SHAPE_ORBIT = 5;             // anneaux en rotation
    public static final int SHAPE_SHARDS = 6;            // éclats projetés
    public static final int SHAPE_WAVE = 7;              // nappe ondulante
    public static final int SHAPE_VORTEX = 8;            // spirale aspirante
    public static final int SHAPE_DRIP = 9;              // gouttes qui tombent
    public static final int SHAPE_SPIRAL = 10;           // hélice enroulée
    public static final int SHAPE_BOLT = 11;             // éclair crénelé
    public static final int SHAPE_DUNE = 12;             // dune soulevée
    public static final int SHAPE_MAW = 13;              // mâchoire qui se referme
    public static final int SHAPE_RIFT = 14;             // faille verticale
    public static final int SHAPE_CLAW = 15;             // triple griffure
    public static final int SHAPE_ECLIPSE = 16;          // éclipse
    public static final int SHAPE_PILLAR = 17;           // pilier de lumière
    public static final int SHAPE_RUNE_CIRCLE = 18;      // cercle runique
    public static final int SHAPE_CROSS_STAR = 19;       // étoile rayonnante
    public static final int SHAPE_BLOOM = 20;            // pétales qui s'ouvrent
    public static final int SHAPE_ASH = 21;              // braises qui montent

    /**
     * One past the highest code, so valid codes are 0 through SHAPE_COUNT - 1, and a loop from 0
     * up to SHAPE_COUNT visits all 22 shapes.
     */
    public static final int SHAPE_COUNT = 22;

    private WeaponVfxMotion() {}

    /**
     * @param shape forme (SHAPE_*)
     * @param arms nombre de branches / de formes
     * @param spin vitesse de rotation horizontale
     * @param rise ascension verticale (négatif = descente)
     * @param scale taille
     * @param wobble oscillation
     */
    public record Profile(int shape, int arms, float spin, float rise, float scale, float wobble) {}

    /**
     * Short factory so each switch arm in of fits on one line; the arguments pass straight to the
     * record in the same order.
     */
    private static Profile p(int shape, int arms, float spin, float rise, float scale, float wobble) {
        return new Profile(shape, arms, spin, rise, scale, wobble);
    }

    /** Arc de lame simple, sans rotation ni montée, à taille normale. */
    public static Profile crescent(int arms, float wobble) {
        // Only arms and wobble vary here; spin and rise are 0 and scale is 1, the same neutral
        // values the null case of of uses, with one arm and wobble 0.04.
        return p(SHAPE_CRESCENT, arms, 0f, 0f, 1f, wobble);
    }

    /** La FORME de la signature d'un effet ; sans effet, un arc de lame par défaut. */
    public static Profile of(WeaponVisualEffectId fx) {
        // A null effect gets the default crescent before reaching the switch, because a switch on
        // a null enum value throws a NullPointerException.
        if (fx == null)
            return p(SHAPE_CRESCENT, 1, 0f, 0f, 1f, 0.04f);
        // This switch expression has no default, so Java compiles it only when every constant of
        // WeaponVisualEffectId has an arm, and adding a constant to that enum means adding an arm
        // here. Several effects share a shape and differ only in arms and the four floats.
        return switch (fx) {
            case RAZOR_GLEAM -> p(SHAPE_CRESCENT, 1, 0f, 0f, 0.94f, 0.01f);
            case SUPREME_PRISM_EDGE -> p(SHAPE_PRISM, 3, 0.35f, 0f, 1.08f, 0.02f);
            case SPECTRAL_REACH -> p(SHAPE_LANCE, 1, 0f, 0f, 1.25f, 0f);
            case STORMCALL_JUDGMENT -> p(SHAPE_COLUMN, 2, -0.20f, 0.35f, 1.02f, 0.03f);
            case GUILLOTINE_CLEAVE -> p(SHAPE_COLUMN, 1, 0f, 0f, 1.20f, 0.015f);
            case GOLDEN_CRIT_STAR -> p(SHAPE_ORBIT, 2, 1.10f, 0.10f, 1.0f, 0.01f);
            case FOCUSED_BULLSEYE -> p(SHAPE_CRESCENT, 1, 0f, 0f, 0.72f, 0f);
            case MJOLNIR_HAMMERFALL -> p(SHAPE_BOLT, 1, 0f, 0f, 1.06f, 0.12f);
            case DRIPPING_BLOOD_EDGE -> p(SHAPE_DRIP, 1, 0f, -0.85f, 0.96f, 0.02f);
            case CRIMSON_SIPHON -> p(SHAPE_VORTEX, 3, -1.30f, -0.25f, 1.05f, 0.04f);
            case VITAL_TRANSFUSION -> p(SHAPE_SPIRAL, 2, 1.60f, 0.35f, 1.0f, 0.03f);
            case CARNAGE_BERSERK -> p(SHAPE_CRESCENT, 2, 0f, 0f, 1.45f, 0.13f);
            case MOLTEN_FIRE_WAVE -> p(SHAPE_ASH, 5, 0.40f, 1.60f, 1.25f, 0.09f);
            case SOUL_FIRE_CRESCENT -> p(SHAPE_CRESCENT, 2, 0f, 0.75f, 1.15f, 0.07f);
            case BRIMSTONE_METEOR -> p(SHAPE_COLUMN, 2, 0.55f, -1.30f, 1.45f, 0.06f);
            case CHAIN_VOLT_ARC -> p(SHAPE_BOLT, 3, 0f, 0.15f, 1.35f, 0.20f);
            case HYDRO_TIDAL_SURGE -> p(SHAPE_WAVE, 2, 0.25f, 0.10f, 1.15f, 0.11f);
            case ABYSSAL_MAELSTROM -> p(SHAPE_VORTEX, 4, 1.75f, -0.45f, 1.35f, 0.06f);
            case PERMAFROST_RIME -> p(SHAPE_SHARDS, 6, 0f, 0.30f, 1.05f, 0.03f);
            case VENOM_BRIAR_FANG -> p(SHAPE_MAW, 3, 0f, -0.20f, 0.88f, 0.04f);
            case SEISMIC_TECTONIC -> p(SHAPE_DUNE, 3, 0.15f, 0.55f, 1.30f, 0.08f);
            case ZEPHYR_WIND_LANCE -> p(SHAPE_SPIRAL, 1, 2.10f, 0.45f, 1.40f, 0.05f);
            case SERAPH_SKY_PILLAR -> p(SHAPE_PILLAR, 1, 0f, 0f, 1.30f, 0.015f);
            case WITHER_SHADOW_RIFT -> p(SHAPE_CLAW, 3, 0f, -0.15f, 1.10f, 0.025f);
            case ASTRAL_STAR_LANCE -> p(SHAPE_LANCE, 2, 0f, 0f, 0.90f, 0f);
            case VOID_WARP_SPHERE -> p(SHAPE_VORTEX, 6, -2.20f, 0f, 0.95f, 0.03f);
            case DRAGON_CHAOS_PRISM -> p(SHAPE_PRISM, 4, 1.20f, 0.25f, 1.35f, 0.07f);
            case CHRONO_ETERNAL_HALO -> p(SHAPE_ORBIT, 1, 0.60f, 0f, 1.05f, 0.01f);
            case WARLORD_RALLY_SIGIL -> p(SHAPE_RUNE_CIRCLE, 4, 0.40f, 0f, 1.45f, 0.02f);
            case ANNIHILATING_ARC -> p(SHAPE_DOUBLE_ARC, 3, 0.30f, 0.10f, 1.60f, 0.05f);
            case THORN_MAW_ROOT -> p(SHAPE_MAW, 5, 0f, 0.55f, 1.25f, 0.06f);
            case TITAN_GRASP -> p(SHAPE_MAW, 5, 0f, 0.20f, 1.35f, 0.075f);
            case SANDSTORM_DUNE -> p(SHAPE_DUNE, 5, 1.90f, 0.85f, 1.40f, 0.13f);
            case ECLIPSE_VEIL -> p(SHAPE_ECLIPSE, 1, -0.35f, 0.30f, 1.20f, 0.02f);
            case NULL_RIFT_FISSURE -> p(SHAPE_RIFT, 1, 0f, 0f, 1.15f, 0.045f);
            case HORIZON_GATE -> p(SHAPE_VORTEX, 3, -0.60f, 0f, 1.05f, 0.038f);
            case CHAIN_COLLAPSE -> p(SHAPE_PRISM, 7, 0f, 0.40f, 1.45f, 0.03f);
            case CHAOS_KALEIDO_LOOP -> p(SHAPE_PRISM, 2, 2.60f, 0f, 1.25f, 0.10f);
            case ENTROPY_SPHERE -> p(SHAPE_ORBIT, 3, -1.50f, 0f, 1.15f, 0.04f);
            // The literal 19 is the same code as SHAPE_CROSS_STAR, so labelOf shows this effect as
            // étoile rayonnante.
            case BIG_BANG_SCAR -> p(19, 5, 1.40f, 0.20f, 1.50f, 0.06f);
            case FEIGENBAUM_CASCADE -> p(SHAPE_PRISM, 4, 2.10f, 0.10f, 1.30f, 0.075f);
            case SANDPILE_CRITICAL -> p(SHAPE_ORBIT, 2, -0.35f, 0.30f, 0.95f, 0.03f);
            case VERDANT_SAP_BLOOM -> p(SHAPE_BLOOM, 3, 0.30f, 0.65f, 1.05f, 0.045f);
            case WILDWOOD_AWAKENING -> p(SHAPE_BLOOM, 4, 0.10f, 0.50f, 1.20f, 0.055f);
            case MIASMA_SHROUD -> p(SHAPE_ASH, 3, -0.30f, 0.95f, 1.15f, 0.07f);
            case PLAGUE_NOVA -> p(SHAPE_SHARDS, 10, 0f, 0.45f, 1.10f, 0.03f);
            case TEMPEST_EYE -> p(SHAPE_SPIRAL, 3, 1.85f, 0.58f, 1.30f, 0.055f);
        };
    }

    /** Nom court de la forme pour l'affichage de démo. */
    public static String labelOf(int shape) {
        return switch (shape) {
            case SHAPE_CRESCENT -> "arc de lame";
            case SHAPE_DOUBLE_ARC -> "double arc croisé";
            case SHAPE_PRISM -> "arcs prismatiques";
            case SHAPE_LANCE -> "estoc rectiligne";
            case SHAPE_COLUMN -> "colonne balayante";
            case SHAPE_ORBIT -> "anneaux en orbite";
            case SHAPE_SHARDS -> "éclats projetés";
            case SHAPE_WAVE -> "nappe ondulante";
            case SHAPE_VORTEX -> "spirale aspirante";
            case SHAPE_DRIP -> "gouttes qui tombent";
            case SHAPE_SPIRAL -> "hélice enroulée";
            case SHAPE_BOLT -> "éclair crénelé";
            case SHAPE_DUNE -> "dune soulevée";
            case SHAPE_MAW -> "mâchoire qui se referme";
            case SHAPE_RIFT -> "faille verticale";
            case SHAPE_CLAW -> "triple griffure";
            case SHAPE_ECLIPSE -> "éclipse";
            case SHAPE_PILLAR -> "pilier de lumière";
            case SHAPE_RUNE_CIRCLE -> "cercle runique";
            case SHAPE_CROSS_STAR -> "étoile rayonnante";
            case SHAPE_BLOOM -> "pétales qui s'ouvrent";
            case SHAPE_ASH -> "braises montantes";
            // Any code outside 0 to 21, such as -1 or SHAPE_COUNT itself, falls back to the
            // generic label arc instead of failing.
            default -> "arc";
        };
    }

    /** SIGNATURE textuelle d'un profil : forme/bras/rotation/montée/taille (en centièmes)
     *  et oscillation (en millièmes). */
    public static String signatureOf(WeaponVisualEffectId fx) {
        // A null fx is accepted here, since of returns the default crescent for it.
        Profile pr = of(fx);
        // Spin, rise and scale are multiplied by 100 and wobble by 1000, then rounded to whole
        // numbers, so tiny float differences do not change the key. RAZOR_GLEAM gives
        // 0/1/0/0/94/10, the null default gives 0/1/0/0/100/40, and DRIPPING_BLOOD_EDGE keeps its
        // sign with a rise of -85. Two effects whose values agree after rounding produce the same
        // signature.
        return pr.shape() + "/" + pr.arms() + "/" + Math.round(pr.spin() * 100)
                + "/" + Math.round(pr.rise() * 100)
                + "/" + Math.round(pr.scale() * 100) + "/" + Math.round(pr.wobble() * 1000);
    }
}
