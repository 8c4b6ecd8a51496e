/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite placed at x, y in an atlas of the given size. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final int atlasWidth;
    private final int atlasHeight;
    private final int x;
    private final int y;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.atlasWidth = atlasWidth;
        this.atlasHeight = atlasHeight;
        this.x = x;
        this.y = y;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return x / (float) atlasWidth;
    }

    public float getU1() {
        return (x + contents.width()) / (float) atlasWidth;
    }

    public float getV0() {
        return y / (float) atlasHeight;
    }

    public float getV1() {
        return (y + contents.height()) / (float) atlasHeight;
    }

    /** The v coordinate a fraction (0 to 1) of the way down the sprite. */
    public float getV(float fraction) {
        return getV0() + (getV1() - getV0()) * fraction;
    }
}
