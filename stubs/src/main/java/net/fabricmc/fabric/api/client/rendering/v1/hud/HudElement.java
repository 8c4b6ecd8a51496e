/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the HUD, drawn each frame. */
@FunctionalInterface
public interface HudElement {
    void render(GuiGraphicsExtractor graphics, float partialTick);
}
