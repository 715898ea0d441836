// Stand-in for Minecraft's EntityType: a kind of entity, named by its registry path, with the tags it is in.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;

public final class EntityType<T extends Entity> {
	public static final EntityType<Entity> PLAYER = new EntityType<>("player");
	public static final EntityType<Entity> ZOMBIE = new EntityType<>("zombie", EntityTypeTags.SENSITIVE_TO_SMITE);
	public static final EntityType<Entity> PIGLIN = new EntityType<>("piglin");
	public static final EntityType<Entity> VILLAGER = new EntityType<>("villager");
	public static final EntityType<Entity> WOLF = new EntityType<>("wolf");
	public static final EntityType<Entity> ARMOR_STAND = new EntityType<>("armor_stand");
	public static final EntityType<Entity> WITHER = new EntityType<>("wither", EntityTypeTags.SENSITIVE_TO_SMITE);
	public static final EntityType<Entity> WARDEN = new EntityType<>("warden");
	public static final EntityType<Entity> ENDER_DRAGON = new EntityType<>("ender_dragon");
	public static final EntityType<Entity> ARROW = new EntityType<>("arrow");
	public static final EntityType<Entity> TRIDENT = new EntityType<>("trident");

	private final String name;
	private final Set<TagKey<EntityType<?>>> tags;

	@SafeVarargs
	private EntityType(String name, TagKey<EntityType<?>>... tags) {
		this.name = name;
		this.tags = Set.of(tags);
	}

	public boolean is(TagKey<EntityType<?>> tag) {
		return tags.contains(tag);
	}

	@Override
	public String toString() {
		return name;
	}
}
