/*
 * Implements a file browser over the client's cached file listing. Each render syncs any pending
 * server mutation, rebuilds entries only when the listing snapshot changes, then filters and sorts
 * the current folder's children. It draws the toolbar, breadcrumbs, sidebar, list and footer,
 * registering hit areas and drop zones with AppKit as it goes. Clicks go through kit.click to the
 * callbacks recorded during the last render, so a render must come before input is handled.
 * Create, rename, move and delete requests go through ComputerNetworking and are tracked as one
 * pending kind and path, which sync later matches to the server's reply.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ComputerFileSystem;
import com.eltelio.antos.content.computer.paint.AntPaintCanvas;
import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;
import com.eltelio.antos.content.computer.paint.AntPaintFilename;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * File Explorer app for the desktop window.
 */
final class FileExplorerApp extends ComputerApp {
    /**
     * Sizes in GUI pixels; the address bar sits 3 pixels below the TOOLBAR-high button strip.
     */
    private static final int TOOLBAR = 18;
    private static final int BUTTON = 18;
    private static final int ROW = 16;
    /**
     * Width of the places panel; when it is shown the list starts SIDEBAR + 4 pixels right of the
     * window edge.
     */
    private static final int SIDEBAR = 82;
    private static final int MENU_ROW = 13;
    /**
     * Fixed sidebar shortcuts; every one except the root is skipped unless the listing contains
     * it.
     */
    private static final String[] PLACES = {"/", "/documents", "/pictures", "/system"};

    /**
     * Navigation, sort and pending-mutation fields; saveResume and loadResume persist only part of
     * it.
     */
    final State state = new State();
    /**
     * Collects hit areas, hover and tooltip state; begin() is called at the start of every render.
     */
    final AppKit kit = new AppKit(this);
    /**
     * Modal name, confirm and folder-picker prompts; while active it takes scroll, type and key
     * input ahead of the explorer.
     */
    private final FileDialog dialog = new FileDialog(this, kit);
    /**
     * Drop zones from the last render (breadcrumbs, unlocked places, unlocked folder rows),
     * cleared each frame; drag() tests them in insertion order.
     */
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Sorted children of the current folder from the last render; type-ahead, Home/End and arrow
     * keys work over this list, not the full listing.
     */
    private List<Entry> visibleEntries = List.of();
    /**
     * Vertical extent of the list rows from the last render, used for drag auto-scroll.
     */
    private int listTop;
    private int listBottom;
    /**
     * Whole rows that fit, at least 1.
     */
    private int visibleRows = 1;
    /**
     * Transient footer message, shown while the clock is below noticeUntil, which notice() sets
     * 2500 ms ahead.
     */
    private String notice = "";
    private int noticeColor = Ui.ACCENT;
    private long noticeUntil;
    /**
     * Type-ahead prefix; it restarts when more than 800 ms pass between keystrokes.
     */
    private String typeBuffer = "";
    private long typeTime;
    /**
     * Row pressed with the left button and where; a drag starts only once the pointer moves more
     * than 4 pixels from this point.
     */
    private String pressPath = "";
    private double pressX;
    private double pressY;
    private boolean dragging;
    /**
     * Folder under the pointer that accepts the dragged entry, or empty when the drop would be
     * refused.
     */
    private String dropTarget = "";
    /**
     * Time of the last edge auto-scroll step, limiting it to one row per 90 ms.
     */
    private long lastAutoScroll;
    /**
     * Double-click detection: two left presses on the same row within 350 ms.
     */
    private String lastClickPath = "";
    private long lastClickTime;
    /**
     * Context menu state; an empty menuPath means the menu was opened on the list background and
     * offers folder actions.
     */
    private boolean menuOpen;
    private String menuPath = "";
    private int menuX;
    private int menuY;
    /**
     * Cache keyed by the identity of the listing list; entriesByPath maps each path to its first
     * entry.
     */
    private List<FileListing.Line> entrySource;
    private List<Entry> entryCache = List.of();
    private Map<String, Entry> entriesByPath = Map.of();

    /**
     * Programmatically selects one file and opens the explorer at its parent.
     *
     * @param path absolute selected path
     */
    void reveal(String path) {
        // Resetting scroll and setting revealSelected lets the next renderList scroll the row into
        // view once rows are known.
        state.directory = screen.parentDirectory(path);
        state.selected = path;
        state.scroll = 0;
        state.revealSelected = true;
        menuOpen = false;
        // Asks for a fresh listing so the file shows up even if the cached snapshot predates it.
        ComputerNetworking.listFiles();
    }

    /** Resolves a finished pending mutation and leaves directories that no longer exist. */
    void sync() {
        ComputerFileSystemClientState.State current = ComputerFileSystemClientState.get();
        // A reply counts only when the mutation serial has moved past the value captured by
        // pending() and the last mutated path equals the pending one; replies for other paths
        // leave the pending state alone.
        if (!state.pendingPath.isEmpty()
                && current.mutationSerial() != state.pendingSerial
                && current.lastMutationPath().equals(state.pendingPath)) {
            resolvePending(current.lastMutationSuccess(), current.lastMutationError());
        }
        // After a successful, non-empty listing, a current folder that is no longer in it sends
        // the view back to root; the root itself is never looked up, as elsewhere in this class.
        if (current.success() && !state.directory.equals("/") && !current.files().isEmpty()
                && find(state.directory) == null) {
            state.directory = "/";
            state.selected = "";
        }
    }

    /**
     * Clears the pending slot first so a later sync cannot resolve it twice, and always requests a
     * new listing, whether or not the mutation succeeded.
     */
    private void resolvePending(boolean success, String error) {
        String kind = state.pendingKind;
        String path = state.pendingPath;
        state.pendingPath = "";
        ComputerNetworking.listFiles();
        if (!success) {
            notice(tr("notice.failed", AppKit.fileError(error)), Ui.ERROR);
            return;
        }
        // The notice names only the last segment, e.g. /documents/notes.txt gives notes.txt; its
        // key is built from kind, so every kind passed to pending() needs a matching notice.<kind>
        // translation.
        String name = path.substring(path.lastIndexOf('/') + 1);
        notice(tr("notice." + kind, name), Ui.TEXT);
        if (kind.equals("delete")) {
            state.selected = "";
            return;
        }
        // Selects the result only when it lies in the folder on view; a move into another folder
        // leaves the selection alone.
        if (screen.parentDirectory(path).equals(state.directory)) {
            state.selected = path;
            state.revealSelected = true;
        }
        // New text files and paintings open straight away in the matching editor app.
        if (kind.equals("create_text")) {
            ComputerNetworking.openFile(path);
            screen.open("TEXT");
        } else if (kind.equals("create_image")) {
            ComputerNetworking.openFile(path);
            screen.open("PAINT");
        }
    }

