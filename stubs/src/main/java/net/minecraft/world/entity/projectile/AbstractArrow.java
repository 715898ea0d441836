// Stand-in for Minecraft's AbstractArrow: an arrow that remembers the weapon it was fired from.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
	private final ItemStack firedFromWeapon;

	protected AbstractArrow(Level level, ItemStack firedFromWeapon) {
		super(level);
		this.firedFromWeapon = firedFromWeapon;
	}

	public ItemStack getWeaponItem() {
		return firedFromWeapon;
	}
}
