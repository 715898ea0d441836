/*
 * Tests the card-style tooltip drawn for a lucky item. hoverLuckyPickaxe() builds a named, lucky
 * pickaxe with an aura and five enchantments, and equips a helmet that completes a combo with it.
 * It then opens the inventory, points the mouse at hotbar slot 0 and draws one frame. drawn() and
 * texts() read that frame's gui list. The first test checks the card's placement, frame, title
 * colours and line order, and the second holds shift for details and turns pages with the mouse
 * wheel.
 */
package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.GuiGraphics.Fill;
import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class SystemTooltipWindowRendererTest {
	private final Host host = Host.boot();
	private final Minecraft mc = host.client;
	/**
	 * The same stack object is put in the inventory and later edited; a new one is made for each
	 * test instance.
	 */
	private final ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
	/**
	 * Kept so the card's left edge can be checked against it.
	 */
	private int mouseX;

	/**
	 * A lucky pickaxe with an aura and five enchantments, in the first hotbar slot (the main hand) of a player whose
	 * helmet carries miners_eye (the pickaxe's ore_detector then completes the prospecteur_radar combo); the
	 * inventory is open with the mouse on the pickaxe.
	 */
	private void hoverLuckyPickaxe() {
		// Five enchantments at level 3 each, which the details summary reports as total level 15.
		for (String path : List.of("ore_detector", "core_harvesting", "delicate_extraction", "extracting", "burrowing")) {
			DeepEnchant.setLevel(pick, DeepEnchant.byId("deep_lucky_block:" + path), 3);
		}
		CompoundTag tag = DeepNbt.getOrCreateTag(pick);
		tag.putBoolean(DeepNbt.LUCKY_ITEM_NBT_KEY, true);
		tag.putBoolean(DeepNbt.WEAPON_AURA_NBT_KEY, true);
		pick.set(DataComponents.CUSTOM_NAME, Component.literal("Radar"));
		ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
		DeepEnchant.setLevel(helmet, DeepEnchant.byId("deep_lucky_block:miners_eye"), 1);
		host.player.setItemSlot(EquipmentSlot.HEAD, helmet);
		host.player.getInventory().items.set(0, pick);
		InventoryScreen screen = new InventoryScreen(mc.player);
		mc.setScreen(screen);
		// Slot centre in GUI units, before scaling to window coordinates.
		mouseX = screen.slotX(0) + 8;
		int scale = mc.getWindow().getGuiScale();
		mc.mouseHandler.onMove(mc.getWindow().getWindow(), mouseX * scale, (screen.slotY(0) + 8) * scale);
		host.tick(1);
	}

	private List<Drawn> drawn() {
		return mc.renderBuffers().bufferSource().gui;
	}

	private List<String> texts() {
		return drawn().stream().filter(d -> d instanceof Text).map(d -> ((Text) d).text()).toList();
	}

	private void key(boolean down) {
		mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), InputConstants.KEY_LSHIFT, 0,
				down ? InputConstants.PRESS : InputConstants.RELEASE, 0);
		host.tick(1);
	}

	private void wheel(double turn) {
		mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0, turn);
		host.tick(1);
	}

	@Test
	void luckyItemTooltipIsOneCardTitledInItsRarityColourBlendedWithItsAura() {
		hoverLuckyPickaxe();
		Fill background = (Fill) drawn().get(0);
		assertEquals(0xF6060D1D, background.colorTop(), "the card's own background");
		// The card's content edge is 3 to the right of the background fill's x0.
		float x = background.x0() + 3;
		assertEquals(mouseX + 12, x, "right of the mouse");
		// A 6-wide, 1-high fill in the row just above the background's top edge.
		assertTrue(drawn().contains(new Fill(x - 4, background.y0() - 1, x + 2, background.y0(), 0xFFE0F2FE, 0xFFE0F2FE)),
				"corner bracket around the tooltip's frame");
		// Title in the pixel font: shadow, glyph and highlight passes. A combo makes the tier gold 0xFACC15, 30% of
		// the way to the Metal aura 0x9EA3AA; the glyph is that colour 72% of the way to white.
		Text title = (Text) drawn().stream().filter(d -> d instanceof Text).toList().get(1);
		// Index 1 is the second of the three "Radar" texts, the glyph pass.
		assertEquals("Radar", title.text());
		assertEquals("deep_lucky_block:pixel_musketeer", title.font().toString());
		assertEquals(0xFFF6EDCA, title.color());
		List<String> texts = texts();
		// The enchantment rows come in alphabetical order, not in the order they were set, and the
		// combo adds one skill row.
		assertEquals(List.of("Radar", "Radar", "Radar", "\u2756 ENCHANTMENTS (5)", "\u25C6 Burrowing III",
				"\u25C6 Core Harvesting III", "\u25C6 Delicate Extraction III", "\u25C6 Extracting III",
				"\u25C6 Ore Detector III", "\u2756 SKILLS (1)", "\u25C6 Deep Survey III"), texts.subList(0, 11));
		assertTrue(texts.containsAll(
				List.of("\u2726 prospecteur radar", "[Uncommon]", "\u25B8 Hold [SHIFT] to view details")));

		CompoundTag tag = DeepNbt.getOrCreateTag(pick);
		// The tag is changed on the stack object already in the inventory, and the next tick
		// redraws the title.
		tag.putBoolean(DeepNbt.WEAPON_AURA_NBT_KEY, false);
		host.tick(1);
		// Gold FACC15 taken 72% toward white: red 250 + 0.72·5 ≈ 254, green 204 + 0.72·51 ≈ 241,
		// blue 21 + 0.72·234 ≈ 189, giving FE F1 BD.
		assertEquals(0xFFFEF1BD, ((Text) drawn().stream().filter(d -> d instanceof Text).toList().get(1)).color(),
				"without aura: the gold 72% of the way to white");
	}

	@Test
	void detailKeyShowsBadgesAndDescriptionsAndTheWheelTurnsItsPages() {
		hoverLuckyPickaxe();
		key(true);
		List<String> texts = texts();
		// The details come in two pages and add rarity badges, the skill's slot and cooldown, the
		// combo's pieces, and a summary of 5 enchantments with levels adding to 15.
		assertTrue(texts.containsAll(List.of("\u27F3 Scroll 1/2", "\u25C6 Burrowing III", "[Rare]",
				"IN_HAND \u00B7 Cooldown 15 s", "Pieces: Weapon/Tool: ore detector + Helmet: miners eye",
				"\u2694 5 enchantments \u00B7 total level 15")), texts.toString());
		// Each row's badge is the line right after it.
		assertEquals("[Rare]", texts.get(texts.indexOf("\u25C6 Delicate Extraction III") + 1), "the row's rarity badge");

		// A wheel turn of -1 moves from page 1 to page 2.
		wheel(-1);
		texts = texts();
		assertTrue(texts.contains("\u27F3 Scroll 2/2"));
		int row = texts.indexOf("\u25C6 Ore Detector III");
		// On page 2 the description is wrapped over two lines before the skills header.
		assertEquals(List.of("[Rare]", "Right-click with the pickaxe in hand to detect the ores around", "you.",
				"\u2756 SKILLS (1)"), texts.subList(row + 1, row + 5));
		// With two pages, a turn of +1 from page 2 shows page 1 again.
		wheel(1);
		assertTrue(texts().contains("\u27F3 Scroll 1/2"), "wraps back");
	}
}
