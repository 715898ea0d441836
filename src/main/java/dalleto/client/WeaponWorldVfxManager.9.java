package dalleto.client;

import dalleto.enchantments.WeaponVisualEffectId;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-only. The static shading and pulse fields are shared by every call, and code that changes
 * them restores the previous value in a finally block.
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class WeaponWorldVfxManager {
    // Time base for the position-keyed brightness pulse.
    private static float frameTimeSeconds;

    // Whether voxel cubes get the brightness pulse; signature renderers switch it off while drawing.
    private static boolean voxelPulseEnabled = true;
    // Shading parameters applied to emitted voxel cubes.
    private static float cubeVeil = 1.0f;
    private static float cubeGloss = 0.0f;
    private static float cubeTex = 0.10f;

    /**
     * Fire impact. The three signature effects hand off to FireSignatureVfx and return; the
     * remaining effects draw flame licks, a ring, sparks and element accents.
     */
    private static void impactFire(ImpactView v) {
        // Fire effects with a signature are drawn by FireSignatureVfx.
        int signature = switch (v.inst().effect) {
            case MOLTEN_FIRE_WAVE -> 0;
            case SOUL_FIRE_CRESCENT -> 1;
            case BRIMSTONE_METEOR -> 2;
            default -> -1;
        };
        if (signature >= 0) {
            // Masking the sign bit gives a non-negative salt from the low 31 bits of the seed.
            int fireSalt = (int)(v.inst().seed & 0x7fffffffL);
            // The wave and crescent signatures run against the impact direction.
            boolean forwardSignature = signature == 0 || signature == 1;
            // Wave and crescent signatures are drawn against the impact direction; the meteor
            // keeps it.
            float fdx = forwardSignature ? -v.dirX() : v.dirX();
            float fdz = forwardSignature ? -v.dirZ() : v.dirZ();
            // Only the wave signature shifts its origin, along the flipped direction, and it also
            // renders at sizeScale 1.
            float originShift = signature == 0
                    ? fireWaveOriginShift(v.inst()) : 0.0f;
            // The flag is saved and restored in finally so a throwing render cannot leave the
            // pulse off. A nested call also puts back the caller's value instead of forcing it on.
            boolean pulse = voxelPulseEnabled;
            voxelPulseEnabled = false;
            try {
                FireSignatureVfx.render(Minecraft.getInstance().level, v.inst().x + fdx * originShift,
                        v.inst().y, v.inst().z + fdz * originShift, v.vc(), v.mat(),
                        v.tmp(), v.cx() + fdx * originShift, v.cy(), v.cz() + fdz * originShift,
                        v.t(), fdx, fdz,
                        signature,
                        v.S(), signature == 0 ? 1.0f : v.inst().sizeScale,
                        v.fadeA(), fireSalt);
            } finally {
                voxelPulseEnabled = pulse;
            }
            return;
        }
        if (v.inst().effect == WeaponVisualEffectId.MOLTEN_FIRE_WAVE) {
            impactMoltenFireWave(v);
            return;
        }
        float t = v.t(); float S = v.S();
        WeaponVisualEffectId fx = v.inst().effect;
        // Flame licks rooted to the ground around the impact point.
        int licks = Mth.clamp(v.m().arms() + 2, 4, 8);
        float rise = 0.45f + 1.7f * v.easeOut();
        v.sculpt(4, 0.80f + 0.55f * v.easeOut(), 0.94f);
        for (int i = 0; i < licks; i++) {
            float ang = (float)i * (float)(6.283185307179586 / licks) + v.hash(i * 13) * 0.55f;
            float rr = (0.16f + 0.52f * v.hash(i * 7)) * S;
            float h = (0.55f + 0.95f * v.hash(i * 29)) * rise * S;
            float lx = v.cx() + Mth.cos(ang) * rr;
            float lz = v.cz() + Mth.sin(ang) * rr;
            float w = (0.052f + 0.014f * v.hash(i * 5)) * S;
            float d = (0.10f + 0.09f * v.hash(i * 11)) * S;
            v.lick(lx, v.cy() - 0.42f, lz, h, w, d, v.age() * 0.5f + i * 1.7f,
                    v.aRgb(), Math.round((float)v.fadeA() * (0.9f - 0.2f * t)));
        }
        v.ring(-0.46f, (0.32f + 1.4f * v.easeOut()) * S, v.pRgb(), v.sRgb(),
                Math.round((float)v.fadeA() * 0.72f), 1);
        // Sparks lobbed outward from the impact.
        for (int s = 0; s < 10; s++) {
            // 0.628 is about 2π/10, so the ten sparks go round the full circle.
            float ang = s * 0.628f + v.hash(s) * 0.6f;
            float rr = (0.55f + 1.05f * v.hash(s * 31)) * S;
            float hop = 1.3f + 0.9f * v.hash(s * 17);
            v.lob(Mth.cos(ang) * rr, hop, Mth.sin(ang) * rr,
                    0.022f + 0.016f * v.hash(s * 5),
                    (s & 1) == 0 ? v.aRgb() : (s % 3 == 0 ? v.pRgb() : v.sRgb()),
                    Math.round((float)v.fadeA() * (0.55f + 0.4f * v.hash(s * 3))));
        }
        // Element accents: Brimstone = falling rocks; Soul Fire = orbiting flames.
        if (fx == WeaponVisualEffectId.BRIMSTONE_METEOR) {
            for (int r = 0; r < 2; r++) {
                // Rocks fall from 3.6*S above the centre. Rock 0 lands at t ≈ 0.69 and rock 1 at t
                // ≈ 0.83.
                float dropT = Mth.clamp(t * 1.45f - r * 0.2f, 0.0f, 1.0f);
                float hh = v.cy() + (1.0f - dropT) * 3.6f * S;
                v.rocks(v.cx() + (r - 0.5f) * 0.55f * S, hh,
                        v.cz() + (r * 0.35f - 0.17f) * S, 0.055f * S, 5, v.sRgb(), v.pRgb(), v.aRgb(), v.fadeA());
            }
        } else if (fx == WeaponVisualEffectId.SOUL_FIRE_CRESCENT) {
            for (int c = 0; c < 3; c++) {
                // Orbiting flames sit 2.1 rad apart, close to a third of a turn. Their radii are
                // 0.55, 0.90 and 1.25 times S before growth.
                float ang = v.age() * 0.30f + c * 2.1f;
                float rr = (0.55f + 0.35f * c) * S * (0.6f + 0.5f * t);
                for (int q = 0; q < 3; q++) {
                    // u is 0, 0.5 and 1, so each flame is three stacked cubes that shrink and fade
                    // upward.
                    float u = q / 2.0f;
                    v.rot(v.cx() + Mth.cos(ang + u) * rr, v.cy() + 0.15f + u * 0.45f * S,
                            v.cz() + Mth.sin(ang + u) * rr,
                            0.04f * S * (1.0f - 0.3f * u), 0.055f * S, 0.03f * S,
                            ang, u * 0.8f, ang * 0.5f, (c == 0) ? v.aRgb() : v.aRgb(),
                            Math.round((float)v.fadeA() * (1.0f - 0.3f * u)));
                }
            }
        }
    }

    // Molten Fire Wave: a travelling sculpted wave over a crust of ground tiles, throwing
    // molten droplets that splat on the ground.
    private static void impactMoltenFireWave(ImpactView v) {
        float t = v.t(), S = v.S();
        // Smoothstep phases of the wave.
        float rise = Mth.clamp(t / 0.48f, 0f, 1f); rise = rise * rise * (3f - 2f * rise);
        float curl = Mth.clamp((t - 0.24f) / 0.44f, 0f, 1f); curl = curl * curl * (3f - 2f * curl);
        float crash = Mth.clamp((t - 0.68f) / 0.32f, 0f, 1f); crash = crash * crash * (3f - 2f * crash);
        // Envelope: the wave emerges from the ground and sinks back into it.
        float open = Mth.clamp(t / 0.18f, 0f, 1f); open = open * open * (3f - 2f * open);
        float sink = Mth.clamp((t - 0.76f) / 0.24f, 0f, 1f); sink = sink * sink * (3f - 2f * sink);
        // present rises over t 0 to 0.18 and falls over 0.76 to 1. descend is -1.90*S at both ends
        // and 0 between, so the sculpt and crust start and finish below ground.
        float present = open * (1f - sink);
        int a = Math.round(v.fadeA() * present);
        float descend = -(1f - open + sink) * 1.90f * S;
        float progress = (-0.30f + 1.45f * v.easeOut()) * S;
        float centerX = v.cx() + v.dirX() * progress, centerZ = v.cz() + v.dirZ() * progress;
        // The travel direction turned a quarter turn in the horizontal plane. Its dot product with
        // (dirX, dirZ) is zero, so col, lane and side offsets run across the travel direction.
        float lateralX = v.dirZ(), lateralZ = -v.dirX();
        float hwIn = (1.12f + 0.18f * rise) * S;
        emitVoxelSculpt(v.vc(), v.mat(), v.tmp(), 7,
                centerX, v.cy() + 0.20f * S + descend, centerZ,
                hwIn, v.yawRad(), t, v.deep(), v.pRgb(), v.high(), v.tip(), v.salt(),
                Math.round(a * 0.98f), 1100);
        // Ground crust: rows of tiles revealed one after another along the travel direction.
        float groundY = v.cy() - 0.48f * S + descend;
        for (int row = 0; row < 6; row++) {
            // Row r starts at t = r*0.055 and is fully grown 0.20 later; row 5 starts at 0.275 and
            // completes at 0.475.
            float reveal = Mth.clamp((t - row * 0.055f) / 0.20f, 0f, 1f);
            if (reveal <= 0f) continue;
            float along = (-0.42f + row * 0.30f + 0.20f * v.easeOut()) * S;
            for (int col = -3; col <= 3; col++) {
                float n = v.hash(row * 41 + col * 17 + 100);
                // Rows 0 and 1 always keep every tile; farther rows lose a tile when its hash
                // falls below 0.16.
                if (n < 0.16f && row > 1) continue;
                float lateral = col * 0.245f * S;
                float gx = v.cx() + v.dirX() * along + lateralX * lateral;
                float gz = v.cz() + v.dirZ() * along + lateralZ * lateral;
                float gs = (0.105f + 0.025f * n) * S * reveal;
                int rgb = shadeRgb(v.sRgb(), 0.62f + 0.16f * n);
                v.rot(gx, groundY, gz, gs, 0.030f * S, gs * 0.90f, v.yawRad(), 0.0f, 0.0f,
                        rgb, Math.round(a * (0.72f + 0.20f * reveal)));
                // Checkerboard: only tiles with an even row + col get the top slab.
                if (((row + col) & 1) == 0) {
                    v.box(gx, groundY + 0.04f * S, gz, gs * 0.48f, 0.018f * S, gs * 0.62f,
                            n > 0.72f ? v.aRgb() : v.pRgb(), Math.round(a * 0.88f * reveal));
                }
            }
        }
        // Molten droplets thrown off the wave crest: ballistic flight, then a brief splat.
        float contactGround = v.cy() - 0.48f * S;
        for (int shard = 0; shard < 35; shard++) {
            // 35 droplets form 5 bursts of 7 lanes. Lane runs -3..3 and burst runs 0..4, so ignite
            // spans about 0.24 to 0.445.
            int lane = shard % 7 - 3, burst = shard / 7;
            float n = v.hash(shard * 37 + 300);
            float ignite = 0.24f + burst * 0.045f + n * 0.025f;
            float life = t - ignite;
            if (life < 0f) continue;
            // Launch point follows the wave crest as it was at launch time.
            float frontRise = Mth.clamp(ignite / 0.48f, 0f, 1f);
            frontRise = frontRise * frontRise * (3f - 2f * frontRise);
            float frontCurl = Mth.clamp((ignite - 0.24f) / 0.44f, 0f, 1f);
            frontCurl = frontCurl * frontCurl * (3f - 2f * frontCurl);
            float frontDepth = -0.30f + 1.45f * (1f - (1f - ignite) * (1f - ignite));
            frontDepth = frontDepth + 0.52f + 0.54f * frontCurl;
            float side = (lane * 0.24f + (v.hash(shard * 17 + 8) - 0.5f) * 0.04f) * S;
            float sx = v.cx() + v.dirX() * frontDepth * S + lateralX * side;
            float sy = v.cy() + (0.48f + 0.72f * frontRise) * S;
            float sz = v.cz() + v.dirZ() * frontDepth * S + lateralZ * side;
            float force = 0.72f + 0.62f * n;
            float vf = (1.0f + 1.25f * v.hash(shard * 41 + 11)) * force * S;
            float vy = (1.75f + 0.85f * v.hash(shard * 43 + 19)) * force * S;
            float vs = (lane * 0.055f + (v.hash(shard * 47 + 23) - 0.5f) * 0.28f) * S;
            float vx = v.dirX() * vf + lateralX * vs;
            float vz = v.dirZ() * vf + lateralZ * vs;
            float gravity = 6.6f * S;
            // Flight time runs 1.9 times faster than t.
            float time = life * 1.9f;
            // Time at which the droplet reaches the ground level.
            float hitTime = (vy + Mth.sqrt(vy * vy + 2f * gravity * (sy - contactGround))) / gravity;
            if (time >= hitTime) {
                float since = time - hitTime;
                // After touchdown the splat lasts 0.16 of flight time, widening from 1x to 2.6x
                // and fading to zero alpha. After that the droplet is not drawn.
                if (since > 0.16f) continue;
                // Position is taken at hitTime so the splat stays where the droplet touched down.
                float px = sx + vx * hitTime;
                float pz = sz + vz * hitTime;
                float spread = 1.0f + since * 10.0f;
                float hs = (0.055f + 0.025f * n) * S * spread;
                int rgb = mixRgb(v.sRgb(), v.pRgb(), 0.45f + 0.3f * n);
                v.box(px, contactGround + 0.018f * S, pz, hs, 0.015f * S, hs * 0.75f, rgb,
                        Math.round(a * 0.55f * (1.0f - since / 0.16f)));
            } else {
                // breakup goes from 0 to 1 over the first 0.2 of life, shrinking the droplet and
                // cooling its colour toward sRgb.
                float breakup = Mth.clamp(life / 0.2f, 0f, 1f);
                float px = sx + vx * time;
                float py = sy + vy * time - 0.5f * gravity * time * time;
                float pz = sz + vz * time;
                float vyNow = vy - gravity * time;
                float speed = Mth.sqrt(vx * vx + vyNow * vyNow + vz * vz);
                float size = (0.04f + 0.022f * n + 0.03f * (1.0f - breakup)) * S;
                float heat = (1.0f - breakup) * (0.55f + 0.35f * n);
                int rgb = mixRgb(v.pRgb(), v.aRgb(), 0.15f + 0.65f * heat);
                if (breakup > 0.65f) {
                    rgb = mixRgb(rgb, v.sRgb(), (breakup - 0.65f) * 0.8f);
                }
                // This brightness pulse, between 0.88 and 1.0, is applied whatever
                // voxelPulseEnabled holds.
                float pulse = 0.94f + 0.06f * Mth.sin(frameTimeSeconds * 3.0f + px * 2.1f + py * 3.7f + pz * 2.9f);
                rgb = shadeRgb(rgb, pulse);
                int alpha = Math.round(a * (0.5f + 0.42f * n) * (1.0f - 0.25f * breakup));
                // Orient the droplet along its velocity.
                float yaw = (float)Math.atan2(vx, vz);
                // Pitch is the angle from straight up. The clamp keeps acos in range against
                // rounding, and the max avoids dividing by zero speed.
                float pitch = (float)Math.acos(Mth.clamp(vyNow / Math.max(0.001f, speed), -1.0f, 1.0f));
                // Height stretches with current vertical speed relative to launch speed; the max
                // guards a vy near zero.
                v.rot(px, py, pz, size, size * (1.05f + 0.25f * Math.abs(vyNow) / Math.max(0.01f, vy)),
                        size * 0.95f, yaw, pitch, 0.0f, rgb, alpha);
                // Trailing satellite blob behind the droplet.
                float invSpeed = 1.0f / Math.max(0.001f, speed);
                float separation = size * (0.55f + 1.45f * breakup);
                float satSize = size * (0.52f + 0.18f * n);
                int satRgb = mixRgb(rgb, v.sRgb(), 0.2f + 0.25f * breakup);
                // The satellite sits separation units behind the droplet along the reversed unit
                // velocity.
                v.cube(px - vx * invSpeed * separation, py - vyNow * invSpeed * separation,
                        pz - vz * invSpeed * separation, satSize, satRgb,
                        Math.round(alpha * (0.42f + 0.25f * (1.0f - breakup))));
                if (n > 0.58f && breakup > 0.3f) {
                    v.cube(px + lateralX * size * breakup * 1.4f, py + size * 0.35f,
                            pz + lateralZ * size * breakup * 1.4f, size * 0.38f, mixRgb(v.pRgb(), v.aRgb(), 0.3f),
                            Math.round(alpha * 0.32f));
                }
            }
        }
    }

    /**
     * Draws a water signature with the voxel pulse switched off, passing the reversed impact
     * direction and a non-negative salt from the seed.
     */
    private static void impactWaterSignature(ImpactView v, int signature) {
        boolean previous = voxelPulseEnabled;
        voxelPulseEnabled = false;
        try {
            WaterSignatureVfx.render(v.vc(), v.mat(), v.tmp(), v.cx(), v.cy(), v.cz(),
                    v.t(), -v.dirX(), -v.dirZ(), signature, v.fadeA(),
                    (int)(v.inst().seed & 0x7fffffffL));
        } finally {
            voxelPulseEnabled = previous;
        }
    }

    /**
     * Dispatches water effects. The three signature ids go to impactWaterSignature and ice-named
     * ones to impactIce; the rest get a tide wall, foam, a second wave, rings and drops.
     */
    private static void impactWater(ImpactView v) {
        WeaponVisualEffectId water = v.inst().effect;
        if (water == WeaponVisualEffectId.HYDRO_TIDAL_SURGE) { impactWaterSignature(v, 0); return; }
        if (water == WeaponVisualEffectId.ABYSSAL_MAELSTROM) { impactWaterSignature(v, 1); return; }
        if (water == WeaponVisualEffectId.PERMAFROST_RIME) { impactWaterSignature(v, 2); return; }
        // Ice-named effects routed through the water channel fall back to the ice impact.
        String waterName = water == null ? "" : water.name();
        if (waterName.contains("RIME") || waterName.contains("FROST") || waterName.contains("ICE")) {
            impactIce(v);
            return;
        }
        float t = v.t(), S = v.S();
        float surge = v.easeOut();
        boolean maelstrom = v.inst().effect == WeaponVisualEffectId.ABYSSAL_MAELSTROM;
        // A tide wall sweeping across the impact point.
        v.sculpt(maelstrom ? 6 : 0, (1.30f + 0.30f * surge) * (maelstrom ? 0.80f : 1.0f), 0.96f);
        float advance = (1.35f - 2.10f * surge) * S;
        float h = (0.85f + 0.95f * surge) * (maelstrom ? 0.55f : 1.0f) * S;
        v.wave(v.cx() - v.dirX() * advance, v.cy() - 0.44f, v.cz() - v.dirZ() * advance,
                (0.85f + 0.90f * surge) * S, h, 0.90f,
                v.sRgb(), 0xF4FDFF, v.fadeA());
        // Foam is drawn only before t 0.78. foamFade is already about 0.06 there and would reach
        // zero at t ≈ 0.83.
        if (!maelstrom && t < 0.78f) {
            // Foam cubes on the crest, drawn with flatter cube shading.
            float oldVeil = cubeVeil;
            float oldTex = cubeTex;
            float oldGloss = cubeGloss;
            cubeVeil = 0.94f;
            cubeTex = 0.015f;
            cubeGloss = 0.0f;
            try {
            int foamCount = 9;
            float foamFade = Mth.clamp(1.0f - t * 1.2f, 0.0f, 1.0f);
            for (int i = 0; i < foamCount; i++) {
                // fu spans -1 to 1 across the crest: i = 0 gives -1, i = 4 gives 0, and i = 8
                // gives 1.
                float fu = (float)i / (foamCount - 1) * 2.0f - 1.0f;
                float break_ = v.hash(61514 + i);
                float jitter = break_ - 0.5f;
                // Only i = 0, 4 and 8 pass the mask, and each is dropped a quarter of the time by
                // hash. At most three foam cubes appear: one at each end and one at the centre.
                if ((i & 3) != 0 || v.hash(2577 + i) < 0.25f) continue;
                float wx = v.cx() + fu * 0.82f * S - v.dirX() * advance;
                float wz = v.cz() + fu * 0.82f * S - v.dirZ() * advance;
                // Foam sits at 0.76*h at the crest centre and 0.58*h at its ends, with hash jitter
                // of ±0.05*S.
                float wy = v.cy() - 0.44f + h * (0.58f + 0.18f * (1.0f - Math.abs(fu))) + jitter * 0.10f * S;
                float s = (0.040f + 0.020f * v.hash(i * 19)) * S;
                emitVoxelCube(v.vc(), v.mat(), v.tmp(), wx, wy, wz, s, s * (0.72f + 0.28f * v.hash(i * 7)), s,
                        0xF4FDFF, Math.round((float)v.fadeA() * foamFade * 0.90f));
            }
            } finally {
                cubeVeil = oldVeil;
                cubeTex = oldTex;
                cubeGloss = oldGloss;
            }
        }
        // A second, lower wave running out along the impact direction.
        if (t > 0.32f) {
            // u runs from 0 to 1 over t 0.32 to 1; over that span the second wave narrows, lowers
            // and fades to a quarter.
            float u = (t - 0.32f) / 0.68f;
            v.wave(v.cx() + v.dirX() * u * 1.15f * S, v.cy() - 0.44f,
                    v.cz() + v.dirZ() * u * 1.15f * S,
                    1.15f * (1.0f - 0.35f * u) * S, 0.75f * (1.0f - 0.55f * u) * S, 0.55f,
                    v.sRgb(), 0xF4FDFF, Math.round((float)v.fadeA() * (1.0f - 0.75f * u)));
        }
        // Expanding ground rings.
        for (int w = 0; w < 2; w++) {
            // The second ring starts about 0.19 later in t and is dimmer.
            float wu = Mth.clamp(t * 1.15f - w * 0.22f, 0.0f, 1.0f);
            v.ring(-0.44f, (0.30f + 1.85f * wu) * S, (w == 0) ? v.pRgb() : v.aRgb(),
                    v.sRgb(), Math.round((float)v.fadeA() * (0.85f - 0.35f * w)), 0);
        }
        // Water drops arc out; the maelstrom adds a spiral vortex.
        for (int d = 0; d < 10; d++) {
            float ang = d * 0.628f + v.hash(d * 11) * 0.35f;
            float rr = (0.60f + 1.30f * v.hash(d * 23)) * S * (0.7f + 0.5f * surge);
            float hop = 0.95f + 1.10f * v.hash(d * 37);
            v.lob(Mth.cos(ang) * rr, hop, Mth.sin(ang) * rr,
                    0.020f + 0.016f * v.hash(d * 13),
                    (d & 1) == 0 ? v.pRgb() : v.aRgb(),
                    Math.round((float)v.fadeA() * (0.9f - 0.35f * t)));
        }
        if (maelstrom) {
            float spinU = 0.35f + 0.10f * v.m().spin();
            for (int p = 0; p < 20; p++) {
                float pu = p / 20.0f;
                float ang = pu * 9.0f + v.age() * spinU;
                float rr = (1.55f - 1.25f * pu) * S;
                v.rot(v.cx() + Mth.cos(ang) * rr, v.cy() + 0.85f - pu * 1.35f * S,
                        v.cz() + Mth.sin(ang) * rr,
                        0.042f * (1.0f - 0.4f * pu) * S, 0.030f * S, 0.042f * (1.0f - 0.4f * pu) * S,
                        ang, pu * 0.75f, pu * 0.55f, (p & 1) == 0 ? v.pRgb() : v.aRgb(),
                        Math.round((float)v.fadeA() * (0.45f + 0.55f * pu)));
            }
        }
    }

    /**
     * Ice impact: seven ground spikes with branches, a ring and, late in the impact, a burst of
     * frost shards.
     */
    private static void impactIce(ImpactView v) {
        float t = v.t(), S = v.S();
        float grow = v.easeOut();
        v.sculpt(2, 0.90f + 0.45f * grow, 0.94f);
        // Ice spikes bursting up from the ground in all directions, with a side branch on every other spike.
        for (int s = 0; s < 7; s++) {
            // 0.897 is about 2π/7, spreading the seven spikes round the circle.
            float ang = s * 0.897f + v.hash(s) * 0.20f;
            float len = (0.45f + 1.60f * grow) * S;
            float lean = 0.25f + 0.55f * v.hash(s * 17);
            v.shard(v.cx(), v.cy() - 0.34f, v.cz(), len, 0.042f * S,
                    Mth.cos(ang), lean, Mth.sin(ang), v.pRgb(), v.aRgb(), v.fadeA(), v.salt() + s);
            // Spikes 0, 2, 4 and 6 sprout a branch from 55% of their length, turned 1.05 rad.
            if ((s & 1) == 0) {
                float ang2 = ang + 1.05f;
                v.shard(v.cx() + Mth.cos(ang) * len * 0.55f, v.cy() - 0.20f,
                        v.cz() + Mth.sin(ang) * len * 0.55f, len * 0.45f, 0.028f * S,
                        Mth.cos(ang2), 0.55f, Mth.sin(ang2), v.aRgb(), v.aRgb(),
                        Math.round((float)v.fadeA() * 0.8f), v.salt() + s * 7);
            }
        }
        v.ring(-0.45f, (0.30f + 1.3f * grow) * S, v.pRgb(), v.aRgb(), Math.round((float)v.fadeA() * 0.8f), 0);
        // Frost shards burst outward and shatter.
        if (t > 0.55f) {
            // b runs from 0 to 1 over t 0.55 to 1. Shards move outward and shrink, reaching zero
            // alpha at t = 1.
            float b = (t - 0.55f) / 0.45f;
            for (int k = 0; k < 12; k++) {
                float ang = k * 0.524f + v.hash(k * 7) * 0.5f;
                float rr = (0.45f + 1.35f * b) * S;
                // Vertical scatter spans -0.48*b to +0.72*b, so more shards rise than fall.
                v.rot(v.cx() + Mth.cos(ang) * rr, v.cy() - 0.1f + (v.hash(k * 13) - 0.4f) * 1.2f * b,
                        v.cz() + Mth.sin(ang) * rr, (0.034f - 0.020f * b) * S,
                        (0.026f - 0.014f * b) * S, (0.030f - 0.016f * b) * S, ang,
                        b * 2.2f + k, b * 1.7f, (k & 1) == 0 ? v.aRgb() : v.aRgb(),
                        Math.round((float)v.fadeA() * (1.0f - b)));
            }
        }
    }
}
