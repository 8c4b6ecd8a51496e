/*
 * The client's copy of the bound workspace's task snapshot: one row per task with its objectives
 * and status, and the pinned task ids. requestToken numbers each snapshot request, and the server
 * echoes the number as "token". A pin changed locally is kept until a snapshot answers a request
 * made after that change, so an older reply cannot undo it. Snapshot JSON:
 * {"token":3,"pinned":["antos:first_steps"],"tasks":[{"id","title","icon_item","objectives":[{"description",
 * "progress","goal","complete","optional"}],"done","total","complete","claimable","visible","link","available","requires":[...]}]}.
 * The answer to the latest claim is kept too: its error ("" when given) and the delivered receipt.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class ComputerTasksClientState {
    /** description is a translation key; displayGoal is the goal shown beside the progress. */
    public record TaskObjective(String description, int progress, int displayGoal, boolean complete, boolean optional) {}
    /** title is a translation key; done and total count the finished and required objectives. */
    public record TaskRow(String id, String title, String iconItem, List<TaskObjective> objectives, int done, int total,
                          boolean complete, boolean claimable, boolean visible, boolean isLink, boolean available,
                          List<String> requires) {}
    /** revision rises with each answer, so a repeated answer shows again. */
    public record Claim(String error, List<ComputerGuideData.TaskReward> receipt, long revision) {}

    private static volatile List<TaskRow> rows = List.of();
    private static volatile List<String> pinned = List.of();
    private static volatile boolean received;
    private static volatile Claim claim;
    private static long token;
    /** Last token issued before the latest local pin change. */
    private static long pinChangedAt = -1;

    private ComputerTasksClientState() {}

    public static synchronized long requestToken() {
        return ++token;
    }

    public static synchronized void update(JsonObject json) {
        List<TaskRow> next = new ArrayList<>();
        if (json.has("tasks")) for (JsonElement element : json.getAsJsonArray("tasks")) {
            JsonObject row = element.getAsJsonObject();
            List<TaskObjective> objectives = new ArrayList<>();
            if (row.has("objectives")) for (JsonElement value : row.getAsJsonArray("objectives")) {
                JsonObject objective = value.getAsJsonObject();
                objectives.add(new TaskObjective(string(objective, "description"), number(objective, "progress"),
                        number(objective, "goal"), flag(objective, "complete"), flag(objective, "optional")));
            }
            next.add(new TaskRow(string(row, "id"), string(row, "title"), string(row, "icon_item"), List.copyOf(objectives),
                    number(row, "done"), number(row, "total"), flag(row, "complete"), flag(row, "claimable"),
                    flag(row, "visible"), flag(row, "link"), flag(row, "available"), strings(row, "requires")));
        }
        rows = List.copyOf(next);
        if (json.has("token") && json.get("token").getAsLong() > pinChangedAt) pinned = strings(json, "pinned");
        received = true;
    }

    public static synchronized void claimed(String error, String receipt) {
        List<ComputerGuideData.TaskReward> rewards = error.isEmpty() ? DiskRewardsClientState.decode(null, JsonParser.parseString(receipt)) : List.of();
        claim = new Claim(error, rewards, claim == null ? 1 : claim.revision() + 1);
    }

    /** Shows a pin change at once, before the server confirms it. */
    public static synchronized void setPinnedLocally(String id, boolean pin) {
        List<String> next = new ArrayList<>(pinned);
        next.remove(id);
        if (pin) next.add(id);
        pinned = List.copyOf(next);
        pinChangedAt = token;
    }

    public static synchronized void clear() {
        rows = List.of();
        pinned = List.of();
        received = false;
        pinChangedAt = token;
    }

    public static boolean hasSnapshot() { return received; }
    public static Claim claim() { return claim; }
    public static List<TaskRow> get() { return rows; }
    public static List<String> pinned() { return pinned; }

    private static String string(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsString() : ""; }
    private static int number(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsInt() : 0; }
    private static boolean flag(JsonObject json, String key) { return json.has(key) && json.get(key).getAsBoolean(); }

    private static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json.has(key)) for (JsonElement element : json.getAsJsonArray(key)) values.add(element.getAsString());
        return List.copyOf(values);
    }
}
