package dalleto.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Détection solo (intégré) vs serveur dédié. */
public final class ModeJeu {
    private ModeJeu() {}

    /** Monde solo : serveur intégré au client (pas de {@link net.minecraft.server.dedicated.DedicatedServer}). */
    public static boolean estSolo(ServerLevel level) {
        // A null level counts as neither solo nor dedicated.
        MinecraftServer srv = level == null ? null : level.getServer();
        return srv != null && !srv.isDedicatedServer();
    }

    public static boolean estServeurDedie(ServerLevel level) {
        MinecraftServer srv = level == null ? null : level.getServer();
        return srv != null && srv.isDedicatedServer();
    }

    /** Temps en ms : horloge monde (tick × 50) en solo, horloge système sinon. */
    public static long maintenantMs(ServerLevel level) {
        // At 20 ticks per second one tick is 50 ms, so tick 1200 gives 60000. The two clocks do
        // not match, so times taken in different modes cannot be compared.
        if (estSolo(level)) {
            return level.getGameTime() * 50L;
        }
        return System.currentTimeMillis();
    }
}
