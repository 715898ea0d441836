// Stand-in for Minecraft's ResourceLocation: a namespaced id such as deep_lucky_block:warp.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
	public ResourceLocation {
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
		}
	}

	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}

	/** "ns:path", or "path" in the minecraft namespace; null when the text is no valid id. */
	public static ResourceLocation tryParse(String id) {
		int colon = id.indexOf(':');
		try {
			return colon < 0 ? new ResourceLocation("minecraft", id)
					: new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
