// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks (members in DamageSource).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Four minecraft-namespace keys; the game's class declares many more damage type tags.
 */
public final class DamageTypeTags {
	public static final TagKey<DamageType> IS_FIRE = create("is_fire");
	public static final TagKey<DamageType> IS_FALL = create("is_fall");
	public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");
	public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");

	private DamageTypeTags() {}

	private static TagKey<DamageType> create(String path) {
		return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", path));
	}
}
