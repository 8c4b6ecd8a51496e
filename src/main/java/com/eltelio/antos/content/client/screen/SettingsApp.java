/*
 * Builds the AntOS Settings window with an immediate-mode layout that is redrawn every frame. Each
 * render pass asks AppKit to forget last frame's hit regions, then draws a search strip, a sidebar
 * or category list, and a scrolling pane. The pane's controls push a running cursorY downward and
 * register click callbacks as they draw, so clicks act on the layout of the last frame drawn.
 * Network replies for password, hint and profile changes are not delivered to this class; they are
 * found by polling client-state revision counters or result objects at the start of each frame.
 * Preference controls write through AntOSSettings.updatePreferences lambdas.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.antmail.AntmailProfile;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.AntazonClientState;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.AntmailClientState;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.ComputerNotificationClientState;
import com.eltelio.antos.content.client.ComputerTasksClientState;
import com.eltelio.antos.content.client.ComputerTheme;
import com.eltelio.antos.content.client.ComputerWorkspaceClientKey;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.PaletteColors;
import com.eltelio.antos.content.client.palette.TerminalPalette;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.AntmailNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * One Settings window. The render, click, drag, release, scroll, type and key overrides share the
 * layout fields that render records, so input handling always uses positions from the most recent
 * frame.
 */
final class SettingsApp extends ComputerApp {
    /**
     * SIDEBAR is the fixed width in pixels of the wide-layout category column. ROW is the base
     * height that valueRow, toggleRow, choiceRow and buttonRow advance cursorY by.
     */
    private static final int SIDEBAR = 96, ROW = 18;
    /**
     * Sets the order of the sidebar and the narrow list. loadResume also uses it as the whitelist
     * of categories that can be restored. An unknown category still renders, because renderPane's
     * switch sends it to the About page.
     */
    private static final String[] CATEGORIES = {
            "account", "personalize", "accessibility", "apps", "notifications", "storage", "help", "about"
    };
    /**
     * The mail section and the task section share these alert styles. Each one becomes a chip
     * labelled by the key "choice.alert_" plus the style.
     */
    private static final String[] ALERT_STYLES = {"toast", "actionbar", "both", "off"};
    /**
     * Each pair is an app and an action. renderHelp builds the keys "shortcut.<app>.<action>.keys"
     * and ".action" from it. Rows for the same app must stay next to each other, because a group
     * header is printed only when the app differs from the row before.
     */
    private static final String[][] SHORTCUTS = {
            {"text", "save"}, {"text", "save_as"}, {"text", "open"}, {"text", "new"}, {"text", "find"},
            {"text", "rename"}, {"text", "delete"}, {"text", "undo"}, {"text", "redo"}, {"text", "select_all"},
            {"text", "word"}, {"paint", "pencil"}, {"paint", "eraser"}, {"paint", "fill"}, {"paint", "line"},
            {"paint", "rectangle"}, {"paint", "ellipse"}, {"paint", "grid"}, {"paint", "brush"}, {"paint", "undo"},
            {"paint", "redo"}, {"paint", "invert"}, {"paint", "save"}, {"files", "open"}, {"files", "up"},
            {"files", "rename"}, {"files", "delete"}, {"files", "new_folder"}, {"files", "move"},
            {"files", "copy_path"}, {"files", "refresh"}, {"terminal", "complete"}, {"terminal", "history"},
            {"terminal", "clear_line"}, {"terminal", "clear_screen"}, {"terminal", "cancel"},
            {"terminal", "paste"}, {"terminal", "scroll"}
    };

    /**
     * Holds the state that outlives a frame: category, scroll and list mode. saveResume persists
     * the category from here.
     */
    final State state = new State();
    /**
     * Collects the hit regions, hover checks and clip area for a frame. begin must run before any
     * control registers a hit.
     */
    final AppKit kit = new AppKit(this);

    /**
     * Every Field holds at most its limit in characters. set truncates longer text, and type
     * ignores keys once the field is full.
     */
    private final Field displayName = new Field(32, false);
    private final Field iconItem = new Field(64, false);
    /**
     * The filter box for the Help page's shortcut list. It is separate from settingsSearch, which
     * filters the whole app.
     */
    private final Field shortcutSearch = new Field(32, false);
    private final Field settingsSearch = new Field(64, false);
    /**
     * revealTarget holds the translated title of a row to scroll to after a search result is
     * clicked. revealY is that row's offset from the top of the content, or -1 while it has not
     * been found in the current frame.
     */
    private String revealTarget = "";
    private int revealY = -1;
    /**
     * The three password fields are masked, so shown() draws asterisks while value keeps the real
     * text.
     */
    private final Field currentPassword = new Field(128, true);
    private final Field newPassword = new Field(128, true);
    private final Field confirmPassword = new Field(128, true);
    private final Field hintField = new Field(64, false);
    /**
     * One hex field per custom palette slot, indexed in the same order as PaletteColors.KEYS.
     */
    private final Field[] customFields = newCustomFields();
    /**
     * The Field that receives typed characters and editing keys. When it is null, type returns
     * false and most keys pass through.
     */
    private Field focused;
    /**
     * draggingScale and pendingScale hold a slider drag that has not been committed yet.
     * scaleTrackVisible is cleared at the start of each render and set again only by
     * renderScaleSlider, so a click can grab the track only when the track was drawn.
     */
    private boolean draggingScale;
    private boolean scaleTrackVisible;
    private int pendingScale, scaleTrackX, scaleTrackY, scaleTrackWidth;
    /**
     * Recorded by renderPane and the row helpers during drawing. click uses contentTop and
     * contentBottom to ignore slider hits that fall outside the visible clip.
     */
    private int contentTop, contentBottom, paneX, paneW, cursorY;
    /**
     * requested makes the initial data requests happen once. profileLoaded becomes true after the
     * profile fields are filled from the mailbox. profilePending blocks a second save until
     * syncProfile sees a reply.
     */
    private boolean requested, profileLoaded, profilePending;
    /**
     * The AntmailClientState.get() object captured when a save starts. syncProfile compares
     * against it by identity, so only a newer result object counts as the reply.
     */
    private Object profileBaseline;
    private String profileStatus = "";
    private int profileStatusColor = Ui.TEXT_MUTED;
    /**
     * passwordDialog shows the modal. hintMode changes it from a password change to a hint edit.
     * The two revision fields hold the server counters captured at submit time.
     */
    private boolean passwordDialog, hintMode;
    private long hintRevision;
    private boolean passwordPending;
    private long passwordRevision;
    private String passwordError = "";
    /**
     * notice is shown in the pane heading until noticeUntil. confirmAction names a destructive
     * action that has been armed until confirmUntil, and an empty string means nothing is armed.
     */
    private String notice = "";
    private long noticeUntil;
    private String confirmAction = "";
    private long confirmUntil;

    @Override
    void render(ThemedGraphics g, int bodyX, int bodyTop, int bodyWidth, int bodyHeight) {
        // Runs once per instance on the first frame. It asks for the file listing, and also for
        // the mail state and wallet when those apps are enabled and the data is not already
        // cached.
        if (!requested) {
            requested = true;
            ComputerNetworking.listFiles();
            if (AntOSSettings.appEnabled("ANTMAIL") && AntmailClientState.get() == null)
                AntmailNetworking.requestState();
            if (AntOSSettings.appEnabled("ANTAZON"))
                ComputerNetworking.requestAntazonWallet();
        }
        // Polls the pending replies before drawing, so a finished request updates its fields and
        // messages in this same frame.
        syncProfile();
        syncPassword();
        syncHint();
        // A forced password change reopens the dialog in password mode on every frame while it is
        // closed or showing the hint form, so the user cannot reach the rest of Settings.
        if (AnternetAccountClientState.mustChangePassword() && (!passwordDialog || hintMode)) {
            state.category = "account";
            state.showList = false;
            openPasswordDialog();
        }
        // Disarms a two-step confirmation once its three-second window has passed. The button then
        // shows its normal label again.
        if (!confirmAction.isEmpty() && System.currentTimeMillis() > confirmUntil)
            confirmAction = "";
        // Starts a new frame of hit regions. Every kit.hit and kit.button below registers against
        // this fresh set.
        kit.begin();
        // Cleared here and set again only when the accessibility page draws the slider. This stops
        // click from grabbing a track left over from another page.
        scaleTrackVisible = false;
        // While the dialog is open, the controls underneath must not show hover highlights.
        // renderPasswordDialog turns hover back on for its own controls.
        kit.suppressHover(passwordDialog);
        if (!passwordDialog) {
            // The page is filtered live as you type.
            kit.field(g, bodyX, bodyTop, bodyWidth - 22, 17, settingsSearch.shown(),
                    settingsSearch.cursor, focused == settingsSearch, tr("search.placeholder"));
            // The search box is focused through a hit region. The clear button beside it is
            // enabled only when there is text to clear.
            kit.hit(bodyX, bodyTop, bodyWidth - 22, 17, () -> focus(settingsSearch));
            kit.button(g, bodyX + bodyWidth - 19, bodyTop, 19, 17, "×", false,
                    !settingsSearch.value.isEmpty(), () -> {
            settingsSearch.set("");
            state.scroll = 0;
            focused = settingsSearch;
        });
        }
        // The 22-pixel search strip is reserved even when the dialog hides it, so the dialog and
        // pane sit at the same offset in both states.
        bodyTop += 22;
        bodyHeight -= 22;
        // Below 300 pixels there is no sidebar. The window shows either the category list or a
        // single pane with a back button, and a non-blank search always forces the pane.
        boolean narrow = bodyWidth < 300;
        if (narrow && state.showList && settingsSearch.value.isBlank())
            renderCategoryList(g, bodyX, bodyTop, bodyWidth, bodyHeight);
        else {
            // In the wide layout the pane starts 8 pixels past the sidebar. For example, a
            // 400-wide body gives a pane 296 pixels wide.
            int paneLeft = bodyX, paneWidth = bodyWidth;
            if (!narrow) {
                renderSidebar(g, bodyX, bodyTop, bodyHeight);
                paneLeft = bodyX + SIDEBAR + 8;
                paneWidth = bodyWidth - SIDEBAR - 8;
            }
            renderPane(g, paneLeft, bodyTop, paneWidth, bodyHeight, narrow);
        }
        // The dialog is drawn after the pane so that it paints over it. Its overlay calls
        // kit.block across the whole body.
        if (passwordDialog)
            renderPasswordDialog(g, bodyX, bodyTop, bodyWidth, bodyHeight);
        // Tooltips are drawn last so they appear above the pane and the dialog, clamped to the
        // body rectangle.
        kit.drawTooltip(g, bodyX, bodyTop, bodyX + bodyWidth, bodyTop + bodyHeight);
    }

    /**
     * Draws the wide-layout category column. Each row is highlighted when selected or hovered, and
     * clicking a row calls select.
     */
    private void renderSidebar(ThemedGraphics g, int x, int y, int h) {
        g.fill(x, y, x + SIDEBAR, y + h, Ui.PANEL);
        g.fill(x + SIDEBAR, y, x + SIDEBAR + 1, y + h, Ui.SURFACE);
        g.drawString(font, Component.literal(tr("title")), x + 6, y + 5, Ui.TEXT_STRONG, false);
        g.fill(x + 4, y + 16, x + SIDEBAR - 4, y + 17, Ui.SURFACE);
        int top = y + 21;
        // Divides the space below the title evenly among the categories and clamps each row to
        // 16–21 pixels. For example, h=200 gives 179/8=22, which clamps to 21; h=150 gives
        // 129/8=16.
        int rowHeight = Math.min(21, Math.max(16, (h - 21) / CATEGORIES.length));
        for (String category : CATEGORIES) {
            boolean selected = state.category.equals(category), hover = kit.hovered(x + 2, top, SIDEBAR - 4, rowHeight - 2);
            if (selected || hover)
                g.fill(x + 2, top, x + SIDEBAR - 2, top + rowHeight - 2, selected ? Ui.SELECTED_FILL : Ui.HOVER);
            if (selected)
                g.fill(x + 2, top, x + 4, top + rowHeight - 2, Ui.ACCENT);
            // Labels are trimmed to SIDEBAR-14 pixels, so long translations do not run into the
            // divider.
            g.drawString(font, Component.literal(screen.trimToWidth(tr("category." + category), SIDEBAR - 14)),
                    x + 8, top + (rowHeight - 10) / 2, selected ? Ui.TEXT : Ui.ACCENT, false);
            kit.hit(x + 2, top, SIDEBAR - 4, rowHeight - 2, () -> select(category));
            top += rowHeight;
        }
    }

