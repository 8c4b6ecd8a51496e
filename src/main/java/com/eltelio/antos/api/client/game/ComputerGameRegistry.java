/*
 * Keeps the games the computer can offer, keyed by id in registration order. GamesApp and DisksApp
 * read it; AntOSComputerGames and other mods add to it from the client start. Registering an id
 * again replaces the earlier game in its place, so a repeated start leaves one entry per id.
 */
package com.eltelio.antos.api.client.game;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class ComputerGameRegistry {
    private static final Map<Identifier, ComputerGame> GAMES = new LinkedHashMap<>();

    private ComputerGameRegistry() {
    }

    public static void register(ComputerGame game) {
        GAMES.put(Objects.requireNonNull(game.id(), "id"), game);
    }

    /** Gives null for an unknown id. */
    public static ComputerGame get(Identifier id) {
        return GAMES.get(id);
    }

    /** A copy in registration order, so a caller may iterate it while a game is registered. */
    public static Collection<ComputerGame> all() {
        return List.copyOf(GAMES.values());
    }
}
