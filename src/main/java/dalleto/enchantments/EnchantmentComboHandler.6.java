package dalleto.enchantments;

import dalleto.procedures.TestProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Turns one-shot persistent-data tags on projectiles into combo effects when they land. Each tag
 * is removed as it is used, so a second impact event for the same projectile never applies it
 * again.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

	// Set while a projectile impact is being handled on this thread.
	private static final ThreadLocal<Boolean> IN_PROJ_IMPACT = ThreadLocal.withInitial(() -> Boolean.FALSE);

	// ═════════════════════════════════════════════════════════════════════
	// BURST-ON-IMPACT COMBOS — fire once when the tagged projectile lands
	// ═════════════════════════════════════════════════════════════════════

	@SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		// Runs at HIGH priority and also for impacts another handler has canceled. Client-side
		// impacts leave before the flag is set, so nothing there needs resetting.
		if (event.getProjectile().level().isClientSide()) return;
		// Stays true for the rest of this handler, including early returns and throws, because the
		// finally block clears it. Work scheduled from here runs later, after the flag is false
		// again.
		IN_PROJ_IMPACT.set(Boolean.TRUE);
		try {
		Projectile proj = event.getProjectile();
		// Projectiles with no owner or a non-living owner skip every combo and keep their tags.
		if (!(proj.getOwner() instanceof LivingEntity shooter)) return;
		if (!(proj.level() instanceof ServerLevel sl)) return;
		// This is the hit point for both entity and block hits. Every area query below is centred
		// on it except Void Veil.
		Vec3 hit = event.getRayTraceResult().getLocation();

		// ── Trident tags ─────────────────────────────────────────────
		if (proj instanceof ThrownTrident tri) {
			CompoundTag triTag = tri.getPersistentData();
			// Explosive trident detonates on landing.
			if (triTag.getBoolean("slb_combo75_explosive")) {
				// Removing the tag before the effect keeps the explosion to one per trident even
				// if the same trident raises another impact event.
				triTag.remove("slb_combo75_explosive");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.EXPLOSION, 2.5, 6, 0.02);
				sl.playSound(null, BlockPos.containing(hit),
						SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65f, 1.3f);
				// inflate on a zero-size box gives a cube, not a sphere. At 3.5 it is 7 blocks
				// wide, and its corners reach about 6.06 blocks from the hit.
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
					if (!isFriendlySummon(m, shooter)) {
						safeHurt(m, shooter.damageSources().trident(tri, shooter), 6.5f);
					}
				}
			}
			// C125 Coral — heals the thrower and refills their air while they are in water or rain.
			if (triTag.getBoolean("slb_c125_coral")) {
				triTag.remove("slb_c125_coral");
				if (shooter.isInWaterOrRain()) {
					shooter.heal(2.0F);
					shooter.setAirSupply(shooter.getMaxAirSupply());
				}
			}
			// C153 Vortex — the thrown trident tears open a vortex at the impact point.
			if (triTag.getBoolean("slb_c153_vortex")) {
				triTag.remove("slb_c153_vortex");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.NAUTILUS, 3.6, 20, 0.05);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
					if (!isFriendlySummon(m, shooter)) {
						Vec3 pull = hit.subtract(m.position());
						// Mobs almost at the centre get no pull, since their direction is
						// meaningless, but they still take the damage.
						if (pull.lengthSqr() > 0.05) {
						m.setDeltaMovement(pull.normalize().scale(0.55).add(0, 0.18, 0));
						// Marks the new velocity to be sent to clients; without it the server-side
						// push is not synced for mobs.
						m.hurtMarked = true;
						}
						safeHurt(m, shooter.damageSources().lightningBolt(), 6.0f);
					}
				}
			}
			// C167 Steam — a steam burst scalds nearby mobs.
			if (triTag.getBoolean("slb_c167_steam")) {
				triTag.remove("slb_c167_steam");
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.CLOUD, 2.8, 16, 0.04);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.2))) {
					if (!isFriendlySummon(m, shooter)) {
						// max keeps a longer burn that was already running.
						m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 80));
						safeHurt(m, shooter.damageSources().onFire(), 6.0f);
					}
				}
			}
			// ThrownTrident is an AbstractArrow, so without this return a trident would fall
			// through and also read the arrow tags below.
			return;
		}

		// Any other projectile type is ignored here and keeps its tags.
		if (!(proj instanceof AbstractArrow arrow)) return;
		CompoundTag tag = arrow.getPersistentData();

		// ── C08 Thorn Shot — burr arrow poisons and slows a small area ──
		if (tag.getBoolean("slb_c08_thorn")) {
			tag.remove("slb_c08_thorn");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.1, hit.z,
					dustOf(0x4ADE80, 1.0f), 2.5, 14, 0.02);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(2.8))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
				}
			}
		}

		// ── C09 Flare Arrow — a struck mob glows ─────────────────────────
		if (tag.getBoolean("slb_c09_flare") && event.getRayTraceResult() instanceof EntityHitResult ehr09
				&& ehr09.getEntity() instanceof LivingEntity liv09) {
			// On a block hit the tag is not removed, because the condition above needs a living
			// entity.
			tag.remove("slb_c09_flare");
			liv09.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
		}

		// ── C26 Shock Arrow — chains a jolt to nearby mobs ───────────────
		if (tag.getBoolean("slb_c26_shock")) {
			tag.remove("slb_c26_shock");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(2.5))) {
				if (!isFriendlySummon(m, shooter)) {
					safeHurt(m, shooter.damageSources().lightningBolt(), 4.5f);
					EnchantmentParticleFX.burstOnEntity(m, ParticleTypes.ELECTRIC_SPARK, 10, 0.30, 0.04);
				}
			}
		}

		// ── C52 Gravity Arrow — pulls a knot of mobs in, bursting on a delay ──
		if (tag.getBoolean("slb_c52_gravity")) {
			tag.remove("slb_c52_gravity");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.5))) {
				if (!isFriendlySummon(m, shooter)) {
					// The pull is not normalised, so farther mobs move faster. A mob 4 blocks east
					// gets x = -1.8, and its vertical speed is fixed at 0.25.
					Vec3 pull = hit.subtract(m.position()).scale(0.45);
					m.setDeltaMovement(pull.x, 0.25, pull.z);
					m.hurtMarked = true;
				}
			}
			// Fires 20 ticks later. The burst queries a smaller box (3.8) than the pull (4.5) and
			// uses the mobs present at that moment.
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 20, () -> {
				EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
						ParticleTypes.SCULK_SOUL, 3.4, 20, 0.05);
				for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.8))) {
					if (!isFriendlySummon(m, shooter)) {
						safeHurt(m, shooter.damageSources().magic(), 6.0f);
					}
				}
			});
		}

		// ── C53 Delay Shot — re-bursts twice after a delay ───────────────
		if (tag.getBoolean("slb_c53_delay") && event.getRayTraceResult() instanceof EntityHitResult ehr53
				&& ehr53.getEntity() instanceof LivingEntity liv53) {
			tag.remove("slb_c53_delay");
			liv53.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0));
			// Two hits, scheduled at +20 and +40 ticks.
			for (int b = 1; b <= 2; b++) {
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 20 * b, () -> {
					// Skips the burst once the target has died or been removed.
					if (liv53.isAlive()) {
						EnchantmentParticleFX.burstOnEntity(liv53, ParticleTypes.CRIT, 14, 0.35, 0.07);
						safeHurt(liv53, shooter.damageSources().magic(), 5.0f);
					}
				});
			}
		}

		// ── Combo 23 Grapple Shot: anchor = shield + Speed II ────────────
		if (tag.getBoolean("slb_combo23_grapple")) {
			tag.remove("slb_combo23_grapple");
			// This deadline is in level game time, which is a different clock from the
			// TestProcedure tick used for scheduling. 100 ticks is 5 seconds.
			stateOf(shooter).grappleShieldUntil = sl.getGameTime() + 100L;
			// Amplifier 1 is Speed II. The two flags are ambient = true and no particles.
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
		}

		// ── Combo 24 Brimstone Shock: set target ablaze + delayed burst ──
		if (tag.getBoolean("slb_combo24_brimstone")
				&& event.getRayTraceResult() instanceof EntityHitResult ehr
				&& ehr.getEntity() instanceof LivingEntity hitMob) {
			tag.remove("slb_combo24_brimstone");
			hitMob.setRemainingFireTicks(80);
			TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 30, () -> {
				if (hitMob.isAlive()) {
					EnchantmentParticleFX.burstOnEntity(hitMob, ParticleTypes.LAVA, 10, 0.30, 0.05);
					safeHurt(hitMob, shooter.damageSources().onFire(), 5.5f);
				}
			});
		}

		// ── Combo 25 Void Veil: blindness zone around the shooter + self cloak ──
		if (tag.getBoolean("slb_combo25_void")) {
			tag.remove("slb_combo25_void");
			// Void Veil centres on the shooter's position, not on the hit.
			Vec3 origin = shooter.position();
			EnchantmentParticleFX.shockwaveRing(sl, origin.x, origin.y + 0.3, origin.z,
					EnchantmentParticleFX.SHADOW_VIOLET, 3.0, 18, 0.04);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(origin, origin).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 2));
				}
			}
			shooter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 65, 0, true, false));
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 65, 0, true, false));
		}

		// ── C74 Chain: chain lightning to 3 mobs + Speed III brief ──
		if (tag.getBoolean("slb_c74_chain")) {
			tag.remove("slb_c74_chain");
			int chained = 0;
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(5.5))) {
				// Takes the first three eligible mobs in the order the query returns them, not the
				// nearest three.
				if (!isFriendlySummon(m, shooter) && chained < 3) {
					chained++;
					safeHurt(m, shooter.damageSources().lightningBolt(), 5.0f);
					EnchantmentParticleFX.tetherBeam(sl, hit, m.position().add(0, 0.8, 0),
							ParticleTypes.ELECTRIC_SPARK,
							EnchantmentParticleFX.OVERCLOCK_CYAN, 0.50);
				}
			}
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 2, true, false));
		}

		// ── Combo 22 Apocalypse Bolt: 2 delayed secondary explosions ──
		if (tag.getBoolean("slb_combo22_apocalypse")) {
			tag.remove("slb_combo22_apocalypse");
			// Two secondary "explosions" at random angles, 2.4 blocks from the hit
			for (int i = 0; i < 2; i++) {
				// Angle and offset are worked out per iteration before scheduling, so each
				// callback captures its own point 2.4 blocks from the hit.
				double ang = sl.random.nextDouble() * Math.PI * 2;
				double rx = hit.x + Math.cos(ang) * 2.4;
				double rz = hit.z + Math.sin(ang) * 2.4;
				// The explosions go off at +10 and +18 ticks.
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 10 + i * 8, () -> {
					EnchantmentParticleFX.shockwaveRing(sl, rx, hit.y + 0.15, rz,
							ParticleTypes.LAVA, 2.2, 16, 0.06);
					sl.playSound(null, BlockPos.containing(rx, hit.y, rz),
							SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7f, 1.2f);
					for (Mob m : sl.getEntitiesOfClass(Mob.class,
							new AABB(rx - 2.6, hit.y - 2, rz - 2.6, rx + 2.6, hit.y + 2.5, rz + 2.6))) {
						if (!isFriendlySummon(m, shooter)) {
							m.setRemainingFireTicks(100);
							safeHurt(m, shooter.damageSources().onFire(), 6.5f);
						}
					}
				});
			}
		}

		// ── C95 Dragon Bolt — pulsing dragon-breath field that heals the caster ──
		if (tag.getBoolean("slb_c95_dragon")) {
			tag.remove("slb_c95_dragon");
			for (int pulse = 0; pulse < 3; pulse++) {
				// Three pulses, at +0, +20 and +40 ticks.
				TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + pulse * 20, () -> {
					EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.15, hit.z,
							ParticleTypes.DRAGON_BREATH, 3.0, 18, 0.02);
					// A squared distance of 10 is about 3.16 blocks.
					if (shooter.isAlive() && shooter.position().distanceToSqr(hit) <= 10.0) {
						shooter.heal(2.0f);
					}
					for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.2))) {
						if (!isFriendlySummon(m, shooter)) {
							safeHurt(m, shooter.damageSources().dragonBreath(), 4.5f);
						}
					}
				});
			}
		}

		// ── C102 Valkyrie Ray — visual lightning strike that damages nearby mobs ──
		if (tag.getBoolean("slb_c102_valkyrie")) {
			tag.remove("slb_c102_valkyrie");
			spawnVisualLightning(sl, hit);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
				if (!isFriendlySummon(m, shooter)) {
					safeHurt(m, shooter.damageSources().lightningBolt(), 9.0f);
				}
			}
		}

		// ── C113 Lantern — marks nearby mobs with glowing ──
		if (tag.getBoolean("slb_c113_lantern")) {
			tag.remove("slb_c113_lantern");
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(6.0))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
				}
			}
		}

		// ── C131 Oasis — heals and extinguishes nearby players and the shooter ──
		if (tag.getBoolean("slb_c131_oasis")) {
			tag.remove("slb_c131_oasis");
			for (Player pl131 : sl.getEntitiesOfClass(Player.class, new AABB(hit, hit).inflate(4.5))) {
				pl131.heal(4.0F); pl131.clearFire();
			}
			// 20.25 is 4.5 squared, the same reach as the player box above, but measured as a
			// sphere.
			if (shooter.position().distanceToSqr(hit) <= 20.25) { shooter.heal(4.0F); shooter.clearFire(); }
		}

		// ── C132 Sirocco — strength and absorption for the shooter ──
		if (tag.getBoolean("slb_c132_sirocco")) {
			tag.remove("slb_c132_sirocco");
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, 0, true, false));
			// max never lowers absorption the shooter already has.
			shooter.setAbsorptionAmount(Math.max(shooter.getAbsorptionAmount(), 4.0f));
		}

		// ── C159 Swap — blinds the target and cloaks the shooter ──
		if (tag.getBoolean("slb_c159_swap") && event.getRayTraceResult() instanceof EntityHitResult ehr159
				&& ehr159.getEntity() instanceof LivingEntity liv159) {
			tag.remove("slb_c159_swap");
			liv159.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
			shooter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false));
			shooter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 80, 0, true, false));
		}

		// ── C178 Chaos Cloud — withers, weakens and slows nearby mobs ──
		if (tag.getBoolean("slb_c178_chaos")) {
			tag.remove("slb_c178_chaos");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z, ParticleTypes.DRAGON_BREATH, 3.6, 20, 0.03);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.0))) {
				if (!isFriendlySummon(m, shooter)) {
					m.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
					m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
					m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
				}
			}
		}
		// ── C181 Grapple Meteor — opens the shooter's meteor window for 6s ──
		if (tag.getBoolean("slb_c181_meteor")) {
			tag.remove("slb_c181_meteor");
			stateOf(shooter).grappleMeteorUntil = sl.getGameTime() + 120L;
		}
		// ── C186 Rift — fall immunity for 6s + magic burst at the hit ──
		if (tag.getBoolean("slb_c186_rift")) {
			tag.remove("slb_c186_rift");
			stateOf(shooter).riftFallImmuneUntil = sl.getGameTime() + 120L;
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z,
					EnchantmentParticleFX.SHADOW_VIOLET, 3.2, 18, 0.04);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) safeHurt(m, shooter.damageSources().magic(), 5.0f);
			}
		}
		// ── C190 Star Storm — lightning strike, Speed III and area damage ──
		if (tag.getBoolean("slb_c190_starstorm")) {
			tag.remove("slb_c190_starstorm");
			spawnVisualLightning(sl, hit);
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 2, true, false));
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(4.5))) {
				if (!isFriendlySummon(m, shooter)) safeHurt(m, shooter.damageSources().lightningBolt(), 8.0f);
			}
		}

		// ── extended-combo bow/arrow tags (C240–C249, C306) ──
		LivingEntity hitEntity = (event.getRayTraceResult() instanceof EntityHitResult ehrT333
				&& ehrT333.getEntity() instanceof LivingEntity leT333) ? leT333 : null;
		// C240 — speed after a landed arrow.
		if (tag.getBoolean("slb_c240") && hitEntity != null) {
			tag.remove("slb_c240");
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, true, false));
		}
		// C241 — jump boost + send the hit mob flying.
		if (tag.getBoolean("slb_c241") && hitEntity != null) {
			tag.remove("slb_c241");
			shooter.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 0, true, false));
			Vec3 kb = hitEntity.position().subtract(shooter.position());
			// Skips the knockback when shooter and target are almost at the same spot, where
			// normalize has no direction.
			if (kb.lengthSqr() > 0.01) {
				hitEntity.setDeltaMovement(kb.normalize().scale(0.65).add(0, 0.22, 0));
			}
		}
		// C242 — a striking arrow carries flame into the target.
		if (tag.getBoolean("slb_c242") && hitEntity != null) {
			tag.remove("slb_c242");
			hitEntity.setRemainingFireTicks(Math.max(hitEntity.getRemainingFireTicks(), 60));
		}
		// C243 — bonus damage on a foe within 8 blocks.
		if (tag.getBoolean("slb_c243") && hitEntity != null
				&& shooter.distanceToSqr(hitEntity) <= 64.0) {
			tag.remove("slb_c243");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.5f);
			shooter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 35, 0, true, false));
		}
		// C244 — small bonus damage on hit.
		if (tag.getBoolean("slb_c244") && hitEntity != null) {
			tag.remove("slb_c244");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 1.5f);
		}
		// C246 — slows the target; extra damage if it is wet.
		if (tag.getBoolean("slb_c246") && hitEntity != null) {
			tag.remove("slb_c246");
			hitEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
			if (hitEntity.isInWaterOrRain()) {
				safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			}
		}
		// C247 — the landing cushions the shooter's next fall (fall damage negation).
		if (tag.getBoolean("slb_c247")) {
			tag.remove("slb_c247");
			// Stores an absolute game tick 80 ticks (4 seconds) ahead, not a duration.
			shooter.getPersistentData().putLong("slb_c247_fall_safe", sl.getGameTime() + 80L);
			shooter.fallDistance = 0.0F;
		}
		// C248 — extra smite against a burning foe.
		if (tag.getBoolean("slb_c248") && hitEntity != null && hitEntity.isOnFire()) {
			tag.remove("slb_c248");
			safeHurt(hitEntity, shooter.damageSources().onFire(), 1.5f);
			shooter.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 80, 0, true, false));
		}
		// C249 — strike that marks the foe and grants a little experience.
		if (tag.getBoolean("slb_c249") && hitEntity != null) {
			tag.remove("slb_c249");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			hitEntity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
			// Only players receive the experience. Other shooters get only the damage and glow.
			if (shooter instanceof Player pl249) pl249.giveExperiencePoints(2);
		}
		// C306 — bonus damage; a bow held in the main hand is repaired a little.
		if (tag.getBoolean("slb_c306") && hitEntity != null) {
			tag.remove("slb_c306");
			safeHurt(hitEntity, shooter.damageSources().mobAttack(shooter), 2.0f);
			ItemStack bow306 = shooter.getMainHandItem();
			if (bow306.getItem() instanceof BowItem
					&& bow306.isDamageableItem() && bow306.getDamageValue() > 0) {
				// Restores up to 3 durability points, never going below zero damage.
				bow306.setDamageValue(Math.max(0, bow306.getDamageValue() - 3));
			}
		}
		// C197 Solar Arrow — solar flare ignites and scorches a wide area
		if (tag.getBoolean("slb_c197_solar")) {
			tag.remove("slb_c197_solar");
			EnchantmentParticleFX.shockwaveRing(sl, hit.x, hit.y + 0.2, hit.z, ParticleTypes.FLAME, 3.2, 18, 0.05);
			for (Mob m : sl.getEntitiesOfClass(Mob.class, new AABB(hit, hit).inflate(3.5))) {
				if (!isFriendlySummon(m, shooter)) {
					m.setRemainingFireTicks(Math.max(m.getRemainingFireTicks(), 100));
					safeHurt(m, shooter.damageSources().onFire(), 6.0f);
				}
			}
		}
		} catch (Throwable t) {
			// Any throw ends the remaining combos for this impact. guard is handed the failure
			// instead of letting it propagate out of the event.
			guard("onProjectileImpact", t);
		} finally {
			// Cleared in finally so the flag cannot stay set after an early return or a throw.
			IN_PROJ_IMPACT.set(Boolean.FALSE);
		}
	}

}
