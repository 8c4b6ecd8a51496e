/*
 * Client cache of recipe data fetched from the server by id. request returns a cached result, or
 * sends a request and returns null; update stores an answer only for ids still pending.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.computer.ArchiveRecipeData;
import com.eltelio.antos.content.network.ArchiveRecipeNetworking;
import com.eltelio.antos.content.network.ArchiveRecipeResultPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ArchiveRecipeClientState {
    /**
     * Cap on cached and pending ids together; once it is reached, new ids are no longer requested.
     */
    private static final int MAX_ENTRIES = 1024;
    private static final Map<String, Optional<ArchiveRecipeData>> RECIPES = new HashMap<>();
    private static final Set<String> PENDING = new HashSet<>();

    private ArchiveRecipeClientState() {
    }

    /**
     * Returns a non-null Optional, possibly empty, from the cache, or null while waiting or when
     * the request could not be sent.
     */
    public static Optional<ArchiveRecipeData> request(String recipeId) {
        var cached = RECIPES.get(recipeId);
        if (cached != null) {
            return cached;
        }
        if (PENDING.size() + RECIPES.size() >= MAX_ENTRIES
                || PENDING.contains(recipeId)
                || !ArchiveRecipeNetworking.request(recipeId)) {
            return null;
        }
        PENDING.add(recipeId);
        return null;
    }

    public static void update(ArchiveRecipeResultPayload payload) {
        // Results for ids not in PENDING are dropped, including any that arrive after clear.
        if (!PENDING.remove(payload.recipeId())) {
            return;
        }
        RECIPES.put(payload.recipeId(), payload.recipe());
    }

    public static void clear() {
        RECIPES.clear();
        PENDING.clear();
    }
}
