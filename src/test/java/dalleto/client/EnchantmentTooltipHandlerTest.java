/*
 * Checks the tooltip text and colours drawn when an item is hovered in the inventory screen.
 * hover() puts the stack in hotbar slot 0, opens the screen and moves the mouse onto the slot,
 * then ticks once to draw a frame. lines() reads the text entries recorded in that frame's gui
 * list, in draw order. shift() presses or releases left shift through the keyboard handler and
 * ticks, so the next frame is drawn with or without details.
 */
package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dalleto.procedures.EnchantmentTooltipFixProcedure;
import dalleto.util.DeepEnchant;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class EnchantmentTooltipHandlerTest {
	/**
	 * JUnit makes a new instance for each test method by default, so each test gets its own
	 * freshly booted Host.
	 */
	private final Host host = Host.boot();

	/** The stack in the first hotbar slot (the client gets it from the server), the inventory open and the mouse on
	 * that slot, one frame drawn. */
	private List<String> hover(ItemStack stack) {
		Minecraft mc = host.client;
		host.player.getInventory().items.set(0, stack);
		InventoryScreen screen = new InventoryScreen(mc.player);
		mc.setScreen(screen);
		int scale = mc.getWindow().getGuiScale();
		// Slot positions are in GUI units; adding 8 aims at the middle of the slot, and
		// multiplying by the GUI scale gives the window coordinates onMove takes.
		mc.mouseHandler.onMove(mc.getWindow().getWindow(), (screen.slotX(0) + 8) * scale, (screen.slotY(0) + 8) * scale);
		host.tick(1);
		return lines();
	}

	private List<String> lines() {
		// Only Text entries are kept, so fills and other draws don't shift the line indexes.
		return host.client.renderBuffers().bufferSource().gui.stream()
				.filter(d -> d instanceof GuiGraphics.Text).map(d -> ((GuiGraphics.Text) d).text()).toList();
	}

	private void shift(boolean down) {
		host.client.keyboardHandler.keyPress(host.client.getWindow().getWindow(), InputConstants.KEY_LSHIFT, 0,
				down ? InputConstants.PRESS : InputConstants.RELEASE, 0);
		host.tick(1);
	}

	@Test
	void oreDetectorPickaxeGainsTheSkillsSectionAndShiftAddsTheDetails() {
		ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
		DeepEnchant.setLevel(pick, DeepEnchant.byId("deep_lucky_block:ore_detector"), 3);
		String name = pick.getHoverName().getString();
		// The lines are the item name, the enchantment line, the skills header with its count of
		// 1, and the skill's own line.
		assertEquals(List.of(name, "Ore Detector III", "\u2756 SKILLS (1)", "Ore Detector III"), hover(pick));

		shift(true);
		// Holding shift appends two indented detail lines, first the activation slot and cooldown,
		// then the description.
		assertEquals(List.of(name, "Ore Detector III", "\u2756 SKILLS (1)", "Ore Detector III",
				"    IN_HAND \u00B7 15 s",
				"    Right-click with the pickaxe in hand to detect the ores around you."), lines());
		shift(false);
		// Releasing shift brings the tooltip back to the four lines it had before.
		assertEquals(4, lines().size());
	}

	@Test
	void enchantmentLinesTakeTheModsTitlesAndACardShowsEachOnceAsARow() {
		ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
		DeepEnchant.setLevel(sword, DeepEnchant.byId("minecraft:sharpness"), 5);
		DeepEnchant.setLevel(sword, DeepEnchant.byId("deep_lucky_block:adrenaline"), 12);
		// The vanilla enchantment line keeps its translation key, while the mod's enchantment gets
		// its title and the roman numeral XII.
		assertEquals(List.of(sword.getHoverName().getString(), "enchantment.minecraft.sharpness V", "Adrenaline XII"),
				hover(sword));
		List<GuiGraphics.Drawn> gui = host.client.renderBuffers().bufferSource().gui;
		// The first drawn element is the tooltip background fill.
		assertEquals(0xF0100010, ((GuiGraphics.Fill) gui.get(0)).colorTop(), "the vanilla tooltip");
		// Sharpness in grey, adrenaline in its rarity's colour (rare: aqua).
		assertEquals(List.of(0xFFAAAAAA, 0xFF55FFFF), gui.stream().filter(d -> d instanceof GuiGraphics.Text)
				.skip(1).map(d -> ((GuiGraphics.Text) d).color()).toList());

		host.player.getInventory().items.set(0, ItemStack.EMPTY);
		host.run("/dlb rank LEGENDARY");
		host.run("/dlbskill");
		// The two cards handed out by /dlbskill sit in slots 0 and 1.
		for (ItemStack card : host.player.getInventory().items.subList(0, 2)) {
			List<String> lines = hover(card);
			DeepEnchant.map(card).forEach((enchantment, level) -> {
				String title = EnchantmentTooltipFixProcedure.formatEnchantTitle(enchantment,
						DeepEnchant.getKeySafe(enchantment), level).getString();
				// Each title must appear only in its prefixed row form and never as a bare line.
				assertTrue(lines.contains("\u25C6 " + title) && !lines.contains(title), title + " in " + lines);
			});
		}
	}
}
