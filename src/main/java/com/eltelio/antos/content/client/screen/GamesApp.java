/*
 * Draws a computer window that lists the games and disk programs available to the player and opens
 * either a game session or a server-driven text program. Each frame `render` rebuilds the
 * clickable regions in `hits` and the `kit` widgets, and the later `click`, `key` and `scroll`
 * calls act on what that frame drew. A game runs as a client-side `ComputerGame.Session` cached
 * per game id until it is closed. A program is a JSON run fetched through
 * `ComputerProgramClientState`: choices go out through `ComputerNetworking`, and `tick` polls for
 * fresh state. Library layout and program text wrapping are cached and rebuilt only when their
 * inputs change.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.api.client.game.ComputerGameRegistry;
import com.eltelio.antos.api.client.game.GameIcon;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerProgramClientState;
import com.eltelio.antos.content.client.ComputerWorkspaceClientKey;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.game.GameIcons;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Library of installed games and disk programs, plus the open game or program view. */
final class GamesApp extends ComputerApp {
	/**
	 * A clickable rectangle recorded while drawing; `click` runs the action of the first rectangle
	 * containing the mouse.
	 */
	private record Hit(int x, int y, int width, int height, Runnable action) {}

	/**
	 * One library row, where `program` chooses between opening a game and starting a program.
	 */
	private record Entry(Identifier id, String title, String kind, GameIcon icon,
			boolean program) {}

	/**
	 * Holds one live session per game id, created on first use and dropped by `closeGame`, so
	 * reopening a closed game starts fresh.
	 */
	private final Map<Identifier, ComputerGame.Session> gameSessions = new HashMap<>();
	/**
	 * Cleared at the start of every render, so it only ever holds targets from the most recent
	 * frame.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private final AppKit kit = new AppKit(this);
	/**
	 * Games come first, then programs, so an index below the game count is always a game; `focus`
	 * and layout cell indices refer to this list.
	 */
	private List<Entry> entries = List.of();
	private ArchiveLayout layout;
	/**
	 * keyboardFocus tells whether the focus outline is shown; revealFocus asks the next library
	 * render to scroll the focused cell into view.
	 */
	private boolean layoutGallery, keyboardFocus, revealFocus;
	/**
	 * layoutGames starts at -1 so the first render always builds a layout; focus -1 means nothing
	 * is focused.
	 */
	private int layoutGames = -1, libraryScroll, focus = -1;
	private Identifier programId;
	private int scroll, maximumScroll;
	/**
	 * pendingSequence is -1 when no choice is waiting for the server; otherwise it holds the
	 * sequence of the run the last choice was sent for.
	 */
	private int ticks, pendingSequence = -1;
	private String programKey = "", pendingRun = "";
	private int gameX, gameY, gameWidth, gameHeight;
	/**
	 * Cache keys for the wrapped program text below: the run object, the width it was wrapped to
	 * and the active language instance.
	 */
	private JsonObject layoutRun;
	private int layoutWidth;
	private Object layoutLanguage;
	private List<FormattedCharSequence> layoutLines = List.of();
	private List<List<FormattedCharSequence>> layoutWrapped = List.of();

	@Override
	void render(ThemedGraphics g, ComputerScreen.Window window, int x, int y, int w, int h, int mx, int my) {
		// Drops last frame's targets before any button of this frame is added.
		hits.clear();
		if (window.gameOpen) {
			button(g, x, y, 48, 18, "< BACK", mx, my, () -> closeGame(window));
			Identifier id = Identifier.tryParse(window.gameId);
			ComputerGame game = id == null ? null : ComputerGameRegistry.get(id);
			if (game != null) {
				GameIconRenderer.render(screen, g, game.icon(), x + 55, y + 3, 12,
						(int) (System.currentTimeMillis() / 50L), false);
				g.drawString(font, Component.literal(this.screen.trimToWidth(
								game.title(), w - 76)), x + 71, y + 5, Ui.TEXT_STRONG, false);
			}
			// The game area begins 26 pixels below the header and is at least 1 pixel tall; the
			// values are kept for `click`, which forwards mouse coordinates relative to them.
			gameX = x; gameY = y + 26; gameWidth = w; gameHeight = Math.max(1, h - 26);
			this.screen.enableComputerScissor(g, gameX, gameY, gameX + gameWidth, gameY + gameHeight);
			try {
				// The session receives mouse coordinates relative to the game area; the finally
				// block turns the scissor off even if the game throws.
				gameSession(window).ifPresent(session -> session.render(
						g, font, gameX, gameY, gameWidth, gameHeight,
						mx - gameX, my - gameY));
			} finally {
				g.disableScissor();
			}
			return;
		}
		if (window.programOpen) {
			renderProgram(g, x, y, w, h, mx, my);
			return;
		}

		renderLibrary(g, window, x, y, w, h);
	}

