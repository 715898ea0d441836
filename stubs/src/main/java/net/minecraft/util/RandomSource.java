// Stand-in for Minecraft's RandomSource: a random number source, over java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * A class wrapping java.util.Random; the game's RandomSource is an interface.
 */
public class RandomSource {
	private final Random random = new Random();

	public static RandomSource create() {
		return new RandomSource();
	}

	public static RandomSource create(long seed) {
		RandomSource source = new RandomSource();
		source.setSeed(seed);
		return source;
	}

	public int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public void setSeed(long seed) {
		random.setSeed(seed);
	}

	public long nextLong() {
		return random.nextLong();
	}

	public float nextFloat() {
		return random.nextFloat();
	}

	public double nextDouble() {
		return random.nextDouble();
	}

	public boolean nextBoolean() {
		return random.nextBoolean();
	}
}
