/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** What a recipe slot accepts: an item tag, written "#namespace:path", or items, written as an id or a list of ids. */
public final class Ingredient {
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient ingredient) {
            Optional<TagKey<Item>> tag = ingredient.values.unwrapKey();
            if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
            List<T> ids = ingredient.values.stream().map(item -> ops.createString(BuiltInRegistries.ITEM.getKey(item.value()).toString())).toList();
            return DataResult.success(ids.size() == 1 ? ids.get(0) : ops.createList(ids));
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            DataResult<String> single = ops.getStringValue(input);
            if (single.isSuccess()) {
                String text = single.getOrThrow();
                if (text.startsWith("#")) return tag(text.substring(1));
                return item(text).map(item -> new Ingredient(HolderSet.direct(List.of(item))));
            }
            return ops.getList(input).flatMap(values -> {
                List<Holder<Item>> items = new ArrayList<>();
                for (T value : values) {
                    DataResult<Holder<Item>> item = ops.getStringValue(value).flatMap(Ingredient::item);
                    if (!item.isSuccess()) return item.map(ignored -> null);
                    items.add(item.getOrThrow());
                }
                if (items.isEmpty()) return DataResult.error(() -> "Ingredient lists no items");
                return DataResult.success(new Ingredient(HolderSet.direct(items)));
            });
        }
    };
    private final HolderSet<Item> values;

    private Ingredient(HolderSet<Item> values) {
        this.values = values;
    }

    private static DataResult<Holder<Item>> item(String text) {
        Identifier id = Identifier.tryParse(text);
        Optional<Holder.Reference<Item>> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.get(id);
        if (item.isEmpty() || item.get().value() == Items.AIR) return DataResult.error(() -> "Unknown item in ingredient: " + text);
        return DataResult.success(item.get());
    }

    private static DataResult<Ingredient> tag(String text) {
        Identifier id = Identifier.tryParse(text);
        Optional<HolderSet.Named<Item>> tag = id == null ? Optional.empty() : BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, id));
        return tag.<DataResult<Ingredient>>map(named -> DataResult.success(new Ingredient(named)))
                .orElseGet(() -> DataResult.error(() -> "Unknown item tag in ingredient: " + text));
    }

    /** A tag shows as itself; items show as one item or a choice of items. */
    public SlotDisplay display() {
        if (values.unwrapKey().isPresent()) return new SlotDisplay.TagSlotDisplay(values);
        List<SlotDisplay> items = values.stream().<SlotDisplay>map(item -> new SlotDisplay.ItemSlotDisplay(item.value())).toList();
        // A single item is shown bare here. Minecraft wraps every item list, even a list of one,
        // in a Composite display.
        return items.size() == 1 ? items.get(0) : new SlotDisplay.Composite(items);
    }
}
