// Stand-in for Minecraft's Camera: where a frame is seen from. First person only: at the entity's eyes, turned by
// its yaw and pitch.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private final Quaternionf rotation = new Quaternionf();
	private final Vector3f up = new Vector3f(0, 1, 0);
	private final Vector3f left = new Vector3f(1, 0, 0);

	/** The stand-in's entities keep no previous position, so the camera sits where the entity is now. */
	public void setup(Entity entity) {
		position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
		// Turns the view's axes (forward -z, up +y, left -x) so that forward is the entity's look (yaw 0 looks
		// along +z, a positive pitch looks down).
		rotation.rotationYXZ((float) Math.PI - entity.getYRot() * Mth.DEG_TO_RAD, -entity.getXRot() * Mth.DEG_TO_RAD, 0);
		up.set(0, 1, 0).rotate(rotation);
		left.set(-1, 0, 0).rotate(rotation);
	}

	public Vec3 getPosition() {
		return position;
	}

	public Quaternionf rotation() {
		return rotation;
	}

	public Vector3f getUpVector() {
		return up;
	}

	public Vector3f getLeftVector() {
		return left;
	}
}
