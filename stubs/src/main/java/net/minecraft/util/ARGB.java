/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    /** Multiplies two packed ARGB colours channel by channel (255 * x = x). */
    public static int multiply(int first, int second) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel = ((first >>> shift) & 0xFF) * ((second >>> shift) & 0xFF) / 255;
            result |= channel << shift;
        }
        return result;
    }
}
