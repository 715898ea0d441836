// Stand-in for Minecraft's Fluid: a kind of fluid (see Fluids).
package net.minecraft.world.level.material;

public class Fluid {
	/** The fluid's name, which its textures are named after (block/<name>_still, block/<name>_flow). */
	public final String name;

	public Fluid(String name) {
		this.name = name;
	}

	/** The stand-in has only source fluids, so a fluid is the same as itself only. */
	public boolean isSame(Fluid other) {
		return this == other;
	}
}
