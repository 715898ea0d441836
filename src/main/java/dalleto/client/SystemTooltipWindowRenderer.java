/*
 * Replaces the tooltip of lucky-block items that carry enchantments with one custom card that is
 * drawn with animation. onGatherComponents builds a list of positioned CardRow records in unscaled
 * logical units and picks a fit scale. It wraps both in SystemCardData and swaps that in for the
 * tooltip elements. The factory registered below turns that data into SystemCardClient, which
 * draws a backdrop pass and then a scaled text pass every frame. Static fields link the handlers:
 * paging state flows between the gather and scroll handlers, and the Color handler records the
 * tooltip box that renderImage later frames with corner brackets.
 */
package dalleto.client;

import com.mojang.datafixers.util.Either;

import dalleto.Rarity;
import dalleto.enchantments.CustomEnchantment;
import dalleto.enchantments.EnchantmentComboRegistry;
import dalleto.enchantments.SkillNames;
import dalleto.enchantments.WeaponSkill;
import dalleto.procedures.EnchantmentTooltipFixProcedure;
import dalleto.util.DeepEnchant;
import dalleto.util.DeepNbt;
import dalleto.util.TranslationFallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Fenêtre tooltip "système" pour les objets issus des lucky blocks :
 * - titre en police pixel, centré, avec halo et artefacts animés selon la rareté max
 * - palette prestige selon la rareté max
 * - vue compacte, et vue détaillée paginée à la molette en maintenant la touche de détail
 */
