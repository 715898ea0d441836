package dalleto.client;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVfxSubtle;
import dalleto.enchantments.WeaponVfxSubtleEcho;
import dalleto.enchantments.WeaponVisualEffectId;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
	private static final int MAX_ACTIVE_VFX = 140;
	private static final int MAX_PIXELS = 1400;

	private static final List<VfxInstance> ACTIVE = new ArrayList<>(MAX_ACTIVE_VFX + 4);
	private static final List<FloatingPixel> PIXEL_PARTICLES = new ArrayList<>(MAX_PIXELS);
	private static float frameTimeSeconds;
	/** Float-coordinate overload of the pixel puff. */
	public static void spawnPixelPuff(int rgb, float x, float y, float z, int count, float spread,
			double speed, int maxAge) {
		spawnPixelPuff(rgb, (double) x, (double) y, (double) z, count, spread, speed, maxAge);
	}

	/** Echo burst — {@link WeaponVfxSubtleEcho} index → mixed pixel floaties. */

	public static void spawnEcho(int echoIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ, int paletteMask) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource rand = mc.level.random;
		WeaponVfxSubtleEcho.Echo echo = WeaponVfxSubtleEcho.get(echoIndex);

		float dx = towardX - x;
		float dy = towardY - y;
		float dz = towardZ - z;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// If the target coincides with the origin, the direction would be NaN after the divide.
		// Fall back to +Z instead.
		if (len < 0.0001f) {
			dx = 0f;
			dy = 0f;
			dz = 1f;
			len = 1f;
		}
		dx /= len;
		dy /= len;
		dz /= len;
		// Horizontal perpendicular: the direction rotated 90° in the XZ plane, ignoring dy. For a
		// purely vertical direction, px and pz are both 0, so every lateral offset collapses onto
		// the centre line.
		float px = -dz;
		float pz = dx;
		float spread = echo.spread();
		// The count is clamped to 2..6, so count - 1 is at least 1. t then runs evenly from 0 to
		// 1; with 5 pixels it takes 0, 0.25, 0.5, 0.75, 1.
		int count = Math.max(2, Math.min(6, echo.count()));
		// The motion is the same for every pixel of a call, so once a case clears this flag, it
		// stays cleared for the rest of the burst.
		boolean additive = true;
		for (int i = 0; i < count; ++i) {
			// Evict the oldest pixel before adding, so the list never grows past MAX_PIXELS.
			if (PIXEL_PARTICLES.size() >= MAX_PIXELS) {
				PIXEL_PARTICLES.remove(0);
			}
			float t = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
			// Evenly spaced angle around the ring, plus up to 0.4 rad of jitter.
			float ang = (float) (Math.PI * 2.0 * (double) i / (double) count) + rand.nextFloat() * 0.4f;
			// Ring radius of 0.35–1.15 × spread.
			float radial = spread * (0.35f + rand.nextFloat() * 0.8f);
			double ox;
			double oy;
			double oz;
			double vx;
			double vy;
			double vz;
			float blockSize;
			float speed = echo.speed();
			switch (echo.motion()) {
				case 0 -> {
					ox = px * (t - 0.5f) * spread;
					oy = (t - 0.5f) * spread * 0.5f;
					oz = pz * (t - 0.5f) * spread;
					vx = dx * speed * (0.6 + t);
					vy = dy * speed * (0.6 + t) + 0.01;
					vz = dz * speed * (0.6 + t);
				}
				case 1 -> {
					ox = px * (t - 0.5f) * spread * 2.2f;
					oy = (t - 0.5f) * spread * 0.35f;
					oz = pz * (t - 0.5f) * spread * 2.2f;
					vx = px * speed * 1.3;
					vy = 0.016 + rand.nextDouble() * 0.012;
					vz = pz * speed * 1.3;
				}
				case 2 -> {
					ox = px * radial * 0.35f;
					oy = t * 0.16f;
					oz = pz * radial * 0.35f;
					vx = px * 0.010;
					vy = 0.030 + t * 0.014;
					vz = pz * 0.010;
				}
				case 3 -> {
					ox = Math.cos(ang) * radial;
					oy = 0.02 + (rand.nextFloat() - 0.5f) * 0.05f;
					oz = Math.sin(ang) * radial;
					// The velocity is tangent to the ring offset, so pixels swirl around the
					// origin.
					vx = -Math.sin(ang) * speed * 0.9;
					vy = 0.009 + rand.nextDouble() * 0.008;
					vz = Math.cos(ang) * speed * 0.9;
				}
				case 4 -> {
					ox = Math.cos(ang) * spread;
					oy = (rand.nextFloat() - 0.5f) * 0.02f;
					oz = Math.sin(ang) * spread;
					vx = -Math.sin(ang) * speed * 0.45;
					vy = 0.006;
					vz = Math.cos(ang) * speed * 0.45;
				}
				case 5 -> {
					ox = (rand.nextFloat() - 0.5f) * spread * 1.4f;
					oy = 0.16f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * spread * 1.4f;
					vx = dx * 0.02;
					vy = -0.024 - rand.nextDouble() * 0.022;
					vz = dz * 0.02;
					additive = false;
				}
				case 6 -> {
					ox = Math.cos(ang) * radial * 1.5;
					oy = 0.03 + Math.abs(Math.sin(ang)) * 0.06f;
					oz = Math.sin(ang) * radial * 1.5;
					// The velocity points opposite the offset, so pixels converge toward the
					// origin.
					vx = -Math.cos(ang) * speed * 1.4;
					vy = 0.014;
					vz = -Math.sin(ang) * speed * 1.4;
				}
				case 7 -> {
					float zig = (i & 1) == 0 ? 1f : -1f;
					ox = px * zig * spread * (1f - t);
					oy = dy * 0.04f + zig * 0.01f;
					oz = pz * zig * spread * (1f - t);
					vx = dx * speed * 0.9;
					vy = dy * speed * 0.9 + 0.008;
					vz = dz * speed * 0.9;
				}
				case 8 -> {
					ox = Math.cos(ang) * spread * 0.9f;
					oy = 0.13f + Math.sin(ang * 2f) * 0.012f;
					oz = Math.sin(ang) * spread * 0.9f;
					vx = -Math.sin(ang) * speed * 0.35;
					vy = 0.012;
					vz = Math.cos(ang) * speed * 0.35;
				}
				case 9 -> {
					// Sideways strip that spreads out along the lateral axis.
					ox = px * (t - 0.5f) * spread * 1.6f;
					oy = (rand.nextFloat() - 0.5f) * spread;
					oz = pz * (t - 0.5f) * spread * 1.6f;
					vx = px * speed * (0.5 + t * 0.8);
					vy = (rand.nextDouble() - 0.5) * speed * 0.5 + 0.008;
					vz = pz * speed * (0.5 + t * 0.8);
				}
				case 10 -> {
					// Lateral line arched upward in the middle, flying forward.
					ox = px * (t - 0.5f) * spread * 1.8f;
					oy = 0.02 + Math.sin(t * Math.PI) * 0.05f;
					oz = pz * (t - 0.5f) * spread * 1.8f;
					vx = dx * speed * (0.7 + t * 0.6);
					vy = 0.02 + Math.sin(t * Math.PI) * 0.012;
					vz = dz * speed * (0.7 + t * 0.6);
				}
				case 11 -> {
					// Pixels alternate left/right and up/down, moving apart.
					float sx = (i & 1) == 0 ? 1f : -1f;
					float sy = (i & 2) == 0 ? 1f : -1f;
					ox = px * sx * spread;
					oy = sy * spread * 0.55f;
					oz = pz * sx * spread;
					vx = px * sx * speed * 0.8;
					vy = sy * speed * 0.45 + 0.010;
					vz = pz * sx * speed * 0.8;
				}
				case 12 -> {
					float elev = (i % 2 == 0) ? 1f : -0.5f;
					ox = Math.cos(ang) * radial * 0.7f;
					oy = elev * 0.035f;
					oz = Math.sin(ang) * radial * 0.7f;
					vx = Math.cos(ang) * speed * 1.2;
					vy = elev * speed * 0.7 + 0.012;
					vz = Math.sin(ang) * speed * 1.2;
				}
				default -> {
					ox = Math.cos(ang) * radial;
					oy = -0.02F - Math.abs(Math.sin(ang)) * 0.02F;
					oz = Math.sin(ang) * radial;
					vx = Math.cos(ang) * speed * 1.1;
					vy = 0.016 + Math.abs(Math.sin(ang)) * 0.010;
					vz = Math.sin(ang) * speed * 1.1;
					additive = false;
				}
			}

			int primary;
			// Colors cycle primary, highlight, secondary by pixel index.
			switch (i % 3) {
				case 0 -> primary = echo.element().primary;
				case 1 -> primary = echo.element().highlight;
				default -> primary = echo.element().secondary;
			}
			int rgb = primary;
			// Maps the index cycle to role codes (0 primary, 2 highlight, 1 secondary) so that
			// palette picks match the element color already chosen.
			int paletteRole = (i % 3) == 1 ? 2 : (i % 3) == 2 ? 1 : 0;
			// Palette mixing applies only when the mask names at least two elements. Otherwise the
			// echo's own element colors stand.
			if (paletteMask != 0 && Integer.bitCount(paletteMask & DeepElement.MASK_ALL) > 1) {
				rgb = paletteColor(paletteMask, rgb, t, paletteRole);
			}
			// These motions always use the highlight color, overriding the choices above.
			if (echo.motion() == 12
					|| echo.motion() == 9
					|| echo.motion() == 8) {
				rgb = paletteMask != 0
					? paletteColor(paletteMask, echo.element().highlight, t, 2)
					: echo.element().highlight;
			}
			// CHAOS highlights animate over time, unless a multi-element palette already recolored
			// them.
			if (echo.element() == DeepElement.CHAOS && paletteRole == 2
					&& Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1) {
				rgb = DeepElement.chaosEdge(frameTimeSeconds, t);
			}
			// Size jitter of 0.70–1.30 × the echo size.
			blockSize = echo.size() * (0.70f + rand.nextFloat() * 0.6f);

			PIXEL_PARTICLES.add(new FloatingPixel(
				additive,
				x + ox, y + oy, z + oz,
				vx, vy, vz,
				echo.gravity(),
				blockSize,
				rgb,
				echo.life() + rand.nextInt(3),
				rand.nextInt(Integer.MAX_VALUE),
				echo.element() == DeepElement.WATER ? 0.68f : 1f
			));
		}
	}

	/** Small pixel burst; indices from 60 on are handed to {@link #spawnEcho}. */

	public static void spawnSubtle(int subtleIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ) {
		// A zero mask disables palette mixing.
		spawnSubtle(subtleIndex, x, y, z, towardX, towardY, towardZ, 0);
	}

	public static void spawnSubtle(int subtleIndex, float x, float y, float z,
			float towardX, float towardY, float towardZ, int paletteMask) {
		// Indices 60 and above address echoes; for example, 63 becomes echo 3.
		int base = 60;
		if (subtleIndex >= base) {
			spawnEcho(subtleIndex - base, x, y, z, towardX, towardY, towardZ, paletteMask);
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource rand = mc.level.random;
		WeaponVfxSubtle.Subtle sub = WeaponVfxSubtle.get(subtleIndex);

		float dx = towardX - x;
		float dy = towardY - y;
		float dz = towardZ - z;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 0.0001f) {
			dx = 0f;
			dy = 0f;
			dz = 1f;
			len = 1f;
		}
		dx /= len;
		dy /= len;
		dz /= len;
		float px = -dz;
		float pz = dx;
		boolean additive = true;
		// Clamped to 2..9 pixels.
		int count = Math.min(9, Math.max(2, sub.count()));

		for (int i = 0; i < count; ++i) {
			if (PIXEL_PARTICLES.size() >= MAX_PIXELS) {
				PIXEL_PARTICLES.remove(0);
			}
			float ox = 0f;
			float oy = 0f;
			float oz = 0f;
			double vx;
			double vy;
			double vz;
			float speed = sub.speed();
			switch (sub.shape()) {
				case 0 -> {
					vx = dx * speed * (1.2 + rand.nextDouble());
					vy = dy * speed * (0.6 + rand.nextDouble() * 0.8) + 0.02;
					vz = dz * speed * (1.2 + rand.nextDouble());
				}
				case 1 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.20f;
					oz = (rand.nextFloat() - 0.5f) * 0.20f;
					vx = (rand.nextDouble() - 0.5) * 0.015;
					vy = 0.028 + rand.nextDouble() * 0.030;
					vz = (rand.nextDouble() - 0.5) * 0.015;
				}
				case 2 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.16f;
					oy = 0.05f + rand.nextFloat() * 0.10f;
					vx = dx * 0.020 + (rand.nextDouble() - 0.5) * 0.020;
					vy = -0.020 - rand.nextDouble() * 0.030;
					vz = dz * 0.020 + (rand.nextDouble() - 0.5) * 0.020;
				}
				case 3 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.26f;
					oy = (rand.nextFloat() - 0.5f) * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.26f;
					// The drift is proportional to the offset, so the cluster spreads outward from
					// its centre.
					vx = ox * 0.06;
					vy = 0.008 + rand.nextDouble() * 0.010;
					vz = oz * 0.06;
					additive = false;
				}
				case 4 -> {
					ox = px * (rand.nextFloat() - 0.5f) * 0.24f;
					oz = pz * (rand.nextFloat() - 0.5f) * 0.24f;
					vx = px * 0.030 + (rand.nextDouble() - 0.5) * 0.010;
					vy = 0.020 + rand.nextDouble() * 0.020;
					vz = pz * 0.030 + (rand.nextDouble() - 0.5) * 0.010;
				}
				case 5 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.18f;
					oy = (rand.nextFloat() - 0.5f) * 0.18f;
					oz = (rand.nextFloat() - 0.5f) * 0.18f;
					vx = (rand.nextDouble() - 0.5) * 0.050;
					vy = (rand.nextDouble() - 0.5) * 0.050;
					vz = (rand.nextDouble() - 0.5) * 0.050;
				}
				case 6 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.22f;
					oy = -0.10f + rand.nextFloat() * 0.06f;
					oz = (rand.nextFloat() - 0.5f) * 0.22f;
					vx = (rand.nextDouble() - 0.5) * 0.040;
					vy = 0.010 + rand.nextDouble() * 0.012;
					vz = (rand.nextDouble() - 0.5) * 0.040;
					additive = false;
				}
				case 7 -> {
					ox = px * (rand.nextFloat() - 0.5f) * 0.18f;
					oz = pz * (rand.nextFloat() - 0.5f) * 0.18f;
					vx = px * 0.018;
					vy = 0.026 + rand.nextDouble() * 0.018;
					vz = pz * 0.018;
					additive = false;
				}
				case 8 -> {
					// Pixels are strung along the direction, 0.05 apart, starting 0.02 out.
					ox = dx * (0.02f + i * 0.05f);
					oy = dy * (0.02f + i * 0.05f);
					oz = dz * (0.02f + i * 0.05f);
					vx = dx * 0.060;
					vy = dy * 0.060;
					vz = dz * 0.060;
				}
				case 9 -> {
					// t lies strictly inside (0, 1), so the zigzag offset never reaches zero. With
					// 3 pixels it takes 0.25, 0.5, 0.75.
					float t = (float) (i + 1) / (float) (count + 1);
					ox = px * ((i & 1) == 0 ? 0.05f : -0.05f) * (1f - t);
					oz = pz * ((i & 1) == 0 ? 0.05f : -0.05f) * (1f - t);
					vx = dx * 0.05;
					vy = dy * 0.05 + 0.010;
					vz = dz * 0.05;
				}
				case 10 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.20f;
					oz = (rand.nextFloat() - 0.5f) * 0.20f;
					vx = (rand.nextDouble() - 0.5) * 0.012;
					vy = 0.030 + rand.nextDouble() * 0.020;
					vz = (rand.nextDouble() - 0.5) * 0.012;
				}
				case 11 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.24f;
					oy = 0.04f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.24f;
					vx = (rand.nextDouble() - 0.5) * 0.020;
					vy = -0.010 - rand.nextDouble() * 0.012;
					vz = (rand.nextDouble() - 0.5) * 0.020;
					additive = false;
				}
				case 12 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.30f;
					oy = (rand.nextFloat() - 0.5f) * 0.24f;
					oz = (rand.nextFloat() - 0.5f) * 0.30f;
					vx = (rand.nextDouble() - 0.5) * 0.006;
					vy = (rand.nextDouble() - 0.5) * 0.004;
					vz = (rand.nextDouble() - 0.5) * 0.006;
				}
				case 13 -> {
					ox = (rand.nextFloat() - 0.5f) * 0.18f;
					oy = -0.06f + rand.nextFloat() * 0.10f;
					oz = (rand.nextFloat() - 0.5f) * 0.18f;
					vx = (rand.nextDouble() - 0.5) * 0.035;
					vy = -0.015 - rand.nextDouble() * 0.020;
					vz = (rand.nextDouble() - 0.5) * 0.035;
					additive = false;
				}
				default -> {
					ox = (rand.nextFloat() - 0.5f) * 0.16f;
					oy = (rand.nextFloat() - 0.5f) * 0.16f;
					oz = (rand.nextFloat() - 0.5f) * 0.16f;
					vx = (rand.nextDouble() - 0.5) * 0.010;
					vy = 0.008 + rand.nextDouble() * 0.008;
					vz = (rand.nextDouble() - 0.5) * 0.010;
				}
			}
			int primary;
			switch (i % 3) {
				case 0 -> primary = sub.element().primary;
				case 1 -> primary = sub.element().highlight;
				default -> primary = sub.element().secondary;
			}
			int rgb = primary;
			int paletteRole = (i % 3) == 1 ? 2 : (i % 3) == 2 ? 1 : 0;
			if (paletteMask != 0 && Integer.bitCount(paletteMask & DeepElement.MASK_ALL) > 1) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = paletteColor(paletteMask, rgb, phase, paletteRole);
			}
			if (sub.shape() == 8
					|| sub.shape() == 5) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = paletteMask != 0
					? paletteColor(paletteMask, sub.element().highlight, phase, 2)
					: sub.element().highlight;
			}
			if (sub.element() == DeepElement.CHAOS && paletteRole == 2
					&& Integer.bitCount(paletteMask & DeepElement.MASK_ALL) <= 1) {
				float phase = count <= 1 ? 0.5f : (float) i / (float) (count - 1);
				rgb = DeepElement.chaosEdge(frameTimeSeconds, phase);
			}
			// Subtle pixels are drawn larger: 1.60–2.40 × the base size.
			float sz = sub.size() * (1.60f + rand.nextFloat() * 0.8f);
			PIXEL_PARTICLES.add(new FloatingPixel(
				additive, x + ox, y + oy, z + oz, vx, vy, vz,
				sub.gravity(), sz, rgb, sub.life() + rand.nextInt(4),
				rand.nextInt(Integer.MAX_VALUE),
				sub.element() == DeepElement.WATER ? 0.68f : 1f));
		}
	}

	/** Cross-element phase in [0, 1) — repeats every ~3s. */

	public static float palettePhase(float seconds) {
		float p = seconds * 0.32f;
		p = p % 1f;
		// Java's % keeps the sign of the dividend, so negative seconds give a negative remainder.
		// Adding 1 brings it back into [0, 1). The period is 1 / 0.32 ≈ 3.1 s.
		return p < 0f ? p + 1f : p;
	}

	/**
	 * Picks an element color from the mask in element order — first → last → first as phase runs 0 → 1.
	 * Each element keeps its own RGB; no blending between elements.
	 */

	public static int paletteColor(int mask, int fallback, float phase) {
		return paletteColor(mask, fallback, phase, 0);
	}

	public static int paletteColor(int mask, int fallback, float phase, int role) {
		int total = Integer.bitCount(mask & DeepElement.MASK_ALL);
		if (total == 0) return fallback;
		// The phase is folded into a triangle wave (0 → 1 → 0) and then eased with smoothstep, so
		// colors cycle first → last → first with longer holds at the ends. With three elements,
		// phase 0.25 gives tri 0.5, which stays 0.5 after easing, and round(0.5 * 2) = 1 picks the
		// middle element.
		float tri = phase < 0.5f ? phase * 2f : 2f - phase * 2f;
		tri = Math.max(0f, Math.min(1f, tri));
		tri = tri * tri * (3f - 2f * tri);
		// The clamp keeps the index within the set bits, so the lookup below finds a match
		// whenever the mask's elements all lie inside MASK_ALL.
		int index = Math.min(total - 1, Math.max(0, Math.round(tri * (total - 1))));
		return nthElementColor(mask, index, fallback, role);
	}

	private static int nthElementColor(int mask, int index, int fallback, int role) {
		int seen = 0;
		for (DeepElement el : DeepElement.values()) {
			// Mask bits are indexed by DeepElement ordinal. The scan follows declaration order,
			// which fixes the first → last ordering.
			if ((mask & (1 << el.ordinal())) != 0) {
				if (seen == index) {
					return switch (role) {
						case 1 -> el.secondary;
						case 2 -> el.highlight;
						default -> el.primary;
					};
				}
				seen++;
			}
		}
		// Reached only when index is at or beyond the number of set bits.
		return fallback;
	}

	public static int mixRgb(int a, int b, float t) {
		float k = Math.max(0f, Math.min(1f, t));
		// Channels are truncated, not rounded, and the top byte is dropped. Mixing 0xFF0000 with
		// 0x0000FF at t = 0.5 gives 0x7F007F.
		int r = (int) ((((a >> 16) & 0xFF) * (1f - k)) + (((b >> 16) & 0xFF) * k));
		int g = (int) ((((a >> 8) & 0xFF) * (1f - k)) + (((b >> 8) & 0xFF) * k));
		int bl = (int) (((a & 0xFF) * (1f - k)) + ((b & 0xFF) * k));
		return (r << 16) | (g << 8) | bl;
	}

	public static int gradientColorFor(ItemStack stack, float timeSeconds) {
		return gradientColorFor(stack, timeSeconds, 0);
	}

	public static int gradientColorFor(ItemStack stack, float timeSeconds, int role) {
		DeepElement el = WeaponVisualEffectId.singleElementOf(stack);
		// Returns 0 when the stack has no single element. timeSeconds is not read.
		return el == null ? 0 : elementRoleColor(el, role);
	}

	public static DeepElement gradientElementFor(ItemStack stack, float timeSeconds) {
		return WeaponVisualEffectId.singleElementOf(stack);
	}

	private static int elementRoleColor(DeepElement element, int role) {
		return switch (role) {
			case 1 -> element.secondary;
			case 2 -> element.highlight;
			default -> element.primary;
		};
	}

	private static void pushInstance(WeaponWorldVfxManager.VfxInstance inst) {
		// The oldest instance is evicted first, which caps the list at MAX_ACTIVE_VFX.
		if (ACTIVE.size() >= MAX_ACTIVE_VFX) ACTIVE.remove(0);
		ACTIVE.add(inst);
	}
}
