package dalleto.enchantments;

import com.mojang.logging.LogUtils;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;
import org.slf4j.Logger;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ThreadLocal<Boolean> COMBO_HURT_GUARD = ThreadLocal.withInitial(() -> false);
    private static final Set<String> REPORTED_ERRORS = ConcurrentHashMap.newKeySet();

    private static final class PlayerComboState {
        EnchantmentComboRegistry.ComboMask prevServerMask = EnchantmentComboRegistry.ComboMask.EMPTY;
        double prevY = Double.NaN;
        Vec3 prevPos = null;
        int stillTicks = 0;
        boolean wasFallFlying = false;
        boolean wasOnGround = true;
        float maxFallDist = 0.0F;
        double lastFlightSpeed = 0.0;
        boolean wasSprinting = false;
        boolean wasShiftDown = false;
        int thunderHitCounter = 0;
        int rhythmHitCounter = 0;
        int supremeSlashCounter = 0;
        int thousandCutCounter = 0;
        int oreMinedCounter = 0;
        int stoneMinedCounter = 0;
        long lateralChargeUntil = 0L;
        long parryRiposteUntil = 0L;
        long phoenixNovaReadyAt = 0L;
        long immortalBloodReadyAt = 0L;
        long grappleShieldUntil = 0L;
        long horizonProjectileImmuneUntil = 0L;
        long bounceReadyUntil = 0L;
        long airBrakeUntil = 0L;
        long airBrakeCooldownUntil = 0L;
        long saitamaCooldownUntil = 0L;
        long springJumpCd = 0L;
        long shieldHealCd = 0L;
        long thornsShieldChargeUntil = 0L;
        long shieldAxeRiposteUntil = 0L;
        long mirageRiposteUntil = 0L;
        long grappleMeteorUntil = 0L;
        long riftFallImmuneUntil = 0L;
        long aegisRetaliationUntil = 0L;
    }

    private static final Map<UUID, PlayerComboState> STATES = new ConcurrentHashMap<>();

    private EnchantmentComboHandler() {}

    /**
     * State is keyed by UUID and created on first access, so it lasts across ticks and level
     * changes for the same entity.
     */
    private static PlayerComboState stateOf(LivingEntity entity) {
        return STATES.computeIfAbsent(entity.getUUID(), id -> new PlayerComboState());
    }

    /** Vrai quand le coup en cours vient d'un impact de projectile ; lu par safeHurt. */
    private static final ThreadLocal<Boolean> IN_PROJ_IMPACT = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final String TAG_PERSIST = "PlayerPersisted";
    private static final String TAG_COMBOS_VUS = "DlbCombosVus";
    private static final int COMBOS_PER_PAGE = 7;

    /**
     * Variante de {@code target.hurt} protégée contre la ré-entrance par un garde ThreadLocal
     * (un combo qui inflige des dégâts ne peut pas en redéclencher un autre).
     *
     * Pour les projectiles : une fenêtre d'invulnérabilité courte (<= 10 tt) est remise à zéro
     * le temps du coup puis restaurée ; une fenêtre plus longue est laissée à la logique vanilla.
     */
    private static void safeHurt(LivingEntity target, DamageSource src, float amount) {
        if (target == null || !target.isAlive() || amount <= 0.0F) {
            return;
        }
        // Damage dealt by a combo reaches safeHurt again only through this thread's guard, which
        // stops the chain at one level.
        if (COMBO_HURT_GUARD.get()) {
            return;
        }
        // The projectile flag is read before the guard is set, so a nested call always sees the
        // outer hit's value.
        boolean preserveIFrames = IN_PROJ_IMPACT.get();
        // Saved before the hit so the short window can be put back afterwards; longer windows are
        // left for vanilla to block or consume.
        int prevInvuln = target.invulnerableTime;
        // Fenêtre courte : on la lève le temps du coup.
        if (preserveIFrames && prevInvuln <= 10) {
            target.invulnerableTime = 0;
        }
        COMBO_HURT_GUARD.set(true);
        try {
            target.hurt(src, amount);
        } finally {
            COMBO_HURT_GUARD.set(false);
            // Restaure la fenêtre d'invulnérabilité d'origine.
            if (preserveIFrames && prevInvuln <= 10 && target.isAlive()) {
                target.invulnerableTime = prevInvuln;
            }
        }
    }

    /** Convertit une couleur RGB hex (sans alpha) en DustParticleOptions. */
    private static net.minecraft.core.particles.DustParticleOptions dustOf(int rgb, float scale) {
        // Example: 0xFF8000 gives r = 1.0, g = 128/255 ≈ 0.502, b = 0.0; any alpha byte above bit
        // 23 is ignored.
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        return new net.minecraft.core.particles.DustParticleOptions(new Vector3f(r, g, b), scale);
    }

    /**
     * Each distinct pair of location and error class is logged once for the life of the process,
     * so an error repeated every tick does not flood the log.
     */
    private static void guard(String where, Throwable error) {
        if (REPORTED_ERRORS.add(where + ":" + error.getClass().getName())) {
            LOGGER.error("[deep_lucky_block] Erreur dans EnchantmentComboHandler#{}", where, error);
        }
    }

    private static boolean isWeedPlant(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN)
            || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH);
    }

    private static boolean isFriendlySummon(LivingEntity candidate, LivingEntity owner) {
        if (candidate == null || owner == null) return false;
        // A summon counts as friendly only when its stored owner UUID matches this owner; a null
        // on either side is never friendly.
        return candidate.getPersistentData().hasUUID("slb_summon_owner")
            && candidate.getPersistentData().getUUID("slb_summon_owner").equals(owner.getUUID());
    }

    private static void repairMostDamagedArmor(LivingEntity entity, int amount) {
        ItemStack worst = ItemStack.EMPTY;
        // Starting at 0 with a strict comparison means an undamaged piece is never picked, and on
        // a tie the earlier slot (head, chest, legs, feet) wins.
        int maxDmg = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty() && stack.isDamageableItem() && stack.getDamageValue() > maxDmg) {
                maxDmg = stack.getDamageValue();
                worst = stack;
            }
        }
        if (!worst.isEmpty()) {
            // Clamped at zero: damage 5 repaired by 8 ends at 0.
            worst.setDamageValue(Math.max(0, worst.getDamageValue() - amount));
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Player entity) || !entity.isAlive()) return;
        // Throwable is caught so a failing combo never escapes the tick event; players are the
        // only entities handled.
        try {
            if (entity.level().isClientSide()) {
                // Tick client : effets de mouvement prédictibles.
                handleClientComboMovement(entity);
                return;
            }
            handleServerComboTick(entity);
        } catch (Throwable t) {
            guard("onEntityTick", t);
        }
    }

    /**
     * Tick client-side des combos qui modifient la vélocité du joueur.
     */
    private static void handleClientComboMovement(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        if (mask.isEmpty()) return;

        // 1. Combo 11 : pendant la consommation d'un aliment ou d'une potion au sol,
        // le joueur glisse légèrement plus vite.
        if (mask.has(11) && player.isUsingItem() && player.onGround()) {
            ItemStack use = player.getUseItem();
            if (use.get(DataComponents.FOOD) != null || use.is(Items.POTION)) {
                Vec3 delta = player.getDeltaMovement();
                // The window limits the boost to slow movement (horizontal speed between 0.01 and
                // about 0.22), so the 1.32 factor cannot compound without bound.
                if (delta.horizontalDistanceSqr() > 0.0001 && delta.horizontalDistanceSqr() < 0.05) {
                    player.setDeltaMovement(delta.x * 1.32, delta.y, delta.z * 1.32);
                }
            }
        }

        // 2. Combo 14 : sous l'eau, la remontée est accélérée (plafonnée).
        if (mask.has(14) && player.isUnderWater() && player.getDeltaMovement().y > 0.01) {
            Vec3 delta = player.getDeltaMovement();
            // Capped at 0.42 per tick: a rise of 0.4 would become 0.5 and is cut to 0.42.
            player.setDeltaMovement(delta.x, Math.min(0.42, delta.y * 1.25), delta.z);
        }

        // 3. Combo 34 : en chute avec sneak près du sol, élan horizontal dans la direction
        // regardée et annulation des dégâts de chute.
        if (mask.has(34) && !player.onGround() && player.fallDistance > 2.2F
                && player.isShiftKeyDown()
                && !player.level().getBlockState(player.blockPosition().below(2)).isAir()) {
            Vec3 look = player.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            if (flat.lengthSqr() > 0.0001) {
                // The look direction is flattened and rescaled so steep pitch does not shrink the
                // dash; it is always 0.85 horizontally.
                flat = flat.normalize().scale(0.85);
                player.setDeltaMovement(flat.x, 0.12, flat.z);
                player.fallDistance = 0.0F;
            }
        }

        // 4. Combo 55 : en élytre à moins de 5 blocs du sol, légère accélération.
        if (mask.has(55) && player.isFallFlying()) {
            boolean nearGround = false;
            BlockPos pos = player.blockPosition();
            for (int dist = 1; dist <= 5; dist++) {
                if (!player.level().getBlockState(pos.below(dist)).isAir()) {
                    nearGround = true;
                    break;
                }
            }
            if (nearGround) {
                Vec3 delta = player.getDeltaMovement();
                double speed = delta.length();
                // The speed window stops the 1.045 factor from compounding past about 1.35 blocks
                // per tick.
                if (speed > 0.25 && speed < 1.35) {
                    player.setDeltaMovement(delta.scale(1.045));
                }
            }
        }

        // 5. Combo 63 : sprint en l'air = bonus de glissement horizontal, sans descente.
        if (mask.has(63) && !player.onGround() && player.isSprinting()) {
            Vec3 delta = player.getDeltaMovement();
            // Negative vertical speed is raised to zero, so holding sprint in the air keeps height
            // while the horizontal bounds limit the 1.06 growth.
            if (delta.horizontalDistanceSqr() > 0.04 && delta.horizontalDistanceSqr() < 0.85) {
                player.setDeltaMovement(delta.x * 1.06, Math.max(delta.y, 0.0), delta.z * 1.06);
            }
        }

        // 6. Combo 68 : en utilisant un objet contre un mur, on freine la chute
        // comme si on s'accrochait à la paroi.
        if (mask.has(68) && !player.onGround() && player.isUsingItem()
                && UniversalEnchantmentHandler.isTouchingHorizontalWall(player)) {
            Vec3 delta = player.getDeltaMovement();
            // Limite la chute à -0.01 (presque statique) tant que l'objet est utilisé
            player.setDeltaMovement(delta.x, Math.max(delta.y, -0.01), delta.z);
            player.fallDistance = 0.0F;
        }

        // 7. Combo 92 : en bandant un arc ou une arbalète en l'air, la chute ralentit nettement.
        if (mask.has(92) && !player.onGround() && player.isUsingItem()
                && (player.getUseItem().is(Items.BOW) || player.getUseItem().is(Items.CROSSBOW))) {
            Vec3 delta = player.getDeltaMovement();
            // Applies only when falling faster than -0.02, and pins the fall at that rate while
            // damping horizontal speed.
            if (delta.y < -0.02) {
                player.setDeltaMovement(delta.x * 0.92, -0.02, delta.z * 0.92);
                player.fallDistance = 0.0F;
            }
        }

        // 8. Combo 93 : en l'air hors élytre, léger bonus de vitesse horizontale.
        if (mask.has(93) && !player.onGround() && !player.isFallFlying()) {
            Vec3 delta = player.getDeltaMovement();
            // Same bounded pattern: the 1.04 factor acts only while horizontal speed stays between
            // 0.1 and about 0.74.
            if (delta.horizontalDistanceSqr() > 0.01 && delta.horizontalDistanceSqr() < 0.55) {
                player.setDeltaMovement(delta.x * 1.04, delta.y, delta.z * 1.04);
            }
        }
    }

    /** Renvoie (auto-créée) la sous-racine {@code PlayerPersisted} des données persistantes du joueur. */
    private static CompoundTag persistOf(ServerPlayer serverPlayer) {
        CompoundTag racine = serverPlayer.getPersistentData();
        // The read compound is put back so a sub-tag created on first use stays attached to the
        // persistent data.
        CompoundTag playerTag = racine.getCompound(TAG_PERSIST);
        racine.put(TAG_PERSIST, playerTag);
        return playerTag;
    }

    /**
     * Marque le combo {@code index} comme vu par le joueur. Stocké en bits bruts dans
     * {@code PlayerPersisted.DlbCombosVus} (long[]) pour supporter autant de combos que d'éléments.
     * Idempotent : ne fait rien si déjà vu. Retourne {@code true} si c'est une
     * découverte nouvelle.
     */
    private static boolean marquerComboDecouvert(ServerPlayer serverPlayer, int index) {
        if (index < 0) {
            return false;
        }
        CompoundTag playerTag = persistOf(serverPlayer);
        long[] bits = playerTag.getLongArray(TAG_COMBOS_VUS);
        // Example: index 70 gives word 1 and bit 6 (70 & 63), so the array grows to two longs if
        // it was shorter.
        int mot = index >> 6;
        // The array only grows, never shrinks; with no stored tag it starts empty and the first
        // index forces a copy.
        if (mot >= bits.length) {
            bits = Arrays.copyOf(bits, mot + 1);
        }
        long bit = 1L << (index & 63);
        if ((bits[mot] & bit) != 0L) {
            return false;
        }
        bits[mot] |= bit;
        // Written back because the array may be a new copy rather than the stored one.
        playerTag.putLongArray(TAG_COMBOS_VUS, bits);
        return true;
    }
}
