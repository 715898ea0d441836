// Stand-in for Minecraft's LevelRenderer: here, the level's section meshes. A section marked dirty is rebuilt by the
// next frame; with no GPU behind the stand-in, a rebuild is only recorded (see GameRenderer).
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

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
}
