/*
 * Renders and drives a popup listing notification history from ComputerNotificationClientState,
 * opened by a bell icon in the taskbar that carries an unread-count badge. Each frame, render
 * rebuilds the filtered list and clamps the scroll offset. It also lays the panel out against the
 * bell and registers hit areas, the panel block and the tooltip with the shared AppKit. The screen
 * then routes click, scroll, drag and release here, and these act on those registrations and on
 * the panel bounds stored by the last render. Clicking a row marks it read and opens the matching
 * app; the footer marks everything read, clears history after a second confirming click, or opens
 * notification settings.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.config.NotificationHistory;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerNotificationClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Notification history popup attached to the taskbar bell. */
final class NotificationPanel extends ComputerApp {
	/**
	 * Side of the square bell button in pixels; drawing and the click test both use it, so they
	 * cover the same square.
	 */
	static final int BELL_SIZE = 17;
	private static final int WIDTH = 236;
	/**
	 * Height of one list row; the bottom pixel is a separator, so hover and hit areas use
	 * ROW_HEIGHT - 1.
	 */
	private static final int ROW_HEIGHT = 26;
	/**
	 * Rows shown before the list scrolls; the offset is clamped to at most entries.size() -
	 * MAX_ROWS.
	 */
	private static final int MAX_ROWS = 6;
	/**
	 * Chip order; each key also names a filter_<key> translation and a case in matches, where an
	 * unlisted key falls to the default that accepts everything.
	 */
	private static final String[] FILTERS = {"all", "mail", "task", "antazon"};
	/**
	 * 11x11 mask; each '#' is filled as one pixel at a 3-pixel inset, so 3 + 11 + 3 fills the
	 * 17-pixel button.
	 */
	private static final String[] BELL = {
			".....#.....",
			"....###....",
			"...#####...",
			"..#######..",
			"..#######..",
			"..#######..",
			".#########.",
			"###########",
			"...........",
			"....###....",
			".....#....."};
	/**
	 * Absolute time for the row tooltip; withZone is needed because an Instant has no zone, and
	 * formatting its date fields would otherwise fail.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
			.withLocale(Locale.getDefault())
			.withZone(ZoneId.systemDefault());

	/**
	 * Receives this frame's hit areas, block, buttons and tooltip during render.
	 */
	final AppKit kit = new AppKit(this);
	private boolean open;
	/**
	 * Set by the first press of the clear button; reset by open, close, a filter change and a
	 * completed clear.
	 */
	private boolean confirmClear;
	private String filter = "all";
	/**
	 * Index of the first visible entry in the filtered list.
	 */
	private int offset;
	/**
	 * Panel bounds are written only by render and read by contains, click and scroll, so they
	 * describe the last drawn frame.
	 */
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;

	boolean isOpen() {
		return this.open;
	}

	boolean contains(double mouseX, double mouseY) {
		return this.open && ComputerScreen.inside(this.panelX, this.panelY, this.panelW, this.panelH, mouseX, mouseY);
	}

	/**
	 * Opening always starts at the top of the list with no pending clear confirmation.
	 */
	void open() {
		this.open = true;
		this.confirmClear = false;
		this.offset = 0;
	}

	void close() {
		this.open = false;
		this.confirmClear = false;
	}

	void toggle() {
		if (this.open) this.close();
		else this.open();
	}

	/**
	 * The bell sits 76 pixels left of the desktop's right edge and 11 below its top; render and
	 * bellClicked both use these helpers, so drawing and hit testing agree.
	 */
	static int bellX(int left, int desktopWidth) { return left + desktopWidth - 76; }

	static int bellY(int top) { return top + 11; }

