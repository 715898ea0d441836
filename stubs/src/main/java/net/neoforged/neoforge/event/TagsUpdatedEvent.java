// Stand-in for NeoForge's TagsUpdatedEvent, fired when a side gets its tags (the client: on joining a world).
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
