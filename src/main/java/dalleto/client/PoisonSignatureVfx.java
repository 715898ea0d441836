/*
 * Draws three poison weapon signature effects, a defence pulse and a contagion aura as voxel boxes
 * emitted through WeaponWorldVfxManager, each laid out in a forward/lateral frame around a
 * render-space centre. Apart from terrain lookups, each effect's shape depends only on its
 * arguments, and seed hashes give the same layout every frame for the same salt. Terrain following
 * goes through TerrainView, which maps render-space points back to world blocks and reads ground
 * heights and solidity from two static caches. beginTerrainTick empties both caches,
 * prepareTerrain warms the ground cache around a point, and render dispatches one effect by
 * variant.
 */
package dalleto.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural voxel signature effects for the poison weapon variants, laid out in a forward/lateral
 * frame around a centre point and placed on the sampled terrain.
 */
public final class PoisonSignatureVfx {
   /**
    * Variant codes checked by render; any value other than VENOM or MIASMA falls through to the
    * plague effect.
    */
   public static final int VENOM = 0;
   public static final int MIASMA = 1;
   public static final int PLAGUE = 2;

   /**
    * Palette as 24-bit RGB values, blended pairwise through color(); alpha is passed separately to
    * every draw call.
    */
   private static final int DEEP = 0x061A0C;
   private static final int STEM = 0x0A3D16;
   private static final int BODY = 0x1E7A32;
   private static final int ACID = 0x63E05C;
   private static final int TIP = 0xB6FF86;
   private static final int PURPLE_DEEP = 0x13091E;
   private static final int PURPLE = 0x4D1C68;
   private static final int VIOLET = 0x8A3FA0;
   private static final int ROT = 0x17130D;
   private static final int STONE = 0x302D2A;
   private static final int BLOOD = 0x8C2430;
   private static final int FANG_ROOT = 0x8FBF73;
   private static final int FANG_IVORY = 0xD6FFB1;
   private static final int FANG_TIP = 0xF2FFD8;

   /**
    * Maps points in the effect's render-space frame back to the world. Forward f and lateral l are
    * rotated by the unit direction (dx, dz) and scaled by worldScale around the world origin (wx,
    * wy, wz), while cameraY is the render-space height that matches wy.
    */
   private record TerrainView(ClientLevel level, double wx, double wy, double wz,
                              float cameraY, float dx, float dz, float worldScale) {
      /**
       * Returns the render-space ground height under frame point (f, l). The world height from
       * sampleGround is taken relative to wy and divided by worldScale, so with worldScale 2 a
       * block top 1.0 above wy lands 0.5 above cameraY. Without a level the ground is a fixed 0.56
       * below cameraY.
       */
      float at(float f, float l) {
         if (level == null) return cameraY - 0.56f;
         double sampledX = wx + (dx * f - dz * l) * worldScale;
         double sampledZ = wz + (dz * f + dx * l) * worldScale;
         return cameraY + (sampleGround(level, sampledX, wy, sampledZ) - (float) wy) / worldScale;
      }

      /**
       * Reports whether the block holding frame point (f, y, l) has a non-empty collision shape;
       * billow uses it to drop cloud cells that would sit inside terrain. Without a level nothing
       * is blocked.
       */
      boolean blocked(float f, float y, float l) {
         if (level == null) return false;
         double sampledX = wx + (dx * f - dz * l) * worldScale;
         double sampledY = wy + (y - cameraY) * worldScale;
         double sampledZ = wz + (dz * f + dx * l) * worldScale;
         int x = Mth.floor(sampledX);
         int cellY = Mth.floor(sampledY);
         int z = Mth.floor(sampledZ);
         // Packs the block position into one long: x in the top 26 bits, z in the next 26, and y
         // offset by 2048 in the low 12, so the three fields occupy disjoint bits and the XORs act
         // as ORs.
         long key = ((long) x & 0x3FFFFFFL) << 38 ^ ((long) z & 0x3FFFFFFL) << 12
               ^ (cellY + 2048L & 0xFFFL);
         Boolean cached = SOLID_CACHE.get(key);
         if (cached != null) return cached;
         BlockPos pos = new BlockPos(x, cellY, z);
         boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
         // When the cache reaches CACHE_LIMIT it is emptied whole instead of evicting single
         // entries, so later lookups go back to the level until it refills.
         if (SOLID_CACHE.size() >= CACHE_LIMIT) SOLID_CACHE.clear();
         SOLID_CACHE.put(key, solid);
         return solid;
      }
   }

   /**
    * Entry cap shared by both caches; also used as their initial HashMap capacity.
    */
   private static final int CACHE_LIMIT = 1536;
   /**
    * Ground heights keyed by block column plus the origin's block y, because sampleGround's search
    * window depends on that origin.
    */
   private static final Map<Long, Float> GROUND_CACHE = new HashMap<>(CACHE_LIMIT);
   /**
    * Solidity results keyed the same way, but with the sampled block's own y.
    */
   private static final Map<Long, Boolean> SOLID_CACHE = new HashMap<>(CACHE_LIMIT);
   /**
    * Level the cached values belong to; ensureLevel compares it by reference.
    */
   private static ClientLevel terrainLevel;

   private PoisonSignatureVfx() {
   }

   /**
    * Drops every cached height and solidity result so block changes since the last call are picked
    * up; a null level is ignored and leaves the caches as they are.
    */
   public static void beginTerrainTick(ClientLevel level) {
      if (level == null) return;
      ensureLevel(level);
      GROUND_CACHE.clear();
      SOLID_CACHE.clear();
   }

   /** Pre-samples the ground on a grid around the given point so later terrain lookups hit the cache. */
   public static void prepareTerrain(ClientLevel level, double x, double y, double z, float worldScale) {
      if (level == null) return;
      ensureLevel(level);

      // The 17×17 grid at 0.5·scale spacing reaches 4·scale blocks each way; the 0.05 floor keeps
      // a tiny or negative worldScale from collapsing the grid to one point.
      float scale = Math.max(0.05f, worldScale);
      for (int ox = -8; ox <= 8; ox++) {
         for (int oz = -8; oz <= 8; oz++) {
            sampleGround(level, x + ox * 0.5 * scale, y, z + oz * 0.5 * scale);
         }
      }
   }

   /**
    * Entry point for the weapon signatures. dirX/dirZ give the forward axis in world XZ, cx/cy/cz
    * the render-space centre matching the world point, t the progress, intensity the impact count
    * used only by plague, and dragX/dragZ a drag vector used only by miasma. salt seeds every
    * hash.
    */
   public static void render(ClientLevel level, double worldX, double worldY, double worldZ, VertexConsumer vc,
                             Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float t, float dirX,
                             float dirZ, int variant, int intensity, float dragX, float dragZ, float worldScale,
                             int alpha, int salt) {
      // Nothing is drawn at or outside the ends of the progress range, or when alpha is 4 or less.
      if (t <= 0f || t >= 1f || alpha <= 4) return;
      // Normalising keeps frame offsets at their intended lengths, e.g. (3, 4) becomes (0.6, 0.8);
      // a near-zero vector falls back to forward along +Z.
      float len = Mth.sqrt(dirX * dirX + dirZ * dirZ);
      if (len < 0.001f) {
         dirX = 0f;
         dirZ = 1f;
      } else {
         dirX /= len;
         dirZ /= len;
      }

      // cy doubles as TerrainView's cameraY, so terrain heights come back in the effect's own
      // render space; worldScale gets the same 0.05 floor as in prepareTerrain.
      TerrainView terrain = new TerrainView(level, worldX, worldY, worldZ, cy, dirX, dirZ,
            Math.max(0.05f, worldScale));

      if (variant == VENOM) {
         renderVenom(vc, mat, tmp, cx, cy, cz, t, dirX, dirZ, alpha, salt, terrain);
      } else if (variant == MIASMA) {
         renderMiasma(vc, mat, tmp, cx, cy, cz, t, dirX, dirZ, alpha, salt, terrain, dragX, dragZ);
      } else {
         renderPlague(vc, mat, tmp, cx, cy, cz, t, dirX, dirZ, intensity, alpha, salt, terrain);
      }
   }

