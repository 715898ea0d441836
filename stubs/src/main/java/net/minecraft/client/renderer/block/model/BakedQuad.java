// Stand-in for Minecraft's BakedQuad: one quad of a model, ready to draw. Its vertex data is the game's: eight ints
// a vertex (x, y and z as float bits, the colour, u and v as float bits, the light, the packed normal).
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;

public class BakedQuad {
	private final int[] vertices;
	@Nullable
	private final Direction direction;

	public BakedQuad(int[] vertices, @Nullable Direction direction) {
		this.vertices = vertices;
		this.direction = direction;
	}

	public int[] getVertices() {
		return vertices;
	}

	/** The way the quad faces. */
	@Nullable
	public Direction getDirection() {
		return direction;
	}
}
