// Stand-in for Minecraft's FireworkRocketEntity: a rocket that rises for its stack's flight duration, then bursts
// (entity event 17, which shows the players the explosions its stack carries) and is gone.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
	/** Blocks risen each tick. */
	private static final double RISE = 0.5;

	private final ItemStack stack;
	/** Ticks before the burst: ten for each point of flight duration, and ten more. */
	private final int lifetime;

	public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
		super(level);
		setPos(x, y, z);
		this.stack = stack;
		Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
		this.lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.flightDuration()));
	}

	public ItemStack getItem() {
		return stack;
	}

	@Override
	public void tick() {
		super.tick();
		setPos(getX(), getY() + RISE, getZ());
		if (tickCount >= lifetime) {
			level().broadcastEntityEvent(this, (byte) 17);
			discard();
		}
	}
}
