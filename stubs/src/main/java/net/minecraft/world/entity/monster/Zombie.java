// Stand-in for Minecraft's Zombie: a hostile mob, 0.6 by 1.95 blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob implements Enemy {
	public Zombie(Level level) {
		super(EntityType.ZOMBIE, level);
		height = 1.95f;
	}

	public Zombie(EntityType<? extends Zombie> type, Level level) {
		super(type, level);
		height = 1.95f;
	}
}
