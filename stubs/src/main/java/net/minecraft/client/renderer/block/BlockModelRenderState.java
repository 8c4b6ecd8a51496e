/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** A block model ready to draw, with the tint of each tint index; drawing is inert here. */
public class BlockModelRenderState {
    private final IntList tintLayers = new IntArrayList();

    public IntList tintLayers() {
        return tintLayers;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
    }
}
