/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

/** The body pose an entity is drawn in. */
public enum Pose {
    SLEEPING, CROUCHING, SWIMMING
}