   /**
    * A skull-like maw lunges in from 2.05 behind the centre and bites while a spine trails it,
    * then acid burst, jets, a pool, cracks, creeping vines, briar rings and late spores play out.
    * Each stage is a smooth ramp of p over its own fixed window.
    */
   private static void renderVenom(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                   float p, float dx, float dz, int alpha, int seed, TerrainView terrain) {
      // The ramp runs over p 0.035–0.180; raising it to 0.68 makes the lunge start fast and ease
      // in, so a ramp value of 0.5 becomes about 0.62.
      float emerge = smooth((p - 0.035f) / 0.145f);
      emerge = (float) Math.pow(emerge, 0.68f);
      float bite = smooth((p - 0.200f) / 0.075f);
      float release = smooth((p - 0.255f) / 0.220f);
      float decay = smooth((p - 0.800f) / 0.200f);
      float glow = smooth(p / 0.070f) * (1f - smooth((p - 0.560f) / 0.200f));
      float surfaceY = terrain.at(0f, 0f);
      // Forward position of the maw: -2.05 at rest, 0 once emerged, plus a small lurch
      // 0.10·bite·(1−bite) that peaks at 0.025 when bite is 0.5 and is gone before and after.
      float f = -2.05f + 2.05f * emerge + 0.10f * bite * (1f - bite);
      // The mouth opens over p 0–0.085, snap shuts it over 0.196–0.238, and recoil briefly reopens
      // it by up to 0.13, rising over 0.252–0.287 and falling over 0.315–0.39.
      float snap = smooth((p - 0.196f) / 0.042f);
      float recoil = 0.13f * smooth((p - 0.252f) / 0.035f)
            * (1f - smooth((p - 0.315f) / 0.075f));
      float mouth = smooth(p / 0.085f) * (1f - snap) + recoil;
      // Briar colour rots from BODY toward ROT as decay advances over p 0.8–1.
      int briar = color(BODY, ROT, decay);

      renderHellhoundMaw(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, glow, alpha, seed);

      float projectile = smooth((p - 0.055f) / 0.300f);

      // Spine trailing behind the maw, with side ribs on every third vertebra.
      for (int i = 0; i < 24; i++) {
         float s = i / 23f;
         // Reveals the spine front to back: vertebra s appears once projectile passes 0.82·s and
         // fades in over the next 0.18, so the last vertebra is fully shown only when projectile
         // reaches 1.
         float reveal = smooth((projectile - s * 0.82f) / 0.18f);
         if (reveal <= 0f) continue;
         // Each vertebra sits behind the maw's current forward position, so the spine follows the
         // lunge; along the 24 vertebrae it steps 1.72 further back and 0.24 lower and widens from
         // radius 0.020 to 0.038.
         float sf = f - 0.78f - 1.72f * s;
         float sy = cy + 0.12f - 0.24f * s + 0.055f * Mth.sin(s * 10f + p * 8f);
         float sl = 0.065f * Mth.sin(s * 11f + p * 4f);
         float radius = 0.020f + 0.018f * s;
         // Every fourth vertebra is bright acid; the rest blend from stem toward the current briar
         // colour along the spine.
         int bodyRgb = (i % 4 == 0) ? ACID : color(STEM, briar, 0.35f + 0.65f * s);
         cube(vc, mat, tmp, cx, sy, cz, dx, dz, sf, sl, radius, bodyRgb,
               Math.round(alpha * glow * reveal * (0.48f + 0.52f * s)));

         // Ribs come on i = 0, 3, 6, …; the parity of i alternates their side, so i=0 goes to -1,
         // i=3 to +1, i=6 to -1.
         if (i % 3 == 0) {
            float side = (i & 1) == 0 ? -1f : 1f;
            float coilRadius = 0.130f + 0.070f * s;
            link(vc, mat, tmp, cx, cy, cz, dx, dz, sf, sy, sl,
                  sf - 0.045f, sy + 0.025f, sl + side * coilRadius,
                  0.014f + 0.006f * s, STEM, ACID,
                  Math.round(alpha * glow * reveal * 0.74f));
         }
      }

      // Burst in the bite window: 30 particles spread by the golden angle (2.39996 rad), their
      // radius growing over p 0.2–0.36 while size and alpha shrink as burst falls to zero by p
      // 0.43.
      if (bite > 0f && p < 0.430f) {
         float burst = (1f - smooth((p - 0.200f) / 0.230f)) * bite;
         for (int i = 0; i < 30; i++) {
            float a = i * 2.39996f;
            float r = (0.08f + 0.68f * smooth((p - 0.200f) / 0.160f))
                  * (0.45f + 0.55f * hash(seed, 300 + i));
            float px = Mth.cos(a) * r;
            float pl = Mth.sin(a) * r;
            float py = cy + (hash(seed, 350 + i) - 0.5f) * 0.70f;
            cube(vc, mat, tmp, cx, py, cz, dx, dz, px, pl,
                  0.025f + 0.035f * burst, (i % 4 == 0) ? TIP : VIOLET, Math.round(alpha * burst));
         }
      }

      // Eighteen droplets launched in six staggered starts 0.009 apart from p 0.235; each lives
      // for 0.34 of progress after its start.
      for (int i = 0; i < 18; i++) {
         float age = p - 0.235f - (i % 6) * 0.009f;
         if (age <= 0f || age > 0.340f) continue;
         // Scaling by 5 makes a 0.34 lifetime span t 0–1.7. Height follows a parabola with upward
         // speed 0.35+h pulled down by 1.2·t², e.g. h=0.5 peaks about 0.15 above launch at t≈0.35
         // and then falls.
         float t = age * 5.0f;
         float h = hash(seed, 500 + i * 37);
         float jetF = 0.12f + (0.65f + 1.10f * h) * t;
         float side = (hash(seed, 530 + i * 41) - 0.5f) * 1.25f * t;
         float py = cy + 0.16f + (0.35f + h) * t - 1.20f * t * t;
         float localGround = terrain.at(jetF, side);
         // Droplets that come within 0.03 of the local ground are skipped instead of being drawn
         // inside it.
         if (py < localGround + 0.030f) continue;
         box(vc, mat, tmp, cx, py, cz, dx, dz, jetF, side,
               0.026f + 0.024f * h, 0.040f, 0.026f,
               (i % 4 == 0) ? TIP : ACID, Math.round(alpha * (1f - age / 0.340f)));
      }

      // The pool fades in over p 0.29–0.49, 0.55 ahead of the centre, and fades away again as
      // decay grows.
      float pool = smooth((p - 0.290f) / 0.200f);
      acidPool(vc, mat, tmp, cx, cz, dx, dz, 0.55f, 0f, pool * (1f - decay), 1.05f,
            alpha, seed + 600, terrain);
      // Seven cracks with rocks, 0.897 rad apart so they cover about a full turn; they grow with
      // bite and darken with decay.
      for (int i = 0; i < 7; i++) {
         groundCrack(vc, mat, tmp, cx, cz, dx, dz, i * 0.897f + 0.2f,
               1.20f + 0.55f * hash(seed, 700 + i), bite, decay,
               seed + 700 + i * 53, terrain, true, alpha);
      }

      // Nine vines 0.698 rad apart grow outward over the ground as release rises; grown =
      // round(18·release), so release 0.5 draws 9 of 18 segments. Each segment end is lifted 0.065
      // over the terrain sampled there.
      for (int i = 0; i < 9; i++) {
         float a = i * 0.698f + 0.12f;
         float len = 1.45f + 0.85f * hash(seed, 900 + i * 47);
         float px = 0f;
         float pl = 0f;
         int segments = 18;
         // Vines start on the ground under the centre, not at cy.
         float py = surfaceY + 0.060f;
         int grown = Math.round(segments * release);
         for (int s = 1; s <= grown; s++) {
            float t = s / (float) segments;
            float wob = (hash(seed, 920 + i * 71 + s) - 0.5f) * 0.34f;
            float nx = Mth.cos(a + wob) * len * t;
            float nl = Mth.sin(a + wob) * len * t;
            float ny = terrain.at(nx, nl) + 0.065f;
            float radius = 0.046f * (1f - 0.48f * t);
            link(vc, mat, tmp, cx, cy, cz, dx, dz, px, py, pl, nx, ny, nl,
                  radius, STEM, briar, Math.round(alpha * (1f - 0.45f * decay)));
            // Every third segment sprouts a thorn up and out; its height shrinks with decay and
            // its tip turns ROT once decay passes 0.4.
            if (s % 3 == 0) {
               link(vc, mat, tmp, cx, cy, cz, dx, dz, nx, ny, nl, nx + 0.08f, ny + 0.22f * (1f - decay), nl + 0.04f,
                     0.022f, briar, decay > 0.4f ? ROT : ACID,
                     Math.round(alpha * (1f - 0.30f * decay)));
            }
            // The segment end becomes the next start, so the links form one connected chain.
            px = nx; pl = nl; py = ny;
         }
         // Once release passes 0.55 and until p 0.9, a small cloud puffs at each vine's
         // full-length tip, placed on the terrain there whether or not the chain has reached it.
         if (release > 0.55f && p < 0.90f) {
            float ex = Mth.cos(a) * len;
            float el = Mth.sin(a) * len;
            billow(vc, mat, tmp, cx, cz, dx, dz, ex, terrain.at(ex, el) + 0.22f, el,
                  0.19f, 0.55f, p * 4.0f + i, seed + 1000 + i, DEEP, ACID,
                  Math.round(alpha * release * (1f - decay) * 0.24f), 1, terrain);
         }
      }
      // Three stacked briar rings of 28 cubes each (0.2244 rad steps), tightening from radius 0.55
      // to 0.42 and turning 1.4 rad as release goes from 0 to 1; each ring is offset 0.35 rad from
      // the one below.
      for (int i = 0; i < 3; i++) {
         float y = surfaceY + 0.160f + i * 0.200f;
         for (int j = 0; j < 28; j++) {
            float a = j * 0.2243995f + i * 0.350f + release * 1.4f;
            float r = 0.550f - 0.130f * release;
            float px = Mth.cos(a) * r;
            float pl = Mth.sin(a) * r;
            cube(vc, mat, tmp, cx, y + 0.040f * Mth.sin(a * 2f), cz, dx, dz, px, pl,
                  0.032f, briar, Math.round(alpha * release * (1f - 0.40f * decay)));
            // Blood drops sit just inside the ring where (j + 3i) is a multiple of 11, and vanish
            // once decay reaches 0.65.
            if ((j + i * 3) % 11 == 0 && decay < 0.65f) {
               cube(vc, mat, tmp, cx, y + 0.030f, cz, dx, dz, px * 0.92f, pl * 0.92f,
                     0.018f, BLOOD, Math.round(alpha * release * (1f - decay)));
            }
         }
      }
      // Late spores from p 0.62: 34 motes on a golden-angle spiral out to radius 1.9, hovering
      // higher while fresh and settling to 0.18 over the ground as decay rises.
      for (int i = 0; i < 34; i++) {
         float h = hash(seed, 1300 + i * 31);
         float a = i * 2.39996f;
         float r = 0.250f + 1.650f * h;
         float px = Mth.cos(a) * r;
         float pl = Mth.sin(a) * r;
         float local = terrain.at(px, pl);
         float py = local + 0.180f + (1f - decay) * (0.30f + 0.85f * h);
         // Before p 0.72 spores are acid; after that every third is rot and the rest stone.
         int rgb = p < 0.720f ? ACID : (i % 3 == 0 ? ROT : STONE);
         cube(vc, mat, tmp, cx, py, cz, dx, dz, px, pl,
               0.014f + 0.015f * h,
               rgb, Math.round(alpha * smooth((p - 0.620f) / 0.150f)
                     * (1f - 0.55f * decay)));
      }
   }

