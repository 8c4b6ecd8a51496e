/*
 * Draws and drives the disk collection app in immediate mode: every render call rebuilds the
 * clickable Hit rectangles and scrollbar Track records, and click, drag, scroll, type and key act
 * on what the most recent render left behind. render picks between a sidebar plus shelf grid and a
 * single-disk detail page, which becomes a password form while the disk is encrypted. Derived data
 * is cached in two layers: collection() rebuilds a DiskCollection only when its source lists,
 * language or definition revision change, and shelfView() rebuilds the filtered shelves only when
 * the collection, category, filter tab or search term changes. Detail links switch to other apps
 * through the shared screen.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.api.client.game.ComputerGameRegistry;
import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.AntazonClientState;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerProgramClientState;
import com.eltelio.antos.content.client.DiskRewardsClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.eltelio.antos.content.network.ComputerNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class DisksApp extends ComputerApp {
    /**
     * Clickable rectangle recorded during render; click runs the action of the first recorded Hit
     * that contains the pointer.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Scrollbar geometry captured during render so drag can map a pointer position to a scroll
     * value; area 0 is the category list, 1 the shelf, 2 the detail page.
     */
    private record Track(int x, int y, int h, int thumb, int maximum, int area) {}

    /**
     * Snapshot of everything derived from the disk definitions and the installed and collected
     * lists. The first five components are the inputs, compared by identity to decide whether the
     * snapshot is still current; the rest are sorted disks, categories in display order, lookups,
     * and translated strings reused every frame.
     */
    private record DiskCollection(
            List<ComputerGuideData.Disk> source,
            List<Identifier> installedSource,
            List<Identifier> collectedSource,
            Object language,
            long revision,
            Set<Identifier> installed,
            Set<Identifier> collected,
            List<ComputerGuideData.Disk> disks,
            List<Identifier> categories,
            Map<Identifier, ComputerGuideData.Disk> byId,
            Map<Identifier, String> categoryCounts,
            String count,
            long total,
            long owned,
            Map<Identifier, String> titles,
            Map<Identifier, String> categoryNames) {
    }

    /**
     * Filtered and grouped shelf contents, keyed by the collection instance, category, filter tab
     * and normalized search term that produced them.
     */
    private record ShelfView(
            DiskCollection collection,
            Identifier category,
            int filter,
            String term,
            List<ComputerGuideData.Disk> visible,
            List<Identifier> categories,
            Map<Identifier, List<ComputerGuideData.Disk>> shelves) {
    }

    /**
     * Rebuilt on every render; entries are in draw order, so where rectangles overlap the one
     * drawn earlier receives the click.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Scrollbar currently held by the pointer; set in click and cleared by release.
     */
    private Track dragging;
    private Identifier category;
    /**
     * Disk whose detail page is open, or null for the shelf; render drops it when the disk is no
     * longer collected.
     */
    private Identifier selected;
    private String query = "";
    private String password = "";
    private boolean passwordFocused;
    private boolean searching;
    /**
     * Shelf tab index in the order all, collected, installed, ejected; shelfView compares against
     * these numbers.
     */
    private int filter;
    private int shelfScroll;
    private int categoryScroll;
    private int detailScroll;
    /**
     * Scroll limits computed by the last render and used to clamp wheel scrolling before the next
     * frame.
     */
    private int shelfMaximum;
    private int categoryMaximum;
    private int detailMaximum;
    /**
     * Last render bounds, kept so scroll can tell whether the wheel event lands inside the app.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Mirrors of the current collection's sets, refreshed each render so cards, filters and detail
     * checks agree.
     */
    private Set<Identifier> collected = Set.of();
    private Set<Identifier> installed = Set.of();
    private DiskCollection collection;
    private ShelfView shelfView;
    /**
     * Visible band of the detail page, set by drawDetail before wrapClipped uses it; wrapClipped
     * takes no clip arguments.
     */
    private int clipTop;
    private int clipBottom;

    /**
     * Records the bounds, clears last frame's hits and tracks, and shows a loading message until
     * the unlock snapshot exists. Otherwise it draws the sidebar, then the detail page when the
     * selected disk is still collected; if not, it clears the selection and draws the shelf. The
     * content area starts 96 pixels right of x, beyond the 88-pixel sidebar.
     */
    @Override
    void render(final ThemedGraphics graphics, final int x, final int y, final int w, final int h) {
        left = x; top = y; width = w; height = h;
        hits.clear(); tracks.clear();
        if (!ComputerArchiveUnlockClientState.hasSnapshot()) {
            text(graphics, "loading", x + 12, y + 22, Ui.TEXT_STRONG);
            text(graphics, "loading_hint", x + 12, y + 40, Ui.TEXT_MUTED);
            return;
        }
        // collection() also clears the cached shelfView whenever it rebuilds, so the shelf cannot
        // show disks from an older snapshot.
        final DiskCollection current = collection();
        installed = current.installed(); collected = current.collected();
        final List<ComputerGuideData.Disk> disks = current.disks();
        final List<Identifier> categories = current.categories();
        // A category that vanished after a data change falls back to showing all disks.
        if (category != null && !categories.contains(category)) category = null;
        drawSidebar(graphics, x, y, h, disks, categories);
        final int contentX = x + 96, contentW = w - 96;
        final ComputerGuideData.Disk openDisk = selected == null ? null : current.byId().get(selected);
        if (openDisk != null && collected.contains(openDisk.id())) drawDetail(graphics, contentX, y, contentW, h, openDisk);
        else {
            selected = null;
            drawShelf(graphics, contentX, y, contentW, h, disks);
        }
    }

    /**
     * Jumps straight to a disk from elsewhere: selects its category and clears search, filter,
     * password and scroll. The detail page opens only when the disk is already collected or
     * installed; otherwise just its category shelf shows.
     */
    void show(final Identifier disk) {
        password = "";
        passwordFocused = false;
        final ComputerGuideData.Disk guide = ComputerGuideData.disk(disk);
        category = guide == null ? null : guide.category();
        selected = ComputerArchiveUnlockClientState.collectedDisks().contains(disk) || screen.physicalDisks().contains(disk) ? disk : null;
        query = "";
        filter = 0;
        shelfScroll = 0;
        detailScroll = 0;
    }

    /**
     * Sidebar 87 pixels wide with an owned/total count, a progress bar, an "all disks" button and
     * a scrolling list of 28-pixel category rows.
     */
    private void drawSidebar(final ThemedGraphics graphics, final int x, final int y, final int h,
                             final List<ComputerGuideData.Disk> disks, final List<Identifier> categories) {
        graphics.fill(x, y, x + 87, y + h, Ui.PANEL);
        graphics.fill(x + 87, y, x + 88, y + h, Ui.SURFACE);
        text(graphics, "collection", x + 6, y + 4, Ui.TEXT_STRONG);
        // Reads the field that collection() has just set in render; the current count strings come
        // from that snapshot.
        final DiskCollection current = collection;
        graphics.drawString(font, current.count(), x + 6, y + 18, Ui.TEXT, false);
        final long total = current.total(), owned = current.owned();
        graphics.fill(x + 6, y + 31, x + 81, y + 34, Ui.SURFACE);
        // The progress bar fills 75 pixels in proportion; with 3 of 12 owned that is 75 * 3 / 12 =
        // 18 pixels. The total check avoids division by zero when no disks are visible.
        if (total > 0L) graphics.fill(x + 6, y + 31, x + 6 + (int) (75L * owned / total), y + 34, Ui.ACCENT);
        button(graphics, x + 4, y + 42, 78, 19, tr("all_disks"), category == null, true, () -> chooseCategory(null));
        // Rows fit below the 68-pixel header with room for the footer; a height of 200 gives (200
        // - 86) / 28 = 4 rows, and at least one row is always shown.
        final int visible = Math.max(1, (h - 86) / 28);
        categoryMaximum = Math.max(0, categories.size() - visible);
        // Clamping here keeps the scroll valid when the window shrinks or categories disappear.
        categoryScroll = Math.min(categoryScroll, categoryMaximum);
        for (int i = categoryScroll; i < Math.min(categories.size(), categoryScroll + visible); i++) {
            final Identifier id = categories.get(i);
            final int rowY = y + 68 + (i - categoryScroll) * 28;
            final boolean active = id.equals(category);
            button(graphics, x + 4, rowY, 78, 25, "", active, true, () -> chooseCategory(id));
            graphics.drawString(font, screen.trimToWidth(categoryName(id), 68), x + 9, rowY + 4, active ? Ui.ACCENT : Ui.TEXT, false);
            graphics.drawString(font, current.categoryCounts().get(id), x + 9, rowY + 15, Ui.TEXT_MUTED, false);
        }
        scrollbar(graphics, x + 84, y + 68, visible * 28 - 3, visible, categories.size(), categoryScroll, categoryMaximum, 0);
        text(graphics, "profile_library", x + 6, y + h - 10, Ui.TEXT_MUTED);
    }

    /**
     * Changing category leaves the detail page and resets shelf scroll and any half-typed
     * password.
     */
    private void chooseCategory(final Identifier next) {
        category = next; selected = null; shelfScroll = 0; password = ""; passwordFocused = false;
    }

    /**
     * Draws the title, search box, clear button and filter tabs, then the filtered disks grouped
     * under per-category headers in a scrolled and clipped grid of cards.
     */
    private void drawShelf(final ThemedGraphics graphics, final int x, final int y, final int w, final int h,
                           final List<ComputerGuideData.Disk> disks) {
        final int searchW = Math.min(104, w / 2);
        graphics.drawString(font, screen.trimToWidth(category == null ? tr("all_disks") : categoryName(category), w - searchW - 10), x, y + 4, Ui.TEXT_STRONG, false);
        // The trailing underscore acts as a text cursor while search has focus; clicking the box
        // only sets the focus flag, and type does the editing.
        button(graphics, x + w - searchW, y, searchW - 20, 17, query.isBlank() ? tr("search") + (searching ? "_" : "") : query + (searching ? "_" : ""), searching, true, () -> searching = true);
        // The clear button is disabled while the query is empty, and it keeps search focused for
        // new input.
        button(graphics, x + w - 17, y, 17, 17, "X", false, !query.isEmpty(), () -> { query = ""; shelfScroll = 0; searching = true; });
        final String[] filters = {"all", "collected", "installed", "ejected"};
        final int tabW = w / filters.length;
        for (int i = 0; i < filters.length; i++) {
            final int index = i;
            button(graphics, x + i * tabW, y + 23, tabW - 3, 16, tr(filters[i]), filter == index, true, () -> { filter = index; shelfScroll = 0; searching = false; });
        }
        // Normalizes the term once so the shelfView cache compares the same string the filter
        // uses.
        final String term = query.strip().toLowerCase(java.util.Locale.ROOT);
        final ShelfView view = shelfView(term);
        final List<ComputerGuideData.Disk> visible = view.visible();
        // Cards are about 85 pixels wide; a width of 260 gives (260 - 5) / 85 = 3 columns of 85
        // pixels each, and at least one column always exists.
        final int columns = Math.max(1, (w - 5) / 85), cardW = (w - 5) / columns;
        final int shelfTop = y + 47, shelfH = h - 62;
        final List<Identifier> shelves = view.categories();
        // Each shelf takes a 19-pixel header, 82 pixels per row of cards and 5 pixels of spacing;
        // 7 disks in 3 columns make 3 rows, so 19 + 246 + 5 = 270.
        int contentHeight = 0;
        for (final Identifier shelfCategory : shelves) {
            final long diskCount = view.shelves().get(shelfCategory).size();
            contentHeight += 19 + ((diskCount + columns - 1L) / columns) * 82 + 5;
        }
        shelfMaximum = Math.max(0, contentHeight - shelfH);
        shelfScroll = Math.min(shelfScroll, shelfMaximum);
        // Cards scroll under the header and tabs, so drawing is clipped to the shelf band;
        // drawCard also clips its hit area to the same band.
        screen.enableComputerScissor(graphics, x, shelfTop, x + w - 5, shelfTop + shelfH);
        int shelfY = shelfTop - shelfScroll;
        for (final Identifier shelfCategory : shelves) {
            final List<ComputerGuideData.Disk> shelfDisks = view.shelves().get(shelfCategory);
            final String shelfCount = collection.categoryCounts().get(shelfCategory);
            final int shelfEnd = shelfY + 19 + ((shelfDisks.size() + columns - 1) / columns) * 82 + 5;
            // Shelves lying wholly above or below the band are skipped, but shelfY still advances
            // so later shelves keep their positions.
            if (shelfEnd <= shelfTop || shelfY >= shelfTop + shelfH) {
                shelfY = shelfEnd;
                continue;
            }
            graphics.drawString(font, screen.trimToWidth(categoryName(shelfCategory), w - font.width(shelfCount) - 17), x + 2, shelfY + 2, Ui.TEXT, false);
            graphics.drawString(font, shelfCount, x + w - font.width(shelfCount) - 8, shelfY + 2, Ui.TEXT_MUTED, false);
            graphics.fill(x, shelfY + 13, x + w - 8, shelfY + 14, Ui.SURFACE);
            int cardY = shelfY + 19;
            for (int i = 0; i < shelfDisks.size(); i++) {
                final int rowY = cardY + (i / columns) * 82;
                // Only rows overlapping the band are drawn; a card is 76 pixels tall within its
                // 82-pixel row.
                if (rowY + 76 > shelfTop && rowY < shelfTop + shelfH) {
                    drawCard(graphics, shelfDisks.get(i), x + (i % columns) * cardW, rowY, cardW - 5, shelfTop, shelfTop + shelfH);
                }
            }
            shelfY = cardY + ((shelfDisks.size() + columns - 1) / columns) * 82 + 5;
        }
        graphics.disableScissor();
        // Separates an empty collection from a search or filter that matches nothing, using the
        // unfiltered list passed in.
        if (visible.isEmpty()) {
            text(graphics, disks.isEmpty() ? "empty" : "no_matches", x + 8, shelfTop + 25, Ui.TEXT_STRONG);
            graphics.drawString(font, screen.trimToWidth(tr(disks.isEmpty() ? "empty_hint" : "no_matches_hint"), w - 16), x + 8, shelfTop + 41, Ui.TEXT_MUTED, false);
        }
        scrollbar(graphics, x + w - 3, shelfTop, shelfH, shelfH, contentHeight, shelfScroll, shelfMaximum, 1);
        graphics.fill(x, y + h - 14, x + w, y + h - 13, Ui.SURFACE);
        graphics.drawString(font, screen.trimToWidth(tr("shelf_hint"), w), x, y + h - 9, Ui.TEXT_MUTED, false);
    }

    /**
     * Draws one card. Undiscovered disks show a blank disk shape and "???" so their title is not
     * revealed, and only discovered cards get a hit that opens the detail page.
     */
    private void drawCard(final ThemedGraphics graphics, final ComputerGuideData.Disk disk, final int x, final int y, final int w,
                          final int clipTop, final int clipBottom) {
        final boolean discovered = collected.contains(disk.id());
        // Hover and click areas are cut to the clip band so a partly hidden card cannot be clicked
        // through the header or footer.
        final int hitTop = Math.max(y, clipTop);
        final int hitBottom = Math.min(y + 76, clipBottom);
        final boolean hover = screen.hovered(x, hitTop, w, hitBottom - hitTop);
        graphics.fill(x, y, x + w, y + 76, hover && discovered ? Ui.HOVER : Ui.PANEL);
        screen.box(graphics, x, y, x + w, y + 76, hover && discovered ? Ui.ACCENT : Ui.BORDER);
        drawDisk(graphics, disk, x + w / 2 - 14, y + 7, 28, discovered);
        // At most two wrapped title lines fit on a card; the rest is cut off.
        final List<FormattedCharSequence> wrapped = font.split(Component.literal(discovered ? title(disk) : "???"), w - 10);
        for (int i = 0; i < Math.min(2, wrapped.size()); i++)
            graphics.drawString(font, wrapped.get(i), x + 5, y + 40 + i * 10, discovered ? Ui.TEXT : Ui.TEXT_MUTED, false);
        // Status is locked before installed or ejected, so an encrypted installed disk still reads
        // as locked.
        graphics.drawString(font, screen.trimToWidth(tr(discovered ? (locked(disk) ? "locked" : installed.contains(disk.id()) ? "installed" : "ejected") : "undiscovered"), w - 10), x + 5, y + 64, discovered ? Ui.ACCENT : Ui.TEXT_MUTED, false);
        if (discovered) hits.add(new Hit(x, hitTop, w, hitBottom - hitTop, () -> { selected = disk.id(); detailScroll = 0; searching = false; password = ""; passwordFocused = false; }));
    }

    /**
     * Detail page: header with back button, status, art, title and category, then a scrolling list
     * of sections and links into other apps, then an eject footer. Locked disks hand off to
     * drawLocked after the header.
     */
    private void drawDetail(final ThemedGraphics graphics, final int x, final int y, final int w, final int h,
                            final ComputerGuideData.Disk disk) {
        button(graphics, x, y, 76, 17, tr("back"), false, true, () -> selected = null);
        final String status = tr(locked(disk) ? "locked" : installed.contains(disk.id()) ? "installed" : "ejected");
        graphics.drawString(font, status, x + w - font.width(status), y + 4, Ui.TEXT_STRONG, false);
        drawDisk(graphics, disk, x + 4, y + 27, 36, true);
        final Component titleText = Component.literal(title(disk));
        final List<FormattedCharSequence> titleLines = font.split(titleText, w - 53);
        for (int i = 0; i < Math.min(2, titleLines.size()); i++) graphics.drawString(font, titleLines.get(i), x + 49, y + 28 + i * 11, Ui.TEXT_STRONG, false);
        graphics.drawString(font, screen.trimToWidth(categoryName(disk.category()), w - 53), x + 49, y + 55, Ui.TEXT_MUTED, false);
        if (locked(disk)) { drawLocked(graphics, x, y, w, h, disk); return; }
        // The content band starts under the 79-pixel header and leaves 32 pixels for the footer.
        final int contentTop = y + 79, contentH = h - 111;
        screen.enableComputerScissor(graphics, x, contentTop, x + w - 5, contentTop + contentH);
        clipTop = contentTop;
        clipBottom = contentTop + contentH;
        // line holds the unscrolled layout position minus detailScroll; every helper returns the
        // next y, so the final line value gives the content height.
        int line = contentTop - detailScroll;
        // The header shows two title lines, so a longer title is repeated here in full.
        if (titleLines.size() > 2) line = wrapClipped(graphics, title(disk), x + 2, line, w - 12, Ui.ACCENT) + 9;
        if (!disk.descriptionKey().isBlank()) line = wrapClipped(graphics, Component.translatable(disk.descriptionKey()).getString(), x + 2, line, w - 12, Ui.TEXT) + 9;
        line = section(graphics, x, line, w - 8, "contents", contentTop, contentTop + contentH);
        int links = 0;
        // Workspace disk ids are fetched only when the disk has entries to resolve against them.
        final List<Identifier> workspaceDisks = disk.entries().isEmpty() ? List.of() : screen.workspaceDiskIds();
        final List<Identifier> unlockedEntries = ComputerArchiveUnlockClientState.get();
        for (final Identifier entryId : disk.entries()) {
            final ComputerGuideData.Entry entry = ComputerGuideData.availableEntry(workspaceDisks, unlockedEntries, entryId);
            // Entries that availableEntry does not return are left out rather than shown as dead
            // links.
            if (entry == null) continue;
            line = detailLink(graphics, x, line, w - 8, tr("archive") + " / " + ComputerGuideData.archiveTitle(entry).getString(), "ARCHIVE", contentTop, contentTop + contentH, () -> { screen.open("ARCHIVE"); screen.session.archive.select(entry); });
            links++;
        }
        for (final Identifier taskId : disk.tasks()) {
            final ComputerGuideData.Task task = ComputerGuideData.task(taskId);
            if (task == null) continue;
            line = detailLink(graphics, x, line, w - 8, tr("task") + " / " + TaskMarkup.strip(Component.translatable(task.titleKey()).getString()), "TASKS", contentTop, contentTop + contentH, () -> { screen.open("TASKS"); screen.tasks.select(taskId.toString()); });
            links++;
        }
        if (!disk.wallpaper().isBlank()) {
            final Identifier wallpaperId = Identifier.tryParse(disk.wallpaper());
            final ComputerGuideData.Wallpaper wallpaper = wallpaperId == null ? null : ComputerGuideData.wallpaper(wallpaperId);
            if (wallpaper != null) {
                line = detailLink(graphics, x, line, w - 8, tr("wallpaper") + " / " + Component.translatable(wallpaper.titleKey()).getString(), "SETTINGS", contentTop, contentTop + contentH, () -> screen.open("WALLPAPERS"));
                links++;
            }
        }
        for (final ComputerGame game : ComputerGameRegistry.all()) {
            if (!disk.id().equals(game.diskId())) continue;
            // A game opens when the disk is installed, all game entries are unlocked, or the game
            // is included by default; otherwise the row is disabled and asks for the disk to be
            // reinserted.
            final boolean playable = installed.contains(disk.id()) || ComputerGuideData.unlockAllGameEntries() || game.includedByDefault();
            line = detailLink(graphics, x, line, w - 8, tr("game") + " / " + game.title() + (playable ? "" : " / " + tr("reinsert")), playable ? "GAMES" : "", contentTop, contentTop + contentH, () -> screen.open("GAMES"));
            links++;
        }
        // The "no contents" line shows only when no link was drawn and the disk has no files,
        // programs, subscriptions or rewards, as those sections follow below.
        if (links == 0 && disk.features().files().isEmpty() && disk.features().programs().isEmpty() && disk.features().subscriptions().isEmpty() && ComputerArchiveUnlockClientState.diskRewards(disk.id()).isEmpty())
            line = wrapClipped(graphics, tr("no_contents"), x + 2, line + 3, w - 12, Ui.TEXT_MUTED);
        final List<String> diskFiles = ComputerArchiveUnlockClientState.diskFiles(disk.id());
        if (!diskFiles.isEmpty()) {
            line = section(graphics, x, line + 9, w - 8, "files", contentTop, contentTop + contentH);
            for (final String path : diskFiles) {
                line = detailLink(graphics, x, line, w - 8, path, "FILES", contentTop, contentTop + contentH, () -> {
                    screen.open("FILES");
                    screen.session.files.reveal(path);
                });
            }
        }
        if (!disk.features().programs().isEmpty()) {
            line = section(graphics, x, line + 9, w - 8, "programs", contentTop, contentTop + contentH);
            for (final Identifier programId : disk.features().programs()) {
                final ComputerProgramClientState.Definition program = ComputerProgramClientState.definition(programId);
                if (program == null) continue;
                // Programs need the physical disk; without it the empty app id makes detailLink
                // draw the row disabled.
                final boolean physical = installed.contains(disk.id());
                line = detailLink(graphics, x, line, w - 8, Component.translatable(program.title()).getString() + (physical ? "" : " / " + tr("reinsert")), physical ? "GAMES" : "", contentTop, contentTop + contentH, () -> { screen.open("GAMES"); screen.games.openProgram(programId); });
            }
        }
        if (!disk.features().subscriptions().isEmpty()) line = detailLink(graphics, x, line + 9, w - 8, tr("newsletters") + " / " + disk.features().subscriptions().size(), "ANTMAIL", contentTop, contentTop + contentH, () -> screen.open("ANTMAIL"));
        final List<ComputerGuideData.TaskReward> rewards = ComputerArchiveUnlockClientState.diskRewards(disk.id());
        if (!rewards.isEmpty()) {
            line = section(graphics, x, line + 9, w - 8, "rewards_received", contentTop, contentTop + contentH);
            for (final ComputerGuideData.TaskReward reward : rewards) line = wrapClipped(graphics, "+ " + DiskRewardsClientState.label(reward), x + 2, line, w - 12, Ui.TEXT) + 3;
        }
        // Listings are matched by comparing the disk id's string form with each product's unlock
        // disk strings.
        final List<AntazonClientState.ProductRow> antazonListings = AntazonClientState.products().stream().filter(product -> product.unlockDisks().contains(disk.id().toString())).toList();
        if (!antazonListings.isEmpty()) {
            line = section(graphics, x, line + 9, w - 8, "antazon_listings", contentTop, contentTop + contentH);
            for (final AntazonClientState.ProductRow product : antazonListings) {
                line = detailLink(graphics, x, line, w - 8, Component.translatable(product.name()).getString(), "ANTAZON", contentTop, contentTop + contentH, () -> { screen.open("ANTAZON"); screen.session.antazon.openProduct(product.id(), "catalog"); });
            }
        }
        final List<AntazonClientState.PriceRow> antazonPrices = AntazonClientState.prices().stream().filter(price -> price.unlockDisks().contains(disk.id().toString())).toList();
        if (!antazonPrices.isEmpty()) {
            line = section(graphics, x, line + 9, w - 8, "antazon_sell", contentTop, contentTop + contentH);
            for (final AntazonClientState.PriceRow price : antazonPrices) {
                final Identifier itemId = Identifier.tryParse(price.item());
                // Price rows whose item id does not parse or is not in the item registry are
                // skipped silently.
                final Optional<Item> item = itemId == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(itemId);
                if (item.isPresent()) line = detailLink(graphics, x, line, w - 8, new ItemStack(item.get()).getHoverName().getString(), "ANTAZON", contentTop, contentTop + contentH, () -> { screen.open("ANTAZON"); screen.session.antazon.showPrices(); });
            }
        }
        // line + detailScroll is where the content ends when unscrolled; whatever passes the
        // band's bottom, plus 4 pixels of padding, is the scroll range. Content ending at
        // contentTop + contentH + 50 gives a maximum of 54.
        detailMaximum = Math.max(0, line + detailScroll - contentTop - contentH + 4);
        // Clamped after layout, so content that shrinks between frames cannot leave the page
        // scrolled past its end.
        detailScroll = Math.min(detailScroll, detailMaximum);
        graphics.disableScissor();
        scrollbar(graphics, x + w - 3, contentTop, contentH, contentH, contentH + detailMaximum, detailScroll, detailMaximum, 2);
        graphics.fill(x, y + h - 27, x + w, y + h - 26, Ui.SURFACE);
        // The introduction disk can never be ejected from here, even when installed.
        final boolean canEject = installed.contains(disk.id()) && !disk.id().equals(Identifier.fromNamespaceAndPath("antos", "introduction"));
        // Besides sending the eject request, this shows a status message on the screen for 100
        // ticks.
        button(graphics, x + w - 101, y + h - 21, 101, 19, tr("eject"), false, canEject, () -> { ComputerNetworking.eject(disk.id()); screen.loginMessage = Component.translatable("computer.antos.status.ejecting_disk").getString(); screen.loginMessageTicks = 100; });
        graphics.drawString(font, screen.trimToWidth(tr(canEject ? "keeps_unlocks" : "collection_saved"), w - 109), x, y + h - 15, Ui.TEXT_MUTED, false);
    }

    /**
     * Draws one 19-pixel link row when it overlaps the clip band and always returns y + 23, so
     * rows off screen still take up layout space. A blank app id or an app turned off in settings
     * gives a muted row without the arrow or a hit.
     */
    private int detailLink(final ThemedGraphics graphics, final int x, final int y, final int w, final String label, final String appId, final int clipTop, final int clipBottom, final Runnable action) {
        final boolean enabled = !appId.isBlank() && AntOSSettings.appEnabled(appId);
        if (y + 19 > clipTop && y < clipBottom) {
            final int hitTop = Math.max(y, clipTop);
            final int hitHeight = Math.min(y + 19, clipBottom) - hitTop;
            final boolean hover = enabled && screen.hovered(x, hitTop, w, hitHeight);
            graphics.fill(x, y, x + w, y + 19, hover ? Ui.HOVER : Ui.PANEL);
            graphics.drawString(font, screen.trimToWidth(label, w - 19), x + 5, y + 5, enabled ? Ui.TEXT : Ui.TEXT_MUTED, false);
            if (enabled) {
                graphics.drawString(font, ">", x + w - 10, y + 5, Ui.TEXT_STRONG, false);
                hits.add(new Hit(x, hitTop, w, hitHeight, action));
            }
        }
        return y + 23;
    }

    /**
     * A disk is locked only while encryption is enabled and its id is missing from the activated
     * set, so decrypting on the server unlocks it on the next snapshot.
     */
    private boolean locked(final ComputerGuideData.Disk disk) {
        return disk.features().encryption().enabled() && !ComputerArchiveUnlockClientState.activatedDisks().contains(disk.id());
    }

    /**
     * Locked page: scrolling help, optional hint and description, then a password field, decrypt
     * button, status line and eject footer. Entering a password and ejecting require the disk to
     * be installed.
     */
    private void drawLocked(final ThemedGraphics graphics, final int x, final int y, final int w, final int h, final ComputerGuideData.Disk disk) {
        final int contentTop = y + 79, contentBottom = y + h - 65;
        int line = contentTop - detailScroll;
        screen.enableComputerScissor(graphics, x, contentTop, x + w, contentBottom);
        line = screen.wrap(graphics, tr("locked_help"), x + 2, line, w - 8, Ui.TEXT) + 8;
        if (!disk.features().encryption().hint().isBlank())
            line = screen.wrap(graphics, tr("hint") + " " + Component.translatable(disk.features().encryption().hint()).getString(), x + 2, line, w - 8, Ui.TEXT_STRONG) + 8;
        if (!disk.descriptionKey().isBlank()) line = screen.wrap(graphics, Component.translatable(disk.descriptionKey()).getString(), x + 2, line, w - 8, Ui.TEXT_MUTED);
        // Same end-minus-bottom rule as the open page, but without padding.
        detailMaximum = Math.max(0, line + detailScroll - contentBottom);
        detailScroll = Math.min(detailScroll, detailMaximum);
        graphics.disableScissor();
        // h - 144 is the distance from contentTop (y + 79) to contentBottom (y + h - 65), so the
        // track matches the clipped band.
        scrollbar(graphics, x + w - 3, contentTop, h - 144, h - 144, h - 144 + detailMaximum, detailScroll, detailMaximum, 2);
        final boolean unlockable = installed.contains(disk.id());
        // The field shows up to 26 masked characters whatever the password length, so long
        // passwords do not overflow the button.
        button(graphics, x, y + h - 60, w - 77, 18, password.isEmpty() ? tr("password") : "*".repeat(Math.min(26, password.length())) + (passwordFocused ? "_" : ""), passwordFocused, unlockable, () -> passwordFocused = true);
        button(graphics, x + w - 72, y + h - 60, 72, 18, tr("decrypt"), false, unlockable && !password.isEmpty(), () -> submitPassword(disk));
        final ComputerProgramClientState.Decryption decryption = ComputerProgramClientState.decryption(disk.id());
        // Status priority: a missing disk overrides any reply; otherwise the last decryption code
        // for this disk picks a translation key, and only "access_denied" is colored as an error.
        final String status = !unlockable ? tr("reinsert_decrypt") : decryption == null ? "" : tr("decrypt." + decryption.code());
        graphics.drawString(font, screen.trimToWidth(status, w), x, y + h - 37, decryption != null && decryption.code().equals("access_denied") ? Ui.ERROR : Ui.TEXT_MUTED, false);
        graphics.fill(x, y + h - 27, x + w, y + h - 26, Ui.SURFACE);
        button(graphics, x + w - 101, y + h - 21, 101, 19, tr("eject"), false, unlockable, () -> ComputerNetworking.eject(disk.id()));
        graphics.drawString(font, screen.trimToWidth(tr("locked_footer"), w - 109), x, y + h - 15, Ui.TEXT_MUTED, false);
    }

    /**
     * Repeats the empty and installed checks because key submits without going through the
     * button's enabled state. The field is cleared right after sending, so the typed password does
     * not stay in memory here.
     */
    private void submitPassword(final ComputerGuideData.Disk disk) {
        if (password.isEmpty() || !installed.contains(disk.id())) return;
        ComputerNetworking.decryptDisk(disk.id(), password, false);
        password = "";
        passwordFocused = false;
    }

    /**
     * Section header 19 pixels high; like detailLink, it always advances even when clipped.
     */
    private int section(final ThemedGraphics graphics, final int x, final int y, final int w, final String key, final int clipTop, final int clipBottom) {
        if (y + 13 > clipTop && y < clipBottom) {
            text(graphics, key, x + 2, y, Ui.TEXT_STRONG);
            graphics.fill(x, y + 12, x + w, y + 13, Ui.SURFACE);
        }
        return y + 19;
    }

    /**
     * Wraps text at 11 pixels per line, drawing only lines inside the clipTop and clipBottom
     * fields; callers must set those fields first.
     */
    private int wrapClipped(final ThemedGraphics graphics, final String text, final int x, int y, final int width, final int color) {
        for (final FormattedCharSequence line : font.split(Component.literal(text), width)) {
            if (y + 11 > clipTop && y < clipBottom) graphics.drawString(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    /**
     * Returns the cached snapshot when every input is the same object as before; lists are
     * compared by identity, so a source that returns a new list each call forces a rebuild on
     * every frame.
     */
    private DiskCollection collection() {
        final List<ComputerGuideData.Disk> source = ComputerGuideData.disks();
        final List<Identifier> installedDisks = screen.physicalDisks();
        final List<Identifier> collectedDisks = ComputerArchiveUnlockClientState.collectedDisks();
        final Object language = Language.getInstance();
        final long revision = ComputerGuideData.definitionRevision();
        if (collection != null && collection.source() == source
                && collection.installedSource() == installedDisks
                && collection.collectedSource() == collectedDisks
                && collection.language() == language
                && collection.revision() == revision) return collection;
        // Installed disks always count as collected, even if the collected list has not caught up.
        final Set<Identifier> nextInstalled = new HashSet<>(installedDisks);
        final Set<Identifier> nextCollected = new HashSet<>(collectedDisks);
        nextCollected.addAll(nextInstalled);
        final List<ComputerGuideData.Disk> universe = new ArrayList<>(source);
        // A collected or installed id with no definition gets a placeholder disk in the general
        // category with a "missing" title and description, so it still appears and can be opened.
        for (final Identifier id : nextCollected)
            if (ComputerGuideData.disk(id) == null)
                universe.add(new ComputerGuideData.Disk(id, Identifier.fromNamespaceAndPath("antos", "general"), "guide.antos.missing_disk_title",
                        List.of(), "", List.of(), "computer.antos.disks.missing_definition", true));
        final Map<Identifier, String> titles = new HashMap<>();
        final Map<Identifier, String> categoryNames = new HashMap<>();
        for (final ComputerGuideData.Disk disk : universe) {
            // putIfAbsent keeps the first title when ids repeat; the same instance is what byId
            // keeps, which title() depends on.
            titles.putIfAbsent(disk.id(), Component.translatable(disk.titleKey()).getString());
            categoryNames.computeIfAbsent(disk.category(), this::translateCategoryName);
        }
        // Hidden disks are listed only once collected. Sorting is by category name, then by title
        // for collected disks but by id string for the rest, so order does not reveal undiscovered
        // titles.
        final List<ComputerGuideData.Disk> disks = universe.stream()
                .filter(disk -> !disk.hidden() || nextCollected.contains(disk.id()))
                .sorted(Comparator.<ComputerGuideData.Disk, String>comparing(disk -> categoryNames.get(disk.category()))
                        .thenComparing(disk -> nextCollected.contains(disk.id()) ? titles.get(disk.id()) : disk.id().toString()))
                .toList();
        // distinct over the sorted list gives categories in the same order the shelves use.
        final List<Identifier> disksCategories = disks.stream().map(ComputerGuideData.Disk::category).distinct().toList();
        final Map<Identifier, ComputerGuideData.Disk> byId = new HashMap<>();
        for (final ComputerGuideData.Disk disk : disks) byId.putIfAbsent(disk.id(), disk);
        final Map<Identifier, String> categoryCounts = new HashMap<>();
        for (final Identifier id : disksCategories)
            categoryCounts.put(id, count(disks.stream().filter(disk -> disk.category().equals(id)).toList(), nextCollected));
        // Totals leave out hidden disks, so collecting one does not change the denominator;
        // sidebar category counts follow the same rule through count().
        final long total = disks.stream().filter(disk -> !disk.hidden()).count(),
                owned = disks.stream().filter(disk -> !disk.hidden() && nextCollected.contains(disk.id())).count();
        collection = new DiskCollection(source, installedDisks, collectedDisks, language, revision,
                Set.copyOf(nextInstalled), Set.copyOf(nextCollected), disks, disksCategories, Map.copyOf(byId),
                Map.copyOf(categoryCounts), owned + " / " + total, total, owned, Map.copyOf(titles), Map.copyOf(categoryNames));
        // Drops the shelf cache because it refers to the previous snapshot.
        shelfView = null;
        return collection;
    }

    /**
     * Reuses the last view when collection instance, category, filter and term all match;
     * otherwise filters, then groups by category in first-seen order.
     */
    private ShelfView shelfView(final String normalizedTerm) {
        final DiskCollection current = collection;
        if (shelfView != null && shelfView.collection() == current && Objects.equals(shelfView.category(), category)
                && shelfView.filter() == filter && shelfView.term().equals(normalizedTerm)) return shelfView;
        final List<ComputerGuideData.Disk> visible = current.disks().stream()
                .filter(disk -> category == null || disk.category().equals(category))
                .filter(disk -> filter == 0 || (filter == 1 && collected.contains(disk.id())) || (filter == 2 && installed.contains(disk.id()))
                        || (filter == 3 && collected.contains(disk.id()) && !installed.contains(disk.id())))
                .filter(disk -> normalizedTerm.isEmpty() || (collected.contains(disk.id()) && title(disk).toLowerCase(java.util.Locale.ROOT).contains(normalizedTerm))
                        || categoryName(disk.category()).toLowerCase(java.util.Locale.ROOT).contains(normalizedTerm))
                .toList();
        final List<Identifier> shelfCategories = visible.stream().map(ComputerGuideData.Disk::category).distinct().toList();
        final Map<Identifier, List<ComputerGuideData.Disk>> shelves = new HashMap<>();
        for (final Identifier shelfCategory : shelfCategories)
            shelves.put(shelfCategory, visible.stream().filter(disk -> disk.category().equals(shelfCategory)).toList());
        shelfView = new ShelfView(current, category, filter, normalizedTerm, visible, shelfCategories, Map.copyOf(shelves));
        return shelfView;
    }

    /**
     * Collected disks draw their 16x16 texture scaled to size; the id from diskTexture is turned
     * into a textures/ path ending in .png. Others draw a plain disk silhouette from filled
     * rectangles.
     */
    private void drawDisk(final ThemedGraphics graphics, final ComputerGuideData.Disk disk, final int x, final int y, final int size, final boolean collected) {
        if (collected) {
            final Identifier art = ComputerGuideData.diskTexture(disk.id());
            graphics.blit(Identifier.fromNamespaceAndPath(art.getNamespace(), "textures/" + art.getPath() + ".png"), x, y, size, size, 0, 0, 16, 16, 16, 16);
        } else {
            graphics.fill(x + 1, y + 3, x + size - 1, y + size - 1, Ui.DISK_SLOT);
            graphics.fill(x + 4, y + 1, x + size - 4, y + size - 1, Ui.DISK_SLOT);
            graphics.fill(x + size / 4, y + 3, x + size * 3 / 4, y + size / 3, Ui.PANEL);
            graphics.fill(x + size / 4, y + size * 2 / 3, x + size * 3 / 4, y + size - 4, Ui.PANEL);
        }
    }

    /**
     * Shared button: highlighted when active or hovered, muted and not clickable when disabled.
     * The click goes through AntOSUiSounds.action, wrapping the given action.
     */
    private void button(final ThemedGraphics graphics, final int x, final int y, final int w, final int h, final String label, final boolean active, final boolean enabled, final Runnable action) {
        final boolean hover = enabled && screen.hovered(x, y, w, h);
        graphics.fill(x, y, x + w, y + h, active || hover ? Ui.HOVER : Ui.PANEL);
        screen.box(graphics, x, y, x + w, y + h, active || hover ? Ui.ACCENT : Ui.BORDER);
        graphics.drawString(font, screen.trimToWidth(label, w - 8), x + 4, y + (h - 8) / 2, enabled ? active || hover ? Ui.ACCENT : Ui.TEXT : Ui.TEXT_MUTED, false);
        if (enabled) hits.add(new Hit(x, y, w, h, () -> AntOSUiSounds.action(action)));
    }

    /**
     * Formats "owned / total" while ignoring hidden disks; a category with only hidden disks reads
     * "0 / 0" even with some collected.
     */
    private static String count(final List<ComputerGuideData.Disk> disks, final Set<Identifier> collected) {
        final long total = disks.stream().filter(disk -> !disk.hidden()).count();
        final long owned = disks.stream().filter(disk -> !disk.hidden() && collected.contains(disk.id())).count();
        return owned + " / " + total;
    }

    /**
     * Uses the cached translation only if the snapshot's byId maps this id to this same instance;
     * a duplicate-id definition or an uncached disk is translated directly.
     */
    private String title(final ComputerGuideData.Disk disk) {
        final DiskCollection current = collection;
        final String cached = current == null ? null : current.titles().get(disk.id());
        if (cached != null && current.byId().get(disk.id()) == disk) return cached;
        return Component.translatable(disk.titleKey()).getString();
    }

    private String categoryName(final Identifier id) {
        final DiskCollection current = collection;
        final String cached = current == null ? null : current.categoryNames().get(id);
        return cached != null ? cached : translateCategoryName(id);
    }

    /**
     * Unknown category ids show as the general category's name instead of a raw key.
     */
    private String translateCategoryName(final Identifier id) {
        final ComputerGuideData.DiskCategory category = ComputerGuideData.category(id);
        return category == null
                ? Component.translatable("guide.antos.category.general").getString()
                : Component.translatable(category.titleKey()).getString();
    }

    /**
     * All app strings share the computer.antos.disks. prefix, so keys here are suffixes.
     */
    private String tr(final String key) { return Component.translatable("computer.antos.disks." + key).getString(); }

    private void text(final ThemedGraphics graphics, final String key, final int x, final int y, final int color) {
        graphics.drawString(font, tr(key), x, y, color, false);
    }

    /**
     * Only the primary button acts, but every click is consumed. Focus is cleared first, so
     * clicking anywhere blurs search and password unless the clicked hit sets them again.
     */
    boolean click(final double x, final double y, final int button) {
        if (button != 0) return true;
        searching = false;
        passwordFocused = false;
        for (final Track track : tracks) {
            // Scrollbar tracks are tested before hits, with a 5-pixel-wide grab area starting a
            // pixel left, and grabbing one jumps the scroll to the pointer at once.
            if (ComputerScreen.inside(track.x() - 1, track.y(), 5, track.h(), x, y)) { dragging = track; drag(y); return true; }
        }
        // Iterates a copy so actions cannot disturb the list being looped over; only the first
        // matching hit runs.
        for (final Hit hit : List.copyOf(hits)) if (ComputerScreen.inside(hit.x(), hit.y(), hit.w(), hit.h(), x, y)) { hit.action().run(); break; }
        return true;
    }

    /**
     * Records a track only when there is something to scroll, so drag never sees a zero range.
     */
    private void scrollbar(final ThemedGraphics graphics, final int x, final int y, final int h, final int visible, final int total, final int scroll, final int maximum, final int area) {
        if (maximum <= 0) return;
        screen.drawScrollbar(graphics, x, y, h, visible, total, scroll, maximum);
        final int thumb = screen.scrollbarThumbHeight(h, visible, total);
        tracks.add(new Track(x, y, h, thumb, maximum, area));
    }

    /**
     * Maps pointer y to a scroll value with the thumb centered on the pointer. With a 100-pixel
     * track and 20-pixel thumb, travel is 80; a pointer 50 pixels down gives (50 - 10) / 80 = 0.5,
     * half the maximum.
     */
    void drag(final double mouseY) {
        if (dragging == null) {
            return;
        }
        // Math.max(1, travel) avoids dividing by zero when the thumb fills the track.
        final double travel = Math.max(0, dragging.h() - dragging.thumb());
        final double ratio = Math.max(0, Math.min(1, (mouseY - dragging.y() - dragging.thumb() / 2D) / Math.max(1, travel)));
        final int value = (int) Math.round(ratio * dragging.maximum());
        switch (dragging.area()) {
            case 0 -> categoryScroll = value;
            case 1 -> shelfScroll = value;
            case 2 -> detailScroll = value;
        }
    }

    void release() { dragging = null; }

    /**
     * Turns screen coordinates into UI coordinates around the screen center, ignores events
     * outside the last render bounds, and scrolls the region under the pointer: one category row,
     * 16 detail pixels or 22 shelf pixels per notch.
     */
    boolean scroll(final ComputerScreen.Window window, final double mouseX, final double mouseY,
                   final double scrollY) {
        final double ux = (mouseX - screen.width / 2f) / screen.uiScale(),
                uy = (mouseY - screen.height / 2f) / screen.uiScale();
        if (!ComputerScreen.inside(left, top, width, height, ux, uy)) return false;
        // Only the direction counts; signum makes large wheel deltas scroll the same as small
        // ones.
        final int delta = (int) Math.signum(scrollY);
        if (ux < left + 88) categoryScroll = Math.max(0, Math.min(categoryMaximum, categoryScroll - delta));
        else if (selected != null) detailScroll = Math.max(0, Math.min(detailMaximum, detailScroll - delta * 16));
        else shelfScroll = Math.max(0, Math.min(shelfMaximum, shelfScroll - delta * 22));
        return true;
    }

    /**
     * Password input takes priority over search. Control characters are never inserted; lengths
     * are capped at 128 for the password and 64 for the query, and extra characters are consumed
     * but dropped.
     */
    boolean type(final char character) {
        if (passwordFocused && !Character.isISOControl(character)) {
            if (password.length() < 128) password += character;
            return true;
        }
        if (searching && !Character.isISOControl(character)) {
            if (query.length() < 64) query += character;
            // Any edit to the query resets the shelf to the top, as the result set may have
            // shrunk.
            shelfScroll = 0;
            return true;
        }
        return false;
    }

    /**
     * Password focus takes every key so shortcuts cannot fire while typing. Key 42 removes the
     * last code point, key 40 submits for the selected disk, and key 41 clears and blurs the
     * field.
     */
    boolean key(final int key, final int modifiers) {
        if (passwordFocused) {
            // offsetByCodePoints removes a whole surrogate pair, not half of one.
            if (key == 42 && !password.isEmpty()) password = password.substring(0,
                    password.offsetByCodePoints(password.length(), -1));
            else if (key == 40 && selected != null) {
                final ComputerGuideData.Disk disk = ComputerGuideData.disk(selected);
                if (disk != null) submitPassword(disk);
            } else if (key == 41) {
                passwordFocused = false;
                password = "";
            }
            return true;
        }
        // Key 9 with control returns from any page to the shelf with search focused.
        if (key == 9 && screen.hasControl(modifiers)) {
            selected = null;
            searching = true;
            return true;
        }
        if (searching) {
            if (key == 42 && !query.isEmpty()) {
                // With control held, key 42 clears the whole query instead of one code point.
                query = screen.hasControl(modifiers) ? "" : query.substring(0, query.offsetByCodePoints(query.length(), -1));
                shelfScroll = 0;
            } else if (key == 41 || key == 40) searching = false;
            return true;
        }
        // Outside text fields, key 41 leaves the detail page; any other unhandled key returns
        // false.
        if (key == 41 && selected != null) {
            selected = null;
            return true;
        }
        return false;
    }
}
