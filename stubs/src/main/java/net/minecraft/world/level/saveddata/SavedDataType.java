/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/**
 * How to make, load and save one saved data: the id names the file data/<namespace>/<path>.dat.
 * dataFixType is accepted for the callers' signature and not used (the stand-in has no data fixers).
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
