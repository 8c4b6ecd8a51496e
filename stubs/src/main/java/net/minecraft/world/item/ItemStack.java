/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * A count of one item with data components. EMPTY (and any stack of air or of count 0 or less) is
 * empty. Saved as {"id", "count", "components": {type id: value}}; sent as a VarInt count (0 for
 * empty), the item id, then the components that have a stream codec.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new LinkedHashMap<>());
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) { return stack.encode(ops); }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) { return ops.getMap(input).flatMap(fields -> decode(ops, fields)); }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    private static final StreamCodec<ByteBuf, String> ID_CODEC = ByteBufCodecs.stringUtf8(32767);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** Air for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        // Reads only the item's default. Minecraft reads the stack's max stack size component
        // instead, so there a stack can carry its own limit.
        return getItem().getDefaultMaxStackSize();
    }

    /** The component's value, or null when the stack has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Finds only components set on this stack. Minecraft also falls back to the item's default
        // components, so there a stack with nothing set still reports its item's defaults.
        return (T) components.get(type);
    }

    /** Sets the component (null removes it) and returns the previous value. Ignored on EMPTY. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    /** The item's translated name; an untranslated vanilla id falls back to its words, e.g. "Ghast Tear". */
    public Component getHoverName() {
        // Minecraft shows the custom name component first when the stack has one. This stub always
        // builds the item's name.
        Item shown = getItem();
        String path = BuiltInRegistries.ITEM.getKey(shown).getPath();
        StringBuilder fallback = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!fallback.isEmpty()) fallback.append(' ');
            fallback.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.translatableWithFallback(shown.getDescriptionId(), fallback.toString());
    }

    private <T> DataResult<T> encode(DynamicOps<T> ops) {
        if (isEmpty()) return DataResult.error(() -> "Empty stacks cannot be encoded");
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
        fields.put("count", ops.createNumeric(count));
        Map<String, T> saved = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            DataComponentType<?> type = entry.getKey();
            if (type.codec() == null) continue;
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null) return DataResult.error(() -> "Unregistered data component in " + this);
            DataResult<T> value = encodeValue(ops, type, entry.getValue());
            if (!value.isSuccess()) return value;
            saved.put(id.toString(), value.getOrThrow());
        }
        if (!saved.isEmpty()) fields.put("components", ops.createMap(saved));
        return DataResult.success(ops.createMap(fields));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, Map<String, T> fields) {
        if (!fields.containsKey("id")) return DataResult.error(() -> "No key id in " + fields.keySet());
        DataResult<String> idText = ops.getStringValue(fields.get("id"));
        if (!idText.isSuccess()) return idText.map(ignored -> EMPTY);
        Identifier id = Identifier.tryParse(idText.getOrThrow());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown or empty item: " + idText.getOrThrow());
        int count = 1;
        if (fields.containsKey("count")) {
            DataResult<Number> number = ops.getNumberValue(fields.get("count"));
            if (!number.isSuccess()) return number.map(ignored -> EMPTY);
            count = number.getOrThrow().intValue();
            int given = count;
            if (count < 1 || count > 99) return DataResult.error(() -> "Count must be 1 to 99: " + given);
        }
        ItemStack stack = new ItemStack(item, count);
        if (fields.containsKey("components")) {
            DataResult<Map<String, T>> saved = ops.getMap(fields.get("components"));
            if (!saved.isSuccess()) return saved.map(ignored -> EMPTY);
            for (Map.Entry<String, T> entry : saved.getOrThrow().entrySet()) {
                Identifier typeId = Identifier.tryParse(entry.getKey());
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown data component: " + entry.getKey());
                DataResult<?> value = type.codec().parse(ops, entry.getValue());
                if (!value.isSuccess()) return value.map(ignored -> EMPTY);
                stack.components.put(type, value.getOrThrow());
            }
        }
        return DataResult.success(stack);
    }

    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        if (stack.isEmpty()) {
            ByteBufCodecs.VAR_INT.encode(buffer, 0);
            return;
        }
        ByteBufCodecs.VAR_INT.encode(buffer, stack.count);
        // Sends the item as its id string. Minecraft sends the item's numeric registry id instead,
        // so these bytes differ from the game's.
        ID_CODEC.encode(buffer, BuiltInRegistries.ITEM.getKey(stack.item).toString());
        Map<DataComponentType<?>, Object> sent = new LinkedHashMap<>(stack.components);
        sent.keySet().removeIf(type -> type.streamCodec() == null);
        // Sends one count of set components. Minecraft's patch format sends a count of added and a
        // count of removed components, and this stub keeps no removals.
        ByteBufCodecs.VAR_INT.encode(buffer, sent.size());
        sent.forEach((type, value) -> {
            ID_CODEC.encode(buffer, Objects.requireNonNull(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type), "unregistered data component").toString());
            writeValue(buffer, type, value);
        });
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buffer, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buffer, (V) value);
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = ByteBufCodecs.VAR_INT.decode(buffer);
        if (count <= 0) return EMPTY;
        String id = ID_CODEC.decode(buffer);
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
        ItemStack stack = new ItemStack(item, count);
        for (int remaining = ByteBufCodecs.VAR_INT.decode(buffer); remaining > 0; remaining--) {
            String typeId = ID_CODEC.decode(buffer);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(typeId));
            if (type == null || type.streamCodec() == null) throw new IllegalArgumentException("Unknown data component " + typeId);
            stack.components.put(type, type.streamCodec().decode(buffer));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
