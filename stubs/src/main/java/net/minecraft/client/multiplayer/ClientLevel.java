// Stand-in for Minecraft's ClientLevel: the client's copy of the (flat) world and the client's entities, which it
// ticks each client tick (EntityTickEvent around each entity's tick, PlayerTickEvent around a player's). Its blocks
// are its own, in chunks of sections made from the flat world when first read: a block set here (a client-only
// change) is not the server's. The entities of the server's level are seen here under their server ids, as the game
// sends them to the client: the stand-in's client looks them up in that level (where the server ticks them) instead of
// keeping copies, so each is where the server has it while it lives there; the client's player stands for the
// server's own player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ClientLevel extends Level {
	private final Map<Long, LevelChunk> chunks = new HashMap<>();
	/** The server's level, whose entities the client sees. */
	private final Level server;

	/** The client's copy of the server's level, with the registries the server sent (its own, in single player). */
	public ClientLevel(Level server) {
		this.server = server;
	}

	@Override
	public boolean isClientSide() {
		return true;
	}

	@Override
	public RegistryAccess registryAccess() {
		return server.registryAccess();
	}

	/** An entity the server spawned (or the client's own player) enters the client level. */
	public void addEntity(Entity entity) {
		NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
		entities.add(entity);
	}

	/** The client's own entities, then the server's under their ids but for those the client has under the same id. */
	@Override
	public Iterable<Entity> getAllEntities() {
		List<Entity> seen = new ArrayList<>(entities);
		Set<Integer> own = entities.stream().map(Entity::getId).collect(Collectors.toSet());
		for (Entity entity : server.getAllEntities()) {
			if (!entity.isRemoved() && !own.contains(entity.getId())) {
				seen.add(entity);
			}
		}
		return seen;
	}

	/** The players among the client's entities. */
	public List<Player> players() {
		List<Player> players = new ArrayList<>();
		for (Entity entity : getAllEntities()) {
			if (entity instanceof Player player) {
				players.add(player);
			}
		}
		return players;
	}

	/** The client plays the sound to its player; it is recorded in `sounds` with the level's others. */
	@Override
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
			float pitch, boolean distanceDelay) {
		sounds.add(new PlayedSound(sound, x, y, z, volume, pitch));
	}

	/** The level's clock runs on with each client tick, in step with the server's (both start at 0). */
	public void tick() {
		gameTime++;
	}

	public void tickEntities() {
		for (Entity entity : List.copyOf(entities)) {
			if (entity.isRemoved()) {
				continue;
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
			if (entity instanceof Player player) {
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
				player.tick();
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
			} else {
				entity.tick();
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
		}
		entities.removeIf(Entity::isRemoved);
	}

	/** The flat world is received everywhere. */
	public boolean hasChunk(int chunkX, int chunkZ) {
		return true;
	}

	/** The chunk at chunk coordinates; its sections are filled from the flat world when it is first asked for. */
	public LevelChunk getChunk(int chunkX, int chunkZ) {
		return chunks.computeIfAbsent((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL, key -> {
			LevelChunkSection[] sections = new LevelChunkSection[getMaxSection() - getMinSection()];
			for (int i = 0; i < sections.length; i++) {
				int y0 = (getMinSection() + i) << 4;
				sections[i] = new LevelChunkSection(super.getBlockState(new BlockPos(chunkX << 4, y0, chunkZ << 4)));
				for (int y = 0; y < 16; y++) {
					for (int z = 0; z < 16; z++) {
						for (int x = 0; x < 16; x++) {
							sections[i].setBlockState(x, y, z,
									super.getBlockState(new BlockPos((chunkX << 4) + x, y0 + y, (chunkZ << 4) + z)));
						}
					}
				}
			}
			return new LevelChunk(sections);
		});
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		LevelChunkSection section = section(pos);
		return section == null ? Blocks.AIR.defaultBlockState()
				: section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	/** Sets the block in the client's copy only (the flags are not used); false when it was already there. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		LevelChunkSection section = section(pos);
		return section != null
				&& section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state) != state;
	}

	private LevelChunkSection section(BlockPos pos) {
		if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
			return null;
		}
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getSections()[getSectionIndexFromSectionY(pos.getY() >> 4)];
	}
}
