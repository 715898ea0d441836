// Stand-in for Mojang's BufferBuilder: fills the vertices of one batch. With no GPU behind the stand-in renderer,
// each vertex is kept as numbers so a test can read what was drawn. As the game's, it fails on a vertex that lacks
// an attribute of its format and ignores the attributes its format does not have.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BufferBuilder implements VertexConsumer {
	/** One vertex: its position and, where the format has them, its texture coordinates, colour, light and normal. */
	public static final class Vertex {
		public float x, y, z, u, v;
		public int red, green, blue, alpha;
		/** The packed light and the normal, where the format has them. */
		public int light;
		public float normalX, normalY, normalZ;

		@Override
		public String toString() {
			return "(" + x + ", " + y + ", " + z + ")";
		}
	}

	private final VertexFormat format;
	private final List<Vertex> vertices = new ArrayList<>();
	/** The attributes of the last vertex not written yet. */
	private final Set<VertexFormatElement> toFill = new LinkedHashSet<>();

	public BufferBuilder(VertexFormat format) {
		this.format = format;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		endLastVertex();
		Vertex vertex = new Vertex();
		vertex.x = x;
		vertex.y = y;
		vertex.z = z;
		vertices.add(vertex);
		toFill.addAll(format.getElements());
		toFill.remove(VertexFormatElement.POSITION);
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		if (fill(VertexFormatElement.UV0)) {
			vertices.getLast().u = u;
			vertices.getLast().v = v;
		}
		return this;
	}

	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		if (fill(VertexFormatElement.COLOR)) {
			Vertex vertex = vertices.getLast();
			vertex.red = red;
			vertex.green = green;
			vertex.blue = blue;
			vertex.alpha = alpha;
		}
		return this;
	}

	@Override
	public VertexConsumer setLight(int packedLight) {
		if (fill(VertexFormatElement.UV2)) {
			vertices.getLast().light = packedLight;
		}
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		if (fill(VertexFormatElement.NORMAL)) {
			Vertex vertex = vertices.getLast();
			vertex.normalX = x;
			vertex.normalY = y;
			vertex.normalZ = z;
		}
		return this;
	}

	/** The vertices written, the last one complete. */
	public List<Vertex> build() {
		endLastVertex();
		return List.copyOf(vertices);
	}

	private boolean fill(VertexFormatElement element) {
		if (vertices.isEmpty()) {
			throw new IllegalStateException("Not building!");
		}
		return format.getElements().contains(element) && toFill.remove(element);
	}

	private void endLastVertex() {
		if (!toFill.isEmpty()) {
			throw new IllegalStateException("Missing elements in vertex: "
					+ toFill.stream().map(VertexFormatElement::name).toList());
		}
	}
}
