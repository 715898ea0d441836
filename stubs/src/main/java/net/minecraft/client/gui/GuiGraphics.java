// Stand-in for Minecraft's GuiGraphics: draws a screen's rectangles, texts and tooltips through its PoseStack. It is
// a recording stand-in: what it draws is recorded, in screen coordinates (GUI-scaled pixels), in the buffer source's
// `gui` list (see Fill and Text), which the renderer empties when a frame starts.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
	/** Something drawn on the screen. */
	public sealed interface Drawn permits Fill, Text {}

	/** A rectangle filled (x0 <= x1, y0 <= y1), its ARGB colour going from the top one to the bottom one. */
	public record Fill(float x0, float y0, float x1, float y1, int colorTop, int colorBottom) implements Drawn {}

	/**
	 * A text drawn: where it starts, its scale, the characters shown (a glyph its font lacks shows as U+FFFD), the
	 * ARGB colour and the font of its first glyph, and whether it has a drop shadow.
	 */
	public record Text(float x, float y, float scale, String text, int color, ResourceLocation font, boolean shadow)
			implements Drawn {}

	private static final int TOOLTIP_BACKGROUND = 0xF0100010;
	private static final int TOOLTIP_BORDER_START = 0x505000FF;
	private static final int TOOLTIP_BORDER_END = 0x5028007F;

	private final Minecraft minecraft;
	private final MultiBufferSource.BufferSource bufferSource;
	private final PoseStack pose = new PoseStack();

	public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
		this.minecraft = minecraft;
		this.bufferSource = bufferSource;
	}

	public PoseStack pose() {
		return pose;
	}

	public int guiWidth() {
		return minecraft.getWindow().getGuiScaledWidth();
	}

	public int guiHeight() {
		return minecraft.getWindow().getGuiScaledHeight();
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		fillGradient(x0, y0, x1, y1, color, color);
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
		Matrix4f m = pose.last().pose();
		Vector3f a = m.transformPosition(new Vector3f(x0, y0, 0));
		Vector3f b = m.transformPosition(new Vector3f(x1, y1, 0));
		bufferSource.gui.add(new Fill(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y),
				colorFrom, colorTo));
	}

	public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, Language.getInstance().getVisualOrder(Component.literal(text)), x, y, color, dropShadow);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.getVisualOrderText(), x, y, color, dropShadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
		return font.drawInBatch(text, x, y, color, dropShadow, pose.last().pose(), bufferSource);
	}

	/** The stack's tooltip at the mouse. */
	public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
		renderTooltip(font, Screen.getTooltipFromItem(minecraft, stack), Optional.empty(), stack, mouseX, mouseY);
	}

	/**
	 * NeoForge's gathering: the lines (and the image, after the first line) become tooltip elements and
	 * RenderTooltipEvent.GatherComponents is fired with them; then each text element becomes a line (wrapped when
	 * the event set a width) and each other one the part its factory makes, and the tooltip is drawn.
	 */
	public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
			int mouseX, int mouseY) {
		List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
		lines.forEach(line -> elements.add(Either.left(line)));
		image.ifPresent(i -> elements.add(Math.min(1, elements.size()), Either.right(i)));
		RenderTooltipEvent.GatherComponents event = NeoForge.EVENT_BUS.post(
				new RenderTooltipEvent.GatherComponents(stack, guiWidth(), guiHeight(), elements, -1));
		if (event.isCanceled()) {
			return;
		}
		List<ClientTooltipComponent> components = new ArrayList<>();
		for (Either<FormattedText, TooltipComponent> element : event.getTooltipElements()) {
			element.left().ifPresent(text -> {
				if (event.getMaxWidth() > 0) {
					font.split(text, event.getMaxWidth()).forEach(l -> components.add(ClientTooltipComponent.create(l)));
				} else {
					components.add(ClientTooltipComponent.create(Language.getInstance().getVisualOrder(text)));
				}
			});
			element.right().ifPresent(c -> components.add(ClientTooltipComponent.create(c)));
		}
		renderTooltipInternal(font, components, mouseX, mouseY, stack);
	}

	/**
	 * Fires RenderTooltipEvent.Pre (cancelling draws nothing), places the tooltip 12 px right of and 12 px above
	 * the mouse (left of it when it would leave the right edge, higher when it would leave the bottom), fires
	 * RenderTooltipEvent.Color, draws the background and border in its colours, then each part's text and each
	 * part's image, top to bottom, with 2 px more under the first part when there are several.
	 */
	private void renderTooltipInternal(Font font, List<ClientTooltipComponent> components, int mouseX, int mouseY,
			ItemStack stack) {
		if (components.isEmpty()) {
			return;
		}
		RenderTooltipEvent.Pre pre = NeoForge.EVENT_BUS.post(
				new RenderTooltipEvent.Pre(stack, mouseX, mouseY, font, components));
		if (pre.isCanceled()) {
			return;
		}
		int width = 0;
		int height = components.size() == 1 ? -2 : 0;
		for (ClientTooltipComponent c : components) {
			width = Math.max(width, c.getWidth(font));
			height += c.getHeight();
		}
		int x = pre.getX() + 12;
		int y = pre.getY() - 12;
		if (x + width > guiWidth()) {
			x = Math.max(pre.getX() - 24 - width, 4);
		}
		if (y + height + 3 > guiHeight()) {
			y = guiHeight() - height - 3;
		}
		RenderTooltipEvent.Color color = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Color(stack, x, y,
				font, TOOLTIP_BACKGROUND, TOOLTIP_BORDER_START, TOOLTIP_BORDER_END, components));
		fillGradient(x - 3, y - 3, x + width + 3, y + height + 3, color.getBackgroundStart(), color.getBackgroundEnd());
		fillGradient(x - 3, y - 2, x - 2, y + height + 2, color.getBorderStart(), color.getBorderEnd());
		fillGradient(x + width + 2, y - 2, x + width + 3, y + height + 2, color.getBorderStart(), color.getBorderEnd());
		fill(x - 3, y - 3, x + width + 3, y - 2, color.getBorderStart());
		fill(x - 3, y + height + 2, x + width + 3, y + height + 3, color.getBorderEnd());
		int top = y;
		for (int i = 0; i < components.size(); i++) {
			components.get(i).renderText(font, x, top, pose.last().pose(), bufferSource);
			top += components.get(i).getHeight() + (i == 0 ? 2 : 0);
		}
		top = y;
		for (int i = 0; i < components.size(); i++) {
			components.get(i).renderImage(font, x, top, this);
			top += components.get(i).getHeight() + (i == 0 ? 2 : 0);
		}
	}
}
