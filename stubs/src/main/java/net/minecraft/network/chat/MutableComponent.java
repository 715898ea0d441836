// Stand-in for Minecraft's MutableComponent: a text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
	private final String text;
	private final List<Component> siblings = new ArrayList<>();

	public MutableComponent(String text) {
		this.text = text;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(text);
		siblings.forEach(s -> sb.append(s.getString()));
		return sb.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
