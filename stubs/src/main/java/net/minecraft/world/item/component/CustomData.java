// Stand-in for Minecraft's CustomData: the custom_data component, over a copy of an NBT compound.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
	private final CompoundTag tag;

	private CustomData(CompoundTag tag) {
		this.tag = tag;
	}

	public static CustomData of(CompoundTag tag) {
		return new CustomData(tag.copy());
	}

	public boolean isEmpty() {
		return tag.isEmpty();
	}

	/** The component's own tag: edits to it change the component. */
	public CompoundTag getUnsafe() {
		return tag;
	}
}
