// Stand-in for Minecraft's ServerLevel: one flat world on the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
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

	public List<ServerPlayer> players() {
		return players;
	}

	public void tick() {
		gameTime++;
		for (ServerPlayer player : List.copyOf(players)) {
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
			player.tick();
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
		}
	}
}
