// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public abstract class LivingEntity extends Entity {
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

	protected LivingEntity(Level level) {
		super(level);
	}

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack);
	}

	public ItemStack getMainHandItem() {
		return getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public ItemStack getOffhandItem() {
		return getItemBySlot(EquipmentSlot.OFFHAND);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
	}

	/** An arm swing lasts this many ticks. */
	private static final int SWING_DURATION = 6;
	public boolean swinging;
	/** Ticks since the swing started (-1 right after swing is called, until the next tick). */
	public int swingTime;
	public InteractionHand swingingArm;
	/** How far the swing has gone, 0 to 1. */
	public float attackAnim;

	/** Starts swinging the hand's arm (a swing under way starts over only past its half). */
	public void swing(InteractionHand hand) {
		if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
			swingTime = -1;
			swinging = true;
			swingingArm = hand;
		}
	}

	protected float maxHealth = 20;
	private float health = maxHealth;
	/** The damage of the last hit, which a new hit must exceed while the entity is still invulnerable. */
	private float lastHurt;
	private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
	private final AttributeInstance attackDamage = new AttributeInstance(1.0);
	@Nullable
	private AttributeInstance maxHealthAttribute;
	private boolean usingItem;

	protected LivingEntity(EntityType<?> type, Level level) {
		super(type, level);
	}

	public float getHealth() {
		return health;
	}

	/** The max-health attribute once anything has asked for it, the entity's own max health until then. */
	public float getMaxHealth() {
		return maxHealthAttribute == null ? maxHealth : (float) maxHealthAttribute.getValue();
	}

	public void setHealth(float health) {
		this.health = Math.max(0, Math.min(getMaxHealth(), health));
	}

	public void heal(float amount) {
		if (isAlive()) {
			setHealth(health + amount);
		}
	}

	@Override
	public boolean isAlive() {
		return super.isAlive() && health > 0;
	}

	/**
	 * Fires LivingIncomingDamageEvent, then takes the amount it ends with: a raised shield facing the hit fires
	 * LivingShieldBlockEvent and stops what it blocks. Within 10 ticks of a hit only the part above that hit counts;
	 * absorption goes before health; a fresh hit knocks the entity back from the entity that dealt it.
	 */
	public boolean hurt(DamageSource source, float amount) {
		if (!isAlive()) {
			return false;
		}
		if (isInvulnerable()) {
			return false;
		}
		LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
		if (event.isCanceled()) {
			return false;
		}
		amount = event.getAmount();
		if (amount > 0 && isDamageSourceBlocked(source)) {
			LivingShieldBlockEvent block = NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this, source, amount));
			if (!block.isCanceled()) {
				amount -= block.getBlockedDamage();
				blockUsingShield(source, block.getBlockedDamage());
				if (amount <= 0) {
					return false;
				}
			}
		}
		if (invulnerableTime > 10) {
			if (amount <= lastHurt) {
				return false;
			}
			actuallyHurt(source, amount - lastHurt);
			lastHurt = amount;
			return true;
		}
		lastHurt = amount;
		invulnerableTime = 20;
		hurtTime = 10;
		actuallyHurt(source, amount);
		Entity dealer = source.getDirectEntity();
		if (dealer != null && isAlive()) {
			knockback(0.4, dealer.getX() - getX(), dealer.getZ() - getZ());
		}
		return true;
	}

	/** Ticks left of the red flash of the last fresh hit. */
	public int hurtTime;
	/** The sideways movement input. */
	public float xxa;
	private float absorption;
	private boolean dead;

	public float getAbsorptionAmount() {
		return absorption;
	}

	public void setAbsorptionAmount(float absorption) {
		this.absorption = Math.max(0, absorption);
	}

	private void actuallyHurt(DamageSource source, float amount) {
		float absorbed = Math.min(absorption, amount);
		absorption -= absorbed;
		setHealth(health - (amount - absorbed));
		if (health <= 0) {
			die(source);
		}
	}

	/** Fires LivingDeathEvent once; cancelled, the entity is spared (at whatever health a listener left it). */
	public void die(DamageSource source) {
		if (!dead && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
			dead = true;
		}
	}

	/** A raised shield stops a hit whose dealer stands on the side the entity faces. */
	private boolean isDamageSourceBlocked(DamageSource source) {
		Entity from = source.getDirectEntity();
		if (!isBlocking() || from == null) {
			return false;
		}
		Vec3 look = getLookAngle();
		return new Vec3(from.getX() - getX(), 0, from.getZ() - getZ()).dot(new Vec3(look.x, 0, look.z)) > 0;
	}

	/** The shield wears by 1 and the blocked damage (blocks of 3 or more); a melee attacker is pushed back. */
	private void blockUsingShield(DamageSource source, float blocked) {
		if (blocked >= 3 && level() instanceof ServerLevel serverLevel) {
			getUseItem().hurtAndBreak(1 + Mth.floor(blocked), serverLevel, this, item -> stopUsingItem());
		}
		if (!source.is(DamageTypeTags.IS_PROJECTILE) && source.getDirectEntity() instanceof LivingEntity attacker) {
			attacker.knockback(0.5, getX() - attacker.getX(), getZ() - attacker.getZ());
		}
	}

	/** Fires LivingKnockBackEvent; unless it is cancelled, pushes the entity away from the direction (x, z). */
	public void knockback(double strength, double x, double z) {
		if (NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this)).isCanceled()) {
			return;
		}
		Vec3 away = new Vec3(x, 0, z).normalize().scale(strength);
		Vec3 v = getDeltaMovement();
		setDeltaMovement(v.x / 2 - away.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - away.z);
		hasImpulse = true;
		hurtMarked = true;
	}

	/** A weaker or shorter effect of the same kind does not replace the one in place. */
	public boolean addEffect(MobEffectInstance effect) {
		MobEffectInstance old = effects.get(effect.getEffect());
		if (old != null && (old.getAmplifier() > effect.getAmplifier()
				|| old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
			return false;
		}
		effects.put(effect.getEffect(), effect);
		return true;
	}

	public boolean removeEffect(Holder<MobEffect> effect) {
		return effects.remove(effect) != null;
	}

	@Override
	public boolean isInvisible() {
		return hasEffect(MobEffects.INVISIBILITY);
	}

	public boolean hasEffect(Holder<MobEffect> effect) {
		return effects.containsKey(effect);
	}

	@Nullable
	public MobEffectInstance getEffect(Holder<MobEffect> effect) {
		return effects.get(effect);
	}

	@Nullable
	public AttributeInstance getAttribute(Holder<Attribute> attribute) {
		if (attribute == Attributes.MAX_HEALTH) {
			if (maxHealthAttribute == null) {
				maxHealthAttribute = new AttributeInstance(maxHealth);
			}
			return maxHealthAttribute;
		}
		return attribute == Attributes.ATTACK_DAMAGE ? attackDamage : null;
	}

	public boolean isUsingItem() {
		return usingItem;
	}

	private ItemStack useItem = ItemStack.EMPTY;
	private int useItemRemaining;

	/** Starts using the stack in the hand for its use duration. */
	public void startUsingItem(InteractionHand hand) {
		ItemStack stack = getItemInHand(hand);
		usingItem = true;
		useItem = stack;
		useItemRemaining = stack.getItem().getUseDuration(stack, this);
	}

	public void stopUsingItem() {
		usingItem = false;
		useItem = ItemStack.EMPTY;
		useItemRemaining = 0;
	}

	/** The item being used (a bow being drawn...), or the empty stack. */
	public ItemStack getUseItem() {
		return useItem;
	}

	public int getUseItemRemainingTicks() {
		return useItemRemaining;
	}

	/** How long the item has been in use (0 when none is). */
	public int getTicksUsingItem() {
		return usingItem ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
	}

	/** Lets go of the item in use before its end (a drawn bow shoots). */
	public void releaseUsingItem() {
		if (usingItem) {
			useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
		}
		stopUsingItem();
	}

	/** A shield raised for 5 ticks or more. */
	public boolean isBlocking() {
		return usingItem && useItem.getItem() instanceof ShieldItem
				&& useItem.getItem().getUseDuration(useItem, this) - useItemRemaining >= 5;
	}

	/** Gliding on an elytra (see Player.startFallFlying); it ends on the ground or without the elytra. */
	protected boolean fallFlying;

	public boolean isFallFlying() {
		return fallFlying;
	}

	/** No block stands between this entity's eyes and the other's. */
	public boolean hasLineOfSight(Entity other) {
		Vec3 from = new Vec3(getX(), getEyeY(), getZ());
		Vec3 step = new Vec3(other.getX(), other.getEyeY(), other.getZ()).subtract(from);
		int steps = (int) Math.ceil(step.length() / 0.25);
		for (int i = 1; i < steps; i++) {
			Vec3 p = from.add(step.scale(i / (double) steps));
			if (level().getBlockState(BlockPos.containing(p.x, p.y, p.z)).blocksMotion()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An item in use counts its ticks and a swing goes on; effects run down, the invulnerability after a hit wears off,
	 * and fire burns a point every second.
	 */
	@Override
	public void tick() {
		super.tick();
		if (swinging) {
			swingTime++;
			if (swingTime >= SWING_DURATION) {
				swingTime = 0;
				swinging = false;
			}
		} else {
			swingTime = 0;
		}
		attackAnim = swingTime / (float) SWING_DURATION;
		if (invulnerableTime > 0) {
			invulnerableTime--;
		}
		if (hurtTime > 0) {
			hurtTime--;
		}
		effects.values().removeIf(effect -> !effect.tick());
		if (fallFlying && (onGround() || !(getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ElytraItem))) {
			fallFlying = false;
		}
		if (usingItem && getMainHandItem() != useItem && getOffhandItem() != useItem) {
			stopUsingItem();
		} else if (usingItem && --useItemRemaining <= 0) {
			ItemStack before = useItem.copy();
			useItem.getItem().finishUsingItem(useItem, level(), this);
			stopUsingItem();
			NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before));
		}
		int fire = getRemainingFireTicks();
		if (fire > 0) {
			if (fire % 20 == 0) {
				hurt(damageSources().onFire(), 1);
			}
			// read again: the hurt may have put the fire out
			setRemainingFireTicks(getRemainingFireTicks() - 1);
		}
	}

	public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
		return addEffect(effect);
	}

	/** In a climbable block (a ladder, a vine...); never for a spectator. */
	public boolean onClimbable() {
		return !isSpectator()
				&& level().getBlockState(BlockPos.containing(getX(), getY(), getZ())).is(BlockTags.CLIMBABLE);
	}
}
