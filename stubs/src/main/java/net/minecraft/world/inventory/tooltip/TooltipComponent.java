// Stand-in for Minecraft's TooltipComponent: data an item shows in its tooltip other than text lines.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {}
