// Stand-in for Minecraft's Mth: the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = PI / 2;
	public static final float TWO_PI = PI * 2;

	/** The game reads its sine from a table of 65,536 samples per turn, so sin(PI) is a hair above 0, not below. */
	private static final float[] SIN = new float[65536];

	static {
		for (int i = 0; i < SIN.length; i++) {
			SIN[i] = (float) Math.sin(i * Math.PI * 2 / SIN.length);
		}
	}

	private Mth() {}

	public static float sin(float value) {
		return SIN[(int) (value * (SIN.length / TWO_PI)) & 0xFFFF];
	}

	public static float cos(float value) {
		return SIN[(int) (value * (SIN.length / TWO_PI) + SIN.length / 4f) & 0xFFFF];
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	/**
	 * Exact here; the game's atan2 works from lookup tables, so its results can differ slightly
	 * from these.
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	/** Hue, saturation and value in 0..1 to a packed 0xRRGGBB colour. */
	public static int hsvToRgb(float hue, float saturation, float value) {
		float h = (hue - (float) Math.floor(hue)) * 6f;
		int sector = (int) h % 6;
		float f = h - (int) h;
		float p = value * (1f - saturation);
		float q = value * (1f - f * saturation);
		float t = value * (1f - (1f - f) * saturation);
		float[] rgb = switch (sector) {
			case 0 -> new float[] {value, t, p};
			case 1 -> new float[] {q, value, p};
			case 2 -> new float[] {p, value, t};
			case 3 -> new float[] {p, q, value};
			case 4 -> new float[] {t, p, value};
			default -> new float[] {value, p, q};
		};
		int out = 0;
		for (float c : rgb) {
			out = out << 8 | Math.max(0, Math.min(255, (int) (c * 255f)));
		}
		return out;
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}
}