   // Skull built in jaw space: the upper jaw lifts slightly and the lower jaw drops as the mouth opens.
   private static void renderHellhoundMaw(VertexConsumer vc, Matrix4f mat, Vector3f tmp,
                                          float cx, float cy, float cz, float dx, float dz,
                                          float f, float mouth, float glow, int alpha, int seed) {
      // Bone and gum tones blended once; parts go through jawLink/jawCube with lower false or true
      // so each jaw swings about the same hinge by the mouth value.
      int bone = color(PURPLE_DEEP, BODY, 0.55f);
      int gum = color(PURPLE, VIOLET, 0.35f);
      int boneAlpha = Math.round(alpha * glow * 0.66f);
      int toothAlpha = Math.round(alpha * glow * 0.98f);

      // Each half of the skull is built with every lateral value multiplied by side, so the left
      // half mirrors the right through l = 0.
      for (int s = 0; s < 2; s++) {
         float side = s == 0 ? -1f : 1f;
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.76f, 0.27f, side * 0.43f,
               -0.26f, 0.38f, side * 0.39f, 0.085f, bone, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.26f, 0.38f, side * 0.39f,
               0.52f, 0.20f, side * 0.21f, 0.070f, bone, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.70f, 0.10f, side * 0.46f,
               0.50f, 0.10f, side * 0.22f, 0.075f, gum, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.75f, 0.02f, side * 0.49f,
               -0.37f, 0.13f, side * 0.55f, 0.060f, PURPLE_DEEP, VIOLET, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.37f, 0.13f, side * 0.55f,
               -0.05f, 0.20f, side * 0.41f, 0.048f, PURPLE_DEEP, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, -0.68f, -0.09f, side * 0.43f,
               -0.36f, -0.34f, side * 0.42f, 0.070f, bone, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, -0.36f, -0.34f, side * 0.42f,
               0.46f, -0.24f, side * 0.22f, 0.072f, bone, BODY, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, -0.68f, -0.09f, side * 0.43f,
               -0.48f, 0.18f, side * 0.43f, 0.055f, PURPLE_DEEP, VIOLET, boneAlpha);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, -0.40f, -0.23f, side * 0.40f,
               0.48f, -0.18f, side * 0.22f, 0.048f, gum, BODY, boneAlpha);

