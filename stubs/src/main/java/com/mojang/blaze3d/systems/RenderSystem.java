/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** There is no GPU here: every thread may draw, and no pipeline is ever compiled. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return true;
    }

    public static Object getCompiledPipelineNullable(RenderPipeline pipeline) {
        return null;
    }
}
