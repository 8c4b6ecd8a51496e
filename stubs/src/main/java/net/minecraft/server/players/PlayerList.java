/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The players in play, and the operators. A player's data is saved when they leave. */
public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final PlayerDataStorage storage;

    public PlayerList(PlayerDataStorage storage) {
        this.storage = storage;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** Loads what was saved for the player, then adds them. */
    public void placeNewPlayer(ServerPlayer player) {
        storage.load(player);
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) storage.save(player);
    }

    public void saveAll() {
        players.forEach(storage::save);
    }

    /** Gives the player gamemaster permissions (the runner's --op). */
    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }
}
