// Stand-in for Minecraft's Block: a kind of block with its map colour and default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
	private final MapColor mapColor;
	private final BlockState defaultState;

	public Block(int mapColor) {
		this.mapColor = new MapColor(mapColor);
		this.defaultState = new BlockState(this);
	}

	public MapColor defaultMapColor() {
		return mapColor;
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}
}
