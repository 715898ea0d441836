/*
 * Provides two render types for void effects, each created on first request and cached in a static
 * field, with no locking around that first build. Each one binds its shader through a supplier
 * over ModShaders, so the shader is read when the type is drawn, not when this class loads.
 * voidPixel draws translucent colored quads with no texture and writes colour only, leaving depth
 * untouched. voidPortal draws position-only quads sampling the sky and star textures, with default
 * opaque blending and the default depth writes.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

// Render types for the void effects: a translucent pixel layer (POSITION_TEX_COLOR) and a
// two-texture portal layer (POSITION).
public final class ModRenderTypes {
    private ModRenderTypes() {}

    // Sky and star textures bound for the portal pass.
    public static final ResourceLocation VOID_SKY = ResourceLocation.fromNamespaceAndPath(
            "deep_lucky_block", "textures/effect/void_sky.png");
    /**
     * Added second to the portal's multi-texture state, so it binds to the sampler slot after
     * VOID_SKY.
     */
    public static final ResourceLocation VOID_STARS = ResourceLocation.fromNamespaceAndPath(
            "deep_lucky_block", "textures/effect/void_stars.png");

    /**
     * The method reference is resolved at draw time, so this shard can exist before
     * RegisterShadersEvent has filled the shader field.
     */
    private static final RenderStateShard.ShaderStateShard VOID_PORTAL_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::voidPortal);
    private static RenderType voidPortalType;

    private static final RenderStateShard.ShaderStateShard VOID_PIXEL_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::voidPixel);
    private static RenderType voidPixelType;

    // Translucent, untextured and unculled; writes colour only, the shader draws the pattern.
    public static RenderType voidPixel() {
        if (voidPixelType == null) {
            // Arguments after the mode are buffer size (0x200000 bytes), affectsCrumbling false
            // and sortOnUpload true; sorting orders the translucent quads back to front, and
            // COLOR_WRITE keeps them from hiding each other in depth while LEQUAL still lets solid
            // geometry occlude them.
            voidPixelType = RenderType.create(
                    "dlb_void_pixel",
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS,
                    0x200000, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(VOID_PIXEL_SHADER)
                            .setTextureState(RenderStateShard.NO_TEXTURE)
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false));
        }
        return voidPixelType;
    }

    // Lazily built on first use.
    public static RenderType voidPortal() {
        if (voidPortalType == null) {
            // A 16384-byte buffer with no sorting; blur and mipmap are off for both textures,
            // added in sampler order, sky then stars.
            voidPortalType = RenderType.create(
                    "dlb_void_portal",
                    DefaultVertexFormat.POSITION,
                    VertexFormat.Mode.QUADS,
                    16384, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(VOID_PORTAL_SHADER)
                            .setTextureState(new RenderStateShard.MultiTextureStateShard.Builder()
                                    .add(VOID_SKY, false, false)
                                    .add(VOID_STARS, false, false)
                                    .build())
                            .setCullState(RenderStateShard.NO_CULL)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .createCompositeState(false));
        }
        return voidPortalType;
    }
}
