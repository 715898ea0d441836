// Stand-in for Minecraft's NbtIo: reads a gzip-compressed NBT file (a named root compound, every tag type).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
	private NbtIo() {}

	/**
	 * The accounter is ignored, so no size or nesting limit applies, while the game's unlimited
	 * heap still caps nesting depth.
	 */
	public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
		if (data.readByte() != Tag.TAG_COMPOUND) {
			throw new IOException("Root tag must be a named compound tag");
		}
		data.readUTF();
		return (CompoundTag) read(data, Tag.TAG_COMPOUND);
	}

	/** The payload of a tag of the type: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array,
	 * 8 string, 9 list, 10 compound, 11 int array, 12 long array. */
	private static Tag read(DataInput in, byte type) throws IOException {
		switch (type) {
			case 9 -> {
				byte elementType = in.readByte();
				int size = in.readInt();
				ListTag list = new ListTag();
				for (int i = 0; i < size; i++) {
					list.add(read(in, elementType));
				}
				return list;
			}
			case 10 -> {
				CompoundTag compound = new CompoundTag();
				for (byte t; (t = in.readByte()) != 0;) {
					String name = in.readUTF();
					compound.put(name, read(in, t));
				}
				return compound;
			}
			default -> {
				return new CompoundTag.Value(type, switch (type) {
					case 1 -> in.readByte();
					case 2 -> in.readShort();
					case 3 -> in.readInt();
					case 4 -> in.readLong();
					case 5 -> in.readFloat();
					case 6 -> in.readDouble();
					case 7 -> {
						byte[] bytes = new byte[in.readInt()];
						in.readFully(bytes);
						yield bytes;
					}
					case 8 -> in.readUTF();
					case 11 -> {
						int[] ints = new int[in.readInt()];
						for (int i = 0; i < ints.length; i++) {
							ints[i] = in.readInt();
						}
						yield ints;
					}
					case 12 -> {
						long[] longs = new long[in.readInt()];
						for (int i = 0; i < longs.length; i++) {
							longs[i] = in.readLong();
						}
						yield longs;
					}
					default -> throw new IOException("Invalid tag type " + type);
				});
			}
		}
	}
}
