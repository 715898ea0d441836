// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** The world is flat: grass at y 63, stone below, air above. */
public abstract class Level implements LevelAccessor {
	public static final int GROUND_Y = 63;

	protected long gameTime;

	public boolean isClientSide() {
		return false;
	}

	/** The blocks set since the world was made, and the block entities they created. */
	private final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

	public BlockState getBlockState(BlockPos pos) {
		BlockState changed = changedBlocks.get(pos);
		if (changed != null) {
			return changed;
		}
		return (pos.getY() > GROUND_Y ? Blocks.AIR : pos.getY() == GROUND_Y ? Blocks.GRASS_BLOCK : Blocks.STONE)
				.defaultBlockState();
	}

	/** Sets the block (the flags are not used); an entity block creates its block entity, which replaces any old one. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (getBlockState(pos) == state) {
			return false;
		}
		pos = pos.immutable();
		changedBlocks.put(pos, state);
		blockEntities.remove(pos);
		if (state.getBlock() instanceof EntityBlock block) {
			BlockEntity entity = block.newBlockEntity(pos, state);
			if (entity != null) {
				blockEntities.put(pos, entity);
			}
		}
		return true;
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, 3);
	}

	/** Breaks the block (false if there was none). The stand-in's blocks have no loot, so nothing drops. */
	public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
		if (getBlockState(pos).isAir()) {
			return false;
		}
		return setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
	}

	/** Nothing but air above the block. */
	public boolean canSeeSky(BlockPos pos) {
		int top = GROUND_Y;
		for (BlockPos changed : changedBlocks.keySet()) {
			top = Math.max(top, changed.getY());
		}
		for (int y = pos.getY() + 1; y <= top; y++) {
			if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
				return false;
			}
		}
		return true;
	}

	/** Leaves air (the world has no fluids to leave). */
	public boolean removeBlock(BlockPos pos, boolean isMoving) {
		return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	@Nullable
	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	/** A level event (2001: a block's break particles and sound; data is the block state's id). */
	public record LevelEvent(int type, BlockPos pos, int data) {}

	/** The level events sent to the players, in order. */
	public final List<LevelEvent> levelEvents = new ArrayList<>();

	public void levelEvent(int type, BlockPos pos, int data) {
		levelEvents.add(new LevelEvent(type, pos.immutable(), data));
	}

	/** An entity event sent to the players (17: a firework rocket bursts). */
	public record EntityEvent(Entity entity, byte event) {}

	/** The entity events sent to the players, in order. */
	public final List<EntityEvent> entityEvents = new ArrayList<>();

	public void broadcastEntityEvent(Entity entity, byte event) {
		entityEvents.add(new EntityEvent(entity, event));
	}

	/** Sky light darkens by 11 at night. */
	public int getSkyDarken() {
		long time = getDayTime() % 24000;
		return time >= 13000 && time < 23000 ? 11 : 0;
	}

	public boolean isDay() {
		return getSkyDarken() < 4;
	}

	public boolean isNight() {
		return !isDay();
	}

	/** The light at the block: sky light where the sky is seen, less the night's darkening (no block emits light). */
	public int getMaxLocalRawBrightness(BlockPos pos) {
		return canSeeSky(pos) ? 15 - getSkyDarken() : 0;
	}

	@Nullable
	public Player getPlayerByUUID(UUID uuid) {
		for (Entity e : getAllEntities()) {
			if (e instanceof Player p && p.getUUID().equals(uuid)) {
				return p;
			}
		}
		return null;
	}

	/** The nearest player (spectators aside) within the distance of the entity. */
	@Nullable
	public Player getNearestPlayer(Entity entity, double distance) {
		Player nearest = null;
		double best = distance * distance;
		for (Entity e : getAllEntities()) {
			if (e instanceof Player p && !p.isSpectator() && !p.isRemoved() && p.distanceToSqr(entity) < best) {
				best = p.distanceToSqr(entity);
				nearest = p;
			}
		}
		return nearest;
	}

	public long getGameTime() {
		return gameTime;
	}

	public abstract RegistryAccess registryAccess();

	public static final ResourceKey<Level> OVERWORLD =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
	public static final ResourceKey<Level> NETHER =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

	/** A sound played at a point. */
	public record PlayedSound(SoundEvent sound, double x, double y, double z, float volume, float pitch) {}

	/** The level's random source; a test may seed it to make the game's rolls repeatable. */
	public final RandomSource random = RandomSource.create();
	/** The sounds played in this level, in order. */
	public final List<PlayedSound> sounds = new ArrayList<>();
	private final DamageSources damageSources = new DamageSources();
	protected final List<Entity> entities = new ArrayList<>();
	private long dayTime;

	public ResourceKey<Level> dimension() {
		return OVERWORLD;
	}

	public DamageSources damageSources() {
		return damageSources;
	}

	public long getDayTime() {
		return dayTime;
	}

	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	/** Fires EntityJoinLevelEvent, then adds the entity to the level. */
	public boolean addFreshEntity(Entity entity) {
		NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
		return entities.add(entity);
	}

	/** The entities the level's look-ups find: its own (a client level sees the server's too, see ClientLevel). */
	public Iterable<Entity> getAllEntities() {
		return entities;
	}

	@Nullable
	public Entity getEntity(int id) {
		for (Entity entity : getAllEntities()) {
			if (entity.getId() == id) {
				return entity;
			}
		}
		return null;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, entity -> true);
	}

	/** The entities of the class whose boxes meet the box and that pass the filter. */
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> found = new ArrayList<>();
		for (Entity entity : getAllEntities()) {
			if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
					&& filter.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	/** No block in the box stops motion. */
	public boolean noCollision(Entity entity, AABB box) {
		for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
			for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
				for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
					if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
			float volume, float pitch) {
		sounds.add(new PlayedSound(sound, x, y, z, volume, pitch));
	}

	/** Played at the centre of the block. */
	public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
			float pitch) {
		playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
	}

	public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
			SoundSource source, float volume, float pitch) {
		playSound(except, x, y, z, sound.value(), source, volume, pitch);
	}

	/** The flat world is loaded everywhere. */
	public boolean hasChunkAt(BlockPos pos) {
		return true;
	}

	/** The overworld's height: y -64 to 319, in 24 sections of 16 blocks. */
	public int getMinBuildHeight() {
		return -64;
	}

	public int getMaxBuildHeight() {
		return 320;
	}

	public int getMinSection() {
		return getMinBuildHeight() >> 4;
	}

	/** One past the top section. */
	public int getMaxSection() {
		return getMaxBuildHeight() >> 4;
	}

	public int getSectionIndexFromSectionY(int sectionY) {
		return sectionY - getMinSection();
	}

	/** Within the build height and in a loaded chunk. */
	public boolean isLoaded(BlockPos pos) {
		return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight() && hasChunkAt(pos);
	}
	public RandomSource getRandom() {
		return random;
	}

	/** A sound only this client hears; a server level has no one to play it to (see ClientLevel). */
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
			float pitch, boolean distanceDelay) {}
}
