// Stand-in for NeoForge's RenderTooltipEvent: fired while a stack's tooltip is drawn. GatherComponents when its
// lines and images are gathered (handlers may change them), Pre before it is placed (cancelling draws nothing;
// the mouse position it is placed from may be moved), Color once placed, for its background and border colours.
package net.neoforged.neoforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
	protected final ItemStack itemStack;
	protected int x;
	protected int y;
	protected final Font font;
	protected final List<ClientTooltipComponent> components;

	protected RenderTooltipEvent(ItemStack itemStack, int x, int y, Font font,
			List<ClientTooltipComponent> components) {
		this.itemStack = itemStack;
		this.x = x;
		this.y = y;
		this.font = font;
		this.components = components;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	/**
	 * This stub hands back the very list the event was given, so handlers can change it; NeoForge
	 * wraps that list so it cannot be modified.
	 */
	public List<ClientTooltipComponent> getComponents() {
		return components;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Font getFont() {
		return font;
	}

	public static class GatherComponents extends Event implements ICancellableEvent {
		private final ItemStack itemStack;
		private final int screenWidth;
		private final int screenHeight;
		private final List<Either<FormattedText, TooltipComponent>> tooltipElements;
		private int maxWidth;

		public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight,
				List<Either<FormattedText, TooltipComponent>> tooltipElements, int maxWidth) {
			this.itemStack = itemStack;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.tooltipElements = tooltipElements;
			this.maxWidth = maxWidth;
		}

		public ItemStack getItemStack() {
			return itemStack;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}

		public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
			return tooltipElements;
		}

		/** The width text lines are wrapped to; -1 for none. */
		public int getMaxWidth() {
			return maxWidth;
		}

		public void setMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
		}
	}

	public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
		public Pre(ItemStack itemStack, int x, int y, Font font, List<ClientTooltipComponent> components) {
			super(itemStack, x, y, font, components);
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	public static class Color extends RenderTooltipEvent {
		private int backgroundStart;
		private int backgroundEnd;
		private int borderStart;
		private int borderEnd;

		public Color(ItemStack itemStack, int x, int y, Font font, int background, int borderStart,
				int borderEnd, List<ClientTooltipComponent> components) {
			super(itemStack, x, y, font, components);
			this.backgroundStart = background;
			this.backgroundEnd = background;
			this.borderStart = borderStart;
			this.borderEnd = borderEnd;
		}

		public int getBackgroundStart() {
			return backgroundStart;
		}

		public int getBackgroundEnd() {
			return backgroundEnd;
		}

		public int getBorderStart() {
			return borderStart;
		}

		public int getBorderEnd() {
			return borderEnd;
		}

		public void setBackgroundStart(int backgroundStart) {
			this.backgroundStart = backgroundStart;
		}

		public void setBackgroundEnd(int backgroundEnd) {
			this.backgroundEnd = backgroundEnd;
		}

		public void setBorderStart(int borderStart) {
			this.borderStart = borderStart;
		}

		public void setBorderEnd(int borderEnd) {
			this.borderEnd = borderEnd;
		}
	}
}
