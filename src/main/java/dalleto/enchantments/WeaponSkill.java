package dalleto.enchantments;

import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Registry of weapon skills keyed by effect and by enchant path. It also enforces one retained
 * skill per weapon and stores its cooldown in the stack's tag.
 */
public final class WeaponSkill {

    public static final String READY_AT_KEY = "dlbSkillReadyAt";
    public static final String GLINT_SAVED_KEY = "dlbSkillGlintSaved";
    public static final String GLINT_ON_KEY = "dlbSkillGlintOn";
    public static final String GLINT_SAVED_TIER_KEY = "dlbSkillGlintSavedTier";
    public static final int CHARGED_GLINT_TIER = 13;

    // Clé pour la compétence choisie à l'obtention. Si cet enchant est sur l'arme, c'est
    // lui qui est gardé, quel que soit son niveau. Une seule compétence par arme.
    public static final String GRANTED_KEY = "dlbSkillGranted";

    private WeaponSkill() {}

    public static void markGranted(ItemStack stack, String enchantPath) {
        if (stack == null || stack.isEmpty() || enchantPath == null || enchantPath.isBlank()) return;
        try {
            // Writes to a copy, then stores it through commit. Any throwable is swallowed, so a
            // failed mark raises no error.
            CompoundTag tag = DeepNbt.getOrCreateTag(stack).copy();
            tag.putString(GRANTED_KEY, enchantPath);
            DeepNbt.commit(stack, tag);
        } catch (Throwable ignored) {}
    }

    /** Chemin d'enchant marqué à l'obtention sur cette arme, ou null. */
    public static String grantedPath(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CompoundTag tag = DeepNbt.tag(stack);
        if (tag == null) return null;
        String p = tag.getString(GRANTED_KEY);
        // A blank path counts as no grant.
        return p == null || p.isBlank() ? null : p;
    }

    /**
     * How a skill is triggered. Signatures registered by put always use ON_MOB.
     */
    public enum Cast {
        ON_MOB, IN_HAND, ROD_REEL, EMPTY_HAND, ELYTRA_ROCKET, SNEAK_SPRINT;

