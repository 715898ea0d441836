// Stand-in for Minecraft's Language: the translations of the language in use (what the player's client shows), read
// from every assets/<namespace>/lang/<code>.json on the class path. The language is en_us, or the one the system
// property standin.lang names (fr_fr...).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Language {
	private static final Language INSTANCE = loadFromClassPath(System.getProperty("standin.lang", "en_us"));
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

	/** language.code comes from the game's own language file, which the stand-in does not have. */
	private static Language loadFromClassPath(String code) {
		Map<String, String> entries = new HashMap<>();
		entries.put("language.code", code);
		try {
			for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
				URI uri = url.toURI();
				if (uri.getScheme().equals("jar")) {
					try {
						FileSystems.newFileSystem(uri, Map.of());
					} catch (FileSystemAlreadyExistsException alreadyOpen) {
						// the jar is already open
					}
				}
				Path assets = Path.of(uri);
				List<Path> files;
				try (Stream<Path> walk = Files.walk(assets, 3)) {
					files = walk.map(assets::relativize).filter(p -> p.getNameCount() == 3
							&& p.getName(1).toString().equals("lang") && p.getName(2).toString().equals(code + ".json"))
							.sorted().toList();
				}
				for (Path file : files) {
					try (Reader in = Files.newBufferedReader(assets.resolve(file.toString()))) {
						for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
							entries.put(e.getKey(), e.getValue().getAsString());
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Couldn't read the language files", e);
		}
		return new Language(entries);
	}
}
