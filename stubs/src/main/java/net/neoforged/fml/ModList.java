// Stand-in for FML's ModList: the ids of the mods the loader loaded (the stand-in host's: the game, NeoForge and the
// mod it found).
package net.neoforged.fml;

import java.util.Set;

public class ModList {
	private static ModList instance;

	private final Set<String> modIds;

	/** Made by the loader once it has found the mods. */
	public ModList(Set<String> modIds) {
		this.modIds = Set.copyOf(modIds);
		instance = this;
	}

	public static ModList get() {
		return instance;
	}

	public boolean isLoaded(String modId) {
		return modIds.contains(modId);
	}
}
