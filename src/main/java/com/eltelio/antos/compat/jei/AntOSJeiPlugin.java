/*
 * Registers the mod's three JEI categories (shop listings, selling and task rewards) and hands
 * recipe registration to JeiRecipes. It ties the computer item to each category as its catalyst.
 * When JEI's runtime appears, JeiRecipes is told and JeiBridge receives a JeiHandoff wrapping that
 * runtime. When the runtime goes away, both are cleared, so other code can only reach JEI while it
 * is live.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.JeiBridge;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class AntOSJeiPlugin implements IModPlugin {
    /**
     * The namespace/path pair JEI uses to tell this plugin apart; getPluginUid returns it
     * unchanged every time.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("antos", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        ItemStack computer = computer();
        registration.addRecipeCategories(
                new AntazonListingCategory(gui, computer),
                new AntazonSellCategory(gui, computer),
                new TaskRewardCategory(gui, new ItemStack(Items.WRITABLE_BOOK)));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        JeiRecipes.register(registration);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        ItemStack computer = computer();
        // A barrier stack means computer() could not resolve the computer item, so no catalysts
        // are added rather than listing a barrier as the station.
        if (computer.is(Items.BARRIER)) {
            return;
        }
        registration.addCraftingStation(JeiRecipes.LISTINGS, computer);
        registration.addCraftingStation(JeiRecipes.SELL, computer);
        registration.addCraftingStation(JeiRecipes.TASKS, computer);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        JeiRecipes.runtimeAvailable(runtime);
        JeiBridge.set(new JeiHandoff(runtime));
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clearing the bridge stops other code from calling into a runtime JEI has already
        // discarded.
        JeiRecipes.runtimeUnavailable();
        JeiBridge.set(null);
    }

    /**
     * Looking up the registered computer item may throw. In that case a barrier stack is returned
     * so the category icons can still be built, and registerRecipeCatalysts checks for exactly
     * that fallback.
     */
    private static ItemStack computer() {
        try {
            return new ItemStack(AntOSObjects.COMPUTER_ITEM.get());
        } catch (RuntimeException ignored) {
            return new ItemStack(Items.BARRIER);
        }
    }
}
