// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent, fired on the mod bus when the client starts:
// each factory turns a tooltip's data component into what the client draws.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
	private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories;

	public RegisterClientTooltipComponentFactoriesEvent(
			Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories) {
		this.factories = factories;
	}

	@SuppressWarnings("unchecked")
	public <T extends TooltipComponent> void register(Class<T> type,
			Function<? super T, ? extends ClientTooltipComponent> factory) {
		if (factories.putIfAbsent(type, c -> factory.apply((T) c)) != null) {
			throw new IllegalStateException("Factory already registered for " + type.getName());
		}
	}
}
