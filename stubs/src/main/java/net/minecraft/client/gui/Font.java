// Stand-in for Minecraft's Font: measures, wraps and draws text (section-sign codes read). Its glyphs are plain: each
// advances 6 px (a space 4), one more in bold. A style may name another font, defined by
// assets/<namespace>/font/<path>.json: the stand-in reads its "reference" providers (the glyphs of another font, such
// as minecraft:default); a font it cannot load draws each glyph as the missing glyph, recorded as U+FFFD. Drawing
// records the text (see GuiGraphics.Text) in the buffer source it is drawn into.
package net.minecraft.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
	private final ResourceProvider resources;
	/** For each font met, whether it has glyphs (the default font has them all). */
	private final Map<ResourceLocation, Boolean> loaded = new HashMap<>();

	public Font(ResourceProvider resources) {
		this.resources = resources;
	}

	private record Glyph(Style style, int codePoint) {}

	private static List<Glyph> glyphs(FormattedCharSequence text) {
		List<Glyph> out = new ArrayList<>();
		text.accept((position, style, codePoint) -> out.add(new Glyph(style, codePoint)));
		return out;
	}

	private static FormattedCharSequence sequence(List<Glyph> glyphs) {
		return sink -> {
			for (int i = 0; i < glyphs.size(); i++) {
				if (!sink.accept(i, glyphs.get(i).style, glyphs.get(i).codePoint)) {
					return false;
				}
			}
			return true;
		};
	}

	private static int advance(Glyph g) {
		return (g.codePoint == ' ' ? 4 : 6) + (g.style.isBold() ? 1 : 0);
	}

	public int width(String text) {
		return width((FormattedCharSequence) sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink));
	}

	public int width(FormattedText text) {
		return width(Language.getInstance().getVisualOrder(text));
	}

	public int width(FormattedCharSequence text) {
		return glyphs(text).stream().mapToInt(Font::advance).sum();
	}

	/** The start of the text that is at most maxWidth wide, with its styles. */
	public FormattedText substrByWidth(FormattedText text, int maxWidth) {
		List<Glyph> all = glyphs(Language.getInstance().getVisualOrder(text));
		int end = 0;
		for (int w = 0; end < all.size() && (w += advance(all.get(end))) <= maxWidth; end++) {}
		MutableComponent out = Component.empty();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < end; i++) {
			run.appendCodePoint(all.get(i).codePoint);
			if (i + 1 == end || !all.get(i + 1).style.equals(all.get(i).style)) {
				out.append(Component.literal(run.toString()).withStyle(all.get(i).style));
				run.setLength(0);
			}
		}
		return out;
	}

	/**
	 * The text wrapped into lines at most maxWidth wide: a line breaks at its last space that fits (the space is
	 * dropped), or before the glyph that does not fit when it has no space, and at each line feed.
	 */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		List<Glyph> all = glyphs(Language.getInstance().getVisualOrder(text));
		List<FormattedCharSequence> lines = new ArrayList<>();
		int start = 0;
		int lastSpace = -1;
		int width = 0;
		for (int i = 0; i < all.size(); i++) {
			Glyph g = all.get(i);
			if (g.codePoint == '\n') {
				lines.add(sequence(all.subList(start, i)));
				start = i + 1;
				lastSpace = -1;
				width = 0;
				continue;
			}
			width += advance(g);
			if (width > maxWidth && i > start) {
				int breakAt = lastSpace > start ? lastSpace : i;
				lines.add(sequence(all.subList(start, breakAt)));
				start = breakAt == lastSpace ? breakAt + 1 : breakAt;
				lastSpace = -1;
				width = 0;
				for (int j = start; j <= i; j++) {
					width += advance(all.get(j));
				}
			}
			if (g.codePoint == ' ') {
				lastSpace = i;
			}
		}
		lines.add(sequence(all.subList(start, all.size())));
		return lines;
	}

	/** Whether the font has glyphs: the default one has; another one has those of the fonts it references. */
	private boolean hasGlyphs(ResourceLocation font, Set<ResourceLocation> seen) {
		if (font.equals(Style.DEFAULT_FONT)) {
			return true;
		}
		Boolean known = loaded.get(font);
		if (known != null) {
			return known;
		}
		boolean glyphs = false;
		ResourceLocation file =
				ResourceLocation.fromNamespaceAndPath(font.getNamespace(), "font/" + font.getPath() + ".json");
		if (seen.add(font) && resources.getResource(file).isPresent()) {
			try (Reader reader = resources.openAsReader(file)) {
				for (JsonElement provider : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("providers")) {
					JsonObject p = provider.getAsJsonObject();
					if (p.get("type").getAsString().equals("reference")) {
						ResourceLocation id = ResourceLocation.tryParse(p.get("id").getAsString());
						glyphs |= id != null && hasGlyphs(id, seen);
					}
				}
			} catch (IOException | RuntimeException e) {
				glyphs = false;
			}
		}
		loaded.put(font, glyphs);
		return glyphs;
	}

	/**
	 * Draws the text at (x, y) through the matrix; returns the x after it. A colour with no alpha is drawn opaque; a
	 * glyph's own style colour wins over the colour given.
	 */
	public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
			MultiBufferSource buffers) {
		int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
		List<Glyph> all = glyphs(text);
		StringBuilder shown = new StringBuilder();
		int width = 0;
		for (Glyph g : all) {
			if (hasGlyphs(g.style.getFont(), new HashSet<>())) {
				shown.appendCodePoint(g.codePoint);
			} else {
				shown.append('\uFFFD');
			}
			width += advance(g);
		}
		if (buffers instanceof MultiBufferSource.BufferSource source && !all.isEmpty()) {
			Glyph first = all.get(0);
			int firstColor = first.style.getColor() == null ? argb : (argb & 0xFF000000) | first.style.getColor().getValue();
			Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0));
			source.gui.add(new GuiGraphics.Text(at.x, at.y, matrix.m00(), shown.toString(), firstColor,
					first.style.getFont(), dropShadow));
		}
		return (int) x + width;
	}
}
