/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

public final class GameRenderer {
    private final Lighting lighting = new Lighting();

    public Lighting lighting() {
        return lighting;
    }
}
