/*
 * Runs a soft-wrapping plain text editor inside the computer screen. The document, caret,
 * selection, scroll position and undo history live in a State object, are painted every frame, and
 * keys and mouse input become edits through insert and replace. File operations are sent over the
 * network and are not applied at once: each one records a pending kind, path and mutation serial.
 * sync(), which runs at the start of every render, reads the client file-system state to load
 * opened files and to finish saves, renames and deletes. Wrapped rows, find matches and word and
 * newline statistics are cached per content string and rebuilt only when it or the wrap width
 * changes.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.KeyboardState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ComputerFileSystem;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class TextEditorApp extends ComputerApp {
    /**
     * Upper bound on content length, measured with String.length() and so counted in chars.
     * replace clips edits against it, and recoverDraft rejects drafts that exceed it.
     */
    private static final int MAX_CHARS = 16 * 1024;
    /**
     * Pixel height of one text row. Painting, hit testing, drag clamping and visibleRows all
     * multiply or divide by it.
     */
    private static final int LINE = 11;
    /**
     * Height of the toolbar, the find field and the find buttons; the three find buttons also use
     * it as their width.
     */
    private static final int TOOLBAR = 18;
    /**
     * Path given to a new document. saveResume leaves it out and loadResume will not reopen it.
     */
    private static final String UNTITLED = "/documents/untitled.txt";

    /**
     * Undo and redo entry holding a full copy of the content plus the caret and anchor, so
     * restoring needs no diffing.
     */
    private record Snapshot(String content, int cursor, int anchor) {
    }

    static final class State {
        String path = UNTITLED;
        String content = "";
        /**
         * Mirrors content after every edit made here, so sync can tell when content was assigned
         * from elsewhere.
         */
        String knownContent = "";
        /**
         * Baseline of the last load or successful save; dirty is always content compared with this
         * value.
         */
        String savedContent = "";
        int cursor;
        /**
         * Selection start, or -1 when there is no selection; a selection runs between anchor and
         * cursor in either order.
         */
        int anchor = -1;
        /**
         * Pixel column kept across consecutive vertical moves. A value of -1 makes the next
         * vertical move measure the caret instead.
         */
        int preferredX = -1;
        int scroll;
        /**
         * Computed during renderText, so scroll and drag clamp against the value from the last
         * painted frame.
         */
        int maximumScroll;
        /**
         * Set by moves and edits and consumed by the next renderText, which scrolls just far
         * enough to show the caret row and then clears it.
         */
        boolean revealCaret;
        boolean dirty;
        boolean focused;
        boolean deleteConfirm;
        boolean finding;
        boolean findFocused;
        String findQuery = "";
        /**
         * Index into matches of the currently selected hit, or -1 when no hit is current.
         */
        int findIndex = -1;
        /**
         * Starts at -1, so the first sync handles whatever file the client state already reports
         * as opened.
         */
        int openSerial = -1;
        /**
         * Path this editor asked to open. A reply for this path loads even over unsaved edits.
         */
        String pendingOpenPath = "";
        String pendingKind = "";
        /**
         * Empty when no file mutation is outstanding; otherwise the target of the save, rename or
         * delete that sync waits to resolve.
         */
        String pendingPath = "";
        /**
         * Copy of the content that was sent, so edits made during the round trip keep the document
         * dirty.
         */
        String pendingContent = "";
        /**
         * Mutation serial at request time; a result counts only once the serial has moved past
         * this value.
         */
        int pendingSerial;
        /**
         * Kind of the last edit, or -1 after undo and redo so the next edit always starts a new
         * undo step.
         */
        int lastEditKind = -1;
        long lastEditTime;
        final ArrayDeque<Snapshot> undo = new ArrayDeque<>();
        final ArrayDeque<Snapshot> redo = new ArrayDeque<>();
    }

    final State state = new State();
    final AppKit kit = new AppKit(this);
    private final FileDialog dialog = new FileDialog(this, kit);
    private final LocalDraftRecovery recovery = new LocalDraftRecovery(this, kit, "text");
    /**
     * Wrapped rows as {start, end exclusive, hyphen flag}, all as offsets into the raw content.
     */
    private final List<int[]> rows = new ArrayList<>();
    private String layoutContent;
    /**
     * rowLineStarts[i] is how many of the first i rows begin a logical line; renderText uses it to
     * number the first visible row.
     */
    private int[] rowLineStarts = new int[] { 0 };
    /**
     * Stats cache keyed by string identity. statsNewlines holds the ascending offsets of every
     * '\n' in the content.
     */
    private String statsContent;
    private int statsWords;
    private int[] statsNewlines = new int[0];
    /**
     * -1 forces the first call to layout to build rows.
     */
    private int layoutWidth = -1;
    /**
     * Text geometry from the last renderText; mouse mapping, dragging and paging between frames
     * all read it.
     */
    private int textX;
    private int textY;
    private int textWidth = 1;
    private int areaTop;
    private int areaBottom;
    private int visibleRows = 1;
    private boolean selectingWithMouse;
    /**
     * Time and offset of the previous press, used to count double and triple clicks.
     */
    private long lastClickTime;
    private int lastClickOffset = -1;
    private int clickCount;
    /**
     * Action waiting for a second press (only "new"), expiring at confirmUntil.
     */
    private String confirmAction = "";
    private long confirmUntil;
    private String notice = "";
    private int noticeColor = Ui.ACCENT;
    private long noticeUntil;
    /**
     * Makes the first render request a file listing exactly once.
     */
    private boolean listed;
    /**
     * Find results cache keyed on query and content. Entries are ascending start offsets of
     * non-overlapping hits.
     */
    private String matchQuery;
    private String matchContent;
    private final List<Integer> matches = new ArrayList<>();

    void sync() {
        ComputerFileSystemClientState.State fileState = ComputerFileSystemClientState.get();
        // Acts only when a new open result has arrived since the last one this editor saw.
        if (fileState.openSerial() != state.openSerial) {
            state.openSerial = fileState.openSerial();
            String opened = fileState.openedPath();
            // True when the arriving file is the one this editor requested, as opposed to one
            // opened from elsewhere.
            boolean requested = !state.pendingOpenPath.isEmpty() && opened.equals(state.pendingOpenPath);
            // Paint files are not opened as text.
            if (!opened.isEmpty() && !opened.toLowerCase(Locale.ROOT).endsWith(".antpaint")) {
                // Loads unless the document is dirty and the open was not requested. For example,
                // while dirty, an unrequested open of another path only shows a notice, and one of
                // the current path is ignored.
                if (requested || !state.dirty) {
                    load(opened, fileState.openedContents());
                } else if (!opened.equals(state.path)) {
                    notice(tr("notice.open_blocked"), Ui.ERROR);
                }
            }
            // Cleared once handled, so later unrequested opens of the same path go through the
            // dirty check again.
            if (requested) {
                state.pendingOpenPath = "";
            }
        }
        // Resolves once a newer mutation is reported for the pending path. A mutation on some
        // other path leaves the request outstanding.
        if (!state.pendingPath.isEmpty() && fileState.mutationSerial() != state.pendingSerial
                && fileState.lastMutationPath().equals(state.pendingPath)) {
            resolvePending(fileState.lastMutationSuccess(), fileState.lastMutationError());
        }
        // replace, restore and load all keep knownContent equal to content, so a mismatch means
        // content was set elsewhere. It becomes the saved baseline and history is dropped because
        // old snapshots no longer apply.
        if (!state.content.equals(state.knownContent)) {
            state.knownContent = state.content;
            state.savedContent = state.content;
            state.undo.clear();
            state.redo.clear();
        }
        // Keeps the caret inside the content after any such change; an anchor past the end drops
        // the selection.
        state.cursor = clamp(state.cursor, 0, state.content.length());
        if (state.anchor > state.content.length()) {
            state.anchor = -1;
        }
    }

    /**
     * Replaces the whole document and resets caret, scroll, dirty flag and history. Keyboard focus
     * goes to the text area.
     */
    private void load(String path, String contents) {
        state.path = path;
        state.content = contents;
        state.knownContent = contents;
        state.savedContent = contents;
        state.cursor = 0;
        state.anchor = -1;
        state.scroll = 0;
        state.preferredX = -1;
        state.dirty = false;
        state.focused = true;
        state.undo.clear();
        state.redo.clear();
        state.deleteConfirm = false;
    }

    private void resolvePending(boolean success, String error) {
        String kind = state.pendingKind;
        String path = state.pendingPath;
        // Cleared before anything else, so a failure also ends the request; on failure path,
        // content and dirty stay as they were.
        state.pendingPath = "";
        if (!success) {
            AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
            notice(tr("notice.failed", AppKit.fileError(error)), Ui.ERROR);
            return;
        }
        switch (kind) {
            case "save" -> {
                state.savedContent = state.pendingContent;
                // Compares against the content that was sent, so text typed while the save was in
                // flight keeps the dirty marker.
                state.dirty = !state.content.equals(state.pendingContent);
                AntOSUiSounds.play(AntOSUiSounds.Cue.SAVE);
                notice(tr("notice.saved"), Ui.TEXT);
            }
            case "save_as" -> {
                state.path = path;
                state.savedContent = state.pendingContent;
                state.dirty = !state.content.equals(state.pendingContent);
                AntOSUiSounds.play(AntOSUiSounds.Cue.SAVE);
                notice(tr("notice.saved"), Ui.TEXT);
            }
            case "rename" -> {
                state.path = path;
                notice(tr("notice.renamed"), Ui.TEXT);
            }
            case "delete" -> {
                // A successful delete replaces the document with an empty untitled one, discarding
                // any edits made since the request.
                reset();
                notice(tr("notice.deleted"), Ui.TEXT);
            }
            default -> {
            }
        }
        // Every successful mutation requests a fresh file listing.
        ComputerNetworking.listFiles();
    }

    void render(ThemedGraphics g, int x, int y, int w, int h) {
        if (!listed) {
            listed = true;
            ComputerNetworking.listFiles();
        }
        // sync runs before any drawing, so layout and painting already see opened files and
        // resolved mutations.
        sync();
        kit.begin();
        // While the file dialog is up, hover effects are suppressed for everything underneath it.
        kit.suppressHover(dialog.active());
        long now = System.currentTimeMillis();
        // An armed New confirmation lapses once its deadline passes.
        if (!confirmAction.isEmpty() && now > confirmUntil) {
            confirmAction = "";
        }

        renderToolbar(g, x, y, w);
        // The text area starts 3px below the toolbar. An open find bar pushes it down another
        // 21px, which is its own height plus a 3px gap.
        int top = y + TOOLBAR + 3;
        if (state.finding) {
            renderFindBar(g, x, top, w);
            top += 21;
        }
        // Leaves 14px at the bottom for the footer, which is drawn at y + h - 12.
        renderText(g, x, top, w, y + h - 14 - top);
        renderFooter(g, x, y + h - 12, w);
        // Dialog, recovery prompt and tooltip are drawn last so they overlay the editor.
        dialog.render(g, x, y, w, h);
        recovery.render(g, x, y, w, h, this::recoverDraft);
        kit.drawTooltip(g, x, y, x + w, y + h);
    }

    private void renderToolbar(ThemedGraphics g, int x, int y, int w) {
        int buttonX = x;
        boolean confirmNew = confirmAction.equals("new");
        // The New button is sized to the wider of its two labels, so it keeps its width when the
        // label switches to Confirm.
        int newWidth = Math.max(kit.labelWidth(tr("new")), kit.labelWidth(tr("confirm")));
        // On a dirty document the first press only arms the confirmation, and the button then
        // shows the highlighted Confirm label.
        kit.button(g, buttonX, y, newWidth, TOOLBAR, confirmNew ? tr("confirm") : tr("new"), confirmNew, true,
                tr("tip.new"), this::newFile);
        buttonX += newWidth + 3;
        buttonX = toolbarButton(g, buttonX, y, tr("open"), tr("tip.open"), this::beginOpen);
        buttonX = toolbarButton(g, buttonX, y, tr("save"), tr("tip.save"), this::save);
        buttonX = toolbarButton(g, buttonX, y, tr("save_as"), tr("tip.save_as"), this::beginSaveAs);
        int findWidth = kit.labelWidth(tr("find"));
        // Find is right-aligned and drawn only if it fits after the other buttons with a 3px gap;
        // Ctrl+F still works without it.
        if (buttonX + 3 + findWidth <= x + w) {
            kit.button(g, x + w - findWidth, y, findWidth, TOOLBAR, tr("find"), state.finding, true,
                    tr("tip.find"), this::toggleFind);
        }
    }

    /**
     * Draws one auto-sized button and returns the x for the next one, leaving a 3px gap.
     */
    private int toolbarButton(ThemedGraphics g, int x, int y, String label, String tip, Runnable action) {
        int width = kit.labelWidth(label);
        kit.button(g, x, y, width, TOOLBAR, label, false, true, tip, action);
        return x + width + 3;
    }

    private void renderFindBar(ThemedGraphics g, int x, int y, int w) {
        updateMatches();
        int buttonWidth = TOOLBAR;
        // The count text is empty with no query, the no-match text when the query finds nothing,
        // and otherwise "current of total", with 0 shown when no hit is current.
        String count = matches.isEmpty()
                ? state.findQuery.isEmpty() ? "" : tr("find.none")
                : tr("find.count", state.findIndex < 0 ? 0 : state.findIndex + 1, matches.size());
        // Reserves the width of the wider of the no-match text and the current count, so the field
        // does not jump as the count changes.
        int countWidth = Math.max(font.width(tr("find.none")), font.width(count)) + 8;
        // The field takes what remains after the count and the three buttons (three widths plus
        // 4px of gaps), with a minimum of 30px.
        int fieldWidth = Math.max(30, w - buttonWidth * 3 - 6 - countWidth);
        kit.field(g, x, y, fieldWidth, TOOLBAR, state.findQuery, state.findQuery.length(), state.findFocused,
                tr("find.placeholder"));
        // Clicking the field moves keyboard focus from the text to the find query.
        kit.hit(x, y, fieldWidth, TOOLBAR, () -> {
            state.findFocused = true;
            state.focused = false;
        });
        g.drawString(font, Component.literal(count), x + fieldWidth + 5, y + 5,
                matches.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        int buttonX = x + w - buttonWidth * 3 - 4;
        kit.button(g, buttonX, y, buttonWidth, TOOLBAR, "<", false, !matches.isEmpty(), tr("tip.find_previous"),
                () -> findStep(false));
        kit.button(g, buttonX + buttonWidth + 2, y, buttonWidth, TOOLBAR, ">", false, !matches.isEmpty(),
                tr("tip.find_next"), () -> findStep(true));
        kit.button(g, buttonX + buttonWidth * 2 + 4, y, buttonWidth, TOOLBAR, "X", false,
                true, tr("tip.find_close"), this::closeFind);
    }

    private void renderText(ThemedGraphics g, int x, int top, int w, int height) {
        // The text box is at least 20px tall even when the window leaves less room.
        int bottom = top + Math.max(20, height);
        areaTop = top;
        areaBottom = bottom;
        int right = x + w;
        g.fill(x, top, right, bottom, Ui.BACKGROUND);
        String lineNumbers = AntOSSettings.preferences().editorLineNumbers;
        // The gutter shows when the setting is "on", or when it is "auto" and the area is at least
        // 300px wide.
        boolean gutter = lineNumbers.equals("on") || (lineNumbers.equals("auto") && w >= 300);
        int logicalLines = 1;
        if (gutter) {
            contentStats();
            // Logical lines are newlines plus one. The digit count of the largest number sizes the
            // gutter, for example the width of "1234" plus 10px, and never less than 20px.
            logicalLines += statsNewlines.length;
        }
        int gutterWidth = gutter ? Math.max(20, font.width(String.valueOf(logicalLines)) + 10) : 0;
        if (gutter) {
            g.fill(x + 2, top + 2, x + 2 + gutterWidth, bottom - 2, Ui.PANEL);
            g.fill(x + 2 + gutterWidth, top + 2, x + 3 + gutterWidth, bottom - 2, Ui.SURFACE);
        }
        screen.box(g, x, top, right, bottom, state.focused && !dialog.active() ? Ui.FOCUS : Ui.LINE);
        // Text starts after the 2px border, the gutter and 5px of padding.
        textX = x + 2 + gutterWidth + 5;
        textY = top + 6;
        textWidth = Math.max(10, right - 10 - textX);
        // Counts only rows that fit completely, with a minimum of one.
        visibleRows = Math.max(1, (bottom - 2 - textY) / LINE);
        // Rows must be current before maximumScroll and rowOf use them.
        layout();
        state.maximumScroll = Math.max(0, rows.size() - visibleRows);
        // Scrolls just enough to show the caret. For example, with 10 visible rows, scroll 0 and
        // the caret on row 14, scroll becomes 5 and the caret sits on the last visible row.
        if (state.revealCaret) {
            int caretRow = rowOf(state.cursor);
            if (caretRow < state.scroll) {
                state.scroll = caretRow;
            }
            if (caretRow >= state.scroll + visibleRows) {
                state.scroll = caretRow - visibleRows + 1;
            }
            state.revealCaret = false;
        }
        // Clamped after the reveal step as well, since shrinking content can leave the old scroll
        // past the new maximum.
        state.scroll = clamp(state.scroll, 0, state.maximumScroll);
        kit.hit(x, top, w, bottom - top, this::pressText);
        updateMatches();
        int selectionStart = hasSelection() ? Math.min(state.anchor, state.cursor) : -1;
        int selectionEnd = hasSelection() ? Math.max(state.anchor, state.cursor) : -1;
        int queryLength = state.finding ? state.findQuery.length() : 0;
        int lineNumber = 1;
        if (gutter && state.scroll > 0) {
            // Numbers the first visible row by counting the lines that start above it. If rows 0
            // to 4 start lines in the pattern 1,1,0,1,0, scroll 5 gives 3 + 1 = 4 for the next
            // line start.
            lineNumber += rowLineStarts[Math.min(state.scroll, rows.size())];
        }
        for (int row = state.scroll; row < rows.size() && row < state.scroll + visibleRows; row++) {
            int start = rows.get(row)[0];
            int end = rows.get(row)[1];
            int lineY = textY + (row - state.scroll) * LINE;
            // Matches are painted first, so the selection and the text are drawn on top of them.
            if (queryLength > 0) {
                for (int match = firstMatchEndingAfter(start, queryLength); match < matches.size(); match++) {
                    int matchStart = matches.get(match);
                    int matchEnd = matchStart + queryLength;
                    if (matchStart >= end) {
                        break;
                    }
                    if (matchEnd <= start) {
                        continue;
                    }
                    // Each hit is clipped to the row, so a hit that wraps is drawn in pieces; the
                    // current hit gets its own color.
                    highlight(g, start, Math.max(start, matchStart), Math.min(end, matchEnd), lineY,
                            match == state.findIndex ? Ui.FIND_CURRENT : Ui.FIND_MATCH);
                }
            }
            // selectionStart <= end lets a selection that begins exactly at the row end still
            // reach the newline marker below.
            if (selectionStart >= 0 && selectionEnd > start && selectionStart <= end) {
                int from = Math.max(start, selectionStart);
                int to = Math.min(end, selectionEnd);
                if (to > from) {
                    highlight(g, start, from, to, lineY, Ui.SELECTION);
                }
                // When the selection runs past the newline that ends this row, a 3px block after
                // the text shows that the newline is selected.
                if (selectionEnd > end && end < state.content.length() && state.content.charAt(end) == '\n') {
                    int edge = textX + font.width(state.content.substring(start, end));
                    g.fill(edge, lineY - 1, edge + 3, lineY + 10, Ui.SELECTION);
                }
            }
            if (end > start) {
                // The hyphen is only appended for display; row offsets and caret positions never
                // include it.
                g.drawString(font, Component.literal(state.content.substring(start, end)
                        + (rows.get(row)[2] == 1 ? "-" : "")), textX, lineY, Ui.TEXT, false);
            }
            // Only rows that begin a logical line get a number, so wrapped continuation rows leave
            // the gutter blank.
            if (gutter && isLineStart(start)) {
                String number = String.valueOf(lineNumber);
                g.drawString(font, Component.literal(number), x + 2 + gutterWidth - 4 - font.width(number),
                        lineY, Ui.TEXT_MUTED, false);
            }
            if (gutter && isLineStart(start)) {
                lineNumber++;
            }
        }
        if (state.content.isEmpty()) {
            g.drawString(font, Component.literal(screen.trimToWidth(tr("placeholder"), textWidth)),
                    textX + 2, textY, Ui.TEXT_PLACEHOLDER, false);
        }
        // The caret shows only while the text is focused, no dialog is open and the blink phase is
        // on. Its x is the font width of the row text before it.
        if (state.focused && !dialog.active() && screen.caretVisible()) {
            int caretRow = rowOf(state.cursor);
            if (caretRow >= state.scroll && caretRow < state.scroll + visibleRows) {
                int caretX = textX + font.width(
                        state.content.substring(rows.get(caretRow)[0], state.cursor));
                int caretY = textY + (caretRow - state.scroll) * LINE;
                g.fill(caretX, caretY - 1, caretX + 1, caretY + 9, Ui.TEXT_STRONG);
            }
        }
        // Dragging the scrollbar writes state.scroll directly through the callback.
        kit.scrollbar(g, right - 6, top + 4, bottom - top - 8, visibleRows, rows.size(), state.scroll,
                state.maximumScroll, value -> state.scroll = value);
    }

    // Matches are sorted by offset while rows are painted in order, so a binary search
    // finds the first candidate that can still intersect the row being drawn.
    private int firstMatchEndingAfter(int offset, int queryLength) {
        int low = 0;
        int high = matches.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            // Finds the first hit whose end is past offset. With hits [3, 10, 20], query length 4
            // and offset 12, it skips 3 (3 + 4 <= 12) and returns index 1, so the hit at 10 that
            // spills into the row is still highlighted.
            if (matches.get(middle) + queryLength <= offset) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private void contentStats() {
        String content = state.content;
        // An identity check is cheap and works because every edit builds a new string; an equal
        // but distinct string just triggers a recount.
        if (content == statsContent) {
            return;
        }
        int count = 0;
        int newlines = 0;
        boolean inWord = false;
        for (int index = 0; index < content.length(); index++) {
            char character = content.charAt(index);
            if (character == '\n') {
                newlines++;
            }
            // A word is a run of non-whitespace characters, so "a  bc\nd" counts 3 words and 1
            // newline.
            boolean nonWhitespace = !Character.isWhitespace(character);
            if (nonWhitespace && !inWord) {
                count++;
            }
            inWord = nonWhitespace;
        }
        // A second pass fills the newline offsets in ascending order, which the footer's binary
        // search depends on.
        int[] positions = new int[newlines];
        int next = 0;
        for (int index = 0; index < content.length() && next < newlines; index++) {
            if (content.charAt(index) == '\n') {
                positions[next++] = index;
            }
        }
        statsContent = content;
        statsWords = count;
        statsNewlines = positions;
    }

    private void highlight(ThemedGraphics g, int rowStart, int from, int to, int lineY, int color) {
        int left = textX + font.width(state.content.substring(rowStart, from));
        int right = textX + font.width(state.content.substring(rowStart, to));
        // Highlights are at least 1px wide, so an empty slice still leaves a mark.
        g.fill(left, lineY - 1, Math.max(left + 1, right), lineY + 10, color);
    }

    private void renderFooter(ThemedGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, Ui.SURFACE);
        int textLine = y + 3;
        int rightColor = Ui.TEXT_MUTED;
        String right;
        // Priority order: the delete confirmation first, then an unexpired notice, then caret
        // position and statistics.
        if (state.deleteConfirm) {
            right = tr("notice.delete_confirm");
            rightColor = Ui.ERROR;
        } else if (System.currentTimeMillis() < noticeUntil) {
            right = notice;
            rightColor = noticeColor;
        } else {
            // The line starts just after the last newline before the caret; searching from cursor
            // - 1 puts a caret right after '\n' on the new line. At offset 0 a newline at index 0
            // would give 1, which is why it is forced to 0.
            int lineStart = state.content.lastIndexOf('\n', Math.max(0, state.cursor - 1)) + 1;
            if (state.cursor == 0) {
                lineStart = 0;
            }
            contentStats();
            int found = Arrays.binarySearch(statsNewlines, lineStart);
            int line = 1 + (found >= 0 ? found : -found - 1);
            // The column is 1-based and counted in chars from the line start.
            String position = tr("position", line, state.cursor - lineStart + 1);
            String stats = hasSelection()
                    ? tr("selected", Math.abs(state.cursor - state.anchor))
                    : tr("stats", wordCount(), state.content.length());
            // In footers narrower than 300px, the stats are dropped when they would not fit
            // alongside the position with 90px left over.
            right = w < 300 && font.width(stats + "   " + position) > w - 90 ? position : stats + "   " + position;
        }
        // At least 50px is kept for the file name, and the name takes what is left minus an 8px
        // gap.
        right = screen.trimToWidth(right, Math.max(10, w - 50));
        int rightWidth = font.width(right);
        g.drawString(font, Component.literal(right), x + w - rightWidth, textLine, rightColor, false);
        String name = fileName() + (state.dirty ? " *" : "");
        g.drawString(font, Component.literal(screen.trimToWidth(name, Math.max(10, w - rightWidth - 8))),
                x, textLine, state.dirty ? Ui.TEXT : Ui.ACCENT, false);
    }

    private int wordCount() {
        contentStats();
        return statsWords;
    }

    private String fileName() {
        // Returns the text after the last '/', or the whole path when it has none.
        return state.path.substring(state.path.lastIndexOf('/') + 1);
    }

    /**
     * Soft-wrapped rows cached for the current content and width. Each row keeps a hyphen
     * flag so painting can add the wrap hyphen while cursor offsets stay in the raw content.
     */
    private void layout() {
        // Uses equals rather than identity, so an equal new string reuses the rows.
        if (state.content.equals(layoutContent) && layoutWidth == textWidth) {
            return;
        }
        layoutContent = state.content;
        layoutWidth = textWidth;
        rows.clear();
        for (EditableTextWrap.Line line : EditableTextWrap.wrap(
                state.content, textWidth, font::width)) {
            rows.add(new int[] { line.start(), line.end(), line.hyphen() ? 1 : 0 });
        }
        int[] starts = new int[rows.size() + 1];
        for (int index = 0; index < rows.size(); index++) {
            // Builds prefix counts of rows that start a logical line; starts[0] is 0.
            starts[index + 1] = starts[index] + (isLineStart(rows.get(index)[0]) ? 1 : 0);
        }
        rowLineStarts = starts;
    }

    private boolean isLineStart(int offset) {
        // True at offset 0 or right after a newline.
        return offset == 0 || state.content.charAt(offset - 1) == '\n';
    }

    /**
     * Returns the last row whose start is at or before offset, or 0 when there are no rows. With
     * row starts [0, 12, 25], offset 12 maps to row 1, so an offset on a wrap boundary belongs to
     * the following row.
     */
    private int rowOf(int offset) {
        layout();
        int low = 0;
        int high = rows.size() - 1;
        while (low < high) {
            // Rounding the middle up makes low = middle always move forward, so the loop ends.
            int middle = (low + high + 1) / 2;
            if (rows.get(middle)[0] <= offset) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    private boolean softWrapped(int[] row) {
        // A row counts as soft-wrapped when it is not empty and ends inside the content at
        // something other than a newline.
        return row[1] < state.content.length()
                && state.content.charAt(row[1]) != '\n' && row[1] > row[0];
    }

    private int rowEnd(int[] row) {
        // On a soft-wrapped row that ends with a space, the end position goes before that space.
        // Otherwise rowOf would put the caret at the start of the next row.
        return softWrapped(row) && state.content.charAt(row[1] - 1) == ' ' ? row[1] - 1 : row[1];
    }

    /**
     * Walks the row and returns the first char whose midpoint lies right of pixelX. With 6px
     * chars, x 8 returns index 1, since 8 < 6 + 3. Past the text it returns rowEnd.
     */
    private int offsetAt(int row, double pixelX) {
        int[] bounds = rows.get(clamp(row, 0, rows.size() - 1));
        int width = 0;
        for (int index = bounds[0]; index < bounds[1]; index++) {
            int characterWidth = font.width(String.valueOf(state.content.charAt(index)));
            if (pixelX < width + characterWidth / 2.0) {
                return index;
            }
            width += characterWidth;
        }
        return rowEnd(bounds);
    }

    private int offsetAtPoint(double mouseX, double mouseY) {
        layout();
        // The +1 lines the hit band up with rows, whose highlight starts one pixel above each
        // row's y.
        int row = state.scroll + (int) Math.floor((mouseY - textY + 1.0) / LINE);
        return offsetAt(clamp(row, 0, rows.size() - 1), mouseX - textX);
    }

    private int caretPixel() {
        int[] row = rows.get(rowOf(state.cursor));
        return font.width(state.content.substring(row[0], state.cursor));
    }

    private void pressText() {
        // Only presses with button 0 place the caret or select.
        if (kit.clickButton() != 0) {
            return;
        }
        state.focused = true;
        state.findFocused = false;
        state.deleteConfirm = false;
        int offset = offsetAtPoint(kit.clickX(), kit.clickY());
        long now = System.currentTimeMillis();
        // A press counts toward a double or triple click only within 350ms and at the same offset
        // as the previous press; anything else restarts the count at 1.
        clickCount = now - lastClickTime < 350 && offset == lastClickOffset ? clickCount + 1 : 1;
        lastClickTime = now;
        lastClickOffset = offset;
        state.preferredX = -1;
        if (clickCount == 2) {
            selectWord(offset);
            return;
        }
        if (clickCount >= 3) {
            // A triple click selects the logical line without its newline, using the same offset-0
            // correction as the footer.
            int start = state.content.lastIndexOf('\n', Math.max(0, offset - 1)) + 1;
            if (offset == 0) {
                start = 0;
            }
            int end = state.content.indexOf('\n', offset);
            state.anchor = start;
            state.cursor = end < 0 ? state.content.length() : end;
            return;
        }
        // Left or right shift held extends the existing selection.
        if (KeyboardState.isDown(225)
                || KeyboardState.isDown(229)) {
            // Shift-clicking keeps an existing anchor, or turns the current caret into one.
            if (state.anchor < 0) {
                state.anchor = state.cursor;
            }
        } else {
            state.anchor = offset;
        }
        state.cursor = offset;
        // Marks a mouse selection in progress so that drag keeps moving the caret.
        selectingWithMouse = true;
    }

    private void selectWord(int offset) {
        int start = offset;
        int end = offset;
        while (start > 0 && wordCharacter(state.content.charAt(start - 1))) {
            start--;
        }
        while (end < state.content.length() && wordCharacter(state.content.charAt(end))) {
            end++;
        }
        // When the press is on no word, one char is selected. In "a, b", offset 2 has no word
        // chars on either side, so the space is selected.
        if (start == end && end < state.content.length()) {
            end++;
        }
        state.anchor = start;
        state.cursor = end;
    }

    void drag(double mouseX, double mouseY) {
        // An active scrollbar drag takes priority over text selection.
        if (kit.draggingScrollbar()) {
            kit.drag(mouseY);
            return;
        }
        if (!selectingWithMouse || dialog.active()) {
            return;
        }
        // Holding the mouse past the viewport edge scrolls and keeps extending the selection.
        if (mouseY < areaTop + 2) {
            state.scroll = Math.max(0, state.scroll - 1);
        } else if (mouseY > areaBottom - 2) {
            state.scroll = Math.min(state.maximumScroll, state.scroll + 1);
        }
        // The y value is clamped into the visible rows, so while scrolling the caret follows the
        // first or last visible row.
        state.cursor = offsetAtPoint(mouseX, clamp((int) mouseY, textY, textY + visibleRows * LINE - 1));
    }

    void release() {
        kit.release();
        // Ends both scrollbar drags and mouse selection.
        selectingWithMouse = false;
    }

    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        boolean handled = kit.click(mouseX, mouseY, button);
        // A click that hits nothing registered during the last render takes focus from both the
        // text and the find field.
        if (!handled && !dialog.active()) {
            state.focused = false;
            state.findFocused = false;
        }
        // Always reports the click as handled.
        return true;
    }

    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double scrollY) {
        if (dialog.active()) {
            return dialog.scroll(scrollY);
        }
        // Each wheel event moves three rows; only the sign of scrollY matters.
        state.scroll = clamp(state.scroll - (int) Math.signum(scrollY) * 3, 0, state.maximumScroll);
        return true;
    }

    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        // While the recovery prompt is shown, typed characters are swallowed.
        if (recovery.active()) {
            return true;
        }
        if (dialog.active()) {
            return dialog.type(codePoint);
        }
        // Control characters are ignored here and left for key().
        if (codePoint < 32 || codePoint == 127) {
            return false;
        }
        if (state.finding && state.findFocused) {
            // The query is capped at 48 chars. After every change the search restarts from the
            // caret, selecting the nearest hit at or after it.
            if (state.findQuery.length() < 48) {
                state.findQuery += codePoint;
            }
            state.findIndex = -1;
            findStep(true, true);
            return true;
        }
        if (state.focused) {
            // Typed characters use KIND_TYPE, so a burst of typing becomes one undo step.
            insert(String.valueOf(codePoint), KIND_TYPE);
            return true;
        }
        return false;
    }

    // Key codes are keyboard scancodes (e.g. 40 Enter, 41 Escape, 42 Backspace, 43 Tab).
    boolean key(ComputerScreen.Window window, int keyCode, int scanCode, int modifiers) {
        if (recovery.active()) {
            return recovery.key(keyCode);
        }
        if (dialog.active()) {
            return dialog.key(keyCode, modifiers);
        }
        boolean control = screen.hasControl(modifiers);
        boolean shift = (modifiers & 3) != 0;
        // Both codes count as Enter throughout this method.
        boolean enter = keyCode == 40 || keyCode == 88;

        // The delete confirmation takes the next key: Enter deletes, Escape just cancels, and any
        // other key cancels and is then handled as usual.
        if (state.deleteConfirm) {
            state.deleteConfirm = false;
            if (enter) {
                deleteFile();
                return true;
            }
            if (keyCode == 41) {
                return true;
            }
        }
        // File shortcuts run before the focus checks, so they work even while the find field has
        // focus.
        if (control) {
            switch (keyCode) {
                case 17 -> { // N
                    newFile();
                    return true;
                }
                case 18 -> { // O
                    beginOpen();
                    return true;
                }
                case 22 -> { // S
                    if (shift) {
                        beginSaveAs();
                    } else {
                        save();
                    }
                    return true;
                }
                case 9 -> { // F
                    openFind();
                    return true;
                }
                case 21 -> { // R
                    beginRename();
                    return true;
                }
                case 76 -> { // Delete
                    // Ctrl+Delete arms the confirmation only for an existing, unprotected file.
                    if (fileExists(state.path) && !ComputerFileSystem.isProtected(state.path)) {
                        state.deleteConfirm = true;
                    } else {
                        notice(tr("notice.save_first"), Ui.ERROR);
                    }
                    return true;
                }
            }
        }
        // While the find field has focus, every key is consumed; Tab hands focus back to the text.
        if (state.finding && state.findFocused) {
            if (keyCode == 41) {
                closeFind();
            } else if (enter) {
                findStep(!shift);
            } else if (keyCode == 42) {
                if (!state.findQuery.isEmpty()) {
                    state.findQuery = state.findQuery.substring(0, state.findQuery.length() - 1);
                    state.findIndex = -1;
                    findStep(true, true);
                }
            } else if (control && keyCode == 25) {
                String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                if (clip != null) {
                    // Pasted query text has line breaks flattened to spaces and is cut so the
                    // whole query stays within 48 chars.
                    clip = clip.replace("\r", "").replace("\n", " ");
                    state.findQuery = (state.findQuery + clip).substring(0,
                            Math.min(48, state.findQuery.length() + clip.length()));
                    state.findIndex = -1;
                    findStep(true, true);
                }
            } else if (keyCode == 43) {
                state.findFocused = false;
                state.focused = true;
            }
            return true;
        }
        // When neither the text nor the find field has focus, keys fall through to the caller.
        if (!state.focused) {
            return false;
        }
        if (control) {
            switch (keyCode) {
                case 4 -> { // A
                    state.anchor = 0;
                    state.cursor = state.content.length();
                    return true;
                }
                case 6 -> { // C
                    if (hasSelection()) {
                        Minecraft.getInstance().keyboardHandler.setClipboard(selectedText());
                    }
                    return true;
                }
                case 27 -> { // X
                    if (hasSelection()) {
                        Minecraft.getInstance().keyboardHandler.setClipboard(selectedText());
                        // Cut removes the selection as its own undo step (KIND_OTHER).
                        insert("", KIND_OTHER);
                    }
                    return true;
                }
                case 25 -> { // V
                    String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                    if (clip != null && !clip.isEmpty()) {
                        // Paste strips carriage returns and turns tabs into four spaces. It
                        // becomes one undo step, and replace may clip it at the size limit.
                        insert(clip.replace("\r", "").replace("\t", "    "), KIND_OTHER);
                    }
                    return true;
                }
                case 28 -> { // Y
                    redo();
                    return true;
                }
                case 29 -> { // Z
                    if (shift) {
                        redo();
                    } else {
                        undo();
                    }
                    return true;
                }
            }
        }
        switch (keyCode) {
            // Each line break is its own undo step (KIND_OTHER), while Tab's four spaces coalesce
            // with typing.
            case 40, 88 -> insert("\n", KIND_OTHER);
            case 43 -> insert("    ", KIND_TYPE);
            case 42 -> {
                if (hasSelection()) {
                    insert("", KIND_DELETE);
                } else if (state.cursor > 0) {
                    // Ctrl+Backspace deletes back to the previous word start. Deletions use
                    // KIND_DELETE, so held deletes merge into one undo step.
                    int start = control ? previousWord(state.cursor) : state.cursor - 1;
                    replace(start, state.cursor, "", KIND_DELETE);
                }
            }
            case 76 -> { // Delete
                if (hasSelection()) {
                    insert("", KIND_DELETE);
                } else if (state.cursor < state.content.length()) {
                    replace(state.cursor, state.cursor + 1, "", KIND_DELETE);
                }
            }
            case 80 -> { // Left
                // Without extending, Left with a selection collapses it to its start; Right
                // collapses it to its end.
                if (hasSelection() && !shift) {
                    moveTo(Math.min(state.anchor, state.cursor), false);
                } else {
                    moveTo(control ? previousWord(state.cursor) : Math.max(0, state.cursor - 1), shift);
                }
            }
            case 79 -> { // Right
                if (hasSelection() && !shift) {
                    moveTo(Math.max(state.anchor, state.cursor), false);
                } else {
                    moveTo(control ? nextWord(state.cursor) : Math.min(state.content.length(), state.cursor + 1), shift);
                }
            }
            case 82 -> moveRows(-1, shift); // Up
            case 81 -> moveRows(1, shift); // Down
            case 75 -> moveRows(-visibleRows, shift); // Page Up
            case 78 -> moveRows(visibleRows, shift); // Page Down
            // Home and End act on the wrapped row, not the logical line; with Ctrl they go to the
            // document ends.
            case 74 -> moveTo(control ? 0 // Home
                    : rows.isEmpty() ? 0 : rows.get(rowOf(state.cursor))[0], shift);
            case 77 -> moveTo(control ? state.content.length() // End
                    : rowEnd(rows.get(rowOf(state.cursor))), shift);
            // Escape clears a selection first; a second press removes focus from the text.
            case 41 -> {
                if (hasSelection()) {
                    state.anchor = -1;
                } else {
                    state.focused = false;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Either keeps or creates the anchor, or drops it, then clamps the caret and requests a
     * reveal. It always clears preferredX, which moveRows restores afterwards.
     */
    private void moveTo(int offset, boolean extend) {
        if (extend) {
            if (state.anchor < 0) {
                state.anchor = state.cursor;
            }
        } else {
            state.anchor = -1;
        }
        state.cursor = clamp(offset, 0, state.content.length());
        state.preferredX = -1;
        state.revealCaret = true;
    }

    // Vertical movement works on wrapped rows; a remembered pixel keeps the column
    // while stepping through shorter rows.
    private void moveRows(int amount, boolean extend) {
        layout();
        int row = rowOf(state.cursor);
        int target = row + amount;
        // Reusing the stored pixel keeps the column, so Down from x 120 through a 40px row lands
        // at that row's end and then returns near 120 on the next long row.
        int pixel = state.preferredX >= 0 ? state.preferredX : caretPixel();
        int offset;
        // Moving above the first row goes to offset 0, and moving past the last goes to the end of
        // the content.
        if (target < 0) {
            offset = 0;
        } else if (target >= rows.size()) {
            offset = state.content.length();
        } else {
            offset = offsetAt(target, pixel);
        }
        moveTo(offset, extend);
        state.preferredX = pixel;
        // Page moves also scroll the view by the same amount, so the caret keeps its screen
        // position; single steps rely on revealCaret.
        if (Math.abs(amount) > 1) {
            state.scroll = clamp(state.scroll + amount, 0, state.maximumScroll);
        }
    }

    private static boolean wordCharacter(char character) {
        // Underscores and apostrophes count as word characters for word moves, deletes and double
        // clicks.
        return Character.isLetterOrDigit(character) || character == '_' || character == '\'';
    }

    /**
     * Skips non-word chars backwards, then the word before them. In "foo  bar", offset 8 gives 5
     * and offset 5 gives 0.
     */
    private int previousWord(int offset) {
        int index = offset;
        while (index > 0 && !wordCharacter(state.content.charAt(index - 1))) {
            index--;
        }
        while (index > 0 && wordCharacter(state.content.charAt(index - 1))) {
            index--;
        }
        return index;
    }

    /**
     * Skips non-word chars forwards, then the word, so the result is the end of the next word.
     */
    private int nextWord(int offset) {
        int index = offset;
        while (index < state.content.length() && !wordCharacter(state.content.charAt(index))) {
            index++;
        }
        while (index < state.content.length() && wordCharacter(state.content.charAt(index))) {
            index++;
        }
        return index;
    }

    private boolean hasSelection() {
        // An anchor equal to the cursor counts as no selection.
        return state.anchor >= 0 && state.anchor != state.cursor;
    }

    private String selectedText() {
        return state.content.substring(Math.min(state.anchor, state.cursor), Math.max(state.anchor, state.cursor));
    }

    private void insert(String text, int kind) {
        // Replaces the selection when there is one, and otherwise inserts at the caret.
        int start = hasSelection() ? Math.min(state.anchor, state.cursor) : state.cursor;
        int end = hasSelection() ? Math.max(state.anchor, state.cursor) : state.cursor;
        replace(start, end, text, kind);
    }

    /**
     * Replaces a range under the 16384-character limit, clipping the inserted text rather
     * than refusing the edit outright. kind is KIND_TYPE, KIND_DELETE, or KIND_OTHER so
     * consecutive edits of one kind coalesce into a single undo step.
     */
    private void replace(int start, int end, String text, int kind) {
        // Room is the limit minus what remains after removing the range. With 16380 chars,
        // replacing 2 with 10 leaves room 6, so only the first 6 chars go in.
        int room = MAX_CHARS - (state.content.length() - (end - start));
        if (text.length() > room) {
            text = text.substring(0, Math.max(0, room));
            notice(tr("notice.limit"), Ui.ERROR);
            // The edit is dropped only when nothing would change; clipping still lets a selected
            // range be replaced or deleted.
            if (text.isEmpty() && start == end) {
                return;
            }
        }
        // The snapshot has to be taken before content changes.
        remember(kind);
        state.content = state.content.substring(0, start) + text + state.content.substring(end);
        // Kept in step so sync does not mistake this edit for an outside change and wipe the
        // history.
        state.knownContent = state.content;
        state.cursor = start + text.length();
        state.anchor = -1;
        state.preferredX = -1;
        // Dirty is recomputed against the saved baseline, so editing back to the saved text clears
        // it.
        state.dirty = !state.content.equals(state.savedContent);
        state.revealCaret = true;
        state.deleteConfirm = false;
    }

    // Consecutive edits of the same kind within 1.2 seconds share one undo step, so a
    // typed word or hold-to-delete undoes as a unit rather than character by character.
    private static final int KIND_OTHER = 0;
    private static final int KIND_TYPE = 1;
    private static final int KIND_DELETE = 2;
    private static final int UNDO_LIMIT = 200;

    private void remember(int kind) {
        long now = System.currentTimeMillis();
        // A snapshot is pushed when the kind is KIND_OTHER, the kind changes, more than 1200ms have
        // passed or the stack is empty. Typing "abc" quickly leaves one snapshot from before "a", so
        // one undo removes all three.
        if (kind == KIND_OTHER || kind != state.lastEditKind
                || now - state.lastEditTime > 1200 || state.undo.isEmpty()) {
            state.undo.addLast(new Snapshot(state.content, state.cursor, state.anchor));
            // The oldest snapshots are dropped beyond 200.
            while (state.undo.size() > UNDO_LIMIT) {
                state.undo.removeFirst();
            }
        }
        // Any new edit discards the redo history.
        state.redo.clear();
        state.lastEditKind = kind;
        state.lastEditTime = now;
    }

    private void undo() {
        if (state.undo.isEmpty()) {
            return;
        }
        // The current state goes onto the redo stack before restoring, and redo mirrors this onto
        // the undo stack.
        state.redo.addLast(new Snapshot(state.content, state.cursor, state.anchor));
        restore(state.undo.removeLast());
    }

    private void redo() {
        if (state.redo.isEmpty()) {
            return;
        }
        state.undo.addLast(new Snapshot(state.content, state.cursor, state.anchor));
        restore(state.redo.removeLast());
    }

    private void restore(Snapshot snapshot) {
        state.content = snapshot.content();
        state.knownContent = snapshot.content();
        state.cursor = clamp(snapshot.cursor(), 0, state.content.length());
        state.anchor = snapshot.anchor() > state.content.length() ? -1 : snapshot.anchor();
        // Resets the edit kind, so the next edit takes a fresh snapshot instead of merging into
        // the restored state.
        state.lastEditKind = -1;
        state.dirty = !state.content.equals(state.savedContent);
        state.revealCaret = true;
    }

    private void openFind() {
        state.finding = true;
        state.findFocused = true;
        state.focused = false;
        // A selection on one line seeds the query, cut to 48 chars; a selection spanning lines
        // leaves the old query.
        if (hasSelection() && !selectedText().contains("\n")) {
            String selection = selectedText();
            state.findQuery = selection.substring(0, Math.min(48, selection.length()));
        }
        state.findIndex = -1;
        // Jumps to the first hit at or after the caret or selection start.
        findStep(true, true);
    }

    private void toggleFind() {
        if (state.finding) {
            closeFind();
        } else {
            openFind();
        }
    }

    private void closeFind() {
        state.finding = false;
        state.findFocused = false;
        // Focus returns to the text; the query is kept for the next time find opens.
        state.focused = true;
    }

    private void updateMatches() {
        if (state.findQuery.equals(matchQuery) && state.content.equals(matchContent)) {
            return;
        }
        matchQuery = state.findQuery;
        matchContent = state.content;
        matches.clear();
        if (state.findQuery.isEmpty()) {
            return;
        }
        // Matching ignores case by lowercasing both sides in the root locale.
        String haystack = state.content.toLowerCase(Locale.ROOT);
        String needle = state.findQuery.toLowerCase(Locale.ROOT);
        for (int index = haystack.indexOf(needle); index >= 0;
                index = haystack.indexOf(needle, index + Math.max(1, needle.length()))) {
            matches.add(index);
        }
        // A current index beyond the new hit count is dropped.
        if (state.findIndex >= matches.size()) {
            state.findIndex = -1;
        }
    }

    private void findStep(boolean forward) {
        findStep(forward, false);
    }

    /**
     * @param fromCursor when true, picks the nearest match from the caret instead of
     *                   stepping from the current match
     */
    private void findStep(boolean forward, boolean fromCursor) {
        updateMatches();
        if (matches.isEmpty()) {
            state.findIndex = -1;
            return;
        }
        // The origin is the selection start. When the current hit is selected, searching from the
        // caret finds that same hit again, so extending the query keeps it while it still matches.
        int origin = hasSelection() ? Math.min(state.anchor, state.cursor) : state.cursor;
        int target = -1;
        if (state.findIndex < 0 || fromCursor) {
            if (forward) {
                for (int index = 0; index < matches.size(); index++) {
                    // Forward picks the first hit at or after the origin and wraps to the first
                    // hit; backward picks the last hit before it and wraps to the last.
                    if (matches.get(index) >= origin) {
                        target = index;
                        break;
                    }
                }
                if (target < 0) {
                    target = 0;
                }
            } else {
                for (int index = matches.size() - 1; index >= 0; index--) {
                    if (matches.get(index) < origin) {
                        target = index;
                        break;
                    }
                }
                if (target < 0) {
                    target = matches.size() - 1;
                }
            }
        } else {
            // Otherwise steps from the current hit with wraparound; with 3 hits, backward from
            // index 0 goes to 2.
            target = Math.floorMod(state.findIndex + (forward ? 1 : -1), matches.size());
        }
        state.findIndex = target;
        // The hit is selected with the caret at its end.
        state.anchor = matches.get(target);
        state.cursor = state.anchor + state.findQuery.length();
        state.revealCaret = true;
    }

    private void newFile() {
        // A dirty document needs a second press (button or Ctrl+N) within 3 seconds before it is
        // cleared.
        if (state.dirty && !confirmAction.equals("new")) {
            confirmAction = "new";
            confirmUntil = System.currentTimeMillis() + 3000;
            return;
        }
        confirmAction = "";
        reset();
    }

    private void reset() {
        load(UNTITLED, "");
    }

    private void beginOpen() {
        // The picker warns when edits are unsaved. The chosen path is recorded as requested, so
        // sync loads it even over a dirty document.
        dialog.openPicker("TEXT", "", tr("open.title"), state.dirty ? tr("open.unsaved") : "",
                state.path, path -> {
                    state.pendingOpenPath = path;
                    ComputerNetworking.openFile(path);
                });
    }

    private boolean fileExists(String path) { return FileListing.exists(path); }

    private void save() {
        // Saves in place only to an existing, unprotected file; anything else goes to Save As.
        if (fileExists(state.path) && !ComputerFileSystem.isProtected(state.path)) {
            state.pendingContent = state.content;
            pending("save", state.path);
            ComputerNetworking.saveFile(state.path, state.content);
        } else {
            beginSaveAs();
        }
    }

    private void pending(String kind, String path) {
        state.pendingKind = kind;
        state.pendingPath = path;
        // Records the serial at request time; sync resolves only on a later one.
        state.pendingSerial = ComputerFileSystemClientState.get().mutationSerial();
    }

    private String folder() {
        String parent = screen.parentDirectory(state.path);
        // Uses the current file's folder unless it is blank or protected, in which case /documents
        // is used.
        return parent.isBlank() || ComputerFileSystem.isProtected(parent) ? "/documents" : parent;
    }

    private String destination(String name) {
        String parent = folder();
        // Joins the folder and name without doubling the slash at the root.
        return parent.equals("/") ? "/" + name : parent + "/" + name;
    }

    private String validate(String name) {
        if (name.isBlank()) {
            return tr("error.blank");
        }
        // Returns the error text, or empty when valid. Names must be a single segment that does
        // not start with '.', must not end in the paint extension, and the full path must be at
        // most 64 chars.
        if (name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return tr("error.invalid");
        }
        if (name.toLowerCase(Locale.ROOT).endsWith(".antpaint")) {
            return tr("error.extension");
        }
        return destination(name).length() > 64 ? tr("error.long") : "";
    }

    private void beginSaveAs() {
        dialog.openName(tr("save_as.title"), fileName(), input -> {
            // A name without a dot gets ".txt". Rename adds no such extension.
            String name = input.contains(".") ? input : input + ".txt";
            String error = validate(name);
            if (!error.isEmpty()) {
                return error;
            }
            String target = destination(name);
            // An existing target is refused unless it is the current file, in which case this is a
            // plain save.
            if (fileExists(target)) {
                if (!target.equals(state.path)) {
                    return tr("error.exists");
                }
                save();
                return "";
            }
            state.pendingContent = state.content;
            pending("save_as", target);
            // Returns the error text, or empty once the create request has been sent.
            ComputerNetworking.createFile(target, state.content);
            return "";
        });
    }

    private void beginRename() {
        if (fileExists(state.path) && !ComputerFileSystem.isProtected(state.path)) {
            dialog.openName(tr("rename.title"), fileName(), input -> {
                String error = validate(input);
                if (!error.isEmpty()) {
                    return error;
                }
                String target = destination(input);
                // Renaming to the current path sends nothing.
                if (target.equals(state.path)) {
                    return "";
                }
                if (fileExists(target)) {
                    return tr("error.exists");
                }
                pending("rename", target);
                ComputerNetworking.moveFile(state.path, target);
                return "";
            });
        } else {
            notice(tr("notice.save_first"), Ui.ERROR);
        }
    }

    private void deleteFile() {
        // Rechecks existence and protection, since things may have changed after the confirmation
        // was armed.
        if (fileExists(state.path) && !ComputerFileSystem.isProtected(state.path)) {
            pending("delete", state.path);
            ComputerNetworking.deleteFile(state.path);
        }
    }

    private void notice(String text, int color) {
        notice = text;
        noticeColor = color;
        // Notices show in the footer for 2.5 seconds.
        noticeUntil = System.currentTimeMillis() + 2500;
    }

    private String tr(String key, Object... arguments) {
        // All keys are looked up under computer.antos.text.
        return Component.translatable("computer.antos.text." + key, arguments).getString();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    void checkpoint() {
        // A clean document passes null, and a dirty one stores path, content, saved baseline and
        // caret.
        if (!state.dirty) {
            recovery.checkpoint(null);
            return;
        }
        JsonObject draft = new JsonObject();
        draft.addProperty("path", state.path);
        draft.addProperty("content", state.content);
        draft.addProperty("saved", state.savedContent);
        draft.addProperty("cursor", state.cursor);
        recovery.checkpoint(draft);
    }

    private void recoverDraft(JsonObject draft) {
        // Content and saved must both be JSON strings, or the draft is rejected with an exception
        // and nothing is loaded.
        if (!draft.has("content") || !draft.get("content").isJsonPrimitive()
                || !draft.getAsJsonPrimitive("content").isString()
                || !draft.has("saved") || !draft.get("saved").isJsonPrimitive()
                || !draft.getAsJsonPrimitive("saved").isString()) {
            throw new IllegalArgumentException("Incomplete text recovery draft");
        }
        String path = ComputerResume.string(draft, "path");
        String content = ComputerResume.string(draft, "content");
        String saved = ComputerResume.string(draft, "saved");
        // Drafts larger than the editor's limit are rejected rather than truncated.
        if (content.length() > MAX_CHARS || saved.length() > MAX_CHARS) {
            throw new IllegalArgumentException("Text recovery draft exceeds file limit");
        }
        // A path that is not absolute, or that is protected, is replaced by the untitled path.
        if (!path.startsWith("/") || ComputerFileSystem.isProtected(path)) {
            path = UNTITLED;
        }
        load(path, content);
        // load set the baseline to the draft content, so the stored baseline is put back and the
        // draft is marked dirty.
        state.savedContent = saved;
        state.dirty = true;
        state.cursor = clamp(ComputerResume.number(draft, "cursor"), 0, content.length());
        // With no requested open and the document dirty, a later open reply cannot overwrite the
        // recovered draft.
        state.pendingOpenPath = "";
        notice(Component.translatable("computer.antos.recovery.restored").getString(), Ui.ACCENT);
    }

    JsonObject saveResume() {
        JsonObject json = new JsonObject();
        // Only a real file path is kept for resume, never the content.
        if (!state.path.equals(UNTITLED)) {
            json.addProperty("path", state.path);
        }
        return json;
    }

    void loadResume(JsonObject json) {
        String path = ComputerResume.string(json, "path");
        // Requests the file again; sync loads the reply because the path is marked as requested.
        if (path.startsWith("/") && !path.equals(UNTITLED)) {
            state.pendingOpenPath = path;
            ComputerNetworking.openFile(path);
        }
    }
}
