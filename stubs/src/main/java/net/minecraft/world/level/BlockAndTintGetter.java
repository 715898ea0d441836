// Stand-in for Minecraft's BlockAndTintGetter: blocks with their tints, as block and fluid renderers read a region.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {}
