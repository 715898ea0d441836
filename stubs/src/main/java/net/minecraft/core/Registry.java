// Stand-in for Minecraft's Registry: the entries of one registry by id, each with its holder.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	/**
	 * Registration is allowed at any time here, while the game's registries throw once they are
	 * frozen.
	 */
	public Holder.Reference<T> register(ResourceKey<T> id, T value) {
		if (byId.containsKey(id.location())) {
			throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
		}
		Holder.Reference<T> holder = new Holder.Reference<>(id, value);
		byId.put(id.location(), holder);
		byValue.put(value, holder);
		return holder;
	}

	public T get(ResourceLocation id) {
		Holder.Reference<T> holder = byId.get(id);
		return holder == null ? null : holder.value();
	}

	public T get(ResourceKey<T> key) {
		return get(key.location());
	}

	public ResourceLocation getKey(T value) {
		Holder.Reference<T> holder = byValue.get(value);
		return holder == null ? null : holder.key().location();
	}

	public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
		return Optional.ofNullable(byId.get(id.location()));
	}
}
