// Stand-in for Minecraft's DamageSource: the type of a hit, the entity it is credited to and the entity that dealt it.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public record DamageSource(String type, @Nullable Entity causingEntity, @Nullable Entity directEntity) {
	/** The damage types in each damage type tag the mod checks (the game's tag files). */
	private static final Map<String, Set<String>> TAGGED = Map.of(
			"is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor", "campfire", "fireball"),
			"is_fall", Set.of("fall", "stalagmite"),
			"is_projectile", Set.of("arrow", "trident", "mob_projectile", "thrown", "fireball", "wind_charge"),
			"is_explosion", Set.of("explosion", "player_explosion", "fireworks"));

	public boolean is(TagKey<DamageType> tag) {
		return TAGGED.getOrDefault(tag.location().getPath(), Set.of()).contains(type);
	}

	/** The type's message id, as death messages name it: the type in camel case, "player" and "mob" for attacks. */
	public String getMsgId() {
		if (type.endsWith("_attack")) {
			return type.substring(0, type.length() - "_attack".length());
		}
		StringBuilder id = new StringBuilder();
		for (String word : type.split("_")) {
			id.append(id.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
		}
		return id.toString();
	}

	@Nullable
	public Entity getEntity() {
		return causingEntity;
	}

	@Nullable
	public Entity getDirectEntity() {
		return directEntity;
	}
}
