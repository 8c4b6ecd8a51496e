/*
 * Receives every computer result from the server. It keeps the session flags of the latest one and
 * hands the result to each client state that reads computer results; each state keeps only the
 * results whose code or marker it knows. The task and archive-unlock states take the JSON payload
 * of an envelope under their code, which is read here.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.client.game.GameRewardClientState;
import com.eltelio.antos.content.client.screen.DisplayPreviewScreen;
import com.eltelio.antos.content.guide.ArchiveRecipeOutputs;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ComputerAccessClientState {
    private static boolean authenticated;
    private static boolean hasPassword;

    private ComputerAccessClientState() {
    }

    public static void updateAnternet(AnternetComputerResultPayload result) {
        authenticated = result.authenticated();
        hasPassword = result.hasPassword();
        ComputerNotificationClientState.update(result);
        ComputerProgramClientState.update(result);
        DiskRewardsClientState.update(result);
        MerchantClientState.update(result);
        ComputerDesktopClientState.update(result);
        GameRewardClientState.update(result);
        AntazonClientState.update(result);
        ComputerFileSystemClientState.update(result);
        ComputerTerminalClientState.update(result);
        JsonObject tasks = payload(result, ComputerAccessHandler.REQUEST_TASKS);
        if (tasks != null) ComputerTasksClientState.update(tasks);
        String[] claim = result.data().split("\0", 3);
        if (claim.length == 3 && claim[0].equals(Integer.toString(ComputerAccessHandler.CLAIM_TASK))) ComputerTasksClientState.claimed(claim[1], claim[2]);
        JsonObject unlocks = payload(result, ComputerAccessHandler.ARCHIVE_UNLOCKS);
        if (unlocks != null) {
            // The archive-unlock snapshot also carries the program archive and what the Look-up
            // key opens.
            ComputerArchiveUnlockClientState.update(unlocks);
            ComputerProgramClientState.updateArchive(unlocks);
            ArchiveLookup.remember(ComputerArchiveUnlockClientState.get(), List.copyOf(ComputerArchiveUnlockClientState.activatedDisks()));
            Map<String, String> lookupTasks = new HashMap<>();
            if (unlocks.has("lookup_tasks")) unlocks.getAsJsonObject("lookup_tasks").entrySet().forEach(entry -> lookupTasks.put(entry.getKey(), entry.getValue().getAsString()));
            ArchiveLookup.rememberTasks(lookupTasks);
            ArchiveLookup.rememberOutputs(unlocks.has("recipe_outputs") ? ArchiveRecipeOutputs.fromJson(unlocks.getAsJsonObject("recipe_outputs")) : ArchiveRecipeOutputs.EMPTY);
        }
        JsonObject preview = payload(result, ComputerAccessHandler.PREVIEW_DISPLAY);
        if (preview != null) DisplayPreviewScreen.receive(preview.toString());
    }

    /** Whether the player had an Anternet session when the latest result was sent. */
    public static boolean authenticated() {
        return authenticated;
    }

    /** Whether that session's account has a password of its own, not a temporary one. */
    public static boolean hasPassword() {
        return hasPassword;
    }

    /** The JSON object of an envelope under this code; null for another code, an error or unreadable JSON. */
    private static JsonObject payload(AnternetComputerResultPayload result, int code) {
        String[] fields = result.data().split("\0", 3);
        if (fields.length < 3 || !fields[0].equals(Integer.toString(code)) || !fields[1].isEmpty()) return null;
        try {
            return JsonParser.parseString(fields[2]).getAsJsonObject();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public static void clear() {
        authenticated = false;
        hasPassword = false;
        ComputerFileSystemClientState.clear();
        ComputerTerminalClientState.clear();
    }
}
