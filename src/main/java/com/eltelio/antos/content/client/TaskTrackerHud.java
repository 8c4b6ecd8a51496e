/*
 * Draws an objective tracker for pinned tasks on the HUD and keeps per-task bookkeeping between
 * frames. tick() runs every client tick: it handles the toggle key, requests a task snapshot once
 * per workspace and then every POLL_TICKS while something is pinned, records progress rises to
 * drive a flash, and auto-unpins tasks that stay finished for AUTO_UNPIN_DELAY. render() reads the
 * same client state and turns each visible, non-link pinned row into a Block via layout(). It then
 * draws the background, flash, status stripe, icon, title, tag and progress bars. The static maps
 * are keyed by task id string and shared by tick and render; clear() resets all of them except the
 * icon cache.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.client.screen.ComputerScreen;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Objective tracker overlay for pinned tasks, shown while no other screen (except chat)
 * is open. Polls the task snapshot every {@link #POLL_TICKS} ticks while something is
 * pinned.
 */
public final class TaskTrackerHud {
    /**
     * Forty ticks between snapshot requests, which is two seconds at the standard 20 ticks per
     * second.
     */
    private static final int POLL_TICKS = 20 * 2;
    /**
     * Milliseconds a task must stay finished (complete and not claimable) before tick()
     * auto-unpins it.
     */
    private static final long AUTO_UNPIN_DELAY = 5_000L;
    /**
     * Length of the accent highlight after progress rises; render fades it linearly across this
     * span.
     */
    private static final long FLASH_MILLIS = 900L;
    private static final int DETAILED_WIDTH = 168;
    private static final int COMPACT_WIDTH = 132;
    /**
     * Cap on unfinished required objectives listed per task in detailed style; any extra ones are
     * summarised by a single "more" line.
     */
    private static final int MAX_OBJECTIVES = 2;

    /**
     * Stays null until createKey runs, and tick() skips key handling while it is null.
     */
    private static KeyMapping key;
    private static int pollTicks;
    /**
     * Workspace for which the one-time snapshot bootstrap has already run; a different workspace
     * key triggers it again.
     */
    private static String bootstrappedKey = "";
    /**
     * Time each task was first seen finished; the entry is removed whenever the task is not
     * finished, so the auto-unpin delay restarts.
     */
    private static final Map<String, Long> finishedAt = new HashMap<>();
    /**
     * Ids whose unpin request has been sent, so tick() sends it only once; pruned to the current
     * pin list every tick.
     */
    private static final Set<String> unpinSent = new HashSet<>();
    /**
     * Last summed progress per task, compared on each tick to detect increases.
     */
    private static final Map<String, Integer> lastProgress = new HashMap<>();
    /**
     * Timestamp at which each task's flash ends.
     */
    private static final Map<String, Long> flashUntil = new HashMap<>();
    /**
     * Icon stacks by item id, including empty stacks for unknown ids, so each id hits the registry
     * once.
     */
    private static final Map<String, ItemStack> icons = new HashMap<>();

    private TaskTrackerHud() {
    }

    public static KeyMapping createKey(KeyMapping.Category category) {
        // The mapping starts unbound; the caller must register the returned mapping for it to
        // receive clicks.
        key = new KeyMapping("key.antos.toggle_task_tracker", InputConstants.UNKNOWN.getValue(), category);
        return key;
    }

