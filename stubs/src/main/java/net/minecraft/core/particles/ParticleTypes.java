// Stand-in for Minecraft's ParticleTypes: the particle types the mod names, each one instance.
package net.minecraft.core.particles;

/**
 * Unlike the game, which registers each of these in the particle type registry, this stub keeps
 * them in no registry, so they are told apart only by identity and their names serve only
 * toString.
 */
public final class ParticleTypes {
	public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
	public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType("angry_villager");
	public static final SimpleParticleType ASH = new SimpleParticleType("ash");
	public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble");
	public static final SimpleParticleType BUBBLE_COLUMN_UP = new SimpleParticleType("bubble_column_up");
	public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType("bubble_pop");
	public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
	public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType("cherry_leaves");
	public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
	public static final SimpleParticleType COMPOSTER = new SimpleParticleType("composter");
	public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
	public static final SimpleParticleType CURRENT_DOWN = new SimpleParticleType("current_down");
	public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType("damage_indicator");
	public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType("dragon_breath");
	public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
	public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
	public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit");
	public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
	public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
	public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
	public static final SimpleParticleType FALLING_DRIPSTONE_LAVA = new SimpleParticleType("falling_dripstone_lava");
	public static final SimpleParticleType FALLING_HONEY = new SimpleParticleType("falling_honey");
	public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
	public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
	public static final SimpleParticleType FLASH = new SimpleParticleType("flash");
	public static final SimpleParticleType GLOW = new SimpleParticleType("glow");
	public static final SimpleParticleType GUST = new SimpleParticleType("gust");
	public static final SimpleParticleType GUST_EMITTER_SMALL = new SimpleParticleType("gust_emitter_small");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
	public static final SimpleParticleType HEART = new SimpleParticleType("heart");
	public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType("item_slime");
	public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
	public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
	public static final SimpleParticleType NAUTILUS = new SimpleParticleType("nautilus");
	public static final SimpleParticleType POOF = new SimpleParticleType("poof");
	public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
	public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
	public static final SimpleParticleType SCULK_CHARGE_POP = new SimpleParticleType("sculk_charge_pop");
	public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType("sculk_soul");
	public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
	public static final SimpleParticleType SMALL_GUST = new SimpleParticleType("small_gust");
	public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
	public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
	public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType("sonic_boom");
	public static final SimpleParticleType SOUL = new SimpleParticleType("soul");
	public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
	public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
	public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink");
	public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack");
	public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
	public static final SimpleParticleType UNDERWATER = new SimpleParticleType("underwater");
	public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
	public static final SimpleParticleType WHITE_ASH = new SimpleParticleType("white_ash");
	public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("white_smoke");
	public static final SimpleParticleType WITCH = new SimpleParticleType("witch");

	private ParticleTypes() {}
}
