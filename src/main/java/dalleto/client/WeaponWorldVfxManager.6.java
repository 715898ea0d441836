package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager { 

	// Draws a voxel swing slash; the instance seed picks a style and jitters radius, thickness, sweep and tilt.
	private static void renderVoxelSwingSlash(final VertexConsumer vc, final Matrix4f mat, final Vector3f tmp, final Vec3 cam, final VfxInstance inst, final float age) {
		// Offsets are taken relative to the camera so the floats stay small near the viewer; the
		// emit helpers work in this camera-relative space.
		final float ox = (float) (inst.x - cam.x);
		final float oy = (float) (inst.y - cam.y);
		final float oz = (float) (inst.z - cam.z);
		if (inst.effect == WeaponVisualEffectId.SPECTRAL_REACH) {
			final float tx = (float) (inst.tx - cam.x);
			final float ty = (float) (inst.ty - cam.y);
			final float tz = (float) (inst.tz - cam.z);
			// The beam reaches its target once age is about 0.43 (1 / 2.3), then holds there while
			// the alpha keeps fading.
			final float t = Math.min(1.0F, age * 2.3F);
			emitSteppedVoxelLine(vc, mat, tmp, ox, oy, oz, Mth.lerp(t, ox, tx), Mth.lerp(t, oy, ty), Mth.lerp(t, oz, tz), 0.045F, 16777215, inst.effect.primaryRgb, Math.round(230.0F * (1.0F - age)));
			return;
		}
		float sweepDeg = switch (inst.effect) {
			case ANNIHILATING_ARC -> 175.0F;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT -> 150.0F;
			case CARNAGE_BERSERK -> 320.0F;
			default -> 125.0F;
		};
		float radius = switch (inst.effect) {
			case ANNIHILATING_ARC -> 2.1F + 0.95F * age;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT, CARNAGE_BERSERK -> 1.6F + 0.45F * age;
			default -> 1.35F + 0.22F * age;
		};
		float finalHalf = switch (inst.effect) {
			case ANNIHILATING_ARC -> 0.058F;
			case MOLTEN_FIRE_WAVE, SOUL_FIRE_CRESCENT, CARNAGE_BERSERK, SEISMIC_TECTONIC -> 0.048F;
			case RAZOR_GLEAM -> 0.032F;
			default -> 0.038F;
		};
		// Folds the high and middle bits of the 64-bit seed into the int, so every part of the
		// seed can change the salt.
		final int randomSalt = (int) (inst.seed ^ inst.seed >>> 32 ^ inst.seed >>> 17);
		// floorMod keeps the style in 0..5 even when the salt is negative.
		final int style = Math.floorMod(randomSalt, 6);
		// Each jitter hashes the same salt with its own constant, so radius, thickness, sweep and
		// tilt do not all read one value.
		radius *= 0.4824F + 0.2353F * pixelHash(23063, randomSalt);
		finalHalf *= 0.78F + 0.55F * pixelHash(29123, randomSalt);
		sweepDeg *= 0.88F + 0.24F * pixelHash(14769, randomSalt);
		final float randomTilt = inst.tiltRad + (pixelHash(4567, randomSalt) - 0.5F) * 0.7F;
		// Style multipliers apply on top of the per-seed jitter; style 0 keeps the jittered values
		// as they are.
		switch (style) {
			case 1 -> {
				radius *= 1.2F;
				finalHalf *= 0.6F;
				sweepDeg *= 1.1F;
			}
			case 2 -> {
				radius *= 0.88F;
				finalHalf *= 1.75F;
				sweepDeg *= 0.88F;
			}
			case 3 -> {
				radius *= 1.06F;
				finalHalf *= 0.82F;
			}
			case 4 -> {
				radius *= 1.08F;
				finalHalf *= 0.92F;
			}
			case 5 -> {
				radius *= 1.26F;
				finalHalf *= 1.2F;
				sweepDeg *= 0.72F;
			}
			default -> {
			}
		}
		final boolean windSlash = inst.effect == WeaponVisualEffectId.ZEPHYR_WIND_LANCE || inst.effect == WeaponVisualEffectId.SANDSTORM_DUNE || inst.effect == WeaponVisualEffectId.TEMPEST_EYE;
		// Quadratic fade, slow at first: at age 0.5 the alpha is round(238 * 0.75) = 179.
		int finalAlpha = Math.round(238.0F * (1.0F - age * age));
		// Wind effects are excluded here, so they never get the earth, void or chaos look even if
		// their element matches.
		final boolean heavy = !windSlash && inst.effect.element() == DeepElement.EARTH;
		final boolean voidSlash = !windSlash && inst.effect.element() == DeepElement.VOID;
		final boolean chaosSlash = !windSlash && inst.effect.element() == DeepElement.CHAOS;
		int slashCore = heavy ? 7030054 : inst.effect.primaryRgb;
		int slashTrail = heavy ? 3876374 : inst.effect.secondaryRgb;
		int slashTip = heavy ? 7972683 : 16777215;
		int texture = heavy ? 1 : 0;
		if (voidSlash) {
			texture = 2;
			slashCore = 2949187;
			slashTrail = 918038;
			slashTip = 14136567;
			finalHalf *= 0.58F;
			finalAlpha = Math.round(118.0F * (1.0F - age * age));
		}
		if (windSlash) {
			radius *= 1.24F;
			finalHalf *= 0.62F;
			// The wind sweep is capped at 172 degrees after the 1.1x widening.
			sweepDeg = Math.min(172.0F, sweepDeg * 1.1F);
			finalAlpha = Math.round(152.0F * (1.0F - age * age));
			slashCore = 10482396;
			slashTrail = 6275244;
			slashTip = 15400952;
		}
		if (chaosSlash) {
			slashCore = 2366010;
			slashTrail = 920090;
			slashTip = 15260927;
			finalHalf *= 0.56F;
			finalAlpha = Math.round(96.0F * (1.0F - age * age));
		}
		emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf, sweepDeg, age, slashCore, slashTrail, finalAlpha, style, slashTip, texture);
		// Style 4 adds a smaller, thinner inner arc, drawn with connection style 0 so its voxels
		// are linked by lines.
		if (style == 4) {
			emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt + 0.08F, radius * 0.86F, finalHalf * 0.62F, sweepDeg * 0.96F, age, heavy ? 7753773 : voidSlash ? 2629751 : inst.effect.secondaryRgb, heavy ? 4203543 : voidSlash ? 331045 : inst.effect.primaryRgb, Math.round(finalAlpha * 0.82F), 0, slashTip, texture);
		}
		// Void and chaos add an extra pass through their own managers, which take world positions
		// rather than camera-relative ones.
		if (voidSlash)
			emitVoidPortalSlashArc(cam, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf, sweepDeg, age, style);
		if (chaosSlash)
			emitChaosPixelSlashArc(cam, ox, oy, oz, inst.yawDeg, inst.pitchDeg, randomTilt, radius, finalHalf * 1.7F, sweepDeg, age, style);
		// The prism edge adds a second arc with mirrored, reduced tilt, crossing the first.
		if (inst.effect == WeaponVisualEffectId.SUPREME_PRISM_EDGE) {
			emitVoxelSlashArc(vc, mat, tmp, ox, oy, oz, inst.yawDeg, inst.pitchDeg, -randomTilt * 0.85F, radius * 0.92F, finalHalf * 0.85F, sweepDeg * 0.88F, age, inst.effect.secondaryRgb, 16777215, Math.round(finalAlpha * 0.85F), style, 16777215, 0);
		}
	}

	private static void emitVoxelSlashArc(final VertexConsumer vc, final Matrix4f mat, final Vector3f tmp, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int coreRgb, final int trailRgb, final int peakAlpha, final int connectionStyle, final int tipRgb, final int texture) {
		// Arcs this faint are skipped whole, along with their loop.
		if (peakAlpha <= 6) {
			return;
		}
		// Builds forward, right and up vectors from yaw and pitch; right has no y part, so the
		// tilted side vector only gets y from up.
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		// The tilt rotates the right vector toward up, which sets the plane the arc sweeps
		// through.
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		final float degreesPerVoxel = switch (connectionStyle) {
			case 3 -> 8.0F;
			case 1 -> 3.0F;
			case 2 -> 4.2F;
			case 0, 4 -> 3.4F;
			default -> 4.8F;
		};
		// At least 14 voxels; e.g. a 125 degree sweep at 3.4 degrees per voxel gives round(36.76)
		// = 37 steps.
		final int pixelSteps = Math.max(14, Math.round(sweepDeg / degreesPerVoxel));
		float prevX = 0.0F;
		float prevY = 0.0F;
		float prevZ = 0.0F;
		boolean hasPrev = false;
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		// The head reaches the far end when progress is about 0.74 (1 / 1.35). Voxels up to 0.15
		// ahead of it are drawn, and those more than 0.68 behind are dropped.
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			// Style 3 leaves gaps by dropping every fourth voxel, except near the head.
			if (distBehind > 0.68F || connectionStyle == 3 && i % 4 == 1 && distBehind > 0.08F) {
				continue;
			}
			// The angle runs from -halfArc to +halfArc, so the arc is centred on the forward
			// direction.
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			// The taper is 0 at both ends and 1 mid-arc, so voxel size runs from 0.55x to 1.3x the
			// base half size.
			final float taper = Mth.sin(u * 3.1415927F);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			// Positions snap to a 1/16-block grid for the pixel look.
			final float px = quantize(cx + dirX * shapedRadius, 0.0625F);
			final float py = quantize(cy + dirY * shapedRadius, 0.0625F);
			final float pz = quantize(cz + dirZ * shapedRadius, 0.0625F);
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			final float hs = baseHalfSize * (0.55F + 0.75F * taper) * (isHead ? 1.25F : 1.0F);
			// Colour bands: tip within 0.12 of the head, core up to 0.28 behind it, trail beyond
			// that.
			int rgb = isHead ? tipRgb : distBehind < 0.28F ? coreRgb : trailRgb;
			if (texture == 2 && !isHead) {
				// The tone depends only on the index and style, so the pattern stays the same from
				// frame to frame instead of flickering.
				final int tone = Math.min(4, (int) (pixelHash(49933, i * 29 + connectionStyle * 211) * 5.0F));
				rgb = switch (tone) {
					case 0 -> 918038;
					case 1 -> 331045;
					case 2 -> 2949187;
					case 3 -> 2629751;
					default -> 7082916;
				};
			} else if (texture == 1 && !isHead) {
				final int tone = Math.min(4, (int) (pixelHash(58481, i * 31 + connectionStyle * 137) * 5.0F));
				rgb = switch (tone) {
					case 0 -> 3481878;
					case 1 -> 4861210;
					case 2 -> 6044442;
					case 3 -> 7030054;
					default -> 8409902;
				};
			}
			// Alpha falls with distance behind the head but never below 20%: at 0.5 behind the
			// factor is 0.325, and at 0.6 it would be 0.19, so it clamps to 0.2.
			final int a = Math.round(peakAlpha * Math.max(0.2F, 1.0F - Math.max(0.0F, distBehind) * 1.35F));
			emitVoxelCube(vc, mat, tmp, px, py, pz, hs, hs, hs, rgb, a);
			// prev is updated only for drawn voxels, so a connecting line bridges any voxels that
			// were skipped.
			if ((connectionStyle == 0 || connectionStyle == 4) && hasPrev) {
				emitSteppedVoxelLine(vc, mat, tmp, prevX, prevY, prevZ, px, py, pz, hs * 0.48F, coreRgb, trailRgb, Math.round(a * 0.72F));
			}
			// Style 2 gets two inner layers, style 1 none, and every other style one.
			final int radialLayers = connectionStyle == 2 ? 3 : connectionStyle == 1 ? 1 : 2;
			for (int layer = 1; layer < radialLayers; ++layer) {
				// Inner layers are left out near the arc ends, where the taper is small.
				if (taper < 0.2F) {
					continue;
				}
				final float inset = baseHalfSize * (1.65F + 0.55F * (layer - 1));
				final float layerHalf = hs * (layer == 1 ? 0.78F : 0.64F);
				final float pxIn = quantize(cx + dirX * (shapedRadius - inset), 0.0625F);
				final float pyIn = quantize(cy + dirY * (shapedRadius - inset), 0.0625F);
				final float pzIn = quantize(cz + dirZ * (shapedRadius - inset), 0.0625F);
				emitVoxelCube(vc, mat, tmp, pxIn, pyIn, pzIn, layerHalf, layerHalf, layerHalf, trailRgb, Math.round(a * (0.8F - layer * 0.1F)));
			}
			prevX = px;
			prevY = py;
			prevZ = pz;
			hasPrev = true;
		}
	}

	private static void emitVoidPortalSlashArc(final Vec3 cam, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int connectionStyle) {
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		final int pixelSteps = Math.max(12, Math.round(sweepDeg / 4.2F));
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			if (distBehind > 0.68F) {
				continue;
			}
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			final float taper = Mth.sin(u * 3.1415927F);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			float half = baseHalfSize * (0.95F + 1.25F * taper) * (isHead ? 1.55F : 1.0F);
			half *= Math.max(0.22F, 1.0F - Math.max(0.0F, distBehind) * 1.15F);
			final float px = cx + dirX * shapedRadius;
			final float py = cy + dirY * shapedRadius;
			final float pz = cz + dirZ * shapedRadius;
			// The camera is added back because queueCube takes world coordinates. The last
			// argument advances with both u and progress.
			VoidPortalFx.queueCube(cam.x + px, cam.y + py, cam.z + pz, half, u * 5.7F + progress * 2.2F);
			if (taper > 0.22F) {
				final float inset = baseHalfSize * 2.1F;
				VoidPortalFx.queueCube(cam.x + cx + dirX * (shapedRadius - inset), cam.y + cy + dirY * (shapedRadius - inset), cam.z + cz + dirZ * (shapedRadius - inset), half * 0.7F, u * 4.1F - progress * 1.7F);
			}
		}
	}

	private static void emitChaosPixelSlashArc(final Vec3 cam, final float cx, final float cy, final float cz, final float yawDeg, final float pitchDeg, final float tiltRad, final float radius, final float baseHalfSize, final float sweepDeg, final float progress, final int connectionStyle) {
		final float yawRad = -yawDeg * ((float) Math.PI / 180);
		final float pitchRad = pitchDeg * ((float) Math.PI / 180);
		final float fx = Mth.sin(yawRad) * Mth.cos(pitchRad);
		final float fy = -Mth.sin(pitchRad);
		final float fz = Mth.cos(yawRad) * Mth.cos(pitchRad);
		final float rx0 = Mth.cos(yawRad);
		final float rz0 = -Mth.sin(yawRad);
		final float ux0 = -Mth.sin(yawRad) * Mth.sin(pitchRad);
		final float uy0 = Mth.cos(pitchRad);
		final float uz0 = -Mth.cos(yawRad) * Mth.sin(pitchRad);
		final float cosT = Mth.cos(tiltRad);
		final float sinT = Mth.sin(tiltRad);
		final float sx = rx0 * cosT + ux0 * sinT;
		final float sy = uy0 * sinT;
		final float sz = rz0 * cosT + uz0 * sinT;
		final int pixelSteps = Math.max(12, Math.round(sweepDeg / 4.0F));
		final float halfArc = sweepDeg * 0.5F * ((float) Math.PI / 180);
		final float headU = Mth.clamp(progress * 1.35F, 0.0F, 1.0F);
		// The same quadratic fade as the main arc, clamped at 0 once progress passes 1.
		final float dim = Math.max(0.0F, 1.0F - progress * progress);
		for (int i = 0; i <= pixelSteps; ++i) {
			final float u = i / (float) pixelSteps;
			if (u > headU + 0.15F) {
				break;
			}
			final float distBehind = headU - u;
			if (distBehind > 0.68F) {
				continue;
			}
			final float ang = (u - 0.5F) * 2.0F * halfArc;
			final float ca = Mth.cos(ang);
			final float sa = Mth.sin(ang);
			final float dirX = fx * ca + sx * sa;
			final float dirY = fy * ca + sy * sa;
			final float dirZ = fz * ca + sz * sa;
			final float taper = Mth.sin(u * 3.1415927F);
			float shapedRadius = radius;
			if (connectionStyle == 5) {
				shapedRadius *= 0.82F + 0.28F * taper;
			}
			final boolean isHead = Math.abs(distBehind) < 0.12F;
			float half = baseHalfSize * (0.95F + 1.15F * taper) * (isHead ? 1.6F : 1.0F);
			half *= Math.max(0.24F, 1.0F - Math.max(0.0F, distBehind) * 1.15F);
			final float alpha = dim * (isHead ? 1.0F : 0.88F - Math.max(0.0F, distBehind) * 0.55F);
			if (alpha <= 0.02F) {
				continue;
			}
			// Trail voxels alternate mode by index parity; the head always uses mode 3.
			final int mode = isHead ? 3 : (i & 1) == 0 ? 0 : 3;
			final int gray = isHead ? 21 : distBehind > 0.34F ? 6 : 11;
			final float px = cx + dirX * shapedRadius;
			final float py = cy + dirY * shapedRadius;
			final float pz = cz + dirZ * shapedRadius;
			VoidPixelManager.emitStructureCube(cam.x + px, cam.y + py, cam.z + pz, half, mode, gray, 0.0F, alpha);
			if (taper > 0.22F) {
				final float inset = baseHalfSize * 2.2F;
				VoidPixelManager.emitStructureCube(cam.x + cx + dirX * (shapedRadius - inset), cam.y + cy + dirY * (shapedRadius - inset), cam.z + cz + dirZ * (shapedRadius - inset), half * 0.68F, 0, 6, 0.0F, alpha * 0.8F);
			}
		}
	}

}
