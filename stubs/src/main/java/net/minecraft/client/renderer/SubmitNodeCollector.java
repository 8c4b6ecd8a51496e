/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects 3D draw submissions; drawing is inert here. */
public interface SubmitNodeCollector {
    /** Submits geometry that the callback writes, vertex by vertex, in the given render type. */
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometry geometry);

    @FunctionalInterface
    interface CustomGeometry {
        void write(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
