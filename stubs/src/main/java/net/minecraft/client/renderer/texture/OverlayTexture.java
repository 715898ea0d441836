// Stand-in for Minecraft's OverlayTexture: the hurt-flash overlay, whose coordinates a vertex carries packed in an int.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
	/** No flash: u 0, v 10, packed as u | v << 16. */
	public static final int NO_OVERLAY = 10 << 16;
}
