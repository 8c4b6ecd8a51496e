/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of a connection in play, kept in ServerPlayer.connection. */
public final class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public GameProfile getOwner() {
        return player.getGameProfile();
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
