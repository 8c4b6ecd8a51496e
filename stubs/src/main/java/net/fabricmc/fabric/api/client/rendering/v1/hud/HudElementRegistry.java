/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD layers of mods, drawn in the order they were added, under any open screen. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer on top of those already added; an id may be added once. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already added");
    }

    /** Draws every layer; the runner calls it at the start of each frame. */
    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) {
            elements = List.copyOf(ELEMENTS.values());
        }
        for (HudElement element : elements) element.render(graphics, partialTick);
    }
}
