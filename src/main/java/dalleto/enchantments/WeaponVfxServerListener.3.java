package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Server-side gameplay and broadcast glue for weapon visual effects.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	/** Next id handed to a Miasma Shroud chain; wraps back to 1. */
	private static int NEXT_MIASMA_CHAIN_ID = 1;

	/** Server-side state for a Miasma cloud that follows its host and can jump to new hosts. */
	private static final class MiasmaChain {
		final int id;
		final int casterId;
		final int startedAt;
		final float pulseDamage;
		/**
		 * Ids of every host so far, never picked again.
		 */
		final java.util.Set<Integer> visited = new java.util.HashSet<>();
		net.minecraft.world.entity.LivingEntity host;
		/**
		 * Bumped on each new host; scheduled tasks carry the value they were made with and stop
		 * when it changes.
		 */
		int generation;
		int hostStartedAt;
		/**
		 * Shield expiry for the current host, used to remove only this chain's entry.
		 */
		long shieldExpiry;
		double cloudX;
		double cloudY;
		double cloudZ;
		double travelFromX;
		double travelFromY;
		double travelFromZ;
		boolean traveling;
		boolean active = true;

		MiasmaChain(final int id, final int casterId, final int startedAt, final float pulseDamage) {
			this.id = id;
			this.casterId = casterId;
			this.startedAt = startedAt;
			this.pulseDamage = pulseDamage;
		}
	}

	/** Host entity id -> game-time expiry of its Miasma shield. */
	private static final java.util.Map<Integer, Long> MIASMA_SHIELDS = new java.util.concurrent.ConcurrentHashMap<>();

	/** Fallback poison for targets that reject the vanilla effect, keyed by entity id. */
	private static final java.util.Map<Integer, SignaturePoison> SIGNATURE_POISONS = new java.util.concurrent.ConcurrentHashMap<>();

	private record SignaturePoison(long expires, long nextDamage, int casterId) {}

	/** Entity ids currently taking this listener's own signature damage. */
	private static final java.util.Set<Integer> INTERNAL_SIGNATURE_DAMAGE = new java.util.HashSet<>();

	/** Schedules the poison gameplay of Venom Briar Fang, Miasma Shroud and Plague Nova hits. */
	private static void applyPoisonGameplay(final net.minecraft.world.entity.LivingEntity attacker,
			final net.minecraft.world.entity.LivingEntity target, final WeaponVisualEffectId fx) {
		if (!(target != null && target.level() instanceof ServerLevel sl)) return;
		if (fx != WeaponVisualEffectId.VENOM_BRIAR_FANG && fx != WeaponVisualEffectId.MIASMA_SHROUD
				&& fx != WeaponVisualEffectId.PLAGUE_NOVA) return;
		final int now = TestProcedure.currentTick(sl);
		final net.minecraft.world.entity.LivingEntity bearer = target;
		final net.minecraft.world.entity.LivingEntity caster = attacker;
		final int casterId = attacker == null ? -1 : attacker.getId();
		// Sixteen percent of the base damage with a 0.25 floor; a base of 5 gives 0.8 per wave.
		final float plaguePulseDamage = Math.max(0.25f, signatureBaseDamage(attacker, target) * 0.16f);
		if (fx == WeaponVisualEffectId.VENOM_BRIAR_FANG) {
			final double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.5, z = target.getZ();
			TestProcedure.schedule(sl, now + 7, () -> sl.playSound(null, x, y, z,
					SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.70f));
			TestProcedure.schedule(sl, now + 26, () -> {
				// The target may have died or changed level during the 26-tick delay.
				if (target.isAlive() && target.level() == sl) {
					applyVisiblePoison(sl, casterId, target, 110);
				}
				sl.playSound(null, x, y, z, SoundEvents.SPIDER_AMBIENT,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.64f);
				sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.86f, 1.28f);
			});
			// x and z are fixed at the hit, but the height follows the target as it is now.
			TestProcedure.schedule(sl, now + 35, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.SLIME_JUMP, net.minecraft.sounds.SoundSource.PLAYERS, 0.38f, 0.72f));
			TestProcedure.schedule(sl, now + 48, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.GRASS_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 0.56f, 0.64f));
			// Plays at 56, 70 and 84 ticks.
			for (int delay = 56; delay <= 84; delay += 14) {
				TestProcedure.schedule(sl, now + delay, () -> sl.playSound(null, x, target.getY(), z,
						SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.20f, 1.35f));
			}
			TestProcedure.schedule(sl, now + 98, () -> sl.playSound(null, x, target.getY(), z,
					SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.34f, 0.52f));
			return;
		}
		if (fx == WeaponVisualEffectId.MIASMA_SHROUD) {
			final int chainId = NEXT_MIASMA_CHAIN_ID++;
			// Keeps chain ids in 1..1_000_000, and an int overflow to a negative value also resets
			// to 1.
			if (NEXT_MIASMA_CHAIN_ID <= 0 || NEXT_MIASMA_CHAIN_ID > 1_000_000) {
				NEXT_MIASMA_CHAIN_ID = 1;
			}
			// Twelve percent with a 0.25 floor; a base of 5 gives 0.6 per pulse, and any base
			// below about 2.08 gets the floor.
			final float pulseDamage = Math.max(0.25f, signatureBaseDamage(attacker, target) * 0.12f);
			final MiasmaChain chain = new MiasmaChain(chainId, casterId, now, pulseDamage);
			chain.visited.add(target.getId());
			sl.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
					SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.54f);
			beginMiasmaHost(sl, chain, target, now);
			// This reads chain.generation when the task runs, not when it is scheduled, so it
			// always matches and ends the chain 600 ticks after the hit, however many hops it
			// made.
			TestProcedure.schedule(sl, now + 600, () -> finishMiasmaChain(sl, chain,
					chain.generation));
			return;
		}
		// Mutable so wave 0 can move the blast centre to where the bearer stands then; the two
		// earlier sounds use the hit position.
		final double[] blast = {bearer.getX(), bearer.getY() + bearer.getBbHeight() * 0.5, bearer.getZ()};
		// Shared by all waves: poison and damage land on every wave in range, but each entity's
		// effect broadcast happens once.
		final java.util.Set<Integer> infected = new java.util.HashSet<>();
		// Waves are 8 ticks apart. Radii grow to 4.2 and then hold; both arrays must keep the same
		// length.
		final int[] waveTicks = {30, 38, 46, 54, 62, 70, 78, 86, 94, 102};
		final double[] radii = {1.2, 2.2, 3.25, 4.2, 4.2, 4.2, 4.2, 4.2, 4.2, 4.2};
		TestProcedure.schedule(sl, now + 4, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.50f, 0.52f));
		TestProcedure.schedule(sl, now + 18, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.52f, 0.62f));
		for (int wave = 0; wave < waveTicks.length; wave++) {
			final int waveIndex = wave;
			TestProcedure.schedule(sl, now + waveTicks[wave], () -> {
				if (waveIndex == 0) {
					blast[0] = bearer.getX();
					blast[1] = bearer.getY() + bearer.getBbHeight() * 0.5;
					blast[2] = bearer.getZ();
					sl.playSound(null, blast[0], blast[1], blast[2],
							net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
							net.minecraft.sounds.SoundSource.PLAYERS, 0.78f, 1.38f);
					sl.playSound(null, blast[0], blast[1], blast[2], SoundEvents.SLIME_SQUISH,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.88f, 0.58f);
				} else {
					sl.playSound(null, blast[0], blast[1], blast[2], SoundEvents.WITCH_DRINK,
							net.minecraft.sounds.SoundSource.PLAYERS, 0.28f, 0.82f + waveIndex * 0.12f);
				}
				poisonNovaWave(sl, target, caster, blast[0], blast[1], blast[2], radii[waveIndex],
						100, plaguePulseDamage, casterId, infected);
			});
		}
		TestProcedure.schedule(sl, now + 102, () -> sl.playSound(null, blast[0], blast[1], blast[2],
				SoundEvents.FIRE_EXTINGUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.54f));
	}

	private static boolean applyVisiblePoison(final ServerLevel sl, final int casterId,
			final net.minecraft.world.entity.LivingEntity target, final int durationTicks) {
		// Returns false only for a dead, missing or off-level target; any other call counts as
		// poisoned.
		if (target == null || !target.isAlive() || target.level() != sl) return false;
		final net.minecraft.world.entity.LivingEntity caster = sl.getEntity(casterId) instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
		final int duration = Math.max(1, durationTicks);
		final boolean vanilla = target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.POISON, duration, 0, false, true, true), caster);
		// When vanilla poison took or is already present, the fallback entry is dropped so the two
		// never stack.
		if (vanilla || target.hasEffect(net.minecraft.world.effect.MobEffects.POISON)) {
			SIGNATURE_POISONS.remove(target.getId());
			return true;
		}
		final long now = sl.getGameTime();
		final var previous = SIGNATURE_POISONS.get(target.getId());
		// Refreshing an active fallback keeps its damage schedule, so repeated hits neither delay
		// nor speed up the next tick; a new entry first hurts 25 ticks later.
		final long nextDamage = previous != null && previous.expires() > now
				? previous.nextDamage() : now + 25L;
		SIGNATURE_POISONS.put(target.getId(), new SignaturePoison(now + duration, nextDamage, casterId));
		emitSignaturePoisonParticles(target, 5);
		return true;
	}

	private static void emitSignaturePoisonParticles(final net.minecraft.world.entity.LivingEntity target, final int count) {
		if (!(target.level() instanceof ServerLevel sl)) return;
		sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
				target.getX(), target.getY() + target.getBbHeight() * 0.52, target.getZ(),
				count, Math.max(0.08, target.getBbWidth() * 0.32), target.getBbHeight() * 0.34,
				Math.max(0.08, target.getBbWidth() * 0.32), 0.02);
	}

	private static void tickSignaturePoison(final net.minecraft.world.entity.LivingEntity target) {
		final var poison = SIGNATURE_POISONS.get(target.getId());
		if (poison == null || !(target.level() instanceof ServerLevel sl)) return;
		final long now = sl.getGameTime();
		if (!target.isAlive() || now >= poison.expires()) {
			SIGNATURE_POISONS.remove(target.getId());
			return;
		}
		// Particles every 5 game ticks, damage every 25.
		if (now % 5L == 0L) emitSignaturePoisonParticles(target, 2);
		if (now < poison.nextDamage()) return;
		// Fallback poison never takes the target below 1 health.
		final float amount = Math.min(1f, Math.max(0f, target.getHealth() - 1f));
		if (amount > 0f) hurtPoisonPulse(sl, poison.casterId(), target, amount);
		if (target.isAlive()) {
			SIGNATURE_POISONS.put(target.getId(), new SignaturePoison(poison.expires(), now + 25L,
					poison.casterId()));
		} else {
			SIGNATURE_POISONS.remove(target.getId());
		}
	}

	private static void beginMiasmaHost(final ServerLevel sl, final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host,
			final int now) {
		if (!chain.active || host == null) return;
		// The whole chain lasts at most 600 ticks from the first hit.
		if (now - chain.startedAt >= 600) {
			finishMiasmaChain(sl, chain, chain.generation);
			return;
		}
		final net.minecraft.world.entity.LivingEntity previousHost = chain.host;
		// The first host or the same host snaps the cloud onto it; a new host makes it glide from
		// where the cloud is now.
		if (previousHost == null || previousHost == host) {
			chain.traveling = false;
		} else {
			chain.travelFromX = chain.cloudX;
			chain.travelFromY = chain.cloudY;
			chain.travelFromZ = chain.cloudZ;
			chain.traveling = true;
		}
		chain.host = host;
		chain.hostStartedAt = now;
		refreshMiasmaCloudPosition(chain, now);
		// Bumping the generation after the reposition invalidates every task scheduled for the
		// previous host, because each one compares the generation it captured.
		final int generation = ++chain.generation;
		// Shield lasts 120 game ticks, the same span a host keeps the cloud.
		chain.shieldExpiry = sl.getGameTime() + 120L;
		MIASMA_SHIELDS.put(host.getId(), chain.shieldExpiry);
		// Caps the map by dropping every shield once it passes 256 entries.
		if (MIASMA_SHIELDS.size() > 256) MIASMA_SHIELDS.clear();
		applyVisiblePoison(sl, chain.casterId, host, 100);
		broadcastMiasmaChain(sl, chain, host, false);
		TestProcedure.schedule(sl, now + 1, () -> tickMiasmaCloud(sl, chain, generation, host));
		// Four damage pulses per host, with pitch rising from 0.56 to about 0.89.
		final int[] pulseOffsets = {20, 48, 76, 102};
		for (int pulse = 0; pulse < pulseOffsets.length; pulse++) {
			final float pitch = 0.56f + pulse * 0.11f;
			TestProcedure.schedule(sl, now + pulseOffsets[pulse], () -> {
				if (!isCurrentMiasmaHost(chain, generation, host)) return;
				refreshMiasmaCloudPosition(chain, TestProcedure.currentTick(sl));
				final double x = chain.cloudX, y = chain.cloudY, z = chain.cloudZ;
				miasmaDamagePulse(sl, chain, host, x, y, z);
				sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH,
						net.minecraft.sounds.SoundSource.PLAYERS, 0.30f, pitch);
			});
		}
		// Armor corrosion every second while the cloud stays on this host.
		for (int corrosionOffset = 20; corrosionOffset <= 100; corrosionOffset += 20) {
			// Fires at 20, 40, 60, 80 and 100 ticks, costing each armor piece up to 5 durability
			// per host.
			final int elapsed = corrosionOffset;
			TestProcedure.schedule(sl, now + elapsed,
					() -> corrodeMiasmaHost(sl, chain, generation, host, elapsed));
		}
		// At 100 ticks the end visual starts early if the cloud hasn't moved on.
		TestProcedure.schedule(sl, now + 100, () -> {
			if (isCurrentMiasmaHost(chain, generation, host)) {
				broadcastMiasmaChain(sl, chain, host, true);
			}
		});
		// Ends the chain 120 ticks into this host unless a hop has changed the generation.
		TestProcedure.schedule(sl, now + 120, () -> finishMiasmaChain(sl, chain, generation));
	}

	private static void tickMiasmaCloud(final ServerLevel sl, final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host) {
		if (!isCurrentMiasmaHost(chain, generation, host)) return;
		final int now = TestProcedure.currentTick(sl);
		refreshMiasmaCloudPosition(chain, now);
		final int hostAge = now - chain.hostStartedAt;
		if (now - chain.startedAt >= 600 || hostAge >= 120) {
			finishMiasmaChain(sl, chain, generation);
			return;
		}
		// Only jump if the 20-tick glide can finish within the chain's 600-tick lifetime.
		final boolean canFinishTravel = now + 20 <= chain.startedAt + 600;
		// Jump once the host dies or after 60 ticks on it; with no candidate the cloud stays until
		// the 120-tick limit.
		if ((!host.isAlive() || hostAge >= 60) && canFinishTravel) {
			final net.minecraft.world.entity.LivingEntity next = findNextMiasmaHost(sl, chain, host);
			if (next != null) {
				applyVisiblePoison(sl, chain.casterId, host, 100);
				// Removes the entry only if it still holds this chain's expiry, so a newer shield
				// from another chain on the same entity stays.
				MIASMA_SHIELDS.remove(host.getId(), chain.shieldExpiry);
				chain.visited.add(next.getId());
				sl.playSound(null, next.getX(), next.getY() + next.getBbHeight() * 0.5, next.getZ(),
						SoundEvents.WITCH_DRINK, net.minecraft.sounds.SoundSource.PLAYERS, 0.42f, 0.72f);
				beginMiasmaHost(sl, chain, next, now);
				return;
			}
		}
		TestProcedure.schedule(sl, now + 1, () -> tickMiasmaCloud(sl, chain, generation, host));
	}

	private static void refreshMiasmaCloudPosition(final MiasmaChain chain, final int now) {
		final net.minecraft.world.entity.LivingEntity host = chain.host;
		if (host == null) return;
		final double targetX = host.getX(), targetY = host.getY() + host.getBbHeight() * 0.5, targetZ = host.getZ();
		if (!chain.traveling) {
			chain.cloudX = targetX;
			chain.cloudY = targetY;
			chain.cloudZ = targetZ;
			return;
		}
		// Travel takes 20 ticks. At 10 ticks progress is 0.5, glide is 0.5 and the sine lifts the
		// cloud by its full 0.65.
		final float progress = Math.max(0f, Math.min(1f,
				(now - chain.hostStartedAt) / 20.0f));
		// Smooth-step glide toward the new host, lifted into an arc by a sine term.
		final float glide = progress * progress * (3f - 2f * progress);
		chain.cloudX = chain.travelFromX + (targetX - chain.travelFromX) * glide;
		chain.cloudY = chain.travelFromY + (targetY - chain.travelFromY) * glide
				+ Math.sin(progress * Math.PI) * 0.65;
		chain.cloudZ = chain.travelFromZ + (targetZ - chain.travelFromZ) * glide;
		// Once arrived, later refreshes lock the cloud onto the host.
		if (progress >= 1f) chain.traveling = false;
	}

	private static void corrodeMiasmaHost(final ServerLevel sl, final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host, final int elapsedTicks) {
		if (!isCurrentMiasmaHost(chain, generation, host) || !host.isAlive() || host.level() != sl) return;
		for (final net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
				net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
				net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
			final ItemStack armor = host.getItemBySlot(slot);
			if (!armor.isEmpty() && armor.isDamageableItem()) {
				armor.hurtAndBreak(1, sl, host, durabilityItem -> {});
			}
		}
		// The magic damage starts only from 40 ticks on.
		if (elapsedTicks < 40) return;
		// Marks the host while this listener deals its own damage; the finally removes the mark
		// even if hurt throws.
		INTERNAL_SIGNATURE_DAMAGE.add(host.getId());
		try {
			// Invulnerability frames are cleared so the small magic tick always lands.
			host.invulnerableTime = 0;
			// Cleared again after a hit so that this tick's invulnerability doesn't block the next
			// damage the host takes.
			if (host.hurt(host.damageSources().magic(), 0.05f)) host.invulnerableTime = 0;
		} finally {
			INTERNAL_SIGNATURE_DAMAGE.remove(host.getId());
		}
	}

	private static boolean isCurrentMiasmaHost(final MiasmaChain chain, final int generation,
			final net.minecraft.world.entity.LivingEntity host) {
		return chain.active && chain.generation == generation && chain.host == host;
	}

	private static net.minecraft.world.entity.LivingEntity findNextMiasmaHost(final ServerLevel sl,
			final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host) {
		refreshMiasmaCloudPosition(chain, TestProcedure.currentTick(sl));
		final double x = chain.cloudX, y = chain.cloudY, z = chain.cloudZ;
		net.minecraft.world.entity.LivingEntity nearest = null;
		// Starting at 64 = 8² turns the 8-block box into a sphere: only candidates strictly closer
		// than 8 blocks qualify.
		double best = 64.0;
		final double r = 8.0;
		for (net.minecraft.world.entity.LivingEntity candidate : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - r, y - r, z - r, x + r, y + r, z + r))) {
			// The caster, the current host and every earlier host are never chosen, so a chain
			// can't bounce back.
			if (!candidate.isAlive() || candidate == host || candidate.getId() == chain.casterId
					|| chain.visited.contains(candidate.getId())) continue;
			final double distance = candidate.distanceToSqr(x, y, z);
			if (distance < best) {
				best = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	private static void miasmaDamagePulse(final ServerLevel sl, final MiasmaChain chain, final net.minecraft.world.entity.LivingEntity host,
			final double x, final double y, final double z) {
		final double radius = 2.65;
		for (net.minecraft.world.entity.LivingEntity living : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - radius, y - 2.0, z - radius, x + radius, y + 2.0, z + radius))) {
			// A sphere of radius 2.65 inside a box 2 blocks high each way. The caster is excluded
			// by id; the host is hurt too when in range.
			if (!living.isAlive() || living.getId() == chain.casterId || living.distanceToSqr(x, y, z) > radius * radius) continue;
			applyVisiblePoison(sl, chain.casterId, living, 100);
			hurtPoisonPulse(sl, chain.casterId, living, chain.pulseDamage);
		}
		// The host's poison is renewed each pulse even when it is outside the sphere.
		applyVisiblePoison(sl, chain.casterId, host, 100);
	}

	private static void finishMiasmaChain(final ServerLevel sl, final MiasmaChain chain, final int generation) {
		// A stale end task from an earlier host or a second call does nothing.
		if (!chain.active || chain.generation != generation) return;
		chain.active = false;
		final net.minecraft.world.entity.LivingEntity host = chain.host;
		if (host != null) {
			// The last host keeps 200 ticks of poison after the cloud ends.
			applyVisiblePoison(sl, chain.casterId, host, 200);
			MIASMA_SHIELDS.remove(host.getId(), chain.shieldExpiry);
			broadcastMiasmaChain(sl, chain, host, true);
			sl.playSound(null, host.getX(), host.getY(), host.getZ(), SoundEvents.FIRE_EXTINGUISH,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.54f, 0.46f);
		}
	}

	private static void broadcastMiasmaChain(final ServerLevel sl, final MiasmaChain chain,
			final net.minecraft.world.entity.LivingEntity host, final boolean ending) {
		final float x = (float) host.getX(), y = (float) (host.getY() + host.getBbHeight() * 0.5), z = (float) host.getZ();
		broadcastNear(sl, x, y, z, WeaponVisualEffectId.MIASMA_SHROUD.id, 7, 3, x, y, z, chain.id, host.getId(),
				ending ? 1f : 0f, 1 << DeepElement.POISON.ordinal(), sizeScaleOf(host));
	}

	/** Poisons and damages every living entity within one nova wave's radius. */
	private static void poisonNovaWave(final ServerLevel sl, final net.minecraft.world.entity.LivingEntity victim,
			final net.minecraft.world.entity.LivingEntity caster, final double x, final double y, final double z,
			final double radius, final int duration, final float pulseDamage, final int casterId,
			final java.util.Set<Integer> infected) {
		for (net.minecraft.world.entity.LivingEntity living : sl.getEntitiesOfClass(
				net.minecraft.world.entity.LivingEntity.class,
				new net.minecraft.world.phys.AABB(x - radius, y - 1.8, z - radius, x + radius, y + 2.2, z + radius))) {
			// The caster is excluded by reference, not by id, and the box reaches 1.8 below and
			// 2.2 above the centre.
			if (!living.isAlive() || living == caster || living.distanceToSqr(x, y, z) > radius * radius) continue;
			applyVisiblePoison(sl, casterId, living, duration);
			hurtPoisonPulse(sl, casterId, living, pulseDamage);
			// Only living entities hit for the first time in this nova get the infection
			// broadcast.
			if (!living.isAlive() || !infected.add(living.getId())) continue;
			final float lx = (float) living.getX(), ly = (float) (living.getY() + living.getBbHeight() * 0.5), lz = (float) living.getZ();
			broadcastNear(sl, lx, ly, lz, WeaponVisualEffectId.PLAGUE_NOVA.id, 6, 3, lx, ly, lz,
					living.getId(), 0f, 0f, 1 << DeepElement.POISON.ordinal(), sizeScaleOf(living));
		}
	}

	/** Plays the Miasma shield's defence effect while the bearer's shield is still active. */
	private static void triggerMiasmaDefense(final ServerLevel sl, final net.minecraft.world.entity.LivingEntity bearer,
			final net.minecraft.world.entity.Entity source) {
		final Long expiry = MIASMA_SHIELDS.get(bearer.getId());
		if (expiry == null) return;
		// Expired shields are removed lazily, here on a hit.
		if (sl.getGameTime() > expiry) {
			MIASMA_SHIELDS.remove(bearer.getId());
			return;
		}
		final float x = (float) bearer.getX(), y = (float) (bearer.getY() + bearer.getBbHeight() * 0.5), z = (float) bearer.getZ();
		// With no source entity the effect points from the bearer to itself.
		final float sx = source != null ? (float) source.getX() : x;
		final float sy = source != null ? (float) source.getY() : y;
		final float sz = source != null ? (float) source.getZ() : z;
		broadcastNear(sl, x, y, z, WeaponVisualEffectId.MIASMA_SHROUD.id, 5, 4, x, y, z, sx, sy, sz,
				1 << DeepElement.POISON.ordinal(), sizeScaleOf(bearer));
		sl.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH, net.minecraft.sounds.SoundSource.PLAYERS, 0.34f, 1.42f);
	}

}
