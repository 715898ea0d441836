package dalleto.procedures;

import dalleto.Rarity;
import dalleto.enchantments.CustomEnchantment;
import dalleto.util.DeepEnchant;
import dalleto.util.TooltipEmphasis;
import dalleto.util.TranslationFallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Lignes d'enchantement des infobulles : titre (nom et niveau en chiffres romains, couleur de rareté),
 * description (clé {@code enchantment.<ns>.<chemin>.desc}, mise à l'échelle du niveau), résumé de
 * combat ; lignes d'enchantement de l'infobulle mises à ce format, et marque des lignes du mod que la
 * carte système affiche déjà elle-même.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class EnchantmentTooltipFixProcedure {
    private static final String INDENT = "    ";

    /** Lignes marquées par {@link #markSystemManaged} ; elles disparaissent avec leur infobulle. */
    private static final Set<Component> SYSTEM_MANAGED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private EnchantmentTooltipFixProcedure() {
    }

    /** Marque une ligne ajoutée par le mod : la carte système ne la recopie pas. */
    public static Component markSystemManaged(Component line) {
        if (line != null) SYSTEM_MANAGED.add(line);
        return line;
    }

    public static boolean isSystemManagedComponent(Component line) {
        return line != null && SYSTEM_MANAGED.contains(line);
    }

    public static boolean isModEnchantmentId(ResourceLocation id) {
        return id != null && "deep_lucky_block".equals(id.getNamespace());
    }

    /**
     * Les lignes d'enchantement de l'infobulle prennent le titre du mod ({@link #formatEnchantTitle}) et sont
     * marquées : la carte système les affiche elle-même.
     */
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        List<Component> tip = event.getToolTip();
        for (DataComponentType<ItemEnchantments> type
                : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            ItemEnchantments enchantments = event.getItemStack().get(type);
            if (enchantments == null) continue;
            for (Holder<Enchantment> h : enchantments.keySet()) {
                ResourceLocation id = DeepEnchant.getKeySafe(h.value());
                int level = enchantments.getLevel(h);
                String vanilla = Enchantment.getFullname(h, level).getString();
                for (int i = 0; id != null && i < tip.size(); i++) {
                    if (!isSystemManagedComponent(tip.get(i)) && tip.get(i).getString().equals(vanilla)) {
                        tip.set(i, markSystemManaged(formatEnchantTitle(h.value(), id, level)));
                        break;
                    }
                }
            }
        }
    }

    /** Touche de détail : Maj. */
    public static boolean isDetailKeyDown() {
        return Screen.hasShiftDown();
    }

    /**
     * Nom traduit (ou celui de la définition) suivi du niveau en chiffres romains, sauf au niveau 1
     * d'un enchantement à niveau unique ; rouge pour une malédiction, couleur de rareté pour un
     * enchantement du mod, gris sinon.
     */
    public static MutableComponent formatEnchantTitle(Enchantment ench, ResourceLocation id, int level) {
        String nom = TranslationFallback.resolve("enchantment." + id.getNamespace() + "." + id.getPath());
        if (nom == null || nom.isBlank()) nom = ench.description().getString();
        if (level != 1 || CustomEnchantment.getMaxLevelMod(ench) != 1) nom += " " + toRoman(level);
        ChatFormatting couleur = ChatFormatting.GRAY;
        if (CustomEnchantment.isCurseMod(ench)) {
            couleur = ChatFormatting.RED;
        } else if (isModEnchantmentId(id)) {
            Rarity rarete = CustomEnchantment.getRarityByPath(id.getPath());
            ChatFormatting c = rarete == null ? null : ChatFormatting.getByCode(rarete.color.charAt(1));
            if (c != null) couleur = c;
        }
        return Component.literal(nom).withStyle(couleur);
    }

    /**
     * Description de l'enchantement au niveau donné, sur une ligne par saut de ligne : texte de
     * {@code enchantment.<ns>.<chemin>.desc} (ses {@code %s} reçoivent le niveau), contrôles et
     * durées en gras. Null sans description.
     */
    public static String resolveCleanDescription(ResourceLocation id, int level) {
        if (id == null) return null;
        String brut = TranslationFallback.resolve("enchantment." + id.getNamespace() + "." + id.getPath() + ".desc");
        if (brut == null || brut.isBlank()) return null;
        String texte;
        try {
            texte = String.format(Locale.ROOT, brut, level);
        } catch (IllegalFormatException e) {
            texte = brut;
        }
        return TooltipEmphasis.emphasize(texte.strip());
    }

    /** La description en lignes d'infobulle grises, en retrait ; vide sans description. */
    public static List<Component> describe(ResourceLocation id, int level) {
        String texte = resolveCleanDescription(id, level);
        if (texte == null) return List.of();
        List<Component> lignes = new ArrayList<>();
        for (String ligne : texte.split("\n")) {
            if (!ligne.isBlank()) lignes.add(Component.literal(INDENT + ligne.strip()).withStyle(ChatFormatting.GRAY));
        }
        return lignes;
    }

    /**
     * Récapitulatif d'une ligne : nombre d'enchantements, somme de leurs niveaux et malédictions.
     * Null pour un objet sans enchantement.
     */
    public static Component buildCompactCombatSummary(ItemStack stack) {
        Map<Enchantment, Integer> enchants = DeepEnchant.map(stack);
        if (enchants.isEmpty()) return null;
        boolean fr = TranslationFallback.isFrench();
        int niveaux = 0;
        int maledictions = 0;
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            niveaux += e.getValue();
            if (CustomEnchantment.isCurseMod(e.getKey())) maledictions++;
        }
        StringBuilder sb = new StringBuilder("\u2694 ").append(enchants.size())
                .append(fr ? " enchantement" : " enchantment").append(enchants.size() > 1 ? "s" : "")
                .append(fr ? " \u00B7 niveaux cumul\u00E9s " : " \u00B7 total level ").append(niveaux);
        if (maledictions > 0) {
            sb.append(" \u00B7 ").append(maledictions).append(fr ? " mal\u00E9diction" : " curse")
                    .append(maledictions > 1 ? "s" : "");
        }
        return Component.literal(sb.toString()).withStyle(ChatFormatting.GRAY);
    }

    /** Chiffres romains de 1 à 3999 ; en chiffres arabes au-delà ou en dessous. */
    private static String toRoman(int n) {
        if (n < 1 || n > 3999) return Integer.toString(n);
        int[] valeurs = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] chiffres = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valeurs.length; i++) {
            for (; n >= valeurs[i]; n -= valeurs[i]) sb.append(chiffres[i]);
        }
        return sb.toString();
    }
}
