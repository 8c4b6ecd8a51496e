/*
 * The Tasks window: the workspace's tasks from ComputerTasksClientState, as a map or a list. The
 * map puts each visible task in the column after the deepest task it requires, joins it to those
 * tasks by lines bent as its TaskAppearance says, and draws it as its shape (TaskShapeRenderer) with
 * its icon; dragging pans it and the wheel zooms from the taskMapZoom preference. The sidebar shows
 * one task: its state, its objectives with progress, pin and claim; the taskSidebar preferences set
 * when it shows (on click, on hover or always), its width, text size, spacing and counts. A snapshot
 * is requested when the window appears and every five seconds while it stays open. The answer to a
 * claim, the rewards delivered or the refusal, shows on the line at the bottom. Selection, view
 * and pan are static, so they outlive the screen and travel in the resumed session.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerTasksClientState;
import com.eltelio.antos.content.client.ComputerTasksClientState.TaskRow;
import com.eltelio.antos.content.client.DiskRewardsClientState;
import com.eltelio.antos.content.client.TaskTrackerHud;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.client.renderer.TaskShapeRenderer;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.TaskAppearance;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Rebuilds the task layout from ComputerTasksClientState on every render and draws it as a map or
 * a list, with a sidebar beside it. render also stores the map and sidebar bounds in fields, and
 * click and scroll read those bounds later, so input always follows the layout of the last frame
 * drawn. Each node, row and button is registered with the kit while it is drawn, and kit.click
 * runs its action. select sets the reveal flag, and the next renderMap or renderList consumes it
 * by scrolling or panning to the task. tick polls for a new claim revision and turns the answer
 * into the bottom note.
 */
final class TasksApp extends ComputerApp {
    /**
     * Height of the title bar holding the summary and the map/list buttons; the map starts this
     * far below the window top.
     */
    private static final int HEADER = 22;
    /**
     * Base side of a map node in unzoomed units; TaskAppearance.size scales it per task.
     */
    private static final int NODE = 28;
    /**
     * Horizontal distance between the centres of adjacent depth columns on the map.
     */
    private static final int COLUMN = 72;
    private static final int ROW = 48;
    /**
     * Height of one list row, including the 2 px gap left below each drawn row.
     */
    private static final int LIST_ROW = 24;

    /**
     * An empty string means no task is selected.
     */
    private static String selected = "";
    private static boolean list;
    private static float panX;
    private static float panY;

    /**
     * column is the task's requirement depth, and line is its zero-based position among the tasks
     * of that column, in snapshot order.
     */
    private record Node(TaskRow row, TaskAppearance appearance, String entity, int column, int line) {}

    private final AppKit kit = new AppKit(this);
    private TaskRichText rich;
    private boolean open;
    private int ticks;
    /**
     * Multiplies the zoom taken from preferences. The wheel changes it in steps of 15% within 0.25
     * to 4, and resetMapZoom sets it back to 1.
     */
    private float zoomFactor = 1f;
    /**
     * Filled in by drawNode or renderList during a frame, and cleared at the start of the next
     * layout. In hover mode the sidebar therefore shows the task hovered in the previous frame.
     */
    private String hovered = "";
    private boolean reveal;
    private int listScroll;
    private int sideScroll;
    /**
     * Sidebar overflow in pixels, measured at the end of renderSidebar. It clamps sideScroll in
     * scroll and on the next render.
     */
    private int sideMaximum;
    private boolean panning;
    private double lastX;
    private double lastY;
    /**
     * sideX stays at Integer.MAX_VALUE while no sidebar is shown, so scroll never sends the wheel
     * to it.
     */
    private int mapX, mapY, mapW, mapH, sideX = Integer.MAX_VALUE;
    private String claimNote = "";
    private int claimColor = Ui.TEXT_MUTED;
    /**
     * Starts at the current revision, so a claim answered before this app existed produces no
     * note.
     */
    private long seenClaim = claimRevision();

    static JsonObject rememberedResume() {
        JsonObject json = new JsonObject();
        json.addProperty("selected", selected);
        json.addProperty("view", list ? "list" : "map");
        json.addProperty("pan_x", panX);
        json.addProperty("pan_y", panY);
        return json;
    }

    /**
     * Any view value other than "list" restores the map view.
     */
    static void restoreResume(JsonObject json) {
        selected = ComputerResume.string(json, "selected");
        list = ComputerResume.string(json, "view").equals("list");
        panX = ComputerResume.number(json, "pan_x");
        panY = ComputerResume.number(json, "pan_y");
    }

