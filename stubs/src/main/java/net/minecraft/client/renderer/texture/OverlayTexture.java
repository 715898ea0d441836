// Stand-in for Minecraft's OverlayTexture: the red-flash and white-flash overlay of entities, as packed coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	/** The overlay's plain texel (u 0, v 10): no flash. */
	public static final int NO_OVERLAY = 10 << 16;

	private OverlayTexture() {}
}
