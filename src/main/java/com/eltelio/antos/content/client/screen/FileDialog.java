/*
 * Shows one modal over an app in one of four modes: pick a file of a given type and extension,
 * pick a folder that passes a predicate, type a name checked by a callback, or confirm an action.
 * Each open method sets the mode, title and callbacks, and the two picker modes also call
 * ComputerNetworking.listFiles(). Rows come from whatever FileListing.lines() returns at render
 * time, and the filtered, sorted lists are cached against that list object. render draws the
 * current mode each frame and registers buttons and hit areas through AppKit, while scroll, type
 * and key take input only while a mode is open. Callbacks run after close(), so a callback may
 * open another dialog.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.network.ComputerNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Single-file picker, filename prompt, folder picker and confirmation prompt. */
final class FileDialog {
    /**
     * ROW is the pixel height of one list row, and MAX_NAME caps how many characters the name
     * prompt accepts.
     */
    private static final int ROW = 16, MAX_NAME = 48;
    private final ComputerApp app; private final AppKit kit;
    /**
     * NONE means hidden. The fields below hold state for whichever mode is open, and values from
     * an earlier opening stay until an open method overwrites them.
     */
    private Mode mode = Mode.NONE; private String fileType = "TEXT", extension = "", title = "", warning = "";
    /**
     * renderPicker recomputes maximum and visibleRows each frame, and scroll and key read them, so
     * keyboard scrolling uses the geometry of the last drawn frame. selected is -1 when no row is
     * chosen by keyboard.
     */
    private String currentPath = "", value = "", error = ""; private int cursor, scroll, maximum, visibleRows = 1, selected = -1;
    private java.util.function.Consumer<String> onPick = p -> {}; private java.util.function.Function<String, String> onConfirm = value -> "";
    private java.util.function.Predicate<String> folderAllowed = folder -> true;
    private String message = "", confirmLabel = ""; private Runnable onAccept = () -> {};

    FileDialog(ComputerApp app, AppKit kit) { this.app = app; this.kit = kit; }
    boolean active() { return mode != Mode.NONE; }

    void openPicker(String type, String extension, String title, String warning, String currentPath,
                    java.util.function.Consumer<String> picked) {
        // Scroll and selection are reset so a reopened picker starts at the top with nothing
        // chosen.
        mode = Mode.OPEN; this.fileType = type; this.extension = extension; this.title = title;
        this.warning = warning; this.currentPath = currentPath; onPick = picked; scroll = 0; selected = -1;
        ComputerNetworking.listFiles();
    }

    /** A folder picker reusing the modal's scrollable, constrained list. */
    void openFolderPicker(String title, String currentPath, java.util.function.Predicate<String> allowed,
                          java.util.function.Consumer<String> picked) {
        // The warning is cleared because renderPicker draws any non-empty warning in folder mode
        // too.
        mode = Mode.FOLDER; this.title = title; this.warning = ""; this.currentPath = currentPath;
        folderAllowed = allowed; onPick = picked; scroll = 0; selected = -1;
        ComputerNetworking.listFiles();
    }

    void openConfirm(String title, String message, String confirmLabel, Runnable onAccept) {
        mode = Mode.CONFIRM; this.title = title; this.message = message;
        this.confirmLabel = confirmLabel; this.onAccept = onAccept;
    }

    void openName(String title, String value, java.util.function.Function<String, String> confirmed) {
        // The cursor starts after the prefilled text, and any error left from an earlier prompt is
        // dropped.
        mode = Mode.NAME; this.title = title; this.value = value; cursor = value.length(); error = ""; onConfirm = confirmed;
    }

    /**
     * Only the mode and error are reset. Callbacks, value and selection stay until the next open
     * call replaces them.
     */
    void close() { mode = Mode.NONE; error = ""; }

