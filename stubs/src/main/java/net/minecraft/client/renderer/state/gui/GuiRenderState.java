/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What one frame of GUI submitted: items are kept for the frame, elements go to the drawing host. */
public final class GuiRenderState {
    private final Consumer<GuiElementRenderState> elements;
    private final List<GuiItemRenderState> items = new ArrayList<>();

    public GuiRenderState(Consumer<GuiElementRenderState> elements) {
        this.elements = elements;
    }

    public void addGuiElement(GuiElementRenderState element) {
        elements.accept(element);
    }

    public void addItem(GuiItemRenderState item) {
        items.add(item);
    }

    public void forEachItem(Consumer<GuiItemRenderState> action) {
        items.forEach(action);
    }

    /** 3D scenes drawn into a texture are not drawn by this stand-in. */
    public void addPicturesInPictureState(PictureInPictureRenderState state) {
    }
}
