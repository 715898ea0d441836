// Stand-in for Minecraft's DataComponents: the item stack components the mod reads and writes.
package net.minecraft.core.component;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
	public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
	public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
	/** Forces the enchantment glint on (true) or off (false). */
	public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
			new DataComponentType<>("enchantment_glint_override");
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments");
	public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
			new DataComponentType<>("stored_enchantments");
	public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("fireworks");
	public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
	public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage");
	public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("max_damage");
	/** The projectiles a crossbow is loaded with (the game wraps the list in its own type). */
	public static final DataComponentType<List<ItemStack>> CHARGED_PROJECTILES =
			new DataComponentType<>("charged_projectiles");

	private DataComponents() {}
}
