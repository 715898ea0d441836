// Stand-in for Minecraft's Entity: a thing in a level with a position.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private static int nextId = 1;

	private int id = nextId++;
	private final UUID uuid = UUID.randomUUID();
	protected final RandomSource random = RandomSource.create();
	private Level level;
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	private Vec3 deltaMovement = Vec3.ZERO;
	protected float width = 0.6f;
	protected float height = 1.8f;
	private boolean removed;
	/** The data mods keep with the entity; the game saves it with the entity. */
	private final CompoundTag persistentData = new CompoundTag();
	public int tickCount;
	public float fallDistance;
	public boolean hasImpulse;

	protected Entity(Level level) {
		this.level = level;
	}

	public int getId() {
		return id;
	}

	/** The client's copy of an entity takes the id the server gave it. */
	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public RandomSource getRandom() {
		return random;
	}

	public CompoundTag getPersistentData() {
		return persistentData;
	}

	public boolean isSpectator() {
		return false;
	}

	public Level level() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public AABB getBoundingBox() {
		return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
	}

	public float getBbHeight() {
		return height;
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public void setDeltaMovement(double x, double y, double z) {
		setDeltaMovement(new Vec3(x, y, z));
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	/** The unit vector the entity looks along, from its yaw and pitch. */
	public Vec3 getLookAngle() {
		float pitch = xRot * Mth.DEG_TO_RAD;
		float yaw = -yRot * Mth.DEG_TO_RAD;
		float horizontal = Mth.cos(pitch);
		return new Vec3(Mth.sin(yaw) * horizontal, -Mth.sin(pitch), Mth.cos(yaw) * horizontal);
	}

	public boolean isAlive() {
		return !removed;
	}

	public void discard() {
		removed = true;
	}

	public void tick() {
		tickCount++;
		onGroundSet = null;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Places the entity and turns it. */
	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		this.yRot = yRot;
		this.xRot = xRot;
	}

	private EntityType<?> type;
	private int remainingFireTicks;
	private int ticksFrozen;
	private int airSupply = 300;
	/** Set when the entity's motion changed, so the server tells the clients. */
	public boolean hurtMarked;
	public int invulnerableTime;
	@Nullable
	private Boolean onGroundSet;
	private boolean shiftKeyDown;
	@Nullable
	private Component customName;
	private boolean customNameVisible;
	private boolean invulnerable;

	protected Entity(EntityType<?> type, Level level) {
		this(level);
		this.type = type;
	}

	public EntityType<?> getType() {
		return type;
	}

	public boolean isRemoved() {
		return removed;
	}

	public DamageSources damageSources() {
		return level.damageSources();
	}

	public float getBbWidth() {
		return width;
	}

	public float getEyeHeight() {
		return height * 0.85f;
	}

	public double getEyeY() {
		return y + getEyeHeight();
	}

	public Vec3 getEyePosition() {
		return new Vec3(x, getEyeY(), z);
	}

	/**
	 * The first block that stops motion along the look from the eyes, within the distance: a block hit where the
	 * ray enters it, else a miss at the ray's end. Entities are not looked for.
	 */
	public HitResult pick(double distance, float partialTicks, boolean fluids) {
		Vec3 from = getEyePosition();
		Vec3 dir = getLookAngle();
		int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
		double[] start = {from.x, from.y, from.z};
		double[] d = {dir.x, dir.y, dir.z};
		double[] next = new double[3];
		for (int a = 0; a < 3; a++) {
			next[a] = d[a] == 0 ? Double.MAX_VALUE : ((d[a] > 0 ? cell[a] + 1 : cell[a]) - start[a]) / d[a];
		}
		double t = 0;
		while (t <= distance) {
			if (level.getBlockState(new BlockPos(cell[0], cell[1], cell[2])).blocksMotion()) {
				return new BlockHitResult(from.add(dir.scale(t)));
			}
			int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
			t = next[a];
			cell[a] += d[a] > 0 ? 1 : -1;
			next[a] += Math.abs(1 / d[a]);
		}
		return BlockHitResult.miss(from.add(dir.scale(distance)));
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.x, other.y, other.z);
	}

	public double distanceToSqr(Vec3 pos) {
		return distanceToSqr(pos.x, pos.y, pos.z);
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	public void push(double dx, double dy, double dz) {
		setDeltaMovement(deltaMovement.add(dx, dy, dz));
		hasImpulse = true;
	}

	/** Standing on a block that stops motion, unless set otherwise since the last tick. */
	public boolean onGround() {
		if (onGroundSet != null) {
			return onGroundSet;
		}
		return level.getBlockState(BlockPos.containing(x, y - 1.0E-3, z)).blocksMotion();
	}

	/** Holds until the entity's next tick, when the game works it out again from where the entity stands. */
	public void setOnGround(boolean onGround) {
		onGroundSet = onGround;
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	/** The stand-in has no teams, so no entity is allied to another. */
	public boolean isAlliedTo(Entity other) {
		return false;
	}

	public int getRemainingFireTicks() {
		return remainingFireTicks;
	}

	public void setRemainingFireTicks(int ticks) {
		remainingFireTicks = ticks;
	}

	public void clearFire() {
		remainingFireTicks = 0;
	}

	public int getTicksFrozen() {
		return ticksFrozen;
	}

	public void setTicksFrozen(int ticks) {
		ticksFrozen = ticks;
	}

	@Nullable
	public Component getCustomName() {
		return customName;
	}

	/** The name shown above the entity (when visible) instead of its type's. */
	public void setCustomName(@Nullable Component name) {
		customName = name;
	}

	public boolean isCustomNameVisible() {
		return customNameVisible;
	}

	public void setCustomNameVisible(boolean visible) {
		customNameVisible = visible;
	}

	/** The stand-in's entities make no sounds of their own, so there is nothing to silence. */
	public void setSilent(boolean silent) {}

	/** An invulnerable entity takes no damage. */
	public boolean isInvulnerable() {
		return invulnerable;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public int getAirSupply() {
		return airSupply;
	}

	public void setAirSupply(int air) {
		airSupply = air;
	}

	/** Only the invisibility effect makes a living entity invisible (see LivingEntity). */
	public boolean isInvisible() {
		return false;
	}

	public int getMaxAirSupply() {
		return 300;
	}

	public boolean isOnFire() {
		return remainingFireTicks > 0;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(x, y, z);
	}

	public float distanceTo(Entity other) {
		return (float) Math.sqrt(distanceToSqr(other));
	}

	public void moveTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	private boolean noGravity;

	public boolean isNoGravity() {
		return noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	private boolean sprinting;

	public boolean isSprinting() {
		return sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	/** Some block the entity's box takes in is that block. */
	private boolean isIn(Block block) {
		AABB box = getBoundingBox();
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (level.getBlockState(pos).is(block)) {
				return true;
			}
		}
		return false;
	}

	public boolean isInWater() {
		return isIn(Blocks.WATER);
	}

	/** The stand-in has no weather: only water wets. */
	public boolean isInWaterOrRain() {
		return isInWater();
	}

	public boolean isUnderWater() {
		return level.getBlockState(BlockPos.containing(x, getEyeY(), z)).is(Blocks.WATER);
	}

	public boolean isInLava() {
		return isIn(Blocks.LAVA);
	}

	/** Nothing rides anything in the stand-in. */
	@Nullable
	public Entity getVehicle() {
		return null;
	}

	public boolean isPassenger() {
		return getVehicle() != null;
	}

	public void stopRiding() {}

	@Nullable
	public LivingEntity getControllingPassenger() {
		return null;
	}
}
