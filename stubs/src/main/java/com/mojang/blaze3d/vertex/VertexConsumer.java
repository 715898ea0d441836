// Stand-in for Mojang's VertexConsumer: where a renderer writes vertices, one attribute at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
	/** Starts a vertex at a position. */
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setColor(int red, int green, int blue, int alpha);

	/** The overlay's coordinates, packed as u | v << 16. */
	VertexConsumer setOverlay(int packedOverlay);

	/** The light map's coordinates, packed as block | sky << 16. */
	VertexConsumer setLight(int packedLight);

	VertexConsumer setNormal(float x, float y, float z);

	/** The colour as one ARGB int. */
	default VertexConsumer setColor(int argb) {
		return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
	}

	/** A whole vertex of an entity-like format at once. */
	default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
			float normalX, float normalY, float normalZ) {
		addVertex(x, y, z);
		setColor(color);
		setUv(u, v);
		setOverlay(packedOverlay);
		setLight(packedLight);
		setNormal(normalX, normalY, normalZ);
	}

	/** Starts a vertex at the position the pose matrix makes of (x, y, z). */
	default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
		return addVertex(p.x(), p.y(), p.z());
	}
}
