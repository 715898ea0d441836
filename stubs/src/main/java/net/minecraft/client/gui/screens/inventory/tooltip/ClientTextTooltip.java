// Stand-in for Minecraft's ClientTextTooltip: a text line of a tooltip, drawn in white with a shadow.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class ClientTextTooltip implements ClientTooltipComponent {
	private final FormattedCharSequence text;

	public ClientTextTooltip(FormattedCharSequence text) {
		this.text = text;
	}

	@Override
	public int getWidth(Font font) {
		return font.width(text);
	}

	@Override
	public int getHeight() {
		return 10;
	}

	@Override
	public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
		font.drawInBatch(text, x, y, -1, true, matrix, bufferSource);
	}
}
