/*
 * Runs the client side of the air-walk floor, shift-dive and mid-air cloud and wall jumps, driven
 * by the two client tick events. The pre-tick handler works out the anchored floor layer, reports
 * it to the server only when it changes, and lays a trail of barrier blocks under the player on
 * that layer. The post-tick handler expires those barriers, then reads the jump key to apply air
 * jumps locally and send a matching message to the server. The two handlers share static state:
 * the anchor Y, the barrier trail map, and cloudAscentPending, which the jumps set and the
 * pre-tick consumes at the apex. Only positions recorded in the trail map are ever turned back
 * into air, so barriers this code did not place are left alone.
 */
package dalleto.client;

import dalleto.enchantments.DeepElement;
import dalleto.enchantments.EnchantmentComboRegistry;
import dalleto.enchantments.UniversalEnchantmentHandler;
import dalleto.network.DeepPayloads;
import dalleto.util.DeepEnchant;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side Cloud Walker air jumps and air-walk floor.
 *
 * <p>Detects the jump key being pressed again while airborne with Cloud Walker
 * armor, applies the jump locally and sends a
 * {@link dalleto.network.DeepPayloads.CloudJumpMessage} to the server.</p>
 *
 * <h2>Cloud Carpet</h2>
 * <p>Places client-only {@link net.minecraft.world.level.block.Blocks#BARRIER}
 * blocks in air beneath the player's feet on the anchored floor level. Barriers
 * off that level are removed at once; the rest are removed after 2 ticks once
 * the player has moved away from them.</p>
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
public final class CloudWalkerClientInput {

    /**
     * Set true once the jump key is seen released while airborne. It is cleared on landing and
     * after each jump, so holding the key never chains jumps.
     */
    private static boolean hasReleasedJumpKey = false;
    /**
     * Refilled to the 2, 3 or 4 allowed air jumps whenever the player stands on ground or a
     * climbable block, and decremented once per cloud jump.
     */
    private static int     jumpsRemaining     = 0;
    /**
     * Set to 8 by a wall jump and decremented once per post tick, so another wall jump needs 8
     * ticks.
     */
    private static int     wallJumpCooldown   = 0;

    private CloudWalkerClientInput() {}

    /** Client-placed barrier positions mapped to the game time they were last refreshed. */
    private static final Map<BlockPos, Long> CLIENT_BARRIER_TRAIL = new HashMap<>();
    /**
     * The level the trail map's positions belong to. When it changes, the map is emptied without
     * touching any blocks.
     */
    private static ClientLevel trackedLevel = null;
    /**
     * Y of the block layer that barriers are placed on; Integer.MIN_VALUE means there is no
     * anchor. Cleanup also removes every barrier off this layer.
     */
    private static int clientAnchorFloorY = Integer.MIN_VALUE;
    /**
     * The last anchor value handed to syncAnchorToServer, used to skip repeat sends.
     */
    private static int lastSentAnchorFloorY = Integer.MIN_VALUE;
    /** Set while rising; the floor anchor is raised once the ascent stops. */
    private static boolean cloudAscentPending = false;
    /**
     * Counts consecutive shift-dive ticks and drives the acceleration ramp. A nonzero value on the
     * next air-walk tick triggers the landing damp.
     */
    private static int clientShiftDiveTicks = 0;
    /**
     * NaN means no earlier sample, so the next frame velocity falls back to delta-movement.
     */
    private static double prevClientX = Double.NaN;
    private static double prevClientZ = Double.NaN;

    // ── Tick handler ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            ClientLevel level = mc.level;
            // Without a live, non-spectating player, barriers and anchor state are dropped
            // locally. No message is sent because notifyServer is false, but lastSentAnchorFloorY
            // is still reset.
            if (player == null || level == null || !player.isAlive() || player.isSpectator()) {
                resetClientAirWalk(level, false);
                return;
            }
            if (trackedLevel != level) {
                CLIENT_BARRIER_TRAIL.clear();
                trackedLevel = level;
                clientAnchorFloorY = Integer.MIN_VALUE;
                lastSentAnchorFloorY = Integer.MIN_VALUE;
                cloudAscentPending = false;
                clientShiftDiveTicks = 0;
                prevClientX = Double.NaN;
                prevClientZ = Double.NaN;
            }
            DeepEnchant.rememberClientAccess(level.registryAccess());

            int footPl = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:air_walk");
            int cloudStride = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:cloud_stride");
            int oxyHov = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:air_hover");
            // Cloud stride alone only counts at Y 160 or higher; for example, at Y 159.5 with only
            // cloud stride there is no air walk.
            boolean hasAirWalk = footPl > 0 || (cloudStride > 0 && player.getY() >= 160.0D);
            // Check the raw input as well as the player's sneaking state.
            boolean sneaking = (player.input != null && player.input.shiftKeyDown) || player.isShiftKeyDown();

            if (!hasAirWalk || sneaking) {
                // Sneaking with either enchantment removes every barrier so the player drops
                // through the floor.
                if (sneaking && (footPl > 0 || cloudStride > 0)) {
                    clearAllClientBarriers(level);
                }
                // Once both values are MIN_VALUE this block is skipped, so the server hears about
                // the lost anchor only once.
                if (clientAnchorFloorY != Integer.MIN_VALUE || lastSentAnchorFloorY != Integer.MIN_VALUE) {
                    clientAnchorFloorY = Integer.MIN_VALUE;
                    cloudAscentPending = false;
                    syncAnchorToServer(Integer.MIN_VALUE);
                }
                // Shift-dive with Air Walk: ramp downward speed toward a terminal value each tick
                // until solid ground is below.
                if (sneaking && footPl > 0 && oxyHov <= 0
                        && !player.isInWater() && !player.isInLava() && !player.onClimbable()
                        && !player.isFallFlying() && !player.isPassenger()
                        && !player.getAbilities().flying) {
                    // The dive ramps only while nothing solid is under the feet. Touching ground
                    // resets the tick count.
                    if (!hasSolidGroundBelow(level, player)) {
                        player.setOnGround(false);
                        clientShiftDiveTicks++;
                        Vec3 dmDive = player.getDeltaMovement();
                        // Tick 1: accel = 0.0245 and maxDive = -0.418. With vy = -0.08, targetVy =
                        // max(-0.418, -0.15 - 0.0245) = -0.1745. Accel reaches its 0.14 cap at
                        // tick 27 and maxDive reaches -1.85 at tick 39.
                        double accel  = Math.min(0.14D, 0.02D + clientShiftDiveTicks * 0.0045D);
                        double maxDive = -Math.min(1.85D, 0.38D + clientShiftDiveTicks * 0.038D);
                        // Always overwrite the vertical motion.
                        double targetVy = Math.max(maxDive, Math.min(dmDive.y, -0.15D) - accel);
                        player.setDeltaMovement(dmDive.x, targetVy, dmDive.z);
                        // Resetting fall distance on every dive tick keeps the dive from building
                        // up a fall.
                        player.fallDistance = 0f;
                    } else {
                        clientShiftDiveTicks = 0;
                    }
                } else {
                    clientShiftDiveTicks = 0;
                }
                // Every early return still records the position, so the next frame velocity covers
                // only one tick of movement.
                prevClientX = player.getX();
                prevClientZ = player.getZ();
                return;
            }
            // In fluids, on climbables, gliding, riding or flying, the anchor is dropped and the
            // server told. The next post-tick cleanup then removes all barriers, because none
            // match a MIN_VALUE anchor.
            if (player.isInWater() || player.isInLava() || player.onClimbable() || player.isFallFlying()
                    || player.isPassenger() || player.getAbilities().flying) {
                clientAnchorFloorY = Integer.MIN_VALUE;
                cloudAscentPending = false;
                clientShiftDiveTicks = 0;
                syncAnchorToServer(Integer.MIN_VALUE);
                prevClientX = player.getX();
                prevClientZ = player.getZ();
                return;
            }

            Vec3 dm = player.getDeltaMovement();
            // On the first air-walk tick after a dive, any fall faster than -0.10 is cut to -0.05
            // so the dive ends softly.
            if (clientShiftDiveTicks > 0) {
                if (dm.y < -0.10D) {
                    dm = new Vec3(dm.x, -0.05D, dm.z);
                    player.setDeltaMovement(dm);
                }
                player.fallDistance = 0f;
                clientShiftDiveTicks = 0;
            }

            // The epsilon stops a foot height a hair below a whole block from dropping a layer: Y
            // 64.99995 gives 64, not 63.
            int exactUnderFeetY = Mth.floor(player.getY() - 1.0D + 0.0001D);
            boolean jumpingInput = player.input != null && player.input.jumping;
            // Ascent counts as a held jump with vy above 0.05, or any vy above 0.22.
            if ((jumpingInput && dm.y > 0.05D) || dm.y > 0.22D) {
                cloudAscentPending = true;
            }
            if (clientAnchorFloorY == Integer.MIN_VALUE) {
                clientAnchorFloorY = exactUnderFeetY;
                player.fallDistance = 0f;
            } else {
                // Standing on a real block above the anchor lifts the anchor. The player's own
                // tracked barriers are excluded so the floor cannot raise itself.
                if (player.onGround() && exactUnderFeetY > clientAnchorFloorY) {
                    BlockPos belowPos = BlockPos.containing(player.getX(), exactUnderFeetY, player.getZ());
                    BlockState belowState = level.getBlockState(belowPos);
                    if (!belowState.isAir()
                            && (!belowState.is(Blocks.BARRIER) || !CLIENT_BARRIER_TRAIL.containsKey(belowPos))) {
                        clientAnchorFloorY = exactUnderFeetY;
                    }
                }
                // At the apex of an ascent (vy at most 0.02), the anchor steps up to the current
                // layer if that is higher. Jumps therefore climb to a new floor, and this step
                // never lowers it.
                if (cloudAscentPending && dm.y <= 0.02D) {
                    if (exactUnderFeetY > clientAnchorFloorY) {
                        clientAnchorFloorY = exactUnderFeetY;
                    }
                    cloudAscentPending = false;
                }
                // Dropping below the barrier top re-anchors lower. For example, with anchor 70, Y
                // 70.5 is below 70.96, so the anchor becomes floor(69.5001) = 69.
                if (player.getY() < clientAnchorFloorY + 0.96D) {
                    clientAnchorFloorY = exactUnderFeetY;
                }
            }
            // With only cloud stride, the floor is kept at layer 159 or higher, so its top sits at
            // 160, where that enchantment starts to apply.
            if (footPl <= 0 && cloudStride > 0 && clientAnchorFloorY < 159) {
                clientAnchorFloorY = 159;
                if (player.getY() < 160.0D) {
                    prevClientX = player.getX();
                    prevClientZ = player.getZ();
                    return;
                }
            }
            // Barriers on any other layer go before new ones are laid, so only one layer is ever
            // tracked after this call.
            purgeClientBarriersExceptFloor(level, clientAnchorFloorY);
            syncAnchorToServer(clientAnchorFloorY);
            double frameVx = Double.isNaN(prevClientX) ? dm.x : player.getX() - prevClientX;
            double frameVz = Double.isNaN(prevClientZ) ? dm.z : player.getZ() - prevClientZ;
            // Use whichever of delta-movement and last frame's position change is larger.
            double useVx = Math.abs(dm.x) >= Math.abs(frameVx) ? dm.x : frameVx;
            double useVz = Math.abs(dm.z) >= Math.abs(frameVz) ? dm.z : frameVz;
            placeClientBarrierRunway(level, player, clientAnchorFloorY, useVx, useVz);
            // Fall distance is cleared only within 6 blocks above the floor; higher up, a fall
            // still counts.
            if (player.getY() <= clientAnchorFloorY + 6.0D) {
                player.fallDistance = 0f;
            }
            prevClientX = player.getX();
            prevClientZ = player.getZ();
        } catch (Throwable t) {
            // Errors in this client tick are ignored.
        }
    }

    /**
     * Runs after each client tick: it expires barriers, then turns a fresh jump press into a wall
     * jump or a cloud jump.
     */
    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            ClientLevel level = mc.level;
            if (player == null || level == null) {
                hasReleasedJumpKey = false;
                jumpsRemaining = 0;
                wallJumpCooldown = 0;
                return;
            }
            DeepEnchant.rememberClientAccess(level.registryAccess());

            // The cooldown counts down every tick, on the ground or not.
            if (wallJumpCooldown > 0) {
                wallJumpCooldown--;
            }

            // Cleanup comes before the input and ground checks, so barriers expire on every tick
            // that has a player and level.
            cleanupClientBarriers(level, player);

            if (player.input == null) return;

            int cwLvl = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:cloud_walker");
            boolean hasQuintCombo = EnchantmentComboRegistry.hasCombo(player, 209);
            boolean hasQuadCombo = hasQuintCombo || EnchantmentComboRegistry.hasCombo(player, 62);
            // Combo 209 allows 4 air jumps, combo 62 allows 3, and otherwise 2; 209 also counts as
            // the quad combo.
            int maxAirJumps = hasQuintCombo ? 4 : (hasQuadCombo ? 3 : 2);

            // Landing refills jumps and clears the release flag, so the key still held from the
            // ground jump cannot fire an air jump.
            if ((player.onGround() || player.onClimbable()) && !player.isInWater() && !player.isInLava()) {
                hasReleasedJumpKey = false;
                jumpsRemaining = maxAirJumps;
                return;
            }

            if (!player.input.jumping) {
                hasReleasedJumpKey = true;
                return;
            }

            if (player.getAbilities().flying || player.isFallFlying() || player.isPassenger()) return;
            if (player.isInWater() || player.isInLava()) return;
            // Only a fresh press (key released since the last jump) triggers a jump.
            boolean freshPress = hasReleasedJumpKey;
            if (!freshPress) return;

            // ── Wall-jump combo ─────────────────────────────
            // Jump in the facing direction when touching a wall with combo 40.
            if (wallJumpCooldown == 0
                    && EnchantmentComboRegistry.hasCombo(player, 40)
                    && UniversalEnchantmentHandler.isTouchingHorizontalWall(player)) {
                wallJumpCooldown = 8;
                hasReleasedJumpKey = false;

                // The yaw is turned into a facing vector (-sin, cos): yaw 0 gives a push of (0,
                // 0.62, 0.56) along +Z.
                float dir = player.getYRot() * Mth.DEG_TO_RAD;
                player.setDeltaMovement(-Mth.sin(dir) * 0.56, 0.62, Mth.cos(dir) * 0.56);
                player.hasImpulse = true;
                player.fallDistance = 0f;
                // The pre-tick raises the air-walk floor at the apex of this jump.
                cloudAscentPending = true;

                // Sent with index -1, unlike cloud jumps, whose index starts at 1.
                PacketDistributor.sendToServer(new DeepPayloads.CloudJumpMessage(
                    -1, false, false, player.getYRot()));
                return;
            }

            if (cwLvl > 0 && jumpsRemaining > 0) {
                // The index is 1-based. With 3 allowed jumps, 3 remaining gives index 1 and 1
                // remaining gives index 3.
                int currentJumpIdx = (maxAirJumps - jumpsRemaining) + 1;
                jumpsRemaining--;
                hasReleasedJumpKey = false;
                cloudAscentPending = true;

                // Travel direction from movement input relative to the camera yaw;
                // the camera yaw alone is used when there is no movement input.
                float fwd = player.input.forwardImpulse;
                float left = player.input.leftImpulse;
                boolean movingHoriz = Math.abs(fwd) > 0.01f || Math.abs(left) > 0.01f;
                boolean sprinting   = player.isSprinting();
                float moveYawDeg = player.getYRot();
                if (movingHoriz) {
                    // Pure forward input adds 0°. Pure left input gives atan2(-1, 0) = -90°, which
                    // in this yaw convention points to the player's left.
                    float relDeg = (float) (Mth.atan2(-left, fwd) * (180.0 / Math.PI));
                    moveYawDeg = player.getYRot() + relDeg;
                }

                // The server gets the same index, flags and yaw that the local physics call uses
                // next.
                PacketDistributor.sendToServer(new DeepPayloads.CloudJumpMessage(
                    currentJumpIdx, movingHoriz, sprinting, moveYawDeg));
                UniversalEnchantmentHandler.applyCloudJumpPhysics(
                    player,
                    cwLvl,
                    currentJumpIdx,
                    maxAirJumps,
                    hasQuadCombo,
                    movingHoriz,
                    sprinting,
                    moveYawDeg);
                // The last allowed jump, with index equal to maxAirJumps, gets the radiant burst.
                spawnLocalCloudBurst(level, player, currentJumpIdx >= maxAirJumps, cwLvl);
            }
        } catch (Throwable t) {
            // Errors in this client tick are ignored.
        }
    }

    /**
     * lastSentAnchorFloorY is updated even with no connection, so that value is not sent later
     * either.
     */
    private static void syncAnchorToServer(int anchorY) {
        if (anchorY == lastSentAnchorFloorY) return;
        lastSentAnchorFloorY = anchorY;
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(
                    new dalleto.network.DeepPayloads.AirWalkAnchorMessage(anchorY));
        }
    }

    /**
     * Probes the layer 0.08 below the feet across the ±0.30 footprint, which covers up to 2×2
     * columns. The player's own barriers are ignored, and only blocks with a non-empty collision
     * shape count.
     */
    private static boolean hasSolidGroundBelow(ClientLevel level, LocalPlayer player) {
        int underY = Mth.floor(player.getY() - 0.08D);
        double px = player.getX();
        double pz = player.getZ();
        int minX = Mth.floor(px - 0.30D);
        int maxX = Mth.floor(px + 0.30D);
        int minZ = Mth.floor(pz - 0.30D);
        int maxZ = Mth.floor(pz + 0.30D);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos pos = new BlockPos(x, underY, z);
                BlockState st = level.getBlockState(pos);
                if (!st.isAir() && !(st.is(Blocks.BARRIER) && CLIENT_BARRIER_TRAIL.containsKey(pos))) {
                    if (!st.getCollisionShape(level, pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drops every tracked entry off the kept layer. The block only goes back to air if it is
     * loaded and still a barrier, so a block replaced since then is left alone.
     */
    private static void purgeClientBarriersExceptFloor(ClientLevel level, int keepFloorY) {
        if (CLIENT_BARRIER_TRAIL.isEmpty()) return;
        var it = CLIENT_BARRIER_TRAIL.entrySet().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next().getKey();
            if (pos.getY() != keepFloorY) {
                if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.BARRIER)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }
                it.remove();
            }
        }
    }

    /** Barriers beneath the path from the current XZ along the clamped step vector. */
    private static void placeClientBarrierRunway(ClientLevel level, LocalPlayer player, int footY, double vx, double vz) {
        // Nothing is placed outside the build height.
        if (footY < level.getMinBuildHeight() || footY >= level.getMaxBuildHeight()) {
            return;
        }
        // Skips placement when the barrier top would be more than 0.04 above the feet, so no
        // barrier ends up inside the player. For example, footY 70 has top 71, and Y 70.9 is
        // skipped.
        double solidTop = footY + 1.0D;
        if (solidTop > player.getY() + 0.04D) {
            return;
        }
        long now = level.getGameTime();
        double px = player.getX();
        double pz = player.getZ();
        // The step is clamped to 0.8 and the box padded by 0.33. For example, px 10.2 with step
        // 0.8 spans floor(9.87) to floor(11.33), which is columns 9 to 11.
        double stepX = Mth.clamp(vx, -0.8D, 0.8D);
        double stepZ = Mth.clamp(vz, -0.8D, 0.8D);
        int minX = Mth.floor(Math.min(px, px + stepX) - 0.33D);
        int maxX = Mth.floor(Math.max(px, px + stepX) + 0.33D);
        int minZ = Mth.floor(Math.min(pz, pz + stepZ) - 0.33D);
        int maxZ = Mth.floor(Math.max(pz, pz + stepZ) + 0.33D);
        // Continuous floor: every column through the swept path (plus current XZ) gets a barrier under the boots.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                setClientBarrier(level, x, footY, z, px, pz, now);
            }
        }
    }

    /**
     * Only cells whose centre lies within 1.8 blocks are used (3.24 = 1.8²). Air becomes a tracked
     * barrier, and an already tracked barrier gets its time refreshed. Any other block is neither
     * changed nor tracked.
     */
    private static void setClientBarrier(ClientLevel level, int x, int y, int z, double px, double pz, long now) {
        double dx = px - (x + 0.5D);
        double dz = pz - (z + 0.5D);
        // Only cells whose centre is within 1.8 blocks of the player.
        if (dx * dx + dz * dz >= 3.24D) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        BlockState cur = level.getBlockState(pos);
        if (cur.isAir()) {
            level.setBlock(pos, Blocks.BARRIER.defaultBlockState(), 2);
            CLIENT_BARRIER_TRAIL.put(pos, now);
        } else if (cur.is(Blocks.BARRIER) && CLIENT_BARRIER_TRAIL.containsKey(pos)) {
            CLIENT_BARRIER_TRAIL.put(pos, now);
        }
    }

    /**
     * Removes every barrier when neither floor enchantment is worn, and any barrier off the anchor
     * layer. Other barriers go once they are at least 2 ticks past their refresh and their centre
     * is 1.6 blocks away or more (2.56 = 1.6²). For example, a barrier refreshed at tick 100 and
     * 1.7 blocks away is removed at tick 102.
     */
    private static void cleanupClientBarriers(ClientLevel level, LocalPlayer player) {
        if (CLIENT_BARRIER_TRAIL.isEmpty()) return;
        int footPl = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:air_walk");
        int cloudStride = UniversalEnchantmentHandler.getArmorEnchantLvl(player, "deep_lucky_block:cloud_stride");
        boolean active = footPl > 0 || cloudStride > 0;
        long now = level.getGameTime();

        var it = CLIENT_BARRIER_TRAIL.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlockPos pos = entry.getKey();
            boolean mustRemove = !active || pos.getY() != clientAnchorFloorY;
            if (!mustRemove && now - entry.getValue() >= 2L) {
                double dx = player.getX() - (pos.getX() + 0.5D);
                double dz = player.getZ() - (pos.getZ() + 0.5D);
                if (dx * dx + dz * dz >= 2.56D) {
                    mustRemove = true;
                }
            }
            if (mustRemove) {
                if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.BARRIER)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }
                it.remove();
            }
        }
    }

    /**
     * With no level, only the map is emptied and no blocks are touched.
     */
    private static void clearAllClientBarriers(ClientLevel level) {
        if (level == null || CLIENT_BARRIER_TRAIL.isEmpty()) {
            CLIENT_BARRIER_TRAIL.clear();
            return;
        }
        for (BlockPos pos : CLIENT_BARRIER_TRAIL.keySet()) {
            if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.BARRIER)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        CLIENT_BARRIER_TRAIL.clear();
    }

    /**
     * Even without notifying the server, lastSentAnchorFloorY returns to MIN_VALUE, so the next
     * real anchor is always sent.
     */
    private static void resetClientAirWalk(ClientLevel level, boolean notifyServer) {
        clearAllClientBarriers(level);
        clientAnchorFloorY = Integer.MIN_VALUE;
        lastSentAnchorFloorY = Integer.MIN_VALUE;
        cloudAscentPending = false;
        clientShiftDiveTicks = 0;
        prevClientX = Double.NaN;
        prevClientZ = Double.NaN;
        if (notifyServer) {
            syncAnchorToServer(Integer.MIN_VALUE);
        }
    }

    private static void spawnLocalCloudBurst(ClientLevel level, LocalPlayer player, boolean radiant, int cwLvl) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // The level is clamped to 1–3. At level 2 without radiance, that gives 12 centre puffs and
        // a ring of 14 puffs at radius 0.94 × 0.45 ≈ 0.42.
        int clampedLvl = Math.min(3, Math.max(1, cwLvl));
        int poofs = 8 + clampedLvl * 2;
        WeaponWorldVfxManager.spawnPixelPuff(DeepElement.WATER.primary, x, y + 0.02D, z, poofs, 0.18f + 0.05f * clampedLvl, 0.05D + 0.02D * clampedLvl, 16);
        double r = (radiant ? 0.95D : 0.72D) + 0.22D * (clampedLvl - 1);
        int ring = (radiant ? 14 : 10) + (clampedLvl - 1) * 4;
        for (int i = 0; i < ring; i++) {
            double ang = 2.0D * Math.PI * i / ring;
            WeaponWorldVfxManager.spawnPixelPuff(radiant ? DeepElement.LIGHT.primary : DeepElement.WATER.secondary,
                x + Math.cos(ang) * r * 0.45D,
                y - 0.04D,
                z + Math.sin(ang) * r * 0.45D,
                1,
                0.03f,
                0.02D + 0.008D * clampedLvl,
                18);
        }
    }
}
