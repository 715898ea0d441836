// Stand-in for Mojang's VertexConsumer: where a renderer writes vertices, one attribute at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
	/** Starts a vertex at a position. */
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setColor(int red, int green, int blue, int alpha);

	/** The packed light (block light in the low 16 bits, sky light in the high ones). */
	VertexConsumer setLight(int packedLight);

	VertexConsumer setNormal(float x, float y, float z);

	/** Starts a vertex at the position the pose matrix makes of (x, y, z). */
	default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
		return addVertex(p.x(), p.y(), p.z());
	}
}
