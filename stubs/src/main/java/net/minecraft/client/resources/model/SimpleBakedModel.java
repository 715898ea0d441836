// Stand-in for Minecraft's SimpleBakedModel: a block's model as quads. The stand-in has no model files (and its
// textures are blank), so a block's model is the unit cube, one quad a face, or for a flower two crossed planes seen
// from both sides; each face spans the whole of the block's one sprite.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class SimpleBakedModel implements BakedModel {
	/** The corners of each face of the unit cube, counter-clockwise seen from outside. */
	private static final Map<Direction, float[][]> FACES = new EnumMap<>(Direction.class);

	static {
		FACES.put(Direction.DOWN, new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}});
		FACES.put(Direction.UP, new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}});
		FACES.put(Direction.NORTH, new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}});
		FACES.put(Direction.SOUTH, new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}});
		FACES.put(Direction.WEST, new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}});
		FACES.put(Direction.EAST, new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}});
	}

	private final Map<Direction, List<BakedQuad>> culledFaces = new EnumMap<>(Direction.class);
	private final List<BakedQuad> unculledFaces = new ArrayList<>();
	private final RenderType renderType;
	private final TextureAtlasSprite sprite;

	private SimpleBakedModel(RenderType renderType, TextureAtlasSprite sprite) {
		this.renderType = renderType;
		this.sprite = sprite;
	}

	/** The whole cube. */
	public static SimpleBakedModel cube(RenderType renderType, TextureAtlasSprite sprite) {
		SimpleBakedModel model = new SimpleBakedModel(renderType, sprite);
		FACES.forEach((side, corners) -> model.culledFaces.put(side, List.of(model.quad(corners, side))));
		return model;
	}

	/** Two planes crossing on the block's diagonals, each drawn from both sides. */
	public static SimpleBakedModel cross(RenderType renderType, TextureAtlasSprite sprite) {
		SimpleBakedModel model = new SimpleBakedModel(renderType, sprite);
		float[][][] planes = {
			{{0, 1, 0}, {0, 0, 0}, {1, 0, 1}, {1, 1, 1}},
			{{0, 1, 1}, {0, 0, 1}, {1, 0, 0}, {1, 1, 0}}
		};
		for (float[][] plane : planes) {
			model.unculledFaces.add(model.quad(plane, null));
			model.unculledFaces.add(model.quad(new float[][] {plane[3], plane[2], plane[1], plane[0]}, null));
		}
		return model;
	}

	/** A model with no quads (air, or a liquid, which the fluid renderer draws); the sprite is its particle's. */
	public static SimpleBakedModel empty(RenderType renderType, TextureAtlasSprite sprite) {
		return new SimpleBakedModel(renderType, sprite);
	}

	/** The type the block is drawn with. */
	public RenderType renderType() {
		return renderType;
	}

	@Override
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
			ModelData data, @Nullable RenderType renderType) {
		return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
	}

	@Override
	public TextureAtlasSprite getParticleIcon() {
		return sprite;
	}

	/**
	 * The game's vertex data for four corners: white, the sprite's corners (u0,v0) (u0,v1) (u1,v1) (u1,v0), the face's
	 * normal.
	 */
	private BakedQuad quad(float[][] corners, @Nullable Direction side) {
		float[] e1 = new float[3];
		float[] e2 = new float[3];
		for (int i = 0; i < 3; i++) {
			e1[i] = corners[1][i] - corners[0][i];
			e2[i] = corners[2][i] - corners[1][i];
		}
		float nx = e1[1] * e2[2] - e1[2] * e2[1];
		float ny = e1[2] * e2[0] - e1[0] * e2[2];
		float nz = e1[0] * e2[1] - e1[1] * e2[0];
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		int normal = (Math.round(nx / length * 127) & 0xFF) | (Math.round(ny / length * 127) & 0xFF) << 8
				| (Math.round(nz / length * 127) & 0xFF) << 16;
		float[][] uv = {{sprite.getU0(), sprite.getV0()}, {sprite.getU0(), sprite.getV1()},
			{sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}};
		int[] data = new int[32];
		for (int k = 0; k < 4; k++) {
			data[k * 8] = Float.floatToRawIntBits(corners[k][0]);
			data[k * 8 + 1] = Float.floatToRawIntBits(corners[k][1]);
			data[k * 8 + 2] = Float.floatToRawIntBits(corners[k][2]);
			data[k * 8 + 3] = -1;
			data[k * 8 + 4] = Float.floatToRawIntBits(uv[k][0]);
			data[k * 8 + 5] = Float.floatToRawIntBits(uv[k][1]);
			data[k * 8 + 7] = normal;
		}
		return new BakedQuad(data, side, sprite);
	}
}