    /**
     * Full-width category list for the narrow layout. It uses the same even split as the sidebar,
     * clamped to 18–22 pixels per row.
     */
    private void renderCategoryList(ThemedGraphics g, int x, int y, int w, int h) {
        g.drawString(font, Component.literal(tr("title")), x, y + 3, Ui.TEXT_STRONG, false);
        g.fill(x, y + 14, x + w, y + 15, Ui.SURFACE);
        int top = y + 19;
        int rowHeight = Math.min(22, Math.max(18, (h - 19) / CATEGORIES.length));
        for (String category : CATEGORIES) {
            boolean hover = kit.hovered(x, top, w, rowHeight - 2);
            g.fill(x, top, x + w, top + rowHeight - 2, hover ? Ui.HOVER : Ui.PANEL);
            g.drawString(font, Component.literal(tr("category." + category)),
                    x + 6, top + (rowHeight - 10) / 2, hover ? Ui.ACCENT : Ui.TEXT, false);
            g.drawString(font, Component.literal(">"), x + w - 10, top + (rowHeight - 10) / 2,
                    Ui.TEXT_MUTED, false);
            kit.hit(x, top, w, rowHeight - 2, () -> select(category));
            top += rowHeight;
        }
    }

    /**
     * Entry point used from outside the app to jump to notifications. The search is cleared first
     * so the pane shows the category rather than search results.
     */
    void openNotifications() {
        settingsSearch.set("");
        select("notifications");
    }

    /**
     * Resets everything tied to the old page: search text, reveal target, slider drag, scroll,
     * list mode and focus. A caller that wants to reveal a row must set revealTarget after this
     * call.
     */
    private void select(String category) {
        settingsSearch.set("");
        revealTarget = "";
        draggingScale = false;
        scaleTrackVisible = false;
        state.category = category;
        state.scroll = 0;
        state.showList = false;
        focused = null;
    }

    /**
     * Draws the heading, clips the content area and dispatches to the current page or to search
     * results. It then works out the scroll range from how far cursorY moved.
     */
    private void renderPane(ThemedGraphics g, int x, int y, int w, int h, boolean narrow) {
        paneX = x;
        paneW = w;
        int heading = x;
        // The narrow layout gets a back button that returns to the category list. It pushes the
        // heading to the right by the button width plus 6.
        if (narrow) {
            int backWidth = kit.labelWidth("<");
            kit.button(g, x, y, backWidth, 15, "<", false, true, tr("tip.back"), () -> {
            state.showList = true;
            settingsSearch.set("");
            state.scroll = 0;
            focused = null;
        });
            heading += backWidth + 6;
        }
        g.drawString(font, Component.literal(settingsSearch.value.isBlank()
                ? tr("category." + state.category) : tr("search.title")), heading, y + 4, Ui.TEXT_STRONG, false);
        // A notice is right-aligned in the heading row and trimmed to half the pane width, with a
        // floor of 10 pixels.
        if (System.currentTimeMillis() < noticeUntil) {
            String note = screen.trimToWidth(notice, Math.max(10, w / 2));
            g.drawString(font, Component.literal(note), x + w - font.width(note), y + 4, Ui.TEXT, false);
        }
        g.fill(x, y + 15, x + w, y + 16, Ui.SURFACE);
        contentTop = y + 19;
        contentBottom = y + h;
        int visible = contentBottom - contentTop;
        screen.enableComputerScissor(g, x, contentTop, x + w, contentBottom);
        kit.clip(x, contentTop, w, visible);
        // Content is drawn at offsets shifted by the scroll amount. For example, with contentTop
        // 100 and scroll 30, the first row starts at y=72, above the clip.
        cursorY = contentTop + 2 - state.scroll;
        // The finally block always removes the kit clip and the scissor, even if a page throws
        // while drawing.
        try {
            // Reset each frame so that reveal records only the first matching row drawn in this
            // pass.
            revealY = -1;
            if (!settingsSearch.value.isBlank())
                renderSearchResults(g);
            else switch (state.category) {
                case "account" -> renderAccount(g);
                case "personalize" -> renderPersonalize(g);
                case "accessibility" -> renderAccessibility(g);
                case "apps" -> renderApps(g);
                case "notifications" -> renderNotifications(g);
                case "storage" -> renderStorage(g);
                case "help" -> renderHelp(g);
                default -> renderAbout(g);
            }
        } finally {
            kit.unclip();
            g.disableScissor();
        }
        // Total content height is the distance cursorY travelled, with the scroll shift added
        // back. For example, contentTop 100, scroll 30 and a final cursorY of 372 give a total of
        // 302. With 180 visible, maximumScroll is 122.
        int total = cursorY + state.scroll - contentTop;
        state.maximumScroll = Math.max(0, total - visible);
        // A row found by reveal during this frame sets the scroll to its offset, clamped to the
        // range. The target is then dropped so the scroll happens once.
        if (revealY >= 0) {
            state.scroll = Math.max(0, Math.min(state.maximumScroll, revealY));
            revealTarget = "";
        }
        // Clamped again because content can shrink between frames, such as when a search narrows,
        // which would leave the old scroll past the end.
        state.scroll = Math.max(0, Math.min(state.maximumScroll, state.scroll));
        kit.scrollbar(g, x + w - 3, contentTop, visible, visible, total,
                state.scroll, state.maximumScroll, value -> state.scroll = value);
    }

    /** Searchable settings as category and title key pairs; matched on their translated text. */
    private static final String[][] SEARCH_SETTINGS = {
            {"account", "account.signed_in"}, {"account", "account.username"},
            {"account", "account.profile"}, {"account", "account.display_name"},
            {"account", "account.icon_item"}, {"account", "account.security"},
            {"account", "account.password"}, {"account", "account.hint"},
            {"account", "face_id.label"}, {"account", "account.session"},
            {"account", "account.log_out_hint"}, {"personalize", "accessibility.look"},
            {"personalize", "accessibility.icons"}, {"personalize", "accessibility.wallpaper"},
            {"personalize", "personalize.theme"}, {"personalize", "personalize.wallpaper"},
            {"personalize", "personalize.reset_hint"}, {"accessibility", "accessibility.display"},
            {"accessibility", "accessibility.brightness"}, {"accessibility", "accessibility.fullscreen"},
            {"accessibility", "accessibility.layout_hint"}, {"accessibility", "accessibility.comfort"},
			{"accessibility", "accessibility.reduce_effects"}, {"accessibility", "accessibility.resume"},
			{"accessibility", "accessibility.gameplay"}, {"accessibility", "accessibility.pause"},
			{"accessibility", "accessibility.preview"},
			{"accessibility", "accessibility.reset_hint"}, {"apps", "apps.text"},
            {"apps", "apps.line_numbers"}, {"apps", "apps.paint"}, {"apps", "apps.paint_grid"},
            {"apps", "apps.paint_brush"}, {"apps", "apps.terminal"}, {"apps", "apps.terminal_history"},
            {"apps", "apps.terminal_clear_hint"}, {"apps", "apps.archive"},
            {"apps", "apps.archive_text"}, {"apps", "apps.archive_clear_recent_hint"},
            {"apps", "apps.tasks"}, {"apps", "apps.tasks_zoom"},
            {"apps", "apps.tasks_sidebar_behavior"}, {"apps", "apps.tasks_sidebar_width"},
            {"apps", "apps.tasks_sidebar_text"}, {"apps", "apps.tasks_sidebar_spacing"},
            {"apps", "apps.tasks_sidebar_counts"}, {"apps", "apps.tasks_sidebar_reset_hint"},
            {"apps", "apps.tasks_tracker"},
            {"apps", "apps.tasks_tracker_show"}, {"apps", "apps.tasks_tracker_position"},
            {"apps", "apps.tasks_tracker_style"}, {"apps", "apps.tasks_tracker_opacity"},
            {"apps", "apps.tasks_auto_unpin"},
            {"apps", "apps.files"}, {"apps", "apps.files_places"}, {"apps", "apps.files_sort"},
            {"notifications", "notifications.panel_hint"},
            {"notifications", "notifications.quiet"}, {"notifications", "notifications.interface"},
            {"notifications", "notifications.interface_sounds"},
            {"notifications", "notifications.interface_volume"},
            {"notifications", "notifications.interface_preview_hint"},
            {"notifications", "notifications.mail"},
            {"notifications", "notifications.style"}, {"notifications", "notifications.sound"},
            {"notifications", "notifications.test_hint"}, {"notifications", "notifications.tasks"},
            {"storage", "storage.usage"}, {"storage", "storage.used"},
            {"storage", "storage.items"}, {"storage", "storage.breakdown"},
            {"storage", "storage.manage_hint"}, {"help", "help.tours"},
            {"help", "help.antos_tour"}, {"help", "help.antazon_tour"},
            {"help", "help.shortcuts"}, {"help", "help.search"}, {"about", "about.system"},
            {"about", "about.version"}, {"about", "about.account"}, {"about", "about.theme"},
            {"about", "about.stats"}, {"about", "about.files"}, {"about", "about.disks"},
            {"about", "about.tasks"}, {"about", "about.antcoins"}, {"accessibility", "accessibility.ui_size"}
    };

    /**
     * Matches the translated label of the row being drawn against revealTarget. It stores that
     * row's content offset, measured without the scroll, so that scrolling by it puts the row at
     * the top of the pane. Only the first match in a frame is kept.
     */
    private void reveal(String name) {
        if (!revealTarget.isEmpty() && revealTarget.equals(name) && revealY < 0)
            revealY = cursorY + state.scroll - contentTop;
    }

    /** Category and title together must contain every word of the query. */
    private void renderSearchResults(ThemedGraphics g) {
        // renderPane only calls this when the query is non-blank, so after trimming and splitting
        // on whitespace no word is empty. For example, "log out" becomes ["log","out"].
        String query = settingsSearch.value.toLowerCase(java.util.Locale.ROOT).trim();
        String[] words = query.split("\\s+");
        int shown = 0;
        for (String[] row : SEARCH_SETTINGS) {
            // Hidden controls (e.g. brightness outside Terminal look) must not
            // become a search result that opens a Settings screen without them.
            if (row[1].equals("accessibility.brightness")
                    && !AntOSSettings.preferences().displayLook.equals("terminal"))
                continue;
            String category = tr("category." + row[0]);
            String title = tr(row[1]);
            // Words are matched as substrings of the category and title joined by a space and
            // lower-cased in the root locale. Word order does not matter.
            String haystack = (category + " " + title).toLowerCase(java.util.Locale.ROOT);
            boolean match = true;
            for (String word : words)
                if (!haystack.contains(word)) {
                    match = false;
                    break;
                }
            if (!match)
                continue;
            // Each result is a 31-pixel card with the title and the category underneath. Cards are
            // 35 pixels apart.
            int resultY = cursorY;
            int resultWidth = innerWidth();
            boolean hover = kit.hovered(paneX, resultY, resultWidth, 31);
            g.fill(paneX, resultY, paneX + resultWidth, resultY + 31, hover ? Ui.HOVER : Ui.PANEL);
            g.drawString(font, Component.literal(screen.trimToWidth(title, resultWidth - 12)),
                    paneX + 5, resultY + 4, Ui.TEXT, false);
            g.drawString(font, Component.literal(category), paneX + 5, resultY + 17, Ui.TEXT_MUTED, false);
            // Clicking first calls select, which clears revealTarget, and then sets the target. On
            // the next frame the chosen page draws and reveal scrolls to the row.
            kit.hit(paneX, resultY, resultWidth, 31, () -> {
                select(row[0]);
                revealTarget = title;
            });
            cursorY += 35;
            shown++;
        }
        if (shown == 0)
            label(g, tr("search.empty"), Ui.TEXT_MUTED);
    }

