/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;

/** "No value" (NbtOps.empty()); compounds and lists refuse to hold it. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override
    public byte getId() { return END; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput output) {}

    @Override
    public String toString() { return "END"; }
}
