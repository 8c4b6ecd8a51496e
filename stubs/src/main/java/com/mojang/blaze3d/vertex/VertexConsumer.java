/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;

public interface VertexConsumer {
    VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);
}
