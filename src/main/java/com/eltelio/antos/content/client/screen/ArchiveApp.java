/*
 * The Archive window: the guide pages this workspace may read (ComputerGuideData.entriesFor the
 * workspace disks and the unlocked pages). The start shows a Recent folder (the pages last opened in
 * this workspace, kept in AntOSSettings), a folder per disk with pages, and the pages unlocked on
 * their own. Typing searches every page by title, text and, through DisplayArchiveIndex, the labels
 * and ingredients of its displays. Folders and pages are laid out by ArchiveLayout as a list or a
 * gallery. An open page shows its text lines (sized by the archiveText preference), its recipes and
 * its custom displays, which the screen's CustomDisplayViewer draws and drives.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.ArchiveRecipeClientState;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ArchiveRecipeData;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A ComputerApp that ComputerScreen's Session creates once per screen and attaches to it. Its
 * fields are only view state: which folder, page or query is showing, and the scroll offsets.
 * render rebuilds the folder and page lists from the current unlocks on every frame, so a newly
 * unlocked page or a new recent entry shows up on the next frame without any refresh call.
 */
final class ArchiveApp extends ComputerApp {
    /**
     * Folder id of the Recent folder, kept in folder like a disk id and told apart from disk ids
     * by string equality in collect and folderTitle.
     */
    private static final String RECENT = "recent";

    /**
     * One folder cell: id is RECENT or a disk id string and is handed to openFolder when clicked;
     * count is the number of available pages it holds, shown as the folder_count line.
     */
    private record Folder(String id, String title, int count) {}

    /**
     * Widget helper for this app: it draws the buttons, field, icons and scrollbars and keeps
     * their hit areas, and click, drag and release are forwarded to it; render calls kit.begin()
     * before drawing anything.
     */
    private final AppKit kit = new AppKit(this);
    /** "" for the start, RECENT, or a disk id. */
    private String folder = "";
    /** The open page, "" while browsing. */
    private String entryId = "";
    /**
     * Search text, at most 64 chars because type refuses more; while it is non-blank, collect
     * ignores folder and lists the search results.
     */
    private String query = "";
    /**
     * Whether the search field shows as focused; every browser click clears it first and the
     * field's own hit sets it again.
     */
    private boolean searching;
    /**
     * Gallery (true) or list layout of the browser cells; it is saved in the resume JSON.
     */
    private boolean gallery;
    /**
     * Browser scroll offset in pixels; scroll() only keeps it from going negative, and
     * renderBrowser clamps the top end against layout.maximumScroll().
     */
    private int scroll;
    /**
     * Page scroll offset in pixels, clamped to 0..entryMaximum at the start of each renderEntry.
     */
    private int entryScroll;
    /**
     * Largest page scroll, known only after the page has been drawn, so scroll input between
     * frames clamps against the last frame's value.
     */
    private int entryMaximum;
    /**
     * Keyboard focus as a cell index over folders then entries, -1 for none.
     */
    private int focus = -1;
    /** A display to scroll to once the open page is drawn. */
    private String reveal;
    /**
     * Cell index i is folders.get(i) when i < folders.size(), else entries.get(i -
     * folders.size()); renderCell, activate and focus all use this order.
     */
    private List<Folder> folders = List.of();
    /**
     * Rebuilt by collect on each browser frame, so between frames it holds the list last drawn,
     * which activate reads.
     */
    private List<ComputerGuideData.Entry> entries = List.of();
    /**
     * The layout of the last browser frame, null until one is drawn; key() needs it to move focus
     * and reveal the focused cell.
     */
    private ArchiveLayout layout;

    /** Opens a page; it joins the workspace's recent pages. */
    void select(ComputerGuideData.Entry entry) {
        // Only the id string is kept, so each frame looks the page up again in available(); if it
        // stops being available, render shows the browser while entryId stays set.
        entryId = entry.id().toString();
        entryScroll = 0;
        // Clears any pending reveal, so a revealDisplay meant for this page has to be called after
        // select.
        reveal = null;
        // Opening a page ends search focus; the query itself stays, so going back returns to the
        // same results.
        searching = false;
        // The recent list is per workspace, which is why collect reads it with the same
        // workspaceKey.
        AntOSSettings.addRecentArchiveEntry(screen.workspaceKey(), entryId);
    }