         // Eye socket with its glowing pupil.
         jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.43f, 0.34f, side * 0.43f, 0.115f,
               PURPLE_DEEP, Math.round(alpha * glow * 0.88f));
         jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.37f, 0.35f, side * 0.49f, 0.037f,
               ACID, Math.round(alpha * glow));
         jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.34f, 0.36f, side * 0.51f, 0.015f,
               FANG_TIP, Math.round(alpha * glow));

         // Three-point spike sweeping back and up from behind the eye socket, giving two tapered
         // segments.
         hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, new float[]{-0.68f, -0.82f, -0.98f},
               new float[]{0.29f, 0.48f, 0.57f}, new float[]{side * 0.39f, side * 0.46f, side * 0.52f}, 0.048f,
               PURPLE, VIOLET, Math.round(alpha * glow * 0.72f));
         // Long upper fang descending from y 0.13 to -0.55, tapering from a 0.078 root.
         hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false,
               new float[]{0.25f, 0.28f, 0.27f, 0.23f, 0.17f, 0.08f},
               new float[]{0.13f, 0.01f, -0.13f, -0.27f, -0.41f, -0.55f},
               new float[]{side * 0.34f, side * 0.36f, side * 0.35f, side * 0.32f, side * 0.28f, side * 0.23f},
               0.078f, FANG_ROOT, FANG_TIP, toothAlpha);
         // Lower fang rising from y -0.22 to 0.32; built with lower true, so it drops with the
         // lower jaw.
         hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true,
               new float[]{0.29f, 0.34f, 0.34f, 0.28f, 0.18f},
               new float[]{-0.22f, -0.08f, 0.07f, 0.21f, 0.32f},
               new float[]{side * 0.40f, side * 0.43f, side * 0.43f, side * 0.39f, side * 0.33f},
               0.066f, FANG_ROOT, FANG_TIP, toothAlpha);

         // Four smaller teeth per side, 0.18 apart back along the jaw; tooth 3 is longer (0.42)
         // and thicker. Lower teeth sit 0.085 ahead of the upper ones.
         for (int tooth = 0; tooth < 4; tooth++) {
            float toothF = 0.04f - tooth * 0.18f;
            float upperL = side * (0.35f + tooth * 0.026f);
            float length = tooth == 3 ? 0.42f : 0.27f + 0.025f * tooth;
            hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false,
                  new float[]{toothF, toothF - 0.025f, toothF - 0.075f, toothF - 0.13f},
                  new float[]{0.10f, -0.03f, -length * 0.62f, -length},
                  new float[]{upperL, upperL + side * 0.018f, upperL + side * 0.005f, upperL - side * 0.035f},
                  tooth == 3 ? 0.058f : 0.046f, FANG_ROOT, FANG_IVORY, toothAlpha);
            float lowerF = toothF + 0.085f;
            float lowerL = side * (0.38f + tooth * 0.022f);
            hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true,
                  new float[]{lowerF, lowerF + 0.035f, lowerF + 0.065f},
                  new float[]{-0.20f, -0.07f, 0.09f + tooth * 0.018f},
                  new float[]{lowerL, lowerL + side * 0.025f, lowerL + side * 0.015f},
                  tooth == 3 ? 0.052f : 0.039f, FANG_ROOT, FANG_IVORY, toothAlpha);
         }
      }

      // Six front incisors per jaw spread across l from -0.1625 to 0.1625 by (i − 2.5)·0.065,
      // drawn once rather than per side.
      for (int i = 0; i < 6; i++) {
         float l = (i - 2.5f) * 0.065f;
         hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, new float[]{0.49f, 0.48f, 0.43f},
               new float[]{0.10f, -0.01f, -0.15f}, new float[]{l, l, l * 0.92f}, 0.033f, FANG_ROOT, FANG_TIP,
               toothAlpha);
         hellFang(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, new float[]{0.46f, 0.47f, 0.42f},
               new float[]{-0.18f, -0.08f, 0.035f}, new float[]{l, l, l * 0.92f}, 0.028f, FANG_ROOT, FANG_IVORY,
               toothAlpha);
      }

      // Cross-bars joining the two halves at the back, muzzle and lower jaw, then a nose block at
      // the front with two acid nostrils.
      jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, -0.66f, 0.11f, -0.44f, -0.66f, 0.11f, 0.44f,
            0.055f, bone, BODY, boneAlpha);
      jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, 0.47f, 0.10f, -0.22f, 0.47f, 0.10f, 0.22f,
            0.048f, gum, BODY, boneAlpha);
      jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, true, 0.43f, -0.22f, -0.22f, 0.43f, -0.22f, 0.22f,
            0.050f, bone, BODY, boneAlpha);
      jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, 0.57f, 0.19f, 0f, 0.115f, PURPLE_DEEP,
            Math.round(alpha * glow * 0.88f));
      for (int s = 0; s < 2; s++) {
         float side = s == 0 ? -1f : 1f;
         jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, f, mouth, false, 0.64f, 0.20f, side * 0.065f, 0.025f, ACID,
               Math.round(alpha * glow));
      }
   }

   /**
    * Draws a tapered tooth through the points (fs[k], ys[k], ls[k]); the three arrays must match
    * in length with at least two points. Each consecutive pair becomes a link, joints get a
    * knuckle cube and a pale highlight, and the last point gets a small tip cube.
    */
   private static void hellFang(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                float dx, float dz, float mawF, float open, boolean lower, float[] fs, float[] ys,
                                float[] ls, float rootHalf, int rootRgb, int tipRgb, int alpha) {
      for (int k = 0; k < fs.length - 1; k++) {
         // u runs 0 to 1 over the segments; the max guard keeps a two-point tooth from dividing by
         // zero, leaving u at 0. With four points u is 0, 0.5, 1 and half is root, 0.6·root,
         // 0.2·root.
         float u = (float) k / Math.max(1, fs.length - 2);
         float half = rootHalf * (1f - 0.8f * u);
         int rgb = color(rootRgb, tipRgb, 0.22f + 0.78f * u);
         jawLink(vc, mat, tmp, cx, cy, cz, dx, dz, mawF, open, lower, fs[k], ys[k], ls[k], fs[k + 1], ys[k + 1],
               ls[k + 1], half, rgb, tipRgb, Math.round(alpha * (0.92f + 0.08f * u)));
         // Joint cubes go at the start of every segment except the last, so the thin final segment
         // ends only in the tip cube.
         if (k < fs.length - 2) {
            jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, mawF, open, lower, fs[k], ys[k], ls[k], half * 0.82f, rgb,
                  Math.round(alpha * 0.88f));
            jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, mawF, open, lower, fs[k] + half * 0.55f, ys[k], ls[k],
                  half * 0.30f, color(rgb, FANG_TIP, 0.45f), Math.round(alpha * 0.74f));
         }
      }
      int tip = fs.length - 1;
      jawCube(vc, mat, tmp, cx, cy, cz, dx, dz, mawF, open, lower, fs[tip], ys[tip], ls[tip], rootHalf * 0.16f,
            tipRgb, alpha);
   }

   /** Rotates both jaw-space end points about the hinge by the current opening, then draws a link. */
   private static void jawLink(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                               float dx, float dz, float mawF, float open, boolean lower, float f0, float y0,
                               float l0, float f1, float y1, float l1, float half, int rgb, int tip, int alpha) {
      // The upper jaw tilts up by 0.16·open rad and the lower drops by 0.88·open rad. The hinge
      // sits at jaw-space (−0.68, −0.08); mawF shifts the whole maw forward and lateral is left
      // alone. E.g. (0.46, −0.24) stays put at open 0, while on the lower jaw at open 1 it moves
      // to about mawF − 0.08 forward and −1.06 high.
      float angle = lower ? -0.88f * open : 0.16f * open;
      float cos = Mth.cos(angle);
      float sin = Mth.sin(angle);
      float rf0 = f0 + 0.68f;
      float rf1 = f1 + 0.68f;
      float ry0 = y0 + 0.08f;
      float ry1 = y1 + 0.08f;
      float tf0 = mawF - 0.68f + cos * rf0 - sin * ry0;
      float tf1 = mawF - 0.68f + cos * rf1 - sin * ry1;
      float ty0 = -0.08f + sin * rf0 + cos * ry0;
      float ty1 = -0.08f + sin * rf1 + cos * ry1;
      link(vc, mat, tmp, cx, cy, cz, dx, dz, tf0, cy + ty0, l0, tf1, cy + ty1, l1, half, rgb, tip, alpha);
   }

   /** Rotates a jaw-space point about the hinge by the current opening, then draws a cube there. */
   private static void jawCube(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                               float dx, float dz, float mawF, float open, boolean lower, float f, float y,
                               float lateral, float half, int rgb, int alpha) {
      // Angles and hinge must match jawLink so cubes stay attached to the links around them.
      float angle = lower ? -0.88f * open : 0.16f * open;
      float cos = Mth.cos(angle);
      float sin = Mth.sin(angle);
      float rf = f + 0.68f;
      float ry = y + 0.08f;
      float tf = mawF - 0.68f + cos * rf - sin * ry;
      float ty = -0.08f + sin * rf + cos * ry;
      cube(vc, mat, tmp, cx, cy + ty, cz, dx, dz, tf, lateral, half, rgb, alpha);
   }

   /**
    * Paired puffs and a brief pustule open the cloud, then a rotating column in two shells swells
    * to volume, a trail follows the drag vector and motes rise. Everything fades with opacity once
    * collapse starts after p 0.86.
    */
   private static void renderMiasma(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                    float p, float dx, float dz, int alpha, int seed,
                                    TerrainView terrain, float rx, float rz) {
      float birth = smooth(p / 0.100f);
      float collapse = smooth((p - 0.860f) / 0.140f);
      float opacity = birth * (1f - collapse);
      float surfaceY = terrain.at(0f, 0f);
      // Cloud radius reaches 0.92 at full birth with a 0.05 wobble and shrinks to 7% of that as
      // collapse completes; the shells and motes scale with it.
      float volume = (0.920f * birth + 0.050f * Mth.sin(p * 27f)) * (1f - 0.930f * collapse);
      // Drag vector expressed in the forward/lateral frame.
      float lf = dx * rx + dz * rz;
      // With forward (0, 1), a drag of (1, 0) gives lf 0 and l -1, so it is purely lateral.
      float l = -dz * rx + dx * rz;

      // Eight opening puffs in four heights, alternating side and mirrored in both forward and
      // lateral, all fading out over p 0.08–0.24.
      for (int i = 0; i < 8; i++) {
         float side = (i & 1) == 0 ? -1f : 1f;
         float y = cy - 0.300f + (i / 2) * 0.240f;
         float forwardOffset = side * (0.160f + 0.100f * birth);
         float lateralOffset = side * 0.280f;
         billow(vc, mat, tmp, cx, cz, dx, dz, forwardOffset, y, lateralOffset,
               0.150f + 0.130f * birth, 0.85f, p * 5.0f + i,
               seed + 1500 + i, PURPLE_DEEP, (i % 3 == 0) ? VIOLET : ACID,
               Math.round(alpha * (1f - smooth((p - 0.080f) / 0.160f)) * 0.62f), 1, terrain);
      }
      // Short burst above the centre that peaks around p 0.055–0.07 and is gone by 0.17.
      float lowerBurst = smooth(p / 0.055f) * (1f - smooth((p - 0.070f) / 0.100f));
      pustule(vc, mat, tmp, cx, cy + 0.150f, cz, dx, dz, 0f, 0f,
            0.260f + 0.120f * lowerBurst, PURPLE, VIOLET, Math.round(alpha * lowerBurst * 0.75f),
            seed + 1600);

      // Inner shell: three layers of six billows 60° apart at 0.38 of the volume radius, turning
      // at 5.2 rad per unit of p.
      for (int layer = 0; layer < 3; layer++) {
         for (int i = 0; i < 6; i++) {
            float h = hash(seed, 1700 + layer * 61 + i);
            float a = -p * 5.2f + i * 1.0472f + layer * 0.24f;
            float fieldRadius = volume * (0.38f + 0.06f * Mth.sin(p * 8f + i));
            float fieldF = Mth.cos(a) * fieldRadius;
            float fieldL = Mth.sin(a) * fieldRadius;
            float ly = surfaceY + 0.32f + layer * 0.56f + 0.09f * Mth.sin(p * 9f + h * 6f);
            billow(vc, mat, tmp, cx, cz, dx, dz, fieldF, ly, fieldL,
                  0.270f * (1f - 0.65f * collapse), 1.10f, p * 4f + i,
                  seed + 1800 + layer * 100 + i, PURPLE_DEEP, PURPLE,
                  Math.round(alpha * opacity * 1.25f), 1, terrain);
         }
      }

      // Outer shell: four layers of ten billows 36° apart at the full volume radius with small
      // per-billow jitter, brighter and more transparent than the inner shell.
      for (int layer = 0; layer < 4; layer++) {
         for (int i = 0; i < 10; i++) {
            float h = hash(seed, 2100 + layer * 79 + i);
            float a = -p * 4.1f + i * 0.6283185f + layer * 0.310f;
            float loft = 0.045f * Mth.sin(p * 34f + layer) * Mth.sin(p * 3.14159f);
            float fieldRadius = volume + loft + (h - 0.50f) * 0.120f;
            float fieldF = Mth.cos(a) * fieldRadius;
            float fieldL = Mth.sin(a) * fieldRadius;
            float ly = surfaceY + 0.200f + layer * 0.470f + 0.100f * Mth.sin(p * 11f + i);
            billow(vc, mat, tmp, cx, cz, dx, dz, fieldF, ly, fieldL,
                  (0.250f + 0.070f * h) * (1f - 0.72f * collapse), 1.05f,
                  p * 5f + i * 0.70f, seed + 2200 + layer * 100 + i,
                  DEEP, (i % 4 == 0) ? TIP : ACID,
                  Math.round(alpha * opacity * (0.34f + 0.16f * h)), 1, terrain);
         }
      }

      // The trail is drawn only when the drag has some length. Billows sit at about 0.87 to 2.4
      // times the drag vector, and alpha scales with its length, capped at 0.65, e.g. a length of
      // 0.1 gives 0.25.
      float impulse = Mth.sqrt(lf * lf + l * l);
      if (impulse > 0.015f) {
         for (int i = 0; i < 8; i++) {
            float t = (i + 1) / 8f;
            float px = lf * (0.65f + t * 1.75f);
            float pl = l * (0.65f + t * 1.75f)
                  + 0.130f * Mth.sin(p * 8f + i);
            float py = surfaceY + 0.300f + (i % 3) * 0.370f;
            billow(vc, mat, tmp, cx, cz, dx, dz, px, py, pl,
                  0.220f + 0.080f * t, 0.90f, p * 4f + i, seed + 2600 + i,
                  PURPLE_DEEP, ACID,
                  Math.round(alpha * opacity * (1f - t * 0.65f)
                        * Math.min(0.65f, impulse * 2.5f)), 1, terrain);
         }
      }

      // Each of the 144 motes climbs on its own phase; rise wraps into [0, 1) through %, so a mote
      // rises 1.92, fades in over the first 0.1 and out over the last quarter, then restarts at
      // the bottom.
      for (int i = 0; i < 144; i++) {
         float baseHeight = hash(seed, 2800 + i * 43);
         float rise = (p * (2.20f + baseHeight) + baseHeight * 7f + i * 0.381966f) % 1f;
         float angle = -p * 4f + i * 2.39996f;
         float radius = volume * (0.280f + 0.800f * hash(seed, 2850 + i));
         float px = Mth.cos(angle) * radius;
         float pl = Mth.sin(angle) * radius;
         float py = surfaceY + 0.080f + rise * 1.920f;
         float fade = smooth(rise / 0.100f) * (1f - smooth((rise - 0.760f) / 0.240f));
         float ax = 0.010f + 0.016f * baseHeight;
         float ay = ax * 1.45f;
         rot(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, ax, ay, ax,
               angle, 0.25f, p, (i % 9 == 0) ? VIOLET
                     : (i % 4 == 0) ? TIP : ACID, Math.round(alpha * opacity * fade * 0.82f));
      }
   }

   /**
    * A charging cluster of pustules and specks, a rupture from p 0.234375 that sends a ring,
    * cracks and a cloud front out toward maxReach, then specks and ground residue that decay from
    * the centre outward.
    */
   private static void renderPlague(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                    float p, float dx, float dz, int impacts, int alpha, int seed,
                                    TerrainView terrain) {
      float charge = smooth(p / 0.210f);
      float rupture = smooth((p - 0.234375f) / 0.075f);
      float wave = smooth((p - 0.234375f) / 0.340f);
      // Impacts are clamped to 1–12, so reach runs from 3.42 to 4.74; 0 impacts counts as 1 and 20
      // as 12.
      float maxReach = 3.300f + Math.min(12, Math.max(1, impacts)) * 0.120f;
      // Samples the ground under the origin so it is cached.
      terrain.at(0f, 0f);

      // Charge stage, drawn only before p 0.31; tendril fades it out over 0.234–0.324 once the
      // rupture begins.
      if (p < 0.310f) {
         float tendril = 1f - smooth((p - 0.234375f) / 0.090f);
         for (int i = 0; i < 54; i++) {
            float a = i * 2.39996f;
            float y = cy - 0.360f + 1.120f * hash(seed, 3100 + i);
            float len = 0.310f + 0.060f * Mth.sin(y * 7f);
            cube(vc, mat, tmp, cx, y, cz, dx, dz, Mth.cos(a) * len, Mth.sin(a) * len,
                  0.025f, ACID, Math.round(alpha * charge * tendril * 0.32f));
         }
         // Fourteen pustules, the first six on radius 0.43 and the rest on 0.31, stacked in five
         // heights by i % 5, swelling with charge and throbbing by ±16%.
         for (int i = 0; i < 14; i++) {
            float a = i * 2.39996f;
            float r = i < 6 ? 0.430f : 0.310f;
            float px = Mth.cos(a) * r;
            float pl = Mth.sin(a) * r;
            float py = cy + 0.050f + (i % 5) * 0.170f;
            float wob = 1f + 0.160f * Mth.sin(p * 62f + i * 1.7f);
            float size = (0.035f + 0.140f * charge) * wob;
            pustule(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, size,
                  (i % 3 == 0) ? PURPLE : BODY,
                  (i % 4 == 0) ? TIP : ACID, Math.round(alpha * tendril * (0.55f + 0.40f * charge)),
                  seed + 3200 + i);
            // Once charge passes 0.55 a bubble rides up from each pustule's top, looping every 1/7
            // of progress.
            if (charge > 0.550f) {
               float bY = py + size + 0.120f * ((p * 7f + i * 0.31f) % 1f);
               cube(vc, mat, tmp, cx, bY, cz, dx, dz, px, pl,
                     0.016f + 0.009f * hash(seed, 3250 + i),
                     TIP, Math.round(alpha * charge * tendril * 0.70f));
            }
         }
      }

      // Flash and expanding ring until p 0.48: the ring grows from radius 0.24 to 0.24 + maxReach,
      // its three layers each 0.14 further in and 0.035 higher, with 72 ground-following cubes at
      // 5° steps.
      if (rupture > 0f && p < 0.480f) {
         float flash = (1f - smooth((p - 0.234375f) / 0.160f)) * rupture;
         pustule(vc, mat, tmp, cx, cy + 0.100f, cz, dx, dz, 0f, 0f,
               0.300f + 0.450f * flash, PURPLE_DEEP, VIOLET, Math.round(alpha * flash), seed + 3400);
         float ring = 0.240f + maxReach * wave;
         for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < 72; i++) {
               float a = i * 0.08726646f;
               float r = ring - layer * 0.140f;
               float px = Mth.cos(a) * r;
               float pl = Mth.sin(a) * r;
               float py = terrain.at(px, pl) + 0.055f + layer * 0.035f;
               float size = (0.060f - layer * 0.012f) * (1f - 0.45f * wave);
               cube(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, size,
                     layer == 0 ? VIOLET : (i % 4 == 0) ? TIP : ACID,
                     Math.round(alpha * rupture * (1f - 0.68f * wave) * (1f - layer * 0.18f)));
            }
         }
      }

      // Twelve cracks 30° apart reaching 55–87% of maxReach, without rocks, decaying over p
      // 0.82–1.
      for (int i = 0; i < 12; i++) {
         groundCrack(vc, mat, tmp, cx, cz, dx, dz, i * 0.5235988f + 0.08f,
               maxReach * (0.55f + 0.32f * hash(seed, 3500 + i)), rupture, smooth((p - 0.820f) / 0.180f),
               seed + 3500 + i * 59, terrain, false, alpha);
      }

      for (int j = 0; j < 28; j++) {
         float h = hash(seed, 3800 + j * 47);
         float a = j * 0.2243995f;
         float r = (0.280f + maxReach * wave) * (0.90f + 0.16f * h);
         float px = Mth.cos(a) * r;
         float pl = Mth.sin(a) * r;
         float rf = Mth.clamp(r / maxReach, 0f, 1f);
         // Decay starts at p 0.70 at the centre and up to 0.88 at full reach, so the outer front
         // lingers longest.
         float decay = smooth((p - (0.700f + 0.180f * rf)) / 0.120f);
         float py = terrain.at(px, pl) + 0.220f + 0.200f * Mth.sin(p * 8f + j);
         billow(vc, mat, tmp, cx, cz, dx, dz, px, py, pl,
               0.310f + 0.150f * h, 0.80f, p * 5f + j,
               seed + 3900 + j, (j % 4 == 0) ? PURPLE_DEEP : DEEP,
               (j % 5 == 0) ? VIOLET : ACID,
               Math.round(alpha * rupture * (1f - decay) * (0.42f + 0.18f * h)), 2, terrain);
         // Even-indexed front billows drag three smaller ones 0.32, 0.64 and 0.96 back toward the
         // centre; the max keeps a trailer from crossing past the centre while the front is small.
         if ((j & 1) == 0) {
            for (int k = 1; k <= 3; k++) {
               float tr = Math.max(0f, r - k * 0.320f);
               float tx = Mth.cos(a) * tr;
               float tl = Mth.sin(a) * tr;
               float ty = terrain.at(tx, tl) + 0.200f + k * 0.080f;
               billow(vc, mat, tmp, cx, cz, dx, dz, tx, ty, tl,
                     0.220f - k * 0.025f, 0.700f, p * 4f + k,
                     seed + 4000 + j * 7 + k, PURPLE_DEEP, ACID,
                     Math.round(alpha * rupture * (1f - decay) * (0.28f - k * 0.045f)), 1, terrain);
            }
         }
      }

      // 150 specks spread from 15% to 100% of the current wave radius; every fifth turns faster (8
      // against 1.8 rad per unit of p) and is drawn as a radial streak 0.24 long instead of a
      // cube.
      for (int i = 0; i < 150; i++) {
         float h = hash(seed, 4300 + i * 43);
         float h2 = hash(seed, 4350 + i * 47);
         float a = i * 2.39996f + p * (i % 5 == 0 ? 8f : 1.8f);
         float depth = maxReach * wave * (0.15f + 0.85f * h);
         float px = Mth.cos(a) * depth;
         float pl = Mth.sin(a) * depth;
         float rf = Mth.clamp(depth / maxReach, 0f, 1f);
         float decay = smooth((p - (0.700f + 0.180f * rf)) / 0.120f);
         float py = terrain.at(px, pl) + 0.120f + h2 * (0.350f + 1.150f * wave);
         float size = (i % 5 == 0) ? 0.022f : 0.010f + 0.010f * h2;
         int rgb = (i % 11 == 0) ? VIOLET : (i % 4 == 0) ? TIP : ACID;
         if (i % 5 == 0) {
            float hx = Mth.cos(a) * 0.120f;
            float hl = Mth.sin(a) * 0.120f;
            link(vc, mat, tmp, cx, cy, cz, dx, dz, px - hx, py - 0.030f, pl - hl,
                  px + hx, py + 0.030f, pl + hl, size, rgb, TIP,
                  Math.round(alpha * rupture * (1f - decay) * 0.86f));
         } else {
            cube(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, size, rgb,
                  Math.round(alpha * rupture * (1f - decay) * (0.42f + 0.46f * h2)));
         }
      }

      // Ground residue left behind by the spreading field.
      for (int i = 0; i < 64; i++) {
         float h = hash(seed, 4700 + i * 31);
         float a = i * 2.39996f;
         float depth = maxReach * (0.150f + 0.800f * h);
         float px = Mth.cos(a) * depth;
         float pl = Mth.sin(a) * depth;
         // Residue appears over p 0.32–0.52 and decays later further out, from 0.72 at the centre
         // to about 0.89 at the outer edge.
         float decay = smooth((p - (0.720f + 0.180f * depth / maxReach)) / 0.120f);
         float appear = smooth((p - 0.320f) / 0.200f) * (1f - decay);
         float py = terrain.at(px, pl) + 0.022f;
         box(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, 0.065f + 0.040f * h, 0.010f, 0.065f,
               (i % 6 == 0) ? ACID : STEM, Math.round(alpha * appear * 0.42f));
      }
   }

   /**
    * A ring of 40 cubes expands from radius 0.32 to 1.6 while 24 sparks spread round a point 0.52
    * ahead, all fading linearly with t. dirX/dirZ go into the frame without normalising, so their
    * length scales every offset.
    */
   public static void renderDefensePulse(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                         float t, float dirX, float dirZ, int alpha, int salt) {
      if (t <= 0f || t >= 1f) return;
      // Quadratic ease-out: at t 0.5 ease is 0.75, giving radius 1.28.
      float ease = 1f - (1f - t) * (1f - t);
      float fade = 1f - t;
      float radius = 0.320f + 1.280f * ease;
      for (int i = 0; i < 40; i++) {
         float a = i * 0.1570796f;
         cube(vc, mat, tmp, cx, cy + 0.100f, cz, dirX, dirZ,
               Mth.cos(a) * radius, Mth.sin(a) * radius, 0.032f,
               (i % 4 == 0) ? ACID : VIOLET,
               Math.round(alpha * fade));
      }
      for (int i = 0; i < 24; i++) {
         float h = hash(salt, i * 37);
         float a = i * 2.39996f;
         float r = 0.120f + 0.720f * ease * h;
         float px = 0.520f + Mth.cos(a) * r;
         float pl = Mth.sin(a) * r;
         cube(vc, mat, tmp, cx, cy + 0.120f + (h - 0.50f) * 0.800f, cz, dirX, dirZ, px, pl,
               0.018f + 0.025f * h, (i % 3 == 0) ? TIP : ACID,
               Math.round(alpha * fade));
      }
   }

   /**
    * Aura with no direction of its own: the frame is fixed at forward +X and lateral +Z. 48 specks
    * sit on a wavy cylinder that flares by 0.12 in an early burst, and nine motes rise 1.55 while
    * shrinking.
    */
   public static void renderContagion(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                                      float t, int alpha, int salt) {
      if (t <= 0f || t >= 1f) return;
      float env = smooth(t / 0.080f) * (1f - smooth((t - 0.720f) / 0.280f));
      // A sine hump over t 0–0.2, also faded over 0.18–0.38, so it peaks near t 0.1.
      float burst = Mth.sin(Mth.clamp(t / 0.200f, 0f, 1f) * 3.14159f)
            * (1f - smooth((t - 0.180f) / 0.200f));
      for (int i = 0; i < 48; i++) {
         float h = hash(salt, i * 41);
         float a = i * 2.39996f + t * 0.8f;
         float py = cy - 0.520f + 1.250f * h - 0.120f * burst;
         float r = 0.340f + 0.120f * burst + 0.070f * Mth.sin(py * 8f + t * 4f);
         float px = Mth.cos(a) * r;
         float pl = Mth.sin(a) * r;
         cube(vc, mat, tmp, cx, py, cz, 1f, 0f, px, pl, 0.022f + 0.012f * h,
               (i % 6 == 0) ? TIP : ACID,
               Math.round(alpha * env * 0.55f));
      }
      for (int i = 0; i < 9; i++) {
         hash(salt, 100 + i * 37);
         // Each mote loops twice over the effect; the 0.381966 step spreads the nine phases so
         // they do not rise together.
         float life = (t * 2f + i * 0.381966f) % 1f;
         float a = i * 2.39996f + t * 2f;
         float px = Mth.cos(a) * (0.280f + life * 0.220f);
         float pl = Mth.sin(a) * (0.280f + life * 0.220f);
         float py = cy - 0.350f + life * 1.550f;
         cube(vc, mat, tmp, cx, py, cz, 1f, 0f, px, pl, 0.025f + 0.020f * (1f - life),
               (i % 3 == 0) ? VIOLET : ACID,
               Math.round(alpha * env * (1f - life) * 0.50f));
      }
   }

   /**
    * Walks a wobbling crack outward from the frame origin along angle a; grown = round(10·reveal)
    * steps of len/10, so reveal 0.25 gives 3 steps. Each step lays a dark flat slab and a thinner
    * glowing line, and with rocks every third step also raises a tilted stone on a stem.
    */
   private static void groundCrack(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cz,
                                   float dx, float dz, float a, float len,
                                   float reveal, float decay, int seed, TerrainView terrain,
                                   boolean rocks, int alpha) {
      if (reveal <= 0f) return;
      float px = 0f;
      float pl = 0f;
      int segments = 10;
      int grown = Math.round(segments * reveal);
      for (int i = 1; i <= grown; i++) {
         // The wobble turns only this step's heading, by up to ±0.3 rad; positions accumulate, so
         // the crack bends but keeps its overall direction.
         float wob = (hash(seed, i * 31) - 0.5f) * 0.60f;
         float length = len / segments;
         px += Mth.cos(a + wob) * length;
         pl += Mth.sin(a + wob) * length;
         float py = terrain.at(px, pl) + 0.025f;
         float half = 0.055f + 0.025f * hash(seed, i * 47);
         box(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, half,
               0.012f, half * 0.65f, color(PURPLE_DEEP, ROT, decay),
               Math.round(alpha * reveal * (1f - decay * 0.45f)));
         box(vc, mat, tmp, cx, py + 0.012f, cz, dx, dz, px, pl, half * 0.42f,
               0.010f, half * 0.32f, (decay > 0.65f) ? STEM : ACID,
               Math.round(alpha * reveal * (1f - decay) * 0.78f));
         // Stone height grows with reveal, up to 0.44 over the crack, and the link ties it back
         // down to the crack point.
         if (rocks && i % 3 == 0) {
            float th = 0.120f + 0.320f * reveal * hash(seed, i * 59);
            rot(vc, mat, tmp, cx, py + th, cz, dx, dz, px + 0.080f, pl - 0.050f,
                  half, half * 1.30f, half, a, wob, i,
                  color(STONE, ROT, decay), Math.round(alpha * reveal * (1f - decay * 0.65f)));
            link(vc, mat, tmp, cx, py, cz, dx, dz, px, py, pl,
                  px + 0.080f, py + th, pl - 0.050f,
                  0.018f, STEM, BODY, Math.round(alpha * reveal * (1f - decay)));
         }
      }
   }

   /**
    * Scatters 22 flat slabs on the ground in a disc around (centerF, centerL), from 20% to 100% of
    * radius out on a golden-angle spread; every fifth is bright acid.
    */
   private static void acidPool(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cz,
                                float dx, float dz, float centerF, float centerL, float reveal,
                                float radius, int alpha, int seed, TerrainView terrain) {
      if (reveal <= 0f) return;
      for (int i = 0; i < 22; i++) {
         float a = i * 2.39996f;
         float r = radius * (0.20f + 0.80f * hash(seed, i * 31));
         float px = centerF + Mth.cos(a) * r;
         float pl = centerL + Mth.sin(a) * r;
         float py = terrain.at(px, pl) + 0.018f;
         float size = 0.040f + 0.035f * hash(seed, i * 47);
         box(vc, mat, tmp, cx, py, cz, dx, dz, px, pl, size, 0.010f, size * 0.82f,
               (i % 5 == 0) ? ACID : STEM, Math.round(alpha * reveal * 0.68f));
      }
   }

   /**
    * Draws a cloud as a small lattice of rotated voxels around an origin; detail 2 or more uses a
    * 5×5×5 lattice, anything else 3×3×3. Cells outside a flattened sphere are dropped, some core
    * cells are hollowed, and cells lying in solid blocks are skipped.
    */
   private static void billow(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cz,
                              float dx, float dz, float originF, float originY, float originL,
                              float radius, float heightScale,
                              float phase, int seed, int dark, int bright, int alpha, int detail, TerrainView terrain) {
      if (alpha <= 5 || radius <= 0.015f) return;
      int span = detail >= 2 ? 2 : 1;
      float divisor = span == 2 ? 2.15f : 1.18f;
      // Cell spacing is radius / 1.35 for span 1 and radius / 2.35 for span 2, so the outermost
      // cells sit a little inside radius.
      float step = radius / (span + 0.35f);
      for (int ix = -span; ix <= span; ix++) {
         for (int iy = -span; iy <= span; iy++) {
            for (int iz = -span; iz <= span; iz++) {
               float nx = ix / divisor;
               float ny = iy / (divisor * 0.82f);
               float nz = iz / divisor;
               float dist = nx * nx + ny * ny + nz * nz;
               // With span 1 the divisor is 1.18 and vertical steps count 1/0.82 times more, so
               // only the centre and its six face neighbours pass the 1.1 cutoff: (1,0,0) gives
               // 0.72 and (0,1,0) 1.07, while (1,0,1) gives 1.44 and is dropped.
               if (dist > 1.100f) continue;
               float noise = hash(seed, ix * 733 + iy * 379 + iz * 191);
               // Hollow out part of the core so the cloud does not read as a solid ball.
               if (dist < 0.180f && noise < 0.340f) continue;
               float phaseNoise = Mth.sin(phase + ix * 0.7f + iz * 0.9f) * step * 0.14f;
               float lx = ix * step + phaseNoise;
               float ly = iy * step * heightScale + phaseNoise * 0.30f;
               float ll = iz * step - phaseNoise * 0.55f;
               // The solidity test uses the same offsets later passed to rot, so a skipped cell is
               // exactly the one that would have been drawn.
               if (terrain.blocked(originF + lx, originY + ly, originL + ll)) continue;
               float half = step * (0.52f + 0.15f * noise);
               // Lower cells lean to the dark colour and higher or noisier ones to the bright;
               // alpha drops by up to about 20% toward the edge of the sphere.
               int rgb = color(dark, bright,
                     Mth.clamp(0.16f + 0.14f * (iy + span) + 0.36f * noise, 0f, 1f));
               rot(vc, mat, tmp, cx, originY + ly, cz, dx, dz,
                     originF + lx, originL + ll,
                     half, half * (0.80f + 0.14f * noise), half,
                     phase * 0.160f + noise, noise * 0.40f, phase * 0.10f, rgb,
                     Math.round(alpha * (0.52f + 0.42f * noise) * (1f - dist * 0.180f)));
            }
         }
      }
   }

   /**
    * Packs a 3×3×3 block of cubes spaced 0.58·radius around (forward, lateral) at height cy, each
    * varied a little in size, colour and alpha by hash.
    */
   private static void pustule(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                               float dx, float dz, float forward, float lateral,
                               float radius, int dark, int bright, int alpha, int seed) {
      if (alpha <= 5 || radius <= 0.010f) return;
      float step = radius * 0.58f;
      for (int ix = -1; ix <= 1; ix++) {
         for (int iy = -1; iy <= 1; iy++) {
            for (int iz = -1; iz <= 1; iz++) {
               int distance = ix * ix + iy * iy + iz * iz;
               if (distance > 3) continue;
               float noise = hash(seed, ix * 71 + iy * 37 + iz * 19);
               float half = step * (0.58f + 0.12f * noise);
               cube(vc, mat, tmp, cx, cy + iy * step, cz, dx, dz,
                     forward + ix * step, lateral + iz * step, half,
                     color(dark, bright, 0.20f + 0.65f * noise),
                     Math.round(alpha * (0.68f + 0.30f * noise)));
            }
         }
      }
   }

   private static void cube(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                            float dx, float dz, float f, float l, float half, int rgb, int alpha) {
      box(vc, mat, tmp, cx, cy, cz, dx, dz, f, l, half, half, half, rgb, alpha);
   }

   /**
    * Only the centre is rotated into the frame, (f, l) → (cx + dx·f − dz·l, cz + dz·f + dx·l); the
    * half sizes are passed on as given. With forward (0, 1), f 1 and l 1 land at cx − 1, cz + 1.
    */
   private static void box(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                           float dx, float dz, float f, float l,
                           float hf, float hy, float hl, int rgb, int alpha) {
      float ox = cx + dx * f - dz * l;
      float oz = cz + dz * f + dx * l;
      WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, ox, cy, oz, hf, hy, hl, rgb, alpha);
   }

   /**
    * Same centre mapping as box, with the three angles handed to the manager's rotated-box emitter
    * unchanged.
    */
   private static void rot(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                           float dx, float dz, float f, float l,
                           float hf, float hy, float hl, float a, float b, float c, int rgb, int alpha) {
      float ox = cx + dx * f - dz * l;
      float oz = cz + dz * f + dx * l;
      WeaponWorldVfxManager.emitVoxelBoxRotated(vc, mat, tmp, ox, cy, oz, hf, hy, hl,
            a, b, c, rgb, alpha);
   }

   /**
    * Draws a segment between two frame points as one rotated box at their midpoint, half length
    * 0.56·len so neighbouring links overlap slightly, coloured 32% of the way from dark to bright.
    * Segments shorter than 0.001 are skipped, which also avoids dividing by zero.
    */
   private static void link(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz,
                            float dx, float dz, float f0, float y0, float l0,
                            float f1, float y1, float l1, float half, int dark, int bright, int alpha) {
      float df = f1 - f0;
      float dyL = y1 - y0;
      float dlL = l1 - l0;
      float len = Mth.sqrt(df * df + dyL * dyL + dlL * dlL);
      if (len < 0.001f) return;
      // World horizontal components after the forward/left rotation.
      float wdx = dx * df - dz * dlL;
      float wdz = dz * df + dx * dlL;
      // Yaw comes from the world horizontal direction and pitch from the angle to vertical: a
      // straight-up link has pitch 0, a flat one π/2. The clamp keeps acos inside its domain when
      // rounding pushes the ratio past ±1.
      float yaw = (float) Math.atan2(wdx, wdz);
      float pitch = (float) Math.acos(Mth.clamp(dyL / len, -1f, 1f));
      rot(vc, mat, tmp, cx, (y0 + y1) * 0.5f, cz, dx, dz,
            (f0 + f1) * 0.5f, (l0 + l1) * 0.5f,
            half, len * 0.56f, half, yaw, pitch, 0f,
            WeaponWorldVfxManager.mixRgb(dark, bright, 0.32f), alpha);
   }

   /**
    * Clamps the blend factor to 0–1, so callers can pass raw ramps.
    */
   private static int color(int a, int b, float t) {
      return WeaponWorldVfxManager.mixRgb(a, b, Mth.clamp(t, 0f, 1f));
   }

   /**
    * Smoothstep on a clamped input: 0.25 maps to 0.156 and 0.5 to 0.5, with zero slope at both
    * ends.
    */
   private static float smooth(float v) {
      v = Mth.clamp(v, 0f, 1f);
      return v * v * (3f - 2f * v);
   }

   /**
    * Deterministic integer mix of seed and index; the same pair always gives the same value,
    * keeping layouts stable from frame to frame.
    */
   private static float hash(int seed, int n) {
      int h = seed ^ (n * 0x45D9F3B);
      h ^= h >>> 16;
      h *= 0x45D9F3B;
      h ^= h >>> 16;
      // Keeps the low 16 bits, giving a value in [0, 1] with both ends reachable.
      return (h & 0xFFFF) / 65535f;
   }

   /**
    * Switching levels clears both caches, since their keys carry no level.
    */
   private static void ensureLevel(ClientLevel level) {
      if (terrainLevel == level) return;
      terrainLevel = level;
      GROUND_CACHE.clear();
      SOLID_CACHE.clear();
   }

   /**
    * Scans down a column from just above originY to 24 below, within build limits, and returns the
    * first top of a non-empty collision shape inside that window; if none qualifies the result is
    * originY itself. Results are cached by column and origin block y.
    */
   private static float sampleGround(ClientLevel level, double worldX, double originY, double worldZ) {
      ensureLevel(level);
      int x = Mth.floor(worldX);
      int z = Mth.floor(worldZ);
      int originBlockY = Mth.floor(originY);
      long key = ((long) x & 0x3FFFFFFL) << 38
            ^ ((long) z & 0x3FFFFFFL) << 12
            ^ (originBlockY + 2048L & 0xFFFL);
      Float cached = GROUND_CACHE.get(key);
      if (cached != null) return cached;

      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
      // Starting at floor(originY + 0.75) lets a step of up to three quarters of a block above the
      // origin still count as ground.
      int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(originY + 0.75));
      int minY = Math.max(level.getMinBuildHeight(), Mth.floor(originY - 24.0));
      float best = (float) originY;
      for (int y = maxY; y >= minY; y--) {
         pos.set(x, y, z);
         VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
         if (shape.isEmpty()) continue;
         double top = shape.max(Direction.Axis.Y);
         if (!Double.isFinite(top)) continue;
         double resolved = y + top;
         // A shape whose top lies outside the window, such as one reaching above its own block, is
         // skipped and the scan continues below it.
         if (resolved > originY + 0.751 || resolved < originY - 24.0) continue;
         best = (float) resolved;
         break;
      }
      // Same wholesale clear as the solidity cache once the limit is reached.
      if (GROUND_CACHE.size() >= CACHE_LIMIT) GROUND_CACHE.clear();
      GROUND_CACHE.put(key, best);
      return best;
   }

}
