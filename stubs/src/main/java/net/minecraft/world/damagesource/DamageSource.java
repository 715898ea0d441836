// Stand-in for Minecraft's DamageSource: the type of a hit, the entity it is credited to and the entity that dealt it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public record DamageSource(String type, @Nullable Entity causingEntity, @Nullable Entity directEntity) {
	@Nullable
	public Entity getEntity() {
		return causingEntity;
	}

	@Nullable
	public Entity getDirectEntity() {
		return directEntity;
	}
}
