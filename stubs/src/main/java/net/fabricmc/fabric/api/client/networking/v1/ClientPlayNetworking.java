/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client side of the play phase, on the client's current connection. Receivers run off the client thread. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** False (keeping the first) when the channel already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().contains(type.id())) {
            throw new IllegalArgumentException(type.id() + " is not registered as clientbound play payload");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client is in play and the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Connection connection = Connection.current();
        return connection != null && connection.isPlay() && connection.accepts(type.id(), false);
    }

    /** Encodes the payload now and queues it for the server. */
    public static void send(CustomPacketPayload payload) {
        Connection connection = Connection.current();
        if (connection == null || !connection.isPlay()) throw new IllegalStateException("Cannot send " + payload.type().id() + " while not in game");
        connection.send(payload, false);
    }

    /** The channels this side can receive, announced to the server when it connects. */
    public static Set<Identifier> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Runs the receiver of a decoded payload; payloads without one are dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Minecraft client) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(client));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
