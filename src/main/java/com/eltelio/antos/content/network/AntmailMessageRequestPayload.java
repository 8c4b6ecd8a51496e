/*
 * Describes the packet a client sends to ask the server for one Antmail message by its id. The
 * record's single field goes through STREAM_CODEC, and TYPE ties the packet to its channel id.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server request for one Antmail message.
 */
public record AntmailMessageRequestPayload(String messageId)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AntmailMessageRequestPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("antos", "antmail_message_request"));

    /**
     * The string codec caps the id at 64, so a longer message id fails to encode instead of being
     * shortened.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AntmailMessageRequestPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.stringUtf8(64), AntmailMessageRequestPayload::messageId,
                    AntmailMessageRequestPayload::new);

    @Override
    public Type<AntmailMessageRequestPayload> type() {
        return TYPE;
    }
}
