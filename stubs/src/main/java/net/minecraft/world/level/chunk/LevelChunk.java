// Stand-in for Minecraft's LevelChunk: a chunk loaded in a level.
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
	public LevelChunk(LevelChunkSection[] sections) {
		super(sections);
	}
}
