/*
 * Turns skill effect constants and enchant paths into display names in English or French. Each
 * lookup tries a translation key first (through TranslationFallback), then the built-in
 * two-language tables, then a Title-Case name built from the constant or path, so every non-null
 * input yields some text. The two maps are filled by the static blocks when the class loads and
 * are only read after that. keyOf and keyOfPath build the translation keys that the lookups use.
 */
package dalleto.enchantments;

import dalleto.util.TranslationFallback;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Human-readable names for the {@link WeaponVisualEffectId} skills and for a
 * few enchant paths, in English and French. A translation key, when present,
 * wins; a missing name degrades to a Title-Case derivation, never a crash.
 */
public final class SkillNames {
    private SkillNames() {}

    /** Bilingual skill name. */
    public record Name(String en, String fr) {}

    /**
     * LinkedHashMap keeps registration order. A second registration for the same constant replaces
     * the first, so namedCount counts distinct constants, not calls.
     */
    private static final Map<WeaponVisualEffectId, Name> NAMES = new LinkedHashMap<>(64);

    static {
        // Runs when the class is initialised, before any lookup can reach NAMES. NAMES is declared
        // above this block, so it already exists when these calls run.
        n(WeaponVisualEffectId.RAZOR_GLEAM,         "Razor Gleam",           "\u00c9clat du Rasoir");
        n(WeaponVisualEffectId.SUPREME_PRISM_EDGE,  "Supreme Prism Edge",    "Tranchant Prismatique");
        n(WeaponVisualEffectId.SPECTRAL_REACH,      "Spectral Reach",        "Allonge Spectrale");
        n(WeaponVisualEffectId.STORMCALL_JUDGMENT,  "Stormcall Judgment",    "Appel de l'Orage");
        n(WeaponVisualEffectId.GUILLOTINE_CLEAVE,   "Guillotine Cleave",     "Couperet de Guillotine");
        n(WeaponVisualEffectId.GOLDEN_CRIT_STAR,    "Golden Crit Star",      "\u00c9toile Critique Dor\u00e9e");
        n(WeaponVisualEffectId.FOCUSED_BULLSEYE,    "Focused Bullseye",      "Mouche Focalis\u00e9e");
        n(WeaponVisualEffectId.MJOLNIR_HAMMERFALL,  "Mjolnir Hammerfall",    "Marteau de Thor");
        n(WeaponVisualEffectId.DRIPPING_BLOOD_EDGE, "Dripping Blood Edge",   "Lame Saignante");
        n(WeaponVisualEffectId.CRIMSON_SIPHON,      "Crimson Siphon",        "Siphon Carmin");
        n(WeaponVisualEffectId.VITAL_TRANSFUSION,   "Vital Transfusion",     "Transfusion Vitale");
        n(WeaponVisualEffectId.CARNAGE_BERSERK,     "Carnage Berserk",       "Carnage Berserk");
        n(WeaponVisualEffectId.MOLTEN_FIRE_WAVE,    "Molten Fire Wave",      "Vague de Magma");
        n(WeaponVisualEffectId.SOUL_FIRE_CRESCENT,  "Soul Fire Crescent",    "Croissant d'\u00c2mes");
        n(WeaponVisualEffectId.BRIMSTONE_METEOR,    "Brimstone Meteor",      "M\u00e9t\u00e9ore de Soufre");
        n(WeaponVisualEffectId.CHAIN_VOLT_ARC,      "Chain Volt Arc",        "Arc Fulgurant en Cha\u00eene");
        n(WeaponVisualEffectId.HYDRO_TIDAL_SURGE,   "Hydro Tidal Surge",     "Raz-de-Mar\u00e9e");
        n(WeaponVisualEffectId.ABYSSAL_MAELSTROM,   "Abyssal Maelstrom",     "Maelstr\u00f6m Abyssal");
        n(WeaponVisualEffectId.PERMAFROST_RIME,     "Permafrost Rime",       "Givre du Permafrost");
        n(WeaponVisualEffectId.VENOM_BRIAR_FANG,    "Venom Briar Fang",      "Croc de Ronce Venimeux");
        n(WeaponVisualEffectId.SEISMIC_TECTONIC,    "Seismic Tectonic",      "Faille Tectonique");
        n(WeaponVisualEffectId.ZEPHYR_WIND_LANCE,   "Zephyr Wind Lance",     "Lance de Z\u00e9phyr");
        n(WeaponVisualEffectId.SERAPH_SKY_PILLAR,   "Seraph Sky Pillar",     "Pilier du S\u00e9raphin");
        n(WeaponVisualEffectId.WITHER_SHADOW_RIFT,  "Wither Shadow Rift",    "Faille du Fl\u00e9trisseur");
        n(WeaponVisualEffectId.ASTRAL_STAR_LANCE,   "Astral Star Lance",     "Lance Astrale");
        n(WeaponVisualEffectId.VOID_WARP_SPHERE,    "Void Warp Sphere",      "Sph\u00e8re de Distorsion");
        n(WeaponVisualEffectId.DRAGON_CHAOS_PRISM,  "Dragon Chaos Prism",    "Prisme du Dragon");
        n(WeaponVisualEffectId.CHRONO_ETERNAL_HALO, "Chrono Eternal Halo",   "Halo \u00c9ternel");
        n(WeaponVisualEffectId.WARLORD_RALLY_SIGIL, "Warlord Rally Sigil",   "Sceau de Ralliement");
        n(WeaponVisualEffectId.ANNIHILATING_ARC,    "Annihilating Arc",      "Arc d'Annihilation");
        n(WeaponVisualEffectId.THORN_MAW_ROOT,      "Thorn Maw",             "M\u00e2choire de Ronces");
        n(WeaponVisualEffectId.TITAN_GRASP,         "Titan Grasp",           "Poigne du Colosse");
        n(WeaponVisualEffectId.ECLIPSE_VEIL,        "Eclipse Veil",          "Voile d'\u00c9clipse");
        n(WeaponVisualEffectId.NULL_RIFT_FISSURE,   "Null Rift",             "Faille du N\u00e9ant");
        n(WeaponVisualEffectId.CHAOS_KALEIDO_LOOP,  "Kaleido Loop",          "Boucle Kal\u00e9idoscopique");
        n(WeaponVisualEffectId.ENTROPY_SPHERE,      "Entropy Sphere",        "Sph\u00e8re d'Entropie");
        n(WeaponVisualEffectId.BIG_BANG_SCAR,       "Big Bang Scar",         "D\u00e9chirure du Big Bang");
        n(WeaponVisualEffectId.VERDANT_SAP_BLOOM,   "Verdant Sap Bloom",    "S\u00e8ve Vive");
        n(WeaponVisualEffectId.MIASMA_SHROUD,       "Miasma Shroud",         "Voile de Miasme");
        n(WeaponVisualEffectId.PLAGUE_NOVA,         "Plague Nova",           "Nova Venimeuse");
        n(WeaponVisualEffectId.SANDSTORM_DUNE,      "Sandstorm Dune",        "Dune de Temp\u00eate");
        n(WeaponVisualEffectId.TEMPEST_EYE,         "Tempest Eye",           "\u0152il du Cyclone");
        n(WeaponVisualEffectId.WILDWOOD_AWAKENING,  "Wildwood Awakening",    "\u00c9veil de la For\u00eat");
        n(WeaponVisualEffectId.HORIZON_GATE,        "Horizon Gate",          "Porte d'Horizon");
        n(WeaponVisualEffectId.CHAIN_COLLAPSE,      "Chain Collapse",        "Effondrement en Cha\u00eene");
        n(WeaponVisualEffectId.FEIGENBAUM_CASCADE,  "Feigenbaum Cascade",    "Cascade de Feigenbaum");
        n(WeaponVisualEffectId.SANDPILE_CRITICAL,   "Sandpile Critical",     "Tas de Sable Critique");
    }

