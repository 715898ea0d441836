// Stand-in for Minecraft's Enchantments: the game's own enchantments that the mod names, with their max level
// and anvil cost, registered before the data packs load.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
	private static final String VANILLA = "sharpness 5 1, smite 5 2, bane_of_arthropods 5 2, knockback 2 2,"
			+ " fire_aspect 2 4, looting 3 4, sweeping_edge 3 4, efficiency 5 1, silk_touch 1 8, unbreaking 3 2,"
			+ " fortune 3 4, power 5 1, punch 2 4, flame 1 4, infinity 1 8, loyalty 3 2, impaling 5 4,"
			+ " riptide 3 4, channeling 1 8, multishot 1 4, quick_charge 3 2, piercing 4 1, mending 1 4,"
			+ " vanishing_curse 1 8";

	private Enchantments() {}

	public static void bootstrap(Registry<Enchantment> registry) {
		for (String entry : VANILLA.split(", ")) {
			String[] f = entry.split(" ");
			registry.register(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("minecraft", f[0])),
					new Enchantment(Component.translatable("enchantment.minecraft." + f[0]), Integer.parseInt(f[1]),
							Integer.parseInt(f[2])));
		}
	}
}
