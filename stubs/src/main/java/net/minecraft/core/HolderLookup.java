// Stand-in for Minecraft's HolderLookup: here only Provider, the registries handed to saving and loading.
package net.minecraft.core;

public interface HolderLookup {
	interface Provider {}
}
