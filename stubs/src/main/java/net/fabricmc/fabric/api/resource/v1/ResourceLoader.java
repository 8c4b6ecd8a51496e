/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Named reload listeners per pack type; reload runs them in registration order. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private final Map<Identifier, ResourceManagerReloadListener> reloaders = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ignored -> new ResourceLoader());
    }

    public synchronized void registerReloader(Identifier id, ResourceManagerReloadListener listener) {
        if (reloaders.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Reloader " + id + " is already registered");
    }

    public synchronized void reload(ResourceManager manager) {
        reloaders.values().forEach(listener -> listener.onResourceManagerReload(manager));
    }
}
