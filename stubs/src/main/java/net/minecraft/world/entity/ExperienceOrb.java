// Stand-in for Minecraft's ExperienceOrb: experience lying in the world. The stand-in's players do not pick orbs up,
// so their value is not kept.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
	public ExperienceOrb(Level level, double x, double y, double z, int value) {
		super(EntityType.EXPERIENCE_ORB, level);
		setPos(x, y, z);
		width = 0.5f;
		height = 0.5f;
	}
}
