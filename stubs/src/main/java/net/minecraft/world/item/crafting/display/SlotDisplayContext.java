/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

/** The context slot displays resolve in: the registries. */
public final class SlotDisplayContext {
    public static final ContextKey<HolderLookup.Provider> REGISTRIES = new ContextKey<>(Identifier.withDefaultNamespace("registries"));
    public static final ContextKeySet CONTEXT = ContextKeySet.builder().required(REGISTRIES).build();

    private SlotDisplayContext() {
    }

    public static ContextMap fromLevel(Level level) {
        return ContextMap.builder().set(REGISTRIES, level.registryAccess()).buildAndValidate(CONTEXT);
    }
}
