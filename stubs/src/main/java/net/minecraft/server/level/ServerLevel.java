// Stand-in for Minecraft's ServerLevel: one flat world on the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();

	public ServerLevel(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	@Override
	public RegistryAccess registryAccess() {
		return server.registryAccess();
	}

	private final StructureTemplateManager structureManager = new StructureTemplateManager();

	public StructureTemplateManager getStructureManager() {
		return structureManager;
	}

	public List<ServerPlayer> players() {
		return players;
	}

	public Difficulty getDifficulty() {
		return server.getDifficulty();
	}

	public void tick() {
		gameTime++;
		for (ServerPlayer player : List.copyOf(players)) {
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
			player.tick();
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
		}
		tickEntities();
	}

	/** A burst of particles sent to the clients. */
	public record SentParticles(ParticleOptions type, double x, double y, double z, int count) {}

	/** The particles sent from this level, in order. */
	public final List<SentParticles> particles = new ArrayList<>();

	public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx,
			double dy, double dz, double speed) {
		particles.add(new SentParticles(type, x, y, z, count));
		return players.size();
	}

	/** A player joins the level as one of its entities. */
	public void addNewPlayer(ServerPlayer player) {
		players.add(player);
		addFreshEntity(player);
	}

	/**
	 * Each entity's tick between EntityTickEvent.Pre and Post (players tick above, between their own events); the
	 * day goes on, and dead mobs and removed entities leave the level.
	 */
	private void tickEntities() {
		setDayTime(getDayTime() + 1);
		for (Entity entity : List.copyOf(entities)) {
			if (entity.isRemoved()) {
				continue;
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
			if (!(entity instanceof Player)) {
				entity.tick();
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
		}
		entities.removeIf(entity -> entity.isRemoved() || !entity.isAlive() && !(entity instanceof Player));
	}
}
