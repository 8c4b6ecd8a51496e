/*
 * Turns loaded recipes into JSON input and output descriptions that displays can bind to. Refresh
 * snapshots the server's recipes and registries whenever the server instance or datapack revision
 * changes, then has CustomDisplays recompile against the new snapshot. Values looks up a binding's
 * recipe in that snapshot and runs the named adapter through extract. Extract checks that the
 * adapter exists, that the recipe kind fits the built-in ids, and that the result has inputs and
 * outputs. Four built-in ids share the vanilla adapter, which covers crafting, cooking and
 * smithing transform recipes; register adds more adapters.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;

public final class DisplayRecipes {
    @FunctionalInterface
    public interface Adapter {
        JsonObject extract(RecipeHolder<?> recipe, RegistryAccess registries);
    }

    private static final Map<String, Adapter> ADAPTERS = new LinkedHashMap<>();
    static {
        // All four ids call the same method; the narrower ids differ only by the recipe type check
        // in extract.
        ADAPTERS.put("antos:vanilla", DisplayRecipes::vanilla);
        ADAPTERS.put("antos:crafting", DisplayRecipes::vanilla);
        ADAPTERS.put("antos:cooking", DisplayRecipes::vanilla);
        ADAPTERS.put("antos:smithing", DisplayRecipes::vanilla);
    }

    /**
     * Always an immutable map swapped whole by install, so values sees either the old or the new
     * snapshot.
     */
    private static volatile Map<String, RecipeHolder<?>> recipes = Map.of();
    private static RegistryAccess registries;
    /**
     * Held as a plain Object and only compared by identity to detect a new server.
     */
    private static Object server;
    /**
     * -1 forces a rebuild on the next refresh.
     */
    private static long revision = -1;

    private DisplayRecipes() {}

    /**
     * True once install has run, until serverStopped clears the registries.
     */
    public static boolean ready() {
        return registries != null;
    }

    public static synchronized void serverStopped() {
        server = null;
        revision = -1;
        recipes = Map.of();
        registries = null;
    }

    /**
     * A duplicate id throws and keeps the existing adapter, because putIfAbsent never replaces it.
     * Resetting the revision makes the next refresh rebuild and recompile displays so the new
     * adapter can be used.
     */
    public static synchronized void register(Identifier id, Adapter adapter) {
        if (ADAPTERS.putIfAbsent(id.toString(), Objects.requireNonNull(adapter)) != null) {
            throw new IllegalArgumentException("Duplicate recipe adapter " + id);
        }
        revision = -1;
    }

    public static synchronized void refresh(MinecraftServer current) {
        long next = ComputerGuideData.datapackRevision();
        // Skips the rebuild when both the server instance and datapack revision are unchanged.
        if (server == current && revision == next) {
            return;
        }
        server = current;
        revision = next;
        // Installs first so the recompile sees the new recipes and registries.
        install(current.getRecipeManager().getRecipes(), current.registryAccess());
        CustomDisplays.recompile();
    }

    /**
     * Keys each recipe by its id string; a later duplicate id overwrites an earlier one. The copy
     * is immutable.
     */
    public static synchronized void install(Collection<RecipeHolder<?>> source, RegistryAccess access) {
        registries = access;
        Map<String, RecipeHolder<?>> replacement = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : source) {
            replacement.put(recipe.id().identifier().toString(), recipe);
        }
        recipes = Map.copyOf(replacement);
    }

    public static JsonObject values(JsonObject binding) {
        String recipeId = CustomDisplays.string(binding, "recipe", "");
        // With no "adapter" key the binding uses the vanilla adapter; an unknown recipe id throws
        // with a message naming the binding field.
        String adapterId = CustomDisplays.string(binding, "adapter", "antos:vanilla");
        RecipeHolder<?> recipe;
        RegistryAccess access;
        synchronized (DisplayRecipes.class) {
            recipe = recipes.get(recipeId);
            access = registries;
        }
        if (recipe == null) {
            throw new IllegalArgumentException("recipe_binding.recipe: missing or not yet loaded recipe " + recipeId);
        }
        return extract(adapterId, recipe, access);
    }

    public static JsonObject extract(String adapterId, RecipeHolder<?> recipe, RegistryAccess access) {
        Adapter adapter = ADAPTERS.get(adapterId);
        if (adapter == null) {
            throw new IllegalArgumentException("recipe_binding.adapter: unsupported adapter " + adapterId);
        }
        // && binds tighter than ||, so each clause pairs one id with its required type;
        // antos:vanilla and registered adapters skip this check.
        if (adapterId.equals("antos:cooking") && !(recipe.value() instanceof AbstractCookingRecipe)
                || adapterId.equals("antos:crafting") && !(recipe.value() instanceof CraftingRecipe)
                || adapterId.equals("antos:smithing") && !(recipe.value() instanceof SmithingRecipe)) {
            throw new IllegalArgumentException("recipe_binding: recipe does not match adapter " + adapterId);
        }
        JsonObject values = adapter.extract(recipe, access);
        if (values == null || !values.has("inputs") || !values.has("outputs")) {
            throw new IllegalArgumentException("recipe_binding: adapter returned no inputs/outputs");
        }
        // Returns a deep copy so callers can change the result without touching anything the
        // adapter may hold.
        return values.deepCopy();
    }

    private static JsonObject vanilla(RecipeHolder<?> holder, RegistryAccess access) {
        var recipe = holder.value();
        // Special recipes are rejected along with any type outside crafting, cooking and smithing.
        if ((!(recipe instanceof CraftingRecipe) && !(recipe instanceof AbstractCookingRecipe) && !(recipe instanceof SmithingRecipe)) || recipe.isSpecial()) {
            throw new IllegalArgumentException("recipe_binding: vanilla adapter cannot describe this recipe; register an adapter");
        }
        if (recipe instanceof SmithingTrimRecipe) {
            throw new IllegalArgumentException("recipe_binding: smithing trim outputs depend on inputs; register a specialized adapter");
        }
        // The slot display context carries only the registries, which are needed to resolve
        // stacks.
        var context = ContextMap.builder().set(SlotDisplayContext.REGISTRIES, access).buildAndValidate(SlotDisplayContext.CONTEXT);
        // Only the recipe's first display is described.
        var display = recipe.display().isEmpty() ? null : recipe.display().get(0);
        ItemStack output = display == null ? ItemStack.EMPTY : display.result().resolveForFirstStack(context);
        if (output.isEmpty()) {
            throw new IllegalArgumentException("recipe_binding: dynamic or missing result requires a specialized adapter");
        }
        JsonObject result = new JsonObject();
        JsonArray inputs = new JsonArray();
        JsonArray outputs = new JsonArray();
        // The display is non-null here, because a null display gives an empty output, which
        // already threw above.
        List<SlotDisplay> ingredients = switch (display) {
            case ShapedCraftingRecipeDisplay shaped -> shaped.ingredients();
            case ShapelessCraftingRecipeDisplay shapeless -> shapeless.ingredients();
            case FurnaceRecipeDisplay furnace -> List.of(furnace.ingredient());
            // Smithing inputs are emitted in the order template, base, addition.
            case SmithingRecipeDisplay smithing -> List.of(smithing.template(), smithing.base(), smithing.addition());
            default -> throw new IllegalArgumentException("recipe_binding: vanilla adapter cannot describe this recipe; register an adapter");
        };
        for (SlotDisplay ingredient : ingredients) {
            var slot = new JsonObject();
            // A tag with a key is recorded by its name instead of being expanded into stacks.
            if (ingredient instanceof SlotDisplay.TagSlotDisplay tag && tag.tag().unwrapKey().isPresent()) {
                slot.addProperty("tag", tag.tag().unwrapKey().get().location().toString());
                slot.addProperty("role", "input");
                inputs.add(slot);
                continue;
            }
            var choices = new JsonArray();
            for (ItemStack stack : ingredient.resolveForStacks(context)) {
                // The check runs before adding, so 128 alternatives are allowed and a 129th
                // throws.
                if (choices.size() >= 128) {
                    throw new IllegalArgumentException("recipe_binding: ingredient alternatives exceed limit");
                }
                choices.add(stack(stack, access));
            }
            // Slots that resolve to no stacks, such as gaps in a shaped grid, are kept and marked
            // empty so input positions stay aligned.
            if (choices.isEmpty()) {
                slot.addProperty("empty", true);
            } else {
                slot.add("stacks", choices);
            }
            slot.addProperty("role", "input");
            inputs.add(slot);
        }
        var outputSlot = new JsonObject();
        outputSlot.add("stack", stack(output, access));
        // The count is written separately as well as inside the encoded stack.
        outputSlot.addProperty("count", output.getCount());
        outputSlot.addProperty("role", "output");
        outputs.add(outputSlot);
        if (recipe instanceof SmithingTransformRecipe) {
            // Only smithing transform outputs get this translation key as a consumption note.
            outputSlot.addProperty("consumption", "computer.antos.display.smithing_components");
        }
        result.add("inputs", inputs);
        result.add("outputs", outputs);
        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            // Shaped recipes report their grid width: width 2 with four inputs lays out as two
            // rows of two.
            result.addProperty("columns", shaped.width());
        }
        if (recipe instanceof AbstractCookingRecipe cooking) {
            // Cooking time is written as text, for example "200 ticks".
            result.addProperty("duration", cooking.cookingTime() + " ticks");
        }
        return result;
    }

    private static JsonElement stack(ItemStack stack, RegistryAccess access) {
        // Encodes with registry-aware ops; getOrThrow throws if the stack cannot be encoded.
        return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, access), stack).getOrThrow();
    }
}
