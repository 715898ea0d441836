// Stand-in for Minecraft's InventoryScreen: the player's inventory, a 176 x 166 panel in the middle of the screen,
// with the 27 storage slots in three rows from y 84 and the 9 hotbar slots at y 142, each 18 px apart from x 8. The
// stack in the slot under the mouse shows its tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryScreen extends Screen {
	private final Player player;
	public int leftPos;
	public int topPos;

	public InventoryScreen(Player player) {
		this.player = player;
	}

	@Override
	protected void init() {
		leftPos = (width - 176) / 2;
		topPos = (height - 166) / 2;
	}

	/** Where the slot of inventory index (0-8 the hotbar, 9-35 the storage rows) starts on the screen. */
	public int slotX(int index) {
		return leftPos + 8 + index % 9 * 18;
	}

	public int slotY(int index) {
		return topPos + (index < 9 ? 142 : 84 + (index / 9 - 1) * 18);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		for (int i = 0; i < player.getInventory().items.size(); i++) {
			ItemStack stack = player.getInventory().items.get(i);
			boolean hovered = mouseX >= slotX(i) && mouseX < slotX(i) + 16 && mouseY >= slotY(i) && mouseY < slotY(i) + 16;
			if (hovered && !stack.isEmpty()) {
				graphics.renderTooltip(font, stack, mouseX, mouseY);
			}
		}
	}
}
