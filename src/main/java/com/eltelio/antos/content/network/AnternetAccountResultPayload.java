/*
 * An Anternet account result from the server: a result code (the constants of
 * AnternetAccountHandler), the account and workspace ids, and a string that is the account's
 * display username, or the hint after a denied login. The ids travel as two longs each, and
 * NO_ID stands for "none", since a UUID on the wire cannot be null.
 */
package com.eltelio.antos.content.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnternetAccountResultPayload(int result, UUID accountId, UUID workspaceId, String username)
        implements CustomPacketPayload {
    public static final UUID NO_ID = new UUID(0L, 0L);
    private static final StreamCodec<ByteBuf, UUID> ID = StreamCodec.of(
            (buffer, id) -> buffer.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()),
            buffer -> new UUID(buffer.readLong(), buffer.readLong()));
    public static final CustomPacketPayload.Type<AnternetAccountResultPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "anternet_account_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnternetAccountResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnternetAccountResultPayload::result,
            ID, AnternetAccountResultPayload::accountId,
            ID, AnternetAccountResultPayload::workspaceId,
            ByteBufCodecs.stringUtf8(256), AnternetAccountResultPayload::username,
            AnternetAccountResultPayload::new);

    @Override
    public CustomPacketPayload.Type<AnternetAccountResultPayload> type() {
        return TYPE;
    }
}
