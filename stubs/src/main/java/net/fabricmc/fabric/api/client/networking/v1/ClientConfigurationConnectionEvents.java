/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientConfigurationConnectionEvents {
    /** Fired when the client enters configuration, before the server's CONFIGURE. */
    public static final Event<Start> START = new Event<>(listeners -> (handler, client) -> {
        for (Start listener : listeners) listener.onConfigurationStart(handler, client);
    });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Start {
        void onConfigurationStart(ClientPacketListener handler, Minecraft client);
    }
}
