/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's name and size in pixels. */
public record SpriteContents(Identifier name, int width, int height) {
}
