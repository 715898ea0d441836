package dalleto.enchantments;
import dalleto.procedures.TestProcedure;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 武器特效的服务端玩法落地器。
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	/** 实体 id -> 移动锁定状态。 */
	private static final Map<Integer, MovementHold> MOVEMENT_HOLDS = new ConcurrentHashMap<>();

	// ---- 虚空锁痕 ----
	private static final DustParticleOptions VOID_DUST = new DustParticleOptions(
			new org.joml.Vector3f(0.5f, 0.83f, 0.91f), 1.25f);
	private static final DustParticleOptions VOID_DUST_INVERT = new DustParticleOptions(
			new org.joml.Vector3f(1.0f, 0.6f, 0.29f), 1.55f);

	/**
	 * 把虚空链传到节点 victimId：fireTick 之前分三拍预警，到 fireTick 时伤害该节点、加锁痕并寻找下一跳。
	 * 链深度达到 8 时不再继续。
	 */
	private static void chainLink(ServerLevel sl, int attackerId, LivingEntity attacker,
			int victimId, int link, int fireTick, float base, long markEnd,
			double ox0, double oy0, double oz0, Set<Integer> burned) {
		// Only depths 0 through 7 run; a call at depth 8 does nothing.
		if (sl == null || link >= 8) {
			return;
		}
		final int depth = link;
		final int who = victimId;
		// The floor of 6 keeps the three beats spread out even when fireTick is close, so the
		// earliest beat can fall before the current tick.
		final int span = Math.max(6, fireTick - TestProcedure.currentTick(sl) - 2);

		// 预警三拍：铃声逐拍升高，第一拍附加发光，每拍放出虚空尘。
		for (int beat = 0; beat < 3; beat++) {
			final int rank = beat;
			// Integer division: with span 38 the beats land 38, 26 and 13 ticks before fireTick.
			TestProcedure.schedule(sl, fireTick - span + span * beat / 3, () -> {
				LivingEntity armed = latticeNode(sl, who);
				if (armed == null) {
					return;
				}
				sl.playSound(null, armed.getX(), armed.getY(), armed.getZ(),
						SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
						0.30F + rank * 0.12F, 0.62F + rank * 0.20F + depth * 0.05F);
				if (rank == 0) {
					// Glowing lasts 20 ticks past the warning span, so the node still glows when
					// the link fires.
					armed.addEffect(new MobEffectInstance(MobEffects.GLOWING,
							Math.max(20, span + 20), 0, true, false));
				}
				PixelFx.send(sl, VOID_DUST, armed.getX(), armed.getY() + armed.getBbHeight() * 0.5,
						armed.getZ(), 5 + rank * 4, 0.6, 0.6, 0.6, 0.03);
			});
		}

		// 到达 fireTick：锁定并伤害节点。
		TestProcedure.schedule(sl, fireTick, () -> {
			LivingEntity node = latticeNode(sl, who);
			if (node == null) {
				// 节点已不存在：在上一节点的位置收尾起爆。
				chainDetonate(sl, attackerId, attacker, null, depth, base, markEnd, ox0, oy0, oz0, burned);
				return;
			}
			burned.add(who);
			double nx = node.getX();
			double ny = node.getY() + node.getBbHeight() * 0.5;
			double nz = node.getZ();
			// Damage grows 1.35 times per depth; with base 10, depth 0 deals 7.0 and depth 3 about
			// 17.2.
			float punch = base * 0.70F * (float) Math.pow(1.35D, depth);
			sl.playSound(null, nx, ny, nz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
					0.70F, Math.max(0.35F, 0.58F - depth * 0.045F));
			sl.playSound(null, nx, ny, nz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS,
					0.40F, 0.70F + depth * 0.07F);
			PixelFx.send(sl, ParticleTypes.PORTAL, nx, ny, nz, 30 + depth * 10,
					0.70D + depth * 0.10D, 0.80D, 0.70D + depth * 0.10D, 0.26D);
			PixelFx.send(sl, VOID_DUST_INVERT, nx, ny, nz, 18 + depth * 6, 0.6, 0.6, 0.6, 0.14D);
			voidGrip(node, 16, true, true);
			voidHurt(sl, attackerId, node, punch);
			addVoidMark(sl, node, 1, attackerId, base * 0.28F, markEnd);
			node.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 24 + depth * 4, 0, true, false));

			// 对节点周围的其他目标造成溅射伤害，半径随深度增大。
			double blastR = 1.4D + depth * 0.25D;
			for (LivingEntity near : voidVictims(sl, nx, ny, nz, blastR, 2.2D, attackerId)) {
				// The linked node already took the full hit, so it is left out of the splash.
				if (near.getId() == who) {
					continue;
				}
				voidHurt(sl, attackerId, near, punch * 0.30F);
			}

			// 在未被链命中过的目标中选最近者作为下一跳。
			LivingEntity next = null;
			double bestSqr = Double.MAX_VALUE;
			for (LivingEntity candidate : voidVictims(sl, nx, ny, nz, 7.0D, 3.2D, attackerId)) {
				if (burned.contains(candidate.getId())) {
					continue;
				}
				double ddx = candidate.getX() - nx;
				// Distance is measured to the candidate's body centre, matching ny.
				double ddy = candidate.getY() + candidate.getBbHeight() * 0.5 - ny;
				double ddz = candidate.getZ() - nz;
				double d2 = ddx * ddx + ddy * ddy + ddz * ddz;
				if (d2 < bestSqr) {
					bestSqr = d2;
					next = candidate;
				}
			}

			// 没有下一跳：浅层时定住节点并对它再跳一次，否则在节点处起爆。
			if (next == null) {
				if (depth < 2 && node.isAlive()) {
					// The hold ends 34 ticks from now and the re-hop fires 30 ticks from now, so
					// the node is still held for 4 ticks after the re-hop lands. Each re-hop
					// scales base by 0.87, and only depths 0 and 1 re-hop.
					applyMovementHold(node, sl.getGameTime() + 34L, false);
					chainLink(sl, attackerId, attacker, who, depth + 1,
							TestProcedure.currentTick(sl) + 30, base * 0.87F,
							markEnd, nx, ny, nz, burned);
					// The recursive call above only schedules the re-hop, so its callback has not
					// run yet. Removing the id here lets that callback add it again when it fires.
					burned.remove(who);
				} else {
					chainDetonate(sl, attackerId, attacker, node, depth, base, markEnd, nx, ny, nz, burned);
				}
				return;
			}

			// 把当前节点推向下一跳目标。
			LivingEntity heir = next;
			double ddx = heir.getX() - nx;
			double ddz = heir.getZ() - nz;
			double flat = Math.sqrt(ddx * ddx + ddz * ddz);
			if (flat > 0.25D) {
				// Speed rises 0.075 per block of flat distance and reaches its 0.52 cap at 4.8
				// blocks. The 0.25 guard keeps the division away from near-zero lengths.
				double speed = Math.min(0.52D, 0.16D + flat * 0.075D);
				// The grip applied to this node earlier in this callback is released before the
				// push.
				releaseVoidGrip(node);
				voidPush(sl, node, ddx / flat * speed, 0.18D, ddz / flat * speed);
			}
			sl.playSound(null, nx, ny, nz, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS,
					0.26F, 1.15F + depth * 0.07F);
			// 深层链（depth >= 3）给攻击者一段速度加成。
			if (depth >= 3 && attacker != null && attacker.isAlive()) {
				attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, true));
			}
			// 下一跳的延迟随深度缩短，至少 14 tick。
			int delay = Math.max(14, 40 - depth * 5);
			chainLink(sl, attackerId, attacker, heir.getId(), depth + 1,
					TestProcedure.currentTick(sl) + delay, base, markEnd, nx, ny, nz, burned);
		});
	}

	/**
	 * 链的终点起爆：范围伤害、锁痕与击退随链长升档；外圈未被链命中的目标受较轻伤害，攻击者获得缓降。
	 */
	private static void chainDetonate(ServerLevel sl, int attackerId, LivingEntity attacker, LivingEntity last,
			int links, float base, long markEnd, double ox0, double oy0, double oz0, Set<Integer> burned) {
		if (sl == null) {
			return;
		}
		double dx = last != null ? last.getX() : ox0;
		double dy = last != null ? last.getY() + last.getBbHeight() * 0.5 : oy0;
		double dz = last != null ? last.getZ() : oz0;
		// With links 3, chain is 4, blast is 3.6 times base, the inner radius is 3.2 and the outer
		// radius is 6.6.
		int chain = Math.max(1, links + 1);
		float blast = base * 0.90F * chain;
		double radius = 2.0D + 0.3D * chain;
		sl.playSound(null, dx, dy, dz, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS,
				1.0F, 0.5F);
		sl.playSound(null, dx, dy, dz, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.60F, 1.45F);
		PixelFx.send(sl, ParticleTypes.PORTAL, dx, dy, dz, 70 + chain * 12, radius * 0.42D, 1.0D, radius * 0.42D, 0.42D);
		PixelFx.send(sl, VOID_DUST_INVERT, dx, dy, dz, 54, radius * 0.35D, 0.8D, radius * 0.35D, 0.24D);
		for (LivingEntity victim : voidVictims(sl, dx, dy, dz, radius, 3.0D, attackerId)) {
			voidHurt(sl, attackerId, victim, blast);
			addVoidMark(sl, victim, 2, attackerId, base * 0.34F, markEnd);
			double ddx = victim.getX() - dx;
			double ddz = victim.getZ() - dz;
			double flat = Math.sqrt(ddx * ddx + ddz * ddz);
			// 目标正好在中心时改为沿 x 方向击退。
			if (flat < 0.05D) {
				ddx = 1.0D;
				ddz = 0.0D;
				flat = 1.0D;
			}
			voidPush(sl, victim, ddx / flat * 0.74D, 0.4D, ddz / flat * 0.74D);
			victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, true, false));
		}
		if (burned != null) {
			float gleaning = base * 0.55F;
			// This wider query also returns inner-ring victims the chain never hit, so those take
			// both the blast and this lighter hit.
			for (LivingEntity bystander : voidVictims(sl, dx, dy, dz, radius + 3.4D, 3.4D, attackerId)) {
				if (burned.contains(bystander.getId())) {
					continue;
				}
				voidHurt(sl, attackerId, bystander, gleaning);
				addVoidMark(sl, bystander, 1, attackerId, base * 0.22F, markEnd);
				bystander.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, true, false));
			}
		}
		if (attacker != null && attacker.isAlive()) {
			attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 140, 0, true, true));
		}
	}

	/** 按 id 取仍存活的链节点；不存在或已死亡时返回 null。 */
	private static LivingEntity latticeNode(ServerLevel sl, int id) {
		if (sl == null || id < 0) {
			return null;
		}
		return sl.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/** 在保留部分原速度的基础上推动目标，并同步到客户端。 */
	private static void voidPush(ServerLevel sl, LivingEntity victim, double vx, double vy, double vz) {
		if (victim == null || !victim.isAlive()) {
			return;
		}
		Vec3 motion = victim.getDeltaMovement();
		// Horizontal motion keeps 55 percent of its old value, and downward motion is dropped
		// before the lift is added.
		victim.setDeltaMovement(motion.x * 0.55D + vx, Math.max(motion.y, 0.0D) + vy, motion.z * 0.55D + vz);
		victim.hasImpulse = true;
		victim.fallDistance = 0.0F;
		if (victim instanceof ServerPlayer sp) {
			// The server does not move a client-controlled player, so players get the motion
			// packet directly. Other entities are flagged with hurtMarked.
			sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
		} else {
			victim.hurtMarked = true;
		}
	}

	private static final double HAMMER_CLEARANCE = 11.0D;
	private static final double STORM_CLEARANCE = 10.0D;

	private static final long SHOCK_ZONE_TICKS = 200L; // 10s
	private static final double SHOCK_ZONE_RADIUS = 6.0D;
	private static final long SHOCK_ZONE_PERIOD = 20L;

	private static final DustParticleOptions CHAOS_DUST = new DustParticleOptions(
			new org.joml.Vector3f(1.0f, 0.28f, 0.78f), 1.3f);
	private static final DustParticleOptions CHAOS_DUST_SPARK = new DustParticleOptions(
			new org.joml.Vector3f(0.25f, 0.91f, 1.0f), 1.15f);
	// ================================================================
	//  五件混沌武器（kaleido / entropy / bigbang / feigenbaum / sandpile）
	//  所有 sfx 经 sfxPitch 夹紧音调。
	// ================================================================

	/** 延迟记账：到期时一次性结算累计伤害，归因于 attackerId。 */
	private record ChaosDiscord(float pending, long dueAt, int attackerId) {
	}

	private static final Map<Integer, ChaosDiscord> CHAOS_DISCORDS = new ConcurrentHashMap<>();

	/** 目标身上的熵层数及其过期时间。 */
	private record ChaosEntropy(int level, long expires) {
	}

	private static final Map<Integer, ChaosEntropy> CHAOS_ENTROPIES = new ConcurrentHashMap<>();
	private static final int CHAOS_ENTROPY_MAX = 6;

	private static final float SFX_NEAR = 1.25F;
	private static final double CHAIN_HOP_RADIUS = 8.0D;
	private static final double CHAIN_STRIKE_RADIUS = 10.0D;
	private static final int CHAIN_MAX_HOPS = 6;
	private static final int CHAIN_HOP_DELAY = 7;

	/** 按特效分发到对应混沌武器的玩法。 */
	private static void applyChaosGameplay(
			LivingEntity attacker, LivingEntity target,
			WeaponVisualEffectId fx, float weaponDamage) {
		if (fx == null || target == null) {
			return;
		}
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		// Negative weapon damage is treated as zero.
		float damage = Math.max(0.0F, weaponDamage);
		if (fx == WeaponVisualEffectId.CHAOS_KALEIDO_LOOP) {
			applyKaleidoGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.ENTROPY_SPHERE) {
			applyEntropySphereGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.BIG_BANG_SCAR) {
			applyBigBangGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.FEIGENBAUM_CASCADE) {
			applyFeigenbaumGameplay(attacker, target, sl, damage);
		} else if (fx == WeaponVisualEffectId.SANDPILE_CRITICAL) {
			applySandpileGameplay(attacker, target, sl, damage);
		}
	}

	/** 对非玩家目标施加移动锁定，时长至少 10 tick。 */
	private static void chaosRoot(ServerLevel sl, LivingEntity victim, int untilTick) {
		if (sl == null || victim == null || !victim.isAlive()) {
			return;
		}
		// 玩家不进入移动锁定。
		if (victim instanceof Player) {
			return;
		}
		// untilTick is added to the current game time, so it acts as a length in ticks, not an
		// absolute tick.
		applyMovementHold(victim, sl.getGameTime() + Math.max(10, untilTick), false);
	}

	private static void chaosUnroot(LivingEntity victim) {
		if (victim == null) {
			return;
		}
		// AI is refreshed only when a hold was actually removed.
		if (MOVEMENT_HOLDS.remove(victim.getId()) != null) {
			refreshSignatureAi(victim); // 解除锁定后刷新 AI
		}
	}

	/** 把音调夹在 0.5~2.0 之间。 */
	private static float sfxPitch(float p) {
		return p < 0.5F ? 0.5F : (p > 2.0F ? 2.0F : p);
	}

	/** 播放一次音效；音量过小时跳过。 */
	private static void chaosSfx(ServerLevel sl, double x, double y, double z, SoundEvent se, float volume, float pitch) {
		if (sl == null || se == null || volume <= 0.02F) {
			return;
		}
		sl.playSound(null, x, y, z, se, SoundSource.PLAYERS, volume, sfxPitch(pitch));
	}

	/** 渐强：steps 次重复播放，音量按幂曲线升到 volPeak，音调线性过渡。 */
	private static void chaosSwell(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int steps, int every, float volPeak, float pitchFrom, float pitchTo) {
		if (sl == null || se == null || steps <= 0) {
			return;
		}
		for (int k = 0; k < steps; k++) {
			// u runs from 1/steps up to 1, so the last step reaches volPeak. With 4 steps, volume
			// is about 0.05, 0.22, 0.53 and 1.0 of the peak, and steps at or below 0.02 are
			// skipped by chaosSfx.
			float u = (float) (k + 1) / steps;
			float vol = volPeak * (float) Math.pow(u, 2.2D);
			float pit = pitchFrom + (pitchTo - pitchFrom) * u;
			TestProcedure.schedule(sl, now + from + k * every, () -> chaosSfx(sl, x, y, z, se, vol, pit));
		}
	}

	/** 渐弱：steps 次重复播放，音量从 volStart 按幂曲线衰减，音调线性过渡。 */
	private static void chaosFade(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int steps, int every, float volStart, float pitchFrom, float pitchTo) {
		if (sl == null || se == null || steps <= 0) {
			return;
		}
		for (int k = 0; k < steps; k++) {
			// u runs from 0 up to (steps-1)/steps. The first step plays at full volStart, and
			// volume never reaches zero nor pitch pitchTo.
			float u = (float) k / steps;
			float vol = volStart * (float) Math.pow(1.0D - u, 1.7D);
			float pit = pitchFrom + (pitchTo - pitchFrom) * u;
			TestProcedure.schedule(sl, now + from + k * every, () -> chaosSfx(sl, x, y, z, se, vol, pit));
		}
	}

	/** 滚奏：count 次播放，间隔从 gap0 起每次乘以 ratio（不低于 0.6 tick），音量与音调线性过渡。 */
	private static void chaosRoll(ServerLevel sl, int now, double x, double y, double z, SoundEvent se, int from,
			int count, float gap0, float ratio, float volA, float volB, float pitchA, float pitchB) {
		if (sl == null || se == null || count <= 0) {
			return;
		}
		float gap = gap0;
		float acc = 0.0F;
		for (int k = 0; k < count; k++) {
			// A single hit uses u = 1 to avoid dividing by zero.
			float u = count == 1 ? 1.0F : (float) k / (count - 1);
			float vol = volA + (volB - volA) * u;
			float pit = pitchA + (pitchB - pitchA) * u;
			TestProcedure.schedule(sl, now + from + Math.round(acc), () -> chaosSfx(sl, x, y, z, se, vol, pit));
			acc += gap;
			// Offsets are rounded, so late hits can share a tick. With gap0 4 and ratio 0.5, six
			// hits land at 0, 4, 6, 7, 8 and 8.
			gap = Math.max(0.6F, gap * ratio);
		}
	}

	private static void chaosHit(
			ServerLevel sl, double x, double y, double z,
			SoundEvent low, float volLow, float pitchLow,
			SoundEvent high, float volHigh, float pitchHigh) {
		chaosSfx(sl, x, y, z, low, volLow, pitchLow);
		chaosSfx(sl, x, y, z, high, volHigh, pitchHigh);
	}

	private static void chaosBeatMark(ServerLevel sl, LivingEntity victim, float pitch, float force) {
		chaosBeatMark(sl, victim, pitch, force, 0);
	}

	/** 命中节拍音效：按 voice 选出低音、主体与高音三层，并放出火花尘。 */
	private static void chaosBeatMark(ServerLevel sl, LivingEntity victim, float pitch, float force, int voice) {
		if (sl == null || victim == null) {
			return;
		}
		double bx = victim.getX();
		double by = victim.getY() + victim.getBbHeight() * 0.62;
		double bz = victim.getZ();
		float hi = Math.min(2.0F, pitch * 1.45F);
		// floorMod keeps negative voices within 0 to 7. The edge layer below cycles through only
		// four choices.
		SoundEvent body = switch (Math.floorMod(voice, 8)) {
			case 1 -> SoundEvents.PLAYER_ATTACK_SWEEP;
			case 2 -> SoundEvents.CHEST_LOCKED;
			case 3 -> SoundEvents.AMETHYST_BLOCK_BREAK;
			case 4 -> SoundEvents.CHAIN_PLACE;
			case 5 -> SoundEvents.ANVIL_LAND;
			case 6 -> SoundEvents.WARDEN_SONIC_CHARGE;
			case 7 -> SoundEvents.SLIME_BLOCK_BREAK;
			default -> SoundEvents.AMETHYST_BLOCK_CHIME;
		};
		SoundEvent deep = switch (Math.floorMod(voice, 8)) {
			case 1 -> SoundEvents.WARDEN_ATTACK_IMPACT;
			case 2 -> SoundEvents.IRON_GOLEM_DAMAGE;
			case 3 -> SoundEvents.NETHERITE_BLOCK_BREAK;
			case 4 -> SoundEvents.WARDEN_SONIC_CHARGE;
			case 5 -> SoundEvents.ANVIL_LAND;
			case 6 -> SoundEvents.WARDEN_SONIC_BOOM;
			case 7 -> SoundEvents.GENERIC_EXPLODE.value();
			default -> SoundEvents.NOTE_BLOCK_BASEDRUM.value();
		};
		chaosSfx(sl, bx, by, bz, deep, 1.95F * force, pitch * 0.62F);
		chaosSfx(sl, bx, by, bz, body, 1.25F * force, pitch);
		SoundEvent edge = switch (Math.floorMod(voice, 4)) {
			case 1 -> SoundEvents.GLASS_BREAK;
			case 2 -> SoundEvents.NOTE_BLOCK_HAT.value();
			case 3 -> SoundEvents.ARROW_HIT;
			default -> SoundEvents.GLASS_BREAK;
		};
		chaosSfx(sl, bx, by, bz, edge, 0.95F * force, hi);
		// At least 6 particles; a force of 0.5 gives 8.
		PixelFx.send(sl, CHAOS_DUST_SPARK, bx, by, bz, Math.max(6, Math.round(16.0F * force)), 0.30D, 0.34D, 0.30D, 0.12D);
	}

	/** 用捕获的武器造成伤害，命中时放出混沌尘。 */
	private static boolean chaosHurt(ServerLevel sl, int attackerId, LivingEntity victim, float amount) {
		boolean hit = hurtWithCapturedWeapon(sl, attackerId, victim, amount);
		if (hit && sl != null && victim != null) {
			PixelFx.send(sl, CHAOS_DUST, victim.getX(), victim.getY() + victim.getBbHeight() * 0.60, victim.getZ(),
					4 + (int) Math.min(8.0F, amount * 0.7F), 0.26D, 0.34D, 0.26D, 0.04D);
		}
		return hit;
	}

	/**
	 * 挂延迟伤害：已有未到期的记账时累加伤害并沿用原到期时间，否则至少延迟 10 tick；记账期间目标发光。
	 */
	private static void addDiscord(ServerLevel sl, LivingEntity victim, float amount, int attackerId, int delayTicks) {
		if (sl == null || victim == null || !victim.isAlive() || amount <= 0.0F) {
			return;
		}
		int id = victim.getId();
		long now = sl.getGameTime();
		ChaosDiscord previous = CHAOS_DISCORDS.get(id);
		float total = amount;
		long due = now + Math.max(10, delayTicks);
		// Only a record that has not yet fallen due is merged. The attacker id is replaced by the
		// latest caller, so the whole pending sum is credited to them.
		if (previous != null && previous.dueAt() > now) {
			total += previous.pending();
			due = previous.dueAt(); // 连中不重置窗口
		}
		CHAOS_DISCORDS.put(id, new ChaosDiscord(total, due, attackerId));
		victim.addEffect(new MobEffectInstance(MobEffects.GLOWING,
				(int) Math.max(20L, due - now), 0, true, false));
	}

	/** 延迟伤害：未到期时按剩余时间加快闪烁尘粒，到期后一次性结算整笔伤害。 */
	private static void tickChaosDiscord(LivingEntity target) {
		if (target == null) {
			return;
		}
		ChaosDiscord d = CHAOS_DISCORDS.get(target.getId());
		if (d == null) {
			return;
		}
		if (!(target.level() instanceof ServerLevel sl)) {
			return;
		}
		long now = sl.getGameTime();
		// A dead target's pending damage is dropped and never dealt.
		if (!target.isAlive()) {
			CHAOS_DISCORDS.remove(target.getId());
			return;
		}
		long left = d.dueAt() - now;
		if (left > 0L) {
			// Sparks come every 10 ticks, then every 5 under 40 ticks left, then every 2 under 20.
			// Testing game time modulo the period keeps them on fixed ticks.
			long period = left < 20L ? 2L : (left < 40L ? 5L : 10L);
			if (now % period == 0L) {
				PixelFx.send(sl, CHAOS_DUST, target.getX(), target.getY() + target.getBbHeight() * 1.05, target.getZ(),
						2, 0.18D, 0.05D, 0.18D, 0.0D);
			}
			return;
		}
		// The record is removed before the damage is dealt, so it settles only once.
		CHAOS_DISCORDS.remove(target.getId());
		float amount = d.pending();
		if (amount <= 0.0F) {
			return;
		}
		sl.playSound(null, target.getX(), target.getY(), target.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.70F, 0.55F);
		sl.playSound(null, target.getX(), target.getY(), target.getZ(),
				SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 1.70F);
		PixelFx.send(sl, CHAOS_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 26,
				0.35D, 0.45D, 0.35D, 0.16D);
		PixelFx.send(sl, CHAOS_DUST_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 18,
				0.30D, 0.40D, 0.30D, 0.12D);
		chaosHurt(sl, d.attackerId(), target, amount);
	}
}
