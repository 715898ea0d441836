/*
 * Shows live damage statistics in the nameplate of entities whose persistent data carries
 * DUMMY_TAG. The incoming-damage handler records each hit as a game tick and an amount in
 * thousandths in a per-entity deque, adds the amount to a running total, and rewrites the name
 * with the damage over the last WINDOW_TICKS, the hit count and the total. Each server tick trims
 * old hits, forgets removed or dead dummies, and restores the base name once a dummy has gone
 * idle. Three maps keyed by entity id hold the shared state, and each deque is locked on itself
 * because both handlers touch it.
 */
package dalleto.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class TrainingDummyTracker {

    /**
     * Also the prefix of the "_shown" flag, which records whether the statistics name is currently
     * displayed.
     */
    public static final String DUMMY_TAG = "dlb_vfx_dummy";

    /**
     * 20 ticks is one second at the normal server rate, so the window sum reads as damage per
     * second.
     */
    private static final int WINDOW_TICKS = 20;

    private static final int IDLE_CLEAR_TICKS = 60;

    /**
     * Each entry is {gameTime, round(amount * 1000)}; the damage handler caps a deque at 512
     * entries by dropping the oldest.
     */
    private static final Map<Integer, Deque<long[]>> HITS =
            new ConcurrentHashMap<>();

    private static final Map<Integer, LivingEntity> DUMMIES =
            new ConcurrentHashMap<>();

    private static final Map<Integer, Double> TOTALS =
            new ConcurrentHashMap<>();

    private TrainingDummyTracker() {}

    /**
     * Resets the running total to 0 but keeps any hits already in the deque.
     */
    public static void track(LivingEntity dummy) {
        if (dummy == null) return;
        DUMMIES.put(dummy.getId(), dummy);
        HITS.computeIfAbsent(dummy.getId(), k -> new ArrayDeque<>());
        TOTALS.put(dummy.getId(), 0.0);
        refreshName(dummy, 0.0, 0, 0.0);
    }

    public static void forget(LivingEntity dummy) {
        if (dummy == null) return;
        DUMMIES.remove(dummy.getId());
        HITS.remove(dummy.getId());
        TOTALS.remove(dummy.getId());
    }

    /**
     * LOWEST priority runs after other handlers, so the amount read is the one they left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (entity == null) return;
            // Tagged entities never passed to track are picked up here through putIfAbsent on
            // their first hit.
            if (!entity.getPersistentData().getBoolean(DUMMY_TAG)) return;
            long now = entity.level().getGameTime();
            float amount = event.getAmount();
            if (amount <= 0f) return;

            Deque<long[]> window = HITS.computeIfAbsent(entity.getId(), k -> new ArrayDeque<>());
            synchronized (window) {
                // Stored as fixed-point thousandths, e.g. 2.5 damage becomes 2500.
                window.addLast(new long[] { now, Math.round(amount * 1000f) });
                while (window.size() > 512) window.removeFirst();
            }
            TOTALS.merge(entity.getId(), (double) amount, Double::sum);
            DUMMIES.putIfAbsent(entity.getId(), entity);
            // windowSum ignores entries older than WINDOW_TICKS, while the hit count is the deque
            // size, which the tick handler trims.
            refreshName(entity, windowSum(window, now), window.size(),
                    TOTALS.getOrDefault(entity.getId(), 0.0));
        } catch (Throwable ignored) {

        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (DUMMIES.isEmpty()) return;
        try {
            Iterator<Map.Entry<Integer, LivingEntity>> it = DUMMIES.entrySet().iterator();
            while (it.hasNext()) {
                LivingEntity dummy = it.next().getValue();
                // forget clears the hit and total maps, and the iterator removal drops the entry
                // from DUMMIES itself.
                if (dummy == null || dummy.isRemoved() || !dummy.isAlive()) {
                    forget(dummy);
                    it.remove();
                    continue;
                }
                long now = dummy.level().getGameTime();
                Deque<long[]> window = HITS.get(dummy.getId());
                if (window == null) continue;

                double sum;
                int hits;
                synchronized (window) {
                    // Example: at tick 100 the cutoff is 80, so hits recorded at tick 80 or
                    // earlier are removed.
                    long cutoff = now - WINDOW_TICKS;
                    while (!window.isEmpty() && window.peekFirst()[0] <= cutoff) {
                        window.removeFirst();
                    }
                    sum = windowSum(window, now);
                    hits = window.size();
                }

                boolean idle;
                synchronized (window) {
                    long[] tail = window.peekLast();
                    // An empty deque counts as a last hit at tick 0, so it is idle once game time
                    // passes 60.
                    long last = tail == null ? 0L : tail[0];
                    idle = (now - last) > IDLE_CLEAR_TICKS;
                }
                if (idle && hits == 0) {
                    // The flag ensures the base name is written once when going idle instead of on
                    // every tick.
                    if (dummy.getPersistentData().getBoolean(DUMMY_TAG + "_shown")) {
                        setBaseName(dummy);
                    }
                    continue;
                }
                refreshName(dummy, sum, hits, TOTALS.getOrDefault(dummy.getId(), 0.0));
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Converts the stored thousandths back to damage and keeps only hits at most WINDOW_TICKS old.
     */
    private static double windowSum(Deque<long[]> window, long now) {
        double sum = 0.0;
        for (long[] hit : window) {
            if (now - hit[0] <= WINDOW_TICKS) sum += hit[1] / 1000.0;
        }
        return sum;
    }

    private static void setBaseName(LivingEntity dummy) {
        try {
            dummy.setCustomName(
                Component.literal("§bDLB §7· §fCible VFX")
                        .withStyle(ChatFormatting.RESET));
            dummy.setCustomNameVisible(true);
            dummy.getPersistentData().putBoolean(DUMMY_TAG + "_shown", false);
        } catch (Throwable ignored) {

        }
    }

    private static void refreshName(LivingEntity dummy, double dps, int hits, double total) {
        try {
            Component name;
            // No recent damage and no hits falls back to the base name while still setting the
            // "_shown" flag below.
            if (dps <= 0.0001 && hits == 0) {
                name = Component.literal("§bDLB §7· §fCible VFX")
                        .withStyle(ChatFormatting.RESET);
            } else {
                name = Component.literal(String.format(Locale.ROOT,
                                "§bDLB §7· §eDPS §f%.1f", dps))
                        .append(Component.literal(String.format(Locale.ROOT,
                                " §8| §7coups §f%d", hits)))
                        .append(Component.literal(String.format(Locale.ROOT,
                                " §8| §7total §f%.0f", total)));
            }
            dummy.setCustomName(name);
            dummy.setCustomNameVisible(true);
            dummy.getPersistentData().putBoolean(DUMMY_TAG + "_shown", true);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Returns a copy, so callers can iterate while the handlers change the map.
     */
    public static List<LivingEntity> tracked() {
        return new ArrayList<>(DUMMIES.values());
    }
}