    @Override
    void render(ThemedGraphics g, int x, int y, int w, int h) {
        // sync runs first so a finished mutation can change the directory or selection before
        // anything is drawn.
        sync();
        kit.begin();
        // Drop zones are rebuilt every frame because their rectangles depend on layout and scroll.
        drops.clear();
        // Hover highlights are off under overlays: an open dialog, the context menu or a drag
        // ghost.
        kit.suppressHover(dialog.active() || menuOpen || dragging);
        List<Entry> all = entries();
        List<Entry> rows = rows(all);
        visibleEntries = rows;
        Entry selected = find(state.selected);
        renderToolbar(g, x, y, w, selected);
        renderAddress(g, x, y + TOOLBAR + 3, w);
        // The body starts below the toolbar, a 3-pixel gap, the 16-pixel address bar and 5 more
        // pixels (18 + 3 + 16 + 5 = TOOLBAR + 24); the bottom 12 pixels hold the footer.
        int bodyTop = y + TOOLBAR + 24;
        int bodyBottom = y + h - 12;
        int listX = x;
        if (state.sidebar) {
            renderSidebar(g, x, bodyTop, bodyBottom, all);
            listX = x + SIDEBAR + 4;
        }
        renderList(g, listX, bodyTop, x + w - listX, bodyBottom, rows, all);
        renderFooter(g, x, y + h - 10, w, rows, selected, all);
        // Menu, drag ghost, dialog and tooltip are drawn last so they cover the list; renderMenu
        // turns hover back on for its own items.
        if (menuOpen) renderMenu(g, x, y, w, h);
        if (dragging) renderDragGhost(g);
        dialog.render(g, x, y, w, h);
        kit.drawTooltip(g, x, y, x + w, y + h);
    }

