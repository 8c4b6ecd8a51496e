/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world;

/** The hand that holds the item being used. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
