/*
 * Warms the structure template cache in two stages. During common setup, the nested GameLaunchHook
 * asks StructureTemplateCache to preload its compressed data. Once the server has started, each
 * name in ALL_STRUCTURE_NAMES that is neither cached nor already pending gets an asynchronous
 * request against the overworld, and the number queued is logged.
 */
package dalleto.util;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Préchargement des templates de structures : lecture compressée au lancement
 * du jeu, puis mise en file asynchrone des templates manquants au démarrage
 * du serveur.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class StructureTemplateStartupPreloader {

    private static final Logger LOGGER = LogUtils.getLogger();

    private StructureTemplateStartupPreloader() {
    }

    /**
     * Nested subscriber with its own registration, so the launch-time hook is separate from the
     * server-start handler below.
     */
    @EventBusSubscriber(modid = "deep_lucky_block")
    public static final class GameLaunchHook {
        private GameLaunchHook() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            StructureTemplateCache.preloadCompressedAtGameLaunch();
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Without a server or an overworld there is no level to load against, so nothing is
        // queued.
        if (event.getServer() == null) {
            return;
        }
        ServerLevel overworld = event.getServer().overworld();
        if (overworld == null) {
            return;
        }

        int requested = 0;
        for (String name : StructureTemplateCache.ALL_STRUCTURE_NAMES) {
            // Skipping names that are cached or already pending avoids a second request for the
            // same template.
            if (!StructureTemplateCache.isCached(name) && !StructureTemplateCache.isPending(name)) {
                StructureTemplateCache.requestAsync(overworld, name);
                requested++;
            }
        }
        // Logs how many templates were queued out of the total list.
        DebugLog.info(LOGGER,
                "[DLB-T148] préchargement de démarrage : {}/{} template(s) mis en file; lecture unique asynchrone, cache conservé pour toute la session",
                requested, StructureTemplateCache.ALL_STRUCTURE_NAMES.size());
    }
}
