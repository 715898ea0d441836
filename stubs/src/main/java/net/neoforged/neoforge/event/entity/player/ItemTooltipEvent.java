// Stand-in for NeoForge's ItemTooltipEvent, fired when the lines of a stack's tooltip are built; handlers may change
// the list.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemTooltipEvent extends Event {
	private final ItemStack itemStack;
	@Nullable
	private final Player player;
	private final List<Component> toolTip;

	public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip) {
		this.itemStack = itemStack;
		this.player = player;
		this.toolTip = toolTip;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	@Nullable
	public Player getEntity() {
		return player;
	}

	public List<Component> getToolTip() {
		return toolTip;
	}
}
