/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.runtime;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.helpers.IFocusFactory;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiKeyMapping;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A small recipe viewer: load() runs the plugins' registration (categories, then recipes, then
 * catalysts) and hands them the runtime; unload() takes it away again.
 */
public final class JeiRuntime implements IJeiRuntime, IJeiHelpers, IGuiHelper, IFocusFactory, IJeiKeyMappings {
    /** Show-recipe and show-uses keys: R and U in the host's key numbering. */
    public static final int SHOW_RECIPE_KEY = 21;
    public static final int SHOW_USES_KEY = 24;
    private static final int ARROW_COLOR = 0xFF8B8B8B;

    private final List<IModPlugin> plugins;
    private final Map<Identifier, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<Identifier, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final RecipeManager recipes = new RecipeManager(categories, catalysts);
    private final RecipesScreen screen = new RecipesScreen(this);

    private JeiRuntime(List<IModPlugin> plugins) {
        this.plugins = List.copyOf(plugins);
    }

    public static JeiRuntime load(List<IModPlugin> plugins) {
        JeiRuntime runtime = new JeiRuntime(plugins);
        Registration registration = runtime.new Registration();
        plugins.forEach(plugin -> plugin.registerCategories(registration));
        plugins.forEach(plugin -> plugin.registerRecipes(registration));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(registration));
        registration.open = false;
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(runtime));
        return runtime;
    }

    public void unload() {
        plugins.forEach(IModPlugin::onRuntimeUnavailable);
    }

    public List<IRecipeCategory<?>> categories() {
        return List.copyOf(categories.values());
    }

    List<ItemStack> catalysts(Identifier type) {
        return catalysts.getOrDefault(type, List.of());
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipes;
    }

    @Override
    public RecipesScreen getRecipesGui() {
        return screen;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IJeiKeyMappings getKeyMappings() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V value) {
        if (!type.getIngredientClass().isInstance(value)) {
            throw new IllegalArgumentException("Focus value " + value + " is not a " + type.getIngredientClass());
        }
        return new Focus<>(role, value);
    }

    @Override
    public IJeiKeyMapping getShowRecipe() {
        // The key is fixed here, and only its type and code are compared, while the library's
        // show-recipe mapping can be rebound by the player.
        return key -> key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == SHOW_RECIPE_KEY;
    }

    @Override
    public IJeiKeyMapping getShowUses() {
        // Fixed in the same way, unlike the library's rebindable show-uses mapping.
        return key -> key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == SHOW_USES_KEY;
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        ItemStack icon = stack.copy();
        return (graphics, x, y) -> graphics.item(icon, x, y);
    }

    /** A 22x15 arrow pointing right: a shaft and a head that narrows column by column. */
    @Override
    public IDrawableStatic getRecipeArrow() {
        // Drawn here from plain fills in one gray instead of the library's arrow texture: a
        // three-row shaft from x+1 to x+15 over rows 6 to 8, then seven one-pixel columns from
        // x+15 to x+21, each two rows shorter than the last, going from 13 rows down to 1.
        return (graphics, x, y) -> {
            graphics.fill(x + 1, y + 6, x + 15, y + 9, ARROW_COLOR);
            for (int column = 0; column < 7; column++) {
                graphics.fill(x + 15 + column, y + 1 + column, x + 16 + column, y + 14 - column, ARROW_COLOR);
            }
        };
    }

    record Focus<V>(RecipeIngredientRole role, V value) implements IFocus<V> {
        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public V getValue() {
            return value;
        }
    }

    private final class Registration implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration {
        private boolean open = true;

        @Override
        public IJeiHelpers getJeiHelpers() {
            return JeiRuntime.this;
        }

        @Override
        public void addRecipeCategories(IRecipeCategory<?>... added) {
            check();
            for (IRecipeCategory<?> category : added) {
                Identifier uid = category.getRecipeType().getUid();
                if (categories.putIfAbsent(uid, category) != null) {
                    throw new IllegalArgumentException("Recipe category registered twice: " + uid);
                }
            }
        }

        @Override
        public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
            check();
            recipes.addRecipes(type, added);
        }

        @Override
        public void addCraftingStation(IRecipeType<?> type, ItemStack station) {
            check();
            recipes.category(type);
            catalysts.computeIfAbsent(type.getUid(), uid -> new ArrayList<>()).add(station.copy());
        }

        private void check() {
            if (!open) throw new IllegalStateException("Registration is over");
        }
    }
}
