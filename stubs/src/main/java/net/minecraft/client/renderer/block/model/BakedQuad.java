// Stand-in for Minecraft's BakedQuad: one quad of a model, ready to draw, with the sprite of the block atlas it shows.
// Its vertex data is the game's: eight ints a vertex (x, y and z as float bits, the colour, u and v as float bits,
// the light, the packed normal).
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
	private final int[] vertices;
	@Nullable
	private final Direction direction;
	private final TextureAtlasSprite sprite;

	public BakedQuad(int[] vertices, @Nullable Direction direction, TextureAtlasSprite sprite) {
		this.vertices = vertices;
		this.direction = direction;
		this.sprite = sprite;
	}

	public int[] getVertices() {
		return vertices;
	}

	/** The way the quad faces. */
	@Nullable
	public Direction getDirection() {
		return direction;
	}

	public TextureAtlasSprite getSprite() {
		return sprite;
	}
}