    public static void clear() {
        pollTicks = 0;
        bootstrappedKey = "";
        finishedAt.clear();
        unpinSent.clear();
        lastProgress.clear();
        flashUntil.clear();
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        if (key != null) {
            // Drains every queued press, and each press flips the setting read fresh, so two
            // presses in one tick cancel out.
            while (key.consumeClick()) {
                boolean shown = !AntOSSettings.preferences().taskTracker;
                AntOSSettings.updatePreferences(p -> p.taskTracker = shown);
                minecraft.gui.hud.setOverlayMessage(
                        Component.translatable(shown ? "computer.antos.tracker.shown" : "computer.antos.tracker.hidden"), false);
            }
        }
        String workspaceKey = ComputerWorkspaceClientKey.of();
        // With no bound workspace there is nothing to poll or unpin.
        if (workspaceKey.equals("workspace:unbound")) {
            return;
        }
        List<String> pinned = ComputerTasksClientState.pinned();
        // Request a snapshot once per workspace if none exists, then poll while tasks are pinned.
        if (preferences.taskTracker && !(minecraft.gui.screen() instanceof ComputerScreen)) {
            // Polling is paused while a ComputerScreen is open. On a workspace change, a request
            // goes out only if no snapshot exists yet, and the countdown is reset either way.
            if (!workspaceKey.equals(bootstrappedKey)) {
                bootstrappedKey = workspaceKey;
                if (!ComputerTasksClientState.hasSnapshot()) {
                    ComputerNetworking.requestTasks(ComputerTasksClientState.requestToken());
                }
                pollTicks = POLL_TICKS;
            } else if (!pinned.isEmpty() && --pollTicks <= 0) {
                ComputerNetworking.requestTasks(ComputerTasksClientState.requestToken());
                pollTicks = POLL_TICKS;
            }
        }
        // Forget finish times of tasks that are no longer pinned, so a re-pin waits the full delay.
        finishedAt.keySet().retainAll(pinned);
        if (pinned.isEmpty()) {
            return;
        }
        Map<String, ComputerTasksClientState.TaskRow> rows = rowsById();
        long now = System.currentTimeMillis();
        for (String id : pinned) {
            ComputerTasksClientState.TaskRow row = rows.get(id);
            if (row == null) {
                continue;
            }
            // Progress is the sum of objective progress plus done, so any rise counts. For
            // example, 3 becoming 4 sets the flash to end at now + 900.
            int progress = row.objectives().stream().mapToInt(ComputerTasksClientState.TaskObjective::progress).sum()
                    + row.done();
            // put returns null on the first sighting, so a task never flashes when it first
            // appears.
            Integer previous = lastProgress.put(id, progress);
            if (previous != null && progress > previous) {
                flashUntil.put(id, now + FLASH_MILLIS);
            }
            // Claimable tasks still await the player and do not count as finished.
            boolean finished = row.complete() && !row.claimable();
            if (!finished) {
                finishedAt.remove(id);
                continue;
            }
            long since = finishedAt.computeIfAbsent(id, ignored -> now);
            // The short-circuit order means unpinSent.add only runs once the delay has passed and
            // auto-unpin is on; it returns false for an id already sent. The local pin list is
            // updated even when the id does not parse as an Identifier.
            if (preferences.taskAutoUnpin && now - since >= AUTO_UNPIN_DELAY && unpinSent.add(id)) {
                Identifier taskId = Identifier.tryParse(id);
                if (taskId != null) {
                    ComputerNetworking.setTaskPinned(taskId, false);
                }
                ComputerTasksClientState.setPinnedLocally(id, false);
            }
        }
        // Drops ids that are no longer pinned, so they can be sent again if they are pinned later.
        unpinSent.retainAll(pinned);
    }

    public static void render(GuiGraphicsExtractor graphics) {
        render(new ThemedGraphics(graphics));
    }

