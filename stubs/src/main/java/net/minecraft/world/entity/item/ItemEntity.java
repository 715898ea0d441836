// Stand-in for Minecraft's ItemEntity: an item stack lying in the world where it was put (nothing picks it up).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
	private final ItemStack item;
	private int pickupDelay;

	public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
		super(level);
		setPos(x, y, z);
		this.item = item;
		width = 0.25f;
		height = 0.25f;
	}

	public ItemStack getItem() {
		return item;
	}

	public boolean hasPickUpDelay() {
		return pickupDelay > 0;
	}

	public void setNoPickUpDelay() {
		pickupDelay = 0;
	}
}
