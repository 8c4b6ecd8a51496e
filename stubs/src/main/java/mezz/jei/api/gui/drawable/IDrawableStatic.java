/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.drawable;

@FunctionalInterface
public interface IDrawableStatic extends IDrawable {
}
