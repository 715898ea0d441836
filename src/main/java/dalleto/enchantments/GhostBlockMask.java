package dalleto.enchantments;

import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Momentary CLIENT-SIDE block cosmetics for enchantment attack visuals.
 *
 * <p>An effect {@link ClientboundBlockUpdatePacket} is sent only to nearby players, purely cosmetic (the
 * real world is never touched). {@link #show} displays an effect block and records when it has to
 * be restored; {@link #tick} sends the real state back once that game tick is reached.
 *
 * <p>The number of active masks ({@link #MAX_ACTIVE}) and their lifetime ({@link #MAX_LIFETIME})
 * are capped; re-showing a block extends its lifetime instead of stacking entries;
 * {@link #restoreAll} flushes every mask of a level; no effect sends beyond {@link #SEND_RADIUS}.
 */
public final class GhostBlockMask {

	/** Hard cap on simultaneously masked blocks, across all levels. */
	private static final int MAX_ACTIVE = 420;
	/** Longest a block may stay rewritten, in ticks. */
	private static final long MAX_LIFETIME = 240L;
	/** Send radius and its squared distance gate. */
	private static final double SEND_RADIUS = 96.0;
	private static final double SEND_RADIUS_SQR = SEND_RADIUS * SEND_RADIUS;

	private GhostBlockMask() {
	}

	/** {@code viewers}: every player sent this mask's fake block, so its restore reaches them too. */
	private record Mask(ServerLevel level, long restoreAt, Set<ServerPlayer> viewers) {
	}

	/**
	 * Keyed by the packed position alone, so one entry covers a given x/y/z across all levels; the
	 * stored level decides which level tick and restoreAll act on.
	 */
	private static final Map<Long, Mask> ACTIVE = new ConcurrentHashMap<>();
	/** Ticks between successive wave layers. */
	private static final long LAYER_STAGGER = 5L;

	/** Cosmetically hides the block at {@code pos} (rewritten to air) until {@code restoreAt}. */
	public static void hide(ServerLevel level, BlockPos pos, long restoreAt) {
		show(level, pos, Blocks.AIR.defaultBlockState(), restoreAt);
	}

	/**
	 * Cosmetically rewrites the block at {@code pos} into {@code fake} (clients only - the server
	 * world keeps the real block), restoring it automatically at tick {@code restoreAt}.
	 * Skipped if another mask of the same level already owns the position (extending its lifetime
	 * instead); a mask of another level at that position is restored first.
	 */
	public static void show(ServerLevel level, BlockPos pos, BlockState fake, long restoreAt) {
		if (level == null || pos == null || fake == null) {
			return;
		}
		try {
			if (level.isClientSide() || !level.hasChunkAt(pos)) {
				return;
			}
			long key = pos.asLong();
			long now = level.getGameTime();
			// Lifetime is capped from now: with now 1000 and restoreAt 1500 the mask restores at
			// 1240.
			long capped = Math.min(restoreAt, now + MAX_LIFETIME);
			Mask previous = ACTIVE.get(key);
			if (previous != null && previous.level() != level) {
				restore(previous.level(), pos);
				previous = null;
			}
			if (previous != null) {
				// An existing mask is only ever extended, never shortened, and no new packet is
				// sent for it.
				if (capped > previous.restoreAt()) {
					ACTIVE.put(key, new Mask(level, capped, previous.viewers()));
				}
				return;
			}
			// evict the oldest mask instead of refusing; if the budget is still full, skip
			if (ACTIVE.size() >= MAX_ACTIVE) {
				evictOldest();
				if (ACTIVE.size() >= MAX_ACTIVE) {
					return;
				}
			}
			BlockState real = level.getBlockState(pos);
			// Air shown over air would change nothing, so no entry is taken from the budget.
			if (real.isAir() && fake.isAir()) {
				return;
			}
			// The entry is recorded before the send, so the timed restore still happens if a send
			// fails.
			Mask mask = new Mask(level, capped, ConcurrentHashMap.newKeySet());
			ACTIVE.put(key, mask);
			broadcast(level, new ClientboundBlockUpdatePacket(pos, fake), pos, mask.viewers());
		} catch (Throwable ignored) {
			// cosmetic path - never destabilize the enchantment trigger
		}
	}

	/**
	 * Radial funnel of hidden blocks centred on {@code center}. The ring at distance r opens at
	 * {@code openAt + r * delayPerRing}, each column is hidden down to a depth that shrinks toward
	 * the rim (layers staggered by {@link #LAYER_STAGGER} ticks), and closes at
	 * {@code closeAt + (radius - r) * closeStagger}. Returns the number of blocks masked.
	 */
	public static int digFunnel(ServerLevel level, BlockPos center, double radius, double maxDepth,
				int surfaceSearch, long openAt, long closeAt, double delayPerRing, double closeStagger) {
		if (level == null || center == null) {
			return 0;
		}
		int masked = 0;
		int r = (int) Math.ceil(radius);
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
				if (dist > radius) {
					continue;
				}
				// depth falls off quadratically toward the rim; columns under one layer are skipped
				double ratio = dist / Math.max(0.001, radius);
				double depth = maxDepth * (1.0 - ratio * ratio);
				if (depth < 0.9) {
					continue;
				}
				BlockPos surface = findSurface(level, center.offset(dx, 0, dz), surfaceSearch);
				if (surface == null) {
					continue;
				}
				// With openAt 100, dist 3 and delayPerRing 2, the column opens at 106. The centre
				// has the largest radius - dist, so it closes last.
				long open = openAt + (long) (dist * delayPerRing);
				long close = closeAt + (long) ((radius - dist) * closeStagger);
				int layers = (int) Math.round(depth);
				for (int dy = 0; dy < layers; dy++) {
					BlockPos pos = surface.below(dy);
					if (level.getBlockState(pos).isAir()) {
						continue;
					}
					// Deeper layers open later and close earlier, 5 ticks per layer: dy 2 opens at
					// open+10 and closes at close-10.
					scheduleHide(level, pos, open + dy * LAYER_STAGGER, close - dy * LAYER_STAGGER);
					// Counts scheduled hides rather than live masks, so a single call never queues
					// more than MAX_ACTIVE.
					if (++masked >= MAX_ACTIVE) {
						return masked;
					}
				}
			}
		}
		return masked;
	}

	/**
	 * Hides {@code pos} once game tick {@code openDelay} is reached, through the
	 * {@link TestProcedure} scheduler; hides immediately if it is already due.
	 */
	private static void scheduleHide(ServerLevel level, BlockPos pos, long openDelay, long closeAt) {
		long now = level.getGameTime();
		int wait = (int) Math.max(0L, openDelay - now);
		if (wait == 0) {
			hide(level, pos, closeAt);
			return;
		}
		// The lambda runs later, so it holds an immutable copy in case pos is mutable.
		BlockPos frozen = pos.immutable();
		TestProcedure.schedule(level,
				TestProcedure.currentTick(level) + wait,
				() -> hide(level, frozen, closeAt));
	}

	/**
	 * Hides a band along the direction ({@code dirX}, {@code dirZ}) between {@code from} and
	 * {@code to}, {@code halfWidth} to each side. Columns get shallower toward the band edges; the
	 * open and close ticks are staggered by the progress along the band. Returns masked count.
	 */
	public static int scourLine(ServerLevel level, BlockPos center, double dirX, double dirZ,
				double from, double to, double halfWidth, int depth, int surfaceSearch,
				long openAt, long closeAt, double closeStagger) {
		if (level == null || center == null) {
			return 0;
		}
		double span = Math.max(0.001, to - from);
		// The +1 margin keeps the box around the whole band. With from -2, to 10 and halfWidth 3,
		// reach is 14.
		int reach = (int) Math.ceil(Math.max(Math.abs(from), Math.abs(to)) + halfWidth) + 1;
		int masked = 0;
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				// Projection onto the direction and its perpendicular. These are distances in
				// blocks only when (dirX, dirZ) has length 1.
				double along = dx * dirX + dz * dirZ;
				double side = -dx * dirZ + dz * dirX;
				if (along < from || along > to || Math.abs(side) > halfWidth) {
					continue;
				}
				double edge = 1.0 - Math.abs(side) / Math.max(0.001, halfWidth);
				// Columns with |side| above 82% of halfWidth are left out.
				if (edge < 0.18) {
					continue;
				}
				BlockPos surface = findSurface(level, center.offset(dx, 0, dz), surfaceSearch);
				if (surface == null) {
					continue;
				}
				double progress = (along - from) / span;
				// progress * span equals along - from, so opening trails by 2 ticks per block
				// along the band.
				long open = openAt + (long) (progress * span * 2.0);
				long close = closeAt + (long) (progress * closeStagger);
				// With depth 4, a centre column gets 4 layers and an edge of 0.18 gets 2. A column
				// always gets at least one layer.
				int layers = Math.max(1, (int) Math.round(depth * (0.45 + 0.55 * edge)));
				for (int dy = 0; dy < layers; dy++) {
					BlockPos pos = surface.below(dy);
					if (level.getBlockState(pos).isAir()) {
						continue;
					}
					scheduleHide(level, pos, open + dy, close - dy);
					if (++masked >= MAX_ACTIVE) {
						return masked;
					}
				}
			}
		}
		return masked;
	}

	/**
	 * Radial freeze: a packed-ice core out to 55% of {@code radius}, snow blocks beyond it. Past
	 * 70% of the radius a hash jitter drops columns so the rim looks ragged. The rim thaws first
	 * and the core shows the longest.
	 */
	public static int freezeSurface(ServerLevel level, BlockPos center, double radius,
				int surfaceSearch, long openAt, long thawAt, double delayPerRing, double thawStagger) {
		if (level == null || center == null) {
			return 0;
		}
		BlockState core = Blocks.PACKED_ICE.defaultBlockState();
		BlockState rim = Blocks.SNOW_BLOCK.defaultBlockState();
		int masked = 0;
		int r = (int) Math.ceil(radius);
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
				if (dist > radius) {
					continue;
				}
				// The multiply may wrap and % keeps the sign, so jitter lies in (-1, 1); abs()
				// below folds it.
				double jitter = ((dx * 73856093 ^ dz * 19349663) % 100) / 100.0;
				// The drop threshold rises from 0 at 70% of the radius to 1 at the rim. With
				// radius 10 and dist 8.5 it is 0.5, and a column survives only if |jitter| is at
				// least 0.5.
				if (dist > radius * 0.7 && Math.abs(jitter) < (dist - radius * 0.7) / (radius * 0.3)) {
					continue;
				}
				BlockPos surface = findSurface(level, center.offset(dx, 0, dz), surfaceSearch);
				if (surface == null) {
					continue;
				}
				long open = openAt + (long) (dist * delayPerRing);
				// The core has the largest radius - dist, so it thaws last.
				long thaw = thawAt + (long) ((radius - dist) * thawStagger);
				BlockState fake = dist < radius * 0.55 ? core : rim;
				// effectively-final copies for the deferred lambda; deferred calls count
				// toward the masked budget as well
				BlockPos frozen = surface.immutable();
				BlockState chosen = fake;
				int wait = (int) Math.max(0L, open - level.getGameTime());
				if (wait == 0) {
					show(level, frozen, chosen, thaw);
				} else {
					TestProcedure.schedule(level,
							TestProcedure.currentTick(level) + wait,
							() -> show(level, frozen, chosen, thaw));
				}
				// Counted when shown or scheduled, even if show later skips it.
				if (++masked >= MAX_ACTIVE) {
					return masked;
				}
			}
		}
		return masked;
	}

	/** Scanning from {@code search} above down to {@code search} below {@code from}, the first
	 *  loaded non-air block with air above it; null if none is found. */
	private static BlockPos findSurface(ServerLevel level, BlockPos from, int search) {
		// Scans top-down, so the highest surface in the window wins. A negative search scans
		// nothing and returns null.
		for (int dy = search; dy >= -search; dy--) {
			BlockPos probe = from.offset(0, dy, 0);
			if (level.hasChunkAt(probe) && !level.getBlockState(probe).isAir()
						&& level.getBlockState(probe.above()).isAir()) {
				return probe;
			}
		}
		return null;
	}

	/** Forgets the mask at {@code pos} and resends the real state to nearby players and its viewers now. */
	public static void restore(ServerLevel level, BlockPos pos) {
		if (level == null || pos == null) {
			return;
		}
		try {
			// The entry is dropped even when the chunk is unloaded; in that case no packet is
			// sent.
			Mask mask = ACTIVE.remove(pos.asLong());
			if (!level.hasChunkAt(pos)) {
				return;
			}
			// A packet built from the level carries the real current state.
			broadcast(level, new ClientboundBlockUpdatePacket(level, pos), pos,
					mask != null ? mask.viewers() : ConcurrentHashMap.newKeySet());
		} catch (Throwable ignored) {
			// never break the tick phase
		}
	}

	/** Restores every mask of {@code level} whose timer has expired. O(active masks) per tick. */
	public static void tick(ServerLevel level) {
		if (level == null || ACTIVE.isEmpty()) {
			return;
		}
		long now = level.getGameTime();
		// Due keys are collected first and restored after the scan. The list is allocated only
		// when something has expired.
		List<Long> due = null;
		for (Map.Entry<Long, Mask> entry : ACTIVE.entrySet()) {
			Mask mask = entry.getValue();
			// Restores on the first tick where now >= restoreAt, so an already-past restoreAt
			// clears on the next tick.
			if (mask.level() != level || now < mask.restoreAt()) {
				continue;
			}
			if (due == null) {
				due = new ArrayList<>(32);
			}
			due.add(entry.getKey());
		}
		if (due == null) {
			return;
		}
		for (Long key : due) {
			restore(level, BlockPos.of(key));
		}
	}

	/**
	 * Restores and forgets EVERY mask of {@code level} regardless of timers.
	 * @return how many masks were cleaned up
	 */
	public static int restoreAll(ServerLevel level) {
		if (level == null || ACTIVE.isEmpty()) {
			return 0;
		}
		int count = 0;
		Iterator<Map.Entry<Long, Mask>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Mask> entry = it.next();
			if (entry.getValue().level() != level) {
				continue;
			}
			// The entry is removed through the iterator before the packet is sent, so a failed
			// send still frees it.
			it.remove();
			try {
				BlockPos pos = BlockPos.of(entry.getKey());
				if (level.hasChunkAt(pos)) {
					broadcast(level, new ClientboundBlockUpdatePacket(level, pos), pos, entry.getValue().viewers());
				}
			} catch (Throwable ignored) {
				// never break unload handling over a cosmetic
			}
			count++;
		}
		return count;
	}

	/** Number of positions currently rewritten (every dimension). */
	public static int activeCount() {
		return ACTIVE.size();
	}

	/** Releases the active mask with the earliest restore tick so a full budget never blocks
	 *  new cosmetics. */
	private static void evictOldest() {
		// Searches every level for the earliest restoreAt and restores it in that mask's own
		// level.
		Long oldestKey = null;
		long oldest = Long.MAX_VALUE;
		ServerLevel oldestLevel = null;
		for (Map.Entry<Long, Mask> entry : ACTIVE.entrySet()) {
			if (entry.getValue().restoreAt() < oldest) {
				oldest = entry.getValue().restoreAt();
				oldestKey = entry.getKey();
				oldestLevel = entry.getValue().level();
			}
		}
		if (oldestKey != null && oldestLevel != null) {
			restore(oldestLevel, BlockPos.of(oldestKey));
		}
	}

	/** Sends to the players near {@code pos} and to {@code viewers}, and counts every player sent to among the viewers. */
	private static void broadcast(ServerLevel level, ClientboundBlockUpdatePacket packet,
				BlockPos pos, Set<ServerPlayer> viewers) {
		double px = pos.getX() + 0.5;
		double py = pos.getY() + 0.5;
		double pz = pos.getZ() + 0.5;
		for (ServerPlayer player : level.players()) {
			// Measured from the block centre, compared squared to avoid a square root.
			if (player.distanceToSqr(px, py, pz) > SEND_RADIUS_SQR && !viewers.contains(player)) {
				continue;
			}
			viewers.add(player);
			try {
				player.connection.send(packet);
			} catch (Throwable ignored) {
				// one client failing must not stop the others
			}
		}
	}
}
