// Stand-in for Minecraft's Item: a kind of item, named when Items registers it.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
	String name;

	public String getDescriptionId() {
		return "item.minecraft." + name;
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	@Override
	public String toString() {
		return name;
	}
}
