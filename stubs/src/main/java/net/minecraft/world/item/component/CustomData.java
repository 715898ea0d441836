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

	/** Equal when their tags are, so a stack and its copy have the same components. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CustomData other && tag.equals(other.tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}

	public boolean isEmpty() {
		return tag.isEmpty();
	}

	/** The component's own tag: edits to it change the component. */
	public CompoundTag getUnsafe() {
		return tag;
	}
}
