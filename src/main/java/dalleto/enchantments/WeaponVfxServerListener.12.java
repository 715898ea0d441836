package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    private record VoidMark(int stacks, int attackerId, long expires, float perStack) {}

    private static final Map<Integer, VoidMark> VOID_MARKS = new ConcurrentHashMap<>();

    private record VoidEcho(int count, long expires) {}

    private static final Map<Integer, VoidEcho> VOID_ECHOES = new ConcurrentHashMap<>();

    // Anchor coordinates are NaN when the grip does not pin the victim in place.
    private record VoidGrip(long expires, double ax, double az, boolean fullStun) {}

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
}
