package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    private static final DustParticleOptions CHAOS_DUST = new DustParticleOptions(new Vector3f(1.0f, 0.28f, 0.78f), 1.3f);
    private static final DustParticleOptions CHAOS_DUST_SPARK = new DustParticleOptions(new Vector3f(0.25f, 0.91f, 1.0f), 1.15f);

    /**
     * Keyed by entity id.
     */
    private static final Map<Integer, ChaosDiscord> CHAOS_DISCORDS = new ConcurrentHashMap<>();

    /**
     * expires is a game time; an entry counts only while expires is greater than the current game
     * time.
     */
    private record ChaosEntropy(int level, long expires) {}

    private static final Map<Integer, ChaosEntropy> CHAOS_ENTROPIES = new ConcurrentHashMap<>();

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

}
