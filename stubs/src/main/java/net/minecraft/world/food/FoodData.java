// Stand-in for Minecraft's FoodData: a player's hunger (0 to 20) and saturation (never above the hunger).
package net.minecraft.world.food;

import net.minecraft.util.Mth;

public class FoodData {
	private int foodLevel = 20;
	private float saturationLevel = 5;

	/** The game's rule: the saturation gained is twice the nutrition times the modifier. */
	public void eat(int nutrition, float saturationModifier) {
		add(nutrition, nutrition * saturationModifier * 2);
	}

	public void eat(FoodProperties food) {
		add(food.nutrition(), food.saturation());
	}

	private void add(int nutrition, float saturation) {
		foodLevel = Mth.clamp(foodLevel + nutrition, 0, 20);
		saturationLevel = Mth.clamp(saturationLevel + saturation, 0, foodLevel);
	}

	public int getFoodLevel() {
		return foodLevel;
	}

	public void setFoodLevel(int foodLevel) {
		this.foodLevel = foodLevel;
	}

	public float getSaturationLevel() {
		return saturationLevel;
	}

	public void setSaturation(float saturationLevel) {
		this.saturationLevel = saturationLevel;
	}

	public boolean needsFood() {
		return foodLevel < 20;
	}
}
