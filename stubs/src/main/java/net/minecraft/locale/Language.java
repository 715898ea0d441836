// Stand-in for Minecraft's Language: the translations of the language in use. The stand-in server has none.
package net.minecraft.locale;

import java.util.Map;

public class Language {
	private static final Language INSTANCE = new Language(Map.of());
	private final Map<String, String> entries;

	private Language(Map<String, String> entries) {
		this.entries = entries;
	}

	public static Language getInstance() {
		return INSTANCE;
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
}
