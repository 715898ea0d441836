// Stand-in for Minecraft's ShovelItem.
package net.minecraft.world.item;

public class ShovelItem extends TieredItem {}
