// Stand-in for NeoForge's IClientFluidTypeExtensions: how the client draws a fluid (textures and tint). The stand-in's
// fluids use block/<name>_still and block/<name>_flow; water is tinted with the plains' water colour.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
	ResourceLocation getStillTexture();

	ResourceLocation getFlowingTexture();

	/** ARGB. */
	int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos);

	static IClientFluidTypeExtensions of(FluidState state) {
		String name = state.getType().name;
		int tint = state.getType() == Fluids.WATER ? 0xFF3F76E4 : 0xFFFFFFFF;
		return new IClientFluidTypeExtensions() {
			@Override
			public ResourceLocation getStillTexture() {
				return ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + name + "_still");
			}

			@Override
			public ResourceLocation getFlowingTexture() {
				return ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + name + "_flow");
			}

			@Override
			public int getTintColor(FluidState s, BlockAndTintGetter getter, BlockPos pos) {
				return tint;
			}
		};
	}
}
