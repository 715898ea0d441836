package dalleto.client;

import dalleto.enchantments.CustomEnchantment;
import dalleto.enchantments.DeepElement;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;

import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Couleur d'aura (0xRRGGBB) d'une arme lucky block qui en a une ; 0 sans aura.
 */
public final class EnchantAura {
    private EnchantAura() {
    }

    /**
     * Couleur primaire de l'élément de l'arme (celui de ses effets) ; sans effet d'arme, celle de
     * l'élément de son premier enchantement (Métal sans enchantement).
     */
    public static int auraColor(ItemStack stack) {
        if (!DeepNbt.hasLuckyWeaponAura(stack)) return 0;
        int rgb = WeaponWorldVfxManager.gradientColorFor(stack, 0f) & 0xFFFFFF;
        if (rgb != 0) return rgb;
        Set<Enchantment> enchants = DeepEnchant.map(stack).keySet();
        String path = enchants.isEmpty() ? null : CustomEnchantment.pathOf(enchants.iterator().next());
        return DeepElement.fromEnchantPath(path).primary;
    }
}
