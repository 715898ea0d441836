// Stand-in for Minecraft's AbstractVillager: a villager or a wandering trader, which trades on a right click.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
	protected AbstractVillager(EntityType<?> type, Level level) {
		super(type, level);
	}
}
