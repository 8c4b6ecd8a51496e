/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.ARGB;

/** What an item looks like for one draw: layers of quads, each quad pointing at one of its layer's tints. */
public class ItemStackRenderState {
    private LayerRenderState[] layers = new LayerRenderState[1];
    private int activeLayerCount;

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) layers = Arrays.copyOf(layers, layers.length * 2);
        LayerRenderState layer = new LayerRenderState();
        layers[activeLayerCount++] = layer;
        return layer;
    }

    /** Submits the item for a 3D draw; drawing is inert here. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
    }

    /** The product of the tints that the active layers' quads point at (white when none). */
    public int tint() {
        int tint = 0xFFFFFFFF;
        for (int index = 0; index < activeLayerCount; index++) {
            LayerRenderState layer = layers[index];
            for (BakedQuad quad : layer.quads) {
                int tintIndex = quad.materialInfo().tintIndex();
                if (tintIndex >= 0 && tintIndex < layer.tintLayers.size()) tint = ARGB.multiply(tint, layer.tintLayers.getInt(tintIndex));
            }
        }
        return tint;
    }

    public static class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final IntList tintLayers = new IntArrayList();

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        public IntList tintLayers() {
            return tintLayers;
        }
    }
}
