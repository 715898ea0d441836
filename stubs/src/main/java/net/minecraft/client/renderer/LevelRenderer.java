// Stand-in for Minecraft's LevelRenderer: here, the level's section meshes and the light a block position gets. A
// section marked dirty is rebuilt by the next frame; with no GPU behind the stand-in, a rebuild is only recorded (see
// GameRenderer).
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

public class LevelRenderer {
	/** A section by its section coordinates (block coordinates >> 4). */
	public record Section(int x, int y, int z) {}

	/** The sections waiting for the next frame to rebuild them. */
	public final Set<Section> dirty = new LinkedHashSet<>();
	/** The sections the last frame rebuilt. */
	public final Set<Section> rebuilt = new LinkedHashSet<>();

	public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
		dirty.add(new Section(sectionX, sectionY, sectionZ));
	}

	/** A frame rebuilds the dirty sections. */
	public void rebuildDirtySections() {
		rebuilt.clear();
		rebuilt.addAll(dirty);
		dirty.clear();
	}

	/**
	 * The packed light at a position: sky light in the high 16 bits, block light in the low ones, 0 to 15 each times
	 * 16. The stand-in's world holds no light sources: full sky light where a level's sky is seen (see
	 * Level.canSeeSky) and no block fills the position, none elsewhere.
	 */
	public static int getLightColor(BlockGetter level, BlockPos pos) {
		boolean open = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
				&& (!(level instanceof Level l) || l.canSeeSky(pos));
		return (open ? 15 : 0) << 20;
	}
}
