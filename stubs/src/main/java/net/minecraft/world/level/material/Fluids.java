// Stand-in for Minecraft's Fluids: the fluids of the stand-in's world.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid("empty");
	public static final Fluid WATER = new Fluid("water");

	private Fluids() {}
}
