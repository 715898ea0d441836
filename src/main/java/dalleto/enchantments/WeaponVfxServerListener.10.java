package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    /**
     * Scadenze (game time) della linea "blood" per attaccante; ripulite a ogni tick delle pozze.
     */
    private static final Map<Integer, Long> BLOOD_END = new ConcurrentHashMap<>();

    /**
     * expires and nextBite are in game time, and perBite is the bleed amount passed on each bite.
     */
    private record BloodPool(String dimension, double x, double y, double z, double radius, long expires, long nextBite,
            int attackerId, float perBite) {}

    private static final Map<Integer, BloodPool> BLOOD_POOLS = new ConcurrentHashMap<>();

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

}
