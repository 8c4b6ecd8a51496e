/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.input;

/** A mouse button at a GUI position; button 0 left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
