// Stand-in for Minecraft's MutableComponent: a text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final Supplier<String> contents;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	public MutableComponent(String text) {
		this(() -> text);
	}

	/** Contents read each time the text is shown, as a translation is. */
	public MutableComponent(Supplier<String> contents) {
		this.contents = contents;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	public MutableComponent withStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent withStyle(ChatFormatting format) {
		this.style = style.applyFormat(format);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(contents.get());
		siblings.forEach(s -> sb.append(s.getString()));
		return sb.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
