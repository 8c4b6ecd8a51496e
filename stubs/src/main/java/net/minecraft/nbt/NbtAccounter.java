/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.IOException;

/** Limits how many bytes and how deep a binary NBT read may go. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long used;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public void accountBytes(long bytes) throws IOException {
        if (bytes < 0 || used + bytes > quota) throw new IOException("NBT data is larger than the allowed " + quota + " bytes");
        used += bytes;
    }

    void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) throw new IOException("NBT data is nested deeper than " + MAX_DEPTH);
    }

    void popDepth() { depth--; }
}
