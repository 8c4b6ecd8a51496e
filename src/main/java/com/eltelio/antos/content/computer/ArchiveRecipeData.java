/*
 * Turns a recipe, found by recipe id or by the item it produces, into a small record of ingredient
 * slots, result stacks and crafting station that can be sent over the network. The RecipeManager
 * overload searches server-side recipes and falls back to reflective getResults/getIngredients
 * accessors when a recipe class has no usable display. The RecipeDisplayEntry overload works from
 * display entries alone. Both rank matches the same way: vanilla crafting first, then the scguns
 * namespace, then oritech, then everything else. Both then go through create, which trims every
 * list to the same limits STREAM_CODEC enforces when decoding.
 */
package com.eltelio.antos.content.computer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record ArchiveRecipeData(
        int columns,
        boolean gunBench,
        int shapedWidth,
        int shapedHeight,
        List<List<ItemStack>> ingredients,
        List<ItemStack> results,
        ItemStack station) {
    /**
     * create applies these caps and STREAM_CODEC enforces them: at most 16 ingredient slots, 16
     * alternative stacks per slot and 4 results, so a record built by create always fits the
     * codec's list limits.
     */
    public static final int MAX_SLOTS = 16;
    public static final int MAX_OPTIONS = 16;
    public static final int MAX_RESULTS = 4;

    /**
     * Codec fields must follow the record's component order. Ingredients encode as a list of up to
     * MAX_SLOTS slots, each a list of up to MAX_OPTIONS stacks, and OPTIONAL_STREAM_CODEC lets
     * empty stacks, such as an empty station, round-trip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveRecipeData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ArchiveRecipeData::columns,
            ByteBufCodecs.BOOL, ArchiveRecipeData::gunBench,
            ByteBufCodecs.VAR_INT, ArchiveRecipeData::shapedWidth,
            ByteBufCodecs.VAR_INT, ArchiveRecipeData::shapedHeight,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OPTIONS))
                    .apply(ByteBufCodecs.list(MAX_SLOTS)), ArchiveRecipeData::ingredients,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RESULTS)), ArchiveRecipeData::results,
            ItemStack.OPTIONAL_STREAM_CODEC, ArchiveRecipeData::station,
            ArchiveRecipeData::new);

    /**
     * Caches the public no-arg method lookup per recipe class; Optional.empty marks a class
     * without the method, so getMethod is not retried for it.
     */
    private static final Map<Class<?>, Optional<Method>> RESULT_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> INGREDIENT_METHODS = new ConcurrentHashMap<>();

    /**
     * Tries the string as an exact recipe key first. Only when no recipe has that key and the
     * string also names a non-air item does it scan every recipe for one whose results include
     * that item. Example: if that item is both a crafting and a smelting result, crafting wins,
     * because recipePriority gives 0 against 3. Returns null for an unparsable id or when nothing
     * matches.
     */
    public static ArchiveRecipeData resolve(RecipeManager recipeManager, String recipeId, ContextMap context) {
        Identifier requestedId = Identifier.tryParse(recipeId);
        if (requestedId == null) return null;
        Item requestedItem = requestedItem(requestedId);
        RecipeHolder<?> holder = recipeManager.byKey(ResourceKey.create(Registries.RECIPE, requestedId)).orElse(null);
        // Stream.min keeps the first of equally ranked candidates, so ties go to whichever comes
        // first in the manager's recipe collection.
        if (holder == null && requestedItem != null) holder = recipeManager.getRecipes().stream()
                .filter(candidate -> recipeResults(candidate.value(), context).stream().anyMatch(result -> result.is(requestedItem)))
                .min(Comparator.comparingInt(candidate -> recipePriority(candidate.value().getType())))
                .orElse(null);
        return holder == null ? null : fromRecipe(holder.value(), context);
    }

    /**
     * The id must name an item here, since entries cannot be looked up by recipe key. Among
     * entries whose non-empty results include that item, the lowest displayPriority wins. The
     * gunBench flag comes from the display type's registry key instead of the recipe type.
     * Ingredients come from shaped or shapeless display slots, then from each crafting
     * requirement's Ingredient display, then nothing. Crafting displays get an empty station;
     * other displays use the first stack of their own craftingStation.
     */
    public static ArchiveRecipeData resolve(Stream<RecipeDisplayEntry> entries, String recipeId, ContextMap context) {
        Identifier requestedId = Identifier.tryParse(recipeId);
        if (requestedId == null) return null;
        Item requestedItem = requestedItem(requestedId);
        if (requestedItem == null) return null;
        RecipeDisplayEntry entry = entries
                .filter(candidate -> entryResults(candidate, context).stream().anyMatch(stack -> stack.is(requestedItem)))
                .min(Comparator.comparingInt(candidate -> displayPriority(candidate.display())))
                .orElse(null);
        if (entry == null) return null;
        RecipeDisplay display = entry.display();
        Identifier typeId = BuiltInRegistries.RECIPE_DISPLAY.getKey(display.type());
        boolean gunBench = typeId != null && typeId.getNamespace().equals("scguns") && typeId.getPath().equals("gun_bench");
        List<SlotDisplay> ingredients = displayIngredients(display);
        if (ingredients == null) ingredients = entry.craftingRequirements()
                .map(requirements -> requirements.stream().map(Ingredient::display).toList())
                .orElseGet(List::of);
        ItemStack station = isCraftingDisplay(display)
                ? ItemStack.EMPTY
                : display.craftingStation().resolveForFirstStack(context);
        return create(display, ingredients, entryResults(entry, context), station, gunBench, context);
    }

    /**
     * Treats air the same as an unknown id and returns null, so no search ever looks for recipes
     * producing air.
     */
    private static Item requestedItem(Identifier id) {
        return BuiltInRegistries.ITEM.getOptional(id)
                .filter(item -> item != Items.AIR)
                .orElse(null);
    }

    /**
     * Only the recipe's first display is used for layout, ingredients and station. For the scguns
     * gun_bench recipe type, display slots are skipped and ingredients always come from
     * recipeIngredients. Other types take slots only from shaped or shapeless crafting displays
     * and fall back to recipeIngredients. display is null when the recipe has none, and create and
     * recipeStation both handle that.
     */
    private static ArchiveRecipeData fromRecipe(Recipe<?> recipe, ContextMap context) {
        Identifier typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        boolean gunBench = typeId != null && typeId.getNamespace().equals("scguns") && typeId.getPath().equals("gun_bench");
        List<RecipeDisplay> displays = recipe.display();
        RecipeDisplay display = displays.isEmpty() ? null : displays.get(0);
        List<SlotDisplay> ingredients = gunBench ? null : displayIngredients(display);
        if (ingredients == null) ingredients = recipeIngredients(recipe);
        return create(display, ingredients, recipeResults(recipe, context),
                recipeStation(recipe.getType(), display, context), gunBench, context);
    }

    private static ArchiveRecipeData create(RecipeDisplay display, List<SlotDisplay> sources, List<ItemStack> outputs,
            ItemStack displayStation, boolean gunBench, ContextMap context) {
        // Width and height stay 0 for anything but a shaped display, marking the slots as a plain
        // list rather than a grid.
        int width = display instanceof ShapedCraftingRecipeDisplay shaped ? shaped.width() : 0;
        int height = display instanceof ShapedCraftingRecipeDisplay shaped ? shaped.height() : 0;
        List<List<ItemStack>> slots = new ArrayList<>();
        // Slots whose options are all empty are kept as empty lists, so positions stay aligned
        // with the shaped grid. Example: a 3x3 shaped recipe with two blank cells yields 9 slots,
        // two of them empty. Only slots beyond MAX_SLOTS are dropped.
        for (SlotDisplay source : sources) {
            if (slots.size() >= MAX_SLOTS) break;
            List<ItemStack> options = new ArrayList<>();
            for (ItemStack option : source.resolveForStacks(context)) {
                if (options.size() >= MAX_OPTIONS) break;
                // Copies each stack, so the record holds its own ItemStacks rather than ones
                // belonging to the display.
                if (option != null && !option.isEmpty()) options.add(option.copy());
            }
            slots.add(List.copyOf(options));
        }
        List<ItemStack> shownResults = outputs.stream().limit(MAX_RESULTS).map(ItemStack::copy).toList();
        ItemStack shownStation = displayStation == null ? ItemStack.EMPTY : displayStation.copy();
        // columns is 4 when the data is flagged gunBench and 3 otherwise.
        return new ArchiveRecipeData(gunBench ? 4 : 3, gunBench, width, height,
                List.copyOf(slots), shownResults, shownStation);
    }

    /**
     * Lower ranks are preferred: vanilla crafting 0, scguns types 1, oritech types 2, and
     * everything else, including unregistered types, 3.
     */
    private static int recipePriority(RecipeType<?> type) {
        if (type == RecipeType.CRAFTING) return 0;
        Identifier typeId = BuiltInRegistries.RECIPE_TYPE.getKey(type);
        if (typeId == null) return 3;
        if (typeId.getNamespace().equals("scguns")) return 1;
        if (typeId.getNamespace().equals("oritech")) return 2;
        return 3;
    }

    /**
     * Mirrors recipePriority for display types, with both shaped and shapeless crafting displays
     * ranked 0.
     */
    private static int displayPriority(RecipeDisplay display) {
        if (isCraftingDisplay(display)) return 0;
        Identifier typeId = BuiltInRegistries.RECIPE_DISPLAY.getKey(display.type());
        if (typeId == null) return 3;
        if (typeId.getNamespace().equals("scguns")) return 1;
        if (typeId.getNamespace().equals("oritech")) return 2;
        return 3;
    }

    private static boolean isCraftingDisplay(RecipeDisplay display) {
        return display instanceof ShapedCraftingRecipeDisplay || display instanceof ShapelessCraftingRecipeDisplay;
    }

    private static List<ItemStack> entryResults(RecipeDisplayEntry entry, ContextMap context) {
        // Drops null and empty stacks, so an entry whose results are all empty never matches an
        // item search.
        return entry.resultItems(context).stream().filter(stack -> stack != null && !stack.isEmpty()).toList();
    }

    /**
     * Takes the first display whose result resolves to a non-empty stack and returns it as a
     * one-element list; a runtime exception while resolving counts as no result. Otherwise it
     * calls a public no-arg getResults on the recipe's class and keeps only the non-empty
     * ItemStack elements of a returned List. A missing method, a non-list return or a failed
     * invoke all give an empty list, so such recipes are never found by the item search. Stacks
     * are not copied here; create copies them.
     */
    private static List<ItemStack> recipeResults(Recipe<?> recipe, ContextMap context) {
        ItemStack direct = ItemStack.EMPTY;
        try {
            for (RecipeDisplay display : recipe.display()) {
                direct = display.result().resolveForFirstStack(context);
                if (direct != null && !direct.isEmpty()) break;
            }
        } catch (RuntimeException ignored) {
            direct = ItemStack.EMPTY;
        }
        if (direct != null && !direct.isEmpty()) return List.of(direct);
        Method method = RESULT_METHODS.computeIfAbsent(recipe.getClass(), type -> {
            try {
                return Optional.of(type.getMethod("getResults"));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        if (method == null) return List.of();
        try {
            Object result = method.invoke(recipe);
            if (!(result instanceof List<?> values)) return List.of();
            List<ItemStack> stacks = new ArrayList<>();
            for (Object value : values) if (value instanceof ItemStack stack && !stack.isEmpty()) stacks.add(stack);
            return stacks;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Returns null, not an empty list, for non-crafting or null displays; callers treat null as
     * the signal to use another ingredient source.
     */
    private static List<SlotDisplay> displayIngredients(RecipeDisplay display) {
        if (display instanceof ShapedCraftingRecipeDisplay shaped) return shaped.ingredients();
        if (display instanceof ShapelessCraftingRecipeDisplay shapeless) return shapeless.ingredients();
        return null;
    }

    /**
     * First tries a public getIngredients returning a non-empty list; elements that are not
     * Ingredients become empty slot displays, so positions are kept. Next it uses the recipe's
     * placement info unless placement is impossible, and finally returns an empty list. An
     * exception in either attempt falls through to the next one.
     */
    private static List<SlotDisplay> recipeIngredients(Recipe<?> recipe) {
        Method method = INGREDIENT_METHODS.computeIfAbsent(recipe.getClass(), type -> {
            try {
                return Optional.of(type.getMethod("getIngredients"));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        if (method != null) {
            try {
                Object result = method.invoke(recipe);
                if (result instanceof List<?> values && !values.isEmpty()) {
                    List<SlotDisplay> displays = new ArrayList<>();
                    for (Object value : values) displays.add(value instanceof Ingredient ingredient
                            ? ingredient.display()
                            : SlotDisplay.Empty.INSTANCE);
                    return displays;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        try {
            PlacementInfo placement = recipe.placementInfo();
            if (!placement.isImpossibleToPlace())
                return placement.ingredients().stream().map(Ingredient::display).toList();
        } catch (RuntimeException ignored) {
        }
        return List.of();
    }

    /**
     * Vanilla crafting never shows a station. Otherwise a non-empty display station wins. Next, a
     * fixed table maps vanilla cooking, stonecutting and smithing types to their block items. Any
     * other type tries item ids built from the type id. Example: type foo:press tries
     * foo:press_block, foo:press, then foo:press_controller, and returns the first registered
     * non-air item, or an empty stack.
     */
    private static ItemStack recipeStation(RecipeType<?> type, RecipeDisplay display, ContextMap context) {
        if (type == RecipeType.CRAFTING) return ItemStack.EMPTY;
        if (display != null) {
            ItemStack station = display.craftingStation().resolveForFirstStack(context);
            if (!station.isEmpty()) return station;
        }
        Identifier typeId = BuiltInRegistries.RECIPE_TYPE.getKey(type);
        if (typeId == null) return ItemStack.EMPTY;
        List<String> candidates = switch (typeId.toString()) {
            case "minecraft:smelting" -> List.of("minecraft:furnace");
            case "minecraft:blasting" -> List.of("minecraft:blast_furnace");
            case "minecraft:smoking" -> List.of("minecraft:smoker");
            case "minecraft:campfire_cooking" -> List.of("minecraft:campfire");
            case "minecraft:stonecutting" -> List.of("minecraft:stonecutter");
            case "minecraft:smithing" -> List.of("minecraft:smithing_table");
            // typeId + "_block" relies on Identifier.toString giving "namespace:path", so the
            // suffix lands on the path.
            default -> List.of(typeId + "_block", typeId.toString(),
                    typeId.getNamespace() + ":" + typeId.getPath() + "_controller");
        };
        for (String value : candidates) {
            Identifier stationId = Identifier.tryParse(value);
            if (stationId == null) continue;
            Item station = BuiltInRegistries.ITEM.getOptional(stationId).orElse(null);
            if (station != null && station != Items.AIR) return new ItemStack(station);
        }
        return ItemStack.EMPTY;
    }
}