	private void renderLibrary(ThemedGraphics g, ComputerScreen.Window window,
			int x, int y, int w, int h) {
		// The entry list is rebuilt every frame, so disks inserted or activated in the meantime
		// show up immediately.
		boolean gallery = screen.session.gamesGallery;
		var games = new ArrayList<Entry>();
		installedGames().forEach(game -> games.add(new Entry(game.id(),
				game.title(), tr("kind.game"), game.icon(), false)));
		var programs = new ArrayList<Entry>();
		installedPrograms().forEach(program -> programs.add(new Entry(program.id(),
				Component.translatable(program.title()).getString(),
				program.type().toUpperCase(Locale.ROOT), GameIcons.program(program.type()), true)));
		var all = new ArrayList<>(games);
		all.addAll(programs);
		entries = List.copyOf(all);
		// The layout is rebuilt only when the size, view mode, game count or total entry count
		// changes; comparing the cell count catches a change in the program count alone.
		if (layout == null || layout.width() != w || layout.height() != h
				|| layoutGallery != gallery || layoutGames != games.size()
				|| layout.cells().size() != entries.size()) {
			layout = ArchiveLayout.create(w, h, gallery, games.size(), programs.size());
			layoutGallery = gallery; layoutGames = games.size();
		}
		// If the list shrank, focus is clamped to the last entry; with no entries it becomes -1.
		focus = Math.min(focus, entries.size() - 1);
		libraryScroll = Math.max(0, Math.min(layout.maximumScroll(), libraryScroll));
		if (revealFocus) {
			// Revealing happens after the clamp, so a view switch or keyboard move scrolls to a
			// valid cell.
			libraryScroll = layout.reveal(focus, libraryScroll);
			revealFocus = false;
		}

		kit.begin();
		g.drawString(font, Component.literal(this.screen.trimToWidth(Component.translatable(
				"computer.antos.programs.library").getString(), w - 50)), x, y + 5,
				Ui.TEXT_STRONG, false);
		kit.iconButton(g, x + w - 39, y, 18, FileExplorerApp.icon("archive_list"),
				!gallery, true, tr("list_view"), () -> setGallery(false));
		kit.iconButton(g, x + w - 18, y, 18, FileExplorerApp.icon("archive_grid"),
				gallery, true, tr("icon_view"), () -> setGallery(true));
		g.drawString(font, Component.literal(this.screen.trimToWidth(Component.translatable(
				"computer.antos.programs.library_hint").getString(), w - 8)), x, y + 25,
				Ui.TEXT_MUTED, false);

		int top = y + 42;
		int bottom = top + layout.viewportHeight();
		if (entries.isEmpty()) {
			g.drawString(font, Component.translatable("computer.antos.programs.empty"),
					x + 6, top + 12, Ui.TEXT, false);
			g.drawString(font, Component.translatable("computer.antos.programs.find_disks"),
					x + 6, top + 27, Ui.TEXT_MUTED, false);
		}

		// Animation frame counter at 20 per second for the icons; it shadows the polling `ticks`
		// field.
		int ticks = (int) (System.currentTimeMillis() / 50L);
		this.screen.enableComputerScissor(g, x, top, x + w - 8, bottom);
		// Clipping the kit as well keeps hover and hits inside the scrolled viewport, in step with
		// the scissor.
		kit.clip(x, top, w - 8, layout.viewportHeight());
		try {
			for (ArchiveLayout.Section section : layout.sections()) {
				int sy = top + section.y() - libraryScroll;
				// Section headers are treated as 14 pixels tall; those fully above or below the
				// viewport are skipped.
				if (sy + 14 <= top || sy >= bottom) continue;
				String label = tr(section.folders() ? "section.games" : "section.programs");
				g.drawString(font, Component.literal(label), x + 3, sy + 3,
						Ui.TEXT_MUTED, false);
				g.fill(x + 8 + font.width(label), sy + 7, x + w - 12, sy + 8, Ui.LINE);
			}
			for (ArchiveLayout.Cell cell : layout.cells()) {
				int cy = top + cell.y() - libraryScroll;
				// Cells wholly outside the viewport are neither drawn nor made clickable.
				if (cy + cell.height() <= top || cy >= bottom) continue;
				renderCell(g, window, entries.get(cell.index()), cell.index(), gallery,
						x + cell.x(), cy, cell.width() - 3, cell.height() - 2, ticks);
			}
		} finally {
			kit.unclip();
			g.disableScissor();
		}
		// The thumb callback writes `libraryScroll` directly, and the next render clamps it.
		kit.scrollbar(g, x + w - 4, top, layout.viewportHeight(),
				layout.viewportHeight(), layout.contentHeight(), libraryScroll,
				layout.maximumScroll(), value -> libraryScroll = value);
		g.fill(x, y + h - 11, x + w, y + h - 10, Ui.LINE);
		g.drawString(font, Component.literal(this.screen.trimToWidth(tr("summary",
				games.size(), programs.size()), w - 8)), x + 3, y + h - 8,
				Ui.TEXT_MUTED, false);
		kit.drawTooltip(g, x, y, x + w, y + h);
	}

