/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Keeps every recipe added per type, which of them are hidden, and a log of each change. */
public final class RecipeManager implements IRecipeManager {
    private final Map<Identifier, IRecipeCategory<?>> categories;
    private final Map<Identifier, List<ItemStack>> catalysts;
    private final Map<Identifier, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<Identifier, Set<Object>> hidden = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    RecipeManager(Map<Identifier, IRecipeCategory<?>> categories, Map<Identifier, List<ItemStack>> catalysts) {
        this.categories = categories;
        this.catalysts = catalysts;
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
        category(type);
        recipes.computeIfAbsent(type.getUid(), uid -> new ArrayList<>()).addAll(added);
        log.add("add " + type.getUid() + " " + added.size());
    }

    @Override
    public <T> void hideRecipes(IRecipeType<T> type, List<T> changed) {
        category(type);
        hidden(type.getUid()).addAll(changed);
        log.add("hide " + type.getUid() + " " + changed.size());
    }

    @Override
    public <T> void unhideRecipes(IRecipeType<T> type, List<T> changed) {
        category(type);
        hidden(type.getUid()).removeAll(changed);
        log.add("unhide " + type.getUid() + " " + changed.size());
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new Lookup(List.of());
    }

    /** The recipes of a type that are added and not hidden, in the order they were added. */
    public List<Object> visible(Identifier type) {
        Set<Object> hiddenHere = hidden(type);
        return recipes.getOrDefault(type, List.of()).stream().filter(recipe -> !hiddenHere.contains(recipe)).toList();
    }

    /** One line per add, hide or unhide call: "<action> <type> <count>". */
    public List<String> log() {
        return List.copyOf(log);
    }

    IRecipeCategory<?> category(IRecipeType<?> type) {
        IRecipeCategory<?> category = categories.get(type.getUid());
        if (category == null) throw new IllegalArgumentException("No recipe category for " + type.getUid());
        return category;
    }

    /**
     * Pages of visible recipes, category by category, that match any of the foci (all of them when
     * there is none). A catalyst item used as an input matches every recipe of its category.
     */
    List<Page<?>> pages(Collection<? extends IFocus<?>> focuses) {
        List<Page<?>> pages = new ArrayList<>();
        for (IRecipeCategory<?> category : categories.values()) {
            pages.addAll(pages(category, focuses));
        }
        return pages;
    }

    List<Page<?>> pages(IRecipeCategory<?> category, Collection<? extends IFocus<?>> focuses) {
        Identifier type = category.getRecipeType().getUid();
        boolean catalyst = focuses.stream().anyMatch(focus -> focus.getRole() == RecipeIngredientRole.INPUT
                && focus.getValue() instanceof ItemStack stack
                && catalysts.getOrDefault(type, List.of()).stream().anyMatch(station -> station.getItem() == stack.getItem()));
        List<Page<?>> pages = new ArrayList<>();
        for (Object recipe : visible(type)) {
            Page<?> page = Page.of(category, recipe);
            if (focuses.isEmpty() || catalyst || focuses.stream().anyMatch(page.layout()::matches)) pages.add(page);
        }
        return pages;
    }

    private Set<Object> hidden(Identifier type) {
        return hidden.computeIfAbsent(type, uid -> Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private final class Lookup implements IRecipeCategoriesLookup {
        private final List<IFocus<?>> focuses;

        private Lookup(List<IFocus<?>> focuses) {
            this.focuses = focuses;
        }

        @Override
        public IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> added) {
            List<IFocus<?>> all = new ArrayList<>(focuses);
            all.addAll(added);
            return new Lookup(all);
        }

        @Override
        public Stream<IRecipeCategory<?>> get() {
            return categories.values().stream().filter(category -> !pages(category, focuses).isEmpty());
        }
    }
}
