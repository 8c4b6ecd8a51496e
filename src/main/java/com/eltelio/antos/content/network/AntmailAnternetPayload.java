/*
 * An Antmail request from the client: an action number (the constants of AntmailNetworking),
 * five strings whose meaning depends on the action, then a number and the client's known mailbox
 * version, in that order on the wire.
 */
package com.eltelio.antos.content.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The codec below names each component by hand, so a new component has to be added to both the
 * encoder and the decoder at the same position.
 */
public record AntmailAnternetPayload(int action, String first, String second, String third, String fourth,
        String fifth, long number, long version) implements CustomPacketPayload {
    /**
     * Each of the five strings may be at most 65536 characters, and a longer one is refused by the
     * codec rather than cut.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(65536);
    public static final CustomPacketPayload.Type<AntmailAnternetPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "antmail_anternet"));
    /**
     * The decoder reads in argument order, which Java evaluates left to right, so it follows the
     * encoder's sequence exactly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AntmailAnternetPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                ByteBufCodecs.VAR_INT.encode(buffer, payload.action());
                TEXT.encode(buffer, payload.first());
                TEXT.encode(buffer, payload.second());
                TEXT.encode(buffer, payload.third());
                TEXT.encode(buffer, payload.fourth());
                TEXT.encode(buffer, payload.fifth());
                // Both longs take a fixed eight bytes each, even when they are 0L, which is what
                // AntmailNetworking always sends.
                buffer.writeLong(payload.number());
                buffer.writeLong(payload.version());
            },
            buffer -> new AntmailAnternetPayload(ByteBufCodecs.VAR_INT.decode(buffer), TEXT.decode(buffer),
                    TEXT.decode(buffer), TEXT.decode(buffer), TEXT.decode(buffer), TEXT.decode(buffer),
                    buffer.readLong(), buffer.readLong()));

    @Override
    public CustomPacketPayload.Type<AntmailAnternetPayload> type() {
        return TYPE;
    }
}
