// Stand-in for Minecraft's player Abilities.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean flying;
	/** Blocks and items are not used up (creative). */
	public boolean instabuild;
	private float flyingSpeed = 0.05f;
	private float walkingSpeed = 0.1f;

	public float getFlyingSpeed() {
		return flyingSpeed;
	}

	public void setFlyingSpeed(float flyingSpeed) {
		this.flyingSpeed = flyingSpeed;
	}

	public void setWalkingSpeed(float walkingSpeed) {
		this.walkingSpeed = walkingSpeed;
	}
}
