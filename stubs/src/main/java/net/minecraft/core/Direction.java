/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    @Override
    public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
}
