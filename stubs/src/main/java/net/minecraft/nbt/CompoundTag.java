// Stand-in for Minecraft's CompoundTag: named NBT values; a missing or mistyped value reads as 0, false, "" or empty.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class CompoundTag implements Tag {
	private final Map<String, Tag> tags = new LinkedHashMap<>();

	/**
	 * A byte, int, long, string or UUID value (or any other value NbtIo reads), immutable so copies share it; or a long
	 * array, copied. Equal values are equal, arrays by their contents.
	 */
	record Value(byte getId, Object value) implements Tag {
		@Override
		public Tag copy() {
			return value instanceof long[] array ? new Value(getId, array.clone()) : this;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Value other && getId == other.getId && Objects.deepEquals(value, other.value);
		}

		@Override
		public int hashCode() {
			return Arrays.deepHashCode(new Object[] {value});
		}
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
		return copy;
	}

	/** Equal when they hold equal values under the same names, as the game's compounds compare. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag other && tags.equals(other.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	/** Type 99 stands for any number. */
	public boolean contains(String key, int type) {
		Tag tag = tags.get(key);
		return tag != null && (tag.getId() == type || type == 99 && tag instanceof Value v && v.value() instanceof Number);
	}

	public void put(String key, Tag tag) {
		tags.put(key, tag);
	}

	public void remove(String key) {
		tags.remove(key);
	}

	public void putBoolean(String key, boolean value) {
		tags.put(key, new Value(TAG_BYTE, (byte) (value ? 1 : 0)));
	}

	public void putInt(String key, int value) {
		tags.put(key, new Value(TAG_INT, value));
	}

	public void putLong(String key, long value) {
		tags.put(key, new Value(TAG_LONG, value));
	}

	public void putString(String key, String value) {
		tags.put(key, new Value(TAG_STRING, value));
	}

	/** Kept as the game keeps it: in an int array. */
	public void putUUID(String key, UUID value) {
		tags.put(key, new Value(TAG_INT_ARRAY, value));
	}

	public boolean hasUUID(String key) {
		return tags.get(key) instanceof Value v && v.value() instanceof UUID;
	}

	public UUID getUUID(String key) {
		return tags.get(key) instanceof Value v && v.value() instanceof UUID u ? u : null;
	}

	public void putLongArray(String key, long[] value) {
		tags.put(key, new Value(TAG_LONG_ARRAY, value));
	}

	/** The stored array itself (not a copy), or a new empty one. */
	public long[] getLongArray(String key) {
		return tags.get(key) instanceof Value v && v.value() instanceof long[] a ? a : new long[0];
	}

	public boolean getBoolean(String key) {
		return getLong(key) != 0;
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		return tags.get(key) instanceof Value v && v.value() instanceof Number n ? n.longValue() : 0L;
	}

	public String getString(String key) {
		return tags.get(key) instanceof Value v && v.value() instanceof String s ? s : "";
	}

	/** The list under the key if its elements are of that type (an empty list is of any type), else an empty list. */
	public ListTag getList(String key, int type) {
		return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list
				: new ListTag();
	}

	public CompoundTag getCompound(String key) {
		return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
	}
}
