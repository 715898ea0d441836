package dalleto.enchantments;

import dalleto.procedures.TestProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

        /**
         * Entity join event: buffs commanded summons and applies projectile combos
         * to ender pearls, fishing hooks, tridents and arrows fired by a shooter with
         * active combos.
         */
        @SubscribeEvent
        public static void onEntityJoin(EntityJoinLevelEvent event) {
                // All combo logic runs on the server only, so effects and tags are applied once,
                // not again on the client.
                if (event.getLevel().isClientSide())
                        return;
                // Any Throwable from a combo is handed to guard rather than escaping the join
                // event.
                try {
                        // ---- 83: buff vindicators, pillagers and wither skeletons spawning near the player
                        // ----
                        if (event.getEntity() instanceof net.minecraft.world.entity.Mob mob) {
                                if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel sl) {
                                        // Only the single nearest player within 6 blocks is
                                        // checked. If that player lacks combo 83, no buff is
                                        // given, even when another player nearby has it.
                                        net.minecraft.world.entity.player.Player nearestCommander = sl.getNearestPlayer(
                                                        mob, 6.0);
                                        if (nearestCommander != null
                                                        && EnchantmentComboRegistry.hasCombo(nearestCommander, 83)) {
                                                if (mob.getType() == net.minecraft.world.entity.EntityType.VINDICATOR
                                                                || mob.getType() == net.minecraft.world.entity.EntityType.PILLAGER
                                                                || mob.getType() == net.minecraft.world.entity.EntityType.WITHER_SKELETON) {
                                                        // Buffs apply only while tickCount is still 0, so an
                                                        // entity that has already ticked is never buffed
                                                        // again.
                                                        if (mob.tickCount == 0) {
                                                                // Both keys store the same commander UUID.
                                                                mob.getPersistentData().putUUID("slb_combo9_emperor",
                                                                                nearestCommander.getUUID());
                                                                mob.getPersistentData().putUUID("slb_summon_owner",
                                                                                nearestCommander.getUUID());
                                                                // 1600 ticks is 80 seconds. Amplifier 1 is level II.
                                                                // The flags mark the effect ambient and hide its
                                                                // particles.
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

                        // The summon buff runs before this check on purpose. Non-projectile
                        // entities return here only after it.
                        if (!(event.getEntity() instanceof Projectile proj))
                                return;
                        // Projectiles with no owner, or an owner that is not a LivingEntity, get
                        // no combo effects.
                        if (!(proj.getOwner() instanceof LivingEntity shooter))
                                return;

                        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(shooter);
                        // Returning early on an empty mask means stateOf is never called for
                        // shooters with no active combos.
                        if (mask.isEmpty())
                                return;
                        PlayerComboState st = stateOf(shooter);
                        // Game time is in ticks. It is compared against the tick stamps kept in
                        // PlayerComboState.
                        long now = event.getLevel().getGameTime();

                        if (proj instanceof ThrownEnderpearl
                                        && mask.has(144)) {
                                // 144: speed and absorption when throwing an ender pearl
                                shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 1, true,
                                                false));
                                // Math.max only raises absorption to 4 (two hearts) and never
                                // lowers a larger existing amount.
                                shooter.setAbsorptionAmount(Math.max(shooter.getAbsorptionAmount(), 4.0F));
                        }
                        if (proj instanceof FishingHook
                                        && mask.has(146)
                                        && event.getLevel() instanceof ServerLevel sl146) {
                                // 146: casting the hook shocks nearby non-friendly mobs
                                shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true,
                                                false));
                                // The 3-block area is centred on the shooter, not on the hook.
                                for (net.minecraft.world.entity.Mob m : sl146.getEntitiesOfClass(
                                                net.minecraft.world.entity.Mob.class,
                                                shooter.getBoundingBox().inflate(3.0))) {
                                        // Friendly summons of the shooter are left out of the
                                        // shock.
                                        if (!isFriendlySummon(m, shooter)) {
                                                safeHurt(m, shooter.damageSources().lightningBolt(), 4.0F);
                                                EnchantmentParticleFX.burstOnEntity(m,
                                                                net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                                                                8, 0.25, 0.04);
                                        }
                                }
                        }
                        // 93 and 195 stack by multiplying: with both, the trident leaves at 1.3 ×
                        // 1.4 = 1.82× its launch speed.
                        if (proj instanceof ThrownTrident tri) {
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
                                        arrow.setDeltaMovement(arrow.getDeltaMovement().scale(1.35));
                                        arrow.getPersistentData().putBoolean("slb_c26_shock", true);
                                }
                                // 35: shooting steeply downward launches the shooter upward
                                if (mask.has(35)) {
                                        // Pitch is positive when looking down, so above 55° means
                                        // aiming steeply toward the ground.
                                        if (shooter.getXRot() > 55f) {
                                                Vec3 dm = shooter.getDeltaMovement();
                                                // Math.max keeps a stronger upward speed the shooter
                                                // already has. hurtMarked makes the new motion reach
                                                // the client, and fallDistance is reset so the
                                                // launch does not add to fall damage.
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
                                        Vec3 lk = shooter.getLookAngle().normalize();
                                        for (Mob m : slScat.getEntitiesOfClass(Mob.class,
                                                        shooter.getBoundingBox().inflate(5.0))) {
                                                Vec3 toM = m.position().subtract(shooter.position());
                                                // Box inflate(5.0) selects candidates by box, so the
                                                // length check trims them to a 5-block sphere. A dot
                                                // above 0.35 keeps mobs within about 69.5° of the
                                                // look direction. A mob standing exactly on the
                                                // shooter gives a zero vector, whose dot is 0, so it
                                                // is skipped.
                                                if (toM.length() < 5 && toM.normalize().dot(lk) > 0.35
                                                                && !isFriendlySummon(m, shooter)) {
                                                        // The push points away from the shooter at 1.25 and
                                                        // adds 0.32 upward. hurtMarked sends the new motion
                                                        // to clients.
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
                                        arrow.setNoGravity(true);
                                        if (event.getLevel() instanceof ServerLevel sla) {
                                                // Gravity returns 16 ticks (0.8 s at 20 ticks per
                                                // second) after the join. The isAlive check avoids
                                                // touching an arrow that has already been removed.
                                                TestProcedure.schedule(sla, TestProcedure.currentTick(sla) + 16,
                                                                () -> {
                                                                        if (arrow.isAlive())
                                                                                arrow.setNoGravity(false);
                                                                });
                                        }
                                }
                                if (mask.has(68)) {
                                        // The key does not follow the combo number. It is kept as
                                        // written because persistent data is looked up by its
                                        // exact string.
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
                                        arrow.getPersistentData().putBoolean("slb_combo22_apocalypse", true);
                                }
                                if (mask.has(95))
                                        arrow.getPersistentData().putBoolean("slb_c95_dragon", true);
                                // 102: only while gliding
                                if (mask.has(102) && shooter.isFallFlying())
                                        arrow.getPersistentData().putBoolean("slb_c102_valkyrie", true);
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
                                        arrow.getPersistentData().putBoolean("slb_c244", true);
                                        // Halving, rather than clearing, still leaves part of the
                                        // fall to count.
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
                                if (mask.has(306)) {
                                        arrow.getPersistentData().putBoolean("slb_c306", true);
                                }
                        }
                } catch (Throwable t) {
                        // The label names the handler that failed.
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
                        // Charge counts draw ticks. 18 is about 90% of a full 20-tick bow draw.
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
                        if (p.level().isClientSide())
                                return;
                        // Creative players are skipped, since their rockets are not consumed.
                        if (p.getAbilities().instabuild)
                                return;
                        if (p.isFallFlying() && event.getItemStack().is(net.minecraft.world.item.Items.FIREWORK_ROCKET)
                                        && EnchantmentComboRegistry.hasCombo(p, 102)) {
                                // nextBoolean gives the 50% chance. If the inventory is full, the
                                // rocket is not added and nothing is dropped.
                                if (p.getRandom().nextBoolean())
                                        p.getInventory().add(new net.minecraft.world.item.ItemStack(
                                                        net.minecraft.world.item.Items.FIREWORK_ROCKET, 1));
                        }
                } catch (Throwable t) {
                        guard("onRightClickItem", t);
                }
        }

}
