/*
 * Runs an in-window command console: it takes keyboard and mouse input, echoes each command, sends
 * it to the server through ComputerNetworking, and shows the response. render calls pump, which
 * reveals queued output over time. It then re-lays out wrapped rows only when State.version or the
 * text width changes, and draws the output rows followed by the prompt rows. tick consumes server
 * results and decryption outcomes and turns them into Entry lines, either appended at once or
 * queued for timed reveal. Every change to the output list must bump State.version, or the cached
 * layout keeps showing stale rows. While passwordDisk is set, the prompt is in password mode and
 * Enter submits a disk password instead of a command.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerProgramClientState;
import com.eltelio.antos.content.client.ComputerTerminalClientState;
import com.eltelio.antos.content.client.ComputerWorkspaceClientKey;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.terminal.TerminalText;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.eltelio.antos.content.network.ComputerNetworking;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Command execution, history, completion, typing playback, and password mode. */
final class TerminalApp extends ComputerApp {
    /**
     * Row height in pixels, used for drawing rows and for mapping a click's Y position back to a
     * row index.
     */
    private static final int LINE = 11;
    /**
     * Output cap: add drops the oldest entries once the list grows past 500.
     */
    private static final int MAX_ENTRIES = 500;
    private static final int MAX_HISTORY = 50;
    /**
     * Input length cap, enforced by typing, pasting and tab completion alike.
     */
    private static final int MAX_INPUT = 256;
    /**
     * Entry kinds: layoutEntry picks a row colour from the kind, and HELP entries get a two-column
     * usage/description layout instead of plain wrapping.
     */
    private static final int COMMAND = 0;
    private static final int OUTPUT = 1;
    private static final int ERROR = 2;
    private static final int SYSTEM = 3;
    private static final int DIRECTORY = 4;
    private static final int HELP = 5;

    /**
     * Built-in command names, used both for first-word tab completion and for sizing the help
     * usage column; completion also merges in program-provided commands.
     */
    private static final List<String> COMMANDS = List.of(
            "help", "clear", "pwd", "ls", "cd", "mkdir", "touch", "cat",
            "write", "rm", "rmdir", "mv", "open", "decrypt");

    /**
     * Case-insensitive match for "decrypt <disk> <password…>". Group 1 is everything after the
     * second token, so "decrypt a:b x y" captures "x y". The match is used to mask the password on
     * screen and to keep the line out of history.
     */
    private static final Pattern INLINE_PASSWORD =
            Pattern.compile("(?i)^\\s*decrypt\\s+\\S+\\s+(.+)$");

    /**
     * Package-visible so owning code can read and keep the console contents.
     */
    final State state = new State();

    /**
     * Flattened wrapped rows of every output entry; a row's index here is its scroll row, and the
     * prompt rows come right after the last one.
     */
    private final List<Visual> visuals = new ArrayList<>();
    /**
     * Non-null means password mode: the prompt shows the password label, input is fully masked,
     * and Enter sends a decrypt request for this disk.
     */
    private Identifier passwordDisk;
    /**
     * Revision of the last decryption result already reported, so each result is printed once even
     * though tick polls it every tick.
     */
    private long decryptionRevision;

    /**
     * Inputs the current visuals were built from; layoutOutput compares them to skip re-layout
     * when nothing changed.
     */
    private int layoutVersion = -1;
    private int layoutWidth = -1;
    private Object layoutLanguage;
    /**
     * Per-entry row cache keyed by object identity, because two Entry records with the same text
     * and kind are equal yet must keep separate layouts. The spare map is swapped in each rebuild
     * to avoid allocating a new map.
     */
    private IdentityHashMap<Entry, Layout> entryLayouts = new IdentityHashMap<>();
    private IdentityHashMap<Entry, Layout> spareLayouts = new IdentityHashMap<>();
    /**
     * Memo for typingLength, so the plain-text length of the entry being typed is not recomputed
     * every frame.
     */
    private Entry typingPlainEntry;
    private Object typingPlainLanguage;
    private int typingPlainLength;

    /**
     * Geometry recorded during render and reused by pressConsole to turn click coordinates into
     * rows and caret positions.
     */
    private int textX;
    private int textTop;
    private int textWidth = 1;
    private int visibleRows = 1;
    private int promptStartRow;
    /**
     * Wrapped prompt lines as {start, end, hyphen} index triples into promptText; a hyphen value
     * of 1 means a hyphen is drawn at the break.
     */
    private List<int[]> promptRows = List.of();
    private String promptText = "";
    /**
     * Length of the prompt label at the start of promptText; subtracting it converts a promptText
     * index into an input cursor position.
     */
    private int promptLength;

    /**
     * True while a command or decrypt request awaits a response; it dims the prompt and blocks new
     * commands. render clears it after 6 seconds so a lost reply cannot lock the console.
     */
    private boolean busy;
    private long busySince;
    private String notice = "";
    private long noticeUntil;
    /**
     * Counts consecutive Tab presses that found several candidates with no longer common prefix;
     * the second such press prints the candidate list.
     */
    private int tabPresses;
    /**
     * Guards the one-time work done on the first render.
     */
    private boolean listed;
    final AppKit kit = new AppKit(this);

