// Stand-in for Minecraft's MutableComponent: a text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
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

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting format : formats) {
			withStyle(format);
		}
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		this.style = change.apply(style);
		return this;
	}

	/** A new component with the same contents, style and siblings. */
	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(contents);
		copy.siblings.addAll(siblings);
		copy.style = style;
		return copy;
	}

	/** Its own text first, then each sibling's, the siblings inside this one's style. */
	@Override
	public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
		Style own = style.applyTo(parent);
		Optional<T> result = consumer.accept(own, contents.get());
		for (int i = 0; result.isEmpty() && i < siblings.size(); i++) {
			result = siblings.get(i).visit(consumer, own);
		}
		return result;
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
