package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    private static final DustParticleOptions CHAOS_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.28F, 0.78F), 1.3F);
    private static final DustParticleOptions CHAOS_DUST_SPARK =
            new DustParticleOptions(new Vector3f(0.25F, 0.91F, 1.0F), 1.15F);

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

}
