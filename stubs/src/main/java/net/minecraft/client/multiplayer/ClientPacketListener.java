// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server, there while it plays in a
// world. The stand-in's payloads travel through PacketDistributor; those the client sent are recorded here, decoded.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
	/** The payloads the client sent to the server, in order, as the server decoded them. */
	public final List<CustomPacketPayload> sent = new ArrayList<>();
}
