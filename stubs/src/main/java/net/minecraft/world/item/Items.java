// Stand-in for Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

public final class Items {
	public static final Item AIR = register("air", new Item());
	public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem());
	public static final Item TRIDENT = register("trident", new TridentItem());
	public static final Item BOW = register("bow", new BowItem());
	public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
	public static final Item SHIELD = register("shield", new ShieldItem());
	public static final Item FISHING_ROD = register("fishing_rod", new Item());
	public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item());
	public static final Item ELYTRA = register("elytra", new ElytraItem());
	public static final Item IRON_SWORD = register("iron_sword", new SwordItem());
	public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem());
	public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem());
	public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem());
	public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem());
	public static final Item LEATHER_LEGGINGS = register("leather_leggings", new ArmorItem());
	public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem());
	public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem());
	public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem());
	public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem());
	public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem());
	public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem());
	public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem());
	public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem());
	public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem());
	public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem());
	public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem());
	public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new ArmorItem());
	public static final Item NETHERITE_BOOTS = register("netherite_boots", new ArmorItem());
	public static final Item IRON_AXE = register("iron_axe", new AxeItem());
	public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem());
	public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem());
	public static final Item IRON_HOE = register("iron_hoe", new HoeItem());
	public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem());
	public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem());
	public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem());
	public static final Item DIAMOND_HOE = register("diamond_hoe", new HoeItem());
	public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem());
	public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem());
	public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new ShovelItem());
	public static final Item NETHERITE_HOE = register("netherite_hoe", new HoeItem());
	public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem());

	private Items() {}

	private static Item register(String name, Item item) {
		item.name = name;
		return item;
	}
}
