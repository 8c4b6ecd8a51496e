/*
 * Carries one chunk of compressed display data. version is the revision the chunk belongs to, part
 * its zero-based index and parts the total count, so a receiver can collect every part of one
 * version before decompressing.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Ships the display definitions to the client as one or more chunks of one
 * revision.
 */
public record DisplaySyncPayload(long version, int part, int parts, byte[] data)
        implements CustomPacketPayload {

    /**
     * This is also the codec's byte array limit, so DisplaySync slices at most this many bytes per
     * chunk. At MAX_PARTS chunks the ceiling is 57,600,000 compressed bytes.
     */
    public static final int MAX_CHUNK = 900_000;

    public static final int MAX_PARTS = 64;

    public static final CustomPacketPayload.Type<DisplaySyncPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("antos", "display_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplaySyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, DisplaySyncPayload::version,
            ByteBufCodecs.VAR_INT, DisplaySyncPayload::part,
            ByteBufCodecs.VAR_INT, DisplaySyncPayload::parts,
            ByteBufCodecs.byteArray(MAX_CHUNK), DisplaySyncPayload::data,
            DisplaySyncPayload::new);

    @Override
    public Type<DisplaySyncPayload> type() {
        return TYPE;
    }
}
