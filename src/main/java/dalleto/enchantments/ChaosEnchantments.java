/*
 * Adds four weapon enchantment effects to damage that non-creative players deal. Each level is
 * looked up by path on the attacker's main-hand item when a LivingIncomingDamageEvent reaches this
 * lowest-priority handler. Entropy, nexus and rupture each roll a chance per hit. Brand marks the
 * target in its persistent data so that later branded hits within 80 ticks are multiplied. The
 * effects run in a fixed order on one event, so the nexus share uses the unmodified amount and the
 * brand multiplier applies on top of any rupture bonus. A static flag stops the nexus's own damage
 * from re-entering the handler.
 */
package dalleto.enchantments;

import dalleto.util.DeepEnchant;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class ChaosEnchantments {
    /**
     * Registry paths that level compares, without namespace, against lowercased enchantment paths,
     * so these must stay lowercase to ever match.
     */
    public static final String ENTROPY = "chaos_entropy";
    public static final String NEXUS = "chaos_nexus";
    public static final String RUPTURE = "chaos_rupture";
    public static final String BRAND = "prismatic_brand";

    private ChaosEnchantments() {}

    /**
     * Persistent-data keys on the target: the game time at which the brand mark expires, and the
     * brand level (capped at 5) that set it.
     */
    private static final String BRAND_UNTIL = "dlb_chaos_brand_until";
    private static final String BRAND_LEVEL = "dlb_chaos_brand_level";

    /** Set while nexus damage is being dealt, so that damage does not roll the enchantments again. */
    private static boolean chaining = false;

    /**
     * Pool for entropy procs; each proc picks one entry uniformly, so adding an entry lowers every
     * other effect's chance.
     */
    @SuppressWarnings("unchecked")
    private static final Holder<MobEffect>[] ENTROPY_EFFECTS = new Holder[] {
            MobEffects.WITHER, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS,
            MobEffects.CONFUSION, MobEffects.BLINDNESS, MobEffects.POISON,
            MobEffects.DIG_SLOWDOWN, MobEffects.HUNGER
    };

    /**
     * Converts game ticks to seconds (0.05 per tick) for chaosEdge, then unpacks its 0xRRGGBB
     * result into 0..1 float channels for a dust particle of scale 0.95; phase shifts the hue so
     * the bands differ.
     */
    private static DustParticleOptions prismatic(ServerLevel sl, float phase) {
        int rgb = DeepElement.chaosEdge(sl.getGameTime() * 0.05f, phase);
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f), 0.95f);
    }

    private static void prismaticBurst(ServerLevel sl, double x, double y, double z,
                                       int count, double spread, double speed) {
        // Splits count across three hue bands a third apart and gives the remainder to the first
        // bands: count 10 yields 4, 3, 3 and count 5 yields 2, 2, 1; a band with zero particles is
        // skipped.
        for (int band = 0; band < 3; band++) {
            int n = count / 3 + (band < count % 3 ? 1 : 0);
            if (n > 0) {
                PixelFx.send(sl, prismatic(sl, band / 3.0f), x, y, z, n, spread, spread, spread, speed);
            }
        }
    }

    /**
     * Returns the level of the first enchantment whose path, ignoring namespace, equals path;
     * absent, null or negative levels give 0, and any throwable from the lookup is swallowed into
     * 0 so a bad stack cannot break the damage event.
     */
    private static int level(ItemStack stack, String path) {
        if (stack == null || stack.isEmpty()) return 0;
        try {
            Map<Enchantment, Integer> map = DeepEnchant.map(stack);
            for (Map.Entry<Enchantment, Integer> e : map.entrySet()) {
                ResourceLocation rl = DeepEnchant.getKeySafe(e.getKey());
                if (rl == null) continue;
                if (rl.getPath().toLowerCase(Locale.ROOT).equals(path)) {
                    Integer v = e.getValue();
                    return Math.max(0, v == null ? 0 : v);
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Rejects non-living, dead or spectating entities, the attacker, and creative or spectator
     * players, so nexus splash never hits its wielder or a protected player.
     */
    private static boolean isValidVictim(Entity e, Player attacker) {
        if (!(e instanceof LivingEntity le)) return false;
        if (le == attacker || le.isSpectator()) return false;
        if (le instanceof Player p) {
            if (p.isCreative() || p.isSpectator()) return false;
            if (p == attacker) return false;
        }
        return le.isAlive();
    }

    /**
     * Lowest priority runs after other handlers have changed or cancelled the damage, so the
     * bonuses here build on their final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChaosHit(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        if (chaining) return;
        if (event.getAmount() <= 0f) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!(target.level() instanceof ServerLevel sl)) return;
        if (!(event.getSource().getEntity() instanceof Player attacker)) return;

        ItemStack weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) return;

        int entropy = level(weapon, ENTROPY);
        int nexus = level(weapon, NEXUS);
        int rupture = level(weapon, RUPTURE);
        int brand = level(weapon, BRAND);
        // All four levels are read before the creative check; either way, a weapon without any of
        // them or a creative attacker leaves the event untouched.
        if (entropy == 0 && nexus == 0 && rupture == 0 && brand == 0) return;
        if (attacker.isCreative()) return;

        double tx = target.getX();
        // Particle bursts are centred a little above the target's mid-height.
        double ty = target.getY() + target.getBbHeight() * 0.55;
        double tz = target.getZ();

        if (entropy > 0) {
            // 40% chance; the duration grows by 10 ticks per level, so level 3 gives 70 ticks,
            // applied at amplifier 0 as an ambient effect without particles.
            if (sl.random.nextInt(100) < 40) {
                Holder<MobEffect> effect = ENTROPY_EFFECTS[sl.random.nextInt(ENTROPY_EFFECTS.length)];
                int dur = 40 + 10 * entropy;
                target.addEffect(new MobEffectInstance(effect, dur, 0, true, false));
                prismaticBurst(sl, tx, ty, tz, 10, 0.35, 0.02);
            }
        }

        // 30% chance to splash a share of the incoming amount onto at most two other valid
        // entities within 3 blocks of the target's box; for example, 10 damage at nexus 2 deals 10
        // × 0.20 = 2.0 to each.
        if (nexus > 0 && sl.random.nextInt(100) < 30) {
            AABB box = target.getBoundingBox().inflate(3.0);
            float share = event.getAmount() * (0.10f + 0.05f * nexus);
            int hits = 0;
            for (LivingEntity other : sl.getEntitiesOfClass(LivingEntity.class, box)) {
                if (hits >= 2) break;
                if (other == target || !isValidVictim(other, attacker)) continue;
                // The flag is set only around hurt, so the nested damage event returns early;
                // finally clears it even if hurt throws, because a stuck flag would skip every
                // later chaos hit.
                chaining = true;
                try {
                    other.hurt(sl.damageSources().playerAttack(attacker), share);
                } finally {
                    chaining = false;
                }
                prismaticBurst(sl, other.getX(), other.getY() + other.getBbHeight() * 0.5, other.getZ(), 6, 0.25, 0.01);
                hits++;
            }
            // The centre burst appears only when at least one entity was actually chained.
            if (hits > 0) {
                prismaticBurst(sl, tx, ty, tz, 8, 0.30, 0.02);
            }
        }

        // After the 35% roll, a crit needs the attacker to be falling (a fall distance, or
        // downward speed past 0.08) or a further 25% roll; it then adds 1.5 damage per level and
        // Wither for 30 plus 10 ticks per level.
        if (rupture > 0 && sl.random.nextInt(100) < 35) {
            boolean crit = attacker.fallDistance > 0f || attacker.getDeltaMovement().y < -0.08 || sl.random.nextInt(100) < 25;
            if (crit) {
                event.setAmount(event.getAmount() + 1.5f * rupture);
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 30 + 10 * rupture, 0, true, false));
                prismaticBurst(sl, tx, ty, tz, 14, 0.40, 0.03);
            }
        }

        // Reads the old mark before refreshing it, so the first branded hit only applies the mark;
        // an absent key reads 0 and counts as expired.
        if (brand > 0) {
            long now = sl.getGameTime();
            long until = target.getPersistentData().getLong(BRAND_UNTIL);
            if (until > now) {
                int lvl = Math.max(1, target.getPersistentData().getInt(BRAND_LEVEL));
                // Multiplies after the rupture bonus: 8 damage with rupture 2 becomes 11, and a
                // stored level 3 turns that into 11 × 1.18 = 12.98.
                event.setAmount(event.getAmount() * (1.0f + 0.06f * lvl));
                prismaticBurst(sl, tx, ty, tz, 5, 0.25, 0.01);
            }
            // Each branded hit restarts the 80-tick window and overwrites the level with this
            // weapon's level, capped at 5 so the bonus tops out at 30%.
            target.getPersistentData().putLong(BRAND_UNTIL, now + 80L);
            target.getPersistentData().putInt(BRAND_LEVEL, Math.min(5, brand));
        }
    }
}