@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SystemTooltipWindowRenderer {
	/**
	 * No instances are made; every member is static, or is a nested type used through the event
	 * handlers.
	 */
	private SystemTooltipWindowRenderer() {
	}

	// =====================================================================
	// AETHER PRESTIGE PALETTE
	// =====================================================================
	private static final ResourceLocation PIXEL_MUSKETEER_FONT = ResourceLocation.fromNamespaceAndPath("deep_lucky_block",
			"pixel_musketeer");

	/**
	 * These are handed to RenderTooltipEvent.Color in onRenderTooltipColor. The background alpha
	 * bytes sit below 0xFF, so the card stays slightly translucent.
	 */
	private static final int BG_ABYSS_TOP = 0xF6060D1D;
	private static final int BG_ABYSS_BOTTOM = 0xF8030711;
	private static final int BORDER_MANA_TOP = 0xFF38BDF8;
	private static final int BORDER_MANA_BOT = 0xFF1D4ED8;
	/**
	 * Used for the eight one-pixel corner bracket strokes that renderImage draws outside the
	 * tooltip border.
	 */
	private static final int CORNER_STARLIGHT = 0xFFE0F2FE;

	/**
	 * Header, hint and body text colors in ARGB. GOLD_HEADER is used only for section headers
	 * whose gold flag is set, which is the synergy section.
	 */
	private static final int CYAN_HEADER = 0xFF38BDF8;
	private static final int CYAN_HINT = 0xFF7DD3FC;
	private static final int GOLD_HEADER = 0xFFFBBF24;
	private static final int TEXT_BRIGHT = 0xFFF8FAFC;
	private static final int TEXT_DESC_ICE = 0xFFDCE7F5;

	// =====================================================================
	// TYPOGRAPHIE — échelles relatives
	// =====================================================================
	private static final float S_TITLE = 1.05f;
	/**
	 * These scales are relative to the card's uiScale, because text is drawn inside a pose already
	 * scaled by uiScale. For example, uiScale 0.86 times S_SECTION 0.86 gives about 0.74 of normal
	 * font size on screen.
	 */
	private static final float S_SECTION = 0.86f;
	private static final float S_ITEM = 0.92f;
	private static final float S_ATTR = 0.88f;
	private static final float S_DESC = 0.80f;
	private static final float S_SUB = 0.75f;

	/**
	 * A copy of the last stack given a system card. When the hovered stack differs by item or
	 * components, the detail page goes back to 0.
	 */
	private static ItemStack trackedStack = ItemStack.EMPTY;
	/**
	 * Zero-based page of the detail view. The scroll handler changes it, and onGatherComponents
	 * clamps it back to 0 when it is past the page count.
	 */
	private static int currentShiftPage = 0;
	/**
	 * Stays 1 whenever the detail view is not active, which makes onMouseScrolled ignore the
	 * wheel.
	 */
	private static int activeTotalShiftPages = 1;
	/**
	 * Set on each detail-mode gather. The scroll handler only turns pages within 180 ms of this
	 * time, so the wheel is captured only while a detail card is still being rebuilt frame by
	 * frame.
	 */
	private static long lastShiftTooltipNs = 0L;

	/**
	 * Screen position and size of the tooltip body, recorded by onRenderTooltipColor. A width or
	 * height of 0 turns off the corner brackets, and the values are zeroed for any item that does
	 * not get the card.
	 */
	private static int frameBoxX = -1;
	private static int frameBoxY = -1;
	private static int frameBoxW = 0;
	private static int frameBoxH = 0;

	/**
	 * Runs on the mod bus, as set by the outer class annotation. Without this factory, the
	 * SystemCardData element put into the tooltip could not be turned into a drawable client
	 * component.
	 */
	@SubscribeEvent
	public static void onRegisterTooltipFactories(RegisterClientTooltipComponentFactoriesEvent event) {
		event.register(SystemCardData.class, SystemCardClient::new);
	}

	// =====================================================================
	// LAYOUT ROW MODEL
	// =====================================================================
	/**
	 * Lignes de mise en page, rendues par SystemCardClient.renderImage().
	 */
	private sealed interface CardRow permits TitleRow, SectionHeaderRow, EnchantGridRow,
			SplitItemRow, IndentedBarTextRow, IndentedBarSeqRow, PlainComponentRow, RuleRow, SpacerRow {
	}

	/**
	 * mainRgb and brightRgb are 24-bit RGB with no alpha. artifactVariant is -1 when no flanking
	 * artifacts are drawn. y and height are logical units measured from the card's top, before
	 * uiScale is applied.
	 */
	private record TitleRow(Component styledTitle, int mainRgb, int brightRgb, int rarityTier, int artifactVariant, int itemSeed,
			int y, int height) implements CardRow {
	}

	/**
	 * An empty or null rightHint means no right-aligned hint and the hairline runs to the inner
	 * right edge. gold switches both the title and the hairline to the gold tint.
	 */
	private record SectionHeaderRow(String title, String rightHint, boolean gold, int y, int height) implements CardRow {
	}

	/**
	 * right is null for the last cell when the item count is odd. In that case no column divider
	 * is drawn.
	 */
	private record EnchantGridRow(Component left, Component right, int y, int height) implements CardRow {
	}

	/**
	 * A null rightBadge lets the left text use almost the full inner width. goldLeader tints the
	 * dotted leader line between the text and the badge.
	 */
	private record SplitItemRow(Component left, Component rightBadge, boolean goldLeader, int y, int height) implements CardRow {
	}

	/**
	 * Plain string line drawn indented past a 2-unit accent bar. The § codes inside the string are
	 * read by the font when it is drawn.
	 */
	private record IndentedBarTextRow(String text, int barColor, float relScale, int y, int height) implements CardRow {
	}

	/**
	 * Same layout as IndentedBarTextRow, but holds a line already split by Font.split, so styling
	 * from a full component is kept.
	 */
	private record IndentedBarSeqRow(FormattedCharSequence seq, int barColor, float relScale, int y, int height) implements CardRow {
	}

	/**
	 * xOffset is added to padX, and the text is trimmed to innerW minus xOffset. defaultColor only
	 * affects spans that carry no color of their own.
	 */
	private record PlainComponentRow(Component comp, float relScale, int defaultColor, int xOffset, int y, int height) implements CardRow {
	}

	/**
	 * Horizontal hairline drawn at the vertical middle of its height. No text.
	 */
	private record RuleRow(int colorArgb, int y, int height) implements CardRow {
	}

	/**
	 * Takes up vertical space only. Neither render pass draws anything for it.
	 */
	private record SpacerRow(int y, int height) implements CardRow {
	}

	// =====================================================================
	// SYSTEM CARD DATA + ANIMATED CLIENT COMPONENT
	// =====================================================================
	public static final class SystemCardData implements TooltipComponent {
		/**
		 * The logical size is the layout size before uiScale. The tooltip system only ever sees
		 * the scaled sizes below.
		 */
		private final int logicalWidth;
		private final int logicalHeight;
		private final float uiScale;
		private final boolean compensateSingleComponent;
		private final List<CardRow> rows;

		/**
		 * Keeps the rows list it is given. renderImage walks it twice per frame, so it must not
		 * change after construction.
		 */
		SystemCardData(int logicalWidth, int logicalHeight, float uiScale, boolean compensateSingleComponent, List<CardRow> rows) {
			this.logicalWidth = logicalWidth;
			this.logicalHeight = logicalHeight;
			this.uiScale = uiScale;
			this.compensateSingleComponent = compensateSingleComponent;
			this.rows = rows;
		}

		int logicalWidth() {
			return logicalWidth;
		}

		float uiScale() {
			return uiScale;
		}

		List<CardRow> rows() {
			return rows;
		}

		/**
		 * Rounds up and keeps at least 80. For example, logicalWidth 244 at uiScale 0.86 gives
		 * 209.84, which becomes 210.
		 */
		int scaledWidth() {
			return Math.max(80, (int) Math.ceil(logicalWidth * uiScale));
		}

		/**
		 * Rounds the scaled height up with a floor of 24. The single-component flag adds 2, which
		 * the Color handler takes off again when it measures the frame.
		 */
		int scaledHeight() {
			int h = Math.max(24, (int) Math.ceil(logicalHeight * uiScale));
			// Compense le padding vertical du tooltip quand un seul TooltipComponent est présent.
			return compensateSingleComponent ? h + 2 : h;
		}
	}

	/**
	 * Reports scaled sizes to the tooltip layout and maps the logical row coordinates to screen
	 * pixels when drawing.
	 */
	private record SystemCardClient(SystemCardData data) implements ClientTooltipComponent {
		@Override
		public int getHeight() {
			return data.scaledHeight();
		}

		@Override
		public int getWidth(Font font) {
			return data.scaledWidth();
		}

		@Override
		public void renderImage(Font font, int x, int y, GuiGraphics g) {
			// All animation phases come from wall-clock time, so the component keeps no per-frame
			// state.
			double timeSec = System.nanoTime() * 1.0e-9;
			// Brackets are drawn only when the recorded box lies within 3 px of this component's
			// own x, which ties them to this tooltip. They sit 4 px outside the box, and their
			// left and top edges are kept at least 1 px from the screen edge.
			if (frameBoxW > 0 && frameBoxH > 0 && Math.abs(x - frameBoxX) <= 3) {
				int left = Math.max(1, frameBoxX - 4);
				int top = Math.max(1, frameBoxY - 4);
				int right = frameBoxX + frameBoxW + 4;
				int bottom = frameBoxY + frameBoxH + 4;
				int arm = 6;

				// The top and bottom hairlines are inset 8 px at each end, so they are only drawn
				// when the frame is wider than 20 px.
				if ((right - left) > 20) {
					g.fill(left + 8, top, right - 8, top + 1, 0x887DD3FC);
					g.fill(left + 8, bottom - 1, right - 8, bottom, 0x5538BDF8);
				}

				// Each corner gets two strokes of length arm (6 px): one horizontal and one
				// vertical, meeting at the corner pixel.
				g.fill(left, top, left + arm, top + 1, CORNER_STARLIGHT);
				g.fill(left, top, left + 1, top + arm, CORNER_STARLIGHT);
				g.fill(right - arm, top, right, top + 1, CORNER_STARLIGHT);
				g.fill(right - 1, top, right, top + arm, CORNER_STARLIGHT);

				g.fill(left, bottom - 1, left + arm, bottom, CORNER_STARLIGHT);
				g.fill(left, bottom - arm, left + 1, bottom, CORNER_STARLIGHT);
				g.fill(right - arm, bottom - 1, right, bottom, CORNER_STARLIGHT);
				g.fill(right - 1, bottom - arm, right, bottom, CORNER_STARLIGHT);
			}

			// These values are in logical units shared by both passes. For example, lw 244 gives
			// innerW 236 and centerX 122.
			int lw = data.logicalWidth();
			float sc = data.uiScale();
			int padX = 4;
			int innerW = lw - padX * 2;
			int centerX = lw / 2;

			// ===== Backdrop layer (non-scaled coords converted manually) =====
			for (CardRow row : data.rows()) {
				// The first pass fills backdrop shapes in screen space, converting each logical
				// coordinate through the fill helpers. It runs before the text pass so the text
				// ends up on top.
				if (row instanceof TitleRow tr) {
					renderTitleBackdropAndArtifacts(g, font, x, y, sc, lw, padX, innerW, centerX, tr, timeSec);
				} else if (row instanceof SectionHeaderRow sr) {
					// The hairline starts 6 units after the title and ends either at the inner
					// right edge or 6 units before the hint. Example: innerW 236 and a title 100
					// wide give a line from 110 to 240. A hint 40 wide moves the end to 194.
					int lColor = sr.gold() ? 0x66F59E0B : 0x5538BDF8;
					int titlePx = scaledWidth(font, sr.title(), S_SECTION);
					int lineStart = padX + titlePx + 6;
					int lineEnd = padX + innerW;
					if (sr.rightHint() != null && !sr.rightHint().isEmpty()) {
						int rw = scaledWidth(font, sr.rightHint(), S_SUB);
						lineEnd = (padX + innerW) - rw - 6;
					}
					// Skipped when 4 units or less would remain. y+5 puts the line roughly at the
					// middle of the 10-unit header.
					if (lineEnd > lineStart + 4) fillHairlineH(g, x, y, sc, lineStart, lineEnd, sr.y() + 5, lColor);
				} else if (row instanceof EnchantGridRow gr) {
					if (gr.right() != null) {
						// Uses the same gap and column width as the text pass, so the divider
						// falls between the two columns. With innerW 236, colW is 112 and the
						// divider sits at 4 + 112 + 5 = 121.
						int gap = 12;
						int colW = Math.max(60, (innerW - gap) / 2);
						fillHairlineV(g, x, y, sc, padX + colW + 5, gr.y() + 1, gr.y() + gr.height() - 1, 0x3438BDF8);
					}
				} else if (row instanceof SplitItemRow sp) {
					// The left width is capped the same way as in the text pass. The leader line
					// is only drawn when more than 10 units remain between the text and the badge.
					if (sp.rightBadge() != null) {
						int badgePx = scaledWidth(font, sp.rightBadge(), S_SUB);
						int maxLeftPx = Math.max(80, innerW - badgePx - 10);
						int leftPx = Math.min(maxLeftPx, scaledWidth(font, sp.left(), S_ITEM));
						int bx = padX + innerW - badgePx;
						if ((bx - (padX + 2 + leftPx)) > 10) {
							int leaderCol = sp.goldLeader() ? 0x2AF59E0B : 0x2638BDF8;
							fillHairlineH(g, x, y, sc, padX + 6 + leftPx, bx - 4, sp.y() + 5, leaderCol);
						}
					}
				} else if (row instanceof IndentedBarTextRow ib) {
					// Accent bar 2 screen pixels wide at logical x padX+4, covering the full row
					// height so the bars of stacked lines join up.
					fillAccentBarV(g, x, y, sc, padX + 4, ib.y(), ib.y() + ib.height(), ib.barColor());
				} else if (row instanceof IndentedBarSeqRow iseq) {
					fillAccentBarV(g, x, y, sc, padX + 4, iseq.y(), iseq.y() + iseq.height(), iseq.barColor());
				} else if (row instanceof RuleRow rr) {
					// Rule drawn across the whole inner width at the row's vertical middle.
					fillHairlineH(g, x, y, sc, padX, padX + innerW, rr.y() + (rr.height() / 2), rr.colorArgb());
				}
			}

			// ===== Scaled foreground text layer =====
			g.pose().pushPose();
			// From here on, row coordinates are used directly as logical units, because the pose
			// maps them through x, y and sc. The matching pop is at the end of the method.
			g.pose().translate(x, y, 0f);
			g.pose().scale(sc, sc, 1f);

			for (CardRow row : data.rows()) {
				if (row instanceof TitleRow tr) {
					drawRadiantCenteredTitle(g, font, tr, lw, innerW, timeSec);
				} else if (row instanceof SectionHeaderRow sr) {
					int tColor = sr.gold() ? GOLD_HEADER : CYAN_HEADER;
					// The +1 and +2 y offsets nudge the smaller fonts down inside the 10-unit row.
					drawScaledString(g, font, sr.title(), padX, sr.y() + 1, S_SECTION, tColor);
					if (sr.rightHint() != null && !sr.rightHint().isEmpty()) {
						int rw = scaledWidth(font, sr.rightHint(), S_SUB);
						// Right-aligned: it starts at the inner right edge minus its own scaled
						// width, the same value the backdrop pass used to shorten the hairline.
						drawScaledString(g, font, sr.rightHint(), padX + innerW - rw, sr.y() + 2, S_SUB, CYAN_HINT);
					}
				} else if (row instanceof EnchantGridRow gr) {
					int gap = 12;
					int colW = Math.max(60, (innerW - gap) / 2);
					// Each cell is trimmed to colW - 4. The right column starts at padX + colW +
					// gap, so with colW 112 it begins at x 128.
					drawScaledTrimmed(g, font, gr.left(), padX + 2, gr.y() + 1, S_ITEM, colW - 4, TEXT_BRIGHT);
					if (gr.right() != null) {
						drawScaledTrimmed(g, font, gr.right(), padX + colW + gap, gr.y() + 1, S_ITEM, colW - 4, TEXT_BRIGHT);
					}
				} else if (row instanceof SplitItemRow sp) {
					// Without a badge, the left text may use innerW - 4. With a badge, it gets
					// what is left after the badge and a 10-unit gap, but never less than 80.
					int badgePx = sp.rightBadge() != null ? scaledWidth(font, sp.rightBadge(), S_SUB) : 0;
					int maxLeftPx = sp.rightBadge() != null ? Math.max(80, innerW - badgePx - 10) : innerW - 4;
					drawScaledTrimmed(g, font, sp.left(), padX + 2, sp.y() + 1, S_ITEM, maxLeftPx, TEXT_BRIGHT);
					if (sp.rightBadge() != null) {
						int bx = padX + innerW - badgePx;
						// Drawn with a white default color, so the badge component's own styles
						// decide how it looks.
						drawScaledComponent(g, font, sp.rightBadge(), bx, sp.y() + 2, S_SUB, 0xFFFFFFFF);
					}
				} else if (row instanceof IndentedBarTextRow ib) {
					// Indented to padX+10 so it clears the accent bar at padX+4, which is 2 px
					// wide.
					drawScaledString(g, font, ib.text(), padX + 10, ib.y() + 1, ib.relScale(), TEXT_DESC_ICE);
				} else if (row instanceof IndentedBarSeqRow iseq) {
					drawScaledSeq(g, font, iseq.seq(), padX + 10, iseq.y() + 1, iseq.relScale(), TEXT_DESC_ICE);
				} else if (row instanceof PlainComponentRow pr) {
					// The only row kind whose default color comes from the row itself. Native
					// extra lines and the footer rely on this.
					drawScaledTrimmed(g, font, pr.comp(), padX + pr.xOffset(), pr.y() + 1, pr.relScale(), innerW - pr.xOffset(), pr.defaultColor());
				}
			}

			g.pose().popPose();
		}

		/**
		 * Fond central "mana focus" + artefacts autour du titre centré.
		 */
		private static void renderTitleBackdropAndArtifacts(
				GuiGraphics g,
				Font font,
				int baseX,
				int baseY,
				float sc,
				int lw,
				int padX,
				int innerW,
				int centerX,
				TitleRow tr,
				double timeSec
		) {
			// Works out the same effective title scale as drawRadiantCenteredTitle, so the halo
			// matches the drawn text. Example: raw width 200, innerW 236 with artifacts gives room
			// 192, effScale = min(1.05, 0.96) = 0.96, and halfTitleW 96.
			int rawTitleW = Math.max(12, font.width(tr.styledTitle()));
			// Artifacts need 44 units of side room. Without them, 12 is reserved. The room never
			// drops below 80.
			int availForTitle = tr.artifactVariant() >= 0 ? Math.max(80, innerW - 44) : Math.max(80, innerW - 12);
			float effScale = Math.min(S_TITLE, (float) availForTitle / (float) rawTitleW);
			int halfTitleW = Math.max(8, Math.round((rawTitleW * effScale) * 0.5f));

			// The pulse swings between 0.72 and 1.00. The low byte of the seed shifts its phase,
			// so different items do not pulse in step.
			float pulse = 0.86f + 0.14f * (float) Math.sin((timeSec * 2.4) + ((tr.itemSeed() & 0xFF) * 0.05));
			int mainRgb = tr.mainRgb();
			int brightRgb = tr.brightRgb();

			// Halo pulsé concentré sur le titre (trois rectangles superposés)
			int cy = tr.y() + 9;
			// Three rectangles stacked from wide to narrow, with alphas 13, 22 and 28 scaled by
			// the pulse. At pulse 1 they stay 13, 22 and 28. The innermost one uses the bright
			// tint.
			fillLogicalRect(g, baseX, baseY, sc, centerX - halfTitleW - 14, cy - 4, centerX + halfTitleW + 14, cy + 5,
					withAlpha(mainRgb, Math.round(13f * pulse)));
			fillLogicalRect(g, baseX, baseY, sc, centerX - halfTitleW - 8, cy - 5, centerX + halfTitleW + 8, cy + 6,
					withAlpha(mainRgb, Math.round(22f * pulse)));
			fillLogicalRect(g, baseX, baseY, sc, centerX - halfTitleW - 2, cy - 4, centerX + halfTitleW + 2, cy + 5,
					withAlpha(brightRgb, Math.round(28f * pulse)));

			// Séparateur central "focus prisme" avec un reflet balayant
			int barY = tr.y() + 18;
			// The wing is at least halfTitleW + 22 or two fifths of innerW, and at most innerW/2 -
			// 4. With innerW 236 and halfTitleW 96, wingHalf is 114, midHalf 68 and coreHalf 28.
			int wingHalf = Math.min((innerW / 2) - 4, Math.max(halfTitleW + 22, (innerW * 2) / 5));
			int midHalf = Math.max(18, (wingHalf * 3) / 5);
			int coreHalf = Math.max(8, wingHalf / 4);
			fillHairlineH(g, baseX, baseY, sc, centerX - wingHalf, centerX + wingHalf, barY, withAlpha(mainRgb, 0x3E));
			fillHairlineH(g, baseX, baseY, sc, centerX - midHalf, centerX + midHalf, barY, withAlpha(mainRgb, 0x94));
			fillHairlineH(g, baseX, baseY, sc, centerX - coreHalf, centerX + coreHalf, barY, withAlpha(brightRgb, 0xE1));
			// A white highlight 8 units wide sweeps ±(midHalf - 6) around the center. With midHalf
			// 68 that is ±62 units. The seed's low 5 bits offset its phase.
			int sweepOffset = (int) Math.round(Math.sin(timeSec * 1.85 + (tr.itemSeed() & 31)) * (midHalf - 6));
			fillHairlineH(g, baseX, baseY, sc, centerX + sweepOffset - 4, centerX + sweepOffset + 4, barY, withAlpha(0xFFFFFF, 0xD2));

			// The center jewel is placed directly in screen pixels: a tinted 3×3 square with a
			// single white pixel in the middle, so its size does not change with scale.
			int sxCenter = baseX + Math.round(centerX * sc);
			int syBar = baseY + Math.round(barY * sc);
			g.fill(sxCenter - 1, syBar - 1, sxCenter + 2, syBar + 2, withAlpha(mainRgb, 0xE6));
			g.fill(sxCenter, syBar, sxCenter + 1, syBar + 1, 0xFFFFFFFF);

			// Items whose variant roll gave -1 get only the halo and separator.
			if (tr.artifactVariant() < 0) return;

			// Artefacts flanquant le titre
			int lx = centerX - halfTitleW - 6;
			int rx = centerX + halfTitleW + 6;
			int minX = padX + 2;
			int maxX = padX + innerW - 2;
			// bob takes only the values -1, 0 or 1. twinkleA runs from 165 to 250, each with its
			// own seed-shifted phase.
			int bob = (int) Math.round(Math.sin((timeSec * 2.8) + (tr.itemSeed() & 15)) * 1.0);
			int twinkleA = 165 + (int) Math.round(85.0 * (0.5 + 0.5 * Math.sin((timeSec * 4.2) + ((tr.itemSeed() >>> 4) & 15))));

			switch (tr.artifactVariant()) {
				case 0 -> { // accolades lumineuses
					// All or nothing for the brackets: the whole variant is skipped unless 10
					// units fit beyond both anchors. The single stars on each side need 15.
					if (lx - 10 < minX || rx + 10 > maxX) break;
					fillPixelPip(g, baseX, baseY, sc, lx, cy, brightRgb, 0xF0);
					fillPixelPip(g, baseX, baseY, sc, rx - 1, cy, brightRgb, 0xF0);
					fillHairlineH(g, baseX, baseY, sc, Math.max(minX, lx - 8), lx - 2, cy - 2, withAlpha(mainRgb, 0xD7));
					fillHairlineH(g, baseX, baseY, sc, Math.max(minX, lx - 12), lx - 3, cy, withAlpha(brightRgb, 0xEB));
					fillHairlineH(g, baseX, baseY, sc, Math.max(minX, lx - 9), lx - 2, cy + 2, withAlpha(mainRgb, 0xAF));
					fillHairlineH(g, baseX, baseY, sc, rx + 2, Math.min(maxX, rx + 8), cy - 2, withAlpha(mainRgb, 0xD7));
					fillHairlineH(g, baseX, baseY, sc, rx + 3, Math.min(maxX, rx + 12), cy, withAlpha(brightRgb, 0xEB));
					fillHairlineH(g, baseX, baseY, sc, rx + 2, Math.min(maxX, rx + 9), cy + 2, withAlpha(mainRgb, 0xAF));
					// 1 seule étoile par côté.
					if (lx - 15 >= minX && rx + 15 <= maxX) {
						fillPixelPip(g, baseX, baseY, sc, lx - 15, cy - 1 + bob, 0xFFFFFF, twinkleA);
						fillPixelPip(g, baseX, baseY, sc, rx + 14, cy - 1 - bob, 0xFFFFFF, twinkleA);
					}
				}
				case 1 -> { // fioles (verre + fluide)
					// Décalage vertical des gouttelettes choisi par le seed.
					int dyAsym = ((tr.itemSeed() >>> 9) & 1) == 0 ? -1 : 1;
					// Each side is tested on its own and skipped with continue, so a narrow card
					// can show one vial without the other.
					for (int side : new int[] { -1, 1 }) {
						int bx = side < 0 ? lx - 2 : rx + 2;
						if (bx - 2 < minX || bx + 2 > maxX) continue;
						// The two vials bob in opposite directions, which mirrors the motion.
						int cyLocal = cy + (side < 0 ? bob : -bob);
						fillHairlineV(g, baseX, baseY, sc, bx, cyLocal - 1, cyLocal + 2, withAlpha(mainRgb, 0xDC)); // col
						fillHairlineH(g, baseX, baseY, sc, bx - 1, bx + 2, cyLocal, withAlpha(mainRgb, 0xDC)); // anneau
						fillPixelPip(g, baseX, baseY, sc, bx, cyLocal, 0xFFFFFF, 0xF8); // cœur du verre
						// gouttelettes de part et d'autre de la ligne médiane
						int s1 = bx + side * 5;
						int s2 = bx + side * 9;
						if (s1 >= minX && s1 + 1 <= maxX) {
							// min/max keeps the range increasing on the left side, where side*2 is
							// negative. With bx 50 and side -1, s1 is 45 and the fill covers 43 to
							// 46.
							fillHairlineH(g, baseX, baseY, sc, Math.min(s1, s1 + side * 2), Math.max(s1, s1 + side * 2) + 1, cy - 2 * dyAsym,
									withAlpha(brightRgb, 0xD7));
						}
						if (s2 >= minX && s2 < maxX) {
							fillPixelPip(g, baseX, baseY, sc, s2, cy + 2 * dyAsym, 0xFFFFFF, twinkleA);
						}
					}
				}
				case 2 -> { // pince alchimique discrète
					// The clamp needs 13 units beyond both anchors or nothing is drawn. The two
					// extra twinkling pips appear only for rarity tier 4 and above, and only when
					// 15 units fit.
					if (lx - 13 < minX || rx + 13 > maxX) break;
					// Barres latérales → traverse centrale → pastilles terminales
					fillHairlineV(g, baseX, baseY, sc, lx - 1, cy - 2, cy + 3, withAlpha(brightRgb, 0xE6));
					fillHairlineV(g, baseX, baseY, sc, rx + 1, cy - 2, cy + 3, withAlpha(brightRgb, 0xE6));
					fillHairlineH(g, baseX, baseY, sc, lx - 11, lx + 1, cy, withAlpha(mainRgb, 0xE1));
					fillHairlineH(g, baseX, baseY, sc, rx, rx + 12, cy, withAlpha(mainRgb, 0xE1));
					fillPixelPip(g, baseX, baseY, sc, lx - 12, cy, 0xFFFFFF, 0xF5);
					fillPixelPip(g, baseX, baseY, sc, rx + 12, cy, 0xFFFFFF, 0xF5);
					if (tr.rarityTier() >= 4 && lx - 15 >= minX && rx + 15 <= maxX) {
						fillPixelPip(g, baseX, baseY, sc, lx - 15, cy + bob, brightRgb, twinkleA);
						fillPixelPip(g, baseX, baseY, sc, rx + 15, cy - bob, brightRgb, twinkleA);
					}
				}
				case 3 -> { // étoiles argentées
					// Each side draws a vertical bar with two tinted pips, and then a small
					// animated cross 5 units further out when it fits.
					for (int side : new int[] { -1, 1 }) {
						int bx = side < 0 ? lx - 1 : rx + 1;
						if (bx - 3 < minX || bx + 3 > maxX) continue;
						fillHairlineV(g, baseX, baseY, sc, bx, cy - 2, cy + 3, withAlpha(brightRgb, 0xE6));
						fillPixelPip(g, baseX, baseY, sc, bx - side, cy - 3, mainRgb, 0xC3);
						fillPixelPip(g, baseX, baseY, sc, bx - side, cy + 3, mainRgb, 0xC3);
						// éclat unique, légèrement animé
						int starX = bx + side * 5;
						if (starX - 1 >= minX && starX + 2 <= maxX) {
							int sy = cy + (side < 0 ? bob : -bob);
							fillHairlineH(g, baseX, baseY, sc, starX - 1, starX + 2, sy, withAlpha(brightRgb, twinkleA));
							fillHairlineV(g, baseX, baseY, sc, starX, sy - 1, sy + 2, withAlpha(brightRgb, twinkleA));
							fillPixelPip(g, baseX, baseY, sc, starX, sy, 0xFFFFFF, 0xFA);
						}
					}
				}
				// Three nodes at 0, 5 and 10 units outward, joined by faint segments. A side is
				// skipped when its outermost node falls outside the bounds.
				case 4 -> { // constellation minimaliste (séquence de points reliés)
					for (int side : new int[] { -1, 1 }) {
						int n1x = side < 0 ? lx - 1 : rx + 1;
						int n2x = n1x + side * 5;
						int n3x = n1x + side * 10;
						if (n3x < minX || n3x >= maxX) continue;
						fillHairlineH(g, baseX, baseY, sc, Math.min(n1x, n2x), Math.max(n1x, n2x) + 1, cy - 1, withAlpha(mainRgb, 0x55));
						fillHairlineH(g, baseX, baseY, sc, Math.min(n2x, n3x), Math.max(n2x, n3x) + 1, cy + 1, withAlpha(mainRgb, 0x46));
						fillPixelPip(g, baseX, baseY, sc, n1x, cy + 1, 0xFFFFFF, 0xF5);
						fillPixelPip(g, baseX, baseY, sc, n2x, cy - 2, brightRgb, 0xE1);
						fillPixelPip(g, baseX, baseY, sc, n3x, cy + 1 + bob, 0xFFFFFF, twinkleA);
					}
				}
				// Reached by variant 5, since chooseArtifactVariant only returns 0 to 5 or -1.
				// Both prisms are drawn or neither.
				default -> { // prismes doubles discrets
					if (lx - 6 < minX || rx + 7 > maxX) break;
					fillHairlineV(g, baseX, baseY, sc, lx - 6, cy - 3, cy + 4, withAlpha(mainRgb, 0xDC));
					fillHairlineH(g, baseX, baseY, sc, lx - 6, lx - 2, cy - 3, withAlpha(brightRgb, 0xE6));
					fillHairlineH(g, baseX, baseY, sc, lx - 6, lx - 2, cy + 3, withAlpha(brightRgb, 0xE6));
					fillPixelPip(g, baseX, baseY, sc, lx - 3, cy, 0xFFFFFF, twinkleA);

					fillHairlineV(g, baseX, baseY, sc, rx + 6, cy - 3, cy + 4, withAlpha(mainRgb, 0xDC));
					fillHairlineH(g, baseX, baseY, sc, rx + 2, rx + 6, cy - 3, withAlpha(brightRgb, 0xE6));
					fillHairlineH(g, baseX, baseY, sc, rx + 2, rx + 6, cy + 3, withAlpha(brightRgb, 0xE6));
					fillPixelPip(g, baseX, baseY, sc, rx + 3, cy, 0xFFFFFF, twinkleA);
				}
			}
		}

		/**
		 * Rendu du titre en trois passes :
		 *   1. ombre portée décalée (+0.85,+0.85) dans une teinte sombre de la couleur principale ;
		 *   2. glyphe principal en couleur brillante pleinement opaque ;
		 *   3. reflet haut blanc légèrement au-dessus, avec un alpha scintillant animé.
		 */
		private static void drawRadiantCenteredTitle(GuiGraphics g, Font font, TitleRow tr, int lw, int innerW, double timeSec) {
			Component comp = tr.styledTitle();
			// A floor of 1 avoids division by zero in the scale below.
			int rawW = Math.max(1, font.width(comp));
			int availW = tr.artifactVariant() >= 0 ? Math.max(80, innerW - 44) : Math.max(80, innerW - 12);
			float effScale = Math.min(S_TITLE, (float) availW / (float) rawW);
			float drawW = rawW * effScale;
			// Centered on the full logical width, not the inner area. With lw 244 and a drawn
			// width of 192, drawX is 26.
			float drawX = (lw - drawW) * 0.5f;
			float drawY = tr.y() + 6.2f;

			// The shadow is the main color scaled to 28% with alpha 0xDD. Example: 0x38BDF8
			// becomes 0x103545, drawn as 0xDD103545.
			int darkShadow = darkenRgb(tr.mainRgb(), 0.28f) | 0xDD000000;
			// The reflection alpha moves between 36 and 64.
			int shimmerAlpha = 36 + (int) Math.round(28.0 * (0.5 + 0.5 * Math.sin((timeSec * 3.0) + (tr.itemSeed() & 7))));
			int bloomColor = withAlpha(0xFFFFFF, shimmerAlpha);

			// 1) Ombre portée (offset +0.85,+0.85). shadow=false pour éviter
			//    le drop natif de Minecraft qui doublerait l'effet.
			g.pose().pushPose();
			g.pose().translate(drawX + 0.85f, drawY + 0.85f, 0f);
			g.pose().scale(effScale, effScale, 1f);
			// The stripped copy has no span colors, so the dark shadow color tints every glyph
			// evenly.
			g.drawString(font, stripColorsForShadow(comp), 0, 0, darkShadow, false);
			g.pose().popPose();

			// 2) Glyphe principal, pleinement opaque.
			g.pose().pushPose();
			g.pose().translate(drawX, drawY, 0f);
			g.pose().scale(effScale, effScale, 1f);
			// Every span built by stylizeTitleWithMusketeer carries its own color. The argument
			// here sets only alpha and a default for uncolored text.
			g.drawString(font, comp, 0, 0, tr.brightRgb() | 0xFF000000, false);
			g.pose().popPose();

			// 3) Reflet haut : blanc + alpha doux, légèrement au-dessus du glyphe.
			g.pose().pushPose();
			// The highlight is raised 0.3 units, so only a thin lighter edge shows above the main
			// glyphs.
			g.pose().translate(drawX, drawY - 0.3f, 0f);
			g.pose().scale(effScale, effScale, 1f);
			g.drawString(font, stripColorsForShadow(comp), 0, 0, bloomColor, false);
			g.pose().popPose();
		}

		// ---- Scaled/rect fill primitives ----
		private static void fillLogicalRect(GuiGraphics g, int baseX, int baseY, float sc, int lx0, int ly0, int lx1, int ly1, int color) {
			// Each corner is rounded on its own, so shapes can snap by a pixel at fractional
			// scales. For example, 10 units at 0.86 gives 8.6, which becomes 9. Rectangles that
			// collapse to zero width or height are skipped.
			int sx0 = baseX + Math.round(lx0 * sc);
			int sy0 = baseY + Math.round(ly0 * sc);
			int sx1 = baseX + Math.round(lx1 * sc);
			int sy1 = baseY + Math.round(ly1 * sc);
			if (sx1 > sx0 && sy1 > sy0) g.fill(sx0, sy0, sx1, sy1, color);
		}

		/**
		 * Always exactly one screen pixel, whatever the scale, so pips stay sharp.
		 */
		private static void fillPixelPip(GuiGraphics g, int baseX, int baseY, float sc, int lx, int ly, int rgb, int alpha) {
			int sx = baseX + Math.round(lx * sc);
			int sy = baseY + Math.round(ly * sc);
			g.fill(sx, sy, sx + 1, sy + 1, withAlpha(rgb, alpha));
		}

		/**
		 * One screen pixel tall. Skipped when rounding leaves no width.
		 */
		private static void fillHairlineH(GuiGraphics g, int baseX, int baseY, float sc, int lx0, int lx1, int ly, int color) {
			int sx0 = baseX + Math.round(lx0 * sc);
			int sx1 = baseX + Math.round(lx1 * sc);
			int sy = baseY + Math.round(ly * sc);
			if (sx1 > sx0) g.fill(sx0, sy, sx1, sy + 1, color);
		}

		/**
		 * At least one screen pixel tall even when both ends round to the same row.
		 */
		private static void fillHairlineV(GuiGraphics g, int baseX, int baseY, float sc, int lx, int ly0, int ly1, int color) {
			int sx = baseX + Math.round(lx * sc);
			int sy0 = baseY + Math.round(ly0 * sc);
			int sy1 = Math.max(sy0 + 1, baseY + Math.round(ly1 * sc));
			g.fill(sx, sy0, sx + 1, sy1, color);
		}

		/**
		 * Same as fillHairlineV but 2 pixels wide.
		 */
		private static void fillAccentBarV(GuiGraphics g, int baseX, int baseY, float sc, int lx, int ly0, int ly1, int color) {
			int sx = baseX + Math.round(lx * sc);
			int sy0 = baseY + Math.round(ly0 * sc);
			int sy1 = Math.max(sy0 + 1, baseY + Math.round(ly1 * sc));
			g.fill(sx, sy0, sx + 2, sy1, color);
		}

		// ---- Scaled text helpers ----
		private static int scaledWidth(Font font, String s, float relScale) {
			// Returns the width in logical units, rounded up. Width 100 at 0.86 gives 86, and 101
			// gives 87.
			return (int) Math.ceil(font.width(s) * relScale);
		}

		private static int scaledWidth(Font font, Component c, float relScale) {
			return (int) Math.ceil(font.width(c) * relScale);
		}

		/**
		 * Body text uses the vanilla drop shadow, unlike the title passes, which draw their own.
		 */
		private static void drawScaledString(GuiGraphics g, Font font, String text, int x, int y, float relScale, int color) {
			g.pose().pushPose();
			g.pose().translate(x, y, 0f);
			g.pose().scale(relScale, relScale, 1f);
			g.drawString(font, text, 0, 0, color, true);
			g.pose().popPose();
		}

		private static void drawScaledComponent(GuiGraphics g, Font font, Component comp, int x, int y, float relScale, int color) {
			g.pose().pushPose();
			g.pose().translate(x, y, 0f);
			g.pose().scale(relScale, relScale, 1f);
			g.drawString(font, comp, 0, 0, color, true);
			g.pose().popPose();
		}

		private static void drawScaledSeq(GuiGraphics g, Font font, FormattedCharSequence seq, int x, int y, float relScale, int color) {
			g.pose().pushPose();
			g.pose().translate(x, y, 0f);
			g.pose().scale(relScale, relScale, 1f);
			g.drawString(font, seq, 0, 0, color, true);
			g.pose().popPose();
		}

		/**
		 * A null component draws nothing. The logical limit is divided by the scale to get font
		 * pixels, with a floor of 24. Example: 108 units at 0.92 allows 117 font pixels.
		 */
		private static void drawScaledTrimmed(GuiGraphics g, Font font, Component comp, int x, int y, float relScale, int maxLogicalPx, int color) {
			if (comp == null) return;
			int maxFontPx = Math.max(24, (int) Math.floor(maxLogicalPx / relScale));
			if (font.width(comp) <= maxFontPx) {
				drawScaledComponent(g, font, comp, x, y, relScale, color);
				return;
			}
			// Trop large : tronque à la largeur disponible et ajoute une ellipse grise.
			String ellipsis = "\u2026";
			// The ellipsis width is taken off first, leaving at least 16. substrByWidth keeps the
			// original styles, and the dark gray ellipsis is joined as a composite sequence in
			// visual order.
			int avail = Math.max(16, maxFontPx - font.width(ellipsis));
			FormattedText sub = font.substrByWidth(comp, avail);
			FormattedCharSequence seq = FormattedCharSequence.composite(
					Language.getInstance().getVisualOrder(sub),
					Component.literal(ellipsis).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
			drawScaledSeq(g, font, seq, x, y, relScale, color);
		}
	}

	/**
	 * Registered on the default game event bus, unlike the outer class, which listens on the mod
	 * bus.
	 */
	@EventBusSubscriber(modid = "deep_lucky_block", value = Dist.CLIENT)
	public static final class GameEvents {
		private GameEvents() {
		}

		/**
		 * The shared gate for all three tooltip handlers: a non-empty stack that came from a lucky
		 * block and has at least one enchantment.
		 */
		private static boolean shouldUseSystemWindow(ItemStack stack) {
			return stack != null && !stack.isEmpty() && DeepNbt.isLuckyBlockOrigin(stack) && !DeepEnchant.map(stack).isEmpty();
		}

		// =================================================================
		// GATHER COMPONENTS
		// =================================================================
		@SubscribeEvent(priority = EventPriority.LOW)
		public static void onGatherComponents(RenderTooltipEvent.GatherComponents event) {
			ItemStack stack = event.getItemStack();
			// Resetting here means a stale page count can never let the scroll handler take the
			// wheel while another item is hovered.
			if (!shouldUseSystemWindow(stack)) {
				activeTotalShiftPages = 1;
				currentShiftPage = 0;
				return;
			}

			Map<Enchantment, Integer> map = DeepEnchant.map(stack);
			if (map.isEmpty()) return;

			Minecraft mc = Minecraft.getInstance();
			if (mc == null || mc.font == null) return;
			Font font = mc.font;
			Player viewer = mc.player;

			// The page goes back to 0 when a different stack is hovered and whenever the detail
			// key is released, so each new detail view starts on page 1.
			boolean shift = EnchantmentTooltipFixProcedure.isDetailKeyDown();
			if (!ItemStack.isSameItemSameComponents(stack, trackedStack)) {
				trackedStack = stack.copy();
				currentShiftPage = 0;
			}
			if (!shift) {
				currentShiftPage = 0;
				activeTotalShiftPages = 1;
			}

			List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
			if (elements.isEmpty()) return;

			// The first element is treated as the item name. If it is not text, the stack's hover
			// name is used instead.
			Component rawItemTitle = extractComponent(elements.get(0));
			if (rawItemTitle == null) rawItemTitle = stack.getHoverName();

			List<TooltipComponent> preservedImages = new ArrayList<>();
			List<Component> nativeExtraLines = new ArrayList<>();
			// Image components are kept and added back after the card. Text lines are kept only
			// when they are not blank and are not already handled by the system view.
			for (int i = 1; i < elements.size(); i++) {
				Either<FormattedText, TooltipComponent> el = elements.get(i);
				if (el.right().isPresent()) {
					preservedImages.add(el.right().get());
				} else if (el.left().isPresent()) {
					Component c = extractComponent(el);
					if (c != null && !EnchantmentTooltipFixProcedure.isSystemManagedComponent(c) && !c.getString().isBlank()) {
						nativeExtraLines.add(c);
					}
				}
			}

			// Sorting by id string keeps grid order, the seed and the paging stable no matter how
			// the map is ordered. Missing ids sort first as an empty string.
			List<Map.Entry<Enchantment, Integer>> entries = new ArrayList<>(map.entrySet());
			entries.sort(Comparator.comparing(e -> {
				var id = DeepEnchant.getKeySafe(e.getKey());
				return id == null ? "" : id.toString();
			}));
			// Synergies actives pour ce stack, vues par le joueur observateur.
			List<EnchantmentComboRegistry.ComboDef> activeCombos = EnchantmentComboRegistry.getActiveCombosOnStack(stack, viewer);
			// Rarity, seed, variant and colors are all derived from the sorted entries, so one
			// item looks the same from frame to frame.
			int maxRarityTier = computeMaxRarityTier(entries, activeCombos);
			int itemSeed = computeDeterministicSeed(stack, rawItemTitle, entries);
			int artifactVariant = chooseArtifactVariant(maxRarityTier, itemSeed);
			int mainPrestigeRgb = prestigeMainRgb(maxRarityTier);
			// Teinte d'aura : si l'item a une aura et une rareté >= 2, la couleur principale
			// est fondue à 30% vers la couleur d'aura.
			int auraRgb = EnchantAura.auraColor(stack) & 0xFFFFFF;
			// Only when there is an aura color and the tier is at least 2. Example: 0x38BDF8
			// blended 30% toward 0xFF0000 gives 0x7484AE.
			if (auraRgb != 0 && maxRarityTier >= 2) {
				mainPrestigeRgb = blendRgb(mainPrestigeRgb, auraRgb, 0.30f);
			}
			// The bright tint is the main color moved 72% toward white. Example: 0x38BDF8 becomes
			// 0xC7EDFD.
			int brightPrestigeRgb = blendRgb(mainPrestigeRgb, 0xFFFFFF, 0.72f);
			Component styledTitle = stylizeTitleWithMusketeer(rawItemTitle, brightPrestigeRgb);
			// Measured at full S_TITLE, before any fit scaling, to set a minimum card width.
			int titleScaledW = (int) Math.ceil(font.width(styledTitle) * S_TITLE);

			int totalEnchants = entries.size();
			boolean fr = TranslationFallback.isFrench();
			// The screen size is floored at 280×180 for layout math. The width cap is min(screenW
			// - 24, 372) but at least 240, so a 1000-wide screen allows 372 and a 300-wide one
			// allows 276.
			int screenW = Math.max(280, event.getScreenWidth());
			int screenH = Math.max(180, event.getScreenHeight());
			int padX = 4;

			// Hard limits (logical coordinates scaled later by fitScale).
			int maxAllowedW = Math.max(240, Math.min(screenW - 24, 372));
			// Start widths are 320 for detail and 244 for compact. The card widens to fit the
			// title plus padding and artifact room (48, otherwise 20), and never beyond the cap.
			int logicalW = shift ? 320 : 244;
			int minTitleBoxW = titleScaledW + padX * 2 + (artifactVariant >= 0 ? 48 : 20);
			logicalW = Math.min(maxAllowedW, Math.max(logicalW, minTitleBoxW));

			// The compact grid needs twice the widest entry plus 30. A widest entry of 110 asks
			// for 250 units.
			if (!shift && totalEnchants >= 3) {
				int maxColPx = 0;
				for (Map.Entry<Enchantment, Integer> e : entries) {
					var id = DeepEnchant.getKeySafe(e.getKey());
					if (id == null) continue;
					Component c = decorateEnchantBullet(
							e.getKey(),
							EnchantmentTooltipFixProcedure.formatEnchantTitle(e.getKey(), id, e.getValue()),
							false);
					maxColPx = Math.max(maxColPx, (int) Math.ceil(font.width(c) * S_ITEM));
				}
				logicalW = Math.min(maxAllowedW, Math.max(logicalW, maxColPx * 2 + 30));
			} else {
				// List layouts measure each row plus 22. In detail mode a rarity badge adds its
				// own width plus 10, matching the SplitItemRow that will hold it.
				for (Map.Entry<Enchantment, Integer> e : entries) {
					var id = DeepEnchant.getKeySafe(e.getKey());
					if (id == null) continue;
					Component leftC = decorateEnchantBullet(
							e.getKey(),
							EnchantmentTooltipFixProcedure.formatEnchantTitle(e.getKey(), id, e.getValue()),
							shift);
					int rowW = (int) Math.ceil(font.width(leftC) * S_ITEM) + 22;
					if (shift && EnchantmentTooltipFixProcedure.isModEnchantmentId(id)) {
						Rarity rar = CustomEnchantment.getRarityByPath(id.getPath());
						if (rar != null) {
							rowW += (int) Math.ceil(font.width(CustomEnchantment.formatRarityBadge(rar)) * S_SUB) + 10;
						}
					}
					logicalW = Math.min(maxAllowedW, Math.max(logicalW, rowW));
				}
			}

			// Each synergy line must fit its star, name and tier badge.
			for (EnchantmentComboRegistry.ComboDef c : activeCombos) {
				int comboLineW = (int) Math.ceil(font.width(Component.literal("✦ ").append(c.translatedName())) * S_ITEM)
						+ (int) Math.ceil(font.width(c.tier().badge()) * S_SUB)
						+ 24;
				logicalW = Math.min(maxAllowedW, Math.max(logicalW, comboLineW));
			}

			// From here curY is the top of the next row in logical units. Each row stores its own
			// y, and the renderer draws at those offsets.
			int innerW = logicalW - padX * 2;
			List<CardRow> rows = new ArrayList<>();
			int curY = 2;

			// The title row is 21 tall, and the next section starts 2 units below it.
			rows.add(new TitleRow(styledTitle, mainPrestigeRgb, brightPrestigeRgb, maxRarityTier, artifactVariant, itemSeed, curY, 21));
			curY += 23;

			String enchHeaderFmt = TranslationFallback.resolve("tooltip.deep_lucky_block.system.section_enchantments");
			// The count fills a %s in the translated pattern. Without a translation, a built-in
			// pattern is chosen by language.
			String enchHeader = String.format(Locale.ROOT, enchHeaderFmt != null ? enchHeaderFmt
					: (fr ? "❖ ENCHANTEMENTS (%s)" : "❖ ENCHANTMENTS (%s)"), totalEnchants);

			if (!shift) {
				rows.add(new SectionHeaderRow(enchHeader, "", false, curY, 10));
				curY += 12;

				List<Component> formatted = new ArrayList<>(totalEnchants);
				for (Map.Entry<Enchantment, Integer> e : entries) {
					var id = DeepEnchant.getKeySafe(e.getKey());
					if (id == null) continue;
					formatted.add(decorateEnchantBullet(
							e.getKey(),
							EnchantmentTooltipFixProcedure.formatEnchantTitle(e.getKey(), id, e.getValue()),
							false));
				}

				int rowH = 10;
				// Three or more entries go into two columns, giving ceil(n/2) rows, so 5 entries
				// make 3 rows and the last has no right cell. Fewer entries get one line each.
				if (formatted.size() >= 3) {
					for (int i = 0; i < formatted.size(); i += 2) {
						Component left = formatted.get(i);
						Component right = i + 1 < formatted.size() ? formatted.get(i + 1) : null;
						rows.add(new EnchantGridRow(left, right, curY, rowH));
						curY += rowH + 1;
					}
				} else {
					for (Component item : formatted) {
						rows.add(new PlainComponentRow(item, S_ITEM, TEXT_BRIGHT, 2, curY, rowH));
						curY += rowH + 1;
					}
				}
			} else {
				// Marks detail mode as live for the scroll handler's 180 ms window.
				lastShiftTooltipNs = System.nanoTime();
				// Pages are ceil(n/4), so 9 enchantments give 3 pages. A page index left over from
				// a larger list falls back to 0.
				int totalPages = Math.max(1, (totalEnchants + MAX_SHIFT_ENCHANTS_PER_PAGE - 1) / MAX_SHIFT_ENCHANTS_PER_PAGE);
				activeTotalShiftPages = totalPages;
				if (currentShiftPage >= totalPages) currentShiftPage = 0;

				// The hint appears only when there is more than one page. It shows a 1-based page
				// number.
				String scrollHint = "";
				if (totalPages > 1) {
					String tpl = TranslationFallback.resolve("tooltip.deep_lucky_block.system.scroll_hint");
					scrollHint = String.format(Locale.ROOT, tpl != null ? tpl : (fr ? "⟳ Molette %s/%s" : "⟳ Scroll %s/%s"),
							currentShiftPage + 1, totalPages);
				}
				rows.add(new SectionHeaderRow(enchHeader, scrollHint, false, curY, 10));
				curY += 12;

				int startIdx = currentShiftPage * MAX_SHIFT_ENCHANTS_PER_PAGE;
				int endIdx = Math.min(totalEnchants, startIdx + MAX_SHIFT_ENCHANTS_PER_PAGE);
				// The description width is in font pixels: (innerW - 14) / 0.80 with a floor of
				// 140, so innerW 312 gives 372. The line height comes to 9.
				int descMaxFontPx = Math.max(140, (int) Math.floor((innerW - 14) / S_DESC));
				int descLineH = Math.max(8, (int) Math.ceil(9 * S_DESC) + 1);

				// Entries without an id are skipped, so a page can show fewer than four items.
				for (int i = startIdx; i < endIdx; i++) {
					Map.Entry<Enchantment, Integer> e = entries.get(i);
					Enchantment ench = e.getKey();
					int lvl = e.getValue();
					var id = DeepEnchant.getKeySafe(ench);
					if (id == null) continue;

					Component leftTitle = decorateEnchantBullet(ench, EnchantmentTooltipFixProcedure.formatEnchantTitle(ench, id, lvl), true);
					Component rightBadge = null;
					if (EnchantmentTooltipFixProcedure.isModEnchantmentId(id)) {
						Rarity rar = CustomEnchantment.getRarityByPath(id.getPath());
						if (rar != null) rightBadge = CustomEnchantment.formatRarityBadge(rar);
					}

					rows.add(new SplitItemRow(leftTitle, rightBadge, false, curY, 10));
					curY += 11;

					String cleanDesc = EnchantmentTooltipFixProcedure.resolveCleanDescription(id, lvl);
					if (cleanDesc != null && !cleanDesc.isBlank()) {
						// Curse enchantments get a red bar, and all others get a cyan one.
						// Descriptions are cut to 6 lines.
						int barCol = CustomEnchantment.isCurseMod(ench) ? 0xAAEF4444 : 0xAA38BDF8;
						List<String> wrapped = wrapDescriptionItalic(font, cleanDesc, descMaxFontPx, 6);
						for (String line : wrapped) {
							rows.add(new IndentedBarTextRow(line, barCol, S_DESC, curY, descLineH));
							curY += descLineH;
						}
					}
					// Spacers go only between entries, never after the last one on a page.
					if (i < endIdx - 1) {
						rows.add(new SpacerRow(curY, 5));
						curY += 5;
					}
				}
			}

			// =============================================================
			// WEAPON SKILLS
			// =============================================================
			List<WeaponSkill.Entry> skillList;
			// Any failure while reading skills counts as having none, so the section is simply
			// left out.
			try {
				skillList = WeaponSkill.allOn(stack);
			} catch (Throwable ignoredSkills) {
				skillList = new ArrayList<>();
			}
			if (!skillList.isEmpty()) {
				curY += 5;
				String skillFmt = TranslationFallback.resolve("tooltip.deep_lucky_block.system.section_skills");
				String skillHeader = String.format(Locale.ROOT,
						skillFmt != null ? skillFmt : (fr ? "❖ COMPÉTENCES (%s)" : "❖ SKILLS (%s)"),
						skillList.size());
				rows.add(new SectionHeaderRow(skillHeader, "", false, curY, 10));
				curY += 12;

				List<Component> skillTitles = new ArrayList<>(skillList.size());
				for (WeaponSkill.Entry sk : skillList) {
					skillTitles.add(skillTitle(stack, sk, shift));
				}

				// Compact mode uses the same rule as the enchantments: a two-column grid from
				// three skills up.
				if (!shift) {
					if (skillTitles.size() >= 3) {
						for (int sg = 0; sg < skillTitles.size(); sg += 2) {
							Component skLeft = skillTitles.get(sg);
							Component skRight = sg + 1 < skillTitles.size() ? skillTitles.get(sg + 1) : null;
							rows.add(new EnchantGridRow(skLeft, skRight, curY, 10));
							curY += 11;
						}
					} else {
						for (Component skOnly : skillTitles) {
							rows.add(new PlainComponentRow(skOnly, S_ITEM, TEXT_BRIGHT, 2, curY, 10));
							curY += 11;
						}
					}
				} else {
					// Same width and line height math as the enchantment descriptions.
					int skDescFontPx = Math.max(140, (int) Math.floor((innerW - 14) / S_DESC));
					int skDescLineH = Math.max(8, (int) Math.ceil(9 * S_DESC) + 1);
					for (int si = 0; si < skillList.size(); si++) {
						WeaponSkill.Entry sk = skillList.get(si);
						rows.add(new SplitItemRow(skillTitles.get(si), null, false, curY, 10));
						curY += 11;
						// Ligne de déclenchement (geste + recharge éventuelle).
						for (String line : wrapDescriptionItalic(font, skillTrigger(sk, fr), skDescFontPx, 2)) {
							rows.add(new IndentedBarTextRow(line, 0xAA38BDF8, S_DESC, curY, skDescLineH));
							curY += skDescLineH;
						}
						// Description : description propre de l'enchant porteur (memes lignes que la section
						// Enchantements) — fallback sur les cles skill.*.{1,2}.
						String skDesc = skillDescription(stack, sk);
						if (skDesc != null && !skDesc.isBlank()) {
							for (String line : wrapDescriptionItalic(font, skDesc, skDescFontPx, 6)) {
								rows.add(new IndentedBarTextRow(line, 0xAA38BDF8, S_DESC, curY, skDescLineH));
								curY += skDescLineH;
							}
						}
						// A 4-unit gap between skills but not after the last one.
						if (si < skillList.size() - 1) curY += 4;
					}
				}
			}

			if (!activeCombos.isEmpty()) {
				curY += 5;
				String comboHeader;
				// Plural header with a count for several synergies, singular header without a
				// count for one.
				if (activeCombos.size() > 1) {
					String fmt = TranslationFallback.resolve("tooltip.deep_lucky_block.system.section_combos");
					comboHeader = String.format(Locale.ROOT, fmt != null ? fmt : (fr ? "❖ SYNERGIES ACTIVES (%s)" : "❖ ACTIVE SYNERGIES (%s)"), activeCombos.size());
				} else {
					String s = TranslationFallback.resolve("tooltip.deep_lucky_block.system.section_combo");
					comboHeader = s != null ? s : (fr ? "❖ SYNERGIE ACTIVE" : "❖ ACTIVE SYNERGY");
				}
				rows.add(new SectionHeaderRow(comboHeader, "", true, curY, 10));
				curY += 12;

				int synDescFontPx = Math.max(140, (int) Math.floor((innerW - 14) / S_DESC));
				int synPiecesFontPx = Math.max(150, (int) Math.floor((innerW - 12) / S_SUB));
				int synDescLineH = Math.max(8, (int) Math.ceil(9 * S_DESC) + 1);
				int synSubLineH = Math.max(7, (int) Math.ceil(9 * S_SUB) + 1);
				for (int ci = 0; ci < activeCombos.size(); ci++) {
					EnchantmentComboRegistry.ComboDef c = activeCombos.get(ci);
					Component leftCombo = Component.literal("§6✦ ").append(c.translatedName());
					// The tier badge is right-aligned, and the gold leader joins it to the name.
					rows.add(new SplitItemRow(leftCombo, c.tier().badge(), true, curY, 10));
					curY += 11;
					// Descriptions and piece lists appear only in detail mode.
					if (shift) {
						String resolvedDesc = TranslationFallback.resolve(c.descKey());
						// An empty translation falls back to the combo's own translated
						// description.
						if (resolvedDesc == null || resolvedDesc.isBlank()) resolvedDesc = c.translatedDesc().getString();
						for (String line : wrapDescriptionItalic(font, resolvedDesc, synDescFontPx, 6)) {
							rows.add(new IndentedBarTextRow(line, 0xBBF59E0B, S_DESC, curY, synDescLineH));
							curY += synDescLineH;
						}
						curY += 2;
						MutableComponent piecesLine = TranslationFallback
								.translatableOrFallback("tooltip.deep_lucky_block.combo_pieces_label", fr ? "Pièces : " : "Pieces: ")
								.withStyle(ChatFormatting.AQUA)
								.append(EnchantmentComboRegistry.buildComboPiecesSummary(c, viewer));
						// Split in font pixels at S_SUB, (innerW - 12) / 0.75 with a floor of 150,
						// and capped at 5 lines.
						List<FormattedCharSequence> pieceSplits = font.split(piecesLine, synPiecesFontPx);
						int maxPieceLines = Math.min(5, pieceSplits.size());
						for (int pi = 0; pi < maxPieceLines; pi++) {
							rows.add(new IndentedBarSeqRow(pieceSplits.get(pi), 0x6638BDF8, S_SUB, curY, synSubLineH));
							curY += synSubLineH;
						}
					}
					if (ci < activeCombos.size() - 1) curY += 4;
				}
			}

			// The combat summary is built only in detail mode.
			Component combatSummary = shift
					? EnchantmentTooltipFixProcedure.buildCompactCombatSummary(stack)
					: null; // Compact : pas de recap de combat hors mode détail.
			// The rule and the extra section appear only when there is at least one native line or
			// a summary.
			if (!nativeExtraLines.isEmpty() || combatSummary != null) {
				curY += 4;
				rows.add(new RuleRow(0x5038BDF8, curY, 5));
				curY += 7;
				int attrLineH = Math.max(8, (int) Math.ceil(9 * S_ATTR) + 1);
				for (Component extra : nativeExtraLines) {
					rows.add(new PlainComponentRow(extra, S_ATTR, 0xFFCBD5E1, 1, curY, attrLineH));
					curY += attrLineH;
				}
				if (combatSummary != null) {
					curY += 2;
					int dpsLineH = Math.max(8, (int) Math.ceil(9 * S_DESC) + 1);
					rows.add(new PlainComponentRow(combatSummary, S_DESC, TEXT_DESC_ICE, 2, curY, dpsLineH));
					curY += dpsLineH;
				}
			}

			// Compact cards end with a hint about the detail key.
			if (!shift) {
				curY += 3;
				rows.add(new RuleRow(0x3638BDF8, curY, 4));
				curY += 6;
				String holdShift = TranslationFallback.resolve("tooltip.deep_lucky_block.system.hold_shift_compact");
				if (holdShift == null) holdShift = fr ? "▸ Maintenez [SHIFT] pour voir les détails" : "▸ Hold [SHIFT] to view details";
				int footH = Math.max(7, (int) Math.ceil(9 * S_SUB) + 1);
				rows.add(new PlainComponentRow(Component.literal(holdShift).withStyle(ChatFormatting.AQUA), S_SUB, CYAN_HINT, 2, curY, footH));
				curY += footH;
			}

			// Two units of bottom padding below the last row.
			int logicalH = curY + 2;

			// Échelle de base selon la taille d'écran, réduite si besoin pour tenir dans la viewport.
			float baseScale = screenH >= 420 && screenW >= 700 ? 0.94f
					: screenH >= 310 && screenW >= 520 ? 0.86f
					: screenH >= 255 ? 0.78f
					: 0.72f;
			// The scale is the smallest of the base and the width and height fits, and never below
			// 0.5. On an 854×480 screen the base is 0.94. A card 400 tall fits at 0.94, while one
			// 600 tall drops to 458/600 ≈ 0.763.
			float maxScreenFitW = Math.max(150f, screenW - 24f);
			float maxScreenFitH = Math.max(110f, screenH - 22f);
			float fitScale = Math.min(baseScale, Math.min(maxScreenFitW / (float) logicalW, maxScreenFitH / (float) logicalH));
			fitScale = Math.max(0.50f, fitScale);
			// A card with no images kept gets the +2 height compensation.
			boolean singleComponent = preservedImages.isEmpty();

			// The whole list is replaced: the card first, then any preserved images in their
			// original order.
			elements.clear();
			elements.add(Either.right(new SystemCardData(logicalW, logicalH, fitScale, singleComponent, rows)));
			for (TooltipComponent img : preservedImages) elements.add(Either.right(img));

			// The max width is set to the full screen width so the tooltip layout does not limit
			// the card.
			event.setMaxWidth(screenW);
		}

		// =================================================================
		// RENDER PRE
		// =================================================================
		@SubscribeEvent
		public static void onRenderTooltipPre(RenderTooltipEvent.Pre event) {
			ItemStack stack = event.getItemStack();
			if (!shouldUseSystemWindow(stack)) return;
			// Keeps the tooltip's top at least 20 px down, leaving room for the brackets and halo
			// above it.
			if (event.getY() < 20) event.setY(20);
		}

		// =================================================================
		// RENDER COLOR
		// =================================================================
		@SubscribeEvent
		public static void onRenderTooltipColor(RenderTooltipEvent.Color event) {
			ItemStack stack = event.getItemStack();
			// Other items clear the box, so renderImage draws no stale brackets.
			if (!shouldUseSystemWindow(stack)) {
				frameBoxW = 0;
				frameBoxH = 0;
				return;
			}

			event.setBackgroundStart(BG_ABYSS_TOP);
			event.setBackgroundEnd(BG_ABYSS_BOTTOM);
			event.setBorderStart(BORDER_MANA_TOP);
			event.setBorderEnd(BORDER_MANA_BOT);

			Font font = event.getFont();
			List<ClientTooltipComponent> comps = event.getComponents();
			int w = 0;
			// Starting at -2 for a single component cancels the +2 that scaledHeight added, so the
			// brackets fit the real body.
			int h = comps.size() == 1 ? -2 : 0;
			for (ClientTooltipComponent c : comps) {
				w = Math.max(w, c.getWidth(font));
				h += c.getHeight();
			}

			// Read by renderImage later in the same tooltip draw.
			frameBoxX = event.getX();
			frameBoxY = event.getY();
			frameBoxW = w;
			frameBoxH = h;
		}

		// =================================================================
		// SCROLL
		// =================================================================
		@SubscribeEvent
		public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
			// The wheel turns pages only while the detail key is held, more than one page exists,
			// and a detail card was built within the last 180 ms.
			if (!EnchantmentTooltipFixProcedure.isDetailKeyDown() || activeTotalShiftPages <= 1) return;
			if (System.nanoTime() - lastShiftTooltipNs > 180_000_000L) return;
			double dy = event.getScrollDeltaY();
			if (Math.abs(dy) < 0.01) return;
			// Scrolling down goes to the next page and scrolling up to the previous one, wrapping
			// both ways. With 3 pages, going up from page 0 gives (0 - 1 + 3) % 3 = 2.
			if (dy < 0.0) currentShiftPage = (currentShiftPage + 1) % activeTotalShiftPages;
			else currentShiftPage = (currentShiftPage - 1 + activeTotalShiftPages) % activeTotalShiftPages;
			// Cancelling stops the screen from scrolling with the same wheel turn.
			event.setCanceled(true);
		}
	}

	// =====================================================================
	// LOGIC HELPERS
	// =====================================================================
	private static final int MAX_SHIFT_ENCHANTS_PER_PAGE = 4;

	/**
	 * Any active combo sets tier 6. Mod enchantments map their rarity to 0–6, while other
	 * enchantments at level 5 or more give 2. Four or more entries also give at least 2, and six
	 * or more at least 3. Example: four vanilla enchantments at level 3 reach tier 2.
	 */
	private static int computeMaxRarityTier(List<Map.Entry<Enchantment, Integer>> entries, List<EnchantmentComboRegistry.ComboDef> activeCombos) {
		int tier = 0;
		if (!activeCombos.isEmpty()) tier = 6; // combo = palette prisme premium
		for (Map.Entry<Enchantment, Integer> e : entries) {
			var id = DeepEnchant.getKeySafe(e.getKey());
			if (id != null && EnchantmentTooltipFixProcedure.isModEnchantmentId(id)) {
				Rarity r = CustomEnchantment.getRarityByPath(id.getPath());
				if (r != null) {
					int rt = switch (r) {
						case COMMON -> 0;
						case UNCOMMON -> 1;
						case RARE -> 2;
						case VERY_RARE -> 3;
						case EPIC -> 4;
						case MYTHIC -> 5;
						case LEGENDARY -> 6;
					};
					tier = Math.max(tier, rt);
				}
			} else if (e.getValue() >= 5) {
				tier = Math.max(tier, 2);
			}
		}
		if (entries.size() >= 6) tier = Math.max(tier, 3);
		else if (entries.size() >= 4) tier = Math.max(tier, 2);
		return tier;
	}

	/**
	 * Mixes the item, the title text and each sorted id and level into one hash, so the same item
	 * always gets the same artifact and animation phases.
	 */
	private static int computeDeterministicSeed(ItemStack stack, Component rawTitle, List<Map.Entry<Enchantment, Integer>> entries) {
		int h = 0x9E3779B9;
		h = mix32(h ^ stack.getItem().toString().hashCode());
		if (rawTitle != null) h = mix32(h ^ rawTitle.getString().hashCode());
		for (Map.Entry<Enchantment, Integer> e : entries) {
			var id = DeepEnchant.getKeySafe(e.getKey());
			if (id != null) h = mix32(h ^ id.toString().hashCode());
			h = mix32(h ^ (e.getValue() * 0x85EBCA6B));
		}
		return h;
	}

	/**
	 * A shift-xor-multiply bit mixer, so small input changes spread across all 32 bits.
	 */
	private static int mix32(int z) {
		z ^= (z >>> 16);
		z *= 0x7FEB352D;
		z ^= (z >>> 15);
		z *= 0x846CA68B;
		z ^= (z >>> 16);
		return z;
	}

	/**
	 * Variante d'artefact (0 à 5) tirée du seed, ou -1 sans artefact ;
	 * la probabilité d'en avoir un croît avec la rareté.
	 */
	private static int chooseArtifactVariant(int rarityTier, int itemSeed) {
		// Bits 16–23 of the seed are the roll (0–255). The chance of getting an artifact is 52/256
		// ≈ 20% at tier 1, 58% at tier 2, 77% at tier 3 and 91% at tier 4. The variant itself
		// comes from floorMod over 6.
		if (rarityTier <= 0) return -1;
		int roll = (itemSeed >>> 16) & 0xFF;
		int threshold = switch (rarityTier) {
			case 1 -> 52;
			case 2 -> 148;
			case 3 -> 196;
			case 4 -> 232;
			default -> 256; // 5 et 6 : toujours un artefact
		};
		if (roll >= threshold) return -1;
		return Math.floorMod(itemSeed, 6);
	}

	/**
	 * Couleur principale selon le palier de rareté.
	 */
	private static int prestigeMainRgb(int rarityTier) {
		// Tier 0 and any out-of-range value use the default tint.
		return switch (rarityTier) {
			case 1 -> 0x34D399; // turquoise
			case 2 -> 0x38BDF8; // cyan
			case 3 -> 0x60A5FA; // bleu
			case 4 -> 0xC084FC; // violet
			case 5 -> 0xF472B6; // rose
			case 6 -> 0xFACC15; // or
			default -> 0x7DD3FC;
		};
	}

	// =====================================================================
	// TITLE PIXEL FONT / COLOR COHERENCE
	// =====================================================================

	/**
	 * Applique la police pixel sur toutes les parties du titre, même si des spans avaient
	 * déjà une police explicite. Les codes § sont interprétés puis retirés du texte.
	 */
	private static Component stylizeTitleWithMusketeer(Component src, int defaultBrightRgb) {
		// A null title gives an empty component. Each styled run is rebuilt in the pixel font.
		if (src == null) return Component.empty();
		MutableComponent out = Component.empty();

		// The visitor returns empty so visiting always continues through every run.
		src.visit((style, content) -> {
			if (content == null || content.isEmpty()) return Optional.empty();
			appendParsedMusketeerSegments(out, content, style, defaultBrightRgb);
			return Optional.empty();
		}, Style.EMPTY);

		return out;
	}

	/**
	 * Reparse inline of section codes (§a/§2/...). For each text run we append one styled span per
	 * contiguous color region; colors are resolved in buildMusketeerSpan.
	 */
	private static void appendParsedMusketeerSegments(MutableComponent out, String text, Style inheritedStyle, int defaultBrightRgb) {
		// Starts from the run's own color and italic state, then reads § codes in order. Reset
		// clears both, a color code sets the color and clears italic, italic sets italic, and
		// other codes such as bold are dropped. A trailing lone § stays as text.
		TextColor inheritedTc = inheritedStyle != null ? inheritedStyle.getColor() : null;
		Integer curRgb = inheritedTc != null ? (inheritedTc.getValue() & 0xFFFFFF) : null;
		boolean curItalic = inheritedStyle != null && inheritedStyle.isItalic();
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '§' && i + 1 < text.length()) {
				if (buf.length() > 0) {
					out.append(buildMusketeerSpan(buf.toString(), curRgb, curItalic, defaultBrightRgb));
					buf.setLength(0);
				}
				i++;
				char code = Character.toLowerCase(text.charAt(i));
				ChatFormatting fmt = ChatFormatting.getByCode(code);
				if (fmt != null) {
					if (fmt == ChatFormatting.RESET) {
						curRgb = null;
						curItalic = false;
					} else if (fmt.isColor() && fmt.getColor() != null) {
						curRgb = fmt.getColor() & 0xFFFFFF;
						curItalic = false;
					} else if (fmt == ChatFormatting.ITALIC) {
						curItalic = true;
					}
				}
			} else {
				buf.append(ch);
			}
		}
		if (buf.length() > 0) out.append(buildMusketeerSpan(buf.toString(), curRgb, curItalic, defaultBrightRgb));
	}

	/**
	 * Sans couleur, ou en blanc / aqua / jaune : couleur prestige brillante ; sinon la couleur
	 * d'origine éclaircie de 28% vers le blanc.
	 */
	private static MutableComponent buildMusketeerSpan(String segment, Integer rawRgb, boolean italic, int defaultBrightRgb) {
		// White, aqua and yellow (and uncolored text) use the prestige tint. Other colors are
		// lightened 28% toward white, so red 0xFF5555 becomes 0xFF8585.
		int targetRgb = rawRgb != null
				? ((rawRgb == 0xFFFFFF || rawRgb == 0x55FFFF || rawRgb == 0xFFFF55) ? defaultBrightRgb : blendRgb(rawRgb, 0xFFFFFF, 0.28f))
				: defaultBrightRgb;

		Style s = Style.EMPTY
				.withFont(PIXEL_MUSKETEER_FONT)
				.withBold(false) // volontaire : la pixel font reste plus nette sans bold ajouté
				.withItalic(italic)
				.withColor(TextColor.fromRgb(targetRgb));
		return Component.literal(segment).withStyle(s);
	}

	/**
	 * Copie du titre sans couleurs ni codes §, en police pixel, pour que la couleur
	 * passée au rendu s'applique uniformément (passes ombre et reflet).
	 */
	private static Component stripColorsForShadow(Component styled) {
		MutableComponent out = Component.empty();
		// Only the italic flag survives from each span. Colors and § codes are removed.
		styled.visit((style, content) -> {
			if (content != null && !content.isEmpty()) {
				Style shadowStyle = Style.EMPTY
						.withFont(PIXEL_MUSKETEER_FONT)
						.withBold(false)
						.withItalic(style != null && style.isItalic());
				out.append(Component.literal(stripSectionCodes(content)).withStyle(shadowStyle));
			}
			return Optional.empty();
		}, Style.EMPTY);
		return out;
	}

	private static String stripSectionCodes(String s) {
		// A null string gives an empty string. Each § is removed together with the character after
		// it, but a trailing lone § is kept.
		if (s == null || s.indexOf('§') < 0) return s == null ? "" : s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '§' && i + 1 < s.length()) {
				i++;
				continue; // skip the code char too
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * t = 0 returns A and t = 1 returns B. Each channel is rounded separately and any alpha is
	 * dropped.
	 */
	private static int blendRgb(int rgbA, int rgbB, float t) {
		float u = 1.0f - t;
		int r = Math.min(255, Math.round(((rgbA >>> 16) & 0xFF) * u + ((rgbB >>> 16) & 0xFF) * t));
		int g = Math.min(255, Math.round(((rgbA >>> 8) & 0xFF) * u + ((rgbB >>> 8) & 0xFF) * t));
		int b = Math.min(255, Math.round((rgbA & 0xFF) * u + (rgbB & 0xFF) * t));
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Each channel is multiplied by the factor and clamped to 0–255. The result has no alpha.
	 */
	private static int darkenRgb(int rgb, float factor) {
		int r = Math.max(0, Math.min(255, Math.round(((rgb >>> 16) & 0xFF) * factor)));
		int g = Math.max(0, Math.min(255, Math.round(((rgb >>> 8) & 0xFF) * factor)));
		int b = Math.max(0, Math.min(255, Math.round((rgb & 0xFF) * factor)));
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * The alpha is clamped, so 300 becomes 255 and negative values become 0.
	 */
	private static int withAlpha(int rgb, int alpha) {
		int a = Math.max(0, Math.min(255, alpha));
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	// =====================================================================
	// MISC HELPERS
	// =====================================================================
	private static Component extractComponent(Either<FormattedText, TooltipComponent> el) {
		// Image elements give null. Plain FormattedText that is not a Component is rebuilt from
		// its string, which loses its styling.
		if (el.left().isEmpty()) return null;
		FormattedText ft = el.left().get();
		return ft instanceof Component c ? c : Component.literal(ft.getString());
	}

	private static String toRoman(int lvl) {
		// Levels are clamped to 1–10, so 12 shows as X and 0 as I.
		return switch (Math.max(1, Math.min(10, lvl))) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			case 6 -> "VI";
			case 7 -> "VII";
			case 8 -> "VIII";
			case 9 -> "IX";
			case 10 -> "X";
			default -> "I";
		};
	}

	private static String skillTrigger(WeaponSkill.Entry sk, boolean fr) {
		// The gesture comes from its translation, or the enum name when there is none. The text is
		// wrapped in bold/reset codes, and wrapDescriptionItalic later adds italic after each
		// code.
		String gesture = TranslationFallback.resolve(sk.cast().triggerKey());
		if (gesture == null || gesture.isBlank()) gesture = sk.cast().name();
		StringBuilder out = new StringBuilder("§l").append(gesture).append("§r");
		if (sk.cooldownSeconds() > 0) {
			String tpl = TranslationFallback.resolve("tooltip.deep_lucky_block.cooldown_suffix");
			String txt = tpl != null
					? String.format(Locale.ROOT, tpl, sk.cooldownSeconds())
					: (fr ? " · Recharge " + sk.cooldownSeconds() + " s" : " · Cooldown " + sk.cooldownSeconds() + " s");
			out.append("§l").append(txt).append("§r");
		}
		return out.toString();
	}

	/**
	 * Titre d'une compétence : nom localisé, suivi du niveau possédé en chiffres romains
	 * (au-delà de 1) quand l'enchantement correspondant existe. Sans nom connu, retombe sur
	 * la clé de traduction de l'enchantement.
	 */
	private static Component skillTitle(ItemStack stack, WeaponSkill.Entry sk, boolean brightWhite) {
		// Without a known name, the enchantment's translation key is shown. A level is added only
		// when it is above 1. Lookup failures fall back to an aqua bullet with no level.
		String path = sk.enchantPath();
		boolean fr = TranslationFallback.isFrench();
		String name = SkillNames.ofSkill(sk.effect(), path, fr);
		if (name == null || name.isBlank()) {
			return Component.literal("§b✦ ").append(Component.translatable("enchantment.deep_lucky_block." + path));
		}

		MutableComponent title = Component.literal(name);
		// Niveau possédé, quand l'enchantement correspondant existe.
		try {
			Enchantment ench = DeepEnchant.byId("deep_lucky_block:" + path);
			if (ench != null) {
				int lvl = DeepEnchant.getLevel(stack, ench);
				if (lvl > 1) title.append(Component.literal(" " + toRoman(lvl)));
				return decorateEnchantBullet(ench, title, brightWhite);
			}
		} catch (Throwable ignored) {
		}
		return Component.literal("§b✦ ").append(title);
	}

	/**
	 * Description d'une compétence : description propre de l'enchantement porteur au niveau
	 * possédé (même source que la section Enchantements, resolveCleanDescription).
	 * Fallback sur les cles statiques skill.*.{1,2} quand aucun enchant porteur.
	 */
	private static String skillDescription(ItemStack stack, WeaponSkill.Entry sk) {
		// The authored description is used when the skill owns an enchantment that resolves.
		// Otherwise lines .1 and .2 are joined, with the second in italics. An empty result tells
		// the caller to skip the description.
		String path = sk.enchantPath();
		if (sk.ownsEnchant()) {
			try {
				Enchantment ench = DeepEnchant.byId("deep_lucky_block:" + path);
				if (ench != null) {
					var id = DeepEnchant.getKeySafe(ench);
					if (id != null) {
						int lvl = Math.max(1, DeepEnchant.getLevel(stack, ench));
						String authored = EnchantmentTooltipFixProcedure.resolveCleanDescription(id, lvl);
						if (authored != null && !authored.isBlank()) return authored;
					}
				}
			} catch (Throwable ignored) {
			}
		}
		// Aucun enchant porteur : descriptions statiques (cles skill.*.{1,2}).
		String one = TranslationFallback.resolve("skill.deep_lucky_block." + path + ".1");
		String two = TranslationFallback.resolve("skill.deep_lucky_block." + path + ".2");
		StringBuilder out = new StringBuilder();
		if (one != null && !one.isBlank()) out.append(one);
		if (two != null && !two.isBlank()) {
			if (out.length() > 0) out.append(' ');
			out.append("§o").append(two);
		}
		return out.toString();
	}

	/**
	 * Curses force red on both the bullet and the title. brightWhite forces the title to white.
	 * Otherwise the title keeps its own styling.
	 */
	private static Component decorateEnchantBullet(Enchantment ench, Component baseTitle, boolean brightWhite) {
		boolean curse = CustomEnchantment.isCurseMod(ench);
		MutableComponent bullet = Component.literal("◆ ").withStyle(curse ? ChatFormatting.RED : ChatFormatting.AQUA);
		if (curse) return bullet.append(baseTitle.copy().withStyle(ChatFormatting.RED));
		if (brightWhite) return bullet.append(baseTitle.copy().withStyle(ChatFormatting.WHITE));
		return bullet.append(baseTitle);
	}

	/**
	 * Greedy word wrap measured in font pixels, with each line starting with §o. The first word is
	 * always placed even when it is too wide. When a break would go past maxLines, the current
	 * line gets a dark gray ellipsis and the remaining words are dropped.
	 */
	private static List<String> wrapDescriptionItalic(Font font, String text, int maxFontPx, int maxLines) {
		List<String> out = new ArrayList<>();
		if (text == null || text.isBlank()) return out;
		String[] rawWords = text.trim().split("\\s+");
		StringBuilder current = new StringBuilder("§o");
		String activeColor = "";
		boolean hasWord = false;
		for (String rawWord : rawWords) {
			if (rawWord.isEmpty()) continue;
			String word = keepItalicAcrossCodes(rawWord);
			String candidate = hasWord ? current + " " + word : "§o" + word;
			if (!hasWord || font.width(candidate) <= maxFontPx) {
				if (hasWord) current.append(' ');
				current.append(word);
				hasWord = true;
			} else {
				// With maxLines 2 and one finished line, the next break ends the output with two
				// lines, the second ending in the ellipsis.
				if (out.size() + 1 >= maxLines) {
					out.add(current + "§8§o…");
					return out;
				}
				out.add(current.toString());
				current = new StringBuilder(activeColor).append("§o").append(word);
			}
			// Color codes inside the word are tracked after it is placed, so a color started in
			// one line carries into the prefix of the next line.
			for (int i = 0; i < rawWord.length() - 1; i++) {
				if (rawWord.charAt(i) != '§') continue;
				char code = Character.toLowerCase(rawWord.charAt(++i));
				if (code == 'r') activeColor = "";
				else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) activeColor = "§" + code;
			}
		}
		if (hasWord && out.size() < maxLines) out.add(current.toString());
		return out;
	}

	/**
	 * A color or reset code clears italic in vanilla formatting, so §o is added again after each
	 * one to keep the text italic. Code letters are also lowercased.
	 */
	private static String keepItalicAcrossCodes(String word) {
		if (word.indexOf('§') < 0) return word;
		StringBuilder sb = new StringBuilder(word.length() + 4);
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			sb.append(ch);
			if (ch == '§' && i + 1 < word.length()) {
				char code = Character.toLowerCase(word.charAt(++i));
				sb.append(code);
				if ((code == 'r') || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) sb.append("§o");
			}
		}
		return sb.toString();
	}
}
