/*
 * Registers the /dlbvfx, /dummytest and /anim commands, which preview weapon visual effects, hand
 * out test gear and spawn a training target. Most subcommands either fire an effect once through
 * WeaponVfxServerListener's debug calls, or store a per-player DemoState or DummyTestState keyed
 * by UUID. The server tick handler then advances those states every tick. It plays the next effect
 * when a countdown runs out, and drops a state when its player leaves or dies or its target
 * disappears. Most session starters first clear the player's other session so two sequences do not
 * overlap. Targets are ordinary mobs marked with a persistent-data flag, found again by scanning
 * nearby entities and registered with TrainingDummyTracker.
 */
package dalleto.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.ElementalCatalog;
import dalleto.enchantments.EnchantmentComboRegistry;
import dalleto.enchantments.SkillNames;
import dalleto.enchantments.UniversalEnchantmentHandler;
import dalleto.enchantments.WeaponSkill;
import dalleto.enchantments.WeaponVfxMotion;
import dalleto.enchantments.WeaponVfxServerListener;
import dalleto.enchantments.WeaponVfxSubtle;
import dalleto.enchantments.WeaponVfxVariant;
import dalleto.enchantments.WeaponVisualEffectId;
import dalleto.procedures.TestProcedure;
import dalleto.util.AnimFamily;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import dalleto.util.TrainingDummyTracker;
import dalleto.util.TranslationFallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Commande de test des effets visuels d'armes : {@code /dlbvfx} (lecture, liste, démos, cible
 * d'entraînement, frappes, armes enchantées), {@code /dummytest} et {@code /anim}.
 *
 * Ces commandes exigent le niveau de permission 2 (opérateur), sauf avec {@code -Ddlb.cmdOp=0}.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class DlbVfxCommand {
    /**
     * Static-only holder: the private constructor prevents instances, and all session state lives
     * in the static maps below.
     */
    private DlbVfxCommand() {
    }

    /** Tag de donnée marquant les cibles d'entraînement. */
    private static final String DUMMY_TAG = "dlb_vfx_dummy";

    /** kind : 0 = slash, 1 = impact, 2 = rayon, 3 = projectile. */
    private static final int KIND_SWING = 0;

    /**
     * Effect ids in display order, filled once by the static block below. Every full pass (all,
     * demo loop, elements, dummytest) walks this array, so its order is the on-screen order and
     * its length is the number of steps.
     */
    private static final int[] ALL_IDS;

    static {
        List<WeaponVisualEffectId> ordered = new ArrayList<>(List.of(WeaponVisualEffectId.values()));
        // Sort key is the element ordinal first, so effects of one element sit together, then
        // descending priority through the negated value. For example, priorities 3 and 1 in the
        // same element put the 3 first.
        ordered.sort(Comparator.<WeaponVisualEffectId>comparingInt(fx -> fx.element.ordinal())
                .thenComparingInt(fx -> -fx.priority));
        ALL_IDS = new int[ordered.size()];
        // Only the numeric ids are kept; the tick loops turn them back into effects through byId.
        for (int i = 0; i < ALL_IDS.length; i++) ALL_IDS[i] = ordered.get(i).id;
    }

    /** État d'une démonstration enchaînée. */
    private static final class DemoState {
        /**
         * Number of effects already started. It is read modulo the length of the active list, so
         * the endless loops wrap back to the first entry.
         */
        int cursor;
        /**
         * Ticks left before the next effect. The tick loop pre-decrements it and plays when it
         * reaches zero, so a starting value of 2 fires on the second tick.
         */
        int cooldown;
        /**
         * Effects still allowed before the demo ends. A single pass sets it to the list length;
         * the endless modes set Integer.MAX_VALUE.
         */
        int remaining;
        boolean loop;
        /**
         * Kind code passed to playDebug; the tick loop plays kind 3 as impact.
         */
        int kind;
        /**
         * Modes 0 and 1 take the same ALL_IDS path in the tick loop.
         */
        int mode; // 0 = tous les effets, 1 = familles, 2 = déclinaisons, 3 = démo isolée
        /**
         * Read only in mode 3. It holds one id for an exact effect, or a family's ids in ALL_IDS
         * order.
         */
        int[] isolatedIds;
        String isolatedLabel = "";
        /**
         * Feet-level anchor 3.25 blocks ahead of where the player stood at start; it does not
         * follow the player afterwards.
         */
        Vec3 ringCenter;
        /**
         * Unit horizontal direction captured at start. Each effect travels 2 blocks along it from
         * a point one block above ringCenter.
         */
        Vec3 lookDirection;
    }

    /** État d'une démonstration statique au point de départ; le joueur peut se déplacer. */
    private static final Map<UUID, DemoState> DEMOS = new ConcurrentHashMap<>();

    /** État du contrôle frontal : la cible reste devant la direction de départ. */
    private static final class DummyTestState {
        /**
         * Target whose death, removal or change of dimension ends the session on the next tick.
         */
        LivingEntity dummy;
        /**
         * Fixed at start at 0.62 of the player's height, so slashes keep coming from here even if
         * the player walks away.
         */
        Vec3 attackerOrigin;
        /**
         * Refreshed every tick from the target's position at half its height, so a pushed target
         * is still hit.
         */
        Vec3 targetCenter;
        /**
         * Index into ALL_IDS; the session ends when it reaches the array length.
         */
        int cursor;
        /**
         * Ticks since the current effect began: slash at 0, impact at DUMMY_IMPACT_TICK, next
         * effect at dummyNextEffectTick.
         */
        int tick;
        /**
         * Result of debugBigMeleeScale for the target, computed once at start and reused for every
         * impact.
         */
        float impactScale;
    }

    /** Un seul test frontal par lanceur : évite les chevauchements d'animations. */
    private static final Map<UUID, DummyTestState> DUMMY_TESTS = new ConcurrentHashMap<>();

    /**
     * Tick of each impact within its slot, 30 ticks (1.5 s at 20 ticks per second) after the
     * slash. Every slot length from dummyNextEffectTick is larger, so the impact always plays
     * before the slot ends.
     */
    private static final int DUMMY_IMPACT_TICK = 30;

    /**
     * Length of one effect's slot in the dummy test, in ticks. The listed effects get longer slots
     * and everything else gets 62. With the default, the slash plays at 0, the impact at 30 and
     * the next effect starts at 62, about 3.1 s per effect.
     */
    private static int dummyNextEffectTick(WeaponVisualEffectId fx) {
        if (fx == WeaponVisualEffectId.ZEPHYR_WIND_LANCE) return 114;
        if (fx == WeaponVisualEffectId.TEMPEST_EYE) return 154;
        if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) return 174;
        if (fx == WeaponVisualEffectId.THORN_MAW_ROOT) return 130;
        if (fx == WeaponVisualEffectId.VERDANT_SAP_BLOOM) return 130;
        if (fx == WeaponVisualEffectId.WILDWOOD_AWAKENING) return 140;
        if (fx == WeaponVisualEffectId.SEISMIC_TECTONIC) return 150;
        if (fx == WeaponVisualEffectId.TITAN_GRASP) return 178;
        if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) return 158;
        if (fx == WeaponVisualEffectId.CHAIN_VOLT_ARC) return 168;
        if (fx == WeaponVisualEffectId.MJOLNIR_HAMMERFALL) return 290;
        if (fx == WeaponVisualEffectId.STORMCALL_JUDGMENT) return 204;
        if (fx == WeaponVisualEffectId.VOID_WARP_SPHERE) return 194;
        if (fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM) return 224;
        if (fx == WeaponVisualEffectId.NULL_RIFT_FISSURE) return 204;
        if (fx == WeaponVisualEffectId.HORIZON_GATE) return 214;
        if (fx == WeaponVisualEffectId.CHAIN_COLLAPSE) return 234;
        if (fx == WeaponVisualEffectId.FEIGENBAUM_CASCADE) return 204;
        if (fx == WeaponVisualEffectId.SANDPILE_CRITICAL) return 234;
        return 62;
    }
    /**
     * Offers each DeepElement enum name in lower case for the elements and subtle family
     * arguments.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_FAMILIES =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(DeepElement.values()).map(e -> e.name().toLowerCase(Locale.ROOT)).toList(),
                    builder);

    /** Vrai si l'enchantement du mod de ce chemin est enregistré. */
    private static boolean enchantmentExists(ServerPlayer player, String path) {
        // Any throwable, including a missing registry, counts as absent, so the family report
        // shows a shortfall instead of aborting the command.
        try {
            Registry<Enchantment> registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                    ResourceLocation.fromNamespaceAndPath("deep_lucky_block", path));
            // The key is always built in the deep_lucky_block namespace, so callers pass only the
            // path.
            return registry.get(key) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Gate read at registration for all three command roots. The property defaults to "1"; any
     * other value, not only 0, drops the level-2 requirement.
     */
    private static boolean opOnly() {
        return "1".equals(System.getProperty("dlb.cmdOp", "1"));
    }

    /** Suggestions de l'argument d'effet : les ids sur deux chiffres puis les noms snake_case. */
    private static final List<String> EFFECT_SUGGESTIONS = buildEffectSuggestions();

    /**
     * Two suggestions per effect: the id zero-padded to at least two digits (7 becomes "07"), then
     * the lower-case enum name. parseEffect accepts both, since Integer.parseInt reads "07" as 7.
     */
    private static List<String> buildEffectSuggestions() {
        List<String> out = new ArrayList<>(64);
        for (WeaponVisualEffectId fx : WeaponVisualEffectId.values()) {
            out.add(String.format(Locale.ROOT, "%02d", fx.id));
            out.add(fx.name().toLowerCase(Locale.ROOT));
        }
        return out;
    }
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_EFFECTS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(EFFECT_SUGGESTIONS, builder);

    /**
     * Only English spellings are suggested. parseKind also takes the French aliases and turns any
     * unknown word into impact.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_KINDS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(List.of("impact", "swing", "beam", "proj", "all"), builder);

    /**
     * Limited to what isolatedDemo accepts; any other word is rejected there rather than
     * defaulted.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_DEMO_KINDS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(List.of("impact", "swing", "slash"), builder);

    /**
     * Filled in the static block below from EFFECT_SUGGESTIONS. Static initialisers run in textual
     * order, so that block must stay after the EFFECT_SUGGESTIONS field or it would read null.
     */
    private static final List<String> DEMO_TARGET_SUGGESTIONS = new ArrayList<>();
    static {
        DEMO_TARGET_SUGGESTIONS.addAll(EFFECT_SUGGESTIONS);
        for (DeepElement element : DeepElement.values()) {
            DEMO_TARGET_SUGGESTIONS.add(element.name().toLowerCase(Locale.ROOT));
        }
        // Extra aliases: light and lumiere reach the LIGHT family, while seraph, astral and chrono
        // reach single effects in isolatedDemo.
        DEMO_TARGET_SUGGESTIONS.addAll(List.of("light", "lumiere", "seraph", "astral", "chrono"));
    }
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_DEMO_TARGETS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(DEMO_TARGET_SUGGESTIONS, builder);

    // =====================================================================
    //  Analyse des arguments
    // =====================================================================

    /** Résout un id numérique ou un nom ({@code supreme_prism_edge}). */
    private static WeaponVisualEffectId parseEffect(String raw) {
        // Null and blank input give null, which every caller turns into an unknown-effect failure.
        if (raw == null) return null;
        String k = raw.trim();
        if (k.isEmpty()) return null;
        try {
            // A numeric string is tried as an id first. A number with no matching id falls through
            // to the name loop, which then matches nothing.
            WeaponVisualEffectId byId = WeaponVisualEffectId.byId(Integer.parseInt(k));
            if (byId != null) return byId;
        } catch (NumberFormatException ignored) {
        }
        // Names match case-insensitively and with hyphens, so "supreme-prism-edge" resolves like
        // SUPREME_PRISM_EDGE.
        String upper = k.toUpperCase(Locale.ROOT).replace('-', '_');
        for (WeaponVisualEffectId fx : WeaponVisualEffectId.values()) {
            if (fx.name().equals(upper)) return fx;
        }
        return null;
    }

    /** kind : 0 = slash, 1 = impact, 2 = rayon, 3 = projectile, -1 = tous. */
    private static int parseKind(String raw) {
        // A missing argument and any unrecognised word both give impact (1). Only -1 is a
        // pseudo-kind, which play expands into all four kinds.
        if (raw == null) return 1;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "swing", "slash", "entaille" -> KIND_SWING;
            case "beam", "siphon", "rayon" -> 2;
            case "proj", "projectile", "arrow", "fleche" -> 3;
            case "all", "tous" -> -1;
            default -> 1; // impact par défaut
        };
    }

    /**
     * Reverse of parseKind, for messages only. 1 and every other value, including -1, fall to
     * "impact".
     */
    private static String kindLabel(int kind) {
        return switch (kind) {
            case KIND_SWING -> "swing";
            case 2 -> "beam";
            case 3 -> "proj";
            default -> "impact";
        };
    }

    // =====================================================================
    //  Enregistrement des commandes
    // =====================================================================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Optional trailing arguments are nested argument nodes, each with its own executes, so
        // every shorter form supplies its defaults in its lambda.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dlbvfx");
        // requires is set on the root literal, so the permission check covers every subcommand
        // beneath it.
        if (opOnly()) root.requires(src -> src.hasPermission(2));
        // Defaults in this tree: play uses KIND_SWING + 1, which is impact, at level 4; crit uses
        // GOLDEN_CRIT_STAR at level 4; give uses level 3; glow lasts 8 seconds; hit strikes once.
        // Brigadier rejects an integer outside the declared bounds, such as level 13, before any
        // handler runs.
        root.executes(DlbVfxCommand::help)
                .then(Commands.literal("help").executes(DlbVfxCommand::help))
                .then(Commands.literal("list").executes(DlbVfxCommand::list))

                // /dlbvfx play <effet> [impact|swing|beam|proj|all] [niveau] — joue DEVANT le joueur.
                .then(Commands.literal("play")
                        .then(Commands.argument("effect", StringArgumentType.word())
                                .suggests(SUGGEST_EFFECTS)
                                .executes(ctx -> play(ctx, KIND_SWING + 1, 4, true))
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests(SUGGEST_KINDS)
                                        .executes(ctx -> play(ctx, parseKind(StringArgumentType.getString(ctx, "kind")), 4, true))
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 12))
                                                .executes(ctx -> play(ctx,
                                                        parseKind(StringArgumentType.getString(ctx, "kind")),
                                                        IntegerArgumentType.getInteger(ctx, "level"), true))))))

                // /dlbvfx all [kind] — un passage sur tous les effets.
                .then(Commands.literal("all")
                        .executes(ctx -> startShow(ctx, 1, false))
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests(SUGGEST_KINDS)
                                .executes(ctx -> startShow(ctx, parseKind(StringArgumentType.getString(ctx, "kind")), false))))

                .then(Commands.literal("motions").executes(DlbVfxCommand::motions))
                // Contrôles spécialisés d'élément, déclinaisons, accents, démonstration isolée et tests critiques.
                .then(Commands.literal("elements").executes(DlbVfxCommand::families)
                        .then(Commands.argument("family", StringArgumentType.word()).suggests(SUGGEST_FAMILIES)
                                .executes(DlbVfxCommand::familyShow)))
                .then(Commands.literal("variants").executes(DlbVfxCommand::variantsDemo))
                .then(Commands.literal("subtle")
                        .executes(ctx -> subtleDemo(ctx, null, 0))
                        .then(Commands.argument("family", StringArgumentType.word()).suggests(SUGGEST_FAMILIES)
                                .executes(ctx -> subtleDemo(ctx, StringArgumentType.getString(ctx, "family"), 0))
                                .then(Commands.argument("index", IntegerArgumentType.integer(1, 110))
                                        .executes(ctx -> subtleDemo(ctx,
                                                StringArgumentType.getString(ctx, "family"),
                                                IntegerArgumentType.getInteger(ctx, "index"))))))

                // /dlbvfx demo : boucle au point fixe ; /dlbvfx demo <famille|effet> [impact|slash].
                .then(Commands.literal("demo")
                        .executes(DlbVfxCommand::toggleDemo)
                        .then(Commands.argument("target", StringArgumentType.word()).suggests(SUGGEST_DEMO_TARGETS)
                                .executes(ctx -> isolatedDemo(ctx,
                                        StringArgumentType.getString(ctx, "target"), "impact"))
                                .then(Commands.argument("kind", StringArgumentType.word()).suggests(SUGGEST_DEMO_KINDS)
                                        .executes(ctx -> isolatedDemo(ctx,
                                                StringArgumentType.getString(ctx, "target"),
                                                StringArgumentType.getString(ctx, "kind"))))))
                .then(Commands.literal("stop").executes(DlbVfxCommand::stopDemo))
                .then(Commands.literal("glow")
                        .executes(ctx -> glowDemo(ctx, 8))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 30))
                                .executes(ctx -> glowDemo(ctx, IntegerArgumentType.getInteger(ctx, "seconds")))))
                .then(Commands.literal("crit")
                        .executes(ctx -> crit(ctx, WeaponVisualEffectId.GOLDEN_CRIT_STAR, 4))
                        .then(Commands.argument("effect", StringArgumentType.word()).suggests(SUGGEST_EFFECTS)
                                .executes(ctx -> crit(ctx, parseEffect(StringArgumentType.getString(ctx, "effect")), 4))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 12))
                                        .executes(ctx -> crit(ctx, parseEffect(StringArgumentType.getString(ctx, "effect")),
                                                IntegerArgumentType.getInteger(ctx, "level"))))))

                // /dlbvfx hit [n] — vraies frappes (impact + crit réels) sur la cible d'entraînement.
                .then(Commands.literal("hit")
                        .executes(ctx -> hit(ctx, 1))
                        .then(Commands.argument("times", IntegerArgumentType.integer(1, 20))
                                .executes(ctx -> hit(ctx, IntegerArgumentType.getInteger(ctx, "times")))))

                .then(Commands.literal("dummy").executes(DlbVfxCommand::dummyToggle))

                // /dlbvfx give <effet> [niveau] — armes portant l'enchantement de cet effet.
                .then(Commands.literal("give")
                        .then(Commands.argument("effect", StringArgumentType.word()).suggests(SUGGEST_EFFECTS)
                                .executes(ctx -> give(ctx, parseEffect(StringArgumentType.getString(ctx, "effect")), 3))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 20))
                                        .executes(ctx -> give(ctx, parseEffect(StringArgumentType.getString(ctx, "effect")),
                                                IntegerArgumentType.getInteger(ctx, "level"))))))
                .then(Commands.literal("clear").executes(DlbVfxCommand::clear))
                // Diagnostic : état côté serveur des enchantements cosmétiques et des combos à ornement.
                .then(Commands.literal("cosmetics").executes(DlbVfxCommand::cosmetics));
        // The whole /dlbvfx tree is registered in one call once it is fully built.
        event.getDispatcher().register(root);

        LiteralArgumentBuilder<CommandSourceStack> dummyTest = Commands.literal("dummytest");
        if (opOnly()) dummyTest.requires(src -> src.hasPermission(2));
        // Takes no arguments; the session is driven entirely by tickDummyTests.
        dummyTest.executes(DlbVfxCommand::startDummyTest);
        event.getDispatcher().register(dummyTest);

        // /anim <famille> : épée de démonstration par famille d'animation.
        LiteralArgumentBuilder<CommandSourceStack> anim = Commands.literal("anim");
        if (opOnly()) anim.requires(src -> src.hasPermission(2));
        // One literal child per AnimFamily.ALL entry. The loop variable is a fresh
        // effectively-final value each iteration, so each lambda gives out its own family.
        for (String family : AnimFamily.ALL) {
            anim.then(Commands.literal(family).executes(ctx -> giveAnimationSword(ctx, family)));
        }
        // Bare /anim lists the families instead of giving a sword.
        anim.executes(DlbVfxCommand::listAnimationFamilies);
        event.getDispatcher().register(anim);
    }

    /**
     * Builds a comma-separated, colour-coded list of AnimFamily.ALL; the separator goes before
     * every name except the first.
     */
    private static int listAnimationFamilies(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        line(src, "§e/anim <famille>", "épée de démonstration en §fbois§7, glint de la couleur de l'élément, §f60 %§7 slash + §f40 %§7 grosses animations (dans l'ordre, en boucle)");
        StringBuilder names = new StringBuilder();
        for (String family : AnimFamily.ALL) {
            if (names.length() > 0) names.append("§7, ");
            names.append(AnimFamily.colorCode(family)).append(AnimFamily.displayName(family));
        }
        src.sendSuccess(() -> Component.literal("§b[/anim] §ffamilles disponibles : " + names
                + " §8(les anciens noms feu / vent / terre / gaia restent acceptés sur les épées existantes)"), false);
        return 1;
    }

    /**
     * Resolves the family through AnimFamily.canonical, falling back to "wood" when it returns
     * null. It then stores the family, a zero DlbAnimNext counter and a forced glint colour in the
     * stack's custom tag.
     */
    private static int giveAnimationSword(CommandContext<CommandSourceStack> ctx, String family) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        String resolved = AnimFamily.canonical(family);
        String canonical = resolved == null ? "wood" : resolved;

        ItemStack sword = new ItemStack(Items.WOODEN_SWORD);
        CompoundTag tag = DeepNbt.getOrCreateTag(sword);
        tag.putString("DlbAnimFamily", canonical);
        tag.putInt("DlbAnimNext", 0);
        // Glint forcé à la couleur de l'élément, alpha plein.
        tag.putInt("dlbGlintForce", 0xFF000000 | (AnimFamily.glintColor(canonical) & 0xFFFFFF));
        // The glint value keeps the low 24 bits of glintColor and forces the top byte to 0xFF, so
        // 0x12AB34CD becomes 0xFFAB34CD. The tag is written back through DeepNbt.commit only after
        // all three entries are set.
        DeepNbt.commit(sword, tag);
        // The vanilla glint override turns the shimmer on even though the sword carries no
        // enchantment.
        sword.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal(
                AnimFamily.colorCode(canonical) + "Animation " + AnimFamily.displayName(canonical) + " §8· §760 / 40"));
        // If the inventory is full, the sword is dropped at the player's feet rather than lost.
        if (!player.getInventory().add(sword)) player.drop(sword, false);

        ctx.getSource().sendSuccess(() -> Component.literal("§b[/anim " + canonical + "] §fÉpée en bois donnée (glint "
                + AnimFamily.colorCode(canonical) + AnimFamily.displayName(canonical)
                + "§f) : §e60% slash originel §f(un seul arc) + §e40% grosses animations§f, dans l’ordre et en boucle."), false);
        return 1;
    }

    // =====================================================================
    //  Actions
    // =====================================================================

    /** Les familles de mouvement et les effets qui les utilisent. */
    private static int motions(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§b§l22 familles de mouvement §7pour "
                + WeaponVisualEffectId.values().length + " effets"), false);
        // Groups effect labels by motion shape label. LinkedHashMap keeps the shapes in the order
        // their first effect appears in values().
        Map<String, List<String>> byShape = new LinkedHashMap<>();
        Set<String> signatures = new HashSet<>();
        int duplicates = 0;
        for (WeaponVisualEffectId fx : WeaponVisualEffectId.values()) {
            var prof = WeaponVfxMotion.of(fx);
            byShape.computeIfAbsent(WeaponVfxMotion.labelOf(prof.shape()),
                    k -> new ArrayList<>()).add("#" + fx.id + " " + fx.name());
            // Set.add returns false on a repeated signature, so three effects sharing one
            // signature count as 2 duplicates.
            if (!signatures.add(WeaponVfxMotion.signatureOf(fx))) duplicates++;
        }
        for (var e : byShape.entrySet()) {
            String names = String.join("§7, ", e.getValue());
            src.sendSuccess(() -> Component.literal("  §d" + e.getKey() + " §8(" + e.getValue().size()
                    + ") §7: §f" + names), false);
        }
        // Lambdas need effectively final locals, hence the copy of the running counter.
        int dupCount = duplicates;
        int total = WeaponVisualEffectId.values().length;
        src.sendSuccess(() -> Component.literal(dupCount == 0
                ? "§a✔ §7aucune signature partagée : les " + total + " animations ont un mouvement réellement différent."
                : "§c✖ §7" + dupCount + " animation(s) réutilisent une signature de mouvement."), false);
        return 1;
    }

    /** Legende riche : raccourcis de test + ce qui fait la beaute du moteur visuel. */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        // Every entry goes through line(); the text is fixed except the effect and element counts,
        // which are read from the enums.
        var src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§b§l/dlbvfx §7— test des "
                + WeaponVisualEffectId.values().length + " effets visuels d'armes"), false);
        line(src, "§e/dlbvfx list", "liste des effets + enchant à utiliser");
        line(src, "§e/dlbvfx play <effet> [impact|swing|beam|proj] [niveau]",
                "joue l'effet devant toi (aucune action requise)");
        line(src, "§e/dlbvfx all [kind]", "une chorégraphie par effet, au point fixe devant toi");
        line(src, "§e/dlbvfx demo",
                "une chorégraphie par effet en boucle, au point fixe (tu peux te déplacer)");
        line(src, "§e/dlbvfx demo <famille|effet> [impact|slash]",
                "isole une famille ou UN effet : light, seraph, astral, chrono, ID...");
        line(src, "§e/dlbvfx glow [secondes]",
                "teste uniquement le contour vanilla d'un ennemi, sans animation Astral/Seraph");
        line(src, "§e/dummytest",
                "dummy frontal : slash puis impact réel pour chaque effet, sans chevauchement");
        line(src, "§e/dlbvfx crit [effet] [niveau]",
                "force le chemin CRITIQUE (nécessite normalement un saut/sprint)");
        line(src, "§e/dlbvfx hit [nombre]",
                "vraies frappes sur la cible d'entraînement (impact + crit réels)");
        line(src, "§e/dlbvfx dummy", "invoque / retire la cible d'entraînement");
        line(src, "§e/dlbvfx give <effet> [niveau]",
                "donne les armes enchantées qui déclenchent cet effet");
        line(src, "§e/anim <famille>",
                "épée de démonstration en §fbois§7 (glint de l'élément) : familles "
                        + "§ffire water thunder wind earth metal light poison wood §7— §f60 %§7 slash + §f40 %§7 grosses animations");
        line(src, "§e/dlbvfx elements [famille]",
                "les §f" + DeepElement.values().length + " §7familles élémentaires (couleurs + effets)");
        line(src, "§e/dlbvfx variants", "défile les déclinaisons (de moins en moins de particules)");
        line(src, "§e/dlbvfx subtle [famille] [index]",
                "les §f110 §7accents discrets : §f60 §7élémentaires + §f50 §7échos des grosses animations");
        line(src, "§7Déclenchement",
                "§f5 % §7coup normal, §f76 % §7coup critique, §f10 % §7des déclenchements en grosse animation (§f+5 % §7dégâts)");
        line(src, "§7Arme multi-éléments",
                "§f6 % §7de chance de jouer en simultané une animation de §fchaque §7élément de l'arme");
        line(src, "§7Taille des animations",
                "§7les grosses animations se scalent sur le mob touché : §fminuscule §7(poulet) → §fénorme §7(ravager, dragon)");
        line(src, "§7Mouvements",
                "§f" + WeaponVisualEffectId.values().length + " §7trajectoires distinctes en §f22 §7familles (arc, spirale, mâchoire, dune, vortex...)");
        line(src, "§e/dlbvfx motions",
                "liste les §f22 §7familles de mouvement et les effets qui les utilisent");
        line(src, "§7Cubes 3D",
                "§7chaque pixel est un cube §fincliné sur les 3 axes§7, de §ftaille variable§7, d'§fopacité dégradée §7et de §fcouleur en dégradé continu §7(sombre → corps → lumière → pointe blanche)");
        line(src, "§7Sculptures",
                "§7les gros effets sont des §fsculptures voxel PLEINES§7 : masse d'eau qui se recourbe, cristaux, tornade, orbe cratérisé — et non des fils de cubes");
        line(src, "§7Hologrammes",
                "§7cages filaires, globes et disques §fÉPAIS §7en cubes : le fond est translucide, l'avant franc (parallaxe) — aucun plan face caméra");
        line(src, "§7Animations d'élément",
                "§7une grosse animation par élément : le §ffeu monte §7en langues, l'§feau gicle §7puis retombe en rides, le §fgive pousse puis se brise, la §ffoudre tombe §7et rampe, la §fterre se soulève, la §fmâchoire se referme§7, le §fvide implose§7, l'§fombre rampe §7puis se rétracte…");
        line(src, "§7Particules vanilla",
                "§f0 §7— §7halos, slashes, traînées et auras sont tous des §fmini-cubes 3D §7(Multi-Size Pixel-Art)");
        line(src, "§7Halo cosmétique",
                "§7couronne de pixels §fpermanente §7sur tout équipement enchanté (jamais une salve unique)");
        line(src, "§e/dlbvfx clear", "supprime les cibles d'entraînement");
        line(src, "§7Exemples : §f/dlbvfx play 29 §7puis §f/dlbvfx give 8 §7puis §f/dlbvfx hit 3", "");
        return 1;
    }

    /**
     * An empty description drops the separator, which the closing examples line relies on.
     */
    private static void line(CommandSourceStack src, String cmd, String desc) {
        src.sendSuccess(() -> Component.literal("  " + cmd + (desc.isEmpty() ? "" : " §8— §7" + desc)), false);
    }

    /** Liste lisible : id, nom, catégorie, élément, mouvement, enchant à détenir. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§b§l" + WeaponVisualEffectId.values().length
                + " effets visuels d'armes §7(§f/dlbvfx play <id>§7)"), false);
        for (WeaponVisualEffectId fx : WeaponVisualEffectId.values()) {
            // Weapon enchant keys are preferred. An effect without them shows its first gauntlet
            // key, and one with neither shows a dash.
            List<String> keys = WeaponVisualEffectId.enchantKeysFor(fx);
            if (keys.isEmpty()) keys = WeaponVisualEffectId.gauntletKeysFor(fx);
            String enchant = keys.isEmpty() ? "§8—" : "§8" + keys.get(0);
            String motionName = WeaponVfxMotion.labelOf(WeaponVfxMotion.of(fx).shape());
            // Nom propre affiché au joueur (le `fx.name()` snake_case reste l'ID technique de la commande).
            var properName = SkillNames.of(fx, TranslationFallback.isFrench());
            // Left-justified widths pad short fields; a longer value is printed whole and shifts
            // the rest of its row.
            String label = String.format(Locale.ROOT, "§f#%02d §e%-24s §b%-20s §7%-10s §d%-8s §8%-24s %s",
                    fx.id, properName, fx.name(), fx.category.name().toLowerCase(Locale.ROOT),
                    fx.element.displayName, motionName, enchant);
            src.sendSuccess(() -> Component.literal("  " + label), false);
        }
        src.sendSuccess(() -> Component.literal("§7Astuce : §f/dlbvfx all §7pour tout voir d'un coup, "
                + "§f/dlbvfx elements §7par famille, §f/dlbvfx variants §7pour les §f" + WeaponVfxVariant.COUNT
                + " §7déclinaisons, §f/dlbvfx subtle §7pour les §f110 §7accents discrets."), false);
        return 1;
    }

    /**
     * Throws Brigadier's standard error for non-player sources such as the console, so every
     * handler that calls it is player-only.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /** Le point sur lequel le joueur vise (~8 blocs) : entité → centre du corps, bloc → impact. */
    private static Vec3 aimPoint(ServerPlayer player) {
        // Ray of 8 blocks from the eyes, ignoring fluids. An entity hit gives a point 0.55 of the
        // way up its box, a block hit gives the exact hit position, and a miss gives a point 2.5
        // blocks ahead of the eyes.
        HitResult hit = player.pick(8.0, 0.0f, false);
        if (hit.getType() == HitResult.Type.ENTITY && hit instanceof EntityHitResult ehr) {
            Entity e = ehr.getEntity();
            // For example, a mob 1.95 high standing at y=64 gives y of about 65.07.
            return new Vec3(e.getX(), e.getY() + e.getBbHeight() * 0.55, e.getZ());
        }
        if (hit.getType() == HitResult.Type.BLOCK) {
            return hit.getLocation();
        }
        return player.getEyePosition().add(player.getLookAngle().scale(2.5));
    }

    /** Message dans la barre d'action (au-dessus de la hotbar). */
    private static void announce(ServerPlayer player, String text) {
        // The true flag sends the text to the action bar, so each announcement replaces the
        // previous one instead of filling chat.
        player.displayClientMessage(Component.literal(text), true);
    }

    // ----- play -----

    private static int play(CommandContext<CommandSourceStack> ctx, int kind, int level, boolean verbose)
            throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        WeaponVisualEffectId fx = parseEffect(StringArgumentType.getString(ctx, "effect"));
        if (fx == null) {
            ctx.getSource().sendFailure(Component.literal("§cEffet inconnu. Utilise /dlbvfx list ou un id 1.."
                    + WeaponVisualEffectId.values().length + "."));
            return 0;
        }
        ServerLevel sl = player.serverLevel();

        // Kind -1 plays impact, swing, beam and projectile in that order, 6 ticks apart, at delays
        // 0, 6, 12 and 18. The first plays now and the rest are scheduled at absolute ticks.
        if (kind == -1) {
            // "all" sur une seule cible : les 4 kinds décalés dans le temps, chacun à sa place.
            int i = 0;
            for (int k : new int[]{1, KIND_SWING, 2, 3}) {
                // Copy of the loop variable so each scheduled lambda keeps its own kind.
                int currentKind = k;
                int delay = i++ * 6;
                if (delay == 0) {
                    playOne(sl, player, fx, currentKind, level);
                } else {
                    TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + delay,
                            () -> playOne(sl, player, fx, currentKind, level));
                }
            }
        } else {
            playOne(sl, player, fx, kind, level);
        }

        // Every route in the command tree passes true, so the summary always reaches the action
        // bar.
        if (verbose) {
            String extra = kind == 3 ? " §7(flèche de démo tirée devant toi)" : "";
            // %02d pads ids below ten, as in #07.
            announce(player, "§b#%02d §f%s §7— %s §8niv.%d%s"
                    .formatted(fx.id, fx.name(), kindLabel(kind), level, extra));
        }
        return 1;
    }

    /** Une lecture : kind 0 = slash, 1 = impact au point visé, 2 = rayon, 3 = flèche de démo. */
    private static void playOne(ServerLevel sl, ServerPlayer player, WeaponVisualEffectId fx, int kind, int level) {
        // The origin is always the eye position. Each branch picks its own end point and returns;
        // only impact falls through to the end.
        Vec3 from = player.getEyePosition();
        if (kind == 3) {
            // projectile : une vraie flèche de démo ; son id est transmis à la place du point d'arrivée.
            Entity created = EntityType.ARROW.create(player.level());
            if (created instanceof Arrow arrow) {
                Vec3 look = player.getLookAngle();
                arrow.setOwner(player);
                arrow.setCritArrow(true);
                // The arrow starts one look-vector length ahead of the eyes and 0.15 lower, facing
                // the player's yaw and pitch.
                arrow.moveTo(from.x + look.x, from.y - 0.15, from.z + look.z, player.getYRot(), player.getXRot());
                // Speed 1.7 with zero inaccuracy, so the flight follows the look direction.
                arrow.shoot(look.x, look.y, look.z, 1.7f, 0.0f);
                // The effect is sent only after the arrow exists in the world. Its entity id goes
                // in the x component of the Vec3 in place of an end point, and a failed spawn
                // plays nothing.
                if (sl.addFreshEntity(arrow)) {
                    WeaponVfxServerListener.playDebug(player, fx, kind, level, from,
                            new Vec3(arrow.getId(), 0.0, 0.0));
                }
                return;
            }
            // pas de flèche : on dégrade en impact au point visé
            WeaponVfxServerListener.playDebug(player, fx, KIND_SWING + 1, level, from, aimPoint(player));
            return;
        }
        if (kind == KIND_SWING) {
            // The swing end point is 3.4 blocks along the look vector from the eyes.
            Vec3 dir = player.getLookAngle().scale(3.4);
            WeaponVfxServerListener.playDebug(player, fx, kind, level, from, from.add(dir));
            return;
        }
        if (kind == 2) {
            Vec3 to = aimPoint(player);
            // rayon : du point visé vers la poitrine du joueur
            Vec3 chest = new Vec3(player.getX(), player.getY() + player.getBbHeight() * 0.62, player.getZ());
            WeaponVfxServerListener.playDebug(player, fx, kind, level, to, chest);
            return;
        }
        Vec3 at = aimPoint(player);
        WeaponVfxServerListener.playDebug(player, fx, kind, level, from, at);
        // Only the impact branch also calls debugWindGameplay, at the same aim point.
        WeaponVfxServerListener.debugWindGameplay(player, fx, at);
    }

    // ----- demo -----

    /** Fige la direction de départ du joueur et un point fixe devant lui. */
    private static void captureDemoAnchor(DemoState state, ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves a tiny horizontal part. A squared length under
        // 0.0001 (length under 0.01) falls back to +Z so the anchor still has a direction.
        if (flat.lengthSqr() < 0.0001) flat = new Vec3(0.0, 0.0, 1.0);
        state.lookDirection = flat.normalize();
        // For example, a player at x=10 facing +X gets an anchor at x=13.25 with the same y.
        state.ringCenter = player.position().add(state.lookDirection.scale(3.25));
    }

    private static int startShow(CommandContext<CommandSourceStack> ctx, int kind, boolean loop)
            throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // One session per player: an active dummy test is dropped before the demo starts.
        DUMMY_TESTS.remove(player.getUUID());
        DemoState st = new DemoState();
        st.cursor = 0;
        st.cooldown = 2;
        // Single pass: the tick loop stops after ALL_IDS.length effects.
        st.remaining = ALL_IDS.length;
        st.loop = loop;
        // The all-kinds value has no use in a timed demo, so it becomes impact.
        st.kind = kind == -1 ? 1 : kind;
        captureDemoAnchor(st, player);
        // put replaces any demo already running for this player.
        DEMOS.put(player.getUUID(), st);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "§b[Démo VFX] §fune animation par ID, ancrée au point de départ §7— tu peux te déplacer librement; §f/dlbvfx stop §7pour arrêter."), false);
        return 1;
    }

    /** /dlbvfx demo : lance la boucle sur place, ou l'arrête si elle tourne déjà. */
    private static int toggleDemo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // A second /dlbvfx demo stops whatever demo the player has, including a pass started by
        // /dlbvfx all or an isolated demo.
        if (DEMOS.containsKey(player.getUUID())) {
            DEMOS.remove(player.getUUID());
            ctx.getSource().sendSuccess(() -> Component.literal("§7[Démo VFX] arrêtée."), false);
            return 1;
        }
        DUMMY_TESTS.remove(player.getUUID());
        DemoState st = new DemoState();
        st.cursor = 0;
        st.cooldown = 2;
        // Decremented once every 26 ticks, Integer.MAX_VALUE would last about 88 years, so the
        // loop ends only through stop, toggle, death or logout.
        st.remaining = Integer.MAX_VALUE;
        st.loop = true;
        st.kind = 1;
        captureDemoAnchor(st, player);
        DEMOS.put(player.getUUID(), st);
        ctx.getSource().sendSuccess(() -> Component.literal("§b[Démo VFX] §fboucle lancée au point de départ, "
                + "une animation par ID (" + WeaponVisualEffectId.values().length + " effets) §7— tu peux observer en "
                + "bougeant; §f/dlbvfx demo §7pour arrêter."), false);
        return 1;
    }

    /** Isole une famille ou un effet exact et répète l'animation sur place pour l'observer aussi sous tous les angles. */
    private static int isolatedDemo(CommandContext<CommandSourceStack> ctx, String rawTarget, String rawKind)
            throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // Lower case with hyphens turned into underscores; toLowerCase keeps accents, so aliases
        // such as lumière and métal still match.
        String target = rawTarget.toLowerCase(Locale.ROOT).replace('-', '_');
        // Unlike parseKind, unknown kinds are rejected here; -999 is only a local marker for that
        // case.
        int kind = switch (rawKind.toLowerCase(Locale.ROOT)) {
            case "impact" -> 1;
            case "swing", "slash" -> KIND_SWING;
            default -> -999;
        };
        if (kind == -999) {
            ctx.getSource().sendFailure(Component.literal("§cType inconnu. Utilise §fimpact §cou §fslash§c."));
            return 0;
        }

        // The three nicknames map to single effects; otherwise parseEffect tries an id or an enum
        // name.
        WeaponVisualEffectId exact = switch (target) {
            case "seraph", "seraphin" -> WeaponVisualEffectId.SERAPH_SKY_PILLAR;
            case "astral", "lance" -> WeaponVisualEffectId.ASTRAL_STAR_LANCE;
            case "chrono", "horloge" -> WeaponVisualEffectId.CHRONO_ETERNAL_HALO;
            default -> parseEffect(target);
        };
        // Family aliases in English and French. Both lookups always run, and when both succeed the
        // exact effect wins.
        DeepElement family = switch (target) {
            case "light", "lumiere", "lumière" -> DeepElement.LIGHT;
            case "shadow", "ombre" -> DeepElement.SHADOW;
            case "fire", "feu" -> DeepElement.FIRE;
            case "wood", "bois" -> DeepElement.WOOD;
            case "water", "eau" -> DeepElement.WATER;
            case "poison" -> DeepElement.POISON;
            case "earth", "terre" -> DeepElement.EARTH;
            case "thunder", "foudre", "lightning", "eclair", "éclair" -> DeepElement.THUNDER;
            case "metal", "métal" -> DeepElement.METAL;
            case "blood", "sang" -> DeepElement.BLOOD;
            case "void", "vide" -> DeepElement.VOID;
            case "chaos" -> DeepElement.CHAOS;
            default -> null;
        };
        if (exact == null && family == null) {
            ctx.getSource().sendFailure(Component.literal("§cFamille ou effet inconnu. Exemples : "
                    + "§f/dlbvfx demo light§c, §f/dlbvfx demo astral§c, §f/dlbvfx demo 25 slash§c."));
            return 0;
        }

        List<Integer> selected = new ArrayList<>();
        String label;
        if (exact != null) {
            selected.add(exact.id);
            label = "#" + exact.id + " " + exact.name();
        } else {
            label = family.displayName;
            // Family members are taken from ALL_IDS, so they play in the same priority order as
            // the full demo; ids that byId cannot resolve are skipped.
            for (int effectId : ALL_IDS) {
                WeaponVisualEffectId fx = WeaponVisualEffectId.byId(effectId);
                if (fx != null && fx.element == family) selected.add(effectId);
            }
        }
        // Reached when no effect in the catalogue belongs to the chosen family.
        if (selected.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§cAucun effet dans cette famille."));
            return 0;
        }

        DUMMY_TESTS.remove(player.getUUID());
        DemoState st = new DemoState();
        st.cursor = 0;
        st.cooldown = 2;
        st.remaining = Integer.MAX_VALUE;
        st.loop = true;
        st.kind = kind;
        // Mode 3 makes the tick loop draw from isolatedIds and use isolatedEffectTicks as the
        // pause.
        st.mode = 3;
        st.isolatedIds = selected.stream().mapToInt(Integer::intValue).toArray();
        st.isolatedLabel = label;
        captureDemoAnchor(st, player);
        DEMOS.put(player.getUUID(), st);

        final int count = selected.size();
        final String shownKind = kind == KIND_SWING ? "SLASH" : "IMPACT";
        ctx.getSource().sendSuccess(() -> Component.literal("§b[Démo isolée] §f" + st.isolatedLabel
                + " §8· §f" + shownKind + (count == 1
                ? " §7— répétition d'un seul effet"
                : " §7— " + count + " effets, un à la fois")
                + ". §e/dlbvfx stop §7pour arrêter."), false);
        return 1;
    }

    /** Durée donnée à chaque effet isolé avant le suivant. */
    private static int isolatedEffectTicks(WeaponVisualEffectId fx, int kind) {
        // Slashes use a flat 22 ticks. Impacts use the per-effect length plus 8 ticks, so
        // MJOLNIR_HAMMERFALL holds 258 ticks (12.9 s) and an unlisted effect 30 ticks (1.5 s).
        if (kind == KIND_SWING) return 22;
        int duration = switch (fx) {
            case ZEPHYR_WIND_LANCE -> 80;
            case TEMPEST_EYE -> 120;
            case THORN_MAW_ROOT, VERDANT_SAP_BLOOM -> 96;
            case WILDWOOD_AWAKENING -> 104;
            case MOLTEN_FIRE_WAVE -> 92;
            case SOUL_FIRE_CRESCENT -> 112;
            case BRIMSTONE_METEOR, PLAGUE_NOVA -> 128;
            case SEISMIC_TECTONIC -> 112;
            case TITAN_GRASP, SANDSTORM_DUNE -> 140;
            case WARLORD_RALLY_SIGIL -> 120;
            case CHAIN_VOLT_ARC -> 130;
            case MJOLNIR_HAMMERFALL -> 250;
            case STORMCALL_JUDGMENT -> 170;
            case RAZOR_GLEAM -> 48;
            case SERAPH_SKY_PILLAR -> 30;
            case ASTRAL_STAR_LANCE -> 80;
            case CHRONO_ETERNAL_HALO -> 100;
            case SUPREME_PRISM_EDGE -> 84;
            case ANNIHILATING_ARC -> 96;
            case VENOM_BRIAR_FANG -> 112;
            case MIASMA_SHROUD -> 120;
            default -> 22;
        };
        return duration + 8;
    }

    /** Teste uniquement le contour vanilla devant le joueur, sans signature Astral/Seraph. */
    private static int glowDemo(CommandContext<CommandSourceStack> ctx, int seconds) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // Both session kinds are stopped first, so nothing plays over the outline.
        DEMOS.remove(player.getUUID());
        DUMMY_TESTS.remove(player.getUUID());
        LivingEntity target = ensureDummy(player);
        if (target == null) {
            ctx.getSource().sendFailure(Component.literal("§cImpossible de créer la cible d'entraînement."));
            return 0;
        }
        // Seconds become ticks, so 8 s gives 160. Amplifier 0, not ambient, particles hidden, icon
        // shown.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, seconds * 20, 0, false, false, true));
        ctx.getSource().sendSuccess(() -> Component.literal("§b[Glow isolé] §fContour vanilla pendant "
                + seconds + " s sur la cible. §7Aucun paquet Astral/Seraph n'est joué : ce test vérifie uniquement le outline de l'entité."), false);
        return 1;
    }

    private static int stopDemo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        boolean removed = DEMOS.remove(player.getUUID()) != null;
        // The non-short-circuit |= makes both removals run; the result is true when either map
        // held a session.
        removed |= DUMMY_TESTS.remove(player.getUUID()) != null;
        final boolean stopped = removed;
        ctx.getSource().sendSuccess(() -> Component.literal(
                stopped ? "§7[Démo VFX] arrêtée." : "§7[Démo VFX] aucune démo en cours."), false);
        // Returns 0 when nothing was running.
        return stopped ? 1 : 0;
    }

    /** Place la cible devant le joueur puis enchaîne, pour chaque effet, un slash et un impact. */
    private static int startDummyTest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // The target is fetched or spawned before any session is touched, so a failed spawn leaves
        // running sessions in place.
        LivingEntity dummy = ensureDummy(player);
        if (dummy == null) {
            ctx.getSource().sendFailure(Component.literal("§cImpossible de créer la cible d'entraînement."));
            return 0;
        }
        DEMOS.remove(player.getUUID());
        DUMMY_TESTS.remove(player.getUUID());
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() < 0.0001) flat = new Vec3(0.0, 0.0, 1.0);
        flat = flat.normalize();
        double dist = 2.5;
        // If a block lies within 3.2 blocks of the eyes, the target stands 0.9 short of it but at
        // least 1 block away. A wall at 2.0 gives 1.1.
        HitResult ahead = player.pick(3.2, 0.0f, false);
        if (ahead.getType() == HitResult.Type.BLOCK) {
            dist = Math.max(1.0, Math.sqrt(ahead.getLocation().distanceToSqr(player.getEyePosition())) - 0.9);
        }
        // La cible réutilisée peut être n'importe où alentour : on la recale droit devant le joueur.
        dummy.moveTo(player.getX() + flat.x * dist, player.getY(), player.getZ() + flat.z * dist,
                player.getYRot() + 180.0f, 0.0f);
        // Cleared so the moved target keeps no leftover motion or fall distance.
        dummy.setDeltaMovement(Vec3.ZERO);
        dummy.fallDistance = 0.0f;
        if (dummy instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setTarget(null);
        }
        DummyTestState state = new DummyTestState();
        state.dummy = dummy;
        // The origin is frozen here for the whole session; only targetCenter is refreshed each
        // tick.
        state.attackerOrigin = player.position().add(0.0, player.getBbHeight() * 0.62, 0.0);
        state.targetCenter = dummy.position().add(0.0, dummy.getBbHeight() * 0.5, 0.0);
        // Échelle calculée UNE fois pour toute la session.
        state.impactScale = WeaponVfxServerListener.debugBigMeleeScale(dummy);
        // put replaces any earlier test for this player, keeping one session each.
        DUMMY_TESTS.put(player.getUUID(), state);
        final float shownScale = state.impactScale;
        ctx.getSource().sendSuccess(() -> Component.literal("§b[DummyTest] §f" + ALL_IDS.length
                + " IDs §7— slash puis impact, un seul à la fois. Échelle d'impact §f×"
                + String.format(Locale.ROOT, "%.2f", shownScale) + "§7. §e/dlbvfx stop §7pour arrêter."), false);
        return 1;
    }

    private static void tickDummyTests(ServerTickEvent.Post event) {
        // Cheap exit on the common tick with no test running.
        if (DUMMY_TESTS.isEmpty()) return;
        Iterator<Map.Entry<UUID, DummyTestState>> it = DUMMY_TESTS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            DummyTestState st = entry.getValue();
            // The session ends when the player is offline, the target died or was removed, or the
            // two are in different dimensions. The notice is shown only if the player is still
            // online.
            if (player == null || st.dummy == null || !st.dummy.isAlive() || st.dummy.isRemoved()
                    || st.dummy.level() != player.level()) {
                it.remove();
                if (player != null) player.displayClientMessage(
                        Component.literal("§7[DummyTest] interrompu : cible absente."), true);
                continue;
            }
            st.targetCenter = st.dummy.position().add(0.0, st.dummy.getBbHeight() * 0.5, 0.0);
            WeaponVisualEffectId fx = WeaponVisualEffectId.byId(ALL_IDS[st.cursor]);
            // An id that byId cannot resolve ends the session without a message.
            if (fx == null) {
                it.remove();
                continue;
            }

            // Slash at tick 0 with level 6 and scale 1; impact at DUMMY_IMPACT_TICK with the
            // stored session scale.
            if (st.tick == 0) {
                WeaponVfxServerListener.playDebug(player, fx, KIND_SWING, 6,
                        st.attackerOrigin, st.targetCenter, 1.0f);
                announce(player, "§b[DummyTest] §f#" + fx.id + " " + fx.name()
                        + " §7· SLASH §8· " + (st.cursor + 1) + "/" + ALL_IDS.length);
            } else if (st.tick == DUMMY_IMPACT_TICK) {
                WeaponVfxServerListener.playDebug(player, fx, 1, 6,
                        st.attackerOrigin, st.targetCenter, st.impactScale);
                announce(player, "§b[DummyTest] §f#" + fx.id + " " + fx.name()
                        + " §7· IMPACT ×" + String.format(Locale.ROOT, "%.2f", st.impactScale));
            }

            // The counter rises after the checks, so with the default slot the checks see 0 to 61
            // and the switch happens when it reaches 62.
            st.tick++;
            if (st.tick >= dummyNextEffectTick(fx)) {
                st.tick = 0;
                st.cursor++;
                // After the last id the entry is removed through the iterator, which
                // ConcurrentHashMap allows during iteration; the summary goes to chat, not the
                // action bar.
                if (st.cursor >= ALL_IDS.length) {
                    it.remove();
                    player.displayClientMessage(
                            Component.literal("§a[DummyTest] terminé §7— " + ALL_IDS.length
                                    + " slashes et " + ALL_IDS.length + " impacts, sans doublon d'échelle."), false);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every server tick: dummy tests advance first, then demos.
        tickDummyTests(event);
        if (DEMOS.isEmpty()) return;
        Iterator<Map.Entry<UUID, DemoState>> it = DEMOS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // Logged-out or dead players lose their demo at once.
            if (player == null || !player.isAlive()) {
                it.remove();
                continue;
            }
            DemoState st = entry.getValue();
            // Pre-decrement: a cooldown of 26 plays the next effect 26 ticks after the current
            // one.
            if (--st.cooldown > 0) continue;
            // remaining is checked only when a cooldown expires, so the end message arrives one
            // pause after the last effect.
            if (st.remaining <= 0) {
                it.remove();
                player.displayClientMessage(Component.literal("§7[Démo VFX] terminé."), true);
                continue;
            }
            // A play is counted even if its id then fails to resolve.
            st.remaining--;

            int itemIndex = st.cursor;
            String densLabel = "";
            WeaponVisualEffectId fx;
            // Mode 2 walks the variant catalogue by index, mode 3 the isolated list, and modes 0
            // and 1 ALL_IDS; the modulo lets the endless demos wrap.
            if (st.mode == 2) {
                // déclinaison pleine OU allégée, dans l'ordre du catalogue
                WeaponVfxVariant.Entry variant = WeaponVfxVariant.get(itemIndex % WeaponVfxVariant.COUNT);
                fx = variant.effect();
                // A density of 0.35 prints as 35%.
                densLabel = String.format(Locale.ROOT, " §8· §7densité §f%.0f%%", variant.density() * 100.0f);
            } else if (st.mode == 3) {
                fx = WeaponVisualEffectId.byId(st.isolatedIds[itemIndex % st.isolatedIds.length]);
            } else {
                fx = WeaponVisualEffectId.byId(ALL_IDS[itemIndex % ALL_IDS.length]);
            }
            // The cursor advances before the null check, so an unresolved id is skipped and the
            // next one is tried two ticks later.
            st.cursor++;
            if (fx == null) {
                st.cooldown = 2;
                continue;
            }
            // Une animation isolée possède une durée minimale de visionnage; les autres modes gardent le
            // rythme de 26 ticks (1,3 s).
            st.cooldown = st.mode == 3 ? isolatedEffectTicks(fx, st.kind) : 26;

            // Toujours sur place, directement devant la direction capturée au démarrage.
            Vec3 from = st.ringCenter.add(0.0, 1.0, 0.0);
            Vec3 to = from.add(st.lookDirection.scale(2.0));
            // Kind 3 is played as impact here, because the demo passes fixed points and spawns no
            // arrow. Level is 6 and scale 1.
            WeaponVfxServerListener.playDebug(player, fx, st.kind == 3 ? 1 : st.kind, 6, from, to, 1.0f);
            String extra = densLabel;
            announce(player, "§b#%02d §f%s §8(%s · %s)"
                    .formatted(fx.id, fx.name(), fx.element.displayName,
                            fx.category.name().toLowerCase(Locale.ROOT)) + extra);
        }
    }

    /** Bilan des familles élémentaires, puis défilement de tous les effets sur place. */
    private static int families(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var src = ctx.getSource();
        ServerPlayer player = requirePlayer(ctx);
        src.sendSuccess(() -> Component.literal("§b§lFamilles élémentaires §7(Wu Xing étendu)"), false);
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "§7Recomptage : §f%d familles §8· §7minimum §f%d enchantements §7dont §f%d à distance §7et §f%d animations §7par famille.",
                DeepElement.values().length, 5, 1, 3)), false);
        for (DeepElement el : DeepElement.values()) {
            List<WeaponVisualEffectId> anims = WeaponVisualEffectId.animationsOf(el);
            List<String> ench = ElementalCatalog.enchantmentsOf(el);
            int present = 0;
            // Counts how many of the element's listed paths are registered as enchantments in
            // deep_lucky_block.
            for (String path : ench) if (enchantmentExists(player, path)) present++;
            final int animCount = anims.size();
            final int enchPresent = present;
            final int enchTotal = ench.size();
            // The check mark needs at least 5 registered enchantments and 3 animations; the ranged
            // count is displayed but not part of the test.
            boolean ok = enchPresent >= 5 && animCount >= 3;
            final int rangedCount = ElementalCatalog.rangedCount(el);
            String mark = ok ? "§a✔" : "§c✘";
            src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    "  %s §f%-8s §7%02d anim. §8· §7%d/%d ench. §8· §7%d à distance §8· §7#%06X / #%06X",
                    mark, el.displayName, animCount, enchPresent, enchTotal, rangedCount, el.primary, el.highlight)), false);
        }
        // The summary lines come from ElementalCatalog's own checks, independent of the per-line
        // marks above.
        List<DeepElement> missing = ElementalCatalog.incompleteElements();
        List<DeepElement> noRanged = ElementalCatalog.elementsWithoutRanged();
        src.sendSuccess(() -> Component.literal(missing.isEmpty()
                ? "§aToutes les familles sont complètes (5 enchantements, 1 à distance, 3 animations)."
                : "§cFamilles incomplètes : §f" + missing), false);
        if (!noRanged.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§cSans enchantement à distance : §f" + noRanged), false);
        }
        // Puis défilé : une famille après l'autre, dans l'ordre du catalogue, sur place.
        DemoState st = new DemoState();
        st.cursor = 0;
        st.cooldown = 2;
        // One pass over ALL_IDS. Mode 1 takes the same path as mode 0 in the tick loop, and
        // ALL_IDS is grouped by element, so families appear one after another.
        st.remaining = ALL_IDS.length;
        st.loop = true;
        st.kind = 1;
        st.mode = 1;
        captureDemoAnchor(st, player);
        DEMOS.put(player.getUUID(), st);
        src.sendSuccess(() -> Component.literal("§b[Familles] §fdéfilement en cours, une famille après l'autre §7— §f/dlbvfx stop §7pour arrêter."), false);
        return 1;
    }

    /**
     * Reuses isolatedDemo with impact, so the family word must be one of its aliases or an effect
     * id or name.
     */
    private static int familyShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return isolatedDemo(ctx, StringArgumentType.getString(ctx, "family"), "impact");
    }

    /** Déclenche un ou plusieurs accents discrets au point visé. */
    private static int subtleDemo(CommandContext<CommandSourceStack> ctx, String familyRaw, int indexArg)
            throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        ServerLevel sl = player.serverLevel();
        CommandSourceStack src = ctx.getSource();
        DeepElement wanted = null;
        // Matches the enum name or display name, ignoring case. An unmatched word leaves wanted
        // null, which selects all 110 accents rather than failing.
        if (familyRaw != null && !familyRaw.isBlank()) {
            String raw = familyRaw.toLowerCase(Locale.ROOT);
            for (DeepElement e : DeepElement.values()) {
                if (e.name().toLowerCase(Locale.ROOT).equals(raw)
                        || e.displayName.toLowerCase(Locale.ROOT).equals(raw)) { wanted = e; break; }
            }
        }
        List<Integer> pool = new ArrayList<>();
        // Accents are numbered 0 to 109 internally and shown one-based in the reply.
        for (int i = 0; i < 110; i++) {
            if (wanted == null || WeaponVfxSubtle.elementOf(i) == wanted) pool.add(i);
        }
        if (pool.isEmpty()) {
            src.sendFailure(Component.literal("§cAucun accent pour cette famille."));
            return 0;
        }
        // The index is one-based, and 0 (no argument) means the first. floorMod wraps larger
        // values, so with 10 accents index 13 picks pool entry 2.
        int index = indexArg <= 0 ? 1 : indexArg;
        int chosen = pool.get(Math.floorMod(index - 1, pool.size()));
        Vec3 to = aimPoint(player);
        Vec3 from = player.getEyePosition();
        WeaponVfxServerListener.playSubtleDebug(player, chosen, from, to);
        // quelques voisins dans les secondes suivantes pour sentir la famille, sans saturer
        int n = Math.min(4, pool.size());
        // Neighbours start right after the chosen entry and play 6, 12, 18 and 24 ticks later. In
        // a pool of 3, the third neighbour wraps onto the chosen accent and is skipped.
        for (int i = 0; i < n; i++) {
            int extra = pool.get(Math.floorMod(index + i, pool.size()));
            if (extra == chosen) continue;
            // The scheduled call reads the eye position and aim point when it runs, so followers
            // track where the player looks at that moment.
            TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 6 * (i + 1),
                    () -> WeaponVfxServerListener.playSubtleDebug(player, extra,
                            player.getEyePosition(), aimPoint(player)));
        }
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "§b%s §7— accent §f#%d §7(%s, %s)", WeaponVfxSubtle.nameOf(chosen), chosen + 1,
                WeaponVfxSubtle.elementOf(chosen).displayName, WeaponVfxSubtle.detailOf(chosen))), false);
        return 1;
    }

    /** Défilé des déclinaisons (densité décroissante). */
    private static int variantsDemo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var src = ctx.getSource();
        ServerPlayer player = requirePlayer(ctx);
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "§b§l" + WeaponVfxVariant.COUNT + " déclinaisons §7(une pleine par effet + 20 allégées, densité décroissante)")), false);
        for (DeepElement el : DeepElement.values()) {
            List<String> names = new ArrayList<>();
            for (WeaponVfxVariant.Entry e : WeaponVfxVariant.all()) {
                // Only lite entries are listed, grouped by their effect's element; elements
                // without any are left out.
                if (e.effect().element == el && e.lite()) {
                    // e.index() + 1 shows one-based numbers, and a density of 0.5 prints as 50%.
                    names.add(String.format(Locale.ROOT, "§f#%02d§8(§7%.0f%%§8)", e.index() + 1, e.density() * 100.0f));
                }
            }
            if (!names.isEmpty()) {
                String joined = String.join(" §8· ", names);
                String fam = el.displayName;
                src.sendSuccess(() -> Component.literal("  §d" + fam + " §8: " + joined), false);
            }
        }
        // Puis on fait défiler les déclinaisons (allégées + pleines) sur place.
        DemoState st = new DemoState();
        st.cursor = 0;
        st.cooldown = 2;
        // One pass through all COUNT entries, full and lite, in catalogue order through mode 2.
        st.remaining = WeaponVfxVariant.COUNT;
        st.loop = true;
        st.kind = 1;
        st.mode = 2;
        captureDemoAnchor(st, player);
        DEMOS.put(player.getUUID(), st);
        src.sendSuccess(() -> Component.literal("§b[Variantes] §fdéfilement des " + WeaponVfxVariant.COUNT
                + " déclinaisons §7— §f/dlbvfx stop §7pour arrêter."), false);
        return 1;
    }

    // ----- crit -----

    private static int crit(CommandContext<CommandSourceStack> ctx, WeaponVisualEffectId fx, int level)
            throws CommandSyntaxException {
        // The effect is checked before the player, so an unknown effect fails the same way from
        // any source.
        if (fx == null) {
            ctx.getSource().sendFailure(Component.literal("§cEffet inconnu (1.." + WeaponVisualEffectId.values().length + ")."));
            return 0;
        }
        ServerPlayer player = requirePlayer(ctx);
        LivingEntity target = ensureDummy(player);
        if (target == null) {
            ctx.getSource().sendFailure(Component.literal("§cImpossible de créer la cible d'entraînement."));
            return 0;
        }
        // Force le chemin critique sur la cible d'entraînement.
        WeaponVfxServerListener.notifyMeleeCrit(player, target, fx, level);
        // No damage is dealt; only the crit notification for the target is sent.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "§b[Crit] §f#%02d %s §7(niv.%d) sur la cible d'entraînement.".formatted(fx.id, fx.name(), level)), false);
        return 1;
    }

    // ----- hit -----

    private static int hit(CommandContext<CommandSourceStack> ctx, int times) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        LivingEntity dummy = ensureDummy(player);
        if (dummy == null) {
            ctx.getSource().sendFailure(Component.literal("§cImpossible de créer la cible d'entraînement."));
            return 0;
        }
        ServerLevel sl = player.serverLevel();

        // main vide : ce sont les gantelets du plastron qui sont testés
        if (player.getMainHandItem().isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§7Main vide : les gantelets de plastron (mains nues) sont testés. §f/dlbvfx give <id> §7pour une arme."), false);
        }

        // Strikes are 3 ticks apart, the first immediate, so 4 hits land at ticks 0, 3, 6 and 9. A
        // later strike is skipped if the target has died.
        for (int i = 0; i < times; i++) {
            int delay = i * 3;
            if (delay == 0) {
                strike(player, dummy);
            } else {
                TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + delay, () -> {
                    if (dummy.isAlive()) strike(player, dummy);
                });
            }
        }
        // The item name is read when the command runs, not when the scheduled strikes land.
        ctx.getSource().sendSuccess(() -> Component.literal("§b[Hit] §f" + times
                + " frappe(s) §7avec §f" + player.getMainHandItem().getHoverName().getString()
                + " §7sur la cible d'entraînement."), false);
        return 1;
    }

    /** Une vraie frappe du joueur sur la cible, dans l'état physique d'un coup critique. */
    private static void strike(ServerPlayer player, LivingEntity dummy) {
        // Saves fall distance, ground and sneak state, fakes an airborne, sneaking attacker for
        // one hurt call, then restores all three in finally even if hurt throws.
        ServerLevel sl = player.serverLevel();
        // On force BRIÈVEMENT l'état d'un coup en l'air le temps du coup, puis tout est restauré.
        float prevFall = player.fallDistance;
        boolean prevGround = player.onGround();
        boolean prevSneak = player.isShiftKeyDown();
        try {
            player.fallDistance = 1.0f;
            player.setOnGround(false);
            player.setShiftKeyDown(true);
            // Clearing invulnerableTime lets strikes 3 ticks apart all land instead of being
            // absorbed by the post-hit immunity window.
            dummy.invulnerableTime = 0;
            // 6 damage of the player-attack type; a target spawned by ensureDummy has 100000
            // health to absorb it.
            dummy.hurt(sl.damageSources().playerAttack(player), 6.0f);
        } finally {
            player.fallDistance = prevFall;
            player.setOnGround(prevGround);
            player.setShiftKeyDown(prevSneak);
        }
    }

    // ----- dummy / clear -----

    private static int dummyToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        // Toggle by presence: any tagged target in the 32-block box means all of them are removed;
        // otherwise one is spawned.
        List<LivingEntity> existing = findDummies(player, 32.0);
        if (!existing.isEmpty()) {
            for (LivingEntity le : existing) {
                // Each target leaves TrainingDummyTracker before it is discarded.
                TrainingDummyTracker.forget(le);
                le.discard();
            }
            ctx.getSource().sendSuccess(() -> Component.literal("§7[Cible] supprimée."), false);
            return 1;
        }
        LivingEntity dummy = ensureDummy(player);
        if (dummy == null) {
            ctx.getSource().sendFailure(Component.literal("§cImpossible de créer la cible d'entraînement."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("§b[Cible] §finvoquée devant toi — §f/dlbvfx hit §7pour frapper."), false);
        return 1;
    }

    /**
     * The search area is the player's box grown by the radius on every side, a cube rather than a
     * sphere, so its corners reach about 1.7 times the radius.
     */
    private static List<LivingEntity> findDummies(ServerPlayer player, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        if (!(player.level() instanceof ServerLevel sl)) return out;
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius))) {
            // A target is recognised only by the DUMMY_TAG flag in persistent data, whatever its
            // entity type.
            if (le.getPersistentData().getBoolean(DUMMY_TAG)) out.add(le);
        }
        return out;
    }

    /**
     * Renvoie la cible d'entraînement taggée la plus proche, ou en invoque une devant le joueur :
     * un villageois en paisible, sinon un Husk, sans IA et avec une vie énorme.
     */
    private static LivingEntity ensureDummy(ServerPlayer player) {
        ServerLevel sl = player.serverLevel();
        List<LivingEntity> existing = findDummies(player, 32.0);
        if (!existing.isEmpty()) {
            // Nearest first by squared distance; the other targets are left untouched.
            existing.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
            LivingEntity dummy = existing.get(0);
            // repart net : IA coupée, aucune cible, immobile
            dummy.setSilent(false);
            if (dummy instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setTarget(null);
            }
            dummy.setDeltaMovement(Vec3.ZERO);
            return dummy;
        }
        // Peaceful difficulty removes hostile mobs such as the Husk, so a villager is used there.
        boolean peaceful = sl.getDifficulty() == Difficulty.PEACEFUL;
        Mob mob;
        if (peaceful) {
            // monde paisible : un villageois
            mob = EntityType.VILLAGER.create(player.level());
        } else {
            // monde hostile : un Husk sans IA
            mob = EntityType.HUSK.create(player.level());
        }
        // null when the type cannot be created; callers report it as a failure.
        if (mob == null) return null;
        Vec3 look = player.getLookAngle();
        double dist = 2.5;
        // Same wall check as startDummyTest, but the offset uses the raw look vector. Looking 60°
        // down halves the horizontal part, so the target lands 1.25 blocks out instead of 2.5.
        HitResult ahead = player.pick(3.2, 0.0f, false);
        if (ahead.getType() == HitResult.Type.BLOCK) {
            dist = Math.max(1.0, Math.sqrt(ahead.getLocation().distanceToSqr(player.getEyePosition())) - 0.9);
        }
        double x = player.getX() + look.x * dist;
        double z = player.getZ() + look.z * dist;
        // Yaw plus 180 turns the target to face the player.
        mob.moveTo(x, player.getY(), z, player.getYRot() + 180.0f, 0.0f);
        mob.setNoAi(true);
        mob.setTarget(null);
        mob.setSilent(false); // le husk rugit quand tu le frappes
        // Persistence keeps the target from despawning when the player moves away.
        mob.setPersistenceRequired();
        mob.setCustomName(Component.literal("§bDLB §7· Cible VFX"));
        mob.setCustomNameVisible(true);
        mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // vie énorme : la cible encaisse toutes les frappes de test
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        // Max health is raised before setHealth, which clamps to the current maximum.
        if (hp != null) hp.setBaseValue(100000.0);
        mob.setHealth(100000.0f);
        // The flag is set before spawning, so findDummies sees the target from its first tick.
        mob.getPersistentData().putBoolean(DUMMY_TAG, true);
        if (peaceful) {
            mob.setInvulnerable(false);
            mob.setRemainingFireTicks(0);
        }
        // The target is registered with the tracker only after the spawn succeeds.
        if (!sl.addFreshEntity(mob)) return null;
        TrainingDummyTracker.track(mob);
        return mob;
    }

    // ----- cosmetics -----

    /**
     * {@code /dlbvfx cosmetics} — état côté SERVEUR de l'armure portée : provenance (butin du mod),
     * enchantements cosmétiques présents et combos à ornement actifs. Ne modifie rien.
     */
    private static int cosmetics(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = requirePlayer(ctx);
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§6§l[Cosmetiques] etat cote SERVEUR"), false);
        // Enchantment paths probed on each armour piece. Each is looked up with the
        // deep_lucky_block: prefix and listed with its level when above zero.
        String[] lus = {
                "king", "mystic_mind", "heart_resonance", "wing_toughness_armor", "dread_aura",
                "cloud_walker", "air_walk", "cloud_stride", "crash_landing", "meteor_stomp",
                "general", "aerodynamic", "wind_rider"
        };
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Empty slots get their own line, so all four armour slots always appear.
            ItemStack st = p.getItemBySlot(slot);
            if (st.isEmpty()) {
                src.sendSuccess(() -> Component.literal("  §8" + slot.getName() + " : vide"), false);
                continue;
            }
            boolean loot = DeepNbt.isModLoot(st);
            StringBuilder ench = new StringBuilder();
            for (String id : lus) {
                int lvl = UniversalEnchantmentHandler.getEnchantLvl(st, "deep_lucky_block:" + id);
                if (lvl > 0) ench.append(ench.length() == 0 ? "" : ", ").append(id).append(' ').append(lvl);
            }
            String ligne = "  §f" + slot.getName() + " §7" + st.getHoverName().getString()
                    + " §8| provenance " + (loot ? "§aOUI" : "§cNON")
                    + " §8| " + (ench.length() == 0 ? "§8aucun ench. cosmetique" : "§b" + ench);
            src.sendSuccess(() -> Component.literal(ligne), false);
        }
        // Les combos à ornement actifs pour ce porteur.
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(p);
        // idx and noms are parallel arrays and must keep the same length and order. Each label's
        // number is its mask index plus one, so 109 is shown as 110.
        int[] idx = {109, 96, 97, 100, 105, 61};
        String[] noms = {"110 Avatar", "097 Eternelle", "098 Dieu-Lame", "101 Archange",
                "106 Seigneur de Guerre", "062 Peste"};
        StringBuilder actifs = new StringBuilder();
        for (int i = 0; i < idx.length; i++) {
            if (mask.has(idx[i])) {
                actifs.append(actifs.length() == 0 ? "" : ", ").append(noms[i]);
            }
        }
        String ligneCombo = "  §fcombos a ornement : "
                + (actifs.length() == 0 ? "§8aucun" : "§a" + actifs);
        src.sendSuccess(() -> Component.literal(ligneCombo), false);
        src.sendSuccess(() -> Component.literal(
                "§7Si « provenance NON » sur une piece lootee, la marque a ete perdue."), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = requirePlayer(ctx);
        int removed = 0;
        // Every loaded dimension is scanned with a 128-block box around the player's current
        // coordinates, applied to each dimension alike.
        for (ServerLevel sl : ctx.getSource().getServer().getAllLevels()) {
            for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(128.0))) {
                if (le.getPersistentData().getBoolean(DUMMY_TAG)) {
                    TrainingDummyTracker.forget(le);
                    le.discard();
                    removed++;
                }
            }
        }
        // Also ends both kinds of session for the player.
        DEMOS.remove(player.getUUID());
        DUMMY_TESTS.remove(player.getUUID());
        final int n = removed;
        ctx.getSource().sendSuccess(() -> Component.literal("§7[Cible] " + n + " cible(s) supprimée(s)."), false);
        return 1;
    }

    // ----- give -----

    /** Enchantement retenu pour un effet : clé, holder, et s'il s'agit d'un gantelet (plastron). */
    private record EnchantPick(String key, Holder<Enchantment> holder, boolean gauntlet) {}

    /**
     * Returns the first weapon key that resolves to a registered holder. Gauntlet keys are tried
     * only when none does, and null means neither list produced one.
     */
    private static EnchantPick resolveEnchant(ServerPlayer player, WeaponVisualEffectId fx) {
        RegistryAccess access = player.serverLevel().registryAccess();
        for (String key : WeaponVisualEffectId.enchantKeysFor(fx)) {
            Enchantment ench = DeepEnchant.byId(access, key);
            Holder<Enchantment> holder = ench == null ? null : DeepEnchant.holder(access, ench);
            if (holder != null) {
                return new EnchantPick(key, holder, false);
            }
        }
        // Sans enchantement d'arme, on se rabat sur les enchantements de gantelet (portés par le plastron).
        for (String key : WeaponVisualEffectId.gauntletKeysFor(fx)) {
            Enchantment ench = DeepEnchant.byId(access, key);
            Holder<Enchantment> holder = ench == null ? null : DeepEnchant.holder(access, ench);
            if (holder != null) {
                return new EnchantPick(key, holder, true);
            }
        }
        return null;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, WeaponVisualEffectId fx, int level)
            throws CommandSyntaxException {
        if (fx == null) {
            ctx.getSource().sendFailure(Component.literal("§cEffet inconnu (1.." + WeaponVisualEffectId.values().length + ")."));
            return 0;
        }
        ServerPlayer player = requirePlayer(ctx);
        EnchantPick pick = resolveEnchant(player, fx);
        if (pick == null) {
            ctx.getSource().sendFailure(Component.literal("§cAucun enchantement enregistré pour l'effet #"
                    + fx.id + " (" + fx.name() + ")."));
            return 0;
        }

        // Plastron pour un gantelet, arc + arbalète pour un effet à distance, sinon épée + trident.
        List<ItemStack> gifts = new ArrayList<>(3);
        // Each gift carries the same enchantment and level; only the item choice depends on the
        // pick and the effect category.
        if (pick.gauntlet()) {
            gifts.add(enchanted(Items.NETHERITE_CHESTPLATE, pick.holder(), level));
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§7Gantelet : équipe le plastron et frappe §fmains nues§7."), false);
        } else if (fx.category == WeaponVisualEffectId.Category.RANGED) {
            gifts.add(enchanted(Items.BOW, pick.holder(), level));
            gifts.add(enchanted(Items.CROSSBOW, pick.holder(), level));
        } else {
            gifts.add(enchanted(Items.NETHERITE_SWORD, pick.holder(), level));
            gifts.add(enchanted(Items.TRIDENT, pick.holder(), level));
        }
        // A stack that does not fit is dropped at the player's feet.
        for (ItemStack stack : gifts) {
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }

        // Strips the namespace for display, so "ns:foo_bar" becomes "foo bar".
        String keyPath = pick.key().indexOf(':') >= 0
                ? pick.key().substring(pick.key().indexOf(':') + 1) : pick.key();
        String enchantName = keyPath.replace('_', ' ');
        // Trigger hint chosen by effect; the default points to a plain hit or play with the id.
        String recipe = switch (fx) {
            case WARLORD_RALLY_SIGIL -> "clic droit avec l'arme en main";
            case MJOLNIR_HAMMERFALL, GOLDEN_CRIT_STAR, FOCUSED_BULLSEYE ->
                    "frapper en crit (saute + frappe chargée, ou /dlbvfx hit)";
            case ASTRAL_STAR_LANCE, VOID_WARP_SPHERE, DRAGON_CHAOS_PRISM ->
                    "tirer à l'arc / arbalète, ou /dlbvfx play " + fx.id + " proj";
            default -> "frapper une cible, ou /dlbvfx play " + fx.id;
        };
        ctx.getSource().sendSuccess(() -> Component.literal("§aDonné §f" + gifts.size() + " objet(s) §7avec §f"
                + enchantName + " " + level + " §8(" + pick.key() + ")"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("§7Déclenchement : §f" + recipe), false);
        return 1;
    }

    /** Objet enchanté FORCÉ (pas de table) — purement pour tester : marqué comme butin du mod. */
    private static ItemStack enchanted(Item item, Holder<Enchantment> holder, int level) {
        ItemStack stack = new ItemStack(item);
        // Levels below 1 are raised to 1; the command bounds already keep the level between 1 and
        // 20.
        DeepEnchant.setLevel(stack, holder, Math.max(1, level));
        DeepNbt.markLuckyBlockOrigin(stack);
        // Si l'enchantement correspond à une compétence signature, l'arme la reçoit directement.
        ResourceLocation cle = DeepEnchant.getKeySafe(holder.value());
        // A signature is granted only when the stack can cast signatures and its enchantment path
        // equals one of the signature paths; the loop stops at the first match.
        if (cle != null && WeaponSkill.canCastSignature(stack)) {
            for (String signature : WeaponSkill.signaturePaths()) {
                if (signature.equals(cle.getPath())) {
                    WeaponSkill.markGranted(stack, signature);
                    break;
                }
            }
        }
        return stack;
    }
}
