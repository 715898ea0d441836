// Stand-in for Minecraft's Holder: a registry entry's value, with its key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	/** The holder of an entry registered under a key: one per entry of a registry. */
	record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(key);
		}
	}

	/** A holder of a value outside any registry. */
	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}
}
