// Stand-in for NeoForge's DeferredHolder: a registry entry a mod declared, bound once its registry is filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
	private final ResourceKey<R> key;
	private T value;

	DeferredHolder(ResourceKey<R> key) {
		this.key = key;
	}

	public ResourceLocation getId() {
		return key.location();
	}

	@Override
	public T get() {
		if (value == null) {
			throw new NullPointerException("Trying to access unbound value: " + key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	R bind(R value) {
		this.value = (T) value;
		return value;
	}
}
