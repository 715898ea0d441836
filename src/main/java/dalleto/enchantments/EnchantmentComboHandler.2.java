package dalleto.enchantments;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Handles passive and edge-triggered combo effects for players and for mobs carrying enchanted
 * gear.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

    /**
     * Holds per-entity combo state keyed by UUID, for both players and mobs. Mobs are removed when
     * they lose enchanted gear, and the whole map is cleared when it grows past 256.
     */
    private static final Map<UUID, PlayerComboState> STATES = new ConcurrentHashMap<>();

    /**
     * Runs one entity's combo effects for this tick. Effects that query or change the world need a
     * server level (`sl`), while self-buffs run regardless. The order of the blocks matters only
     * through the shared `state` fields, which are read during the tick and snapshotted at the
     * end.
     */
    private static void handleServerComboTick(LivingEntity entity) {
        // Ne sont traités que les joueurs et les entités portant au moins un équipement enchanté ;
        // l'état d'un mob sans équipement enchanté est retiré pour ne pas accumuler d'UUID.
        if (!(entity instanceof Player)) {
            // Mobs only get past this point on ticks divisible by 10. Every `tickCount % N` gate
            // below therefore fires for mobs only on common multiples. For example, `% 25` fires
            // every 50 ticks, `% 15` every 30, and `% 20` or `% 40` as written. Edge checks such
            // as `wasOnGround`, `prevY` and `hurtTime == 9` compare mob states taken 10 ticks
            // apart, so a mob can miss them entirely.
            if (entity.tickCount % 10 != 0) return;   // échantillonne les mobs un tick sur 10
            if (!UniversalEnchantmentHandler.hasAnyEnchantedEquipment(entity)) {
                STATES.remove(entity.getUUID());
                return;
            }
        } else if ((entity.tickCount & 511) == 0 && STATES.size() > 256) {
            STATES.clear();
        }
        EnchantmentComboRegistry.ComboMask mask = EnchantmentComboRegistry.getActiveMask(entity);
        PlayerComboState state = stateOf(entity);
        long now = entity.level().getGameTime();

        // Annonce côté serveur de la première combo nouvellement active
        if (entity instanceof ServerPlayer sp) {
            // `newlyOn` holds the bits set now but not last tick. Only the first match in `COMBOS`
            // order gets a banner, and the rest are not queued because `prevServerMask` is
            // overwritten below.
            EnchantmentComboRegistry.ComboMask newlyOn = mask.andNot(state.prevServerMask);
            // This skips the first second after the player entity appears, so combos active on
            // join are recorded silently.
            if (!newlyOn.isEmpty() && sp.tickCount > 20) {
                for (EnchantmentComboRegistry.ComboDef c : EnchantmentComboRegistry.COMBOS) {
                    if (newlyOn.has(c.index())) {
                        MutableComponent banner = Component.translatable("tooltip.deep_lucky_block.combo_activated")
                            .withStyle(ChatFormatting.GOLD)
                            .append(c.translatedName())
                            .append(" ")
                            .append(c.tier().badge());
                        // `true` sends the banner to the action bar, not to chat.
                        sp.displayClientMessage(banner, true);
                        // The halo below runs on every activation, but the sound plays only when
                        // this call returns true.
                        if (marquerComboDecouvert(sp, c.index())) {
                            sp.serverLevel().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                                c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.AMETHYST_BLOCK_CHIME,
                                SoundSource.PLAYERS,
                                c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? 0.65F : 0.95F, 1.35F);
                        }
                        // Ultra-rare combos get a denser halo, 20 against 12.
                        EnchantmentParticleFX.crownHalo(sp, dustOf(c.rgb(), 1.15f), c.tier() == EnchantmentComboRegistry.ComboTier.ULTRA_RARE ? 20 : 12);
                        break;   // une bannière à la fois
                    }
                }
            }
            // This is updated before the empty-mask return, so dropping every combo is recorded
            // and re-equipping announces again. Combos that turn on during the first 20 ticks, or
            // in the same tick as another combo, are absorbed here without a banner.
            state.prevServerMask = mask;
        }

        // The movement snapshot is kept current even with no combo active. This stops a combo that
        // turns on later from comparing against stale `prevY` or `prevPos` and firing a false
        // climb, sprint or shift edge. `wasOnGround` and `maxFallDist` are not refreshed on this
        // path, so they keep their values from the last tick that had a combo.
        if (mask.isEmpty()) {
            state.prevY = entity.getY();
            state.prevPos = entity.position();
            state.wasFallFlying = entity.isFallFlying();
            state.wasSprinting = entity.isSprinting();
            state.wasShiftDown = entity.isShiftKeyDown();
            return;
        }
        // `sl` is null off the server. Blocks that scan entities, spawn particles or play sounds
        // check it and skip.
        ServerLevel sl = entity.level() instanceof ServerLevel level ? level : null;

        if (mask.has(1) && entity.isBlocking() && entity.tickCount % 15 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 35, 0, true, false));
        }
        // Attire les orbes d'expérience proches
        if (mask.has(3) && sl != null && entity.tickCount % 10 == 0) {
            // Halves each orb's velocity, then adds a 0.32 pull toward a point 0.5 above the
            // entity's feet. Orbs within the 0.05 squared distance are left alone to avoid
            // normalizing near zero.
            for (ExperienceOrb orb : sl.getEntitiesOfClass(ExperienceOrb.class, entity.getBoundingBox().inflate(7.5))) {
                net.minecraft.world.phys.Vec3 pull = entity.position().add(0, 0.5, 0).subtract(orb.position());
                if (pull.lengthSqr() > 0.05) {
                    orb.setDeltaMovement(orb.getDeltaMovement().scale(0.5).add(pull.normalize().scale(0.32)));
                }
            }
            // Un item ramassable à proximité nourrit légèrement le joueur
            for (net.minecraft.world.entity.item.ItemEntity item : sl.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, entity.getBoundingBox().inflate(2.2))) {
                // Stops at the first item that can be picked up, whether or not this tick is a
                // feeding tick.
                if (!item.hasPickUpDelay() && entity instanceof Player) {
                    if (entity.tickCount % 40 == 0) {
                        ((Player) entity).getFoodData().eat(0, 0.15F);
                    }
                    break;
                }
            }
        }
        // Immobile 60 ticks → régénération
        if (mask.has(4)) {
            // A squared distance under 0.002 allows about 0.045 blocks of drift. Any hurt frame
            // resets the count. For mobs, `stillTicks` grows only once per 10 ticks, so 60 counts
            // take 600 ticks.
            if (state.prevPos != null && entity.position().distanceToSqr(state.prevPos) < 0.002
                    && entity.hurtTime == 0) {
                state.stillTicks++;
                // After 60 still ticks, a 50-tick regeneration is refreshed every 25 ticks and
                // hunger is removed.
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
            net.minecraft.world.item.ItemStack use = entity.getUseItem();
            if (use.get(net.minecraft.core.component.DataComponents.FOOD) != null
                    || use.is(net.minecraft.world.item.Items.POTION)) {
                // `max` keeps a larger absorption already present.
                entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 2.0f));
            }
        }
        // Sous l'eau → Vision Nocturne rafraîchie
        if (mask.has(14) && entity.isUnderWater() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
        }
        // La monture reçoit régénération et vitesse
        if (mask.has(20) && entity.getVehicle() instanceof LivingEntity mount && entity.tickCount % 25 == 0) {
            mount.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            mount.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
            // Particles show only when the mount moves faster than 0.2 blocks per tick
            // horizontally.
            if (sl != null && mount.getDeltaMovement().horizontalDistanceSqr() > 0.04) {
                EnchantmentParticleFX.shockwaveRing(sl, mount.getX(), mount.getY() + 0.05, mount.getZ(),
                    EnchantmentParticleFX.GOLD_DIVINE, 1.4, 8, 0.02);
            }
        }
        if (mask.has(26) && !entity.onGround() && entity.getDeltaMovement().y > 0.32) {
            // Refreshed on every tick of a fast rise, so the window ends 50 ticks after the last
            // such tick.
            state.bounceReadyUntil = now + 50L;   // ~2.5 s
        }
        // Sous l'eau en profondeur (Y < 45) → Force II / Hâte II + souffle
        if (mask.has(27) && entity.isUnderWater() && entity.getY() < 45.0 && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 1, true, false));   // II court
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
            // Adds 18 air every 20 ticks without exceeding the maximum.
            entity.setAirSupply(Math.min(entity.getMaxAirSupply(), entity.getAirSupply() + 18));
        }
        // En altitude (Y >= 110) → vitesse + saut, soin léger
        if (mask.has(28) && entity.getY() >= 110.0 && entity.tickCount % 30 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 1, true, false));
            // This is nested inside the `% 30` gate, so it heals every 90 ticks.
            if (entity.tickCount % 90 == 0) {
                entity.heal(1.0F);
            }
        }

        // Pêche : effets une seule fois par hameçon accroché, téléportation sur l'hameçon en s'accroupissant
        if ((mask.has(32) || mask.has(57) || mask.has(78)) && entity instanceof Player fisher && fisher.fishing != null) {
            FishingHook hook = fisher.fishing;
            // The flag lives on the hook entity, so effects apply once per cast. A new cast spawns
            // a new hook without the flag.
            if (hook.getHookedIn() instanceof LivingEntity hooked && !hook.getPersistentData().getBoolean("slb_hook_proc")) {
                hook.getPersistentData().putBoolean("slb_hook_proc", true);
                if (mask.has(32)) {
                    hooked.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                    fisher.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                }
                if (mask.has(57) && sl != null) {
                    safeHurt(hooked, fisher.damageSources().playerAttack(fisher), 8.0F);
                    EnchantmentParticleFX.burstOnEntity(hooked, ParticleTypes.ELECTRIC_SPARK, 14, 0.3, 0.05);
                    // The knockback is centred on the fisher, not on the hooked entity.
                    for (Mob m : sl.getEntitiesOfClass(Mob.class, fisher.getBoundingBox().inflate(3.5))) {
                        Vec3 push = m.position().subtract(fisher.position());
                        if (push.lengthSqr() > 0.01) {
                            m.setDeltaMovement(push.normalize().scale(0.65).add(0, 0.25, 0));
                            m.hurtMarked = true;
                        }
                    }
                }
            }
            // Triggers on the shift press edge only, and not within 12 ticks of casting.
            // Discarding the hook and clearing `fishing` below stops a repeat next tick.
            if (mask.has(78) && fisher.isShiftKeyDown() && !state.wasShiftDown && hook.tickCount > 12) {
                fisher.teleportTo(hook.getX(), hook.getY() + 0.3, hook.getZ());
                // Clears the fall distance so the jump to the hook deals no fall damage.
                fisher.fallDistance = 0.0f;
                if (sl != null) {
                    EnchantmentParticleFX.burstOnEntity(fisher, ParticleTypes.PORTAL, 18, 0.35, 0.08);
                    sl.playSound(null, fisher.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 1.2F);
                }
                // Removing the hook and clearing `fishing` together leaves no stale reference to
                // it.
                hook.discard();
                fisher.fishing = null;
            }
        }

        // Chute > 2 blocs accroupi près du sol → chute annulée, invisibilité brève + vitesse
        if (mask.has(34) && !entity.onGround() && entity.fallDistance > 2.2f
                && entity.isShiftKeyDown()
                && !entity.level().getBlockState(entity.blockPosition().below(2)).isAir()) {
            // Fires on every tick that the conditions hold while falling crouched over non-air
            // ground two blocks down. Each pass resets the fall and refreshes the 45-tick buffs.
            entity.fallDistance = 0.0f;
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 45, 0, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, true, false));
            if (sl != null) EnchantmentParticleFX.burstOnEntity(entity, ParticleTypes.CLOUD, 10, 0.3, 0.03);
        }
        // Glissade accroupie active → gèle les mobs proches
        if (mask.has(41) && entity.isShiftKeyDown()
                && now < entity.getPersistentData().getLong("slb_slide_active_until") && sl != null) {
            // The slide window is a game-time deadline read from persistent data under
            // `slb_slide_active_until`. This block only reads it.
            entity.clearFire();   // la glissade éteint le feu
            // The ring is drawn every other tick to limit particles.
            if ((entity.tickCount & 1) == 0) {
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.05, entity.getZ(),
                    EnchantmentParticleFX.FROST_CYAN, 1.15, 8, 0.02);
            }
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(2.6))) {
                if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                    // `max` keeps any longer freeze already applied. 200 ticks is 10 seconds.
                    mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), 200));   // ~10 s congelados
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2));
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.SNOWFLAKE, 5, 0.25, 0.02);
                }
            }
        }
        if (mask.has(46) && entity.getMainHandItem().isEmpty() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 45, 2, true, false));
        }
        // Vol en élytres près du sol → légère accélération + dégâts aux mobs frôlés
        if (mask.has(55) && entity.isFallFlying() && sl != null) {
            boolean nearGround = false;
            BlockPos bp = entity.blockPosition();
            // The entity counts as near the ground when any of the 1 to 5 blocks below is not air.
            for (int d = 1; d <= 5; d++) {
                if (!sl.getBlockState(bp.below(d)).isAir()) { nearGround = true; break; }
            }
            if (nearGround) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                // Each tick in range multiplies speed by 1.045. Only speeds from 0.25 to 1.35 are
                // boosted, so one step can reach about 1.41 but will not compound beyond that.
                if (dm.length() > 0.25 && dm.length() < 1.35) {   // rebote sutil, nunca cohete
                    entity.setDeltaMovement(dm.scale(1.045));
                    entity.hurtMarked = true;
                }
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(2.4))) {
                    if (!isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().flyIntoWall(), 6.0F);
                    }
                }
            }
        }
        // Frein aérien en élytres (accroupi) : révèle les mobs proches et fige le vol
        if (mask.has(56) && sl != null) {
            // A trigger freezes flight for 60 ticks. The cooldown is 160 ticks from the trigger,
            // so 100 ticks after the freeze ends.
            if (entity.isFallFlying() && entity.isShiftKeyDown() && now >= state.airBrakeCooldownUntil) {
                state.airBrakeUntil = now + 60L;
                state.airBrakeCooldownUntil = now + 160L;
                // Glowing is applied to every mob within 24 blocks, summons included.
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(24.0))) {
                    mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                }
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY(), entity.getZ(),
                    EnchantmentParticleFX.OVERCLOCK_CYAN, 2.2, 16, 0.02);
            }
            if (now < state.airBrakeUntil && !entity.onGround()) {
                // Holds the entity almost still, drifting up 0.01 per tick, and clears the fall
                // distance for the whole window.
                entity.setDeltaMovement(0.0, 0.01, 0.0);
                entity.hurtMarked = true;
                entity.fallDistance = 0.0f;
            }
        }
        if (mask.has(60) && entity.getY() < 32.0 && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 1, true, false));
        }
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
            Vec3 lk = entity.getLookAngle();
            Vec3 flat = new Vec3(lk.x, 0.0, lk.z);
            // Looking almost straight up or down leaves a near-zero horizontal vector. Normalizing
            // it would be unstable, so the lunge is skipped.
            if (flat.lengthSqr() > 0.0001) {
                flat = flat.normalize();
                // Sets a flat lunge of 1.15 blocks per tick with a small lift of 0.05, replacing
                // the current motion.
                entity.setDeltaMovement(flat.x * 1.15, 0.05, flat.z * 1.15);
                entity.hurtMarked = true;
                // The immunity deadline is 35 ticks after the lunge. This method only sets it.
                state.horizonProjectileImmuneUntil = now + 35L;
                if (sl != null) {
                    EnchantmentParticleFX.cloudCushion(sl, entity.getX(), entity.getY() + 0.05, entity.getZ(), 1.1, true);
                }
            }
        }
        // Déplacement latéral par rapport au regard → charge latérale
        if (mask.has(65)) {
            Vec3 m = entity.getDeltaMovement();
            double hSpd = m.horizontalDistance();
            if (hSpd > 0.03) {
                Vec3 lk = entity.getLookAngle();
                double flatLk = Math.sqrt(lk.x * lk.x + lk.z * lk.z);
                // This is the cosine between horizontal motion and horizontal look. `|dot| < 0.55`
                // means the angle lies between about 57° and 123°, which is roughly sideways. The
                // `max(0.0001, …)` guard avoids dividing by zero when looking straight up or down,
                // where `flatLk` is 0.
                double dot = (m.x * lk.x + m.z * lk.z) / Math.max(0.0001, hSpd * flatLk);
                if (Math.abs(dot) < 0.55) {
                    // Refreshed on every sideways-moving tick, so the window ends 50 ticks after
                    // the last one.
                    state.lateralChargeUntil = now + 50L;
                }
            }
        }
        // Tir d'une arbalète chargée → vitesse, chance de récupérer une flèche
        if (mask.has(69)) {
            ItemStack main = entity.getMainHandItem();
            boolean nowCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
            // Each crossbow combo keeps its own "charged last tick" flag in persistent data, so 69
            // and 108 can both fire on the same shot. Going from charged to not charged counts as
            // firing. Switching the main hand away from a charged crossbow also matches.
            boolean prevCharged = entity.getPersistentData().getBoolean("slb_combo24_charged");
            if (prevCharged && !nowCharged) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 1, true, false));
                // 30% chance.
                if (entity instanceof Player pl && entity.getRandom().nextInt(100) < 30) {
                    pl.getInventory().add(new ItemStack(Items.ARROW, 1));
                }
                if (sl != null) {
                    EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.1, entity.getZ(),
                        ParticleTypes.FLAME, 1.1, 10, 0.03);
                }
            }
            // Written every tick, not only on change, so the flag always mirrors the previous
            // tick.
            entity.getPersistentData().putBoolean("slb_combo24_charged", nowCharged);
        }
        // Vol rapide en élytres → percute les mobs traversés
        if (mask.has(72) && entity.isFallFlying() && sl != null && entity.getDeltaMovement().lengthSqr() > 0.25) {
            // `lengthSqr > 0.25` means a speed above 0.5 blocks per tick. That also guarantees the
            // velocity normalized below is non-zero.
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(1.8))) {
                if (!isFriendlySummon(mob, entity)) {
                    safeHurt(mob, entity.damageSources().flyIntoWall(), 11.0F);
                    Vec3 ram = entity.getDeltaMovement().normalize().scale(1.15).add(0.0, 0.42, 0.0);
                    mob.setDeltaMovement(ram);
                    mob.hurtMarked = true;
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.CRIT, 12, 0.3, 0.08);
                }
            }
        }
        // Montée brusque d'au moins 1.45 bloc au sol → onde de choc proportionnelle
        if (mask.has(80) && !Double.isNaN(state.prevY)) {
            // `prevY` comes from the previous handled tick. For mobs that is 10 ticks back, so a
            // climb can add up over that whole span.
            double dy = entity.getY() - state.prevY;
            if (dy >= 1.45 && entity.onGround() && sl != null) {
                // Damage is 3 + 1.4 × climb, capped at 18. A climb of 1.5 blocks gives 5.1, and
                // the cap is reached near 10.7 blocks.
                float dmg = (float) Math.min(18.0, 3.0 + dy * 1.4);
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.08, entity.getZ(),
                    EnchantmentParticleFX.EARTH_OCHRE, 3.6, 20, 0.05);
                sl.playSound(null, entity.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.45F, 0.75F);
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                    if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().mobAttack(entity), dmg);
                        mob.setDeltaMovement(mob.getDeltaMovement().x, 0.46, mob.getDeltaMovement().z);
                        mob.hurtMarked = true;
                    }
                }
            }
        }
        // Descente libre → soin, purge wither/poison, affaiblit et enflamme les morts-vivants
        if (mask.has(81) && !entity.onGround() && !entity.isShiftKeyDown() && entity.getDeltaMovement().y < 0.0
                && entity.tickCount % 30 == 0) {
            entity.heal(1.0F);
            entity.removeEffect(MobEffects.WITHER);
            entity.removeEffect(MobEffects.POISON);
            if (sl != null) {
                EnchantmentParticleFX.wingRibbons(entity, EnchantmentParticleFX.GOLD_DIVINE);
                // The box reaches 6 blocks sideways and 8 vertically, favouring undead below a
                // descending entity.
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
            Vec3 dm = entity.getDeltaMovement();
            // Runs on every hurt tick with strong upward push. It keeps 40% of the horizontal push
            // and flattens the vertical speed to 0.05.
            entity.setDeltaMovement(dm.x * 0.4, 0.05, dm.z * 0.4);
            entity.hurtMarked = true;
        }

        // Vie sous 35 % → Hâte III
        if (mask.has(86) && entity.getHealth() <= entity.getMaxHealth() * 0.35f) {
            // A 30-tick haste is reapplied every tick while health is at or below 35%.
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 30, 2, true, false));
            if (sl != null && entity.tickCount % 12 == 0) {
                EnchantmentParticleFX.doubleHelix(entity, EnchantmentParticleFX.CRIMSON_BLOOD, EnchantmentParticleFX.SCARLET_MIST, 0.72, 6);
            }
        }

        // Em fogo ou sobre magma/obsidiana/lava → regeneração + força, incendeia mobs próximos
        if (mask.has(88)) {
            // The block checked is the one directly under the entity's feet.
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
            // Refills air on every tick while wet, not on the 20-tick gate.
            entity.setAirSupply(entity.getMaxAirSupply());
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 50, 1, true, false));
            }
        }

        // Aterrissagem após voo rápido → impacto proporcional à velocidade
        if (mask.has(90)) {
            if (entity.isFallFlying()) {
                // Keeps the peak flight speed, decaying 4% per tick. For example, a peak of 1.5
                // followed by slower flight gives about 1.0 ten ticks later. Closing the elytra
                // mid-air keeps the stored value, and the next flight starts from it.
                state.lastFlightSpeed = Math.max(state.lastFlightSpeed * 0.96, entity.getDeltaMovement().length());
            } else if (state.wasFallFlying && entity.onGround() && state.lastFlightSpeed > 0.45 && sl != null) {
                // Damage is 6 + 10 × speed, capped at 26. A speed of 1.2 gives 18, and the cap is
                // reached at 2.0.
                float slamDmg = (float) Math.min(26.0, 6.0 + state.lastFlightSpeed * 10.0);
                EnchantmentParticleFX.cloudCushion(sl, entity.getX(), entity.getY() + 0.08, entity.getZ(), 2.0, true);
                EnchantmentParticleFX.shockwaveRing(sl, entity.getX(), entity.getY() + 0.12, entity.getZ(), ParticleTypes.GUST_EMITTER_SMALL, 4.5, 10, 0.04);
                sl.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.75F, 1.25F);
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(6.0))) {
                    if (mob.isAlive() && !isFriendlySummon(mob, entity)) {
                        safeHurt(mob, entity.damageSources().flyIntoWall(), slamDmg);
                        net.minecraft.world.phys.Vec3 away = mob.position().subtract(entity.position());
                        // A mob standing exactly on the player would give a zero vector to
                        // normalize, so it is pushed straight up instead.
                        if (away.lengthSqr() < 0.01) away = new net.minecraft.world.phys.Vec3(0, 0.5, 0);
                        mob.setDeltaMovement(away.normalize().scale(0.85).add(0, 0.52, 0));
                        mob.hurtMarked = true;
                    }
                }
                // Reset so one landing deals one slam.
                state.lastFlightSpeed = 0;
            }
        }
        // Planeio assistido enquanto mira com arco/besta
        if (mask.has(92) && !entity.onGround() && entity.isUsingItem() &&
            (entity.getUseItem().is(net.minecraft.world.item.Items.BOW) || entity.getUseItem().is(net.minecraft.world.item.Items.CROSSBOW))) {
            net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
            if (dm.y < -0.02) {
                // Clamps descent to 0.02 per tick and applies a horizontal drag of 0.92 per tick
                // while aiming.
                entity.setDeltaMovement(dm.x * 0.92, -0.02, dm.z * 0.92);
                entity.fallDistance = 0.0f;
            }
        }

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
            // `hurtTime` counts down after a hit, so matching one value cancels the knockback once
            // per hit. Downward speed is kept so falling continues.
            entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
            entity.hurtMarked = true;
        }
        // De dia sob o céu aberto → regeneração
        if (mask.has(100) && entity.tickCount % 25 == 0 && entity.level().isDay() && entity.level().canSeeSky(entity.blockPosition())) {
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 0, true, false));
        }
        if (mask.has(101) && entity.isInWaterOrRain() && entity.tickCount % 25 == 0) {
            entity.heal(1.5F);
            entity.setAirSupply(entity.getMaxAirSupply());
        }
        if (mask.has(103) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 3, true, false));
        }
        // À noite ou com pouca luz → velocidade
        if (mask.has(104) && entity.tickCount % 20 == 0) {
            // Raw brightness takes the higher of sky and block light, so a lit area at night still
            // counts as night here.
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
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack eq = entity.getItemBySlot(slot);
                if (!eq.isEmpty() && eq.isDamageableItem() && eq.getDamageValue() > 0) {
                    eq.setDamageValue(Math.max(0, eq.getDamageValue() - 1));
                }
            }
        }
        // Disparo de besta carregada → chance de recuperar uma flecha
        if (mask.has(108)) {
            ItemStack main = entity.getMainHandItem();
            boolean nowCh = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
            boolean prevCh = entity.getPersistentData().getBoolean("slb_combo108_charged");
            // 50% chance, and players only.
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
            // Tracks the highest fall distance reached since last on the ground. This covers every
            // combo, not only those that read it.
            state.maxFallDist = Math.max(state.maxFallDist, entity.fallDistance);
        }
        if (mask.has(119) && entity.isInWaterOrRain() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 1, true, false));
            entity.removeEffect(MobEffects.DIG_SLOWDOWN);
        }

        // Besta carregada ou em recarga → velocidade, sem lentidão
        if (mask.has(122)) {
            ItemStack mh = entity.getMainHandItem();
            boolean activeCrossbow = (mh.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(mh)) ||
                (entity.isUsingItem() && entity.getUseItem().getItem() instanceof CrossbowItem);
            if (activeCrossbow && entity.tickCount % 15 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, true, false));
                entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
        }

        // Luz >= 9 → limpa lentidão/náusea/cegueira + velocidade
        if (mask.has(123) && entity.tickCount % 20 == 0) {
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
            // Takeoff edge with horizontal speed above about 0.09 blocks per tick.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
        }

        // Agachado no chão → resistência e recuo reduzido
        if (mask.has(127) && entity.onGround() && entity.isShiftKeyDown()) {
            if (entity.tickCount % 15 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 35, 1, true, false));
            }
            if (entity.hurtTime == 9) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                // Keeps 20% of the knockback, with vertical speed capped at 0.05.
                entity.setDeltaMovement(dm.x * 0.2, Math.min(0.05, dm.y * 0.2), dm.z * 0.2);
                entity.hurtMarked = true;
            }
        }

        // Salto agachado → velocidade + empurra os mobs próximos
        if (mask.has(137) && !entity.onGround() && state.wasOnGround &&
            (state.wasShiftDown || entity.isShiftKeyDown()) && entity.getDeltaMovement().y > 0.2 &&
            now >= state.springJumpCd) {
            // 30-tick cooldown. Shift held on either tick counts, so a press landing on the jump
            // tick is not lost.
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
            // In the Nether, any flight counts as an updraft without scanning for heat blocks.
            boolean hotUpdraft = entity.level().dimension() == net.minecraft.world.level.Level.NETHER;
            if (!hotUpdraft) {
                BlockPos base = entity.blockPosition();
                // Looks for a heat source up to 8 blocks below.
                for (int dy = 1; dy <= 8; dy++) {
                    BlockState bs = entity.level().getBlockState(base.below(dy));
                    if (bs.is(Blocks.LAVA) || bs.is(Blocks.FIRE) || bs.is(Blocks.SOUL_FIRE)
                        || bs.is(Blocks.MAGMA_BLOCK) || bs.is(Blocks.CAMPFIRE)) { hotUpdraft = true; break; }
                }
            }
            if (hotUpdraft) {
                net.minecraft.world.phys.Vec3 dm = entity.getDeltaMovement();
                if (dm.y < 0.045) {   // sustentação discreta
                    // Adds 0.065 upward but never pushes vertical speed above 0.045. A fall of
                    // -0.5 becomes -0.435, and -0.01 becomes 0.045.
                    entity.setDeltaMovement(dm.x, Math.min(0.045, dm.y + 0.065), dm.z);
                    entity.hurtMarked = true;
                    entity.fallDistance = 0.0f;
                }
            }
        }

        // Encostado numa parede → regeneração
        if (mask.has(147) && entity.tickCount % 20 == 0) {
            if (UniversalEnchantmentHandler.isTouchingHorizontalWall(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 0, true, false));
            }
        }

        // Aterrissagem após queda de 3+ blocos → onda de choque
        if (mask.has(158) && entity.onGround() && !state.wasOnGround && state.maxFallDist >= 3.0f && sl != null) {
            // Landing edge after falling at least 3 blocks.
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
        if (mask.has(160) && entity.isOnFire() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 45, 0, true, false));
        }
        // Buff aos aliados invocados próximos
        if (mask.has(161) && sl != null && entity.tickCount % 25 == 0) {
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(10.0))) {
                if (isFriendlySummon(mob, entity)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                }
            }
        }

        // Em voo → repara o peitoral e eletrocuta os mobs próximos
        if (mask.has(169) && entity.isFallFlying() && entity.tickCount % 25 == 0) {
            ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
            if (chest.isDamageableItem() && chest.getDamageValue() > 0) {
                // Repairs the chestplate by one point every 25 ticks of flight.
                chest.setDamageValue(Math.max(0, chest.getDamageValue() - 1));
            }
            if (sl != null) {
                for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(4.5))) {
                    if (isFriendlySummon(mob, entity)) continue;
                    safeHurt(mob, entity.damageSources().lightningBolt(), 5.0F);
                    EnchantmentParticleFX.burstOnEntity(mob, ParticleTypes.ELECTRIC_SPARK, 8, 0.3, 0.04);
                }
            }
        }

        if (mask.has(173) && entity.isOnFire() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 45, 0, true, false));
        }

        if (mask.has(174) && entity.isInWaterOrRain() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
        }

        if (mask.has(175) && entity.level().isDay() && entity.tickCount % 30 == 0) {
            entity.heal(1.0F);
        }

        if (mask.has(177) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, true, false));
        }

        // Aterrissagem dentro da janela do meteoro → impacto de fogo (uma vez)
        if (mask.has(181) && entity.onGround() && !state.wasOnGround && now < state.grappleMeteorUntil && sl != null) {
            // The window is closed before the impact, so one landing triggers it only once.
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
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
            if (sl != null) {
                for (LivingEntity ally : sl.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(12.0))) {
                    if (ally == entity) continue;
                    // Every player in range is buffed, not only allies. Mobs qualify only as
                    // friendly summons of this entity.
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
            mount.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false));
            mount.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 60, 1, true, false));
        }

        // Regeneração constante + dano de trovão leve ao saltar
        if (mask.has(188)) {
            if (entity.tickCount % 40 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 1, true, false));
            }
            // Jump edge: on the ground last tick, rising faster than 0.2 now.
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

        if (mask.has(193) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 2, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
        }

        // Fome saciada (>= 14) → absorção
        if (mask.has(196)) {
            if (entity.tickCount % 25 == 0) {
                if (entity instanceof Player player2 && player2.getFoodData().getFoodLevel() >= 14) {
                    // Absorption is raised to at least 10, and a larger existing amount is kept.
                    entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 10.0f));
                }
            }
        }

        if (mask.has(199) && (entity.isFallFlying() || !entity.onGround()) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, true, false));
        }

        if (mask.has(200) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 50, 1, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, true, false));
        }

        if (mask.has(201) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 55, 2, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 55, 1, true, false));
        }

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

        if (mask.has(204) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
        }

        if (mask.has(205)) {
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1, true, false));
            }
            if (entity.hurtTime == 9) {
                // Same one-shot knockback cancel as combo 98.
                entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);   // KB resist leve
                entity.hurtMarked = true;
            }
        }

        // Resistência ao fogo + fôlego; ao saltar → cura e choque nos mobs próximos
        if (mask.has(206)) {
            if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
                entity.setAirSupply(entity.getMaxAirSupply());   // fôlego infinito base
            }
            // Same jump edge as combo 188. The heal happens only server-side, inside the null
            // check.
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
            for (Mob mob : sl.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(14.0))) {
                if (isFriendlySummon(mob, entity)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                    mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, false));
                }
            }
        }

        if (mask.has(209) && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 55, 3, true, false));
        }

        // Efeitos específicos apenas para o jogador
        if (entity instanceof Player player && sl != null) {
            BlockPos playerPos = player.blockPosition();
            BlockState belowState = sl.getBlockState(playerPos.below());
            // Blocks are matched by substrings of their description ID. Any block whose ID
            // contains the text qualifies.
            String belowId = belowState.getBlock().getDescriptionId();

            if (mask.has(219) && player.tickCount % 30 == 0) {
                if (sl.getMaxLocalRawBrightness(playerPos) >= 12) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 0, true, false));
                }
            }

            // Em cavernas profundas (Y < 32): visão noturna + dig speed leve
            if (mask.has(221) && player.tickCount % 40 == 0) {
                if (player.getY() < 32) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 65, 0, true, false));
                }
            }

            // Em neve/gelo: velocidade leve, sem lentidão
            if (mask.has(224) && player.tickCount % 25 == 0) {
                if (belowId.contains("snow") || belowId.contains("ice") || sl.getBlockState(playerPos).is(Blocks.SNOW)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                    player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                }
            }

            if (mask.has(233) && player.tickCount % 25 == 0) {
                if (belowState.is(Blocks.FARMLAND)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
                }
            }

            if (mask.has(234) && player.tickCount % 120 == 0) {
                if (sl.isDay() && sl.canSeeSky(playerPos)) {
                    if (belowState.is(Blocks.GRASS_BLOCK) || belowState.is(Blocks.FARMLAND)) {
                        player.heal(1.0F);
                    }
                }
            }

            // Caminhar em dirt_path/farmland repara lentamente a enxada na mão
            if (mask.has(235) && player.tickCount % 100 == 0) {
                if (belowState.is(Blocks.DIRT_PATH) || belowState.is(Blocks.FARMLAND)) {
                    ItemStack mh = player.getMainHandItem();
                    if (mh.getItem() instanceof HoeItem && mh.isDamageableItem() && mh.getDamageValue() > 0) {
                        // The `> 0` check above keeps this at or above zero.
                        mh.setDamageValue(mh.getDamageValue() - 1);
                    }
                }
            }

            // Faz crescer uma cultura próxima
            if (mask.has(239) && player.tickCount % 80 == 0) {
                // Scans a 5×3×5 box around the player. Each growable crop has a 1-in-4 chance, and
                // the first success ends the scan.
                for (BlockPos cp : BlockPos.betweenClosed(playerPos.offset(-2, -1, -2), playerPos.offset(2, 1, 2))) {
                    BlockState cs = sl.getBlockState(cp);
                    if (cs.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop) {
                        if (!crop.isMaxAge(cs) && sl.random.nextInt(4) == 0) {
                            // Flag 2 sends the change to clients without neighbour updates.
                            sl.setBlock(cp, crop.getStateForAge(crop.getAge(cs) + 1), 2);
                            break;   // 1 crop/ciclo
                        }
                    }
                }
            }

            if (mask.has(252) && player.tickCount % 30 == 0) {
                if (player.isInWaterOrRain()) {
                    player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 55, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 55, 0, true, false));
                }
            }

            if (mask.has(253) && player.tickCount % 40 == 0) {
                if (player.isUnderWater()) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
                }
            }

            if (mask.has(254) && player.tickCount % 35 == 0) {
                if (player.isInWater()) {
                    player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false));
                }
            }

            // A pescar → resistência + afasta os phantoms
            if (mask.has(257) && player.fishing != null && player.tickCount % 25 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 0, true, false));
                for (Phantom ph : sl.getEntitiesOfClass(Phantom.class, player.getBoundingBox().inflate(7.0))) {
                    Vec3 away = ph.position().subtract(player.position());
                    if (away.lengthSqr() > 0.01) ph.setDeltaMovement(away.normalize().scale(0.65).add(0, 0.25, 0));
                }
            }

            if (mask.has(260) && player.isSprinting() && player.tickCount % 30 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, true, false));
                player.getFoodData().eat(0, 0.08F);
            }

            if (mask.has(261) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.JUMP, 65, 0, true, false));
            }

            if (mask.has(262) && player.getVehicle() instanceof LivingEntity steed && player.tickCount % 40 == 0) {
                steed.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 65, 0, true, false));
            }

            // De dia sob o céu → sem lentidão, cura lenta
            if (mask.has(263)) {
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
            // Requires a landing this tick after falling at least 3 blocks, which relies on
            // `maxFallDist` not being reset yet.
            if ((mask.has(264) || mask.has(308)) && landedHard) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
            }
            if (mask.has(301) && landedHard) {
                for (Mob m : sl.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(3.0))) {
                    if (!isFriendlySummon(m, player)) {
                        safeHurt(m, player.damageSources().playerAttack(player), 3.0F);
                    }
                }
            }

            if (mask.has(267) && player.isSprinting() && player.tickCount % 120 == 0) {
                repairMostDamagedArmor(player, 1);
            }

            if (mask.has(268) && !player.isInWater() && player.tickCount % 35 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 55, 0, true, false));
            }

            if (mask.has(277) && player.getMainHandItem().isEmpty() && player.tickCount % 30 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 50, 0, true, false));
            }

            // Ferramenta em mão com 65 % de desgaste ou mais → resistência
            if (mask.has(283)) {
                if (player.tickCount % 35 == 0) {
                    net.minecraft.world.item.ItemStack mh = player.getMainHandItem();
                    net.minecraft.world.item.ItemStack oh = player.getOffhandItem();
                    // Counts as worn at 65% of max damage. A 250-durability tool qualifies at 163
                    // or more damage.
                    boolean lowD = (mh.isDamageableItem() && mh.getDamageValue() >= mh.getMaxDamage() * 0.65f)
                                || (oh.isDamageableItem() && oh.getDamageValue() >= oh.getMaxDamage() * 0.65f);
                    if (lowD) {
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 55, 0, true, false));
                    }
                }
            }

            if (mask.has(285) && player.isBlocking() && player.tickCount % 15 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, true, false));
            }

            if (mask.has(290) && player.tickCount % 25 == 0) {
                if (player.isOnFire() || belowId.contains("magma") || belowId.contains("obsidian")) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, true, false));
                }
            }

            if (mask.has(298) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 65, 0, true, false));
            }

            if (mask.has(302) && player.tickCount % 80 == 0) {
                if (player.isSprinting() || player.isInWater()) {
                    player.heal(2.0F);
                }
            }

            if (mask.has(303) && player.tickCount % 35 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 55, 1, true, false));
            }

            if (mask.has(309) && player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 65, 0, true, false));
            }
        }

        // This snapshot must stay at the very end. Every edge check above (landing, jump, sprint
        // start, shift press, `prevY` delta) reads the previous tick's values, and overwriting
        // them earlier would hide the transition. `maxFallDist` is zeroed only after the landing
        // checks at 158 and 929 have read the height of the fall that just ended.
        if (entity.onGround()) {
            state.maxFallDist = 0.0f;
        }
        state.wasOnGround = entity.onGround();
        state.prevY = entity.getY();
        state.prevPos = entity.position();
        state.wasFallFlying = entity.isFallFlying();
        state.wasSprinting = entity.isSprinting();
        state.wasShiftDown = entity.isShiftKeyDown();
    }
}
