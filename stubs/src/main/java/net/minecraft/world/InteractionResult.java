/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world;

/** What a use (right click) did: SUCCESS and CONSUME took the action, PASS let it through, FAIL refused it. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
