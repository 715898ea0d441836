// Stand-in for Minecraft's BakedQuad: one face of a block model, drawn with a sprite of the block atlas.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
	private final Direction direction;
	private final TextureAtlasSprite sprite;

	public BakedQuad(Direction direction, TextureAtlasSprite sprite) {
		this.direction = direction;
		this.sprite = sprite;
	}

	public Direction getDirection() {
		return direction;
	}

	public TextureAtlasSprite getSprite() {
		return sprite;
	}
}
