// Stand-in for Minecraft's EntityTypeTags: the entity type tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Two keys only; the game's class declares many more.
 */
public final class EntityTypeTags {
	public static final TagKey<EntityType<?>> SENSITIVE_TO_SMITE =
			TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "sensitive_to_smite"));

	public static final TagKey<EntityType<?>> UNDEAD =
			TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "undead"));

	private EntityTypeTags() {}
}