	private void renderCell(ThemedGraphics g, ComputerScreen.Window window, Entry entry,
			int index, boolean gallery, int x, int y, int w, int h, int ticks) {
		// Gallery cells always have a background; list rows get one only when hovered or focused.
		boolean hover = kit.hovered(x, y, w, h);
		boolean focused = keyboardFocus && index == focus;
		if (gallery || hover || focused) g.fill(x, y, x + w, y + h, hover ? Ui.HOVER : Ui.PANEL);
		if (focused) kit.outline(g, x, y, w, h, Ui.FOCUS);
		int art = gallery ? 36 : 26;
		int artX = gallery ? x + (w - art) / 2 : x + 3;
		int artY = gallery ? y + (hover ? 3 : 4) : y + 2;
		GameIconRenderer.render(screen, g, entry.icon(), artX, artY, art,
				ticks, hover || focused);
		// List mode keeps 52 pixels for the 26-pixel icon on the left and the ">" marker on the
		// right.
		int textWidth = gallery ? w - 10 : w - 52;
		String title = this.screen.trimToWidth(entry.title(), textWidth);
		String kind = this.screen.trimToWidth(entry.kind(), textWidth);
		if (gallery) {
			g.drawString(font, Component.literal(title),
					x + (w - font.width(title)) / 2, y + 45,
					Ui.TEXT_STRONG, false);
			g.drawString(font, Component.literal(kind),
					x + (w - font.width(kind)) / 2, y + 56,
					Ui.TEXT_MUTED, false);
		} else {
			g.drawString(font, Component.literal(title), x + 36, y + 5,
					Ui.TEXT_STRONG, false);
			g.drawString(font, Component.literal(kind), x + 36, y + 16,
					Ui.TEXT_MUTED, false);
			g.drawString(font, Component.literal(">"), x + w - 10, y + 11,
					hover || focused ? Ui.ACCENT : Ui.TEXT, false);
		}
		// Shows the full title only when trimming actually shortened it.
		if (hover && !title.equals(entry.title())) kit.tooltip(entry.title());
		kit.hit(x, y, w, h, () -> {
			// A mouse open moves the focus here but hides the keyboard outline.
			focus = index;
			keyboardFocus = false;
			open(window, entry);
		});
	}

	private void open(ComputerScreen.Window window, Entry entry) {
		// Every open starts the program view at the top.
		scroll = 0;
		if (entry.program()) openProgram(entry.id());
		else {
			window.gameId = entry.id().toString();
			window.gameOpen = true;
		}
	}

	private void setGallery(boolean gallery) {
		if (screen.session.gamesGallery == gallery) return;
		// Without a focus, carry the first visible cell over to the new view.
		if (focus < 0 && layout != null) {
			layout.cells().stream()
					.filter(cell -> cell.y() + cell.height() > libraryScroll)
					.findFirst().ifPresent(cell -> focus = cell.index());
		}
		screen.session.gamesGallery = gallery;
		// The new layout is built on the next render, which then scrolls the carried focus into
		// view.
		revealFocus = true;
	}

	private static String tr(String key, Object... args) {
		return Component.translatable("computer.antos.programs." + key, args).getString();
	}

