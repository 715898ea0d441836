// Stand-in for Minecraft's RenderBuffers: the client's vertex buffers (see MultiBufferSource, a recording stand-in).
package net.minecraft.client.renderer;

public class RenderBuffers {
	private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

	public MultiBufferSource.BufferSource bufferSource() {
		return bufferSource;
	}
}
