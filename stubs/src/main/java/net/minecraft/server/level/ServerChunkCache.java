/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.level;

/** The level's chunks. The stand-in keeps blocks and entities in memory only, so saving them writes nothing. */
public final class ServerChunkCache {
    public void save(boolean flush) {
        // inert: chunks are not written to disk by the stand-in
    }
}
