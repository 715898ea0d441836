package dalleto.enchantments;

import dalleto.network.DeepPayloads;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Server-side blocky particle bursts. Each burst is encoded as a
 * {@link DeepPayloads.PixelPuffMessage} and sent to the players within
 * {@link #MAX_DIST_SQR} (64 blocks) of the point; a per-tick budget and a
 * same-position duplicate check cap the traffic. The senders and rings
 * swallow any error.
 *
 * <h3>Colour</h3>
 * The colour is derived from the particle type: a dust particle uses its own
 * colour, a block particle the block's map colour, and the known vanilla types
 * an element colour from {@link DeepElement}. Anything else gets
 * {@link #DEFAULT_RGB}.
 */
public final class PixelFx {
    /**
     * Holds only static helpers; there are no instances.
     */
    private PixelFx() {}

    /** Maximum recipient distance, squared (64 blocks). */
    private static final double MAX_DIST_SQR = 64.0 * 64.0;
    /** Cap on the cubes in one burst. */
    private static final int MAX_CUBES_PER_CALL = 12;
    /** Hard cap on custom-particle payloads emitted per SERVER TICK. */
    private static final int MAX_PUFFS_PER_TICK = 140;

    /**
     * Budget and duplicate state are static, so every level shares them. They are keyed only by
     * the game time of whichever level calls next.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetLeft = MAX_PUFFS_PER_TICK;
    private static long lastKey = Long.MIN_VALUE;
    private static long lastKeyTick = Long.MIN_VALUE;

    /** Colour returned for an unknown / unavailable type. */
    private static final int DEFAULT_RGB = DeepElement.METAL.secondary;

    /** Identity-keyed colour cache. */
    private static final Map<ParticleOptions, Integer> COLOR_CACHE = new IdentityHashMap<>(64);

    /**
     * Reflective {@code DustParticleOptions} colour accessor, looked up once
     * under either of two possible names.
     */
    private static Method dustColorMethod;
    /**
     * Set before probing, so the lookup runs once even when neither accessor name exists.
     */
    private static boolean dustColorResolved;

    /* ---------- Vanilla-type senders ---------- */

    public static void send(ServerLevel level, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        try {
            if (level == null) return;
            // Any error while colouring or sending is swallowed, so a call site never sees an
            // exception.
            puff(level, null, type, x, y, z, count, dx, dy, dz, speed);
        } catch (Throwable ignored) {
        }
    }

    /** The {@code force} flag is ignored. */
    public static void send(ServerLevel level, ParticleOptions type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        send(level, type, x, y, z, count, dx, dy, dz, speed);
    }

    public static void send(ServerLevel level, ServerPlayer viewer, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        try {
            if (level == null) return;
            puff(level, viewer, type, x, y, z, count, dx, dy, dz, speed);
        } catch (Throwable ignored) {
        }
    }

    /** The {@code force} flag is ignored. */
    public static void send(ServerLevel level, ServerPlayer viewer, ParticleOptions type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        send(level, viewer, type, x, y, z, count, dx, dy, dz, speed);
    }

    /** LevelAccessor convenience: only fires on a ServerLevel. */
    public static void send(LevelAccessor level, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (level instanceof ServerLevel sl) {
            send(sl, type, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** LevelAccessor convenience with the ignored {@code force} flag. */
    public static void send(LevelAccessor level, ParticleOptions type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (level instanceof ServerLevel sl) {
            send(sl, type, x, y, z, count, dx, dy, dz, speed);
        }
    }

    public static void send(LevelAccessor level, ServerPlayer viewer, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (level instanceof ServerLevel sl) {
            send(sl, viewer, type, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** LevelAccessor convenience with the ignored {@code force} flag. */
    public static void send(LevelAccessor level, ServerPlayer viewer, ParticleOptions type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (level instanceof ServerLevel sl) {
            send(sl, viewer, type, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /* ---------- Bespoke bursts ---------- */

    /**
     * Ring of single cubes around a point, rotating with the game time and
     * alternating between {@code rgb} and a brightened shade.
     */
    public static void ring(ServerLevel level, double cx, double cy, double cz, double radius, int points, int rgb, int lifeTicks) {
        try {
            if (level == null) return;
            // Point count is limited to 4..16 (2 gives 4, 40 gives 16); lifetime is limited to
            // 8..60 ticks.
            int n = Mth.clamp(points, 4, 16);
            float life = Mth.clamp(lifeTicks, 8, 60);
            for (int i = 0; i < n; i++) {
                // Adds 0.09 rad per game tick so the ring turns: after 20 ticks every point has
                // moved 1.8 rad.
                double ang = Math.PI * 2.0 * i / n + level.getGameTime() * 0.09;
                double x = cx + Math.cos(ang) * radius;
                double z = cz + Math.sin(ang) * radius;
                // Even points use rgb; odd points are scaled by 1 + 0.55 * 0.35 = 1.1925.
                int shade = (i % 2 == 0) ? rgb : brighten(rgb, 0.55f);
                // Each point is a separate emit and spends its own budget slot, so a 16-point ring
                // uses 16 of the 140.
                emit(level, null, shade, x, cy, z, 1, 0.02, 0.02, 0.02, 0.004, (int) life);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Ring centred just above an entity's head. */
    public static void haloFor(Entity entity, int rgb, int points) {
        if (entity == null) return;
        if (entity.level() instanceof ServerLevel level) {
            // Sits 0.26 above the top of the bounding box, not the eye position.
            double y = entity.getY() + entity.getBbHeight() + 0.26;
            ring(level, entity.getX(), y, entity.getZ(), 0.44, points, rgb, 18);
        }
    }

    /* ---------- Core ---------- */

    private static void puff(ServerLevel level, ServerPlayer only, ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // A count of zero or below still sends one cube; 100 is capped to 12.
        int cubes = Mth.clamp(count, 1, MAX_CUBES_PER_CALL);
        int rgb = colorOf(type);
        // The largest absolute offset on any axis becomes a uniform spread, limited to 0..4.
        float spread = (float) Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        spread = Mth.clamp(spread, 0f, 4f);
        // Lifetime grows with cubes and spread: 12 cubes and spread 1 give 10 + 24 + 6 = 40 ticks;
        // the maximum is 10 + 24 + 24 = 58.
        int life = 10 + cubes * 2 + (int) (spread * 6);
        emit(level, only, rgb, x, y, z, cubes, spread, spread, spread, speed, life);
    }

    private static void emit(ServerLevel level, ServerPlayer only, int rgb, double x, double y, double z, int cubes, double dx, double dy, double dz, double speed, int life) {
        // Position is rounded to 1/16 block, so bursts that differ by less than that map to the
        // same key. Colour (low 24 bits), cube count and the viewer, if any, also feed the key.
        long key = (Math.round(x * 16.0) * 0x9E3779B1L) ^ (Math.round(y * 16.0) * 0x85EBCA77L) ^ (Math.round(z * 16.0) * 0xC2B2AE3DL) ^ (rgb & 0xFFFFFFL) ^ ((long) cubes << 40)
                ^ (only == null ? 0L : (only.getId() + 1L) * 0x27D4EB2FL);
        // The budget is taken before any recipient check, so a burst with nobody in range still
        // uses a slot.
        if (!takeBudget(level, key)) return;
        DeepPayloads.PixelPuffMessage payload = DeepPayloads.PixelPuffMessage.create(
                rgb,
                cubes,
                x, y, z,
                (float) Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))),
                (float) Mth.clamp(speed, 0.0, 2.0),
                life
        );
        // With a viewer given, only that player can receive it, and only within 64 blocks; nobody
        // else is sent anything.
        if (only != null) {
            if (only.distanceToSqr(x, y, z) <= MAX_DIST_SQR) {
                PacketDistributor.sendToPlayer(only, payload);
            }
            return;
        }
        // Only players in this level are considered.
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(x, y, z) <= MAX_DIST_SQR) {
                PacketDistributor.sendToPlayer(sp, payload);
            }
        }
    }

    /** Per-tick budget + same-position duplicate collapse. */
    private static boolean takeBudget(ServerLevel level, long key) {
        long now = level.getGameTime();
        // On the first call of a new tick, both the budget and the duplicate memory reset.
        if (now != budgetTick) {
            budgetTick = now;
            budgetLeft = MAX_PUFFS_PER_TICK;
            lastKey = Long.MIN_VALUE;
            lastKeyTick = Long.MIN_VALUE;
        }
        // Only the single previous key is compared. Once another burst comes in between, the same
        // key passes again. A rejected duplicate does not use budget.
        if (now == lastKeyTick && key == lastKey) return false;
        // The key is recorded even when the budget turns out to be exhausted.
        lastKey = key;
        lastKeyTick = now;
        if (budgetLeft <= 0) return false;
        budgetLeft--;
        return true;
    }

    private static int brighten(int rgb, float amount) {
        // A negative amount means no change. Example: amount 0.55 turns channel 200 into
        // round(238.5) = 239; results cap at 255.
        float scale = 1f + Math.max(0f, amount) * 0.35f;
        int r = Math.min(255, Math.round(((rgb >>> 16) & 0xFF) * scale));
        int g = Math.min(255, Math.round(((rgb >>> 8) & 0xFF) * scale));
        int b = Math.min(255, Math.round((rgb & 0xFF) * scale));
        // Alpha is dropped; only 24-bit RGB comes back.
        return (r << 16) | (g << 8) | b;
    }

    /* ========== Colour derivation ========== */

    /**
     * Colour for a particle type: the dust's own colour, a block's map colour,
     * or the table colour of a known vanilla type; {@link #DEFAULT_RGB} for
     * anything else. Results are cached per type instance.
     */
    public static int colorOf(ParticleOptions type) {
        if (type == null) return DEFAULT_RGB;
        // Lookup is by reference, so equal but distinct option instances each get their own entry.
        Integer cached = COLOR_CACHE.get(type);
        if (cached != null) return cached;

        int rgb = DEFAULT_RGB;
        if (type instanceof DustParticleOptions dust) {
            rgb = dustColor(dust, DEFAULT_RGB);
        } else if (type instanceof BlockParticleOption block) {
            rgb = blockColor(block, DEFAULT_RGB);
        } else {
            rgb = tableColor(type, DEFAULT_RGB);
        }

        // When the cache grows past 512 it is emptied completely, not trimmed, so it never holds
        // more than 513 entries.
        if (COLOR_CACHE.size() > 512) COLOR_CACHE.clear(); // safety valve
        COLOR_CACHE.put(type, rgb);
        return rgb;
    }

    /** Block particle → the block's default map colour, brightened by half. */
    private static int blockColor(BlockParticleOption block, int fallback) {
        try {
            BlockState st = block.getState();
            if (st == null) return fallback;
            // The map colour is masked to 24 bits, then each channel is multiplied by 3/2 in
            // integer maths: 100 gives 150, and 200 gives 300, capped at 255.
            int col = st.getBlock().defaultMapColor().col & 0xFFFFFF;
            int r = Math.min(255, ((col >>> 16) & 0xFF) * 3 / 2);
            int g = Math.min(255, ((col >>> 8) & 0xFF) * 3 / 2);
            int b = Math.min(255, (col & 0xFF) * 3 / 2);
            return (r << 16) | (g << 8) | b;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Element colour for known vanilla particle types, matched by reference
     * identity. Unknown type → {@code fallback}.
     */
    private static int tableColor(ParticleOptions type, int fallback) {
        // Matching uses ==, so only the registered constant instances match. Checks run top to
        // bottom and the first match wins.
        if (type == ParticleTypes.FLAME || type == ParticleTypes.SMALL_FLAME || type == ParticleTypes.LAVA
                || type == ParticleTypes.FIREWORK || type == ParticleTypes.EXPLOSION || type == ParticleTypes.EXPLOSION_EMITTER) {
            return DeepElement.FIRE.primary;
        }
        if (type == ParticleTypes.SOUL_FIRE_FLAME) return DeepElement.FIRE.highlight;
        if (type == ParticleTypes.ELECTRIC_SPARK || type == ParticleTypes.SONIC_BOOM) return DeepElement.THUNDER.primary;
        if (type == ParticleTypes.END_ROD || type == ParticleTypes.FLASH || type == ParticleTypes.GLOW
                || type == ParticleTypes.TOTEM_OF_UNDYING) return DeepElement.LIGHT.highlight;
        if (type == ParticleTypes.CRIT || type == ParticleTypes.ENCHANTED_HIT) return DeepElement.LIGHT.primary;
        if (type == ParticleTypes.ENCHANT || type == ParticleTypes.SOUL || type == ParticleTypes.SCULK_SOUL) return DeepElement.SHADOW.highlight;
        if (type == ParticleTypes.PORTAL || type == ParticleTypes.REVERSE_PORTAL || type == ParticleTypes.DRAGON_BREATH) return DeepElement.VOID.primary;
        if (type == ParticleTypes.WITCH || type == ParticleTypes.ITEM_SLIME) return DeepElement.POISON.primary;
        if (type == ParticleTypes.SCULK_CHARGE_POP || type == ParticleTypes.SQUID_INK) return DeepElement.SHADOW.secondary;
        if (type == ParticleTypes.SPLASH || type == ParticleTypes.BUBBLE || type == ParticleTypes.BUBBLE_COLUMN_UP
                || type == ParticleTypes.BUBBLE_POP || type == ParticleTypes.NAUTILUS
                || type == ParticleTypes.CURRENT_DOWN || type == ParticleTypes.SNOWFLAKE) return DeepElement.WATER.primary;
        if (type == ParticleTypes.SWEEP_ATTACK || type == ParticleTypes.GUST || type == ParticleTypes.SMALL_GUST
                || type == ParticleTypes.GUST_EMITTER_SMALL || type == ParticleTypes.WHITE_SMOKE) return DeepElement.LIGHT.primary;
        if (type == ParticleTypes.CLOUD || type == ParticleTypes.POOF || type == ParticleTypes.SMOKE
                || type == ParticleTypes.LARGE_SMOKE || type == ParticleTypes.CAMPFIRE_COSY_SMOKE
                || type == ParticleTypes.WHITE_ASH || type == ParticleTypes.ASH) return DeepElement.VOID.primary;
        if (type == ParticleTypes.HAPPY_VILLAGER || type == ParticleTypes.COMPOSTER) return DeepElement.WOOD.highlight;
        if (type == ParticleTypes.HEART || type == ParticleTypes.ANGRY_VILLAGER) return DeepElement.BLOOD.primary;
        if (type == ParticleTypes.WAX_ON || type == ParticleTypes.FALLING_HONEY) return DeepElement.LIGHT.secondary;
        if (type == ParticleTypes.CHERRY_LEAVES) return DeepElement.WOOD.primary;
        return fallback;
    }

    /**
     * Extracts a dust particle's own colour reflectively, through whichever of
     * the candidate accessors exists (probed once, cached). The accessor may
     * return a packed int or a {@code Vector3f}; any reflection/shape failure
     * returns {@code fallback}.
     */
    private static int dustColor(DustParticleOptions dust, int fallback) {
        try {
            if (!dustColorResolved) {
                dustColorResolved = true;
                // Names are tried in this order and the first public no-argument method found is
                // kept.
                String[] candidates = new String[]{"getColor", "getRgb"};
                for (String name : candidates) {
                    try {
                        dustColorMethod = DustParticleOptions.class.getMethod(name);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (dustColorMethod == null) return fallback;
            Object value = dustColorMethod.invoke(dust);
            // A packed int loses its alpha byte.
            if (value instanceof Integer packed) return packed & 0xFFFFFF;
            if (value instanceof Vector3f color) {
                // Components are taken as 0..1 and clamped: 0.5 gives round(127.5) = 128, and 1.2
                // gives 255.
                int r = Mth.clamp(Math.round(color.x * 255f), 0, 255);
                int g = Mth.clamp(Math.round(color.y * 255f), 0, 255);
                int b = Mth.clamp(Math.round(color.z * 255f), 0, 255);
                return (r << 16) | (g << 8) | b;
            }
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
