// Stand-in for Minecraft's FormattedCharSink: receives a text's characters one by one, each with its style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
	/** False stops the text. */
	boolean accept(int position, Style style, int codePoint);
}
