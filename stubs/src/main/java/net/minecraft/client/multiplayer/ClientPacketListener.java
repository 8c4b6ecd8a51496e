/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** The client's end of a connection, in configuration and in play. */
public final class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