	void renderBell(ThemedGraphics g, int left, int top) {
		int x = bellX(left, this.screen.desktopWidth());
		int y = bellY(top);
		boolean hover = this.screen.hovered(x, y, BELL_SIZE, BELL_SIZE);
		// While open the colours invert: the face becomes TEXT and the glyph BACKGROUND; otherwise
		// hover only changes the face and accents the border.
		g.fill(x, y, x + BELL_SIZE, y + BELL_SIZE, this.open ? Ui.TEXT : hover ? Ui.HOVER : Ui.SURFACE);
		this.screen.box(g, x, y, x + BELL_SIZE, y + BELL_SIZE, this.open || hover ? Ui.ACCENT : Ui.LINE);
		int color = this.open ? Ui.BACKGROUND : Ui.ACCENT;
		for (int row = 0; row < BELL.length; row++) {
			String line = BELL[row];
			for (int column = 0; column < line.length(); column++) {
				if (line.charAt(column) == '#') g.fill(x + 3 + column, y + 3 + row, x + 4 + column, y + 4 + row, color);
			}
		}
		long unread = ComputerNotificationClientState.unreadCount();
		if (unread <= 0L) return;
		// Counts above nine collapse to 9+ to keep the badge narrow.
		String count = unread > 9L ? "9+" : Long.toString(unread);
		float scale = 0.60F;
		// Scaled text width plus 4 pixels of padding, never below 7; e.g. a label 10 pixels wide
		// gives round(6.0) + 4 = 10.
		int badgeW = Math.max(7, Math.round(this.font.width(count) * scale) + 4);
		// The badge overhangs the bell's top-right corner by 3 pixels right and 2 up, with a
		// one-pixel BACKGROUND outline filled first.
		int badgeX = x + BELL_SIZE - badgeW + 3;
		int badgeY = y - 2;
		g.fill(badgeX - 1, badgeY - 1, badgeX + badgeW + 1, badgeY + 8, Ui.BACKGROUND);
		g.fill(badgeX, badgeY, badgeX + badgeW, badgeY + 7, Ui.ACCENT);
		// Text is scaled about the badge centre: translate there, scale, then draw shifted left by
		// half the unscaled width; popPose in finally keeps the pose stack balanced if drawing
		// throws.
		g.pose().pushPose();
		try {
			g.pose().translate(badgeX + badgeW / 2.0F, badgeY + 1.5F, 0.0F);
			g.pose().scale(scale, scale, 1.0F);
			g.drawString(this.font, Component.literal(count), -this.font.width(count) / 2, 0, Ui.BACKGROUND, false);
		} finally {
			g.pose().popPose();
		}
	}

	boolean bellClicked(int left, int top, double mouseX, double mouseY) {
		// Returning true tells the caller the click was consumed; the toggle runs as the callback
		// of AntOSUiSounds.action.
		if (!ComputerScreen.inside(bellX(left, this.screen.desktopWidth()), bellY(top), BELL_SIZE, BELL_SIZE, mouseX, mouseY)) return false;
		AntOSUiSounds.action(this::toggle);
		return true;
	}

