/*
 * Maps enchantments and granted weapon skills to a fixed set of weapon visual effects, each
 * carrying a numeric id, a category, a priority, an additive flag and an element whose colours it
 * copies. The static block fills a numeric-id table and two string tables, one for enchantment
 * keys and one for gauntlet paths, which the lookup and reverse-lookup methods read. resolveLayers
 * is the main entry point: it keeps only enchanted mod-loot weapons. For melee items it returns
 * the single effect of the retained granted skill, while for ranged items it folds enchantments
 * into a best level per effect, orders them with sortByElement and keeps the first. animationsOf
 * and singleElementOf give element-level views of the same data.
 */
package dalleto.enchantments;

import dalleto.util.DeepNbt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;

/**
 * Unified weapon VFX registry.
 */
public enum WeaponVisualEffectId {

    // ── EDGE_SHARP ────────────────────────────────────────────────────────────
    RAZOR_GLEAM       (1,  Category.EDGE_SHARP, 35,  true,  DeepElement.METAL),
    /**
     * Constructor arguments are, in order: the numeric id (the index into BY_ID, so it must stay
     * between 1 and 63), the category, the priority, the additive flag and the element whose
     * colours are copied.
     */
    SUPREME_PRISM_EDGE(2,  Category.EDGE_SHARP, 85,  true,  DeepElement.METAL),

    // ── SPECIAL / CRIT ────────────────────────────────────────────────────────
    SPECTRAL_REACH    (3,  Category.SPECIAL,    62,  true,  DeepElement.SHADOW),
    STORMCALL_JUDGMENT(4,  Category.SPECIAL,    68,  true,  DeepElement.THUNDER),
    GUILLOTINE_CLEAVE (5,  Category.SPECIAL,    80,  false, DeepElement.BLOOD),
    GOLDEN_CRIT_STAR  (6,  Category.CRIT,       52,  true,  DeepElement.LIGHT),
    FOCUSED_BULLSEYE  (7,  Category.CRIT,       64,  true,  DeepElement.METAL),
    MJOLNIR_HAMMERFALL(8,  Category.CRIT,       88,  true,  DeepElement.THUNDER),

    // ── BLOOD ─────────────────────────────────────────────────────────────────
    DRIPPING_BLOOD_EDGE(9,  Category.BLOOD, 66, false, DeepElement.BLOOD),
    CRIMSON_SIPHON    (10, Category.BLOOD,    84,  false, DeepElement.BLOOD),
    VITAL_TRANSFUSION (11, Category.BLOOD,    60,  true,  DeepElement.BLOOD),
    CARNAGE_BERSERK   (12, Category.BLOOD,    86,  false, DeepElement.BLOOD),

    // ── ELEMENT ───────────────────────────────────────────────────────────────
    // FIRE
    MOLTEN_FIRE_WAVE (13, Category.ELEMENT, 58, true, DeepElement.FIRE),
    SOUL_FIRE_CRESCENT(14,Category.ELEMENT, 76, true, DeepElement.FIRE),
    BRIMSTONE_METEOR  (15,Category.ELEMENT, 92, true, DeepElement.FIRE),
    // THUNDER
    CHAIN_VOLT_ARC    (16,Category.ELEMENT, 87, true, DeepElement.THUNDER),
    // WATER
    HYDRO_TIDAL_SURGE (17,Category.ELEMENT, 60, true, DeepElement.WATER),
    ABYSSAL_MAELSTROM (18,Category.ELEMENT, 89, true, DeepElement.WATER),
    PERMAFROST_RIME   (19,Category.ELEMENT, 56, true, DeepElement.WATER),
    // POISON
    VENOM_BRIAR_FANG  (20,Category.ELEMENT, 63, false,DeepElement.POISON),
    // EARTH
    SEISMIC_TECTONIC  (21,Category.ELEMENT, 82, false,DeepElement.EARTH),
    // WIND
    ZEPHYR_WIND_LANCE (22,Category.ELEMENT, 67, true, DeepElement.WIND),
    // LIGHT
    SERAPH_SKY_PILLAR (23,Category.ELEMENT, 96, true, DeepElement.LIGHT),
    // SHADOW
    WITHER_SHADOW_RIFT(24,Category.ELEMENT, 78, false,DeepElement.SHADOW),