    /**
     * Keeps 8 pixels clear on the right for the scrollbar drawn at x+w-3.
     */
    private int innerWidth() {
        return paneW - 8;
    }

    private void heading(ThemedGraphics g, String key) {
        // reveal runs before the 4-pixel top gap is added, so a revealed heading lands with its
        // gap intact.
        reveal(tr(key));
        cursorY += 4;
        g.drawString(font, Component.literal(tr(key)), paneX, cursorY, Ui.TEXT_MUTED, false);
        g.fill(paneX, cursorY + 10, paneX + innerWidth(), cursorY + 11, Ui.SURFACE);
        cursorY += 15;
    }

    private void label(ThemedGraphics g, String text, int color) {
        // Wraps text to the pane's inner width and moves down 11 pixels per wrapped line.
        for (FormattedCharSequence line : font.split(Component.literal(text), innerWidth())) {
            g.drawString(font, line, paneX, cursorY, color, false);
            cursorY += 11;
        }
    }

    private void valueRow(ThemedGraphics g, String label, String value) {
        reveal(label);
        // The value gets its natural width, capped at half the row, and the label is trimmed to
        // what is left minus 8. For example, innerWidth 200 and a 130-pixel value give the value
        // 100 pixels and the label 92.
        int valueWidth = Math.min(font.width(value), innerWidth() / 2);
        String safeValue = screen.trimToWidth(value, valueWidth);
        g.drawString(font, Component.literal(screen.trimToWidth(label, innerWidth() - valueWidth - 8)),
                paneX, cursorY + 4, Ui.TEXT, false);
        g.drawString(font, Component.literal(safeValue), paneX + innerWidth() - font.width(safeValue),
                cursorY + 4, Ui.TEXT_STRONG, false);
        cursorY += ROW;
    }

    /**
     * Draws a label with a switch on the right. The whole row is clickable.
     */
    private void toggleRow(ThemedGraphics g, String label, boolean value,
                           Consumer<Boolean> change) {
        reveal(label);
        int w = innerWidth();
        boolean hover = kit.hovered(paneX, cursorY, w, ROW - 2);
        if (hover)
            g.fill(paneX, cursorY, paneX + w, cursorY + ROW - 2, Ui.HOVER);
        g.drawString(font, Component.literal(screen.trimToWidth(label, w - 40)),
                paneX + 3, cursorY + 4, Ui.TEXT, false);
        int switchX = paneX + w - 28, switchY = cursorY + 2;
        g.fill(switchX, switchY, switchX + 24, switchY + 12,
                value ? Ui.TOGGLE_ON : Ui.SURFACE);
        kit.outline(g, switchX, switchY, 24, 12, value ? Ui.ACCENT : Ui.LINE);
        // The knob sits at the right end of the 24-pixel track when the value is on and at the
        // left end when it is off.
        int knobX = value ? switchX + 14 : switchX + 2;
        g.fill(knobX, switchY + 2, knobX + 8, switchY + 10,
                value ? Ui.TEXT : Ui.TEXT_MUTED);
        // The callback receives the negation of the value captured when the row was drawn. The
        // change runs inside AntOSUiSounds.action.
        kit.hit(paneX, cursorY, w, ROW - 2, () -> AntOSUiSounds.action(() -> change.accept(!value)));
        cursorY += ROW;
    }

