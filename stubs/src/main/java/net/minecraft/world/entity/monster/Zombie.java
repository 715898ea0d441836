// Stand-in for Minecraft's Zombie: a hostile mob, 0.6 by 1.95 blocks; a baby is half the size.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob implements Enemy {
	public Zombie(Level level) {
		super(EntityType.ZOMBIE, level);
		height = 1.95f;
	}

	public void setBaby(boolean baby) {
		height = baby ? 0.975f : 1.95f;
		width = baby ? 0.3f : 0.6f;
	}
}