    // ── RANGED ────────────────────────────────────────────────────────────────
    ASTRAL_STAR_LANCE (25, Category.RANGED, 93, true,  DeepElement.LIGHT),
    VOID_WARP_SPHERE  (26, Category.RANGED, 85, true,  DeepElement.VOID),
    DRAGON_CHAOS_PRISM(27, Category.RANGED, 90, true,  DeepElement.VOID),

    // ── ESOTERIC ──────────────────────────────────────────────────────────────
    CHRONO_ETERNAL_HALO(28, Category.SPECIAL, 79, true, DeepElement.LIGHT),
    WARLORD_RALLY_SIGIL(29, Category.SPECIAL, 91, true, DeepElement.EARTH),
    ANNIHILATING_ARC   (30, Category.SPECIAL, 95, true, DeepElement.METAL),

    // ── BIO ───────────────────────────────────────────────────────────────────
    THORN_MAW_ROOT   (31, Category.ELEMENT, 71, false, DeepElement.WOOD),
    TITAN_GRASP      (32, Category.ELEMENT, 72, false, DeepElement.EARTH),
    /**
     * Ids do not follow declaration order: this constant is 41 but sits between 32 and 33, so
     * ordinal() can never stand in for id; use byId for numeric lookups.
     */
    SANDSTORM_DUNE   (41, Category.ELEMENT, 72, false, DeepElement.WIND),
    ECLIPSE_VEIL     (33, Category.ELEMENT, 74, false, DeepElement.SHADOW),

    // ── VOID ──────────────────────────────────────────────────────────────────
    NULL_RIFT_FISSURE(34, Category.ELEMENT, 77, true,  DeepElement.VOID),

    // ── CHAOS ─────────────────────────────────────────────────────────────────
    CHAOS_KALEIDO_LOOP(35, Category.SPECIAL, 83, true,  DeepElement.CHAOS),
    ENTROPY_SPHERE    (36, Category.SPECIAL, 87, true,  DeepElement.CHAOS),
    BIG_BANG_SCAR     (37, Category.SPECIAL, 96, true,  DeepElement.CHAOS),
    FEIGENBAUM_CASCADE(46, Category.SPECIAL, 88, true,  DeepElement.CHAOS),
    SANDPILE_CRITICAL (47, Category.SPECIAL, 92, true,  DeepElement.CHAOS),

    // ── WOOD / POISON / WIND / VOID ───────────────────────────────────────────
    VERDANT_SAP_BLOOM  (38, Category.ELEMENT, 73, false, DeepElement.WOOD),
    WILDWOOD_AWAKENING (43, Category.ELEMENT, 74, false, DeepElement.WOOD),
    MIASMA_SHROUD      (39, Category.ELEMENT, 69, false, DeepElement.POISON),
    PLAGUE_NOVA        (40, Category.ELEMENT, 81, false, DeepElement.POISON),
    TEMPEST_EYE        (42, Category.ELEMENT, 74, false, DeepElement.WIND),
    HORIZON_GATE       (44, Category.ELEMENT, 79, true,  DeepElement.VOID),
    CHAIN_COLLAPSE     (45, Category.ELEMENT, 82, true,  DeepElement.VOID);

    public enum Category {
        EDGE_SHARP, CRIT, BLOOD, ELEMENT, RANGED, SPECIAL
    }

