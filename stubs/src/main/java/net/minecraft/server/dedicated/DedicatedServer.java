// Stand-in for Minecraft's DedicatedServer: a server run on its own, with no client of its own.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
	@Override
	public boolean isDedicatedServer() {
		return true;
	}
}
