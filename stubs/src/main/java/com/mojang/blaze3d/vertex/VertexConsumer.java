/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix3x2fc;

public interface VertexConsumer {
    VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);

    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance);
}
