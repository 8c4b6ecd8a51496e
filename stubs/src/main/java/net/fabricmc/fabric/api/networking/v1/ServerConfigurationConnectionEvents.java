/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    /** Fired when a client enters configuration, before any task starts; listeners may add tasks. */
    public static final Event<Configure> CONFIGURE = new Event<>(listeners -> (handler, server) -> {
        for (Configure listener : listeners) listener.onSendConfiguration(handler, server);
    });

    private ServerConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
