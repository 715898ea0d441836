package dalleto.enchantments;
import dalleto.util.DeepNbt;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Server-side listener that turns weapon hits into visual effects, bonus damage and skill
 * gameplay. All debounce state lives in static maps keyed by entity id, and these maps are only
 * pruned by a full clear.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    /**
     * Last game tick of a non-projectile hit for each attacker id. Every hit overwrites it,
     * including hits that are then rejected.
     */
    private static final Map<Integer, Long> LAST_ATTACKER_HIT_TICK = new ConcurrentHashMap<>();
    /**
     * Last game tick for each projectile id. This map is shared by the entity-hit path (same-tick
     * check) and the block-impact path (2-tick check).
     */
    private static final Map<Integer, Long> LAST_PROJECTILE_HIT_TICK = new ConcurrentHashMap<>();

    /**
     * Read with a default of -100, so an attacker with no entry never counts as having just landed
     * a crit.
     */
    private static final Map<Integer, Long> LAST_CRIT_TICK = new ConcurrentHashMap<>();

    /**
     * Cleared together with the other tick maps when the attacker map grows past 512 entries.
     */
    private static final Map<Integer, Long> LAST_BIG_ANIM_TICK = new ConcurrentHashMap<>();

    /** Entites recevant des degats de skill: ces degats ne doivent PAS declencher les VFX de l'arme. */
    private static final Set<Integer> INTERNAL_SIGNATURE_DAMAGE = new HashSet<>();

    /** Pools d'animation par famille, joues en sequence a chaque grand coup. */
    private static final WeaponVisualEffectId[] ANIM_FIRE = {
        WeaponVisualEffectId.MOLTEN_FIRE_WAVE, WeaponVisualEffectId.SOUL_FIRE_CRESCENT, WeaponVisualEffectId.BRIMSTONE_METEOR
    };
    private static final WeaponVisualEffectId[] ANIM_WOOD = {
        WeaponVisualEffectId.THORN_MAW_ROOT, WeaponVisualEffectId.VERDANT_SAP_BLOOM, WeaponVisualEffectId.WILDWOOD_AWAKENING
    };

    private static final WeaponVisualEffectId[] ANIM_POISON = {
        WeaponVisualEffectId.VENOM_BRIAR_FANG, WeaponVisualEffectId.MIASMA_SHROUD, WeaponVisualEffectId.PLAGUE_NOVA
    };
    private static final WeaponVisualEffectId[] ANIM_EARTH = {
        WeaponVisualEffectId.SEISMIC_TECTONIC, WeaponVisualEffectId.TITAN_GRASP, WeaponVisualEffectId.WARLORD_RALLY_SIGIL
    };
    private static final WeaponVisualEffectId[] ANIM_METAL = {
        WeaponVisualEffectId.RAZOR_GLEAM, WeaponVisualEffectId.SUPREME_PRISM_EDGE, WeaponVisualEffectId.ANNIHILATING_ARC
    };
    private static final WeaponVisualEffectId[] ANIM_WIND = {
        WeaponVisualEffectId.ZEPHYR_WIND_LANCE, WeaponVisualEffectId.SANDSTORM_DUNE, WeaponVisualEffectId.TEMPEST_EYE
    };
    private static final WeaponVisualEffectId[] ANIM_WATER = {
        WeaponVisualEffectId.HYDRO_TIDAL_SURGE, WeaponVisualEffectId.ABYSSAL_MAELSTROM, WeaponVisualEffectId.PERMAFROST_RIME
    };
    private static final WeaponVisualEffectId[] ANIM_THUNDER = {
        WeaponVisualEffectId.CHAIN_VOLT_ARC, WeaponVisualEffectId.MJOLNIR_HAMMERFALL, WeaponVisualEffectId.STORMCALL_JUDGMENT
    };
    private static final WeaponVisualEffectId[] ANIM_SHADOW = {
        WeaponVisualEffectId.SPECTRAL_REACH, WeaponVisualEffectId.WITHER_SHADOW_RIFT, WeaponVisualEffectId.ECLIPSE_VEIL
    };
    private static final WeaponVisualEffectId[] ANIM_LIGHT = {
        WeaponVisualEffectId.SERAPH_SKY_PILLAR, WeaponVisualEffectId.ASTRAL_STAR_LANCE, WeaponVisualEffectId.CHRONO_ETERNAL_HALO
    };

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
        // castSkillSignature. Keep the two lists aligned.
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
}
