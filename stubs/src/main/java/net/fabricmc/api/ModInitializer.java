/* Stand-in for Fabric Loader written for this project from its callers; not the real library. */
package net.fabricmc.api;

/** The "main" entrypoint of fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