	private void renderProgram(ThemedGraphics g, int x, int y, int w, int h, int mx, int my) {
		button(g, x, y, 48, 18, "< BACK", mx, my, this::back);
		ComputerProgramClientState.Definition definition =
				ComputerProgramClientState.definition(programId);
		String title = definition == null ? String.valueOf(programId)
				: Component.translatable(definition.title()).getString();
		g.drawString(font, Component.literal(this.screen.trimToWidth(title, w - 60)), x + 58, y + 5,
				Ui.TEXT_STRONG, false);

		JsonObject run = ComputerProgramClientState.run();
		// Shows the loading message until a run exists; a run whose "program" field names another
		// program is treated the same way, while a run with no such field counts as current.
		if (run == null || run.has("program") && !value(run, "program").equals(String.valueOf(programId))) {
			g.drawString(font, Component.translatable("computer.antos.programs.loading"), x + 8, y + 42, Ui.TEXT, false);
			return;
		}

		String status = value(run, "status");
		// A new run id or sequence means the server has answered the pending choice, so choices
		// become hoverable and clickable again.
		if (!value(run, "run").equals(pendingRun) || number(run, "sequence") != pendingSequence) {
			pendingSequence = -1;
		}
		// The run counts as finished for a status ending in "_done", for "aborted", or when no
		// choices are sent, and then a restart row is added.
		boolean done = status.endsWith("_done") || status.equals("aborted") || !run.has("choices");
		Object language = Language.getInstance();
		// The run is compared by reference, so any newly received run object is wrapped again even
		// if its content is unchanged.
		if (run != layoutRun || w != layoutWidth || language != layoutLanguage) {
			var builtLines = new ArrayList<FormattedCharSequence>();
			String text = value(run, "text");
			// Program text and choices arrive as translation keys.
			if (!text.isEmpty()) {
				builtLines.addAll(font.split(Component.translatable(text), w - 30));
			}
			if (status.equals("quiz_done")) {
				builtLines.addAll(font.split(Component.translatable(
						"computer.antos.programs.score", number(run, "score"),
						number(run, "total")), w - 30));
			}
			if (run.has("ending")) {
				builtLines.addAll(font.split(Component.translatable(
						"computer.antos.programs.ending", value(run, "ending")), w - 30));
			}
			if (run.has("password")) {
				builtLines.addAll(font.split(Component.translatable(
						"computer.antos.programs.password", value(run, "password")), w - 30));
			}
			// Only statuses other than quiz, adventure and the finished ones get their own
			// translated status line.
			if (!status.equals("quiz") && !status.equals("adventure") && !status.endsWith("_done")) {
				builtLines.addAll(font.split(Component.translatable(
						"computer.antos.programs.status." + status), w - 30));
			}
			var builtChoices = new ArrayList<String>();
			if (run.has("choices")) run.getAsJsonArray("choices")
					.forEach(choice -> builtChoices.add(choice.getAsString()));
			layoutLines = List.copyOf(builtLines);
			layoutWrapped = builtChoices.stream().map(choice -> font.split(
					Component.translatable(choice), w - 48)).toList();
			layoutRun = run; layoutWidth = w; layoutLanguage = language;
		}
		var lines = layoutLines;
		if (status.equals("quiz")) {
			g.drawString(font, Component.translatable("computer.antos.programs.question",
					number(run, "question_number"), number(run, "total")),
					x + 8, y + 27, Ui.TEXT, false);
		} else {
			g.drawString(font, Component.translatable("computer.antos.programs.console"),
					x + 8, y + 27, Ui.TEXT, false);
		}

		int top = y + 44;
		int bodyHeight = Math.max(1, h - 50);
		panel(g, x, top, w, bodyHeight, false);
		// The preview is 0 pixels without an item or entity, 60 pixels for an item alone and 108
		// whenever an entity is set.
		int preview = value(run, "item").isBlank() && value(run, "entity").isBlank()
				? 0 : value(run, "entity").isBlank() ? 60 : 108;
		// For example, no preview, three text lines and a 14-pixel gap give 47; two one-line
		// choices of max(26, 23) + 4 = 30 each give 107; a finished run adds 34 for 141; a
		// 100-pixel body then allows 141 - 100 + 12 = 53 pixels of scroll.
		int total = preview + lines.size() * 11 + 14;
		var wrapped = layoutWrapped;
		for (var row : wrapped) total += Math.max(26, row.size() * 11 + 12) + 4;
		if (done) total += 34;
		maximumScroll = Math.max(0, total - bodyHeight + 12);
		scroll = Math.max(0, Math.min(scroll, maximumScroll));
		screen.enableComputerScissor(g, x + 2, top + 2, x + w - 7, top + bodyHeight - 2);

		int cursor = top + 8 - scroll;
		if (preview > 0) {
			boolean previousTint = this.screen.archiveGreenTint;
			// The tint is on unless the run explicitly sends "green_tint" false, and the screen's
			// own setting is restored right after the preview.
			this.screen.archiveGreenTint = !run.has("green_tint")
					|| run.get("green_tint").getAsBoolean();
			this.screen.renderArchivePreview(g, value(run, "item"), value(run, "entity"),
					"", x + 8, cursor, w - 24);
			this.screen.archiveGreenTint = previousTint;
			cursor += preview;
		}
		for (FormattedCharSequence line : lines) {
			g.drawString(font, line, x + 10, cursor, Ui.TEXT, false);
			cursor += 11;
		}

		cursor += 14;
		for (int index = 0; index < wrapped.size(); index++) {
			var row = wrapped.get(index);
			int height = Math.max(26, row.size() * 11 + 12);
			int rowTop = cursor;
			int choice = index;
			// The hit area is cut to the visible part of the body, so a partly scrolled choice can
			// only be clicked where it can be seen.
			int hitTop = Math.max(rowTop, top + 2);
			int hitBottom = Math.min(rowTop + height, top + bodyHeight - 2);
			// While a choice is pending, rows are not highlighted on hover.
			boolean hovered = pendingSequence < 0 && ComputerScreen.inside(
					x + 8, rowTop, w - 24, height, mx, my);
			panel(g, x + 8, rowTop, w - 24, height, hovered);
			g.drawString(font, Component.literal((index + 1) + ">"), x + 14, rowTop + 7,
					Ui.TEXT_STRONG, false);
			for (int line = 0; line < row.size(); line++) {
				g.drawString(font, row.get(line), x + 34, rowTop + 7 + line * 11, Ui.TEXT, false);
			}
			if (hitBottom > hitTop) hits.add(new Hit(x + 8, hitTop, w - 24,
					hitBottom - hitTop, () -> choose(choice)));
			cursor += height + 4;
		}
		if (done) {
			int restartTop = cursor;
			panel(g, x + 8, restartTop, w - 24, 26,
					ComputerScreen.inside(x + 8, restartTop, w - 24, 26, mx, my));
			g.drawString(font, Component.translatable("computer.antos.programs.restart"), x + 16, restartTop + 8,
					Ui.TEXT_STRONG, false);
			// Unlike the choices, restart is clickable only when its whole row is inside the body.
			if (restartTop >= top + 2 && restartTop + 26 <= top + bodyHeight - 2) {
				hits.add(new Hit(x + 8, restartTop, w - 24, 26, () -> openProgram(programId)));
			}
		}
		g.disableScissor();
		screen.drawScrollbar(g, x + w - 4, top + 4, bodyHeight - 8,
				bodyHeight, total, scroll, maximumScroll);
	}

