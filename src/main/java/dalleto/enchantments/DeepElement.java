/*
 * Defines thirteen elements, each with a display name and three packed 0xRRGGBB colours, and sorts
 * enchantment registry paths into them by keyword. fromEnchantPath lowercases the path and tests
 * keyword groups in a fixed order, returning the first element whose group matches; curse words
 * are checked first and METAL is the fallback. chaosEdge makes a time-driven cycling colour for
 * prismatic effects, and tint blends any colour toward an element's highlight.
 */
package dalleto.enchantments;

import java.util.Locale;

import net.minecraft.util.Mth;

public enum DeepElement {
    WOOD("Bois", 0xA9743C, 0x5A3617, 0xE0B87E),
    POISON("Poison", 0x1E7A32, 0x0A3D16, 0x63E05C),
    FIRE("Feu", 0xFF4A10, 0xB01B00, 0xFFE08A),
    EARTH("Terre", 0x9FC25E, 0x5C3B1A, 0xD6E39B),
    METAL("Métal", 0x9EA3AA, 0x747A82, 0xC4C8CD),
    WATER("Eau", 0x62C7E8, 0x92DDF1, 0xD4F3FB),
    THUNDER("Foudre", 0x5E3AFF, 0x1E26FF, 0xFCFFBA),
    LIGHT("Lumière", 0xFFF3B0, 0xFFB01F, 0xFFFFFF),
    SHADOW("Ombre", 0x4D318E, 0x000000, 0x7100A7),
    BLOOD("Sang", 0xDD0000, 0xB20000, 0xFF0000),
    VOID("Vide", 0x444444, 0x000000, 0x5B5B5B),
    CHAOS("Chaos", 0x2B0B38, 0x120616, 0x5B2A68),
    WIND("Vent", 0x9FF2DC, 0x4FB8A4, 0xE6FFF8);

    public final String displayName;

    /**
     * The colours are packed 0xRRGGBB ints with no alpha byte; of the three, tint reads only
     * highlight.
     */
    public final int primary;

    public final int secondary;

    public final int highlight;

    DeepElement(String displayName, int primary, int secondary, int highlight) {
        this.displayName = displayName;
        this.primary = primary;
        this.secondary = secondary;
        this.highlight = highlight;
    }

    /**
     * With thirteen constants, MASK_ALL sets the low 13 bits (8191), one bit per ordinal; the int
     * shift holds only while there are at most 31 elements.
     */
    public static final int COUNT = values().length;

    public static final int MASK_ALL = (1 << COUNT) - 1;

    /**
     * Substring test on the lowercased path, so a path containing any of these words anywhere
     * counts as a curse; null never does.
     */
    public static boolean isCursePath(String path) {
        if (path == null) return false;
        String s = path.toLowerCase(Locale.ROOT);
        return s.contains("curse") || s.contains("cursed") || s.contains("malediction")
                || s.contains("blemish") || s.contains("unlucky") || s.contains("calamity")
                || s.contains("penalty") || s.contains("handicap");
    }

