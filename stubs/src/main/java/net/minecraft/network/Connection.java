/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory link between the local client and the integrated server. Every payload is encoded
 * through the codec registered for its phase and direction when sent, queued as bytes, and decoded
 * on the other side by flush() before that side's receiver runs. Each side's receivable channels
 * are taken when the connection opens and answer canSend.
 */
public final class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);
    private static final int CONFIGURATION_ROUNDS = 100;
    private static volatile Connection current;

    private final MinecraftServer server;
    private final Minecraft client = Minecraft.getInstance();
    private final ClientPacketListener clientListener = new ClientPacketListener(this);
    private final ServerConfigurationPacketListenerImpl configuration;
    private final Set<Identifier> clientConfigurationChannels = ClientConfigurationNetworking.channels();
    private final Set<Identifier> clientPlayChannels = ClientPlayNetworking.channels();
    private final Set<Identifier> serverConfigurationChannels = ServerConfigurationNetworking.channels();
    private final Set<Identifier> serverPlayChannels = ServerPlayNetworking.channels();
    private final Queue<Wire> toClient = new ArrayDeque<>();
    private final Queue<Wire> toServer = new ArrayDeque<>();
    private ServerGamePacketListenerImpl game;
    private Component disconnectReason;

    private record Wire(boolean play, byte[] bytes) {
    }

    private Connection(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.configuration = new ServerConfigurationPacketListenerImpl(this, profile);
    }

    /**
     * Connects the player to the server: configuration (START, CONFIGURE, then the tasks, with
     * packets flushed between rounds) and, once every task has finished, play (the player joins
     * the player list, then JOIN on the server and on the client). Returns the connection, which
     * may already be closed: see isConnected() and getDisconnectReason().
     */
    public static Connection connect(MinecraftServer server, GameProfile profile) {
        Connection connection = new Connection(server, profile);
        current = connection;
        ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart(connection.clientListener, connection.client);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(connection.configuration, server);
        for (int round = 0; connection.isConnected(); round++) {
            if (connection.configuration.tickTasks()) {
                connection.startPlay(profile);
                break;
            }
            if (round == CONFIGURATION_ROUNDS) connection.disconnect(Component.literal("Timed out during configuration"));
            connection.flush();
        }
        connection.flush();
        return connection;
    }

    /** The local client's open connection, or null. */
    public static Connection current() {
        return current;
    }

    private void startPlay(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(server.overworld(), profile);
        game = new ServerGamePacketListenerImpl(this, player);
        player.connection = game;
        server.getPlayerList().placeNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(game, payload -> send(payload, true), server);
        if (isConnected()) {
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientListener, payload -> send(payload, false), client);
        }
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public boolean isPlay() {
        return game != null;
    }

    /** Why the connection closed, or null while it is open. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }

    /** The server's player on this connection, or null before play. */
    public ServerPlayer getPlayer() {
        return game == null ? null : game.player;
    }

    /** Whether the receiving side has a receiver for the channel in the current phase. */
    public boolean accepts(Identifier channel, boolean clientbound) {
        if (!isConnected()) return false;
        if (clientbound) return (isPlay() ? clientPlayChannels : clientConfigurationChannels).contains(channel);
        return (isPlay() ? serverPlayChannels : serverConfigurationChannels).contains(channel);
    }

    /** Encodes the payload with the codec of the current phase and queues it; dropped once closed. */
    public void send(CustomPacketPayload payload, boolean clientbound) {
        if (!isConnected()) return;
        FriendlyByteBuf buffer;
        if (isPlay()) {
            RegistryFriendlyByteBuf play = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            (clientbound ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.serverboundPlay()).write(play, payload);
            buffer = play;
        } else {
            buffer = new FriendlyByteBuf(Unpooled.buffer());
            (clientbound ? PayloadTypeRegistry.clientboundConfiguration() : PayloadTypeRegistry.serverboundConfiguration()).write(buffer, payload);
        }
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        (clientbound ? toClient : toServer).add(new Wire(isPlay(), bytes));
    }

    /** Delivers queued packets both ways, in order, until none is left or the connection closes. */
    public void flush() {
        while (isConnected() && !(toServer.isEmpty() && toClient.isEmpty())) {
            boolean clientbound = toServer.isEmpty();
            Wire wire = (clientbound ? toClient : toServer).poll();
            try {
                deliver(wire, clientbound);
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to handle a {} packet", clientbound ? "clientbound" : "serverbound", exception);
                disconnect(Component.literal("Network protocol error: " + exception.getMessage()));
            }
        }
    }

    private void deliver(Wire wire, boolean clientbound) {
        ByteBuf bytes = Unpooled.wrappedBuffer(wire.bytes());
        boolean handled;
        if (wire.play()) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, server.registryAccess());
            handled = clientbound
                    ? ClientPlayNetworking.receive(PayloadTypeRegistry.clientboundPlay().read(buffer), client)
                    : ServerPlayNetworking.receive(game, PayloadTypeRegistry.serverboundPlay().read(buffer));
        } else {
            FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
            handled = clientbound
                    ? ClientConfigurationNetworking.receive(PayloadTypeRegistry.clientboundConfiguration().read(buffer), payload -> send(payload, false))
                    : ServerConfigurationNetworking.receive(configuration, PayloadTypeRegistry.serverboundConfiguration().read(buffer));
        }
        if (!handled) LOGGER.debug("Dropped a {} payload that has no receiver", clientbound ? "clientbound" : "serverbound");
    }

    /**
     * Closes the connection: queued packets are dropped; a player in play leaves the player list,
     * then DISCONNECT fires on the server and on the client.
     */
    public void disconnect(Component reason) {
        if (!isConnected()) return;
        disconnectReason = reason;
        toClient.clear();
        toServer.clear();
        if (current == this) current = null;
        LOGGER.info("Disconnected: {}", reason.getString());
        if (game != null) {
            server.getPlayerList().remove(game.player);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(game, server);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientListener, client);
        }
    }
}
