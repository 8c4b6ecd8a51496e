/*
 * Serializes the session's windows and each app's saved state into one JSON string, and rebuilds
 * them from that string. capture() writes only windows whose type is in TYPES, and writes every
 * app's state. restore() first feeds each app its own object, using an empty object when it is
 * missing. Then, only if a windows array exists, it replaces the window list. Malformed input
 * falls back to defaults instead of throwing.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Captures and restores open windows and app state as JSON. */
final class ComputerResume {
    /**
     * The same allow list filters windows both when capturing and when restoring.
     */
    private static final Set<String> TYPES = Set.of("TERMINAL", "FILES", "TEXT", "PAINT", "SETTINGS",
            "ANTMAIL", "ANTAZON", "MERCHANT", "ARCHIVE", "DISKS", "TASKS", "GAMES", "WALLPAPERS");

    private ComputerResume() {}

    static String capture(ComputerScreen.Session s) {
        JsonObject root = new JsonObject();
        JsonArray windows = new JsonArray();
        for (ComputerScreen.Window w : s.windows) {
            if (!TYPES.contains(w.type)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("type", w.type);
            row.addProperty("x", w.x);
            row.addProperty("y", w.y);
            row.addProperty("restore_x", w.restoreX);
            row.addProperty("restore_y", w.restoreY);
            row.addProperty("minimized", w.minimized);
            row.addProperty("maximized", w.maximized);
            windows.add(row);
        }
        root.add("windows", windows);
        JsonObject apps = new JsonObject();
        apps.add("files", s.files.saveResume());
        apps.add("text", s.text.saveResume());
        apps.add("paint", s.paint.saveResume());
        apps.add("archive", s.archive.saveResume());
        apps.add("merchant", s.merchant.saveResume());
        apps.add("antazon", s.antazon.saveResume());
        apps.add("antmail", s.antmail.saveResume());
        apps.add("settings", s.settings.saveResume());
        apps.add("tasks", TasksApp.rememberedResume());
        JsonObject games = new JsonObject();
        games.addProperty("gallery", s.gamesGallery);
        apps.add("games", games);
        root.add("apps", apps);
        return root.toString();
    }

    static void restore(ComputerScreen screen, ComputerScreen.Session s, String raw) {
        if (raw == null || raw.isBlank()) return;
        JsonObject root;
        // If the text does not parse or is not an object, nothing is restored.
        try { root = JsonParser.parseString(raw).getAsJsonObject(); } catch (RuntimeException e) { return; }
        JsonObject apps = object(root, "apps");
        // All app loads share one try, so an exception in one app skips the apps after it. Window
        // restoring still runs.
        try {
            s.files.loadResume(object(apps, "files"));
            s.text.loadResume(object(apps, "text"));
            s.paint.loadResume(object(apps, "paint"));
            s.archive.loadResume(object(apps, "archive"));
            s.merchant.loadResume(object(apps, "merchant"));
            s.antazon.loadResume(object(apps, "antazon"));
            s.antmail.loadResume(object(apps, "antmail"));
            s.settings.loadResume(object(apps, "settings"));
            TasksApp.restoreResume(object(apps, "tasks"));
            JsonObject games = object(apps, "games");
            if (games.has("gallery")) s.gamesGallery = games.get("gallery").getAsBoolean();
        } catch (RuntimeException ignored) {}
        // Without a windows array, the current windows stay as they are.
        if (!root.has("windows") || !root.get("windows").isJsonArray()) return;
        s.windows.clear();
        for (JsonElement element : root.getAsJsonArray("windows")) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            String type = string(row, "type");
            // Skips unknown types and apps disabled in settings. A repeated type is skipped, so
            // only the first window of each type is kept.
            if (!TYPES.contains(type) || !AntOSSettings.appEnabled(type)) continue;
            if (s.windows.stream().anyMatch(existing -> existing.type.equals(type))) continue;
            // The title comes from the translation key on every restore and is never read from the
            // JSON.
            ComputerScreen.Window w = new ComputerScreen.Window(type,
                    Component.translatable("computer.antos.app." + type.toLowerCase(Locale.ROOT) + ".window_title").getString(),
                    number(row, "x"), number(row, "y"));
            w.restoreX = number(row, "restore_x");
            w.restoreY = number(row, "restore_y");
            w.minimized = flag(row, "minimized");
            w.maximized = flag(row, "maximized");
            s.windows.add(w);
            // The screen is told about each restored window in array order.
            screen.windowOpened(type);
        }
    }

    /**
     * The helpers never throw and return an empty object, "", 0 or false when a key is missing or
     * has the wrong type.
     */
    static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject()
                ? parent.getAsJsonObject(key) : new JsonObject();
    }
    static String string(JsonObject parent, String key) {
        try { return parent.has(key) ? parent.get(key).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }
    static int number(JsonObject parent, String key) {
        try { return parent.has(key) ? parent.get(key).getAsInt() : 0; }
        catch (RuntimeException ignored) { return 0; }
    }
    static boolean flag(JsonObject parent, String key) {
        try { return parent.has(key) && parent.get(key).getAsBoolean(); }
        catch (RuntimeException ignored) { return false; }
    }
}