    /**
     * Group order settles paths that match several groups: "storm_strike" hits the thunder group
     * first, "frost_trail" passes the earlier groups and stops at water on "frost", and
     * "chaos_entropy" falls through to the chaos group. Null returns METAL without lowercasing.
     */
    public static DeepElement fromEnchantPath(String path) {
        if (path == null) return METAL;
        String s = path.toLowerCase(Locale.ROOT);
        // Curses map to SHADOW before any other keyword is tried.
        if (isCursePath(s)) return SHADOW;

        if (s.contains("thunder") || s.contains("lightning") || s.contains("storm")
                || s.contains("channeling") || s.contains("electric") || s.contains("overclock")
                || s.contains("overcharge") || s.contains("sonic") || s.contains("echo")
                || s.contains("voltaic") || s.contains("galvan") || s.contains("discharge"))
            return THUNDER;
        if (s.contains("poison") || s.contains("venom") || s.contains("toxic") || s.contains("fang")
                || s.contains("scorpion") || s.contains("plague") || s.contains("peste") || s.contains("miasma")
                || s.contains("blight") || s.contains("corrode") || s.contains("corrosion") || s.contains("acid")
                || s.contains("contagion") || s.contains("disease") || s.contains("virul"))
            return POISON;
        // A path containing windmill or second_wind, or galer in place of gale, skips this group
        // but can still match a later one.
        if ((s.contains("wind") && !s.contains("windmill") && !s.contains("second_wind"))
                || s.contains("zephyr") || (s.contains("gale") && !s.contains("galer")) || s.contains("tempest")
                || s.contains("cyclone") || s.contains("tornad") || s.contains("sandstorm")
                || s.contains("whirlwind") || s.contains("gust") || s.contains("breeze") || s.contains("aeolian"))
            return WIND;
        if (s.contains("nature") || s.contains("harvest") || s.contains("wood") || s.contains("lumber")
                || s.contains("tree") || s.contains("replant") || s.contains("farm") || s.contains("crop")
                || s.contains("timber") || s.contains("plank") || s.contains("bark") || s.contains("forest")
                || s.contains("thorn") || s.contains("briar") || s.contains("root") || s.contains("vine")
                || s.contains("bloom") || s.contains("sap") || s.contains("spore") || s.contains("moss"))
            return WOOD;
        if (s.contains("fire") || s.contains("flame") || s.contains("blaze") || s.contains("lava")
                || s.contains("magma") || s.contains("meteor") || s.contains("phoenix") || s.contains("scorch")
                || s.contains("ember") || s.contains("infernal") || s.contains("brimstone") || s.contains("molten")
                || s.contains("burning") || s.contains("soul_fire") || s.contains("volcan") || s.contains("cinder")
                || s.contains("pyro") || s.contains("ignite"))
            return FIRE;
        if (s.contains("water") || s.contains("ocean") || s.contains("ice") || s.contains("frost")
                || s.contains("conduit") || s.contains("hydro") || s.contains("tide") || s.contains("undertow")
                || s.contains("snow") || s.contains("riptide") || s.contains("abyss") || s.contains("maelstrom"))
            return WATER;
        if (s.contains("earth") || s.contains("seismic") || s.contains("tectonic") || s.contains("rock")
                || s.contains("stone") || s.contains("quake") || s.contains("sand") || s.contains("mountain")
                || s.contains("bulwark") || s.contains("soil") || s.contains("dirt") || s.contains("clay")
                || s.contains("terracotta") || s.contains("dune") || s.contains("golem"))
            return EARTH;
        if (s.contains("blood") || s.contains("leech") || s.contains("vamp") || s.contains("devour")
                || s.contains("execute") || s.contains("behead") || s.contains("guillotine")
                || s.contains("carnage") || s.contains("siphon"))
            return BLOOD;
        if (s.contains("shadow") || s.contains("phantom") || s.contains("veil") || s.contains("stealth")
                || s.contains("ghost") || s.contains("wraith") || s.contains("dark") || s.contains("dread")
                || s.contains("wither") || s.contains("soul") || s.contains("night"))
            return SHADOW;
        if (s.contains("chaos") || s.contains("entropy") || s.contains("prism") || s.contains("discord")
                || s.contains("anarch") || s.contains("kaleido") || s.contains("pandemon") || s.contains("mirage"))
            return CHAOS;
        if (s.contains("void") || s.contains("ender") || s.contains("dragon") || s.contains("warp")
                || s.contains("portal") || s.contains("null") || s.contains("singular"))
            return VOID;
        if (s.contains("light") || s.contains("holy") || s.contains("seraph") || s.contains("astral")
                || s.contains("radiant") || s.contains("celestial") || s.contains("star") || s.contains("sun")
                || s.contains("halo") || s.contains("angel") || s.contains("king") || s.contains("divine"))
            return LIGHT;

        // Paths that match no keyword, such as "sharpness", default to METAL.
        return METAL;
    }

    /**
     * Hue advances 0.18 per second and wraps into [0,1); the negative fix-up is needed because
     * Java's % keeps the sign of negative input. Brightness swings between 0.68 and 0.92 at 0.45
     * cycles per second, with saturation fixed at 0.84. For t = 10 and offset 0, hue is 0.8 and
     * value 0.80, since sin(9π) is 0.
     */
    public static int chaosEdge(float timeSeconds, float offset) {
        float hue = (timeSeconds * 0.18f + offset) % 1.0f;
        if (hue < 0f) hue += 1.0f;
        float pulse = 0.80f + 0.12f * (float) Math.sin((timeSeconds * 0.45f + offset) * Math.PI * 2.0);
        return Mth.hsvToRgb(hue, 0.84f, pulse);
    }

    public int tint(int rgb, float amount) {
        // Clamping amount to [0,1] makes 0 return rgb's colour and 1 the highlight; each channel
        // is a linear blend truncated to int, so 0x00 toward 0xFF at 0.5 gives 127. Bits above the
        // low 24 of rgb are dropped.
        float a = Math.max(0f, Math.min(1f, amount));
        int r = (int) (((rgb >> 16) & 0xFF) * (1f - a) + ((highlight >> 16) & 0xFF) * a);
        int g = (int) (((rgb >> 8) & 0xFF) * (1f - a) + ((highlight >> 8) & 0xFF) * a);
        int b = (int) ((rgb & 0xFF) * (1f - a) + (highlight & 0xFF) * a);
        return (r << 16) | (g << 8) | b;
    }
}
