package dalleto.enchantments;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

/**
 * Hooks runtime effects for combo enchantments.
 *
 * <p>Combo bonuses are applied as temporary potion effects, particle bursts
 * and small item drops on the matching game event.</p>
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        // Any failure inside a bonus is passed to guard rather than thrown out of the event.
        // Bonuses applied before the failure stay applied.
        try {
        Player player = event.getEntity();
        // Bonuses run on the server side only; the client-side event is ignored.
        if (player == null || player.level().isClientSide()) return;
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        // With no active combo there is nothing to apply.
        if (mask.isEmpty()) return;

        // #7: +2 food + 0.4 sat + 2 HP
        if (mask.has(7)) {
            player.getFoodData().eat(2, 0.4f);
            // This heals on top of the food gain, independently of hunger.
            player.heal(2f);
        }
        // #71: absorption 4 (max 12) + Dolphin's Grace
        if (mask.has(71)) {
            // This raises absorption to at least 4 and caps it at 12, so a player already above 12
            // is lowered to 12. Example: 15 becomes 12, 2 becomes 4.
            player.setAbsorptionAmount(Math.min(12f, Math.max(player.getAbsorptionAmount(), 4f)));
            // Durations are in ticks (8 * 20 = 8 s). In the last two arguments, ambient is true
            // and visible is false, so no effect particles are shown.
            player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 8 * 20, 0, true, false));
            // 50% chance to duplicate the first loot item
            List<ItemStack> drops = event.getDrops();
            // The duplicate is a copy, so the spawned entity does not share a stack with the
            // event's own loot list.
            if (!drops.isEmpty() && player.getRandom().nextInt(100) < 50 && player.level() instanceof ServerLevel sl2) {
                sl2.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        sl2, player.getX(), player.getY() + 0.6, player.getZ(), drops.get(0).copy()));
                EnchantmentParticleFX.burstOnEntity(player, net.minecraft.core.particles.ParticleTypes.NAUTILUS, 12, 0.35, 0.05);
            }
        }
        // #78: 35% chance for Ender Pearl drop
        if (mask.has(78) && player.getRandom().nextInt(100) < 35 && player.level() instanceof ServerLevel sl) {
            sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                    sl, player.getX(), player.getY() + 0.6, player.getZ(), new ItemStack(Items.ENDER_PEARL)));
        }
        // #114: +8 XP + main-hand item +2 durability
        if (mask.has(114)) {
            player.giveExperiencePoints(8);
            ItemStack main = player.getMainHandItem();
            // Only damageable items that already carry damage are repaired. Clamping at 0 means
            // damage 1 becomes 0, not -1.
            if (main.isDamageableItem() && main.getDamageValue() > 0) {
                main.setDamageValue(Math.max(0, main.getDamageValue() - 2));
            }
        }
        // #133: Fire Res 15s + 35% chance for Magma Cream or Gold Nuggets
        if (mask.has(133)) {
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 15 * 20, 0, true, false));
            if (player.getRandom().nextInt(100) < 35 && player.level() instanceof ServerLevel sl) {
                ItemStack magma = player.getRandom().nextBoolean()
                        ? new ItemStack(Items.MAGMA_CREAM, 1)
                        : new ItemStack(Items.GOLD_NUGGET, 3);
                sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        sl, player.getX(), player.getY() + 0.6, player.getZ(), magma));
            }
        }
        // #146: Speed II 5s + 4 lightning damage in a 3-block radius
        if (mask.has(146) && player.level() instanceof ServerLevel sl) {
            // Amplifier 1 is Speed II.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 5 * 20, 1, true, false));
            for (net.minecraft.world.entity.Mob e : sl.getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, player.getBoundingBox().inflate(3))) {
                // Mobs for which isFriendlySummon is true are skipped; every other Mob within 3
                // blocks takes the hit.
                if (isFriendlySummon(e, player)) continue;
                safeHurt(e, player.damageSources().lightningBolt(), 4f);
            }
        }
        // #163: Luck II 10s + 30% chance Emerald/Amethyst Shard/Prismarine
        if (mask.has(163)) {
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 10 * 20, 1, true, false));
            if (player.getRandom().nextInt(100) < 30 && player.level() instanceof ServerLevel sl) {
                // Each of the three loot options has a one-in-three chance.
                int roll = player.getRandom().nextInt(3);
                ItemStack loot = roll == 0 ? new ItemStack(Items.EMERALD)
                        : roll == 1 ? new ItemStack(Items.AMETHYST_SHARD, 2)
                        : new ItemStack(Items.PRISMARINE_CRYSTALS, 2);
                sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        sl, player.getX(), player.getY() + 0.6, player.getZ(), loot));
            }
        }

            if (mask.has(250)) { // small saturation + XP
                player.getFoodData().eat(2, 0.25f);
                player.giveExperiencePoints(3);
            }
            if (mask.has(251) && player.level() instanceof ServerLevel sl) { // Regeneration + 25% Cooked Cod
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 3*20, 0, true, false));
                // These later bonuses roll on the level's random source rather than the player's.
                if (sl.random.nextInt(100) < 25)
                    sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(), new ItemStack(Items.COOKED_COD)));
            }
            if (mask.has(255) && player.level() instanceof ServerLevel sl) { // 25% random loot
                if (sl.random.nextInt(100) < 25) {
                    int roll = sl.random.nextInt(3);
                    sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                            (roll==0? new ItemStack(Items.IRON_NUGGET,3) : roll==1? new ItemStack(Items.GOLD_NUGGET,2) : new ItemStack(Items.PRISMARINE_SHARD,1))));
                }
            }
            if (mask.has(258) && player.level() instanceof ServerLevel sl) { // Luck + XP + 20% Emerald/Nautilus Shell
                player.addEffect(new MobEffectInstance(MobEffects.LUCK, 15*20, 0, true, false));
                player.giveExperiencePoints(5);
                if (sl.random.nextInt(100) < 20) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                        new ItemStack(sl.random.nextBoolean()? Items.EMERALD : Items.NAUTILUS_SHELL)));
            }
            if (mask.has(304) && player.level() instanceof ServerLevel sl) { // extinguish + 30% Gold Nugget/Magma Cream
                player.clearFire();
                if (sl.random.nextInt(100) < 30) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                        new ItemStack(sl.random.nextBoolean()? Items.GOLD_NUGGET : Items.MAGMA_CREAM)));
            }
            if (mask.has(305) && player.level() instanceof ServerLevel sl) { // XP + 25% duplicate of the first loot item
                player.giveExperiencePoints(5);
                // The drop list is checked for emptiness before the roll, so an empty catch yields
                // only the XP.
                if (!event.getDrops().isEmpty() && sl.random.nextInt(100) < 25) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(), event.getDrops().get(0).copy()));
            }

            // #201 - always duplicates the first fished item.
            if (mask.has(201) && player.level() instanceof ServerLevel sl) {
                List<ItemStack> drops = event.getDrops();
                // This runs in addition to #71 and #305. With all three active, one catch can
                // spawn up to three extra copies of the first drop.
                if (!drops.isEmpty()) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY() + 0.6, player.getZ(), drops.get(0).copy()));
            }
        } catch (Throwable t) { guard("onItemFished", t); }
    }

    @SubscribeEvent
    public static void onFoodFinish(LivingEntityUseItemEvent.Finish event) {
        try {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) return;
        // Only when food rewarding item — use FOOD component presence
        if (event.getItem().get(net.minecraft.core.component.DataComponents.FOOD) == null) return;
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        if (mask.isEmpty()) return;

        // #236: Regeneration I 3s
        if (mask.has(236)) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 3 * 20, 0, true, false));
        }
        // #265: Speed II 3s + absorption 2
        if (mask.has(265)) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3 * 20, 1, true, false));
            // Absorption is raised to at least 2 and never lowered.
            player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 2f));
        }

        } catch (Throwable t) { guard("onFoodFinish", t); }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Register the same command tree under both roots /dlbcombos and /dlbcombo.
        event.getDispatcher().register(buildComboCommandTree("dlbcombos"));
        // Each root gets its own tree, so page and give links inside it repeat the alias the
        // player actually typed.
        event.getDispatcher().register(buildComboCommandTree("dlbcombo"));
    }

    /**
     * Builds the complete combo command tree for a single root alias.
     *
     * The root command executes on the player's own inventory, reports how
     * many combos are active out of all possible combos, then prints every
     * active combo. Pagination lives behind /dlbcombos list <page>.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildComboCommandTree(String rootLiteral) {
        return net.minecraft.commands.Commands.literal(rootLiteral)
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    // The listing reads computeRawMask, the same mask sendComboPage uses for its
                    // active markers.
                    EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.computeRawMask(sp);
                    int activeCount = mask.bitCount();
                    sp.sendSystemMessage(Component.translatable(
                                    "command.deep_lucky_block.combos.active_header",
                                    activeCount, EnchantmentComboRegistry.COMBOS.size())
                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                    if (activeCount == 0) {
                        sp.sendSystemMessage(Component.translatable(
                                        "command.deep_lucky_block.combos.none_active")
                                .withStyle(net.minecraft.ChatFormatting.GRAY));
                    } else {
                        for (EnchantmentComboRegistry.ComboDef c : EnchantmentComboRegistry.COMBOS) {
                            if (mask.has(c.index())) {
                                // Combos are shown 1-based (index + 1), matching the number the
                                // give command takes.
                                sp.sendSystemMessage(Component.literal("§6✦ #" + (c.index() + 1) + " ")
                                        .append(c.translatedName())
                                        .append(" ")
                                        .append(c.tier().badge())
                                        .append(Component.literal(" §7— ")
                                                .append(c.translatedDesc().copy().withStyle(net.minecraft.ChatFormatting.WHITE))));
                            }
                        }
                    }
                    // The command result is the number of active combos, 0 when none.
                    return activeCount;
                })
                /* Codex paginé — /dlbcombo list [page]
                   7 combos par page, chaque numéro cliquable → /dlbcombo give <n>,
                   tooltips (hover) avec description. */
                .then(net.minecraft.commands.Commands.literal("list")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // Without a page argument the codex opens on page 1.
                            return sendComboPage(sp, EnchantmentComboRegistry.COMBOS, 1, "/" + rootLiteral + " list ", "/" + rootLiteral + " give ",
                                    Component.translatable(
                                                    "command.deep_lucky_block.combos.codex_header",
                                                    EnchantmentComboRegistry.COMBOS.size())
                                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                        })
                        .then(net.minecraft.commands.Commands.argument("page", IntegerArgumentType.integer(1, 999))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                    return sendComboPage(sp, EnchantmentComboRegistry.COMBOS, page, "/" + rootLiteral + " list ", "/" + rootLiteral + " give ",
                                            Component.translatable(
                                                            "command.deep_lucky_block.combos.codex_header",
                                                            EnchantmentComboRegistry.COMBOS.size())
                                                    .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                                })))
                .then(net.minecraft.commands.Commands.literal("tier")
                        .requires(src -> src.hasPermission(2))
                        .then(net.minecraft.commands.Commands.argument("palier", StringArgumentType.word())
                                .executes(ctx -> sendTierComboPage(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "palier"), 1, rootLiteral))
                                .then(net.minecraft.commands.Commands.argument("page", IntegerArgumentType.integer(1, 999))
                                        .executes(ctx -> sendTierComboPage(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "palier"),
                                                IntegerArgumentType.getInteger(ctx, "page"),
                                                rootLiteral)))))
                /* Give kit — dlbcombo give N */
                .then(net.minecraft.commands.Commands.literal("give")
                        .requires(src -> src.hasPermission(2))
                        .then(net.minecraft.commands.Commands.argument("numero", IntegerArgumentType.integer(1, EnchantmentComboRegistry.COMBOS.size()))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    // The server registry access is remembered before any
                                    // enchantment lookup in this command.
                                    DeepEnchant.rememberServerAccess(sp.serverLevel().registryAccess());
                                    int num = IntegerArgumentType.getInteger(ctx, "numero");
                                    // The argument is bounded to 1..COMBOS.size(), so num - 1 is
                                    // always a valid index. The bound is read once, when the tree
                                    // is built.
                                    EnchantmentComboRegistry.ComboDef c = EnchantmentComboRegistry.COMBOS.get(num - 1);
                                    Map<EquipmentSlot, ItemStack> kitBySlot = new LinkedHashMap<>();
                                    for (EnchantmentComboRegistry.PieceRequirement req : c.pieces()) {
                                        // Several requirements can name the same slot;
                                        // computeIfAbsent makes them share one stack, so their
                                        // enchantments all land on the same item, and the first
                                        // requirement for that slot decides the sample item. The
                                        // LinkedHashMap keeps slots in first-seen order for the
                                        // equip loop below.
                                        ItemStack item = kitBySlot.computeIfAbsent(req.slot(), slot -> {
                                            ItemStack st = new ItemStack(req.sampleItem());
                                            /* Nom préfixé du tier + style bold de la couleur du tier */
                                            st.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                                                    Component.literal(c.tier().name() + " " + req.sampleItem().getDescription().getString())
                                                            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(c.tier().rgb())).withBold(true)));
                                            /* Glint coloré du tier via le tag dlbGlint */
                                            CompoundTag tag = DeepNbt.getOrCreateTag(st);
                                            // The top byte is forced to 0xFF and only the low 24
                                            // bits of the tier colour are kept. Example: rgb
                                            // 0x12345678 is stored as 0xFF345678.
                                            tag.putInt("dlbGlint", 0xFF000000 | (c.tier().rgb() & 0xFFFFFF));
                                            DeepNbt.commit(st, tag);
                                            DeepNbt.markLuckyBlockOrigin(st);
                                            return st;
                                        });
                                        Enchantment ench = DeepEnchant.byId("deep_lucky_block:" + req.primaryPath());
                                        // If the id does not resolve, the piece is still handed
                                        // out, just without this enchantment.
                                        if (ench != null) {
                                            // A max-level mod of zero or less still yields at
                                            // least level 1.
                                            int maxMod = Math.max(1, CustomEnchantment.getMaxLevelMod(ench));
                                            // Max level capped at 5, but never below the required level.
                                            int giveLvl = Math.max(req.minLevel(), Math.min(5, maxMod));
                                            DeepEnchant.setLevel(item, ench, giveLvl);
                                        }
                                    }
                                    /* Equipe chaque pièce dans son slot, sinon ajoute à l'inventaire */
                                    for (Map.Entry<EquipmentSlot, ItemStack> entry : kitBySlot.entrySet()) {
                                        EquipmentSlot slot = entry.getKey();
                                        ItemStack item = entry.getValue();
                                        // Gear already worn is never replaced. The piece goes into
                                        // an empty slot, otherwise into the inventory, and is
                                        // dropped at the player's feet when the inventory is full.
                                        if (sp.getItemBySlot(slot).isEmpty()) sp.setItemSlot(slot, item);
                                        else if (!sp.getInventory().add(item)) sp.drop(item, false);
                                    }
                                    sp.sendSystemMessage(Component.translatable(
                                                    "command.deep_lucky_block.combos.kit_given", num)
                                            .withStyle(net.minecraft.ChatFormatting.GREEN)
                                            .append(c.translatedName())
                                            .append(" ")
                                            .append(c.tier().badge()));
                                    return 1;
                                })));
    }

    /** Affiche les combos d'un palier, réutilisant la pagination du codex complet. */
    private static int sendTierComboPage(ServerPlayer sp, String rawTier, int page, String rootLiteral) {
        EnchantmentComboRegistry.ComboTier tier;
        try {
            // Tier names match case-insensitively. Locale.ROOT keeps the upper-casing independent
            // of the server locale.
            tier = EnchantmentComboRegistry.ComboTier.valueOf(rawTier.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            sp.sendSystemMessage(Component.translatable("command.deep_lucky_block.combos.invalid_tier")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // Registry order is kept. Entries keep their global index, so their give links still point
        // at the right combo.
        List<EnchantmentComboRegistry.ComboDef> filtered = new ArrayList<>();
        for (EnchantmentComboRegistry.ComboDef c : EnchantmentComboRegistry.COMBOS) {
            if (c.tier() == tier) filtered.add(c);
        }
        // The lowercased tier name goes into the page prefix, so the navigation arrows rebuild the
        // same tier command.
        return sendComboPage(sp, filtered, page, "/" + rootLiteral + " tier " + tier.name().toLowerCase(Locale.ROOT) + " ", "/" + rootLiteral + " give ",
                Component.translatable("command.deep_lucky_block.combos.tier_header", tier.badge())
                        .withStyle(net.minecraft.ChatFormatting.GOLD,
                                net.minecraft.ChatFormatting.BOLD));

    }

    /**
     * Envoie une page des combos (7 par page, même en filtrant par tier)
     */
    private static int sendComboPage(ServerPlayer sp, List<EnchantmentComboRegistry.ComboDef> entries,
                                     int requestedPage, String pageCommandPrefix, String giveCommandPrefix,
                                     MutableComponent header) {
        // An empty list sends only the header, with no entries and no navigation bar, and returns
        // 0.
        if (entries.isEmpty()) {
            sp.sendSystemMessage(header);
            return 0;
        }
        int total = entries.size();
        /* 7 combos par page */
        int totalPages = Math.max(1, (total + 7 - 1) / 7);
        // A requested page past the end is clamped to the last page instead of failing, so stale
        // links and the 1..999 argument range stay harmless. Example: 20 entries give 3 pages;
        // page 5 becomes 3, so fromIdx is 14 and toIdx is 20.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int fromIdx = (page - 1) * 7;
        int toIdx = Math.min(total, fromIdx + 7);

        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.computeRawMask(sp);

        /* Header */
        sp.sendSystemMessage(Component.literal("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac"));
        // The range shown is 1-based within this list. Example: the second page of 20 entries
        // reads 8–14 / 20.
        sp.sendSystemMessage(header.copy().append(Component.literal(" §7(" + (fromIdx + 1) + "–" + toIdx + " / " + total + ")")));

        /* Combos, 7 par page */
        for (int i = fromIdx; i < toIdx; i++) {
            EnchantmentComboRegistry.ComboDef c = entries.get(i);
            int num = c.index() + 1;
            // Active combos get a green filled star; inactive ones get a grey outline star.
            boolean on = mask.has(c.index());

            /* Hover — description + click hint */
            MutableComponent hoverBox = c.translatedName().copy()
                    .append(" ").append(c.tier().badge())
                    .append(Component.literal("\n"))
                    .append(c.translatedDesc().copy().withStyle(net.minecraft.ChatFormatting.GRAY))
                    .append(Component.literal("\n\n"))
                    .append(Component.translatable(
                            "command.deep_lucky_block.combos.give_hover",
                            num));

            /* Numéro #N clic pour give */
            MutableComponent numTag = Component.literal((on ? "§a✦ " : "§8✧ ") + "§e#" + num + " ")
                    .withStyle(st -> st
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                    giveCommandPrefix + num))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                    hoverBox)));

            // Both the number tag and the name carry the same give click and hover. append mutates
            // numTag, so line is that same component.
            MutableComponent line = numTag
                    .append(c.tier().badge()).append(" ")
                    .append(c.translatedName().copy()
                            .withStyle(st -> st
                                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                            net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                            giveCommandPrefix + num))
                                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                            net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                            hoverBox))))
                    .append(Component.literal(" §8["))
                    .append(EnchantmentComboRegistry.buildRequirementsSummary(c, sp))
                    .append(Component.literal("§8]"));
            sp.sendSystemMessage(line);
        }

        /* Navigation : flèches inactives en gris, actives cliquables avec hover */
        MutableComponent navBar = Component.literal("§8─── ");
        // First and previous are disabled on page 1; next and last are disabled on the final page.
        navBar.append(buildNavArrow("[«]", page > 1, pageCommandPrefix + "1", ChatFormatting.GOLD,
                Component.translatable("command.deep_lucky_block.combos.first_hover")));
        navBar.append(Component.literal(" "));
        navBar.append(buildNavArrow("[◀]", page > 1, pageCommandPrefix + (page - 1), ChatFormatting.YELLOW,
                Component.translatable("command.deep_lucky_block.combos.prev_hover", Math.max(1, page - 1))));
        navBar.append(Component.literal("  "));
        navBar.append(Component.translatable("command.deep_lucky_block.combos.page_info", page, totalPages)
                .withStyle(net.minecraft.ChatFormatting.WHITE, net.minecraft.ChatFormatting.BOLD));
        navBar.append(Component.literal("  "));
        navBar.append(buildNavArrow("[▶]", page < totalPages, pageCommandPrefix + (page + 1), ChatFormatting.YELLOW,
                Component.translatable("command.deep_lucky_block.combos.next_hover", Math.min(totalPages, page + 1))));
        navBar.append(Component.literal(" "));
        navBar.append(buildNavArrow("[»]", page < totalPages, pageCommandPrefix + totalPages, ChatFormatting.GOLD,
                Component.translatable("command.deep_lucky_block.combos.last_hover", totalPages)));
        navBar.append(Component.literal(" §8───"));
        sp.sendSystemMessage(navBar);
        // The result is the number of entries shown on this page, from 1 to 7.
        return toIdx - fromIdx;
    }

    /** Construit une flèche de nav; inactive = gris foncé, active = couleur accent+clic+hover */
    private static MutableComponent buildNavArrow(String symbol, boolean enabled, String command,
                                                   ChatFormatting activeColor, Component hoverText) {
        // A disabled arrow has no click or hover event, so it cannot run a command.
        if (!enabled) {
            return Component.literal(symbol).withStyle(net.minecraft.ChatFormatting.DARK_GRAY);
        }
        return Component.literal(symbol)
                .withStyle(st -> st
                        .withColor(activeColor)
                        .withBold(true)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                command))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                hoverText)));
    }

}
