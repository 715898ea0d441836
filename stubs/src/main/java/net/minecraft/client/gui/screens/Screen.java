// Stand-in for Minecraft's Screen: a screen the client shows over the world (see Minecraft.setScreen), drawn each
// frame at the mouse; the wheel turned over it scrolls it (see MouseHandler).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Screen {
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;

	/** Called when the screen is shown, with the GUI-scaled size of the window. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		init();
	}

	protected void init() {}

	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

	/** True when the screen used the scroll. */
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return false;
	}

	/** Either shift key is held down. */
	public static boolean hasShiftDown() {
		long window = Minecraft.getInstance().getWindow().getWindow();
		return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT)
				|| InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
	}

	public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
		return stack.getTooltipLines();
	}
}
