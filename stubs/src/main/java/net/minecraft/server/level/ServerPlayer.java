// Stand-in for Minecraft's ServerPlayer: records the chat lines the player is shown and the payloads its client gets.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
	public final List<String> chat = new ArrayList<>();
	/** Payloads this player's client received, decoded. */
	public final List<CustomPacketPayload> received = new ArrayList<>();
	private final MinecraftServer server;
	private final int permissionLevel;

	public ServerPlayer(MinecraftServer server, ServerLevel level, int permissionLevel) {
		super(level);
		this.server = server;
		this.permissionLevel = permissionLevel;
	}

	public ServerLevel serverLevel() {
		return (ServerLevel) level();
	}

	public void sendSystemMessage(Component message) {
		chat.add(message.getString());
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(server, (ServerLevel) level(), this, permissionLevel, this::sendSystemMessage);
	}

	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

	public boolean setGameMode(GameType gameType) {
		return gameMode.changeGameModeForPlayer(gameType);
	}

	@Override
	public boolean isCreative() {
		return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
	}

	@Override
	public boolean isSpectator() {
		return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
	}

	public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

	/** A message shown to the player (above the hotbar when overlay is set), recorded with the chat lines. */
	public void displayClientMessage(Component message, boolean overlay) {
		chat.add(message.getString());
	}
}
