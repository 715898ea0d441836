// Stand-in for Minecraft's ItemEnchantments: the immutable enchantments (holder and level) of a stack.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

	/**
	 * Kept in insertion order here, so keySet and entrySet list enchantments in the order they
	 * were set, unlike the game's hash map, which has no set order.
	 */
	private final Map<Holder<Enchantment>, Integer> levels;

	private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
		this.levels = levels;
	}

	public boolean isEmpty() {
		return levels.isEmpty();
	}

	public Set<Holder<Enchantment>> keySet() {
		return Collections.unmodifiableSet(levels.keySet());
	}

	public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
		return Collections.unmodifiableSet(new Object2IntLinkedOpenHashMap<>(levels).object2IntEntrySet());
	}

	public int getLevel(Holder<Enchantment> enchantment) {
		return levels.getOrDefault(enchantment, 0);
	}

	/** A changeable copy; a level of 0 or less removes the enchantment. */
	public static class Mutable {
		private final Map<Holder<Enchantment>, Integer> levels;

		public Mutable(ItemEnchantments enchantments) {
			levels = new LinkedHashMap<>(enchantments.levels);
		}

		public void set(Holder<Enchantment> enchantment, int level) {
			if (level <= 0) {
				levels.remove(enchantment);
			} else {
				levels.put(enchantment, Math.min(level, 255));
			}
		}

		public ItemEnchantments toImmutable() {
			return levels.isEmpty() ? EMPTY : new ItemEnchantments(new LinkedHashMap<>(levels));
		}
	}
}
