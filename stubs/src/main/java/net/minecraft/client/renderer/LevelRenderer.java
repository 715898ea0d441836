// Stand-in for Minecraft's LevelRenderer; here only the light a block position gets.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LevelRenderer {
	private LevelRenderer() {}

	/**
	 * The packed light at a position: sky light in the high 16 bits, block light in the low ones, 0 to 15 each times
	 * 16. The stand-in's world is flat, open to the sky and holds no light sources: full sky light wherever a block
	 * does not fill the position, none inside one.
	 */
	public static int getLightColor(BlockGetter level, BlockPos pos) {
		int sky = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() ? 15 : 0;
		return sky << 20;
	}
}
