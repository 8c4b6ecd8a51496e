/*
 * Draws buttons, icon buttons, text fields, scrollbars and tooltips for one hosted app. While
 * drawing, it records clickable rectangles in draw order. begin() must run at the start of each
 * frame to clear the hit list, tooltip, clip and hover suppression. Widgets then register hits,
 * and click() scans them from last to first, so the widget drawn on top wins. The same hit list
 * serves as the keyboard focus ring, and focusIndex indexes into it, so focus stays on the same
 * widget only while every frame registers hits in the same order.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Immediate-mode widgets, hit areas and keyboard focus for one app. */
final class AppKit {
    private final ComputerApp app;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Scrollbar track being dragged. A scrollbar hit sets it and release() clears it; begin()
     * leaves it alone, so a drag continues across frames.
     */
    private Track dragging;
    private boolean suppressHover;
    /**
     * Set by widgets during a frame; drawTooltip only draws when it is non-empty.
     */
    private String tooltip = "";
    /**
     * Position and button of the latest click(), kept so hit actions can read them through the
     * accessors below.
     */
    private double clickX, clickY;
    private int clickButton;
    /**
     * Clip as {left, top, right, bottom}, with right and bottom exclusive; null means no clip.
     */
    private int[] clip;
    /**
     * Index into hits; -1 means nothing has been focused yet. begin() does not reset it, so focus
     * carries over frames by position.
     */
    private int focusIndex = -1;
    /**
     * True only after keyboard navigation. A mouse click moves focusIndex but clears this, which
     * hides the focus outline and stops activateFocused.
     */
    private boolean keyboardFocus;

    AppKit(ComputerApp a) { app = a; }

    /**
     * Every widget call in a frame must come after this, or hits from the previous frame would
     * still be clickable.
     */
    void begin() { hits.clear(); tooltip = ""; suppressHover = false; clip = null; }
    void clip(int x, int y, int w, int h) { clip = new int[] {x, y, x + w, y + h}; }
    void unclip() { clip = null; }
    void suppressHover(boolean value) { suppressHover = value; }

    /**
     * A rectangle counts as hovered only if the screen reports hover and the mouse also lies
     * inside the current clip.
     */
    boolean hovered(int x, int y, int w, int h) {
        if (suppressHover || !app.screen.hovered(x, y, w, h)) return false;
        if (clip == null) return true;
        int mx = app.screen.session.mouseX;
        int my = app.screen.session.mouseY;
        return mx >= clip[0] && mx < clip[2] && my >= clip[1] && my < clip[3];
    }

    /**
     * Clips the hit rectangle to the intersection with the clip. Example: with clip {0,0,100,100},
     * a hit at x=90, w=20 becomes x=90, w=10. A hit wholly outside the clip is dropped.
     */
    void hit(int x, int y, int w, int h, Runnable action) {
        if (clip != null) {
            int l = Math.max(x, clip[0]), t = Math.max(y, clip[1]);
            int r = Math.min(x + w, clip[2]), b = Math.min(y + h, clip[3]);
            if (r <= l || b <= t) return;
            x = l; y = t; w = r - l; h = b - t;
        }
        hits.add(new Hit(x, y, w, h, action));
    }

    /**
     * Registers the rectangle unclipped, so it stays focusable and clickable even outside the
     * current clip.
     */
    void focusTarget(int x, int y, int w, int h, Runnable action) {
        hits.add(new Hit(x, y, w, h, action));
    }

    boolean focusNext(boolean backward) {
        if (hits.isEmpty()) return false;
        // The first press picks index 0 going forward, or the last hit going backward. Later
        // presses wrap with floorMod. Example: with 3 hits, going backward from 0 gives
        // floorMod(-1, 3) = 2.
        focusIndex = focusIndex < 0 ? backward ? hits.size() - 1 : 0 : Math.floorMod(focusIndex + (backward ? -1 : 1), hits.size());
        keyboardFocus = true;
        return true;
    }

    boolean activateFocused() {
        // The index is rechecked because the hit list may have shrunk since focus was set.
        if (!keyboardFocus || focusIndex < 0 || focusIndex >= hits.size()) return false;
        AntOSUiSounds.action(hits.get(focusIndex).action());
        return true;
    }

    void drawFocus(ThemedGraphics g) {
        if (!keyboardFocus || focusIndex < 0 || focusIndex >= hits.size()) return;
        Hit h = hits.get(focusIndex);
        g.pose().pushPose();
        try {
            // z 180 draws the ring above widgets but below tooltips, which use 200.
            g.pose().translate(0, 0, 180);
            // The background-colored ring one pixel further out separates the focus color from
            // neighbouring borders.
            outline(g, h.x() - 2, h.y() - 2, h.w() + 4, h.h() + 4, Ui.BACKGROUND);
            outline(g, h.x() - 1, h.y() - 1, h.w() + 2, h.h() + 2, Ui.FOCUS);
        } finally {
            g.pose().popPose();
        }
    }

