package dalleto.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    /**
     * This voxel state is shared by every effect. Signature renders save it, change it and restore
     * it around each call.
     */
    private static boolean voxelPulseEnabled = true;
    private static float pixelDensity = 1.0F;
    private static float variantScale = 1.0F;
    private static boolean voxelSizeLocked = false;
    private static boolean mobScaleActive = false;

    /**
     * SERAPH_SKY_PILLAR maps to 0, ASTRAL_STAR_LANCE to 1 and CHRONO_ETERNAL_HALO to 2. Note the
     * switch order differs from the indices. Unmapped effects draw the generic ray, ring and beam
     * pattern below.
     */
    private static void impactLight(ImpactView v, VertexConsumer lightBody) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        int mapped;
        switch (fx) {
            case SERAPH_SKY_PILLAR:
                mapped = 0;
                break;
            case CHRONO_ETERNAL_HALO:
                mapped = 2;
                break;
            case ASTRAL_STAR_LANCE:
                mapped = 1;
                break;
            default:
                mapped = -1;
                break;
        }
        int signature = mapped;
        if (signature >= 0) {
            // Signature weapons render through LightSignatureVfx with the voxel pulse off;
            // the shared voxel state is restored afterwards.
            boolean previousPulse = voxelPulseEnabled;
            boolean previousMobScaleActive = mobScaleActive;
            boolean previousSizeLocked = voxelSizeLocked;
            float previousVariantScale = variantScale;
            float previousPixelDensity = pixelDensity;
            voxelPulseEnabled = false;
            // Signature 0 alone forces unit scale and density and locks voxel size. This holds
            // only for this call, because the finally block puts the caller's values back.
            if (signature == 0) {
                mobScaleActive = false;
                variantScale = 1.0F;
                pixelDensity = 1.0F;
                voxelSizeLocked = true;
            }
            float lightDx = v.dirX();
            float lightDz = v.dirZ();
            if (signature == 1) {
                // lance runs perpendicular to the impact direction
                float forwardX = lightDx;
                lightDx = -lightDz;
                lightDz = forwardX;
            }
            // Signature 2 aims from the effect centre back toward the local origin. The vector is
            // the negated centre and is not normalised here.
            if (signature == 2) {
                lightDx = -v.cx();
                lightDz = -v.cz();
            }
            try {
                // Signature 2 passes the fading alpha while signatures 0 and 1 always get a fixed
                // 240. The seed is masked to its low 31 bits so it is never negative; a seed of -1
                // becomes 2147483647.
                LightSignatureVfx.render(v.vc(), lightBody, v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), t, lightDx,
                        lightDz, signature, signature != 0 && signature != 1 ? v.fadeA() : 240,
                        (int) (v.inst().seed & 0x7fffffffL), v.inst().sizeScale);
            } finally {
                // This restore sits in finally so a throwing render cannot leave the pulse off or
                // the size locked for every later effect.
                voxelPulseEnabled = previousPulse;
                mobScaleActive = previousMobScaleActive;
                voxelSizeLocked = previousSizeLocked;
                variantScale = previousVariantScale;
                pixelDensity = previousPixelDensity;
            }
            return;
        }
        v.sculpt(4, 0.78F + 0.42F * t, 0.88F);
        int rays = 9;
        for (int r = 0; r < rays; r++) {
            // There are nine rays spaced 0.698 rad apart, which covers a full turn, and the whole
            // fan spins with age.
            float ang = r * 0.698F + v.age() * 0.04F;
            float rad = (1.35F + 0.55F * v.hash(r * 7)) * S;
            float up = (2.55F - 0.85F * t) * S;
            // Rays appear one after another. Ray r starts once t passes r*0.025 and is fully
            // visible at t = (1 + 0.04r)/1.6, which is about 0.83 for the last ray.
            float appear = Mth.clamp(t * 1.6F - r * 0.04F, 0.0F, 1.0F);
            float x0 = v.cx() + Mth.cos(ang) * rad;
            float z0 = v.cz() + Mth.sin(ang) * rad;
            float x1 = v.cx() + Mth.cos(ang) * 0.22F * S;
            float z1 = v.cz() + Mth.sin(ang) * 0.22F * S;
            int segs = 4;
            for (int k = 0; k < segs; k++) {
                // Each segment is sampled at its midpoint: 0.125, 0.375, 0.625 and 0.875. Points
                // run from the high outer end of the ray down to the low inner end near the
                // centre.
                float u = (k + 0.5F) / segs;
                float px = Mth.lerp(u, x0, x1);
                float py = Mth.lerp(u, v.cy() + up, v.cy() + 0.1F);
                float pz = Mth.lerp(u, z0, z1);
                float half = (0.03F - 0.014F * u) * S;
                v.rot(px, py, pz, half * 2.2F, half * 0.3F, half, ang, 0.3F, 0.35F, v.grad(0.45F + 0.55F * u, k * 23),
                        Math.round(v.fadeA() * appear * (0.85F - 0.15F * u)));
            }
        }
        v.ring(0.3F, (0.3F + 1.55F * v.easeOut()) * S, v.aRgb(), v.pRgb(), Math.round(v.fadeA() * 0.85F), 0);
        // The beam reaches full length at t = 0.625. Its cubes spread down from 2.35*S above the
        // centre as it grows.
        float beam = Mth.clamp(t * 1.6F, 0.0F, 1.0F);
        for (int k = 0; k < 8; k++) {
            float u = k / 8.0F;
            float y = v.cy() + 2.35F * S * (1.0F - u * beam);
            v.cube(v.cx() + (v.hash(k * 7) - 0.5F) * 0.1F * S, y, v.cz() + (v.hash(k * 11) - 0.5F) * 0.1F * S,
                    (0.04F - 0.012F * u) * S, u < 0.4F ? v.aRgb() : v.pRgb(), Math.round(v.fadeA() * (0.9F - 0.4F * u)));
        }
        if (fx == WeaponVisualEffectId.SERAPH_SKY_PILLAR) {
            v.holoSphere((0.8F + 0.45F * v.easeOut()) * S, v.age() * 0.06F, v.pRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.85F));
            for (int k = 0; k < 12; k++) {
                float u = k / 12.0F;
                v.cube(v.cx() + (v.hash(k * 13) - 0.5F) * 0.22F * S, v.cy() - 0.3F + u * 3.1F * S,
                        v.cz() + (v.hash(k * 29) - 0.5F) * 0.22F * S, (0.048F - 0.018F * u) * S,
                        u > 0.6F ? v.aRgb() : v.pRgb(), Math.round(v.fadeA() * (1.0F - 0.35F * u)));
            }
        } else if (fx == WeaponVisualEffectId.ASTRAL_STAR_LANCE) {
            v.shard(v.cx() - 1.3F * S, v.cy() + 1.85F * S, v.cz() - 1.3F * S, 3.4F * S, 0.06F * S, 1.0F, -1.15F, 1.0F,
                    v.aRgb(), v.aRgb(), v.fadeA(), v.salt());
            v.cage((0.85F + 0.5F * v.easeOut()) * S, v.age() * 0.045F, 0.55F, v.age() * 0.02F, v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.75F));
        } else if (fx == WeaponVisualEffectId.CHRONO_ETERNAL_HALO) {
            for (int o = 0; o < 2; o++) {
                float rad = (0.55F + 0.25F * o) * S;
                float ang0 = v.age() * (0.05F + 0.04F * o);
                for (int k = 0; k < 12; k++) {
                    // Twelve beads spaced 0.524 rad apart close the ring, and every third bead is
                    // larger and uses the accent colour. The two rings sit above and below the
                    // centre and spin at different speeds.
                    float ang = ang0 + k * 0.524F;
                    v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.2F + (o == 0 ? 0.18F : -0.16F),
                            v.cz() + Mth.sin(ang) * rad, (k % 3 == 0 ? 0.034F : 0.021F) * S, 0.014F * S,
                            (k % 3 == 0 ? 0.034F : 0.021F) * S, ang, 0.0F, o == 0 ? 0.35F : -0.35F,
                            k % 3 == 0 ? v.aRgb() : v.pRgb(), v.fadeA());
                }
            }
        } else if (fx == WeaponVisualEffectId.GOLDEN_CRIT_STAR) {
            for (int a = 0; a < 10; a++) {
                // Ten shards spaced 0.628 rad apart cover a full turn.
                float ang = a * 0.628F + v.age() * 0.1F;
                float len = (0.4F + 1.3F * v.easeOut()) * S;
                v.shard(v.cx(), v.cy(), v.cz(), len, 0.026F * S, Mth.cos(ang), 0.16F, Mth.sin(ang), v.aRgb(), v.sRgb(),
                        v.fadeA(), v.salt() + a * 13);
            }
            v.ring(0.18F, (0.55F + 0.75F * t) * S, v.pRgb(), v.aRgb(), Math.round(v.fadeA() * 0.8F), 2);
        }
    }

    private static void impactShadowSignature(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Shadow signatures aim against the impact direction.
            ShadowSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), -v.dirX(), -v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7fffffffL),
                    probeGroundOffset(v.inst().x, v.inst().y, v.inst().z));
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    /**
     * Scans down from just above the impact for the nearest collision top and returns its
     * offset in unscaled units; falls back to a fixed offset when nothing is found.
     */
    private static float probeGroundOffset(double worldX, double worldY, double worldZ) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded, the same fixed offset is used as when nothing is found.
        if (level == null) {
            return unscaleWorld(-0.86F);
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(worldX);
        int bz = Mth.floor(worldZ);
        // The window runs from just above the impact to 24 blocks below it, clamped to the level's
        // build limits, so the loop never reads outside the world.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(worldY + 0.75));
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(worldY - 24.0));
        for (int y = maxY; y >= minY; y--) {
            probe.set(bx, y, bz);
            VoxelShape shape = level.getBlockState(probe).getCollisionShape(level, probe);
            if (!shape.isEmpty()) {
                double top = shape.max(Direction.Axis.Y);
                if (Double.isFinite(top)) {
                    double candidate = y + top;
                    // Only tops inside the scan window count. For worldY 64.3 the scan runs from y
                    // 65 down to 40. A full block at 65 has its top at 66, which is above 65.051,
                    // so it is rejected and the scan continues. A full block at 64 is accepted
                    // with an offset of 0.7.
                    if (!(candidate > worldY + 0.751) && !(candidate < worldY - 24.0)) {
                        return unscaleWorld((float) (candidate - worldY));
                    }
                }
            }
        }
        return unscaleWorld(-0.86F);
    }

    /**
     * SPECTRAL_REACH, WITHER_SHADOW_RIFT and ECLIPSE_VEIL map to shadow signatures 0 to 2. Every
     * other effect takes the legacy shadow path.
     */
    private static void impactShadow(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case SPECTRAL_REACH:
                mapped = 0;
                break;
            case WITHER_SHADOW_RIFT:
                mapped = 1;
                break;
            case ECLIPSE_VEIL:
                mapped = 2;
                break;
            default:
                mapped = -1;
                break;
        }
        int shadowSignature = mapped;
        if (shadowSignature >= 0) {
            impactShadowSignature(v, shadowSignature);
            return;
        }
        impactShadowLegacy(v);
    }

    private static void impactShadowLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        float crawl = v.easeOut();
        // Arms stay fully extended until t reaches 0.45, then pull back linearly to 0.35 at t = 1.
        // At t = 0.725 the factor is 0.675.
        float retract = t < 0.45F ? 1.0F : 1.0F - 0.65F * ((t - 0.45F) / 0.55F);
        // The arm count is 4 plus the model's arms, held to 5..9. A model with 1 or fewer arms
        // still gets 5.
        int arms = Mth.clamp(4 + v.m().arms(), 5, 9);
        v.sculpt(6, (0.9F + 0.3F * crawl) * retract, 0.82F);
        for (int i = 0; i < arms; i++) {
            float ang = (float) i * (float) (6.283185307179586 / arms) + v.hash(i * 23) * 0.45F;
            float len = (0.35F + 1.8F * crawl) * S * retract;
            float ex = v.cx() + Mth.cos(ang) * len;
            float ez = v.cz() + Mth.sin(ang) * len;
            v.tendril(v.cx(), v.cy() - 0.45F, v.cz(), ex, v.cy() - 0.45F + 0.22F * (1.0F - retract), ez, 0.28F * S, 6,
                    0.03F * S, v.pRgb(), v.aRgb(), Math.round(v.fadeA() * (0.55F + 0.45F * retract)));
            v.rot(ex, v.cy() - 0.32F + 0.18F * (1.0F - retract), ez, 0.024F * S, 0.06F * S, 0.024F * S, ang, 0.55F,
                    0.3F, v.grad(0.25F + 0.45F * retract, i * 31), v.fadeA());
        }
        if (fx == WeaponVisualEffectId.WITHER_SHADOW_RIFT) {
            for (int c = 0; c < 3; c++) {
                float off = (c - 1) * 0.35F * S;
                v.shard(v.cx() - 0.85F * S + off, v.cy() + 0.95F * S, v.cz() - 0.55F * S, 1.85F * S, 0.026F * S, 0.72F,
                        -1.0F, 0.55F, v.aRgb(), v.aRgb(), Math.round(v.fadeA() * 0.9F), v.salt() + c * 17);
            }
        } else if (fx == WeaponVisualEffectId.ECLIPSE_VEIL) {
            float rad = (0.25F + 1.15F * crawl) * S;
            v.holoDisc(rad, DeepElement.SHADOW.secondary, DeepElement.SHADOW.primary, Math.round(v.fadeA() * 0.85F));
            v.cage(rad * 1.15F, v.age() * 0.03F, 0.95F, v.age() * 0.02F, v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.7F));
            v.ring(0.05F, rad * 1.18F, v.aRgb(), v.aRgb(), Math.round(v.fadeA() * 0.9F), 2);
        } else if (fx == WeaponVisualEffectId.SPECTRAL_REACH) {
            float reach = (0.9F + 1.9F * v.easeOut()) * S;
            v.tendril(v.cx(), v.cy() + 0.05F, v.cz(), v.cx() + v.dirX() * reach, v.cy() + 0.05F,
                    v.cz() + v.dirZ() * reach, 0.1F * S, 7, 0.03F * S, v.aRgb(), v.pRgb(), v.fadeA());
        }
    }

    /**
     * The five blood effects map to signatures 0 to 4. Anything else falls back to the legacy
     * blood path.
     */
    private static void impactBlood(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case GUILLOTINE_CLEAVE:
                mapped = 0;
                break;
            case DRIPPING_BLOOD_EDGE:
                mapped = 1;
                break;
            case CRIMSON_SIPHON:
                mapped = 2;
                break;
            case VITAL_TRANSFUSION:
                mapped = 3;
                break;
            case CARNAGE_BERSERK:
                mapped = 4;
                break;
            default:
                mapped = -1;
                break;
        }
        int bloodSignature = mapped;
        if (bloodSignature >= 0) {
            impactBloodSignature(v, bloodSignature);
            return;
        }
        impactBloodLegacy(v);
    }

    private static void impactBloodSignature(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // linked effects aim along the stored link instead of the impact direction
            boolean linked = v.inst().effect == WeaponVisualEffectId.CRIMSON_SIPHON
                    || v.inst().effect == WeaponVisualEffectId.VITAL_TRANSFUSION;
            float dirX = linked ? -v.inst().linkDirX : -v.dirX();
            float dirZ = linked ? -v.inst().linkDirZ : -v.dirZ();
            BloodSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), dirX, dirZ, signature,
                    v.fadeA(), (int) (v.inst().seed & 0x7fffffffL),
                    probeGroundOffset(v.inst().x, v.inst().y, v.inst().z), unscaleWorld(v.inst().linkLen),
                    unscaleWorld(v.inst().linkEndY), v.inst().linkBroken);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactBloodLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // The vein count is 3 plus the model's arms, held to 4..7.
        int veins = Mth.clamp(3 + v.m().arms(), 4, 7);
        v.sculpt(5, 0.8F + 0.3F * v.easeOut(), 0.9F);
        for (int i = 0; i < veins; i++) {
            float ang = (float) i * (float) (6.283185307179586 / veins) + v.hash(i * 29) * 0.5F;
            float len = (0.3F + 1.5F * v.easeOut()) * S;
            v.tendril(v.cx(), v.cy() - 0.44F, v.cz(), v.cx() + Mth.cos(ang) * len, v.cy() - 0.44F,
                    v.cz() + Mth.sin(ang) * len, 0.24F * S, 6, 0.024F * S, v.pRgb(), v.sRgb(),
                    Math.round(v.fadeA() * 0.9F));
            v.tendril(v.cx() + Mth.cos(ang) * len * 0.55F, v.cy() - 0.44F, v.cz() + Mth.sin(ang) * len * 0.55F,
                    v.cx() + Mth.cos(ang + 0.55F) * len, v.cy() - 0.44F, v.cz() + Mth.sin(ang + 0.55F) * len, 0.14F * S,
                    4, 0.016F * S, v.sRgb(), v.aRgb(), Math.round(v.fadeA() * 0.7F));
        }
        for (int d = 0; d < 7; d++) {
            float ang = d * 0.897F + v.hash(d * 13) * 0.6F;
            float rad = (0.2F + 1.05F * v.easeOut()) * S * (0.6F + 0.5F * v.hash(d * 7));
            // Drops fall quadratically, from 0.45 above the centre at t = 0 to 1.1 below it at t =
            // 1.
            v.drop(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.45F - 1.55F * t * t, v.cz() + Mth.sin(ang) * rad,
                    (0.03F - 0.008F * t) * S, (d & 1) == 0 ? v.pRgb() : v.sRgb(), v.aRgb(),
                    Math.round(v.fadeA() * (0.85F - 0.25F * t)), d);
        }
        if (fx == WeaponVisualEffectId.GUILLOTINE_CLEAVE) {
            // The blade falls from 2.3*S above the centre to 0.6*S below it, following easeIn.
            float y = v.cy() + 2.3F * S - 2.9F * S * v.easeIn();
            v.rot(v.cx(), y, v.cz(), 0.44F * S, 0.032F * S, 0.03F * S, 0.0F, 0.1F, 0.05F, v.aRgb(), v.fadeA());
            v.line(v.cx() - 0.44F * S, y, v.cz(), v.cx() + 0.44F * S, y, v.cz(), 0.022F * S, v.sRgb(), v.pRgb(),
                    v.fadeA());
        } else if (fx == WeaponVisualEffectId.CRIMSON_SIPHON) {
            for (int k = 0; k < 18; k++) {
                float u = k / 18.0F;
                float ang = u * 8.5F + v.age() * 0.3F;
                float rad = (1.25F - 1.05F * u) * S;
                v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.35F + u * 1.9F * S, v.cz() + Mth.sin(ang) * rad,
                        0.036F * S, 0.026F * S, 0.036F * S, ang, 0.7F, 0.4F, (k & 1) == 0 ? v.pRgb() : v.aRgb(),
                        v.fadeA());
            }
        } else if (fx == WeaponVisualEffectId.VITAL_TRANSFUSION) {
            for (int h = 0; h < 2; h++) {
                for (int k = 0; k < 11; k++) {
                    float u = k / 11.0F;
                    // The second helix is offset by half a turn so the two strands stay opposite
                    // each other.
                    float ang = u * 6.4F + v.age() * 0.22F + h * 3.1415927F;
                    float rad = (0.55F - 0.3F * u) * S;
                    v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.3F + u * 1.9F * S, v.cz() + Mth.sin(ang) * rad,
                            0.032F * S, 0.026F * S, 0.032F * S, ang, 0.8F, 0.5F, h == 0 ? v.pRgb() : v.aRgb(),
                            v.fadeA());
                }
            }
        } else if (fx == WeaponVisualEffectId.CARNAGE_BERSERK) {
            v.slash((1.15F + 0.55F * t) * v.m().scale(), 0.042F, 220.0F, v.aRgb(), v.pRgb(), v.aRgb(), v.fadeA());
        }
    }

    /**
     * The five void effects map to signatures 0 to 4. Anything else uses the legacy void path.
     */
    private static void impactVoid(ImpactView v) {
        int mapped;
        switch (v.inst().effect) {
            case VOID_WARP_SPHERE:
                mapped = 0;
                break;
            case DRAGON_CHAOS_PRISM:
                mapped = 1;
                break;
            case NULL_RIFT_FISSURE:
                mapped = 2;
                break;
            case HORIZON_GATE:
                mapped = 3;
                break;
            case CHAIN_COLLAPSE:
                mapped = 4;
                break;
            default:
                mapped = -1;
                break;
        }
        int voidSignature = mapped;
        if (voidSignature >= 0) {
            impactVoidSignature(v, voidSignature);
            return;
        }
        impactVoidLegacy(v);
    }

    private static void impactVoidSignature(ImpactView v, int signature) {
        // The ground offset is probed once and shared by the render and the portal queue so both
        // see the same floor. The queue call sits outside the try, so it is skipped if the render
        // throws.
        float ground = probeGroundOffset(v.inst().x, v.inst().y, v.inst().z);
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            VoidSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7fffffffL), ground);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
        VoidPortalFx.queueSignature(signature, v.inst().x, v.inst().y, v.inst().z, v.t(), v.dirX(), v.dirZ(), ground);
    }
}
