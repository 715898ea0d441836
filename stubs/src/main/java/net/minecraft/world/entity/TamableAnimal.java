// Stand-in for Minecraft's TamableAnimal: an animal a player may tame.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends AgeableMob {
	private boolean tame;

	protected TamableAnimal(EntityType<?> type, Level level) {
		super(type, level);
	}

	public boolean isTame() {
		return tame;
	}
}
