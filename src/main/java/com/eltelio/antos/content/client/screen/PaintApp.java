/*
 * Runs a 32 by 24 one-bit paint editor inside the computer screen. Each frame, render first calls
 * sync to apply file results from the server, then draws the toolbar, canvas, footer, menu and
 * dialogs. Mouse presses, drags and releases edit State.canvas through stroke fields that snapshot
 * the canvas on press and push that snapshot into history on release only if pixels changed. Saves
 * are asynchronous: pending records the kind, path and current mutation serial, and sync later
 * matches the server's result to finish or report them. Unsaved work survives through checkpoint
 * and recoverDraft, while saveResume and loadResume reopen the last path.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.KeyboardState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ComputerFileSystem;
import com.eltelio.antos.content.computer.paint.AntPaintCanvas;
import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;
import com.eltelio.antos.content.computer.paint.AntPaintFilename;
import com.eltelio.antos.content.computer.paint.AntPaintHistory;
import com.eltelio.antos.content.computer.paint.AntPaintTool;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PaintApp extends ComputerApp {
    /**
     * TOOLBAR is the toolbar row height and also offsets the canvas and the drop-down menu below
     * it; MENU_ROW is the height of one menu entry.
     */
    private static final int TOOLBAR = 18;
    private static final int BUTTON = 18;
    private static final int MENU_ROW = 13;
    /**
     * Toolbar buttons are laid out left to right in this array's order.
     */
    private static final AntPaintTool[] TOOLS = {
            AntPaintTool.PENCIL,
            AntPaintTool.ERASER,
            AntPaintTool.FILL,
            AntPaintTool.LINE,
            AntPaintTool.RECTANGLE,
            AntPaintTool.ELLIPSE
    };
    final State state = new State();
    final AppKit kit = new AppKit(this);
    private final FileDialog dialog = new FileDialog(this, kit);
    private final LocalDraftRecovery recovery = new LocalDraftRecovery(this, kit, "paint");
    /**
     * canvasX, canvasY and pixelSize are recomputed by renderCanvas every frame, so hoverPixel and
     * pixelAt map mouse positions using the layout of the last drawn frame.
     */
    private int canvasX;
    private int canvasY;
    private int pixelSize = 1;
    private boolean strokeActive;
    /**
     * strokeButton remembers which mouse button started the stroke, so drags and releases of any
     * other button are ignored; strokeValue is the bit that stamp writes.
     */
    private int strokeButton = -1;
    private boolean strokeValue;
    /**
     * strokeBefore is the undo snapshot taken on press; shapeBase is non-null only while a line,
     * rectangle or ellipse is being dragged, and each move redraws the shape from it.
     */
    private AntPaintCanvas strokeBefore;
    private AntPaintCanvas shapeBase;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * -1 means no previous point, so the next paintTo stamps a single dot instead of drawing a
     * connecting line.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * An empty confirmAction means nothing is armed; "new" or "clear" stays armed until
     * confirmUntil, after which render disarms it.
     */
    private String confirmAction = "";
    private long confirmUntil;
    private String notice = "";
    private int noticeColor = Ui.ACCENT;
    private long noticeUntil;
    /**
     * Makes render request the file listing only once, on the first frame.
     */
    private boolean listed;

    void sync() {
        ComputerFileSystemClientState.State fileState = ComputerFileSystemClientState.get();
        // openSerial starts at -1 in State, so the first sync always takes whatever open result is
        // current.
        if (fileState.openSerial() != state.openSerial) {
            state.openSerial = fileState.openSerial();
            String opened = fileState.openedPath();
            // requested is true only when the opened path is the one this app asked for through
            // beginOpen or a resume.
            boolean requested = !state.pendingOpenPath.isEmpty() && opened.equals(state.pendingOpenPath);
            // An unrequested open result only replaces the canvas when there are no unsaved
            // changes, so it cannot silently discard edits.
            if (opened.toLowerCase(Locale.ROOT).endsWith(".antpaint") && !fileState.openedContents().isEmpty() && (requested || !state.dirty)) {
                try {
                    AntPaintFile file = AntPaintFileCodec.decode(Base64.getDecoder().decode(fileState.openedContents()));
                    load(opened, file);
                    screen.session.antmail.state.paintPath = opened;
                } catch (RuntimeException exception) {
                    // Decode failures are reported only for opens this app asked for; others are
                    // dropped without a notice.
                    if (requested) notice(tr("notice.unreadable"), Ui.ERROR);
                }
            }
            // The pending open is cleared only when its own result arrives, so an unrelated open
            // result leaves it waiting.
            if (requested) state.pendingOpenPath = "";
        }
        // A save completes only after the mutation serial has moved past the value captured in
        // pending() and the last mutation concerns the same path.
        if (!state.pendingPath.isEmpty()
                && fileState.mutationSerial() != state.pendingSerial
                && fileState.lastMutationPath().equals(state.pendingPath)) {
            resolvePending(fileState.lastMutationSuccess(), fileState.lastMutationError());
        }
    }

    /**
     * Loading resets history and any stroke, so undo can never step back into the previous
     * document, and savedPixels matches the new canvas so it starts clean.
     */
    private void load(String path, AntPaintFile file) {
        state.path = path;
        // The name comes from the last path segment; if normalizing it fails, the filename stored
        // inside the file is used instead.
        state.name = safeName(path.substring(path.lastIndexOf('/') + 1), file.filename());
        state.fileId = file.fileId();
        state.canvas = file.canvas().copy();
        state.savedPixels = state.canvas.copyPixels();
        state.history.clear();
        state.dirty = false;
        cancelStroke();
    }

    /**
     * Returns the normalized candidate, or the fallback when AntPaintFilename.normalize rejects it
     * with IllegalArgumentException.
     */
    private static String safeName(String candidate, String fallback) {
        try {
            return AntPaintFilename.normalize(candidate);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    private void resolvePending(boolean success, String error) {
        String kind = state.pendingKind;
        String path = state.pendingPath;
        // Cleared before anything else so the same mutation result is never handled twice by later
        // sync calls; on failure savedPixels is untouched and the canvas stays dirty.
        state.pendingPath = "";
        if (!success) {
            AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
            notice(tr("notice.failed", AppKit.fileError(error)), Ui.ERROR);
            return;
        }
        // Only Save As adopts the new path and name; a plain save keeps them.
        if (kind.equals("save_as")) {
            state.path = path;
            state.name = state.pendingName;
        }
        // The baseline is the pixels captured when the save was sent, not the current canvas, so
        // edits made while waiting for the server still count as unsaved after markChanged.
        state.savedPixels = state.pendingPixels;
        markChanged();
        AntOSUiSounds.play(AntOSUiSounds.Cue.SAVE);
        notice(tr("notice.saved"), Ui.TEXT);
        // Refreshes the listing so fileExists sees the newly created file on the next save.
        ComputerNetworking.listFiles();
    }

    void render(ThemedGraphics g, int x, int y, int w, int h) {
        // A resumed path is opened only while the text app's pendingOpenPath is empty, and is sent
        // once because resumePath is cleared right after.
        if (!resumePath.isEmpty() && screen.session.text.state.pendingOpenPath.isEmpty()) {
            state.pendingOpenPath = resumePath;
            ComputerNetworking.openFile(resumePath);
            resumePath = "";
        }
        if (!listed) {
            listed = true;
            ComputerNetworking.listFiles();
        }
        // sync runs before drawing so server results show up in the same frame.
        sync();
        kit.begin();
        kit.suppressHover(dialog.active() || state.menuOpen);
        // Once the 3 second window from confirm has passed, the armed menu item reverts to its
        // normal label.
        if (!confirmAction.isEmpty() && System.currentTimeMillis() > confirmUntil) confirmAction = "";

        renderToolbar(g, x, y);
        // The canvas area runs from 2 pixels below the toolbar to 11 pixels above the bottom; the
        // footer occupies the last 10.
        renderCanvas(g, x, y + TOOLBAR + 2, w, y + h - 11);
        renderFooter(g, x, y + h - 10, w);
        // Menu, file dialog and recovery prompt are drawn after the canvas, and the tooltip last,
        // so each appears over what came before.
        if (state.menuOpen) renderMenu(g, x, y, w, h);
        dialog.render(g, x, y, w, h);
        recovery.render(g, x, y, w, h, this::recoverDraft);
        kit.drawTooltip(g, x, y, x + w, y + h);
    }

    private void renderToolbar(ThemedGraphics g, int x, int y) {
        // The File button is as wide as its label plus 10 pixels; tool buttons follow 3 pixels
        // later, spaced BUTTON + 1 apart.
        int fileWidth = font.width(tr("file")) + 10;
        kit.button(g, x, y, fileWidth, TOOLBAR, tr("file"), state.menuOpen, true,
                () -> state.menuOpen = !state.menuOpen);
        int buttonX = x + fileWidth + 3;
        for (AntPaintTool tool : TOOLS) {
            String key = tool.name().toLowerCase(Locale.ROOT);
            kit.iconButton(g, buttonX, y, BUTTON, icon(key), state.tool == tool, true,
                    tr("tip." + key), () -> selectTool(tool));
            buttonX += BUTTON + 1;
        }
        kit.divider(g, buttonX + 1, y, BUTTON);
        buttonX += 4;
        // Undo and redo are disabled while a stroke is in progress, matching the guards in undo
        // and redo.
        kit.iconButton(g, buttonX, y, BUTTON, icon("undo"), false,
                state.history.canUndo() && !strokeActive, tr("tip.undo"), this::undo);
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("redo"), false,
                state.history.canRedo() && !strokeActive, tr("tip.redo"), this::redo);
        buttonX += BUTTON + 1;
        kit.divider(g, buttonX + 1, y, BUTTON);
        buttonX += 4;
        kit.button(g, buttonX, y, BUTTON, BUTTON, "", false, true,
                tr("tip.size", state.brushSize), this::cycleSize);
        // The size button shows a centered square of twice the brush size; for size 3 it is a 6
        // pixel dot inset (18 - 6) / 2 = 6 pixels.
        int dot = state.brushSize * 2;
        int dotX = buttonX + (BUTTON - dot) / 2;
        int dotY = y + (BUTTON - dot) / 2;
        g.fill(dotX, dotY, dotX + dot, dotY + dot, Ui.TEXT);
    }

    /**
     * Builds the texture id for a toolbar icon; the fill tool's key maps to the bucket image.
     */
    private static Identifier icon(String name) {
        return Identifier.fromNamespaceAndPath("antos",
                "textures/gui/antpaint/" + (name.equals("fill") ? "bucket" : name) + ".png");
    }

    private void renderCanvas(ThemedGraphics g, int x, int top, int w, int bottom) {
        g.fill(x, top, x + w, bottom, Ui.PANEL);
        // height is floored at 1 so a window too short for the canvas cannot produce a zero or
        // negative pixel size.
        int height = Math.max(1, bottom - top);
        // Picks the largest whole scale that fits both axes, at least 1; for w = 200 and height =
        // 150 it is min(6, 6) = 6, giving a 192 by 144 canvas centered 4 pixels in.
        pixelSize = Math.max(1, Math.min(w / 32, height / 24));
        int canvasWidth = pixelSize * 32;
        int canvasHeight = pixelSize * 24;
        canvasX = x + (w - canvasWidth) / 2;
        // Vertical centering is clamped at zero so a canvas taller than the area sticks to the
        // top; horizontal centering is not clamped.
        canvasY = top + Math.max(0, (height - canvasHeight) / 2);
        kit.outline(g, canvasX - 1, canvasY - 1, canvasWidth + 2, canvasHeight + 2, Ui.LINE);
        g.fill(canvasX, canvasY, canvasX + canvasWidth, canvasY + canvasHeight, Ui.BACKGROUND);

        // Draws each horizontal run of set pixels as one fill instead of one per pixel; pixels 3
        // through 7 set in a row become a single rectangle from column 3 to 8.
        for (int py = 0; py < 24; py++) {
            int px = 0;
            while (px < 32) {
                if (!state.canvas.get(px, py)) {
                    px++;
                    continue;
                }
                int start = px;
                while (px < 32 && state.canvas.get(px, py)) px++;
                g.fill(canvasX + start * pixelSize, canvasY + py * pixelSize,
                        canvasX + px * pixelSize, canvasY + (py + 1) * pixelSize, Ui.ACCENT);
            }
        }

        // Grid lines are skipped below 3 screen pixels per cell, where they would cover most of
        // the drawing.
        if (state.grid && pixelSize >= 3) {
            for (int column = 1; column < 32; column++) {
                g.fill(canvasX + column * pixelSize, canvasY, canvasX + column * pixelSize + 1,
                        canvasY + canvasHeight, Ui.alpha(Ui.HOVER, 128));
            }
            for (int row = 1; row < 24; row++) {
                g.fill(canvasX, canvasY + row * pixelSize, canvasX + canvasWidth,
                        canvasY + row * pixelSize + 1, Ui.alpha(Ui.HOVER, 128));
            }
        }

        int[] hover = hoverPixel();
        if (hover != null && !strokeActive && !dialog.active() && !state.menuOpen) {
            // The hover outline uses the same offsets as stamp: size 1 covers 0..0, size 2 covers
            // 0..1, size 3 covers -1..1; fill previews only the single pixel, and the box is
            // clamped to the canvas.
            int low = state.tool == AntPaintTool.FILL ? 0 : -(state.brushSize - 1) / 2;
            int high = state.tool == AntPaintTool.FILL ? 0 : state.brushSize / 2;
            int left = Math.max(0, hover[0] + low);
            int right = Math.min(31, hover[0] + high);
            int upper = Math.max(0, hover[1] + low);
            int lower = Math.min(23, hover[1] + high);
            kit.outline(g, canvasX + left * pixelSize, canvasY + upper * pixelSize,
                    (right - left + 1) * pixelSize, (lower - upper + 1) * pixelSize, Ui.FOCUS);
        }
        // Registers the canvas area with the kit so a click there calls pressCanvas.
        kit.hit(canvasX, canvasY, canvasWidth, canvasHeight, this::pressCanvas);
    }

    private void renderFooter(ThemedGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, Ui.SURFACE);
        int textY = y + 2;
        int[] hover = hoverPixel();
        String toolName = tr("tool." + state.tool.name().toLowerCase(Locale.ROOT));
        String position;
        if (strokeActive && shapeBase != null) {
            // Shape size is inclusive of both ends; a drag from column 2 to column 5 reports a
            // width of 4.
            position = tr("shape_size", Math.abs(endX - startX) + 1, Math.abs(endY - startY) + 1);
        } else if (hover != null) {
            position = tr("position", hover[0], hover[1]);
        } else {
            position = tr("position_none");
        }
        String detail = state.tool == AntPaintTool.FILL
                ? toolName
                : toolName + " " + tr("size", state.brushSize);
        String left = position + "  " + detail;
        String right;
        int rightColor;
        // A notice replaces the file name for its 2.5 seconds; otherwise the name shows with " *"
        // while dirty.
        if (System.currentTimeMillis() < noticeUntil) {
            right = notice;
            rightColor = noticeColor;
        } else {
            right = state.name + (state.dirty ? " *" : "");
            rightColor = state.dirty ? Ui.TEXT : Ui.ACCENT;
        }
        // The left text is capped at half the width plus 10; the right text gets the rest minus an
        // 8 pixel gap, at least 10, and is right-aligned.
        int leftWidth = Math.min(font.width(left), w / 2 + 10);
        g.drawString(font, Component.literal(screen.trimToWidth(left, leftWidth)),
                x, textY, Ui.TEXT_MUTED, false);
        String shown = screen.trimToWidth(right, Math.max(10, w - leftWidth - 8));
        g.drawString(font, Component.literal(shown), x + w - font.width(shown), textY, rightColor, false);
    }

    private void renderMenu(ThemedGraphics g, int x, int y, int w, int h) {
        // Re-enables hover, which render suppressed while the menu is open, so menu rows can
        // highlight.
        kit.suppressHover(false);
        // A hit over the whole app area closes the menu; each row registers its own hit
        // afterwards.
        kit.hit(x, y, w, h, () -> state.menuOpen = false);
        List<MenuItem> items = menuItems();
        // The menu is at least 120 wide, widened to fit the longest label plus shortcut plus 24,
        // and never wider than the app.
        int width = 120;
        for (MenuItem item : items) {
            if (item != null) width = Math.max(width, font.width(item.label()) + font.width(item.shortcut()) + 24);
        }
        width = Math.min(width, w);
        int height = 6;
        // Height is 6 pixels of padding plus 13 per item and 5 per separator; seven items and two
        // separators give 6 + 91 + 10 = 107.
        for (MenuItem item : items) height += item == null ? 5 : MENU_ROW;
        int menuX = x;
        int menuY = y + TOOLBAR + 1;
        g.pose().pushPose();
        try {
            // The z translation lifts the menu above the canvas drawn earlier in the frame.
            g.pose().translate(0.0F, 0.0F, 100.0F);
            g.fill(menuX, menuY, menuX + width, menuY + height, Ui.BACKGROUND);
            screen.box(g, menuX, menuY, menuX + width, menuY + height, Ui.BORDER_STRONG);
            int rowY = menuY + 3;
            for (MenuItem item : items) {
                if (item == null) {
                    g.fill(menuX + 6, rowY + 2, menuX + width - 6, rowY + 3, Ui.SURFACE);
                    rowY += 5;
                    continue;
                }
                boolean hover = kit.hovered(menuX + 2, rowY, width - 4, MENU_ROW);
                if (hover) g.fill(menuX + 2, rowY, menuX + width - 2, rowY + MENU_ROW, Ui.HOVER);
                g.drawString(font, Component.literal(item.label()), menuX + 7, rowY + 3,
                        item.warning() ? Ui.ERROR : hover ? Ui.ACCENT : Ui.TEXT, false);
                if (!item.shortcut().isEmpty()) {
                    g.drawString(font, Component.literal(item.shortcut()),
                            menuX + width - 7 - font.width(item.shortcut()), rowY + 3, Ui.TEXT_MUTED, false);
                }
                Runnable action = item.action();
                kit.hit(menuX + 2, rowY, width - 4, MENU_ROW, action);
                rowY += MENU_ROW;
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing a row throws.
            g.pose().popPose();
        }
    }

    /**
     * Null entries are separators. While a confirmation is armed, its item switches to a warning
     * label and New loses its shortcut text.
     */
    private List<MenuItem> menuItems() {
        List<MenuItem> items = new ArrayList<>();
        boolean confirmNew = confirmAction.equals("new");
        boolean confirmClear = confirmAction.equals("clear");
        items.add(new MenuItem(confirmNew ? tr("menu.discard") : tr("menu.new"),
                confirmNew ? "" : tr("key.new"), confirmNew, () -> closeMenuAfter(this::newFile)));
        items.add(new MenuItem(tr("menu.open"), tr("key.open"), false, () -> closeMenuAfter(this::beginOpen)));
        items.add(new MenuItem(tr("menu.save"), tr("key.save"), false, () -> closeMenuAfter(this::save)));
        items.add(new MenuItem(tr("menu.save_as"), "", false, () -> closeMenuAfter(this::beginSaveAs)));
        items.add(null);
        items.add(new MenuItem(tr("menu.invert"), tr("key.invert"), false, () -> closeMenuAfter(this::invert)));
        items.add(new MenuItem(confirmClear ? tr("menu.clear_confirm") : tr("menu.clear"), "", confirmClear,
                () -> closeMenuAfter(this::clearCanvas)));
        items.add(null);
        items.add(new MenuItem(state.grid ? tr("menu.grid_hide") : tr("menu.grid_show"),
                tr("key.grid"), false, () -> closeMenuAfter(this::toggleGrid)));
        return items;
    }

    private void closeMenuAfter(Runnable action) {
        String before = confirmAction;
        action.run();
        // The menu stays open only when the action has just armed a new confirmation; the first
        // Clear click moves confirmAction from "" to "clear" and keeps it open, and the second
        // click empties it and closes it.
        if (confirmAction.isEmpty() || confirmAction.equals(before)) state.menuOpen = false;
    }

    private int[] hoverPixel() {
        int mouseX = screen.session.mouseX;
        int mouseY = screen.session.mouseY;
        // Negative offsets are rejected before dividing, so the integer division never rounds a
        // point left of the canvas into column 0.
        if (mouseX < canvasX || mouseY < canvasY) return null;
        int px = (mouseX - canvasX) / pixelSize;
        int py = (mouseY - canvasY) / pixelSize;
        if (px >= 32 || py >= 24) return null;
        return new int[]{px, py};
    }

    private int[] pixelAt(double mouseX, double mouseY, boolean clamp) {
        // floor rather than an int cast, which truncates toward zero and would map -0.5 to pixel 0
        // instead of -1.
        int px = (int) Math.floor((mouseX - canvasX) / pixelSize);
        int py = (int) Math.floor((mouseY - canvasY) / pixelSize);
        // Clamping lets shape drags continue outside the canvas; a point far to the right becomes
        // column 31.
        if (clamp) {
            return new int[]{
                    Math.max(0, Math.min(31, px)),
                    Math.max(0, Math.min(23, py))
            };
        }
        if (px < 0 || py < 0 || px >= 32 || py >= 24) {
            return null;
        }
        return new int[]{px, py};
    }

    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        // Forwards the click to the kit, which runs the hit registered under it such as
        // pressCanvas or a menu row; the click is always consumed.
        kit.click(mouseX, mouseY, button);
        return true;
    }

    private void pressCanvas() {
        int button = kit.clickButton();
        // Only the left (0) and right (1) buttons paint, and a second press during a stroke is
        // ignored.
        if (strokeActive || (button != 0 && button != 1)) return;
        int[] pixel = pixelAt(kit.clickX(), kit.clickY(), false);
        if (pixel == null) return;
        boolean primary = button == 0;
        // Left draws set pixels and right clears them; the eraser swaps this, so its left click
        // clears.
        strokeValue = state.tool == AntPaintTool.ERASER ? !primary : primary;
        if (state.tool == AntPaintTool.FILL) {
            // Fill acts at once without a stroke and records history only when the clicked pixel
            // differs, since filling with its own value would change nothing.
            if (state.canvas.get(pixel[0], pixel[1]) != strokeValue) {
                state.history.record(state.canvas);
                state.canvas.floodFill(pixel[0], pixel[1], strokeValue);
                markChanged();
            }
            return;
        }
        strokeActive = true;
        strokeButton = button;
        strokeBefore = state.canvas.copy();
        startX = pixel[0];
        startY = pixel[1];
        endX = startX;
        endY = startY;
        // Shapes keep a base copy and redraw from it on each move; freehand tools start with no
        // previous point so the first paintTo stamps a dot.
        if (shapeTool()) {
            shapeBase = state.canvas.copy();
            updateShape(pixel[0], pixel[1]);
        } else {
            lastX = -1;
            lastY = -1;
            paintTo(pixel[0], pixel[1]);
        }
    }

    private boolean shapeTool() {
        return state.tool == AntPaintTool.LINE || state.tool == AntPaintTool.RECTANGLE
                || state.tool == AntPaintTool.ELLIPSE;
    }

    void drag(double mouseX, double mouseY, int button) {
        // Scrollbar drags tracked by the kit take priority over painting.
        if (kit.draggingScrollbar()) {
            kit.drag(mouseY);
            return;
        }
        if (!strokeActive || button != strokeButton) return;
        // Shape drags clamp to the canvas; freehand drags do not, and leaving the canvas forgets
        // the last point so re-entering starts a new dot instead of drawing a line across the gap.
        if (shapeBase != null) {
            int[] pixel = pixelAt(mouseX, mouseY, true);
            updateShape(pixel[0], pixel[1]);
            return;
        }
        int[] pixel = pixelAt(mouseX, mouseY, false);
        if (pixel == null) {
            lastX = -1;
            lastY = -1;
            return;
        }
        paintTo(pixel[0], pixel[1]);
    }

    void release(int button) {
        kit.release();
        if (!strokeActive || button != strokeButton) return;
        // History grows only when the stroke really changed pixels, so a click that repaints
        // existing pixels adds no undo step.
        if (strokeBefore != null && !Arrays.equals(strokeBefore.copyPixels(), state.canvas.copyPixels())) {
            state.history.record(strokeBefore);
        }
        cancelStroke();
        markChanged();
    }

    private void cancelStroke() {
        strokeActive = false;
        strokeButton = -1;
        strokeBefore = null;
        shapeBase = null;
        lastX = -1;
        lastY = -1;
    }

    private void paintTo(int px, int py) {
        // Joining each sample to the previous one fills the gaps left when the mouse crosses
        // several pixels between drag events.
        if (lastX >= 0 && lastY >= 0) line(lastX, lastY, px, py);
        else stamp(px, py);
        lastX = px;
        lastY = py;
        markChanged();
    }

    private void updateShape(int px, int py) {
        int dx = px - startX;
        int dy = py - startY;
        // Left or right shift held: constrain the shape.
        if (KeyboardState.isDown(225)
                || KeyboardState.isDown(229)) {
            int stepX = dx < 0 ? -1 : 1;
            int stepY = dy < 0 ? -1 : 1;
            int distance = Math.max(Math.abs(dx), Math.abs(dy));
            // With shift held, a line snaps horizontal when |dx| > 2|dy|, vertical when |dy| >
            // 2|dx|, and diagonal otherwise; rectangles and ellipses always become squares. For dx
            // = 5 and dy = -2 a line goes horizontal, because 5 > 4, while a rectangle becomes dx
            // = 5, dy = -5.
            if (state.tool == AntPaintTool.LINE && Math.abs(dx) > Math.abs(dy) * 2) dy = 0;
            else if (state.tool == AntPaintTool.LINE && Math.abs(dy) > Math.abs(dx) * 2) dx = 0;
            else {
                dx = stepX * distance;
                dy = stepY * distance;
            }
        }
        endX = startX + dx;
        endY = startY + dy;
        // Restoring from shapeBase erases the previous preview before the shape is drawn at its
        // new end point.
        state.canvas = shapeBase.copy();
        switch (state.tool) {
            case LINE -> line(startX, startY, endX, endY);
            case RECTANGLE -> {
                line(startX, startY, endX, startY);
                line(endX, startY, endX, endY);
                line(endX, endY, startX, endY);
                line(startX, endY, startX, startY);
            }
            case ELLIPSE -> ellipse(startX, startY, endX, endY);
            default -> {
            }
        }
        markChanged();
    }

    // Standard integer Bresenham line, clipped by stamp().
    private void line(int x0, int y0, int x1, int y1) {
        // Tracing (0,0) to (3,1): dx = 3, dy = 1, error = 2, and the pixels stamped are (0,0),
        // (1,0), (2,1), (3,1), ending when both coordinates reach the target.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int error = dx - dy;
        int x = x0;
        int y = y0;
        stamp(x, y);
        while (x != x1 || y != y1) {
            int twice = error * 2;
            if (twice > -dy) {
                error -= dy;
                x += stepX;
            }
            if (twice < dx) {
                error += dx;
                y += stepY;
            }
            stamp(x, y);
        }
    }

    // Bresenham-style ellipse inside the given bounding box; degenerate boxes become lines.
    private void ellipse(int x0, int y0, int x1, int y1) {
        // a and b are the box's width and height spans, held as long so the squared terms below do
        // not overflow.
        long a = Math.abs(x1 - x0);
        long b = Math.abs(y1 - y0);
        if (a == 0 || b == 0) {
            line(x0, y0, x1, y1);
            return;
        }
        // b1 flags an odd height; y1 = y0 - b1 then gives odd boxes two middle rows that the loop
        // pushes apart.
        long b1 = b & 1;
        double dx = 4.0 * (1 - a) * b * b;
        double dy = 4.0 * (b1 + 1) * a * a;
        double error = dx + dy + b1 * a * a;
        // Normalizes so x0 is the left edge and x1 = x0 + a the right; y0 then moves to the middle
        // row, e.g. a box from (0,0) to (4,2) starts at y0 = y1 = 1.
        if (x0 > x1) {
            x0 = x1;
            x1 += (int) a;
        }
        if (y0 > y1) y0 = y1;
        y0 += (int) ((b + 1) / 2);
        y1 = y0 - (int) b1;
        long aa = 8 * a * a;
        long bb = 8 * b * b;
        // Each pass stamps the four mirrored quadrant points and steps x0 and x1 inward while y0
        // and y1 move outward, until the columns cross.
        do {
            stamp(x1, y0);
            stamp(x0, y0);
            stamp(x0, y1);
            stamp(x1, y1);
            double twice = 2.0 * error;
            if (twice <= dy) {
                y0++;
                y1--;
                error += dy += aa;
            }
            if (twice >= dx || 2.0 * error > dy) {
                x0++;
                x1--;
                error += dx += bb;
            }
        } while (x0 <= x1);
        // Finishes the top and bottom tips, which flat boxes reach before the columns meet.
        while (y0 - y1 <= b) {
            stamp(x0 - 1, y0);
            stamp(x1 + 1, y0++);
            stamp(x0 - 1, y1);
            stamp(x1 + 1, y1--);
        }
    }

    private void stamp(int px, int py) {
        // The brush is a square of brushSize pixels; size 2 covers px..px+1 and size 3 covers
        // px-1..px+1. Points off the 32 by 24 canvas are skipped, so shapes and strokes clip at
        // the edges.
        int low = -(state.brushSize - 1) / 2;
        int high = state.brushSize / 2;
        for (int offsetY = low; offsetY <= high; offsetY++) {
            for (int offsetX = low; offsetX <= high; offsetX++) {
                int x = px + offsetX;
                int y = py + offsetY;
                if (x >= 0 && y >= 0 && x < 32 && y < 24) {
                    state.canvas.set(x, y, strokeValue);
                }
            }
        }
    }

    private void markChanged() {
        // Comparing every pixel with the saved baseline means undoing back to the saved image
        // makes the document clean again.
        state.dirty = !Arrays.equals(state.canvas.copyPixels(), state.savedPixels);
    }

    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double scrollY) {
        if (dialog.active()) return dialog.scroll(scrollY);
        return false;
    }

    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        // While the recovery prompt is up it swallows all typed characters.
        if (recovery.active()) return true;
        return dialog.active() && dialog.type(codePoint);
    }

    // Key codes are USB HID usage ids; modifier bits 1 and 2 are the shift keys.
    boolean key(ComputerScreen.Window window, int keyCode, int scanCode, int modifiers) {
        // The recovery prompt and then the file dialog get keys before any shortcut.
        if (recovery.active()) return recovery.key(keyCode);
        if (dialog.active()) return dialog.key(keyCode, modifiers);
        // Key 41 closes an open menu and is consumed.
        if (keyCode == 41 && state.menuOpen) {
            state.menuOpen = false;
            return true;
        }
        boolean control = screen.hasControl(modifiers);
        boolean shift = (modifiers & 3) != 0;
        if (control) {
            switch (keyCode) {
                case 17 -> newFile();
                case 18 -> beginOpen();
                case 22 -> {
                    if (shift) beginSaveAs();
                    else save();
                }
                case 29 -> {
                    if (shift) redo();
                    else undo();
                }
                case 28 -> redo();
                case 12 -> invert();
                default -> {
                    return false;
                }
            }
            // Any handled control shortcut also closes the menu.
            state.menuOpen = false;
            return true;
        }
        switch (keyCode) {
            case 5 -> selectTool(AntPaintTool.PENCIL);
            case 8 -> selectTool(AntPaintTool.ERASER);
            case 9 -> selectTool(AntPaintTool.FILL);
            case 15 -> selectTool(AntPaintTool.LINE);
            case 21 -> selectTool(AntPaintTool.RECTANGLE);
            case 18 -> selectTool(AntPaintTool.ELLIPSE);
            case 10 -> toggleGrid();
            // These keys step the brush size within 1 to 3 without wrapping, unlike cycleSize.
            case 47 -> state.brushSize = Math.max(1, state.brushSize - 1);
            case 48 -> state.brushSize = Math.min(3, state.brushSize + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void selectTool(AntPaintTool tool) {
        // The tool cannot change mid-stroke, since release and updateShape depend on the tool that
        // started it.
        if (strokeActive) return;
        state.tool = tool;
    }

    private void cycleSize() {
        // Wraps 1 to 2, 2 to 3, and 3 back to 1.
        state.brushSize = state.brushSize % 3 + 1;
    }

    private void toggleGrid() {
        state.grid = !state.grid;
    }

    private void undo() {
        if (!strokeActive && state.history.canUndo()) {
            // Replaces the canvas with the one returned by history and then recomputes dirty
            // against the saved baseline.
            state.canvas = state.history.undo(state.canvas);
            markChanged();
        }
    }

    private void redo() {
        if (!strokeActive && state.history.canRedo()) {
            state.canvas = state.history.redo(state.canvas);
            markChanged();
        }
    }

    private void invert() {
        if (strokeActive) return;
        // Records the canvas before flipping all 768 pixels so the inversion is one undo step.
        state.history.record(state.canvas);
        for (int py = 0; py < 24; py++) {
            for (int px = 0; px < 32; px++) {
                state.canvas.set(px, py, !state.canvas.get(px, py));
            }
        }
        markChanged();
    }

    private void clearCanvas() {
        if (strokeActive) return;
        // Clearing always takes two calls within 3 seconds, even on a clean canvas: the first only
        // arms the confirmation.
        if (!confirmAction.equals("clear")) {
            confirm("clear");
            return;
        }
        confirmAction = "";
        state.history.record(state.canvas);
        state.canvas.clear();
        markChanged();
    }

    private void newFile() {
        if (strokeActive) return;
        // New asks for confirmation only when there are unsaved changes; tool, grid and brush size
        // carry over to the blank canvas.
        if (state.dirty && !confirmAction.equals("new")) {
            confirm("new");
            return;
        }
        confirmAction = "";
        state.path = "";
        state.name = State.UNTITLED;
        state.fileId = "";
        state.canvas = new AntPaintCanvas();
        state.savedPixels = state.canvas.copyPixels();
        state.history.clear();
        state.dirty = false;
    }

    private void confirm(String action) {
        confirmAction = action;
        // The 3000 ms window is checked in render, which disarms the confirmation once it has
        // passed.
        confirmUntil = System.currentTimeMillis() + 3_000L;
    }

    private void beginOpen() {
        // Warns about unsaved changes in the picker; the chosen path becomes pendingOpenPath so
        // sync treats the result as requested and loads it even over a dirty canvas.
        dialog.openPicker("IMAGE", ".antpaint", tr("open.title"),
                state.dirty ? tr("open.unsaved") : "", state.path, path -> {
                    state.pendingOpenPath = path;
                    ComputerNetworking.openFile(path);
                });
    }

    private boolean fileExists(String path) {
        if (path.isEmpty()) return false;
        return FileListing.exists(path);
    }

    private String folder() {
        // New files and files whose parent is blank or protected are saved into /pictures;
        // otherwise Save As writes next to the current file.
        if (state.path.isEmpty()) return "/pictures";
        String parent = screen.parentDirectory(state.path);
        return parent.isBlank() || ComputerFileSystem.isProtected(parent) ? "/pictures" : parent;
    }

    private String encode(String name) {
        // A random UUID is assigned on first save and kept in state, so later saves of the same
        // drawing reuse it.
        String id = state.fileId.isBlank() ? UUID.randomUUID().toString() : state.fileId;
        state.fileId = id;
        AntPaintFile file = new AntPaintFile(id, name, state.canvas.copy(), 0L, 0L);
        return Base64.getEncoder().encodeToString(AntPaintFileCodec.encode(file));
    }

    private void save() {
        if (strokeActive) return;
        // Overwrites only an existing, unprotected path; anything else goes through Save As.
        if (fileExists(state.path) && !ComputerFileSystem.isProtected(state.path)) {
            state.pendingPixels = state.canvas.copyPixels();
            pending("save", state.path);
            ComputerNetworking.saveFile(state.path, encode(state.name));
            linkAntmail(state.path);
            return;
        }
        beginSaveAs();
    }

    private void beginSaveAs() {
        if (strokeActive) return;
        // The dialog is prefilled without the .antpaint extension, and the callback strips it
        // again from input.
        String initial = state.name.toLowerCase(Locale.ROOT).endsWith(".antpaint")
                ? state.name.substring(0, state.name.length() - ".antpaint".length())
                : state.name;
        // The callback returns a translated error message for rejected input and an empty string
        // once the save has been sent.
        dialog.openName(tr("save_as.title"), initial, input -> {
            String base = input.toLowerCase(Locale.ROOT).endsWith(".antpaint")
                    ? input.substring(0, input.length() - ".antpaint".length()).trim()
                    : input.trim();
            if (base.isEmpty()) return tr("error.blank");
            if (!AntPaintFilename.isValid(base)) return tr("error.name");
            String name = AntPaintFilename.normalize(base);
            String parent = folder();
            // A root parent avoids a double slash; full paths longer than 64 characters are
            // rejected.
            String target = parent.equals("/") ? "/" + name : parent + "/" + name;
            if (target.length() > 64) return tr("error.long");
            // An existing target is accepted only when it is the current file, which turns Save As
            // into a plain save.
            if (fileExists(target)) {
                if (!target.equals(state.path)) return tr("error.exists");
                save();
                return "";
            }
            state.pendingName = name;
            state.pendingPixels = state.canvas.copyPixels();
            pending("save_as", target);
            ComputerNetworking.createFile(target, encode(name));
            linkAntmail(target);
            return "";
        });
    }

    private void linkAntmail(String path) {
        // Points the mail app at this path and clears its attachment and pending load.
        screen.session.antmail.state.paintPath = path;
        screen.session.antmail.state.paintAttachment = null;
        screen.session.antmail.state.paintLoadPendingPath = "";
    }

    private void pending(String kind, String path) {
        state.pendingKind = kind;
        state.pendingPath = path;
        // Capturing the current serial makes sync ignore mutation results that arrived before this
        // save was sent.
        state.pendingSerial = ComputerFileSystemClientState.get().mutationSerial();
    }

    private void notice(String text, int color) {
        notice = text;
        noticeColor = color;
        noticeUntil = System.currentTimeMillis() + 2_500L;
    }

    /**
     * All labels are read from translation keys under computer.antos.paint.
     */
    private String tr(String key, Object... arguments) {
        return Component.translatable("computer.antos.paint." + key, arguments).getString();
    }

    private record MenuItem(String label, String shortcut, boolean warning, Runnable action) {
    }

    /**
     * Holds the document and editor settings; the stroke and layout fields on PaintApp stay
     * outside it.
     */
    static final class State {
        static final String UNTITLED = "UNTITLED.ANTPAINT";

        AntPaintCanvas canvas = new AntPaintCanvas();
        final AntPaintHistory history = new AntPaintHistory();
        AntPaintTool tool = AntPaintTool.PENCIL;
        String name = UNTITLED;
        String path = "";
        String fileId = "";
        /**
         * 768 entries is one boolean per pixel of the 32 by 24 canvas; savedPixels is the baseline
         * markChanged compares against.
         */
        boolean[] savedPixels = new boolean[768];
        boolean dirty;
        /**
         * Grid visibility and brush size start from the saved preferences.
         */
        boolean grid = AntOSSettings.preferences().paintGrid;
        boolean menuOpen;
        int brushSize = AntOSSettings.preferences().paintBrush;
        int openSerial = -1;
        String pendingOpenPath = "";
        String pendingKind = "";
        String pendingPath = "";
        String pendingName = "";
        boolean[] pendingPixels = new boolean[768];
        int pendingSerial;
    }

    void checkpoint() {
        // A clean document passes null, which drops any stored draft.
        if (!state.dirty) { recovery.checkpoint(null); return; }
        JsonObject draft = new JsonObject();
        draft.addProperty("path", state.path);
        draft.addProperty("name", state.name);
        draft.addProperty("file_id", state.fileId);
        draft.addProperty("pixels", Base64.getEncoder().encodeToString(state.canvas.pack()));
        // Packs the 768-entry baseline into 96 bytes, 8 pixels per byte, lowest bit first; pixel
        // 10 lands in byte 1, bit 2. recoverDraft reads it back through AntPaintCanvas.unpack.
        byte[] saved = new byte[96];
        for (int i = 0; i < state.savedPixels.length; i++) if (state.savedPixels[i]) saved[i / 8] |= (byte) (1 << (i % 8));
        draft.addProperty("saved_pixels", Base64.getEncoder().encodeToString(saved));
        recovery.checkpoint(draft);
    }

    private void recoverDraft(JsonObject draft) {
        AntPaintCanvas canvas = AntPaintCanvas.unpack(Base64.getDecoder().decode(ComputerResume.string(draft, "pixels")));
        String saved = ComputerResume.string(draft, "saved_pixels");
        // A draft without saved_pixels gets an all-empty baseline.
        boolean[] savedPixels = saved.isEmpty() ? new boolean[768]
                : AntPaintCanvas.unpack(Base64.getDecoder().decode(saved)).copyPixels();
        String path = ComputerResume.string(draft, "path");
        // A recovered path is kept only if it is absolute and not protected; otherwise it is
        // dropped, so the next save goes through Save As.
        state.path = path.startsWith("/") && !ComputerFileSystem.isProtected(path) ? path : "";
        state.name = safeName(ComputerResume.string(draft, "name"), State.UNTITLED);
        state.fileId = ComputerResume.string(draft, "file_id");
        state.canvas = canvas;
        state.savedPixels = savedPixels;
        state.history.clear();
        // A restored draft is always marked dirty, and any pending open or resume is cancelled so
        // it cannot overwrite the recovered canvas.
        state.dirty = true;
        state.menuOpen = false;
        state.pendingOpenPath = "";
        resumePath = "";
        cancelStroke();
        notice(Component.translatable("computer.antos.recovery.restored").getString(), Ui.ACCENT);
    }

    /**
     * Only the file path is stored for resume; unsaved pixels are carried separately by
     * checkpoint.
     */
    JsonObject saveResume() {
        JsonObject json = new JsonObject();
        if (!state.path.isEmpty()) json.addProperty("path", state.path);
        return json;
    }

    void loadResume(JsonObject json) {
        String path = ComputerResume.string(json, "path");
        // Only absolute paths are accepted; render opens the file on a later frame.
        if (path.startsWith("/")) resumePath = path;
    }

    private String resumePath = "";
}
