// Stand-in for Minecraft's Arrow: the arrow a bow or crossbow shoots.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
	public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack firedFromWeapon) {
		super(EntityType.ARROW, level, owner, firedFromWeapon);
	}

	public Arrow(EntityType<? extends Arrow> type, Level level) {
		super(type, level);
	}
}
