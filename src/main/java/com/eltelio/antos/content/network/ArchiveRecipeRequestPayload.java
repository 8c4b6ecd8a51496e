/*
 * Carries one recipe id from client to server. ArchiveRecipeNetworking.request checks the id
 * against MAX_ID_LENGTH before sending, and its handle method answers with an
 * ArchiveRecipeResultPayload that echoes the same id.
 */
package com.eltelio.antos.content.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client asks the server for one recipe's detailed page.
 */
public record ArchiveRecipeRequestPayload(String recipeId) implements CustomPacketPayload {

    /**
     * The request check, this codec and the result payload's codec all use this limit, so changing
     * it keeps both directions in step.
     */
    public static final int MAX_ID_LENGTH = 256;

    public static final CustomPacketPayload.Type<ArchiveRecipeRequestPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("antos", "archive_recipe_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveRecipeRequestPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.stringUtf8(MAX_ID_LENGTH), ArchiveRecipeRequestPayload::recipeId,
                    ArchiveRecipeRequestPayload::new);

    @Override
    public Type<ArchiveRecipeRequestPayload> type() {
        return TYPE;
    }
}
