// Stand-in for Minecraft's TextureAtlasSprite: one texture's place in an atlas, as texture coordinates.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name and corner coordinates, with none of the pixel contents the game's sprite
 * carries.
 */
public class TextureAtlasSprite {
	private final ResourceLocation name;
	private final float u0, u1, v0, v1;

	TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) {
		this.name = name;
		this.u0 = u0;
		this.u1 = u1;
		this.v0 = v0;
		this.v1 = v1;
	}

	public float getU0() {
		return u0;
	}

	public float getU1() {
		return u1;
	}

	public float getV0() {
		return v0;
	}

	public float getV1() {
		return v1;
	}

	@Override
	public String toString() {
		return "TextureAtlasSprite[" + name + "]";
	}
}
