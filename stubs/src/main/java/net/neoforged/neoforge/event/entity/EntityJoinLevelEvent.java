// Stand-in for NeoForge's EntityJoinLevelEvent, fired when an entity is added to a level.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class EntityJoinLevelEvent extends Event {
	private final Entity entity;
	private final Level level;

	public EntityJoinLevelEvent(Entity entity, Level level) {
		this.entity = entity;
		this.level = level;
	}

	public Entity getEntity() {
		return entity;
	}

	public Level getLevel() {
		return level;
	}

	/** The stand-in never loads entities from disk: every entity joins as a new one. */
	public boolean loadedFromDisk() {
		return false;
	}
}
