// Stand-in for Minecraft's FoodProperties: the food component of an item (hunger points, saturation it gives).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {}
