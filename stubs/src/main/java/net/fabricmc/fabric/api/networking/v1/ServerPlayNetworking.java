/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Server side of the play phase. Receivers run on the connection, not the server thread. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False (keeping the first) when the channel already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().contains(type.id())) {
            throw new IllegalArgumentException(type.id() + " is not registered as serverbound play payload");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player's client has a play receiver for the type. */
    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.getConnection().accepts(type.id(), true);
    }

    /** Encodes the payload now and queues it for the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.getConnection().send(payload, true);
    }

    /** The channels this side can receive, announced to the client when it connects. */
    public static Set<Identifier> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Runs the receiver of a decoded payload; payloads without one are dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerGamePacketListenerImpl listener, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(listener.player));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.level().getServer();
        }
    }
}
