// Stand-in for Minecraft's BlockRenderDispatcher: draws blocks by their models (see SimpleBakedModel: cubes and
// crossed planes, with blank textures). A block is drawn as the game draws it: each quad's corners through the pose,
// white darkened by the side it faces, the light given, the normal turned with the pose.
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
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BlockRenderDispatcher {
	private final Map<BlockState, SimpleBakedModel> models = new HashMap<>();
	private final RandomSource random = RandomSource.create();

	/** Air has no quads, flowers are crossed planes drawn cut out, the other blocks solid cubes. */
	public BakedModel getBlockModel(BlockState state) {
		return models.computeIfAbsent(state, s -> s.isAir() ? SimpleBakedModel.empty(RenderType.solid())
				: s.getBlock() instanceof FlowerBlock ? SimpleBakedModel.cross(RenderType.cutout())
				: SimpleBakedModel.cube(RenderType.solid()));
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
