// Stand-in for Minecraft's BlockEntity: the data kept with one placed block, saved with the world.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
	protected final BlockPos worldPosition;
	/** The data mods keep with the block entity (NeoForge's addition); saved with it. */
	private final CompoundTag persistentData = new CompoundTag();

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.worldPosition = pos.immutable();
	}

	public CompoundTag getPersistentData() {
		return persistentData;
	}

	/** The stand-in never writes the world to disk, so there is no chunk to mark as needing a save. */
	public void setChanged() {}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

	/** Reads back what saveAdditional wrote, when the world loads the block entity. */
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

	/** What the world saves of this block entity: its own data, and the mods' data under "NeoForgeData". */
	public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		saveAdditional(tag, registries);
		if (!persistentData.isEmpty()) {
			tag.put("NeoForgeData", persistentData.copy());
		}
		return tag;
	}
}
