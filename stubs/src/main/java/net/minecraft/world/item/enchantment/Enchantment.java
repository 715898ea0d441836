// Stand-in for Minecraft's Enchantment: one entry of the enchantment registry, as read from its data-pack JSON.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Enchantment {
	/** The fields the game's codec requires of an enchantment definition. */
	private static final List<String> REQUIRED = List.of("description", "supported_items", "weight", "max_level",
			"min_cost", "max_cost", "anvil_cost", "slots");

	private final Component description;
	private final int maxLevel;
	private final int anvilCost;

	public Enchantment(Component description, int maxLevel, int anvilCost) {
		if (maxLevel < 1 || maxLevel > 255 || anvilCost < 0) {
			throw new IllegalArgumentException("max_level " + maxLevel + " or anvil_cost " + anvilCost + " out of range");
		}
		this.description = description;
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
		return new Enchantment(component(json.get("description")), json.get("max_level").getAsInt(),
				json.get("anvil_cost").getAsInt());
	}

	/** A text component as data writes it: a plain string, {"text": ...} or {"translate": ..., "fallback": ...}. */
	private static Component component(JsonElement json) {
		if (json.isJsonPrimitive()) {
			return Component.literal(json.getAsString());
		}
		JsonObject o = json.getAsJsonObject();
		if (o.has("translate")) {
			String key = o.get("translate").getAsString();
			return o.has("fallback") ? Component.translatableWithFallback(key, o.get("fallback").getAsString())
					: Component.translatable(key);
		}
		return Component.literal(o.get("text").getAsString());
	}

	/** The enchantment's name. */
	public Component description() {
		return description;
	}

	/** The tooltip line of an enchantment at a level: its name, then the level's numeral unless both are 1. */
	public static Component getFullname(Holder<Enchantment> enchantment, int level) {
		MutableComponent name = enchantment.value().description.copy();
		if (level != 1 || enchantment.value().getMaxLevel() != 1) {
			name.append(" ").append(Component.translatable("enchantment.level." + level));
		}
		return name.withStyle(ChatFormatting.GRAY);
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public int getAnvilCost() {
		return anvilCost;
	}
}
