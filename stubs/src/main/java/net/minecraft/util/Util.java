/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

public final class Util {
    private Util() {}

    /** Monotonic milliseconds. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
