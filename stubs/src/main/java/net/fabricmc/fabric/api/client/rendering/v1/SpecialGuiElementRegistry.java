/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

/** Picture-in-picture GUI renderers of mods. Rendering is inert in the stand-in, so registering keeps nothing. */
public final class SpecialGuiElementRegistry {
    private SpecialGuiElementRegistry() {
    }

    public static void register(Factory factory) {
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> createSpecialRenderer(Context context);
    }

    /** What a factory is given to build its renderer; the stand-in's renderers need nothing from it. */
    public interface Context {
    }
}
