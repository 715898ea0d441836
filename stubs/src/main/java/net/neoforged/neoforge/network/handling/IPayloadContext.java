// Stand-in for NeoForge's IPayloadContext: the player on the receiving side and its main thread.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
	Player player();

	/** The stand-in runs handlers on the receiving side's main thread already, so the work runs now. */
	default void enqueueWork(Runnable work) {
		work.run();
	}
}
