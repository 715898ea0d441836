// Stand-in for Minecraft's ItemCooldowns: the items a player cannot use for a while (counted in the player's ticks).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	private final Map<Item, Integer> endTicks = new HashMap<>();
	private int tickCount;

	public void addCooldown(Item item, int ticks) {
		endTicks.put(item, tickCount + ticks);
	}

	public boolean isOnCooldown(Item item) {
		return endTicks.getOrDefault(item, 0) > tickCount;
	}

	public void tick() {
		tickCount++;
		endTicks.values().removeIf(end -> end <= tickCount);
	}
}
