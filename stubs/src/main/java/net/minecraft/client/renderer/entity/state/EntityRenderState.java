/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

/** What an entity renderer draws from, taken each frame; drawing is inert here. */
public class EntityRenderState {
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
    public int lightCoords;
}
