// Stand-in for Minecraft's LocalPlayer: the client's own player, an entity of the client level. The stand-in client
// moves it where the server has its player (see Minecraft.tick).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public LocalPlayer(ClientLevel level) {
		super(level);
	}
}
