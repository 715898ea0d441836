// Stand-in for Minecraft's Style: colour, bold and italic of a chat text, and what clicking and pointing at it do.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean bold, boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
	public static final Style EMPTY = new Style(null, false, false, null, null);

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, clickEvent, hoverEvent);
	}

	public Style withColor(ChatFormatting format) {
		return withColor(TextColor.fromRgb(format.getColor()));
	}

	public Style withBold(boolean bold) {
		return new Style(color, bold, italic, clickEvent, hoverEvent);
	}

	public Style withClickEvent(ClickEvent clickEvent) {
		return new Style(color, bold, italic, clickEvent, hoverEvent);
	}

	public Style withHoverEvent(HoverEvent hoverEvent) {
		return new Style(color, bold, italic, clickEvent, hoverEvent);
	}

	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> new Style(color, bold, true, clickEvent, hoverEvent);
			case RESET -> EMPTY;
			default -> withColor(TextColor.fromRgb(format.getColor()));
		};
	}
}
