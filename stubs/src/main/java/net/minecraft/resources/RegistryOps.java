/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.ForwardingOps;
import net.minecraft.core.HolderLookup;

/** A format's ops that also carry the registries, for codecs that look entries up. */
public final class RegistryOps<T> extends ForwardingOps<T> {
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        super(delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate() : delegate, registries);
    }

    /** The registries given at creation (may be null). */
    public HolderLookup.Provider registries() { return registries; }

    @Override
    public String toString() { return "RegistryOps[" + delegate + "]"; }
}
