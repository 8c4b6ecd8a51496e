/*
 * Renders a list of caller-supplied draw callbacks into an offscreen picture-in-picture texture
 * for the GUI. A State bundles the callbacks with a view matrix, a camera rotation, screen corners
 * and a scissor area. renderToTexture applies the view once and sets up one camera state from the
 * rotation. It then runs each callback in order against the shared pose stack and collector.
 */
package com.eltelio.antos.content.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class DisplaySceneRenderer extends PictureInPictureRenderer<DisplaySceneRenderer.State> {
    @FunctionalInterface
    public interface Draw {
        void draw(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
    }

    /**
     * The corners x0..x1 and y0..y1 are screen coordinates, and bounds is derived from them and
     * the scissor unless it is given explicitly.
     */
    public record State(List<Draw> draws, Matrix4f view, Quaternionf camera, int x0, int y0, int x1, int y1, ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState {
        public State(List<Draw> draws, Matrix4f view, Quaternionf camera, int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
            this(draws, view, camera, x0, y0, x1, y1, scissorArea, PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
        }

        @Override
        public float scale() {
            return 1.0F;
        }
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
        Minecraft minecraft = Minecraft.getInstance();
        // Item-style 3D lighting is set before any draw, so every callback renders under the same
        // lighting.
        minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
        pose.mulPose(state.view());
        CameraRenderState camera = new CameraRenderState();
        // Copied, so a draw that changes the camera orientation does not alter the quaternion held
        // by the State.
        camera.orientation = new Quaternionf(state.camera());
        for (Draw draw : state.draws()) {
            // Each draw gets its own pose level, and popping in finally keeps the stack balanced
            // even when a draw throws, so the next draw starts again from the view transform.
            pose.pushPose();
            try {
                draw.draw(pose, collector, camera);
            } catch (RuntimeException ignored) {
                // One failing draw must not abort the rest of the scene.
            } finally {
                pose.popPose();
            }
        }
    }

    @Override
    protected float getTranslateY(int height, int guiScale) {
        // Half the texture height, e.g. 40 for an area 80 pixels tall.
        return height / 2.0F;
    }

    @Override
    protected String getTextureLabel() {
        return "antos display scene";
    }
}
