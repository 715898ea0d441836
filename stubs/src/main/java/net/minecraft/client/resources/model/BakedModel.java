// Stand-in for Minecraft's BakedModel (with NeoForge's getQuads): a block's model, ready to draw.
package net.minecraft.client.resources.model;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
	/** The quads of a face (the side null asks for those no neighbour can hide). */
	List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data,
			@Nullable RenderType renderType);

	TextureAtlasSprite getParticleIcon();
}