    /**
     * The number byId resolves; the static block stores each constant at BY_ID[id].
     */
    public final int id;
    public final Category category;
    /**
     * Read by sortByElement. The highest priority in a list pulls its effects to the front, and
     * within one element larger values sort earlier.
     */
    public final int priority;
    public final boolean additive;
    /**
     * Never null, because the constructor reads the colours of this element and would fail during
     * class initialisation otherwise.
     */
    public final DeepElement element;
    /** Primary colour, taken from the element. */
    public final int primaryRgb;

    /** Secondary colour, taken from the element. */
    public final int secondaryRgb;

    /** Highlight colour, taken from the element. */
    public final int highlightRgb;

    /**
     * Holds 64 slots and is indexed directly by id; the constants use 1 to 47, and every other
     * slot stays null, which byId passes straight back.
     */
    private static final WeaponVisualEffectId[] BY_ID = new WeaponVisualEffectId[64];

    /**
     * Keys are either bare paths, meaning the deep_lucky_block namespace, or full strings such as
     * "minecraft:sharpness". forEnchantmentLocation and enchantKeysFor both depend on this split.
     */
    private static final Map<String, WeaponVisualEffectId> ENCHANT_MAP = new HashMap<>(256);
    /**
     * Maps gauntlet item paths without a namespace to an effect; in this code only gauntletKeysFor
     * reads it.
     */
    private static final Map<String, WeaponVisualEffectId> GAUNTLET_MAP = new HashMap<>(24);