	void render(ThemedGraphics g, int left, int top) {
		// begin is called before the open check, so it runs every frame even when nothing is
		// drawn.
		this.kit.begin();
		if (!this.open) return;
		List<NotificationHistory.Entry> entries = this.filtered();
		// Entries may have been cleared or the filter changed since the last frame; e.g. 10
		// entries allow an offset of at most 4, and 3 entries force 0.
		this.offset = Math.max(0, Math.min(this.offset, Math.max(0, entries.size() - MAX_ROWS)));
		// At least one row is kept so the empty message has room.
		int rows = Math.max(1, Math.min(MAX_ROWS, entries.size()));
		// Width caps at 236 but shrinks to leave 24 pixels on a narrow desktop.
		this.panelW = Math.min(WIDTH, this.screen.desktopWidth() - 24);
		// The popup's right edge lines up with the bell's right edge.
		this.panelX = bellX(left, this.screen.desktopWidth()) + BELL_SIZE - this.panelW;
		this.panelY = top + 34;
		// Header 20 + filter strip 23 + rows + footer 26; e.g. 6 rows give 20 + 23 + 156 + 26 =
		// 225.
		this.panelH = 20 + 23 + rows * ROW_HEIGHT + 26;
		g.fill(this.panelX - 2, this.panelY - 2, this.panelX + this.panelW + 2, this.panelY + this.panelH + 2, Ui.BACKGROUND);
		g.fill(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + this.panelH, Ui.PANEL);
		this.screen.box(g, this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + this.panelH, Ui.BORDER_STRONG);
		this.kit.block(this.panelX, this.panelY, this.panelW, this.panelH);
		this.renderHeader(g);
		this.renderFilters(g);
		// The list starts below the 20-pixel header and the 23-pixel filter strip.
		int listY = this.panelY + 43;
		int listH = rows * ROW_HEIGHT;
		if (entries.isEmpty()) {
			String empty = tr("empty");
			// Centring uses the smaller of the text width and the trim limit, so a trimmed message
			// still sits inside the panel.
			g.drawString(this.font, Component.literal(this.screen.trimToWidth(empty, this.panelW - 16)),
							this.panelX + (this.panelW - Math.min(this.panelW - 16, this.font.width(empty))) / 2, listY + 9,
							Ui.TEXT_MUTED, false);
		} else {
			boolean scrolls = entries.size() > MAX_ROWS;
			// Rows give up 7 pixels on the right for the scrollbar only when more entries exist
			// than fit.
			int rowW = this.panelW - 8 - (scrolls ? 7 : 0);
			for (int i = 0; i < rows && this.offset + i < entries.size(); i++) {
				this.renderRow(g, entries.get(this.offset + i), this.panelX + 4, listY + i * ROW_HEIGHT, rowW);
			}
			// The scrollbar callback writes offset directly, so dragging, wheel scrolling and the
			// clamp in render all work on one value.
			if (scrolls) this.kit.scrollbar(g, this.panelX + this.panelW - 9, listY + 1, listH - 2, MAX_ROWS, entries.size(),
							this.offset, entries.size() - MAX_ROWS, value -> this.offset = value);
		}
		this.renderFooter(g, listY + listH + 4);
		// The tooltip is drawn last so it covers rows and footer, and it is bounded to the desktop
		// inset by 9 pixels.
		this.kit.drawTooltip(g, left + 9, top + 9, left + this.screen.desktopWidth() - 9, top + this.screen.desktopHeight() - 9);
	}

	private void renderHeader(ThemedGraphics g) {
		g.drawString(this.font, Component.literal(tr("title")), this.panelX + 7, this.panelY + 7, Ui.TEXT_STRONG, false);
		long unread = ComputerNotificationClientState.unreadCount();
		if (unread > 0L) {
			// This count covers all history, not just the current filter.
			String label = Component.translatable("computer.antos.notifications.new", unread).getString();
			g.drawString(this.font, Component.literal(label), this.panelX + this.panelW - 7 - this.font.width(label),
							this.panelY + 7, Ui.ACCENT, false);
		}
		g.fill(this.panelX + 4, this.panelY + 20, this.panelX + this.panelW - 4, this.panelY + 21, Ui.LINE);
	}

	private void renderFilters(ThemedGraphics g) {
		int gap = 3;
		// Four chips share the width minus 8 pixels of padding and three 3-pixel gaps; e.g. 236
		// gives (236 - 8 - 9) / 4 = 54, with the remainder dropped.
		int chipW = (this.panelW - 8 - gap * (FILTERS.length - 1)) / FILTERS.length;
		for (int i = 0; i < FILTERS.length; i++) {
			String key = FILTERS[i];
			int x = this.panelX + 4 + i * (chipW + gap);
			int y = this.panelY + 23;
			// Each chip counts unread entries over the whole history every frame; the all chip
			// shows no number, since the header already does.
			long unread = ComputerNotificationClientState.history().entries().stream().filter(entry -> !entry.read() && matches(entry, key)).count();
			String label = tr("filter_" + key) + (unread > 0L && !key.equals("all") ? " " + unread : "");
			this.screen.drawFilterButton(g, x, y, chipW, this.filter.equals(key), label);
			// Switching filter resets scrolling and any pending clear confirmation.
			this.kit.hit(x, y, chipW, 17, () -> AntOSUiSounds.action(() -> {
				this.filter = key;
				this.offset = 0;
				this.confirmClear = false;
			}));
		}
	}

