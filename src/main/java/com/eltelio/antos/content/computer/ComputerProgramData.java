/*
 * Loads computer programs from JSON resources under computer/program and turns them into immutable
 * records of two kinds: quizzes and branching adventures. load walks the resources, derives each
 * id and passes the parsed object to parse. parse switches on "type" and signals any invalid data
 * by throwing IllegalArgumentException; load logs that and skips the file. The helpers text,
 * strings, flags, asset and identifier enforce the length and count limits, and reward lists are
 * handed to ComputerGuideData.parseRewards.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ComputerProgramData {
    private ComputerProgramData() {}

    public static Map<Identifier, Program> load(ResourceManager manager) {
        var programs = new LinkedHashMap<Identifier, Program>();
        for (var entry : manager.listResources("computer/program", id -> id.getPath().endsWith(".json")).entrySet()) {
            var path = entry.getKey().getPath();
            // The folder prefix and ".json" suffix are cut from the path, so
            // "mymod:computer/program/intro.json" gets the id "mymod:intro".
            var id = Identifier.fromNamespaceAndPath(entry.getKey().getNamespace(), path.substring("computer/program/".length(), path.length() - ".json".length()));
            try (var reader = entry.getValue().openAsReader()) {
                programs.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception exception) {
                AntOS.LOGGER.warn("Ignoring malformed computer program {}", id, exception);
            }
        }
        // The returned map is immutable, and Map.copyOf does not keep the LinkedHashMap's
        // insertion order.
        return Map.copyOf(programs);
    }

    public static Program parse(Identifier id, JsonObject json) {
        var type = text(json, "type", "", 16);
        var title = text(json, "title", "", 128);
        if (title.isBlank()) throw new IllegalArgumentException("Program title is required");
        if (type.equals("quiz")) {
            // Tinting defaults to true when the key is absent, and each question may override it
            // with its own green_tint.
            var defaultGreenTint = !json.has("green_tint") || json.get("green_tint").getAsBoolean();
            var questions = new ArrayList<Question>();
            for (var item : json.getAsJsonArray("questions")) {
                // The limit is checked before adding, so 128 questions pass and a 129th throws.
                if (questions.size() >= 128) throw new IllegalArgumentException("Too many quiz questions");
                var object = item.getAsJsonObject();
                var answers = strings(object, "answers", 8, 512);
                var correct = object.get("correct").getAsInt();
                // correct is a zero-based index, so three answers allow only 0, 1 or 2, and fewer
                // than two answers is rejected.
                if (answers.size() < 2 || correct < 0 || correct >= answers.size()) throw new IllegalArgumentException("Invalid quiz answers");
                questions.add(new Question(text(object, "question", "", 2048), answers, correct, asset(object, "item"), asset(object, "entity"), object.has("green_tint") ? object.get("green_tint").getAsBoolean() : defaultGreenTint));
            }
            if (questions.isEmpty()) throw new IllegalArgumentException("A quiz needs questions");
            // When absent, every question is asked; the value is later clamped, so 20 per run with
            // 5 questions becomes 5.
            var perRun = json.has("questions_per_run") ? json.get("questions_per_run").getAsInt() : questions.size();
            if (perRun < 1) throw new IllegalArgumentException("A quiz run needs questions");
            var rewardOn = text(json, "reward_on", "perfect", 16);
            if (!rewardOn.equals("perfect") && !rewardOn.equals("complete")) throw new IllegalArgumentException("Invalid quiz reward condition");
            var rewardLimit = text(json, "reward_limit", "daily", 16);
            if (!rewardLimit.equals("daily") && !rewardLimit.equals("once")) throw new IllegalArgumentException("Invalid quiz reward limit");
            // Rewards come from "rewards", falling back to "daily_reward"; the adventure-only
            // fields are left empty.
            return new Program(id, type, title, Math.min(perRun, questions.size()), List.copyOf(questions), rewardOn, ComputerGuideData.parseRewards(id, json.has("rewards") ? json.get("rewards") : json.get("daily_reward"), false), "", Map.of(), rewardLimit.equals("once"));
        }
        if (!type.equals("adventure")) throw new IllegalArgumentException("Unsupported program type");
        var nodes = new LinkedHashMap<String, Node>();
        for (var entry : json.getAsJsonObject("nodes").entrySet()) {
            // Node keys must pass identifier, and at most 128 nodes are accepted.
            if (nodes.size() >= 128 || !identifier(entry.getKey())) throw new IllegalArgumentException("Invalid adventure node");
            var object = entry.getValue().getAsJsonObject();
            var choices = new ArrayList<Choice>();
            if (object.has("choices")) {
                for (var choice : object.getAsJsonArray("choices")) {
                    if (choices.size() >= 8) throw new IllegalArgumentException("Too many adventure choices");
                    var value = choice.getAsJsonObject();
                    choices.add(new Choice(text(value, "text", "", 512), text(value, "goto", "", 64), text(value, "requires_flag", "", 64), text(value, "requires_no_flag", "", 64)));
                }
            }
            var ending = text(object, "ending", "", 64);
            // A node is either an ending with an identifier-shaped name or a branch with choices,
            // never both and never neither.
            if (!ending.isBlank() && (!identifier(ending) || !choices.isEmpty())) throw new IllegalArgumentException("Invalid ending node");
            if (ending.isBlank() && choices.isEmpty()) throw new IllegalArgumentException("A node needs choices or an ending");
            var password = text(object, "password", "", 128);
            // A password is only allowed on an ending node.
            if (!password.isEmpty() && ending.isBlank()) throw new IllegalArgumentException("Passwords belong to ending nodes");
            nodes.put(entry.getKey(), new Node(text(object, "text", "", 8192), List.copyOf(choices), flags(object, "set_flags"), flags(object, "clear_flags"), ending, ComputerGuideData.parseRewards(id, object.get("rewards"), false), password));
        }
        var start = text(json, "start", "", 64);
        if (!nodes.containsKey(start)) throw new IllegalArgumentException("Adventure start node is missing");
        // Destinations are checked only after every node is parsed, so a choice may point to a
        // node defined later; an empty goto always fails because identifier rejects empty keys.
        for (var node : nodes.values()) for (var choice : node.choices()) if (!nodes.containsKey(choice.destination())) throw new IllegalArgumentException("Adventure choice has no destination");
        // Quiz-only fields are zero or empty, and rewardOnce is always false for adventures.
        return new Program(id, type, title, 0, List.of(), "", List.of(), start, Map.copyOf(nodes), false);
    }

    private static List<String> flags(JsonObject object, String key) {
        var flags = strings(object, key, 64, 64);
        if (flags.stream().anyMatch(flag -> !identifier(flag))) throw new IllegalArgumentException("Invalid program flag");
        return flags;
    }
    /**
     * The whole string must match, so an empty value or one over 64 characters fails.
     */
    private static boolean identifier(String value) { return value.matches("[a-zA-Z0-9_.-]{1,64}"); }

    private static String asset(JsonObject object, String key) {
        var value = text(object, key, "", 256);
        // A blank value means no preview; anything else must parse as an Identifier.
        if (!value.isBlank() && Identifier.tryParse(value) == null) throw new IllegalArgumentException("Invalid quiz preview");
        return value;
    }

    /**
     * maximum caps the number of entries and length caps each string; an absent key yields an
     * empty list rather than an error.
     */
    private static List<String> strings(JsonObject object, String key, int maximum, int length) {
        if (!object.has(key)) return List.of();
        var values = new ArrayList<String>();
        for (var element : object.getAsJsonArray(key)) {
            var value = element.getAsString();
            // The count is checked before adding, so with a maximum of 8 the ninth entry throws.
            if (values.size() >= maximum || value.length() > length) throw new IllegalArgumentException("Program list exceeds limits");
            values.add(value);
        }
        return List.copyOf(values);
    }

    private static String text(JsonObject object, String key, String fallback, int maximum) {
        // The fallback is length-checked too, and a present key must hold a JSON string.
        var value = object.has(key) ? object.get(key).getAsString() : fallback;
        if (value.length() > maximum) throw new IllegalArgumentException("Program text exceeds limits");
        return value;
    }

    /**
     * Quiz programs fill questionsPerRun, questions, rewardOn, rewards and rewardOnce, while
     * adventures fill start and nodes; the other group keeps empty values.
     */
    public record Program(Identifier id, String type, String title, int questionsPerRun, List<Question> questions, String rewardOn, List<ComputerGuideData.TaskReward> rewards, String start, Map<String, Node> nodes, boolean rewardOnce) {}
    public record Question(String text, List<String> answers, int correct, String item, String entity, boolean greenTint) {}
    public record Choice(String text, String destination, String requiresFlag, String requiresNoFlag) {}
    public record Node(String text, List<Choice> choices, List<String> setFlags, List<String> clearFlags, String ending, List<ComputerGuideData.TaskReward> rewards, String password) {}
}
