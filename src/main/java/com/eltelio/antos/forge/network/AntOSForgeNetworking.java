/*
 * Creates the mod's single Forge channel, antos:main, and registers eight message types on it in a
 * fixed order. Messages sent to the server are decoded, then handled on the server thread by a
 * content handler that receives the sending player. Messages sent to the client are decoded and
 * passed to AntOSForgeClientMessages on the client only. register also gives four server-side
 * classes a sender that sends only to one player, so register must run before any messages are
 * exchanged.
 */
package com.eltelio.antos.forge.network;

import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountPayload;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.AnternetComputerPayload;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.AntmailAnternetPayload;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.AntmailServerHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.FloppyTextureSync;
import com.eltelio.antos.content.network.FloppyTextureSyncPayload;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AntOSForgeNetworking {
    /**
     * Integer.toString(2) yields "2"; the two predicates below accept a peer only if it reports
     * exactly this string.
     */
    private static final String PROTOCOL = Integer.toString(2);
    /**
     * The supplier advertises PROTOCOL, and the client and server acceptance checks both use
     * equals, so a side running any other protocol string is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("antos", "main"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );

    private AntOSForgeNetworking() {}

    public static void register() {
        // Each message id comes from this counter in call order: the four server-bound types get 0
        // to 3 and the four client-bound types get 4 to 7. Inserting or reordering a registration
        // shifts every later id, so both sides must run the same register.
        int id = 0;
        // Each encoder and decoder pair must handle the same fields in the same order with the
        // same bound, here 65536, or the reader falls out of step with the bytes.
        registerServer(id++, AnternetComputerPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.action());
            buffer.m_130072_(message.value(), 65536);
        }, buffer -> new AnternetComputerPayload(buffer.m_130242_(), buffer.m_130136_(65536)),
            (message, context) -> withPlayer(context, player -> ComputerAccessHandler.handleAnternet(player, message)));
        registerServer(id++, AnternetAccountPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.action());
            buffer.m_130072_(message.username(), 256);
            buffer.m_130072_(message.password(), 256);
        }, buffer -> new AnternetAccountPayload(buffer.m_130242_(), buffer.m_130136_(256), buffer.m_130136_(256)),
            (message, context) -> withPlayer(context, player -> AnternetAccountHandler.handle(player, message)));
        registerServer(id++, AntmailAnternetPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.action());
            buffer.m_130072_(message.first(), 65536);
            buffer.m_130072_(message.second(), 65536);
            buffer.m_130072_(message.third(), 65536);
            buffer.m_130072_(message.fourth(), 65536);
            buffer.m_130072_(message.fifth(), 65536);
            // The two longs follow the five strings; the decoder reads them last as well, number
            // first and then version.
            buffer.writeLong(message.number());
            buffer.writeLong(message.version());
        }, buffer -> new AntmailAnternetPayload(buffer.m_130242_(), buffer.m_130136_(65536), buffer.m_130136_(65536),
            buffer.m_130136_(65536), buffer.m_130136_(65536), buffer.m_130136_(65536), buffer.readLong(), buffer.readLong()),
            (message, context) -> withPlayer(context, player -> AntmailServerHandler.handle(player, message)));
        registerServer(id++, PhoneDiskInsertPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.slot());
            buffer.m_130072_(message.diskId(), 256);
            buffer.writeBoolean(message.redeemed());
        }, buffer -> new PhoneDiskInsertPayload(buffer.m_130242_(), buffer.m_130136_(256), buffer.readBoolean()),
            (message, context) -> withPlayer(context, player -> PhoneDiskInsertPayload.handle(player, message)));
        // Client-bound result types take no handler argument, because registerClient always
        // dispatches them through AntOSForgeClientMessages.
        registerClient(id++, AnternetComputerResultPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.result());
            buffer.writeBoolean(message.hasPassword());
            buffer.writeBoolean(message.authenticated());
            buffer.m_130072_(message.data(), 65536);
        }, buffer -> new AnternetComputerResultPayload(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(),
            buffer.m_130136_(65536)));
        registerClient(id++, AnternetAccountResultPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.result());
            // accountId and workspaceId use a write call that differs from the string writes, and
            // the decoder reads them back with its paired read call in the same order.
            buffer.m_130077_(message.accountId());
            buffer.m_130077_(message.workspaceId());
            buffer.m_130072_(message.username(), 256);
        }, buffer -> new AnternetAccountResultPayload(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130259_(),
            buffer.m_130136_(256)));
        registerClient(id++, AntmailAnternetResultPayload.class, (message, buffer) -> {
            buffer.m_130130_(message.status());
            buffer.m_130072_(message.address(), 256);
            buffer.m_130072_(message.messageId(), 256);
            buffer.m_130072_(message.detail(), 4096);
            buffer.m_130072_(message.data(), 65536);
            buffer.writeLong(message.version());
        }, buffer -> new AntmailAnternetResultPayload(buffer.m_130242_(), buffer.m_130136_(256), buffer.m_130136_(256),
            buffer.m_130136_(4096), buffer.m_130136_(65536), buffer.readLong()));
        // This result has a single string field, so encoding and decoding are one call each, with
        // a bound of 65536.
        registerClient(id++, FloppyTextureSyncPayload.class, (message, buffer) -> buffer.m_130072_(message.mappings(), 65536),
            buffer -> new FloppyTextureSyncPayload(buffer.m_130136_(65536)));
        // Each handler's result sender becomes send, so a reply reaches only the player passed
        // with it. Until this line runs, these handlers have no sender from this class.
        ComputerAccessHandler.setAnternetResultSender((player, payload) -> send(player, payload));
        AnternetAccountHandler.setResultSender((player, payload) -> send(player, payload));
        AntmailServerHandler.setResultSender((player, payload) -> send(player, payload));
        FloppyTextureSync.setSender((player, payload) -> send(player, payload));
    }

    // Registers a client-to-server message whose handler runs on the server thread.
    private static <T> void registerServer(
        int id,
        Class<T> type,
        BiConsumer<T, FriendlyByteBuf> encoder,
        Function<FriendlyByteBuf, T> decoder,
        BiConsumer<T, Supplier<NetworkEvent.Context>> handler
    ) {
        // The outer lambda runs when the packet arrives. Handler work is queued with enqueueWork
        // so that it runs on the main server thread, not on the network thread.
        CHANNEL.registerMessage(id, type, encoder, decoder, (message, context) -> {
            context.get().enqueueWork(() -> handler.accept(message, context));
            // Marks the packet as handled right away, even though the queued work has not yet run.
            context.get().setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    // Registers a server-to-client message that is dispatched to the client-side state only on the client.
    private static <T> void registerClient(
        int id,
        Class<T> type,
        BiConsumer<T, FriendlyByteBuf> encoder,
        Function<FriendlyByteBuf, T> decoder
    ) {
        CHANNEL.registerMessage(id, type, encoder, decoder, (message, context) -> {
            // enqueueWork moves dispatch to the client's main thread. DistExecutor runs the inner
            // supplier only when the running side is the client, so AntOSForgeClientMessages and
            // the client state classes it imports are not touched on a dedicated server.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> AntOSForgeClientMessages.handle(message)
            ));
            context.get().setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    private static void withPlayer(Supplier<NetworkEvent.Context> context, Consumer<ServerPlayer> action) {
        // getSender gives the player whose connection sent the packet; when it is null the message
        // is ignored and no handler runs.
        ServerPlayer player = context.get().getSender();
        if (player != null) {
            action.accept(player);
        }
    }

    private static void send(ServerPlayer player, Object payload) {
        // PacketDistributor.PLAYER sends the payload over this one player's connection only, not
        // to the other players.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    public static void sendToServer(Object payload) {
        // Used from the client; the payload should be one of the four types registered through
        // registerServer, because the channel encodes messages by their registered class.
        CHANNEL.sendToServer(payload);
    }
}
