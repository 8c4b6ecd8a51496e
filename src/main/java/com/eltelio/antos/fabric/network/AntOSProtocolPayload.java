/*
 * A handshake payload carrying a single protocol version number, sent in both directions during
 * configuration. The codec writes the version as a VarInt. The static helpers build the disconnect
 * messages for each kind of mismatch, each with a translation key and an English fallback.
 */
package com.eltelio.antos.fabric.network;

import com.eltelio.antos.AntOS;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Network protocol version handshake. */
public record AntOSProtocolPayload(int version) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AntOSProtocolPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "protocol"));
    public static final StreamCodec<ByteBuf, AntOSProtocolPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, AntOSProtocolPayload::version, AntOSProtocolPayload::new);

    /**
     * Argument order matters: the server's version fills the first %s and the client's the second,
     * as in mismatch(3, 2).
     */
    static Component mismatch(int server, int client) {
        return Component.translatableWithFallback(
                "antos.network.protocol_mismatch",
                "AntOS version mismatch: the server uses network protocol %s but your client uses %s. Install the AntOS version that matches the server.",
                server,
                client);
    }

    /**
     * The version is NETWORK_PROTOCOL, the same one the handshake sends and requires.
     */
    static Component outdatedClient() {
        return Component.translatableWithFallback(
                "antos.network.protocol_mismatch.outdated_client",
                "AntOS version mismatch: the server uses network protocol %s but your AntOS version is too old. Install the AntOS version that matches the server.",
                AntOS.NETWORK_PROTOCOL);
    }

    /**
     * Uses the same version 3 that the client reports in its handshake reply.
     */
    static Component outdatedServer() {
        return Component.translatableWithFallback(
                "antos.network.protocol_mismatch.outdated_server",
                "AntOS version mismatch: this server runs an older AntOS version than your client (network protocol %s). Install the AntOS version that matches the server.",
                AntOS.NETWORK_PROTOCOL);
    }

    @Override
    public CustomPacketPayload.Type<AntOSProtocolPayload> type() {
        return TYPE;
    }
}
