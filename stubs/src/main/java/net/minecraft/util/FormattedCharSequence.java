// Stand-in for Minecraft's FormattedCharSequence: a text as the characters to draw, each with its style.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
	/** Hands each character to the sink; false when the sink stopped it. */
	boolean accept(FormattedCharSink sink);

	static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
		return sink -> first.accept(sink) && second.accept(sink);
	}
}
