// Stand-in for Minecraft's Villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
	public Villager(Level level) {
		super(EntityType.VILLAGER, level);
		height = 1.95f;
	}
}
