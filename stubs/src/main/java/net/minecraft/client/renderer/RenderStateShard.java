// Stand-in for Minecraft's RenderStateShard: one piece of the GL state a RenderType sets before it draws (shader,
// textures, blending, culling, depth test, write mask). The stand-in renderer has no OpenGL: a shard is its name and
// what it holds; the shader shard is asked for its shader when a batch is drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RenderStateShard {
	protected final String name;

	protected RenderStateShard(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static final RenderStateShard NO_TEXTURE = new RenderStateShard("no_texture");
	public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
	public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
	public static final RenderStateShard LEQUAL_DEPTH_TEST = new RenderStateShard("depth_test[<=]");
	public static final RenderStateShard COLOR_WRITE = new RenderStateShard("write_mask_state[writeColor=true, writeDepth=false]");
	public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
			new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentShader);
	public static final RenderStateShard CULL = new RenderStateShard("cull");
	public static final RenderStateShard LIGHTMAP = new RenderStateShard("lightmap");
	public static final RenderStateShard OVERLAY = new RenderStateShard("overlay");
	public static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("depth_test[always]");
	public static final RenderStateShard PARTICLES_TARGET = new RenderStateShard("particles_target");
	/** Additive blending, as lightning bolts draw. */
	public static final RenderStateShard LIGHTNING_TRANSPARENCY = new RenderStateShard("lightning_transparency");
	/** Drawn into the main framebuffer. */
	public static final RenderStateShard MAIN_TARGET = new RenderStateShard("main_target");
	public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER =
			new ShaderStateShard(GameRenderer::getRendertypeLightningShader);
	public static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard(GameRenderer::getRendertypeSolidShader);
	public static final ShaderStateShard RENDERTYPE_CUTOUT_SHADER =
			new ShaderStateShard(GameRenderer::getRendertypeCutoutShader);
	/** The blocks' texture atlas. */
	public static final RenderStateShard BLOCK_SHEET = new RenderStateShard("texture[minecraft:textures/atlas/blocks.png]");

	/** The shader, looked up each time the type draws (a mod's shader exists only once it has loaded). */
	public static class ShaderStateShard extends RenderStateShard {
		private final Supplier<ShaderInstance> shader;

		public ShaderStateShard(Supplier<ShaderInstance> shader) {
			super("shader");
			this.shader = shader;
		}

		public ShaderInstance shader() {
			return shader.get();
		}
	}

	/** One texture, bound to the shader's first sampler. */
	public static class TextureStateShard extends RenderStateShard {
		public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
			super("texture[" + texture + "]");
		}
	}

	/** Textures bound to the shader's samplers in order (Sampler0, Sampler1...). */
	public static class MultiTextureStateShard extends RenderStateShard {
		MultiTextureStateShard(List<ResourceLocation> textures) {
			super("multi_texture" + textures);
		}

		public static final class Builder {
			private final List<ResourceLocation> textures = new ArrayList<>();

			public Builder add(ResourceLocation texture, boolean blur, boolean mipmap) {
				textures.add(texture);
				return this;
			}

			public MultiTextureStateShard build() {
				return new MultiTextureStateShard(List.copyOf(textures));
			}
		}
	}
}
