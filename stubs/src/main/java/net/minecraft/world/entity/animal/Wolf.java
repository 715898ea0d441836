// Stand-in for Minecraft's Wolf: a tamable animal, 0.6 by 0.85 blocks.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
	public Wolf(Level level) {
		super(EntityType.WOLF, level);
		height = 0.85f;
	}
}
