// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a player on the server plays in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
	private GameType gameType = GameType.SURVIVAL;

	public GameType getGameModeForPlayer() {
		return gameType;
	}

	public boolean changeGameModeForPlayer(GameType gameType) {
		boolean changed = this.gameType != gameType;
		this.gameType = gameType;
		return changed;
	}
}
