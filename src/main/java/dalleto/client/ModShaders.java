/*
 * Loads both void shaders when RegisterShadersEvent fires and keeps each loaded instance in a
 * static field that ModRenderTypes reads through the accessors. Before the event has delivered a
 * shader, its accessor returns null.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * RegisterShadersEvent is posted on the mod event bus, so the subscriber must target Bus.MOD.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModShaders {
    private ModShaders() {}

    public static final ResourceLocation VOID_PORTAL_ID =
            ResourceLocation.fromNamespaceAndPath("deep_lucky_block", "void_portal");
    private static ShaderInstance voidPortal;

    public static final ResourceLocation VOID_PIXEL_ID =
            ResourceLocation.fromNamespaceAndPath("deep_lucky_block", "void_pixel");
    private static ShaderInstance voidPixel;

    // A shader that fails to load throws IOException out of this handler.
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // Each vertex format must match the one used by the render type that draws with it; the
        // callback replaces the field whenever shaders are reloaded.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), VOID_PORTAL_ID, DefaultVertexFormat.POSITION),
                shader -> voidPortal = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), VOID_PIXEL_ID, DefaultVertexFormat.POSITION_TEX_COLOR),
                shader -> voidPixel = shader);
    }

    // Read the field at render time — the Supplier captures the variable, not a null snapshot.
    public static ShaderInstance voidPortal() {
        return voidPortal;
    }

    /**
     * Same contract as voidPortal: null until the event has supplied the pixel shader.
     */
    public static ShaderInstance voidPixel() {
        return voidPixel;
    }
}
