// Stand-in for Minecraft's NbtAccounter: how much NBT a read may take; the stand-in reads only without a limit.
package net.minecraft.nbt;

public final class NbtAccounter {
	private NbtAccounter() {}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter();
	}
}
