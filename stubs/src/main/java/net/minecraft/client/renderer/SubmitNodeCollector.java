/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer;

/** Collects 3D draw submissions; drawing is inert here. */
public interface SubmitNodeCollector {
}
