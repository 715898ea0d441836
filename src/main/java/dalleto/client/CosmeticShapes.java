package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Boîte à outils de formes voxel pour les cosmétiques. Tout est exprimé en
 * « blocs locaux » autour du repère du {@link Brush} (avant/latéral/haut),
 * sauf les appels explicitement « monde ». Les courbes sont échantillonnées
 * pour que des cubes consécutifs se recouvrent, et chaque tracé s'arrête dès
 * que le budget de cubes du pinceau est épuisé.
 */
public final class CosmeticShapes {
	private CosmeticShapes() {
	}

	/** Fusionne une couleur RGB 24 bits avec un alpha 0-255. */
	public static int rgba(int rgb, int alpha) {
		// Alpha is masked to 8 bits, so out-of-range values wrap instead of saturating. For
		// example, 278 becomes 22 and -1 becomes 255. That is why callers clamp with Math.min(255,
		// …) and Math.max(0, …) first.
		return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
	}

	/** point au paramètre u∈[0,1] dans un tableau {x, y, z} (réutilisé). */
	@FunctionalInterface
	public interface Path {
		void at(float u, float[] out);
	}

	@FunctionalInterface
	public interface Scalar {
		float at(float u);
	}

	@FunctionalInterface
	public interface Paint {
		/** couleur ARGB au point (u le long de la forme, v en travers). */
		int rgba(float u, float v);
	}

	/** Enveloppe de traçage : le repère monde et le budget sont fixés par l'appelant. */
	public static final class Brush {
		public VertexConsumer add;
		public VertexConsumer alpha;
		public Matrix4f mat;
		public Vector3f tmp;
		public double px, py, pz;
		/** axes avant/latéral (XZ) du porteur. */
		public float fwdX, fwdZ, rightX, rightZ;
		/** temps de l'animation. */
		public float time;
		/**
		 * Each emitted cube costs one unit, and the count never goes below zero through cube.
		 */
		public int budget;

		/**
		 * These are scratch points reused by the shapes, so each call overwrites them.
		 */
		private final float[] a = new float[3];
		private final float[] b = new float[3];
		private final float[] c = new float[3];

		public void cube(float lx, float ly, float lz, float hx, float hy, float hz, int rgb, int al) {
			// Once the budget is spent, cubes are dropped silently; shape loops also test it to
			// stop early.
			if (budget <= 0) {
				return;
			}
			// Local x follows the right axis, local z the forward axis, and local y is added
			// straight to py.
			float wx = (float) px + lx * rightX + lz * fwdX;
			float wz = (float) pz + lx * rightZ + lz * fwdZ;
			WeaponWorldVfxManager.emitVoxelCube(add, mat, tmp, wx, (float) py + ly, wz, hx, hy, hz, rgb, al);
			budget--;
		}

		/** cube posé directement en coordonnées monde. */
		public void cubeWorld(double wx, double wy, double wz, float hx, float hy, float hz, int rgb, int al) {
			if (budget <= 0) {
				return;
			}
			WeaponWorldVfxManager.emitVoxelCube(add, mat, tmp, (float) wx, (float) wy, (float) wz, hx, hy, hz, rgb, al);
			budget--;
		}
	}

	/** nombre de pas d'une forme ouverte de longueur L, pour des cubes de largeur w qui se recouvrent. */
	private static int pasOuvert(float L, float w) {
		// The spacing L/(n-1) never exceeds 0.9·w, so cubes of full width w overlap their
		// neighbours. Example: L = 0.268, w = 0.036 gives ceil(8.27) + 1 = 10 steps about 0.030
		// apart. The floor of 2 keeps i/(n-1) from dividing by zero, even for L = 0.
		return Math.max(2, Mth.ceil(L / (0.9f * w)) + 1);
	}

	/** nombre de pas d'une forme fermée de longueur L, pour des cubes de largeur w qui se recouvrent. */
	private static int pasFerme(float L, float w) {
		// Closed shapes step with u = i/n and never reach u = 1, so the seam point is not drawn
		// twice. Example: 2π·0.330 with w = 0.046 gives ceil(50.08) = 51 cubes.
		return Math.max(3, Mth.ceil(L / (0.9f * w)));
	}

	/** longueur approchée d'un chemin, sur 24 segments. */
	private static float longueur(Path p, float[] a, float[] b) {
		// Chords are never longer than the arc they cut, so curved paths come out slightly short.
		// Shapes built on this length get a few fewer steps than the true length would give.
		float L = 0f;
		p.at(0f, a);
		for (int i = 1; i <= 24; i++) {
			p.at(i / 24f, b);
			float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
			L += Mth.sqrt(dx * dx + dy * dy + dz * dz);
			a[0] = b[0];
			a[1] = b[1];
			a[2] = b[2];
		}
		return L;
	}

	/** Courbe ouverte ; {@code ep} donne la demi-épaisseur (null → w/2). */
	public static void courbe(Brush br, Path p, float w, Scalar ep, Paint paint) {
		float L = longueur(p, br.a, br.b);
		int n = pasOuvert(L, w);
		// br.a, br.b and br.c are shared scratch arrays. A Path or Paint that drew on the same
		// Brush while a shape is running would overwrite the point being placed.
		for (int i = 0; i < n && br.budget > 0; i++) {
			// u reaches both ends exactly: 0 and 1.
			float u = i / (float) (n - 1);
			p.at(u, br.a);
			// With ep null, the cubes are plain cubes of half-size w/2, and paint always gets v =
			// 0.
			float h = ep == null ? w * 0.5f : ep.at(u);
			int col = paint.rgba(u, 0f);
			// The unsigned shift keeps the alpha between 0 and 255 even when the top bit is set.
			br.cube(br.a[0], br.a[1], br.a[2], h, h, h, col & 0xFFFFFF, col >>> 24);
		}
	}

