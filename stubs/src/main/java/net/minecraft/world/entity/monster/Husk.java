// Stand-in for Minecraft's Husk: the zombie of the desert.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Husk extends Zombie {
	public Husk(EntityType<? extends Husk> type, Level level) {
		super(type, level);
	}
}
