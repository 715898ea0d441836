// Stand-in for Minecraft's MinecraftServer: its registries (data packs loaded at start), one overworld, its players
// and the tick loop.
package net.minecraft.server;

import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
	private final RegistryAccess registryAccess = RegistryDataLoader.load();
	private final ServerLevel overworld = new ServerLevel(this);
	private final Commands commands = new Commands();
	private final PlayerList playerList = new PlayerList();
	private Difficulty difficulty = Difficulty.NORMAL;

	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	/**
	 * Only the overworld here; the game lists every loaded dimension.
	 */
	public Iterable<ServerLevel> getAllLevels() {
		return List.of(overworld);
	}

	public Commands getCommands() {
		return commands;
	}

	public ServerPlayer addPlayer(int permissionLevel) {
		ServerPlayer player = new ServerPlayer(this, overworld, permissionLevel);
		player.setPos(0, Level.GROUND_Y + 1, 0);
		overworld.addNewPlayer(player);
		playerList.getPlayers().add(player);
		return player;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	/** The world's difficulty, which every level reports. */
	public void setDifficulty(Difficulty difficulty, boolean forced) {
		// The forced flag is ignored here; in the game an unforced change is dropped while the
		// difficulty is locked.
		this.difficulty = difficulty;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	public void tickServer() {
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
		overworld.tick();
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
	}

	/** The server built into the client (a single-player world); see DedicatedServer. */
	public boolean isDedicatedServer() {
		// Fixed to false in this stub; in the game this method is abstract, and the integrated
		// server returns false.
		return false;
	}
}
