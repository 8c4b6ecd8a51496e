/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines");

    private RenderTypes() {
    }

    public static RenderType lines() { return LINES; }

    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent:" + texture); }
}
