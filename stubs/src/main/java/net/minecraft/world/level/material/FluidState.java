// Stand-in for Minecraft's FluidState: the fluid a block holds (the stand-in's world has only the empty one).
package net.minecraft.world.level.material;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState();

	private FluidState() {}

	public boolean isEmpty() {
		return this == EMPTY;
	}
}
