/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws one kind of picture-in-picture state into a texture; nothing calls it in this stand-in. */
public abstract class PictureInPictureRenderer<S extends PictureInPictureRenderState> {
    public abstract Class<S> getRenderStateClass();

    protected abstract void renderToTexture(S state, PoseStack pose, SubmitNodeCollector collector);

    protected abstract float getTranslateY(int height, int guiScale);

    protected abstract String getTextureLabel();
}
