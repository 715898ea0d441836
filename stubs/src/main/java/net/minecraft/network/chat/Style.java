// Stand-in for Minecraft's Style: colour, bold, italic and font of a chat text, and what clicking and pointing at it do.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(TextColor color, boolean bold, boolean italic, @Nullable ResourceLocation font, ClickEvent clickEvent,
		HoverEvent hoverEvent) {
	public static final Style EMPTY = new Style(null, false, false);
	/** The font a style with none is drawn in. */
	public static final ResourceLocation DEFAULT_FONT = ResourceLocation.fromNamespaceAndPath("minecraft", "default");

	public Style(TextColor color, boolean bold, boolean italic) {
		this(color, bold, italic, null, null, null);
	}

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public Style withColor(ChatFormatting format) {
		return withColor(TextColor.fromRgb(format.getColor()));
	}

	public Style withBold(boolean bold) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public Style withItalic(boolean italic) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public Style withFont(ResourceLocation font) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public Style withClickEvent(ClickEvent clickEvent) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public Style withHoverEvent(HoverEvent hoverEvent) {
		return new Style(color, bold, italic, font, clickEvent, hoverEvent);
	}

	public TextColor getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public ResourceLocation getFont() {
		return font != null ? font : DEFAULT_FONT;
	}

	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case RESET -> EMPTY;
			case OBFUSCATED, STRIKETHROUGH, UNDERLINE -> this;
			default -> withColor(TextColor.fromRgb(format.getColor()));
		};
	}

	/** A section-sign code met in a text: a colour also ends bold and italic, as in the game. */
	public Style applyLegacyFormat(ChatFormatting format) {
		return format.isColor()
				? new Style(TextColor.fromRgb(format.getColor()), false, false, font, clickEvent, hoverEvent)
				: applyFormat(format);
	}

	/** This style inside a text of the parent's style: what this one leaves unset comes from the parent. */
	public Style applyTo(Style parent) {
		return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
				font != null ? font : parent.font, clickEvent != null ? clickEvent : parent.clickEvent,
				hoverEvent != null ? hoverEvent : parent.hoverEvent);
	}
}
