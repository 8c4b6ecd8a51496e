/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.inputs.IJeiGuiEventListener;

public interface IRecipeExtrasBuilder {
    void addGuiEventListener(IJeiGuiEventListener listener);
}