    /** Registers a no-op hit area that swallows clicks on whatever lies below it. */
    void block(int x, int y, int w, int h) { hits.add(new Hit(x, y, w, h, () -> {})); }

    /**
     * Scanning backward means a later hit, including a block(), covers earlier ones. Only the
     * first matching hit runs, and the method returns true so callers stop passing the click on.
     */
    boolean click(double x, double y, int button) {
        clickX = x; clickY = y; clickButton = button;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (ComputerScreen.inside(hit.x(), hit.y(), hit.w(), hit.h(), x, y)) {
                focusIndex = i;
                keyboardFocus = false;
                hit.action().run(); return true;
            }
        }
        return false;
    }

    double clickX() { return clickX; }
    double clickY() { return clickY; }
    int clickButton() { return clickButton; }

    boolean draggingScrollbar() { return dragging != null; }

    void drag(double mouseY) {
        if (dragging == null) return;
        // Maps the mouse so the thumb's centre follows it, clamped to 0..1. Example: track y=10,
        // h=110, thumb=10, mouseY=65 gives (65-10-5)/100 = 0.5, which sets 100 when maximum is
        // 200.
        double progress = Math.max(0, Math.min(1, (mouseY - dragging.y - dragging.thumb / 2.0) / Math.max(1, dragging.h - dragging.thumb)));
        dragging.setter.accept((int) Math.round(progress * dragging.maximum));
    }

    void release() { dragging = null; }

    void scrollbar(ThemedGraphics g, int x, int y, int h, int viewport, int content, int scroll, int maximum, IntConsumer setter) {
        // With nothing to scroll, it draws no bar and registers no hit.
        if (maximum <= 0) return;
        app.screen.drawScrollbar(g, x, y, h, viewport, content, scroll, maximum);
        Track track = new Track(y, h, app.screen.scrollbarThumbHeight(h, viewport, content), maximum, setter);
        // The hit is 7 pixels wide, starting 2 pixels left of the bar. Clicking it starts the drag
        // and immediately jumps to the clicked spot, using the clickY stored by click().
        hit(x - 2, y, 7, h, () -> { dragging = track; drag(clickY); });
    }

    /**
     * Draws four one-pixel edges inside the rectangle, so the outline never goes past x+w or y+h.
     */
    void outline(ThemedGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Adds 6 pixels of padding on each side of the text.
     */
    int labelWidth(String label) { return app.font.width(label) + 12; }

    void button(ThemedGraphics g, int x, int y, int w, int h, String label, boolean active, boolean enabled, Runnable action) {
        button(g, x, y, w, h, label, active, enabled, "", action);
    }

    void button(ThemedGraphics g, int x, int y, int w, int h, String label, boolean active, boolean enabled,
            String tooltipText, Runnable action) {
        // A button with no width draws nothing and is not clickable.
        if (w <= 0) return;
        boolean hovered = enabled && hovered(x, y, w, h);
        g.fill(x, y, x + w, y + h, active || hovered ? Ui.HOVER : Ui.PANEL);
        app.screen.box(g, x, y, x + w, y + h, active || hovered ? Ui.ACCENT : Ui.BORDER);
        int color = enabled ? active || hovered ? Ui.ACCENT : Ui.TEXT : Ui.TEXT_DISABLED;
        // Shrinks the label to fit w-6 but never enlarges it. Example: w=46 with a label 80 pixels
        // wide gives a scale of 0.5.
        float scale = Math.min(1f, (w - 6f) / Math.max(1, app.font.width(label)));
        g.pose().pushPose();
        try {
            // Moves the origin to the button's horizontal centre, and centres the 8-pixel text
            // height after scaling.
            g.pose().translate((float) x + w / 2f, y + (h - 8f * scale) / 2f, 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(app.font, Component.literal(label), -app.font.width(label) / 2, 0, color, false);
        } finally {
            g.pose().popPose();
        }
        // Uses hovered() without the enabled check, so disabled buttons still show their tooltip.
        if (hovered(x, y, w, h) && !tooltipText.isEmpty()) tooltip = tooltipText;
        if (enabled) hit(x, y, w, h, () -> AntOSUiSounds.action(action));
    }

    void iconButton(ThemedGraphics g, int x, int y, int size, Identifier icon, boolean active, boolean enabled, String tooltipText, Runnable action) {
        boolean hover = enabled && hovered(x, y, size, size);
        g.fill(x, y, x + size, y + size, active || hover ? Ui.HOVER : Ui.PANEL);
        outline(g, x, y, size, size, active ? Ui.FOCUS : hover ? Ui.ACCENT : Ui.BORDER);
        icon(g, icon, x + (size - 16) / 2, y + (size - 16) / 2, 16, enabled);
        // Checks screen hover directly, so the tooltip ignores the current clip.
        if (!suppressHover && app.screen.hovered(x, y, size, size) && !tooltipText.isEmpty()) tooltip = tooltipText;
        if (enabled) hit(x, y, size, size, () -> AntOSUiSounds.action(action));
    }

    void icon(ThemedGraphics g, Identifier texture, int x, int y, int size, boolean enabled) {
        // Enabled icons draw untinted.
        if (enabled) { PixelIcons.draw(g, texture, x, y, size); return; }
        // Disabled icons reuse the same texture under a muted tint.
        float[] tint = Ui.tint(Ui.ICON_DISABLED_TINT);
        g.setColor(tint[0], tint[1], tint[2], 1f);
        PixelIcons.draw(g, texture, x, y, size);
        // Resets the color so later drawing is not tinted.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Localized text for a file error code, falling back to the code itself. */
    static String fileError(String raw) {
        // A null or blank code maps to "unknown". The fallback is the code in upper case with
        // spaces, for example "not_found" becomes "NOT FOUND".
        String key = raw == null || raw.isBlank() ? "unknown" : raw;
        return Component.translatableWithFallback("computer.antos.file_error." + key,
                key.toUpperCase(Locale.ROOT).replace('_', ' ')).getString();
    }

    void tooltip(String text) { tooltip = text; }

    void drawTooltip(ThemedGraphics g, int left, int top, int right, int bottom) {
        if (tooltip.isEmpty()) return;
        String hint = app.screen.lookupHint();
        List<FormattedCharSequence> lines = app.font.split(Component.literal(hint.isEmpty()
                ? tooltip : tooltip + "\n" + hint), Math.max(1, right - left - 10));
        // Each row is 11 pixels with 6 pixels of padding. Rows beyond the available height are cut
        // off.
        int rows = Math.min(lines.size(), Math.max(1, (bottom - top - 6) / 11));
        int width = Math.min(right - left, lines.stream().limit(rows).mapToInt(app.font::width).max().orElse(0) + 10);
        int height = rows * 11 + 6;
        // Places the box right of the cursor and clamps it inside left and right. Below the cursor
        // it flips above when it would pass the bottom, and then it is clamped to the top.
        int x = Math.max(left, Math.min(right - width, app.screen.session.mouseX + 8));
        int y = app.screen.session.mouseY + 12;
        if (y + height > bottom) y = app.screen.session.mouseY - height - 4;
        y = Math.max(top, y);
        g.pose().pushPose();
        try {
            // z 200 keeps tooltips above the focus ring drawn at 180.
            g.pose().translate(0, 0, 200);
            g.fill(x, y, x + width, y + height, Ui.BACKGROUND);
            outline(g, x, y, width, height, Ui.BORDER_STRONG);
            for (int i = 0; i < rows; i++) g.drawString(app.font, lines.get(i), x + 5, y + 4 + i * 11, Ui.TEXT, false);
        } finally {
            g.pose().popPose();
        }
    }

    void field(ThemedGraphics g, int x, int y, int w, int h, String text, int cursor, boolean editing, String hint) {
        g.fill(x, y, x + w, y + h, Ui.SURFACE);
        app.screen.box(g, x, y, x + w, y + h, editing ? Ui.FOCUS : Ui.LINE);
        int pad = 5, inner = Math.max(1, w - pad * 2), textY = y + (h - 8) / 2;
        // An empty field shows the trimmed hint, plus a caret at the left edge while editing.
        if (text.isEmpty()) {
            if (!hint.isEmpty()) g.drawString(app.font,
                    Component.literal(app.screen.trimToWidth(hint, inner)), x + pad, textY, Ui.TEXT_PLACEHOLDER, false);
            if (editing && app.screen.caretVisible()) g.fill(x + pad, textY - 1, x + pad + 1, textY + 9, Ui.TEXT);
            return;
        }
        // Clamps an out-of-range cursor into 0..length.
        int safeCursor = Math.max(0, Math.min(cursor, text.length()));
        int start = 0;
        while (start < safeCursor && app.font.width(text.substring(start, safeCursor)) > inner - 2) start++;
        String visible = app.font.plainSubstrByWidth(text.substring(start), inner);
        g.drawString(app.font, Component.literal(visible), x + pad, textY, Ui.TEXT, false);
        if (editing && app.screen.caretVisible()) {
            // The caret x is the width of the visible text before the cursor.
            int cx = x + pad + app.font.width(text.substring(start, safeCursor));
            g.fill(cx, textY - 1, cx + 1, textY + 9, Ui.TEXT);
        }
    }

    /**
     * Leaves 3 pixels free at each end of the line.
     */
    void divider(ThemedGraphics g, int x, int y, int h) { g.fill(x, y + 3, x + 1, y + h - 3, Ui.LINE); }

    private record Hit(int x, int y, int w, int h, Runnable action) {}
    private record Track(int y, int h, int thumb, int maximum, IntConsumer setter) {}
}
