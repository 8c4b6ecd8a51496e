/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity.npc.villager;

/** A villager's job; the registry id names it. */
public final class VillagerProfession {
}
