/*
 * Lets the player hold a bound key while hovering an item on a non-computer screen to open the
 * computer on the matching Archive entry or task. Server data arrives through remember,
 * rememberOutputs and rememberTasks. find turns an item's registry id into a Target and rebuilds
 * its item index lazily when the active entries or recipe outputs change. tooltip records the
 * hovered target and its tick, and tick counts held ticks until open stores the target as pending
 * and keeps the previous screen for takeReturn. The inside methods repeat the same hold logic for
 * targets the caller supplies.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.screen.ComputerScreen;
import com.eltelio.antos.content.guide.ArchiveLookupIndex;
import com.eltelio.antos.content.guide.ArchiveRecipeOutputs;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hold-to-open lookup from hovered items into the Archive or Tasks app.
 */
public final class ArchiveLookup {
    /**
     * find produces kind "archive" with an entry id, or kind "task" with the value mapped for the
     * item; openTarget accepts any Target as given.
     */
    public record Target(String kind, String id) {}

    /**
     * Number of consecutive ticks the key must be held over one target before it opens; the
     * progress bar is full at this count.
     */
    private static final int HOLD_TICKS = 16;
    /**
     * Width of the progress bar in '|' characters.
     */
    private static final int BAR = 12;

    private static KeyMapping key;
    private static List<Identifier> unlocked = List.of();
    private static List<Identifier> disks = List.of();
    /**
     * Stays false until remember has run, so find returns null before any unlock data has arrived.
     */
    private static boolean known;
    private static Map<String, String> tasks = Map.of();
    /**
     * Entry list the byItem index was built from, compared by reference in find to decide whether
     * to rebuild.
     */
    private static List<ComputerGuideData.Entry> indexed;
    private static Map<String, ArchiveLookupIndex.Match> byItem = Map.of();
    private static Target hovered;
    /**
     * Tick counter value when tooltip last saw hovered. It starts at Long.MIN_VALUE so nothing
     * counts as live before the first tooltip.
     */
    private static long hoveredTick = Long.MIN_VALUE;
    private static long ticks;
    private static int hold;
    /**
     * Set after an open so the key must be released before another hold can begin; tick clears it
     * as soon as the key reads up.
     */
    private static boolean waitRelease;
    /**
     * Target handed over by open, read through pending() and cleared by finishPending().
     */
    private static Target pending;
    /**
     * Screen that was showing before open replaced it with a new ComputerScreen, handed back once
     * by takeReturn.
     */
    private static Screen returnTo;
    /**
     * Outputs instance the index was built with, compared by reference like indexed.
     */
    private static ArchiveRecipeOutputs indexedOutputs;
    private static ArchiveRecipeOutputs outputs = ArchiveRecipeOutputs.EMPTY;

    private ArchiveLookup() {}

    public static KeyMapping create(int defaultKey, KeyMapping.Category category) {
        key = new KeyMapping("key.antos.archive_lookup", defaultKey, category);
        return key;
    }

    /**
     * Always puts the antos:introduction disk ahead of the activated disks, then stores immutable
     * copies.
     */
    public static void remember(List<Identifier> unlockedEntries, List<Identifier> activatedDisks) {
        var activeDisks = new ArrayList<Identifier>();
        activeDisks.add(Identifier.fromNamespaceAndPath("antos", "introduction"));
        activeDisks.addAll(activatedDisks);
        unlocked = List.copyOf(unlockedEntries);
        disks = List.copyOf(activeDisks);
        known = true;
    }

    public static void rememberOutputs(ArchiveRecipeOutputs recipeOutputs) {
        // A null argument becomes EMPTY, so outputs is never null for the comparison in find.
        outputs = recipeOutputs == null ? ArchiveRecipeOutputs.EMPTY : recipeOutputs;
    }

    public static void rememberTasks(Map<String, String> taskByItem) {
        tasks = Map.copyOf(taskByItem);
    }

    /**
     * Drops server data, the lazy index, hover and hold progress, and any pending target or return
     * screen. Because known becomes false, find returns null until remember runs again.
     */
    public static void clear() {
        unlocked = List.of();
        disks = List.of();
        known = false;
        tasks = Map.of();
        outputs = ArchiveRecipeOutputs.EMPTY;
        indexed = null;
        indexedOutputs = null;
        insideTarget = null;
        insideHold = 0;
        byItem = Map.of();
        hovered = null;
        hold = 0;
        pending = null;
        returnTo = null;
    }

