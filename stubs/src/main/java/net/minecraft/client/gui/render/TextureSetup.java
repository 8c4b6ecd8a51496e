/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.render;

/** Textures bound for a GUI element; only "none" is used. */
public final class TextureSetup {
    private static final TextureSetup NONE = new TextureSetup();

    private TextureSetup() {
    }

    public static TextureSetup noTexture() {
        return NONE;
    }
}
