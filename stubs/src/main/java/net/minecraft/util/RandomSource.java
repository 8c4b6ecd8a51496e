/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

/** A seeded random source; model parts are its only user and model baking is inert here, so nothing draws from it. */
public final class RandomSource {
    private RandomSource() {
    }

    public static RandomSource create(long seed) {
        return new RandomSource();
    }
}
