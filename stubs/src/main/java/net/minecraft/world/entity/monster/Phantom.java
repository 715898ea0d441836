// Stand-in for Minecraft's Phantom.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Falls like a stub Mob; real phantoms fly.
 */
public class Phantom extends Mob {
	public Phantom(Level level) {
		super(EntityType.PHANTOM, level);
	}
}
