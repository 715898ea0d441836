// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final Abilities abilities = new Abilities();
	private final Inventory inventory = new Inventory();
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
}
