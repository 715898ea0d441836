// Stand-in for Minecraft's AxeItem.
package net.minecraft.world.item;

public class AxeItem extends TieredItem {}
