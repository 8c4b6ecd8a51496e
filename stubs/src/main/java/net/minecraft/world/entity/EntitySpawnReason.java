/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

/** Why an entity is being made. */
public enum EntitySpawnReason {
    COMMAND
}
