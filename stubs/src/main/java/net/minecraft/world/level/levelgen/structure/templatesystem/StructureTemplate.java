// Stand-in for Minecraft's StructureTemplate: a saved structure, its size and its blocks (palette state names by
// position).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class StructureTemplate {
	private BlockPos size = new BlockPos(0, 0, 0);
	private final Map<BlockPos, String> blocks = new LinkedHashMap<>();

	/** Reads "size", "palette" (each state's "Name") and "blocks" (each a "pos" and a "state" index in the palette). */
	void load(CompoundTag tag) {
		ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
		if (sizeTag.size() != 3) {
			throw new IllegalArgumentException("A structure's size has three values");
		}
		size = new BlockPos(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
		ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
		ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blockList.size(); i++) {
			CompoundTag block = blockList.getCompound(i);
			ListTag pos = block.getList("pos", Tag.TAG_INT);
			blocks.put(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
					palette.getCompound(block.getInt("state")).getString("Name"));
		}
	}
}
