// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Passes every success and failure message straight to one output consumer.
 */
public class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerLevel level;
	private final Entity entity;
	private final int permissionLevel;
	private final Consumer<Component> output;

	public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel,
			Consumer<Component> output) {
		this.server = server;
		this.level = level;
		this.entity = entity;
		this.permissionLevel = permissionLevel;
		this.output = output;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public Entity getEntity() {
		return entity;
	}

	public ServerLevel getLevel() {
		return level;
	}

	/** Where the command runs: every source of the stand-in is an entity, so where that entity stands. */
	public Vec3 getPosition() {
		return entity.position();
	}

	public ServerPlayer getPlayer() {
		return entity instanceof ServerPlayer player ? player : null;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer player) {
			return player;
		}
		throw new CommandSyntaxException("A player is required to run this command here");
	}

	public boolean hasPermission(int level) {
		return permissionLevel >= level;
	}

	/**
	 * broadcastToAdmins is ignored, while the game's source also relays the message to operators
	 * when it is set.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		output.accept(message.get());
	}

	public void sendFailure(Component message) {
		output.accept(message);
	}
}
