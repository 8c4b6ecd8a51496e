/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block state property with the values it may take. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() { return valueClass; }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() { return name; }
}
