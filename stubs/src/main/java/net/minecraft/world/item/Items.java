// Stand-in for Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;

/**
 * Gives each item here its name, and in the static block sets the durability and food components
 * that every new stack of those items copies from the item.
 */
public final class Items {
	public static final Item AIR = register("air", new Item());
	public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem());
	public static final Item TRIDENT = register("trident", new TridentItem());
	public static final Item BOW = register("bow", new BowItem());
	public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
	public static final Item SHIELD = register("shield", new ShieldItem());
	public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem());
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
	public static final Item ARROW = register("arrow", new Item());
	public static final Item POTION = register("potion", new Item());
	public static final Item ENDER_PEARL = register("ender_pearl", new Item());
	public static final Item BONE_MEAL = register("bone_meal", new Item());
	public static final Item WHEAT = register("wheat", new Item());
	public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item());
	public static final Item COD = register("cod", new Item());
	public static final Item COOKED_COD = register("cooked_cod", new Item());
	public static final Item CARROT = register("carrot", new Item());
	public static final Item POTATO = register("potato", new Item());
	public static final Item GOLDEN_CARROT = register("golden_carrot", new Item());
	public static final Item GOLDEN_APPLE = register("golden_apple", new Item());
	public static final Item COAL = register("coal", new Item());
	public static final Item FLINT = register("flint", new Item());
	public static final Item IRON_NUGGET = register("iron_nugget", new Item());
	public static final Item GOLD_NUGGET = register("gold_nugget", new Item());
	public static final Item RAW_IRON = register("raw_iron", new Item());
	public static final Item RAW_GOLD = register("raw_gold", new Item());
	public static final Item RAW_COPPER = register("raw_copper", new Item());
	public static final Item IRON_INGOT = register("iron_ingot", new Item());
	public static final Item GOLD_INGOT = register("gold_ingot", new Item());
	public static final Item COPPER_INGOT = register("copper_ingot", new Item());
	public static final Item DIAMOND = register("diamond", new Item());
	public static final Item EMERALD = register("emerald", new Item());
	public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item());
	public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item());
	public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", new Item());
	public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item());
	public static final Item MAGMA_CREAM = register("magma_cream", new Item());
	public static final Item ZOMBIE_HEAD = register("zombie_head", new Item());
	public static final Item SKELETON_SKULL = register("skeleton_skull", new Item());
	public static final Item CREEPER_HEAD = register("creeper_head", new Item());
	public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item());

	/** Durabilities and foods, as the game gives them. */
	static {
		durability(250, IRON_SWORD, IRON_AXE, IRON_PICKAXE, IRON_SHOVEL, IRON_HOE, TRIDENT);
		durability(1561, DIAMOND_SWORD, DIAMOND_AXE, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_HOE);
		durability(2031, NETHERITE_SWORD, NETHERITE_AXE, NETHERITE_PICKAXE, NETHERITE_SHOVEL, NETHERITE_HOE);
		durability(384, BOW);
		durability(465, CROSSBOW);
		durability(336, SHIELD);
		durability(64, FISHING_ROD);
		durability(432, ELYTRA);
		durability(55, LEATHER_HELMET);
		durability(80, LEATHER_CHESTPLATE);
		durability(75, LEATHER_LEGGINGS);
		durability(65, LEATHER_BOOTS);
		durability(165, IRON_HELMET);
		durability(240, IRON_CHESTPLATE);
		durability(225, IRON_LEGGINGS);
		durability(195, IRON_BOOTS);
		durability(363, DIAMOND_HELMET);
		durability(528, DIAMOND_CHESTPLATE);
		durability(495, DIAMOND_LEGGINGS);
		durability(429, DIAMOND_BOOTS);
		durability(407, NETHERITE_HELMET);
		durability(592, NETHERITE_CHESTPLATE);
		durability(555, NETHERITE_LEGGINGS);
		durability(481, NETHERITE_BOOTS);
		food(COD, 2, 0.4f, false);
		food(COOKED_COD, 5, 6f, false);
		food(CARROT, 3, 3.6f, false);
		food(POTATO, 1, 0.6f, false);
		food(GOLDEN_CARROT, 6, 14.4f, false);
		// Only the hunger and saturation are set for the golden apple; in Minecraft eating it also
		// gives regeneration and absorption, which this stub leaves out.
		food(GOLDEN_APPLE, 4, 9.6f, true);
	}

	private Items() {}

	/**
	 * No maximum stack size component is set for any item, unlike Minecraft, where items with a
	 * durability stack to 1 and most others to 64.
	 */
	private static void durability(int max, Item... items) {
		for (Item item : items) {
			item.components.put(DataComponents.MAX_DAMAGE, max);
			item.components.put(DataComponents.DAMAGE, 0);
		}
	}

	private static void food(Item item, int nutrition, float saturation, boolean canAlwaysEat) {
		item.components.put(DataComponents.FOOD, new FoodProperties(nutrition, saturation, canAlwaysEat));
	}

	/**
	 * Only the name field is set; Minecraft's registration also enters the item in the built-in
	 * item registry under that id.
	 */
	private static Item register(String name, Item item) {
		item.name = name;
		return item;
	}
}
