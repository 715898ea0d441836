// Stand-in for Minecraft's LocalPlayer: the client's own player, an entity of the client level. The stand-in client
// moves it where the server has its player (see Minecraft.tick); its input is read from the key mappings as it ticks.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	/** Set by the client when the player joins. */
	public Input input;

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	/**
	 * The player's own tick reads the input first (slowed while sneaking, from the last tick's sneak key): the sneak
	 * key makes it sneak, the sprint key with forward movement makes it sprint (until it stops going forward or
	 * sneaks), and a fresh jump press in the air with an elytra on starts a glide.
	 */
	@Override
	public void tick() {
		boolean wasJumping = input != null && input.jumping;
		if (input instanceof KeyboardInput keyboard) {
			keyboard.tick(keyboard.shiftKeyDown, 0.3f);
		}
		if (input != null) {
			setShiftKeyDown(input.shiftKeyDown);
			if (input.forwardImpulse <= 0 || input.shiftKeyDown) {
				setSprinting(false);
			} else if (Minecraft.getInstance().options.keySprint.isDown()) {
				setSprinting(true);
			}
			if (input.jumping && !wasJumping && !getAbilities().flying) {
				tryToStartFallFlying();
			}
		}
		super.tick();
	}
}
