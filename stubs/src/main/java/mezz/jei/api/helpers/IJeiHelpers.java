/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
