package dalleto.enchantments;

import dalleto.util.DeepEnchant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Lectures d'enchantements communes (armes, armure), physique des sauts Cloud Walker partagee
 * client/serveur, et plancher de marche aerienne cote serveur.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class UniversalEnchantmentHandler {
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Plancher de marche aerienne annonce par chaque client (AirWalkAnchorMessage). */
    private static final Map<UUID, Integer> AIR_WALK_ANCHORS = new ConcurrentHashMap<>();

    private UniversalEnchantmentHandler() {}

    /** L'arme qui a tire la fleche, ItemStack.EMPTY si elle est inconnue. */
    public static ItemStack resolveArrowWeapon(AbstractArrow arrow, LivingEntity shooter) {
        ItemStack weapon = arrow.getWeaponItem();
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    /** Niveau d'un enchantement (id complet "ns:path") sur une pile, 0 si absent. */
    public static int getEnchantLvl(ItemStack stack, String fullId) {
        if (stack == null || stack.isEmpty()) return 0;
        Enchantment ench = DeepEnchant.byId(fullId);
        return ench == null ? 0 : DeepEnchant.getLevel(stack, ench);
    }

    /** Plus haut niveau de l'enchantement sur les quatre pieces d'armure portees. */
    public static int getArmorEnchantLvl(LivingEntity entity, String fullId) {
        int best = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            best = Math.max(best, getEnchantLvl(entity.getItemBySlot(slot), fullId));
        }
        return best;
    }

    public static boolean hasAnyEnchantedEquipment(LivingEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty() && !DeepEnchant.map(stack).isEmpty()) return true;
        }
        return false;
    }

    /** Un bloc qui arrete le mouvement touche le flanc de la boite (pieds exclus). */
    public static boolean isTouchingHorizontalWall(LivingEntity entity) {
        return !entity.level().noCollision(entity, entity.getBoundingBox().inflate(0.08D, -0.1D, 0.08D));
    }

    /**
     * Vitesse d'un saut aerien Cloud Walker, appliquee au joueur : vers le haut, poussee selon le lacet
     * quand il se deplace ou sprinte, le dernier saut du budget plus fort. L'index -1 est le saut mural
     * (0.62 vers le haut, 0.56 selon le lacet, comme le client).
     */
    public static Vec3 applyCloudJumpPhysics(Player player, int cwLvl, int jumpIdx, int maxAirJumps,
            boolean hasQuadCombo, boolean movingHoriz, boolean sprinting, float moveYawDeg) {
        float dir = moveYawDeg * Mth.DEG_TO_RAD;
        Vec3 dm = player.getDeltaMovement();
        Vec3 v;
        if (jumpIdx < 0) {
            v = new Vec3(-Mth.sin(dir) * 0.56, 0.62, Mth.cos(dir) * 0.56);
        } else {
            int lvl = Mth.clamp(cwLvl, 1, 3);
            boolean last = jumpIdx >= maxAirJumps;
            double up = 0.50D + 0.05D * lvl + (last ? 0.12D : 0.0D) + (hasQuadCombo ? 0.03D : 0.0D);
            double vx = dm.x;
            double vz = dm.z;
            if (movingHoriz || sprinting) {
                double push = 0.24D + 0.04D * lvl + (sprinting ? 0.12D : 0.0D);
                vx = -Mth.sin(dir) * push;
                vz = Mth.cos(dir) * push;
            }
            v = new Vec3(vx, up, vz);
        }
        player.setDeltaMovement(v);
        player.hasImpulse = true;
        player.fallDistance = 0f;
        return v;
    }

    /** Retient (ou efface avec Integer.MIN_VALUE) le plancher de marche aerienne d'un joueur. */
    public static void setAirWalkAnchor(Player player, int anchorY) {
        if (anchorY == Integer.MIN_VALUE) {
            AIR_WALK_ANCHORS.remove(player.getUUID());
        } else {
            AIR_WALK_ANCHORS.put(player.getUUID(), anchorY);
        }
    }

    /** Comme le client : pas de degats de chute a moins de 6 blocs au-dessus du plancher. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        Integer anchor = AIR_WALK_ANCHORS.get(player.getUUID());
        if (anchor != null && player.getY() <= anchor + 6.0D) {
            player.fallDistance = 0f;
        }
    }
}
