// Stand-in for Minecraft's chat Component: text shown to a player.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
	@Override
	String getString();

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

	/** The translation with its %s (or %1$s...) filled in by the arguments, shown as text. */
	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(() -> format(Language.getInstance().getOrDefault(key), args));
	}

	private static String format(String pattern, Object[] args) {
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			int end = pattern.indexOf('s', i);
			if (c != '%' || i + 1 >= pattern.length()) {
				out.append(c);
			} else if (pattern.charAt(i + 1) == '%') {
				out.append('%');
				i++;
			} else if (end > i && pattern.substring(i + 1, end).matches("(\\d+\\$)?")) {
				int index = end == i + 1 ? next++ : Integer.parseInt(pattern.substring(i + 1, end - 1)) - 1;
				Object arg = index < args.length ? args[index] : "";
				out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
				i = end;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	static MutableComponent translatableWithFallback(String key, String fallback) {
		return new MutableComponent(() -> Language.getInstance().getOrDefault(key, fallback));
	}
}
