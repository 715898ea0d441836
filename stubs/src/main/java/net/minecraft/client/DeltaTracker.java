// Stand-in for Minecraft's DeltaTracker: how far a frame is between the last tick and the next.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
	/** The fraction of a tick since the last tick, 0 to 1 (runsNormally: as the game runs, frozen while paused). */
	float getGameTimeDeltaPartialTick(boolean runsNormally);
}
