/*
 * Registers /dlbskill, restricted to permission level 2, with a bare form and the subcommands
 * next, check and reset. The giveNext and reset handlers share the per-player CURSOR map. giveNext
 * advances the player's counter, wraps it over the current list of elements with signatures, and
 * picks a random signature path of that element. It then gives a named diamond sword carrying that
 * enchantment at level 3, marked as granted and as coming from a lucky block. reset deletes the
 * counter, so the next give starts again at the first element. check only reads the held stack
 * through WeaponSkill and its NBT tag and prints a report.
 */
package dalleto.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commande /dlbskill (op) : parcourt les éléments qui possèdent une signature
 * l'un après l'autre et donne au joueur l'objet de l'élément suivant, porteur
 * d'UNE compétence marquée comme accordée. L'objet est une épée diamant
 * enchantée au niveau 3, nommée d'après l'élément et la compétence.
 * Le curseur avance à chaque commande et boucle en fin de liste.
 *   /dlbskill check : diagnostic de l'objet en main
 *   /dlbskill reset : remet le curseur au premier élément
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class DlbSkillCommand {
    private DlbSkillCommand() {}

    /**
     * Counts giveNext calls per player UUID; a missing entry means the next give uses index 0.
     * ConcurrentHashMap makes the merge increment atomic.
     */
    private static final Map<UUID, Integer> CURSOR = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dlbskill");
        // The requirement is set on the root node, so it guards every subcommand attached below
        // it.
        root.requires(src -> src.hasPermission(2));
        // The bare command and "next" both run giveNext, so typing /dlbskill alone also advances
        // the cursor.
        root.executes(DlbSkillCommand::giveNext)
            .then(Commands.literal("next").executes(DlbSkillCommand::giveNext))
            .then(Commands.literal("check").executes(DlbSkillCommand::check))
            .then(Commands.literal("reset").executes(DlbSkillCommand::reset));
        event.getDispatcher().register(root);
    }

    /** Diagnostic de l'objet en main principale : compétences lues, retenue,
     *  signature lançable, état de recharge, halo, et réglage glint brut du tag. */
    private static int check(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayer();
        // A source without a player returns 0 with no message, unlike giveNext, which reports a
        // failure.
        if (player == null) return 0;
        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§cRien dans la main principale."));
            return 0;
        }
        // The current game time is the reference for both the charged check and the remaining
        // cooldown shown below.
        long now = player.serverLevel().getGameTime();
        boolean peutLancer = dalleto.enchantments.WeaponSkill.canCastSignature(held);
        java.util.List<dalleto.enchantments.WeaponSkill.Found> lues = dalleto.enchantments.WeaponSkill.scan(held);
        dalleto.enchantments.WeaponSkill.Entry gardee = dalleto.enchantments.WeaponSkill.retainedOn(held);
        dalleto.enchantments.WeaponSkill.Entry premier = dalleto.enchantments.WeaponSkill.firstOn(held);
        long pret = dalleto.enchantments.WeaponSkill.readyAt(held);
        boolean charge = dalleto.enchantments.WeaponSkill.isCharged(held, now);
        net.minecraft.nbt.CompoundTag tag = dalleto.util.DeepNbt.tag(held);
        String force = "dlbGlintForce", tier = "dlbGlintTier";
        // Only the low 24 bits are shown, as an RGB hex value; for example, a stored 0xFF00FF80
        // prints #00FF80. A missing tag or key prints "aucune".
        String couleur = tag != null && tag.contains(force)
                ? String.format("#%06X", tag.getInt(force) & 0xFFFFFF) : "aucune";
        // When the tier key is absent, the report prints the fixed label "4 (defaut)" instead of
        // reading a value.
        String palier = tag != null && tag.contains(tier)
                ? String.valueOf(tag.getInt(tier)) : "4 (defaut)";
        boolean halo = tag != null && tag.getBoolean("dlbSkillGlintOn");
        StringBuilder sb = new StringBuilder();
        sb.append("§b[/dlbskill check] §f").append(held.getHoverName().getString()).append('\n');
        sb.append("§7objet sait lancer une signature : ")
          .append(peutLancer ? "§aoui" : "§cnon §7(il faut une épée, hache, pioche, pelle, masse ou houe)").append("\n");
        sb.append("§7compétences portées : §f").append(lues.size());
        // More than one skill on the stack gets a warning, because only one is kept per item.
        if (lues.size() > 1) {
            sb.append(" §c(une seule par objet : les autres vont être retirées)");
        }
        for (dalleto.enchantments.WeaponSkill.Found f : lues) {
            // A scanned skill counts as retained only when its enchantPath equals the path of
            // retainedOn's entry; every other one is flagged "en trop".
            boolean retenue = gardee != null && gardee.enchantPath().equals(f.entry().enchantPath());
            sb.append("\n   ").append(retenue ? "§a▶ " : "§8× ")
              .append(dalleto.enchantments.SkillNames.ofSkill(
                      f.entry().effect(), f.entry().enchantPath(), true))
              .append(" §8(").append(f.entry().enchantPath())
              .append(", niveau ").append(f.level())
              .append(", ").append(f.entry().cast().name()).append(')')
              .append(retenue ? " §2retenue" : " §cen trop");
        }
        sb.append("\n§7signature lançable au clic droit sur un mob : ")
          .append(premier != null ? "§aoui" : "§cnon");
        // Remaining seconds are (readyAt - now) / 20 ticks, truncated and floored at 0; for
        // example, readyAt 1250 and now 1000 give 12 s.
        sb.append("\n§7prête : ").append(charge ? "§aoui"
                : "§cnon §7(encore " + Math.max(0, (pret - now) / 20L) + " s)");
        sb.append("\n§7halo : couleur §f").append(couleur)
          .append(" §7palier §f").append(palier)
          .append(" §7drapeau prêt §f").append(halo);
        String txt = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(txt), false);
        return 1;
    }

    private static int reset(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) return 0;
        // Removing the entry, rather than storing 0, makes the next merge insert 1, which gives
        // index 0.
        CURSOR.remove(player.getUUID());
        ctx.getSource().sendSuccess(
            () -> Component.literal("§b[/dlbskill] §fCurseur remis au premier élément."), false);
        return 1;
    }

    private static int giveNext(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("§c/dlbskill doit être lancée par un joueur."));
            return 0;
        }
        java.util.List<dalleto.enchantments.DeepElement> elements =
                new java.util.ArrayList<>(dalleto.enchantments.WeaponSkill.elementsWithSignature());
        if (elements.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§cAucun élément ne porte de signature."));
            return 0;
        }
        // merge stores 1 for a new player and adds 1 otherwise; subtracting 1 gives a zero-based
        // index, so the first call gets 0 and the second gets 1. The counter keeps growing past
        // the list size.
        int index = CURSOR.merge(player.getUUID(), 1, (old, one) -> old + 1) - 1;
        // floorMod wraps the growing counter and never yields a negative index; for example, with
        // 5 elements an index of 6 selects element 1.
        dalleto.enchantments.DeepElement element = elements.get(Math.floorMod(index, elements.size()));
        java.util.List<String> pool = dalleto.enchantments.WeaponSkill.signaturePathsOf(element);
        if (pool.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(
                    "§cL'élément " + element.displayName + " n'a aucune signature."));
            return 0;
        }
        // The skill inside the element is drawn at random, so two passes over the same element can
        // give different signatures.
        String path = pool.get(player.getRandom().nextInt(pool.size()));
        // The path is resolved under the mod's namespace; a null result stops the command before
        // any item is created.
        net.minecraft.world.item.enchantment.Enchantment ench = dalleto.util.DeepEnchant.byId(
                "deep_lucky_block:" + path);
        if (ench == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "§cEnchantement introuvable : deep_lucky_block:" + path));
            return 0;
        }
        net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.DIAMOND_SWORD);
        dalleto.util.DeepEnchant.setLevel(sword, ench, 3);
        // The path is marked as granted after the enchantment is applied, so firstOn below can
        // read the skill from the finished sword.
        dalleto.enchantments.WeaponSkill.markGranted(sword, path);
        dalleto.util.DeepNbt.markLuckyBlockOrigin(sword);
        // The entry is read back from the sword for its display name and cooldown. When it is
        // null, the raw path is used as the name and the cooldown part of the message is omitted.
        dalleto.enchantments.WeaponSkill.Entry entry = dalleto.enchantments.WeaponSkill.firstOn(sword);
        String skillName = entry == null ? path
                : dalleto.enchantments.SkillNames.ofSkill(entry.effect(), entry.enchantPath(), true);
        sword.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                Component.literal("§b" + element.displayName + " §8· §f" + skillName));
        // If the inventory cannot take the sword, it is dropped into the world instead, so the
        // item is not lost.
        if (!player.getInventory().add(sword)) {
            player.drop(sword, false);
        }
        int total = elements.size();
        // The 1-based position shown to the player; for example, index 6 over 5 elements displays
        // 2/5.
        int human = Math.floorMod(index, total) + 1;
        String line = "§b[/dlbskill " + human + "/" + total + "] §fÉlément §e" + element.displayName
                + "§f · compétence §e" + skillName
                + "§f · enchantement §7" + path
                + (entry != null ? "§f · recharge §e" + entry.cooldownSeconds() + " s" : "")
                + "\n§7Clic droit sur un mob pour la lancer. Relancez la commande pour l'élément suivant.";
        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }
}