    /** Registers a name keyed by the effect constant. */
    private static void n(WeaponVisualEffectId fx, String en, String fr) {
        // Map.put overwrites silently, so the last registration of a duplicate constant wins.
        NAMES.put(fx, new Name(en, fr));
    }

    /** Names for enchants without an effect constant, keyed by enchant path. */
    private static final Map<String, Name> BY_PATH = new LinkedHashMap<>(16);

    /** {@link #n} variant keyed by the enchant PATH. */
    private static void p(String path, String en, String fr) {
        BY_PATH.put(path, new Name(en, fr));
    }

    static {
        // Static initialisers run in source order. BY_PATH is declared after the first block but
        // before this one, so the map exists by the time these calls run.
        p("summon_army",  "Iron Muster",     "Lev\u00e9e de Fer");
        p("army_summon",  "Warlord's Call",  "Appel du Seigneur de Guerre");
        p("ore_detector", "Deep Survey",     "Sondage Profond");
        p("pulling_power","Tow Line",        "C\u00e2ble de Traction");
        p("grappling_hook","Skyhook",        "Grappin C\u00e9leste");
        p("sincere_loyalty","Homing Throw",  "Lancer Fid\u00e8le");
        p("rocket_blast",  "Booster Burst",  "Pouss\u00e9e de Fus\u00e9e");
        p("slide",         "Ground Slide",   "Glissade au Sol");
    }

