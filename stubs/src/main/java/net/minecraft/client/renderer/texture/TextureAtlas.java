// Stand-in for Minecraft's TextureAtlas: many 16 x 16 textures stitched into one image. The stand-in places each
// texture in the next free cell of a 64 x 64 grid the first time it is asked for (no image is loaded).
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
	public static final ResourceLocation LOCATION_BLOCKS =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
	private static final int CELLS = 64;

	private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

	public TextureAtlasSprite getSprite(ResourceLocation texture) {
		return sprites.computeIfAbsent(texture, name -> {
			int cell = sprites.size();
			float u = (float) (cell % CELLS) / CELLS;
			float v = (float) (cell / CELLS) / CELLS;
			return new TextureAtlasSprite(name, u, u + 1f / CELLS, v, v + 1f / CELLS);
		});
	}
}
