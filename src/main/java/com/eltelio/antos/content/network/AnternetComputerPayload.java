/*
 * A computer request from the client: an action number (the constants of ComputerAccessHandler)
 * and one string value, which is empty, a single path or id, or JSON when the action needs more
 * than one field.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnternetComputerPayload(int action, String value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AnternetComputerPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "anternet_computer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnternetComputerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnternetComputerPayload::action,
            ByteBufCodecs.stringUtf8(65536), AnternetComputerPayload::value,
            AnternetComputerPayload::new);

    @Override
    public CustomPacketPayload.Type<AnternetComputerPayload> type() {
        return TYPE;
    }
}
