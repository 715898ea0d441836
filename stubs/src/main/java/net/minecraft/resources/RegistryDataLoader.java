// Stand-in for Minecraft's RegistryDataLoader: builds the data-driven registries when the server starts, from
// the game's own entries and the data packs' files data/<namespace>/<registry>/<path>.json on the class path.
package net.minecraft.resources;

import com.google.gson.JsonObject;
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
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Only the enchantment registry is built in this stub, read from every data folder on the class
 * path; the game gets its files from a resource manager over the selected data packs and fills
 * each of its data-driven registries from them.
 */
public final class RegistryDataLoader {
	private RegistryDataLoader() {}

	public static RegistryAccess load() {
		Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
		Enchantments.bootstrap(enchantments);
		loadJson(enchantments, Enchantment::fromJson);
		return new RegistryAccess(enchantments);
	}

	private static <T> void loadJson(Registry<T> registry, Function<JsonObject, T> decoder) {
		String folder = registry.key().location().getPath();
		try {
			for (URL url : Collections.list(RegistryDataLoader.class.getClassLoader().getResources("data"))) {
				URI uri = url.toURI();
				if (uri.getScheme().equals("jar")) {
					try {
						FileSystems.newFileSystem(uri, Map.of());
					} catch (FileSystemAlreadyExistsException alreadyOpen) {
						// the jar is already open
					}
				}
				Path data = Path.of(uri);
				List<Path> files;
				try (Stream<Path> walk = Files.walk(data)) {
					files = walk.filter(p -> p.toString().endsWith(".json")).map(data::relativize)
							.filter(p -> p.getNameCount() > 2 && p.getName(1).toString().equals(folder)).sorted().toList();
				}
				for (Path file : files) {
					String path = file.subpath(2, file.getNameCount()).toString().replace(file.getFileSystem().getSeparator(), "/");
					ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getName(0).toString(),
							path.substring(0, path.length() - ".json".length()));
					try (Reader in = Files.newBufferedReader(data.resolve(file.toString()))) {
						registry.register(ResourceKey.create(registry.key(), id),
								decoder.apply(JsonParser.parseReader(in).getAsJsonObject()));
					} catch (RuntimeException e) {
						throw new IllegalStateException("Couldn't parse data file " + id + ": " + e.getMessage(), e);
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Couldn't read the data packs", e);
		}
	}
}
