// Stand-in for Minecraft's ChunkAccess: a 16 x 16 column of the world, in sections of 16 blocks high.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
	protected final LevelChunkSection[] sections;

	protected ChunkAccess(LevelChunkSection[] sections) {
		this.sections = sections;
	}

	/** From the bottom of the world up (see Level.getSectionIndexFromSectionY). */
	public LevelChunkSection[] getSections() {
		return sections;
	}
}
