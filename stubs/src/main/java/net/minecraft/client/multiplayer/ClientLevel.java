// Stand-in for Minecraft's ClientLevel: the client's copy of the (flat) world and the client's entities, which it
// ticks each client tick (EntityTickEvent around each entity's tick, PlayerTickEvent around a player's).
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ClientLevel extends Level {
	private final RegistryAccess registryAccess;

	/** The registries the server sent (in single player, the server's own). */
	public ClientLevel(RegistryAccess registryAccess) {
		this.registryAccess = registryAccess;
	}

	@Override
	public boolean isClientSide() {
		return true;
	}

	@Override
	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	/** An entity the server spawned (or the client's own player) enters the client level. */
	public void addEntity(Entity entity) {
		NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
		entities.add(entity);
	}

	/** The players among the client's entities. */
	public List<Player> players() {
		return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
	}

	/** The client plays the sound to its player; it is recorded in `sounds` with the level's others. */
	@Override
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
			float pitch, boolean distanceDelay) {
		sounds.add(new PlayedSound(sound, x, y, z, volume, pitch));
	}

	/** The level's clock runs on with each client tick, in step with the server's (both start at 0). */
	public void tick() {
		gameTime++;
	}

	public void tickEntities() {
		for (Entity entity : List.copyOf(entities)) {
			if (entity.isRemoved()) {
				continue;
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
			if (entity instanceof Player player) {
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
				player.tick();
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
			} else {
				entity.tick();
			}
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
		}
		entities.removeIf(Entity::isRemoved);
	}
}
