/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.rendertype;

/** How submitted 3D geometry is drawn, known here by name only; drawing is inert. */
public record RenderType(String name) {
}
