package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered only for the client dist.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
   private static float mobPivotX;
   private static float mobPivotY;
   private static float mobPivotZ;
   private static boolean mobScaleActive = false;

   // Bitmaps 5x5 de runas pixel-art.
   private static final int[] RUNE_BITMAPS_5X5 = new int[]{17792656, 18157700, 15254852, 14815364, 30358755, 15478990, 4539716, 18157905, 4685252, 17717784, 29979282, 13185288};

   // Versión pixel‑art del círculo rúnico 3D: anillo doble, anillo de nodos, runas, estrella inscrita opcional y cristales.
   public static void emitPixelRunicCircle3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float outerRadius, float rotPhase, int outerRgb, int innerRgb, int runeRgb, int alpha, boolean withInscribedStar) {
      // Nothing is drawn for alpha 6 or less or a radius of 0.15 or less.
      if (alpha > 6 && !(outerRadius <= 0.15F)) {
         emitPixelRing3D(vc, mat, tmp, cx, cy, cz, outerRadius, outerRgb, innerRgb, alpha, 0);
         float innerR = outerRadius * 0.6F;
         // The inner ring needs outerRadius of about 0.267 or more, and the bead ring needs about
         // 0.385 or more.
         if (innerR >= 0.16F) {
            emitPixelRing3D(vc, mat, tmp, cx, cy, cz, innerR, innerRgb, runeRgb, Math.round((float)alpha * 0.94F), 0);
         }

         // Anillo de nodos entre el anillo interior y el exterior.
         float beadR = outerRadius * 0.78F;
         if (beadR >= 0.3F) {
            emitPixelRing3D(vc, mat, tmp, cx, cy, cz, beadR, runeRgb, outerRgb, Math.round((float)alpha * 0.72F), 2);
         }

         if (outerRadius >= 0.42F) {
            // Rune pixel size follows the radius. 1.0 gives 0.04, and 0.42 would give 0.0168,
            // which is raised to 0.024.
            float step = Mth.clamp(outerRadius * 0.04F, 0.024F, 0.050F);
            // Runas girando con el patrón sobre el anillo de nodos.
            int runeCount = outerRadius >= 1.75F ? 12 : (outerRadius >= 0.95F ? 8 : 4);
            // Shifts which glyph each slot shows as the circle turns. A rotPhase of 1.0 moves
            // every slot 3 entries on.
            int phaseIdx = Math.round(rotPhase * 3.0F);
            for (int r = 0; r < runeCount; r++) {
               float ang = rotPhase + (float)r * (6.2831855F / (float)runeCount);
               float rx = WeaponWorldVfxManager.quantize(cx + Mth.cos(ang) * beadR, 0.03125F);
               float rz = WeaponWorldVfxManager.quantize(cz + Mth.sin(ang) * beadR, 0.03125F);
               emitPixelRune3D(vc, mat, tmp, rx, cy + 0.022F, rz, r + phaseIdx, step, -ang + 1.5707964F, runeRgb, (r & 1) == 0 ? runeRgb : innerRgb, alpha);
            }
         }

         // Needs outerRadius of about 0.367 or more. The star turns at half rotPhase speed.
         if (withInscribedStar && innerR >= 0.22F) {
            float sr = innerR * 0.92F;
            float lineHalf = Mth.clamp(outerRadius * 0.024F, 0.014F, 0.032F);
            // Estrella inscrita rotando: 4 líneas por el centro separadas 45 grados.
            for (int k = 0; k < 4; ++k) {
               float a = rotPhase * 0.5F + (float)k * 0.7853982F;
               float dx = Mth.cos(a) * sr;
               float dz = Mth.sin(a) * sr;
               emitSteppedVoxelLine(vc, mat, tmp, cx - dx, cy, cz - dz, cx + dx, cy, cz + dz, lineHalf, (k & 1) == 0 ? runeRgb : innerRgb, outerRgb, Math.round((float)alpha * 0.86F));
            }
            emitVoxelCube(vc, mat, tmp, cx, cy + lineHalf * 0.4F, cz, lineHalf * 1.5F, lineHalf * 1.2F, lineHalf * 1.5F, runeRgb, Math.round((float)alpha * 0.9F));
         }

         // Cuatro cristales sobre el círculo exterior.
         if (outerRadius >= 0.6F) {
            for (int k = 0; k < 4; ++k) {
               // Crystals sit 90° apart and turn at 0.35 of rotPhase speed.
               float a = rotPhase * 0.35F + (float)k * 1.5707964F;
               float px = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * outerRadius, 0.03125F);
               float pz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * outerRadius, 0.03125F);
               float s = Mth.clamp(outerRadius * 0.028F, 0.010F, 0.030F);
               emitVoxelCube(vc, mat, tmp, px, cy + s * 1.1F, pz, s, s * 0.85F, s, runeRgb, Math.round((float)alpha * 0.85F));
            }
         }
      }
   }

   // Una runa 3D big-pixel a partir de su bitmap 5x5, girada en el plano horizontal por angleRad.
   private static void emitPixelRune3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float rx, float ry, float rz, int runeIdx, float pixel, float angleRad, int rgbStem, int rgbEdge, int alpha) {
      // floorMod keeps a negative index, from a negative rotPhase, inside the 12 entries.
      int map = RUNE_BITMAPS_5X5[Math.floorMod(runeIdx, RUNE_BITMAPS_5X5.length)];
      float ca = Mth.cos(angleRad);
      float sa = Mth.sin(angleRad);
      for (int row = 0; row < 5; ++row) {
         for (int col = 0; col < 5; ++col) {
            if (runeBit(map, row, col)) {
               // Color por conectividad: trazos internos (≥2 vecinos) = stem, orilla = edge.
               int neighbours = 0;
               if (col > 0 && runeBit(map, row, col - 1)) neighbours += 1;
               if (col < 4 && runeBit(map, row, col + 1)) neighbours += 1;
               if (row > 0 && runeBit(map, row - 1, col)) neighbours += 1;
               if (row < 4 && runeBit(map, row + 1, col)) neighbours += 1;
               // An interior stroke with two or more lit neighbours is drawn larger and at base
               // height. A lone or end pixel is drawn smaller and lifted 0.07 pixel.
               boolean stem = neighbours >= 2;
               // Subtracting 2 centres the 5x5 grid on (rx, rz). With pixel 0.03 it spans -0.06 to
               // 0.06 before rotation.
               float dx = (float)(col - 2) * pixel;
               float dz = (float)(row - 2) * pixel;
               // A standard 2D rotation of the offset by angleRad in the XZ plane.
               float px = rx + dx * ca - dz * sa;
               float pz = rz + dx * sa + dz * ca;
               float hx = pixel * (stem ? 0.47F : 0.34F);
               float hy = pixel * (stem ? 0.42F : 0.28F);
               emitVoxelCube(vc, mat, tmp, px, ry + (stem ? 0.0F : pixel * 0.07F), pz, hx, hy, hx, stem ? rgbStem : rgbEdge, alpha);
            }
         }
      }
   }

   // Gota pixel-art: columna de voxels con la punta clara, más tres pixeles satélite.
   public static void emitPixelDroplet3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float pixel, int bodyRgb, int lightRgb, int alpha, int salt) {
      if (alpha > 6 && !(pixel <= 0.004F)) {
         // Each row is {x offset, y offset, half size} in pixel units. The first three rows form
         // the tip and use lightRgb.
         float[][] shape = new float[][]{{0.0F, 3.1F, 0.16F}, {0.0F, 2.25F, 0.28F}, {0.0F, 1.35F, 0.40F}, {-0.42F, 0.55F, 0.34F}, {0.42F, 0.55F, 0.34F}, {0.0F, 0.50F, 0.52F}, {-0.52F, -0.35F, 0.34F}, {0.52F, -0.35F, 0.34F}, {0.0F, -0.42F, 0.50F}, {0.0F, -1.20F, 0.34F}, {0.0F, -1.75F, 0.18F}};
         for (int i = 0; i < shape.length; ++i) {
            // Jitter is tied to salt and row index, so the same salt gives a stable droplet.
            float jx = (pixelHash(salt, i * 11) - 0.5F) * pixel * 0.22F;
            float jz = (pixelHash(salt + 13, i * 7) - 0.5F) * pixel * 0.22F;
            float s = pixel * shape[i][2];
            emitVoxelCube(vc, mat, tmp, cx + pixel * shape[i][0] + jx, cy + pixel * shape[i][1], cz + jz, s, s * 0.86F, s, i <= 2 ? lightRgb : bodyRgb, Math.round((float)alpha * (i <= 2 ? 0.92F : 1.0F)));
         }
         // Satélites: tres pixeles en posiciones fijas alrededor de la gota.
         emitVoxelCube(vc, mat, tmp, cx - pixel * 0.55F, cy + pixel * 0.90F, cz - pixel * 0.1F, pixel * 0.13F, pixel * 0.13F, pixel * 0.13F, lightRgb, Math.round((float)alpha * 0.85F));
         emitVoxelCube(vc, mat, tmp, cx + pixel * 1.15F, cy + pixel * 2.0F, cz + pixel * 0.35F, pixel * 0.11F, pixel * 0.11F, pixel * 0.11F, bodyRgb, Math.round((float)alpha * 0.80F));
         emitVoxelCube(vc, mat, tmp, cx - pixel * 1.05F, cy - pixel * 0.9F, cz + pixel * 0.5F, pixel * 0.14F, pixel * 0.12F, pixel * 0.14F, lightRgb, Math.round((float)alpha * 0.70F));
      }
   }

   // Montón de rocas pixel-art: voxel núcleo caliente + satélites derivados del salt, bicolor.
   public static void emitPixelRockCluster3D(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float cy, float cz, float pixel, int count, int crustRgb, int glowRgb, int hotRgb, int alpha, int salt) {
      if (alpha > 6 && !(pixel <= 0.004F)) {
         emitVoxelCube(vc, mat, tmp, cx, cy, cz, pixel * 1.1F, pixel * 1.0F, pixel * 1.1F, hotRgb, alpha);
         // Every offset below derives only from salt, so a cluster keeps its shape across frames.
         long h = (long)salt * -7046029254386353131L;
         for (int i = 0; i < count; ++i) {
            h = h * 6364136223846793005L + 1442695040888963407L;
            // 10 bits give an angle in 0..2π, 9 bits an elevation in -0.8..0.8, and 8 bits a
            // distance of 0.75..2.1 pixels.
            float a = (float)(h >>> 11 & 1023L) / 1023.0F * 6.2831855F;
            h = h * 6364136223846793005L + 1442695040888963407L;
            float elev = ((float)(h >>> 13 & 511L) / 511.0F - 0.5F) * 1.6F;
            h = h * 6364136223846793005L + 1442695040888963407L;
            float dist = 0.75F + (float)(h >>> 17 & 255L) / 255.0F * 1.35F;
            float px = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * pixel * dist, pixel * 0.5F);
            float py = WeaponWorldVfxManager.quantize(cy + elev * pixel * dist, pixel * 0.5F);
            float pz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * pixel * dist, pixel * 0.5F);
            // Even cubes are 0.6 pixel, odd ones 0.45.
            float s = pixel * (0.30F + 0.30F * ((i & 1) == 0 ? 1.0F : 0.5F));
            // Alpha drops 3% per cube and stops at 45% from the 17th cube on. Every third cube,
            // starting with the first, takes the glow colour.
            emitVoxelCube(vc, mat, tmp, px, py, pz, s, s * 0.88F, s, i % 3 == 0 ? glowRgb : crustRgb, Math.round((float)alpha * Math.max(0.45F, 0.95F - 0.03F * (float)i)));
         }
      }
   }

   /**
    * If nodes is zero or less, nothing is drawn. Each node i sits at fraction i/nodes of the
    * straight path, and the last node is never jittered, so the bolt always ends exactly at (x1,
    * y1, z1).
    */
   public static void emitVoxelLightning(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, float x1, float y1, float z1, int nodes, float jitterAmp, long seed, int coreRgb, int glowRgb, int alpha, float cubeHalf) {
      if (alpha <= 6) {
         return;
      }
      float px = x0;
      float py = y0;
      float pz = z0;
      // The seed alone fixes the path, so the same seed gives the same bolt every frame.
      long h = seed * -7046029254386353131L;
      for (int i = 1; i <= nodes; ++i) {
         float f = (float)i / (float)nodes;
         float nx = Mth.lerp(f, x0, x1);
         float ny = Mth.lerp(f, y0, y1);
         float nz = Mth.lerp(f, z0, z1);
         if (i < nodes) {
            // A sine envelope keeps jitter at zero at both ends and full in the middle. With nodes
            // 4, node 2 gets the whole jitterAmp.
            float env = Mth.sin(f * 3.1415927F) * jitterAmp;
            h = h * 6364136223846793005L + 1442695040888963407L;
            // Eight hash bits divided by 127.5, minus 1, give an offset in [-1, 1]. The vertical
            // offset is damped to 60% on the next axis.
            nx += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env;
            h = h * 6364136223846793005L + 1442695040888963407L;
            ny += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env * 0.6F;
            h = h * 6364136223846793005L + 1442695040888963407L;
            nz += (((float)(h >>> 16 & 255L) / 127.5F) - 1.0F) * env;
         }
         WeaponWorldVfxManager.emitSteppedVoxelLine(vc, mat, tmp, px, py, pz, nx, ny, nz, cubeHalf, coreRgb, glowRgb, alpha);
         px = nx;
         py = ny;
         pz = nz;
      }
   }

   // Curva bezier cuadrática escalonada en voxels, con un pulso que recorre la curva según progress.
   private static void emitVoxelCurvedSiphon(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, float x1, float y1, float z1, float phase, float progress, int darkRgb, int brightRgb, int alpha) {
      if (alpha <= 6) {
         return;
      }
      // The control point is the midpoint, swung 0.75 around a horizontal circle by phase. It is
      // lifted 0.85 ± 0.35 above the higher endpoint, so the arc always bows upward.
      float mx = (x0 + x1) * 0.5F + Mth.cos(phase) * 0.75F;
      float my = Math.max(y0, y1) + 0.85F + Mth.sin(phase) * 0.35F;
      float mz = (z0 + z1) * 0.5F + Mth.sin(phase) * 0.75F;
      int cubes = 16;
      int salt = Math.round(phase * 137.0F + progress * 53.0F);
      float prevX = x0;
      float prevY = y0;
      float prevZ = z0;
      // Uses <= so both endpoints are sampled: 17 points for 16 steps.
      for (int i = 0; i <= cubes; ++i) {
         float u = (float)i / (float)cubes;
         float inv = 1.0F - u;
         float bx = WeaponWorldVfxManager.quantize(inv * inv * x0 + 2.0F * inv * u * mx + u * u * x1, 0.0625F);
         float by = WeaponWorldVfxManager.quantize(inv * inv * y0 + 2.0F * inv * u * my + u * u * y1, 0.0625F);
         float bz = WeaponWorldVfxManager.quantize(inv * inv * z0 + 2.0F * inv * u * mz + u * u * z1, 0.0625F);
         // The pulse is 1 at u == progress and falls to 0 once |u - progress| reaches about 0.357.
         // The bright colour shows where the pulse is above 0.35, which is within about 0.23 of
         // progress.
         float pulse = 1.0F - Math.min(1.0F, Math.abs(u - progress) * 2.8F);
         float hs = (0.034F + 0.026F * pulse) * (0.82F + 0.36F * WeaponWorldVfxManager.pixelHash(salt, i * 13));
         if (i > 0 && Math.abs(bx - prevX) > 0.03F && Math.abs(by - prevY) > 0.03F) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, (bx + prevX) * 0.5F, (by + prevY) * 0.5F, (bz + prevZ) * 0.5F, hs * 0.58F, hs * 0.58F, hs * 0.58F, darkRgb, Math.round((float)alpha * 0.9F));
         }
         WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, bx, by, bz, hs, hs * (0.78F + 0.30F * WeaponWorldVfxManager.pixelHash(salt + 4, i)), hs, pulse > 0.35F ? brightRgb : darkRgb, alpha);
         // True for i = 0, 1, 4, 5, 8, 9 and so on, so sparks come in pairs.
         if ((i & 2) == 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, bx + hs * 1.1F, by + hs * 0.35F, bz, hs * 0.32F, hs * 0.32F, hs * 0.32F, brightRgb, Math.round((float)alpha * 0.62F));
         }
         prevX = bx;
         prevY = by;
         prevZ = bz;
      }
   }

   // Hélice ascendente escalonada en voxels.
   private static void emitVoxelHelix(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float cx, float baseY, float cz, float radius, float height, float phase, int rgbA, int rgbB, int alpha) {
      if (alpha <= 6) {
         return;
      }
      int cubes = 18;
      int salt = Math.round(phase * 211.0F + radius * 379.0F);
      float pxP = cx;
      float pyP = baseY;
      float pzP = cz;
      for (int i = 0; i <= cubes; ++i) {
         float u = (float)i / (float)cubes;
         // 2.4π sweeps 1.2 turns. The radius narrows to 80% and cube size to 68% at the top.
         float a = phase + u * 3.1415927F * 2.4F;
         float nx = WeaponWorldVfxManager.quantize(cx + Mth.cos(a) * radius * (1.0F - 0.2F * u), 0.0625F);
         float ny = WeaponWorldVfxManager.quantize(baseY + u * height, 0.0625F);
         float nz = WeaponWorldVfxManager.quantize(cz + Mth.sin(a) * radius * (1.0F - 0.2F * u), 0.0625F);
         float hs = 0.04F * (1.0F - u * 0.32F) * (0.8F + 0.38F * WeaponWorldVfxManager.pixelHash(salt, i * 11));
         // The first point has no predecessor, so bridging cubes start at i = 1.
         if (i > 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, (nx + pxP) * 0.5F, (ny + pyP) * 0.5F, (nz + pzP) * 0.5F, hs * 0.56F, hs * 0.56F, hs * 0.56F, rgbB, Math.round((float)alpha * 0.85F));
         }
         WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, nx, ny, nz, hs, hs * (0.8F + 0.26F * WeaponWorldVfxManager.pixelHash(salt + 3, i)), hs, (i & 1) == 0 ? rgbA : rgbB, alpha);
         if ((i & 1) == 0) {
            WeaponWorldVfxManager.emitVoxelCube(vc, mat, tmp, WeaponWorldVfxManager.quantize(nx + hs * 1.25F, 0.03125F), ny, WeaponWorldVfxManager.quantize(nz - hs * 1.1F, 0.03125F), hs * 0.34F, hs * 0.3F, hs * 0.34F, rgbA, Math.round((float)alpha * 0.66F));
         }
         pxP = nx;
         pyP = ny;
         pzP = nz;
      }
   }

   /**
    * Rounds to the nearest multiple of step: 0.1 with step 0.0625 gives 0.125. Math.round returns
    * int, so v/step must stay within int range.
    */
   public static float quantize(float v, float step) {
      return Math.round(v / step) * step;
   }


   /**
    * Only the low 24 bits are read and returned, so any alpha byte is dropped. Channels are capped
    * at 255: 0x804020 times 3 gives 0xFFC060.
    */
   private static int shadeRgb(int rgb, float mul) {
      int r = Math.min(255, Math.round((float)(rgb >>> 16 & 255) * mul));
      int g = Math.min(255, Math.round((float)(rgb >>> 8 & 255) * mul));
      int b = Math.min(255, Math.round((float)(rgb & 255) * mul));
      return r << 16 | g << 8 | b;
   }

   public static float luminanceRgb(int rgb) {
      // Uses Rec. 709 weights. The result is in 0..1.
      return (0.2126F * (float)(rgb >>> 16 & 255) + 0.7152F * (float)(rgb >>> 8 & 255) + 0.0722F * (float)(rgb & 255)) / 255.0F;
   }

   /**
    * u is clamped to 0..1 and split at 0.34 and 0.68. A u of 0.5 gives body mixed toward high by
    * about 0.47.
    */
   public static int rampRgb(float u, int deep, int body, int high, int tip) {
      float k = Mth.clamp(u, 0.0F, 1.0F);
      if (k < 0.34F) {
         return mixRgb(deep, body, k / 0.34F);
      } else {
         return k < 0.68F ? mixRgb(body, high, (k - 0.34F) / 0.34F) : mixRgb(high, tip, (k - 0.68F) / 0.32F);
      }
   }

   public static int jitterRgb(int rgb, int salt, float amount) {
      // Sixteen hash bits map to a factor in [1 - amount, 1 + amount]. An amount of 0.1 gives 0.9
      // to 1.1.
      int hash = salt * -1640531535;
      float variation = (float)(hash >>> 3 & 65535) / 65535.0F;
      variation = (variation - 0.5F) * 2.0F * amount;
      return shadeRgb(rgb, 1.0F + variation);
   }

   /**
    * Corners are sent in argument order, so the caller's ordering sets the quad's winding.
    */
   public static void putQuad(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x0, float y0, float z0, int rgb0, int a0, float x1, float y1, float z1, int rgb1, int a1, float x2, float y2, float z2, int rgb2, int a2, float x3, float y3, float z3, int rgb3, int a3) {
      putPosColor(vc, mat, tmp, x0, y0, z0, rgb0, a0);
      putPosColor(vc, mat, tmp, x1, y1, z1, rgb1, a1);
      putPosColor(vc, mat, tmp, x2, y2, z2, rgb2, a2);
      putPosColor(vc, mat, tmp, x3, y3, z3, rgb3, a3);
   }

   public static void putPosColor(VertexConsumer vc, Matrix4f mat, Vector3f tmp, float x, float y, float z, int rgb, int a) {
      // Scaling about the pivot happens in local space, before the matrix transform.
      if (WeaponWorldVfxManager.mobScaleActive) {
         x = WeaponWorldVfxManager.scaleAxis(x, WeaponWorldVfxManager.mobPivotX);
         y = WeaponWorldVfxManager.scaleAxis(y, WeaponWorldVfxManager.mobPivotY);
         z = WeaponWorldVfxManager.scaleAxis(z, WeaponWorldVfxManager.mobPivotZ);
      }

      mat.transformPosition(x, y, z, tmp);
      // Clamps alpha so scaled values stay in 0..255. Bits of rgb above 24 are ignored.
      int ca = Mth.clamp(a, 0, 255);
      vc.addVertex(tmp.x(), tmp.y(), tmp.z()).setColor(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, ca);
   }
}
