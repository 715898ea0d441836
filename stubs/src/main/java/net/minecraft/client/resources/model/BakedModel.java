// Stand-in for Minecraft's BakedModel (with NeoForge's additions): a model made of quads, ready to draw.
package net.minecraft.client.resources.model;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
	/** The quads facing the side (hidden when a neighbour covers that side), or for a null side the others. */
	List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data,
			@Nullable RenderType renderType);

	TextureAtlasSprite getParticleIcon();

	/** The data the model takes from the world at the position; the stand-in's models take none. */
	default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		return modelData;
	}
}
