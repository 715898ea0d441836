// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; records the game packets sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final List<Packet<?>> sent = new ArrayList<>();
	private final ServerPlayer player;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	public void send(Packet<?> packet) {
		sent.add(packet);
	}

	/** Moves the player and turns it, as the client is told to. */
	public void teleport(double x, double y, double z, float yRot, float xRot) {
		player.setPos(x, y, z);
		player.setYRot(yRot);
		player.setXRot(xRot);
	}
}
