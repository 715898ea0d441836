package dalleto.enchantments;

import dalleto.procedures.TestProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * All combo damage effects run from one LivingIncomingDamageEvent handler, in a fixed order.
 * Halberd vulnerability comes first, then the rider's #262, then the defender's combos, then #9,
 * then the attacker's combos. Multipliers and flat bonuses all write into the same running amount,
 * so moving a block changes the result.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

    // ══════════════════════════════════════════════════════════════════════════════════════
    //  INCOMING DAMAGE — combo effects of the defender, the ATTACKER (source.getEntity()) and
    //  the mounted player (controlling passenger) are evaluated here.
    // ══════════════════════════════════════════════════════════════════════════════════════

    private static final ThreadLocal<Boolean> COMBO_HURT_GUARD = ThreadLocal.withInitial(() -> false);

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        // While this thread's guard flag is true the whole handler is skipped: no reduction, bonus
        // or side effect runs for that damage.
        if (COMBO_HURT_GUARD.get()) return;
        try {
            LivingEntity victim = event.getEntity();

            Entity rawAttacker = event.getSource().getEntity();

            // All cooldowns and windows in this handler are absolute game-time ticks compared
            // against this value. A key missing from persistent data reads as 0, so an unset
            // window is always closed.
            long now = victim.level().getGameTime();

            // Halberd vulnerability — amplifies every incoming hit by 25%
            if (now < victim.getPersistentData().getLong("slb_halberd_vuln_until")) {
                // Applied before every defender reduction. The reductions are all multipliers, so
                // the final product is unchanged by this position. The #91 and #99 thresholds
                // below, however, see the amplified figure. The key is also written by the
                // attacker's #39, so any hit on the marked victim is amplified, whoever lands it.
                event.setAmount(event.getAmount() * 1.25f);
            }

            // #262: a mount ridden by a player with this combo takes 15% less
            if (victim.getControllingPassenger() instanceof Player rider262
                    && EnchantmentComboRegistry.hasCombo(rider262, 262)) {
                event.setAmount(event.getAmount() * 0.85f);
            }

            // ── Defender enchants ──────────────────────────────────────────────────────
            EnchantmentComboRegistry.ComboMask defMask = EnchantmentComboRegistry.getActiveMask(victim);
            if (!defMask.isEmpty()) {
                PlayerComboState defSt = stateOf(victim);

                // #253: submerged defender takes 15% less
                if (defMask.has(253) && victim.isUnderWater()) {
                    event.setAmount(event.getAmount() * 0.85f);
                }

                // #247: fall damage is cancelled while the safe-fall window is open
                if (defMask.has(247) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    // The window is a game-time deadline in the victim's persistent data. A
                    // missing key reads 0, so the cancel needs a deadline set elsewhere.
                    if (now < victim.getPersistentData().getLong("slb_c247_fall_safe")) {
                        // The return skips every later defender, #9 and attacker effect for this
                        // hit.
                        event.setCanceled(true);
                        return;
                    }
                }
                // #261: falls cost 30% less
                if (defMask.has(261) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    // Fall reductions stack multiplicatively. A fall of 10 with #261, #266, #268,
                    // #301 and #308 ends at 10 × 0.7 × 0.5 × 0.75 × 0.5 × 0.4 = 0.525.
                    event.setAmount(event.getAmount() * 0.7f);
                }
                // #266: fall/wall damage halved
                if (defMask.has(266) && (event.getSource().is(DamageTypeTags.IS_FALL)
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    event.setAmount(event.getAmount() * 0.5f);
                }
                // #268: fall damage cut by 25%
                if (defMask.has(268) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    event.setAmount(event.getAmount() * 0.75f);
                }

                // #272: a hit from a living attacker grants Strength, at most once per 80 ticks
                if (defMask.has(272) && rawAttacker instanceof LivingEntity) {
                    if (now >= victim.getPersistentData().getLong("slb_c272_cd")) {
                        victim.getPersistentData().putLong("slb_c272_cd", now + 80L);
                        // The fourth and fifth constructor arguments make the effect ambient with
                        // no particles.
                        victim.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
                    }
                }

                // #275: crouching takes 15% less and sets the attacker on fire
                if (defMask.has(275) && victim.isShiftKeyDown()) {
                    event.setAmount(event.getAmount() * 0.85f);
                    if (rawAttacker instanceof LivingEntity livAtk275) {
                        // Raises the burn to at least 40 ticks, never lowers it.
                        livAtk275.setRemainingFireTicks(Math.max(livAtk275.getRemainingFireTicks(), 40));
                    }
                }
                // #276: with an empty main hand take 15% less and charge a counter-punch
                if (defMask.has(276) && victim.getMainHandItem().isEmpty()) {
                    event.setAmount(event.getAmount() * 0.85f);
                    // Same entity, two roles: a bare-handed hit taken here arms an 80-tick window
                    // that the attacker-side #276 consumes on the next bare-hand melee.
                    victim.getPersistentData().putLong("slb_c276_charge", now + 80L);
                }

                // #290: fire damage 25% lower
                if (defMask.has(290) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    event.setAmount(event.getAmount() * 0.75f);
                }
                // #291: hot floor (magma) damage ignored
                if (defMask.has(291) && "hotFloor".equals(event.getSource().getMsgId())) {
                    event.setCanceled(true);
                    return;
                }
                // #299: 2+ foes within 4 blocks — 10% cut
                if (defMask.has(299) && victim.level() instanceof ServerLevel sl299D) {
                    // The search area is a box grown 4 blocks on each side, not a sphere, so
                    // corners reach about 6.9 blocks out. Friendly summons are excluded.
                    int near299 = sl299D.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0),
                            m -> m.isAlive() && !isFriendlySummon(m, victim)).size();
                    // The attacking mob, if it is inside the box, counts toward the two.
                    if (near299 >= 2) {
                        event.setAmount(event.getAmount() * 0.9f);
                    }
                }
                // #301: 50% less fall damage
                if (defMask.has(301) && event.getSource().is(DamageTypeTags.IS_FALL)) {
                    event.setAmount(event.getAmount() * 0.5f);
                }
                // #307: all incoming damage cut 18%, and crouching stops horizontal and
                // upward motion.
                if (defMask.has(307)) {
                    event.setAmount(event.getAmount() * 0.82f);
                    if (victim.isShiftKeyDown()) {
                        // min(0, y) keeps downward motion so the victim still falls, while
                        // sideways and upward motion are removed.
                        victim.setDeltaMovement(0.0, Math.min(0.0, victim.getDeltaMovement().y), 0.0);
                    }
                }
                // #308: falls and walls hurt 60% less
                if (defMask.has(308) && (event.getSource().is(DamageTypeTags.IS_FALL)
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    event.setAmount(event.getAmount() * 0.4f);
                }

                // #12: phantoms, vexes and bees deal 30% less and are pushed away on the hit.
                if (defMask.has(12) && (rawAttacker instanceof Phantom
                        || rawAttacker instanceof Vex || rawAttacker instanceof Bee)) {
                    event.setAmount(event.getAmount() * 0.7f);
                    Vec3 away = rawAttacker.position().subtract(victim.position());
                    // Below 0.1 blocks apart the direction is too short to normalize meaningfully,
                    // so no push is applied.
                    if (away.lengthSqr() > 0.01) {
                        // A push of 0.75 away from the victim plus a 0.25 lift.
                        rawAttacker.setDeltaMovement(away.normalize().scale(0.75).add(0, 0.25, 0));
                    }
                }

                // #21: 15% less damage from everything at food level 18 or more.
                if (defMask.has(21) && victim instanceof Player vp
                        && vp.getFoodData().getFoodLevel() >= 18) {
                    event.setAmount(event.getAmount() * 0.85f);
                }
                // #29: with at most one foe within 7 blocks, take 20% less.
                if (defMask.has(29) && victim.level() instanceof ServerLevel slSolo) {
                    // The count includes the mob that just hit, so "at most one" means that
                    // attacker alone, or none.
                    int foes = slSolo.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(7.0),
                            m -> m.isAlive() && !isFriendlySummon(m, victim)).size();
                    // At most one non-friendly mob in the box qualifies, so solo fights against a
                    // single mob get the cut.
                    if (foes <= 1) {
                        event.setAmount(event.getAmount() * 0.8f);
                    }
                }
                // #36: fire damage is cancelled and heals, at most once per 30 ticks.
                if (defMask.has(36) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    event.setCanceled(true);
                    victim.clearFire();
                    // The fire damage is cancelled on every hit. Only the 4-point heal is limited
                    // to once per 30 ticks.
                    if (now >= victim.getPersistentData().getLong("slb_fire_heal_cd")) {
                        victim.getPersistentData().putLong("slb_fire_heal_cd", now + 30L);
                        victim.heal(4.0f);
                    }
                    // The return skips the rest, so the heal and cancel are the last defender
                    // effects for this hit.
                    return;
                }

                // #60: suffocation in walls is ignored.
                if (defMask.has(60) && "inWall".equals(event.getSource().getMsgId())) {
                    event.setCanceled(true);
                    return;
                }
                // #63: projectiles are ignored while the projectile immunity window is open.
                if (defMask.has(63) && now < defSt.horizonProjectileImmuneUntil
                        && event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                    // Projectile immunity needs both the combo and an open window in the
                    // defender's state.
                    event.setCanceled(true);
                    return;
                }
                // #68: fall damage is ignored while the grapple shield is up.
                if (defMask.has(68) && now < defSt.grappleShieldUntil
                        && "fall".equals(event.getSource().getMsgId())) {
                    event.setCanceled(true);
                    return;
                }
                // #72/#90: fall and wall damage are ignored.
                if ((defMask.has(72) || defMask.has(90)) && ("fall".equals(event.getSource().getMsgId())
                        || "flyIntoWall".equals(event.getSource().getMsgId()))) {
                    // A single presence check covers both #72 and #90. Having both changes
                    // nothing.
                    event.setCanceled(true);
                    return;
                }
                // #93: 25% chance to dodge projectiles.
                if (defMask.has(93) && event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                        && victim.getRandom().nextInt(100) < 25) {
                    // The roll uses the victim's random source. 25 of 100 values pass.
                    event.setCanceled(true);
                    EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 10, 0.3, 0.04);
                    return;
                }
                // #104: at night or in low light, 30% chance to dodge the hit.
                if (defMask.has(104)) {
                    int light = victim.level().getMaxLocalRawBrightness(victim.blockPosition());
                    // The dodge applies when it is not day, or when the brightness at the victim's
                    // block is 8 or lower. Both then face a 30% roll.
                    if ((!victim.level().isDay() || light <= 8) && victim.getRandom().nextInt(100) < 30) {
                        event.setCanceled(true);
                        EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 12, 0.35, 0.04);
                        return;
                    }
                }

                // #85: every hit taken grants Haste.
                if (defMask.has(85)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
                }
                // #87: a hit from a living attacker makes every mob within 16 blocks glow and weakens it.
                if (defMask.has(87) && rawAttacker instanceof LivingEntity && victim.level() instanceof ServerLevel slWarden) {
                    EnchantmentParticleFX.shockwaveRing(slWarden, victim.getX(), victim.getY() + 0.9, victim.getZ(),
                            ParticleTypes.SCULK_SOUL, 3.2, 16, 0.04);
                    // This loop has no friendly-summon filter. Every Mob in the 16-block box,
                    // including the victim's own summons, glows and is weakened.
                    for (Mob m : slWarden.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(16.0))) {
                        m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
                        m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                    }
                }
                // #88: the attacker is set on fire and burned.
                if (defMask.has(88) && rawAttacker instanceof LivingEntity aggr) {
                    // max keeps a longer existing burn from being shortened. The same pattern is
                    // used for every fire setter below except #108.
                    aggr.setRemainingFireTicks(Math.max(aggr.getRemainingFireTicks(), 120));
                    safeHurt(aggr, victim.damageSources().onFire(), 4.0f);
                }

                // ── #91: a hit that would leave 22% health or less is cut to 30% and heals; 1200-tick cooldown ─
                if (defMask.has(91) && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.22f
                        && now >= defSt.phoenixNovaReadyAt) {
                    // The cooldown is stamped before the heal and effects. No second #91 can
                    // trigger within 1200 ticks even if this hit still lands.
                    defSt.phoenixNovaReadyAt = now + 1200L;
                    // Example with max health 20, health 10 and incoming 6: 10 − 6 = 4 ≤ 4.4, so
                    // this triggers and the hit becomes 1.8. Reductions further down (#96, #109)
                    // still apply after this, but they play no part in the threshold check.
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
                    // The check above sees the amount after every earlier defender reduction and
                    // before any attacker bonus. The attacker section never runs for this hit
                    // because of the return below.
                    defSt.immortalBloodReadyAt = now + 1800L;
                    event.setCanceled(true);
                    // Health rises from its current value, not from the post-hit value, and is
                    // capped at max. Example: health 3, max 20 gives 19.
                    victim.setHealth(Math.min(victim.getMaxHealth(), victim.getHealth() + 16.0f));
                    victim.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 2));
                    if (victim.level() instanceof ServerLevel slBld) {
                        slBld.playSound(null, victim.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.85f, 0.75f);
                        EnchantmentParticleFX.shockwaveRing(slBld, victim.getX(), victim.getY() + 0.5, victim.getZ(),
                                EnchantmentParticleFX.CRIMSON_BLOOD, 5.0, 28, 0.05);
                        for (Mob m : slBld.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(8.0))) {
                            if (!isFriendlySummon(m, victim)) {
                                safeHurt(m, victim.damageSources().magic(), 8.0f);
                                EnchantmentParticleFX.tetherBeam(slBld, m.position().add(0, 0.8, 0), victim.position().add(0, 1.0, 0),
                                        EnchantmentParticleFX.CRIMSON_BLOOD, EnchantmentParticleFX.SCARLET_MIST, 0.6);
                            }
                        }
                    }
                    // Besides outgoing hooks, the #9 heal below is also skipped, as it is for
                    // every other cancel-and-return in the defender block.
                    return; // damage already cancelled — outgoing hooks no longer apply
                }

                // ── #96: reduce incoming damage by 15% ───────────────
                if (defMask.has(96)) {
                    event.setAmount(event.getAmount() * 0.85f);
                }

                // ── #109: −25% incoming ─────────────
                if (defMask.has(109)) {
                    event.setAmount(event.getAmount() * 0.75f);
                }

                // ── #112: cancel anvil / falling block / suffocation ───
                String msgId = event.getSource().getMsgId();
                // The message id is read once here and reused by every later id check in the
                // defender block.
                if (defMask.has(112) && ("fallingBlock".equals(msgId) || "anvil".equals(msgId) || "inWall".equals(msgId))) {
                    event.setCanceled(true);
                    return;
                }

                // ── #126: −30% incoming fall damage ────────────────
                if (defMask.has(126) && "fall".equals(msgId)) {
                    event.setAmount(event.getAmount() * 0.7f);
                }

                // ── #136: retaliate with thorns on melee while the shield charge is active ─
                if (defMask.has(136) && now < defSt.thornsShieldChargeUntil) {
                    if (rawAttacker instanceof LivingEntity aggr136 && !event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                        safeHurt(aggr136, victim.damageSources().thorns(victim), 5.0f);
                    }
                }

                // ── #142: worn weapon or low health — take 22% less ─
                if (defMask.has(142)) {
                    ItemStack mh142 = victim.getMainHandItem();
                    // Worn means at least 40% of the durability is used. Example: max 250 and
                    // damage 100 qualifies.
                    boolean wornWeapon = mh142.isDamageableItem()
                            && mh142.getDamageValue() >= mh142.getMaxDamage() * 0.4;
                    // Either low health (half or below) or a worn main hand is enough.
                    if (victim.getHealth() <= victim.getMaxHealth() * 0.5f || wornWeapon) {
                        event.setAmount(event.getAmount() * 0.78f);
                    }
                }
                // ── #161: 20% less incoming ──────────────
                if (defMask.has(161)) {
                    event.setAmount(event.getAmount() * 0.8f);
                }
                // ── #166: a hit clears Slowness and grants Resistance and Speed ────────
                if (defMask.has(166)) {
                    victim.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    victim.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
                }
                // ── #173: while burning, a hit burns all nearby foes ─
                if (defMask.has(173) && victim.isOnFire() && victim.level() instanceof ServerLevel slSal) {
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
                    boolean soaked = victim.isInWaterOrRain();
                    if (!soaked) {
                        // In water or rain the 30% cut is lost entirely.
                        event.setAmount(event.getAmount() * 0.7f);
                    }
                }
                // ── #176: −25% dmg, blinds attacker; feeds riposte ──
                if (defMask.has(176)) {
                    event.setAmount(event.getAmount() * 0.75f);
                    // This window is read and cleared by the attacker-side #176 when this entity
                    // next strikes.
                    defSt.mirageRiposteUntil = now + 100L;
                    if (rawAttacker instanceof LivingEntity aggr176) {
                        aggr176.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0));
                    }
                }
                // ── #181 / #186: fall damage is cancelled; #181 also blasts the landing site ─
                if ("fall".equals(msgId)) {
                    // && binds tighter than ||. This reads as (#181 and its window open) or (#186
                    // and its window open).
                    if (defMask.has(181) && now < defSt.grappleMeteorUntil
                            || defMask.has(186) && now < defSt.riftFallImmuneUntil) {
                        // The blast and the clearing of the meteor window run only on a
                        // ServerLevel.
                        if (defMask.has(181) && victim.level() instanceof ServerLevel slMet) {
                            // Zeroing the window makes the meteor landing one-shot: the next fall
                            // needs a fresh window.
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
                        // The cancel applies to both #181 and #186 after any blast.
                        event.setCanceled(true);
                        return;
                    }
                }
                // ── #193: incoming fire damage vanishes ─
                if (defMask.has(193) && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }

                // ── #196: at food level 14 or more — 20% less ──
                if (defMask.has(196) && victim instanceof Player vp196
                        && vp196.getFoodData().getFoodLevel() >= 14) {
                    event.setAmount(event.getAmount() * 0.8f);
                }
                // ── #197: fire and explosion damage are ignored ─────
                if (defMask.has(197) && (event.getSource().is(DamageTypeTags.IS_FIRE)
                        || event.getSource().is(DamageTypeTags.IS_EXPLOSION))) {
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }
                // ── #199: falls and walls are ignored; airborne hits 30% less ─
                if (defMask.has(199)) {
                    if ("fall".equals(msgId) || "flyIntoWall".equals(msgId)) {
                        event.setCanceled(true);
                        return;
                    }
                    // Airborne means elytra flight or simply not on the ground, which includes
                    // jumping.
                    if (victim.isFallFlying() || !victim.onGround()) {
                        event.setAmount(event.getAmount() * 0.7f);
                    }
                }
                // ── #201 / #206: 22% less when not in water or rain ─
                if ((defMask.has(201) || defMask.has(206)) && !victim.isInWaterOrRain()) {
                    // #206 also gets this cut, and its fire and drown cancel follows, so for those
                    // sources the cut has no effect.
                    event.setAmount(event.getAmount() * 0.78f);
                }
                // ── #206: fire and drowning damage are ignored ─
                if (defMask.has(206) && (event.getSource().is(DamageTypeTags.IS_FIRE)
                        || "drown".equals(msgId))) {
                    victim.clearFire();
                    event.setCanceled(true);
                    return;
                }
                // ── #204: falls are ignored; 40% chance to dodge projectiles ────
                if (defMask.has(204)) {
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
                    event.setAmount(event.getAmount() * 0.7f);
                    // This window is consumed by the attacker-side #205 on this entity's next hit
                    // of any kind within 100 ticks.
                    defSt.aegisRetaliationUntil = now + 100L;
                }
                // ── #208: 25% less ──
                if (defMask.has(208)) {
                    event.setAmount(event.getAmount() * 0.75f);
                }

            }

            // #9: a mob tagged with an emperor heals that player when it lands a hit
            if (rawAttacker instanceof Mob soldier && soldier.getPersistentData().hasUUID("slb_combo9_emperor")
                    && victim.level() instanceof ServerLevel slEmp) {
                // The UUID is resolved only among players of this level. An offline player or one
                // in another dimension gets null.
                Player emp = slEmp.getPlayerByUUID(soldier.getPersistentData().getUUID("slb_combo9_emperor"));
                if (emp != null && emp.isAlive()) {
                    // A fixed 0.6 heal per landed hit, regardless of damage.
                    emp.heal(0.6f);
                }
            }

            // A null source entity, or one that is not living (a block or other cause), ends the
            // handler here. The defender combos and #9 above have already run.
            if (!(rawAttacker instanceof LivingEntity attacker)) return;

            // ── Attacker enchants ──────────────────────────────────────────────────────
            EnchantmentComboRegistry.ComboMask atkMask = EnchantmentComboRegistry.getActiveMask(attacker);
            // No attacker combos means nothing below can apply.
            if (atkMask.isEmpty()) return;

            // Per-attacker state holds the hit counters, cooldowns and windows used below.
            PlayerComboState atkSt = stateOf(attacker);
            // "Melee" throughout the attacker section means any source without the projectile tag.
            // Magic, fire or thorns damage with a living source entity also passes the
            // !isProjectile checks.
            boolean isProjectile = event.getSource().is(DamageTypeTags.IS_PROJECTILE);
            // The main hand is read when the damage arrives. For a projectile this is whatever the
            // shooter holds at impact, so the bow and crossbow checks below fail if the shooter
            // has switched items.
            ItemStack weapon = attacker.getMainHandItem();

            // ── #0: melee hits grant Speed I and a little saturation ─
            if (atkMask.has(0) && !isProjectile) {
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                if (attacker instanceof Player pl) pl.getFoodData().eat(0, 0.12f);
            }

            // ── #2: bare-hand hit deals +3 bonus and knocks the victim back ──
            if (atkMask.has(2) && !isProjectile && weapon.isEmpty()) {
                // A flat bonus here is scaled by every multiplier that follows. With base 5, #2
                // and #94: (5 + 3) × 2.25 = 18. A flat bonus late in the chain, such as #309, is
                // scaled only by #209.
                event.setAmount(event.getAmount() + 3.0f);
                // Knockback victim away
                Vec3 kb = victim.position().subtract(attacker.position());
                // Skips knockback when attacker and victim stand almost on top of each other.
                if (kb.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb.normalize().scale(0.65).add(0, 0.2, 0));
                    // Flags the new motion to be sent to the client, without which a player victim
                    // would not see the push.
                    victim.hurtMarked = true;
                }
            }

            // ── #13: melee hits push nearby foes away ─
            if (atkMask.has(13) && !isProjectile && victim.level() instanceof ServerLevel slSwp) {
                for (Mob m : slSwp.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(2.8))) {
                    // Friendly summons are skipped, so the victim itself is pushed too when it is
                    // not friendly.
                    if (isFriendlySummon(m, attacker)) continue;
                    Vec3 push = m.position().subtract(attacker.position());
                    // The push direction comes from the attacker, not from the victim, so mobs fan
                    // out away from the attacker.
                    if (push.lengthSqr() > 0.01) {
                        m.setDeltaMovement(push.normalize().scale(0.55).add(0, 0.18, 0));
                    }
                }
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #16: a falling melee strike deals +20% ─
            if (atkMask.has(16) && !isProjectile && attacker.fallDistance > 0.25f) {
                // #16 and #157 share the same fall test. Together they multiply by 1.2 × 1.45 =
                // 1.74.
                event.setAmount(event.getAmount() * 1.20f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 10, 0.3, 0.06);
            }

            // ── #20: +40% while riding ─────
            if (atkMask.has(20) && attacker.isPassenger()) {
                // Riding anything counts, for melee and projectiles alike.
                event.setAmount(event.getAmount() * 1.4f);
            }

            // ── #21: melee at food level 18 or more bites 30% deeper ─────────────
            if (atkMask.has(21) && !isProjectile && attacker instanceof Player ap
                    && ap.getFoodData().getFoodLevel() >= 18) {
                // Food level ranges 0–20; 18 or more means nearly full.
                event.setAmount(event.getAmount() * 1.3f);
            }

            // ── #22: foes at half health or less glow, and you gain Speed ─
            if (atkMask.has(22) && victim.getHealth() <= victim.getMaxHealth() * 0.5f) {
                // Half health is read before this hit lands.
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #24: shovel hits slow and weaken the foe ─────────────────
            if (atkMask.has(24) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // Amplifier 1 is Slowness II.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                // at least one heart of absorption
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #25: hoe hits clear weeds and cleave — 55% splash to foes within ─
            if (atkMask.has(25) && !isProjectile && weapon.getItem() instanceof net.minecraft.world.item.HoeItem
                    && victim.level() instanceof ServerLevel slHoe) {
                EnchantmentParticleFX.slashArc(attacker, dustOf(0x84CC16, 1.0f), ParticleTypes.SWEEP_ATTACK, 2.6, 14);
                // 55% of the running amount, which already includes every earlier bonus.
                float splash = event.getAmount() * 0.55f;
                for (Mob m : slHoe.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(3.2))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), splash);
                    }
                }
                // The weed sweep covers the attacker's block out to 2 on each horizontal axis and
                // one block up: 5 × 2 × 5 = 50 positions, bounds inclusive.
                net.minecraft.core.BlockPos center = attacker.blockPosition();
                for (net.minecraft.core.BlockPos bp : net.minecraft.core.BlockPos.betweenClosed(
                        center.offset(-2, 0, -2), center.offset(2, 1, 2))) {
                    net.minecraft.world.level.block.state.BlockState ws = slHoe.getBlockState(bp);
                    // Destroyed weeds drop their items, credited to the attacker.
                    if (isWeedPlant(ws)) slHoe.destroyBlock(bp, true, attacker);
                }
            }

            // ── #29: with at most one foe within 7 blocks, +30% ──
            if (atkMask.has(29) && victim.level() instanceof ServerLevel slSoloA) {
                // The area is centred on the attacker, not the victim, and the victim counts as
                // one of the foes.
                int foes = slSoloA.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(7.0),
                        m -> m.isAlive() && !isFriendlySummon(m, attacker)).size();
                if (foes <= 1) {
                    event.setAmount(event.getAmount() * 1.3f);
                }
            }

            // ── #30: every 4th melee hit heals half a heart,
            //    and each hit grants Haste II ────────────────────────────────
            if (atkMask.has(30) && !isProjectile) {
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
                // The counter resets on the 4th melee hit. Example: hits 4, 8 and 12 each heal 1.
                atkSt.rhythmHitCounter++;
                if (atkSt.rhythmHitCounter >= 4) {
                    atkSt.rhythmHitCounter = 0;
                    attacker.heal(1.0f);
                }
            }

            // ── #33: +35% damage against burning foes, and a burst
            //    of Speed ────────
            if (atkMask.has(33) && victim.isOnFire()) {
                event.setAmount(event.getAmount() * 1.35f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.LAVA, 8, 0.3, 0.05);
            }

            // ── #37: against a poisoned foe
            //    — +40% and the poison grows stronger ─────────────────
            if (atkMask.has(37) && victim.hasEffect(MobEffects.POISON)) {
                event.setAmount(event.getAmount() * 1.4f);
                // This replaces or extends the poison with Poison II for 120 ticks.
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1));
            }

            // ── #39: a shovel blow leaves the foe vulnerable —
            //    every following hit lands 25% deeper ──────────────────────────
            if (atkMask.has(39) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // The mark goes on the victim, not the attacker. For 100 ticks every hit it takes
                // from any source is ×1.25 at the top of this handler.
                victim.getPersistentData().putLong("slb_halberd_vuln_until", now + 100L);
            }

            // ── #46: bare-hand melee deals +7 ─
            if (atkMask.has(46) && !isProjectile && weapon.isEmpty()) {
                event.setAmount(event.getAmount() + 7.0f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 10, 0.25, 0.06);
            }

            // ── #47: a sprinting melee blow slows and weakens the foe ──
            if (atkMask.has(47) && !isProjectile && attacker.isSprinting()) {
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 14, 0.3, 0.04);
            }

            // ── #48: +50% vs undead, igniting them and mending 1 heart ─
            if (atkMask.has(48) && victim.getType().is(EntityTypeTags.UNDEAD)) {
                // The undead check uses the entity type tag, so modded undead that carry the tag
                // also qualify.
                event.setAmount(event.getAmount() * 1.5f);
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 100));
                attacker.heal(2.0f);
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.GOLD_DIVINE, 12, 0.3, 0.04);
            }

            // ── #49: a hit that would leave a non-player mob under 80 max health
            //    at 18% or less finishes it off ──────────────────────────
            if (atkMask.has(49) && victim.getMaxHealth() < 80.0f && !(victim instanceof Player)
                    && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.18f) {
                // The finishing blow sets the amount to health + 20 so it always exceeds the
                // remaining health. Example: max 40, health 10, current amount 3 gives 10 − 3 = 7
                // ≤ 7.2, so the amount becomes 30. Later multipliers and flat bonuses only raise
                // it further.
                event.setAmount(victim.getHealth() + 20.0f);
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 18, 0.35, 0.06);
            }

            // ── #51: an airborne trident melee hit launches
            //    both you and the foe upward ──────────────
            if (atkMask.has(51) && !isProjectile && !attacker.onGround()
                    && weapon.is(Items.TRIDENT)) {
                Vec3 dm = attacker.getDeltaMovement();
                // Only vertical speed is set to 0.88; horizontal momentum is kept.
                attacker.setDeltaMovement(dm.x, 0.88, dm.z);
                attacker.hurtMarked = true;
                // Clearing fall distance stops the leap from adding to fall damage already built
                // up.
                attacker.fallDistance = 0f; // reset fall distance after the leap
                victim.setDeltaMovement(victim.getDeltaMovement().x, 0.55, victim.getDeltaMovement().z);
                victim.hurtMarked = true;
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SPLASH, 22, 0.35, 0.08);
            }

            // ── #54: a shovel hit from 2.5+ blocks deals +45%,
            //    and the foe is knocked off its mount ────────
            if (atkMask.has(54) && !isProjectile && weapon.getItem() instanceof ShovelItem) {
                // 6.25 is 2.5 squared, so this means 2.5 blocks or more.
                if (attacker.distanceToSqr(victim) >= 6.25) {
                    event.setAmount(event.getAmount() * 1.45f);
                }
                // Any mounted victim is dismounted, whatever the distance.
                if (victim.isPassenger()) victim.stopRiding();
            }

            // ── #58: a 30% echo of the strike lands
            //    half a second later ──────────────────────────────────────────
            if (atkMask.has(58) && !isProjectile && victim.level() instanceof ServerLevel slEcho) {
                // The echo uses the amount at this point in the chain, not the final one, with a
                // floor of 1.5. Example: 4 gives 1.2, raised to 1.5.
                float echoDmg = Math.max(1.5f, event.getAmount() * 0.3f);
                final LivingEntity echoVictim = victim;
                final LivingEntity echoAttacker = attacker;
                // The task fires 10 ticks later. The victim and attacker are captured by
                // reference, so the alive check runs against their state at that later tick.
                TestProcedure.schedule(slEcho, TestProcedure.currentTick(slEcho) + 10, () -> {
                    if (echoVictim.isAlive() && echoAttacker.isAlive()) {
                        safeHurt(echoVictim, echoAttacker.damageSources().magic(), echoDmg);
                        EnchantmentParticleFX.burstOnEntity(echoVictim, EnchantmentParticleFX.OVERCLOCK_CYAN, 10, 0.3, 0.04);
                    }
                });
            }

            // ── #59: sneaking melee hits deal +55%
            //    and an extra 3 damage ─────
            if (atkMask.has(59) && !isProjectile && attacker.isShiftKeyDown()) {
                // The extra 3 is a separate magic hit, not part of this event's amount.
                event.setAmount(event.getAmount() * 1.55f);
                // +3 extra damage as magic (armour-agnostic)
                safeHurt(victim, attacker.damageSources().magic(), 3.0f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.ENCHANTED_HIT, 14, 0.3, 0.06);
            }

            // ── #64: every blow mends you for a fifth of the hurt,
            //    over-capped hits bank absorption, and sometimes restore food ─
            if (atkMask.has(64)) {
                // Example: an amount of 20 gives min(4.5, 4) = 4. With 1 health missing, 3 is
                // overflow, health is set to max and absorption grows by 3 × 1.5 = 4.5, capped at
                // 12 in total.
                float healAmt = Math.min(4.5f, event.getAmount() * 0.2f);
                // Missing health can be zero, in which case the whole heal becomes overflow.
                float missing = attacker.getMaxHealth() - attacker.getHealth();
                if (healAmt > missing) {
                    // The max(0) keeps a health above max (missing health negative) from inflating
                    // the overflow.
                    float overheal = healAmt - Math.max(0f, missing);
                    attacker.setHealth(attacker.getMaxHealth());
                    attacker.setAbsorptionAmount(Math.min(12.0f,
                            attacker.getAbsorptionAmount() + overheal * 1.5f));
                } else {
                    attacker.heal(healAmt);
                }
                // 35 in 100 rolls restore 1 food and 0.35 saturation.
                if (attacker instanceof Player pl && attacker.getRandom().nextInt(100) < 35) {
                    pl.getFoodData().eat(1, 0.35f);
                }
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.CRIMSON_BLOOD, 7, 0.25, 0.02);
            }

            // ── #65: a charged lateral strike lunges
            //    forward — +35% and the foe is weakened ────────────────────────────
            if (atkMask.has(65) && now < atkSt.lateralChargeUntil && !isProjectile) {
                // The charge is spent on the first qualifying melee hit.
                atkSt.lateralChargeUntil = 0;
                event.setAmount(event.getAmount() * 1.35f);
                Vec3 lunge = victim.position().subtract(attacker.position());
                // No lunge when closer than 0.5 blocks (0.25 squared).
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
                // Spent on use. Any hit, projectile or melee, can consume the riposte.
                atkSt.parryRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.75f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 3));
                if (victim instanceof Player vp) {
                    // 120 ticks of shield cooldown, and any item in use is dropped.
                    vp.getCooldowns().addCooldown(Items.SHIELD, 120);
                    vp.stopUsingItem();
                }
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 16, 0.3, 0.08);
            }

            // ── #67: each arrow marks the foe with Glowing — arrows strike
            //    25% deeper against marked foes, and each shot renews the mark ─────
            if (atkMask.has(67) && event.getSource().getDirectEntity() instanceof AbstractArrow) {
                // The bonus needs the Glowing left by an earlier shot. This shot's Glowing is
                // added after the check.
                if (victim.hasEffect(MobEffects.GLOWING)) {
                    event.setAmount(event.getAmount() * 1.25f);
                }
                // Each arrow hit renews the mark for 120 ticks.
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
            }

            // ── #77: +40% against glowing foes ────────────────
            if (atkMask.has(77) && victim.hasEffect(MobEffects.GLOWING)) {
                // Any source of Glowing counts, including #67's mark.
                event.setAmount(event.getAmount() * 1.4f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #79: a sprinting melee hit hurls nearby targets up ─
            if (atkMask.has(79) && !isProjectile && attacker.isSprinting()
                    && victim.level() instanceof ServerLevel slSeis) {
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
                attacker.removeEffect(MobEffects.INVISIBILITY);
                event.setAmount(event.getAmount() * 2.1f);
                // "Behind" is 1.15 blocks opposite the victim's horizontal look direction.
                Vec3 tgtLook = victim.getLookAngle();
                Vec3 behind = victim.position().subtract(tgtLook.x * 1.15, 0.0, tgtLook.z * 1.15);
                // The teleport only happens if the attacker's box fits there without collision.
                // Otherwise the other effects still apply.
                if (attacker.level().noCollision(attacker, attacker.getBoundingBox().move(behind.subtract(attacker.position())))) {
                    // Lands at the victim's height, not the computed point's.
                    attacker.teleportTo(behind.x, victim.getY(), behind.z);
                }
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 14, 0.32, 0.03);
            }

            // ── #84: every 4th melee hit calls lightning that chains to nearby foes ─
            if (atkMask.has(84) && !isProjectile) {
                // The counter advances on every melee hit. The reset and strike need a
                // ServerLevel, so off a server level it keeps growing and fires on the first
                // server hit at 4 or more.
                atkSt.thunderHitCounter++;
                // The counter is reset before the strike so it does not fire again on the next
                // hit.
                if (atkSt.thunderHitCounter >= 4 && victim.level() instanceof ServerLevel slTh) {
                    atkSt.thunderHitCounter = 0;
                    spawnVisualLightning(slTh, victim.position());
                    safeHurt(victim, attacker.damageSources().lightningBolt(), 7.0f);
                    attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                    // The victim itself is excluded from the chain; it already took the main 7.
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
                // The splash is taken from the amount at this point, so bonuses applied further
                // down do not enlarge it.
                float splash = event.getAmount() * 0.35f;
                for (Mob m : slTit.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(2.8))) {
                    if (m != victim && m.isAlive() && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().mobAttack(attacker), splash);
                    }
                }
            }

            // ── #89: trident hits deal +35% ─────
            if (atkMask.has(89) && (weapon.is(Items.TRIDENT) || event.getSource().getDirectEntity() instanceof ThrownTrident)) {
                // Counts a held trident or a thrown one.
                event.setAmount(event.getAmount() * 1.35f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SPLASH, 14, 0.35, 0.06);
            }

            // ── #94: +125% and you drain vitality ─
            if (atkMask.has(94)) {
                event.setAmount(event.getAmount() * 2.25f);
                // The heal is computed from the amount after the ×2.25 and capped at 8. Example: 4
                // → 9 gives a heal of 1.35.
                attacker.heal(Math.min(8.0f, event.getAmount() * 0.15f));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.SHADOW_VIOLET, 16, 0.35, 0.05);
            }

            // ── #96: +20% outgoing ─
            if (atkMask.has(96)) {
                event.setAmount(event.getAmount() * 1.2f);
            }

            // ── #97: every 3rd melee hit
            //    sends a 7-block gold sweep dealing 60% to all in its path ────
            if (atkMask.has(97) && !isProjectile && victim.level() instanceof ServerLevel slGod) {
                // The counter lives in the attacker's combo state and only advances when the level
                // is a ServerLevel.
                atkSt.supremeSlashCounter++;
                if (atkSt.supremeSlashCounter >= 3) {
                    atkSt.supremeSlashCounter = 0;
                    // 60% of the amount at this point, before the remaining bonuses in this
                    // section.
                    float waveDmg = event.getAmount() * 0.6f;
                    Vec3 lk = attacker.getLookAngle().normalize();
                    // Seven sample points, one block apart.
                    for (int step = 1; step <= 7; step++) {
                        // The path is sampled at 1 to 7 blocks from the eye along the look
                        // direction. Each sample is a 3-block cube, so consecutive cubes overlap
                        // and one mob can be matched at up to three steps.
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
                event.setAmount(event.getAmount() * 1.45f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 16, 0.4, 0.08);
            }

            // ── #100: melee hits leave nearby foes burning and blinded ────
            if (atkMask.has(100) && !isProjectile && victim.level() instanceof ServerLevel slArch) {
                EnchantmentParticleFX.slashArc(attacker, EnchantmentParticleFX.GOLD_DIVINE, ParticleTypes.END_ROD, 3.2, 16);
                for (Mob m : slArch.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.0))) {
                    if (!isFriendlySummon(m, attacker)) {
                        m.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0));
                        m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
                        // The victim is burned and blinded, but only other mobs take the 5 extra.
                        if (m != victim) safeHurt(m, attacker.damageSources().onFire(), 5.0f);
                    }
                }
            }

            // ── #101: trident strikes deal +50%, pull nearby foes in and drown them ─
            if (atkMask.has(101) && (weapon.is(Items.TRIDENT) || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel slPos) {
                // The trident test covers held and thrown tridents.
                event.setAmount(event.getAmount() * 1.5f);
                spawnVisualLightning(slPos, victim.position());
                EnchantmentParticleFX.shockwaveRing(slPos, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                        ParticleTypes.NAUTILUS, 4.2, 24, 0.06);
                for (Mob m : slPos.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.8))) {
                    if (!isFriendlySummon(m, attacker)) {
                        Vec3 pull = victim.position().subtract(m.position());
                        // Mobs within about 0.22 blocks of the victim are not pulled.
                        if (pull.lengthSqr() > 0.05) m.setDeltaMovement(pull.normalize().scale(0.55));
                        if (m != victim) safeHurt(m, attacker.damageSources().drown(), 6.0f);
                    }
                }
            }

            // ── #104: projectiles at night or in low light deal +40% ────────────────
            if (atkMask.has(104) && isProjectile) {
                // Light is read at the shooter's block, not the victim's.
                int light = attacker.level().getMaxLocalRawBrightness(attacker.blockPosition());
                if (!attacker.level().isDay() || light <= 8) {
                    event.setAmount(event.getAmount() * 1.4f);
                }
            }

            // ── #105: +30%, Wither and a long burn on the foe ──────────
            if (atkMask.has(105)) {
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
                // The long burn never shortens a longer one.
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 140));
                event.setAmount(event.getAmount() * 1.3f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.SOUL_FIRE_FLAME, 12, 0.35, 0.04);
            }

            // ── #106: falling strikes (or a 35% chance) slow the foe ─────────────
            if (atkMask.has(106) && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)) {
                // Falling above 0.1 always qualifies; otherwise 35 of 100 rolls pass. Amplifier 4
                // is Slowness V.
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 4));
                EnchantmentParticleFX.burstOnEntity(victim, EnchantmentParticleFX.OVERCLOCK_CYAN, 14, 0.3, 0.03);
            }

            // ── #107: barehanded blows release a sonic-boom
            //    burst — flat +22 (not multiplier) and a 15-tick cooldown.
            if (atkMask.has(107) && !isProjectile && weapon.isEmpty() && now >= atkSt.saitamaCooldownUntil) {
                // 15-tick cooldown starts before the blast.
                atkSt.saitamaCooldownUntil = now + 15L;
                // A flat +22, later scaled by every multiplier below.
                event.setAmount(event.getAmount() + 22.0f);
                if (victim.level() instanceof ServerLevel slSai) {
                    PixelFx.send(slSai, ParticleTypes.SONIC_BOOM, victim.getX(), victim.getY() + 1.0, victim.getZ(), 1, 0, 0, 0, 0);
                    slSai.playSound(null, victim.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.65f, 1.25f);
                    // Knock the primary target back hard on top of the damage.
                    Vec3 dir = victim.position().subtract(attacker.position());
                    // When the positions coincide the attacker's look direction is used, so
                    // normalize always has a direction.
                    if (dir.lengthSqr() < 0.01) dir = attacker.getLookAngle();
                    // A horizontal speed of 2.1 plus a 0.55 lift.
                    Vec3 punch = dir.normalize().scale(2.1).add(0, 0.55, 0);
                    victim.setDeltaMovement(punch);
                    victim.hurtMarked = true;
                    // And the shockwave hurts and scatters whatever else is nearby.
                    for (Mob m : slSai.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.5))) {
                        if (m != victim && !isFriendlySummon(m, attacker)) {
                            safeHurt(m, attacker.damageSources().magic(), 14.0f);
                            // Nearby mobs get 65% of the same velocity, in the victim's direction
                            // rather than their own.
                            m.setDeltaMovement(punch.scale(0.65));
                            m.hurtMarked = true;
                        }
                    }
                }
            }

            // ── #108: projectile hits deal +45% and call lightning ───────────
            if (atkMask.has(108) && isProjectile && victim.level() instanceof ServerLevel slInq) {
                event.setAmount(event.getAmount() * 1.45f);
                spawnVisualLightning(slInq, victim.position());
                // Fire is set outright to 140 ticks, replacing any longer burn.
                victim.setRemainingFireTicks(140);
                safeHurt(victim, attacker.damageSources().lightningBolt(), 6.0f);
            }

            // ── #109: +30% ─
            if (atkMask.has(109)) {
                event.setAmount(event.getAmount() * 1.3f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.END_ROD, 10, 0.35, 0.05);
            }

            // ── #110: a barely worn weapon cuts 20% deeper ─────────
            if (atkMask.has(110) && !isProjectile && weapon.isDamageableItem()
                    && weapon.getDamageValue() <= weapon.getMaxDamage() * 0.1) {
                // "Barely worn" is 10% durability used or less. Example: max 1561 allows up to
                // 156.1.
                event.setAmount(event.getAmount() * 1.2f);
            }

            // ── #117: bow/arrow shots deal +2
            //    with a 35% chance to get an arrow back ─────────────────────────
            if (atkMask.has(117) && isProjectile
                    && (weapon.getItem() instanceof net.minecraft.world.item.BowItem
                        || event.getSource().getDirectEntity() instanceof AbstractArrow)) {
                event.setAmount(event.getAmount() + 2.0f);
                // 35 of 100 rolls give an arrow. A full inventory cannot take it.
                if (attacker instanceof Player pl117 && attacker.getRandom().nextInt(100) < 35) {
                    pl117.getInventory().add(new ItemStack(Items.ARROW, 1));
                }
            }

            // ── #120: melee hits weaken and slow the foe ─
            if (atkMask.has(120) && !isProjectile) {
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0));
            }
            // ── #121: bare hand + sprint — +4 raw and at least
            //    one heart of absorption ─────────────────────────────────
            if (atkMask.has(121) && !isProjectile && weapon.isEmpty() && attacker.isSprinting()) {
                // Absorption is raised to 2 only if it is lower.
                event.setAmount(event.getAmount() + 4.0f);
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #130: a foe that is burning AND slowed or frozen
            //    takes +40% from melee ──────
            if (atkMask.has(130) && !isProjectile
                    && victim.isOnFire()
                    && (victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || victim.getTicksFrozen() > 0)) {
                // Freezing counts from any positive frozen-tick count.
                event.setAmount(event.getAmount() * 1.4f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 12, 0.35, 0.05);
            }

            // ── #138: melee hits from 3+ blocks deal +30%
            if (atkMask.has(138) && !isProjectile && attacker.distanceTo(victim) >= 3.0f) {
                // Measured between entity positions, so 3 blocks centre to centre.
                event.setAmount(event.getAmount() * 1.3f); // far strikes land heavier
            }

            // ── #139: melee hits in darkness (light 7 or less) bring Darkness on the foe
            //    and Speed for you
            if (atkMask.has(139) && !isProjectile
                    && attacker.level().getMaxLocalRawBrightness(attacker.blockPosition()) <= 7) {
                // Light 7 or less at the attacker's block.
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
            }

            // ── #140: a crossbow shot from 2.5+ blocks above the foe deals +35% ─
            if (atkMask.has(140) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem
                    && attacker.getY() - victim.getY() >= 2.5) {
                // The shooter must be at least 2.5 blocks higher at impact.
                event.setAmount(event.getAmount() * 1.35f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 1));
            }

            // ── #141: bare-hand melee deals +6 and slows the foe ───
            if (atkMask.has(141) && !isProjectile && weapon.isEmpty()) {
                event.setAmount(event.getAmount() + 6.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
            }

            // ── #143: melee against a poisoned, withering or weakened
            //    foe — +25% and you heal a heart ────────
            if (atkMask.has(143) && !isProjectile
                    && (victim.hasEffect(MobEffects.POISON) || victim.hasEffect(MobEffects.WITHER)
                        || victim.hasEffect(MobEffects.WEAKNESS))) {
                event.setAmount(event.getAmount() * 1.25f);
                attacker.heal(2.0f);
            }

            // ── #147: +25% melee while touching a wall ─
            if (atkMask.has(147) && !isProjectile
                    && UniversalEnchantmentHandler.isTouchingHorizontalWall(attacker)) {
                // Wall contact is decided by the shared helper for the attacker's current
                // position.
                event.setAmount(event.getAmount() * 1.25f);
            }

            // ── #148: crossbow shots within 7 blocks — +35% and at least
            //    one heart of absorption ──────────────────────────────────────────────
            if (atkMask.has(148) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem
                    && attacker.distanceTo(victim) <= 7.0f) {
                // 7 blocks or closer at impact.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 2.0f));
            }

            // ── #150: melee hits wither the foe and
            //    everything around it ──────────────────────────────────
            if (atkMask.has(150) && !isProjectile && victim.level() instanceof ServerLevel sl150) {
                EnchantmentParticleFX.shockwaveRing(sl150, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                        ParticleTypes.SOUL_FIRE_FLAME, 3.2, 18, 0.04);
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
                // The victim is included in the loop but skips the extra 5 damage.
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
                // As with #67, the Glowing from this shot applies only after the check.
                if (victim.hasEffect(MobEffects.GLOWING)) {
                    event.setAmount(event.getAmount() * 1.35f);
                }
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
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1));
                // stop horizontal and upward motion
                victim.setDeltaMovement(0.0, Math.min(0.0, victim.getDeltaMovement().y), 0.0);
                victim.hurtMarked = true;
            }

            // ── #155: axe melee deals +35% and repairs the axe a little ─
            if (atkMask.has(155) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem) {
                event.setAmount(event.getAmount() * 1.35f);
                if (weapon.isDamageableItem() && weapon.getDamageValue() > 0) {
                    // Repairs 2 durability per hit, never below 0.
                    weapon.setDamageValue(Math.max(0, weapon.getDamageValue() - 2));
                }
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.ELECTRIC_SPARK, 12, 0.35, 0.05);
            }

            // ── #157: a falling melee strike deals +45% ────────────────
            if (atkMask.has(157) && !isProjectile && attacker.fallDistance > 0.25f) {
                event.setAmount(event.getAmount() * 1.45f);
                if (victim.level() instanceof ServerLevel sl157) {
                    EnchantmentParticleFX.shockwaveRing(sl157, victim.getX(), victim.getY() + 0.2, victim.getZ(),
                            ParticleTypes.GUST_EMITTER_SMALL, 3.0, 6, 0.04);
                }
            }

            // ── #160: melee while burning deals +35% ──
            if (atkMask.has(160) && !isProjectile && attacker.isOnFire()) {
                // The attacker itself must be burning.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(1.0f); // the flame feeds you
            }

            // ── #162: an axe blow after a shield
            //    block carries +45% ─
            if (atkMask.has(162) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && now < atkSt.shieldAxeRiposteUntil) {
                // Spent only when the axe melee condition is met. A hit with another item leaves
                // the window open.
                atkSt.shieldAxeRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.45f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 3));
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CRIT, 14, 0.35, 0.07);
            }

            // ── #164: a projectile from 14+ blocks lands +40% harder ─
            if (atkMask.has(164) && isProjectile && attacker.distanceTo(victim) >= 14f) {
                // 14 blocks at impact, measured centre to centre.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #165: against foes at 40% health or less
            //    your blows land +35% and you gain Haste ─────────────
            if (atkMask.has(165) && victim.getHealth() <= victim.getMaxHealth() * 0.4f) {
                // Health is read before this hit lands.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 1, true, false));
            }

            // ── #167: trident hits set nearby foes
            //    on fire and burn them for 6 ─────
            if (atkMask.has(167) && (weapon.is(Items.TRIDENT)
                    || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel sl167) {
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
                if (attacker instanceof Player pl168) pl168.getFoodData().eat(1, 0.2f);
                attacker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            }

            // ── #170: a falling melee strike (or a 35% chance) arcs lightning to up to
            //    four nearby foes and grants Haste ────────────────────────────────────
            if (atkMask.has(170) && !isProjectile
                    && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)
                    && victim.level() instanceof ServerLevel sl170) {
                attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 70, 1, true, false));
                int arcs = 0;
                // The box is grown 4.8 blocks around the victim.
                for (Mob m : sl170.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(4.8))) {
                    // The victim is not excluded, so it can use up one of the four arcs.
                    if (!isFriendlySummon(m, attacker) && arcs < 4) {
                        arcs++;
                        safeHurt(m, attacker.damageSources().lightningBolt(), 7.0f);
                        EnchantmentParticleFX.burstOnEntity(m, ParticleTypes.ELECTRIC_SPARK, 10, 0.3, 0.05);
                    }
                }
            }

            // ── #171: projectiles deal +45% and the foe glows ─
            if (atkMask.has(171) && isProjectile) {
                event.setAmount(event.getAmount() * 1.45f);
                victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
            }

            // ── #172: melee deals +65% and heals against undead, +35% otherwise ─
            if (atkMask.has(172) && !isProjectile) {
                // Undead get 1.65 and a heal; all others get 1.35, never both.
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
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #175: at night +35% and you heal ─
            if (atkMask.has(175) && attacker.level().isNight()) {
                // Night as the level reports it; the dimension decides whether it ever is.
                event.setAmount(event.getAmount() * 1.35f);
                // The heal uses the amount after the ×1.35. Example: 10 → 13.5 heals 2.7, never
                // more than 8.
                attacker.heal(Math.min(8.0f, event.getAmount() * 0.20f));
            }

            // ── #176: melee during the riposte window hits harder — +45% ─
            if (atkMask.has(176) && !isProjectile && now < atkSt.mirageRiposteUntil) {
                atkSt.mirageRiposteUntil = 0;
                event.setAmount(event.getAmount() * 1.45f);
                EnchantmentParticleFX.burstOnEntity(victim, ParticleTypes.CLOUD, 12, 0.35, 0.05);
            }

            // ── #177: axe blows hurt and launch nearby foes ─
            if (atkMask.has(177) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl177) {
                EnchantmentParticleFX.shockwaveRing(sl177, victim.getX(), victim.getY() + 0.1, victim.getZ(),
                        EnchantmentParticleFX.EARTH_OCHRE, 3.6, 18, 0.05);
                // The victim is launched but not hurt again.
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
                atkSt.thousandCutCounter++;
                if (atkSt.thousandCutCounter >= 4) {
                    atkSt.thousandCutCounter = 0;
                    attacker.heal(3.0f); // the flow feeds you
                    // The cleave takes 65% of the running amount and is centred on the attacker.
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
                // Any one of the three effects is enough.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(1.0f);
            }

            // ── #184: hoe melee grants at least 3 hearts of absorption ─
            if (atkMask.has(184) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem) {
                // Sets absorption to at least 6, never lowers it.
                attacker.setAbsorptionAmount(Math.max(attacker.getAbsorptionAmount(), 6.0f));
            }

            // ── #185: while riding — +45% and visual lightning ─
            if (atkMask.has(185) && attacker.isPassenger() && victim.level() instanceof ServerLevel sl185) {
                // Riding anything counts, and projectiles included.
                event.setAmount(event.getAmount() * 1.45f);
                spawnVisualLightning(sl185, victim.position());
            }

            // ── #187: bare-hand melee deals +9, weakens the foe
            //    and grants Resistance ────────────────────
            if (atkMask.has(187) && !isProjectile && weapon.isEmpty()) {
                // A flat +9, scaled by later multipliers.
                event.setAmount(event.getAmount() + 9.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
                attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 1, true, false));
            }

            // ── #188: +25% every strike ─
            if (atkMask.has(188)) {
                event.setAmount(event.getAmount() * 1.25f);
            }

            // ── #189: axe blows deal +45%
            //    and hurt foes near the target ──────
            if (atkMask.has(189) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl189) {
                // Split from #177 and #200: this one adds to the amount, #177 does not.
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
                event.setAmount(event.getAmount() * 1.45f);
            }

            // ── #194: invisible or sneaking melee deals double ──
            if (atkMask.has(194) && !isProjectile
                    && (attacker.hasEffect(MobEffects.INVISIBILITY) || attacker.isShiftKeyDown())) {
                // Invisible or sneaking, either suffices; doubles the running amount.
                event.setAmount(event.getAmount() * 2.0f);
            }

            // ── #195: trident hits deal +40%, heal you
            //    and call visual lightning ──────────
            if (atkMask.has(195) && (weapon.is(Items.TRIDENT)
                    || event.getSource().getDirectEntity() instanceof ThrownTrident)
                    && victim.level() instanceof ServerLevel sl195) {
                // Held or thrown trident.
                event.setAmount(event.getAmount() * 1.40f);
                attacker.heal(3.0f);
                spawnVisualLightning(sl195, victim.position());
            }

            // ── #196: melee at food level 14 or more strikes 35% harder ─────────────
            if (atkMask.has(196) && !isProjectile
                    && attacker instanceof Player ap196
                    && ap196.getFoodData().getFoodLevel() >= 14) {
                event.setAmount(event.getAmount() * 1.35f);
            }

            // ── #197: crossbow shots hit 40% harder ──
            if (atkMask.has(197) && isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #198: +60% and you heal 18% of the boosted blow, at most 8 ──────────────
            if (atkMask.has(198)) {
                float whipDamage = event.getAmount() * 1.60f;
                event.setAmount(whipDamage);
                // Example: 10 becomes 16 and heals min(8, 2.88) = 2.88.
                attacker.heal(Math.min(8.0f, whipDamage * 0.18f));
            }

            // ── #200: axe blows deal +50% and set
            //    nearby foes on fire ────────────────────
            if (atkMask.has(200) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.AxeItem
                    && victim.level() instanceof ServerLevel sl200) {
                // The victim burns but only other mobs take 8.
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
                // Half of the already boosted amount. Example: 10 → 15.5 gives each swept mob
                // 7.75.
                float reapDmg = event.getAmount() * 0.5f;
                // The box is centred on the attacker, so mobs near the attacker but far from the
                // victim are swept too.
                for (Mob m : sl202.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(4.0))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().magic(), reapDmg);
                    }
                }
                // non-player foes under 150 max health left at a quarter or less are finished off
                if (!(victim instanceof Player) && victim.getMaxHealth() < 150f
                        && victim.getHealth() - event.getAmount() <= victim.getMaxHealth() * 0.25f) {
                    // As with #49, the amount is pushed past remaining health. Example: max 100,
                    // health 30, boosted amount 6 gives 30 − 6 = 24 ≤ 25, so the amount becomes
                    // 40.
                    event.setAmount(victim.getHealth() + 10.0f);
                }
            }

            // ── #204: +55% for bow shots or arrows ─
            if (atkMask.has(204) && isProjectile
                    && (weapon.getItem() instanceof net.minecraft.world.item.BowItem
                        || event.getSource().getDirectEntity() instanceof AbstractArrow)) {
                event.setAmount(event.getAmount() * 1.55f);
            }

            // ── #205: the hit during the retaliation window deals +80% ──────
            if (atkMask.has(205) && now < atkSt.aegisRetaliationUntil) {
                // Cleared on use, so only the first hit inside the window gets the +80%.
                atkSt.aegisRetaliationUntil = 0;
                event.setAmount(event.getAmount() * 1.80f);
            }

            // ── #206: +40% ─
            if (atkMask.has(206)) {
                // Unconditional +40%.
                event.setAmount(event.getAmount() * 1.40f);
            }

            // ── #207: +50% against poisoned or withering foes ─
            if (atkMask.has(207) && (victim.hasEffect(MobEffects.POISON) || victim.hasEffect(MobEffects.WITHER))) {
                event.setAmount(event.getAmount() * 1.5f);
            }

            // ── #210: sprinting melee deals +1.5 and grants Speed ───────────────────
            if (atkMask.has(210) && !isProjectile && attacker.isSprinting()) {
                // The flat bonus is small and lands after most multipliers.
                event.setAmount(event.getAmount() + 1.5f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 25, 0, true, false));
            }

            // ── #211: a falling melee hit deals 2 to foes near the target ─────────
            if (atkMask.has(211) && !isProjectile && attacker.fallDistance > 0.2f) {
                // Only other mobs take the 2; the victim is not hit twice.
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
                // xxa is the strafe input; magnitude above 0.25 counts in either direction.
                event.setAmount(event.getAmount() * 1.20f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #215: a falling melee hit deals +2 and halves the fall distance ───
            if (atkMask.has(215) && !isProjectile && attacker.fallDistance > 0.2f) {
                event.setAmount(event.getAmount() + 2.0f);
                // Halving fall distance also lowers the fall damage of that drop.
                attacker.fallDistance *= 0.5f;
            }

            // ── #216: sneaking on the ground — +2.5 and knockback ─
            if (atkMask.has(216) && !isProjectile && attacker.isShiftKeyDown() && attacker.onGround()) {
                // Requires both sneaking and standing on the ground.
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb216 = victim.position().subtract(attacker.position());
                if (kb216.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb216.normalize().scale(0.55).add(0, 0.18, 0));
                }
            }

            // ── #217: every 3rd melee hit deals +3 and grants Resistance ─
            if (atkMask.has(217) && !isProjectile) {
                // Persistent-data counters default to 0 when absent. Example: hits 1, 2 and 3
                // store 1, 2 and then reset to 0 with the bonus.
                int c217 = attacker.getPersistentData().getInt("slb_c217_cnt") + 1;
                if (c217 >= 3) { c217 = 0; event.setAmount(event.getAmount() + 3.0f);
                    attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 0, true, false)); }
                attacker.getPersistentData().putInt("slb_c217_cnt", c217);
            }

            // ── #218: melee against a weakened foe deals +1.5 and restores food ───────────────
            if (atkMask.has(218) && !isProjectile && victim.hasEffect(MobEffects.WEAKNESS)) {
                event.setAmount(event.getAmount() + 1.5f);
                if (attacker instanceof Player pl218) pl218.getFoodData().eat(1, 0.2f);
            }

            // ── #219: melee in bright light (12+) deals +2 ─
            if (atkMask.has(219) && !isProjectile
                    && attacker.level().getMaxLocalRawBrightness(attacker.blockPosition()) >= 12) {
                // Brightness 12 or more at the attacker's block.
                event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #225: shovel melee deals +2 and slows the foe ────
            if (atkMask.has(225) && !isProjectile && weapon.getItem() instanceof net.minecraft.world.item.ShovelItem) {
                event.setAmount(event.getAmount() + 2.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #237: hoe melee deals +2.5 and knocks the foe back ─
            if (atkMask.has(237) && !isProjectile
                    && weapon.getItem() instanceof net.minecraft.world.item.HoeItem) {
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb237 = victim.position().subtract(attacker.position());
                if (kb237.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb237.normalize().scale(0.45).add(0, 0.15, 0));
                }
            }

            // ── #245: projectiles fired while sneaking on the ground deal +20% ─
            if (atkMask.has(245) && isProjectile && attacker.isShiftKeyDown() && attacker.onGround()) {
                // Sneaking and on the ground at impact time.
                event.setAmount(event.getAmount() * 1.20f);
            }

            // ── #254: +3 while in water ─
            if (atkMask.has(254) && attacker.isInWater()) {
                // Water only; rain does not count here, unlike #174 and #259.
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #259: melee in water or rain heals half a heart, at most once per 40 ticks ─
            if (atkMask.has(259) && !isProjectile && attacker.isInWaterOrRain()
                    && now >= attacker.getPersistentData().getLong("slb_c259_cd")) {
                // Cooldown is 40 ticks; the heal is 1.
                attacker.getPersistentData().putLong("slb_c259_cd", now + 40L);
                attacker.heal(1.0f);
            }

            // ── #269: melee while riding deals +2.5 ───────
            if (atkMask.has(269) && !isProjectile && attacker.isPassenger()) {
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #270: bare-hand melee deals +1.5 and grants Speed ─
            if (atkMask.has(270) && !isProjectile && weapon.isEmpty()) {
                event.setAmount(event.getAmount() + 1.5f);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }

            // ── #271: bare-hand melee while sprinting or airborne — +2.5 and knockback ─
            if (atkMask.has(271) && !isProjectile && weapon.isEmpty() && (attacker.isSprinting() || !attacker.onGround())) {
                // Sprinting or airborne, bare-handed.
                event.setAmount(event.getAmount() + 2.5f);
                Vec3 kb271 = victim.position().subtract(attacker.position());
                if (kb271.lengthSqr() > 0.01) {
                    victim.setDeltaMovement(kb271.normalize().scale(0.55).add(0, 0.2, 0));
                }
            }

            // ── #273: every 4th melee hit heals a heart
            //    and clears Mining Fatigue ─────────────
            if (atkMask.has(273) && !isProjectile) {
                int c273 = attacker.getPersistentData().getInt("slb_c273_cnt") + 1;
                // Every 4th melee hit heals and clears Mining Fatigue, then the count restarts
                // from 0.
                if (c273 >= 4) { c273 = 0; attacker.heal(2.0f); attacker.removeEffect(MobEffects.DIG_SLOWDOWN); }
                attacker.getPersistentData().putInt("slb_c273_cnt", c273);
            }

            // ── #274: melee at food level 16 or more deals +2 and adds a little saturation ─
            if (atkMask.has(274) && !isProjectile && attacker instanceof Player pl274 && pl274.getFoodData().getFoodLevel() >= 16) {
                // Food 16 or more; also adds 0.1 saturation.
                event.setAmount(event.getAmount() + 2.0f);
                pl274.getFoodData().eat(0, 0.1f);
            }

            // ── #276: a charged bare-hand counter-punch deals +2 ─
            if (atkMask.has(276) && !isProjectile && weapon.isEmpty()
                    && now < attacker.getPersistentData().getLong("slb_c276_charge")) {
                // Removing the key closes the window, so one charge pays out once.
                attacker.getPersistentData().remove("slb_c276_charge");
                event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #277: bare-hand melee deals +3; every 3rd hit heals
            //    half a heart ───────────
            if (atkMask.has(277) && !isProjectile && weapon.isEmpty()) {
                event.setAmount(event.getAmount() + 3.0f);
                int c277 = attacker.getPersistentData().getInt("slb_c277_cnt") + 1;
                // Every 3rd bare-hand hit heals half a heart; the flat +3 applies on every hit.
                if (c277 >= 3) { c277 = 0; attacker.heal(1.0f); }
                attacker.getPersistentData().putInt("slb_c277_cnt", c277);
            }

            // ── #278: sprinting melee deals +2.5 and slows the foe ───
            if (atkMask.has(278) && !isProjectile && attacker.isSprinting()) {
                event.setAmount(event.getAmount() + 2.5f);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #279: melee at 40% health or less deals +2.5 and heals, at most once per 50 ticks ─
            if (atkMask.has(279) && !isProjectile && attacker.getHealth() <= attacker.getMaxHealth() * 0.4f) {
                event.setAmount(event.getAmount() + 2.5f);
                // The +2.5 applies every time; only the heal waits 50 ticks.
                if (now >= attacker.getPersistentData().getLong("slb_c279_cd")) {
                    attacker.getPersistentData().putLong("slb_c279_cd", now + 50L); attacker.heal(1.0f);
                }
            }

            // ── #283: +2 when the main-hand or off-hand item is
            //    worn to 65% or more ────────────
            if (atkMask.has(283) && !isProjectile) {
                ItemStack oh283 = attacker.getOffhandItem();
                // Either hand counts. Example: max 250 needs damage 162.5 or more.
                if ((weapon.isDamageableItem() && weapon.getDamageValue() >= weapon.getMaxDamage() * 0.65f)
                        || (oh283.isDamageableItem() && oh283.getDamageValue() >= oh283.getMaxDamage() * 0.65f)) {
                    event.setAmount(event.getAmount() + 2.0f);
                }
            }

            // ── #284: a melee riposte deals +2.5 ──
            if (atkMask.has(284) && !isProjectile && now < attacker.getPersistentData().getLong("slb_c284_riposte")) {
                // Cleared on use. A riposte pays out only once per arming.
                attacker.getPersistentData().remove("slb_c284_riposte");
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #287: a melee riposte deals +3.0 ──────────
            if (atkMask.has(287) && !isProjectile && now < attacker.getPersistentData().getLong("slb_c287_riposte")) {
                // Cleared on use, like #284.
                attacker.getPersistentData().remove("slb_c287_riposte");
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #289: melee against a weakened or slowed foe deals +2.5 ──
            if (atkMask.has(289) && !isProjectile && (victim.hasEffect(MobEffects.WEAKNESS) || victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))) {
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #291: melee deals +1 and sets the foe on fire ──────────────
            if (atkMask.has(291) && !isProjectile) {
                event.setAmount(event.getAmount() + 1.0f);
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 60));
            }

            // ── #292: melee against a poisoned foe deals +2.0 and slows it ─
            if (atkMask.has(292) && !isProjectile && victim.hasEffect(MobEffects.POISON)) {
                event.setAmount(event.getAmount() + 2.0f); victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #293: melee deals +1.5 and makes the foe glow ─
            if (atkMask.has(293) && !isProjectile) {
                event.setAmount(event.getAmount() + 1.5f); victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0));
            }

            // ── #294: melee weakens the foe; hitting a wounded foe grants Speed ──
            if (atkMask.has(294) && !isProjectile) {
                // Any damage below max health counts as wounded.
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
                // The check runs before this hit adds its own poison, so the bonus needs poison
                // from before.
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
                event.setAmount(event.getAmount() + 2.5f);
            }

            // ── #299: with 2+ foes within 4 blocks, melee deals +2.0 ─
            if (atkMask.has(299) && !isProjectile && victim.level() instanceof ServerLevel sl299A) {
                // Centred on the attacker; the victim counts.
                int near299 = sl299A.getEntitiesOfClass(Mob.class, attacker.getBoundingBox().inflate(4.0),
                        m -> m.isAlive() && !isFriendlySummon(m, attacker)).size();
                if (near299 >= 2) event.setAmount(event.getAmount() + 2.0f);
            }

            // ── #300: melee deals +3.0 and slows the foe ────
            if (atkMask.has(300) && !isProjectile) {
                event.setAmount(event.getAmount() + 3.0f); victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }

            // ── #309: melee deals +3.0 ──────
            if (atkMask.has(309) && !isProjectile) {
                // Flat +3, scaled only by #209 below.
                event.setAmount(event.getAmount() + 3.0f);
            }

            // ── #209: a falling melee strike (or a 35% chance) deals +35%, heals you and hurts nearby foes ──
            if (atkMask.has(209) && !isProjectile && (attacker.fallDistance > 0.1f || attacker.getRandom().nextInt(100) < 35)
                    && victim.level() instanceof ServerLevel sl209) {
                // Last in the chain, so this ×1.35 scales every flat bonus added above.
                event.setAmount(event.getAmount() * 1.35f);
                attacker.heal(3.0f);
                EnchantmentParticleFX.shockwaveRing(sl209, victim.getX(), victim.getY() + 0.3, victim.getZ(),
                        ParticleTypes.END_ROD, 3.6, 18, 0.04);
                for (Mob m : sl209.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(3.8))) {
                    if (m != victim && !isFriendlySummon(m, attacker)) {
                        safeHurt(m, attacker.damageSources().magic(), 5.0f);
                    }
                }
            }

        } catch (Throwable t) {
            // Any exception or error from any combo lands here. Changes already made to the event
            // and to entities stay, and the remaining combos for this hit are skipped.
            guard("onLivingHurt", t);
        }
    }
}
