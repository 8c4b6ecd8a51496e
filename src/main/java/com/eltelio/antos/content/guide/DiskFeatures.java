/*
 * Describes what a mounted disk provides: up to 32 files, deduplicated program and subscription
 * ids, an optional password lock and a consumable flag. parse reads a JSON definition and throws
 * IllegalArgumentException for bad file paths, bad password lists or more than 64 references.
 * encodeClient writes the same shape back, except that encryption carries only locked, hint and
 * case_sensitive and never the passwords. Encryption.accepts checks a guess against every stored
 * password.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Mounted-disk parameters: files, programs, subscriptions, encryption and the consumable flag. */
public record DiskFeatures(List<File> files, List<Identifier> programs, List<Identifier> subscriptions,
                           Encryption encryption, boolean consumable) {
    // Four-field form for a non-consumable disk.
    public DiskFeatures(List<File> files, List<Identifier> programs, List<Identifier> subscriptions,
                        Encryption encryption) { this(files, programs, subscriptions, encryption, false); }
    /**
     * parse gives path a length of 1 to 64 characters, and source is a parsed identifier.
     */
    public record File(String path, Identifier source) { }
    public record Encryption(boolean enabled, List<String> passwords, String hint, boolean caseSensitive) {
        public static final Encryption NONE = new Encryption(false, List.of(), "", false);
        /** Compares the guess against every accepted password with a constant-time byte check. */
        public boolean accepts(String guess) {
            // Guesses longer than 128 characters fail before any comparison, matching the
            // 128-character limit parse puts on passwords.
            if (guess == null || guess.length() > 128) return false;
            // Without case sensitivity both sides are lowercased with Locale.ROOT, so "SECRET"
            // matches a stored "Secret".
            String supplied = caseSensitive ? guess : guess.toLowerCase(java.util.Locale.ROOT);
            boolean matched = false;
            // The loop never exits early: every password is compared and the results are ORed.
            // With an empty password list it returns false, so a lock defined only by "locked"
            // accepts no guess.
            for (String password : passwords) {
                String expected = caseSensitive ? password : password.toLowerCase(java.util.Locale.ROOT);
                matched |= java.security.MessageDigest.isEqual(
                        expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        supplied.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return matched;
        }
    }
    public static final DiskFeatures EMPTY = new DiskFeatures(List.of(), List.of(), List.of(), Encryption.NONE, false);

    public static DiskFeatures parse(JsonObject root) {
        List<File> files = new ArrayList<>();
        if (root.has("files")) for (JsonElement element : root.getAsJsonArray("files")) {
            // Entries past the 32nd are dropped without validation, so a bad path after that point
            // never throws.
            if (files.size() >= 32) break; // Files past the 32nd are ignored.
            JsonObject file = element.getAsJsonObject();
            String path = file.get("path").getAsString();
            // A blank path or one longer than 64 characters throws. A missing path or source field
            // also makes parse fail.
            if (path.isBlank() || path.length() > 64) throw new IllegalArgumentException("Invalid disk file path");
            files.add(new File(path, Identifier.parse(file.get("source").getAsString())));
        }
        Encryption encryption = Encryption.NONE;
        if (root.has("encryption")) {
            JsonObject node = root.getAsJsonObject("encryption");
            List<String> choices = new ArrayList<>();
            // "password" and "password_any" merge into one list. More than 8 entries, or any entry
            // that is empty or longer than 128 characters, throws.
            if (node.has("password")) choices.add(node.get("password").getAsString());
            if (node.has("password_any")) for (JsonElement choice : node.getAsJsonArray("password_any")) {
                choices.add(choice.getAsString());
            }
            if (choices.size() > 8 || choices.stream().anyMatch(choice -> choice.isEmpty() || choice.length() > 128)) {
                throw new IllegalArgumentException("Invalid disk encryption passwords");
            }
            // An empty list is allowed only when "locked" is present, which gives an enabled lock
            // with no passwords. This is exactly the shape encodeClient writes.
            if (choices.isEmpty() && !node.has("locked")) throw new IllegalArgumentException("Invalid disk encryption passwords");
            encryption = new Encryption(true, List.copyOf(choices),
                    node.has("hint") ? node.get("hint").getAsString() : "",
                    node.has("case_sensitive") && node.get("case_sensitive").getAsBoolean());
        }
        // Only a JSON boolean true sets the flag; a string "true" or a missing key gives false.
        boolean consumable = root.has("consumable") && root.get("consumable").isJsonPrimitive()
                && root.get("consumable").getAsJsonPrimitive().isBoolean() && root.get("consumable").getAsBoolean();
        // The JSON key "subscribe" fills subscriptions.
        return new DiskFeatures(List.copyOf(files), ids(root, "programs"), ids(root, "subscribe"), encryption, consumable);
    }

    /**
     * More than 64 elements throws, since the check runs before each add. Duplicates are removed
     * afterwards, keeping first-seen order.
     */
    private static List<Identifier> ids(JsonObject root, String key) {
        if (!root.has(key)) return List.of();
        List<Identifier> ids = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(key)) {
            if (ids.size() >= 64) throw new IllegalArgumentException("Too many disk references");
            ids.add(Identifier.parse(element.getAsString()));
        }
        return ids.stream().distinct().toList();
    }

    /**
     * files, programs and subscribe are always written. consumable appears only when true, and
     * encryption only when enabled, with locked set to true in place of any password.
     */
    public void encodeClient(JsonObject root) {
        JsonArray encodedFiles = new JsonArray();
        for (File file : files) {
            JsonObject encoded = new JsonObject();
            encoded.addProperty("path", file.path());
            encoded.addProperty("source", file.source().toString());
            encodedFiles.add(encoded);
        }
        root.add("files", encodedFiles);
        JsonArray encodedPrograms = new JsonArray();
        programs.forEach(id -> encodedPrograms.add(id.toString()));
        root.add("programs", encodedPrograms);
        JsonArray encodedSubscriptions = new JsonArray();
        subscriptions.forEach(id -> encodedSubscriptions.add(id.toString()));
        root.add("subscribe", encodedSubscriptions);
        if (consumable) root.addProperty("consumable", true);
        if (encryption.enabled()) {
            JsonObject node = new JsonObject();
            node.addProperty("locked", true);
            node.addProperty("hint", encryption.hint());
            node.addProperty("case_sensitive", encryption.caseSensitive());
            root.add("encryption", node);
        }
    }
}
