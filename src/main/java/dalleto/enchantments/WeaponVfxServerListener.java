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
}
