// Stand-in for Minecraft's BlockRenderDispatcher: finds a block state's model. The stand-in's models are those of a
// plain cube textured all over with block/<name> from the block atlas; air and liquids have no quads (liquids are
// drawn by the fluid renderer), and a liquid's particle is its still texture.
package net.minecraft.client.renderer.block;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
	private final TextureAtlas blockAtlas;

	public BlockRenderDispatcher(TextureAtlas blockAtlas) {
		this.blockAtlas = blockAtlas;
	}

	public BakedModel getBlockModel(BlockState state) {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null) {
			// a block the game does not know draws with the missing texture
			id = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");
		}
		FluidState fluid = state.getFluidState();
		boolean cube = !state.isAir() && fluid.isEmpty();
		String texture = fluid.isEmpty() ? "block/" + id.getPath() : "block/" + fluid.getType().name + "_still";
		TextureAtlasSprite sprite =
				blockAtlas.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), texture));
		return new BakedModel() {
			@Override
			public List<BakedQuad> getQuads(@Nullable BlockState s, @Nullable Direction side, RandomSource random,
					ModelData data, @Nullable RenderType renderType) {
				return cube && side != null ? List.of(new BakedQuad(side, sprite)) : List.of();
			}

			@Override
			public TextureAtlasSprite getParticleIcon() {
				return sprite;
			}
		};
	}
}
