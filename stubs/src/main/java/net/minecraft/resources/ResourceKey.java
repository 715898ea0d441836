// Stand-in for Minecraft's ResourceKey: an id within a given registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * Compared by value here; the game interns keys, so equal keys are the same object.
 */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
	private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
		return new ResourceKey<>(registryKey.location(), location);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
		return new ResourceKey<>(ROOT, location);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + location + "]";
	}
}
