// Stand-in for NeoForge's ClientTickEvent, fired by the client before and after each of its ticks.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
	public static class Pre extends ClientTickEvent {}

	public static class Post extends ClientTickEvent {}
}
