// Stand-in for Minecraft's MobEffectInstance: an effect on an entity, with its remaining ticks and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
	private final Holder<MobEffect> effect;
	private int duration;
	private final int amplifier;

	public MobEffectInstance(Holder<MobEffect> effect, int duration) {
		this(effect, duration, 0);
	}

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
		this(effect, duration, amplifier);
	}

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
			boolean showIcon) {
		this(effect, duration, amplifier);
	}

	public Holder<MobEffect> getEffect() {
		return effect;
	}

	public int getDuration() {
		return duration;
	}

	public int getAmplifier() {
		return amplifier;
	}

	/** One tick passes; false once the effect has run out. */
	public boolean tick() {
		return --duration > 0;
	}
}
