// Stand-in for Minecraft's Vex.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Falls and lands on blocks; real vexes fly through them.
 */
public class Vex extends Mob {
	public Vex(Level level) {
		super(EntityType.VEX, level);
	}
}
