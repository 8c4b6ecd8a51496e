/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.recipe;

/** The foci a recipe page was opened with; recipes here read nothing from it. */
public interface IFocusGroup {
}
