/*
 * Block entity for the lucky block that keeps two ints, written to and read from the block's saved
 * data under the tags "luck" and "slbLuckBonus". The setters change only the in-memory fields.
 * loadAdditional restores both fields, and a tag that is absent reads as 0 through
 * CompoundTag.getInt.
 */
package dalleto.blockentity;

import dalleto.init.DalleToModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity du Lucky Block : son potentiel (luck, -100..100) et le bonus de luck ajouté
 * (slbLuckBonus), gardés dans les données sauvegardées du bloc.
 */
public class DalleToBlockEntity extends BlockEntity {
	private int luck;
	private int slbLuckBonus;

	public DalleToBlockEntity(BlockPos pos, BlockState state) {
		// The type is read from a deferred holder, so this constructor may only run after
		// block-entity registration has filled that holder.
		super(DalleToModBlocks.DEEP_LUCKY_BLOCK_ENTITY.get(), pos, state);
	}

	public void setLuck(int luck) {
		this.luck = luck;
	}

	public void setSlbLuckBonus(int slbLuckBonus) {
		this.slbLuckBonus = slbLuckBonus;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("luck", luck);
		tag.putInt("slbLuckBonus", slbLuckBonus);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		this.luck = tag.getInt("luck");
		this.slbLuckBonus = tag.getInt("slbLuckBonus");
	}
}
