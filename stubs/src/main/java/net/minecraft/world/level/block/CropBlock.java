// Stand-in for Minecraft's CropBlock: a plant that grows through ages 0 to 7, one block state per age.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
	private final List<BlockState> byAge = new ArrayList<>();

	public CropBlock(int mapColor) {
		super(mapColor);
		hasCollision = false;
		byAge.add(defaultBlockState());
		while (byAge.size() <= getMaxAge()) {
			byAge.add(new BlockState(this));
		}
	}

	public int getMaxAge() {
		return 7;
	}

	public int getAge(BlockState state) {
		return byAge.indexOf(state);
	}

	public BlockState getStateForAge(int age) {
		return byAge.get(age);
	}

	public boolean isMaxAge(BlockState state) {
		return getAge(state) >= getMaxAge();
	}
}