	void openProgram(Identifier id) {
		var window = screen.activeWindow;
		// Only acts when the active window is a games window.
		if (window == null || !window.type.equals("GAMES")) return;
		programId = id;
		window.programOpen = true;
		window.gameOpen = false;
		scroll = 0;
		ticks = 0;
		pendingSequence = -1;
		// Records the current workspace key so the next `tick` does not treat it as changed and
		// send an extra request.
		programKey = ComputerWorkspaceClientKey.of();
		// Clearing the stale run makes the view show loading until the server answers
		// `startProgram`.
		ComputerProgramClientState.clearRun();
		ComputerNetworking.startProgram(id);
	}

	private void choose(int index) {
		JsonObject run = ComputerProgramClientState.run();
		// Ignores input while a choice is pending or when the index is beyond the offered choices,
		// so a repeated key or click sends only one request per sequence.
		if (run == null || pendingSequence >= 0 || !run.has("run") || !run.has("choices")
				|| index >= run.getAsJsonArray("choices").size()) return;
		pendingRun = value(run, "run");
		pendingSequence = number(run, "sequence");
		// A chosen step starts again at the top of the text.
		scroll = 0;
		ComputerNetworking.chooseProgram(pendingRun, pendingSequence, index);
	}

	private void back() {
		if (screen.activeWindow != null) screen.activeWindow.programOpen = false;
		scroll = 0;
		pendingSequence = -1;
	}