    @Override
    void render(ThemedGraphics graphics, int x, int y, int width, int height) {
        // First render only: request the file listing used by path completion. Persisted history
        // is loaded only when the in-memory history is empty, so entries from this session are not
        // duplicated.
        if (!this.listed) {
            this.listed = true;
            ComputerNetworking.listFiles();
            if (AntOSSettings.preferences().terminalKeepHistory && this.state.history.isEmpty()) {
                this.state.history.addAll(AntOSSettings
                        .terminalHistory(ComputerWorkspaceClientKey.of()));
            }
        }
        // Busy timeout: after 6000 ms with no response the prompt unlocks again.
        if (this.busy && System.currentTimeMillis() - this.busySince > 6_000L) {
            this.busy = false;
        }
        // Advance the reveal before layout so characters that became due are drawn in this same
        // frame.
        pump();
        this.kit.begin();

        boolean active = screen.activeWindow != null
                && screen.activeWindow.type.equals("TERMINAL");
        // The bottom 12 pixels are kept for the footer line; the console box ends above them.
        int footerTop = y + height - 12;
        graphics.fill(x, y, x + width, footerTop, Ui.BACKGROUND);
        screen.box(graphics, x, y, x + width, footerTop, active ? Ui.FOCUS : Ui.LINE);

        this.textX = x + 6;
        this.textTop = y + 6;
        // For example, with y = 0 and height 200, footerTop is 188 and textTop is 6, so
        // visibleRows = (188 - 3 - 6) / 11 = 16.
        this.textWidth = Math.max(20, width - 18);
        this.visibleRows = Math.max(1, (footerTop - 3 - this.textTop) / LINE);
        layoutOutput();
        layoutPrompt();

        // Output rows come first, then prompt rows. While following, scroll is pinned to the
        // bottom. After clamping, reaching the bottom by any means turns following back on and
        // clears the new-output badge.
        int totalRows = this.visuals.size() + this.promptRows.size();
        this.state.maximumScroll = Math.max(0, totalRows - this.visibleRows);
        if (this.state.follow) {
            this.state.scroll = this.state.maximumScroll;
        }
        this.state.scroll = Math.max(0, Math.min(this.state.maximumScroll, this.state.scroll));
        if (this.state.scroll >= this.state.maximumScroll) {
            this.state.follow = true;
            this.state.unseen = false;
        }

        this.kit.hit(x, y, width, footerTop - y, this::pressConsole);
        // Only rows inside the scroll window are drawn; row indices below visuals.size() are
        // output and the rest map to prompt segments.
        for (int row = this.state.scroll;
             row < totalRows && row < this.state.scroll + this.visibleRows; row++) {
            int lineY = this.textTop + (row - this.state.scroll) * LINE;
            if (row < this.visuals.size()) {
                drawVisual(graphics, this.visuals.get(row), lineY);
            } else {
                drawPromptRow(graphics, row - this.visuals.size(), lineY);
            }
        }

        // Find the prompt segment holding the caret: caretIndex is a promptText index, and a
        // segment owns it when it lies within [start, end). The last segment also owns the end of
        // the text. With segments [0,20) and [20,27), caretIndex 20 falls in the second segment.
        if (active && screen.caretVisible() && !this.promptRows.isEmpty()) {
            int caretIndex = this.promptLength + this.state.cursor;
            int caretSegment = this.promptRows.size() - 1;
            for (int index = 0; index < this.promptRows.size(); index++) {
                int[] segment = this.promptRows.get(index);
                if (caretIndex >= segment[0] && (caretIndex < segment[1]
                        || index == this.promptRows.size() - 1)) {
                    caretSegment = index;
                    break;
                }
            }
            int caretRow = this.visuals.size() + caretSegment;
            if (caretRow >= this.state.scroll && caretRow < this.state.scroll + this.visibleRows) {
                int[] segment = this.promptRows.get(caretSegment);
                // The caret's X position is the rendered width of the segment text from its start
                // up to the caret, so it follows proportional font widths.
                int caretX = this.textX + font.width(this.promptText
                        .substring(segment[0], Math.min(caretIndex, segment[1])));
                int caretY = this.textTop + (caretRow - this.state.scroll) * LINE;
                graphics.fill(caretX, caretY - 1, caretX + 1, caretY + 9, Ui.TEXT_STRONG);
            }
        }

        // Badge shown while output arrived with the view scrolled up; clicking it resumes
        // following.
        if (this.state.unseen) {
            String label = tr("new_output");
            int badgeWidth = font.width(label) + 10;
            int badgeX = x + width - badgeWidth - 10;
            int badgeY = footerTop - 18;
            boolean hovered = this.kit.hovered(badgeX, badgeY, badgeWidth, 14);
            graphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 14,
                    hovered ? Ui.HOVER : Ui.SURFACE);
            this.kit.outline(graphics, badgeX, badgeY, badgeWidth, 14, Ui.BORDER_STRONG);
            graphics.drawString(font, Component.literal(label),
                    badgeX + 5, badgeY + 3, Ui.TEXT, false);
            this.kit.hit(badgeX, badgeY, badgeWidth, 14, this::jumpToBottom);
        }

