// Stand-in for Minecraft's SwordItem.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {}
