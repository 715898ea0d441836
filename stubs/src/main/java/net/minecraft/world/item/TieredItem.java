// Stand-in for Minecraft's TieredItem: an item made of a tier (tools and swords).
package net.minecraft.world.item;

public class TieredItem extends Item {}
