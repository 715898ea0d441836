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
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import dalleto.procedures.TestProcedure;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ShovelItem;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {
    /**
     * This logger is used only by guard, which writes each distinct failure once.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A per-thread flag that is true only while safeHurt is inside target.hurt. While it is set,
     * onLivingHurt returns at once and a nested safeHurt does nothing, so damage dealt by one
     * combo cannot start another combo chain on the same thread.
     */
    private static final ThreadLocal<Boolean> COMBO_HURT_GUARD = ThreadLocal.withInitial(() -> false);
    /**
     * Holds keys of the form handlerName:ExceptionClass that guard has already logged. Because the
     * set is concurrent, add() is atomic, and an error that repeats every tick is written to the
     * log only the first time for as long as the class stays loaded.
     */
    private static final Set<String> REPORTED_ERRORS = ConcurrentHashMap.newKeySet();

    /**
     * Mutable per-entity memory that the handlers share across calls. The prev and was fields hold
     * the previous server tick's values, so the tick can find edges such as leaving the ground or
     * pressing sneak. The counters count hits or mined blocks toward every-Nth effects. Each long
     * field is a game-time tick compared with level.getGameTime(): before an ...Until value a
     * window is open, and at or after a ReadyAt or Cd value a cooldown is over. Because every long
     * defaults to 0, all windows start closed and all cooldowns start ready.
     */
    private static final class PlayerComboState {
        /**
         * The mask seen on this player's previous server tick. The tick computes mask.andNot of it
         * to find combos that just turned on, and announces only those.
         */
        EnchantmentComboRegistry.ComboMask prevServerMask = EnchantmentComboRegistry.ComboMask.EMPTY;
        /**
         * This is NaN until the first server tick records a height. The combo 80 height-jump check
         * tests for NaN, so an entity's first tick is skipped instead of comparing its Y with 0.
         */
        double prevY = Double.NaN;
        /**
         * Stays null until the first recorded tick. Combo 4 counts a null previous position as
         * movement, so the stillness count starts at 0.
         */
        Vec3 prevPos = null;
        /**
         * Counts consecutive ticks in which the entity moved less than about 0.045 blocks (squared
         * distance under 0.002) and was not being hurt. Any larger move or any hit resets it to 0.
         */
        int stillTicks = 0;
        /**
         * Holds the previous tick's isFallFlying. Combo 90 treats "was gliding, now not gliding
         * and on the ground" as the landing that releases its slam.
         */
        boolean wasFallFlying = false;
        /**
         * Holds the previous tick's onGround. A jump edge is !onGround && wasOnGround, and a
         * landing edge is onGround && !wasOnGround. It is refreshed only at the end of a tick that
         * has a non-empty mask.
         */
        boolean wasOnGround = true;
        /**
         * The largest fallDistance seen since the entity last stood on the ground. Combos 158,
         * 264, 301 and 308 read it on the landing tick, before the end of the tick resets it to 0.
         */
        float maxFallDist = 0.0F;
        /**
         * A decaying peak of the elytra speed. Each gliding tick keeps the larger of 96% of the
         * old value and the current speed, so a short slow-down just before touching down does not
         * erase a fast approach.
         */
        double lastFlightSpeed = 0.0;
        /**
         * Holds the previous tick's sprint flag. Combo 63 fires only on the tick sprinting starts,
         * not for as long as sprint is held.
         */
        boolean wasSprinting = false;
        /**
         * Holds the previous tick's sneak flag. Combo 78 teleports on the press, and combo 137
         * accepts a sneak held on the tick before the jump.
         */
        boolean wasShiftDown = false;
        /**
         * Counts the melee hits of combo 84. On the 4th hit it resets to 0 and lightning chains
         * from the victim.
         */
        int thunderHitCounter = 0;
        /**
         * Counts the melee hits of combo 30. Every 4th hit resets it and heals 1 health.
         */
        int rhythmHitCounter = 0;
        /**
         * Counts the melee hits of combo 97. Every 3rd hit resets it and sends the seven-step
         * sweep.
         */
        int supremeSlashCounter = 0;
        /**
         * Counts the melee hits of combo 179. Every 4th hit resets it, heals 3 and cleaves the
         * mobs around the attacker.
         */
        int thousandCutCounter = 0;
        /**
         * Counts the ores broken with combo 42. At 8 it resets and the player eats 1 food.
         */
        int oreMinedCounter = 0;
        /**
         * Counts the overworld base stone broken with combo 15. At 6 it resets and grants
         * resistance and at least 2 absorption.
         */
        int stoneMinedCounter = 0;
        /**
         * Set to 50 ticks ahead whenever combo 65 sees sideways movement. The next melee hit
         * consumes it by setting it to 0 and adds 35%.
         */
        long lateralChargeUntil = 0L;
        /**
         * Set to 85 ticks ahead by a shield block with combo 66. The next outgoing hit of any kind
         * consumes it for +75%.
         */
        long parryRiposteUntil = 0L;
        /**
         * The earliest game tick at which combo 91 may trigger again. Each trigger pushes it 1200
         * ticks ahead.
         */
        long phoenixNovaReadyAt = 0L;
        /**
         * The earliest game tick at which the combo 99 death-save may trigger again. Each trigger
         * pushes it 1800 ticks ahead.
         */
        long immortalBloodReadyAt = 0L;
        /**
         * Opened for 100 ticks when an arrow tagged slb_combo23_grapple lands. While it is open,
         * combo 68 cancels damage whose message id is fall.
         */
        long grappleShieldUntil = 0L;
        /**
         * Opened for 35 ticks by the combo 63 sprint dash. While it is open, projectile damage to
         * this entity is cancelled.
         */
        long horizonProjectileImmuneUntil = 0L;
        /**
         * Kept 50 ticks ahead for as long as combo 26 sees the entity airborne and rising faster
         * than 0.32. Arrows shot before it runs out are sped up and tagged.
         */
        long bounceReadyUntil = 0L;
        /**
         * While this is in the future and the entity is airborne, combo 56 pins the entity's
         * velocity to a slow hover.
         */
        long airBrakeUntil = 0L;
        /**
         * Combo 56 cannot trigger again before this tick. It is set 160 ticks ahead, so a new
         * brake becomes possible 100 ticks after the 60-tick brake ends.
         */
        long airBrakeCooldownUntil = 0L;
        /**
         * A 15-tick cooldown between combo 107 bare-hand shockwaves.
         */
        long saitamaCooldownUntil = 0L;
        /**
         * A 30-tick cooldown between combo 137 jump shockwaves.
         */
        long springJumpCd = 0L;
        /**
         * An 80-tick cooldown on the 2 health that combo 118 heals on a shield block. The
         * knockback from that block is not limited by it.
         */
        long shieldHealCd = 0L;
        /**
         * Opened for 100 ticks by a combo 136 shield block. While it is open, each non-projectile
         * hit from a living attacker is answered with 5 thorns damage.
         */
        long thornsShieldChargeUntil = 0L;
        /**
         * Opened for 100 ticks by a combo 162 shield block. The next axe melee hit consumes it for
         * +45%.
         */
        long shieldAxeRiposteUntil = 0L;
        /**
         * Opened for 100 ticks each time a combo 176 holder is hurt. The holder's next melee hit
         * consumes it for +45%.
         */
        long mirageRiposteUntil = 0L;
        /**
         * Opened for 120 ticks when an arrow tagged slb_c181_meteor lands. The first landing or
         * fall-damage event inside the window sets it back to 0 and sets off the fire blast.
         */
        long grappleMeteorUntil = 0L;
        /**
         * Opened for 120 ticks when an arrow tagged slb_c186_rift lands. Combo 186 cancels any
         * damage whose message id is fall until then.
         */
        long riftFallImmuneUntil = 0L;
        /**
         * Opened for 100 ticks each time a combo 205 holder is hurt. Its next hit of any kind
         * consumes it for +80%.
         */
        long aegisRetaliationUntil = 0L;
    }

    /**
     * Maps an entity UUID to its state, created lazily by stateOf. It is concurrent so that
     * creation with computeIfAbsent is atomic. The player tick clears the entire map when it holds
     * more than 256 entries, which also drops every other player's windows and counters.
     */
    private static final Map<UUID, PlayerComboState> STATES = new ConcurrentHashMap<>();

    /**
     * A private constructor, because all members are static.
     */
    private EnchantmentComboHandler() {}

    private static PlayerComboState stateOf(LivingEntity entity) {
        // Returns the existing state or stores a new one. A new state has every window closed and
        // every cooldown ready, so it never grants a pending riposte or immunity.
        return STATES.computeIfAbsent(entity.getUUID(), id -> new PlayerComboState());
    }

    /** Vrai quand le coup en cours vient d'un impact de projectile ; lu par safeHurt. */
    private static final ThreadLocal<Boolean> IN_PROJ_IMPACT = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * The name of the sub-compound of the player's persistent data that persistOf reads and
     * writes. The bitset of discovered combos is stored inside it.
     */
    private static final String TAG_PERSIST = "PlayerPersisted";
    /**
     * The key of the long[] bitset inside PlayerPersisted. Bit i is set once combo index i has
     * been announced to this player for the first time.
     */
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
        // Null targets, dead targets and non-positive amounts are dropped before the guard is
        // touched. A computed splash of 0, such as 55% of 0, therefore never calls hurt.
        if (target == null || !target.isAlive() || amount <= 0.0F) {
            return;
        }
        // A call made from inside another safeHurt's target.hurt is thrown away, not queued, so
        // combo damage can never cascade on the same thread.
        if (COMBO_HURT_GUARD.get()) {
            return;
        }
        // The flag is true only while onProjectileImpact runs on this thread. The old
        // invulnerability value is read before any change so that it can be put back later.
        boolean preserveIFrames = IN_PROJ_IMPACT.get();
        int prevInvuln = target.invulnerableTime;
        // Fenêtre courte : on la lève le temps du coup.
        if (preserveIFrames && prevInvuln <= 10) {
            // Only a short window of 10 ticks or less is cleared for the duration of the hit. A
            // longer window is left for hurt to apply its own rules to.
            target.invulnerableTime = 0;
        }
        // The guard is set just before hurt and cleared in the finally block, so an exception
        // thrown inside hurt cannot leave it stuck on and silence every later combo on this
        // thread.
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
        // The colour is unpacked as 0xRRGGBB, with bits 16 to 23 red, 8 to 15 green and 0 to 7
        // blue, and each channel is divided by 255. Example: 0x804020 gives about (0.502, 0.251,
        // 0.125). Anything above bit 23 is masked off.
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        return new net.minecraft.core.particles.DustParticleOptions(new Vector3f(r, g, b), scale);
    }

    /**
     * Logs a handler failure only the first time a given handler name and exception class occur
     * together, and later repeats are dropped silently. Every event handler here catches Throwable
     * and routes it to this method, so a failing combo does not leave the handler with an
     * exception.
     */
    private static void guard(String where, Throwable error) {
        if (REPORTED_ERRORS.add(where + ":" + error.getClass().getName())) {
            LOGGER.error("[deep_lucky_block] Erreur dans EnchantmentComboHandler#{}", where, error);
        }
    }

    private static boolean isWeedPlant(BlockState state) {
        // Matches only short grass, tall grass, fern, large fern and dead bush. The hoe
        // weed-clearing hit and the crop or weed block-break combos use it.
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN)
            || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH);
    }

    /** Adds a flat amount of saturation, capped at the current food level like vanilla eating. */
    private static void addSaturation(Player player, float amount) {
        net.minecraft.world.food.FoodData food = player.getFoodData();
        // Saturation is capped at the current food level. Example: food 14 with saturation 12.9
        // plus 0.15 gives 13.05, while saturation already at 14 stays at 14.
        food.setSaturation(Math.min(food.getFoodLevel(), food.getSaturationLevel() + amount));
    }

    private static boolean isFriendlySummon(LivingEntity candidate, LivingEntity owner) {
        // Only an exact match between slb_summon_owner and the owner's UUID counts as friendly. A
        // mob without the key, or a null argument, is treated as hostile, so area effects that
        // skip friendlies still hit it.
        if (candidate == null || owner == null) return false;
        return candidate.getPersistentData().hasUUID("slb_summon_owner")
            && candidate.getPersistentData().getUUID("slb_summon_owner").equals(owner.getUUID());
    }

    private static void repairMostDamagedArmor(LivingEntity entity, int amount) {
        // Starting with an empty stack and 0 means that undamaged armour is never picked, and with
        // nothing damaged the method does nothing.
        ItemStack worst = ItemStack.EMPTY;
        int maxDmg = 0;
        // The slots are scanned in the order head, chest, legs, feet, and the comparison is
        // strict, so a tie keeps the earlier slot. Example: helmet damage 5 and boots damage 12
        // picks the boots.
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty() && stack.isDamageableItem() && stack.getDamageValue() > maxDmg) {
                maxDmg = stack.getDamageValue();
                worst = stack;
            }
        }
        if (!worst.isEmpty()) {
            // The damage value is lowered by the amount but floored at 0. Example: boots at 1
            // repaired by 2 end at 0.
            worst.setDamageValue(Math.max(0, worst.getDamageValue() - amount));
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only living players pass this test. Other entities return before the try block, so the
        // mob-specific part of the server tick is not reached from this listener.
        if (!(event.getEntity() instanceof Player entity) || !entity.isAlive()) return;
        try {
            // On the client only the local motion tweaks run. Combos 34, 55 and 92 also have a
            // server-side branch below that repeats the same velocity change or grants the
            // matching buffs.
            if (entity.level().isClientSide()) {
                // Tick client : effets de mouvement prédictibles.
                handleClientComboMovement(entity);
                return;
            }
            // Every other effect, including buffs, area damage and state bookkeeping, is applied
            // here.
            handleServerComboTick(entity);
        } catch (Throwable t) {
            // Any throwable, including an Error, is reported once through guard and then
            // swallowed.
            guard("onEntityTick", t);
        }
    }

    /**
     * Tick client-side des combos qui modifient la vélocité du joueur.
     */
    private static void handleClientComboMovement(LivingEntity entity) {
        // The blocks below are independent and each reads the current delta, so scalings multiply
        // when several apply in one tick. Example: combos 63 and 93 together scale airborne
        // horizontal speed by 1.06 × 1.04 ≈ 1.10 per tick.
        if (!(entity instanceof Player player)) return;
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        // With no active combo none of the branches below can apply, so the method returns early.
        if (mask.isEmpty()) return;

        // 1. Combo 11 : pendant la consommation d'un aliment ou d'une potion au sol,
        // le joueur glisse légèrement plus vite.
        if (mask.has(11) && player.isUsingItem() && player.onGround()) {
            ItemStack use = player.getUseItem();
            // The FOOD data component covers every edible item. Potions match only the plain
            // potion item.
            if (use.get(DataComponents.FOOD) != null || use.is(Items.POTION)) {
                Vec3 delta = player.getDeltaMovement();
                // The band limits the boost to slow shuffling, with squared horizontal speed
                // between 0.0001 and 0.05, which is about 0.01 to 0.22 blocks per tick. Example:
                // 0.1 becomes 0.132, and standing still is left untouched.
                if (delta.horizontalDistanceSqr() > 0.0001 && delta.horizontalDistanceSqr() < 0.05) {
                    player.setDeltaMovement(delta.x * 1.32, delta.y, delta.z * 1.32);
                }
            }
        }

        // 2. Combo 14 : sous l'eau, la remontée est accélérée (plafonnée).
        if (mask.has(14) && player.isUnderWater() && player.getDeltaMovement().y > 0.01) {
            Vec3 delta = player.getDeltaMovement();
            // The upward speed is multiplied by 1.25 but capped at 0.42. Example: 0.2 becomes
            // 0.25, and 0.4 would give 0.5, so it is held at 0.42.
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
                // Velocity is replaced by the horizontal look direction at 0.85 blocks per tick
                // plus a lift of 0.12. A look almost straight up or down, with a flat length of
                // 0.01 or less, is skipped because it has no usable direction.
                flat = flat.normalize().scale(0.85);
                player.setDeltaMovement(flat.x, 0.12, flat.z);
                // Zeroing fallDistance is what cancels the fall damage, because landing damage is
                // computed from it.
                player.fallDistance = 0.0F;
            }
        }

        // 4. Combo 55 : en élytre à moins de 5 blocs du sol, légère accélération.
        if (mask.has(55) && player.isFallFlying()) {
            boolean nearGround = false;
            BlockPos pos = player.blockPosition();
            // Probes blocks 1 to 5 below the player's block position. Any non-air block, including
            // liquids and leaves, counts as near ground.
            for (int dist = 1; dist <= 5; dist++) {
                if (!player.level().getBlockState(pos.below(dist)).isAir()) {
                    nearGround = true;
                    break;
                }
            }
            if (nearGround) {
                Vec3 delta = player.getDeltaMovement();
                double speed = delta.length();
                // The boost applies only between 0.25 and 1.35 blocks per tick. Repeated 1.045
                // steps can climb up to the ceiling, but nothing scales the speed once it is above
                // 1.35.
                if (speed > 0.25 && speed < 1.35) {
                    player.setDeltaMovement(delta.scale(1.045));
                }
            }
        }

        // 5. Combo 63 : sprint en l'air = bonus de glissement horizontal, sans descente.
        if (mask.has(63) && !player.onGround() && player.isSprinting()) {
            Vec3 delta = player.getDeltaMovement();
            // The band is 0.04 to 0.85 squared, about 0.2 to 0.92 blocks per tick. The y value is
            // raised to at least 0, so the player stops descending while the boost applies.
            if (delta.horizontalDistanceSqr() > 0.04 && delta.horizontalDistanceSqr() < 0.85) {
                player.setDeltaMovement(delta.x * 1.06, Math.max(delta.y, 0.0), delta.z * 1.06);
            }
        }

        // 6. Combo 68 : en utilisant un objet contre un mur, on freine la chute
        // comme si on s'accrochait à la paroi.
        if (mask.has(68) && !player.onGround() && player.isUsingItem()
                && UniversalEnchantmentHandler.isTouchingHorizontalWall(player)) {
            // Touching a wall is judged by UniversalEnchantmentHandler.isTouchingHorizontalWall on
            // the same player.
            Vec3 delta = player.getDeltaMovement();
            // Limite la chute à -0.01 (presque statique) tant que l'objet est utilisé
            player.setDeltaMovement(delta.x, Math.max(delta.y, -0.01), delta.z);
            // fallDistance is reset on every tick spent clinging, so the eventual landing counts
            // only the fall after letting go.
            player.fallDistance = 0.0F;
        }

        // 7. Combo 92 : en bandant un arc ou une arbalète en l'air, la chute ralentit nettement.
        if (mask.has(92) && !player.onGround() && player.isUsingItem()
                && (player.getUseItem().is(Items.BOW) || player.getUseItem().is(Items.CROSSBOW))) {
            Vec3 delta = player.getDeltaMovement();
            // Only a descent faster than 0.02 is clamped. Each clamped tick also damps horizontal
            // speed by 8%, so 0.3 becomes 0.276.
            if (delta.y < -0.02) {
                player.setDeltaMovement(delta.x * 0.92, -0.02, delta.z * 0.92);
                player.fallDistance = 0.0F;
            }
        }

        // 8. Combo 93 : en l'air hors élytre, léger bonus de vitesse horizontale.
        if (mask.has(93) && !player.onGround() && !player.isFallFlying()) {
            Vec3 delta = player.getDeltaMovement();
            // The band is 0.01 to 0.55 squared, about 0.1 to 0.74 blocks per tick, with 4% added
            // per tick. The upper bound stops the per-tick compounding from growing without limit.
            if (delta.horizontalDistanceSqr() > 0.01 && delta.horizontalDistanceSqr() < 0.55) {
                player.setDeltaMovement(delta.x * 1.04, delta.y, delta.z * 1.04);
            }
        }
    }

    /** Renvoie (auto-créée) la sous-racine {@code PlayerPersisted} des données persistantes du joueur. */
    private static CompoundTag persistOf(ServerPlayer serverPlayer) {
        CompoundTag racine = serverPlayer.getPersistentData();
        // getCompound gives a new empty compound when the key is missing. Putting it back under
        // the same key makes later writes to the returned tag land in the player's data.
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
        // A negative index has no bit to set, so it reports "not new".
        if (index < 0) {
            return false;
        }
        CompoundTag playerTag = persistOf(serverPlayer);
        long[] bits = playerTag.getLongArray(TAG_COMBOS_VUS);
        // The index is split into a word and a bit. Example: index 70 gives word 70 >> 6 = 1 and
        // bit 70 & 63 = 6, so the mask is 1L << 6 = 64.
        int mot = index >> 6;
        if (mot >= bits.length) {
            // The array grows only to the word that is needed. Old words are copied and new ones
            // start at 0, so an empty array and index 70 give a length of 2.
            bits = Arrays.copyOf(bits, mot + 1);
        }
        long bit = 1L << (index & 63);
        // A bit that is already set means no write and a false result. That result is what lets
        // the discovery sound play only once per combo per player.
        if ((bits[mot] & bit) != 0L) {
            return false;
        }
        bits[mot] |= bit;
        // The array is stored again so that a grown copy replaces the old value.
        playerTag.putLongArray(TAG_COMBOS_VUS, bits);
        return true;
    }

    private static void handleServerComboTick(LivingEntity entity) {
        // Ne sont traités que les joueurs et les entités portant au moins un équipement enchanté ;
        // l'état d'un mob sans équipement enchanté est retiré pour ne pas accumuler d'UUID.
        if (!(entity instanceof Player)) {
            if (entity.tickCount % 10 != 0) return;   // échantillonne les mobs un tick sur 10
            if (!UniversalEnchantmentHandler.hasAnyEnchantedEquipment(entity)) {
                STATES.remove(entity.getUUID());
                return;
            }
        } else if ((entity.tickCount & 511) == 0 && STATES.size() > 256) {
            STATES.clear();
        }
        // The registry's mask for this entity. Every has(n) below reads it, and nothing in this
        // method changes it.
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(entity);
        PlayerComboState state = stateOf(entity);
        // Game time is used, not tickCount, so windows stored in state are compared with the same
        // clock that onLivingHurt, onShieldBlock and onProjectileImpact write with.
        long now = entity.level().getGameTime();

        // Annonce côté serveur de la première combo nouvellement active
        if (entity instanceof ServerPlayer sp) {
            // These are the combos that are in this tick's mask and were absent last tick.
            // Example: previous {3, 14} and current {3, 14, 20} give {20}.
            EnchantmentComboRegistry.ComboMask newlyOn = mask.andNot(state.prevServerMask);
            // During the player entity's first 20 ticks no banner is shown. Because prevServerMask
            // is still updated below, combos that were already active at that point are never
            // announced later.
            if (!newlyOn.isEmpty() && sp.tickCount > 20) {
                // The registry's list order decides which combo is announced first.
                for (EnchantmentComboRegistry.ComboDef c : EnchantmentComboRegistry.COMBOS) {
                    if (newlyOn.has(c.index())) {
                        MutableComponent banner = Component.translatable("tooltip.deep_lucky_block.combo_activated")
                            .withStyle(ChatFormatting.GOLD)
                            .append(c.translatedName())
                            .append(" ")
                            .append(c.tier().badge());
                        // The true flag shows the banner on the action bar instead of in chat.
                        sp.displayClientMessage(banner, true);
                        // The sound plays only on a combo's first-ever discovery, according to the
                        // persistent bitset. The banner and the halo appear on every activation.
                        // Ultra-rare combos get the louder challenge sound at a lower volume.
                        if (marquerComboDecouvert(sp, c.index())) {
                            sp.serverLevel().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                                c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.AMETHYST_BLOCK_CHIME,
                                SoundSource.PLAYERS,
                                c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? 0.65F : 0.95F, 1.35F);
                        }
                        // The halo uses the combo's own colour. Ultra-rare combos get 20 particles
                        // and the others 12.
                        EnchantmentParticleFX.crownHalo(sp, dustOf(c.rgb(), 1.15f), c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? 20 : 12);
                        // Any other combos that turned on in the same tick get no banner, because
                        // the whole mask is recorded as seen below.
                        break;   // une bannière à la fois
                    }
                }
            }
            // This runs on every server tick for players, including with an empty mask, so taking
            // gear off and putting it back on announces the combo again.
            state.prevServerMask = mask;
        }

        if (mask.isEmpty()) {
            // The motion snapshots are refreshed even with no combo, so the first tick after a
            // combo appears compares against last tick's values and not stale ones. wasOnGround
            // and maxFallDist are left as they were.
            state.prevY = entity.getY();
            state.prevPos = entity.position();
            state.wasFallFlying = entity.isFallFlying();
            state.wasSprinting = entity.isSprinting();
            state.wasShiftDown = entity.isShiftKeyDown();
            return;
        }
        // This is null on a non-server level. Branches that search for entities, spawn particles
        // or play sounds test it first.
        ServerLevel sl = entity.level() instanceof ServerLevel level ? level : null;

        // A 35-tick effect refreshed every 15 ticks stays on without a gap while blocking and
        // fades within 35 ticks after blocking stops. Most buffs below follow the same pattern: a
        // refresh period shorter than the duration.
        if (mask.has(1) && entity.isBlocking() && entity.tickCount % 15 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 35, 0, true, false));
        }
        // Attire les orbes d'expérience proches
        if (mask.has(3) && sl != null && entity.tickCount % 10 == 0) {
            // Every 10 ticks, each orb within 7.5 blocks of the bounding box keeps half its
            // velocity and gains 0.32 toward a point half a block above the feet. Orbs already
            // closer than about 0.22 blocks are left alone.
            for (ExperienceOrb orb : sl.getEntitiesOfClass(ExperienceOrb.class, entity.getBoundingBox().inflate(7.5))) {
                net.minecraft.world.phys.Vec3 pull = entity.position().add(0, 0.5, 0).subtract(orb.position());
                if (pull.lengthSqr() > 0.05) {
                    orb.setDeltaMovement(orb.getDeltaMovement().scale(0.5).add(pull.normalize().scale(0.32)));
                }
            }
            // Un item ramassable à proximité nourrit légèrement le joueur
            for (net.minecraft.world.entity.item.ItemEntity item : sl.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, entity.getBoundingBox().inflate(2.2))) {
                // The loop stops at the first item without a pickup delay. Because this block runs
                // only on multiples of 10, the % 40 test adds saturation on one pass in four.
                if (!item.hasPickUpDelay() && entity instanceof Player) {
                    if (entity.tickCount % 40 == 0) {
                        addSaturation((Player) entity, 0.15F);
                    }
                    break;
                }
            }
        }
        // Immobile 60 ticks → régénération
        if (mask.has(4)) {
            // A squared distance under 0.002 means less than about 0.045 blocks moved since last
            // tick. hurtTime 0 means the entity is not in its hurt animation.
            if (state.prevPos != null && entity.position().distanceToSqr(state.prevPos) < 0.002
                    && entity.hurtTime == 0) {
                state.stillTicks++;
                // After 60 still ticks, regeneration is refreshed every 25 ticks and hunger is
                // removed. Moving or being hit drops the count back to 0.
                if (state.stillTicks >= 60 && entity.tickCount % 25 == 0) {
                    entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 0, true, false));
                    entity.removeEffect(MobEffects.HUNGER);
                }
            } else {
                state.stillTicks = 0;
            }
        }
        // Fin de consommation d'un aliment ou d'une potion → absorption courte
        if (mask.has(11) && entity.isUsingItem() && entity.getUseItemRemainingTicks() == 2) {
            // getUseItemRemainingTicks() == 2 matches one tick near the end of eating or drinking,
            // so the absorption lands just before the item is consumed. The max keeps any larger
            // absorption.
            net.minecraft.world.item.ItemStack use = entity.getUseItem();
            if (use.get(net.minecraft.core.component.DataComponents.FOOD) != null
                    || use.is(net.minecraft.world.item.Items.POTION)) {
                entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 2.0f));
            }
        }
        // Sous l'eau → Vision Nocturne rafraîchie
        if (mask.has(14) && entity.isUnderWater() && entity.tickCount % 20 == 0) {
            // A 240-tick night vision refreshed every 20 ticks keeps the remaining time high,
            // which avoids the flicker of a nearly expired effect.
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
        }
        // La monture reçoit régénération et vitesse
        if (mask.has(20) && entity.getVehicle() instanceof LivingEntity mount && entity.tickCount % 25 == 0) {
            // Only a living vehicle is buffed. The ring appears only when the mount moves faster
            // than 0.2 blocks per tick horizontally.
            mount.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            mount.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
            if (sl != null && mount.getDeltaMovement().horizontalDistanceSqr() > 0.04) {
                EnchantmentParticleFX.shockwaveRing(sl, mount.getX(), mount.getY() + 0.05, mount.getZ(),
                    EnchantmentParticleFX.GOLD_DIVINE, 1.4, 8, 0.02);
            }
        }
        if (mask.has(26) && !entity.onGround() && entity.getDeltaMovement().y > 0.32) {
            // Each qualifying tick pushes the end 50 ticks ahead of the current time. onEntityJoin
            // reads bounceReadyUntil to speed up and tag arrows shot inside it.
            state.bounceReadyUntil = now + 50L;   // ~2.5 s
        }
        // Sous l'eau en profondeur (Y < 45) → Force II / Hâte II + souffle
        if (mask.has(27) && entity.isUnderWater() && entity.getY() < 45.0 && entity.tickCount % 20 == 0) {
            // Requires being underwater below Y 45. Every 20 ticks it grants Strength II and Haste
            // II for 50 ticks and adds 18 air, capped at the maximum.
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 1, true, false));   // II court
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
            entity.setAirSupply(Math.min(entity.getMaxAirSupply(), entity.getAirSupply() + 18));
        }
        // En altitude (Y >= 110) → vitesse + saut, soin léger
        if (mask.has(28) && entity.getY() >= 110.0 && entity.tickCount % 30 == 0) {
            // Above Y 110, Speed II and Jump II are refreshed every 30 ticks. Inside that block
            // the % 90 test heals 1 on every third pass.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 1, true, false));
            if (entity.tickCount % 90 == 0) {
                entity.heal(1.0F);
            }
        }

        // Pêche : effets une seule fois par hameçon accroché, téléportation sur l'hameçon en s'accroupissant
        if ((mask.has(32) || mask.has(57) || mask.has(78)) && entity instanceof Player fisher && fisher.fishing != null) {
            // Combos 32, 57 and 78 share one hook. Effects on the hooked entity and the teleport
            // are handled separately.
            FishingHook hook = fisher.fishing;
            if (hook.getHookedIn() instanceof LivingEntity hooked && !hook.getPersistentData().getBoolean("slb_hook_proc")) {
                // The flag on the hook marks the hooked-entity effects as done, so they run once
                // per cast even though this branch runs every tick while a mob stays hooked. A new
                // cast makes a new hook without the flag.
                hook.getPersistentData().putBoolean("slb_hook_proc", true);
                if (mask.has(32)) {
                    hooked.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                    fisher.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                }
                if (mask.has(57) && sl != null) {
                    // Deals 8 player-attack damage to the hooked entity once per cast.
                    safeHurt(hooked, fisher.damageSources().playerAttack(fisher), 8.0F);
                    EnchantmentParticleFX.burstOnEntity(hooked, ParticleTypes.ELECTRIC_SPARK, 14, 0.3, 0.05);
                    // Each Mob within 3.5 blocks of the fisher is thrown away from the fisher, not
                    // from the hooked mob, at 0.65 outward and 0.25 up. hurtMarked asks for the
                    // new velocity to be sent to clients.
                    for (Mob m : sl.getEntitiesOfClass(Mob.class, fisher.getBoundingBox().inflate(3.5))) {
                        Vec3 push = m.position().subtract(fisher.position());
                        if (push.lengthSqr() > 0.01) {
                            m.setDeltaMovement(push.normalize().scale(0.65).add(0, 0.25, 0));
                            m.hurtMarked = true;
                        }
                    }
                }
            }
            // This fires on the tick sneak is pressed, not while it is held, and only once the
            // hook has existed for more than 12 ticks.
            if (mask.has(78) && fisher.isShiftKeyDown() && !state.wasShiftDown && hook.tickCount > 12) {
                // The player lands 0.3 above the hook with fall distance cleared. The hook is then
                // discarded and fishing is set to null so the rod no longer counts as cast.
                fisher.teleportTo(hook.getX(), hook.getY() + 0.3, hook.getZ());
                fisher.fallDistance = 0.0f;
                if (sl != null) {
                    EnchantmentParticleFX.burstOnEntity(fisher, ParticleTypes.PORTAL, 18, 0.35, 0.08);
                    sl.playSound(null, fisher.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 1.2F);
                }
                hook.discard();
                fisher.fishing = null;
            }
        }

        // Chute > 2 blocs accroupi près du sol → chute annulée, invisibilité brève + vitesse
        if (mask.has(34) && !entity.onGround() && entity.fallDistance > 2.2f
                && entity.isShiftKeyDown()
                && !entity.level().getBlockState(entity.blockPosition().below(2)).isAir()) {
            // This is the server side of the client's sneak-landing dash. Because fallDistance is
            // zeroed here, the condition fails on the next tick, so the buffs fire once per fall.
            entity.fallDistance = 0.0f;
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 45, 0, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, true, false));
            if (sl != null) EnchantmentParticleFX.burstOnEntity(entity, ParticleTypes.CLOUD, 10, 0.3, 0.03);
        }
        // Glissade accroupie active → gèle les mobs proches
        if (mask.has(41) && entity.isShiftKeyDown()
                && now < entity.getPersistentData().getLong("slb_slide_active_until") && sl != null) {
            // The slide window's end tick is read from the persistent key slb_slide_active_until
            // and compared with game time.
            entity.clearFire();   // la glissade éteint le feu
            // The ring appears on even ticks only, which halves the particle traffic while
            // sliding.
            if ((entity.tickCount & 1) == 0) {
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.05, entity.getZ(),
                    EnchantmentParticleFX.FROST_CYAN, 1.15, 8, 0.02);
            }
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(2.6))) {
                if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                    // The max keeps a longer freeze that already exists. While the player keeps
                    // sliding nearby, the value is written again each tick.
                    mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), 200));   // ~10 s congelados
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2));
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.SNOWFLAKE, 5, 0.25, 0.02);
                }
            }
        }
        // An empty main hand refreshes Haste III every 20 ticks.
        if (mask.has(46) && entity.getMainHandItem().isEmpty() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 45, 2, true, false));
        }
        // Vol en élytres près du sol → légère accélération + dégâts aux mobs frôlés
        if (mask.has(55) && entity.isFallFlying() && sl != null) {
            // This is the server version of the low-glide boost. It also hurts mobs that the
            // player skims past.
            boolean nearGround = false;
            BlockPos bp = entity.blockPosition();
            for (int d = 1; d <= 5; d++) {
                if (!sl.getBlockState(bp.below(d)).isAir()) { nearGround = true; break; }
            }
            if (nearGround) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                // The scaling is applied on the server, and hurtMarked sends it to the player's
                // client.
                if (dm.length() > 0.25 && dm.length() < 1.35) {   // rebote sutil, nunca cohete
                    entity.setDeltaMovement(dm.scale(1.045));
                    entity.hurtMarked = true;
                }
                // On each server tick of a low glide, every non-friendly mob within 2.4 blocks is
                // passed to safeHurt for 6 flyIntoWall damage.
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(2.4))) {
                    if (!isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().flyIntoWall(), 6.0F);
                    }
                }
            }
        }
        // Frein aérien en élytres (accroupi) : révèle les mobs proches et fige le vol
        if (mask.has(56) && sl != null) {
            // Gliding and sneaking while the cooldown is over starts the brake. The cooldown is
            // counted from the start, so the next brake is possible 100 ticks after this one ends.
            if (entity.isFallFlying() && entity.isShiftKeyDown() && now >= state.airBrakeCooldownUntil) {
                state.airBrakeUntil = now + 60L;
                state.airBrakeCooldownUntil = now + 160L;
                // Every Mob within 24 blocks is made to glow for 100 ticks, whatever its owner.
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(24.0))) {
                    mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                }
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY(), entity.getZ(),
                    EnchantmentParticleFX.OVERCLOCK_CYAN, 2.2, 16, 0.02);
            }
            // While the window is open and the entity is airborne, velocity is pinned to a 0.01
            // upward drift, even after gliding stops, until the entity touches ground.
            if (now < state.airBrakeUntil && !entity.onGround()) {
                entity.setDeltaMovement(0.0, 0.01, 0.0);
                entity.hurtMarked = true;
                entity.fallDistance = 0.0f;
            }
        }
        // Below Y 32, Haste II is refreshed every 20 ticks.
        if (mask.has(60) && entity.getY() < 32.0 && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
        }
        // Every 25 ticks, non-friendly mobs within 4.5 blocks get Poison and Weakness for 70
        // ticks.
        if (mask.has(61) && sl != null && entity.tickCount % 25 == 0) {
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                if (!isFriendlySummon(mob, entity)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.POISON, 70, 0));
                    mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 70, 0));
                }
            }
        }
        // Début de sprint en l'air → élan horizontal dans la direction du regard
        if (mask.has(63) && entity.isSprinting() && !state.wasSprinting && !entity.onGround()) {
            // Sprint starting in mid-air replaces velocity with the horizontal look direction at
            // 1.15 blocks per tick and 0.05 up. A look with no horizontal part is skipped.
            Vec3 lk = entity.getLookAngle();
            Vec3 flat = new Vec3(lk.x, 0.0, lk.z);
            if (flat.lengthSqr() > 0.0001) {
                flat = flat.normalize();
                entity.setDeltaMovement(flat.x * 1.15, 0.05, flat.z * 1.15);
                entity.hurtMarked = true;
                // Opens a 35-tick window in which onLivingHurt cancels projectile damage for this
                // entity.
                state.horizonProjectileImmuneUntil = now + 35L;
                if (sl != null) {
                    EnchantmentParticleFX.cloudCushion(sl, entity.getX(), entity.getY() + 0.05, entity.getZ(), 1.1, true);
                }
            }
        }
        // Déplacement latéral par rapport au regard → charge latérale
        if (mask.has(65)) {
            // Lateral movement means the horizontal motion is mostly perpendicular to the look.
            Vec3 m = entity.getDeltaMovement();
            double hSpd = m.horizontalDistance();
            // Below 0.03 blocks per tick the direction is noise, so no charge starts.
            if (hSpd > 0.03) {
                Vec3 lk = entity.getLookAngle();
                double flatLk = Math.sqrt(lk.x * lk.x + lk.z * lk.z);
                // dot is the cosine between horizontal motion and horizontal look. The max avoids
                // dividing by 0 when looking straight up or down. Example: moving along x while
                // looking along z gives 0.
                double dot = (m.x * lk.x + m.z * lk.z) / Math.max(0.0001, hSpd * flatLk);
                // |dot| < 0.55 means roughly 57° to 123° away from the look line, which is
                // sideways. Moving straight forward or back gives about ±1 and does not charge.
                if (Math.abs(dot) < 0.55) {
                    state.lateralChargeUntil = now + 50L;
                }
            }
        }
        // Tir d'une arbalète chargée → vitesse, chance de récupérer une flèche
        if (mask.has(69)) {
            // Firing is detected as a change from charged last tick to not charged now in the main
            // hand. The previous value is kept in the persistent key slb_combo24_charged.
            ItemStack main = entity.getMainHandItem();
            boolean nowCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
            boolean prevCharged = entity.getPersistentData().getBoolean("slb_combo24_charged");
            // The same transition also happens when a charged crossbow leaves the main hand.
            if (prevCharged && !nowCharged) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 1, true, false));
                // Only players can receive the 30% arrow. Other entities still get the Speed II.
                if (entity instanceof Player pl && entity.getRandom().nextInt(100) < 30) {
                    pl.getInventory().add(new ItemStack(Items.ARROW, 1));
                }
                if (sl != null) {
                    EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.1, entity.getZ(),
                        ParticleTypes.FLAME, 1.1, 10, 0.03);
                }
            }
            // The flag is written on every tick, even with no crossbow, so moving a charged
            // crossbow into the hand just records it and fires nothing.
            entity.getPersistentData().putBoolean("slb_combo24_charged", nowCharged);
        }
        // Vol rapide en élytres → percute les mobs traversés
        if (mask.has(72) && entity.isFallFlying() && sl != null && entity.getDeltaMovement().lengthSqr() > 0.25) {
            // Triggers only when speed is above 0.5 blocks per tick, because the squared length
            // must exceed 0.25.
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(1.8))) {
                if (!isFriendlySummon(mob, entity)) {
                    safeHurt(mob, entity.damageSources().flyIntoWall(), 11.0F);
                    // The mob is thrown along the glider's direction at 1.15 plus 0.42 up, after
                    // taking 11 damage.
                    Vec3 ram = entity.getDeltaMovement().normalize().scale(1.15).add(0.0, 0.42, 0.0);
                    mob.setDeltaMovement(ram);
                    mob.hurtMarked = true;
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.CRIT, 12, 0.3, 0.08);
                }
            }
        }
        // Montée brusque d'au moins 1.45 bloc au sol → onde de choc proportionnelle
        if (mask.has(80) && !Double.isNaN(state.prevY)) {
            // This is the height gained since last tick. It does not run on an entity's first
            // tick, while prevY is still NaN.
            double dy = entity.getY() - state.prevY;
            if (dy >= 1.45 && entity.onGround() && sl != null) {
                // Damage is 3 + 1.4 × the rise, capped at 18. Example: a rise of 2.0 gives 5.8,
                // and any rise of about 10.7 or more gives 18.
                float dmg = (float) Math.min(18.0, 3.0 + dy * 1.4);
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.08, entity.getZ(),
                    EnchantmentParticleFX.EARTH_OCHRE, 3.6, 20, 0.05);
                sl.playSound(null, entity.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.45F, 0.75F);
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                    if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().mobAttack(entity), dmg);
                        // Horizontal velocity is kept and the vertical part is forced to 0.46, so
                        // hit mobs pop straight up.
                        mob.setDeltaMovement(mob.getDeltaMovement().x, 0.46, mob.getDeltaMovement().z);
                        mob.hurtMarked = true;
                    }
                }
            }
        }
        // Descente libre → soin, purge wither/poison, affaiblit et enflamme les morts-vivants
        if (mask.has(81) && !entity.onGround() && !entity.isShiftKeyDown() && entity.getDeltaMovement().y < 0.0
                && entity.tickCount % 30 == 0) {
            // Every 30 ticks of descending without sneaking, this heals 1 and removes Wither and
            // Poison.
            entity.heal(1.0F);
            entity.removeEffect(MobEffects.WITHER);
            entity.removeEffect(MobEffects.POISON);
            if (sl != null) {
                EnchantmentParticleFX.wingRibbons(entity, EnchantmentParticleFX.GOLD_DIVINE);
                // The search box is 6 blocks wide horizontally and 8 blocks tall. Only mobs tagged
                // undead are weakened and set burning for at least 40 ticks.
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(6.0, 8.0, 6.0))) {
                    if (mob.getType().is(EntityTypeTags.UNDEAD)) {
                        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
                        mob.setRemainingFireTicks(Math.max(mob.getRemainingFireTicks(), 40));
                    }
                }
            }
        }
        // Amortit le recul vertical subi
        if (mask.has(85) && entity.hurtTime > 0 && entity.getDeltaMovement().y > 0.25) {
            // Recoil counts only while hurtTime > 0 and with an upward speed above 0.25. The
            // vertical part is set to 0.05 and horizontal speed is cut to 40%.
            Vec3 dm = entity.getDeltaMovement();
            entity.setDeltaMovement(dm.x * 0.4, 0.05, dm.z * 0.4);
            entity.hurtMarked = true;
        }

        // Vie sous 35 % → Hâte III
        if (mask.has(86) && entity.getHealth() <= entity.getMaxHealth() * 0.35f) {
            // The condition is health at or below 35% of max, for example 7 of 20. Haste III is
            // granted on every such tick with a 30-tick duration, so it stops about 1.5 seconds
            // after healing above the line.
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 30, 2, true, false));
            if (sl != null && entity.tickCount % 12 == 0) {
                EnchantmentParticleFX.doubleHelix(entity, EnchantmentParticleFX.CRIMSON_BLOOD, EnchantmentParticleFX.SCARLET_MIST, 0.72, 6);
            }
        }

        // Em fogo ou sobre magma/obsidiana/lava → regeneração + força, incendeia mobs próximos
        if (mask.has(88)) {
            // Lava, magma and obsidian are checked one block below the feet. Being on fire or
            // inside lava also counts.
            BlockState below = entity.level().getBlockState(entity.blockPosition().below());
            boolean onFireOrMagma = entity.isOnFire() || entity.isInLava() ||
                below.is(Blocks.MAGMA_BLOCK) || below.is(Blocks.OBSIDIAN) || below.is(Blocks.LAVA);
            if (onFireOrMagma && entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1, true, false));
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 0, true, false));
                if (sl != null) {
                    EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.08, entity.getZ(), ParticleTypes.FLAME, 2.2, 12, 0.02);
                    for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(3.0))) {
                        if (!isFriendlySummon(mob, entity)) {
                            mob.setRemainingFireTicks(Math.max(mob.getRemainingFireTicks(), 60));
                        }
                    }
                }
            }
        }

        // Na água ou chuva → fôlego infinito + Graça do Golfinho
        if (mask.has(89) && (entity.isInWaterOrRain())) {
            // While wet, air is filled to the maximum on every tick, which makes drowning
            // impossible.
            entity.setAirSupply(entity.getMaxAirSupply());
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 50, 1, true, false));
            }
        }

        // Aterrissagem após voo rápido → impacto proporcional à velocidade
        if (mask.has(90)) {
            if (entity.isFallFlying()) {
                // While gliding, the tracked value becomes max(96% of itself, current speed).
                // Example: a peak of 1.2 followed by slowing to 0.9 tracks 1.152 on the next tick.
                state.lastFlightSpeed = Math.max(state.lastFlightSpeed * 0.96, entity.getDeltaMovement().length());
            } else if (state.wasFallFlying && entity.onGround() && state.lastFlightSpeed > 0.45 && sl != null) {
                // Damage is 6 + 10 × the tracked speed, capped at 26. Example: 1.2 gives 18. Only
                // the first grounded tick after gliding ends, with a tracked speed above 0.45,
                // sets off the slam.
                float slamDmg = (float) Math.min(26.0, 6.0 + state.lastFlightSpeed * 10.0);
                EnchantmentParticleFX.cloudCushion(sl, entity.getX(), entity.getY() + 0.08, entity.getZ(), 2.0, true);
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.12, entity.getZ(), ParticleTypes.GUST_EMITTER_SMALL, 4.5, 10, 0.04);
                sl.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.75F, 1.25F);
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(6.0))) {
                    if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().flyIntoWall(), slamDmg);
                        net.minecraft.world.phys.Vec3 away = mob.position().subtract(entity.position());
                        // A mob on the exact same spot would give a zero vector, which cannot be
                        // normalised, so it is thrown straight up instead.
                        if (away.lengthSqr() < 0.01) away = new net.minecraft.world.phys.Vec3(0, 0.5, 0);
                        mob.setDeltaMovement(away.normalize().scale(0.85).add(0, 0.52, 0));
                        mob.hurtMarked = true;
                    }
                }
                // The tracked speed is cleared only after a slam. A slow landing leaves the old
                // value, which then decays into the next flight.
                state.lastFlightSpeed = 0;
            }
        }
        // Planeio assistido enquanto mira com arco/besta
        if (mask.has(92) && !entity.onGround() && entity.isUsingItem() &&
            (entity.getUseItem().is(net.minecraft.world.item.Items.BOW) || entity.getUseItem().is(net.minecraft.world.item.Items.CROSSBOW))) {
            net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
            // This mirrors the client-side aiming glide. A descent faster than 0.02 is clamped to
            // 0.02 and horizontal speed is damped by 8%.
            if (dm.y < -0.02) {
                entity.setDeltaMovement(dm.x * 0.92, -0.02, dm.z * 0.92);
                entity.fallDistance = 0.0f;
            }
        }

        // Every 20 ticks, Wither, Slowness and Levitation are removed.
        if (mask.has(96) && entity.tickCount % 20 == 0) {
            entity.removeEffect(MobEffects.WITHER);
            entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            entity.removeEffect(MobEffects.LEVITATION);
        }
        if (mask.has(97) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 1, true, false));
        }
        // Anula o recuo horizontal ao ser atingido
        if (mask.has(98) && entity.hurtTime == 9) {
            // hurtTime is set to 10 on a hit and counts down, so 9 is the first server tick after
            // the hit. Zeroing horizontal velocity there cancels knockback while keeping any
            // downward motion.
            entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
            entity.hurtMarked = true;
        }
        // De dia sob o céu aberto → regeneração
        if (mask.has(100) && entity.tickCount % 25 == 0 && entity.level().isDay() && entity.level().canSeeSky(entity.blockPosition())) {
            // Requires daytime and open sky at the entity's block position.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 0, true, false));
        }
        // While wet, every 25 ticks this heals 1.5 and fills air.
        if (mask.has(101) && entity.isInWaterOrRain() && entity.tickCount % 25 == 0) {
            entity.heal(1.5F);
            entity.setAirSupply(entity.getMaxAirSupply());
        }
        if (mask.has(103) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 3, true, false));
        }
        // À noite ou com pouca luz → velocidade
        if (mask.has(104) && entity.tickCount % 20 == 0) {
            // getMaxLocalRawBrightness is checked at the feet. Either night or light 8 or lower
            // grants Speed III.
            int light = entity.level().getMaxLocalRawBrightness(entity.blockPosition());
            if (!entity.level().isDay() || light <= 8) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 2, true, false));
            }
        }
        if (mask.has(105) && entity.tickCount % 20 == 0) {
            entity.clearFire();
            entity.removeEffect(MobEffects.WITHER);
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
        }
        // Repara 1 ponto de durabilidade de cada peça equipada
        if (mask.has(106) && entity.tickCount % 20 == 0) {
            // Every equipment slot is repaired, including both hands, by 1 every 20 ticks.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack eq = entity.getItemBySlot(slot);
                if (!eq.isEmpty() && eq.isDamageableItem() && eq.getDamageValue() > 0) {
                    eq.setDamageValue(Math.max(0, eq.getDamageValue() - 1));
                }
            }
        }
        // Disparo de besta carregada → chance de recuperar uma flecha
        if (mask.has(108)) {
            // Same firing detection as combo 69, but with its own key slb_combo108_charged. A
            // player has a 50% chance per shot to get an arrow back.
            ItemStack main = entity.getMainHandItem();
            boolean nowCh = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
            boolean prevCh = entity.getPersistentData().getBoolean("slb_combo108_charged");
            if (prevCh && !nowCh && entity instanceof Player pl && entity.getRandom().nextBoolean()) {
                pl.getInventory().add(new ItemStack(Items.ARROW, 1));
            }
            entity.getPersistentData().putBoolean("slb_combo108_charged", nowCh);
        }

        if (mask.has(109) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 55, 2, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 0, true, false));
        }

        // Maior distância de queda desde a última vez no chão
        if (!entity.onGround()) {
            // The deepest fall is tracked for every airborne tick whether or not a landing combo
            // is active, so it is ready on the landing tick.
            state.maxFallDist = Math.max(state.maxFallDist, entity.fallDistance);
        }
        if (mask.has(119) && entity.isInWaterOrRain() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 1, true, false));
            entity.removeEffect(MobEffects.DIG_SLOWDOWN);
        }

        // Besta carregada ou em recarga → velocidade, sem lentidão
        if (mask.has(122)) {
            // Counts when the main hand holds a charged crossbow or the entity is loading any
            // crossbow.
            ItemStack mh = entity.getMainHandItem();
            boolean activeCrossbow = (mh.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(mh)) ||
                (entity.isUsingItem() && entity.getUseItem().getItem() instanceof CrossbowItem);
            // Every 15 ticks this grants Speed II for 45 ticks and removes Slowness.
            if (activeCrossbow && entity.tickCount % 15 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, true, false));
                entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
        }

        // Luz >= 9 → limpa lentidão/náusea/cegueira + velocidade
        if (mask.has(123) && entity.tickCount % 20 == 0) {
            // Light 9 or higher at the feet clears Slowness, Nausea and Blindness and grants
            // Speed.
            if (entity.level().getMaxLocalRawBrightness(entity.blockPosition()) >= 9) {
                entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                entity.removeEffect(MobEffects.CONFUSION);
                entity.removeEffect(MobEffects.BLINDNESS);
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
            }
        }

        // Salto com impulso horizontal → velocidade
        if (mask.has(126) && !entity.onGround() && state.wasOnGround &&
            entity.getDeltaMovement().horizontalDistanceSqr() > 0.008) {
            // Triggers on the jump edge when horizontal speed is above about 0.09 blocks per tick
            // (squared above 0.008).
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
        }

        // Agachado no chão → resistência e recuo reduzido
        if (mask.has(127) && entity.onGround() && entity.isShiftKeyDown()) {
            // Crouching on the ground refreshes Resistance II every 15 ticks.
            if (entity.tickCount % 15 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 35, 1, true, false));
            }
            if (entity.hurtTime == 9) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                // On the first tick after a hit, 80% of horizontal knockback is removed and the
                // vertical part is capped at 0.05.
                entity.setDeltaMovement(dm.x * 0.2, Math.min(0.05, dm.y * 0.2), dm.z * 0.2);
                entity.hurtMarked = true;
            }
        }

        // Salto agachado → velocidade + empurra os mobs próximos
        if (mask.has(137) && !entity.onGround() && state.wasOnGround &&
            (state.wasShiftDown || entity.isShiftKeyDown()) && entity.getDeltaMovement().y > 0.2 &&
            now >= state.springJumpCd) {
            // Requires the jump edge, sneak held now or on the previous tick, and a rise faster
            // than 0.2. The 30-tick cooldown stops repeated triggers from bunny-hopping.
            state.springJumpCd = now + 30L;                       // ~1.5s
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 70, 1, true, false));
            if (sl != null) {
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.1, entity.getZ(),
                    ParticleTypes.CLOUD, 3.0, 16, 0.04);
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(3.5))) {
                    if (!isFriendlySummon(mob, entity)) {
                        net.minecraft.world.phys.Vec3 push = mob.position().subtract(entity.position());
                        if (push.lengthSqr() > 0.01) {
                            mob.setDeltaMovement(push.normalize().scale(0.8).add(0, 0.32, 0));
                            mob.hurtMarked = true;
                        }
                    }
                }
            }
        }

        // Voo em élitros no Nether ou sobre fonte de calor → corrente ascendente
        if (mask.has(145) && entity.isFallFlying()) {
            // In the Nether every glide counts as an updraft.
            boolean hotUpdraft = entity.level().dimension() == net.minecraft.world.level.Level.NETHER;
            if (!hotUpdraft) {
                BlockPos base = entity.blockPosition();
                // Otherwise the 8 blocks below are scanned for lava, fire, soul fire, magma or a
                // campfire, stopping at the first match.
                for (int dy = 1; dy <= 8; dy++) {
                    BlockState bs = entity.level().getBlockState(base.below(dy));
                    if (bs.is(Blocks.LAVA) || bs.is(Blocks.FIRE) || bs.is(Blocks.SOUL_FIRE)
                        || bs.is(Blocks.MAGMA_BLOCK) || bs.is(Blocks.CAMPFIRE)) { hotUpdraft = true; break; }
                }
            }
            if (hotUpdraft) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                if (dm.y < 0.045) {   // sustentação discreta
                    // Adds 0.065 upward but caps the result at 0.045. Example: -0.1 becomes -0.035
                    // and 0.0 becomes 0.045, and a glider already rising faster is skipped by the
                    // check above.
                    entity.setDeltaMovement(dm.x, Math.min(0.045, dm.y + 0.065), dm.z);
                    entity.hurtMarked = true;
                    // The fall distance is cleared on each lifted tick, so leaving the glide after
                    // an updraft starts counting from zero.
                    entity.fallDistance = 0.0f;
                }
            }
        }

        // Encostado numa parede → regeneração
        if (mask.has(147) && entity.tickCount % 20 == 0) {
            // Wall contact is checked only every 20 ticks, and grants a 45-tick regeneration.
            if (UniversalEnchantmentHandler.isTouchingHorizontalWall(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 0, true, false));
            }
        }

        // Aterrissagem após queda de 3+ blocos → onda de choque
        if (mask.has(158) && entity.onGround() && !state.wasOnGround && state.maxFallDist >= 3.0f && sl != null) {
            // Fires on the landing tick after a fall of at least 3 blocks, using the peak kept in
            // maxFallDist before it is reset at the end of the tick.
            EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.1, entity.getZ(), EnchantmentParticleFX.EARTH_OCHRE, 4.0, 22, 0.05);
            sl.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.55F, 1.15F);
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.0))) {
                if (!isFriendlySummon(mob, entity)) {
                    safeHurt(mob, entity.damageSources().mobAttack(entity), 6.0F);
                    net.minecraft.world.phys.Vec3 away = mob.position().subtract(entity.position());
                    if (away.lengthSqr() > 0.01) {
                        mob.setDeltaMovement(away.normalize().scale(0.85).add(0, 0.42, 0));
                        mob.hurtMarked = true;
                    }
                }
            }
        }
        // While burning, fire resistance is refreshed every 20 ticks.
        if (mask.has(160) && entity.isOnFire() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 45, 0, true, false));
        }
        // Buff aos aliados invocados próximos
        if (mask.has(161) && sl != null && entity.tickCount % 25 == 0) {
            // Only this entity's own summons within 10 blocks get Strength and Resistance II.
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(10.0))) {
                if (isFriendlySummon(mob, entity)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                }
            }
        }

        // Em voo → repara o peitoral e eletrocuta os mobs próximos
        if (mask.has(169) && entity.isFallFlying() && entity.tickCount % 25 == 0) {
            // While gliding, every 25 ticks the chestplate slot, which is where an elytra is worn,
            // regains 1 durability.
            ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
            if (chest.isDamageableItem() && chest.getDamageValue() > 0) {
                chest.setDamageValue(Math.max(0, chest.getDamageValue() - 1));
            }
            // Non-friendly mobs within 4.5 blocks take 5 lightning damage at the same 25-tick
            // rate.
            if (sl != null) {
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                    if (isFriendlySummon(mob, entity)) continue;
                    safeHurt(mob, entity.damageSources().lightningBolt(), 5.0F);
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.ELECTRIC_SPARK, 8, 0.3, 0.04);
                }
            }
        }

        // While burning, Strength II, Regeneration II and Fire Resistance are refreshed every 20
        // ticks.
        if (mask.has(173) && entity.isOnFire() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 45, 0, true, false));
        }

        // While wet, Regeneration II is refreshed every 20 ticks.
        if (mask.has(174) && entity.isInWaterOrRain() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
        }

        // In daytime, this heals 1 every 30 ticks.
        if (mask.has(175) && entity.level().isDay() && entity.tickCount % 30 == 0) {
            entity.heal(1.0F);
        }

        // Resistance II is refreshed every 20 ticks without any condition.
        if (mask.has(177) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, true, false));
        }

        // Aterrissagem dentro da janela do meteoro → impacto de fogo (uma vez)
        if (mask.has(181) && entity.onGround() && !state.wasOnGround && now < state.grappleMeteorUntil && sl != null) {
            // Setting the window to 0 makes the blast fire once. Whichever runs first, this
            // landing branch or the fall-damage branch in onLivingHurt, closes the window for the
            // other.
            state.grappleMeteorUntil = 0L;
            EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.15, entity.getZ(), ParticleTypes.LAVA, 4.8, 24, 0.06);
            sl.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F, 1.15F);
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(5.0))) {
                if (isFriendlySummon(mob, entity)) continue;
                safeHurt(mob, entity.damageSources().onFire(), 9.0F);
                mob.setRemainingFireTicks(Math.max(mob.getRemainingFireTicks(), 80));
            }
        }

        // Buffs para si, para os jogadores e para os aliados invocados próximos
        if (mask.has(182) && entity.tickCount % 25 == 0) {
            // Every 25 ticks this buffs the holder, then every Player within 12 blocks and this
            // entity's own summons.
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            if (sl != null) {
                // The holder itself is skipped in the loop because it was buffed just above.
                for (LivingEntity ally : sl.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(12.0))) {
                    if (ally == entity) continue;
                    if (ally instanceof Player || (ally instanceof Mob m && isFriendlySummon(m, entity))) {
                        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false));
                        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
                        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
                    }
                }
            }
        }


        // Buffs para a montaria (resistência ao fogo + absorção leve)
        if (mask.has(185) && entity.isPassenger() && entity.getVehicle() instanceof LivingEntity mount && entity.tickCount % 25 == 0) {
            // Only a living vehicle gets fire resistance and Absorption II.
            mount.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false));
            mount.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 60, 1, true, false));
        }

        // Regeneração constante + dano de trovão leve ao saltar
        if (mask.has(188)) {
            // Regeneration II is refreshed every 40 ticks, with a 55-tick duration, so it never
            // lapses.
            if (entity.tickCount % 40 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 1, true, false));
            }
            // On the jump edge with a rise above 0.2, non-friendly mobs within 4 blocks take 5
            // lightning damage.
            if (!entity.onGround() && state.wasOnGround && entity.getDeltaMovement().y > 0.2) {
                if (sl != null) {
                    EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.15, entity.getZ(), ParticleTypes.ELECTRIC_SPARK, 3.6, 18, 0.05);
                    for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.0))) {
                        if (!isFriendlySummon(mob, entity)) {
                            safeHurt(mob, entity.damageSources().lightningBolt(), 5.0F);
                        }
                    }
                }
            }
        }

        // Every 20 ticks this grants Haste III and fire resistance.
        if (mask.has(193) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 2, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
        }

        // Fome saciada (>= 14) → absorção
        if (mask.has(196)) {
            if (entity.tickCount % 25 == 0) {
                // A player with food 14 or more is raised to at least 10 absorption every 25
                // ticks. Higher absorption is kept.
                if (entity instanceof Player player2 && player2.getFoodData().getFoodLevel() >= 14) {
                    entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 10.0f));
                }
            }
        }

        // Airborne or gliding refreshes Regeneration II every 20 ticks.
        if (mask.has(199) && (entity.isFallFlying() || !entity.onGround()) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
        }

        // Strength II and Resistance II are refreshed every 20 ticks without any condition.
        if (mask.has(200) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, true, false));
        }

        // Luck III and Regeneration II are refreshed every 20 ticks.
        if (mask.has(201) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 55, 2, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 1, true, false));
        }

        // Every 20 ticks this grants Haste IV and fire resistance and repairs every equipped slot
        // by 1.
        if (mask.has(203) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 3, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack eq = entity.getItemBySlot(slot);
                if (!eq.isEmpty() && eq.isDamageableItem() && eq.getDamageValue() > 0) {
                    eq.setDamageValue(Math.max(0, eq.getDamageValue() - 1));
                }
            }
        }

        // Night vision for 260 ticks is refreshed every 20 ticks.
        if (mask.has(204) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
        }

        // Regeneration II is refreshed every 20 ticks.
        if (mask.has(205)) {
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1, true, false));
            }
            // Horizontal knockback is cancelled on the first tick after a hit, the same as combo
            // 98.
            if (entity.hurtTime == 9) {
                entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);   // KB resist leve
                entity.hurtMarked = true;
            }
        }

        // Resistência ao fogo + fôlego; ao saltar → cura e choque nos mobs próximos
        if (mask.has(206)) {
            // Every 20 ticks this grants fire resistance and fills air.
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
                entity.setAirSupply(entity.getMaxAirSupply());   // fôlego infinito base
            }
            // On the jump edge this heals 2 and sends 6 lightning damage to non-friendly mobs
            // within 4.5 blocks. The heal is given only when a server level is present.
            if (!entity.onGround() && state.wasOnGround && entity.getDeltaMovement().y > 0.2) {
                if (sl != null) {
                    entity.heal(2.0F);
                    EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.15, entity.getZ(), ParticleTypes.ELECTRIC_SPARK, 4.0, 20, 0.05);
                    for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                        if (!isFriendlySummon(mob, entity)) {
                            safeHurt(mob, entity.damageSources().lightningBolt(), 6.0F);
                        }
                    }
                }
            }
        }

        // Limpa veneno/wither de si e aplica-os aos mobs próximos
        if (mask.has(207) && entity.tickCount % 20 == 0) {
            // Every 20 ticks, Poison and Wither are removed from the holder and applied to
            // non-friendly mobs within 6 blocks.
            entity.removeEffect(MobEffects.POISON);
            entity.removeEffect(MobEffects.WITHER);
            if (sl != null) {
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(6.0))) {
                    if (!isFriendlySummon(mob, entity)) {
                        mob.addEffect(new MobEffectInstance(MobEffects.POISON, 70, 1));
                        mob.addEffect(new MobEffectInstance(MobEffects.WITHER, 70, 0));
                    }
                }
            }
        }

        // Buffs por raio aos aliados invocados
        if (mask.has(208) && sl != null && entity.tickCount % 25 == 0) {
            // Every 25 ticks, own summons within 14 blocks get Strength II, Resistance II and
            // Speed II.
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(14.0))) {
                if (isFriendlySummon(mob, entity)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
                }
            }
        }

        // Luck IV is refreshed every 20 ticks.
        if (mask.has(209) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 55, 3, true, false));
        }

        // Efeitos específicos apenas para o jogador
        if (entity instanceof Player player && sl != null) {
            // This section is for players only and needs a server level. The block below the feet
            // is read once and shared by the combos that follow.
            BlockPos playerPos = player.blockPosition();
            BlockState belowState = sl.getBlockState(playerPos.below());
            // The block's translation key is matched by substring, so combos 224 and 290 match any
            // block whose key contains snow, ice, magma or obsidian, including blocks from other
            // mods.
            String belowId = belowState.getBlock().getDescriptionId();

            // Light 12 or higher at the feet, checked every 30 ticks, grants Speed.
            if (mask.has(219) && player.tickCount % 30 == 0) {
                if (sl.getMaxLocalRawBrightness(playerPos) >= 12) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 0, true, false));
                }
            }

            // Em cavernas profundas (Y < 32): visão noturna + dig speed leve
            if (mask.has(221) && player.tickCount % 40 == 0) {
                // Below Y 32, checked every 40 ticks, grants night vision and Haste.
                if (player.getY() < 32) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 65, 0, true, false));
                }
            }

            // Em neve/gelo: velocidade leve, sem lentidão
            if (mask.has(224) && player.tickCount % 25 == 0) {
                // Also matches a snow layer in the player's own block, not only the block below.
                if (belowId.contains("snow") || belowId.contains("ice") || sl.getBlockState(playerPos).is(Blocks.SNOW)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                    player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                }
            }

            // Standing on farmland grants Speed every 25 ticks.
            if (mask.has(233) && player.tickCount % 25 == 0) {
                if (belowState.is(Blocks.FARMLAND)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                }
            }

            // In daylight, under open sky and on grass or farmland, this heals 1 every 120 ticks.
            if (mask.has(234) && player.tickCount % 120 == 0) {
                if (sl.isDay() && sl.canSeeSky(playerPos)) {
                    if (belowState.is(Blocks.GRASS_BLOCK) || belowState.is(Blocks.FARMLAND)) {
                        player.heal(1.0F);
                    }
                }
            }

            // Caminhar em dirt_path/farmland repara lentamente a enxada na mão
            if (mask.has(235) && player.tickCount % 100 == 0) {
                // On a path or farmland, a damaged hoe in the main hand regains 1 durability every
                // 100 ticks. Because the damage must be above 0, the value cannot go below 0.
                if (belowState.is(Blocks.DIRT_PATH) || belowState.is(Blocks.FARMLAND)) {
                    ItemStack mh = player.getMainHandItem();
                    if (mh.getItem() instanceof HoeItem && mh.isDamageableItem() && mh.getDamageValue() > 0) {
                        mh.setDamageValue(mh.getDamageValue() - 1);
                    }
                }
            }

            // Faz crescer uma cultura próxima
            if (mask.has(239) && player.tickCount % 80 == 0) {
                // Scans a 5×3×5 box around the feet. Each crop that is not fully grown gets a
                // 1-in-4 roll, and the first success stops the scan, so at most one crop grows
                // every 80 ticks.
                for (BlockPos cp : BlockPos.betweenClosed(playerPos.offset(-2, -1, -2), playerPos.offset(2, 1, 2))) {
                    BlockState cs = sl.getBlockState(cp);
                    if (cs.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop) {
                        if (!crop.isMaxAge(cs) && sl.random.nextInt(4) == 0) {
                            // Flag 2 sends the block change to clients without a neighbour update.
                            // age + 1 stays valid because mature crops were excluded above.
                            sl.setBlock(cp, crop.getStateForAge(crop.getAge(cs) + 1), 2);
                            break;   // 1 crop/ciclo
                        }
                    }
                }
            }

            // In water or rain, dolphin's grace and water breathing are refreshed every 30 ticks.
            if (mask.has(252) && player.tickCount % 30 == 0) {
                if (player.isInWaterOrRain()) {
                    player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 55, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 55, 0, true, false));
                }
            }

            // Fully underwater, night vision is refreshed every 40 ticks.
            if (mask.has(253) && player.tickCount % 40 == 0) {
                if (player.isUnderWater()) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
                }
            }

            // In water, water breathing is refreshed every 35 ticks.
            if (mask.has(254) && player.tickCount % 35 == 0) {
                if (player.isInWater()) {
                    player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false));
                }
            }

            // A pescar → resistência + afasta os phantoms
            if (mask.has(257) && player.fishing != null && player.tickCount % 25 == 0) {
                // While a hook is out, this grants Resistance every 25 ticks and pushes phantoms
                // within 7 blocks away.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 0, true, false));
                for (Phantom ph : sl.getEntitiesOfClass(Phantom.class, player.getBoundingBox().inflate(7.0))) {
                    Vec3 away = ph.position().subtract(player.position());
                    // A phantom exactly on the player is skipped because it gives no direction.
                    // hurtMarked is not set here.
                    if (away.lengthSqr() > 0.01) ph.setDeltaMovement(away.normalize().scale(0.65).add(0, 0.25, 0));
                }
            }

            // While sprinting, every 30 ticks this grants Speed and adds 0.08 saturation.
            if (mask.has(260) && player.isSprinting() && player.tickCount % 30 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, true, false));
                addSaturation(player, 0.08F);
            }

            // Jump Boost is refreshed every 40 ticks.
            if (mask.has(261) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.JUMP, 65, 0, true, false));
            }

            // A living mount gets Regeneration every 40 ticks.
            if (mask.has(262) && player.getVehicle() instanceof LivingEntity steed && player.tickCount % 40 == 0) {
                steed.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 65, 0, true, false));
            }

            // De dia sob o céu → sem lentidão, cura lenta
            if (mask.has(263)) {
                // In daylight under open sky, Slowness is removed every 40 ticks and 1 health is
                // healed every 160 ticks.
                if (sl.isDay() && sl.canSeeSky(playerPos)) {
                    if (player.tickCount % 40 == 0) {
                        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    }
                    if (player.tickCount % 160 == 0) {
                        player.heal(1.0F);
                    }
                }
            }

            // Aterrissagem após queda de 3+ blocos
            boolean landedHard = player.onGround() && !state.wasOnGround && state.maxFallDist >= 3.0F;
            // landedHard is true only on the first grounded tick after a fall that peaked at 3
            // blocks or more. It must be computed before maxFallDist is reset at the end of the
            // tick.
            if ((mask.has(264) || mask.has(308)) && landedHard) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
            }
            if (mask.has(301) && landedHard) {
                // After a hard landing, non-friendly mobs within 3 blocks take 3 damage.
                for (Mob m : sl.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(3.0))) {
                    if (!isFriendlySummon(m, player)) {
                        safeHurt(m, player.damageSources().playerAttack(player), 3.0F);
                    }
                }
            }

            // While sprinting, every 120 ticks the most damaged armour piece regains 1.
            if (mask.has(267) && player.isSprinting() && player.tickCount % 120 == 0) {
                repairMostDamagedArmor(player, 1);
            }

            // Out of water, Speed is refreshed every 35 ticks.
            if (mask.has(268) && !player.isInWater() && player.tickCount % 35 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 0, true, false));
            }

            // An empty main hand refreshes Haste every 30 ticks.
            if (mask.has(277) && player.getMainHandItem().isEmpty() && player.tickCount % 30 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 0, true, false));
            }

            // Ferramenta em mão com 65 % de desgaste ou mais → resistência
            if (mask.has(283)) {
                if (player.tickCount % 35 == 0) {
                    net.minecraft.world.item.ItemStack mh = player.getMainHandItem();
                    net.minecraft.world.item.ItemStack oh = player.getOffhandItem();
                    // Wear of 65% or more on either hand counts. Example: a tool with 250
                    // durability qualifies from a damage value of 163, since 250 × 0.65 = 162.5.
                    boolean lowD = (mh.isDamageableItem() && mh.getDamageValue() >= mh.getMaxDamage() * 0.65f)
                                || (oh.isDamageableItem() && oh.getDamageValue() >= oh.getMaxDamage() * 0.65f);
                    if (lowD) {
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 55, 0, true, false));
                    }
                }
            }

            // While blocking, Speed is refreshed every 15 ticks.
            if (mask.has(285) && player.isBlocking() && player.tickCount % 15 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, true, false));
            }

            // Being on fire, or standing on a block whose key contains magma or obsidian, grants
            // Speed every 25 ticks.
            if (mask.has(290) && player.tickCount % 25 == 0) {
                if (player.isOnFire() || belowId.contains("magma") || belowId.contains("obsidian")) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, true, false));
                }
            }

            // Fire resistance is refreshed every 40 ticks.
            if (mask.has(298) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 65, 0, true, false));
            }

            // Every 80 ticks, heals 2 if the player is sprinting or in water.
            if (mask.has(302) && player.tickCount % 80 == 0) {
                if (player.isSprinting() || player.isInWater()) {
                    player.heal(2.0F);
                }
            }

            // Haste II is refreshed every 35 ticks.
            if (mask.has(303) && player.tickCount % 35 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 55, 1, true, false));
            }

            // Resistance is refreshed every 40 ticks.
            if (mask.has(309) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 65, 0, true, false));
            }
        }

        // The fall peak is reset only after every landing check above has read it.
        if (entity.onGround()) {
            state.maxFallDist = 0.0f;
        }
        // The snapshots are written last, so every branch in this tick saw the previous tick's
        // values.
        state.wasOnGround = entity.onGround();
        state.prevY = entity.getY();
        state.prevPos = entity.position();
        state.wasFallFlying = entity.isFallFlying();
        state.wasSprinting = entity.isSprinting();
        state.wasShiftDown = entity.isShiftKeyDown();
    }

    // ══════════════════════════════════════════════════════════════════════════════════════
    //  INCOMING DAMAGE — combo effects of the defender, the ATTACKER (source.getEntity()) and
    //  the mounted player (controlling passenger) are evaluated here.
    // ══════════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        // Damage dealt from inside safeHurt passes through untouched, so splash and echo damage
        // from combos is not scaled again by either side's combos.
        if (COMBO_HURT_GUARD.get()) return;
        try {
            // Each change below reads the amount already changed by the lines above it, so
            // multipliers compound in the order written. Example: a hit of 10 against defender
            // combos 96 and 109 becomes 10 × 0.85 × 0.75 = 6.375.
            LivingEntity victim = event.getEntity();

            // The entity credited with the damage, which for arrows and tridents is the shooter.
            // It is null for environmental damage, so every attacker check below fails for such
            // damage.
            Entity rawAttacker = event.getSource().getEntity();

            long now = victim.level().getGameTime();

            // Halberd vulnerability — amplifies every incoming hit by 25%
            if (now < victim.getPersistentData().getLong("slb_halberd_vuln_until")) {
                // The key is written by the combo 39 shovel hit for 100 ticks. Every later hit on
                // the victim within that time gains 25%, whoever deals it.
                event.setAmount(event.getAmount() * 1.25f);
            }

            // #262: a mount ridden by a player with this combo takes 15% less
            if (victim.getControllingPassenger() instanceof Player rider262
                    && EnchantmentComboRegistry.hasCombo(rider262, 262)) {
                // The check is on the mount's controlling passenger, so the reduction protects the
                // mount only while a player with combo 262 is steering it.
                event.setAmount(event.getAmount() * 0.85f);
            }

            // ── Defender enchants ──────────────────────────────────────────────────────
            EnchantmentComboRegistry.ComboMask defMask = EnchantmentComboRegistry.getActiveMask(victim);
            // Defender combos run only when the victim has any active combo. The emperor heal and
            // the attacker section below run either way.
            if (!defMask.isEmpty()) {
                PlayerComboState defSt = stateOf(victim);

                // #253: submerged defender takes 15% less
                if (defMask.has(253) && victim.isUnderWater()) {
                    // Fully submerged, the defender takes 15% less.
                    event.setAmount(event.getAmount() * 0.85f);
                }

                // #247: fall damage is cancelled while the safe-fall window is open
                if (defMask.has(247) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    // The key is written by the C247 arrow impact 80 ticks ahead. A fall inside
                    // that window is cancelled, and the return skips every later change for this
                    // hit.
                    if (now < victim.getPersistentData().getLong("slb_c247_fall_safe")) {
                        event.setCanceled(true);
                        return;
                    }
                }
                // #261: falls cost 30% less
                if (defMask.has(261) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    // Fall reductions stack with each other. Example: a fall of 10 with 261, 268
                    // and 301 becomes 10 × 0.7 × 0.75 × 0.5 = 2.625.
                    event.setAmount(event.getAmount() * 0.7f);
                }
                // #266: fall/wall damage halved
                if (defMask.has(266) && (event.getSource().is(DamageTypeTags.IS_FALL)
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    // Wall damage is recognised by its message id flyIntoWall, because no tag is
                    // tested for it.
                    event.setAmount(event.getAmount() * 0.5f);
                }
                // #268: fall damage cut by 25%
                if (defMask.has(268) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    event.setAmount(event.getAmount() * 0.75f);
                }

                // #272: a hit from a living attacker grants Strength, at most once per 80 ticks
                if (defMask.has(272) && rawAttacker instanceof LivingEntity) {
                    // The cooldown end lives in the persistent key slb_c272_cd, so hits within 80
                    // ticks of a trigger grant nothing.
                    if (now >= victim.getPersistentData().getLong("slb_c272_cd")) {
                        victim.getPersistentData().putLong("slb_c272_cd", now + 80L);
                        victim.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
                    }
                }

                // #275: crouching takes 15% less and sets the attacker on fire
                if (defMask.has(275) && victim.isShiftKeyDown()) {
                    // Applies 15% less while the victim crouches, and a living attacker burns for
                    // at least 40 ticks.
                    event.setAmount(event.getAmount() * 0.85f);
                    if (rawAttacker instanceof LivingEntity livAtk275) {
                        livAtk275.setRemainingFireTicks(Math.max(livAtk275.getRemainingFireTicks(), 40));
                    }
                }
                // #276: with an empty main hand take 15% less and charge a counter-punch
                if (defMask.has(276) && victim.getMainHandItem().isEmpty()) {
                    event.setAmount(event.getAmount() * 0.85f);
                    // Arms a counter-punch charge for 80 ticks in slb_c276_charge. The attacker
                    // section reads it when this entity later punches bare-handed.
                    victim.getPersistentData().putLong("slb_c276_charge", now + 80L);
                }

                // #290: fire damage 25% lower
                if (defMask.has(290) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    // Damage tagged as fire is reduced by 25%.
                    event.setAmount(event.getAmount() * 0.75f);
                }
                // #291: hot floor (magma) damage ignored
                if (defMask.has(291) && "hotFloor".equals(event.getSource().getMsgId())) {
                    // Damage whose message id is hotFloor is cancelled outright.
                    event.setCanceled(true);
                    return;
                }
                // #299: 2+ foes within 4 blocks — 10% cut
                if (defMask.has(299) && victim.level() instanceof ServerLevel sl299D) {
                    // Counts living, non-friendly Mobs within 4 blocks, which includes the
                    // attacker if it is a Mob.
                    int near299 = sl299D.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0),
                            m -> m.isAlive() && !isFriendlySummon(m, victim)).size();
                    if (near299 >= 2) {
                        event.setAmount(event.getAmount() * 0.9f);
                    }
                }
                // #301: 50% less fall damage
                if (defMask.has(301) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    // Fall damage is halved.
                    event.setAmount(event.getAmount() * 0.5f);
                }
                // #307: all incoming damage cut 18%, and crouching stops horizontal and
                // upward motion.
                if (defMask.has(307)) {
                    // All damage is cut by 18%. Crouching also stops horizontal and upward motion
                    // on the same hit.
                    event.setAmount(event.getAmount() * 0.82f);
                    if (victim.isShiftKeyDown()) {
                        victim.setDeltaMovement(0.0, Math.min(0.0, victim.getDeltaMovement().y), 0.0);
                    }
                }
                // #308: falls and walls hurt 60% less
                if (defMask.has(308) && (event.getSource().is(DamageTypeTags.IS_FALL)
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    // Fall and wall damage is cut by 60%.
                    event.setAmount(event.getAmount() * 0.4f);
                }

                // #12: phantoms, vexes and bees deal 30% less and are pushed away on the hit.
                if (defMask.has(12) && (rawAttacker instanceof Phantom
                        || rawAttacker instanceof Vex || rawAttacker instanceof Bee)) {
                    // Only phantom, vex or bee attackers qualify. They deal 30% less and are
                    // pushed 0.75 away plus 0.25 up.
                    event.setAmount(event.getAmount() * 0.7f);
                    Vec3 away = rawAttacker.position().subtract(victim.position());
                    if (away.lengthSqr() > 0.01) {
                        rawAttacker.setDeltaMovement(away.normalize().scale(0.75).add(0, 0.25, 0));
                    }
                }

                // #21: 15% less damage from everything at food level 18 or more.
                if (defMask.has(21) && victim instanceof Player vp
                        && vp.getFoodData().getFoodLevel() >= 18) {
                    // Players with food 18 or more take 15% less.
                    event.setAmount(event.getAmount() * 0.85f);
                }
                // #29: with at most one foe within 7 blocks, take 20% less.
                if (defMask.has(29) && victim.level() instanceof ServerLevel slSolo) {
                    // With at most one living, non-friendly Mob within 7 blocks, the defender
                    // takes 20% less. The attacking Mob counts toward that one.
                    int foes = slSolo.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(7.0),
                            m -> m.isAlive() && !isFriendlySummon(m, victim)).size();
                    if (foes <= 1) {
                        event.setAmount(event.getAmount() * 0.8f);
                    }
                }
                // #36: fire damage is cancelled and heals, at most once per 30 ticks.
                if (defMask.has(36) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    // Fire damage is cancelled and the flames cleared. The heal of 4 is limited to
                    // once per 30 ticks through slb_fire_heal_cd.
                    event.setCanceled(true);
                    victim.clearFire();
                    if (now >= victim.getPersistentData().getLong("slb_fire_heal_cd")) {
                        victim.getPersistentData().putLong("slb_fire_heal_cd", now + 30L);
                        victim.heal(4.0f);
                    }
                    return;
                }

                // #60: suffocation in walls is ignored.
                if (defMask.has(60) && "inWall".equals(event.getSource().getMsgId())) {
                    // Damage whose message id is inWall is cancelled.
                    event.setCanceled(true);
                    return;
                }
                // #63: projectiles are ignored while the projectile immunity window is open.
                if (defMask.has(63) && now < defSt.horizonProjectileImmuneUntil
                        && event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                    // Projectile damage is cancelled while the combo 63 dash window is open.
                    event.setCanceled(true);
                    return;
                }
                // #68: fall damage is ignored while the grapple shield is up.
                if (defMask.has(68) && now < defSt.grappleShieldUntil
                        && "fall".equals(event.getSource().getMsgId())) {
                    // Inside the grapple window, only damage whose message id is fall is
                    // cancelled.
                    event.setCanceled(true);
                    return;
                }
                // #72/#90: fall and wall damage are ignored.
                if ((defMask.has(72) || defMask.has(90)) && ("fall".equals(event.getSource().getMsgId())
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    // Combos 72 and 90 cancel fall and wall damage with no window.
                    event.setCanceled(true);
                    return;
                }
                // #93: 25% chance to dodge projectiles.
                if (defMask.has(93) && event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                        && victim.getRandom().nextInt(100) < 25) {
                    // A 25% roll dodges projectile damage, shows a cloud burst, and skips
                    // everything after.
                    event.setCanceled(true);
                    EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 10, 0.3, 0.04);
                    return;
                }
                // #104: at night or in low light, 30% chance to dodge the hit.
                if (defMask.has(104)) {
                    int light = victim.level().getMaxLocalRawBrightness(victim.blockPosition());
                    // At night or in light 8 or lower, a 30% roll dodges any hit.
                    if ((!victim.level().isDay() || light <= 8) && victim.getRandom().nextInt(100) < 30) {
                        event.setCanceled(true);
                        EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 12, 0.35, 0.04);
                        return;
                    }
                }

                // #85: every hit taken grants Haste.
                if (defMask.has(85)) {
                    // Every hit that reaches this point grants Haste II.
                    victim.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
                }
                // #87: a hit from a living attacker makes every mob within 16 blocks glow and weakens it.
                if (defMask.has(87) && rawAttacker instanceof LivingEntity && victim.level() instanceof ServerLevel slWarden) {
                    // A hit from a living attacker makes every Mob within 16 blocks glow for 200
                    // ticks and weakens it for 100 ticks, the holder's own summons included.
                    EnchantmentParticleFX.shockwaveRing(slWarden, victim.getX(), victim.getY() + 0.9, victim.getZ(),
                            ParticleTypes.SCULK_SOUL, 3.2, 16, 0.04);
                    for (Mob m : slWarden.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(16.0))) {
                        m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
                        m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                    }
                }
                // #88: the attacker is set on fire and burned.
                if (defMask.has(88) && rawAttacker instanceof LivingEntity aggr) {
                    // A living attacker burns for at least 120 ticks and takes 4 fire damage
                    // through safeHurt.
                    aggr.setRemainingFireTicks(Math.max(aggr.getRemainingFireTicks(), 120));
                    safeHurt(aggr, victim.damageSources().onFire(), 4.0f);
                }

                // ── #91: a hit that would leave 22% health or less is cut to 30% and heals; 1200-tick cooldown ─
                if (defMask.has(91) && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.22f
                        && now >= defSt.phoenixNovaReadyAt) {
                    // The test uses the amount after every reduction above. Example: health 20 of
                    // 20 and a hit of 17 leaves 3, which is at or below 4.4 (22% of 20), so the
                    // hit becomes 5.1 and 12 health is healed before it lands.
                    defSt.phoenixNovaReadyAt = now + 1200L;
                    event.setAmount(event.getAmount() * 0.3f);
                    victim.heal(12.0f);
                    victim.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 1));
                    victim.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 240, 0));
                    if (victim.level() instanceof ServerLevel slPhx) {
                        EnchantmentParticleFX.shockwaveRing(slPhx, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                                ParticleTypes.FLAME, 3.5, 24, 0.06);
                        EnchantmentParticleFX.crownHalo(victim, EnchantmentParticleFX.GOLD_DIVINE, 16);
                        slPhx.playSound(null, victim.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7f, 1.35f);
                    }
                }

                // ── #99: death-save with an 1800-tick cooldown that also hurts nearby foes
                if (defMask.has(99) && victim.getHealth() - event.getAmount() <= 0.5f
                        && now >= defSt.immortalBloodReadyAt) {
                    // The death-save triggers when the hit would leave 0.5 health or less. It
                    // cancels the hit, sets health to current plus 16 capped at max, and grants
                    // Absorption III for 200 ticks.
                    defSt.immortalBloodReadyAt = now + 1800L;
                    event.setCanceled(true);
                    victim.setHealth(Math.min(victim.getMaxHealth(), victim.getHealth() + 16.0f));
                    victim.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 2));
                    if (victim.level() instanceof ServerLevel slBld) {
                        slBld.playSound(null, victim.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.85f, 0.75f);
                        EnchantmentParticleFX.shockwaveRing(slBld, victim.getX(), victim.getY() + 0.5, victim.getZ(),
                                EnchantmentParticleFX.CRIMSON_BLOOD, 5.0, 28, 0.05);
                        // Non-friendly mobs within 8 blocks take 8 magic damage, each linked to
                        // the victim by a beam.
                        for (Mob m : slBld.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(8.0))) {
                            if (!isFriendlySummon(m, victim)) {
                                safeHurt(m, victim.damageSources().magic(), 8.0f);
                                EnchantmentParticleFX.tetherBeam(slBld, m.position().add(0, 0.8, 0), victim.position().add(0, 1.0, 0),
                                        EnchantmentParticleFX.CRIMSON_BLOOD, EnchantmentParticleFX.SCARLET_MIST, 0.6);
                            }
                        }
                    }
                    return; // damage already cancelled — outgoing hooks no longer apply
                }

                // ── #96: reduce incoming damage by 15% ───────────────
                if (defMask.has(96)) {
                    // All damage is cut by 15%.
                    event.setAmount(event.getAmount() * 0.85f);
                }

                // ── #109: −25% incoming ─────────────
                if (defMask.has(109)) {
                    // All damage is cut by 25%.
                    event.setAmount(event.getAmount() * 0.75f);
                }

                // ── #112: cancel anvil / falling block / suffocation ───
                String msgId = event.getSource().getMsgId();
                // Damage whose message id is fallingBlock, anvil or inWall is cancelled.
                if (defMask.has(112) && ("fallingBlock".equals(msgId) || "anvil".equals(msgId) || "inWall".equals(msgId))) {
                    event.setCanceled(true);
                    return;
                }

                // ── #126: −30% incoming fall damage ────────────────
                if (defMask.has(126) && "fall".equals(msgId)) {
                    // Fall damage is cut by 30%, matched by its message id.
                    event.setAmount(event.getAmount() * 0.7f);
                }

                // ── #136: retaliate with thorns on melee while the shield charge is active ─
                if (defMask.has(136) && now < defSt.thornsShieldChargeUntil) {
                    // While the shield-armed window is open, only non-projectile hits from a
                    // living attacker are answered with 5 thorns damage.
                    if (rawAttacker instanceof LivingEntity aggr136 && !event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                        safeHurt(aggr136, victim.damageSources().thorns(victim), 5.0f);
                    }
                }

                // ── #142: worn weapon or low health — take 22% less ─
                if (defMask.has(142)) {
                    // A main-hand item worn to 40% of its durability, or health at half or less,
                    // cuts damage by 22%.
                    ItemStack mh142 = victim.getMainHandItem();
                    boolean wornWeapon = mh142.isDamageableItem()
                            && mh142.getDamageValue() >= mh142.getMaxDamage() * 0.4;
                    if (victim.getHealth() <= victim.getMaxHealth() * 0.5f || wornWeapon) {
                        event.setAmount(event.getAmount() * 0.78f);
                    }
                }
                // ── #161: 20% less incoming ──────────────
                if (defMask.has(161)) {
                    // All damage is cut by 20%.
                    event.setAmount(event.getAmount() * 0.8f);
                }
                // ── #166: a hit clears Slowness and grants Resistance and Speed ────────
                if (defMask.has(166)) {
                    // Each hit removes Slowness and grants Resistance II and Speed II for 60
                    // ticks.
                    victim.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    victim.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
                }
                // ── #173: while burning, a hit burns all nearby foes ─
                if (defMask.has(173) && victim.isOnFire() && victim.level() instanceof ServerLevel slSal) {
                    // While the victim burns, each hit sets non-friendly mobs within 3.8 blocks
                    // burning for at least 100 ticks and deals them 5 fire damage.
                    EnchantmentParticleFX.shockwaveRing(slSal, victim.getX(), victim.getY() + 0.3, victim.getZ(),
                            ParticleTypes.FLAME, 3.6, 20, 0.05);
                    for (Mob m : slSal.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.8))) {
                        if (!isFriendlySummon(m, victim)) {
                            m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 100));
                            safeHurt(m, victim.damageSources().onFire(), 5.0f);
                        }
                    }
                }
                // ── #174: 30% less unless in water or rain ─
                if (defMask.has(174)) {
                    // The reduction applies only when the victim is neither in water nor in rain.
                    boolean soaked = victim.isInWaterOrRain();
                    if (!soaked) {
                        event.setAmount(event.getAmount() * 0.7f);
                    }
                }
                // ── #176: −25% dmg, blinds attacker; feeds riposte ──
                if (defMask.has(176)) {
                    // Cuts damage by 25%, blinds a living attacker, and stores a 100-tick riposte
                    // window in the victim's own state for its next melee hit.
                    event.setAmount(event.getAmount() * 0.75f);
                    defSt.mirageRiposteUntil = now + 100L;
                    if (rawAttacker instanceof LivingEntity aggr176) {
                        aggr176.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0));
                    }
                }
                // ── #181 / #186: fall damage is cancelled; #181 also blasts the landing site ─
                if ("fall".equals(msgId)) {
                    // && binds before ||, so this reads as (181 with the meteor window open) or
                    // (186 with the rift window open).
                    if (defMask.has(181) && now < defSt.grappleMeteorUntil
                            || defMask.has(186) && now < defSt.riftFallImmuneUntil) {
                        // The blast clears the meteor window so it fires once, then burns
                        // non-friendly mobs within 5 blocks for 9.
                        if (defMask.has(181) && victim.level() instanceof ServerLevel slMet) {
                            defSt.grappleMeteorUntil = 0L;
                            EnchantmentParticleFX.shockwaveRing(slMet, victim.getX(), victim.getY() + 0.15, victim.getZ(),
                                    ParticleTypes.LAVA, 4.8, 24, 0.06);
                            for (Mob m : slMet.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(5.0))) {
                                if (!isFriendlySummon(m, victim)) {
                                    safeHurt(m, victim.damageSources().onFire(), 9.0f);
                                    m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
                                }
                            }
                        }
                        // Either window cancels the fall entirely.
                        event.setCanceled(true);
                        return;
                    }
                }
                // ── #193: incoming fire damage vanishes ─
                if (defMask.has(193) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    // Fire damage is cancelled and burning cleared.
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }

                // ── #196: at food level 14 or more — 20% less ──
                if (defMask.has(196) && victim instanceof Player vp196
                        && vp196.getFoodData().getFoodLevel() >= 14) {
                    // Players with food 14 or more take 20% less.
                    event.setAmount(event.getAmount() * 0.8f);
                }
                // ── #197: fire and explosion damage are ignored ─────
                if (defMask.has(197) && (event.getSource().is(DamageTypeTags.IS_FIRE)
                        || event.getSource().is(DamageTypeTags.IS_EXPLOSION))) {
                    // Fire and explosion damage are both cancelled.
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }
                // ── #199: falls and walls are ignored; airborne hits 30% less ─
                if (defMask.has(199)) {
                    // Fall and wall damage are cancelled. Any other hit taken while airborne or
                    // gliding is cut by 30%.
                    if ("fall".equals(msgId) || "flyIntoWall".equals(msgId)) {
                        event.setCanceled(true);
                        return;
                    }
                    if (victim.isFallFlying() || !victim.onGround()) {
                        event.setAmount(event.getAmount() * 0.7f);
                    }
                }
                // ── #201 / #206: 22% less when not in water or rain ─
                if ((defMask.has(201) || defMask.has(206)) && !victim.isInWaterOrRain()) {
                    // Applies when the victim is neither in water nor in rain. Holding both 201
                    // and 206 applies the cut only once.
                    event.setAmount(event.getAmount() * 0.78f);
                }
                // ── #206: fire and drowning damage are ignored ─
                if (defMask.has(206) && (event.getSource().is(DamageTypeTags.IS_FIRE)
                        || "drown".equals(msgId))) {
                    // Fire damage and damage with the drown message id are cancelled.
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }
                // ── #204: falls are ignored; 40% chance to dodge projectiles ────
                if (defMask.has(204)) {
                    // Fall damage is cancelled, and projectiles are dodged on a 40% roll.
                    if ("fall".equals(msgId)) {
                        event.setCanceled(true);
                        return;
                    }
                    if (event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                            && victim.getRandom().nextInt(100) < 40) {
                        EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 10, 0.3, 0.04);
                        event.setCanceled(true);
                        return;
                    }
                }
                // ── #205: 30% less and arms a retaliation window ─
                if (defMask.has(205)) {
                    // Cuts damage by 30% and opens a 100-tick window in the victim's state that
                    // boosts its own next hit.
                    event.setAmount(event.getAmount() * 0.7f);
                    defSt.aegisRetaliationUntil = now + 100L;
                }
                // ── #208: 25% less ──
                if (defMask.has(208)) {
                    // All damage is cut by 25%.
                    event.setAmount(event.getAmount() * 0.75f);
                }

            }

            // #9: a mob tagged with an emperor heals that player when it lands a hit
            if (rawAttacker instanceof Mob soldier && soldier.getPersistentData().hasUUID("slb_combo9_emperor")
                    && victim.level() instanceof ServerLevel slEmp) {
                // The slb_combo9_emperor UUID is written by onEntityJoin when combo 83 claims a
                // mob. Each hit the tagged mob lands heals that player 0.6, whoever the mob hits.
                Player emp = slEmp.getPlayerByUUID(soldier.getPersistentData().getUUID("slb_combo9_emperor"));
                // The player lookup can miss when the emperor is offline or in another level, and
                // then nothing happens.
                if (emp != null && emp.isAlive()) {
                    emp.heal(0.6f);
                }
            }

            // Everything from here on needs a living entity credited with the damage.
            // Environmental damage ends here.
            if (!(rawAttacker instanceof LivingEntity attacker)) return;

            // ── Attacker enchants ──────────────────────────────────────────────────────
            EnchantmentComboRegistry.ComboMask atkMask = EnchantmentComboRegistry.getActiveMask(attacker);
            // With an empty attacker mask no outgoing bonus can apply.
            if (atkMask.isEmpty()) return;

            // The attacker's counters and riposte windows are read and consumed below.
            PlayerComboState atkSt = stateOf(attacker);
            // Projectile hits are told apart by the damage type tag. Most melee bonuses test
            // !isProjectile.
            boolean isProjectile = event.getSource().is(DamageTypeTags.IS_PROJECTILE);
            // This is the main-hand item at the time of the hit, even for projectile hits, so bow
            // and crossbow checks test what the shooter holds when the arrow lands.
            ItemStack weapon = attacker.getMainHandItem();

            // ── #0: melee hits grant Speed I and a little saturation ─
            if (atkMask.has(0) && !isProjectile) {
                // Every melee hit grants Speed and, for players, 0.12 saturation.
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                if (attacker instanceof Player pl) addSaturation(pl, 0.12f);
            }

            // ── #2: bare-hand hit deals +3 bonus and knocks the victim back ──
            if (atkMask.has(2) && !isProjectile && weapon.isEmpty()) {
                // A flat bonus is added here. Flat bonuses are not scaled by multipliers above
                // them but are scaled by every multiplier that follows, such as combo 209 at the
                // end.
                event.setAmount(event.getAmount() + 3.0f);
                // Knockback victim away
                Vec3 kb = victim.position().subtract(attacker.position());
                // The knockback needs a distance above about 0.1 blocks to have a direction. It
                // replaces the victim's velocity with 0.65 away and 0.2 up.
                if (kb.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb.normalize().scale(0.65).add(0, 0.2, 0));
                    victim.hurtMarked = true;
                }
            }

            // ── #13: melee hits push nearby foes away ─
            if (atkMask.has(13) && !isProjectile && victim.level() instanceof ServerLevel slSwp) {
                // Mobs within 2.8 blocks of the victim are pushed away from the attacker, the
                // victim included.
                for (Mob m : slSwp.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(2.8))) {
                    if (isFriendlySummon(m, attacker)) continue;
                    Vec3 push = m.position().subtract(attacker.position());
                    if (push.lengthSqr() > 0.01) {
                        m.setDeltaMovement(push.normalize().scale(0.55).add(0, 0.18, 0));
                    }
                }
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #16: a falling melee strike deals +20% ─
            if (atkMask.has(16) && !isProjectile && attacker.fallDistance > 0.25f) {
                // A fallDistance above 0.25 counts as a falling strike.
                event.setAmount(event.getAmount() * 1.20f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 10, 0.3, 0.06);
            }

            // ── #20: +40% while riding ─────
            if (atkMask.has(20) && attacker.isPassenger()) {
                // Any hit while riding gains 40%.
                event.setAmount(event.getAmount() * 1.4f);
            }

            // ── #21: melee at food level 18 or more bites 30% deeper ─────────────
            if (atkMask.has(21) && !isProjectile && attacker instanceof Player ap
                    && ap.getFoodData().getFoodLevel() >= 18) {
                // A player with food 18 or more deals 30% more in melee.
                event.setAmount(event.getAmount() * 1.3f);
            }

            // ── #22: foes at half health or less glow, and you gain Speed ─
            if (atkMask.has(22) && victim.getHealth() <= victim.getMaxHealth() * 0.5f) {
                // A victim at half health or less glows, and the attacker gains Speed II.
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #24: shovel hits slow and weaken the foe ─────────────────
            if (atkMask.has(24) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // Shovel melee slows and weakens the victim and raises the attacker's absorption
                // to at least 2.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                // at least one heart of absorption
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #25: hoe hits clear weeds and cleave — 55% splash to foes within ─
            if (atkMask.has(25) && !isProjectile && weapon.getItem() instanceof net.minecraft.world.item.HoeItem
                    && victim.level() instanceof ServerLevel slHoe) {
                // The colour is passed to dustOf for the slash arc particles.
                EnchantmentParticleFX.slashArc(attacker, dustOf(0x84CC16, 1.0f), ParticleTypes.SWEEP_ATTACK, 2.6, 14);
                // The splash is 55% of the amount at this point, after earlier bonuses but before
                // later ones. Example: 10 gives 5.5.
                float splash = event.getAmount() * 0.55f;
                // The splash search is centred on the attacker, within 3.2 blocks, and skips the
                // victim.
                for (Mob m : slHoe.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(3.2))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), splash);
                    }
                }
                net.minecraft.core.BlockPos center = attacker.blockPosition();
                // Weeds in a 5×2×5 box from the attacker's feet level upward are broken with their
                // drops.
                for (net.minecraft.core.BlockPos bp : net.minecraft.core.BlockPos.betweenClosed(
                        center.offset(-2, 0, -2), center.offset(2, 1, 2))) {
                    net.minecraft.world.level.block.state.BlockState ws = slHoe.getBlockState(bp);
                    if (isWeedPlant(ws)) slHoe.destroyBlock(bp, true, attacker);
                }
            }

            // ── #29: with at most one foe within 7 blocks, +30% ──
            if (atkMask.has(29) && victim.level() instanceof ServerLevel slSoloA) {
                // Counts living, non-friendly Mobs within 7 blocks of the attacker. The Mob being
                // hit counts toward the limit of one.
                int foes = slSoloA.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(7.0),
                        m -> m.isAlive() && !isFriendlySummon(m, attacker)).size();
                if (foes <= 1) {
                    event.setAmount(event.getAmount() * 1.3f);
                }
            }

            // ── #30: every 4th melee hit heals half a heart,
            //    and each hit grants Haste II ────────────────────────────────
            if (atkMask.has(30) && !isProjectile) {
                // Each melee hit refreshes Haste II.
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
                // The count is kept in state, so it resets when STATES is cleared.
                atkSt.rhythmHitCounter++;
                if (atkSt.rhythmHitCounter >= 4) {
                    atkSt.rhythmHitCounter = 0;
                    attacker.heal(1.0f);
                }
            }

            // ── #33: +35% damage against burning foes, and a burst
            //    of Speed ────────
            if (atkMask.has(33) && victim.isOnFire()) {
                // Against a burning victim, damage gains 35% and the attacker gains Speed.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.LAVA, 8, 0.3, 0.05);
            }

            // ── #37: against a poisoned foe
            //    — +40% and the poison grows stronger ─────────────────
            if (atkMask.has(37) && victim.hasEffect(MobEffects.POISON)) {
                // Against a poisoned victim, damage gains 40% and the poison is replaced with a
                // stronger one for 120 ticks.
                event.setAmount(event.getAmount() * 1.4f);
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1));
            }

            // ── #39: a shovel blow leaves the foe vulnerable —
            //    every following hit lands 25% deeper ──────────────────────────
            if (atkMask.has(39) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // The window is written on the victim and read at the top of onLivingHurt, so only
                // later hits gain the 25%, not this one.
                victim.getPersistentData().putLong("slb_halberd_vuln_until", now + 100L);
            }

            // ── #46: bare-hand melee deals +7 ─
            if (atkMask.has(46) && !isProjectile && weapon.isEmpty()) {
                // A flat +7 is added for bare-hand melee.
                event.setAmount(event.getAmount() + 7.0f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 10, 0.25, 0.06);
            }

            // ── #47: a sprinting melee blow slows and weakens the foe ──
            if (atkMask.has(47) && !isProjectile && attacker.isSprinting()) {
                // Sprinting melee applies Slowness IV and Weakness II for 60 ticks.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 14, 0.3, 0.04);
            }

            // ── #48: +50% vs undead, igniting them and mending 1 heart ─
            if (atkMask.has(48) && victim.getType().is(EntityTypeTags.UNDEAD)) {
                // Against undead, damage gains 50%, the victim burns for at least 100 ticks, and
                // the attacker heals 2.
                event.setAmount(event.getAmount() * 1.5f);
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 100));
                attacker.heal(2.0f);
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.GOLD_DIVINE, 12, 0.3, 0.04);
            }

            // ── #49: a hit that would leave a non-player mob under 80 max health
            //    at 18% or less finishes it off ──────────────────────────
            if (atkMask.has(49) && victim.getMaxHealth() < 80.0f && !(victim instanceof Player)
                    && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.18f) {
                // Example: max 20, health 8 and an amount of 5 leaves 3, which is at or below 3.6,
                // so the amount becomes 28, well over the remaining health. Players and mobs with
                // 80 or more max health are exempt.
                event.setAmount(victim.getHealth() + 20.0f);
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 18, 0.35, 0.06);
            }

            // ── #51: an airborne trident melee hit launches
            //    both you and the foe upward ──────────────
            if (atkMask.has(51) && !isProjectile && !attacker.onGround()
                    && weapon.is(Items.TRIDENT)) {
                // Only an airborne trident melee hit qualifies. It sets the attacker's upward
                // speed to 0.88 and the victim's to 0.55.
                Vec3 dm = attacker.getDeltaMovement();
                attacker.setDeltaMovement(dm.x, 0.88, dm.z);
                attacker.hurtMarked = true;
                attacker.fallDistance = 0f; // reset fall distance after the leap
                victim.setDeltaMovement(victim.getDeltaMovement().x, 0.55, victim.getDeltaMovement().z);
                victim.hurtMarked = true;
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SPLASH, 22, 0.35, 0.08);
            }

            // ── #54: a shovel hit from 2.5+ blocks deals +45%,
            //    and the foe is knocked off its mount ────────
            if (atkMask.has(54) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // 6.25 is 2.5 squared, so the bonus needs 2.5 blocks or more between the two.
                if (attacker.distanceToSqr(victim) >= 6.25) {
                    event.setAmount(event.getAmount() * 1.45f);
                }
                // Any shovel hit dismounts a riding victim.
                if (victim.isPassenger()) victim.stopRiding();
            }

            // ── #58: a 30% echo of the strike lands
            //    half a second later ──────────────────────────────────────────
            if (atkMask.has(58) && !isProjectile && victim.level() instanceof ServerLevel slEcho) {
                // The echo is 30% of the amount so far, with a minimum of 1.5. It is queued with
                // TestProcedure.schedule for 10 ticks later.
                float echoDmg = Math.max(1.5f, event.getAmount() * 0.3f);
                final LivingEntity echoVictim = victim;
                final LivingEntity echoAttacker = attacker;
                TestProcedure.schedule(slEcho, TestProcedure.currentTick(slEcho) + 10, () -> {
                    // Both entities must still be alive when the task runs. Because the echo goes
                    // through safeHurt, onLivingHurt ignores it.
                    if (echoVictim.isAlive() && echoAttacker.isAlive()) {
                        safeHurt(echoVictim, echoAttacker.damageSources().magic(), echoDmg);
                        EnchantmentParticleFX.burstOnEntity(echoVictim, EnchantmentParticleFX.OVERCLOCK_CYAN, 10, 0.3, 0.04);
                    }
                });
            }

            // ── #59: sneaking melee hits deal +55%
            //    and an extra 3 damage ─────
            if (atkMask.has(59) && !isProjectile && attacker.isShiftKeyDown()) {
                // Sneaking melee gains 55%, and a separate 3 magic damage is dealt through
                // safeHurt on top.
                event.setAmount(event.getAmount() * 1.55f);
                // +3 extra damage as magic (armour-agnostic)
                safeHurt(victim, attacker.damageSources().magic(), 3.0f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.ENCHANTED_HIT, 14, 0.3, 0.06);
            }

            // ── #64: every blow mends you for a fifth of the hurt,
            //    over-capped hits bank absorption, and sometimes restore food ─
            if (atkMask.has(64)) {
                // The heal is a fifth of the current amount, capped at 4.5. Any part beyond the
                // missing health becomes absorption at 1.5×, capped at 12 in total. Example:
                // amount 20 heals 4, and with 1 missing the rest gives 3 × 1.5 = 4.5 absorption.
                float healAmt = Math.min(4.5f, event.getAmount() * 0.2f);
                float missing = attacker.getMaxHealth() - attacker.getHealth();
                if (healAmt > missing) {
                    float overheal = healAmt - Math.max(0f, missing);
                    attacker.setHealth(attacker.getMaxHealth());
                    attacker.setAbsorptionAmount(Math.min(12.0f,
                            attacker.getAbsorptionAmount() + overheal * 1.5f));
                } else {
                    attacker.heal(healAmt);
                }
                // Players also have a 35% chance to eat 1 food with 0.35 saturation.
                if (attacker instanceof Player pl && attacker.getRandom().nextInt(100) < 35) {
                    pl.getFoodData().eat(1, 0.35f);
                }
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 7, 0.25, 0.02);
            }

            // ── #65: a charged lateral strike lunges
            //    forward — +35% and the foe is weakened ────────────────────────────
            if (atkMask.has(65) && now < atkSt.lateralChargeUntil && !isProjectile) {
                // The charge is consumed by setting it to 0, so one sideways move powers one
                // strike.
                atkSt.lateralChargeUntil = 0;
                event.setAmount(event.getAmount() * 1.35f);
                // The lunge step of 0.45 toward the victim is added only when the two are more
                // than 0.5 blocks apart.
                Vec3 lunge = victim.position().subtract(attacker.position());
                if (lunge.lengthSqr() > 0.25) {
                    Vec3 step = lunge.normalize().scale(0.45);
                    attacker.setDeltaMovement(attacker.getDeltaMovement().add(step.x, 0.08, step.z));
                    attacker.hurtMarked = true;
                }
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 70, 0));
                EnchantmentParticleFX.slashArc(attacker, EnchantmentParticleFX.OVERCLOCK_CYAN,
                        ParticleTypes.SWEEP_ATTACK, 2.5, 13);
            }

            // ── #66: the hit after a parry deals +75% and disables a player's shield ─
            if (atkMask.has(66) && now < atkSt.parryRiposteUntil) {
                // The parry window is consumed by any next hit, melee or projectile.
                atkSt.parryRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.75f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 3));
                // A player victim's shield is put on a 120-tick cooldown and its current use is
                // stopped.
                if (victim instanceof Player vp) {
                    vp.getCooldowns().addCooldown(Items.SHIELD, 120);
                    vp.stopUsingItem();
                }
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 16, 0.3, 0.08);
            }

            // ── #67: each arrow marks the foe with Glowing — arrows strike
            //    25% deeper against marked foes, and each shot renews the mark ─────
            if (atkMask.has(67) && event.getSource().getDirectEntity() instanceof AbstractArrow) {
                // Glowing is checked before it is applied, so the first arrow only marks the
                // victim and the next arrow within 120 ticks gains 25%.
                if (victim.hasEffect(MobEffects.GLOWING)) {
                    event.setAmount(event.getAmount() * 1.25f);
                }
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
            }

            // ── #77: +40% against glowing foes ────────────────
            if (atkMask.has(77) && victim.hasEffect(MobEffects.GLOWING)) {
                // Against any glowing victim, damage gains 40% and the attacker gains Speed II.
                event.setAmount(event.getAmount() * 1.4f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #79: a sprinting melee hit hurls nearby targets up ─
            if (atkMask.has(79) && !isProjectile && attacker.isSprinting()
                    && victim.level() instanceof ServerLevel slSeis) {
                // A sprinting melee hit throws non-friendly mobs within 3.8 blocks of the victim
                // upward at 0.62, the victim included, and deals them 5 damage.
                EnchantmentParticleFX.shockwaveRing(slSeis, victim.getX(), victim.getY() + 0.1, victim.getZ(),
                        EnchantmentParticleFX.EARTH_OCHRE, 3.6, 20, 0.05);
                for (Mob m : slSeis.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.8))) {
                    if (!isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), 5.0f);
                        m.setDeltaMovement(m.getDeltaMovement().x, 0.62, m.getDeltaMovement().z);
                        m.hurtMarked = true;
                    }
                }
            }

            // ── #82: an invisible attacker breaks invisibility for +110% and warps behind the foe ─
            if (atkMask.has(82) && attacker.hasEffect(MobEffects.INVISIBILITY)) {
                // Invisibility is spent on the hit, which gets ×2.1. Kills with combos 82 or 194
                // grant invisibility again.
                attacker.removeEffect(MobEffects.INVISIBILITY);
                event.setAmount(event.getAmount() * 2.1f);
                Vec3 tgtLook = victim.getLookAngle();
                // The spot 1.15 blocks behind is taken opposite the victim's horizontal look, at
                // the victim's height.
                Vec3 behind = victim.position().subtract(tgtLook.x * 1.15, 0.0, tgtLook.z * 1.15);
                // The attacker's box is moved to that spot and tested for collisions. A blocked
                // spot skips only the teleport, not the rest of the effects.
                if (attacker.level().noCollision(attacker, attacker.getBoundingBox().move(behind.subtract(attacker.position())))) {
                    attacker.teleportTo(behind.x, victim.getY(), behind.z);
                }
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 14, 0.32, 0.03);
            }

            // ── #84: every 4th melee hit calls lightning that chains to nearby foes ─
            if (atkMask.has(84) && !isProjectile) {
                // Counts every melee hit. The reset happens only on the 4th hit in a server level.
                atkSt.thunderHitCounter++;
                if (atkSt.thunderHitCounter >= 4 && victim.level() instanceof ServerLevel slTh) {
                    atkSt.thunderHitCounter = 0;
                    spawnVisualLightning(slTh, victim.position());
                    safeHurt(victim, attacker.damageSources().lightningBolt(), 7.0f);
                    attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                    // The chain reaches every other living, non-friendly Mob within 5 blocks of
                    // the victim for 4.5 lightning damage.
                    for (Mob nearby : slTh.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(5.0))) {
                        if (nearby != victim && nearby.isAlive() && !isFriendlySummon(nearby, attacker)) {
                            safeHurt(nearby, attacker.damageSources().lightningBolt(), 4.5f);
                            EnchantmentParticleFX.tetherBeam(slTh, victim.position().add(0, 0.8, 0),
                                    nearby.position().add(0, 0.8, 0), ParticleTypes.ELECTRIC_SPARK,
                                    EnchantmentParticleFX.OVERCLOCK_CYAN, 0.5);
                        }
                    }
                }
            }

            // ── #85: melee hits splash 35% to adjacent foes ─
            if (atkMask.has(85) && !isProjectile && victim.level() instanceof ServerLevel slTit) {
                EnchantmentParticleFX.shockwaveRing(slTit, victim.getX(), victim.getY() + 0.1, victim.getZ(),
                        EnchantmentParticleFX.EARTH_OCHRE, 2.8, 14, 0.03);
                // The splash is 35% of the amount at this point and hits living, non-friendly mobs
                // within 2.8 blocks of the victim.
                float splash = event.getAmount() * 0.35f;
                for (Mob m : slTit.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(2.8))) {
                    if (m != victim && m.isAlive() && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), splash);
                    }
                }
            }

            // ── #89: trident hits deal +35% ─────
            if (atkMask.has(89) && (weapon.is(Items.TRIDENT) || event.getSource().getDirectEntity() instanceof ThrownTrident)) {
                // Applies to a held trident or a thrown one.
                event.setAmount(event.getAmount() * 1.35f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SPLASH, 14, 0.35, 0.06);
            }

            // ── #94: +125% and you drain vitality ─
            if (atkMask.has(94)) {
                // The heal is 15% of the boosted amount, capped at 8. Example: 10 becomes 22.5 and
                // heals 3.375.
                event.setAmount(event.getAmount() * 2.25f);
                attacker.heal(Math.min(8.0f, event.getAmount() * 0.15f));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 16, 0.35, 0.05);
            }

            // ── #96: +20% outgoing ─
            if (atkMask.has(96)) {
                // All outgoing damage gains 20%.
                event.setAmount(event.getAmount() * 1.2f);
            }

            // ── #97: every 3rd melee hit
            //    sends a 7-block gold sweep dealing 60% to all in its path ────
            if (atkMask.has(97) && !isProjectile && victim.level() instanceof ServerLevel slGod) {
                atkSt.supremeSlashCounter++;
                if (atkSt.supremeSlashCounter >= 3) {
                    atkSt.supremeSlashCounter = 0;
                    // The wave is 60% of the amount at this point. It is fixed before later
                    // multipliers.
                    float waveDmg = event.getAmount() * 0.6f;
                    Vec3 lk = attacker.getLookAngle().normalize();
                    // Seven sample points lie 1 to 7 blocks along the look from the eyes, each
                    // with a 3-block cube. A mob whose box overlaps several points is passed to
                    // safeHurt once per point.
                    for (int step = 1; step <= 7; step++) {
                        Vec3 pt = attacker.getEyePosition().add(lk.scale(step));
                        PixelFx.send(slGod, ParticleTypes.SWEEP_ATTACK, pt.x, pt.y - 0.3, pt.z, 1, 0.1, 0.1, 0.1, 0);
                        PixelFx.send(slGod, EnchantmentParticleFX.GOLD_DIVINE, pt.x, pt.y - 0.3, pt.z, 5, 0.25, 0.25, 0.25, 0.02);
                        for (Mob m : slGod.getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(
                                pt.x - 1.5, pt.y - 1.5, pt.z - 1.5, pt.x + 1.5, pt.y + 1.5, pt.z + 1.5))) {
                            if (m != victim && !isFriendlySummon(m, attacker)) {
                                safeHurt(m, attacker.damageSources().magic(), waveDmg);
                            }
                        }
                    }
                    slGod.playSound(null, attacker.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.PLAYERS, 1.0f, 0.7f);
                }
            }

            // ── #98: foes with 40+ max health take +45% ─────────────
            if (atkMask.has(98) && victim.getMaxHealth() >= 40.0f) {
                // Victims with 40 or more max health take 45% more.
                event.setAmount(event.getAmount() * 1.45f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 16, 0.4, 0.08);
            }

            // ── #100: melee hits leave nearby foes burning and blinded ────
            if (atkMask.has(100) && !isProjectile && victim.level() instanceof ServerLevel slArch) {
                // Mobs within 4 blocks of the victim are blinded and set burning, and those other
                // than the victim also take 5 fire damage.
                EnchantmentParticleFX.slashArc(attacker, EnchantmentParticleFX.GOLD_DIVINE, ParticleTypes.END_ROD, 3.2, 16);
                for (Mob m : slArch.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0))) {
                    if (!isFriendlySummon(m, attacker)) {
                        m.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0));
                        m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
                        if (m != victim) safeHurt(m, attacker.damageSources().onFire(), 5.0f);
                    }
                }
            }

            // ── #101: trident strikes deal +50%, pull nearby foes in and drown them ─
            if (atkMask.has(101) && (weapon.is(Items.TRIDENT) || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel slPos) {
                // Applies to a held or thrown trident. It adds 50% and calls visual lightning.
                event.setAmount(event.getAmount() * 1.5f);
                spawnVisualLightning(slPos, victim.position());
                EnchantmentParticleFX.shockwaveRing(slPos, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                        ParticleTypes.NAUTILUS, 4.2, 24, 0.06);
                for (Mob m : slPos.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.8))) {
                    if (!isFriendlySummon(m, attacker)) {
                        // Mobs within 4.8 blocks are pulled toward the victim at 0.55. Mobs other
                        // than the victim also take 6 drown damage.
                        Vec3 pull = victim.position().subtract(m.position());
                        if (pull.lengthSqr() > 0.05) m.setDeltaMovement(pull.normalize().scale(0.55));
                        if (m != victim) safeHurt(m, attacker.damageSources().drown(), 6.0f);
                    }
                }
            }

            // ── #104: projectiles at night or in low light deal +40% ────────────────
            if (atkMask.has(104) && isProjectile) {
                // Projectile hits gain 40% when the attacker stands in light 8 or lower, or at
                // night.
                int light = attacker.level().getMaxLocalRawBrightness(attacker.blockPosition());
                if (!attacker.level().isDay() || light <= 8) {
                    event.setAmount(event.getAmount() * 1.4f);
                }
            }

            // ── #105: +30%, Wither and a long burn on the foe ──────────
            if (atkMask.has(105)) {
                // Applies Wither II and at least 140 ticks of burning, with a 30% bonus.
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 140));
                event.setAmount(event.getAmount() * 1.3f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SOUL_FIRE_FLAME, 12, 0.35, 0.04);
            }

            // ── #106: falling strikes (or a 35% chance) slow the foe ─────────────
            if (atkMask.has(106) && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)) {
                // A falling strike, or a 35% roll otherwise, applies Slowness V for 70 ticks.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 4));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.OVERCLOCK_CYAN, 14, 0.3, 0.03);
            }

            // ── #107: barehanded blows release a sonic-boom
            //    burst — flat +22 (not multiplier) and a 15-tick cooldown.
            if (atkMask.has(107) && !isProjectile && weapon.isEmpty() && now >= atkSt.saitamaCooldownUntil) {
                // The 15-tick cooldown stops rapid bare-hand hits from each adding +22.
                atkSt.saitamaCooldownUntil = now + 15L;
                event.setAmount(event.getAmount() + 22.0f);
                if (victim.level() instanceof ServerLevel slSai) {
                    PixelFx.send(slSai, ParticleTypes.SONIC_BOOM, victim.getX(), victim.getY() + 1.0, victim.getZ(), 1, 0, 0, 0, 0);
                    slSai.playSound(null, victim.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.65f, 1.25f);
                    // Knock the primary target back hard on top of the damage.
                    Vec3 dir = victim.position().subtract(attacker.position());
                    // When the two overlap, the attacker's look is used as the push direction.
                    if (dir.lengthSqr() < 0.01) dir = attacker.getLookAngle();
                    // The victim's velocity is replaced with 2.1 along that direction plus 0.55
                    // up.
                    Vec3 punch = dir.normalize().scale(2.1).add(0, 0.55, 0);
                    victim.setDeltaMovement(punch);
                    victim.hurtMarked = true;
                    // And the shockwave hurts and scatters whatever else is nearby.
                    for (Mob m : slSai.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.5))) {
                        // Every other non-friendly Mob within 4.5 blocks takes 14 magic damage and
                        // 65% of the same push.
                        if (m != victim && !isFriendlySummon(m, attacker)) {
                            safeHurt(m, attacker.damageSources().magic(), 14.0f);
                            m.setDeltaMovement(punch.scale(0.65));
                            m.hurtMarked = true;
                        }
                    }
                }
            }

            // ── #108: projectile hits deal +45% and call lightning ───────────
            if (atkMask.has(108) && isProjectile && victim.level() instanceof ServerLevel slInq) {
                // Projectile hits gain 45% and call visual lightning.
                event.setAmount(event.getAmount() * 1.45f);
                spawnVisualLightning(slInq, victim.position());
                // Burning is set to exactly 140 ticks, replacing any longer burn, and then 6
                // lightning damage follows through safeHurt.
                victim.setRemainingFireTicks(140);
                safeHurt(victim, attacker.damageSources().lightningBolt(), 6.0f);
            }

            // ── #109: +30% ─
            if (atkMask.has(109)) {
                // All outgoing damage gains 30%.
                event.setAmount(event.getAmount() * 1.3f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.END_ROD, 10, 0.35, 0.05);
            }

            // ── #110: a barely worn weapon cuts 20% deeper ─────────
            if (atkMask.has(110) && !isProjectile && weapon.isDamageableItem()
                    && weapon.getDamageValue() <= weapon.getMaxDamage() * 0.1) {
                // A weapon worn 10% or less gains 20%. An undamageable item does not count.
                event.setAmount(event.getAmount() * 1.2f);
            }

            // ── #117: bow/arrow shots deal +2
            //    with a 35% chance to get an arrow back ─────────────────────────
            if (atkMask.has(117) && isProjectile
                    && (weapon.getItem() instanceof net.minecraft.world.item.BowItem
                        || event.getSource().getDirectEntity() instanceof AbstractArrow)) {
                // Applies to projectile hits while holding a bow, or any arrow hit. It adds 2,
                // with a 35% arrow refund for players.
                event.setAmount(event.getAmount() + 2.0f);
                if (attacker instanceof Player pl117 && attacker.getRandom().nextInt(100) < 35) {
                    pl117.getInventory().add(new ItemStack(Items.ARROW, 1));
                }
            }

            // ── #120: melee hits weaken and slow the foe ─
            if (atkMask.has(120) && !isProjectile) {
                // Every melee hit applies Weakness and Slowness for 80 ticks.
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0));
            }
            // ── #121: bare hand + sprint — +4 raw and at least
            //    one heart of absorption ─────────────────────────────────
            if (atkMask.has(121) && !isProjectile && weapon.isEmpty() && attacker.isSprinting()) {
                // Bare-hand melee while sprinting adds 4 and raises absorption to at least 2.
                event.setAmount(event.getAmount() + 4.0f);
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #130: a foe that is burning AND slowed or frozen
            //    takes +40% from melee ──────
            if (atkMask.has(130) && !isProjectile
                    && victim.isOnFire()
                    && (victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || victim.getTicksFrozen() > 0)) {
                // The victim must burn and also be slowed or have freeze ticks.
                event.setAmount(event.getAmount() * 1.4f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 12, 0.35, 0.05);
            }

            // ── #138: melee hits from 3+ blocks deal +30%
            if (atkMask.has(138) && !isProjectile && attacker.distanceTo(victim) >= 3.0f) {
                // distanceTo measures between the two positions, so the 3-block test ignores body
                // size.
                event.setAmount(event.getAmount() * 1.3f); // far strikes land heavier
            }

            // ── #139: melee hits in darkness (light 7 or less) bring Darkness on the foe
            //    and Speed for you
            if (atkMask.has(139) && !isProjectile
                    && attacker.level().getMaxLocalRawBrightness(attacker.blockPosition()) <= 7) {
                // Light 7 or lower at the attacker's feet brings Darkness on the victim and Speed
                // II for the attacker.
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #140: a crossbow shot from 2.5+ blocks above the foe deals +35% ─
            if (atkMask.has(140) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem
                    && attacker.getY() - victim.getY() >= 2.5) {
                // Requires a crossbow in hand and the attacker's feet 2.5 or more blocks above the
                // victim's feet.
                event.setAmount(event.getAmount() * 1.35f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 1));
            }

            // ── #141: bare-hand melee deals +6 and slows the foe ───
            if (atkMask.has(141) && !isProjectile && weapon.isEmpty()) {
                // Bare-hand melee adds 6 and applies Slowness IV for 40 ticks.
                event.setAmount(event.getAmount() + 6.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
            }

            // ── #143: melee against a poisoned, withering or weakened
            //    foe — +25% and you heal a heart ────────
            if (atkMask.has(143) && !isProjectile
                    && (victim.hasEffect(MobEffects.POISON) || victim.hasEffect(MobEffects.WITHER)
                        || victim.hasEffect(MobEffects.WEAKNESS))) {
                // Against a poisoned, withering or weakened victim, damage gains 25% and the
                // attacker heals 2.
                event.setAmount(event.getAmount() * 1.25f);
                attacker.heal(2.0f);
            }

            // ── #147: +25% melee while touching a wall ─
            if (atkMask.has(147) && !isProjectile
                    && UniversalEnchantmentHandler.isTouchingHorizontalWall(attacker)) {
                // Wall contact is judged by UniversalEnchantmentHandler for the attacker.
                event.setAmount(event.getAmount() * 1.25f);
            }

            // ── #148: crossbow shots within 7 blocks — +35% and at least
            //    one heart of absorption ──────────────────────────────────────────────
            if (atkMask.has(148) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem
                    && attacker.distanceTo(victim) <= 7.0f) {
                // Applies to crossbow shots at 7 blocks or closer. It adds 35% and raises
                // absorption to at least 2.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #150: melee hits wither the foe and
            //    everything around it ──────────────────────────────────
            if (atkMask.has(150) && !isProjectile && victim.level() instanceof ServerLevel sl150) {
                EnchantmentParticleFX.shockwaveRing(sl150, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                        ParticleTypes.SOUL_FIRE_FLAME, 3.2, 18, 0.04);
                // The victim always gets Wither II. Every non-friendly Mob within 3.5 blocks also
                // gets it, and those other than the victim take 5 magic damage.
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
                for (Mob m : sl150.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.5))) {
                    if (!isFriendlySummon(m, attacker)) {
                        m.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
                        if (m != victim) safeHurt(m, attacker.damageSources().magic(), 5.0f);
                    }
                }
            }

            // ── #151: projectiles deal +35% against glowing foes, and each
            //    shot makes the foe and those around it glow ────────
            if (atkMask.has(151) && isProjectile) {
                // Same mark-then-bonus order as combo 67: the first shot marks, and later shots on
                // a glowing victim gain 35%.
                if (victim.hasEffect(MobEffects.GLOWING)) {
                    event.setAmount(event.getAmount() * 1.35f);
                }
                // The victim is marked even if it is the attacker's own summon, because the
                // friendly check covers only the area loop.
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                if (victim.level() instanceof ServerLevel sl151) {
                    for (Mob m : sl151.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0))) {
                        if (!isFriendlySummon(m, attacker)) {
                            m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                        }
                    }
                }
            }

            // ── #152: crossbow shots slow, weaken
            //    and stop the foe ──────────────────────────────
            if (atkMask.has(152) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
                // Crossbow shots slow and weaken the victim and stop its horizontal and upward
                // motion, keeping any fall.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1));
                // stop horizontal and upward motion
                victim.setDeltaMovement(0.0, Math.min(0.0, victim.getDeltaMovement().y), 0.0);
                victim.hurtMarked = true;
            }

            // ── #155: axe melee deals +35% and repairs the axe a little ─
            if (atkMask.has(155) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem) {
                // Axe melee adds 35% and repairs the axe by 2, floored at 0.
                event.setAmount(event.getAmount() * 1.35f);
                if (weapon.isDamageableItem() && weapon.getDamageValue() > 0) {
                    weapon.setDamageValue(Math.max(0, weapon.getDamageValue() - 2));
                }
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.ELECTRIC_SPARK, 12, 0.35, 0.05);
            }

            // ── #157: a falling melee strike deals +45% ────────────────
            if (atkMask.has(157) && !isProjectile && attacker.fallDistance > 0.25f) {
                // A falling melee strike, with fallDistance above 0.25, adds 45%.
                event.setAmount(event.getAmount() * 1.45f);
                if (victim.level() instanceof ServerLevel sl157) {
                    EnchantmentParticleFX.shockwaveRing(sl157, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                            ParticleTypes.GUST_EMITTER_SMALL, 3.0, 6, 0.04);
                }
            }

            // ── #160: melee while burning deals +35% ──
            if (atkMask.has(160) && !isProjectile && attacker.isOnFire()) {
                // Melee while burning adds 35% and heals 1.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(1.0f); // the flame feeds you
            }

            // ── #162: an axe blow after a shield
            //    block carries +45% ─
            if (atkMask.has(162) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && now < atkSt.shieldAxeRiposteUntil) {
                // The shield-axe window is consumed on the first axe melee hit.
                atkSt.shieldAxeRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.45f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 3));
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 14, 0.35, 0.07);
            }

            // ── #164: a projectile from 14+ blocks lands +40% harder ─
            if (atkMask.has(164) && isProjectile && attacker.distanceTo(victim) >= 14f) {
                // Projectile hits from 14 or more blocks gain 40%.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #165: against foes at 40% health or less
            //    your blows land +35% and you gain Haste ─────────────
            if (atkMask.has(165) && victim.getHealth() <= victim.getMaxHealth() * 0.4f) {
                // Against a victim at 40% health or less, damage gains 35% and the attacker gains
                // Haste II.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 1, true, false));
            }

            // ── #167: trident hits set nearby foes
            //    on fire and burn them for 6 ─────
            if (atkMask.has(167) && (weapon.is(Items.TRIDENT)
                    || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel sl167) {
                // Trident hits burn mobs within 3.2 blocks of the victim for at least 80 ticks and
                // deal them 6 fire damage, the victim included.
                EnchantmentParticleFX.shockwaveRing(sl167, victim.getX(), victim.getY() + 0.3, victim.getZ(),
                        ParticleTypes.CLOUD, 2.8, 16, 0.04);
                for (Mob m : sl167.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.2))) {
                    if (!isFriendlySummon(m, attacker)) {
                        m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
                        safeHurt(m, attacker.damageSources().onFire(), 6.0f);
                    }
                }
            }

            // ── #168: melee hits restore food and grant Regeneration ───
            if (atkMask.has(168) && !isProjectile) {
                // Melee feeds players 1 food and grants Regeneration.
                if (attacker instanceof Player pl168) pl168.getFoodData().eat(1, 0.2f);
                attacker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            }

            // ── #170: a falling melee strike (or a 35% chance) arcs lightning to up to
            //    four nearby foes and grants Haste ────────────────────────────────────
            if (atkMask.has(170) && !isProjectile
                    && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)
                    && victim.level() instanceof ServerLevel sl170) {
                // A falling strike, or a 35% roll otherwise, grants Haste II.
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 70, 1, true, false));
                int arcs = 0;
                for (Mob m : sl170.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.8))) {
                    // The first four non-friendly mobs in search order take 7 lightning damage.
                    // The victim can be one of them.
                    if (!isFriendlySummon(m, attacker) && arcs < 4) {
                        arcs++;
                        safeHurt(m, attacker.damageSources().lightningBolt(), 7.0f);
                        EnchantmentParticleFX.burstOnEntity(m, ParticleTypes.ELECTRIC_SPARK, 10, 0.3, 0.05);
                    }
                }
            }

            // ── #171: projectiles deal +45% and the foe glows ─
            if (atkMask.has(171) && isProjectile) {
                // Projectile hits gain 45% and make the victim glow.
                event.setAmount(event.getAmount() * 1.45f);
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
            }

            // ── #172: melee deals +65% and heals against undead, +35% otherwise ─
            if (atkMask.has(172) && !isProjectile) {
                // Undead victims take +65% and heal the attacker 2, and any other victim takes
                // +35%.
                if (victim.getType().is(EntityTypeTags.UNDEAD)) {
                    event.setAmount(event.getAmount() * 1.65f);
                    attacker.heal(2.0f);
                    EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.GOLD_DIVINE, 12, 0.35, 0.04);
                } else {
                    event.setAmount(event.getAmount() * 1.35f);
                }
            }

            // ── #174: +40% while in water or rain ──────────────────
            if (atkMask.has(174) && attacker.isInWaterOrRain()) {
                // While the attacker is in water or rain, damage gains 40%.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #175: at night +35% and you heal ─
            if (atkMask.has(175) && attacker.level().isNight()) {
                // At night, damage gains 35%.
                event.setAmount(event.getAmount() * 1.35f);
                // The heal is 20% of the boosted amount, capped at 8.
                attacker.heal(Math.min(8.0f, event.getAmount() * 0.20f));
            }

            // ── #176: melee during the riposte window hits harder — +45% ─
            if (atkMask.has(176) && !isProjectile && now < atkSt.mirageRiposteUntil) {
                // The riposte window that the attacker earned when it was last hurt is consumed on
                // this melee hit.
                atkSt.mirageRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.45f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 12, 0.35, 0.05);
            }

            // ── #177: axe blows hurt and launch nearby foes ─
            if (atkMask.has(177) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl177) {
                // Axe melee launches mobs within 3.8 blocks upward at 0.5, and those other than
                // the victim take 5 damage.
                EnchantmentParticleFX.shockwaveRing(sl177, victim.getX(), victim.getY() + 0.1, victim.getZ(),
                        EnchantmentParticleFX.EARTH_OCHRE, 3.6, 18, 0.05);
                for (Mob m : sl177.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.8))) {
                    if (!isFriendlySummon(m, attacker)) {
                        if (m != victim) safeHurt(m, attacker.damageSources().mobAttack(attacker), 5.0f);
                        m.setDeltaMovement(m.getDeltaMovement().x, 0.5, m.getDeltaMovement().z);
                        m.hurtMarked = true;
                    }
                }
            }

            // ── #179: every 4th melee hit cleaves those near you ─
            if (atkMask.has(179) && !isProjectile && victim.level() instanceof ServerLevel sl179) {
                // Counts every melee hit in a server level. On the 4th it resets and heals 3.
                atkSt.thousandCutCounter++;
                if (atkSt.thousandCutCounter >= 4) {
                    atkSt.thousandCutCounter = 0;
                    attacker.heal(3.0f); // the flow feeds you
                    // The cleave is 65% of the amount at this point and hits non-friendly mobs
                    // within 3.8 blocks of the attacker, skipping the victim.
                    float cleaveDmg = event.getAmount() * 0.65f;
                    EnchantmentParticleFX.slashArc(attacker, EnchantmentParticleFX.CRIMSON_BLOOD,
                            ParticleTypes.SWEEP_ATTACK, 3.4, 16);
                    for (Mob m : sl179.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(3.8))) {
                        if (m != victim && !isFriendlySummon(m, attacker)) {
                            safeHurt(m, attacker.damageSources().mobAttack(attacker), cleaveDmg);
                        }
                    }
                }
            }

            // ── #183: +35% if the foe is weakened, slowed or in darkness. Also heals you by a
            //    sliver ─────
            if (atkMask.has(183) && (victim.hasEffect(MobEffects.WEAKNESS)
                    || victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                    || victim.hasEffect(MobEffects.DARKNESS))) {
                // A weakened, slowed or darkened victim takes 35% more, and the attacker heals 1.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(1.0f);
            }

            // ── #184: hoe melee grants at least 3 hearts of absorption ─
            if (atkMask.has(184) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem) {
                // Hoe melee raises absorption to at least 6.
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 6.0f));
            }

            // ── #185: while riding — +45% and visual lightning ─
            if (atkMask.has(185) && attacker.isPassenger() && victim.level() instanceof ServerLevel sl185) {
                // While riding, damage gains 45% and visual lightning is called.
                event.setAmount(event.getAmount() * 1.45f);
                spawnVisualLightning(sl185, victim.position());
            }

            // ── #187: bare-hand melee deals +9, weakens the foe
            //    and grants Resistance ────────────────────
            if (atkMask.has(187) && !isProjectile && weapon.isEmpty()) {
                // Bare-hand melee adds 9, applies Weakness II, and grants the attacker Resistance
                // II.
                event.setAmount(event.getAmount() + 9.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
                attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 1, true, false));
            }

            // ── #188: +25% every strike ─
            if (atkMask.has(188)) {
                // Every outgoing hit gains 25%.
                event.setAmount(event.getAmount() * 1.25f);
            }

            // ── #189: axe blows deal +45%
            //    and hurt foes near the target ──────
            if (atkMask.has(189) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl189) {
                // Axe melee adds 45%, and every other non-friendly Mob within 4 blocks takes 6
                // damage.
                event.setAmount(event.getAmount() * 1.45f);
                EnchantmentParticleFX.shockwaveRing(sl189, victim.getX(), victim.getY() + 0.1, victim.getZ(),
                        EnchantmentParticleFX.EARTH_OCHRE, 3.8, 20, 0.05);
                for (Mob m : sl189.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), 6.0f);
                    }
                }
            }

            // ── #192: hoe melee deals +45% ────────────
            if (atkMask.has(192) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem) {
                // Hoe melee adds 45%.
                event.setAmount(event.getAmount() * 1.45f);
            }

            // ── #194: invisible or sneaking melee deals double ──
            if (atkMask.has(194) && !isProjectile
                    && (attacker.hasEffect(MobEffects.INVISIBILITY) || attacker.isShiftKeyDown())) {
                // Melee while invisible or sneaking deals double.
                event.setAmount(event.getAmount() * 2.0f);
            }

            // ── #195: trident hits deal +40%, heal you
            //    and call visual lightning ──────────
            if (atkMask.has(195) && (weapon.is(Items.TRIDENT)
                    || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel sl195) {
                // Trident hits, held or thrown, add 40%, heal 3 and call visual lightning.
                event.setAmount(event.getAmount() * 1.40f);
                attacker.heal(3.0f);
                spawnVisualLightning(sl195, victim.position());
            }

            // ── #196: melee at food level 14 or more strikes 35% harder ─────────────
            if (atkMask.has(196) && !isProjectile
                    && attacker instanceof Player ap196
                    && ap196.getFoodData().getFoodLevel() >= 14) {
                // A player with food 14 or more deals 35% more in melee.
                event.setAmount(event.getAmount() * 1.35f);
            }

            // ── #197: crossbow shots hit 40% harder ──
            if (atkMask.has(197) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
                // Projectile hits while holding a crossbow add 40%.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #198: +60% and you heal 18% of the boosted blow, at most 8 ──────────────
            if (atkMask.has(198)) {
                // The heal is 18% of the boosted amount, capped at 8. Example: 10 becomes 16 and
                // heals 2.88.
                float whipDamage = event.getAmount() * 1.60f;
                event.setAmount(whipDamage);
                attacker.heal(Math.min(8.0f, whipDamage * 0.18f));
            }

            // ── #200: axe blows deal +50% and set
            //    nearby foes on fire ────────────────────
            if (atkMask.has(200) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl200) {
                // Axe melee adds 50%. Mobs within 4.5 blocks burn for at least 100 ticks, and
                // those other than the victim take 8 fire damage.
                event.setAmount(event.getAmount() * 1.50f);
                EnchantmentParticleFX.shockwaveRing(sl200, victim.getX(), victim.getY() + 0.15, victim.getZ(),
                        ParticleTypes.LAVA, 4.4, 22, 0.06);
                for (Mob m : sl200.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.5))) {
                    if (!isFriendlySummon(m, attacker)) {
                        m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 100));
                        if (m != victim) safeHurt(m, attacker.damageSources().onFire(), 8.0f);
                    }
                }
            }

            // ── #202: a hoe blow deals +55% and sweeps nearby foes for half of it ─
            if (atkMask.has(202) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem
                    && victim.level() instanceof ServerLevel sl202) {
                event.setAmount(event.getAmount() * 1.55f);
                // The reap is half of the amount just boosted by 55%, dealt as magic to other
                // non-friendly mobs within 4 blocks.
                float reapDmg = event.getAmount() * 0.5f;
                for (Mob m : sl202.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(4.0))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().magic(), reapDmg);
                    }
                }
                // non-player foes under 150 max health left at a quarter or less are finished off
                if (!(victim instanceof Player) && victim.getMaxHealth() < 150f
                        && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.25f) {
                    // The execute rule: a non-player victim under 150 max health that would be
                    // left at a quarter or less gets its health plus 10 as the amount. Example:
                    // max 40, health 12 and amount 5 leaves 7, which is at or below 10, so the
                    // amount becomes 22.
                    event.setAmount(victim.getHealth() + 10.0f);
                }
            }

            // ── #204: +55% for bow shots or arrows ─
            if (atkMask.has(204) && isProjectile
                    && (weapon.getItem() instanceof net.minecraft.world.item.BowItem
                        || event.getSource().getDirectEntity() instanceof AbstractArrow)) {
                // Projectile hits while holding a bow, or any arrow hit, add 55%.
                event.setAmount(event.getAmount() * 1.55f);
            }

            // ── #205: the hit during the retaliation window deals +80% ──────
            if (atkMask.has(205) && now < atkSt.aegisRetaliationUntil) {
                // The retaliation window opened when the attacker was last hurt is consumed here
                // for +80%, on any hit type.
                atkSt.aegisRetaliationUntil = 0;
                event.setAmount(event.getAmount() * 1.80f);
            }

            // ── #206: +40% ─
            if (atkMask.has(206)) {
                // Every outgoing hit gains 40%.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #207: +50% against poisoned or withering foes ─
            if (atkMask.has(207) && (victim.hasEffect(MobEffects.POISON) || victim.hasEffect(MobEffects.WITHER))) {
                // A poisoned or withering victim takes 50% more.
                event.setAmount(event.getAmount() * 1.5f);
            }

            // ── #210: sprinting melee deals +1.5 and grants Speed ───────────────────
            if (atkMask.has(210) && !isProjectile && attacker.isSprinting()) {
                // Sprinting melee adds 1.5 and grants a short Speed.
                event.setAmount(event.getAmount() + 1.5f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 25, 0, true, false));
            }

            // ── #211: a falling melee hit deals 2 to foes near the target ─────────
            if (atkMask.has(211) && !isProjectile && attacker.fallDistance > 0.2f) {
                // A falling melee hit, with fallDistance above 0.2, deals 2 to every other
                // non-friendly Mob within 2.6 blocks of the victim.
                if (victim.level() instanceof ServerLevel sl211) {
                    for (Mob m : sl211.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(2.6))) {
                        if (m != victim && !isFriendlySummon(m, attacker)) {
                            safeHurt(m, attacker.damageSources().mobAttack(attacker), 2.0f);
                        }
                    }
                }
            }

            // ── #213: strafing melee deals +20% and grants Speed ─
            if (atkMask.has(213) && !isProjectile && Math.abs(attacker.xxa) > 0.25f) {
                // xxa is the entity's sideways movement input. Strafing faster than 0.25 either
                // way adds 20% and grants Speed.
                event.setAmount(event.getAmount() * 1.20f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #215: a falling melee hit deals +2 and halves the fall distance ───
            if (atkMask.has(215) && !isProjectile && attacker.fallDistance > 0.2f) {
                event.setAmount(event.getAmount() + 2.0f);
                // Halving fallDistance also halves the fall the attacker has built up so far.
                attacker.fallDistance *= 0.5f;
            }

            // ── #216: sneaking on the ground — +2.5 and knockback ─
            if (atkMask.has(216) && !isProjectile && attacker.isShiftKeyDown() && attacker.onGround()) {
                // Melee while sneaking on the ground adds 2.5 and knocks the victim 0.55 away plus
                // 0.18 up.
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb216 = victim.position().subtract(attacker.position());
                if (kb216.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb216.normalize().scale(0.55).add(0, 0.18, 0));
                }
            }

            // ── #217: every 3rd melee hit deals +3 and grants Resistance ─
            if (atkMask.has(217) && !isProjectile) {
                // The count lives in persistent data, not in state, so clearing STATES does not
                // reset it.
                int c217 = attacker.getPersistentData().getInt("slb_c217_cnt") + 1;
                // The 3rd hit resets the count to 0, adds 3 and grants Resistance.
                if (c217 >= 3) { c217 = 0; event.setAmount(event.getAmount() + 3.0f);
                    attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 0, true, false)); }
                attacker.getPersistentData().putInt("slb_c217_cnt", c217);
            }

            // ── #218: melee against a weakened foe deals +1.5 and restores food ───────────────
            if (atkMask.has(218) && !isProjectile && victim.hasEffect(MobEffects.WEAKNESS)) {
                // Against a weakened victim, melee adds 1.5 and players eat 1 food.
                event.setAmount(event.getAmount() + 1.5f);
                if (attacker instanceof Player pl218) pl218.getFoodData().eat(1, 0.2f);
            }

            // ── #219: melee in bright light (12+) deals +2 ─
            if (atkMask.has(219) && !isProjectile
                    && attacker.level().getMaxLocalRawBrightness(attacker.blockPosition()) >= 12) {
                // Light 12 or higher at the attacker's feet adds 2 to melee.
                event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #225: shovel melee deals +2 and slows the foe ────
            if (atkMask.has(225) && !isProjectile && weapon.getItem() instanceof net.minecraft.world.item.ShovelItem) {
                // Shovel melee adds 2 and applies a 40-tick Slowness.
                event.setAmount(event.getAmount() + 2.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #237: hoe melee deals +2.5 and knocks the foe back ─
            if (atkMask.has(237) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem) {
                // Hoe melee adds 2.5 and knocks the victim 0.45 away plus 0.15 up.
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb237 = victim.position().subtract(attacker.position());
                if (kb237.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb237.normalize().scale(0.45).add(0, 0.15, 0));
                }
            }

            // ── #245: projectiles fired while sneaking on the ground deal +20% ─
            if (atkMask.has(245) && isProjectile && attacker.isShiftKeyDown() && attacker.onGround()) {
                // Projectile hits while the attacker crouches on the ground gain 20%.
                event.setAmount(event.getAmount() * 1.20f);
            }

            // ── #254: +3 while in water ─
            if (atkMask.has(254) && attacker.isInWater()) {
                // In water, every hit adds 3.
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #259: melee in water or rain heals half a heart, at most once per 40 ticks ─
            if (atkMask.has(259) && !isProjectile && attacker.isInWaterOrRain()
                    && now >= attacker.getPersistentData().getLong("slb_c259_cd")) {
                // The heal of 1 is limited by slb_c259_cd to once per 40 ticks.
                attacker.getPersistentData().putLong("slb_c259_cd", now + 40L);
                attacker.heal(1.0f);
            }

            // ── #269: melee while riding deals +2.5 ───────
            if (atkMask.has(269) && !isProjectile && attacker.isPassenger()) {
                // Melee while riding adds 2.5.
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #270: bare-hand melee deals +1.5 and grants Speed ─
            if (atkMask.has(270) && !isProjectile && weapon.isEmpty()) {
                // Bare-hand melee adds 1.5 and grants Speed.
                event.setAmount(event.getAmount() + 1.5f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #271: bare-hand melee while sprinting or airborne — +2.5 and knockback ─
            if (atkMask.has(271) && !isProjectile && weapon.isEmpty() && (attacker.isSprinting() || !attacker.onGround())) {
                // Bare-hand melee while sprinting or airborne adds 2.5 and knocks the victim back.
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb271 = victim.position().subtract(attacker.position());
                if (kb271.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb271.normalize().scale(0.55).add(0, 0.2, 0));
                }
            }

            // ── #273: every 4th melee hit heals a heart
            //    and clears Mining Fatigue ─────────────
            if (atkMask.has(273) && !isProjectile) {
                // Same persistent counter pattern as combo 217, with every 4th hit healing 2 and
                // removing Mining Fatigue.
                int c273 = attacker.getPersistentData().getInt("slb_c273_cnt") + 1;
                if (c273 >= 4) { c273 = 0; attacker.heal(2.0f); attacker.removeEffect(MobEffects.DIG_SLOWDOWN); }
                attacker.getPersistentData().putInt("slb_c273_cnt", c273);
            }

            // ── #274: melee at food level 16 or more deals +2 and adds a little saturation ─
            if (atkMask.has(274) && !isProjectile && attacker instanceof Player pl274 && pl274.getFoodData().getFoodLevel() >= 16) {
                // A player with food 16 or more adds 2 to melee and gains 0.1 saturation.
                event.setAmount(event.getAmount() + 2.0f);
                addSaturation(pl274, 0.1f);
            }

            // ── #276: a charged bare-hand counter-punch deals +2 ─
            if (atkMask.has(276) && !isProjectile && weapon.isEmpty()
                    && now < attacker.getPersistentData().getLong("slb_c276_charge")) {
                // The charge key is removed when used, so one incoming bare-hand hit powers
                // exactly one counter-punch.
                attacker.getPersistentData().remove("slb_c276_charge");
                event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #277: bare-hand melee deals +3; every 3rd hit heals
            //    half a heart ───────────
            if (atkMask.has(277) && !isProjectile && weapon.isEmpty()) {
                // Every bare-hand hit adds 3, and the persistent counter heals 1 on every 3rd.
                event.setAmount(event.getAmount() + 3.0f);
                int c277 = attacker.getPersistentData().getInt("slb_c277_cnt") + 1;
                if (c277 >= 3) { c277 = 0; attacker.heal(1.0f); }
                attacker.getPersistentData().putInt("slb_c277_cnt", c277);
            }

            // ── #278: sprinting melee deals +2.5 and slows the foe ───
            if (atkMask.has(278) && !isProjectile && attacker.isSprinting()) {
                // Sprinting melee adds 2.5 and applies a short Slowness.
                event.setAmount(event.getAmount() + 2.5f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #279: melee at 40% health or less deals +2.5 and heals, at most once per 50 ticks ─
            if (atkMask.has(279) && !isProjectile && attacker.getHealth() <= attacker.getMaxHealth() * 0.4f) {
                // At 40% health or less, melee adds 2.5 on every hit, while the heal of 1 is
                // limited to once per 50 ticks.
                event.setAmount(event.getAmount() + 2.5f);
                if (now >= attacker.getPersistentData().getLong("slb_c279_cd")) {
                    attacker.getPersistentData().putLong("slb_c279_cd", now + 50L); attacker.heal(1.0f);
                }
            }

            // ── #283: +2 when the main-hand or off-hand item is
            //    worn to 65% or more ────────────
            if (atkMask.has(283) && !isProjectile) {
                ItemStack oh283 = attacker.getOffhandItem();
                // Either hand worn to 65% or more adds 2, the same threshold as the defensive
                // combo 283.
                if ((weapon.isDamageableItem() && weapon.getDamageValue() >= weapon.getMaxDamage() * 0.65f)
                        || (oh283.isDamageableItem() && oh283.getDamageValue() >= oh283.getMaxDamage() * 0.65f)) {
                    event.setAmount(event.getAmount() + 2.0f);
                }
            }

            // ── #284: a melee riposte deals +2.5 ──
            if (atkMask.has(284) && !isProjectile && now < attacker.getPersistentData().getLong("slb_c284_riposte")) {
                // The riposte key is set for 60 ticks by a combo 284 shield block and removed on
                // use.
                attacker.getPersistentData().remove("slb_c284_riposte");
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #287: a melee riposte deals +3.0 ──────────
            if (atkMask.has(287) && !isProjectile && now < attacker.getPersistentData().getLong("slb_c287_riposte")) {
                // Same as combo 284, using the key written by a combo 287 shield block.
                attacker.getPersistentData().remove("slb_c287_riposte");
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #289: melee against a weakened or slowed foe deals +2.5 ──
            if (atkMask.has(289) && !isProjectile && (victim.hasEffect(MobEffects.WEAKNESS) || victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))) {
                // A weakened or slowed victim takes 2.5 more in melee.
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #291: melee deals +1 and sets the foe on fire ──────────────
            if (atkMask.has(291) && !isProjectile) {
                // Every melee hit adds 1 and sets the victim burning for at least 60 ticks.
                event.setAmount(event.getAmount() + 1.0f);
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 60));
            }

            // ── #292: melee against a poisoned foe deals +2.0 and slows it ─
            if (atkMask.has(292) && !isProjectile && victim.hasEffect(MobEffects.POISON)) {
                // A poisoned victim takes 2 more in melee and is slowed.
                event.setAmount(event.getAmount() + 2.0f); victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #293: melee deals +1.5 and makes the foe glow ─
            if (atkMask.has(293) && !isProjectile) {
                // Every melee hit adds 1.5 and makes the victim glow.
                event.setAmount(event.getAmount() + 1.5f); victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0));
            }

            // ── #294: melee weakens the foe; hitting a wounded foe grants Speed ──
            if (atkMask.has(294) && !isProjectile) {
                // The Speed needs a victim below full health, while the weakness is applied on
                // every melee hit.
                if (victim.getHealth() < victim.getMaxHealth()) {
                    attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, true, false));
                }
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0));
            }

            // ── #296: melee against a foe at half health or less deals +2.5 and grants Speed ──
            if (atkMask.has(296) && !isProjectile && victim.getHealth() <= victim.getMaxHealth() * 0.5f) {
                event.setAmount(event.getAmount() + 2.5f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
            }

            // ── #297: melee poisons the foe; against an already poisoned foe +2.5 and a heal
            //    at most once per 60 ticks ──
            if (atkMask.has(297) && !isProjectile) {
                // Poison is tested before it is applied, so the first hit only poisons and later
                // hits add 2.5. The heal is limited by slb_c297_cd.
                if (victim.hasEffect(MobEffects.POISON)) {
                    event.setAmount(event.getAmount() + 2.5f);
                    if (now >= attacker.getPersistentData().getLong("slb_c297_cd")) {
                        attacker.getPersistentData().putLong("slb_c297_cd", now + 60L); attacker.heal(1.0f);
                    }
                }
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
            }

            // ── #298: melee against a burning foe deals +2.5 ─
            if (atkMask.has(298) && !isProjectile && victim.isOnFire()) {
                // A burning victim takes 2.5 more in melee.
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #299: with 2+ foes within 4 blocks, melee deals +2.0 ─
            if (atkMask.has(299) && !isProjectile && victim.level() instanceof ServerLevel sl299A) {
                // Counts living, non-friendly Mobs within 4 blocks of the attacker, and needs two
                // or more.
                int near299 = sl299A.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(4.0),
                        m -> m.isAlive() && !isFriendlySummon(m, attacker)).size();
                if (near299 >= 2) event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #300: melee deals +3.0 and slows the foe ────
            if (atkMask.has(300) && !isProjectile) {
                // Every melee hit adds 3 and applies a 40-tick Slowness.
                event.setAmount(event.getAmount() + 3.0f); victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #309: melee deals +3.0 ──────
            if (atkMask.has(309) && !isProjectile) {
                // Every melee hit adds 3.
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #209: a falling melee strike (or a 35% chance) deals +35%, heals you and hurts nearby foes ──
            if (atkMask.has(209) && !isProjectile && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)
                    && victim.level() instanceof ServerLevel sl209) {
                // Because this comes last, its 35% scales every bonus above, flat ones included.
                // Example: 5 + 3 + 2 = 10 becomes 13.5.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(3.0f);
                EnchantmentParticleFX.shockwaveRing(sl209, victim.getX(), victim.getY() + 0.3, victim.getZ(),
                        ParticleTypes.END_ROD, 3.6, 18, 0.04);
                // Every other non-friendly Mob within 3.8 blocks of the victim takes 5 magic
                // damage.
                for (Mob m : sl209.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.8))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().magic(), 5.0f);
                    }
                }
            }

        } catch (Throwable t) {
            guard("onLivingHurt", t);
        }
    }

    /**
     * The bolt is visual only, so it neither damages nor ignites. create can return null, and then
     * nothing is spawned.
     */
    private static void spawnVisualLightning(ServerLevel sl, Vec3 pos) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt != null) {
            bolt.moveTo(pos.x, pos.y, pos.z);
            bolt.setVisualOnly(true);
            sl.addFreshEntity(bolt);
        }
    }

    /**
     * This handler reads the block event but never cancels it or changes the blocked amount. It
     * knocks back, heals and repairs, and it opens the riposte windows that onLivingHurt consumes
     * on the defender's next attack.
     */
    @SubscribeEvent
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        try {
            LivingEntity defender = event.getEntity();
            EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(defender);
            if (mask.isEmpty()) {
                return;
            }

            // The same game-time clock as the attacker section, so windows opened here line up
            // with it.
            long now = defender.level().getGameTime();
            // The credited attacker, which for a shot is the shooter. It may be null or a
            // non-living entity.
            Entity attacker = event.getDamageSource().getEntity();

            if (mask.has(1)
                    && event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE)) {
                // A blocked projectile cancels the defender's horizontal and upward motion.
                defender.setDeltaMovement(0, Math.min(0, defender.getDeltaMovement().y), 0);
                defender.hurtMarked = true;
            }
            if (mask.has(19)) {
                // Any block holds the defender in place and slows a living attacker with Slowness
                // IV for 40 ticks.
                defender.setDeltaMovement(0, Math.min(0, defender.getDeltaMovement().y), 0);
                defender.hurtMarked = true;
                if (attacker instanceof LivingEntity livAtk) {
                    livAtk.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                }
            }
            if (mask.has(45) && defender.level() instanceof ServerLevel slCit) {
                // Absorption is raised to at least 4 but then capped at 12. Example: 15 becomes 12
                // and 2 becomes 4.
                defender.setAbsorptionAmount(Math.min(12.0f, Math.max(defender.getAbsorptionAmount(), 4.0f)));
                // The item in use during a block is the raised shield, which regains 3 durability.
                ItemStack shield = defender.getUseItem();
                if (shield.isDamageableItem() && shield.getDamageValue() > 0) {
                    shield.setDamageValue(Math.max(0, shield.getDamageValue() - 3));
                }
                EnchantmentParticleFX.shockwaveRing(
                        slCit,
                        defender.getX(),
                        defender.getY() + 0.15,
                        defender.getZ(),
                        EnchantmentParticleFX.STEEL_SILVER,
                        3.6,
                        18,
                        0.05);
                // Non-friendly mobs within 4 blocks are pushed 0.7 away plus 0.28 up.
                for (Mob m : slCit.getEntitiesOfClass(Mob.class, defender.getBoundingBox().inflate(4))) {
                    if (!isFriendlySummon(m, defender)) {
                        Vec3 push = m.position().subtract(defender.position());
                        if (push.lengthSqr() > 0.01) {
                            m.setDeltaMovement(push.normalize().scale(0.7).add(0, 0.28, 0));
                            m.hurtMarked = true;
                        }
                    }
                }
            }
            if (mask.has(66)) {
                // Opens the 85-tick parry window that the attacker section reads for +75% on the
                // next hit.
                stateOf(defender).parryRiposteUntil = now + 85L;
                if (defender.level() instanceof ServerLevel sl) {
                    sl.playSound(null, defender.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.55f, 1.85f);
                    EnchantmentParticleFX.burstOnEntity(defender, EnchantmentParticleFX.OVERCLOCK_CYAN, 10, 0.25, 0.03);
                }
            }
            if (mask.has(98) && defender.level() instanceof ServerLevel slTitB) {
                EnchantmentParticleFX.shockwaveRing(
                        slTitB,
                        defender.getX(),
                        defender.getY() + 0.15,
                        defender.getZ(),
                        ParticleTypes.LAVA,
                        4.5,
                        22,
                        0.06);
                // Non-friendly mobs within 4.8 blocks take 8 damage and are launched up at 0.5.
                for (Mob m : slTitB.getEntitiesOfClass(Mob.class, defender.getBoundingBox().inflate(4.8))) {
                    if (!isFriendlySummon(m, defender)) {
                        safeHurt(m, defender.damageSources().mobAttack(defender), 8.0f);
                        m.setDeltaMovement(m.getDeltaMovement().x, 0.5, m.getDeltaMovement().z);
                        m.hurtMarked = true;
                    }
                }
            }
            PlayerComboState stDef = stateOf(defender);
            if (mask.has(118)) {
                // The heal of 2 is limited to once per 80 ticks. The knockback below is not
                // limited.
                if (now >= stDef.shieldHealCd) {
                    stDef.shieldHealCd = now + 80L;
                    defender.heal(2.0f);
                }
                // A living attacker is pushed 0.55 away plus 0.2 up.
                if (attacker instanceof LivingEntity liv118) {
                    Vec3 away = liv118.position().subtract(defender.position());
                    if (away.lengthSqr() > 0.01) {
                        liv118.setDeltaMovement(away.normalize().scale(0.55).add(0, 0.2, 0));
                        liv118.hurtMarked = true;
                    }
                }
            }
            if (mask.has(136)) {
                // Opens the 100-tick window in which incoming melee is answered with thorns
                // damage.
                stDef.thornsShieldChargeUntil = now + 100L;
            }
            if (mask.has(162)) {
                // Opens the 100-tick window for the +45% axe riposte.
                stDef.shieldAxeRiposteUntil = now + 100L;
            }
            if (mask.has(212)) {
                if (attacker instanceof LivingEntity liv212) {
                    liv212.setRemainingFireTicks(Math.max(liv212.getRemainingFireTicks(), 60));
                }
                // A living attacker always burns for at least 60 ticks. The heal of 1 is limited
                // to once per 60 ticks.
                if (now >= defender.getPersistentData().getLong("slb_c212_cd")) {
                    defender.getPersistentData().putLong("slb_c212_cd", now + 60L);
                    defender.heal(1.0f);
                }
            }
            // Blocking while wet heals 1 and pushes a living attacker away.
            if (mask.has(256) && defender.isInWaterOrRain()) {
                defender.heal(1.0f);
                if (attacker instanceof LivingEntity liv256) {
                    Vec3 away = liv256.position().subtract(defender.position());
                    if (away.lengthSqr() > 0.01) {
                        liv256.setDeltaMovement(away.normalize().scale(0.6).add(0, 0.2, 0));
                    }
                }
            }
            if (mask.has(280)) {
                // The block holds the defender in place and pushes a living attacker 0.65 away.
                defender.setDeltaMovement(0, Math.min(0, defender.getDeltaMovement().y), 0);
                defender.hurtMarked = true;
                if (attacker instanceof LivingEntity liv280) {
                    Vec3 away = liv280.position().subtract(defender.position());
                    if (away.lengthSqr() > 0.01) {
                        liv280.setDeltaMovement(away.normalize().scale(0.65).add(0, 0.2, 0));
                    }
                }
            }
            if (mask.has(281)
                    && attacker instanceof LivingEntity liv281
                    && !event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE)) {
                // Only melee is answered, with 2.5 thorns damage and Weakness.
                safeHurt(liv281, defender.damageSources().thorns(defender), 2.5f);
                liv281.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            }
            if (mask.has(282)) {
                ItemStack sh282 = defender.getUseItem();
                // Each block repairs the shield by 2 and the chest slot by 1, floored at 0.
                if (sh282.isDamageableItem() && sh282.getDamageValue() > 0) {
                    sh282.setDamageValue(Math.max(0, sh282.getDamageValue() - 2));
                }
                ItemStack ch282 = defender.getItemBySlot(EquipmentSlot.CHEST);
                if (ch282.isDamageableItem() && ch282.getDamageValue() > 0) {
                    ch282.setDamageValue(Math.max(0, ch282.getDamageValue() - 1));
                }
            }
            if (mask.has(284)) {
                // Opens the 60-tick riposte read by combo 284 in the attacker section.
                defender.getPersistentData().putLong("slb_c284_riposte", now + 60L);
            }
            if (mask.has(286)) {
                // The fire is cleared on every block. Absorption of at least 2 is granted once per
                // 80 ticks.
                defender.clearFire();
                if (now >= defender.getPersistentData().getLong("slb_c286_cd")) {
                    defender.getPersistentData().putLong("slb_c286_cd", now + 80L);
                    defender.setAbsorptionAmount(Math.max(defender.getAbsorptionAmount(), 2.0f));
                }
            }
            if (mask.has(287)) {
                // Grants Resistance and opens the 60-tick riposte read by combo 287.
                defender.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
                defender.getPersistentData().putLong("slb_c287_riposte", now + 60L);
            }
            if (mask.has(288) && event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE)) {
                // A blocked projectile removes Slowness and deals 2 thorns damage to a living
                // shooter.
                defender.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (attacker instanceof LivingEntity liv288) {
                    safeHurt(liv288, defender.damageSources().thorns(defender), 2.0f);
                }
            }
            if (mask.has(191)) {
                defender.heal(4.0f);
                defender.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 2, true, false));
                if (attacker instanceof LivingEntity liv191) {
                    // The reflection is 1.5× the blocked damage, with a minimum of 4. Example:
                    // blocking 6 reflects 9.
                    float reflected = Math.max(4.0f, event.getBlockedDamage() * 1.5f);
                    safeHurt(liv191, defender.damageSources().thorns(defender), reflected);
                    EnchantmentParticleFX.burstOnEntity(liv191, EnchantmentParticleFX.GOLD_DIVINE, 14, 0.35, 0.05);
                }
            }
        } catch (Throwable t) {
            guard("onShieldBlock", t);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            // The killer is the entity credited by the damage source, so a bow kill credits the
            // shooter.
            if (!(event.getSource().getEntity() instanceof LivingEntity killer)) {
                return;
            }
            // Every effect below depends on the killer's mask. The victim's combos play no part.
            EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(killer);
            if (mask.isEmpty()) {
                return;
            }

            LivingEntity dead = event.getEntity();

            if (mask.has(17)) {
                // The main hand regains 2 durability and the most damaged armour piece regains 2.
                ItemStack main = killer.getMainHandItem();
                if (main.isDamageableItem() && main.getDamageValue() > 0) {
                    main.setDamageValue(Math.max(0, main.getDamageValue() - 2));
                }
                repairMostDamagedArmor(killer, 2);
            }
            if (mask.has(49)
                    && dead.level() instanceof ServerLevel slHead
                    && killer.getRandom().nextInt(100) < 22) {
                // A 22% roll drops a head only for zombies, skeletons, creepers and wither
                // skeletons. Any other victim gets nothing.
                ItemStack skull = ItemStack.EMPTY;
                if (dead.getType() == EntityType.ZOMBIE) {
                    skull = new ItemStack(Items.ZOMBIE_HEAD);
                } else if (dead.getType() == EntityType.SKELETON) {
                    skull = new ItemStack(Items.SKELETON_SKULL);
                } else if (dead.getType() == EntityType.CREEPER) {
                    skull = new ItemStack(Items.CREEPER_HEAD);
                } else if (dead.getType() == EntityType.WITHER_SKELETON) {
                    skull = new ItemStack(Items.WITHER_SKELETON_SKULL);
                }
                if (!skull.isEmpty()) {
                    slHead.addFreshEntity(new ItemEntity(slHead, dead.getX(), dead.getY() + 0.5, dead.getZ(), skull));
                }
            }
            if (mask.has(50)) {
                if (dead.level() instanceof ServerLevel slPir) {
                    // A 1-in-4 roll drops one emerald, and otherwise 2 to 5 gold nuggets.
                    ItemStack loot = killer.getRandom().nextInt(4) == 0
                            ? new ItemStack(Items.EMERALD, 1)
                            : new ItemStack(Items.GOLD_NUGGET, 2 + killer.getRandom().nextInt(4));
                    slPir.addFreshEntity(new ItemEntity(slPir, dead.getX(), dead.getY() + 0.4, dead.getZ(), loot));
                    killer.addEffect(new MobEffectInstance(MobEffects.LUCK, 160, 1, true, false));
                    killer.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 120, 0, true, false));
                }
            }
            if (mask.has(73) && dead.level() instanceof ServerLevel slSoul) {
                // Heals 4, and a player killer also gains 6 experience.
                killer.heal(4.0f);
                if (killer instanceof Player pl) {
                    pl.giveExperiencePoints(6);
                }
                EnchantmentParticleFX.shockwaveRing(
                        slSoul,
                        dead.getX(),
                        dead.getY() + 0.3,
                        dead.getZ(),
                        ParticleTypes.SCULK_SOUL,
                        2.2,
                        14,
                        0.03);
            }
            if (mask.has(82)) {
                // Grants invisibility for 80 ticks, which the attacker section of combo 82 spends
                // on the next hit for ×2.1.
                killer.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
                EnchantmentParticleFX.burstOnEntity(killer, EnchantmentParticleFX.SHADOW_VIOLET, 10, 0.3, 0.02);
            }
            if (mask.has(86)) {
                // Heals a quarter of the missing health. Example: max 20 and health 8 heal 3.
                float missing = Math.max(0f, killer.getMaxHealth() - killer.getHealth());
                if (missing > 0f) {
                    killer.heal(missing * 0.25f);
                }
                killer.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                EnchantmentParticleFX.burstOnEntity(killer, EnchantmentParticleFX.SCARLET_MIST, 12, 0.3, 0.03);
            }
            if (mask.has(106) && killer instanceof Player pl) {
                // A player killer gains 5 experience.
                pl.giveExperiencePoints(5);
            }
            // This is the main-hand item at the time of the kill. The axe and hoe combos below
            // test it.
            ItemStack kWeapon = killer.getMainHandItem();
            // Only Mob kills count. A player killer eats 2 food, and a 25% roll drops an emerald.
            if (mask.has(124) && dead instanceof Mob) {
                if (killer instanceof Player pl124) {
                    pl124.getFoodData().eat(2, 0.4f);
                }
                if (dead.level() instanceof ServerLevel sl124 && killer.getRandom().nextInt(100) < 25) {
                    sl124.addFreshEntity(
                            new ItemEntity(sl124, dead.getX(), dead.getY() + 0.5, dead.getZ(), new ItemStack(Items.EMERALD)));
                }
            }
            // An axe kill grants Haste II.
            if (mask.has(128) && kWeapon.getItem() instanceof AxeItem) {
                killer.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
            }
            // A hoe kill gives a player 10 experience and repairs the hoe by 3.
            if (mask.has(134) && kWeapon.getItem() instanceof HoeItem) {
                if (killer instanceof Player pl134) {
                    pl134.giveExperiencePoints(10);
                }
                if (kWeapon.isDamageableItem() && kWeapon.getDamageValue() > 0) {
                    kWeapon.setDamageValue(Math.max(0, kWeapon.getDamageValue() - 3));
                }
            }
            // A hoe kill raises absorption to at least 6 and grants Speed II.
            if (mask.has(156) && kWeapon.getItem() instanceof HoeItem) {
                killer.setAbsorptionAmount(Math.max(killer.getAbsorptionAmount(), 6.0f));
                killer.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 1, true, false));
            }
            // Any kill heals 4.
            if (mask.has(184)) {
                killer.heal(4.0f);
            }
            // An axe kill heals 5.
            if (mask.has(189) && kWeapon.getItem() instanceof AxeItem) {
                killer.heal(5.0f);
            }
            // A hoe kill heals 5, and other non-friendly mobs within 3.8 blocks of the body take 7
            // magic damage.
            if (mask.has(192) && kWeapon.getItem() instanceof HoeItem) {
                killer.heal(5.0f);
                if (dead.level() instanceof ServerLevel sl192) {
                    EnchantmentParticleFX.shockwaveRing(
                            sl192,
                            dead.getX(),
                            dead.getY() + 0.3,
                            dead.getZ(),
                            ParticleTypes.SCULK_SOUL,
                            3.5,
                            20,
                            0.05);
                    for (Mob m : sl192.getEntitiesOfClass(Mob.class, dead.getBoundingBox().inflate(3.8))) {
                        if (m != dead && !isFriendlySummon(m, killer)) {
                            safeHurt(m, killer.damageSources().magic(), 7.0f);
                        }
                    }
                }
            }
            // Grants invisibility, which the attacker section of combo 194 uses to double the next
            // melee hit.
            if (mask.has(194)) {
                killer.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
            }
            if (mask.has(214) && killer instanceof Player pl214) {
                // A player killer repairs the main hand by 3 and gains 3 experience.
                if (kWeapon.isDamageableItem() && kWeapon.getDamageValue() > 0) {
                    kWeapon.setDamageValue(Math.max(0, kWeapon.getDamageValue() - 3));
                }
                pl214.giveExperiencePoints(3);
            }
            if (mask.has(295) && killer instanceof Player pl295) {
                // A player killer heals 2 and eats 2 food.
                pl295.heal(2.0f);
                pl295.getFoodData().eat(2, 0.3f);
            }
            if (mask.has(309)) {
                // Any kill heals 2.
                killer.heal(2.0f);
            }
            if (mask.has(202) && kWeapon.getItem() instanceof HoeItem) {
                // A hoe kill heals 6.
                killer.heal(6.0f);
            }
        } catch (Throwable t) {
            guard("onLivingDeath", t);
        }
    }

        /**
         * Entity join event: buffs commanded summons and applies projectile combos
         * to ender pearls, fishing hooks, tridents and arrows fired by a shooter with
         * active combos.
         */
        @SubscribeEvent
        public static void onEntityJoin(EntityJoinLevelEvent event) {
                // Only server levels are handled. Client copies of joining entities are ignored.
                if (event.getLevel().isClientSide())
                        return;
                try {
                        // ---- 83: buff vindicators, pillagers and wither skeletons spawning near the player
                        // ----
                        if (event.getEntity() instanceof net.minecraft.world.entity.Mob mob) {
                                // This part runs for every joining Mob, before the projectile
                                // check, and looks for the nearest player within 6 blocks.
                                if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel sl) {
                                        net.minecraft.world.entity.player.Player nearestCommander = sl.getNearestPlayer(
                                                        mob, 6.0);
                                        if (nearestCommander != null
                                                        && EnchantmentComboRegistry.hasCombo(nearestCommander, 83)) {
                                                // Only vindicators, pillagers and wither skeletons
                                                // can be claimed.
                                                if (mob.getType() == net.minecraft.world.entity.EntityType.VINDICATOR
                                                                || mob.getType() == net.minecraft.world.entity.EntityType.PILLAGER
                                                                || mob.getType() == net.minecraft.world.entity.EntityType.WITHER_SKELETON) {
                                                        // tickCount 0 limits the claim to a mob's first
                                                        // join.
                                                        if (mob.tickCount == 0) {
                                                                // The emperor tag feeds the per-hit heal in
                                                                // onLivingHurt. The owner tag makes isFriendlySummon
                                                                // treat the mob as the player's own, so the player's
                                                                // area effects skip it and the ally buffs reach it.
                                                                mob.getPersistentData().putUUID("slb_combo9_emperor",
                                                                                nearestCommander.getUUID());
                                                                mob.getPersistentData().putUUID("slb_summon_owner",
                                                                                nearestCommander.getUUID());
                                                                mob.addEffect(new MobEffectInstance(
                                                                                MobEffects.ABSORPTION, 1600, 1,
                                                                                true, false));
                                                                mob.addEffect(new MobEffectInstance(
                                                                                MobEffects.REGENERATION, 1600, 0,
                                                                                true, false));
                                                                mob.addEffect(new MobEffectInstance(
                                                                                MobEffects.MOVEMENT_SPEED, 1600, 0,
                                                                                true, false));
                                                                EnchantmentParticleFX.crownHalo(mob,
                                                                                EnchantmentParticleFX.GOLD_DIVINE, 8);
                                                        }
                                                }
                                        }
                                }
                        }

                        // The rest of the handler deals only with projectiles.
                        if (!(event.getEntity() instanceof Projectile proj))
                                return;
                        // A projectile reloaded with its chunk was already handled when first fired.
                        if (event.loadedFromDisk())
                                return;
                        // Projectiles without a living owner, such as dispenser shots, get no
                        // combo treatment.
                        if (!(proj.getOwner() instanceof LivingEntity shooter))
                                return;

                        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(shooter);
                        if (mask.isEmpty())
                                return;
                        // The state is read for the combo 26 window.
                        PlayerComboState st = stateOf(shooter);
                        // The same game-time clock the tick uses to write the bounce window.
                        long now = event.getLevel().getGameTime();

                        if (proj instanceof ThrownEnderpearl
                                        && mask.has(144)) {
                                // 144: speed and absorption when throwing an ender pearl
                                shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 1, true,
                                                false));
                                // Throwing a pearl grants Speed II for 120 ticks and raises
                                // absorption to at least 4.
                                shooter.setAbsorptionAmount(Math.max(shooter.getAbsorptionAmount(), 4.0F));
                        }
                        if (proj instanceof FishingHook
                                        && mask.has(146)
                                        && event.getLevel() instanceof ServerLevel sl146) {
                                // 146: casting the hook shocks nearby non-friendly mobs
                                shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true,
                                                false));
                                // Casting a hook deals 4 lightning damage to non-friendly mobs
                                // within 3 blocks of the shooter.
                                for (net.minecraft.world.entity.Mob m : sl146.getEntitiesOfClass(
                                                net.minecraft.world.entity.Mob.class,
                                                shooter.getBoundingBox().inflate(3.0))) {
                                        if (!isFriendlySummon(m, shooter)) {
                                                safeHurt(m, shooter.damageSources().lightningBolt(), 4.0F);
                                                EnchantmentParticleFX.burstOnEntity(m,
                                                                net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                                                                8, 0.25, 0.04);
                                        }
                                }
                        }
                        if (proj instanceof ThrownTrident tri) {
                                // Trident speed-ups compound. Example: combos 93 and 195 together
                                // give 1.3 × 1.4 = 1.82× the launch speed.
                                if (mask.has(93)
                                                && event.getLevel() instanceof ServerLevel slZ) {
                                        // 93: trident moves 1.3x + gust ring around the shooter
                                        tri.setDeltaMovement(tri.getDeltaMovement().scale(1.3));
                                        EnchantmentParticleFX.shockwaveRing(slZ, shooter.getX(), shooter.getY() + 1.0,
                                                        shooter.getZ(),
                                                        net.minecraft.core.particles.ParticleTypes.GUST_EMITTER_SMALL,
                                                        1.5, 4, 0.03);
                                }
                                if (mask.has(195)) {
                                        // 195: 1.4x speed
                                        tri.setDeltaMovement(tri.getDeltaMovement().scale(1.4));
                                }
                                // These tags are read and removed by the trident branch of
                                // onProjectileImpact.
                                if (mask.has(75)) {
                                        tri.getPersistentData().putBoolean("slb_combo75_explosive", true);
                                }
                                if (mask.has(125)) {
                                        tri.getPersistentData().putBoolean("slb_c125_coral", true);
                                }
                                if (mask.has(153)) {
                                        tri.getPersistentData().putBoolean("slb_c153_vortex", true);
                                }
                                if (mask.has(167)) {
                                        tri.getPersistentData().putBoolean("slb_c167_steam", true);
                                }
                        }
                        // Most arrow combos only write a boolean tag, which the arrow branch of
                        // onProjectileImpact reads and removes on landing.
                        if (proj instanceof AbstractArrow arrow) {
                                // Most arrow combos only tag the arrow for later handling
                                if (mask.has(8)) arrow.getPersistentData().putBoolean("slb_c08_thorn", true);
                                // 09: flare tag, also clears darkness and blindness
                                if (mask.has(9)) {
                                        arrow.getPersistentData().putBoolean("slb_c09_flare", true);
                                        shooter.removeEffect(MobEffects.DARKNESS);
                                        shooter.removeEffect(MobEffects.BLINDNESS);
                                }
                                // 26: faster, tagged arrow while the bounce window is open
                                if (mask.has(26) && now < st.bounceReadyUntil) {
                                        // Inside the combo 26 window the arrow is 35% faster and
                                        // tagged for the shock burst.
                                        arrow.setDeltaMovement(arrow.getDeltaMovement().scale(1.35));
                                        arrow.getPersistentData().putBoolean("slb_c26_shock", true);
                                }
                                // 35: shooting steeply downward launches the shooter upward
                                if (mask.has(35)) {
                                        // Pitch above 55° means looking steeply downward. The
                                        // shooter's upward speed is raised to at least 0.95, the
                                        // fall is reset, and slow falling is granted for 60 ticks.
                                        if (shooter.getXRot() > 55f) {
                                                Vec3 dm = shooter.getDeltaMovement();
                                                shooter.setDeltaMovement(dm.x, Math.max(dm.y, 0.95), dm.z);
                                                shooter.hurtMarked = true;
                                                shooter.fallDistance = 0;
                                                shooter.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0,
                                                                true, false));
                                        }
                                }
                                // 38: knock back non-friendly mobs in front of the shooter
                                if (mask.has(38)
                                                && event.getLevel() instanceof ServerLevel slScat) {
                                        // The cone test uses the normalised offset dotted with the
                                        // look. A dot above 0.35 means within about 70° of the
                                        // look, and only mobs closer than 5 blocks qualify.
                                        Vec3 lk = shooter.getLookAngle().normalize();
                                        for (Mob m : slScat.getEntitiesOfClass(Mob.class,
                                                        shooter.getBoundingBox().inflate(5.0))) {
                                                Vec3 toM = m.position().subtract(shooter.position());
                                                if (toM.length() < 5 && toM.normalize().dot(lk) > 0.35
                                                                && !isFriendlySummon(m, shooter)) {
                                                        // Each qualifying Mob is thrown 1.25 away from the
                                                        // shooter plus 0.32 up.
                                                        m.setDeltaMovement(toM.normalize().scale(1.25).add(0, 0.32, 0));
                                                        m.hurtMarked = true;
                                                }
                                        }
                                }
                                if (mask.has(52))
                                        arrow.getPersistentData().putBoolean("slb_c52_gravity", true);
                                if (mask.has(53))
                                        arrow.getPersistentData().putBoolean("slb_c53_delay", true);
                                // 67: no gravity for the first 16 ticks
                                if (mask.has(67)) {
                                        // The arrow flies without gravity at first. A task queued
                                        // for 16 ticks later turns gravity back on.
                                        arrow.setNoGravity(true);
                                        if (event.getLevel() instanceof ServerLevel sla) {
                                                TestProcedure.schedule(sla, TestProcedure.currentTick(sla) + 16,
                                                                () -> {
                                                                        // mask is the one captured at launch, so with combo
                                                                        // 171 the arrow keeps no gravity for its whole
                                                                        // flight even if the shooter's gear changes.
                                                                        if (arrow.isAlive() && !mask.has(171))
                                                                                arrow.setNoGravity(false);
                                                                });
                                        }
                                }
                                if (mask.has(68)) {
                                        arrow.getPersistentData().putBoolean("slb_combo23_grapple", true);
                                }
                                if (mask.has(69)) {
                                        arrow.getPersistentData().putBoolean("slb_combo24_brimstone", true);
                                }
                                if (mask.has(70)) {
                                        arrow.getPersistentData().putBoolean("slb_combo25_void", true);
                                }
                                if (mask.has(74)) {
                                        arrow.getPersistentData().putBoolean("slb_c74_chain", true);
                                }
                                // 92: only when shot in the air
                                if (mask.has(92)
                                                && !shooter.onGround()) {
                                        // The tag is written only when the shooter is airborne at
                                        // launch.
                                        arrow.getPersistentData().putBoolean("slb_combo22_apocalypse", true);
                                }
                                if (mask.has(95))
                                        arrow.getPersistentData().putBoolean("slb_c95_dragon", true);
                                // 102: only while gliding
                                if (mask.has(102) && shooter.isFallFlying())
                                        arrow.getPersistentData().putBoolean("slb_c102_valkyrie", true);
                                // The lantern tag is written and the shooter's Darkness removed.
                                if (mask.has(113)) {
                                        arrow.getPersistentData().putBoolean("slb_c113_lantern", true);
                                        shooter.removeEffect(MobEffects.DARKNESS);
                                }
                                if (mask.has(131))
                                        arrow.getPersistentData().putBoolean("slb_c131_oasis", true);
                                if (mask.has(132))
                                        arrow.getPersistentData().putBoolean("slb_c132_sirocco", true);
                                if (mask.has(159))
                                        arrow.getPersistentData().putBoolean("slb_c159_swap", true);
                                // 171: no gravity for the whole flight
                                if (mask.has(171))
                                        arrow.setNoGravity(true);
                                // These tags each map to one burst in onProjectileImpact. Their
                                // names differ from the mask index only in some cases, as written.
                                if (mask.has(178))
                                        arrow.getPersistentData().putBoolean("slb_c178_chaos", true);
                                if (mask.has(181))
                                        arrow.getPersistentData().putBoolean("slb_c181_meteor", true);
                                if (mask.has(186))
                                        arrow.getPersistentData().putBoolean("slb_c186_rift", true);
                                if (mask.has(190))
                                        arrow.getPersistentData().putBoolean("slb_c190_starstorm", true);
                                if (mask.has(197))
                                        arrow.getPersistentData().putBoolean("slb_c197_solar", true);
                                // C240 to C249 and C306 are read after the named combos in
                                // onProjectileImpact. Most of them act only on an entity hit.
                                if (mask.has(240)) {
                                        arrow.getPersistentData().putBoolean("slb_c240", true);
                                }
                                if (mask.has(241)) {
                                        arrow.getPersistentData().putBoolean("slb_c241", true);
                                }
                                if (mask.has(242)) {
                                        arrow.getPersistentData().putBoolean("slb_c242", true);
                                        shooter.removeEffect(MobEffects.DARKNESS);
                                        shooter.removeEffect(MobEffects.BLINDNESS);
                                }
                                if (mask.has(243)) {
                                        arrow.getPersistentData().putBoolean("slb_c243", true);
                                }
                                // 244: shot in the air, also halves the shooter's fall distance
                                if (mask.has(244) && !shooter.onGround()) {
                                        // Shooting while airborne tags the arrow and halves the
                                        // shooter's current fall distance.
                                        arrow.getPersistentData().putBoolean("slb_c244", true);
                                        shooter.fallDistance *= 0.5f;
                                }
                                if (mask.has(246)) {
                                        arrow.getPersistentData().putBoolean("slb_c246", true);
                                }
                                if (mask.has(247)) {
                                        arrow.getPersistentData().putBoolean("slb_c247", true);
                                }
                                if (mask.has(248)) {
                                        arrow.getPersistentData().putBoolean("slb_c248", true);
                                }
                                if (mask.has(249)) {
                                        arrow.getPersistentData().putBoolean("slb_c249", true);
                                }
                                // The C306 tag later repairs a bow held in the main hand on an
                                // entity hit.
                                if (mask.has(306)) {
                                        arrow.getPersistentData().putBoolean("slb_c306", true);
                                }
                        }
                } catch (Throwable t) {
                        guard("onEntityJoin", t);
                }
        }

        /**
         * 67: a strongly charged bow shot on the server shows an end rod burst
         * around the player.
         */
        @SubscribeEvent
        public static void onArrowLoose(net.neoforged.neoforge.event.entity.player.ArrowLooseEvent event) {
                try {
                        Player p = event.getEntity();
                        // A bow draw charge of 18 or more triggers the burst. Only particles are
                        // spawned, and the server level bound by the pattern is not used further.
                        if (EnchantmentComboRegistry.hasCombo(p, 67)
                                        && event.getCharge() >= 18 && p.level() instanceof ServerLevel sl) {
                                EnchantmentParticleFX.burstOnEntity(p,
                                                net.minecraft.core.particles.ParticleTypes.END_ROD, 6, 0.25, 0.02);
                        }
                } catch (Throwable t) {
                        guard("onArrowLoose", t);
                }
        }

        /**
         * 102: using a firework rocket while gliding has a 50% chance to give one back
         * (not in creative mode).
         */
        @SubscribeEvent
        public static void onRightClickItem(
                        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
                try {
                        Player p = event.getEntity();
                        // Only the server grants the extra rocket.
                        if (p.level().isClientSide())
                                return;
                        // Creative players are skipped, because their rockets are not consumed.
                        if (p.getAbilities().instabuild)
                                return;
                        if (p.isFallFlying() && event.getItemStack().is(net.minecraft.world.item.Items.FIREWORK_ROCKET)
                                        && EnchantmentComboRegistry.hasCombo(p, 102)) {
                                // A 50% roll adds one rocket to the inventory when a player with
                                // combo 102 uses one while gliding.
                                if (p.getRandom().nextBoolean())
                                        p.getInventory().add(new net.minecraft.world.item.ItemStack(
                                                        net.minecraft.world.item.Items.FIREWORK_ROCKET, 1));
                        }
                } catch (Throwable t) {
                        guard("onRightClickItem", t);
                }
        }

	// ═════════════════════════════════════════════════════════════════════
	// BURST-ON-IMPACT COMBOS — fire once when the tagged projectile lands
	// ═════════════════════════════════════════════════════════════════════

	@SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		// The handler has HIGH priority and also receives cancelled impacts, so tagged bursts fire
		// even when another listener cancelled the impact.
		if (event.getProjectile().level().isClientSide()) return;
		// Set before the try, so that safeHurt's invulnerability handling applies to all damage
		// dealt below. Every later return is inside the try, so the finally always clears the
		// flag.
		IN_PROJ_IMPACT.set(Boolean.TRUE);
		try {
		Projectile proj = event.getProjectile();
		// Only projectiles whose owner is living are handled, because every burst is credited to
		// the shooter.
		if (!(proj.getOwner() instanceof LivingEntity shooter)) return;
		if (!(proj.level() instanceof ServerLevel sl)) return;
		// The point of the ray-trace hit. Area bursts centre their boxes on it.
		Vec3 hit = event.getRayTraceResult().getLocation();

		// ── Trident tags ─────────────────────────────────────────────
		if (proj instanceof ThrownTrident tri) {
			// Trident tags are handled here, and the branch returns, so arrow tags are never read
			// for tridents.
			CompoundTag triTag = tri.getPersistentData();
			// Explosive trident detonates on landing.
			if (triTag.getBoolean("slb_combo75_explosive")) {
				// Each tag is removed as its burst fires, so a projectile that reports several
				// impacts applies each burst once.
				triTag.remove("slb_combo75_explosive");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.EXPLOSION, 2.5, 6, 0.02);
				sl.playSound(null, BlockPos.containing(hit),
						SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65f, 1.3f);
				// AABB(hit, hit).inflate(r) is a cube of side 2r centred on the hit point, so 3.5
				// gives a 7-block cube.
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
					if (!isFriendlySummon(m, shooter)) {
						safeHurt(m, shooter.damageSources().trident(tri, shooter), 6.5f);
					}
				}
			}
			// C125 Coral — heals the thrower and refills their air while they are in water or rain.
			if (triTag.getBoolean("slb_c125_coral")) {
				triTag.remove("slb_c125_coral");
				// The heal and the air refill depend on the thrower being in water or rain at
				// impact. The tag is removed either way.
				if (shooter.isInWaterOrRain()) {
					shooter.heal(2.0F);
					shooter.setAirSupply(shooter.getMaxAirSupply());
				}
			}
			// C153 Vortex — the thrown trident tears open a vortex at the impact point.
			if (triTag.getBoolean("slb_c153_vortex")) {
				triTag.remove("slb_c153_vortex");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.NAUTILUS, 3.6, 20, 0.05);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
					if (!isFriendlySummon(m, shooter)) {
						// Mobs within 4 blocks are pulled 0.55 toward the hit plus 0.18 up, unless
						// already within about 0.22 blocks, and each takes 6 lightning damage.
						Vec3 pull = hit.subtract(m.position());
						if (pull.lengthSqr() > 0.05) {
						m.setDeltaMovement(pull.normalize().scale(0.55).add(0, 0.18, 0));
						m.hurtMarked = true;
						}
						safeHurt(m, shooter.damageSources().lightningBolt(), 6.0f);
					}
				}
			}
			// C167 Steam — a steam burst scalds nearby mobs.
			if (triTag.getBoolean("slb_c167_steam")) {
				// Mobs in a 6.4-block cube burn for at least 80 ticks and take 6 fire damage.
				triTag.remove("slb_c167_steam");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.CLOUD, 2.8, 16, 0.04);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.2))) {
					if (!isFriendlySummon(m, shooter)) {
						m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
						safeHurt(m, shooter.damageSources().onFire(), 6.0f);
					}
				}
			}
			// Returning here ends trident handling, so tridents never get arrow bursts.
			return;
		}

		if (!(proj instanceof AbstractArrow arrow)) return;
		// The arrow tags below are checked in a fixed order. Tags tied to an entity hit stay on
		// the arrow after a block hit.
		CompoundTag tag = arrow.getPersistentData();

		// ── C08 Thorn Shot — burr arrow poisons and slows a small area ──
		if (tag.getBoolean("slb_c08_thorn")) {
			// A poison and slowness cloud reaches mobs in a 5.6-block cube.
			tag.remove("slb_c08_thorn");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.1, hit.z,
					dustOf(0x4ADE80, 1.0f), 2.5, 14, 0.02);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(2.8))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
				}
			}
		}

		// ── C09 Flare Arrow — a struck mob glows ─────────────────────────
		if (tag.getBoolean("slb_c09_flare") && event.getRayTraceResult() instanceof EntityHitResult ehr09
				&& ehr09.getEntity() instanceof LivingEntity liv09) {
			// Removed only on an entity hit, so a block hit leaves the flare tag for a later
			// entity hit.
			tag.remove("slb_c09_flare");
			liv09.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
		}

		// ── C26 Shock Arrow — chains a jolt to nearby mobs ───────────────
		if (tag.getBoolean("slb_c26_shock")) {
			// Non-friendly mobs within 2.5 blocks take 4.5 lightning damage.
			tag.remove("slb_c26_shock");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(2.5))) {
				if (!isFriendlySummon(m, shooter)) {
					safeHurt(m, shooter.damageSources().lightningBolt(), 4.5f);
					EnchantmentParticleFX.burstOnEntity(m, ParticleTypes.ELECTRIC_SPARK, 10, 0.30, 0.04);
				}
			}
		}

		// ── C52 Gravity Arrow — pulls a knot of mobs in, bursting on a delay ──
		if (tag.getBoolean("slb_c52_gravity")) {
			tag.remove("slb_c52_gravity");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.5))) {
				if (!isFriendlySummon(m, shooter)) {
					// Each mob's velocity is set to 45% of its offset toward the hit, with a fixed
					// 0.25 lift.
					Vec3 pull = hit.subtract(m.position()).scale(0.45);
					m.setDeltaMovement(pull.x, 0.25, pull.z);
					m.hurtMarked = true;
				}
			}
			// After 20 ticks a burst deals 6 magic damage in a 7.6-block cube. The task captures
			// hit, sl and shooter.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 20, () -> {
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.SCULK_SOUL, 3.4, 20, 0.05);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.8))) {
					if (!isFriendlySummon(m, shooter)) {
						safeHurt(m, shooter.damageSources().magic(), 6.0f);
					}
				}
			});
		}

		// ── C53 Delay Shot — re-bursts twice after a delay ───────────────
		if (tag.getBoolean("slb_c53_delay") && event.getRayTraceResult() instanceof EntityHitResult ehr53
				&& ehr53.getEntity() instanceof LivingEntity liv53) {
			// Only on an entity hit: the target glows for 50 ticks and takes two 5-damage bursts.
			tag.remove("slb_c53_delay");
			liv53.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0));
			for (int b = 1; b <= 2; b++) {
				// The bursts are queued 20 and 40 ticks ahead, and each checks that the target is
				// still alive.
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 20 * b, () -> {
					if (liv53.isAlive()) {
						EnchantmentParticleFX.burstOnEntity(liv53, ParticleTypes.CRIT, 14, 0.35, 0.07);
						safeHurt(liv53, shooter.damageSources().magic(), 5.0f);
					}
				});
			}
		}

		// ── Combo 23 Grapple Shot: anchor = shield + Speed II ────────────
		if (tag.getBoolean("slb_combo23_grapple")) {
			tag.remove("slb_combo23_grapple");
			// Opens the 100-tick grapple window that onLivingHurt's combo 68 reads to cancel fall
			// damage.
			stateOf(shooter).grappleShieldUntil = sl.getGameTime() + 100L;
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
		}

		// ── Combo 24 Brimstone Shock: set target ablaze + delayed burst ──
		if (tag.getBoolean("slb_combo24_brimstone")
				&& event.getRayTraceResult() instanceof EntityHitResult ehr
				&& ehr.getEntity() instanceof LivingEntity hitMob) {
			tag.remove("slb_combo24_brimstone");
			// Only on an entity hit. Burning is set to exactly 80 ticks, replacing any longer
			// burn.
			hitMob.setRemainingFireTicks(80);
			// The delayed burst of 5.5 fire damage comes 30 ticks later if the target still lives.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 30, () -> {
				if (hitMob.isAlive()) {
					EnchantmentParticleFX.burstOnEntity(hitMob, ParticleTypes.LAVA, 10, 0.30, 0.05);
					safeHurt(hitMob, shooter.damageSources().onFire(), 5.5f);
				}
			});
		}

		// ── Combo 25 Void Veil: blindness zone around the shooter + self cloak ──
		if (tag.getBoolean("slb_combo25_void")) {
			tag.remove("slb_combo25_void");
			// This burst is centred on the shooter, not on the hit point.
			Vec3 origin = shooter.position();
			EnchantmentParticleFX.shockwaveRing(sl, origin.x, origin.y + 0.3, origin.z,
					EnchantmentParticleFX.SHADOW_VIOLET, 3.0, 18, 0.04);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(origin, origin).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2));
				}
			}
			shooter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 65, 0, true, false));
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 65, 0, true, false));
		}

		// ── C74 Chain: chain lightning to 3 mobs + Speed III brief ──
		if (tag.getBoolean("slb_c74_chain")) {
			tag.remove("slb_c74_chain");
			// Caps the chain at three mobs. Later mobs in the search list are skipped.
			int chained = 0;
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(5.5))) {
				if (!isFriendlySummon(m, shooter) && chained < 3) {
					chained++;
					safeHurt(m, shooter.damageSources().lightningBolt(), 5.0f);
					EnchantmentParticleFX.tetherBeam(sl, hit, m.position().add(0, 0.8, 0),
							ParticleTypes.ELECTRIC_SPARK,
							EnchantmentParticleFX.OVERCLOCK_CYAN, 0.50);
				}
			}
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 2, true, false));
		}

		// ── Combo 22 Apocalypse Bolt: 2 delayed secondary explosions ──
		if (tag.getBoolean("slb_combo22_apocalypse")) {
			tag.remove("slb_combo22_apocalypse");
			// Two secondary "explosions" at random angles, 2.4 blocks from the hit
			for (int i = 0; i < 2; i++) {
				// Each blast point lies 2.4 blocks from the hit at a random angle.
				double ang = sl.random.nextDouble() * Math.PI * 2;
				double rx = hit.x + Math.cos(ang) * 2.4;
				double rz = hit.z + Math.sin(ang) * 2.4;
				// The blasts are queued 10 and 18 ticks ahead. Each uses a box 5.2 wide that
				// reaches 2 below and 2.5 above the hit height.
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 10 + i * 8, () -> {
					EnchantmentParticleFX.shockwaveRing(sl, rx, hit.y + 0.15, rz,
							ParticleTypes.LAVA, 2.2, 16, 0.06);
					sl.playSound(null, BlockPos.containing(rx, hit.y, rz),
							SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7f, 1.2f);
					for (Mob m : sl.getEntitiesOfClass(Mob.class,
							new AABB(rx - 2.6, hit.y - 2, rz - 2.6, rx + 2.6, hit.y + 2.5, rz + 2.6))) {
						if (!isFriendlySummon(m, shooter)) {
							m.setRemainingFireTicks(100);
							safeHurt(m, shooter.damageSources().onFire(), 6.5f);
						}
					}
				});
			}
		}

		// ── C95 Dragon Bolt — pulsing dragon-breath field that heals the caster ──
		if (tag.getBoolean("slb_c95_dragon")) {
			// Queues three pulses at 0, 20 and 40 ticks from the current tick.
			tag.remove("slb_c95_dragon");
			for (int pulse = 0; pulse < 3; pulse++) {
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + pulse * 20, () -> {
					EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.15, hit.z,
							ParticleTypes.DRAGON_BREATH, 3.0, 18, 0.02);
					// Each pulse heals the shooter 2 when it is within about 3.16 blocks of the
					// hit (squared distance 10).
					if (shooter.isAlive() && shooter.position().distanceToSqr(hit) <= 10.0) {
						shooter.heal(2.0f);
					}
					for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.2))) {
						if (!isFriendlySummon(m, shooter)) {
							safeHurt(m, shooter.damageSources().dragonBreath(), 4.5f);
						}
					}
				});
			}
		}

		// ── C102 Valkyrie Ray — visual lightning strike that damages nearby mobs ──
		if (tag.getBoolean("slb_c102_valkyrie")) {
			// Calls visual lightning and deals 9 lightning damage within 4 blocks of the hit.
			tag.remove("slb_c102_valkyrie");
			spawnVisualLightning(sl, hit);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
				if (!isFriendlySummon(m, shooter)) {
					safeHurt(m, shooter.damageSources().lightningBolt(), 9.0f);
				}
			}
		}

		// ── C113 Lantern — marks nearby mobs with glowing ──
		if (tag.getBoolean("slb_c113_lantern")) {
			// Non-friendly mobs in a 12-block cube around the hit glow for 100 ticks.
			tag.remove("slb_c113_lantern");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(6.0))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
				}
			}
		}

		// ── C131 Oasis — heals and extinguishes nearby players and the shooter ──
		if (tag.getBoolean("slb_c131_oasis")) {
			// Heals every Player in the 9-block cube by 4 and clears their fire.
			tag.remove("slb_c131_oasis");
			for (Player pl131 : sl.getEntitiesOfClass(Player.class, new AABB(hit, hit).inflate(4.5))) {
				pl131.heal(4.0F); pl131.clearFire();
			}
			// 20.25 is 4.5 squared, so the shooter is also healed when within 4.5 blocks of the
			// hit.
			if (shooter.position().distanceToSqr(hit) <= 20.25) { shooter.heal(4.0F); shooter.clearFire(); }
		}

		// ── C132 Sirocco — strength and absorption for the shooter ──
		if (tag.getBoolean("slb_c132_sirocco")) {
			// On any landing, the shooter gains Strength for 120 ticks and at least 4 absorption.
			tag.remove("slb_c132_sirocco");
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, 0, true, false));
			shooter.setAbsorptionAmount(Math.max(shooter.getAbsorptionAmount(), 4.0f));
		}

		// ── C159 Swap — blinds the target and cloaks the shooter ──
		if (tag.getBoolean("slb_c159_swap") && event.getRayTraceResult() instanceof EntityHitResult ehr159
				&& ehr159.getEntity() instanceof LivingEntity liv159) {
			// Only on an entity hit: the target is blinded and the shooter gains invisibility and
			// Strength.
			tag.remove("slb_c159_swap");
			liv159.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
			shooter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 80, 0, true, false));
		}

		// ── C178 Chaos Cloud — withers, weakens and slows nearby mobs ──
		if (tag.getBoolean("slb_c178_chaos")) {
			// Withers, weakens and slows non-friendly mobs within 4 blocks for 100 ticks.
			tag.remove("slb_c178_chaos");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z, ParticleTypes.DRAGON_BREATH, 3.6, 20, 0.03);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
					m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
				}
			}
		}
		// ── C181 Grapple Meteor — opens the shooter's meteor window for 6s ──
		if (tag.getBoolean("slb_c181_meteor")) {
			tag.remove("slb_c181_meteor");
			// Opens the 120-tick meteor window on the shooter. The tick's landing check or the
			// fall damage in onLivingHurt uses it.
			stateOf(shooter).grappleMeteorUntil = sl.getGameTime() + 120L;
		}
		// ── C186 Rift — fall immunity for 6s + magic burst at the hit ──
		if (tag.getBoolean("slb_c186_rift")) {
			tag.remove("slb_c186_rift");
			// Opens the 120-tick window in which onLivingHurt's combo 186 cancels fall damage,
			// then bursts for 5 magic damage.
			stateOf(shooter).riftFallImmuneUntil = sl.getGameTime() + 120L;
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
					EnchantmentParticleFX.SHADOW_VIOLET, 3.2, 18, 0.04);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) safeHurt(m, shooter.damageSources().magic(), 5.0f);
			}
		}
		// ── C190 Star Storm — lightning strike, Speed III and area damage ──
		if (tag.getBoolean("slb_c190_starstorm")) {
			// Calls visual lightning, grants the shooter Speed III, and deals 8 lightning damage
			// within 4.5 blocks.
			tag.remove("slb_c190_starstorm");
			spawnVisualLightning(sl, hit);
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 2, true, false));
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.5))) {
				if (!isFriendlySummon(m, shooter)) safeHurt(m, shooter.damageSources().lightningBolt(), 8.0f);
			}
		}

		// ── extended-combo bow/arrow tags (C240–C249, C306) ──
		LivingEntity hitEntity = (event.getRayTraceResult() instanceof EntityHitResult entityHit
				&& entityHit.getEntity() instanceof LivingEntity living) ? living : null;
		// C240 — speed after a landed arrow.
		if (tag.getBoolean("slb_c240") && hitEntity != null) {
			// hitEntity is null on a block hit, so these tags then remain on the arrow.
			tag.remove("slb_c240");
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
		}
		// C241 — jump boost + send the hit mob flying.
		if (tag.getBoolean("slb_c241") && hitEntity != null) {
			tag.remove("slb_c241");
			shooter.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 0, true, false));
			// The hit mob is knocked 0.65 away from the shooter plus 0.22 up.
			Vec3 kb = hitEntity.position().subtract(shooter.position());
			if (kb.lengthSqr() > 0.01) {
				hitEntity.setDeltaMovement(kb.normalize().scale(0.65).add(0, 0.22, 0));
			}
		}
		// C242 — a striking arrow carries flame into the target.
		if (tag.getBoolean("slb_c242") && hitEntity != null) {
			tag.remove("slb_c242");
			// A struck target burns for at least 60 ticks.
			hitEntity.setRemainingFireTicks(Math.max(hitEntity.getRemainingFireTicks(), 60));
		}
		// C243 — bonus damage on a foe within 8 blocks.
		if (tag.getBoolean("slb_c243") && hitEntity != null
				&& shooter.distanceToSqr(hitEntity) <= 64.0) {
			// 64 is 8 squared. Beyond 8 blocks the tag stays on the arrow unused.
			tag.remove("slb_c243");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.5f);
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 35, 0, true, false));
		}
		// C244 — small bonus damage on hit.
		if (tag.getBoolean("slb_c244") && hitEntity != null) {
			tag.remove("slb_c244");
			// Deals a flat 1.5 extra damage.
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 1.5f);
		}
		// C246 — slows the target; extra damage if it is wet.
		if (tag.getBoolean("slb_c246") && hitEntity != null) {
			tag.remove("slb_c246");
			hitEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
			// The extra 2 damage applies only when the target is in water or rain.
			if (hitEntity.isInWaterOrRain()) {
				safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			}
		}
		// C247 — the landing cushions the shooter's next fall (fall damage negation).
		if (tag.getBoolean("slb_c247")) {
			tag.remove("slb_c247");
			// Opens an 80-tick window read by the defender combo 247 to cancel a fall, and clears
			// the current fall distance at once.
			shooter.getPersistentData().putLong("slb_c247_fall_safe", sl.getGameTime() + 80L);
			shooter.fallDistance = 0.0F;
		}
		// C248 — extra smite against a burning foe.
		if (tag.getBoolean("slb_c248") && hitEntity != null && hitEntity.isOnFire()) {
			// Fires only against a burning target. Otherwise the tag remains.
			tag.remove("slb_c248");
			safeHurt(hitEntity, shooter.damageSources().onFire(), 1.5f);
			shooter.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 80, 0, true, false));
		}
		// C249 — strike that marks the foe and grants a little experience.
		if (tag.getBoolean("slb_c249") && hitEntity != null) {
			tag.remove("slb_c249");
			// Deals 2 damage, makes the target glow, and gives a player shooter 2 experience.
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			hitEntity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
			if (shooter instanceof Player pl249) pl249.giveExperiencePoints(2);
		}
		// C306 — bonus damage; a bow held in the main hand is repaired a little.
		if (tag.getBoolean("slb_c306") && hitEntity != null) {
			tag.remove("slb_c306");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			ItemStack bow306 = shooter.getMainHandItem();
			// The repair needs a bow in the main hand at impact time. It lowers damage by 3,
			// floored at 0.
			if (bow306.getItem() instanceof BowItem
					&& bow306.isDamageableItem() && bow306.getDamageValue() > 0) {
				bow306.setDamageValue(Math.max(0, bow306.getDamageValue() - 3));
			}
		}
		// C197 Solar Arrow — solar flare ignites and scorches a wide area
		if (tag.getBoolean("slb_c197_solar")) {
			// Burns mobs within 3.5 blocks for at least 100 ticks and deals 6 fire damage.
			tag.remove("slb_c197_solar");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z, ParticleTypes.FLAME, 3.2, 18, 0.05);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) {
					m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 100));
					safeHurt(m, shooter.damageSources().onFire(), 6.0f);
				}
			}
		}
		} catch (Throwable t) {
			guard("onProjectileImpact", t);
		} finally {
			// Cleared even after an exception, so later safeHurt calls outside an impact do not
			// touch invulnerability frames.
			IN_PROJ_IMPACT.set(Boolean.FALSE);
		}
	}

    // =========================================================================
    // BLOCK BREAK
    // =========================================================================

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only server breaks are handled.
        if (!(event.getLevel() instanceof ServerLevel sl))
            return;

        Player player = event.getPlayer();
        // Breaks with no player are ignored.
        if (player == null)
            return;

        // Each combo is gated by mask.has(N); any error is reported through guard().

        try {
            var mask = EnchantmentComboRegistry.getActiveMask(player);
            if (mask.isEmpty())
                return;

            // The block is still in place while this event runs. Combo 43 plants only after two
            // ticks, and only if the position is air by then.
            BlockPos pos = event.getPos();
            BlockState state = event.getState();

            // Holds the stone and ore counters for combos 15 and 42.
            var st = stateOf(player);

            // ── #5 ── dark stone mining -> night vision ──────────────────
            if (mask.has(5)) {
                // Overworld base stone broken in light 7 or lower grants night vision.
                if (state.is(BlockTags.BASE_STONE_OVERWORLD) && sl.getMaxLocalRawBrightness(pos) <= 7) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
                    PixelFx.send(sl, ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.2, 0.2, 0.2, 0.02);
                }
            }

            // ── #6 ── crop/weed break -> speed + bone meal chance ────────
            if (mask.has(6)) {
                // A crop or weed grants Speed, and a 20% roll drops bone meal.
                if (isWeedPlant(state) || state.getBlock() instanceof CropBlock) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 0, true, false));
                    if (sl.random.nextInt(100) < 20) {
                        sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.4, pos.getZ()+0.5, new net.minecraft.world.item.ItemStack(Items.BONE_MEAL)));
                    }
                }
            }

            // ── #10 ── shovel blocks -> dig speed + movement speed ───────────────
            if (mask.has(10)) {
                // Any block mineable with a shovel grants Haste and Speed.
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 70, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 70, 0, true, false));
                }
            }

            // ── #15 ── after mining 6 stones -> brief shield ──
            if (mask.has(15)) {
                if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
                    // Every 6th stone grants Resistance for 100 ticks and at least 2 absorption.
                    st.stoneMinedCounter++;
                    if (st.stoneMinedCounter >= 6) {
                        st.stoneMinedCounter = 0;
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, true, false));
                        player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 2.0f));
                    }
                }
            }

            // ── #18 ── crop/weed break -> thaw + bone meal chance ────────────────
            if (mask.has(18)) {
                if (state.getBlock() instanceof CropBlock || isWeedPlant(state)) {
                    // A crop or weed clears freezing, and a 22% roll drops bone meal.
                    player.setTicksFrozen(0);
                    if (sl.random.nextInt(100) < 22) {
                        sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.4, pos.getZ()+0.5, new net.minecraft.world.item.ItemStack(Items.BONE_MEAL)));
                    }
                }
            }

            // ── #23 ── Mining: fire resistance after mining ore ───────────────
            if (mask.has(23)) {
                // Any ore grants fire resistance for 200 ticks.
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) {
                    player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, true, false));
                    // 25% chance to drop smelted item on ore mine (item-based)
                    if (sl.random.nextInt(100) < 25) {
                        // Gold ores give a gold ingot and copper ores a copper ingot. Every other
                        // ore, such as coal or diamond, gives an iron ingot.
                        ItemStack ingot = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT)
                                        : state.is(net.minecraft.tags.BlockTags.COPPER_ORES) ? new ItemStack(Items.COPPER_INGOT)
                                        : new ItemStack(Items.IRON_INGOT);
                        ItemEntity e = new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, ingot);
                        sl.addFreshEntity(e);
                    }
                }
            }

            // ── #31 ── xp + luck on ore or amethyst ──────────
            if (mask.has(31)) {
                // Ores and amethyst clusters or blocks give 4 experience and Luck.
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)
                        || state.is(Blocks.AMETHYST_CLUSTER) || state.is(Blocks.AMETHYST_BLOCK)) {
                    player.giveExperiencePoints(4);
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, 200, 0, true, false));
                }
            }

            // ── #42 ── ore mining -> xp, food every 8 ores, nearby ore highlight ─
            if (mask.has(42)) {
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(3);
                    // Every 8th ore resets the counter and feeds 1 food with 0.4 saturation.
                    st.oreMinedCounter++;
                    if (st.oreMinedCounter >= 8) {
                        st.oreMinedCounter = 0;
                        player.getFoodData().eat(1, 0.4f);
                    }
                    // Mark other ores nearby with particles
                    for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-6, -4, -6), pos.offset(6, 4, 6))) {
                        // The scan covers a 13×9×13 box, which is 1521 positions, on every ore
                        // break, and marks every other ore with particles.
                        if (!scan.equals(pos) && sl.getBlockState(scan).is(Tags.Blocks.ORES)) {
                            PixelFx.send(sl, ParticleTypes.END_ROD,
                                    scan.getX()+0.5, scan.getY()+0.5, scan.getZ()+0.5,
                                    2, 0.15, 0.15, 0.15, 0.0);
                        }
                    }
                }
            }

            // ── #43 ── log break -> haste, sapling replant + drop pull ─────────────
            if (mask.has(43)) {
                // A broken log grants Haste II.
                if (state.is(BlockTags.LOGS)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    // plant a sapling if left on grass/dirt + pull nearby drops to player
                    var soil = sl.getBlockState(pos.below());
                    // Only grass, dirt, podzol or moss below the log allows replanting.
                    if (soil.is(Blocks.GRASS_BLOCK) || soil.is(Blocks.DIRT)
                            || soil.is(Blocks.PODZOL) || soil.is(Blocks.MOSS_BLOCK)) {
                        // A 55% roll schedules the replant.
                        if (sl.random.nextInt(100) < 55) {
                            // The sapling type follows the log, and unlisted logs give oak.
                            final var sapling = saplingForLog(state);
                            // An immutable copy, so the delayed task keeps a fixed position.
                            final BlockPos targetPos = pos.immutable();
                            // Runs 2 ticks after the break
                            TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 2, () -> {
                                // The sapling is placed only if the position has become air.
                                if (sl.getBlockState(targetPos).isAir()) {
                                    sl.setBlockAndUpdate(targetPos, sapling);
                                    PixelFx.send(sl, ParticleTypes.HAPPY_VILLAGER,
                                            targetPos.getX()+0.5, targetPos.getY()+0.5, targetPos.getZ()+0.5,
                                            6, 0.25, 0.25, 0.25, 0.02);
                                }
                                // Teleport all nearby item entities to the player
                                java.util.List<ItemEntity> nearby = sl.getEntitiesOfClass(ItemEntity.class,
                                        new net.minecraft.world.phys.AABB(targetPos).inflate(7.0));
                                // Every live item entity within 7 blocks of the spot is teleported
                                // to the player with no pickup delay, whether or not the sapling
                                // was planted.
                                for (ItemEntity ie : nearby) {
                                    if (ie.isAlive() && player.isAlive()) {
                                        ie.teleportTo(player.getX(), player.getY()+0.5, player.getZ());
                                        ie.setNoPickUpDelay();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // ── #44 ── mature crop -> food, neighbour growth + rare golden drop
            if (mask.has(44)) {
                if (state.getBlock() instanceof CropBlock cb) {
                    // Only a fully grown crop triggers this.
                    if (cb.isMaxAge(state)) {
                        // 4% chance to drop a golden carrot (1 in 5 of those a golden apple)
                        if (sl.random.nextInt(100) < 4) {
                            // A 4% roll drops a golden item, one in five of them a golden apple.
                            // That is 0.8% for an apple and 3.2% for a golden carrot.
                            ItemStack cosmic = new ItemStack(sl.random.nextInt(5) == 0
                                    ? net.minecraft.world.item.Items.GOLDEN_APPLE
                                    : net.minecraft.world.item.Items.GOLDEN_CARROT);
                            sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, cosmic));
                        }
                        player.getFoodData().eat(1, 0.5f);
                        // Advance neighbouring crops by one growth stage
                        for (BlockPos adj : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
                            // The eight neighbours of a 3×3 ring at the same height are checked,
                            // and the broken crop itself is skipped.
                            if (adj.equals(pos)) continue;
                            BlockState adjState = sl.getBlockState(adj);
                            // Each immature neighbouring crop advances one stage, capped at its
                            // maximum age.
                            if (adjState.getBlock() instanceof CropBlock adjCrop && !adjCrop.isMaxAge(adjState)) {
                                sl.setBlockAndUpdate(adj,
                                        adjCrop.getStateForAge(Math.min(adjCrop.getMaxAge(), adjCrop.getAge(adjState) + 1)));
                                PixelFx.send(sl, ParticleTypes.HAPPY_VILLAGER,
                                        adj.getX()+0.5, adj.getY()+0.4, adj.getZ()+0.5,
                                        3, 0.2, 0.1, 0.2, 0.01);
                            }
                        }
                    }
                }
            }

            // ── #76 ── shovel block -> speed + resistance, gravel bonus ──
            if (mask.has(76)) {
                // Shovel blocks grant Speed II and Resistance. Gravel also has a 30% roll for 2
                // flint or 2 iron nuggets.
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 0, true, false));
                    if (state.is(Blocks.GRAVEL) && sl.random.nextInt(100) < 30) {
                        ItemStack flintOrIron = new ItemStack(sl.random.nextBoolean() ? Items.FLINT : Items.IRON_NUGGET, 2);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, flintOrIron));
                    }
                }
            }


            // ── #103 ── tool repair + rare diamond/emerald drop ──
            if (mask.has(103)) {
                ItemStack heldTool = player.getMainHandItem();
                // Any block has an 80% chance to repair the held tool by 1.
                if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0
                        && sl.random.nextInt(100) < 80) {
                    heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue() - 1));
                }
                if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) {
                    // Stone or ore has a 3-in-250 chance, 1.2%, to drop a diamond or an emerald.
                    if (sl.random.nextInt(250) < 3) {
                        ItemStack gem = new ItemStack(sl.random.nextBoolean() ? Items.DIAMOND : Items.EMERALD);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, gem));
                        EnchantmentParticleFX.burstOnEntity(player, net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, 12, 0.35, 0.08);
                    }
                }
            }

            // ── #106 ── ore -> xp ───────
            if (mask.has(106)) {
                // Any ore gives 3 experience.
                if (state.is(Tags.Blocks.ORES)) player.giveExperiencePoints(3);
            }

            // Main-hand tool, used by the combos below
            ItemStack heldTool = player.getMainHandItem();

            // ── #111 ── log break -> food + speed ───────────
            if (mask.has(111)) {
                // A log feeds 1 food and grants Speed.
                if (state.is(BlockTags.LOGS)) {
                    player.getFoodData().eat(1, 0.3f);
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, true, false));
                }
            }

            // ── #112 ── mining underground -> night vision ──
            if (mask.has(112)) {
                // A block under cover, with no sky visible from its position, grants night vision.
                if (!sl.canSeeSky(pos)) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
                }
            }

            // ── #115 ── mature crop -> food ──
            if (mask.has(115)) {
                // A fully grown crop feeds 1 food.
                if (state.getBlock() instanceof CropBlock cb) {
                    if (cb.isMaxAge(state)) {
                        player.getFoodData().eat(1, 0.4f);
                    }
                }
            }

            // ── #116 ── sand/gravel/mud/clay -> panning loot chance ─────────
            if (mask.has(116)) {
                // Sand, gravel, mud or clay has an 18% roll for 2 gold nuggets or 1 raw iron.
                if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.MUD) || state.is(Blocks.CLAY)) {
                    if (sl.random.nextInt(100) < 18) {
                        ItemStack panLoot = sl.random.nextBoolean()
                                ? new ItemStack(Items.GOLD_NUGGET, 2)
                                : new ItemStack(Items.RAW_IRON, 1);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, panLoot));
                    }
                }
            }

            // ── #129 ── ore -> xp + tool repair ───────
            if (mask.has(129)) {
                // An ore gives 3 experience and repairs the held tool by 1.
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(3);
                    if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0) {
                        heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue()-1));
                    }
                }
            }

            // ── #135 ── shovel block with shovel -> buffs + knockback ring ──────
            if (mask.has(135)) {
                // Needs a shovel block broken with a shovel in the main hand.
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                        && heldTool.getItem() instanceof ShovelItem) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, true, false));
                    // Push nearby non-friendly mobs away from the player
                    for (net.minecraft.world.entity.Mob m : sl.getEntitiesOfClass(
                            net.minecraft.world.entity.Mob.class, player.getBoundingBox().inflate(3.0))) {
                        // Own summons are skipped, and other mobs within 3 blocks are pushed away.
                        if (isFriendlySummon(m, player)) continue;
                        net.minecraft.world.phys.Vec3 away = m.position().subtract(player.position());
                        if (away.lengthSqr() > 0.01) {
                            m.setDeltaMovement(away.normalize().scale(0.5).add(0, 0.18, 0));
                            m.hurtMarked = true;
                        }
                    }
                }
            }

            // ── #149 ── ore mining -> enemy reveal + dig speed ──
            if (mask.has(149)) {
                // An ore grants Haste II and makes non-friendly mobs within 12 blocks glow.
                if (state.is(Tags.Blocks.ORES)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    // Briefly reveal nearby enemies
                    for (var nearby : sl.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                            player.getBoundingBox().inflate(12.0))) {
                        if (isFriendlySummon(nearby, player)) continue;
                        nearby.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
                    }
                }
            }

            // ── #154 ── ore -> xp, regeneration + smelted ingot chance
            if (mask.has(154)) {
                // An ore gives 6 experience and regeneration, and a 30% roll drops a gold ingot
                // for gold ores or an iron ingot otherwise.
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(6);
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, true, false));
                    // 30% chance to drop a smelted ingot when ore broken
                    if (sl.random.nextInt(100) < 30) {
                        ItemStack i154 = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT) : new ItemStack(Items.IRON_INGOT);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, i154));
                    }
                }
            }

            // ── #180 ── ore -> tool repair, resistance + bonus drop chance ──
            if (mask.has(180)) {
                // An ore repairs the held tool by 2 and grants Resistance II.
                if (state.is(Tags.Blocks.ORES)) {
                    // Tool repair: ore mined -> repair held tool by 2
                    if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0) {
                        heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue()-2));
                    }
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, true, false));
                    // 35% chance to drop raw gold, emerald or diamond
                    if (sl.random.nextInt(100) < 35) {
                        // After a 35% roll, a 0 to 9 draw picks raw gold for 0 to 5, emerald for 6
                        // to 8 and diamond for 9. That is 21%, 10.5% and 3.5% per ore overall.
                        int r180 = sl.random.nextInt(10);
                        ItemStack bonus = r180 < 6 ? new ItemStack(Items.RAW_GOLD)
                                       : r180 < 9 ? new ItemStack(Items.EMERALD)
                                       : new ItemStack(Items.DIAMOND);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, bonus));
                    }
                }
            }


            // ── #193 ── ore -> smelted ingot chance ──────────
            if (mask.has(193)) {
                // An ore has a 40% chance at a gold ingot for gold ores, or an iron ingot
                // otherwise.
                if (state.is(Tags.Blocks.ORES) && sl.random.nextInt(100) < 40) {
                    ItemStack got = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT) : new ItemStack(Items.IRON_INGOT);
                    sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, got));
                }
            }

            // ── #220 .. #303 ── combos sharing the ore/crop/description checks ──
            {
                // These checks are computed once for the combos from 220 to 303.
                boolean isOre = state.is(Tags.Blocks.ORES);
                // isCrop counts only fully grown crops.
                boolean isCrop = state.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop && crop.isMaxAge(state);
                // The translation key is matched by substring for combo 223.
                String blockDescription = state.getBlock().getDescriptionId();

                // ── #220 ── ore -> haste + pull nearby drops ──────────────────
                if (mask.has(220) && isOre) {
                    // An ore grants Haste, and item entities within 3.5 blocks of the block are
                    // moved to the player.
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 0, true, false));
                    java.util.List<ItemEntity> mag = sl.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(3.5));
                    for (ItemEntity ie : mag) ie.moveTo(player.getX(), player.getY() + 0.3, player.getZ());
                }

                // ── #222 ── ore/stone → 20% flint or coal ───────────
                if (mask.has(222) && (isOre || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE))) {
                    // Ore, stone or deepslate has a 20% roll for flint or coal.
                    if (sl.random.nextInt(100) < 20) {
                        ItemStack extra = new ItemStack(sl.random.nextBoolean() ? Items.FLINT : Items.COAL);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, extra));
                    }
                }

                // ── #223 ── speed + bonus item on excavation ──
                if (mask.has(223) && (blockDescription.contains("dirt") || blockDescription.contains("sand") || blockDescription.contains("gravel"))) {
                    // A block whose key contains dirt, sand or gravel grants Speed, with a 15%
                    // chance at an iron nugget.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, new ItemStack(Items.IRON_NUGGET)));
                }

                // ── #226 ── xp + helmet repair on ore mine ────────────
                if (mask.has(226) && isOre) {
                    // An ore gives 3 experience and repairs the helmet by 1.
                    player.giveExperiencePoints(3);
                    ItemStack helm = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
                    if (helm.isDamageableItem() && helm.getDamageValue() > 0) {
                        helm.setDamageValue(helm.getDamageValue() - 1);
                    }
                }

                // ── #227 ── any block → haste + small saturation chance ─
                if (mask.has(227)) {
                    // Any block grants Haste, with a 10% chance of 0.25 saturation.
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 0, true, false));
                    if (sl.random.nextInt(100) < 10) addSaturation(player, 0.25f);
                }

                // ── #228 ── ore → haste, xp + raw ore chance ────────────────
                if (mask.has(228) && isOre) {
                    // An ore grants Haste II and 4 experience, with a 15% chance at raw iron or
                    // raw copper.
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 1, true, false));
                    player.giveExperiencePoints(4);
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(sl.random.nextBoolean() ? Items.RAW_IRON : Items.RAW_COPPER)));
                }

                // ── #229 ── every 8th block → repair both hands by 2 ─────────
                if (mask.has(229)) {
                    // The counter lives in persistent data, counting every block broken.
                    int cnt229 = player.getPersistentData().getInt("slb_c229_cnt") + 1;
                    // The 8th block resets the count and repairs both hands by 2.
                    if (cnt229 >= 8) { cnt229 = 0;
                        ItemStack mh229 = player.getMainHandItem();
                        if (mh229.isDamageableItem() && mh229.getDamageValue() > 0)
                            mh229.setDamageValue(Math.max(0, mh229.getDamageValue()-2));
                        ItemStack oh229 = player.getOffhandItem();
                        if (oh229.isDamageableItem() && oh229.getDamageValue() > 0)
                            oh229.setDamageValue(Math.max(0, oh229.getDamageValue()-2));
                    }
                    player.getPersistentData().putInt("slb_c229_cnt", cnt229);
                }

                // ── #230 ── farming speed + bonus seed ───────────
                if (mask.has(230) && (isCrop || isWeedPlant(state))) {
                    // A grown crop or a weed grants Speed, with a 15% chance at wheat seeds.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT_SEEDS)));
                }

                // ── #231 ── mature crop → xp + wheat chance ─────────
                if (mask.has(231) && isCrop) {
                    // A grown crop gives 1 experience, with a 20% chance at one extra wheat.
                    player.giveExperiencePoints(1);
                    // 20% chance of an extra wheat
                    if (sl.random.nextInt(100) < 20) {
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT)));
                    }
                }

                // ── #232 ── mature crop → food + bone meal chance ─────────
                if (mask.has(232) && isCrop) {
                    // A grown crop feeds 1 food, with a 20% chance at bone meal.
                    player.getFoodData().eat(1, 0.15f);
                    if (sl.random.nextInt(100) < 20)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.BONE_MEAL)));
                }

                // ── #233 ── mature crop → carrot/potato chance ──────────
                if (mask.has(233) && isCrop) {
                    // A grown crop has a 25% chance at a carrot or a potato.
                    if (sl.random.nextInt(100) < 25)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(sl.random.nextBoolean() ? Items.CARROT : Items.POTATO)));
                }

                // ── #236 ── mature crop → saturation ───────────
                if (mask.has(236) && isCrop) {
                    // A grown crop adds 0.3 saturation, capped at the food level.
                    addSaturation(player, 0.3f);
                }

                // ── #238 ── daytime harvest → haste + yield boost ─────────────────
                if (mask.has(238) && isCrop && sl.isDay()) {
                    // A grown crop broken by day grants Haste, with a 35% chance at 2 wheat.
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 0, true, false));
                    if (sl.random.nextInt(100) < 35)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT, 2)));
                }

                // ── #303 ── ore → 2 xp ──────
                if (mask.has(303)) {
                    // An ore gives 2 experience.
                    if (isOre) player.giveExperiencePoints(2);
                }

            }

            // ── #203 ── ore → diamond/emerald chance ─────────────────────────
            if (mask.has(203)) {
                // An ore has a 25% chance at a diamond or an emerald.
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES) && sl.random.nextInt(100) < 25) {
                    ItemStack gem203 = new ItemStack(sl.random.nextBoolean() ? Items.DIAMOND : Items.EMERALD);
                    sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, gem203));
                }
            }

        } catch (Throwable t) {
            guard("onBlockBreak", t);
        }
    }

    /** Maps a log BlockState to its matching sapling, defaulting to oak. */
    private static BlockState saplingForLog(BlockState log) {
        // Only the plain log blocks listed map to their own sapling. Any other block, such as a
        // stripped or mangrove log, falls through to oak.
        if (log.is(Blocks.SPRUCE_LOG))       return Blocks.SPRUCE_SAPLING.defaultBlockState();
        if (log.is(Blocks.BIRCH_LOG))        return Blocks.BIRCH_SAPLING.defaultBlockState();
        if (log.is(Blocks.JUNGLE_LOG))       return Blocks.JUNGLE_SAPLING.defaultBlockState();
        if (log.is(Blocks.ACACIA_LOG))       return Blocks.ACACIA_SAPLING.defaultBlockState();
        if (log.is(Blocks.DARK_OAK_LOG))     return Blocks.DARK_OAK_SAPLING.defaultBlockState();
        if (log.is(Blocks.CHERRY_LOG))       return Blocks.CHERRY_SAPLING.defaultBlockState();
        return Blocks.OAK_SAPLING.defaultBlockState();
    }

    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        try {
        Player player = event.getEntity();
        // Only the server handles fishing rewards.
        if (player == null || player.level().isClientSide()) return;
        // The player's active mask at the moment the catch is reeled in.
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        if (mask.isEmpty()) return;

        // #7: +2 food + 0.4 sat + 2 HP
        if (mask.has(7)) {
            // Each catch feeds 2 food with 0.4 saturation and heals 2.
            player.getFoodData().eat(2, 0.4f);
            player.heal(2f);
        }
        // #71: absorption 4 (max 12) + Dolphin's Grace
        if (mask.has(71)) {
            // Absorption is raised to at least 4 but capped at 12. Dolphin's grace lasts 160
            // ticks.
            player.setAbsorptionAmount(Math.min(12f, Math.max(player.getAbsorptionAmount(), 4f)));
            player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 8 * 20, 0, true, false));
            // 50% chance to duplicate the first loot item
            List<ItemStack> drops = event.getDrops();
            // A 50% roll spawns a copy of the first drop at the player. An empty drop list is
            // skipped.
            if (!drops.isEmpty() && player.getRandom().nextInt(100) < 50 && player.level() instanceof ServerLevel sl2) {
                sl2.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        sl2, player.getX(), player.getY() + 0.6, player.getZ(), drops.get(0).copy()));
                EnchantmentParticleFX.burstOnEntity(player, net.minecraft.core.particles.ParticleTypes.NAUTILUS, 12, 0.35, 0.05);
            }
        }
        // #78: 35% chance for Ender Pearl drop
        if (mask.has(78) && player.getRandom().nextInt(100) < 35 && player.level() instanceof ServerLevel sl) {
            // A 35% roll drops an ender pearl at the player.
            sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                    sl, player.getX(), player.getY() + 0.6, player.getZ(), new ItemStack(Items.ENDER_PEARL)));
        }
        // #114: +8 XP + main-hand item +2 durability
        if (mask.has(114)) {
            // Each catch gives 8 experience and repairs the main hand by 2.
            player.giveExperiencePoints(8);
            ItemStack main = player.getMainHandItem();
            if (main.isDamageableItem() && main.getDamageValue() > 0) {
                main.setDamageValue(Math.max(0, main.getDamageValue() - 2));
            }
        }
        // #133: Fire Res 15s + 35% chance for Magma Cream or Gold Nuggets
        if (mask.has(133)) {
            // Fire resistance lasts 300 ticks. A 35% roll gives magma cream or 3 gold nuggets.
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
            // Speed II lasts 100 ticks, and non-friendly mobs within 3 blocks take 4 lightning
            // damage.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 5 * 20, 1, true, false));
            for (net.minecraft.world.entity.Mob e : sl.getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, player.getBoundingBox().inflate(3))) {
                if (isFriendlySummon(e, player)) continue;
                safeHurt(e, player.damageSources().lightningBolt(), 4f);
            }
        }
        // #163: Luck II 10s + 30% chance Emerald/Amethyst Shard/Prismarine
        if (mask.has(163)) {
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 10 * 20, 1, true, false));
            if (player.getRandom().nextInt(100) < 30 && player.level() instanceof ServerLevel sl) {
                // After a 30% roll, the draw of 0, 1 or 2 gives an emerald, 2 amethyst shards or 2
                // prismarine crystals, 10% each per catch.
                int roll = player.getRandom().nextInt(3);
                ItemStack loot = roll == 0 ? new ItemStack(Items.EMERALD)
                        : roll == 1 ? new ItemStack(Items.AMETHYST_SHARD, 2)
                        : new ItemStack(Items.PRISMARINE_CRYSTALS, 2);
                sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        sl, player.getX(), player.getY() + 0.6, player.getZ(), loot));
            }
        }

            if (mask.has(250)) { // small saturation + XP
                // Each catch feeds 2 food with 0.25 saturation and gives 3 experience.
                player.getFoodData().eat(2, 0.25f);
                player.giveExperiencePoints(3);
            }
            // Regeneration for 60 ticks, with a 25% chance at a cooked cod.
            if (mask.has(251) && player.level() instanceof ServerLevel sl) { // Regeneration + 25% Cooked Cod
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 3*20, 0, true, false));
                if (sl.random.nextInt(100) < 25)
                    sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(), new ItemStack(Items.COOKED_COD)));
            }
            // After a 25% roll, the draw picks 3 iron nuggets, 2 gold nuggets or a prismarine
            // shard.
            if (mask.has(255) && player.level() instanceof ServerLevel sl) { // 25% random loot
                if (sl.random.nextInt(100) < 25) {
                    int roll = sl.random.nextInt(3);
                    sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                            (roll==0? new ItemStack(Items.IRON_NUGGET,3) : roll==1? new ItemStack(Items.GOLD_NUGGET,2) : new ItemStack(Items.PRISMARINE_SHARD,1))));
                }
            }
            // Luck for 300 ticks and 5 experience, with a 20% chance at an emerald or a nautilus
            // shell.
            if (mask.has(258) && player.level() instanceof ServerLevel sl) { // Luck + XP + 20% Emerald/Nautilus Shell
                player.addEffect(new MobEffectInstance(MobEffects.LUCK, 15*20, 0, true, false));
                player.giveExperiencePoints(5);
                if (sl.random.nextInt(100) < 20) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                        new ItemStack(sl.random.nextBoolean()? Items.EMERALD : Items.NAUTILUS_SHELL)));
            }
            // Clears fire, with a 30% chance at a gold nugget or magma cream.
            if (mask.has(304) && player.level() instanceof ServerLevel sl) { // extinguish + 30% Gold Nugget/Magma Cream
                player.clearFire();
                if (sl.random.nextInt(100) < 30) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(),
                        new ItemStack(sl.random.nextBoolean()? Items.GOLD_NUGGET : Items.MAGMA_CREAM)));
            }
            // Gives 5 experience and has a 25% chance to copy the first drop.
            if (mask.has(305) && player.level() instanceof ServerLevel sl) { // XP + 25% duplicate of the first loot item
                player.giveExperiencePoints(5);
                if (!event.getDrops().isEmpty() && sl.random.nextInt(100) < 25) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY()+0.5, player.getZ(), event.getDrops().get(0).copy()));
            }

            // #201 - always duplicates the first fished item.
            if (mask.has(201) && player.level() instanceof ServerLevel sl) {
                // Copies the first drop on every catch that has any drops.
                List<ItemStack> drops = event.getDrops();
                if (!drops.isEmpty()) sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, player.getX(), player.getY() + 0.6, player.getZ(), drops.get(0).copy()));
            }
        } catch (Throwable t) { guard("onItemFished", t); }
    }

    @SubscribeEvent
    public static void onFoodFinish(LivingEntityUseItemEvent.Finish event) {
        try {
        // Only players on the server are handled.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) return;
        // Only when food rewarding item — use FOOD component presence
        if (event.getItem().get(net.minecraft.core.component.DataComponents.FOOD) == null) return;
        // The test on the FOOD component above lets potions and other non-food items end the
        // handler before the mask is read.
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(player);
        if (mask.isEmpty()) return;

        // #236: Regeneration I 3s
        if (mask.has(236)) {
            // Finishing food grants Regeneration for 60 ticks.
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 3 * 20, 0, true, false));
        }
        // #265: Speed II 3s + absorption 2
        if (mask.has(265)) {
            // Finishing food grants Speed II for 60 ticks and at least 2 absorption.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3 * 20, 1, true, false));
            player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 2f));
        }

        } catch (Throwable t) { guard("onFoodFinish", t); }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Register the same command tree under both roots /dlbcombos and /dlbcombo.
        event.getDispatcher().register(buildComboCommandTree("dlbcombos"));
        // Both roots get identical trees built by the same method, so each alias has its own list
        // and give commands.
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
        // The bare root needs no permission and lists the sender's active combos. The list, tier
        // and give subcommands require permission level 2.
        return net.minecraft.commands.Commands.literal(rootLiteral)
                .executes(ctx -> {
                    // Fails with a command error when the source is not a player.
                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                    // computeRawMask is used here and in sendComboPage, not getActiveMask.
                    EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.computeRawMask(sp);
                    // The number of set bits is the count of active combos. It is shown against
                    // the total number of registered combos and becomes the command's result.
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
                                // Combos are numbered from 1 by adding 1 to the registry index,
                                // matching the give command's numbero argument.
                                sp.sendSystemMessage(Component.literal("§6✦ #" + (c.index() + 1) + " ")
                                        .append(c.translatedName())
                                        .append(" ")
                                        .append(c.tier().badge())
                                        .append(Component.literal(" §7— ")
                                                .append(c.translatedDesc().copy().withStyle(net.minecraft.ChatFormatting.WHITE))));
                            }
                        }
                    }
                    // Returning the count lets command blocks and execute store read how many
                    // combos are active.
                    return activeCount;
                })
                /* Codex paginé — /dlbcombo list [page]
                   7 combos par page, chaque numéro cliquable → /dlbcombo give <n>,
                   tooltips (hover) avec description. */
                .then(net.minecraft.commands.Commands.literal("list")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // The page defaults to 1. The prefixes become the click commands for
                            // navigation and for giving a kit.
                            return sendComboPage(sp, EnchantmentComboRegistry.COMBOS, 1, "/" + rootLiteral + " list ", "/" + rootLiteral + " give ",
                                    Component.translatable(
                                                    "command.deep_lucky_block.combos.codex_header",
                                                    EnchantmentComboRegistry.COMBOS.size())
                                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                        })
                        .then(net.minecraft.commands.Commands.argument("page", IntegerArgumentType.integer(1, 999))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    // Brigadier limits the page argument to 1 through 999, and
                                    // sendComboPage clamps it again to the real page count.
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
                                    // The server's registry access is handed to DeepEnchant before
                                    // byId looks up an enchantment.
                                    DeepEnchant.rememberServerAccess(sp.serverLevel().registryAccess());
                                    int num = IntegerArgumentType.getInteger(ctx, "numero");
                                    // The argument is limited to 1 through COMBOS.size(), so num -
                                    // 1 is always a valid list index.
                                    EnchantmentComboRegistry.ComboDef c = EnchantmentComboRegistry.COMBOS.get(num - 1);
                                    // One item per slot, in order of first use. Requirements that
                                    // share a slot enchant the same item.
                                    Map<EquipmentSlot, ItemStack> kitBySlot = new LinkedHashMap<>();
                                    for (EnchantmentComboRegistry.PieceRequirement req : c.pieces()) {
                                        // The first requirement for a slot decides the item. Later
                                        // ones only add their enchantment to it.
                                        ItemStack item = kitBySlot.computeIfAbsent(req.slot(), slot -> {
                                            // The new item is named with the tier name and the
                                            // item's name, in bold tier colour.
                                            ItemStack st = new ItemStack(req.sampleItem());
                                            /* Nom préfixé du tier + style bold de la couleur du tier */
                                            st.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                                                    Component.literal(c.tier().name() + " " + req.sampleItem().getDescription().getString())
                                                            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(c.tier().rgb())).withBold(true)));
                                            /* Glint coloré du tier via le tag dlbGlint */
                                            CompoundTag tag = DeepNbt.getOrCreateTag(st);
                                            // The top byte is set to 0xFF above the 24-bit tier
                                            // colour before the value is stored as dlbGlint.
                                            tag.putInt("dlbGlint", 0xFF000000 | (c.tier().rgb() & 0xFFFFFF));
                                            DeepNbt.commit(st, tag);
                                            // The stack is marked through
                                            // DeepNbt.markLuckyBlockOrigin before it is returned.
                                            DeepNbt.markLuckyBlockOrigin(st);
                                            return st;
                                        });
                                        // An enchantment id that does not resolve leaves that
                                        // piece without an enchantment, and no error is raised.
                                        Enchantment ench = DeepEnchant.byId("deep_lucky_block:" + req.primaryPath());
                                        if (ench != null) {
                                            // The level is min(5, max level modifier, at least 1)
                                            // and never below the required level. Example:
                                            // minLevel 3 and modifier 10 give 5, while minLevel 6
                                            // and modifier 4 give 6.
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
                                        // Each piece is worn if its slot is empty, and otherwise
                                        // added to the inventory. If the inventory is full, it is
                                        // dropped at the player.
                                        if (sp.getItemBySlot(slot).isEmpty()) sp.setItemSlot(slot, item);
                                        else if (!sp.getInventory().add(item)) sp.drop(item, false);
                                    }
                                    // Confirms with the 1-based number, the name and the tier
                                    // badge.
                                    sp.sendSystemMessage(Component.translatable(
                                                    "command.deep_lucky_block.combos.kit_given", num)
                                            .withStyle(net.minecraft.ChatFormatting.GREEN)
                                            .append(c.translatedName())
                                            .append(" ")
                                            .append(c.tier().badge()));
                                    // Returns 1 for one kit given.
                                    return 1;
                                })));
    }

    /** Affiche les combos d'un palier, réutilisant la pagination du codex complet. */
    private static int sendTierComboPage(ServerPlayer sp, String rawTier, int page, String rootLiteral) {
        EnchantmentComboRegistry.ComboTier tier;
        try {
            // Tier names are matched case-insensitively against the enum constants. An unknown
            // name sends the invalid-tier message and returns 0.
            tier = EnchantmentComboRegistry.ComboTier.valueOf(rawTier.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            sp.sendSystemMessage(Component.translatable("command.deep_lucky_block.combos.invalid_tier")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // Keeps the registry order and only the combos of the chosen tier.
        List<EnchantmentComboRegistry.ComboDef> filtered = new ArrayList<>();
        for (EnchantmentComboRegistry.ComboDef c : EnchantmentComboRegistry.COMBOS) {
            if (c.tier() == tier) filtered.add(c);
        }
        // Page links reuse the lower-case tier name, so clicking through pages keeps the filter.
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
        // An empty list sends only the header and returns 0.
        if (entries.isEmpty()) {
            sp.sendSystemMessage(header);
            return 0;
        }
        // The page count is the total divided by 7, rounded up.
        int total = entries.size();
        /* 7 combos par page */
        int totalPages = Math.max(1, (total + 7 - 1) / 7);
        // Example: 20 entries give (20 + 6) / 7 = 3 pages. A request for page 9 is clamped to 3,
        // which shows entries 14 to 19.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int fromIdx = (page - 1) * 7;
        int toIdx = Math.min(total, fromIdx + 7);

        // The sender's mask marks each listed combo as active or inactive.
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.computeRawMask(sp);

        /* Header */
        sp.sendSystemMessage(Component.literal("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac"));
        // The range is shown 1-based. Example: on page 3 of 20 entries it reads 15–20 / 20.
        sp.sendSystemMessage(header.copy().append(Component.literal(" §7(" + (fromIdx + 1) + "–" + toIdx + " / " + total + ")")));

        /* Combos, 7 par page */
        for (int i = fromIdx; i < toIdx; i++) {
            EnchantmentComboRegistry.ComboDef c = entries.get(i);
            // Numbers come from the registry index, not the position in the filtered list, so give
            // commands stay correct under a tier filter.
            int num = c.index() + 1;
            // Decides whether the line starts with the active or the inactive marker.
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

            // The number and the name both run the give command on click and show the same hover
            // box.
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
            // Each combo is sent as its own chat message.
            sp.sendSystemMessage(line);
        }

        /* Navigation : flèches inactives en gris, actives cliquables avec hover */
        MutableComponent navBar = Component.literal("§8─── ");
        // The first and previous arrows are active only after page 1, and the next and last arrows
        // only before the final page.
        navBar.append(buildNavArrow("[«]", page > 1, pageCommandPrefix + "1", ChatFormatting.GOLD,
                Component.translatable("command.deep_lucky_block.combos.first_hover")));
        navBar.append(Component.literal(" "));
        navBar.append(buildNavArrow("[◀]", page > 1, pageCommandPrefix + (page - 1), ChatFormatting.YELLOW,
                Component.translatable("command.deep_lucky_block.combos.prev_hover", Math.max(1, page - 1))));
        navBar.append(Component.literal("  "));
        navBar.append(Component.translatable("command.deep_lucky_block.combos.page_info", page, totalPages)
                .withStyle(net.minecraft.ChatFormatting.WHITE, net.minecraft.ChatFormatting.BOLD));
        navBar.append(Component.literal("  "));
        // The next-page hover shows the target page, clamped to the last page.
        navBar.append(buildNavArrow("[▶]", page < totalPages, pageCommandPrefix + (page + 1), ChatFormatting.YELLOW,
                Component.translatable("command.deep_lucky_block.combos.next_hover", Math.min(totalPages, page + 1))));
        navBar.append(Component.literal(" "));
        navBar.append(buildNavArrow("[»]", page < totalPages, pageCommandPrefix + totalPages, ChatFormatting.GOLD,
                Component.translatable("command.deep_lucky_block.combos.last_hover", totalPages)));
        navBar.append(Component.literal(" §8───"));
        sp.sendSystemMessage(navBar);
        // Returns how many combos this page showed.
        return toIdx - fromIdx;
    }

    /** Construit une flèche de nav; inactive = gris foncé, active = couleur accent+clic+hover */
    private static MutableComponent buildNavArrow(String symbol, boolean enabled, String command,
                                                   ChatFormatting activeColor, Component hoverText) {
        // A disabled arrow is dark gray with no click or hover, so it cannot send a page command.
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
