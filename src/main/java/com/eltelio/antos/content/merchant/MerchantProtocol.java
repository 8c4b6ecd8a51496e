/*
 * The JSON wire form of the MERCHANT app, shared by client and server. A request is a JSON object
 * with an "action" (state, publish, buy, cancel or deliver), the view fields of the app and, for a
 * change, a "request" id; a reply echoes the request's "query" and "request" ids so the app can
 * tell which of its requests it answers, and carries "ok" with either "error" or the result. The
 * Inbox queues replies on the client until the app drains them.
 */
package com.eltelio.antos.content.merchant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class MerchantProtocol {
    /**
     * The request fields that make up an operation; the view fields sent along with a change (view,
     * search, page, query and the like) are left out, so they may differ on a resend.
     */
    private static final List<String> OPERATION = List.of("action", "id", "revision", "option", "lots", "slot",
            "expected", "quantity", "payments");
    private static final List<String> ECHOED = List.of("query", "request");

    private MerchantProtocol() {
    }

    /**
     * A failed reply, carrying the ids of the request when it can still be read.
     */
    public static JsonObject failure(String encoded, String error) {
        JsonObject result;
        try {
            result = envelope(JsonParser.parseString(encoded).getAsJsonObject());
        } catch (RuntimeException exception) {
            result = new JsonObject();
        }
        result.addProperty("ok", false);
        result.addProperty("error", error);
        return result;
    }

    /**
     * A JSON object with a string action; anything else fails as invalid_request.
     */
    public static JsonObject parse(String encoded) {
        JsonElement value;
        try {
            value = JsonParser.parseString(encoded);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("invalid_request");
        }
        if (!value.isJsonObject() || !isString(value.getAsJsonObject(), "action")) throw new IllegalArgumentException("invalid_request");
        return value.getAsJsonObject();
    }

    /**
     * The start of a reply: the request's query and request ids.
     */
    public static JsonObject envelope(JsonObject request) {
        JsonObject result = new JsonObject();
        for (String key : ECHOED) if (isString(request, key)) result.add(key, request.get(key).deepCopy());
        return result;
    }

    /**
     * The operation fields of a request in a fixed order, as recorded with its id and compared
     * when the id comes again.
     */
    public static JsonElement operation(JsonObject request) {
        JsonObject operation = new JsonObject();
        for (String key : OPERATION) if (request.has(key)) operation.add(key, request.get(key).deepCopy());
        return operation;
    }

    /**
     * A whole number that fits an int; a missing, fractional or other value fails as
     * invalid_request.
     */
    public static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        try {
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsBigDecimal().intValueExact();
            }
        } catch (ArithmeticException | NumberFormatException exception) {
            // Falls through to the failure below.
        }
        throw new IllegalArgumentException("invalid_request");
    }

    /**
     * True when the reply carries this non-empty id under the key.
     */
    public static boolean matches(JsonObject result, String key, String value) {
        return value != null && !value.isEmpty() && isString(result, key) && result.get(key).getAsString().equals(value);
    }

    private static boolean isString(JsonObject object, String key) {
        return object.get(key) instanceof JsonElement value && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * Replies waiting for the app, oldest first; filled by the network thread and drained by the
     * app's tick. Past 64 waiting replies the oldest is dropped; a request whose reply is lost can
     * be retried.
     */
    public static final class Inbox {
        private static final int LIMIT = 64;

        private final Deque<JsonObject> results = new ArrayDeque<>();

        public synchronized void accept(JsonObject result) {
            if (results.size() == LIMIT) results.removeFirst();
            results.addLast(result);
        }

        public synchronized List<JsonObject> drain() {
            List<JsonObject> drained = new ArrayList<>(results);
            results.clear();
            return drained;
        }
    }
}
