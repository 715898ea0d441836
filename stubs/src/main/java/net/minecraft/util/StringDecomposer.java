// Stand-in for Minecraft's StringDecomposer: splits a string into styled characters, reading its section-sign codes.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
	private StringDecomposer() {}

	/**
	 * Each character with its style: a section sign and the code after it are not drawn but change the style (a
	 * reset goes back to the text's own style). False when the sink stopped.
	 */
	public static boolean iterateFormatted(String text, Style base, FormattedCharSink sink) {
		Style style = base;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\u00a7') {
				if (i + 1 >= text.length()) {
					break;
				}
				ChatFormatting format = ChatFormatting.getByCode(text.charAt(++i));
				if (format != null) {
					style = format == ChatFormatting.RESET ? base : style.applyLegacyFormat(format);
				}
				continue;
			}
			int codePoint = text.codePointAt(i);
			if (!sink.accept(i, style, codePoint)) {
				return false;
			}
			i += Character.charCount(codePoint) - 1;
		}
		return true;
	}
}
