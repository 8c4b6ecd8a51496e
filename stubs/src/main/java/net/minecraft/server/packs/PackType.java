/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.packs;

/** Which classpath folder a ResourceManager reads: data for the server, assets for the client. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
