// Stand-in for Minecraft's Bee.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Falls like a stub Mob; real bees fly.
 */
public class Bee extends Mob {
	public Bee(Level level) {
		super(EntityType.BEE, level);
	}
}
