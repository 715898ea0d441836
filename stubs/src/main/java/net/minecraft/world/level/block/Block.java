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
	private boolean hasCollision = true;
	private final Set<TagKey<Block>> tags = new HashSet<>();

	/** Things walk through it (air, fluids, plants, fire). */
	Block noCollision() {
		hasCollision = false;
		return this;
	}

	public boolean hasCollision() {
		return hasCollision;
	}

	/** The block is in the tag (as the game's tag files say; Blocks fills the tags). */
	public boolean hasTag(TagKey<Block> tag) {
		return tags.contains(tag);
	}

	void addTag(TagKey<Block> tag) {
		tags.add(tag);
	}

	public String getDescriptionId() {
		return "block.minecraft." + name;
	}
}
