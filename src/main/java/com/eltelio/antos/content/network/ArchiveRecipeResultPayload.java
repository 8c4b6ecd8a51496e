/*
 * Carries a recipe lookup answer from server to client. It holds the echoed request id and either
 * the resolved recipe or an empty optional when the lookup failed or found nothing, so the client
 * can match each reply to the page it asked for.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.content.computer.ArchiveRecipeData;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server answers with one recipe's page, or an empty optional when the recipe
 * could not be resolved, along with the requested id.
 */
public record ArchiveRecipeResultPayload(String recipeId, Optional<ArchiveRecipeData> recipe)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ArchiveRecipeResultPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("antos", "archive_recipe_result"));

    /**
     * Writes the id with the request's length cap, then a presence flag. Only when the recipe is
     * present is it written through its own codec, so an empty answer costs just the id and one
     * flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveRecipeResultPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.stringUtf8(ArchiveRecipeRequestPayload.MAX_ID_LENGTH),
                    ArchiveRecipeResultPayload::recipeId,
                    ByteBufCodecs.optional(ArchiveRecipeData.STREAM_CODEC),
                    ArchiveRecipeResultPayload::recipe,
                    ArchiveRecipeResultPayload::new);

    @Override
    public Type<ArchiveRecipeResultPayload> type() {
        return TYPE;
    }
}
