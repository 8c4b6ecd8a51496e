/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.packs.resources;

/** Called with the new resources on each (re)load. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
