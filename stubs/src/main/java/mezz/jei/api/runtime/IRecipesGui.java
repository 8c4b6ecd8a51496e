/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.recipe.IFocus;

import net.minecraft.client.gui.screens.Screen;

public interface IRecipesGui {
    /** Opens the recipes screen on every recipe that matches the focus. */
    void show(IFocus<?> focus);

    Optional<Screen> getParentScreen();
}
