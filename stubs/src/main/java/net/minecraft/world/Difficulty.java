// Stand-in for Minecraft's Difficulty: the world's difficulty levels.
package net.minecraft.world;

public enum Difficulty {
	PEACEFUL, EASY, NORMAL, HARD
}
