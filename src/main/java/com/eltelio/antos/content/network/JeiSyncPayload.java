/*
 * One chunk of a gzip-compressed byte stream from the server. kind tells definitions (0) from
 * player state (1), and version ties each chunk to a definitions version. part and parts give the
 * chunk's zero-based index and the total count, so the receiver can rebuild the stream from its
 * chunks.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Chunked, gzip-compressed server-authored JEI definition or player state update. */
public record JeiSyncPayload(
        int kind, long version, int part, int parts, byte[] data) implements CustomPacketPayload {
    public static final int DEFINITIONS = 0;
    public static final int STATE = 1;
    /**
     * Sets both the slice size JeiSync uses and the codec's decode limit, so a chunk it produces
     * never exceeds what the receiver accepts.
     */
    public static final int MAX_CHUNK = 900_000;
    public static final CustomPacketPayload.Type<JeiSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "jei_sync"));
    /**
     * Fields are encoded in this exact order, and the receiver decodes them in the same order. Any
     * reordering or type change must match on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JeiSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, JeiSyncPayload::kind,
            ByteBufCodecs.VAR_LONG, JeiSyncPayload::version,
            ByteBufCodecs.VAR_INT, JeiSyncPayload::part,
            ByteBufCodecs.VAR_INT, JeiSyncPayload::parts,
            ByteBufCodecs.byteArray(MAX_CHUNK), JeiSyncPayload::data,
            JeiSyncPayload::new);

    @Override
    public CustomPacketPayload.Type<JeiSyncPayload> type() {
        return TYPE;
    }
}
