/*
 * Keeps the client's copy of the program archive and of each workspace's program runs and disk
 * decryption results. updateArchive swaps in the program definitions, granted ids and terminal
 * commands as a whole. update reads access results whose data is a NUL-separated envelope: code
 * "54" stores a run and code "51" records a decryption. The per-workspace maps are keyed
 * "workspace:<id>", and the accessors, clear and the sound cue all use the key from
 * ComputerWorkspaceClientKey.of(). clearAll also wipes the archive.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class ComputerProgramClientState {
    /**
     * Each of these three fields is replaced with a fresh immutable copy, never changed in place,
     * so a reader sees either the old snapshot or the new one.
     */
    private static volatile Map<Identifier, Definition> definitions = Map.of();
    private static volatile Set<Identifier> grantedPrograms = Set.of();
    private static volatile List<String> terminalCommands = List.of();

    private static final Map<String, JsonObject> RUNS = new ConcurrentHashMap<>();
    /**
     * Maps a workspace key to disk string to result. Each inner map is immutable and is replaced
     * whole on every update.
     */
    private static final Map<String, Map<String, Decryption>> DECRYPTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Decryption> LAST_DECRYPTION = new ConcurrentHashMap<>();
    /**
     * Raised once per decryption in any workspace, so two results for the same disk and code still
     * differ by revision.
     */
    private static long revision;

    private ComputerProgramClientState() {}

    public static void updateArchive(JsonObject root) {
        Map<Identifier, Definition> loaded = new LinkedHashMap<>();
        // A missing array leaves the set empty. Entries whose id fails to parse are skipped, and a
        // repeated id keeps the later entry.
        if (root.has("programs")) root.getAsJsonArray("programs").forEach(element -> {
            JsonObject json = element.getAsJsonObject();
            Identifier id = Identifier.tryParse(json.get("id").getAsString());
            if (id != null) loaded.put(id, new Definition(id, json.get("title").getAsString(), json.get("type").getAsString()));
        });
        // Map.copyOf has no defined iteration order, which is why definitions() sorts.
        definitions = Map.copyOf(loaded);
        Set<Identifier> granted = new LinkedHashSet<>();
        if (root.has("granted_programs")) root.getAsJsonArray("granted_programs").forEach(element -> {
            Identifier id = Identifier.tryParse(element.getAsString());
            if (id != null) granted.add(id);
        });
        grantedPrograms = Set.copyOf(granted);
        List<String> commands = new ArrayList<>();
        if (root.has("terminal_commands")) root.getAsJsonArray("terminal_commands")
                .forEach(element -> commands.add(element.getAsString()));
        terminalCommands = List.copyOf(commands);
    }

    public static void update(ComputerAccessResultPayload result) {
        // Data looks like "51\0x\0{json}". Splitting with limit 3 puts the JSON at index 2.
        // Without a second NUL that index throws, and the catch below drops the message.
        boolean program = result.data().startsWith(ComputerAccessHandler.PROGRAM_STATE + "\0");
        if (!program && !result.data().startsWith(ComputerAccessHandler.DECRYPT_DISK + "\0")) return;
        try {
            JsonObject root = JsonParser.parseString(result.data().split("\0", 3)[2]).getAsJsonObject();
            String key = "workspace:" + root.get("workspace").getAsString();
            if (program) {
                // A new run replaces any earlier run for the same workspace.
                RUNS.put(key, root);
                return;
            }
            Decryption value = new Decryption(root.get("disk").getAsString(), root.get("code").getAsString(),
                    root.get("terminal").getAsBoolean(), ++revision);
            // Copy, put, then freeze: a second result for the same disk replaces the first, and
            // readers holding the old inner map keep it unchanged.
            Map<String, Decryption> entries = new LinkedHashMap<>(DECRYPTIONS.getOrDefault(key, Map.of()));
            entries.put(value.disk(), value);
            DECRYPTIONS.put(key, Map.copyOf(entries));
            LAST_DECRYPTION.put(key, value);
            // Sound plays only for the open workspace: DISK for "decrypted" or "already_unlocked",
            // ERROR for any other code.
            if (key.equals(ComputerWorkspaceClientKey.of()))
                AntOSUiSounds.play(value.code().equals("decrypted") || value.code().equals("already_unlocked")
                        ? AntOSUiSounds.Cue.DISK : AntOSUiSounds.Cue.ERROR);
        } catch (RuntimeException ignored) {
        }
    }

    public static List<Definition> definitions() {
        // Sorted by full id string, so "antos:a" comes before "antos:b" whatever order the archive
        // arrived in.
        return definitions.values().stream().sorted(Comparator.comparing(def -> def.id().toString())).toList();
    }

    public static Definition definition(Identifier id) { return definitions.get(id); }
    public static Set<Identifier> grantedPrograms() { return grantedPrograms; }
    public static List<String> terminalCommands() { return terminalCommands; }
    public static JsonObject run() { return RUNS.get(ComputerWorkspaceClientKey.of()); }
    public static void clearRun() { RUNS.remove(ComputerWorkspaceClientKey.of()); }
    public static Decryption decryption(Identifier id) {
        // Inner keys are the raw "disk" strings, so the lookup matches only when the id's toString
        // equals that text.
        return DECRYPTIONS.getOrDefault(ComputerWorkspaceClientKey.of(), Map.of()).get(id.toString());
    }
    public static Decryption lastDecryption() { return LAST_DECRYPTION.get(ComputerWorkspaceClientKey.of()); }

    public static void clearAll() {
        definitions = Map.of();
        grantedPrograms = Set.of();
        terminalCommands = List.of();
        RUNS.clear();
        DECRYPTIONS.clear();
        LAST_DECRYPTION.clear();
    }
    /**
     * Drops only the open workspace's runs and decryptions; the archive and other workspaces stay.
     */
    public static void clear() {
        String key = ComputerWorkspaceClientKey.of();
        RUNS.remove(key);
        DECRYPTIONS.remove(key);
        LAST_DECRYPTION.remove(key);
    }

    public record Definition(Identifier id, String title, String type) {}
    public record Decryption(String disk, String code, boolean terminal, long revision) {}
}
