/*
 * Sends the floppy texture mappings to the client as a single string. TYPE names the channel and
 * STREAM_CODEC writes and reads the one field.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sync of the floppy texture mappings, sent as one string.
 */
public record FloppyTextureSyncPayload(String mappings) implements CustomPacketPayload {

    /**
     * Passed to stringUtf8 as the length cap of 1,048,576. Mappings above it fail to encode, and
     * nothing here splits them into chunks the way DisplaySync does.
     */
    private static final int MAX_BYTES = 1024 * 1024;

    public static final CustomPacketPayload.Type<FloppyTextureSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("antos", "floppy_texture_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FloppyTextureSyncPayload> STREAM_CODEC = StreamCodec
            .composite(ByteBufCodecs.stringUtf8(MAX_BYTES), FloppyTextureSyncPayload::mappings,
                    FloppyTextureSyncPayload::new);

    @Override
    public Type<FloppyTextureSyncPayload> type() {
        return TYPE;
    }
}
