/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.material;

/** A fluid and how much of a block it fills, 0 (none) to 8 (a source). */
public final class FluidState {
    static final int SOURCE_AMOUNT = 8;
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }

    public int getAmount() { return amount; }

    public boolean isSource() { return amount == SOURCE_AMOUNT; }

    public boolean isEmpty() { return amount == 0; }
}
