// Stand-in for Minecraft's RegistryAccess: the registries of a server (or client), by registry key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
	private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

	/**
	 * The game's RegistryAccess is an interface; this stub is a class built from given registries,
	 * and a repeated key keeps the last one.
	 */
	public RegistryAccess(Registry<?>... registries) {
		for (Registry<?> registry : registries) {
			this.registries.put(registry.key(), registry);
		}
	}

	@SuppressWarnings("unchecked")
	public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		Registry<?> registry = registries.get(key);
		if (registry == null) {
			throw new IllegalStateException("Missing registry: " + key);
		}
		return (Registry<E>) registry;
	}
}
