// Stand-in for Minecraft's Resource: one file of a resource pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
	/** Opens the file's bytes. */
	public interface IoSupplier {
		InputStream get() throws IOException;
	}

	private final IoSupplier streamSupplier;

	public Resource(IoSupplier streamSupplier) {
		this.streamSupplier = streamSupplier;
	}

	public InputStream open() throws IOException {
		return streamSupplier.get();
	}
}
