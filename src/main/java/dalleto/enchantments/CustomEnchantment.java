package dalleto.enchantments;

import dalleto.Rarity;
import dalleto.util.DeepEnchant;
import dalleto.util.TranslationFallback;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Ce que le mod lit d'un enchantement (donnée du registre en 1.21) : son chemin, son niveau
 * max, s'il est une malédiction, et sa rareté.
 */
public final class CustomEnchantment {
    private CustomEnchantment() {
    }

    /** Chemin de l'id ("warp" pour deep_lucky_block:warp), ou null hors de tout registre connu. */
    public static String pathOf(Enchantment ench) {
        ResourceLocation id = DeepEnchant.getKeySafe(ench);
        return id == null ? null : id.getPath();
    }

    /** Niveau max de la définition de l'enchantement, 0 sans enchantement. */
    public static int getMaxLevelMod(Enchantment ench) {
        return ench == null ? 0 : ench.getMaxLevel();
    }

    /** Malédiction selon son chemin (même règle que {@link DeepElement#isCursePath}). */
    public static boolean isCurseMod(Enchantment ench) {
        return DeepElement.isCursePath(pathOf(ench));
    }

    /**
     * Rareté de deep_lucky_block:path, lue dans son coût d'enclume : le jeu donne 1, 2, 4 et 8
     * aux raretés commune, peu commune, rare et très rare ; chaque doublement monte d'un rang
     * (16 épique, 32 mythique, 64 et plus légendaire). Null si l'enchantement n'existe pas.
     */
    public static Rarity getRarityByPath(String path) {
        Enchantment ench = path == null ? null : DeepEnchant.byId("deep_lucky_block:" + path);
        if (ench == null) return null;
        int rang = 31 - Integer.numberOfLeadingZeros(Math.max(1, ench.getAnvilCost()));
        return Rarity.values()[Math.min(rang, Rarity.values().length - 1)];
    }

    /** Badge coloré, par exemple « [Rare] ». */
    public static Component formatRarityBadge(Rarity rarity) {
        String nom = TranslationFallback.isFrench() ? rarity.nameFr : rarity.nameEn;
        return Component.literal(rarity.color + "[" + nom + "]");
    }
}