	private void renderRow(ThemedGraphics g, NotificationHistory.Entry entry, int x, int y, int w) {
		boolean hover = this.kit.hovered(x, y, w, ROW_HEIGHT - 1);
		if (hover) g.fill(x, y, x + w, y + ROW_HEIGHT - 1, Ui.HOVER);
		// Unread entries get a 2-pixel accent bar on the left edge.
		if (!entry.read()) g.fill(x, y + 3, x + 2, y + ROW_HEIGHT - 4, Ui.ACCENT);
		this.renderIcon(g, entry, x + 5, y + 4);
		String time = relativeTime(entry.receivedAt());
		int timeW = this.font.width(time);
		int textX = x + 26;
		// Text starts after the 16-pixel icon; the title is trimmed to leave room for the
		// right-aligned time plus a 6-pixel gap, while the message line gets the full width.
		int textW = w - 26 - 4;
		g.drawString(this.font, Component.literal(this.screen.trimToWidth(entry.title(), textW - timeW - 6)), textX, y + 4,
						entry.read() ? Ui.TEXT : Ui.TEXT_STRONG, false);
		g.drawString(this.font, Component.literal(time), x + w - 4 - timeW, y + 4, Ui.TEXT_MUTED, false);
		g.drawString(this.font, Component.literal(this.screen.trimToWidth(entry.message(), textW)), textX, y + 15,
						Ui.TEXT_MUTED, false);
		g.fill(x + 26, y + ROW_HEIGHT - 1, x + w, y + ROW_HEIGHT, Ui.SURFACE);
		// The tooltip shows the untrimmed message and the absolute time.
		if (hover) this.kit.tooltip(entry.message() + "\n" + DATE.format(Instant.ofEpochMilli(entry.receivedAt())));
		this.kit.hit(x, y, w, ROW_HEIGHT - 1, () -> AntOSUiSounds.action(() -> this.activate(entry)));
	}

	private void renderIcon(ThemedGraphics g, NotificationHistory.Entry entry, int x, int y) {
		// Fallback order: a mail with a source draws a profile avatar; else an item or entity
		// icon, if either is set and asset renders it; else the desktop icon of the kind's app, or
		// the settings icon for kinds with no app.
		if (entry.kind().equals("mail") && !entry.source().isBlank()) {
			ProfileAvatar.draw(this, g, entry.source(), entry.iconItem(), entry.iconEntity(), x, y, 16);
			return;
		}
		if ((!entry.iconItem().isBlank() || !entry.iconEntity().isBlank()) && this.asset(g, entry, x, y)) {
			return;
		}
		String app = app(entry.kind());
        Identifier id = Identifier.fromNamespaceAndPath("antos", "textures/gui/desktop/" + (app.isEmpty() ? "settings" : app.toLowerCase(Locale.ROOT)) + ".png");
		PixelIcons.draw(g, id, x, y, 16);
	}

	private boolean asset(ThemedGraphics g, NotificationHistory.Entry entry, int x, int y) {
		// The screen's archiveGreenTint is switched off for this draw and restored in finally, so
		// the shared flag keeps its value even if rendering throws.
		boolean previousTint = this.screen.archiveGreenTint;
		this.screen.archiveGreenTint = false;
		try {
			return this.screen.renderArchiveAsset(g, entry.iconItem(), entry.iconEntity(), "", "", x + 8, y + 8, 16, 0.0F, 0.9F);
		} finally {
			this.screen.archiveGreenTint = previousTint;
		}
	}

	private void renderFooter(ThemedGraphics g, int y) {
		g.fill(this.panelX + 4, y - 3, this.panelX + this.panelW - 4, y - 2, Ui.LINE);
		NotificationHistory history = ComputerNotificationClientState.history();
		// The settings button exists only while the SETTINGS app is enabled, and the footer width
		// is split between 2 or 3 buttons to match.
		boolean settings = AntOSSettings.appEnabled("SETTINGS");
		int gap = 4;
		int count = settings ? 3 : 2;
		int buttonW = (this.panelW - 8 - gap * (count - 1)) / count;
		int x = this.panelX + 4;
		// Read all is enabled only while something is unread.
		this.kit.button(g, x, y, buttonW, 17, tr("read_all"), false, history.unreadCount() > 0L,
						ComputerNotificationClientState::markAllRead);
		x += buttonW + gap;
		// Clear takes two clicks: the first arms confirmClear and relabels the button, the second
		// clears history and resets scrolling; it is disabled while history is empty.
		this.kit.button(g, x, y, buttonW, 17, tr(this.confirmClear ? "confirm_clear" : "clear"),
						this.confirmClear, !history.entries().isEmpty(), () -> {
							if (!this.confirmClear) {
								this.confirmClear = true;
								return;
							}
							ComputerNotificationClientState.clearHistory();
							this.confirmClear = false;
							this.offset = 0;
						});
		if (!settings) return;
		x += buttonW + gap;
		// The panel closes before notification settings open.
		this.kit.button(g, x, y, buttonW, 17, tr("settings"), false, true, () -> {
			this.close();
			this.screen.openNotificationSettings();
		});
	}

