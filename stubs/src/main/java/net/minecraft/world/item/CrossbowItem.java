// Stand-in for Minecraft's CrossbowItem.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponents;

public class CrossbowItem extends ProjectileWeaponItem {
	/** Loaded with at least one projectile. */
	public static boolean isCharged(ItemStack stack) {
		List<ItemStack> loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
		return loaded != null && !loaded.isEmpty();
	}
}
