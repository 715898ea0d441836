// Stand-in for FML's common setup event, fired on the mod bus after the mods are constructed.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
	public void enqueueWork(Runnable work) {
		work.run();
	}
}
