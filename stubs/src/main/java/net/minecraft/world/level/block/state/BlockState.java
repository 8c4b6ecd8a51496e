/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block with values for its properties; immutable and compared by value. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /**
     * A state made here holds no property values, so getValue throws for every property until
     * setValue adds it; in Minecraft a block's states come from its state definition with every
     * property set.
     */
    public BlockState(Block block) {
        this(block, Map.of());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block instanceof AirBlock; }

    public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    /** A full source for the water and lava blocks, else no fluid. */
    public FluidState getFluidState() {
        return (block == Blocks.WATER ? Fluids.WATER : block == Blocks.LAVA ? Fluids.LAVA : Fluids.EMPTY).defaultFluidState();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    /** This state with the property set; the block must declare the property, and the value must be one it allows. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!block.getStateDefinition().getProperties().contains(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, Collections.unmodifiableMap(changed));
    }

    /**
     * States are compared by block and values here; Minecraft keeps one shared instance per
     * combination of values and compares states by identity.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof BlockState state && block == state.block && values.equals(state.values);
    }

    @Override
    public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override
    public String toString() {
        StringJoiner joined = new StringJoiner(",", "[", "]");
        values.forEach((property, value) -> joined.add(property + "=" + value));
        return block + (values.isEmpty() ? "" : joined.toString());
    }
}
