// Stand-in for Minecraft's BlockHitResult: a hit on a block.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
	private final boolean miss;

	public BlockHitResult(Vec3 location) {
		this(location, false);
	}

	private BlockHitResult(Vec3 location, boolean miss) {
		super(location);
		this.miss = miss;
	}

	/** A ray that reached its end without meeting a block. */
	public static BlockHitResult miss(Vec3 location) {
		return new BlockHitResult(location, true);
	}

	@Override
	public Type getType() {
		return miss ? Type.MISS : Type.BLOCK;
	}
}
