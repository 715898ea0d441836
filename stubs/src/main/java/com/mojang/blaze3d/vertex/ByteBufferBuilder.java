// Stand-in for Mojang's ByteBufferBuilder: the memory a buffer source builds its vertices in. The stand-in renderer
// keeps vertices as numbers (see BufferBuilder), so this only holds the size asked for.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
	private final int capacity;

	public ByteBufferBuilder(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public String toString() {
		return "ByteBufferBuilder[" + capacity + " bytes]";
	}
}
