// Stand-in for Minecraft's LevelAccessor: a level as the world generator and block code see it.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {}
