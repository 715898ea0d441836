// Stand-in for Minecraft's ShieldItem: raised (blocking) while used.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class ShieldItem extends Item {
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 72000;
	}
}
