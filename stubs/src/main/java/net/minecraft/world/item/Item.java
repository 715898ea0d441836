// Stand-in for Minecraft's Item: a kind of item, named when Items registers it.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

public class Item {
	String name;

	public String getDescriptionId() {
		return "item.minecraft." + name;
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	/** The components each new stack of the item starts with (durability, food). */
	final Map<DataComponentType<?>, Object> components = new HashMap<>();

	/** How long the stack takes to use: food is eaten in 32 ticks; other items have no use unless they say. */
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return stack.has(DataComponents.FOOD) ? 32 : 0;
	}

	/** A right click with the stack: starts using it if it has a use (food only when the player may eat). */
	public boolean use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		FoodProperties food = stack.get(DataComponents.FOOD);
		if (getUseDuration(stack, player) <= 0
				|| food != null && !food.canAlwaysEat() && !player.getFoodData().needsFood()) {
			return false;
		}
		player.startUsingItem(hand);
		return true;
	}

	/** The use ran its full time: food is eaten (one taken from the stack outside creative). */
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		FoodProperties food = stack.get(DataComponents.FOOD);
		if (food != null && entity instanceof Player player) {
			player.getFoodData().eat(food);
			if (!player.getAbilities().instabuild) {
				stack.shrink(1);
			}
		}
		return stack;
	}

	/** The use was let go before its end, with the ticks it had left. */
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

	@Override
	public String toString() {
		return name;
	}
}
