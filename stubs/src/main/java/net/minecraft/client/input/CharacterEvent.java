/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
