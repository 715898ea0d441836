/*
 * Adds a skills section to client item tooltips: when the stack carries any weapon skills, a count
 * header is appended, then one enchant-style title per skill, and while Shift is held each skill
 * also gets a trigger/cooldown line and its effect lines. Every added line passes through
 * EnchantmentTooltipFixProcedure.markSystemManaged before it reaches the tooltip. Each lookup that
 * throws degrades to a translation key or leaves the tooltip untouched, so the tooltip is never
 * broken by a failed lookup. The helpers keep no state and only read the stack and the skill
 * entry.
 */
package dalleto.client;

import dalleto.enchantments.WeaponSkill;
import dalleto.procedures.EnchantmentTooltipFixProcedure;
import dalleto.util.DeepEnchant;
import dalleto.util.TranslationFallback;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Subscribed only on the client dist, so Screen and tooltip code are never loaded on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public class EnchantmentTooltipHandler {

    // Items with skills: append a grouped "SKILLS (n)" section to the tooltip. Shift adds trigger/cooldown + effect.
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks return early, so allOn is never asked about them.
        if (stack == null || stack.isEmpty()) return;
        List<WeaponSkill.Entry> entries;
        // Any Throwable from the skill lookup, errors included, leaves the tooltip exactly as it
        // was.
        try {
            entries = WeaponSkill.allOn(stack);
        } catch (Throwable ignored) {
            return;
        }
        // The section only appears when there is at least one skill, so there is never a bare
        // "SKILLS (0)" header.
        if (entries.isEmpty()) return;

        List<Component> tip = event.getToolTip();
        // Read once per build, so every entry in this tooltip is either all collapsed or all
        // expanded.
        boolean shift = Screen.hasShiftDown();
        // The header carries the entry count, e.g. three skills with the inline fallback format
        // give "❖ SKILLS (3)".
        tip.add(EnchantmentTooltipFixProcedure.markSystemManaged(
                Component.literal(sectionHeader(entries.size())).withStyle(ChatFormatting.AQUA)));
        for (WeaponSkill.Entry ws : entries) {
            tip.add(EnchantmentTooltipFixProcedure.markSystemManaged(enchantTitle(stack, ws)));
            // Without Shift only the title lines are shown; the trigger and effect lines are
            // skipped.
            if (!shift) continue;
            tip.add(EnchantmentTooltipFixProcedure.markSystemManaged(
                    Component.literal(INDENT + triggerLine(ws)).withStyle(ChatFormatting.GRAY)));
            for (Component line : effectLines(stack, ws))
                tip.add(EnchantmentTooltipFixProcedure.markSystemManaged(line));
        }
    }

    // ── Grouped section rendering ───────────────────────────────────────────

    // "SKILLS (n)" header. Label is localized, with an inline fallback.
    private static String sectionHeader(int n) {
        // A missing (null) or blank translation both fall back to the inline format.
        String fmt = TranslationFallback.resolve("tooltip.deep_lucky_block.system.section_skills");
        if (fmt == null || fmt.isBlank()) fmt = "\u2756 SKILLS (%s)";
        // Locale.ROOT keeps the digits ASCII for every user locale; a translated format with a bad
        // specifier throws, and the raw format string is then shown unformatted.
        try { return String.format(Locale.ROOT, fmt, n); } catch (Throwable ignored) { return fmt; }
    }

    // Enchant-name line formatted like the other enchant lines; falls back to the translated enchant name.
    private static Component enchantTitle(ItemStack stack, WeaponSkill.Entry ws) {
        String path = ws.enchantPath();
        try {
            // The entry only stores a path, so the id is rebuilt under the mod namespace before
            // lookup.
            net.minecraft.world.item.enchantment.Enchantment e = DeepEnchant.byId("deep_lucky_block:" + path);
            if (e != null) {
                net.minecraft.resources.ResourceLocation id = DeepEnchant.getKeySafe(e);
                if (id != null) {
                    // A level of 0 or below is shown as 1, so a skill present on the stack never
                    // displays a zero level.
                    int lvl = Math.max(1, DeepEnchant.getLevel(stack, e));
                    return EnchantmentTooltipFixProcedure.formatEnchantTitle(e, id, lvl);
                }
            }
        } catch (Throwable ignored) {}
        // Reached when the enchant is not found, has no key, or any step above throws.
        return Component.translatable("enchantment.deep_lucky_block." + path).withStyle(ChatFormatting.AQUA);
    }

    // Skill-card style trigger line: bold gesture, inline cooldown, " · " separated (used in the shift detail).
    // L'input en gras et le cooldown à côté (et non à la ligne), séparés par un « · » — ligne de stats lisible.
    private static String triggerLine(WeaponSkill.Entry ws) {
        // If the trigger key has no translation, the cast's own name() is shown instead.
        String trig = TranslationFallback.resolve(ws.cast().triggerKey());
        if (trig == null || trig.isBlank()) trig = ws.cast().name();
        // §l makes the gesture bold; §r ends the bold, and the §7 after it re-applies gray so that
        // the rest of the line matches the GRAY style of the line.
        StringBuilder sb = new StringBuilder("§l").append(trig).append("§r§7");
        if (ws.cooldownSeconds() > 0) {
            String cdFmt = TranslationFallback.resolve("tooltip.deep_lucky_block.cooldown_suffix");
            String cdText;
            try {
                // The translated suffix gets the seconds as its only argument; with no key, or if
                // formatting throws, 12 seconds becomes " · 12 s".
                cdText = (cdFmt != null) ? String.format(Locale.ROOT, cdFmt, ws.cooldownSeconds())
                        : " \u00B7 " + ws.cooldownSeconds() + " s";
            } catch (Throwable ignored) {
                cdText = " \u00B7 " + ws.cooldownSeconds() + " s";
            }
            sb.append("§l").append(cdText).append("§r§7");
        }
        return sb.toString();
    }

    // Two-line effect for shift state: the authored description, scaled by the item's skill level, when the
    // skill owns the enchant. Otherwise falls back to the .1/.2 keys.
    private static List<Component> effectLines(ItemStack stack, WeaponSkill.Entry ws) {
        String path = ws.enchantPath();
        // Only skills that own their enchant try the authored description; the rest go straight to
        // the .1/.2 keys.
        if (ws.ownsEnchant()) {
            try {
                Enchantment e = DeepEnchant.byId("deep_lucky_block:" + path);
                if (e != null) {
                    ResourceLocation id = DeepEnchant.getKeySafe(e);
                    if (id != null) {
                        int lvl = Math.max(1, DeepEnchant.getLevel(stack, e));
                        List<Component> authored = EnchantmentTooltipFixProcedure.describe(id, lvl);
                        // An empty authored list falls through to the key-based lines instead of
                        // showing nothing.
                        if (!authored.isEmpty()) return authored;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Line one is gray, line two dark gray italic, both prefixed with INDENT to sit under the
        // title.
        MutableComponent l1 = Component.translatable("skill.deep_lucky_block." + path + ".1").withStyle(ChatFormatting.GRAY);
        MutableComponent l2 = Component.translatable("skill.deep_lucky_block." + path + ".2").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        return List.of(Component.literal(INDENT).append(l1), Component.literal(INDENT).append(l2));
    }

    /**
     * Four spaces, used by the trigger line and the fallback effect lines; authored lines from
     * describe are added without this prefix.
     */
    private static final String INDENT = "    ";
}
