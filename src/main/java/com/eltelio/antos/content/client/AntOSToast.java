/*
 * Draws a fixed-width toast that reads its colours from the Ui palette each frame. The constructor
 * wraps the message to fit inside the side padding and keeps at most two lines. The height grows
 * by 10 per kept line. update hides the toast after five seconds, and the bottom bar shrinks in
 * step with that same time.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.client.palette.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Themed toast showing a title, up to two message lines and a countdown bar.
 */
public final class AntOSToast implements Toast {
    private static final int WIDTH = 170;
    private static final long DURATION = 5000L;

    private final Component title;
    private final List<FormattedCharSequence> lines;
    private Toast.Visibility visibility = Visibility.SHOW;

    public AntOSToast(Component title, Component message) {
        this.title = title;
        Font font = Minecraft.getInstance().font;
        // Wraps to 154 px, leaving room for the left text inset. Any line past the second is
        // dropped without a marker.
        List<FormattedCharSequence> split = font.split(message, WIDTH - 16);
        this.lines = split.subList(0, Math.min(2, split.size()));
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        // 22 px covers the title and margins, so no lines gives 22 and two lines give 42.
        return 22 + this.lines.size() * 10;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return this.visibility;
    }

    @Override
    public void update(ToastManager manager, long time) {
        // Once the time passed in reaches DURATION, the toast asks the manager to hide it.
        this.visibility = time >= DURATION
                ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
	public void extractRenderState(GuiGraphicsExtractor graphics,
	                              Font font, long time) {
		// Refresh the palette so the toast uses the current theme colours.
		Ui.refresh();
		int border = Ui.BORDER_STRONG;
		int height = height();
		// Translucent background at alpha 240, followed by one-pixel borders on all four edges and
		// a three-pixel accent strip on the left.
		graphics.fill(0, 0, WIDTH, height, Ui.alpha(Ui.BACKGROUND, 240));
		graphics.fill(0, 0, WIDTH, 1, border);
		graphics.fill(0, height - 1, WIDTH, height, border);
		graphics.fill(0, 0, 1, height, border);
		graphics.fill(WIDTH - 1, 0, WIDTH, height, border);
		graphics.fill(1, 1, 4, height - 1, Ui.HOVER);
		graphics.text(font, this.title, 9, 6, Ui.ACCENT, false);
		// Message lines start at y 18, below the title drawn at y 6, and step down 10 px each.
		int y = 18;
		for (FormattedCharSequence line : this.lines) {
			graphics.text(font, line, 9, y, Ui.TEXT, false);
			y += 10;
		}
		// The clamp stops the bar width from going negative once the toast outlives DURATION.
		long elapsed = Math.min(DURATION, time);
		// The bar spans 168 px inside the borders. At 0 ms it is 168, at 2500 ms it is 168 × 0.5 =
		// 84, and from 5000 ms on it is 0.
		int progress = (int) ((WIDTH - 2) * (1.0 - elapsed / (double) DURATION));
		graphics.fill(1, height - 2, 1 + progress, height - 1,
				Ui.LINE);
	}
}
