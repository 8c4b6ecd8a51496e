/*
 * Adapts a live JEI runtime to JeiBridge.Handler so AntOS screens can pass item lookups to JEI.
 * Key events are matched against JEI's own show-uses and show-recipe bindings. Lookups build a
 * one-item focus, with the input role for uses and the output role for recipes. show opens the
 * recipes screen only after has finds a matching category, so a lookup with no results leaves the
 * current screen alone.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.JeiBridge;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.ItemStack;

final class JeiHandoff implements JeiBridge.Handler {
    private final IJeiRuntime runtime;

    JeiHandoff(IJeiRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Returns true for the uses key, false for the recipe key, or null when neither matches, which
     * lets the caller fall through to its own handling. The uses key is checked first.
     */
    @Override
    public Boolean usesFor(KeyEvent event) {
        InputConstants.Key key = InputConstants.getKey(event);
        if (runtime.getKeyMappings().getShowUses().isActiveAndMatches(key)) {
            return true;
        }
        if (runtime.getKeyMappings().getShowRecipe().isActiveAndMatches(key)) {
            return false;
        }
        return null;
    }

    /**
     * Only whether a result exists matters, so findAny stops at the first category that matches
     * the focus.
     */
    @Override
    public boolean has(ItemStack stack, boolean uses) {
        return runtime.getRecipeManager().createRecipeCategoryLookup()
                .limitFocus(List.of(focus(stack, uses)))
                .get()
                .findAny()
                .isPresent();
    }

    @Override
    public boolean show(ItemStack stack, boolean uses) {
        if (!has(stack, uses)) {
            return false;
        }
        runtime.getRecipesGui().show(focus(stack, uses));
        return true;
    }

    /**
     * copyWithCount(1) keeps the caller's stack size out of the focus.
     */
    private IFocus<ItemStack> focus(ItemStack stack, boolean uses) {
        return runtime.getJeiHelpers().getFocusFactory()
                .createFocus(uses ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                        VanillaTypes.ITEM_STACK,
                        stack.copyWithCount(1));
    }

    @Override
    public boolean recipesScreen(Screen screen) {
        return screen instanceof IRecipesGui;
    }

    /**
     * Returns null both for other screens and for a recipes screen without a parent.
     */
    @Override
    public Screen parentOf(Screen screen) {
        return screen instanceof IRecipesGui gui ? gui.getParentScreen().orElse(null) : null;
    }
}
