// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

/**
 * Scans the list for a UUID match, giving null when none matches.
 */
public class PlayerList {
	private final List<ServerPlayer> players = new ArrayList<>();

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	@Nullable
	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : players) {
			if (player.getUUID().equals(id)) {
				return player;
			}
		}
		return null;
	}
}
