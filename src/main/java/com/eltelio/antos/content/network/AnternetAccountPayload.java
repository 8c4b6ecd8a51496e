/*
 * An Anternet account request from the client: an action number (the constants of
 * AnternetAccountHandler) and two strings of at most 256 characters. Login and account creation
 * send the username and the password. Password and hint changes send the new password or the hint
 * in the first string and the current password in the second.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnternetAccountPayload(int action, String username, String password) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AnternetAccountPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "anternet_account"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnternetAccountPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnternetAccountPayload::action,
            ByteBufCodecs.stringUtf8(256), AnternetAccountPayload::username,
            ByteBufCodecs.stringUtf8(256), AnternetAccountPayload::password,
            AnternetAccountPayload::new);

    @Override
    public CustomPacketPayload.Type<AnternetAccountPayload> type() {
        return TYPE;
    }
}
