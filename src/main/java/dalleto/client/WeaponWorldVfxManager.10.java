package dalleto.client;
import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {

    // 签名特效渲染期间临时置为 false，渲染结束后恢复原值
    private static boolean voxelPulseEnabled = true;

    private static void impactThunderSignature(ImpactView v, int signature) {
        // Saves the prior value instead of forcing true afterward, so a nested call restores the
        // outer caller's state; the finally block restores it even if the render throws.
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // A positive thunderLinkCount is passed as is; otherwise the count is -1 when
            // sizeScale is below 0.55 and 0 from 0.55 up.
            int links = v.inst().thunderLinkCount > 0 ? v.inst().thunderLinkCount : v.inst().sizeScale < 0.55F ? -1 : 0;
            // Thunder, wood and wind pass the direction negated, while earth, metal and poison
            // pass dirX and dirZ as given.
            ThunderSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), -v.dirX(), -v.dirZ(),
                    signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL),
                    v.inst().thunderLinks, links);
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactThunder(ImpactView v) {
        // Only these three effects get a signature index; every other effect returns -1 and falls
        // through to the procedural legacy drawing.
        int signature = switch (v.inst().effect) {
            case CHAIN_VOLT_ARC -> 0;
            case MJOLNIR_HAMMERFALL -> 1;
            case STORMCALL_JUDGMENT -> 2;
            default -> -1;
        };
        if (signature >= 0) {
            impactThunderSignature(v, signature);
            return;
        }
        impactThunderLegacy(v);
    }

    private static void impactThunderLegacy(ImpactView v) {
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // 闪电：闪烁脉冲 + 闪电叉 + 冲击波环 + 电弧碎片；arms 越多叉越多
        int flick = Math.round(v.fadeA() * (0.42F + 0.58F * Math.abs(Mth.sin(v.age() * 1.85F))));
        // arms 0 still gives 3 forks because of the lower bound; arms 3 or more is capped at 5.
        int forks = Mth.clamp(2 + v.m().arms(), 3, 5);
        v.sculpt(5, 0.92F + 0.10F * t, 0.86F);
        // 从天而降的闪电叉 —— 自上空折线劈向目标
        for (int f = 0; f < forks; f++) {
            float ang = (float) f * (float) (6.283185307179586 / forks) + v.hash(f * 3) * 0.7F;
            float spread = (0.35F + 0.75F * v.hash(f * 11)) * S;
            v.bolt(v.cx() + Mth.cos(ang) * spread, v.cy() + 3.4F * S, v.cz() + Mth.sin(ang) * spread,
                    v.cx(), v.cy(), v.cz(), 9, 0.28F, v.aRgb(), v.pRgb(), flick, 0.036F * S);
            // 落点辐射的短电弧
            float reach = (1.3F + 0.6F * v.hash(f * 5)) * S;
            v.line(v.cx(), v.cy() - 0.42F, v.cz(), v.cx() + Mth.cos(ang) * reach, v.cy() - 0.42F,
                    v.cz() + Mth.sin(ang) * reach, 0.03F * S, v.sRgb(), v.pRgb(), Math.round(flick * 0.8F));
        }
        // 两道冲击波扩散环
        for (int w = 0; w < 2; w++) {
            // The second ring starts 0.18 behind the first. It reaches full size at t≈0.74, while
            // the first gets there at t=0.625.
            float u = Mth.clamp(t * 1.6F - w * 0.18F, 0.0F, 1.0F);
            // The first ring uses 0.7 of flick and the second uses 0.4.
            v.ring(-0.42F, (0.35F + 2.1F * u) * S, v.aRgb(), v.pRgb(), Math.round(flick * (0.7F - 0.3F * w)), w == 0 ? 0 : 1);
        }
        // 电弧碎片 —— 从中心向多方向爆散
        for (int e = 0; e < 9; e++) {
            // 0.698 is roughly 2π/9, so the 9 shards spread around a full turn before the hash
            // jitter is added.
            float ang = e * 0.698F + v.hash(e * 9) * 0.4F;
            float sp = (1.2F + 1.6F * v.hash(e * 15)) * S * v.easeOut();
            float yy = v.cy() + (v.hash(e * 21) - 0.5F) * 1.3F;
            v.shard(v.cx(), v.cy() + (v.hash(e * 21) - 0.5F) * 1.3F, v.cz(), 0.55F * S, 0.024F * S,
                    Mth.cos(ang) * (0.6F + sp * 0.4F), yy * 0.05F, Mth.sin(ang) * (0.6F + sp * 0.4F),
                    v.aRgb(), v.aRgb(), flick, v.salt() + e * 11);
        }
        if (fx == WeaponVisualEffectId.STORMCALL_JUDGMENT) {
            v.slash((0.95F + 0.25F * t) * v.m().scale(), 0.03F, 130.0F, v.pRgb(), v.sRgb(), v.aRgb(), Math.round(v.fadeA() * 0.7F));
            for (int r = 0; r < 3; r++) {
                float lift = 0.3F + r * 0.42F + t * 0.55F;
                v.ring(v.cy() + lift, (0.8F - 0.16F * r + 0.26F * t) * S, v.aRgb(), v.pRgb(),
                        Math.round(v.fadeA() * (0.52F - 0.12F * r)), 1);
            }
        } else if (fx == WeaponVisualEffectId.CHAIN_VOLT_ARC) {
            // 连锁电弧：从中心向外的三道旋转电弧
            for (int c = 0; c < 3; c++) {
                float ang = c * 2.094F + v.age() * 0.1F;
                float rad = (0.85F + 0.55F * v.hash(c * 23)) * S;
                v.bolt(v.cx(), v.cy() + 0.35F, v.cz(), v.cx() + Mth.cos(ang) * rad, v.cy() + 0.1F,
                        v.cz() + Mth.sin(ang) * rad, 6, 0.22F, v.aRgb(), v.aRgb(), Math.round(flick * 0.9F), 0.03F * S);
            }
        } else if (fx == WeaponVisualEffectId.MJOLNIR_HAMMERFALL) {
            // 雷神锤：两条交叉斜线 + 中心笼网
            float span = (0.75F + 0.55F * t) * S;
            v.line(v.cx() - span, v.cy() - span, v.cz(), v.cx() + span, v.cy() + span, v.cz(), 0.042F * S, v.aRgb(), v.pRgb(), flick);
            v.line(v.cx() - span, v.cy() + span, v.cz(), v.cx() + span, v.cy() - span, v.cz(), 0.042F * S, v.aRgb(), v.sRgb(), flick);
            v.cage(span * 0.95F, v.age() * 0.07F, 0.5F, v.age() * 0.05F, v.pRgb(), v.aRgb(), Math.round(flick * 0.75F));
        }
    }

    // ============================== 土 ==============================

    private static void impactEarth(ImpactView v) {
        int signature = switch (v.inst().effect) {
            case SEISMIC_TECTONIC -> 0;
            case TITAN_GRASP -> 1;
            case WARLORD_RALLY_SIGIL -> 2;
            default -> -1;
        };
        if (signature >= 0) {
            boolean previousPulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                // Earth also receives the level, the instance's world x/y/z and sizeScale, on top
                // of the view-space centre that the other signature renderers get.
                EarthSignatureVfx.render(Minecraft.getInstance().level, v.inst().x, v.inst().y, v.inst().z, v.vc(),
                        v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                        signature, v.inst().sizeScale, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
            } finally {
                voxelPulseEnabled = previousPulse;
            }
            return;
        }
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // 大地：升起的岩板 + 放射裂缝
        float lift = Mth.sin(Mth.clamp(t * 1.15F, 0.0F, 1.0F) * (float) Math.PI);
        // arms 0 gives 5 plates, since 4 is raised to the minimum; arms 5 or more is capped at 9.
        int plates = Mth.clamp(4 + v.m().arms(), 5, 9);
        v.sculpt(3, 1.05F + 0.30F * lift, 0.94F);
        // 升起的岩板
        for (int p = 0; p < plates; p++) {
            float ang = (float) p * (float) (6.283185307179586 / plates) + v.hash(p * 17) * 0.3F;
            float rad = (0.55F + 0.85F * v.hash(p * 23)) * S;
            float w = (0.11F + 0.08F * v.hash(p * 31)) * S;
            float h = (0.045F + 0.035F * v.hash(p * 37)) * S;
            // When lift is 0 the plates rest at cy-0.4, so they sink back down as lift returns to
            // 0.
            float hy = (v.cy() - 0.4F) + lift * (0.55F + 0.8F * v.hash(p * 43)) * S;
            v.rot(v.cx() + Mth.cos(ang) * rad, hy, v.cz() + Mth.sin(ang) * rad, w, h, w * 0.8F,
                    ang, (v.hash(p * 53) - 0.5F) * 1.1F * lift - 0.35F * (1 - lift),
                    (v.hash(p * 61) - 0.5F) * 0.9F * lift,
                    v.grad(0.20F + 0.55F * lift, p * 11), v.fadeA());
            // 岩板旁的强调色小方块
            v.rot(v.cx() + Mth.cos(ang + 0.5F) * rad * 1.1F, hy + 0.10F, v.cz() + Mth.sin(ang + 0.5F) * rad * 1.1F,
                    0.030F * S, 0.024F * S, 0.034F * S, ang * 2F, ang, 0.6F, v.aRgb(), Math.round(v.fadeA() * 0.85F));
        }
        // 放射裂缝 —— 从中心向外 8 个方向的裂缝线
        for (int c = 0; c < 8; c++) {
            // 0.785 is roughly π/4, giving 8 evenly spaced cracks before the jitter is added.
            float ang = c * 0.785F + v.hash(c * 11) * 0.35F;
            float len = (0.45F + 1.55F * v.easeOut()) * S;
            v.line(v.cx(), v.cy() - 0.46F, v.cz(), v.cx() + Mth.cos(ang) * len, v.cy() - 0.46F,
                    v.cz() + Mth.sin(ang) * len, 0.028F * S, v.sRgb(), v.pRgb(), Math.round(v.fadeA() * 0.85F));
        }
        if (fx == WeaponVisualEffectId.SANDSTORM_DUNE) {
            // 沙尘：螺旋上升的颗粒
            for (int g = 0; g < 18; g++) {
                // u runs from 0 to 17/18 and never reaches 1, so no grain sits at the full top
                // height.
                float u = g / 18F;
                float ang = u * 7.5F + v.age() * 0.55F;
                float rad = (0.55F + 1.2F * u) * S;
                v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.4F + u * 1.55F * S, v.cz() + Mth.sin(ang) * rad,
                        0.026F * S + 0.014F * v.hash(g * 7), 0.014F * S, 0.026F * S + 0.010F * v.hash(g * 13),
                        ang, u * 1.6F, ang * 0.8F, (g & 1) == 0 ? v.pRgb() : v.aRgb(),
                        Math.round(v.fadeA() * (0.55F + 0.45F * v.hash(g * 3))));
            }
        } else if (fx == WeaponVisualEffectId.WARLORD_RALLY_SIGIL) {
            // 战旗符印 —— 立体符文圆阵 + 四根竖线
            emitPixelRunicCircle3D(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy() - 0.44F, v.cz(),
                    (0.60F + 1.15F * v.easeOut()) * S, t * 0.8F,
                    v.pRgb(), v.sRgb(), v.aRgb(), v.fadeA(), true);
            for (int b = 0; b < 4; b++) {
                float ang = b * 1.5708F;
                float rad = 1.05F * S;
                v.line(v.cx() + Mth.cos(ang) * rad, v.cy() - 0.4F, v.cz() + Mth.sin(ang) * rad,
                        v.cx() + Mth.cos(ang) * rad, v.cy() + 1.05F * S, v.cz() + Mth.sin(ang) * rad,
                        0.034F * S, v.aRgb(), v.pRgb(), v.fadeA());
            }
        }
    }

    // ============================== 金 ==============================

    private static void impactMetal(ImpactView v) {
        int signature = switch (v.inst().effect) {
            case RAZOR_GLEAM -> 0;
            case SUPREME_PRISM_EDGE -> 1;
            case ANNIHILATING_ARC -> 2;
            default -> -1;
        };
        if (signature >= 0) {
            boolean previousPulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                MetalSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(),
                        signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
            } finally {
                voxelPulseEnabled = previousPulse;
            }
            return;
        }
        float t = v.t();
        float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        boolean prism = fx == WeaponVisualEffectId.SUPREME_PRISM_EDGE;
        int blades = prism ? 4 : 7;
        // 金：先收后放的刀影 + 斩击弧 + 金属碎屑
        float snap = t < 0.55F ? 1.0F - v.easeIn() * 0.85F : 0.15F + (t - 0.55F) * 0.35F;
        v.sculpt(prism ? 6 : 5, 0.88F + 0.28F * snap, 0.92F);
        // 刀影 —— 每片斜向旋转
        for (int b = 0; b < blades; b++) {
            float ang = (float) b * (float) (6.283185307179586 / blades) + v.m().spin() * 0.25F;
            float rad = (0.55F + 0.80F * snap) * S;
            int col = v.grad(0.30F + 0.45F * v.hash(b * 13), b * 19);
            v.rot(v.cx() + Mth.cos(ang) * rad, v.cy() + 0.05F, v.cz() + Mth.sin(ang) * rad,
                    (prism ? 0.050F : 0.022F) * S, (0.34F + 0.20F * v.hash(b * 13)) * S, 0.012F * S,
                    ang + 1.5708F, 0.85F, (v.hash(b * 7) - 0.5F) * 0.5F, col, v.fadeA());
            // 刀影内侧的高光小片
            v.rot(v.cx() + Mth.cos(ang) * rad * 0.8F, v.cy() + 0.12F, v.cz() + Mth.sin(ang) * rad * 0.8F,
                    0.012F * S, (0.16F + 0.10F * v.hash(b * 19)) * S, 0.010F * S, ang, -0.70F, 0.30F,
                    v.aRgb(), Math.round(v.fadeA() * 0.85F));
        }
        // 斩击弧
        v.slash((0.95F + 0.45F * t) * v.m().scale(), 0.030F, 150.0F, v.pRgb(), v.sRgb(), v.aRgb(), v.fadeA());
        // 金属碎屑
        for (int e = 0; e < 8; e++) {
            float ang = e * 0.785F + v.hash(e * 29) * 0.8F;
            float sp = (0.35F + 0.85F * v.hash(e * 7)) * S;
            v.shard(v.cx(), v.cy() + 0.05F, v.cz(), sp, 0.014F * S,
                    Mth.cos(ang), (v.hash(e * 3) - 0.5F) * 0.8F, Mth.sin(ang), v.aRgb(), v.aRgb(),
                    Math.round(v.fadeA() * 0.95F), v.salt() + e * 5);
        }
        if (prism) {
            // 棱镜锋：旋转笼网 + 十字
            v.cage((0.95F + 0.35F * t) * S, v.age() * 0.055F, 0.62F + t * 0.4F, v.age() * 0.030F,
                    v.pRgb(), v.aRgb(), Math.round(v.fadeA() * 0.85F));
            v.cross(4, v.aRgb(), v.pRgb(), v.fadeA());
        } else if (fx == WeaponVisualEffectId.FOCUSED_BULLSEYE) {
            // 聚焦靶心：先收缩再扩张的光盘
            float rad = t < 0.5F ? 1.05F - 1.45F * t : 0.38F + (t - 0.5F) * 1.6F;
            v.holoDisc(rad * S, v.sRgb(), v.pRgb(), v.fadeA());
        } else if (fx == WeaponVisualEffectId.ANNIHILATING_ARC) {
            // 湮灭之弧：更大更宽的斩击弧
            v.slash((1.35F + 0.70F * t) * v.m().scale(), 0.046F, 210.0F, v.aRgb(), v.aRgb(), v.pRgb(), v.fadeA());
        }
    }

    // ============================== 木 ==============================
    // impact 调用 GaiaWorldTreeVfx。
    // variant 映射：THORN_MAW_ROOT(荆棘之口) → 1；WILDWOOD_AWAKENING(万木复苏) → 3；其余 → 2
    private static void impactWood(ImpactView v) {
        WeaponVisualEffectId fx = v.inst().effect;
        int variant = fx == WeaponVisualEffectId.THORN_MAW_ROOT ? 1
                : fx == WeaponVisualEffectId.WILDWOOD_AWAKENING ? 3 : 2;
        float dirX = -v.dirX();
        float dirZ = -v.dirZ();
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // Wood uses the view's salt rather than the seed-derived salt the other elements pass.
            GaiaWorldTreeVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                    dirX, dirZ, variant, v.fadeA(), v.salt());
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    // ============================== 風 ==============================
    private static void impactWindElement(ImpactView v) {
        // Any effect without an entry here is drawn as wind signature 0.
        int signature = switch (v.inst().effect) {
            case TEMPEST_EYE -> 2;
            case SANDSTORM_DUNE -> 1;
            default -> 0;
        };
        impactWind(v, signature);
    }

    private static void impactWind(ImpactView v, int signature) {
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            WindSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                    -v.dirX(), -v.dirZ(), signature, v.fadeA(), (int) (v.inst().seed & 0x7FFFFFFFL));
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }

    private static void impactPoison(ImpactView v) {
        WeaponVisualEffectId fx = v.inst().effect;
        // Masking to 31 bits keeps the int cast non-negative, e.g. seed -1 gives 2147483647.
        // Because it depends only on the seed, the salt stays the same every frame.
        int stableSalt = (int) (v.inst().seed & 0x7FFFFFFFL);
        int variant = fx == WeaponVisualEffectId.VENOM_BRIAR_FANG ? 0
                : fx == WeaponVisualEffectId.MIASMA_SHROUD ? 1 : 2;
        boolean previousPulse = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            // kind 5：防御脉冲；kind 6：传染
            if (v.inst().kind == 5) {
                // The alpha is a fixed 245 in all three poison paths instead of fadeA. The variant
                // value only reaches the general render call below.
                PoisonSignatureVfx.renderDefensePulse(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(),
                        v.dirX(), v.dirZ(), 245, stableSalt);
            } else if (v.inst().kind == 6) {
                PoisonSignatureVfx.renderContagion(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(), v.t(), 245, stableSalt);
            } else {
                // dragX and dragZ are narrowed from double to float for the renderer.
                PoisonSignatureVfx.render(Minecraft.getInstance().level, v.inst().x, v.inst().y, v.inst().z, v.vc(), v.mat(), v.tmp(),
                        v.cx(), v.cy(), v.cz(), v.t(), v.dirX(), v.dirZ(), variant, v.inst().intensity,
                        (float) v.inst().dragX, (float) v.inst().dragZ, v.inst().sizeScale, 245, stableSalt);
            }
        } finally {
            voxelPulseEnabled = previousPulse;
        }
    }
}