    private static void render(ThemedGraphics g) {
        Minecraft minecraft = Minecraft.getInstance();
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        // The tracker shows only while enabled, in game, with the HUD and debug screen off, and
        // with either no screen or only chat open.
        if (!preferences.taskTracker || minecraft.player == null
                || minecraft.gui.hud.isHidden() || minecraft.getDebugOverlay().showDebugScreen()
                || minecraft.gui.screen() != null && !(minecraft.gui.screen() instanceof ChatScreen)) {
            return;
        }
        if (ComputerWorkspaceClientKey.of().equals("workspace:unbound") || !ComputerTasksClientState.hasSnapshot()) {
            return;
        }
        List<String> pinned = ComputerTasksClientState.pinned();
        if (pinned.isEmpty()) {
            return;
        }
        Map<String, ComputerTasksClientState.TaskRow> rows = rowsById();
        List<ComputerTasksClientState.TaskRow> tracked = new ArrayList<>();
        for (String id : pinned) {
            ComputerTasksClientState.TaskRow row = rows.get(id);
            // Rows missing from the snapshot, hidden rows and link rows are skipped.
            if (row != null && row.visible() && !row.isLink()) {
                tracked.add(row);
            }
        }
        if (tracked.isEmpty()) {
            return;
        }
        Font font = minecraft.font;
        boolean compact = preferences.taskTrackerStyle.equals("compact");
        int width = compact ? COMPACT_WIDTH : DETAILED_WIDTH;
        List<Block> blocks = new ArrayList<>();
        // Starts with 3 px of top padding, and each block adds its height plus a 3 px gap. Blocks
        // of 23 and 13 give 3 + 26 + 16 = 45.
        int height = 3;
        for (ComputerTasksClientState.TaskRow row : tracked) {
            Block block = layout(font, row, rows, compact, width);
            blocks.add(block);
            height += block.height() + 3;
        }
        int screenWidth = g.source().guiWidth();
        int screenHeight = g.source().guiHeight();
        // Every position value that does not end in "left" is placed on the right.
        boolean onRight = !preferences.taskTrackerPosition.endsWith("left");
        int x = onRight ? screenWidth - width - 4 : 4;
        int y = switch (preferences.taskTrackerPosition) {
            case "top_left" -> 4;
            // Top right drops to 54 while status effects are active, leaving room for the effect
            // icons drawn in that corner.
            case "top_right" -> minecraft.player.getActiveEffects().isEmpty() ? 4 : 54;
            // Other positions sit at a third of the screen height, raised so the bottom stays 40
            // px above the screen edge but never above 4. A height of 240 with a panel height of
            // 45 gives min(80, 155) = 80.
            default -> Math.max(4, Math.min(screenHeight / 3, screenHeight - height - 40));
        };
        // Opacity is stored as a percentage string and scaled to 0–255; "50" gives round(127.5) =
        // 128. A non-numeric value makes parseInt throw.
        int alpha = Math.round(Integer.parseInt(preferences.taskTrackerOpacity) * 2.55F);
        // Text gets a shadow when the background is faint, which means alpha below 96.
        boolean shadow = alpha < 96;
        if (alpha > 0) {
            g.fill(x, y, x + width, y + height, (alpha << 24) | (Ui.BACKGROUND & 0xFFFFFF));
        }
        long now = System.currentTimeMillis();
        int cursor = y + 3;
        for (Block block : blocks) {
            ComputerTasksClientState.TaskRow row = block.row();
            // Remaining flash time sets the fade. With 450 ms left, the alpha is 112 * 450 / 900 =
            // 56.
            long flash = flashUntil.getOrDefault(row.id(), 0L) - now;
            if (flash > 0) {
                int flashAlpha = (int) (112 * flash / FLASH_MILLIS);
                g.fill(x + 1, cursor - 1, x + width - 1, cursor + block.height() + 1,
                        (flashAlpha << 24) | (Ui.ACCENT & 0xFFFFFF));
            }
            // Left stripe encodes the status, so state is never carried by the icon alone.
            g.fill(x + 1, cursor, x + 2, cursor + block.height(), block.stripe());
            renderIcon(g, row, x + 5, cursor);
            g.drawString(font, block.title(), x + 19, cursor + 2, block.titleColor(), shadow);
            if (!block.tag().isEmpty()) {
                g.drawString(font, block.tag(), x + width - 4 - font.width(block.tag()), cursor + 2, block.tagColor(), shadow);
            }
            // Text lines start 14 px below the block top, under the title row.
            int line = cursor + 14;
            for (Line text : block.lines()) {
                g.drawString(font, text.left(), x + 19, line, text.color(), shadow);
                if (!text.right().isEmpty()) {
                    g.drawString(font, text.right(), x + width - 4 - font.width(text.right()), line, text.color(), shadow);
                }
                if (text.goal() > 0) {
                    int barLeft = x + 19;
                    int barRight = x + width - 4;
                    g.fill(barLeft, line + 9, barRight, line + 10, Ui.alpha(Ui.SURFACE, 192));
                    // The long product keeps the multiplication from overflowing, and progress is
                    // clamped to the goal. With a 145 px span, progress 3 and goal 4 fill 108 px.
                    int filled = (int) ((long) (barRight - barLeft) * Math.min(text.progress(), text.goal()) / text.goal());
                    if (filled > 0) {
                        g.fill(barLeft, line + 9, barLeft + filled, line + 10,
                                text.progress() >= text.goal() ? Ui.TEXT : Ui.ACCENT);
                    }
                    line += 12;
                } else {
                    line += 10;
                }
            }
            cursor += block.height() + 3;
        }
    }

