/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** A crafting grid recipe: "pattern" rows of equal length, "key" from each symbol to an ingredient (space is empty), "result". */
public final class ShapedRecipe implements CraftingRecipe {
    private static final MapCodec<List<String>> PATTERN = Codec.STRING.listOf().fieldOf("pattern");
    private static final MapCodec<Map<String, Ingredient>> KEY = new Codec<Map<String, Ingredient>>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<String, Ingredient> key) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<String, Ingredient> entry : key.entrySet()) {
                DataResult<T> value = Ingredient.CODEC.encodeStart(ops, entry.getValue());
                if (!value.isSuccess()) return value;
                out.put(entry.getKey(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Map<String, Ingredient>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                Map<String, Ingredient> key = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : entries.entrySet()) {
                    if (entry.getKey().length() != 1 || entry.getKey().equals(" ")) return DataResult.error(() -> "Invalid key symbol '" + entry.getKey() + "'");
                    DataResult<Ingredient> ingredient = Ingredient.CODEC.parse(ops, entry.getValue());
                    if (!ingredient.isSuccess()) return ingredient.map(ignored -> null);
                    key.put(entry.getKey(), ingredient.getOrThrow());
                }
                return DataResult.success(key);
            });
        }
    }.fieldOf("key");
    private static final MapCodec<ItemStack> RESULT = ItemStack.CODEC.fieldOf("result");
    /**
     * Only pattern, key and result are read. Fields such as group and category are passed over and
     * lost, while Minecraft keeps them.
     */
    public static final MapCodec<ShapedRecipe> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipe> decode(DynamicOps<T> ops, Map<String, T> fields) {
            return PATTERN.decode(ops, fields).flatMap(pattern -> KEY.decode(ops, fields)
                    .flatMap(key -> RESULT.decode(ops, fields).flatMap(result -> create(pattern, key, result))));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, ShapedRecipe recipe, Map<String, T> out) {
            return PATTERN.encode(ops, recipe.pattern, out).flatMap(map -> KEY.encode(ops, recipe.key, map))
                    .flatMap(map -> RESULT.encode(ops, recipe.result, map));
        }
    };
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStack result;
    private final int width;
    private final List<Optional<Ingredient>> cells;

    private ShapedRecipe(List<String> pattern, Map<String, Ingredient> key, ItemStack result, List<Optional<Ingredient>> cells) {
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        this.width = pattern.get(0).length();
        this.cells = List.copyOf(cells);
    }

    /**
     * Minecraft rejects patterns over three rows or three columns, and key symbols the pattern
     * never uses. This stub checks neither, so a four-wide pattern or an unused key entry still
     * loads.
     */
    private static DataResult<ShapedRecipe> create(List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        if (pattern.isEmpty() || pattern.get(0).isEmpty()) return DataResult.error(() -> "Empty pattern");
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : pattern) {
            if (row.length() != pattern.get(0).length()) return DataResult.error(() -> "Pattern rows differ in width");
            for (int column = 0; column < row.length(); column++) {
                String symbol = row.substring(column, column + 1);
                if (symbol.equals(" ")) {
                    cells.add(Optional.empty());
                } else if (key.containsKey(symbol)) {
                    cells.add(Optional.of(key.get(symbol)));
                } else {
                    return DataResult.error(() -> "Pattern symbol '" + symbol + "' is not in the key");
                }
            }
        }
        return DataResult.success(new ShapedRecipe(pattern, key, result, cells));
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(cells.stream().flatMap(Optional::stream).toList());
    }

    @Override
    public List<RecipeDisplay> display() {
        List<SlotDisplay> slots = cells.stream().map(cell -> cell.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE)).toList();
        // The crafting station is Empty here, where Minecraft shows the crafting table.
        return List.of(new ShapedCraftingRecipeDisplay(width, pattern.size(), slots,
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
