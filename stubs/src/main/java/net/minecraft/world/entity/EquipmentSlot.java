/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

/** Where a living entity wears or holds an item. */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, HEAD, CHEST, LEGS, FEET
}
