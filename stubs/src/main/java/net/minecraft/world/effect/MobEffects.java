// Stand-in for Minecraft's MobEffects: the status effects the mod gives, each one holder.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
	/**
	 * Direct holders in no registry, unlike the game's registered ones.
	 */
	public static final Holder<MobEffect> ABSORPTION = Holder.direct(new MobEffect("absorption"));
	public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("blindness"));
	/**
	 * The game registers this as nausea; damage_boost, damage_resistance, dig_slowdown, dig_speed,
	 * jump and both movement effects also have other registry ids there.
	 */
	public static final Holder<MobEffect> CONFUSION = Holder.direct(new MobEffect("confusion"));
	public static final Holder<MobEffect> DAMAGE_BOOST = Holder.direct(new MobEffect("damage_boost"));
	public static final Holder<MobEffect> DAMAGE_RESISTANCE = Holder.direct(new MobEffect("damage_resistance"));
	public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect("darkness"));
	public static final Holder<MobEffect> DIG_SLOWDOWN = Holder.direct(new MobEffect("dig_slowdown"));
	public static final Holder<MobEffect> DIG_SPEED = Holder.direct(new MobEffect("dig_speed"));
	public static final Holder<MobEffect> DOLPHINS_GRACE = Holder.direct(new MobEffect("dolphins_grace"));
	public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect("fire_resistance"));
	public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("glowing"));
	public static final Holder<MobEffect> HUNGER = Holder.direct(new MobEffect("hunger"));
	public static final Holder<MobEffect> INVISIBILITY = Holder.direct(new MobEffect("invisibility"));
	public static final Holder<MobEffect> JUMP = Holder.direct(new MobEffect("jump"));
	public static final Holder<MobEffect> LEVITATION = Holder.direct(new MobEffect("levitation"));
	public static final Holder<MobEffect> LUCK = Holder.direct(new MobEffect("luck"));
	public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect("movement_slowdown"));
	public static final Holder<MobEffect> MOVEMENT_SPEED = Holder.direct(new MobEffect("movement_speed"));
	public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect("night_vision"));
	public static final Holder<MobEffect> POISON = Holder.direct(new MobEffect("poison"));
	public static final Holder<MobEffect> REGENERATION = Holder.direct(new MobEffect("regeneration"));
	public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect("slow_falling"));
	public static final Holder<MobEffect> WATER_BREATHING = Holder.direct(new MobEffect("water_breathing"));
	public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("weakness"));
	public static final Holder<MobEffect> WITHER = Holder.direct(new MobEffect("wither"));

	private MobEffects() {}
}
