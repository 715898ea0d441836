package dalleto.enchantments;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

    /**
     * The bolt is visual only, so it causes no damage or fire. It is spawned only when create
     * succeeds.
     */
    private static void spawnVisualLightning(ServerLevel sl, Vec3 pos) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt != null) {
            bolt.moveTo(pos.x, pos.y, pos.z);
            bolt.setVisualOnly(true);
            sl.addFreshEntity(bolt);
        }
    }

    @SubscribeEvent
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        try {
            LivingEntity defender = event.getEntity();
            EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(defender);
            if (mask.isEmpty()) {
                return;
            }

            long now = defender.level().getGameTime();
            Entity attacker = event.getDamageSource().getEntity();

            if (mask.has(1)
                    && event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE)) {
                // Horizontal motion is zeroed and upward motion is clamped to 0, while falling
                // speed is kept. Setting hurtMarked makes the server resend the new velocity to
                // the client.
                defender.setDeltaMovement(0, Math.min(0, defender.getDeltaMovement().y), 0);
                defender.hurtMarked = true;
            }
            if (mask.has(19)) {
                defender.setDeltaMovement(0, Math.min(0, defender.getDeltaMovement().y), 0);
                defender.hurtMarked = true;
                if (attacker instanceof LivingEntity livAtk) {
                    // Amplifier 3 is Slowness IV, and 40 ticks is 2 seconds.
                    livAtk.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                }
            }
            // Entity queries and particles need the server level, so nothing in this branch runs
            // on the client.
            if (mask.has(45) && defender.level() instanceof ServerLevel slCit) {
                // Absorption becomes at least 4 and at most 12. For example, 2 becomes 4, 8 stays
                // 8, and 15 drops to 12, so this can lower existing absorption.
                defender.setAbsorptionAmount(Math.min(12.0f, Math.max(defender.getAbsorptionAmount(), 4.0f)));
                ItemStack shield = defender.getUseItem();
                // Only damaged shields are repaired. Math.max stops the damage value from going
                // below 0, so a shield at 2 damage ends at 0.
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
                for (Mob m : slCit.getEntitiesOfClass(Mob.class, defender.getBoundingBox().inflate(4))) {
                    if (!isFriendlySummon(m, defender)) {
                        Vec3 push = m.position().subtract(defender.position());
                        // Mobs within 0.1 block of the defender (squared length 0.01) are skipped
                        // because their direction vector is too short to give a reliable push
                        // direction.
                        if (push.lengthSqr() > 0.01) {
                            // This replaces the mob's current velocity: 0.7 along the outward
                            // direction plus 0.28 upward.
                            m.setDeltaMovement(push.normalize().scale(0.7).add(0, 0.28, 0));
                            m.hurtMarked = true;
                        }
                    }
                }
            }
            if (mask.has(66)) {
                // The riposte window lasts 85 game ticks from this block. A later block restarts
                // it instead of extending it.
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
                for (Mob m : slTitB.getEntitiesOfClass(Mob.class, defender.getBoundingBox().inflate(4.8))) {
                    if (!isFriendlySummon(m, defender)) {
                        safeHurt(m, defender.damageSources().mobAttack(defender), 8.0f);
                        // Horizontal motion is kept, and vertical speed is overwritten with 0.5
                        // rather than added.
                        m.setDeltaMovement(m.getDeltaMovement().x, 0.5, m.getDeltaMovement().z);
                        m.hurtMarked = true;
                    }
                }
            }
            // All the branches below can fire on the same block. Later velocity writes on the
            // attacker, such as those from 280, overwrite earlier ones from 118 or 256.
            PlayerComboState stDef = stateOf(defender);
            if (mask.has(118)) {
                // Heals at most once per 80 game ticks (4 seconds at 20 ticks per second).
                // Knockback on the attacker still applies on every block.
                if (now >= stDef.shieldHealCd) {
                    stDef.shieldHealCd = now + 80L;
                    defender.heal(2.0f);
                }
                if (attacker instanceof LivingEntity liv118) {
                    Vec3 away = liv118.position().subtract(defender.position());
                    if (away.lengthSqr() > 0.01) {
                        liv118.setDeltaMovement(away.normalize().scale(0.55).add(0, 0.2, 0));
                        liv118.hurtMarked = true;
                    }
                }
            }
            if (mask.has(136)) {
                stDef.thornsShieldChargeUntil = now + 100L;
            }
            if (mask.has(162)) {
                stDef.shieldAxeRiposteUntil = now + 100L;
            }
            if (mask.has(212)) {
                if (attacker instanceof LivingEntity liv212) {
                    liv212.setRemainingFireTicks(Math.max(liv212.getRemainingFireTicks(), 60));
                }
                // getLong returns 0 for a missing key, so the first block always passes. The
                // cooldown is stored in entity NBT, so it is saved with the entity.
                if (now >= defender.getPersistentData().getLong("slb_c212_cd")) {
                    defender.getPersistentData().putLong("slb_c212_cd", now + 60L);
                    defender.heal(1.0f);
                }
            }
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
                // Projectile hits are excluded, so only direct attackers take thorns damage and
                // Weakness.
                safeHurt(liv281, defender.damageSources().thorns(defender), 2.5f);
                liv281.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            }
            if (mask.has(282)) {
                ItemStack sh282 = defender.getUseItem();
                if (sh282.isDamageableItem() && sh282.getDamageValue() > 0) {
                    sh282.setDamageValue(Math.max(0, sh282.getDamageValue() - 2));
                }
                ItemStack ch282 = defender.getItemBySlot(EquipmentSlot.CHEST);
                if (ch282.isDamageableItem() && ch282.getDamageValue() > 0) {
                    ch282.setDamageValue(Math.max(0, ch282.getDamageValue() - 1));
                }
            }
            if (mask.has(284)) {
                defender.getPersistentData().putLong("slb_c284_riposte", now + 60L);
            }
            if (mask.has(286)) {
                defender.clearFire();
                if (now >= defender.getPersistentData().getLong("slb_c286_cd")) {
                    defender.getPersistentData().putLong("slb_c286_cd", now + 80L);
                    defender.setAbsorptionAmount(Math.max(defender.getAbsorptionAmount(), 2.0f));
                }
            }
            if (mask.has(287)) {
                // Ambient is true and visible is false, so the effect shows no particles.
                defender.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
                defender.getPersistentData().putLong("slb_c287_riposte", now + 60L);
            }
            if (mask.has(288) && event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE)) {
                defender.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (attacker instanceof LivingEntity liv288) {
                    safeHurt(liv288, defender.damageSources().thorns(defender), 2.0f);
                }
            }
            if (mask.has(191)) {
                defender.heal(4.0f);
                defender.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 2, true, false));
                if (attacker instanceof LivingEntity liv191) {
                    // Reflected damage is 1.5 times the blocked amount, with a floor of 4.
                    // Blocking 2 reflects 4, and blocking 6 reflects 9.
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
            // Only deaths credited to a living entity count, so environmental deaths return here.
            if (!(event.getSource().getEntity() instanceof LivingEntity killer)) {
                return;
            }
            EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(killer);
            if (mask.isEmpty()) {
                return;
            }

            LivingEntity dead = event.getEntity();

            if (mask.has(17)) {
                ItemStack main = killer.getMainHandItem();
                if (main.isDamageableItem() && main.getDamageValue() > 0) {
                    main.setDamageValue(Math.max(0, main.getDamageValue() - 2));
                }
                repairMostDamagedArmor(killer, 2);
            }
            // nextInt(100) < 22 gives a 22% chance per kill. Only the four listed mob types can
            // drop a skull.
            if (mask.has(49)
                    && dead.level() instanceof ServerLevel slHead
                    && killer.getRandom().nextInt(100) < 22) {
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
                // Any other mob type leaves the stack EMPTY, and nothing spawns.
                if (!skull.isEmpty()) {
                    slHead.addFreshEntity(new ItemEntity(slHead, dead.getX(), dead.getY() + 0.5, dead.getZ(), skull));
                }
            }
            if (mask.has(50)) {
                if (dead.level() instanceof ServerLevel slPir) {
                    // There is a 1-in-4 chance of one emerald; otherwise 2 to 5 gold nuggets drop,
                    // since nextInt(4) gives 0 to 3.
                    ItemStack loot = killer.getRandom().nextInt(4) == 0
                            ? new ItemStack(Items.EMERALD, 1)
                            : new ItemStack(Items.GOLD_NUGGET, 2 + killer.getRandom().nextInt(4));
                    slPir.addFreshEntity(new ItemEntity(slPir, dead.getX(), dead.getY() + 0.4, dead.getZ(), loot));
                    killer.addEffect(new MobEffectInstance(MobEffects.LUCK, 160, 1, true, false));
                    killer.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 120, 0, true, false));
                }
            }
            if (mask.has(73) && dead.level() instanceof ServerLevel slSoul) {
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
                killer.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
                EnchantmentParticleFX.burstOnEntity(killer, EnchantmentParticleFX.SHADOW_VIOLET, 10, 0.3, 0.02);
            }
            if (mask.has(86)) {
                // Heals a quarter of the missing health. With max 20 and health 8, that is 3.
                float missing = Math.max(0f, killer.getMaxHealth() - killer.getHealth());
                if (missing > 0f) {
                    killer.heal(missing * 0.25f);
                }
                killer.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                EnchantmentParticleFX.burstOnEntity(killer, EnchantmentParticleFX.SCARLET_MIST, 12, 0.3, 0.03);
            }
            if (mask.has(106) && killer instanceof Player pl) {
                pl.giveExperiencePoints(5);
            }
            // The weapon is read once for all branches below. When both 134 and 214 apply, the
            // same stack gets up to 6 points of durability back.
            ItemStack kWeapon = killer.getMainHandItem();
            // The check requires a Mob, so players and other non-mob living entities do not give
            // food or emeralds.
            if (mask.has(124) && dead instanceof Mob) {
                if (killer instanceof Player pl124) {
                    pl124.getFoodData().eat(2, 0.4f);
                }
                if (dead.level() instanceof ServerLevel sl124 && killer.getRandom().nextInt(100) < 25) {
                    sl124.addFreshEntity(
                            new ItemEntity(sl124, dead.getX(), dead.getY() + 0.5, dead.getZ(), new ItemStack(Items.EMERALD)));
                }
            }
            if (mask.has(128) && kWeapon.getItem() instanceof AxeItem) {
                killer.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
            }
            if (mask.has(134) && kWeapon.getItem() instanceof HoeItem) {
                if (killer instanceof Player pl134) {
                    pl134.giveExperiencePoints(10);
                }
                if (kWeapon.isDamageableItem() && kWeapon.getDamageValue() > 0) {
                    kWeapon.setDamageValue(Math.max(0, kWeapon.getDamageValue() - 3));
                }
            }
            if (mask.has(156) && kWeapon.getItem() instanceof HoeItem) {
                killer.setAbsorptionAmount(Math.max(killer.getAbsorptionAmount(), 6.0f));
                killer.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 1, true, false));
            }
            if (mask.has(184)) {
                killer.heal(4.0f);
            }
            if (mask.has(189) && kWeapon.getItem() instanceof AxeItem) {
                killer.heal(5.0f);
            }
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
                    // During the death event the dying mob is still in the level, so it is
                    // excluded here to avoid hurting it again.
                    for (Mob m : sl192.getEntitiesOfClass(Mob.class, dead.getBoundingBox().inflate(3.8))) {
                        if (m != dead && !isFriendlySummon(m, killer)) {
                            safeHurt(m, killer.damageSources().magic(), 7.0f);
                        }
                    }
                }
            }
            if (mask.has(194)) {
                killer.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
            }
            if (mask.has(214) && killer instanceof Player pl214) {
                if (kWeapon.isDamageableItem() && kWeapon.getDamageValue() > 0) {
                    kWeapon.setDamageValue(Math.max(0, kWeapon.getDamageValue() - 3));
                }
                pl214.giveExperiencePoints(3);
            }
            if (mask.has(295) && killer instanceof Player pl295) {
                pl295.heal(2.0f);
                pl295.getFoodData().eat(2, 0.3f);
            }
            if (mask.has(309)) {
                killer.heal(2.0f);
            }
            if (mask.has(202) && kWeapon.getItem() instanceof HoeItem) {
                killer.heal(6.0f);
            }
        } catch (Throwable t) {
            guard("onLivingDeath", t);
        }
    }

}
