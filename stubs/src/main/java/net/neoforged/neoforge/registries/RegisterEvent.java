// Stand-in for NeoForge's RegisterEvent: fired on the mod bus once for each registry, for mods to add their entries.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
	private final Registry<?> registry;

	public RegisterEvent(Registry<?> registry) {
		this.registry = registry;
	}

	/** Adds the entry if this event is for that registry. */
	@SuppressWarnings("unchecked")
	public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> value) {
		if (registryKey.equals(registry.key())) {
			((Registry<T>) registry).register(ResourceKey.create(registryKey, name), value.get());
		}
	}
}