    void render(ThemedGraphics g, int x, int y, int w, int h) {
        if (mode == Mode.NONE) return;
        kit.suppressHover(false);
        // A translucent fill dims the whole app area behind the panel, and kit.block is applied to
        // that same area before the panel's own controls register.
        g.fill(x, y, x + w, y + h, Ui.alpha(Ui.BACKGROUND, 176)); kit.block(x, y, w, h);
        // NAME is the fallback branch for any other mode.
        if (mode == Mode.OPEN || mode == Mode.FOLDER) renderPicker(g, x, y, w, h);
        else if (mode == Mode.CONFIRM) renderConfirm(g, x, y, w, h);
        else renderName(g, x, y, w, h);
    }

    private void renderPicker(ThemedGraphics g, int x, int y, int w, int h) {
        // The width is w - 12 capped at 300 and never below 80: w = 200 gives 188, w = 500 gives
        // 300, and w = 50 still gives 80.
        int pw = Math.max(80, Math.min(w - 12, 300));
        // The height fills the area minus a 6 px margin on each side, with a minimum of 60.
        int ph = Math.max(60, h - 12);
        int px = x + (w - pw) / 2;
        int py = y + (h - ph) / 2;
        g.fill(px, py, px + pw, py + ph, Ui.BACKGROUND);
        app.screen.box(g, px, py, px + pw, py + ph, Ui.BORDER_STRONG);
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(title, pw - 34)), px + 8, py + 7, Ui.TEXT_STRONG, false);
        kit.button(g, px + pw - 20, py + 3, 16, 15, "X", false, true, this::close);
        // The list begins 21 px below the panel top, under the title row, and a warning pushes it
        // down 12 px more.
        int listTop = py + 21;
        if (!warning.isEmpty()) {
            g.drawString(app.font, Component.literal(app.screen.trimToWidth(warning, pw - 16)), px + 8, listTop, Ui.ERROR, false);
            listTop += 12;
        }
        g.fill(px + 6, listTop, px + pw - 6, listTop + 1, Ui.SURFACE);
        listTop += 4;
        // The bottom 16 px are kept for the divider and footer.
        int listBottom = py + ph - 16;
        var files = mode == Mode.FOLDER ? folders() : files();
        // A list height of 200 gives 12 rows, since 200 / 16 is truncated. With 20 entries,
        // maximum is then 8, the largest scroll that still fills the window.
        visibleRows = Math.max(1, (listBottom - listTop) / ROW);
        maximum = Math.max(0, files.size() - visibleRows);
        // Scroll is clamped every frame because the listing can shrink between frames or the
        // scrollbar callback can store any value.
        scroll = Math.max(0, Math.min(scroll, maximum));
        // A shrinking list pulls the selection onto its last entry, and an empty list turns it
        // back to -1.
        if (selected >= files.size()) selected = files.size() - 1;
        if (files.isEmpty()) {
            g.drawString(app.font, Component.literal(tr(mode == Mode.FOLDER ? "no_folders" : "empty")), px + 8, listTop + 4, Ui.TEXT_STRONG, false);
            g.drawString(app.font, Component.literal(app.screen.trimToWidth(tr("empty_hint"), pw - 16)), px + 8, listTop + 16, Ui.TEXT_MUTED, false);
        }
        int rowWidth = pw - 18;
        // Only the rows inside the scroll window are drawn and made clickable.
        for (int i = 0; i < visibleRows && scroll + i < files.size(); i++) {
            int index = scroll + i;
            String path = files.get(index); int y2 = listTop + i * ROW;
            if (mode == Mode.FOLDER) { renderFolderRow(g, path, index, px + 6, y2, rowWidth); continue; }
            boolean hovered = kit.hovered(px + 6, y2, rowWidth, ROW - 1), current = path.equals(currentPath);
            if (hovered || index == selected) g.fill(px + 6, y2, px + 6 + rowWidth, y2 + ROW - 1, Ui.HOVER);
            // The name is the text after the last '/'. When a path has no '/', lastIndexOf gives
            // -1 and the whole path is used.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // The parent folder label is right-aligned and takes at most half the row, and the
            // file name gets what is left minus a 14 px gap.
            String folder = app.screen.parentDirectory(path); int folderWidth = Math.min(rowWidth / 2, app.font.width(folder)); folder = app.screen.trimToWidth(folder, folderWidth);
            g.drawString(app.font, Component.literal(app.screen.trimToWidth(name, rowWidth - folderWidth - 14)), px + 10, y2 + 4, current ? Ui.ACCENT : Ui.TEXT, false);
            g.drawString(app.font, Component.literal(folder), px + 6 + rowWidth - 4 - app.font.width(folder), y2 + 4, Ui.TEXT_MUTED, false);
            // The lambda captures this row's path, so a click picks exactly the entry drawn here.
            kit.hit(px + 6, y2, rowWidth, ROW - 1, () -> pick(path));
        }
        // The scrollbar writes scroll directly, and the next frame's clamp keeps the value in
        // range.
        kit.scrollbar(g, px + pw - 8, listTop, visibleRows * ROW, visibleRows, files.size(), scroll, maximum, value -> scroll = value);
        g.fill(px + 6, py + ph - 14, px + pw - 6, py + ph - 13, Ui.SURFACE);
        String footer = mode == Mode.FOLDER ? tr("folder_hint") : tr("count", files.size());
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(footer, pw - 16)), px + 8, py + ph - 10, Ui.TEXT_MUTED, false);
    }

    /** One folder row: folder glyph and indentation by depth; folders the predicate rejects are dimmed and inert. */
    private void renderFolderRow(ThemedGraphics g, String path, int index, int x, int y, int width) {
        // Rejected folders get no hover and no hit area, but arrow keys can still select them.
        // key() refuses to pick them.
        boolean allowed = folderAllowed.test(path);
        boolean hovered = allowed && kit.hovered(x, y, width, ROW - 1);
        if (hovered || index == selected) g.fill(x, y, x + width, y + ROW - 1, Ui.HOVER);
        // Depth is the number of '/' characters, and root counts as 0. "/a/b" has depth 2, so its
        // indent is 4 + 2 * 8 = 20 px, and depths past 6 all indent 52 px.
        int depth = path.equals("/") ? 0 : (int) path.chars().filter(c -> c == '/').count();
        int indent = 4 + Math.min(depth, 6) * 8;
        kit.icon(g, FileExplorerApp.icon("folder"), x + indent, y + 2, 12, allowed);
        String name = path.equals("/") ? tr("root") : path.substring(path.lastIndexOf('/') + 1);
        // The disabled colour takes precedence over the accent used for the current folder.
        int color = !allowed ? Ui.TEXT_DISABLED : path.equals(currentPath) ? Ui.ACCENT : Ui.TEXT;
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(name, width - indent - 22)), x + indent + 16, y + 4, color, false);
        if (allowed) kit.hit(x, y, width, ROW - 1, () -> pick(path));
    }

    private void renderConfirm(ThemedGraphics g, int x, int y, int w, int h) {
        int pw = Math.max(80, Math.min(w - 12, 240));
        // The message wraps to the inner width, and each line adds 11 px, so three lines give a
        // panel height of 52 + 33 = 85.
        var lines = app.font.split(Component.literal(message), pw - 16);
        int ph = 52 + lines.size() * 11;
        // The panel is centred, but never closer than 4 px to the top when the message is taller
        // than the area.
        int px = x + (w - pw) / 2, py = y + Math.max(4, (h - ph) / 2);
        g.fill(px, py, px + pw, py + ph, Ui.BACKGROUND);
        app.screen.box(g, px, py, px + pw, py + ph, Ui.BORDER_STRONG);
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(title, pw - 16)), px + 8, py + 7, Ui.ERROR, false);
        int ly = py + 21;
        for (var line : lines) { g.drawString(app.font, line, px + 8, ly, Ui.TEXT, false); ly += 11; }
        // Both buttons are at least 44 px wide. Accept sits 8 px from the right edge, and cancel
        // sits 4 px to its left.
        int accept = Math.max(44, kit.labelWidth(confirmLabel));
        int cancel = Math.max(44, kit.labelWidth(tr("cancel")));
        kit.button(g, px + pw - 8 - accept, py + ph - 24, accept, 18, confirmLabel, false, true, this::accept);
        kit.button(g, px + pw - 12 - accept - cancel, py + ph - 24, cancel, 18, tr("cancel"), false, true, this::close);
    }
    /**
     * The callback is read before close(), so it runs with the dialog already hidden, and any
     * dialog it opens is not closed straight away.
     */
    private void accept() { Runnable action = onAccept; close(); action.run(); }

    /**
     * folderSource is the listing object folderCache was built from, and it is compared by
     * reference.
     */
    private List<FileListing.Line> folderSource;
    private List<String> folderCache = List.of();

    /** Every directory of the listing plus the implicit root, alphabetically; memoised against the active listing. */
    private List<String> folders() {
        var listing = FileListing.lines();
        if (listing == folderSource) return folderCache;
        var result = new ArrayList<String>();
        // Root is always first. The other folders follow, sorted by their Locale.ROOT lower-case
        // form so the order does not depend on the default locale.
        result.add("/");
        listing.stream().filter(line -> line.type().equals("DIRECTORY")).map(FileListing.Line::path)
                .sorted(Comparator.comparing(path -> path.toLowerCase(java.util.Locale.ROOT))).forEach(result::add);
        folderSource = listing;
        folderCache = java.util.Collections.unmodifiableList(result);
        return folderCache;
    }

    private void renderName(ThemedGraphics g, int x, int y, int w, int h) {
        // The name panel has a fixed height of 76 and a width of up to 220, centred like the
        // confirm panel.
        int pw = Math.max(80, Math.min(w - 12, 220)), ph = 76, px = x + (w - pw) / 2, py = y + Math.max(4, (h - ph) / 2);
        g.fill(px, py, px + pw, py + ph, Ui.BACKGROUND); app.screen.box(g, px, py, px + pw, py + ph, Ui.BORDER_STRONG);
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(title, pw - 16)), px + 8, py + 7, Ui.TEXT_STRONG, false);
        kit.field(g, px + 8, py + 19, pw - 16, 18, value, cursor, true, tr("name_placeholder"));
        // A click on the field only moves the cursor to the end of the text.
        kit.hit(px + 8, py + 19, pw - 16, 18, () -> cursor = value.length());
        // A rejection reason from the callback replaces the hint line until the text is edited
        // again.
        String note = error.isEmpty() ? tr("name_hint") : error;
        g.drawString(app.font, Component.literal(app.screen.trimToWidth(note, pw - 16)), px + 8, py + 41, error.isEmpty() ? Ui.TEXT_MUTED : Ui.ERROR, false);
        // Both buttons take the cancel label's width, with OK on the right and Cancel 4 px to its
        // left.
        int button = Math.max(44, kit.labelWidth(tr("cancel")));
        kit.button(g, px + pw - 8 - button, py + ph - 24, button, 18, tr("ok"), false, true, this::confirm);
        kit.button(g, px + pw - 12 - button * 2, py + ph - 24, button, 18, tr("cancel"), false, true, this::close);
    }

    private List<FileListing.Line> fileSource;
    private String fileSourceType;
    private String fileSourceExtension;
    private List<String> fileCache = List.of();

    /** Files of the wanted type and extension, sorted by name then path; memoised so the filter and sort don't
     * rerun every frame while the listing, type and extension stay the same. */
    private List<String> files() {
        var listing = FileListing.lines();
        // The cache key is the listing reference together with the type and extension, because one
        // listing may be shown with different filters.
        if (listing == fileSource && java.util.Objects.equals(fileType, fileSourceType)
                && java.util.Objects.equals(extension, fileSourceExtension)) return fileCache;
        // The path is lower-cased before the suffix test, so an extension matches only when given
        // in lower case. An empty extension accepts every file of the type.
        fileCache = listing.stream().filter(line -> line.type().equals(fileType)
                        && (extension.isEmpty() || line.path().toLowerCase(java.util.Locale.ROOT).endsWith(extension)))
                .map(FileListing.Line::path)
                .sorted(java.util.Comparator.comparing((String path) -> path.substring(path.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT))
                        .thenComparing(path -> path)).toList();
        fileSource = listing; fileSourceType = fileType; fileSourceExtension = extension;
        return fileCache;
    }
    /**
     * close() runs first for the same reason as in accept().
     */
    private void pick(String path) { close(); onPick.accept(path); }

    /**
     * The callback gets the trimmed text. A null or empty reason accepts it and closes the dialog,
     * and anything else is shown as an error while the prompt stays open.
     */
    private void confirm() { var callback = onConfirm; String text = value.trim(); close(); String reason = callback.apply(text); if (reason != null && !reason.isEmpty() && mode == Mode.NONE) { mode = Mode.NAME; error = reason; } }

    /**
     * Each wheel step moves the list two rows, and a positive amount scrolls toward the top. While
     * any dialog is open the wheel is consumed, even in modes that have no list.
     */
    boolean scroll(double amount) { if (mode == Mode.OPEN || mode == Mode.FOLDER) { scroll = Math.max(0, Math.min(maximum, scroll - (int) Math.signum(amount) * 2)); return true; } return mode != Mode.NONE; }
    /**
     * Typing works only in NAME mode, and other open modes swallow the character. Control
     * characters, 127, '/' and '\\' are dropped, and input stops at 48 characters. An accepted
     * character is inserted at the cursor and clears the error.
     */
    boolean type(char codePoint) { if (mode != Mode.NAME) return mode != Mode.NONE; if (codePoint < 32 || codePoint == 127 || codePoint == '/' || codePoint == '\\' || value.length() >= MAX_NAME) return true; value = value.substring(0, cursor) + codePoint + value.substring(cursor); cursor++; error = ""; return true; }
    /**
     * Key 41 closes any mode. CONFIRM accepts on 40 or 88 and swallows every other key. In the
     * pickers, 81 and 82 step the selection within bounds, so from -1 either key lands on row 0.
     * Scroll then follows the selection: with 10 visible rows, selecting row 12 from scroll 0 sets
     * scroll to 3. In NAME mode, pasted text goes through type() one character at a time, so its
     * filters and length cap still apply.
     */
    boolean key(int key, int modifiers) { if (mode == Mode.NONE) return false; if (key == 41) { close(); return true; } if (mode == Mode.CONFIRM) { if (key == 40 || key == 88) accept(); return true; } if (mode == Mode.OPEN || mode == Mode.FOLDER) { var files = mode == Mode.FOLDER ? folders() : files(); if (key == 81 && !files.isEmpty()) selected = Math.min(files.size() - 1, selected + 1); else if (key == 82 && !files.isEmpty()) selected = Math.max(0, selected - 1); else if ((key == 40 || key == 88) && selected >= 0 && selected < files.size() && (mode != Mode.FOLDER || folderAllowed.test(files.get(selected)))) pick(files.get(selected)); if (selected >= 0) { if (selected < scroll) scroll = selected; if (selected >= scroll + visibleRows) scroll = selected - visibleRows + 1; } return true; } boolean control = app.screen.hasControl(modifiers); if (key == 40 || key == 88) confirm(); else if (key == 42 && cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; error = ""; } else if (key == 76 && cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); error = ""; } else if (key == 80) cursor = Math.max(0, cursor - 1); else if (key == 79) cursor = Math.min(value.length(), cursor + 1); else if (key == 74) cursor = 0; else if (key == 77) cursor = value.length(); else if (control && key == 4) cursor = value.length(); else if (control && key == 25) { String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard(); if (clipboard != null) for (char c : clipboard.toCharArray()) type(c); } return true; }
    /**
     * Every label key is looked up under the computer.antos.file_dialog prefix.
     */
    private String tr(String key, Object... arguments) { return Component.translatable("computer.antos.file_dialog." + key, arguments).getString(); }
    private enum Mode { NONE, OPEN, NAME, FOLDER, CONFIRM }
}