    /** Shows a task in the sidebar and brings it into view. */
    void select(String taskId) {
        selected = taskId;
        sideScroll = 0;
        reveal = true;
    }

    /** A display's task link: the Tasks window opens on that task. */
    void openDisplayTask(String taskId) {
        screen.open("TASKS");
        select(taskId);
    }

    /** Back to the preferred zoom, centred. */
    void resetMapZoom() {
        zoomFactor = 1f;
        panX = 0;
        panY = 0;
    }

    /** The sidebar preferences changed: lay its text out anew from the top. */
    void resetSidebar() {
        sideScroll = 0;
        if (rich != null) rich.clearCache();
    }

    @Override
    void tick() {
        // Checks whether any open window in the session is a Tasks window.
        boolean shown = screen.session.windows.stream().anyMatch(w -> w.type.equals("TASKS"));
        // Requests tasks on the first tick the window is shown, because open is still false.
        // Afterwards it requests every 100 ticks. Because of short-circuiting, ticks only counts
        // while the window stays open, and reopening the window requests again at once.
        if (shown && (!open || ++ticks >= 100)) {
            ticks = 0;
            ComputerNetworking.requestTasks(ComputerTasksClientState.requestToken());
        }
        open = shown;
        ComputerTasksClientState.Claim claim = ComputerTasksClientState.claim();
        // A missing claim or an unchanged revision means there is no new answer to show.
        if (claim == null || claim.revision() == seenClaim) return;
        seenClaim = claim.revision();
        // An empty error means success, and the note lists the delivered reward labels joined by
        // commas.
        if (claim.error().isEmpty()) {
            claimNote = tr("claimed", claim.receipt().stream().map(DiskRewardsClientState::label).collect(Collectors.joining(", ")));
            claimColor = Ui.ACCENT;
        } else {
            AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
            // Looks up a translation keyed by the error code, and falls back to the raw code.
            claimNote = Component.translatableWithFallback("computer.antos.tasks.error." + claim.error(), claim.error()).getString();
            claimColor = Ui.ERROR;
        }
    }

    private static long claimRevision() {
        ComputerTasksClientState.Claim claim = ComputerTasksClientState.claim();
        // Returns 0 while no claim has been answered yet.
        return claim == null ? 0 : claim.revision();
    }

    // region Drawing

    @Override
    void render(ThemedGraphics g, int x, int y, int w, int h) {
        // Called before any button or hit is drawn this frame.
        kit.begin();
        if (rich == null) rich = new TaskRichText(screen, font);
        Map<String, TaskRow> rows = new LinkedHashMap<>();
        // Keeps only visible tasks in snapshot order. If an id repeats, the later row wins but
        // keeps the first position.
        for (TaskRow row : ComputerTasksClientState.get()) if (row.visible()) rows.put(row.id(), row);
        long complete = rows.values().stream().filter(TaskRow::complete).count();
        // Leaves 96 px at the right for the two 42 px buttons and their gaps.
        g.drawString(font, screen.trimToWidth(tr("summary", complete, rows.size()), w - 96), x, y + 5, Ui.TEXT_STRONG, false);
        kit.button(g, x + w - 86, y, 42, 18, tr("map"), !list, true, () -> list = false);
        kit.button(g, x + w - 42, y, 42, 18, tr("list"), list, true, () -> list = true);

        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        String behavior = preferences.taskSidebarBehavior;
        // In hover mode the hovered task wins over the selection; in every other mode the
        // selection is shown.
        String shownId = behavior.equals("hover") && !hovered.isEmpty() ? hovered : selected;
        TaskRow shown = rows.get(shownId);
        // Only click mode hides the sidebar, and only when nothing is shown. The other modes keep
        // it open with a hint.
        boolean sidebar = !behavior.equals("click") || shown != null;
        // The width is capped at half the window; for example, w = 300 with "wide" gives min(150,
        // 200) = 150.
        int sideWidth = !sidebar ? 0 : Math.min(w / 2, switch (preferences.taskSidebarWidth) {
            case "wide" -> 200;
            case "standard" -> 160;
            default -> 130;
        });
        mapX = x;
        mapY = y + HEADER;
        // Two pixels are left for the divider that renderSidebar draws at its left edge.
        mapW = w - sideWidth - (sidebar ? 2 : 0);
        // 14 px are reserved at the bottom for the claim note line.
        mapH = h - HEADER - 14;
        sideX = sidebar ? x + w - sideWidth : Integer.MAX_VALUE;
        hovered = "";
        if (!ComputerTasksClientState.hasSnapshot() || rows.isEmpty()) {
            screen.wrap(g, tr(ComputerTasksClientState.hasSnapshot() ? "empty" : "loading"), mapX + 6, mapY + 8, mapW - 12, Ui.TEXT_MUTED);
        } else if (list) {
            renderList(g, rows);
        } else {
            renderMap(g, rows);
        }
        // The sidebar is drawn after the map or list, so it sits on top of them.
        if (sidebar) renderSidebar(g, shown, rows, x + w - sideWidth, mapY, sideWidth, mapH, behavior);
        g.drawString(font, screen.trimToWidth(claimNote, w - 4), x + 2, y + h - 10, claimColor, false);
        kit.drawFocus(g);
        kit.drawTooltip(g, x, y, x + w, y + h);
    }

