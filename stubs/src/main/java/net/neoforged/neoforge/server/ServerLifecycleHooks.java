// Stand-in for NeoForge's ServerLifecycleHooks: knows the running server and announces its start.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class ServerLifecycleHooks {
	private static MinecraftServer currentServer;

	private ServerLifecycleHooks() {}

	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}

	public static void handleServerStarted(MinecraftServer server) {
		currentServer = server;
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
	}
}
