/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.item.properties.select;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** An item model property whose value picks one of a select model's cases. */
public interface SelectItemModelProperty<T> {
    T get(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, ItemDisplayContext context);

    Codec<T> valueCodec();

    Type<? extends SelectItemModelProperty<T>, T> type();

    /** How a property of type P is read from a model file, and how its case values are read. */
    record Type<P extends SelectItemModelProperty<T>, T>(MapCodec<P> codec, Codec<T> valueCodec) {
        public static <P extends SelectItemModelProperty<T>, T> Type<P, T> create(MapCodec<P> codec, Codec<T> valueCodec) {
            return new Type<>(codec, valueCodec);
        }
    }
}
