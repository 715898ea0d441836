package dalleto.enchantments;

import dalleto.util.DeepEnchant;
import dalleto.util.TranslationFallback;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class EnchantmentComboRegistry {
    public static final List<ComboDef> COMBOS;
    private static final Map<String, List<ComboDef>> BY_ENCHANT_PATH;
    private static final int[] MIN_DISTINCT_SLOTS;
    private static final Map<Long, MaskCache> MASK_CACHE;
    private static final EquipmentSlot[] ALL_COMBO_SLOTS;

    private EnchantmentComboRegistry() {}

    public enum ComboTier {
        NORMAL(0x94A3B8, "Normal", "Normal"),
        UNCOMMON(0x4ADE80, "Uncommon", "Avancé"),
        RARE(0x38BDF8, "Rare", "Rare"),
        EPIC(0xC084FC, "Epic", "Épique"),
        MYTHIC(0xF472B6, "Mythic", "Mythique"),
        ULTRA_RARE(0xFFAA00, "Ultra-Rare", "Ultra-Rare");

        private final int rgb;
        private final String fallbackEn;
        private final String fallbackFr;

        ComboTier(int rgb, String fallbackEn, String fallbackFr) {
            this.rgb = rgb;
            this.fallbackEn = fallbackEn;
            this.fallbackFr = fallbackFr;
        }

        public int rgb() {
            return rgb;
        }

        public MutableComponent badge() {
            String key = "tooltip.deep_lucky_block.combo_tier." + name().toLowerCase(Locale.ROOT);
            String fb = TranslationFallback.isFrench() ? fallbackFr : fallbackEn;
            return Component.literal("[")
                    .append(TranslationFallback.translatableOrFallback(key, fb))
                    .append("]")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(this == ULTRA_RARE));
        }
    }

    /**
     * Fixed-size bit set over combo indices: five 64-bit words give 320 bits, so any combo index
     * from 0 to 319 fits. Immutable; every change returns a new instance.
     */
    public record ComboMask(long w0, long w1, long w2, long w3, long w4) {
        public static final ComboMask EMPTY = new ComboMask(0L, 0L, 0L, 0L, 0L);

        public boolean isEmpty() {
            return w0 == 0L && w1 == 0L && w2 == 0L && w3 == 0L && w4 == 0L;
        }

        /**
         * The index is split into a word (index >> 6) and a bit within it. Java masks a long shift
         * to its low 6 bits, so 1L << index already picks the in-word bit. For example, index 70
         * gives word 1, bit 6. Negative indices and indices of 320 or more fall to default and
         * read as false.
         */
        public boolean has(int index) {
            return switch (index >> 6) {
                case 0 -> (w0 & (1L << index)) != 0L;
                case 1 -> (w1 & (1L << index)) != 0L;
                case 2 -> (w2 & (1L << index)) != 0L;
                case 3 -> (w3 & (1L << index)) != 0L;
                case 4 -> (w4 & (1L << index)) != 0L;
                default -> false;
            };
        }

        /**
         * Uses the same word and bit split as has(). An index outside 0..319 returns this instance
         * unchanged instead of throwing.
         */
        public ComboMask withBit(int index) {
            return switch (index >> 6) {
                case 0 -> new ComboMask(w0 | (1L << index), w1, w2, w3, w4);
                case 1 -> new ComboMask(w0, w1 | (1L << index), w2, w3, w4);
                case 2 -> new ComboMask(w0, w1, w2 | (1L << index), w3, w4);
                case 3 -> new ComboMask(w0, w1, w2, w3 | (1L << index), w4);
                case 4 -> new ComboMask(w0, w1, w2, w3, w4 | (1L << index));
                default -> this;
            };
        }

        public ComboMask andNot(ComboMask other) {
            return new ComboMask(w0 & ~other.w0, w1 & ~other.w1, w2 & ~other.w2, w3 & ~other.w3, w4 & ~other.w4);
        }

        public int bitCount() {
            return Long.bitCount(w0) + Long.bitCount(w1) + Long.bitCount(w2) + Long.bitCount(w3) + Long.bitCount(w4);
        }

    }

    public record PieceRequirement(EquipmentSlot slot, Item sampleItem, int minLevel, List<String> acceptedPaths) {
        public String primaryPath() {
            return acceptedPaths.get(0);
        }

        /**
         * A piece counts when the stack holds at least one enchantment whose level is at least
         * minLevel and whose path is one of acceptedPaths. Only the deep_lucky_block and
         * supreme_lucky_block namespaces are accepted, so same-named paths from other namespaces
         * never match. Holders without a registry key are skipped.
         */
        public boolean matches(ItemStack stack) {
            if (stack == null || stack.isEmpty() || !stack.isEnchanted()) {
                return false;
            }
            ItemEnchantments ie = stack.get(DataComponents.ENCHANTMENTS);
            if (ie == null || ie.isEmpty()) {
                return false;
            }
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : ie.entrySet()) {
                if (entry.getIntValue() < minLevel) {
                    continue;
                }
                Optional<ResourceKey<Enchantment>> keyOpt = entry.getKey().unwrapKey();
                if (keyOpt.isEmpty()) {
                    continue;
                }
                ResourceLocation loc = keyOpt.get().location();
                if (!"deep_lucky_block".equals(loc.getNamespace()) && !"supreme_lucky_block".equals(loc.getNamespace())) {
                    continue;
                }
                String path = loc.getPath();
                for (String accepted : acceptedPaths) {
                    if (accepted.equals(path)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public record ComboDef(int index, String id, ComboTier tier, int rgb, List<PieceRequirement> pieces) {
        public String nameKey() {
            return "combo.deep_lucky_block." + id + ".name";
        }

        public String descKey() {
            return "combo.deep_lucky_block." + id + ".desc";
        }

        public MutableComponent translatedName() {
            return TranslationFallback.translatableOrFallback(nameKey(), id.replace('_', ' '))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(true));
        }

        public MutableComponent translatedDesc() {
            return TranslationFallback.translatableOrFallback(descKey(), "");
        }

        /**
         * Every piece must match the item in its own slot. Non-players never match.
         */
        public boolean matchesEntity(LivingEntity entity) {
            if (!(entity instanceof Player)) {
                return false;
            }
            // Combo 107 additionally requires an empty main hand
            if (index == 107
                    && !entity.getMainHandItem().isEmpty()) {
                return false;
            }
            for (PieceRequirement req : pieces) {
                if (!req.matches(entity.getItemBySlot(req.slot()))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static PieceRequirement req(EquipmentSlot slot, Item sample, int minLevel, String... paths) {
        return new PieceRequirement(slot, sample, minLevel, List.of(paths));
    }

    /**
     * Per-entity, per-side cache of the last computed mask. computedTick starts at -999 so the
     * first lookup is always outside the 5-tick window and computes.
     */
    private static final class MaskCache {
        ComboMask mask = ComboMask.EMPTY;
        int computedTick = -999;
        long lastGameTime;
    }

    /**
     * Client and server can share this static map in one process, so the logical side goes in the
     * upper 32 bits. The id is masked to 32 bits so a negative id does not sign-extend over the
     * side bit. For example, client entity 42 gives 0x1_0000002A.
     */
    private static long sideKey(LivingEntity entity) {
        long side = entity.level().isClientSide() ? 1L : 0L;
        return (side << 32) | (entity.getId() & 0xFFFFFFFFL);
    }

    /**
     * The mask is recomputed at most once every 5 ticks per entity. Math.abs also forces a
     * recompute when tickCount moves backwards, for example on a fresh entity that reuses the id.
     */
    public static ComboMask getActiveMask(LivingEntity entity) {
        if (!(entity instanceof Player) || !entity.isAlive()) {
            return ComboMask.EMPTY;
        }
        long key = sideKey(entity);
        MaskCache mc = MASK_CACHE.computeIfAbsent(key, k -> new MaskCache());
        int tick = entity.tickCount;
        if (Math.abs(tick - mc.computedTick) < 5) {
            return mc.mask;
        }
        long now = entity.level().getGameTime();
        // Pruning runs only when tickCount is a multiple of 256 and the map holds more than 256
        // entries. It drops entries that have not been refreshed for more than 600 game ticks.
        if ((tick & 0xFF) == 0 && MASK_CACHE.size() > 256) {
            MASK_CACHE.entrySet().removeIf(e -> now - e.getValue().lastGameTime > 600L);
        }
        ComboMask m = computeRawMask(entity);
        mc.mask = m;
        mc.computedTick = tick;
        mc.lastGameTime = now;
        return m;
    }

    /**
     * This path is uncached. It is used where the current equipment must be reflected immediately,
     * as in tooltips.
     */
    public static ComboMask computeRawMask(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return ComboMask.EMPTY;
        }
        int enchantedSlots = 0;
        for (EquipmentSlot slot : ALL_COMBO_SLOTS) {
            ItemStack st = entity.getItemBySlot(slot);
            if (st != null && !st.isEmpty() && st.isEnchanted()) {
                enchantedSlots++;
            }
        }
        // With nothing enchanted no piece can match, so the per-combo loop is skipped.
        if (enchantedSlots == 0) {
            return ComboMask.EMPTY;
        }

        long w0 = 0L;
        long w1 = 0L;
        long w2 = 0L;
        long w3 = 0L;
        long w4 = 0L;
        for (ComboDef c : COMBOS) {
            int idx = c.index();
            // MIN_DISTINCT_SLOTS is indexed by combo index. It lets combos that need more
            // enchanted slots than the player has be skipped before any stack inspection.
            if (enchantedSlots < MIN_DISTINCT_SLOTS[idx]) {
                continue;
            }
            if (!c.matchesEntity(entity)) {
                continue;
            }
            // There is no default branch, so a combo index of 320 or more is silently left out of
            // the mask.
            switch (idx >> 6) {
                case 0 -> w0 |= (1L << idx);
                case 1 -> w1 |= (1L << idx);
                case 2 -> w2 |= (1L << idx);
                case 3 -> w3 |= (1L << idx);
                case 4 -> w4 |= (1L << idx);
            }
        }
        return new ComboMask(w0, w1, w2, w3, w4);
    }

    public static boolean hasCombo(LivingEntity entity, int comboIdx) {
        // The bounds check assumes combo indices run densely from 0 to COMBOS.size() - 1.
        if (!(entity instanceof Player) || comboIdx < 0 || comboIdx >= COMBOS.size()) {
            return false;
        }
        return getActiveMask(entity).has(comboIdx);
    }

    public static List<ComboDef> combosForEnchantPath(String path) {
        if (path == null || path.isEmpty()) {
            return List.of();
        }
        // The input is lowercased, so BY_ENCHANT_PATH lookups only succeed for lowercase keys.
        return BY_ENCHANT_PATH.getOrDefault(path.toLowerCase(Locale.ROOT), List.of());
    }

    public static MutableComponent slotComponent(EquipmentSlot slot) {
        String key = "tooltip.deep_lucky_block.slot." + slot.getName().toLowerCase(Locale.ROOT);
        boolean fr = TranslationFallback.isFrench();
        String fallback = switch (slot) {
            case HEAD -> fr ? "Casque" : "Helmet";
            case CHEST -> fr ? "Plastron/Élytres" : "Chestplate/Elytra";
            case LEGS -> fr ? "Jambières" : "Leggings";
            case FEET -> fr ? "Bottes" : "Boots";
            case MAINHAND -> fr ? "Arme/Outil" : "Weapon/Tool";
            case OFFHAND -> fr ? "Bouclier" : "Shield";
            default -> slot.getName();
        };
        return TranslationFallback.translatableOrFallback(key, fallback);
    }

    public static String slotLabelFrOrEn(EquipmentSlot slot) {
        return slotComponent(slot).getString();
    }

    /**
     * Level 1 or below adds nothing. Levels above 10 fall back to digits, so 12 gives " 12+".
     */
    private static String romanMin(int lvl) {
        return switch (lvl) {
            case 2 -> " II+";
            case 3 -> " III+";
            case 4 -> " IV+";
            case 5 -> " V+";
            case 6 -> " VI+";
            case 7 -> " VII+";
            case 8 -> " VIII+";
            case 9 -> " IX+";
            case 10 -> " X+";
            default -> lvl > 1 ? " " + lvl + "+" : "";
        };
    }

    /**
     * Each piece is green when the viewer's slot already satisfies it and yellow otherwise. A null
     * viewer shows every piece as unsatisfied. Pieces are joined with " + ".
     */
    public static Component buildRequirementsSummary(ComboDef combo, LivingEntity viewer) {
        MutableComponent out = Component.empty();
        List<PieceRequirement> pcs = combo.pieces();
        for (int i = 0; i < pcs.size(); i++) {
            PieceRequirement req = pcs.get(i);
            boolean satisfied = viewer != null && req.matches(viewer.getItemBySlot(req.slot()));
            String enchKey = "enchantment.deep_lucky_block." + req.primaryPath();
            MutableComponent enchName = TranslationFallback.translatableOrFallback(enchKey, req.primaryPath().replace('_', ' '));
            if (req.minLevel() > 1) {
                enchName = enchName.append(Component.literal(romanMin(req.minLevel())));
            }
            MutableComponent part = Component.empty()
                    .append(slotComponent(req.slot()).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(enchName.withStyle(satisfied ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            if (i > 0) {
                out.append(Component.literal(" + ").withStyle(ChatFormatting.DARK_GRAY));
            }
            out.append(part);
        }
        return out;
    }

    /**
     * The stack must meet a requirement and also be what the viewer wears in that slot.
     * ItemStack.matches also accepts an equal copy, so an identical stack elsewhere reports the
     * same.
     */
    private static boolean isStackContributingToActiveCombo(ComboDef combo, ItemStack stack, Player viewer) {
        if (combo == null || stack == null || stack.isEmpty() || viewer == null) {
            return false;
        }
        for (PieceRequirement req : combo.pieces()) {
            if (!req.matches(stack)) {
                continue;
            }
            ItemStack worn = viewer.getItemBySlot(req.slot());
            if (!worn.isEmpty() && (worn == stack || ItemStack.matches(worn, stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greedy word wrap on whitespace. A single word longer than maxWidth is kept whole on its own
     * line. For example, maxWidth 10 turns "alpha beta gamma" into "alpha beta" and "gamma".
     */
    private static List<String> wrapPlainText(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        String trimmed = text.trim();
        if (trimmed.length() <= maxWidth) {
            return List.of(trimmed);
        }
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (current.length() > 0 && current.length() + 1 + word.length() > maxWidth) {
                out.add(current.toString());
                current.setLength(0);
            } else if (current.length() > 0) {
                current.append(' ');
            }
            current.append(word);
        }
        if (current.length() > 0) {
            out.add(current.toString());
        }
        return out;
    }

    /**
     * Only combos active on the viewer right now, in which this stack takes part, are returned.
     */
    public static List<ComboDef> getActiveCombosOnStack(ItemStack stack, Player viewer) {
        if (viewer == null || stack == null || stack.isEmpty() || !stack.isEnchanted()) {
            return List.of();
        }
        ComboMask activeMask = computeRawMask(viewer);
        if (activeMask.isEmpty()) {
            return List.of();
        }
        Map<Enchantment, Integer> enchMap = DeepEnchant.map(stack);
        if (enchMap.isEmpty()) {
            return List.of();
        }
        List<ComboDef> activeOnThisStack = new ArrayList<>();
        for (Enchantment en : enchMap.keySet()) {
            String path = CustomEnchantment.pathOf(en);
            for (ComboDef c : combosForEnchantPath(path)) {
                // Several enchantments on one stack can map to the same combo, so contains()
                // prevents listing it twice.
                if (activeMask.has(c.index())
                        && !activeOnThisStack.contains(c)
                        && isStackContributingToActiveCombo(c, stack, viewer)) {
                    activeOnThisStack.add(c);
                }
            }
        }
        return activeOnThisStack;
    }

    public static Component buildComboPiecesSummary(ComboDef c, Player viewer) {
        return buildRequirementsSummary(c, viewer);
    }

    public static List<Component> buildTooltipComboLines(ItemStack stack, Player viewer, boolean shiftHeld) {
        List<ComboDef> activeOnThisStack = getActiveCombosOnStack(stack, viewer);
        if (activeOnThisStack.isEmpty()) {
            return List.of();
        }
        boolean fr = TranslationFallback.isFrench();
        List<Component> lines = new ArrayList<>();
        for (ComboDef c : activeOnThisStack) {
            MutableComponent activePrefix = TranslationFallback.translatableOrFallback(
                            "tooltip.deep_lucky_block.combo_active",
                            fr ? "✦ Synergie Active : " : "✦ Active Synergy: ")
                    .withStyle(ChatFormatting.GOLD);
            lines.add(Component.literal("  ").append(activePrefix)
                    .append(c.translatedName())
                    .append(" ")
                    .append(c.tier().badge()));
            if (shiftHeld) {
                // If the description key resolves to nothing, the fallback component's text is
                // used. That may be empty, in which case no description lines are added.
                String resolvedDesc = TranslationFallback.resolve(c.descKey());
                if (resolvedDesc == null || resolvedDesc.isBlank()) {
                    resolvedDesc = c.translatedDesc().getString();
                }
                List<String> wrapped = wrapPlainText(resolvedDesc, 52);
                for (int i = 0; i < wrapped.size(); i++) {
                    if (i == 0) {
                        lines.add(Component.literal("    ▸ ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal(wrapped.get(i)).withStyle(ChatFormatting.WHITE)));
                    } else {
                        // Six spaces line continuation lines up under the text after the "    ▸ "
                        // marker.
                        lines.add(Component.literal("      " + wrapped.get(i)).withStyle(ChatFormatting.WHITE));
                    }
                }
                MutableComponent piecesLabel = TranslationFallback.translatableOrFallback(
                                "tooltip.deep_lucky_block.combo_pieces_label",
                                fr ? "Pièces : " : "Pieces: ")
                        .withStyle(ChatFormatting.DARK_AQUA);
                lines.add(Component.literal("    • ").withStyle(ChatFormatting.DARK_GRAY)
                        .append(piecesLabel)
                        .append(buildRequirementsSummary(c, viewer)));
            }
        }
        return lines;
    }

}
