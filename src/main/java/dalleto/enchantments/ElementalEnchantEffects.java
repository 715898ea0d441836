/*
 * Reacts to incoming damage whose source entity is a player outside creative and spectator mode,
 * reading eleven enchantment levels from that player's main-hand item. onElementalHit checks each
 * enchantment in a fixed order. For each one it calls level() to find the enchantment by registry
 * path, rolls an independent percentage chance and, on success, applies a vanilla effect, fire,
 * extra damage, healing or a pull, followed by a coloured particle burst from puff or chaosPuff.
 * The static chaining flag is the only mutable state; it is raised around the voltaic chain hit so
 * the nested damage event that hit raises returns early instead of rolling procs again.
 * validVictim filters chain targets, and dust turns packed RGB colours into dust particle options.
 */
package dalleto.enchantments;

import dalleto.util.DeepEnchant;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Elemental family effects for the 11 elemental enchantments.
 * On each damaging hit by a player (not in creative or spectator mode), every elemental enchantment on the
 * main-hand item rolls its proc chance (0-100) and applies its effect through vanilla {@link MobEffects}
 * (via {@link MobEffectInstance}) or direct damage/healing, echoing its DeepElement palette through particles.
 * <p>
 * Listens on {@link LivingIncomingDamageEvent} at LOWEST priority.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class ElementalEnchantEffects {

    /**
     * Registry paths, not full ids: level() compares them against the lower-cased path part of
     * each enchantment key, so the namespace plays no part in the match.
     */
    public static final String TIMBER_ARROW = "timber_arrow";
    public static final String MIASMA_ARROW = "miasma_arrow";
    public static final String CINDER_VOLLEY = "cinder_volley";
    public static final String SANDBURST_SHOT = "sandburst_shot";
    public static final String PIERCING_BARB = "piercing_barb";
    public static final String RIPTIDE_BARB = "riptide_barb";
    public static final String VOLTAIC_SHOT = "voltaic_shot";
    public static final String RADIANT_BOLT = "radiant_bolt";
    public static final String BLOODLETTING_BOLT = "bloodletting_bolt";
    public static final String NULL_SHOT = "null_shot";
    public static final String ENTROPY_BOLT = "entropy_bolt";

    /**
     * Index-aligned with ALL_ELEMENTS, so entry i here pairs with element i there and both arrays
     * have to be edited together.
     */
    public static final String[] ALL = {
            TIMBER_ARROW, MIASMA_ARROW, CINDER_VOLLEY, SANDBURST_SHOT, PIERCING_BARB, RIPTIDE_BARB,
            VOLTAIC_SHOT, RADIANT_BOLT, BLOODLETTING_BOLT, NULL_SHOT, ENTROPY_BOLT
    };

    /** Per-family element used for particle colouring (same order/keys as {@link #ALL}). */
    public static final DeepElement[] ALL_ELEMENTS = {
            DeepElement.WOOD, DeepElement.POISON, DeepElement.FIRE, DeepElement.EARTH, DeepElement.METAL,
            DeepElement.WATER, DeepElement.THUNDER, DeepElement.LIGHT, DeepElement.BLOOD, DeepElement.VOID,
            DeepElement.CHAOS
    };

    private ElementalEnchantEffects() {}

    /** Set while a voltaic chain hit is being dealt, so that hit rolls no procs of its own. */
    private static boolean chaining = false;

    /* ------------------------------------------------------------------ */
    /* Enchantment level lookup by registry path                           */
    /* ------------------------------------------------------------------ */

    private static int level(ItemStack stack, String path) {
        // Returns the level of the first enchantment whose key path equals path. It returns 0 when
        // the stack is empty, nothing matches, the key cannot be resolved or the lookup throws. A
        // null level reads as 0 and negatives are clamped to 0, so any positive result means the
        // enchantment is present.
        if (stack == null || stack.isEmpty()) return 0;
        // Any Throwable from the lookup is swallowed and falls through to the 0 return, which
        // turns that proc off instead of failing the damage event.
        try {
            Map<Enchantment, Integer> enchants = DeepEnchant.map(stack);
            for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
                ResourceLocation key = DeepEnchant.getKeySafe(e.getKey());
                if (key != null && key.getPath().toLowerCase(Locale.ROOT).equals(path)) {
                    return Math.max(0, e.getValue() == null ? 0 : e.getValue());
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Decides whether a nearby entity may take the voltaic chain hit. It must be living, not the
     * shooter and not a spectator; players must also not be in creative, while other entities must
     * still be alive.
     */
    private static boolean validVictim(Entity e, Player shooter) {
        if (!(e instanceof LivingEntity)) return false;
        LivingEntity le = (LivingEntity) e;
        if (le == shooter || le.isSpectator()) return false;
        if (le instanceof Player) {
            Player p = (Player) le;
            return !p.isCreative() && !p.isSpectator() && p != shooter;
        }
        return le.isAlive();
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats, for example 0xFF8000 gives (1.0, 0.502, 0.0), with a
     * fixed particle scale of 0.95.
     */
    private static DustParticleOptions dust(int rgb) {
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 0.95f);
    }

    /**
     * Anchors the burst at 55% of the victim's height so it appears around the body rather than at
     * the feet.
     */
    private static void puff(ServerLevel world, LivingEntity victim, int rgb, int count) {
        PixelFx.send(world, dust(rgb),
                victim.getX(), victim.getY() + victim.getBbHeight() * 0.55, victim.getZ(),
                count, 0.30, 0.30, 0.30, 0.02);
    }

    /**
     * CHAOS family: splits the burst across three colour bands sampled from the chaos gradient
     * at the current game time.
     */
    private static void chaosPuff(ServerLevel world, LivingEntity victim, int count) {
        // Uses the same anchor point as puff so chaos bursts line up with the other families.
        double x = victim.getX(), y = victim.getY() + victim.getBbHeight() * 0.55, z = victim.getZ();
        // Scaling game time by 0.05 makes the sampled colours drift slowly from tick to tick.
        float t = world.getGameTime() * 0.05F;
        for (int band = 0; band < 3; band++) {
            // Splits count as evenly as possible and gives the remainder to the first bands. Count
            // 10 yields 4, 3 and 3 particles, and the band offsets 0, 1/3 and 2/3 pick three
            // points along the gradient.
            final int n = count / 3 + (band < count % 3 ? 1 : 0);
            // Skips empty bands, so counts below 3 send no zero-sized bursts.
            if (n > 0) {
                int rgb = DeepElement.chaosEdge(t, band / 3f);
                PixelFx.send(world, dust(rgb), x, y, z, n, 0.30, 0.30, 0.30, 0.02);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Hit handling                                                        */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onElementalHit(LivingIncomingDamageEvent event) {
        // At LOWEST priority this sees the amount after other listeners have adjusted or cancelled
        // the hit; a cancelled or non-positive hit triggers nothing.
        if (event.isCanceled() || event.getAmount() <= 0.0f) return;
        // The flag is true only while the voltaic branch below deals its chain damage, so that
        // nested event ends here.
        if (chaining) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity victim = (LivingEntity) event.getEntity();
        if (!(victim.level() instanceof ServerLevel)) return;
        ServerLevel world = (ServerLevel) victim.level();

        // Any source whose entity resolves to a player qualifies, but the enchantments are always
        // read from that player's current main-hand item.
        if (!(event.getSource().getEntity() instanceof Player)) return;
        Player shooter = (Player) event.getSource().getEntity();
        if (shooter.isCreative() || shooter.isSpectator()) return;

        ItemStack held = shooter.getMainHandItem();
        if (held.isEmpty()) return;
        // Each branch below rolls separately with this generator, so several procs can fire on one
        // hit.
        RandomSource rnd = world.random;

        // ======== 1) Wood — Timber: slow ========
        int lvl = level(held, TIMBER_ARROW);
        // nextInt(100) < 35 succeeds for 35 of the 100 possible values, a 35% chance. Level 3
        // gives 30 + 30 = 60 ticks of slowness at amplifier 2; the trailing true and false mark
        // the effect ambient and hide its particles.
        if (lvl > 0 && rnd.nextInt(100) < 35) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * lvl, 2, true, false));
            puff(world, victim, DeepElement.WOOD.primary, 8);
        }

        // ======== 2) Poison — Miasma: poison ========
        lvl = level(held, MIASMA_ARROW);
        // 40% roll; level 2 gives 50 + 30 = 80 ticks of poison at amplifier 0.
        if (lvl > 0 && rnd.nextInt(100) < 40) {
            victim.addEffect(new MobEffectInstance(MobEffects.POISON, 50 + 15 * lvl, 0, true, false));
            PixelFx.send(world, ParticleTypes.ITEM_SLIME,
                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                    10, 0.35, 0.35, 0.35, 0.01);
            puff(world, victim, DeepElement.POISON.primary, 10);
        }

        // ======== 3) Fire — Cinder: ignite ========
        lvl = level(held, CINDER_VOLLEY);
        if (lvl > 0 && rnd.nextInt(100) < 40) {
            // Taking the maximum means a proc never shortens a longer burn already on the victim;
            // level 2 ensures at least 60 ticks.
            victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 40 + 10 * lvl));
            puff(world, victim, DeepElement.FIRE.primary, 10);
        }

        // ======== 4) Earth — Sandburst: slow + mine slow ========
        lvl = level(held, SANDBURST_SHOT);
        if (lvl > 0 && rnd.nextInt(100) < 35) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40 + 10 * lvl, 0, true, false));
            // Mining fatigue lasts a flat 40 ticks whatever the level.
            victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 0, true, false));
            puff(world, victim, DeepElement.EARTH.primary, 12);
        }

        // ======== 5) Metal — Piercing Barb: extra magic damage ========
        lvl = level(held, PIERCING_BARB);
        if (lvl > 0 && rnd.nextInt(100) < 30) {
            // The magic source has no attacking entity, so the damage event this raises stops at
            // the player check instead of rolling procs again. Level 3 adds 2.4 damage.
            victim.hurt(world.damageSources().magic(), 0.8f * lvl);
            puff(world, victim, DeepElement.METAL.primary, 8);
        }

        // ======== 6) Water — Riptide: strip fire + slow ========
        lvl = level(held, RIPTIDE_BARB);
        if (lvl > 0 && rnd.nextInt(100) < 35) {
            // Runs after the fire branch, so when both proc on one hit, the burn Cinder Volley
            // just set is cleared again.
            victim.clearFire();
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35 + 10 * lvl, 1, true, false));
            puff(world, victim, DeepElement.WATER.primary, 12);
        }

        // ======== 7) Thunder — Voltaic: chain to one nearby target ========
        lvl = level(held, VOLTAIC_SHOT);
        if (lvl > 0 && rnd.nextInt(100) < 30) {
            puff(world, victim, DeepElement.THUNDER.primary, 8);
            // The search box extends 3.5 blocks past the victim's bounding box on every side.
            AABB box = victim.getBoundingBox().inflate(3.5);
            int chained = 0;
            for (LivingEntity other : world.getEntitiesOfClass(LivingEntity.class, box)) {
                // Stops after the first valid target, so at most one extra entity is struck,
                // chosen by the order of the entity list.
                if (chained >= 1) break;
                if (other == victim || !validVictim(other, shooter)) continue;
                // playerAttack(shooter) carries the player as source entity, so this hurt call
                // re-enters onElementalHit. The flag makes that nested call return, and the
                // finally block clears it even if hurt throws.
                chaining = true;
                try {
                    // Chain damage is 1 per level, for example 4 at level 4.
                    other.hurt(world.damageSources().playerAttack(shooter), 1.0f * lvl);
                } finally {
                    chaining = false;
                }
                puff(world, other, DeepElement.THUNDER.highlight, 6);
                chained++;
            }
        }

        // ======== 8) Light — Radiant: shooter heal ========
        lvl = level(held, RADIANT_BOLT);
        if (lvl > 0 && rnd.nextInt(100) < 30) {
            // Healing is skipped at full health, but the particles still play. Level 4 restores 2
            // health.
            if (shooter.getHealth() < shooter.getMaxHealth()) {
                shooter.heal(0.5f * lvl);
            }
            puff(world, victim, DeepElement.LIGHT.primary, 10);
        }

        // ======== 9) Blood — Bloodletting: wither + self heal ========
        lvl = level(held, BLOODLETTING_BOLT);
        if (lvl > 0 && rnd.nextInt(100) < 35) {
            // Wither lasts a flat 40 ticks; only the self-heal of 0.3 per level grows with level.
            victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, true, false));
            if (shooter.getHealth() < shooter.getMaxHealth()) {
                shooter.heal(0.3f * lvl);
            }
            puff(world, victim, DeepElement.BLOOD.primary, 10);
        }

        // ======== 10) Void — Null Shot: pull toward shooter ========
        lvl = level(held, NULL_SHOT);
        if (lvl > 0 && rnd.nextInt(100) < 30) {
            // Points from victim to shooter. Dividing by len normalises it, so at level 2 the
            // scaled vector has length 0.28 + 0.16 = 0.44, and only its x and z parts are used.
            Vec3 toward = shooter.position().subtract(victim.position());
            double len = toward.length();
            // Below 0.05 blocks the direction is unreliable and the division would inflate it, so
            // only the upward hop of 0.12 is applied.
            if (len > 0.05) {
                Vec3 push = toward.scale((0.28 + 0.08 * lvl) / len);
                victim.push(push.x, 0.12, push.z);
            } else {
                victim.push(0, 0.12, 0);
            }
            // Flags the victim so the changed velocity is sent to clients.
            victim.hurtMarked = true;
            puff(world, victim, DeepElement.VOID.primary, 10);
        }

        // ======== 11) Chaos — Entropy: random malus ========
        lvl = level(held, ENTROPY_BOLT);
        if (lvl > 0 && rnd.nextInt(100) < 35) {
            // Picks one of the six pool entries uniformly; the duration is 40 + 10 per level, for
            // example 70 ticks at level 3.
            Holder<MobEffect> malus = ENTROPY_MALUS[rnd.nextInt(ENTROPY_MALUS.length)];
            victim.addEffect(new MobEffectInstance(malus, 40 + 10 * lvl, 0, true, false));
            chaosPuff(world, victim, 10);
        }
    }

    /** Entropy pool: {poison, weakness, slowness, nausea, blindness, wither}. */
    @SuppressWarnings("unchecked")
    private static final Holder<MobEffect>[] ENTROPY_MALUS = (Holder<MobEffect>[]) new Holder<?>[]{
            MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN,
            MobEffects.CONFUSION, MobEffects.BLINDNESS, MobEffects.WITHER
    };
}