        public String triggerKey() {
            // For example, ROD_REEL gives "tooltip.deep_lucky_block.cast.rod_reel".
            return "tooltip.deep_lucky_block.cast." + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Entry(WeaponVisualEffectId effect, String enchantPath, int cooldownSeconds,
                        DeepElement element, Cast cast, boolean ownsEnchant) {
        /**
         * 20 ticks per second, so 38 s gives 760 ticks.
         */
        public int cooldownTicks() { return cooldownSeconds * 20; }
    }

    private static final Map<WeaponVisualEffectId, Entry> BY_EFFECT = new LinkedHashMap<>(64);
    private static final Map<String, Entry> BY_PATH = new LinkedHashMap<>(64);
    // Rang d'acquisition (ordre du registre) de chaque chemin : sert à départager à niveau égal.
    private static final Map<String, Integer> ORDER = new HashMap<>(64);

    private static void put(WeaponVisualEffectId fx, String path, int cooldown) {
        // ACTIVE_ONLY must stay declared above the static block. Static initializers run in
        // textual order, so moving it below would leave it null when put runs.
        var entry = new Entry(fx, path, cooldown, fx.element(), Cast.ON_MOB, ACTIVE_ONLY.contains(path));
        BY_EFFECT.put(fx, entry);
        BY_PATH.put(path, entry);
    }

    // Chemins de compétences actives : leur enchant porte lui-même la compétence (ownsEnchant).
    private static final Set<String> ACTIVE_ONLY = Set.of(
        "army_summon", "summon_army", "ore_detector",
        "pulling_power", "grappling_hook", "sincere_loyalty", "rocket_blast", "slide");

    // Cooldown de la glissade, en ticks.
    public static final int SLIDE_COOLDOWN_TICKS = 44;

    // Cooldown du radar, en ticks.
    public static final int ORE_DETECTOR_COOLDOWN_TICKS = 300;

    static {
        put(WeaponVisualEffectId.GUILLOTINE_CLEAVE, "guillotine", 38);
        put(WeaponVisualEffectId.DRIPPING_BLOOD_EDGE, "blood_edge", 36);
        put(WeaponVisualEffectId.CRIMSON_SIPHON, "blood_drinkers_edge", 40);
        put(WeaponVisualEffectId.VITAL_TRANSFUSION, "blood_transfusion", 37);
        put(WeaponVisualEffectId.CARNAGE_BERSERK, "mass_slaughter", 39);
        put(WeaponVisualEffectId.CHAOS_KALEIDO_LOOP, "chaos_entropy", 38);
        put(WeaponVisualEffectId.ENTROPY_SPHERE, "chaos_nexus", 38);
        put(WeaponVisualEffectId.BIG_BANG_SCAR, "chaos_rupture", 40);
        put(WeaponVisualEffectId.FEIGENBAUM_CASCADE, "feigenbaum_cascade", 38);
        put(WeaponVisualEffectId.SANDPILE_CRITICAL, "sandpile_critical", 42);
        put(WeaponVisualEffectId.SEISMIC_TECTONIC, "seismic_strike", 36);
        put(WeaponVisualEffectId.TITAN_GRASP, "titan_grasp", 37);
        put(WeaponVisualEffectId.WARLORD_RALLY_SIGIL, "army_summon", 40);
        put(WeaponVisualEffectId.MOLTEN_FIRE_WAVE, "fiery_sweep", 35);
        put(WeaponVisualEffectId.SOUL_FIRE_CRESCENT, "blazing_soul_sweep", 36);
        put(WeaponVisualEffectId.BRIMSTONE_METEOR, "brimstone", 42);
        put(WeaponVisualEffectId.SERAPH_SKY_PILLAR, "seraphs_judgment", 34);
        put(WeaponVisualEffectId.ASTRAL_STAR_LANCE, "astral_pierce", 38);
        put(WeaponVisualEffectId.CHRONO_ETERNAL_HALO, "chrono_mending", 37);
        put(WeaponVisualEffectId.RAZOR_GLEAM, "sharp_edge", 32);
        put(WeaponVisualEffectId.SUPREME_PRISM_EDGE, "advanced_sharpness", 38);
        put(WeaponVisualEffectId.ANNIHILATING_ARC, "annihilating_sweep", 35);
        put(WeaponVisualEffectId.VENOM_BRIAR_FANG, "poison_fang", 36);
        put(WeaponVisualEffectId.MIASMA_SHROUD, "miasma_shroud", 60);
        put(WeaponVisualEffectId.PLAGUE_NOVA, "plague_nova", 36);
        put(WeaponVisualEffectId.SPECTRAL_REACH, "extension", 36);
        put(WeaponVisualEffectId.WITHER_SHADOW_RIFT, "wither_blade", 42);
        put(WeaponVisualEffectId.ECLIPSE_VEIL, "eclipse_veil", 56);
        put(WeaponVisualEffectId.CHAIN_VOLT_ARC, "thundercall_pact", 54);
        put(WeaponVisualEffectId.MJOLNIR_HAMMERFALL, "overclocked_crit", 42);
        put(WeaponVisualEffectId.STORMCALL_JUDGMENT, "echo_strike", 40);
        put(WeaponVisualEffectId.VOID_WARP_SPHERE, "warp", 38);
        put(WeaponVisualEffectId.DRAGON_CHAOS_PRISM, "dragons_breath_arrow", 40);
        put(WeaponVisualEffectId.NULL_RIFT_FISSURE, "null_rift", 38);
        put(WeaponVisualEffectId.HORIZON_GATE, "horizon_gate", 39);
        put(WeaponVisualEffectId.CHAIN_COLLAPSE, "chain_collapse", 40);
        put(WeaponVisualEffectId.HYDRO_TIDAL_SURGE, "hydro_shock", 35);
        put(WeaponVisualEffectId.ABYSSAL_MAELSTROM, "abyssal_undertow", 42);
        put(WeaponVisualEffectId.PERMAFROST_RIME, "heavy_slow_hit", 48);
        put(WeaponVisualEffectId.ZEPHYR_WIND_LANCE, "wind_lance", 38);
        put(WeaponVisualEffectId.SANDSTORM_DUNE, "sandstorm_dune", 37);
        put(WeaponVisualEffectId.TEMPEST_EYE, "tempest", 42);
        put(WeaponVisualEffectId.THORN_MAW_ROOT, "thorn_maw", 37);
        put(WeaponVisualEffectId.VERDANT_SAP_BLOOM, "verdant_sap_bloom", 37);
        put(WeaponVisualEffectId.WILDWOOD_AWAKENING, "wildwood_awakening", 35);

        // --- Couche « actif » (compétences sans FX d'arme, lancées par un geste) ---
        active("summon_army", 18, DeepElement.EARTH, Cast.IN_HAND);
        active("ore_detector", 15, DeepElement.METAL, Cast.IN_HAND);
        // army_summon est un enchant ACTIF lancé main en l'air (IN_HAND), comme summon_army :
        // on retire son FX d'arme des signatures et on garde son élément.
        Entry rally = BY_EFFECT.remove(WeaponVisualEffectId.WARLORD_RALLY_SIGIL);
        // This overwrites the BY_PATH entry from put with a null effect, the IN_HAND cast and a 22
        // s cooldown. Its element falls back to EARTH only if the removal found nothing.
        active("army_summon", 22, rally != null ? rally.element() : DeepElement.EARTH, Cast.IN_HAND);
        active("pulling_power", 0, DeepElement.WATER, Cast.ROD_REEL);
        active("grappling_hook", 0, DeepElement.WIND, Cast.ROD_REEL);
        active("sincere_loyalty", 0, DeepElement.LIGHT, Cast.EMPTY_HAND);
        active("rocket_blast", 0, DeepElement.FIRE, Cast.ELYTRA_ROCKET);
        active("slide", 2, DeepElement.WIND, Cast.SNEAK_SPRINT);

        // Rang d'acquisition = premier vu dans le registre (armes d'abord, puis actifs) : ordre stable.
        int rang = 0;
        // Ranks follow BY_PATH iteration order: weapon signatures first, then actives. Keys are
        // unique, so putIfAbsent behaves like put here. This must run after every registration, or
        // later paths get no rank.
        for (String path : BY_PATH.keySet()) ORDER.putIfAbsent(path, rang++);
    }

    /** Enregistre une compétence active pure (aucun FX d'arme). */
    private static void active(String path, int cooldown, DeepElement el, Cast cast) {
        // No effect, so this entry never appears in BY_EFFECT and always resolves, whether or not
        // the item is melee.
        BY_PATH.put(path, new Entry(null, path, cooldown, el, cast, true));
    }

    /** Vrai si l'id désigne un enchant de ce mod qui porte lui-même une compétence (ownsEnchant). */
    public static boolean isSkillEnchantment(ResourceLocation id) {
        if (id == null || !"deep_lucky_block".equals(id.getNamespace())) return false;
        Entry e = BY_PATH.get(id.getPath());
        return e != null && e.ownsEnchant();
    }

    /**
     * carried holds the enchant ids that supply this path. level is the highest of their levels.
     */
    public record Found(Entry entry, List<ResourceLocation> carried, int level) {}

    /** Résout un id vers une compétence ; les signatures d'arme ne valent qu'en corps-à-corps. Sinon null. */
    private static Entry resolve(ResourceLocation loc, boolean melee) {
        if (loc == null || !"deep_lucky_block".equals(loc.getNamespace())) return null;
        Entry swordEntry = BY_PATH.get(loc.getPath());
        if (swordEntry == null) return null;
        // Signature entries resolve only for melee items. Active entries resolve for any item.
        if (swordEntry.effect() != null) return melee ? swordEntry : null;
        return swordEntry;
    }

    /**
     * Compétences portées par l'arme : une par chemin, avec les enchants qui la portent et le niveau max.
     */
    public static List<Found> scan(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        boolean melee = canCastSignature(stack);
        String granted = grantedPath(stack);
        LinkedHashMap<String, Entry> paths = new LinkedHashMap<>(4);
        LinkedHashMap<String, ArrayList<ResourceLocation>> carried = new LinkedHashMap<>(4);
        LinkedHashMap<String, Integer> level = new LinkedHashMap<>(4);
        for (Map.Entry<Enchantment, Integer> en : DeepEnchant.map(stack).entrySet()) {
            ResourceLocation loc = DeepEnchant.getKeySafe(en.getKey());
            Entry found = resolve(loc, melee);
            if (found == null) continue;
            String path = found.enchantPath();
            // Une signature d'arme ne compte que si c'est la compétence accordée à l'obtention.
            if (found.effect() != null && !path.equals(granted)) continue;
            paths.putIfAbsent(path, found);
            carried.computeIfAbsent(path, k -> new ArrayList<>(2)).add(loc);
            // A null level counts as 0. The path keeps the highest level among its carrying
            // enchants.
            level.merge(path, en.getValue() == null ? 0 : en.getValue(), Math::max);
        }
        var out = new ArrayList<Found>(paths.size());
        for (var e : paths.entrySet()) {
            out.add(new Found(e.getValue(), List.copyOf(carried.get(e.getKey())),
                    level.getOrDefault(e.getKey(), 0)));
        }
        return List.copyOf(out);
    }

    /** Compétence gardée par cette arme, sous forme de liste (vide ou un seul élément). */
    public static List<Entry> allOn(ItemStack stack) {
        Entry gardee = retainedOn(stack);
        return gardee == null ? List.of() : List.of(gardee);
    }

    /**
     * Unique compétence gardée par l'arme : celle accordée à l'obtention si elle est portée, sinon la
     * gagnante (niveau, puis rang du registre) ; null si l'arme n'en porte aucune.
     */
    public static Entry retainedOn(ItemStack stack) {
        Found gardee = gardeeSur(stack);
        return gardee == null ? null : gardee.entry();
    }

    /** Même source gardée que {@link #retainedOn} mais avec son niveau, ou null. */
    public static Found retainedFoundOn(ItemStack stack) {
        return gardeeSur(stack);
    }

    /** Compétence accordée si elle est portée par l'arme, sinon la gagnante de {@link #winner}. */
    private static Found gardeeSur(ItemStack stack) {
        // The granted skill wins whenever it is carried, even at a lower level.
        List<Found> casts = scan(stack);
        Found marquee = accordeeParmi(casts, grantedPath(stack));
        return marquee != null ? marquee : winner(casts);
    }

    /** La compétence {@code accordee} si elle est portée par l'arme, sinon null. */
    private static Found accordeeParmi(List<Found> casts, String accordee) {
        if (accordee == null || casts == null) return null;
        for (var f : casts) {
            if (accordee.equals(f.entry().enchantPath())) return f;
        }
        return null;
    }

    // Plus haut niveau d'abord, puis, à niveau égal, premier rang d'acquisition du registre.
    private static Found winner(List<Found> casts) {
        Found meilleure = null;
        int meilleurRang = Integer.MAX_VALUE;
        for (var f : casts) {
            int rang = ORDER.getOrDefault(f.entry().enchantPath(), Integer.MAX_VALUE);
            // A strictly higher level wins. On equal levels the lower rank wins. Unranked paths
            // get MAX_VALUE, so among equals the first one scanned is kept. An empty list gives
            // null.
            if (meilleure == null
                    || f.level() > meilleure.level()
                    || (f.level() == meilleure.level() && rang < meilleurRang)) {
                meilleure = f;
                meilleurRang = rang;
            }
        }
        return meilleure;
    }

    /**
     * Les enchants-compétence qu'il faut RETIRER de l'arme : tout sauf la compétence gardée. Vide tant
     * que l'arme n'en porte qu'une.
     */
    public static List<ResourceLocation> extraSkillEnchants(ItemStack stack) {
        List<Found> casts = scan(stack);
        // With zero or one skill there is nothing to remove.
        if (casts.size() <= 1) return List.of();
        Found marquee = accordeeParmi(casts, grantedPath(stack));
        Found gardee = marquee != null ? marquee : winner(casts);
        ArrayList<ResourceLocation> out = new ArrayList<>(4);
        for (var f : casts) {
            // Identity comparison works only because gardee is one of the Found objects in this
            // same casts list. Recomputing gardee through a separate scan would make every entry
            // differ, so all skills would be removed.
            if (f != gardee) out.addAll(f.carried());
        }
        return List.copyOf(out);
    }

    /**
     * Applique la règle « une seule compétence » : retire réellement de l'arme les enchants-compétence
     * non gardés.
     *
     * @return vrai si au moins un enchant non gardé a été retiré.
     */
    public static boolean enforceSingleSkill(ItemStack stack) {
        List<ResourceLocation> enTrop = extraSkillEnchants(stack);
        if (enTrop.isEmpty()) return false;
        boolean change = false;
        for (var id : enTrop) {
            var en = DeepEnchant.byId(id.toString());
            // Ids that no longer resolve, or that are already absent from the stack, are skipped.
            if (en == null || DeepEnchant.getLevel(stack, en) <= 0) continue; // déjà absent
            DeepEnchant.remove(stack, en);
            // This counts as a change only if the level really dropped to 0 after the removal.
            if (DeepEnchant.getLevel(stack, en) <= 0) change = true;
        }
        return change;
    }

    /**
     * Les chemins-compétence que proposent les enchants (portés ou stockés) d'une source, résolus
     * contre une arme cible.
     */
    public static Set<String> skillPathsOffered(ItemStack source, ItemStack cible) {
        if (source == null || source.isEmpty()) return Set.of();
        boolean melee = canCastSignature(cible);
        LinkedHashSet<String> out = new LinkedHashSet<>(4);
        // Unlike scan, this applies no grant filter, and stored enchants are included. Melee is
        // judged on the target weapon, not the source.
        for (var en : DeepEnchant.mapWithStored(source).keySet()) {
            Entry e = resolve(DeepEnchant.getKeySafe(en), melee);
            if (e != null) out.add(e.enchantPath());
        }
        return Set.copyOf(out);
    }

    /** Vrai si l'enchant (par son id) est celui GARDÉ sur cette arme (ou tout enchant-compétence sans arme). */
    public static boolean isSkillEnchantment(ItemStack stack, ResourceLocation id) {
        if (!isSkillEnchantment(id)) return false;
        // With no stack, any enchant that owns its skill is accepted.
        if (stack == null || stack.isEmpty()) return true;
        Entry gardee = retainedOn(stack);
        return gardee != null && gardee.enchantPath().equals(id.getPath());
    }

    public static boolean canCastSignature(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Only these melee tool types may resolve weapon signatures.
        return stack.getItem() instanceof SwordItem
            || stack.getItem() instanceof AxeItem
            || stack.getItem() instanceof PickaxeItem
            || stack.getItem() instanceof ShovelItem
            || stack.getItem() instanceof MaceItem
            || stack.getItem() instanceof HoeItem;
    }

    public static List<String> signaturePaths() {
        // Excludes army_summon, whose effect was removed.
        return BY_EFFECT.values().stream().map(Entry::enchantPath).toList();
    }

    /** Éléments qui ont au moins une signature. */
    public static List<DeepElement> elementsWithSignature() {
        LinkedHashSet<DeepElement> out = new LinkedHashSet<>(16);
        // Insertion order gives elements in their first registration order, with no duplicates.
        for (var e : BY_EFFECT.values()) if (e.element() != null) out.add(e.element());
        return List.copyOf(out);
    }

    /** Chemins-compétence d'un élément donné. */
    public static List<String> signaturePathsOf(DeepElement el) {
        if (el == null) return List.of();
        ArrayList<String> out = new ArrayList<>(8);
        for (var e : BY_EFFECT.values()) if (e.element() == el) out.add(e.enchantPath());
        return List.copyOf(out);
    }

    /** Compétence cast au contact (signature d'arme, i.e. ayant un FX associé). */
    public static Entry firstOn(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        for (var entry : allOn(stack)) {
            // allOn yields at most the retained skill, so this returns it only when it is a melee
            // signature.
            if (entry.effect() != null && entry.cast() == Cast.ON_MOB) return entry;
        }
        return null;
    }

    /**
     * Tick absolu où l'arme sera de nouveau chargée, ou 0 si jamais lancée (déjà chargée).
     */
    public static long readyAt(ItemStack stack) {
        CompoundTag tag = DeepNbt.tag(stack);
        return tag == null ? 0L : tag.getLong(READY_AT_KEY);
    }

    /** Vrai si la compétence de l'arme est chargée à ce tick de jeu. */
    public static boolean isCharged(ItemStack stack, long gameTime) {
        // A stack that was never cast reads 0, so it is charged at any non-negative game time.
        return gameTime >= readyAt(stack);
    }

    /**
     * Vrai si l'arme porte une compétence active de l'élément donné ET qu'elle est chargée.
     */
    public static boolean hasChargedSkillOfElement(ItemStack stack, DeepElement element, long gameTime) {
        if (stack == null || stack.isEmpty() || element == null) return false;
        for (var e : allOn(stack)) {
            // The charge is one timestamp per stack, not per skill. Only the element of the
            // retained skill decides the result.
            if (e.element() == element) return isCharged(stack, gameTime);
        }
        return false;
    }

    /** Secondes restantes avant la prochaine compétence, ou 0 si chargée. */
    public static int remainingSeconds(ItemStack stack, long gameTime) {
        long ticks = readyAt(stack) - gameTime;
        // Rounds up. For example, 21 ticks left gives 2 s, 20 ticks gives 1 s and 1 tick gives 1
        // s.
        return ticks <= 0L ? 0 : (int) ((ticks + 19L) / 20L);
    }

    public static void startCooldown(ItemStack stack, long gameTime, Entry entry) {
        if (stack == null || stack.isEmpty() || entry == null) return;
        CompoundTag tag = DeepNbt.getOrCreateTag(stack);
        // A 0 s cooldown sets readyAt to gameTime, so the skill is charged again on that same
        // tick.
        tag.putLong(READY_AT_KEY, gameTime + entry.cooldownTicks());
        DeepNbt.commit(stack, tag);
    }
}