	/** Segment rempli entre deux points. */
	public static void trait(Brush br, float x0, float y0, float z0, float x1, float y1, float z1, float w, Paint paint) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float L = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		int n = pasOuvert(L, w);
		for (int i = 0; i < n && br.budget > 0; i++) {
			float u = i / (float) (n - 1);
			int col = paint.rgba(u, 0f);
			float h = w * 0.5f;
			br.cube(x0 + dx * u, y0 + dy * u, z0 + dz * u, h, h, h, col & 0xFFFFFF, col >>> 24);
		}
	}

	/** variante avec une demi-épaisseur verticale imposée. */
	public static void trait(Brush br, float x0, float y0, float z0, float x1, float y1, float z1, float w, float hy, Paint paint) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float L = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		int n = pasOuvert(L, w);
		for (int i = 0; i < n && br.budget > 0; i++) {
			float u = i / (float) (n - 1);
			int col = paint.rgba(u, 0f);
			br.cube(x0 + dx * u, y0 + dy * u, z0 + dz * u, w * 0.5f, hy, w * 0.5f, col & 0xFFFFFF, col >>> 24);
		}
	}

	/**
	 * Ruban large le long d'un axe : en chaque pas de l'axe, on empile des
	 * blocs sur la largeur pour suivre l'enveloppe.
	 *
	 * @param latX/latY/latZ direction latérale locale (unitaire)
	 * @param hy demi-épaisseur verticale (<=0 → w/2)
	 */
	public static void bande(Brush br, Path axe, float w, Scalar largeur, float latX, float latY, float latZ, Paint paint, float hy) {
		float L = longueur(axe, br.a, br.b);
		int n = pasOuvert(L, w);
		for (int i = 0; i < n && br.budget > 0; i++) {
			float u = i / (float) (n - 1);
			axe.at(u, br.c);
			float lg = Math.max(0f, largeur.at(u));
			// When the width is at most half a cube, a single cube is centred on the axis.
			// Otherwise the columns are spaced like an open shape across the width.
			int nv = lg <= w * 0.5f ? 1 : pasOuvert(lg, w);
			for (int j = 0; j < nv && br.budget > 0; j++) {
				// v runs from -0.5 to 0.5, so the cubes reach lg/2 on each side of the axis.
				// largeur is therefore the full width, not a half width.
				float v = nv == 1 ? 0f : j / (float) (nv - 1) - 0.5f;
				int col = paint.rgba(u, v);
				// hy ≤ 0 gives a plain cube of half-size w/2.
				br.cube(br.c[0] + latX * lg * v, br.c[1] + latY * lg * v, br.c[2] + latZ * lg * v, w * 0.5f, hy > 0f ? hy : w * 0.5f, w * 0.5f, col & 0xFFFFFF, col >>> 24);
			}
		}
	}

	/**
	 * Anneau plein à plat à la hauteur {@code cy}, entre les rayons rI et rE ;
	 * {@code hy} = demi-épaisseur verticale des blocs.
	 */
	public static void plaqueAnnulaire(Brush br, float cy, float rI, float rE, float w, float phase, Paint paint, float hy) {
		// The step count comes from the outer circumference. Inner rows get the same number of
		// cubes on a shorter circle, so they overlap more, never less.
		int nu = pasFerme(Mth.TWO_PI * rE, w);
		int nv = rE - rI <= w * 0.5f ? 1 : pasOuvert(rE - rI, w);
		for (int i = 0; i < nu && br.budget > 0; i++) {
			float u = i / (float) nu;
			float ang = phase + Mth.TWO_PI * u;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			for (int j = 0; j < nv && br.budget > 0; j++) {
				// Unlike bande, v here goes from 0 at rI to 1 at rE, not centred on zero.
				float v = nv == 1 ? 0f : j / (float) (nv - 1);
				float r = rI + (rE - rI) * v;
				int col = paint.rgba(u, v);
				br.cube(ca * r, cy, sa * r, w * 0.5f, hy, w * 0.5f, col & 0xFFFFFF, col >>> 24);
			}
		}
	}

	/**
	 * Ruban large suivant un axe, dont la direction de largeur tourne en
	 * route : {@code laterale} donne l'axe de largeur (unitaire) en chaque u.
	 */
	public static void bandeTordue(Brush br, Path axe, float w, Scalar largeur, Path laterale, Paint paint) {
		float L = longueur(axe, br.a, br.b);
		int n = pasOuvert(L, w);
		float[] lat = new float[3];
		for (int i = 0; i < n && br.budget > 0; i++) {
			float u = i / (float) (n - 1);
			axe.at(u, br.c);
			laterale.at(u, lat);
			float lg = Math.max(0f, largeur.at(u));
			int nv = lg <= w * 0.5f ? 1 : pasOuvert(lg, w);
			for (int j = 0; j < nv && br.budget > 0; j++) {
				float v = nv == 1 ? 0f : j / (float) (nv - 1) - 0.5f;
				int col = paint.rgba(u, v);
				br.cube(br.c[0] + lat[0] * lg * v, br.c[1] + lat[1] * lg * v, br.c[2] + lat[2] * lg * v, w * 0.5f, w * 0.5f, w * 0.5f, col & 0xFFFFFF, col >>> 24);
			}
		}
	}

	/**
	 * Disque plein en coordonnées monde, fait d'anneaux concentriques dont
	 * l'alpha baisse vers le bord. {@code hy} = demi-épaisseur verticale.
	 */
	public static void disqueMonde(Brush br, double cx, double cy, double cz, float rayon, float w, int rgb, int al, float hy) {
		int anneaux = Math.max(1, pasOuvert(rayon, w));
		for (int k = 0; k < anneaux && br.budget > 0; k++) {
			// fr runs from 0 at the centre to 1 at the rim.
			float fr = k / (float) Math.max(1, anneaux - 1);
			float r = rayon * fr;
			if (r < 0.001f) {
				br.cubeWorld(cx, cy, cz, w * 0.5f, hy, w * 0.5f, rgb, al);
				continue;
			}
			int n = pasFerme(Mth.TWO_PI * r, w);
			for (int i = 0; i < n && br.budget > 0; i++) {
				float ang = Mth.TWO_PI * i / n;
				// The rim is at 75% of al; the centre cube keeps the full al.
				br.cubeWorld(cx + Mth.cos(ang) * r, cy, cz + Mth.sin(ang) * r, w * 0.5f, hy, w * 0.5f, rgb, Math.round(al * (1f - fr * 0.25f)));
			}
		}
	}

	/** Bille voxel : masse centrale + six satellites. */
	public static void bille(Brush br, float cx, float cy, float cz, float r, int rgb, int al, int rgbBord) {
		float h = r * 0.62f;
		// The budget is only checked per cube, so a bead can be left partly drawn.
		br.cube(cx, cy, cz, h, h, h, rgb, al);
		br.cube(cx + r, cy, cz, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
		br.cube(cx - r, cy, cz, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
		br.cube(cx, cy + r, cz, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
		br.cube(cx, cy - r, cz, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
		br.cube(cx, cy, cz + r, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
		br.cube(cx, cy, cz - r, h * 0.78f, h * 0.78f, h * 0.78f, rgbBord, Math.round(al * 0.85f));
	}

	/** Mélange deux couleurs RGB, t borné à [0, 1]. */
	private static int mix(int a, int b, float t) {
		// Callers may pass t outside [0, 1], for example up to 1.25 in the sun flames; it is
		// clamped here.
		return WeaponWorldVfxManager.mixRgb(a, b, Mth.clamp(t, 0f, 1f));
	}

	// ------------------------------------------------------------------
	// Cosmétiques de tête : {@code crane} = hauteur locale du sommet du crâne.
	// ------------------------------------------------------------------

	/**
	 * Halo doré : plaque annulaire cannelée parcourue par une comète, rayons
	 * longs et courts vers l'extérieur, trois billes en orbite.
	 */
	public static void haloContinu(Brush br, float crane) {
		float t = br.time;
		float y = crane + 0.205f + Mth.sin(t * 1.1f) * 0.012f;
		float rI = 0.236f, rE = 0.330f, w = 0.046f;
		float ph = t * 0.20f;
		// position de la comète qui parcourt l'anneau
		float comete = (t * 0.17f) % 1f;
		plaqueAnnulaire(br, y, rI, rE, w, ph, (u, v) -> {
			// This is distance around the ring. Anything past half a turn is measured the other
			// way, so the head lights both sides of the comet across the seam.
			float d = Math.abs(u - comete);
			if (d > 0.5f) {
				d = 1f - d;
			}
			float tete = Math.max(0f, 1f - d * 12f);
			// q is wrapped into [0, 1), so only points behind the comet (lower u) get the tail.
			// The tail is 1/6 of a turn long, against 1/12 for the head.
			float q = comete - u;
			if (q < 0f) {
				q += 1f;
			}
			float queue = Math.max(0f, 1f - q * 6f) * 0.7f;
			float g = Math.max(tete, queue);
			// cannelures le long de l'anneau, bords plus sombres
			float cannelure = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * u * 36f);
			float bord = Math.abs(v - 0.5f) * 2f;
			int or = mix(0xD99A14, 0xFFF3C8, 0.20f + cannelure * 0.40f + (1f - bord) * 0.34f);
			// The maximum is (188 + 34 + 56) = 278 before the edge factor, hence the cap at 255
			// below.
			int al = Math.round((188f + cannelure * 34f + g * 56f) * (1f - bord * 0.26f));
			return rgba(mix(or, 0xFFFFFF, g * 0.88f), Math.min(255, al));
		}, 0.011f);
		// rayons partant du bord de l'anneau
		int segments = 20;
		for (int i = 0; i < segments && br.budget > 0; i++) {
			float ang = ph + Mth.TWO_PI * i / segments;
			// i % 3 == 0 makes 7 of the 20 rays long: 0, 3, …, 18.
			float lg = i % 3 == 0 ? 0.056f : 0.030f; // rayons longs/courts
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			// The rays start at 0.318, inside rE = 0.330, so they overlap the ring.
			trait(br, ca * 0.31800002f, y, sa * 0.31800002f, ca * (rE + lg), y, sa * (rE + lg), 0.032f, (u, v) -> rgba(mix(0xFFD764, 0xFFFFFF, u), Math.round(228f - u * 130f)));
		}
		// billes en orbite autour du halo
		for (int i = 0; i < 3 && br.budget > 0; i++) {
			float ang = -ph * 1.7f + Mth.TWO_PI * i / 3f;
			float r = 0.41500002f + Mth.sin(t * 1.9f + i * 2.1f) * 0.022f;
			bille(br, Mth.cos(ang) * r, y + 0.034f + Mth.sin(t * 2.4f + i) * 0.018f, Mth.sin(ang) * r, 0.016f, 0xFFF3C8, 215, 0xFFC63D);
		}
	}

	/**
	 * Soleil : anneau doré, douze flammes qui s'allongent et respirent, une
	 * flamme courte entre deux, et quatre braises en orbite.
	 */
	public static void soleilAvatar(Brush br, float crane) {
		float t = br.time;
		float ph = t * 0.24f;
		float y = crane + 0.234f;
		float rI = 0.148f, rE = 0.212f;
		plaqueAnnulaire(br, y, rI, rE, 0.046f, ph, (u, v) -> {
			float grain = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * u * 24f);
			return rgba(mix(0xE08A00, 0xFFF4C4, v * 0.7f + grain * 0.3f), Math.round(252f - v * 18f));
		}, 0.011f);
		// flammes principales
		int segments = 12;
		for (int i = 0; i < segments && br.budget > 0; i++) {
			float ang = ph + Mth.TWO_PI * i / segments;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float lng = 0.178f * (1f + Mth.sin(t * 2f + i * 0.9f) * 0.14f);
			bande(br, (u, o) -> {
				o[0] = ca * (0.196f + lng * u);
				o[1] = y + u * 0.026f;
				o[2] = sa * (0.196f + lng * u);
			}, 0.042f, u -> 0.062f * (1f - u) * (1f - u * 0.3f), -sa, 0f, ca, (u, v) -> rgba(mix(0xFFC21E, 0xFFFFFF, u + (1f - Math.abs(v) * 2f) * 0.25f), Math.round(250f - u * 135f)), 0.011f);
			// flamme courte entre deux flammes principales
			float b = ang + 0.2617994f;
			// 0.2617994 is π/12, half the spacing of twelve flames, so the short flame sits midway
			// between two main ones.
			float cb = Mth.cos(b), sb = Mth.sin(b);
			// This uses the opposite sign of the main flame's sine, so the short flame shrinks
			// while the main one grows.
			float lc = 0.082f * (1f - Mth.sin(t * 2f + i * 0.9f) * 0.14f);
			bande(br, (u, o) -> {
				o[0] = cb * (0.200f + lc * u);
				o[1] = y - u * 0.012f;
				o[2] = sb * (0.200f + lc * u);
			}, 0.038f, u -> 0.040f * (1f - u), -sb, 0f, cb, (u, v) -> rgba(mix(0xFF9A00, 0xFFE9A0, u), Math.round(228f - u * 120f)), 0.010f);
		}
		// braises en orbite
		for (int i = 0; i < 4 && br.budget > 0; i++) {
			float ang = -ph * 1.6f + Mth.TWO_PI * i / 4f;
			float r = 0.287f + Mth.sin(t * 2.6f + i * 1.6f) * 0.030f;
			bille(br, Mth.cos(ang) * r, y + 0.030f, Mth.sin(ang) * r, 0.018f, 0xFFE9A0, 225, 0xFF8A00);
		}
	}

	/**
	 * Chaîne dorée tournant au-dessus de la tête : mailles en alternance
	 * debout/couchée.
	 */
	public static void chaineEternelle(Brush br, float crane) {
		float t = br.time;
		float y = crane + 0.205f;
		float R = 0.252f; // rayon du chemin des mailles
		int n = 14;
		for (int k = 0; k < n && br.budget > 0; k++) {
			float a0 = t * 0.30f + Mth.TWO_PI * k / n;
			// Link centres are 2π·0.252/14, about 0.113, apart, close to the 0.11 span of a wide
			// link.
			float cx = Mth.cos(a0) * R, cz = Mth.sin(a0) * R;
			boolean debout = k % 2 == 0;
			// All links lie in the vertical plane along the tangent. Even-numbered links are tall
			// and narrow; odd-numbered ones are wide and flat.
			float rx = debout ? 0.034f : 0.055f, ry = debout ? 0.055f : 0.022f;
			float tx = -Mth.sin(a0), tz = Mth.cos(a0); // tangente au chemin (plan XZ)
			int teinte = debout ? 0xFFD264 : 0xC78A14;
			courbe(br, (u, o) -> {
				float ang = Mth.TWO_PI * u;
				float ex = Mth.cos(ang) * rx, ey = Mth.sin(ang) * ry;
				o[0] = cx + tx * ex;
				o[1] = y + ey;
				o[2] = cz + tz * ex;
			}, 0.030f, u -> 0.015f, (u, v) -> rgba(mix(teinte, 0xFFF3CF, 0.30f + 0.40f * Mth.sin(u * 6.3f)), 244));
		}
	}

	/**
	 * Six épées dorées en orbite, pointe vers le haut : lame, garde, poignée
	 * et pommeau.
	 */
	public static void epeesDieuLame(Brush br, float crane) {
		float t = br.time;
		float ph = -t * 0.28f;
		float r = 0.268f;
		int epees = 6;
		for (int i = 0; i < epees && br.budget > 0; i++) {
			float ang = ph + Mth.TWO_PI * i / epees;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float tx = -sa, tz = ca; // tangente du cercle d'orbite
			float yg = crane + 0.172f + Mth.sin(t * 1.6f + i * 1.047f) * 0.020f;
			// lame, penchée vers l'extérieur, avec une gouttière claire au centre
			float Lb = 0.268f, pencher = 0.135f;
			// The blade base sits on the orbit radius 0.268 and leans out by 0.135 over its 0.268
			// height. Its width tapers to zero over the last 18%.
			bande(br, (u, o) -> {
				o[0] = ca * (0.268f + pencher * u);
				o[1] = yg + 0.034f + Lb * u;
				o[2] = sa * (0.268f + pencher * u);
			}, 0.036f, u -> 0.060f * (u > 0.82f ? (1f - u) / 0.18f : (1f - u * u * 0.3f)), tx, 0f, tz, (u, v) -> {
				float d = Math.min(1f, Math.abs(v) * 2f);
				float gouttiere = (float) Math.pow(1f - d, 2.4);
				int c = mix(mix(0xB07A10, 0xFFBE28, 0.35f + (1f - d) * 0.45f), 0xFFFFFF, gouttiere * 0.7f + (d > 0.86f ? 0.45f : 0f));
				return rgba(c, Math.round(252f - u * 26f));
			}, 0f);
			// garde
			for (int s = -1; s <= 1; s += 2) {
				int cote = s;
				courbe(br, (u, o) -> {
					o[0] = ca * 0.268f + tx * cote * 0.082f * u;
					o[1] = yg + 0.030f * u * u;
					o[2] = sa * 0.268f + tz * cote * 0.082f * u;
				}, 0.032f, u -> 0.017f - u * 0.003f, (u, v) -> rgba(mix(0xFFE9A0, 0xFFB400, u * 0.7f), 246));
				bille(br, ca * 0.268f + tx * cote * 0.086f, yg + 0.032f, sa * 0.268f + tz * cote * 0.086f, 0.015f, 0xFFF3C8, 246, 0xFFB400);
			}
			// poignée
			for (int k = 0; k < 4 && br.budget > 0; k++) {
				// Four cubes step down by 0.019 with alternating tints to give the grip its
				// ridges.
				br.cube(ca * 0.268f, yg - 0.020f - k * 0.019f, sa * 0.268f, 0.017f, 0.010f, 0.017f, mix(0x8A4A08, k % 2 == 1 ? 0xD89A3C : 0x5E2F04, 0.5f), 240);
			}
			// pommeau
			bille(br, ca * 0.268f, yg - 0.108f, sa * 0.268f, 0.020f, mix(0xFFD98A, 0xFFFFFF, (Mth.sin(t * 2f + i) + 1f) / 2f), 248, 0xA85F0C);
		}
	}

	/**
	 * Couronne royale : bandeau cannelé serti de gemmes, fleurons et lys en
	 * alternance, quatre arches jusqu'à un orbe surmonté d'une croix.
	 */
	public static void couronneRoi(Brush br, float crane) {
		float t = br.time;
		float r = 0.170f;
		float yb = crane + 0.022f;
		float hb = 0.066f;
		float apex = yb + hb + 0.200f;
		float lueur = (Mth.sin(t * 1.5f) + 1f) / 2f;
		int OR = 0xB07A10, ORCLAIR = 0xFFE07A, ORVIF = 0xFFF6D0;
		// bandeau, circonférence 2π·r
		int nu = pasFerme(1.0681416f, 0.042f);
		// 1.0681416 is 2π·0.170, the band radius r, so the two must change together. That gives nu
		// = ceil(28.26) = 29 columns, and nv = ceil(1.75) + 1 = 3 rows.
		int nv = pasOuvert(hb, 0.042f);
		for (int i = 0; i < nu && br.budget > 0; i++) {
			float ang = Mth.TWO_PI * i / nu;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float grain = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * (i / (float) nu) * 28f); // cannelures verticales
			for (int j = 0; j < nv && br.budget > 0; j++) {
				float v = j / (float) (nv - 1);
				// joncs clairs en haut et en bas du bandeau
				float jonc = (v < 0.17f || v > 0.83f) ? 1f : 0f;
				int c = mix(mix(OR, ORCLAIR, 0.20f + grain * 0.35f), ORVIF, jonc * 0.75f);
				br.cube(ca * r, yb + hb * v, sa * r, 0.021f, 0.021f, 0.021f, c, 246);
			}
		}
		// gemmes : rubis et émeraudes en alternance, perle entre deux
		for (int i = 0; i < 8 && br.budget > 0; i++) {
			// 0.3926991 is π/8, half the spacing of eight, so the gems sit between the fleurons.
			float ang = Mth.TWO_PI * i / 8f + 0.3926991f;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			boolean rubis = i % 2 == 0;
			int lob = rubis ? mix(0xC01030, 0xFF7090, lueur * 0.55f) : mix(0x0E8A46, 0x74E8A8, lueur * 0.55f);
			br.cube(ca * 0.182f, yb + 0.033f, sa * 0.182f, 0.019f, 0.021f, 0.019f, lob, 248);
			br.cube(ca * 0.190f, yb + 0.033f, sa * 0.190f, 0.011f, 0.013f, 0.011f, mix(lob, 0xFFFFFF, 0.55f), 240); // reflet
			// A second π/8 step puts each pearl between two gems.
			float b = ang + 0.3926991f;
			br.cube(Mth.cos(b) * 0.180f, yb + 0.033f, Mth.sin(b) * 0.180f, 0.013f, 0.013f, 0.013f, mix(ORVIF, 0xFFFFFF, lueur * 0.4f), 244);
		}
		// fleurons (pairs) et lys (impairs) sur le bandeau
		for (int i = 0; i < 8 && br.budget > 0; i++) {
			float ang = Mth.TWO_PI * i / 8f - 1.5707964f;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float tx = -sa, tz = ca; // tangente au bandeau
			float y0 = yb + 0.066f;
			if (i % 2 == 0) {
				// croix fleuronnée : montant, traverse et gemme centrale
				bande(br, (u, o) -> {
					o[0] = ca * 0.170f; o[1] = y0 + 0.098f * u; o[2] = sa * 0.170f;
				}, 0.034f, u -> 0.046f * (0.55f + 0.45f * Math.abs(u * 2f - 1f)), tx, 0f, tz, (u, v) -> rgba(mix(ORCLAIR, ORVIF, u), 250), 0f);
				bande(br, (u, o) -> {
					o[0] = ca * 0.170f + tx * (u - 0.5f) * 0.098f; o[1] = y0 + 0.058f; o[2] = sa * 0.170f + tz * (u - 0.5f) * 0.098f;
				}, 0.034f, u -> 0.040f * (0.55f + 0.45f * Math.abs(u * 2f - 1f)), 0f, 1f, 0f, (u, v) -> rgba(ORCLAIR, 248), 0f);
				float gros = i == 0 ? 1.55f : 1f; // gemme frontale plus grosse
				br.cube(ca * 0.178f, y0 + 0.058f, sa * 0.178f, 0.014f * gros, 0.014f * gros, 0.014f * gros, mix(0xC01030, 0xFF8FA8, 0.25f + lueur * 0.6f), 252);
			} else {
				// lys : tige centrale et deux pétales recourbés
				trait(br, ca * 0.170f, y0, sa * 0.170f, ca * 0.170f, y0 + 0.086f, sa * 0.170f, 0.034f, (u, v) -> rgba(mix(ORCLAIR, ORVIF, u), 248));
				for (int s = -1; s <= 1; s += 2) {
					int cote = s;
					courbe(br, (u, o) -> {
						float e = 0.012f + 0.046f * Mth.sin(u * 1.9f);
						o[0] = ca * 0.17f + tx * cote * e;
						o[1] = y0 + 0.016f + 0.062f * u - 0.020f * u * u;
						o[2] = sa * 0.17f + tz * cote * e;
					}, 0.030f, u -> 0.015f, (u, v) -> rgba(mix(ORCLAIR, ORVIF, u), Math.round(244f - u * 40f)));
				}
			}
		}
		// quatre arches qui se rejoignent au sommet
		for (int i = 0; i < 4 && br.budget > 0; i++) {
			float ang = Mth.TWO_PI * i / 4f - 1.5707964f;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float y0 = yb + 0.066f + 0.100f;
			courbe(br, (u, o) -> {
				// rr reaches 0 at u = 1, so all four arches meet on the vertical axis at apex. The
				// 0.62 power makes them rise steeply first.
				float rr = 0.17f * (1f - u) + 0.012f * Mth.sin(Mth.PI * u);
				o[0] = ca * rr; o[1] = y0 + (apex - y0) * (float) Math.pow(u, 0.62); o[2] = sa * rr;
			}, 0.038f, u -> 0.019f - u * 0.004f, (u, v) -> rgba(mix(OR, ORVIF, 0.35f + u * 0.55f), 250));
		}
		// orbe au sommet
		bille(br, 0, apex + 0.014f, 0, 0.024f, mix(0x2A6CC8, 0x9CD0FF, lueur), 250, ORCLAIR);
		// cerclage de l'orbe et croix
		courbe(br, (u, o) -> {
			float ang = Mth.TWO_PI * u;
			o[0] = Mth.cos(ang) * 0.026f; o[1] = apex + 0.014f; o[2] = Mth.sin(ang) * 0.026f;
		}, 0.022f, u -> 0.011f, (u, v) -> rgba(ORVIF, 250));
		trait(br, 0, apex + 0.034f, 0, 0, apex + 0.088f, 0, 0.024f, (u, v) -> rgba(mix(ORCLAIR, 0xFFFFFF, u), 252));
		trait(br, -0.024f, apex + 0.068f, 0, 0.024f, apex + 0.068f, 0, 0.022f, (u, v) -> rgba(ORVIF, 250));
	}

	/**
	 * Esprit mystique : lemniscate double qui tourne, parcourue d'éclats,
	 * trois petits carrés en orbite et deux billes.
	 */
	public static void espritMystique(Brush br, float crane) {
		float t = br.time;
		float A = 0.305f; // échelle de la lemniscate
		float y = crane + 0.260f;
		float spin = t * 0.42f;
		// lemniscate de Bernoulli, tournée de spin autour de la verticale
		for (int rang = 0; rang < 2; rang++) {
			float dy = rang == 0 ? 0f : 0.032f;
			float ep = rang == 0 ? 0.020f : 0.015f;
			int al = rang == 0 ? 215 : 180;
			courbe(br, (u, o) -> {
				float th = Mth.TWO_PI * u;
				// This is a Bernoulli lemniscate of half-width A. It is then rotated about the
				// vertical by spin.
				float d = 1f + Mth.sin(th) * Mth.sin(th);
				float lx = A * Mth.cos(th) / d;
				float lz = A * Mth.sin(th) * Mth.cos(th) / d;
				o[0] = lx * Mth.cos(spin) - lz * Mth.sin(spin);
				o[1] = y + dy + Mth.sin(th * 2f) * 0.026f;
				o[2] = lx * Mth.sin(spin) + lz * Mth.cos(spin);
			}, 0.034f, u -> ep, (u, v) -> {
				// trois éclats qui glissent le long du tracé
				float eclat = 0f;
				for (int k = 0; k < 3; k++) {
					// The three glints are a third of a loop apart, and distance wraps around the
					// loop.
					float d = Math.abs(u - ((t * 0.21f) + k / 3f) % 1f);
					if (d > 0.5f) {
						d = 1f - d;
					}
					eclat = Math.max(eclat, Math.max(0f, 1f - d * 13f));
				}
				int c = mix(mix(0x7B3BE8, 0xC08BFF, (Mth.sin(u * 12.566f) + 1f) / 2f), 0xF2E6FF, eclat);
				// The peak is 215 + 45 = 260, so it is capped at 255.
				return rgba(c, Math.min(255, Math.round(al + eclat * 45f)));
			});
		}
		// petits carrés en orbite
		for (int k = 0; k < 3 && br.budget > 0; k++) {
			float ang = spin * 1.4f + Mth.TWO_PI * k / 3f;
			float cx = Mth.cos(ang) * 0.335f, cz = Mth.sin(ang) * 0.335f;
			float yy = y + Mth.sin(t * 1.5f + k * 1.6f) * 0.040f;
			float puls = 0.5f + 0.5f * Mth.sin(t * 2.2f + k);
			float cote = 0.040f;
			// contour d'un carré : u parcourt les quatre côtés
			courbe(br, (u, o) -> {
				float q = u * 4f;
				// The % 4 sends u = 1 (q = 4) back to side 0 with f = 0, the starting corner. This
				// closes the outline and keeps the corner tables from being indexed at 4.
				int e = (int) q % 4;
				float f = q - (int) q;
				float[] sx = { -1f, 1f, 1f, -1f }, sz = { -1f, -1f, 1f, 1f };
				float[] nx = { 1f, 1f, -1f, -1f }, nz = { -1f, 1f, 1f, -1f };
				o[0] = cx + (sx[e] + (nx[e] - sx[e]) * f) * 0.040f;
				o[1] = yy;
				o[2] = cz + (sz[e] + (nz[e] - sz[e]) * f) * 0.040f;
			}, 0.030f, u -> 0.015f, (u, v) -> rgba(mix(0x9B5BFF, 0xF2E6FF, puls), Math.round(160f + puls * 70f)));
		}
		// deux billes en orbite inverse
		for (int k = 0; k < 2 && br.budget > 0; k++) {
			float ang = -spin * 2.1f + Mth.PI * k;
			bille(br, Mth.cos(ang) * 0.215f, y + 0.090f + Mth.sin(t * 1.8f + k * 2f) * 0.030f, Mth.sin(ang) * 0.215f, 0.017f, 0xE6D2FF, 230, 0x7B3BE8);
		}
	}

	/**
	 * Égide : six écus verticaux en ronde, avec gemme, rivets et un rayon de
	 * lumière entre deux écus.
	 */
	public static void egideRadieuse(Brush br, float crane) {
		float t = br.time;
		float ph = t * 0.26f;
		float R = 0.302f;
		float yc = crane + 0.240f;
		float Lx = 0.196f, Hy = 0.232f; // demi-largeur et hauteur d'un écu
		for (int i = 0; i < 6 && br.budget > 0; i++) {
			float ang = ph + Mth.TWO_PI * i / 6f;
			float ca = Mth.cos(ang), sa = Mth.sin(ang);
			float tx = -sa, tz = ca;
			float bat = Mth.sin(t * 1.7f + i * 1.05f) * 0.012f;
			// écu, pointu vers le bas, bordé de clair
			bande(br, (u, o) -> {
				o[0] = ca * (R + bat);
				o[1] = yc + Hy * (0.5f - u);
				o[2] = sa * (R + bat);
			}, 0.046f, u -> Lx * (u < 0.4f ? 1f : 1f - (float) Math.pow((u - 0.4f) / 0.6f, 1.7)), tx, 0f, tz, (u, v) -> {
				float bordLat = Math.abs(v) * 2f;
				boolean rim = u < 0.1f || u > 0.93f || bordLat > 0.8f;
				int c = mix(mix(0x2E5A80, 0x6F9FC8, 0.35f + (1f - bordLat) * 0.5f), 0xE8F6FF, rim ? 0.85f : 0f);
				return rgba(c, rim ? 250 : Math.round(168f + (1f - bordLat) * 46f));
			}, 0f);
			// 0.0232 equals Hy·(0.5 - 0.4), the height where the shield starts to narrow.
			bille(br, ca * (0.32799998f + bat), yc + 0.0232f, sa * (0.32799998f + bat), 0.020f, mix(0xFFF2C0, 0xFFFFFF, (Mth.sin(t * 2.1f + i) + 1f) / 2f), 252, 0xFFC63D);
			// rivets
			float[] du = { 0.14f, 0.14f, 0.52f, 0.52f };
			float[] dv = { -0.33f, 0.33f, -0.26f, 0.26f };
			for (int k = 0; k < 4 && br.budget > 0; k++) {
				// This is the same width profile as the shield outline, so the rivets stay inside
				// the shield. Edit both formulas together.
				float prof = du[k] < 0.4f ? 1f : 1f - (float) Math.pow((du[k] - 0.4f) / 0.6f, 1.7);
				float lv = Lx * prof * dv[k];
				br.cube(ca * (0.318f + bat) + tx * lv, yc + Hy * (0.5f - du[k]), sa * (0.318f + bat) + tz * lv, 0.012f, 0.012f, 0.012f, 0xE8F6FF, 246);
			}
			// rayon de lumière entre deux écus
			float b = ang + 0.5235988f;
			// 0.5235988 is π/6, half the spacing of six shields, so each ray falls midway between
			// two of them.
			float cb = Mth.cos(b), sb = Mth.sin(b);
			// puls stays between 0.1 and 1 and scales both the ray length and its alpha.
			float puls = 0.55f + 0.45f * Mth.sin(t * 2.4f + i * 1.9f);
			bande(br, (u, o) -> {
				o[0] = cb * (0.292f + 0.155f * u * puls);
				o[1] = yc + 0.012f;
				o[2] = sb * (0.292f + 0.155f * u * puls);
			}, 0.050f, u -> 0.050f * (1f - u), -sb, 0f, cb, (u, v) -> rgba(mix(0xFFF2C0, 0xFFFFFF, u), Math.max(0, Math.round((235f - u * 165f) * puls))), 0.012f);
		}
	}

	/**
	 * Plume : deux demi-vexilles de part et d'autre du rachis, avec un rachis
	 * clair et des stries, puis {@code barbes} paires de barbes sur les bords.
	 * {@code lat} = direction latérale (unitaire), {@code ombre} = facteur d'alpha.
	 */
	private static void plume(Brush br, float[] base, float[] dir, float L, float larg,
							  float[] lat, int couleur, int pointe, int alpha, float ombre, int barbes, float w) {
		for (int s = -1; s <= 1; s += 2) {
			final int cote = s;
			// The negative side is 80% as wide as the positive side.
			final float gain = (s < 0 ? 0.80f : 1f) * 0.5f;
			bande(br, (u, o) -> {
				// The axis of each half is pushed sideways by half its own width. Each vane then
				// spans from the shaft to one side, instead of straddling it.
				float dec = larg * profilPlume(u) * gain * 0.50f * cote;
				o[0] = base[0] + dir[0] * L * u + lat[0] * dec;
				o[1] = base[1] + dir[1] * L * u + lat[1] * dec;
				o[2] = base[2] + dir[2] * L * u + lat[2] * dec;
			}, w, u -> larg * profilPlume(u) * gain, lat[0], lat[1], lat[2], (u, v) -> {
				// rachis clair au centre, stries légères, teinte vers la pointe
				float d = Math.min(1f, Math.abs(v * 2f + cote));
				float rachis = (float) Math.pow(1f - d, 2.2);
				float strie = 0.5f + 0.5f * Mth.cos(u * 26f + v * 11f);
				int c = mix(mix(couleur, pointe, (float) Math.pow(u, 0.78)), 0xFFFFFF, rachis * 0.5f + strie * 0.1f);
				return rgba(c, Math.max(0, Math.round((alpha - u * 40f) * ombre * (1f - d * 0.18f))));
			}, 0f);
		}
		// barbes sur les bords
		for (int i = 0; i < barbes && br.budget > 0; i++) {
			// Barbs are spread from u = 0.34 to 0.86. With barbes = 1, only u = 0.34 is used, and
			// with 0 none are drawn.
			float u = 0.34f + 0.52f * (i / (float) Math.max(1, barbes - 1));
			float demi = larg * profilPlume(u) * 0.5f;
			for (int s = -1; s <= 1; s += 2) {
				float bx = base[0] + dir[0] * L * u + lat[0] * demi * s;
				float by = base[1] + dir[1] * L * u + lat[1] * demi * s;
				float bz = base[2] + dir[2] * L * u + lat[2] * demi * s;
				trait(br, bx, by, bz, bx + lat[0] * demi * s * 0.34f + dir[0] * 0.042f,
						by + lat[1] * demi * s * 0.34f + dir[1] * 0.042f,
						bz + lat[2] * demi * s * 0.34f + dir[2] * 0.042f, w * 0.8f,
						(uu, vv) -> rgba(mix(pointe, 0xFFFFFF, uu * 0.4f), Math.max(0, Math.round((alpha - 86) * ombre))));
			}
		}
	}

	/**
	 * Profil de la plume : s'ouvre près de la base puis se referme vers la
	 * pointe.
	 */
	private static float profilPlume(float u) {
		// This is a smoothstep from u = 0.08 to 0.48. It is then narrowed by 1 - 0.94·u³, so the
		// width is 0.26 at u = 0 and 0.06 at u = 1.
		float ouvre = Mth.clamp((u - 0.08f) / 0.40f, 0f, 1f);
		float s = ouvre * ouvre * (3f - 2f * ouvre);
		return (0.26f + 0.74f * s) * (1f - (float) Math.pow(u, 3.0) * 0.94f);
	}

	private static void norm(float[] v) {
		float n = Mth.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// Near-zero vectors are left as they are and are not unit length.
		if (n > 1.0e-5f) {
			v[0] /= n;
			v[1] /= n;
			v[2] /= n;
		}
	}

	/** vecteur unitaire perpendiculaire à d, dans le plan de d et de +Z. */
	private static float[] lateralePour(float[] d) {
		float[] ref = { 0f, 0f, 1f };
		// This removes the +Z component along d, so it assumes d is already unit length. If d is
		// parallel to Z, the result stays near zero and the vane collapses.
		float dot = d[0] * ref[0] + d[1] * ref[1] + d[2] * ref[2];
		float[] out = { ref[0] - d[0] * dot, ref[1] - d[1] * dot, ref[2] - d[2] * dot };
		norm(out);
		return out;
	}

	/**
	 * Aile de séraphin d'un côté ({@code side} = ±1) : ossature dorée de
	 * l'épaule au poignet, rémiges primaires et secondaires, deux rangs de
	 * couvertures, épaule et scapulaires, et deux plumes d'extrémité.
	 */
	public static void aileSeraphin(Brush br, int side, float echelle) {
		float t = br.time;
		float s = side;
		float resp = Mth.sin(t * 1.15f);
		// épaule, coude, poignet, main
		float[] E = { s * 0.110f * echelle, 1.400f * echelle, -0.200f };
		// In E, C, P and M, only x and y are multiplied by echelle; the z offsets are fixed.
		float[] C = { s * 0.235f * echelle, (1.722f + resp * 0.026f) * echelle, -0.316f };
		float[] P = { s * 0.398f * echelle, (1.988f + resp * 0.042f) * echelle, -0.398f };
		float[] M = { s * 0.524f * echelle, (1.930f + resp * 0.048f) * echelle, -0.442f };
		int OR = 0xD99420, CHAUD = 0xFFD264, CLAIR = 0xFFF3CF, PALE = 0xFFFBEA;
		// ossature E → C → P → M
		courbe(br, (u, o) -> {
			// The bone is piecewise linear: E→C over u < 0.42, C→P up to 0.8, then P→M. The ends
			// match at each break, so the bone is continuous.
			if (u < 0.42f) {
				float w = u / 0.42f;
				o[0] = E[0] + (C[0] - E[0]) * w;
				o[1] = E[1] + (C[1] - E[1]) * w;
				o[2] = E[2] + (C[2] - E[2]) * w;
			} else if (u < 0.8f) {
				float w = (u - 0.42f) / 0.38f;
				o[0] = C[0] + (P[0] - C[0]) * w;
				o[1] = C[1] + (P[1] - C[1]) * w;
				o[2] = C[2] + (P[2] - C[2]) * w;
			} else {
				float w = (u - 0.8f) / 0.2f;
				o[0] = P[0] + (M[0] - P[0]) * w;
				o[1] = P[1] + (M[1] - P[1]) * w;
				o[2] = P[2] + (M[2] - P[2]) * w;
			}
		}, 0.062f, u -> 0.031f - u * 0.013f, (u, v) -> rgba(mix(OR, CLAIR, 0.30f + u * 0.45f), Math.round(250f - u * 30f)));
		bille(br, C[0], C[1], C[2], 0.030f, CLAIR, 250, OR);
		bille(br, P[0], P[1], P[2], 0.026f, CLAIR, 250, OR);
		// rémiges primaires, le long de la main
		for (int i = 0; i < 7 && br.budget > 0; i++) {
			float f = i / 6f;
			float[] base = { P[0] + (M[0] - P[0]) * f * 0.92f, P[1] + (M[1] - P[1]) * f * 0.92f,
					P[2] + (M[2] - P[2]) * f * 0.92f };
			// Odd-numbered feathers are shorter and darker (ombre 0.72), which layers them against
			// their neighbours.
			float L = (0.59f + 0.6f * (float) Math.pow(f, 0.88) + (i % 2 == 1 ? -0.054f : 0.038f)) * echelle;
			float[] d = { s * (0.01f + 0.52f * f * f), -0.975f, -0.17f - 0.07f * f };
			norm(d);
			plume(br, base, d, L, 0.176f, lateralePour(d), OR, PALE, 244, i % 2 == 1 ? 0.72f : 1f, 2, 0.084f);
		}
		// rémiges secondaires, le long de l'avant-bras
		for (int i = 0; i < 4 && br.budget > 0; i++) {
			float f = i / 3f;
			float[] base = { C[0] + (P[0] - C[0]) * f * 0.9f, C[1] + (P[1] - C[1]) * f * 0.9f,
					C[2] + (P[2] - C[2]) * f * 0.9f };
			float L = (0.47f + 0.145f * f) * echelle;
			float[] d = { s * (0.022f + 0.15f * f), -0.98f, -0.185f };
			norm(d);
			plume(br, base, d, L, 0.154f, lateralePour(d), OR, CLAIR, 232, i % 2 == 1 ? 0.78f : 1f, 1, 0.082f);
		}
		// deux rangs de couvertures
		for (int rang = 0; rang < 2; rang++) {
			int n = rang == 1 ? 3 : 5;
			float lg = rang == 1 ? 0.136f : 0.215f;
			int al = rang == 1 ? 220 : 236;
			for (int i = 0; i < n && br.budget > 0; i++) {
				float f = i / (float) (n - 1);
				float w2 = 0.06f + f * 0.84f;
				float[] dep = { C[0] + (P[0] - C[0]) * w2, C[1] + (P[1] - C[1]) * w2 - rang * 0.052f,
						C[2] + (P[2] - C[2]) * w2 - 0.016f * rang };
				float L = (lg + 0.04f * Mth.sin(Mth.PI * f)) * echelle;
				float[] d = { s * (0.03f + 0.07f * f), -0.984f, -0.15f };
				norm(d);
				plume(br, dep, d, L, 0.13f - rang * 0.016f, lateralePour(d),
						mix(OR, CHAUD, 0.3f + rang * 0.35f), CLAIR, al, i % 2 == 1 ? 0.8f : 1f, 0, 0.07f);
			}
		}
		// épaule
		bande(br, (u, o) -> {
			o[0] = E[0] + (C[0] - E[0]) * u;
			o[1] = E[1] + (C[1] - E[1]) * u;
			o[2] = E[2] + (C[2] - E[2]) * u;
		}, 0.07f, u -> 0.084f * (1f - u * 0.3f), 0f, 0f, 1f, (u, v) -> {
			float bord = Math.abs(v) * 2f;
			return rgba(mix(OR, CHAUD, 0.25f + (1f - bord) * 0.45f), Math.round(248f - u * 26f));
		}, 0f);
		// scapulaires sous l'épaule
		for (int i = 0; i < 3 && br.budget > 0; i++) {
			float u = 0.14f + 0.7f * (i / 2f);
			float[] p = { E[0] + (C[0] - E[0]) * u, E[1] + (C[1] - E[1]) * u - 0.03f, E[2] + (C[2] - E[2]) * u - 0.04f };
			float[] d = { s * 0.1f, -0.98f, -0.16f };
			norm(d);
			plume(br, p, d, (0.108f + i % 2 * 0.022f) * echelle, 0.104f, lateralePour(d), mix(OR, CHAUD, 0.5f),
					CLAIR, 214, i % 2 == 1 ? 0.82f : 1f, 0, 0.066f);
		}
		// plumes d'extrémité au bout de la main
		for (int i = 0; i < 2 && br.budget > 0; i++) {
			float[] d = { s * (0.46f + i * 0.16f), -0.8f, -0.36f };
			norm(d);
			float[] base = { M[0], M[1] - 0.012f * i, M[2] };
			plume(br, base, d, (0.244f - i * 0.046f) * echelle, 0.118f, lateralePour(d), CHAUD, PALE, 234, 1f,
					1, 0.076f);
		}
	}

	/**
	 * Voilure de givre d'un côté ({@code side} = ±1) : bord d'attaque de
	 * l'épaule à la pointe, membrane en tronçons alternés, nervures
	 * ramifiées, bord de fuite ondulé et stalactites pendantes.
	 */
	public static void voilureGivre(Brush br, int side, float echelle) {
		float t = br.time;
		float s = side;
		int GIVRE = 0x9ACFF5, BLANC = 0xFFFFFF, OMBRE = 0x3E6A92, CYAN = 0xD6F0FF;
		float souffle = Mth.sin(t * 1.5f);
		float[] E = { s * 0.118f * echelle, 1.388f * echelle, -0.174f };
		float[] P = { s * (0.790f + souffle * 0.022f) * echelle, (1.792f + souffle * 0.040f) * echelle, -0.332f };
		// direction de la corde, du bord d'attaque vers le bord de fuite
		float[] dc = { 0f, -0.88f, -0.47f };
		norm(dc);
		courbe(br, (u, o) -> {
			o[0] = E[0] + (P[0] - E[0]) * u;
			o[1] = E[1] + (P[1] - E[1]) * u;
			o[2] = E[2] + (P[2] - E[2]) * u;
		}, 0.062f, u -> 0.029f - u * 0.012f, (u, v) -> rgba(mix(mix(OMBRE, GIVRE, 0.45f + u * 0.35f), BLANC, 0.18f), Math.round(252f - u * 22f)));
		// membrane en cinq tronçons, un sur deux plus clair
		for (int k = 0; k < 5; k++) {
			final int kk = k;
			float u0 = k / 5f;
			float u1 = (k + 1) / 5f;
			float clair = k % 2 == 1 ? 0.52f : 0f;
			int nu = pasOuvert(0.190f * echelle, 0.082f);
			for (int i = 0; i < nu && br.budget > 0; i++) {
				float a = i / (float) (nu - 1);
				float u = u0 + (u1 - u0) * a;
				// The chord shrinks along the span. With echelle = 1 it is 0.455 at the root and
				// 0.175 at the tip, giving 8 rows at the root.
				float corde = 0.455f * echelle * (1f - 0.615f * u);
				int nv = pasOuvert(corde, 0.082f);
				for (int j = 0; j < nv && br.budget > 0; j++) {
					float b = j / (float) (nv - 1);
					float cc = corde * b;
					float gel = 0.5f + 0.5f * Mth.cos(a * 9f + b * 13f + kk * 2.1f);
					br.cube(
							E[0] + (P[0] - E[0]) * u + dc[0] * cc,
							E[1] + (P[1] - E[1]) * u + dc[1] * cc,
							E[2] + (P[2] - E[2]) * u + dc[2] * cc,
							0.041f, 0.015f, 0.041f,
							mix(mix(OMBRE, GIVRE, 0.30f + clair + b * 0.30f + gel * 0.16f), CYAN, 0.20f),
							Math.max(0, Math.round(238f - b * 52f + gel * 18f)));
				}
			}
		}
		// nervures et leurs ramifications
		for (int i = 0; i < 6 && br.budget > 0; i++) {
			float u = 0.055f + 0.900f * (i / 5f);
			float corde = 0.455f * echelle * (1f - 0.615f * u);
			float bx = E[0] + (P[0] - E[0]) * u;
			float by = E[1] + (P[1] - E[1]) * u;
			float bz = E[2] + (P[2] - E[2]) * u;
			trait(br, bx, by, bz, bx + dc[0] * corde, by + dc[1] * corde, bz + dc[2] * corde, 0.052f,
					(uu, vv) -> rgba(mix(GIVRE, BLANC, 0.55f + uu * 0.4f), Math.round(252f - uu * 34f)));
			float mx = bx + dc[0] * corde * 0.46f, my = by + dc[1] * corde * 0.46f, mz = bz + dc[2] * corde * 0.46f;
			for (int c = -1; c <= 1; c += 2) {
				// c·0.52·s mirrors each branch with the wing side.
				float[] dir = { dc[0] + c * 0.52f * s, dc[1] * 0.7f, dc[2] - c * 0.18f };
				norm(dir);
				trait(br, mx, my, mz, mx + dir[0] * corde * 0.34f, my + dir[1] * corde * 0.34f, mz + dir[2] * corde * 0.34f, 0.050f,
						(uu, vv) -> rgba(mix(CYAN, BLANC, uu * 0.6f), Math.round(180f - uu * 90f)));
			}
		}
		// bord de fuite ondulé
		courbe(br, (u, o) -> {
			float corde = 0.455f * echelle * (1f - 0.615f * u) * (1f + 0.075f * Mth.sin(u * 19f));
			o[0] = E[0] + (P[0] - E[0]) * u + dc[0] * corde;
			o[1] = E[1] + (P[1] - E[1]) * u + dc[1] * corde;
			o[2] = E[2] + (P[2] - E[2]) * u + dc[2] * corde;
		}, 0.054f, u -> 0.021f, (u, v) -> rgba(mix(GIVRE, BLANC, 0.40f + 0.35f * Mth.sin(u * 19f)), 232));
		// stalactites sous le bord de fuite
		for (int k = 0; k < 6 && br.budget > 0; k++) {
			float u = 0.105f + 0.835f * (k / 5f);
			float corde = 0.455f * echelle * (1f - 0.615f * u);
			float bx = E[0] + (P[0] - E[0]) * u + dc[0] * corde;
			float by = E[1] + (P[1] - E[1]) * u + dc[1] * corde;
			float bz = E[2] + (P[2] - E[2]) * u + dc[2] * corde;
			float lg = 0.146f - k * 0.015f + Mth.sin(t * 2.1f + k) * 0.012f;
			courbe(br, (w, o) -> {
				// The tip at w = 1 is exactly where the bead below is placed.
				o[0] = bx + s * 0.016f * w * w;
				o[1] = by - lg * w;
				o[2] = bz - 0.020f * w;
			}, 0.046f, w -> 0.024f * (1f - w * 0.75f), (w, v) -> rgba(mix(CYAN, BLANC, w * 0.75f), Math.round(250f - w * 90f)));
			if (k % 2 == 0) {
				bille(br, bx + s * 0.016f, by - lg, bz - 0.020f, 0.013f, BLANC, 212, GIVRE);
			}
		}
		bille(br, P[0], P[1], P[2], 0.026f, BLANC, 246, GIVRE);
	}

	// ------------------------------------------------------------------
	// Cosmétiques de sol : {@code pas} = traces de pas récentes, {@code solY}
	// = hauteur du sol en monde.
	// ------------------------------------------------------------------

	/**
	 * Sceau de guerre au sol : deux anneaux tournant en sens inverse reliés
	 * par quatre rayons, paires de flammes entre eux, et anneaux qui
	 * s'éteignent sur les traces de pas.
	 */
	public static void sceauGuerre(Brush br, CosmeticTrail.Pas[] pas, double solY) {
		float t = br.time;
		float y = 0.028f;
		float ph = -t * 0.16f;
		float rExt = 0.505f, rInt = 0.292f;
		plaqueAnnulaire(br, 0.028f, 0.466f, 0.505f, 0.078f, ph, (u, v) -> rgba(mix(0xFF6A1E, 0xFFC46B, (Mth.sin(6.283f * u * 3f + t) + 1f) / 2f), 214), 0.012f);
		plaqueAnnulaire(br, 0.028f, 0.257f, 0.292f, 0.070f, -ph * 1.7f, (u, v) -> rgba(0xFFA23C, 196), 0.011f);
		for (int i = 0; i < 4 && br.budget > 0; i++) {
			float a = ph + Mth.TWO_PI * i / 4f + 0.39f;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			trait(br, ca * rInt, 0.028f, sa * rInt, ca * rExt, 0.028f, sa * rExt, 0.062f, (u, v) -> rgba(mix(0xFFA23C, 0xFF6A1E, u), 202));
			// paire de flammes entre deux rayons
			float b = a + 0.7853982f;
			// 0.7853982 is π/4, half the spacing of the four rays.
			float cb = Mth.cos(b), sb = Mth.sin(b);
			// This is the midpoint of the two rings: (0.292 + 0.505)/2 = 0.3985.
			float rm = 0.3985f; // rayon médian entre les deux anneaux
			float puls = 0.5f + 0.5f * Mth.sin(t * 1.9f + i * 1.57f);
			for (int c = -1; c <= 1; c += 2) {
				trait(br, cb * (rm - 0.055f) - sb * 0.060f * c, 0.028f, sb * (rm - 0.055f) + cb * 0.060f * c,
						cb * (rm + 0.062f), 0.028f, sb * (rm + 0.062f), 0.048f, (u, v) -> rgba(mix(0xFF8A33, 0xFFE0B0, puls), Math.round(150f + puls * 70f)));
			}
		}
		// anneaux sur les traces de pas, qui rétrécissent et s'éteignent avec l'âge
		for (int k = 0; k < pas.length && br.budget > 0; k++) {
			CosmeticTrail.Pas e = pas[k];
			float vie = 1f - e.age;
			// For age in [0, 1], alpha falls below 12, and the print is skipped, once age passes
			// about 0.74.
			int al = Math.round(176f * vie * vie);
			if (al < 12) {
				continue;
			}
			// The radius shrinks from 0.434 at age 0 to 0.195 at age 1.
			float R = 0.505f * (1f - e.age * 0.55f) * 0.86f;
			int n = pasFerme(Mth.TWO_PI * R, 0.074f);
			for (int i = 0; i < n && br.budget > 0; i++) {
				float a = Mth.TWO_PI * i / n;
				br.cubeWorld(e.x + Mth.cos(a) * R, solY + 0.024, e.z + Mth.sin(a) * R, 0.037f, 0.010f, 0.037f, mix(0xC43A08, 0xFF9A3C, (Mth.sin(6.283f * i / n * 3f) + 1f) / 2f), al);
			}
		}
	}

	/**
	 * Peste ambulante : quatre flaques vertes autour du porteur, bulles qui
	 * montent, et flaques sur les traces de pas.
	 */
	public static void pesteAmbulante(Brush br, CosmeticTrail.Pas[] pas, double solY) {
		float t = br.time;
		// quatre flaques qui oscillent autour du corps
		float[] ang = { 0.35f, 2.45f, 4.05f, 5.45f };
		float[] dist = { 0.30f, 0.37f, 0.26f, 0.40f };
		float[] ray = { 0.108f, 0.090f, 0.098f, 0.076f };
		for (int k = 0; k < 4 && br.budget > 0; k++) {
			float osc = Mth.sin(t * 0.7f + k * 1.3f) * 0.012f;
			float cx = Mth.cos(ang[k]) * (dist[k] + osc), cz = Mth.sin(ang[k]) * (dist[k] + osc);
			int anneaux = Math.max(1, pasOuvert(ray[k], 0.062f));
			for (int j = 0; j < anneaux && br.budget > 0; j++) {
				float fr = j / (float) Math.max(1, anneaux - 1);
				float r = ray[k] * fr;
				// The centre ring has radius 0 and gets one cube instead of a circle.
				int n = r < 0.010f ? 1 : pasFerme(Mth.TWO_PI * r, 0.062f);
				for (int i = 0; i < n && br.budget > 0; i++) {
					float a = Mth.TWO_PI * i / n;
					br.cube(cx + Mth.cos(a) * r, 0.018f, cz + Mth.sin(a) * r, 0.031f, 0.009f, 0.031f, mix(0x2F5E08, 0x7FBF22, fr * 0.8f + 0.2f), Math.round(205f - fr * 70f));
				}
			}
		}
		// bulles qui montent, grossissent et s'effacent
		for (int i = 0; i < 9 && br.budget > 0; i++) {
			// The nine phases are spaced by 0.111, so the bubbles rise one after another. Alpha
			// falls as 1 - p².
			float p = (t * 0.33f + i * 0.111f) % 1f;
			float a = i * 2.618f + Mth.sin(i * 4.7f) * 1.4f;
			float r = 0.180f + (i % 4) * 0.075f;
			bille(br, Mth.cos(a) * r, 0.030f + p * 0.305f, Mth.sin(a) * r, 0.0165f * (0.75f + p * 0.55f), mix(0x9BDC33, 0x3E7A0C, p), Math.max(0, Math.round(215f * (1f - p * p))), 0xD8F2A0);
		}
		// flaques sur les traces de pas, qui rétrécissent et s'éteignent avec l'âge
		for (int k = 0; k < pas.length && br.budget > 0; k++) {
			CosmeticTrail.Pas e = pas[k];
			// Later entries start smaller. At age 0, entries from k = 11 on fall under 0.030 and
			// are skipped.
			float R = (0.165f - k * 0.013f) * (1f - e.age * 0.55f);
			if (R < 0.030f) {
				continue;
			}
			int al = Math.round(196f * (1f - e.age) * (1f - e.age * 0.5f));
			if (al < 14) {
				continue;
			}
			disqueMonde(br, e.x, solY + 0.014, e.z, R, 0.070f, mix(0x2A5409, 0x79BE1E, 0.45f), al, 0.009f);
			if (k % 2 == 0 && al > 70) {
				br.cubeWorld(e.x, solY + 0.034 + Math.abs(Mth.sin(t * 1.6f + k)) * 0.046, e.z, 0.012f, 0.012f, 0.012f, 0x7FBF22, Math.round(al * 0.75f));
			}
		}
	}

	/**
	 * Aura de terreur : huit volutes violettes qui montent en s'écartant,
	 * fissures au sol, et griffes sur les traces de pas.
	 */
	public static void auraTerreur(Brush br, CosmeticTrail.Pas[] pas, double solY) {
		float t = br.time;
		float ph = -t * 0.19f;
		for (int i = 0; i < 8 && br.budget > 0; i++) {
			float a = ph + Mth.TWO_PI * i / 8f;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			float r0 = 0.355f;
			float haut = 0.30f + Mth.sin(t * 1.25f + i * 0.7f) * 0.07f;
			courbe(br, (u, o) -> {
				float dr = 0.145f * Mth.sin(u * 1.95f) + 0.06f * u * u;
				o[0] = ca * (r0 + dr);
				o[1] = 0.012f + haut * (float) Math.pow(u, 0.82);
				o[2] = sa * (r0 + dr);
			}, 0.030f, u -> 0.028f * (1f - u * 0.38f), (u, v) -> rgba(mix(0x2C0752, 0xA24BFF, (float) Math.pow(u, 0.7)), Math.round(215f - u * 55f)));
			// fissure au sol, une volute sur deux
			if (i % 2 == 0) {
				trait(br, ca * r0, 0.010f, sa * r0, ca * 0.59f, 0.010f, sa * 0.59f, 0.030f, (u, v) -> rgba(mix(0x6B1FB5, 0x1B0433, u), Math.max(0, Math.round(175f * (1f - u * 0.85f)))));
			}
		}
		// deux griffes par trace de pas, qui rétrécissent et s'éteignent avec l'âge
		for (int k = 0; k < pas.length && br.budget > 0; k++) {
			CosmeticTrail.Pas e = pas[k];
			int al = Math.round(190f * (1f - e.age) * (1f - e.age * 0.6f));
			if (al < 16) {
				continue;
			}
			// At age 0, claws from k = 6 on are too short and are skipped.
			float h = (0.175f - k * 0.026f) * (1f - e.age * 0.55f);
			if (h < 0.030f) {
				continue;
			}
			for (int c = -1; c <= 1; c += 2) {
				float xr = c * (0.115f + k * 0.022f);
				int n = pasOuvert(h, 0.042f);
				for (int i = 0; i < n && br.budget > 0; i++) {
					float u = i / (float) (n - 1);
					// n is at least 2, so u reaches both the base and the tip. The claw curls
					// outward by 0.055 and back by 0.045.
					br.cubeWorld(e.x + xr + c * 0.055 * u * u, solY + 0.01 + h * Math.pow(u, 0.8), e.z - 0.045 * u,
							0.023f * (1f - u * 0.4f), 0.023f * (1f - u * 0.4f), 0.023f * (1f - u * 0.4f),
							mix(0x230540, 0x8A36D8, (float) Math.pow(u, 0.7)), Math.max(0, Math.round(al - u * 50f)));
				}
			}
		}
	}

	/** Bouffées du coussin de nuage. */
	private static final float[][] BOUFFEES = {
			// x, z, rayon horizontal, rayon vertical, y, grain, graine
			{ 0.000f, 0.000f, 0.300f, 0.090f, 0.028f, 0.056f, 17.5f },
			{ 0.235f, 0.140f, 0.205f, 0.077f, -0.005f, 0.056f, 18.7f },
			{ -0.240f, -0.125f, 0.200f, 0.076f, -0.018f, 0.056f, 19.9f },
			{ 0.035f, -0.245f, 0.195f, 0.074f, -0.030f, 0.056f, 21.1f },
			{ -0.040f, 0.240f, 0.192f, 0.073f, -0.0120f, 0.056f, 22.3f },
			{ 0.000f, 0.025f, 0.360f, 0.121f, -0.2120f, 0.078f, 11.5f },
			{ 0.350f, -0.085f, 0.265f, 0.103f, -0.2230f, 0.078f, 12.7f },
			{ -0.360f, 0.065f, 0.258f, 0.102f, -0.2260f, 0.078f, 13.9f },
			{ 0.070f, 0.380f, 0.252f, 0.100f, -0.2280f, 0.078f, 15.1f },
			{ -0.060f, -0.385f, 0.248f, 0.098f, -0.2310f, 0.078f, 16.3f },
			{ 0.290f, -0.300f, 0.215f, 0.090f, -0.2360f, 0.066f, 6.7f },
			{ -0.280f, -0.305f, 0.210f, 0.089f, -0.2390f, 0.066f, 7.9f },
			{ 0.255f, 0.310f, 0.212f, 0.090f, -0.2340f, 0.066f, 9.1f },
			{ -0.265f, 0.300f, 0.208f, 0.088f, -0.2370f, 0.066f, 10.3f },
			{ 0.000f, 0.010f, 0.255f, 0.105f, -0.3520f, 0.066f, 0.7f },
			{ 0.215f, 0.060f, 0.185f, 0.087f, -0.3440f, 0.066f, 1.9f },
			{ -0.220f, 0.085f, 0.180f, 0.085f, -0.3420f, 0.066f, 3.1f },
			{ 0.090f, -0.230f, 0.178f, 0.085f, -0.3390f, 0.066f, 4.3f },
			{ -0.105f, 0.225f, 0.175f, 0.084f, -0.3420f, 0.066f, 5.5f } };
	// couleurs du bas et du haut du nuage
	private static final int NUAGE_BAS = 0x6B88AF;
	private static final int NUAGE_HAUT = 0xFFFFFF;
	// bornes verticales du coussin (repère local)
	private static final float NUAGE_Y_MIN = -0.500f;
	private static final float NUAGE_Y_MAX = 0.100f;
	// plage de hauteur du dégradé de couleur
	private static final float NUAGE_Y_BAS = -0.500f;
	private static final float NUAGE_Y_ETENDUE = 0.600f;

	/** pseudo-aléa déterministe dans [0, 1) pour une position donnée. */
	private static float aleaPixel(float a, float b, float c) {
		// This is deterministic: the same cell and seed give the same value each frame, so the
		// noise does not flicker. Subtracting floor keeps it in [0, 1).
		double v = Math.sin(a * 127.1 + b * 311.7 + c * 74.7) * 43758.5453;
		return (float) (v - Math.floor(v));
	}

	/**
	 * Coussin de nuage sous le porteur, plus des bouffées laissées sur les
	 * traces de pas qui rétrécissent et s'effacent.
	 */
	public static void coussinNuage(Brush br, CosmeticTrail.Pas[] pas, double solY) {
		float t = br.time;
		for (int k = 0; k < BOUFFEES.length && br.budget > 0; k++) {
			float[] b = BOUFFEES[k];
			float g = 1f + Mth.sin(t * 1.35f + k * 1.25f) * 0.055f;
			float flot = Mth.sin(t * 0.95f + k * 0.8f) * 0.014f;
			// b[2] is used for both horizontal radii. Each puff breathes by ±5.5%.
			bouffeeNuage(br, b[0], b[4] + flot, b[1], b[2] * g, b[3] * g, b[2] * g, b[5], b[6],
					238, NUAGE_Y_BAS, NUAGE_Y_ETENDUE, true, false, 0.0, 0.0, 0.0);
		}
		// A null footprint array still draws the cushion.
		if (pas == null) {
			return;
		}
		// At most 6 footprints are used, each one smaller than the previous.
		for (int k = 0; k < pas.length && k < 6 && br.budget > 0; k++) {
			CosmeticTrail.Pas e = pas[k];
			float vie = Mth.clamp(e.age, 0.0f, 1.0f);
			float R = (0.215f - k * 0.016f) * (1f - vie * 0.55f);
			int al = Math.round(214f * (1f - vie * 0.85f));
			// léger décalage latéral, pour que les bouffées ne s'alignent pas
			float cote = Mth.sin(k * 1.35f + t * 0.6f) * 0.082f;
			// The sideways offset moves only along the wearer's right axis, so successive puffs do
			// not line up. Puffs rise by 0.13 as they age.
			float haut = -0.28f + vie * 0.13f;
			float grain = Math.max(0.038f, R * 0.32f);
			// R ≥ grain·2.9 can only fail when grain is held at its 0.038 floor, because 0.32·2.9
			// is below 1. In practice a footprint puff needs R of about 0.110 or more, plus an
			// alpha of at least 20.
			if (al >= 20 && !(R < grain * 2.9f)) {
				bouffeeNuage(br, 0f, 0f, 0f, R, R * 0.66f, R, grain, 20f + k * 2.3f, al, (float) (solY + haut - R * 0.8f), R * 1.9f,
						false, true, e.x + cote * br.rightX, solY + haut, e.z + cote * br.rightZ);
			}
		}
	}

	/**
	 * Une bouffée : ellipsoïde bosselé rempli de cubes sur une grille, dont
	 * la couleur passe par paliers du bas au haut. En mode {@code monde}, les
	 * cubes sont posés autour de (wx, wy, wz) ; avec {@code borne}, ils
	 * restent entre NUAGE_Y_MIN et NUAGE_Y_MAX.
	 */
	private static void bouffeeNuage(Brush br, float cx, float cy, float cz, float rx, float ry, float rz,
			float grain, float graine, int al0, float yBas, float yEtendue, boolean borne,
			boolean monde, double wx, double wy, double wz) {
		// The grid step is twice the cube half-size, so neighbouring cubes touch without
		// overlapping.
		float pas = grain * 2f;
		int nx = Mth.ceil(rx / pas);
		int ny = Mth.ceil(ry / pas);
		int nz = Mth.ceil(rz / pas);
		for (int ix = -nx; ix <= nx && br.budget > 0; ix++) {
			for (int iy = -ny; iy <= ny && br.budget > 0; iy++) {
				for (int iz = -nz; iz <= nz && br.budget > 0; iz++) {
					float px = ix * pas;
					float py = iy * pas;
					float pz = iz * pas;
					// distance normalisée à l'ellipsoïde, bord déformé en lobes
					float d = (float) Math.sqrt(
							(px / rx) * (px / rx) + (py / ry) * (py / ry) + (pz / rz) * (pz / rz));
					float lobe = 0.110f * Mth.sin(px * 6.5f + graine) * Mth.cos(pz * 5.5f - graine)
							+ 0.070f * Mth.sin(py * 8f + graine * 2.1f);
					// lobe moves the boundary by up to ±0.18, giving the bumpy outline.
					if (d > 1.000f + lobe) {
						continue;
					}
					// The whole cube, half-size included, must fit between NUAGE_Y_MIN and
					// NUAGE_Y_MAX.
					if (borne && (cy + py - grain < NUAGE_Y_MIN || cy + py + grain > NUAGE_Y_MAX)) {
						continue;
					}
					// hauteur relative dans le dégradé, cœur un peu plus clair, léger bruit
					float hGlob = Mth.clamp(((monde ? (float) wy : cy) + py - yBas) / yEtendue, 0f, 1f);
					float r = aleaPixel(ix + graine, iy - graine, iz + graine * 2f);
					// The height for the gradient uses wy in world mode and cy in local mode. It
					// is measured against yBas and yEtendue in the same frame.
					float f = Mth.clamp(0.34f + 0.62f * (float) Math.pow(hGlob, 0.78)
							+ (1f - Math.min(1f, d)) * 0.070f + (r - 0.5f) * 0.12f, 0f, 1f);
					// Math.round(f*4)/4 snaps the blend to 0, 0.25, 0.5, 0.75 or 1. The cloud gets
					// flat colour bands instead of a smooth gradient.
					int rgb = mix(NUAGE_BAS, NUAGE_HAUT, (Math.round(f * 4f) / 4f)); // quatre paliers de teinte
					if (monde) {
						br.cubeWorld(wx + px, wy + py, wz + pz, grain, grain, grain, rgb, al0);
					} else {
						br.cube(cx + px, cy + py, cz + pz, grain, grain, grain, rgb, al0);
					}
				}
			}
		}
	}

	/**
	 * Onde de choc à l'atterrissage ({@code p} = progression dans ]0, 1[,
	 * {@code chute} = hauteur de chute) : anneau principal, échos décalés,
	 * et billes projetées en arc.
	 */
	public static void ondeChoc(Brush br, float p, float chute, double cx, double solY, double cz) {
		// Outside the open interval (0, 1), nothing is drawn.
		if (p <= 0f || p >= 1f) {
			return;
		}
		float t = br.time;
		// The strength saturates once the fall height reaches 14.
		float force = Math.min(1f, chute / 14f);
		// les échos suivent l'anneau principal avec un retard de 0.18 chacun
		int nEcho = 1 + Math.min(3, (int) Math.floor(chute / 3.5f));
		// nEcho grows by one for every 3.5 of fall height, between 1 and 4. For example, chute = 7
		// gives 3 echoes.
		anneauChoc(br, p, 0.24f, 0.72f + force * 0.62f, 0xFFE9A0, 1f, cx, solY, cz, t);
		for (int k = 1; k <= nEcho && br.budget > 0; k++) {
			float pk = p - k * 0.18f;
			// Echo k starts 0.18·k later than the main ring and stays hidden until its own
			// progress is positive.
			if (pk <= 0f) {
				continue;
			}
			anneauChoc(br, pk, 0.10f, 0.52f + force * 0.30f, 0xFFF6D0, 0.78f - k * 0.14f, cx, solY, cz, t);
		}
		// billes projetées qui retombent au sol
		int nd = 4 + Math.round(force * 8f);
		for (int i = 0; i < nd && br.budget > 0; i++) {
			float a = i * 2.399f + t * 0.4f;
			// Each debris bead has its own phase, so they land at different times. Those below 16
			// alpha are skipped.
			float q = (p + i * 0.137f) % 1f;
			// sin(π·q) is zero at q = 0 and q = 1, so each bead lifts off and lands at ground
			// level.
			float h = (0.18f + force * 0.62f) * Mth.sin(Mth.PI * q); // arc, revient au sol
			float rr = 0.070f + q * (0.20f + force * 0.22f);
			int al = Math.round(206f * (1f - q) * (0.45f + force * 0.55f));
			if (al < 16) {
				continue;
			}
			billeMonde(br, cx + Mth.cos(a) * rr, solY + 0.030f + h, cz + Mth.sin(a) * rr, 0.016f, mix(0xFFD089, 0x8A5A20, q), al, 0xFFF3C8);
		}
	}

	private static void anneauChoc(Brush br, float p, float rayon0, float amplitude, int teinte, float force2,
			double cx, double solY, double cz, float t) {
		float r = rayon0 + p * amplitude;
		float w = 0.068f;
		// Alpha fades as (1 - p)^1.25. The ring is skipped once it is fainter than 10 or smaller
		// than 0.05.
		int al = Math.round(248f * (float) Math.pow(1f - p, 1.25) * force2);
		if (al < 10 || r < 0.05f) {
			return;
		}
		int n = pasFerme(Mth.TWO_PI * r, w);
		for (int i = 0; i < n && br.budget > 0; i++) {
			float a = Mth.TWO_PI * i / n;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			// bosse qui s'affaisse à mesure que l'onde s'étend
			float bosse = 0.045f * Mth.sin(Mth.PI * (1f - p)) * (0.8f + 0.2f * Mth.sin(a * 7f + t));
			// bosse is zero at p = 0 and p = 1 and peaks at p = 0.5. It is rippled by ±20% around
			// the ring.
			br.cubeWorld(cx + ca * r, solY + 0.030f + bosse, cz + sa * r, 0.034f, 0.016f, 0.034f, mix(teinte, 0xFF8A20, p), al);
			// Every fifth cube gets an inner accent 0.030 closer to the centre.
			if (i % 5 == 0) {
				br.cubeWorld(cx + ca * (r - 0.030f), solY + 0.030f + bosse * 0.45f, cz + sa * (r - 0.030f), 0.022f, 0.014f, 0.022f, mix(0xFFC77A, 0x8A5A20, p), Math.round(al * 0.55f));
			}
		}
	}

	/** Bille voxel posée en coordonnées monde : masse centrale + six satellites. */
	private static void billeMonde(Brush br, double cx, double cy, double cz, float r, int rgb, int al, int rgbBord) {
		float h = r * 0.62f;
		float hb = h * 0.78f;
		int ab = Math.round(al * 0.85f);
		br.cubeWorld(cx, cy, cz, h, h, h, rgb, al);
		br.cubeWorld(cx + r, cy, cz, hb, hb, hb, rgbBord, ab);
		br.cubeWorld(cx - r, cy, cz, hb, hb, hb, rgbBord, ab);
		br.cubeWorld(cx, cy + r, cz, hb, hb, hb, rgbBord, ab);
		br.cubeWorld(cx, cy - r, cz, hb, hb, hb, rgbBord, ab);
		br.cubeWorld(cx, cy, cz + r, hb, hb, hb, rgbBord, ab);
		br.cubeWorld(cx, cy, cz - r, hb, hb, hb, rgbBord, ab);
	}

	/**
	 * Couronne d'aurore : une couronne dorée qui naît au-dessus de la tête,
	 * s'élargit en montant et s'efface, en boucle ; double anneau relié par
	 * des entretoises, cinq pointes à bille, et étincelles qui retombent.
	 */
	public static void couronneAurore(Brush br, float crane) {
		float t = br.time;
		// The cycle repeats every 2 time units. Over one cycle the radius grows from 0.172 to
		// 0.502 and the height rises by 0.455.
		float p = (t * 0.50f) % 1f; // progression du cycle
		float r = 0.172f + p * 0.330f;
		float y = crane + 0.125f + p * 0.455f;
		int al = Math.round(252f * (float) Math.pow(1f - p, 0.75));
		float ph = p * 2.1f;
		// The gap between the two rings is at least 0.085. Only once r passes about 0.386 does it
		// become 22% of r. Example: r = 0.172 gives rI = 0.087.
		float rI = r - Math.max(0.085f, r * 0.22f);
		float TAU = 6.2831855f;
		// anneaux extérieur et intérieur
		for (int c = 0; c < 2 && br.budget > 0; c++) {
			float rr = c == 0 ? r : rI;
			float w = c == 0 ? 0.046f : 0.038f;
			float k = c == 0 ? 1f : 0.78f;
			int n = pasFerme(Mth.TWO_PI * rr, w);
			for (int i = 0; i < n && br.budget > 0; i++) {
				float u = i / (float) n;
				float a = ph + Mth.TWO_PI * u;
				int rgb = mix(0xFFF3C8, 0xFFC63D, p * 0.7f + 0.3f * (0.5f + 0.5f * Mth.cos(Mth.TWO_PI * u * 18f)));
				// The rings are flat: the vertical half-size stays 0.011 whatever w is.
				br.cube(Mth.cos(a) * rr, y, Mth.sin(a) * rr, w * 0.5f, 0.011f, w * 0.5f, rgb, Math.round(al * k));
			}
		}
		// entretoises entre les deux anneaux
		for (int i = 0; i < 12 && br.budget > 0; i++) {
			float a = ph + Mth.TWO_PI * i / 12f;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			int alEnt = Math.round(al * 0.85f);
			// The struts use the variant with a fixed vertical half-thickness of 0.01.
			trait(br, ca * rI, y, sa * rI, ca * r, y, sa * r, 0.036f, 0.01f, (u, v) -> rgba(0xFFE07A, alEnt));
		}
		// pointes surmontées d'une bille, et pointe courte entre deux
		for (int i = 0; i < 5 && br.budget > 0; i++) {
			float a = ph + Mth.TWO_PI * i / 5f;
			float ca = Mth.cos(a), sa = Mth.sin(a);
			float h = 0.052f + p * 0.088f;
			bande(br, (u, o) -> {
				o[0] = ca * r; o[1] = y + h * u; o[2] = sa * r;
			}, 0.040f, u -> 0.058f * (1f - u * 0.820f), -sa, 0f, ca, (u, v) -> rgba(mix(0xFFC63D, 0xFFFFFF, u), Math.round(al * (1f - u * 0.30f))), 0f);
			bille(br, ca * r, y + h + 0.016f, sa * r, 0.016f, mix(0xFFFFFF, 0xFF9500, p), Math.round(al * 0.92f), 0xFFF3C8);
			// 0.62831855 is π/5, half the spacing of five spikes.
			float b = a + 0.62831855f;
			float cb = Mth.cos(b), sb = Mth.sin(b);
			bande(br, (u, o) -> {
				o[0] = cb * r; o[1] = y + h * 0.46f * u; o[2] = sb * r;
			}, 0.036f, u -> 0.040f * (1f - u * 0.80f), -sb, 0f, cb, (u, v) -> rgba(mix(0xFFA23C, 0xFFF3C8, u), Math.round(al * 0.80f)), 0f);
		}
		// étincelles qui retombent, sauf à l'intérieur de la tête
		for (int i = 0; i < 6 && br.budget > 0; i++) {
			float q = (p + i * 0.167f) % 1f;
			float a = ph * 0.6f + Mth.TWO_PI * i / 6f;
			float rr = r * (0.8f + q * 0.3f);
			float yy = y - q * 0.3f;
			int ae = Math.round(al * (1f - q) * 0.8f);
			if (ae < 14) {
				continue;
			}
			float ex = Mth.cos(a) * rr, ez = Mth.sin(a) * rr;
			// This horizontal test never fails. rr is at most r·1.1 and r at most 0.502, so rr
			// stays below about 0.552, which is under 0.6. Every spark whose height drops below
			// crane is therefore skipped. That happens once 0.3·q exceeds 0.125 + 0.455·p.
			if (yy < crane && Mth.sqrt(ex * ex + ez * ez) < 0.6f) {
				continue;
			}
			bille(br, ex, yy, ez, 0.013f, 0xFFF3C8, ae, 0xFFC63D);
		}
	}

	// brins de ruban : {longueur, déphasage, largeur, alpha, ouverture, fréquence d'onde}
	private static final float[][] BRINS = {
			{ 1.00f, 0.0f, 0.095f, 242f, 0.62f, 3.4f },
			{ 0.86f, 1.3f, 0.070f, 208f, 1.05f, 4.6f },
			{ 0.70f, 2.6f, 0.052f, 178f, 0.22f, 5.8f } };

	/**
	 * Rubans d'aile d'un côté ({@code side} = ±1) : trois rubans tordus qui
	 * ondulent vers l'arrière, des plumes le long du premier, et des billes
	 * qui glissent le long de l'aile.
	 */
	public static void rubansAile(Brush br, int side, float echelle) {
		float t = br.time;
		float s = side;
		for (int b = 0; b < BRINS.length && br.budget > 0; b++) {
			float lg = BRINS[b][0], dph = BRINS[b][1], larg = BRINS[b][2], al = BRINS[b][3],
					ouvre = BRINS[b][4], onde = BRINS[b][5];
			final int rang = b;
			// axe du ruban, de l'omoplate vers le bas et l'arrière
			Path chemin = (u, o) -> {
				// x is multiplied by s, so the left and right strands are mirror images.
				o[0] = s * (0.165f + u * (0.235f + 0.300f * ouvre) * lg
						+ Mth.sin(u * onde - t * 2.8f + dph) * 0.115f * u) * echelle;
				o[1] = (1.47f - u * 0.88f * lg + Mth.cos(u * 3.7f - t * 2.3f + dph) * 0.062f) * echelle;
				o[2] = (-0.205f - u * 0.430f * lg - rang * 0.055f) * echelle;
			};
			// ruban dont la largeur tourne autour de l'axe
			bandeTordue(br, chemin, 0.050f,
					u -> larg * (1f - u * 0.78f) * echelle,
					(u, o) -> {
						// The left side's twist is shifted by 1.10 so the two sides do not twist
						// in step. The vector is normalised because bandeTordue needs a unit width
						// axis.
						float tw = u * 3.5f - t * 2.1f + dph + (s > 0f ? 0f : 1.10f);
						o[0] = Mth.cos(tw) * s;
						o[1] = Mth.sin(tw) * 0.75f;
						o[2] = Mth.sin(tw) * 0.18f;
						norm(o);
					},
					(u, v) -> rgba(mix(0xFFFBEA, 0xFFC94E, u * 0.75f + Math.abs(v) * 0.5f), Math.round(al * (1f - u * 0.68f))));
			// plumes le long du premier ruban
			if (b == 0) {
				float[] pt = new float[3];
				for (int i = 0; i < 6 && br.budget > 0; i++) {
					float u = 0.18f + 0.70f * (i / 5f);
					chemin.at(u, pt);
					float[] d = { s * (0.22f + 0.34f * (i / 5f)), -0.90f, -0.26f };
					norm(d);
					plume(br, new float[] { pt[0], pt[1], pt[2] },
							d, (0.215f - i * 0.016f) * echelle, 0.092f * echelle, lateralePour(d), 0xFFC94E, 0xFFFBEA,
							216 - i * 10, i % 2 == 1 ? 0.76f : 1.0f, 0, 0.060f);
				}
			}
		}
		// billes qui glissent le long de l'aile
		for (int i = 0; i < 4 && br.budget > 0; i++) {
			// The four beads are a quarter cycle apart and fade out as they slide down.
			float q = (t * 0.5f + i * 0.25f) % 1f;
			bille(br, s * (0.175f + q * 0.33f) * echelle, (1.43f - q * 0.70f) * echelle, (-0.235f - q * 0.42f) * echelle, 0.013f, 0xFFF3C8, Math.round(210f * (1f - q)), 0xFFC94E);
		}
	}
}
