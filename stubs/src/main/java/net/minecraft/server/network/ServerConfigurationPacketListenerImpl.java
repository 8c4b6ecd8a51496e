/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.Queue;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The server's end of a connection in configuration: runs the added tasks one after another. */
public final class ServerConfigurationPacketListenerImpl {
    private final Connection connection;
    private final GameProfile owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(Connection connection, GameProfile owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public GameProfile getOwner() {
        return owner;
    }

    public Connection getConnection() {
        return connection;
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    /** Starts queued tasks in order while the current one has finished; true once none is left. */
    public boolean tickTasks() {
        while (connection.isConnected()) {
            if (current == null) {
                current = tasks.poll();
                if (current == null) return true;
                current.start(this::send);
            }
            if (!current.tick()) return false;
            current = null;
        }
        return false;
    }

    private void send(Packet<?> packet) {
        if (!(packet instanceof PayloadPacket(var payload))) throw new IllegalArgumentException("Cannot send " + packet + " in configuration");
        connection.send(payload, true);
    }
}
