package dalleto.enchantments;

import dalleto.util.DeepNbt;

import java.util.HashSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Les compétences des armes à compétence.
 *
 * <p>Clic droit sur un mob avec l'arme brandie : la signature est lancée si la recharge
 * est passée (villageois et animaux apprivoisés du joueur gardent l'interaction normale,
 * via {@link #keepsVanillaInteraction}).
 *
 * <p>À l'enclume, un objet ne peut porter qu'une seule chaîne de compétence.
 *
 * <p>Quand la signature est chargée, le miroitement de l'arme tenue prend la couleur de
 * son élément ; le miroitement d'origine est sauvegardé puis restauré à l'épuisement.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponSkillHandler {
    /**
     * The player-tick check runs only when tickCount is a multiple of this value. With 5, a glint
     * change can reach the client up to 4 ticks late.
     */
    private static final int GLINT_REFRESH_TICKS = 5;

    private WeaponSkillHandler() {}

    /** Les armes qui peuvent lancer une signature. */
    private static boolean isMeleeSkillWeapon(ItemStack stack) {
        return WeaponSkill.canCastSignature(stack);
    }

    /** Villageois et animaux apprivoisés du joueur : le clic droit garde son effet normal. */
    private static boolean keepsVanillaInteraction(Player player, LivingEntity cible) {
        if (cible instanceof AbstractVillager)
            return true;
        return cible instanceof TamableAnimal animal && animal.isTame()
                && animal.getOwnerUUID() != null && animal.getOwnerUUID().equals(player.getUUID());
    }

    /** Clic droit sur un mob avec l'arme en main : lance la signature si elle est chargée. */
    @SubscribeEvent
    public static void onRightClickMob(PlayerInteractEvent.EntityInteract event) {
        // The event fires once per hand. Keeping only the main hand stops one click from casting
        // twice.
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        Player player = event.getEntity();
        // Cooldown and NBT are written only on the server. The client returns here, so nothing is
        // applied twice.
        if (player == null || player.level().isClientSide())
            return;
        if (!(player.level() instanceof ServerLevel serveur))
            return;
        if (!(event.getTarget() instanceof LivingEntity cible))
            return;
        if (cible == player || !cible.isAlive())
            return;
        if (keepsVanillaInteraction(player, cible))
            return;
        ItemStack arme = player.getMainHandItem();
        if (!isMeleeSkillWeapon(arme))
            return;
        var entry = WeaponSkill.firstOn(arme);
        if (entry == null)
            return;
        long tick = serveur.getGameTime();
        if (!WeaponSkill.isCharged(arme, tick))
            return;
        // If the cast reports failure, no cooldown starts and the event is not cancelled, so the
        // normal interaction still runs.
        if (!WeaponVfxServerListener.castSkillSignature(serveur, player, cible, arme, entry.effect(), 6))
            return;
        // The cooldown starts only after a successful cast. The glint is switched off right away
        // instead of waiting for the next tick check.
        WeaponSkill.startCooldown(arme, tick, entry);
        applyGlintState(arme, false, entry);
        player.inventoryMenu.broadcastChanges();
        serveur.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.55F, 1.45F);
        // Cancelling stops the vanilla interaction from also running on the same click.
        event.setCanceled(true);
    }

    /** Enclume : annulée si le dépôt (droite) apporte une compétence et que l'objet
     *  finirait avec deux chaînes distinctes (même chaîne = montée de niveau permise). */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        var gauche = event.getLeft();
        var droite = event.getRight();
        if (gauche == null || droite == null || gauche.isEmpty() || droite.isEmpty())
            return;
        var offertes = WeaponSkill.skillPathsOffered(droite, gauche);
        if (offertes.isEmpty())
            return; // pas de compétence au dépôt : rien à contrôler
        // The union counts distinct chains. Left {a} with right {a} gives 1 and is allowed as a
        // level-up. Left {a} with right {b} gives 2 and is cancelled, as does an empty left with
        // right {a, b}.
        var tenues = WeaponSkill.skillPathsOffered(gauche, gauche);
        var total = new HashSet<>(tenues);
        total.addAll(offertes);
        if (total.size() > 1)
            event.setCanceled(true);
    }

    /** Contrôle des deux mains : une seule compétence par objet, puis mise à jour du miroitement. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player == null || player.level().isClientSide())
            return;
        // Vérification basse fréquence : une fois tous les GLINT_REFRESH_TICKS ticks.
        if (player.tickCount % GLINT_REFRESH_TICKS != 0)
            return;
        if (!(player.level() instanceof ServerLevel serveur))
            return;
        long tick = serveur.getGameTime();
        boolean écrémée = false;
        // Stripping extra skills runs before the glint refresh, so the glint reflects what is
        // left. `|=` is not short-circuit, so both hands are always processed.
        for (var manette : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() })
            écrémée |= WeaponSkill.enforceSingleSkill(manette);
        // The hands are read again because enforceSingleSkill may have changed them.
        for (var garde : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() })
            écrémée |= refresh(garde, tick);
        // Le glint DOIT atteindre le client (sinon l'écriture reste invisible jusqu'au prochain
        // mouvement d'inventaire) — broadcast groupé.
        if (écrémée)
            player.inventoryMenu.broadcastChanges();
    }

    private static boolean refresh(ItemStack stack, long tick) {
        if (!isMeleeSkillWeapon(stack))
            return false;
        var entry = WeaponSkill.firstOn(stack);
        if (entry == null)
            return false;
        boolean ready = WeaponSkill.isCharged(stack, tick);
        CompoundTag cp = DeepNbt.tag(stack);
        boolean flagged = cp != null && cp.getBoolean("dlbSkillGlintOn");
        // NBT is written only when the state changes. Otherwise every fifth tick would rewrite the
        // tag and send a broadcast.
        if (ready == flagged)
            return false;
        applyGlintState(stack, ready, entry);
        return true;
    }

    /** Règle le miroitement d'enchantement ({@code dlbGlintForce} / {@code dlbGlintTier})
     *  + son NBT de persistance. */
    private static void applyGlintState(ItemStack stack, boolean ready, WeaponSkill.Entry entry) {
        if (stack == null || stack.isEmpty() || entry == null)
            return;
        // On travaille sur une copie, écrite ensuite en une fois.
        CompoundTag tag = DeepNbt.getOrCreateTag(stack).copy();
        String glintKey = "dlbGlintForce";
        String tierKey = "dlbGlintTier";
        // Garde : sans élément il n'y a pas de couleur d'éveil — on s'abstient.
        if (entry.effect() == null || entry.effect().element() == null)
            return;
        if (ready) {
            // The original is saved only on the first switch to ready. Saving again would store
            // the element colour as the "original".
            if (!tag.getBoolean("dlbSkillGlintOn")) { // 1er passage vers « prêt » : sauver l'ORIGINAL
                // -1 marks that the key was absent, so it is removed rather than written on
                // restore.
                tag.putInt("dlbSkillGlintSaved",
                        tag.contains(glintKey) ? tag.getInt(glintKey) : -1);
                tag.putInt("dlbSkillGlintSavedTier",
                        tag.contains(tierKey) ? tag.getInt(tierKey) : -1);
            }
            int saved = tag.getInt("dlbSkillGlintSaved");
            // Alpha is stripped here and forced to opaque just below.
            int element = entry.effect().element().primary & 0xFFFFFF;
            tag.putInt(glintKey, (0xFF << 24) | readyColor(element, saved & 0xFFFFFF, saved != -1));
            tag.putInt(tierKey, 13);
            tag.putBoolean("dlbSkillGlintOn", true);
        } else {
            // Épuisement : restaurer EXACTEMENT la valeur d'origine (éventuellement absence).
            if (!tag.getBoolean("dlbSkillGlintOn"))
                return;
            int saved = tag.contains("dlbSkillGlintSaved") ? tag.getInt("dlbSkillGlintSaved") : -1;
            int tier = tag.contains("dlbSkillGlintSavedTier") ? tag.getInt("dlbSkillGlintSavedTier") : -1;
            if (saved == -1)
                tag.remove(glintKey);
            else
                tag.putInt(glintKey, saved);
            if (tier == -1)
                tag.remove(tierKey);
            else
                tag.putInt(tierKey, tier);
            // The saved keys are cleared so the next switch to ready records the current values
            // again.
            tag.remove("dlbSkillGlintSaved");
            tag.remove("dlbSkillGlintSavedTier");
            tag.putBoolean("dlbSkillGlintOn", false);
        }
        DeepNbt.commit(stack, tag);
    }

    /** Couleur d'éveil : celle de l'élément, éclaircie quand elle est trop proche du
     *  miroitement d'origine pour s'en distinguer. */
    private static int readyColor(int sigPleine, int sigCourante, boolean dejàCharge) {
        // With no original glint (saved == -1) there is nothing to contrast with, so the element
        // colour is used as is.
        if (!dejàCharge)
            return sigPleine;
        int dr = ((sigPleine >> 16) & 0xFF) - ((sigCourante >> 16) & 0xFF);
        int dg = ((sigPleine >> 8) & 0xFF) - ((sigCourante >> 8) & 0xFF);
        int db = (sigPleine & 0xFF) - (sigCourante & 0xFF);
        // Manhattan RGB distance. Element 0xFF0000 against an original 0xC00000 gives 63, which is
        // below 150, so the colour is brightened.
        if (Math.abs(dr) + Math.abs(dg) + Math.abs(db) >= 150)
            return sigPleine;
        return brighten(sigPleine);
    }

    /** Rapproche chaque composante de 55 % vers le blanc. */
    private static int brighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Integer division truncates. 255 stays 255 and 0 becomes 140, so 0xFF0000 becomes
        // 0xFF8C8C.
        r += (255 - r) * 55 / 100;
        g += (255 - g) * 55 / 100;
        b += (255 - b) * 55 / 100;
        // The result carries no alpha. The caller adds 0xFF << 24.
        return (r << 16) | (g << 8) | b;
    }
}
