// Stand-in for Minecraft's FishingRodItem: a right click casts a hook, the next one reels it in.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
	@Override
	public boolean use(Level level, Player player, InteractionHand hand) {
		if (player.fishing != null) {
			player.fishing.retrieve(player.getItemInHand(hand));
		} else {
			level.addFreshEntity(new FishingHook(player, level));
		}
		return true;
	}
}