	/** Default games, plus disk games whose disk is present and activated; all games when unlocked. */
	private List<ComputerGame> installedGames() {
		List<Identifier> disks = screen.physicalDisks();
		var activated = ComputerArchiveUnlockClientState.activatedDisks();
		if (ComputerGuideData.unlockAllGameEntries()) {
			return ComputerGameRegistry.all().stream().toList();
		}
		return ComputerGameRegistry.all().stream().filter(game ->
				game.includedByDefault() || (game.diskId() != null
						&& disks.contains(game.diskId())
						&& activated.contains(game.diskId()))).toList();
	}

	/** Programs from present, activated disks plus programs granted directly. */
	private List<ComputerProgramClientState.Definition> installedPrograms() {
		var activated = ComputerArchiveUnlockClientState.activatedDisks();
		// A disk contributes programs only when it is inserted and activated; ids listed by
		// several disks are kept once.
		List<Identifier> available = screen.physicalDisks().stream()
				.filter(activated::contains).map(ComputerGuideData::disk)
				.filter(Objects::nonNull).flatMap(disk -> disk.features().programs().stream())
				.distinct().toList();
		var granted = ComputerProgramClientState.grantedPrograms();
		return ComputerProgramClientState.definitions().stream()
				.filter(program -> available.contains(program.id())
						|| granted.contains(program.id())).toList();
	}

	@Override
	void tick(ComputerScreen.Window window) {
		// A game is ticked only while open; the polling below runs only while a program is open.
		if (window.gameOpen) gameSession(window).ifPresent(ComputerGame.Session::tick);
		if (!window.programOpen) return;
		ticks++;
		String key = ComputerWorkspaceClientKey.of();
		// A changed workspace key resets the counter and requests state at once.
		if (!key.equals(programKey)) {
			programKey = key;
			ticks = 0;
			ComputerNetworking.requestProgramState();
		} else if (ticks % (ComputerProgramClientState.run() == null ? 40 : 400) == 0) {
			ComputerNetworking.requestProgramState();
		}
	}

	private void closeGame(ComputerScreen.Window window) {
		// Closes the session before dropping it, so the next `gameSession` call creates a new one.
		gameSession(window).ifPresent(ComputerGame.Session::close);
		gameSessions.remove(Identifier.tryParse(window.gameId));
		window.gameOpen = false;
	}

	Optional<ComputerGame.Session> gameSession(ComputerScreen.Window window) {
		if (window == null || window.gameId == null) return Optional.empty();
		Identifier id = Identifier.tryParse(window.gameId);
		ComputerGame game = id == null ? null : ComputerGameRegistry.get(id);
		if (game == null) return Optional.empty();
		// Lazily creates the session, so merely rendering or ticking an open game starts it.
		return Optional.of(gameSessions.computeIfAbsent(id, ignored -> game.create()));
	}

	@Override
	boolean click(ComputerScreen.Window window, double mx, double my, int button,
			int x, int y, int width, int height) {
		if (window.gameOpen) {
			// The game view's only hit is the back button, checked before the click is passed to
			// the game.
			if (button == 0) for (Hit h : List.copyOf(hits)) {
				if (ComputerScreen.inside(h.x(), h.y(), h.width(), h.height(), mx, my)) {
					h.action().run();
					return true;
				}
			}
			if (ComputerScreen.inside(gameX, gameY, gameWidth, gameHeight, mx, my)) {
				gameSession(window).ifPresent(session -> session.mouseClicked(
						mx - gameX, my - gameY, button));
			}
			// Clicks are always consumed while a game is open, even outside the game area.
			return true;
		}
		if (window.programOpen) {
			if (button != 0) return true;
			// Iterates a copy, so an action that opens or restarts a program cannot disturb the
			// loop.
			for (Hit h : List.copyOf(hits)) {
				if (ComputerScreen.inside(h.x(), h.y(), h.width(), h.height(), mx, my)) {
					h.action().run();
					break;
				}
			}
			return true;
		}
		if (button == 0) kit.click(mx, my, button);
		return true;
	}

