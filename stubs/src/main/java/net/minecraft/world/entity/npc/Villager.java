// Stand-in for Minecraft's Villager: a peaceful mob, 0.6 by 1.95 blocks.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
	public Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
		height = 1.95f;
	}
}
