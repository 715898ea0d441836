// Stand-in for Minecraft's TamableAnimal: an animal a player may tame.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends AgeableMob {
	private boolean tame;

	protected TamableAnimal(EntityType<?> type, Level level) {
		super(type, level);
	}

	public boolean isTame() {
		return tame;
	}

	@Nullable
	private UUID ownerUUID;

	@Nullable
	public UUID getOwnerUUID() {
		return ownerUUID;
	}

	/** The player tames the animal and becomes its owner. */
	public void tame(Player player) {
		tame = true;
		ownerUUID = player.getUUID();
	}
}
