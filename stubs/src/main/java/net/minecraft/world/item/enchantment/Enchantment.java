// Stand-in for Minecraft's Enchantment: one entry of the enchantment registry, as read from its data-pack JSON.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;
import java.util.List;

public final class Enchantment {
	/** The fields the game's codec requires of an enchantment definition. */
	private static final List<String> REQUIRED = List.of("description", "supported_items", "weight", "max_level",
			"min_cost", "max_cost", "anvil_cost", "slots");

	private final int maxLevel;
	private final int anvilCost;

	public Enchantment(int maxLevel, int anvilCost) {
		if (maxLevel < 1 || maxLevel > 255 || anvilCost < 0) {
			throw new IllegalArgumentException("max_level " + maxLevel + " or anvil_cost " + anvilCost + " out of range");
		}
		this.maxLevel = maxLevel;
		this.anvilCost = anvilCost;
	}

	public static Enchantment fromJson(JsonObject json) {
		for (String field : REQUIRED) {
			if (!json.has(field)) {
				throw new IllegalArgumentException("No key " + field);
			}
		}
		int weight = json.get("weight").getAsInt();
		if (weight < 1 || weight > 1024) {
			throw new IllegalArgumentException("weight " + weight + " out of range");
		}
		return new Enchantment(json.get("max_level").getAsInt(), json.get("anvil_cost").getAsInt());
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public int getAnvilCost() {
		return anvilCost;
	}
}
