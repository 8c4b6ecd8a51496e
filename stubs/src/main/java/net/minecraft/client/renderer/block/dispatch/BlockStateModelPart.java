/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** One part of a block state's model; model baking is inert here. */
public interface BlockStateModelPart {
    /** The quads facing the side, or the unculled ones for null. */
    List<BakedQuad> getQuads(Direction side);
}
