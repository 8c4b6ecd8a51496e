/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world;

/**
 * What a use (right click) did: SUCCESS and CONSUME took the action, PASS let it through, FAIL refused it;
 * TRY_WITH_EMPTY_HAND (from a use with an item on a block) goes on as a use with an empty hand.
 */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL, TRY_WITH_EMPTY_HAND
}
