/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

/** How an entity loaded from saved data is being made; the stand-in reads only that one is given. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {
}
