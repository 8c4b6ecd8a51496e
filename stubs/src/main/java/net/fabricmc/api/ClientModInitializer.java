/* Stand-in for Fabric Loader written for this project from its callers; not the real library. */
package net.fabricmc.api;

/** The "client" entrypoint of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
