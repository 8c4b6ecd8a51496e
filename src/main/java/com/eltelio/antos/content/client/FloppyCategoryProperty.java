/*
 * Item-model select property whose value is the floppy category string from
 * FloppyTextureClientState; model files choose a variant by that string.
 */
package com.eltelio.antos.content.client;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Selects the floppy model variant for the item's current category. */
public record FloppyCategoryProperty() implements SelectItemModelProperty<String> {
    /**
     * The property has no fields, so its map codec is a unit; case values are plain strings.
     */
    public static final Type<FloppyCategoryProperty, String> TYPE =
            Type.create(MapCodec.unit(new FloppyCategoryProperty()), Codec.STRING);

    @Override
    public String get(ItemStack item, ClientLevel level, LivingEntity entity, int seed, ItemDisplayContext context) {
        // Depends only on the stack; level, entity, seed and display context are ignored.
        return FloppyTextureClientState.modelCategory(item);
    }

    @Override public Codec<String> valueCodec() { return Codec.STRING; }
    @Override public Type<FloppyCategoryProperty, String> type() { return TYPE; }
}
