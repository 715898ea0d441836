// Stand-in for Minecraft's EntityType: a kind of entity, named by its registry path, with the tags it is in.
package net.minecraft.world.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
	public static final EntityType<Entity> PLAYER = new EntityType<>("player");
	public static final EntityType<Entity> ZOMBIE =
			new EntityType<>("zombie", EntityTypeTags.SENSITIVE_TO_SMITE, EntityTypeTags.UNDEAD);
	public static final EntityType<Entity> PIGLIN = new EntityType<>("piglin");
	public static final EntityType<Entity> WOLF = new EntityType<>("wolf");
	public static final EntityType<Entity> ARMOR_STAND = new EntityType<>("armor_stand");
	public static final EntityType<Entity> WITHER = new EntityType<>("wither", EntityTypeTags.SENSITIVE_TO_SMITE);
	public static final EntityType<Entity> EXPERIENCE_ORB = new EntityType<>("experience_orb");
	public static final EntityType<Entity> FISHING_BOBBER = new EntityType<>("fishing_bobber");
	public static final EntityType<Entity> ENDER_PEARL = new EntityType<>("ender_pearl");
	public static final EntityType<LightningBolt> LIGHTNING_BOLT =
			new EntityType<>("lightning_bolt", LightningBolt::new);
	public static final EntityType<Entity> PHANTOM =
			new EntityType<>("phantom", EntityTypeTags.SENSITIVE_TO_SMITE, EntityTypeTags.UNDEAD);
	public static final EntityType<Entity> VEX = new EntityType<>("vex");
	public static final EntityType<Entity> BEE = new EntityType<>("bee");
	public static final EntityType<Mob> CREEPER = new EntityType<>("creeper", EntityType::mob);
	public static final EntityType<Mob> SKELETON =
			new EntityType<>("skeleton", EntityType::mob, EntityTypeTags.SENSITIVE_TO_SMITE, EntityTypeTags.UNDEAD);
	public static final EntityType<Mob> WITHER_SKELETON = new EntityType<>("wither_skeleton", EntityType::mob,
			EntityTypeTags.SENSITIVE_TO_SMITE, EntityTypeTags.UNDEAD);
	public static final EntityType<Mob> VINDICATOR = new EntityType<>("vindicator", EntityType::mob);
	public static final EntityType<Mob> PILLAGER = new EntityType<>("pillager", EntityType::mob);
	public static final EntityType<Entity> WARDEN = new EntityType<>("warden");
	public static final EntityType<Entity> ENDER_DRAGON = new EntityType<>("ender_dragon");
	public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", Arrow::new);
	public static final EntityType<Entity> TRIDENT = new EntityType<>("trident");
	public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", Villager::new);
	/**
	 * The game counts husks, and the wither above, as undead too; here both lack UNDEAD.
	 */
	public static final EntityType<Husk> HUSK = new EntityType<>("husk", Husk::new, EntityTypeTags.SENSITIVE_TO_SMITE);

	/** Makes a new entity of a type in a level. */
	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	private final String name;
	private final Set<TagKey<EntityType<?>>> tags;
	@Nullable
	private final EntityFactory<T> factory;

	@SafeVarargs
	private EntityType(String name, TagKey<EntityType<?>>... tags) {
		this(name, null, tags);
	}

	@SafeVarargs
	private EntityType(String name, @Nullable EntityFactory<T> factory, TagKey<EntityType<?>>... tags) {
		this.name = name;
		this.factory = factory;
		this.tags = Set.of(tags);
	}

	/** A new entity of this type, not yet added to the level; null for a type the stand-in cannot make. */
	@Nullable
	public T create(Level level) {
		// Null also for zombies and the other types without a factory here, which the game does
		// make.
		return factory == null ? null : factory.create(this, level);
	}

	/** A mob with no behaviour of its own beyond Mob's. */
	private static Mob mob(EntityType<Mob> type, Level level) {
		// A plain Mob, not the game's Creeper, Skeleton, Vindicator or Pillager class, so
		// instanceof checks for those fail.
		return new Mob(type, level) {};
	}

	/**
	 * Fixed tags, not the game's data-pack ones.
	 */
	public boolean is(TagKey<EntityType<?>> tag) {
		return tags.contains(tag);
	}

	@Override
	public String toString() {
		return name;
	}
}
