// Stand-in for Minecraft's AgeableMob: a mob that can be a baby, half the size.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
	private boolean baby;

	protected AgeableMob(EntityType<?> type, Level level) {
		super(type, level);
	}

	public void setBaby(boolean baby) {
		if (baby != this.baby) {
			float factor = baby ? 0.5f : 2f;
			width *= factor;
			height *= factor;
		}
		this.baby = baby;
	}
}
