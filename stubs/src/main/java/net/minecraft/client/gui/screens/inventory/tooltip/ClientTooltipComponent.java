// Stand-in for Minecraft's ClientTooltipComponent: one part of a drawn tooltip (a text line, or an image such as a
// mod's card), with its size; the tooltip draws every part's text, then every part's image.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
	static ClientTooltipComponent create(FormattedCharSequence text) {
		return new ClientTextTooltip(text);
	}

	/** The part registered for the component's class (see ClientTooltipComponentManager); fails for an unknown one. */
	static ClientTooltipComponent create(TooltipComponent component) {
		ClientTooltipComponent made = ClientTooltipComponentManager.createClientTooltipComponent(component);
		if (made == null) {
			throw new IllegalArgumentException("Unknown TooltipComponent");
		}
		return made;
	}

	int getHeight();

	int getWidth(Font font);

	default void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {}

	default void renderImage(Font font, int x, int y, GuiGraphics graphics) {}
}