    public static void tooltip(ItemStack stack, List<Component> lines) {
        if (stack == null || stack.isEmpty() || lines == null) return;
        var minecraft = Minecraft.getInstance();
        // No hint appears on the computer screen itself or when no screen is open.
        if (minecraft.player == null || minecraft.gui.screen() == null
                || minecraft.gui.screen() instanceof ComputerScreen) return;
        // Without a bound key, or without a phone when one is required, no hover is recorded, so
        // tick never fires.
        if (key == null || key.isUnbound() || !hasPhone(minecraft.player)) return;
        var target = find(stack);
        if (target == null) return;
        // Moving to a different item restarts the hold from zero.
        if (!target.equals(hovered)) hold = 0;
        hovered = target;
        hoveredTick = ticks;
        lines.add(hold > 0 ? progress()
                : Component.translatable("computer.antos.lookup.hint", Component.literal(key.getTranslatedKeyMessage()
                        .getString()).withStyle(ChatFormatting.GRAY)).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Example: with the key held and the tooltip refreshed every tick, hold reaches 16 on the 16th
     * tick. It then resets to 0, waitRelease is set and open runs, and holding on does nothing
     * more until release.
     */
    public static void tick() {
        ticks++;
        var minecraft = Minecraft.getInstance();
        var down = down(minecraft);
        if (!down) waitRelease = false;
        // hovered counts only if tooltip refreshed it within the last two ticks and a non-computer
        // screen is open, so moving the mouse away stops the hold.
        var live = hoveredTick >= ticks - 2 && minecraft.gui.screen() != null
                && !(minecraft.gui.screen() instanceof ComputerScreen) ? hovered : null;
        // Any break resets progress, so the hold must be continuous: no live target, key up,
        // waiting for release, or a focused text box.
        if (live == null || !down || waitRelease || typing(minecraft.gui.screen())) {
            hold = 0;
            return;
        }
        if (++hold < HOLD_TICKS) return;
        hold = 0;
        waitRelease = true;
        open(minecraft, live);
    }

    public static Target pending() { return pending; }
    public static void finishPending() { pending = null; }
    public static void forgetReturn() { returnTo = null; }

    /**
     * Hands back the saved screen once and clears it. It returns null without a player, or when
     * the saved screen is a container screen whose menu is no longer the player's open menu.
     */
    public static Screen takeReturn() {
        var screen = returnTo;
        returnTo = null;
        var minecraft = Minecraft.getInstance();
        if (screen == null || minecraft.player == null) return null;
        if (screen instanceof AbstractContainerScreen<?> container
                && container.getMenu() != minecraft.player.containerMenu) return null;
        return screen;
    }

    public static void openTarget(Target target) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || target == null) return;
        open(minecraft, target);
    }

    public static Screen peekReturn() { return returnTo; }

    /**
     * If JeiBridge.parentOf resolves the current screen to an existing ComputerScreen, that
     * computer is shown again and returnTo is left untouched. Otherwise a new ComputerScreen takes
     * over and the current screen becomes returnTo.
     */
    private static void open(Minecraft minecraft, Target target) {
        var parent = minecraft.gui.screen();
        pending = target;
        if (JeiBridge.parentOf(parent) instanceof ComputerScreen computer) {
            minecraft.gui.setScreen(computer);
            return;
        }
        minecraft.gui.setScreen(new ComputerScreen());
        returnTo = parent;
    }

