package dalleto.procedures;

import dalleto.Rarity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import com.mojang.logging.LogUtils;

/**
 * Planificateur de taches par monde : son propre compteur (un pas par tick serveur, distinct du temps de jeu).
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class TestProcedure {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Map<ServerLevel, Planning> PLANNINGS = Collections.synchronizedMap(new WeakHashMap<>());

	private TestProcedure() {}

	private record Tache(int tick, long ordre, Runnable action) {}

	private static final class Planning {
		int tick;
		long ordre;
		final PriorityQueue<Tache> taches = new PriorityQueue<>(
				(a, b) -> a.tick != b.tick ? Integer.compare(a.tick, b.tick) : Long.compare(a.ordre, b.ordre));
	}

	private static Planning planning(ServerLevel level) {
		return PLANNINGS.computeIfAbsent(level, l -> new Planning());
	}

	public static int currentTick(ServerLevel level) {
		synchronized (PLANNINGS) {
			return planning(level).tick;
		}
	}

	public static void schedule(ServerLevel level, int tick, Runnable action) {
		synchronized (PLANNINGS) {
			Planning p = planning(level);
			p.taches.add(new Tache(tick, p.ordre++, action));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		for (ServerLevel level : event.getServer().getAllLevels()) {
			List<Tache> dues = new ArrayList<>();
			synchronized (PLANNINGS) {
				Planning p = planning(level);
				p.tick++;
				while (!p.taches.isEmpty() && p.taches.peek().tick <= p.tick) {
					dues.add(p.taches.poll());
				}
			}
			for (Tache t : dues) {
				try {
					t.action.run();
				} catch (RuntimeException e) {
					LOGGER.error("Tache planifiee en echec au tick {}", t.tick, e);
				}
			}
		}
	}

	/**
	 * Issue forcée d'un Lucky Block en (x, y, z) : un rang tiré selon le luck, puis GOOD = l'objet
	 * lucky de ce rang lâché sur place, BAD = poison aux êtres vivants à 4 blocs autour, 5 s par
	 * rang (COMMON 5 s ... LEGENDARY 35 s). Choix simple : l'arbre ne décrit pas les issues.
	 */
	public static void executeForcedInfusedOutcome(ServerLevel level, int x, int y, int z, int luck, boolean good) {
		Rarity rank = GenerateLuckyItemProcedure.drawRank(level.random, luck);
		if (good) {
			level.addFreshEntity(new ItemEntity(level, x + 0.5, y, z + 0.5,
					GenerateLuckyItemProcedure.createLuckyItem(rank, level.random)));
			return;
		}
		AABB zone = new AABB(x + 0.5, y + 0.5, z + 0.5, x + 0.5, y + 0.5, z + 0.5).inflate(4);
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, zone)) {
			victim.addEffect(new MobEffectInstance(MobEffects.POISON, 100 * (rank.ordinal() + 1), 0));
		}
	}
}