    /**
     * Draws a pin shape from five fills, 7 px wide and 8 px tall, centred on centerX.
     */
    public static void drawPin(ThemedGraphics g, int centerX, int top, int color) {
        g.fill(centerX - 2, top, centerX + 3, top + 1, color);
        g.fill(centerX - 1, top + 1, centerX + 2, top + 3, color);
        g.fill(centerX - 2, top + 3, centerX + 3, top + 4, color);
        g.fill(centerX - 3, top + 4, centerX + 4, top + 5, color);
        g.fill(centerX, top + 5, centerX + 1, top + 8, color);
    }

    private static Block layout(Font font, ComputerTasksClientState.TaskRow row,
            Map<String, ComputerTasksClientState.TaskRow> rows, boolean compact, int width) {
        // Exactly one state applies, in priority order: claimable, finished, locked, compact or
        // objective-less, then detailed.
        boolean finished = row.complete() && !row.claimable();
        int titleColor = Ui.TEXT_STRONG;
        int stripe = Ui.ACCENT;
        List<Line> lines = new ArrayList<>();
        String tag;
        int tagColor;
        if (row.claimable()) {
            tag = tr("ready");
            tagColor = Ui.ACCENT;
            stripe = Ui.FOCUS;
            lines.add(new Line(tr("claim_hint"), "", Ui.TEXT, 0, 0));
        } else if (finished) {
            tag = tr("done");
            tagColor = Ui.TEXT;
            titleColor = Ui.TEXT;
            stripe = Ui.TEXT;
        } else if (!row.available()) {
            tag = tr("locked");
            tagColor = Ui.TEXT_DIM;
            titleColor = Ui.TEXT_SOFT;
            stripe = Ui.LOCKED;
            // Names the first required task that is known, incomplete and visible. If there is
            // none, the generic locked hint is shown instead.
            String needs = row.requires().stream().map(rows::get)
                    .filter(required -> required != null && !required.complete() && required.visible())
                    .map(required -> plain(required.title()))
                    .findFirst()
                    .orElse("");
            lines.add(new Line(needs.isEmpty() ? tr("locked_hint") : tr("needs", needs), "", Ui.TEXT_DIM, 0, 0));
        } else if (compact || row.objectives().isEmpty()) {
            tag = row.total() > 0 ? row.done() + "/" + row.total() : "";
            tagColor = Ui.TEXT;
            // Compact rows with a total get a label-less line that carries only the bar.
            if (compact && row.total() > 0) {
                lines.add(new Line("", "", Ui.TEXT, row.done(), row.total()));
            }
        } else {
            tag = row.total() > 0 ? row.done() + "/" + row.total() : "";
            tagColor = Ui.TEXT;
            // Only incomplete, non-optional objectives are listed.
            List<ComputerTasksClientState.TaskObjective> remaining = row.objectives().stream()
                    .filter(objective -> !objective.complete() && !objective.optional()).toList();
            for (int index = 0; index < Math.min(MAX_OBJECTIVES, remaining.size()); index++) {
                ComputerTasksClientState.TaskObjective objective = remaining.get(index);
                String count = objective.progress() + "/" + objective.displayGoal();
                // The label width leaves room for the 19 px left inset, the 4 px right margin, a 4
                // px gap and the count text.
                String label = trim(font, plain(objective.description()), width - 27 - font.width(count));
                // Math.max(1, …) keeps the goal positive, so the line always draws a bar and
                // render never divides by zero.
                lines.add(new Line(label, count, Ui.TEXT, objective.progress(), Math.max(1, objective.displayGoal())));
            }
            if (remaining.size() > MAX_OBJECTIVES) {
                lines.add(new Line(tr("more", remaining.size() - MAX_OBJECTIVES), "", Ui.TEXT_SOFT, 0, 0));
            }
        }
        // The title gives up space for the tag plus a 4 px gap when a tag is shown.
        String title = trim(font, plain(row.title()), width - 25 - (tag.isEmpty() ? 0 : font.width(tag) + 4));
        // 13 px for the title row plus 12 per bar line and 10 per plain line. Two objectives and a
        // "more" line give 13 + 12 + 12 + 10 = 47.
        int height = 13 + lines.stream().mapToInt(line -> line.goal() > 0 ? 12 : 10).sum();
        return new Block(row, title, titleColor, tag, tagColor, stripe, List.copyOf(lines), height);
    }

