// Stand-in for Minecraft's ListTag: an NBT list of values of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
	private final List<Tag> list = new ArrayList<>();

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public ListTag copy() {
		ListTag copy = new ListTag();
		list.forEach(t -> copy.add(t.copy()));
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListTag other && list.equals(other.list);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}

	/**
	 * Any tag is added here, while the game's list refuses a tag whose type differs from its
	 * elements.
	 */
	public boolean add(Tag tag) {
		return list.add(tag);
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public byte getElementType() {
		return list.isEmpty() ? 0 : list.get(0).getId();
	}

	public int getInt(int i) {
		return list.get(i) instanceof CompoundTag.Value v && v.value() instanceof Number n ? n.intValue() : 0;
	}

	public CompoundTag getCompound(int i) {
		return list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
	}
}
