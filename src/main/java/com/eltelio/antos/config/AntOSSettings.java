/*
 * Keeps the player's preferences, the app and viewer switches, the daily game rewards and the
 * per-workspace stores (editor drafts, terminal history, notification history, recent archive
 * entries, the merchant tour) in one JSON file, antos.json in the game's config folder. The file
 * is read on first use and written again after every change, so everything survives a restart.
 * Both the client and the server read it, so every member is synchronized.
 */
package com.eltelio.antos.config;

import com.eltelio.antos.AntOS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public final class AntOSSettings {
    /** Matches the terminal's in-memory limit, so a restored history is never longer than a live one. */
    private static final int TERMINAL_HISTORY_LIMIT = 50;
    private static final int RECENT_ARCHIVE_LIMIT = 8;
    private static final Map<String, Long> GAME_REWARDS = Map.of(
            "minesweeper_small", 5L, "minesweeper_large", 15L,
            "chess_easy", 5L, "chess_normal", 10L, "chess_hard", 20L, "chess_expert", 40L);
    private static final Preferences DEFAULTS = new Preferences();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Stored stored;

    private AntOSSettings() {
    }

    /** The live preferences; read them freely, but change them only through updatePreferences. */
    public static synchronized Preferences preferences() {
        return load().preferences;
    }

    public static synchronized void updatePreferences(Consumer<Preferences> change) {
        Preferences preferences = load().preferences;
        String look = preferences.displayLook;
        change.accept(preferences);
        // Any change of look counts as the player's choice; until then Ui keeps the terminal look.
        if (!Objects.equals(look, preferences.displayLook)) preferences.lookChosen = true;
        normalize(preferences);
        save();
    }

    /** Apps are on unless the file lists them as false under "apps", e.g. {"MERCHANT": false}. */
    public static synchronized boolean appEnabled(String type) {
        return !Boolean.FALSE.equals(load().apps.get(type));
    }

    public static synchronized int uiScalePercent() {
        return normalizeUiScale(load().preferences.uiScalePercent);
    }

    /** The scale slider spans 50% to 150%. */
    public static int normalizeUiScale(int percent) {
        return Math.clamp(percent, 50, 150);
    }

    /** "standard", "soft" or "dim"; TerminalPalette applies it to the terminal look. */
    public static synchronized String displayBrightness() {
        return load().preferences.displayBrightness;
    }

    public static synchronized String editorDraft(String workspace, String kind) {
        Map<String, String> drafts = load().editorDrafts.get(workspace);
        return drafts == null ? null : drafts.get(kind);
    }

    /** A null draft removes the stored one. */
    public static synchronized void setEditorDraft(String workspace, String kind, String draft) {
        Map<String, Map<String, String>> drafts = load().editorDrafts;
        if (draft != null) drafts.computeIfAbsent(workspace, key -> new LinkedHashMap<>()).put(kind, draft);
        else if (drafts.containsKey(workspace)) {
            drafts.get(workspace).remove(kind);
            if (drafts.get(workspace).isEmpty()) drafts.remove(workspace);
        }
        save();
    }

    public static synchronized List<String> terminalHistory(String workspace) {
        // Null lines can only come from a hand-edited file and are skipped.
        return load().terminalHistory.getOrDefault(workspace, List.of()).stream().filter(Objects::nonNull).toList();
    }

    /** Keeps the newest TERMINAL_HISTORY_LIMIT commands, oldest first like the terminal. */
    public static synchronized void setTerminalHistory(String workspace, List<String> history) {
        List<String> kept = history.subList(Math.max(0, history.size() - TERMINAL_HISTORY_LIMIT), history.size());
        load().terminalHistory.put(workspace, new ArrayList<>(kept));
        save();
    }

    /** Erases the stored history of every workspace. */
    public static synchronized void clearTerminalHistory() {
        load().terminalHistory.clear();
        save();
    }

    /** The NotificationHistory JSON of a workspace, "" when none was stored. */
    public static synchronized String notificationHistory(String workspace) {
        return load().notificationHistory.getOrDefault(workspace, "");
    }

    public static synchronized void setNotificationHistory(String workspace, String history) {
        load().notificationHistory.put(workspace, history);
        save();
    }

    public static synchronized boolean hasCompletedMerchantTour(String workspace) {
        return load().merchantTours.contains(workspace);
    }

    public static synchronized void setMerchantTourCompleted(String workspace, boolean completed) {
        if (completed) load().merchantTours.add(workspace);
        else load().merchantTours.remove(workspace);
        save();
    }

    public static synchronized void clearRecentArchiveEntries(String workspace) {
        if (load().recentArchiveEntries.remove(workspace) != null) save();
    }

    /** The Archive pages last opened in a workspace, newest first. */
    public static synchronized List<String> recentArchiveEntries(String workspace) {
        return load().recentArchiveEntries.getOrDefault(workspace, List.of()).stream().filter(Objects::nonNull).toList();
    }

    /** Moves the page to the front of the workspace's recent pages, keeping the newest RECENT_ARCHIVE_LIMIT. */
    public static synchronized void addRecentArchiveEntry(String workspace, String entry) {
        List<String> recent = new ArrayList<>(recentArchiveEntries(workspace));
        recent.remove(entry);
        recent.add(0, entry);
        load().recentArchiveEntries.put(workspace, new ArrayList<>(recent.subList(0, Math.min(RECENT_ARCHIVE_LIMIT, recent.size()))));
        save();
    }

    public static synchronized boolean archiveLookupRequiresPhone() {
        return load().archiveLookupRequiresPhone;
    }

    public static synchronized boolean jeiAntazonPrices() {
        return load().jeiAntazonPrices;
    }

    public static synchronized boolean jeiSellValues() {
        return load().jeiSellValues;
    }

    public static synchronized boolean jeiTaskRewards() {
        return load().jeiTaskRewards;
    }

    /**
     * Antcoins paid for the first win of a game mode each day; 0 for unknown modes. The server
     * pays what the client shows, because both read this same value.
     */
    public static synchronized long gameAntcoinReward(String mode) {
        Long reward = load().gameAntcoinRewards.get(mode);
        return Math.max(0L, reward != null ? reward : GAME_REWARDS.getOrDefault(mode, 0L));
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("antos.json");
    }

    private static Stored load() {
        if (stored != null) return stored;
        Path file = file();
        try {
            if (Files.exists(file)) stored = GSON.fromJson(Files.readString(file), Stored.class);
        } catch (IOException | JsonParseException exception) {
            AntOS.LOGGER.warn("Could not read {}, starting from defaults", file, exception);
            try {
                Files.copy(file, file.resolveSibling("antos.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // The broken file is overwritten on the next save.
            }
        }
        if (stored == null) stored = new Stored();
        stored.repair();
        save();
        return stored;
    }

    private static void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a crash mid-write keeps the old copy.
            Path temporary = file.resolveSibling("antos.json.tmp");
            Files.writeString(temporary, GSON.toJson(stored));
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            AntOS.LOGGER.warn("Could not save {}", file, exception);
        }
    }

    /** Puts back defaults for missing values and for choices no control offers. */
    private static void normalize(Preferences p) {
        if (p.theme == null) p.theme = DEFAULTS.theme;
        p.displayLook = pick(p.displayLook, DEFAULTS.displayLook, List.of("terminal", "graphite", "custom"));
        p.displayBrightness = pick(p.displayBrightness, DEFAULTS.displayBrightness, List.of("standard", "soft", "dim"));
        p.iconColor = pick(p.iconColor, DEFAULTS.iconColor, List.of("accent", "neutral"));
        p.wallpaperColors = pick(p.wallpaperColors, DEFAULTS.wallpaperColors, List.of("match", "original"));
        if (p.customColors == null) p.customColors = DEFAULTS.customColors;
        if (p.uiSize == null) p.uiSize = DEFAULTS.uiSize;
        p.uiScalePercent = normalizeUiScale(p.uiScalePercent);
        p.editorLineNumbers = pick(p.editorLineNumbers, DEFAULTS.editorLineNumbers, List.of("auto", "on", "off"));
        p.paintBrush = Math.clamp(p.paintBrush, 1, 3);
        p.archiveText = pick(p.archiveText, DEFAULTS.archiveText, List.of("small", "normal", "large"));
        p.taskMapZoom = pick(p.taskMapZoom, DEFAULTS.taskMapZoom, Preferences.TASK_MAP_ZOOMS);
        p.taskSidebarBehavior = pick(p.taskSidebarBehavior, DEFAULTS.taskSidebarBehavior, List.of("click", "hover", "always"));
        p.taskSidebarWidth = pick(p.taskSidebarWidth, DEFAULTS.taskSidebarWidth, List.of("narrow", "standard", "wide"));
        p.taskSidebarText = pick(p.taskSidebarText, DEFAULTS.taskSidebarText, List.of("small", "normal", "large"));
        p.taskSidebarSpacing = pick(p.taskSidebarSpacing, DEFAULTS.taskSidebarSpacing, List.of("compact", "comfortable"));
        p.taskTrackerPosition = pick(p.taskTrackerPosition, DEFAULTS.taskTrackerPosition, Preferences.TASK_TRACKER_POSITIONS);
        p.taskTrackerStyle = pick(p.taskTrackerStyle, DEFAULTS.taskTrackerStyle, List.of("detailed", "compact"));
        // TaskTrackerHud parses the opacity as an int, so only the offered percentages are kept.
        p.taskTrackerOpacity = pick(p.taskTrackerOpacity, DEFAULTS.taskTrackerOpacity, Preferences.TASK_TRACKER_OPACITIES);
        p.interfaceVolume = Math.clamp(p.interfaceVolume, 0, 100);
        List<String> alerts = List.of("toast", "actionbar", "both", "off");
        p.mailAlerts = pick(p.mailAlerts, DEFAULTS.mailAlerts, alerts);
        p.taskAlerts = pick(p.taskAlerts, DEFAULTS.taskAlerts, alerts);
    }

    private static String pick(String value, String fallback, List<String> allowed) {
        return value != null && allowed.contains(value) ? value : fallback;
    }

    /** Preference fields are read directly by the apps; the initial values are the defaults. */
    public static final class Preferences {
        public static final List<String> TASK_MAP_ZOOMS = List.of("fit", "50", "75", "100", "150");
        public static final List<String> TASK_TRACKER_POSITIONS = List.of("top_left", "top_right", "middle_left", "middle_right");
        public static final List<String> TASK_TRACKER_OPACITIES = List.of("0", "25", "50", "75", "100");

        public String theme = "green";
        public boolean lookChosen;
        public String displayLook = "terminal";
        public String displayBrightness = "standard";
        public String iconColor = "accent";
        public String wallpaperColors = "match";
        /** PaletteColors format; blank means the graphite palette. */
        public String customColors = "";
        public String uiSize = "standard";
        public int uiScalePercent = 100;
        public boolean fullscreenDesktop;
        public boolean reduceEffects;
        public boolean resumeSession = true;
        public boolean pauseWhileOpen;
        public String editorLineNumbers = "auto";
        public boolean paintGrid;
        public int paintBrush = 1;
        public boolean terminalKeepHistory = true;
        public String archiveText = "normal";
        public String taskMapZoom = "fit";
        public String taskSidebarBehavior = "click";
        public String taskSidebarWidth = "narrow";
        public String taskSidebarText = "small";
        public String taskSidebarSpacing = "compact";
        public boolean taskSidebarCounts = true;
        public boolean taskTracker = true;
        public String taskTrackerPosition = "top_right";
        public String taskTrackerStyle = "detailed";
        public String taskTrackerOpacity = "50";
        public boolean taskAutoUnpin = true;
        public boolean explorerPlaces = true;
        public boolean explorerSortBySize;
        public boolean quietNotifications;
        public boolean interfaceSounds = true;
        public int interfaceVolume = 60;
        public String mailAlerts = "toast";
        public boolean mailSound = true;
        public String taskAlerts = "toast";
        public boolean taskSound = true;
    }

    /** The file's layout. The maps are keyed by workspace key (ComputerWorkspaceClientKey.of()). */
    private static final class Stored {
        Preferences preferences = new Preferences();
        Map<String, Boolean> apps = new LinkedHashMap<>();
        boolean jeiAntazonPrices = true;
        boolean jeiSellValues = true;
        boolean jeiTaskRewards = true;
        boolean archiveLookupRequiresPhone = true;
        Map<String, Long> gameAntcoinRewards = new LinkedHashMap<>(GAME_REWARDS);
        Map<String, Map<String, String>> editorDrafts = new LinkedHashMap<>();
        Map<String, List<String>> terminalHistory = new LinkedHashMap<>();
        Map<String, String> notificationHistory = new LinkedHashMap<>();
        Set<String> merchantTours = new LinkedHashSet<>();
        Map<String, List<String>> recentArchiveEntries = new LinkedHashMap<>();

        /** A hand-edited file may hold nulls; those parts start over from defaults. */
        void repair() {
            if (preferences == null) preferences = new Preferences();
            normalize(preferences);
            if (apps == null) apps = new LinkedHashMap<>();
            if (gameAntcoinRewards == null) gameAntcoinRewards = new LinkedHashMap<>(GAME_REWARDS);
            if (editorDrafts == null) editorDrafts = new LinkedHashMap<>();
            if (terminalHistory == null) terminalHistory = new LinkedHashMap<>();
            if (notificationHistory == null) notificationHistory = new LinkedHashMap<>();
            if (merchantTours == null) merchantTours = new LinkedHashSet<>();
            if (recentArchiveEntries == null) recentArchiveEntries = new LinkedHashMap<>();
        }
    }
}
