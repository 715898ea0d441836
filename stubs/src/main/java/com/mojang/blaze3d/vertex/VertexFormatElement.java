// Stand-in for Mojang's VertexFormatElement: one attribute of a vertex (position, texture coordinates, colour...).
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String name) {
	public static final VertexFormatElement POSITION = new VertexFormatElement("Position");
	public static final VertexFormatElement COLOR = new VertexFormatElement("Color");
	public static final VertexFormatElement UV0 = new VertexFormatElement("UV0");
	/** The light at the vertex (sky and block light, packed). */
	public static final VertexFormatElement UV2 = new VertexFormatElement("UV2");
	public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal");
}
