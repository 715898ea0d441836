// Stand-in for Mojang's DefaultVertexFormat: the game's vertex formats the mod names.
package com.mojang.blaze3d.vertex;

/**
 * Each format lists only its attributes, with none of the byte sizes or offsets the game's formats
 * carry.
 */
public final class DefaultVertexFormat {
	private DefaultVertexFormat() {}

	public static final VertexFormat POSITION = new VertexFormat(VertexFormatElement.POSITION);
	public static final VertexFormat POSITION_COLOR = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR);
	public static final VertexFormat POSITION_TEX_COLOR =
			new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR);
	public static final VertexFormat NEW_ENTITY = new VertexFormat(VertexFormatElement.POSITION,
			VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2,
			VertexFormatElement.NORMAL);
	/** The blocks' format. */
	public static final VertexFormat BLOCK = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR,
			VertexFormatElement.UV0, VertexFormatElement.UV2, VertexFormatElement.NORMAL);
}
