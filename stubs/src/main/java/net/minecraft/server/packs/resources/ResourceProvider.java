// Stand-in for Minecraft's ResourceProvider: finds a resource pack file by its id (namespace, path under assets/).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
	Optional<Resource> getResource(ResourceLocation location);

	default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
		return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
	}

	default BufferedReader openAsReader(ResourceLocation location) throws IOException {
		return new BufferedReader(new InputStreamReader(getResourceOrThrow(location).open(), StandardCharsets.UTF_8));
	}

	/** The client's resources: the files assets/<namespace>/<path> on the class path, where the mod's jar has them. */
	static ResourceProvider fromClassPath(ClassLoader loader) {
		return location -> {
			URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
			return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
		};
	}
}
