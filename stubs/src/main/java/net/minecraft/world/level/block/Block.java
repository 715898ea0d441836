// Stand-in for Minecraft's Block: a kind of block with its map colour and default state.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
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

	/** Its registry name, given by Blocks. */
	String name;

	public String getDescriptionId() {
		return "block.minecraft." + name;
	}

	/** What the game's block properties and tag data say of the block; Blocks sets them where it makes it. */
	public boolean hasCollision = true;
	public final Set<TagKey<Block>> tags = new HashSet<>();
}
