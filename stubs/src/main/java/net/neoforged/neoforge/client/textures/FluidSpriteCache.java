// Stand-in for NeoForge's FluidSpriteCache: a fluid's still and flowing sprites, from the block atlas.
package net.neoforged.neoforge.client.textures;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public final class FluidSpriteCache {
	private FluidSpriteCache() {}

	public static TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter getter, BlockPos pos, FluidState fluid) {
		IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
		Function<ResourceLocation, TextureAtlasSprite> atlas =
				Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
		// Only two sprites, still then flowing, are read from the atlas on each call; NeoForge's
		// array has a third entry, the overlay sprite or null.
		return new TextureAtlasSprite[] {atlas.apply(ext.getStillTexture()), atlas.apply(ext.getFlowingTexture())};
	}
}
