package dalleto.enchantments;

import dalleto.network.DeepPayloads;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {

    private static void broadcastNear(
            ServerLevel sl,
            float refX, float refY, float refZ,
            int vfxId,
            int kind,
            int intensity,
            float x, float y, float z,
            float tx, float ty, float tz,
            int paletteMask, float sizeScale) {
        // Built once and sent unchanged to every player in range.
        var payload = DeepPayloads.WeaponVfxMessage.create(vfxId, kind, intensity, x, y, z, tx, ty, tz, paletteMask, sizeScale);
        // Squared so no square root is needed: players within 52 blocks of the reference point,
        // boundary included, receive the effect; distance ignores the effect's own coordinates.
        final double maxDistSq = 52D * 52D;
        for (ServerPlayer sp : sl.players()) {
            if (sp.distanceToSqr(refX, refY, refZ) <= maxDistSq) {
                PacketDistributor.sendToPlayer(sp, payload);
            }
        }
    }
}
