// Stand-in for NeoForge's ItemFishedEvent, fired when a player reels in a catch; cancelling it loses the catch.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends Event implements ICancellableEvent {
	private final List<ItemStack> drops;
	private final FishingHook hook;

	public ItemFishedEvent(List<ItemStack> drops, FishingHook hook) {
		this.drops = drops;
		this.hook = hook;
	}

	/** The fisher. */
	public Player getEntity() {
		return (Player) hook.getOwner();
	}

	public List<ItemStack> getDrops() {
		return drops;
	}
}
