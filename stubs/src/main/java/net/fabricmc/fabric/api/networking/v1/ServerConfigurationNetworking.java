/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Server side of the configuration phase: receivers of serverbound payloads, and packets for tasks. */
public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    /** False (keeping the first) when the channel already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundConfiguration().contains(type.id())) {
            throw new IllegalArgumentException(type.id() + " is not registered as serverbound configuration payload");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client on this connection has a configuration receiver for the type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.getConnection().accepts(type.id(), true);
    }

    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        return new PayloadPacket(payload);
    }

    /** The channels this side can receive, announced to the client when it connects. */
    public static Set<Identifier> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Runs the receiver of a decoded payload; payloads without one are dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerConfigurationPacketListenerImpl listener, T payload) {
        ConfigurationPacketHandler<T> handler = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(listener));
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerConfigurationPacketListenerImpl packetListener) {
    }
}