    static {
        // The static block runs after every constant is built and after the static fields declared
        // above it are initialised. It must stay below those fields, or BY_ID and the maps would
        // still be null here.
        for (WeaponVisualEffectId v : values()) BY_ID[v.id] = v;

        // register uses put, so a key passed in two calls ends up mapped to the effect of the
        // later call.
        register(RAZOR_GLEAM,
            "sharp_edge","reinforced_sharpness","new_edge","sickle_damage",
            "haste_surge","haste_continuation",
            "minecraft:sharpness","minecraft:impaling","minecraft:power",
            "minecraft:piercing","minecraft:quick_charge","minecraft:efficiency");

        register(SUPREME_PRISM_EDGE,
            "advanced_sharpness","sharpened_sharpness",
            "ultra_sharpness","extreme_sharpness","supreme_sharpness","peerless");

        register(SPECTRAL_REACH,   "extension","titans_grasp","heavy_range","short_reach");
        register(STORMCALL_JUDGMENT,
            "echo_strike","combo_slash","swift_strike","duelists_mastery",
            "instant_shot","ricochet","bounce","minecraft:multishot");
        register(GUILLOTINE_CLEAVE, "guillotine","decapitation","beheading","desperate_kill","reapers_scythe");
        register(GOLDEN_CRIT_STAR,  "minor_crit_rate","crit_rate","minor_crit_amplifier","crit_amplifier");
        register(FOCUSED_BULLSEYE,  "focused_crit","focused_ambush","sense","marked_prey","point_blank_shot","ranger");
        register(MJOLNIR_HAMMERFALL,"overclocked_crit","overcharge");

        register(DRIPPING_BLOOD_EDGE,"blood_edge","bloodthirst","bloodthirsty","predators_scent","lingering_skewer");
        register(CRIMSON_SIPHON,
            "blood_drinkers_edge","leech","devour","blood_pact","transfer","soul_sacrifice_slash");
        register(VITAL_TRANSFUSION, "blood_transfusion","curse_of_mercy","toy");
        register(CARNAGE_BERSERK,
            "mass_slaughter","berserk","brutal","battle_scarred","battle_hardened","retaliation");

        register(MOLTEN_FIRE_WAVE,
            "fiery_sweep","sweeping_fire","sweeping_burn_slash","blazing_trauma",
            "scorching_prongs","blazing_arrow","torch","flint_heart","nether_corrosion",
            "minecraft:fire_aspect","minecraft:flame");
        register(SOUL_FIRE_CRESCENT, "blazing_soul_sweep","blaze_sanctuary","soul_reaping_sickle","soul_bound");
        register(BRIMSTONE_METEOR,   "brimstone","meteor","meteoric_slam");
        register(CHAIN_VOLT_ARC,
            "thundercall_pact","chain_lightning","thunderstruck","storm_strike","elemental_chain",
            "curse_of_the_lightning_rod","minecraft:channeling");
        register(HYDRO_TIDAL_SURGE,
            "hydro_shock","ocean_current","sea_pogo","water_arrow","dry_arrow","minecraft:riptide");
        register(ABYSSAL_MAELSTROM,     "abyssal_undertow","tidecaller","harpoon","grapple","curse_of_the_depths");
        register(PERMAFROST_RIME,
            "heavy_slow_hit","sluggish_weakness","suppression_shot","weakness_trauma","weakness_wound",
            "exhaustion","sighing_strike","blunt","weak_force","minecraft:silk_touch");
        register(VENOM_BRIAR_FANG,      "poison_fang","poison_scar","poison_arrow","briar_arrow","minecraft:bane_of_arthropods");
        register(SEISMIC_TECTONIC,
            "seismic_strike","giant_slayer","titan_slayer","guard_breaker","mighty_strike",
            "heavy_impact","dive_strike","minor_dive_strike","disarm","interrupting_strike",
            "curse_of_tremor","lumberjack","tree_felling","minecraft:knockback","minecraft:punch");
        register(ZEPHYR_WIND_LANCE,
            "wind_lance","peregrine","recoil_launch","fan_volley","scatter","whisper","string_snap");
        register(TEMPEST_EYE,           "tempest","tempete","cyclone","whirlwind","eye_of_the_storm");
        register(SERAPH_SKY_PILLAR,     "seraphs_judgment","minecraft:smite");
        register(WITHER_SHADOW_RIFT,
            "wither_blade","wither_edge","shadow_hunt","stealth_ambush","stealth_hunter",
            "fear","agony_breaker","cursed_blade","transfer_misfortune","undead_curse",
            "nether_curse","overworld_curse","end_corrosion","minecraft:vanishing_curse");

        register(ASTRAL_STAR_LANCE,     "astral_pierce","sniper","tracer_shot","homing","minecraft:infinity");
        register(VOID_WARP_SPHERE,
            "warp","teleport_arrow","swap_arrow","phasing_bolts","wraith_arrow","enemy_attractor",
            "zero_gravity_shot","retrieval","sincere_loyalty","inverted_arrows",
            "curse_of_the_hostile_boomerang","minecraft:loyalty");
        register(DRAGON_CHAOS_PRISM,    "dragons_breath_arrow");

        // BIO
        register(THORN_MAW_ROOT,        "thorn_maw","briar_cage","rooted_grasp","overgrowth");
        register(TITAN_GRASP,           "sandstorm","dune_surge","dust_devil","sahara_wrath","titan_grasp");
        register(SANDSTORM_DUNE, "sandstorm_dune");
        register(VERDANT_SAP_BLOOM, "verdant_sap_bloom");
        register(WILDWOOD_AWAKENING, "wildwood_awakening");
        register(MIASMA_SHROUD, "miasma_shroud");
        register(PLAGUE_NOVA, "plague_nova");
        register(ECLIPSE_VEIL,          "eclipse_veil","nightfall","umbral_veil","blackout");

        // VOID
        register(NULL_RIFT_FISSURE,     "null_rift","fissure","nullification","unmaking");
        register(HORIZON_GATE,          "horizon_gate","event_horizon","void_gate","singularity_gate");
        register(CHAIN_COLLAPSE,        "chain_collapse","null_lattice","void_lattice","entanglement","null_web","cascade");

        // CHAOS
        register(CHAOS_KALEIDO_LOOP,    "chaos_entropy","chaos","kaleidoscope");
        register(ENTROPY_SPHERE,        "chaos_nexus","entropy_sphere","discord");
        register(BIG_BANG_SCAR,         "chaos_rupture","prismatic_brand","chaos_cataclysm");
        register(FEIGENBAUM_CASCADE,    "feigenbaum_cascade","bifurcation","chaos_cascade");
        register(SANDPILE_CRITICAL,     "sandpile_critical","criticality","chaos_avalanche");

        // Esoteric
        register(CHRONO_ETERNAL_HALO,
            "chrono_mending","basic_chrono_mending","basic_mending","eternal","promising_blade",
            "delay","unbreakable","recycle","minecraft:mending","minecraft:unbreaking");
        register(WARLORD_RALLY_SIGIL,
            "army_summon","summon_army","leader","cavalier","lone_wolf","plunder_wealth",
            "food_power_strike","minecraft:looting","minecraft:fortune");
        register(ANNIHILATING_ARC,
            "annihilating_sweep","sweeping_slash","sweeping_strike",
            "sweeping_enhancement","reinforced_sweeping","sickle_slash","explosive_return","minecraft:sweeping_edge");

        // Gauntlet paths
        GAUNTLET_MAP.put("straight_punch_gauntlet",  RAZOR_GLEAM);
        GAUNTLET_MAP.put("iron_fist_gauntlet",        SEISMIC_TECTONIC);
        GAUNTLET_MAP.put("diamond_shard_gauntlet",    SUPREME_PRISM_EDGE);
        GAUNTLET_MAP.put("focused_punch_gauntlet",    FOCUSED_BULLSEYE);
        GAUNTLET_MAP.put("flurry_gauntlet",           STORMCALL_JUDGMENT);
        GAUNTLET_MAP.put("blazing_fist_gauntlet",     MOLTEN_FIRE_WAVE);
        GAUNTLET_MAP.put("frost_palm_gauntlet",       PERMAFROST_RIME);
        GAUNTLET_MAP.put("thunder_palm_gauntlet",     CHAIN_VOLT_ARC);
        GAUNTLET_MAP.put("venom_claw_gauntlet",       VENOM_BRIAR_FANG);
        GAUNTLET_MAP.put("blood_claw_gauntlet",       CRIMSON_SIPHON);
        GAUNTLET_MAP.put("shockwave_palm_gauntlet",   ANNIHILATING_ARC);
        GAUNTLET_MAP.put("chi_strike_gauntlet",       SERAPH_SKY_PILLAR);
    }

