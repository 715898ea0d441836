// Stand-in for Minecraft's Mth: the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
	private Mth() {}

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
}
