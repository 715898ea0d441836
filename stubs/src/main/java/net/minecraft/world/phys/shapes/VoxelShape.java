// Stand-in for Minecraft's VoxelShape: the shape of a block (its collision box), in the block's own coordinates.
// The stand-in's blocks are whole cubes or have no collision at all, so a shape is one box or nothing.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
	/** The whole block. */
	public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
	/** No shape: nothing collides. */
	public static final VoxelShape EMPTY = new VoxelShape(null);

	@Nullable
	private final AABB box;

	private VoxelShape(@Nullable AABB box) {
		this.box = box;
	}

	public boolean isEmpty() {
		return box == null;
	}

	/** The shape's highest coordinate along the axis; an empty shape has none (negative infinity). */
	public double max(Direction.Axis axis) {
		if (box == null) {
			return Double.NEGATIVE_INFINITY;
		}
		return switch (axis) {
			case X -> box.maxX;
			case Y -> box.maxY;
			case Z -> box.maxZ;
		};
	}
}
