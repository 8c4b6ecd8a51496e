/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** Custom GUI geometry: writes its own vertices (in GUI pixels), clipped to scissorArea when that is not null. */
public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);

    TextureSetup textureSetup();

    RenderPipeline pipeline();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