    /**
     * Accessor for the element field, used when only a layer's effect is at hand, as in
     * singleElementOf.
     */
    public DeepElement element() { return element; }

    /**
     * Colours are copied once from the element here, so each constant's three RGB fields always
     * match its element's values at class load.
     */
    WeaponVisualEffectId(int id, Category cat, int priority, boolean additive,
                          DeepElement el) {
        this.id        = id;
        this.category  = cat;
        this.priority  = priority;
        this.additive  = additive;
        this.element   = el;
        this.primaryRgb   = el.primary;
        this.secondaryRgb = el.secondary;
        this.highlightRgb = el.highlight;
    }

    /**
     * Each key overwrites any earlier mapping for the same string.
     */
    private static void register(WeaponVisualEffectId id, String... keys) {
        for (String k : keys) ENCHANT_MAP.put(k, id);
    }

    public static WeaponVisualEffectId byId(int n) {
        // Out-of-range values return null instead of throwing. For example, byId(0) and byId(64)
        // give null, and byId(41) gives SANDSTORM_DUNE.
        return (n < 1 || n >= BY_ID.length) ? null : BY_ID[n];
    }

    /**
     * Reverse lookup by scanning all of ENCHANT_MAP, so the cost grows with the number of
     * registered keys, and each call returns a new mutable list.
     */
    public static java.util.List<String> enchantKeysFor(WeaponVisualEffectId fx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (fx == null) return out;
        for (var e : ENCHANT_MAP.entrySet())
            if (e.getValue() == fx) {
                String k = e.getKey();
                // Bare keys get the deep_lucky_block namespace and keys that already contain a
                // colon pass through; for RAZOR_GLEAM, "sharp_edge" becomes
                // "deep_lucky_block:sharp_edge" while "minecraft:power" is kept.
                out.add(k.indexOf(':') >= 0 ? k : "deep_lucky_block:" + k);
            }
        // HashMap iteration order is unspecified, so sorting gives a stable result;
        // "deep_lucky_block:" entries come before "minecraft:" ones because 'd' sorts before 'm'.
        out.sort(java.util.Comparator.naturalOrder());
        return out;
    }

