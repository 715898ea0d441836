/*
 * Defines four custom payload records and registers their handlers in the deep_lucky_block
 * namespace. The two client-bound messages, weapon effects and pixel puffs, hand their fields to
 * the client visual-effects manager. The two server-bound messages, Cloud Walker jumps and the
 * air-walk floor, go to the enchantment handler for the sending player. Each record's stream codec
 * writes its fields in a fixed order and reads them back in that same order, so the two halves
 * must change together.
 */
package dalleto.network;

import dalleto.client.WeaponWorldVfxManager;
import dalleto.enchantments.EnchantmentComboRegistry;
import dalleto.enchantments.UniversalEnchantmentHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Les quatre messages reseau du mod : effets d'arme et bouffees de pixels (serveur vers client),
 * sauts Cloud Walker et plancher de marche aerienne (client vers serveur).
 */
public final class DeepPayloads {
	private DeepPayloads() {}

	/**
	 * Builds the type id from the mod namespace and the given path; each message needs a distinct
	 * path so both sides can tell the payloads apart.
	 */
	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
		return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("deep_lucky_block", path));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// All four payloads are registered under the same version string "1".
		PayloadRegistrar registrar = event.registrar("1");
		// Each handler wraps its work in enqueueWork, so the effect or physics call runs on the
		// main game thread rather than the network thread.
		registrar.playToClient(WeaponVfxMessage.TYPE, WeaponVfxMessage.STREAM_CODEC,
				(msg, ctx) -> ctx.enqueueWork(() -> WeaponWorldVfxManager.enqueueNetworkVfx(msg.vfxId(), msg.kind(),
						msg.intensity(), msg.x(), msg.y(), msg.z(), msg.tx(), msg.ty(), msg.tz(), msg.paletteMask(),
						msg.sizeScale())));
		registrar.playToClient(PixelPuffMessage.TYPE, PixelPuffMessage.STREAM_CODEC,
				(msg, ctx) -> ctx.enqueueWork(() -> WeaponWorldVfxManager.spawnPixelPuff(msg.rgb(), msg.x(), msg.y(),
						msg.z(), msg.count(), msg.spread(), msg.speed(), msg.life())));
		registrar.playToServer(CloudJumpMessage.TYPE, CloudJumpMessage.STREAM_CODEC, DeepPayloads::onCloudJump);
		registrar.playToServer(AirWalkAnchorMessage.TYPE, AirWalkAnchorMessage.STREAM_CODEC, DeepPayloads::onAirWalkAnchor);
	}

	/** Saut aerien (ou mural, index -1) : meme physique que le client, avec le budget calcule comme lui. */
	private static void onCloudJump(CloudJumpMessage msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// Drops the message unless the sender resolves to a ServerPlayer.
			if (!(ctx.player() instanceof ServerPlayer sp)) return;
			int cwLvl = UniversalEnchantmentHandler.getArmorEnchantLvl(sp, "deep_lucky_block:cloud_walker");
			// A wall jump (index -1) is applied even without Cloud Walker, but an air jump (index
			// 0 or more) is dropped when the armour level is 0 or less.
			if (msg.jumpIndex() >= 0 && cwLvl <= 0) return;
			boolean hasQuintCombo = EnchantmentComboRegistry.hasCombo(sp, 209);
			// Having combo 209 counts as having combo 62 too, so the stronger combo also turns on
			// the quad-combo physics flag.
			boolean hasQuadCombo = hasQuintCombo || EnchantmentComboRegistry.hasCombo(sp, 62);
			// Air-jump budget: combo 209 gives 4, only combo 62 gives 3, neither gives 2.
			int maxAirJumps = hasQuintCombo ? 4 : (hasQuadCombo ? 3 : 2);
			UniversalEnchantmentHandler.applyCloudJumpPhysics(sp, cwLvl, msg.jumpIndex(), maxAirJumps, hasQuadCombo,
					msg.movingHoriz(), msg.sprinting(), msg.moveYawDeg());
			// Zeroed after the jump, so the height fallen before it is not counted when the player
			// lands.
			sp.fallDistance = 0f;
		});
	}

	private static void onAirWalkAnchor(AirWalkAnchorMessage msg, IPayloadContext ctx) {
		// Forwards whatever ctx.player() returns along with the raw anchor height; filtering and
		// the clearing value are left to setAirWalkAnchor.
		ctx.enqueueWork(() -> UniversalEnchantmentHandler.setAirWalkAnchor(ctx.player(), msg.anchorY()));
	}

	/** Effet visuel d'arme. tx/ty portent parfois des ids d'entite : les six coordonnees restent en float. */
	public record WeaponVfxMessage(int vfxId, int kind, int intensity, float x, float y, float z, float tx, float ty,
			float tz, int paletteMask, float sizeScale) implements CustomPacketPayload {
		public static final Type<WeaponVfxMessage> TYPE = payloadType("weapon_vfx");
		public static final StreamCodec<FriendlyByteBuf, WeaponVfxMessage> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> {
					// Wire layout is three ints, then six floats, then an int and a float; the
					// reader below consumes them in exactly this order.
					buf.writeInt(m.vfxId).writeInt(m.kind).writeInt(m.intensity);
					buf.writeFloat(m.x).writeFloat(m.y).writeFloat(m.z);
					buf.writeFloat(m.tx).writeFloat(m.ty).writeFloat(m.tz);
					buf.writeInt(m.paletteMask).writeFloat(m.sizeScale);
				},
				buf -> new WeaponVfxMessage(buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readFloat(),
						buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat()));

		/**
		 * Plain pass-through to the canonical constructor with the same argument order.
		 */
		public static WeaponVfxMessage create(int vfxId, int kind, int intensity, float x, float y, float z, float tx,
				float ty, float tz, int paletteMask, float sizeScale) {
			return new WeaponVfxMessage(vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, sizeScale);
		}

		@Override
		public Type<WeaponVfxMessage> type() {
			return TYPE;
		}
	}

	/** Bouffee de cubes de pixels colores. */
	public record PixelPuffMessage(int rgb, int count, float x, float y, float z, float spread, float speed, int life)
			implements CustomPacketPayload {
		public static final Type<PixelPuffMessage> TYPE = payloadType("pixel_puff");
		public static final StreamCodec<FriendlyByteBuf, PixelPuffMessage> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> buf.writeInt(m.rgb).writeInt(m.count).writeFloat(m.x).writeFloat(m.y).writeFloat(m.z)
						.writeFloat(m.spread).writeFloat(m.speed).writeInt(m.life),
				buf -> new PixelPuffMessage(buf.readInt(), buf.readInt(), buf.readFloat(), buf.readFloat(),
						buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt()));

		/**
		 * Takes double positions and narrows them to float for the wire, so very large coordinates
		 * lose fractional precision.
		 */
		public static PixelPuffMessage create(int rgb, int cubes, double x, double y, double z, float spread,
				float speed, int life) {
			return new PixelPuffMessage(rgb, cubes, (float) x, (float) y, (float) z, spread, speed, life);
		}

		@Override
		public Type<PixelPuffMessage> type() {
			return TYPE;
		}
	}

	/** Saut Cloud Walker ; jumpIndex -1 = saut mural. */
	public record CloudJumpMessage(int jumpIndex, boolean movingHoriz, boolean sprinting, float moveYawDeg)
			implements CustomPacketPayload {
		public static final Type<CloudJumpMessage> TYPE = payloadType("cloud_jump");
		/**
		 * Layout is an int, two booleans, then a float; the reader mirrors this order.
		 */
		public static final StreamCodec<FriendlyByteBuf, CloudJumpMessage> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> buf.writeInt(m.jumpIndex).writeBoolean(m.movingHoriz).writeBoolean(m.sprinting)
						.writeFloat(m.moveYawDeg),
				buf -> new CloudJumpMessage(buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readFloat()));

		@Override
		public Type<CloudJumpMessage> type() {
			return TYPE;
		}
	}

	/** Plancher de marche aerienne ; Integer.MIN_VALUE l'efface. */
	public record AirWalkAnchorMessage(int anchorY) implements CustomPacketPayload {
		public static final Type<AirWalkAnchorMessage> TYPE = payloadType("air_walk_anchor");
		/**
		 * The whole payload is a single int, written and read back unchanged.
		 */
		public static final StreamCodec<FriendlyByteBuf, AirWalkAnchorMessage> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> buf.writeInt(m.anchorY), buf -> new AirWalkAnchorMessage(buf.readInt()));

		@Override
		public Type<AirWalkAnchorMessage> type() {
			return TYPE;
		}
	}
}
