/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Saved data an entity reads its own fields back from; this world saves no entities. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<String> getString(String key);

    double getDoubleOr(String key, double fallback);
}
