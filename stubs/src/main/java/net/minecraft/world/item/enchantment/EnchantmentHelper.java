// Stand-in for Minecraft's EnchantmentHelper: the weapon's enchantment effects on a hit.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
	private EnchantmentHelper() {}

	/** The stand-in's enchantments carry no damage effects, so the damage stays as given. */
	public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source,
			float damage) {
		return damage;
	}
}
