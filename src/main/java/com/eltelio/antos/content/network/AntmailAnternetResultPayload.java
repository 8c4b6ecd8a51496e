/*
 * An Antmail result from the server: a status, the mailbox address, a message id, a detail code
 * (profile_saved, invalid_item_id, unauthorized and the like), the data and the mailbox version.
 * Each string has its own length limit.
 */
package com.eltelio.antos.content.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AntmailAnternetResultPayload(int status, String address, String messageId, String detail, String data,
        long version) implements CustomPacketPayload {
    private static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final CustomPacketPayload.Type<AntmailAnternetResultPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "antmail_anternet_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AntmailAnternetResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AntmailAnternetResultPayload::status,
            ByteBufCodecs.stringUtf8(256), AntmailAnternetResultPayload::address,
            ByteBufCodecs.stringUtf8(256), AntmailAnternetResultPayload::messageId,
            ByteBufCodecs.stringUtf8(4096), AntmailAnternetResultPayload::detail,
            ByteBufCodecs.stringUtf8(65536), AntmailAnternetResultPayload::data,
            LONG, AntmailAnternetResultPayload::version,
            AntmailAnternetResultPayload::new);

    @Override
    public CustomPacketPayload.Type<AntmailAnternetResultPayload> type() {
        return TYPE;
    }
}
