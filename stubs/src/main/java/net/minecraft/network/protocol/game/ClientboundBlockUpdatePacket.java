// Stand-in for Minecraft's ClientboundBlockUpdatePacket: tells a client the block at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<Object> {
	/** The level's own block at the position. */
	public ClientboundBlockUpdatePacket(Level level, BlockPos pos) {
		this(pos, level.getBlockState(pos));
	}
}
