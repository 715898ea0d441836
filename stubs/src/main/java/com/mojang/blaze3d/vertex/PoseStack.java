// Stand-in for Mojang's PoseStack: a stack of transforms (JOML matrices) a renderer applies to what it draws.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.add(new Pose(new Matrix4f()));
	}

	public Pose last() {
		return poses.getLast();
	}

	public void mulPose(Quaternionf rotation) {
		last().pose.rotate(rotation);
	}

	/** A copy of the top transform goes on the stack, to be changed and then dropped by popPose. */
	public void pushPose() {
		poses.addLast(new Pose(new Matrix4f(last().pose)));
	}

	public void popPose() {
		poses.removeLast();
	}

	public void translate(double x, double y, double z) {
		translate((float) x, (float) y, (float) z);
	}

	public void translate(float x, float y, float z) {
		last().pose.translate(x, y, z);
	}

	public void scale(float x, float y, float z) {
		last().pose.scale(x, y, z);
	}

	/** The transform at the top of the stack. */
	public static final class Pose {
		final Matrix4f pose;

		Pose(Matrix4f pose) {
			this.pose = pose;
		}

		public Matrix4f pose() {
			return pose;
		}
	}
}
