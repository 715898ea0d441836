// Stand-in for Minecraft's Style: colour, bold and italic of a chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean bold, boolean italic) {
	public static final Style EMPTY = new Style(null, false, false);

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic);
	}

	public Style withBold(boolean bold) {
		return new Style(color, bold, italic);
	}

	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> new Style(color, bold, true);
			case RESET -> EMPTY;
			default -> withColor(TextColor.fromRgb(format.getColor()));
		};
	}
}
