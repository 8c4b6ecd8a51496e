/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.runtime;

import com.mojang.blaze3d.platform.InputConstants;

@FunctionalInterface
public interface IJeiKeyMapping {
    boolean isActiveAndMatches(InputConstants.Key key);
}
