// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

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
	private ItemStack useItem = ItemStack.EMPTY;
	private int ticksUsingItem;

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
	 * Fires LivingIncomingDamageEvent, then takes the amount it ends with. Within 10 ticks of a hit only the part
	 * above that hit counts; a fresh hit knocks the entity back from the entity that dealt it.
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
		if (invulnerableTime > 10) {
			if (amount <= lastHurt) {
				return false;
			}
			setHealth(health - (amount - lastHurt));
			lastHurt = amount;
			return true;
		}
		lastHurt = amount;
		invulnerableTime = 20;
		setHealth(health - amount);
		Entity dealer = source.getDirectEntity();
		if (dealer != null && isAlive()) {
			knockback(0.4, dealer.getX() - getX(), dealer.getZ() - getZ());
		}
		return true;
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

	/** Starts using the item in the main hand. */
	public void startUsingItem() {
		usingItem = true;
		useItem = getMainHandItem();
		ticksUsingItem = 0;
	}

	public void stopUsingItem() {
		usingItem = false;
		useItem = ItemStack.EMPTY;
		ticksUsingItem = 0;
	}

	/** The item being used (a bow being drawn...), or the empty stack. */
	public ItemStack getUseItem() {
		return useItem;
	}

	public int getTicksUsingItem() {
		return usingItem ? ticksUsingItem : 0;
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
		if (usingItem) {
			ticksUsingItem++;
		}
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
		effects.values().removeIf(effect -> !effect.tick());
		int fire = getRemainingFireTicks();
		if (fire > 0) {
			if (fire % 20 == 0) {
				hurt(damageSources().onFire(), 1);
			}
			setRemainingFireTicks(fire - 1);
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
