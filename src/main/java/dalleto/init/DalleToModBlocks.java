package dalleto.init;

import dalleto.DalleToMod;
import dalleto.blockentity.DalleToBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocs du mod et leurs BlockEntity, enregistrés sur le bus du mod (voir {@link DalleToMod}).
 * Le Lucky Block n'a ici que ce que /dlb lui demande : être posé, porter son {@link DalleToBlockEntity}
 * et être cassé (ni objet, ni recette, ni loot table, ni modèle) ; propriétés par défaut, choix simple.
 */
public final class DalleToModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(Registries.BLOCK, DalleToMod.MODID);
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DalleToMod.MODID);

	public static final DeferredHolder<Block, Block> DEEP_LUCKY_BLOCK =
			REGISTRY.register("deep_lucky_block", () -> new DeepLuckyBlock(BlockBehaviour.Properties.of()));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DalleToBlockEntity>> DEEP_LUCKY_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("deep_lucky_block",
					() -> BlockEntityType.Builder.of(DalleToBlockEntity::new, DEEP_LUCKY_BLOCK.get()).build(null));

	private DalleToModBlocks() {}

	/** Le Lucky Block : sa pose crée son {@link DalleToBlockEntity}. */
	public static final class DeepLuckyBlock extends Block implements EntityBlock {
		public DeepLuckyBlock(BlockBehaviour.Properties properties) {
			super(properties);
		}

		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return new DalleToBlockEntity(pos, state);
		}
	}
}