    /**
     * Same scan as enchantKeysFor over GAUNTLET_MAP; every key gets the deep_lucky_block prefix,
     * and an effect with no gauntlet, such as GOLDEN_CRIT_STAR, gives an empty list.
     */
    public static java.util.List<String> gauntletKeysFor(WeaponVisualEffectId fx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (fx == null) return out;
        for (var e : GAUNTLET_MAP.entrySet())
            if (e.getValue() == fx) out.add("deep_lucky_block:" + e.getKey());
        out.sort(java.util.Comparator.naturalOrder());
        return out;
    }

    public static WeaponVisualEffectId forEnchantmentLocation(ResourceLocation loc) {
        if (loc == null) return null;
        // Paths the curse check accepts yield null before any map lookup, so such an enchantment
        // never produces a layer even if its path is registered.
        if (DeepElement.isCursePath(loc.getPath())) return null;
        // For this namespace only the path is looked up, so "deep_lucky_block:guillotine" finds
        // "guillotine". Any other namespace needs the full string: "minecraft:smite" matches, but
        // "other:guillotine" does not.
        if ("deep_lucky_block".equals(loc.getNamespace()))
            return ENCHANT_MAP.get(loc.getPath());
        return ENCHANT_MAP.get(loc.toString());
    }

    // ── Item filters ──────────────────────────────────────────────────────────

