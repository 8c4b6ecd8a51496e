/*
 * Lays out clickable buttons and list rows for game screens and keeps the rectangles they cover,
 * so a later click can run the matching action. Call begin at the start of each draw pass: it
 * clears the old rectangles and sets the origin that turns drawn coordinates into local ones.
 * button, row and hitOnly add rectangles in draw order, and click checks them against mouse
 * coordinates given relative to that origin. The static helpers draw panels and cut or wrap text
 * to a width.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class GameButtons {
	static final int ROW_HEIGHT = 32;
	static final int ROW_GAP = 4;
	static final int BUTTON_HEIGHT = 18;
	/**
	 * Rebuilt every draw pass, and stored relative to the origin rather than in screen
	 * coordinates.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private int originX;
	private int originY;

	void begin(int originX, int originY) {
		this.hits.clear();
		this.originX = originX;
		this.originY = originY;
	}

	void button(ThemedGraphics graphics, Font font, int x, int y, int width, Component label, int mouseX, int mouseY, Runnable action) {
		panel(graphics, x, y, width, BUTTON_HEIGHT, over(x, y, width, BUTTON_HEIGHT, mouseX, mouseY));
		FormattedCharSequence text = trim(font, label, width - 10);
		graphics.drawString(font, text, x + (width - font.width(text)) / 2, y + 5, Ui.TEXT_STRONG, false);
		// The button's rectangle is recorded after drawing, at the same bounds used for the hover
		// test.
		hitOnly(x, y, width, BUTTON_HEIGHT, action);
	}

	void row(ThemedGraphics graphics, Font font, int x, int y, int width, Component title, Component detail, Component badge, int mouseX, int mouseY, Runnable action) {
		panel(graphics, x, y, width, ROW_HEIGHT, over(x, y, width, ROW_HEIGHT, mouseX, mouseY));
		// The arrow sits 36 pixels from the right edge, and any badge is drawn 10 pixels left of
		// it. Title and detail then get the width that remains, so a wide badge shortens both.
		int arrowX = x + width - 36;
		int badgeWidth = badge.getString().isEmpty() ? 0 : font.width(badge);
		if (badgeWidth > 0) {
			graphics.drawString(font, badge, arrowX - 10 - badgeWidth, y + 11, Ui.TEXT, false);
		}
		int textWidth = arrowX - x - 18 - (badgeWidth > 0 ? badgeWidth + 10 : 0);
		graphics.drawString(font, trim(font, title, textWidth), x + 8, y + 6, Ui.TEXT_STRONG, false);
		graphics.drawString(font, trim(font, detail, textWidth), x + 8, y + 19, Ui.TEXT, false);
		graphics.drawString(font, Component.literal("[ > ]"), arrowX, y + 11, Ui.TEXT_STRONG, false);
		hitOnly(x, y, width, ROW_HEIGHT, action);
	}

	void hitOnly(int x, int y, int width, int height, Runnable action) {
		this.hits.add(new Hit(x - this.originX, y - this.originY, width, height, action));
	}

	/**
	 * The rectangle is shifted into local space, but mouseX and mouseY are expected to be local
	 * already; left and top edges are inclusive, right and bottom exclusive.
	 */
	boolean over(int x, int y, int width, int height, int mouseX, int mouseY) {
		int localX = x - this.originX;
		int localY = y - this.originY;
		return mouseX >= localX && mouseX < localX + width && mouseY >= localY && mouseY < localY + height;
	}

	boolean click(double mouseX, double mouseY) {
		// Iterates over a copy so an action that calls begin or adds rectangles does not disturb
		// the loop. The first match in draw order runs, and only one action runs per click.
		for (Hit hit : List.copyOf(this.hits)) {
			if (mouseX >= hit.x() && mouseX < hit.x() + hit.width() && mouseY >= hit.y() && mouseY < hit.y() + hit.height()) {
				hit.action().run();
				return true;
			}
		}
		return false;
	}

	static void panel(ThemedGraphics graphics, int x, int y, int width, int height, boolean hover) {
		graphics.fill(x, y, x + width, y + height, hover ? Ui.GAME_HOVER : Ui.GAME_FILL);
		graphics.renderOutline(x, y, width, height, Ui.GAME_OUTLINE);
	}

	static FormattedCharSequence trim(Font font, Component text, int width) {
		if (font.width(text) <= width) {
			return text.getVisualOrderText();
		}
		// Reserves room for "..." and never asks for a negative width.
		FormattedText cut = font.substrByWidth(text, Math.max(0, width - font.width("...")));
		return FormattedCharSequence.composite(Language.getInstance().getVisualOrder(cut), FormattedCharSequence.forward("...", Style.EMPTY));
	}

	static int wrap(ThemedGraphics graphics, Font font, Component text, int x, int y, int width, int color, int maxLines) {
		List<FormattedCharSequence> lines = font.split(text, width);
		int count = Math.min(lines.size(), maxLines);
		for (int index = 0; index < count; index++) {
			graphics.drawString(font, lines.get(index), x, y + index * 10, color, false);
		}
		return count;
	}

	private record Hit(int x, int y, int width, int height, Runnable action) {}
}
