// Stand-in for Minecraft's ClientLanguage: the client's language, read from each namespace's
// assets/<namespace>/lang/<code>.json on the class path, over the few entries of the game's own that the stand-in shows.
// The language is English (en_us), or the one the system property standin.lang names (fr_fr...), over English as in
// the game.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class ClientLanguage extends Language {
	/** The game's numerals of enchantment levels 1 to 10 (its en_us names them enchantment.level.N). */
	private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

	private ClientLanguage(Map<String, String> entries) {
		super(entries);
	}

	/**
	 * A namespace's file overrides what an earlier one set; a namespace with no file adds nothing. language.code
	 * comes from the game's own file.
	 */
	public static ClientLanguage loadFrom(ResourceProvider resources, List<String> namespaces) {
		String code = System.getProperty("standin.lang", "en_us");
		Map<String, String> entries = new HashMap<>();
		for (int i = 0; i < LEVELS.length; i++) {
			entries.put("enchantment.level." + (i + 1), LEVELS[i]);
		}
		entries.put("language.code", code);
		for (String namespace : namespaces) {
			for (String language : code.equals("en_us") ? List.of(code) : List.of("en_us", code)) {
				read(resources, ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + language + ".json"), entries);
			}
		}
		return new ClientLanguage(entries);
	}

	private static void read(ResourceProvider resources, ResourceLocation file, Map<String, String> entries) {
		if (resources.getResource(file).isEmpty()) {
			return;
		}
		try (Reader reader = resources.openAsReader(file)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				entries.put(e.getKey(), e.getValue().getAsString());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