    /** Translation key of a constant-named skill. */
    public static String keyOf(WeaponVisualEffectId fx) {
        // KEY_PREFIX is declared further down, but as a compile-time String constant it is
        // inlined, so declaration order doesn't matter. Locale.ROOT keeps the lowercased key the
        // same under any default locale. For example, RAZOR_GLEAM becomes
        // "skill_name.deep_lucky_block.razor_gleam".
        return fx == null ? null : KEY_PREFIX + fx.name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of a path-named skill. */
    public static String keyOfPath(String enchantPath) {
        // The path is appended exactly as given, with no case change, so "ore_detector" gives
        // "skill_name.deep_lucky_block.ore_detector".
        return enchantPath == null ? null : KEY_PREFIX + enchantPath;
    }

    /** Translation key prefix for skill names. */
    public static final String KEY_PREFIX = "skill_name.deep_lucky_block.";

    /**
     * Skill name: the constant's name when {@code fx} is given; otherwise the
     * translated path key, then the path name, then a Title-Case derivation of
     * the path.
     */
    public static String ofSkill(WeaponVisualEffectId fx, String enchantPath, boolean french) {
        // A non-null constant always wins, even when a path is also given, and the path is then
        // ignored.
        if (fx != null) return of(fx, french);
        // With no constant and no path there is nothing to name, so the result is an empty string
        // rather than null.
        if (enchantPath == null) return "";
        // The translation is tried before BY_PATH, so a language entry for this key overrides the
        // built-in names.
        String traduit = translate(keyOfPath(enchantPath));
        if (traduit != null) return traduit;

        Name entry = BY_PATH.get(enchantPath);
        if (entry != null) return french ? entry.fr() : entry.en();

        // titleCase lowercases its input before splitting, so uppercasing here does not change the
        // result. For example, "pulling_power" would become "Pulling Power" if it had no table
        // entry. Only underscores separate words.
        return titleCase(enchantPath.toUpperCase(Locale.ROOT));
    }

    /**
     * Translation of {@code key} through {@link TranslationFallback#resolve};
     * {@code null} when missing, blank, untranslated or on any error.
     */
    private static String translate(String key) {
        // Callers pass keys from keyOf or keyOfPath, which return null only for a null input.
        if (key == null) return null;

        try {
            String v = TranslationFallback.resolve(key);
            // A blank result, or one equal to the key itself, is treated as "no translation", so
            // the caller moves on to the table instead of showing a raw key.
            if (v == null || v.isBlank() || v.equals(key)) return null;

            return v;
        } catch (Throwable ignored) {}

        return null;
    }

    /** Number of path-named enchants. */
    public static int namedActiveCount() {
        // Counts only the path-keyed entries; the constant-keyed names are counted by namedCount.
        return BY_PATH.size();
    }

    /**
     * Bilingual name for {@code fx}, degrading to a neutral Title-Case
     * derivation of the constant ("SOME_NEW_X" → "Some New X") so an
     * un-named emitter never crashes a tooltip/help path.
     */
    public static String of(WeaponVisualEffectId fx, boolean french) {
        // A null constant gives an empty string, matching ofSkill's handling of a missing path.
        if (fx == null) return "";

        // Same order as ofSkill: translation first, then the table, then the derived name.
        String traduit = translate(keyOf(fx));
        if (traduit != null) return traduit;

        Name entry = NAMES.get(fx);
        if (entry != null) return french ? entry.fr() : entry.en();

        // Reached for a constant that has neither a translation nor a table entry. The English and
        // French results are then the same text.
        return titleCase(fx.name());
    }

    /** Number of named emitters. */
    public static int namedCount() {
        return NAMES.size();
    }

    /**
     * Splits on runs of underscores and skips empty pieces, so leading or trailing underscores add
     * no extra spaces. For example, "_SOME__NEW_X" becomes "Some New X", and an empty string
     * becomes "".
     */
    private static String titleCase(String constant) {
        StringBuilder sb = new StringBuilder(constant.length());
        for (String part : constant.toLowerCase(Locale.ROOT).split("_+")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            // Only the first character of each word is uppercased; the rest stays lowercase from
            // the earlier toLowerCase.
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
