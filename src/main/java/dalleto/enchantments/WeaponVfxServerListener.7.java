package dalleto.enchantments;

import dalleto.procedures.TestProcedure;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Server-side listener for weapon effects. Every map is keyed by entity id, so a state lasts only
 * as long as that id is mapped.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();

	private static final Map<Integer, WindHold> WIND_HOLDS = new ConcurrentHashMap<>();

	// État d'un mob happé par le raz-de-marée (piloté par tickSurgeRide).
	private record SurgeRide(long expires, long started, double dirX, double dirZ, double speed, double lift,
			double drift, double bob, double roll, float pulse, int attackerId, int period) {}

	/**
	 * At most one surf per entity id. tickSurgeRide reads the entry and releaseSurgeRide removes
	 * it.
	 */
	private static final Map<Integer, SurgeRide> SURGE_RIDES = new ConcurrentHashMap<>();
	// Tick de jeu avant lequel un mob relâché ne peut pas être happé à nouveau.
	private static final Map<Integer, Long> SURGE_RECAPTURE = new ConcurrentHashMap<>();

	// Raz-de-marée : les mobs sur le passage du mur d'eau sont happés et SURFENT
	// dedans (poussés dans le sens du mur) jusqu'à être jetés à quelques blocs.
	// Tick serveur (tickSurgeRide).
	private static void applySurgeGameplay(LivingEntity attacker, LivingEntity target,
			net.minecraft.server.level.ServerLevel sl, float weaponDamage) {
		// The cast position, axis and pulse are captured once here. Every scheduled pass reuses
		// them, so the wall does not follow the target after the cast.
		final int scheduleNow = TestProcedure.currentTick(sl);
		// -1 stands for no attacker and turns off the self-exclusion checks below.
		final int attackerId = attacker == null ? -1 : attacker.getId();
		final double cx = target.getX();
		final double cy = target.getY();
		final double cz = target.getZ();
		// On retient qui a déjà encaissé : une entité balayée par plusieurs passes
		// ne prend le dégât du front qu'une fois.
		final java.util.Set<Integer> struck = java.util.concurrent.ConcurrentHashMap.newKeySet();
		// Axe du mur = du lanceur vers la cible (regard de la cible sans lanceur).
		final double rawX = attacker == null ? target.getLookAngle().x : cx - attacker.getX();
		final double rawZ = attacker == null ? target.getLookAngle().z : cz - attacker.getZ();
		final double norm = Math.sqrt(rawX * rawX + rawZ * rawZ);
		// If the attacker stands almost on top of the target (horizontal distance under 0.05), the
		// axis defaults to +Z to avoid dividing by a near-zero length.
		final double dirX = norm < 0.05 ? 0.0 : rawX / norm;
		final double dirZ = norm < 0.05 ? 1.0 : rawZ / norm;
		// Example: a weapon damage of 4 gives 0.34. Damage of 7 or more is capped at 0.55, and
		// very low damage is raised to 0.05.
		final float pulse = net.minecraft.util.Mth.clamp(weaponDamage * 0.085f, 0.05f, 0.55f);
		sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_ENTER,
				net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.7f);
		if (attacker instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
			serverPlayer.displayClientMessage(net.minecraft.network.chat.Component.literal(
					"§3[Raz-de-marée] §fmur d'eau en marche §7— 6,2 blocs de course · front de 3,6 · les mobs happés SURFENT 26-42 ticks puis sont jetés"), true);
		// The 12 passes fire at ticks 12, 16, … 56. The front moves from -3.4 to +2.8 blocks along
		// the axis. Passes 6 to 11 count as breaking.
		final int passes = 12;
		for (int pass = 0; pass < passes; pass++) {
			final float progress = pass / (float) (passes - 1);
			final int delay = 12 + pass * 4;
			final double front = -3.4 + progress * 6.2;
			final boolean breaking = pass >= passes / 2;
			TestProcedure.schedule(sl, scheduleNow + delay, () -> {
				final double fx = cx + dirX * front;
				final double fz = cz + dirZ * front;
				sl.playSound(null, fx, cy, fz,
						breaking ? net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_EXIT
								: net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.78f);
				// Écume étalée le long du front, puis bulles au pied du mur.
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
						fx, cy + 0.4, fz,
						18, 1.7 * Math.abs(dirZ) + 0.3, 0.9, 1.7 * Math.abs(dirX) + 0.3, 0.09);
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.BUBBLE,
						fx, cy - 0.1, fz, 10, 1.4, 0.35, 1.4, 0.05);
				final long gameTick = sl.getGameTime();
				for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
						new net.minecraft.world.phys.AABB(fx - 3.6, cy - 1.6, fz - 3.6,
								fx + 3.6, cy + 4.6, fz + 3.6))) {
					// Players are never pushed, damaged or captured by the wall.
					if (!victim.isAlive() || victim instanceof Player) continue;
					if (attackerId >= 0 && victim.getId() == attackerId) continue;
					// Couloir du front : ±2.6 dans l'axe du mur, ±3.9 sur le côté.
					final double rx = victim.getX() - fx;
					final double rz = victim.getZ() - fz;
					// This projects the offset onto the wall axis (along) and its horizontal
					// perpendicular (side).
					final double along = rx * dirX + rz * dirZ;
					final double side = -rx * dirZ + rz * dirX;
					if (Math.abs(along) > 2.6 || Math.abs(side) > 3.9) continue;
					victim.clearFire();
					// Poussée plus forte au centre du couloir (head=1) et quand le mur déferle.
					final double head = 1.0 - Math.min(1.0, Math.abs(side) / 3.9);
					// At the corridor centre (head = 1) the shove is 0.62, or 0.95 when breaking.
					// At the edge it falls to 0.279, or 0.4275 when breaking.
					final double shove = (breaking ? 0.95 : 0.62) * (0.45 + 0.55 * head);
					final var mv = victim.getDeltaMovement();
					victim.setDeltaMovement(mv.x * 0.30 + dirX * shove,
							Math.max(mv.y, 0.16 + 0.22 * head), mv.z * 0.30 + dirZ * shove);
					// This clears the fall distance so the lift does not turn into fall damage.
					// hurtMarked makes the new velocity reach clients.
					victim.fallDistance = 0.0f;
					victim.hurtMarked = true;
					// The struck set is shared by all 12 pass lambdas, so each entity takes the
					// front damage once per cast even if several passes sweep it.
					if (struck.add(victim.getId())) {
						// Dégât via l'arme CAPTURÉE du lanceur.
						hurtWithCapturedWeapon(sl, attackerId, victim, pulse);
						PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
								victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
								victim.getZ(), 12, 0.34, 0.30, 0.34, 0.14);
					}
					// Déjà en surf : pas de seconde capture.
					if (SURGE_RIDES.containsKey(victim.getId())) continue;
					// The cooldown is compared against game time, so it expires even if no entry
					// is ever cleaned.
					final Long cooldown = SURGE_RECAPTURE.get(victim.getId());
					if (cooldown != null && gameTick < cooldown) continue;
					// Un mob tenu par un WindHold n'est pas happé.
					if (WIND_HOLDS.containsKey(victim.getId())) continue;
					// Surf à VITESSE ALÉATOIRE propre à chaque mob : vitesse, montée,
					// dérive latérale, phase et rotation tirées au hasard.
					final net.minecraft.util.RandomSource rnd = victim.getRandom();
					// The surf speed is 0.62 to 1.08 and the lift is 0.26 to 0.50.
					final double speed = 0.62 + rnd.nextDouble() * 0.46;
					final double lift = 0.26 + rnd.nextDouble() * 0.24;
					final double drift = (0.08 + rnd.nextDouble() * 0.30) * (rnd.nextBoolean() ? 1 : -1);
					final double bob = rnd.nextDouble() * Math.PI * 2;
					final double roll = (6 + rnd.nextDouble() * 14) * (rnd.nextBoolean() ? 1 : -1);
					// The ride lasts 26 to 42 ticks, since nextInt(17) gives 0 to 16.
					final int carry = 26 + rnd.nextInt(17);
					// AI state is saved here before tickSurgeRide switches AI off, and
					// refreshSignatureAi restores it on release. Any movement hold is dropped, so
					// a captured mob is driven only by its surf.
					rememberSignatureAi(victim);
					MOVEMENT_HOLDS.remove(victim.getId());
					SURGE_RIDES.put(victim.getId(), new SurgeRide(gameTick + carry, gameTick,
							dirX, dirZ, speed, lift, drift, bob, roll, pulse, attackerId, 9));
					// Ralenti pendant qu'il est emporté par le courant.
					victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
							net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 70, 1, false, true, true));
					PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
							victim.getX(), victim.getY() + victim.getBbHeight() * 0.65,
							victim.getZ(), 14, 0.3, 0.26, 0.3, 0.16);
					sl.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
							net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.45f, 0.95f);
				}
			});
		}
		// Fin du mur : le reflux pousse dans le sens du mur les mobs qui ne surfent pas.
		TestProcedure.schedule(sl, scheduleNow + 74, () -> {
			sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.AMBIENT_UNDERWATER_EXIT,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.58f);
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.CURRENT_DOWN,
					cx, cy - 0.6, cz, 26, 2.6, 0.25, 2.6, 0.02);
			for (LivingEntity victim : sl.getEntitiesOfClass(LivingEntity.class,
					new net.minecraft.world.phys.AABB(cx - 5, cy - 2, cz - 5, cx + 5, cy + 3, cz + 5))) {
				if (!victim.isAlive() || victim instanceof Player) continue;
				if (attackerId >= 0 && victim.getId() == attackerId) continue;
				// Riders keep their own trajectory. This final push only reaches mobs still within
				// 5 blocks after the last pass at tick 56.
				if (SURGE_RIDES.containsKey(victim.getId())) continue; // déjà en surf -> trajectoire dédiée
				victim.setDeltaMovement(dirX * 0.38, 0.16, dirZ * 0.38);
				victim.hurtMarked = true;
			}
		});
		// Coda : la flaque retombe (son + panache).
		TestProcedure.schedule(sl, scheduleNow + 104, () -> {
			sl.playSound(null, cx, cy, cz, net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.55f, 0.62f);
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH, cx, cy, cz,
					20, 2.2, 0.30, 2.2, 0.05);
		});
	}

	// Surf au raz-de-marée : courbe dans le couloir du mur (drift latéral
	// ondulant + arc/flottement vertical) à vitesse propre au mob, jusqu'à
	// expiration du surf ; relâché ensuite par releaseSurgeRide.
	private static void tickSurgeRide(LivingEntity mob) {
		final SurgeRide surf = SURGE_RIDES.get(mob.getId());
		if (surf == null) return;
		final long gameTick = mob.level().getGameTime();
		// Death or expiry releases the mob here. This is the only way tickSurgeRide ends a ride.
		if (!mob.isAlive() || gameTick >= surf.expires()) {
			releaseSurgeRide(mob, surf);
			return;
		}
		if (mob instanceof net.minecraft.world.entity.Mob standbymob) {
			// IA coupée et cible vidée : il surfe, il ne charge pas.
			standbymob.setNoAi(true);
			standbymob.setTarget(null);
		}
		mob.stopUsingItem();
		final double elapsed = gameTick - surf.started();
		final double total = Math.max(1.0, surf.expires() - surf.started());
		final double u = Math.max(0.0, Math.min(1.0, elapsed / total));
		// The speed envelope starts at 0.55× and peaks at 1.0× near u ≈ 0.43. At u = 1, sin(1.15π)
		// ≈ -0.45 gives about 0.35×, so the mob slows before release.
		final double speed = surf.speed() * (0.55 + 0.45 * Math.sin(Math.min(1.0, u * 1.15) * Math.PI));
		// Latérale = 90° pivotés sur le plan (jamais de latérale verticale).
		final double sideX = -surf.dirZ();
		final double sideZ = surf.dirX();
		final double sway = surf.drift() * Math.sin(elapsed * 0.31 + surf.bob());
		final double vx = surf.dirX() * speed + sideX * sway;
		final double vz = surf.dirZ() * speed + sideZ * sway;
		// Flottement : arc de lobe (monte à mi-course) + ondulement doux.
		final double vy = surf.lift() * Math.sin(u * Math.PI) + 0.04 * Math.sin(elapsed * 0.44 + surf.bob());
		// Keeping 35% of the current vertical speed lets an upward motion win over a lower
		// computed vy.
		mob.setDeltaMovement(vx, Math.max(vy, mob.getDeltaMovement().y * 0.35), vz);
		mob.setYRot((float) (mob.getYRot() + surf.roll() * 0.35));
		mob.fallDistance = 0.0f;
		mob.hurtMarked = true;
		if (mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
			// elapsed is a whole number of ticks, so the modulo values are exact.
			if (elapsed % 3 == 0)
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
						mob.getX(), mob.getY() + mob.getBbHeight() * 0.55, mob.getZ(),
						4, 0.26, 0.18, 0.26, 0.05);
			if (elapsed % 7 == 0)
				PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.BUBBLE,
						mob.getX(), mob.getY() + mob.getBbHeight() * 0.3, mob.getZ(),
						3, 0.22, 0.2, 0.22, 0.02);
			// Pulse d'arme périodique.
			if (surf.period() > 0 && elapsed > 0.0 && elapsed % surf.period() == 0.0
					&& surf.pulse() > 0.0f)
				// Dégât via l'arme capturée.
				hurtWithCapturedWeapon(sl, surf.attackerId(), mob, surf.pulse());
		}
	}

	// Relâché après le surf : DÉVIÉ latéralement (cône ~52°, irrégulier -> pas
	// en ligne) et PROJETÉ au loin dans le sens du flux.
	private static void releaseSurgeRide(LivingEntity mob, SurgeRide surf) {
		// The entry is removed first so later ticks skip this mob. The AI is refreshed even when
		// the mob is already dead.
		SURGE_RIDES.remove(mob.getId());
		refreshSignatureAi(mob);
		if (!mob.isAlive()) return;
		final net.minecraft.util.RandomSource rnd = mob.getRandom();
		// The spread is ±0.45 rad, about ±26°. The lines below rotate the flow direction by it.
		final double spread = (rnd.nextDouble() - 0.5) * 0.9; // ±26° autour du flux
		final double cos = Math.cos(spread);
		final double sin = Math.sin(spread);
		final double dx = surf.dirX() * cos - surf.dirZ() * sin;
		final double dz = surf.dirX() * sin + surf.dirZ() * cos;
		// The horizontal throw is 1.45 to 2.3 times the rotated direction, and the vertical speed
		// is 0.7 to 1.1.
		final double power = 1.45 + rnd.nextDouble() * 0.85;
		mob.setDeltaMovement(dx * power, 0.7 + rnd.nextDouble() * 0.4, dz * power);
		mob.fallDistance = 0.0f;
		mob.hurtMarked = true;
		mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.CONFUSION, 80, 0, false, true, true));
		mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 50, 0, false, true, true));
		// 45 ticks sans ré-happe après le relâché.
		SURGE_RECAPTURE.put(mob.getId(), mob.level().getGameTime() + 45L);
		if (mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
			PixelFx.send(sl, net.minecraft.core.particles.ParticleTypes.SPLASH,
					mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
					22, 0.34, 0.30, 0.34, 0.22);
			sl.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
					net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.72f);
			// The final hit is 2.2 times the pulse, capped at 3.2. Example: a pulse of 0.55 gives
			// 1.21.
			if (surf.pulse() > 0.0f)
				hurtWithCapturedWeapon(sl, surf.attackerId(), mob,
						Math.min(3.2f, surf.pulse() * 2.2f));
		}
	}

}
