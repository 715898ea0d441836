// Stand-in for NeoForge's game event bus holder. Not final here: each boot of the stand-in host starts a new bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
	public static IEventBus EVENT_BUS = BusBuilder.builder().build();

	private NeoForge() {}
}
