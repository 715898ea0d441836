// Stand-in for Minecraft's BlockRenderDispatcher: finds a block state's model and draws blocks by their models (see
// SimpleBakedModel: cubes and crossed planes, textured with block/<name> from the block atlas). Air and liquids have
// no quads (liquids are drawn by the fluid renderer), and a liquid's particle is its still texture. A block is drawn
// as the game draws it: each quad's corners through the pose, white darkened by the side it faces, the light given,
// the normal turned with the pose.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BlockRenderDispatcher {
	private final TextureAtlas blockAtlas;
	private final Map<BlockState, SimpleBakedModel> models = new HashMap<>();
	private final RandomSource random = RandomSource.create();

	public BlockRenderDispatcher(TextureAtlas blockAtlas) {
		this.blockAtlas = blockAtlas;
	}

	/** Air and liquids have no quads, flowers are crossed planes drawn cut out, the other blocks solid cubes. */
	public BakedModel getBlockModel(BlockState state) {
		return models.computeIfAbsent(state, s -> {
			ResourceLocation id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
			if (id == null) {
				// a block the game does not know draws with the missing texture
				id = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");
			}
			FluidState fluid = s.getFluidState();
			String texture = fluid.isEmpty() ? "block/" + id.getPath() : "block/" + fluid.getType().name + "_still";
			TextureAtlasSprite sprite =
					blockAtlas.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), texture));
			return s.isAir() || !fluid.isEmpty() ? SimpleBakedModel.empty(RenderType.solid(), sprite)
					: s.getBlock() instanceof FlowerBlock ? SimpleBakedModel.cross(RenderType.cutout(), sprite)
					: SimpleBakedModel.cube(RenderType.solid(), sprite);
		});
	}

	/** Draws the block in the unit cube at the pose's origin, with its own type when none is given. */
	public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
			int packedOverlay, ModelData modelData, @Nullable RenderType renderType) {
		SimpleBakedModel model = (SimpleBakedModel) getBlockModel(state);
		RenderType type = renderType != null ? renderType : model.renderType();
		List<BakedQuad> quads = new ArrayList<>();
		for (Direction side : Direction.values()) {
			quads.addAll(model.getQuads(state, side, random, modelData, type));
		}
		quads.addAll(model.getQuads(state, null, random, modelData, type));
		if (quads.isEmpty()) {
			return;
		}
		VertexConsumer buffer = buffers.getBuffer(type);
		Matrix4f pose = poseStack.last().pose();
		Vector3f normal = new Vector3f();
		for (BakedQuad quad : quads) {
			int[] v = quad.getVertices();
			int packed = v[7];
			normal.set((byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f);
			int shade = Math.round(255 * shade(normal));
			pose.transformDirection(normal).normalize();
			for (int k = 0; k < 4; k++) {
				int base = k * 8;
				buffer.addVertex(pose, Float.intBitsToFloat(v[base]), Float.intBitsToFloat(v[base + 1]),
						Float.intBitsToFloat(v[base + 2]))
						.setColor(shade, shade, shade, 255)
						.setUv(Float.intBitsToFloat(v[base + 4]), Float.intBitsToFloat(v[base + 5]))
						.setLight(packedLight)
						.setNormal(normal.x(), normal.y(), normal.z());
			}
		}
	}

	/** The game's shading of a face by the way it looks: full on top, half below, between on the sides. */
	private static float shade(Vector3f normal) {
		return normal.x() * normal.x() * 0.6f + normal.z() * normal.z() * 0.8f
				+ normal.y() * normal.y() * (normal.y() > 0 ? 1f : 0.5f);
	}
}
