// Stand-in for Minecraft's ItemStack: an item with its data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(Items.AIR);

	private final Item item;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(Item item) {
		this.item = item;
		components.putAll(item.components);
	}

	private int count = 1;

	public ItemStack(Item item, int count) {
		this(item);
		this.count = count;
	}

	public boolean isEmpty() {
		return item == Items.AIR || count <= 0;
	}

	public int getCount() {
		return count;
	}

	public void shrink(int amount) {
		count -= amount;
	}

	public Item getItem() {
		return item;
	}

	public boolean is(Item item) {
		return this.item == item;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) components.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return components.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<? super T> type, T value) {
		return (T) components.put(type, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(DataComponentType<? extends T> type) {
		return (T) components.remove(type);
	}

	public boolean isEnchanted() {
		return !getEnchantments().isEmpty();
	}

	/** Same item, count and data components. */
	public static boolean matches(ItemStack a, ItemStack b) {
		return a.count == b.count && isSameItemSameComponents(a, b);
	}

	/** Same item and same data components, whatever the counts. */
	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return a.item == b.item && a.components.equals(b.components);
	}

	/** A new stack of the same item, count and data components (its own copy of the custom data). */
	public ItemStack copy() {
		ItemStack copy = new ItemStack(item, count);
		components.forEach((type, value) -> copy.components.put(type,
				value instanceof CustomData data ? CustomData.of(data.getUnsafe()) : value));
		return copy;
	}

	public ItemEnchantments getEnchantments() {
		ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
		return enchantments == null ? ItemEnchantments.EMPTY : enchantments;
	}

	public Component getHoverName() {
		Component name = get(DataComponents.CUSTOM_NAME);
		return name != null ? name : item.getDescription();
	}

	/**
	 * The lines of the stack's tooltip: its name (in italics when it is a custom name), then a line for each
	 * enchantment, stored ones too; fires ItemTooltipEvent with them, which may change them.
	 */
	public List<Component> getTooltipLines() {
		List<Component> lines = new ArrayList<>();
		MutableComponent name = Component.empty().append(getHoverName());
		if (has(DataComponents.CUSTOM_NAME)) {
			name.withStyle(ChatFormatting.ITALIC);
		}
		lines.add(name);
		for (DataComponentType<ItemEnchantments> type
				: List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
			ItemEnchantments enchantments = get(type);
			if (enchantments != null) {
				for (Holder<Enchantment> h : enchantments.keySet()) {
					lines.add(Enchantment.getFullname(h, enchantments.getLevel(h)));
				}
			}
		}
		NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, lines));
		return lines;
	}

	/** Items with a durability (tools, weapons, armour) wear. */
	public boolean isDamageableItem() {
		return getMaxDamage() > 0;
	}

	public int getMaxDamage() {
		Integer max = get(DataComponents.MAX_DAMAGE);
		return max == null ? 0 : max;
	}

	public int getDamageValue() {
		Integer damage = get(DataComponents.DAMAGE);
		return damage == null ? 0 : damage;
	}

	public void setDamageValue(int damage) {
		set(DataComponents.DAMAGE, Math.max(0, Math.min(getMaxDamage(), damage)));
	}

	/** Wears the item (not a creative player's); at its durability it breaks: the stack is used up. */
	public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity user, Consumer<Item> onBreak) {
		if (!isDamageableItem() || user instanceof Player player && player.getAbilities().instabuild) {
			return;
		}
		setDamageValue(getDamageValue() + amount);
		if (getDamageValue() >= getMaxDamage()) {
			shrink(1);
			onBreak.accept(item);
		}
	}
}
