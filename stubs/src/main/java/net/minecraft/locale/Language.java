// Stand-in for Minecraft's Language: the translations of the language in use. The stand-in server has none; the
// client puts its own in place when it starts (see ClientLanguage).
package net.minecraft.locale;

import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public class Language {
	private static Language instance = new Language(Map.of());
	private final Map<String, String> entries;

	protected Language(Map<String, String> entries) {
		this.entries = entries;
	}

	public static Language getInstance() {
		return instance;
	}

	/** The language in use from now on, for the whole game (in single player the server shares it). */
	public static void inject(Language language) {
		instance = language;
	}

	public boolean has(String key) {
		return entries.containsKey(key);
	}

	public String getOrDefault(String key) {
		return getOrDefault(key, key);
	}

	public String getOrDefault(String key, String fallback) {
		return entries.getOrDefault(key, fallback);
	}

	/** The text's characters in the order they are drawn (left to right), each with its style. */
	public FormattedCharSequence getVisualOrder(FormattedText text) {
		return sink -> text.visit((style, piece) -> StringDecomposer.iterateFormatted(piece, style, sink)
				? Optional.empty() : Optional.of(Boolean.FALSE), Style.EMPTY).isEmpty();
	}
}