	void drag(double my) { kit.drag(my); }

	void release() { kit.release(); }

	@Override
	boolean scroll(ComputerScreen.Window window, double mx, double my, double amount) {
		if (window.programOpen) {
			// Each wheel step moves 22 pixels whatever its size; a positive amount scrolls toward
			// the top.
			scroll = Math.max(0, Math.min(maximumScroll,
					scroll - (int) Math.signum(amount) * 22));
		} else if (!window.gameOpen && layout != null) {
			// The library moves 16 pixels per wheel step and is clamped to the layout's range.
			libraryScroll = Math.max(0, Math.min(layout.maximumScroll(),
					libraryScroll - (int) Math.signum(amount) * 16));
		}
		return true;
	}

	@Override
	boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
		// Typed characters only go to an open game; the library and programs ignore them.
		return window.gameOpen && gameSession(window)
				.map(session -> session.charTyped(codePoint)).orElse(false);
	}

	@Override
	boolean key(ComputerScreen.Window window, int keyCode, int scanCode, int modifiers) {
		if (window.programOpen) {
			if (keyCode == 41) { back(); return true; } // Escape returns to the list.
			// Codes 30 to 37 pick choices 0 to 7, and 89 to 96 map to the same indices.
			if (keyCode >= 30 && keyCode <= 37) { choose(keyCode - 30); return true; }
			if (keyCode >= 89 && keyCode <= 96) { choose(keyCode - 89); return true; }
			if (keyCode == 81 || keyCode == 82) {
				// Code 81 scrolls 22 pixels down and 82 scrolls 22 pixels up.
				scroll = Math.max(0, Math.min(maximumScroll,
						scroll + (keyCode == 81 ? 22 : -22)));
				return true;
			}
		}
		if (window.gameOpen) {
			if (keyCode == 41) { closeGame(window); return true; }
			return gameSession(window).map(session -> session.keyPressed(keyCode)).orElse(false);
		}
		// A program key not handled above ends here without reaching library navigation.
		if (window.programOpen || layout == null || entries.isEmpty()) return false;
		int dx = keyCode == 80 ? -1 : keyCode == 79 ? 1 : 0;
		int dy = keyCode == 82 ? -1 : keyCode == 81 ? 1 : 0;
		if (dx != 0 || dy != 0) {
			// The first arrow press only shows the focus, starting at 0 if none is set; later
			// presses move it through the layout.
			focus = keyboardFocus && focus >= 0 ? layout.move(focus, dx, dy)
					: Math.max(0, focus);
			keyboardFocus = true;
			revealFocus = true;
			return true;
		}
		if (keyCode == 74 || keyCode == 77) { // Home / End.
			focus = keyCode == 74 ? 0 : entries.size() - 1;
			keyboardFocus = true;
			revealFocus = true;
			return true;
		}
		// Opening by key needs a visible keyboard focus, so a focus left by a mouse click is not
		// opened by an opening key alone.
		if ((keyCode == 40 || keyCode == 88 || keyCode == 44)
				&& keyboardFocus && focus >= 0 && focus < entries.size()) {
			Entry entry = entries.get(focus);
			AntOSUiSounds.action(() -> open(window, entry));
			return true;
		}
		return false;
	}

	private void panel(ThemedGraphics g, int x, int y, int w, int h, boolean hover) {
		g.fill(x, y, x + w, y + h, hover ? Ui.GAME_HOVER : Ui.GAME_FILL);
		g.renderOutline(x, y, w, h, Ui.GAME_OUTLINE);
	}

	private void button(ThemedGraphics g, int x, int y, int w, int h, String label,
			int mx, int my, Runnable action) {
		panel(g, x, y, w, h, ComputerScreen.inside(x, y, w, h, mx, my));
		g.drawString(font, Component.literal(label), x + 5, y + 5, Ui.TEXT_STRONG, false);
		// Each button plays the UI action sound around its action.
		hits.add(new Hit(x, y, w, h, () -> AntOSUiSounds.action(action)));
	}

	/**
	 * A missing key reads as an empty string, and `number` reads a missing key as 0, so optional
	 * fields never need their own checks.
	 */
	private static String value(JsonObject root, String key) {
		return root.has(key) ? root.get(key).getAsString() : "";
	}

	private static int number(JsonObject root, String key) {
		return root.has(key) ? root.get(key).getAsInt() : 0;
	}

}
