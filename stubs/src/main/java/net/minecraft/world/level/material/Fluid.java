/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.material;

/** A kind of fluid; register it in BuiltInRegistries.FLUID. */
public class Fluid {
    private final FluidState defaultState;

    /** empty is true only for the "no fluid" entry. */
    public Fluid(boolean empty) {
        this.defaultState = new FluidState(this, empty ? 0 : FluidState.SOURCE_AMOUNT);
    }

    /** The full source state, or the empty state of the empty fluid. */
    public FluidState defaultFluidState() { return defaultState; }
}
