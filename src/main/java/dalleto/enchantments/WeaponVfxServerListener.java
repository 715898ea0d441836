package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import java.util.ArrayList;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.TamableAnimal;
import org.joml.Vector3f;
import net.minecraft.world.level.Level;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import java.util.HashMap;
import dalleto.util.AnimFamily;
import dalleto.util.DeepNbt;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import dalleto.network.DeepPayloads;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side hub that rolls weapon visual effects, broadcasts them and applies signature
 * gameplay; all state sits in static maps keyed by entity id.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
    /**
     * Kind codes passed to broadcastNear. Subtle accents use 100 plus an accent index, so these
     * must stay below 100.
     */
    public static final int KIND_SWING_SLASH = 0;
    public static final int KIND_IMPACT = 1;
    public static final int KIND_BEAM_SIPHON = 2;
    public static final int KIND_PROJECTILE_ATTACH = 3;
    public static final int KIND_METEOR_TRACK = 4;
    public static final int KIND_MIASMA_DEFENSE = 5;
    public static final int KIND_PLAGUE_CONTAGION = 6;
    public static final int KIND_MIASMA_CHAIN = 7;
    public static final int KIND_THUNDER_LINK = 8;
    /**
     * Durations are in game ticks at 20 per second: a host lasts 6 s, a swap 3 s, travel 1 s, and
     * a whole chain at most 30 s.
     */
    private static final int MIASMA_HOST_TICKS = 20 * 6;
    private static final int MIASMA_SWAP_TICKS = 20 * 3;
    private static final int MIASMA_TRAVEL_TICKS = 20;
    private static final int MIASMA_MAX_TOTAL_TICKS = 20 * 30;
    private static final double MIASMA_DETECTION_RADIUS = 8.0D;
    private static int NEXT_MIASMA_CHAIN_ID = 1;

    private static final class MiasmaChain {
        final int id;
        final int casterId;
        final int startedAt;
        final float pulseDamage;
        final Set<Integer> visited = new HashSet<>();
        LivingEntity host;
        int generation;
        int hostStartedAt;
        long shieldExpiry;
        double cloudX; double cloudY; double cloudZ;
        double travelFromX; double travelFromY; double travelFromZ;
        boolean traveling;
        boolean active = true;

        MiasmaChain(int id, int casterId, int startedAt, float pulseDamage) {
            this.id = id;
            this.casterId = casterId;
            this.startedAt = startedAt;
            this.pulseDamage = pulseDamage;
        }
    }

    private static final Map<Integer, Long> LAST_ATTACKER_HIT_TICK = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> LAST_PROJECTILE_HIT_TICK = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> LAST_CRIT_TICK = new ConcurrentHashMap<>();
    /** Per-wielder tick of the last big animation. */
    private static final Map<Integer, Long> LAST_BIG_ANIM_TICK = new ConcurrentHashMap<>();
    /**
     * Keys have the form "crit:<attackerId>:<effectId>", and each value is the game tick from
     * which that effect may play again.
     */
    private static final Map<String, Long> EFFECT_COOLDOWN = new ConcurrentHashMap<>();
    private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();
    private static final Map<Integer, SoulHold> SOUL_HOLDS = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> SIGNATURE_BASELINE_NO_AI = new ConcurrentHashMap<>();
    private static final Map<Integer, SoulBurn> SOUL_BURNS = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> MIASMA_SHIELDS = new ConcurrentHashMap<>();
    private static final Map<Integer, SignaturePoison> SIGNATURE_POISONS = new ConcurrentHashMap<>();
    private static final int SIGNATURE_FIRE_TICKS = 20 * 4;
    private static final int METEOR_AOE_FIRE_TICKS = 20 * 3;
    private static final int METEOR_IMPACT_TICKS = 30;
    private static final double METEOR_FIRE_RADIUS = 4.0D;
    private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();
    private static final Map<Integer, StaticCharge> STATIC_CHARGES = new ConcurrentHashMap<>();
    /**
     * At most 5 stacks of 0.15 each, so the total is at most 0.75; the decay time is 140 ticks.
     */
    private static final int STATIC_MAX = 5;
    private static final float STATIC_PER_STACK = 0.15F;
    private static final int STATIC_DECAY = 20 * 7;
    private static final Map<Integer, Long> WIND_RECAPTURE = new ConcurrentHashMap<>();
    private static final int RELEASE_FLING = 0;
    private static final int RELEASE_GEYSER = 1;
    private record WindZone(ServerLevel level, long started, long expires, double cx, double cz, double baseY,
                            double radius, double rise, double spin, float pulse, int period,
                            int attackerId, int flightMin, int flightMax, boolean blind,
                            boolean converge, int release) {}
    private static final List<WindZone> WIND_ZONES = new CopyOnWriteArrayList<>();
    private static long LAST_WIND_ZONE_TICK = Long.MIN_VALUE;
    private static final Map<Integer, SurgeRide> SURGE_RIDES = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> SURGE_RECAPTURE = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> FROST_EXPOSURE = new ConcurrentHashMap<>();

    private record SurgeRide(long expires, long started, double dirX, double dirZ, double speed,
            double lift, double drift, double bob, double roll, float pulse,
            int attackerId, int period) {}

    private record WindHold(long expires, long started, double cx, double cz, double baseY, double r0, double r1,
                           double rise, double phase, double spin, float pulse, int period,
                           int attackerId, double wobble, int release) {}

    private record MovementHold(long expires, double x, double y, double z, boolean previousNoAi, boolean fullStun,
                                double releaseY, long started, double burialDepth) {}
    private record StaticCharge(int stacks, long expires) {}
    private record SoulHold(long expires, long riseStart, long riseEnd, long descendStart, double x, double baseY, double targetY, double z,
                            boolean previousNoAi, int attackerId, float weaponDamage) {}
    private record SoulBurn(long expires, long nextDamage, int attackerId, float weaponDamage, int period) {}
    private record SignaturePoison(long expires, long nextDamage, int casterId) {}

    /**
     * Holds the ids of targets that hurtWithCapturedWeapon is hurting at this moment.
     */
    private static final Set<Integer> INTERNAL_SIGNATURE_DAMAGE = new HashSet<>();

    /**
     * Percent chances rolled with nextInt(100): a roll below the value passes.
     */
    private static final int NORMAL_TRIGGER_PERCENT = 5;
    private static final int CRIT_TRIGGER_PERCENT = 76;
    private static final int SUBTLE_SHARE_PERCENT = 90;
    private static final int SLASH_VISUAL_HIT_PERCENT = 6;
    private static final float SLASH_DAMAGE_BONUS = 1.10F;
    private static final float MELEE_SLASH_DAMAGE_MULTIPLIER = 1.05F;
    private static final float BIG_VISUAL_REFERENCE_SCALE = 1.75F;
    private static final double BIG_VISUAL_SIZE_EXPONENT = 0.70D;
    private static final float BIG_VISUAL_MIN_SCALE = 0.85F;
    private static final float BIG_VISUAL_MAX_SCALE = 4.0F;

    private static final WeaponVisualEffectId[] ANIM_FIRE = {
            WeaponVisualEffectId.MOLTEN_FIRE_WAVE, WeaponVisualEffectId.SOUL_FIRE_CRESCENT, WeaponVisualEffectId.BRIMSTONE_METEOR};
    private static final WeaponVisualEffectId[] ANIM_WOOD = {
            WeaponVisualEffectId.THORN_MAW_ROOT, WeaponVisualEffectId.VERDANT_SAP_BLOOM, WeaponVisualEffectId.WILDWOOD_AWAKENING};
    private static final WeaponVisualEffectId[] ANIM_POISON = {
            WeaponVisualEffectId.VENOM_BRIAR_FANG, WeaponVisualEffectId.MIASMA_SHROUD, WeaponVisualEffectId.PLAGUE_NOVA};
    private static final WeaponVisualEffectId[] ANIM_EARTH = {
            WeaponVisualEffectId.SEISMIC_TECTONIC, WeaponVisualEffectId.TITAN_GRASP, WeaponVisualEffectId.WARLORD_RALLY_SIGIL};
    private static final WeaponVisualEffectId[] ANIM_METAL = {
            WeaponVisualEffectId.RAZOR_GLEAM, WeaponVisualEffectId.SUPREME_PRISM_EDGE, WeaponVisualEffectId.ANNIHILATING_ARC};
    private static final WeaponVisualEffectId[] ANIM_WIND = {
            WeaponVisualEffectId.ZEPHYR_WIND_LANCE, WeaponVisualEffectId.SANDSTORM_DUNE, WeaponVisualEffectId.TEMPEST_EYE};
    private static final WeaponVisualEffectId[] ANIM_WATER = {
            WeaponVisualEffectId.HYDRO_TIDAL_SURGE, WeaponVisualEffectId.ABYSSAL_MAELSTROM, WeaponVisualEffectId.PERMAFROST_RIME};
    private static final WeaponVisualEffectId[] ANIM_THUNDER = {
            WeaponVisualEffectId.CHAIN_VOLT_ARC, WeaponVisualEffectId.MJOLNIR_HAMMERFALL, WeaponVisualEffectId.STORMCALL_JUDGMENT};
    private static final WeaponVisualEffectId[] ANIM_SHADOW = {
            WeaponVisualEffectId.SPECTRAL_REACH, WeaponVisualEffectId.WITHER_SHADOW_RIFT, WeaponVisualEffectId.ECLIPSE_VEIL};
    private static final WeaponVisualEffectId[] ANIM_BLOOD = {
            WeaponVisualEffectId.GUILLOTINE_CLEAVE, WeaponVisualEffectId.DRIPPING_BLOOD_EDGE,
            WeaponVisualEffectId.CRIMSON_SIPHON, WeaponVisualEffectId.VITAL_TRANSFUSION,
            WeaponVisualEffectId.CARNAGE_BERSERK};
    private static final WeaponVisualEffectId[] ANIM_VOID = {
            WeaponVisualEffectId.VOID_WARP_SPHERE, WeaponVisualEffectId.DRAGON_CHAOS_PRISM,
            WeaponVisualEffectId.NULL_RIFT_FISSURE, WeaponVisualEffectId.HORIZON_GATE,
            WeaponVisualEffectId.CHAIN_COLLAPSE};
    private static final WeaponVisualEffectId[] ANIM_CHAOS = {
            WeaponVisualEffectId.CHAOS_KALEIDO_LOOP, WeaponVisualEffectId.ENTROPY_SPHERE,
            WeaponVisualEffectId.BIG_BANG_SCAR, WeaponVisualEffectId.FEIGENBAUM_CASCADE,
            WeaponVisualEffectId.SANDPILE_CRITICAL};
    private static final WeaponVisualEffectId[] ANIM_LIGHT = {
            WeaponVisualEffectId.SERAPH_SKY_PILLAR, WeaponVisualEffectId.ASTRAL_STAR_LANCE,
            WeaponVisualEffectId.CHRONO_ETERNAL_HALO};

    private WeaponVfxServerListener() {
    }

    /**
     * Returns 0 without an attacker and 1 when the entity has no attack damage attribute.
     */
    private static float estimatedWeaponDamage(LivingEntity attacker) {
        if (attacker == null) {
            return 0.0F;
        }
        AttributeInstance attack = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        return attack == null ? 1.0F : Math.max(0.0F, (float) attack.getValue());
    }

    private static float signatureBaseDamage(LivingEntity attacker, LivingEntity target) {
        float base = estimatedWeaponDamage(attacker);
        if (attacker == null || target == null || !(attacker.level() instanceof ServerLevel level)) {
            return base;
        }
        ItemStack weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) {
            return base;
        }
        DamageSource source = attacker instanceof Player player
                ? target.damageSources().playerAttack(player)
                : target.damageSources().mobAttack(attacker);
        // Enchantment damage modifiers run against this target through a synthetic player or mob
        // attack source; a non-finite result falls back to the base value, and the result is never
        // negative.
        float enchanted = EnchantmentHelper.modifyDamage(level, weapon, target, source, base);
        return Math.max(0.0F, Float.isFinite(enchanted) ? enchanted : base);
    }

    private static boolean hurtWithCapturedWeapon(ServerLevel level, int attackerId, LivingEntity target, float amount) {
        // Dead targets, targets in another level and amounts of zero or less are rejected before
        // any state is touched.
        if (!target.isAlive() || target.level() != level || amount <= 0.0F) {
            return false;
        }
        // The attacker is looked up again by id because it may have left the level; without it the
        // damage falls back to a generic source.
        Entity raw = level.getEntity(attackerId);
        LivingEntity attacker = raw instanceof LivingEntity living ? living : null;
        DamageSource source = attacker instanceof Player player
                ? target.damageSources().playerAttack(player)
                : attacker != null ? target.damageSources().mobAttack(attacker) : target.damageSources().generic();
        Vec3 preserveMotion = target.getDeltaMovement();
        // The target id stays in this set only while hurt() runs, and finally removes it even if
        // hurt() throws, so damage raised by this helper can be told apart from ordinary hits.
        INTERNAL_SIGNATURE_DAMAGE.add(target.getId());
        try {
            // Cleared before hurt() so the vanilla invulnerability window cannot swallow this
            // extra damage right after the triggering hit.
            target.invulnerableTime = 0;
            boolean hurt = target.hurt(source, amount);
            // Restoring the earlier motion and clearing hurtMarked cancels the knockback this
            // damage would add, so the hit only deals damage.
            if (hurt && target.isAlive()) {
                target.setDeltaMovement(preserveMotion);
                target.hurtMarked = false;
            }
            return hurt;
        } finally {
            INTERNAL_SIGNATURE_DAMAGE.remove(target.getId());
        }
    }

    private static boolean hurtPoisonPulse(ServerLevel level, int casterId, LivingEntity target, float amount) {
        boolean hurt = hurtWithCapturedWeapon(level, casterId, target, amount);
        if (hurt && target.isAlive()) {
            // Clear the invulnerability window so following pulses are not swallowed.
            target.invulnerableTime = 0;
        }
        return hurt;
    }

    private static boolean signatureContact(LivingEntity target, double px, double py, double pz, double tolerance) {
        return target.getBoundingBox().inflate(tolerance).contains(px, py, pz);
    }

    /** Taille relative de la cible (racine carrée du rapport de volume), 1.0 pour une entité de base. */
    private static float sizeScaleOf(Entity target) {
        if (target == null) {
            return 1.0F;
        }
        // Each dimension is floored at 0.05 so a zero-sized box cannot give a zero volume.
        // Example: a 1.4 × 1.4 × 1.4 box has volume 2.744, divided by the base 0.648 gives 4.23,
        // and its root is about 2.06.
        double volume = Math.max(0.05, target.getBbWidth()) * Math.max(0.05, target.getBbWidth())
                * Math.max(0.05, target.getBbHeight());
        double baseVolume = 0.6 * 0.6 * 1.8;
        float scale = (float) Math.sqrt(volume / baseVolume);
        return Mth.clamp(scale, 0.3F, 4.0F);
    }

    /** Beam width follows the target's hit-box, clamped. */
    private static float seraphBeamWidthOf(Entity target) {
        if (target == null) {
            return 2.4F;
        }
        AABB box = target.getBoundingBox();
        // Uses the wider of the X and Z extents, so a rotated or non-square box still fills the
        // beam.
        float width = (float) Math.max(box.maxX - box.minX, box.maxZ - box.minZ);
        return Mth.clamp(width, 0.2F, 6.0F);
    }

    private static float lightVisualScaleOf(WeaponVisualEffectId effect, Entity target, float fallback) {
        // Only the sky pillar sizes itself by hit-box width; every other effect keeps the given
        // fallback scale.
        return effect == WeaponVisualEffectId.SERAPH_SKY_PILLAR ? seraphBeamWidthOf(target) : fallback;
    }

    private static int bigMeleeBonusPercent(float measuredScale) {
        // Maps the measured scale range 0.3 to 4.0 onto a bonus of 5 to 15 percent. Example: a
        // scale of 1.0 gives rank 0.7 / 3.7 = 0.19, which rounds to 2, for 7 percent.
        float rank = (measuredScale - 0.30F) / 3.70F;
        return 5 + Math.round(Mth.clamp(rank, 0.0F, 1.0F) * 10.0F);
    }

    private static float bigMeleeVisualScale(float measuredScale) {
        float safe = Math.max(0.05F, measuredScale);
        // Example: a scale of 1.0 gives 1.75; 2.06 gives 1.75 × 2.06^0.7, about 2.90; 0.3 gives
        // about 0.75, which is raised to the 0.85 floor.
        float scaled = BIG_VISUAL_REFERENCE_SCALE
                * (float) Math.pow(safe, BIG_VISUAL_SIZE_EXPONENT);
        return Mth.clamp(scaled, BIG_VISUAL_MIN_SCALE, BIG_VISUAL_MAX_SCALE);
    }

    /** Debug helper: the big melee visual scale chosen for an entity. */
    public static float debugBigMeleeScale(Entity target) {
        return bigMeleeVisualScale(sizeScaleOf(target));
    }

    public static void markMeleeCrit(Player attacker) {
        // Only server-side attackers are recorded, keyed by entity id with the level's game time.
        if (attacker != null && attacker.level() instanceof ServerLevel level) {
            LAST_CRIT_TICK.put(attacker.getId(), level.getGameTime());
        }
    }

    public static void notifyMeleeCrit(Player attacker, Entity target, WeaponVisualEffectId critStyle, int level) {
        if (attacker == null || target == null) {
            return;
        }
        LivingEntity livingTarget = target instanceof LivingEntity living ? living : null;
        if (!(attacker.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        long now = serverLevel.getGameTime();
        LAST_CRIT_TICK.put(attacker.getId(), now);
        WeaponVisualEffectId visualEffect = critStyle != null ? critStyle : WeaponVisualEffectId.GOLDEN_CRIT_STAR;
        // The crit tick is recorded before this 76% roll, so LAST_CRIT_TICK also changes for crits
        // that show nothing.
        if (serverLevel.random.nextInt(100) >= CRIT_TRIGGER_PERCENT) {
            return;
        }
        String cooldownKey = "crit:" + attacker.getId() + ":" + visualEffect.id;
        Long nextCrit = EFFECT_COOLDOWN.get(cooldownKey);
        if (nextCrit != null && now < nextCrit) {
            return;
        }
        // The next allowed tick is 16 to 35 ticks ahead, since nextInt(20) yields 0 to 19, and the
        // key is per attacker and per effect.
        EFFECT_COOLDOWN.put(cooldownKey, now + 16L + serverLevel.random.nextInt(20));

        float tx = (float) target.getX();
        float ty = (float) (target.getY() + target.getBbHeight() * 0.55D);
        float tz = (float) target.getZ();
        // The subtle accent takes 90% of the rolls that pass, so without the cooldown the big
        // animation plays on about 0.76 × 0.10 = 7.6% of crits.
        if (playSubtleAccent(serverLevel, attacker.getMainHandItem(), visualEffect, tx, ty, tz,
                (float) attacker.getX(), (float) attacker.getEyeY(), (float) attacker.getZ())) {
            return;
        }
        // Reached only when the big animation plays; subtle accents return above and leave this
        // tick unchanged.
        LAST_BIG_ANIM_TICK.put(attacker.getId(), now);
        // For the rift the impact point moves from the target centre to an anchor computed from
        // the wielder's side of the target.
        if (visualEffect == WeaponVisualEffectId.WITHER_SHADOW_RIFT && livingTarget != null) {
            double[] fromPlayer = towardWielder(attacker, tx, tz);
            double[] anchor = riftAnchor(serverLevel, tx, ty, tz,
                    fromPlayer[0], fromPlayer[1], attacker.getId());
            tx = (float) anchor[0]; tz = (float) anchor[1];
        }
        // The impact level is at least 2, whatever level the caller passes.
        broadcastNear(serverLevel, tx, ty, tz, visualEffect.id, KIND_IMPACT,
                Math.max(2, level), tx, ty, tz, (float) attacker.getX(), (float) attacker.getEyeY(),
                (float) attacker.getZ(), paletteOf(attacker.getMainHandItem(), visualEffect),
                lightVisualScaleOf(visualEffect, target, sizeScaleOf(target)));
        // Every gameplay handler gets the same effect, and the base damage is recomputed against
        // this target for each one.
        if (livingTarget != null) {
            applyFireGameplay(attacker, livingTarget, visualEffect, sizeScaleOf(target));
            applyWoodGameplay(attacker, livingTarget, visualEffect, sizeScaleOf(target),
                    signatureBaseDamage(attacker, livingTarget));
            applyEarthGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyMetalGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyLightGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget), sizeScaleOf(target));
            applyPoisonGameplay(attacker, livingTarget, visualEffect);
            applyWaterGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyThunderGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyShadowGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyBloodGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyVoidGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
            applyChaosGameplay(attacker, livingTarget, visualEffect,
                    signatureBaseDamage(attacker, livingTarget));
        }
    }

    public static void notifyChainArc(ServerLevel serverLevel, Entity from, Entity to, int level) {
        if (serverLevel == null || from == null || to == null) {
            return;
        }
        float fx = (float) from.getX();
        float fy = (float) (from.getY() + from.getBbHeight() * 0.5D);
        float fz = (float) from.getZ();
        float tx = (float) to.getX();
        float ty = (float) (to.getY() + to.getBbHeight() * 0.5D);
        float tz = (float) to.getZ();
        // The arc runs from the mid-height of the source to the mid-height of the target, is
        // broadcast around the target, and has a level of at least 1.
        broadcastNear(serverLevel, tx, ty, tz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, KIND_BEAM_SIPHON,
                Math.max(1, level), fx, fy, fz, tx, ty, tz);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onProjectileSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!(entity instanceof Projectile projectile)) {
            return;
        }
        // Only arrow-type projectiles get an attached effect; ThrownTrident extends AbstractArrow,
        // so tridents pass this check too.
        if (!(projectile instanceof AbstractArrow)) {
            return;
        }
        // The projectile's weapon is resolved one tick after it joins the level.
        TestProcedure.schedule(serverLevel, TestProcedure.currentTick(serverLevel) + 1, () -> {
            // The projectile may have hit something or been removed during the one-tick delay.
            if (!projectile.isAlive()) {
                return;
            }
            Entity rawOwner = projectile.getOwner();
            if ((Object) rawOwner instanceof LivingEntity shooter) {
                ItemStack basis = ItemStack.EMPTY;
                if ((Object) projectile instanceof ThrownTrident thrown) {
                    basis = thrown.getPickupItemStackOrigin();
                } else if (projectile instanceof AbstractArrow arrow) {
                    basis = UniversalEnchantmentHandler.resolveArrowWeapon(arrow, shooter);
                }
                // When neither the trident stack nor the resolved arrow weapon gives an item, the
                // shooter's current main-hand item is used instead.
                if (basis.isEmpty()) {
                    basis = shooter.getMainHandItem();
                }
                List<WeaponVisualEffectId.ResolvedLayer> layers = WeaponVisualEffectId.resolveLayers(basis, 1);
                if (layers.isEmpty()) {
                    return;
                }
                // Only the first resolved layer is attached to the projectile.
                WeaponVisualEffectId.ResolvedLayer top = layers.get(0);
                // The projectile id is sent in a position argument so the effect can follow the
                // projectile.
                broadcastNear(serverLevel, (float) projectile.getX(), (float) projectile.getY(), (float) projectile.getZ(),
                        top.effect().id, KIND_PROJECTILE_ATTACH, top.level(), (float) projectile.getX(),
                        (float) projectile.getY(), (float) projectile.getZ(), projectile.getId(), 0F, 0F);
            }
        });
    }

    /** Small accent played in place of the big animation, unless the share roll fails. */
    private static boolean playSubtleAccent(ServerLevel serverLevel, ItemStack basis, WeaponVisualEffectId layer, float tx, float ty, float tz,
                                             float fromX, float fromY, float fromZ) {
        return playSubtleAccent(serverLevel, basis, layer, tx, ty, tz, fromX, fromY, fromZ, false);
    }

    private static boolean playSubtleAccent(ServerLevel serverLevel, ItemStack basis, WeaponVisualEffectId layer,
                                             float tx, float ty, float tz, float fromX, float fromY, float fromZ,
                                             boolean guaranteed) {
        // A guaranteed call skips the 90% share roll and always plays the accent.
        if (!guaranteed && serverLevel.random.nextInt(100) >= SUBTLE_SHARE_PERCENT) {
            return false;
        }
        int pattern = pickAccentIndex(serverLevel, basis, layer);
        int palette = paletteOf(basis, layer);
        float dx = tx - fromX;
        float dy = ty - fromY;
        float dz = tz - fromZ;
        // The lead point sits 35% of the wielder-to-target offset beyond the target. Example:
        // wielder at x 0 and target at x 10 give a lead x of 13.5.
        float leadX = tx + dx * 0.35F;
        float leadY = ty + dy * 0.35F;
        float leadZ = tz + dz * 0.35F;
        // Accent kinds start at 100 and are offset by the chosen accent index.
        broadcastNear(serverLevel, tx, ty, tz, 0, 100 + pattern, 1,
                tx, ty, tz, leadX, leadY, leadZ, palette);
        return true;
    }

	private static final int SOUL_IGNITION_DAMAGE_INTERVAL = 20;
	private static final long SUBTLE_ACCENT_PERCENT = 50L;

	private static int pickAccentIndex(ServerLevel sl, ItemStack weapon, WeaponVisualEffectId fx) {
		if (fx != null && sl.random.nextInt(100) < SUBTLE_ACCENT_PERCENT) // 有一半概率改用该效果的回声池
		{
			List<WeaponVfxSubtleEcho.Echo> pool = WeaponVfxSubtleEcho.forEffect(fx.id);
			if (!pool.isEmpty())
				return 60 + pool.get(sl.random.nextInt(pool.size())).index(); // 回声条目的索引从 60 起
		}
		DeepElement el = pickElement(sl, weapon, fx);
		return WeaponVfxSubtle.pick(el, sl.random.nextLong()).index();
	}

	private static int paletteOf(ItemStack weapon, WeaponVisualEffectId fx) {
		// One bit per element: ordinal 2 gives 4; no effect gives 0.
		return fx == null ? 0 : 1 << fx.element.ordinal();
	}

	private static DeepElement pickElement(ServerLevel sl, ItemStack weapon, WeaponVisualEffectId fx) {
		return fx == null ? DeepElement.METAL : fx.element;
	}

	private static boolean shouldPlay(int attackerId, WeaponVisualEffectId fx, ServerLevel sl, boolean crit) {
		long now = sl.getGameTime();
		String key = attackerId + ":" + fx.id;
		Long ready = EFFECT_COOLDOWN.get(key);
		if (ready != null && now < ready)
			return false;
		int chance = crit ? 76 : 5;
		if (sl.random.nextInt(100) >= chance) {
			// A failed roll still blocks this attacker and effect for 4 ticks, so rapid hits don't
			// each get a fresh roll.
			EFFECT_COOLDOWN.put(key, now + 4L);
			return false;
		}
		// Crit cooldown is 18 to 39 ticks and a normal one is 45 to 89 ticks.
		int cooldown = crit ? 18 + sl.random.nextInt(22) : 45 + sl.random.nextInt(45);
		EFFECT_COOLDOWN.put(key, now + cooldown);
		// Clearing drops every pending cooldown at once, so effects may replay early after the map
		// passes 2048 keys.
		if (EFFECT_COOLDOWN.size() > 2048)
			EFFECT_COOLDOWN.clear();
		return true;
	}

	private static void applyFireGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float visualScale) {
		applyFireGameplay(attacker, target, fx, visualScale, signatureBaseDamage(attacker, target));
	}

	private static void applyFireGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float visualScale, float weaponDamage) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		final int attackerId = attacker == null ? -1 : attacker.getId();
		// Negative damage is clamped to zero.
		weaponDamage = Math.max(0.0F, weaponDamage);
		boolean molten = fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE;
		boolean soul = fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT;
		boolean meteor = fx == WeaponVisualEffectId.BRIMSTONE_METEOR;
		if (!molten && !soul && !meteor)
			return;
		long now = sl.getGameTime();
		// Hold and burn timestamps use game time, while scheduled tasks use TestProcedure's tick;
		// keep each value in its own clock.
		int scheduleTick = TestProcedure.currentTick(sl);
		if (molten) {
			scheduleWaveIgnition(sl, attacker, target, scheduleTick, weaponDamage);
		}
		if (meteor) {
			scheduleMeteorTracking(sl, target, scheduleTick);
			scheduleMeteorExplosionZone(sl, attacker, target, scheduleTick, weaponDamage);
		}
		scheduleFireSoundtrack(sl, attacker, target, fx, scheduleTick);
		// Delay before the final ignition: 128 ticks for the meteor, 92 for the molten wave, 112
		// for soul fire.
		int duration = meteor ? 128 : molten ? 92 : 112;
		TestProcedure.schedule(sl, scheduleTick + duration, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			if (soul)
				igniteSoulForFourSeconds(target); // 魂火：进入 4 秒魂火灼烧状态，而非普通着火
			else
				igniteNormalForFourSeconds(target); // 普通着火 4 秒
		});
		if (!soul)
			return;
		SoulHold previous = SOUL_HOLDS.get(target.getId());
		if (previous != null && previous.expires() > now)
			return; // 同一目标已在托浮中，不重复挂起
		rememberSignatureAi(target);
		// Reuse the recorded flag from a lapsed hold still in the map, because the live flag may
		// be the true value that hold set; with no previous hold, read the mob's flag, and
		// non-mobs count as false.
		boolean previousNoAi = previous != null ? previous.previousNoAi() : target instanceof Mob mob && mob.isNoAi();
		double x = target.getX();
		double baseY = target.getY();
		double z = target.getZ();
		// Lift is clamped to 0.3 to 4.0 times 1.32, minus half the height: scale 1 and height 1.8
		// give baseY + 0.42.
		double targetY = baseY + 1.32 * Mth.clamp(visualScale, 0.3F, 4.0F) - target.getBbHeight() * 0.5;
		// Rise runs from 12 to 22 ticks, descent starts at 90 and the hold ends at 104, in step
		// with the teleport sound at 22 and the extinguish at 104.
		SOUL_HOLDS.put(target.getId(), new SoulHold(now + 104L, now + 12L, now + 22L, now + 90L, x, baseY, targetY, z, previousNoAi, attackerId, weaponDamage));
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0F;
	}

	private static void igniteNormalForFourSeconds(LivingEntity target) {
		igniteNormalForTicks(target, 80);
	}

	private static void igniteNormalForTicks(LivingEntity target, int ticks) {
		// Normal fire and soul burn are kept exclusive.
		SOUL_BURNS.remove(target.getId());
		// A longer existing fire is kept.
		target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
	}

	private static void igniteSoulForFourSeconds(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		SoulBurn previous = SOUL_BURNS.get(target.getId());
		// Refreshing a burn that is still active keeps its pending damage tick, so re-ignition
		// adds no extra hit; a fresh burn deals damage on its first tick.
		long nextDamage = previous != null && previous.expires() > now ? previous.nextDamage() : now;
		// Attacker -1 and a 20-tick period mean tickSoulBurn takes the plain 1-point fire-damage
		// branch every 20 ticks for 80 ticks.
		SOUL_BURNS.put(target.getId(), new SoulBurn(now + 80L, nextDamage, -1, 1.0F, SOUL_IGNITION_DAMAGE_INTERVAL));
		target.setRemainingFireTicks(0);
		emitSoulBurnParticles(target, 10);
	}

	private static void emitSoulBurnParticles(LivingEntity target, int count) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.48, target.getZ(), count, Math.max(0.08, target.getBbWidth() * 0.24), target.getBbHeight() * 0.30, Math.max(0.08, target.getBbWidth() * 0.24), 0.012);
	}

	private static void tickSoulBurn(LivingEntity target) {
		SoulBurn burn = SOUL_BURNS.get(target.getId());
		if (burn == null || !(target.level() instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		if (!target.isAlive() || now >= burn.expires()) {
			SOUL_BURNS.remove(target.getId());
			return;
		}
		target.setRemainingFireTicks(0); // 魂火压制普通火焰
		// Particles appear every third game tick.
		if (now % 3L == 0L)
			emitSoulBurnParticles(target, 4);
		if (now >= burn.nextDamage()) {
			// 有攻击者且周期为 6 时按捕获的武器造成伤害；否则按普通火焰造成 1 点伤害
			if (burn.attackerId() >= 0 && burn.period() == 6)
				hurtWithCapturedWeapon(sl, burn.attackerId(), target, burn.weaponDamage() * 0.001F);
			else
				target.hurt(target.damageSources().onFire(), 1F);
			// Expiry stays fixed; only the next damage tick advances.
			SOUL_BURNS.put(target.getId(), new SoulBurn(burn.expires(), now + burn.period(), burn.attackerId(), burn.weaponDamage(), burn.period()));
		}
	}

	private record WaveOrigin(double x, double y, double z, double dirX, double dirZ) {}

	private static WaveOrigin waveOrigin(LivingEntity attacker, LivingEntity primaryTarget) {
		double dx = attacker == null ? 1.0 : primaryTarget.getX() - attacker.getX();
		double dz = attacker == null ? 0.0 : primaryTarget.getZ() - attacker.getZ();
		double length = Math.sqrt(dx * dx + dz * dz);
		// Null attacker, or attacker and target at the same spot, falls back to the +X direction.
		if (length < 1.0E-3) {
			dx = 1.0;
			dz = 0.0;
			length = 1.0;
		}
		double dirX = dx / length;
		double dirZ = dz / length;
		// With the target 1 block away, the origin moves 2 blocks past it; at 3 blocks or more it
		// stays on the target.
		double shift = Math.max(0.0, 3.0 - length); // 目标距攻击者不足 3 格时，把起点沿方向向前推
		return new WaveOrigin(primaryTarget.getX() + dirX * shift, primaryTarget.getY(), primaryTarget.getZ() + dirZ * shift, dirX, dirZ);
	}

	private static void scheduleWaveIgnition(ServerLevel sl, LivingEntity attacker, LivingEntity primaryTarget, int now, float weaponDamage) {
		WaveOrigin o = waveOrigin(attacker, primaryTarget);
		final double originX = o.x(), originY = o.y(), originZ = o.z(), dirX = o.dirX(), dirZ = o.dirZ();
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final int primaryId = primaryTarget.getId();
		for (int delay = 7; delay <= 91; delay += 7) {
			// The front moves from about -1.32 at delay 7 to about 6.90 at delay 91, over 13
			// pulses.
			final double front = -2.0 + 9.0 * (delay / 92.0); // 波前随延迟推进
			TestProcedure.schedule(sl, now + delay, () -> {
				double centerX = originX + dirX * (front - 0.65), centerZ = originZ + dirZ * (front - 0.65);
				AABB query = new AABB(centerX - 3.6, originY - 8.0, centerZ - 3.6, centerX + 3.6, originY + 8.0, centerZ + 3.6);
				for (LivingEntity entity : sl.getEntitiesOfClass(LivingEntity.class, query)) {
					// 主目标总会受影响；其余只影响攻击者以外的敌对生物
					if (!entity.isAlive())
						continue;
					boolean primary = entity.getId() == primaryId;
					if (!primary && (entity.getId() == attackerId || !(entity instanceof Enemy)))
						continue;
					double rx = entity.getX() - originX, rz = entity.getZ() - originZ, along = rx * dirX + rz * dirZ, lateral = rx * (-dirZ) + rz * dirX;
					double radius = entity.getBbWidth() * 0.5;
					// The hit strip runs from 2.2 behind to 0.9 ahead of the front and 1.5 to
					// either side, widened by half the entity's width.
					if (along > front + 0.9 + radius || along < front - 2.2 - radius || Math.abs(lateral) > 1.5 + radius)
						continue;
					// There is no per-entity dedupe, so an entity that stays in the strip is hit
					// by each pulse.
					hurtWithCapturedWeapon(sl, attackerId, entity, weaponDamage * 0.001F);
					// Normal ignition also clears any soul burn.
					igniteNormalForTicks(entity, 200);
				}
			});
		}
	}

	private static void scheduleMeteorTracking(ServerLevel sl, LivingEntity target, int now) {
		final int targetId = target.getId();
		// There are 16 broadcasts, every 2 ticks, ending at the tick-30 explosion.
		for (int delay = 0; delay <= 30; delay += 2) {
			TestProcedure.schedule(sl, now + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				float x = (float) target.getX(), y = (float) (target.getY() + target.getBbHeight() * 0.5), z = (float) target.getZ();
				broadcastNear(sl, x, y, z, WeaponVisualEffectId.BRIMSTONE_METEOR.id, 4, 0, x, y, z, targetId, 0f, 0f);
			});
		}
	}

	private static void scheduleMeteorExplosionZone(ServerLevel sl, LivingEntity attacker, LivingEntity primaryTarget, int now, float weaponDamage) {
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final int primaryId = primaryTarget.getId();
		// 30 tick 后爆炸：主目标受两倍武器伤害，随后 60 tick 内逐次点燃 4 格内的敌对目标
		TestProcedure.schedule(sl, now + 30, () -> {
			// The explosion still runs if the target died, and then only the zone applies; it is
			// skipped if the target changed level.
			if (primaryTarget.level() != sl)
				return;
			double x = primaryTarget.getX(), y = primaryTarget.getY(), z = primaryTarget.getZ();
			if (primaryTarget.isAlive())
				hurtWithCapturedWeapon(sl, attackerId, primaryTarget, weaponDamage * 2.0F);
			// This set is shared by all seven pulses, from 0 to 60 ticks, so each entity is
			// ignited once per zone.
			Set<Integer> zoneIgnited = new HashSet<>();
			for (int delay = 0; delay <= 60; delay += 10) {
				TestProcedure.schedule(sl, now + 30 + delay, () -> {
					// The zone stays where the target was when the explosion fired.
					AABB area = new AABB(x - 4.0, y - 2.0, z - 4.0, x + 4.0, y + 3.0, z + 4.0);
					for (LivingEntity entity : sl.getEntitiesOfClass(LivingEntity.class, area)) {
						if (!entity.isAlive() || zoneIgnited.contains(entity.getId()))
							continue;
						boolean primary = entity.getId() == primaryId;
						if (!primary && (entity.getId() == attackerId || !(entity instanceof Enemy)))
							continue;
						double dx = entity.getX() - x, dz = entity.getZ() - z;
						// Trims the square box to a circle of radius 4.
						if (dx * dx + dz * dz > 16.0) // 水平 4 格以内
							continue;
						zoneIgnited.add(entity.getId());
						// 每个实体在整个区域持续期间只点燃一次
						igniteNormalForTicks(entity, 60);
					}
				});
			}
		});
	}

	private static void scheduleFireSoundtrack(ServerLevel sl, LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, int now) {
		if (fx == WeaponVisualEffectId.MOLTEN_FIRE_WAVE) {
			// 烈焰波：熔岩声沿波前推进
			WaveOrigin o = waveOrigin(attacker, target);
			int[] lavaTicks = {0, 16, 32, 48, 64, 80};
			for (int delay : lavaTicks) {
				double front = -2.0 + 9.0 * (delay / 92.0);
				double x = o.x() + o.dirX() * front, z = o.z() + o.dirZ() * front;
				// Pitch rises with delay, reaching 1.17 at tick 80.
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, x, o.y(), z, SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 0.72F, 1.05F + delay * .0015F));
			}
			TestProcedure.schedule(sl, now, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .58F, 1.25F));
			TestProcedure.schedule(sl, now + 86, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .72F, 1.10F));
			return;
		}
		if (fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
			// 魂火新月：点火 → 托浮时的传送声 → 两次火声 → 熄火
			TestProcedure.schedule(sl, now, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .48F, 1.75F));
			TestProcedure.schedule(sl, now + 22, () -> sl.playSound(null, target.getX(), target.getY() + .8, target.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .42F, 1.65F));
			for (int delay : new int[] {46, 74}) {
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .36F, 1.85F));
			}
			TestProcedure.schedule(sl, now + 104, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .50F, 1.70F));
			return;
		}
		if (fx != WeaponVisualEffectId.BRIMSTONE_METEOR)
			return;
		// 陨石：升空 → 下落 → 爆炸 → 余火渐收
		TestProcedure.schedule(sl, now, () -> {
			sl.playSound(null, target.getX(), target.getY() + 6.0, target.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, .90F, .65F);
			sl.playSound(null, target.getX(), target.getY() + 4.0, target.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, .40F, 1.65F);
		});
		TestProcedure.schedule(sl, now + 12, () -> sl.playSound(null, target.getX(), target.getY() + 2.0, target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .46F, .80F));
		TestProcedure.schedule(sl, now + 30, () -> {
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.10F, .82F);
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, .78F, .85F);
		});
		TestProcedure.schedule(sl, now + 50, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, .48F, .95F));
		TestProcedure.schedule(sl, now + 70, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, .42F, 1.15F));
		TestProcedure.schedule(sl, now + 90, () -> sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .42F, .95F));
	}

	/**
	 * Releases only the hold whose expiry matches, then puts the target back at its recorded
	 * position with no velocity.
	 */
	private static void releaseSoulHold(LivingEntity target, long expectedExpiry) {
		SoulHold hold = SOUL_HOLDS.get(target.getId());
		if (hold == null || hold.expires() != expectedExpiry)
			return; // 同目标新托浮已覆盖：旧超时任务不能替新窗口落回地面并恢复 AI
		SOUL_HOLDS.remove(target.getId());
		refreshSignatureAi(target);
		target.teleportTo(hold.x(), hold.baseY(), hold.z());
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0F;
	}

	/** Schedules the poison gameplay of Venom Briar Fang, Miasma Shroud and Plague Nova hits. */
	private static void applyPoisonGameplay(final net.minecraft.world.entity.LivingEntity attacker,
			final net.minecraft.world.entity.LivingEntity target, final WeaponVisualEffectId fx) {
		if (!(target != null && target.level() instanceof ServerLevel sl)) return;
		if (fx != WeaponVisualEffectId.VENOM_BRIAR_FANG && fx != WeaponVisualEffectId.MIASMA_SHROUD
				&& fx != WeaponVisualEffectId.PLAGUE_NOVA) return;
		final int now = TestProcedure.currentTick(sl);
		final net.minecraft.world.entity.LivingEntity bearer = target;
		final net.minecraft.world.entity.LivingEntity caster = attacker;
		final int casterId = attacker == null ? -1 : attacker.getId();
		// Sixteen percent of the base damage with a 0.25 floor; a base of 5 gives 0.8 per wave.
		final float plaguePulseDamage = Math.max(0.25f, signatureBaseDamage(attacker, target) * 0.16f);
		if (fx == WeaponVisualEffectId.VENOM_BRIAR_FANG) {
			final double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.5, z = target.getZ();
			TestProcedure.schedule(sl, now + 7, () -> sl.playSound(null, x, y, z,
					SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.70f));
			TestProcedure.schedule(sl, now + 26, () -> {
				// The target may have died or changed level during the 26-tick delay.
				if (target.isAlive() && target.level() == sl) {
					applyVisiblePoison(sl, casterId, target, 110);
				}
				sl.playSound(null, x, y, z, SoundEvents.SPIDER_AMBIENT,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.64f);
				sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.86f, 1.28f);
			});
			// x and z are fixed at the hit, but the height follows the target as it is now.
			TestProcedure.schedule(sl, now + 35, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.SLIME_JUMP, net.minecraft.sounds.SoundSource.PLAYERS, 0.38f, 0.72f));
			TestProcedure.schedule(sl, now + 48, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.GRASS_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 0.56f, 0.64f));
			// Plays at 56, 70 and 84 ticks.
			for (int delay = 56; delay <= 84; delay += 14) {
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, x, target.getY(), z,
						SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.20f, 1.35f));
			}
			TestProcedure.schedule(sl, now + 98, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.34f, 0.52f));
			return;
		}
		if (fx == WeaponVisualEffectId.MIASMA_SHROUD) {
			final int chainId = NEXT_MIASMA_CHAIN_ID++;
			// Keeps chain ids in 1..1_000_000, and an int overflow to a negative value also resets
			// to 1.
			if (NEXT_MIASMA_CHAIN_ID <= 0 || NEXT_MIASMA_CHAIN_ID > 1_000_000) {
				NEXT_MIASMA_CHAIN_ID = 1;
			}
			// Twelve percent with a 0.25 floor; a base of 5 gives 0.6 per pulse, and any base
			// below about 2.08 gets the floor.
			final float pulseDamage = Math.max(0.25f, signatureBaseDamage(attacker, target) * 0.12f);
			final MiasmaChain chain = new MiasmaChain(chainId, casterId, now, pulseDamage);
			chain.visited.add(target.getId());
			sl.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
					SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.54f);
			beginMiasmaHost(sl, chain, target, now);
			// This reads chain.generation when the task runs, not when it is scheduled, so it
			// always matches and ends the chain 600 ticks after the hit, however many hops it
			// made.
			TestProcedure.schedule(sl, now + 600, () -> finishMiasmaChain(sl, chain,
					chain.generation));
			return;
		}
		// Mutable so wave 0 can move the blast centre to where the bearer stands then; the two
		// earlier sounds use the hit position.
		final double[] blast = {bearer.getX(), bearer.getY() + bearer.getBbHeight() * 0.5, bearer.getZ()};
		// Shared by all waves: poison and damage land on every wave in range, but each entity's
		// effect broadcast happens once.
		final java.util.Set<Integer> infected = new java.util.HashSet<>();
		// Waves are 8 ticks apart. Radii grow to 4.2 and then hold; both arrays must keep the same
		// length.
		final int[] waveTicks = {30, 38, 46, 54, 62, 70, 78, 86, 94, 102};
		final double[] radii = {1.2, 2.2, 3.25, 4.2, 4.2, 4.2, 4.2, 4.2, 4.2, 4.2};
		TestProcedure.schedule(sl, now + 4, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.50f, 0.52f));
		TestProcedure.schedule(sl, now + 18, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.62f));
		for (int wave = 0; wave < waveTicks.length; wave++) {
			final int waveIndex = wave;
			TestProcedure.schedule(sl, now + waveTicks[wave], () -> {
				if (waveIndex == 0) {
					blast[0] = bearer.getX();
					blast[1] = bearer.getY() + bearer.getBbHeight() * 0.5;
					blast[2] = bearer.getZ();
					sl.playSound(null, blast[0], blast[1], blast[2],
							net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
							net.minecraft.sounds.SoundSource.PLAYERS, 0.78f, 1.38f);
					sl.playSound(null, blast[0], blast[1], blast[2], SoundEvents.SLIME_SQUISH,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.88f, 0.58f);
				} else {
					sl.playSound(null, blast[0], blast[1], blast[2], SoundEvents.WITCH_DRINK,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.28f, 0.82f + waveIndex * 0.12f);
				}
				poisonNovaWave(sl, target, caster, blast[0], blast[1], blast[2], radii[waveIndex],
						100, plaguePulseDamage, casterId, infected);
			});
		}
		TestProcedure.schedule(sl, now + 102, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.54f));
	}

	private static boolean applyVisiblePoison(final ServerLevel sl, final int casterId,
			final net.minecraft.world.entity.LivingEntity target, final int durationTicks) {
		// Returns false only for a dead, missing or off-level target; any other call counts as
		// poisoned.
		if (target == null || !target.isAlive() || target.level() != sl) return false;
		final net.minecraft.world.entity.LivingEntity caster = sl.getEntity(casterId) instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
		final int duration = Math.max(1, durationTicks);
		final boolean vanilla = target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.POISON, duration, 0, false, true, true), caster);
		// When vanilla poison took or is already present, the fallback entry is dropped so the two
		// never stack.
		if (vanilla || target.hasEffect(net.minecraft.world.effect.MobEffects.POISON)) {
			SIGNATURE_POISONS.remove(target.getId());
			return true;
		}
		final long now = sl.getGameTime();
		final var previous = SIGNATURE_POISONS.get(target.getId());
		// Refreshing an active fallback keeps its damage schedule, so repeated hits neither delay
		// nor speed up the next tick; a new entry first hurts 25 ticks later.
		final long nextDamage = previous != null && previous.expires() > now
				? previous.nextDamage() : now + 25L;
		SIGNATURE_POISONS.put(target.getId(), new SignaturePoison(now + duration, nextDamage, casterId));
		emitSignaturePoisonParticles(target, 5);
		return true;
	}

	private static void emitSignaturePoisonParticles(final net.minecraft.world.entity.LivingEntity target, final int count) {
		if (!(target.level() instanceof ServerLevel sl)) return;
		sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
				target.getX(), target.getY() + target.getBbHeight() * 0.52, target.getZ(),
				count, Math.max(0.08, target.getBbWidth() * 0.32), target.getBbHeight() * 0.34,
				Math.max(0.08, target.getBbWidth() * 0.32), 0.02);
	}

	private static void tickSignaturePoison(final net.minecraft.world.entity.LivingEntity target) {
		final var poison = SIGNATURE_POISONS.get(target.getId());
		if (poison == null || !(target.level() instanceof ServerLevel sl)) return;
		final long now = sl.getGameTime();
		if (!target.isAlive() || now >= poison.expires()) {
			SIGNATURE_POISONS.remove(target.getId());
			return;
		}
		// Particles every 5 game ticks, damage every 25.
		if (now % 5L == 0L) emitSignaturePoisonParticles(target, 2);
		if (now < poison.nextDamage()) return;
		// Fallback poison never takes the target below 1 health.
		final float amount = Math.min(1f, Math.max(0f, target.getHealth() - 1f));
		if (amount > 0f) hurtPoisonPulse(sl, poison.casterId(), target, amount);
		if (target.isAlive()) {
			SIGNATURE_POISONS.put(target.getId(), new SignaturePoison(poison.expires(), now + 25L,
					poison.casterId()));
		} else {
			SIGNATURE_POISONS.remove(target.getId());
		}
	}

	private static void beginMiasmaHost(final ServerLevel sl, final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host,
			final int now) {
		if (!chain.active || host == null) return;
		// The whole chain lasts at most 600 ticks from the first hit.
		if (now - chain.startedAt >= 600) {
			finishMiasmaChain(sl, chain, chain.generation);
			return;
		}
		final net.minecraft.world.entity.LivingEntity previousHost = chain.host;
		// The first host or the same host snaps the cloud onto it; a new host makes it glide from
		// where the cloud is now.
		if (previousHost == null || previousHost == host) {
			chain.traveling = false;
		} else {
			chain.travelFromX = chain.cloudX;
			chain.travelFromY = chain.cloudY;
			chain.travelFromZ = chain.cloudZ;
			chain.traveling = true;
		}
		chain.host = host;
		chain.hostStartedAt = now;
		refreshMiasmaCloudPosition(chain, now);
		// Bumping the generation after the reposition invalidates every task scheduled for the
		// previous host, because each one compares the generation it captured.
		final int generation = ++chain.generation;
		// Shield lasts 120 game ticks, the same span a host keeps the cloud.
		chain.shieldExpiry = sl.getGameTime() + 120L;
		MIASMA_SHIELDS.put(host.getId(), chain.shieldExpiry);
		// Caps the map by dropping every shield once it passes 256 entries.
		if (MIASMA_SHIELDS.size() > 256) MIASMA_SHIELDS.clear();
		applyVisiblePoison(sl, chain.casterId, host, 100);
		broadcastMiasmaChain(sl, chain, host, false);
		TestProcedure.schedule(sl, now + 1, () -> tickMiasmaCloud(sl, chain, generation, host));
		// Four damage pulses per host, with pitch rising from 0.56 to about 0.89.
		final int[] pulseOffsets = {20, 48, 76, 102};
		for (int pulse = 0; pulse < pulseOffsets.length; pulse++) {
			final float pitch = 0.56f + pulse * 0.11f;
			TestProcedure.schedule(sl, now + pulseOffsets[pulse], () -> {
				if (!isCurrentMiasmaHost(chain, generation, host)) return;
				refreshMiasmaCloudPosition(chain, TestProcedure.currentTick(sl));
				final double x = chain.cloudX, y = chain.cloudY, z = chain.cloudZ;
				miasmaDamagePulse(sl, chain, host, x, y, z);
				sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.30f, pitch);
			});
		}
		// Armor corrosion every second while the cloud stays on this host.
		for (int corrosionOffset = 20; corrosionOffset <= 100; corrosionOffset += 20) {
			// Fires at 20, 40, 60, 80 and 100 ticks, costing each armor piece up to 5 durability
			// per host.
			final int elapsed = corrosionOffset;
			TestProcedure.schedule(sl, now + elapsed,
					() -> corrodeMiasmaHost(sl, chain, generation, host, elapsed));
		}
		// At 100 ticks the end visual starts early if the cloud hasn't moved on.
		TestProcedure.schedule(sl, now + 100, () -> {
			if (isCurrentMiasmaHost(chain, generation, host)) {
				broadcastMiasmaChain(sl, chain, host, true);
			}
		});
		// Ends the chain 120 ticks into this host unless a hop has changed the generation.
		TestProcedure.schedule(sl, now + 120, () -> finishMiasmaChain(sl, chain, generation));
	}

	private static void tickMiasmaCloud(final ServerLevel sl, final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host) {
		if (!isCurrentMiasmaHost(chain, generation, host)) return;
		final int now = TestProcedure.currentTick(sl);
		refreshMiasmaCloudPosition(chain, now);
		final int hostAge = now - chain.hostStartedAt;
		if (now - chain.startedAt >= 600 || hostAge >= 120) {
			finishMiasmaChain(sl, chain, generation);
			return;
		}
		// Only jump if the 20-tick glide can finish within the chain's 600-tick lifetime.
		final boolean canFinishTravel = now + 20 <= chain.startedAt + 600;
		// Jump once the host dies or after 60 ticks on it; with no candidate the cloud stays until
		// the 120-tick limit.
		if ((!host.isAlive() || hostAge >= 60) && canFinishTravel) {
			final net.minecraft.world.entity.LivingEntity next = findNextMiasmaHost(sl, chain, host);
			if (next != null) {
				applyVisiblePoison(sl, chain.casterId, host, 100);
				// Removes the entry only if it still holds this chain's expiry, so a newer shield
				// from another chain on the same entity stays.
				MIASMA_SHIELDS.remove(host.getId(), chain.shieldExpiry);
				chain.visited.add(next.getId());
				sl.playSound(null, next.getX(), next.getY() + next.getBbHeight() * 0.5, next.getZ(),
						SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.72f);
				beginMiasmaHost(sl, chain, next, now);
				return;
			}
		}
		TestProcedure.schedule(sl, now + 1, () -> tickMiasmaCloud(sl, chain, generation, host));
	}

	private static void refreshMiasmaCloudPosition(final MiasmaChain chain, final int now) {
		final net.minecraft.world.entity.LivingEntity host = chain.host;
		if (host == null) return;
		final double targetX = host.getX(), targetY = host.getY() + host.getBbHeight() * 0.5, targetZ = host.getZ();
		if (!chain.traveling) {
			chain.cloudX = targetX;
			chain.cloudY = targetY;
			chain.cloudZ = targetZ;
			return;
		}
		// Travel takes 20 ticks. At 10 ticks progress is 0.5, glide is 0.5 and the sine lifts the
		// cloud by its full 0.65.
		final float progress = Math.max(0f, Math.min(1f,
				(now - chain.hostStartedAt) / 20.0f));
		// Smooth-step glide toward the new host, lifted into an arc by a sine term.
		final float glide = progress * progress * (3f - 2f * progress);
		chain.cloudX = chain.travelFromX + (targetX - chain.travelFromX) * glide;
		chain.cloudY = chain.travelFromY + (targetY - chain.travelFromY) * glide
				+ Math.sin(progress * Math.PI) * 0.65;
		chain.cloudZ = chain.travelFromZ + (targetZ - chain.travelFromZ) * glide;
		// Once arrived, later refreshes lock the cloud onto the host.
		if (progress >= 1f) chain.traveling = false;
	}

	private static void corrodeMiasmaHost(final ServerLevel sl, final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host, final int elapsedTicks) {
		if (!isCurrentMiasmaHost(chain, generation, host) || !host.isAlive() || host.level() != sl) return;
		for (final net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
				net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
				net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
			final ItemStack armor = host.getItemBySlot(slot);
			if (!armor.isEmpty() && armor.isDamageableItem()) {
				armor.hurtAndBreak(1, sl, host, durabilityItem -> {});
			}
		}
		// The magic damage starts only from 40 ticks on.
		if (elapsedTicks < 40) return;
		// Marks the host while this listener deals its own damage; the finally removes the mark
		// even if hurt throws.
		INTERNAL_SIGNATURE_DAMAGE.add(host.getId());
		try {
			// Invulnerability frames are cleared so the small magic tick always lands.
			host.invulnerableTime = 0;
			// Cleared again after a hit so that this tick's invulnerability doesn't block the next
			// damage the host takes.
			if (host.hurt(host.damageSources().magic(), 0.05f)) host.invulnerableTime = 0;
		} finally {
			INTERNAL_SIGNATURE_DAMAGE.remove(host.getId());
		}
	}

	private static boolean isCurrentMiasmaHost(final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host) {
		return chain.active && chain.generation == generation && chain.host == host;
	}

	private static net.minecraft.world.entity.LivingEntity findNextMiasmaHost(final ServerLevel sl,
			final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host) {
		refreshMiasmaCloudPosition(chain, TestProcedure.currentTick(sl));
		final double x = chain.cloudX, y = chain.cloudY, z = chain.cloudZ;
		net.minecraft.world.entity.LivingEntity nearest = null;
		// Starting at 64 = 8² turns the 8-block box into a sphere: only candidates strictly closer
		// than 8 blocks qualify.
		double best = 64.0;
		final double r = 8.0;
		for (net.minecraft.world.entity.LivingEntity candidate : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - r, y - r, z - r, x + r, y + r, z + r))) {
			// The caster, the current host and every earlier host are never chosen, so a chain
			// can't bounce back.
			if (!candidate.isAlive() || candidate == host || candidate.getId() == chain.casterId
					|| chain.visited.contains(candidate.getId())) continue;
			final double distance = candidate.distanceToSqr(x, y, z);
			if (distance < best) {
				best = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	private static void miasmaDamagePulse(final ServerLevel sl, final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host,
			final double x, final double y, final double z) {
		final double radius = 2.65;
		for (net.minecraft.world.entity.LivingEntity living : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - radius, y - 2.0, z - radius, x + radius, y + 2.0, z + radius))) {
			// A sphere of radius 2.65 inside a box 2 blocks high each way. The caster is excluded
			// by id; the host is hurt too when in range.
			if (!living.isAlive() || living.getId() == chain.casterId || living.distanceToSqr(x, y, z) > radius * radius) continue;
			applyVisiblePoison(sl, chain.casterId, living, 100);
			hurtPoisonPulse(sl, chain.casterId, living, chain.pulseDamage);
		}
		// The host's poison is renewed each pulse even when it is outside the sphere.
		applyVisiblePoison(sl, chain.casterId, host, 100);
	}

	private static void finishMiasmaChain(final ServerLevel sl, final MiasmaChain chain, final int generation) {
		// A stale end task from an earlier host or a second call does nothing.
		if (!chain.active || chain.generation != generation) return;
		chain.active = false;
		final net.minecraft.world.entity.LivingEntity host = chain.host;
		if (host != null) {
			// The last host keeps 200 ticks of poison after the cloud ends.
			applyVisiblePoison(sl, chain.casterId, host, 200);
			MIASMA_SHIELDS.remove(host.getId(), chain.shieldExpiry);
			broadcastMiasmaChain(sl, chain, host, true);
			sl.playSound(null, host.getX(), host.getY(), host.getZ(), SoundEvents.FIRE_EXTINGUISH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.54f, 0.46f);
		}
	}

	private static void broadcastMiasmaChain(final ServerLevel sl, final MiasmaChain chain,
			final net.minecraft.world.entity.LivingEntity host, final boolean ending) {
		final float x = (float) host.getX(), y = (float) (host.getY() + host.getBbHeight() * 0.5), z = (float) host.getZ();
		broadcastNear(sl, x, y, z, WeaponVisualEffectId.MIASMA_SHROUD.id, 7, 3, x, y, z, chain.id, host.getId(),
				ending ? 1f : 0f, 1 << DeepElement.POISON.ordinal(), sizeScaleOf(host));
	}

	/** Poisons and damages every living entity within one nova wave's radius. */
	private static void poisonNovaWave(final ServerLevel sl, final net.minecraft.world.entity.LivingEntity victim,
			final net.minecraft.world.entity.LivingEntity caster, final double x, final double y, final double z,
			final double radius, final int duration, final float pulseDamage, final int casterId,
			final java.util.Set<Integer> infected) {
		for (net.minecraft.world.entity.LivingEntity living : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - radius, y - 1.8, z - radius, x + radius, y + 2.2, z + radius))) {
			// The caster is excluded by reference, not by id, and the box reaches 1.8 below and
			// 2.2 above the centre.
			if (!living.isAlive() || living == caster || living.distanceToSqr(x, y, z) > radius * radius) continue;
			applyVisiblePoison(sl, casterId, living, duration);
			hurtPoisonPulse(sl, casterId, living, pulseDamage);
			// Only living entities hit for the first time in this nova get the infection
			// broadcast.
			if (!living.isAlive() || !infected.add(living.getId())) continue;
			final float lx = (float) living.getX(), ly = (float) (living.getY() + living.getBbHeight() * 0.5), lz = (float) living.getZ();
			broadcastNear(sl, lx, ly, lz, WeaponVisualEffectId.PLAGUE_NOVA.id, 6, 3, lx, ly, lz,
					living.getId(), 0f, 0f, 1 << DeepElement.POISON.ordinal(), sizeScaleOf(living));
		}
	}

	/** Plays the Miasma shield's defence effect while the bearer's shield is still active. */
	private static void triggerMiasmaDefense(final ServerLevel sl, final net.minecraft.world.entity.LivingEntity bearer,
			final net.minecraft.world.entity.Entity source) {
		final Long expiry = MIASMA_SHIELDS.get(bearer.getId());
		if (expiry == null) return;
		// Expired shields are removed lazily, here on a hit.
		if (sl.getGameTime() > expiry) {
			MIASMA_SHIELDS.remove(bearer.getId());
			return;
		}
		final float x = (float) bearer.getX(), y = (float) (bearer.getY() + bearer.getBbHeight() * 0.5), z = (float) bearer.getZ();
		// With no source entity the effect points from the bearer to itself.
		final float sx = source != null ? (float) source.getX() : x;
		final float sy = source != null ? (float) source.getY() : y;
		final float sz = source != null ? (float) source.getZ() : z;
		broadcastNear(sl, x, y, z, WeaponVisualEffectId.MIASMA_SHROUD.id, 5, 4, x, y, z, sx, sy, sz,
				1 << DeepElement.POISON.ordinal(), sizeScaleOf(bearer));
		sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.34f, 1.42f);
	}

	private static void applyLightGameplay(
			LivingEntity attacker,
			LivingEntity target,
			WeaponVisualEffectId fx,
			float weaponDamage,
			float visualScale) {
		if (target == null || !(target.level() instanceof ServerLevel sl)) {
			return;
		}
		if (fx != WeaponVisualEffectId.SERAPH_SKY_PILLAR
				&& fx != WeaponVisualEffectId.ASTRAL_STAR_LANCE
				&& fx != WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
			return;
		}

		int now = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		// Negative damage counts as zero. Later clamps still apply their minimum damage.
		float captured = Math.max(0.0F, weaponDamage);
		float lightScale = Mth.clamp(visualScale, 0.2F, 6.0F);
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.5D;
		double z = target.getZ();

		if (fx == WeaponVisualEffectId.SERAPH_SKY_PILLAR) {
			List<LivingEntity> beamTargets = new ArrayList<>();
			beamTargets.add(target);
			List<LivingEntity> nearbyEnemies = sl.getEntitiesOfClass(LivingEntity.class, new AABB(
					x - 10.0D, y - 10.0D, z - 10.0D,
					x + 10.0D, y + 10.0D, z + 10.0D));
			for (LivingEntity nearby : nearbyEnemies) {
				// The squared-distance test trims the 20-block cube to a 10-block sphere. Only
				// living non-player enemies other than the target and attacker join.
				if (nearby.getId() == target.getId()
						|| nearby.getId() == attackerId
						|| !(nearby instanceof Enemy)
						|| nearby instanceof Player
						|| !nearby.isAlive()
						|| !(nearby.distanceToSqr(x, y, z) <= 100.0D)) {
					continue;
				}
				beamTargets.add(nearby);
			}
			// Sorting by id gives a fixed processing order regardless of query order.
			beamTargets.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
			for (LivingEntity beamTarget : beamTargets) {
				boolean primary = beamTarget.getId() == target.getId();
				float bx = (float) beamTarget.getX();
				float by = (float) (beamTarget.getY() + beamTarget.getBbHeight() * 0.5D);
				float bz = (float) beamTarget.getZ();
				float beamWidth = seraphBeamWidthOf(beamTarget);
				applyMovementHold(beamTarget, sl.getGameTime() + 15L, false);
				if (!primary) {
					float ax = (float) (attacker == null ? bx : attacker.getX());
					float ay = (float) (attacker == null ? by + 1.0D : attacker.getEyeY());
					float az = (float) (attacker == null ? bz + 1.0D : attacker.getZ());
					broadcastNear(
							sl,
							bx,
							by,
							bz,
							fx.id,
							1,
							6,
							bx,
							by,
							bz,
							ax,
							ay,
							az,
							attacker == null ? (1 << fx.element.ordinal()) : paletteOf(attacker.getMainHandItem(), fx),
							beamWidth);
				}
				lightSound(sl, bx, by, bz, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME,
						primary ? 0.34F : 0.16F, primary ? 1.30F : 1.65F);
				lightSound(sl, bx, by, bz, now, 9, SoundEvents.BEACON_ACTIVATE,
						primary ? 0.52F : 0.22F, primary ? 1.55F : 1.85F);
				lightSound(sl, bx, by, bz, now, 10, SoundEvents.TOTEM_USE,
						primary ? 0.38F : 0.16F, 1.80F);
				lightSound(sl, bx, by, bz, now, 12, SoundEvents.NOTE_BLOCK_BELL.value(),
						primary ? 0.30F : 0.12F, 2.00F);
				lightSound(sl, bx, by, bz, now, 24, SoundEvents.BEACON_DEACTIVATE,
						primary ? 0.30F : 0.12F, 1.55F);
				lightSound(sl, bx, by, bz, now, 0, SoundEvents.BEACON_AMBIENT,
						primary ? 0.24F : 0.10F, 2.00F);
				lightSound(sl, bx, by, bz, now, 10, SoundEvents.BEACON_AMBIENT,
						primary ? 0.28F : 0.12F, 2.00F);
				lightSound(sl, bx, by, bz, now, 14, SoundEvents.BEACON_POWER_SELECT,
						primary ? 0.24F : 0.10F, 1.90F);
				// Three damage pulses are scheduled at ticks 10, 12 and 14. Each one re-checks
				// that the target is alive and in this level, and that it still touches the beam.
				for (int delay = 10; delay <= 14; delay += 2) {
					TestProcedure.schedule(sl, now + delay, () -> {
						if (!beamTarget.isAlive() || beamTarget.level() != sl) {
							return;
						}
						// Passing 1.0 fixes the vertical band at 0.9 below to 79.1 above the beam
						// centre, whatever the visual scale. The radius is 11/24 of the beam
						// width.
						if (!seraphRayContact(beamTarget, bx, by, bz, beamWidth * 11.0F / 24.0F, 1.0F)) {
							return;
						}
						boolean undead = beamTarget.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE);
						// For example, with captured 10 an undead primary gets 2.5, capped to
						// 1.75, while a non-undead secondary gets 1.26, capped to 0.875. With
						// captured 0 the floor still deals 0.10 or 0.07.
						float factor = (undead ? 0.25F : 0.18F) * (primary ? 1.0F : 0.70F);
						float cap = (undead ? 1.75F : 1.25F) * (primary ? 1.0F : 0.70F);
						float amount = Mth.clamp(captured * factor, primary ? 0.10F : 0.07F, cap);
						if (!hurtWithCapturedWeapon(sl, attackerId, beamTarget, amount)) {
							return;
						}
						beamTarget.addEffect(new MobEffectInstance(
								MobEffects.GLOWING, 10, 0, false, true, true));
					});
				}
			}
			return;
		}

		if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE) {
			applyMovementHold(target, sl.getGameTime() + 40L, false);
			double rawX = attacker == null ? 0.0D : target.getX() - attacker.getX();
			double rawZ = attacker == null ? 1.0D : target.getZ() - attacker.getZ();
			// The 0.001 floor avoids dividing by zero when attacker and target share x and z. With
			// no attacker the forward direction is +Z.
			double len = Math.max(0.001D, Math.sqrt(rawX * rawX + rawZ * rawZ));
			double forwardX = rawX / len;
			double forwardZ = rawZ / len;
			// The lance runs perpendicular to the attacker-to-target line, rotated 90 degrees in
			// the horizontal plane.
			double dirX = -forwardZ;
			double dirZ = forwardX;
			for (int chime = 0; chime <= 12; chime += 4) {
				lightSound(sl, x, y, z, now, chime, SoundEvents.AMETHYST_BLOCK_CHIME,
						0.18F, 1.35F + chime * 0.035F);
			}
			lightSound(sl, x, y, z, now, 4, SoundEvents.TRIDENT_THROW.value(), 0.30F, 1.20F);
			lightSound(sl, x, y, z, now, 14, SoundEvents.PLAYER_ATTACK_SWEEP,
					0.25F, 1.50F);
			lightSound(sl, x, y, z, now, 15, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.30F, 1.70F);
			lightSound(sl, x, y, z, now, 20, SoundEvents.TRIDENT_THROW.value(),
					0.42F, 1.45F);
			lightSound(sl, x, y, z, now, 24, SoundEvents.PLAYER_ATTACK_CRIT,
					0.52F, 1.80F);
			lightSound(sl, x, y, z, now, 30, SoundEvents.ANVIL_PLACE,
					0.20F, 1.75F);
			lightSound(sl, x, y, z, now, 36, SoundEvents.PLAYER_ATTACK_SWEEP,
					0.20F, 1.90F);
			lightSound(sl, x, y, z, now, 40, SoundEvents.TRIDENT_THROW.value(),
					0.25F, 1.80F);
			lightSound(sl, x, y, z, now, 48, SoundEvents.AMETHYST_BLOCK_CHIME,
					0.28F, 1.85F);
			lightSound(sl, x, y, z, now, 64, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.18F, 1.25F);

			// Shared by all 49 scheduled spear ticks, so each entity takes spear damage at most
			// once. An id is added only after damage lands, so a failed hit can be retried on a
			// later tick.
			java.util.Set<Integer> spearHits = new java.util.HashSet<>();
			for (int delay = 4; delay <= 52; delay++) {
				int age = delay;
				TestProcedure.schedule(sl, now + delay, () -> tickAstralSpear(sl, attacker, attackerId, target,
						x, y, z, dirX, dirZ, captured, lightScale, age, spearHits));
			}
			return;
		}

		List<LivingEntity> chronoTargets = new ArrayList<>();
		chronoTargets.add(target);
		List<LivingEntity> nearbyMobs = sl.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(
						x - 10.0D, y - 10.0D, z - 10.0D,
						x + 10.0D, y + 10.0D, z + 10.0D
						)
				);
		// Unlike the seraph beam, any non-player living mob in range joins, not only enemies.
		for (LivingEntity nearby : nearbyMobs) {
			if (nearby.getId() == target.getId()
					|| nearby.getId() == attackerId
					|| nearby instanceof Player
					|| !nearby.isAlive()
					|| !(nearby.distanceToSqr(x, y, z) <= 100.0D)) {
				continue;
			}
			chronoTargets.add(nearby);
		}
		// Sorting by id gives a fixed processing order regardless of query order.
		chronoTargets.sort((a, b) -> Integer.compare(a.getId(), b.getId()));

		for (LivingEntity chronoTarget : chronoTargets) {
			boolean primary = chronoTarget.getId() == target.getId();
			float cx = (float) chronoTarget.getX();
			float cy = (float) (chronoTarget.getY() + chronoTarget.getBbHeight() * 0.5D);
			float cz = (float) chronoTarget.getZ();
			applyMovementHold(chronoTarget, sl.getGameTime() + 200L, false);

			if (!primary) {
				float ax = (float) (attacker == null ? cx : attacker.getX());
				float ay = (float) (attacker == null ? cy + 1.0D : attacker.getEyeY());
				float az = (float) (attacker == null ? cz + 1.0D : attacker.getZ());
				broadcastNear(
						sl,
						cx,
						cy,
						cz,
						fx.id,
						1,
						6,
						cx,
						cy,
						cz,
						ax,
						ay,
						az,
						attacker == null ? (1 << fx.element.ordinal()) : paletteOf(attacker.getMainHandItem(), fx),
						sizeScaleOf(chronoTarget));
			}
			// Slowness at amplifier 1 is applied to enemies except the dragon, wither and warden.
			// Those three still get the movement hold.
			if (chronoTarget instanceof Enemy
					&& chronoTarget.getType() != EntityType.ENDER_DRAGON
					&& chronoTarget.getType() != EntityType.WITHER
					&& chronoTarget.getType() != EntityType.WARDEN) {
				chronoTarget.addEffect(new MobEffectInstance(
						MobEffects.MOVEMENT_SLOWDOWN, 105,
						1, false, true, true));
			}
			float soundScale = primary ? 1.0F : 0.45F;

			// A hat sound plays on each tick where the step rises, and a snare plays where it
			// falls.
			for (int tick = 1; tick < 100; tick++) {
				int step = chronoVisualStep(tick);
				int previous = chronoVisualStep(tick - 1);
				if (step > previous) {
					lightSound(sl, cx, cy, cz, now, tick, SoundEvents.NOTE_BLOCK_HAT.value(),
							0.055F * soundScale, 1.90F);
				} else if (step < previous) {
					lightSound(sl, cx, cy, cz, now, tick, SoundEvents.NOTE_BLOCK_SNARE.value(),
							0.045F * soundScale, 1.55F);
				}
			}
			lightSound(sl, cx, cy, cz, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME,
					0.30F * soundScale, 0.75F);
			lightSound(sl, cx, cy, cz, now, 0, SoundEvents.ENDERMAN_TELEPORT,
					0.20F * soundScale, 1.35F);
			for (int bell = 15; bell <= 45; bell += 15) {
				lightSound(sl, cx, cy, cz, now, bell, SoundEvents.NOTE_BLOCK_BELL.value(),
						0.16F * soundScale, 0.85F + bell * 0.012F);
			}
			lightSound(sl, cx, cy, cz, now, 55, SoundEvents.NOTE_BLOCK_BELL.value(),
					0.55F * soundScale, 1.55F);
			lightSound(sl, cx, cy, cz, now, 55, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.24F * soundScale, 1.45F);
			lightSound(sl, cx, cy, cz, now, 58, SoundEvents.BONE_MEAL_USE,
					0.26F * soundScale, 1.60F);
			lightSound(sl, cx, cy, cz, now, 86, SoundEvents.CHORUS_FRUIT_TELEPORT,
					0.25F * soundScale, 0.90F);
			lightSound(sl, cx, cy, cz, now, 100, SoundEvents.BEACON_DEACTIVATE,
					0.22F * soundScale, 1.25F);
			lightSound(sl, cx, cy, cz, now, 200, SoundEvents.BEACON_DEACTIVATE,
					0.30F * soundScale, 0.85F);

			TestProcedure.schedule(sl, now + 55, () -> {
				if (!chronoTarget.isAlive() || chronoTarget.level() != sl) {
					return;
				}
				// With captured 10 the primary takes 2.0, capped from 2.4, and others take 1.0.
				float amount = primary ? Mth.clamp(captured * 0.24F, 0.12F, 2.0F) : Mth.clamp(captured * 0.10F, 0.06F, 1.1F);
				if (!hurtWithCapturedWeapon(sl, attackerId, chronoTarget, amount)) {
					return;
				}
				// Damage first, then rejuvenate only mobs that have a vanilla baby form.
				if (chronoTarget.isAlive()) {
					rejuvenateIfVanillaBabyExists(chronoTarget);
				}
				chronoTarget.hurtMarked = true;
			});
		}
	}

	/**
	 * Offset of the astral spear's head along the lance direction at the given tick,
	 * before scaling.
	 */
	private static float astralHeadAtTick(int delay) {
		float t = delay / 80.0F;
		float travel = easeInOutUnit((t - 0.04F) / 0.26F);
		float after = easeOutUnit((t - 0.30F) / 0.30F);
		return -18.0F
				+ travel * 18.0F
				+ after * 18.0F;
	}

	private static float smoothUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	private static float easeOutUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x);
	}

	private static float easeInOutUnit(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return x < 0.5F
				? 4.0F * x * x * x
				: 1.0F - (float) Math.pow(-2.0F * x + 2.0F, 3.0D) * 0.5F;
	}

	private static void tickAstralSpear(
			ServerLevel sl,
			LivingEntity attacker,
			int attackerId,
			LivingEntity primary,
			double x,
			double y,
			double z,
			double dirX,
			double dirZ,
			float captured,
			float scale,
			int delay,
			java.util.Set<Integer> spearHits) {
		float head = astralHeadAtTick(delay) * scale;
		// The spear spans from 9 blocks behind the head to 1.2 ahead, times scale, at a fixed
		// height y.
		double tail = head - 9.0D * scale;
		double tip = head + 1.2D * scale;
		double startX = x + dirX * tail;
		double startZ = z + dirZ * tail;
		double endX = x + dirX * tip;
		double endZ = z + dirZ * tip;
		List<LivingEntity> candidates = new ArrayList<>(sl.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(
						Math.min(startX, endX) - 1.0D, y - 2.5D * scale, Math.min(startZ, endZ) - 1.0D,
						Math.max(startX, endX) + 1.0D, y + 2.5D * scale, Math.max(startZ, endZ) + 1.0D
						)
				));
		candidates.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
		// For example, captured 5 gives 1.5 to the primary and 0.75 to others, while captured 20
		// hits the 2.75 cap.
		float primaryDamage = Mth.clamp(captured * 0.30F, 0.15F, 2.75F);
		for (LivingEntity entity : candidates) {
			if (spearHits.contains(entity.getId()) || !lightTarget(entity, primary, attackerId)) {
				continue;
			}
			boolean isPrimary = entity.getId() == primary.getId();
			// The primary target can be struck only on tick 24, when the head is on it, and that
			// hit skips the segment and line-of-sight tests.
			if (isPrimary && delay != 24) {
				continue;
			}
			boolean guaranteedPrimary = isPrimary && delay == 24;
			if (!guaranteedPrimary
					&& !segmentHitsEntity(startX, y, startZ, endX, y, endZ, entity, 0.22D * scale)) {
				continue;
			}
			// Secondary targets need line of sight from the attacker when one exists.
			if (!isPrimary && attacker != null && !attacker.hasLineOfSight(entity)) {
				continue;
			}
			float amount = isPrimary ? primaryDamage : primaryDamage * 0.50F;
			if (!hurtWithCapturedWeapon(sl, attackerId, entity, amount)) {
				continue;
			}
			spearHits.add(entity.getId());
			entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, true, true));
			float push = isPrimary ? 0.30F : 0.45F;
			// The push is sideways along the lance. Secondary targets are pushed harder than the
			// primary.
			entity.push(dirX * push, 0.10D, dirZ * push);
			entity.hurtMarked = true;
		}
	}

	/**
	 * Quantized halo step at the given tick of the chrono effect; a rise or fall between
	 * consecutive ticks triggers a tick sound.
	 */
	private static int chronoVisualStep(int tick) {
		tick = Mth.clamp(tick, 0, 99);
		if (tick < 20) {
			return (int) Math.floor(smoothUnit(tick / 20.0F) * 16.0F);
		}
		if (tick < 55) {
			float u = (tick - 20) / 35.0F;
			float continuous = 2.0F + u * 8.0F + u * u * 4.0F;
			return (int) Math.floor(continuous * 8.0F);
		}
		float continuous = 14.0F
				- smoothUnit((tick - 55) / 38.0F) * 10.0F;
		// Subtracting 1e-6 before ceil keeps a value that is float-exact, such as 112.0, from
		// rounding up to the next step.
		return (int) Math.ceil(continuous * 8.0F - 1.0E-6D);
	}

	/**
	 * The primary target qualifies even if it is not an enemy. The attacker never qualifies.
	 */
	private static boolean lightTarget(LivingEntity entity, LivingEntity primary, int attackerId) {
		return entity.isAlive()
				&& entity.getId() != attackerId
				&& (entity.getId() == primary.getId() || entity instanceof Enemy && !(entity instanceof Player));
	}

	/**
	 * Turns a zombie, piglin or ageable mob into a baby while keeping its current health.
	 * Returns false for any other entity.
	 */
	private static boolean rejuvenateIfVanillaBabyExists(LivingEntity entity) {
		// Health is read before becoming a baby and restored afterwards, capped at the resulting
		// max health, so the change never heals.
		float healthAfterDebt = entity.getHealth();
		if (entity instanceof Zombie zombie) {
			zombie.setBaby(true);
		} else if (entity instanceof Piglin piglin) {
			piglin.setBaby(true);
		} else if (entity instanceof AgeableMob ageable) {
			ageable.setBaby(true);
		} else {
			return false;
		}
		entity.setHealth(Math.min(healthAfterDebt, entity.getMaxHealth()));
		entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 105,
				0, false, true, true));
		return true;
	}

	private static boolean seraphRayContact(
			LivingEntity entity,
			double x,
			double y,
			double z,
			double radius,
			float lightScale) {
		AABB box = entity.getBoundingBox();
		// The box must overlap the vertical band, and then the horizontal disc test makes the
		// contact region a vertical cylinder.
		if (box.maxY < y - 0.9D * lightScale || box.minY > y + 79.1D * lightScale) {
			return false;
		}
		return discContact(box, x, z, radius);
	}

	/**
	 * Uses the nearest point of the box in XZ, so a centre inside the box gives distance 0 and
	 * counts as contact.
	 */
	private static boolean discContact(AABB box, double x, double z, double radius) {
		double nearestX = Mth.clamp(x, box.minX, box.maxX);
		double nearestZ = Mth.clamp(z, box.minZ, box.maxZ);
		double dx = x - nearestX;
		double dz = z - nearestZ;
		return dx * dx + dz * dz <= radius * radius;
	}

	private static boolean segmentHitsEntity(
			double x0,
			double y0,
			double z0,
			double x1,
			double y1,
			double z1,
			LivingEntity entity,
			double padding) {
		AABB box = entity.getBoundingBox().inflate(padding);
		double dx = x1 - x0;
		double dy = y1 - y0;
		double dz = z1 - z0;
		double min = 0.0D;
		double max = 1.0D;
		double[] origin = { x0, y0, z0 };
		double[] delta = { dx, dy, dz };
		double[] lower = { box.minX, box.minY, box.minZ };
		double[] upper = { box.maxX, box.maxY, box.maxZ };
		// Slab test: an axis the segment does not move along must already lie inside the box,
		// otherwise the entry and exit fractions are narrowed within 0 to 1.
		for (int axis = 0; axis < 3; axis++) {
			if (Math.abs(delta[axis]) < 1.0E-8D) {
				if (origin[axis] < lower[axis] || origin[axis] > upper[axis]) {
					return false;
				}
				continue;
			}
			double a = (lower[axis] - origin[axis]) / delta[axis];
			double b = (upper[axis] - origin[axis]) / delta[axis];
			if (a > b) {
				double swap = a;
				a = b;
				b = swap;
			}
			min = Math.max(min, a);
			max = Math.min(max, b);
			if (min > max) {
				return false;
			}
		}
		return max >= 0.0D && min <= 1.0D;
	}

	private static void lightSound(
			ServerLevel sl,
			double x,
			double y,
			double z,
			int now,
			int delay,
			SoundEvent sound,
			float volume,
			float pitch) {
		// The sound is deferred to now plus delay and played with no source player, in the PLAYERS
		// category.
		TestProcedure.schedule(
				sl,
				now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}

    private static void applyMetalGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
                                           float weaponDamage) {
        // Only these three effects have gameplay; every other id returns here.
        if (fx != WeaponVisualEffectId.RAZOR_GLEAM && fx != WeaponVisualEffectId.SUPREME_PRISM_EDGE
                && fx != WeaponVisualEffectId.ANNIHILATING_ARC) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        int now = TestProcedure.currentTick(sl);
        long gameNow = sl.getGameTime();
        // The attacker is kept as an id and resolved again at each delayed tick. -1 means no
        // attacker.
        int attackerId = attacker == null ? -1 : attacker.getId();
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        float bladeScale = sizeScaleOf(target);
        double rawAttackX = attacker == null ? 0.0 : target.getX() - attacker.getX();
        double rawAttackZ = attacker == null ? 1.0 : target.getZ() - attacker.getZ();
        // The floor of 0.001 avoids dividing by zero when attacker and target share x and z. With
        // no attacker the direction is +Z.
        double attackLength = Math.max(0.001, Math.sqrt(rawAttackX * rawAttackX + rawAttackZ * rawAttackZ));
        double attackX = rawAttackX / attackLength;
        double attackZ = rawAttackZ / attackLength;
        double prismX = -attackX;
        double prismZ = -attackZ;
        if (fx == WeaponVisualEffectId.RAZOR_GLEAM) {
            // For example, damage 4 gives 1.4 and damage 10 is capped at 3.0. Zero or negative
            // damage still deals 0.2.
            float piercing = Mth.clamp(Math.max(0, weaponDamage) * 0.35f, 0.2f, 3.0f);
            // Hold expiry uses game time while the scheduler uses TestProcedure ticks. The expiry
            // lands one tick after the release scheduled at now + 12.
            long holdExpiry = gameNow + 13;
            boolean heldByMetal = tryMetalHold(target, holdExpiry, true);
            // One hit set is shared by every blade tick and the direct contact at tick 12, so each
            // entity is hurt at most once per cast. If a blade already hit the target, the tick-12
            // hit and its push are skipped.
            Set<Integer> bladeHits = new HashSet<>();
            for (int delay = 4; delay <= 44; delay++) {
                int age = delay;
                TestProcedure.schedule(sl, now + delay, () -> tickRazorBlade(
                        sl, attackerId, x, y, z, attackX, attackZ, age, piercing, bladeScale, bladeHits));
            }
            metalSound(sl, x, y, z, now, 0, SoundEvents.ANVIL_PLACE, 0.10f, 0.95f);
            metalSound(sl, x, y, z, now, 8, SoundEvents.PLAYER_ATTACK_SWEEP, 0.46f, 1.9f);
            metalSound(sl, x, y, z, now, 12, SoundEvents.PLAYER_ATTACK_CRIT, 0.58f, 1.6f);
            metalSound(sl, x, y, z, now, 12, SoundEvents.ANVIL_PLACE, 0.14f, 2.0f);
            TestProcedure.schedule(sl, now + 12, () -> {
                // Re-checked because this runs 12 ticks later, when the target may be dead or in
                // another level.
                if (target.isAlive() && target.level() == sl && hurtMetalContact(
                        sl, attackerId, target, piercing, true, bladeHits)) {
                    target.push(attackX * 0.28, 0.12, attackZ * 0.28);
                    target.hurtMarked = true;
                }
                if (heldByMetal) releaseMovementHold(target, holdExpiry);
            });
            return;
        }
        if (fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
            float ricochetDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.30f, 0.15f, 2.5f);
            long holdExpiry = gameNow + 31;
            boolean heldByMetal = tryMetalHold(target, holdExpiry, false);
            float bladeDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.20f, 0.10f, 1.75f);
            Set<Integer> bladeHits = new HashSet<>();
            for (int delay = 4; delay <= 36; delay++) {
                int age = delay;
                TestProcedure.schedule(sl, now + delay, () -> tickPrismBlades(
                        sl, attackerId, x, y, z, prismX, prismZ, age, bladeDamage, bladeScale, bladeHits));
            }
            TestProcedure.schedule(sl, now + 20, () -> {
                if (target.isAlive() && target.level() == sl) {
                    hurtMetalContact(sl, attackerId, target, bladeDamage, false, bladeHits);
                }
            });
            metalSound(sl, x, y, z, now, 0, SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.1f);
            metalSound(sl, x, y, z, now, 18, SoundEvents.AMETHYST_BLOCK_CHIME, 0.24f, 1.55f);
            metalSound(sl, x, y, z, now, 30, (SoundEvent) SoundEvents.NOTE_BLOCK_BELL.value(),
                    0.38f, 1.35f);
            TestProcedure.schedule(sl, now + 30, () -> {
                List<LivingEntity> targets = new ArrayList<>(sl.getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(x - 4.5, y - 3.0, z - 4.5, x + 4.5, y + 3.0, z + 4.5)));
                // 20.25 is 4.5 squared, which trims the box to a sphere. The primary target and
                // attacker are excluded, and candidates need line of sight from the primary
                // target.
                targets.removeIf(candidate -> !(candidate instanceof Enemy) || !candidate.isAlive()
                        || candidate.getId() == target.getId() || candidate.getId() == attackerId
                        || candidate.distanceToSqr(x, y, z) > 20.25 || !target.hasLineOfSight(candidate));
                targets.sort((a, b) -> Double.compare(
                        a.distanceToSqr(x, y, z), b.distanceToSqr(x, y, z)));
                // At most the two nearest enemies are hit. Pitch rises by 0.35 per ricochet.
                int ricochets = Math.min(2, targets.size());
                for (int i = 0; i < ricochets; i++) {
                    LivingEntity secondary = targets.get(i);
                    if (hurtWithCapturedWeapon(sl, attackerId, secondary, ricochetDamage)) {
                        broadcastNear(sl, (float)x, (float)y, (float)z,
                                WeaponVisualEffectId.SUPREME_PRISM_EDGE.id, 2, 1,
                                (float)x, (float)y, (float)z,
                                (float)secondary.getX(),
                                (float)(secondary.getY() + secondary.getBbHeight() * 0.5),
                                (float)secondary.getZ(), 1 << DeepElement.METAL.ordinal());
                        sl.playSound(null, secondary.getX(), secondary.getY(), secondary.getZ(),
                                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                                0.30f, 1.5f + i * 0.35f);
                    }
                }
                if (heldByMetal) releaseMovementHold(target, holdExpiry);
            });
            return;
        }
        float bladeDamage = Mth.clamp(Math.max(0, weaponDamage) * 0.18f, 0.10f, 2.0f);
        Set<ArcBladeHit> bladeHits = new HashSet<>();
        double radius = 4.0;
        List<LivingEntity> controlled = new ArrayList<>(sl.getEntitiesOfClass(
                LivingEntity.class, new AABB(x - radius, y - 3.0, z - radius, x + radius, y + 3.0, z + radius)));
        controlled.removeIf(candidate -> !(candidate instanceof Enemy) || !candidate.isAlive()
                || candidate.getId() == attackerId || candidate.distanceToSqr(x, y, z) > radius * radius);
        controlled.sort((a, b) -> Double.compare(a.distanceToSqr(x, y, z), b.distanceToSqr(x, y, z)));
        // Keeps only the six nearest enemies. The primary target counts if it is an Enemy.
        if (controlled.size() > 6) controlled = new ArrayList<>(controlled.subList(0, 6));
        // controlled is reassigned above, so lambdas can't capture it; this immutable copy is what
        // the delayed ticks and the tick-30 blast share.
        List<LivingEntity> controlledTargets = List.copyOf(controlled);
        long holdExpiry = gameNow + 31;
        Set<Integer> metalHeld = new HashSet<>();
        for (LivingEntity candidate : controlledTargets) {
            if (tryMetalHold(candidate, holdExpiry, false)) metalHeld.add(candidate.getId());
        }
        for (int delay = 2; delay <= 58; delay++) {
            int age = delay;
            TestProcedure.schedule(sl, now + delay, () -> tickArcBlades(sl, attackerId, x, y, z,
                    prismX, prismZ, age, bladeDamage, bladeScale, bladeHits, holdExpiry, metalHeld));
        }
        metalSound(sl, x, y, z, now, 0, SoundEvents.ANVIL_PLACE, 0.20f, 0.65f);
        metalSound(sl, x, y, z, now, 12, SoundEvents.ANVIL_PLACE, 0.16f, 0.82f);
        metalSound(sl, x, y, z, now, 24, SoundEvents.PLAYER_ATTACK_SWEEP, 0.28f, 0.62f);
        metalSound(sl, x, y, z, now, 30, SoundEvents.PLAYER_ATTACK_SWEEP, 0.82f, 0.65f);
        metalSound(sl, x, y, z, now, 30, SoundEvents.ANVIL_LAND, 0.42f, 0.78f);
        metalSound(sl, x, y, z, now, 46, SoundEvents.PLAYER_ATTACK_SWEEP, 0.40f, 0.95f);
        TestProcedure.schedule(sl, now + 30, () -> {
            for (LivingEntity candidate : controlledTargets) {
                if (!candidate.isAlive() || candidate.level() != sl
                        || candidate.distanceToSqr(x, y, z) > 20.25) continue;
                MovementHold active = MOVEMENT_HOLDS.get(candidate.getId());
                // Leave enemies alone that another effect is already holding.
                if (!metalHeld.contains(candidate.getId()) && active != null) continue;
                // Release only when the stored expiry equals this cast's expiry, so a hold
                // registered later by another cast is not cleared.
                if (metalHeld.contains(candidate.getId()) && active != null
                        && active.expires() == holdExpiry) {
                    releaseMovementHold(candidate, holdExpiry);
                }
                double dx = candidate.getX() - x;
                double dz = candidate.getZ() - z;
                double length = Math.sqrt(dx * dx + dz * dz);
                if (length < 0.05) {
                    // An entity at the centre gets an id-derived direction of length 0.05, so it
                    // has a push direction and length is never zero.
                    double angle = candidate.getId() * 2.3999632;
                    dx = Math.cos(angle) * 0.05;
                    dz = Math.sin(angle) * 0.05;
                    length = 0.05;
                }
                // Force goes from 1.15 at the centre to 0.70 at radius 4 and stays 0.70 out to
                // 4.5. For example, length 2 gives 0.70 + 0.45 * 0.5 = 0.925.
                double force = 0.70 + 0.45 * (1.0 - Math.min(radius, length) / radius);
                candidate.push(dx / length * force, 0.30, dz / length * force);
                // Resetting fall distance keeps height fallen before the launch from adding to
                // landing damage.
                candidate.fallDistance = 0.0f;
                // Flags the entity so the new velocity is sent to clients.
                candidate.hurtMarked = true;
            }
        });
    }
    /**
     * The vertical reach is at least 3 even for small radii. Players, armor stands, the attacker
     * and dead entities are never returned.
     */
    private static List<LivingEntity> metalContactTargets(ServerLevel level, int attackerId,
                                                          double x, double y, double z, double radius) {
        double verticalRadius = Math.max(3.0, radius);
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(
                        x - radius, y - verticalRadius, z - radius,
                        x + radius, y + verticalRadius, z + radius),
                entity -> entity.isAlive() && entity.getId() != attackerId
                        && !(entity instanceof Player)
                        && entity.getType() != EntityType.ARMOR_STAND);
    }
    /**
     * Returns null if the attacker is gone, dead or not living. Damage then goes through with no
     * attacker and no ally check.
     */
    private static LivingEntity metalAttacker(ServerLevel level, int attackerId) {
        Entity entity = level.getEntity(attackerId);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }
    /**
     * Hits are keyed by entity and blade, so each blade can hit an entity once but different
     * blades may each hit it.
     */
    private record ArcBladeHit(int entityId, int bladeId) {}
    private record ArcBladePose(double x, double y, double z) {}
    private static boolean hurtArcBladeContact(ServerLevel level, int attackerId, LivingEntity target, float amount,
                                               int bladeId, Set<ArcBladeHit> hitIds) {
        // The set is added to only after the other filters pass. Allies are still recorded, so
        // they are never retried for that blade.
        if (target == null || !target.isAlive() || target.level() != level
                || target.getId() == attackerId
                || target instanceof Player || target.getType() == EntityType.ARMOR_STAND
                || !hitIds.add(new ArcBladeHit(target.getId(), bladeId))) return false;
        LivingEntity attacker = metalAttacker(level, attackerId);
        if (attacker != null && target.isAlliedTo(attacker)) return false;
        return hurtMetalEntity(level, attacker, target, amount, false);
    }
    private static boolean hurtMetalContact(ServerLevel level, int attackerId, LivingEntity target, float amount,
                                            boolean sharp, Set<Integer> hitIds) {
        if (target == null || !target.isAlive() || target.level() != level
                || target.getId() == attackerId
                || target instanceof Player || target.getType() == EntityType.ARMOR_STAND
                || !hitIds.add(target.getId())) return false;
        LivingEntity attacker = metalAttacker(level, attackerId);
        if (attacker != null && target.isAlliedTo(attacker)) return false;
        return hurtMetalEntity(level, attacker, target, amount, sharp);
    }
    /**
     * Rotates the target offset into the blade's frame. The blade covers 0 to length * scale
     * forward and ±padding sideways. For example, halfWidth 0.34, scale 1 and bbWidth 0.6 give
     * padding 0.76.
     */
    private static boolean bladeSegmentHit(LivingEntity target, double centerX, double centerY,
                                           double centerZ, double angle, double length, double halfWidth, double scale) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dx = target.getX() - centerX, dz = target.getZ() - centerZ;
        double forward = dx * cos + dz * sin;
        double lateral = -dx * sin + dz * cos;
        double padding = halfWidth * scale + 0.12 + target.getBbWidth() * 0.5;
        double verticalPadding = 0.22 * scale;
        double targetBottom = target.getY(), targetTop = targetBottom + target.getBbHeight();
        return forward >= -padding && forward <= length * scale + padding
                && Math.abs(lateral) <= padding
                && targetTop >= centerY - 1.15 * scale - verticalPadding
                && targetBottom <= centerY + 1.15 * scale + verticalPadding;
    }
    /**
     * All easings clamp their input to 0..1, so a (t - start) / duration argument stays 0 before
     * its window and 1 after it. For example, contactEaseOut(0.5) = 0.875.
     */
    private static double contactEaseOut(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }
    private static double contactEaseInOut(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value < 0.5 ? 4.0 * value * value * value
                : 1.0 - Math.pow(-2.0 * value + 2.0, 3.0) * 0.5;
    }
    private static double contactEaseIn(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value * value * value;
    }
    private static double contactSmooth(double value) {
        value = Mth.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }
    private static boolean bladePointHit(LivingEntity target, double x, double y, double z,
                                         double horizontal, double vertical, double scale) {
        double dx = target.getX() - x, dz = target.getZ() - z;
        double radius = horizontal * scale + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= radius * radius
                && target.getY() + target.getBbHeight() >= y - vertical * scale
                && target.getY() <= y + vertical * scale;
    }
    /**
     * Tests the target against the path the blade travelled since the last pose, so fast blades
     * can't skip past it between ticks. The vertical band covers both poses.
     */
    private static boolean sweptBladeHit(LivingEntity target, ArcBladePose previous,
                                         ArcBladePose current, double horizontal, double vertical, double scale) {
        double segmentX = current.x() - previous.x();
        double segmentZ = current.z() - previous.z();
        double targetX = target.getX() - previous.x();
        double targetZ = target.getZ() - previous.z();
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // A near-zero segment is treated as a point at the previous pose.
        double u = lengthSquared < 1.0E-8 ? 0.0 : Mth.clamp(
                (targetX * segmentX + targetZ * segmentZ) / lengthSquared, 0.0, 1.0);
        double closestX = previous.x() + segmentX * u;
        double closestZ = previous.z() + segmentZ * u;
        double dx = target.getX() - closestX;
        double dz = target.getZ() - closestZ;
        double radius = horizontal * scale + target.getBbWidth() * 0.5;
        if (dx * dx + dz * dz > radius * radius) return false;
        double bladeBottom = Math.min(previous.y(), current.y()) - vertical * scale;
        double bladeTop = Math.max(previous.y(), current.y()) + vertical * scale;
        return target.getY() + target.getBbHeight() >= bladeBottom && target.getY() <= bladeTop;
    }
    /**
     * bladeId picks the shape. Below 1000 it is two jaws of 58 parts, with jaw = id / 58.
     * 1000–1999 is an outward ring of 96 parts, and 2000 and up is a counter-rotating ring of 80
     * parts.
     */
    private static ArcBladePose arcBladePose(double x, double y, double z, double dirX, double dirZ,
                                             double scale, double t, int bladeId) {
        if (bladeId < 1000) {
            int jaw = bladeId / 58, part = bladeId % 58;
            double charge = contactEaseInOut((t - 0.02) / 0.26);
            double release = contactEaseOut((t - 0.3125) / 0.11);
            double radius = 2.45 + Math.sin(charge * Math.PI) * 0.35 + release * 0.55;
            double yaw = jaw * Math.PI + Math.sin(charge * Math.PI) * 0.25;
            double angle = yaw - 1.18 + part / 57.0 * 2.36;
            double f = Math.cos(angle) * radius;
            // Before release the jaws sit 0.45 to either side; release spreads them along the arc.
            double l = Math.sin(angle) * radius * release + (jaw == 0 ? -0.45 : 0.45) * (1.0 - release);
            double localY = 0.40 + jaw * 0.32 + Math.sin(angle) * radius * (1.0 - release) * 0.88;
            return new ArcBladePose(
                    x + (dirX * f - dirZ * l) * scale,
                    y + localY * scale,
                    z + (dirZ * f + dirX * l) * scale);
        }
        if (bladeId < 2000) {
            int part = bladeId - 1000;
            double release = contactEaseOut((t - 0.3125) / 0.11);
            double radius = (0.72 + release * 4.85) * scale;
            double angle = part * Math.PI * 2.0 / 96.0 + release * 0.65;
            return new ArcBladePose(x + Math.cos(angle) * radius,
                    y + 0.20 * scale, z + Math.sin(angle) * radius);
        }
        int part = bladeId - 2000;
        double counter = contactEaseOut((t - 0.43) / 0.10);
        double radius = (0.95 + counter * 4.30) * scale;
        double angle = -part * Math.PI * 2.0 / 80.0 - counter * 0.9;
        double localY = 0.72 + Math.sin(angle * 2.0) * 0.10;
        return new ArcBladePose(x + Math.cos(angle) * radius, y + localY * scale, z + Math.sin(angle) * radius);
    }
    private static void hitArcSweep(ServerLevel level, int attackerId, List<LivingEntity> targets,
                                    ArcBladePose previous, ArcBladePose current, float amount, float scale,
                                    int bladeId, Set<ArcBladeHit> hitIds, Set<Integer> hitTargets) {
        for (LivingEntity target : targets) {
            if (!sweptBladeHit(target, previous, current, 0.36, 0.42, scale)) continue;
            if (!hurtArcBladeContact(level, attackerId, target, amount, bladeId, hitIds)) continue;
            hitTargets.add(target.getId());
        }
    }
    private static void pushArcContact(LivingEntity target, double x, double z, double dirX, double dirZ,
                                       double scale, long holdExpiry, Set<Integer> metalHeld) {
        if (!target.isAlive()) return;
        // This cast's hold is released once, on the first contact. Removing the id stops later
        // contacts from trying again.
        if (metalHeld.contains(target.getId())) {
            MovementHold active = MOVEMENT_HOLDS.get(target.getId());
            if (active != null && active.expires() == holdExpiry) releaseMovementHold(target, holdExpiry);
            metalHeld.remove(target.getId());
        }
        double dx = target.getX() - x, dz = target.getZ() - z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // centerForce is 1 at the centre and 0 at 5.5 * scale, with a floor of 1 block. For scale
        // 1 and distance 2.75, force is 0.33 and lift is 0.12.
        double centerForce = 1.0 - Math.min(1.0, distance / Math.max(1.0, 5.5 * scale));
        if (distance < 0.001) { dx = dirX; dz = dirZ; distance = 1.0; }
        double force = 0.16 + 0.34 * centerForce;
        target.push(dx / distance * force, 0.08 + 0.08 * centerForce, dz / distance * force);
        target.hurtMarked = true;
    }
    private static void tickRazorBlade(ServerLevel level, int attackerId, double x, double y,
                                       double z, double dirX, double dirZ, int age, float amount,
                                       float scale, Set<Integer> hitIds) {
        // t = age / 48. Nothing happens past 0.88, which is after age 42. The centre rushes in
        // from 4 * scale behind over t 0–0.14, and the blade sweeps 1.65 rad over t 0.25–0.38.
        double t = age / 48.0;
        if (t > 0.88) return;
        double rush = contactEaseOut(t / 0.14);
        double centerX = x - dirX * 4.0 * scale * (1.0 - rush);
        double centerZ = z - dirZ * 4.0 * scale * (1.0 - rush);
        double anticipation = contactSmooth(t / 0.12);
        double draw = contactEaseIn((t - 0.12) / 0.13);
        double recoil = contactEaseOut((t - 0.25) / 0.20);
        double bladeBase = -2.15 - anticipation * 0.28 + draw * 3.95 - recoil * 0.45;
        double angle = Math.atan2(dirZ, dirX);
        if (t > 0.25) angle += contactEaseInOut((t - 0.25) / 0.13) * 1.65;
        double root = bladeBase + 0.12;
        double rootX = centerX + Math.cos(angle) * root * scale;
        double rootZ = centerZ + Math.sin(angle) * root * scale;
        for (LivingEntity target : metalContactTargets(level, attackerId, centerX, y, centerZ, 6.0 * scale)) {
            // The segment centre is 1.15 * scale below y, so the vertical band reaches up to about
            // y.
            if (!bladeSegmentHit(target, rootX, y - 1.15 * scale, rootZ, angle, 3.30, 0.34, scale)) continue;
            if (!hurtMetalContact(level, attackerId, target, amount, true, hitIds)) continue;
            target.push(dirX * 0.28, 0.12, dirZ * 0.28);
            target.hurtMarked = true;
        }
    }
    private static void tickPrismBlades(ServerLevel level, int attackerId, double x, double y,
                                        double z, double dirX, double dirZ, int age, float amount,
                                        float scale, Set<Integer> hitIds) {
        // t = age / 84, so the last active tick is age 36. Radius shrinks from 3.05 to 1.65, then
        // strikes out to 2.37 at scale 1.
        double t = age / 84.0;
        if (t > 0.43) return;
        double converge = contactEaseIn((t - 0.08) / 0.22);
        double strike = contactEaseOut((t - 0.335) / 0.065);
        double radius = (3.05 + -1.40 * converge + strike * 0.72) * scale;
        double spin = 0.85 * contactEaseOut(t / 0.24) + 0.35 * contactSmooth((t - 0.22) / 0.10);
        for (LivingEntity target : metalContactTargets(level, attackerId, x, y, z, 5.0 * scale)) {
            for (int blade = 0; blade < 3; blade++) {
                double angle = blade * Math.PI * 2.0 / 3.0 + spin * 0.34;
                double bladeX = dirX * Math.cos(angle) - dirZ * Math.sin(angle);
                double bladeZ = dirZ * Math.cos(angle) + dirX * Math.sin(angle);
                double outerX = x + bladeX * radius, outerZ = z + bladeZ * radius;
                if (bladeSegmentHit(target, outerX, y - 1.05 * scale, outerZ,
                        Math.atan2(-bladeZ, -bladeX), 1.62, 0.42, scale)) {
                    hurtMetalContact(level, attackerId, target, amount, false, hitIds);
                    break;
                }
            }
        }
    }

	private static void tickArcBlades(ServerLevel level, int attackerId, double x, double y, double z, double dirX, double dirZ, int age, float amount, float scale, Set<ArcBladeHit> hitIds, long holdExpiry, Set<Integer> metalHeld) {
		// The effect runs on a 96-tick timeline. Charge eases over t 0.02–0.28, release over
		// 0.3125–0.4225 (from age 30), and counter over 0.43–0.53.
		double t = age / 96.0;
		double previousT = Math.max(0.0, (age - 1) / 96.0);
		double charge = contactEaseInOut((t - 0.02) / 0.26);
		double release = contactEaseOut((t - 0.3125) / 0.11);
		double counter = contactEaseOut((t - 0.43) / 0.10);
		List<LivingEntity> targets = metalContactTargets(level, attackerId, x, y, z, 6.0 * scale);
		Set<Integer> hitTargets = new HashSet<>();

		// Two stacked core spheres that grow with the charge.
		if (t >= 0.04 && t <= 0.47) {
			double coreRadius = 0.95 + charge * 0.45;
			for (int core = 0; core < 2; core++) {
				double coreY = y + (0.35 + core * 0.32) * scale;
				for (LivingEntity target : targets) {
					if (bladePointHit(target, x, coreY, z, coreRadius, 0.72, scale)
							&& hurtArcBladeContact(level, attackerId, target, amount, 3000 + core, hitIds))
						hitTargets.add(target.getId());
				}
			}
		}

		// First sweep: every blade is tested along its path since the previous tick.
		if (t >= 0.02 && t <= 0.46) {
			// The blade id ranges stay disjoint (0–115, 1000–1095, 2000–2079, cores 3000–3001)
			// because hits are tracked per entity and blade id in hitIds.
			for (int bladeId = 0; bladeId < 116; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				// Before the phase is active on the previous tick, the sweep uses the current pose
				// for both ends. This way a blade is never swept in from a pose it did not have.
				ArcBladePose previous = previousT >= 0.02
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Released blades.
		if (release > 0.0 && t < 0.47) {
			for (int bladeId = 1000; bladeId < 1096; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				ArcBladePose previous = previousT > 0.3125
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Counter pass.
		if (counter > 0.0 && t < 0.59) {
			for (int bladeId = 2000; bladeId < 2080; bladeId++) {
				ArcBladePose current = arcBladePose(x, y, z, dirX, dirZ, scale, t, bladeId);
				ArcBladePose previous = previousT > 0.43
						? arcBladePose(x, y, z, dirX, dirZ, scale, previousT, bladeId)
						: current;
				hitArcSweep(level, attackerId, targets, previous, current, amount, scale, bladeId, hitIds, hitTargets);
			}
		}

		// Each target hit this tick is pushed once, no matter how many blades or cores touched it.
		for (LivingEntity target : targets) {
			if (hitTargets.contains(target.getId()))
				pushArcContact(target, x, z, dirX, dirZ, scale, holdExpiry, metalHeld);
		}
	}


	private static boolean tryMetalHold(LivingEntity target, long expiry, boolean fullStun) {
		// Bosses are never held, and a target already holding returns false instead of being held
		// again.
		if (!(target instanceof Enemy) || target.getType() == EntityType.ENDER_DRAGON
				|| target.getType() == EntityType.WITHER || target.getType() == EntityType.WARDEN
				|| MOVEMENT_HOLDS.containsKey(target.getId()))
			return false;
		applyMovementHold(target, expiry, fullStun);
		return true;
	}

	private static boolean hurtMetalEntity(ServerLevel sl, LivingEntity attacker, LivingEntity target, float amount,
			boolean sharp) {
		// The negated comparison also rejects a NaN amount.
		if (!target.isAlive() || target.level() != sl || !(amount > 0.0F))
			return false;
		if (!sharp)
			return hurtWithCapturedWeapon(sl, attacker == null ? -1 : attacker.getId(), target, amount);
		// Sharp hits use magic damage, with the attacker as both the direct and the indirect
		// source when one is known.
		DamageSource source = attacker != null ? sl.damageSources().indirectMagic(attacker, attacker)
				: sl.damageSources().magic();
		// The id is in the set only while this hurt call runs. The finally block removes it even
		// if hurt throws.
		INTERNAL_SIGNATURE_DAMAGE.add(target.getId());
		try {
			// Clearing invulnerableTime lets this hit land even if the target was hit moments ago.
			target.invulnerableTime = 0;
			return target.hurt(source, amount);
		} finally {
			INTERNAL_SIGNATURE_DAMAGE.remove(target.getId());
		}
	}

	private static void metalSound(ServerLevel sl, double x, double y, double z, int now, int delay,
			SoundEvent sound, float volume, float pitch) {
		TestProcedure.schedule(sl, now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}

	private static void scheduleEarthSoundtrack(ServerLevel sl, LivingEntity target, WeaponVisualEffectId fx) {
		int now = TestProcedure.currentTick(sl);
		double x = target.getX(), y = target.getY(), z = target.getZ();
		if (fx == WeaponVisualEffectId.TITAN_GRASP) {
			earthSound(sl, x, y, z, now, 0, SoundEvents.WARDEN_EMERGE, .72f, .4583333f);
			earthSound(sl, x, y, z, now, 8, SoundEvents.WARDEN_EMERGE, .88f, .82f);
			earthSound(sl, x, y, z, now, 10, SoundEvents.GRASS_BREAK, .62f, .58f);
			// The rooted dirt cues play at 120, 160, 200, 240 and 280. The last cue at 312 matches
			// the Titan hold release.
			for (int delay = 120; delay < 312; delay += 40)
				earthSound(sl, x, y, z, now, delay, SoundEvents.ROOTED_DIRT_BREAK, .2f, .5f);
			earthSound(sl, x, y, z, now, 312, SoundEvents.GRASS_BREAK, .44f, .82f);
		} else if (fx == WeaponVisualEffectId.SEISMIC_TECTONIC) {
			earthSound(sl, x, y, z, now, 0, SoundEvents.WARDEN_EMERGE, .64f, .4583333f);
			earthSound(sl, x, y, z, now, 4, SoundEvents.GRASS_BREAK, .68f, .54f);
			earthSound(sl, x, y, z, now, 12, SoundEvents.GENERIC_EXPLODE.value(), .4f, .7f);
			earthSound(sl, x, y, z, now, 30, SoundEvents.ROOTED_DIRT_BREAK, .34f, .62f);
		} else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
			// Sounds start when the rally freeze ends and the entities are launched.
			earthSound(sl, x, y, z, now, 80, SoundEvents.GENERIC_EXPLODE.value(), .56f, .58f);
			earthSound(sl, x, y, z, now, 80, SoundEvents.GRASS_BREAK, .72f, .52f);
			earthSound(sl, x, y, z, now, 80, SoundEvents.WARDEN_STEP, .52f, .64f);
			earthSound(sl, x, y, z, now, 90, SoundEvents.WARDEN_STEP, .34f, .72f);
			earthSound(sl, x, y, z, now, 100, SoundEvents.ROOTED_DIRT_BREAK, .4f, .76f);
			earthSound(sl, x, y, z, now, 110, SoundEvents.GRASS_BREAK, .26f, .5f);
		}
	}

	private static void earthSound(ServerLevel sl, double x, double y, double z, int now, int delay,
			SoundEvent sound, float volume, float pitch) {
		TestProcedure.schedule(sl, now + delay,
				() -> sl.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch));
	}

	private static void applyTitanGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		long gameNow = sl.getGameTime();
		long holdEndGame = gameNow + 312L;
		int scheduleNow = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		double originalY = target.getY();
		applyMovementHold(target, holdEndGame, true, originalY, originalY, gameNow, 3.0);

		// Small damage pulses while this hold is still the active one.
		float pulseDamage = Mth.clamp(Math.max(0.0F, weaponDamage) * 0.02F, 0.04F, 0.2F);
		for (int delay = 112; delay < 312; delay += 10) {
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				// A pulse only hurts while the hold carries this call's expiry. After a release,
				// or once another hold replaces it, the remaining pulses do nothing.
				if (hold == null || hold.expires() != holdEndGame)
					return;
				hurtWithCapturedWeapon(sl, attackerId, target, pulseDamage);
			});
		}

		TestProcedure.schedule(sl, scheduleNow + 312, () -> releaseMovementHold(target, holdEndGame));
	}

	private static void applyRallyGameplay(LivingEntity target, ServerLevel sl) {
		double x = target.getX(), y = target.getY(), z = target.getZ();
		double radius = 1.8;
		int scheduleNow = TestProcedure.currentTick(sl);
		long gameNow = sl.getGameTime();
		// The freeze expiry is one tick past the release task at +80. The rally sounds also start
		// at +80.
		long freezeExpiry = gameNow + 81L;
		List<LivingEntity> rallied = new ArrayList<>();
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
			// Any live Mob inside the sphere is frozen and launched, hostile or not. Only Enemy
			// mobs get 600 ticks of Weakness.
			if (!candidate.isAlive() || candidate.distanceToSqr(x, y, z) > radius * radius || !(candidate instanceof Mob))
				continue;
			if (candidate instanceof Enemy)
				candidate.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0, false, true, true));
			rallied.add(candidate);
			applyMovementHold(candidate, freezeExpiry, true);
		}
		TestProcedure.schedule(sl, scheduleNow + 80, () -> {
			for (LivingEntity entity : rallied) {
				if (!entity.isAlive() || entity.level() != sl)
					continue;
				MovementHold hold = MOVEMENT_HOLDS.get(entity.getId());
				// Only entities still under this rally's own freeze are released and launched. An
				// entity re-held by something else stays put.
				if (hold != null && hold.expires() == freezeExpiry) {
					releaseMovementHold(entity, freezeExpiry);
					launchRallyEntity(entity);
				}
			}
		});
	}

	/**
	 * Computed once when the class loads. It uses no other static field, so the declaration order
	 * does not matter.
	 */
	private static final double RALLY_LAUNCH_VELOCITY = upwardVelocityForHeight(30.0);

	private static void launchRallyEntity(LivingEntity entity) {
		entity.setDeltaMovement(0.0, RALLY_LAUNCH_VELOCITY, 0.0);
		// Clearing fall distance at launch drops any fall built up before it. hurtMarked makes the
		// new velocity reach the client.
		entity.fallDistance = 0.0F;
		entity.hurtMarked = true;
	}

	// Binary search for the upward velocity whose simulated apex (gravity 0.08, drag 0.98 per tick)
	// reaches the wanted height.
	private static double upwardVelocityForHeight(double wantedHeight) {
		double low = 0.0;
		double high = 5.0;
		for (int iteration = 0; iteration < 32; iteration++) {
			double middle = (low + high) * 0.5;
			double velocity = middle;
			double height = 0.0;
			double apex = 0.0;
			// The tick cap bounds the simulation even for a start speed that never turns downward
			// in time.
			for (int tick = 0; tick < 200 && velocity > 0.0; tick++) {
				height += velocity;
				apex = Math.max(apex, height);
				velocity = (velocity - 0.08) * 0.98;
			}
			if (apex < wantedHeight)
				low = middle;
			else
				high = middle;
		}
		// Returning the upper bound means the simulated apex is never below the wanted height.
		// Targets above what a start speed of 5.0 reaches get 5.0.
		return high;
	}

	private static void applySeismicToNearbyEnemies(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		double x = target.getX(), y = target.getY(), z = target.getZ();
		double radius = 2.0;
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
			if (!(candidate instanceof Enemy) || !candidate.isAlive()
					|| candidate.distanceToSqr(x, y, z) > radius * radius)
				continue;
			applySeismicGameplay(attacker, candidate, sl, weaponDamage);
		}
	}

	private static void applySeismicGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		long gameNow = sl.getGameTime();
		long holdEndGame = gameNow + 112L;
		int scheduleNow = TestProcedure.currentTick(sl);
		int attackerId = attacker == null ? -1 : attacker.getId();
		double originalY = target.getY();
		applyMovementHold(target, holdEndGame, true, originalY - 1.0, originalY);

		// For example, weapon damage 5 gives 0.15 per pulse, and 10 or more hits the 0.3 cap.
		// Pulses run at 6, 12 … 108, which is 18 pulses.
		float pulseDamage = Mth.clamp(Math.max(0.0F, weaponDamage) * 0.03F, 0.06F, 0.3F);
		for (int delay = 6; delay < 112; delay += 6) {
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				if (!target.isAlive() || target.level() != sl)
					return;
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				if (hold == null || hold.expires() != holdEndGame)
					return;
				hurtWithCapturedWeapon(sl, attackerId, target, pulseDamage);
			});
		}

		TestProcedure.schedule(sl, scheduleNow + 112, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
			// Another hold now owns the target, so skip the release and the slowness. If no hold
			// is left at all, slowness is still applied.
			if (hold != null && hold.expires() != holdEndGame)
				return;
			if (hold != null)
				releaseMovementHold(target, holdEndGame);
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 2, false, true, true));
		});
	}

	private static void applyWaterGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
			float weaponDamage) {
		// This returns without effect for a null effect or target, or when the target is not on a
		// server level. Negative weapon damage counts as 0.
		if (fx == null || target == null || !(target.level() instanceof ServerLevel sl))
			return;
		float damage = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.HYDRO_TIDAL_SURGE)
			applySurgeGameplay(attacker, target, sl, damage);
		else if (fx == WeaponVisualEffectId.ABYSSAL_MAELSTROM)
			applyMaelstromGameplay(attacker, target, sl, damage);
		else if (fx == WeaponVisualEffectId.PERMAFROST_RIME)
			applyRimeGameplay(attacker, target, sl, damage);
	}

	// Raz-de-marée : les mobs sur le passage du mur d'eau sont happés et SURFENT
	// dedans (poussés dans le sens du mur) jusqu'à être jetés à quelques blocs.
	// Tick serveur (tickSurgeRide).
	private static void applySurgeGameplay(LivingEntity attacker, LivingEntity target,
			net.minecraft.server.level.ServerLevel sl, float weaponDamage) {
		// The cast position, axis and pulse are captured once here. Every scheduled pass reuses
		// them, so the wall does not follow the target after the cast.
		final int scheduleNow = TestProcedure.currentTick(sl);
		// -1 stands for no attacker and turns off the self-exclusion checks below.
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final double cx = target.getX();
		final double cy = target.getY();
		final double cz = target.getZ();
		// On retient qui a déjà encaissé : une entité balayée par plusieurs passes
		// ne prend le dégât du front qu'une fois.
		final java.util.Set<Integer> struck = java.util.concurrent.ConcurrentHashMap.newKeySet();
		// Axe du mur = du lanceur vers la cible (regard de la cible sans lanceur).
		final double rawX = attacker == null ? target.getLookAngle().x : cx - attacker.getX();
		final double rawZ = attacker == null ? target.getLookAngle().z : cz - attacker.getZ();
		final double norm = Math.sqrt(rawX * rawX + rawZ * rawZ);
		// If the attacker stands almost on top of the target (horizontal distance under 0.05), the
		// axis defaults to +Z to avoid dividing by a near-zero length.
		final double dirX = norm < 0.05 ? 0.0 : rawX / norm;
		final double dirZ = norm < 0.05 ? 1.0 : rawZ / norm;
		// Example: a weapon damage of 4 gives 0.34. Damage of 7 or more is capped at 0.55, and
		// very low damage is raised to 0.05.
		final float pulse = net.minecraft.util.Mth.clamp(weaponDamage * 0.085f, 0.05f, 0.55f);
		sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_ENTER,
				net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.7f);
		if (attacker instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
			serverPlayer.displayClientMessage(net.minecraft.network.chat.Component.literal(
					"§3[Raz-de-marée] §fmur d'eau en marche §7— 6,2 blocs de course · front de 3,6 · les mobs happés SURFENT 26-42 ticks puis sont jetés"), true);
		// The 12 passes fire at ticks 12, 16, … 56. The front moves from -3.4 to +2.8 blocks along
		// the axis. Passes 6 to 11 count as breaking.
		final int passes = 12;
		for (int pass = 0; pass < passes; pass++) {
			final float progress = pass / (float) (passes - 1);
			final int delay = 12 + pass * 4;
			final double front = -3.4 + progress * 6.2;
			final boolean breaking = pass >= passes / 2;
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				final double fx = cx + dirX * front;
				final double fz = cz + dirZ * front;
				sl.playSound(null, fx, cy, fz,
						breaking ? net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_EXIT
								: net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.78f);
				// Écume étalée le long du front, puis bulles au pied du mur.
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
						fx, cy + 0.4, fz,
						18, 1.7 * Math.abs(dirZ) + 0.3, 0.9, 1.7 * Math.abs(dirX) + 0.3, 0.09);
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.BUBBLE,
						fx, cy - 0.1, fz, 10, 1.4, 0.35, 1.4, 0.05);
				final long gameTick = sl.getGameTime();
				for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
						new net.minecraft.world.phys.AABB(fx - 3.6, cy - 1.6, fz - 3.6,
								fx + 3.6, cy + 4.6, fz + 3.6))) {
					// Players are never pushed, damaged or captured by the wall.
					if (!victim.isAlive() || victim instanceof Player) continue;
					if (attackerId >= 0 && victim.getId() == attackerId) continue;
					// Couloir du front : ±2.6 dans l'axe du mur, ±3.9 sur le côté.
					final double rx = victim.getX() - fx;
					final double rz = victim.getZ() - fz;
					// This projects the offset onto the wall axis (along) and its horizontal
					// perpendicular (side).
					final double along = rx * dirX + rz * dirZ;
					final double side = -rx * dirZ + rz * dirX;
					if (Math.abs(along) > 2.6 || Math.abs(side) > 3.9) continue;
					victim.clearFire();
					// Poussée plus forte au centre du couloir (head=1) et quand le mur déferle.
					final double head = 1.0 - Math.min(1.0, Math.abs(side) / 3.9);
					// At the corridor centre (head = 1) the shove is 0.62, or 0.95 when breaking.
					// At the edge it falls to 0.279, or 0.4275 when breaking.
					final double shove = (breaking ? 0.95 : 0.62) * (0.45 + 0.55 * head);
					final var mv = victim.getDeltaMovement();
					victim.setDeltaMovement(mv.x * 0.30 + dirX * shove,
							Math.max(mv.y, 0.16 + 0.22 * head), mv.z * 0.30 + dirZ * shove);
					// This clears the fall distance so the lift does not turn into fall damage.
					// hurtMarked makes the new velocity reach clients.
					victim.fallDistance = 0.0f;
					victim.hurtMarked = true;
					// The struck set is shared by all 12 pass lambdas, so each entity takes the
					// front damage once per cast even if several passes sweep it.
					if (struck.add(victim.getId())) {
						// Dégât via l'arme CAPTURÉE du lanceur.
						hurtWithCapturedWeapon(sl, attackerId, victim, pulse);
						PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
								victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
								victim.getZ(), 12, 0.34, 0.30, 0.34, 0.14);
					}
					// Déjà en surf : pas de seconde capture.
					if (SURGE_RIDES.containsKey(victim.getId())) continue;
					// The cooldown is compared against game time, so it expires even if no entry
					// is ever cleaned.
					final Long cooldown = SURGE_RECAPTURE.get(victim.getId());
					if (cooldown != null && gameTick < cooldown) continue;
					// Un mob tenu par un WindHold n'est pas happé.
					if (WIND_HOLDS.containsKey(victim.getId())) continue;
					// Surf à VITESSE ALÉATOIRE propre à chaque mob : vitesse, montée,
					// dérive latérale, phase et rotation tirées au hasard.
					final net.minecraft.util.RandomSource rnd = victim.getRandom();
					// The surf speed is 0.62 to 1.08 and the lift is 0.26 to 0.50.
					final double speed = 0.62 + rnd.nextDouble() * 0.46;
					final double lift = 0.26 + rnd.nextDouble() * 0.24;
					final double drift = (0.08 + rnd.nextDouble() * 0.30) * (rnd.nextBoolean() ? 1 : -1);
					final double bob = rnd.nextDouble() * Math.PI * 2;
					final double roll = (6 + rnd.nextDouble() * 14) * (rnd.nextBoolean() ? 1 : -1);
					// The ride lasts 26 to 42 ticks, since nextInt(17) gives 0 to 16.
					final int carry = 26 + rnd.nextInt(17);
					// AI state is saved here before tickSurgeRide switches AI off, and
					// refreshSignatureAi restores it on release. Any movement hold is dropped, so
					// a captured mob is driven only by its surf.
					rememberSignatureAi(victim);
					MOVEMENT_HOLDS.remove(victim.getId());
					SURGE_RIDES.put(victim.getId(), new SurgeRide(gameTick + carry, gameTick,
							dirX, dirZ, speed, lift, drift, bob, roll, pulse, attackerId, 9));
					// Ralenti pendant qu'il est emporté par le courant.
					victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
							net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 70, 1, false, true, true));
					PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
							victim.getX(), victim.getY() + victim.getBbHeight() * 0.65,
							victim.getZ(), 14, 0.3, 0.26, 0.3, 0.16);
					sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
							net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.45f, 0.95f);
				}
			});
		}
		// Fin du mur : le reflux pousse dans le sens du mur les mobs qui ne surfent pas.
		TestProcedure.schedule(sl, scheduleNow + 74, () -> {
			sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_EXIT,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.58f);
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.CURRENT_DOWN,
					cx, cy - 0.6, cz, 26, 2.6, 0.25, 2.6, 0.02);
			for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
					new net.minecraft.world.phys.AABB(cx - 5, cy - 2, cz - 5, cx + 5, cy + 3, cz + 5))) {
				if (!victim.isAlive() || victim instanceof Player) continue;
				if (attackerId >= 0 && victim.getId() == attackerId) continue;
				// Riders keep their own trajectory. This final push only reaches mobs still within
				// 5 blocks after the last pass at tick 56.
				if (SURGE_RIDES.containsKey(victim.getId())) continue; // déjà en surf -> trajectoire dédiée
				victim.setDeltaMovement(dirX * 0.38, 0.16, dirZ * 0.38);
				victim.hurtMarked = true;
			}
		});
		// Coda : la flaque retombe (son + panache).
		TestProcedure.schedule(sl, scheduleNow + 104, () -> {
			sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.55f, 0.62f);
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH, cx, cy, cz,
					20, 2.2, 0.30, 2.2, 0.05);
		});
	}

	// Surf au raz-de-marée : courbe dans le couloir du mur (drift latéral
	// ondulant + arc/flottement vertical) à vitesse propre au mob, jusqu'à
	// expiration du surf ; relâché ensuite par releaseSurgeRide.
	private static void tickSurgeRide(LivingEntity mob) {
		final SurgeRide surf = SURGE_RIDES.get(mob.getId());
		if (surf == null) return;
		final long gameTick = mob.level().getGameTime();
		// Death or expiry releases the mob here. This is the only way tickSurgeRide ends a ride.
		if (!mob.isAlive() || gameTick >= surf.expires()) {
			releaseSurgeRide(mob, surf);
			return;
		}
		if (mob instanceof net.minecraft.world.entity.Mob standbymob) {
			// IA coupée et cible vidée : il surfe, il ne charge pas.
			standbymob.setNoAi(true);
			standbymob.setTarget(null);
		}
		mob.stopUsingItem();
		final double elapsed = gameTick - surf.started();
		final double total = Math.max(1.0, surf.expires() - surf.started());
		final double u = Math.max(0.0, Math.min(1.0, elapsed / total));
		// The speed envelope starts at 0.55× and peaks at 1.0× near u ≈ 0.43. At u = 1, sin(1.15π)
		// ≈ -0.45 gives about 0.35×, so the mob slows before release.
		final double speed = surf.speed() * (0.55 + 0.45 * Math.sin(Math.min(1.0, u * 1.15) * Math.PI));
		// Latérale = 90° pivotés sur le plan (jamais de latérale verticale).
		final double sideX = -surf.dirZ();
		final double sideZ = surf.dirX();
		final double sway = surf.drift() * Math.sin(elapsed * 0.31 + surf.bob());
		final double vx = surf.dirX() * speed + sideX * sway;
		final double vz = surf.dirZ() * speed + sideZ * sway;
		// Flottement : arc de lobe (monte à mi-course) + ondulement doux.
		final double vy = surf.lift() * Math.sin(u * Math.PI) + 0.04 * Math.sin(elapsed * 0.44 + surf.bob());
		// Keeping 35% of the current vertical speed lets an upward motion win over a lower
		// computed vy.
		mob.setDeltaMovement(vx, Math.max(vy, mob.getDeltaMovement().y * 0.35), vz);
		mob.setYRot((float) (mob.getYRot() + surf.roll() * 0.35));
		mob.fallDistance = 0.0f;
		mob.hurtMarked = true;
		if (mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
			// elapsed is a whole number of ticks, so the modulo values are exact.
			if (elapsed % 3 == 0)
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
						mob.getX(), mob.getY() + mob.getBbHeight() * 0.55, mob.getZ(),
						4, 0.26, 0.18, 0.26, 0.05);
			if (elapsed % 7 == 0)
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.BUBBLE,
						mob.getX(), mob.getY() + mob.getBbHeight() * 0.3, mob.getZ(),
						3, 0.22, 0.2, 0.22, 0.02);
			// Pulse d'arme périodique.
			if (surf.period() > 0 && elapsed > 0.0 && elapsed % surf.period() == 0.0
					&& surf.pulse() > 0.0f)
				// Dégât via l'arme capturée.
				hurtWithCapturedWeapon(sl, surf.attackerId(), mob, surf.pulse());
		}
	}

	// Relâché après le surf : DÉVIÉ latéralement (cône ~52°, irrégulier -> pas
	// en ligne) et PROJETÉ au loin dans le sens du flux.
	private static void releaseSurgeRide(LivingEntity mob, SurgeRide surf) {
		// The entry is removed first so later ticks skip this mob. The AI is refreshed even when
		// the mob is already dead.
		SURGE_RIDES.remove(mob.getId());
		refreshSignatureAi(mob);
		if (!mob.isAlive()) return;
		final net.minecraft.util.RandomSource rnd = mob.getRandom();
		// The spread is ±0.45 rad, about ±26°. The lines below rotate the flow direction by it.
		final double spread = (rnd.nextDouble() - 0.5) * 0.9; // ±26° autour du flux
		final double cos = Math.cos(spread);
		final double sin = Math.sin(spread);
		final double dx = surf.dirX() * cos - surf.dirZ() * sin;
		final double dz = surf.dirX() * sin + surf.dirZ() * cos;
		// The horizontal throw is 1.45 to 2.3 times the rotated direction, and the vertical speed
		// is 0.7 to 1.1.
		final double power = 1.45 + rnd.nextDouble() * 0.85;
		mob.setDeltaMovement(dx * power, 0.7 + rnd.nextDouble() * 0.4, dz * power);
		mob.fallDistance = 0.0f;
		mob.hurtMarked = true;
		mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.CONFUSION, 80, 0, false, true, true));
		mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 50, 0, false, true, true));
		// 45 ticks sans ré-happe après le relâché.
		SURGE_RECAPTURE.put(mob.getId(), mob.level().getGameTime() + 45L);
		if (mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
					mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
					22, 0.34, 0.30, 0.34, 0.22);
			sl.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
					net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.72f);
			// The final hit is 2.2 times the pulse, capped at 3.2. Example: a pulse of 0.55 gives
			// 1.21.
			if (surf.pulse() > 0.0f)
				hurtWithCapturedWeapon(sl, surf.attackerId(), mob,
						Math.min(3.2f, surf.pulse() * 2.2f));
		}
	}

    private static void applyMaelstromGameplay(LivingEntity attacker, LivingEntity target,
                                               ServerLevel sl, float weaponDamage) {
        // gt is the scheduler's tick and is used only with TestProcedure.schedule. wt is game time
        // and is used only for the expiry fields. Keep the two clocks apart.
        final int gt = TestProcedure.currentTick(sl);
        final long wt = sl.getGameTime();
        final int attackerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double baseY = target.getY();
        // Scales with weapon damage, clamped to 0.05–0.5. For example, damage 4 gives 0.3, damage
        // 10 gives 0.5, and damage 0 gives 0.05.
        final float pulse = Mth.clamp(weaponDamage * 0.075F, 0.05F, 0.5F);

        // Creuse un entonnoir temporaire sous la cible.
        final int carved = GhostBlockMask.digFunnel(sl, BlockPos.containing(cx, baseY, cz),
                4.35,
                3.3,
                3,
                wt + 14L,
                wt + 118L,
                3.4,
                2.6);

        // The zone expires at wt + 118, the same tick passed to digFunnel as its end. The suction,
        // drowning, geyser and spiral timers all fall within about that window.
        final WindZone maelstromZone = new WindZone(sl, wt,
                wt + 118L,
                cx, cz, baseY, 4.35,
                2.3, 0.42, pulse,
                11, attackerId,
                55, 100,
                false, true, 1);
        // The zone is registered before the capture call, so it is already listed while
        // captureWindZone runs.
        WIND_ZONES.add(maelstromZone);
        int grabbed = captureWindZone(maelstromZone, sl);
        if (attacker instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component
                    .literal("§3[Maelström abyssal] §f" + grabbed + " créature(s) avalée(s) §7— succion 7,2 → capture 4,35 · "
                            + carved + " blocs de sol effacés · geyser au tick 114"), true);
        }

        final double R = 4.35;
        // Spirale d'eau à 3 bras, des bords vers le vortex
        for (int st = 6; st < 124; st += 2) {
            // The loop variable is copied into a final local so the lambda captures this step's
            // value.
            final int s = st;
            TestProcedure.schedule(sl, gt + st, () -> {
                double t = s * 0.42;
                // The vortex opens over 24 ticks. The first step, st = 6, draws at 0.25 size.
                double open = Math.min(1.0, s / 24.0); // le vortex s'ouvre
                for (int arm = 0; arm < 3; arm++) {
                    for (int k = 0; k < 6; k++) {
                        double f = k / 5.0;
                        // The outer particle (f = 0) sits at R * open, which is 4.35 when fully
                        // open. The inner one (f = 1) sits at 0.783.
                        double r = R * (1.0 - f * 0.82) * open;
                        // The three arms are offset by 2π/3 radians.
                        double ang = t * (1.0 + f * 2.4) + arm * 2.0944 + f * 10.05;
                        double x = cx + Math.cos(ang) * r;
                        double z = cz + Math.sin(ang) * r;
                        // Depth grows with f², down to 3.3 below the surface. That is the same
                        // depth passed to digFunnel.
                        double y = baseY - 0.1 - 3.3 * f * f * open; // vide progressif
                        PixelFx.send(sl, ParticleTypes.SPLASH, x, y, z,
                                2, 0.1, 0.06, 0.1, 0.02);
                        if (k >= 3) PixelFx.send(sl, ParticleTypes.BUBBLE, x, y, z,
                                2, 0.12, 0.14, 0.12, 0.03);
                    }
                }
                double wellY = baseY - 0.1 - 3.3 * open;
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, wellY, cz,
                        6, 0.42, 0.2, 0.42, 0.06);
                PixelFx.send(sl, ParticleTypes.UNDERWATER, cx, wellY + 0.6, cz,
                        8, 0.7, 0.5, 0.7, 0.02);
                // anneaux de bulles qui remontent le puits
                double ring = (s % 20) / 20.0;
                PixelFx.send(sl, ParticleTypes.BUBBLE, cx, wellY + ring * 3.4, cz,
                        5, 0.55 * (1.0 - ring) + 0.1, 0.25, 0.55 * (1.0 - ring) + 0.1, 0.04);
                PixelFx.send(sl, ParticleTypes.SPLASH, cx, baseY + 0.25, cz,
                        4, 4.1 * open, 0.18, 4.1 * open, 0.03);
            });
        }
        sl.playSound(null, cx, cy, cz, SoundEvents.AMBIENT_UNDERWATER_LOOP,
                SoundSource.PLAYERS, 0.85F, 0.55F);
        // The whirlpool sound plays at ticks 14, 30, 46, 62, 78, 94 and 110.
        for (int ws = 14; ws < 118; ws += 16) {
            TestProcedure.schedule(sl, gt + ws, () -> sl.playSound(null, cx, cy, cz,
                    SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 0.5F, 0.62F));
        }

        // Succion en spirale de l'anneau extérieur vers le rayon de capture.
        final double OUTER_RADIUS = 7.2;
        for (int ts = 8; ts < 112; ts += 3) {
            final int tcap = ts;
            // Suction ramps up over the first 40 ticks. At ts = 8 the ramp is 0.2. From ts = 40
            // onward it is 1.0.
            final float ramp = Math.min(1.0F, tcap / 40.0F);
            TestProcedure.schedule(sl, gt + ts, () -> {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - OUTER_RADIUS, baseY - 3.0, cz - OUTER_RADIUS,
                             cx + OUTER_RADIUS, baseY + 4.0, cz + OUTER_RADIUS))) {
                if (!e.isAlive()) continue;
                if (e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                // les créatures déjà tenues par le vent sont laissées à leur zone
                if (WIND_HOLDS.containsKey(e.getId())) continue;
                double dx = e.getX() - cx, dz = e.getZ() - cz;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Skipping d < R keeps d well above zero, so the division below cannot divide by
                // zero. Entities inside the capture radius are left to the wind zone.
                if (d < R || d > OUTER_RADIUS) continue;
                double ux = dx / d, uz = dz / d;
                // Grip is strongest at the capture edge and weakest at the outer ring. At d = 4.35
                // it is 0.29 * ramp. At d = 7.2 it is 0.16 * ramp. At d = 5.775 it is 0.225 *
                // ramp.
                double grip = (0.16 + 0.13 * (1.0 - (d - R) / (OUTER_RADIUS - R))) * ramp;
                Vec3 v = e.getDeltaMovement();
                // This combines an inward pull with a tangential push at 0.55 of its strength,
                // which makes the path spiral. Vertical speed is capped at 0.12 downward and is
                // never raised.
                e.setDeltaMovement(
                        v.x - ux * grip - uz * grip * 0.55,
                        Math.max(v.y, -0.12),
                        v.z - uz * grip + ux * grip * 0.55);
                // Forces the new velocity to be sent to clients.
                e.hurtMarked = true;
                e.clearFire();
            }
        });
        }

        // Noyade progressive des créatures prises dans le rayon de capture.
        for (int gst = 20; gst < 112; gst += 22) {
            TestProcedure.schedule(sl, gt + gst, () -> {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(cx - 4.35, baseY - 2.0, cz - 4.35,
                                 cx + 4.35, baseY + 3.0, cz + 4.35))) {
                    if (!e.isAlive() || e instanceof Player) continue;
                    if (attackerId >= 0 && e.getId() == attackerId) continue;
                    e.clearFire();
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            50, 1, false, true, true));
                    // Each pass removes 55 air, floored at -18. The passes run at ticks 20, 42,
                    // 64, 86 and 108. For example, 300 air drops to 245, then 190, 135, 80 and 25.
                    e.setAirSupply(Math.max(-18, e.getAirSupply() - 55));
                    PixelFx.send(sl, ParticleTypes.BUBBLE, e.getX(),
                            e.getY() + e.getBbHeight() * 0.7, e.getZ(), 5, 0.22, 0.26, 0.22, 0.04);
                }
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, baseY + 0.2, cz,
                        14, 1.9, 0.4, 1.9, 0.08);
                PixelFx.send(sl, ParticleTypes.CURRENT_DOWN, cx, baseY + 0.6, cz,
                        18, 2.4, 0.8, 2.4, 0.04);
            });
        }

        // Le geyser : colonne d'eau, libération des créatures tenues et projection des autres
        TestProcedure.schedule(sl, gt + 114, () -> {
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.55F, 1.45F);
            sl.playSound(null, cx, cy, cz, SoundEvents.GENERIC_SPLASH,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
            for (int h = 0; h < 10; h++) {
                double y = baseY + h * 0.95;
                PixelFx.send(sl, ParticleTypes.SPLASH, cx, y, cz,
                        9, 0.45 - h * 0.025, 0.45, 0.45 - h * 0.025, 0.22);
                PixelFx.send(sl, ParticleTypes.BUBBLE_COLUMN_UP, cx, y, cz,
                        5, 0.34, 0.3, 0.34, 0.16);
            }
            broadcastNear(sl, (float) cx, (float) cy, (float) cz,
                    WeaponVisualEffectId.ABYSSAL_MAELSTROM.id, 1, 5, (float) cx, (float) baseY, (float) cz,
                    (float) cx, (float) (baseY + 6.0), (float) cz, 0, 0.55F);
            // The geyser only reaches 2.6 blocks from the centre, well inside the 4.35 capture
            // radius.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 2.6, baseY - 2.0, cz - 2.6,
                             cx + 2.6, baseY + 4.0, cz + 2.6))) {
                if (!e.isAlive() || e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                WindHold held = WIND_HOLDS.get(e.getId());
                // Entities held by the wind are released through their hold. Everyone else is
                // launched with 0.22–0.60 horizontal speed in a random direction and 1.55–2.10
                // vertical speed.
                if (held != null) releaseWindHold(e, held);
                else {
                    RandomSource er = e.getRandom();
                    double dir = er.nextDouble() * Math.PI * 2.0;
                    double s = 0.22 + er.nextDouble() * 0.38;
                    e.setDeltaMovement(Math.cos(dir) * s,
                            1.55 + er.nextDouble() * 0.55, Math.sin(dir) * s);
                    // Clears fall distance so the launch does not add to a fall already in
                    // progress.
                    e.fallDistance = 0.0F;
                    e.hurtMarked = true;
                    e.addEffect(new MobEffectInstance(MobEffects.CONFUSION,
                            100, 0, false, true, true));
                }
                PixelFx.send(sl, ParticleTypes.SPLASH, e.getX(),
                        e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                        16, 0.3, 0.36, 0.3, 0.24);
                hurtWithCapturedWeapon(sl, attackerId, e, Math.min(4.5F, pulse * 2.6F));
            }
        });

        TestProcedure.schedule(sl, gt + 150, () -> sl.playSound(null, cx, cy, cz,
                SoundEvents.AMBIENT_UNDERWATER_EXIT, SoundSource.PLAYERS, 0.6F, 0.8F));
    }

    // Givre du permafrost : cible figée dans la glace, passages de froid, puis onde de choc
    private static void applyRimeGameplay(LivingEntity attacker, LivingEntity target,
                                          ServerLevel sl, float weaponDamage) {
        final int gt = TestProcedure.currentTick(sl);
        final long wt = sl.getGameTime();
        final int attackerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        // For example, damage 5 gives 0.225 per pass. The value is clamped to 0.04–0.32.
        final float pulse = Mth.clamp(weaponDamage * 0.045F, 0.04F, 0.32F);

        // This shared expiry tags every hold made by this cast. The release at 94 frees only holds
        // whose expiry matches it.
        final long holdUntil = wt + 94L;
        applyMovementHold(target, holdUntil, true);
        target.clearFire();
        // Math.max keeps a longer freeze that is already running.
        target.setTicksFrozen(Math.max(target.getTicksFrozen(), 260));
        final int frozenBlocks = GhostBlockMask.freezeSurface(sl, BlockPos.containing(cx, target.getY(), cz),
                4.2, 3,
                wt + 2L,
                wt + 100L,
                4.6,
                3.2);

        sl.playSound(null, cx, cy, cz, SoundEvents.POWDER_SNOW_PLACE,
                SoundSource.PLAYERS, 0.85F, 0.55F);
        sl.playSound(null, cx, cy, cz, SoundEvents.GLASS_PLACE,
                SoundSource.PLAYERS, 0.55F, 0.65F);
        if (attacker instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component
                    .literal("§b[Givre du permafrost] §fcible prise dans la glace §7— verrou jusqu'au tick 94 · "
                            + frozenBlocks + " blocs de sol gelés · 3 passages de froid = gel"), true);
        }

        // Passages de froid ; au troisième, une créature proche est gelée à son tour.
        for (int st = 10; st <= 90;
                st += 10) {
            TestProcedure.schedule(sl, gt + st, () -> {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(cx - 3.6, cy - 2.4, cz - 3.6,
                                 cx + 3.6, cy + 2.8, cz + 3.6))) {
                    if (!e.isAlive() || e instanceof Player) continue;
                    if (attackerId >= 0 && e.getId() == attackerId) continue;
                    e.clearFire();
                    e.setTicksFrozen(Math.max(e.getTicksFrozen(), 200));
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            60, 2, false, true, true));
                    e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,
                            60, 1, false, true, true));
                    hurtWithCapturedWeapon(sl, attackerId, e, pulse);
                    PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                            e.getY() + e.getBbHeight() * 0.6, e.getZ(), 6, 0.28, 0.32, 0.28, 0.01);
                    int ei = e.getId();
                    // Exposure counts are keyed only by entity id. They carry across overlapping
                    // casts until the wave or the sweep at tick 120 removes them.
                    int ex = FROST_EXPOSURE.merge(ei, 1, Integer::sum);
                    // The target already holds the lock. Entities under another hold, wind orbit
                    // or surge are skipped so their state is not overwritten.
                    if (ex == 3 && e != target
                            && !MOVEMENT_HOLDS.containsKey(ei) && !WIND_HOLDS.containsKey(ei)
                            && !SURGE_RIDES.containsKey(ei)) {
                        // Uses the same holdUntil so the wave at tick 94 frees this entity too.
                        applyMovementHold(e, holdUntil, true);
                        e.setTicksFrozen(Math.max(e.getTicksFrozen(), 400));
                        sl.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GLASS_PLACE,
                                SoundSource.PLAYERS, 0.5F, 0.8F);
                        PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                                e.getY() + e.getBbHeight() * 0.5, e.getZ(), 22, 0.34, 0.45, 0.34, 0.03);
                    }
                }
                PixelFx.send(sl, ParticleTypes.SNOWFLAKE, cx, cy - 0.8, cz,
                        12, 2.4, 0.3, 2.4, 0.01);
            });
        }
        TestProcedure.schedule(sl, gt + 78,
                () -> sl.playSound(null, cx, cy, cz,
                        SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.35F, 0.75F));
        TestProcedure.schedule(sl, gt + 86,
                () -> sl.playSound(null, cx, cy, cz,
                        SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.45F, 0.62F));

        // Libération à 94 ticks : éclatement + onde de givre balayant l'emprise
        TestProcedure.schedule(sl, gt + 94, () -> {
            releaseMovementHold(target, holdUntil);
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.52F);
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.7F, 0.8F);
            PixelFx.send(sl, ParticleTypes.SNOWFLAKE, cx, cy, cz,
                    60, 1.3, 1.0, 1.3, 0.45);
            PixelFx.send(sl, ParticleTypes.WHITE_ASH, cx, cy, cz,
                    36, 1.6, 0.8, 1.6, 0.3);
            broadcastNear(sl, (float) cx, (float) cy, (float) cz,
                    WeaponVisualEffectId.PERMAFROST_RIME.id, 1, 4,
                    (float) cx, (float) cy, (float) cz, (float) cx, (float) cy, (float) cz, 0, 0.5F);
            // onde radiale : poussée forte au centre, faible en bordure
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 3.6, cy - 2.4, cz - 3.6,
                             cx + 3.6, cy + 2.8, cz + 3.6))) {
                if (!e.isAlive() || e instanceof Player) continue;
                if (attackerId >= 0 && e.getId() == attackerId) continue;
                int ei = e.getId();
                FROST_EXPOSURE.remove(ei);
                MovementHold activeHold = MOVEMENT_HOLDS.get(ei);
                // Only holds from this cast are released. A hold with a different expiry belongs
                // to another effect.
                if (activeHold != null && activeHold.expires() == holdUntil) {
                    releaseMovementHold(e, holdUntil);
                }
                double dx = e.getX() - cx, dz = e.getZ() - cz;
                double hd = Math.sqrt(dx * dx + dz * dz);
                // Under 0.05 blocks from the centre there is no stable direction, so the push goes
                // toward +Z.
                double ux = hd < 0.05 ? 0.0 : dx / hd, uz = hd < 0.05 ? 1.0 : dz / hd;
                // frac is 1 at the centre, 0.5 at 1.8 blocks and 0 from 3.6 blocks out. Box
                // corners reach about 5.1 blocks, hence the clamp.
                double frac = 1.0 - Math.min(1.0, hd / 3.6);
                RandomSource rr = e.getRandom();
                // Base push runs from 1.35 at the centre to 0.55 at the edge. Each entity then
                // gets a random factor of 0.85–1.3.
                double power = (0.55 + 0.8 * frac) * (0.85 + rr.nextDouble() * 0.45);
                double lift = (0.42 + 0.38 * frac) * (0.85 + rr.nextDouble() * 0.45);
                e.setDeltaMovement(ux * power, lift, uz * power);
                e.fallDistance = 0.0F;
                e.hurtMarked = true;
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        70, 1, false, true, true));
                hurtWithCapturedWeapon(sl, attackerId, e,
                        Math.min(5.0F, pulse * (3.0F + 3.6F * (float) frac)));
                PixelFx.send(sl, ParticleTypes.SNOWFLAKE, e.getX(),
                        e.getY() + e.getBbHeight() * 0.55, e.getZ(), 14, 0.3, 0.34, 0.3, 0.12);
            }
        });
        // A wider box clears exposure counts for entities the wave threw out of range.
        TestProcedure.schedule(sl, gt + 120, () -> {
            sl.playSound(null, cx, cy, cz,
                    SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 0.5F, 0.85F);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cx - 6.0, cy - 4.0, cz - 6.0,
                             cx + 6.0, cy + 4.0, cz + 6.0))) {
                FROST_EXPOSURE.remove(e.getId());
            }
        });
    }

    private record UmbralMark(int stacks, long expires) {}

    private static final Map<Integer, UmbralMark> UMBRAL_MARKS = new ConcurrentHashMap<>();
    private static final int MARK_MAX = 4;
    private static final float MARK_PER_STACK = 0.35F;
    private static final int MARK_DECAY = 160;
    private static final double RIFT_PULL_RADIUS = 8.0;
    private static final double RIFT_BREATH_RANGE = 6.5;
    private static final double RIFT_BACK = 2.0;
    private static final double DOME_RADIUS = 7.0;

    // Recule l'ancre de la faille à l'opposé du porteur pour que les victimes proches restent
    // devant sa bouche, sans que l'écart entre la plus proche et la bouche dépasse 5,98.
    private static double[] riftAnchor(ServerLevel sl, double tX, double tY, double tZ, double dirX, double dirZ,
            int attackerId) {
        double awayX = -dirX;
        double awayZ = -dirZ;
        // Both bounds start at 0, so the target point always counts as one end of the span.
        double maxS = 0.0;
        double minS = 0.0;
        for (LivingEntity e : shadowVictims(sl, tX, tY, tZ, 4.55, 4.0, attackerId)) {
            // s is the victim's distance along the away-from-wielder axis. Positive values lie
            // behind the target.
            double s = (e.getX() - tX) * awayX + (e.getZ() - tZ) * awayZ;
            if (s > maxS) {
                maxS = s;
            }
            if (s < minS) {
                minS = s;
            }
        }
        // The mouth sits 2 past the farthest victim, limited to 5.98 beyond the nearest. For
        // example, maxS 3 and minS -1 give mouth 5. The span of 6 exceeds 5.98, so mouth becomes
        // 4.98 and the anchor 2.98. With no victims, the anchor stays on the target.
        double mouth = maxS + 2.0;
        double usable = 5.98;
        if (mouth - minS > usable) {
            mouth = minS + usable;
        }
        // Never moves the anchor toward the wielder.
        double anchor = Math.max(0.0, mouth - 2.0);
        return new double[]{tX + awayX * anchor, tZ + awayZ * anchor};
    }

    // Direction horizontale unitaire vers le porteur ; +Z par défaut s'il manque ou se confond avec le point.
    private static double[] towardWielder(LivingEntity attacker, double fromX, double fromZ) {
        double ax = attacker != null ? attacker.getX() - fromX : 0.0;
        // With no attacker this yields (0, 1), which already has unit length.
        double az = attacker != null ? attacker.getZ() - fromZ : 1.0;
        double len = Math.sqrt(ax * ax + az * az);
        // Guards the division when the wielder stands on the point.
        if (len < 0.01) {
            return new double[]{0.0, 1.0};
        }
        return new double[]{ax / len, az / len};
    }

    private record SkyTheft(long originalDayTime, long startedAt, long endsAt) {}

    private static final Map<String, SkyTheft> ECLIPSE_SKY = new ConcurrentHashMap<>();

    private record EclipseDome(double x, double y, double z, double radius, long burnFrom,
            long expires, int attackerId, float burn, Set<Integer> captives) {}
    private static final Map<String, EclipseDome> ECLIPSE_DOMES = new ConcurrentHashMap<>();

    private static final int ECLIPSE_BURN_PERIOD = 10;

    private static final double REACH_LENGTH = 9.0;
    private static final double REACH_HALF_WIDTH = 1.35;
    private static final double BLOOD_RADIUS = 6.0;
    private static final double BLOOD_LINK_BREAK = 9.0;
    /**
     * These are link states, compared as plain ints.
     */
    private static final int LINK_HOLDS = 0, LINK_TORN = 1, LINK_GONE = 2;

    private static final int BLEED_MAX = 5;
    private static final int BLEED_GRACE = 20;

	private static boolean eclipsePrey(LivingEntity e, int attackerId) {
		if (e == null || !e.isAlive())
			return false;
		// A negative attacker id means there is no attacker to exclude.
		if (attackerId >= 0 && e.getId() == attackerId)
			return false;
		if (e instanceof Player p)
			return !p.isCreative() && !p.isSpectator();
		if (e instanceof TamableAnimal tame && tame.isTame())
			return false;
		if (e instanceof Enemy)
			return true;
		// A non-hostile mob counts as prey only while it has a target.
		return e instanceof Mob mob && mob.getTarget() != null;
	}

	/**
	 * All prey inside the vertical cylinder around (cx,cz) within the given
	 * vertical reach.
	 */
	private static List<LivingEntity> eclipseVictims(ServerLevel sl, double cx, double cy, double cz, double radius,
			double halfHeight, int attackerId) {
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(cx - radius, cy - halfHeight, cz - radius, cx + radius, cy + halfHeight, cz + radius))) {
			if (!eclipsePrey(candidate, attackerId))
				continue;
			double ddx = candidate.getX() - cx;
			double ddz = candidate.getZ() - cz;
			// The box is only a prefilter; this keeps candidates inside the circle around the
			// centre.
			if (ddx * ddx + ddz * ddz > radius * radius)
				continue;
			out.add(candidate);
		}
		return out;
	}

	/**
	 * Per-target dome handling: captives burn every 10 ticks, and a captive that
	 * leaves the dome is put back onto its shell unless another hold controls it.
	 */
	private static void tickEclipseCage(LivingEntity target) {
		if (ECLIPSE_DOMES.isEmpty())
			return;
		if (!(target.level() instanceof ServerLevel sl))
			return;
		String dim = sl.dimension().location().toString();
		long now = sl.getGameTime();
		int id = target.getId();
		for (Map.Entry<String, EclipseDome> entry : ECLIPSE_DOMES.entrySet()) {
			EclipseDome dome = entry.getValue();
			// Expired domes are pruned by whichever target ticks first; removing entries while
			// iterating a ConcurrentHashMap is allowed.
			if (now >= dome.expires()) {
				ECLIPSE_DOMES.remove(entry.getKey());
				continue;
			}
			// Dome keys begin with the dimension name and a pipe, so domes in other dimensions are
			// skipped; before burnFrom a dome neither burns nor holds.
			if (!entry.getKey().startsWith(dim + "|") || now < dome.burnFrom())
				continue;
			if (!eclipsePrey(target, dome.attackerId()))
				continue;

			// Distance from the dome centre to the middle of the target's body.
			double dx = target.getX() - dome.x();
			// Distance is measured to the middle of the body, so tall and short mobs meet the
			// shell at the same point; the snap below subtracts the half height again to get a
			// feet position.
			double dy = target.getY() + target.getBbHeight() * 0.5 - dome.y();
			double dz = target.getZ() - dome.z();
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			boolean inside = dist <= dome.radius();
			// Once inside, a target stays a captive of this dome for its whole life.
			if (inside)
				dome.captives().add(id);
			else if (!dome.captives().contains(id))
				continue; // outside and not a captive
			// Burns are counted from burnFrom, so the first lands on that tick, then every 10
			// ticks: burnFrom 100 burns at 100, 110, 120.
			if ((now - dome.burnFrom()) % 10L == 0L) {
				hurtWithCapturedWeapon(sl, dome.attackerId(), target, dome.burn());
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.55,
						target.getZ(), 4, 0.22, 0.32, 0.22, 0.012);
			}
			// Other holds own the target's position outright.
			if (MOVEMENT_HOLDS.containsKey(id) || SOUL_HOLDS.containsKey(id) || WIND_HOLDS.containsKey(id)
					|| SURGE_RIDES.containsKey(id))
				return;
			// The snap lands 0.45 inside the shell so the target counts as inside next tick.
			// Example: radius 6 gives limit 5.55; a target at distance 7 is scaled by k = 5.55 / 7
			// ≈ 0.79.
			double limit = dome.radius() - 0.45;
			// The tiny-distance check keeps the division below from dividing by zero.
			if (dist <= limit || dist < 1.0E-3)
				return; // inside is free
			// Outside: brought back to the shell in a single move.
			double k = limit / dist;
			double nx = dome.x() + dx * k;
			double ny = dome.y() + dy * k - target.getBbHeight() * 0.5;
			double nz = dome.z() + dz * k;
			Vec3 v = target.getDeltaMovement();
			double ux = dx / dist, uy = dy / dist, uz = dz / dist;
			// Outward speed along the centre-to-target direction; removing 1.25 times it flips it
			// slightly inward, e.g. 0.4 outward becomes 0.1 inward.
			double out = v.x * ux + v.y * uy + v.z * uz;
			if (out > 0) {
				target.setDeltaMovement(v.x - ux * out * 1.25, v.y - uy * out * 1.25, v.z - uz * out * 1.25);
				target.hasImpulse = true;
			}
			// Clears fall distance gathered before the move so it does not carry past the
			// teleport.
			target.fallDistance = 0;
			if (target instanceof ServerPlayer sp) {
				// Players are moved through their connection and sent their new motion, so the
				// client sees both the position and the velocity change.
				sp.connection.teleport(nx, ny, nz, sp.getYRot(), sp.getXRot());
				sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
			} else {
				target.teleportTo(nx, ny, nz);
			}
			PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, nx, ny + target.getBbHeight() * 0.5, nz, 5, 0.14, 0.22,
					0.14, 0.02);
			PixelFx.send(sl, ParticleTypes.PORTAL, nx, ny + target.getBbHeight() * 0.5, nz, 7, 0.2, 0.3, 0.2, 0.06);
			// The sound plays only on every eighth game tick, whatever the pull rate.
			if (now % 8L == 0L)
				sl.playSound(null, nx, ny, nz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.35F, 1.45F);
			// Only the first dome that holds this target acts per call; later domes are not
			// checked this tick.
			return;
		}
	}

	/**
	 * Sets the sky to night for the given duration. Refreshing an existing theft
	 * keeps the original day-time baseline and only ever extends the end; a
	 * shorter theft never cuts the night short.
	 */
	private static void stealSky(ServerLevel sl, int durationTicks) {
		String key = sl.dimension().location().toString();
		long gameNow = sl.getGameTime();
		long ends = gameNow + durationTicks;
		// An atomic compute keeps the first baseline. Example: a theft ending at 500, refreshed at
		// 400 for 50 ticks (ends 450), is kept unchanged.
		ECLIPSE_SKY.compute(key, (k, cur) -> cur == null
				? new SkyTheft(sl.getDayTime(), gameNow, ends)
				: cur.endsAt() >= ends ? cur
						: new SkyTheft(cur.originalDayTime(), cur.startedAt(), ends));
		// Night is reapplied on every call, including refreshes that leave the theft unchanged.
		sl.setDayTime(18000L);
	}

	/** Gives the sky back only once its theft has ended. */
	private static void returnSky(ServerLevel sl) {
		String key = sl.dimension().location().toString();
		SkyTheft theft = ECLIPSE_SKY.get(key);
		if (theft == null)
			return;
		if (sl.getGameTime() < theft.endsAt())
			return; // a longer eclipse still owns the night
		ECLIPSE_SKY.remove(key);
		// The clock resumes as if it had kept running: original 6000, started at 1000, returned at
		// 1600 gives 6600.
		sl.setDayTime(theft.originalDayTime() + (sl.getGameTime() - theft.startedAt()));
	}

	/** Reach of the grasp hand for a given pull strength. */
	private static double graspHandDistance(double pull) {
		// Pull 0 reaches 0.54 blocks, pull 1 reaches 6.3.
		return 0.54 + 5.76 * pull;
	}

	/**
	 * Add marks to a victim; at 4 they collapse and the marks are cleared.
	 * Returns the stacks now held.
	 */
	private static int addUmbralMark(ServerLevel sl, LivingEntity victim, int stacks, int attackerId) {
		if (victim == null || !victim.isAlive() || stacks <= 0)
			return 0;
		int id = victim.getId();
		int now = TestProcedure.currentTick(sl);
		// Expired marks are pruned only once the map holds more than 256 entries.
		if (UMBRAL_MARKS.size() > 256)
			UMBRAL_MARKS.values().removeIf(m -> m.expires() <= now);
		UmbralMark prior = UMBRAL_MARKS.get(id);
		// An expired mark counts as zero stacks.
		int had = prior != null && prior.expires() > now ? prior.stacks() : 0;
		int total = had + stacks;
		// Example: 2 held plus 3 new collapses with all 5 stacks, for 6.5 damage.
		if (total >= 4) {
			UMBRAL_MARKS.remove(id);
			collapseMark(sl, victim, attackerId, total);
			return 0;
		}
		// Each new stack resets the 160-tick expiry for the whole mark.
		UMBRAL_MARKS.put(id, new UmbralMark(total, now + 160));
		PixelFx.send(sl, ParticleTypes.SCULK_SOUL, victim.getX(), victim.getY() + victim.getBbHeight() * 0.8,
				victim.getZ(), 3 + total * 2, 0.26, 0.34, 0.26, 0.012);
		return total;
	}

	/**
	 * Lengthens a control duration by 35% per active mark stack on the victim.
	 * Unmarked targets pass through untouched.
	 */
	private static int markedDuration(ServerLevel sl, LivingEntity victim, int baseTicks) {
		if (victim == null)
			return baseTicks;
		UmbralMark mark = UMBRAL_MARKS.get(victim.getId());
		if (mark == null || mark.expires() <= TestProcedure.currentTick(sl))
			return baseTicks;
		// Example: 2 stacks on a 40-tick base gives 40 × 1.7 = 68 ticks.
		return Math.round(baseTicks * (1f + 0.35f * mark.stacks()));
	}

	private static void collapseMark(ServerLevel sl, LivingEntity victim, int attackerId, int stacks) {
		double vx = victim.getX(), vy = victim.getY() + victim.getBbHeight() * 0.55, vz = victim.getZ();
		hurtWithCapturedWeapon(sl, attackerId, victim, 1.3f * stacks);
		victim.addEffect(new MobEffectInstance(
				MobEffects.BLINDNESS, 70, 0, true, false));
		victim.addEffect(new MobEffectInstance(
				MobEffects.WEAKNESS, 110, 0, true, false));
		sl.playSound(null, vx, vy, vz, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.5f, 1.45f);
		PixelFx.send(sl, ParticleTypes.SQUID_INK, vx, vy, vz, 40, 0.55, 0.6, 0.55, 0.06);
		PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, vx, vy, vz, 16, 0.42, 0.5, 0.42, 0.04);
		broadcastNear(sl, (float) vx, (float) vy, (float) vz, WeaponVisualEffectId.WITHER_SHADOW_RIFT.id, 1, 3,
				(float) vx, (float) vy, (float) vz, (float) vx, (float) vy, (float) vz, 0, 0.4f);
	}

	/**
	 * State of the blood link between attacker and target: 0 = within 9 blocks,
	 * 1 = stretched beyond that, 2 = broken (missing, dead or in another level).
	 */
	private static int bloodLinkState(LivingEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || !attacker.isAlive() || !target.isAlive())
			return 2;
		if (attacker.level() != target.level())
			return 2;
		// 81 is 9 squared; comparing squared distances avoids a square root.
		return attacker.distanceToSqr(target) <= 81.0 ? 0 : 1;
	}

	/**
	 * The link breaks: the target takes a burst of damage and starts bleeding.
	 */
	private static void bloodLinkSnap(ServerLevel sl, LivingEntity attacker, LivingEntity target, int attackerId,
			float base) {
		if (target == null || !target.isAlive())
			return;
		double vx = target.getX(), vy = target.getY() + target.getBbHeight() * 0.55, vz = target.getZ();
		sl.playSound(null, vx, vy, vz, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.85f, 0.7f);
		sl.playSound(null, vx, vy, vz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.7f, 0.95f);
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, vx, vy, vz, 30, 0.7, 0.55, 0.7, 0.09);
		PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, vx, vy, vz, 10, 0.4, 0.35, 0.4, 0.05);
		bloodHurt(sl, attackerId, target, base * 0.45f);
		// Two stacks at 11% of base each, every 10 ticks for up to 60 ticks, cut short by the
		// attacker's Blood Wall.
		addBleedUntil(sl, target, 2, attackerId, base * 0.11f, sl.getGameTime() + 60L, 10);
		if (attacker != null && attacker.isAlive())
			sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.CHAIN_BREAK,
					SoundSource.PLAYERS, 0.45f, 1.1f);
	}

	/** Blood-red dust particles used for wounds and bleeds. */
	private static final DustParticleOptions BLOOD_DUST =
			new DustParticleOptions(
					new Vector3f(0.64f, 0.02f, 0.05f), 1.35f);
	private static final DustParticleOptions BLOOD_DUST_DARK =
			new DustParticleOptions(
					new Vector3f(0.31f, 0.01f, 0.03f), 1.7f);

	/**
	 * Cosmetic blood: a ring of dust around the victim's body, spread by the seed,
	 * plus a dark splash at its feet.
	 */
	private static void bloodDrops(ServerLevel sl, LivingEntity victim, int intensity, long seed) {
		if (sl == null || victim == null)
			return;
		double vx = victim.getX();
		double vz = victim.getZ();
		double w = Math.max(0.35, victim.getBbWidth());
		double h = Math.max(0.6, victim.getBbHeight());
		// Ring size is kept between 4 and 18; intensity 7 or more gives 18.
		int ring = Math.max(4, Math.min(18, 4 + intensity * 2));
		for (int i = 0; i < ring; i++) {
			double ang = (i + (seed % 11L) * 0.09) / ring * Math.PI * 2.0;
			double rr = w * (0.42 + 0.34 * (((i * 37 + seed) % 11L) / 10.0));
			PixelFx.send(sl, BLOOD_DUST, vx + Math.cos(ang) * rr,
					victim.getY() + h * (0.18 + 0.58 * (((i * 53 + seed) % 13L) / 12.0)),
					vz + Math.sin(ang) * rr, 1, 0.015, 0.015, 0.015, 0.0);
		}
		PixelFx.send(sl, BLOOD_DUST_DARK, vx, victim.getY() + 0.07, vz, 2 + intensity,
				w * 0.55, 0.03, w * 0.55, 0.0);
	}

	private static boolean bloodHurt(ServerLevel sl, int attackerId, LivingEntity victim, float amount) {
		boolean hit = hurtWithCapturedWeapon(sl, attackerId, victim, amount);
		if (hit && sl != null && victim != null) {
			// Drop weight runs from 2 to 9; 4 damage gives 2 + 3 = 5.
			int weight = 2 + (int) Math.min(7.0f, Math.max(0.0f, amount) * 0.85f);
			bloodDrops(sl, victim, weight, sl.getGameTime() * 31L + victim.getId());
		}
		return hit;
	}

	/** A bleed that never outlasts the attacker's Blood Wall deadline. */
	private static void addBleedUntil(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, long deadline, int periodTicks) {
		if (sl == null)
			return;
		// Periods below 2 ticks are raised to 2.
		int period = Math.max(2, periodTicks);
		long limit = bloodDeadline(attackerId, deadline);
		long remaining = limit - sl.getGameTime();
		// A bleed that would end before its first wound is not added.
		if (remaining < period)
			return;
		addBleed(sl, victim, stacks, attackerId, perStack, (int) remaining, period);
	}

	private record Bleed(int stacks, int attackerId, long expires, long nextTick, float perStack, int period) {
	}

	private static final Map<Integer, Bleed> BLEEDS = new ConcurrentHashMap<>();

	// attackerId -> the game tick at which that caster's blood effects end.
	private static final Map<Integer, Long> BLOOD_END = new ConcurrentHashMap<>();

	private static void setBloodWall(int attackerId, long end) {
		if (attackerId < 0) return;
		// Keeps the later end, so a shorter wall never cuts an existing one short.
		BLOOD_END.merge(attackerId, end, Math::max);
	}

	private static long bloodDeadline(int attackerId, long wanted) {
		if (attackerId < 0) return wanted;
		Long wall = BLOOD_END.get(attackerId);
		return wall == null ? wanted : Math.min(wanted, wall);
	}

	/** True once the caster's Blood Wall has run its course; the entry is then removed. */
	private static boolean bloodExpired(ServerLevel sl, int attackerId) {
		if (attackerId < 0) return false;
		Long wall = BLOOD_END.get(attackerId);
		if (wall == null) return false;
		if (sl.getGameTime() < wall) return false;
		BLOOD_END.remove(attackerId);
		return true;
	}

	private record BloodPool(String dimension, double x, double y, double z, double radius, long expires,
			long nextBite, int attackerId, float perBite) {
	}

	private static final Map<Integer, BloodPool> BLOOD_POOLS = new ConcurrentHashMap<>();
	private static int bloodPoolSequence = 0;

	/** Bleed with the default 10-tick wound cadence. */
	private static void addBleed(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, int durationTicks) {
		addBleed(sl, victim, stacks, attackerId, perStack, durationTicks,
				BLEED_PERIOD);
	}

	private static final int BLEED_PERIOD = 10;
	private static final float BLEED_DRAIN_SHARE = 0.42f;

	private static void addBleed(ServerLevel sl, LivingEntity victim, int stacks, int attackerId,
			float perStack, int durationTicks, int periodTicks) {
		if (victim == null || !victim.isAlive() || stacks <= 0)
			return;
		long now = sl.getGameTime();
		Bleed previous = BLEEDS.get(victim.getId());
		int total = stacks;
		float unit = perStack;
		if (previous != null && previous.expires() > now) {
			// Stacks are capped at 5, and the stronger per-stack damage is kept.
			total = Math.min(5, previous.stacks() + stacks);
			unit = Math.max(previous.perStack(), perStack);
		} else {
			total = Math.min(5, stacks);
		}
		// An active bleed keeps the faster of the two periods and its pending tick.
		int period = Math.max(2, periodTicks);
		if (previous != null && previous.expires() > now)
			period = Math.min(period, previous.period());
		// Refreshing keeps the pending wound tick, so reapplying never delays the next hit.
		long next = previous != null && previous.expires() > now ? previous.nextTick() : now + period;
		long expiry = now + durationTicks;
		// Expiry is only ever extended, never shortened.
		if (previous != null && previous.expires() > expiry)
			expiry = previous.expires();
		BLEEDS.put(victim.getId(), new Bleed(total, attackerId, expiry, next, unit, period));
		PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
				victim.getZ(), 2 + total, victim.getBbWidth() * 0.35, victim.getBbHeight() * 0.3,
				victim.getBbWidth() * 0.35, 0.01);
		bloodDrops(sl, victim, 2 + total, now);
	}

	private static int bleedStacks(ServerLevel sl, LivingEntity victim) {
		if (victim == null)
			return 0;
		Bleed bleed = BLEEDS.get(victim.getId());
		return bleed != null && bleed.expires() > sl.getGameTime() ? bleed.stacks() : 0;
	}

	/** Applies a target's periodic bleed damage and heals the attacker with part of it. */
	private static void tickBleed(LivingEntity target) {
		if (target == null)
			return;
		Bleed bleed = BLEEDS.get(target.getId());
		if (bleed == null)
			return;
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		long now = sl.getGameTime();
		// The bleed ends with the target, its own expiry, or the attacker's Blood Wall.
		if (!target.isAlive() || now >= bleed.expires() || bloodExpired(sl, bleed.attackerId())) {
			BLEEDS.remove(target.getId());
			return;
		}
		if (now < bleed.nextTick())
			return;

		// Horizontal movement makes the wound bleed harder, up to 2.5x.
		Vec3 motion = target.getDeltaMovement();
		double speed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		// Full effort is reached at 0.22 blocks per tick; 0.11 gives 1.75.
		float effort = 1f + 1.5f * (float) Math.min(1.0, speed / 0.22);
		// Example: 1.0 per stack, 3 stacks, full effort deals 7.5.
		float amount = bleed.perStack() * bleed.stacks() * effort;
		double vx = target.getX(), vy = target.getY() + target.getBbHeight() * 0.45, vz = target.getZ();
		// Without a known attacker the bleed deals generic damage.
		boolean hurt = bleed.attackerId() >= 0
				? hurtWithCapturedWeapon(sl, bleed.attackerId(), target, amount)
				: target.hurt(target.damageSources().generic(), amount);
		if (hurt && bleed.attackerId() >= 0
				&& sl.getEntity(bleed.attackerId()) instanceof LivingEntity drinker
				&& drinker.isAlive()) {
			// 42% of the wound goes to the attacker: 7.5 heals 3.15.
			float fed = amount * BLEED_DRAIN_SHARE;
			if (drinker.getHealth() < drinker.getMaxHealth())
				drinker.heal(fed);
			else {
				var existing = drinker.getEffect(MobEffects.ABSORPTION);
				// At full health each wound raises Absorption by one level up to 3, and the
				// duration resets to 120 ticks.
				int level = existing == null ? 0 : Math.min(3, existing.getAmplifier() + 1);
				drinker.addEffect(new MobEffectInstance(
						MobEffects.ABSORPTION, 120, level, true, true));
			}
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
					drinker.getX(), drinker.getY() + drinker.getBbHeight() * 0.7,
					drinker.getZ(), 2, 0.22, 0.25, 0.22, 0);
		}
		int particles = 2 + bleed.stacks() + (effort > 2.0f ? 4 : 0);
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, vx, vy, vz, particles,
				target.getBbWidth() * 0.32, target.getBbHeight() * 0.28, target.getBbWidth() * 0.32, 0);
		bloodDrops(sl, target, bleed.stacks() + (effort > 2.0f ? 3 : 1), now);
		if (effort > 2.0f) {
			PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, vx, vy, vz, 3, 0.3, 0.22, 0.3, 0.02);
			sl.playSound(null, vx, vy, vz, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 0.22f, 0.7f);
		}
		// Only the next tick is moved forward; stacks, expiry and damage are unchanged.
		BLEEDS.put(target.getId(), new Bleed(bleed.stacks(), bleed.attackerId(), bleed.expires(),
				now + bleed.period(), bleed.perStack(), bleed.period()));
	}

	private static void addBloodPool(ServerLevel sl, double x, double y, double z, double radius,
			int durationTicks, int attackerId, float perBite) {
		long now = sl.getGameTime();
		// Each pool gets a new key, so pools never replace each other.
		int key = ++bloodPoolSequence;
		BLOOD_POOLS.put(key, new BloodPool(sl.dimension().location().toString(), x, y, z,
				radius, now + durationTicks, now + 20L, attackerId, perBite));
		PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, x, y + 0.1, z, 28,
				radius * 0.45, 0.06, radius * 0.45, 0);
		sl.playSound(null, x, y, z, SoundEvents.MUD_PLACE, SoundSource.PLAYERS, 0.55f, 0.6f);
	}

    /**
     * Tick delle pozze di sangue nella dimensione del livello. Ogni pozza, finché
     * attiva, dripstone-lava-splash visibile + slow minore + 1 stack di bleed
     * dolce sui mob nel raggio. Auto-pulizia alla scadenza.
     */
    private static void tickBloodPools(Level level) {
        if (!(level instanceof ServerLevel sl)) return;
        // BLOOD_END is shared by all levels but is pruned here against this level's game time.
        if (!BLOOD_END.isEmpty()) {
            long wallNow = sl.getGameTime();
            BLOOD_END.values().removeIf(end -> end <= wallNow);
        }
        if (BLOOD_POOLS.isEmpty()) return;
        String here = sl.dimension().location().toString();
        long now = sl.getGameTime();
        // ConcurrentHashMap lets this loop remove and replace entries without
        // ConcurrentModificationException. The iterator is weakly consistent, so a replaced pool
        // may or may not be seen again this pass.
        for (Map.Entry<Integer, BloodPool> entry : BLOOD_POOLS.entrySet()) {
            BloodPool p = entry.getValue();
            // Pools belong to one dimension and are ticked only by that level, compared by
            // dimension id string.
            if (!p.dimension().equals(here)) continue;
            // A pool also ends early once bloodExpired reports true for its attacker.
            if (now >= p.expires() || bloodExpired(sl, p.attackerId())) {
                BLOOD_POOLS.remove(entry.getKey());
                continue;
            }
            // Records are immutable, so the next bite is advanced by putting a new copy under the
            // same key. 20 ticks makes one bite per second.
            if (now < p.nextBite()) continue;
            // rinnova il prossimo bite (1s)
            BLOOD_POOLS.put(entry.getKey(),
                    new BloodPool(p.dimension(), p.x(), p.y(), p.z(), p.radius(),
                            p.expires(), now + 20L, p.attackerId(), p.perBite()));
            PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
                    p.x(), p.y() + 0.08, p.z(), 10,
                    p.radius() * 0.5, 0.04, p.radius() * 0.5, 0);
            // Players and the pool's attacker are never bitten. The vertical reach is ±2.2 around
            // the pool.
            for (LivingEntity m : bloodVictims(sl, p.x(), p.y(), p.z(), p.radius(), 2.2, p.attackerId())) {
                m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, true, false));
                addBleedUntil(sl, m, 1, p.attackerId(), p.perBite(), p.expires(), 10);
                // ogni vittima nella pozza → un fiotto di gocce
                bloodDrops(sl, m, 2, now + m.getId());
            }
        }
    }

    /** Tutti i vivi non-giocatore dentro un cilindro orizzontale a (cx,cy,cz) di raggio r. */
    private static List<LivingEntity> bloodVictims(ServerLevel sl, double cx, double cy, double cz,
                                                  double r, double halfH, int excludeId) {
        List<LivingEntity> out = new java.util.ArrayList<>();
        for (LivingEntity m : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(cx - r, cy - halfH, cz - r, cx + r, cy + halfH, cz + r))) {
            if (!m.isAlive() || m instanceof Player) continue;
            // A negative excludeId disables the exclusion.
            if (excludeId >= 0 && m.getId() == excludeId) continue;
            double dx = m.getX() - cx, dz = m.getZ() - cz;
            // The AABB is only a coarse query. This test trims its corners to a circle, and height
            // stays ±halfH.
            if (dx * dx + dz * dz > r * r) continue;
            out.add(m);
        }
        return out;
    }

    /** Vivi non-giocatore lungo la lama, perpendicolare all'asse [dirX,dirZ], attorno a (cx,cy,cz):
     *  entro {@code halfSpan} di lato e {@code thickness} in profondità, +padding per la stazza. */
    private static List<LivingEntity> bladeLineVictims(ServerLevel sl, double cx, double cy, double cz,
                                                       double dirX, double dirZ, double halfSpan,
                                                       double thickness, int excludeId) {
        List<LivingEntity> out = new java.util.ArrayList<>();
        // The box must enclose the padded rotated rectangle. With halfSpan 1.35, thickness 0.85
        // and pad 0.3, the corner sits about 2.0 from the centre, inside a reach of 2.85.
        double reach = Math.max(halfSpan, thickness) + 1.5; // semi-lato della box di ricerca
        for (LivingEntity m : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(cx - reach, cy - 3.0, cz - reach, cx + reach, cy + 3.0, cz + reach))) {
            if (!m.isAlive() || m instanceof Player) continue;
            if (excludeId >= 0 && m.getId() == excludeId) continue;
            double dx = m.getX() - cx, dz = m.getZ() - cz;
            // Both projections assume [dirX,dirZ] has unit length, which the guillotine caller
            // ensures. With dir (0,1) and a mob at dx=1, dz=0.5, depth is 0.5 and along is -1.
            double depth = dx * dirX + dz * dirZ;    // proiezione sull'asse (avanti/dietro)
            double along = -dx * dirZ + dz * dirX;   // posizione laterale lungo la lama
            double pad = m.getBbWidth() * 0.5;       // padding per la larghezza del mob
            if (Math.abs(depth) > thickness + pad) continue;
            if (Math.abs(along) > halfSpan + pad) continue;
            out.add(m);
        }
        return out;
    }

    /** Alleati vicini (player + tame pet) — l'attaccante, se vivo, è sempre il primo. */
    private static List<LivingEntity> transfusionAllies(ServerLevel sl, LivingEntity attacker,
                                                        double cx, double cy, double cz, double r) {
        List<LivingEntity> out = new java.util.ArrayList<>();
        // The attacker is listed first regardless of radius or friendliness. The contains check
        // below keeps it from being added twice.
        if (attacker != null && attacker.isAlive()) out.add(attacker);
        for (LivingEntity m : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(cx - r, cy - 3.0, cz - r, cx + r, cy + 3.0, cz + r))) {
            // Only players and tamed animals count as allies.
            if (!m.isAlive() || out.contains(m)) continue;
            boolean friendly = (m instanceof Player)
                    || (m instanceof TamableAnimal ta && ta.isTame());
            if (!friendly) continue;
            double dx = m.getX() - cx, dz = m.getZ() - cz;
            if (dx * dx + dz * dz > r * r) continue;
            out.add(m);
        }
        return out;
    }

    /** Banca il sangue versato in frenesia: più ne spilli, più forte è il bonus dell'attaccante. */
    private static void bloodFervor(ServerLevel sl, LivingEntity attacker, float spilled, int dur) {
        // Trivial spills of 0.1 or less grant nothing.
        if (attacker == null || !attacker.isAlive() || spilled <= 0.1F) return;
        // Under 4 spilled gives Strength I. From 4 it is Strength II plus Speed, and from 9 it is
        // Strength III. Particles go 8/14/20 and pitch 0.70/0.82/0.94.
        int lvl = spilled >= 9 ? 2 : (spilled >= 4 ? 1 : 0);
        attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, dur, lvl, true, true));
        if (lvl >= 1) {
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 0, true, true));
        }
        // particelle di gocce per segnalare il bonus
        PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
                attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.75, attacker.getZ(),
                8 + lvl * 6, 0.30, 0.40, 0.30, 0.01);
        sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.45f, 0.7f + lvl * 0.12f);
    }

    /** Beat sonoro di rigonfiamento: gocciolii crescenti, uno ogni 3 tick. */
    private static void bloodSwell(ServerLevel sl, int delay, double x, double y, double z, int beats, float baseVol) {
        // Beats fall at delay, +3, +6 and so on. With four beats, volume climbs from 0.25 to 0.76
        // × baseVol and pitch from 0.55 to 0.73.
        for (int i = 0; i < beats; i++) {
            int d = delay + i * 3;
            // The loop index is copied because the lambda can only capture effectively final
            // values.
            final int pitchStep = i;
            TestProcedure.schedule(sl, d, () -> sl.playSound(null, x, y, z,
                    SoundEvents.BEEHIVE_DRIP, SoundSource.PLAYERS,
                    baseVol * (0.25f + 0.17f * pitchStep), 0.55f + 0.06f * pitchStep));
        }
    }

    /**
     * Smista il gameplay della linea "blood" in base all'effetto dell'arma (solo lato server).
     */
    private static void applyBloodGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId effectId, float rawHitDamage) {
        // A missing effect or target, or a client-side level, does nothing. Ids without a branch
        // below are ignored.
        if (effectId == null || target == null) return;
        Level level = target.level();
        if (!(level instanceof ServerLevel sl)) return;
        // Negative raw damage is clamped to zero before each effect scales it.
        float base = Math.max(0.0f, rawHitDamage);
        if (effectId == WeaponVisualEffectId.GUILLOTINE_CLEAVE) {
            applyGuillotineGameplay(attacker, target, sl, base);
        } else if (effectId == WeaponVisualEffectId.DRIPPING_BLOOD_EDGE) {
            applyBloodEdgeGameplay(attacker, target, sl, base);
        } else if (effectId == WeaponVisualEffectId.CRIMSON_SIPHON) {
            applyCrimsonSiphonGameplay(attacker, target, sl, base);
        } else if (effectId == WeaponVisualEffectId.VITAL_TRANSFUSION) {
            applyVitalTransfusionGameplay(attacker, target, sl, base);
        } else if (effectId == WeaponVisualEffectId.CARNAGE_BERSERK) {
            applyCarnageGameplay(attacker, target, sl, base);
        }
    }

    /** GHIGLIOTTINA CREMISI — cala dall'alto, taglia l'intera linea della lama, esegue i più feriti,
     *  banca il sangue versato e lascia una pozza persistente. */
    private static void applyGuillotineGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float rawHitDamage) {
        // -1 means no attacker, so the victim searches exclude nobody.
        int attId = attacker == null ? -1 : attacker.getId();
        int t = TestProcedure.currentTick(sl);
        final double ox = target.getX(), oy = target.getY() + target.getBbHeight() * 0.5, oz = target.getZ();
        // Damage floor of 1.6: a raw 10 gives 9.5, and a raw 1 still gives 1.6.
        final float base = Math.max(1.6f, rawHitDamage * 0.95f);
        // 30×5+20 = 170 ticks of game time. The same deadline also ends the pool and its bleed.
        long untilRaw = sl.getGameTime() + 30L * 5 + 20L;
        setBloodWall(attId, untilRaw);
        final long poolEnd = untilRaw;

        // direzione del colpo: dall'attaccante al bersaglio, o lo sguardo del bersaglio
        double dxA = (attacker != null) ? (target.getX() - attacker.getX())
                : -Math.sin(Math.toRadians(target.getYRot()));
        double dzA = (attacker != null) ? (target.getZ() - attacker.getZ())
                : Math.cos(Math.toRadians(target.getYRot()));
        double dl = Math.sqrt(dxA * dxA + dzA * dzA);
        // When attacker and target coincide, the strike direction falls back to +Z instead of
        // dividing by zero.
        if (dl < 0.01) { dxA = 0; dzA = 1; dl = 1; }
        final double cutX = dxA / dl;
        final double cutZ = dzA / dl;
        // congela il designato sotto la lama
        applyMovementHold(target, sl.getGameTime() + 86L, false);
        sl.playSound(null, ox, oy, oz, SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.55f, 0.52f);
        // Scheduled steps count from TestProcedure.currentTick, while deadlines such as poolEnd
        // use getGameTime. The two clocks are never mixed.
        bloodSwell(sl, t, ox, oy, oz, 4, 0.7f);
        for (int i = 0; i < 2; i++) { // montanti di legno sui due LATI della lama
            final int side = i;
            TestProcedure.schedule(sl, t + 2 + i * 6, () -> {
                // (-cutZ, cutX) is perpendicular to the cut, placing one upright a block to each
                // side of the blade.
                double sx = ox - cutZ * (side == 0 ? 1.0 : -1.0) * 1.0;
                double sz = oz + cutX * (side == 0 ? 1.0 : -1.0) * 1.0;
                sl.playSound(null, sx, oy - 0.8, sz, SoundEvents.NETHER_WOOD_PLACE, SoundSource.PLAYERS,
                        0.70f, 0.48f);
                PixelFx.send(sl, ParticleTypes.CRIT, sx, oy - 1.2, sz, 12, 0.22, 0.10, 0.22, 0.04);
            });
        }
        TestProcedure.schedule(sl, t + 15, () -> sl.playSound(null, ox, oy + 2.0, oz,
                SoundEvents.NETHER_WOOD_PLACE, SoundSource.PLAYERS, 0.85f, 0.40f));              // traversa in alto
        // MARCIA DI CATENE (5 anelli) — la lama sale
        for (int i = 0; i < 5; i++) {
            final int seg = i;
            TestProcedure.schedule(sl, t + 24 + i * 7, () -> {
                sl.playSound(null, ox, oy + 1.2 + seg * 0.45, oz, SoundEvents.CHAIN_PLACE,
                        SoundSource.PLAYERS, 0.62f, 0.72f + seg * 0.09f);
                // seconda voce metallica, più bassa
                sl.playSound(null, ox, oy + 1.2 + seg * 0.45, oz, SoundEvents.IRON_TRAPDOOR_OPEN,
                        SoundSource.PLAYERS, 0.28f, 0.60f + seg * 0.07f);
            });
        }
        // goccia che cade dalla cima della lama prima del taglio
        TestProcedure.schedule(sl, t + 62, () -> {
            sl.playSound(null, ox, oy + 2.6, oz, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, SoundSource.PLAYERS,
                    0.80f, 1.30f);
            PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
                    ox, oy + 2.4, oz, 1, 0.00, 0.00, 0.00, 0);
        });
        // Runs at offset 58, before the drip at 62. Execution follows the scheduled tick, not
        // source order.
        TestProcedure.schedule(sl, t + 58, () -> { // IMMOBILITÀ del designato
            if (!target.isAlive()) return;
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, true, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false));
        });
        TestProcedure.schedule(sl, t + 75, () -> { // la lama si sgancia: fendente + catena spezzata
            sl.playSound(null, ox, oy + 2.0, oz, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    1.0f, 0.52f);
            sl.playSound(null, ox, oy + 1.5, oz, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS,
                    0.70f, 0.85f);
        });
        TestProcedure.schedule(sl, t + 83, () -> { // TAGLIO — tonfo della lama e fiotto di sangue
            sl.playSound(null, ox, oy, oz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0f, 0.72f);
            sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.95f, 0.62f);
            sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.55f, 0.55f);
            PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 40, 1.10, 0.35, 1.10, 0.14);
            PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
                    ox, oy + 0.4, oz, 50, 1.30, 0.50, 1.30, 0.05);
            // TAGLIA LA LINEA intera in cui cala: non solo il designato
            List<LivingEntity> cut = bladeLineVictims(sl, ox, oy, oz, cutX, cutZ, 1.35, 0.85, attId);
            // The designated target is always cut while alive, even when it stands outside the
            // blade line.
            if (!cut.contains(target) && target.isAlive()) cut.add(target);
            // "Beheaded" means nobody but the target was caught. That gives a 1.35 multiplier,
            // while a crowd takes 0.80 each.
            boolean beheaded = cut.size() <= 1;
            float spilled = 0f;
            for (LivingEntity v : cut) {
                // ESECUZIONE: più bassa è la salute relativa, più fa male
                float hpShare = v.getHealth() / Math.max(1.0f, v.getMaxHealth());
                // Execution scaling: full health gives 1.0, half health 1.625, near zero 2.25. For
                // example, base 9.5 on a lone target at half health hits 9.5 × 1.35 × 1.625 ≈
                // 20.8. Max(1, maxHealth) keeps a zero max health from dividing by zero.
                float desperation = 1.0f + 1.25f * (1.0f - Math.max(0.0f, Math.min(1.0f, hpShare)));
                float hit = base * (beheaded ? 1.35f : 0.80f) * desperation;
                // Only hits that bloodHurt reports as landed count toward the blood banked in
                // fervor.
                if (bloodHurt(sl, attId, v, hit)) spilled += hit;
                v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, beheaded ? 160 : 90, beheaded ? 1 : 0, true, false));
                v.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, beheaded ? 140 : 80, 1, true, false));
                addBleedUntil(sl, v, beheaded ? 3 : 2, attId, base * 0.115f, poolEnd, 14);
                PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, v.getX(), v.getY() + v.getBbHeight() * 0.6, v.getZ(),
                        14, 0.35, 0.35, 0.35, 0.10);
            }
            // A beheaded target that survives is held another 20 ticks.
            if (beheaded && target.isAlive()) applyMovementHold(target, sl.getGameTime() + 20L, false);
            bloodFervor(sl, attacker, spilled, 140); // banca il sangue versato in frenesia
            boolean strongKill = false;
            // Every victim was alive when gathered, so any dead one died during this cut.
            for (LivingEntity v : cut) if (!v.isAlive()) strongKill = true;
            if (strongKill && attacker != null && attacker.isAlive()) { // un'uccisione premia l'attaccante con resistenza
                attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, true, true));
                sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                        SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.35f, 0.55f);
            }
        });
        // post-taglio: si apre la pozza di sangue sotto il bersaglio
        TestProcedure.schedule(sl, t + 93, () -> {
            sl.playSound(null, ox, oy, oz, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 0.70f, 0.55f);
            // The duration is whatever remains until poolEnd, so the pool and the blood line end
            // together. X and Z stay at the hit point, while Y follows the target's current feet.
            addBloodPool(sl, ox, target.getY(), oz, 1.9, (int) (poolEnd - sl.getGameTime()), attId, base * 0.07f);
        });
        TestProcedure.schedule(sl, t + 123, () -> { // il meccanismo si richiude
            sl.playSound(null, ox, oy, oz, SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.50f, 0.45f);
        });
    }

    /** LAMA GRONDANTE — taglio sul bersaglio e sui vicini, bleed, pozza di sangue
     *  e un lieve vampirismo finale in base agli stack di bleed del bersaglio. */
    private static void applyBloodEdgeGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float rawHitDamage) {
        int attId = attacker == null ? -1 : attacker.getId();
        int t = TestProcedure.currentTick(sl);
        final double ox = target.getX(), oy = target.getY() + target.getBbHeight() * 0.55, oz = target.getZ();
        final float base = Math.max(1.2f, rawHitDamage * 0.74f);
        // 24×5+20 = 140 ticks for both the blood line and the pool.
        long untilRaw = sl.getGameTime() + 24L * 5 + 20L; long poolEnd = untilRaw;
        setBloodWall(attId, untilRaw);

        sl.playSound(null, ox, oy, oz, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.70f, 1.35f);
        bloodSwell(sl, t, ox, oy, oz, 3, 0.55f);
        applyMovementHold(target, sl.getGameTime() + 44L, false);

        TestProcedure.schedule(sl, t + 10, () -> { // lo squarcio — danno e bleed sulle vittime vicine
            sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.60f, 1.10f);
            PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 18, 0.4, 0.3, 0.4, 0.06);
            List<LivingEntity> near = bloodVictims(sl, ox, oy, oz, 3.2, 2.4, attId);
            if (!near.contains(target) && target.isAlive()) near.add(target);
            // "Alone" means only the target was found within 3.2 blocks.
            boolean alone = near.size() <= 1;
            float spilled = 0f;
            for (LivingEntity v : near) {
                boolean primary = (v == target);
                // Hit multipliers are 0.95 for the target alone, 0.80 for the target in a crowd
                // and 0.45 for bystanders. Bleed stacks are 4/2/1 in the same order.
                float hit = base * (primary ? (alone ? 0.95f : 0.80f) : 0.45f);
                if (bloodHurt(sl, attId, v, hit)) spilled += hit;
                int stacks = primary ? (alone ? 4 : 2) : 1;
                addBleedUntil(sl, v, stacks, attId, base * 0.075f, poolEnd, 6);
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, primary ? 70 : 40, 0, true, false));
            }
            bloodFervor(sl, attacker, spilled, 120);
        });
        for (int i = 0; i < 7; i++) { // 7 gocciolii, uno ogni 6 tick
            final int tick = i;
            TestProcedure.schedule(sl, t + 26 + i * 6, () -> {
                sl.playSound(null, ox, oy - 0.3 - tick * 0.08, oz, SoundEvents.POINTED_DRIPSTONE_DRIP_LAVA,
                        SoundSource.PLAYERS, 0.32f, 1.10f - tick * 0.045f);
                PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, oy - 0.2, oz, 6, 0.4, 0.35, 0.4, 0);
            });
        }
        TestProcedure.schedule(sl, t + 36, () -> { // la pozza nasce: più piccola e forte se il bersaglio è solo
            // Loneliness is recounted here with a wider 4.0 radius. It can differ from the slash's
            // own count at offset 10.
            boolean alone = bloodVictims(sl, ox, oy, oz, 4.0, 2.6, attId).size() <= 1;
            // When alone the pool is smaller but bites harder: radius 1.7 with 0.12 × base,
            // against 2.8 with 0.08 × base.
            addBloodPool(sl, ox, target.getY(), oz, alone ? 1.7 : 2.8, (int) (poolEnd - sl.getGameTime()),
                    attId, base * (alone ? 0.12f : 0.08f));
        });
        // 5 tonfi di gocce sulla pozza, uno ogni 14 tick, con pitch calante
        for (int i = 0; i < 5; i++) {
            final int beat = i;
            TestProcedure.schedule(sl, t + 44 + i * 14, () ->
                    sl.playSound(null, ox, target.getY() + 0.1, oz, SoundEvents.POINTED_DRIPSTONE_LAND,
                            SoundSource.PLAYERS, 0.40f, 0.85f - beat * 0.05f));
        }
        // Heals 0.5 per bleed stack on the target, so 4 stacks restore 2 health.
        TestProcedure.schedule(sl, t + 102, () -> { // lieve vampirismo: cura in base agli stack di bleed del bersaglio
            sl.playSound(null, ox, oy, oz, SoundEvents.SPONGE_ABSORB, SoundSource.PLAYERS, 0.35f, 1.20f);
            if (attacker != null && attacker.isAlive()) {
                int stacks = bleedStacks(sl, target);
                if (stacks > 0) attacker.heal(0.5f * stacks);
            }
        });
    }

	/**
	 * Timeline: tissue taps at ticks 3 to 12, slowness at 15, six boluses from tick 34 to 119,
	 * then the rupture at 153.
	 */
	private static void applyCrimsonSiphonGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55;
		double oz = target.getZ();
		// The floor keeps weak weapons useful: damage 10 gives base 8.6, and damage 1 gives 1.4.
		float base = Math.max(1.4f, weaponDamage * 0.86f);
		long bleedEnd = sl.getGameTime() + 170L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		sl.playSound(null, ox, oy, oz, SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.7f, 1.25f);
		bloodSwell(sl, now, ox, oy, oz, 4, 0.65f);
		applyMovementHold(target, sl.getGameTime() + 150L, false);
		for (int k = 0; k < 4; k++) { // connective tissue giving way
			final int step = k;
			TestProcedure.schedule(sl, now + 3 + step * 3, () -> {
				sl.playSound(null, ox, oy, oz, SoundEvents.BONE_BLOCK_PLACE, SoundSource.PLAYERS, 0.5f,
						1.05f + step * 0.08f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 5, 0.35, 0.25, 0.35, 0.03);
			});
		}
		TestProcedure.schedule(sl, now + 15, () -> { // arterial grip
			if (!target.isAlive())
				return;
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1, true, false));
		});
		AtomicBoolean snapped = new AtomicBoolean();
		for (int k = 0; k < 6; k++) { // blood coalesce, every 17 ticks
			final int bolus = k;
			TestProcedure.schedule(sl, now + 34 + bolus * 17, () -> {
				if (snapped.get())
					return;
				if (!target.isAlive() && bolus < 5)
					return; // a dead target only gets the final bolus
				// a broken blood link snaps the siphon: no further drain
				int link = bloodLinkState(attacker, target);
				// Any nonzero state stops the later boluses and the rupture; only state 1 plays
				// the snap.
				if (link != 0) {
					snapped.set(true);
					if (link == 1)
						bloodLinkSnap(sl, attacker, target, attackerId, base);
					return;
				}
				double vx = target.getX();
				double vy = target.getY() + target.getBbHeight() * 0.55;
				double vz = target.getZ();
				List<LivingEntity> grapple = bloodVictims(sl, vx, vy, vz, 5.5, 3.0, attackerId);
				// The live target always counts even when the search misses it, so bloodVictims
				// must return a mutable list.
				if (!grapple.contains(target) && target.isAlive())
					grapple.add(target);
				// Also true when the list is empty.
				boolean solo = grapple.size() <= 1;
				float drawn = 0.0f;
				int secondary = 0;
				for (LivingEntity victim : grapple) {
					boolean primary = victim == target;
					// With base 8.6: a lone target loses 2.58, a shared target 1.892 and each
					// bystander 1.118.
					float amount = base * (primary ? (solo ? 0.30f : 0.22f) : 0.13f);
					// Only hits that bloodHurt reports as landed add to drawn. Weakness is applied
					// either way.
					if (bloodHurt(sl, attackerId, victim, amount))
						drawn += amount;
					victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0, true, false));
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA,
							victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
							6, 0.28, 0.3, 0.28, 0.02);
					// At most three bystanders per bolus get a beam, and only with an attacker to
					// aim it at.
					if (!primary && secondary < 3 && attacker != null) {
						secondary++;
						broadcastNear(sl, (float) victim.getX(), (float) victim.getY(), (float) victim.getZ(),
								WeaponVisualEffectId.CRIMSON_SIPHON.id, 2, 3,
								(float) victim.getX(), (float) (victim.getY() + victim.getBbHeight() * 0.5f),
								(float) victim.getZ(),
								(float) attacker.getX(), (float) (attacker.getY() + attacker.getBbHeight() * 0.6f),
								(float) attacker.getZ(), 0, 0.55f);
					}
				}
				if (attacker != null && attacker.isAlive() && drawn > 0.0f) {
					// Example: 2.58 drawn heals 1.4964.
					float fed = drawn * 0.58f;
					if (attacker.getHealth() < attacker.getMaxHealth()) {
						attacker.heal(fed);
					} else {
						MobEffectInstance existing = attacker.getEffect(MobEffects.ABSORPTION);
						// At full health each bolus raises the absorption amplifier by one, up to
						// 3.
						int level = existing == null ? 0 : Math.min(3, existing.getAmplifier() + 1);
						attacker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, level, true, true));
					}
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, attacker.getX(),
							attacker.getY() + attacker.getBbHeight() * 0.75, attacker.getZ(),
							8, 0.26, 0.35, 0.26, 0.01);
				}
				sl.playSound(null, vx, vy, vz, SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.5f,
						0.62f + bolus * 0.055f);
				sl.playSound(null, vx, vy, vz, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 0.3f,
						0.7f + bolus * 0.05f);
			});
		}
		TestProcedure.schedule(sl, now + 153, () -> { // rupture + blood fervor
			if (snapped.get())
				return; // snapped link: no rupture, no fervor
			sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 0.8f);
			sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.45f, 0.7f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, oy, oz, 36, 0.8, 0.6, 0.8, 0.08);
			if (!target.isAlive())
				return; // a deceased victim rings but never hurts
			// The denominator has a floor of 1, so a max health below 1 cannot blow up the
			// fraction.
			float left = target.getHealth() / Math.max(1.0f, target.getMaxHealth());
			if (left < 0.34f) {
				// low-health target takes the rupture hit and three bleed stacks
				bloodHurt(sl, attackerId, target, base * 1.10f);
				addBleedUntil(sl, target, 3, attackerId, base * 0.16f, bleedEnd, 10);
				sl.playSound(null, ox, oy, oz, SoundEvents.ZOMBIE_INFECT, SoundSource.PLAYERS, 0.6f, 0.7f);
			} else {
				addBleedUntil(sl, target, 1, attackerId, base * 0.12f, bleedEnd, 10);
			}
			// Reached only while the target lives at tick 153, so a kill before then forgoes the
			// fervor.
			bloodFervor(sl, attacker, base * 1.40f, 160);
		});
	}

	/** The heart of the channel: above the midpoint of the live attacker/target
	 * pair, or the fallback point once the target is gone. */
	private static double[] transfusionHeart(LivingEntity attacker, LivingEntity target,
			double fallbackX, double fallbackY, double fallbackZ) {
		if (target != null && target.isAlive()) {
			double vx = target.getX();
			double vy = target.getY() + target.getBbHeight() * 0.55;
			double vz = target.getZ();
			// With a dead attacker the heart sits straight above the target.
			double ax = attacker != null && attacker.isAlive() ? attacker.getX() : vx;
			double az = attacker != null && attacker.isAlive() ? attacker.getZ() : vz;
			return new double[] { (vx + ax) * 0.5, vy + 1.6, (vz + az) * 0.5 };
		}
		return new double[] { fallbackX, fallbackY, fallbackZ };
	}

	private static void applyVitalTransfusionGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55;
		double oz = target.getZ();
		// Example: damage 10 gives base 6.2, so a lone donor loses 2.48 per beat.
		float base = Math.max(1.0f, weaponDamage * 0.62f);
		long bleedEnd = sl.getGameTime() + 140L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		applyMovementHold(target, sl.getGameTime() + 118L, false);
		// the heart starts midway between attacker and target
		double hx = attacker != null ? (ox + attacker.getX()) * 0.5 : ox;
		double hz = attacker != null ? (oz + attacker.getZ()) * 0.5 : oz;
		double hy = oy + 1.6;
		AtomicBoolean torn = new AtomicBoolean();
		bloodSwell(sl, now, hx, hy, hz, 3, 0.60f);
		TestProcedure.schedule(sl, now + 14, () -> // drawn vein opens
				sl.playSound(null, hx, hy, hz, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.55f, 0.85f));
		// Loud beats fall on ticks 22 to 106 and the last echo on 110, just before the finale at
		// 112.
		for (int k = 0; k < 7; k++) { // the two-tone heartbeat, every 14 ticks
			final int beat = k;
			int at = 22 + beat * 14;
			TestProcedure.schedule(sl, now + at, () -> { // loud beat, answered by a softer one 4 ticks later
				if (torn.get())
					return;
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				sl.playSound(null, h[0], h[1], h[2], SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55f + beat * 0.05f, 0.80f + beat * 0.035f);
			});
			TestProcedure.schedule(sl, now + at + 4, () -> {
				if (torn.get())
					return;
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				sl.playSound(null, h[0], h[1], h[2], SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.34f + beat * 0.03f, 0.62f + beat * 0.03f);
			});
			TestProcedure.schedule(sl, now + at, () -> {
				if (torn.get())
					return;
				int link = bloodLinkState(attacker, target);
				if (link != 0) {
					torn.set(true); // the channel tears
					if (link == 1)
						bloodLinkSnap(sl, attacker, target, attackerId, base * 0.5f);
					return;
				}
				double[] h = transfusionHeart(attacker, target, hx, hy, hz);
				PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, h[0], h[1], h[2], 10 + beat * 2, 0.45, 0.4, 0.45, 0.02);
				double vx = target.getX();
				double vy = target.getY() + target.getBbHeight() * 0.55;
				double vz = target.getZ();
				List<LivingEntity> donors = bloodVictims(sl, vx, vy, vz, 6.0, 3.2, attackerId);
				if (!donors.contains(target) && target.isAlive())
					donors.add(target);
				boolean solo = donors.size() <= 1;
				float drawn = 0.0f;
				for (LivingEntity donor : donors) {
					float amount = base * (solo ? 0.40f : 0.22f);
					if (bloodHurt(sl, attackerId, donor, amount))
						drawn += amount;
					donor.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false));
					if (beat % 2 == 1) // every other beat also slows them
						donor.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false));
					PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, donor.getX(),
							donor.getY() + donor.getBbHeight() * 0.5, donor.getZ(), 4, 0.3, 0.3, 0.3, 0.03);
				}
				// Nothing drawn means no healing, no regeneration and no resistance for this beat.
				if (drawn <= 0.0f)
					return;
				// allies within 4 blocks of the heart share 85% of the drawn
				// amount as healing (absorption once at full health).
				List<LivingEntity> allies = transfusionAllies(sl, attacker, h[0], h[1] - 1.0, h[2], 4.0);
				if (allies.isEmpty())
					return;
				float pot = drawn * 0.85f;
				float mine = attacker != null && attacker.isAlive() ? pot * 0.55f : 0.0f;
				float rest = allies.size() > 1 ? (pot - mine) / (allies.size() - 1) : 0.0f;
				for (LivingEntity ally : allies) {
					// Example: pot 1.7 with a live attacker among three allies gives the attacker
					// 0.935 and each other ally 0.3825. An attacker who is the only ally gets the
					// whole pot.
					float share = ally == attacker ? mine + (allies.size() == 1 ? pot - mine : 0.0f) : rest;
					// A zero share is skipped so that it grants no absorption.
					if (share <= 0.0f)
						continue;
					if (ally.getHealth() < ally.getMaxHealth()) {
						ally.heal(share);
					} else {
						MobEffectInstance existing = ally.getEffect(MobEffects.ABSORPTION);
						// Absorption here stops at amplifier 2, one below the siphon.
						int level = existing == null ? 0 : Math.min(2, existing.getAmplifier() + 1);
						ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 140, level, true, true));
					}
					PixelFx.send(sl, ParticleTypes.HEART, ally.getX(), ally.getY() + ally.getBbHeight() * 0.85,
							ally.getZ(), 2, 0.25, 0.2, 0.25, 0.01);
				}
				// every other beat also grants the allies regeneration
				if (beat % 2 == 0) {
					for (LivingEntity ally : allies)
						ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, true));
				}
				// Beat 6 is the last beat, and this is reached only when something was drawn and
				// at least one ally was found.
				if (solo && beat == 6 && attacker != null && attacker.isAlive()) {
					attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1, true, true));
					sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.3f, 0.8f);
				}
			});
		}
		TestProcedure.schedule(sl, now + 112, () -> {
			if (torn.get())
				return;
			double[] h = transfusionHeart(attacker, target, hx, hy, hz);
			sl.playSound(null, h[0], h[1], h[2], SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.35f, 1.3f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, h[0], h[1], h[2], 24, 0.55, 0.6, 0.55, 0.04);
			// the pool lands at the target's feet, or below the origin once it is gone
			double poolY = target.isAlive() ? target.getY() : oy - 1.0;
			// The pool lasts for whatever remains of the bleed window when it lands.
			addBloodPool(sl, h[0], poolY, h[2], 1.3, (int) (poolEnd - sl.getGameTime()), attackerId, base * 0.06f);
		});
	}

	private static void applyCarnageGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5;
		double oz = target.getZ();
		float base = Math.max(1.3f, weaponDamage * 0.8f);
		long bleedEnd = sl.getGameTime() + 180L + 20L;
		setBloodWall(attackerId, bleedEnd);
		long poolEnd = bleedEnd;
		// landed counts strikes that hit anyone; an empty sweep still plays but does not count.
		AtomicInteger landed = new AtomicInteger();
		AtomicInteger spilled = new AtomicInteger();
		applyMovementHold(target, sl.getGameTime() + 112L, false);
		int[] winds = { 3, 12, 19 }; // wind-up roars
		for (int k = 0; k < 3; k++) {
			final int step = k;
			TestProcedure.schedule(sl, now + winds[step], () -> {
				sl.playSound(null, ox, oy, oz, SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.30f + step * 0.14f, 0.55f + step * 0.09f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, target.getY() + 0.1, oz, 10 + step * 6, 1.0 + step * 0.5, 0.08, 1.0 + step * 0.5, 0.04);
			});
		}
		for (int k = 0; k < 11; k++) { // eleven sweeping strikes with a widening radius
			final int strike = k;
			float u = strike / 10f;
			// eased timing between tick 25 and tick 112
			int at = Math.round(25.0f + 87.0f * (u - 0.22f * u * (1 - u) * 2.0f));
			// The radius grows from 2.6 to 3.5 blocks.
			double radius = 2.6 + 0.9 * u;
			if (at >= 10) {
				TestProcedure.schedule(sl, now + at - 9, () -> // whistle 9 ticks before the strike
					sl.playSound(null, ox, oy + 2.6, oz, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.40f, 0.50f + strike * 0.022f));
			}
			TestProcedure.schedule(sl, now + at, () -> {
				List<LivingEntity> hit = bloodVictims(sl, ox, oy, oz, radius, 3.0, attackerId);
				// Unlike the siphon, the target joins only while inside this strike's radius
				// around the cast origin, since every strike is centred there.
				if (!hit.contains(target) && target.isAlive() && target.distanceToSqr(ox, oy, oz) <= radius * radius)
					hit.add(target);
				boolean solo = hit.size() <= 1;
				sl.playSound(null, ox, oy, oz, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.55f, 0.85f + strike * 0.035f);
				PixelFx.send(sl, ParticleTypes.DAMAGE_INDICATOR, ox, oy, oz, 8, radius * 0.4, 0.5, radius * 0.4, 0.08);
				if (hit.isEmpty())
					return;
				landed.incrementAndGet();
				for (LivingEntity victim : hit) {
					float amount = base * (solo ? 0.42f : 0.24f);
					if (bloodHurt(sl, attackerId, victim, amount))
						spilled.addAndGet(Math.round(amount * 100.0f));
					if ((strike & 1) == 0) // even strikes add a bleed stack
						addBleedUntil(sl, victim, 1, attackerId, base * 0.075f, bleedEnd, 8);
					PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55, victim.getZ(), 5, 0.3, 0.35, 0.3, 0.03);
				}
				sl.playSound(null, ox, oy, oz, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.30f, 1.05f + strike * 0.03f);
				// the 4th, 7th and 10th landed strike grant rising war-cry buffs
				int count = landed.get();
				if ((count == 4 || count == 7 || count == 10) && attacker != null && attacker.isAlive()) {
					// The levels are 0, 1 and 2; speed rises to amplifier 1 only on the tenth
					// landed strike.
					int level = count == 4 ? 0 : count == 7 ? 1 : 2;
					attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, level, true, true));
					attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, level == 2 ? 1 : 0, true, true));
					attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 120, level, true, true));
					sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.HOGLIN_ANGRY, SoundSource.PLAYERS, 0.45f, 0.7f + level * 0.15f);
				}
			});
		}
		// ---- the rupture ----
		TestProcedure.schedule(sl, now + 115, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.GOAT_RAM_IMPACT, SoundSource.PLAYERS, 0.85f, 0.6f);
			sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.7f, 0.5f);
			PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, target.getY() + 0.15, oz, 60, 2.2, 0.1, 2.2, 0.06);
			List<LivingEntity> swept = bloodVictims(sl, ox, oy, oz, 5.0, 3.0, attackerId);
			// Also true when nobody is in range.
			boolean solo = swept.size() <= 1;
			for (LivingEntity victim : swept) {
				bloodHurt(sl, attackerId, victim, base * (solo ? 0.95f : 0.55f));
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1, true, false));
				addBleedUntil(sl, victim, solo ? 2 : 1, attackerId, base * 0.115f, bleedEnd, 8);
				// radial knockback away from the rupture centre
				double ddx = victim.getX() - ox;
				double ddz = victim.getZ() - oz;
				double flat = Math.sqrt(ddx * ddx + ddz * ddz);
				// Victims within 0.08 of the centre get no knockback, because their direction
				// would come from dividing by almost zero.
				if (flat > 0.08) {
					victim.setDeltaMovement(ddx / flat * 0.52, 0.34, ddz / flat * 0.52);
					victim.hasImpulse = true;
					victim.fallDistance = 0.0f;
					// A player's client moves itself, so the new velocity is sent to it directly.
					// The fall distance is cleared so the launch does not add to an earlier fall.
					if (victim instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
				}
			}
			addBloodPool(sl, ox, target.getY(), oz, 3.0, (int) (poolEnd - sl.getGameTime()), attackerId, base * 0.07f);
		});
		// lingering slowness around the rupture
		for (int k = 0; k < 3; k++) {
			// Slowness pulses at ticks 130, 150 and 170.
			TestProcedure.schedule(sl, now + 130 + k * 20, () -> {
				for (LivingEntity victim : bloodVictims(sl, ox, oy, oz, 4.2, 2.6, attackerId))
					victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false));
				PixelFx.send(sl, ParticleTypes.FALLING_DRIPSTONE_LAVA, ox, target.getY() + 0.5, oz, 18, 1.8, 0.35, 1.8, 0.01);
			});
		}
		// spilled damage feeds the fervor; a long flurry leaves the attacker fatigued
		TestProcedure.schedule(sl, now + 175, () -> {
			bloodFervor(sl, attacker, spilled.get() / 100.0f, 100);
			if (attacker == null || !attacker.isAlive())
				return;
			// Fatigue follows when at least 6 of the 11 strikes landed.
			if (landed.get() >= 6) {
				attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 0, true, true));
				sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 0.5f, 0.7f);
			}
		});
	}

	private record VoidMark(int stacks, int attackerId, long expires, float perStack) {
	}

	private static final Map<Integer, VoidMark> VOID_MARKS = new ConcurrentHashMap<>();
	private static final int VOID_MARK_MAX = 4;

	private record VoidEcho(int count, long expires) {
	}

	private static final Map<Integer, VoidEcho> VOID_ECHOES = new ConcurrentHashMap<>();
	private static final long VOID_ECHO_WINDOW = 200L;

	private record VoidGrip(long expires, double ax, double az, boolean fullStun) {
	}

	private static final Map<Integer, VoidGrip> VOID_GRIPS = new ConcurrentHashMap<>();

    private static void voidGrip(LivingEntity target, int ticks, boolean anchor, boolean fullStun) {
        if (target == null || !target.isAlive() || !(target.level() instanceof ServerLevel sl)) return;
        // A grip lasts at least one tick.
        long until = sl.getGameTime() + Math.max(1, ticks);
        VoidGrip old = WeaponVfxServerListener.VOID_GRIPS.get(target.getId());
        double ax = anchor ? target.getX() : Double.NaN;
        double az = anchor ? target.getZ() : Double.NaN;
        // Re-gripping merges with the live grip. The later expiry is kept, a full stun stays on
        // once set, and an existing anchor is kept so a second grip cannot move the pin point.
        if (old != null) {
            until = Math.max(until, old.expires());
            fullStun = fullStun || old.fullStun();
            if (!Double.isNaN(old.ax())) {
                ax = old.ax();
                az = old.az();
            }
        }
        rememberSignatureAi(target);
        WeaponVfxServerListener.VOID_GRIPS.put(target.getId(), new WeaponVfxServerListener.VoidGrip(until, ax, az, fullStun));
        if (fullStun) {
            if (target instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setTarget(null);
            }
            target.stopUsingItem();
        }
    }

    private static void releaseVoidGrip(LivingEntity target) {
        if (target == null) return;
        // AI is refreshed only when a grip entry actually existed.
        if (WeaponVfxServerListener.VOID_GRIPS.remove(target.getId()) == null) return;
        refreshSignatureAi(target);
    }

    private static boolean isVoidGripped(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        VoidGrip grip = WeaponVfxServerListener.VOID_GRIPS.get(living.getId());
        return grip != null && living.level().getGameTime() < grip.expires();
    }

    private static boolean isVoidStunned(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        VoidGrip grip = WeaponVfxServerListener.VOID_GRIPS.get(living.getId());
        return grip != null && grip.fullStun() && living.level().getGameTime() < grip.expires();
    }

    private static void tickVoidGrip(LivingEntity target) {
        if (target == null) return;
        VoidGrip grip = WeaponVfxServerListener.VOID_GRIPS.get(target.getId());
        if (grip == null) return;
        if (!target.isAlive() || target.level().getGameTime() >= grip.expires()) {
            releaseVoidGrip(target);
            return;
        }
        // The stun is reapplied every tick while it lasts, not only when the grip starts.
        if (grip.fullStun() && target instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setTarget(null);
        }
        if (Double.isNaN(grip.ax())) return;
        Vec3 v = target.getDeltaMovement();
        // While anchored, horizontal velocity is zeroed each tick. The entity is then snapped back
        // if it drifted more than 0.01 blocks (1.0E-4 is that distance squared).
        if (v.x * v.x + v.z * v.z > 1.0E-6D) target.setDeltaMovement(0.0D, v.y, 0.0D);
        double dx = grip.ax() - target.getX();
        double dz = grip.az() - target.getZ();
        if (dx * dx + dz * dz > 1.0E-4D) {
            target.setPos(grip.ax(), target.getY(), grip.az());
            // A player is sent its motion directly; other entities are flagged so their motion is
            // resent to watchers.
            if (target instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
            else target.hurtMarked = true;
        }
    }

    /**
     * Runs first and cancels all knockback on gripped entities, anchored or not.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVoidGripKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() == null || event.getEntity().level().isClientSide()) return;
        if (isVoidGripped(event.getEntity())) event.setCanceled(true);
    }

    private static void voidMotes(ServerLevel sl, LivingEntity victim, int intensity, long seed) {
        if (sl == null || victim == null) return;
        double vx = victim.getX();
        double vz = victim.getZ();
        double w = Math.max(0.35D, victim.getBbWidth());
        double h = Math.max(0.6D, victim.getBbHeight());
        // The ring holds 5 to 20 motes: intensity 0 gives 5, and 5 or more gives 20.
        int ring = Math.max(5, Math.min(20, 5 + intensity * 3));
        for (int i = 0; i < ring; i++) {
            // Angle, radius and height come from the seed, so the same seed repeats the pattern.
            // Radius spans 0.5 to 0.9 of width, and height 0.14 to 0.76 of the victim's height.
            double ang = (i + (seed % 13L) * 0.08D) / ring * Math.PI * 2.0D;
            double rr = w * (0.5D + 0.4D * ((i * 41L + seed) % 11L / 10.0D));
            PixelFx.send(sl, VOID_DUST, vx + Math.cos(ang) * rr, victim.getY() + h * (0.14D + 0.62D * ((i * 59L + seed) % 13L / 12.0D)), vz + Math.sin(ang) * rr, 1, 0.012D, 0.012D, 0.012D, 0.0D);
        }
        PixelFx.send(sl, ParticleTypes.PORTAL, vx, victim.getY() + h * 0.55D, vz, 2 + intensity, w * 0.4D, h * 0.3D, w * 0.4D, 0.02D);
    }

    private static final DustParticleOptions VOID_DUST = new DustParticleOptions(new Vector3f(0.5F, 0.83F, 0.91F), 1.25F);
    private static final DustParticleOptions VOID_DUST_INVERT = new DustParticleOptions(new Vector3f(1.0F, 0.6F, 0.29F), 1.55F);
    private static final int CHAIN_MAX_LINKS = 8;

    private static boolean voidHurt(ServerLevel sl, int attackerId, LivingEntity victim, float amount) {
        boolean hit = hurtWithCapturedWeapon(sl, attackerId, victim, amount);
        if (hit && sl != null && victim != null) {
            // Mote weight runs from 2 to 8. For example, 4 damage gives 2 + 3 = 5, 8 or more gives
            // 8, and negative damage gives 2.
            int weight = 2 + (int) Math.min(6.0F, Math.max(0.0F, amount) * 0.75F);
            voidMotes(sl, victim, weight, sl.getGameTime() * 29L + victim.getId());
        }
        return hit;
    }

    // Stacks accumulate until four are reached, at which point the mark collapses.
    private static void addVoidMark(ServerLevel sl, LivingEntity victim, int stacks, int attackerId, float perStack, long deadline) {
        if (sl == null || victim == null || !victim.isAlive() || stacks <= 0) return;
        long now = sl.getGameTime();
        // A deadline already passed adds nothing.
        if (deadline <= now) return;
        VoidMark old = WeaponVfxServerListener.VOID_MARKS.get(victim.getId());
        int total = stacks;
        float unit = perStack;
        // A mark past its expiry but not yet swept counts as absent. Otherwise stacks add up and
        // the stronger per-stack damage is kept.
        if (old != null && old.expires() > now) {
            total = old.stacks() + stacks;
            unit = Math.max(old.perStack(), perStack);
        }
        // A mark never stores four or more stacks. Reaching that collapses it instead, and the
        // collapse removes the entry.
        if (total >= 4) {
            voidCollapse(sl, victim, attackerId, unit, total);
            return;
        }
        // Adding stacks never extends a live mark; the earlier deadline wins. For example, an old
        // expiry of 500 and a new deadline of 600 keep 500.
        long expiry = old != null && old.expires() > now ? Math.min(deadline, old.expires()) : deadline;
        WeaponVfxServerListener.VOID_MARKS.put(victim.getId(), new WeaponVfxServerListener.VoidMark(total, attackerId, expiry, unit));
        voidMotes(sl, victim, 1 + total, now + victim.getId());
        sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.3F, 1.3F + total * 0.18F);
    }

    private static void voidCollapse(ServerLevel sl, LivingEntity victim, int attackerId, float perStack, int stacks) {
        if (sl == null || victim == null || !victim.isAlive()) return;
        VOID_MARKS.remove(victim.getId());
        // The position is read before the hit, so the burst appears where the collapse began.
        double vx = victim.getX();
        double vy = victim.getY() + victim.getBbHeight() * 0.55D;
        double vz = victim.getZ();
        // Damage scales with the total stacks, which can exceed four. For example, 3 stored plus 2
        // new at 2.0 per stack gives 2 * 5 * 1.15 = 11.5.
        voidHurt(sl, attackerId, victim, perStack * (float) stacks * 1.15F);
        victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 25, 0, true, true));
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1, true, false));
        PixelFx.send(sl, VOID_DUST, vx, vy, vz, 26, 0.55D, 0.65D, 0.55D, 0.05D);
        PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, vx, vy, vz, 20, 0.3D, 0.45D, 0.3D, 0.22D);
        PixelFx.send(sl, VOID_DUST_INVERT, vx, vy, vz, 10, 0.4D, 0.4D, 0.4D, 0.06D);
        sl.playSound(null, vx, vy, vz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.62F);
        sl.playSound(null, vx, vy, vz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 1.45F);
        voidEcho(sl, attackerId);
    }

    // Rewards the attacker on the third and seventh collapse within the echo window.
    private static void voidEcho(ServerLevel sl, int attackerId) {
        // An id below 0 means there is no attacker.
        if (sl == null || attackerId < 0) return;
        if (!(sl.getEntity(attackerId) instanceof LivingEntity carrier) || !carrier.isAlive()) return;
        long now = sl.getGameTime();
        VoidEcho old = VOID_ECHOES.get(attackerId);
        // The count restarts at 1 once the 200-tick window lapses. Each collapse renews the
        // window.
        int echoes = old != null && old.expires() > now ? old.count() + 1 : 1;
        VOID_ECHOES.put(attackerId, new VoidEcho(echoes, now + 200L));
        if (echoes != 3 && echoes != 7) return;
        // The third collapse gives Speed I, and the seventh gives Speed II.
        int level = echoes >= 7 ? 1 : 0;
        carrier.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, level, true, true));
        carrier.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 140, 0, true, true));
        PixelFx.send(sl, VOID_DUST, carrier.getX(), carrier.getY() + carrier.getBbHeight() * 0.5D, carrier.getZ(), 18, 0.4D, 0.55D, 0.4D, 0.03D);
        sl.playSound(null, carrier.getX(), carrier.getY(), carrier.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, 0.85F + level * 0.25F);
        // The streak resets after the seventh collapse, so the next reward comes at the third
        // again.
        if (echoes >= 7) VOID_ECHOES.remove(attackerId);
    }

    private static void tickVoidMark(LivingEntity target) {
        if (target == null) return;
        VoidMark mark = VOID_MARKS.get(target.getId());
        if (mark == null) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        if (!target.isAlive() || now >= mark.expires()) {
            VOID_MARKS.remove(target.getId());
            if (target.isAlive()) PixelFx.send(sl, VOID_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 4, 0.25D, 0.3D, 0.25D, 0.0D);
            return;
        }
        // Drawn every 10 ticks, with one orbiting dot per stack spaced a quarter turn apart. Three
        // stacks also add portal particles every 20 ticks.
        if (now % 10L != 0L) return;
        double w = Math.max(0.35D, target.getBbWidth());
        double h = Math.max(0.6D, target.getBbHeight());
        for (int i = 0; i < mark.stacks(); i++) {
            double ang = (double) i / 4.0D * Math.PI * 2.0D + now * 0.06D;
            PixelFx.send(sl, VOID_DUST, target.getX() + Math.cos(ang) * w * 0.62D, target.getY() + h * 1.08D, target.getZ() + Math.sin(ang) * w * 0.62D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        if (mark.stacks() >= 3 && now % 20L == 0L) {
            PixelFx.send(sl, ParticleTypes.PORTAL, target.getX(), target.getY() + h * 0.55D, target.getZ(), 3, w * 0.5D, h * 0.3D, w * 0.5D, 0.04D);
        }
    }

    private static void sweepVoidTables(Level level) {
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        // Runs every 100 ticks. It clears entries whose entity is no longer ticked, which the tick
        // methods would never reach.
        if (now % 100L != 0L) return;
        VOID_MARKS.entrySet().removeIf(e -> e.getValue().expires() <= now);
        VOID_ECHOES.entrySet().removeIf(e -> e.getValue().expires() <= now);
        VOID_GRIPS.entrySet().removeIf(e -> e.getValue().expires() <= now);
    }

    private static List<LivingEntity> voidVictims(ServerLevel sl, double cx, double cy, double cz, double radius, double halfHeight, int attackerId) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class, new AABB(cx - radius, cy - halfHeight, cz - radius, cx + radius, cy + halfHeight, cz + radius))) {
            // Players are never selected. The attacker is skipped only when a real id (0 or more)
            // was given.
            if (!candidate.isAlive() || candidate instanceof Player || attackerId >= 0 && candidate.getId() == attackerId) continue;
            double ddx = candidate.getX() - cx;
            double ddz = candidate.getZ() - cz;
            // The query box is square; this trims it to a horizontal circle. Height stays a box of
            // plus or minus halfHeight.
            if (ddx * ddx + ddz * ddz > radius * radius) continue;
            out.add(candidate);
        }
        return out;
    }

    // Selects non-player entities inside a horizontal strip centred on (cx, cz) along the unit axis (ax, az).
    private static List<LivingEntity> voidCorridor(ServerLevel sl, double cx, double cy, double cz, double ax, double az, double length, double halfWidth, int attackerId) {
        List<LivingEntity> out = new ArrayList<>();
        double reach = length * 0.5D;
        // The strip's corners lie within reach + halfWidth of the centre, so this box covers the
        // strip at any heading.
        double span = reach + halfWidth;
        for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class, new AABB(cx - span, cy - 2.6D, cz - span, cx + span, cy + 2.6D, cz + span))) {
            if (!candidate.isAlive() || candidate instanceof Player || attackerId >= 0 && candidate.getId() == attackerId) continue;
            double ddx = candidate.getX() - cx;
            double ddz = candidate.getZ() - cz;
            // Projects onto the axis and its perpendicular (-az, ax). This is only correct when
            // (ax, az) has unit length.
            double along = ddx * ax + ddz * az;
            double across = ddx * -az + ddz * ax;
            if (Math.abs(along) > reach || Math.abs(across) > halfWidth) continue;
            out.add(candidate);
        }
        return out;
    }

    /**
     * Only these five effects have gameplay; any other id does nothing.
     */
    private static void applyVoidGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float weaponDamage) {
        if (fx == null || target == null) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        float damage = Math.max(0.0F, weaponDamage);
        if (fx == WeaponVisualEffectId.VOID_WARP_SPHERE) {
            applyWarpSphereGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.DRAGON_CHAOS_PRISM) {
            applyDragonPrismGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.NULL_RIFT_FISSURE) {
            applyNullRiftGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.HORIZON_GATE) {
            applyHorizonGateGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.CHAIN_COLLAPSE) {
            applyChainCollapseGameplay(attacker, target, sl, damage);
        }
    }

    // Charge-up, six inward pulls, an implosion at tick 112 and an outward burst at tick 128.
    private static void applyWarpSphereGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
        // -1 stands for no attacker throughout.
        int attackerId = attacker == null ? -1 : attacker.getId();
        // Effects are scheduled on this tick counter, while mark deadlines use the level's game
        // time.
        int now = TestProcedure.currentTick(sl);
        double ox = target.getX();
        double oy = target.getY() + target.getBbHeight() * 0.5D;
        double oz = target.getZ();
        float base = Math.max(1.4F, weaponDamage * 0.82F);
        // A fixed deadline shared by every mark from this cast. It lies 180 ticks ahead, past the
        // implosion and the burst.
        long markEnd = sl.getGameTime() + 160L + 20L;
        // Decided once at cast time; the count includes the struck target itself. When alone,
        // every hit is stronger and the victim also levitates.
        boolean solo = voidVictims(sl, ox, oy, oz, 5.0D, 3.0D, attackerId).size() <= 1;
        for (int k = 0; k < 5; k++) {
            final int step = k;
            TestProcedure.schedule(sl, now + step * 4, () -> {
                sl.playSound(null, ox, oy, oz, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.22F + 0.07F * step, 0.45F + 0.09F * step);
                PixelFx.send(sl, VOID_DUST, ox, oy, oz, 6 + step * 3, 2.2D - step * 0.3D, 1.2D, 2.2D - step * 0.3D, 0.02D);
            });
        }
        TestProcedure.schedule(sl, now + 20, () -> sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.75F, 0.45F));
        for (int k = 0; k < 6; k++) {
            final int pull = k;
            TestProcedure.schedule(sl, now + 22 + pull * 5, () -> {
                List<LivingEntity> victims = voidVictims(sl, ox, oy, oz, 5.0D, 3.0D, attackerId);
                for (LivingEntity victim : victims) {
                    double ddx = ox - victim.getX();
                    double ddz = oz - victim.getZ();
                    double dist = Math.sqrt(ddx * ddx + ddz * ddz);
                    // Victims within 0.25 of the centre are not pushed, which avoids dividing by a
                    // near-zero distance. Speed grows with distance, e.g. 0.17 + 5 * 0.085 = 0.595
                    // at the edge of the 5-block radius.
                    if (dist > 0.25D) {
                        double speed = Math.min(0.78D, 0.17D + dist * 0.085D);
                        voidPush(sl, victim, ddx / dist * speed, 0.055D, ddz / dist * speed);
                    }
                    // Each pull grips for 12 ticks, and pulls come 5 ticks apart. Since expiry
                    // only extends, the stun holds from the first pull until about 12 ticks after
                    // the last.
                    voidGrip(victim, 12, false, true);
                    voidHurt(sl, attackerId, victim, base * (solo ? 1.35F : 0.55F));
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, true, false));
                    if (solo) {
                        victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0, true, true));
                    }
                    // Only pulls 0, 2 and 4 mark, giving three stacks. The implosion's two more
                    // push the total past four and collapse the mark.
                    if ((pull & 1) == 0) addVoidMark(sl, victim, 1, attackerId, base * 0.28F, markEnd);
                }
                sl.playSound(null, ox, oy, oz, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.4F, 0.7F + pull * 0.09F);
                PixelFx.send(sl, VOID_DUST, ox, oy, oz, 14, 1.4D, 0.9D, 1.4D, 0.05D);
            });
        }
        TestProcedure.schedule(sl, now + 112, () -> {
            PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, ox, oy, oz, 50, 0.6D, 0.8D, 0.6D, 0.35D);
            PixelFx.send(sl, VOID_DUST, ox, oy, oz, 40, 1.0D, 1.0D, 1.0D, 0.1D);
            sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.38F);
            sl.playSound(null, ox, oy, oz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 0.55F);
            for (LivingEntity victim : voidVictims(sl, ox, oy, oz, 3.2D, 2.4D, attackerId)) {
                voidHurt(sl, attackerId, victim, base * (solo ? 1.6F : 0.95F));
                addVoidMark(sl, victim, 2, attackerId, base * 0.3F, markEnd);
            }
            if (attacker != null && attacker.isAlive()) {
                attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, true, true));
            }
        });
        TestProcedure.schedule(sl, now + 128, () -> {
            PixelFx.send(sl, VOID_DUST_INVERT, ox, oy, oz, 44, 1.6D, 0.9D, 1.6D, 0.26D);
            sl.playSound(null, ox, oy, oz, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.85F, 0.75F);
            for (LivingEntity victim : voidVictims(sl, ox, oy, oz, 4.6D, 2.6D, attackerId)) {
                double ddx = victim.getX() - ox;
                double ddz = victim.getZ() - oz;
                // The distance is floored at 0.3 so a victim at the centre gets a small push
                // rather than a division by zero.
                double dist = Math.max(0.3D, Math.sqrt(ddx * ddx + ddz * ddz));
                // The grip is released before the outward push so the victim no longer counts as
                // gripped.
                releaseVoidGrip(victim);
                voidPush(sl, victim, ddx / dist * 0.62D, 0.34D, ddz / dist * 0.62D);
                voidHurt(sl, attackerId, victim, base * 0.7F);
                addVoidMark(sl, victim, 1, attackerId, base * 0.26F, markEnd);
            }
        });
    }

	// ===================== Drachenprisma =====================
	private static void applyDragonPrismGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55D;
		double oz = target.getZ();
		float base = Math.max(1.5F, weaponDamage * 0.88F);
		// Marks end 210 game ticks after the cast.
		long markEnd = level.getGameTime() + 190L + 20L;
		int targetId = target.getId();
		// Solo is decided once at the cast, from fewer than three victims, and holds for every
		// later step even if the crowd changes.
		boolean solo = voidVictims(level, ox, oy, oz, 6.5D, 3.0D, attackerId).size() < 3;
		// Vorlauf: drei absteigende Kristalltoene ueber dem Ziel
		for(int k=0;k<3;k++){
			// The counter is copied because a lambda may capture only effectively final locals.
			int step=k;
			TestProcedure.schedule(level,now+4+step*6,()->{
				level.playSound(null,ox,oy+2.0D-step*0.7D,oz,SoundEvents.AMETHYST_BLOCK_PLACE,SoundSource.PLAYERS,0.55F,0.6F+step*0.16F);
				PixelFx.send(level,VOID_DUST,ox,oy+2.2D-step*0.7D,oz,10,0.5D,0.2D,0.5D,0.02D);
			});
		}
		// Initialzuendung
		TestProcedure.schedule(level,now+42,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,0.8F,1.35F);
			PixelFx.send(level,ParticleTypes.END_ROD,ox,oy,oz,26,0.35D,0.35D,0.35D,0.08D);
		});
		// Sieben Strahlen im Abstand von 9 Ticks: in der Gruppe wechselt das Ziel reihum,
		// solo bleibt es beim urspruenglichen Ziel.
		for(int b=0;b<7;b++){
			int beam=b;
			TestProcedure.schedule(level,now+62+beam*9,()->{
				List<LivingEntity> victims=voidVictims(level,ox,oy,oz,6.5D,3.0D,attackerId);
				LivingEntity hit;
				// If the original target is gone or dead, the first current victim takes the beam.
				// With no one left, the beam does nothing.
				if(solo||victims.isEmpty()){
					Entity found=level.getEntity(targetId);
					hit=found instanceof LivingEntity le&&le.isAlive()?le:(victims.isEmpty()?null:victims.get(0));
				}else{
					// Victims are queried again for every beam, so the beam index modulo the
					// current count picks the target.
					hit=victims.get(beam%victims.size());
				}
				if(hit==null)return;
				voidGrip(hit,14,true,true);
				// Example: weapon damage 10 gives base 8.8, so a solo beam deals about 4.05 and a
				// group beam about 5.46. Below about 1.7 weapon damage the floor of 1.5 applies.
				float amount=base*(solo?0.46F:0.62F);
				voidHurt(level,attackerId,hit,amount);
				hit.addEffect(new MobEffectInstance(MobEffects.GLOWING,120,0,true,false));
				addVoidMark(level,hit,1,attackerId,base*0.26F,markEnd);
				PixelFx.send(level,VOID_DUST,hit.getX(),hit.getY()+hit.getBbHeight()*0.6D,hit.getZ(),16,0.18D,0.26D,0.18D,0.09D);
				PixelFx.send(level,ParticleTypes.END_ROD,hit.getX(),hit.getY()+hit.getBbHeight()*0.6D,hit.getZ(),8,0.22D,0.3D,0.22D,0.06D);
				level.playSound(null,hit.getX(),hit.getY(),hit.getZ(),SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.34F,1.45F+beam*0.05F);
				level.playSound(null,hit.getX(),hit.getY(),hit.getZ(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.34F,0.95F+beam*0.07F);
			});
		}
		// Abschluss: Schwaeche fuer alle im Umkreis, Tempo fuer den Angreifer.
		TestProcedure.schedule(level,now+150,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,0.95F,0.7F);
			PixelFx.send(level,VOID_DUST,ox,oy,oz,34,0.8D,0.8D,0.8D,0.14D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,6.5D,3.0D,attackerId)){
				victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,120,1,true,false));
			}
			// This runs 150 ticks after the cast, so the attacker is checked again.
			if(attacker!=null&&attacker.isAlive())attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,80,0,true,true));
		});
		// Ausklang: kurzer, starker Void-Ring
		TestProcedure.schedule(level,now+170,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),SoundSource.PLAYERS,0.9F,0.85F);
			// ox and oz are fixed at the cast, but this height reads the target's current Y.
			PixelFx.send(level,VOID_DUST_INVERT,ox,target.getY()+0.2D,oz,40,2.0D,0.25D,2.0D,0.05D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,4.4D,2.6D,attackerId)){
				voidHurt(level,attackerId,victim,base*0.8F);
				victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION,30,0,true,true));
				addVoidMark(level,victim,1,attackerId,base*0.28F,markEnd);
			}
		});
	}

	// ===================== Nullriss =====================
	private static void applyNullRiftGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5D;
		double oz = target.getZ();
		float base = Math.max(1.2F, weaponDamage * 0.76F);
		long markEnd = level.getGameTime() + 170L + 20L;
		// Korridor-Richtung: senkrecht zur Angriffsrichtung, daran entlang laufen die Risse.
		double rawX = attacker == null ? 1.0D : target.getX() - attacker.getX();
		double rawZ = attacker == null ? 0.0D : target.getZ() - attacker.getZ();
		double rawLen = Math.sqrt(rawX * rawX + rawZ * rawZ);
		// A null attacker, or one on the target's XZ position, gives no usable direction, so X is
		// used and the corridor runs along Z.
		if (rawLen < 0.001D) {
			rawX = 1.0D;
			rawZ = 0.0D;
			rawLen = 1.0D;
		}
		// Rotating the attack direction by 90 degrees in the XZ plane gives the corridor axis as a
		// unit vector. Example: raw (3, 4) has length 5 and gives axis (-0.8, 0.6).
		double axX = -rawZ / rawLen;
		double axZ = rawX / rawLen;
		// Solo means at most one entity in the corridor at the cast, and it is not checked again.
		boolean solo = voidCorridor(level, ox, oy, oz, axX, axZ, 9.0D, 1.6D, attackerId).size() <= 1;
		TestProcedure.schedule(level,now+2,()->level.playSound(null,ox,oy,oz,SoundEvents.GLASS_BREAK,SoundSource.PLAYERS,0.35F,1.8F));
		TestProcedure.schedule(level,now+14,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.7F,0.5F);
			PixelFx.send(level,VOID_DUST,ox,oy,oz,22,0.2D,1.4D,0.2D,0.04D);
		});
		// Allein im Korridor: das Ziel wird fuer 70 Ticks festgehalten.
		if (solo) {
			applyMovementHold(target, level.getGameTime() + 70L, false);
			voidGrip(target,70,true,true);
		}
		int first=now+20;
		for(int k=0;k<9;k++){
			int pull=k;
			TestProcedure.schedule(level,first+pull*10,()->{
				List<LivingEntity> victims=voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId);
				for(LivingEntity victim:victims){
					double ddx=victim.getX()-ox;
					double ddz=victim.getZ()-oz;
					// Seitenabstand zur Mittellinie des Korridors.
					double across=ddx*(-axZ)+ddz*axX;
					if(!solo&&Math.abs(across)>0.2D){
						// dir is opposite to the side, so the push pulls toward the centre line,
						// and nobody within 0.2 is pushed. Speed is 0.1 plus 0.14 per block off
						// the line: 1.0 off gives 0.24, and it caps at 0.46 from about 2.57 off.
						double dir=across>0.0D?-1.0D:1.0D;
						double speed=Math.min(0.46D,0.1D+Math.abs(across)*0.14D);
						voidPush(level,victim,-axZ*dir*speed,0.035D,axX*dir*speed);
					}
					voidGrip(victim,12,false,true);
					voidHurt(level,attackerId,victim,base*(solo?0.52F:0.3F));
					// Marks land on pulls 0, 3 and 6.
					if(pull%3==0)addVoidMark(level,victim,1,attackerId,base*0.3F,markEnd);
				}
				level.playSound(null,ox,oy,oz,SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.3F,0.55F+pull*0.05F);
				for(int s=-1;s<=1;s+=2){
					PixelFx.send(level,VOID_DUST,ox+axX*2.6D*s,target.getY()+0.25D,oz+axZ*2.6D*s,8,0.9D,0.12D,0.9D,0.03D);
				}
			});
		}
		// Blindheit und Uebelkeit fuer alle im Korridor.
		TestProcedure.schedule(level,now+112,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.PORTAL_TRIGGER,SoundSource.PLAYERS,0.55F,1.4F);
			PixelFx.send(level,ParticleTypes.PORTAL,ox,oy,oz,46,0.25D,1.3D,0.25D,0.3D);
			for(LivingEntity victim:voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId)){
				victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,60,0,true,false));
				victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION,100,0,true,false));
			}
		});
		// Quittung: Schaden, Marke und Stoss von der Mittellinie weg.
		TestProcedure.schedule(level,now+140,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.7F,1.55F);
			level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.85F,0.7F);
			PixelFx.send(level,VOID_DUST_INVERT,ox,oy,oz,34,0.35D,1.3D,0.35D,0.16D);
			for(LivingEntity victim:voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId)){
				voidHurt(level,attackerId,victim,base*1.1F);
				addVoidMark(level,victim,2,attackerId,base*0.32F,markEnd);
				double ddx=victim.getX()-ox;
				double ddz=victim.getZ()-oz;
				double across=ddx*(-axZ)+ddz*axX;
				// Here dir follows the side, so the final push drives away from the centre line.
				// Someone exactly on the line goes to the positive side.
				double dir=across>=0.0D?1.0D:-1.0D;
				// Quittungssto\u00df beendet auch einen eventuellen Solo-Halt.
				releaseVoidGrip(victim);
				voidPush(level,victim,-axZ*dir*0.7D,0.3D,axX*dir*0.7D);
			}
			if(attacker!=null&&attacker.isAlive()){
				attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,120,0,true,true));
			}
		});
	}

	// ===================== Horizonttor =====================
	private static void applyHorizonGateGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5D;
		double oz = target.getZ();
		float base = Math.max(1.3F, weaponDamage * 0.8F);
		long markEnd = level.getGameTime() + 180L + 20L;
		boolean solo = voidVictims(level,ox,oy,oz,4.2D,2.8D,attackerId).size()<=1;
		// Aus der Position abgeleiteter Startwinkel fuer die Auswurfrichtungen.
		double seedAng=((long)(ox*31.0D)+(long)(oz*17.0D)&63L)/64.0D*Math.PI*2.0D;
		// Vier Ringimpulse um das Ziel
		for(int k=0;k<4;k++){
			int step=k;
			TestProcedure.schedule(level,now+step*5,()->{
				level.playSound(null,ox,oy,oz,SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,0.2F+0.06F*step,0.6F+0.12F*step);
				for(int i=0;i<10;i++){
					double ang=(i+step*2.5D)/10.0D*Math.PI*2.0D;
					PixelFx.send(level,VOID_DUST,ox+Math.cos(ang)*2.12D,target.getY()+0.08D,oz+Math.sin(ang)*2.12D,2,0.04D,0.02D,0.04D,0.01D);
				}
			});
		}
		// Portalausbruch: markiert alle nahe der Mitte.
		TestProcedure.schedule(level,now+24,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),SoundSource.PLAYERS,0.8F,0.55F);
			PixelFx.send(level,ParticleTypes.PORTAL,ox,oy,oz,52,1.6D,0.8D,1.6D,0.26D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,2.4D,2.4D,attackerId)){
				addVoidMark(level,victim,1,attackerId,base*0.26F,markEnd);
			}
		});
		// Alle 2 Ticks: Ziele am Boden im Kreis sinken langsam ein und steigen nach dem Ende
		// des Sogs wieder auf. Die Ausgangshoehe wird beim ersten Greifen festgehalten.
		// Eintrag: {Ausgangshoehe, Einsinkfortschritt 0..1, Tick des letzten Griffs}
		Map<Integer,double[]> swallowed = new HashMap<>();
		Map<Integer,Integer> spatOut = new HashMap<>();
		int sinkEnd = now + 150;
		// 79 tasks, from 16 to 172 ticks in steps of 2. After sinkEnd at 150 only the rising
		// branch runs. These tasks and the ejections share both maps.
		for(int d=16;d<=172;d+=2){
			int at=now+d;
			TestProcedure.schedule(level,at,()->{
				boolean rising = at > sinkEnd;
				if (!rising) {
					for(LivingEntity victim:voidVictims(level,ox,oy,oz,2.9D,3.0D,attackerId)){
						int id=victim.getId();
						Integer grace=spatOut.get(id);
						// An ejected victim is not grabbed again until its grace tick, 26 ticks
						// after its ejection.
						if(grace!=null&&at<grace)continue;
						double[] st=swallowed.get(id);
						if(st==null){
							// Only a victim on the ground starts sinking, and its Y at that moment
							// is the height it is later restored to.
							if(!victim.onGround())continue;
							st=new double[]{victim.getY(),0.0D,at};
							swallowed.put(id,st);
						}
						st[2]=at;
						voidGrip(victim,10,true,true);
					}
				}
				// Iterates over a copy because entries are removed inside the loop.
				for(Integer id:new ArrayList<>(swallowed.keySet())){
					double[] st=swallowed.get(id);
					if(st==null)continue;
					Entity found=level.getEntity(id);
					if(found instanceof LivingEntity body&&body.isAlive()){
						// Nur wer in diesem Tick gegriffen wurde, sinkt weiter; alle anderen steigen auf.
						boolean held=!rising&&st[2]==at;
						// Tasks run every 2 ticks. Sinking adds 1/22 per task, so full depth takes
						// 44 ticks; rising removes 1/11, so full depth clears in 22 ticks.
						st[1]=held?Math.min(1.0D,st[1]+1.0D/22.0D):Math.max(0.0D,st[1]-1.0D/11.0D);
						// Sink depth is eye height minus 0.28, kept within 0..1.35, so the eyes
						// stay above the starting height. Example: eye height 1.62 gives 1.34.
						double cap=Math.min(1.35D,Math.max(0.0D,body.getEyeHeight()-0.28D));
						double deep=cap*st[1];
						body.setPos(body.getX(),st[0]-deep,body.getZ());
						Vec3 motion=body.getDeltaMovement();
						// Vertical motion and fall distance are cleared on every task so the
						// forced height change builds up neither.
						body.setDeltaMovement(motion.x,0.0D,motion.z);
						body.fallDistance=0.0F;
						if(st[1]<=0.0D){
							swallowed.remove(id);
						}else if(st[1]>0.05D&&(at&7)==0){
							PixelFx.send(level,VOID_DUST,body.getX(),st[0]+0.05D,body.getZ(),4,0.3D,0.02D,0.3D,0.01D);
						}
					}else{
						swallowed.remove(id);
					}
				}
			});
		}
		// Sieben Auswuerfe im Abstand von 18 Ticks.
		int first=now+34;
		for(int k=0;k<7;k++){
			final int pass=k;
			TestProcedure.schedule(level,first+pass*18,()->{
				List<LivingEntity> victims=voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId);
				if(victims.isEmpty())return;
				LivingEntity taken=null;
				double bestGap=Double.MAX_VALUE;
				LivingEntity sinking=null;
				double sinkingGap=Double.MAX_VALUE;
				for(LivingEntity candidate:victims){
					double ddx=candidate.getX()-ox;
					double ddz=candidate.getZ()-oz;
					// Distance from radius 2.12, the same radius as the opening ring.
					double gap=Math.abs(Math.sqrt(ddx*ddx+ddz*ddz)-2.12D);
					double[] progress=swallowed.get(candidate.getId());
					// Only partly sunk victims go to the sinking pool; a fully sunk one, at
					// progress 1, can still be ejected.
					if(progress!=null&&progress[1]<1.0D){
						if(gap<sinkingGap){
							sinkingGap=gap;
							sinking=candidate;
						}
					}else if(gap<bestGap){
						bestGap=gap;
						taken=candidate;
					}
				}
				// Vorrang hat, wer nicht gerade einsinkt und am naechsten am Ring steht;
				// sonst trifft es den Einsinkenden, ohne ihn auszuwerfen.
				boolean eject=taken!=null;
				LivingEntity passenger=eject?taken:sinking;
				if(passenger==null)return;
				if(eject){
					// Removing the entry keeps the sink tasks from moving this victim again.
					double[] held=swallowed.remove(passenger.getId());
					// Vor dem Auswurf auf die Ausgangshoehe zuruecksetzen.
					if(held!=null){
						releaseVoidGrip(passenger);
						passenger.setPos(passenger.getX(),held[0],passenger.getZ());
					}
					// This equals the tick of this pass plus 26.
					spatOut.put(passenger.getId(),now+34+pass*18+26);
					// Solo throws alternate between two opposite directions. In a group the seven
					// passes spread evenly at 2π/7.
					double outAng=solo?seedAng+pass*Math.PI:seedAng+pass*(Math.PI*2.0D/7.0D);
					double throwSpeed=solo?0.52D:0.78D;
					voidPush(level,passenger,Math.cos(outAng)*throwSpeed,solo?0.46D:0.58D,Math.sin(outAng)*throwSpeed);
				}
				voidHurt(level,attackerId,passenger,base*(solo?0.92F:0.45F));
				if(eject)passenger.addEffect(new MobEffectInstance(MobEffects.LEVITATION,solo?18:26,0,true,false));
				// Marks land on passes 0, 2, 4 and 6.
				if(pass%2==0)addVoidMark(level,passenger,1,attackerId,base*0.28F,markEnd);
				level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.55F,0.7F+pass*0.06F);
				PixelFx.send(level,VOID_DUST,ox,oy,oz,14,1.1D,0.6D,1.1D,0.05D);
				PixelFx.send(level,VOID_DUST_INVERT,passenger.getX(),passenger.getY()+passenger.getBbHeight()*0.6D,passenger.getZ(),18,0.3D,0.45D,0.3D,0.12D);
			});
		}
		// Quittungswelle: der Schaden steigt mit der Einsinktiefe.
		TestProcedure.schedule(level,now+150,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.BEACON_DEACTIVATE,SoundSource.PLAYERS,0.75F,0.6F);
			level.playSound(null,ox,oy,oz,SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.5F,1.7F);
			PixelFx.send(level,VOID_DUST_INVERT,ox,oy,oz,40,1.2D,0.9D,1.2D,0.18D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId)){
				double[] st=swallowed.get(victim.getId());
				float deep=st==null?0.0F:(float)st[1];
				// The multiplier runs from 1.25 unsunk to 1.70 fully sunk: base 8 at half depth
				// deals 8 × 1.475 = 11.8.
				voidHurt(level,attackerId,victim,base*(1.25F+0.45F*deep));
				addVoidMark(level,victim,2,attackerId,base*0.32F,markEnd);
			}
		});
		// Freilassen: alle im Kreis auf Ausgangshoehe setzen und nach aussen stossen.
		TestProcedure.schedule(level,now+172,()->{
			boolean any=false;
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId)){
				double[] st=swallowed.remove(victim.getId());
				if(st!=null)victim.setPos(victim.getX(),st[0],victim.getZ());
				releaseVoidGrip(victim);
				double ddx=victim.getX()-ox;
				double ddz=victim.getZ()-oz;
				double dist=Math.sqrt(ddx*ddx+ddz*ddz);
				// A victim at the centre has no outward direction, so the seed angle is used.
				if(dist<0.05D){
					ddx=Math.cos(seedAng);
					ddz=Math.sin(seedAng);
					dist=1.0D;
				}
				voidPush(level,victim,ddx/dist*0.82D,0.46D,ddz/dist*0.82D);
				PixelFx.send(level,VOID_DUST_INVERT,victim.getX(),victim.getY()+victim.getBbHeight()*0.4D,victim.getZ(),16,0.28D,0.4D,0.28D,0.1D);
				any=true;
			}
			// Uebrige Eingesunkene ausserhalb des Kreises auf ihre Ausgangshoehe zuruecksetzen.
			for(Integer id:swallowed.keySet()){
				double[] st=swallowed.get(id);
				if(st!=null){
					Entity found=level.getEntity(id);
					if(found instanceof LivingEntity body&&body.isAlive())body.setPos(body.getX(),st[0],body.getZ());
				}
			}
			swallowed.clear();
			if(any)level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.7F,0.55F);
		});
		TestProcedure.schedule(level,now+168,()->{
			if(attacker!=null&&attacker.isAlive()){
				attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,140,0,true,true));
			}
		});
	}

	// ===================== Kettenkollaps =====================
	private static void applyChainCollapseGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double oy0 = target.getY() + target.getBbHeight() * 0.5D;
		float base = Math.max(1.3F, weaponDamage * 0.8F);
		long markEnd = level.getGameTime() + 200L + 20L;
		// One set per cast, handed to chainLink for this chain.
		Set<Integer> burned=new HashSet<>();
		chainLink(level,attackerId,attacker,target.getId(),0,now+30,base,markEnd,target.getX(),oy0,target.getZ(),burned);
	}

	// ---- 虚空锁痕 ----

	/**
	 * 把虚空链传到节点 victimId：fireTick 之前分三拍预警，到 fireTick 时伤害该节点、加锁痕并寻找下一跳。
	 * 链深度达到 8 时不再继续。
	 */
	private static void chainLink(ServerLevel sl, int attackerId, LivingEntity attacker,
			int victimId, int link, int fireTick, float base, long markEnd,
			double ox0, double oy0, double oz0, Set<Integer> burned) {
		// Only depths 0 through 7 run; a call at depth 8 does nothing.
		if (sl == null || link >= 8) {
			return;
		}
		final int depth = link;
		final int who = victimId;
		// The floor of 6 keeps the three beats spread out even when fireTick is close, so the
		// earliest beat can fall before the current tick.
		final int span = Math.max(6, fireTick - TestProcedure.currentTick(sl) - 2);

		// 预警三拍：铃声逐拍升高，第一拍附加发光，每拍放出虚空尘。
		for (int beat = 0; beat < 3; beat++) {
			final int rank = beat;
			// Integer division: with span 38 the beats land 38, 26 and 13 ticks before fireTick.
			TestProcedure.schedule(sl, fireTick - span + span * beat / 3, () -> {
				LivingEntity armed = latticeNode(sl, who);
				if (armed == null) {
					return;
				}
				sl.playSound(null, armed.getX(), armed.getY(), armed.getZ(),
						SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
						0.30F + rank * 0.12F, 0.62F + rank * 0.20F + depth * 0.05F);
				if (rank == 0) {
					// Glowing lasts 20 ticks past the warning span, so the node still glows when
					// the link fires.
					armed.addEffect(new MobEffectInstance(MobEffects.GLOWING,
							Math.max(20, span + 20), 0, true, false));
				}
				PixelFx.send(sl, VOID_DUST, armed.getX(), armed.getY() + armed.getBbHeight() * 0.5,
						armed.getZ(), 5 + rank * 4, 0.6, 0.6, 0.6, 0.03);
			});
		}

		// 到达 fireTick：锁定并伤害节点。
		TestProcedure.schedule(sl, fireTick, () -> {
			LivingEntity node = latticeNode(sl, who);
			if (node == null) {
				// 节点已不存在：在上一节点的位置收尾起爆。
				chainDetonate(sl, attackerId, attacker, null, depth, base, markEnd, ox0, oy0, oz0, burned);
				return;
			}
			burned.add(who);
			double nx = node.getX();
			double ny = node.getY() + node.getBbHeight() * 0.5;
			double nz = node.getZ();
			// Damage grows 1.35 times per depth; with base 10, depth 0 deals 7.0 and depth 3 about
			// 17.2.
			float punch = base * 0.70F * (float) Math.pow(1.35D, depth);
			sl.playSound(null, nx, ny, nz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
					0.70F, Math.max(0.35F, 0.58F - depth * 0.045F));
			sl.playSound(null, nx, ny, nz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS,
					0.40F, 0.70F + depth * 0.07F);
			PixelFx.send(sl, ParticleTypes.PORTAL, nx, ny, nz, 30 + depth * 10,
					0.70D + depth * 0.10D, 0.80D, 0.70D + depth * 0.10D, 0.26D);
			PixelFx.send(sl, VOID_DUST_INVERT, nx, ny, nz, 18 + depth * 6, 0.6, 0.6, 0.6, 0.14D);
			voidGrip(node, 16, true, true);
			voidHurt(sl, attackerId, node, punch);
			addVoidMark(sl, node, 1, attackerId, base * 0.28F, markEnd);
			node.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 24 + depth * 4, 0, true, false));

			// 对节点周围的其他目标造成溅射伤害，半径随深度增大。
			double blastR = 1.4D + depth * 0.25D;
			for (LivingEntity near : voidVictims(sl, nx, ny, nz, blastR, 2.2D, attackerId)) {
				// The linked node already took the full hit, so it is left out of the splash.
				if (near.getId() == who) {
					continue;
				}
				voidHurt(sl, attackerId, near, punch * 0.30F);
			}

			// 在未被链命中过的目标中选最近者作为下一跳。
			LivingEntity next = null;
			double bestSqr = Double.MAX_VALUE;
			for (LivingEntity candidate : voidVictims(sl, nx, ny, nz, 7.0D, 3.2D, attackerId)) {
				if (burned.contains(candidate.getId())) {
					continue;
				}
				double ddx = candidate.getX() - nx;
				// Distance is measured to the candidate's body centre, matching ny.
				double ddy = candidate.getY() + candidate.getBbHeight() * 0.5 - ny;
				double ddz = candidate.getZ() - nz;
				double d2 = ddx * ddx + ddy * ddy + ddz * ddz;
				if (d2 < bestSqr) {
					bestSqr = d2;
					next = candidate;
				}
			}

			// 没有下一跳：浅层时定住节点并对它再跳一次，否则在节点处起爆。
			if (next == null) {
				if (depth < 2 && node.isAlive()) {
					// The hold ends 34 ticks from now and the re-hop fires 30 ticks from now, so
					// the node is still held for 4 ticks after the re-hop lands. Each re-hop
					// scales base by 0.87, and only depths 0 and 1 re-hop.
					applyMovementHold(node, sl.getGameTime() + 34L, false);
					chainLink(sl, attackerId, attacker, who, depth + 1,
							TestProcedure.currentTick(sl) + 30, base * 0.87F,
							markEnd, nx, ny, nz, burned);
					// The recursive call above only schedules the re-hop, so its callback has not
					// run yet. Removing the id here lets that callback add it again when it fires.
					burned.remove(who);
				} else {
					chainDetonate(sl, attackerId, attacker, node, depth, base, markEnd, nx, ny, nz, burned);
				}
				return;
			}

			// 把当前节点推向下一跳目标。
			LivingEntity heir = next;
			double ddx = heir.getX() - nx;
			double ddz = heir.getZ() - nz;
			double flat = Math.sqrt(ddx * ddx + ddz * ddz);
			if (flat > 0.25D) {
				// Speed rises 0.075 per block of flat distance and reaches its 0.52 cap at 4.8
				// blocks. The 0.25 guard keeps the division away from near-zero lengths.
				double speed = Math.min(0.52D, 0.16D + flat * 0.075D);
				// The grip applied to this node earlier in this callback is released before the
				// push.
				releaseVoidGrip(node);
				voidPush(sl, node, ddx / flat * speed, 0.18D, ddz / flat * speed);
			}
			sl.playSound(null, nx, ny, nz, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS,
					0.26F, 1.15F + depth * 0.07F);
			// 深层链（depth >= 3）给攻击者一段速度加成。
			if (depth >= 3 && attacker != null && attacker.isAlive()) {
				attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, true));
			}
			// 下一跳的延迟随深度缩短，至少 14 tick。
			int delay = Math.max(14, 40 - depth * 5);
			chainLink(sl, attackerId, attacker, heir.getId(), depth + 1,
					TestProcedure.currentTick(sl) + delay, base, markEnd, nx, ny, nz, burned);
		});
	}

	/**
	 * 链的终点起爆：范围伤害、锁痕与击退随链长升档；外圈未被链命中的目标受较轻伤害，攻击者获得缓降。
	 */
	private static void chainDetonate(ServerLevel sl, int attackerId, LivingEntity attacker, LivingEntity last,
			int links, float base, long markEnd, double ox0, double oy0, double oz0, Set<Integer> burned) {
		if (sl == null) {
			return;
		}
		double dx = last != null ? last.getX() : ox0;
		double dy = last != null ? last.getY() + last.getBbHeight() * 0.5 : oy0;
		double dz = last != null ? last.getZ() : oz0;
		// With links 3, chain is 4, blast is 3.6 times base, the inner radius is 3.2 and the outer
		// radius is 6.6.
		int chain = Math.max(1, links + 1);
		float blast = base * 0.90F * chain;
		double radius = 2.0D + 0.3D * chain;
		sl.playSound(null, dx, dy, dz, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS,
				1.0F, 0.5F);
		sl.playSound(null, dx, dy, dz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.60F, 1.45F);
		PixelFx.send(sl, ParticleTypes.PORTAL, dx, dy, dz, 70 + chain * 12, radius * 0.42D, 1.0D, radius * 0.42D, 0.42D);
		PixelFx.send(sl, VOID_DUST_INVERT, dx, dy, dz, 54, radius * 0.35D, 0.8D, radius * 0.35D, 0.24D);
		for (LivingEntity victim : voidVictims(sl, dx, dy, dz, radius, 3.0D, attackerId)) {
			voidHurt(sl, attackerId, victim, blast);
			addVoidMark(sl, victim, 2, attackerId, base * 0.34F, markEnd);
			double ddx = victim.getX() - dx;
			double ddz = victim.getZ() - dz;
			double flat = Math.sqrt(ddx * ddx + ddz * ddz);
			// 目标正好在中心时改为沿 x 方向击退。
			if (flat < 0.05D) {
				ddx = 1.0D;
				ddz = 0.0D;
				flat = 1.0D;
			}
			voidPush(sl, victim, ddx / flat * 0.74D, 0.4D, ddz / flat * 0.74D);
			victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, true, false));
		}
		if (burned != null) {
			float gleaning = base * 0.55F;
			// This wider query also returns inner-ring victims the chain never hit, so those take
			// both the blast and this lighter hit.
			for (LivingEntity bystander : voidVictims(sl, dx, dy, dz, radius + 3.4D, 3.4D, attackerId)) {
				if (burned.contains(bystander.getId())) {
					continue;
				}
				voidHurt(sl, attackerId, bystander, gleaning);
				addVoidMark(sl, bystander, 1, attackerId, base * 0.22F, markEnd);
				bystander.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, true, false));
			}
		}
		if (attacker != null && attacker.isAlive()) {
			attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 140, 0, true, true));
		}
	}

	/** 按 id 取仍存活的链节点；不存在或已死亡时返回 null。 */
	private static LivingEntity latticeNode(ServerLevel sl, int id) {
		if (sl == null || id < 0) {
			return null;
		}
		return sl.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/** 在保留部分原速度的基础上推动目标，并同步到客户端。 */
	private static void voidPush(ServerLevel sl, LivingEntity victim, double vx, double vy, double vz) {
		if (victim == null || !victim.isAlive()) {
			return;
		}
		Vec3 motion = victim.getDeltaMovement();
		// Horizontal motion keeps 55 percent of its old value, and downward motion is dropped
		// before the lift is added.
		victim.setDeltaMovement(motion.x * 0.55D + vx, Math.max(motion.y, 0.0D) + vy, motion.z * 0.55D + vz);
		victim.hasImpulse = true;
		victim.fallDistance = 0.0F;
		if (victim instanceof ServerPlayer sp) {
			// The server does not move a client-controlled player, so players get the motion
			// packet directly. Other entities are flagged with hurtMarked.
			sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
		} else {
			victim.hurtMarked = true;
		}
	}

	private static final double HAMMER_CLEARANCE = 11.0D;
	private static final double STORM_CLEARANCE = 10.0D;

	private static final long SHOCK_ZONE_TICKS = 200L; // 10s
	private static final double SHOCK_ZONE_RADIUS = 6.0D;
	private static final long SHOCK_ZONE_PERIOD = 20L;

	private static final DustParticleOptions CHAOS_DUST = new DustParticleOptions(
			new org.joml.Vector3f(1.0f, 0.28f, 0.78f), 1.3f);
	private static final DustParticleOptions CHAOS_DUST_SPARK = new DustParticleOptions(
			new org.joml.Vector3f(0.25f, 0.91f, 1.0f), 1.15f);
	// ================================================================
	//  五件混沌武器（kaleido / entropy / bigbang / feigenbaum / sandpile）
	//  所有 sfx 经 sfxPitch 夹紧音调。
	// ================================================================

	/** 延迟记账：到期时一次性结算累计伤害，归因于 attackerId。 */
	private record ChaosDiscord(float pending, long dueAt, int attackerId) {
	}

	private static final Map<Integer, ChaosDiscord> CHAOS_DISCORDS = new ConcurrentHashMap<>();

	/** 目标身上的熵层数及其过期时间。 */
	private record ChaosEntropy(int level, long expires) {
	}

	private static final Map<Integer, ChaosEntropy> CHAOS_ENTROPIES = new ConcurrentHashMap<>();
	private static final int CHAOS_ENTROPY_MAX = 6;

	private static final float SFX_NEAR = 1.25F;
	private static final double CHAIN_HOP_RADIUS = 8.0D;
	private static final double CHAIN_STRIKE_RADIUS = 10.0D;
	private static final int CHAIN_MAX_HOPS = 6;
	private static final int CHAIN_HOP_DELAY = 7;

	/** 按特效分发到对应混沌武器的玩法。 */
	private static void applyChaosGameplay(
			LivingEntity attacker, LivingEntity target,
			WeaponVisualEffectId fx, float weaponDamage) {
		if (fx == null || target == null) {
			return;
		}
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		// Negative weapon damage is treated as zero.
		float damage = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.CHAOS_KALEIDO_LOOP) {
			applyKaleidoGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.ENTROPY_SPHERE) {
			applyEntropySphereGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.BIG_BANG_SCAR) {
			applyBigBangGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.FEIGENBAUM_CASCADE) {
			applyFeigenbaumGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.SANDPILE_CRITICAL) {
			applySandpileGameplay(attacker, target, sl, damage);
		}
	}

	/** 对非玩家目标施加移动锁定，时长至少 10 tick。 */
	private static void chaosRoot(ServerLevel sl, LivingEntity victim, int untilTick) {
		if (sl == null || victim == null || !victim.isAlive()) {
			return;
		}
		// 玩家不进入移动锁定。
		if (victim instanceof Player) {
			return;
		}
		// untilTick is added to the current game time, so it acts as a length in ticks, not an
		// absolute tick.
		applyMovementHold(victim, sl.getGameTime() + Math.max(10, untilTick), false);
	}

	private static void chaosUnroot(LivingEntity victim) {
		if (victim == null) {
			return;
		}
		// AI is refreshed only when a hold was actually removed.
		if (MOVEMENT_HOLDS.remove(victim.getId()) != null) {
			refreshSignatureAi(victim); // 解除锁定后刷新 AI
		}
	}

	/** 把音调夹在 0.5~2.0 之间。 */
	private static float sfxPitch(float p) {
		return p < 0.5F ? 0.5F : (p > 2.0F ? 2.0F : p);
	}

	/** 播放一次音效；音量过小时跳过。 */
	private static void chaosSfx(ServerLevel sl, double x, double y, double z, SoundEvent se, float volume, float pitch) {
		if (sl == null || se == null || volume <= 0.02F) {
			return;
		}
		sl.playSound(null, x, y, z, se, SoundSource.PLAYERS, volume, sfxPitch(pitch));
	}

	/** 渐强：steps 次重复播放，音量按幂曲线升到 volPeak，音调线性过渡。 */
	private static void chaosSwell(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int steps, int every, float volPeak, float pitchFrom, float pitchTo) {
		if (sl == null || se == null || steps <= 0) {
			return;
		}
		for (int k = 0; k < steps; k++) {
			// u runs from 1/steps up to 1, so the last step reaches volPeak. With 4 steps, volume
			// is about 0.05, 0.22, 0.53 and 1.0 of the peak, and steps at or below 0.02 are
			// skipped by chaosSfx.
			float u = (float) (k + 1) / steps;
			float vol = volPeak * (float) Math.pow(u, 2.2D);
			float pit = pitchFrom + (pitchTo - pitchFrom) * u;
			TestProcedure.schedule(sl, now + from + k * every, () -> chaosSfx(sl, x, y, z, se, vol, pit));
		}
	}

	/** 渐弱：steps 次重复播放，音量从 volStart 按幂曲线衰减，音调线性过渡。 */
	private static void chaosFade(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int steps, int every, float volStart, float pitchFrom, float pitchTo) {
		if (sl == null || se == null || steps <= 0) {
			return;
		}
		for (int k = 0; k < steps; k++) {
			// u runs from 0 up to (steps-1)/steps. The first step plays at full volStart, and
			// volume never reaches zero nor pitch pitchTo.
			float u = (float) k / steps;
			float vol = volStart * (float) Math.pow(1.0D - u, 1.7D);
			float pit = pitchFrom + (pitchTo - pitchFrom) * u;
			TestProcedure.schedule(sl, now + from + k * every, () -> chaosSfx(sl, x, y, z, se, vol, pit));
		}
	}

	/** 滚奏：count 次播放，间隔从 gap0 起每次乘以 ratio（不低于 0.6 tick），音量与音调线性过渡。 */
	private static void chaosRoll(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int count, float gap0, float ratio, float volA, float volB, float pitchA, float pitchB) {
		if (sl == null || se == null || count <= 0) {
			return;
		}
		float gap = gap0;
		float acc = 0.0F;
		for (int k = 0; k < count; k++) {
			// A single hit uses u = 1 to avoid dividing by zero.
			float u = count == 1 ? 1.0F : (float) k / (count - 1);
			float vol = volA + (volB - volA) * u;
			float pit = pitchA + (pitchB - pitchA) * u;
			TestProcedure.schedule(sl, now + from + Math.round(acc), () -> chaosSfx(sl, x, y, z, se, vol, pit));
			acc += gap;
			// Offsets are rounded, so late hits can share a tick. With gap0 4 and ratio 0.5, six
			// hits land at 0, 4, 6, 7, 8 and 8.
			gap = Math.max(0.6F, gap * ratio);
		}
	}

	private static void chaosHit(
			ServerLevel sl, double x, double y, double z,
			SoundEvent low, float volLow, float pitchLow,
			SoundEvent high, float volHigh, float pitchHigh) {
		chaosSfx(sl, x, y, z, low, volLow, pitchLow);
		chaosSfx(sl, x, y, z, high, volHigh, pitchHigh);
	}

	private static void chaosBeatMark(ServerLevel sl, LivingEntity victim, float pitch, float force) {
		chaosBeatMark(sl, victim, pitch, force, 0);
	}

	/** 命中节拍音效：按 voice 选出低音、主体与高音三层，并放出火花尘。 */
	private static void chaosBeatMark(ServerLevel sl, LivingEntity victim, float pitch, float force, int voice) {
		if (sl == null || victim == null) {
			return;
		}
		double bx = victim.getX();
		double by = victim.getY() + victim.getBbHeight() * 0.62;
		double bz = victim.getZ();
		float hi = Math.min(2.0F, pitch * 1.45F);
		// floorMod keeps negative voices within 0 to 7. The edge layer below cycles through only
		// four choices.
		SoundEvent body = switch (Math.floorMod(voice, 8)) {
			case 1 -> SoundEvents.PLAYER_ATTACK_SWEEP;
			case 2 -> SoundEvents.CHEST_LOCKED;
			case 3 -> SoundEvents.AMETHYST_BLOCK_BREAK;
			case 4 -> SoundEvents.CHAIN_PLACE;
			case 5 -> SoundEvents.ANVIL_LAND;
			case 6 -> SoundEvents.WARDEN_SONIC_CHARGE;
			case 7 -> SoundEvents.SLIME_BLOCK_BREAK;
			default -> SoundEvents.AMETHYST_BLOCK_CHIME;
		};
		SoundEvent deep = switch (Math.floorMod(voice, 8)) {
			case 1 -> SoundEvents.WARDEN_ATTACK_IMPACT;
			case 2 -> SoundEvents.IRON_GOLEM_DAMAGE;
			case 3 -> SoundEvents.NETHERITE_BLOCK_BREAK;
			case 4 -> SoundEvents.WARDEN_SONIC_CHARGE;
			case 5 -> SoundEvents.ANVIL_LAND;
			case 6 -> SoundEvents.WARDEN_SONIC_BOOM;
			case 7 -> SoundEvents.GENERIC_EXPLODE.value();
			default -> SoundEvents.NOTE_BLOCK_BASEDRUM.value();
		};
		chaosSfx(sl, bx, by, bz, deep, 1.95F * force, pitch * 0.62F);
		chaosSfx(sl, bx, by, bz, body, 1.25F * force, pitch);
		SoundEvent edge = switch (Math.floorMod(voice, 4)) {
			case 1 -> SoundEvents.GLASS_BREAK;
			case 2 -> SoundEvents.NOTE_BLOCK_HAT.value();
			case 3 -> SoundEvents.ARROW_HIT;
			default -> SoundEvents.GLASS_BREAK;
		};
		chaosSfx(sl, bx, by, bz, edge, 0.95F * force, hi);
		// At least 6 particles; a force of 0.5 gives 8.
		PixelFx.send(sl, CHAOS_DUST_SPARK, bx, by, bz, Math.max(6, Math.round(16.0F * force)), 0.30D, 0.34D, 0.30D, 0.12D);
	}

	/** 用捕获的武器造成伤害，命中时放出混沌尘。 */
	private static boolean chaosHurt(ServerLevel sl, int attackerId, LivingEntity victim, float amount) {
		boolean hit = hurtWithCapturedWeapon(sl, attackerId, victim, amount);
		if (hit && sl != null && victim != null) {
			PixelFx.send(sl, CHAOS_DUST, victim.getX(), victim.getY() + victim.getBbHeight() * 0.60, victim.getZ(),
					4 + (int) Math.min(8.0F, amount * 0.7F), 0.26D, 0.34D, 0.26D, 0.04D);
		}
		return hit;
	}

	/**
	 * 挂延迟伤害：已有未到期的记账时累加伤害并沿用原到期时间，否则至少延迟 10 tick；记账期间目标发光。
	 */
	private static void addDiscord(ServerLevel sl, LivingEntity victim, float amount, int attackerId, int delayTicks) {
		if (sl == null || victim == null || !victim.isAlive() || amount <= 0.0F) {
			return;
		}
		int id = victim.getId();
		long now = sl.getGameTime();
		ChaosDiscord previous = CHAOS_DISCORDS.get(id);
		float total = amount;
		long due = now + Math.max(10, delayTicks);
		// Only a record that has not yet fallen due is merged. The attacker id is replaced by the
		// latest caller, so the whole pending sum is credited to them.
		if (previous != null && previous.dueAt() > now) {
			total += previous.pending();
			due = previous.dueAt(); // 连中不重置窗口
		}
		CHAOS_DISCORDS.put(id, new ChaosDiscord(total, due, attackerId));
		victim.addEffect(new MobEffectInstance(MobEffects.GLOWING,
				(int) Math.max(20L, due - now), 0, true, false));
	}

	/** 延迟伤害：未到期时按剩余时间加快闪烁尘粒，到期后一次性结算整笔伤害。 */
	private static void tickChaosDiscord(LivingEntity target) {
		if (target == null) {
			return;
		}
		ChaosDiscord d = CHAOS_DISCORDS.get(target.getId());
		if (d == null) {
			return;
		}
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		long now = sl.getGameTime();
		// A dead target's pending damage is dropped and never dealt.
		if (!target.isAlive()) {
			CHAOS_DISCORDS.remove(target.getId());
			return;
		}
		long left = d.dueAt() - now;
		if (left > 0L) {
			// Sparks come every 10 ticks, then every 5 under 40 ticks left, then every 2 under 20.
			// Testing game time modulo the period keeps them on fixed ticks.
			long period = left < 20L ? 2L : (left < 40L ? 5L : 10L);
			if (now % period == 0L) {
				PixelFx.send(sl, CHAOS_DUST, target.getX(), target.getY() + target.getBbHeight() * 1.05, target.getZ(),
						2, 0.18D, 0.05D, 0.18D, 0.0D);
			}
			return;
		}
		// The record is removed before the damage is dealt, so it settles only once.
		CHAOS_DISCORDS.remove(target.getId());
		float amount = d.pending();
		if (amount <= 0.0F) {
			return;
		}
		sl.playSound(null, target.getX(), target.getY(), target.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.70F, 0.55F);
		sl.playSound(null, target.getX(), target.getY(), target.getZ(),
				SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 1.70F);
		PixelFx.send(sl, CHAOS_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 26,
				0.35D, 0.45D, 0.35D, 0.16D);
		PixelFx.send(sl, CHAOS_DUST_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 18,
				0.30D, 0.40D, 0.30D, 0.12D);
		chaosHurt(sl, d.attackerId(), target, amount);
	}

    // Entropy: per-victim disorder stacks (up to 6). Higher stacks add weakness, then slowness and nausea,
    // then mining fatigue and blindness; stacks expire once the hold window passes without refresh.
    private static void addEntropy(ServerLevel sl, LivingEntity victim, int steps, int holdTicks) {
        // Null, dead or non-positive input leaves the table untouched.
        if (sl == null || victim == null || !victim.isAlive() || steps <= 0) return;
        int id = victim.getId();
        long now = sl.getGameTime();
        ChaosEntropy previous = CHAOS_ENTROPIES.get(id);
        int level = steps;
        // Stacks merge only while the old entry is unexpired; otherwise the count restarts at
        // steps. Only the merge is capped at 6, so a fresh entry takes steps as given. For
        // example, 5 live stacks plus 2 gives 6, while 5 expired stacks plus 2 gives 2.
        if (previous != null && previous.expires() > now) level = Math.min(6, previous.level() + steps);
        // Every call refreshes the expiry from now, and the window is never shorter than 20 ticks.
        CHAOS_ENTROPIES.put(id, new ChaosEntropy(level, now + Math.max(20, holdTicks)));
        // Effects are reapplied with fixed durations on every call, so a victim keeps them only
        // while entropy keeps being added.
        if (level >= 2) victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 90, 0, true, false));
        if (level >= 4) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 90, 1, true, false));
            victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 70, 0, true, false));
        }
        if (level >= 6) {
            victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 110, 1, true, false));
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, true, false));
        }
    }

    private static int entropyOf(ServerLevel sl, LivingEntity victim) {
        if (sl == null || victim == null) return 0;
        ChaosEntropy e = CHAOS_ENTROPIES.get(victim.getId());
        // Expiry is checked here because stale entries stay in the map until the next sweep.
        return (e != null && e.expires() > sl.getGameTime()) ? e.level() : 0;
    }

    // Every 100 ticks, drops expired entropy stacks and long-overdue discord entries.
    private static void sweepChaosTables(Level level) {
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        // Runs only on game times divisible by 100, so entries can outlive their expiry by up to
        // 99 ticks.
        if (now % 100L != 0L) return;
        CHAOS_ENTROPIES.entrySet().removeIf(e -> e.getValue().expires() <= now);
        // Discord entries are kept until 200 ticks past their dueAt.
        CHAOS_DISCORDS.entrySet().removeIf(e -> e.getValue().dueAt() + 200L <= now);
    }

    // Kaleido: roots the target and nearby victims, then lands six timed shard hits, each leaving a delayed discord.
    private static void applyKaleidoGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float base) {
        // An absent attacker is passed on as id -1.
        int atk = attacker == null ? -1 : attacker.getId();
        int t0 = TestProcedure.currentTick(sl);
        // The centre is fixed at cast time; later victim queries do not follow the target.
        double cx = target.getX();
        double cy = target.getY() + target.getBbHeight() * 0.5;
        double cz = target.getZ();
        int hold = 148;
        int expose = hold - 2;
        int[] hitAt = {30, 48, 66, 84, 102, 120};
        float fanDamage = Math.max(1.4f, base * 0.84f);
        int vicId = target.getId();
        // Decided once at cast, this picks focus or spread mode and the damage multipliers for all
        // six shards.
        boolean single = voidVictims(sl, cx, cy, cz, 5.5, 3.0, atk).size() < 2;

        chaosSwell(sl, t0, cx, cy + 3.4, cz, SoundEvents.BEACON_ACTIVATE, 0, 8, 3, 2.35f, 0.58f, 1.06f);
        chaosRoll(sl, t0, cx, cy + 2.0, cz, SoundEvents.AMETHYST_BLOCK_PLACE, 2, 11, 3.2f, 0.86f, 0.7f, 1.75f, 0.62f, 1.6f);
        TestProcedure.schedule(sl, t0 + 28,
                () -> chaosHit(sl, cx, cy + 3.0, cz, SoundEvents.WARDEN_SONIC_CHARGE, 2.45f, 0.55f,
                        SoundEvents.BEACON_POWER_SELECT, 1.7f, 1.62f));
        for (int i = 0; i < hitAt.length; i++) {
            final int n = i;
            // The wind burst leads each shard by 5 ticks.
            TestProcedure.schedule(sl, t0 + hitAt[i] - 5, () ->
                    chaosSfx(sl, cx, cy + 6.2, cz, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.55f + n * 0.1f, 1.7f - n * 0.12f));
            TestProcedure.schedule(sl, t0 + hitAt[i], () -> {
                chaosSfx(sl, cx, cy, cz, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.2f + n * 0.14f, 0.86f - n * 0.06f);
                chaosSfx(sl, cx, cy, cz, SoundEvents.GENERIC_EXPLODE.value(), 1.85f + n * 0.12f, 1.1f - n * 0.07f);
                chaosSfx(sl, cx, cy + 0.8, cz, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.3f, 1.2f + n * 0.13f);
            });
        }
        chaosFade(sl, t0, cx, cy + 3.4, cz, SoundEvents.BEACON_DEACTIVATE, 128, 7, 3, 2.3f, 1.14f, 0.52f);
        TestProcedure.schedule(sl, t0 + expose, () ->
                chaosSfx(sl, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.45f, 0.54f));

        chaosRoot(sl, target, hold);
        for (LivingEntity near : voidVictims(sl, cx, cy, cz, 5.5, 3.0, atk)) chaosRoot(sl, near, hold);

        // A ring of sparks forms around the target while the anchor sets in.
        for (int i = 0; i < 6; i++) {
            final int n = i;
            // Spark points appear every 4 ticks, at 60-degree steps on a radius of 1.9.
            TestProcedure.schedule(sl, t0 + n * 4, () -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_PLACE, SoundSource.PLAYERS,
                        0.3f + 0.05f * n, 0.8f + 0.14f * n);
                double ring = n / 6.0 * Math.PI * 2.0;
                PixelFx.send(sl, CHAOS_DUST_SPARK, cx + Math.cos(ring) * 1.9, cy,
                        cz + Math.sin(ring) * 1.9, 5, 0.1, 0.25, 0.1, 0.02);
            });
        }
        TestProcedure.schedule(sl, t0 + 26, () ->
                sl.playSound(null, cx, cy, cz, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.85f, 1.55f));

        // Six shards land 18 ticks apart; with several victims in range they are spread across them,
        // otherwise they focus the original target.
        for (int i = 0; i < hitAt.length; i++) {
            final int n = i;
            TestProcedure.schedule(sl, t0 + hitAt[i], () -> {
                // The pool is re-queried at each shard, so victims entering or leaving the area
                // during the hold count.
                List<LivingEntity> pool = voidVictims(sl, cx, cy, cz, 5.5, 3.0, atk);
                LivingEntity victim;
                if (single || pool.isEmpty()) {
                    Entity sampled = sl.getEntity(vicId);
                    // If the original target is gone, the shard falls back to the first victim in
                    // range.
                    victim = (sampled instanceof LivingEntity le && le.isAlive()) ? le
                            : (pool.isEmpty() ? null : pool.get(0));
                } else {
                    // Shards go round-robin over the current pool.
                    victim = pool.get(n % pool.size());
                }
                if (victim == null) return;
                // The root covers what is left of the hold. For example, 148 - 30 gives 118, and
                // the last shard gets 148 - 120 = 28.
                int room = Math.max(10, hold - hitAt[n]);
                chaosRoot(sl, victim, room);
                // With base 10, fanDamage is 8.4, so a focused shard deals about 4.87 and a spread
                // shard about 2.86.
                float hitDmg = fanDamage * (single ? 0.58f : 0.34f);
                chaosHurt(sl, atk, victim, hitDmg);
                chaosBeatMark(sl, victim, 0.74f + n * 0.12f, 0.8f + n * 0.04f, n);
                // This equals 164 - hitAt, giving 134 for the first shard and 44 for the last. The
                // floor of 14 does not bind for these hit times.
                int nudgeAt = Math.max(14, 150 - hitAt[n] + 14);
                addDiscord(sl, victim, hitDmg * (single ? 0.95f : 0.7f), atk, nudgeAt);
                victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, true, false));
                sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.42f, 0.7f + n * 0.13f);
                sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.GLASS_BREAK,
                        SoundSource.PLAYERS, 0.22f, 1.6f + n * 0.06f);
                PixelFx.send(sl, CHAOS_DUST, victim.getX(), victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(),
                        14, 0.22, 0.3, 0.22, 0.08);
            });
        }

        // This fires at t0 + 126, ahead of the final burst at t0 + 142.
        TestProcedure.schedule(sl, t0 + expose - 20, () -> {
            sl.playSound(null, cx, cy, cz, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9f, 0.95f);
            PixelFx.send(sl, CHAOS_DUST_SPARK, cx, cy, cz, 40, 1.1, 0.7, 1.1, 0.22);
            for (LivingEntity near : voidVictims(sl, cx, cy, cz, 5.5, 3.0, atk)) {
                near.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, true, false));
            }
        });

        TestProcedure.schedule(sl, t0 + expose - 4, () -> {
            sl.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 0.7f);
            PixelFx.send(sl, CHAOS_DUST, cx, cy, cz, 46, 1.3, 0.8, 1.3, 0.26);
            if (attacker != null && attacker.isAlive()) {
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 1, true, true));
                attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, true, true));
            }
        });
    }

    // Entropy Sphere: roots everything in the field, then pulses that deal damage and stack entropy;
    // at the end the stored entropy is cashed in as a final burst and cleared.
    private static void applyEntropySphereGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float base) {
        int atk = attacker == null ? -1 : attacker.getId();
        int t0 = TestProcedure.currentTick(sl);
        double cx = target.getX();
        double cy = target.getY() + target.getBbHeight() * 0.5;
        double cz = target.getZ();
        int hold = 166;
        float pulseDamage = Math.max(1.3f, base * 0.78f);
        // A lone victim shrinks the field radius from 4.6 to 2.8.
        boolean single = voidVictims(sl, cx, cy, cz, 4.6, 3.0, atk).size() <= 1;
        double field = single ? 2.8 : 4.6;

        chaosSwell(sl, t0, cx, cy, cz, SoundEvents.CONDUIT_ACTIVATE, 0, 8, 3, 2.4f, 1.34f, 0.78f);
        chaosRoll(sl, t0, cx, cy, cz, SoundEvents.SCULK_CLICKING, 20, 32, 5.4f, 0.955f, 0.85f, 2.05f, 0.52f, 1.88f);
        int[] bites = {22, 38, 54, 70, 86, 102, 118, 134};
        for (int i = 0; i < bites.length; i++) {
            final int n = i;
            // t runs from 0 to 1 across the eight bites.
            final float t = (float) n / (bites.length - 1);
            TestProcedure.schedule(sl, t0 + bites[i],
                    () -> chaosHit(sl, cx, cy, cz, SoundEvents.NETHERITE_BLOCK_BREAK, 1.9f + 0.45f * t,
                            0.92f - 0.36f * t, SoundEvents.NOTE_BLOCK_BIT.value(), 1.15f + 0.3f * t, 0.9f + 1.0f * t));
        }
        chaosFade(sl, t0, cx, cy, cz, SoundEvents.CONDUIT_DEACTIVATE, 150, 6, 3, 2.25f, 0.98f, 0.5f);

        chaosRoot(sl, target, hold);
        for (LivingEntity near : voidVictims(sl, cx, cy, cz, field, 3.0, atk)) chaosRoot(sl, near, hold);

        // Three rings of sparks outline the sphere's field.
        for (int s = 0; s < 3; s++) {
            final int n = s;
            TestProcedure.schedule(sl, t0 + 2 + n * 6, () -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.34f,
                        0.52f + n * 0.22f);
                for (int k = 0; k < 12; k++) {
                    double t = k / 12.0 * Math.PI * 2.0;
                    double px = Math.cos(t) * field * 0.92, pz = Math.sin(t) * field * 0.92;
                    // Ring 0 lies in the X–Y plane, ring 1 in the Y–Z plane and ring 2 is
                    // horizontal.
                    PixelFx.send(sl, CHAOS_DUST_SPARK, cx + (n == 1 ? 0 : px), cy + (n == 0 ? pz : (n == 1 ? px : 0)),
                            cz + (n == 2 ? pz : (n == 1 ? pz : 0)), 1, 0.03, 0.03, 0.03, 0.0);
                }
            });
        }

        // Each pulse stacks entropy and deals damage that grows with the victim's current stack.
        for (int p = 0; p < 8; p++) {
            final int n = p;
            // Pulses land at ticks 22 to 134, matching the bites.
            TestProcedure.schedule(sl, t0 + 22 + n * 16, () -> {
                List<LivingEntity> ring = voidVictims(sl, cx, cy, cz, field, 3.0, atk);
                for (LivingEntity near : ring) {
                    chaosRoot(sl, near, Math.max(10, hold - (22 + n * 16)));
                    // A 70-tick window outlasts the 16-tick gap between pulses, so stacks keep
                    // merging. A lone victim gains 2 stacks per pulse and reaches the cap by the
                    // third pulse.
                    addEntropy(sl, near, single ? 2 : 1, 70);
                    int level = entropyOf(sl, near);
                    // With base 10, pulseDamage is 7.8. A pulse then deals about 3.32 at one stack
                    // and about 8.24 at six stacks.
                    float push = pulseDamage * 0.30f * (1.0f + level * 0.42f);
                    chaosHurt(sl, atk, near, push);
                    chaosBeatMark(sl, near, 0.56f + n * 0.08f + level * 0.05f, 0.52f + level * 0.09f, n);
                }
                sl.playSound(null, cx, cy, cz, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                        0.26f, 0.42f + n * 0.07f);
                PixelFx.send(sl, CHAOS_DUST, cx, cy, cz, 10 + n * 2, field * 0.4, 0.9, field * 0.4, 0.06);
            });
        }

        // Two mid-hold surges add an extra entropy stack to everything in the field.
        for (int w = 0; w < 2; w++) {
            final int n = w;
            // Surges land at ticks 60 and 110.
            TestProcedure.schedule(sl, t0 + 60 + n * 50, () -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.55f, 0.62f + n * 0.2f);
                PixelFx.send(sl, CHAOS_DUST_SPARK, cx, cy, cz, 30, field * 0.5, 1.0, field * 0.5, 0.18);
                for (LivingEntity near : voidVictims(sl, cx, cy, cz, field, 3.0, atk)) addEntropy(sl, near, 1, 80);
            });
        }

        // The sphere collapses: every marked entity is hurt by its accumulated entropy, which is then cleared.
        TestProcedure.schedule(sl, t0 + 150, () -> {
            sl.playSound(null, cx, cy, cz, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.95f, 0.62f);
            sl.playSound(null, cx, cy, cz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.55f, 1.35f);
            PixelFx.send(sl, CHAOS_DUST, cx, cy, cz, 60, field * 0.45, 1.1, field * 0.45, 0.34);
            PixelFx.send(sl, CHAOS_DUST_SPARK, cx, cy, cz, 40, field * 0.35, 0.9, field * 0.35, 0.26);
            // The radius is widened by 15% so that victims drifting to the field's edge are still
            // collected.
            for (LivingEntity near : voidVictims(sl, cx, cy, cz, field * 1.15, 3.0, atk)) {
                int stored = entropyOf(sl, near);
                if (stored <= 0) continue;
                // With base 10 and 6 stored stacks, the burst is about 15.9.
                float burst = pulseDamage * 0.34f * stored;
                chaosHurt(sl, atk, near, burst);
                // The entry is cleared so the stacks cannot be cashed in twice. The last pulse's
                // 70-tick window keeps the entry live at tick 150.
                CHAOS_ENTROPIES.remove(near.getId());
            }
            if (attacker != null && attacker.isAlive()) attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 140, 1, true, true));
        });
    }

    // Feigenbaum: six period-doubling waves, each firing twice as many weaker shots as the last,
    // followed by three bell hits on the target.
    private static void applyFeigenbaumGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float base) {
        int atk = attacker == null ? -1 : attacker.getId();
        int t0 = TestProcedure.currentTick(sl);
        double cx = target.getX();
        double cy = target.getY() + target.getBbHeight() * 0.5;
        double cz = target.getZ();
        int hold = 164;
        float strike = Math.max(1.5f, base * 0.88f);
        int[] splits = {24, 48, 70, 88, 102, 112};

        chaosSwell(sl, t0, cx, cy, cz, SoundEvents.BEACON_AMBIENT, 0, 7, 3, 2.25f, 0.52f, 0.74f);
        for (int s = 0; s < splits.length; s++) {
            final int n = s;
            int shots = 1 << n;                               // 1,2,4,...,32 per tier
            // For example, tier 0 gets 9, tier 2 gets 1.725 and tier 3 about 0.73. Tiers 4 and 5
            // are floored at 0.65.
            float spread = Math.max(0.65f, (9.0f - 1.05f * n) / Math.max(1, shots));
            TestProcedure.schedule(sl, t0 + splits[n],
                    () -> chaosHit(sl, cx, cy, cz, SoundEvents.NETHERITE_BLOCK_BREAK, 2.15f, 0.88f - 0.052f * n,
                            SoundEvents.NOTE_BLOCK_BIT.value(), 1.25f, 0.7f + 0.19f * n));
            // One amethyst roll per tier, its hits spaced by the tier's gap.
            chaosRoll(sl, t0, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_HIT, splits[n] + 1,
                    shots, spread, 1.0f, 1.45f, 1.05f, 0.76f + 0.2f * n, 1.02f + 0.19f * n);
        }
        for (int k = 0; k < 3; k++) {
            TestProcedure.schedule(sl, t0 + 132 + k * 8,
                    () -> chaosHit(sl, cx, cy, cz, SoundEvents.NOTE_BLOCK_BELL.value(), 2.3f, 0.94f,
                            SoundEvents.AMETHYST_BLOCK_CHIME, 1.35f, 1.56f));
        }
        chaosFade(sl, t0, cx, cy, cz, SoundEvents.BEACON_DEACTIVATE, 156, 5, 3, 2.1f, 1.02f, 0.5f);

        chaosRoot(sl, target, hold);
        for (LivingEntity near : voidVictims(sl, cx, cy, cz, 5.0, 3.0, atk)) chaosRoot(sl, near, hold);

        for (int n = 0; n < splits.length; n++) {
            final int bifs = n;
            TestProcedure.schedule(sl, t0 + splits[n], () -> {
                List<LivingEntity> ring = voidVictims(sl, cx, cy, cz, 5.0, 3.0, atk);
                // If no one is in range, the wave falls back to the original target while it
                // lives.
                if (ring.isEmpty() && target.isAlive()) ring = List.of(target);
                if (ring.isEmpty()) return;
                int shots = 1 << bifs;
                // Shot count doubles while per-shot damage falls by 2^0.62, so tier damage grows
                // by 2^0.38 per tier. Tier 5 fires 32 shots of about strike / 8.57, roughly 3.7 ×
                // strike in total.
                float each = strike / (float) Math.pow(2.0, bifs * 0.62);   // per-shot hit dims by tier
                for (int k = 0; k < shots; k++) {
                    // Tiers 0 and 1 send every shot at the first entity in the ring.
                    LivingEntity near = (bifs < 2) ? ring.get(0)            // single-target tiers: focus first
                            : ring.get(k % ring.size());
                    // A victim can die to earlier shots in the same wave.
                    if (near == null || !near.isAlive()) continue;
                    chaosHurt(sl, atk, near, each);
                    // The root covers what is left of the hold from this wave's tick.
                    chaosRoot(sl, near, Math.max(10, hold - splits[bifs]));
                }
                LivingEntity anchorEnt = ring.get(0);
                chaosBeatMark(sl, anchorEnt, Math.min(2.0f, 0.62f + bifs * 0.17f), 0.95f - bifs * 0.06f, bifs);
                // Only the last two waves, at ticks 102 and 112, add nausea.
                if (bifs >= 4) for (LivingEntity near : ring)
                    near.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 70, 0, true, false));
            });
        }

        // Closing hits: three bell strikes on the original target, 8 ticks apart.
        for (int hit = 0; hit < 3; hit++) {
            final int shard = hit;
            // Strikes land at ticks 132, 140 and 148, all inside the 164-tick hold.
            TestProcedure.schedule(sl, t0 + 132 + shard * 8, () -> {
                if (!target.isAlive()) return;
                chaosHurt(sl, atk, target, strike * 0.46f);
                chaosBeatMark(sl, target, 0.88f, 0.85f, 3);
            });
        }

        TestProcedure.schedule(sl, t0 + 160, () -> {
            if (attacker != null && attacker.isAlive()) attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 1, true, false));
        });
    }

    /*
     * Sandpile: the target and anything nearby are rooted under a growing pile,
     * the target is hit by three slips of rising strength, then a landslide hurts,
     * knocks back and weakens everything caught, and the attacker gains strength.
     */
    private static void applySandpileGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
        // -1 stands in for no attacker, so no entity id is excluded.
        int attackerId = attacker == null ? -1 : attacker.getId();
        int now = TestProcedure.currentTick(sl);
        double ox = target.getX();
        double oy = target.getY() + target.getBbHeight() * 0.5D;
        double oz = target.getZ();
        // Floor of 1.8 for weak weapons. Weapon damage 10 gives 9.5.
        float base = Math.max(1.8F, weaponDamage * 0.95F);

        // Sand slither over the whole effect.
        chaosRoll(sl, now, ox, oy, oz, SoundEvents.SAND_PLACE,
                0, 20, 1.5F, 1.045F, 1.15F, 1.85F, 1.45F, 0.72F);
        // Swelling sculk bloom as the pile builds.
        chaosSwell(sl, now, ox, oy, oz, SoundEvents.SCULK_CATALYST_BLOOM,
                4, 6, 4, 1.95F, 0.72F, 0.54F);

        // Four gravel slides, the last one longest and loudest, each closed by a heavy hit.
        int[] sfxPile = {52, 92, 126, 150};
        for (int k = 0; k < sfxPile.length; k++) {
            // Copies of k and its derived flag for the delayed lambda, which cannot capture the
            // loop variable.
            final int slide = k;
            final boolean last = k == sfxPile.length - 1;
            chaosRoll(sl, now, ox, oy, oz, SoundEvents.GRAVEL_BREAK,
                    sfxPile[k], last ? 14 : 6, 2.4F, 0.80F, 1.25F,
                    last ? 2.40F : 1.80F, 1.10F - 0.14F * k, 0.62F - 0.04F * k);
            // Each hit lands 5 ticks after its slide starts, or 8 after the last, at ticks 57, 97,
            // 131 and 158.
            TestProcedure.schedule(sl, now + sfxPile[k] + (last ? 8 : 5), () -> chaosHit(sl, ox, oy, oz,
                    last ? SoundEvents.WARDEN_SONIC_BOOM : SoundEvents.IRON_GOLEM_DAMAGE,
                    last ? 2.90F : 1.95F, last ? 0.50F : 0.80F - 0.07F * slide,
                    SoundEvents.DEEPSLATE_BREAK, 1.30F, 1.30F + 0.16F * slide));
        }

        // Final settle of the sand, closed by a deepslate thud.
        chaosFade(sl, now, ox, oy, oz, SoundEvents.SAND_FALL, 170, 8, 3, 2.0F, 0.92F, 0.50F);
        // This thud lands on tick 196, when the roots run out.
        TestProcedure.schedule(sl, now + 196, () -> chaosSfx(sl, ox, oy, oz,
                SoundEvents.DEEPSLATE_BREAK, 1.2F, 0.50F));

        // Buried in sand: the target and everyone nearby are rooted, then three slips
        // hurt and slow the target and keep the crowd rooted.
        chaosRoot(sl, target, 196);
        // The crowd is gathered once here. Later arrivals are only rooted by the slips.
        for (LivingEntity caught : voidVictims(sl, ox, oy, oz, 4.2D, 3.0D, attackerId)) {
            chaosRoot(sl, caught, 196);
        }
        final int[] slips = {52, 92, 126};
        for (int k = 0; k < slips.length; k++) {
            final int slip = k;
            TestProcedure.schedule(sl, now + slips[k], () -> {
                if (!target.isAlive()) {
                    return;
                }
                // The three slips deal 9%, 11.5% and 14% of base, e.g. 0.86, 1.09 and 1.33 for
                // base 9.5.
                chaosHurt(sl, attackerId, target, base * (0.09F + slip * 0.025F));
                chaosBeatMark(sl, target, 0.95F - slip * 0.12F, 0.34F + slip * 0.07F, 7);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 44, slip, true, false));
                for (LivingEntity victim : voidVictims(sl, ox, oy, oz, 4.2D, 3.0D, attackerId)) {
                    // Shortens each re-root so it still ends at tick 196 with the first root:
                    // slips at 52, 92 and 126 give 144, 104 and 70 ticks, never under 10.
                    chaosRoot(sl, victim, Math.max(10, 196 - slips[slip]));
                }
            });
        }

        // Landslide: everything caught nearby is knocked back and flattened.
        TestProcedure.schedule(sl, now + 150, () -> {
            List<LivingEntity> victims = voidVictims(sl, ox, oy, oz, 6.0D, 3.4D, attackerId);
            // If the area yields nobody, the target alone still takes the landslide, provided it
            // is alive.
            if (victims.isEmpty() && target.isAlive()) {
                victims = List.of(target);
            }
            for (LivingEntity victim : victims) {
                double ddx = victim.getX() - ox;
                double ddz = victim.getZ() - oz;
                double dist = Math.sqrt(ddx * ddx + ddz * ddz);
                // Full strength at the centre, half at 3.25 blocks, and the 0.42 floor from about
                // 3.77 blocks out.
                float falloff = (float) Math.max(0.42D, 1.0D - dist / 6.5D);
                chaosHurt(sl, attackerId, victim, base * 4.5F * falloff);
                chaosBeatMark(sl, victim, 0.42F, 1.0F, 5);
                // The root is lifted ahead of its 196-tick end, before the push is applied.
                chaosUnroot(victim);
                // Inside 0.25 blocks the horizontal direction is unreliable, so the victim is
                // thrown straight up instead.
                if (dist > 0.25D) {
                    double speed = 0.52D * falloff;
                    voidPush(sl, victim, ddx / dist * speed, 0.30D, ddz / dist * speed);
                } else {
                    voidPush(sl, victim, 0.0D, 0.42D, 0.0D);
                }
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 110, 2, true, false));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 110, 1, true, false));
            }
            sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.92F, 0.52F);
            sl.playSound(null, ox, oy, oz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7F, 0.46F);
            PixelFx.send(sl, CHAOS_DUST, ox, oy, oz, 46, 1.3D, 0.5D, 1.3D, 0.16D);
        });
        // Rising sand from the crater for a moment after the blast.
        for (int k = 0; k < 5; k++) {
            final int puff = k;
            // Puffs at ticks 156 to 188, every 8 ticks. Particle count drops from 14 to 6 as
            // spread widens from 1.6 to 3.0.
            TestProcedure.schedule(sl, now + 156 + puff * 8, () ->
                    PixelFx.send(sl, CHAOS_DUST_SPARK, ox, oy - 0.3D, oz,
                            14 - puff * 2, 1.6D + puff * 0.35D, 0.22D, 1.6D + puff * 0.35D, 0.05D));
        }

        // Strength for the attacker after the landslide.
        TestProcedure.schedule(sl, now + 168, () -> {
            // The attacker may be gone or dead by tick 168.
            if (attacker != null && attacker.isAlive()) {
                attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 1, true, false));
            }
        });
    }

    /*
     * Big Bang: the victim, or everything near them, is pulled into a point (held in
     * place when alone), which detonates and flings them back out, followed by
     * shrinking rings of lingering damage.
     */
    private static void applyBigBangGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
        int attackerId = attacker == null ? -1 : attacker.getId();
        int now = TestProcedure.currentTick(sl);
        double ox = target.getX();
        double oy = target.getY() + target.getBbHeight() * 0.5D;
        double oz = target.getZ();
        float base = Math.max(1.6F, weaponDamage * 0.92F);

        List<LivingEntity> initial = voidVictims(sl, ox, oy, oz, 6.0D, 3.2D, attackerId);
        // Decided once from the crowd at cast time. Later pulls and the detonation's 2.2x
        // multiplier keep this choice even if more entities walk in.
        boolean solo = initial.size() <= 1;

        // Drum roll and heartbeat build up to the detonation sounds.
        chaosRoll(sl, now, ox, oy, oz,
                SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 6, 18, 7.4F, 0.885F,
                0.9F, 2.8F, 0.5F, 1.05F);
        chaosSwell(sl, now, ox, oy, oz, SoundEvents.WARDEN_HEARTBEAT, 10, 9, 8, 2.1F, 0.52F, 0.96F);
        TestProcedure.schedule(sl, now + 80, () ->
                chaosSfx(sl, ox, oy, oz, SoundEvents.BREEZE_INHALE, 2.3F, 1.85F));
        TestProcedure.schedule(sl, now + 84, () -> {
            chaosSfx(sl, ox, oy, oz, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F);
            chaosSfx(sl, ox, oy, oz, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.62F);
            chaosSfx(sl, ox, oy, oz, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.6F, 0.88F);
            chaosSfx(sl, ox, oy, oz, SoundEvents.END_PORTAL_SPAWN, 2.2F, 1.42F);
        });
        // Fading portal hum after the detonation.
        chaosFade(sl, now, ox, oy, oz, SoundEvents.PORTAL_TRAVEL, 92, 14, 7, 2.4F, 1.46F, 0.52F);
        TestProcedure.schedule(sl, now + 192, () -> chaosSfx(sl, ox, oy, oz,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.5F, 0.50F));

        // Compression: nearby victims are pulled toward the centre (or held when alone),
        // slowed, and rooted during the last pulls.
        for (int k = 0; k < 14; k++) {
            final int pull = k;
            TestProcedure.schedule(sl, now + 6 + pull * 6, () -> {
                for (LivingEntity victim : voidVictims(sl, ox, oy, oz, 6.0D, 3.2D, attackerId)) {
                    double ddx = ox - victim.getX();
                    double ddz = oz - victim.getZ();
                    double dist = Math.sqrt(ddx * ddx + ddz * ddz);
                    if (solo) {
                        voidGrip(victim, 14, true, true);
                    } else if (dist > 0.3D) {
                        // Pull grows with distance: 0.376 at 3 blocks and 0.622 at 6. The 0.72 cap
                        // only applies beyond about 7.2 blocks.
                        double speed = Math.min(0.72D, 0.13D + dist * 0.082D);
                        voidPush(sl, victim, ddx / dist * speed, 0.045D, ddz / dist * speed);
                    }
                    // Slowness on pulls 0, 3, 6, 9 and 12, with amplifiers 0, 0, 1, 1 and 2.
                    if (pull % 3 == 0) {
                        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40,
                                Math.min(2, pull / 5), true, false));
                    }
                    // Rooted during the final pulls, until the detonation.
                    if (pull >= 9) {
                        // Roots from pull 9 on all end at tick 90: tick 60 gives 30 ticks, tick 78
                        // gives 12, and tick 84 would give 6 but is raised to 10. The detonation
                        // at 84 unroots them anyway.
                        chaosRoot(sl, victim, Math.max(10, 90 - (6 + pull * 6)));
                    }
                }
                // Rising chime and sparks with every pull.
                sl.playSound(null, ox, oy, oz, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS,
                        0.24F + pull * 0.025F, 0.55F + pull * 0.075F);
                PixelFx.send(sl, CHAOS_DUST_SPARK, ox, oy, oz, 4 + pull, 1.6D, 1.0D, 1.6D, 0.03D);
            });
        }

        // Detonation.
        TestProcedure.schedule(sl, now + 84, () -> {
            List<LivingEntity> caught = voidVictims(sl, ox, oy, oz, 6.4D, 3.4D, attackerId);
            // Crowd bonus counts one to six bodies, so crowd runs from 1.0 to 1.6. Example: weapon
            // damage 10 gives base 9.2, and four caught gives 9.2 * 1.15 * 1.36 ≈ 14.4 at the
            // centre.
            int bodies = Math.min(6, Math.max(1, caught.size()));
            float crowd = 1.0F + 0.12F * (bodies - 1);
            float punch = base * (solo ? 2.2F : 1.15F) * crowd;

            sl.playSound(null, ox, oy, oz, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.52F);
            sl.playSound(null, ox, oy, oz, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.9F, 1.30F);
            sl.playSound(null, ox, oy, oz, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, 0.42F);
            PixelFx.send(sl, CHAOS_DUST, ox, oy, oz, 90, 1.0D, 1.0D, 1.0D, 0.62D);
            PixelFx.send(sl, CHAOS_DUST_SPARK, ox, oy, oz, 70, 0.8D, 0.8D, 0.8D, 0.52D);

            for (LivingEntity victim : caught) {
                double ddx = victim.getX() - ox;
                double ddz = victim.getZ() - oz;
                // A floor of 0.35 keeps the division defined. A victim exactly at the centre has
                // zero ddx and ddz, so it is only lifted.
                double dist = Math.max(0.35D, Math.sqrt(ddx * ddx + ddz * ddz));
                // The 0.38 floor applies from about 4.34 blocks out.
                float falloff = (float) Math.max(0.38D, 1.0D - dist / 7.0D);
                // The solo hold and the root are both released before the outward push.
                releaseVoidGrip(victim);
                chaosUnroot(victim);
                chaosHurt(sl, attackerId, victim, punch * falloff);
                chaosBeatMark(sl, victim, 0.48F, 1.0F, 5);
                // Discord equals 42% of the damage just dealt.
                addDiscord(sl, victim, punch * falloff * 0.42F, attackerId, 46);
                voidPush(sl, victim, ddx / dist * 0.96D, 0.52D, ddz / dist * 0.96D);
                victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, true, false));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, true, false));
            }

            if (attacker != null && attacker.isAlive()) {
                attacker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 180, 1, true, true));
                attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 140, 0, true, true));
            }
        });

        // Shrinking rings of lingering energy hurt anyone still inside.
        for (int k = 0; k < 7; k++) {
            final int burn = k;
            // Rings every 15 ticks from tick 96 to 186, with the radius shrinking from 3.2 to
            // 1.64.
            TestProcedure.schedule(sl, now + 96 + burn * 15, () -> {
                double r = 3.2D - burn * 0.26D;
                for (LivingEntity victim : voidVictims(sl, ox, oy, oz, r, 2.4D, attackerId)) {
                    chaosHurt(sl, attackerId, victim, base * 0.17F);
                    addEntropy(sl, victim, 1, 60);
                }
                sl.playSound(null, ox, oy, oz, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS,
                        0.20F, 1.50F - burn * 0.07F);
                for (int i = 0; i < 8; i++) {
                    // Each ring is rotated by 1.7/8 of a turn so the sparks do not line up.
                    double ang = (i + burn * 1.7D) / 8.0D * Math.PI * 2.0D;
                    PixelFx.send(sl, CHAOS_DUST, ox + Math.cos(ang) * r * 0.85D, oy - 0.9D,
                            oz + Math.sin(ang) * r * 0.85D, 2, 0.10D, 0.04D, 0.10D, 0.01D);
                }
            });
        }
    }

    private static void applyShadowGameplay(LivingEntity attacker, LivingEntity target,
                                            WeaponVisualEffectId fx, float weaponDamage) {
        // Effect ids other than these three do nothing.
        if (fx == null || target == null) {
            return;
        }
        if (!(target.level() instanceof ServerLevel sl)) {
            return;
        }
        // Negative weapon damage is treated as zero.
        float damage = Math.max(0.0F, weaponDamage);
        if (fx == WeaponVisualEffectId.SPECTRAL_REACH) {
            applySpectralReachGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.WITHER_SHADOW_RIFT) {
            applyWitherRiftGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.ECLIPSE_VEIL) {
            applyEclipseVeilGameplay(attacker, target, sl, damage);
        }
    }

    /** Yanks an entity toward a point and sends the new motion to players. */
    private static void shadowYank(ServerLevel sl, LivingEntity victim, double toX, double toY, double toZ, double strength) {
        if (victim == null || !victim.isAlive()) {
            return;
        }
        double ddx = toX - victim.getX();
        double ddz = toZ - victim.getZ();
        double flat = Math.sqrt(ddx * ddx + ddz * ddz);
        // Too close horizontally to have a direction, so the entity is left as it is.
        if (flat < 0.05D) {
            return;
        }
        double rise = Math.max(0.0D, toY - victim.getY());
        // Capped at 1.15. Strength 1 at 4 blocks gives 0.35 + 0.34 = 0.69.
        double push = Math.min(1.15D, strength * (0.35D + flat * 0.085D));
        // Upward speed is at least 0.26, and rises with height gained up to 0.68 from about 2.3
        // blocks of rise.
        double vy = 0.26D + Math.min(0.42D, rise * 0.18D);
        victim.setDeltaMovement(ddx / flat * push, vy, ddz / flat * push);
        victim.hasImpulse = true;
        // Clears built-up fall distance so the lift itself does not add fall damage.
        victim.fallDistance = 0.0F;
        if (victim instanceof ServerPlayer sp) {
            // Player motion is simulated on the client, so the server must send it or the yank
            // would not show.
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        }
    }

    /**
     * Living non-player entities within a horizontal circle of radius around the point and
     * halfHeight above or below it, excluding the attacker.
     */
    private static List<LivingEntity> shadowVictims(ServerLevel sl, double cx, double cy, double cz,
                                                    double radius, double halfHeight, int attackerId) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class, new AABB(
                cx - radius, cy - halfHeight, cz - radius, cx + radius, cy + halfHeight, cz + radius))) {
            if (!candidate.isAlive() || candidate instanceof Player) {
                continue;
            }
            // A negative attackerId excludes nobody.
            if (attackerId >= 0 && candidate.getId() == attackerId) {
                continue;
            }
            double ddx = candidate.getX() - cx;
            double ddz = candidate.getZ() - cz;
            // The box query is square, so this trims its corners to a circle.
            if (ddx * ddx + ddz * ddz <= radius * radius) {
                out.add(candidate);
            }
        }
        return out;
    }

    /**
     * Applies slowness II, blindness and weakness for the given ticks. A zero or negative count
     * skips that effect.
     */
    private static void shadowAfflict(ServerLevel sl, LivingEntity victim, int slowTicks, int blindTicks, int weakTicks) {
        if (victim == null || !victim.isAlive()) {
            return;
        }
        if (slowTicks > 0) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, markedDuration(sl, victim, slowTicks), 1, true, false));
        }
        if (blindTicks > 0) {
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, markedDuration(sl, victim, blindTicks), 0, true, false));
        }
        if (weakTicks > 0) {
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, markedDuration(sl, victim, weakTicks), 0, true, false));
        }
    }

    /** Swell of sculk pings that grow louder and deeper, spaced further apart each time. */
    private static void shadowSwell(ServerLevel sl, int now, double x, double y, double z, int steps, float volume) {
        for (int i = 0; i < steps; i++) {
            // Ramps from 26% to 100% of volume. Math.max stops a division by zero when steps is 1,
            // and the float factor keeps the division fractional.
            float v = volume * (0.26F + 0.74F * i / Math.max(1, steps - 1));
            float pitch = 0.98F - 0.085F * i;
            // Quadratic spacing: steps land at offsets 0, 3, 9, 17 and 27 ticks.
            int when = now + (int) Math.round(i * i * 1.15D + i * 2.2D);
            TestProcedure.schedule(sl, when, () -> {
                sl.playSound(null, x, y, z, SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, v * 0.78F, pitch + 0.42F);
                sl.playSound(null, x, y, z, SoundEvents.SCULK_BLOCK_CHARGE, SoundSource.PLAYERS, v * 0.62F, pitch);
            });
        }
    }

    /** Scatters soul-escape whispers at random points around a position. */
    private static void shadowWhispers(ServerLevel sl, double x, double y, double z, double spread, int count, float volume) {
        for (int i = 0; i < count; i++) {
            // Each offset falls in a square of ±spread around the point, not a circle.
            double ox = x + (sl.random.nextDouble() - 0.5D) * spread * 2.0D;
            double oz = z + (sl.random.nextDouble() - 0.5D) * spread * 2.0D;
            sl.playSound(null, ox, y, oz, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS,
                    volume, 0.52F + sl.random.nextFloat() * 0.46F);
        }
    }

    /** Cave ambience that fades away: four staggered, ever quieter sounds from alternating
     *  sides, the louder ones backed by a sculk spread. */
    private static void fadingUmbra(ServerLevel sl, int now, double x, double y, double z, float volume) {
        final int[] WHEN = {9, 23, 42, 67};
        final float[] GAIN = {0.74F, 0.49F, 0.30F, 0.16F};
        for (int i = 0; i < WHEN.length; i++) {
            float v = volume * GAIN[i];
            float pitch = 0.84F - 0.075F * i;
            // Offsets per step: (3, -2), (-5, 7), (9, -6), then (-10, 14) blocks.
            double ox = x + (i % 2 == 0 ? 6.0D : -5.0D) * (i + 1) * 0.5D;
            double oz = z + (i % 2 == 0 ? -4.0D : 7.0D) * (i + 1) * 0.5D;
            // With volume 1 the first three steps get the sculk layer and the last, at 0.16, does
            // not.
            final boolean thick = v > 0.20F;
            TestProcedure.schedule(sl, now + WHEN[i], () -> {
                sl.playSound(null, ox, y + 2.2D, oz, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS.value(),
                        SoundSource.PLAYERS, v, pitch);
                if (thick) {
                    sl.playSound(null, ox, y + 0.8D, oz, SoundEvents.SCULK_BLOCK_SPREAD,
                            SoundSource.PLAYERS, v * 0.70F, pitch * 0.88F);
                }
            });
        }
    }

    /** Plays three ambient sounds in turn from {@code from} to {@code to}, one every
     *  {@code period} ticks. */
    private static void umbralAmbience(ServerLevel sl, int now, double x, double y, double z,
                                       int from, int to, int period, float volume) {
        // Period is floored at 1 so zero or negative values cannot loop forever. The range
        // includes to, and from > to schedules nothing.
        for (int t = from, k = 0; t <= to; t += Math.max(1, period), k++) {
            final int step = k;
            TestProcedure.schedule(sl, now + t, () -> {
                switch (step % 3) { // alternate three mournful textures
                    case 0 -> sl.playSound(null, x, y + 1.6D, z, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
                            SoundSource.PLAYERS, volume, 0.62F);
                    case 1 -> sl.playSound(null, x, y + 0.9D, z, SoundEvents.WARDEN_TENDRIL_CLICKS,
                            SoundSource.PLAYERS, volume * 0.70F, 0.58F);
                    default -> sl.playSound(null, x, y + 2.4D, z, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS.value(),
                            SoundSource.PLAYERS, volume * 0.85F, 0.70F);
                }
            });
        }
    }

	private static void applySpectralReachGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float amount) {
		// When there is no attacker, aid is -1. It is passed on to every victim search and damage
		// call.
		int aid = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * .55;
		double oz = target.getZ();
		// Damage scales from this floor. An amount of 1 gives 1.4 and an amount of 4 gives 3.4.
		float base = Math.max(1.4F, amount * .85F);
		double axisX;
		double axisZ;
		// The axis runs from the target toward the attacker. Without an attacker it follows the
		// target's facing yaw instead.
		if (attacker != null) {
			axisX = attacker.getX() - ox;
			axisZ = attacker.getZ() - oz;
		} else {
			double radian = Math.toRadians(target.getYRot());
			axisX = -Math.sin(radian);
			axisZ = Math.cos(radian);
		}
		double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
		// An attacker standing in the target's column gives a near-zero length, and dividing by it
		// would give NaN or huge values. In that case the axis falls back to +Z.
		if (axisLength < .01) {
			axisX = 0;
			axisZ = 1;
			axisLength = 1;
		}
		double dx = axisX / axisLength;
		double dz = axisZ / axisLength;
		// This is game time, not the scheduler tick. The same value is handed to every hold and
		// release below so that they pair up.
		long graspHoldEnd = sl.getGameTime() + 100L;
		applyMovementHold(target, graspHoldEnd, false);
		sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_STARE, SoundSource.PLAYERS, .55F, .72F);
		sl.playSound(null, ox, oy - .8, oz, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .6F, .52F);
		shadowSwell(sl, now, ox + dx * 4.05, oy - .7, oz + dz * 4.05, 5, .72F);
		for (int i = 0; i < 5; i++) {
			int step = i;
			// Trail steps land at ticks 3, 6, 9, 12 and 15, at distances 0.9, 2.6, 4.3, 6.0 and
			// 7.7 along the axis.
			TestProcedure.schedule(sl, now + 3 + step * 3, () -> {
				double d = .9 + step * 1.7;
				PixelFx.send(sl, ParticleTypes.SQUID_INK, ox + dx * d, oy - 1.05, oz + dz * d, 12, .45, .06,
						.45, .004);
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, ox + dx * d, oy - .95, oz + dz * d, 4, .3, .1,
						.3, .006);
				sl.playSound(null, ox + dx * d, oy - .95, oz + dz * d, SoundEvents.SOUL_SAND_STEP,
						SoundSource.PLAYERS, .62F, .78F - step * .055F);
			});
		}
		for (int i = 0; i < 4; i++) {
			int step = i;
			double d = 1.4 + step * 1.9;
			TestProcedure.schedule(sl, now + 15 + step * 5, () -> {
				sl.playSound(null, ox + dx * d, oy - .5, oz + dz * d, SoundEvents.DEEPSLATE_PLACE,
						SoundSource.PLAYERS, .55F, .52F + step * .07F);
				sl.playSound(null, ox + dx * d, oy - .3, oz + dz * d, SoundEvents.BONE_BLOCK_PLACE,
						SoundSource.PLAYERS, .4F, .62F + step * .06F);
			});
		}
		TestProcedure.schedule(sl, now + 32, () -> {
			double hx = ox + dx * .54;
			double hz = oz + dz * .54;
			sl.playSound(null, hx, oy - .6, hz, SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, .85F, .62F);
			sl.playSound(null, hx, oy - .4, hz, SoundEvents.SOUL_SOIL_BREAK, SoundSource.PLAYERS, .7F, .55F);
			shadowWhispers(sl, hx, oy - .2, hz, 1.6, 3, .45F);
		});
		TestProcedure.schedule(sl, now + 42, () -> sl.playSound(null, ox + dx * .54, oy, oz + dz * .54,
				SoundEvents.SOUL_SAND_BREAK, SoundSource.PLAYERS, .58F, .48F));
		for (int i = 0; i < 3; i++) {
			int step = i;
			// This works out to now + 53 + step * 4, so the clicks land at ticks 53, 57 and 61.
			TestProcedure.schedule(sl, now + 53 + step * 5 - step,
					() -> sl.playSound(null, ox + dx * .54, oy + .2, oz + dz * .54, SoundEvents.SCULK_CLICKING,
							SoundSource.PLAYERS, .52F + step * .08F, .86F + step * .16F));
		}
		// The search spheres of neighbouring waves overlap, so this shared set makes sure each
		// victim is raked at most once.
		Set<Integer> raked = ConcurrentHashMap.newKeySet();
		AtomicInteger drained = new AtomicInteger();
		for (int i = 0; i < 4; i++) {
			int wave = i;
			TestProcedure.schedule(sl, now + 70 + wave * 9, () -> {
				// The waves cover 0 to 2.25, 2.25 to 4.5, 4.5 to 6.75 and 6.75 to 9 blocks along
				// the axis, at ticks 70, 79, 88 and 97.
				double from = wave * 2.25;
				double to = (wave + 1) * 2.25;
				double midD = (from + to) * .5;
				double mx = ox + dx * midD;
				double mz = oz + dz * midD;
				// The sphere radius is 1.125 + 1.35 = 2.475. It is only a coarse filter; the band
				// test below trims the result.
				double seg = (to - from) * .5 + 1.35;
				for (LivingEntity victim : shadowVictims(sl, mx, oy, mz, seg, 3, aid)) {
					if (raked.contains(victim.getId())) {
						continue;
					}
					double rx = victim.getX() - ox;
					double rz = victim.getZ() - oz;
					// along is the projection onto the axis. across is the perpendicular distance,
					// taken from the 2D cross product.
					double along = rx * dx + rz * dz;
					double across = Math.abs(rx * dz - rz * dx);
					// A victim is kept only if it lies within 0.6 beyond either end of the segment
					// and within 1.35 to the side.
					if (along < from - .6 || along > to + .6 || across > 1.35) {
						continue;
					}
					raked.add(victim.getId());
					hurtWithCapturedWeapon(sl, aid, victim, base * .62F);
					shadowAfflict(sl, victim, 70, 0, 90);
					addUmbralMark(sl, victim, 1, aid);
					// drained counts unique raked victims. Both the squeeze and the absorption
					// amplifier read it.
					drained.incrementAndGet();
					PixelFx.send(sl, ParticleTypes.SQUID_INK, victim.getX(),
							victim.getY() + victim.getBbHeight() * .55, victim.getZ(), 16, .32, .42,
							.32, .05);
					sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
							SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, .45F, .62F);
				}
			});
		}
		// Start positions are recorded at tick 66. Each drag tick moves a victim to its start plus
		// the current travel, so offsets never accumulate.
		Map<Integer, double[]> hauled = new ConcurrentHashMap<>();
		TestProcedure.schedule(sl, now + 66, () -> {
			double hx = ox + dx * graspHandDistance(0);
			double hz = oz + dz * graspHandDistance(0);
			sl.playSound(null, hx, oy, hz, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, .78F, .56F);
			sl.playSound(null, hx, oy, hz, SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, .8F, .58F);
			PixelFx.send(sl, ParticleTypes.SQUID_INK, hx, oy, hz, 45, .85, .7, .85, .05);
			List<LivingEntity> caught = shadowVictims(sl, hx, oy, hz, 2.6, 3, aid);
			// The struck target is always hauled if it is still alive, even when it is outside the
			// grasp radius.
			if (!caught.contains(target) && target.isAlive()) {
				caught.add(target);
			}
			for (LivingEntity victim : caught) {
				if (victim == null || !victim.isAlive()) {
					continue;
				}
				applyMovementHold(victim, graspHoldEnd, false);
				hauled.put(victim.getId(), new double[] { victim.getX(), victim.getZ() });
				shadowAfflict(sl, victim, 90, 45, 120);
				addUmbralMark(sl, victim, 1, aid);
				sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.ENDERMAN_TELEPORT,
						SoundSource.PLAYERS, .7F, .58F);
			}
		});
		// This covers ticks 68 to 97 inclusive, 30 ticks in total.
		for (int i = 0; i <= 29; i++) {
			int tick = 68 + i;
			TestProcedure.schedule(sl, now + tick, () -> {
				float pull = smoothTick(tick, 68L, 97L);
				double travel = graspHandDistance(pull) - graspHandDistance(0);
				if (attacker != null && attacker.isAlive()) {
					double bx = attacker.getX() - ox;
					double bz = attacker.getZ() - oz;
					double bl = Math.sqrt(bx * bx + bz * bz);
					// Travel is capped so it never exceeds the attacker's current distance minus 2
					// minus the hand's start distance, and never goes negative. For example, with
					// the attacker 9 away and a hand start of 1.5, the cap is 5.5.
					travel = Math.min(travel, Math.max(0, bl - 2 - graspHandDistance(0)));
				}
				for (var entry : hauled.entrySet()) {
					Entity found = sl.getEntity(entry.getKey());
					if (!(found instanceof LivingEntity victim) || !victim.isAlive()) {
						// Removing while iterating is allowed on a ConcurrentHashMap, because its
						// iterators never throw ConcurrentModificationException.
						hauled.remove(entry.getKey());
						continue;
					}
					double[] from = entry.getValue();
					dragMovementHold(victim, from[0] + dx * travel, from[1] + dz * travel);
					if ((tick & 1) == 0) {
						PixelFx.send(sl, ParticleTypes.SQUID_INK, victim.getX(), victim.getY() + .25,
								victim.getZ(), 6, .22, .14, .22, .012);
					}
					// Ticks 72, 78, 84, 90 and 96 each deal base * 0.17, giving five hits.
					if (tick % 6 == 0) {
						hurtWithCapturedWeapon(sl, aid, victim, base * .17F);
						PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, victim.getX(),
								victim.getY() + victim.getBbHeight() * .55, victim.getZ(), 7, .24, .3,
								.24, .02);
						sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
								SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, .35F, .48F);
					}
				}
			});
		}
		TestProcedure.schedule(sl, now + 100, () -> {
			for (Integer id : hauled.keySet()) {
				Entity found = sl.getEntity(id);
				if (!(found instanceof LivingEntity victim)) {
					continue;
				}
				// Release comes before the alive check so that dead victims still have their hold
				// lifted.
				releaseMovementHold(victim, graspHoldEnd);
				if (!victim.isAlive()) {
					continue;
				}
				shadowYank(sl, victim, victim.getX() + dx * 1.6, victim.getY() + .35,
						victim.getZ() + dz * 1.6, .55);
				PixelFx.send(sl, ParticleTypes.PORTAL, victim.getX(), victim.getY() + victim.getBbHeight() * .5,
						victim.getZ(), 30, .4, .55, .4, .3);
			}
			// The target is released separately because it is absent from hauled if it was dead at
			// tick 66.
			releaseMovementHold(target, graspHoldEnd);
			sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENDERMAN_STARE,
					SoundSource.PLAYERS, .55F, .46F);
		});
		for (int i = 0; i < 3; i++) {
			int squeeze = i;
			// Squeezes run at ticks 76, 88 and 100. Each is skipped once more than one victim has
			// been raked by that time.
			TestProcedure.schedule(sl, now + 76 + squeeze * 12, () -> {
				if (!target.isAlive()) {
					return;
				}
				int others = drained.get();
				if (others > 1) {
					return;
				}
				hurtWithCapturedWeapon(sl, aid, target, base * .34F);
				PixelFx.send(sl, ParticleTypes.SCULK_CHARGE_POP, target.getX(),
						target.getY() + target.getBbHeight() * .6, target.getZ(), 10, .26, .32, .26, .02);
				sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CHEST_LOCKED,
						SoundSource.PLAYERS, .55F, .72F);
			});
		}
		TestProcedure.schedule(sl, now + 104, () -> {
			if (attacker == null || !attacker.isAlive()) {
				return;
			}
			int taken = Math.max(1, drained.get());
			// One or two drained gives amplifier 0, three or four gives 1, and five or more gives
			// 2.
			int amplifier = Math.min(2, (taken - 1) / 2);
			attacker.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 220, amplifier, true, true));
			sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
					SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .5F, 1.45F);
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, attacker.getX(),
					attacker.getY() + attacker.getBbHeight() * .6, attacker.getZ(), 18, .35, .5, .35, .02);
		});
	}

	private static void applyWitherRiftGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float amount) {
		int aid = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ty = target.getY() + target.getBbHeight() * .55;
		float base = Math.max(1.6F, amount * .9F);
		// dir is used below both as a unit offset and in cosine tests.
		double[] dir = towardWielder(attacker, target.getX(), target.getZ());
		double dx = dir[0];
		double dz = dir[1];
		double[] anchor = riftAnchor(sl, target.getX(), ty, target.getZ(), dx, dz, aid);
		// The rift centre sits 2 blocks against dir from the anchor.
		double ox = anchor[0] - dx * 2.0;
		double oy = ty;
		double oz = anchor[1] - dz * 2.0;
		long riftHoldEnd = sl.getGameTime() + 70L;
		List<LivingEntity> pinned = new ArrayList<>();
		pinned.add(target);
		for (LivingEntity victim : shadowVictims(sl, ox, oy, oz, 6.5, 4, aid)) {
			double rx = victim.getX() - ox;
			double rz = victim.getZ() - oz;
			double d = Math.sqrt(rx * rx + rz * rz);
			// Victims beyond 0.6 are kept only if the cosine between their offset and dir is at
			// least 0.37, which is roughly within 68 degrees.
			if (d > .6 && (rx * dx + rz * dz) / d < .37) {
				continue;
			}
			if (!pinned.contains(victim)) {
				pinned.add(victim);
			}
		}
		for (LivingEntity victim : pinned) {
			applyMovementHold(victim, riftHoldEnd, false);
			LivingEntity held = victim;
			// The release delay of 70 matches the 70 ticks added to riftHoldEnd.
			TestProcedure.schedule(sl, now + 70, () -> releaseMovementHold(held, riftHoldEnd));
		}
		sl.playSound(null, ox, oy, oz, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, .75F, .42F);
		shadowSwell(sl, now, ox, oy + .6, oz, 4, .68F);
		TestProcedure.schedule(sl, now + 11, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.PLAYERS, .9F, .48F);
			shadowWhispers(sl, ox, oy + .4, oz, 1.4, 4, .5F);
		});
		TestProcedure.schedule(sl, now + 22, () -> sl.playSound(null, ox, oy + .8, oz,
				SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, .68F, .52F));
		sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, .6F, 1.3F);
		TestProcedure.schedule(sl, now + 12,
				() -> sl.playSound(null, ox, oy, oz, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, .5F, .55F));
		for (int i = 0; i < 3; i++) {
			int step = i;
			TestProcedure.schedule(sl, now + 40 + step * 8, () -> {
				sl.playSound(null, ox, oy + .9 + step * .25, oz, SoundEvents.BONE_BLOCK_PLACE,
						SoundSource.PLAYERS, .62F, .74F - step * .11F);
				sl.playSound(null, ox, oy + .7, oz, SoundEvents.WITHER_SKELETON_STEP, SoundSource.PLAYERS,
						.42F, .55F - step * .06F);
			});
		}
		TestProcedure.schedule(sl, now + 32, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, .42F, 1.55F);
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, ox, oy + .4, oz, 26, .22, .95, .22, .02);
		});
		AtomicInteger swallowed = new AtomicInteger();
		TestProcedure.schedule(sl, now + 62, () -> {
			TestProcedure.schedule(sl, now + 61, () -> {
				sl.playSound(null, ox, oy + .9, oz, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, .85F, .52F);
				sl.playSound(null, ox, oy + .9, oz, SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, .55F, .46F);
			});
			for (int i = 0; i < 3; i++) {
				int step = i;
				TestProcedure.schedule(sl, now + 70 + step * 5, () -> sl.playSound(null, ox, oy + .8, oz,
						SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, .38F, 1.18F + step * .1F));
			}
			TestProcedure.schedule(sl, now + 88, () -> {
				sl.playSound(null, ox, oy + .6, oz, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS,
						.78F, .62F);
				shadowWhispers(sl, ox, oy + .5, oz, 4.5, 5, .42F);
			});
			sl.playSound(null, ox, oy, oz, SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, .7F, .75F);
			for (LivingEntity victim : shadowVictims(sl, ox, oy, oz, 6.5, 4, aid)) {
				double rx = victim.getX() - ox;
				double rz = victim.getZ() - oz;
				double d = Math.sqrt(rx * rx + rz * rz);
				// This is the same cone as the pinning test, so the burst hits the region that was
				// pinned.
				if (d > .6 && (rx * dx + rz * dz) / d < .37) {
					continue;
				}
				hurtWithCapturedWeapon(sl, aid, victim, base * .55F);
				victim.addEffect(new MobEffectInstance(MobEffects.WITHER, markedDuration(sl, victim, 100), 0,
						true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.HUNGER, markedDuration(sl, victim, 140), 0,
						true, false));
				addUmbralMark(sl, victim, 1, aid);
				PixelFx.send(sl, ParticleTypes.SCULK_SOUL, victim.getX(), victim.getY() + victim.getBbHeight() * .6,
						victim.getZ(), 14, .3, .38, .3, .02);
			}
		});
		for (int i = 0; i < 4; i++) {
			int pulse = i;
			TestProcedure.schedule(sl, now + 90 + pulse * 8, () -> {
				List<LivingEntity> caught = shadowVictims(sl, ox, oy, oz, 8.0, 5, aid);
				// Only the first pulse, at tick 90, records the count used for the final heal.
				if (pulse == 0) {
					swallowed.set(caught.size());
				}
				sl.playSound(null, ox, oy, oz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .42F,
						.48F + pulse * .06F);
				for (LivingEntity victim : caught) {
					double rx = victim.getX() - ox;
					double rz = victim.getZ() - oz;
					double d = Math.sqrt(rx * rx + rz * rz);
					// Victims within 1.1 of the centre are already inside and are not pulled.
					if (d < 1.1) {
						continue;
					}
					shadowYank(sl, victim, ox, oy, oz, .7);
					// Damage is dealt only on pulses 0 and 2, at ticks 90 and 106.
					if (pulse % 2 == 0) {
						hurtWithCapturedWeapon(sl, aid, victim, base * .22F);
						shadowAfflict(sl, victim, 60, 0, 0);
					}
					PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, victim.getX(),
							victim.getY() + victim.getBbHeight() * .5, victim.getZ(), 8, .24, .3, .24, .12);
				}
			});
		}
		TestProcedure.schedule(sl, now + 118, () -> sl.playSound(null, ox, oy, oz, SoundEvents.VAULT_CLOSE_SHUTTER,
				SoundSource.PLAYERS, .88F, .44F));
		TestProcedure.schedule(sl, now + 136, () -> {
			sl.playSound(null, ox, oy - .4, oz, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, .6F, .48F);
			shadowWhispers(sl, ox, oy, oz, 2.2, 3, .34F);
		});
		fadingUmbra(sl, now + 140, ox, oy, oz, .8F);
		// The collapse fires at tick 122, after the last pulse at 114.
		TestProcedure.schedule(sl, now + 122, () -> {
			sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, .75F, 1.4F);
			PixelFx.send(sl, ParticleTypes.SQUID_INK, ox, oy, oz, 60, 1.4, .7, 1.4, .1);
			List<LivingEntity> inside = shadowVictims(sl, ox, oy, oz, 6.4, 4, aid);
			boolean solo = inside.size() <= 1;
			for (LivingEntity victim : inside) {
				hurtWithCapturedWeapon(sl, aid, victim, base * (solo ? 1.05F : .68F));
				victim.addEffect(new MobEffectInstance(MobEffects.WITHER, markedDuration(sl, victim, solo ? 200 : 100),
						solo ? 1 : 0, true, false));
				shadowAfflict(sl, victim, 80, 60, 100);
				addUmbralMark(sl, victim, 1, aid);
			}
			if (attacker == null || !attacker.isAlive()) {
				return;
			}
			// This takes the larger of the two counts, capped at 4. A value of 4 heals 4 health
			// and gives 180 ticks of regeneration.
			int fed = Math.min(4, Math.max(swallowed.get(), inside.size()));
			if (fed <= 0) {
				return;
			}
			attacker.heal(fed);
			attacker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60 + fed * 30, 0, true, true));
			PixelFx.send(sl, ParticleTypes.SCULK_SOUL, attacker.getX(),
					attacker.getY() + attacker.getBbHeight() * .6, attacker.getZ(), 6 + fed * 4,
					.32, .45, .32, .02);
		});
	}

    private static void applyEclipseVeilGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
        // With no attacker the id is -1, which dischargeStatic treats as "exclude nobody".
        int attackerId = attacker == null ? -1 : attacker.getId();
        int now = TestProcedure.currentTick(sl);
        final double ox = target.getX();
        final double oy = target.getY() + target.getBbHeight() * 0.55D;
        final double oz = target.getZ();
        final double radius = 7.0D;
        // Damage has a floor of 1.5, and the dome burn is 12% of it. For example, weaponDamage 10
        // gives base 8.8 and burn about 1.06.
        final float base = Math.max(1.5F, weaponDamage * 0.88F);
        final double halfH = 6.0D;
        long gameNow = sl.getGameTime();

        String domeKey = sl.dimension().location().toString() + "|" + attackerId;
        // burnFrom (+48) lines up with the rim closing at now + 48, and expires (+178) lines up
        // with the removal task at now + 178.
        ECLIPSE_DOMES.put(domeKey, new EclipseDome(ox, oy, oz, radius, gameNow + 48L, gameNow + 178L, attackerId, base * 0.12F, ConcurrentHashMap.newKeySet()));

        // The 200 here must match the returnSky task at now + 200.
        stealSky(sl, 200);


        sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 1.0F, 0.42F);
        sl.playSound(null, ox, oy + 8.0D, oz, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.85F, 0.65F);


        for (int k = 0; k < 5; k++) {
            final int step = k;
            TestProcedure.schedule(sl, now + 4 + k * 8, () -> {
                sl.playSound(null, ox, oy + 6.0D, oz, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.5F + step * 0.12F, 0.58F + step * 0.05F);
                for (int h = 0; h < 6; h++) {
                    double hy = oy + 1.0D + h * 3.8D + step * 0.6D;
                    PixelFx.send(sl, ParticleTypes.SCULK_SOUL, ox, hy, oz, 6, 0.55D, 0.30D, 0.55D, 0.012D);
                    PixelFx.send(sl, ParticleTypes.PORTAL, ox, hy, oz, 5, 0.85D, 0.45D, 0.85D, 0.035D);
                }
            });
        }


        TestProcedure.schedule(sl, now + 22, () -> {
            sl.playSound(null, ox, oy + 20.0D, oz, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.0F, 0.50F);
            PixelFx.send(sl, ParticleTypes.SQUID_INK, ox, oy + 22.0D, oz, 70, 2.6D, 2.6D, 2.6D, 0.02D);
            PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, ox, oy + 22.0D, oz, 60, 3.2D, 3.2D, 3.2D, 0.06D);
            PixelFx.send(sl, ParticleTypes.DRAGON_BREATH, ox, oy + 22.0D, oz, 40, 3.6D, 3.6D, 3.6D, 0.01D);
        });


        TestProcedure.schedule(sl, now + 26, () -> sl.playSound(null, ox, oy + 14.0D, oz, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.62F, 0.52F));
        TestProcedure.schedule(sl, now + 34, () -> sl.playSound(null, ox, oy + 16.0D, oz, SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 0.58F, 0.60F));

        TestProcedure.schedule(sl, now + 42, () -> {
            sl.playSound(null, ox, oy + 18.0D, oz, SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 0.34F, 0.44F);

            shadowWhispers(sl, ox, oy + 2.0D, oz, radius * 0.8D, 4, 0.4F);
        });


        // Dome closes: the rim of the veil forms around the strike point.
        TestProcedure.schedule(sl, now + 48, () -> {
            sl.playSound(null, ox, oy, oz, SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, 0.85F, 0.55F);
            sl.playSound(null, ox, oy, oz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 0.55F);
            sl.playSound(null, ox, oy, oz, SoundEvents.AMBIENT_CAVE.value(), SoundSource.PLAYERS, 0.9F, 0.7F);
            sl.playSound(null, ox, oy, oz, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.55F, 0.48F);
            PixelFx.send(sl, ParticleTypes.SQUID_INK, ox, oy + 1.0D, oz, 80, 3.2D, 1.2D, 3.2D, 0.04D);
            for (int i = 0; i < 32; i++) {
                double ang = i * Math.PI * 2.0D / 32.0D;
                double rx = ox + Math.cos(ang) * radius;
                double rz = oz + Math.sin(ang) * radius;
                PixelFx.send(sl, ParticleTypes.SCULK_SOUL, rx, oy - 0.6D, rz, 3, 0.10D, 0.45D, 0.10D, 0.015D);
                if ((i % 4) == 0) {
                    PixelFx.send(sl, ParticleTypes.END_ROD, rx, oy - 0.5D, rz, 2, 0.08D, 0.30D, 0.08D, 0.008D);
                }
            }
        });


        for (int k = 0; k < 6; k++) {
            TestProcedure.schedule(sl, now + 56 + k * 18, () -> {
                PixelFx.send(sl, ParticleTypes.ASH, ox, oy + 3.5D, oz, 55, 3.4D, 2.2D, 3.4D, 0.01D);
                PixelFx.send(sl, ParticleTypes.WHITE_ASH, ox, oy + 4.5D, oz, 25, 3.0D, 2.0D, 3.0D, 0.01D);
                PixelFx.send(sl, ParticleTypes.PORTAL, ox, oy + 1.2D, oz, 30, 2.8D, 1.4D, 2.8D, 0.05D);
            });
        }


        umbralAmbience(sl, now, ox, oy, oz, 84, 148, 13, 0.46F);
        for (int k = 0; k < 4; k++) {
            TestProcedure.schedule(sl, now + 92 + k * 15, () ->
                    shadowWhispers(sl, ox, oy + 0.8D, oz, radius * 0.85D, 3, 0.34F));
        }


        // Heartbeat pulses damage everything inside and empower the attacker while it stands in the dome.
        for (int k = 0; k < 5; k++) {
            final int beat = k;
            TestProcedure.schedule(sl, now + 68 + beat * 18, () -> {
                // Victims are gathered when each beat fires, so anything that walked in after the
                // cast is hit and anything that left is spared.
                List<LivingEntity> inside = eclipseVictims(sl, ox, oy, oz, radius, halfH, attackerId);
                sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55F, 0.62F);
                for (LivingEntity victim : inside) {
                    hurtWithCapturedWeapon(sl, attackerId, victim, base * 0.30F);
                    shadowAfflict(sl, victim, 50, 60, 0);
                    // Even beats (0, 2, 4) add a mark, so three marks in total over the five
                    // beats.
                    if ((beat % 2) == 0) {
                        addUmbralMark(sl, victim, 1, attackerId);
                    }
                    PixelFx.send(sl, ParticleTypes.SCULK_SOUL, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 8, 0.28D, 0.40D, 0.28D, 0.015D);
                }
                if (attacker != null && attacker.isAlive()) {
                    double adx = attacker.getX() - ox;
                    double adz = attacker.getZ() - oz;
                    // Only horizontal distance counts here, so the attacker is buffed at any
                    // height above or below the centre.
                    if (adx * adx + adz * adz <= radius * radius) {
                        // Strength lasts 60 ticks and beats are 18 ticks apart, so it stays up
                        // continuously until about 60 ticks after the last beat.
                        attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, true));
                    }
                }
            });
        }


        TestProcedure.schedule(sl, now + 140, () -> {
            sl.playSound(null, ox, oy + 3.0D, oz, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.8F, 1.10F);
            sl.playSound(null, ox, oy + 18.0D, oz, SoundEvents.GHAST_SCREAM, SoundSource.PLAYERS, 0.65F, 0.55F);
            PixelFx.send(sl, ParticleTypes.END_ROD, ox, oy + 3.0D, oz, 24, 0.6D, 0.6D, 0.6D, 0.05D);
            PixelFx.send(sl, ParticleTypes.FLASH, ox, oy + 22.0D, oz, 3, 0.8D, 0.8D, 0.8D, 0.0D);
            PixelFx.send(sl, ParticleTypes.END_ROD, ox, oy + 22.0D, oz, 55, 3.6D, 3.6D, 3.6D, 0.16D);
        });


        // Fires 4 ticks before the final strike as a warning ring.
        TestProcedure.schedule(sl, now + 152 - 4, () -> {
            sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_NEARBY_CLOSE, SoundSource.PLAYERS, 0.9F, 0.6F);
            for (int i = 0; i < 40; i++) {
                double ang = i * Math.PI * 2.0D / 40.0D;
                PixelFx.send(sl, ParticleTypes.SONIC_BOOM, ox + Math.cos(ang) * radius * 0.85D, oy - 0.5D, oz + Math.sin(ang) * radius * 0.85D, 1, 0.05D, 0.05D, 0.05D, 0.0D);
            }
        });
        // Final strike: a lone victim takes triple damage.
        TestProcedure.schedule(sl, now + 152, () -> {
            sl.playSound(null, ox, oy, oz, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.9F, 0.85F);

            for (int c = 0; c < 3; c++) {
                final int blade = c;
                // Offsets are taken from the tick at strike time, so the swoops land 0, 5 and 10
                // ticks after the strike.
                TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + blade * 5, () -> {
                    sl.playSound(null, ox + Math.cos(blade * 2.1D) * radius * 0.6D, oy + 1.4D,
                            oz + Math.sin(blade * 2.1D) * radius * 0.6D, SoundEvents.PHANTOM_SWOOP, SoundSource.PLAYERS,
                            0.7F, 0.52F + blade * 0.07F);
                });
            }

            List<LivingEntity> inside = eclipseVictims(sl, ox, oy, oz, radius, halfH, attackerId);
            // Triple damage applies to one victim or none. With base 8.8, a lone victim takes 0.8
            // × 8.8 × 3 ≈ 21.1.
            float claws = inside.size() <= 1 ? 3.0F : 1.0F;

            for (LivingEntity victim : inside) {
                hurtWithCapturedWeapon(sl, attackerId, victim, base * 0.80F * claws);
                shadowAfflict(sl, victim, 100, 100, 140);
                addUmbralMark(sl, victim, 2, attackerId);
                PixelFx.send(sl, ParticleTypes.SQUID_INK, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 34, 0.45D, 0.55D, 0.45D, 0.08D);
                sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7F, 0.52F);
            }
        });


        for (int k = 0; k < 2; k++) {
            final int step = k;
            TestProcedure.schedule(sl, now + 164 + k * 7, () -> {
                sl.playSound(null, ox + (step == 0 ? 3.2D : -2.8D), oy + 2.6D,
                        oz + (step == 0 ? -2.6D : 3.4D), SoundEvents.SCULK_VEIN_BREAK, SoundSource.PLAYERS,
                        0.72F, 0.46F + step * 0.08F);
                shadowWhispers(sl, ox, oy + 1.8D, oz, radius * 0.70D, 3, 0.38F);
            });
        }


        TestProcedure.schedule(sl, now + 178, () -> {
            // Removal uses the key, not the record, so a newer dome stored under the same key is
            // removed too.
            ECLIPSE_DOMES.remove(domeKey);
            sl.playSound(null, ox, oy, oz, SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, 0.45F, 1.30F);
            sl.playSound(null, ox, oy, oz, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.35F, 1.40F);
            fadingUmbra(sl, TestProcedure.currentTick(sl), ox, oy, oz, 0.95F);
            PixelFx.send(sl, ParticleTypes.ASH, ox, oy + 1.5D, oz, 70, 3.0D, 1.6D, 3.0D, 0.03D);
            PixelFx.send(sl, ParticleTypes.REVERSE_PORTAL, ox, oy + 2.0D, oz, 50, 2.4D, 2.6D, 2.4D, 0.09D);
        });

        TestProcedure.schedule(sl, now + 200, () -> {
            returnSky(sl);
            sl.playSound(null, ox, oy, oz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5F, 1.25F);
        });
    }


    /**
     * Returns without doing anything on a client level, on a null effect or target, and on any
     * other effect id. Negative weapon damage is clamped to 0.
     */
    private static void applyThunderGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx, float weaponDamage) {
        if (fx == null || target == null) {
            return;
        }
        if (!(target.level() instanceof ServerLevel sl)) {
            return;
        }
        float damage = Math.max(0.0F, weaponDamage);
        if (fx == WeaponVisualEffectId.CHAIN_VOLT_ARC) {
            applyChainVoltGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.MJOLNIR_HAMMERFALL) {
            applyHammerGameplay(attacker, target, sl, damage);
        } else if (fx == WeaponVisualEffectId.STORMCALL_JUDGMENT) {
            applyStormcallGameplay(attacker, target, sl, damage);
        }
    }


    // Adds static stacks to the victim; at five stacks the charge discharges and resets.
    private static int addStaticCharge(ServerLevel sl, LivingEntity victim, int add, int attackerId) {
        if (victim == null || !victim.isAlive() || add <= 0) {
            return 0;
        }
        long now = TestProcedure.currentTick(sl);
        int id = victim.getId();
        StaticCharge current = STATIC_CHARGES.get(id);
        // Expired stacks restart from 0 instead of adding to the old count.
        int base = current == null || current.expires() <= now ? 0 : current.stacks();
        int total = base + add;
        PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, victim.getX(), victim.getY() + victim.getBbHeight() * 0.72D, victim.getZ(), 3 + total * 2, 0.26D, 0.34D, 0.26D, 0.04D);
        // Reaching 5 discharges instead of storing. For example, 3 stacks plus 2 gives total 5 and
        // 5.5 damage. The caller then sees 0.
        if (total >= 5) {
            // The entry is cleared before discharging, so the victim restarts from zero stacks.
            STATIC_CHARGES.remove(id);
            dischargeStatic(sl, victim, attackerId, total);
            return 0;
        }
        // Every successful add refreshes the expiry to 140 ticks from now.
        STATIC_CHARGES.put(id, new StaticCharge(total, now + 140L));
        return total;
    }


    private static float staticMultiplier(ServerLevel sl, LivingEntity victim) {
        if (victim == null) {
            return 1.0F;
        }
        StaticCharge charge = STATIC_CHARGES.get(victim.getId());
        if (charge == null || charge.expires() <= TestProcedure.currentTick(sl)) {
            return 1.0F;
        }
        // Each live stack adds 15%. The stored maximum is 4, so this caps at 1.6.
        return 1.0F + 0.15F * charge.stacks();
    }


    private static int consumeStatic(ServerLevel sl, LivingEntity victim) {
        if (victim == null) {
            return 0;
        }
        // The entry is removed even when it has expired, so a consume also clears stale entries.
        StaticCharge charge = STATIC_CHARGES.remove(victim.getId());
        if (charge == null || charge.expires() <= TestProcedure.currentTick(sl)) {
            return 0;
        }
        return charge.stacks();
    }


    /**
     * Damage scales with the stack count that triggered it: 1.10 per stack on the victim and 0.55
     * per stack on each splash target.
     */
    private static void dischargeStatic(ServerLevel sl, LivingEntity victim, int attackerId, int stacks) {
        double vx = victim.getX();
        double vy = victim.getY() + victim.getBbHeight() * 0.55D;
        double vz = victim.getZ();
        hurtWithCapturedWeapon(sl, attackerId, victim, 1.10F * stacks);
        sl.playSound(null, vx, vy, vz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.42F, 1.65F);
        PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, vx, vy, vz, 34, 0.55D, 0.60D, 0.55D, 0.22D);
        broadcastNear(sl, (float) vx, (float) vy, (float) vz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 1, 3,
                (float) vx, (float) vy, (float) vz, (float) vx, (float) vy, (float) vz, 0,
                0.42F);

        // The box is 6.4 blocks square horizontally and runs from 2.2 below to 2.4 above the
        // victim's mid-body.
        List<LivingEntity> near = sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(vx - 3.2D, vy - 2.2D, vz - 3.2D, vx + 3.2D, vy + 2.4D, vz + 3.2D));
        int splash = 0;
        for (LivingEntity e : near) {
            // At most three splash targets are taken, in the order the level returns them.
            // Players, the victim and the attacker are skipped and do not count toward the three.
            if (splash >= 3) {
                break;
            }
            if (!e.isAlive() || e == victim || e instanceof Player) {
                continue;
            }
            if (attackerId >= 0 && e.getId() == attackerId) {
                continue;
            }
            splash++;
            hurtWithCapturedWeapon(sl, attackerId, e, 0.55F * stacks);
            long id = e.getId();
            StaticCharge prior = STATIC_CHARGES.get((int) id);
            int had = prior == null || prior.expires() <= TestProcedure.currentTick(sl) ? 0 : prior.stacks();
            // Splash stacks cap at 4, one below the discharge threshold. Splashing alone therefore
            // never triggers a chained discharge, and the next addStaticCharge on that entity can.
            STATIC_CHARGES.put((int) id, new StaticCharge(Math.min(4, had + 1),
                    TestProcedure.currentTick(sl) + 140));
            PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + e.getBbHeight() * 0.70D,
                    e.getZ(), 6, 0.24D, 0.30D, 0.24D, 0.05D);
        }
    }

	private static void applyChainVoltGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl, float weaponDamage) {
		// -1 marks no attacker. Every attacker exclusion below checks attackerId >= 0 first.
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55D;
		double oz = target.getZ();
		// For example, weapon damage 10 gives base 9.2, and anything below about 1.74 is raised to
		// 1.6.
		float base = Math.max(1.6F, weaponDamage * 0.92F);

		// Hold the primary in place for the first two seconds of the sequence.
		long chainHoldEnd = sl.getGameTime() + 40L;
		applyMovementHold(target, chainHoldEnd, false);
		// The release gets the same end time the hold was given.
		TestProcedure.schedule(sl, now + 40, () -> releaseMovementHold(target, chainHoldEnd));

		// Ominous build over the primary before the arcs leap out.
		sl.playSound(null, ox, oy + 22.0D, oz, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 0.70F,
				0.88F);
		chargeSwell(sl, now, ox, oy + 16.0D, oz, 6, 0.80F);
		sl.playSound(null, ox, oy, oz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.55F, 1.35F);
		TestProcedure.schedule(sl, now + 6, () -> {
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ox, oy - 0.9D, oz, 26, 1.8D, 0.25D, 1.8D, 0.05D);
			staticCrackle(sl, ox, oy - 0.7D, oz, 2.2D, 4, 0.55F);
		});

		// Four arcs strike in turn, each at a nearby enemy when one is in range,
		// otherwise at a spread point around the primary.
		Set<Integer> aimed = ConcurrentHashMap.newKeySet();
		for (int k = 0; k < 4; k++) {
			final int index = k;
			// Arcs land at ticks 5, 12, 19 and 26, interleaved with the crown bolt at 20 and the
			// chain decision at 24.
			int when = 5 + index * 7;
			TestProcedure.schedule(sl, now + when, () -> {
				LivingEntity mark = nearestChainTarget(sl, ox, oy, oz, 10.0D, aimed, attackerId);
				// Once every enemy in range has been aimed at, the set is emptied so later arcs
				// cycle back onto them. Only with no enemy at all do they fall back to spread
				// points.
				if (mark == null && !aimed.isEmpty()) {
					aimed.clear();
					mark = nearestChainTarget(sl, ox, oy, oz, 10.0D, aimed, attackerId);
				}
				double hx;
				double hz;
				double hy;
				if (mark != null) {
					aimed.add(mark.getId());
					hx = mark.getX();
					hz = mark.getZ();
					hy = mark.getY() + mark.getBbHeight() * 0.55D;
				} else {
					// The angle steps by about 137.5 degrees per arc, so the four fallback points
					// never line up.
					double aa = index * 2.3998277D + 0.7D;
					// The radius cycles as 5.4, 3.6, 9.0 and 7.2 for arcs 0 to 3.
					double rr = 3.6D + 5.4D * ((index * 3 + 1) % 4) / 3.0D;
					hx = ox + Math.cos(aa) * rr;
					hz = oz + Math.sin(aa) * rr;
					hy = oy;
				}
				sl.playSound(null, hx, hy + 14.0D, hz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.52F,
						1.42F + 0.07F * index);
				sl.playSound(null, hx, hy, hz, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.5F, 1.25F);
				PixelFx.send(sl, ParticleTypes.FLASH, hx, hy + 0.5D, hz, 1, 0, 0, 0, 0);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, hx, hy + 0.3D, hz, 24, 0.3D, 0.7D, 0.3D, 0.22D);
				broadcastNear(sl, (float) hx, (float) hy, (float) hz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 1, 2,
						(float) hx, (float) hy, (float) hz, (float) hx, (float) hy, (float) hz, 0, 0.34F);
				addThunderHit(sl, attackerId, sl.getGameTime(), sl.getGameTime() + 3L, hx, hz, hy + 3.0D, hy + 3.0D,
						1.30D, 4.2D, base * 0.42F, false, 30);
			});
		}

		// The crown bolt hits the primary one second in.
		TestProcedure.schedule(sl, now + 20, () -> {
			// Only the crown bolt stops if the primary has died. The arcs still fire.
			if (!target.isAlive()) {
				return;
			}
			thunderBoom(sl, ox, oy, oz, 0.30F);
			PixelFx.send(sl, ParticleTypes.FLASH, ox, oy, oz, 2, 0.1D, 0.1D, 0.1D, 0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ox, oy, oz, 48, 0.7D, 0.9D, 0.7D, 0.30D);
			hurtWithCapturedWeapon(sl, attackerId, target, base * staticMultiplier(sl, target));
			addStaticCharge(sl, target, 1, attackerId);
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, true, false));
		});

		// Hop between nearby enemies when any is in range; otherwise strike the
		// primary three more times in place.
		TestProcedure.schedule(sl, now + 24, () -> {
			// The primary and the attacker are pre-seeded. The set is shared by every hop, so no
			// entity is hit twice by the chain.
			Set<Integer> seen = ConcurrentHashMap.newKeySet();
			seen.add(target.getId());
			if (attackerId >= 0) {
				seen.add(attackerId);
			}
			// Only the origin is checked here. Later hops search around the previous victim, so
			// the chain can stop early.
			boolean anyLink = nearestChainTarget(sl, ox, oy, oz, 8.0D, seen, attackerId) != null;
			// A fading crackle at the origin well after the chain.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 75, () -> {
				sl.playSound(null, ox, oy - 0.8D, oz, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.PLAYERS, 0.55F,
						0.72F);
				staticCrackle(sl, ox, oy - 0.8D, oz, 3.0D, 5, 0.40F);
			});
			rollingThunder(sl, TestProcedure.currentTick(sl) + 20, ox, oy, oz, 0.62F);
			if (!anyLink) {
				// The three solo shots each deal 0.52 of base, 1.56 of base in total. With base
				// 9.2, each shot deals about 4.78.
				float solo = (base * 0.26F) * 6.0F / 3.0F;
				for (int shot = 0; shot < 3; shot++) {
					final int rank = shot;
					// Solo shots land 2, 14 and 26 ticks after the decision.
					int delay = 2 + shot * 12;
					TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + delay, () -> {
						if (!target.isAlive()) {
							return;
						}
						hurtWithCapturedWeapon(sl, attackerId, target, solo * staticMultiplier(sl, target));
						addStaticCharge(sl, target, 1, attackerId);
						sl.playSound(null, target.getX(), target.getY(), target.getZ(),
								SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.8F, 1.05F + 0.12F * rank);
						sl.playSound(null, target.getX(), target.getY(), target.getZ(),
								SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.5F, 1.72F);
						target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 26, 1, true, false));
						PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, target.getX(),
								target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 22, 0.4D, 0.55D, 0.4D,
								0.18D);
						broadcastNear(sl, (float) target.getX(), (float) target.getY(), (float) target.getZ(),
								WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 1, 2, (float) target.getX(),
								(float) target.getY(), (float) target.getZ(), (float) target.getX(),
								(float) target.getY(), (float) target.getZ(), 0, 0.38F);
					});
				}
				return;
			}
			// First hop four ticks later.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 4,
					() -> chainVoltHop(sl, attackerId, ox, oy, oz, ox, oy, oz, seen, 0, base));
		});
	}

	/**
	 * Finds the nearest living non-player within a horizontal circle of radius and a vertical band
	 * of ±6, excluding the attacker and skipped ids. It returns null when none qualifies.
	 */
	private static LivingEntity nearestChainTarget(ServerLevel sl, double cx, double cy, double cz, double radius,
			Set<Integer> skip, int attackerId) {
		LivingEntity best = null;
		double bestDist = Double.MAX_VALUE;
		for (LivingEntity candidate : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(cx - radius, cy - 6.0D, cz - radius, cx + radius, cy + 6.0D, cz + radius))) {
			if (!candidate.isAlive() || candidate instanceof Player
					|| (attackerId >= 0 && candidate.getId() == attackerId) || skip.contains(candidate.getId())) {
				continue;
			}
			double ddx = candidate.getX() - cx;
			double ddz = candidate.getZ() - cz;
			double d = ddx * ddx + ddz * ddz;
			// The box corners reach past radius, so this trims the match to a circle. On equal
			// distance the first entity found wins.
			if (d <= radius * radius && d < bestDist) {
				bestDist = d;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Each hop is scheduled 7 ticks after the last, with rank 0 to 5. The chain ends on the sixth
	 * hop or when nothing new is within 8 blocks.
	 */
	private static void chainVoltHop(ServerLevel sl, int attackerId, double origX, double origY, double origZ,
			double fx, double fy, double fz, Set<Integer> seen, int rank, float base) {
		LivingEntity victim = nearestChainTarget(sl, fx, fy, fz, 8.0D, seen, attackerId);
		if (victim == null) {
			return;
		}
		seen.add(victim.getId());
		double jx = victim.getX();
		double jy = victim.getY() + victim.getBbHeight() * 0.55D;
		double jz = victim.getZ();
		// Damage decays per hop; the sixth hop deals about a third of base.
		float share = base * (float) Math.pow(0.82D, rank + 1);
		hurtWithCapturedWeapon(sl, attackerId, victim, share * staticMultiplier(sl, victim));
		addStaticCharge(sl, victim, 1, attackerId);
		sl.playSound(null, jx, jy, jz, SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.85F,
				1.10F + 0.09F * rank);
		sl.playSound(null, jx, jy, jz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.36F, 1.60F);
		victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 24, 1, true, false));
		victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70, 0, true, false));
		PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, jx, jy, jz, 26, 0.42D, 0.52D, 0.42D, 0.20D);
		broadcastNear(sl, (float) jx, (float) jy, (float) jz, WeaponVisualEffectId.CHAIN_VOLT_ARC.id, 8, rank,
				(float) origX, (float) origY, (float) origZ, (float) jx, (float) jy, (float) jz, 0, 1.0F);
		if (rank + 1 >= 6) {
			return;
		}
		TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 7,
				() -> chainVoltHop(sl, attackerId, origX, origY, origZ, jx, jy, jz, seen, rank + 1, base));
	}

	// ================= Hammer =================
	// Charge from the sky -> fall -> crash -> shock field.

	private static void applyHammerGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
			float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(sl);
		// For example, weapon damage 6 gives a strike of 12. The minimum is 2.
		float strike = Math.max(2.0F, weaponDamage * 2.00F);
		double zx = target.getX();
		double zy = target.getY();
		double zz = target.getZ();
		// Throw the attacker clear of the landing zone first.
		clearTheBlastZone(sl, attacker, zx, zz, 11.0D);

		// Heavy drop thump + eerie crescendo while the hammer hangs above.
		sl.playSound(null, zx, zy + 1.0D, zz, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.55F, 0.70F);
		sl.playSound(null, zx, zy + 26.0D, zz, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 1.0F,
				0.72F);
		TestProcedure.schedule(sl, now + 4, () -> sl.playSound(null, zx, zy + 22.0D, zz,
				SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.80F, 0.55F));

		// Fall: notes speed up and climb in pitch as the hammer descends.
		final int[] FALL_CUE = { 10, 22, 32, 40, 46 };
		for (int step = 0; step < FALL_CUE.length; step++) {
			final int when = FALL_CUE[step];
			// The 8 and 42 tie each cue's height to the strike window below (t=8 to t=50). Cues
			// 10, 22, 32, 40 and 46 give prog 0.05, 0.33, 0.57, 0.76 and 0.90, so the sound sits
			// about 29.9, 26.7, 20.2, 12.6 and 5.4 blocks above the target. Keep these in step
			// with addThunderHit and the landing at 50.
			double prog = Math.min(1.0D, Math.max(0.0D, (when - 8.0D) / 42.0D));
			double hy = zy + 30.0D * (1.0D - prog * prog);
			float gain = 0.30F + 0.62F * (float) (prog * prog);
			float pitch = 0.58F + 0.52F * (float) prog;
			TestProcedure.schedule(sl, now + when, () -> {
				sl.playSound(null, zx, hy, zz, SoundEvents.ANVIL_FALL, SoundSource.PLAYERS, gain, pitch);
				sl.playSound(null, zx, hy, zz, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, gain * 0.85F,
						pitch * 0.80F);
				sl.playSound(null, zx, hy, zz, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.26F,
						pitch + 0.30F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, hy, zz, 18, 1.0D, 1.4D, 1.0D, 0.06D);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, zy + 14.0D, zz, 22, 2.6D, 7.0D, 2.6D, 0.04D);
			});
		}
		// The falling strike is registered up front, running from t=8 to impact.
		long gameNow = sl.getGameTime();
		// The window is in level game time while the cues are scheduled in TestProcedure ticks.
		// Both are offset from this same moment, so moving one offset without the other
		// desynchronises the sound from the damage.
		addThunderHit(sl, attackerId, gameNow + 8L, gameNow + 50L, zx, zz, zy + 30.0D, zy + 0.3D, 1.45D, 1.0D,
				strike * 0.5F, true, 40);

		// Landing at t=50: earth-shaking crash, heavy shock, and area shockwave.
		TestProcedure.schedule(sl, now + 50, () -> {
			thunderBoom(sl, zx, zy, zz, 1.00F);
			sl.playSound(null, zx, zy, zz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.1F, 0.48F);
			sl.playSound(null, zx, zy, zz, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.80F, 0.55F);
			rollingThunder(sl, TestProcedure.currentTick(sl), zx, zy, zz, 1.00F);
			PixelFx.send(sl, ParticleTypes.FLASH, zx, zy + 0.4D, zz, 2, 0.1D, 0.1D, 0.1D, 0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, zx, zy + 0.3D, zz, 80, 1.5D, 0.5D, 1.5D, 0.42D);
			// Main hit + heavy electrocution on the struck target and everyone around.
			for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(zx - 1.5D, zy - 1.5D, zz - 1.5D, zx + 1.5D, zy + 2.5D, zz + 1.5D))) {
				if (!victim.isAlive() || (attackerId >= 0 && victim.getId() == attackerId)) {
					continue;
				}
				hurtWithCapturedWeapon(sl, attackerId, victim, strike);
				addStaticCharge(sl, victim, 2, attackerId);
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, true, false));
				victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 1, true, false));
				// Shockwave shove outward from the crater.
				double px = victim.getX() - zx;
				double pz = victim.getZ() - zz;
				double pl = Math.sqrt(px * px + pz * pz);
				// A victim exactly on the centre gets only the upward push.
				if (pl < 0.001D) {
					px = 0.0D;
					pz = 0.0D;
				} else {
					px /= pl;
					pz /= pl;
				}
				victim.push(px * 0.52D, 0.46D, pz * 0.52D);
				// This flags the new velocity to be sent to clients.
				victim.hurtMarked = true;
				sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.MACE_SMASH_GROUND,
						SoundSource.PLAYERS, 0.90F, 0.80F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, victim.getX(),
						victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 22, 0.34D, 0.44D, 0.34D, 0.20D);
			}
			// Shock field lingers at the crater for 10s.
			SHOCK_ZONES.add(new ShockZone(sl, sl.getGameTime() + 200L, zx, zy, zz, attackerId,
					Math.max(0.5F, weaponDamage * 0.22F), 6.0D));
		});
	}

	/** Throws a player rider away from the blast center so they cannot linger in the crater. */
	private static void clearTheBlastZone(ServerLevel sl, LivingEntity rider, double fromX, double fromZ,
			double distance) {
		if (rider == null || !rider.isAlive()) {
			return;
		}
		// Only players are thrown. A null, dead or non-player attacker is left where it is.
		if (!(rider instanceof Player)) {
			return;
		}
		double dx = rider.getX() - fromX;
		double dz = rider.getZ() - fromZ;
		double len = Math.sqrt(dx * dx + dz * dz);
		// A rider almost on the centre has no usable direction, so it is pushed opposite to where
		// it looks. When looking straight up or down, it falls back to -Z.
		if (len < 0.35D) {
			var look = rider.getLookAngle();
			dx = -look.x;
			dz = -look.z;
			len = Math.sqrt(dx * dx + dz * dz);
			if (len < 1.0E-4D) {
				dx = 0.0D;
				dz = -1.0D;
				len = 1.0D;
			}
		}
		dx /= len;
		dz /= len;
		// Probe along the push path for the highest obstacle (up to 5 blocks) so the
		// launch can clear it.
		net.minecraft.world.phys.AABB box = rider.getBoundingBox();
		double halfW = box.getXsize() * 0.5D;
		double height = box.getYsize();
		double footY = rider.getY();
		double rise = 0.0D;
		int probes = 12;
		for (int s = 1; s <= probes; s++) {
			double t = distance * s / probes;
			double px = rider.getX() + dx * t;
			double pz = rider.getZ() + dz * t;
			double clear = -1.0D;
			// At each of 12 points along the path, find the lowest lift (0 to 5 in half steps) at
			// which the rider's box fits. If none fits, count it as 5. rise keeps the worst of
			// these.
			for (double h = 0.0D; h <= 5.0D; h += 0.5D) {
				net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(px - halfW, footY + h, pz - halfW,
						px + halfW, footY + h + height, pz + halfW);
				if (sl.noCollision(rider, probe)) {
					clear = h;
					break;
				}
			}
			if (clear < 0.0D) {
					clear = 5.0D;
			}
			if (clear > rise) {
				rise = clear;
			}
		}
		double climb = Math.min(rise, 4.5D);
		// Vertical speed for an apex above the obstacle, clamped.
		double vy = Math.sqrt(0.16D * (climb + 1.15D)) * 2.0D;
		vy = Math.max(0.84D, Math.min(1.50D, vy));
		// Ticks to rise and fall back at 0.08 gravity per tick, at least 10. Speeds 0.86 and 1.5
		// give 21 and 37 ticks.
		int flight = (int) Math.max(10.0D, (2.0D * vy) / 0.08D);
		// Horizontal speed keeps 0.91 of itself each tick, so n ticks cover vh * (1 - 0.91^n) /
		// 0.09 blocks. Solving for vh gives the line below. For example, flight 21 gives reach
		// 0.86 and, at distance 11, vh is about 1.15.
		double reach = Math.max(0.25D, 1.0D - Math.pow(0.91D, flight));
		// Horizontal speed chosen so the spent run lands around `distance`, not farther.
		double vh = (distance * 0.09D) / reach;
		vh = Math.max(0.18D, Math.min(1.35D, vh));
		Vec3 launch = new Vec3(dx * vh, vy, dz * vh);
		rider.setDeltaMovement(launch);
		rider.hasImpulse = true;
		rider.fallDistance = 0.0F;
		if (rider instanceof ServerPlayer pushed) {
			// A player's motion is driven by its client, so the new velocity has to be sent to it
			// explicitly or it would not move.
			pushed.connection.send(new ClientboundSetEntityMotionPacket(pushed));
		}
		sl.playSound(null, rider.getX(), rider.getY() + 0.5D, rider.getZ(), SoundEvents.WIND_CHARGE_THROW,
				SoundSource.PLAYERS, 0.70F, 1.25F);
		PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, rider.getX(), rider.getY() + 0.4D, rider.getZ(), 14, 0.30D,
				0.20D, 0.30D, 0.08D);
		// Keep the whole flight fall-safe regardless of its duration.
		int start = TestProcedure.currentTick(sl);
		// Fall distance is reset every 4 ticks until well past landing. Flight 21 gives resets up
		// to tick 72.
		for (int t = 4; t <= 2 * flight + 30; t += 4) {
			TestProcedure.schedule(sl, start + t, () -> {
				if (rider.isAlive()) {
					rider.fallDistance = 0.0F;
				}
			});
		}
		// Re-launch once if the player has barely moved after eight ticks.
		double homeX = rider.getX();
		double homeZ = rider.getZ();
		TestProcedure.schedule(sl, start + 8, () -> {
			if (!(rider instanceof ServerPlayer again) || !again.isAlive()) {
				return;
			}
			double movedX = again.getX() - homeX;
			double movedZ = again.getZ() - homeZ;
			// 4.0 is two blocks squared. The re-launch reuses the original vector rather than
			// recomputing it from the new position.
			if (movedX * movedX + movedZ * movedZ >= 4.0D) {
				return;
			}
			again.setDeltaMovement(launch);
			again.hasImpulse = true;
			again.fallDistance = 0.0F;
			again.connection.send(new ClientboundSetEntityMotionPacket(again));
		});
	}

	// ================= persistent effects =================

	/** A live shock zone left by the hammer landing. */
	private record ShockZone(ServerLevel level, long expires, double cx, double cy, double cz, int attackerId,
			float tickDamage, double radius) {}

	/**
	 * Entries are added from scheduled tasks. The copy-on-write list lets it be read while that
	 * happens.
	 */
	private static final List<ShockZone> SHOCK_ZONES = new CopyOnWriteArrayList<>();
	private static long LAST_SHOCK_ZONE_TICK = Long.MIN_VALUE;
	private static final Map<Integer, Long> SHOCK_COOLDOWN = new ConcurrentHashMap<>();

	private static void tickShockZones(Level level) {
		if (!(level instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		// The game-time check makes a repeat call within the same tick do nothing. The stamp is
		// one static shared by every level, so only the first level ticked at a given game time
		// gets past here.
		if (now == LAST_SHOCK_ZONE_TICK)
			return;
		LAST_SHOCK_ZONE_TICK = now;
		if (SHOCK_ZONES.isEmpty()) {
			// With no zones left, no cooldown can matter, so the map is emptied outright.
			if (!SHOCK_COOLDOWN.isEmpty())
				SHOCK_COOLDOWN.clear();
			return;
		}
		for (ShockZone z : SHOCK_ZONES) {
			if (now >= z.expires() && z.level() == sl) {
				sl.playSound(null, z.cx(), z.cy() + 0.3, z.cz(), SoundEvents.COPPER_BULB_TURN_OFF, SoundSource.PLAYERS, 0.5F,
						0.7F);
				sl.playSound(null, z.cx(), z.cy() + 0.3, z.cz(), SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 0.42F,
						1.3F);
			}
		}
		// Expired zones and zones of any other level are dropped in one pass, after the shutdown
		// sounds above have played for the expired zones of this level.
		SHOCK_ZONES.removeIf(z -> now >= z.expires() || z.level() != sl);
		if (!SHOCK_COOLDOWN.isEmpty())
			SHOCK_COOLDOWN.values().removeIf(until -> now >= until + 80L);
		for (ShockZone z : SHOCK_ZONES) {
			double rr = z.radius();
			if ((now & 3L) == 0L) {
				for (int k = 0; k < 3; k++) {
					// An exponent below 1 pushes sparks away from the centre. A roll of 0.25 lands
					// at about 0.37 of the radius, which is between linear (0.25) and area-uniform
					// (0.5).
					double r2 = rr * Math.pow(sl.random.nextDouble(), 0.72);
					double a2 = sl.random.nextDouble() * Math.PI * 2.0;
					PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, z.cx() + Math.cos(a2) * r2, z.cy() + 0.12, z.cz() + Math.sin(a2) * r2, 2, 0.06, 0.03, 0.06, 0.02);
				}
			}
			if (now % 15L == 0L) {
				double r2 = rr * Math.pow(sl.random.nextDouble(), 0.55);
				double a2 = sl.random.nextDouble() * Math.PI * 2.0;
				sl.playSound(null, z.cx() + Math.cos(a2) * r2, z.cy() + 0.25, z.cz() + Math.sin(a2) * r2, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.42F, 1.25F + sl.random.nextFloat() * 0.6F);
			}
			if (now % 47L == 0L) {
				sl.playSound(null, z.cx(), z.cy() + 0.4, z.cz(), SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.38F, 0.82F);
			}
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(z.cx() - rr, z.cy() - 1.0, z.cz() - rr, z.cx() + rr, z.cy() + 2.5, z.cz() + rr))) {
				if (!nt.isAlive())
					continue;
				// A negative attacker id means no entity is exempt.
				if (z.attackerId() >= 0 && nt.getId() == z.attackerId())
					continue;
				double ddx = nt.getX() - z.cx();
				double ddz = nt.getZ() - z.cz();
				double dist = Math.sqrt(ddx * ddx + ddz * ddz);
				if (dist > rr)
					continue;
				// The cooldown is keyed by entity id and shared by all zones, so an entity inside
				// overlapping zones still takes at most one hit every 20 ticks.
				Long until = SHOCK_COOLDOWN.get(nt.getId());
				if (until != null && now < until)
					continue;
				SHOCK_COOLDOWN.put(nt.getId(), now + 20L);
				// Damage falls from full at the centre to 15% at the edge. With tickDamage 4 at
				// half the radius, fall is 0.5 and the damage is 4 × 0.575 = 2.3.
				float fall = (float) (1.0 - dist / rr);
				float dmg = z.tickDamage() * (0.15F + 0.85F * fall);
				hurtWithCapturedWeapon(sl, z.attackerId(), nt, dmg);
				// The stronger slowness only applies when fall is above 0.55, that is, closer than
				// 0.45 of the radius.
				nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, fall > 0.55F ? 1 : 0, true, false));
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.4, nt.getZ(), SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 0.34F + 0.26F * fall, 1.55F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.35, nt.getZ(), 10, 0.26, 0.3, 0.26, 0.1);
			}
		}
	}

	/**
	 * One pass of a horizontal damage band moving from y0 to y1 over ticks t0..t1. The hit set
	 * keeps each entity to at most one hit per pass.
	 */
	private record ThunderHit(ServerLevel level, int attackerId, long t0, long t1, double cx, double cz, double y0,
							  double y1, double radius, double halfHeight, float damage, boolean ease, int slowTicks,
							  Set<Integer> hit) {
	}

	private static final List<ThunderHit> THUNDER_HITS = new CopyOnWriteArrayList<>();
	private static long LAST_THUNDER_HIT_TICK = Long.MIN_VALUE;

	private static final int ENTRY_BLOW_DELAY_TICKS = 10;

	private static void addThunderHit(ServerLevel sl, int attackerId, long t0, long t1, double cx, double cz, double y0,
									  double y1, double radius, double halfHeight, float damage, boolean ease, int slowTicks) {
		// This rejects zero, negative or NaN damage and any pass whose duration is not positive.
		if (!(damage > 0.0F && t1 > t0))
			return;
		THUNDER_HITS.add(new ThunderHit(sl, attackerId, t0, t1, cx, cz, y0, y1, radius, halfHeight, damage, ease, slowTicks,
				ConcurrentHashMap.newKeySet()));
	}

	private static void tickThunderHits(Level level) {
		if (!(level instanceof ServerLevel sl))
			return;
		long now = sl.getGameTime();
		if (now == LAST_THUNDER_HIT_TICK)
			return;
		LAST_THUNDER_HIT_TICK = now;
		if (THUNDER_HITS.isEmpty())
			return;
		// A pass stays live through t1 itself, because it is only removed once now exceeds t1.
		THUNDER_HITS.removeIf(h -> now > h.t1() || h.level() != sl);
		for (ThunderHit h : THUNDER_HITS) {
			if (now < h.t0())
				continue;
			// Progress runs from 0 to 1. With t0 100, t1 104 and now 102, p is 0.5, and with ease
			// k is 0.25.
			double p = (now - h.t0()) / (double) Math.max(1L, h.t1() - h.t0());
			if (p > 1.0)
				p = 1.0;
			double k = h.ease() ? p * p : p;
			double cy = h.y0() + (h.y1() - h.y0()) * k;
			double r = h.radius();
			double hh = h.halfHeight();
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class,
					new AABB(h.cx() - r, cy - hh, h.cz() - r, h.cx() + r, cy + hh + 1.2, h.cz() + r))) {
				if (!nt.isAlive())
					continue;
				if (h.attackerId() >= 0 && nt.getId() == h.attackerId())
					continue;
				if (h.hit().contains(nt.getId()))
					continue;
				double ddx = nt.getX() - h.cx();
				double ddz = nt.getZ() - h.cz();
				if (ddx * ddx + ddz * ddz > r * r)
					continue;
				double nTop = nt.getY() + nt.getBbHeight();
				if (nTop < cy - hh || nt.getY() > cy + hh)
					continue;
				h.hit().add(nt.getId());
				float dm = h.damage() * staticMultiplier(sl, nt);
				hurtWithCapturedWeapon(sl, h.attackerId(), nt, dm);
				addStaticCharge(sl, nt, 1, h.attackerId());
				if (h.slowTicks() > 0) {
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, h.slowTicks(), 1, true, false));
				}
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.5, nt.getZ(), SoundEvents.MACE_SMASH_AIR,
						SoundSource.PLAYERS, 0.7F, 1.15F + sl.random.nextFloat() * 0.25F);
				sl.playSound(null, nt.getX(), nt.getY() + nt.getBbHeight() * 0.5, nt.getZ(), SoundEvents.CONDUIT_ATTACK_TARGET,
						SoundSource.PLAYERS, 0.42F, 1.5F);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.55, nt.getZ(),
						26, 0.34, 0.44, 0.34, 0.26);
				PixelFx.send(sl, ParticleTypes.FLASH, nt.getX(), nt.getY() + nt.getBbHeight() * 0.6, nt.getZ(), 1, 0.0, 0.0, 0.0,
						0.0);
			}
		}
	}

	private static void thunderBoom(ServerLevel sl, double x, double y, double z, float s) {
		// The strength is clamped to 0..1. Higher values make every layer louder and lower in
		// pitch.
		float p = Math.max(0.0F, Math.min(1.0F, s));
		sl.playSound(null, x, y, z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 0.95F + 0.45F * p, 0.9F - 0.18F * p);
		sl.playSound(null, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.15F + 0.55F * p, 0.72F - 0.14F * p);
		sl.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F + 0.35F * p, 0.62F - 0.1F * p);
		sl.playSound(null, x, y, z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.45F + 0.4F * p, 0.58F - 0.12F * p);
	}

	private static void rollingThunder(ServerLevel sl, int nowTick, double cx, double cy, double cz, float p) {
		final int[] WHEN = {14, 31, 53, 82};
		final float[] GAIN = {0.70F, 0.46F, 0.28F, 0.15F};
		for (int i = 0; i < WHEN.length; i++) {
			final float gain = p * GAIN[i];
			final float pitch = 0.78F - 0.07F * i;
			// The echoes alternate sides and move further out. The first is at +3.5/−2.5 from the
			// centre and the second at −6/+8.
			final double ox = cx + ((i % 2 == 0) ? 7.0 : -6.0) * (i + 1) * 0.5;
			final double oz = cz + ((i % 2 == 0) ? -5.0 : 8.0) * (i + 1) * 0.5;
			TestProcedure.schedule(sl, nowTick + WHEN[i], () -> sl.playSound(null, ox, cy + 6.0, oz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, gain, pitch));
		}
	}

	private static void chargeSwell(ServerLevel sl, int nowTick, double x, double y, double z, int fastTicks, float volScale) {
		for (int i = 0; i < fastTicks; i++) {
			// Gain ramps from 0.28 to 1.0 of volScale. The max guard keeps fastTicks of 1 from
			// dividing by zero, and a value of 0 or less schedules nothing.
			float gain = volScale * (0.28F + 0.72F * i / Math.max(1, fastTicks - 1));
			float pitch = 0.62F + 0.11F * i;
			// The delays grow quadratically: 0, 3, 9, 17 ticks for the first four steps.
			int when = nowTick + (int) Math.round(i * i * 1.15 + i * 2.2);
			TestProcedure.schedule(sl, when, () -> {
				sl.playSound(null, x, y, z, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, gain * 0.85F, pitch + 0.55F);
				sl.playSound(null, x, y, z, SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, gain * 0.60F, pitch);
			});
		}
	}

	private static void staticCrackle(ServerLevel sl, double cx, double cy, double cz, double spread, int pops, float vol) {
		for (int i = 0; i < pops; i++) {
			double ox = cx + (sl.random.nextDouble() - 0.5) * spread * 2.0;
			double oz = cz + (sl.random.nextDouble() - 0.5) * spread * 2.0;
			sl.playSound(null, ox, cy, oz, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, vol, 1.35F + sl.random.nextFloat() * 0.55F);
		}
	}

	private static void applyStormcallGameplay(LivingEntity player, LivingEntity target, ServerLevel sl, float weaponDamage) {
		// -1 stands for no shooter, and every exclusion check below skips it.
		int shooterId = player == null ? -1 : player.getId();
		int now = TestProcedure.currentTick(sl);
		float strike = Math.max(1.2F, weaponDamage * 0.55F);
		// The target position is captured once, so every scheduled stage fires where the target
		// stood at the hit.
		double ax = target.getX(), ay = target.getY(), az = target.getZ();
		clearTheBlastZone(sl, player, ax, az, 10.0);

		TestProcedure.schedule(sl, now + 6, () -> {
			sl.playSound(null, ax, ay + 8, az, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.85F, 0.6F);
			sl.playSound(null, ax, ay + 8, az, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.66F);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 8, az, 40, 2.4, 0.55, 2.4, 0.02);
		});

		// The gaps between heartbeats shrink (8, 7, 5, 4, 3 ticks) to build toward the strikes.
		final int[] BEAT = {10, 18, 25, 30, 34, 37};
		for (int b = 0; b < BEAT.length; b++) {
			final int beat = b;
			float bv = 0.34F + 0.09F * beat;
			float bp = 0.52F + 0.06F * beat;
			TestProcedure.schedule(sl, now + BEAT[b], () -> {
				sl.playSound(null, ax, ay + 7, az, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, bv, bp);
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 7.4, az, 10, 2.1, 0.4, 2.1, 0.02);
			});
		}

		for (int s = 0; s < 5; s++) {
			final int k = s;
			TestProcedure.schedule(sl, now + 34 + k * 18, () -> {

				// This gives five distinct radii, 2.09, 0.55, 1.58, 2.6 and 1.06, all within the
				// 2.6 strike radius. The angle step is the golden angle, so the strikes spread
				// around the target.
				double rr = 0.55 + 2.05 * (((k * 7 + 3) % 5) / 4.0);
				double aa = k * 2.3998277;
				double rx = ax + Math.cos(aa) * rr;
				double rz = az + Math.sin(aa) * rr;

				sl.playSound(null, rx, ay + 8, rz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.55F, 1.35F + 0.05F * k);
				sl.playSound(null, rx, ay, rz, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.58F, 1.18F + 0.06F * k);
				staticCrackle(sl, rx, ay + 0.2, rz, 1.6, 2, 0.34F);

				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, rx, ay + 0.2, rz, 22, 0.35, 0.45, 0.35, 0.16);
				PixelFx.send(sl, ParticleTypes.FLASH, rx, ay + 0.6, rz, 1, 0.0, 0.0, 0.0, 0.0);

				for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class, new AABB(rx - 2.6, ay - 2.2, rz - 2.6, rx + 2.6, ay + 3.0, rz + 2.6))) {
					// Players are never hurt by the strikes or the final blast.
					if (!nt.isAlive() || nt instanceof Player)
						continue;
					if (shooterId >= 0 && nt.getId() == shooterId)
						continue;
					double dx = nt.getX() - rx, dz = nt.getZ() - rz;
					if (dx * dx + dz * dz > 2.6 * 2.6)
						continue;
					float dm = strike * 0.30F * staticMultiplier(sl, nt);
					hurtWithCapturedWeapon(sl, shooterId, nt, dm);
					addStaticCharge(sl, nt, 1, shooterId);
					nt.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 0, true, false));
				}
			});
		}

		TestProcedure.schedule(sl, now + 112, () -> {
			sl.playSound(null, ax, ay + 6, az, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.70F);
			sl.playSound(null, ax, ay + 6, az, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.1F, 0.74F);
			sl.playSound(null, ax, ay + 5, az, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.7F, 0.62F);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 4, az, 60, 0.9, 2.2, 0.9, 0.28);
		});
		for (int c = 0; c < 7; c++) {
			final int cc = c;
			TestProcedure.schedule(sl, now + 116 + cc * 3, () -> staticCrackle(sl, ax, ay + 3.5, az, 2.4, 2, 0.46F));
		}

		TestProcedure.schedule(sl, now + 140, () -> {
			thunderBoom(sl, ax, ay, az, 0.72F);
			sl.playSound(null, ax, ay, az, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.9F,
					0.62F);
			sl.playSound(null, ax, ay + 4, az, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.55F, 1.25F);
			// Scheduling uses TestProcedure's tick counter, while the thunder pass below is timed
			// in level game time.
			rollingThunder(sl, TestProcedure.currentTick(sl), ax, ay, az, 0.9F);
			long strikeNow = sl.getGameTime();
			// y0 equals y1, so this band does not move and the ease flag has no effect. It covers
			// ay+3 ± 4 for five ticks.
			addThunderHit(sl, shooterId, strikeNow, strikeNow + 4L, ax, az, ay + 3.0, ay + 3.0, 2.6, 4.0, strike * 0.55F,
					false, 40);

			PixelFx.send(sl, ParticleTypes.FLASH, ax, ay + 1, az, 1, 0.0, 0.0, 0.0, 0.0);
			PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, ax, ay + 0.4, az, 90, 1.2, 0.9, 1.2, 0.42);
			final double CORE_R2 = 2.6 * 2.6;
			final double SHOCK_R2 = 10.0 * 10.0;
			for (LivingEntity nt : (List<LivingEntity>) sl.getEntitiesOfClass(LivingEntity.class, new AABB(ax - 10, ay - 4, az - 10, ax + 10, ay + 5, az + 10))) {
				if (!nt.isAlive() || nt instanceof Player)
					continue;
				if (shooterId >= 0 && nt.getId() == shooterId)
					continue;
				double dx = nt.getX() - ax, dz = nt.getZ() - az;
				double d2 = dx * dx + dz * dz;
				if (d2 > SHOCK_R2)
					continue;
				boolean core = d2 <= CORE_R2;
				// With strike 5.5 (weapon 10), the core takes 14.3 and the ring takes 1.21, each
				// before staticMultiplier is applied.
				float dm = strike * (core ? 2.60F : 0.22F) * staticMultiplier(sl, nt);
				hurtWithCapturedWeapon(sl, shooterId, nt, dm);
				addStaticCharge(sl, nt, core ? 2 : 1, shooterId);
				if (core) {
					nt.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, true, false));
					sl.playSound(null, nt.getX(), nt.getY(), nt.getZ(), SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS,
							0.8F, 0.95F);
				} else {
					nt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, true, false));
					nt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false));
				}
				PixelFx.send(sl, ParticleTypes.ELECTRIC_SPARK, nt.getX(), nt.getY() + nt.getBbHeight() * 0.55, nt.getZ(),
						core ? 30 : 10, 0.35, 0.45, 0.35, core ? 0.26 : 0.12);
			}
		});
	}

	private static void applyWindGameplay(LivingEntity player, LivingEntity target, WeaponVisualEffectId fx, float weaponDamage) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		// Negative weapon damage is treated as 0. Effect ids other than these three do nothing.
		float impact = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
			applySandstormGameplay(player, target, sl, impact);
		} else if (fx == WeaponVisualEffectId.TEMPEST_EYE) {
			applyTempestGameplay(player, target, sl, impact);
		} else if (fx == WeaponVisualEffectId.ZEPHYR_WIND_LANCE) {
			applyZephyrGameplay(player, target, sl, impact);
		}
	}

    private static void applyZephyrGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int base = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        // -1 means no attacker; captureWindZone only skips the attacker when the id is
        // non-negative.
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double x = target.getX();
        final double y = target.getY() + target.getBbHeight() * 0.5;
        final double z = target.getZ();
        applyMovementHold(target, now + 80L, false, target.getY() + 0.55);
        sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.40F, 0.75F);
        sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.35F);
        // Example with weapon damage 10: each spear deals 3.8, while puncture is 0.9 clamped to
        // 0.60.
        final float hardHit = weaponDamage * 0.38F;
        final float puncture = Mth.clamp(weaponDamage * 0.09F, 0.05F, 0.60F);

        // Three spears: a throw sound, then a hit a few ticks later if the target is still in place.
        final int[] throwTicks = {24, 28, 33};
        // Each hit follows its throw by 9 ticks. The loop is sized by throwTicks, so both arrays
        // must stay the same length.
        final int[] hitTicks = {33, 37, 42};
        for (int spear = 0; spear < throwTicks.length; spear++) {
            final int throwAt = throwTicks[spear];
            final int hitAt = hitTicks[spear];
            final float throwPitch = 1.22F + spear * 0.08F;
            final float hitPitch = 1.55F + spear * 0.10F;
            TestProcedure.schedule(sl, base + throwAt, () ->
                    sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.TRIDENT_THROW,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.46F, throwPitch));
            TestProcedure.schedule(sl, base + hitAt, () -> {
                // The captured target may have died or changed level before the scheduled tick.
                if (!target.isAlive() || target.level() != sl) {
                    return;
                }
                if (signatureContact(target, x, y, z, 0.75)) {
                    hurtWithCapturedWeapon(sl, ownerId, target, hardHit);
                }
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.52F, throwPitch + 0.08F);
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.30F, hitPitch);
            });
        }

        // Periodic pulse damage while the target is held.
        for (int pressure = 12; pressure <= 60; pressure += 16) {
            // Pulses run at base + 12, 28, 44 and 60, all before the 80-tick follow-up.
            TestProcedure.schedule(sl, base + pressure, () -> {
                if (!target.isAlive() || target.level() != sl) {
                    return;
                }
                hurtWithCapturedWeapon(sl, ownerId, target, puncture);
                sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.28F, 1.30F);
            });
        }
        // Runs 80 ticks after the cast, the same length as the movement hold above.
        TestProcedure.schedule(sl, base + 80, () -> {
            if (!target.isAlive() || target.level() != sl) {
                return;
            }
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, true, true));
            sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.60F, 0.95F);
            sl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.34F, 1.20F);
        });
    }

    /** Sand column zone around the target that blinds, lifts and ejects creatures at the top. */
    private static void applySandstormGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int t0 = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double eye = target.getY();
        // Example: weapon damage 10 gives 0.7, clamped to 0.45 per pulse.
        final float mark = Mth.clamp(weaponDamage * 0.07F, 0.04F, 0.45F);
        // Arguments after baseY are radius, rise, spin, pulse, period, attacker, flight min/max,
        // blind, converge and release. Release 0 gives the sideways fling.
        final WindZone zone = new WindZone(sl, now, now + 140L, cx, cz, eye,
                4.2, 7.6, 0.30, mark, 12, ownerId, 55, 105, true, false, 0);
        WIND_ZONES.add(zone);
        final int caught = captureWindZone(zone, sl);
        if (attacker instanceof ServerPlayer p) {
            // The radius and rise in this text are literal and must match the zone arguments
            // above.
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a76[Temp\u00eate de sable] \u00a7f" + caught
                            + " cr\u00e9ature(s) happ\u00e9e(s) \u00a77\u2014 rayon 4,2 \u00b7 mont\u00e9e 7,6 \u00b7 c\u00e9cit\u00e9 \u00b7 \u00e9jection au sommet"), true);
        }
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_SLIDE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.70F, 0.62F);
        // Ten rustles at k = 12, 26, …, 138, all inside the 140-tick zone.
        for (int k = 12; k < 140; k += 14) {
            TestProcedure.schedule(sl, t0 + k, () -> sl.playSound(null, cx, cy, cz,
                    net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.22F, 0.55F));
        }
        TestProcedure.schedule(sl, t0 + 40, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT, net.minecraft.sounds.SoundSource.PLAYERS,
                0.30F, 0.80F));
        TestProcedure.schedule(sl, t0 + 96, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, net.minecraft.sounds.SoundSource.PLAYERS,
                0.55F, 0.70F));
        TestProcedure.schedule(sl, t0 + 140, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS,
                0.60F, 0.55F));
    }

    /** Wind eye zone around the target that lifts creatures and ejects them randomly at the top. */
    private static void applyTempestGameplay(LivingEntity attacker, LivingEntity target, ServerLevel sl,
            float weaponDamage) {
        final int t0 = TestProcedure.currentTick(sl);
        final long now = sl.getGameTime();
        final int ownerId = attacker == null ? -1 : attacker.getId();
        final double cx = target.getX();
        final double cy = target.getY() + target.getBbHeight() * 0.5;
        final double cz = target.getZ();
        final double eye = target.getY();
        final float mark = Mth.clamp(weaponDamage * 0.08F, 0.05F, 0.60F);
        final WindZone zone = new WindZone(sl, now, now + 170L, cx, cz, eye,
                4.6, 10.5, 0.34, mark, 10, ownerId, 70, 130, false, false, 0);
        WIND_ZONES.add(zone);
        final int caught = captureWindZone(zone, sl);
        if (attacker instanceof ServerPlayer p) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a7b[\u0152il du cyclone] \u00a7f" + caught
                            + " cr\u00e9ature(s) happ\u00e9e(s) \u00a77\u2014 rayon 4,6 \u00b7 mont\u00e9e 10,5 \u00b7 \u00e9jection al\u00e9atoire au sommet"), true);
        }
        // With no catch the zone stays registered and may still capture later; only the full
        // soundtrack is skipped.
        if (caught <= 0) {
            sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.55F, 0.60F);
            return;
        }
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.90F, 0.55F);
        sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 0.60F);
        for (int k = 20; k <= 160; k += 20) {
            // Integer division steps pitch by 0.05 per flap, from 0.83 at k=20 to 1.18 at k=160.
            final float pitch = 0.78F + (k / 20) * 0.05F;
            TestProcedure.schedule(sl, t0 + k, () -> sl.playSound(null, cx, cy, cz,
                    net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.50F, pitch));
        }
        TestProcedure.schedule(sl, t0 + 90, () -> sl.playSound(null, cx, cy, cz,
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS,
                0.22F, 1.45F));
        TestProcedure.schedule(sl, t0 + 170, () -> {
            // Both sounds sit 10.5 above mid-height, matching the zone's rise.
            sl.playSound(null, cx, cy + 10.5, cz,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.PLAYERS,
                    0.65F, 0.85F);
            sl.playSound(null, cx, cy + 10.5, cz,
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.45F, 1.35F);
        });
    }

    /**
     * Captures non-player creatures inside the zone that are not already held or on recapture cooldown.
     * Returns how many were captured.
     */
    private static int captureWindZone(WindZone zone, ServerLevel sl) {
        final long now = sl.getGameTime();
        if (now >= zone.expires()) {
            return 0;
        }
        final double r = zone.radius();
        final double top = zone.baseY() + zone.rise();
        final net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(zone.cx() - r,
                zone.baseY() - 2.0, zone.cz() - r, zone.cx() + r, top + 2.5, zone.cz() + r);
        int caught = 0;
        for (final LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box)) {
            if (!e.isAlive() || e instanceof Player) {
                continue;
            }
            if (zone.attackerId() >= 0 && e.getId() == zone.attackerId()) {
                continue;
            }
            final double dx = e.getX() - zone.cx();
            final double dz = e.getZ() - zone.cz();
            final double d2 = dx * dx + dz * dz;
            // The search box is a square with vertical margins; this narrows it to a cylinder.
            // Entities more than 1.5 above the top are also ignored.
            if (d2 > r * r || e.getY() > top + 1.5) {
                continue;
            }
            // An entity already lifting keeps its first hold; overlapping zones never restart it.
            if (WIND_HOLDS.containsKey(e.getId())) {
                continue;
            }
            final Long pause = WIND_RECAPTURE.get(e.getId());
            if (pause != null && now < pause) {
                continue;
            }
            rememberSignatureAi(e);
            // The wind hold replaces any movement hold on the same entity.
            MOVEMENT_HOLDS.remove(e.getId());
            final RandomSource rnd = e.getRandom();
            // Start radius is the current horizontal distance, raised to at least 0.6 so the
            // spiral never starts on the axis.
            final double r0 = Math.max(0.6, Math.min(r, Math.sqrt(d2)));
            // Unless the zone converges, about a third of the creatures end near the eye and the rest on a wider ring.
            final boolean hitsEye = zone.converge() || rnd.nextFloat() < 0.32F;
            // Example for radius 4.2: eye endings fall in 0.25–0.80 and ring endings in 1.3–3.61.
            // Converging zones end in 0.18–1.13.
            final double r1 = zone.converge() ? 0.18 + rnd.nextDouble() * 0.95
                    : (hitsEye ? 0.25 + rnd.nextDouble() * 0.55 : 1.3 + rnd.nextDouble() * Math.max(0.6, r * 0.55));
            final double spin = zone.spin() * (0.70 + rnd.nextDouble() * 0.85);
            final double rise = zone.rise() * (0.80 + rnd.nextDouble() * 0.28);
            // Climb is relative to the entity's own Y and is at least 1.2. Example: baseY 64,
            // scaled rise 7.6, entity at 64 gives 7.6. An entity already above the top still rises
            // by 1.2.
            final double targetY = Math.max(1.2, zone.baseY() + rise - e.getY());
            // Flight length is uniform over flightMin..flightMax inclusive. Example: 55..105 gives
            // span 51. The floor of 1 keeps nextInt's bound positive if flightMax is below
            // flightMin.
            final int span = Math.max(1, zone.flightMax() - zone.flightMin() + 1);
            final long duration = zone.flightMin() + rnd.nextInt(span);
            // The phase is the entity's current bearing, so the spiral starts on its side of the
            // centre instead of jumping across.
            WIND_HOLDS.put(e.getId(), new WindHold(now + duration, now, zone.cx(), zone.cz(),
                    e.getY(), r0, r1, targetY, Math.atan2(dz, dx), spin, zone.pulse(),
                    zone.period(), zone.attackerId(), rnd.nextDouble() * Math.PI * 2.0, zone.release()));
            if (zone.blind()) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 90, 1, false, true, true));
            }
            caught++;
        }
        return caught;
    }

    /** Runs once per game tick: expires recapture cooldowns, ticks the ghost-block mask and updates the zones. */
    private static void tickWindZones(Level level) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        final long now = sl.getGameTime();
        // This may be reached several times per game tick; the guard makes cooldown purges and
        // zone captures run once per tick.
        if (now == LAST_WIND_ZONE_TICK) {
            return;
        }
        LAST_WIND_ZONE_TICK = now;
        if (!WIND_RECAPTURE.isEmpty()) {
            // Purging only bounds map size; captureWindZone compares against the deadline itself.
            WIND_RECAPTURE.values().removeIf(until -> now >= until);
        }
        if (!SURGE_RECAPTURE.isEmpty()) {
            SURGE_RECAPTURE.values().removeIf(until -> now >= until);
        }
        // The ghost-block mask is ticked even when no wind zone is active.
        GhostBlockMask.tick(sl);
        if (WIND_ZONES.isEmpty()) {
            return;
        }
        // Expired zones and zones from another level are dropped before capturing. The list
        // iterates over a snapshot, so additions during capture do not disturb the loop.
        WIND_ZONES.removeIf(z -> now >= z.expires() || z.level() != sl);
        for (final WindZone z : WIND_ZONES) {
            captureWindZone(z, sl);
        }
    }

    /** Debug entry: applies a wind effect to the living entity nearest to the given point. */
    public static boolean debugWindGameplay(ServerPlayer player, WeaponVisualEffectId fx, net.minecraft.world.phys.Vec3 at) {
        if (player == null || fx == null || at == null || !(player.level() instanceof ServerLevel sl)) {
            return false;
        }
        if (fx != WeaponVisualEffectId.ZEPHYR_WIND_LANCE
                && fx != WeaponVisualEffectId.SANDSTORM_DUNE
                && fx != WeaponVisualEffectId.TEMPEST_EYE) {
            return false;
        }
        // Picks the nearest living entity in a 7×7×7 box, excluding the caller; ties keep the
        // first found.
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : sl.getEntitiesOfClass(
                LivingEntity.class, new net.minecraft.world.phys.AABB(at.x - 3.5, at.y - 3.5, at.z - 3.5,
                        at.x + 3.5, at.y + 3.5, at.z + 3.5))) {
            if (entity == player || !entity.isAlive()) {
                continue;
            }
            final double distance = entity.distanceToSqr(at);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        if (best == null) {
            return false;
        }
        applyWindGameplay(player, best, fx, signatureBaseDamage(player, best));
        return true;
    }

    // ── Server-side wind lift physics ─────────────────────────────────────────────

    private static void tickWindHold(LivingEntity entity) {
        final WindHold h = WIND_HOLDS.get(entity.getId());
        if (h == null) {
            return;
        }
        final Level level = entity.level();
        final long now = level.getGameTime();
        if (!entity.isAlive() || now >= h.expires()) {
            releaseWindHold(entity, h);
            return;
        }
        // AI and target are cleared every tick, so nothing the mob does between ticks fights the
        // lift.
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setTarget(null);
        }
        entity.stopUsingItem();
        final double age = now - h.started();
        // Duration is floored at 1 so the progress division can never divide by zero.
        final double duration = Math.max(1.0, h.expires() - h.started());
        double progress = Math.max(0.0, Math.min(1.0, age / duration));
        double nextProgress = Math.max(0.0, Math.min(1.0, (age + 1.0) / duration));
        // Radius moves linearly from r0 to r1 with a ±0.34 sine wobble on top. The floor of 0.12
        // keeps the entity off the exact axis even when r1 plus a negative wobble would cross
        // zero.
        final double radius = Math.max(0.12, h.r0() + (h.r1() - h.r0()) * progress
                + 0.34 * Math.sin(age * 0.17 + h.wobble()));
        final double nextRadius = Math.max(0.12, h.r0() + (h.r1() - h.r0()) * nextProgress
                + 0.34 * Math.sin((age + 1.0) * 0.17 + h.wobble()));
        final double angle = h.phase() + age * h.spin();
        final double nextAngle = h.phase() + (age + 1.0) * h.spin();
        // Height follows sin(progress·π/2), so the climb is fast at first and flattens out at
        // baseY + rise when progress reaches 1. A ±0.20 bob is added on top, so the entity ends
        // within 0.20 of the full height.
        double currentY = h.baseY() + h.rise() * Math.sin(progress * Math.PI * 0.5)
                + 0.20 * Math.sin(age * 0.23 + h.wobble() * 1.7);
        double nextY = h.baseY() + h.rise() * Math.sin(nextProgress * Math.PI * 0.5)
                + 0.20 * Math.sin((age + 1.0) * 0.23 + h.wobble() * 1.7);
        final double x = h.cx() + Math.cos(angle) * radius;
        final double z = h.cz() + Math.sin(angle) * radius;
        final double nextX = h.cx() + Math.cos(nextAngle) * nextRadius;
        final double nextZ = h.cz() + Math.sin(nextAngle) * nextRadius;
        // The entity is placed on this tick's spiral point, and its velocity points at next tick's
        // point. Vertical velocity is floored at 0.08, so the reported motion is always upward
        // even when the bob descends.
        entity.teleportTo(x, currentY, z);
        entity.setDeltaMovement(nextX - x, Math.max(0.08, nextY - currentY), nextZ - z);
        entity.fallDistance = 0.0F;
        entity.hurtMarked = true;
        // Pulse damage lands every period ticks but never on the capture tick. Example: period 12
        // and a 55-tick flight hit at ages 12, 24, 36 and 48. Age comes from whole tick counts, so
        // the modulo is exact.
        if (h.period() > 0 && age > 0.0 && age % h.period() == 0.0 && h.pulse() > 0.0F
                && entity.level() instanceof ServerLevel sl) {
            hurtWithCapturedWeapon(sl, h.attackerId(), entity, h.pulse());
        }
    }

    private static void releaseWindHold(LivingEntity entity, WindHold h) {
        // The hold is removed first, so a dead entity is also cleared and the next tick does not
        // act on it again.
        WIND_HOLDS.remove(entity.getId());
        refreshSignatureAi(entity);
        if (!entity.isAlive()) {
            return;
        }
        final RandomSource rnd = entity.getRandom();
        final float angle = rnd.nextFloat() * Mth.TWO_PI;
        final boolean tempestGeyser = h.release() == 1;
        // Release mode 1 is a mostly vertical geyser; any other mode is a strong sideways fling.
        final float horizontal = tempestGeyser ? 0.30F + rnd.nextFloat() * 0.55F : 2.05F + rnd.nextFloat() * 1.35F;
        // Geyser: horizontal 0.30–0.85, vertical 1.85–2.40. Fling: horizontal 2.05–3.40, vertical
        // 1.12–1.60.
        final double vertical = tempestGeyser ? 1.85 + rnd.nextFloat() * 0.55 : 1.12 + rnd.nextFloat() * 0.48;
        entity.setDeltaMovement(Math.cos(angle) * horizontal, vertical, Math.sin(angle) * horizontal);
        // The 70-tick cooldown stops a still-active zone from recapturing the entity on the next
        // tick.
        WIND_RECAPTURE.put(entity.getId(), entity.level().getGameTime() + 70L);
        entity.fallDistance = 0.0F;
        entity.hurtMarked = true;
        entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0, false, true, true));
        if (h.pulse() > 0.0F && entity.level() instanceof ServerLevel sl) {
            // Final hit is three pulses capped at 4. Example: pulse 0.45 gives 1.35; the cap
            // applies only above 1.33.
            hurtWithCapturedWeapon(sl, h.attackerId(), entity, Math.min(4.0F, h.pulse() * 3.0F));
        }
    }

    private static void applyEarthGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx,
            float weaponDamage) {
        if (!(target.level() instanceof ServerLevel sl)) {
            return;
        }
        // The soundtrack is scheduled for every earth effect before the per-effect gameplay.
        scheduleEarthSoundtrack(sl, target, fx);
        if (fx == WeaponVisualEffectId.TITAN_GRASP) {
            applyTitanGameplay(attacker, target, sl, weaponDamage);
        } else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
            applyRallyGameplay(target, sl);
        } else if (fx == WeaponVisualEffectId.SEISMIC_TECTONIC) {
            applySeismicToNearbyEnemies(attacker, target, sl, weaponDamage);
        } else if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
            applyWindGameplay(attacker, target, fx, weaponDamage);
        }
    }

    private static void applyWoodGameplay(LivingEntity attacker, LivingEntity target, WeaponVisualEffectId fx) {
        applyWoodGameplay(attacker, target, fx, sizeScaleOf(target), signatureBaseDamage(attacker, target));
    }

private static void applyWoodGameplay(LivingEntity attacker, LivingEntity target,
		WeaponVisualEffectId fx, float visualScale, float weaponDamage) {
	if (!(target.level() instanceof ServerLevel sl))
		return;
	// Two clocks are kept apart: scheduled callbacks use the scheduler tick, while hold expiry is
	// compared against level game time.
	int scheduleNow = TestProcedure.currentTick(sl);
	long gameNow = sl.getGameTime();
	// -1 stands for no attacker and is captured so delayed hits do not keep the attacker entity.
	int attackerId = attacker == null ? -1 : attacker.getId();
	// Positions are captured once, so every delayed sound plays where the hit landed even after
	// the target moves.
	double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.5F, z = target.getZ();
	if (fx == WeaponVisualEffectId.THORN_MAW_ROOT) {
		// Lift the target slightly and hold it fully stunned for 60 ticks.
		double liftedY = target.getY() + 0.48 * Mth.clamp(visualScale, 0.30F, 4.0F);
		applyMovementHold(target, gameNow + 60L, true, liftedY);
		// Small recurring hits while the root still holds the target.
		for (int delay = 7; delay <= 56; delay += 7)
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
				// Skips the hit if the target died, changed level, or its hold was released or
				// replaced by a non-stunning one.
				if (!target.isAlive() || target.level() != sl || hold == null || !hold.fullStun())
					return;
				// The fraction is between 0.001 and 0.0015, so a weapon damage of 10 deals 0.010
				// to 0.015 per tick.
				float randomPart = 0.001F + sl.random.nextFloat() * 0.0005F;
				hurtWithCapturedWeapon(sl, attackerId, target, weaponDamage * randomPart);
			});
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.55F, 0.58F,
			SoundEvents.BAMBOO_BREAK, 1.30F, 0.76F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.MANGROVE_ROOTS_BREAK, 1, 9,
			2.7F, 0.86F, 0.85F, 1.45F, 0.70F, 1.18F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.WEEPING_VINES_PLACE, 4, 5, 3,
			1.25F, 0.82F, 1.26F);
		for (int k = 0; k < 4; k++) {
			// Four rising pitches, 1.30 to 1.66, play at ticks 14, 25, 36 and 47.
			final float pit = 1.30F + k * 0.12F;
			TestProcedure.schedule(sl, scheduleNow + 14 + k * 11,
				() -> chaosSfx(sl, x, y, z, SoundEvents.CAVE_VINES_BREAK, 1.05F, pit));
		}
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.VINE_BREAK, 45, 7, 3,
			1.30F, 1.05F, 0.62F);
	} else if (fx == WeaponVisualEffectId.ZEPHYR_WIND_LANCE
			|| fx == WeaponVisualEffectId.TEMPEST_EYE)
		applyWindGameplay(attacker, target, fx, weaponDamage);
	else if (fx == WeaponVisualEffectId.WILDWOOD_AWAKENING) {
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.55F, 0.52F,
			SoundEvents.ROOTED_DIRT_BREAK, 1.30F, 0.84F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.MANGROVE_ROOTS_PLACE, 4, 8,
			2.8F, 0.88F, 0.90F, 1.45F, 0.64F, 1.02F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.WOOD_PLACE, 3, 7, 4,
			1.45F, 0.62F, 1.16F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.SPORE_BLOSSOM_PLACE, 9, 10,
			3.0F, 1.06F, 1.15F, 0.70F, 1.26F, 1.74F);
		TestProcedure.schedule(sl, scheduleNow + 20,
			() -> chaosSfx(sl, x, y, z, SoundEvents.AZALEA_LEAVES_PLACE, 1.35F, 0.88F));
		TestProcedure.schedule(sl, scheduleNow + 44,
			() -> chaosSfx(sl, x, y, z, SoundEvents.MOSS_PLACE, 1.15F, 1.05F));
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.ROOTED_DIRT_PLACE, 59, 7, 2,
			1.40F, 0.92F, 0.56F);
	} else if (fx == WeaponVisualEffectId.VERDANT_SAP_BLOOM) {
		// Both ends are offset by 96 ticks, but the release matches the hold by its game-time
		// expiry.
		long holdEndGame = gameNow + 96L;
		int holdEndSchedule = scheduleNow + 96;
		applyMovementHold(target, holdEndGame, false);
		chaosHit(sl, x, y, z, SoundEvents.WARDEN_EMERGE, 1.5F, 0.56F,
			SoundEvents.BONE_MEAL_USE, 1.3F, 1.05F);
		chaosSwell(sl, scheduleNow, x, y, z, SoundEvents.CHERRY_WOOD_PLACE, 2, 8, 4,
			1.5F, 0.66F, 1.34F);
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.WOOD_PLACE, 5, 7,
			2.4F, 1.14F, 1.20F, 0.80F, 0.86F, 1.22F);
		TestProcedure.schedule(sl, scheduleNow + 25,
			() -> chaosHit(sl, x, y, z, SoundEvents.AZALEA_LEAVES_PLACE, 1.40F, 0.92F,
				SoundEvents.CHERRY_LEAVES_PLACE, 1.10F, 1.18F));
		TestProcedure.schedule(sl, scheduleNow + 34,
			() -> chaosHit(sl, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, 1.35F, 1.42F,
				SoundEvents.CAVE_VINES_PICK_BERRIES, 1.05F, 1.10F));
		chaosRoll(sl, scheduleNow, x, y, z, SoundEvents.BIG_DRIPLEAF_TILT_UP, 40, 4,
			5.0F, 1.08F, 0.95F, 1.25F, 1.30F, 0.88F);
		chaosFade(sl, scheduleNow, x, y, z, SoundEvents.ROOTED_DIRT_PLACE, 63, 6, 2,
			1.35F, 0.96F, 0.58F);
		TestProcedure.schedule(sl, scheduleNow + 74, () -> {
			if (!target.isAlive() || target.level() != sl)
				return;
			hurtWithCapturedWeapon(sl, attackerId, target, weaponDamage * 2.0F);
			chaosHit(sl, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), 1.45F, 1.30F,
				SoundEvents.AZALEA_LEAVES_BREAK, 1.20F, 0.78F);
		});
		// If the hold was refreshed with a different expiry, this release finds no match and does
		// nothing.
		TestProcedure.schedule(sl, holdEndSchedule, () -> releaseMovementHold(target, holdEndGame));
	}
}
private static void dragMovementHold(LivingEntity target, double x, double z) {
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null)
		return;
	// Only x and z change; expiry, stun and burial settings carry over.
	MOVEMENT_HOLDS.put(target.getId(), new MovementHold(hold.expires(), x, hold.y(), z,
		hold.previousNoAi(), hold.fullStun(), hold.releaseY(), hold.started(), hold.burialDepth()));
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun) {
	applyMovementHold(target, expires, fullStun, Double.NaN);
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY) {
	applyMovementHold(target, expires, fullStun, requestedY, Double.NaN);
}
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY,
		double releaseY) {
	applyMovementHold(target, expires, fullStun, requestedY, releaseY, 0L, 0.0D);
}
/**
 * NaN in requestedY or releaseY means "not given": keep the held Y, or skip the release teleport.
 */
private static void applyMovementHold(LivingEntity target, long expires, boolean fullStun, double requestedY,
		double releaseY, long started, double burialDepth) {
	// The baseline must be recorded before NoAI is forced below, or the forced value would become
	// the baseline.
	rememberSignatureAi(target);
	MovementHold previous = MOVEMENT_HOLDS.get(target.getId());
	// A stacked hold keeps the first hold's NoAI and x/z, so repeated hits do not drift the
	// anchor.
	boolean previousNoAi = previous != null ? previous.previousNoAi()
		: target instanceof Mob mob && mob.isNoAi();
	double x = previous != null ? previous.x() : target.getX();
	double y = Double.isNaN(requestedY) ? previous != null ? previous.y() : target.getY() : requestedY;
	double z = previous != null ? previous.z() : target.getZ();
	MOVEMENT_HOLDS.put(target.getId(), new MovementHold(
		expires, x, y, z, previousNoAi, fullStun, releaseY, started, burialDepth));
	if (fullStun) {
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
	} else
		refreshSignatureAi(target);
	target.setDeltaMovement(Vec3.ZERO);
	target.teleportTo(x, y, z);
	// Clearing fall distance stops teleports during the hold from building up fall damage.
	target.fallDistance = 0.0F;
}
private static void rememberSignatureAi(LivingEntity target) {
	if (target instanceof Mob mob)
		SIGNATURE_BASELINE_NO_AI.computeIfAbsent(target.getId(), unused -> mob.isNoAi());
}
private static void refreshSignatureAi(LivingEntity target) {
	if (!(target instanceof Mob mob))
		return;
	int id = target.getId();
	MovementHold wood = MOVEMENT_HOLDS.get(id);
	boolean soul = SOUL_HOLDS.containsKey(id);
	boolean wind = WIND_HOLDS.containsKey(id);
	boolean surf = SURGE_RIDES.containsKey(id);
	boolean voidHold = isVoidStunned(mob);
	// The baseline is restored and forgotten only when no signature effect still holds the mob.
	if (wood == null && !soul && !wind && !surf && !voidHold) {
		Boolean baseline = SIGNATURE_BASELINE_NO_AI.remove(id);
		if (baseline != null)
			mob.setNoAi(baseline);
	} else {
		boolean baseline = SIGNATURE_BASELINE_NO_AI.getOrDefault(id, mob.isNoAi());
		// Full-stun signatures temporarily force NoAI while they are active.
		boolean fullyDisabled = soul || wind || surf || voidHold
			|| wood != null && wood.fullStun();
		mob.setNoAi(baseline || fullyDisabled);
	}
}
private static void releaseMovementHold(LivingEntity target, long expectedExpiry) {
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null || hold.expires() != expectedExpiry)
		return;
	// The entry is removed before refreshing, so the refresh no longer counts this hold.
	MOVEMENT_HOLDS.remove(target.getId());
	refreshSignatureAi(target);
	if (!Double.isNaN(hold.releaseY()))
		target.teleportTo(hold.x(), hold.releaseY(), hold.z());
	target.setDeltaMovement(Vec3.ZERO);
	target.fallDistance = 0.0F;
	target.hurtMarked = true;
}
private static boolean isSignatureFullyStunned(Entity entity) {
	if (!(entity instanceof LivingEntity living))
		return false;
	long now = living.level().getGameTime();
	MovementHold wood = MOVEMENT_HOLDS.get(living.getId());
	SoulHold soul = SOUL_HOLDS.get(living.getId());
	// A wood hold counts only while it is full-stun and unexpired; any live soul hold counts.
	return wood != null && wood.fullStun() && now < wood.expires()
		|| soul != null && now < soul.expires()
		|| isVoidStunned(living);
}
@SubscribeEvent
public static void onSignatureHoldTick(EntityTickEvent.Post event) {
	if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide())
		return;
	tickSignaturePoison(target);
	tickSoulBurn(target);
	tickSoulHold(target);
	tickWindZones(target.level()); tickShockZones(target.level());
	tickThunderHits(target.level()); tickWindHold(target); tickSurgeRide(target);
	tickEclipseCage(target); tickBleed(target); tickBloodPools(target.level());
	tickVoidMark(target); tickVoidGrip(target); tickChaosDiscord(target);
	sweepVoidTables(target.level()); sweepChaosTables(target.level());
	// A surge ride controls position itself, so the movement hold is not applied this tick.
	if (SURGE_RIDES.containsKey(target.getId()))
		return;
	MovementHold hold = MOVEMENT_HOLDS.get(target.getId());
	if (hold == null)
		return;
	// A wind hold takes precedence and drops any movement hold on the same entity.
	if (WIND_HOLDS.containsKey(target.getId())) {
		MOVEMENT_HOLDS.remove(target.getId());
		refreshSignatureAi(target); return;
	}
	long now = target.level().getGameTime();
	if (!target.isAlive() || now >= hold.expires()) {
		releaseMovementHold(target, hold.expires());
		return;
	}
	// NoAI and the cleared target are reasserted every tick while a full stun lasts.
	if (hold.fullStun()) {
		if (target instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setTarget(null);
		}
		target.stopUsingItem();
	}
	target.setDeltaMovement(Vec3.ZERO);
	// A positive burial depth sinks the target below releaseY over ticks 60-112 of the hold;
	// a negative one raises it above the held Y over the first 20 ticks.
	double heldY = hold.y();
	// With depth 1.0, at started+86 the smoothed factor is 0.5, so the target sits 0.5 below
	// releaseY.
	if (hold.burialDepth() > 0.0D)
		heldY = hold.releaseY() - hold.burialDepth()
			* smoothTick(now, hold.started() + 60L, hold.started() + 112L);
	else if (hold.burialDepth() < 0.0D)
		heldY = hold.y() - hold.burialDepth() * smoothTick(now, hold.started(), hold.started() + 20L);
	target.teleportTo(hold.x(), heldY, hold.z());
	target.fallDistance = 0.0F;
}
private static void tickSoulHold(LivingEntity target) {
	SoulHold hold = SOUL_HOLDS.get(target.getId());
	if (hold == null)
		return;
	long now = target.level().getGameTime();
	if (!target.isAlive() || now >= hold.expires()) {
		releaseSoulHold(target, hold.expires());
		return;
	}
	if (target instanceof Mob mob) {
		mob.setNoAi(true);
		mob.setTarget(null);
	}
	target.stopUsingItem();
	if (now >= hold.riseEnd() && target.level() instanceof ServerLevel sl) {
		SoulBurn current = SOUL_BURNS.get(target.getId());
		// The burn is replaced when missing, ending sooner than the hold, or on another period,
		// keeping a 6-tick burn until the hold ends.
		if (current == null || current.expires() < hold.expires() || current.period() != 6)
			SOUL_BURNS.put(target.getId(), new SoulBurn(
				hold.expires(), now, hold.attackerId(), hold.weaponDamage(), 6));
	}
	// Phases: rest at baseY, eased rise, hover at targetY, then an eased descent that lands at
	// expiry.
	double y;
	if (now < hold.riseStart())
		y = hold.baseY();
	else if (now < hold.riseEnd())
		y = Mth.lerp(smoothTick(now, hold.riseStart(), hold.riseEnd()), hold.baseY(), hold.targetY());
	else if (now < hold.descendStart())
		y = hold.targetY();
	else
		y = Mth.lerp(smoothTick(now, hold.descendStart(), hold.expires()), hold.targetY(), hold.baseY());
	target.setDeltaMovement(Vec3.ZERO);
	target.teleportTo(hold.x(), y, hold.z());
	target.fallDistance = 0.0F;
}
private static float smoothTick(long now, long start, long end) {
	// Smoothstep over [start, end]; max(1) avoids dividing by zero when they are equal. A quarter
	// of the way gives 0.15625, halfway gives 0.5.
	float x = Mth.clamp((now - start) / (float) Math.max(1L, end - start), 0.0F, 1.0F);
	return x * x * (3.0F - 2.0F * x);
}
// A fully stunned entity cannot perform an ordinary attack.
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onWoodHeldAttack(AttackEntityEvent event) {
	if (isSignatureFullyStunned(event.getEntity()))
		event.setCanceled(true);
}
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onWoodHeldDamage(LivingIncomingDamageEvent event) {
	// Cancels any incoming damage credited to a stunned entity, whatever the weapon.
	if (event.getSource().getEntity() instanceof LivingEntity attacker
			&& isSignatureFullyStunned(attacker))
		event.setCanceled(true);
}
private static String animationFamily(ItemStack weapon) {
	CompoundTag tag = DeepNbt.tag(weapon);
	// Returns null when the stack has no tag.
	if (tag == null)
		return null;
	return AnimFamily.canonical(tag.getString("DlbAnimFamily"));
}

    /** Grand coup anime: 40% de chance de jouer le VFX suivant de la famille et son gameplay; sinon +5% de degats. */
    private static void handleAnimMelee(ServerLevel sl,
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            LivingEntity attacker, LivingEntity target, ItemStack weapon, String family) {
        // The amount is captured before any multiplier, so family gameplay works from the incoming
        // damage and not the boosted one. Negative amounts are clamped to 0.
        float capturedWeaponDamage = Math.max(0f, event.getAmount());
        // 40% de chance de declencher le grand coup
        int roll = sl.random.nextInt(100);
        // The attacker reference sits at 62% of its height and the target reference at mid-height.
        // The other paths use the same offsets.
        float ax = (float) attacker.getX(), ay = (float) (attacker.getY() + attacker.getBbHeight() * 0.62F), az = (float) attacker.getZ();
        float tx = (float) target.getX(), ty = (float) (target.getY() + target.getBbHeight() * 0.5F), tz = (float) target.getZ();
        // Any family not listed falls back to the wood pool.
        WeaponVisualEffectId[] pool = "fire".equals(family) ? ANIM_FIRE : "poison".equals(family) ? ANIM_POISON
                : "earth".equals(family) ? ANIM_EARTH : "metal".equals(family) ? ANIM_METAL
                : "light".equals(family) ? ANIM_LIGHT : "water".equals(family) ? ANIM_WATER
                : "thunder".equals(family) ? ANIM_THUNDER : "shadow".equals(family) ? ANIM_SHADOW
                : "blood".equals(family) ? ANIM_BLOOD : "void".equals(family) ? ANIM_VOID : "chaos".equals(family) ? ANIM_CHAOS : "wind".equals(family) ? ANIM_WIND : ANIM_WOOD;
        // The roll is 0..99, so 60 values give a normal hit and 40 give a big hit. Example: 10
        // damage becomes 10.5.
        if (roll < 60) {
            // Coup normal: +5% de degats
            event.setAmount(event.getAmount() * 1.05F);
            return;
        }
        // The sequence cursor is stored on the weapon. A missing tag reads as 0, and floorMod
        // brings negative or oversized stored values back into range. Example: with 3 effects and
        // a stored 2, pool[2] plays and 0 is stored. The tag only persists through the commit.
        net.minecraft.nbt.CompoundTag tag = DeepNbt.getOrCreateTag(weapon);
        int sequence = Math.floorMod(tag.getInt("DlbAnimNext"), pool.length);
        tag.putInt("DlbAnimNext", (sequence + 1) % pool.length);
        DeepNbt.commit(weapon, tag);
        WeaponVisualEffectId fx = pool[sequence];
        // Burst au point d'impact du grand coup, taille reactive a la carrure de la cible.
        float measuredScale = sizeScaleOf(target);
        float bigScale = bigMeleeVisualScale(measuredScale);
        // The bonus multiplies the current event amount, which may already include changes from
        // earlier handlers.
        event.setAmount(event.getAmount()
                * (1.0F + bigMeleeBonusPercent(measuredScale) / 100.0F));
        // Kind 1 with intensity 6, anchored at the target. The palette is a single bit taken from
        // the effect's element ordinal.
        broadcastNear(sl, tx, ty, tz, fx.id, 1, 6, tx, ty, tz, ax, ay, az, 1 << fx.element.ordinal(), lightVisualScaleOf(fx, target, bigScale));
        // Every family's gameplay receives the same fx, in the same order as the generic branch of
        // castSkillSignature. Keep the two lists aligned, and notifyMeleeCrit's set with them.
        applyWoodGameplay(attacker, target, fx, bigScale, capturedWeaponDamage);
        applyEarthGameplay(attacker, target, fx, capturedWeaponDamage);
        applyMetalGameplay(attacker, target, fx, capturedWeaponDamage);
        applyLightGameplay(attacker, target, fx, capturedWeaponDamage, bigScale);
        applyFireGameplay(attacker, target, fx, bigScale, capturedWeaponDamage);
        applyPoisonGameplay(attacker, target, fx);
        applyWaterGameplay(attacker, target, fx, capturedWeaponDamage);
        applyThunderGameplay(attacker, target, fx, capturedWeaponDamage);
        applyShadowGameplay(attacker, target, fx, capturedWeaponDamage);
        applyBloodGameplay(attacker, target, fx, capturedWeaponDamage);
        applyVoidGameplay(attacker, target, fx, capturedWeaponDamage);
        applyChaosGameplay(attacker, target, fx, capturedWeaponDamage);
    }

    /** Melee hors familles animees: 6% de chance de jouer l'effet retenu sur l'arme (+10% de degats). */
    private static void handleDropGrantedMelee(ServerLevel sl,
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            LivingEntity attacker, LivingEntity target, ItemStack weapon) {
        // Requires the slash-visual flag and a retained effect. nextInt(100) values 0..5 pass,
        // which gives 6%.
        if (!DeepNbt.hasSlashVisual(weapon)) return;
        WeaponSkill.Entry granted = WeaponSkill.retainedOn(weapon);
        if (granted == null || granted.effect() == null) return;
        if (sl.random.nextInt(100) >= 6) return;
        WeaponVisualEffectId fx = granted.effect();
        float tx = (float) target.getX(),
                ty = (float) (target.getY() + target.getBbHeight() * 0.5);
        float tz = (float) target.getZ();
        float ax = (float) attacker.getX(),
                ay = (float) (attacker.getY() + attacker.getBbHeight() * 0.62);
        float az = (float) attacker.getZ();
        // Unlike the big hit, this effect is anchored at the attacker and travels toward the
        // target, with kind 0 and intensity 1.
        broadcastNear(sl, ax, ay, az, fx.id, 0, 1, ax, ay, az, tx, ty, tz, paletteOf(weapon,
                fx));
        // Example: 10 damage becomes 11.
        event.setAmount(event.getAmount() * 1.10F);
    }

    /** Signature d'un skill actif: degats d'entree differes, VFX et gameplay de l'effet. */
    public static boolean castSkillSignature(ServerLevel sl, LivingEntity attacker, LivingEntity target,
                                             ItemStack weapon, WeaponVisualEffectId fx, int level) {
        // The single-argument form always schedules the delayed entry blow.
        return castSkillSignature(sl, attacker, target, weapon, fx, level, true);
    }

    /**
     * Returns false when nothing is cast, and true once the effect has been broadcast. Damage is
     * based on signatureBaseDamage, not on an incoming event.
     */
    public static boolean castSkillSignature(ServerLevel sl, LivingEntity attacker, LivingEntity target,
                                             ItemStack weapon, WeaponVisualEffectId fx, int level,
                                             boolean dealEntryDamage) {
        if (sl == null || attacker == null || target == null || fx == null) return false;
        // A dead target or a self-target casts nothing.
        if (!target.isAlive() || target == attacker) return false;
        float capturedWeaponDamage = signatureBaseDamage(attacker, target);
        int palette = paletteOf(weapon, fx);
        float tx = (float) target.getX();
        float ty = (float) (target.getY() + target.getBbHeight() * 0.5F);
        float tz = (float) target.getZ();
        float ax = (float) attacker.getX();
        float ay = (float) (attacker.getY() + attacker.getBbHeight() * 0.62F);
        float az = (float) attacker.getZ();
        float measuredScale = sizeScaleOf(target);
        // The entry blow is computed now and dealt 10 ticks later. The size bonus is therefore
        // fixed at cast time. Example: base 8 with a 25% bonus gives 10. The attacker is captured
        // by id and the victim by reference.
        if (dealEntryDamage) {
            int bonusPercent = bigMeleeBonusPercent(measuredScale);
            float entryBlow = capturedWeaponDamage * (1.0F + bonusPercent / 100.0F);
            int attackerId = attacker.getId();
            LivingEntity victim = target;
            dalleto.procedures.TestProcedure.schedule(sl,
                    dalleto.procedures.TestProcedure.currentTick(sl) + 10, () -> {
                        hurtWithCapturedWeapon(sl, attackerId, victim, entryBlow);
                    });
        }
        float bigScale = bigMeleeVisualScale(measuredScale);
        // Crimson Siphon applies only blood gameplay.
        if (fx == WeaponVisualEffectId.CRIMSON_SIPHON) {
            broadcastNear(sl, tx, ty, tz, fx.id, 1, level, tx, ty, tz, ax, ay, az, palette, lightVisualScaleOf(fx, target, bigScale));
            applyBloodGameplay(attacker, target, fx, capturedWeaponDamage);
        } else if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE && attacker.distanceToSqr(target) > 9D) {
            broadcastNear(sl, tx, ty, tz, fx.id, 2, level, ax, (float) attacker.getEyeY() - 0.12F, az, tx, ty,
                    tz, palette, lightVisualScaleOf(fx, target, bigScale));
            applyLightGameplay(attacker, target, fx, capturedWeaponDamage, bigScale);
        } else {
            float fxX = tx;
            float fxZ = tz;
            // The rift only moves on X and Z, toward the wielder. Y stays at the target's
            // mid-height.
            if (fx == WeaponVisualEffectId.WITHER_SHADOW_RIFT) {
                double[] dir = towardWielder(attacker, tx, tz);
                double[] anchor = riftAnchor(sl, tx, ty, tz, dir[0], dir[1], attacker.getId());
                fxX = (float) anchor[0];
                fxZ = (float) anchor[1];
            }
            broadcastNear(sl, fxX, ty, fxZ, fx.id, 1, level, fxX, ty, fxZ, ax, ay, az, palette, lightVisualScaleOf(fx, target, bigScale));
            applyWoodGameplay(attacker, target, fx, bigScale, capturedWeaponDamage);
            applyEarthGameplay(attacker, target, fx, capturedWeaponDamage);
            applyMetalGameplay(attacker, target, fx, capturedWeaponDamage);
            applyLightGameplay(attacker, target, fx, capturedWeaponDamage, bigScale);
            applyFireGameplay(attacker, target, fx, bigScale, capturedWeaponDamage);
            applyPoisonGameplay(attacker, target, fx);
            applyWaterGameplay(attacker, target, fx, capturedWeaponDamage);
            applyThunderGameplay(attacker, target, fx, capturedWeaponDamage);
            applyShadowGameplay(attacker, target, fx, capturedWeaponDamage);
            applyBloodGameplay(attacker, target, fx, capturedWeaponDamage);
            applyVoidGameplay(attacker, target, fx, capturedWeaponDamage);
            applyChaosGameplay(attacker, target, fx, capturedWeaponDamage);
        }
        return true;
    }

    /**
     * LOWEST priority, so this handler sees the amount after other handlers and can skip cancelled
     * events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurtVisuals(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        // Degats d'invocation de skill -> pas de VFX de branche arme en plus du VFX du skill.
        if (INTERNAL_SIGNATURE_DAMAGE.contains(target.getId())) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        DamageSource src = event.getSource();
        Entity rawAttacker = src.getEntity();
        // Damage without a living source entity gets no weapon visuals.
        if (!(rawAttacker instanceof LivingEntity attacker)) return;
        // Miasma defense runs before debouncing, so it reacts even to hits whose visuals are
        // filtered out below.
        if (attacker != target) {
            triggerMiasmaDefense(sl, target, rawAttacker);
        }
        long now = sl.getGameTime();
        Entity direct = src.getDirectEntity();
        boolean isProjectileHit = direct instanceof net.minecraft.world.entity.projectile.Projectile;

        if (!isProjectileHit) {
            // Two hits by the same attacker less than 2 ticks apart give visuals only once.
            // Because rejected hits also update the tick, hits landing every tick stay rejected
            // after the first.
            Long prev = LAST_ATTACKER_HIT_TICK.put(attacker.getId(), now);
            if (prev != null && (now - prev) < 2L) return;
        } else {
            // Keyed by projectile, so a projectile that hits several targets in one tick plays
            // only once.
            Long prevProj = LAST_PROJECTILE_HIT_TICK.put(direct.getId(), now);
            // Meme projectile deja traite dans ce tick -> un seul passage.
            if (prevProj != null && now == prevProj) return;
        }
        // Only the attacker map's size is checked, but all four maps are cleared. The next hit
        // after a clear is never debounced.
        if (LAST_ATTACKER_HIT_TICK.size() > 512) { LAST_ATTACKER_HIT_TICK.clear(); LAST_PROJECTILE_HIT_TICK.clear(); LAST_CRIT_TICK.clear(); LAST_BIG_ANIM_TICK.clear(); }

        ItemStack weapon = resolveImpactWeapon(attacker, direct);
        String animFamily = animationFamily(weapon);
        // Pure melee means the attacker itself is the direct entity. Other non-projectile direct
        // entities use the layered path below.
        boolean pureMelee = !isProjectileHit && direct == attacker;
        if (animFamily != null && pureMelee) {
            handleAnimMelee(sl, event, attacker, target, weapon, animFamily);
            return; // Les familles animees consomment les coups de melee purs.
        }
        // Hors des familles animees, la melee pure ne joue que l'effet retenu sur l'arme.
        if (pureMelee) {
            handleDropGrantedMelee(sl, event, attacker, target, weapon);
            return;
        }
        List<WeaponVisualEffectId.ResolvedLayer> layers = resolveAttackerLayers(attacker, weapon, 2);
        if (layers.isEmpty()) return;

        float tx = (float) target.getX(), ty = (float) (target.getY() + target.getBbHeight() * 0.5);
        float tz = (float) target.getZ();
        float ax = (float) attacker.getX(),
                ay = (float) (attacker.getY() + attacker.getBbHeight() * 0.62), az = (float) attacker.getZ();

        // True if a crit was recorded this tick or the previous one.
        boolean meleeCritJustFired = (now - LAST_CRIT_TICK.getOrDefault(attacker.getId(), -100L)) <= 1L;
        boolean arrowCrit = direct instanceof AbstractArrow arr && arr.isCritArrow();
        boolean aDistance = WeaponVisualEffectId.estArmeADistance(weapon);
        int palette = paletteOf(weapon, layers.get(0).effect());
        // 76% chance of a crit accent on a critical arrow, unless the first layer is already a
        // crit effect.
        if (arrowCrit && layers.get(0).effect().category != WeaponVisualEffectId.Category.CRIT && sl.random.nextInt(100) < 76) {
            boolean forbiddenDistanceEffect = !playSubtleAccent(
                    sl,
                    weapon,
                    WeaponVisualEffectId.GOLDEN_CRIT_STAR,
                    tx,
                    ty,
                    tz,
                    ax,
                    ay,
                    az,
                    aDistance
            );
            // Etoile critique pleine seulement si aucun accent n'a joue, et jamais pour une arme a distance.
            if (forbiddenDistanceEffect && !aDistance) {
                broadcastNear(sl, tx, ty, tz, WeaponVisualEffectId.GOLDEN_CRIT_STAR.id, 1, 2, tx, ty, tz, ax, ay, az, palette, sizeScaleOf(target));
            }
        }

        // 22% chance that two layers may play, otherwise one.
        int layerBudget = (sl.random.nextInt(100) < 22) ? 2 : 1;
        for (int i = 0; i < layers.size() && layerBudget > 0; i++) {
            WeaponVisualEffectId.ResolvedLayer layer = layers.get(i);
            WeaponVisualEffectId fx = layer.effect();
            boolean critHit = arrowCrit || meleeCritJustFired || fx.category == WeaponVisualEffectId.Category.CRIT;
            // A layer refused by shouldPlay does not use up the budget, so a later layer can still
            // play.
            if (!shouldPlay(attacker.getId(), fx, sl, critHit)) continue;
            layerBudget--;
            // The full effect plays only when no accent played and the weapon is not ranged.
            // Ranged weapons only show accents.
            if (!playSubtleAccent(sl, weapon, fx, tx, ty, tz, ax, ay, az, aDistance) && !aDistance) {
                // A crit-category layer on a critical arrow gets one extra intensity level.
                int boost = (arrowCrit && fx.category == WeaponVisualEffectId.Category.CRIT) ? layer.level() + 1 : layer.level();
                broadcastNear(sl, tx, ty, tz, fx.id, 1, boost, tx, ty, tz, ax, ay, az, palette, lightVisualScaleOf(fx, target, sizeScaleOf(target)));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileBlockVisuals(ProjectileImpactEvent event) {
        Projectile proj = event.getProjectile();
        if (!(proj.level() instanceof ServerLevel sl)) return;
        // Only block hits are handled here. Entity hits go through the damage event.
        if (event.getRayTraceResult().getType() != HitResult.Type.BLOCK) return;
        if (!(proj.getOwner() instanceof LivingEntity shooter)) return;
        long now = sl.getGameTime();
        Long prev = LAST_PROJECTILE_HIT_TICK.put(proj.getId(), now);
        // A projectile already recorded this tick or the previous one, for example by an entity
        // hit, is skipped.
        if (prev != null && (now - prev) < 2L) return;

        ItemStack weapon = resolveImpactWeapon(shooter, proj);
        // Impact sur bloc: seul le proc principal (jamais 2 couches au sol).
        List<WeaponVisualEffectId.ResolvedLayer> layers = WeaponVisualEffectId.resolveLayers(weapon, 1);
        if (layers.isEmpty() || !shouldPlay(shooter.getId(), layers.get(0).effect(), sl, false)) return;
        WeaponVisualEffectId.ResolvedLayer top = layers.get(0);
        net.minecraft.world.phys.Vec3 hit = event.getRayTraceResult().getLocation();
        // Ranged is passed as true, so a block impact only ever shows an accent. The result is
        // ignored.
        playSubtleAccent(
                sl,
                weapon,
                top.effect(),
                (float) hit.x,
                (float) hit.y,
                (float) hit.z,
                (float) shooter.getX(),
                (float) shooter.getEyeY(),
                (float) shooter.getZ(),
                true
        );
    }

    /** Bloque l'usage d'objets pendant l'etourdissement complet de signature. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickWhileStunned(PlayerInteractEvent.RightClickItem event) {
        // HIGH priority, so the item use is cancelled before lower-priority handlers run.
        if (isSignatureFullyStunned(event.getEntity())) event.setCanceled(true);
    }

    /** Couches de l'arme, ou des gantelets a mains nues pour un joueur. */
    private static List<WeaponVisualEffectId.ResolvedLayer> resolveAttackerLayers(
            LivingEntity attacker, ItemStack weapon, int maxLayers) {
        // A held item always wins. Bare hands give layers only for players, through gauntlets.
        // Other mobs get none.
        if (!weapon.isEmpty()) return WeaponVisualEffectId.resolveLayers(weapon, maxLayers);
        if (attacker instanceof Player p)
            return WeaponVisualEffectId.resolveBareHandGauntletLayers(p, maxLayers);
        return List.of();
    }

    /** Trident: l'arme lancee d'origine. Fleches: snapshot de l'arme de tir. Sinon: main principale. */
    private static ItemStack resolveImpactWeapon(LivingEntity attacker, Entity direct) {
        // A trident with an empty origin stack falls through to the arrow check and then to the
        // main hand.
        if (direct instanceof ThrownTrident trident) {
            ItemStack origin = trident.getPickupItemStackOrigin();
            if (!origin.isEmpty()) return origin;
        }
        if (direct instanceof AbstractArrow arrow) {
            var snap = dalleto.enchantments.UniversalEnchantmentHandler.resolveArrowWeapon(arrow, attacker);
            if (!snap.isEmpty()) return snap;
        }
        // This is the main hand at impact time, which may differ from the item that launched the
        // projectile.
        return attacker.getMainHandItem();
    }

    /** Surcharge a taille par defaut (1.0). */
    public static void playDebug(ServerPlayer player, WeaponVisualEffectId fx, int kind, int intensity,
                                 net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        playDebug(player, fx, kind, intensity, from, to, 1.0F);
    }

    /** Rejoue un effet pour le debug; intensite bornee a 1..12, taille a 0.45..2.6. */
    public static void playDebug(ServerPlayer player, WeaponVisualEffectId fx, int kind, int intensity,
                                 net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, float sizeScale) {
        if (player == null || fx == null) return;
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Example: intensity 20 becomes 12, 0 becomes 1, and size 3.0 becomes 2.6.
        int lvl = Math.max(1, Math.min(12, intensity));
        float scale = Math.max(0.45F, Math.min(2.6F, sizeScale));
        // Kind 3 sends from as both reference and origin, and only to.x as the target. The
        // remaining target coordinates are 0.
        if (kind == 3) {
            broadcastNear(sl, (float)from.x, (float)from.y, (float)from.z, fx.id, kind, lvl,
                    (float)from.x, (float)from.y, (float)from.z, (float)to.x, 0, 0, 0, scale);
            return;
        }
        // Kind 1 swaps origin and target. The reference is from for kind 0 and to for every other
        // kind.
        boolean impact = (kind == 1);
        net.minecraft.world.phys.Vec3 origin = impact ? to : from;
        net.minecraft.world.phys.Vec3 target = impact ? from : to;
        net.minecraft.world.phys.Vec3 reference = kind == 0 ? from : to;
        broadcastNear(sl, (float)reference.x, (float)reference.y, (float)reference.z, fx.id, kind, lvl,
                (float)origin.x, (float)origin.y, (float)origin.z, (float)target.x, (float)target.y, (float)target.z, 0, scale);
    }

    /** Joue un accent subtil pour le debug. */
    public static void playSubtleDebug(ServerPlayer player, WeaponVfxSubtle.Subtle accent,
                                       net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        if (accent == null) return;
        playSubtleDebug(player, accent.index(), from, to);
    }

    public static void playSubtleDebug(ServerPlayer player, int accentIndex,
                                       net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        if (player == null) return;
        if (!(player.level() instanceof ServerLevel sl)) return;
        // kind = 100 + index: identifie l'accent, sans effet principal (vfxId 0).
        broadcastNear(sl, (float)to.x, (float)to.y, (float)to.z, 0, 100 + accentIndex, 1,
                (float)from.x, (float)from.y, (float)from.z, (float)to.x, (float)to.y, (float)to.z);
    }

    /**
     * Palette mask 0 and size 1.0.
     */
    private static void broadcastNear(ServerLevel sl, float refX, float refY, float refZ, int vfxId, int kind,
                                      int intensity, float x, float y, float z, float tx, float ty, float tz) {
        broadcastNear(sl, refX, refY, refZ, vfxId, kind, intensity, x, y, z, tx, ty, tz, 0);
    }

    /** Variante avec masque de palette, taille 1.0. */
    private static void broadcastNear(ServerLevel sl, float refX, float refY, float refZ, int vfxId, int kind,
                                      int intensity, float x, float y, float z, float tx, float ty, float tz, int paletteMask) {
        broadcastNear(sl, refX, refY, refZ, vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, 1.0f);
    }

    private static void broadcastNear(
            ServerLevel sl,
            float refX, float refY, float refZ,
            int vfxId,
            int kind,
            int intensity,
            float x, float y, float z,
            float tx, float ty, float tz,
            int paletteMask, float sizeScale) {
        // Built once and sent unchanged to every player in range.
        var payload = DeepPayloads.WeaponVfxMessage.create(vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, sizeScale);
        // Squared so no square root is needed: players within 52 blocks of the reference point,
        // boundary included, receive the effect; distance ignores the effect's own coordinates.
        final double maxDistSq = 52D * 52D;
        for (ServerPlayer sp : sl.players()) {
            if (sp.distanceToSqr(refX, refY, refZ) <= maxDistSq) {
                PacketDistributor.sendToPlayer(sp, payload);
            }
        }
    }
}
