// Stand-in for Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

public final class Items {
	public static final Item AIR = register("air", new Item());
	public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem());
	public static final Item TRIDENT = register("trident", new TridentItem());
	public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem());

	private Items() {}

	private static Item register(String name, Item item) {
		item.name = name;
		return item;
	}
}
