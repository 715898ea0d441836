// Stand-in for Minecraft's RenderType: a named way of drawing (vertex format, shape, the state shards it sets).
// The stand-in renderer records the vertices drawn with each RenderType under its name (see MultiBufferSource).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderStateShard.ShaderStateShard;

/**
 * Holds only a type's name, vertex format and shards, while the game's RenderType also keeps the
 * drawing mode, buffer size, crumbling and sort flags that create here drops.
 */
public class RenderType extends RenderStateShard {
	private final VertexFormat format;
	private final CompositeState state;

	private RenderType(String name, VertexFormat format, CompositeState state) {
		super(name);
		this.format = format;
		this.state = state;
	}

	public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
			boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
		return new RenderType(name, format, state);
	}

	private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304,
			true, false, CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).setTextureState(BLOCK_SHEET)
					.createCompositeState(true));
	private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
			true, false, CompositeState.builder().setShaderState(RENDERTYPE_CUTOUT_SHADER).setTextureState(BLOCK_SHEET)
					.createCompositeState(true));

	/** Opaque blocks. */
	public static RenderType solid() {
		return SOLID;
	}

	/** Blocks with see-through texels (flowers). */
	public static RenderType cutout() {
		return CUTOUT;
	}

	public VertexFormat format() {
		return format;
	}

	/** The shader the type draws with right now; null when it has none (or its shader has not loaded). */
	public ShaderInstance shader() {
		return state.shaderState == null ? null : state.shaderState.shader();
	}

	@Override
	public String toString() {
		return "RenderType[" + name + ":" + state.states + "]";
	}

	/** The state shards of a type. */
	public static final class CompositeState {
		private final ShaderStateShard shaderState;
		private final List<RenderStateShard> states;

		private CompositeState(ShaderStateShard shaderState, List<RenderStateShard> states) {
			this.shaderState = shaderState;
			this.states = states;
		}

		public static CompositeStateBuilder builder() {
			return new CompositeStateBuilder();
		}

		public static final class CompositeStateBuilder {
			private ShaderStateShard shaderState;
			private final List<RenderStateShard> states = new ArrayList<>();

			public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
				shaderState = shader;
				return add(shader);
			}

			public CompositeStateBuilder setTextureState(RenderStateShard texture) {
				return add(texture);
			}

			public CompositeStateBuilder setTransparencyState(RenderStateShard transparency) {
				return add(transparency);
			}

			public CompositeStateBuilder setCullState(RenderStateShard cull) {
				return add(cull);
			}

			public CompositeStateBuilder setDepthTestState(RenderStateShard depthTest) {
				return add(depthTest);
			}

			public CompositeStateBuilder setWriteMaskState(RenderStateShard writeMask) {
				return add(writeMask);
			}

			public CompositeStateBuilder setLightmapState(RenderStateShard lightmap) {
				return add(lightmap);
			}

			public CompositeStateBuilder setOverlayState(RenderStateShard overlay) {
				return add(overlay);
			}

			public CompositeStateBuilder setOutputState(RenderStateShard output) {
				return add(output);
			}

			/**
			 * The outline flag is ignored, while the game's builder uses it to decide whether the
			 * type gets an outline type.
			 */
			public CompositeState createCompositeState(boolean outline) {
				return new CompositeState(shaderState, List.copyOf(states));
			}

			/**
			 * Each setter appends, so setting one kind twice keeps both shards, while the game's
			 * builder replaces the earlier one.
			 */
			private CompositeStateBuilder add(RenderStateShard shard) {
				states.add(shard);
				return this;
			}
		}
	}
}
