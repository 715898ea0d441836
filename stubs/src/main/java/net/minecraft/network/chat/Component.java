// Stand-in for Minecraft's chat Component: text shown to a player.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
	@Override
	String getString();

	Style getStyle();

	/** A changeable copy: the same text, style and siblings. */
	MutableComponent copy();

	/** The characters to draw, each with its style (section-sign codes read). */
	default FormattedCharSequence getVisualOrderText() {
		return Language.getInstance().getVisualOrder(this);
	}

	static MutableComponent empty() {
		return new MutableComponent("");
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}

	/** Shown as the key's translation in the language in use, or as the key itself. */
	static MutableComponent translatable(String key) {
		return new MutableComponent(() -> Language.getInstance().getOrDefault(key));
	}

	static MutableComponent translatableWithFallback(String key, String fallback) {
		return new MutableComponent(() -> Language.getInstance().getOrDefault(key, fallback));
	}
}
