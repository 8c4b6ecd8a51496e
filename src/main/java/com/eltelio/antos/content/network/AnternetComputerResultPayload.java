/*
 * A computer result from the server. authenticated tells whether the player has an Anternet
 * session, and hasPassword whether that session's account has a password of its own (false while
 * a temporary password set by an administrator still has to be changed). data is the envelope
 * "<code>\0<error>\0<payload>", or one of the marked forms of ComputerAccessHandler.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnternetComputerResultPayload(int result, boolean hasPassword, boolean authenticated, String data)
        implements CustomPacketPayload, ComputerAccessResultPayload {
    public static final int MAX_DATA = 65536;
    public static final CustomPacketPayload.Type<AnternetComputerResultPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "anternet_computer_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnternetComputerResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnternetComputerResultPayload::result,
            ByteBufCodecs.BOOL, AnternetComputerResultPayload::hasPassword,
            ByteBufCodecs.BOOL, AnternetComputerResultPayload::authenticated,
            ByteBufCodecs.stringUtf8(MAX_DATA), AnternetComputerResultPayload::data,
            AnternetComputerResultPayload::new);

    @Override
    public CustomPacketPayload.Type<AnternetComputerResultPayload> type() {
        return TYPE;
    }
}