    private void renderMap(ThemedGraphics g, Map<String, TaskRow> rows) {
        Map<String, Integer> depths = new HashMap<>();
        Map<Integer, Integer> lines = new HashMap<>();
        Map<String, Node> nodes = new LinkedHashMap<>();
        int columns = 1, maxLine = 1;
        for (TaskRow row : rows.values()) {
            // The column equals the requirement depth, memoised in depths across the loop.
            int column = depth(row.id(), rows, depths, 0);
            int line = lines.merge(column, 1, Integer::sum) - 1;
            // When no guide entry is found, the task falls back to the default appearance and has
            // no icon entity.
            ComputerGuideData.Task task = ComputerGuideData.task(Identifier.tryParse(row.id()));
            nodes.put(row.id(), new Node(row, task == null ? TaskAppearance.DEFAULT : task.appearance(),
                    task == null ? "" : task.iconEntity(), column, line));
            columns = Math.max(columns, column + 1);
            maxLine = Math.max(maxLine, line + 1);
        }
        // The graph spans from the first to the last node centre plus 1.5 NODE of margin on each
        // side. For example, 3 columns give 2 * 72 + 84 = 228 units.
        float graphW = (columns - 1) * COLUMN + NODE * 3, graphH = (maxLine - 1) * ROW + NODE * 3;
        String preference = AntOSSettings.preferences().taskMapZoom;
        // "fit" scales the graph to the map less 8 px, limited to 0.4 to 1.5. Any other preference
        // is read as a percentage, so "125" becomes 1.25.
        float base = preference.equals("fit") ? Math.max(0.4f, Math.min(1.5f, Math.min((mapW - 8) / graphW, (mapH - 8) / graphH)))
                : Integer.parseInt(preference) / 100f;
        // The final zoom is clamped to 0.25 to 3, even though zoomFactor alone can reach 4.
        float zoom = Math.max(0.25f, Math.min(3f, base * zoomFactor));
        Node target = nodes.get(selected);
        // The pan is corrected only along an axis where the selected node's centre lies within 16
        // px of the map edge or beyond it. That moves the centre to the middle of the map.
        if (reveal && target != null) {
            // Centres the task when it lies outside the map.
            float cx = mapX + (mapW - graphW * zoom) / 2 + panX + centreX(target) * zoom;
            float cy = mapY + (mapH - graphH * zoom) / 2 + panY + centreY(target) * zoom;
            if (cx < mapX + 16 || cx > mapX + mapW - 16) panX += mapX + mapW / 2f - cx;
            if (cy < mapY + 16 || cy > mapY + mapH - 16) panY += mapY + mapH / 2f - cy;
        }
        // reveal is cleared even when the selected task is not on the map, so the request does not
        // linger.
        reveal = false;
        // The graph is centred in the map, then shifted by the pan in screen pixels.
        float ox = mapX + (mapW - graphW * zoom) / 2 + panX, oy = mapY + (mapH - graphH * zoom) / 2 + panY;
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, Ui.DEEP);
        screen.enableComputerScissor(g, mapX, mapY, mapX + mapW, mapY + mapH);
        // The scissor limits drawing and kit.clip limits hits to the map. finally undoes both even
        // if drawing throws.
        kit.clip(mapX, mapY, mapW, mapH);
        try {
            // All links are drawn before any node, so the nodes cover the line ends. Requirements
            // that are not shown are skipped.
            for (Node node : nodes.values()) {
                for (String required : node.row().requires()) {
                    Node from = nodes.get(required);
                    if (from != null) link(g, from, node, ox, oy, zoom, from.row().complete() ? Ui.ACCENT : Ui.LINE);
                }
            }
            for (Node node : nodes.values()) drawNode(g, node, ox, oy, zoom);
        } finally {
            kit.unclip();
            g.disableScissor();
        }
    }

    /** One more than the deepest required task shown; a loop of requirements stops at 32. */
    private static int depth(String id, Map<String, TaskRow> rows, Map<String, Integer> known, int guard) {
        // A memoised depth is returned directly, so each task is computed at most once per layout.
        Integer depth = known.get(id);
        if (depth != null) return depth;
        int result = 0;
        // Only called with ids present in rows, so rows.get never returns null here.
        if (guard < 32) for (String required : rows.get(id).requires()) {
            if (rows.containsKey(required)) result = Math.max(result, depth(required, rows, known, guard + 1) + 1);
        }
        known.put(id, result);
        return result;
    }

    /**
     * Node centres in unzoomed graph space; column 0 is centred at 42.
     */
    private static float centreX(Node node) { return NODE * 1.5f + node.column() * COLUMN; }
    private static float centreY(Node node) { return NODE * 1.5f + node.line() * ROW; }

    /** A line from the required task to the one needing it, bent at lineBend along the chosen axis. */
    private static void link(ThemedGraphics g, Node from, Node to, float ox, float oy, float zoom, int color) {
        // Both ends are node centres converted to screen pixels.
        int x1 = Math.round(ox + centreX(from) * zoom), y1 = Math.round(oy + centreY(from) * zoom);
        int x2 = Math.round(ox + centreX(to) * zoom), y2 = Math.round(oy + centreY(to) * zoom);
        TaskAppearance appearance = to.appearance();
        // AUTO chooses vertical only when both centres share exactly the same x; otherwise the
        // line runs horizontally first.
        boolean vertical = appearance.lineAxis() == TaskAppearance.LineAxis.VERTICAL
                || appearance.lineAxis() == TaskAppearance.LineAxis.AUTO && x1 == x2;
        if (vertical) {
            // The bend sits lineBend of the way from y1 to y2; for example, 0.5 with y1 = 40 and
            // y2 = 140 gives 90. Three one-pixel segments follow, with +1 making each span include
            // its end.
            int bend = Math.round(y1 + (y2 - y1) * appearance.lineBend());
            g.fill(x1, Math.min(y1, bend), x1 + 1, Math.max(y1, bend) + 1, color);
            g.fill(Math.min(x1, x2), bend, Math.max(x1, x2) + 1, bend + 1, color);
            g.fill(x2, Math.min(bend, y2), x2 + 1, Math.max(bend, y2) + 1, color);
        } else {
            // The same three segments are drawn with the axes swapped: along x to the bend, across
            // in y, then on to x2.
            int bend = Math.round(x1 + (x2 - x1) * appearance.lineBend());
            g.fill(Math.min(x1, bend), y1, Math.max(x1, bend) + 1, y1 + 1, color);
            g.fill(bend, Math.min(y1, y2), bend + 1, Math.max(y1, y2) + 1, color);
            g.fill(Math.min(bend, x2), y2, Math.max(bend, x2) + 1, y2 + 1, color);
        }
    }

    private void drawNode(ThemedGraphics g, Node node, float ox, float oy, float zoom) {
        TaskRow row = node.row();
        // The node side combines the base size, the appearance's size factor and the zoom.
        float size = NODE * node.appearance().size() * zoom;
        float cx = ox + centreX(node) * zoom, cy = oy + centreY(node) * zoom;
        int left = Math.round(cx - size / 2), top = Math.round(cy - size / 2), extent = Math.round(size);
        // Records the hover for the next frame's sidebar choice in hover mode.
        boolean hover = kit.hovered(left, top, extent, extent);
        if (hover) hovered = row.id();
        // Fill and border follow a precedence: claimable over complete over available, with locked
        // last.
        int fill = row.complete() ? Ui.SELECTED_FILL : row.available() ? Ui.PANEL : Ui.DEEP;
        int border = row.claimable() ? Ui.FOCUS : row.complete() ? Ui.ACCENT : row.available() ? Ui.BORDER_STRONG : Ui.LOCKED;
        TaskShapeRenderer.draw(g, node.appearance().shape(), cx - size / 2, cy - size / 2, size, fill, border, Ui.FOCUS,
                hover || row.id().equals(selected));
        // The icon is fitted to the shape's inner area, scaled by the appearance and reduced to
        // 80%. It is passed to the renderer as a multiple of 16.
        float iconSize = (float) (size * node.appearance().shape().iconFit() * node.appearance().iconScale() * 0.8);
        // When no icon renders, the first character of the stripped title is drawn, or "?" if the
        // title is empty.
        if (!screen.renderArchiveAsset(g, row.iconItem(), node.entity(), "", "", Math.round(cx), Math.round(cy), 20, 0f, 1f, false, iconSize / 16f)) {
            g.drawCenteredString(font, title(row).isEmpty() ? "?" : title(row).substring(0, 1), Math.round(cx), Math.round(cy) - 4, Ui.TEXT);
        }
        if (ComputerTasksClientState.pinned().contains(row.id())) TaskTrackerHud.drawPin(g, left + extent, top - 3, Ui.ACCENT);
        // Titles appear only at zoom 0.75 or more, trimmed to the zoomed column width less 4 px.
        if (zoom >= 0.75f) {
            g.drawCenteredString(font, screen.trimToWidth(title(row), Math.round(COLUMN * zoom) - 4), Math.round(cx),
                    top + extent + 3, row.available() || row.complete() ? Ui.TEXT : Ui.TEXT_DIM);
        }
        kit.hit(left, top, extent, extent, () -> select(row.id()));
    }

    private void renderList(ThemedGraphics g, Map<String, TaskRow> rows) {
        // The maximum scroll is the content height minus the viewport, and never negative.
        int maximum = Math.max(0, rows.size() * LIST_ROW - mapH);
        if (reveal) {
            int index = List.copyOf(rows.keySet()).indexOf(selected);
            // Scrolls the least amount that shows the whole row. For example, index 10 with mapH
            // 100 spans 240 to 264: a scroll of 0 becomes 164, and a scroll of 300 becomes 240.
            if (index >= 0) listScroll = Math.max(Math.min(listScroll, index * LIST_ROW), index * LIST_ROW + LIST_ROW - mapH);
            reveal = false;
        }
        // scroll() bounds only the low end, so the upper bound is applied here.
        listScroll = Math.max(0, Math.min(maximum, listScroll));
        screen.enableComputerScissor(g, mapX, mapY, mapX + mapW, mapY + mapH);
        // Hits exclude the 6 px strip kept for the scrollbar.
        kit.clip(mapX, mapY, mapW - 6, mapH);
        try {
            int rowY = mapY - listScroll, width = mapW - 8;
            for (TaskRow row : rows.values()) {
                // Rows outside the viewport are neither drawn nor hit-registered, but rowY still
                // advances past them.
                if (rowY + LIST_ROW > mapY && rowY < mapY + mapH) {
                    boolean hover = kit.hovered(mapX, rowY, width, LIST_ROW - 2);
                    if (hover) hovered = row.id();
                    boolean chosen = row.id().equals(selected);
                    g.fill(mapX, rowY, mapX + width, rowY + LIST_ROW - 2, chosen ? Ui.SELECTED_FILL : hover ? Ui.HOVER : Ui.PANEL);
                    ComputerGuideData.Task task = ComputerGuideData.task(Identifier.tryParse(row.id()));
                    screen.renderArchiveAsset(g, row.iconItem(), task == null ? "" : task.iconEntity(), "", "", mapX + 11, rowY + 11, 20, 0f, 1f);
                    String tag = status(row);
                    int tagWidth = font.width(tag);
                    g.drawString(font, screen.trimToWidth(title(row), width - tagWidth - 34), mapX + 22, rowY + 4,
                            row.available() || row.complete() ? Ui.TEXT : Ui.TEXT_DIM, false);
                    g.drawString(font, tag, mapX + width - tagWidth - 4, rowY + 4, row.claimable() ? Ui.FOCUS : Ui.TEXT_MUTED, false);
                    bar(g, mapX + 22, rowY + 15, width - 28, row.done(), row.total());
                    if (ComputerTasksClientState.pinned().contains(row.id())) TaskTrackerHud.drawPin(g, mapX + width - tagWidth - 12, rowY + 4, Ui.ACCENT);
                    kit.hit(mapX, rowY, width, LIST_ROW - 2, () -> select(row.id()));
                }
                rowY += LIST_ROW;
            }
        } finally {
            kit.unclip();
            g.disableScissor();
        }
        kit.scrollbar(g, mapX + mapW - 4, mapY, mapH, mapH, rows.size() * LIST_ROW, listScroll, maximum, value -> listScroll = value);
    }

    private void renderSidebar(ThemedGraphics g, TaskRow row, Map<String, TaskRow> rows, int x, int y, int w, int h, String behavior) {
        g.fill(x, y, x + w, y + h, Ui.PANEL);
        // The one-pixel divider falls in the 2 px gap left beside the map.
        g.fill(x - 1, y, x, y + h, Ui.LINE);
        if (row == null) {
            screen.wrap(g, tr("select_hint"), x + 4, y + 6, w - 8, Ui.TEXT_MUTED);
            return;
        }
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        Identifier id = Identifier.tryParse(row.id());
        boolean pinned = ComputerTasksClientState.pinned().contains(row.id());
        int bx = x + 4;
        // Completed tasks offer pinning only while pinned, so they can still be unpinned. A null
        // id hides both buttons, because the network calls need an Identifier.
        if (id != null && (pinned || !row.complete())) {
            int bw = kit.labelWidth(tr(pinned ? "unpin" : "pin"));
            kit.button(g, bx, y + 4, bw, 16, tr(pinned ? "unpin" : "pin"), pinned, true, () -> pin(row.id(), id, !pinned));
            bx += bw + 3;
        }
        if (id != null && row.claimable()) {
            int bw = kit.labelWidth(tr("claim"));
            kit.button(g, bx, y + 4, bw, 16, tr("claim"), true, true, () -> claim(id));
        }
        // Clearing the selection in click mode hides the sidebar from the next frame.
        if (behavior.equals("click")) kit.button(g, x + w - 18, y + 4, 14, 16, "x", false, true, tr("close"), () -> selected = "");
        float scale = switch (preferences.taskSidebarText) {
            case "large" -> 1.25f;
            case "normal" -> 1f;
            default -> 0.75f;
        };
        int gap = preferences.taskSidebarSpacing.equals("comfortable") ? 6 : 2;
        // The wrap width is divided by the scale so text fills the same screen width; for example,
        // w = 160 at 0.75 gives 197 units.
        int top = y + 24, width = (int) ((w - 12) / scale);
        // Uses sideMaximum from the previous frame, because this frame's height is known only
        // after drawing.
        sideScroll = Math.max(0, Math.min(sideMaximum, sideScroll));
        screen.enableComputerScissor(g, x, top, x + w, y + h);
        g.pose().pushPose();
        int line;
        try {
            // Everything below is drawn in scaled local units from (0, 0), so line counts unscaled
            // units.
            g.pose().translate(x + 4, top - sideScroll, 0);
            g.pose().scale(scale, scale, 1);
            line = rich.render(g, text(row.title()), 0, 0, width, Ui.TEXT_STRONG, false) + 1;
            g.drawString(font, status(row), 0, line, row.claimable() ? Ui.FOCUS : Ui.TEXT_MUTED, false);
            // Eleven units for the status line, then the spacing gap.
            line += 11 + gap;
            // Only locked, unfinished tasks list their unfinished requirements, and only those
            // currently shown.
            if (!row.available() && !row.complete()) {
                StringBuilder needs = new StringBuilder();
                for (String required : row.requires()) {
                    TaskRow other = rows.get(required);
                    if (other != null && !other.complete()) needs.append(needs.isEmpty() ? "" : ", ").append(title(other));
                }
                if (!needs.isEmpty()) line = screen.wrap(g, tr("needs", needs.toString()), 0, line, width, Ui.TEXT_DIM) + gap;
            }
            for (ComputerTasksClientState.TaskObjective objective : row.objectives()) {
                String description = text(objective.description());
                if (objective.optional()) description += " " + tr("optional");
                line = rich.render(g, description, 0, line, width, objective.complete() ? Ui.ACCENT : Ui.TEXT, false);
                // The count line adds 10 units before the progress bar.
                if (preferences.taskSidebarCounts) {
                    g.drawString(font, objective.progress() + "/" + objective.displayGoal(), 0, line, Ui.TEXT_MUTED, false);
                    line += 10;
                }
                bar(g, 0, line, width, objective.progress(), objective.displayGoal());
                line += 3 + gap;
            }
        } finally {
            g.pose().popPose();
            g.disableScissor();
        }
        // Converts back to screen pixels. For example, 300 units at 0.75 gives 225, and against
        // 150 visible pixels the maximum becomes 75.
        int height = Math.round(line * scale);
        sideMaximum = Math.max(0, height - (y + h - top));
        kit.scrollbar(g, x + w - 4, top, y + h - top, y + h - top, height, sideScroll, sideMaximum, value -> sideScroll = value);
    }

    private static void bar(ThemedGraphics g, int x, int y, int w, int value, int goal) {
        // A goal of zero or less draws no bar at all.
        if (goal <= 0) return;
        g.fill(x, y, x + w, y + 2, Ui.SURFACE);
        // The fill is proportional and capped at full; value 3 of goal 4 on 100 px fills 75 px.
        g.fill(x, y, x + Math.round(w * Math.min(1f, value / (float) goal)), y + 2, value >= goal ? Ui.ACCENT : Ui.BORDER_STRONG);
    }

    private static String status(TaskRow row) {
        // Precedence: claimable, then complete, then locked, then progress or available.
        if (row.claimable()) return tr("status.ready");
        if (row.complete()) return tr("status.complete");
        if (!row.available()) return tr("status.locked");
        return row.total() > 0 ? row.done() + "/" + row.total() : tr("status.available");
    }

    private static String text(String key) {
        // Translates the key, then passes the text through AntOSPlayerText.apply.
        return AntOSPlayerText.apply(Component.translatable(key).getString());
    }

    private static String title(TaskRow row) {
        return TaskMarkup.strip(text(row.title()));
    }

    // endregion
    // region Actions and input

    private static void pin(String task, Identifier id, boolean pin) {
        // Updates local state first, so the button flips before the server replies.
        ComputerTasksClientState.setPinnedLocally(task, pin);
        ComputerNetworking.setTaskPinned(id, pin);
    }

    /** The claim, then a fresh snapshot, which the server answers after the claim. */
    private static void claim(Identifier id) {
        ComputerNetworking.claimTask(id);
        ComputerNetworking.requestTasks(ComputerTasksClientState.requestToken());
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        // Kit hits go first; every click is reported as handled.
        if (kit.click(mouseX, mouseY, button)) return true;
        // Panning starts only in map view, with button 0, inside the map area.
        if (!list && button == 0 && ComputerScreen.inside(mapX, mapY, mapW, mapH, mouseX, mouseY)) {
            panning = true;
            lastX = mouseX;
            lastY = mouseY;
        }
        return true;
    }

    @Override
    void drag(double mouseX, double mouseY) {
        // A scrollbar drag takes precedence over panning.
        if (kit.draggingScrollbar()) {
            kit.drag(mouseY);
        } else if (panning) {
            // The pan moves in screen pixels, independent of zoom.
            panX += (float) (mouseX - lastX);
            panY += (float) (mouseY - lastY);
            lastX = mouseX;
            lastY = mouseY;
        }
    }

    @Override
    void release(double mouseX, double mouseY) {
        kit.release();
        panning = false;
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        // Only the sign of the wheel is used. One notch moves the sidebar 12 px, the list one row,
        // or the zoom by 15%. The wheel is routed to the sidebar by mouseX and otherwise by the
        // current view.
        int step = (int) Math.signum(amount);
        if (mouseX >= sideX) sideScroll = Math.max(0, Math.min(sideMaximum, sideScroll - step * 12));
        else if (list) listScroll = Math.max(0, listScroll - step * LIST_ROW);
        else zoomFactor = (float) Math.max(0.25, Math.min(4, zoomFactor * Math.pow(1.15, step)));
        return true;
    }

    @Override
    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        return switch (key) {
            case 41 -> {
                // With nothing selected, this key is left unconsumed.
                if (selected.isEmpty()) yield false;
                selected = "";
                yield true;
            }
            case 43 -> kit.focusNext((modifiers & 0x3) != 0);
            case 40, 88 -> kit.activateFocused();
            default -> false;
        };
    }

    // endregion

    private static String tr(String key, Object... arguments) {
        // Every key is prefixed with the Tasks translation namespace.
        return Component.translatable("computer.antos.tasks." + key, arguments).getString();
    }
}