    private static void renderIcon(ThemedGraphics g, ComputerTasksClientState.TaskRow row, int x, int y) {
        ItemStack stack = icons.computeIfAbsent(row.iconItem(), TaskTrackerHud::iconStack);
        if (stack.isEmpty()) {
            // Blank, unparseable or unregistered icon ids fall back to the drawn pin.
            drawPin(g, x + 6, y + 2, Ui.ACCENT);
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Scales the 16 px item render down to 12 px, so it fits beside the title.
        g.pose().scale(0.75F, 0.75F, 1f);
        g.source().item(stack, 0, 0);
        g.pose().popPose();
    }

    private static ItemStack iconStack(String itemId) {
        Identifier id = itemId == null || itemId.isBlank() ? null : Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Indexes the snapshot by id; when ids repeat, the later row wins.
     */
    private static Map<String, ComputerTasksClientState.TaskRow> rowsById() {
        Map<String, ComputerTasksClientState.TaskRow> result = new HashMap<>();
        for (ComputerTasksClientState.TaskRow row : ComputerTasksClientState.get()) {
            result.put(row.id(), row);
        }
        return result;
    }

    private static String plain(String key) {
        // Translates the key, applies player text substitution, then strips task markup, giving
        // text that can be measured and drawn.
        return TaskMarkup.strip(AntOSPlayerText.apply(Component.translatable(key).getString()));
    }

    private static String trim(Font font, String text, int width) {
        // A zero or negative width yields an empty string. Overlong text is cut so that it and the
        // appended "..." fit the width together.
        if (width <= 0) {
            return "";
        }
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private static String tr(String key, Object... arguments) {
        return Component.translatable("computer.antos.tracker." + key, arguments).getString();
    }

    /**
     * A goal above zero marks a line that draws a progress bar and takes 12 px instead of 10.
     */
    private record Line(String left, String right, int color, int progress, int goal) {
    }

    /**
     * Holds the precomputed layout of one tracked task; height covers the title and lines but not
     * the 3 px gap between blocks.
     */
    private record Block(ComputerTasksClientState.TaskRow row, String title, int titleColor, String tag,
                         int tagColor, int stripe, List<Line> lines, int height) {
    }
}
