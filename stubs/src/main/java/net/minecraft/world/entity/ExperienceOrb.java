// Stand-in for Minecraft's ExperienceOrb: experience lying in the world (the stand-in's players do not pick it up).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
	private final int value;

	public ExperienceOrb(Level level, double x, double y, double z, int value) {
		super(EntityType.EXPERIENCE_ORB, level);
		setPos(x, y, z);
		this.value = value;
		width = 0.5f;
		height = 0.5f;
	}

	public int getValue() {
		return value;
	}
}
