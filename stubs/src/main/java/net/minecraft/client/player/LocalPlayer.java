// Stand-in for Minecraft's LocalPlayer: the client's own player, an entity of the client level. The stand-in client
// moves it where the server has its player (see Minecraft.tick); its input is read from the key mappings as it ticks.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	/** Set by the client when the player joins. */
	public Input input;

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	/** The player's own tick reads the input first (slowed while sneaking, from the last tick's sneak key). */
	@Override
	public void tick() {
		if (input instanceof KeyboardInput keyboard) {
			keyboard.tick(keyboard.shiftKeyDown, 0.3f);
		}
		super.tick();
	}
}