	private void activate(NotificationHistory.Entry entry) {
		// The entry is marked read even when no app opens.
		ComputerNotificationClientState.markRead(entry.id());
		String app = app(entry.kind());
		// Kinds with no app and disabled apps stop here, and the panel stays open.
		if (app.isEmpty() || !AntOSSettings.appEnabled(app)) return;
		this.close();
		this.screen.open(app);
		// Antazon is also passed the entry kind, order or sale, after the app opens.
		if (app.equals("ANTAZON")) this.screen.session.antazon.openNotification(entry.kind());
	}

	/**
	 * Every click while open is consumed: inside the panel only the left button reaches the kit,
	 * and outside it the panel closes.
	 */
	boolean click(double mouseX, double mouseY, int button) {
		if (!this.open) return false;
		if (ComputerScreen.inside(this.panelX, this.panelY, this.panelW, this.panelH, mouseX, mouseY)) {
			if (button == 0) this.kit.click(mouseX, mouseY, button);
			return true;
		}
		this.close();
		return true;
	}

	boolean scroll(double mouseX, double mouseY, double amount) {
		if (!this.open || !ComputerScreen.inside(this.panelX, this.panelY, this.panelW, this.panelH, mouseX, mouseY)) return false;
		// Each wheel event moves exactly one row whatever its magnitude, with positive amounts
		// moving toward the top, clamped to 0..size - MAX_ROWS.
		this.offset = Math.max(0, Math.min(Math.max(0, this.filtered().size() - MAX_ROWS), this.offset - (int) Math.signum(amount)));
		return true;
	}

	boolean drag(double mouseY) {
		// Drag and release are consumed only while the kit reports a scrollbar drag.
		if (!this.kit.draggingScrollbar()) return false;
		this.kit.drag(mouseY);
		return true;
	}

	boolean release() {
		if (!this.kit.draggingScrollbar()) return false;
		this.kit.release();
		return true;
	}

	private List<NotificationHistory.Entry> filtered() {
		// Built fresh from history on each call, so render and scroll always see the current
		// entries.
		return ComputerNotificationClientState.history().entries().stream().filter(entry -> matches(entry, this.filter)).toList();
	}

	private static boolean matches(NotificationHistory.Entry entry, String filter) {
		return switch (filter) {
			case "mail" -> entry.kind().equals("mail");
			case "task" -> entry.kind().equals("task");
			// Covers both kinds that app maps to ANTAZON.
			case "antazon" -> entry.kind().equals("order") || entry.kind().equals("sale");
			default -> true;
		};
	}

	/**
	 * An empty result means no app; activate stops on it and renderIcon draws the settings icon.
	 */
	private static String app(String kind) {
		return switch (kind) {
			case "mail" -> "ANTMAIL";
			case "task" -> "TASKS";
			case "order", "sale" -> "ANTAZON";
			default -> "";
		};
	}

	private static String relativeTime(long receivedAt) {
		// Future timestamps clamp to zero and read as now; e.g. 5400 seconds is under a day and
		// shows 5400 / 3600 = 1 hour, rounded down.
		long seconds = Math.max(0L, (System.currentTimeMillis() - receivedAt) / 1000L);
		if (seconds < 60L) return tr("time_now");
		if (seconds < 3_600L) return Component.translatable("computer.antos.notifications.time_minutes", seconds / 60L).getString();
		if (seconds < 86_400L) return Component.translatable("computer.antos.notifications.time_hours", seconds / 3_600L).getString();
		return Component.translatable("computer.antos.notifications.time_days", seconds / 86_400L).getString();
	}

	private static String tr(String key) { return Component.translatable("computer.antos." + "notifications" + "." + key).getString(); }
}
