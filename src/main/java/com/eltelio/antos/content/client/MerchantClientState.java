/*
 * Collects merchant responses from computer-access results into a MerchantProtocol.Inbox per
 * workspace key, turning every outcome, including broken data, into a JSON object that always has
 * an "ok" field.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.merchant.MerchantProtocol;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MerchantClientState {
    private static final Map<String, MerchantProtocol.Inbox> RESULTS = new ConcurrentHashMap<>();

    private MerchantClientState() {}

    public static void update(ComputerAccessResultPayload result) {
        // Result data is "action\0error\0json"; only merchant results are handled here.
        if (!result.data().startsWith(ComputerAccessHandler.MERCHANT + "\0")) return;
        try {
            // A limit of 3 keeps any further separators inside the JSON field; for example
            // "64\0denied\0" yields an empty JSON part, so the result is ok false with error
            // "denied".
            String[] fields = result.data().split("\0", 3);
            JsonObject value = fields.length == 3 && !fields[2].isBlank()
                    ? JsonParser.parseString(fields[2]).getAsJsonObject()
                    : new JsonObject();
            // Results without "ok" are marked failed, with the error field or "unavailable".
            if (!value.has("ok")) {
                value.addProperty("ok", false);
                value.addProperty("error", fields.length > 1 && !fields[1].isBlank()
                        ? fields[1] : "unavailable");
            }
            accept(value);
        } catch (RuntimeException exception) {
            // Invalid or non-object JSON still produces a failure result, so callers get a reply.
            JsonObject value = new JsonObject();
            value.addProperty("ok", false);
            value.addProperty("error", "invalid_response");
            accept(value);
        }
    }

    private static void accept(JsonObject result) {
        // Stored under the key for the current workspace when the result arrives.
        RESULTS.computeIfAbsent(ComputerWorkspaceClientKey.of(), key -> new MerchantProtocol.Inbox()).accept(result);
    }

    public static List<JsonObject> drain() {
        MerchantProtocol.Inbox inbox = RESULTS.get(ComputerWorkspaceClientKey.of());
        return inbox == null ? List.of() : inbox.drain();
    }

    /**
     * Removes only the current workspace's results; clearAll removes every workspace's.
     */
    public static void clear() {
        RESULTS.remove(ComputerWorkspaceClientKey.of());
    }

    public static void clearAll() {
        RESULTS.clear();
    }
}
