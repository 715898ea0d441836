// Stand-in for Minecraft's InteractionHand: the hand a living entity uses or swings.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
