/*
 * Entry point built by the mod loader with the mod event bus: it hooks payload registration onto
 * that bus and attaches the block and block-entity deferred registers, so both fill when
 * registration runs.
 */
package dalleto;

import dalleto.init.DalleToModBlocks;
import dalleto.network.DeepPayloads;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(DalleToMod.MODID)
public class DalleToMod {
	public static final String MODID = "deep_lucky_block";
	public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

	public DalleToMod(IEventBus modEventBus) {
		modEventBus.addListener(DeepPayloads::register);
		DalleToModBlocks.REGISTRY.register(modEventBus);
		DalleToModBlocks.BLOCK_ENTITIES.register(modEventBus);
	}
}
