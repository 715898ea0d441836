// Stand-in for NeoForge's ClientTooltipComponentManager: the factories the mods registered (at client start, through
// RegisterClientTooltipComponentFactoriesEvent) that turn a tooltip's data component into what the client draws.
package net.neoforged.neoforge.client.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;

public final class ClientTooltipComponentManager {
	private static Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories =
			Map.of();

	private ClientTooltipComponentManager() {}

	/** Fires the registration event on the mod bus; its factories replace any earlier ones. */
	public static void init(IEventBus modBus) {
		Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> registered =
				new HashMap<>();
		modBus.post(new RegisterClientTooltipComponentFactoriesEvent(registered));
		factories = Map.copyOf(registered);
	}

	/** What the client draws for the component, or null when no factory takes its class. */
	@Nullable
	public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
		Function<TooltipComponent, ClientTooltipComponent> factory = factories.get(component.getClass());
		return factory == null ? null : factory.apply(component);
	}
}