    /** Scrolls the open page to a display and shows the given variant of it. */
    void revealDisplay(String display, String variant) {
        // renderEntry picks this up on a frame where a @display line of this name is drawn,
        // scrolls to its offset and then clears it.
        reveal = display;
        // The variant is stored under displayKey, which uses the current entryId, so the page has
        // to be selected first.
        if (variant != null && !variant.isBlank()) screen.displays.selectVariant(displayKey(display), variant);
    }

    private String displayKey(String display) {
        // For example, page antos:intro with display map gives archive/antos:intro/map, so the
        // same display name on two pages keeps separate viewer state.
        return "archive/" + entryId + "/" + display;
    }

    private List<ComputerGuideData.Entry> available() {
        // The pages this workspace may read right now, from its disks and the client's unlock
        // state; it is called on every frame and on every page-open check in input.
        return ComputerGuideData.entriesFor(screen.workspaceDiskIds(), ComputerArchiveUnlockClientState.get());
    }

    private ComputerGuideData.Entry openEntry(List<ComputerGuideData.Entry> available) {
        // Linear search by id string; null when the open page is not among the available ones.
        for (ComputerGuideData.Entry entry : available) if (entry.id().toString().equals(entryId)) return entry;
        return null;
    }

    @Override
    void render(ThemedGraphics g, int x, int y, int w, int h) {
        // The kit is started before any widget adds a hit this frame.
        kit.begin();
        List<ComputerGuideData.Entry> available = available();
        // An empty entryId skips the lookup; a stale id gives null and falls through to the
        // browser.
        ComputerGuideData.Entry entry = entryId.isEmpty() ? null : openEntry(available);
        if (entry != null) renderEntry(g, entry, x, y, w, h);
        else renderBrowser(g, available, x, y, w, h);
        // Focus ring and tooltip are drawn last so they sit over the page or the browser.
        kit.drawFocus(g);
        kit.drawTooltip(g, x, y, x + w, y + h);
    }

    // region Browsing

    /** Fills folders and entries for the current folder or search. */
    private void collect(List<ComputerGuideData.Entry> available) {
        // Builds into new lists and swaps them in at the end, so folders and entries always come
        // from the same pass.
        List<Folder> nextFolders = new ArrayList<>();
        List<ComputerGuideData.Entry> nextEntries = new ArrayList<>();
        List<String> recent = AntOSSettings.recentArchiveEntries(screen.workspaceKey());
        // A non-blank query wins over the folder; the needle is stripped and lower-cased, so "
        // Map " searches for "map".
        if (!query.isBlank()) {
            String needle = query.strip().toLowerCase(Locale.ROOT);
            for (ComputerGuideData.Entry entry : available) if (matches(entry, needle, available)) nextEntries.add(entry);
        } else if (folder.equals(RECENT)) {
            // Recent pages keep the order of the stored list; stored ids that are no longer
            // available are skipped.
            for (String id : recent) for (ComputerGuideData.Entry entry : available) if (entry.id().toString().equals(id)) nextEntries.add(entry);
        } else if (folder.isEmpty()) {
            // Start screen: Recent is shown only if at least one stored recent id is among the
            // available pages, and its count is that number.
            long recentCount = available.stream().filter(entry -> recent.contains(entry.id().toString())).count();
            if (recentCount > 0) nextFolders.add(new Folder(RECENT, tr("recent"), (int) recentCount));
            // Ids of every page on a listed disk, including pages not yet available, so a page on
            // one of these disks never also shows loose on the start screen.
            Set<Identifier> filed = new HashSet<>();
            for (Identifier diskId : screen.workspaceDiskIds()) {
                ComputerGuideData.Disk disk = ComputerGuideData.disk(diskId);
                // A workspace disk id with no guide data gets no folder.
                if (disk == null) continue;
                int count = (int) available.stream().filter(entry -> disk.entries().contains(entry.id())).count();
                // A disk with no available page gets no folder and adds nothing to filed, so its
                // pages could still show loose below.
                if (count == 0) continue;
                filed.addAll(disk.entries());
                nextFolders.add(new Folder(diskId.toString(), Component.translatable(disk.titleKey()).getString(), count));
            }
            // Loose pages: available pages that no listed disk with an available page claims, for
            // example pages unlocked on their own.
            for (ComputerGuideData.Entry entry : available) if (!filed.contains(entry.id())) nextEntries.add(entry);
        } else {
            // Inside a disk folder: that disk's pages in available() order; when no disk is found
            // for the id, the list stays empty.
            ComputerGuideData.Disk disk = ComputerGuideData.disk(Identifier.tryParse(folder));
            if (disk != null) for (ComputerGuideData.Entry entry : available) if (disk.entries().contains(entry.id())) nextEntries.add(entry);
        }
        folders = List.copyOf(nextFolders);
        entries = List.copyOf(nextEntries);
    }

