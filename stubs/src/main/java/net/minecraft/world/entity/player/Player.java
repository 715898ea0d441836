// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
	private final Abilities abilities = new Abilities();
	private final Inventory inventory = new Inventory();
	public final InventoryMenu inventoryMenu = new InventoryMenu();
	/** The stacks the player dropped, in order. */
	public final List<ItemStack> dropped = new ArrayList<>();

	protected Player(Level level) {
		super(level);
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public Inventory getInventory() {
		return inventory;
	}

	/** The main hand is the inventory's selected slot. */
	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
	}

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		if (slot == EquipmentSlot.MAINHAND) {
			inventory.items.set(inventory.selected, stack);
		} else {
			super.setItemSlot(slot, stack);
		}
	}

	public void drop(ItemStack stack, boolean throwRandomly) {
		dropped.add(stack);
	}

	/** The game sends the abilities to the client here; the stand-in has nothing more to do. */
	public void onUpdateAbilities() {}

	@Override
	public EntityType<?> getType() {
		return EntityType.PLAYER;
	}

	/** A player with no game mode of its own (ServerPlayer has one) plays in survival. */
	public boolean isCreative() {
		return false;
	}

	/** Fires AttackEntityEvent; unless it is cancelled, hits the target for the player's attack damage. */
	public void attack(Entity target) {
		if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(this)).isCanceled()
				&& target instanceof LivingEntity living) {
			living.hurt(damageSources().playerAttack(this), (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue());
		}
	}

	/**
	 * A right click on an entity with one hand (the client tries the main hand, then the off hand): fires
	 * PlayerInteractEvent.EntityInteract; true when a listener took the click (cancelled the event). The stand-in's
	 * entities have no interaction of their own.
	 */
	public boolean interactOn(Entity entity, InteractionHand hand) {
		return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity)).isCanceled();
	}

	/**
	 * A right click: for the main hand's stack, then (if that one has no use) the off hand's, fires
	 * PlayerInteractEvent.RightClickItem and, unless it is cancelled, uses the stack (items on cooldown are skipped).
	 */
	public boolean useItem() {
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = getItemInHand(hand);
			if (stack.isEmpty() || cooldowns.isOnCooldown(stack.getItem())) {
				continue;
			}
			if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(this, hand)).isCanceled()) {
				return false;
			}
			if (stack.getItem().use(level(), this, hand)) {
				break;
			}
		}
		return true;
	}

	/** The hook this player has cast, if any. */
	@Nullable
	public FishingHook fishing;
	private final FoodData foodData = new FoodData();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	/** All the experience points the player was given. */
	public int totalExperience;

	public FoodData getFoodData() {
		return foodData;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	public void giveExperiencePoints(int points) {
		totalExperience = Math.max(0, totalExperience + points);
	}

	@Override
	public void tick() {
		super.tick();
		cooldowns.tick();
	}

	/** In the air, out of water, with an elytra on: the player starts gliding. */
	public boolean tryToStartFallFlying() {
		if (!onGround() && !isFallFlying() && !isInWater()
				&& getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ElytraItem) {
			startFallFlying();
			return true;
		}
		return false;
	}

	public void startFallFlying() {
		fallFlying = true;
	}

}
