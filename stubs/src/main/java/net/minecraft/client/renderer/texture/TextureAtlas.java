/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Names of the texture atlases. */
public final class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private TextureAtlas() {
    }
}
