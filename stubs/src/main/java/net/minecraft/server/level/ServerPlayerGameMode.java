// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a player on the server plays in, and its block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
	private GameType gameType = GameType.SURVIVAL;
	private final ServerPlayer player;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	/** The player breaks the block: BlockEvent.BreakEvent fires, and unless it is cancelled the block goes. */
	public boolean destroyBlock(BlockPos pos) {
		ServerLevel level = player.serverLevel();
		BlockState state = level.getBlockState(pos);
		if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
			return false;
		}
		return level.destroyBlock(pos, !player.isCreative(), player);
	}

	public GameType getGameModeForPlayer() {
		return gameType;
	}

	public boolean changeGameModeForPlayer(GameType gameType) {
		boolean changed = this.gameType != gameType;
		this.gameType = gameType;
		player.getAbilities().instabuild = gameType == GameType.CREATIVE;
		return changed;
	}
}
