/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.inputs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** A clickable area of a recipe, in recipe coordinates. */
public interface IJeiGuiEventListener {
    ScreenRectangle getArea();

    boolean mouseClicked(double mouseX, double mouseY, int button);
}
