/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.builder;

import java.util.Collection;

import net.minecraft.network.chat.Component;

public interface ITooltipBuilder {
    void add(Component line);

    void addAll(Collection<? extends Component> lines);
}
