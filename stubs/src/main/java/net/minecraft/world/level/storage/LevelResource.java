/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

/** A place in the world folder: ROOT is the folder itself, DATA its data folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");
}
