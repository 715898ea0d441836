package dalleto.procedures;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dalleto.Rarity;
import dalleto.enchantments.DeepElement;
import dalleto.enchantments.ElementalCatalog;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Objets lucky et rangs ({@link Rarity}, du plus courant au plus rare) : tirage d'un rang selon le
 * luck (-100..100), probabilités par rang, simulation de roue et objets lucky d'un rang donné.
 *
 * L'arbre ne donne ni les poids ni le décalage par le luck ; choix simple : à luck 0 chaque rang
 * pèse moitié moins que le précédent (64, 32, 16, 8, 4, 2, 1), et le luck multiplie le poids du
 * rang i par 2^(i × luck / 100) : à +100 tous les rangs sont à égalité, à -100 chacun pèse le quart
 * du précédent.
 */
public final class GenerateLuckyItemProcedure {
    private static final Rarity[] RANKS = Rarity.values();

    private GenerateLuckyItemProcedure() {}

    /** Part de chaque rang (somme 1) au luck donné. */
    public static double[] probabilities(int luck) {
        double[] p = new double[RANKS.length];
        double total = 0;
        for (int i = 0; i < p.length; i++) {
            p[i] = Math.pow(2, (RANKS.length - 1 - i) + i * luck / 100.0);
            total += p[i];
        }
        for (int i = 0; i < p.length; i++) p[i] /= total;
        return p;
    }

    public static Rarity drawRank(RandomSource random, int luck) {
        double[] p = probabilities(luck);
        double r = random.nextDouble();
        for (int i = 0; i < p.length - 1; i++) {
            r -= p[i];
            if (r < 0) return RANKS[i];
        }
        return RANKS[RANKS.length - 1];
    }

    /**
     * Objet lucky du rang : un type du catalogue élémentaire tiré au hasard (parmi ceux qui ont des
     * enchantements), son objet, 1 + rang/2 enchantements de ce type au niveau 1 + rang/2 (borné
     * par le niveau max), un nom à la couleur du rang, et la marque lucky block. Choix simple : un
     * objet par type, l'arbre ne dit rien de plus.
     */
    public static ItemStack createLuckyItem(Rarity rank, RandomSource random) {
        List<ElementalCatalog.Kind> kinds = new ArrayList<>();
        for (DeepElement el : ElementalCatalog.elements()) {
            for (ElementalCatalog.Entry entry : ElementalCatalog.entriesOf(el)) {
                if (!kinds.contains(entry.kind())) kinds.add(entry.kind());
            }
        }
        ElementalCatalog.Kind kind = kinds.get(random.nextInt(kinds.size()));
        List<String> pool = new ArrayList<>();
        for (DeepElement el : ElementalCatalog.elements()) {
            for (ElementalCatalog.Entry entry : ElementalCatalog.entriesOf(el)) {
                if (entry.kind() == kind) pool.add(entry.path());
            }
        }
        Collections.shuffle(pool, new Random(random.nextLong()));
        ItemStack stack = new ItemStack(itemOf(kind));
        int level = 1 + rank.ordinal() / 2;
        for (String path : pool.subList(0, Math.min(pool.size(), level))) {
            Enchantment ench = DeepEnchant.byId("deep_lucky_block:" + path);
            if (ench != null) DeepEnchant.setLevel(stack, ench, Math.max(1, Math.min(level, ench.getMaxLevel())));
        }
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(rank.color + rank.nameFr + " · " + kind.label));
        DeepNbt.markLuckyBlockOrigin(stack);
        return stack;
    }

    private static Item itemOf(ElementalCatalog.Kind kind) {
        return switch (kind) {
            case MELEE -> Items.DIAMOND_SWORD;
            case BOW -> Items.BOW;
            case TRIDENT -> Items.TRIDENT;
            case ARMOR -> Items.DIAMOND_CHESTPLATE;
            case TOOL -> Items.DIAMOND_HOE;
        };
    }

    /** /dlb probs &lt;luck&gt; : une ligne par rang avec sa part. */
    public static int runProbsCommand(CommandSourceStack src, int luck) {
        double[] p = probabilities(luck);
        src.sendSuccess(() -> Component.literal("§e[DLB] Probabilités par rang à luck " + luck + " :"), false);
        for (int i = 0; i < p.length; i++) {
            String line = RANKS[i].color + RANKS[i].nameFr + " §7: §f" + percent(p[i]);
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /** /dlb w &lt;luck&gt; &lt;count&gt; : count tirages, le compte de chaque rang. */
    public static int runWheelCommand(CommandSourceStack src, int luck, int count) {
        int[] tally = new int[RANKS.length];
        for (int i = 0; i < count; i++) tally[drawRank(src.getLevel().random, luck).ordinal()]++;
        src.sendSuccess(() -> Component.literal("§e[DLB] Roue : " + count + " tirage(s) à luck " + luck + " :"), false);
        for (int i = 0; i < tally.length; i++) {
            String line = RANKS[i].color + RANKS[i].nameFr + " §7: §f" + tally[i]
                    + " §7(" + percent(tally[i] / (double) count) + ")";
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return count;
    }

    /** /dlb rank &lt;rang&gt; [count] : count objets lucky du rang pour le joueur. */
    public static int runDebugCommand(CommandSourceStack src, String rang, int count) throws CommandSyntaxException {
        Rarity rank = Arrays.stream(RANKS).filter(r -> r.name().equalsIgnoreCase(rang)).findFirst().orElse(null);
        if (rank == null) {
            src.sendFailure(Component.literal("§c[DLB] Rang inconnu : " + rang + ". Rangs : "
                    + String.join(", ", Arrays.stream(RANKS).map(Rarity::name).toList())));
            return 0;
        }
        ServerPlayer player = src.getPlayerOrException();
        DeepEnchant.rememberServerAccess(player.serverLevel().registryAccess());
        for (int i = 0; i < count; i++) {
            ItemStack stack = createLuckyItem(rank, src.getLevel().random);
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        src.sendSuccess(() -> Component.literal("§a[DLB] " + count + " objet(s) lucky de rang "
                + rank.color + rank.nameFr + "§a donné(s)."), false);
        return count;
    }

    private static String percent(double share) {
        return String.format(Locale.ROOT, "%.2f %%", share * 100);
    }
}
