// Stand-in for Minecraft's Block: a kind of block with its map colour and default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
	/** Every block state made, in order: a state's id is its place here (air, made first, is 0). */
	private static final List<BlockState> STATE_IDS = new ArrayList<>();

	private final MapColor mapColor;
	private final BlockState defaultState;

	public Block(int mapColor) {
		this.mapColor = new MapColor(mapColor);
		this.defaultState = new BlockState(this);
		STATE_IDS.add(defaultState);
	}

	public Block(BlockBehaviour.Properties properties) {
		this(properties.mapColor.col);
	}

	/** The state's numeric id, as sent to clients (in level events, for one). */
	public static int getId(BlockState state) {
		return STATE_IDS.indexOf(state);
	}

	public MapColor defaultMapColor() {
		return mapColor;
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	/** block.<namespace>.<path> of its name in the block registry. */
	public String getDescriptionId() {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
		return "block." + id.getNamespace() + "." + id.getPath();
	}

	/** What the game's block properties and tag data say of the block; Blocks sets them where it makes it. */
	public boolean hasCollision = true;
	public boolean canOcclude = true;
	public FluidState fluidState = FluidState.EMPTY;
	public final Set<TagKey<Block>> tags = new HashSet<>();
}
