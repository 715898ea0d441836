// Stand-in for Minecraft's Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Registries {
	public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "enchantment"));
	public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "entity_type"));
	public static final ResourceKey<Registry<Level>> DIMENSION =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));
	public static final ResourceKey<Registry<Block>> BLOCK =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "block"));
	public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "block_entity_type"));
	public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "damage_type"));

	private Registries() {}
}