    private void renderToolbar(ThemedGraphics g, int x, int y, int w, Entry selected) {
        // writable gates creating in the current folder; mutable gates rename, move and delete of
        // the selection, which must also still exist in the listing.
        boolean writable = !ComputerFileSystem.isProtected(state.directory);
        boolean mutable = selected != null && mutable(selected.path());
        // Buttons run left to right, each BUTTON wide with a 1-pixel gap; each divider takes 4
        // pixels.
        int buttonX = x;
        kit.iconButton(g, buttonX, y, BUTTON, icon("up"), false, !state.directory.equals("/"), tr("tip.up"), this::goUp);
        buttonX += BUTTON + 1;
        kit.divider(g, buttonX + 1, y, BUTTON);
        buttonX += 4;
        kit.iconButton(g, buttonX, y, BUTTON, icon("new_folder"), false, writable, writable ? tr("tip.new_folder") : tr("tip.read_only"), this::newFolder);
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("new_text"), false, writable, writable ? tr("tip.new_text") : tr("tip.read_only"), this::newTextFile);
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("new_image"), false, writable, writable ? tr("tip.new_image") : tr("tip.read_only"), this::newPainting);
        buttonX += BUTTON + 1;
        kit.divider(g, buttonX + 1, y, BUTTON);
        buttonX += 4;
        // Actions look state.selected up again when they run, rather than using the entry captured
        // in this frame.
        kit.iconButton(g, buttonX, y, BUTTON, icon("open"), false, selected != null, selected == null ? tr("tip.select_first") : tr("tip.open"), () -> activate(find(state.selected)));
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("pencil"), false, mutable, selected == null ? tr("tip.select_first") : !mutable ? tr("tip.protected") : tr("tip.rename"), () -> rename(find(state.selected)));
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("move"), false, mutable, selected == null ? tr("tip.select_first") : !mutable ? tr("tip.protected") : tr("tip.move"), () -> move(find(state.selected)));
        buttonX += BUTTON + 1;
        kit.iconButton(g, buttonX, y, BUTTON, icon("trash"), false, mutable, selected == null ? tr("tip.select_first") : !mutable ? tr("tip.protected") : tr("tip.delete"), () -> delete(find(state.selected)));
        buttonX += BUTTON + 1;
        kit.divider(g, buttonX + 1, y, BUTTON);
        buttonX += 4;
        kit.iconButton(g, buttonX, y, BUTTON, icon("refresh"), false, true, tr("tip.refresh"), this::refresh);
        buttonX += BUTTON + 1;
        // The Places toggle is right-aligned and drawn only if it fits after the last button plus
        // a 4-pixel gap.
        int placesWidth = kit.labelWidth(tr("places"));
        if (buttonX + 4 + placesWidth <= x + w) {
            kit.button(g, x + w - placesWidth, y, placesWidth, TOOLBAR, tr("places"), state.sidebar, true, tr("tip.places"), () -> state.sidebar = !state.sidebar);
        }
    }

    private void renderAddress(ThemedGraphics g, int x, int y, int w) {
        int height = ROW;
        g.fill(x, y, x + w, y + height, Ui.PANEL);
        kit.outline(g, x, y, w, height, Ui.LINE);
        // Each crumb is a cumulative path from breadcrumbPaths, ending at the current folder.
        List<String> paths = breadcrumbPaths();
        String separator = " > ";
        int available = w - 8;
        int total = 0;
        // total adds a separator after every crumb, so it slightly overestimates the real width,
        // since the last crumb has none.
        for (String path : paths) total += font.width(crumbLabel(path)) + font.width(separator);
        // A trail that is too wide and has more than two crumbs collapses to root, an ellipsis
        // marker (empty path) and the current folder, e.g. /a/b/c/d becomes / > ... > d; the
        // parent is kept as well when both names plus 60 pixels fit.
        if (total > available && paths.size() > 2) {
            List<String> collapsed = new ArrayList<>();
            collapsed.add("/");
            collapsed.add("");
            collapsed.add(paths.get(paths.size() - 1));
            if (font.width(crumbLabel(paths.get(paths.size() - 2))) + font.width(crumbLabel(paths.get(paths.size() - 1))) + 60 < available) {
                collapsed.add(2, paths.get(paths.size() - 2));
            }
            paths = collapsed;
        }
        int cursor = x + 4;
        for (int index = 0; index < paths.size(); index++) {
            String path = paths.get(index);
            boolean last = index == paths.size() - 1;
            // The empty path is the ellipsis marker: drawn as "..." but given no hit area or drop
            // zone.
            String label = path.isEmpty() ? "..." : crumbLabel(path);
            // Non-final crumbs are capped at a third of the bar width (at least 30 px), and the
            // last takes whatever remains, so the current folder name shows most fully.
            int maxWidth = Math.max(16, x + w - 4 - cursor);
            label = screen.trimToWidth(label, last ? maxWidth : Math.min(maxWidth, Math.max(30, w / 3)));
            int labelWidth = font.width(label);
            if (!path.isEmpty()) {
                boolean target = dragging && dropTarget.equals(path);
                boolean hover = kit.hovered(cursor - 2, y + 2, labelWidth + 4, height - 4);
                if (hover || target) g.fill(cursor - 2, y + 2, cursor + labelWidth + 2, y + height - 2, Ui.HOVER);
                if (target) kit.outline(g, cursor - 2, y + 2, labelWidth + 4, height - 4, Ui.FOCUS);
                kit.hit(cursor - 2, y + 2, labelWidth + 4, height - 4, () -> navigate(path));
                // Crumbs are drop zones, so dragging onto an ancestor moves the entry up;
                // dropAllowed still rejects the entry's own parent.
                drops.add(new Drop(cursor - 2, y + 2, labelWidth + 4, height - 4, path));
            }
            g.drawString(font, Component.literal(label), cursor, y + 4, last ? Ui.TEXT : path.isEmpty() ? Ui.TEXT_MUTED : Ui.ACCENT, false);
            cursor += labelWidth;
            if (!last) {
                g.drawString(font, Component.literal(separator), cursor, y + 4, Ui.TEXT_MUTED, false);
                cursor += font.width(separator);
            }
        }
    }

    private String crumbLabel(String path) {
        // The last path segment, or "/" for the root.
        return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
    }

    private List<String> breadcrumbPaths() {
        // Builds cumulative prefixes, e.g. /documents/notes gives [/, /documents,
        // /documents/notes]; blank parts from the leading slash or doubled slashes are skipped.
        List<String> paths = new ArrayList<>(List.of("/"));
        StringBuilder current = new StringBuilder();
        for (String part : state.directory.split("/")) {
            if (part.isBlank()) continue;
            current.append('/').append(part);
            paths.add(current.toString());
        }
        return paths;
    }

    private void renderSidebar(ThemedGraphics g, int x, int top, int bottom, List<Entry> all) {
        g.fill(x, top, x + SIDEBAR, bottom, Ui.PANEL);
        g.fill(x + SIDEBAR, top, x + SIDEBAR + 1, bottom, Ui.SURFACE);
        g.drawString(font, Component.literal(tr("places")), x + 5, top + 4, Ui.TEXT_STRONG, false);
        g.fill(x + 3, top + 14, x + SIDEBAR - 3, top + 15, Ui.SURFACE);
        int rowY = top + 18;
        for (String place : PLACES) {
            // Places missing from the listing are skipped, and drawing stops once a row would
            // reach into the 36-pixel storage area at the bottom.
            if (!place.equals("/") && find(place) == null) continue;
            if (rowY + 15 > bottom - 36) break;
            boolean current = state.directory.equals(place);
            boolean locked = ComputerFileSystem.isProtected(place);
            boolean target = dragging && dropTarget.equals(place);
            boolean hover = kit.hovered(x + 2, rowY, SIDEBAR - 4, 15);
            // The current folder gets the selection fill, which wins over hover and drop-target
            // highlighting.
            if (current || hover || target) g.fill(x + 2, rowY, x + SIDEBAR - 2, rowY + 15, current ? Ui.SELECTED_FILL : Ui.HOVER);
            if (target) kit.outline(g, x + 2, rowY, SIDEBAR - 4, 15, Ui.FOCUS);
            kit.icon(g, icon(locked ? "lock" : "folder"), x + 5, rowY + 2, 12, true);
            // The label key comes from the path: / uses place.root, /documents uses
            // place.documents.
            String label = tr("place." + (place.equals("/") ? "root" : place.substring(1)));
            g.drawString(font, Component.literal(screen.trimToWidth(label, SIDEBAR - 26)), x + 20, rowY + 4, current ? Ui.TEXT : Ui.ACCENT, false);
            kit.hit(x + 2, rowY, SIDEBAR - 4, 15, () -> navigate(place));
            // Protected places can still be opened but are not drop zones.
            if (!locked) drops.add(new Drop(x + 2, rowY, SIDEBAR - 4, 15, place));
            rowY += 16;
        }
        int used = 0;
        // Storage sums the sizes of non-directory entries across the whole listing, not only the
        // current folder.
        for (Entry entry : all) if (!entry.directory()) used += entry.size();
        int limit = 65536;
        int base = bottom - 34;
        g.drawString(font, Component.literal(tr("storage")), x + 5, base, Ui.TEXT_MUTED, false);
        int barX = x + 5;
        int barWidth = SIDEBAR - 10;
        g.fill(barX, base + 10, barX + barWidth, base + 13, Ui.SURFACE);
        // The fill is clamped at full width; e.g. 32768 used bytes fills half of the 72-pixel bar
        // (36 px). The bar turns to the error colour above 90% of the limit.
        int filled = (int) Math.round(barWidth * Math.min(1.0, used / (double) limit));
        g.fill(barX, base + 10, barX + filled, base + 13, used > limit * 0.9 ? Ui.ERROR : Ui.ACCENT);
        // Both figures go through kilobytes(), e.g. 65536 becomes "64".
        g.drawString(font, Component.literal(screen.trimToWidth(tr("storage.bytes", kilobytes(used), kilobytes(limit)), barWidth)), x + 5, base + 15, Ui.TEXT, false);
        g.drawString(font, Component.literal(screen.trimToWidth(tr("storage.items", all.size(), 128), barWidth)), x + 5, base + 25, Ui.TEXT_MUTED, false);
    }

    private void renderList(ThemedGraphics g, int x, int top, int w, int bottom, List<Entry> rows, List<Entry> all) {
        // The sort arrow sits beside the active column: "v" when descending, "^" when ascending.
        String nameHeader = tr("column.name") + (!state.sortBySize ? (state.descending ? " v" : " ^") : "");
        String sizeHeader = (state.sortBySize ? (state.descending ? "v " : "^ ") : "") + tr("column.size");
        int headerColor = Ui.TEXT_MUTED;
        boolean nameHover = kit.hovered(x, top, w / 2, 12);
        boolean sizeHover = kit.hovered(x + w - 70, top, 70, 12);
        g.drawString(font, Component.literal(nameHeader), x + 19, top + 2, nameHover || !state.sortBySize ? Ui.ACCENT : headerColor, false);
        g.drawString(font, Component.literal(sizeHeader), x + w - 8 - font.width(sizeHeader), top + 2, sizeHover || state.sortBySize ? Ui.ACCENT : headerColor, false);
        g.fill(x, top + 12, x + w, top + 13, Ui.SURFACE);
        // Rows start two pixels below the header rule.
        listTop = top + 14;
        listBottom = bottom;
        // Only whole rows count: a 100-pixel area gives 6 rows of 16. maximumScroll is how far the
        // first visible row can move.
        visibleRows = Math.max(1, (listBottom - listTop) / ROW);
        state.maximumScroll = Math.max(0, rows.size() - visibleRows);
        // A one-shot request: a selection above the window becomes the first row and one below it
        // becomes the last; the flag clears even when the selection is not in this folder.
        if (state.revealSelected) {
            int index = indexOf(rows, state.selected);
            if (index >= 0) {
                if (index < state.scroll) state.scroll = index;
                if (index >= state.scroll + visibleRows) state.scroll = index - visibleRows + 1;
            }
            state.revealSelected = false;
        }
        // Scroll is clamped every frame, which also corrects values restored by loadResume or left
        // behind after the folder shrank.
        state.scroll = Math.max(0, Math.min(state.maximumScroll, state.scroll));
        // The background hit spans the whole list area, so clicks between or below rows clear the
        // selection.
        kit.hit(x, listTop, w, listBottom - listTop, this::pressBackground);
        // The name header hit stops 72 pixels short of the right edge, leaving the size header its
        // own 70-pixel hit.
        kit.hit(x, top, w - 72, 12, () -> sortBy(false));
        kit.hit(x + w - 70, top, 70, 12, () -> sortBy(true));
        // Counts come from the whole listing by parent folder, so a folder's count includes its
        // subfolders but not deeper entries.
        Map<String, Integer> children = childCounts(all);
        int rowWidth = w - 6;
        // Only rows from scroll to scroll + visibleRows are drawn, and only those get hit areas
        // and drop zones.
        for (int row = 0; row < visibleRows && state.scroll + row < rows.size(); row++) {
            Entry entry = rows.get(state.scroll + row);
            int rowY = listTop + row * ROW;
            boolean selected = entry.path().equals(state.selected);
            boolean hover = kit.hovered(x, rowY, rowWidth, ROW - 1);
            boolean target = dragging && dropTarget.equals(entry.path());
            boolean dragged = dragging && entry.path().equals(pressPath);
            if (selected || hover || target) g.fill(x, rowY, x + rowWidth, rowY + ROW - 1, selected ? Ui.SELECTED_FILL : Ui.HOVER);
            if (target) kit.outline(g, x, rowY, rowWidth, ROW - 1, Ui.FOCUS);
            boolean locked = ComputerFileSystem.isProtected(entry.path());
            kit.icon(g, icon(locked ? "lock" : entry.directory() ? "folder" : entry.image() ? "image" : "text"), x + 3, rowY + 2, 12, !dragged);
            // The size column shows the direct child count for folders, a fixed label for
            // paintings and a byte size for other files.
            String size = entry.directory() ? tr("size.items", children.getOrDefault(entry.path(), 0)) : entry.image() ? tr("size.painting") : bytes(entry.size());
            int sizeWidth = font.width(size);
            int nameColor = dragged ? Ui.TEXT_DISABLED : selected ? Ui.TEXT : entry.directory() ? Ui.ACCENT : Ui.TEXT;
            // The name is trimmed to leave room for the icon and the size text, never below 12
            // pixels.
            g.drawString(font, Component.literal(screen.trimToWidth(entry.name(), Math.max(12, rowWidth - sizeWidth - 30))), x + 19, rowY + 4, nameColor, false);
            g.drawString(font, Component.literal(size), x + rowWidth - 4 - sizeWidth, rowY + 4, Ui.TEXT_MUTED, false);
            kit.hit(x, rowY, rowWidth, ROW - 1, () -> pressRow(entry));
            if (entry.directory() && !locked) drops.add(new Drop(x, rowY, rowWidth, ROW - 1, entry.path()));
        }
        // The empty-list message is chosen in this order: a listing error, a listing not yet
        // successful, then an empty folder with a hint that depends on whether it is protected.
        if (rows.isEmpty()) {
            ComputerFileSystemClientState.State current = ComputerFileSystemClientState.get();
            String title;
            String hint;
            if (!current.error().isBlank()) {
                title = tr("empty.error");
                hint = AppKit.fileError(current.error());
            } else if (!current.success()) {
                title = tr("empty.loading");
                hint = tr("empty.loading_hint");
            } else {
                title = tr("empty.title");
                hint = ComputerFileSystem.isProtected(state.directory) ? tr("empty.locked_hint") : tr("empty.hint");
            }
            g.drawString(font, Component.literal(screen.trimToWidth(title, w - 12)), x + 6, listTop + 6, Ui.TEXT_STRONG, false);
            screen.wrapLimited(g, hint, x + 6, listTop + 19, w - 12, listBottom, Ui.TEXT_MUTED);
        }
        // The scrollbar callback writes straight into state.scroll; drag() forwards pointer motion
        // to the kit while it reports a scrollbar drag.
        kit.scrollbar(g, x + w - 3, listTop, listBottom - listTop, visibleRows, rows.size(), state.scroll, state.maximumScroll, value -> state.scroll = value);
    }

    private void renderFooter(ThemedGraphics g, int x, int y, int w, List<Entry> rows, Entry selected, List<Entry> all) {
        g.fill(x, y, x + w, y + 1, Ui.SURFACE);
        int textY = y + 2;
        String left;
        if (selected != null) {
            // With a selection, the left text describes it; otherwise it counts files and folders
            // among the current folder's rows.
            String detail = selected.directory() ? tr("details.folder", childCounts(all).getOrDefault(selected.path(), 0)) : selected.image() ? tr("details.painting") : tr("details.text", bytes(selected.size()));
            left = selected.name() + " " + detail;
        } else {
            int folders = 0;
            for (Entry entry : rows) if (entry.directory()) folders++;
            left = tr("summary", rows.size() - folders, folders);
        }
        String right = "";
        int rightColor = Ui.TEXT_MUTED;
        // While dragging, the right side shows drag status instead of any live notice; otherwise
        // it shows the notice until it expires.
        if (dragging) {
            right = dropTarget.isEmpty() ? tr("drag.hint") : tr("drag.target", crumbLabel(dropTarget));
            rightColor = dropTarget.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT;
        } else if (System.currentTimeMillis() < noticeUntil) {
            right = notice;
            rightColor = noticeColor;
        }
        // The right text gets at most half the width, and the left text gets the rest minus an
        // 8-pixel gap.
        String shownRight = screen.trimToWidth(right, Math.max(10, w / 2));
        int rightWidth = right.isEmpty() ? 0 : font.width(shownRight);
        g.drawString(font, Component.literal(screen.trimToWidth(left, Math.max(10, w - rightWidth - 8))), x, textY, selected != null ? Ui.TEXT : Ui.TEXT_MUTED, false);
        if (!right.isEmpty()) g.drawString(font, Component.literal(shownRight), x + w - rightWidth, textY, rightColor, false);
    }

    private void renderDragGhost(ThemedGraphics g) {
        // The dragged path may be gone from a newer listing; the ghost is then skipped.
        Entry entry = find(pressPath);
        if (entry == null) return;
        String label = screen.trimToWidth(entry.name(), 90);
        int width = font.width(label) + 22;
        int gx = screen.session.mouseX + 8;
        int gy = screen.session.mouseY + 6;
        g.pose().pushPose();
        try {
            // Raising z to 250 puts the ghost above the list and the menu (drawn at 100); popping
            // in finally keeps the translation from leaking even if drawing throws.
            g.pose().translate(0, 0, 250);
            g.fill(gx, gy, gx + width, gy + ROW - 1, Ui.BACKGROUND);
            kit.outline(g, gx, gy, width, ROW - 1, dropTarget.isEmpty() ? Ui.LINE : Ui.FOCUS);
            kit.icon(g, icon(entry.directory() ? "folder" : entry.image() ? "image" : "text"), gx + 3, gy + 2, 12, true);
            g.drawString(font, Component.literal(label), gx + 17, gy + 4, Ui.TEXT, false);
        } finally {
            g.pose().popPose();
        }
    }

    private void renderMenu(ThemedGraphics g, int x, int y, int w, int h) {
        // render suppressed hover while the menu is open; turning it back on lets menu rows
        // highlight.
        kit.suppressHover(false);
        // A full-window hit closes the menu when a click misses every item; item hits are
        // registered after it.
        kit.hit(x, y, w, h, () -> menuOpen = false);
        List<MenuItem> items = menuItems();
        int width = 110;
        // Width fits the widest label plus shortcut and 24 pixels of padding, at least 110 and at
        // most the window width; null entries are separators.
        for (MenuItem item : items) if (item != null) width = Math.max(width, font.width(item.label()) + font.width(item.shortcut()) + 24);
        width = Math.min(width, w);
        int height = 6;
        for (MenuItem item : items) height += item == null ? 5 : MENU_ROW;
        // The click point is clamped so the menu stays inside the window; e.g. a 110-wide menu
        // opened 20 px from the right edge is shifted left.
        int left = Math.max(x, Math.min(x + w - width, menuX));
        int top = Math.max(y, Math.min(y + h - height, menuY));
        g.pose().pushPose();
        try {
            g.pose().translate(0, 0, 100);
            g.fill(left, top, left + width, top + height, Ui.BACKGROUND);
            screen.box(g, left, top, left + width, top + height, Ui.BORDER_STRONG);
            int rowY = top + 3;
            for (MenuItem item : items) {
                if (item == null) {
                    g.fill(left + 6, rowY + 2, left + width - 6, rowY + 3, Ui.SURFACE);
                    rowY += 5;
                    continue;
                }
                boolean hover = item.enabled() && kit.hovered(left + 2, rowY, width - 4, MENU_ROW);
                if (hover) g.fill(left + 2, rowY, left + width - 2, rowY + MENU_ROW, Ui.HOVER);
                int color = !item.enabled() ? Ui.TEXT_DISABLED : item.danger() ? Ui.ERROR : hover ? Ui.ACCENT : Ui.TEXT;
                g.drawString(font, Component.literal(item.label()), left + 7, rowY + 3, color, false);
                if (!item.shortcut().isEmpty()) g.drawString(font, Component.literal(item.shortcut()), left + width - 7 - font.width(item.shortcut()), rowY + 3, Ui.TEXT_MUTED, false);
                if (item.enabled()) {
                    Runnable action = item.action();
                    // The menu closes before the action runs, so an action that opens a dialog
                    // starts with the menu already closed.
                    kit.hit(left + 2, rowY, width - 4, MENU_ROW, () -> {
                        menuOpen = false;
                        action.run();
                    });
                }
                rowY += MENU_ROW;
            }
        } finally {
            g.pose().popPose();
        }
    }

    private List<MenuItem> menuItems() {
        List<MenuItem> items = new ArrayList<>();
        // An existing entry gives item actions; an empty path, or one no longer in the listing,
        // gives folder actions for the current directory.
        Entry entry = menuPath.isEmpty() ? null : find(menuPath);
        if (entry != null) {
            boolean mutable = mutable(entry.path());
            // Shortcut texts are display strings only; the keys themselves are handled in key().
            items.add(new MenuItem(tr("menu.open"), tr("key.open"), true, false, () -> activate(entry)));
            items.add(null);
            items.add(new MenuItem(tr("menu.rename"), tr("key.rename"), mutable, false, () -> rename(entry)));
            items.add(new MenuItem(tr("menu.move"), tr("key.move"), mutable, false, () -> move(entry)));
            items.add(new MenuItem(tr("menu.copy_path"), tr("key.copy_path"), true, false, () -> copyPath(entry.path())));
            items.add(null);
            items.add(new MenuItem(tr("menu.delete"), tr("key.delete"), mutable, true, () -> delete(entry)));
        } else {
            boolean writable = !ComputerFileSystem.isProtected(state.directory);
            items.add(new MenuItem(tr("menu.new_folder"), tr("key.new_folder"), writable, false, this::newFolder));
            items.add(new MenuItem(tr("menu.new_text"), "", writable, false, this::newTextFile));
            items.add(new MenuItem(tr("menu.new_image"), "", writable, false, this::newPainting));
            items.add(null);
            items.add(new MenuItem(tr("menu.copy_path"), "", true, false, () -> copyPath(state.directory)));
            items.add(new MenuItem(tr("menu.refresh"), tr("key.refresh"), true, false, this::refresh));
        }
        return items;
    }

    private void openMenu(String path) {
        menuOpen = true;
        menuPath = path;
        // Opens at the coordinates of the click that fired the current hit.
        menuX = (int) kit.clickX();
        menuY = (int) kit.clickY();
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        // All clicks go to the hit areas recorded during the last render; returning true consumes
        // every click in the window.
        kit.click(mouseX, mouseY, button);
        return true;
    }

    private void pressBackground() {
        state.selected = "";
        // The right button (1) opens the background menu after the selection has been cleared.
        if (kit.clickButton() == 1) openMenu("");
    }

    private void pressRow(Entry entry) {
        int button = kit.clickButton();
        // Every button selects the row first, so a right click opens the menu for the row it
        // landed on.
        state.selected = entry.path();
        if (button == 1) {
            openMenu(entry.path());
            return;
        }
        // Only the left button goes on to double-click detection and drag arming.
        if (button != 0) return;
        long now = System.currentTimeMillis();
        // Same row within 350 ms activates: presses at t=1000 and t=1300 open the entry, at t=1000
        // and t=1400 they do not.
        boolean activate = entry.path().equals(lastClickPath) && now - lastClickTime <= 350;
        lastClickPath = entry.path();
        lastClickTime = now;
        if (activate) {
            // Clearing lastClickPath stops a third quick click from counting as another double
            // click.
            lastClickPath = "";
            activate(entry);
        } else if (mutable(entry.path())) {
            pressPath = entry.path();
            pressX = kit.clickX();
            pressY = kit.clickY();
        }
    }

    @Override
    void drag(double mouseX, double mouseY) {
        // A scrollbar drag held by the kit takes precedence over file dragging.
        if (kit.draggingScrollbar()) {
            kit.drag(mouseY);
            return;
        }
        if (pressPath.isEmpty() || dialog.active()) return;
        // The pointer must move more than 4 pixels: from (0,0) to (3,3) is about 4.24 and starts a
        // drag, to (2,3) is about 3.61 and does not.
        if (!dragging && Math.hypot(mouseX - pressX, mouseY - pressY) > 4.0) dragging = true;
        if (!dragging) return;
        // The target is recomputed on every move; the first registered zone that contains the
        // pointer and accepts the source wins, otherwise it stays empty.
        dropTarget = "";
        for (Drop drop : drops) {
            if (ComputerScreen.inside(drop.x(), drop.y(), drop.w(), drop.h(), mouseX, mouseY)
                    && dropAllowed(pressPath, drop.path())) {
                dropTarget = drop.path();
                break;
            }
        }
        long now = System.currentTimeMillis();
        // Holding the pointer near the top or bottom edge of the list, or just outside it, scrolls
        // one row at most every 90 ms.
        if (now - lastAutoScroll > 90) {
            if (mouseY < listTop + 4 && mouseY > listTop - 14) {
                state.scroll = Math.max(0, state.scroll - 1);
                lastAutoScroll = now;
            } else if (mouseY > listBottom - 4 && mouseY < listBottom + 12) {
                state.scroll = Math.min(state.maximumScroll, state.scroll + 1);
                lastAutoScroll = now;
            }
        }
    }

    @Override
    void release(double mouseX, double mouseY) {
        kit.release();
        // Moves only when a drag reached a valid target; a plain press and release just clears the
        // armed press through cancelDrag.
        if (dragging && !dropTarget.isEmpty()) moveInto(pressPath, dropTarget);
        cancelDrag();
    }

    private void cancelDrag() {
        dragging = false;
        pressPath = "";
        dropTarget = "";
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double scrollY) {
        if (dialog.active()) return dialog.scroll(scrollY);
        // Each wheel notch moves three rows, with the direction from the sign only; a positive
        // scrollY scrolls up, clamped to 0..maximumScroll.
        state.scroll = Math.max(0, Math.min(state.maximumScroll, state.scroll - (int) Math.signum(scrollY) * 3));
        return true;
    }

    @Override
    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        if (dialog.active()) return dialog.type(codePoint);
        // Control characters, space and DEL are not handled, so they fall through to other
        // handlers.
        if (codePoint <= 32 || codePoint == 127) return false;
        long now = System.currentTimeMillis();
        // Keystrokes within 800 ms extend the prefix and a longer gap starts over; e.g. typing "d"
        // then "o" quickly selects the first row starting with "do".
        typeBuffer = now - typeTime > 800 ? String.valueOf(codePoint) : typeBuffer + codePoint;
        typeTime = now;
        String prefix = typeBuffer.toLowerCase(Locale.ROOT);
        // Matching follows display order and ignores case through Locale.ROOT lower-casing; no
        // match leaves the selection unchanged.
        for (Entry entry : visibleEntries) {
            if (entry.name().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                state.selected = entry.path();
                state.revealSelected = true;
                break;
            }
        }
        return true;
    }

    @Override
    boolean key(ComputerScreen.Window window, int keyCode, int scanCode, int modifiers) {
        if (dialog.active()) return dialog.key(keyCode, modifiers);
        boolean control = screen.hasControl(modifiers);
        // Either Alt key.
        boolean alt = (modifiers & 0x300) != 0;
        // Escape
        if (keyCode == 41) {
            // Escape undoes one layer at a time: the drag, then the menu, then the selection; with
            // nothing left it returns false so the window can handle it.
            if (dragging) cancelDrag();
            else if (menuOpen) menuOpen = false;
            else if (!state.selected.isEmpty()) state.selected = "";
            else return false;
            return true;
        }
        // Any other key closes the context menu before it is handled.
        menuOpen = false;
        Entry selected = find(state.selected);
        switch (keyCode) {
            // Enter, keypad Enter
            case 40, 88 -> {
                if (selected != null) activate(selected);
            }
            // Backspace
            case 42 -> goUp();
            // F2
            case 59 -> {
                if (selected != null) rename(selected);
            }
            // F5
            case 62 -> refresh();
            // Home
            case 74 -> {
                if (!visibleEntries.isEmpty()) select(visibleEntries.get(0));
            }
            // Delete
            case 76 -> {
                if (selected != null) delete(selected);
            }
            // End
            case 77 -> {
                if (!visibleEntries.isEmpty()) select(visibleEntries.get(visibleEntries.size() - 1));
            }
            // Down
            case 81 -> step(1);
            // Up, or Alt+Up for the parent folder
            case 82 -> {
                if (alt) goUp();
                else step(-1);
            }
            // Keys not listed above count only with Control held; anything else is reported as
            // unhandled.
            default -> {
                if (!control) return false;
                switch (keyCode) {
                    // Ctrl+C
                    case 6 -> copyPath(selected != null ? selected.path() : state.directory);
                    // Ctrl+M
                    case 16 -> {
                        if (selected != null) move(selected);
                    }
                    // Ctrl+N
                    case 17 -> newFolder();
                    // Ctrl+R
                    case 21 -> {
                        if (selected != null) rename(selected);
                    }
                    default -> {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void step(int amount) {
        if (visibleEntries.isEmpty()) return;
        int index = indexOf(visibleEntries, state.selected);
        // With no selection in the list, Down starts at the first row and Up at the last;
        // otherwise the index is clamped, so Down on the last row keeps it selected.
        int next = index < 0 ? (amount > 0 ? 0 : visibleEntries.size() - 1) : Math.max(0, Math.min(visibleEntries.size() - 1, index + amount));
        select(visibleEntries.get(next));
    }

    private void select(Entry entry) {
        state.selected = entry.path();
        // Keyboard selection also scrolls the row into view on the next render.
        state.revealSelected = true;
    }

    private void activate(Entry entry) {
        if (entry == null) return;
        if (entry.directory()) {
            navigate(entry.path());
        } else {
            // A file is opened by asking the server for its content and switching to the editor
            // that matches the entry's image flag.
            ComputerNetworking.openFile(entry.path());
            screen.open(entry.image() ? "PAINT" : "TEXT");
        }
    }

    private void navigate(String path) {
        // Ignored during a drag, so the folder, and with it the drop zones, stays put until
        // release.
        if (dragging) return;
        state.directory = path;
        state.selected = "";
        state.scroll = 0;
        menuOpen = false;
    }

    private void goUp() {
        if (state.directory.equals("/")) return;
        String previous = state.directory;
        navigate(screen.parentDirectory(state.directory));
        // After moving to the parent, the folder just left becomes the selection and is scrolled
        // into view.
        state.selected = previous;
        state.revealSelected = true;
    }

    private void refresh() {
        ComputerNetworking.listFiles();
        notice(tr("notice.refreshed"), Ui.TEXT_MUTED);
    }

    private void sortBy(boolean size) {
        // Clicking the active column flips the direction; switching columns starts ascending.
        if (state.sortBySize == size) state.descending = !state.descending;
        else {
            state.sortBySize = size;
            state.descending = false;
        }
    }

    private void copyPath(String path) {
        Minecraft.getInstance().keyboardHandler.setClipboard(path);
        notice(tr("notice.copied"), Ui.TEXT);
    }

    private void newFolder() {
        // Protected folders refuse creation before any dialog opens.
        if (ComputerFileSystem.isProtected(state.directory)) {
            notice(tr("notice.locked"), Ui.ERROR);
            return;
        }
        // The default name is made unique in the folder; the callback returns error text to reject
        // the input, or an empty string once the request has been sent.
        dialog.openName(tr("new_folder.title"), uniqueName(tr("new_folder.default")), input -> {
            String error = validateName(input);
            if (!error.isEmpty()) return error;
            String target = join(state.directory, input);
            if (find(target) != null) return tr("error.exists");
            // pending is recorded before the request goes out, so the captured serial comes before
            // the server's reply.
            pending("create_folder", target);
            ComputerNetworking.createDirectory(target);
            return "";
        });
    }

    private void newTextFile() {
        if (ComputerFileSystem.isProtected(state.directory)) {
            notice(tr("notice.locked"), Ui.ERROR);
            return;
        }
        dialog.openName(tr("new_text.title"), uniqueName(tr("new_text.default")), input -> {
            // Names without a dot get .txt, e.g. notes becomes notes.txt while notes.md is kept;
            // the painting extension is refused for text files here.
            String name = input.contains(".") ? input : input + ".txt";
            String error = validateName(name);
            if (!error.isEmpty()) return error;
            if (name.toLowerCase(Locale.ROOT).endsWith(".antpaint")) return tr("error.text_extension");
            String target = join(state.directory, name);
            if (find(target) != null) return tr("error.exists");
            pending("create_text", target);
            ComputerNetworking.createFile(target, "");
            return "";
        });
    }

    private void newPainting() {
        if (ComputerFileSystem.isProtected(state.directory)) {
            notice(tr("notice.locked"), Ui.ERROR);
            return;
        }
        // Uniqueness is checked with the .antpaint suffix in place, then the suffix is removed for
        // the editable default, so a taken name gets " 2" before the extension.
        String initial = uniqueName(tr("new_image.default") + ".antpaint");
        initial = initial.substring(0, initial.length() - ".antpaint".length());
        dialog.openName(tr("new_image.title"), initial, input -> {
            // The typed text may end in .antpaint or not; either way the trimmed base is checked
            // by AntPaintFilename, and normalize produces the name used in the path.
            String base = input.toLowerCase(Locale.ROOT).endsWith(".antpaint")
                    ? input.substring(0, input.length() - ".antpaint".length()).trim() : input.trim();
            if (base.isEmpty()) return tr("error.blank");
            if (!AntPaintFilename.isValid(base)) return tr("error.painting_name");
            String name = AntPaintFilename.normalize(base);
            String target = join(state.directory, name);
            if (target.length() > 64) return tr("error.long");
            if (find(target) != null) return tr("error.exists");
            // A new painting gets a random UUID, a blank canvas and two zero fields, and is sent
            // as the Base64 text of the codec's bytes.
            AntPaintFile file = new AntPaintFile(UUID.randomUUID().toString(), name, new AntPaintCanvas(), 0, 0);
            pending("create_image", target);
            ComputerNetworking.createFile(target, Base64.getEncoder().encodeToString(AntPaintFileCodec.encode(file)));
            return "";
        });
    }

    private void rename(Entry entry) {
        if (entry == null || !mutable(entry.path())) return;
        dialog.openName(tr("rename.title"), entry.name(), input -> {
            String error = validateName(input);
            if (!error.isEmpty()) return error;
            // Files must keep their kind: a text file cannot gain the painting extension and a
            // painting cannot lose it. Folder names skip this check.
            if (!entry.directory()) {
                boolean painting = input.toLowerCase(Locale.ROOT).endsWith(".antpaint");
                if (painting != entry.image()) return tr("error.keep_type");
                if (painting && !AntPaintFilename.isValid(input.substring(0, input.length() - ".antpaint".length()))) {
                    return tr("error.painting_name");
                }
            }
            // The renamed entry stays in its parent; an unchanged name closes the dialog without a
            // request.
            String target = join(screen.parentDirectory(entry.path()), input);
            if (target.equals(entry.path())) return "";
            // A path equal to the old one ignoring case is not reported as existing, so changing
            // only capitalisation passes.
            if (find(target) != null && !target.equalsIgnoreCase(entry.path())) return tr("error.exists");
            pending("rename", target);
            ComputerNetworking.moveFile(entry.path(), target);
            return "";
        });
    }

    private void move(Entry entry) {
        if (entry == null || !mutable(entry.path())) return;
        // The picker starts at the entry's parent, offers only folders that dropAllowed accepts
        // and passes the chosen folder to moveInto.
        dialog.openFolderPicker(tr("move.title", entry.name()), screen.parentDirectory(entry.path()),
                folder -> dropAllowed(entry.path(), folder), folder -> moveInto(entry.path(), folder));
    }

    private void moveInto(String source, String folder) {
        // Checked again here because both drag release and the picker lead to this method.
        if (!dropAllowed(source, folder)) return;
        String name = source.substring(source.lastIndexOf('/') + 1);
        // The entry keeps its last segment, e.g. moving /a/b.txt into /docs targets /docs/b.txt;
        // targets over 64 characters, or ones that already exist, are refused with a notice.
        String target = join(folder, name);
        if (target.length() > 64) {
            notice(tr("error.long"), Ui.ERROR);
            return;
        }
        if (find(target) != null) {
            notice(tr("notice.move_exists", name), Ui.ERROR);
            return;
        }
        pending("move", target);
        ComputerNetworking.moveFile(source, target);
    }

    private void delete(Entry entry) {
        if (entry == null || !mutable(entry.path())) return;
        int inside = 0;
        if (entry.directory()) {
            // Counts every descendant, not only direct children, for the confirmation message.
            for (Entry other : entries()) if (other.path().startsWith(entry.path() + "/")) inside++;
        }
        // Non-empty folders are confirmed with their item count and sent as deleteTree; files and
        // empty folders use deleteFile. Either way the pending delete is recorded only after
        // confirmation.
        if (inside > 0) {
            dialog.openConfirm(tr("delete.title"), tr("delete.folder_message", entry.name(), inside), tr("delete.confirm"), () -> {
                pending("delete", entry.path());
                ComputerNetworking.deleteTree(entry.path());
            });
        } else {
            dialog.openConfirm(tr("delete.title"), tr("delete.message", entry.name()), tr("delete.confirm"), () -> {
                pending("delete", entry.path());
                ComputerNetworking.deleteFile(entry.path());
            });
        }
    }

    private boolean dropAllowed(String source, String folder) {
        // Refuses empty paths, protected targets and sources that may not be changed.
        if (source.isEmpty() || folder.isEmpty() || ComputerFileSystem.isProtected(folder) || !mutable(source)) return false;
        if (!folder.equals("/")) {
            // A target other than the root must exist as a directory in the current listing.
            Entry target = find(folder);
            if (target == null || !target.directory()) return false;
        }
        // A folder cannot go into itself or a descendant, e.g. /a into /a/b; the trailing slash
        // keeps /ab from counting as inside /a.
        if (folder.equals(source) || folder.startsWith(source + "/")) return false;
        // Dropping into the entry's current parent is rejected, so that folder shows no target
        // highlight.
        return !screen.parentDirectory(source).equals(folder);
    }

    private boolean mutable(String path) {
        // True only for an existing, non-root, unprotected path; the listing lookup makes vanished
        // entries immutable.
        return !path.isBlank() && !path.equals("/") && !ComputerFileSystem.isProtected(path) && find(path) != null;
    }

    private String validateName(String name) {
        if (name.isBlank()) return tr("error.blank");
        // Rejects either slash, a leading dot and any ".." sequence; the length limit applies to
        // the joined path, so a 60-character folder path leaves 3 characters for the name.
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || name.contains("..")) return tr("error.invalid");
        if (join(state.directory, name).length() > 64) return tr("error.long");
        return "";
    }

    private String uniqueName(String name) {
        // Adds a number before the extension: a taken name becomes "name 2", then 3, up to 99, and
        // "notes.txt" becomes "notes 2.txt". A leading dot is not treated as an extension. Past 99
        // the original name is returned, and the later exists check rejects it.
        if (find(join(state.directory, name)) == null) return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int number = 2; number < 100; number++) {
            String candidate = base + " " + number + extension;
            if (find(join(state.directory, candidate)) == null) return candidate;
        }
        return name;
    }

    private static String join(String folder, String name) {
        // Avoids a double slash at the root: join("/", "a") is /a and join("/docs", "a") is
        // /docs/a.
        return folder.equals("/") ? "/" + name : folder + "/" + name;
    }

    private void pending(String kind, String path) {
        state.pendingKind = kind;
        state.pendingPath = path;
        // Only one mutation is tracked, and a new call replaces the previous one; sync treats any
        // later serial on the same path as this mutation's result.
        state.pendingSerial = ComputerFileSystemClientState.get().mutationSerial();
    }

    private void notice(String text, int color) {
        notice = text;
        noticeColor = color;
        noticeUntil = System.currentTimeMillis() + 2500;
    }

    /** Rebuilds the entry list and path index only when the listing snapshot changes. */
    private List<Entry> entries() {
        List<FileListing.Line> lines = FileListing.lines();
        // Identity comparison: a new list object from FileListing triggers a rebuild, while the
        // same object reuses the cache.
        if (lines == entrySource) return entryCache;
        List<Entry> entries = new ArrayList<>();
        Map<String, Entry> paths = new HashMap<>();
        for (FileListing.Line line : lines) {
            int size = 0;
            // A missing or unparsable size counts as 0.
            if (line.size() != null) {
                try {
                    size = Integer.parseInt(line.size().trim());
                } catch (NumberFormatException ignored) {
                }
            }
            Entry entry = new Entry(line.type(), line.path(), line.path().substring(line.path().lastIndexOf('/') + 1), size);
            entries.add(entry);
            // putIfAbsent keeps the first entry for a duplicated path, while the list keeps both.
            paths.putIfAbsent(entry.path(), entry);
        }
        entrySource = lines;
        entryCache = List.copyOf(entries);
        entriesByPath = paths;
        return entryCache;
    }

    private List<Entry> rows(List<Entry> all) {
        // Size sort breaks ties by lowercase name.
        Comparator<Entry> order = state.sortBySize
                ? Comparator.comparingInt(Entry::size).thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT))
                : Comparator.comparing(entry -> entry.name().toLowerCase(Locale.ROOT));
        // Reversing applies only to the inner order, so folders still come before files when
        // descending.
        if (state.descending) order = order.reversed();
        // false sorts before true, so directories come first.
        Comparator<Entry> folders = Comparator.comparing(entry -> !entry.directory());
        // Only direct children of the current folder are listed.
        return all.stream().filter(entry -> isDirectChild(entry.path(), state.directory)).sorted(folders.thenComparing(order)).toList();
    }

    private Map<String, Integer> childCounts(List<Entry> all) {
        Map<String, Integer> counts = new HashMap<>();
        // Counts each entry under its parent folder, e.g. /docs/a and /docs/b give /docs a count
        // of 2.
        for (Entry entry : all) counts.merge(screen.parentDirectory(entry.path()), 1, Integer::sum);
        return counts;
    }

    private Entry find(String path) {
        if (path == null || path.isEmpty()) return null;
        // Calling entries() first brings the path index up to date with the listing.
        entries();
        return entriesByPath.get(path);
    }

    private static int indexOf(List<Entry> entries, String path) {
        for (int index = 0; index < entries.size(); index++) if (entries.get(index).path().equals(path)) return index;
        return -1;
    }

    private static boolean isDirectChild(String path, String directory) {
        if (path.equals(directory)) return false;
        String prefix = directory.equals("/") ? "/" : directory + "/";
        // The path must start with the folder prefix and have no further slash after it: /docs/a
        // is a child of /docs, while /docs/a/b and /docsx/a are not.
        return path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0;
    }

    private String bytes(int size) {
        // Below 1024 shows whole bytes; from 1024 up shows kilobytes with one decimal, e.g. 1536
        // gives 1.5.
        if (size < 1024) return tr("size.bytes", size);
        return tr("size.kilobytes", String.format(Locale.ROOT, "%.1f", size / 1024.0));
    }

    private static String kilobytes(int size) {
        double value = size / 1024.0;
        // Whole values and values from 10 KB up are rounded to integers, others keep one decimal:
        // 2048 gives 2, 1536 gives 1.5, 15872 gives 16.
        return value >= 10 || value == Math.floor(value) ? String.valueOf((int) Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }

    private String tr(String key, Object... arguments) {
        // Keys are relative to computer.antos.files. and are resolved to a plain string straight
        // away.
        return Component.translatable("computer.antos.files." + key, arguments).getString();
    }

    static Identifier icon(String name) {
        // The pencil and trash icons come from the antpaint texture folder, all others from files.
        String folder = name.equals("pencil") || name.equals("trash") ? "antpaint" : "files";
        return Identifier.fromNamespaceAndPath("antos", "textures/gui/" + folder + "/" + name + ".png");
    }

    /**
     * One parsed listing line; type is the listing's kind string, and size is 0 when absent or
     * unparsable.
     */
    private record Entry(String type, String path, String name, int size) {
        boolean directory() {
            return type.equals("DIRECTORY");
        }

        boolean image() {
            return type.equals("IMAGE");
        }
    }

    /**
     * A rectangle in screen coordinates that accepts a dragged entry into path.
     */
    private record Drop(int x, int y, int w, int h, String path) {
    }

    /**
     * A null in a menu list stands for a separator; danger draws the label in the error colour.
     */
    private record MenuItem(String label, String shortcut, boolean enabled, boolean danger, Runnable action) {
    }

    /** Navigation, sorting and pending mutation state. */
    static final class State {
        int scroll;
        /**
         * Recomputed by renderList every frame and used to clamp wheel, drag and keyboard
         * scrolling.
         */
        int maximumScroll;
        boolean revealSelected;
        /**
         * Sidebar visibility and size sorting start from saved preferences.
         */
        boolean sidebar = AntOSSettings.preferences().explorerPlaces;
        boolean sortBySize = AntOSSettings.preferences().explorerSortBySize;
        boolean descending;
        String directory = "/";
        String selected = "";
        String pendingKind = "";
        String pendingPath = "";
        /**
         * The mutation serial when the pending request was made; sync compares it with the current
         * one.
         */
        int pendingSerial;
    }

    @Override
    JsonObject saveResume() {
        // Stores directory, selection, sort and scroll; sidebar visibility is not included and
        // keeps its preference default.
        JsonObject json = new JsonObject();
        json.addProperty("directory", state.directory);
        json.addProperty("selected", state.selected);
        json.addProperty("descending", state.descending);
        json.addProperty("sort_by_size", state.sortBySize);
        json.addProperty("scroll", state.scroll);
        return json;
    }

    @Override
    void loadResume(JsonObject json) {
        String directory = ComputerResume.string(json, "directory");
        // A directory that does not start with / rejects the whole snapshot and leaves every field
        // as it was.
        if (!directory.startsWith("/")) return;
        state.directory = directory;
        state.descending = ComputerResume.flag(json, "descending");
        // sort_by_size is applied only when present, so snapshots without it keep the preference
        // default.
        if (json.has("sort_by_size")) state.sortBySize = ComputerResume.flag(json, "sort_by_size");
        // Negative scroll is raised to 0; values that are too large are clamped on the next
        // render.
        state.scroll = Math.max(0, ComputerResume.number(json, "scroll"));
        state.selected = ComputerResume.string(json, "selected");
        state.revealSelected = !state.selected.isEmpty();
    }
}
