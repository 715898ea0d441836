// Stand-in for NeoForge's PacketDistributor and the connection behind it: each payload goes through its
// STREAM_CODEC (encode, then decode) and reaches the handler registered for its type on the other side.
// Client-bound payloads are also recorded in the receiving player's list, where a test or a run can read them; only
// the host's player has a client (the stand-in's Minecraft), whose handlers get them with its LocalPlayer.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
	private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
			boolean toServer) {}

	private static final Map<ResourceLocation, Registration> REGISTRATIONS = new HashMap<>();
	/** The server-side player whose client sends the server-bound payloads; set by the host. */
	public static ServerPlayer clientPlayer;

	private PacketDistributor() {}

	public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
		REGISTRATIONS.put(type.id(), new Registration(codec, handler, toServer));
	}

	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
		Player client = player == clientPlayer ? Minecraft.getInstance().player : null;
		player.received.add(deliver(payload, false, client));
		for (CustomPacketPayload p : payloads) {
			player.received.add(deliver(p, false, client));
		}
	}

	/** Sent on the client's connection (recorded there, when the client has joined) to the server's handlers. */
	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		sent(deliver(payload, true, clientPlayer));
		for (CustomPacketPayload p : payloads) {
			sent(deliver(p, true, clientPlayer));
		}
	}

	private static void sent(CustomPacketPayload decoded) {
		Minecraft client = Minecraft.getInstance();
		if (client != null && client.getConnection() != null) {
			client.getConnection().sent.add(decoded);
		}
	}

	/** Passes the payload through its codec to its handler, which runs on the player's side (none when null). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static CustomPacketPayload deliver(CustomPacketPayload payload, boolean toServer, @Nullable Player player) {
		Registration reg = REGISTRATIONS.get(payload.type().id());
		if (reg == null || reg.toServer != toServer) {
			throw new UnsupportedOperationException("payload " + payload.type().id() + " is not registered for "
					+ (toServer ? "the server" : "the client"));
		}
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
		((StreamCodec) reg.codec).encode(buf, payload);
		CustomPacketPayload decoded = (CustomPacketPayload) reg.codec.decode(buf);
		if (player != null) {
			IPayloadContext context = () -> player;
			((IPayloadHandler) reg.handler).handle(decoded, context);
		}
		return decoded;
	}
}
