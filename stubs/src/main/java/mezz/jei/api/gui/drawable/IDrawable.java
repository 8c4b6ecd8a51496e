/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface IDrawable {
    void draw(GuiGraphicsExtractor graphics, int x, int y);
}
