package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
    /**
     * Static stacks are keyed by entity id. An entry whose expiry tick has passed counts as zero
     * stacks but stays in the map until something replaces or removes it.
     */
    private static final Map<Integer, StaticCharge> STATIC_CHARGES = new ConcurrentHashMap<>();

    /**
     * The stack count is valid until the expires tick, measured on TestProcedure.currentTick
     * rather than game time.
     */
    private record StaticCharge(int stacks, long expires) {}

    private record EclipseDome(double x, double y, double z, double radius, long burnFrom, long expires,
                               int attackerId, float burn, Set<Integer> captives) {}

    /**
     * Keyed by "dimension|attackerId", so a second veil by the same attacker in the same dimension
     * overwrites the first entry. Every attacker-less cast shares the id -1.
     */
    private static final Map<String, EclipseDome> ECLIPSE_DOMES = new ConcurrentHashMap<>();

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
}
