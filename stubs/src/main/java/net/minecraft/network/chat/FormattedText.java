// Stand-in for Minecraft's FormattedText: a text made of pieces, each with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
	String getString();

	/** Hands each piece, with its style inside the given one, to the consumer until it returns a value. */
	<T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

	@FunctionalInterface
	interface StyledContentConsumer<T> {
		Optional<T> accept(Style style, String text);
	}
}