    /**
     * Draws a label followed by one chip per value. The chip whose value equals selected is drawn
     * as active, and clicking a chip passes its raw value string to change.
     */
    private void choiceRow(ThemedGraphics g, String label, String[] values, String keyPrefix,
                           String selected, Consumer<String> change) {
        reveal(label);
        int w = innerWidth();
        int[] buttonWidths = new int[values.length];
        int chipWidth = 0;
        for (int index = 0; index < values.length; index++) {
            // Each chip is its translated text plus 10 pixels, with a minimum of 30. Chips are
            // spaced 3 pixels apart, and the gap is counted in chipWidth.
            buttonWidths[index] = Math.max(30, font.width(tr(keyPrefix + values[index])) + 10);
            chipWidth += buttonWidths[index] + 3;
        }
        int labelWidth = font.width(label);
        // Chips move to their own line when they and the label do not fit on one. For example,
        // w=200, a label 80 wide and three 40-pixel chips give 80+10+129=219>200, so the row
        // stacks and takes 34 pixels instead of 20.
        boolean stacked = labelWidth + 10 + chipWidth > w;
        g.drawString(font, Component.literal(screen.trimToWidth(label, w)),
                paneX + 3, cursorY + 5, Ui.TEXT, false);
        int x = stacked ? paneX + 3 : paneX + w - chipWidth + 3;
        int y = stacked ? cursorY + 14 : cursorY;
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            screen.drawFilterButton(g, x, y, buttonWidths[index], value.equals(selected),
                    tr(keyPrefix + value));
            kit.hit(x, y, buttonWidths[index], 17, () -> AntOSUiSounds.action(() -> change.accept(value)));
            x += buttonWidths[index] + 3;
        }
        cursorY += stacked ? ROW + 16 : ROW + 2;
    }

    /**
     * Draws a label on the left and a button on the right, at least 56 pixels wide. An empty label
     * is used for extra buttons under one description. danger only colours the label red.
     */
    private void buttonRow(ThemedGraphics g, String label, String buttonText, boolean danger,
                           Runnable click) {
        reveal(label);
        int rowWidth = innerWidth();
        int width = Math.max(56, kit.labelWidth(buttonText));
        g.drawString(font, Component.literal(screen.trimToWidth(label, rowWidth - width - 8)),
                paneX + 3, cursorY + 5, danger ? Ui.ERROR : Ui.TEXT, false);
        kit.button(g, paneX + rowWidth - width, cursorY, width, ROW - 2,
                buttonText, false, true, click);
        cursorY += ROW + 2;
    }

    /**
     * Draws a small caption and a full-width input. The whole block takes 32 pixels, 10 for the
     * caption and 22 for the input and its spacing.
     */
    private void field(ThemedGraphics g, String label, Field field, String hint) {
        reveal(label);
        g.drawString(font, Component.literal(label), paneX + 3, cursorY, Ui.TEXT_MUTED, false);
        cursorY += 10;
        kit.field(g, paneX, cursorY, innerWidth(), 18, field.shown(), field.cursor, focused == field, hint);
        kit.hit(paneX, cursorY, innerWidth(), 18, () -> focus(field));
        cursorY += 22;
    }

    /**
     * Focusing always puts the cursor at the end of the existing text.
     */
    private void focus(Field field) {
        focused = field;
        field.cursor = field.value.length();
    }

    /**
     * Draws the account page. The profile editor appears only when the mail app is enabled and
     * syncProfile has filled the fields. Until then a status line is shown in its place.
     */
    private void renderAccount(ThemedGraphics g) {
        AnternetAccountResultPayload account = AnternetAccountClientState.latest();
        String username = account != null && account.username() != null ? account.username() : "-";
        heading(g, "account.signed_in");
        valueRow(g, tr("account.username"), username);
        heading(g, "account.profile");
        if (!AntOSSettings.appEnabled("ANTMAIL"))
            label(g, tr("account.profile_unavailable"), Ui.TEXT_MUTED);
        else if (!profileLoaded)
            label(g, tr("account.profile_loading"), Ui.TEXT_MUTED);
        else {
            field(g, tr("account.display_name"), displayName, tr("account.display_name_placeholder"));
            field(g, tr("account.icon_item"), iconItem, tr("account.icon_item_placeholder"));
            // The save button is right-aligned and the open-mail button sits to its left. Any
            // profile status message is trimmed to fit the space left of both. Save is disabled
            // while a save is pending.
            int saveWidth = Math.max(70, kit.labelWidth(tr("account.save_profile")));
            kit.button(g, paneX + innerWidth() - saveWidth, cursorY, saveWidth, ROW - 2,
                    tr("account.save_profile"), false, !profilePending, this::saveProfile);
            int mailWidth = Math.max(70, kit.labelWidth(tr("account.open_mail")));
            kit.button(g, paneX + innerWidth() - saveWidth - mailWidth - 4, cursorY, mailWidth, ROW - 2,
                    tr("account.open_mail"), false, true, () -> screen.open("ANTMAIL"));
            if (!profileStatus.isEmpty())
                g.drawString(font,
                        Component.literal(screen.trimToWidth(profileStatus,
                                innerWidth() - saveWidth - mailWidth - 10)),
                        paneX + 3, cursorY + 4, profileStatusColor, false);
            cursorY += ROW + 2;
        }
        heading(g, "account.security");
        buttonRow(g, tr("account.password"), tr("account.change_password"), false,
                this::openPasswordDialog);
        buttonRow(g, tr("account.hint"), tr("account.set_hint"), false, this::openHintDialog);
        label(g, tr("account.hint_detail"), Ui.TEXT_MUTED);
        // Face ID has three states: not linked, linked to this account, or linked to a different
        // one. The third gets a plain value row with no button.
        boolean faceLinked = AnternetAccountClientState.faceIdLinked();
        boolean faceBelongsToYou = screen.faceIdLinkedToCurrentAccount();
        String faceStatus = faceLinked ? faceBelongsToYou ? tr("face_id.on") : tr("face_id.in_use")
                : tr("face_id.off");
        String faceAction = faceLinked && faceBelongsToYou ? tr("face_id.unlink") : tr("face_id.link");
        // Only the account the face is linked to may manage it.
        if (faceLinked && !faceBelongsToYou)
            valueRow(g, tr("face_id.label"), faceStatus);
        else
            buttonRow(g, tr("face_id.label") + "  " + faceStatus, faceAction, false, this::toggleFaceId);
        // faceIdMessage belongs to the screen, so progress or errors from toggleFaceId and the
        // screen's own Face ID handling show here.
        if (!screen.faceIdMessage.isBlank())
            label(g, screen.faceIdMessage, Ui.TEXT_MUTED);
        heading(g, "account.session");
        // Log out is the only danger row on this page. It runs at once, with no confirmation step.
        buttonRow(g, tr("account.log_out_hint"), tr("account.log_out"), true, this::logout);
    }

    /**
     * Shows the look, icon colour and wallpaper colour choices, the custom palette editor for the
     * custom look, theme tiles and wallpaper thumbnails.
     */
    private void renderPersonalize(ThemedGraphics g) {
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
		choiceRow(g, tr("accessibility.look"), new String[]{"terminal", "graphite", "custom"},
				"accessibility.look_", preferences.displayLook,
				value -> AntOSSettings.updatePreferences(p -> p.displayLook = value));
		label(g, tr("accessibility.look_hint_" + preferences.displayLook), Ui.TEXT_MUTED);
		// The icon colour choice is hidden while the custom look is active.
		if (!preferences.displayLook.equals("custom"))
			choiceRow(g, tr("accessibility.icons"), new String[]{"accent", "neutral"},
					"accessibility.icons_", preferences.iconColor,
					value -> AntOSSettings.updatePreferences(p -> p.iconColor = value));
		choiceRow(g, tr("accessibility.wallpaper"), new String[]{"match", "original"},
				"accessibility.wallpaper_", preferences.wallpaperColors,
				value -> AntOSSettings.updatePreferences(p -> p.wallpaperColors = value));
		if (preferences.displayLook.equals("custom"))
			renderCustomColors(g, preferences);
        // One tile per theme, labelled from its id.
        heading(g, "personalize.theme");
        int width = innerWidth();
        // Uses one tile column per 64 pixels, clamped to 2–3. For example, width 150 gives 2
        // columns, each (150-4)/2=73 pixels wide.
        int tileColumns = Math.max(2, Math.min(3, width / 64));
        int tileWidth = (width - (tileColumns - 1) * 4) / tileColumns;
        ComputerTheme current = ComputerTheme.active();
        ComputerTheme[] themes = ComputerTheme.values();
        for (int index = 0; index < themes.length; index++) {
            ComputerTheme theme = themes[index];
            int tileColumn = index % tileColumns;
            int tileRow = index / tileColumns;
            int tileX = paneX + tileColumn * (tileWidth + 4);
            int tileY = cursorY + tileRow * 34;
            boolean selected = theme == current;
            boolean hover = kit.hovered(tileX, tileY, tileWidth, 30);
            g.fill(tileX, tileY, tileX + tileWidth, tileY + 30, hover || selected ? Ui.HOVER : Ui.PANEL);
            kit.outline(g, tileX, tileY, tileWidth, 30, selected ? Ui.FOCUS : hover ? Ui.ACCENT : Ui.BORDER);
            // Theme swatch 0 fills the square. Swatches 1–3 give the stripes, and swatch 1 also
            // outlines the square.
            g.fill(tileX + 5, tileY + 5, tileX + 25, tileY + 25, TerminalPalette.themeSwatch(theme, 0));
            if (theme == ComputerTheme.RAINBOW)
                // The rainbow tile shows one narrow band per rainbow swatch
                // instead of the three accent stripes.
                for (int swatch = 0; swatch < TerminalPalette.rainbowSwatchCount(); swatch++)
                    g.fill(tileX + 7 + swatch * 3, tileY + 9, tileX + 9 + swatch * 3,
                            tileY + 21, TerminalPalette.rainbowSwatch(swatch));
            else {
                g.fill(tileX + 7, tileY + 9, tileX + 23, tileY + 11, TerminalPalette.themeSwatch(theme, 1));
                g.fill(tileX + 7, tileY + 14, tileX + 19, tileY + 16, TerminalPalette.themeSwatch(theme, 2));
                g.fill(tileX + 7, tileY + 19, tileX + 21, tileY + 21, TerminalPalette.themeSwatch(theme, 3));
            }
            kit.outline(g, tileX + 5, tileY + 5, 20, 20, TerminalPalette.themeSwatch(theme, 1));
            // The tile label comes from the theme id, trimmed to leave room for the 30-pixel
            // swatch area.
            g.drawString(font, Component.literal(screen.trimToWidth(tr("theme." + theme.id()), tileWidth - 32)),
                    tileX + 30, tileY + 11, selected ? Ui.TEXT : Ui.ACCENT, false);
            kit.hit(tileX, tileY, tileWidth, 30, () -> ComputerTheme.select(theme));
        }
        // Advances by the number of tile rows, rounded up. For example, 7 themes in 3 columns make
        // 3 rows, which is 102 pixels.
        cursorY += ((themes.length + tileColumns - 1) / tileColumns) * 34;
		if (!Ui.terminal())
			label(g, tr(AntOSSettings.preferences().displayLook.equals("custom")
					? "personalize.theme_hint_custom" : "personalize.theme_hint_graphite"), Ui.TEXT_MUTED);
        heading(g, "personalize.wallpaper");
        List<ComputerGuideData.Wallpaper> wallpapers =
                screen.session.wallpaperPicker.unlockedWallpapers();
        int miniWidth = 64, miniHeight = 36;
        // Fits as many 64-pixel thumbnails with 6-pixel gaps as the width allows, and never fewer
        // than one. For example, width 200 gives 206/70=2 columns.
        int miniColumns = Math.max(1, (width + 6) / (miniWidth + 6));
        for (int index = 0; index < wallpapers.size(); index++) {
            ComputerGuideData.Wallpaper wallpaper = wallpapers.get(index);
            int miniX = paneX + index % miniColumns * (miniWidth + 6);
            int miniY = cursorY + index / miniColumns * (miniHeight + 6);
            // The selected wallpaper is found by comparing the id's string form with the session's
            // wallpaperId.
            boolean selected = wallpaper.id().toString().equals(screen.session.wallpaperId);
            boolean hover = kit.hovered(miniX - 2, miniY - 2, miniWidth + 4, miniHeight + 4);
            screen.session.wallpaperPicker.drawWallpaperPreview(g, miniX, miniY, miniWidth, miniHeight,
                    wallpaper.id().toString());
            if (selected || hover)
                kit.outline(g, miniX - 2, miniY - 2, miniWidth + 4, miniHeight + 4,
                        selected ? Ui.FOCUS : Ui.ACCENT);
            if (hover)
                kit.tooltip(Component.translatable(wallpaper.titleKey()).getString());
            // The click area matches the outline, 2 pixels larger on every side. Choosing a
            // wallpaper sends a request instead of changing a local preference.
            kit.hit(miniX - 2, miniY - 2, miniWidth + 4, miniHeight + 4,
                    () -> ComputerNetworking.selectWallpaper(wallpaper.id()));
        }
        cursorY += ((wallpapers.size() + miniColumns - 1) / miniColumns) * (miniHeight + 6) + 2;
        label(g, tr("personalize.wallpaper_hint"), Ui.TEXT_MUTED);
		// Resets only the look, icon colour and wallpaper colour preferences. The selected theme
		// and wallpaper are left as they are.
		buttonRow(g, tr("personalize.reset_hint"), tr("personalize.reset"), false,
				() -> AntOSSettings.updatePreferences(p -> {
					p.displayLook = "terminal";
					p.iconColor = "accent";
					p.wallpaperColors = "match";
				}));
    }

    /**
     * Shows display, comfort and gameplay toggles, the UI scale slider and a live sample of the
     * current palette.
     */
    private void renderAccessibility(ThemedGraphics g) {
        heading(g, "accessibility.display");
        label(g, tr("accessibility.hint"), Ui.TEXT_MUTED);
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        // Brightness is only offered for the Terminal look.
        if (preferences.displayLook.equals("terminal")) {
            choiceRow(g, tr("accessibility.brightness"), new String[]{"standard", "soft", "dim"},
                    "accessibility.brightness_", preferences.displayBrightness,
                    value -> AntOSSettings.updatePreferences(p -> p.displayBrightness = value));
            label(g, tr("accessibility.brightness_hint_" + preferences.displayBrightness), Ui.TEXT_MUTED);
        }
        toggleRow(g, tr("accessibility.fullscreen"), preferences.fullscreenDesktop,
                value -> AntOSSettings.updatePreferences(p -> p.fullscreenDesktop = value));
        label(g, tr("accessibility.fullscreen_hint"), Ui.TEXT_MUTED);
        buttonRow(g, tr("accessibility.layout_hint"), tr("accessibility.layout_reset"),
                false, screen::resetWindowLayout);
        heading(g, "accessibility.comfort");
		renderScaleSlider(g);
        toggleRow(g, tr("accessibility.reduce_effects"), preferences.reduceEffects,
                value -> AntOSSettings.updatePreferences(p -> p.reduceEffects = value));
        label(g, tr("accessibility.reduce_effects_hint"), Ui.TEXT_MUTED);
        toggleRow(g, tr("accessibility.resume"), preferences.resumeSession,
                value -> AntOSSettings.updatePreferences(p -> p.resumeSession = value));
        label(g, tr("accessibility.resume_hint"), Ui.TEXT_MUTED);
        heading(g, "accessibility.gameplay");
        toggleRow(g, tr("accessibility.pause"), preferences.pauseWhileOpen,
                value -> AntOSSettings.updatePreferences(p -> p.pauseWhileOpen = value));
        label(g, tr("accessibility.pause_hint"), Ui.TEXT_MUTED);
        heading(g, "accessibility.preview");
        renderDisplayPreview(g);
		// The reset leaves pauseWhileOpen and the look settings untouched. It restores brightness,
		// UI size, scale, effects, resume and full-screen.
		buttonRow(g, tr("accessibility.reset_hint"), tr("accessibility.reset"), false,
				() -> AntOSSettings.updatePreferences(p -> {
					p.displayBrightness = "standard";
					p.uiSize = "standard";
					p.uiScalePercent = 100;
					p.reduceEffects = false;
					p.resumeSession = true;
					p.fullscreenDesktop = false;
				}));
    }

	/**
	 * Draws the UI scale row and slider. It records the track position in fields so that click and
	 * dragScale can map mouse x to a percentage.
	 */
	private void renderScaleSlider(ThemedGraphics g) {
		reveal(tr("accessibility.ui_size"));
		scaleTrackVisible = true;
		// While a drag is in progress the slider shows the uncommitted pendingScale. Otherwise it
		// shows the stored value.
		int value = draggingScale ? pendingScale : AntOSSettings.uiScalePercent();
		int width = innerWidth();
		String shown = tr("accessibility.ui_scale_value", value);
		g.drawString(font, Component.literal(screen.trimToWidth(tr("accessibility.ui_size"),
						width - font.width(shown) - 10)), paneX + 3, cursorY + 4, Ui.TEXT, false);
		g.drawString(font, Component.literal(shown), paneX + width - font.width(shown) - 3,
				cursorY + 4, Ui.ACCENT, false);
		cursorY += ROW;
		// The track is inset 27 pixels on each side, which leaves room for the 20-pixel − and +
		// buttons.
		scaleTrackX = paneX + 27;
		scaleTrackY = cursorY;
		scaleTrackWidth = Math.max(1, width - 54);
		// The slider spans 50% to 150%.
		int steps = 100;
		// Maps 50–150 onto the track's pixels. For example, a track 146 wide at 100% gives
		// round(50×145/100)=round(72.5)=73 pixels in, and at 150% the thumb sits on the last
		// pixel.
		int thumbX = scaleTrackX + Math.round(((value - 50)
				* (scaleTrackWidth - 1)) / (float) steps);
		g.fill(scaleTrackX, cursorY + 7, scaleTrackX + scaleTrackWidth, cursorY + 10, Ui.BORDER);
		g.fill(scaleTrackX, cursorY + 7, thumbX, cursorY + 10, Ui.ACCENT);
		g.fill(thumbX - 4, cursorY + 2, thumbX + 5, cursorY + 15, Ui.ACCENT);
		kit.outline(g, thumbX - 4, cursorY + 2, 9, 13, draggingScale ? Ui.FOCUS : Ui.BORDER_STRONG);
		// The buttons step by 5 from the stored value, not from pendingScale. They are disabled at
		// the 50 and 150 ends.
		kit.button(g, paneX, cursorY, 20, 17, "-", false, value > 50,
				() -> setScale(AntOSSettings.uiScalePercent() - 5));
		kit.button(g, paneX + width - 20, cursorY, 20, 17, "+", false,
				value < 150,
				() -> setScale(AntOSSettings.uiScalePercent() + 5));
		cursorY += 22;
		buttonRow(g, tr("accessibility.ui_scale_range"), tr("accessibility.ui_scale_reset"),
				false, () -> setScale(100));
		label(g, tr("accessibility.ui_scale_hint"), Ui.TEXT_MUTED);
	}

	/**
	 * Normalizes the request through AntOSSettings and writes only when the result differs from
	 * the stored value. Clicks at a limit therefore cause no preference update.
	 */
	private void setScale(int percent) {
		int clamped = AntOSSettings.normalizeUiScale(percent);
		if (clamped != AntOSSettings.uiScalePercent())
			AntOSSettings.updatePreferences(p -> p.uiScalePercent = clamped);
	}

	/**
	 * Converts mouse x into a fraction of the track, clamped to 0–1, and then to a percentage
	 * between 50 and 150. For example, mouse x 72.5 pixels into a 146-wide track gives
	 * 72.5/145=0.5, which is 100%. The result is committed only in release.
	 */
	private void dragScale(double mouseX) {
		double progress = Math.max(0, Math.min(1, (mouseX - scaleTrackX) / Math.max(1, scaleTrackWidth - 1)));
		pendingScale = AntOSSettings.normalizeUiScale(50
				+ (int) Math.round(progress * 100.0));
	}

	/**
	 * Edits the custom palette one slot per row. Each row has a swatch, a hex field and a per-slot
	 * reset, followed by buttons to start from a preset and to share the palette through the
	 * clipboard.
	 */
	private void renderCustomColors(ThemedGraphics g, AntOSSettings.Preferences preferences) {
		int[] colors = PaletteColors.parse(preferences.customColors);
		heading(g, "accessibility.custom");
		label(g, tr("accessibility.custom_hint"), Ui.TEXT_MUTED);
		int width = innerWidth();
		int resetWidth = Math.max(44, kit.labelWidth(tr("accessibility.custom_reset_one")));
		int hexWidth = 62;
		for (int index = 0; index < colors.length; index++) {
			Field hexField = customFields[index];
			// A hex edit that parses immediately recolours as you type; the
			// other fields resync when focus leaves them (covers paste too).
			if (focused != hexField)
				hexField.set(PaletteColors.hex(colors[index]));
			else {
				// Text that does not parse yet leaves the stored colour alone, while the field
				// keeps what was typed. Only a parsed value that differs from the stored one is
				// saved.
				Integer typed = PaletteColors.parseHex(hexField.value);
				if (typed != null && typed != colors[index]) {
					colors[index] = typed;
					storeCustomColors(colors);
				}
			}
			int rowY = cursorY;
			// Laid out right to left: the reset button, a 4-pixel gap, the 62-pixel hex field, and
			// then the 16-pixel swatch 20 pixels further left. The label gets whatever remains.
			int fieldX = paneX + width - resetWidth - 4 - hexWidth;
			int swatchX = fieldX - 20;
			g.drawString(font, Component.literal(screen.trimToWidth(
							tr("accessibility.custom_" + PaletteColors.KEYS[index]), Math.max(1, swatchX - paneX - 8))),
					paneX + 3, rowY + 5, Ui.TEXT, false);
			g.fill(swatchX, rowY + 1, swatchX + 16, rowY + 15, colors[index]);
			kit.outline(g, swatchX, rowY + 1, 16, 14, Ui.BORDER_STRONG);
			kit.field(g, fieldX, rowY, hexWidth, 16, hexField.value, hexField.cursor,
					focused == hexField, "");
			kit.hit(fieldX, rowY, hexWidth, 16, () -> focus(hexField));
			// A copy of the loop index for the lambda. The reset callback runs later, after the
			// loop has finished.
			int slot = index;
			kit.button(g, paneX + width - resetWidth, rowY, resetWidth, 16,
					tr("accessibility.custom_reset_one"), false, true, () -> {
						// Re-reads the stored palette at click time instead of using this frame's
						// array. It then replaces only this slot with the graphite default.
						int[] fresh = PaletteColors.parse(AntOSSettings
								.preferences().customColors);
						fresh[slot] = PaletteColors.graphite()[slot];
						storeCustomColors(fresh);
					});
			cursorY += ROW;
			// The warning is drawn under the row it concerns, and only for slots that
			// contrastWarning checks.
			String warning = contrastWarning(slot, colors);
			if (!warning.isEmpty())
				label(g, warning, Ui.ERROR);
		}
		buttonRow(g, tr("accessibility.custom_start_hint"), tr("accessibility.custom_start_graphite"),
				false, () -> storeCustomColors(PaletteColors.graphite()));
		buttonRow(g, "", tr("accessibility.custom_start_terminal"), false,
				() -> storeCustomColors(PaletteColors.terminal()));
		// Copies the stored palette, as a share code, to the system clipboard.
		buttonRow(g, tr("accessibility.custom_share_hint"), tr("accessibility.custom_copy"), false, () -> {
			Minecraft.getInstance().keyboardHandler.setClipboard(
					PaletteColors.shareCode(PaletteColors.parse(AntOSSettings
							.preferences().customColors)));
			notice(tr("accessibility.custom_copied"));
		});
		// Reads a share code from the clipboard. A code that cannot be parsed only shows a notice
		// and changes nothing.
		buttonRow(g, "", tr("accessibility.custom_paste"), false, () -> {
			String code = Minecraft.getInstance().keyboardHandler.getClipboard();
			int[] pasted = PaletteColors.parseShareCode(code);
			if (pasted == null) {
				notice(tr("accessibility.custom_paste_invalid"));
				return;
			}
			// Clears focus so that every hex field resyncs from the pasted palette on the next
			// frame. Otherwise a focused field would push its old typed value back over the paste.
			focused = null;
			storeCustomColors(pasted);
			notice(tr("accessibility.custom_pasted"));
		});
	}

	/**
	 * Every palette change goes through here. The array is formatted to the stored string form and
	 * written as one preference update.
	 */
	private void storeCustomColors(int[] colors) {
		String stored = PaletteColors.format(colors);
		AntOSSettings.updatePreferences(p -> p.customColors = stored);
	}

	/** Contrast of slots 3 to 5 against slot 1; "" when not checked or at least 4.5. */
	private String contrastWarning(int slot, int[] colors) {
		if (slot != 3 && slot != 4 && slot != 5)
			return "";
		// A ratio below 4.5 returns the warning with the ratio to one decimal place, such as
		// "3.2", formatted in the root locale so the decimal mark never changes.
		double ratio = PaletteColors.contrast(colors[slot], colors[1]);
		return ratio >= 4.5 ? "" : tr("accessibility.custom_low_contrast",
				String.format(java.util.Locale.ROOT, "%.1f", ratio));
	}

	/**
	 * Makes one 7-character field per palette key. renderCustomColors reads these by slot index.
	 */
	private static Field[] newCustomFields() {
		Field[] fields = new Field[PaletteColors.KEYS.length];
		for (int index = 0; index < fields.length; index++)
			fields[index] = new Field(7, false);
		return fields;
	}

    /**
     * Draws static sample text in the three text colours, a working-looking button, a disabled one
     * and error text, so the active palette can be judged. Both buttons do nothing when clicked.
     */
    private void renderDisplayPreview(ThemedGraphics g) {
        int previewX = paneX + 2, previewWidth = innerWidth() - 4, previewHeight = 58;
        int contentWidth = previewWidth - 12;
        g.fill(previewX, cursorY, previewX + previewWidth, cursorY + previewHeight, Ui.PANEL);
        kit.outline(g, previewX, cursorY, previewWidth, previewHeight, Ui.BORDER_STRONG);
        g.drawString(font, Component.literal(screen.trimToWidth(tr("accessibility.sample"),
                contentWidth)), previewX + 6, cursorY + 6, Ui.TEXT_STRONG, false);
        g.drawString(font, Component.literal(screen.trimToWidth(tr("accessibility.sample_body"),
                contentWidth)), previewX + 6, cursorY + 17, Ui.TEXT, false);
        g.drawString(font, Component.literal(screen.trimToWidth(tr("accessibility.sample_muted"),
                contentWidth)), previewX + 6, cursorY + 28, Ui.TEXT_MUTED, false);
        int buttonY = cursorY + 39;
        // Each sample button is a third of the width less the margins, capped at 70 pixels. The
        // error text takes the remaining space.
        int buttonWidth = Math.max(1, Math.min(70, (previewWidth - 18) / 3));
        kit.button(g, previewX + 6, buttonY, buttonWidth, 14, tr("accessibility.sample_button"),
                false, true, () -> {});
        kit.button(g, previewX + 10 + buttonWidth, buttonY, buttonWidth, 14,
                tr("accessibility.sample_disabled"), false, false, () -> {});
        g.drawString(font, Component.literal(screen.trimToWidth(tr("accessibility.sample_error"),
                Math.max(1, previewWidth - 2 * buttonWidth - 20))), previewX + 14 + 2 * buttonWidth,
                buttonY + 3, Ui.ERROR, false);
        cursorY += previewHeight + 5;
    }

    /**
     * Shows per-app preferences. Some callbacks also set live fields on the open app's state, so a
     * running Paint or Files window changes at once.
     */
    private void renderApps(ThemedGraphics g) {
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        heading(g, "apps.text");
        choiceRow(g, tr("apps.line_numbers"), new String[]{"auto", "on", "off"}, "choice.",
                preferences.editorLineNumbers,
                value -> AntOSSettings.updatePreferences(p -> p.editorLineNumbers = value));
        heading(g, "apps.paint");
        toggleRow(g, tr("apps.paint_grid"), preferences.paintGrid, value -> {
            AntOSSettings.updatePreferences(p -> p.paintGrid = value);
            screen.session.paint.state.grid = value;
        });
        choiceRow(g, tr("apps.paint_brush"), new String[]{"1", "2", "3"}, "choice.brush_",
                String.valueOf(preferences.paintBrush), value -> {
            int brush = Integer.parseInt(value);
            AntOSSettings.updatePreferences(p -> p.paintBrush = brush);
            screen.session.paint.state.brushSize = brush;
        });
        heading(g, "apps.terminal");
        // Turning history off also erases the stored terminal history, separately from the clear
        // button below.
        toggleRow(g, tr("apps.terminal_history"), preferences.terminalKeepHistory, value -> {
            AntOSSettings.updatePreferences(p -> p.terminalKeepHistory = value);
            if (!value)
                AntOSSettings.clearTerminalHistory();
        });
        // Clearing history needs two clicks. The first arms "history" and relabels the button; the
        // second, within the window set by confirm, clears it. render disarms it after the window
        // passes.
        boolean armed = confirmAction.equals("history");
        buttonRow(g, tr("apps.terminal_clear_hint"),
                armed ? tr("confirm") : tr("apps.terminal_clear"), armed, () -> {
            if (!confirmAction.equals("history")) {
                confirm("history");
                return;
            }
            confirmAction = "";
            screen.session.terminal.clearHistory();
            notice(tr("notice.history_cleared"));
        });
        heading(g, "apps.archive");
        choiceRow(g, tr("apps.archive_text"), new String[]{"small", "normal", "large"},
                "choice.sidebar_", preferences.archiveText,
                value -> AntOSSettings.updatePreferences(p -> p.archiveText = value));
        buttonRow(g, tr("apps.archive_clear_recent_hint"),
                tr("apps.archive_clear_recent"), false, () -> {
            // Clears recent archive entries only for the workspace key returned by
            // ComputerWorkspaceClientKey.of().
            AntOSSettings.clearRecentArchiveEntries(ComputerWorkspaceClientKey.of());
            notice(tr("apps.archive_clear_recent"));
        });
        heading(g, "apps.tasks");
        // The zoom, tracker position and opacity choices come from the preference class's lists,
        // so adding an option there adds a chip here.
        choiceRow(g, tr("apps.tasks_zoom"),
                AntOSSettings.Preferences.TASK_MAP_ZOOMS.toArray(String[]::new), "choice.zoom_",
                preferences.taskMapZoom, value -> {
            AntOSSettings.updatePreferences(p -> p.taskMapZoom = value);
            screen.tasks.resetMapZoom();
        });
        choiceRow(g, tr("apps.tasks_sidebar_behavior"),
                new String[]{"click", "hover", "always"}, "choice.sidebar_",
                preferences.taskSidebarBehavior, value -> {
            // Every sidebar setting calls resetSidebar after storing, so the Tasks view picks up
            // the new layout.
            AntOSSettings.updatePreferences(p -> p.taskSidebarBehavior = value);
            screen.tasks.resetSidebar();
        });
        choiceRow(g, tr("apps.tasks_sidebar_width"),
                new String[]{"narrow", "standard", "wide"}, "choice.sidebar_",
                preferences.taskSidebarWidth, value -> {
            AntOSSettings.updatePreferences(p -> p.taskSidebarWidth = value);
            screen.tasks.resetSidebar();
        });
        choiceRow(g, tr("apps.tasks_sidebar_text"),
                new String[]{"small", "normal", "large"}, "choice.sidebar_",
                preferences.taskSidebarText, value -> {
            AntOSSettings.updatePreferences(p -> p.taskSidebarText = value);
            screen.tasks.resetSidebar();
        });
        choiceRow(g, tr("apps.tasks_sidebar_spacing"),
                new String[]{"compact", "comfortable"}, "choice.sidebar_",
                preferences.taskSidebarSpacing, value -> {
            AntOSSettings.updatePreferences(p -> p.taskSidebarSpacing = value);
            screen.tasks.resetSidebar();
        });
        toggleRow(g, tr("apps.tasks_sidebar_counts"), preferences.taskSidebarCounts, value ->
                AntOSSettings.updatePreferences(p -> p.taskSidebarCounts = value));
        // Restores the five sidebar preferences in one update and then resets the Tasks sidebar.
        buttonRow(g, tr("apps.tasks_sidebar_reset_hint"),
                tr("apps.tasks_sidebar_reset"), false, () -> {
            AntOSSettings.updatePreferences(p -> {
                p.taskSidebarBehavior = "click";
                p.taskSidebarWidth = "narrow";
                p.taskSidebarText = "small";
                p.taskSidebarSpacing = "compact";
                p.taskSidebarCounts = true;
            });
            screen.tasks.resetSidebar();
        });
        heading(g, "apps.tasks_tracker");
        toggleRow(g, tr("apps.tasks_tracker_show"), preferences.taskTracker,
                value -> AntOSSettings.updatePreferences(p -> p.taskTracker = value));
        choiceRow(g, tr("apps.tasks_tracker_position"),
                AntOSSettings.Preferences.TASK_TRACKER_POSITIONS.toArray(String[]::new),
                "choice.tracker_", preferences.taskTrackerPosition,
                value -> AntOSSettings.updatePreferences(p -> p.taskTrackerPosition = value));
        choiceRow(g, tr("apps.tasks_tracker_style"),
                new String[]{"detailed", "compact"}, "choice.tracker_",
                preferences.taskTrackerStyle,
                value -> AntOSSettings.updatePreferences(p -> p.taskTrackerStyle = value));
        choiceRow(g, tr("apps.tasks_tracker_opacity"),
                AntOSSettings.Preferences.TASK_TRACKER_OPACITIES.toArray(String[]::new),
                "choice.opacity_", preferences.taskTrackerOpacity,
                value -> AntOSSettings.updatePreferences(p -> p.taskTrackerOpacity = value));
        toggleRow(g, tr("apps.tasks_auto_unpin"), preferences.taskAutoUnpin,
                value -> AntOSSettings.updatePreferences(p -> p.taskAutoUnpin = value));
        label(g, tr("apps.tasks_tracker_hint"), Ui.TEXT_MUTED);
        heading(g, "apps.files");
        toggleRow(g, tr("apps.files_places"), preferences.explorerPlaces, value -> {
            AntOSSettings.updatePreferences(p -> p.explorerPlaces = value);
            screen.session.files.state.sidebar = value;
        });
        // The stored boolean is shown as the chip value "size" or "name". Changing the sort also
        // resets the Files window to ascending order.
        choiceRow(g, tr("apps.files_sort"), new String[]{"name", "size"}, "choice.sort_",
                preferences.explorerSortBySize ? "size" : "name", value -> {
            boolean bySize = value.equals("size");
            AntOSSettings.updatePreferences(p -> p.explorerSortBySize = bySize);
            screen.session.files.state.sortBySize = bySize;
            screen.session.files.state.descending = false;
        });
    }

    /**
     * Shows the notification panel shortcut, quiet mode, interface sounds and the per-source alert
     * styles, along with test buttons.
     */
    private void renderNotifications(ThemedGraphics g) {
        buttonRow(g, tr("notifications.panel_hint"), tr("notifications.panel_open"), false,
                screen::openNotifications);
        toggleRow(g, tr("notifications.quiet"),
                AntOSSettings.preferences().quietNotifications,
                value -> AntOSSettings.updatePreferences(p -> p.quietNotifications = value));
        label(g, tr("notifications.quiet_hint"), Ui.TEXT_MUTED);
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        heading(g, "notifications.interface");
        toggleRow(g, tr("notifications.interface_sounds"), preferences.interfaceSounds,
                value -> AntOSSettings.updatePreferences(p -> p.interfaceSounds = value));
        // Volumes are offered as fixed strings, parsed back to an int when chosen. A stored volume
        // outside this list leaves no chip highlighted.
        choiceRow(g, tr("notifications.interface_volume"),
                new String[]{"0", "20", "40", "60", "80", "100"}, "choice.volume_",
                Integer.toString(preferences.interfaceVolume),
                value -> AntOSSettings.updatePreferences(p -> p.interfaceVolume = Integer.parseInt(value)));
        buttonRow(g, tr("notifications.interface_preview_hint"),
                tr("notifications.interface_preview"), false, AntOSUiSounds::preview);
        label(g, tr("notifications.interface_hint"), Ui.TEXT_MUTED);
        heading(g, "notifications.mail");
        choiceRow(g, tr("notifications.style"), ALERT_STYLES, "choice.alert_", preferences.mailAlerts,
                value -> AntOSSettings.updatePreferences(p -> p.mailAlerts = value));
        toggleRow(g, tr("notifications.sound"), preferences.mailSound,
                value -> AntOSSettings.updatePreferences(p -> p.mailSound = value));
        buttonRow(g, tr("notifications.test_hint"), tr("notifications.test"), false,
                () -> ComputerNotificationClientState.test("mail"));
        heading(g, "notifications.tasks");
        choiceRow(g, tr("notifications.style"), ALERT_STYLES, "choice.alert_", preferences.taskAlerts,
                value -> AntOSSettings.updatePreferences(p -> p.taskAlerts = value));
        toggleRow(g, tr("notifications.sound"), preferences.taskSound,
                value -> AntOSSettings.updatePreferences(p -> p.taskSound = value));
        buttonRow(g, tr("notifications.test_hint"), tr("notifications.test"), false,
                () -> ComputerNotificationClientState.test("task"));
        cursorY += 2;
        label(g, tr("notifications.footer"), Ui.TEXT_MUTED);
    }

    /**
     * Adds up sizes from the file listing by type. IMAGE counts as paintings, DIRECTORY as
     * folders, and every other type as text.
     */
    private void renderStorage(ThemedGraphics g) {
        int textFiles = 0, textBytes = 0, paintingFiles = 0, paintingBytes = 0, folders = 0;
        for (FileListing.Line line : FileListing.lines()) {
            int size = 0;
            // A missing or non-numeric size counts as 0, so one bad line does not stop the totals.
            if (line.size() != null)
                try {
                    size = Integer.parseInt(line.size().trim());
                } catch (NumberFormatException ignored) {
                }
            switch (line.type()) {
                case "IMAGE" -> {
                    paintingFiles++;
                    paintingBytes += size;
                }
                case "DIRECTORY" -> folders++;
                default -> {
                    textFiles++;
                    textBytes += size;
                }
            }
        }
        int usedBytes = textBytes + paintingBytes;
        // The bar measures against a fixed 64 KiB, and each segment is capped at the full width.
        // For example, 16384 text bytes and 49152 painting bytes on a 200-pixel bar draw 50 and
        // 150 pixels.
        int quotaBytes = 64 * 1024;
        heading(g, "storage.usage");
        int width = innerWidth();
        g.fill(paneX, cursorY, paneX + width, cursorY + 8, Ui.SURFACE);
        int textWidth = (int) Math.round(width * Math.min(1.0, textBytes / (double) quotaBytes));
        int paintingWidth = (int) Math.round(width * Math.min(1.0, paintingBytes / (double) quotaBytes));
        g.fill(paneX, cursorY, paneX + textWidth, cursorY + 8, Ui.ACCENT);
        // The painting segment starts where the text segment ends and is clipped to the bar's
        // right edge.
        g.fill(paneX + textWidth, cursorY,
                Math.min(paneX + width, paneX + textWidth + paintingWidth), cursorY + 8, Ui.TEXT);
        kit.outline(g, paneX, cursorY, width, 8, Ui.LINE);
        cursorY += 12;
        valueRow(g, tr("storage.used"), tr("storage.kilobytes",
                kilobytes(usedBytes), kilobytes(quotaBytes)));
        // Counts every entry in the file-system state, folder lines included, against a fixed 128.
        // The About page counts only non-folder lines.
        valueRow(g, tr("storage.items"), tr("storage.count",
                ComputerFileSystemClientState.get().files().size(), 128));
        heading(g, "storage.breakdown");
        legendRow(g, Ui.ACCENT, tr("storage.text"), tr("storage.detail", textFiles, kilobytes(textBytes)));
        legendRow(g, Ui.TEXT, tr("storage.paintings"), tr("storage.detail",
                paintingFiles, kilobytes(paintingBytes)));
        legendRow(g, Ui.LINE, tr("storage.folders"), String.valueOf(folders));
        cursorY += 4;
        buttonRow(g, tr("storage.manage_hint"), tr("storage.open_files"), false, () -> screen.open("FILES"));
    }

    /**
     * Draws a 6-pixel colour square, the label, and the value right-aligned. Each row is 16 pixels
     * tall.
     */
    private void legendRow(ThemedGraphics g, int color, String label, String value) {
        g.fill(paneX + 3, cursorY + 4, paneX + 9, cursorY + 10, color);
        int w = font.width(value);
        g.drawString(font, Component.literal(label), paneX + 14, cursorY + 4, Ui.TEXT, false);
        g.drawString(font, Component.literal(value), paneX + innerWidth() - w, cursorY + 4, Ui.TEXT_STRONG, false);
        cursorY += 16;
    }

    /**
     * Lists tour replays for the enabled apps and the filterable keyboard-shortcut table.
     */
    private void renderHelp(ThemedGraphics g) {
        heading(g, "help.tours");
        buttonRow(g, tr("help.antos_tour"), tr("help.replay"), false, this::replayTour);
        if (AntOSSettings.appEnabled("ANTAZON"))
            buttonRow(g, tr("help.antazon_tour"), tr("help.replay"), false, this::replayAntazon);
        if (AntOSSettings.appEnabled("MERCHANT"))
            buttonRow(g, tr("help.merchant_tour"), tr("help.replay"), false, this::replayMerchant);
        heading(g, "help.shortcuts");
        field(g, tr("help.search"), shortcutSearch, tr("help.search_placeholder"));
        String needle = shortcutSearch.value.toLowerCase(java.util.Locale.ROOT).trim();
        String lastApp = "";
        int shown = 0;
        for (String[] row : SHORTCUTS) {
            String app = row[0];
            String base = "shortcut." + app + "." + row[1];
            String keys = tr(base + ".keys");
            String action = tr(base + ".action");
            // A row stays when the needle appears in its keys, its action or its app's name. An
            // empty needle keeps every row.
            if (!needle.isEmpty() && !keys.toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !action.toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !tr("shortcut_app." + app).toLowerCase(java.util.Locale.ROOT).contains(needle))
                continue;
            // A group header is printed whenever the app changes from the last shown row.
            // Filtering can therefore drop a group's header together with all its rows.
            if (!app.equals(lastApp)) {
                lastApp = app;
                cursorY += 3;
                g.drawString(font, Component.literal(tr("shortcut_app." + app)),
                        paneX, cursorY, Ui.TEXT_STRONG, false);
                cursorY += 12;
            }
            // The key chip is its text plus 8 pixels, capped at half the pane. The action text is
            // trimmed to what is left.
            int chipWidth = Math.min(innerWidth() / 2, font.width(keys) + 8);
            g.fill(paneX + 3, cursorY, paneX + 3 + chipWidth, cursorY + 12, Ui.PANEL);
            kit.outline(g, paneX + 3, cursorY, chipWidth, 12, Ui.LINE);
            g.drawString(font, Component.literal(screen.trimToWidth(keys, chipWidth - 6)),
                    paneX + 7, cursorY + 2, Ui.TEXT, false);
            g.drawString(font, Component.literal(screen.trimToWidth(action, innerWidth() - chipWidth - 14)),
                    paneX + chipWidth + 10, cursorY + 2, Ui.TEXT_MUTED, false);
            cursorY += 14;
            shown++;
        }
        if (shown == 0)
            label(g, tr("help.no_matches"), Ui.TEXT_MUTED);
    }

    /**
     * Shows read-only figures from several client-state caches. Tasks and the wallet appear only
     * when their apps are enabled.
     */
    private void renderAbout(ThemedGraphics g) {
        heading(g, "about.system");
        valueRow(g, tr("about.version"), "1.5.0");
        AnternetAccountResultPayload account = AnternetAccountClientState.latest();
        valueRow(g, tr("about.account"), account != null && account.username() != null
                ? account.username() : "-");
        valueRow(g, tr("about.theme"), tr("theme." + ComputerTheme.active().id()));
        heading(g, "about.stats");
        int files = 0;
        // File-system lines that start with "DIRECTORY" and a tab are folders and are left out of
        // the file count.
        for (String line : ComputerFileSystemClientState.get().files())
            if (!line.startsWith("DIRECTORY\t"))
                files++;
        valueRow(g, tr("about.files"), String.valueOf(files));
        valueRow(g, tr("about.disks"), String.valueOf(ComputerArchiveUnlockClientState.collectedDisks().size()));
        if (AntOSSettings.appEnabled("TASKS")) {
            if (!ComputerTasksClientState.hasSnapshot())
                valueRow(g, tr("about.tasks"), "-");
            else {
                // Only visible task rows count, both toward the total and the completed figure,
                // shown as done out of visible.
                int visible = 0;
                int done = 0;
                for (ComputerTasksClientState.TaskRow row : ComputerTasksClientState.get())
                    if (row.visible()) {
                        visible++;
                        if (row.complete())
                            done++;
                    }
                valueRow(g, tr("about.tasks"), tr("about.tasks_value", done, visible));
            }
        }
        if (AntOSSettings.appEnabled("ANTAZON"))
            valueRow(g, tr("about.antcoins"), String.valueOf(AntazonClientState.wallet()));
    }

    /**
     * A modal over the whole body. It dims and blocks the content underneath, and holds either
     * three password fields or the current password with a hint field.
     */
    private void renderPasswordDialog(ThemedGraphics g, int bodyX, int bodyTop, int bodyWidth, int bodyHeight) {
        kit.suppressHover(false);
        g.fill(bodyX, bodyTop, bodyX + bodyWidth, bodyTop + bodyHeight, Ui.alpha(Ui.BACKGROUND, 176));
        kit.block(bodyX, bodyTop, bodyWidth, bodyHeight);
        int width = Math.min(bodyWidth - 12, 240);
        // The dialog is forced only for a required password change. A forced dialog has its own
        // title, shows the required-change detail, and has no cancel button.
        boolean forced = !hintMode && AnternetAccountClientState.mustChangePassword();
        // Fields start at y+21 and are 29 pixels apart, each ending 25 pixels below its label.
        // With three fields the last ends at y+104, the message sits at y+113 and the buttons at
        // y+126 in a 150-pixel box. The hint form's two fields fit the same spacing in 121 pixels.
        int height = hintMode ? 121 : 150;
        int x = bodyX + (bodyWidth - width) / 2;
        // Centred vertically, but never closer than 4 pixels to the top when the body is short.
        int y = bodyTop + Math.max(4, (bodyHeight - height) / 2);
        g.fill(x, y, x + width, y + height, Ui.BACKGROUND);
        screen.box(g, x, y, x + width, y + height, Ui.BORDER_STRONG);
        g.drawString(font, Component.literal(screen.trimToWidth(tr(hintMode ? "hint.title"
                : forced ? "password.required_title" : "password.title"), width - 16)),
                x + 8, y + 7, Ui.TEXT_STRONG, false);
        int labelY = y + 21;
        Field[] order = dialogFields();
        String[] labels = hintMode
                ? new String[]{tr("password.current"), tr("hint.label")}
                : new String[]{tr("password.current"), tr("password.new"), tr("password.confirm")};
        for (int index = 0; index < order.length; index++) {
            Field target = order[index];
            g.drawString(font, Component.literal(labels[index]), x + 8, labelY,
                    Ui.TEXT_MUTED, false);
            kit.field(g, x + 8, labelY + 9, width - 16, 16, target.shown(), target.cursor,
                    focused == target, "");
            kit.hit(x + 8, labelY + 9, width - 16, 16, () -> focus(target));
            labelY += 29;
        }
        // The message shown has priority in this order: working, then the last error, then the
        // forced-change detail, then the hint explanation. Only an error is drawn in the error
        // colour.
        String message = passwordPending ? tr("password.working")
                : !passwordError.isEmpty() ? passwordError
                : forced ? tr("password.required_detail")
                : hintMode ? tr("hint.detail") : "";
        g.drawString(font, Component.literal(screen.trimToWidth(message, width - 16)),
                x + 8, y + height - 37, !passwordPending && !passwordError.isEmpty()
                        ? Ui.ERROR : Ui.TEXT_MUTED, false);
        int buttonWidth = Math.max(56, kit.labelWidth(tr("password.submit")));
        kit.button(g, x + width - 8 - buttonWidth, y + height - 24, buttonWidth, 18,
                tr("password.submit"), false, !passwordPending, this::submitDialog);
        if (!forced)
            kit.button(g, x + width - 12 - buttonWidth * 2, y + height - 24, buttonWidth, 18,
                    tr("password.cancel"), false, true, this::closePasswordDialog);
    }

    /**
     * Returns a new array on each call. Its order is the focus order for the cycling and advance
     * keys in key, and it must match the labels array in renderPasswordDialog entry for entry.
     */
    private Field[] dialogFields() {
        return hintMode ? new Field[]{currentPassword, hintField}
                : new Field[]{currentPassword, newPassword, confirmPassword};
    }

    /**
     * openPasswordDialog sets hintMode to false, so hintMode has to be set after that call.
     */
    private void openHintDialog() {
        openPasswordDialog();
        hintMode = true;
    }

    private void submitDialog() {
        if (hintMode)
            submitHint();
        else
            submitPassword();
    }

    /**
     * Sends a hint only when the current password is given and ComputerWorkspaceData.validHint
     * accepts the hint together with that password. The hint is stripped before sending.
     */
    private void submitHint() {
        if (passwordPending)
            return;
        if (currentPassword.value.isEmpty())
            passwordError = tr("password.need_current");
        else if (!ComputerWorkspaceData.validHint(hintField.value, currentPassword.value))
            passwordError = tr("hint.contains_password");
        else {
            passwordError = "";
            passwordPending = true;
            // The revision is recorded before the request, so syncHint can tell that the reply has
            // arrived when the counter changes.
            hintRevision = AnternetAccountClientState.hintRevision();
            AnternetAccountNetworking.setHint(currentPassword.value, hintField.value.strip());
        }
    }

    /**
     * Runs every frame, but does its work only while a hint request is pending and the server
     * revision has moved past the one captured at submit.
     */
    private void syncHint() {
        if (!passwordPending || !hintMode || AnternetAccountClientState.hintRevision() == hintRevision)
            return;
        passwordPending = false;
        int result = AnternetAccountClientState.hintResult();
        if (result == AnternetAccountHandler.HINT_SAVED) {
            // Read before closing, because closePasswordDialog empties hintField.
            boolean cleared = hintField.value.isBlank();
            closePasswordDialog();
            notice(tr(cleared ? "hint.cleared" : "hint.saved"));
            return;
        }
        // Any result other than the saved case leaves the dialog open with an error and allows
        // another try.
        passwordError = switch (result) {
            case AnternetAccountHandler.HINT_DENIED -> tr("password.denied");
            case AnternetAccountHandler.HINT_RATE_LIMITED -> tr("password.rate_limited");
            default -> tr("hint.invalid");
        };
    }

    /**
     * Resets every dialog field and error and focuses the current-password field. Both the user
     * button and the forced-change path in render call it.
     */
    private void openPasswordDialog() {
        hintMode = false;
        hintField.set("");
        currentPassword.set("");
        newPassword.set("");
        confirmPassword.set("");
        passwordError = "";
        passwordPending = false;
        passwordDialog = true;
        focused = currentPassword;
    }

    /**
     * passwordError is not cleared here. It stays hidden until the next open, which clears it.
     */
    private void closePasswordDialog() {
        passwordDialog = false;
        hintMode = false;
        hintField.set("");
        passwordPending = false;
        currentPassword.set("");
        newPassword.set("");
        confirmPassword.set("");
        focused = null;
    }

    /**
     * Checks run in order: current password given, new password given, new and confirm equal. Only
     * the first failing check's message is shown.
     */
    private void submitPassword() {
        if (passwordPending)
            return;
        if (currentPassword.value.isEmpty())
            passwordError = tr("password.need_current");
        else if (newPassword.value.isEmpty())
            passwordError = tr("password.need_new");
        else if (!newPassword.value.equals(confirmPassword.value))
            passwordError = tr("password.mismatch");
        else {
            passwordError = "";
            passwordPending = true;
            passwordRevision = AnternetAccountClientState.passwordChangeRevision();
            AnternetAccountNetworking.changePassword(currentPassword.value, newPassword.value);
        }
    }

    /**
     * Works the same way as syncHint, but for password changes. A success closes the dialog, and
     * any other code becomes an error message.
     */
    private void syncPassword() {
        if (!passwordPending || hintMode || AnternetAccountClientState.passwordChangeRevision() == passwordRevision)
            return;
        passwordPending = false;
        int result = AnternetAccountClientState.passwordChangeResult();
        if (result == AnternetAccountHandler.PASSWORD_CHANGED) {
            closePasswordDialog();
            notice(tr("password.changed"));
        } else
            passwordError = switch (result) {
                case AnternetAccountHandler.PASSWORD_DENIED -> tr("password.denied");
                case AnternetAccountHandler.PASSWORD_RATE_LIMITED -> tr("password.rate_limited");
                default -> tr("password.invalid");
            };
    }

    /**
     * Does two separate jobs. It fills the profile fields once, from the user's own mailbox or
     * else the general mail state, when that has a non-blank address and a cached profile. It also
     * finishes a pending save when a reply arrives.
     */
    private void syncProfile() {
        if (!AntOSSettings.appEnabled("ANTMAIL"))
            return;
        AntmailAnternetResultPayload mine = AntmailClientState.getMailbox();
        AntmailAnternetResultPayload status = mine != null ? mine : AntmailClientState.get();
        if (!profileLoaded && status != null && status.address() != null && !status.address().isBlank()) {
            AntmailProfile profile = AntmailClientState.getProfile(status.address());
            if (profile != null) {
                displayName.set(profile.displayName());
                iconItem.set(profile.avatarItem());
                profileLoaded = true;
            }
        }
        AntmailAnternetResultPayload result = AntmailClientState.get();
        // A reply counts only if it is a different object from the baseline captured at save time
        // and its detail falls in the profile, invalid, unauthorized or unconfigured families.
        // Other mail updates are ignored while the save is pending.
        if (profilePending && result != null && result != profileBaseline
                && (result.detail().startsWith("profile_") || result.detail().startsWith("invalid_")
                || result.detail().equals("unauthorized") || result.detail().equals("unconfigured"))) {
            profilePending = false;
            profileBaseline = null;
            boolean saved = result.detail().equals("profile_saved");
            profileStatus = saved ? tr("account.profile_saved")
                    : result.detail().equals("invalid_item_id") ? tr("account.profile_bad_item")
                    : result.detail().equals("invalid_display_name") ? tr("account.profile_bad_name")
                    : tr("account.profile_failed");
            profileStatusColor = saved ? Ui.TEXT : Ui.ERROR;
        }
    }

    /**
     * Captures the current mail result as a baseline before sending the trimmed name and icon
     * item. syncProfile then waits for any newer result. A second save is ignored while one is
     * pending.
     */
    private void saveProfile() {
        if (profilePending)
            return;
        profileBaseline = AntmailClientState.get();
        profilePending = true;
        profileStatus = tr("account.profile_saving");
        profileStatusColor = Ui.TEXT_MUTED;
        AntmailNetworking.updateProfile(displayName.value.trim(), iconItem.value.trim());
    }

    /**
     * Unlinking records on the screen the expected linked state and the status revision at the
     * time of the request, for the screen to settle later. Linking is handed entirely to the
     * screen. Nothing happens while a previous request is waiting.
     */
    private void toggleFaceId() {
        if (screen.faceIdWaiting)
            return;
        screen.faceIdMessage = "";
        if (AnternetAccountClientState.faceIdLinked()) {
            if (!screen.faceIdLinkedToCurrentAccount())
                return;
            screen.faceIdWaiting = true;
            screen.faceIdExpectedLinked = false;
            screen.faceIdRevisionAtRequest = AnternetAccountClientState.faceIdStatusRevision();
            screen.faceIdMessage = tr("face_id.unlinking");
            AnternetAccountNetworking.unlinkFaceId();
        } else
            screen.submitFaceIdLink();
    }

    /**
     * Saves checkpoints for the open text and paint documents before anything is torn down. It
     * then sends logout for both the computer and the account, clears the cached account state,
     * asks again about Face ID, and closes every window.
     */
    private void logout() {
        screen.session.text.checkpoint();
        screen.session.paint.checkpoint();
        AntOSUiSounds.play(AntOSUiSounds.Cue.CLOSE);
        ComputerNetworking.logout();
        AnternetAccountNetworking.logout();
        AnternetAccountClientState.clear();
        AnternetAccountNetworking.checkFaceId();
        screen.loggedIn = false;
        screen.session.authenticated = false;
        screen.session.windows.clear();
        screen.session.antmail.state.pickingAttachment = false;
        screen.activeWindow = null;
    }

    /**
     * Clears the desktop and restarts onboarding at step 0. The tour is expected to start from
     * that session state.
     */
    private void replayTour() {
        screen.session.windows.clear();
        screen.activeWindow = null;
        screen.session.onboardingCompleted = false;
        screen.session.onboardingStep = 0;
    }

    /**
     * Resets the Antazon onboarding on the server, clears the cached shop state, and opens the
     * shop on an empty desktop.
     */
    private void replayAntazon() {
        screen.session.windows.clear();
        screen.activeWindow = null;
        ComputerNetworking.resetAntazonOnboarding();
        AntazonClientState.clear();
        screen.open("ANTAZON");
    }

    private void replayMerchant() {
        screen.session.merchant.replayTour();
        screen.open("MERCHANT");
    }

    /**
     * Arms a destructive action for 3000 ms. render disarms it once the time passes, and the
     * button asks again.
     */
    private void confirm(String action) {
        confirmAction = action;
        confirmUntil = System.currentTimeMillis() + 3000;
    }

    /**
     * Shows a short message in the pane heading for 2500 ms.
     */
    private void notice(String text) {
        notice = text;
        noticeUntil = System.currentTimeMillis() + 2500;
    }

    /**
     * Shows a decimal only below 10 KB when the value is not whole. For example, 1536 gives "1.5",
     * 2048 gives "2", and 10752 rounds from 10.5 to "11".
     */
    private static String kilobytes(int bytes) {
        double value = bytes / 1024.0;
        return value >= 10 || value == Math.floor(value) ? String.valueOf((int) Math.round(value))
                : String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY,
                  int button, int bodyX, int bodyTop, int bodyWidth, int bodyHeight) {
        // Starts a scale drag when the left button lands on the track. The target is widened 4
        // pixels on each side and is 17 pixels tall. The track must have been drawn this frame and
        // must lie inside the visible clip, and no dialog may be open.
        if (!passwordDialog && scaleTrackVisible && button == 0
                && mouseY >= contentTop && mouseY < contentBottom
				&& ComputerScreen.inside(scaleTrackX - 4, scaleTrackY, scaleTrackWidth + 8, 17, mouseX, mouseY)) {
			focused = null;
			draggingScale = true;
			dragScale(mouseX);
			AntOSUiSounds.play(AntOSUiSounds.Cue.CLICK);
			return true;
		}
        // Focus is cleared before dispatching, so clicking anywhere except a field removes focus.
        // In the dialog it is restored if the click did not focus a field, so typing always has a
        // target.
        Field previous = focused;
        if (!passwordDialog)
            focused = null;
        // Runs the callbacks registered during the last render, so hit areas match what is on
        // screen.
        kit.click(mouseX, mouseY, button);
        if (passwordDialog && focused == null)
            focused = previous;
        return true;
    }

    @Override
    void drag(double mouseX, double mouseY) {
		if (draggingScale)
			dragScale(mouseX);
		else
			kit.drag(mouseY);
    }

    void release() {
		if (draggingScale) {
			draggingScale = false;
			setScale(pendingScale);
		}
		kit.release();
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double delta) {
        if (passwordDialog || draggingScale)
            return true;
        state.scroll = Math.max(0, Math.min(state.maximumScroll, state.scroll - (int) Math.signum(delta) * 16));
        return true;
    }

    @Override
    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        if (focused == null)
            return false;
        focused.type(codePoint);
        if (focused == shortcutSearch || focused == settingsSearch)
            state.scroll = 0;
        return true;
    }

    @Override
    boolean key(ComputerScreen.Window window, int keyCode, int scanCode, int modifiers) {
        boolean ctrl = screen.hasControl(modifiers);
        boolean shift = (modifiers & 3) != 0;
        if (passwordDialog) {
            Field[] order = dialogFields();
            if (keyCode == 41) {
                if (hintMode || !AnternetAccountClientState.mustChangePassword())
                    closePasswordDialog();
            } else if (keyCode == 43) {
                int current = 0;
                for (int index = 0; index < order.length; index++)
                    if (order[index] == focused)
                        current = index;
                // floorMod makes stepping back from the first field wrap to the last. For example,
                // with three fields, current 0 and shift held, the result is floorMod(-1,3)=2. If
                // focus is on none of the fields, current stays 0.
                focused = order[Math.floorMod(current + (shift ? -1 : 1), order.length)];
            } else if (keyCode == 40 || keyCode == 88) {
                if (focused == order[order.length - 1])
                    submitDialog();
                else {
                    int current = 0;
                    for (int index = 0; index < order.length; index++)
                        if (order[index] == focused)
                            current = index;
                    focused = order[Math.min(order.length - 1, current + 1)];
                }
            } else if (focused != null)
                focused.key(keyCode, ctrl);
            return true;
        }
        // Control with key code 9 jumps to the settings search from anywhere outside the dialog.
        if (ctrl && keyCode == 9) {
            focused = settingsSearch;
            return true;
        }
        // With nothing focused, key code 41 clears a non-empty search. Otherwise an unfocused key
        // is not handled here and the method returns false.
        if (focused == null && keyCode == 41 && !settingsSearch.value.isEmpty()) {
            settingsSearch.set("");
            state.scroll = 0;
            return true;
        }
        if (focused == null)
            return false;
        // Key code 41 on a focused field drops the focus, and it also empties the field when that
        // field is the settings search.
        if (keyCode == 41) {
            if (focused == settingsSearch) {
                settingsSearch.set("");
                state.scroll = 0;
            }
            focused = null;
            return true;
        }
        // Codes 40 and 88 save the profile when a profile field has focus. In every case they then
        // drop the focus.
        if (keyCode == 40 || keyCode == 88) {
            if (focused == displayName || focused == iconItem)
                saveProfile();
            focused = null;
            return true;
        }
        // Code 43 switches between the two profile fields. In any other field it goes on to
        // Field.key like any other key.
        if (keyCode == 43 && (focused == displayName || focused == iconItem)) {
            focused = focused == displayName ? iconItem : displayName;
            return true;
        }
        focused.key(keyCode, ctrl);
        if (focused == shortcutSearch || focused == settingsSearch)
            state.scroll = 0;
        return true;
    }

    /**
     * Every lookup is under the app's "computer.antos.settings." namespace. Arguments fill the
     * translation's placeholders.
     */
    private String tr(String key, Object... arguments) {
        return Component.translatable("computer.antos.settings." + key, arguments).getString();
    }

    /**
     * A single-line text buffer with a character limit and an insertion cursor. It is edited
     * through type and key and drawn by the kit through shown().
     */
    private static final class Field {
        final int limit;
        final boolean masked;
        String value = "";
        int cursor;

        Field(int limit, boolean masked) {
            this.limit = limit;
            this.masked = masked;
        }

        void set(String text) {
            // null becomes empty. Longer text is cut to the limit, and the cursor moves to the
            // end.
            value = text == null ? "" : text.substring(0, Math.min(limit, text.length()));
            cursor = value.length();
        }

        String shown() {
            // A masked field shows one asterisk per character, so the kit's cursor position still
            // lines up.
            return masked ? "*".repeat(value.length()) : value;
        }

        void type(char codePoint) {
            // Characters below 32, and 127, are dropped. A full field silently ignores the
            // character.
            if (codePoint >= 32 && codePoint != 127 && value.length() < limit) {
                value = value.substring(0, cursor) + codePoint + value.substring(cursor);
                cursor++;
            }
        }

        /**
         * Handles editing and cursor movement keys by code. With ctrl, code 25 inserts the
         * clipboard through type, with carriage returns removed and newlines turned into spaces,
         * so the limit and character filter still apply. With ctrl, code 4 moves the cursor to the
         * end.
         */
        void key(int key, boolean ctrl) {
            switch (key) {
                case 42 -> {
                    if (cursor > 0) {
                        value = value.substring(0, cursor - 1) + value.substring(cursor);
                        cursor--;
                    }
                }
                case 76 -> {
                    if (cursor < value.length())
                        value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                case 80 -> cursor = Math.max(0, cursor - 1);
                case 79 -> cursor = Math.min(value.length(), cursor + 1);
                case 74 -> cursor = 0;
                case 77 -> cursor = value.length();
                case 25 -> {
                    if (ctrl) {
                        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
                        if (clipboard != null)
                            for (char character : clipboard.replace("\r", "").replace("\n", " ").toCharArray())
                                type(character);
                    }
                }
                case 4 -> {
                    if (ctrl)
                        cursor = value.length();
                }
            }
        }
    }

    /**
     * Per-window page state. scroll is always kept within 0..maximumScroll by renderPane and
     * scroll.
     */
    static final class State {
        String category = "account";
        boolean showList;
        int scroll, maximumScroll;
    }

	/**
	 * Only the category is saved when a session is resumed. Scroll, search and open dialogs start
	 * fresh.
	 */
	JsonObject saveResume() {
		JsonObject data = new JsonObject();
		data.addProperty("category", state.category);
		return data;
	}

	void loadResume(JsonObject data) {
		// A saved category is accepted only if it is one of CATEGORIES. Anything else leaves the
		// default page in place.
		String category = ComputerResume.string(data, "category");
		if (Arrays.asList(CATEGORIES).contains(category))
			state.category = category;
	}
}
