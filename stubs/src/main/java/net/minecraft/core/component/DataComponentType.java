// Stand-in for Minecraft's DataComponentType: the type of one data component of an item stack.
package net.minecraft.core.component;

public final class DataComponentType<T> {
	private final String name;

	public DataComponentType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "minecraft:" + name;
	}
}