    public static boolean isWeaponItem(ItemStack stack) {
        // Exclusions run before the inclusions, so books, armour, elytra and shields are rejected
        // even if they also match one of the accepted types.
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item instanceof EnchantedBookItem) return false;
        if (item instanceof ArmorItem) return false;
        if (item instanceof ElytraItem) return false;
        if (item instanceof ShieldItem) return false;
        // TieredItem admits tiered tools beyond swords and axes, such as pickaxes and shovels, so
        // they count as weapons here.
        return item instanceof SwordItem
            || item instanceof AxeItem
            || item instanceof TridentItem
            || item instanceof MaceItem
            || item instanceof HoeItem
            || item instanceof ProjectileWeaponItem
            || item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof TieredItem;
    }

    /** Always returns an empty list. */
    public static java.util.List<ResolvedLayer> resolveBareHandGauntletLayers(LivingEntity entity, int maxLayers) {
        return java.util.List.of();
    }

    // ── Core resolution ───────────────────────────────────────────────────────

    public record ResolvedLayer(WeaponVisualEffectId effect, int level) {}

    /**
     * Has no null or empty check of its own; resolveLayers calls it only after isWeaponItem has
     * passed. Tridents count as ranged here.
     */
    public static boolean estArmeADistance(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof TridentItem
            || item instanceof ProjectileWeaponItem;
    }

    /**
     * Compétence accordée : un seul calque, le VFX de la compétence retenue,
     * avec son niveau (au moins 1).
     */
    private static java.util.List<ResolvedLayer> calquesDeCompetenceAccordee(
            ItemStack stack, int maxLayers) {

        // Each guard returns an immutable empty list. A non-positive maxLayers, a missing granted
        // path, no retained skill, or a skill entry without an effect all mean no layer.
        if (maxLayers <= 0) return java.util.List.of();
        if (WeaponSkill.grantedPath(stack) == null) return java.util.List.of();

        // The retained skill is looked up only after grantedPath confirms a skill was granted.
        WeaponSkill.Found accordee = WeaponSkill.retainedFoundOn(stack);
        if (accordee == null) return java.util.List.of();

        WeaponVisualEffectId fx = accordee.entry().effect();
        if (fx == null) return java.util.List.of();

        // Le visuel vient de la compétence accordée, pas des enchantements.
        return java.util.List.of(new ResolvedLayer(fx, Math.max(1, accordee.level())));
    }

    /**
     * Returns at most maxLayers layers, but the ranged path overrides that to one, and the melee
     * path never builds more than one.
     */
    public static java.util.List<ResolvedLayer> resolveLayers(ItemStack stack, int maxLayers) {
        // Guards run from cheapest to most specific; a weapon with no enchantments or not marked
        // as mod loot gives no layers, whatever skill it carries.
        if (!isWeaponItem(stack)) return java.util.List.of();
        var ench = stack.getEnchantments();
        if (ench.isEmpty()) return java.util.List.of();
        if (!DeepNbt.isModLoot(stack)) return java.util.List.of();

        // Melee weapons take their visual from the granted skill alone, and the enchantment loop
        // below is skipped for them.
        if (!estArmeADistance(stack)) {
            return calquesDeCompetenceAccordee(stack, maxLayers);
        }

        // Ranged weapons are capped at one layer whatever the caller asked for.
        maxLayers = 1;

        // True only for items that match none of the listed weapon types; when set, the vanilla
        // utility enchantments filtered below are ignored.
        boolean isPureUtilityTool = !(stack.getItem() instanceof SwordItem)
                                    && !(stack.getItem() instanceof AxeItem)
                                    && !(stack.getItem() instanceof TridentItem)
                                    && !(stack.getItem() instanceof MaceItem)
                                    && !(stack.getItem() instanceof ProjectileWeaponItem)
                                    && !(stack.getItem() instanceof BowItem)
                                    && !(stack.getItem() instanceof CrossbowItem);
        Map<WeaponVisualEffectId, Integer> bestLevelPerEffect = null;
        boolean hasExplicitCombatEnchant = false;

        for (var entry : ench.keySet()) {
            // Enchantment holders without a registry key have no location to look up, so they are
            // skipped.
            var resourceKey = entry.unwrapKey();
            if (resourceKey.isEmpty()) continue;
            ResourceLocation loc  = resourceKey.get().location();
            String           path = loc.getPath();

            // utility filter
            if (isPureUtilityTool
                    && "minecraft".equals(loc.getNamespace())
                    && (path.equals("efficiency") || path.equals("unbreaking")
                        || path.equals("fortune") || path.equals("mending")
                        || path.equals("silk_touch"))) {
                continue;
            }

            WeaponVisualEffectId fx = forEnchantmentLocation(loc);
            if (fx == null) continue;

            // Levels of zero or below add nothing.
            int lvl = ench.getLevel(entry);
            if (lvl <= 0) continue;

            hasExplicitCombatEnchant = true;
            if (bestLevelPerEffect == null) bestLevelPerEffect = new HashMap<>(8);
            // Sharpness tiers are raised before merging. For example, reinforced_sharpness 3
            // becomes 4 and minecraft:sharpness 5 stays 5; both map to RAZOR_GLEAM, and merge
            // keeps max(4, 5) = 5.
            int effectiveLvl = boostSharpnessTierLevel(path, lvl);
            bestLevelPerEffect.merge(fx, effectiveLvl, Math::max);

        }

        // The map is created lazily, so null means no enchantment resolved to an effect.
        if (bestLevelPerEffect == null || bestLevelPerEffect.isEmpty()) return java.util.List.of();

        if (isPureUtilityTool && !hasExplicitCombatEnchant) return java.util.List.of();
        // One layer per distinct effect, carrying the highest boosted level seen for it.
        java.util.List<ResolvedLayer> all = new java.util.ArrayList<>(bestLevelPerEffect.size());
        for (var e : bestLevelPerEffect.entrySet())
            all.add(new ResolvedLayer(e.getKey(), e.getValue()));
        sortByElement(all);

        // The sublist is copied into its own list so the result does not stay a view into the full
        // list.
        return (all.size() <= maxLayers) ? all : new java.util.ArrayList<>(all.subList(0, maxLayers));
    }

    // ── Element lookup ────────────────────────────────────────────────────────

    /**
     * Earth, metal and wind have three hand-picked animations each; every other
     * element gets all effects of that element.
     */
    public static java.util.List<WeaponVisualEffectId> animationsOf(DeepElement el) {
        // The three fixed lists are built fresh each call, so callers may modify them; for METAL
        // this leaves out FOCUSED_BULLSEYE, which also has that element.
        if (el == DeepElement.EARTH) {
            return new java.util.ArrayList<>(java.util.List.of(
                SEISMIC_TECTONIC, TITAN_GRASP, WARLORD_RALLY_SIGIL));
        }
        if (el == DeepElement.METAL) {
            return new java.util.ArrayList<>(java.util.List.of(
                RAZOR_GLEAM, SUPREME_PRISM_EDGE, ANNIHILATING_ARC));
        }
        if (el == DeepElement.WIND) {
            return new java.util.ArrayList<>(java.util.List.of(
                ZEPHYR_WIND_LANCE, SANDSTORM_DUNE, TEMPEST_EYE));
        }
        // Other elements are gathered in declaration order; an element with no effects, or null,
        // gives an empty list, since no constant has a null element.
        java.util.List<WeaponVisualEffectId> out = new java.util.ArrayList<>(4);
        for (WeaponVisualEffectId fx : values())
            if (fx.element == el) out.add(fx);
        return out;
    }

    /** Returns the element of the first resolved layer, or null when there is none. */
    public static DeepElement singleElementOf(ItemStack stack) {
        var layers = resolveLayers(stack, 1);
        return layers.isEmpty() ? null : layers.get(0).effect().element();
    }

    /**
     * Adds a fixed bonus by tier path, whatever the namespace; for example, extreme_sharpness
     * level 2 becomes 8. Any other path keeps its level.
     */
    private static int boostSharpnessTierLevel(String path, int lvl) {
        return switch (path) {
            case "advanced_sharpness" -> lvl + 2;
            case "sharpened_sharpness" -> lvl + 3;
            case "reinforced_sharpness" -> lvl + 1;
            case "ultra_sharpness" -> lvl + 4;
            case "extreme_sharpness" -> lvl + 6;
            case "supreme_sharpness" -> lvl + 8;
            default -> lvl;
        };
    }

    /** Sorts layers: top-priority effects first, then by element, then by descending priority. */
    public static void sortByElement(java.util.List<ResolvedLayer> layers) {
        // Lists of zero or one layer are left untouched.
        if (layers == null || layers.size() < 2) return;
        int bestPriority = Integer.MIN_VALUE;
        // The highest priority present is found first. Every layer sharing it gets sort key 0 and
        // all others key 1, so ties at the top are still kept together at the front.
        for (var l : layers) bestPriority = Math.max(bestPriority, l.effect().priority);
        final int top = bestPriority;
        // For example, BRIMSTONE_METEOR (92), SUPREME_PRISM_EDGE (85) and HYDRO_TIDAL_SURGE (60):
        // the 92 goes first, and the other two follow in DeepElement ordinal order. Within one
        // element, the higher priority comes first.
        layers.sort(java.util.Comparator
            .comparingInt((ResolvedLayer l) -> l.effect().priority == top ? 0 : 1)
            .thenComparingInt(l -> l.effect().element.ordinal())
            .thenComparingInt(l -> -l.effect().priority));
    }
}
