/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with; nothing is read from it here. */
    final class Context {
    }
}