    private static MutableComponent progress() {
        // Example: hold 8 gives round(8 * 12 / 16) = 6 green bars followed by 6 gray ones; min
        // caps the count at 12.
        var filled = Math.min(BAR, Math.round(hold * BAR / (float) HOLD_TICKS));
        return Component.literal("|".repeat(filled)).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("|".repeat(BAR - filled)).withStyle(ChatFormatting.DARK_GRAY));
    }

    private static boolean typing(Screen screen) {
        // True only when the focused child is an EditBox that reports focus, so typing the key
        // into a text field never counts.
        return screen != null && screen.getFocused() instanceof EditBox box && box.isFocused();
    }

    /**
     * Converts the binding's saved name back to an input and polls the mouse handler or keyboard
     * directly.
     */
    private static boolean down(Minecraft minecraft) {
        if (key == null || key.isUnbound()) return false;
        var input = InputConstants.getKey(key.saveString());
        if (input.getType() == InputConstants.Type.MOUSE) {
            // Only mouse values 1, 2 and 3 are checked, against left, middle and right in that
            // order; any other mouse button reads as up.
            return switch (input.getValue()) {
                case 1 -> minecraft.mouseHandler.isLeftPressed();
                case 2 -> minecraft.mouseHandler.isMiddlePressed();
                case 3 -> minecraft.mouseHandler.isRightPressed();
                default -> false;
            };
        }
        return input.getType() == InputConstants.Type.KEYBOARD
                && input.getValue() != InputConstants.UNKNOWN.getValue()
                && InputConstants.isKeyDown(input.getValue());
    }

    /**
     * Returns true outright when the setting does not require a phone. Otherwise it scans every
     * inventory slot, then the stack carried on the cursor in the open menu.
     */
    public static boolean hasPhone(Player player) {
        if (!AntOSSettings.archiveLookupRequiresPhone()) return true;
        var phone = AntOSObjects.ANTROID_PHONE.get();
        var inventory = player.getInventory();
        for (var i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(phone)) return true;
        }
        return player.containerMenu != null && player.containerMenu.getCarried().is(phone);
    }

    /**
     * Archive matches take precedence: the task map is consulted only when the Archive app is
     * disabled or has no match for the item id.
     */
    private static Target find(ItemStack stack) {
        if (!known) return null;
        var item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (AntOSSettings.appEnabled("ARCHIVE")) {
            var activeEntries = ComputerGuideData.entriesFor(disks, unlocked);
            var activeOutputs = recipeOutputs();
            // The index is rebuilt only when either input is a different object. If entriesFor
            // returns a new list each call, it is rebuilt on every call.
            if (activeEntries != indexed || activeOutputs != indexedOutputs) {
                byItem = ArchiveLookupIndex.build(ComputerGuideData.archiveEntries(), activeEntries, activeOutputs);
                indexed = activeEntries;
                indexedOutputs = activeOutputs;
            }
            var match = byItem.get(item);
            if (match != null) return new Target("archive", match.entry().id().toString());
        }
        String task = AntOSSettings.appEnabled("TASKS") ? tasks.get(item) : null;
        return task == null ? null : new Target("task", task);
    }

    private static ArchiveRecipeOutputs recipeOutputs() {
        return outputs;
    }

    /**
     * State of the second hold tracker, driven by insideTick for callers that pick the target
     * themselves instead of relying on tooltip hover.
     */
    private static Target insideTarget;
    private static int insideHold;
    private static boolean insideWaitRelease;

    /**
     * Same lookup as the tooltip path, but without the screen or phone checks.
     */
    public static Target inside(ItemStack stack) {
        if (stack == null || stack.isEmpty() || key == null || key.isUnbound()) return null;
        return find(stack);
    }

    /**
     * Returns a plain-text bar of '|' and '.' while this target is being held, and the translated
     * hint otherwise.
     */
    public static String insideHint(Target target) {
        if (target == null) return "";
        if (target.equals(insideTarget) && insideHold > 0) {
            var filled = Math.min(BAR, Math.round(insideHold * BAR / (float) HOLD_TICKS));
            return "|".repeat(filled) + ".".repeat(BAR - filled);
        }
        return Component.translatable("computer.antos.lookup.hint", key.getTranslatedKeyMessage().getString())
                .getString();
    }

    /**
     * Returns true only on the tick the hold completes, then waits for release like tick.
     * insideTarget is updated even when idle, so insideHint shows the bar only for the target
     * currently tracked.
     */
    public static boolean insideTick(Target target, boolean typing) {
        var minecraft = Minecraft.getInstance();
        var down = down(minecraft);
        if (!down) insideWaitRelease = false;
        if (target == null || !down || insideWaitRelease || typing) {
            insideHold = 0;
            insideTarget = target;
            return false;
        }
        if (!target.equals(insideTarget)) insideHold = 0;
        insideTarget = target;
        if (++insideHold < HOLD_TICKS) return false;
        insideHold = 0;
        insideWaitRelease = true;
        return true;
    }
}
