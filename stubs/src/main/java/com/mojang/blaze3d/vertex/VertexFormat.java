// Stand-in for Mojang's VertexFormat: the attributes each vertex of a buffer carries, and how vertices make shapes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
	private final List<VertexFormatElement> elements;

	public VertexFormat(VertexFormatElement... elements) {
		this.elements = List.of(elements);
	}

	public List<VertexFormatElement> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return "VertexFormat" + elements.stream().map(VertexFormatElement::name).toList();
	}

	public enum Mode {
		QUADS
	}
}