        // Dragging the scrollbar to the bottom re-enables following; dragging anywhere above it
        // stops auto-scroll.
        this.kit.scrollbar(graphics, x + width - 6, y + 4,
                footerTop - y - 8, this.visibleRows, totalRows,
                this.state.scroll, this.state.maximumScroll, value -> {
                    this.state.scroll = value;
                    this.state.follow = value >= this.state.maximumScroll;
                });
        renderFooter(graphics, x, y + height - 10, width);
        this.kit.drawTooltip(graphics, x, y, x + width, y + height);
    }

    /**
     * Footer layout: the current directory on the left and a status on the right. The status is
     * chosen in priority order: a fresh notice, the skip hint during a reveal, the busy animation,
     * the password hint, then the default hint.
     */
    private void renderFooter(ThemedGraphics graphics, int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 1, Ui.SURFACE);
        String right;
        int rightColor = Ui.TEXT_MUTED;
        if (System.currentTimeMillis() < this.noticeUntil) {
            right = this.notice;
            rightColor = Ui.TEXT;
        } else if (revealing()) {
            right = tr("footer.skip");
        } else if (this.busy) {
            // The busy indicator cycles 0 to 3 dots, changing every 300 ms (a full cycle takes 1.2
            // s).
            right = tr("busy") + ".".repeat((int) (System.currentTimeMillis() / 300L % 4L));
            rightColor = Ui.TEXT;
        } else if (this.passwordDisk != null) {
            right = tr("footer.password");
        } else {
            right = tr("footer.hint");
        }
        // The status may take at most half the width; the directory gets what remains minus an
        // 8-pixel gap, and both are kept at least 10 pixels wide.
        right = screen.trimToWidth(right, Math.max(10, width / 2));
        int rightWidth = font.width(right);
        String directory = screen.trimToWidth(tr("footer.directory", this.state.directory),
                Math.max(10, width - rightWidth - 8));
        graphics.drawString(font, Component.literal(directory),
                x, y + 2, Ui.TEXT_STRONG, false);
        graphics.drawString(font, Component.literal(right),
                x + width - rightWidth, y + 2, rightColor, false);
    }

    /**
     * Draws one output row; help rows also draw their description as a second string at secondX.
     */
    private void drawVisual(ThemedGraphics graphics, Visual row, int y) {
        graphics.drawString(font, row.line(),
                this.textX + row.indent(), y, row.color(), false);
        if (row.second() != null) {
            graphics.drawString(font, row.second(),
                    this.textX + row.secondX(), y, row.secondColor(), false);
        }
    }

    /**
     * Draws one prompt segment split at the end of the prompt label. The label part uses the
     * prompt colour, and the typed part always uses normal text colour. A hyphen is appended to
     * whichever part ends the segment when segment[2] is 1.
     */
    private void drawPromptRow(ThemedGraphics graphics, int row, int y) {
        int[] segment = this.promptRows.get(row);
        int start = segment[0], end = segment[1];
        int splitIndex = Math.max(start, Math.min(end, this.promptLength));
        // Prompt colour: muted while busy or revealing, placeholder colour in password mode,
        // accent otherwise.
        int color = !this.busy && !revealing()
                ? this.passwordDisk != null ? Ui.TEXT_PLACEHOLDER : Ui.ACCENT
                : Ui.TEXT_MUTED;
        if (splitIndex > start) {
            graphics.drawString(font,
                    Component.literal(this.promptText.substring(start, splitIndex)
                            + (end == splitIndex && segment[2] == 1 ? "-" : "")),
                    this.textX, y, color, false);
        }
        if (end > splitIndex) {
            int offset = font.width(this.promptText.substring(start, splitIndex));
            graphics.drawString(font,
                    Component.literal(this.promptText.substring(splitIndex, end)
                            + (segment[2] == 1 ? "-" : "")),
                    this.textX + offset, y, Ui.TEXT, false);
        }
    }

    /**
     * Rebuilds visuals only when State.version or the width differs from the last build. A width
     * or language change also empties the per-entry cache, since every wrap depends on both.
     */
    private void layoutOutput() {
        if (this.layoutVersion == this.state.version && this.layoutWidth == this.textWidth) {
            return;
        }
        Object language = Language.getInstance();
        if (this.layoutWidth != this.textWidth || this.layoutLanguage != language) {
            this.entryLayouts.clear();
            this.layoutLanguage = language;
        }
        this.layoutVersion = this.state.version;
        this.layoutWidth = this.textWidth;
        this.visuals.clear();

        // The help column width is the widest usage among built-in commands and custom help
        // entries, plus 10 pixels of padding, capped at half the text width so descriptions keep
        // room.
        int helpUsageWidth = 0;
        for (String command : COMMANDS) {
            helpUsageWidth = Math.max(helpUsageWidth, font.width(usage(command)));
        }
        for (Entry entry : this.state.output) {
            if (entry.kind() == HELP && custom(entry)) {
                helpUsageWidth = Math.max(helpUsageWidth, font.width(helpUsage(entry)));
            }
        }
        helpUsageWidth = Math.min(helpUsageWidth + 10, this.textWidth / 2);
        // Entries with an unchanged shown count and help column reuse their cached rows; only the
        // entry being typed gets a real shown value, so it alone is re-wrapped as characters
        // appear.
        IdentityHashMap<Entry, Layout> nextLayouts = this.spareLayouts;
        nextLayouts.clear();
        for (Entry entry : this.state.output) {
            int shown = entry == this.state.typing ? this.state.typingShown : -1;
            int helpColumn = entry.kind() == HELP ? helpUsageWidth : 0;
            Layout cached = this.entryLayouts.get(entry);
            if (cached == null || cached.shown() != shown || cached.helpColumn() != helpColumn) {
                cached = new Layout(helpColumn, shown, layoutEntry(entry, shown, helpColumn));
            }
            nextLayouts.put(entry, cached);
            this.visuals.addAll(cached.rows());
        }
        // The new map holds only entries still in the output, so layouts of trimmed or cleared
        // entries are dropped. The old map is emptied and kept for the next rebuild.
        this.spareLayouts = this.entryLayouts;
        this.spareLayouts.clear();
        this.entryLayouts = nextLayouts;
    }

    /**
     * Builds the wrapped rows for one entry; shown limits how many plain characters appear (-1
     * means all).
     */
    private List<Visual> layoutEntry(Entry entry, int shown, int helpUsageWidth) {
        List<Visual> rows = new ArrayList<>();
        if (entry.kind() == HELP) {
            String usage = helpUsage(entry), description = helpDescription(entry);
            // A help row stays on one line only if the usage fits its column with a 6-pixel gap
            // and the description fits after the column. Otherwise the usage wraps at full width
            // and the description wraps indented by 10 pixels.
            if (font.width(usage) + 6 <= helpUsageWidth
                    && helpUsageWidth + font.width(description)
                            <= this.textWidth) {
                rows.add(new Visual(Component.literal(usage).getVisualOrderText(), Ui.ACCENT, 0,
                        Component.literal(description).getVisualOrderText(), Ui.TEXT,
                        helpUsageWidth, entry));
            } else {
                for (FormattedCharSequence line : font
                        .split(Component.literal(usage), this.textWidth)) {
                    rows.add(new Visual(line, Ui.ACCENT, 0, null, 0, 0, entry));
                }
                for (FormattedCharSequence line : font
                        .split(Component.literal(description), Math.max(10, this.textWidth - 10))) {
                    rows.add(new Visual(line, Ui.TEXT, 10, null, 0, 0, entry));
                }
            }
            return rows;
        }

        // Other kinds wrap their plain text, truncated to the revealed prefix while typing.
        String source = TerminalText.plain(entry.text());
        if (shown >= 0) {
            source = source.substring(0, Math.min(source.length(), shown));
        }
        int color = switch (entry.kind()) {
            case COMMAND, DIRECTORY -> Ui.ACCENT;
            case ERROR -> Ui.ERROR;
            case SYSTEM -> Ui.TEXT_MUTED;
            default -> Ui.TEXT;
        };
        List<FormattedCharSequence> lines = font.split(Component.literal(source), this.textWidth);
        // Empty text still produces one blank row, so empty lines keep their vertical space.
        if (lines.isEmpty()) {
            rows.add(new Visual(FormattedCharSequence.EMPTY, color, 0, null, 0, 0, entry));
        }
        for (FormattedCharSequence line : lines) {
            rows.add(new Visual(line, color, 0, null, 0, 0, entry));
        }
        return rows;
    }

    private String usage(String command) {
        return Component.translatable("computer.antos.terminal.help.usage." + command).getString();
    }

    /**
     * Builds promptText as label plus masked input and wraps it. promptStartRow records that
     * prompt rows start right after the output rows, which pressConsole relies on.
     */
    private void layoutPrompt() {
        String prompt = this.passwordDisk != null ? tr("password_prompt") : this.state.directory + "> ";
        this.promptLength = prompt.length();
        this.promptText = prompt + displayInput();
        List<int[]> rows = new ArrayList<>();
        for (EditableTextWrap.Line line : EditableTextWrap.wrap(this.promptText,
                this.textWidth, font::width)) {
            rows.add(new int[] { line.start(), line.end(), line.hyphen() ? 1 : 0 });
        }
        this.promptRows = rows;
        this.promptStartRow = this.visuals.size();
    }

    /** Masks password-mode input and inline decrypt passwords. */
    private String displayInput() {
        // Masking keeps the string length equal to the input, so cursor and segment indices still
        // line up with the real input.
        if (this.passwordDisk != null) {
            return "*".repeat(this.state.input.length());
        }
        Matcher matcher = INLINE_PASSWORD.matcher(this.state.input);
        if (matcher.matches()) {
            return this.state.input.substring(0, matcher.start(1)) + "*".repeat(matcher.group(1).length());
        }
        return this.state.input;
    }

    // region Console interaction

    private void pressConsole() {
        // Converts the click Y position into an absolute row. For example, with textTop 6, scroll
        // 0 and a click at Y 20, floor(15 / 11) = 1, the second visible row.
        int row = this.state.scroll + (int) Math.floor((this.kit.clickY() - this.textTop + 1.0) / LINE);
        // Right click copies the clicked output row.
        if (this.kit.clickButton() == 1) {
            if (row >= 0 && row < this.visuals.size()) {
                Entry entry = this.visuals.get(row).entry();
                String text = entry.kind() == HELP ? helpText(entry) : TerminalText.plain(entry.text());
                Minecraft.getInstance().keyboardHandler.setClipboard(text);
                notice(tr("copied"));
            }
            return;
        }
        // Only the left button positions the caret; other buttons are ignored.
        if (this.kit.clickButton() != 0) {
            return;
        }

        // In a prompt row, the caret goes before the first character whose midpoint lies right of
        // the click, or at the segment end. The index is then shifted past the label and clamped,
        // so a click on the label puts the caret at 0.
        int promptRow = row - this.promptStartRow;
        if (promptRow >= 0 && promptRow < this.promptRows.size()) {
            int[] segment = this.promptRows.get(promptRow);
            double target = this.kit.clickX() - this.textX;
            int cursor = segment[1];
            int x = 0;
            for (int index = segment[0]; index < segment[1]; index++) {
                int width = font.width(String.valueOf(this.promptText.charAt(index)));
                if (target < x + width / 2.0) {
                    cursor = index;
                    break;
                }
                x += width;
            }
            this.state.cursor = Math.max(0, Math.min(this.state.input.length(), cursor - this.promptLength));
        }
    }

    /**
     * Copied form of a help entry: usage and description separated by two spaces.
     */
    private String helpText(Entry entry) {
        return helpUsage(entry) + "  " + helpDescription(entry);
    }

    /**
     * Custom help lines carry the command name and description as arguments rather than
     * translation keys.
     */
    private boolean custom(Entry entry) {
        return TerminalText.key(entry.text()).endsWith("help.custom");
    }

    private String helpUsage(Entry entry) {
        List<String> arguments = TerminalText.arguments(entry.text());
        String command = arguments.isEmpty() ? "" : arguments.get(0);
        return custom(entry) ? command : usage(command);
    }

    /**
     * A custom description is looked up as a translation key and used as-is when no translation
     * exists; a blank description yields an empty string.
     */
    private String helpDescription(Entry entry) {
        List<String> arguments = TerminalText.arguments(entry.text());
        if (custom(entry)) {
            String description = arguments.size() > 1 ? arguments.get(1) : "";
            return description.isBlank() ? "" : Language.getInstance().getOrDefault(
                    description, description);
        }
        String command = arguments.isEmpty() ? "" : arguments.get(0);
        return Component.translatable("computer.antos.terminal.help.description." + command).getString();
    }

    // endregion

    @Override
    void drag(double mouseX, double mouseY) {
        if (this.kit.draggingScrollbar()) {
            this.kit.drag(mouseY);
        }
    }

    void release() {
        this.kit.release();
    }

    /**
     * Clicks are handed to the kit, which dispatches to regions registered during render; the
     * click is always consumed.
     */
    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button,
            int x, int y, int width, int height) {
        this.kit.click(mouseX, mouseY, button);
        return true;
    }

    /**
     * Each wheel step scrolls 3 rows; only the sign of amount counts, and a positive amount moves
     * up.
     */
    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        scrollBy(-(int) Math.signum(amount) * 3);
        return true;
    }

    /**
     * Clamps to [0, maximumScroll]; reaching the bottom re-enables following.
     */
    private void scrollBy(int delta) {
        this.state.scroll = Math.max(0, Math.min(this.state.maximumScroll, this.state.scroll + delta));
        this.state.follow = this.state.scroll >= this.state.maximumScroll;
    }

    /**
     * Sets following only; render moves scroll to the bottom on the next frame.
     */
    private void jumpToBottom() {
        this.state.follow = true;
        this.state.unseen = false;
    }

    @Override
    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        // Control characters and DEL are not consumed, leaving them for other handlers. At the
        // length cap a character is swallowed without effect.
        if (codePoint < 32 || codePoint == 127) {
            return false;
        }
        if (this.state.input.length() >= MAX_INPUT) {
            return true;
        }
        this.state.input = this.state.input.substring(0, this.state.cursor) + codePoint
                + this.state.input.substring(this.state.cursor);
        this.state.cursor++;
        edited();
        return true;
    }

    /**
     * Any edit resets the Tab counter and snaps the view back to the prompt.
     */
    private void edited() {
        this.tabPresses = 0;
        jumpToBottom();
    }

    @Override
    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        boolean control = screen.hasControl(modifiers);
        // Key codes are USB HID usage IDs.
        if (key != 43) {
            // Only consecutive Tab presses count toward listing candidates; any other key starts
            // the count over.
            this.tabPresses = 0;
        }
        // Control chords are handled first. An unmatched chord falls through to the plain-key
        // switch, so Ctrl+Enter still executes.
        if (control) {
            switch (key) {
                case 6 -> { // C
                    // Ctrl+C first finishes a running reveal. Otherwise it abandons non-empty
                    // input or password mode, echoing the masked line with ^C so a password never
                    // shows.
                    if (revealing()) {
                        skipReveal();
                        return true;
                    }
                    if (!this.state.input.isEmpty() || this.passwordDisk != null) {
                        add(COMMAND, promptLabel() + displayInput() + "^C");
                        this.passwordDisk = null;
                        this.state.input = "";
                        this.state.cursor = 0;
                        this.state.historyIndex = -1;
                        jumpToBottom();
                    }
                    return true;
                }
                case 15 -> { // L
                    if (revealing()) skipReveal();
                    // Ctrl+L empties the output locally; bumping version forces the visuals to be
                    // rebuilt as empty.
                    this.state.output.clear();
                    this.state.version++;
                    jumpToBottom();
                    return true;
                }
                case 24 -> { // U
                    // Ctrl+U deletes everything before the caret and keeps the rest.
                    this.state.input = this.state.input.substring(this.state.cursor);
                    this.state.cursor = 0;
                    edited();
                    return true;
                }
                case 8 -> { // E
                    this.state.cursor = this.state.input.length();
                    return true;
                }
                case 80 -> { // Left
                    this.state.cursor = previousWord(this.state.cursor);
                    return true;
                }
                case 79 -> { // Right
                    this.state.cursor = nextWord(this.state.cursor);
                    return true;
                }
                case 42 -> { // Backspace
                    // Ctrl+Backspace deletes from the previous word boundary up to the caret.
                    int start = previousWord(this.state.cursor);
                    this.state.input = this.state.input.substring(0, start)
                            + this.state.input.substring(this.state.cursor);
                    this.state.cursor = start;
                    edited();
                    return true;
                }
                case 4 -> { this.state.cursor = 0; return true; } // A
                case 25 -> { // V
                    String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                    if (clip != null && !clip.isEmpty()) {
                        // Pasted text is flattened to one line (CR removed, LF and tab become
                        // spaces) and cut to the remaining capacity. With 250 characters typed,
                        // only the first 6 pasted characters are inserted.
                        clip = clip.replace("\r", "").replace("\n", " ").replace("\t", " ");
                        clip = clip.substring(0, Math.min(clip.length(), MAX_INPUT - this.state.input.length()));
                        this.state.input = this.state.input.substring(0, this.state.cursor)
                                + clip + this.state.input.substring(this.state.cursor);
                        this.state.cursor += clip.length();
                        edited();
                    }
                    return true;
                }
                default -> { }
            }
        }
        switch (key) {
            case 40, 88 -> { // Enter, keypad Enter
                execute();
                return true;
            }
            case 41 -> { // Escape
                // Escape cancels in order: a reveal, then password mode, then typed input. It
                // returns false only when there is nothing to cancel, so the window can handle it.
                if (revealing()) {
                    skipReveal();
                } else if (this.passwordDisk != null) {
                    this.passwordDisk = null;
                    this.state.input = "";
                    this.state.cursor = 0;
                    add(SYSTEM, TerminalText.of("client.decrypt_cancelled"));
                } else if (!this.state.input.isEmpty()) {
                    this.state.input = "";
                    this.state.cursor = 0;
                    this.state.historyIndex = -1;
                } else {
                    return false;
                }
                return true;
            }
            case 42 -> { // Backspace
                // Plain Backspace at position 0 changes nothing but still counts as an edit.
                if (this.state.cursor > 0) {
                    this.state.input = this.state.input.substring(0, this.state.cursor - 1)
                            + this.state.input.substring(this.state.cursor);
                    this.state.cursor--;
                }
                edited();
                return true;
            }
            case 76 -> { // Delete
                if (this.state.cursor < this.state.input.length()) {
                    this.state.input = this.state.input.substring(0, this.state.cursor)
                            + this.state.input.substring(this.state.cursor + 1);
                }
                edited();
                return true;
            }
            case 80 -> { this.state.cursor = Math.max(0, this.state.cursor - 1); return true; } // Left
            case 79 -> { // Right
                this.state.cursor = Math.min(this.state.input.length(), this.state.cursor + 1);
                return true;
            }
            case 82 -> { history(-1); return true; } // Up
            case 81 -> { history(1); return true; } // Down
            case 74 -> { this.state.cursor = 0; return true; } // Home
            case 77 -> { this.state.cursor = this.state.input.length(); return true; } // End
            // Page keys scroll by a full screen of rows.
            case 75 -> { scrollBy(-this.visibleRows); return true; } // Page Up
            case 78 -> { scrollBy(this.visibleRows); return true; } // Page Down
            case 43 -> { complete(); return true; } // Tab
            default -> { return false; }
        }
    }

    /**
     * Moves left over spaces, then over a word that stops at a space or '/'. If that moved
     * nothing, it steps one character. In "cd a/bc" from 7 it goes to 5; from 5 it steps to 4 past
     * the slash; from 4 it goes to 3.
     */
    private int previousWord(int cursor) {
        int index = cursor;
        while (index > 0 && this.state.input.charAt(index - 1) == ' ') {
            index--;
        }
        while (index > 0 && this.state.input.charAt(index - 1) != ' '
                && this.state.input.charAt(index - 1) != '/') {
            index--;
        }
        return index == cursor && index > 0 ? index - 1 : index;
    }

    /**
     * Mirror of previousWord moving right: skip spaces, then a word up to a space or '/', or step
     * one character if nothing moved.
     */
    private int nextWord(int cursor) {
        int index = cursor;
        while (index < this.state.input.length() && this.state.input.charAt(index) == ' ') {
            index++;
        }
        while (index < this.state.input.length()
                && this.state.input.charAt(index) != ' ' && this.state.input.charAt(index) != '/') {
            index++;
        }
        return index == cursor && index < this.state.input.length() ? index + 1 : index;
    }

    /**
     * Up from fresh input saves it as the draft and shows the newest entry; further Ups stop at
     * the oldest. Down past the newest restores the draft. History is off in password mode and
     * when empty.
     */
    private void history(int direction) {
        if (this.passwordDisk != null || this.state.history.isEmpty()) {
            return;
        }
        if (direction < 0) {
            if (this.state.historyIndex < 0) {
                this.state.draft = this.state.input;
                this.state.historyIndex = this.state.history.size() - 1;
            } else {
                this.state.historyIndex = Math.max(0, this.state.historyIndex - 1);
            }
            this.state.input = this.state.history.get(this.state.historyIndex);
        } else {
            if (this.state.historyIndex < 0) {
                return;
            }
            this.state.historyIndex++;
            if (this.state.historyIndex >= this.state.history.size()) {
                this.state.historyIndex = -1;
                this.state.input = this.state.draft;
            } else {
                this.state.input = this.state.history.get(this.state.historyIndex);
            }
        }
        this.state.cursor = this.state.input.length();
        jumpToBottom();
    }

    private void complete() {
        if (this.passwordDisk != null) return;
        // The token being completed starts after the last space before the caret that is not
        // escaped with a backslash, so "cat my\ fi" completes "my\ fi" as one path.
        String before = this.state.input.substring(0, this.state.cursor);
        int start = 0;
        for (int index = before.length() - 1; index >= 0; index--) {
            if (before.charAt(index) == ' ' && (index == 0 || before.charAt(index - 1) != '\\')) {
                start = index + 1;
                break;
            }
        }
        String token = before.substring(start), dir;
        boolean first = before.substring(0, start).isBlank();
        List<String> candidates = new ArrayList<>();
        List<Boolean> directories = new ArrayList<>();
        String prefix;
        // When the token is the first word, it is matched as a lowercased prefix against built-in
        // and program commands, with duplicates skipped.
        if (first) {
            dir = "";
            prefix = token.toLowerCase(Locale.ROOT);
            List<String> commands = new ArrayList<>(COMMANDS);
            for (String command : ComputerProgramClientState.terminalCommands()) {
                if (!commands.contains(command)) commands.add(command);
            }
            for (String command : commands) {
                if (command.startsWith(prefix)) {
                    candidates.add(command);
                    directories.add(false);
                }
            }
        } else {
            // For a path, escaped spaces are unescaped, the part up to the last slash is kept as
            // the directory to search, and that directory is resolved against the current one.
            // Listed entries whose parent is that directory are then matched by case-insensitive
            // prefix.
            token = token.replace("\\ ", " ");
            int slash = token.lastIndexOf('/');
            dir = slash >= 0 ? token.substring(0, slash + 1) : "";
            prefix = token.substring(slash + 1);
            String target = resolve(dir.isEmpty() ? "." : dir);
            String lower = prefix.toLowerCase(Locale.ROOT);
            for (FileListing.Line entry : FileListing.lines()) {
                String path = entry.path();
                if (screen.parentDirectory(path).equals(target) && !path.equals(target)) {
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    if (name.toLowerCase(Locale.ROOT).startsWith(lower)) {
                        candidates.add(name);
                        directories.add(entry.type().equals("DIRECTORY"));
                    }
                }
            }
        }
        if (candidates.isEmpty()) return;
        String completion;
        // A single match is completed fully, ending in "/" for directories or a space otherwise.
        // With several matches the longest case-insensitive common prefix is used, taking the
        // first candidate's casing. For example, "notes" and "notebook" typed as "no" become
        // "note".
        if (candidates.size() == 1) {
            completion = dir + candidates.get(0) + (directories.get(0) ? "/" : " ");
        } else {
            String common = candidates.get(0);
            for (String candidate : candidates) {
                int length = 0;
                while (length < common.length() && length < candidate.length()
                        && Character.toLowerCase(common.charAt(length))
                        == Character.toLowerCase(candidate.charAt(length))) {
                    length++;
                }
                common = common.substring(0, length);
            }
            // When the common prefix adds nothing, the first Tab does nothing and the second and
            // later Tabs print the candidates under an echo of the current line.
            if (common.length() <= prefix.length()) {
                if (this.tabPresses++ > 0) {
                    List<String> shown = new ArrayList<>();
                    for (int i = 0; i < candidates.size(); i++) {
                        shown.add(candidates.get(i) + (directories.get(i) ? "/" : ""));
                    }
                    add(COMMAND, promptLabel() + displayInput());
                    add(SYSTEM, String.join("  ", shown));
                    jumpToBottom();
                }
                return;
            }
            completion = dir + common;
        }
        // Path completions re-escape spaces, except the trailing separator space after a completed
        // file name. The result is applied only if the whole input still fits MAX_INPUT.
        String insert = first ? completion : completion.replace(" ", "\\ ");
        if (!first && completion.endsWith(" ")) {
            insert = completion.substring(0, completion.length() - 1).replace(" ", "\\ ") + " ";
        }
        String next = this.state.input.substring(0, start) + insert + this.state.input.substring(this.state.cursor);
        if (next.length() <= MAX_INPUT) {
            this.state.input = next;
            this.state.cursor = start + insert.length();
            jumpToBottom();
        }
    }

    /**
     * Normalizes a path against the current directory: empty and "." parts are skipped, and ".."
     * pops a part but never goes above root. From "/docs", "../a/./b" resolves to "/a/b".
     */
    private String resolve(String path) {
        List<String> stack = new ArrayList<>();
        String combined = path.startsWith("/") ? path : this.state.directory + "/" + path;
        for (String part : combined.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (!stack.isEmpty()) stack.remove(stack.size() - 1);
            } else {
                stack.add(part);
            }
        }
        return stack.isEmpty() ? "/" : "/" + String.join("/", stack);
    }

    private String promptLabel() {
        return this.passwordDisk != null ? tr("password_prompt") : this.state.directory + "> ";
    }

    // region Queue, command execution, and persistence

    @Override
    void tick() {
        // Each new decryption revision is recorded, but only results flagged for the terminal are
        // printed and clear busy.
        ComputerProgramClientState.Decryption decryption = ComputerProgramClientState.lastDecryption();
        if (decryption != null && decryption.revision() != this.decryptionRevision) {
            this.decryptionRevision = decryption.revision();
            if (decryption.terminal()) {
                add(OUTPUT, TerminalText.raw("computer.antos.disks.decrypt." + decryption.code()));
                this.busy = false;
            }
        }
        // At most one access result is consumed per tick. RESULT_ERROR marks the whole response
        // as an error: it plays the error sound and turns every unstyled line into an ERROR entry.
        ComputerAccessResultPayload result = ComputerTerminalClientState.consume();
        if (result == null) return;
        this.busy = false;
        boolean error = result.result() == ComputerAccessHandler.RESULT_ERROR;
        if (error) AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
        try {
            // The response tag is decoded from the result data after its first three characters.
            // Any runtime failure in decoding or reading it becomes a single corrupted-response
            // line.
            CompoundTag response = AntmailWire.decodeTag(result.data().substring(3));
            this.state.directory = response.getStringOr("Directory", "");
            if (response.getBooleanOr("Clear", false)) {
                if (revealing()) skipReveal();
                this.state.output.clear();
                this.state.version++;
            }
            ListTag lines = response.getListOrEmpty("Lines");
            for (int index = 0; index < lines.size(); index++) {
                String line = lines.getStringOr(index, "");
                TerminalText.Styled styled = TerminalText.styled(line);
                if (styled != null) {
                    int kind = switch (styled.style()) {
                        case "error" -> ERROR;
                        case "system" -> SYSTEM;
                        case "highlight" -> DIRECTORY;
                        default -> OUTPUT;
                    };
                    appendOrQueue(kind, line, styled.speed(), styled.delay());
                    continue;
                }
                // Unstyled lines are classified by their translation key suffix: listing
                // directories, help rows, help headers, or plain output.
                String key = TerminalText.key(line);
                int kind = error ? ERROR
                        : key.endsWith("ls.directory") ? DIRECTORY
                        : key.endsWith("help.row") || key.endsWith("help.custom") ? HELP
                        : key.endsWith("help.header") ? SYSTEM
                        : OUTPUT;
                appendOrQueue(kind, line, 0, 0);
            }
            // A requested file open waits until queued output has finished revealing; pump or
            // skipReveal then performs it.
            String openPath = response.getStringOr("Open", "");
            if (!openPath.isBlank()) {
                if (this.state.queue.isEmpty()) {
                    openFile(openPath);
                } else {
                    this.state.pendingOpen = openPath;
                }
            }
        } catch (RuntimeException ignored) {
            add(ERROR, TerminalText.of("client.corrupted"));
        }
        // The file listing is refreshed after every response, since a command may have created,
        // moved or removed files.
        ComputerNetworking.listFiles();
    }

    private void openFile(String path) {
        ComputerNetworking.openFile(path);
        // Files ending in .antpaint open the PAINT window; anything else opens TEXT.
        screen.open(path.endsWith(".antpaint") ? "PAINT" : "TEXT");
    }

    private boolean revealing() {
        return this.state.typing != null || !this.state.queue.isEmpty();
    }

    /**
     * Advances the reveal. The typing entry shows speed characters per second: at speed 40, 250 ms
     * in shows 10 characters. version is bumped only when that count changes. Once finished, the
     * head of the queue waits its delay and is then appended. It becomes the new typing entry if
     * it has a speed, and zero-speed zero-delay items flush in the same call.
     */
    private void pump() {
        long now = System.currentTimeMillis();
        while (true) {
            if (this.state.typing != null) {
                int total = typingLength(this.state.typing);
                int shown = (int) Math.min(total, (now - this.state.typingStart)
                        * this.state.typingSpeed / 1_000L);
                if (shown < total) {
                    if (shown != this.state.typingShown) {
                        this.state.typingShown = shown;
                        this.state.version++;
                    }
                    return;
                }
                this.state.typing = null;
                this.state.version++;
            }
            if (this.state.queue.isEmpty()) break;
            Pending pending = this.state.queue.get(0);
            // waitUntil is set lazily the first time an item reaches the head, so its delay counts
            // from when the previous item finished, not from when it arrived.
            if (this.state.waitUntil == 0L) this.state.waitUntil = now + pending.delay();
            if (now < this.state.waitUntil) return;
            this.state.queue.remove(0);
            this.state.waitUntil = 0L;
            add(pending.entry().kind(), pending.entry().text());
            if (pending.speed() > 0) {
                this.state.typing = this.state.output.get(this.state.output.size() - 1);
                this.state.typingStart = now;
                this.state.typingSpeed = pending.speed();
                this.state.typingShown = 0;
                this.state.version++;
            }
        }
        // Reached only when nothing is typing and the queue is empty, so a deferred open happens
        // after all output is visible.
        if (this.state.pendingOpen != null) {
            String path = this.state.pendingOpen;
            this.state.pendingOpen = null;
            openFile(path);
        }
    }

    /**
     * Cached because pump asks for this length every frame; it is recomputed when the entry or the
     * language instance changes.
     */
    private int typingLength(Entry entry) {
        Object language = Language.getInstance();
        if (this.typingPlainEntry != entry || this.typingPlainLanguage != language) {
            this.typingPlainEntry = entry;
            this.typingPlainLanguage = language;
            this.typingPlainLength = TerminalText.plain(entry.text()).length();
        }
        return this.typingPlainLength;
    }

    /**
     * Appends every queued line at once in order. Clearing typing makes the partly typed entry lay
     * out in full on the next rebuild.
     */
    private void skipReveal() {
        this.state.typing = null;
        for (Pending pending : this.state.queue) add(pending.entry().kind(), pending.entry().text());
        this.state.queue.clear();
        this.state.waitUntil = 0L;
        this.state.version++;
        jumpToBottom();
        if (this.state.pendingOpen != null) {
            String path = this.state.pendingOpen;
            this.state.pendingOpen = null;
            openFile(path);
        }
    }

    private void execute() {
        // Enter during a reveal only completes the reveal. While busy, new commands are ignored,
        // but a password can still be submitted.
        if (revealing()) {
            skipReveal();
            return;
        }
        if (this.busy && this.passwordDisk == null) return;
        // Password submission: empty input is ignored, "cancel" in any case aborts, and anything
        // else is sent for the stored disk. Password mode ends either way, and the echo stays
        // masked.
        if (this.passwordDisk != null) {
            if (this.state.input.isEmpty()) return;
            AntOSUiSounds.play(AntOSUiSounds.Cue.COMMAND);
            add(COMMAND, promptLabel() + displayInput());
            if (this.state.input.equalsIgnoreCase("cancel")) {
                add(SYSTEM, TerminalText.of("client.decrypt_cancelled"));
            } else {
                ComputerNetworking.decryptDisk(this.passwordDisk, this.state.input, true);
                add(SYSTEM, TerminalText.of("client.validating"));
                this.busy = true;
                this.busySince = System.currentTimeMillis();
            }
            this.passwordDisk = null;
            clearInput();
            return;
        }
        // The echo is built before clearing the input, and masks an inline decrypt password. Blank
        // input still echoes a bare prompt line, as a shell would.
        String input = this.state.input.trim();
        String echo = promptLabel() + displayInput();
        clearInput();
        add(COMMAND, echo);
        if (input.isEmpty()) return;
        AntOSUiSounds.play(AntOSUiSounds.Cue.COMMAND);
        remember(input);

        // Split into at most 3 parts so an inline decrypt password may contain spaces.
        String[] parts = input.split("\\s+", 3);
        if (parts[0].equalsIgnoreCase("decrypt")) {
            // decrypt is handled on the client: an unparsable disk id prints the usage error, a
            // given password is sent directly, and no password switches the prompt to password
            // mode.
            Identifier disk = parts.length > 1 ? Identifier.tryParse(parts[1]) : null;
            if (disk == null) {
                add(ERROR, TerminalText.of("error.usage", "computer.antos.terminal.help.usage.decrypt"));
            } else if (parts.length == 3) {
                ComputerNetworking.decryptDisk(disk, parts[2], true);
                this.busy = true;
                this.busySince = System.currentTimeMillis();
            } else {
                this.passwordDisk = disk;
                add(SYSTEM, TerminalText.of("client.enter_password"));
            }
            return;
        }
        // Every other command goes to the server with the current directory; busy holds until tick
        // receives the result.
        ComputerNetworking.terminalCommand(this.state.directory, input);
        this.busy = true;
        this.busySince = System.currentTimeMillis();
    }

    /** Shell history deliberately excludes inline decrypt commands. */
    private void remember(String input) {
        // Password-mode input never reaches here because execute returns earlier. Consecutive
        // duplicates are collapsed, the oldest entries are dropped beyond 50, and the list is
        // saved per workspace when the keep-history preference is on.
        if (INLINE_PASSWORD.matcher(input).matches()) return;
        if (this.state.history.isEmpty()
                || !this.state.history.get(this.state.history.size() - 1).equals(input)) {
            this.state.history.add(input);
        }
        while (this.state.history.size() > MAX_HISTORY) this.state.history.remove(0);
        if (AntOSSettings.preferences().terminalKeepHistory) {
            AntOSSettings.setTerminalHistory(ComputerWorkspaceClientKey.of(),
                    this.state.history);
        }
    }

    /**
     * Clears both the in-memory and the persisted history; resetting historyIndex stops a later
     * Down from reading a removed entry.
     */
    void clearHistory() {
        this.state.history.clear();
        this.state.historyIndex = -1;
        AntOSSettings.clearTerminalHistory();
    }

    /**
     * Also discards the saved draft, so the next history browse starts from empty input.
     */
    private void clearInput() {
        this.state.input = "";
        this.state.cursor = 0;
        this.state.historyIndex = -1;
        this.state.draft = "";
        jumpToBottom();
    }

    /**
     * Appends an entry and trims the oldest beyond MAX_ENTRIES. The version bump invalidates the
     * layout, and the new-output badge is raised when the view is scrolled up.
     */
    /**
     * A line is appended at once only if it has no speed, no delay and nothing is queued ahead of
     * it. Otherwise it is queued, so lines keep their order behind slower ones.
     */
    private void appendOrQueue(int kind, String line, int speed, int delay) {
        if (speed <= 0 && delay <= 0 && this.state.queue.isEmpty()) {
            add(kind, line);
        } else {
            this.state.queue.add(new Pending(new Entry(line, kind), speed, delay));
        }
    }

    private void add(int kind, String text) {
        this.state.output.add(new Entry(text, kind));
        while (this.state.output.size() > MAX_ENTRIES) this.state.output.remove(0);
        this.state.version++;
        if (!this.state.follow) this.state.unseen = true;
    }

    /**
     * Footer notice lasts 2 seconds and overrides every other status while shown.
     */
    private void notice(String message) {
        this.notice = message;
        this.noticeUntil = System.currentTimeMillis() + 2_000L;
    }

    /**
     * All client strings are translation keys under the terminal client prefix.
     */
    private String tr(String key, Object... arguments) {
        return Component.translatable("computer.antos.terminal.client." + key, arguments).getString();
    }

    // endregion

    record Entry(String text, int kind) {}

    /**
     * One drawn row. The second string and secondX hold a help description column. entry points
     * back to the source entry so a right click can copy its full text.
     */
    private record Visual(FormattedCharSequence line, int color, int indent,
            FormattedCharSequence second, int secondColor, int secondX, Entry entry) {}

    /**
     * Cached rows plus the help column and shown count they were built with; a mismatch in either
     * forces a rebuild.
     */
    private record Layout(int helpColumn, int shown, List<Visual> rows) {}

    /**
     * A queued output line: speed is characters per second (0 or less appends it whole) and delay
     * is milliseconds to wait before it appears.
     */
    private record Pending(Entry entry, int speed, int delay) {}

    /** Output, input, history and reveal-queue state of the terminal. */
    static final class State {
        /**
         * Starts with two system lines, a ready message and a help hint.
         */
        final List<Entry> output = new ArrayList<>(List.of(
                new Entry(TerminalText.of("client.ready"), SYSTEM),
                new Entry(TerminalText.of("client.help_hint"), SYSTEM)));
        final List<String> history = new ArrayList<>();
        /**
         * Change counter: anything that alters output or the typed prefix bumps it, which is what
         * triggers layoutOutput.
         */
        int version;
        int scroll;
        int maximumScroll;
        /**
         * follow keeps the view pinned to the bottom; unseen marks output added while the view was
         * scrolled up.
         */
        boolean follow = true;
        boolean unseen;
        String input = "";
        int cursor;
        /**
         * -1 means the user is editing their own line; otherwise it indexes history, and draft
         * holds the line to restore.
         */
        int historyIndex = -1;
        String draft = "";
        String directory = "/";
        /**
         * Reveal state: queue holds pending lines, typing is the entry being typed out, and
         * typingShown its revealed character count.
         */
        final List<Pending> queue = new ArrayList<>();
        Entry typing;
        long typingStart;
        int typingSpeed;
        int typingShown;
        /**
         * 0 means the queue head has not started its delay yet; pendingOpen is a file path opened
         * once the reveal finishes.
         */
        long waitUntil;
        String pendingOpen;
    }

}
