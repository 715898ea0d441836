// Stand-in for Minecraft's BowItem: drawn while used (it needs an arrow, unless in creative); let go, it fires
// ArrowLooseEvent and, unless that is cancelled, shoots an arrow as hard as it was drawn.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;

public class BowItem extends ProjectileWeaponItem {
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 72000;
	}

	@Override
	public boolean use(Level level, Player player, InteractionHand hand) {
		if (!player.getAbilities().instabuild && arrowSlot(player) < 0) {
			return false;
		}
		player.startUsingItem(hand);
		return true;
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
		if (!(entity instanceof Player player)) {
			return;
		}
		ArrowLooseEvent event =
				NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, getUseDuration(stack, entity) - timeLeft));
		int slot = arrowSlot(player);
		if (event.isCanceled() || slot < 0 && !player.getAbilities().instabuild) {
			return;
		}
		// Drawn a second (20 ticks) or more, the bow shoots at full power: 3 blocks a tick, a critical arrow.
		float seconds = event.getCharge() / 20f;
		float power = Math.min(1, (seconds * seconds + seconds * 2) / 3);
		if (power < 0.1) {
			return;
		}
		Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), stack);
		arrow.setDeltaMovement(player.getLookAngle().scale(power * 3));
		arrow.setCritArrow(power == 1);
		if (!player.getAbilities().instabuild) {
			player.getInventory().items.get(slot).shrink(1);
		}
		level.addFreshEntity(arrow);
	}

	private static int arrowSlot(Player player) {
		for (int i = 0; i < player.getInventory().items.size(); i++) {
			if (player.getInventory().items.get(i).is(Items.ARROW) && !player.getInventory().items.get(i).isEmpty()) {
				return i;
			}
		}
		return -1;
	}
}
