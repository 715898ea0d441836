// Stand-in for NeoForge's DeferredRegister: a mod's entries for one registry, added when its RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
	private final ResourceKey<? extends Registry<T>> registryKey;
	private final String namespace;
	private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

	private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
		this.registryKey = registryKey;
		this.namespace = namespace;
	}

	public static <R> DeferredRegister<R> create(ResourceKey<? extends Registry<R>> registryKey, String namespace) {
		return new DeferredRegister<>(registryKey, namespace);
	}

	/** The holder is bound to the value when the registry's RegisterEvent makes it. */
	public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> value) {
		// Duplicate names and calls made after RegisterEvent are accepted here, while NeoForge's
		// DeferredRegister throws on both.
		DeferredHolder<T, I> holder = new DeferredHolder<>(
				ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name)));
		entries.put(holder, value);
		return holder;
	}

	public void register(IEventBus modBus) {
		// A second call is not refused here, unlike NeoForge.
		modBus.addListener(RegisterEvent.class, this::addEntries);
	}

	private void addEntries(RegisterEvent event) {
		entries.forEach((holder, value) -> event.register(registryKey, holder.getId(), () -> holder.bind(value.get())));
	}
}
