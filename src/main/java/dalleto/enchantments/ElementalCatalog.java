/*
 * Keeps a static table of enchantment paths per element, each tagged with the kind of item it
 * belongs on, and checks every element against minimum counts. Entries are registered once in a
 * static initializer through put, and every query reads that table. Completeness combines the
 * table's entry and ranged counts with the animation list from WeaponVisualEffectId. The
 * element-wide queries scan all DeepElement values in declaration order.
 */
package dalleto.enchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ElementalCatalog {

    /**
     * Thresholds that isComplete uses: at least 5 entries, 3 animations and 1 ranged (bow or
     * trident) entry per element.
     */
    public static final int MIN_ENCHANTMENTS = 5;

    public static final int MIN_ANIMATIONS = 3;

    public static final int MIN_RANGED = 1;

    public enum Kind {
        MELEE("mêlée"), BOW("arc/arbalète"), TRIDENT("trident"), ARMOR("armure"), TOOL("outil");
        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    public record Entry(String path, Kind kind) {
    }

    /**
     * LinkedHashMap keeps registration order; each value is an immutable List.of, so callers of
     * entriesOf cannot change it.
     */
    private static final Map<DeepElement, List<Entry>> ENCHANTS = new LinkedHashMap<>();

    /**
     * Replaces any earlier list for the same element instead of appending to it.
     */
    private static void put(DeepElement el, Entry... entries) {
        ENCHANTS.put(el, List.of(entries));
    }

    private static Entry e(String path, Kind kind) {
        return new Entry(path, kind);
    }

    static {

        // Twelve elements are registered; WIND has no entry, so entriesOf returns an empty list
        // for it and isComplete reports it incomplete.
        put(DeepElement.WOOD,
                e("lumberjack", Kind.MELEE),
                e("tree_felling", Kind.MELEE),
                e("replanting", Kind.MELEE),
                e("bountiful_harvest", Kind.TOOL),
                e("farmers_hoe", Kind.TOOL),
                e("timber_arrow", Kind.BOW));

        put(DeepElement.POISON,
                e("poison_fang", Kind.MELEE),
                e("poison_scar", Kind.MELEE),
                e("poison_arrow", Kind.BOW),
                e("briar_arrow", Kind.BOW),
                e("miasma_arrow", Kind.BOW));

        put(DeepElement.FIRE,
                e("fiery_sweep", Kind.MELEE),
                e("meteoric_slam", Kind.MELEE),
                e("brimstone", Kind.MELEE),
                e("burning_heart", Kind.ARMOR),
                e("cinder_volley", Kind.BOW),
                e("blazing_arrow", Kind.BOW));

        put(DeepElement.EARTH,
                e("seismic_strike", Kind.MELEE),
                e("shield_quake", Kind.MELEE),
                e("earth_bound", Kind.MELEE),
                e("stonebound_roots", Kind.MELEE),
                e("sandburst_shot", Kind.BOW));

        put(DeepElement.METAL,
                e("supreme_sharpness", Kind.MELEE),
                e("sharpened_sharpness", Kind.MELEE),
                e("guillotine", Kind.MELEE),
                e("annihilating_sweep", Kind.MELEE),
                e("piercing_barb", Kind.BOW));

        put(DeepElement.WATER,
                e("hydro_shock", Kind.MELEE),
                e("ocean_current", Kind.MELEE),
                e("undertow", Kind.MELEE),
                e("frost_trail", Kind.MELEE),
                e("riptide_barb", Kind.BOW),
                e("water_arrow", Kind.BOW));

        put(DeepElement.THUNDER,
                e("chain_lightning", Kind.MELEE),
                e("storm_strike", Kind.MELEE),
                e("overcharge", Kind.MELEE),
                e("thunderstruck", Kind.MELEE),
                e("voltaic_shot", Kind.BOW));

        put(DeepElement.LIGHT,
                e("seraphs_judgment", Kind.MELEE),
                e("radiant_ward", Kind.ARMOR),
                e("king", Kind.MELEE),
                e("astral_pierce", Kind.BOW),
                e("radiant_bolt", Kind.BOW));

        put(DeepElement.SHADOW,
                e("wither_blade", Kind.MELEE),
                e("shadow_hunt", Kind.MELEE),
                e("fear", Kind.MELEE),
                e("stealth_ambush", Kind.MELEE),
                e("wraith_arrow", Kind.BOW));

        put(DeepElement.BLOOD,
                e("blood_edge", Kind.MELEE),
                e("bloodthirst", Kind.MELEE),
                e("blood_pact", Kind.MELEE),
                e("blood_transfusion", Kind.MELEE),
                e("bloodletting_bolt", Kind.BOW));

        put(DeepElement.VOID,
                e("warp", Kind.MELEE),
                e("ender_hook", Kind.MELEE),
                e("voidlings_hunger", Kind.MELEE),
                e("teleport_arrow", Kind.BOW),
                e("null_shot", Kind.BOW));

        put(DeepElement.CHAOS,
                e("chaos_entropy", Kind.MELEE),
                e("chaos_nexus", Kind.MELEE),
                e("chaos_rupture", Kind.MELEE),
                e("chaos", Kind.BOW),
                e("entropy_bolt", Kind.BOW));
    }

    private ElementalCatalog() {
    }

    /**
     * Returns the stored immutable list, or an immutable empty list for an element that has no
     * entry.
     */
    public static List<Entry> entriesOf(DeepElement el) {
        return ENCHANTS.getOrDefault(el, List.of());
    }

    /**
     * Builds a new mutable list of paths in registration order, so POISON yields poison_fang
     * first.
     */
    public static List<String> enchantmentsOf(DeepElement el) {
        List<String> out = new ArrayList<>();
        for (Entry entry : entriesOf(el)) {
            out.add(entry.path());
        }
        return out;
    }

    /**
     * Prefixes each path with the deep_lucky_block namespace to form full registry ids, for
     * example deep_lucky_block:poison_fang.
     */
    public static List<String> fullIdsOf(DeepElement el) {
        List<String> out = new ArrayList<>();
        for (String p : enchantmentsOf(el)) {
            out.add("deep_lucky_block:" + p);
        }
        return out;
    }

    /**
     * Tridents count as ranged alongside bows; no registered entry uses TRIDENT, so only BOW
     * entries add here, for example 3 for POISON.
     */
    public static int rangedCount(DeepElement el) {
        int n = 0;
        for (Entry entry : entriesOf(el)) {
            if (entry.kind() == Kind.BOW || entry.kind() == Kind.TRIDENT) {
                n++;
            }
        }
        return n;
    }

    public static int countOf(DeepElement el, Kind kind) {
        int n = 0;
        for (Entry entry : entriesOf(el)) {
            if (entry.kind() == kind) {
                n++;
            }
        }
        return n;
    }

    public static List<WeaponVisualEffectId> animationsOf(DeepElement el) {
        return WeaponVisualEffectId.animationsOf(el);
    }

    /**
     * All three thresholds must hold: EARTH has 5 entries and one BOW, so it passes unless
     * WeaponVisualEffectId gives it fewer than 3 animations.
     */
    public static boolean isComplete(DeepElement el) {
        return entriesOf(el).size() >= MIN_ENCHANTMENTS
                && rangedCount(el) >= MIN_RANGED
                && animationsOf(el).size() >= MIN_ANIMATIONS;
    }

    /**
     * Checks only the ranged rule, so an element can be ranged-complete yet incomplete overall.
     */
    public static boolean isRangedComplete(DeepElement el) {
        return rangedCount(el) >= MIN_RANGED;
    }

    /**
     * Recomputes every count on each call and returns a new list in DeepElement declaration order.
     */
    public static List<DeepElement> incompleteElements() {
        List<DeepElement> out = new ArrayList<>();
        for (DeepElement el : DeepElement.values()) {
            if (!isComplete(el)) {
                out.add(el);
            }
        }
        return out;
    }

    public static List<DeepElement> elementsWithoutRanged() {
        List<DeepElement> out = new ArrayList<>();
        for (DeepElement el : DeepElement.values()) {
            if (!isRangedComplete(el)) {
                out.add(el);
            }
        }
        return out;
    }

    /**
     * Immutable list in declaration order, including elements that have no catalog entries.
     */
    public static List<DeepElement> elements() {
        return List.of(DeepElement.values());
    }
}
