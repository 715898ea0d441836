// Stand-in for Minecraft's DustParticleOptions: coloured dust.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
	public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");

	private final Vector3f color;

	/**
	 * The scale is discarded here; the game's options keep it.
	 */
	public DustParticleOptions(Vector3f color, float scale) {
		this.color = color;
	}

	public Vector3f getColor() {
		return color;
	}

	@Override
	public ParticleType<DustParticleOptions> getType() {
		return DUST;
	}
}
