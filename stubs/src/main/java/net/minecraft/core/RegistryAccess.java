/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

/** The registries as a whole. The stand-in has one set, the built-in registries, shared by server and client. */
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {
    }

    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
        return RegistryOps.create(ops, this);
    }
}