    private static boolean matches(ComputerGuideData.Entry entry, String needle, List<ComputerGuideData.Entry> available) {
        // Title and display-index text are matched against the lower-case needle; the title is
        // lower-cased here, the id and DisplayArchiveIndex text are compared as they come.
        if (ComputerGuideData.archiveTitle(entry).getString().toLowerCase(Locale.ROOT).contains(needle)
                || entry.id().toString().contains(needle)
                || DisplayArchiveIndex.text(entry, available).contains(needle)) return true;
        // Lines starting with @ are directives such as @display:, @recipe: and @beside, not
        // readable text, so search skips them.
        for (String line : entry.descriptionKeys()) {
            if (!line.startsWith("@") && text(line).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private void renderBrowser(ThemedGraphics g, List<ComputerGuideData.Entry> available, int x, int y, int w, int h) {
        // collect runs on every browser frame, so new unlocks and recent pages appear at once.
        collect(available);
        int fieldX = x;
        // The back button appears inside a folder or during a search and shifts the field 22 px
        // right.
        if (!folder.isEmpty() || !query.isEmpty()) {
            kit.button(g, x, y, 18, 18, "<", false, true, tr("back"), this::back);
            fieldX += 22;
        }
        // Leaves 44 px for the two 18 px view buttons; for example x = 0 and w = 300 with the back
        // button give fieldX 22 and a field 234 wide.
        int fieldWidth = x + w - 44 - fieldX;
        kit.field(g, fieldX, y, fieldWidth, 18, query, query.length(), searching, tr("search"));
        // Clicking the field focuses the search; typing anywhere in the browser searches as well.
        kit.hit(fieldX, y, fieldWidth, 18, () -> searching = true);
        kit.iconButton(g, x + w - 39, y, 18, FileExplorerApp.icon("archive_list"), !gallery, true, tr("list_view"), () -> setGallery(false));
        kit.iconButton(g, x + w - 18, y, 18, FileExplorerApp.icon("archive_grid"), gallery, true, tr("icon_view"), () -> setGallery(true));
        // Header text: the result count while searching, else the Archive title, with " / " and
        // the folder name inside a folder.
        String place = !query.isBlank() ? tr("results", entries.size())
                : folder.isEmpty() ? tr("title")
                : tr("title") + " / " + folderTitle(folder);
        g.drawString(font, screen.trimToWidth(place, w - 8), x, y + 25, Ui.TEXT_MUTED, false);

        int cells = folders.size() + entries.size();
        layout = ArchiveLayout.create(w, h, gallery, folders.size(), entries.size());
        // Keeps focus inside the cells after the list shrinks; with no cells, Math.min makes it
        // -1.
        focus = Math.min(focus, cells - 1);
        // Clamps a scroll left over from a longer list or from scroll(), which has no upper bound.
        scroll = Math.max(0, Math.min(layout.maximumScroll(), scroll));
        int top = y + ArchiveLayout.BODY_TOP, viewport = layout.viewportHeight();
        // The empty or no-results message is still followed by the clipped list code, which then
        // has no cells to draw.
        if (cells == 0) {
            screen.wrap(g, tr(query.isBlank() ? "empty" : "no_results"), x + 6, top + 8, w - 12, Ui.TEXT_MUTED);
        }
        // Scissor and kit.clip cover the same viewport, 8 px narrower than the window for the
        // scrollbar, so drawing and hits outside it are cut; finally undoes both even if a cell
        // throws.
        screen.enableComputerScissor(g, x, top, x + w - 8, top + viewport);
        kit.clip(x, top, w - 8, viewport);
        try {
            for (ArchiveLayout.Section section : layout.sections()) {
                // Section positions come from the layout in content coordinates and are shifted by
                // scroll like the cells.
                int sy = top + section.y() - scroll;
                g.drawString(font, tr(section.folders() ? "folders" : "pages"), x + 2, sy + 3, Ui.TEXT_MUTED, false);
                g.fill(x, sy + 12, x + w - 10, sy + 13, Ui.LINE);
            }
            for (ArchiveLayout.Cell cell : layout.cells()) {
                int cx = x + cell.x(), cy = top + cell.y() - scroll;
                // Skips cells wholly outside the viewport; a cell at cy = top - 20 with height 20
                // ends exactly at top and is skipped.
                if (cy + cell.height() <= top || cy >= top + viewport) continue;
                renderCell(g, cell, cx, cy);
            }
        } finally {
            kit.unclip();
            g.disableScissor();
        }
        // Dragging the scrollbar writes straight into scroll; the next frame clamps it.
        kit.scrollbar(g, x + w - 5, top, viewport, viewport, layout.contentHeight(), scroll, layout.maximumScroll(), value -> scroll = value);
        // Counts every available page, not just those in the folder or results.
        g.drawString(font, screen.trimToWidth(tr("count", available.size()), w), x, y + h - 10, Ui.TEXT_MUTED, false);
    }

    private String folderTitle(String id) {
        // Prefers the title already in the folder list, then Recent, then the disk's translated
        // title, and the raw id when no disk matches.
        for (Folder candidate : folders) if (candidate.id().equals(id)) return candidate.title();
        if (id.equals(RECENT)) return tr("recent");
        ComputerGuideData.Disk disk = ComputerGuideData.disk(Identifier.tryParse(id));
        return disk == null ? id : Component.translatable(disk.titleKey()).getString();
    }

    private void renderCell(ThemedGraphics g, ArchiveLayout.Cell cell, int cx, int cy) {
        // Cells are drawn 2 px smaller than their layout slot to leave a gap between neighbours.
        int cw = cell.width() - 2, ch = cell.height() - 2;
        boolean isFolder = cell.index() < folders.size();
        boolean hover = kit.hovered(cx, cy, cw, ch);
        g.fill(cx, cy, cx + cw, cy + ch, hover ? Ui.HOVER : Ui.PANEL);
        // Border priority: keyboard focus, then hover, then the plain line colour.
        screen.box(g, cx, cy, cx + cw, cy + ch, cell.index() == focus ? Ui.FOCUS : hover ? Ui.ACCENT : Ui.LINE);
        String title;
        String detail;
        Runnable action;
        // Pages follow the folders, so the entry index is the cell index minus the folder count.
        ComputerGuideData.Entry entry = isFolder ? null : entries.get(cell.index() - folders.size());
        if (isFolder) {
            Folder f = folders.get(cell.index());
            title = f.title();
            detail = tr("folder_count", f.count());
            // The lambda keeps this folder's id, so the click opens the folder drawn in this
            // frame.
            action = () -> openFolder(f.id());
        } else {
            title = ComputerGuideData.archiveTitle(entry).getString();
            detail = "";
            // Selecting adds the page to the recent list and switches render to renderEntry from
            // the next frame.
            action = () -> select(entry);
        }
        // Gallery cells stack a 32 px icon over the centred title and count; list cells put a 20
        // px icon at the left edge.
        if (gallery) {
            icon(g, entry, cx + cw / 2, cy + 22, 32);
            g.drawCenteredString(font, screen.trimToWidth(title, cw - 6), cx + cw / 2, cy + 46, hover ? Ui.ACCENT : Ui.TEXT);
            if (!detail.isEmpty()) g.drawCenteredString(font, screen.trimToWidth(detail, cw - 6), cx + cw / 2, cy + 57, Ui.TEXT_MUTED);
        } else {
            icon(g, entry, cx + 14, cy + ch / 2, 20);
            // With no detail line the title sits at mid-height, ch / 2 - 4; with one, the title
            // goes to the top and the detail below it.
            int ty = detail.isEmpty() ? cy + ch / 2 - 4 : cy + 6;
            g.drawString(font, screen.trimToWidth(title, cw - 34), cx + 28, ty, hover ? Ui.ACCENT : Ui.TEXT, false);
            if (!detail.isEmpty()) g.drawString(font, screen.trimToWidth(detail, cw - 34), cx + 28, cy + 17, Ui.TEXT_MUTED, false);
        }
        // The whole cell is one hit area running the folder or page action.
        kit.hit(cx, cy, cw, ch, action);
    }

    /** A page's item, cover or first gallery piece centred on cx, cy; a folder (null) gets the folder icon. */
    private void icon(ThemedGraphics g, ComputerGuideData.Entry entry, int cx, int cy, int size) {
        boolean drawn = false;
        if (entry != null) {
            // A cover item wins over the page's own item.
            String item = !entry.coverItemId().isBlank() ? entry.coverItemId() : entry.itemId();
            if (!item.isBlank()) drawn = screen.renderArchiveAsset(g, item, "", "", "", cx, cy, size, 0f, 1f);
            else if (!entry.gallery().isEmpty()) {
                ComputerGuideData.GalleryItem piece = entry.gallery().get(0);
                drawn = screen.renderArchiveAsset(g, piece.entity() ? "" : piece.id(), piece.entity() ? piece.id() : "", "", "", cx, cy, size, 0f, 1f);
            }
        }
        // Reached for folders (entry null) and for pages where renderArchiveAsset drew nothing.
        if (!drawn) kit.icon(g, FileExplorerApp.icon(entry == null ? "folder" : "text"), cx - 8, cy - 8, 16, true);
    }

    private void setGallery(boolean value) {
        // Scroll is reset because list and gallery layouts have different heights.
        gallery = value;
        scroll = 0;
    }

    private void openFolder(String id) {
        // The query is not cleared here, but folders can only be opened from the start screen,
        // where no search is running.
        folder = id;
        scroll = 0;
        focus = -1;
    }

    private void back() {
        // One step at a time: the first back clears the search, the next leaves the folder.
        if (!query.isEmpty()) query = "";
        else folder = "";
        searching = false;
        scroll = 0;
        focus = -1;
    }

    private void activate(int index) {
        // -1 (nothing focused) does nothing, and so does an index past both lists.
        if (index < 0) return;
        if (index < folders.size()) openFolder(folders.get(index).id());
        else if (index - folders.size() < entries.size()) select(entries.get(index - folders.size()));
    }

    // endregion
    // region Page

    private void renderEntry(ThemedGraphics g, ComputerGuideData.Entry entry, int x, int y, int w, int h) {
        // Back only clears entryId; folder, query and browser scroll are kept, so the browser
        // comes back where it was.
        kit.button(g, x, y, 18, 18, "<", false, true, tr("back"), () -> entryId = "");
        icon(g, entry, x + 31, y + 9, 18);
        g.drawString(font, screen.trimToWidth(ComputerGuideData.archiveTitle(entry).getString(), w - 50), x + 44, y + 5, Ui.TEXT_STRONG, false);
        // Text runs from 22 px below the window top to its bottom, 10 px narrower than the window
        // to leave room for the scrollbar.
        int top = y + 22, bottom = y + h, width = w - 10;
        // The archiveText preference scales only text lines; displays and recipes keep their size.
        float scale = switch (AntOSSettings.preferences().archiveText) {
            case "small" -> 0.75f;
            case "large" -> 1.25f;
            default -> 1f;
        };
        // Uses last frame's entryMaximum, as the real height is only known after this pass.
        entryScroll = Math.max(0, Math.min(entryMaximum, entryScroll));
        // line is the screen y of the next part; start is where the first part sits, so line -
        // start is a part's offset from the top of the content.
        int start = top + 2 - entryScroll, line = start;
        int revealAt = -1;
        screen.enableComputerScissor(g, x, top, x + w - 6, bottom);
        try {
            for (String part : entry.descriptionKeys()) {
                // @beside is a layout marker with nothing of its own to draw here.
                if (part.equals("@beside")) continue;
                if (part.startsWith("@display:")) {
                    // Cuts off the 9-char "@display:" prefix; "@display:map" gives "map".
                    String display = part.substring(9);
                    // The offset is taken before drawing, so the reveal scrolls the display's top
                    // edge to the top of the view.
                    if (display.equals(reveal)) revealAt = line - start;
                    // The viewer returns the y below what it drew; 6 px separate parts.
                    line = screen.displays.render(g, display, displayKey(display), x, line, width, top, bottom) + 6;
                } else if (part.startsWith("@recipe:")) {
                    String recipe = part.substring(8);
                    // recipeHeight mirrors renderArchiveRecipe, so the lines below stay in place
                    // whether or not the recipe is drawn.
                    int height = recipeHeight(recipe);
                    // Off-screen recipes skip drawing but still take their height.
                    if (line + height > top && line < bottom) screen.renderArchiveRecipe(g, recipe, x + 2, line, width);
                    line += height + 6;
                } else {
                    String text = text(part);
                    // Wraps in unscaled units so the text fills width after scaling: width 290 at
                    // 1.25 wraps at 232, and 232 × 1.25 = 290.
                    int wrapWidth = (int) (width / scale);
                    // Eleven pixels per wrapped line times the scale, rounded up: 3 lines at 0.75
                    // give ceil(24.75) = 25.
                    int height = (int) Math.ceil(screen.wrapLines(Component.literal(text), wrapWidth).size() * 11 * scale);
                    if (line + height > top && line < bottom) {
                        g.pose().pushPose();
                        try {
                            // Translating before scaling keeps the text's top-left at x, line
                            // whatever the scale.
                            g.pose().translate(x, line, 0);
                            g.pose().scale(scale, scale, 1);
                            screen.wrap(g, text, 0, 0, wrapWidth, Ui.TEXT);
                        } finally {
                            g.pose().popPose();
                        }
                    }
                    // Text parts are followed by a 4 px gap, against 6 px after displays and
                    // recipes.
                    line += height + 4;
                }
            }
        } finally {
            g.disableScissor();
        }
        // line + entryScroll - top is the content height; minus the view height, e.g. 500 - 200,
        // gives the largest scroll of 300, and 0 when the page fits.
        entryMaximum = Math.max(0, line + entryScroll - top - (bottom - top));
        // If no drawn display matched, reveal stays set and is tried again on later frames until
        // select clears it.
        if (reveal != null && revealAt >= 0) {
            entryScroll = Math.max(0, Math.min(entryMaximum, revealAt));
            reveal = null;
        }
        // Content height is passed again as line + entryScroll - top so the thumb matches the
        // page.
        kit.scrollbar(g, x + w - 4, top, bottom - top, bottom - top, line + entryScroll - top, entryScroll, entryMaximum,
                value -> entryScroll = value);
    }

    /** The height renderArchiveRecipe takes: the grid, or the result column with its station. */
    private static int recipeHeight(String recipe) {
        // request answers null while a recipe is still loading and an empty Optional when it is
        // missing.
        Optional<ArchiveRecipeData> reply = ArchiveRecipeClientState.request(recipe);
        // 14 px fits the one-line loading or missing message that renderArchiveRecipe draws then.
        if (reply == null || reply.isEmpty()) return 14;
        ArchiveRecipeData data = reply.get();
        int columns = Math.max(1, data.columns());
        // Rows rounded up: 5 ingredients in 3 columns give 2 rows.
        int rows = (data.ingredients().size() + columns - 1) / columns;
        // The taller of the 18 px grid and the result column, which starts (rows - 1) × 9 down and
        // is 18 high, or 38 with the station slot 20 below; 2 rows with a station give max(36, 47)
        // = 47.
        return Math.max(rows * 18, Math.max(0, rows - 1) * 9 + (data.station().isEmpty() ? 18 : 38));
    }

    private static String text(String key) {
        // Translates the key, then lets AntOSPlayerText.apply rewrite the text.
        return AntOSPlayerText.apply(Component.translatable(key).getString());
    }

    // endregion
    // region Input

    private boolean pageOpen() {
        // The same test render uses, so keys, clicks and scrolling reach the page only when it is
        // the thing on screen.
        return !entryId.isEmpty() && openEntry(available()) != null;
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        // Displays on the open page get the click first; a click they use skips the kit.
        if (pageOpen() && screen.displays.click(mouseX, mouseY, button)) return true;
        // Cleared before kit.click so the field's own hit can set it again and any other click
        // leaves search.
        searching = false;
        kit.click(mouseX, mouseY, button);
        // Always reports the click as used, so it never reaches anything behind the window.
        return true;
    }

    @Override
    void drag(double mouseX, double mouseY) {
        // Only the vertical position is passed, which the scrollbar drags use.
        kit.drag(mouseY);
    }

    @Override
    void release(double mouseX, double mouseY) {
        kit.release();
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        if (pageOpen()) {
            if (!screen.displays.scroll(mouseX, mouseY, amount)) {
                // A fixed 22 px per notch on the page, in either direction, clamped to the page's
                // last known maximum.
                entryScroll = Math.max(0, Math.min(entryMaximum, entryScroll - (int) Math.signum(amount) * 22));
            }
        } else {
            // 16 px per notch in the browser; the upper limit is applied on the next render.
            scroll = Math.max(0, scroll - (int) Math.signum(amount) * 16);
        }
        // Scrolling is always reported as used, even at either end.
        return true;
    }

    @Override
    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        // On an open page the displays alone take typed characters.
        if (pageOpen()) return screen.displays.charTyped(codePoint);
        // Refuses control characters, including 127, and anything past 64 chars.
        if (codePoint < 32 || codePoint == 127 || query.length() >= 64) return false;
        // Typing anywhere in the browser searches.
        searching = true;
        query += codePoint;
        // A new query moves the list back to the top and drops keyboard focus, since the cells
        // change.
        scroll = 0;
        focus = -1;
        return true;
    }

    @Override
    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        // With a page open, the displays get keys first; after that only keys 41 and 42 do
        // anything, and both close the page.
        if (pageOpen()) {
            if (screen.displays.key(key)) return true;
            if (key != 41 && key != 42) return false;
            entryId = "";
            return true;
        }
        // Key 42 while searching removes the last char, or the whole query with Ctrl or Command.
        if (key == 42 && searching && !query.isEmpty()) {
            query = screen.hasControl(modifiers) ? "" : query.substring(0, query.length() - 1);
            scroll = 0;
            return true;
        }
        // Otherwise key 41 first drops search focus, and keys 41 and 42 then go back one step; at
        // the start screen they are left unused.
        if (key == 41 || key == 42) {
            if (searching && key == 41) searching = false;
            else if (!folder.isEmpty() || !query.isEmpty()) back();
            else return false;
            return true;
        }
        // No arrow movement before the first browser frame has built a layout.
        if (layout == null) return false;
        switch (key) {
            // Keys 79 to 82 move focus by one cell along x or y through ArchiveLayout.move.
            case 79 -> focus = layout.move(focus, 1, 0);
            case 80 -> focus = layout.move(focus, -1, 0);
            case 81 -> focus = layout.move(focus, 0, 1);
            case 82 -> focus = layout.move(focus, 0, -1);
            // Keys 40 and 88 open the focused folder or page.
            case 40, 88 -> activate(focus);
            default -> {
                return false;
            }
        }
        // Scrolls just enough for the newly focused cell to be seen.
        scroll = layout.reveal(focus, scroll);
        return true;
    }

    @Override
    JsonObject saveResume() {
        // Focus and entryMaximum are not saved; loadResume rebuilds them.
        JsonObject json = new JsonObject();
        json.addProperty("folder", folder);
        json.addProperty("entry", entryId);
        json.addProperty("query", query);
        json.addProperty("gallery", gallery);
        json.addProperty("scroll", scroll);
        json.addProperty("entry_scroll", entryScroll);
        return json;
    }

    @Override
    void loadResume(JsonObject json) {
        // Read through ComputerResume helpers, which fill in values for missing keys.
        folder = ComputerResume.string(json, "folder");
        entryId = ComputerResume.string(json, "entry");
        query = ComputerResume.string(json, "query");
        gallery = ComputerResume.flag(json, "gallery");
        scroll = ComputerResume.number(json, "scroll");
        entryScroll = ComputerResume.number(json, "entry_scroll");
        // Set to the restored scroll so the first clamp in renderEntry keeps the page position;
        // the real maximum replaces it after that frame.
        entryMaximum = entryScroll;
        focus = -1;
    }

    // endregion

    private static String tr(String key, Object... arguments) {
        // Every Archive text key lives under computer.antos.archive.
        return Component.translatable("computer.antos.archive." + key, arguments).getString();
    }
}
