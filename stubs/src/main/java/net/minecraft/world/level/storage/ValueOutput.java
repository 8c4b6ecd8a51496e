/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Saved data an entity writes its own fields into; this world saves no entities. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putString(String key, String value);

    void putDouble(String key, double value);
}
